/*
 * Feeds a grid of square thumbnails from the image list held statically by ActivityGallery, one
 * ImageView cell per entry. getView reuses recycled cells through a ViewHolder stored as the
 * view's tag, and cancels any decode still running for a recycled cell. It styles the selected
 * position with a cyan frame and a flip-and-fade animation. It then either sets an already loaded
 * thumbnail or starts a background TaskImageThumbnailDecode that shows a placeholder meanwhile.
 * The context lives in a static field that every construction overwrites, so all instances use the
 * most recently supplied context.
 */
package com.ixvinor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.ixvinor.task.TaskImageThumbnailDecode;
import com.ixvinor.util.Image;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.wallpaperwizardriipro.ActivityGallery;
import com.ixvinor.wallpaperwizardriipro.MainView;
import com.ixvinor.wallpaperwizardriipro.R;

import java.io.FileNotFoundException;
import java.util.concurrent.RejectedExecutionException;

public class AdapterGalleryImage extends BaseAdapter {
	public static Context mContext;
	
	private static final String DEBUG_TAG = AdapterGalleryImage.class.getSimpleName();
	
	/**
	 * -1 matches no position, so no cell is highlighted until selectedPosition is called.
	 */
	private int selectedPosition = -1;

	/**
	 * Kept as the recycled view's tag so the cell and the decode task started for it can be found
	 * again when the view is reused.
	 */
	static class ViewHolder {
		public ImageView imageView = null;
		public TaskImageThumbnailDecode taskImageThumbnailDecode = null;
	}

	
	public static int IMAGE_MAX_SIZE_GV = 0;
	public static int IMAGE_PADDING = 2;
	
	/**
	 * Calls MainView.cleanup before any view is built; construction also replaces the shared
	 * static context.
	 */
	public AdapterGalleryImage(Context c){
		mContext = c;
		MainView.cleanup();
	}

	/**
	 * Returns 0 while ActivityGallery.imageList is null, so the grid shows nothing.
	 */
	public int getCount() {
		int count = 0;
		if(ActivityGallery.imageList != null){
			count = ActivityGallery.imageList.size();
		}
		return count;
	}
	
	/**
	 * Only records the position; the highlight appears when getView next builds the affected
	 * cells.
	 */
	public void selectedPosition(int position){
		this.selectedPosition = position;
	}

	/**
	 * Indexes ActivityGallery.imageList directly, so the list must be non-null and position in
	 * range.
	 */
	public Object getItem(int position) {
		return ActivityGallery.imageList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The returned cell is the ImageView itself, sized from ImageUtil.IMAGE_MAX_SIZE_GV and
	 * center-cropped.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// if it's not reuse view, create a new one
		if (convertView == null) {

			holder = new ViewHolder();
			holder.imageView =  new ImageView(mContext);
			holder.imageView.setLayoutParams(new AbsListView.LayoutParams(ImageUtil.IMAGE_MAX_SIZE_GV,ImageUtil.IMAGE_MAX_SIZE_GV));
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			convertView = holder.imageView;
			convertView.setTag(holder);
		} else {
			// if it's reused view, fetch holder and cancel any pending decode

			holder = (ViewHolder) convertView.getTag();
			holder.imageView.invalidate();

			if(holder.taskImageThumbnailDecode != null){
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a decode
				// started for the previous position won't finish into this reused cell.
				holder.taskImageThumbnailDecode.cancel(true);
			}
		}

		// The highlight is applied to new and recycled views alike.
		if(selectedPosition == position){
			// Selected cell gets a 3-pixel cyan frame and a 2-second animation that flips it to
			// 180 degrees around the X axis and back while fading out and in; it reruns every time
			// this position is rebound.
			holder.imageView.setPadding(3,3,3,3);
			holder.imageView.setBackgroundColor(Color.CYAN);

			ObjectAnimator.ofFloat(holder.imageView, "rotationX", 0.0f, 180f, 0f).setDuration(2000).start();
			ObjectAnimator.ofFloat(holder.imageView, "alpha", 1.0f, 0.0f, 1f).setDuration(2000).start();

		} else
		{
			// Every other cell gets the 2-pixel grey frame, which also clears a highlight left on
			// a recycled view.
			holder.imageView.setPadding(2,2,2,2);
			holder.imageView.setBackgroundColor(Color.GRAY);
		}

		try{			
			// if there is no thumbnail yet, assign it a new AsyncTask to decode it
			// use the R.drawable.tmp_image as the placeholder while loading the image on background
			if(ActivityGallery.imageList.get(position).isThumbnailNull()){
				
				// The holder keeps this task so the next reuse of the cell can cancel it.
				final TaskImageThumbnailDecode task = new TaskImageThumbnailDecode(holder.imageView,R.drawable.tmp_image);
				// From Honeycomb, plain execute runs tasks one at a time, so the thread pool
				// executor is named to let several thumbnails decode in parallel.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,ActivityGallery.imageList.get(position));						
				}else{
					task.execute(ActivityGallery.imageList.get(position));	
				}
				holder.taskImageThumbnailDecode = task;
			} else {
				// thumbnail already available, direct assignment
				holder.imageView.setImageBitmap(ActivityGallery.imageList.get(position).getSoftReferenceThumbnail(mContext.getApplicationContext(),Image.CACHE_MEDIASTORE));
			}			
		}catch (RejectedExecutionException r){
			// The pool refused the task; the cell is left without a decode.
			Log.e(DEBUG_TAG,"getView : RejectedExecutionException", r);
		}catch (NullPointerException n){
			// A null list, entry or thumbnail lands here; the cell shows badfile and stops taking
			// clicks.
			Log.e(DEBUG_TAG,"getView : NullPointerException",n);
			try{
				holder.imageView.setImageResource(R.drawable.badfile);
				holder.imageView.setClickable(false);
			}catch (OutOfMemoryError o){
				Log.e(DEBUG_TAG,"getView : OutOfMemoryError : badfile",n);
			}catch (NullPointerException e){
				Log.e(DEBUG_TAG,"getView : NullPointerException : badfile",n);
			}
		}catch (FileNotFoundException e){
			Log.e(DEBUG_TAG,"getView : FileNotFoundException", e);
		}

		return convertView;
	}



}
