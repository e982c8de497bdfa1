package com.zaldelix.ctr2.subscr.tier.gameloft.glot;

import com.zaldelix.ctr2.subscr.tier.gameloft.util.WrapperConfig;

/**
 * Address of the GLOT server, the GLOT-SERVER setting.
 */
public class GlotEnvironment {
    public static String get() {
        return WrapperConfig.getInstance().getString("GLOT-SERVER");
    }
}
