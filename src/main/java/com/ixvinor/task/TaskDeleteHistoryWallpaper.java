/*
 * Deletes one wallpaper history record from the database off the main thread, then updates the
 * on-screen list. The constructor keeps the adapter, the shared records list and an index.
 * doInBackground deletes by that record's time, and onPostExecute removes the same index from the
 * list and refreshes the adapter. Position must therefore point at the same record in both steps.
 * A progress dialog covers the work when the activity is not finishing.
 */
package com.ixvinor.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.SQLException;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvinor.adapter.ArrayAdapterHistory;
import com.ixvinor.database.WallpaperHistoryRecord;
import com.ixvinor.database.WallpaperHistoryTable;
import com.ixvinor.util.Log;
import com.ixvinor.wallpaperwizardriipro.R;

import java.util.List;

public class TaskDeleteHistoryWallpaper extends AsyncTask<Void, Void, boolean[]> {

	private final static String DEBUG_TAG = TaskDeleteHistoryWallpaper.class.getSimpleName();
	private Activity activity;
	private ArrayAdapterHistory historyArrayAdapter;
	private List<WallpaperHistoryRecord> records;
	private WallpaperHistoryTable datasource;
	private int position;
	private ProgressDialog dialog;

	public TaskDeleteHistoryWallpaper(Activity activity,
									  ArrayAdapterHistory historyArrayAdapter,
									  List<WallpaperHistoryRecord> records,
									  WallpaperHistoryTable datasource,
									  int position) {
		super();
		this.activity = activity;
		this.records = records;
		this.datasource = datasource;
		this.historyArrayAdapter = historyArrayAdapter;
		this.position = position;
		dialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		if (!activity.isFinishing()) {
			dialog.setMessage(activity.getResources().getString(R.string.delete));
			dialog.show();
		}
	}

	@Override
	protected boolean[] doInBackground(Void... params) {
		// A one-element array carries the result; it stays false on a SQLException or when nothing
		// is deleted.
		boolean[] isDeleted = new boolean[1];

		// Error Flag
		isDeleted[0] = false;
		try {
			datasource.open();
			long resp = datasource.delete(records.get(position).getTime());
			datasource.close();
			// Any count of one or more counts as success; 0 keeps the failure flag.
			if( resp >= 1) {
				isDeleted[0] = true;
			}
		} catch (SQLException e) {
			Log.e(DEBUG_TAG, "onOptionsItemSelected : SQLException", e);
		}
		return isDeleted;
	}

	@Override
	protected void onPostExecute(boolean[] isDeleted) {
		// When the activity is finishing, neither the toast nor the list update happens, even if
		// the row was already deleted from the database; the dialog is still dismissed below.
		if (!activity.isFinishing()) {
			if (isDeleted[0]) {
				Toast.makeText(activity.getApplicationContext(),
						activity.getResources().getString(R.string.imageDeleted),
						Toast.LENGTH_SHORT).show();

				// Remove image from array and update listView
				records.remove(position);
				historyArrayAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(activity.getApplicationContext(),
						activity.getResources().getString(R.string.imageNotDeleted),
						Toast.LENGTH_SHORT).show();
			}
		}
		if( dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException", e);
			}
		}
	}
}
