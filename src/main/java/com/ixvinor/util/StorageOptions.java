/*
 * The singleton keeps only a context. getStorage builds a new list on every call: the primary
 * external directory first, then volume roots found in a way that depends on the API level. From
 * API 19 the roots are derived from getExternalFilesDirs paths; below that they come from parsing
 * /proc/mounts. addRoot drops non-directories and duplicates by canonical path, so the primary
 * volume is not added twice when it turns up again later.
 */
package com.ixvinor.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Mounted storage roots: primary external storage first, then any secondary cards. The roots are
 * looked up again on every getStorage() call, because cards can come and go.
 */
public class StorageOptions {
    private static final String DEBUG_TAG = StorageOptions.class.getSimpleName();

    private static StorageOptions instance = null;

    private final Context context;

    private StorageOptions(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        // Holding the application context keeps the singleton from pinning an Activity.
        context = (appContext != null) ? appContext : ctx;
    }

    public static synchronized StorageOptions getInstance(Context ctx) {
        if (instance == null) {
            instance = new StorageOptions(ctx);
        }
        return instance;
    }

    /**
     * Distinct, existing directories. Empty, not null, when none is found.
     */
    public ArrayList<String> getStorage() {
        ArrayList<String> storage = new ArrayList<String>();

        addRoot(storage, Environment.getExternalStorageDirectory());

        if (Build.VERSION.SDK_INT >= 19) {
            // Each app folder is <volume root>/Android/data/<package>/files; unmounted volumes
            // give null.
            for (File dir : context.getExternalFilesDirs(null)) {
                if (dir != null) {
                    String path = dir.getAbsolutePath();
                    // For example, "/storage/sdcard1/Android/data/pkg/files" gives the root
                    // "/storage/sdcard1". The check end > 0 skips paths without the marker (-1)
                    // and paths that start with it.
                    int end = path.indexOf("/Android/data/");
                    if (end > 0) {
                        addRoot(storage, new File(path.substring(0, end)));
                    }
                }
            }
        } else {
            // Older releases list removable cards as vold block devices.
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/mounts"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("/dev/block/vold/")) {
                        // In /proc/mounts the second whitespace-separated field is the mount
                        // point.
                        String[] fields = line.split("\\s+");
                        if (fields.length > 1) {
                            addRoot(storage, new File(fields[1]));
                        }
                    }
                }
            } catch (IOException e) {
                // A read failure is logged, and the roots gathered so far are still returned.
                Log.e(DEBUG_TAG, "getStorage : IOException", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e(DEBUG_TAG, "getStorage : IOException", e);
                    }
                }
            }
        }

        return storage;
    }

    /**
     * Adds an existing directory once, compared by canonical path.
     */
    private static void addRoot(ArrayList<String> storage, File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        String path;
        try {
            // The canonical path resolves symlinks, so one volume reached through two paths counts
            // once. The absolute path is used when resolution fails.
            path = dir.getCanonicalPath();
        } catch (IOException e) {
            path = dir.getAbsolutePath();
        }
        if (!storage.contains(path)) {
            storage.add(path);
        }
    }
}
