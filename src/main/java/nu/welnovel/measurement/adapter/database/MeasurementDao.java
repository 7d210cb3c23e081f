/*
 * Stores, reads, updates, searches and deletes rows of the measured table, each call taking the
 * shared DatabaseHelper from the given Context. Group membership uses -1 to mean "no group",
 * stored as SQL NULL. Searching also uses -2 to mean "any group" and type 0 to mean "any type".
 * Methods that return a Cursor hand it to the caller to position and close. Deleting a row also
 * removes the PNG file named after its id in the app's files directory.
 */
package nu.welnovel.measurement.adapter.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nu.welnovel.measurement.util.DatabaseHelper;

public class MeasurementDao {
    public static long insertMeasurement(Context context, String name, int groupId, String description,
                                         double perimeter, double area, int type, String coordinates) {
        DatabaseHelper measurementDatabase = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = measurementDatabase.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        // With groupId -1 the column is left out, so the row gets NULL, since the schema gives
        // groupId no default.
        if (groupId != -1) {
            values.put("groupId", groupId);
        }
        values.put("description", description);
        values.put("perimeter_distance", perimeter);
        values.put("area", area);
        values.put("type", type);
        values.put("coordinates", coordinates);
        // The returned value is the new row's _id, or -1 if SQLite rejected the insert.
        long id = db.insert("measured", "", values);
        db.close();
        return id;
    }

    public static Cursor getMeasurement(Context context, int id) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // _id is the primary key, so the Cursor holds zero or one row and starts before it.
        return db.query("measured", new String[]{"_id", "name", "groupId", "description", "perimeter_distance", "area", "type", "coordinates"},
                "_id = " + id, null, null, null, null);
    }

    /**
     * Moves every row from one group to another and returns how many rows changed. A newGroupId of
     * -1 sets them to NULL. The equality filter never matches rows whose groupId is already NULL.
     */
    public static int updateGroupId(Context context, int currentGroupId, int newGroupId) {
        int count = 0;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (newGroupId == -1) {
            values.putNull("groupId");
        } else {
            values.put("groupId", newGroupId);
        }
        if (values.size() > 0) {
            count = db.update("measured", values, "groupId = " + currentGroupId, null);
        }
        db.close();
        return count;
    }

    /**
     * A null string or a negative number means "leave this column as it is". groupId has no such
     * value: -1 writes NULL and any other value is written, so every call sets groupId. For
     * example, (id 5, name null, groupId 3, description null, perimeter -1, area 12.5, coordinates
     * null) writes only groupId 3 and area 12.5. type cannot be changed here.
     */
    public static int updateMeasurement(Context context, int id, String name, int groupId, String description,
                                        double perimeter, double area, String coordinates) {
        int count = 0;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (name != null) {
            values.put("name", name);
        }
        if (groupId == -1) {
            values.putNull("groupId");
        } else {
            values.put("groupId", groupId);
        }
        if (description != null) {
            values.put("description", description);
        }
        if (perimeter >= 0) {
            values.put("perimeter_distance", perimeter);
        }
        if (area >= 0) {
            values.put("area", area);
        }
        if (coordinates != null) {
            values.put("coordinates", coordinates);
        }
        if (values.size() > 0) {
            count = db.update("measured", values, "_id = " + id, null);
        }
        db.close();
        return count;
    }

    /**
     * Builds a WHERE clause from the filters that are active and joins them with "and", binding
     * values as arguments. A null or empty query skips the name filter, type 0 skips the type
     * filter, groupId -2 skips the group filter and -1 selects ungrouped rows. Results are ordered
     * by lastUpdateTime, newest first.
     */
    public static Cursor searchMeasurements(Context context, String query, int type, int groupId) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = new String[]{"_id", "name", "groupId", "description", "perimeter_distance", "area", "type", "coordinates"};

        String queryString = "";
        List<String> selectionArgs = new ArrayList<>();

        if (query != null && query.length() > 0) {
            queryString += "name like ? and ";
            // The % wildcards on both sides make this a substring match anywhere in the name.
            selectionArgs.add("%" + query + "%");
        }

        if (type != 0) {
            queryString += "type = ? and ";
            selectionArgs.add("" + type);
        }

        if (groupId != -2) {
            if (groupId == -1) {
                queryString += "groupId is null and ";
            } else {
                queryString += "groupId = ? and ";
                selectionArgs.add("" + groupId);
            }
        }

        // Drops the trailing " and "; for example, query "lot" with type 2 turns "name like ? and
        // type = ? and " into "name like ? and type = ?". With no filters the clause stays empty
        // and every row is returned.
        if (queryString.length() > 4 && queryString.endsWith(" and ")) {
            queryString = queryString.substring(0, queryString.length() - 5);
        }

        return db.query("measured", columns, queryString, selectionArgs.toArray(new String[selectionArgs.size()]), null, null, "lastUpdateTime DESC");
    }

    public static Cursor getAllMeasurements(Context context) {
        // Type 0 and group -2 switch off every filter, giving all rows in recency order.
        return searchMeasurements(context, null, 0, -2);
    }

    /**
     * With a null Context the call returns without touching the table or files.
     */
    public static void deleteMeasurement(Context context, int id) {
        if (context == null)
            return;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.delete("measured", "_id = " + id, null);

        // The thumbnail file is looked up as "<id>.png" and deleted only if it exists.
        File file = new File(context.getFilesDir(), id + ".png");
        if (file.exists()) {
            file.delete();
        }
    }
}
