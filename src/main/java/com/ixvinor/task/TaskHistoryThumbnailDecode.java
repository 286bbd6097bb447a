/*
 * Loads a history record's thumbnail on a background thread and puts it into a list row's
 * ImageView. A placeholder drawable is shown first. The bitmap is applied only if the view's tag
 * still equals the position given at construction, so a reused view keeps its newer content.
 */
package com.ixvinor.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ixvinor.database.WallpaperHistoryRecord;
import com.ixvinor.util.Log;

public class TaskHistoryThumbnailDecode extends AsyncTask<WallpaperHistoryRecord, Void, Bitmap> {

	private final static String DEBUG_TAG = TaskHistoryThumbnailDecode.class.getSimpleName();
    private  String dbPath;
    private ImageView imageView;
	private int position;
	private int resourceDrawable;

    public TaskHistoryThumbnailDecode( int position, ImageView imageView, int resourceDrawable, String dbPath) {
        super();
        this.position = position;
        this.imageView = imageView;
		this.resourceDrawable = resourceDrawable;
        this.dbPath = dbPath;
    }

    @Override
    protected void onPreExecute() {
		imageView.setImageResource(resourceDrawable);
    }

    @Override
    protected Bitmap doInBackground(WallpaperHistoryRecord... input) {
		Bitmap tmpBitmap = null;
        try{
            // Any caught error is logged and leaves the result null.
            tmpBitmap = input[0].getSoftReferenceThumbnail(dbPath);
        } catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "doInBackground : OutOfMemoryError", e);
		} catch (IndexOutOfBoundsException e) {
			Log.e(DEBUG_TAG, "doInBackground : IndexOutOfBoundsException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "doInBackground : FileNotFoundException", e);
        }
		return tmpBitmap;
    }

    @Override
	protected void onPostExecute(Bitmap result) {
        // the images will be set only to the imageView
        // which does not have changed its content
        int pos = (Integer) imageView.getTag();
        if (pos == position) {
			  imageView.setImageBitmap(result);
        }
    }
}
