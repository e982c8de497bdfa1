/*
 * Sends session reports below API 26, where CheckTimeReceiver starts it with startService. Each
 * intent is handled on the IntentService background thread: config is initialized and the extras
 * are copied into fields, with the alpha fields copied only under alpha tracking. A
 * GlotServiceWorker thread is then started with this service and waited on. IntentService handles
 * queued intents one at a time and stops itself once none remain.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.Tracking;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.zaldelix.ctr2.subscr.tier.gameloft.Logger;
import com.zaldelix.ctr2.subscr.tier.gameloft.app.AppState;
import com.zaldelix.ctr2.subscr.tier.gameloft.config.FeatureFlags;
import com.zaldelix.ctr2.subscr.tier.gameloft.util.WrapperConfig;

public class GlotService extends IntentService {
    private static final String TAG = "AYCE_GlotService";
    /**
     * Upper bound, in milliseconds, on waiting for the worker thread.
     */
    private static final long TIMEOUT = 60000; //60*1000;

    /**
     * Fields live across intents on the same instance; when alpha tracking is off, the alpha-only
     * fields keep earlier values or their defaults.
     */
    long purchaseId = 0;
    int iType = 0;
    int playTime = 0;
    String wrapperVersion = "";
    String clientId = null;
    String igpCode = null;

    private Thread worker = null;
    private int ggi = 0;
    private int proId = 0;
    private String gameVersion = null;
    String partnerId = null;
    String operationId = null;
    String userId = null;
    String wrapperConfigVersion = null;
    String service = null;
    String ayceVersion = "";

    public GlotService() {
        super("GlotService");
        Log.d("PQT Debug", "start glot service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug(TAG, "GlotService onHandleIntent");
        if (!WrapperConfig.getInstance().isInitialized()) {
            WrapperConfig.getInstance().init(getApplicationContext());
        }

        if (FeatureFlags.isTrackingEnabled()) {
            purchaseId = intent.getLongExtra("purchaseId", 0);
            iType = intent.getIntExtra("iType", 0);
            playTime = intent.getIntExtra("playTime", 0);
            // This is the plain version key; alpha senders store the version under ayceVersion,
            // read below.
            wrapperVersion = intent.getStringExtra("wrapperVersion");
            clientId = intent.getStringExtra("clientId");
            igpCode = intent.getStringExtra("igpCode");
            wrapperConfigVersion = intent.getStringExtra("wrapperConfigVersion");

            if (FeatureFlags.isAlphaTracking()) {
                // Missing ints default to 0 and missing strings to null.
                ggi = intent.getIntExtra("ggi",0);
                proId = intent.getIntExtra("proId",0);
                gameVersion = intent.getStringExtra("gameVersion");
                partnerId = intent.getStringExtra("partnerID");
                operationId = intent.getStringExtra("operationID");
                userId = intent.getStringExtra("userID");
                service = intent.getStringExtra("service");
                ayceVersion = intent.getStringExtra("ayceVersion");
            }
            Logger.debug(TAG, "total playTime received: " + playTime + "s - iType: " + iType + " - wrapperVersion: " + wrapperVersion);
            if (AppState.getContext() == null){
                AppState.setContext(this);
            }

            Logger.debug(TAG, "setContext ");
            // onHandleIntent waits for the report, up to TIMEOUT, so the service does not stop
            // before it is sent.
            worker = new Thread(new GlotServiceWorker(this));
            worker.start();
            try {
                // If the worker needs more than 60 s, the method returns anyway and the worker
                // thread keeps running after onHandleIntent ends.
                worker.join(TIMEOUT);
            } catch (InterruptedException e) {
            }
        }
    }
}
