package a.ki.kineticsdk.controller;

import a.ki.kineticsdk.model.DBMotion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Keeps motion strings that failed to upload so they can be resent later; each row is (id,
 * motion).
 */
public class KineticDBOpenHelper extends SQLiteOpenHelper {

    /**
     * Name of database in Android
     */
    private static final String DATABASE_NAME = "kinetic";
    /**
     * Actual version of database - used for upgrades
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Name of table for Motion objects
     */
    private static final String TABLE_NAME = "motion";
    /**
     * Create table statement
     */
    private static final String TABLE_CREATE_QUERY = "CREATE TABLE motion ('id' INTEGER PRIMARY KEY, 'motion' TEXT);";
    /**
     * Select all active table statement
     */
    private static final String TABLE_SELECT_QUERY = "SELECT * FROM 'motion'";
    /**
     * Delete from table where motion id statement
     */
    private static final String TABLE_DELETE_QUERY = "id = ?;";

    public KineticDBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Counts the number of rows currently saved in database
     *
     * @return the number of motions currently stored in database
     */
    public int getCount() {
        // Counts by reading every row through SELECT *, so the cost grows with table size.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(TABLE_SELECT_QUERY, null);
        int result = cursor.getCount();
        cursor.close();
        return result;
    }

    /**
     * Inserts a new motion into database
     *
     * @param motion CSV encoded motion for current connection to Transponder's server
     */
    public void saveMotion(String motion) {
        // Rows are added while the count is at most 100, so the table can reach 101 rows; anything
        // beyond that is dropped without notice.
        if (getCount() <= 100) {
            // we don't need to write to DB if more then 100 entries are already there
            ContentValues values = new ContentValues();
            values.put("motion", motion);
            getWritableDatabase().insert(TABLE_NAME, null, values);
            getWritableDatabase().close();
            close();
        }
    }

    /**
     * Removes the row with given motion id from database
     *
     * @param motion <b>{@link DBMotion}</b> object to delete from database
     */
    public void deleteMotion(DBMotion motion) {
        // Deletes by integer id; an id that is not present deletes nothing.
        getWritableDatabase().delete(TABLE_NAME, TABLE_DELETE_QUERY, new String[]{String.valueOf(motion.getId())});
        close();
    }

    /**
     * Returns the list of all motions stored in local database
     *
     * @return full list of all <b>{@link DBMotion}</b>'s stored in local database
     */
    public ArrayList<DBMotion> getAllMotions() {
        ArrayList<DBMotion> results = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(TABLE_SELECT_QUERY, null);
        // moveToFirst returns false on an empty table, which gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is id and column 1 is motion, matching the CREATE TABLE order.
                DBMotion dbMotion = new DBMotion(cursor.getInt(0), cursor.getString(1));
                results.add(dbMotion);
            } while (cursor.moveToNext());
        }
        cursor.close();
        close();
        return results;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE_QUERY);
    }

    /**
     * With this body empty, raising DATABASE_VERSION leaves the existing motion table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
