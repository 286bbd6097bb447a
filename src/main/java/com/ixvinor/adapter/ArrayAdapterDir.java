/*
 * Lists image directories as rows from the dirrow layout, each showing the directory name with its
 * file count, its path and a thumbnail of its first image. Rows are recycled through a ViewHolder
 * stored as the row's tag. The thumbnail is set from an already loaded bitmap or decoded in the
 * background by TaskImageThumbnailDecode behind a placeholder. A directory without images shows
 * nofile, and a null met along the way shows badfile.
 */
package com.ixvinor.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvinor.task.TaskImageThumbnailDecode;
import com.ixvinor.util.Dir;
import com.ixvinor.util.Image;
import com.ixvinor.util.Log;
import com.ixvinor.wallpaperwizardriipro.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class ArrayAdapterDir extends ArrayAdapter<Dir> {

	private static final String DEBUG_TAG = ArrayAdapterDir.class.getSimpleName();
	
	private final Activity context;
	/**
	 * The same list handed to ArrayAdapter, so changes made through ArrayAdapter's add or remove
	 * show up here too.
	 */
	private final ArrayList<Dir> listDirs;

	/**
	 * Holds the row's three child views so findViewById runs only when a row is inflated.
	 */
	static class ViewHolder {
		public TextView txt_numImages;
		public TextView txt_dir;
		public ImageView imageView;
	}

	public ArrayAdapterDir(Activity context, ArrayList<Dir> listDirs) {
		super(context, R.layout.dirrow, listDirs);
		this.context = context;
		this.listDirs = listDirs;
	}
	
	@Override
	public int getCount() {
		return listDirs.size();
	}

	@Override
	public Dir getItem(int position) {
		Dir itemDir = null;
		if(listDirs != null){
			if(listDirs.size() >= position){
				itemDir = listDirs.get(position);
			}
		}
		
		return itemDir;
	}	

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		
		ViewHolder holder;
		
		if(rowView == null){
			
			LayoutInflater inflater = context.getLayoutInflater();
			// With no parent given, the root's XML layout parameters aren't resolved against the
			// list, and the true attach flag has no effect.
			rowView = inflater.inflate(R.layout.dirrow, null, true);
			
			holder = new ViewHolder();
			
			holder.txt_numImages = (TextView) rowView.findViewById(R.id.txt_numImages);
			holder.txt_dir = (TextView) rowView.findViewById(R.id.txt_dir);
			holder.imageView = (ImageView) rowView.findViewById(R.id.dirrowImageView);
			
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		try{
			if(listDirs != null){
				if(listDirs.size() >= position){
					
					String tmpDirName = listDirs.get(position).getDirName();
					String tmpNumImages = Integer.toString(listDirs.get(position).getFileCount());
					// For example, a directory named "Camera" with 12 files reads "Camera (12)".
					String tmpDirNameNumImages = tmpDirName+" ("+tmpNumImages+")";
					
					holder.txt_numImages.setText(tmpDirNameNumImages);	
					holder.txt_dir.setText(listDirs.get(position).getDirPath());
					
					// Only the first image is used. A directory with no images throws
					// IndexOutOfBoundsException after the text is set, and that row shows nofile.
					if(listDirs.get(position).getImages().get(0).isThumbnailNull()){
						
						// The thumbnail view is tagged with its row position before the decode
						// starts.
						holder.imageView.setTag(position);

						// build the asynctask according to which sdk	
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							// From Honeycomb the thread pool executor lets several row thumbnails
							// decode in parallel.
							new TaskImageThumbnailDecode(holder.imageView,R.drawable.tmp_image).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,listDirs.get(position).getImages().get(0));
						}else{
							new TaskImageThumbnailDecode(holder.imageView,R.drawable.tmp_image).execute(listDirs.get(position).getImages().get(0));	                    
						}						
						
					} else {
						holder.imageView.setImageBitmap(listDirs.get(position).getImages().get(0).getSoftReferenceThumbnail(context.getApplicationContext(),Image.CACHE_MEDIASTORE));
					}	
				}			
			}
		}catch (RejectedExecutionException r){
			Log.e(DEBUG_TAG,"getView : RejectedExecutionException", r);
		}catch (IndexOutOfBoundsException i){
			Log.e(DEBUG_TAG,"getView : IndexOutOfBoundsException", i);
			holder.imageView.setImageResource(R.drawable.nofile);
		}catch (NullPointerException n){
			// A null Dir, image or holder view lands here; the row shows badfile and stops
			// reacting to clicks.
			Log.e(DEBUG_TAG,"getView : NullPointerException");
			
			try{
				holder.imageView.setImageResource(R.drawable.badfile);
				holder.imageView.setClickable(false);
				
			}catch (OutOfMemoryError o){
				Log.e(DEBUG_TAG,"getView : OutOfMemoryError : badfile",n);
			}catch (NullPointerException e){
				Log.e(DEBUG_TAG,"getView : NullPointerException : badfile",n);
			}
		}catch (FileNotFoundException f){
			Log.e(DEBUG_TAG,"getView : FileNotFoundException", f);
		}
		return rowView;
	}
}
