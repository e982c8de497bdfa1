package com.zf.cloudstorage;

/**
 * Save module registered under GameView.SaveManagerJNIKey.
 */
public abstract class SaveManager {
    /**
     * Writes out the saves still pending.
     */
    public abstract void flush();
}
