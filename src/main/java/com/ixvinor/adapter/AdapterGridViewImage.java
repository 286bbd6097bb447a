/*
 * Shows one page of a paged image grid whose bitmaps come from a shared static cache keyed by each
 * image's overall index as a string. Paging state is static: gridViewPosition is the current page,
 * gridViewCount the cell count getCount reports, and totalGridViews the page count for a
 * directory. getCachePosition turns a cell position into the overall index. Each cell first shows
 * a placeholder, which is replaced when the cache already holds its bitmap.
 * refreshGridViewAdapater rewinds to the first page and reloads the cache through ActivityGridView
 * on a worker thread behind a progress dialog.
 */
package com.ixvinor.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixvinor.util.Image;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.wallpaperwizardriipro.ActivityGridView;
import com.ixvinor.wallpaperwizardriipro.MainView;
import com.ixvinor.wallpaperwizardriipro.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterGridViewImage extends BaseAdapter{
	
	private static final String DEBUG_TAG = AdapterGridViewImage.class.getSimpleName();

	public static Context mContext;
	public static ArrayList<Image> imageList;
	public static int totalGridViews = 0;
	public static int gridViewPosition = 0;
	public static int gridViewCount = 0;
	public static int gridViewMin = 0;
	public static int gridViewMax = 0;
	public static String dirHashKey;
	
	/**
	 * getView reads it; cleanCacheImages empties and nulls a non-empty cache, after which getView
	 * takes its NullPointerException path until it is set again.
	 */
	public static HashMap<String, Bitmap> cacher = null;

	public AdapterGridViewImage(Context c){
		mContext = c;
		MainView.cleanup();
	}

	/**
	 * Counts from the static gridViewCount rather than any list, so that value must be set before
	 * the grid asks for cells.
	 */
	@Override
	public int getCount() {
		return gridViewCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if(convertView == null){

			imageView =  new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(ImageUtil.IMAGE_MAX_SIZE_GV,ImageUtil.IMAGE_MAX_SIZE_GV));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(2,2,2,2);
			imageView.setBackgroundColor(Color.GRAY);

		} else {

			imageView = (ImageView) convertView;
			imageView.invalidate();
		}

		try{
			// The placeholder goes in first so a recycled cell never keeps the previous page's
			// bitmap when the cache has no entry for this one.
			imageView.setImageResource(R.drawable.tmp_image);
		}catch (OutOfMemoryError o){
			Log.e(DEBUG_TAG,"getView : OutOfMemoryError : tmp_image",o);
		}catch (NullPointerException n){
			Log.e(DEBUG_TAG,"getView : NullPointerException : tmp_image",n);
		}

		if(position <= gridViewCount){
			try{

				if(cacher.containsKey(Integer.toString(getCachePosition(position)))){
					imageView.setImageBitmap(cacher.get(Integer.toString(getCachePosition(position))));
				}
				
			}catch (NullPointerException n){
				// A null cacher lands here; the cell shows badfile and is made unclickable.
				Log.e(DEBUG_TAG,"getView : NullPointerException",n);

				try{
					imageView.setImageResource(R.drawable.badfile);

					imageView.setClickable(false);
				}catch (OutOfMemoryError o){
					Log.e(DEBUG_TAG,"getView : OutOfMemoryError : badfile",n);
				}catch (NullPointerException e){
					Log.e(DEBUG_TAG,"getView : NullPointerException : badfile",n);
				}
			}	
		}
		return imageView;
	}

	/**
	 * Both branches empty and null a non-empty cache; only a new grid also rewinds to page 0. An
	 * already empty cache is left in place, not nulled.
	 */
	public static void cleanCacheImages(boolean fromLoadNewGridView){
		if(fromLoadNewGridView){
			gridViewPosition = 0;
			if(cacher != null && !cacher.isEmpty()){
				cacher.clear();
				cacher = null;
			}
		}else {
			if(cacher != null && !cacher.isEmpty()){
				cacher.clear();
				cacher = null;
			}
		}
	}

	/**
	 * Page 0 returns position unchanged; otherwise the result is MAX_CACHE * page + position, e.g.
	 * with MAX_CACHE 20, page 3 and position 4 it gives 64, so the cell reads key "64".
	 */
	public static int getCachePosition(int position){
		int pos = position;
		
		if(gridViewPosition != 0) 
			pos = (StaticConfig.MAX_CACHE*gridViewPosition)+position;
		
		return pos;
	}

	/**
	 * Hides both buttons only when there is a single page; it never makes them visible again.
	 */
	public static void setButtons() {
		// if no prev
		if(totalGridViews == 1)
		{
			ActivityGridView.btnPrevious.setVisibility(android.view.View.INVISIBLE);
			// if 1 pages, disable buttons on both ends
			ActivityGridView.btnNext.setVisibility(android.view.View.INVISIBLE); 
		}		
	}

	/**
	 * Ceiling division of the directory's image count by MAX_CACHE: with MAX_CACHE 20, 45 images
	 * give 2 full pages plus 1 partial, so 3, while 40 give 2 and 0 give 0. A key missing from
	 * dirToPictureImages throws NullPointerException, which is logged and leaves totalGridViews
	 * unchanged.
	 */
	public static void GetTotalGridViews(String dirKey) {
		// screen 0 of 0, if no images in folder
		
		try{
			if(MainView.dirToPictureImages.get(dirKey).size() % StaticConfig.MAX_CACHE > 0){
				// last page - incomplete
				totalGridViews = (MainView.dirToPictureImages.get(dirKey).size() / StaticConfig.MAX_CACHE) +1;
			} else {
				totalGridViews = MainView.dirToPictureImages.get(dirKey).size() / StaticConfig.MAX_CACHE;
			}
		}catch (NullPointerException n){
			Log.e(DEBUG_TAG,"GetTotalGridViews : NullPointerException",n);
		}
		
		
	}
	
	/**
	 * The dialog is cancellable by the user and is dismissed from the worker thread once
	 * getGalleryCache returns.
	 */
	public void refreshGridViewAdapater(final ActivityGridView gvActivity) 
	{

		final ProgressDialog loadingDialog = new ProgressDialog(mContext);
		loadingDialog.setMessage(mContext.getResources().getString(R.string.LOAD_IMAGES));
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);
		loadingDialog.show();

		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				gridViewPosition = 0;
				gvActivity.getGalleryCache(); 

				try{
					// dismiss throws IllegalArgumentException when the dialog's window is no
					// longer attached, for instance after its activity has gone.
					loadingDialog.dismiss();
				}catch (IllegalArgumentException e){
					Log.e(DEBUG_TAG,"refreshGridViewAdapater : IllegalArgumentException", e);
				}
			}});
		thread.start();
		
		// These run right after the thread starts, not after the cache loads, so the grid redraws
		// with whatever the cache holds at that moment.
		setButtons();
		notifyDataSetChanged();
	}

}
