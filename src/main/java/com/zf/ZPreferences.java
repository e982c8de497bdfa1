/*
 * Opens the app-private ZPreferences shared-preferences file once, at construction, and keeps that
 * handle as the game's preference store.
 */
package com.zf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The game's preferences, kept in shared preferences.
 */
public class ZPreferences implements PreferenceStore {
    private final SharedPreferences preferences;

    public ZPreferences(Context context) {
        preferences = context.getSharedPreferences("ZPreferences", Context.MODE_PRIVATE);
    }
}
