/*
 * Unit tests for the measuring helpers: MeasureFormatter's text for each unit, MeasureUnit's
 * numeric codes, GeoUtils' search for the segment near a touch, and MapUtils' text form of a path.
 * They run as plain JUnit tests, with no activity or looper.
 */
package nu.welnovel.measurement.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules the measuring jobs rest on: units, their formatting, segment hits and stored paths.
 */
public class MeasureRulesTest {

    @Test
    public void formatsEachUnitAndCutsItsDecimals() {
        // The expected text for 1000 in each unit shows two decimals for larger results and six
        // for results near 1 or below.
        String[][] expected = {
                {"FEET", "3280.84"}, {"YARDS", "1093.61"}, {"MILES", "0.621371"}, {"METERS", "1000.00"},
                {"KILOMETERS", "1.000000"}, {"WAH", "500.00"}, {"SQ_FEET", "10763.91"}, {"SQ_YARDS", "1195.99"},
                {"SQ_MILES", "0.000386"}, {"SQ_METERS", "1000.00"}, {"SQ_KILOMETERS", "0.001000"},
                {"HECTARE", "0.100000"}, {"ACRE", "0.247105"}, {"SQ_WAH", "250.00"}};
        for (String[] unit : expected) {
            // The unit name is the assertion message, so a failure names the unit.
            assertEquals(unit[0], unit[1], MeasureFormatter.format(MeasureUnit.valueOf(unit[0]), 1000));
        }
        // cut, not rounded, after the six-decimal format
        assertEquals("12.34", MeasureFormatter.format(MeasureUnit.METERS, 12.3499));
        // The six-decimal format rounds itself: 1.2345678 becomes 1.234568. For 12.3499 it gives
        // 12.349900, which is then cut to 12.34.
        assertEquals("1.234568", MeasureFormatter.format(MeasureUnit.METERS, 1.2345678));
        // Results that show as zero at six decimals print as "<0.000001". One square metre is
        // about 0.000000386 square miles, so it falls under that floor too.
        assertEquals("<0.000001", MeasureFormatter.format(MeasureUnit.METERS, 0));
        assertEquals("<0.000001", MeasureFormatter.format(MeasureUnit.SQ_MILES, 1));
        // the labels' precision rounds to two decimals
        assertEquals("3.28", MeasureFormatter.format(MeasureUnit.FEET, 1, 2));
    }

    @Test
    public void unitCodesSplitLengthsFromAreas() {
        for (MeasureUnit unit : MeasureUnit.values()) {
            assertEquals(unit, MeasureUnit.fromCode(unit.getCode()));
            // Codes from 100 up mark the area units: the SQ_ units, HECTARE and ACRE. Lower codes
            // mark lengths.
            assertEquals(unit.name().startsWith("SQ_") || unit == MeasureUnit.HECTARE || unit == MeasureUnit.ACRE,
                    unit.getCode() >= 100);
        }
        assertEquals(MeasureUnit.SQ_FEET, MeasureUnit.fromCode(100));
        assertEquals(MeasureUnit.WAH, MeasureUnit.fromCode(5));
        // No unit has code 6, so the lookup gives null.
        assertNull(MeasureUnit.fromCode(6));
    }

    @Test
    public void findsTheSegmentATouchHits() {
        // A square with 0.01-degree sides. The touch at longitude 0.01001 lies just past edge 1,
        // from (0, 0.01) to (0.01, 0.01). The nearest point on that edge, (0.005, 0.01), is
        // written into closest.
        List<LatLng> square = Arrays.asList(new LatLng(0, 0), new LatLng(0, 0.01), new LatLng(0.01, 0.01), new LatLng(0.01, 0));
        List<LatLng> closest = new ArrayList<>(Arrays.asList(new LatLng(0, 0)));
        assertEquals(1, GeoUtils.findPolylineHit(new LatLng(0.005, 0.01001), square, false, 5, closest));
        assertEquals(0.005, closest.get(0).latitude, 1e-6);
        assertEquals(0.01, closest.get(0).longitude, 1e-9);
        // The centre of the square is far from every edge.
        assertEquals(-1, GeoUtils.findPolylineHit(new LatLng(0.005, 0.005), square, true, 5, closest));
        // the closing edge, from the last point back to the first, counts only for a polygon
        assertEquals(3, GeoUtils.findPolylineHit(new LatLng(0.005, 0), square, true, 5, null));
        assertEquals(-1, GeoUtils.findPolylineHit(new LatLng(0.005, 0), square, false, 5, null));
        // by the first point of an open polyline: the first segment, not the last point
        assertEquals(0, GeoUtils.findPolylineHit(new LatLng(0, 0.00001), square, false, 5, null));
    }

    @Test
    public void pathsSurviveStorageAndMalformedPairsAreSkipped() {
        ArrayList<LatLng> path = new ArrayList<>(Arrays.asList(new LatLng(52.12345678, 4.5), new LatLng(-33.9, -18.4)));
        String code = MapUtils.encodePath(path);
        assertEquals("52.12345678,4.50000000,-33.90000000,-18.40000000", code);
        assertEquals(path, MapUtils.decodePath(code));
        assertEquals("", MapUtils.encodePath(new ArrayList<LatLng>()));
        assertTrue(MapUtils.decodePath("").isEmpty());
        // The text is read as pairs. (1,2) is kept, (x,4) is skipped because x is not a number,
        // (5,6) is kept, and the unpaired 7 is dropped.
        assertEquals(Arrays.asList(new LatLng(1, 2), new LatLng(5, 6)), MapUtils.decodePath("1,2,x,4,5,6,7"));
    }
}
