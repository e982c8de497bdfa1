package com.zf;

/**
 * View that shows a push message in the game.
 */
public interface PushView {
}
