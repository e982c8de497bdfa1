package com.zaldelix.ctr2.subscr.tier.gameloft.config;

import com.zaldelix.ctr2.subscr.tier.gameloft.util.WrapperConfig;

/**
 * Version of the tracking settings, reported with each session event.
 */
public class ConfigVersion {
    public static String get() {
        return WrapperConfig.getInstance().getString("CONFIG-VERSION");
    }
}
