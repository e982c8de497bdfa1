package com.zf;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Pauses the game view while a call rings or is held, and resumes it when the line is idle.
 */
public class CallStateListener extends PhoneStateListener {
    private final GameView view;
    private final ZSoundPlayer sound;
    private volatile boolean inCall = false;

    public CallStateListener(GameView view, ZSoundPlayer sound) {
        this.view = view;
        this.sound = sound;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (inCall) {
                inCall = false;
                view.callFinished();
            }
        } else if (!inCall) {
            inCall = true;
            view.callStarted();
        }
    }

    public boolean isInCall() {
        return inCall;
    }
}
