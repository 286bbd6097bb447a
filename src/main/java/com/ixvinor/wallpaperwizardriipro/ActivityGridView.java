/*
 * Shows a paged grid of thumbnails for the image list held in static fields of
 * AdapterGridViewImage, and returns the chosen image to the caller. The current page, page count,
 * page bounds and the shared bitmap map `cacher` all live in those static fields.
 * GetGalleryCacheTask computes the page bounds and decodes each bitmap in the background. It hands
 * the bitmaps to the UI thread one at a time, which merges them into `cacher` and redraws. The
 * previous and next buttons wrap around the pages and reload with a progress dialog, while the
 * menu re-sorts the list, changes the thumbnail size or clears thumbnails. A tap or long press
 * records the picked index, and finish() turns that into an OK or cancelled result.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.nineoldandroids.animation.ObjectAnimator;
import com.ixvinor.adapter.AdapterGridViewImage;
import com.ixvinor.dialog.DialogImageAction;
import com.ixvinor.preference.AppLocale;
import com.ixvinor.util.Image;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

public class ActivityGridView extends SherlockActivity {

	/**
	 * Log tag for every error this activity logs.
	 */
	private static final String DEBUG_TAG = ActivityGridView.class.getSimpleName();

	private GridView gridview = null;
	private AdapterGridViewImage imageAdapter = null;
	/**
	 * Public static, so code outside this activity can reach the page buttons.
	 */
	public static Button btnNext = null;
	public static Button btnPrevious = null;
	/**
	 * Set on each onCreate; the background task and worker threads read resources and the content
	 * resolver through it.
	 */
	private static Activity thisActivity = null;
	/**
	 * Index handed back as newIndexPosition by finish(); only meaningful while onItemClick is
	 * true.
	 */
	private static int currentIndex = 0;
	private static boolean onItemClick = false;
	/**
	 * Menu item ids, also used as their menu order; they start at 10 because ids 1 to 4 are taken
	 * by the submenus.
	 */
	private static final int DATE_ASCENDING = 12;
	private static final int DATE_DESCENDING = 13;
	private static final int SIZE = 14;
	private static final int RECYCLE_THUMBNAILS = 15;
	private static final int LARGE = 16;
	private static final int MEDIUM = 17;
	private static final int SMALL = 18;
	private final static int NAME_ASCENDING = 10;
	private final static int NAME_DESCENDING = 11;



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Statics outlive an activity instance, so this reset stops a new visit from returning the
		// previous visit's selection.
		onItemClick = false;
		thisActivity = this;
		setTheme(R.style.Theme_Sherlock);
		// Window features must be requested before the content view is set, hence before
		// setContentView below.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppLocale.getInstance(thisActivity).setDefaultLocale();
		// Page numbers are shown 1-based, so position 0 of 3 pages reads "1 - 3". The count may
		// still be from an earlier visit until the task's onPostExecute rewrites the title.
		getSupportActionBar().setTitle(String.valueOf(AdapterGridViewImage.gridViewPosition + 1) + " - " + String.valueOf(AdapterGridViewImage.totalGridViews));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));	
		// Orientation is only forced when a specific one is configured.
		if (StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);
		}
		setContentView(R.layout.gridviewactivity);
		if (StaticConfig.fullScreen){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		gridview = (GridView) findViewById(R.id.ivGridView);
		// The column count is fixed here only, so a new thumbnail size takes effect on the next
		// visit.
		gridview.setNumColumns(ImageUtil.numberColumns((ActivityGridView)thisActivity));
		imageAdapter = new AdapterGridViewImage(this);
		try {
			// If the executor rejects the task, the grid cannot load. The activity shows a toast
			// and finishes, which returns a cancelled result because onItemClick is still false.
			new GetGalleryCacheTask().execute();
		} catch (RejectedExecutionException e){
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.FailedToInitialize),
					Toast.LENGTH_SHORT).show();
			finish();
			Log.e(DEBUG_TAG,
					"onCreate Gallery cache : RejectedExecutionException", e);
		}
		// The adapter is attached after the task starts; progress updates notify this same adapter
		// as bitmaps arrive.
		gridview.setAdapter(imageAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
				// The grid position is mapped through getCachePosition, and the result is what
				// finish() returns to the caller.
				currentIndex = AdapterGridViewImage.getCachePosition(position);
				onItemClick = true;
				finish();
			}
		});
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Both animations run together for two seconds, flipping the cell about the X axis
				// while it fades out and back in.
				ObjectAnimator.ofFloat(v, "rotationX", 0.0F, 180.0F, 0.0F).setDuration(2000).start();
				ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.0f, 1.0f).setDuration(2000).start();
				// The action dialog gets the mapped position and the shared image list, not the
				// raw grid position.
				DialogImageAction imageActionDialog = new DialogImageAction(
						thisActivity, imageAdapter);
				imageActionDialog.createImageActionDialog(
						AdapterGridViewImage.getCachePosition(position),
						AdapterGridViewImage.imageList, true).show();
				// Marks the visit as a selection of the long-pressed image, so leaving afterwards
				// returns it with RESULT_OK rather than cancel.
				currentIndex = AdapterGridViewImage.getCachePosition(position);
				onItemClick = true;
				return true;
			}
		});
		// get next/previous page buttons

		btnPrevious = (Button) findViewById(R.id.btnGVPrevious);
		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps backwards, so with 3 pages, position 0 goes to position 2.
				if (AdapterGridViewImage.gridViewPosition == 0) {
					AdapterGridViewImage.gridViewPosition = AdapterGridViewImage.totalGridViews - 1;
				} else {
					AdapterGridViewImage.gridViewPosition--;
				}
				getSupportActionBar().setTitle(String.valueOf(AdapterGridViewImage.gridViewPosition + 1) + " - " + String.valueOf(AdapterGridViewImage.totalGridViews));
				// The dialog is shown on the UI thread before the worker starts, so the worker
				// only has to dismiss it.
				showDialog(StaticConfig.ID_DIALOG_GETIMAGES);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Waits for the page to load, so the dialog covers the loading.
						try {
							new GetGalleryCacheTask().execute().get();
						} catch (Exception e) {
							Log.e(DEBUG_TAG, "ID_DIALOG_GETIMAGES : Exception", e);
						}
						try {
							// dismissDialog throws IllegalArgumentException when no dialog with
							// this id was shown, which is caught here.
							dismissDialog(StaticConfig.ID_DIALOG_GETIMAGES);
						} catch (IllegalArgumentException e) {
							Log.e(DEBUG_TAG,
									"ID_DIALOG_GETIMAGES : IllegalArgumentException",
									e);
						}
					}

				});
				thread.start();
				// These run right after the thread starts, not after the load; the task's progress
				// updates and onPostExecute refresh the grid again.
				AdapterGridViewImage.setButtons();
				imageAdapter.notifyDataSetChanged();
			}
		});
		btnNext = (Button) findViewById(R.id.btnGVNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps forwards, so from the last page it returns to position 0.
				if (AdapterGridViewImage.gridViewPosition == AdapterGridViewImage.totalGridViews - 1) {
					AdapterGridViewImage.gridViewPosition = 0;
				} else {
					AdapterGridViewImage.gridViewPosition++;
				}
				getSupportActionBar().setTitle(String.valueOf(AdapterGridViewImage.gridViewPosition + 1) + " - " + String.valueOf(AdapterGridViewImage.totalGridViews));
				showDialog(StaticConfig.ID_DIALOG_GETIMAGES);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Waits for the page to load, so the dialog covers the loading.
						try {
							new GetGalleryCacheTask().execute().get();
						} catch (Exception e) {
							Log.e(DEBUG_TAG, "ID_DIALOG_GETIMAGES : Exception", e);
						}
						try {
							dismissDialog(StaticConfig.ID_DIALOG_GETIMAGES);
						} catch (IllegalArgumentException e) {
							Log.e(DEBUG_TAG,
									"ID_DIALOG_GETIMAGES : IllegalArgumentException",
									e);
						}
					}

				});
				thread.start();
				AdapterGridViewImage.setButtons();
				imageAdapter.notifyDataSetChanged();
			}
		});
		// Sets the initial button state for the page chosen above.
		AdapterGridViewImage.setButtons();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds one of three indeterminate, cancellable progress dialogs; any other id returns
		// null.
		Dialog dialog = null;
		if (id == StaticConfig.ID_DIALOG_GETIMAGES) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.LOAD_IMAGES));
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setCancelable(true);
		} else if (id == StaticConfig.ID_DIALOG_GETGRID) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.LOAD_EXPAND_GRID));
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setCancelable(true);
		} else if (id == StaticConfig.ID_DIALOG_RECYCLETHUMB) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.RecycleCache));
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setCancelable(true);
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		// Redraws from the shared cache before resuming, so changes to the list or cache made
		// while away appear.
		imageAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void finish() {
		// Gives RESULT_OK only when an item was picked and the list is non-empty, with
		// newIndexPosition and dirHashKey as extras. Every other path, including the home button
		// and a failed load, gives RESULT_CANCELED with an empty intent.
		boolean isCanceled = false;
		if (!onItemClick) {
			isCanceled = true;
		} else {
			if (!AdapterGridViewImage.imageList.isEmpty()) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("newIndexPosition", currentIndex);
				resultIntent.putExtra("dirHashKey",
						AdapterGridViewImage.dirHashKey);
				setResult(Activity.RESULT_OK, resultIntent);
			} else {
				isCanceled = true;
			}
		}
		if (isCanceled) {
			Intent resultIntent = new Intent();
			setResult(Activity.RESULT_CANCELED, resultIntent);
		}
		super.finish();
	}

	/**
	 * Starts a page load without waiting for it or showing a dialog.
	 */
	public void getGalleryCache() {
		new GetGalleryCacheTask().execute();
	}

	/**
	 * Progress values are one-entry maps from list index, as a string, to bitmap; the result is 1
	 * on success and 0 on failure.
	 */
	class GetGalleryCacheTask extends
	AsyncTask<Void, HashMap<String, Bitmap>, Integer> {

		@Override
		protected Integer doInBackground(Void... unused) {
			Integer isOK = Integer.valueOf(0);
			try {
				// Emptying the map first means only the current page's bitmaps are held.
				if (AdapterGridViewImage.cacher == null) {
					AdapterGridViewImage.cacher = new HashMap<String, Bitmap>();
				} else {
					if (!AdapterGridViewImage.cacher.isEmpty()) {
						AdapterGridViewImage.cacher.clear();
					}
				}
				// Rounds the page count up: if MAX_CACHE were 20, 45 images give 45 / 20 + 1 = 3
				// pages, while 40 give exactly 2. An empty list gives 0 pages.
				if ((AdapterGridViewImage.imageList.size() % StaticConfig.MAX_CACHE) > 0) {
					AdapterGridViewImage.totalGridViews = (AdapterGridViewImage.imageList
							.size() / StaticConfig.MAX_CACHE) + 1;
				} else {
					AdapterGridViewImage.totalGridViews = AdapterGridViewImage.imageList
							.size() / StaticConfig.MAX_CACHE;
				}
				AdapterGridViewImage.gridViewMin = AdapterGridViewImage.gridViewPosition
						* StaticConfig.MAX_CACHE;
				// With a single page, any stale position from an earlier, longer list is forced
				// back to 0, and the page starts at the list's start.
				if (AdapterGridViewImage.totalGridViews == 1) {
					AdapterGridViewImage.gridViewPosition = 0;
					AdapterGridViewImage.gridViewMin = 0;
					AdapterGridViewImage.gridViewMax = AdapterGridViewImage.imageList
							.size();
					AdapterGridViewImage.gridViewCount = AdapterGridViewImage.imageList
							.size();
				} else {
					// Trims the last page to the list end: with 45 images and a page size of 20,
					// page 2 gets min 40, max 60 cut to 45, and a count of 45 - 40 = 5.
					AdapterGridViewImage.gridViewMax = AdapterGridViewImage.gridViewMin
							+ StaticConfig.MAX_CACHE;
					AdapterGridViewImage.gridViewCount = StaticConfig.MAX_CACHE;
					if (AdapterGridViewImage.gridViewMax > AdapterGridViewImage.imageList
							.size()) {
						AdapterGridViewImage.gridViewMax = AdapterGridViewImage.imageList
								.size();
						AdapterGridViewImage.gridViewCount = AdapterGridViewImage.imageList
								.size()
								- (AdapterGridViewImage.gridViewPosition * StaticConfig.MAX_CACHE);
					}
				}
				// Each index has its own try, so one failing image is logged and skipped while the
				// rest of the page still loads.
				for (int i = AdapterGridViewImage.gridViewMin; i < AdapterGridViewImage.gridViewMax; i++) {
					try {
						HashMap<String, Bitmap> r = new HashMap<String, Bitmap>();
						Bitmap bmp = null;
						try {
							// Above a grid size of 160, a larger decode is tried in RGB_565, which
							// takes 2 bytes per pixel. If memory runs out, it falls back to the
							// MediaStore thumbnail.
							if (ImageUtil.IMAGE_MAX_SIZE_GV>160){
								try {
									bmp = AdapterGridViewImage.imageList
											.get(i).getSoftReferenceImage(200, Bitmap.Config.RGB_565);
								} catch (OutOfMemoryError e){
									bmp = AdapterGridViewImage.imageList
											.get(i).getSoftReferenceThumbnail(thisActivity,Image.CACHE_MEDIASTORE); 					
								}	
							} else {
								bmp = AdapterGridViewImage.imageList
										.get(i).getSoftReferenceThumbnail(thisActivity,Image.CACHE_MEDIASTORE); 					
							}

						} catch (FileNotFoundException e) {
							Log.e(DEBUG_TAG,
									"doInBackground : FileNotFoundException", e);
						}
						// A missing bitmap is replaced with the bad-file drawable, so every cell
						// in range gets an image.
						if (bmp == null) {
							bmp = ImageUtil.decodeResourceForGridView(
									thisActivity.getResources(), R.drawable.badfile);
						}
						r.put(String.valueOf(i), bmp);
						// Publishing each image on its own lets cells fill in progressively rather
						// than all at the end.
						publishProgress(r);
					} catch (NullPointerException e) {
						Log.e(DEBUG_TAG,
								"doInBackground : Odd NullPointerException", e);
					} catch (final IndexOutOfBoundsException e) {
						Log.e(DEBUG_TAG,
								"doInBackground : Odd Index out of bounds exception",
								e);
					} catch (final RejectedExecutionException e) {
						Log.e(DEBUG_TAG,
								"doInBackground : RejectedExecutionException", e);
					} catch (Exception e) {
						Log.e(DEBUG_TAG, "doInBackground : Odd Exception", e);
					}
				}
				// Reached even if single items failed; only an exception outside the per-item try
				// leaves the result at 0.
				isOK = Integer.valueOf(1);
			} catch (final RuntimeException e) {
				Log.e(DEBUG_TAG, "doInBackground : RuntimeException", e);
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "doInBackground : Odd Exception", e);
			}
			return isOK;
		}

		@Override
		protected void onProgressUpdate(HashMap<String, Bitmap>... r) {
			// The map is only merged if it exists, and the grid is redrawn after each bitmap.
			if (AdapterGridViewImage.cacher != null) {
				AdapterGridViewImage.cacher.putAll(r[0]);
				imageAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Integer isOK) {
			// A failed load closes the activity, yet the title and grid are still updated below.
			if (isOK == 0) {
				finish();
			}
			// The page and page count are final here, also after a refresh from sort, recycle or
			// delete.
			getSupportActionBar().setTitle(String.valueOf(AdapterGridViewImage.gridViewPosition + 1) + " - " + String.valueOf(AdapterGridViewImage.totalGridViews));
			imageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a Sort submenu with size, recycle and nested date and name submenus, plus a
	 * thumbnail-size submenu. Ids 1 to 4 belong to the submenus themselves.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/*
		 * Add items to the action bar if it is present.
		 */
		SubMenu sortSubMenu = menu.addSubMenu(0,1,1,R.string.Sort); 
		sortSubMenu.add(0, SIZE, SIZE, getResources().getString(R.string.Size));
		sortSubMenu.add(0, RECYCLE_THUMBNAILS, RECYCLE_THUMBNAILS, getResources().getString(R.string.RecycleCache));
		SubMenu dateSubSubMenu = sortSubMenu.addSubMenu(0,2,2,R.string.Date); 
		dateSubSubMenu.add(0, DATE_ASCENDING, DATE_ASCENDING, getResources().getString(R.string.DateAscending));
		dateSubSubMenu.add(0, DATE_DESCENDING, DATE_DESCENDING, getResources().getString(R.string.DateDescending));
		dateSubSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		SubMenu nameSubSubMenu = sortSubMenu.addSubMenu(0,3,3,R.string.Name); 
		nameSubSubMenu.add(0, NAME_ASCENDING, NAME_ASCENDING, getResources().getString(R.string.NameAscending));
		nameSubSubMenu.add(0, NAME_DESCENDING, NAME_DESCENDING, getResources().getString(R.string.NameDescending));
		nameSubSubMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		com.actionbarsherlock.view.MenuItem sortSubMenuItem = sortSubMenu.getItem();
		sortSubMenuItem.setIcon(R.drawable.ic_action_sort);
		sortSubMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		SubMenu optionsSubMenu = menu.addSubMenu(0,4,4,R.string.thumbnailSize);
		optionsSubMenu.add(0, LARGE, LARGE, R.string.Large);
		optionsSubMenu.add(0, MEDIUM, MEDIUM, R.string.Medium);
		optionsSubMenu.add(0, SMALL, SMALL, R.string.Small);
		MenuItem itemSize = optionsSubMenu.getItem();
		itemSize.setIcon(R.drawable.ic_action_options);
		itemSize.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences.Editor editor;
		boolean return_value = false;
		switch (item.getItemId()) {
		case NAME_ASCENDING:
			// Sorts the shared list in place, then the adapter refresh reloads the page from the
			// new order.
			Collections.sort(AdapterGridViewImage.imageList,
					Image.NAME_ORDER);
			imageAdapter.refreshGridViewAdapater((ActivityGridView)thisActivity);
			return_value = true;
			break;
		case NAME_DESCENDING:
			Collections.sort(AdapterGridViewImage.imageList,
					Image.NAME_ORDER_DECEND);
			imageAdapter.refreshGridViewAdapater((ActivityGridView)thisActivity);
			return_value = true;
			break;				
		case DATE_ASCENDING:
			// A comparator failure during the date sort is logged, and the grid is refreshed
			// either way.
			try {
				Collections.sort(AdapterGridViewImage.imageList,
						Image.DATE_ORDER);
			} catch (NumberFormatException e) {
				Log.e(DEBUG_TAG,
						"onOptionsItemSelected : NumberFormatException", e);
			} catch (RuntimeException e) {
				Log.e(DEBUG_TAG,
						"onOptionsItemSelected : RuntimeException", e);
			}
			imageAdapter.refreshGridViewAdapater((ActivityGridView)thisActivity);
			return_value = true;
			break;	
		case DATE_DESCENDING:
			try {
				Collections.sort(AdapterGridViewImage.imageList,
						Image.DATE_ORDER_DECEND);
			} catch (NumberFormatException e) {
				Log.e(DEBUG_TAG,
						"onOptionsItemSelected : NumberFormatException", e);
			} catch (RuntimeException e) {
				Log.e(DEBUG_TAG,
						"onOptionsItemSelected : RuntimeException", e);
			}
			imageAdapter.refreshGridViewAdapater((ActivityGridView)thisActivity);
			return_value = true;
			break;
		case SIZE:
			Collections.sort(AdapterGridViewImage.imageList,
					Image.SIZE_ORDER);
			imageAdapter.refreshGridViewAdapater((ActivityGridView)thisActivity);
			return_value = true;
			break;
		// Large, medium and small pass 3, 4 and 5 to the width helper and store the same value as
		// "GallerySize". The toast asks the user to leave and re-enter, because the column count
		// is only set in onCreate.
		case LARGE:
			Toast.makeText(
					thisActivity,
					getResources().getString(R.string.extGalleryAndReenter),
					Toast.LENGTH_LONG).show();
			ImageUtil.getGridViewImageViewWidth(thisActivity,3);
			imageAdapter.notifyDataSetChanged();
			editor = StaticConfig.preferences.edit();
			editor.putInt("GallerySize", 3);
			// commit writes the preference synchronously before the handler returns.
			editor.commit();
			return_value = true;
			break;
		case MEDIUM:
			Toast.makeText(
					thisActivity,
					getResources().getString(R.string.extGalleryAndReenter),
					Toast.LENGTH_LONG).show();
			ImageUtil.getGridViewImageViewWidth(thisActivity,4);
			imageAdapter.notifyDataSetChanged();

			editor = StaticConfig.preferences.edit();
			editor.putInt("GallerySize", 4);
			editor.commit();
			return_value = true;
			break;
		case SMALL:
			Toast.makeText(
					thisActivity,
					getResources().getString(R.string.extGalleryAndReenter),
					Toast.LENGTH_LONG).show();
			ImageUtil.getGridViewImageViewWidth(thisActivity,5);
			imageAdapter.notifyDataSetChanged();
			editor = StaticConfig.preferences.edit();
			editor.putInt("GallerySize", 5);
			editor.commit();
			return_value = true;
			break;	
		case RECYCLE_THUMBNAILS:
			showDialog(StaticConfig.ID_DIALOG_RECYCLETHUMB);
			// Drops each image's cached thumbnail and deletes its MediaStore thumbnail rows,
			// matched on image_id by both the thumb id and the image key. It then restarts at page
			// 0 and reloads. The thread walks a copy, as the UI thread may sort the list meanwhile.
			final ArrayList<Image> images = new ArrayList<Image>(AdapterGridViewImage.imageList);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (int i = 0; i < images.size(); i++) {
							images.get(i).cleanSoftReferenceThumbnail();					
							String tId = images.get(i).getimageThumbID();
							String iId = images.get(i).getImageKey();
							// Deletes MediaStore thumbnail rows by image_id, once for each id that
							// is present; a null id is skipped.
							if (tId!=null) {
								ContentResolver cr = thisActivity.getContentResolver();
								cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id=" + tId, null);
							}
							if (iId!=null) {
								ContentResolver cr = thisActivity.getContentResolver();
								cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id=" + iId, null);
							}
						}
						// Starts again from page 0 after the clearing, then reloads and dismisses
						// the dialog.
						AdapterGridViewImage.gridViewPosition = 0;
						new GetGalleryCacheTask().execute();
						try {
							dismissDialog(StaticConfig.ID_DIALOG_RECYCLETHUMB);
						} catch (IllegalArgumentException e) {
							Log.e(DEBUG_TAG,
									"onOptionsItemSelected : IllegalArgumentException",
									e);
						}
					} catch (NumberFormatException e) {
						Log.e(DEBUG_TAG,
								"onOptionsItemSelected : NumberFormatException", 
								e);
					} catch (RuntimeException e) {
						Log.e(DEBUG_TAG,
								"onOptionsItemSelected : RuntimeException", 
								e);
					}
				}
			});
			thread.start();
			
			// Runs at once, before the worker finishes; the reload started by the worker redraws
			// again later.
			imageAdapter.notifyDataSetChanged();				
			return_value = true;
			break;	    	
		case android.R.id.home:
			// Home/up leaves the same way as back, returning a cancelled result unless a selection
			// was made.
			finish();
			return_value = true;
			break;
		}
		// Ids not handled above fall through to the superclass.
		if (!return_value) {
			return_value = super.onOptionsItemSelected(item);
		}
		return return_value;
	}
}
