/*
 * Video module that holds the activity it was created for.
 */
package com.zf;

import android.app.Activity;

/**
 * Video module.
 */
public class ZVideoPlayer {
    private final Activity activity;

    public ZVideoPlayer(Activity activity) {
        this.activity = activity;
    }
}
