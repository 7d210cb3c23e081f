/*
 * Exercises MainActivity's measuring through touch events, button clicks and the settings panel,
 * then checks the result text, the points list and what the map object keeps. The helpers turn a
 * LatLng into window pixels with the map's projection and dispatch down, move and up events to the
 * activity, so taps and drags reach the handlers a finger would. The expected numbers follow from
 * 0.001 degree at the equator being about 111.195 m. The map's private fields and the overlay's
 * labels are read by reflection.
 */
package nu.welnovel.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import nu.welnovel.measurement.adapter.database.MeasurementDao;
import nu.welnovel.measurement.util.MeasureUnit;
import nu.welnovel.measurement.view.CustomTextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Measuring on the main screen as a user does it.
 */
public class MeasureTest extends ScreenTest {

    /** Where a point shows in the window. */
    private static Point screen(MainActivity a, LatLng point) {
        // The projection gives a position relative to the map view. Adding the view's origin in
        // the window turns it into the coordinates that dispatchTouchEvent on the activity
        // expects.
        int[] origin = new int[2];
        a.findViewById(R.id.map).getLocationInWindow(origin);
        Point p = a.map.getProjection().toScreenLocation(point);
        return new Point(p.x + origin[0], p.y + origin[1]);
    }

    private static void touch(MainActivity a, int action, float x, float y) {
        // Down time 0 and no meta state. The event is recycled after dispatch because obtain hands
        // out pooled events.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        a.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A full press at the point's screen position: down and up at the same pixel, so it reads as a
     * tap rather than a drag.
     */
    private static void tap(MainActivity a, LatLng point) {
        Point p = screen(a, point);
        touch(a, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(a, MotionEvent.ACTION_UP, p.x, p.y);
        // Advances the looper by 200 ms so work posted by the tap has run before the test checks.
        idle(200);
    }

    /** Drags the map by (dx, dy) pixels from the centre of the screen. */
    private static void drag(MainActivity a, int dx, int dy) {
        // Starts at the centre of the map view. With dx -60 the moves go through -15, -30, -45 and
        // -60 pixels, then a repeated move and the up at the end point.
        View map = a.findViewById(R.id.map);
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            touch(a, MotionEvent.ACTION_MOVE, x + dx * i / 4f, y + dy * i / 4f);
        }
        touch(a, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(a, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(0);
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The square with corners 0,0 to 0.001,0.001 is about 111.195 m on a side.
     */
    @Test
    public void measuresAnAreaWithItsPerimeterAndSegmentLabels() {
        MainActivity a = launchMain();
        measure(a, R.id.fab_area, "0,0", "0,0.001", "0.001,0.001", "0.001,0");
        // 111.195 squared gives 12364.34 sq m, and four sides give the 444.78 m perimeter.
        assertEquals("12364.34", text(a, R.id.tvResult));
        assertEquals(" sq m", text(a, R.id.tvResultUnit));
        assertEquals("444.78", text(a, R.id.tvResultPerimeter));
        assertEquals(" m", text(a, R.id.tvResultPerimeterUnit));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llPerimeter).getVisibility());
        // The overlay keeps one entry per point of the polygon.
        assertEquals(4, ((CustomTextView) a.findViewById(R.id.vText)).getPointList().size());

        // Done ends adding: the add-point button hides while save, edit and the second save button
        // become available.
        a.findViewById(R.id.fab_done_save).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.fab_add_point).getVisibility());
        assertTrue(a.findViewById(R.id.fab_save).isEnabled());
        assertTrue(a.findViewById(R.id.fab_edit).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_save2).getVisibility());

        // a new measurement drops it, and there is nothing to save until it has enough points
        a.findViewById(R.id.fab_area).performClick();
        // Starting a new area asks before dropping the finished one. Confirming clears it, and
        // with no points save is disabled.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.findViewById(R.id.fab_save).isEnabled());
    }

    @Test
    public void measuresADistance() {
        MainActivity a = launchMain();
        measure(a, R.id.fab_distance, "0,0", "0,0.001", "0.001,0.001");
        // Two segments of 0.001 degree are 2 × 111.195 = 222.39 m; a distance shows no perimeter
        // row.
        assertEquals("222.39", text(a, R.id.tvResult));
        assertEquals(" m", text(a, R.id.tvResultUnit));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.llPerimeter).getVisibility());
        assertEquals(3, ((CustomTextView) a.findViewById(R.id.vText)).getPointList().size());
    }

    @Test
    public void movesAndDeletesAMarkerAndUndoesIt() {
        MainActivity a = launchMain();
        measure(a, R.id.fab_area, "0,0", "0,0.001", "0.001,0.001", "0.001,0");
        // The square's area before any edit, so cancel and each undo can be checked to restore it
        // exactly.
        String area = text(a, R.id.tvResult);
        LatLng corner = new LatLng(0.001, 0.001);
        // Tapping a marker selects it and shows the move and delete buttons.
        tap(a, corner);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_move).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_delete).getVisibility());

        // cancel puts the marker back
        a.findViewById(R.id.fab_move).performClick();
        // While moving, a 60 px drag shifts the corner at once, so the area already differs before
        // OK or cancel is pressed.
        drag(a, -60, 0);
        assertFalse(area.equals(text(a, R.id.tvResult)));
        a.findViewById(R.id.fab_cancel).performClick();
        // Index 2 is the tapped corner, the third point measured.
        assertEquals(corner, a.points.get(2));
        assertEquals(area, text(a, R.id.tvResult));

        // OK keeps the move; undo walks it back
        tap(a, corner);
        a.findViewById(R.id.fab_move).performClick();
        drag(a, -60, 0);
        String moved = text(a, R.id.tvResult);
        a.findViewById(R.id.fab_ok).performClick();
        assertFalse(corner.equals(a.points.get(2)));
        assertEquals(moved, text(a, R.id.tvResult));
        // After OK, a single undo restores both the point and the area.
        a.findViewById(R.id.fab_undo).performClick();
        assertEquals(corner, a.points.get(2));
        assertEquals(area, text(a, R.id.tvResult));

        // delete, then undo puts it back in its place
        tap(a, corner);
        // Deleting leaves three points; undo puts the corner back at index 2, not at the end.
        a.findViewById(R.id.fab_delete).performClick();
        assertEquals(3, a.points.size());
        a.findViewById(R.id.fab_undo).performClick();
        assertEquals(corner, a.points.get(2));
        assertEquals(area, text(a, R.id.tvResult));
    }

    @Test
    public void movesASegmentAndInsertsAPointOnOneAndUndoesBoth() {
        MainActivity a = launchMain();
        // The first segment runs from 0,0 to 0,0.002, so its middle is 0,0.001.
        measure(a, R.id.fab_distance, "0,0", "0,0.002", "0.002,0.002");
        // the middle of the first segment
        tap(a, new LatLng(0, 0.001));
        // Tapping a segment rather than a marker shows the segment buttons.
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_pline_move).getVisibility());
        a.findViewById(R.id.fab_pline_move).performClick();
        // After a 60 px drag and OK, both ends of the segment share the same latitude above
        // 0.0005, while the third point has not moved.
        drag(a, 0, 60);
        a.findViewById(R.id.fab_ok).performClick();
        assertTrue(a.points.get(0).latitude > 0.0005);
        assertEquals(a.points.get(0).latitude, a.points.get(1).latitude, 1e-9);
        assertEquals(new LatLng(0.002, 0.002), a.points.get(2));
        // one undo puts both ends back
        a.findViewById(R.id.fab_undo).performClick();
        assertEquals(new LatLng(0, 0), a.points.get(0));
        assertEquals(new LatLng(0, 0.002), a.points.get(1));

        // Tapping the middle of the second segment and adding a point there inserts it as the
        // third of four points.
        tap(a, new LatLng(0.001, 0.002));
        a.findViewById(R.id.fab_pline_add_point).performClick();
        drag(a, -60, 0);
        a.findViewById(R.id.fab_ok).performClick();
        assertEquals(4, a.points.size());
        assertTrue(a.points.get(2).longitude > 0.0025);
        String length = text(a, R.id.tvResult);
        a.findViewById(R.id.fab_undo).performClick();
        assertEquals(3, a.points.size());
        assertFalse(length.equals(text(a, R.id.tvResult)));
        // Undo removes the inserted point and restores 444.78 m, two 0.002-degree segments of
        // 222.39 m each.
        assertEquals("444.78", text(a, R.id.tvResult));
    }

    @Test
    public void searchesCoordinatesAndRefusesBadInput() {
        MainActivity a = launchMain();
        // A comma with a space and a single space both parse. Each search moves the camera, hides
        // the search bar and keeps exactly one search marker.
        search(a, "52.1, 4.3");
        assertEquals(new LatLng(52.1, 4.3), a.map.getCameraPosition().target);
        assertEquals(View.GONE, a.findViewById(R.id.searchView).getVisibility());
        assertEquals(1, ((List<?>) mapField(a, "markers")).size());
        search(a, "-33.9 18.4");
        assertEquals(new LatLng(-33.9, 18.4), a.map.getCameraPosition().target);
        assertEquals(1, ((List<?>) mapField(a, "markers")).size());

        // Two spaces between the numbers are refused: a toast, the bar stays open and the marker
        // is removed, but the camera keeps the last good target.
        search(a, "52.1  4.3");
        assertEquals(a.getString(R.string.message_wrong_search), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchView).getVisibility());
        assertTrue(((List<?>) mapField(a, "markers")).isEmpty());
        assertEquals(new LatLng(-33.9, 18.4), a.map.getCameraPosition().target);
    }

    @Test
    public void goesToTheCurrentLocationOnceAllowed() {
        MainActivity a = launchMain();
        a.findViewById(R.id.fab_current_location).performClick();
        // The first press asks for fine location with request code 1, and a denial answered to it
        // gives the error toast.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.grant_location_error), ShadowToast.getTextOfLatestToast());

        // With the permission granted, GPS enabled and a last-known fix stamped now, the press
        // moves the camera to the fix and puts a marker there.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        a.findViewById(R.id.fab_current_location).performClick();
        idle(0);
        assertEquals(new LatLng(48.85, 2.35), a.map.getCameraPosition().target);
        assertEquals(new LatLng(48.85, 2.35), ((Marker) ((List<?>) mapField(a, "markers")).get(0)).getPosition());
    }

    @Test
    public void zoomsToFitAllPointsAndKeepsTheCamera() {
        MainActivity a = launchMain();
        // A triangle near 10,10 and a camera moved away to 40,40. Zoom-all must bring every point
        // into view and leave 40,40 outside.
        measure(a, R.id.fab_area, "10,10", "10,10.5", "10.4,10.2");
        search(a, "40,40");
        a.findViewById(R.id.fab_zoom_all).performClick();
        idle(0);
        LatLngBounds visible = a.map.getProjection().getVisibleRegion().latLngBounds;
        for (LatLng point : a.points) {
            assertTrue(visible.contains(point));
        }
        assertFalse(visible.contains(new LatLng(40, 40)));
        // The camera after zooming is stored in the last preferences, the latitude as a string and
        // the zoom as a float.
        SharedPreferences last = a.getSharedPreferences("last", Context.MODE_PRIVATE);
        assertEquals(a.map.getCameraPosition().target.latitude, Double.parseDouble(last.getString("cpLat", "")), 1e-9);
        assertEquals(a.map.getCameraPosition().zoom, last.getFloat("cpZoom", -1), 1e-6);
    }

    @Test
    public void settingsApplyAtOnceAndAreReadBackOnTheNextStart() {
        MainActivity a = launchMain();
        measure(a, R.id.fab_area, "0,0", "0,0.001", "0.001,0.001", "0.001,0");
        a.findViewById(R.id.fab_setting).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settingView).getVisibility());
        // Radio buttons apply at once: the map type changes and dark text turns grey.
        a.findViewById(R.id.rbMapNormal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapField(a, "mapType"));
        a.findViewById(R.id.rbTextDark).performClick();
        assertEquals(Color.GRAY, ((TextView) a.findViewById(R.id.tvResult)).getCurrentTextColor());
        ((Spinner) a.findViewById(R.id.spAreaUnit)).setSelection(5);
        ((Spinner) a.findViewById(R.id.spDistanceUnit)).setSelection(0);
        idle(0);
        // Hectares and feet apply at once. The area divided by 10000 gives 1.236435 ha, and 444.78
        // m / 0.3048 gives 1459.25 ft. The first segment label, one 111.195 m side, becomes 364.81
        // ft.
        assertEquals("1.236435", text(a, R.id.tvResult));
        assertEquals(" ha", text(a, R.id.tvResultUnit));
        assertEquals("1459.25", text(a, R.id.tvResultPerimeter));
        assertEquals(" ft", text(a, R.id.tvResultPerimeterUnit));
        assertEquals("364.81", labels(a).get(0));
        ((CheckBox) a.findViewById(R.id.cbShowPerimeter)).setChecked(false);
        // Unchecking the boxes hides the perimeter row and turns off the point-to-point flag.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.llPerimeter).getVisibility());
        ((CheckBox) a.findViewById(R.id.cbShowPtoP)).setChecked(false);
        assertFalse(a.showPointToPoint);
        a.findViewById(R.id.ivClose).performClick();
        // Close hides the settings panel completely, GONE rather than invisible.
        assertEquals(View.GONE, a.findViewById(R.id.settingView).getVisibility());

        // Each choice was written to the app preferences: map style 0, text style 1, and the units
        // as their MeasureUnit codes.
        SharedPreferences app = a.getSharedPreferences("app", Context.MODE_PRIVATE);
        assertEquals(0, app.getInt("mapStyle", -1));
        assertEquals(1, app.getInt("textStyle", -1));
        assertEquals(MeasureUnit.HECTARE.getCode(), app.getInt("areaUnit", -1));
        assertEquals(MeasureUnit.FEET.getCode(), app.getInt("distanceUnit", -1));
        // A fresh launch reads these back: the map type, the restored measurement shown in
        // hectares, the hidden perimeter and the panel's selections.
        MainActivity next = launchMain();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapField(next, "mapType"));
        assertEquals(" ha", text(next, R.id.tvResultUnit));
        assertEquals("1.236435", text(next, R.id.tvResult));
        assertFalse(next.showPerimeter);
        next.findViewById(R.id.fab_setting).performClick();
        assertTrue(((RadioButton) next.findViewById(R.id.rbTextDark)).isChecked());
        assertEquals(5, ((Spinner) next.findViewById(R.id.spAreaUnit)).getSelectedItemPosition());
    }

    @Test
    public void theSessionSurvivesRecreationAndAPendingRowLoadsWhenTheMapIsReady() {
        // setup drives the activity to resumed. recreate then has to restore the mode, the points,
        // the camera target, the markers and the add-point button.
        ActivityController<MainActivity> controller = control(MainActivity.class, null).setup();
        idle(0);
        measure(controller.get(), R.id.fab_distance, "1,1", "1,1.001", "1.001,1.001");
        search(controller.get(), "1.0005,1.0005");
        MainActivity b = controller.recreate().get();
        idle(0);
        assertEquals(MainActivity.Mode.DISTANCE, b.mode);
        assertEquals(Arrays.asList(new LatLng(1, 1), new LatLng(1, 1.001), new LatLng(1.001, 1.001)), b.points);
        assertEquals(View.VISIBLE, b.findViewById(R.id.fab_add_point).getVisibility());
        assertEquals(new LatLng(1.0005, 1.0005), b.map.getCameraPosition().target);
        assertEquals(3, ((List<?>) mapField(b, "markers")).size());
        // with no history, undo takes the last point away
        b.findViewById(R.id.fab_undo).performClick();
        assertEquals(2, b.points.size());
        // closed again before its map was ready, as on a quick rotation: the stored session stays
        control(MainActivity.class, null).create().destroy();
        // The stored type is still 2, so an activity that closes without a map leaves the saved
        // session as it was.
        assertEquals(2, b.getSharedPreferences("last", Context.MODE_PRIVATE).getInt("type", 0));

        // A saved area row with three points. The new activity has no map yet, so the row id it
        // receives must be held and loaded once the map is ready, which idle allows.
        long row = MeasurementDao.insertMeasurement(b, "field", -1, "", 400, 10000, 1, "2,2,2,2.001,2.001,2.001");
        MainActivity c = control(MainActivity.class, null).create().get();
        assertNull(c.map);
        c.onActivityResult(66, Activity.RESULT_OK, new Intent().putExtra("rowId", (int) row));
        idle(0);
        assertEquals(MainActivity.Mode.AREA, c.mode);
        assertEquals(new LatLng(2.001, 2.001), c.points.get(2));
        assertEquals(View.VISIBLE, c.findViewById(R.id.llResult).getVisibility());
    }

    @Test
    public void backClosesPanelsThenAsksBeforeDiscardingAndBeforeLeaving() {
        MainActivity a = launchMain();
        measure(a, R.id.fab_area, "0,0", "0,0.001", "0.001,0.001");
        a.findViewById(R.id.fab_setting).performClick();
        a.findViewById(R.id.fab_search).performClick();
        // Back closes one panel per press: settings first while search stays open, then search.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.settingView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchView).getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.searchView).getVisibility());

        // With points left, back asks before discarding them; confirming empties the points and
        // hides the add-point button.
        a.onBackPressed();
        assertEquals(a.getString(R.string.confirm_discard_change), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.points.isEmpty());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.fab_add_point).getVisibility());

        // With nothing left to discard, back asks before leaving, and confirming finishes the
        // activity.
        a.onBackPressed();
        assertEquals(a.getString(R.string.confirm_exit_message), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** The segment labels the overlay draws. */
    private static List<?> labels(MainActivity a) {
        // Reads the overlay's private labels list; a reflection failure becomes an AssertionError
        // that fails the test.
        try {
            Field field = CustomTextView.class.getDeclaredField("labels");
            field.setAccessible(true);
            return (List<?>) field.get(a.findViewById(R.id.vText));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the map stand-in keeps: its markers, its map type. */
    private static Object mapField(MainActivity a, String name) {
        try {
            // Reads a private GoogleMap field by name from the activity's map, such as markers or
            // mapType.
            Field field = GoogleMap.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(a.map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
