package com.zf.pushes;

import com.zf.LifecycleListener;

/**
 * Push module in the game view's lifecycle.
 */
public class ZPushes implements LifecycleListener {
    @Override
    public void zOnResume() {}

    @Override
    public void zOnPause() {}

    @Override
    public void zOnDestroy() {}
}
