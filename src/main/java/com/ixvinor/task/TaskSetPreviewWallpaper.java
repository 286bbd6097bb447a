/*
 * Builds a wallpaper preview bitmap from a URI in the background, using the mode chosen at
 * construction. It shows the bitmap in an ImageView and labels the mode in a TextView. The
 * background step also stores the mode in the shared static WallpaperUtil.wallpaperType. It saves
 * the result as processed_image.png and replaces the input URI so the caller can reach the
 * processed file. A progress dialog runs from onPreExecute until onPostExecute.
 */
package com.ixvinor.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.WallpaperUtil;
import com.ixvinor.wallpaperwizardriipro.R;

public class TaskSetPreviewWallpaper extends AsyncTask<Uri, Void, Bitmap> {

	private final static String DEBUG_TAG = TaskSetPreviewWallpaper.class.getSimpleName();

	private ProgressDialog dialog;
	private ImageView imageView;
	private Activity activity;
	private TextView previewTextView;
	/**
	 * Must be one of the WallpaperUtil mode constants handled below; any other value yields a null
	 * bitmap and leaves the static mode unchanged.
	 */
	private int wallpaperType = 0;

	public TaskSetPreviewWallpaper(ImageView imageView, TextView previewTextView, Activity activity, int wallpaperType) {
		super();
		this.activity = activity;
		this.imageView = imageView;
		this.wallpaperType = wallpaperType;
		this.previewTextView = previewTextView;
		dialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		imageView.setImageResource(R.drawable.tmp_image);
		dialog.setMessage(activity.getResources().getString(R.string.preview));
		dialog.show();
	}


	@Override
	protected Bitmap doInBackground(Uri... input) {
		Bitmap bmp = null;
		// 7 exact, 8 scale, 9 stretch landscape, 10 stretch portrait, 11 solid color
		switch ( wallpaperType ) {
			case WallpaperUtil.EXACT:
				bmp = ImageUtil.exact(activity, input[0], false);
				WallpaperUtil.wallpaperType = WallpaperUtil.EXACT;
				break;
			case WallpaperUtil.SCALE:
				bmp = ImageUtil.scale(activity, input[0], false);
				WallpaperUtil.wallpaperType = WallpaperUtil.SCALE;
				break;
			case WallpaperUtil.STRETCH_LANDSCAPE:
				bmp = ImageUtil.stretchLandscape(activity, input[0], false);
				WallpaperUtil.wallpaperType = WallpaperUtil.STRETCH_LANDSCAPE;
				break;
			case WallpaperUtil.STRETCH_PORTRAIT:
				bmp = ImageUtil.stretchPortrait(activity, input[0], false);
				WallpaperUtil.wallpaperType = WallpaperUtil.STRETCH_PORTRAIT;
				break;
			// This mode does not read the URI; after a successful save, element 0 is still
			// replaced.
			case WallpaperUtil.SOLID_COLOR:
				bmp = ImageUtil.solidColor(activity);
				WallpaperUtil.wallpaperType = WallpaperUtil.SOLID_COLOR;
				break;
		}
		// A null bitmap, from an unmatched mode or a failed build, skips the save and is passed on
		// to onPostExecute as it is.
		if( bmp != null ) {
			// Save image
			String filename = ImageUtil.saveImage(bmp, activity, "processed_image.png");
			// Replaces element 0 of the array passed to execute with a file URI of the saved
			// image. A caller keeping that array sees the processed file. A failed save (null)
			// leaves it as it was.
			if( filename != null ) {
				input[0] = Uri.parse( "file://" + filename );
			}
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap result) {

		// Set first so the preview appears even if labeling the mode fails below.
		imageView.setImageBitmap(result);

		try {
			previewTextView.setTextColor(Color.parseColor("#00B1FF"));
			// An unmatched mode changes only the text color, not the label.
			switch ( wallpaperType ) {
				case WallpaperUtil.EXACT:
					previewTextView.setText( activity.getResources().getString(R.string.Exact) );
					break;
				case WallpaperUtil.SCALE:
					previewTextView.setText( activity.getResources().getString(R.string.Scale) );
					break;
				case WallpaperUtil.STRETCH_LANDSCAPE:
					previewTextView.setText( activity.getResources().getString(R.string.StretchLandscape) );
					break;
				case WallpaperUtil.STRETCH_PORTRAIT:
					previewTextView.setText( activity.getResources().getString(R.string.StretchPortrait) );
					break;
				case WallpaperUtil.SOLID_COLOR:
					previewTextView.setText( activity.getResources().getString(R.string.SolidColor) );
					break;
			}
		} catch (NullPointerException e) {
			// Reached when previewTextView is null; after logging, the dialog is still dismissed
			// below.
			Log.e(DEBUG_TAG, "onPostExecute : NullPointerException", e);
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
