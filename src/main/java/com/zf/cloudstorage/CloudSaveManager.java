package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * Save module of the game. No cloud storage service is here: a flush only logs.
 */
public class CloudSaveManager extends SaveManager {
    private static final String TAG = "CloudSaveManager";
    private final GLSurfaceView view;
    private final ZNativeCloudStorageDelegate delegate;

    public CloudSaveManager(GLSurfaceView view, ZNativeCloudStorageDelegate delegate) {
        this.view = view;
        this.delegate = delegate;
    }

    @Override
    public void flush() {
        Log.d(TAG, "flush");
    }
}
