package com.zf.youtube;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import com.zf.ActivityResultListener;

/**
 * YouTube module. It starts no activity of its own here, so it handles no result.
 */
public class ZYoutube implements ActivityResultListener {
    private final Activity activity;
    private final GLSurfaceView view;
    private final RelativeLayout layout;

    public ZYoutube(Activity activity, GLSurfaceView view, RelativeLayout layout) {
        this.activity = activity;
        this.view = view;
        this.layout = layout;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
