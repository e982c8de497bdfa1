/*
 * Sends one session event to the GLOT server on whatever thread runs it. run passes the values
 * GlotService holds to send, which creates the tracker shared through CheckTimeReceiver.tracker on
 * first use and then picks one of two event shapes by the ALPHA-TRACKING flag. The flag is read
 * from the config at call time in both run and send.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.Tracking;

import com.zaldelix.ctr2.subscr.tier.gameloft.Logger;
import com.zaldelix.ctr2.subscr.tier.gameloft.app.AppState;
import com.zaldelix.ctr2.subscr.tier.gameloft.config.FeatureFlags;
import com.zaldelix.ctr2.subscr.tier.gameloft.config.GlotEvents;
import com.zaldelix.ctr2.subscr.tier.gameloft.glot.GlotEnvironment;
import com.zaldelix.ctr2.subscr.tier.gameloft.glot.GlotTracker;

import java.util.UUID;

/**
 * Sends the session event that GlotService read from its intent.
 */
public class GlotServiceWorker implements Runnable {
    private static final String TAG = "AYCE_GlotServiceWorker";
    private final GlotService service;

    public GlotServiceWorker(GlotService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // With alpha tracking the ayce version takes the wrapper version's place, and service
        // fills both the service and alphaService slots.
        send(service.clientId, service.igpCode, service.iType, service.purchaseId, service.playTime,
                FeatureFlags.isAlphaTracking() ? service.ayceVersion : service.wrapperVersion, service.wrapperConfigVersion,
                service.service, service.partnerId, service.service);
    }

    /**
     * Sends the event through CheckTimeReceiver's tracker the way its reports do on their direct
     * branch; the alpha event carries the reported version and alphaService.
     */
    static void send(String clientId, String igpCode, int iType, long purchaseId, int playTime, String version,
                     String wrapperConfigVersion, String service, String partnerId, String alphaService) {
        boolean alpha = FeatureFlags.isAlphaTracking();
        // The tracker is made once and kept in CheckTimeReceiver; the alpha tracker also gets
        // service and partner id with game version "0", the other gets "N/A" and source "mdc".
        if (CheckTimeReceiver.tracker == null) {
            CheckTimeReceiver.tracker = alpha
                    ? GlotTracker.create(clientId, igpCode, "0", GlotEnvironment.get(), "", service, partnerId)
                    : GlotTracker.create(clientId, igpCode, "N/A", GlotEnvironment.get(), "mdc");
        }
        GlotTracker tracker = CheckTimeReceiver.tracker;
        // create returns null without a client id or GLOT server, so the field stays null and
        // creation is tried again on the next send.
        if (tracker == null) {
            Logger.debug(TAG, "trackSession Can not get GLOT instance");
        } else if (alpha) {
            // The alpha event puts 10001 both in the event id and in params, with a timestamp in
            // seconds and a fresh random UUID for each event.
            tracker.trackAlphaEvent(10001, new Object[] {AppState.getTimestamp(), UUID.randomUUID().toString(), 10001,
                    String.valueOf(purchaseId), iType, version, playTime, "valid", "active", alphaService});
        } else {
            // The standard event reports the tracker's own game version, which is "N/A" when the
            // tracker was created here.
            tracker.trackEvent(GlotEvents.TRACK_SESSION, new Object[] {wrapperConfigVersion, "valid", iType, purchaseId,
                    tracker.getGameVersion(), "active", playTime, version});
        }
    }
}
