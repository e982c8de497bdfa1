/*
 * Sets up crash reporting for the tracked activity, stores the single instance as a component in
 * ActivityTracker, and hands it to the tracker's event bus so resume and destroy events reach it.
 * initialize builds the instance. onResume repeats the c_2.a call with the current activity.
 * onDestroy empties the component slot and hands the instance to the bus's c method, so a later
 * initialize builds a fresh one.
 */
package com.zf.crashes.hockeyapp;

import android.app.Activity;
import android.os.Build;

import com.zf.ActivityTracker;
import com.zf.core.events.DestroyEvent;
import com.zf.core.events.ResumeEvent;
import com.zf.logging.Logger;

import net.hockeyapp.android.b_2;
import net.hockeyapp.android.c.d;
import net.hockeyapp.android.c_2;
import net.hockeyapp.android.d_2;

import org.greenrobot.eventbus.j;

public class HockeyApp {

    private static final String TAG = "HockeyApp";

    private static final String appId;
    /**
     * One callbacks object is reused for every c_2.a call, both at construction and on each
     * resume.
     */
    private final HockeyAppCallbacks callbacks = new HockeyAppCallbacks();

    static {
        // No app ID is configured, so initialization is skipped.
        appId = "";
    }

    private native void setUpBreakpad(String path);

    private class HockeyAppCallbacks extends d_2 {
        /**
         * Overrides d_2.a to return true on every call.
         */
        @Override
        public boolean a() {
            return true;
        }
    }

    private HockeyApp(Activity activity) {
        if (appId.isEmpty()) {
            Logger.d(TAG, "HockeyApp ID is not specified. Will abort initialization.");
        } else {
            // d.a runs only on API 14 and above; the remaining setup calls run on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                d.a(activity, activity.getApplication(), appId);
            }

            c_2.a(activity, appId, callbacks);
            b_2.a(activity);
            setUpBreakpad(b_2.e_3);
            NativeCrashManager.handleDumpFiles(activity, appId);
            // The instance goes to the event bus only after every earlier setup call has returned.
            ActivityTracker.getInstance().getEventBus().a(this);
            Logger.i(TAG, "Initialization succeeded.");
        }
    }

    /**
     * Synchronized so two concurrent calls cannot both see an empty slot and build two instances.
     * When no activity exists yet, nothing is stored, so a later call can try again.
     */
    public static synchronized void initialize() {
        ActivityTracker activityTracker = ActivityTracker.getInstance();
        if (activityTracker.getComponent(HockeyApp.class) == null) {
            Activity activity = activityTracker.getActivity();
            if (activity != null) {
                activityTracker.setComponent(HockeyApp.class, new HockeyApp(activity));
            } else {
                Logger.d(TAG, "Activity is not created yet. Will abort initialization.");
            }
        }
    }

    @j
    public void onResume(ResumeEvent event) {
        Activity mainActivity = ActivityTracker.getInstance().getActivity();
        if (!appId.isEmpty() && mainActivity != null) {
            c_2.a(mainActivity, appId, callbacks);
            Logger.i(TAG, "Registration succeeded.");
        }

    }

    @j
    public void onDestroy(DestroyEvent event) {
        // Clearing the slot lets the next initialize call create a new instance.
        ActivityTracker.getInstance().setComponent(HockeyApp.class, null);
        ActivityTracker.getInstance().getEventBus().c(this);
        Logger.i(TAG, "Clean up done.");
    }
}
