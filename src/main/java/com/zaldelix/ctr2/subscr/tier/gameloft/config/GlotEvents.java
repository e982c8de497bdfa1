package com.zaldelix.ctr2.subscr.tier.gameloft.config;

/**
 * The session event and its interaction types.
 */
public class GlotEvents {
    public static final int TRACK_SESSION = 10000;

    public static final int RESUME = 1;
    public static final int PAUSE = 2;
    public static final int CLOSE = 3;
}
