package com.zf;

import android.app.Activity;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Key codes queued for native code, which takes them in order.
 */
public class ZEventDispatcher {
    private final Activity activity;
    final ConcurrentLinkedQueue<Integer> events = new ConcurrentLinkedQueue<Integer>();

    public ZEventDispatcher(Activity activity) {
        this.activity = activity;
    }

    public void addEvent(int keyCode) {
        events.add(keyCode);
    }
}
