/*
 * Declares static native entry points through which Java code hands billing and analytics reports
 * to the engine; the class holds no state, so each call goes straight to its native side.
 */
package bridge.billing;

/**
 * Billing reports to the engine, called on the GL thread.
 */
public class BillingCallbacks {
    /**
     * Takes the price as a double, unlike reportPurchase, which takes it as a string.
     */
    public static native void reportPurchaseDetailed(String currency, String name, int quantity, String description,
                                                     String itemID, String category, String receipt, double price);

    public static native void reportPurchase(String currency, String name, String price);

    public static native void reportEvent(String eventId, String eventValue);

    public static native void reportMessage(String message);

    public static native void reportFlush();

    public static native void reportScreen(String itemID);

    public static native void reportClear();

    public static native void reportTrackEvent(String itemID);

    public static native void reportSendEvent(String itemID);
}
