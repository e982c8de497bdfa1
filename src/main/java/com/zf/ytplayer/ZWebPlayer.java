package com.zf.ytplayer;

import android.app.Activity;

/**
 * Module that plays web videos for native code.
 */
public class ZWebPlayer {
    private final Activity activity;

    public ZWebPlayer(Activity activity) {
        this.activity = activity;
    }
}
