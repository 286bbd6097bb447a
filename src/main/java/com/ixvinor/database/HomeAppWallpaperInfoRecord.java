/*
 * Holds a package name and a wallpaper width and height, with a null package name marking an empty
 * record. invalidate resets all three fields, and the constructor calls it, so a new record starts
 * invalid. The setters store values without checking them.
 */
package com.ixvinor.database;

/**
 * Wallpaper width and height stored for one home app package.
 */
public class HomeAppWallpaperInfoRecord {
    private static final String DEBUG_TAG = HomeAppWallpaperInfoRecord.class.getSimpleName();

    private String packageName=null;
    private int width=0;
    private int height=0;

    public HomeAppWallpaperInfoRecord() {
        invalidate();
    }

    public String getPackageName()
    {
        return packageName;
    }
    public void setPackageName(String packageName)
    {
        this.packageName=packageName;
    }

    public int getWidth()
    {
        return width;
    }
    public void setWidth(int width)
    {
        this.width=width;
    }

    public int getHeight()
    {
        return height;
    }
    public void setHeight(int height)
    {
        this.height=height;
    }

    /**
     * A new or invalidated record, or one selected with no matching row, has no package name.
     */
    public boolean isValid() {
        // Only the package name counts, so a record with a name and zero width and height is still
        // valid.
        return packageName != null;
    }

    public void invalidate() {
        packageName=null;
        width=0;
        height=0;
    }
}
