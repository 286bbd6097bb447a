/*
 * Renders the wallpaper history as rows from the historyrow layout showing several fields. These
 * are the file name, scroll setting and wallpaper type, the background colour as hex text tinted
 * in that colour, and a thumbnail. Rows are recycled through a ViewHolder stored as the row's tag.
 * Thumbnails come from each record's soft-reference cache under StaticConfig.cachePath, or are
 * decoded in the background by TaskHistoryThumbnailDecode. That task receives the row position,
 * the view, a placeholder and that cache path.
 */
package com.ixvinor.adapter;

import android.app.Activity;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvinor.database.WallpaperHistoryRecord;
import com.ixvinor.task.TaskHistoryThumbnailDecode;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.wallpaperwizardriipro.R;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class ArrayAdapterHistory extends ArrayAdapter<WallpaperHistoryRecord> {

	private static final String DEBUG_TAG = ArrayAdapterHistory.class.getSimpleName();

	
	private final Activity context;
	/**
	 * The same list handed to ArrayAdapter; getCount and getItem read it directly, so position
	 * must be in range.
	 */
	private final List<WallpaperHistoryRecord> historyList;

	static class ViewHolder {
		public TextView filenameTextView;
		public TextView scrollSettingTextView;
		public TextView wallpaperTypeTextView;
		public TextView backgroundColorTextView;
		public ImageView imageView;
	}

	public ArrayAdapterHistory(Activity context, List<WallpaperHistoryRecord> historyList) {
		super(context, R.layout.dirrow, historyList);
		this.context = context;
		this.historyList = historyList;
	}
	
	@Override
	public int getCount() {
		return historyList.size();
	}

	@Override
	public WallpaperHistoryRecord getItem(int position) {
		return historyList.get(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		
		ViewHolder holder;
		
		if(rowView == null){
			
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.historyrow, null, true);
			
			holder = new ViewHolder();
			
			holder.filenameTextView = (TextView) rowView.findViewById(R.id.filenameTextView);
			holder.scrollSettingTextView = (TextView) rowView.findViewById(R.id.scrollSettingTextView);
			holder.wallpaperTypeTextView = (TextView) rowView.findViewById(R.id.wallpaperTypeTextView);
			holder.backgroundColorTextView = (TextView) rowView.findViewById(R.id.backgroundColorTextView);
			holder.imageView = (ImageView) rowView.findViewById(R.id.historyrowImageView);
			// Scale, padding and grey background are set only at inflation; recycled rows keep
			// them.
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.imageView.setPadding(2,2,2,2);
			holder.imageView.setBackgroundColor(Color.GRAY);			
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Only the last path segment is shown, e.g. "/sdcard/Pictures/sunset.jpg" displays
		// "sunset.jpg".
		Uri filename = Uri.parse(historyList.get(position).getFilename());
		String filenameStr = filename.getLastPathSegment();

		holder.filenameTextView.setText(filenameStr);
		holder.scrollSettingTextView.setText(historyList.get(position).getScrollSetting());
		holder.wallpaperTypeTextView.setText(historyList.get(position).getWallpaperType());

		// Masking with 0xFFFFFF drops the alpha byte, so a stored colour 0xFF336699 formats as
		// "#336699".
		String hexColor = String.format("#%06X", (0xFFFFFF & historyList.get(position).getBackgroundColor()));
		holder.backgroundColorTextView.setText(hexColor);
		// Reset to white on every bind so a recycled row doesn't keep the previous record's tint,
		// and so black text stays readable.
		holder.backgroundColorTextView.setTextColor(Color.WHITE);


		// A six-digit hex parses to an opaque colour, so black comes back as 0xFF000000 and equals
		// Color.BLACK, keeping the white text.
		int color = Color.parseColor(hexColor);
		if(color != Color.BLACK){
			holder.backgroundColorTextView.setTextColor(color);
		}

		try{
			if(historyList.get(position).isThumbnailNull()){
				
				// The thumbnail view is tagged with its row position before a decode starts.
				holder.imageView.setTag(position);

				// build the asynctask according to which sdk	
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					// From Honeycomb the thread pool executor lets several history thumbnails
					// decode in parallel.
					new TaskHistoryThumbnailDecode(position,holder.imageView,R.drawable.tmp_image,StaticConfig.cachePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,historyList.get(position));
				}else{
					new TaskHistoryThumbnailDecode(position,holder.imageView,R.drawable.tmp_image,StaticConfig.cachePath).execute(historyList.get(position));	                    
				}

			} else {
				holder.imageView.setImageBitmap(historyList.get(position).getSoftReferenceThumbnail(StaticConfig.cachePath));
			}	
		}catch (RejectedExecutionException r){
			// The pool refused the task; the row keeps its text and gets no decode.
			Log.e(DEBUG_TAG,"getView : RejectedExecutionException");
		}catch (NullPointerException n){
			Log.e(DEBUG_TAG,"getView : NullPointerException",n);

			try{
				holder.imageView.setImageResource(R.drawable.badfile);
				holder.imageView.setClickable(false);
			}catch (OutOfMemoryError o){
				Log.e(DEBUG_TAG,"getView : OutOfMemoryError : badfile",n);
			}catch (NullPointerException e){
				Log.e(DEBUG_TAG,"getView : NullPointerException : badfile",n);
			}

		}catch (SQLException s){
			// An SQLException from the thumbnail step is logged and the row keeps the text already
			// set.
			Log.e(DEBUG_TAG,"getView : SQLException",s);			
		}

		return rowView;
	}	
}
