package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;

/**
 * Shows loading dialog 2 on the activity, then crops on a new thread so the click returns at once.
 */
class CropScaleListener implements View.OnClickListener {
	private final Activity a;
	private final Uri imageID;
	private final Dialog dialog;

	CropScaleListener(
			Activity activity, 
			Uri uri, Dialog dialog) {

		this.a = activity;
		this.imageID = uri;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		a.showDialog(2);
		new Thread(new CropScaleTask(a, imageID, dialog)).start();

	}
}
