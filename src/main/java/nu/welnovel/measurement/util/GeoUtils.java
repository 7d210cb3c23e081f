package nu.welnovel.measurement.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Various geographical utilities.
 */
public class GeoUtils {
    private static final double EARTH_RADIUS_METERS = 6371009;

    /**
     * Finds the first hit of a point on a polyline (given some tolerance).
     *
     * @param point      The point to test
     * @param polyline   The polyline to test
     * @param isPolygon  Whether the polyline is closed, i.e. should the last point
     *                   be connected to the first point?
     * @param tolerance  A geographical distance tolerance given in meters.
     * @param outClosest If not null, its first element is replaced with the
     *                   location on the polyline that is the closest hit of the
     *                   given point.
     * @return The index in the given {link List list} of the first point of a
     * segment that is a tolerance hit, or -1 if no hit.
     */
    public static int findPolylineHit(LatLng point, List<LatLng> polyline,
                                      boolean isPolygon, double tolerance, List<LatLng> outClosest) {
        int plSize = polyline.size();
        if (plSize == 0) {
            return -1;
        }

        // Converts meters to an angle in radians, e.g. 10 m / 6371009 ≈ 1.57e-6 rad. Its haversine
        // is then compared directly, which avoids an asin per segment.
        double angularTolerance = tolerance / EARTH_RADIUS_METERS;
        double hsnTolerance = haversin(angularTolerance);

        double mouseLat = Math.toRadians(point.latitude);
        double mouseLng = Math.toRadians(point.longitude);

        double firstLat;
        double firstLng;
        double secondLat;
        double secondLng;

        double[] longArray = new double[3];

        // For a polygon the walk starts at the last point, so the first segment checked is the
        // closing edge last→0.
        int ofs = isPolygon ? plSize - 1 : 0;

        LatLng firstPoint = polyline.get(ofs);
        firstLat = Math.toRadians(firstPoint.latitude);
        firstLng = Math.toRadians(firstPoint.longitude);

        // Latitudes are projected with Mercator so the point can be interpolated linearly along
        // the segment.
        double firstSinLat = mRegularMercator(firstLat);
        double secondSinLat;

        double mouseSinLat = mRegularMercator(mouseLat);

        int index = 0;
        for (LatLng it_point : polyline) {
            secondLat = Math.toRadians(it_point.latitude);
            secondSinLat = mRegularMercator(secondLat);
            secondLng = Math.toRadians(it_point.longitude);

            // Cheap latitude/longitude checks before expensive distance checks.
            // Lng checks are done later when we now them for certain.
            if (Math.max(firstLat, secondLat) < mouseLat - angularTolerance ||
                    Math.min(firstLat, secondLat) > mouseLat + angularTolerance) {
                index++;
                firstLat = secondLat;
                firstLng = secondLng;
                firstSinLat = secondSinLat;
                continue;
            }

            // Find the closest segment between the first and second points for evaluation.
            double secondFirstLng = mRange(secondLng - firstLng, -Math.PI, Math.PI);
            double mouseFirstLng = mRange(mouseLng - firstLng, -Math.PI, Math.PI);

            // Also tries the point shifted by ±2π, so hits across the antimeridian are found.
            longArray[0] = mouseFirstLng;
            longArray[1] = mouseFirstLng + 2 * Math.PI;
            longArray[2] = mouseFirstLng - 2 * Math.PI;

            for (double mouseSecondLng : longArray) {
                double secondFirstSqDist = (secondFirstLng * secondFirstLng + (secondSinLat - firstSinLat) * (secondSinLat - firstSinLat));

                double t = 0.0;
                // A zero-length segment keeps t = 0, so the first endpoint is used. The negated
                // test also keeps t = 0 for NaN.
                if (!(secondFirstSqDist <= 0.0)) {
                    // t is the point's projection onto the segment, clamped to its endpoints.
                    t = mClamp((mouseSecondLng * secondFirstLng + (mouseSinLat - firstSinLat) * (secondSinLat - firstSinLat)) / secondFirstSqDist, 0.0, 1.0);
                }

                double closestLng = secondFirstLng * t;
                double closestLat = mInverseRegularMercator(firstSinLat + (secondSinLat - firstSinLat) * t);

                double deltaLng = mouseSecondLng - closestLng;

                // Haversine grows with distance, so comparing haversines is the same as testing
                // distance < tolerance.
                if (haversineSum(mouseLat, closestLat, deltaLng) < hsnTolerance) {
                    if (outClosest != null) {
                        // Removes the ±2π shift, so the closest longitude is reported near the
                        // input point.
                        outClosest.set(0, new LatLng(Math.toDegrees(closestLat), Math.toDegrees(mouseLng - mouseSecondLng + closestLng)));
                    }
                    // index names the segment's second point, so index - 1 is its first point.
                    // Index 0 belongs to the segment from ofs: the last point for a polygon, the
                    // first point itself for an open polyline.
                    return index == 0 ? ofs : index - 1;
                }
            }

            firstLat = secondLat;
            firstLng = secondLng;
            firstSinLat = secondSinLat;

            index++;
        }

        return -1;
    }

    /**
     * Haversine formula: hav(d) = hav(Δlat) + cos(lat1)·cos(lat2)·hav(Δlng).
     */
    private static double haversineSum(double a, double b, double lng) {
        return haversin(a - b) + haversin(lng) * Math.cos(a) * Math.cos(b);
    }

    /**
     * Returns <i>haversin(<tt>angrad</tt>)<i>, hav(x) = sin<sup>2</sup>(x/2).
     */
    private static double haversin(double angrad) {
        double s = Math.sin(angrad * 0.5);
        return s * s;
    }

    private static double mInverseRegularMercator(double y) {
        return 2 * Math.atan(Math.exp(y)) - Math.PI * 0.5;
    }

    private static double mRegularMercator(double lat) {
        // Mercator y, which becomes infinite at the poles (±π/2).
        return Math.log(Math.tan(lat * 0.5 + Math.PI * 0.25));
    }

    private static double mod(double a, double b) {
        // The result stays in [0, b) for positive b even when a is negative, e.g. mod(-1, 4) = 3.
        return (a % b + b) % b;
    }

    private static double mRange(double v, double min, double max) {
        if ((v >= min) && (v < max)) {
            return v;
        } else {
            // Wraps v into [min, max), e.g. 4 in [-π, π) becomes 4 - 2π ≈ -2.28.
            return mod(v - min, max - min) + min;
        }
    }

    private static double mClamp(double v, double min, double max) {
        if (v < min) {
            v = min;
        } else if (v > max) {
            v = max;
        }
        return v;
    }
}
