package com.zf.modules.device;

import android.content.Context;

/**
 * Device facts that native code asks for.
 */
public class ZSystemInfo {
    private final Context context;

    public ZSystemInfo(Context context) {
        this.context = context;
    }
}
