/*
 * Worker run by CropPortraitListener. It calls ImageUtil.cropPortrait with the image Uri and the
 * "save" mode string, then dismisses the save-options dialog and logs under the activity tag if
 * the dismiss throws IllegalArgumentException.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;

import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;

class CropPortraitTask implements Runnable {
	private final Activity activity;
	private final Uri imageUri;
	private final Dialog dialog;

	CropPortraitTask(
			Activity activity, 
			Uri uri, Dialog dialog) {
		this.activity = activity;
		this.imageUri = uri;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		ImageUtil.cropPortrait(activity,imageUri, "save");
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			Log.e(ActivityProcessImage.DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
		}
	}
}
