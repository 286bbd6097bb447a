/*
 * Decodes a grid thumbnail for an Image in the background and sets it on the given ImageView. A
 * placeholder is shown first, and ImageUtil.IMAGE_MAX_SIZE_GV picks which thumbnail call is used.
 * A bad-file drawable replaces a null decode. Whatever results, including null after a caught
 * error, is set on the view.
 */
package com.ixvinor.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ixvinor.util.Image;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.wallpaperwizardriipro.R;

/**
 * Async task to load images for Grid View
 */
public class TaskImageThumbnailDecode extends AsyncTask<Image, Void, Bitmap> {

	private final static String DEBUG_TAG = TaskImageThumbnailDecode.class.getSimpleName();

	private Context context;
    private ImageView imageView;
	private int resourceDrawable;

    public TaskImageThumbnailDecode(ImageView imageView, int resourceDrawable) {
        super();
        this.imageView = imageView;
		this.resourceDrawable = resourceDrawable;
       	this.context = imageView.getContext();
    }

    @Override
    protected void onPreExecute() {
		try {
			// An OutOfMemoryError while setting the placeholder is swallowed so the task still
			// runs.
			imageView.setImageResource(resourceDrawable);
		} catch (OutOfMemoryError e) {}
    }

    @Override
    protected Bitmap doInBackground(Image... input) {

		Bitmap tmpBitmap = null;
		// A task cancelled before this point returns null without decoding.
		if( !isCancelled()) {
			try {
				// Above 160 the image is decoded through the size-and-config overload; otherwise
				// it goes through the context and the Image.CACHE_MEDIASTORE option.
				if( ImageUtil.IMAGE_MAX_SIZE_GV > 160 ) {
					tmpBitmap = input[0].getSoftReferenceThumbnail(200, Bitmap.Config.RGB_565);
				} else {
					tmpBitmap = input[0].getSoftReferenceThumbnail(context, Image.CACHE_MEDIASTORE);
				}
				if( tmpBitmap == null ) {
					// Bad image file so show error
					tmpBitmap = ImageUtil.decodeResourceForGridView(context.getResources(), R.drawable.badfile);
				}
			} catch (OutOfMemoryError e) {
				Log.e(DEBUG_TAG, "doInBackground : OutOfMemoryError", e);
			} catch (IndexOutOfBoundsException e) {
				Log.e(DEBUG_TAG, "doInBackground : IndexOutOfBoundsException", e);
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "doInBackground : FileNotFoundException", e);
			}
		}
		return tmpBitmap;
    }

	@Override
	protected void onCancelled() { }

    @Override
	protected void onPostExecute(Bitmap result) {
        imageView.setImageBitmap(result);
    }
}
