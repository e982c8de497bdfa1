package com.zf;

/**
 * Store of the game's preferences.
 */
public interface PreferenceStore {
}
