/*
 * Base for store billing back ends: it keeps a map from game product IDs to ProductEntry records
 * (store SKU plus item type) and leaves connecting, readiness, product queries and purchase
 * handling to subclasses. Purchase, event and log reports go to static BillingCallbacks methods,
 * either directly or through queue helpers that post them with queueEvent so they run on
 * surfaceView's GL thread in posting order. onPurchaseResult hands the product ID to
 * handlePurchase, and lookups translate product IDs to SKUs and back.
 */
package com.zf.billing;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import bridge.billing.BillingCallbacks;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class BillingManager {

    /**
     * Pairs a store SKU with its item type; the one-argument constructor uses "inapp".
     */
    public static class ProductEntry {
        public String sku;
        public String itemType;

        public ProductEntry(String sku) {
            this.sku = sku;
            this.itemType = "inapp";
        }

        public ProductEntry(String sku, String itemType) {
            this.sku = sku;
            this.itemType = itemType;
        }
    }

    /**
     * Constructors without a price use 0.0; the five- and six-argument forms also set category and
     * receipt to "" and keep the "inapp" item type from super(sku).
     */
    public static class PurchaseInfo extends ProductEntry {
        public String name;
        public int quantity;
        public String description;
        public String itemId;
        public String category;
        public String receipt;
        public double price;

        public PurchaseInfo(String sku, String name, int quantity, String description, String itemId) {
            this(sku, name, quantity, description, itemId, 0.0);
        }

        public PurchaseInfo(String sku, String name, int quantity, String description, String itemId,
                            double price) {
            super(sku);
            this.name = name;
            this.quantity = quantity;
            this.description = description;
            this.itemId = itemId;
            this.category = "";
            this.receipt = "";
            this.price = price;
        }

        public PurchaseInfo(String sku, String name, int quantity, String description, String itemId,
                            String category, String receipt, String itemType) {
            this(sku, name, quantity, description, itemId, category, receipt, itemType, 0.0);
        }

        public PurchaseInfo(String sku, String name, int quantity, String description, String itemId,
                            String category, String receipt, String itemType, double price) {
            super(sku, itemType);
            this.name = name;
            this.quantity = quantity;
            this.description = description;
            this.itemId = itemId;
            this.category = category;
            this.receipt = receipt;
            this.price = price;
        }
    }

    public BillingManager(Activity hostActivity, GLSurfaceView surfaceView) {
        this.hostActivity = hostActivity;
        this.surfaceView = surfaceView;

        products = new HashMap<String, ProductEntry>();
    }

    /**
     * Formats with the default locale's currency pattern but the given currency; under en_US,
     * ("USD", 1.99) gives "$1.99", and Currency.getInstance throws IllegalArgumentException for an
     * unknown ISO 4217 code.
     */
    public static String formatPrice(String isoCode, double price) {
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency currency = Currency.getInstance(isoCode);
        nf.setCurrency(currency);
        return nf.format(price);
    }

    protected static void logPurchaseDetailed(String currency, String name, int quantity,
                                              String description, String itemID, String category, String receipt, double price) {
        BillingCallbacks.reportPurchaseDetailed(currency, name, quantity, description, itemID, category, receipt, price);
    }

    protected static void logPurchase(String currency, String name, String price) {
        BillingCallbacks.reportPurchase(currency, name, price);
    }

    protected static void logEvent(String eventId, String eventValue) {
        BillingCallbacks.reportEvent(eventId, eventValue);
    }

    protected static void logMessage(String message) {
        BillingCallbacks.reportMessage(message);
    }

    protected static void flushLogs() {
        BillingCallbacks.reportFlush();
    }

    protected static void logScreen(String itemID) {
        BillingCallbacks.reportScreen(itemID);
    }

    protected static void clearLogs() {
        BillingCallbacks.reportClear();
    }

    protected static void trackEvent(String itemID) {
        BillingCallbacks.reportTrackEvent(itemID);
    }

    protected static void sendEvent(String itemID) {
        BillingCallbacks.reportSendEvent(itemID);
    }

    protected GLSurfaceView surfaceView;
    protected Activity hostActivity;

    /**
     * The abstract members are what a concrete store back end must supply; the base class calls
     * only handlePurchase itself.
     */
    public abstract boolean isReady();
    public abstract boolean isConnected();
    public abstract void queryProducts(String[] productIds);

    /**
     * The base class never sets this to true; subclasses set it and isInitialized reports it.
     */
    protected boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    public abstract void handlePurchase(String productId);

    public void onSkuRestored(String productId) {
    }

    public abstract void connect();

    /**
     * Defaults to false, so a back end that does not override it reports billing as unsupported.
     */
    public boolean isSupported() {
        return false;
    }

    /**
     * The receipt is not used here; only the product ID goes on to handlePurchase.
     */
    public void onPurchaseResult(String productId, String receiptData) {
        handlePurchase(productId);
    }

    /**
     * Keyed by game product ID; several IDs may share one SKU.
     */
    protected HashMap<String, ProductEntry> products;

    /**
     * Order follows HashMap iteration and is unspecified; a SKU shared by several products appears
     * once per product.
     */
    public List<String> getSkus() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, ProductEntry> entry : products.entrySet()) {
            result.add(entry.getValue().sku);
        }
        return result;
    }

    protected boolean hasProduct(String productId) {
        return products.containsKey(productId);
    }

    /**
     * Callers must check hasProduct first: for an unknown ID get returns null and reading sku
     * throws NullPointerException.
     */
    protected String skuFor(String productId) {
        return products.get(productId).sku;
    }

    /**
     * Linear scan returning the first key whose entry has this SKU in iteration order, or "" when
     * none matches; a null sku throws NullPointerException.
     */
    protected String keyForSku(String sku) {
        for (Map.Entry<String, ProductEntry> entry : products.entrySet()) {
            if (sku.equals(entry.getValue().sku)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * A second call with the same product ID replaces the earlier entry.
     */
    public void addProduct(String productId, ProductEntry productEntry) {
        products.put(productId, productEntry);
    }

    /**
     * Each queue helper captures its arguments as finals and runs the matching report on the GL
     * thread instead of the caller's thread.
     */
    protected void queueLogPurchaseDetailed(final String currency, final String name, final int quantity,
                                            final String description, final String itemID, final String category,
                                            final String receipt, final double price) {
        surfaceView.queueEvent(
                new Runnable() {
                    public void run() {
                        logPurchaseDetailed(currency, name, quantity, description, itemID, category, receipt, price);
                    }
                });
    }

    protected void queueLogPurchase(final String currency, final String name, final String price) {
        surfaceView.queueEvent(
                new Runnable() {
                    public void run() {
                        // After reportPurchase, reportScreen is also sent in the same Runnable,
                        // with the currency string as its argument.
                        logPurchase(currency, name, price);
                        logScreen(currency);
                    }
                });
    }

    protected void queueEventPair(final String eventId, final String eventValue) {
        surfaceView.queueEvent(
                new Runnable() {
                    public void run() {
                        logEvent(eventId, eventValue);
                    }
                });
    }

    protected void queueLogMessage(final String message) {
        surfaceView.queueEvent(
                new Runnable() {
                    public void run() {
                        logMessage(message);
                    }
                });
    }

    protected void queueFlushLogs() {
        surfaceView.queueEvent(
                new Runnable() {
                    public void run() {
                        flushLogs();
                    }
                });
    }

    protected void queueClearLogs() {
        surfaceView.queueEvent(
                new Runnable() {
                    public void run() {
                        clearLogs();
                    }
                });
    }

    protected void queueTrackEvent(final String itemID) {
        surfaceView.queueEvent(
                new Runnable() {
                    public void run() {
                        trackEvent(itemID);
                    }
                });
    }

    protected void queueTrackScreen(final String itemID) {
        surfaceView.queueEvent(
                new Runnable() {
                    public void run() {
                        logScreen(itemID);
                    }
                });
    }

    protected void queueSendEvent(final String itemID) {
        surfaceView.queueEvent(
                new Runnable() {
                    public void run() {
                        sendEvent(itemID);
                    }
                });
    }

}
