/*
 * Opens the SQLite file master.db through one helper shared by the whole process. On first
 * creation it makes a group table with unique group names and the measured table, whose groupId
 * refers to a group's _id. Each time a writable connection opens, it switches on foreign key
 * checks.
 */
package nu.welnovel.measurement.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file to decide between
     * onCreate and onUpgrade.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "master.db";
    private static DatabaseHelper INSTANCE;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the Context passed on the first call is used to build the helper; later calls return
     * the same instance and ignore their argument.
     */
    public static DatabaseHelper getInstance(Context context) {
        if(INSTANCE==null) {
            INSTANCE = new DatabaseHelper(context);
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE group_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,groupName TEXT UNIQUE )");
        // lastUpdateTime gets the current time from its default when a row is inserted; the search
        // ordering in MeasurementDao relies on it.
        db.execSQL("CREATE TABLE measured (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT," +
                "groupId INTEGER," +
                "description TEXT," +
                "coordinates TEXT," +
                "type INTEGER," +
                "perimeter_distance DOUBLE," +
                "area DOUBLE," +
                "thumbnail BLOB," +
                "lastUpdateTime DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                "FOREIGN KEY (groupId) " +
                "REFERENCES group_table(_id)" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
