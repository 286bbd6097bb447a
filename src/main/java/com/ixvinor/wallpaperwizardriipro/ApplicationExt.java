/*
 * Chooses where the app keeps cached files, preferring a cache folder under Android/data/<package>
 * on external storage. onCreate works out that path and creates the folder when it is missing,
 * along with a WallpaperWizardrii subfolder and a .nomedia marker in each. getCacheDir then
 * returns the external folder when one was set up, and otherwise the platform's internal cache
 * directory.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Application;
import android.os.Environment;

import com.ixvinor.util.Log;

import java.io.File;
import java.io.IOException;

public class ApplicationExt extends Application {

	/**
	 * Log tag, taken from the class name.
	 */
	private static final String DEBUG_TAG = ApplicationExt.class.getSimpleName();

	/**
	 * Stays null when storage isn't mounted or has no root directory.
	 */
	protected File extStorageAppBasePath;
	/**
	 * Null means no usable external cache; getCacheDir then falls back to the internal one.
	 */
	protected File extStorageAppCachePath;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Only mounted storage is used; any other state leaves both paths null.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File f = Environment.getExternalStorageDirectory();
				if (f != null)
					extStorageAppBasePath = new File(f.getAbsolutePath() + File.separator + "Android" + File.separator
							+ "data" + File.separator + getPackageName());
				Log.s(DEBUG_TAG, "----- extStorageAppBasePath = " + extStorageAppBasePath);
				if (extStorageAppBasePath != null) {
					extStorageAppCachePath = new File(extStorageAppBasePath.getAbsolutePath() + File.separator + "cache");
					// An existing folder is taken as usable; this turns false only when mkdirs
					// fails.
					boolean isCachePathAvailable = true;
					if (!extStorageAppCachePath.exists()) {
						isCachePathAvailable = extStorageAppCachePath.mkdirs();

						// to prevent media scanner from reading images from
						// this folder and displaying them in gallery
						try {
							// create a nomedia file to prevent media scanner
							// reading images from this folder
							File noMediaFile = new File(extStorageAppCachePath, ".nomedia");
							// Its boolean result is ignored, so an existing marker is not an
							// error.
							noMediaFile.createNewFile();
						} catch (IOException e) {
							Log.e(DEBUG_TAG, "Create new .nomedia file in cache dir failed : IOException", e);
						}

						if (isCachePathAvailable) {
							// The subfolder is set up only on the run that first creates the cache
							// folder.
							File wwCache = new File(extStorageAppCachePath.getAbsolutePath() + File.separator
									+ "WallpaperWizardrii");
							// mkdirs returns false when the folder exists or can't be made; either
							// way no marker is written.
							if (wwCache.mkdirs()) {
								try {
									// create a nomedia file to prevent media
									// scanner reading images from this folder
									File noMediaFile = new File(wwCache, ".nomedia");
									noMediaFile.createNewFile();
								} catch (IOException e) {
									Log.e(DEBUG_TAG, "Create new .nomedia file in cache dir failed : IOException", e);
								}
							}
						}
					}
					// Clearing the path here makes getCacheDir use the internal cache instead.
					if (!isCachePathAvailable) {
						extStorageAppCachePath = null;
						Log.e(DEBUG_TAG, "----- isCachePathAvailable = false");
					}
				} else {
					Log.e(DEBUG_TAG, "External Storage App Base Path : failed");
				}
			} else {
				Log.e(DEBUG_TAG, "SdCard isn't mounted : Error");
			}
		} catch (NoSuchMethodError e) {
			Log.e(DEBUG_TAG, "ApplicationExt : NoSuchMethodError : System Envirenment issue!!!!!!! ", e);
		}

	}

	@Override
	public File getCacheDir() {
		return (extStorageAppCachePath != null) ? extStorageAppCachePath : super.getCacheDir();
	}

}
