package com.ixvinor.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Natural order compares last path segments case-sensitively; a missing Uri on either side makes
 * the pair compare as equal.
 */
public class Image implements Comparable<Image> {
	
	// DEBUG_TAG, Image
	private static final String DEBUG_TAG 		= 	Image.class.getSimpleName();
	
	// Reference Type
	public static final  int CACHE_FILESYSTEM = 0;
	/**
	 * Cache option values passed to getSoftReferenceThumbnail and getDrawable; in this class
	 * CACHE_MEDIASTORE is the one value tested, and any other value goes straight to decoding the
	 * file.
	 */
	public static final  int CACHE_DATABASE = 1;
	public static final  int CACHE_MEDIASTORE = 2;
	
	// Constants
	private static final int  THUMBNAIL_SIZE 	= 	200;
	
	// Sort Order
	public static final Comparator<Image> SIZE_ORDER = new Comparator<Image>() {
		// getNormalSize may stat the file and store its length, so sorting by size can touch the
		// disk once per image; when either size is missing, the resulting NullPointerException is
		// caught and the pair counts as equal.
		public int compare(Image e1, Image e2) {
			int dataCmp = 0;
			try {
				dataCmp = e1.getNormalSize().compareTo(e2.getNormalSize());
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "NullPointerException : SIZE_ORDER", e);
			}
			return dataCmp;
		}
	};

	/**
	 * getNormalDate may read the file's last-modified time and write it into date, so the first
	 * sort over fresh images touches the disk; an image with no Uri yields a null Date and
	 * compares as equal.
	 */
	public static final Comparator<Image> DATE_ORDER = new Comparator<Image>() {
		public int compare(Image e1, Image e2) {
			int dataCmp = 0;
			try {
				dataCmp = e1.getNormalDate().compareTo(e2.getNormalDate());
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "NullPointerException : DATE_ORDER", e);
			}
			return dataCmp;
		}
	};

	/**
	 * Same comparison with the operands swapped, giving newest first.
	 */
	public static final Comparator<Image> DATE_ORDER_DECEND = new Comparator<Image>() {
		public int compare(Image e1, Image e2) {
			int dataCmp = 0;
			try {
				dataCmp = e2.getNormalDate().compareTo(e1.getNormalDate());
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "NullPointerException : DATE_ORDER_DECEND", e);
			}
			return dataCmp;
		}
	};

	/**
	 * Lower-cases both last path segments, so img_1.JPG sorts before IMG_2.jpg whatever the letter
	 * case.
	 */
	public static final Comparator<Image> NAME_ORDER = new Comparator<Image>() {
		public int compare(Image e1, Image e2) {
			int dataCmp = 0;
			try {
				dataCmp = e1.getFilename().toLowerCase().compareTo(e2.getFilename().toLowerCase());
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "NullPointerException : NAME_ORDER", e);
			}
			return dataCmp;
		}
	};

	/**
	 * Reverse of NAME_ORDER, made by swapping the operands rather than negating the result.
	 */
	public static final Comparator<Image> NAME_ORDER_DECEND = new Comparator<Image>() {
		public int compare(Image e1, Image e2) {
			int dataCmp = 0;
			try {
				dataCmp = e2.getFilename().toLowerCase().compareTo(e1.getFilename().toLowerCase());
		    } catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "NullPointerException : NAME_ORDER_DECEND", e);
			}
			return dataCmp;
		}
	};

	/**
	 * Compares the whole decoded path case-sensitively, so the directory part decides before the
	 * file name, and uppercase letters sort before lowercase ones.
	 */
	public static final Comparator<Image> URI_PATH = new Comparator<Image>() {
		public int compare(Image e1, Image e2) {
			int dataCmp = 0;
			try {
				dataCmp = e1.getImageUri().getPath().compareTo(e2.getImageUri().getPath());
		    } catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "NullPointerException : URI_PATH");
			}
			return dataCmp;
		}
	};
	/**
	 * Case-insensitive form of URI_PATH; both paths are lower-cased before comparing.
	 */
	public static final Comparator<Image> URI_PATH_LOWERCASE = new Comparator<Image>() {
		public int compare(Image e1, Image e2) {
			int dataCmp = 0;
			try {
				dataCmp = e1.getImageUri().getPath().toLowerCase().compareTo(e2.getImageUri().getPath().toLowerCase());
		    } catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "NullPointerException : URI_PATH", e);
			}
			return dataCmp;
		}
	};
	
	// Content Provider
	private String imageKey = null;
	/**
	 * Expected to be a file Uri: its getPath() is opened directly as a filesystem path by the
	 * decode, size, date and dimension methods.
	 */
	private Uri imageUri = null;
	private Uri imageThumbUri = null;
	private String imageThumbID = null;
	/**
	 * Date in milliseconds as a decimal string. The initial value equals the sentinel that
	 * getNormalDate treats as unset, so a new Image takes its date from the file's last-modified
	 * time on first use.
	 */
	private String date = "21600";
	private String date_added = null;
	private String date_modified = null;
	private String displayName = null;
	private String mimeType = null;
	/**
	 * Byte count as a decimal string; getNormalSize parses it, and fills it from the file length
	 * when it is null.
	 */
	private String size = null;
	private String title = null;
	private String description = null;
	private String latitude = null;
	private String longitude = null;
	private String orientation = null;
	
	// Bitmap
	private SoftReference<Bitmap> srThumbBitmap = null;
	/**
	 * Soft reference to the large decoded image, kept apart from srThumbBitmap; the collector may
	 * clear the referent, so readers check get() for null and decode again.
	 */
	private SoftReference<Bitmap> srBitmapLG = null;
	
	// Image Dimension (Height and Width)
	private int Width = -3;
	/**
	 * Width and Height start at -3. getWidth and getHeight read the file header while the value is
	 * -3 or -1, and otherwise return the stored value unchanged.
	 */
	private int Height = -3;
	
	// other
	private boolean mediaStoreMetadataValid = false;
	/**
	 * Flags written only through setFileExists and setDirExists; they are not checked against the
	 * disk, unlike fileExists().
	 */
	private boolean onDisk = false;
	private boolean dirExists = false;
	
	/**
	 * Leaves every field at its declared default; clone starts from this before copying values in.
	 */
	public Image() {
		super();
	}
	
	/**
	 * Width and Height keep -3 here, so the first getWidth or getHeight call reads the dimensions
	 * from the file.
	 */
	public Image(String imageKey, Uri imageUri, Uri imageThumbUri, String imageThumbID, String date, String date_added, 
				 String date_modified, String displayName, String mimeType, String size, String title, 
				 String description, String latitude, String longitude, String orientation) {
		
		this.imageKey = imageKey;
		this.imageUri = imageUri;
		this.imageThumbUri = imageThumbUri;
		this.imageThumbID = imageThumbID;
		this.date = date;
		this.date_added = date_added;
		this.date_modified = date_modified;
		this.displayName = displayName;
		this.mimeType = mimeType;
		this.size = size;
		this.title = title;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
		this.orientation = orientation;
		
	}
	
	public Image(String imageKey, Uri imageUri, Uri imageThumbUri, String imageThumbID, String date, String date_added, 
				 String date_modified, String displayName, String mimeType, String size, String title, 
				 String description, String latitude, String longitude, String orientation, String width, String height) {
		
		this.imageKey = imageKey;
		this.imageUri = imageUri;
		this.imageThumbUri = imageThumbUri;
		this.imageThumbID = imageThumbID;
		this.date = date;
		this.date_added = date_added;
		this.date_modified = date_modified;
		this.displayName = displayName;
		this.mimeType = mimeType;
		this.size = size;
		this.title = title;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
		this.orientation = orientation;
		
		// A null or unparsable width or height is logged and leaves -3, which makes the getters
		// fall back to reading the file.
		if (width != null) {
			try {
				this.Width = Integer.valueOf(width);
			} catch (NumberFormatException e) {
				Log.e(DEBUG_TAG, "Width : NumberFormatException", e);
			}
		}
		if (height != null) {
			try {
				this.Height = Integer.valueOf(height);
			} catch (NumberFormatException e) {
				Log.e(DEBUG_TAG, "height : NumberFormatException", e);
			}
		}
	}
	
	@Override
	public String toString() {

		// Requires a non-null imageUri; returns the Uri's full string form, scheme included.
		return imageUri.toString();
	}
	
	@Override
	public int compareTo(Image another) {
		int dataCmp = 0;
		try {
			dataCmp = this.getFilename().compareTo(another.getFilename());
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "NullPointerException : compareTo", e);
		}
		return dataCmp;
	}

	public void setDirExists(boolean exists) {
		dirExists = exists;
	}
	
	public boolean getDirExists() {
		return dirExists;
	}
	
	public void setFileExists(boolean exists) {
		onDisk = exists;
	}
	
	/**
	 * Returns the flag set by setFileExists, boxed; it does not look at the disk.
	 */
	public Boolean getFileExists() {
		return onDisk;
	}
	
	public void setImageKey(String imageKey) {
		this.imageKey = imageKey;
	}
	
	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}
	
	public void setimageThumbUri(Uri imageThumbUri) {
		this.imageThumbUri = imageThumbUri;
	}
	
	public void setimageThumbID(String imageThumbID) {
		this.imageThumbID = imageThumbID;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setDateAdded(String date_added) {
		this.date_added = date_added;
	}
	
	public void setDateModified(String date_modified) {
		this.date_modified = date_modified;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public void setSize(String size) {
		this.size = size;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	
	public void setWidth(String Width) {
		// A null or non-numeric string keeps the previous width; storing -1 makes the next
		// getWidth read the file header again.
		if (Width != null) {
			try {
				this.Width = Integer.valueOf(Width);
			} catch (NumberFormatException e) {
				Log.e(DEBUG_TAG, "setWidth : NumberFormatException", e);
			}
		}
	}
	
	public void setHeight(String Height) {
		// Same rules as setWidth, for the height.
		if (Height != null) {
			try {
				this.Height = Integer.valueOf(Height);
			} catch (NumberFormatException e) {
				Log.e(DEBUG_TAG, "setHeight : NumberFormatException", e);
			}
		}
	}

	public String getImageKey() {
		return imageKey;
	}
	
	public long getImageID() {
		// Parses imageKey as a long; a null or non-numeric key gives -1, which the MediaStore
		// methods treat as no row. rename stores "-1", which parses to the same value.
		long value = -1L;
		try {
			if (imageKey != null) {
				value = Long.valueOf(imageKey).longValue();
			}
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "getImageID : NullPointerException", e);
		} catch (NumberFormatException e) {
			Log.e(DEBUG_TAG, "getImageID : NumberFormatException", e);
		}
		return value;
		
	}
	
	public Uri getImageUri() {
		return imageUri;
	}
	
	public String getFilename() {
		// Last segment of the Uri path, for example photo.jpg for a Uri ending in /DCIM/photo.jpg;
		// null when imageUri is null, because the NullPointerException is caught here.
		String filename = null;
		try {
			filename = imageUri.getLastPathSegment();
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "getFilename : NullPointerException", e);
		}
		return filename;
	}
	
	public Uri getimageThumbUri() {
		return imageThumbUri;
	}

	public String getimageThumbID() {
		return imageThumbID;
	}

	public String getDate() {
		return date;
	}
	
	public Date getNormalDate() {
		// A stored date other than the sentinel is parsed as milliseconds. Otherwise the file's
		// last-modified time is used and written back, so a file stamped 1000 sets date to "1000"
		// and later calls skip the disk. lastModified returns 0 for a missing file; the sentinel
		// value itself then becomes the Date but is not stored, so the next call checks the file
		// again. A null Uri returns null.
		long unsetDate = 21600;
		Date date = null;
		if (this.date != null && !this.date.equals(String.valueOf(unsetDate))) {
			date = new Date(Long.parseLong(this.date));
		} else {
			if (getImageUri() != null) {
				File tmpFile = new File(getImageUri().getPath());
				long lastModified = tmpFile.lastModified();
				if (lastModified != 0) {
					date = new Date(lastModified);
					setDate(String.valueOf(lastModified));
				} else {
					date = new Date(unsetDate);
				}
			}
		}
		return date;
	}

	public String getDateAdded() {
		return date_added;
	}

	public String getDateModified() {
		return date_modified;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public String getSize() {
		return size;
	}

	public Integer getNormalSize() {
		// A stored size is parsed directly. Otherwise the file length is read when fileExists()
		// reports true, and stored back as a string. fileExists() also reports true for a null
		// Uri; then new File(imageUri.getPath()) throws, the exception is logged and null is
		// returned. The long length is narrowed with an int cast, so lengths above
		// Integer.MAX_VALUE wrap.
		Integer size = null;
		if (this.size != null) {
			size = Integer.valueOf(this.size);
		} else {
			if (fileExists()) {
				try {
					File file = new File(imageUri.getPath());
					size = (int) file.length();
					this.size = String.valueOf(size);
				} catch (NullPointerException e) {
					Log.e(DEBUG_TAG, "getNormalSize : NullPointerException", e);
				}
			}
		}
		return size;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getOrientation() {
		return orientation;
	}

	public int getHeight() {
		// Reads only the image header. With inJustDecodeBounds set, BitmapFactory fills outHeight
		// without allocating pixels, and sets it to -1 when the file cannot be decoded. That -1 is
		// stored, so an undecodable file is read again on the next call. A missing file returns -2
		// without storing it, which leaves -3 in place; other failures return -1.
		int height = -1;
		if (Height == -3 || Height == -1) {
			FileInputStream fis = null;
			try {
				File file = new File(imageUri.getPath());
				fis = new FileInputStream(file);
				FileDescriptor fd = fis.getFD();		 
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd, null, o);
				BitmapFactory.decodeStream(null);
				height = o.outHeight;
				Height = height;
				fis.close();

			} catch (OutOfMemoryError e) {
				Log.e(DEBUG_TAG, "getHeight : OutOfMemoryError", e);
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "getHeight : NullPointerException", e);
			} catch (RuntimeException e) {
				Log.e(DEBUG_TAG, "getHeight : RuntimeException", e);
			} catch (FileNotFoundException e) {
				height = -2;
				Log.e(DEBUG_TAG, "getHeight : FileNotFoundException", e);
			} catch (IOException e) {
				Log.e(DEBUG_TAG, "getHeight : IOException", e);
			}
		} else {
			height = Height;
		}
		return height;
	}
	
	public int getWidth() {
		// Mirror of getHeight for the width, with the same handling of -3, -1 and -2.
		int width = -1;
		if (Width == -3 || Width == -1) {
			FileInputStream fis = null;
			try {
				File file = new File(imageUri.getPath());
				fis = new FileInputStream(file);
				FileDescriptor fd = fis.getFD();		 
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd, null, o);
				BitmapFactory.decodeStream(null);
				width = o.outWidth;
				Width = width;
				fis.close();

			} catch (OutOfMemoryError e) {
				Log.e(DEBUG_TAG, "getWidth : OutOfMemoryError", e);
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "getWidth : NullPointerException", e);
			} catch (RuntimeException e) {
				Log.e(DEBUG_TAG, "getWidth : RuntimeException", e);
			} catch (FileNotFoundException e) {
				width = -2;
				Log.e(DEBUG_TAG, "getWidth : FileNotFoundException", e);
			} catch (IOException e) {
				Log.e(DEBUG_TAG, "getWidth : IOException", e);
			}
		} else {
			width = Width;
		}
		return width;
	}

	// ########################################################
	// Bitmap
	// ########################################################
	public boolean isImageNull() {
		// True only while srBitmapLG itself is unset; a reference whose bitmap has been collected
		// still counts as present here, unlike isThumbnailNull.
		boolean isNull = false;
		if (srBitmapLG == null) {
			isNull = true;
		}
		return isNull;
	}
	/**
	 * Dropping the reference makes the next getSoftReferenceImage decode again, which is how a
	 * different size or config takes effect.
	 */
	public void cleanSoftReferenceImage() {
		srBitmapLG = null;
	}
	public Bitmap getSoftReferenceImage(int xyDimension, Bitmap.Config bitmapConfig) {
		// Decodes when there is no reference yet or the collector has cleared it. xyDimension and
		// bitmapConfig matter only on those decodes: a still-live cached bitmap is returned
		// whatever size is asked for. A failed decode stores a reference to null, so the following
		// call tries again.
		Bitmap bitmap = null;
		try {
			if (srBitmapLG == null) {
				srBitmapLG = new SoftReference<>(decode(xyDimension, bitmapConfig));
				bitmap = srBitmapLG.get();
			} else {
				bitmap = srBitmapLG.get();
				if (bitmap == null) {
					srBitmapLG = new SoftReference<>(decode(xyDimension, bitmapConfig));
					bitmap = srBitmapLG.get();
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "getSoftReferenceImage : FileNotFoundException", e);
		}
		return bitmap;
	}

	public boolean isThumbnailNull() {
		// True when no reference is held or its bitmap has been collected.
		boolean isNull = true;
		if (srThumbBitmap != null && srThumbBitmap.get() != null) {
			isNull = false;
		}
		return isNull;
	}
	public void cleanSoftReferenceThumbnail() {
		srThumbBitmap = null;
	}
	
	public Bitmap getThumbnailMS(Context context) throws FileNotFoundException {
		// Throws when fileExists() reports the file missing, before MediaStore is asked. The
		// MICRO_KIND thumbnail is requested by the id from getImageID when either the MediaStore
		// flag is set or that id is non-negative; otherwise null is returned.
		Bitmap bitmap = null;
		if (!fileExists()) {
			throw new FileNotFoundException();
		}
		
		try {
			if (mediaStoreMetadataValid || getImageID() > -1L) {
				bitmap = MediaStore.Images.Thumbnails
						.getThumbnail(context.getContentResolver(), getImageID(),
								MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "getThumbnailMS : NullPointerException", e);
		} catch (IllegalStateException e) {
			Log.e(DEBUG_TAG, "getThumbnailMS : IllegalStateException", e);
		}

		return bitmap;
	}
	
	public Bitmap getThumbnailInMem() {
		// Decodes the file itself at THUMBNAIL_SIZE in RGB_565, two bytes per pixel. decode picks
		// a power-of-two sample size, so a 3000-pixel-wide image comes out about 187 pixels wide
		// rather than exactly 200. Returns null when decoding fails.
		Bitmap thumbnail = null;
		try {
			 thumbnail = decode(THUMBNAIL_SIZE, Bitmap.Config.RGB_565);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "createThumbnail : NullPointerException", e);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "createThumbnail : FileNotFoundException", e);
		}
		return thumbnail;
	}
	
	public Bitmap getSoftReferenceThumbnail(Context context, int cacheOption) throws FileNotFoundException {
		// On a miss, the MediaStore thumbnail is tried first when cacheOption is CACHE_MEDIASTORE,
		// and the file is decoded if that gave nothing; the srThumbBitmap == null test covers the
		// case where the MediaStore step was skipped. A missing file makes getThumbnailMS throw,
		// and that exception leaves this method with the cache unchanged.
		Bitmap bitmap;
		if (srThumbBitmap == null) {
			if (cacheOption == CACHE_MEDIASTORE) {
				srThumbBitmap = new SoftReference<>(getThumbnailMS(context));
			}
			if (srThumbBitmap == null || srThumbBitmap.get() == null) {
				srThumbBitmap = new SoftReference<>(getThumbnailInMem());
			}
			bitmap = srThumbBitmap.get();
		} else {
			bitmap = srThumbBitmap.get();
			if (bitmap == null) {
				if (cacheOption == CACHE_MEDIASTORE) {
					srThumbBitmap = new SoftReference<>(getThumbnailMS(context));
				}
				if (srThumbBitmap.get() == null) {
					srThumbBitmap = new SoftReference<>(getThumbnailInMem());
				}
				bitmap = srThumbBitmap.get();
			}
		}
		return bitmap;
	}
	
	public Bitmap getSoftReferenceThumbnail(int xyDimension, Bitmap.Config bitmapConfig) {
		// Shares srThumbBitmap with the Context overload, so whichever fills it first decides the
		// cached thumbnail until it is collected or cleanSoftReferenceThumbnail runs. Decodes
		// straight from the file, skipping MediaStore.
		Bitmap bitmap = null;
		try {
			if (srThumbBitmap == null) {
				srThumbBitmap = new SoftReference<>(decode(xyDimension, bitmapConfig));
				bitmap = srThumbBitmap.get();
			} else {
				bitmap = srThumbBitmap.get();
				if (bitmap == null) {
					srThumbBitmap = new SoftReference<>(decode(xyDimension, bitmapConfig));
					bitmap = srThumbBitmap.get();
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "getSoftReferenceImage : FileNotFoundException", e);
		}
		return bitmap;
	}
	
	// ########################################################
	// Drawable
	// ########################################################
	public Drawable getDrawableMS(android.app.Activity activity) throws FileNotFoundException {
		// Same lookup as getThumbnailMS, wrapped in a BitmapDrawable; here an OutOfMemoryError
		// from the provider is also caught and yields null.
		Bitmap bitmap = null;
		Drawable drawable = null;
		if (!fileExists()) {
			throw new FileNotFoundException();
		}
		try {
			if (mediaStoreMetadataValid || getImageID() > -1L) {
				bitmap = MediaStore.Images.Thumbnails
						.getThumbnail(activity.getContentResolver(), getImageID(),
								MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
		} catch (OutOfMemoryError e) {
			bitmap = null;
			Log.e(DEBUG_TAG, "getDrawable : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "getDrawable : NullPointerException", e);
		} catch (IllegalStateException e) {
			Log.e(DEBUG_TAG, "getDrawable : IllegalStateException", e);
		}
		if (bitmap != null) {
			drawable = new BitmapDrawable(bitmap);
		}
		return drawable;
	}
	
	public Drawable getDrawableInMem() throws FileNotFoundException {
		// Returns null when decoding fails, a missing file included, because decode logs that case
		// instead of throwing.
		Drawable drawable = null;
		Bitmap bitmap = decode(THUMBNAIL_SIZE, Bitmap.Config.RGB_565);
		if (bitmap != null) {
			drawable = new BitmapDrawable(bitmap);
		}
		return drawable;
	}

	public Drawable getDrawable(Context context, int cacheOption) {
		// MediaStore is tried first only for CACHE_MEDIASTORE. A missing file is logged there and
		// the method still falls through to decoding, which returns null for the same file, so the
		// result is null rather than an exception.
		Bitmap bitmap = null;
		Drawable drawable = null;
		try {
			if (cacheOption == CACHE_MEDIASTORE) {
				bitmap = getThumbnailMS(context);
			}
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "getDrawable CACHE_MEDIASTORE : FileNotFoundException", e);
		}
		if (bitmap == null) {
			bitmap = getThumbnailInMem();
		}
		if (bitmap != null) {
			drawable = new BitmapDrawable(bitmap);
		}
		return drawable;
	}
	
	// ########################################################
	// Large Bitmap
	// ########################################################

	public Bitmap getHighResImage() throws FileNotFoundException {
		// Caps the longer side near 1280 in ARGB_8888, four bytes per pixel: a 4000x3000 photo
		// gets sample size 4 and decodes to 1000x750, about 3 MB.
		int maxWH = 1280;
		return decode(maxWH, Bitmap.Config.ARGB_8888);
	}

	// ########################################################
	// Directory / Path
	// ########################################################
	public String getDir() {
		// Returns the parent directory's path only when it exists as a directory; a null Uri, a
		// null path or a missing parent gives the placeholder string instead.
		String dirString = "tmpUnknown";
		try {
			if (this.imageUri.getPath() != null) {
				File file = new File(this.imageUri.getPath());
				if (file != null) {
					File dir = file.getParentFile();
					if (dir != null && dir.isDirectory() && dir.exists()) {
						dirString = dir.toString();
					}
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "getDir : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "getDir : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "getDir : RuntimeException", e);
		}
		return dirString;
	}

	public boolean getMediaStoreMetadataValid() {
		return mediaStoreMetadataValid;
	}

	// ########################################################
	// Media Store
	// ########################################################
	public boolean inMediaStore(android.app.Activity activity) {
		// Looks up the MediaStore row whose DATA column equals the file path, and sets
		// mediaStoreMetadataValid from whether one exists. managedQuery ties the cursor to the
		// activity's lifecycle, so it is not closed here. A failed query leaves the flag as it was
		// and returns false.
		boolean isInMediaStore = false;
		if (this.imageUri != null) {
			try {
				String selection = MediaStore.Images.Media.DATA + " = ?";
				String[] selectionArgs = {this.getImageUri().getPath()};
				Uri contentType = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String[] columnNames = {MediaStore.Images.Media._ID};
				@SuppressWarnings("deprecation")
				Cursor imageCursor = activity.managedQuery(contentType, columnNames, selection, selectionArgs, null);
				int numberUris = imageCursor.getCount();
				if (numberUris > 0) {
					isInMediaStore = true;
					this.mediaStoreMetadataValid = true;
				} else {
					this.mediaStoreMetadataValid = false;
				}
			} catch (OutOfMemoryError e) {
				Log.e(DEBUG_TAG, "fixMediaStore : OutOfMemoryError", e);
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "fixMediaStore : NullPointerException", e);
			} catch (IllegalArgumentException e) {
				Log.e(DEBUG_TAG, "fixMediaStore : IllegalArgumentException", e);
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "fixMediaStore : Exception", e);
			}
		}
		return isInMediaStore;
	}

	public void fixMediaStore(android.app.Activity activity) {
		// Refreshes the metadata fields from the MediaStore row for this path, for a non-null Uri
		// whose file exists. Each matching row is copied in turn, so with duplicate rows the last
		// one wins. DATE_TAKEN goes into date, which getNormalDate reads as milliseconds.
		// imageUri, imageThumbUri and the dimensions are left alone.
		if (this.imageUri != null) {
			if (this.fileExists()) {
				try {
					String selection = MediaStore.Images.Media.DATA + " = ?";
					String[] selectionArgs = {this.getImageUri().getPath()};
					Uri contentType = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					String[] columnNames = {
						MediaStore.Images.Media._ID, 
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
						MediaStore.Images.Media.MINI_THUMB_MAGIC
					};
					@SuppressWarnings("deprecation")
					Cursor imageCursor = activity.managedQuery(contentType, columnNames, selection, selectionArgs, null);

					// getColumnIndexOrThrow throws IllegalArgumentException for a column the
					// cursor lacks; that is caught below and clears the flag.
					int columnIndexImageKey = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					int columnIndexDate_Taken = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
					int columnIndexDate_Added = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
					int columnIndexDate_Modified = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
					int columnIndexDisplay_Name = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
					int columnIndexMime_Type = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
					int columnIndexSize = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
					int columnIndexTitle = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
					int columnIndexDescription = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION);
					int columnIndexLatitude = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
					int columnIndexLongitude = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
					int columnIndexOrientation = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
					
					int numberUris = imageCursor.getCount();
					// No matching row clears the flag without touching the fields, so earlier
					// values survive.
					if (numberUris != 0) {
						for (int i = 0; i < numberUris; i++) {
							imageCursor.moveToPosition(i);
							this.imageKey = imageCursor.getString(columnIndexImageKey);
							this.date = imageCursor.getString(columnIndexDate_Taken);
							this.date_added = imageCursor.getString(columnIndexDate_Added);
							this.date_modified = imageCursor.getString(columnIndexDate_Modified);
							this.displayName = imageCursor.getString(columnIndexDisplay_Name);
							this.mimeType = imageCursor.getString(columnIndexMime_Type);
							this.size = imageCursor.getString(columnIndexSize);
							this.title = imageCursor.getString(columnIndexTitle);
							this.description = imageCursor.getString(columnIndexDescription);
							this.latitude = imageCursor.getString(columnIndexLatitude);
							this.longitude = imageCursor.getString(columnIndexLongitude);
							this.orientation = imageCursor.getString(columnIndexOrientation);
							this.mediaStoreMetadataValid = true;
							Log.s(DEBUG_TAG, "Media Store metadata updated");
						}
					} else {
						this.mediaStoreMetadataValid = false;
					}
				} catch (OutOfMemoryError e) {
					// An OutOfMemoryError keeps the flag as it was; the other failures below clear
					// it.
					Log.e(DEBUG_TAG, "fixMediaStore : OutOfMemoryError", e);
				} catch (NullPointerException e) {
					this.mediaStoreMetadataValid = false;
					Log.e(DEBUG_TAG, "fixMediaStore : NullPointerException", e);
				} catch (IllegalArgumentException e) {
					this.mediaStoreMetadataValid = false;
					Log.e(DEBUG_TAG, "fixMediaStore : IllegalArgumentException", e);
				} catch (Exception e) {
					this.mediaStoreMetadataValid = false;
					Log.e(DEBUG_TAG, "fixMediaStore : Exception", e);
				}
			}
		}
	}
	
	public String getPath() throws NullPointerException {
		return imageUri.toString().replace("file://", "");
	}
	
	// Resize image maintaining aspect ratio
	public Bitmap decode(int xyDimension, Bitmap.Config bitmapConfig) throws FileNotFoundException {
		// Makes two passes over the file. The first stream reads only the header to get the full
		// size; it is closed and set to null so the finally block does not close it again. A
		// second stream then does the real decode with the chosen sample size. Each failure, a
		// missing file included, is logged and yields null; FileNotFoundException is caught here,
		// so callers receive null instead of the exception.
		Bitmap bitmap = null;
		InputStream in = null;
		FileInputStream fisImageHeader = null;
		FileInputStream fisDecode = null;
		try {
			File file = new File(imageUri.getPath());
			fisImageHeader = new FileInputStream(file);
			FileDescriptor fd = fisImageHeader.getFD();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = bitmapConfig;
			BitmapFactory.decodeFileDescriptor(fd, null, o);
			BitmapFactory.decodeStream(null);
			fisImageHeader.close();
			fisImageHeader = null;
			double scale = 1;

			// The sample size is 2 raised to round(log2(longer side / xyDimension)), applied only
			// to images larger than xyDimension. A 4000x3000 image at 1280 gives log2(3.125) =
			// 1.64, rounded to 2, so scale 4 and a 1000x750 result; at 200 it gives log2(20) =
			// 4.32, scale 16 and about 250x187. The rounding lets the result land up to about 1.41
			// times above or below the target.
			if ((o.outHeight > xyDimension) || (o.outWidth > xyDimension)) {
			    scale = Math.pow(2, (int) Math
		                .round(Math.log(xyDimension / (double) Math.max(o.outHeight, o.outWidth))
	                			/ Math.log(0.5)));
			}
			
			// The options object is reused for the real decode: bounds mode is switched off, and
			// the inPreferredConfig set before the header pass carries over.
			o.inJustDecodeBounds = false;
			o.inSampleSize = (int) scale;
			fisDecode = new FileInputStream(file);
			in = new BufferedInputStream(fisDecode);

			bitmap = BitmapFactory.decodeStream(in, null, o);

		} catch (OutOfMemoryError e) {
			Log.s(DEBUG_TAG, "decode : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "decode : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "decode : RuntimeException", e);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "decode : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "decode : IOException", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(DEBUG_TAG, "decode InputStream in.close: IOException", e);
				}
			}
			if (fisImageHeader != null) {
				try {
					fisImageHeader.close();
				} catch (IOException e) {
					Log.w(DEBUG_TAG, "decode FileInputStream fisImageHeader.close: IOException", e);
				}
			}
			if (fisDecode != null) {
				try {
					fisDecode.close();
				} catch (IOException e) {
					Log.w(DEBUG_TAG, "decode FileInputStream fisDecode.close: IOException", e);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Stretches the decoded image to exactly dstWidth by dstHeight, scaling each axis separately,
	 * so aspect ratio is not kept. The bitmap is drawn centred and the matrix scales about the
	 * centre: 1000x750 into 200x200 gives ratios 0.2 and 0.2667 and a draw offset of (-400, -275),
	 * and scaling about (100, 100) maps x from -400..600 onto 0..200. A failed decode leaves
	 * bitmap null; the NullPointerException is caught and null is returned.
	 */
	public Bitmap createScaledBitmap(int dstWidth, int dstHeight, int xyDimension,
			Bitmap.Config bitmapConfig) {
		Bitmap scaledBitmap = null;
	    try {
	        Bitmap bitmap = decode(xyDimension, bitmapConfig);
	        scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, bitmapConfig);
	 
	        float ratioX = dstWidth / (float) bitmap.getWidth();
	        float ratioY = dstHeight / (float) bitmap.getHeight();
	        float middleX = dstWidth / 2.0f;
	        float middleY = dstHeight / 2.0f;
	 
	        Matrix scaleMatrix = new Matrix();
	        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
	 
	        Canvas canvas = new Canvas(scaledBitmap);
	        canvas.setMatrix(scaleMatrix);
	        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY
	                - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
	    } catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "createScaledBitmap : IllegalArgumentException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "createScaledBitmap : NullPointerException", e);
			scaledBitmap = null;
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "createScaledBitmap : FileNotFoundException", e);
		}
	    return scaledBitmap;
	}
	
	// ########################################################
	// Image
	// ########################################################
	// Returns flipped image Bitmap
		public Bitmap flipHorizontal(int xyDimension, Bitmap.Config bitmapConfig) throws FileNotFoundException {
			// Mirrors left to right: preScale(-1, 1) negates x, and createBitmap shifts the
			// transformed result back to start at the origin. A null decode reaches the caller as
			// a NullPointerException.
			Bitmap tmpBitmap = decode(xyDimension, bitmapConfig);
			// flip the image
			Matrix m = new Matrix();
			m.preScale(-1, 1);
			return Bitmap.createBitmap(tmpBitmap, 0, 0,
					tmpBitmap.getWidth(), tmpBitmap.getHeight(), m, false);
		}

		// flip vertical image
		public Bitmap flipVertical(int xyDimension, Bitmap.Config bitmapConfig) throws FileNotFoundException {
			// Same as flipHorizontal with the y axis negated, mirroring top to bottom.
			Bitmap tmpBitmap = decode(xyDimension, bitmapConfig);
			// flip the image
			Matrix m = new Matrix();
			m.preScale(1, -1);
			return Bitmap.createBitmap(tmpBitmap, 0, 0,
					tmpBitmap.getWidth(), tmpBitmap.getHeight(), m, false);
		}
		
		public Bitmap greyScale(int xyDimension, Bitmap.Config bitmapConfig) throws FileNotFoundException {
			// Saturation 0 removes colour, leaving grey levels.
			return saturation(0, xyDimension, bitmapConfig);
		}
		
		public Bitmap saturation(int percent, int xyDimension, Bitmap.Config bitmapConfig) throws FileNotFoundException {
			// A percent outside 0 to 100 returns null without decoding; 50 gives a ColorMatrix
			// saturation of 0.5, and 100 leaves colours as decoded. The result is ARGB_8888
			// whatever bitmapConfig asks for, since only the decode uses that config.
			Bitmap bmpSaturation = null;
			float satuartion;
			if (percent >= 0 && percent <= 100) {
				satuartion = (float) percent / 100;
				Bitmap tmpBitmap = decode(xyDimension, bitmapConfig);
				int height = tmpBitmap.getHeight();
				int width = tmpBitmap.getWidth();

				bmpSaturation = Bitmap
						.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bmpSaturation);
				Paint paint = new Paint();
				ColorMatrix cm = new ColorMatrix();
				cm.setSaturation(satuartion);

				ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
				paint.setColorFilter(f);
				c.drawBitmap(tmpBitmap, 0, 0, paint);
			}
			return bmpSaturation;
		}

		public Bitmap invert(int xyDimension, Bitmap.Config bitmapConfig) throws FileNotFoundException {
			// Replaces each colour channel c with 255 - c and keeps alpha, so (200, 10, 0) becomes
			// (55, 245, 255); the output uses the decoded bitmap's own config. Pixels are read and
			// written one call at a time.
			Bitmap tmpBitmap = decode(xyDimension, bitmapConfig);
			Bitmap output = Bitmap.createBitmap(tmpBitmap.getWidth(), tmpBitmap.getHeight(), tmpBitmap.getConfig());
			int A, R, G, B;
			int pixelColor;
			int height = tmpBitmap.getHeight();
			int width = tmpBitmap.getWidth();

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixelColor = tmpBitmap.getPixel(x, y);
					A = Color.alpha(pixelColor);
					R = 255 - Color.red(pixelColor);
					G = 255 - Color.green(pixelColor);
					B = 255 - Color.blue(pixelColor);
					output.setPixel(x, y, Color.argb(A, R, G, B));
				}
			}
			return output;
		}
		
		// Returns the image rotated by the given degrees
		public Bitmap rotate(int degrees, int xyDimension, Bitmap.Config bitmapConfig) throws FileNotFoundException {
			// Degrees of 0, or a failed decode, return the decoded bitmap as it is, possibly null.
			// Rotation is about the centre and createBitmap re-bases the result, so 90 degrees
			// turns 1000x750 into 750x1000; filtering is on, for smoother edges. An
			// OutOfMemoryError while rotating returns the unrotated bitmap.
			Bitmap tmpBitmap = decode(xyDimension, bitmapConfig);
			if (degrees != 0 && tmpBitmap != null) {
				Matrix m = new Matrix();
				m.setRotate(degrees, (float) tmpBitmap.getWidth() / 2,
						(float) tmpBitmap.getHeight() / 2);
				try {
					Bitmap rotated = Bitmap.createBitmap(tmpBitmap, 0, 0,
							tmpBitmap.getWidth(), tmpBitmap.getHeight(), m, true);
					// createBitmap can hand back its source unchanged, so the source is recycled
					// only when a different bitmap came back; recycling the returned one would
					// leave it unusable.
					if (tmpBitmap != rotated) {
						tmpBitmap.recycle();
						tmpBitmap = rotated;
					}
				} catch (OutOfMemoryError e) {
					Log.e(DEBUG_TAG, "Bitmap rotate : OutOfMemoryError", e);
				}
			}
			return tmpBitmap;
		}
		
		// ########################################################
		// validate
		// ########################################################
		public boolean isValid() {
			boolean valid = false;
			// True only when the Uri's path names an existing regular file; directories and
			// missing files give false.
			if (imageUri != null && imageUri.getPath() != null) {
				File file = new File(imageUri.getPath());
				if (file != null && file.isFile()) {
					valid = true;
				}
			}
			return valid;
		}
		
		public boolean isMetadataValid() {
			// Checks that the key, the three date fields and size are set; it does not look at
			// mediaStoreMetadataValid or at the file.
			boolean valid = false;
			if (imageKey != null && date != null && date_added != null 
					&& date_modified != null && size != null) {
				valid = true;
			}
			return valid;
		}
		
		// ########################################################
		// rename
		// ########################################################
		public boolean rename(String newName, final Activity activity) {
			// newName carries no extension: the old file's extension, dot included, is appended in
			// the same directory, so IMG_1.jpg renamed to trip becomes trip.jpg. A file name
			// without a dot makes substring(-1) throw; that and other failures are logged and
			// return false. Success is reported once the file is moved, before the media scan and
			// the metadata refresh finish.
			boolean success = false;
			File renameFile = null;
			if (newName != null && !newName.isEmpty()) {
				try {
					String filename = getImageUri().getPath();
					if (filename != null) {
						renameFile = new File(filename);
						String fileExtension = renameFile.getName().substring(
								renameFile.getName().lastIndexOf("."));
						String path = renameFile.getParent();
						File newFile = new File(path + File.separator + newName
								+ fileExtension);
						// renameTo would replace another image of that name, so an existing name
						// fails, unless it differs from the old one only in letter case.
						if (renameFile.isFile() && (!newFile.exists()
								|| newFile.getName().equalsIgnoreCase(renameFile.getName()))) {
		                    if(renameFile.renameTo(newFile)) {  
		                        deleteMediaStoreReference(activity);
		                    	setImageUri(Uri.fromFile(newFile));
		    					setDisplayName(newFile.getName());
		    					setImageKey("-1");
		    					
		    					String imageToScan[] = {newFile.getAbsolutePath()};
								MediaScannerConnection.scanFile(activity, imageToScan, null,
										new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path, Uri uri) {
										new Thread(new Runnable() {
											public void run() {
												fixMediaStore(activity);
											}
										}).start();
									}
								});
		                        success = true;
		                    }
						}
					}
				} catch (NullPointerException e) {
					Log.e(DEBUG_TAG, "delete : NullPointerException", e);
				} catch (Exception e) {
					Log.e(DEBUG_TAG, "delete : Exception", e);
				}
			}
			return success;
		}

		// ########################################################
		// Delete
		// ########################################################
		public boolean deleteMediaStoreReference(Context context) {
			// Deletes this image's MediaStore row by _ID; an id of -1 skips the provider. The id
			// is a parsed long, so the quoted literal holds only a number. Returns true when at
			// least one row was removed.
			boolean success = false;
			if (getImageID() != -1L) {
				ContentResolver cr = context.getContentResolver();
				String selection = MediaStore.Images.Media._ID + " = '" + getImageID() + "'";
				int deleted = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, null);
				if (deleted > 0) {
					success = true;
				}
			}
			return success;
		}
		/**
		 * Deletes the file, then its MediaStore row, then clears the fields; the row must go
		 * before invalidate, because invalidate nulls the key the row is found by. Returns false
		 * for a null Uri, a path that is not a regular file, or a failed delete; the MediaStore
		 * result does not affect the return value.
		 */
		public boolean delete(Context context) {
			boolean valid = false;
			try {
				String filename = getImageUri().getPath();
				if (filename != null) {
					File deleteFile = new File(filename);
					if (deleteFile.isFile()) {
	                    if(deleteFile.delete()) {
	                        valid = true;
	                        deleteMediaStoreReference(context);
	                    	invalidate();
	                    }
					}
				}
			} catch (NullPointerException e) {
				Log.e(DEBUG_TAG, "delete : NullPointerException", e);
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "delete : Exception", e);
			}
			return valid;
		}
		
		// ########################################################
		// Methods
		// ########################################################
		@Override
		public Image clone() {
			// Copies the metadata strings and both Uris by reference into a fresh Image.
			// imageThumbID, the dimensions, the flags and the cached bitmaps are not copied, so
			// the copy reads its dimensions from the file and decodes bitmaps anew.
			Image newImage = new Image();
			newImage.setDate(this.date);
			newImage.setDateAdded(this.date_added);
			newImage.setDateModified(this.date_modified);
			newImage.setDescription(this.description);
			newImage.setDisplayName(this.displayName);
			newImage.setImageKey(this.imageKey);
			newImage.setimageThumbUri(this.imageThumbUri);
			newImage.setImageUri(this.imageUri);
			newImage.setLatitude(this.latitude);
			newImage.setLongitude(this.longitude);
			newImage.setMimeType(this.mimeType);
			newImage.setOrientation(this.orientation);
			newImage.setSize(this.size);
			newImage.setTitle(this.title);
			return newImage;
		}
		public void invalidate() {
			// Clears the metadata and the Uri after a delete. date becomes "0" rather than the
			// sentinel, so getNormalDate returns Date(0) without looking for a file. imageThumbID,
			// the dimensions, the flags and the soft references keep their values.
			this.imageKey = null;
			this.imageUri = null;
			this.imageThumbUri = null;
			this.date = "0";
			this.date_added = null;
			this.date_modified = null;
			this.displayName = null;
			this.mimeType = null;
			this.size = null;
			this.title = null;
			this.description = null;
			this.latitude = null;
			this.longitude = null;
			this.orientation = null;
		}
			
		public boolean fileExists() {
			// Reports false only when the Uri has a path and nothing exists there. A null Uri or a
			// null path reports true, so getThumbnailMS and getNormalSize pass through for them; a
			// directory at the path also counts as existing.
			boolean fileExists = true;
			if (this.imageUri != null) {
				String filePath = this.imageUri.getPath();
				if (filePath != null) {
					File file = new File(filePath);
					if (file != null) {
						if (!file.exists()) {
							fileExists = false;
						}
					}
				}
			}
			return fileExists;
		}

		// ########################################################
		// Image Processing
		// ########################################################
		public Bitmap histogramEqualization(int xyDimension, Bitmap.Config bitmapConfig)
				throws FileNotFoundException {
			// Decodes the image, builds one lookup table per colour channel from its cumulative
			// histogram, then maps each pixel's red, green and blue through its table and keeps
			// alpha. Any exception, including the NullPointerException from a failed decode, is
			// logged and returns null.
			Bitmap histogramEQ = null;
			try {
				Bitmap original = decode(xyDimension, bitmapConfig);
				ArrayList<int[]> histLUT = histogramEqualizationLUT(original);
				histogramEQ = Bitmap.createBitmap(original.getWidth(),
						original.getHeight(), bitmapConfig);

				for (int i = 0; i < original.getWidth(); i++) {
					for (int j = 0; j < original.getHeight(); j++) {
						int pixel = original.getPixel(i, j);
						int alpha = Color.alpha(pixel);
						int red = Color.red(pixel);
						int green = Color.green(pixel);
						int blue = Color.blue(pixel);

						red = histLUT.get(0)[red];
						green = histLUT.get(1)[green];
						blue = histLUT.get(2)[blue];

						int newPixel = colorToRGB(alpha, red, green, blue);

						// Write pixels into image
						histogramEQ.setPixel(i, j, newPixel);

					}
				}
			} catch (IllegalArgumentException e) {
				Log.e(DEBUG_TAG, "histogramEqualization : IllegalArgumentException", e);
				histogramEQ = null;
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "histogramEqualization : Exception", e);
				histogramEQ = null;
			}
			return histogramEQ;
		}

		/**
		 * Each table entry is the running count of pixels at or below that level, scaled so that
		 * the full pixel count maps to 255. For a four-pixel image with red values 0, 0, 255 and
		 * 255, the factor is 255/4 = 63.75, so levels 0 to 254 map to 127 and 255 stays 255. The
		 * clamp to 255 catches float rounding past the top.
		 */
		private ArrayList<int[]> histogramEqualizationLUT(Bitmap input) {
			// Get image histogram
			ArrayList<int[]> imageHist = imageHistogram(input);
			ArrayList<int[]> imageLUT = new ArrayList<int[]>();

			// create the histogram
			int[] rhistogram = new int[256];
			int[] ghistogram = new int[256];
			int[] bhistogram = new int[256];

			for (int i = 0; i < rhistogram.length; i++)
				rhistogram[i] = 0;
			for (int i = 0; i < ghistogram.length; i++)
				ghistogram[i] = 0;
			for (int i = 0; i < bhistogram.length; i++)
				bhistogram[i] = 0;

			long sumr = 0;
			long sumg = 0;
			long sumb = 0;

			// Calculate the scale factor
			float scale_factor = (float) (255.0 / (input.getWidth() * input
					.getHeight()));

			// One pass fills all three tables; the running sums carry across levels, so each entry
			// includes the counts of every lower level.
			for (int i = 0; i < rhistogram.length; i++) {
				sumr += imageHist.get(0)[i];
				int valr = (int) (sumr * scale_factor);
				if (valr > 255) {
					rhistogram[i] = 255;
				} else
					rhistogram[i] = valr;

				sumg += imageHist.get(1)[i];
				int valg = (int) (sumg * scale_factor);
				if (valg > 255) {
					ghistogram[i] = 255;
				} else
					ghistogram[i] = valg;

				sumb += imageHist.get(2)[i];
				int valb = (int) (sumb * scale_factor);
				if (valb > 255) {
					bhistogram[i] = 255;
				} else
					bhistogram[i] = valb;
			}

			imageLUT.add(rhistogram);
			imageLUT.add(ghistogram);
			imageLUT.add(bhistogram);

			return imageLUT;
		}

		/**
		 * Counts pixels per level for red, green and blue, ignoring alpha; the list holds red,
		 * green and blue in that order, and each array sums to width times height.
		 */
		public ArrayList<int[]> imageHistogram(Bitmap input) {
			// create the histogram
			int[] rhistogram = new int[256];
			int[] ghistogram = new int[256];
			int[] bhistogram = new int[256];

			for (int i = 0; i < rhistogram.length; i++)
				rhistogram[i] = 0;
			for (int i = 0; i < ghistogram.length; i++)
				ghistogram[i] = 0;
			for (int i = 0; i < bhistogram.length; i++)
				bhistogram[i] = 0;

			// loop through pixels of the image
			for (int i = 0; i < input.getWidth(); i++) {
				for (int j = 0; j < input.getHeight(); j++) {
					int pixel = input.getPixel(i, j);
					int red = Color.red(pixel);
					int green = Color.green(pixel);
					int blue = Color.blue(pixel);

					rhistogram[red] += 1;
					ghistogram[green] += 1;
					bhistogram[blue] += 1;
				}
			}

			ArrayList<int[]> hist = new ArrayList<int[]>();

			hist.add(rhistogram);
			hist.add(ghistogram);
			hist.add(bhistogram);

			return hist;
		}
		
		public Bitmap gammaCorrection(int xyDimension, Bitmap.Config bitmapConfig, double gammaPercentage)
				throws FileNotFoundException {
			// gammaPercentage is used as the gamma value and its reciprocal as the exponent, so
			// values above 1 brighten the mid-tones. One table serves all three channels and alpha
			// is kept. Failures are logged and return null.
			Bitmap gamma_cor = null;
			try {
				Bitmap original = decode(xyDimension, bitmapConfig);
				
				double gamma_new = 1 / gammaPercentage;

				int[] gamma_LUT = gamma_LUT(gamma_new);
				gamma_cor = Bitmap.createBitmap(original.getWidth(), original.getHeight(), bitmapConfig);

				for (int i = 0; i < original.getWidth(); i++) {
					for (int j = 0; j < original.getHeight(); j++) {
						int pixel = original.getPixel(i, j);
						int alpha = Color.alpha(pixel);
						int red = Color.red(pixel);
						int green = Color.green(pixel);
						int blue = Color.blue(pixel);

						red = gamma_LUT[red];
						green = gamma_LUT[green];
						blue = gamma_LUT[blue];

						int newPixel = colorToRGB(alpha, red, green, blue);

						gamma_cor.setPixel(i, j, newPixel);
					}
				}
			} catch (IllegalArgumentException e) {
				Log.e(DEBUG_TAG, "histogramEqualization : IllegalArgumentException", e);
				gamma_cor = null;
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "histogramEqualization : Exception", e);
				gamma_cor = null;
			}
			return gamma_cor;
		}

		private int[] gamma_LUT(double gamma_new) {
			// create the lookup table
			int[] gamma_LUT = new int[256];

			// fill the lookup table
			for (int i = 0; i < gamma_LUT.length; i++) {
				// Example: gamma 2 gives exponent 0.5, so level 64 maps to (int)(255 * sqrt(64 /
				// 255)) = 127, while 0 stays 0 and 255 stays 255; the int cast truncates.
				gamma_LUT[i] = (int) (255.0 * Math.pow(i / 255.0, gamma_new));
			}
			return gamma_LUT;
		}
		
		/**
		 * Turns each pixel opaque white when its red value is above the Otsu threshold, and opaque
		 * black otherwise; green and blue are not consulted. Failures are logged and return null.
		 */
		public Bitmap binarize(int xyDimension, Bitmap.Config bitmapConfig)
				throws FileNotFoundException {
			// Return the binarized version of the given image

			Bitmap binarized = null;
			try {
				Bitmap original = decode(xyDimension, bitmapConfig);

				// Otsu's Threshold algorithm
				int threshold = otsuTreshold(original);

				binarized = Bitmap.createBitmap(original.getWidth(),
						original.getHeight(), bitmapConfig);

				for (int i = 0; i < original.getWidth(); i++) {
					for (int j = 0; j < original.getHeight(); j++) {
						// Get pixels
						int pixel = original.getPixel(i, j);
						int red = Color.red(pixel);
						int newPixel;
						if (red > threshold) {
							newPixel = 0xFFFFFFFF;
						} else {
							newPixel = 0xFF000000;
						}
						binarized.setPixel(i, j, newPixel);
					}
				}
			} catch (IllegalArgumentException e) {
				Log.e(DEBUG_TAG, "binarize : IllegalArgumentException", e);
				binarized = null;
			} catch (Exception e) {
				Log.e(DEBUG_TAG, "binarize : Exception", e);
				binarized = null;
			}
			return binarized;
		}

		// Using Otsu's threshold algorithm
		private int otsuTreshold(Bitmap original) {
			// Tries each level i as a cut, with pixels at or below i as background, and keeps the
			// first i that maximises wB * wF * (mB - mF)^2. With half the pixels at red 0 and half
			// at 255, the cut at 0 already gives the largest value and later cuts only tie it;
			// level 255 ends the loop once wF reaches 0. The threshold is therefore 0, and
			// binarize maps 0 to black and 255 to white. A single-level image returns 0.
			int[] histogram = imageHistogramRed(original);
			int total = original.getHeight() * original.getWidth();

			float sum = 0;
			for (int i = 0; i < 256; i++)
				sum += i * histogram[i];

			float sumB = 0;
			int wB = 0;
			int wF = 0;

			float varMax = 0;
			int threshold = 0;

			for (int i = 0; i < 256; i++) {
				wB += histogram[i]; // Weight Background
				// Levels below the first used one are skipped, so mB never divides by zero.
				if (wB == 0)
					continue;

				wF = total - wB; // Weight Foreground
				if (wF == 0)
					break;

				sumB += (i * histogram[i]);

				float mB = sumB / wB; // Mean Background
				float mF = (sum - sumB) / wF; // Mean Foreground

				// Calculate Between Class Variance
				float varBetween = (float) wB * wF * (mB - mF) * (mB - mF);

				// Check if new maximum found
				if (varBetween > varMax) {
					varMax = varBetween;
					threshold = i;
				}
			}
			return threshold;
		}

		/**
		 * Red-only counterpart of imageHistogram, used for the threshold.
		 */
		private int[] imageHistogramRed(Bitmap input) {
			// create the histogram
			int[] histogram = new int[256];

			for (int i = 0; i < histogram.length; i++)
				histogram[i] = 0;

			// loop through pixels of the image
			for (int i = 0; i < input.getWidth(); i++) {
				for (int j = 0; j < input.getHeight(); j++) {
					int pixel = input.getPixel(i, j);
					int red = Color.red(pixel);
					histogram[red] += 1;
				}
			}

			return histogram;
		}

		/**
		 * Packs four 0-255 components as alpha, red, green and blue, from high byte to low: (255,
		 * 255, 0, 0) gives 0xFFFF0000, which is negative as an int, like other Android colour
		 * ints. The lookup tables keep components within 0-255, which the packing relies on, since
		 * larger values would spill into the next byte.
		 */
		private int colorToRGB(int alpha, int red, int green, int blue) {
			int newPixel = 0;
			newPixel += alpha;
			newPixel = newPixel << 8;
			newPixel += red;
			newPixel = newPixel << 8;
			newPixel += green;
			newPixel = newPixel << 8;
			newPixel += blue;

			return newPixel;
		}
}
