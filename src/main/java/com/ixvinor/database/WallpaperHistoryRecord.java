package com.ixvinor.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;
import java.util.Comparator;

/**
 * 
 * A row in the WallpaperHistory table.
 * 
 * 
 * @see WallpaperHistoryTable
 * 
 */
public class WallpaperHistoryRecord implements Comparable<WallpaperHistoryRecord> {
	private final static String DEBUG_TAG = WallpaperHistoryRecord.class.getSimpleName();

	/**
	 * WallpaperHistoryRecord comparator in FILENAME ascending order.
	 */
	public static final Comparator<WallpaperHistoryRecord> FILENAME_ORDER = new Comparator<WallpaperHistoryRecord>() {
		@Override
		public int compare(WallpaperHistoryRecord e1, WallpaperHistoryRecord e2) {
			int dataCmp = 0;
			try {
				// A null filename on either side throws here; the exception is logged and the pair
				// compares as equal (0).
				dataCmp = e1.getFilename().compareTo(e2.getFilename());
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "NullPointerException : FILENAME_ORDER", e);
			}

			return dataCmp;
		}
	};

	/**
	 * WallpaperHistoryRecord comparator in FILENAME decending order.
	 */
	public static final Comparator<WallpaperHistoryRecord> FILENAME_ORDER_DECEND = new Comparator<WallpaperHistoryRecord>() {
		@Override
		public int compare(WallpaperHistoryRecord e1, WallpaperHistoryRecord e2) {
			int dataCmp = 0;
			try {
				// The operands are swapped relative to FILENAME_ORDER to reverse the order; a null
				// filename again yields 0.
				dataCmp = e2.getFilename().compareTo(e1.getFilename());
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "NullPointerException : FILENAME_ORDER_DECEND", e);
			}

			return dataCmp;
		}
	};

	/**
	 * The wallpaper image filename.
	 */
	private String filename = null;

	/**
	 * The time the wallpaper was created.
	 */
	private String time = null;

	/**
	 * The scroll setting the wallpaper was created with.
	 */
	private String scrollSetting = null;

	/**
	 * The wallpaper type.
	 */
	private String wallpaperType = null;

	/**
	 * The background color.
	 */
	private int backgroundColor = 0;

	/**
	 * The thumbnail wallpaper image.
	 */
	private SoftReference<Bitmap> srThumbBitmap = null;

	/**
	 * The wallpaper image.
	 */
	private Bitmap wallpaperImage = null;

	/**
	 * Default Constructor
	 */
	public WallpaperHistoryRecord() {
		super();

		// Puts every field in the unset state, so isValid() stays false until time, filename,
		// scroll setting and wallpaper type are all set.
		invalidate();
	}

	@Override
	public int compareTo(WallpaperHistoryRecord other) {

		int dataCmp = 0;
		try {
			// Same ordering and null handling as FILENAME_ORDER, so sorting with or without that
			// comparator gives the same result.
			dataCmp = getFilename().compareTo(other.getFilename());
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "NullPointerException : compareTo", e);
		}
		return dataCmp;

	}

	/**
	 * 
	 * Get the wallpaper filename.
	 * 
	 * @return The wallpaper image filename.
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * 
	 * Get the wallpaper filename without the path.
	 * 
	 * @return The wallpaper image filename. Returns null if the filename field is null
	 */
	public String getFilenameOnly() {
		String filenameOnly = null;

		try {
			// Uri.parse throws on a null filename, which is caught so this returns null. For
			// example "/sdcard/Pictures/a.png" yields "a.png".
			Uri fileUri = Uri.parse(filename);
			filenameOnly = fileUri.getLastPathSegment();
		} catch (NullPointerException e) {

		}

		return filenameOnly;
	}

	/**
	 * 
	 * Set the filename to the String filenameToSet.
	 * 
	 * @param filenameToSet
	 *            The String to set the filename to.
	 */
	public void setFilename(String filenameToSet) {
		filename = filenameToSet;
	}

	/**
	 * 
	 * Set the filename to the Uri filenameToSet.
	 * 
	 * @param filenameToSet
	 *            The Uri to set the filename to.
	 */
	public void setFilename(Uri filenameToSet) {
		// Stores the Uri's string form, which getFilenameOnly can parse back into a Uri.
		filename = filenameToSet.toString();
	}

	/**
	 * Get the time the wallpaper was created.
	 * 
	 * @return The time the wallpaper image was created.
	 */
	public String getTime() {
		return time;
	}

	/**
	 * Set the stored time the wallpaper was created.
	 * 
	 * @param timeToSet
	 *            The String to set the time to.
	 */
	public void setTime(String timeToSet) {
		time = timeToSet;
	}

	/**
	 * Get the wallpaper's scroll setting.
	 * 
	 * @return The wallpaper's scroll setting.
	 */
	public String getScrollSetting() {
		return scrollSetting;
	}

	/**
	 * Set the stored wallpaper's scroll setting.
	 * 
	 * @param scrollToSet
	 *            The String to set the wallpaper's scroll setting to.
	 */
	public void setScrollSetting(String scrollToSet) {
		scrollSetting = scrollToSet;
	}

	/**
	 * 
	 * Get the wallpaper type.
	 * 
	 * @return The wallpaper type.
	 */
	public String getWallpaperType() {
		return wallpaperType;
	}

	/**
	 * 
	 * Set the stored wallpaper's type.
	 * 
	 * @param wallpaperTypeToSet
	 *            The String to set the wallpaper type to.
	 */
	public void setWallpaperType(String wallpaperTypeToSet) {
		wallpaperType = wallpaperTypeToSet;
	}

	/**
	 * 
	 * Get the background color.
	 * 
	 * @return The wallpaper background color.
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * 
	 * Set the stored background color
	 * 
	 * @param backgroundColorToSet
	 *            The integer to set background color to.
	 */
	public void setBackgroundColor(int backgroundColorToSet) {
		backgroundColor = backgroundColorToSet;
	}

	/**
	 * 
	 * Get the wallpaper image.
	 * 
	 * @return The wallpaper image.
	 */
	public Bitmap getWallpaperImage() {
		return wallpaperImage;
	}

	/**
	 * 
	 * Set the wallpaper image.
	 * 
	 * @param wallpaperImageToSet
	 *            A Bitmap image.
	 */
	public void setWallpaperImage(Bitmap wallpaperImageToSet) {
		wallpaperImage = wallpaperImageToSet;
	}

	/**
	 * 
	 * Set the wallpaper image from the given byte array.
	 * 
	 * @param wallpaperImageToSet
	 *            A byte array holding a bitmap image.
	 */
	public void setWallpaperImage(byte[] wallpaperImageToSet) {

		// A null array throws here. Bytes that cannot be decoded give a null Bitmap, which leaves
		// the image unset.
		wallpaperImage = BitmapFactory.decodeByteArray(wallpaperImageToSet, 0, wallpaperImageToSet.length);
	}

	/**
	 * 
	 * Convert the given Bitmap to a byte array.
	 * 
	 * @param bitmap
	 *            A Bitmap
	 * @return The given Bitmap as a byte array
	 */
	public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		return outputStream.toByteArray();
	}

	/**
	 * Set the stored wallpaper thumbnail image.
	 * 
	 * @param wallpaperThumbToSet
	 *            A byte array holding the wallpaper thumbnail image
	 */
	public void setWallpaperThumb(byte[] wallpaperThumbToSet) {
		// The thumbnail is held only softly, so the garbage collector may drop it under memory
		// pressure. getThumbnailDB reloads it from the table once it has been cleared.
		srThumbBitmap = new SoftReference<Bitmap>(BitmapFactory.decodeByteArray(wallpaperThumbToSet, 0,
				wallpaperThumbToSet.length));
	}

	/**
	 * 
	 * Check if the time, filename, scroll setting & wallpaper type have been set.
	 * 
	 * @return True if not null. False otherwise.
	 */
	public boolean isValid() {
		boolean isValid = false;
		if ((time != null) && (filename != null) && (scrollSetting != null) && (wallpaperType != null)) {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Reset the filename, time, scroll setting, wallpaper type, background color and wallpaper image.
	 */
	public void invalidate() {
		filename = null;
		time = null;
		scrollSetting = null;
		wallpaperType = null;
		backgroundColor = 0;
		// The thumbnail reference is left as it is.
		wallpaperImage = null;
	}

	/**
	 * Check if the thumbnail has been set.
	 * 
	 * @return True if srThumbBitmap or its referent is null. False otherwise.
	 */
	public boolean isThumbnailNull() {
		boolean isNull = true;

		if (srThumbBitmap != null) {
			// A reference whose bitmap has been collected counts as unset, and that is what lets
			// getThumbnailDB reload it.
			if (srThumbBitmap.get() != null) {
				isNull = false;
			}
		}
		return isNull;
	}

	/**
	 * Check if the wallpaper image has been set.
	 * 
	 * @return True if wallpaperImage = null. False otherwise.
	 */
	public boolean isImageNull() {
		boolean isNull = true;

		if (wallpaperImage != null) {
			isNull = false;
		}

		return isNull;
	}

	/**
	 * Get the wallpaper thumbnail image.
	 * 
	 * @return Return the wallpaper thumbnail image.
	 */
	public Bitmap getSoftReferenceThumbnail(String databaseLocation) {
		Bitmap image = null;

		// Queries the table only when no thumbnail is currently held.
		getThumbnailDB(databaseLocation);

		if (!isThumbnailNull()) {
			image = srThumbBitmap.get();
		}

		return image;
	}

	/**
	 * Get the wallpaper thumbnail image as a Drawable.
	 * 
	 * @return Return the wallpaper thumbnail image as a Drawable.
	 */
	public Drawable getDrawable(String databaseLocation) {
		Drawable image = null;

		getThumbnailDB(databaseLocation);

		if (!isThumbnailNull()) {

			image = new BitmapDrawable(srThumbBitmap.get());
		}

		return image;
	}

	/**
	 * Retrieve the wallpaper thumbnail image from the DB.
	 */
	public void getThumbnailDB(String databaseLocation) {

		try {
			if (isThumbnailNull()) {
				// Each load opens and closes its own table connection, also when it fails. The
				// lookup uses both filename and time, so both should be set. Failures, including
				// running out of memory while decoding, are logged and leave the thumbnail unset.
				WallpaperHistoryTable datasource = new WallpaperHistoryTable(databaseLocation);

				if (datasource != null) {
					try {
						datasource.open();
						datasource.selectThumbnail(this);
					} finally {
						datasource.close();
					}
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "decodeForThumbnail : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "decodeForThumbnail : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "decodeForThumbnail : RuntimeException", e);
		}
	}

	/**
	 * Create a byte array of the wallpaper thumbnail image from the wallpaper image.
	 * 
	 * @return A byte array of the wallpaper thumbnail image representing the wallpaper image if the wallpaper image is not null. Null otherwise.
	 */
	public byte[] getThumbnailFromWallpaperImage() {
		byte[] thumbnail = null;

		if (wallpaperImage != null) {
			// The thumbnail is derived from the full image: it is scaled with 200 by 200 passed to
			// ImageUtil.createScaledBitmap, then PNG encoded.
			thumbnail = getBitmapAsByteArray(ImageUtil.createScaledBitmap(wallpaperImage, 200, 200));
		}

		return thumbnail;
	}
}
