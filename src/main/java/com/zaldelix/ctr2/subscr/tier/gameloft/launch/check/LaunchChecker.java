/*
 * Asks the subscription server whether the configured client and purchase are subscribed, and
 * finishes the activity held in AppState when they are not. Callers take the Runnable from
 * getHandler and run it; each run starts a new thread for the blocking HTTP check, so the handler
 * can be run from the UI thread. The URL is built from SUBSCRIPTION-SERVER with clientId and
 * purchaseId as query parameters.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.launch.check;

import android.app.Activity;
import android.content.Context;

import com.zaldelix.ctr2.subscr.tier.gameloft.Logger;
import com.zaldelix.ctr2.subscr.tier.gameloft.app.AppState;
import com.zaldelix.ctr2.subscr.tier.gameloft.util.WrapperConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Checks with the subscription service (SUBSCRIPTION-SERVER) that a subscription stands behind the
 * launch. Only an HTTP 200 answer passes; a refused or failed check closes the game.
 */
public class LaunchChecker {
    private static final String TAG = "LaunchChecker";
    /**
     * Created eagerly; it holds no mutable state, so the one instance is shared as is.
     */
    private static final LaunchChecker instance = new LaunchChecker();

    public static LaunchChecker getInstance() {
        return instance;
    }

    /**
     * Runs the check on a thread of its own.
     */
    private final Runnable handler = new Runnable() {
        @Override
        public void run() {
            // A new thread for each run, since the network call blocks and Android throws on
            // network use from the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!isSubscribed())
                        closeGame();
                }
            }, TAG).start();
        }
    };

    public Runnable getHandler() {
        return handler;
    }

    private boolean isSubscribed() {
        WrapperConfig config = WrapperConfig.getInstance();
        try {
            // Both values are URL-encoded as UTF-8, and a missing key gives an empty parameter, as
            // in "?clientId=&purchaseId="; an empty SUBSCRIPTION-SERVER makes the URL malformed,
            // which is an IOException and so fails the check.
            URL url = new URL(config.getString("SUBSCRIPTION-SERVER")
                    + "?clientId=" + URLEncoder.encode(config.getClientId(), "UTF-8")
                    + "&purchaseId=" + URLEncoder.encode(config.getString("SHOP-PURCHASE-ID"), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // No request method is set, so this is a GET; getResponseCode sends it and blocks up
            // to the timeouts.
            int code = connection.getResponseCode();
            connection.disconnect();
            Logger.debug(TAG, "Subscription check: HTTP " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Logger.warn(TAG, "Subscription check failed: " + e);
            return false;
        }
    }

    /**
     * Does nothing when the stored context is not an Activity, null included; finish is posted to
     * the UI thread because this runs on the check thread.
     */
    private void closeGame() {
        Context context = AppState.getContext();
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            Logger.warn(TAG, "No subscription: closing the game");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }
}
