package com.zf;

import android.content.res.AssetManager;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the game view. The engine behind the natives draws the frames; touches wait in a
 * queue for it and the last accelerometer reading is kept in display coordinates.
 */
public class ZRenderer implements GLSurfaceView.Renderer {
    public AssetManager assetManager;
    final ArrayList<MotionEvent> touchQueue = new ArrayList<MotionEvent>();
    volatile float[] accelerometer = new float[3];

    public native void nativeOnPause();

    public native void nativeOnResume();

    public native void nativeOnDestroy();

    public native boolean nativeBackPressed();

    public native void nativeMenuPressed();

    public native void nativeSaveState(Bundle state);

    public native void nativeRestoreState(Bundle state);

    public native void nativeSurfaceViewDisplayCutoutApplied(int top, int bottom, int left, int right);

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    /**
     * Queues a copy of the event, since the view recycles the one it passes.
     */
    public boolean onTouchEvent(MotionEvent event) {
        synchronized (touchQueue) {
            touchQueue.add(MotionEvent.obtain(event));
        }
        return true;
    }

    public void clearTouchQueue() {
        synchronized (touchQueue) {
            for (MotionEvent event : touchQueue)
                event.recycle();
            touchQueue.clear();
        }
    }

    /**
     * Turns the device axes into the axes of the display for its rotation.
     */
    public void onSensorChanged(SensorEvent event, int orientation) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        switch (orientation) {
            case Surface.ROTATION_90:
                accelerometer = new float[] {-y, x, z};
                break;
            case Surface.ROTATION_180:
                accelerometer = new float[] {-x, -y, z};
                break;
            case Surface.ROTATION_270:
                accelerometer = new float[] {y, -x, z};
                break;
            default:
                accelerometer = new float[] {x, y, z};
        }
    }
}
