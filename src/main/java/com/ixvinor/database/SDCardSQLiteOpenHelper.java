/*
 * Subclasses supply onCreate and onUpgrade. getWritableDatabase opens path/name when no handle is
 * cached and runs the matching callback inside a transaction whenever the stored version differs.
 * The open handle is cached until close. Both methods synchronize on the helper, so concurrent
 * callers share one handle. Any failure closes the partly opened handle and surfaces as
 * SQLiteException.
 */
package com.ixvinor.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixvinor.util.Log;

import java.io.File;

/**
 * Like SQLiteOpenHelper, but the database file lives in a given folder (on external storage)
 * rather than in the app's private database folder. Every failure to open comes out as
 * SQLiteException.
 */
public abstract class SDCardSQLiteOpenHelper {
    private static final String DEBUG_TAG = SDCardSQLiteOpenHelper.class.getSimpleName();

    private final String path;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;

    private SQLiteDatabase database = null;

    /**
     * Nothing is opened until getWritableDatabase().
     */
    public SDCardSQLiteOpenHelper(String path, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // A stored version of 0 marks a brand-new file, so only 1 and above can be target
        // versions.
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.path = path;
        this.name = name;
        this.factory = factory;
        this.version = version;
    }

    /**
     * Returns the cached database while it is open. Otherwise creates the folder, opens or
     * creates the file and brings its schema to this helper's version.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database != null && database.isOpen()) {
            return database;
        }
        // Drops a closed handle so that a failure below leaves no stale reference.
        database = null;

        SQLiteDatabase db = null;
        try {
            if (path == null) {
                throw new SQLiteException("No database folder");
            }
            File folder = new File(path);
            // mkdirs returns false when the folder already exists, so isDirectory decides whether
            // this is really a failure.
            if (!folder.mkdirs() && !folder.isDirectory()) {
                throw new SQLiteException("Cannot create database folder " + path);
            }

            db = SQLiteDatabase.openOrCreateDatabase(new File(folder, name), factory);

            // A newly created file reports version 0, which leads to onCreate.
            int oldVersion = db.getVersion();
            if (oldVersion != version) {
                if (oldVersion > version) {
                    throw new SQLiteException("Cannot downgrade database from version "
                            + oldVersion + " to " + version);
                }
                // The schema work and setVersion commit together. If a callback throws, the
                // transaction rolls back and the version stays the same, so the next call tries
                // again.
                db.beginTransaction();
                try {
                    if (oldVersion == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, oldVersion, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // The handle is cached only after the schema step has succeeded.
            database = db;
            return db;
        } catch (RuntimeException e) {
            Log.e(DEBUG_TAG, "getWritableDatabase : cannot open " + name + " in " + path, e);
            if (db != null && db.isOpen()) {
                db.close();
            }
            // An SQLiteException is rethrown as it is. Any other RuntimeException is wrapped with
            // the original as its cause, so callers need to catch only SQLiteException.
            if (e instanceof SQLiteException) {
                throw e;
            }
            SQLiteException sqlException = new SQLiteException("Cannot open database " + name + " in " + path);
            sqlException.initCause(e);
            throw sqlException;
        }
    }

    /**
     * Closes the cached database, so the next getWritableDatabase() opens it again.
     */
    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
