/*
 * Runs a started, unbound service that keeps the wallpaper's desired size in line with the
 * "noScroll" preference. onCreate marks the service as running, stops it if runNoScrollService is
 * off, and otherwise applies the stored mode. onStart and orientation changes start a single
 * polling thread, which every two seconds compares WallpaperManager's desired minimum size with
 * the display size and reapplies noScroll when they differ. The callbacks and the thread share
 * three static fields: the service instance, a portrait/landscape flag and a thread-started flag.
 */
package com.ixvinor.service;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;

@SuppressWarnings("deprecation")
public class NoScrollService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static final String DEBUG_TAG = NoScrollService.class.getSimpleName();		
	/**
	 * Set in onCreate; the static thread and onConfigurationChanged use it as their Context, so
	 * both require onCreate to have run first.
	 */
	private static Service service;
	/**
	 * True for portrait and false for landscape as set by the orientation handler; the polling
	 * thread reads it to decide whether landscape limits apply.
	 */
	private static boolean configuration = false;
	private static boolean noScrollThreadStarted = false;
	
	@Override
	public void onCreate() {		
		super.onCreate();
		
		Log.i(DEBUG_TAG, "No Scroll Service Created");
		Log.s(DEBUG_TAG, "No Scroll Service Created");
		
		// Marked running before the preference check so the receiver will not request another
		// start, and cleared again if the service stops itself below.
		StaticConfig.NOSCROLL_SERVICE = true;
				
		service = this;		

		try {
    		StaticConfig.preferences = PreferenceManager.getDefaultSharedPreferences(service);
    				    					    		    					    		
    		if (! StaticConfig.preferences.getBoolean("runNoScrollService", false)) {
		    	StaticConfig.NOSCROLL_SERVICE = false;
				stopSelf();
    		} else {
	    		// If the noScroll key has never been saved, neither mode is applied at creation.
	    		if (StaticConfig.preferences.contains("noScroll")) {
		    		if (StaticConfig.preferences.getBoolean("noScroll", false)) {
		    			configuration = true;
		    			WallpaperUtil.noScroll(service);
		    		} else {
		    			configuration = false;
		    			WallpaperUtil.scroll(service);
		    		}
	    		}
    		}
			
		} catch (ClassCastException e) {
			Log.e(DEBUG_TAG, "No Scroll Service : ClassCastException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "No Scroll Service : NullPointerException", e);
		} catch (SecurityException e) {
			Log.e(DEBUG_TAG, "No Scroll Service : SecurityException", e);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "No Scroll Service : Exception", e);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// The display size is updated before the mode is reapplied for the new orientation.
		WallpaperUtil.displayWPWidth = service.getResources().getDisplayMetrics().widthPixels;
		WallpaperUtil.displayWPHeight = service.getResources().getDisplayMetrics().heightPixels;
        setDesiredDimensions(newConfig);
        super.onConfigurationChanged(newConfig);
	}

	private void setDesiredDimensions(Configuration newConfig) {
				
    	if (! noScrollThreadStarted) {
        	if (StaticConfig.RUN_NOSCROLL_SERVICE) {
        		startNoScrollThread();
        	}
    	}
				
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
        	        	
        	configuration = false;
        	
            try {
            	
        		// Landscape scrolls unless noScroll is on and noScrollOffLandscape is off. For
        		// example, noScroll=true with noScrollOffLandscape=true gives scroll, and
        		// noScroll=false always gives scroll.
        		if ( !
        			 ((StaticConfig.preferences.getBoolean("noScroll", false) && (! StaticConfig.noScrollOffLandscape)) )
        		) {
            		WallpaperUtil.scroll(service);		            		            		
            		SystemClock.sleep(500);
            		WallpaperUtil.scroll(service);        		            		
        		} else {
        			if (! StaticConfig.noScrollOffLandscape) {
    	            	WallpaperUtil.noScroll(service);		            		            		
    	            	SystemClock.sleep(500);
    	            	WallpaperUtil.noScroll(service);		            		            		        				
        			}
        		}	            	

            } catch (ClassCastException e) {
            	Log.e(DEBUG_TAG, "No Scroll Service : ORIENTATION_LANDSCAPE : ClassCastException", e);
            }
            
		} else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
						
			configuration = true;
						        	
        	try {
        		
		        if (StaticConfig.preferences.getBoolean("noScroll", false)) {
		        	WallpaperUtil.noScroll(service);		            		            		
		        	SystemClock.sleep(500);
		        	WallpaperUtil.noScroll(service);		            		            		
		        }
		        
            } catch (ClassCastException e) {
            	Log.e(DEBUG_TAG, "No Scroll Service : ORIENTATION_PORTRAIT : ClassCastException", e);
            }
		}
	}	
	
	public static void startNoScrollThread() {
    	
    	// Set before the thread starts, so a second request made before it runs starts no other.
    	noScrollThreadStarted = true;
    	new Thread(new Runnable() {
			public void run() {
				
		        // The loop runs only while noScroll is true; a missing runNoScrollService key
		        // counts as true here, unlike the false default used in onCreate.
		        while (StaticConfig.preferences.getBoolean("noScroll", false) && StaticConfig.preferences.getBoolean("runNoScrollService", true)) {
		        	try {				    		
		        		
				        WallpaperUtil.displayWPWidth = service.getResources().getDisplayMetrics().widthPixels;
				        WallpaperUtil.displayWPHeight = service.getResources().getDisplayMetrics().heightPixels;

				        if (StaticConfig.preferences.getBoolean("noScroll", false)) {
					        
					        // In portrait, noScroll is reapplied whenever the desired minimum size
					        // differs from the display in either dimension. In landscape, the same
					        // happens only when noScrollOffLandscape is off.
					        if (configuration) {
		                        if ((WallpaperManager.getInstance(service).getDesiredMinimumWidth() != WallpaperUtil.displayWPWidth) || (WallpaperManager.getInstance(service).getDesiredMinimumHeight() != WallpaperUtil.displayWPHeight)) {
		                        	if (configuration) {
		                        		WallpaperUtil.noScroll(service);		                    					                                		
		                        	}		                        			                        		
		                        }		                        		
					        } else {
		                        if ((!configuration) && ((WallpaperManager.getInstance(service).getDesiredMinimumWidth() != WallpaperUtil.displayWPWidth) || (WallpaperManager.getInstance(service).getDesiredMinimumHeight() != WallpaperUtil.displayWPHeight)) && (! StaticConfig.noScrollOffLandscape)) {
		                        	if (! StaticConfig.noScrollOffLandscape) {
		                        		WallpaperUtil.noScroll(service);		                    					                                		
		                        	}		                        			                        		
		                        }
					        }		                        		
				        } 
		                        
		        	} catch (ClassCastException e) {
		            	Log.e(DEBUG_TAG, "No Scroll Service : startNoScrollThread : ClassCastException", e);
		            }
		        	
	                // The two-second pause sits outside the try, so polling continues at the same
	                // rate after a ClassCastException.
	                SystemClock.sleep(2000);				            		
	        }
		    		    
	        // Cleared only after the loop ends, so a later onStart or rotation can start a fresh
	        // thread.
	        noScrollThreadStarted = false;
			}
		}).start();

	}

	@Override
    public void onStart(Intent intent, int startId) {
    	
        if( ! noScrollThreadStarted ) {
        	
        	// Unlike onCreate, a missing runNoScrollService key counts as enabled here.
        	if (StaticConfig.preferences.getBoolean("runNoScrollService", true)) {        	
        		startNoScrollThread();        		
        	} else {
        		stopSelf();
        	}
        }

        super.onStart(intent, startId);
    }

	
	@Override
	public void onDestroy() {
		
		Log.s(DEBUG_TAG, "No Scroll Service Shutdown at user's request");
		// Clearing the flag lets the receiver start the service again on the next boot or
		// SET_NOSCROLL.
		StaticConfig.NOSCROLL_SERVICE = false;
		super.onDestroy();
	}
}
