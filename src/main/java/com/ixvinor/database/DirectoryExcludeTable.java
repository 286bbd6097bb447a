/*
 * Maps DirectoryExcludeRecord rows to the DirectoryExclude SQLite table, keyed by directory name.
 * It supplies the table name, DDL, column list, cursor mapping and insert values used by Table,
 * and adds lookup and delete by directory. Keys are inlined into WHERE clauses with single quotes
 * doubled.
 */
package com.ixvinor.database;

import android.content.ContentValues;
import android.database.Cursor;

public class DirectoryExcludeTable extends Table<DirectoryExcludeRecord> {
    private static final String DEBUG_TAG = DirectoryExcludeTable.class.getSimpleName();

    public static final String TABLE_NAME = "DirectoryExclude";
    private static final String COLUMN_DIRNAME = "dirname";
    private static final String COLUMN_EXCLUDE = "exclude";

    /**
     * dirname is the primary key, so each directory appears at most once. Table.insert's default
     * CONFLICT_IGNORE keeps the first row for a repeated directory.
     */
    public static final String TABLE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_DIRNAME + " string primary key, " + COLUMN_EXCLUDE + " string " + ");";

    /**
     * The order must match the indexes read in cursorToRecord: 0 is dirname and 1 is exclude.
     */
    private String[] allColumns = { COLUMN_DIRNAME, COLUMN_EXCLUDE };

    public DirectoryExcludeTable(String dbPath) {
        super(dbPath);
    }

    @Override
    public DirectoryExcludeRecord selectUnique(String dirname) {
        // Doubling quotes keeps the literal intact, e.g. "Bob's" becomes 'Bob''s'. A null dirname
        // throws here, because replaceAll is called on it directly.
        String s = dirname.replaceAll("'", "''");
        Cursor cursor = database.query(TABLE_NAME, allColumns, COLUMN_DIRNAME + " = '" + s +"'", null,
                null, null, null);

        cursor.moveToFirst();

        // With no match the cursor is empty, and the returned record is invalid rather than null.
        DirectoryExcludeRecord newDirectoriesRecord = cursorToRecord(cursor);
        cursor.close();
        return newDirectoriesRecord;
    }

    @Override
    public int delete(String dirname) {
        // String.valueOf turns a null name into the text "null", which only matches a row stored
        // with that literal name. The result is the number of rows removed, 0 or 1.
        String s = String.valueOf(dirname).replaceAll("'", "''");
        int deletes = database.delete(TABLE_NAME, COLUMN_DIRNAME + " = '" + s + "'", null);
        return deletes;
    }

    @Override
    public int delete(DirectoryExcludeRecord record) {
        String dirname = record.getDirectory();
        String s = String.valueOf(dirname).replaceAll("'", "''");
        int deletes = database.delete(TABLE_NAME, COLUMN_DIRNAME + " = '" + s + "'", null);
        return deletes;
    }

    /**
     * Reads the cursor's current row. On an empty cursor it returns a record with null fields,
     * which selectUnique relies on.
     */
    @Override
    protected DirectoryExcludeRecord cursorToRecord(Cursor cursor) {
        DirectoryExcludeRecord record = new DirectoryExcludeRecord();

        if(cursor.getCount() > 0) {
            record.setDirectory(cursor.getString(0));
            record.setExclude(cursor.getString(1));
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
    public ContentValues getInsertValues(DirectoryExcludeRecord record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DIRNAME, record.getDirectory());
        values.put(COLUMN_EXCLUDE, record.getExclude());

        return values;
    }
}
