/*
 * Connects the OneSignal SDK to the app and to native code. initialize passes the current activity
 * and an opened-notification handler through a builder chain, then registers the one shared
 * instance in PushManagerStorage so other code reaches it through PushManagerInterface. When a
 * notification is opened, the handler turns its payload into a JSON string and posts it to the GL
 * thread, where a native callback receives it together with the notification's a flag.
 */
package com.galvovio.onesignal;

import android.opengl.GLSurfaceView;

import com.onesignal.o;
import com.onesignal.r;
import com.onesignal.v;
import com.galvovio.core.PushManagerInterface;
import com.galvovio.core.PushManagerStorage;
import com.zf.ActivityTracker;
import com.zf.log.Logger;

import org.json.JSONObject;

public class PushManagerOneSignal implements PushManagerInterface {
    private static final String TAG = "PushManager";
    private static PushManagerOneSignal s_instance = new PushManagerOneSignal();

    public static void initialize() {
        Logger.debug(TAG, "Initialize One signal manager");
        v.a(ActivityTracker.getInstance().getActivity())
                .a(new OneSignalNotificationOpenedHandler())
                .b(true)

                .a(v.g.None)
                .a();
        // Registration comes after the builder chain, so PushManagerStorage still returns null if
        // that chain throws.
        PushManagerStorage.setPushManagerInstance(s_instance);
    }
    /**
     * Implemented in native code; it is only called from the Runnable queued on the GL thread.
     */
    private static native void onNotificationReceived(String message, boolean isActive);

    @Override
    public void enableNotifications(boolean enabled) {
        v.d(enabled);
    }

    @Override
    public void setTag(final String key, final String value) {
        Logger.debug(TAG, "Send Tag: " + key + "=" + value);
        v.a(key, value);
    }

    @Override
    public void setTags(final String json) {
        Logger.debug(TAG, "Send Tags: " + json);
        v.b(json);
    }

    private static class OneSignalNotificationOpenedHandler implements v.e {
        @Override
        public void notificationOpened(final r result) {
            final o notification = result.a;
            JSONObject data = notification.d.d;
            // A missing payload reaches native code as an empty string, never null.
            final String jsonData = data != null ? data.toString() : "";
            if (!notification.a) {
            }
            // queueEvent runs the Runnable on the GLSurfaceView's render thread, so the native
            // callback never runs on the thread that delivered the open event.
            ActivityTracker.getInstance().getComponent(GLSurfaceView.class).queueEvent(new Runnable() {
                @Override
                public void run() {
                    onNotificationReceived(jsonData, notification.a);
                }
            });
        }
    }
}
