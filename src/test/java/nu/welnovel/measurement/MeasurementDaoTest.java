/*
 * Tests MeasurementDao directly against the app's database: search with combined filters, updates
 * that change only some columns, and deletion with its thumbnail file. The column helper flattens
 * one cursor column into a comma-joined string and closes the cursor; GroupTest reuses it.
 */
package nu.welnovel.measurement;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nu.welnovel.measurement.adapter.database.MeasurementDao;
import nu.welnovel.measurement.database.GroupTable;

/** The stored-measurement rules that saving, listing, editing and deleting rest on. */
public class MeasurementDaoTest extends ScreenTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** One column of every row, closing the cursor; sorted when the order is not the point. */
    static String column(Cursor c, int index, boolean sort) {
        // Sorting makes the result comparable when the query's order is not what is being tested;
        // an empty cursor gives an empty string.
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) values.add(c.getString(index));
        c.close();
        if (sort) Collections.sort(values);
        return String.join(",", values);
    }

    /**
     * Name column of the rows matching text, type and group, sorted. Type 0 and group -2 apply no
     * filter, and group -1 selects rows without a group.
     */
    private String search(String text, int type, int group) {
        return column(MeasurementDao.searchMeasurements(ctx, text, type, group), 1, true);
    }

    @Test
    public void searchCombinesTextTypeAndGroupFilters() {
        int farm = (int) GroupTable.addGroup(ctx, "Farm");
        MeasurementDao.insertMeasurement(ctx, "Big field", farm, "", 1, 1, 1, "0,0");
        MeasurementDao.insertMeasurement(ctx, "Small Field", -1, "", 1, 1, 1, "0,0");
        MeasurementDao.insertMeasurement(ctx, "Road", farm, "", 1, 0, 2, "0,0");
        MeasurementDao.insertMeasurement(ctx, "Path", -1, "", 1, 0, 2, "0,0");
        // A null or empty text matches everything. "fiel" matches both fields whatever their case,
        // type 2 keeps the distances, and group -1 keeps the ungrouped rows.
        assertEquals("Big field,Path,Road,Small Field", search(null, 0, -2));
        assertEquals("Big field,Path,Road,Small Field", search("", 0, -2));
        assertEquals("Big field,Small Field", search("fiel", 0, -2));
        assertEquals("Path,Road", search(null, 2, -2));
        assertEquals("Path,Small Field", search(null, 0, -1));
        assertEquals("Big field,Road", search(null, 0, farm));
        assertEquals("Small Field", search("field", 1, -1));
        assertEquals("", search("field", 2, farm));
    }

    @Test
    public void updateLeavesNullAndNegativeValuesButAlwaysWritesTheGroup() {
        int farm = (int) GroupTable.addGroup(ctx, "Farm");
        int id = (int) MeasurementDao.insertMeasurement(ctx, "Field", farm, "North", 400, 10000, 1, "0,0");
        // -1 and null leave a column unchanged, except for the group, which -1 sets to null. Empty
        // strings and zeros are written as given.
        assertEquals(1, MeasurementDao.updateMeasurement(ctx, id, null, -1, null, -1, -1, null));
        Cursor c = MeasurementDao.getMeasurement(ctx, id);
        c.moveToFirst();
        assertEquals("Field|null|North|400|10000|1|0,0", row(c));
        assertEquals(1, MeasurementDao.updateMeasurement(ctx, id, "Lot", farm, "", 0, 0, "1,1"));
        c = MeasurementDao.getMeasurement(ctx, id);
        c.moveToFirst();
        // The two bars side by side hold the empty description that was written.
        assertEquals("Lot|" + farm + "|" + "|0|0|1|1,1", row(c));
        // An id with no row updates nothing and returns 0.
        assertEquals(0, MeasurementDao.updateMeasurement(ctx, id + 1, "X", -1, null, -1, -1, null));
    }

    /**
     * Columns 1 to 7 joined by bars: name, group, description, distance, area, type and encoded
     * path.
     */
    private static String row(Cursor c) {
        StringBuilder b = new StringBuilder(c.getString(1));
        for (int i = 2; i < 8; i++) b.append('|').append(c.getString(i));
        c.close();
        return b.toString();
    }

    @Test
    public void deleteRemovesTheRowAndItsThumbnailOnly() throws Exception {
        int first = (int) MeasurementDao.insertMeasurement(ctx, "A", -1, "", 1, 1, 1, "0,0");
        int second = (int) MeasurementDao.insertMeasurement(ctx, "B", -1, "", 1, 1, 1, "0,0");
        // Thumbnails are id.png in the files dir; deleting the first row removes only its own
        // file.
        File png = new File(ctx.getFilesDir(), first + ".png");
        File other = new File(ctx.getFilesDir(), second + ".png");
        assertTrue(png.createNewFile() && other.createNewFile());
        MeasurementDao.deleteMeasurement(ctx, first);
        assertEquals("B", search(null, 0, -2));
        assertFalse(png.exists());
        assertTrue(other.exists());
    }
}
