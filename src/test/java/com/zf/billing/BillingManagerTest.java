/*
 * Tests the BillingManager base through Store, a minimal subclass that is always ready and
 * connected and whose handlePurchase only records product ids. Each store sits on a freshly
 * launched MainActivity and the GLSurfaceView that the launch put in ServiceLocator. The tests
 * cover the id-to-SKU maps, currency formatting, the routing of purchase results, and the reports
 * queued for the engine.
 */
package com.zf.billing;

import static com.zaldelix.ctr2.Host.drainGl;
import static com.zaldelix.ctr2.Host.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.opengl.GLSurfaceView;

import com.zaldelix.ctr2.MainActivity;
import com.zf3.core.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /** A store's manager, as the billing base is extended. */
    static class Store extends BillingManager {
        final List<String> purchases = new ArrayList<>();

        Store(MainActivity activity, GLSurfaceView view) {
            super(activity, view);
        }

        public boolean isReady() { return true; }
        public boolean isConnected() { return true; }
        public void queryProducts(String[] productIds) {}
        public void handlePurchase(String productId) { purchases.add(productId); }
        public void connect() {}
    }

    private Store store() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity is launched before the locator is read, because the launch is what
        // registers the view.
        return new Store(activity, ServiceLocator.getInstance().get(GLSurfaceView.class));
    }

    @Test
    public void productsMapIdsToSkus() {
        Store store = store();
        // Two ids share the SKU pack, so getSkus keeps the duplicate; the test sorts the list
        // because it does not rely on its order.
        store.addProduct("coins", new BillingManager.ProductEntry("pack"));
        store.addProduct("coins2", new BillingManager.ProductEntry("pack"));
        store.addProduct("box", new BillingManager.ProductEntry("box.sku", "subs"));
        List<String> skus = store.getSkus();
        Collections.sort(skus);
        assertEquals(Arrays.asList("box.sku", "pack", "pack"), skus);
        assertEquals("box", store.keyForSku("box.sku"));
        // A miss is handled differently by each lookup: keyForSku returns the empty string, while
        // skuFor throws NullPointerException.
        assertEquals("", store.keyForSku("unknown"));
        assertEquals("pack", store.skuFor("coins2"));
        assertThrows(NullPointerException.class, () -> store.skuFor("unknown"));
    }

    @Test
    public void formatPriceUsesTheCurrencyCode() {
        // The default locale is fixed so that the symbol and decimal format are known. It stays
        // set for the rest of the JVM.
        Locale.setDefault(Locale.US);
        assertEquals("$1.99", BillingManager.formatPrice("USD", 1.99));
        assertEquals("€2.50", BillingManager.formatPrice("EUR", 2.5));
        // An unknown currency code is expected to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> BillingManager.formatPrice("ZZZ", 1));
    }

    @Test
    public void purchaseResultReachesHandlePurchase() {
        Store store = store();
        // The product id reaches handlePurchase; Store keeps no receipt.
        store.onPurchaseResult("coins", "receipt");
        assertEquals(Arrays.asList("coins"), store.purchases);
    }

    @Test
    public void queuedReportsReachTheEngineOnTheGlThread() throws Exception {
        Store store = store();
        store.queueTrackEvent("level");
        store.queueTrackScreen("shop");
        store.queueLogPurchase("USD", "pack", "1.99");
        store.queueEventPair("id", "value");
        // The reports go through the GL thread, so it is drained before the engine lines are read.
        drainGl(store.surfaceView);
        List<String> lines = engine();
        // Only the last five lines are compared, in queue order, because earlier lines may come
        // from the launch.
        assertEquals(Arrays.asList("reportTrackEvent(level)", "reportScreen(shop)", "reportPurchase(USD, pack, 1.99)",
                "reportScreen(USD)", "reportEvent(id, value)"), lines.subList(lines.size() - 5, lines.size()));
    }
}
