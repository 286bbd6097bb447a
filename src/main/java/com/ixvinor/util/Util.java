/*
 * Stateless helpers that do not depend on each other: an extension check on a URI path, intent
 * resolution through PackageManager, a home-screen launch and a MediaStore path lookup. Most
 * failures come back as false or null, or are only logged.
 */
package com.ixvinor.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;
import java.util.Locale;

/**
 * Static helpers for file names, intents and media URIs.
 */
public final class Util {
    private static final String DEBUG_TAG = Util.class.getSimpleName();

    private Util() {
    }

    /**
     * True when the URI path ends with a supported image extension. The whole path is checked, so
     * a directory URI with a trailing "/" is never an image. Lower case uses Locale.US because the
     * app may change the default locale.
     */
    public static boolean hasImageExtension(Uri uri) {
        if (uri == null) {
            return false;
        }
        String path = uri.getPath();
        if (path == null || path.length() == 0) {
            return false;
        }
        // Lower-casing lets "PHOTO.JPG" match. The StaticConfig suffixes therefore have to be
        // lower case to match at all.
        path = path.toLowerCase(Locale.US);

        return path.endsWith(StaticConfig.JPG)
                || path.endsWith(StaticConfig.JPEG)
                || path.endsWith(StaticConfig.PNG)
                || path.endsWith(StaticConfig.BMP)
                || path.endsWith(StaticConfig.GIF);
    }

    /**
     * Resolves an implicit service intent to an explicit copy, extras included. Null unless
     * exactly one service matches.
     */
    public static Intent createExplicitFromImplicitIntent(Context ctx, Intent implicitIntent) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Both zero matches and several matches give null, so no arbitrary service is chosen.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        ServiceInfo serviceInfo = resolveInfo.get(0).serviceInfo;
        // The copy keeps the action, data and extras; only the component is added.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
        return explicitIntent;
    }

    /**
     * True when some activity can handle the intent.
     */
    public static boolean isCallable(Context ctx, Intent intent) {
        List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && !list.isEmpty();
    }

    /**
     * Shows the home screen.
     */
    public static void startHomeActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(DEBUG_TAG, "startHomeActivity : ActivityNotFoundException", e);
        }
    }

    /**
     * File system path of a content:// media URI, or null when the provider has none.
     */
    public static String getRealPathFromURI(Context ctx, Uri contentUri) {
        String path = null;
        Cursor cursor = null;
        try {
            String[] projection = { MediaStore.Images.Media.DATA };
            // The query can return null, which is checked below.
            cursor = ctx.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // Only the first row is read. A missing column (-1) or an empty cursor leaves path
                // null.
                if (column >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column);
                }
            }
        } catch (IllegalArgumentException e) {
            // Provider rejections and missing permissions are logged and return null; any other
            // exception propagates.
            Log.e(DEBUG_TAG, "getRealPathFromURI : IllegalArgumentException", e);
        } catch (SecurityException e) {
            Log.e(DEBUG_TAG, "getRealPathFromURI : SecurityException", e);
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including when an exception propagates.
                cursor.close();
            }
        }
        return path;
    }
}
