/*
 * Keeps a set of favorite file names in a one-column SQLite table, reached through a shared helper
 * from getInstance. Each read or write method opens the database through getWritableDatabase and
 * closes it when done, so the next call reopens it. addItem runs the isItemPresent lookup first
 * and then inserts, so adding a name twice stores it once.
 */
package com.zalrefen.sing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "LantaZo.db";
    public static final String TABLE_NAME = "favorites_table";
    public static final String COLUMN_FILENAME = "FILENAME ";
    public static final int DATABASE_VERSION = 1;
    private static final String TAG = "DATBASEHELPER";
    private static DatabaseHelper instance = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here makes SQLiteOpenHelper run onCreate at once on a fresh install, rather than
        // on the first query.
        getWritableDatabase();
    }

    /**
     * Synchronized so concurrent first calls build one helper; the context from the first call is
     * the one kept.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        if (instance == null) {
            instance = new DatabaseHelper(context);
        }


        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ( " + COLUMN_FILENAME + " TEXT PRIMARY KEY )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored name before the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);

    }

    public void addItem(String name) {
        if (isItemPresent(name)) {
            return;
        }
        SQLiteDatabase db = instance.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_FILENAME, name);
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public void clearTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NAME);
        db.close();
    }

    public void removeItem(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A name not in the table deletes no rows and raises no error.
        db.delete(TABLE_NAME, COLUMN_FILENAME + " = ?", new String[]{name});
        db.close();
    }

    public ArrayList<String> getList() {
        ArrayList<String> data = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            // Column 0 is the table's only column, the file name.
            data.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return data;
    }

    public boolean isItemPresent(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_FILENAME + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{name});
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        db.close();
        return exists;
    }

}
