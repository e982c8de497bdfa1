/*
 * Reads boolean switches from WrapperConfig on every call, so the current config value is always
 * the one used.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.config;

import com.zaldelix.ctr2.subscr.tier.gameloft.util.WrapperConfig;

/**
 * Switches of the session tracking, set in WrapperConfig.
 */
public class FeatureFlags {
    public static boolean isTrackingEnabled() {
        return isOn("TRACKING-ENABLED");
    }

    public static boolean isAlphaTracking() {
        return isOn("ALPHA-TRACKING");
    }

    public static boolean isLaunchCheckEnabled() {
        return isOn("LAUNCH-CHECK-ENABLED");
    }

    private static boolean isOn(String key) {
        // A missing key reads as an empty string, which parses as false; only "true" in any letter
        // case, after trimming, turns a switch on.
        return Boolean.parseBoolean(WrapperConfig.getInstance().getString(key).trim());
    }
}
