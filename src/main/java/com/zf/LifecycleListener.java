package com.zf;

/**
 * Module told of the game view's lifecycle; GameView calls each listener in its lifecycle list.
 */
public interface LifecycleListener {
    void zOnResume();

    void zOnPause();

    void zOnDestroy();
}
