/*
 * Batches writes to the GL_AYCE preferences through one shared editor. A put opens an editor on
 * first use and queues its value; apply commits the batch asynchronously and drops the editor, so
 * the next put starts a fresh batch. Every public method synchronizes on the singleton, so puts
 * from different threads join the same batch.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldelix.ctr2.subscr.tier.gameloft.app.AppState;

/**
 * Edits the GL_AYCE preferences of the context in AppState. Puts chain until apply.
 */
public class PrefsEditor {
    private static final PrefsEditor instance = new PrefsEditor();

    private SharedPreferences.Editor editor;

    public static PrefsEditor getInstance() {
        return instance;
    }

    public synchronized PrefsEditor put(String key, long value) {
        editor().putLong(key, value);
        return this;
    }

    public synchronized PrefsEditor put(String key, int value) {
        editor().putInt(key, value);
        return this;
    }

    public synchronized void apply() {
        editor().apply();
        // Clearing the field makes the next put open a new editor rather than reuse a committed
        // one.
        editor = null;
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys)
            editor().remove(key);
        apply();
    }

    private SharedPreferences.Editor editor() {
        if (editor == null)
            editor = AppState.getContext().getSharedPreferences("GL_AYCE", Context.MODE_PRIVATE).edit();
        return editor;
    }
}
