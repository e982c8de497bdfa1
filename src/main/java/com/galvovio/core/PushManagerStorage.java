/*
 * Holds one process-wide push manager in a static field. getPushManagerInstance returns null until
 * setPushManagerInstance has been called.
 */
package com.galvovio.core;

public class PushManagerStorage {
    private static PushManagerInterface s_pushManagerInstance;

    public static PushManagerInterface getPushManagerInstance() {
        return s_pushManagerInstance;
    }

    public static void setPushManagerInstance(PushManagerInterface pushManagerInstance) {
        s_pushManagerInstance = pushManagerInstance;
    }
}
