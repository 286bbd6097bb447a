/*
 * Writes a bitmap to a file through ImageUtil in the background, then opens a share chooser for
 * it. While the activity is alive, success sends the saved path as subject and text and as a file
 * URI stream. Failure shows an internal-error toast instead. The progress dialog is dismissed
 * either way.
 */
package com.ixvinor.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.wallpaperwizardriipro.R;

public class TaskShareImage extends AsyncTask<Void, Void, String> {

    private final static String DEBUG_TAG = TaskShareImage.class.getSimpleName();
    private Activity activity;
    private Bitmap bitmap;
    private ProgressDialog dialog;
    private boolean fileSaved = false;

    public TaskShareImage(Activity activity, Bitmap bitmap) {
        super();
        this.activity = activity;
        this.bitmap = bitmap;
		dialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
		if (!activity.isFinishing()) {
			dialog.setMessage(activity.getResources().getString(R.string.Share));
			dialog.show();
		}
    }

    @Override
    protected String doInBackground(Void... input) {
        // Each run passes the same fixed name to saveImage.
        return ImageUtil.saveImage(bitmap, activity, "tmp_share_image");
    }

    @Override
    protected void onPostExecute(String savedPath) {
        if (!activity.isFinishing()) {
            if( savedPath != null ) {
				fileSaved = true;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, savedPath);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, savedPath);
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse( "file://" + savedPath ));
                try {
                    activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.ShareWith)));
                } catch (Exception e) {
                    Log.e(DEBUG_TAG, "shareFilename : Exception", e);
                }
            } else {
				Toast.makeText(activity, activity.getResources().getString(R.string.InternalError), Toast.LENGTH_SHORT).show();
            }
        }
		if (dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
			}
		}
    }

	/**
	 * True only after onPostExecute has run with a saved path while the activity was alive.
	 */
	public boolean isFileSaved() {
		return fileSaved;
	}
}
