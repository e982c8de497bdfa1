package com.zf;

/**
 * Module through which native code reads what the widgets send.
 */
public class ZWidgetAccessor {
    private IntentInterpreter interpreter;

    public void setIntentInterpreter(IntentInterpreter interpreter) {
        this.interpreter = interpreter;
    }
}
