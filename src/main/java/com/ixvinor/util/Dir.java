/*
 * Models one folder of images, or the pseudo-folder named by StaticConfig.ALL_IMAGES, as a name, a
 * path, a list of Image objects and a timestamp in milliseconds, with one natural order and five
 * ready-made comparators. findImages walks a folder tree and builds an Image list, marking each
 * image with the result of the static parent-chain check dirExists(String). delete asks each image
 * to delete itself, then removes the folder and calls invalidate, after which isValid is false.
 */
package com.ixvinor.util;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;

public class Dir implements java.lang.Comparable<Dir> {
	
    private static final String DEBUG_TAG = Dir.class.getSimpleName();
	private String dirName = null;
	private String dirPath = null;
	/**
	 * Milliseconds since the epoch, read through getDate and getNormalDate; invalidate puts back
	 * this same initial value.
	 */
	private long date = 21600L;		
	private ArrayList<Image> images = null;	

    
	/**
	 * Natural order is by name ignoring case, so "beach" sorts before "City". A null name on
	 * either side is caught and logged, and the pair counts as equal (0), so a sort does not stop
	 * on a bad entry.
	 */
	@Override
	public int compareTo(Dir another) {
		int dataCmp = 0;
		try{
			dataCmp = getDirName().toLowerCase().compareTo(another.getDirName().toLowerCase());
		}
		catch(NullPointerException e)
		{
			Log.e(DEBUG_TAG,"NullPointerException : compareTo",e);	 
		}
		return dataCmp;
	}
	/**
	 * Newest first: e2 is compared against e1, so a date of 2000 ms sorts before 1000 ms. Like
	 * every comparator here, a null Dir or null field is logged and the pair counts as equal (0)
	 * rather than throwing.
	 */
	public static final Comparator<Dir> DATE_ORDER_DECEND = new Comparator<Dir>() {
        public int compare(Dir e1, Dir e2) {
    		int dataCmp = 0;
    		try{
    			dataCmp = e2.getNormalDate().compareTo(e1.getNormalDate());
    		}
    		catch(NullPointerException e)
    		{
    			Log.e(DEBUG_TAG,"NullPointerException : DATE_ORDER_DECEND",e);	 
    		}
    		return dataCmp;
        }
    };
	/**
	 * Oldest first; java.sql.Date compares by its millisecond value, which gives the same order as
	 * comparing getDate() directly.
	 */
	public static final Comparator<Dir> DATE_ORDER = new Comparator<Dir>() {
        public int compare(Dir e1, Dir e2) {
    		int dataCmp = 0;
    		try{
    			dataCmp = e1.getNormalDate().compareTo(e2.getNormalDate());
    		}
    		catch(NullPointerException e)
    		{
    			Log.e(DEBUG_TAG,"NullPointerException : DATE_ORDER",e);	 
    		}
    		return dataCmp;
        }

    };
	public static final Comparator<Dir> NAME_ORDER_DECEND = new Comparator<Dir>() {
        public int compare(Dir e1, Dir e2) {
    		int dataCmp = 0;
    		try{
    			dataCmp = e2.getDirName().toLowerCase().compareTo(e1.getDirName().toLowerCase());
    		}
    		catch(NullPointerException e)
    		{
    			Log.e(DEBUG_TAG,"NullPointerException : NAME_ORDER_DECEND",e);	 
    		}
    		return dataCmp;
        }
    };
	public static final Comparator<Dir> NAME_ORDER= new Comparator<Dir>() {
        public int compare(Dir e1, Dir e2) {
    		int dataCmp = 0;
    		try{
    			dataCmp = e1.getDirName().toLowerCase().compareTo(e2.getDirName().toLowerCase());
    		}
    		catch(NullPointerException e)
    		{
    			Log.e(DEBUG_TAG,"NullPointerException : NAME_ORDER",e);	 
    		}
    		return dataCmp;
        }
    };
	
	/**
	 * Package-private, unlike the other comparators; compares whole paths ignoring case, so "/a/B"
	 * and "/a/b" tie at 0.
	 */
	static final Comparator<Dir> PATH_ORDER = new Comparator<Dir>() {
        public int compare(Dir e1, Dir e2) {
    		int dataCmp = 0;
    		try{
    			dataCmp = e1.getDirPath().toLowerCase().compareTo(e2.getDirPath().toLowerCase());
    		}
    		catch(NullPointerException e)
    		{
    			Log.e(DEBUG_TAG,"NullPointerException : PATH_ORDER",e);	 
    		}
    		return dataCmp;
        }
    };	
    
	/**
	 * Keeps the passed list itself, not a copy, so later changes the caller makes to it show up in
	 * getImages and getFileCount.
	 */
	public Dir(String dirName, String dirPath, ArrayList<Image> images, long date) {
		this.dirName = dirName;
		this.dirPath = dirPath;
		this.images = images;
		this.date = date;
	}
	/**
	 * Package-private; leaves every field at its initial value, so isValid is false until name,
	 * path and images are all set.
	 */
	Dir(){}
	public void setDirName(String dirName) {
        this.dirName = dirName;
    }
    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }
    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }
	public String getDirName() { 
        return this.dirName; 
    }
	public String getDirPath() { 
        return this.dirPath; 
    }
    public ArrayList<Image> getImages() {
        return this.images;
    }
    /**
     * Gives 0 when the list is null or the folder is missing on disk. The ALL_IMAGES entry is the
     * exception: its count does not depend on the path.
     */
    public int getFileCount() {
        int size = 0;
        if(this.images != null && (dirExists() || dirName.equals(StaticConfig.ALL_IMAGES))){
        	size = images.size();
        }
        return size;
    }
    public long getDate() {
        return this.date;
    }
	/**
	 * Builds a new java.sql.Date on each call from the stored milliseconds; the date comparators
	 * order entries by this value.
	 */
	public Date getNormalDate() {
		return new Date(this.date);
	}
	public boolean isValid(){
		boolean isValid = false;
    	if( dirName!= null && dirPath != null && images != null){
    		isValid = true;
    	}
    	return isValid;
    }
    /**
     * Refuses the ALL_IMAGES entry and a null path. Each Image is deleted first because
     * File.delete removes a directory only when it is empty. Returns true once a directory was
     * found at dirPath and its images were processed; the object is then invalidated.
     */
    public boolean delete(Activity activity){
    	boolean delStatus = false;
		if(!dirName.equals(StaticConfig.ALL_IMAGES) && dirPath != null){
	        File deleteDir = new File(dirPath);
	        if(deleteDir.isDirectory()){
	    		for (Image image : images) {
	    			image.delete(activity);
				}
	    		deleteDir.delete();
	    		delStatus = true;
	        	invalidate();
	        }
		}
    	return delStatus;
    }
    /**
     * Clears the entry after delete, so isValid reports false and getFileCount reports 0.
     */
    public void invalidate(){
    		dirName = null;
    		dirPath = null;
    		images = null;
    		date = 21600L;
    }

	/**
	 * A plain File.exists check on dirPath, without the letter-case check of the static
	 * dirExists(String).
	 */
	public boolean dirExists(){
		boolean dirExists = false;
		if(dirPath != null){
			String dirInPath = getDirPath();
			if(dirInPath != null){
				File dirInFile = new File(dirInPath);
				if(dirInFile != null && dirInFile.exists()){
					dirExists = true;
				}
			}
		}
		return dirExists;
	}

	/**
	 * Walks up the parent chain, and at each level the parent's listing must contain this exact
	 * name. String equality is case-sensitive, so a path whose letter case differs from the name
	 * on disk gives false even where exists() accepts it. Example: "/sdcard/Pics" needs "Pics"
	 * listed in "/sdcard", then "/sdcard" is checked the same way, and a parent of "/" ends the
	 * walk with true. A parent that can't be listed is passed over without the check.
	 */
	public static boolean dirExists(String dirIn){
		boolean dirExists = false;
		boolean found = false;
		if(dirIn != null){
			String dirInPath = dirIn;
			if(dirInPath != null){
				File dirInFile = new File(dirInPath);
				if(dirInFile != null && dirInFile.exists()){
					String dirParent = dirInFile.getParent();
					File dirInFileParent = new File(dirParent);
					// At the root the walk stops with true, since there is no level above it to
					// list.
					if(!dirInFileParent.toString().equals(File.separator)){
						String[] filenames = dirInFileParent.list();
						// A parent that can't be listed can't show the name, so this level passes.
						found = filenames == null;
						for (String filename : found ? new String[0] : filenames) {
							String PathFilename = dirParent + File.separator + filename;
							if(dirInFile.toString().equals(PathFilename)){
								found = true;
								break;
							}
						}
						if(found){
							// Recurses one level up; each call lists one parent, so a path with n
							// components needs about n directory listings.
							dirExists = Dir.dirExists(dirParent);
						}
						
					}
					else dirExists = true;
				}
			}
		}
		return dirExists;
	}	
	
    /**
     * Depth first: a subfolder's images are added where the subfolder appears in the listFiles
     * result, and that order is not sorted. A null or missing path, a non-directory or an
     * unreadable folder (listFiles gives null) yields an empty list, never null.
     */
    public static ArrayList<Image> findImages(String dirIn) {
    	ArrayList<Image> images = new ArrayList<Image>();
    	if(dirIn != null){
    		
        	File dirInFile = new File(dirIn);
        	if(dirInFile != null && dirInFile.isDirectory() && dirInFile.exists()){
                File[] files = dirInFile.listFiles();
                if(files != null){
                    for (int i = 0; i < files.length; i++) {
                		if (files[i].isDirectory()){	
                			ArrayList<Image> imagesCheck = findImages(files[i].getAbsolutePath()); // recursive	
                			if(!imagesCheck.isEmpty()){
        						images.addAll(imagesCheck);
                			}
                		}
                		else if(files[i].isFile()){
							Uri fileUriCheck = Uri.fromFile(files[i]);
							if (Util.hasImageExtension(fileUriCheck)) {
								Image image = new Image();
								image.setImageUri(fileUriCheck);
								// Runs the parent-chain check once for each image found, on
								// whatever directory that Image reports.
								image.setDirExists(Dir.dirExists(image.getDir()));
								images.add(image);
							}
                		}
                    }	
                }
        	}	
    	}
        return images;
    }
}
