/*
 * Maps HomeAppWallpaperInfoRecord rows to the HomeAppWallpaperInfo SQLite table, storing one width
 * and height per package name. It provides the schema, column order, cursor mapping and insert
 * values that Table's generic insert and getAllRecords use, and adds lookup and delete by package
 * name. Package names are inlined into WHERE clauses with single quotes doubled.
 */
package com.ixvinor.database;

import android.content.ContentValues;
import android.database.Cursor;

public class HomeAppWallpaperInfoTable extends Table<HomeAppWallpaperInfoRecord> {
    private static final String DEBUG_TAG = HomeAppWallpaperInfoTable.class.getSimpleName();

    public static final String TABLE_NAME = "HomeAppWallpaperInfo";
    public static final String COLUMN_PACKAGENAME = "packagename";
    public static final String COLUMN_WIDTH = "width";
    /**
     * The stored column name is spelled "heigth". The DDL, the queries and the insert values all
     * use this constant, so they stay consistent with each other.
     */
    public static final String COLUMN_HEIGHT = "heigth";

    /**
     * packagename is the primary key. Width and height are integers.
     */
    public static final String TABLE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_PACKAGENAME + " string primary key, " + COLUMN_WIDTH + " integer, " + COLUMN_HEIGHT + " integer " + ");";

    /**
     * The order fixes the cursor indexes: 0 is the package, 1 the width and 2 the height.
     */
    private String[] allColumns = { COLUMN_PACKAGENAME, COLUMN_WIDTH, COLUMN_HEIGHT };

    public HomeAppWallpaperInfoTable(String dbPath) {
        super(dbPath);
    }

    @Override
    public HomeAppWallpaperInfoRecord selectUnique(String packageName) {
        // String.valueOf means a null package name is queried as the text "null" instead of
        // throwing.
        String s = String.valueOf(packageName).replaceAll("'", "''");
        Cursor cursor = database.query(TABLE_NAME,
                allColumns, COLUMN_PACKAGENAME + " = '" + s + "'", null,
                null, null, null);

        cursor.moveToFirst();

        // An empty result gives a record with default fields rather than null.
        HomeAppWallpaperInfoRecord newHomeAppWallpaperInfoRecord = cursorToRecord(cursor);
        cursor.close();
        return newHomeAppWallpaperInfoRecord;
    }

    @Override
    public int delete(String packageName) {
        String s = String.valueOf(packageName).replaceAll("'", "''");
        int deletes = database.delete(TABLE_NAME, COLUMN_PACKAGENAME + " = '" + s + "'", null);
        return deletes;
    }

    @Override
    public int delete(HomeAppWallpaperInfoRecord record) {
        String packageName = record.getPackageName();
        String s = String.valueOf(packageName).replaceAll("'", "''");
        // Deletes by the record's package name only. Width and height are ignored when matching.
        int deletes = database.delete(TABLE_NAME, COLUMN_PACKAGENAME + " = '" + s + "'", null);
        return deletes;
    }

    @Override
    protected HomeAppWallpaperInfoRecord cursorToRecord(Cursor cursor) {
        HomeAppWallpaperInfoRecord record = new HomeAppWallpaperInfoRecord();

        // Fields are filled only when the query returned rows. Otherwise the record keeps its
        // constructor defaults.
        if(cursor.getCount() > 0) {
            record.setPackageName(cursor.getString(0));
            record.setWidth(cursor.getInt(1));
            record.setHeight(cursor.getInt(2));
        }

        return record;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getTableCreate() {
        return TABLE_CREATE;
    }

    @Override
    public String[] getAllColumns() {
        return allColumns;
    }

    @Override
    public ContentValues getInsertValues(HomeAppWallpaperInfoRecord record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGENAME, record.getPackageName());
        values.put(COLUMN_WIDTH, record.getWidth());
        values.put(COLUMN_HEIGHT, record.getHeight());

        return values;
    }
}
