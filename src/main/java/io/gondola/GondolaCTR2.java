package io.gondola;

import android.app.Activity;
import android.util.Log;

import io.liftpass.LiftpassSdk;

/**
 * This class contains all methods needed for Gondola integration.
 */
public class GondolaCTR2 extends LiftpassSdk {

    /**
     * Instance returned when the singleton is called.
     */
    private static GondolaCTR2 GondolaInstance = null;

    private String GondolaServer = "http://liftpass.gondola.io";
    private String GondolaSecureServer = "https://liftpass.gondola.io";
    private String GondolaApplicationKey = "YOUR_APPLICATION_KEY";
    private String GondolaApplicationSecret = "YOUR_APPLICATION_SECRET";
    private String GondolaDefaultPricesPath = "GondolaDefaultPrices.json";
    private String GondolaVersion = "GondolaCTR2 2.0";

    /**
     * Constructs Gondola object and sets default values of all Pipes
     * @param activityReference The current application activity.
     */
    private GondolaCTR2(Activity activityReference) {
        init(GondolaApplicationKey, GondolaApplicationSecret, GondolaServer, GondolaSecureServer, GondolaDefaultPricesPath, activityReference);

        // Bind pipes to the default Liftpass metric keys

        setStringPipe("io.liftpass.LiftpassLanguageMetric", 0);
        setStringPipe("io.liftpass.TotalDollarsSpentCurrencyMetric", 1);
        setStringPipe("io.liftpass.LiftpassDeviceModelMetric", 2);
        setStringPipe("io.liftpass.LiftpassDeviceManufacturerMetric", 3);
        setStringPipe("io.liftpass.LiftpassVersionMetric", 4);
        setNumberPipe("io.liftpass.LiftpassDeviceTelephoneMetricMetric", 12);
        setNumberPipe("io.liftpass.LiftpassTimezoneMetric", 13);
        setNumberPipe("io.liftpass.LiftpassCurrency1Metric", 14);
        setNumberPipe("io.liftpass.TotalDollarsSpentMetric", 15);
        setNumberPipe("io.liftpass.LiftpassSessionsCountMetric", 16);
        setNumberPipe("io.liftpass.TotalPlayTimeMetric", 17);
        setNumberPipe("io.liftpass.LiftpassTotalVirtualPurchasesMetric", 18);
        setNumberPipe("io.liftpass.LiftpassTotalIAPPurchasesMetric", 19);

        // Slot 5 receives the version string once, at construction.
        updateStringMetric( 5, GondolaVersion );


    } // End Constructor


    /**
     * Returns the singleton's instance.
     *
     * @return An instance of GondolaCTR2, or null if it has not been initialized yet.
     */
    public static GondolaCTR2 getInstance() {
        // Before getInstance(Activity) has run, this logs an error and returns null, so callers
        // must check the result.
        if(GondolaInstance == null) {
            Log.e("Liftpass", "Gondola.getInstance(Activity) must be called to initialize SDK.");
        }
        return GondolaInstance;
    }


    /**
     * Returns the singleton's instance, creating it with the given Activity on the first call.
     *
     * @param activityReference A reference to the current Activity.
     * @return An instance of GondolaCTR2.
     */
    public static GondolaCTR2 getInstance(Activity activityReference) {
        // The Activity is used only on the first call. Later calls return the existing instance
        // and ignore their argument.
        if(GondolaInstance == null) {
            GondolaInstance = new GondolaCTR2(activityReference);
        }
        return GondolaInstance;
    }


    /**
     * Use this method to let metrics know that this player has unlocked an additional gate.
     */
    public void additionalGateUnlocked()	{
        incrementNumberMetric(30);
    }
    /**
     * Use this method to let metrics know that this player has unlocked a general gate.
     */
    public void generalGateUnlocked()	{
        incrementNumberMetric(29);
    }
    /**
     * Returns the price for a given virtual good. <i>If a virtual good does not have a price set, the method logs an error and returns zero.</i>
     * @param virtualGoodId  Your virtual good ID.
     * @return The price for the good.
     */
    public int getPriceForVirtualGood(String virtualGoodId)	{
        // A missing price returns 0, which callers cannot tell apart from a price that really is
        // 0.
        if(hasPricesForGood(virtualGoodId)) {
            // Currency1 is cast to int, so a fractional amount such as 2.9 would become 2.
            return (int) getPrice(virtualGoodId).getCurrency1();
        } else {
            Log.e("Liftpass", "Price for virtual good "+virtualGoodId+" has no price set.");
            return 0;
        }
    }
    /**
     * Returns the reward for a given in-app purchase. <i>If an in-app purchase does not have a reward set, the method logs an error and returns zero.</i>
     * @param inAppPurchaseId   The in-app purchase ID.
     */
    public int getRewardForIAP(String inAppPurchaseId)	{
        if(hasRewardForGood(inAppPurchaseId)) {
            // A missing reward returns 0, just as a missing price does above. The same int cast
            // applies to the value.
            return (int) getReward(inAppPurchaseId).getCurrency1();
        } else {
            Log.e("Liftpass", "Reward for in-app purchase "+inAppPurchaseId+" has no price set.");
            return 0;
        }
    }
    /**
     * Query <i>Gondola</i>'s current version.
     * @return a string of the current version. 
     */
    public String getVersion()	{
        return GondolaVersion;
    }
    /**
     * Use this method to let metrics know that this player has used <i>quantity</i> balloons.
     * @param quantity The amount of balloons used.
     */
    public void incrementBalloonsUsed(int quantity)	{
        incrementNumberMetric(27, quantity);
    }
    /**
     * Use this method to let metrics know that this player has used <i>quantity</i> bombs.
     * @param quantity The amount of bombs used.
     */
    public void incrementBombsUsed(int quantity)	{
        incrementNumberMetric(25, quantity);
    }
    /**
     * Use this method to let metrics know that this player has used <i>quantity</i> hints.
     * @param quantity The amount of hints used.
     */
    public void incrementHintsUsed(int quantity)	{
        incrementNumberMetric(24, quantity);
    }
    /**
     * Use this method to let metrics know that this player has earned <i>quantity</i> coins organically (outside of dollar spending).
     * @param quantity  The amount of coins earned.
     */
    public void incrementOrganicallyEarnedCoins(int quantity)	{
        incrementNumberMetric(20, quantity);
    }
    /**
     * Use this method to let metrics know that this player has used <i>quantity</i> teleports.
     * @param quantity The amount of teleports used.
     */
    public void incrementTeleportsUsed(int quantity)	{
        incrementNumberMetric(26, quantity);
    }
    /**
     * Use this method to let metrics know that this player has lost this level.
     */
    public void levelLost()	{
        incrementNumberMetric(23);
    }
    /**
     * Use this method to let metrics know that this player has won this level.
     */
    public void levelWon()	{
        incrementNumberMetric(22);
    }
    /**
     * Call this method when a player successfully finishes a level for the very first time.
     */
    public void newGeneralLevelWon()	{
        incrementNumberMetric(21);
    }
    /**
     * Sends the saved game value to the metrics server as a string metric.
     * @param currentCustomSlotValue   The value you will send.
     */
    public void switchingToSavedGame(String currentCustomSlotValue)	{
        // Slot 6 is overwritten with the given value each time this is called. Nothing is
        // accumulated.
        updateStringMetric(6, currentCustomSlotValue);
    }
    /**
     * Use this method to tally the total amount of video ads viewed. <i>The metric is incremented by 1 each time this method is called.</i>
     */
    public void videoAdWatched()	{
        incrementNumberMetric(28);
    }

}
