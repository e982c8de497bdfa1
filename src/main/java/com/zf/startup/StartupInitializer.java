package com.zf.startup;

import android.app.Activity;

import com.zf.ZPreferences;
import com.zf.modules.device.ZSystemInfo;
import com.zf3.core.ServiceLocator;

/**
 * Registers the services that the game view looks up, for the activity set in ServiceLocator.
 */
public class StartupInitializer {
    public static void initialize() {
        ServiceLocator locator = ServiceLocator.getInstance();
        Activity activity = locator.getActivity();
        if (locator.get(ZSystemInfo.class) == null)
            locator.register(ZSystemInfo.class, new ZSystemInfo(activity));
        if (locator.get(ZPreferences.class) == null)
            locator.register(ZPreferences.class, new ZPreferences(activity));
    }
}
