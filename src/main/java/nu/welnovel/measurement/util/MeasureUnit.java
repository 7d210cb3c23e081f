package nu.welnovel.measurement.util;

/**
 * Length units use codes 0 to 5 and area units codes 100 and up; MeasureFormatter checks code >=
 * 100 to square its factors.
 */
public enum MeasureUnit {
    FEET(0), YARDS(1), MILES(2), METERS(3), KILOMETERS(4), WAH(5),
    SQ_FEET(100), SQ_YARDS(101), SQ_MILES(102), SQ_METERS(103),
    SQ_KILOMETERS(104), HECTARE(105), ACRE(106), SQ_WAH(107);

    private final int code;

    MeasureUnit(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans all units in declaration order and returns null for a code that no unit has.
     */
    public static MeasureUnit fromCode(int code) {
        for (MeasureUnit unit : MeasureUnit.values()) {
            if (unit.getCode() == code) {
                return unit;
            }
        }
        return null;
    }
}
