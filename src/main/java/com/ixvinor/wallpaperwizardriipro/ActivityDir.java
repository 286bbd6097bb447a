/*
 * Lists the directories held in MainView.dirToPictureImages as a sortable list and opens the
 * chosen one in a grid or a scrolling gallery activity. getDirectories builds the Dir list once
 * and skips paths recorded in the exclude table. After that, the same ArrayList object is sorted,
 * pruned and refilled in place, so the adapter built over it stays in step. A tap refreshes the
 * directory's images on a background thread and starts a viewer with request code 2;
 * onActivityResult then either prunes emptied entries or stores the returned position and key, and
 * finish passes those back to the caller. A long press offers delete, exclude, hide, rename and
 * set-as-default actions on one entry.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.ixvinor.adapter.AdapterGridViewImage;
import com.ixvinor.adapter.ArrayAdapterDir;
import com.ixvinor.database.DirectoryExcludeRecord;
import com.ixvinor.database.DirectoryExcludeTable;
import com.ixvinor.preference.AppLocale;
import com.ixvinor.util.Dir;
import com.ixvinor.util.Image;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityDir extends SherlockActivity {

	/**
	 * Kept for use inside the anonymous listeners, where this names the listener instead of the
	 * activity.
	 */
	private Activity thisActivity = null;
	private ListView dirListView = null;
	/**
	 * Set as soon as any entry is tapped. finish sets a result for the caller only when this is
	 * true, so leaving without a tap sets none.
	 */
	private boolean onItemClick = false;
	/**
	 * Item ids and order values of the sort submenu. They start at 2, above Menu.FIRST, which the
	 * submenu itself uses in onCreateOptionsMenu, so all ids differ.
	 */
	private static final int NAME_ASCENDING = 2;
	private static final int NAME_DESCENDING = 3;
	private static final int DATE_ASCENDING = 4;
	private static final int DATE_DESCENDING = 5;
	/**
	 * The very list handed to dirArrayAdapter. Code changes it in place (sort, remove, clear and
	 * addAll) and then calls notifyDataSetChanged; cleanDirCache sets it to null.
	 */
	private ArrayList<Dir> listDirs = null;
	/**
	 * Only onActivityResult sets this field, from the viewer's result, and finish returns it
	 * together with currentIndex. The tap listener uses a local of the same name and leaves this
	 * field alone.
	 */
	private String dirHashKey = null;
	private int currentIndex = 0;
	private ArrayAdapterDir dirArrayAdapter;
	/**
	 * Exclude table handle. getDirectories replaces it with a newly opened table, the action
	 * dialogs create one when it is null, and finish and onDestroy close it.
	 */
	private DirectoryExcludeTable datasource = null;

	private static final String DEBUG_TAG = ActivityDir.class.getSimpleName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		thisActivity = this;
		/** Use the ActionBarSherlock theme */
		setTheme(R.style.Theme_Sherlock);
		/** Request window feature 9 (action bar overlay) */
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		// Theme and window feature are set before super.onCreate and before setContentView,
		// because window features must be requested before any content is added.
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppLocale.getInstance(thisActivity).setDefaultLocale();
		// The title shows which image source StaticConfig selects.
		if(StaticConfig.useMediastore) {
			getSupportActionBar().setTitle(R.string.Mediastore);	
		} else {
			getSupportActionBar().setTitle(R.string.Directory);
		}
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
		// The orientation is locked only when a setting other than unspecified is configured.
		if(StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);
		}
		try {				
			// Built before the layout is inflated. It reads MainView.dirToPictureImages, so that
			// map must already be filled; if it is null, the NullPointerException is caught below
			// and the activity finishes.
			listDirs = getDirectories();
			// Show UI
			setContentView(R.layout.diractivity);
			if (StaticConfig.fullScreen) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}				
			dirListView = (ListView) findViewById(R.id.dirview);
			dirListView.setBackgroundColor(Color.BLACK);
			dirArrayAdapter = new ArrayAdapterDir(thisActivity, listDirs);
			dirListView.setAdapter(dirArrayAdapter);
			dirListView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					try {
						onItemClick = true;
						// This local shadows the field of the same name, so a tap never changes
						// the field.
						final String dirHashKey = listDirs.get(position).getDirPath();
						// Option 2 asks the user which viewer to use. The thread below still runs,
						// but with option 2 neither launch branch applies, so it only refreshes
						// the images and dismisses the progress dialog.
						if (StaticConfig.galleryOption == 2) {
							selectGalleryDialog(thisActivity, dirHashKey).show();
						}
						thisActivity.showDialog(StaticConfig.ID_DIALOG_UPDATE_DIR_IMAGES);
						Thread thread = new Thread(new Runnable() {
							public void run() {
								// finish() clears the list the ListView shows, so it runs on the UI
								// thread.
								final Runnable finishOnUiThread = new Runnable() {
									public void run() {
										finish();
									}
								};
								// The "All-Images" entry has no single directory to rescan, so
								// only real paths are refreshed.
								if(!dirHashKey.equals("All-Images")) {
									MainView.checkDirForCompleteImageList(thisActivity, dirHashKey);
									if(MainView.dirToPictureImages != null ) {
										if(MainView.dirToPictureImages.containsKey(dirHashKey)) {
											// If the refresh leaves a directory with no images, it
											// is dropped from the shared map and the activity
											// finishes instead of opening an empty viewer.
											if (MainView.dirToPictureImages.get(dirHashKey).isEmpty()) {
												MainView.dirToPictureImages.remove(dirHashKey);
												runOnUiThread(finishOnUiThread);
											}
										}
									}
								}
								// Option 1 opens the grid view and option 0 the scrolling gallery.
								// Both hand over the key and image list through static fields and
								// use request code 2, which onActivityResult handles.
								if (StaticConfig.galleryOption == 1) {
									AdapterGridViewImage.dirHashKey = dirHashKey;
									AdapterGridViewImage.imageList = MainView.dirToPictureImages.get(dirHashKey);
									AdapterGridViewImage.GetTotalGridViews(dirHashKey);
									// A null list means the key is no longer in the map, for
									// example because it was removed just above, so the activity
									// finishes instead.
									if (AdapterGridViewImage.imageList != null) {
										Intent gridViewActivityIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.GRIDVIEW");
										startActivityForResult(gridViewActivityIntent, 2);
									} else {
										runOnUiThread(finishOnUiThread);
									}
								} else if (StaticConfig.galleryOption == 0) {
									ActivityGallery.dirHashKey = dirHashKey;
									ActivityGallery.imageList = MainView.dirToPictureImages.get(dirHashKey);
									if (ActivityGallery.imageList != null) {
										Intent galleryActivityIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.GALLERY");
										startActivityForResult(galleryActivityIntent, 2);
									} else {
										runOnUiThread(finishOnUiThread);
									}
								}
								// dismissDialog throws IllegalArgumentException when no dialog
								// with that id has been shown through showDialog; here that is
								// only logged.
								try {
									dismissDialog(StaticConfig.ID_DIALOG_UPDATE_DIR_IMAGES);
								} catch (IllegalArgumentException e) {
									Log.e(DEBUG_TAG, "IllegalArgumentException", e);
								}
							}
						});
						thread.start();
					} catch (NullPointerException e) {
						Log.e(DEBUG_TAG, "NullPointerException", e);				
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "IllegalArgumentException", e);
					}
				}
			});
			dirListView.setLongClickable(true);
			// Returning true consumes the long press, so no tap is delivered for the same touch.
			dirListView.setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					AlertDialog alertDialog = createDirActionDialog(position);
					alertDialog.show();
					return true;
				}
			});
		} catch (IllegalStateException e) {
			Log.e(DEBUG_TAG, "IllegalStateException", e);
			finish();
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "OutOfMemoryError", e);
			finish();				
		} catch (IndexOutOfBoundsException e) {
			Log.e(DEBUG_TAG, "IndexOutOfBoundsException", e);
			finish();
		} catch (ActivityNotFoundException e) {
			Log.e(DEBUG_TAG, "ActivityNotFoundException", e);
			finish();
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "NullPointerException", e);
			finish();
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "RuntimeException", e);
			finish();
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Exception", e);
			finish();				
		}
	}

	@Override
	protected ProgressDialog onCreateDialog(int id) {
		ProgressDialog loadingDialog = new ProgressDialog(this);
		if (id == StaticConfig.ID_DIALOG_RETURNGALLERY) {
			loadingDialog.setMessage(getResources().getString(R.string.GALLERY_SELECT_MSG));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
		} else if (id == StaticConfig.ID_DIALOG_UPDATE_DIR_IMAGES){
			loadingDialog.setMessage(getResources().getString(R.string.UPDATE_DIR_IMAGES));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
		}
		return loadingDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled viewer may have removed images, so entries whose count fell to zero are
		// dropped. For example, counts [3, 0, 0, 5] become [3, 5]: the index steps back after each
		// removal, so the second 0 is also checked.
		if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 2:
				for (int i=0; i < listDirs.size(); i++) {
					if (listDirs.get(i).getFileCount() <= 0) {
						listDirs.remove(i);
						// Stay on this index, the next entry has moved into it
						i--;
					}
				}
				dirArrayAdapter.notifyDataSetChanged();
				AdapterGridViewImage.cleanCacheImages(true);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2:
				// The viewer passed back its position and directory key, and they are copied into
				// the fields so finish returns them to this activity's caller. Without extras,
				// dirHashKey stays null and finish reports RESULT_CANCELED.
				Bundle extras = data.getExtras();
				if (extras != null) {
					currentIndex = extras.getInt("newIndexPosition");
					dirHashKey = extras.getString("dirHashKey");
					AdapterGridViewImage.cleanCacheImages(true);
				}
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void finish() {
		// The table is closed and the Dir objects are dropped before the result is set. A
		// NullPointerException here is only logged, so the activity still finishes.
		try {
			if (datasource != null) {
				datasource.close();
			}
			cleanDirCache();
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "finish : dirArrayAdapter.cleanCacheImages", e);
		}
		// A result is set only after a tap: RESULT_OK carries the key and position, and
		// RESULT_CANCELED carries an empty intent.
		if (onItemClick == true) {
			if (dirHashKey == null) {
				Intent resultIntent = new Intent();
				setResult(RESULT_CANCELED, resultIntent);
			} else {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("newIndexPosition", currentIndex);
				resultIntent.putExtra("dirHashKey", dirHashKey);
				setResult(RESULT_OK, resultIntent);
			}
		}
		super.finish();
	}

	/** Create the menu at the upper right hand side of the screen */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.dirview_menu, menu);
	  //Sorting menu
		SubMenu sortSubMenu = menu.addSubMenu(Menu.NONE, Menu.FIRST, 1, R.string.Sort);
		//Menu items
		sortSubMenu.add(0, NAME_ASCENDING, NAME_ASCENDING, R.string.NameAscending);
		sortSubMenu.add(0, NAME_DESCENDING, NAME_DESCENDING, R.string.NameDescending);
		sortSubMenu.add(0, DATE_ASCENDING, DATE_ASCENDING, R.string.DateAscending);
		sortSubMenu.add(0, DATE_DESCENDING, DATE_DESCENDING, R.string.DateDescending);
		//Menu item to show the menu on the ActionBar (upper right end of the screen)
		com.actionbarsherlock.view.MenuItem sortSubMenuItem = sortSubMenu.getItem();
		sortSubMenuItem.setIcon(R.drawable.ic_action_sort);
		// SHOW_AS_ACTION_ALWAYS keeps the sort icon in the action bar rather than in the overflow
		// menu.
		sortSubMenuItem.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	/** Handle the menu item clicks */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean return_value = false;
		switch (item.getItemId()) {
			case NAME_ASCENDING:
				// Each sort reorders listDirs itself, and notifyDataSetChanged then redraws the
				// rows in the new order.
				Collections.sort(listDirs, Dir.NAME_ORDER);
				dirArrayAdapter.notifyDataSetChanged();
				return_value = true;
				break;
			case NAME_DESCENDING:
				Collections.sort(listDirs, Dir.NAME_ORDER_DECEND);
				dirArrayAdapter.notifyDataSetChanged();
				return_value = true;
				break;
			case DATE_ASCENDING:
				// The date comparators may throw. The error is logged and the adapter is still
				// notified, so the list shows whatever order the sort left.
				try {
					Collections.sort(listDirs, Dir.DATE_ORDER);
				} catch (NumberFormatException e) {
					Log.e(DEBUG_TAG, "onOptionsItemSelected : NumberFormatException", e);				
				} catch (RuntimeException e) {
					Log.e(DEBUG_TAG, "onOptionsItemSelected : RuntimeException", e);
				}
				dirArrayAdapter.notifyDataSetChanged();
				return_value = true;
				break;
			case DATE_DESCENDING:
				try {
					Collections.sort(listDirs, Dir.DATE_ORDER_DECEND);
				} catch (NumberFormatException e) {
					Log.e(DEBUG_TAG, "onOptionsItemSelected : NumberFormatException", e);				
				} catch (RuntimeException e) {
					Log.e(DEBUG_TAG, "onOptionsItemSelected : RuntimeException", e);
				}
				dirArrayAdapter.notifyDataSetChanged();
				return_value = true;
				break;
			case android.R.id.home:
				// The Up arrow goes through the overridden finish, so the table is closed and the
				// Dir cache cleaned, just as on any other exit.
				finish();
				return_value = true;
				break;
			case R.id.showExcluded:
				try {
					// Show Excluded empties the whole exclude table, so every directory excluded
					// before is listed again. The table is closed, as getDirectories then replaces
					// datasource with a newly opened one.
					if(datasource == null) {
						datasource = new DirectoryExcludeTable(StaticConfig.cachePath);
					}
					if(datasource != null) {
						datasource.open();
						datasource.truncate();
						datasource.close();
						// The list is refilled in place rather than reassigned, because
						// dirArrayAdapter holds this exact list object.
						listDirs.clear();
						listDirs.addAll(getDirectories());
						dirArrayAdapter.notifyDataSetChanged();
					}
				} catch (SQLiteException e) {
					Log.e(DEBUG_TAG, "onOptionsItemSelected : SQLiteException", e);				
				} catch (IndexOutOfBoundsException e) {
				}
				return_value = true;
				break;
			default:
				return_value = super.onOptionsItemSelected(item);
				break;
		}
		return return_value;
	}

	/** Create the Dir objects for each directory */
	private ArrayList<Dir> getDirectories() {
		// This local list shadows the field; each caller decides whether to assign it or copy it
		// into the existing list.
		ArrayList<Dir> listDirs = new ArrayList<Dir>();
		// Each call opens a new table and stores it in datasource, where it stays open after the
		// loop.
		datasource = new DirectoryExcludeTable(StaticConfig.cachePath);
		datasource.open();
		for (String key : MainView.dirToPictureImages.keySet()) {
			try {
				if(datasource != null) {
					// A directory is skipped only when a valid record exists whose directory
					// equals the key exactly. On a database or index error the directory is listed
					// as usual.
					DirectoryExcludeRecord newDirectoryExcludeRecord = datasource.selectUnique(key);
					if(newDirectoryExcludeRecord.isValid()) {
						if (newDirectoryExcludeRecord.getDirectory().equals(key)) {
							continue;
						}
					}
				}
			} catch (SQLiteException e) {
				Log.e(DEBUG_TAG, "onOptionsItemSelected : SQLiteException", e);				
			} catch (IndexOutOfBoundsException e) {
			}
			String dirPath = key;
			// The name is the last path segment: "/sdcard/DCIM/Camera" splits to ["", "sdcard",
			// "DCIM", "Camera"], giving "Camera". split drops trailing empty strings, so a
			// trailing separator gives the same name.
			String[] dirNameTmp = dirPath.split(File.separator);
			String dirName = dirNameTmp[dirNameTmp.length - 1];
			File fileTmp = new File(dirPath);
			// File.lastModified returns 0 for a path that does not exist, such as the "All-Images"
			// key.
			long date = fileTmp.lastModified();
			Dir dirTmp = new Dir(dirName, dirPath, MainView.dirToPictureImages.get(key), date);
			// A real directory is listed only if it has at least one file and a name other than
			// "tmpUnknown". "All-Images" is handled below and is listed whenever
			// showAllImagesAsDir is set, even when it is empty.
			if (dirTmp.getFileCount() > 0) {
				if (!dirTmp.getDirName().equals("tmpUnknown")) {
					if (!key.equals("All-Images")) {
						listDirs.add(dirTmp);
					}
				}
			}
			if (key.equals("All-Images")) {
				if (StaticConfig.showAllImagesAsDir) listDirs.add(dirTmp);
			}
		}
		// Uses Dir's natural ordering, which gives the order shown before any sort is chosen from
		// the menu.
		Collections.sort(listDirs);
		return listDirs;
	}

	/**
	 * Each Dir is invalidated before the list is dropped. Afterwards listDirs is null, so any code
	 * that runs after this meets a null list.
	 */
	public void cleanDirCache() {
		if (listDirs != null) {
			for (int i = 0; i < listDirs.size(); i++) {
				listDirs.get(i).invalidate();
			}
			listDirs.clear();
			listDirs = null;
		}
	}

	/**
	 * Static and given the activity, so the viewer started from here sends its result to that
	 * activity with request code 2.
	 */
	public static Dialog selectGalleryDialog(final Activity activity, final String dirHashKey) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.galleryselection_dialog);
		dialog.setTitle(activity.getResources().getString(R.string.SelectGalleryType));
		final CheckBox neverAgainCheckBoxScroll = (CheckBox)dialog.findViewById(R.id.setAsDefaultCheckBoxScroll);
		// Checking the box sets StaticConfig.galleryDefault; either button clears the flag again
		// after using it.
		neverAgainCheckBoxScroll.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				if (((CheckBox)v).isChecked()) {
					StaticConfig.galleryDefault = true;
				}
			}
		});
		final Button btnGalleryPage = (Button) dialog.findViewById(R.id.btnGalleryPage);
		btnGalleryPage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With the box checked, the choice is saved as "listGalleryOption" "1", the same
				// value the tap handler's galleryOption check uses for the grid.
				if (StaticConfig.galleryDefault == true) {
					SharedPreferences.Editor editor = StaticConfig.preferences.edit();
					editor.putString("listGalleryOption", "1");
					editor.commit();
				}
				StaticConfig.galleryDefault = false;
				AdapterGridViewImage.dirHashKey = dirHashKey;
				AdapterGridViewImage.imageList = MainView.dirToPictureImages.get(dirHashKey);
				AdapterGridViewImage.GetTotalGridViews(dirHashKey);
				Intent gridViewActivityIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.GRIDVIEW");
				activity.startActivityForResult(gridViewActivityIntent, 2);
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");		
				}
			}
		});
		final Button btnGalleryScroll = (Button)dialog.findViewById(R.id.btnGalleryScroll);
		btnGalleryScroll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Same flow for the scrolling gallery, saved as "0". Unlike the grid button, this
				// one checks the image list and shows a toast when it is missing.
				if (StaticConfig.galleryDefault == true) {
					SharedPreferences.Editor editor = StaticConfig.preferences.edit();
					editor.putString("listGalleryOption", "0");
					editor.commit();
				}
				StaticConfig.galleryDefault = false;
				ActivityGallery.dirHashKey = dirHashKey;
				ActivityGallery.imageList = MainView.dirToPictureImages.get(dirHashKey);
				if (ActivityGallery.imageList != null) {
					Intent galleryActivityIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.GALLERY");
					activity.startActivityForResult(galleryActivityIntent, 2);
				} else {
					Toast.makeText(activity.getApplicationContext(), "Internal Error", Toast.LENGTH_SHORT).show();
				}
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");					
				}
			}
		});
		return dialog;
	}

	private AlertDialog createDirActionDialog(final int position) {
		// The items appear in this order. onClick matches the tapped item by comparing its text
		// with the same resource strings.
		final CharSequence[] items = {
				getResources().getString(R.string.delete),
				getResources().getString(R.string.exclude),
				getResources().getString(R.string.hide),
				getResources().getString(R.string.rename),
				getResources().getString(R.string.SetAsDefault)};
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		builder.setTitle(listDirs.get(position).getDirName());
		// The dialog icon is the first image of the directory. "All-Images" may be listed empty.
		if (!listDirs.get(position).getImages().isEmpty()) {
			builder.setIcon(listDirs.get(position).getImages().get(0).getDrawable(thisActivity, Image.CACHE_MEDIASTORE));
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getResources().getString(R.string.delete))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
					builder.setTitle(getResources().getString(R.string.delete));
					builder.setIcon(R.drawable.warning);
					builder.setMessage(getResources().getString(R.string.delete) + " " + listDirs.get(position).getDirName()+"?")
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Dir.delete reports success as a boolean. Only on success is the
								// entry removed and the list redrawn; otherwise a failure toast is
								// shown.
								if (listDirs.get(position).delete(thisActivity)) {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.dirDeleted), Toast.LENGTH_SHORT).show();
									listDirs.remove(position);
									dirArrayAdapter.notifyDataSetChanged();
								} else {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.dirNotDeleted), Toast.LENGTH_SHORT).show();
								}
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (items[item].equals(getResources().getString(R.string.exclude))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
					builder.setTitle(getResources().getString(R.string.exclude));
					builder.setIcon(R.drawable.warning);
					builder.setMessage(getResources().getString(R.string.excludeMessage) + " " + getResources().getString(R.string.exclude) +"?")
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						// Exclude writes the path into the table that getDirectories checks, so
						// the directory stays out of the list on later visits until Show Excluded
						// empties the table.
						public void onClick(DialogInterface dialog, int id) {
							try {
								if(datasource == null) {
										datasource = new DirectoryExcludeTable(StaticConfig.cachePath);
								}
								if(datasource != null) {
									datasource.open();
									DirectoryExcludeRecord newDirectoryExludeRecord = new DirectoryExcludeRecord();
									newDirectoryExludeRecord.setDirectory(listDirs.get(position).getDirPath());
									newDirectoryExludeRecord.setExclude("exclude");
									// A result other than -1 counts as a successful insert; only
									// then is the entry removed.
									if(datasource.insert(newDirectoryExludeRecord) != -1) {
										// The name is read before the removal, because after
										// remove the same position points at the next entry.
										String excludedDirName = listDirs.get(position).getDirName();
										listDirs.remove(position);
										dirArrayAdapter.notifyDataSetChanged();
										Toast.makeText(getApplicationContext(), 
												getResources().getString(R.string.dirExcluded) + " '" + excludedDirName + "'", 
												Toast.LENGTH_SHORT).show();
									}
								}
							} catch (SQLiteException e) {
								Log.e(DEBUG_TAG, "createDirActionDialog : SQLiteException", e);				
							} catch (IndexOutOfBoundsException e) {
							}
						}
					}).setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
				} else if (items[item].equals(getResources().getString(R.string.hide))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
					builder.setTitle(getResources().getString(R.string.hide));
					builder.setIcon(R.drawable.warning);
					builder.setMessage(getResources().getString(R.string.hideMessage) + " " + getResources().getString(R.string.hide) +"?")
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								// Hide first creates a .nomedia file in the directory, a marker
								// that makes the Android media scanner skip it. It then records
								// the directory in the exclude table as Exclude does. An
								// IOException from creating the file skips the table step and
								// shows the failure toast.
								File dir = new File(listDirs.get(position).getDirPath());
								File nomedia = new File(dir, ".nomedia");
								nomedia.createNewFile();
								try {
									if(datasource == null) {
										datasource = new DirectoryExcludeTable(StaticConfig.cachePath);
									}
									if(datasource != null) {
										datasource.open();
										DirectoryExcludeRecord newDirectoryExludeRecord = new DirectoryExcludeRecord();
										newDirectoryExludeRecord.setDirectory(listDirs.get(position).getDirPath());
										newDirectoryExludeRecord.setExclude("exclude");
										if(datasource.insert(newDirectoryExludeRecord) != -1) {
											listDirs.remove(position);
											dirArrayAdapter.notifyDataSetChanged();
										}
										datasource.close();
									}
								} catch (SQLiteException e) {
									Log.e(DEBUG_TAG, "createDirActionDialog : SQLiteException", e);				
								} catch (IndexOutOfBoundsException e) {
								}
								// This toast appears once the file step has succeeded, whatever
								// the table insert returned.
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.dirExcluded), Toast.LENGTH_SHORT).show();
							} catch (IOException e) {
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.dirNotExcluded), Toast.LENGTH_SHORT).show();
							}
						}
					}).setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (items[item].equals(getResources().getString(R.string.rename))) {
					final Dialog renameDialog = new Dialog(thisActivity);
					renameDialog.setContentView(R.layout.inputname_dialog);
					renameDialog.setTitle(getResources().getString(R.string.rename));
					final EditText inputNameEditText = (EditText)renameDialog.findViewById(R.id.inputNameEditText);
					final Button btnFilenameSave = (Button)renameDialog.findViewById(R.id.btnSave);
					btnFilenameSave.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// An empty name is refused with a toast, and the dialog stays open for
							// another try.
							if (TextUtils.isEmpty(inputNameEditText.getText())) {
								Toast.makeText(thisActivity, thisActivity.getResources().getString(R.string.enterFilename), Toast.LENGTH_SHORT).show();
							} else {
								String oldDirPath = listDirs.get(position).getDirPath();
								File dir = new File(oldDirPath);
								// The new path keeps the parent: "/sdcard/Pictures/Old" with "New"
								// entered becomes "/sdcard/Pictures/New".
								String newDirPath = dir.getParent() + File.separator + inputNameEditText.getText().toString();
								File dirPath = new File(newDirPath);
								if (dir.renameTo(dirPath)) {
									listDirs.get(position).setDirName(inputNameEditText.getText().toString());
									listDirs.get(position).setDirPath(newDirPath);
									String[] imagesToScan = dirPath.list();
									ArrayList<Image> newImages = new ArrayList<Image>();
									for (int i = 0; i < imagesToScan.length; i++) {
										Image image = new Image();
										image.setImageUri(Uri.parse("file://" + newDirPath + File.separator + imagesToScan[i]));
										newImages.add(image);
										imagesToScan[i] = newDirPath + File.separator + imagesToScan[i]; 
										sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, image.getImageUri()));
									}
									// The old MediaStore references are deleted and the map entry
									// moves from the old key to the new path, so later taps find
									// the new image list.
									for (Image deleteImage : MainView.dirToPictureImages.get(oldDirPath)) {
										deleteImage.deleteMediaStoreReference(thisActivity);
									}
									listDirs.get(position).getImages().clear();
									MainView.dirToPictureImages.remove(oldDirPath);
									MainView.dirToPictureImages.put(newDirPath, newImages);
									listDirs.get(position).setImages(newImages);							
									MediaScannerConnection.scanFile(getApplicationContext(), imagesToScan, null,
											new MediaScannerConnection.OnScanCompletedListener() {
										public void onScanCompleted(String path, Uri uri) {
										}
									});
								} else {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.renameFailed), Toast.LENGTH_SHORT).show();
								}
								// The adapter is notified and the dialog closed whether the rename
								// succeeded or failed.
								dirArrayAdapter.notifyDataSetChanged();
								try {
									renameDialog.dismiss();
								} catch (IllegalArgumentException e) {
									Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");		
								}
							}
						}
					});
					final Button btnFilenameCancel = (Button)renameDialog.findViewById(R.id.btnCancel);
					btnFilenameCancel.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								renameDialog.dismiss();
							} catch (IllegalArgumentException e) {
								Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");		
							}
						}
					});
					renameDialog.show();
				} else if (items[item].equals(getResources().getString(R.string.SetAsDefault))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
					builder.setTitle(getResources().getString(R.string.SetAsDefault));
					builder.setIcon(R.drawable.checkmark);
					builder.setMessage(getResources().getString(R.string.DefaultDirectoryText) + ". '" + listDirs.get(position).getDirName() + "' " + getResources().getString(R.string.SetAsDefault) +"?")
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The directory path is stored in the default shared preferences
								// under the key "listDirs".
								SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(thisActivity).edit();
								editor.putString("listDirs", listDirs.get(position).getDirPath());
								editor.commit();
								Toast.makeText(getApplicationContext(), getResources().getString(R.string.DefaultDirectory) + " '" + listDirs.get(position).getDirName() + "'", Toast.LENGTH_SHORT).show();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		return builder.create();
	}
	
	@Override
	protected void onDestroy() {
		// The table is closed here as well, which covers the activity being destroyed without
		// going through finish.
		if (datasource != null) {
			datasource.close();
		}
		super.onDestroy();
	}
}
