package com.zf;

/**
 * Reads the intents that widgets send to the game.
 */
public interface IntentInterpreter {
}
