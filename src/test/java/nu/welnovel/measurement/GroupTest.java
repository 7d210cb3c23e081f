/*
 * Drives the group editor through the screens and also calls GroupTable directly. The first test
 * fills the save form, opens SecondActivity from its edit-group icon, and adds, renames and
 * deletes groups through the name dialog. It then picks a group and hands the result back to
 * MainActivity. The other tests check GroupTable's uniqueness and lookup rules, and how
 * GroupNameDialogFragment picks rename, delete or add from its button label. The helpers read the
 * newest dialog and the list's child rows, so each click that changes them must be followed by
 * idle before the helpers look.
 */
package nu.welnovel.measurement;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nu.welnovel.measurement.adapter.database.MeasurementDao;
import nu.welnovel.measurement.database.GroupTable;
import nu.welnovel.measurement.group.editor.GroupNameDialogFragment;

/** The group editor opened from the save form. */
public class GroupTest extends ScreenTest {

    /**
     * Fills the name field of the newest dialog and presses its positive button. A dialog must
     * already be showing, which is why callers idle after the click that opens one.
     */
    private static void answer(String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextBrand)).setText(name);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Runs the looper first so the adapter has rebound after a change. It then joins the group
     * name of each row the list has as a child view, each followed by a semicolon, so an empty
     * list gives an empty string.
     */
    private static String names(ListView l) {
        idle(0);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.getChildCount(); i++) {
            b.append(((TextView) l.getChildAt(i).findViewById(R.id.textViewGroup)).getText()).append(';');
        }
        return b.toString();
    }

    @Test
    public void editsGroupsFromTheSaveFormAndPicksOne() {
        MainActivity a = launchMain();
        // A stored measurement in group Old, so that deleting Old later can be checked to clear
        // this row's group column.
        int old = (int) GroupTable.addGroup(a, "Old");
        int field = (int) MeasurementDao.insertMeasurement(a, "Field", old, "", 1, 1, 1, "0,0");
        // Three points make an area that can be saved; done, the menu and its save button then
        // open the save form that carries the edit-group icon.
        measure(a, R.id.fab_area, "0,0", "0,0.001", "0.001,0.001");
        a.findViewById(R.id.fab_done_save).performClick();
        openMenu(a);
        a.findViewById(R.id.fab_save).performClick();
        idle(0);
        a.findViewById(R.id.ivEditGroup).performClick();
        // The request intent is kept so the editor's result can later be delivered to MainActivity
        // against this same request.
        Intent request = shadowOf(a).peekNextStartedActivityForResult().intent;
        SecondActivity g = follow(a, SecondActivity.class);
        ListView l = g.findViewById(R.id.listView);
        assertEquals("Old;", names(l));

        g.findViewById(R.id.add_menu).performClick();
        idle(0);
        // Farm lists before Old, matching the name order that queryGroups shows in the next test.
        answer("Farm");
        assertEquals("Farm;Old;", names(l));
        // A second Farm is refused with the duplicate-suffix toast, and the reserved no-group
        // label with the other suffix; neither reaches the list.
        g.findViewById(R.id.add_menu).performClick();
        idle(0);
        answer("Farm");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(g.getString(R.string.cannot_add_group_suffix2)));
        g.findViewById(R.id.add_menu).performClick();
        idle(0);
        answer(g.getString(R.string.no_group));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(g.getString(R.string.cannot_add_group_suffix1)));
        assertEquals("Farm;Old;", names(l));

        // Renaming the first row, Farm, to Barn keeps it first in the list.
        l.getChildAt(0).findViewById(R.id.ivRename).performClick();
        idle(0);
        answer("Barn");
        assertEquals("Barn;Old;", names(l));

        // Deleting Old needs two positive confirmations. Afterwards the measurement that was in
        // Old has a null group in column 2 rather than a dangling id.
        l.getChildAt(1).findViewById(R.id.ivDelete).performClick();
        idle(0);
        click(DialogInterface.BUTTON_POSITIVE);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Barn;", names(l));
        Cursor c = MeasurementDao.getMeasurement(a, field);
        c.moveToFirst();
        assertTrue(c.isNull(2));
        c.close();

        // Tapping Barn finishes the editor with a result. Delivering that result to MainActivity
        // selects Barn in the save form's group spinner, whose selected item is a cursor with the
        // name in column 1.
        l.performItemClick(l.getChildAt(0), 0, l.getItemIdAtPosition(0));
        assertTrue(g.isFinishing());
        shadowOf(a).receiveResult(request, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        idle(0);
        Cursor picked = (Cursor) ((Spinner) a.findViewById(R.id.spinnerGroup)).getSelectedItem();
        assertEquals("Barn", picked.getString(1));
    }

    @Test
    public void groupNamesAreUniqueAndFoundExactlyOrBySubstring() {
        Context ctx = RuntimeEnvironment.getApplication();
        // addGroup returns a positive id, or -1 for a name already stored. queryGroups with true
        // matches whole names and with false substrings, and an empty text lists all in name
        // order. So "Lab" finds nothing exactly while "ab" finds both Lab rows. renameGroup
        // returns false once the old name is gone.
        assertTrue(GroupTable.addGroup(ctx, "Lab 2") > 0);
        GroupTable.addGroup(ctx, "Lab 1");
        GroupTable.addGroup(ctx, "Farm");
        assertEquals(-1, GroupTable.addGroup(ctx, "Farm"));
        assertEquals("Farm,Lab 1,Lab 2", MeasurementDaoTest.column(GroupTable.queryGroups(ctx, "", true), 1, false));
        assertEquals("Lab 1,Lab 2", MeasurementDaoTest.column(GroupTable.queryGroups(ctx, "ab", false), 1, false));
        assertEquals("", MeasurementDaoTest.column(GroupTable.queryGroups(ctx, "Lab", true), 1, false));
        assertEquals("Lab 1", MeasurementDaoTest.column(GroupTable.queryGroups(ctx, "Lab 1", true), 1, false));
        assertTrue(GroupTable.renameGroup(ctx, "Farm", "Barn"));
        assertFalse(GroupTable.renameGroup(ctx, "Farm", "Silo"));
        GroupTable.deleteGroup(ctx, "Lab 1");
        assertEquals("Barn,Lab 2", MeasurementDaoTest.column(GroupTable.queryAllGroups(ctx), 1, false));
    }

    /**
     * Shows a GroupNameDialogFragment for the given name whose positive button carries the given
     * label, then types the answer and confirms it.
     */
    private static void dialog(SecondActivity g, String name, int label, String typed) {
        GroupNameDialogFragment.newInstance(name, "t", null, true, g.getString(label))
                .show(g.getSupportFragmentManager(), "d");
        idle(0);
        answer(typed);
    }

    @Test
    public void groupDialogActsByItsButtonLabel() {
        SecondActivity g = launch(SecondActivity.class, new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
                .putExtra("fragment", "group"));
        GroupTable.addGroup(g, "Farm");
        GroupTable.addGroup(g, "Barn");
        // A rename checks the new name as an add would: an existing name or the all-groups label
        // is refused. Renaming a name that is not stored gets the cannot-edit toast.
        dialog(g, "Farm", R.string.btn_rename, "Barn");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(g.getString(R.string.cannot_add_group_suffix2)));
        dialog(g, "Farm", R.string.btn_rename, g.getString(R.string.all_group));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(g.getString(R.string.cannot_add_group_suffix1)));
        dialog(g, "Gone", R.string.btn_rename, "Silo");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(g.getString(R.string.cannot_edit_group)));
        dialog(g, null, R.string.btn_delete, "Silo"); // no name to delete: neither deletes nor adds
        // Both groups are unchanged, and exactly three toasts came from the three refused renames,
        // so the delete without a name showed none.
        assertEquals("Barn,Farm", MeasurementDaoTest.column(GroupTable.queryAllGroups(g), 1, false));
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
