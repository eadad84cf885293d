package com.dalvetix.tools.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvetix.tools.model.SQLiteObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide SQLite helper holding the REGION table; initialize must be called before
 * getInstance returns anything but null.
 */
public class SQLiteManager extends SQLiteOpenHelper {

    /**
     * The database file name.
     */
    public static final String DATABASE_NAME = "DalvetixTools.db";

    /**
     * The database version.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Query to create table in database.
     */
    private static final String DATABASE_CREATE = "create table "
            + "REGION"
            + "( "
            + "id integer primary key autoincrement, "
            + "regionId text not null, "
            + "proximityUUID text null, "
            + "major integer null, "
            + "minor integer null, "
            + "isActive integer not null"
            + ");";

    /**
     * Instance of database manager.
     */
    private static volatile SQLiteManager instance = null;

    /**
     * Synchronized lock object.
     */
    private static final Object LOCK = new Object();

    /**
     * Method to init the databaseManager.
     * @param context The context.
     */
    public static void initialize(Context context) {
        // Double-checked locking; volatile on instance makes the unlocked read see a fully built
        // object.
        if (null == instance) {
            synchronized (LOCK) {
                if (null == instance) {
                    instance = new SQLiteManager(context, DATABASE_NAME, null, DATABASE_VERSION);
                }
            }
        }
    }

    /**
     * Method to return the instance of database manager.
     * @return The instance.
     */
    public static SQLiteManager getInstance() {
        return instance;
    }

    /**
     * Contructor.
     * @param context The context.
     * @param name The database name.
     * @param factory The cursor factory.
     * @param version The version.
     */
    private SQLiteManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Method to create all tables.
     * @param db Database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Method to update database.
     * @param db Database.
     * @param oldVersion Old version of database.
     * @param newVersion New version of database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delete all tables
        db.execSQL("DROP TABLE IF EXISTS " + "REGION");

        // Recreate tables
        onCreate(db);
    }

    /**
     * Method to select data.
     * @param table The table name.
     * @return JSON Array.
     */
    public JSONArray selectData(String table) {
        SQLiteDatabase db = getReadableDatabase();
        // The table name is concatenated straight into the SQL and must be a known table name.
        Cursor cursor = db.rawQuery("select * from " + table, null);
        JSONArray jsonArray = new JSONArray();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty array is returned.
        cursor.moveToFirst();

        // Select data.
        while (!cursor.isAfterLast()) {
            JSONObject jsonObject = new JSONObject();
            int sizeColumn = cursor.getColumnCount();

            for (int i = 0; i < sizeColumn; i++) {
                String name = cursor.getColumnName(i);

                try {
                    if (name != null) {
                        switch (cursor.getType(i)) {
                            case Cursor.FIELD_TYPE_NULL:
                                jsonObject.put(name, JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                // Integers are read as int, so values beyond 32 bits are
                                // truncated.
                                jsonObject.put(name, cursor.getInt(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                jsonObject.put(name, cursor.getFloat(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                jsonObject.put(name, cursor.getString(i));
                                break;
                        }
                    }
                } catch (JSONException ex) {
                    // Do nothing..
                }
            }

            // Add data to json array.
            jsonArray.put(jsonObject);

            // Point to the next row.
            cursor.moveToNext();
        }

        cursor.close();
        return jsonArray;
    }

    /**
     * Method to insert data.
     * @param model The model.
     * @return Row ID, if not ok return -1.
     */
    public long insertData(SQLiteObject model) {
        long id = -1;

        try {
            SQLiteDatabase db = getWritableDatabase();
            // Failures are caught and reported as -1 instead of throwing.
            id = db.insertOrThrow(model.getTable(), null, model.getContentValues());
        } catch (SQLException ex) {
            // Do nothing..
        }

        return id;
    }

    /**
     * Method to update data.
     * @param model The model.
     * @return Count of updated rows, if not ok return 0.
     */
    public long updateData(final SQLiteObject model) {
        SQLiteDatabase db = getWritableDatabase();
        long updatedRows = 0;

        try {
            // Any failure reports 0, which looks the same as no matching rows.
            updatedRows = db.update(model.getTable(), model.getContentValues(),
                    model.getWhereClause(), model.getWhereArgs());
        } catch (Exception ex) {
            // Do nothing..
        }

        return updatedRows;
    }

    /**
     * Method to delete data.
     * @param model The model.
     * @return Count of deleted row.
     */
    public int deleteData(SQLiteObject model) {
        SQLiteDatabase db = getWritableDatabase();
        int deletedRows = 0;

        try {
            deletedRows = db.delete(model.getTable(), model.getWhereClause(), model.getWhereArgs());
        } catch (Exception ex) {
            // Do nothing..
        }

        return deletedRows;
    }
}
