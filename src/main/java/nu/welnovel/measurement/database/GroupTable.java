/*
 * Static helpers for group_table, which holds group names; each helper opens the database through
 * the shared DatabaseHelper instance. queryGroups is the single query path. queryAllGroups calls
 * it with no filter, and the adapter builds its id-to-name map from that name-sorted cursor.
 * Callers must close the cursors returned.
 */
package nu.welnovel.measurement.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import nu.welnovel.measurement.util.DatabaseHelper;

public class GroupTable {

    public static long addGroup(Context context, String name) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("groupName", name);

        // Returns the new row id, or -1 when SQLite reports an insert failure.
        long result = db.insert("group_table", "", values);
        db.close();
        return result;
    }

    public static void deleteGroup(Context context, String name) {
        if (name == null)
            return;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        // Removes every row with exactly this name, not just the first.
        db.delete("group_table", "groupName = ?", new String[] { name });
    }

    public static  Cursor queryGroups(Context context, String name, boolean exactSearch) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        String[] columnList = { "_id", "groupName" };
        String where = null;
        String[] args = null;
        // A null or empty name applies no filter. A partial search wraps the name, so "ar" becomes
        // "%ar%" and matches "Yard".
        if (name != null && name.length() > 0) {
            args = new String[] { name };
            if (exactSearch)
                where = "groupName = ?";
            else {
                where = "groupName like ?";
                args[0] = "%"+name+"%";
            }
        }
        return db.query("group_table", columnList, where, args, null, null, "groupName ASC");
    }

    public static  Cursor queryAllGroups(Context context) {
        return queryGroups(context, null, false);
    }

    public static boolean renameGroup(Context context, String oldName, String name) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("groupName", name);
        int result = db.update("group_table", values, "groupName = ?", new String[] { oldName });
        // True only when exactly one row changed. If no row has oldName, or several share it, the
        // result is false, even though all matching rows were still updated.
        return (result == 1);
    }
}
