/*
 * Backs a horizontal Gallery strip of square thumbnails from an image list supplied by the caller
 * and replaceable with setImageList. Each new cell is sized from ImageUtil.getGalleryWidth.
 * Entries whose thumbnail is already loaded are shown at once; others get a background
 * TaskImageThumbnailDecode that shows a placeholder meanwhile. Exceptions from lookup or decoding
 * are logged and leave the cell as it is.
 */
package com.ixvinor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ixvinor.task.TaskImageThumbnailDecode;
import com.ixvinor.util.Image;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.wallpaperwizardriipro.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class AdapterLittleImageGallery extends BaseAdapter{
	private Context context;
	private ArrayList<Image> imageList;
	private static String DEBUG_TAG = AdapterLittleImageGallery.class.getSimpleName();

	@SuppressWarnings("unused")
	int mGalleryItemBackground;

	public AdapterLittleImageGallery(Context context, ArrayList<Image> imageList){
		this.context = context;
		this.imageList = imageList;
	}

	/**
	 * Only swaps the reference; the Gallery keeps showing the old data until notifyDataSetChanged
	 * is called.
	 */
	public void setImageList(ArrayList<Image> imageList){
		this.imageList = imageList;
	}

	@Override
	public int getCount() {		
		int count = 0;
		if(imageList != null){
			count = imageList.size();
		}

		return count;
	}

	/**
	 * Returns null when there is no list.
	 */
	@Override
	public Object getItem(int position) {
		Object object = null;
		if(imageList != null){
			if(imageList.size() >= position){
				object = imageList.get(position);
			}
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		final ImageView imageview;

		if(view == null){
			imageview = new ImageView(context);

			// Width is computed only when a cell is created; recycled cells keep the size they
			// were built with.
			final int width = ImageUtil.getGalleryWidth(context);
			imageview.setLayoutParams(new Gallery.LayoutParams(width,width));			
			imageview.setPadding(2, 5, 2, 5);

			imageview.setAdjustViewBounds(true);
			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageview.setBackgroundColor(Color.GRAY);

		}else {
			// A recycled cell is reused as is, with no earlier decode cancelled.
			imageview = (ImageView) view;
			imageview.invalidate();			
		}

		try{
			if(imageList != null && imageList.size() >= position){

					if(imageList.get(position).isThumbnailNull()){
						// The view is tagged with its position only when a decode is started.
						imageview.setTag(position);

						// build the asynctask according to which sdk	
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							// From Honeycomb the thread pool executor is named so several strip
							// thumbnails decode in parallel instead of one at a time.
							new TaskImageThumbnailDecode(imageview,R.drawable.tmp_image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,imageList.get(position));
						}else{
							new TaskImageThumbnailDecode(imageview,R.drawable.tmp_image).execute(imageList.get(position));	                    
						}

					} else 
					{
						imageview.setImageBitmap(imageList.get(position).getSoftReferenceThumbnail(context.getApplicationContext(),Image.CACHE_MEDIASTORE));
					}
			}	
		}catch (RejectedExecutionException r){
			Log.e(DEBUG_TAG,"getView : RejectedExecutionException", r);
		}catch (NullPointerException n){
			Log.e(DEBUG_TAG,"getView : NullPointerException",n);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG,"getView : FileNotFoundException", e);
		} catch(IndexOutOfBoundsException i){
			// A position past the end lands here and the cell keeps whatever it showed, instead of
			// the strip failing.
			Log.e(DEBUG_TAG,"getView : IndexOutOfBoundsException", i);
		}

		return imageview;					
	}



}
