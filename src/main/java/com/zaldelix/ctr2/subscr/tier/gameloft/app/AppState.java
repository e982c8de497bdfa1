package com.zaldelix.ctr2.subscr.tier.gameloft.app;

import android.app.Activity;
import android.content.Context;

/**
 * Context of the session tracking. The game's activity puts itself here when it starts, and the
 * game runs until that activity is destroyed.
 */
public class AppState {
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppState.context = context;
    }

    public static boolean isAppRunning() {
        Context current = context;
        return current instanceof Activity && !((Activity) current).isDestroyed();
    }

    /**
     * Seconds since the epoch.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
