package com.ixvinor.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixvinor.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Methods to access the WallpaperHistory table.
 * 
 * The WallpaperHistory table keeps a history of the wallpapers.
 * 
 * @see WallpaperHistoryRecord
 * 
 */
public class WallpaperHistoryTable extends Table<WallpaperHistoryRecord> {
	private final static String DEBUG_TAG = WallpaperHistoryTable.class.getSimpleName();

	/**
	 * The table name
	 */
	public static final String TABLE_NAME = "WallpaperHistory";

	/**
	 * The Filename column.
	 */
	public static final String COLUMN_FILENAME = "filename";

	/**
	 * The Time column.
	 */
	public static final String COLUMN_TIME = "time";

	/**
	 * The Scroll Setting column.
	 */
	public static final String COLUMN_SCROLLSETTING = "scrollSetting";

	/**
	 * The Wallpaper type column.
	 */
	public static final String COLUMN_WALLPAPERTYPE = "wallpaperType";

	/**
	 * The background color column.
	 */
	public static final String COLUMN_BACKGROUNDCOLOR = "backgroundColor";

	/**
	 * The wallpaper image column.
	 */
	public static final String COLUMN_WALLPAPERIMAGE = "wallpaperImage";

	/**
	 * The wallpaper thumbnail image column.
	 */
	public static final String COLUMN_WALLPAPERTHUMB = "wallpaperThumb";

	/**
	 * The SQL statement to create the WallpaperHistory table.
	 */
	public static final String TABLE_CREATE = "create table " + TABLE_NAME + "(" + COLUMN_FILENAME + " string, "
			+ COLUMN_TIME + " integer, " + COLUMN_SCROLLSETTING + " string, " + COLUMN_WALLPAPERTYPE + " string, "
			+ COLUMN_BACKGROUNDCOLOR + " integer, " + COLUMN_WALLPAPERIMAGE + " data BLOB, " + COLUMN_WALLPAPERTHUMB
			+ " data BLOB,  PRIMARY KEY ( " + COLUMN_FILENAME + ", " + COLUMN_TIME + " ) );";

	/**
	 * Holds the name of all columns.
	 */
	private String[] allColumns = { COLUMN_FILENAME, COLUMN_TIME, COLUMN_SCROLLSETTING, COLUMN_WALLPAPERTYPE,
			COLUMN_BACKGROUNDCOLOR };

	/**
	 * Default Constructor
	 */
	public WallpaperHistoryTable(String databaseLocation) {
		super(databaseLocation);
	}

	/**
	 * Get the time stamp values for each row in the WallpaperHistory.
	 * 
	 * @return List of time stamp values.
	 */
	public List<WallpaperHistoryTimeColumnRecord> getAllTimeColumnRecords() {
		List<WallpaperHistoryTimeColumnRecord> records = new ArrayList<WallpaperHistoryTimeColumnRecord>();

		String[] timeColumn = { COLUMN_TIME };
		// Only the time column is read. Rows come back in the table's own order, not sorted.
		Cursor cursor = database.query(getTableName(), timeColumn, null, null, null, null, null);

		// On an empty table the cursor is already after the last row, so the loop is skipped and
		// an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WallpaperHistoryTimeColumnRecord newWallpaperHistoryTimeColumnRecord = new WallpaperHistoryTimeColumnRecord();

			if (cursor.getCount() > 0) {
				newWallpaperHistoryTimeColumnRecord.setTime(cursor.getString(0));
			}

			records.add(newWallpaperHistoryTimeColumnRecord);
			cursor.moveToNext();
		}
		/* Make sure to close the cursor */
		cursor.close();

		return records;
	}

	/**
	 * Select the wallpaper thumbnail image from the DB.
	 * 
	 * @param theRow
	 *            A reference to the WallpaperHistoryRecord to retrieve the wallpaper image for. The wallpaper thumbnail image will be set in the
	 *            WallpaperHistoryRecord.
	 */
	public void selectThumbnail(WallpaperHistoryRecord theRow) {
		String select = COLUMN_FILENAME + " = ? and " + COLUMN_TIME + " = ?";
		// String.valueOf turns a null filename or time into the text "null", so the query only
		// matches rows holding that literal text.
		String[] selectArgs = { String.valueOf(theRow.getFilename()), String.valueOf(theRow.getTime()) };
		String[] thumbColumn = { COLUMN_WALLPAPERTHUMB };
		Cursor cursor = database.query(TABLE_NAME, thumbColumn, select, selectArgs, null, null, null);

		cursor.moveToFirst();

		// If no row matches, the record's thumbnail is left unchanged.
		if (cursor.getCount() > 0) {
			theRow.setWallpaperThumb(cursor.getBlob(0));
		}

		/* Make sure to close the cursor */
		cursor.close();
	}

	/**
	 * Select the wallpaper from the DB.
	 * 
	 * @param theRow
	 *            A reference to the WallpaperHistoryRecord to retrieve the wallpaper image for. The wallpaper image will be set in the
	 *            WallpaperHistoryRecord.
	 */
	public void selectWallpaper(WallpaperHistoryRecord theRow) {
		String select = COLUMN_FILENAME + " = ? and " + COLUMN_TIME + " = ?";
		String[] selectArgs = { String.valueOf(theRow.getFilename()), String.valueOf(theRow.getTime()) };
		String[] wallpaperColumn = { COLUMN_WALLPAPERIMAGE };
		Cursor cursor = database.query(TABLE_NAME, wallpaperColumn, select, selectArgs, null, null, null);

		cursor.moveToFirst();

		if (cursor.getCount() > 0) {
			// A null image column leaves the record's image as it was, rather than being decoded.
			if (!cursor.isNull(0)) {
				if (!cursor.isClosed()) {
					try {
						theRow.setWallpaperImage(cursor.getBlob(0));
					} catch (IllegalStateException e) {
						Log.e(DEBUG_TAG, "selectWallpaper : IllegalStateException", e);
					}

				}
			}
		}

		/* Make sure to close the cursor */
		cursor.close();
	}

	/**
	 * Delete the rows with the filename of the given WallpaperHistoryRecord in the WallpaperHistory table.
	 * 
	 * @param recordToDelete
	 *            A reference to the WallpaperHistoryRecord to delete in the WallpaperHistory table.
	 * @return Returns the number of records deleted.
	 */
	@Override
	public int delete(WallpaperHistoryRecord recordToDelete) {
		String filename = recordToDelete.getFilename();
		// The key is (filename, time), so this removes every row for the filename, whatever its
		// time.
		int deletes = database.delete(TABLE_NAME, COLUMN_FILENAME + " = ?", new String[] { String.valueOf(filename) });

		return deletes;
	}

	/**
	 * 
	 * Delete records at the given time.
	 * 
	 * @param time
	 *            The time of the row to delete.
	 * @return Returns the number of records deleted.
	 */
	@Override
	public int delete(String time) {
		// Removes all rows with this time, across every filename.
		int deletes = database.delete(TABLE_NAME, COLUMN_TIME + " = ?", new String[] { String.valueOf(time) });

		return deletes;
	}

	/**
	 * Get the number of rows of the wallpaper history.
	 * 
	 * @return The number of rows defining the wallpaper history.
	 */
	public int count() {
		// count(*) always returns exactly one row, so the first row can be read without an empty
		// check.
		Cursor cursor = database.rawQuery("select count(*) from " + getTableName(), null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);

		/* Make sure to close the cursor */
		cursor.close();

		return count;
	}

	@Override
	protected WallpaperHistoryRecord cursorToRecord(Cursor cursor) {
		WallpaperHistoryRecord record = new WallpaperHistoryRecord();

		// Indices 0 to 4 assume the cursor's columns are in allColumns order. Neither image column
		// is read here; images are loaded separately through selectThumbnail and selectWallpaper.
		if (cursor.getCount() > 0) {
			record.setFilename(cursor.getString(0));
			record.setTime(cursor.getString(1));
			record.setScrollSetting(cursor.getString(2));
			record.setWallpaperType(cursor.getString(3));
			record.setBackgroundColor(cursor.getInt(4));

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
	/**
	 * The values for the data to be inserted to the table.
	 */
	public ContentValues getInsertValues(WallpaperHistoryRecord objectToInsert) {
		// Filename and time together form the primary key, so inserting the same pair twice
		// conflicts with the existing row.
		ContentValues values = new ContentValues();
		values.put(COLUMN_FILENAME, objectToInsert.getFilename());
		values.put(COLUMN_TIME, objectToInsert.getTime());
		values.put(COLUMN_SCROLLSETTING, objectToInsert.getScrollSetting());
		values.put(COLUMN_WALLPAPERTYPE, objectToInsert.getWallpaperType());
		values.put(COLUMN_BACKGROUNDCOLOR, objectToInsert.getBackgroundColor());
		// Both image columns are derived from the in-memory wallpaper image. The thumbnail is
		// re-encoded from it rather than taken from the soft-referenced thumbnail.
		values.put(COLUMN_WALLPAPERIMAGE,
				WallpaperHistoryRecord.getBitmapAsByteArray(objectToInsert.getWallpaperImage()));
		values.put(COLUMN_WALLPAPERTHUMB, objectToInsert.getThumbnailFromWallpaperImage());

		return values;

	}
}
