package bridge.billing;

import com.zf.billing.BillingManager;

/**
 * Billing module registered under GameView.BillingManagerJNIKey; it holds the store's manager.
 */
public class BillingBridge {
    private final BillingManager manager;

    public BillingBridge(BillingManager manager) {
        this.manager = manager;
    }
}
