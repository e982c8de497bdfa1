package com.zf;

import android.content.Intent;

/**
 * Returns true when it has handled the result, which ends GameView's dispatch.
 */
public interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
