/*
 * Shows the wallpaper history stored in a WallpaperHistoryTable under the cache path passed in the
 * intent extras, and lets the user act on it. onCreate stores that path in StaticConfig.cachePath,
 * loads historyList through getWallpaperHistory, and binds the list to an ArrayAdapterHistory in a
 * ListView. Tapping a row opens createHistoryActionDialog, which deletes, saves or sets that
 * record through the datasource field or background tasks. The options menu sorts historyList by
 * filename, empties the table, or saves every image on its own thread, each followed by
 * notifyDataSetChanged so the list redraws. The later handlers read StaticConfig.cachePath and the
 * datasource field, so both depend on onCreate having found extras.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.ixvinor.adapter.ArrayAdapterHistory;
import com.ixvinor.database.WallpaperHistoryRecord;
import com.ixvinor.database.WallpaperHistoryTable;
import com.ixvinor.preference.AppLocale;
import com.ixvinor.task.TaskDeleteHistoryWallpaper;
import com.ixvinor.task.TaskSetHistoryWallpaper;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityHistory extends SherlockActivity
{
    private static final String DEBUG_TAG = ActivityHistory.class.getSimpleName();
    /**
     * Kept so the anonymous listeners and background runnables below can pass this activity as
     * their Context.
     */
    private Activity thisActivity = null;
    private ListView historyListView;
    private ArrayAdapterHistory historyArrayAdapter;
    /**
     * Stays null until getWallpaperHistory reads the table; if that read throws SQLiteException it
     * is left as it was.
     */
    private List<WallpaperHistoryRecord> historyList = null;
    /**
     * Menu item ids for the two sort entries; they must differ from the submenu id 1 and from the
     * inflated menu ids so the switch in onOptionsItemSelected picks the right case.
     */
    private static final int NAME_ASCENDING = 2;
    private static final int NAME_DESCENDING = 3;
    
    /**
     * Set only in onCreate when the intent carries extras; shared by the delete, save and set
     * dialogs and closed in onDestroy, so it is null when no extras were passed.
     */
    WallpaperHistoryTable datasource = null;

    /**Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        thisActivity = this;
        // The theme and the overlay action bar feature are applied before super.onCreate and
        // setContentView, because window features cannot be requested once content has been added.
        setTheme(R.style.Theme_Sherlock);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState); 
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        // The locale is set before any string resources are read, so menus and dialogs load in
        // that language.
        AppLocale.getInstance(thisActivity).setDefaultLocale();
            
        if (StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {   
            thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);
        }
        
        try
        {
            Intent intent = this.getIntent();
            Bundle extras = intent.getExtras();

            // Without extras nothing is loaded: no content view is set, no listeners are attached
            // and the datasource field stays null.
            if (extras != null)
            {
                // Written to the shared StaticConfig so later handlers (delete all, save all, the
                // record icons) can build their own table instances from the same path.
                StaticConfig.cachePath = extras.getString("cachePath");
                
                datasource = new WallpaperHistoryTable(StaticConfig.cachePath);

                // Loaded before the adapter is built so the adapter gets the filled list rather
                // than the initial null.
                getWallpaperHistory();
                setContentView(R.layout.historyactivity);

                // The fullscreen flag is added after setContentView, while the overlay feature had
                // to be requested before it.
                if (StaticConfig.fullScreen)
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                historyListView = (ListView)this.findViewById(R.id.historyListView);
                historyListView.setBackgroundColor(Color.BLACK);
                historyArrayAdapter = new ArrayAdapterHistory(this, historyList);
                historyListView.setAdapter(historyArrayAdapter);
                historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id)
                    {
                        // position indexes historyList, so the dialog acts on the record shown in
                        // that row.
                        createHistoryActionDialog(position).show();
                    }
                }); 
                historyListView.setLongClickable(true);
                historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                {
                    @Override
                    public boolean onItemLongClick(final AdapterView<?> parent, View v, final int position, long id)
                    {
                        // Returning true consumes the long press so it is not also handled as a
                        // click; no action is taken for it.
                        return true;
                    }
                });
            }
        }
        catch (IllegalStateException e)
        {
            // Each failure while loading is logged under its own tag and closes the activity; the
            // more specific catches come before RuntimeException and Exception, and
            // OutOfMemoryError needs its own catch since it is not an Exception.
            Log.e(DEBUG_TAG, "IllegalStateException", e);
            finish();
        }
        catch (OutOfMemoryError e)
        {
            Log.e(DEBUG_TAG, "OutOfMemoryError", e);
            finish();
        }
        catch (IndexOutOfBoundsException e)
        {
            Log.e(DEBUG_TAG, "IndexOutOfBoundsException", e);
            finish();
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(DEBUG_TAG, "ActivityNotFoundException", e);
            finish();
        }
        catch (NullPointerException e)
        {
            Log.e(DEBUG_TAG, "NullPointerException", e);
            finish();
        }
        catch (RuntimeException e)
        {
            Log.e(DEBUG_TAG, "RuntimeException", e);
            finish();
        }
        catch (Exception e)
        {
            Log.e(DEBUG_TAG, "Exception", e);
            finish();
        }
    }
    
    /**
     * Builds the progress dialog for the legacy showDialog ids; both known ids get an
     * indeterminate, cancelable dialog with their own message, and any other id gets one with no
     * message.
     */
    @Override
    protected ProgressDialog onCreateDialog(int dialogId)
    {
        ProgressDialog loadingDialog = new ProgressDialog(this);
        
        if (dialogId == StaticConfig.ID_DIALOG_RETURNGALLERY)
        {
            loadingDialog.setMessage(this.getResources().getString(R.string.GALLERY_SELECT_MSG));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
        }
        else if (dialogId == StaticConfig.ID_DIALOG_UPDATE_DIR_IMAGES)
        {
            loadingDialog.setMessage(this.getResources().getString(R.string.UPDATE_DIR_IMAGES));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
        }
        
        return loadingDialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a cancelled request with code 0 shows a toast; RESULT_OK for any request code does
        // nothing.
        if (resultCode == RESULT_CANCELED)
        {
            switch (requestCode)
            {
                case (0):
                {
                    Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
        else if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                default :
                {
                    break;
                }
            }
        }
    }
    
    @Override
    public void finish()
    {
        super.finish();
    }
    
    @SuppressWarnings("boxing")
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {   
        // The XML menu is inflated first, then a Sort submenu with id 1 and order 1 is added,
        // holding the two sort items with orders 2 and 3.
        this.getSupportMenuInflater().inflate(R.menu.historyactivity_menu, menu);

        SubMenu sortSubMenu = menu.addSubMenu(Menu.NONE, 1, 1, R.string.Sort);
        sortSubMenu.add(Menu.NONE, NAME_ASCENDING, 2, R.string.NameAscending);
        sortSubMenu.add(Menu.NONE, NAME_DESCENDING, 3, R.string.NameDescending);
        
        MenuItem sortSubMenuItem = sortSubMenu.getItem();
        sortSubMenuItem.setIcon(R.drawable.ic_action_sort);
        // The sort submenu is always shown as an icon in the action bar rather than in the
        // overflow.
        sortSubMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("boxing")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean return_value = true;
        
        switch (item.getItemId())
        {
            case (NAME_ASCENDING) :
            {
                // Sorts historyList in place by filename; notifyDataSetChanged makes the ListView
                // redraw in the new order.
                Collections.sort(historyList, WallpaperHistoryRecord.FILENAME_ORDER);
                historyArrayAdapter.notifyDataSetChanged();
                
                return_value = true;
                
                break;
            }
            case (NAME_DESCENDING) :
            {
                Collections.sort(historyList, WallpaperHistoryRecord.FILENAME_ORDER_DECEND);
                historyArrayAdapter.notifyDataSetChanged();
                
                return_value = true;
                
                break;
            }
            case (R.id.deleteAll) :
            {                    
                // A new table instance is made here instead of using the field, so it is opened
                // and closed only by the thread below.
                final WallpaperHistoryTable datasource = new WallpaperHistoryTable(StaticConfig.cachePath);
                if (datasource != null)
                {
                    try
                    {
                        // The table is truncated on a new thread so the UI thread does not wait on
                        // the database.
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                datasource.open();
                                datasource.truncate();
                                datasource.close();
                            }
                        }).start();
                    }
                    catch (SQLException e)
                    {
                        Log.e(DEBUG_TAG, "onOptionsItemSelected deleteAll : SQLException", e);
                    }
                    finally
                    {   
                        // Runs in finally, so the adapter is cleared at once, without waiting for
                        // the truncate thread to finish.
                        historyArrayAdapter.clear();
                        historyArrayAdapter.notifyDataSetChanged();
                    }
                }
                
                return_value = true;
                
                break;
            }
            case (R.id.saveAll) :
            {
                final WallpaperHistoryTable datasource = new WallpaperHistoryTable(StaticConfig.cachePath);
                if (datasource != null)
                {
                    try
                    {
                        // The loop runs on a background thread over a copy of historyList, as
                        // the UI may still sort or clear the list meanwhile.
                        final List<WallpaperHistoryRecord> records = new ArrayList<WallpaperHistoryRecord>(historyList);
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                datasource.open();
                                int count = 0;
                                // Each record in the copy is handled in order; selectWallpaper is
                                // called on the record before its image is read and saved.
                                for (WallpaperHistoryRecord record : records)
                                {
                                    datasource.selectWallpaper(record);
                                    long unixTime = System.currentTimeMillis() / 1000L;
                                    // The name is built by string concatenation, not addition: for
                                    // a record named "sunset" at time 1000, count 0 gives
                                    // "sunset10000" and the next record "sunset10001", so records
                                    // saved within the same second still get distinct names.
                                    String filename = record.getFilenameOnly() + unixTime+count++;
                                    ImageUtil.saveImage(record.getWallpaperImage(), thisActivity, filename);
                                }
                                datasource.close();
                            }
                        }).start();
                        
                        // The toast shows the WallpaperWizardrii folder under external storage and
                        // appears straight away, before the saving thread finishes.
                        String sPath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
                        sPath += File.separator + "WallpaperWizardrii"; 
                        Toast.makeText(thisActivity, sPath, Toast.LENGTH_LONG).show();
                    }
                    catch (SQLException e)
                    {
                        Log.e(DEBUG_TAG, "onOptionsItemSelected : SQLException", e);
                    }
                }
                
                historyArrayAdapter.notifyDataSetChanged();
                
                return_value = true;
                
                break;
            }
            // The action bar's up button closes this screen.
            case android.R.id.home:
            {
                finish();
                
                return_value = true;
                
                break;
            }
            default :
            {
                // Ids not handled here, including the menu's own unhandled items, go to the
                // superclass, whose result is returned.
                return_value = super.onOptionsItemSelected(item);
                
                break;
            }
        }
        
        return return_value;
    }
    
    /**
     * Opens a separate table instance on StaticConfig.cachePath, reads every record into
     * historyList and closes it; on SQLiteException it only logs, leaving historyList as it was.
     */
    private void getWallpaperHistory()
    {
        try
        {    
            WallpaperHistoryTable datasource = new WallpaperHistoryTable(StaticConfig.cachePath);
            if (datasource != null)
            {
                datasource.open();
                historyList = datasource.getAllRecords();
                datasource.close();
            }
        }
        catch (SQLiteException e)
        {
            Log.e(DEBUG_TAG, "getWallpaperHistory : SQLiteException", e);
        }
    }
    
    /**
     * Builds, but does not show, the action dialog for the record at position; the caller calls
     * show. The title is the last path segment of the record's filename, for example "b.jpg" for
     * "/cache/a/b.jpg".
     */
    private AlertDialog createHistoryActionDialog(final int position)
    {
        final CharSequence[] items = {getResources().getString(R.string.delete), getResources().getString(R.string.save), getResources().getString(R.string.set)};
        Uri filenameUri = Uri.parse(historyList.get(position).getFilename());
        String filenameStr = filenameUri.getLastPathSegment();
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setTitle(filenameStr);
        builder.setIcon(historyList.get(position).getDrawable(StaticConfig.cachePath));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item) 
            {
                // The chosen action is found by comparing its label text with the string
                // resources, so the delete, save and set labels must be distinct strings.
                if (items[item].equals(getResources().getString(R.string.delete)))
                {   
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                    builder.setTitle(getResources().getString(R.string.delete));
                    builder.setIcon(R.drawable.warning);
                    builder.setMessage(getResources().getString(R.string.historyRecordDelete) + "?")
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   // The delete task gets the adapter, the list, the datasource
                                   // field and the position, so it can remove the row and the
                                   // table record together.
                                   TaskDeleteHistoryWallpaper taskDeleteHistoryWallpaper = new TaskDeleteHistoryWallpaper(thisActivity, historyArrayAdapter, historyList, datasource, position);
                                   // From Honeycomb on, execute runs tasks one after another, so
                                   // the thread pool executor is used to let this task run
                                   // alongside others; older versions only have execute.
                                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                   {
                                       // Honeycomb version or newer
                                       taskDeleteHistoryWallpaper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { });
                                   } 
                                   else 
                                   {
                                       // pre-Honeycomb version
                                       taskDeleteHistoryWallpaper.execute(new Void[] { });
                                   }
                               }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                    dialog.cancel();
                               }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else if (items[item].equals(getResources().getString(R.string.save)))
                {    
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                    builder.setTitle(getResources().getString(R.string.save));
                    builder.setIcon(R.drawable.checkmark);
                    builder.setMessage(getResources().getString(R.string.CurrentWallpaper) + " " + "?")
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                   try
                                   {    
                                       if (datasource != null)
                                       {
                                           // The datasource field is opened here and not closed in
                                           // this handler; the close in onDestroy covers it.
                                           datasource.open();
                                           datasource.selectWallpaper(historyList.get(position));
                                           // saveFilename gets the record's image and returns a
                                           // dialog that is shown here so the user can pick the
                                           // file name.
                                           ActivityResizeImage.saveFilename(thisActivity, historyList.get(position).getWallpaperImage()).show();
                                       }
                                   }
                                   catch (SQLiteException e)
                                   {
                                       Log.e(DEBUG_TAG, "createDirActionDialog : SQLiteException", e);
                                   }
                                   catch (IndexOutOfBoundsException e)
                                   {
                                       Log.e(DEBUG_TAG, "createDirActionDialog : IndexOutOfBoundsException", e);
                                   }
                               }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int id)
                               {
                                    dialog.cancel();
                               }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else if (items[item].equals(getResources().getString(R.string.set)))
                {   
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                    builder.setTitle(getResources().getString(R.string.set));
                    builder.setIcon(R.drawable.checkmark);
                    builder.setMessage(getResources().getString(R.string.SetWallpaper) + " " + "?")
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int id)
                               {   
                                   // The set task gets the record at position and the datasource
                                   // field and runs on the same executor choice as the delete
                                   // task.
                                   TaskSetHistoryWallpaper taskSetHistoryWallpaper = new TaskSetHistoryWallpaper(thisActivity,  historyList.get(position), datasource);
                                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                   {
                                       // Honeycomb version or newer
                                        taskSetHistoryWallpaper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { });
                                    } 
                                    else 
                                    {
                                        // pre-Honeycomb version
                                        taskSetHistoryWallpaper.execute(new Void[] { });
                                    }
                               }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                               public void onClick(DialogInterface dialog, int id)
                               {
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
    protected void onDestroy()
    {
        // Closes the shared table opened by the save action; the null check covers the case where
        // onCreate found no extras.
        if (datasource != null)
        {
            datasource.close();
        }
        super.onDestroy();
    }
}
