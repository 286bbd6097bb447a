package com.ixvinor.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvinor.database.WallpaperHistoryRecord;
import com.ixvinor.database.WallpaperHistoryTable;
import com.ixvinor.util.Log;
import com.ixvinor.util.WallpaperUtil;
import com.ixvinor.wallpaperwizardriipro.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the stored wallpaper for a history record, applies it, then broadcasts its scroll mode.
 */
public class TaskSetHistoryWallpaper extends AsyncTask<Void, Void, String> {

	private final static String DEBUG_TAG = TaskSetHistoryWallpaper.class.getSimpleName();
	private WallpaperHistoryRecord record;
	private WallpaperHistoryTable datasource;
	private Activity activity;
	private ProgressDialog dialog;

	public TaskSetHistoryWallpaper(Activity activity,
								   WallpaperHistoryRecord record,
								   WallpaperHistoryTable datasource) {
		super();
		this.activity = activity;
		this.record = record;
		this.datasource = datasource;
		dialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		if( !activity.isFinishing() ) {
			dialog.setMessage(activity.getResources().getString(R.string.SetWallpaper));
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		// Cleared only once the wallpaper is set; otherwise onPostExecute shows it.
		String error = activity.getResources().getString(R.string.InternalError);
		try {
			// A null datasource skips all work; the dialog appears and the error is shown.
			if( datasource != null) {

				datasource.open();
				// Runs before the isImageNull check, so the check sees the record after selection.
				// An image that could not be read stays null, so nothing is set.
				datasource.selectWallpaper(record);
				if( !record.isImageNull()) {
					InputStream is = WallpaperUtil.getWallpaperInputStream(activity, record.getWallpaperImage());
					try {
						WallpaperManager.getInstance(activity).setStream(is);
						// getScrollSetting must not be null. Any value other than "No Scroll" sends
						// SET_SCROLL.
						if (record.getScrollSetting().equals("No Scroll")) {
							// The broadcast follows setStream, so receivers act once the new wallpaper
							// is in place.
							activity.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_NOSCROLL"));
						} else {
							activity.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_SCROLL"));
						}
						error = null;
					} finally {
						is.close();
					}
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "TaskSetHistoryWallpaper : OutOfMemoryError", e);
		} catch (SQLiteException e) {
			Log.e(DEBUG_TAG, "TaskSetHistoryWallpaper : SQLiteException", e);
		} catch (IndexOutOfBoundsException e) {
			Log.e(DEBUG_TAG, "TaskSetHistoryWallpaper : IndexOutOfBoundsException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "TaskSetHistoryWallpaper : IOException", e);
		}
		// null once the wallpaper is set, else the error message.
		return error;
	}

	@Override
	protected void onPostExecute(String error) {
		// Shown on every completion while the activity is alive.
		if( !activity.isFinishing() ) {
			// Display message now set, or the error
			Toast.makeText(activity,
					error == null ? activity.getResources().getString(R.string.set) : error,
					Toast.LENGTH_SHORT).show();
		}

		if( dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
			}
		}
	}
}
