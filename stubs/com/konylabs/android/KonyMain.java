package com.konylabs.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the app platform's runtime activity, which is not published anywhere: it only
 * remembers the running activity so that the wrappers in com.talvenex.mss.kony can reach a
 * Context. Set when the activity is created, cleared when it is destroyed.
 */
public class KonyMain extends Activity {

    private static KonyMain activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    @Override
    protected void onDestroy() {
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    /**
     * @return the running activity, or null when none is.
     */
    public static KonyMain getActivityContext() {
        return activity;
    }

    /**
     * @return the application context of the running activity, or null when none is.
     */
    public static Context getAppContext() {
        return activity == null ? null : activity.getApplicationContext();
    }
}
