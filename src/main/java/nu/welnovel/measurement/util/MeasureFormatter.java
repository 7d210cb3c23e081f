/*
 * Converts a value given in meters or square meters into the chosen unit and renders it either
 * with two decimals or with the trimmed form. Units with code 100 or more are areas, so the shared
 * length factor for feet, yards and miles is applied twice. METERS and SQ_METERS pass through
 * unchanged.
 */
package nu.welnovel.measurement.util;

public class MeasureFormatter {
    /**
     * Values below 0.000001, including zero and negatives, give "<0.000001". Otherwise the value
     * is formatted with six decimals in the default locale. Two or more characters before the dot
     * keep two decimals, for example 123.456789 becomes "123.45". A single character keeps all
     * six, for example "0.123457". In a locale using a comma separator there is no '.' and the
     * six-decimal string is returned whole.
     */
    private static String trimDecimals(double value) {
        try {
            if (value < 0.000001) {
                return "<0.000001";
            }

            String strValue = String.format("%.6f", value);
            int end = strValue.indexOf('.');

            if (end < 0) {
                return strValue;
            }

            if (end > 1) {
                end += 3;
            } else {
                end = 8;
            }

            if (end < strValue.length()) {
                return strValue.substring(0, end);
            } else {
                return strValue;
            }
        } catch (Exception | Error e){
            return String.format("%.2f", value);
        }
    }

    public static String format(MeasureUnit unit, double value, int precision) {
        switch (unit) {
            case FEET:
            case SQ_FEET: {
                value *= 3.28084;
                // The second multiplication turns the length factor into an area factor; 10 square
                // meters in SQ_FEET gives about 107.64.
                if (unit.getCode() >= 100) {
                    // Square value.
                    value *= 3.28084;
                }
                break;
            }
            case YARDS:
            case SQ_YARDS: {
                value *= 1.093613298337708;
                if (unit.getCode() >= 100) {
                    // Square value.
                    value *= 1.093613298337708;
                }
                break;
            }
            case MILES:
            case SQ_MILES: {
                value *= 0.000621371192237;
                if (unit.getCode() >= 100) {
                    // Square value.
                    value *= 0.000621371192237;
                }
                break;
            }
            case KILOMETERS: {
                value *= 0.001;
                break;
            }
            case SQ_KILOMETERS: {
                value *= 0.000001;
                break;
            }
            case HECTARE: {
                value *= 0.0001;
                break;
            }
            case ACRE: {
                value *= 0.000247105163015;
                break;
            }
            case WAH: {
                value *= 0.5;
                break;
            }
            case SQ_WAH: {
                value *= 0.25;
                break;
            }
        }

        // Any positive precision gives exactly two decimals; zero or negative uses the trimmed
        // form.
        if (precision > 0) {
            return String.format("%.2f", value);
        } else {
            return trimDecimals(value);
        }
    }

    public static String format(MeasureUnit unit, double value) {
        return format(unit, value, 0);
    }
}
