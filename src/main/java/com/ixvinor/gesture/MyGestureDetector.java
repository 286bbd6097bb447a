/*
 * Handles fling gestures to move between images. A mostly horizontal fling calls
 * MainView.previousImage when the finger moves leftward and MainView.nextImage when it moves
 * rightward, passing the stored activity.
 */
package com.ixvinor.gesture;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvinor.util.Log;
import com.ixvinor.wallpaperwizardriipro.MainView;

public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private static final String DEBUG_TAG = MyGestureDetector.class.getSimpleName();

	public static GestureDetector gestureDetector = null;
	public static View.OnTouchListener gestureListener;
	/**
	 * Distances are in pixels, as MotionEvent coordinates are, and the velocity is in pixels per
	 * second, as GestureDetector reports it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 15;
	private static final int SWIPE_MAX_OFF_PATH = 150;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	private Activity activity = null;

	/**
	 * Constructor
	 */
	public MyGestureDetector(Activity activity) {
		this.activity = activity;
	}	

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		boolean result = false;
		try {
			// Too much vertical drift rejects the fling. For example, a start y of 100 and an end
			// y of 300 differ by 200, which exceeds 150, so the method returns false.
			if( Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// right to left swipe
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				MainView.previousImage(activity);
				result=true;
			}
			// left to right swipe
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {	
				MainView.nextImage(activity);
				result=true;
			}
		} catch(java.lang.NullPointerException e) {
			Log.e(DEBUG_TAG, "onFling : Unknown - NullPointerException", e);
		} catch(Exception e) {
			Log.e(DEBUG_TAG, "onFling : Unknown - Exception", e);
		} catch(OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "onFling : Unknown - OutOfMemoryError", e);
		} 
		return result;
	}
}
