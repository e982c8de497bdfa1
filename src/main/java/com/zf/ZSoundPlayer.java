package com.zf;

import android.content.res.AssetManager;

/**
 * Sound module; native code plays the sounds from the assets.
 */
public class ZSoundPlayer {
    private final AssetManager assets;

    public ZSoundPlayer(AssetManager assets) {
        this.assets = assets;
    }
}
