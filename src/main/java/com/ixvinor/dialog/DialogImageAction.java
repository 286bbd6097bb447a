/*
 * Builds a four-entry action menu for one image in a list: info, delete, rename and open in the
 * gallery. createImageActionDialog returns a new AlertDialog from a fresh builder, and its click
 * handler picks the action by comparing the clicked item's text with the string resources. Delete
 * removes the file and its list entry, adjusts MainView's static currentImageIndex and
 * lastImageIndex, then refreshes either the grid adapter or the plain adapter, depending on
 * gridViewAdapater. Rename and info open their own Dialogs. The gallery action passes the
 * directory key and its image list to ActivityGallery through static fields before starting it for
 * a result.
 */
package com.ixvinor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvinor.adapter.AdapterGridViewImage;
import com.ixvinor.util.Image;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.wallpaperwizardriipro.ActivityGallery;
import com.ixvinor.wallpaperwizardriipro.ActivityGridView;
import com.ixvinor.wallpaperwizardriipro.MainView;
import com.ixvinor.wallpaperwizardriipro.R;

import java.sql.Date;
import java.util.List;

public class DialogImageAction extends AlertDialog {

	private static final String DEBUG_TAG = DialogImageAction.class.getSimpleName();
	
	/**
	 * Held as an Activity because the gallery action needs startActivityForResult and the grid
	 * refresh casts it to ActivityGridView.
	 */
	private final Activity context;
	/**
	 * Notified after a delete or rename so the list it backs is redrawn.
	 */
	private final BaseAdapter adapter;
	private AlertDialog.Builder imageActionDialogBuilder = null;

	
	/**
	 * Only stores the activity and adapter; the dialog the caller shows is the one returned by
	 * createImageActionDialog.
	 */
	public DialogImageAction(final Activity context, final BaseAdapter adapter) {
		super(context);
		this.context = context;
		this.adapter = adapter;
		this.imageActionDialogBuilder = new AlertDialog.Builder(context);
	}
	
	/**
	 * position must index imageList, because the title and icon lookups run outside any try. When
	 * gridViewAdapater is true, adapter must be an AdapterGridViewImage and context an
	 * ActivityGridView, or the delete refresh throws ClassCastException.
	 */
	public AlertDialog createImageActionDialog(final int position, final List<Image> imageList, final boolean gridViewAdapater) {
		final CharSequence[] items = {
				context.getResources().getString(R.string.ImageInfo), 
				context.getResources().getString(R.string.delete),
				context.getResources().getString(R.string.rename),
				context.getResources().getString(R.string.Gallery)};
		this.imageActionDialogBuilder = new AlertDialog.Builder(context);  	
		imageActionDialogBuilder.setTitle(imageList.get(position).getFilename());
		imageActionDialogBuilder.setIcon(imageList.get(position).getDrawable(context, Image.CACHE_MEDIASTORE));
		imageActionDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {	
	    	
			@Override
	        public void onClick(DialogInterface dialog, int item) {
	    		// Branches compare text rather than the item index, whose order is info 0, delete
	    		// 1, rename 2, gallery 3. If two resources had the same text, the first branch
	    		// below would win.
	    		if(items[item].equals(context.getResources().getString(R.string.ImageInfo))) {  	    	
	    			// Image info
	        		showImageInfoDialog(position, imageList);
	        	}
	    		else if(items[item].equals(context.getResources().getString(R.string.Gallery))) {
	    			try {
	    				// The static fields are assigned before the intent is sent so that
	    				// ActivityGallery can read them. The position handed over is looked up by
	    				// directory and filename instead of reusing position.
	    				ActivityGallery.dirHashKey = imageList.get(position).getDir();
	    				ActivityGallery.imageList = MainView.dirToPictureImages.get(ActivityGallery.dirHashKey);
	    				int newPositon = MainView.findImagePosition(ActivityGallery.dirHashKey, imageList.get(position).getFilename());

		    			// If the directory has no entry in dirToPictureImages, nothing is started
		    			// and the menu simply closes.
		    			if(ActivityGallery.imageList != null) {
		        			Intent galleryActivityIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.GALLERY");
		        			galleryActivityIntent.putExtra("position", newPositon);
		        			context.startActivityForResult(galleryActivityIntent, StaticConfig.REQUEST_GALLERYVIEW);	
		        		}
	    			} catch(NullPointerException e) {
	    				Log.e(DEBUG_TAG, "NullPointerException : Go to Gallery", e);
	    			} catch(IndexOutOfBoundsException ex) {
	    				Log.e(DEBUG_TAG, "IndexOutOfBoundsException : Go to Gallery", ex);
	    			}
	    		}
	    		else if(items[item].equals(context.getResources().getString(R.string.delete))) {
	    			// Image delete
	    	    	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	    	builder.setTitle(context.getResources().getString(R.string.delete));
	    	    	builder.setMessage(context.getResources().getString(R.string.delete) + " " + imageList.get(position).getFilename() + "?")
	    	    	       .setIcon(R.drawable.warning)
	    	    	       .setCancelable(false)
	    	    	       .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	    	           public void onClick(DialogInterface dialog, int id) {
	    	    	        	   // Store dir name
	    	    	        	   final String dir = imageList.get(position).getDir();
	    	    	        	   
	    	    	        	   if(imageList.get(position).delete(context)) {
	    	    	        		   Toast.makeText(context, context.getResources().getString(R.string.imageDeleted), Toast.LENGTH_SHORT).show();
	    	    	        		   // Remove from list
	    	    	        		   imageList.remove(position);   
	    	    	        		   // The current selected Image index in the ViewPager IS the last index -> set ImageInImageView to the new last index
	    	    	        		   if(MainView.currentImageIndex == MainView.lastImageIndex) {
	    	    	        			   // Example: with images 0 to 3 and current equal to last
	    	    	        			   // equal to 3, deleting moves current to 2 and shows it.
	    	    	        			   // With a single image, both indices are 0, so the
	    	    	        			   // directory mapping is removed and no image is set.
	    	    	        			   if(MainView.currentImageIndex != 0) {
	    	    	        				   // There is still at least one item left
	    	    	        				   MainView.currentImageIndex--;
	    	    	        				   MainView.setImageInImageView(context);
	    	    	        			   }
	    	    	        			   else {
	    	    	        				   // OK last index was 0 so the dir is now empty -> remove dir from dirToPictureImages
	    	    	        				   MainView.dirToPictureImages.remove(dir);
	    	    	        			   }
	    	    	        		   }
	    	    	        		   else {
	    	    	        			   // An image before the current one moves it one place down.
	    	    	        			   if(position < MainView.currentImageIndex) {
	    	    	        				   MainView.currentImageIndex--;
	    	    	        			   }
	    	    	        			   // Example: last 4, current 2, delete position 1;
	    	    	        			   // current becomes 1, which is the same image shifted
	    	    	        			   // down. Deleting position 3 leaves current at 2.
	    	    	        			   MainView.setImageInImageView(context);
	    	    	        		   }
	    	    	        		   // Runs on every successful delete, so removing the only
	    	    	        		   // image leaves lastImageIndex at -1.
	    	    	        		   MainView.lastImageIndex--;
	    	    	        		   	
	    	    	        		   // The refresh depends on which view we are using :
	    	    	        		   if(gridViewAdapater) {
		    		    	        		// We came from the gridview
	    	    	        			   ((AdapterGridViewImage) adapter).refreshGridViewAdapater(((ActivityGridView) context));	
	    	    	        		   }
	    	    	        		   else {
	    	    	        			   // We came from the pictures view			   
	    	    	        			   adapter.notifyDataSetChanged();
	    	    	        		   }
	    	    	        	   }
	    	    	        	   else {
	    	    	        		   // On failure the list, the indices and the adapter are all
	    	    	        		   // left unchanged.
	    	    	        		   Toast.makeText(context, context.getResources().getString(R.string.imageNotDeleted), Toast.LENGTH_SHORT).show();
	    	    	        	   }
	    	    	           }
	    	    	       })
	    	    	       .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    	    	           public void onClick(final DialogInterface dialog, final int id) {
	    	    	                dialog.cancel();
	    	    	           }
	    	    	       });
	    	    	final AlertDialog alert = builder.create();
	    	    	alert.show();	
	    		}
	    		else if(items[item].equals(context.getResources().getString(R.string.rename))) {
	    			// Image rename
	    			final Dialog renameDialog = new Dialog(context);
	    			renameDialog.setContentView(R.layout.inputname_dialog);
	    			renameDialog.setTitle(context.getResources().getString(R.string.rename));
			        
	    			final EditText inputNameEditText = (EditText) renameDialog.findViewById(R.id.inputNameEditText);
	    			
			        final Button btnFilenameSave = (Button) renameDialog.findViewById(R.id.btnSave);
			        btnFilenameSave.setOnClickListener(new View.OnClickListener() {
			        	 
			    		@Override
			    		public void onClick(final View v) {

							// An empty name shows a hint and keeps the rename dialog open for
							// another try.
							if (TextUtils.isEmpty(inputNameEditText.getText().toString())) {
								Toast.makeText(context, context.getResources().getString(R.string.enterFilename), Toast.LENGTH_SHORT).show();
							} else {
			    				// The adapter is notified after the rename so the visible list
			    				// picks up the new name.
			    				imageList.get(position).rename(inputNameEditText.getText().toString(), context);
			    				adapter.notifyDataSetChanged();	
				    			try {
			    					renameDialog.dismiss();	
			    	    		} catch (IllegalArgumentException e2) {
			    	    			Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
			    	    		}	
							}
			    		}
			    	});	
			        
	    	        final Button btnFilenameCancel = (Button) renameDialog.findViewById(R.id.btnCancel);
	    	        btnFilenameCancel.setOnClickListener(new View.OnClickListener() {
	    		        	
	    	    		@Override
	    	    		public void onClick(final View v) {
	    	    			try {
	    	    				renameDialog.dismiss();	
	    	    			} catch (IllegalArgumentException e2) {
	    	    				Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
	    	    			}	    		
	    	    		}
	    	    	});	
	    			// Shown immediately; the action menu has already closed after the item click.
	    			renameDialog.show();
	    		}
	    	}
		});
		return this.imageActionDialogBuilder.create();
	}
	
	/**
	 * Fills the detail layout from the Image at position. Because show is the last step, any
	 * exception logged below means the dialog never appears.
	 */
	private void showImageInfoDialog(final int position, final List<Image> imageList) {
		try {
			final Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.imagedetail_dialog);
			dialog.setTitle(context.getResources().getString(R.string.ImageInfo));
			
			final TextView tvImageKey = (TextView) dialog.findViewById(R.id.imageKey);
			tvImageKey.setText(imageList.get(position).getImageKey());
			
			// When metadata is invalid, only the display name falls back to the filename; the
			// three date views keep their layout text.
			if (imageList.get(position).isMetadataValid()) {
				final TextView tvDisplayName = (TextView) dialog.findViewById(R.id.displayName);
				tvDisplayName.setText(imageList.get(position).getDisplayName());
				
				final TextView tvDate = (TextView) dialog.findViewById(R.id.date);
		        // The date taken is read as milliseconds since the epoch, the other two as seconds.
		        // java.sql.Date.toString prints only the day, as yyyy-mm-dd, in the default time
		        // zone.
		        Date date = new Date(Long.parseLong(imageList.get(position).getDate()));
				tvDate.setText(date.toString());
				
				final TextView tvDateAdded = (TextView) dialog.findViewById(R.id.dateAdded);
		        // Worked example: a dateAdded of 86400 seconds becomes 86,400,000 ms and prints
		        // 1970-01-02 in a UTC zone. A non-numeric value throws NumberFormatException,
		        // which the general catch below logs.
		        Date dateAdded = new Date(Long.parseLong(imageList.get(position).getDateAdded()) * 1000);
				tvDateAdded.setText(dateAdded.toString());
				
				final TextView tvDateModified = (TextView) dialog.findViewById(R.id.dateModified);
		        Date dateModified= new Date(Long.parseLong(imageList.get(position).getDateModified()) * 1000);
				tvDateModified.setText(dateModified.toString());
			} else {
				final TextView tvDisplayName = (TextView) dialog.findViewById(R.id.displayName);
				tvDisplayName.setText(imageList.get(position).getFilename());
			}
			
			final TextView tvSize = (TextView) dialog.findViewById(R.id.size);
			// The size passes through int and double, so 2048 bytes is displayed as "2048.0".
			double sizeInBytes = imageList.get(position).getNormalSize().intValue();
			tvSize.setText(String.valueOf(sizeInBytes));
			
			final TextView tvMimeType = (TextView) dialog.findViewById(R.id.mimeType);
			tvMimeType.setText(imageList.get(position).getMimeType());
			
			final TextView tvTitle = (TextView) dialog.findViewById(R.id.title);
	        tvTitle.setText(imageList.get(position).getTitle());
	        
	        final TextView tvDescription = (TextView) dialog.findViewById(R.id.description);
	        tvDescription.setText(imageList.get(position).getDescription());
	        
	        final TextView tvLatitude = (TextView) dialog.findViewById(R.id.latitude);
	        tvLatitude.setText(imageList.get(position).getLatitude());
	        
	        final TextView tvLongitude = (TextView) dialog.findViewById(R.id.longitude);
	        tvLongitude.setText(imageList.get(position).getLongitude());
	        
	        final TextView tvOrientation = (TextView) dialog.findViewById(R.id.orientation);
	        tvOrientation.setText(imageList.get(position).getOrientation());
	        
	        // A dimension of -1 is shown in red
	        final TextView tvHeigth = (TextView) dialog.findViewById(R.id.heigth);
	        // White is set explicitly in the other branch, so the view never keeps a red colour
	        // from its layout.
	        if(imageList.get(position).getHeight() == -1) {
	        	tvHeigth.setTextColor(Color.RED);
	        }
	        else {
	        	tvHeigth.setTextColor(Color.WHITE);
	        }
	        tvHeigth.setText(String.valueOf(imageList.get(position).getHeight()));
	        
	        final TextView tvWidth = (TextView) dialog.findViewById(R.id.width);
	        if(imageList.get(position).getWidth() == -1) { 
	        	tvWidth.setTextColor(Color.RED);
	        }
	        else {
	        	tvWidth.setTextColor(Color.WHITE);
	        }
	        tvWidth.setText(String.valueOf(imageList.get(position).getWidth()));
	        
	        final TextView tvDir = (TextView) dialog.findViewById(R.id.dir);
	        // String.valueOf shows the text "null" if the directory is null, instead of throwing.
	        tvDir.setText(String.valueOf(imageList.get(position).getDir()));
	        	        
	        final Button okButton = (Button) dialog.findViewById(R.id.btnOK);
	        okButton.setOnClickListener(new View.OnClickListener() {
		        	
	    		@Override
	    		public void onClick(final View v) {
	    			try {
	    				dialog.dismiss();	
	    			} catch (IllegalArgumentException e2) {
	    				Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
	    			}
	    		}
	    	});	
			dialog.show();
		} catch (final NullPointerException e) {
			Log.e(DEBUG_TAG, "showImageInfoDialog : NullPointerException", e);
		} catch (final Exception e) {
			Log.e(DEBUG_TAG, "showImageInfoDialog : Exception", e);
		}
	}
}
