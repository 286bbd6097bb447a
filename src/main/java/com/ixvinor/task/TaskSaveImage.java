/*
 * Saves a bitmap under a given filename through ImageUtil on a background thread. A progress
 * dialog shows during the work, then a toast shows the saved path or an internal-error message.
 * fileSaved records success for callers that check it after the task finishes.
 */
package com.ixvinor.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.wallpaperwizardriipro.R;

public class TaskSaveImage extends AsyncTask<Void, Void, String> {

    private final static String DEBUG_TAG = TaskSaveImage.class.getSimpleName();
    private Activity activity;
    private Bitmap bitmap;
    private String filename;
    private ProgressDialog dialog;
    /**
     * Set only on the main thread in onPostExecute, and only when the activity is not finishing
     * and a path came back. It reads false while the task is still running.
     */
    private boolean fileSaved = false;

    public TaskSaveImage(Activity activity, Bitmap bitmap, String filename) {
        super();
        this.activity = activity;
        this.bitmap = bitmap;
        this.filename = filename;
        dialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
		if (!activity.isFinishing()) {
			dialog.setMessage(activity.getResources().getString(R.string.save));
			dialog.show();
		}
    }

    @Override
    protected String doInBackground(Void... input) {
        return ImageUtil.saveImage(bitmap, activity, filename);
    }

    @Override
    protected void onPostExecute(String savedPath) {
        if (!activity.isFinishing()) {
            if( savedPath != null ) {
				fileSaved = true;
                Toast.makeText(activity, savedPath, Toast.LENGTH_SHORT).show();
            } else {
				Toast.makeText(activity,
						activity.getResources().getString(R.string.InternalError),
						Toast.LENGTH_SHORT).show();
            }
        }
		// The dialog is dismissed whether or not the activity is finishing, and whether or not the
		// save worked.
		if (dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
			}
		}
    }

	public boolean isFileSaved() {
		return fileSaved;
	}
}
