package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.nineoldandroids.animation.ObjectAnimator;
import com.ixvinor.adapter.AdapterGalleryImage;
import com.ixvinor.dialog.DialogImageAction;
import com.ixvinor.preference.AppLocale;
import com.ixvinor.util.Image;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;

import java.util.ArrayList;
import java.util.Collections;

///////////////////////////////////////////////////////////////////////////////////////
// ActivityGallery
///////////////////////////////////////////////////////////////////////////////////////
public class ActivityGallery extends SherlockActivity
{
	private static final String DEBUG_TAG = ActivityGallery.class.getSimpleName();
	/**
	 * Must be filled before this activity starts: onCreate reads its size and finish checks
	 * isEmpty, so a null list throws.
	 */
	public static ArrayList<Image> imageList = null;
	private static Activity thisActivity = null;
	public static AdapterGalleryImage imageAdapter = null;
	public static String dirHashKey = null;

	private GridView gridview = null;      // GridView view holder

	private static int currentIndex = 0;
	private static boolean onItemClick = false;

	// Keys for Sorting Menu Settings //////////////////////////////////////
	private static final int NAME_ASCENDING = 10;            
	private static final int NAME_DESCENDING = 11;           
	private static final int DATE_ASCENDING = 12;            
	private static final int DATE_DESCENDING = 13;           
	private static final int SIZE = 14;                      
	private static final int RECYCLE_THUMBNAILS = 15;        
	private static final int LARGE = 16;                     
	private static final int MEDIUM = 17;                    
	private static final int SMALL = 18;                         
	////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////// 
	// onCreate
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		thisActivity = this;
		// A new gallery starts without a selection
		onItemClick = false;

		setTheme(R.style.Theme_Sherlock);

		// Request a window feature for the action bar.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// Window features must be requested before super.onCreate and setContentView.
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
		AppLocale.getInstance(thisActivity).setDefaultLocale();
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
		
		// Set the screen orientation by the application.
		if (StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
		  thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);

		setContentView(R.layout.galleryactivity);    // Point to galleryactivity.xml
		
		// set full screen by the application.
		if (StaticConfig.fullScreen)
		  getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Load the images into the gridview 
		gridview = (GridView) findViewById(R.id.ivGridView);   //Grab the GridView from the layout
		gridview.setFastScrollEnabled(true);
		// The column count is applied only here, so a thumbnail size change takes effect the next
		// time the gallery is opened.
		gridview.setNumColumns(ImageUtil.numberColumns(this)); //Set the number of columns in the GridView
		// Create the gallery image adapter for the current context
		imageAdapter = new AdapterGalleryImage(this) ;
		gridview.setAdapter(imageAdapter);                     //Set the Image Data Adapter
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Both fields must be set before finish(), which reads them to decide whether to
				// return a selection.
				currentIndex = position;
				onItemClick = true;

				finish();
			}
		});

		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)  {
				// Both animations run 2000 ms and end where they started (0 to 180 to 0 degrees,
				// alpha 1 to 0 to 1).
				ObjectAnimator.ofFloat(v, "rotationX", 0, 180, 0).setDuration(2000).start();
				ObjectAnimator.ofFloat(v, "alpha", 1, 0, 1).setDuration(2000).start();

				// Only show the action dialog while this activity is not being torn down.
				if (!thisActivity.isFinishing()) {
					DialogImageAction imageActionDialog = new DialogImageAction(thisActivity, imageAdapter);
					imageActionDialog.createImageActionDialog(position, imageList, false).show();
				}

				// Returning true consumes the long press, so the click listener, which closes the
				// gallery, does not also fire.
				return true;
			}
		});

		// Set ActionBar Image Count
		getSupportActionBar().setTitle(String.valueOf(imageList.size()));
		
		// Set the selected Wallpaper in the grid view to the selected position.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Get data via the key
			int position = extras.getInt("position");
			// Set the current position selected for the imageAdapter
			imageAdapter.selectedPosition(position); 			
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					// Puts the target 50 px below the top with a 1 ms scroll, which is close to a
					// jump.
					gridview.smoothScrollToPositionFromTop(position, 50, 1);
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					int firstViewPos = gridview.getFirstVisiblePosition();
					int lastViewPos = gridview.getLastVisiblePosition();
					// A target above the visible range is scrolled to directly and appears at the
					// top.
					if (position < firstViewPos)
					{
						gridview.smoothScrollToPosition(position);
					}
					else
					{
						// Aim past the target so it lands near the top instead of the bottom edge.
						// With first 0, last 11 and position 20, the scroll goes to 29.
						gridview.smoothScrollToPosition(position + lastViewPos - firstViewPos - 2);
					}
				}
				else
				{
					gridview.setSelection(position);
				}
			}
			catch (NoSuchMethodError e)
			{
				Log.e(DEBUG_TAG, "Go to selected GriView Position", e);
			}
			imageAdapter.notifyDataSetChanged();
		}
	}

	// finish
	@Override
	public void finish()
	{
		boolean bAbortIntent = false;

		// RESULT_OK carries the tapped index and dirHashKey only after a grid tap on a non-empty
		// list. Back, home and an empty list give RESULT_CANCELED with no extras.
		if (onItemClick == true)
		{
			if (!imageList.isEmpty())
			{
				Intent resultIntent = new Intent();
				resultIntent.putExtra("newIndexPosition", currentIndex);
				resultIntent.putExtra("dirHashKey", dirHashKey);
				setResult(Activity.RESULT_OK, resultIntent);
			}
			else
			{
				bAbortIntent = true;
			}
		}
		else
		{
			bAbortIntent = true;
		}

		if (bAbortIntent == true)
		{
			Intent resultIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, resultIntent);
		}

		super.finish();
	}

	// onCreateDialog
	@Override
	protected Dialog onCreateDialog(int id)  
	{  
		final ProgressDialog dialog;

		switch (id)  
		{   

		case StaticConfig.ID_DIALOG_GETIMAGES :  
			dialog = new ProgressDialog(this);  
			dialog.setMessage(getResources().getString(R.string.LOAD_IMAGES));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			break;

		case StaticConfig.ID_DIALOG_RECYCLETHUMB :
			dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.RecycleCache));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			break;	       

		default:  
			dialog = null;  
		}  
		return dialog;  
	}


	@Override  
	protected void onResume() {
		// Reload the adapter
		imageAdapter.notifyDataSetChanged();
		super.onResume();
	}

	// onCreateOptionsMenu
	@Override
	public boolean onCreateOptionsMenu( Menu menu ){


		// sort Menu operations
		SubMenu sortSubMenu = menu.addSubMenu(0, 1, 1, R.string.Sort);                //Create Sort Menu
		// Item ids double as order values. Submenu ids 1 to 4 must stay clear of the 10 to 18 item
		// constants.
		sortSubMenu.add(0, SIZE, SIZE, getResources().getString(R.string.Size));	 //Create Sub-Menu Size
		sortSubMenu.add(0, RECYCLE_THUMBNAILS, RECYCLE_THUMBNAILS, getResources().getString(R.string.RecycleCache));	 //Create Sub-Menu Recycle Thumbnails
		SubMenu dateSubSubMenu = sortSubMenu.addSubMenu(0, 2, 2, R.string.Date);   //Create Sub-Menu Date
		dateSubSubMenu.add(0, DATE_ASCENDING, DATE_ASCENDING,getResources().getString(R.string.DateAscending)); //Date/Ascending Sub-Sub-Menu
		dateSubSubMenu.add(0, DATE_DESCENDING, DATE_DESCENDING, getResources().getString(R.string.DateDescending)); //Date/Descending Sub-Sub-Menu
		dateSubSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		SubMenu nameSubSubMenu = sortSubMenu.addSubMenu(0, 3, 3, R.string.Name);    //Create Sub-Menu Name
		nameSubSubMenu.add(0, NAME_ASCENDING, NAME_ASCENDING, getResources().getString(R.string.NameAscending)); //Name/Ascending Sub-Sub-Menu
		nameSubSubMenu.add(0, NAME_DESCENDING, NAME_DESCENDING, getResources().getString(R.string.NameDescending)); //Name/Descending Sub-Sub-Menu
		nameSubSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItem sortSubMenuItem = sortSubMenu.getItem();
		sortSubMenuItem.setIcon(R.drawable.ic_action_sort);
		sortSubMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


		SubMenu optionsSubMenu =	 menu.addSubMenu(0, 4, 4, R.string.thumbnailSize); //Create Thumbnail Size Menu
		optionsSubMenu.add(0, LARGE, LARGE, R.string.Large);                           //Create Sub-Menu Large thumbnails
		optionsSubMenu.add(0, MEDIUM, MEDIUM, R.string.Medium);                        //Create Sub-Menu Medium thumbnails
		optionsSubMenu.add(0, SMALL, SMALL, R.string.Small);                           //Create Sub-Menu Small thumbnails
		MenuItem optionsSubMenuItem = optionsSubMenu.getItem();
		optionsSubMenuItem.setIcon(R.drawable.ic_action_options);
		optionsSubMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	// onOptionsItemSelected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean return_value = false;

		switch (item.getItemId()) {                  //Determine which menu was selected
		case NAME_ASCENDING:   	// Sorts by name Ascending 
			Collections.sort(imageList, Image.NAME_ORDER);
			imageAdapter.notifyDataSetChanged();
			return_value = true;
			break;
		case NAME_DESCENDING :	// Sorts by name Descending
			Collections.sort(imageList, Image.NAME_ORDER_DECEND); 
			imageAdapter.notifyDataSetChanged();
			return_value = true;
			break;
		case DATE_ASCENDING :	// Sort by date Ascending
			// A comparator failure is logged, and the grid is still refreshed and the item
			// reported as handled.
			try
			{
				Collections.sort(imageList, Image.DATE_ORDER); 
			}
			catch (NumberFormatException e)
			{
				Log.e(DEBUG_TAG, "onOptionsItemSelected : NumberFormatException", e);					
			}
			catch (RuntimeException e)
			{
				Log.e(DEBUG_TAG, "onOptionsItemSelected : RuntimeException", e);					
			}
			imageAdapter.notifyDataSetChanged();
			return_value = true;
			break;
		case DATE_DESCENDING :		// Sort by date Descending
			try
			{
				Collections.sort(imageList, Image.DATE_ORDER_DECEND); 
			}
			catch (NumberFormatException e)
			{
				Log.e(DEBUG_TAG, "onOptionsItemSelected : NumberFormatException", e);					
			}
			catch (RuntimeException e)
			{
				Log.e(DEBUG_TAG, "onOptionsItemSelected : RuntimeException", e);					
			}
			imageAdapter.notifyDataSetChanged();
			return_value = true;
			break;
		case SIZE :		// Sort by size
			Collections.sort(imageList, Image.SIZE_ORDER); 
			imageAdapter.notifyDataSetChanged();
			return_value = true;
			break;
		case RECYCLE_THUMBNAILS :		// Recycle image thumbnails
			showDialog(StaticConfig.ID_DIALOG_RECYCLETHUMB);	// Progress Bar
			// Deletes MediaStore thumbnail rows off the UI thread, once for the thumb ID and once
			// for the image key, and drops each in-memory thumbnail. The thread walks a copy, as
			// the UI thread may sort the list meanwhile.
			final ArrayList<Image> images = new ArrayList<Image>(imageList);
			Thread thread = new Thread() {
				public void run() {
					try {
						for (int i = 0; i < images.size(); i++) {
							// Remove the cached thumbnail used
							String tId = images.get(i).getimageThumbID();
							String iId = images.get(i).getImageKey();

							images.get(i).cleanSoftReferenceThumbnail();

							if (tId != null)
							{
								ContentResolver cr = thisActivity.getContentResolver();
								cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + "=" + tId,null);
							}
							if (iId != null)
							{
								ContentResolver cr = thisActivity.getContentResolver();
								cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + "=" + iId,null);
							}
						} //end for
						// The dialog is dismissed only if the whole loop finished; an exception
						// inside the loop skips it.
						try
						{
							// dimiss the progress bar
							dismissDialog(StaticConfig.ID_DIALOG_RECYCLETHUMB);          
						}       
						catch(IllegalArgumentException e)
						{   
							Log.e(DEBUG_TAG, "onOptionsItemSelected : IllegalArgumentException", e);
							// Do nothing,  it has already been killed.
						}	       
					}  
					catch (NumberFormatException e)
					{
						Log.e(DEBUG_TAG, "onOptionsItemSelected : NumberFormatException", e);					
					}
					catch (RuntimeException e)
					{
						Log.e(DEBUG_TAG, "onOptionsItemSelected : RuntimeException", e);					
					}
				} // end run
			};
			thread.start();
			// Runs as soon as the thread starts, not after the deletes finish.
			imageAdapter.notifyDataSetChanged();
			return_value = true;
			break;
		case LARGE :	// Large thumbnails
			// The grid keeps its old column count until the gallery is reopened, hence the toast.
			Toast.makeText(thisActivity, getResources().getString(R.string.extGalleryAndReenter), Toast.LENGTH_LONG).show();

			// Process all images for size 
			ImageUtil.getGridViewImageViewWidth(thisActivity, 3);
			imageAdapter.notifyDataSetChanged();

			// Update thumbnail size to shared preferences 
			SharedPreferences.Editor edit0 = StaticConfig.preferences.edit();
			// Stored value matches what was just passed to getGridViewImageViewWidth: 3 for large,
			// 4 for medium, 5 for small.
			edit0.putInt("GallerySize", 3);
			// commit() writes synchronously, so the new size is saved before the gallery can be
			// reopened.
			edit0.commit();

			return_value = true;
			break;
		case MEDIUM :	// Medium thumbnails
			Toast.makeText(thisActivity, getResources().getString(R.string.extGalleryAndReenter), Toast.LENGTH_LONG).show();

			// Process all image size 
			ImageUtil.getGridViewImageViewWidth(thisActivity, 4);
			imageAdapter.notifyDataSetChanged();

			// Update thumbnail size to shared preferences 
			SharedPreferences.Editor edit1 = StaticConfig.preferences.edit();
			edit1.putInt("GallerySize", 4);
			edit1.commit();

			return_value = true;
			break;
		case SMALL :	// Small thumbnails
			Toast.makeText(thisActivity, getResources().getString(R.string.extGalleryAndReenter), Toast.LENGTH_LONG).show();

			// Process all image size 
			ImageUtil.getGridViewImageViewWidth(thisActivity, 5);
			imageAdapter.notifyDataSetChanged();

			// Update thumbnail size to shared preferences 
			SharedPreferences.Editor edit2 = StaticConfig.preferences.edit();
			edit2.putInt("GallerySize", 5);
			edit2.commit();

			return_value = true;
			break;
		case android.R.id.home:
			// Through finish(), with no grid tap this returns RESULT_CANCELED.
			finish();
			return_value = true;
			break;
		default:
			return_value = super.onOptionsItemSelected(item);
		}
		return return_value;
	}

} //end class ActivityGallery
