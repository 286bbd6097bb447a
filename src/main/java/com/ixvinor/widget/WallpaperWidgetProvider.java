/*
 * Runs a home-screen widget with four buttons that control the wallpaper. onUpdate wires each
 * button to a broadcast aimed back at this provider, carrying one of the four action strings and a
 * localized "msg" label. onReceive turns those actions into app-wide broadcasts. For the scroll
 * and no-scroll actions it can also show toasts and a notification, gated by the "notifications"
 * preference. Widget-deletion broadcasts are routed to onDeleted here. Every other intent is
 * passed to the superclass, which dispatches the standard widget callbacks such as onUpdate and
 * onEnabled.
 */
package com.ixvinor.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixvinor.util.Log;
import com.ixvinor.wallpaperwizardriipro.R;

public class WallpaperWidgetProvider extends AppWidgetProvider {

    private static final String DEBUG_TAG = WallpaperWidgetProvider.class.getSimpleName();

	
	/**
	 * onUpdate sets these as intent actions and onReceive compares against them, so a change must
	 * keep both sides matching.
	 */
	public static String ACTION_NOSCROLL = "NoScroll", ACTION_SCROLL = "Scroll",
			ACTION_NEXTWALLPAPER = "NextWallpaper", ACTION_PREVWALLPAPER = "PrevWallpaper";
	
	/**
	 * Both scroll modes post under this one id, so each new notification replaces the last instead
	 * of stacking.
	 */
	private static int NOTIFICATION_ID = 1;
	
	
	@Override
    public void onEnabled(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			// Names this provider in the app's own package. An unknown component would raise
			// IllegalArgumentException; it is logged, and widget enabling still completes.
			pm.setComponentEnabledSetting(new ComponentName(context, WallpaperWidgetProvider.class),PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
		} catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "onEnabled : IllegalArgumentException", e);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Every widget instance gets an identical set of button bindings.
		for (int currentWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout); 
			
			Intent noScrollWallpaperIntent = new Intent(context, WallpaperWidgetProvider.class); 
			noScrollWallpaperIntent.setAction(ACTION_NOSCROLL);
			// This label is what onReceive later shows as the toast and notification text.
			noScrollWallpaperIntent.putExtra("msg", context.getResources().getString(R.string.noScroll));
			
			Intent scrollWallpaperIntent = new Intent(context, WallpaperWidgetProvider.class); 
			scrollWallpaperIntent.setAction(ACTION_SCROLL);
			scrollWallpaperIntent.putExtra("msg", context.getResources().getString(R.string.Scroll));
			
			Intent nextWallpaperIntent = new Intent(context, WallpaperWidgetProvider.class); 
			nextWallpaperIntent.setAction(ACTION_NEXTWALLPAPER);
			nextWallpaperIntent.putExtra("msg", context.getResources().getString(R.string.next));
	
			Intent PreviousWallpaperIntent = new Intent(context, WallpaperWidgetProvider.class); 
			PreviousWallpaperIntent.setAction(ACTION_PREVWALLPAPER);
			PreviousWallpaperIntent.putExtra("msg", context.getResources().getString(R.string.previous));
	
	
			// All four share request code 0 but have different actions, so they don't count as
			// equal intents and stay separate PendingIntents. With flags 0, a matching
			// PendingIntent that already exists is reused along with its original extras.
			PendingIntent pendingNoScrollWallpaperIntent = PendingIntent.getBroadcast(context, 0, noScrollWallpaperIntent, 0);
			PendingIntent pendingScrollWallpaperIntent = PendingIntent.getBroadcast(context, 0, scrollWallpaperIntent, 0);
			PendingIntent pendingNextWallpaperIntent = PendingIntent.getBroadcast(context, 0, nextWallpaperIntent, 0);
			PendingIntent pendingPreviousWallpaperIntent = PendingIntent.getBroadcast(context, 0, PreviousWallpaperIntent, 0);
	
	//Adding actions to Button and ImageButton 
			views.setOnClickPendingIntent(R.id.buttonNoScroll, pendingNoScrollWallpaperIntent);
			views.setOnClickPendingIntent(R.id.buttonScroll, pendingScrollWallpaperIntent);
	
			views.setOnClickPendingIntent(R.id.buttonNextWallpaper, pendingNextWallpaperIntent);
			views.setOnClickPendingIntent(R.id.buttonPreviousWallpaper, pendingPreviousWallpaperIntent);
	
			// Pushes the bound layout to this widget instance.
			appWidgetManager.updateAppWidget(currentWidgetId, views);
		}
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// super.onReceive is not called on this branch, so onDeleted receives the id only from
		// here.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
			// A broadcast without a valid id is ignored.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] {appWidgetId});
			}
		} else {
			if (intent.getAction().equals(ACTION_NOSCROLL)) {
				// The preference counts as on when it has never been set.
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications", true)) {

					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					String msg = "null";
					try { 
						msg = intent.getStringExtra("msg");
					} catch (NullPointerException e) {
						Log.e("Error", "onReceive ACTION_NOSCROLL : msg = null", e);
					}
					// Two toasts are shown: first the msg label, then the fixed mode name.
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					// A tap on the notification opens the app as its launcher icon does.
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), 0);
					Notification n = new Notification(R.drawable.icon, context.getResources().getString(R.string.noScroll), System.currentTimeMillis());
					n.flags = Notification.FLAG_AUTO_CANCEL;
					n.setLatestEventInfo(context, context.getResources().getString(R.string.noScroll), msg, contentIntent);       
					Toast.makeText(context, context.getResources().getString(R.string.noScroll), Toast.LENGTH_SHORT).show();
					// Posting under the shared id replaces any earlier notification from either
					// mode.
					notificationManager.notify(NOTIFICATION_ID, n);
				}
				// Sent whether or not notifications are on; the preference gates only the toasts
				// and the notification.
				context.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_NOSCROLL"));
			}
			else if (intent.getAction().equals(ACTION_SCROLL)) {
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications", true)) {
					
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					String msg = "null";
					try { 
						msg = intent.getStringExtra("msg");
					} catch (NullPointerException e) {
						Log.e("Error", "onReceive ACTION_SCROLL : msg = null", e);
					}
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), 0);
					Notification n = new Notification(R.drawable.icon, context.getResources().getString(R.string.Scroll), System.currentTimeMillis());
					n.flags = Notification.FLAG_AUTO_CANCEL;
					n.setLatestEventInfo(context, context.getResources().getString(R.string.Scroll), msg, contentIntent);       
					Toast.makeText(context, context.getResources().getString(R.string.Scroll), Toast.LENGTH_SHORT).show();
					notificationManager.notify(NOTIFICATION_ID, n);
				} 
				context.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_SCROLL"));
			}
			else if (intent.getAction().equals(ACTION_NEXTWALLPAPER)) {
				// Next and previous show one generic toast and never post a notification.
				Toast.makeText(context, context.getResources().getString(R.string.wallpaper), Toast.LENGTH_SHORT).show();
				context.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.NEXT_WALLPAPER"));
			}
			else if (intent.getAction().equals(ACTION_PREVWALLPAPER)) {
				Toast.makeText(context, context.getResources().getString(R.string.wallpaper), Toast.LENGTH_SHORT).show();               
				context.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.PREV_WALLPAPER"));
			}
			// Lets the superclass dispatch the standard widget broadcasts; the custom actions
			// above match none of them, so nothing further happens for those.
			super.onReceive(context, intent);
		}
	}
}
