/*
 * Holds one directory-exclusion row: a directory path and its exclude value, both strings. A new
 * record starts with both fields null, which isValid reports as invalid. Records sort by directory
 * path.
 */
package com.ixvinor.database;

import com.ixvinor.util.Log;

public class DirectoryExcludeRecord  implements Comparable<DirectoryExcludeRecord> {
    private static final String DEBUG_TAG = DirectoryExcludeRecord.class.getSimpleName();

    private String directory=null;
    private String exclude=null;

    public DirectoryExcludeRecord() {
        invalidate();
    }

    public String getDirectory()
    {
        return directory;
    }
    public void setDirectory(String directory)
    {
        this.directory=directory;
    }

    public String getExclude()
    {
        return exclude;
    }
    public void setExclude(String exclude)
    {
        this.exclude=exclude;
    }

    /**
     * Valid only when both fields are set. A lookup that finds no row yields a record with both
     * null, so this is false.
     */
    public boolean isValid() {
        boolean isValid = false;

        if(directory != null && exclude != null) {
            isValid=true;
        }

        return isValid;
    }

    public void invalidate() {
        directory=null;
        exclude=null;
    }

    /**
     * Orders records by directory text. If either directory is null, the NullPointerException is
     * logged and the records compare as equal (0).
     */
    @Override
    public int compareTo(DirectoryExcludeRecord another) {
        int dataCmp = 0;

        try {
            dataCmp=this.getDirectory().compareTo(another.getDirectory());
        }
        catch (NullPointerException e) {
            Log.e(DEBUG_TAG,  "NullPointerException : compareTo", e);
        }

        return dataCmp;
    }
}
