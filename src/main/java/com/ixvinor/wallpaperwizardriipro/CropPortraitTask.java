package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;

import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;

/**
 * Worker for the Portrait crop. It runs ImageUtil.cropPortrait in "save" mode off the UI thread,
 * then closes the save-options dialog.
 */
class CropPortraitTask implements Runnable {
	private final Activity a;
	private final Uri imageID;
	private final Dialog dialog;

	CropPortraitTask(
			Activity activity, 
			Uri uri, Dialog dialog) {
		this.a = activity;
		this.imageID = uri;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		ImageUtil.cropPortrait(a,imageID, "save");
		// A dismiss error is logged so the thread ends normally.
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			Log.e(ActivityProcessImage.DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
		}
	}
}
