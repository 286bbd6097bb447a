/*
 * Keeps the image viewer's state in static fields and supplies the operations that fill, browse
 * and edit it. Image lists come either from the Android MediaStore or from walking storage folders
 * (getImageList). makeDirToPictureImages groups allPictures by folder into dirToPictureImages, and
 * checkDirForCompleteImageList reconciles one folder's list with the files on disk. setImageList
 * copies a chosen list into currentImages; nextImage and previousImage move currentImageIndex
 * around it, and setImageInImageView decodes and shows the image or a placeholder. The edit
 * methods render a bitmap, write it to one shared cached PNG and record its Uri in
 * imageProcessedUri; cleanup later drops that entry from the browsed list.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvinor.util.Dir;
import com.ixvinor.util.Image;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.StorageOptions;
import com.ixvinor.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Every member is static, so this state lasts as long as the process and is shared by every
 * caller; the index fields and the lists must be kept consistent with each other by whoever
 * changes them.
 */
public class MainView {

	private final static String DEBUG_TAG = MainView.class.getSimpleName();
	/**
	 * Looked up from the activity on the first setImageInImageView call and reused afterwards;
	 * setBadFile and setNoImagesAvailable draw their placeholders into these same views.
	 */
	public static ImageView iv = null;
	public static RelativeLayout rl = null;

	/**
	 * Maps a folder key, as returned by Image.getDir, to that folder's images.
	 * makeDirToPictureImages rebuilds it, and the extra key "All-Images" holds the allPictures
	 * list object itself, so changes through either reference show in both.
	 */
	public static HashMap<String, ArrayList<Image>> dirToPictureImages = null;
	/**
	 * Must be filled before makeDirToPictureImages runs, since that method reads it to build the
	 * folder map.
	 */
	public static ArrayList<Image> allPictures = null;

	/**
	 * The list being browsed. setImageList empties and refills this same object instead of
	 * replacing it, so any code holding a reference to it sees the new contents.
	 */
	public static ArrayList<Image> currentImages = null;
	public static ArrayList<Image> dirImages = null;

	/**
	 * While imagesAvailable is true this stays within 0..lastImageIndex; navigation wraps at both
	 * ends instead of leaving that range.
	 */
	public static int currentImageIndex = 0;
	public static int dirImageIndex = 0;

	/**
	 * numberUris counts usable images and lastImageIndex is normally numberUris - 1.
	 * totalNumberUris keeps the raw row count of the last MediaStore scan, or the list size on the
	 * folder paths.
	 */
	public static int numberUris = 0;
	public static int totalNumberUris = 0;
	public static int lastImageIndex = 0;
	public static int lastThumbnailIndex = 0;
	public static int imageHeight = 0;

	/**
	 * Uri of the most recent processed PNG, or null after a failed edit or after cleanup removed
	 * its entry.
	 */
	public static Uri imageProcessedUri = null;

	/**
	 * Gates navigation: while false, nextImage and previousImage only show a toast.
	 */
	private static boolean imagesAvailable = false;
	/**
	 * Starts true and is only ever set to false in this class, when a storage check finds the
	 * media unmounted.
	 */
	private static boolean mediaMounted = true;
	/**
	 * Set by setBadFile and reset at the start of each setImageInImageView call, so it describes
	 * only the last attempt to show an image.
	 */
	private static boolean badImage = false;
	/**
	 * Set while makeDirToPictureImages runs and cleared in its finally block.
	 */
	private static boolean calledMakeDir = false;

	public final static boolean imagesAvailable() {
		return imagesAvailable;
	}

	/**
	 * Linear search by filename in one folder's list; returns the first matching index. Example: a
	 * folder list [a.jpg, b.jpg] and "b.jpg" give 1. A null map, null argument, unknown folder or
	 * no match gives -1.
	 */
	public final static int findImagePosition( String dir, String filename ) {
		int position = -1;

		if ( dirToPictureImages == null || dir == null || filename == null ) {
			return position;
		}

		final ArrayList<Image> images = dirToPictureImages.get( dir );
		if ( images == null ) {
			return position;
		}

		for ( int i = 0; i < images.size(); i++ ) {
			if ( images.get( i ).getFilename().equals( filename ) ) {
				position = i;
				break;
			}
		}

		return position;
	}

	public final static boolean mediaMounted() {
		return mediaMounted;
	}

	public final static boolean badImage() {
		return badImage;
	}

	/**
	 * Advances with wrap-around: with lastImageIndex 4, index 4 goes to 0, any lower index goes up
	 * by one. The view is then refreshed.
	 */
	public static void nextImage( Activity activityRef ) {
		if ( imagesAvailable ) {
			if ( currentImageIndex == lastImageIndex ) {
				currentImageIndex = 0;
			}
			else {
				currentImageIndex++;
			}
			setImageInImageView( activityRef );
		}
		else {
			Toast.makeText( activityRef.getApplicationContext(),
					activityRef.getResources().getString( R.string.NoImages ),
					Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Steps back with wrap-around: index 0 jumps to lastImageIndex, any other index goes down by
	 * one.
	 */
	public static void previousImage( Activity activityRef ) {
		if ( imagesAvailable ) {
			if ( currentImageIndex == 0 ) {
				currentImageIndex = lastImageIndex;
			}
			else {
				currentImageIndex--;
			}
			setImageInImageView( activityRef );
		}
		else {
			Toast.makeText( activityRef.getApplicationContext(),
					activityRef.getResources().getString( R.string.NoImages ),
					Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Returns null instead of throwing when the list is missing or empty or the index is past its
	 * end.
	 */
	public static Image getCurrentImage() {
		Image image = null;
		try {
			// A negative index passes this check; get then throws IndexOutOfBoundsException, which
			// is caught below, so the result is still null.
			if ( currentImages != null && currentImages.size() > 0
					&& currentImageIndex < currentImages.size() ) {
				image = currentImages.get( currentImageIndex );
			}
		}
		catch ( IndexOutOfBoundsException ioobe ) {
			Log.e( DEBUG_TAG, "IndexOutOfBoundsException : getCurrentImage",
					ioobe );
		}
		catch ( NullPointerException npe ) {
			Log.e( DEBUG_TAG, "NullPointerException : getCurrentImage", npe );
		}
		return image;
	}

	/**
	 * Replaces the contents of currentImages with those of value and updates the counters from its
	 * size; the index is kept where possible so a refresh does not jump back to the start.
	 */
	public static void setImageList( ArrayList<Image> value ) {
		if ( currentImages != null ) {
			currentImages.clear();
		}
		else {
			currentImages = new ArrayList<Image>();
		}

		// The list is emptied before this check, so on unmounted storage currentImages stays empty
		// and imagesAvailable becomes false.
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
			numberUris = value.size();

			if ( numberUris != 0 ) {
				lastImageIndex = numberUris - 1;

				// The position survives when it still fits. Example: index 7 with a new list of 5
				// gives lastImageIndex 4, so the index resets to 0; index 3 would be kept.
				if ( currentImageIndex > lastImageIndex ) {
					currentImageIndex = 0;
				}

				for ( int i = 0; i < value.size(); i++ ) {
					currentImages.add( value.get( i ) );
				}
				imagesAvailable = true;
			}
			else {
				imagesAvailable = false;
			}
		}
		else {
			// numberUris keeps its previous value on this path; only lastImageIndex and the flags
			// change.
			lastImageIndex = 0;
			mediaMounted = false;
			imagesAvailable = false;
		}
	}

	/**
	 * Returns the number of rows the MediaStore reports for external images, or 0 when the query
	 * fails.
	 */
	public static int getNumberImages( Activity activityRef ) {
		int count = 0;
		Uri contenturi = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		final String[] proj = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };

		try {
			Cursor mImageCursor = activityRef.managedQuery( contenturi, proj,
					null, null, null );
			// Only checks that the DATA column exists; a missing column throws
			// IllegalArgumentException, caught below, so the count is 0.
			mImageCursor
					.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
			count = mImageCursor.getCount();
		}
		catch ( java.lang.IllegalArgumentException iae ) {
			Log.e( DEBUG_TAG, "IllegalArgumentException", iae );
		}
		catch ( java.lang.IllegalStateException ise ) {
			Log.e( DEBUG_TAG, "IllegalStateException", ise );
		}
		return count;
	}

	/**
	 * Builds a full image list in one of two ways, chosen by StaticConfig.useMediastore: from
	 * MediaStore rows, sorted by date, or by walking storage roots with Dir.findImages. Both paths
	 * update the shared counters in different ways, shown below, and the result is returned for
	 * the caller to pass to setImageList or store elsewhere.
	 */
	public static ArrayList<Image> getImageList( Activity activityRef )
			throws IOException {

		ArrayList<Image> images = new ArrayList<Image>();
		if ( StaticConfig.useMediastore ) {
			// Results are gathered in locals and copied to the shared fields only at the end, so
			// the globals can be left alone when a default folder is set.
			int local_numberUris = 0;
			int local_totalNumberUris = 0;
			int local_lastImageIndex = 0;
			int local_currentImageIndex = 0;
			try {
				if ( !imagesAvailable && !images.isEmpty() ) {
					images.clear();
				}

				String state = Environment.getExternalStorageState();
				if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
					// These same string values are passed as the last two constructor arguments of
					// every Image built on this path.
					String width = "-3";
					String heigth = "-3";

					Uri contenturi = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

					final String[] proj = { MediaStore.Images.Media._ID,
							MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.DATE_TAKEN,
							MediaStore.Images.Media.DATE_ADDED,
							MediaStore.Images.Media.DATE_MODIFIED,
							MediaStore.Images.Media.DISPLAY_NAME,
							MediaStore.Images.Media.MIME_TYPE,
							MediaStore.Images.Media.SIZE,
							MediaStore.Images.Media.TITLE,
							MediaStore.Images.Media.DESCRIPTION,
							MediaStore.Images.Media.LATITUDE,
							MediaStore.Images.Media.LONGITUDE,
							MediaStore.Images.Media.ORIENTATION,
							MediaStore.Images.Media.MINI_THUMB_MAGIC };

					// A managed cursor, tied to the activity's lifecycle, so it is not closed
					// here.
					final Cursor mImageCursor = activityRef.managedQuery(
							contenturi, proj, null, null, null );
					// Any of these lookups throws IllegalArgumentException when the column is
					// absent; the handler below clears imagesAvailable and the method returns an
					// empty list.
					final int columnIndexImageKey = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media._ID );
					final int columnIndexData = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
					final int columnIndexDate_Taken = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.DATE_TAKEN );
					final int columnIndexDate_Added = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.DATE_ADDED );
					final int columnIndexDate_Modified = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.DATE_MODIFIED );
					final int columnIndexDisplay_Name = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.DISPLAY_NAME );
					final int columnIndexMime_Type = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.MIME_TYPE );
					final int columnIndexSize = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.SIZE );
					final int columnIndexTitle = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.TITLE );
					final int columnIndexDescription = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.DESCRIPTION );
					final int columnIndexLatitude = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.LATITUDE );
					final int columnIndexLongitude = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.LONGITUDE );
					final int columnIndexOrientation = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.ORIENTATION );
					final int columnIndexMINI_THUMB_MAGIC = mImageCursor
							.getColumnIndexOrThrow( MediaStore.Images.Media.MINI_THUMB_MAGIC );

					// local_numberUris starts at the row count and drops by one for each skipped
					// row, while local_totalNumberUris keeps the raw count and bounds the loop.
					// Example: 10 rows with 2 skipped give numberUris 8, lastImageIndex 7 and
					// totalNumberUris 10.
					local_numberUris = mImageCursor.getCount();
					local_totalNumberUris = mImageCursor.getCount();

					// Frame 2 of the current stack trace is the method that called getImageList,
					// so the log records the caller's position, not this one.
					String debugMsg = ""
							+ Thread.currentThread().getStackTrace()[2]
									.getLineNumber()
							+ " "
							+ "Media store image count = " + local_numberUris;
					Log.s( DEBUG_TAG, debugMsg, Thread.currentThread()
							.getStackTrace()[2].getLineNumber() );
					if ( local_numberUris != 0 ) {
						// The loop runs over every raw row; skipped rows lower only
						// local_numberUris, so the list size and local_numberUris stay equal.
						for ( int i = 0; i < local_totalNumberUris; i++ ) {
							mImageCursor.moveToPosition( i );

							final String imageKey = mImageCursor
									.getString( columnIndexImageKey );

							final String realPath = mImageCursor
									.getString( columnIndexData );

							final String date_taken = mImageCursor
									.getString( columnIndexDate_Taken );

							final String date_added = mImageCursor
									.getString( columnIndexDate_Added );

							final String date_modified = mImageCursor
									.getString( columnIndexDate_Modified );

							final String display_name = mImageCursor
									.getString( columnIndexDisplay_Name );

							final String mime_type = mImageCursor
									.getString( columnIndexMime_Type );

							final String size = mImageCursor
									.getString( columnIndexSize );

							final String title = mImageCursor
									.getString( columnIndexTitle );

							final String description = mImageCursor
									.getString( columnIndexDescription );

							final String latitude = mImageCursor
									.getString( columnIndexLatitude );

							final String longitude = mImageCursor
									.getString( columnIndexLongitude );

							final String orientation = mImageCursor
									.getString( columnIndexOrientation );

							final String imageThumbID = mImageCursor
									.getString( columnIndexMINI_THUMB_MAGIC );

							// Rows with a null or empty DATA path cannot be turned into a file Uri
							// and are counted as skipped.
							if ( realPath != null && realPath.length() > 0 ) {
								// Bad data in the media store may cause a
								// NullPointerException; skip such entries
								try {
									// The same file Uri is passed for both Uri arguments of the
									// constructor.
									Uri imageUri = Uri.parse( "file://"
											+ realPath );

									Image image = new Image( imageKey,
											imageUri, imageUri, imageThumbID,
											date_taken, date_added,
											date_modified, display_name,
											mime_type, size, title,
											description, latitude, longitude,
											orientation, width, heigth );

									// Entries whose folder comes back as "tmpUnknown" are left out
									// and counted as skipped.
									if ( !image.getDir().equals(
											"tmpUnknown" ) ) {
										images.add( image );
									}
									else {
										local_numberUris = local_numberUris - 1;
									}
								}
								catch ( java.lang.NullPointerException npe ) {
									local_numberUris = local_numberUris - 1;
									Log.e( DEBUG_TAG,
											"getImageList : NullPointerException",
											npe );
								}
							}
							else {
								local_numberUris = local_numberUris - 1;
							}
						}

						// If every row was skipped this is -1, yet imagesAvailable is still set to
						// true below because the cursor had rows.
						local_lastImageIndex = local_numberUris - 1;

						if ( local_currentImageIndex > local_lastImageIndex ) {
							local_currentImageIndex = 0;
						}
						imagesAvailable = true;
					}
					else {
						imagesAvailable = false;
					}
				}
				else {
					local_lastImageIndex = 0;
					mediaMounted = false;
					imagesAvailable = false;
				}
			}
			catch ( java.lang.NullPointerException npe ) {
				Log.e( DEBUG_TAG,
						activityRef.getResources().getString( R.string.NoMedia )
								+ " NullPointerException", npe );
				imagesAvailable = false;
			}
			catch ( java.lang.IllegalArgumentException iae ) {
				Log.e( DEBUG_TAG,
						activityRef.getResources().getString( R.string.NoMedia )
								+ " IllegalArgumentException", iae );
				imagesAvailable = false;
			}
			catch ( java.lang.IllegalStateException ise ) {
				Log.e( DEBUG_TAG,
						activityRef.getResources().getString( R.string.NoMedia )
								+ " IllegalStateException", ise );
				imagesAvailable = false;
			}
			catch ( java.lang.Exception e ) {
				Log.e( DEBUG_TAG,
						activityRef.getResources().getString( R.string.NoMedia )
								+ " Exception", e );
				imagesAvailable = false;
			}

			// A comparison that throws is logged, and the list is returned in whatever order it
			// then has.
			try {
				// Sort images by date; bad date metadata may throw a
				// NumberFormatException
				Collections.sort( images, Image.DATE_ORDER );
			}
			catch ( java.lang.NumberFormatException nfe ) {
				Log.e( DEBUG_TAG, "getImageList : NumberFormatException", nfe );
			}
			catch ( java.lang.RuntimeException re ) {
				Log.e( DEBUG_TAG, "getImageList : RuntimeException", re );
			}

			// The position globals are replaced only when no default folder is set. Otherwise they
			// keep their current values and only the returned list reflects this scan. The raw
			// count is always kept, for the viewer's reload check.
			totalNumberUris = local_totalNumberUris;
			// defaultSet is a flag of the viewer activity.
			if ( !ActivityImageViewer.defaultSet ) {
				numberUris = local_numberUris;
				lastImageIndex = local_lastImageIndex;
				currentImageIndex = local_currentImageIndex;

				Log.s( DEBUG_TAG, "Default directory not set" );
				Log.s( DEBUG_TAG, "----- numberUris        = [" + numberUris
						+ "]", Thread.currentThread().getStackTrace()[2]
						.getLineNumber() );
				Log.s( DEBUG_TAG, "----- totalNumberUris   = ["
						+ totalNumberUris + "]" );
				Log.s( DEBUG_TAG, "----- lastImageIndex    = [" + lastImageIndex
						+ "]" );
				Log.s( DEBUG_TAG, "----- currentImageIndex = ["
						+ currentImageIndex + "]" );
			}
			else {
				Log.s( DEBUG_TAG, "Default directory is set = ["
						+ StaticConfig.defaultDir + "]" );
			}
		}
		else {
			// Folder-walk path: used when the MediaStore is not used. It does not sort the result
			// and does not change imagesAvailable unless storage is unmounted.
			String state = Environment.getExternalStorageState();
			if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
				Object[] searchRoots;

				/*
				 * Collect the storage locations and the user search folder,
				 * or fall back to the default external folder
				 */
				ArrayList<String> storage = StorageOptions.getInstance(
						activityRef ).getStorage();
				ArrayList<File> files = new ArrayList<File>();

				// Explicit roots are used when the storage list exists and either has entries or a
				// search folder is configured; a null list, or an empty one with no search folder,
				// falls back to listing the top of external storage.
				if ( ( storage != null && ( !storage.isEmpty() || !StaticConfig.searchDir
						.equals( "none" ) ) ) ) {
					for ( int i = 0; i < storage.size(); i++ ) {
						files.add( new File( storage.get( i ) ) );
					}

					/*
					 * Add the search folder unless it is unset or "/"
					 */
					if ( !StaticConfig.searchDir.equals( "none" )
							&& !StaticConfig.searchDir.equals( "/" ) ) {
						files.add( new File( StaticConfig.searchDir ) );
					}

					/*
					 * Keep only existing, writable directories
					 */
					for ( int i = 0; i < files.size(); i++ ) {
						if ( !files.get( i ).exists()
								|| !files.get( i ).isDirectory()
								|| !files.get( i ).canWrite() ) {
							// Decrementing i after the removal makes the next pass re-check the
							// element that shifted into this slot. Example: removing index 1 of
							// [a, b, c] sets i to 0, then the loop moves to 1, which is now c.
							files.remove( i-- );
						}
					}
					// toArray on the list gives Object[], which is why each element is cast back
					// to File below.
					searchRoots = files.toArray();

				}
				else {
					// File.listFiles returns null when the path cannot be listed; searchRoots is
					// then null and the counters are left untouched.
					searchRoots = Environment.getExternalStorageDirectory()
							.listFiles();

				}

				// Each root is searched separately and its results appended, so an image under two
				// roots that overlap can appear twice.
				if ( searchRoots != null ) {
					for ( int x = 0; x < searchRoots.length; x++ ) {
						ArrayList<Image> imagesCheck = Dir
								.findImages( ( ( File ) searchRoots[x] )
										.getAbsolutePath() );
						if ( !imagesCheck.isEmpty() ) {
							images.addAll( imagesCheck );
						}
					}
					// The counters follow the list size and the position restarts at 0; an empty
					// result gives lastImageIndex -1.
					numberUris = images.size();
					totalNumberUris = images.size();
					lastImageIndex = images.size() - 1;
					currentImageIndex = 0;
				}

			}
			else {
				mediaMounted = false;
				imagesAvailable = false;
			}
		}

		return images;
	}

	/**
	 * Rebuilds dirToPictureImages from allPictures: one list per folder plus "All-Images", then
	 * merges folder keys that differ only by letter case. Exceptions and OutOfMemoryError are
	 * logged, leaving the map as far as it had been built.
	 */
	@SuppressWarnings("null")
	public static void makeDirToPictureImages( Context context ) {
		// Guard against re-entrant calls
		if ( !calledMakeDir ) {
			Log.e( DEBUG_TAG, "--------- makeDirToPictureImages called ---------" );

			// Set here and cleared in finally, so a nested call made while the rebuild runs
			// returns at once while later calls run normally.
			calledMakeDir = true;

			Set<String> keys;
			// Keys to delete are gathered here and removed only after the loops, because removing
			// from the map while iterating its keySet would throw ConcurrentModificationException.
			ArrayList<String> dirToRemove = new ArrayList<String>();
			try {
				// Set to true here and not reset by this method.
				StaticConfig.DIR_INIT_SCAN = true;

				// The existing map object is reused, so references to it held elsewhere see the
				// rebuilt contents.
				if ( dirToPictureImages != null ) {
					if ( !dirToPictureImages.isEmpty() ) {
						dirToPictureImages.clear();
					}
				}
				else {
					dirToPictureImages = new HashMap<String, ArrayList<Image>>();
				}
				// If allPictures is null, its size call below throws NullPointerException, which
				// is caught, leaving only this key, mapped to null.
				dirToPictureImages.put( "All-Images", allPictures );

				// Groups images in allPictures order: the first image of a folder creates its
				// list, later ones append. Example: folders /a, /b, /a give /a with images 1 and
				// 3, and /b with image 2.
				for ( int i = 0; i < allPictures.size(); i++ ) {
					if ( !dirToPictureImages.containsKey( allPictures.get( i )
							.getDir() ) ) {
						ArrayList<Image> dirList = new ArrayList<Image>();
						dirList.add( allPictures.get( i ) );
						dirToPictureImages.put( allPictures.get( i ).getDir(),
								dirList );
					}
					else {
						ArrayList<Image> dirList = dirToPictureImages
								.get( allPictures.get( i ).getDir() );
						dirList.add( allPictures.get( i ) );
					}
				}

				// Merge directories whose names differ only in case
				keys = dirToPictureImages.keySet();
				int keyNumber;
				// keyNumber counts the keys that match key case-insensitively, key itself
				// included. On reaching two, the inner loop breaks, so at most one other spelling
				// is handled per key. Images come from whichever spelling has no folder on disk,
				// key2 checked first, and are appended to the list stored under the other one.
				for ( String key : keys ) {
					keyNumber = 0;
					// Since both loops walk the same set in the same order, each case pair is
					// handled once, when key is the spelling met first; for the later spelling the
					// second match is key itself, which leads only to the break.
					for ( String key2 : keys ) {
						if ( key.toLowerCase().equals( key2.toLowerCase() ) ) {
							keyNumber++;
						}
						if ( keyNumber > 1 ) {
							if ( !key.equals( key2 ) ) {

								Log.i( DEBUG_TAG,
										"----- Copy  = [" + key + "] " + key2 );
								Log.i( DEBUG_TAG,
										"----- Found = ["
												+ Dir.dirExists( key ) + "] "
												+ key );
								Log.i( DEBUG_TAG,
										"----- Found = ["
												+ Dir.dirExists( key2 ) + "] "
												+ key2 );

								ArrayList<Image> movedImages = new ArrayList<Image>();
								String missingKey = null;
								// If both spellings are missing on disk, key2 is the one removed;
								// if both exist, nothing is moved and neither key is removed.
								if ( !Dir.dirExists( key2 ) ) {
									missingKey = key2;
									dirToRemove.add( key2 );
									ArrayList<Image> pictures = dirToPictureImages
											.get( key2 );
									// The images are copied into a separate list before appending,
									// so the list being read is not the one being added to.
									Iterator<Image> iterator = pictures.iterator();
									while ( iterator.hasNext() ) {
										try {
											movedImages.add( iterator.next() );
										}
										catch ( NoSuchElementException nsee ) {
											Log.e( DEBUG_TAG,
													"makeDirToPictureImages : NoSuchElementException",
													nsee );
										}
									}
								}
								else if ( !Dir.dirExists( key ) ) {
									missingKey = key;
									dirToRemove.add( key );
									ArrayList<Image> pictures = dirToPictureImages
											.get( key );
									Iterator<Image> iterator = pictures.iterator();
									while ( iterator.hasNext() ) {
										try {
											movedImages.add( iterator.next() );
										}
										catch ( NoSuchElementException nsee ) {
											Log.e( DEBUG_TAG,
													"makeDirToPictureImages : NoSuchElementException",
													nsee );
										}
									}
								}
								try {
									// Images are appended to the spelling that stays; the removed
									// spelling's list is left as it was until its key is dropped
									// below.
									if ( missingKey != null && !movedImages.isEmpty() ) {
										ArrayList<Image> images = dirToPictureImages
												.get( missingKey.equals( key ) ? key2 : key );
										images.addAll( movedImages );
									}
								}
								catch ( ConcurrentModificationException cme ) {
									Log.e( DEBUG_TAG,
											"makeDirToPictureImages : ConcurrentModificationException",
											cme );
								}
							}
							break;
						}

					}
				}

				// Remove the merged directory keys
				for ( String key : dirToRemove ) {
					dirToPictureImages.remove( key );
				}
			}
			catch ( java.lang.OutOfMemoryError oome ) {
				Log.e( DEBUG_TAG, "makeDirToPictureImages : OutOfMemoryError",
						oome );
			}
			catch ( java.lang.NullPointerException npe ) {
				Log.e( DEBUG_TAG, "makeDirToPictureImages : NullPointerException",
						npe );
			}
			catch ( Exception e ) {
				Log.e( DEBUG_TAG, "makeDirToPictureImages : Exception", e );
			}
			finally {
				calledMakeDir = false;
				Log.e( DEBUG_TAG, "--------- makeDirToPictureImages cleared ---------" );
			}
		}
	}

	/**
	 * Copies a file through FileChannel.transferTo and returns true only if both channels were
	 * closed without an exception. FileOutputStream creates the destination or truncates an
	 * existing one; each failure is logged and yields false.
	 */
	public static boolean copyFile( String srcStr, String dstStr ) {
		boolean status = false;
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			File src = new File( srcStr );
			File dst = new File( dstStr );

			fileInputStream = new FileInputStream( src );

			FileChannel inChannel = fileInputStream.getChannel();

			fileOutputStream = new FileOutputStream( dst );

			FileChannel outChannel = fileOutputStream.getChannel();

			inChannel.transferTo( 0, inChannel.size(), outChannel );

			if ( inChannel != null ) {
				inChannel.close();
			}
			if ( outChannel != null ) {
				outChannel.close();
				status = true;
			}
		}
		catch ( java.lang.IllegalArgumentException iae ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", iae );
		}
		catch ( java.nio.channels.NonReadableChannelException nre ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", nre );
		}
		catch ( java.nio.channels.NonWritableChannelException nwe ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", nwe );
		}
		catch ( java.nio.channels.ClosedChannelException cce ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", cce );
		}
		catch ( java.io.FileNotFoundException fnfe ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", fnfe );
		}
		catch ( IOException ioe ) {
			Log.e( DEBUG_TAG, "IOException : moveFile", ioe );
		}
		finally {
			// Closes the streams on the failing paths too; after a full copy the channels have
			// closed them already.
			try {
				if ( fileInputStream != null ) {
					fileInputStream.close();
				}
				if ( fileOutputStream != null ) {
					fileOutputStream.close();
				}
			}
			catch ( IOException ioe ) {
				Log.e( DEBUG_TAG, "IOException : copyFile", ioe );
			}
		}
		return status;
	}

	/**
	 * Same copy as copyFile, after which the source is deleted only when the copy succeeded. The
	 * return value reflects the copy alone; the result of the delete is not checked.
	 */
	public static boolean moveFile( String srcStr, String dstStr ) {
		boolean status = false;
		File src = null;
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			src = new File( srcStr );
			File dst = new File( dstStr );

			fileInputStream = new FileInputStream( src );

			FileChannel inChannel = fileInputStream.getChannel();

			fileOutputStream = new FileOutputStream( dst );

			FileChannel outChannel = fileOutputStream.getChannel();

			inChannel.transferTo( 0, inChannel.size(), outChannel );

			if ( inChannel != null ) {
				inChannel.close();
			}
			if ( outChannel != null ) {
				outChannel.close();
				status = true;
			}
		}
		catch ( java.lang.IllegalArgumentException iae ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", iae );
		}
		catch ( java.nio.channels.NonReadableChannelException nre ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", nre );
		}
		catch ( java.nio.channels.NonWritableChannelException nwe ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", nwe );
		}
		catch ( java.nio.channels.ClosedChannelException cce ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", cce );
		}
		catch ( java.io.FileNotFoundException fnfe ) {
			Log.e( DEBUG_TAG, "FileNotFoundException : moveFile", fnfe );
		}
		catch ( IOException ioe ) {
			Log.e( DEBUG_TAG, "IOException : moveFile", ioe );
		}
		finally {
			// Closes the streams on the failing paths too; after a full copy the channels have
			// closed them already.
			try {
				if ( fileInputStream != null ) {
					fileInputStream.close();
				}
				if ( fileOutputStream != null ) {
					fileOutputStream.close();
				}
			}
			catch ( IOException ioe ) {
				Log.e( DEBUG_TAG, "IOException : moveFile", ioe );
			}
		}
		// The delete comes after the finally block has closed both streams, so the source is no
		// longer open when it is removed.
		if ( status && src != null ) {
			src.delete();
		}
		return status;
	}

	/**
	 * Drops from the given list every image whose file no longer exists, and deletes its
	 * MediaStore row by _ID when the image has a key. The list is changed in place.
	 */
	public static void deleteImages( Activity activityRef,
			ArrayList<Image> images ) {

		for ( int i = 0; i < images.size(); i++ ) {
			if ( !images.get( i ).fileExists() ) {
				ContentResolver cr = activityRef.getContentResolver();

				if ( images.get( i ).getImageKey() != null ) {
					String where = MediaStore.Images.Media._ID + " = ?";
					cr.delete( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							where, new String[] { images.get( i ).getImageKey() } );
				}
				// Decrementing i after removal re-checks the element that moved into this slot;
				// without it, a missing file directly after another missing one would be skipped.
				images.remove( i-- );
			}
		}
	}

	/**
	 * Removes entries with equal image Uris from the list in place, keeping the first one added.
	 * The result comes back in Uri order, so any earlier order, such as by date, is lost.
	 */
	public static void removeDuplicates( final Context context,
			ArrayList<Image> images ) {

		// The TreeSet treats images whose comparator result is 0 as the same element and keeps
		// only the first. The comparator also has a side effect, described next, that runs during
		// insertion.
		Set<Image> uniqueImages = new TreeSet<Image>( new Comparator<Image>() {
			@Override
			public int compare( Image first, Image second ) {
				int rval = 0;
				try {
					// When two entries share a file but carry different MediaStore keys, the
					// second's file is moved to a "tmp" name, the second's row is deleted while
					// the file is away from its path, and the file is moved back.
					if ( first.getImageUri().equals( second.getImageUri() ) ) {
						if ( !first.getImageKey().equals( second.getImageKey() ) ) {
							String srcStr = second.getImageUri().getPath();
							String dstStr = srcStr + "tmp";

							if ( MainView.moveFile( srcStr, dstStr ) ) {
								if ( !second.fileExists() ) {
									String where = MediaStore.Images.Media._ID
											+ " = ?";
									ContentResolver contentResolver = context
											.getContentResolver();
									contentResolver
											.delete(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													where, new String[] { second.getImageKey() } );

									MainView.moveFile( dstStr, srcStr );
								}
							}
						}
					}

					// An exception above leaves rval at 0, so the pair is treated as equal and the
					// later image is dropped.
					rval = first.getImageUri().compareTo( second.getImageUri() );

				}
				catch ( java.lang.NullPointerException npe ) {
					Log.e( DEBUG_TAG, "removeDuplicates : NullPointerException",
							npe );
				}

				return rval;
			}
		} );

		// Each addAll insertion may call the comparator several times, so the file moves above can
		// run for more than one pair.
		uniqueImages.addAll( images );
		images.clear();
		images.addAll( uniqueImages );
	}

	/**
	 * Returns the image files in fileUri's folder that are not already in imageArray. The caller's
	 * imageArray is sorted in place by lowercase path first, because the binary search below needs
	 * a list sorted with the same comparator.
	 */
	public static ArrayList<Image> compareImageListFromDir(
			Activity activityRef, Uri fileUri, ArrayList<Image> imageArray ) {
		ArrayList<Image> images = new ArrayList<Image>();
		try {
			String state = Environment.getExternalStorageState();
			if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
				Collections.sort( imageArray, Image.URI_PATH_LOWERCASE );
				// An empty imageArray makes get(0) throw; the generic handler logs it and an empty
				// list is returned.
				String knownDirName = imageArray.get( 0 ).getDir();
				File file = new File( fileUri.getPath() );

				if ( file != null ) {
					File dir = file.getParentFile();
					if ( dir != null && dir.isDirectory() ) {
						if ( Dir.dirExists( dir.getAbsolutePath() )
								&& knownDirName.equals( dir.getAbsoluteFile() ) ) {
						}

						// A failed listing returns null, which throws at allFiles.length; the
						// handler logs it and an empty list is returned.
						File[] allFiles = dir.listFiles();

						for ( int i = 0; i < allFiles.length; i++ ) {
							Uri imageUri = Uri
									.parse( allFiles[i].toURI().toString() );

							if ( Util.hasImageExtension( imageUri ) ) {
								Image image = new Image();
								image.setImageUri( imageUri );

								// A negative result means no entry with the same lowercase path
								// exists; a non-negative one is an index of a match.
								int position = Collections.binarySearch(
										imageArray, image,
										Image.URI_PATH_LOWERCASE );

								// Only images not yet in the list are added
								if ( position < 0 ) {
									// Files that do not exist are logged but still added;
									// deleteImages is what removes them later.
									if ( !image.fileExists() ) {
										Log.e( DEBUG_TAG,
												"----- Image file: "
														+ image.getImageUri()
														+ " doesn't exist on disk?" );
									}

									images.add( image );
								}
							}
						}
						return images;
					}
				}
			}
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			// The activity is told about low memory, and the images collected so far are returned.
			activityRef.onLowMemory();
			Log.e( DEBUG_TAG, "getImageListFromDir : OutOfMemoryError", oome );

		}
		catch ( java.lang.NullPointerException npe ) {
			Log.e( DEBUG_TAG, "getImageListFromDir : NullPointerException", npe );
		}
		catch ( java.lang.Exception e ) {
			Log.e( DEBUG_TAG, "getImageListFromDir : Exception", e );
		}
		return images;
	}

	/**
	 * Reconciles one folder's list in dirToPictureImages with the disk and returns its final size.
	 * Images found on disk but not in the list are appended, missing files are dropped and
	 * duplicates removed. A folder not in the map, an empty list or a null map gives 0.
	 */
	public static int checkDirForCompleteImageList( Activity activityRef,
			String dir ) {
		int count = 0;
		try {
			Image firstImage;
			if ( dirToPictureImages.get( dir ) != null ) {
				firstImage = dirToPictureImages.get( dir ).get( 0 );
				if ( firstImage != null ) {
					int msCount = dirToPictureImages.get( dir ).size();
					int dirCount = 0;
					// Lists of 1500 or more skip the disk comparison but still go through the
					// missing-file and duplicate passes below.
					if ( msCount < 1500 ) {
						Uri fileUri = firstImage.getImageUri();
						// getCountInDir counts every entry in the folder, including subfolders and
						// other files; getImageCountInDir counts only names passing the
						// image-extension check.
						if ( getCountInDir( fileUri ) != msCount ) {
							dirCount = getImageCountInDir( fileUri );
						}

						if ( msCount != dirCount ) {
							ArrayList<Image> newImages = compareImageListFromDir(
									activityRef, dirToPictureImages.get( dir )
											.get( 0 ).getImageUri(),
									dirToPictureImages.get( dir ) );

							// New images are appended to the map's own list, which
							// compareImageListFromDir has just sorted by lowercase path.
							dirToPictureImages.get( dir ).addAll( newImages );
						}
					}
					// Missing files are dropped before duplicates are removed, so removeDuplicates
					// leaves the list in Uri order and only over files that still exist.
					deleteImages( activityRef, dirToPictureImages.get( dir ) );
					removeDuplicates( activityRef,
							dirToPictureImages.get( dir ) );
				}
				count = dirToPictureImages.get( dir ).size();
			}
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			activityRef.onLowMemory();
			Log.e( DEBUG_TAG, "checkDirForCompleteImageList : OutOfMemoryError",
					oome );

		}
		catch ( java.lang.NullPointerException npe ) {
			Log.e( DEBUG_TAG, "checkDirForCompleteImageList : NullPointerException",
					npe );
		}
		catch ( java.lang.Exception e ) {
			Log.e( DEBUG_TAG, "checkDirForCompleteImageList : Exception", e );
		}
		return count;
	}

	/**
	 * Direction 0 flips horizontally; any other value flips vertically. highDef picks ARGB_8888,
	 * with four bytes per pixel, over RGB_565, with two. The result is written to the shared
	 * processed file, so each edit overwrites the previous one; on any caught failure the method
	 * returns null.
	 */
	public static Uri flip( int direction, Uri imageUri ) {

		Image image = new Image();
		image.setImageUri( imageUri );

		try {
			Bitmap bitmap;
			if ( direction == 0 ) {
				if ( StaticConfig.highDef ) {
					bitmap = image.flipHorizontal( StaticConfig.imageSize,
							Bitmap.Config.ARGB_8888 );
				}
				else {
					bitmap = image.flipHorizontal( StaticConfig.imageSize,
							Bitmap.Config.RGB_565 );
				}

			}
			else {
				if ( StaticConfig.highDef ) {
					bitmap = image.flipVertical( StaticConfig.imageSize,
							Bitmap.Config.ARGB_8888 );
				}
				else {
					bitmap = image.flipVertical( StaticConfig.imageSize,
							Bitmap.Config.RGB_565 );
				}
			}
			// The return value is not needed here: createProcessedImageFile stores the Uri in
			// imageProcessedUri, which is returned below.
			createProcessedImageFile( bitmap );
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri flip : OutOfMemoryError", oome );

		}
		catch ( java.io.IOException ioe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri flip : IOException", ioe );
		}
		catch ( java.lang.IndexOutOfBoundsException ioobe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri flip : IndexOutOfBoundsException", ioobe );
		}
		catch ( java.lang.NullPointerException npe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri flip : NullPointerException", npe );
		}

		return imageProcessedUri;
	}

	/**
	 * Rotates by the angle tied to ROTATE_CLOCK or ROTATE_COUNTER; any other direction leaves
	 * degree at 0.
	 */
	public static Uri rotate( int direction, Uri imageUri ) {

		Image image = new Image();
		image.setImageUri( imageUri );

		try {
			Bitmap bitmap;
			int degree = 0;
			if ( direction == StaticConfig.ROTATE_CLOCK ) {
				degree = StaticConfig.ROTATE_CLOCK_DEG;
			}
			else if ( direction == StaticConfig.ROTATE_COUNTER ) {
				degree = StaticConfig.ROTATE_COUNTER_DEG;
			}

			if ( StaticConfig.highDef ) {
				bitmap = image.rotate( degree, StaticConfig.imageSize,
						Bitmap.Config.ARGB_8888 );
			}
			else {
				bitmap = image.rotate( degree, StaticConfig.imageSize,
						Bitmap.Config.RGB_565 );
			}

			createProcessedImageFile( bitmap );
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri rotate : OutOfMemoryError", oome );

		}
		catch ( java.io.IOException ioe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri rotate : IOException", ioe );
		}
		catch ( java.lang.IndexOutOfBoundsException ioobe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri rotate : IndexOutOfBoundsException", ioobe );
		}
		catch ( java.lang.NullPointerException npe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri rotate : NullPointerException", npe );
		}

		return imageProcessedUri;
	}

	/**
	 * Applies histogram equalization through the Image class, with the same bit-depth choice and
	 * error handling as flip.
	 */
	public static Uri HistogramEQ( Uri imageUri ) {

		Image image = new Image();
		image.setImageUri( imageUri );

		try {
			Bitmap bitmap;

			if ( StaticConfig.highDef ) {
				bitmap = image.histogramEqualization( StaticConfig.imageSize,
						Bitmap.Config.ARGB_8888 );
			}
			else {
				bitmap = image.histogramEqualization( StaticConfig.imageSize,
						Bitmap.Config.RGB_565 );
			}

			createProcessedImageFile( bitmap );
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "histogramEQ : OutOfMemoryError", oome );

		}
		catch ( java.io.IOException ioe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "histogramEQ : IOException", ioe );
		}
		catch ( java.lang.IndexOutOfBoundsException ioobe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "histogramEQ : IndexOutOfBoundsException", ioobe );
		}
		catch ( java.lang.NullPointerException npe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "histogramEQ : NullPointerException", npe );
		}

		return imageProcessedUri;
	}

	/**
	 * percentage is passed through unchanged to Image.gammaCorrection.
	 */
	public static Uri gammaCorrection( Uri imageUri, double percentage ) {

		Image image = new Image();
		image.setImageUri( imageUri );

		try {
			Bitmap bitmap;

			if ( StaticConfig.highDef ) {
				bitmap = image.gammaCorrection( StaticConfig.imageSize,
						Bitmap.Config.ARGB_8888, percentage );
			}
			else {
				bitmap = image
						.gammaCorrection( StaticConfig.imageSize,
								Bitmap.Config.RGB_565, percentage );
			}

			createProcessedImageFile( bitmap );
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "gammaCorrection : OutOfMemoryError", oome );

		}
		catch ( java.io.IOException ioe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "gammaCorrection : IOException", ioe );
		}
		catch ( java.lang.IndexOutOfBoundsException ioobe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "gammaCorrection : IndexOutOfBoundsException",
					ioobe );
		}
		catch ( java.lang.NullPointerException npe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "gammaCorrection : NullPointerException", npe );
		}

		return imageProcessedUri;
	}

	/**
	 * degree is passed through unchanged to Image.saturation, with the usual bit-depth choice.
	 */
	public static Uri saturation( Uri imageUri, int degree ) {

		Image image = new Image();
		image.setImageUri( imageUri );

		try {
			Bitmap bitmap;

			if ( StaticConfig.highDef ) {
				bitmap = image.saturation( degree, StaticConfig.imageSize,
						Bitmap.Config.ARGB_8888 );
			}
			else {
				bitmap = image.saturation( degree, StaticConfig.imageSize,
						Bitmap.Config.RGB_565 );
			}

			createProcessedImageFile( bitmap );
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "saturation : OutOfMemoryError", oome );

		}
		catch ( java.io.IOException ioe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "saturation : IOException", ioe );
		}
		catch ( java.lang.IndexOutOfBoundsException ioobe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "saturation : IndexOutOfBoundsException", ioobe );
		}
		catch ( java.lang.NullPointerException npe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "saturation : NullPointerException", npe );
		}

		return imageProcessedUri;
	}

	/**
	 * Same pattern as the other edits, producing a binarized copy through Image.binarize.
	 */
	public static Uri binarize( Uri imageUri ) {

		Image image = new Image();
		image.setImageUri( imageUri );

		try {
			Bitmap bitmap;

			if ( StaticConfig.highDef ) {
				bitmap = image.binarize( StaticConfig.imageSize,
						Bitmap.Config.ARGB_8888 );
			}
			else {
				bitmap = image.binarize( StaticConfig.imageSize,
						Bitmap.Config.RGB_565 );
			}

			createProcessedImageFile( bitmap );
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "saturation : OutOfMemoryError", oome );

		}
		catch ( java.io.IOException ioe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "saturation : IOException", ioe );
		}
		catch ( java.lang.IndexOutOfBoundsException ioobe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "saturation : IndexOutOfBoundsException", ioobe );
		}
		catch ( java.lang.NullPointerException npe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "saturation : NullPointerException", npe );
		}

		return imageProcessedUri;
	}

	/**
	 * Same pattern, producing a grey-scale copy through Image.greyScale.
	 */
	public static Uri grayScale( Uri imageUri ) {

		Image image = new Image();
		image.setImageUri( imageUri );

		try {
			Bitmap bitmap;

			if ( StaticConfig.highDef ) {
				bitmap = image.greyScale( StaticConfig.imageSize,
						Bitmap.Config.ARGB_8888 );
			}
			else {
				bitmap = image.greyScale( StaticConfig.imageSize,
						Bitmap.Config.RGB_565 );
			}

			createProcessedImageFile( bitmap );
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri grayScale : OutOfMemoryError", oome );

		}
		catch ( java.io.IOException ioe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri grayScale : IOException", ioe );
		}
		catch ( java.lang.IndexOutOfBoundsException ioobe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri grayScale : IndexOutOfBoundsException", ioobe );
		}
		catch ( java.lang.NullPointerException npe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri grayScale : NullPointerException", npe );
		}

		return imageProcessedUri;
	}

	/**
	 * Same pattern, producing an inverted copy through Image.invert.
	 */
	public static Uri invert( Uri imageUri ) {

		Image image = new Image();
		image.setImageUri( imageUri );

		try {
			Bitmap bitmap;

			if ( StaticConfig.highDef ) {
				bitmap = image.invert( StaticConfig.imageSize,
						Bitmap.Config.ARGB_8888 );
			}
			else {
				bitmap = image.invert( StaticConfig.imageSize,
						Bitmap.Config.RGB_565 );
			}

			createProcessedImageFile( bitmap );
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri invert : OutOfMemoryError", oome );

		}
		catch ( java.io.IOException ioe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri invert : IOException", ioe );
		}
		catch ( java.lang.IndexOutOfBoundsException ioobe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri invert : IndexOutOfBoundsException", ioobe );
		}
		catch ( java.lang.NullPointerException npe ) {
			imageProcessedUri = null;
			Log.e( DEBUG_TAG, "Uri invert : NullPointerException", npe );
		}

		return imageProcessedUri;
	}

	/**
	 * Writes the bitmap as a PNG to one fixed file under StaticConfig.cachePath, overwriting any
	 * earlier result. The stream is closed in finally even when compress throws. imageProcessedUri
	 * is set only after the write, so a failure leaves it for the caller's handler to clear.
	 */
	private static Uri createProcessedImageFile( Bitmap bmp )
			throws IOException {
		File processedImagePath;
		File processedImageFile;
		OutputStream os;

		String dirStr = StaticConfig.cachePath + File.separator
				+ "WallpaperWizardrii";
		processedImagePath = new File( dirStr );
		// The result of mkdirs is not checked; if the folder cannot be created, opening the stream
		// below throws FileNotFoundException, an IOException that each edit method catches.
		processedImagePath.mkdirs();

		String filenameStr = "processed_image.png";
		processedImageFile = new File( processedImagePath, filenameStr );

		os = new FileOutputStream( processedImageFile );

		try {
			bmp.compress( Bitmap.CompressFormat.PNG, StaticConfig.compressQuality,
					os );
		}
		finally {
			os.close();
		}

		imageProcessedUri = Uri.fromFile( processedImageFile );

		return imageProcessedUri;
	}

	/**
	 * Removes the first browsed entry whose Uri equals imageProcessedUri and clears that field.
	 * Example: five images, index 4, with the processed one found, give index 3 and lastImageIndex
	 * 3; a lower index is kept. When imageProcessedUri is null nothing matches, because equals
	 * with null is false.
	 */
	public static void cleanup() {
		if ( currentImages != null ) {
			try {
				for ( int i = 0; i < currentImages.size(); i++ ) {
					if ( currentImages.get( i ).getImageUri().equals( imageProcessedUri ) ) {
						currentImages.remove( i );
						imageProcessedUri = null;

						if ( currentImageIndex == lastImageIndex ) {
							currentImageIndex--;
						}
						lastImageIndex--;
						break;
					}
				}
			}
			catch ( java.lang.NullPointerException npe ) {
				Log.e( DEBUG_TAG, "cleanup : NullPointerException", npe );
			}
		}
	}

	/**
	 * Shows currentImages[currentImageIndex] in the image view and syncs the thumbnail gallery.
	 * Failed decodes, bad sizes and index errors show the bad-file placeholder. A missing file is
	 * removed from the list, the folder map and the MediaStore.
	 */
	public static void setImageInImageView( final Activity activityRef ) {
		try {
			badImage = false;
			if ( iv == null ) {
				iv = ( ImageView ) activityRef.findViewById( R.id.imgView );
			}
			if ( rl == null ) {
				rl = ( RelativeLayout ) activityRef.findViewById( R.id.RLayout );
			}

			// The background colour is applied before decoding, so it is set even when decoding
			// later fails.
			iv.invalidate();
			rl.setBackgroundColor( StaticConfig.backGroundColor );

			Bitmap ivBitmap = null;
			ivBitmap = currentImages.get( MainView.currentImageIndex ).decode(
					1280,
					ActivityImageViewer.bitmapConfig );

			// Retry at a lower resolution
			if ( ivBitmap == null ) {
				ivBitmap = currentImages.get( MainView.currentImageIndex )
						.decode( 1024,
								ActivityImageViewer.bitmapConfig );
			}

			if ( ivBitmap == null ) {
				setBadFile(
						Thread.currentThread().getStackTrace()[2]
								.getLineNumber(),
						" ----- second decode at a lower resolution failed" );
			}
			else {
				iv.setImageBitmap( ivBitmap );
				// Keeps the gallery's selection on the same index as the main view.
				ActivityImageViewer.littleImageGallery
						.setSelection( MainView.currentImageIndex );
			}

			// These checks run even after a bitmap was shown. A height of -2 is routed into the
			// missing-file branch by throwing FileNotFoundException.
			if ( currentImages.get( MainView.currentImageIndex ).getHeight() == -2 ) {
				throw new FileNotFoundException();
			}
			if ( currentImages.get( MainView.currentImageIndex ).getHeight() == -1
					|| currentImages.get( MainView.currentImageIndex )
							.getWidth() == -1 ) {
				Toast.makeText( activityRef.getApplicationContext(),
						activityRef.getResources().getString(
								R.string.badImages ), Toast.LENGTH_SHORT )
						.show();

				String tmpStr = " ----- currentImages.get( currentImageIndex ).getHeight() = "
						+ currentImages.get( MainView.currentImageIndex )
								.getHeight() + "\n";
				tmpStr += " ----- currentImages.get( currentImageIndex ).getWidth() = "
						+ currentImages.get( MainView.currentImageIndex )
								.getWidth() + "\n";
				setBadFile(
						Thread.currentThread().getStackTrace()[2]
								.getLineNumber(), tmpStr );
			}
		}
		catch ( java.lang.NullPointerException npe ) {
			Log.e( DEBUG_TAG,
					"setImageInImageView : NullPointerException", npe );
		}
		catch ( java.lang.IndexOutOfBoundsException ioobe ) {
			Log.e( DEBUG_TAG,
					"setImageInImageView : IndexOutOfBoundsException", ioobe );

			String tmpStr = " ----- setImageInImageView : IndexOutOfBoundsException\n";
			tmpStr += " ----- currentImageIndex = " + currentImageIndex + "\n";
			tmpStr += " ----- currentImages.size() = " + currentImages.size()
					+ "\n";

			setBadFile(
					Thread.currentThread().getStackTrace()[2].getLineNumber(),
					tmpStr );
		}
		catch ( java.io.FileNotFoundException fnfe ) {
			try {
				if ( !currentImages.get( currentImageIndex ).fileExists() ) {
					String tmpStr = " ----- setImageInImageView : FileNotFoundException\n";
					tmpStr += " ----- !currentImages.get(currentImageIndex).fileExists() \n";
					setBadFile(
							Thread.currentThread().getStackTrace()[2]
									.getLineNumber(), tmpStr );

					Toast.makeText(
							activityRef.getApplicationContext(),
							activityRef.getResources().getString(
									R.string.noFilesdcard ),
							Toast.LENGTH_SHORT ).show();

					if ( dirToPictureImages
							.containsKey( currentImages
									.get( MainView.currentImageIndex ).getDir() ) ) {
						int position = dirToPictureImages.get(
								currentImages.get( MainView.currentImageIndex )
										.getDir() ).indexOf(
								currentImages.get( MainView.currentImageIndex ) );
						dirToPictureImages.get(
								currentImages.get( MainView.currentImageIndex )
										.getDir() ).remove( position );
					}

					ContentResolver cr = activityRef.getContentResolver();

					if ( currentImages
							.get( MainView.currentImageIndex )
							.getImageKey() != null ) {
						String where = MediaStore.Images.Media._ID + " = ?";
						cr.delete( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								where, new String[] { currentImages
										.get( MainView.currentImageIndex )
										.getImageKey() } );
					}

					// The entry is invalidated before removal. The index is not moved, so after
					// removal it refers to the following image, or steps back to the new last
					// one when the removed entry was the last.
					currentImages.get( MainView.currentImageIndex )
							.invalidate();
					currentImages.remove( MainView.currentImageIndex );

					// numberUris is left unchanged here; only lastImageIndex and totalNumberUris
					// follow the removal.
					lastImageIndex--;
					totalNumberUris--;
					if ( currentImageIndex > lastImageIndex ) {
						currentImageIndex = lastImageIndex;
					}
				}
				Log.e( DEBUG_TAG, "decode : FileNotFoundException", fnfe );
			}
			catch ( java.lang.RuntimeException re ) {
				String tmpStr = " ----- setImageInImageView : RuntimeException\n";
				setBadFile(
						Thread.currentThread().getStackTrace()[2]
								.getLineNumber(), tmpStr );
			}
		}
	}

	/**
	 * Marks the viewer empty and shows the no-file drawable. The views are updated only if
	 * setImageInImageView has already looked them up.
	 */
	public static void setNoImagesAvailable( Activity activityRef ) {
		imagesAvailable = false;
		Toast.makeText( activityRef.getApplicationContext(),
				activityRef.getResources().getString( R.string.NoImages ),
				Toast.LENGTH_SHORT ).show();
		if ( rl != null ) {
			rl.setBackgroundColor( Color.BLACK );
		}
		if ( iv != null ) {
			iv.setImageResource( R.drawable.nofile );
		}
		Log.e( DEBUG_TAG, activityRef.getResources().getString(
				R.string.NoImages ) );
	}

	/**
	 * Only OutOfMemoryError is caught, so iv and rl must already be set, as setImageInImageView
	 * does before calling this; otherwise a NullPointerException reaches the caller.
	 */
	public static void setBadFile( int lineNumber, String errString ) {
		try {
			badImage = true;
			String tmpStr = errString + " ----- setBadFile \n";
			Log.s( DEBUG_TAG, tmpStr, lineNumber );

			rl.setBackgroundColor( Color.BLACK );
			iv.setImageResource( R.drawable.badfile );
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			Log.e( DEBUG_TAG, "setBadFile : OutOfMemoryError", oome );
		}
	}

	/**
	 * Lists every file with an image extension in the folder that contains fileUri, in listing
	 * order, without touching the shared counters. Existing files in a folder known to
	 * Dir.dirExists are sent to the system media scanner. Missing files are logged but still
	 * returned; any failure gives an empty list.
	 */
	public static ArrayList<Image> getImageListFromDir( Activity activityRef,
			Uri fileUri ) {
		ArrayList<Image> images = new ArrayList<Image>();

		try {
			String state = Environment.getExternalStorageState();
			if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
				File file = new File( fileUri.getPath() );

				if ( file != null ) {
					File dir = file.getParentFile();

					if ( dir != null ) {
						boolean dirExists = Dir.dirExists( dir
								.getAbsolutePath() );

						if ( dir.isDirectory() ) {
							File[] allFiles = dir.listFiles();

							for ( int i = 0; i < allFiles.length; i++ ) {
								Uri imageUri = Uri.parse( allFiles[i].toURI()
										.toString() );

								if ( Util.hasImageExtension( imageUri ) ) {
									Image image = new Image();
									image.setImageUri( imageUri );

									if ( image.fileExists() ) {

										// ACTION_MEDIA_SCANNER_SCAN_FILE asks the system scanner
										// to index that one file, so it can show up in later
										// MediaStore queries.
										if ( dirExists ) {
											// scan only if dir exists
											activityRef
													.sendBroadcast( new Intent(
															Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
															image.getImageUri() ) );
										}
									}
									else {
										String msg = "----- Image file: "
												+ image.getImageUri()
												+ " doesn't exist on disk?";
										Log.e( DEBUG_TAG, msg );
									}

									images.add( image );
								}
							}
							return images;
						}
					}
				}
			}
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			Log.e( DEBUG_TAG, "getImageListFromDir : OutOfMemoryError", oome );

		}
		catch ( java.lang.NullPointerException npe ) {
			Log.e( DEBUG_TAG, "getImageListFromDir : NullPointerException", npe );
		}
		catch ( java.lang.Exception e ) {
			Log.e( DEBUG_TAG, "getImageListFromDir : Exception", e );
		}
		return images;
	}

	/**
	 * Lists image-extension files directly inside dir, without existence checks or scanning.
	 * Unlike the Uri overload, it resets the browse position to 0 and sets the counters from the
	 * result; an empty folder gives lastImageIndex -1.
	 */
	public static ArrayList<Image> getImageListFromDir( Context context,
			String dir ) {
		ArrayList<Image> images = new ArrayList<Image>();
		try {
			String state = Environment.getExternalStorageState();
			if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
				File file = new File( dir );
				// A path that is not a directory skips the counter updates, so the globals keep
				// their previous values and an empty list is returned.
				if ( file != null && file.isDirectory() ) {
					File[] allFiles = file.listFiles();

					for ( int i = 0; i < allFiles.length; i++ ) {
						Uri imageUri = Uri.parse( allFiles[i].toURI()
								.toString() );

						if ( Util.hasImageExtension( imageUri ) ) {
							Image image = new Image();
							image.setImageUri( imageUri );

							images.add( image );
						}
					}
					currentImageIndex = 0;
					numberUris = images.size();
					totalNumberUris = numberUris;
					lastImageIndex = numberUris - 1;

					return images;
				}
			}
		}
		catch ( java.lang.OutOfMemoryError oome ) {
			Log.e( DEBUG_TAG, "getImageListFromDir : OutOfMemoryError", oome );

		}
		catch ( java.lang.NullPointerException npe ) {
			Log.e( DEBUG_TAG, "getImageListFromDir : NullPointerException", npe );
		}
		catch ( java.lang.Exception e ) {
			Log.e( DEBUG_TAG, "getImageListFromDir : Exception", e );
		}
		return images;
	}

	/**
	 * Counts the entries in fileUri's folder that pass Util.hasImageExtension. Example: two such
	 * entries and one that fails give 2. A null Uri, unmounted storage, a parent that is not a
	 * directory, or any caught failure gives 0.
	 */
	public static int getImageCountInDir( Uri fileUri ) {
		int count = 0;
		if ( fileUri != null ) {
			try {
				String state = Environment.getExternalStorageState();

				if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
					File file = new File( fileUri.getPath() );

					if ( file != null ) {
						File dir = file.getParentFile();

						if ( dir != null && dir.isDirectory() ) {
							File[] allFiles = dir.listFiles();

							for ( int i = 0; i < allFiles.length; i++ ) {
								Uri imageUri = Uri.parse( allFiles[i].toURI()
										.toString() );
								if ( Util.hasImageExtension( imageUri ) ) {
									count++;
								}
							}
							return count;
						}
					}
				}
			}
			catch ( java.lang.OutOfMemoryError oome ) {
				Log.e( DEBUG_TAG, "getImageCountInDir : OutOfMemoryError", oome );

			}
			catch ( java.lang.NullPointerException npe ) {
				Log.e( DEBUG_TAG, "getImageCountInDir : NullPointerException",
						npe );
			}
			catch ( java.lang.SecurityException seEx ) {
				Log.e( DEBUG_TAG, "getImageCountInDir : SecurityException", seEx );
			}
			catch ( java.lang.Exception e ) {
				Log.e( DEBUG_TAG, "getImageCountInDir : Exception", e );
			}
		}
		return count;
	}

	/**
	 * Counts every entry in fileUri's folder, including subfolders and non-images, without parsing
	 * each one. It gives 0 in the same cases as getImageCountInDir.
	 */
	public static int getCountInDir( Uri fileUri ) {
		int count = 0;
		if ( fileUri != null ) {
			try {
				String state = Environment.getExternalStorageState();

				if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
					File file = new File( fileUri.getPath() );

					if ( file != null ) {
						File dir = file.getParentFile();

						if ( dir != null && dir.isDirectory() ) {
							File[] allFiles = dir.listFiles();

							count = allFiles.length;
						}
					}
				}
			}
			catch ( java.lang.OutOfMemoryError oome ) {
				Log.e( DEBUG_TAG, "getImageCountInDir : OutOfMemoryError", oome );

			}
			catch ( java.lang.NullPointerException npe ) {
				Log.e( DEBUG_TAG, "getImageCountInDir : NullPointerException",
						npe );
			}
			catch ( java.lang.SecurityException seEx ) {
				Log.e( DEBUG_TAG, "getImageCountInDir : SecurityException", seEx );
			}
			catch ( java.lang.Exception e ) {
				Log.e( DEBUG_TAG, "getImageCountInDir : Exception", e );
			}
		}
		return count;
	}

}
