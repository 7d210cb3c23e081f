/*
 * Drives saving, loading, editing and deleting measurements through MainActivity and the
 * SecondActivity list. Saving snapshots the map to a 200 px tmp.png in the cache dir and opens the
 * form. After the progress dialog closes, the row is written and the thumbnail becomes id.png in
 * the files dir. openList seeds two rows and opens the list from the main menu, keeping its intent
 * so the list's result can be delivered back. An interstitial is only due once startTime lies 40 s
 * back, so the tests move it.
 */
package nu.welnovel.measurement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nu.welnovel.measurement.adapter.database.MeasurementDao;
import nu.welnovel.measurement.database.GroupTable;
import nu.welnovel.measurement.util.MapUtils;

/** Saving, loading, editing and deleting measurements as a user does. */
public class SaveLoadTest extends ScreenTest {

    @Test
    public void savesTheAreaWithItsThumbnailAfterTheInterstitial() {
        MainActivity a = launchMain();
        long farm = GroupTable.addGroup(a, "Farm");
        measure(a, R.id.fab_area, "0,0", "0,0.001", "0.001,0.001");
        a.findViewById(R.id.fab_done_save).performClick();
        openMenu(a); // loads the interstitial
        a.startTime -= 40000; // System.currentTimeMillis is the real clock: as if 40 s had passed
        a.findViewById(R.id.fab_save).performClick();
        idle(0);
        // The snapshot is written as a 200 by 200 pixel tmp.png before the form is filled.
        Bitmap tmp = BitmapFactory.decodeFile(new File(a.getCacheDir(), "tmp.png").getPath());
        assertEquals(200, tmp.getWidth());
        assertEquals(200, tmp.getHeight());
        ((EditText) a.findViewById(R.id.etName)).setText("Field");
        ((EditText) a.findViewById(R.id.etDescription)).setText("North");
        ((Spinner) a.findViewById(R.id.spinnerGroup)).setSelection(1);
        // Spinner position 1 is Farm, the only group added.
        idle(0);
        a.findViewById(R.id.btnSave).performClick();
        // Save shows a progress dialog; after 700 ms of looper time it is closed and the
        // interstitial reports not loaded.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(700);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.interstitialAd.isLoaded());
        assertEquals(a.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // The form has closed, so its name field is no longer in the layout.
        assertNull(a.findViewById(R.id.etName));

        Cursor c = MeasurementDao.getAllMeasurements(a);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        int id = c.getInt(0);
        assertEquals("Field", c.getString(1));
        assertEquals(farm, c.getLong(2));
        assertEquals("North", c.getString(3));
        assertEquals(a.distanceValue, c.getDouble(4), 1e-6);
        assertEquals(a.areaValue, c.getDouble(5), 1e-6);
        assertEquals(1, c.getInt(6));
        // Column 4 holds the distance, 5 the area, 6 the type (1 for an area) and 7 the points as
        // MapUtils encodes them.
        assertEquals(MapUtils.encodePath(a.points), c.getString(7));
        c.close();
        // The thumbnail moved from tmp.png to id.png, and the typed name was kept in the save
        // preferences.
        assertTrue(new File(a.getFilesDir(), id + ".png").exists());
        assertFalse(new File(a.getCacheDir(), "tmp.png").exists());
        assertEquals("Field", a.getSharedPreferences("save", 0).getString("etName", null));
    }

    @Test
    public void aFailedSnapshotOrACancelledMoveClosesTheProgressWithoutAForm() {
        MainActivity a = launchMain();
        measure(a, R.id.fab_area, "0,0", "0,0.001", "0.001,0.001");
        a.findViewById(R.id.fab_done_save).performClick();
        openMenu(a);
        a.findViewById(R.id.fab_save).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // the map view has no size when the snapshot is taken, so the snapshot fails
        a.getSupportFragmentManager().findFragmentById(R.id.map).getView().layout(0, 0, 0, 0);
        idle(0);
        // The failure closes the progress dialog and shows the error toast without opening the
        // form.
        assertFalse(progress.isShowing());
        assertEquals(a.getString(R.string.error_occur), ShadowToast.getTextOfLatestToast());
        assertNull(a.findViewById(R.id.etName));

        // a gesture cancels the camera move before the snapshot
        progress.show();
        // Calling the callback's onCancel directly also dismisses the dialog.
        new SaveCameraCallback(a, (ProgressDialog) progress).onCancel();
        assertFalse(progress.isShowing());
    }

    /**
     * Set by openList and shared by the list tests.
     */
    private MainActivity main;
    private Intent listIntent;
    private int farm, field, road;

    /**
     * Two saved rows (an area in group Farm with its thumbnail, an ungrouped distance), then the
     * list opened from the main screen's load button, after measuring the given points.
     */
    private SecondActivity openList(String... points) throws Exception {
        main = launchMain();
        farm = (int) GroupTable.addGroup(main, "Farm");
        // Field is a type 1 area of 10000 in Farm with three points. Road is a type 2 distance of
        // 150 with no group (-1).
        field = (int) MeasurementDao.insertMeasurement(main, "Field", farm, "North", 400, 10000, 1,
                "0,0,0,0.001,0.001,0.001");
        road = (int) MeasurementDao.insertMeasurement(main, "Road", -1, "", 150, 0, 2, "1,1,1,1.001");
        // Only Field gets a 4 by 4 PNG, so the flag in rows tells which rows have a thumbnail.
        try (FileOutputStream out = new FileOutputStream(new File(main.getFilesDir(), field + ".png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Given points leave MainActivity holding an unsaved distance, so loading a row must ask
        // before discarding it.
        if (points.length > 0) measure(main, R.id.fab_distance, points);
        openMenu(main);
        main.findViewById(R.id.fab_load).performClick();
        // Kept so the list's result can be received against this exact request.
        listIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return follow(main, SecondActivity.class);
    }

    private static String rowText(ListView l, int i, int view) {
        return ((TextView) l.getChildAt(i).findViewById(view)).getText().toString();
    }

    /** What the list shows after the looper ran: name/group/value unit/has thumbnail, per row. */
    private static String rows(Activity s) {
        // Idle first so the adapter has bound its rows after a filter change. A row's flag is true
        // when its BitmapDrawable carries a bitmap.
        idle(0);
        ListView l = s.findViewById(R.id.listView);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.getChildCount(); i++) {
            ImageView thumbnail = l.getChildAt(i).findViewById(R.id.ivThumbnail);
            b.append(rowText(l, i, R.id.tvName)).append('/').append(rowText(l, i, R.id.tvGroup)).append('/')
                    .append(rowText(l, i, R.id.tvValue)).append(' ').append(rowText(l, i, R.id.tvUnit)).append('/')
                    .append(((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null).append(';');
        }
        return b.toString();
    }

    private static void filter(Activity s, int spinner, int position) {
        ((Spinner) s.findViewById(spinner)).setSelection(position);
    }

    private static void tapFirstRow(Activity s) {
        ListView l = s.findViewById(R.id.listView);
        // A row tap opens a choice: positive loads, negative edits and neutral deletes, as the
        // tests below use them.
        l.performItemClick(l.getChildAt(0), 0, l.getItemIdAtPosition(0));
        idle(0);
    }

    @Test
    public void listsFiltersAndLoadsASavedMeasurement() throws Exception {
        SecondActivity s = openList("1,1", "1,1.001");
        main.startTime -= 40000; // an interstitial is due
        // Both rows are listed before any filter.
        assertEquals(2, rows(s).split(";").length);
        ((EditText) s.findViewById(R.id.editTextSearch)).setText("oa");
        // The search text "oa" matches only Road, shown as No Group in metres.
        assertEquals("Road/No Group/150.00 m/false;", rows(s));
        ((EditText) s.findViewById(R.id.editTextSearch)).setText("");
        // Type position 1 keeps areas; group position 1 keeps ungrouped rows and position 2 keeps
        // Farm.
        filter(s, R.id.spType, 1);
        assertEquals("Field/Farm/10000.00 sq m/true;", rows(s));
        filter(s, R.id.spType, 0);
        filter(s, R.id.spGroup, 1);
        assertEquals("Road/No Group/150.00 m/false;", rows(s));
        filter(s, R.id.spGroup, 2);
        assertEquals("Field/Farm/10000.00 sq m/true;", rows(s));
        // Loading finishes the list with RESULT_OK and the chosen row id.
        tapFirstRow(s);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent result = shadowOf(s).getResultIntent();
        assertEquals(field, result.getIntExtra("rowId", 0));

        // Delivering the result asks before discarding the unsaved distance. Confirming shows
        // progress, and after 700 ms the row is loaded as an area and the interstitial reports not
        // loaded.
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, result);
        idle(0);
        assertEquals(main.getString(R.string.confirm_discard_change4), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(700);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.interstitialAd.isLoaded());
        assertEquals(main.getString(R.string.load_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.Mode.AREA, main.mode);
        assertEquals(MapUtils.decodePath("0,0,0,0.001,0.001,0.001"), main.points);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llResult).getVisibility());
        // 6182.17 is half of the 12364.34 square, the triangle on three of its corners.
        assertEquals("6182.17", ((TextView) main.findViewById(R.id.tvResult)).getText().toString());
    }

    @Test
    public void aRecreatedListStillReturnsTheChosenRow() throws Exception {
        openList();
        // The list is recreated before a row is chosen, and its result must still carry Field's
        // id.
        SecondActivity s = control(SecondActivity.class, listIntent).setup().recreate().get();
        filter(s, R.id.spType, 1);
        rows(s);
        tapFirstRow(s);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        assertEquals(field, shadowOf(s).getResultIntent().getIntExtra("rowId", 0));
    }

    @Test
    public void editsASavedMeasurementFromTheList() throws Exception {
        SecondActivity s = openList();
        // Type position 2 keeps only the Road distance.
        filter(s, R.id.spType, 2);
        rows(s);
        tapFirstRow(s);
        // Negative opens the edit form filled from the row; saving with group position 1, Farm,
        // updates the row and closes the form.
        click(DialogInterface.BUTTON_NEGATIVE);
        EditText name = s.findViewById(R.id.etName);
        assertEquals("Road", name.getText().toString());
        name.setText("Lane");
        ((EditText) s.findViewById(R.id.etDescription)).setText("Paved");
        filter(s, R.id.spinnerGroup, 1);
        idle(0);
        s.findViewById(R.id.btnSave).performClick();
        assertEquals(s.getString(R.string.edit_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Lane/Farm/150.00 m/false;", rows(s));
        assertNull(s.findViewById(R.id.etName));
        // The new description is stored and found by the new name, type 2 and Farm.
        Cursor c = MeasurementDao.searchMeasurements(s, "Lane", 2, farm);
        assertTrue(c.moveToFirst());
        assertEquals("Paved", c.getString(3));
        c.close();
    }

    @Test
    public void deletesASavedMeasurementAndItsThumbnail() throws Exception {
        SecondActivity s = openList();
        filter(s, R.id.spType, 1);
        rows(s);
        tapFirstRow(s);
        // Neutral asks before deleting. Confirming empties the area list and removes Field's
        // thumbnail, while Road remains.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(s.getString(R.string.confirm_delete_measure), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", rows(s));
        assertFalse(new File(s.getFilesDir(), field + ".png").exists());
        filter(s, R.id.spType, 0);
        assertEquals("Road/No Group/150.00 m/false;", rows(s));
    }
}
