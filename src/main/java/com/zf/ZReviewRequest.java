package com.zf;

import android.app.Activity;
import android.opengl.GLSurfaceView;

/**
 * Module that asks the player for a review.
 */
public class ZReviewRequest {
    private final Activity activity;
    private final GLSurfaceView view;

    public ZReviewRequest(Activity activity, GLSurfaceView view) {
        this.activity = activity;
        this.view = view;
    }
}
