/*
 * Opens the app's cache database through SDCardSQLiteOpenHelper using a caller-given path and a
 * fixed file name, and defines its schema. onCreate builds three tables: the two table classes'
 * DDL plus an inline WallpaperHistory table. onUpgrade drops all three and rebuilds them,
 * discarding stored rows.
 */
package com.ixvinor.database;

import android.database.sqlite.SQLiteDatabase;

import com.ixvinor.util.Log;

public class WWExternalStorageSQLiteHelper extends SDCardSQLiteOpenHelper  {
 	private static final String DEBUG_TAG = WWExternalStorageSQLiteHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "WallpaperWizardriiCache.db";
	/**
	 * Raising this number triggers onUpgrade, which deletes all cached data.
	 */
	private static final int DATABASE_VERSION = 1;

	public WWExternalStorageSQLiteHelper(String dbPath) {
		super(dbPath, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DirectoryExcludeTable.TABLE_CREATE);
        database.execSQL(HomeAppWallpaperInfoTable.TABLE_CREATE);
        // WallpaperHistory is keyed by filename and time together, so one file can have several
        // history entries at different times.
        database.execSQL("create table WallpaperHistory(filename string, time integer, scrollSetting string, wallpaperType string, backgroundColor integer, wallpaperImage data BLOB, wallpaperThumb data BLOB,  PRIMARY KEY ( filename, time ) );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(WWExternalStorageSQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

        // Each table is dropped with IF EXISTS so the upgrade still works when a table is missing.
        // onCreate then recreates all three.
        db.execSQL("DROP TABLE IF EXISTS " + DirectoryExcludeTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + HomeAppWallpaperInfoTable.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS WallpaperHistory");

		onCreate(db);
	}
}
