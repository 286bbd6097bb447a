/*
 * Static image helpers for a wallpaper app. They size grid and gallery cells from the screen
 * width, decode files, resources and content URIs into bitmaps downsampled by a power of two, and
 * scale and centre bitmaps on a background-coloured canvas. They also write PNGs, and either build
 * a finished wallpaper bitmap or copy the image to the cache and start a crop activity.
 * getGridViewImageViewWidth sets the shared field IMAGE_MAX_SIZE_GV, so it must run before
 * numberColumns or the two grid-view decoders. Sizes, colours and flags are read from StaticConfig
 * and WallpaperUtil. Apart from the three sizing helpers, each method catches its own failures,
 * logs them and returns null or nothing instead of throwing.
 */
package com.ixvinor.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

	/**
	 * Tag passed to each Log call in this class.
	 */
	private static final String DEBUG_TAG = ImageUtil.class.getSimpleName();

	public static int IMAGE_PADDING = 2;
	/**
	 * Edge length in pixels that grid thumbnails are decoded and scaled to. It stays 0 until
	 * getGridViewImageViewWidth runs, which caps it at 200. numberColumns treats 0 as not yet set.
	 */
	public static int IMAGE_MAX_SIZE_GV = 0;

	/**
	 * Gives the width of one grid cell: the screen width less 8 px, split evenly over the columns
	 * with integer division. As a side effect it stores min(cell width, 200) in IMAGE_MAX_SIZE_GV.
	 * For a 720 px screen and 3 columns, (720 - 8) / 3 = 237 is returned and 200 is stored.
	 * columnCount must be positive, since 0 throws ArithmeticException from the division.
	 */
	public static int getGridViewImageViewWidth(Activity activity, int columnCount) {
		int imageViewWidth = (activity.getResources().getDisplayMetrics().widthPixels - 8) / columnCount;
		if (imageViewWidth > 200)
			IMAGE_MAX_SIZE_GV = 200;
		else
			IMAGE_MAX_SIZE_GV = imageViewWidth;
		return imageViewWidth;
	}

	/**
	 * context is cast to Activity, so any other Context throws ClassCastException. In portrait the
	 * size is a fifth of the width less 8 px: 480 px gives 94, and 1080 px gives 214, which is
	 * then capped to 200. In landscape it is always 100.
	 */
	public static int getGalleryWidth(Context context) {
		int _size = (((Activity) context).getResources().getDisplayMetrics().widthPixels - 8) / 5;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			_size = 100;
		if (_size > 200)
			_size = 200;
		return _size;
	}

	/**
	 * Fits as many IMAGE_MAX_SIZE_GV-wide columns as the screen width allows, with integer
	 * division. A 1080 px screen with the size at 200 gives 5. If getGridViewImageViewWidth has
	 * not run yet (size 0), or the screen is narrower than one cell, the answer is 1.
	 */
	public static int numberColumns(Activity activity) {
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int numbercolumns = 1;
		if (width >= IMAGE_MAX_SIZE_GV && IMAGE_MAX_SIZE_GV != 0)
			numbercolumns = width / IMAGE_MAX_SIZE_GV;
		return numbercolumns;
	}

	/*
	 * BITMAP ENCODING / DECODING
	 */

	public static Bitmap decodeFile(File f) {
		// Reads the file twice: first for its dimensions only, then for pixels at the sample size
		// those dimensions call for. The result is null if either pass fails or the decoder cannot
		// read the data.
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decoder fills only outWidth and outHeight and
			// allocates no pixels.
			o.inJustDecodeBounds = true;
			// ARGB_8888 costs four bytes per pixel and RGB_565 two, so the high-definition flag
			// roughly doubles decoded memory.
			if (StaticConfig.highDef)
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			else
				o.inPreferredConfig = Bitmap.Config.RGB_565;
			// The first pass consumes the stream, so each pass opens its own stream, and each is
			// closed in a finally even when decoding throws.
			InputStream is = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(is, null, o);
			} finally {
				is.close();
			}

			// Find the correct scale value. It should be the power of 2.
			double scale = 1;
			// The exponent is round(log2(longest side / imageSize)). With imageSize 1024, a
			// 3000x2000 image gives log2(2.93) = 1.55, rounded to 2, so it is sampled by 4 down to
			// 750x500. A 1400 px side gives 0.45, rounded to 0, and stays at full size. The result
			// can therefore land on either side of imageSize.
			if (o.outHeight > StaticConfig.imageSize || o.outWidth > StaticConfig.imageSize) {
				scale = Math.pow(
						2,
						(int) Math.round(Math.log(StaticConfig.imageSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;
			// The decoder reads inSampleSize as "keep one pixel in every N along each axis".
			// Images no larger than imageSize keep a sample size of 1.
			o.inSampleSize = (int) scale;
			is = new FileInputStream(f);
			try {
				b = BitmapFactory.decodeStream(is, null, o);
			} finally {
				is.close();
			}
		} catch (OutOfMemoryError e) {
			// Java requires FileNotFoundException to be caught before IOException, and
			// NullPointerException before RuntimeException, since each is a subclass of the other.
			// Every branch only logs, so b stays null.
			Log.e(DEBUG_TAG, "decodeUri : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "decodeUri : NullPointerException", e);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "decodeUri : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "decodeFile : IOException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "decodeUri : RuntimeException", e);
		}
		return b;
	}

	/**
	 * Same two-pass downsampling as decodeFile, but reading a resource id. The preferred config is
	 * always ARGB_4444, whatever the high-definition flag says.
	 */
	public static Bitmap decodeResource(Resources res, int resourceID) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.ARGB_4444;
			BitmapFactory.decodeResource(res, resourceID, o);

			// Find the correct scale value. It should be the power of 2.
			double scale = 1;
			if (o.outHeight > StaticConfig.imageSize || o.outWidth > StaticConfig.imageSize) {
				scale = Math.pow(
						2,
						(int) Math.round(Math.log(StaticConfig.imageSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = (int) scale;

			// The second decode reuses the same Options object, so the bounds it holds from the
			// first pass are overwritten by the real decode.
			b = BitmapFactory.decodeResource(res, resourceID, o);
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "decodeResource : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "decodeUri : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "decodeUri : RuntimeException", e);
		}
		return b;
	}

	/**
	 * Decodes a content URI through the ContentResolver. Bounds are read from an
	 * AssetFileDescriptor and pixels from a fresh input stream. The preferred config is always
	 * ARGB_4444.
	 */
	public static Bitmap decodeUri(Uri imgUri, Context context) {
		Bitmap b = null;
		try {
			final ContentResolver resolver = context.getContentResolver();

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.ARGB_4444;
			// Opened read-only. A URI the resolver cannot open throws FileNotFoundException, which
			// ends up as a null result.
			AssetFileDescriptor afd = resolver.openAssetFileDescriptor(imgUri, "r");
			try {
				BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, o);
			} finally {
				afd.close();
			}
			BitmapFactory.decodeStream(null);

			// Find the correct scale value. It should be the power of 2.
			double scale = 1;
			if (o.outHeight > StaticConfig.imageSize || o.outWidth > StaticConfig.imageSize) {
				scale = Math.pow(
						2,
						(int) Math.round(Math.log(StaticConfig.imageSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = (int) scale;
			// A new stream from the resolver is needed because the descriptor from the bounds pass
			// was already closed.
			InputStream is = resolver.openInputStream(imgUri);
			try {
				b = BitmapFactory.decodeStream(is, null, o);
			} finally {
				is.close();
			}
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "decodeUri : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "decodeUri : NullPointerException", e);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "decodeUri : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "decodeUri : IOException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "decodeUri : RuntimeException", e);
		}
		return b;
	}

	/**
	 * Identical to decodeUri except that the preferred config follows the high-definition flag, as
	 * in decodeFile. The crop and wallpaper builders below use it as their decoder.
	 */
	public static Bitmap decodeUriForWallpaper(Uri imgUri, Context context) {
		Bitmap b = null;
		try {
			final ContentResolver resolver = context.getContentResolver();

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			if (StaticConfig.highDef)
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;
			else
				o.inPreferredConfig = Bitmap.Config.RGB_565;
			AssetFileDescriptor afd = resolver.openAssetFileDescriptor(imgUri, "r");
			try {
				BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, o);
			} finally {
				afd.close();
			}
			BitmapFactory.decodeStream(null);

			// Find the correct scale value. It should be the power of 2.
			double scale = 1;
			if (o.outHeight > StaticConfig.imageSize || o.outWidth > StaticConfig.imageSize) {
				scale = Math.pow(
						2,
						(int) Math.round(Math.log(StaticConfig.imageSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = (int) scale;
			InputStream is = resolver.openInputStream(imgUri);
			try {
				b = BitmapFactory.decodeStream(is, null, o);
			} finally {
				is.close();
			}
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "decodeUri : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "decodeUri : NullPointerException", e);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "decodeUri : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "decodeUri : IOException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "decodeUri : RuntimeException", e);
		}
		return b;
	}

	/**
	 * Decodes a URI for a grid cell. The sample size targets IMAGE_MAX_SIZE_GV instead of
	 * imageSize, and the result is then rescaled so its height is exactly IMAGE_MAX_SIZE_GV with
	 * the aspect ratio kept.
	 */
	public static Bitmap decodeUriForGridView(Uri imgUri, Context context) {
		Bitmap b = null;
		try {
			final ContentResolver resolver = context.getContentResolver();

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.ARGB_4444;
			AssetFileDescriptor afd = resolver.openAssetFileDescriptor(imgUri, "r");
			try {
				BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, o);
			} finally {
				afd.close();
			}
			BitmapFactory.decodeStream(null);

			// Find the correct scale value. It should be the power of 2.
			double scale = 1;
			// Same power-of-two rounding as decodeFile, measured against the grid size. With the
			// size at 200, a 1600 px side gives log2(8) = 3, so the sample size is 8.
			if (o.outHeight > IMAGE_MAX_SIZE_GV || o.outWidth > IMAGE_MAX_SIZE_GV) {
				scale = Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE_GV / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = (int) scale;
			InputStream is = resolver.openInputStream(imgUri);
			Bitmap decoded;
			try {
				decoded = BitmapFactory.decodeStream(is, null, o);
			} finally {
				is.close();
			}

			// The width follows the decoded aspect ratio. A 400x300 bitmap with the size at 200
			// gives 400 / 300 * 200 = 266.67, truncated to 266, so the cell bitmap is 266x200.
			// Portrait images come out narrower than 200.
			double width = (decoded.getWidth() / (double) decoded.getHeight()) * IMAGE_MAX_SIZE_GV;
			// createScaledBitmap returns null instead of throwing, so a failed rescale also yields
			// a null result.
			b = createScaledBitmap(decoded, (int) width, IMAGE_MAX_SIZE_GV);

		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "decodeUriForGridView : OutOfMemoryError", e);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "decodeUriForGridView : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "decodeUriForGridView : IOException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "decodeUriForGridView : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "decodeUriForGridView : RuntimeException", e);
		}
		return b;
	}

	/**
	 * Resource counterpart of decodeUriForGridView: the bounds pass, the grid-size sample size and
	 * the fixed-height rescale are the same.
	 */
	public static Bitmap decodeResourceForGridView(Resources res, int _id) {
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			o.inPreferredConfig = Bitmap.Config.ARGB_4444;
			BitmapFactory.decodeResource(res, _id, o);

			// Find the correct scale value. It should be the power of 2.
			double scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE_GV || o.outWidth > IMAGE_MAX_SIZE_GV) {
				scale = Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE_GV / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = (int) scale;

			Bitmap decoded = BitmapFactory.decodeResource(res, _id, o);

			// A 300x400 resource with the size at 200 becomes 0.75 * 200 = 150 wide, giving
			// 150x200.
			double width = (decoded.getWidth() / (double) decoded.getHeight()) * IMAGE_MAX_SIZE_GV;
			b = createScaledBitmap(decoded, (int) width, IMAGE_MAX_SIZE_GV);

		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "decodeResource : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "decodeUri : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "decodeUri : RuntimeException", e);
		}
		return b;
	}

	/*
	 * BITMAP RESIZING ALGORITHMS
	 */

	public static Bitmap superimposeImages(Bitmap background, Bitmap foreground) {
		// The caller gets foreground unchanged if anything below fails, meaning the foreground
		// image comes back without the background.
		Bitmap comboImage = foreground;
		try {
			float ImageTwoWidthPosition = 0f;
			float ImageTwoHeightPosition = 0f;

			int width;
			// foreground is centred on background in each dimension where background is at least as
			// large. The divisions are integer, so odd differences round down. Where background is
			// smaller, the result takes foreground's size and that offset stays 0.
			if (background.getWidth() >= foreground.getWidth()) {
				width = background.getWidth();
				ImageTwoWidthPosition = (background.getWidth() - foreground.getWidth()) / 2;
			} else
				width = foreground.getWidth();

			int height;
			if (background.getHeight() >= foreground.getHeight()) {
				height = background.getHeight();
				ImageTwoHeightPosition = (background.getHeight() - foreground.getHeight()) / 2;
			} else
				height = foreground.getHeight();

			// In high definition a 32-bit canvas is tried first. If that allocation runs out of
			// memory, a 16-bit RGB_565 canvas of the same size is tried before giving up.
			if (StaticConfig.highDef) {
				try {
					comboImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					comboImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				}
			} else
				comboImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			Canvas comboImageCanvas = new Canvas(comboImage);

			// The background is drawn first at the origin so that the foreground paints over it. A
			// 960x800 background with a 500x800 foreground gives a 960x800 result, with the
			// foreground at x = 230, y = 0.
			comboImageCanvas.drawBitmap(background, 0f, 0f, null);
			comboImageCanvas.drawBitmap(foreground, ImageTwoWidthPosition, ImageTwoHeightPosition, null);
		} catch (OutOfMemoryError e) {
			// Each failure hands back the unmodified foreground, so callers still get an image,
			// just without the background.
			comboImage = foreground;
			Log.e(DEBUG_TAG, "superimposeImages : OutOfMemoryError", e);
		} catch (IllegalArgumentException e) {
			comboImage = foreground;
			Log.e(DEBUG_TAG, "superimposeImages : IllegalArgumentException", e);
		} catch (NullPointerException e) {
			comboImage = foreground;
			Log.e(DEBUG_TAG, "superimposeImages : NullPointerException", e);
		}
		return comboImage;
	}

	/**
	 * Writes the bitmap on a new thread to last_wallpaper.png under the cache path, replacing the
	 * previous file, and returns at once with no signal when the write ends. im is read on that
	 * thread after this method returns, so it must stay usable until then.
	 */
	public static void saveImage(final Bitmap im) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					File path = new File(StaticConfig.cachePath + File.separator + "WallpaperWizardrii");
					// The mkdirs result is not checked. If the folder cannot be made, opening the
					// file throws FileNotFoundException, which is only logged.
					path.mkdirs();
					File file = new File(path, "last_wallpaper" + ".png");
					OutputStream os = new FileOutputStream(file);
					try {
						// PNG is lossless, so the Android encoder ignores the quality argument for
						// this format.
						im.compress(Bitmap.CompressFormat.PNG, StaticConfig.compressQuality, os);
					} finally {
						os.close();
					}
				} catch (NullPointerException e) {
					Log.e(DEBUG_TAG, "saveImage : NullPointerException", e);
				} catch (SecurityException e) {
					Log.e(DEBUG_TAG, "saveImage : SecurityException", e);
				} catch (FileNotFoundException e) {
					Log.e(DEBUG_TAG, "saveImage : FileNotFoundException", e);
				} catch (IOException e) {
					Log.e(DEBUG_TAG, "saveImage : IOException", e);
				} catch (Exception e) {
					Log.e(DEBUG_TAG, "saveImage : Exception", e);
				}
			}
		});
		t.start();
	}

	/**
	 * Saves the bitmap as filename.png in a folder on external storage, then asks the media
	 * scanner to index it. It returns the absolute path, or null if any step failed.
	 */
	public static String saveImage(Bitmap im, Context context, String filename) {
		String fullfilenamePath = null;
		try {
			String sPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			File path = new File(sPath + File.separator + "WallpaperWizardrii");
			path.mkdirs();
			File file = new File(path, filename + ".png");
			OutputStream os = new FileOutputStream(file);
			Uri imageProcessedUri = Uri.fromFile(file);
			try {
				im.compress(Bitmap.CompressFormat.PNG, StaticConfig.compressQuality, os);
			} finally {
				os.close();
			}
			// The scan request is sent only after the stream is closed, so the scanner reads a
			// complete file.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageProcessedUri));
			// The path is set only after the write and the broadcast both succeeded, so a non-null
			// return means the file exists.
			fullfilenamePath = file.getAbsolutePath();
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "saveImage : NullPointerException", e);
		} catch (SecurityException e) {
			Log.e(DEBUG_TAG, "saveImage : SecurityException", e);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "saveImage : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "saveImage : IOException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "saveImage : Exception", e);
		}
		return fullfilenamePath;
	}

	/**
	 * Draws the bitmap scaled to the given size with bitmap filtering.
	 */
	public static Bitmap createScaledBitmap(Bitmap im, int width, int height) {
		Bitmap sBitmap = null;
		try {

			// The target is allocated before im is touched. If im is null, the
			// NullPointerException comes afterwards and null is returned, as it is when a zero or
			// negative size makes createBitmap throw.
			if (StaticConfig.highDef)
				sBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			else
				sBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

			// The two ratios are independent, so the aspect ratio is kept only when the caller
			// passes sizes in proportion to im.
			float ratioX = width / (float) im.getWidth();
			float ratioY = height / (float) im.getHeight();
			float middleX = width / 2.0f;
			float middleY = height / 2.0f;

			Matrix scaleMatrix = new Matrix();
			// Scaling about the target's centre, while drawing im centred on that same point,
			// makes im exactly fill the target. For 400x300 into 200x100, the ratios are 0.5 and
			// 0.333 and the centre is (100, 50). im is drawn at (-100, -100), and its edges map to
			// x = 0 and 200 and to y = 0 and 100.
			scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

			Canvas canvas = new Canvas(sBitmap);
			canvas.setMatrix(scaleMatrix);
			// The filter flag smooths the scaled pixels. The integer halving of im's size offsets
			// odd sizes by half a pixel.
			canvas.drawBitmap(im, middleX - im.getWidth() / 2, middleY - im.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "createScaledBitmap : OutOfMemoryError", e);
		} catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "createScaledBitmap : IllegalArgumentException", e);
		} catch (NullPointerException e) {
			// Resetting to null keeps a blank target, already allocated before im was found to be
			// null, from being returned as if it held an image.
			sBitmap = null;
			Log.e(DEBUG_TAG, "createScaledBitmap : NullPointerException", e);
		}
		return sBitmap;
	}

	/*
	 * CROP ALGORITHMS
	 */

	public static Bitmap getCurrentWallpaper(Activity activity) {
		Bitmap currentWallpaper = null;
		try {
			// With the noScroll preference set, the scroll size is suggested while the drawable is
			// read and noScroll is applied again afterwards; the preferences and the no-scroll
			// service are left as they are.
			WallpaperManager wm = WallpaperManager.getInstance(activity);
			if(StaticConfig.preferences.getBoolean("noScroll", false))
				wm.suggestDesiredDimensions(WallpaperUtil.origWPWidth, WallpaperUtil.origWPHeight);
			Drawable cDrawable = wm.getDrawable();
			// The drawable must be a BitmapDrawable. Any other kind throws ClassCastException,
			// which is logged, and null is returned.
			currentWallpaper = ((BitmapDrawable) cDrawable).getBitmap();
			if(StaticConfig.preferences.getBoolean("noScroll", false))
				WallpaperUtil.noScroll(activity);
		} catch (OutOfMemoryError e) {
			// On running out of memory the activity's onLowMemory is called before logging, and
			// null is returned.
			activity.onLowMemory();
			Log.s(DEBUG_TAG, "Save Current Wallpaper : OutOfMemoryError", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "Save Current Wallpaper : NullPointerException", e);
		} catch (ClassCastException e) {
			Log.e(DEBUG_TAG, "Save Current Wallpaper : ClassCastException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Save Current Wallpaper : Exception", e);
		}
		return currentWallpaper;
	}

	/**
	 * cropExact - Crop with no additional Padding
	 */
	public static void cropExact(Activity activity, Uri imageUri, String setWallpaper) {
		// Decodes at wallpaper quality and shrinks the image only if it exceeds the display size
		// in either dimension. It then writes it to crop_wallpaper.png in the cache and starts the
		// crop activity for a result with REQUEST_CROP_IMAGE. Any failure, including a null
		// decode, is logged and nothing is started.
		try {

			Bitmap bitmap = decodeUriForWallpaper(imageUri, activity);

			int rbWidth = bitmap.getWidth();
			int rbHeight = bitmap.getHeight();

			int width = WallpaperUtil.displayWPWidth;
			int height = WallpaperUtil.displayWPHeight;

			Bitmap resourceBitmap = null;

			// Portrait images are fitted to the display height and others to the display width,
			// keeping the aspect ratio. A 1500x2000 image on a 720x1280 display becomes 0.75 *
			// 1280 = 960 wide, giving 960x1280. The other side may still exceed the display, and
			// the crop screen handles the rest.
			if (bitmap.getHeight() > height || bitmap.getWidth() > width) {
				if (bitmap.getHeight() > bitmap.getWidth()) {
					double imageWidth = (rbWidth / (double) rbHeight) * height;
					int scaledWidth = (int) imageWidth;
					resourceBitmap = createScaledBitmap(bitmap, scaledWidth, height);
				} else {
					double imageHeight = (rbHeight / (double) rbWidth) * width;
					int scaledHeight = (int) imageHeight;
					resourceBitmap = createScaledBitmap(bitmap, width, scaledHeight);
				}
			} else
				resourceBitmap = bitmap;

			// All four crop launchers write to this same file name, so each call overwrites the
			// image from the previous one.
			File path = new File(StaticConfig.cachePath + File.separator + "WallpaperWizardrii");
			path.mkdirs();
			File file = new File(path, "crop_wallpaper.png");
			OutputStream os = new FileOutputStream(file);
			try {
				resourceBitmap.compress(Bitmap.CompressFormat.PNG, StaticConfig.compressQuality, os);
			} finally {
				os.close();
			}

			// The crop screen is reached by this action string. If nothing handles it,
			// ActivityNotFoundException is logged and the method returns quietly.
			Intent intent = new Intent("com.ixvinor.wallpaperwizardriipro.action.CROP");
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			intent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
			intent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
			intent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
			intent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
			intent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
			intent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
			// Both scaling extras are false here, while the other launchers ask for scaling.
			intent.putExtra("scale", false);
			intent.putExtra("scaleUpIfNeeded", false);
			intent.putExtra("noFaceDetection", false);
			intent.putExtra("bgColor", StaticConfig.backGroundColor);
			intent.putExtra("imageSize", StaticConfig.imageSize);
			intent.putExtra("setWallpaper", setWallpaper);
			intent.putExtra("highDef", StaticConfig.highDef);
			intent.putExtra("Lockscreen", StaticConfig.doLockScreen);
			intent.putExtra("NoScroll", WallpaperUtil.noScroll);
			intent.putExtra("cachePath", StaticConfig.cachePath);
			intent.putExtra("wallpaperHistory", StaticConfig.doWallpaperHist);
			activity.startActivityForResult(intent, StaticConfig.REQUEST_CROP_IMAGE);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "cropExact : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "cropExact : IOException", e);
		} catch (ActivityNotFoundException e) {
			Log.e(DEBUG_TAG, "cropExact : ActivityNotFoundException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "cropExact : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "cropExact : RuntimeException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "cropExact : Exception", e);
		}
	}

	/**
	 * Sends the decoded image uncropped, with output size and aspect set to the Android wallpaper
	 * size. When the screen orientation is set to landscape, the androidWPWidth extra carries the
	 * original wallpaper width instead. It sends no Lockscreen extra, unlike the other three
	 * launchers.
	 */
	public static void cropLandscape(Activity activity, Uri imageUri, String setWallpaper) {
		try {
			Bitmap resourceBitmap = decodeUriForWallpaper(imageUri, activity);
			File path = new File(StaticConfig.cachePath + File.separator + "WallpaperWizardrii");
			path.mkdirs();
			File file = new File(path, "crop_wallpaper.png");
			OutputStream os = new FileOutputStream(file);
			try {
				resourceBitmap.compress(Bitmap.CompressFormat.PNG, StaticConfig.compressQuality, os);
			} finally {
				os.close();
			}

			Intent intent = new Intent("com.ixvinor.wallpaperwizardriipro.action.CROP");
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			intent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
			intent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
			intent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
			intent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
			if (StaticConfig.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				intent.putExtra("androidWPWidth", WallpaperUtil.origWPWidth);
			else
				intent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
			intent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
			intent.putExtra("outputX", WallpaperUtil.androidWPWidth);
			intent.putExtra("outputY", WallpaperUtil.androidWPHeight);
			intent.putExtra("aspectX", WallpaperUtil.androidWPWidth);
			intent.putExtra("aspectY", WallpaperUtil.androidWPHeight);
			intent.putExtra("scale", true);
			intent.putExtra("noFaceDetection", false);
			intent.putExtra("bgColor", StaticConfig.backGroundColor);
			intent.putExtra("imageSize", StaticConfig.imageSize);
			intent.putExtra("setWallpaper", setWallpaper);
			intent.putExtra("highDef", StaticConfig.highDef);
			intent.putExtra("NoScroll", WallpaperUtil.noScroll);
			intent.putExtra("cachePath", StaticConfig.cachePath);
			intent.putExtra("wallpaperHistory", StaticConfig.doWallpaperHist);
			activity.startActivityForResult(intent, StaticConfig.REQUEST_CROP_IMAGE);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "cropLandscape : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "cropLandscape : IOException", e);
		} catch (ActivityNotFoundException e) {
			Log.e(DEBUG_TAG, "cropLandscape : ActivityNotFoundException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "cropLandscape : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "cropLandscape : RuntimeException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "cropLandscape : Exception", e);
		}
	}

	/**
	 * Same flow as cropLandscape, but the output size and aspect are the display size, and the
	 * Lockscreen flag is included.
	 */
	public static void cropPortrait(Activity activity, Uri imageUri, String setWallpaper) {
		try {

			Bitmap resourceBitmap = decodeUriForWallpaper(imageUri, activity);

			File path = new File(StaticConfig.cachePath + File.separator + "WallpaperWizardrii");
			path.mkdirs();
			File file = new File(path, "crop_wallpaper.png");
			OutputStream os = new FileOutputStream(file);
			try {
				resourceBitmap.compress(Bitmap.CompressFormat.PNG, StaticConfig.compressQuality, os);
			} finally {
				os.close();
			}

			Intent intent = new Intent("com.ixvinor.wallpaperwizardriipro.action.CROP");
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			intent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
			intent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
			intent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
			intent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
			intent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
			intent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
			intent.putExtra("outputX", WallpaperUtil.displayWPWidth);
			intent.putExtra("outputY", WallpaperUtil.displayWPHeight);
			intent.putExtra("aspectX", WallpaperUtil.displayWPWidth);
			intent.putExtra("aspectY", WallpaperUtil.displayWPHeight);
			intent.putExtra("scale", true);
			intent.putExtra("noFaceDetection", false);
			intent.putExtra("bgColor", StaticConfig.backGroundColor);
			intent.putExtra("imageSize", StaticConfig.imageSize);
			intent.putExtra("setWallpaper", setWallpaper);
			intent.putExtra("highDef", StaticConfig.highDef);
			intent.putExtra("Lockscreen", StaticConfig.doLockScreen);
			intent.putExtra("NoScroll", WallpaperUtil.noScroll);
			intent.putExtra("cachePath", StaticConfig.cachePath);
			intent.putExtra("wallpaperHistory", StaticConfig.doWallpaperHist);
			activity.startActivityForResult(intent, StaticConfig.REQUEST_CROP_IMAGE);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "cropPortrait : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "cropPortrait : IOException", e);
		} catch (ActivityNotFoundException e) {
			Log.e(DEBUG_TAG, "cropPortrait : ActivityNotFoundException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "cropPortrait : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "cropPortrait : RuntimeException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "cropPortrait : Exception", e);
		}
	}

	/**
	 * Sets no output size or aspect. It asks for scaling, including scaling up, leaving the final
	 * size to the crop activity.
	 */
	public static void cropScale(Activity activity, Uri imageUri, String setWallpaper) {
		try {

			Bitmap resourceBitmap = decodeUriForWallpaper(imageUri, activity);

			File path = new File(StaticConfig.cachePath + File.separator + "WallpaperWizardrii");
			path.mkdirs();
			File file = new File(path, "crop_wallpaper.png");
			OutputStream os = new FileOutputStream(file);
			try {
				resourceBitmap.compress(Bitmap.CompressFormat.PNG, StaticConfig.compressQuality, os);
			} finally {
				os.close();
			}

			Intent intent = new Intent("com.ixvinor.wallpaperwizardriipro.action.CROP");
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			intent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
			intent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
			intent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
			intent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
			intent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
			intent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra("noFaceDetection", false);
			intent.putExtra("bgColor", StaticConfig.backGroundColor);
			intent.putExtra("imageSize", StaticConfig.imageSize);
			intent.putExtra("setWallpaper", setWallpaper);
			intent.putExtra("highDef", StaticConfig.highDef);
			intent.putExtra("Lockscreen", StaticConfig.doLockScreen);
			intent.putExtra("NoScroll", WallpaperUtil.noScroll);
			intent.putExtra("cachePath", StaticConfig.cachePath);
			intent.putExtra("wallpaperHistory", StaticConfig.doWallpaperHist);
			activity.startActivityForResult(intent, StaticConfig.REQUEST_CROP_IMAGE);
		} catch (FileNotFoundException e) {
			Log.e(DEBUG_TAG, "cropScale : FileNotFoundException", e);
		} catch (IOException e) {
			Log.e(DEBUG_TAG, "cropScale : IOException", e);
		} catch (ActivityNotFoundException e) {
			Log.e(DEBUG_TAG, "cropScale : ActivityNotFoundException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "cropScale : NullPointerException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "cropScale : RuntimeException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "cropScale : Exception", e);
		}
	}

	/*
	 * WALLPAPER ALGORITHMS
	 */

	public static Bitmap exact(Activity activity, Uri imageUri, boolean superImpose) {

		// Scales the image to StaticConfig.ivHeight tall, keeping the aspect ratio; a 1600x1200
		// image with ivHeight 800 becomes 1066x800. With superImpose it is centred on a
		// background-coloured canvas of the wallpaper size, or of the display size when the lock
		// screen flag is set. Returns null if decoding or scaling fails.
		Bitmap imageProcessed = null;
		
		try {
			Bitmap bitmap = null;
			// In high definition the decoder honours the high-definition config; otherwise
			// decodeUri decodes at ARGB_4444.
			if (StaticConfig.highDef)
				bitmap = decodeUriForWallpaper(imageUri, activity);
			else
				bitmap = decodeUri(imageUri, activity);

			int rbWidth = bitmap.getWidth();
			int rbHeight = bitmap.getHeight();

			int ivHeight = StaticConfig.ivHeight;

			Bitmap resourceBitmap = null;

			// Create Scaled Bitmap for Image View
			double imageWidth = (rbWidth / (double) rbHeight) * ivHeight;
			int scaledWidth = (int) imageWidth;

			resourceBitmap = createScaledBitmap(bitmap, scaledWidth, ivHeight);

			if (superImpose) {
				int WPWidth = WallpaperUtil.origWPWidth;
				int WPHeight = WallpaperUtil.origWPHeight;
				if (StaticConfig.doLockScreen) {
					WPWidth = WallpaperUtil.displayWPWidth;
					WPHeight = WallpaperUtil.displayWPHeight;
				}
				Bitmap bitmapWallpaper = null;
				if (StaticConfig.highDef)
					bitmapWallpaper = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.ARGB_8888);
				else
					bitmapWallpaper = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.RGB_565);
				// eraseColor fills the whole canvas with the background colour, so any area the
				// image does not cover shows that colour.
				bitmapWallpaper.eraseColor(StaticConfig.backGroundColor);

				// If superimposing fails, superimposeImages returns resourceBitmap, so the caller
				// gets the scaled image without a background.
				imageProcessed = superimposeImages(bitmapWallpaper, resourceBitmap);
			} else
				imageProcessed = resourceBitmap;
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "Save Exact Image : OutOfMemoryError", e);
		} catch (SecurityException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : SecurityException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : NullPointerException", e);
		} catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : IllegalArgumentException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : RuntimeException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Save Exact Image : Exception", e);
		}
		return imageProcessed;
	}

	public static Bitmap scale(Context context, Uri imageUri, boolean superImpose) {

		Bitmap imageProcessed = null;

		try {
			Bitmap bitmap = null;
			if (StaticConfig.highDef)
				bitmap = decodeUriForWallpaper(imageUri, context);
			else
				bitmap = decodeUri(imageUri, context);

			int rbWidth = bitmap.getWidth();
			int rbHeight = bitmap.getHeight();

			int WPWidth = WallpaperUtil.origWPWidth;
			int WPHeight = WallpaperUtil.origWPHeight;
			int AWPWidth = WallpaperUtil.androidWPWidth;
			// With the lock screen flag, both the canvas and the width limit become the display
			// size.
			if (StaticConfig.doLockScreen) {
				WPWidth = WallpaperUtil.displayWPWidth;
				WPHeight = WallpaperUtil.displayWPHeight;
				AWPWidth = WallpaperUtil.displayWPWidth;
			}

			Bitmap resourceBitmap = null;

			// Fit to display height unless that is wider than the wallpaper width
			double imageWidthChk = (rbWidth / (double) rbHeight) * WallpaperUtil.displayWPHeight;
			// With a 1280 px display height and a 1440 px limit, a 4000x3000 image would be 1706
			// px wide, so the else branch fits its width instead: 0.75 * 1440 = 1080, giving
			// 1440x1080. A 3000x4000 image takes the first branch and becomes 960x1280.
			if (imageWidthChk <= AWPWidth) {
				int scaledWidth = (int) imageWidthChk;
				resourceBitmap = createScaledBitmap(bitmap, scaledWidth, WallpaperUtil.displayWPHeight);
			} else {
				double imageHeight = (rbHeight / (double) rbWidth) * AWPWidth;
				int scaledHeight = (int) imageHeight;
				resourceBitmap = createScaledBitmap(bitmap, AWPWidth, scaledHeight);
			}

			if (superImpose) {
				Bitmap bitmapWallpaper = null;
				if (StaticConfig.highDef)
					bitmapWallpaper = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.ARGB_8888);
				else
					bitmapWallpaper = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.RGB_565);
				bitmapWallpaper.eraseColor(StaticConfig.backGroundColor);

				imageProcessed = superimposeImages(bitmapWallpaper, resourceBitmap);
			} else
				imageProcessed = resourceBitmap;
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "Save Exact Image : OutOfMemoryError", e);
		} catch (SecurityException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : SecurityException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : NullPointerException", e);
		} catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : IllegalArgumentException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : RuntimeException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Save Exact Image : Exception", e);
		}
		return imageProcessed;
	}

	/**
	 * Stretches the image to a fixed size without keeping the aspect ratio. The size is the
	 * display height by the original wallpaper width when the screen orientation is set to
	 * landscape, and by the Android wallpaper width otherwise. The background canvas is always the
	 * original wallpaper size, ignoring the lock screen flag.
	 */
	public static Bitmap stretchLandscape(Activity activity, Uri imageUri, boolean superImpose) {

		Bitmap imageProcessed = null;

		try {
			Bitmap bitmap = null;
			if (StaticConfig.highDef)
				bitmap = decodeUriForWallpaper(imageUri, activity);
			else
				bitmap = decodeUri(imageUri, activity);

			Bitmap resourceBitmap = null;
			if (StaticConfig.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				resourceBitmap = createScaledBitmap(bitmap, WallpaperUtil.origWPWidth, WallpaperUtil.displayWPHeight);
			else
				resourceBitmap = createScaledBitmap(bitmap, WallpaperUtil.androidWPWidth, WallpaperUtil.displayWPHeight);

			if (superImpose) {
				Bitmap bitmapWallpaper = null;
				if (StaticConfig.highDef)
					bitmapWallpaper = Bitmap.createBitmap(WallpaperUtil.origWPWidth, WallpaperUtil.origWPHeight, Bitmap.Config.ARGB_8888);
				else
					bitmapWallpaper = Bitmap.createBitmap(WallpaperUtil.origWPWidth, WallpaperUtil.origWPHeight, Bitmap.Config.RGB_565);
				bitmapWallpaper.eraseColor(StaticConfig.backGroundColor);

				imageProcessed = superimposeImages(bitmapWallpaper, resourceBitmap);
			} else
				imageProcessed = resourceBitmap;
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "Save Exact Image : OutOfMemoryError", e);
		} catch (SecurityException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : SecurityException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : NullPointerException", e);
		} catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : IllegalArgumentException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : RuntimeException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Save Exact Image : Exception", e);
		}
		return imageProcessed;
	}

	/**
	 * Stretches the image to exactly the display size, ignoring its aspect ratio. With superImpose
	 * it is centred on a canvas of the wallpaper size, or of the display size when the lock screen
	 * flag is set.
	 */
	public static Bitmap stretchPortrait(Activity activity, Uri imageUri, boolean superImpose) {

		Bitmap imageProcessed = null;

		try {
			Bitmap bitmap = null;
			if (StaticConfig.highDef)
				bitmap = decodeUriForWallpaper(imageUri, activity);
			else
				bitmap = decodeUri(imageUri, activity);

			Bitmap resourceBitmap = createScaledBitmap(bitmap, WallpaperUtil.displayWPWidth, WallpaperUtil.displayWPHeight);

			if (superImpose) {
				int WPWidth = WallpaperUtil.origWPWidth;
				int WPHeight = WallpaperUtil.origWPHeight;
				if (StaticConfig.doLockScreen) {
					WPWidth = WallpaperUtil.displayWPWidth;
					WPHeight = WallpaperUtil.displayWPHeight;
				}
				Bitmap bitmapWallpaper = null;
				if (StaticConfig.highDef)
					bitmapWallpaper = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.ARGB_8888);
				else
					bitmapWallpaper = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.RGB_565);
				bitmapWallpaper.eraseColor(StaticConfig.backGroundColor);

				imageProcessed = superimposeImages(bitmapWallpaper, resourceBitmap);
			} else
				imageProcessed = resourceBitmap;
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "Save Exact Image : OutOfMemoryError", e);
		} catch (SecurityException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : SecurityException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : NullPointerException", e);
		} catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : IllegalArgumentException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : RuntimeException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Save Exact Image : Exception", e);
		}
		return imageProcessed;
	}

	/**
	 * Produces a wallpaper-sized bitmap, or a display-sized one when the lock screen flag is set,
	 * filled entirely with the background colour. Null is returned if allocation fails, for
	 * example on a zero or negative size.
	 */
	public static Bitmap solidColor(Activity activity) {

		Bitmap imageProcessed = null;

		try {
			int WPWidth = WallpaperUtil.origWPWidth;
			int WPHeight = WallpaperUtil.origWPHeight;
			if (StaticConfig.doLockScreen) {
				WPWidth = WallpaperUtil.displayWPWidth;
				WPHeight = WallpaperUtil.displayWPHeight;
			}
			if (StaticConfig.highDef)
				imageProcessed = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.ARGB_8888);
			else
				imageProcessed = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.RGB_565);
			imageProcessed.eraseColor(StaticConfig.backGroundColor);
		} catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "Save Exact Image : OutOfMemoryError", e);
		} catch (SecurityException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : SecurityException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : NullPointerException", e);
		} catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : IllegalArgumentException", e);
		} catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : RuntimeException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Save Exact Image : Exception", e);
		}
		return imageProcessed;
	}
}
