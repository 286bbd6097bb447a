package com.ixvinor.database;

import com.ixvinor.util.Log;

/**
 * 
 * The time column of a row in the WallpaperHistory table.
 * 
 * 
 * @see WallpaperHistoryTable
 * 
 */
public class WallpaperHistoryTimeColumnRecord implements Comparable<WallpaperHistoryTimeColumnRecord> {
	private final static String DEBUG_TAG = WallpaperHistoryTimeColumnRecord.class.getSimpleName();

	/**
	 * The time the wallpaper was created.
	 */
	private String time = null;

	/**
	 * Default Constructor
	 */
	public WallpaperHistoryTimeColumnRecord() {
		super();
		// Starts with time null, so isValid() is false until setTime is called.
		invalidate();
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
	 * 
	 * Check if the time has been set.
	 * 
	 * @return True if the time has been set. False otherwise.
	 */
	public boolean isValid() {
		boolean isValid = false;

		if (time != null) {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Set the time to null.
	 */
	public void invalidate() {
		time = null;
	}

	@Override
	public int compareTo(WallpaperHistoryTimeColumnRecord other) {
		int dataCmp = 0;
		try {
			// Times compare as strings, so the order is lexicographic: "9" sorts after "10". A
			// null time on either side is logged and compares as equal.
			dataCmp = getTime().compareTo(other.getTime());
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "NullPointerException : compareTo", e);
		}

		return dataCmp;
	}
}
