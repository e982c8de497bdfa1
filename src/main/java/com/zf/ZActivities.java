package com.zf;

import android.app.Activity;

/**
 * Module that starts other activities for native code.
 */
public class ZActivities {
    private final Activity activity;

    public ZActivities(Activity activity) {
        this.activity = activity;
    }
}
