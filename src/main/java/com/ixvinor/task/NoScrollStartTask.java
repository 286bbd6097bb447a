/*
 * Starts the no-scroll service in the background from the given activity. It builds an action
 * intent carrying the current Log.debug flag and turns it into an explicit intent through Util. It
 * starts the service only when StaticConfig.NOSCROLL_SERVICE is false and
 * StaticConfig.RUN_NOSCROLL_SERVICE is true.
 */
package com.ixvinor.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.Util;

public class NoScrollStartTask extends AsyncTask<Context, Integer, String> {
    private final static String DEBUG_TAG = NoScrollStartTask.class.getSimpleName();
    private Activity activity = null;

    public NoScrollStartTask(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Context... contexts) {
        final Intent i = new Intent();
        i.setAction("com.ixvinor.wallpaperwizardriipro.action.NOSCROLLSERVICE");
        i.putExtra("debug", Log.debug);
        // Turn the implicit service intent into an explicit one, then start the service with it.

        final Intent intent = Util.createExplicitFromImplicitIntent(activity, i);
        // A null result means no explicit intent could be built, so only an error is logged and
        // nothing is started.
        if (intent != null) {
            if (!StaticConfig.NOSCROLL_SERVICE && StaticConfig.RUN_NOSCROLL_SERVICE) {
                Log.s(DEBUG_TAG, "----- Start ... noScrollStartTask()");
                activity.startService(intent);
            }
        } else {
            // Can't start Service
            Log.e(DEBUG_TAG, "No Scroll Service can't start");
        }
        return null;
    }
}
