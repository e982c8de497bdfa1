/*
 * Joins the game view's lifecycle and logs each callback under one tag. onStart and onStop are
 * hooks of its own, outside LifecycleListener, for the activity's start and stop.
 */
package com.zf;

import android.app.Activity;
import android.util.Log;

import com.zf.modules.device.ZSystemInfo;

/**
 * Analytics module. No analytics service is here: it logs the session events it is told of.
 */
public class ZAnalytics implements LifecycleListener {
    private static final String TAG = "ZAnalytics";
    private final Activity activity;
    private final ZSystemInfo systemInfo;
    private final ZPreferences prefs;

    public ZAnalytics(Activity activity, ZSystemInfo systemInfo, ZPreferences prefs) {
        this.activity = activity;
        this.systemInfo = systemInfo;
        this.prefs = prefs;
    }

    public void onStart() {
        Log.d(TAG, "onStart");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    @Override
    public void zOnResume() {
        Log.d(TAG, "zOnResume");
    }

    @Override
    public void zOnPause() {
        Log.d(TAG, "zOnPause");
    }

    @Override
    public void zOnDestroy() {
        Log.d(TAG, "zOnDestroy");
    }
}
