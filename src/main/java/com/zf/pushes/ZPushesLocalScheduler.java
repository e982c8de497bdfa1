package com.zf.pushes;

import android.app.Activity;

/**
 * Module through which native code schedules local pushes.
 */
public class ZPushesLocalScheduler {
    private final Activity activity;

    public ZPushesLocalScheduler(Activity activity) {
        this.activity = activity;
    }
}
