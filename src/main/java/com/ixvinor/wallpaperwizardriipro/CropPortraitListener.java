/*
 * Click handler for the portrait-crop button of the save-options dialog. It shows the crop
 * progress dialog on the activity, then runs CropPortraitTask on a new thread so that the crop
 * call stays off the UI thread.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import com.ixvinor.util.StaticConfig;

class CropPortraitListener implements View.OnClickListener {
	private final Activity activity;
	private final Uri imageUri;
	private final Dialog dialog;

	CropPortraitListener(	
			Activity activity,
			Uri uri, Dialog dialog) {

		this.activity = activity;
		this.imageUri = uri;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		activity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
		new Thread(new CropPortraitTask(activity, imageUri, dialog)).start();

	}
}
