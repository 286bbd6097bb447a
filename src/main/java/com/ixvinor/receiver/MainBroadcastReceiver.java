/*
 * Receives the boot broadcast and four app-specific wallpaper actions, and keeps shared static
 * state in StaticConfig, MainView and WallpaperUtil ready for them. When StaticConfig.preferences
 * is still null, it first loads preferences, scans the default picture directory, works out the
 * cache path on external storage, and reads the current home app's stored wallpaper size from a
 * table in that cache. If no record exists, it falls back to twice the display width. It then
 * dispatches on the action. Boot and SET_NOSCROLL may start the no-scroll service through
 * startNoScrollService, while the scroll and next/previous actions hand off to WallpaperUtil after
 * refreshing the display size.
 */
package com.ixvinor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ixvinor.database.HomeAppWallpaperInfoRecord;
import com.ixvinor.database.HomeAppWallpaperInfoTable;
import com.ixvinor.preference.Preferences;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.Util;
import com.ixvinor.util.WallpaperUtil;
import com.ixvinor.wallpaperwizardriipro.MainView;
import com.ixvinor.wallpaperwizardriipro.R;

import java.io.File;

public class MainBroadcastReceiver extends BroadcastReceiver {

	private static final String DEBUG_TAG = MainBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// A null preferences field means the static state has not been set up in this process yet,
		// so this whole block runs at most once per process unless something clears the field
		// again.
		if ( StaticConfig.preferences == null ) {
			
			StaticConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			Preferences.getPrefs(context);
										
			// The "none" value disables the picture scan, so no images are loaded and no toast is
			// shown.
			if (! StaticConfig.defaultDir.equals("none")) {
				
				Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.LOAD_IMAGES), Toast.LENGTH_LONG).show();
				if (MainView.allPictures == null) {
					MainView.allPictures = MainView.getImageListFromDir(context, StaticConfig.defaultDir);
					if (MainView.dirToPictureImages == null) {
						// The directory-to-images map is built only right after allPictures is
						// first filled, and DIR_INIT_SCAN is then cleared to record that this
						// initial scan is done.
						MainView.makeDirToPictureImages(context);
						StaticConfig.DIR_INIT_SCAN = false;
					}
				}
			}
			
			// A null result skips the cache path setup and the wallpaper size lookup, leaving the
			// WallpaperUtil dimensions as they were.
			ResolveInfo res = WallpaperUtil.getHomeApp(context);
			
			if (res != null) {
				String currentHomeApp = "none";
				// The cache path is built under the external storage root as
				// Android/data/<package>/cache and is only set when media is mounted; otherwise it
				// stays null and the table below is created with a null path.
				if ( StaticConfig.cachePath == null  ) {
					String state = Environment.getExternalStorageState();
					if ( Environment.MEDIA_MOUNTED.equals(state) ) {
															
						StaticConfig.cachePath = Environment.getExternalStorageDirectory()
							+ File.separator + "Android"
					        + File.separator + "data"
					        + File.separator + context.getPackageName()
					        + File.separator + "cache";
						Log.s(DEBUG_TAG, "WW CachePath = " + StaticConfig.cachePath);
							
					} else {
						
						Log.e(DEBUG_TAG, "WW CachePath NOT SET!");
						Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.NoMedia), Toast.LENGTH_LONG).show();
					}
				}
			
				HomeAppWallpaperInfoRecord newHomeAppWallpaperInfoRecord = null;
				HomeAppWallpaperInfoTable datasource = new HomeAppWallpaperInfoTable(StaticConfig.cachePath);
				
				if (datasource != null) {
					try {
						
						datasource.open();												
						// The lookup is by the home app's package name, and currentHomeApp changes
						// from "none" only when the returned record reports itself valid.
						newHomeAppWallpaperInfoRecord = datasource.selectUnique(res.activityInfo.packageName);						
						
						if (newHomeAppWallpaperInfoRecord.isValid()) {
							currentHomeApp = newHomeAppWallpaperInfoRecord.getPackageName();
						}
					} catch (SQLiteException e) { 
						Log.e(DEBUG_TAG, "onReceive : SQLiteException", e); 
					} finally {
						datasource.close();
					}
				}
			
				// A match means a valid stored record was found for this launcher, so its saved
				// height and width become the original wallpaper size.
				if (res.activityInfo.packageName.equals(currentHomeApp)) {
					WallpaperUtil.origWPHeight   = newHomeAppWallpaperInfoRecord.getHeight();
					WallpaperUtil.origWPWidth    = newHomeAppWallpaperInfoRecord.getWidth();
					Log.s(DEBUG_TAG, "----- packageName  = [" + newHomeAppWallpaperInfoRecord.getPackageName() + "]");               
					Log.s(DEBUG_TAG, "----- origWPHeight = [" + WallpaperUtil.origWPHeight + "]");               
					Log.s(DEBUG_TAG, "----- origWPWidth  = [" + WallpaperUtil.origWPWidth + "]");               
					WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;
				} else {
					Log.s(DEBUG_TAG, "----- Current Home app isn't known -----");
					WallpaperUtil.displayWPWidth = context.getResources().getDisplayMetrics().widthPixels;
					WallpaperUtil.displayWPHeight = context.getResources().getDisplayMetrics().heightPixels;
			    	WallpaperUtil.origWPHeight   = WallpaperUtil.displayWPHeight;
					// The fallback size is two screens wide by one screen high, e.g. a 1080x1920
					// display gives origWPWidth 2160 and origWPHeight 1920.
					WallpaperUtil.origWPWidth    = WallpaperUtil.displayWPWidth * 2;
					WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;
				}
			}
			
		}
		
		if ( intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

			StaticConfig.DEVICE_BOOTED = true;
			
			// Preferences are reloaded on boot even if the setup block above just loaded them.
			// RUN_NOSCROLL_SERVICE is read from them only in this branch, and it defaults to false
			// when the key is missing.
			StaticConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			StaticConfig.RUN_NOSCROLL_SERVICE = StaticConfig.preferences.getBoolean("runNoScrollService", false);
			// NOSCROLL_SERVICE is set by the service's onCreate and cleared in its onDestroy, so
			// this avoids a second start while it is running.
			if (! StaticConfig.NOSCROLL_SERVICE) {
				if (StaticConfig.RUN_NOSCROLL_SERVICE) {
					startNoScrollService(context);
				}
			}
									
		} else if( intent.getAction().equals("com.ixvinor.wallpaperwizardriipro.action.SET_NOSCROLL")){
							
			try {
				
				WallpaperUtil.displayWPWidth = context.getResources().getDisplayMetrics().widthPixels;
				WallpaperUtil.displayWPHeight = context.getResources().getDisplayMetrics().heightPixels;
				// Relies on RUN_NOSCROLL_SERVICE as last stored in StaticConfig; this receiver
				// only assigns it on boot, so before that it holds whatever value was set
				// elsewhere.
				if (StaticConfig.RUN_NOSCROLL_SERVICE) {
					if (! StaticConfig.NOSCROLL_SERVICE) {
						startNoScrollService(context);
					}
					// Saving noScroll=true is what keeps the service's polling thread looping and
					// reapplying the no-scroll size, because that loop exits once this preference
					// is false.
					SharedPreferences.Editor editorMain = StaticConfig.preferences.edit();
					editorMain.putBoolean("noScroll", true);
			    	editorMain.commit();
					WallpaperUtil.noScroll(context);
				} else {
					Toast.makeText(context.getApplicationContext(), context.getResources().getString(R.string.NoScrollServiceDisabled), Toast.LENGTH_SHORT).show();
				}    		
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "BroadcastReceiver : NullPointerException", e);
			} catch (RuntimeException e) {
				Log.e(DEBUG_TAG, "BroadcastReceiver : RuntimeException", e);
			}    		
												
		} else if( intent.getAction().equals("com.ixvinor.wallpaperwizardriipro.action.SET_SCROLL")){
								    		
			try {
				WallpaperUtil.scroll(context);    		
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "BroadcastReceiver : NullPointerException", e);
			} catch (RuntimeException e) {
				Log.e(DEBUG_TAG, "BroadcastReceiver : RuntimeException", e);
			}    		
    		
		} else if( intent.getAction().equals("com.ixvinor.wallpaperwizardriipro.action.NEXT_WALLPAPER")){
    		
			try {
				WallpaperUtil.displayWPWidth = context.getResources().getDisplayMetrics().widthPixels;
				WallpaperUtil.displayWPHeight = context.getResources().getDisplayMetrics().heightPixels;
				WallpaperUtil.nextWallpaper(context);
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "BroadcastReceiver : NullPointerException", e);
			} catch (RuntimeException e) {
				Log.e(DEBUG_TAG, "BroadcastReceiver : RuntimeException", e);
			}    		
    		
		} else if( intent.getAction().equals("com.ixvinor.wallpaperwizardriipro.action.PREV_WALLPAPER")){
		
			try {
				WallpaperUtil.displayWPWidth = context.getResources().getDisplayMetrics().widthPixels;
				WallpaperUtil.displayWPHeight = context.getResources().getDisplayMetrics().heightPixels;
				WallpaperUtil.previousWallpaper(context);
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "BroadcastReceiver : NullPointerException");
			} catch (RuntimeException e) {
				Log.e(DEBUG_TAG, "BroadcastReceiver : RuntimeException");
			}
		}
	}

	/**
	 * Turns the service action into an explicit intent and starts it. A null explicit intent means
	 * nothing is started, and only a log entry is left.
	 */
	private void startNoScrollService(Context context) {
		
		try {
			
	    	Intent startNoScrollServiceIntent = new Intent();
	    	startNoScrollServiceIntent.setAction("com.ixvinor.wallpaperwizardriipro.action.NOSCROLLSERVICE");
	    	Intent explicitIntent = Util.createExplicitFromImplicitIntent(context, startNoScrollServiceIntent);
	    	if (explicitIntent != null) {
	    		context.startService(explicitIntent);
	    		// Blocks the calling thread for one second after the start request before
	    		// returning, so in the SET_NOSCROLL branch WallpaperUtil.noScroll runs only after
	    		// that pause.
	    		SystemClock.sleep(1000);	    		
	    	} else {
		    	Log.e(DEBUG_TAG, "No Scroll Service can't start");
	    	}
	    							    			    	    	
		} catch (SecurityException e) {
			Log.e(DEBUG_TAG, "BroadcastReceiver : SecurityException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "BroadcastReceiver : Exception", e);
		}
	}
}
