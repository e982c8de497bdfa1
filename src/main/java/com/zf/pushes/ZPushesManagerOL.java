/*
 * Declares a push-notification manager that implements the lifecycle listener hooks and holds
 * volatile state fields and lock objects. Every Java method body shown is empty, except
 * getPushedMetadata, which returns an empty array. getTags is implemented in native code.
 */
package com.zf.pushes;

import android.app.Activity;
import android.content.Context;

import com.zf.LifecycleListener;
import com.zf.PreferenceStore;
import com.zf.PushView;
import com.zf.modules.device.ZSystemInfo;

import java.util.ArrayList;

public class ZPushesManagerOL implements LifecycleListener {
    private static final String TAG = "ZPushesManagerOL";

    protected Context context;
    protected volatile Activity activity;
    private String gcmProjectId;
    private String olAppId;
    private String olAuthKey;
    private String olPushChannel;
    protected ZSystemInfo systemInfo;
    protected PreferenceStore prefs;

    private final String PREFS_GCM_APP_VERSION = "GCM_app_version";
    private final String PREFS_GCM_REGID = "GCM_regid";
    protected volatile boolean inited = false;
    private volatile boolean initialized = false;
    private volatile String ourAppsTag = null;
    private final Object ourAppsLock = new Object();
    private static final String OUR_APPS_TAG = "our_games_installed";
    protected volatile String appTags;
    private final Object appTagsLock = new Object();
    protected volatile ArrayList<String> pushedMetaTags;

    private volatile PushView view = null;
    private volatile Runnable pendingRunnable = null;

    private final Object lock = new Object();
    private volatile boolean running = false;

    private void sendAppsTag(String ourAppsTag) {}

    /**
     * Returns a new zero-length array on every call rather than null, so callers can iterate over
     * it without a null check.
     */
    public String[] getPushedMetadata() {
        return new String[0];
    }

    public void updateAppsTag(final String appsTag) {}

    public void initialize(Context context, Activity activity, PreferenceStore prefs, ZSystemInfo systemInfo, PushView view) {}

    /**
     * Only the signature is declared in Java; the body is supplied by native code.
     */
    public native String getTags();

    public void register() {}

    public void enableNotifications(boolean enable) {}

    /**
     * enable and disable are fixed Runnable instances whose run bodies are empty.
     */
    private final Runnable enable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final Runnable disable = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    public void zOnResume() {}

    @Override
    public void zOnPause() {}

    @Override
    public void zOnDestroy() {}
}
