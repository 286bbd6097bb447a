/*
 * Generic base for one SQLite table in the shared database file. Subclasses give the table name,
 * DDL, columns, row-to-object mapping and insert values. Here the base implements insert, truncate
 * and full-table reads. open must be called before any query, because database stays null until
 * then. Update, delete and select methods throw UnsupportedOperationException unless a subclass
 * overrides them.
 */
package com.ixvinor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class Table<T> {
    private static final String DEBUG_TAG = Table.class.getSimpleName();

    protected SQLiteDatabase database;
    protected final WWExternalStorageSQLiteHelper dbHelper;

    public Table(String dbPath) {
        // Each Table instance builds its own helper for the given path, so each table object is
        // opened and closed separately.
        dbHelper = new WWExternalStorageSQLiteHelper(dbPath);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * With CONFLICT_IGNORE, an insert whose key already exists leaves the old row and returns -1
     * instead of a row id.
     */
    public long insert(T record) {
        return database.insertWithOnConflict(getTableName(), null,
                getInsertValues(record), SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Lets callers choose the conflict rule, e.g. CONFLICT_REPLACE to overwrite a row with the
     * same key.
     */
    public long insert(T record, int conflict) {
        return database.insertWithOnConflict(getTableName(), null,
                getInsertValues(record), conflict);
    }

	public int update(T record) {
		throw new UnsupportedOperationException();
	}

    public int update(String sql) {
        throw new UnsupportedOperationException();
    }

	public int delete(T record) {
		throw new UnsupportedOperationException();
	}

    public int delete(String sql) {
        throw new UnsupportedOperationException();
    }

    public int truncate() {
        // A null WHERE clause removes every row, and the count of removed rows is returned.
        int deletes = database.delete(this.getTableName(), null, null);
        return deletes;
    }

	public T selectUnique(String sql) {
        throw new UnsupportedOperationException();
    }
	
	public T selectUnique(T record) {
		throw new UnsupportedOperationException();
	}
	
	public List<T> select(String sql) {
        throw new UnsupportedOperationException();
	}

	/**
	 * Reads every row in column order through cursorToRecord. For an empty table moveToFirst
	 * leaves the cursor after the last row, so an empty list comes back.
	 */
	public List<T> getAllRecords() {
		List<T> records = new ArrayList<T>();

		Cursor cursor = database.query(getTableName(),
				getAllColumns(), null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			T record = cursorToRecord(cursor);
			records.add(record);
			cursor.moveToNext();
		}
		cursor.close();
		return records;
	}
	
	protected abstract T cursorToRecord(Cursor cursor);
    public abstract String[] getAllColumns();
	public abstract String getTableName();
    public abstract String getTableCreate();
	public abstract ContentValues getInsertValues(T record);
}
