/*
 * Holds the tracking settings in one Properties object loaded from the wrapper.properties asset.
 * init must run before reads return real values; until then, or when the asset cannot be read,
 * every key reads as empty and initialized stays false. Lookups are not synchronized here, and
 * Properties, being a Hashtable, is thread-safe for them.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.util;

import android.content.Context;

import com.zaldelix.ctr2.subscr.tier.gameloft.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the session tracking, read from the wrapper.properties asset. A missing key reads as
 * an empty string, or 0 as a number.
 */
public class WrapperConfig {
    private static final String TAG = "WrapperConfig";
    private static final WrapperConfig instance = new WrapperConfig();

    private final Properties properties = new Properties();
    private volatile boolean initialized = false;

    public static WrapperConfig getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void init(Context context) {
        // initialized is set only after load returns, so a missing or unreadable asset leaves it
        // false; the stream is closed either way.
        try (InputStream in = context.getAssets().open("wrapper.properties")) {
            properties.load(in);
            initialized = true;
        } catch (IOException e) {
            Logger.warn(TAG, "wrapper.properties not read: " + e);
        }
    }

    public String getString(String key) {
        return properties.getProperty(key, "");
    }

    public int getInt(String key) {
        String value = getString(key).trim();
        // The value is trimmed first, so " 5 " reads as 5; a non-numeric value such as "abc"
        // throws NumberFormatException.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    public String getClientId() {
        return getString("CLIENT-ID");
    }
}
