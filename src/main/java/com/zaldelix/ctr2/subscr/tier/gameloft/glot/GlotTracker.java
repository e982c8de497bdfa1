/*
 * Posts session events to the GLOT server as JSON, one blocking HTTP request per event on the
 * caller's thread. create checks that a client id and a server are present and builds a tracker
 * whose fields never change; trackEvent and trackAlphaEvent differ only in the alpha flag they
 * send. Each event carries the tracker's identity fields plus the event id and its parameters as a
 * JSON array. Every failure is logged and swallowed, so callers never learn whether an event
 * arrived.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.glot;

import android.text.TextUtils;

import com.zaldelix.ctr2.subscr.tier.gameloft.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Sends session events to the GLOT server as JSON over HTTP, on the calling thread.
 */
public class GlotTracker {
    private static final String TAG = "GlotTracker";

    private final String clientId;
    private final String igpCode;
    private final String gameVersion;
    private final String server;
    private final String source;
    private final String service;
    private final String partnerId;

    private GlotTracker(String clientId, String igpCode, String gameVersion, String server, String source,
                        String service, String partnerId) {
        this.clientId = clientId;
        this.igpCode = igpCode;
        this.gameVersion = gameVersion;
        this.server = server;
        this.source = source;
        this.service = service;
        this.partnerId = partnerId;
    }

    public static GlotTracker create(String clientId, String igpCode, String gameVersion, String server, String source) {
        // The short form sends an empty service and partner id.
        return create(clientId, igpCode, gameVersion, server, source, "", "");
    }

    /**
     * Returns null without a client id or a server address, since nothing can be tracked then.
     */
    public static GlotTracker create(String clientId, String igpCode, String gameVersion, String server, String source,
                                     String service, String partnerId) {
        // TextUtils.isEmpty treats null and "" alike, so a config key that WrapperConfig reads as
        // "" also yields null here.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(server)) {
            Logger.warn(TAG, "No client id or GLOT server: nothing is tracked");
            return null;
        }
        return new GlotTracker(clientId, igpCode, gameVersion, server, source, service, partnerId);
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public void trackEvent(int eventId, Object[] params) {
        send(eventId, params, false);
    }

    public void trackAlphaEvent(int eventId, Object[] params) {
        send(eventId, params, true);
    }

    /**
     * Both lifecycle hooks only log; nothing is sent on pause or resume.
     */
    public void onGamePaused() {
        Logger.debug(TAG, "Game paused");
    }

    public void onGameResumed() {
        Logger.debug(TAG, "Game resumed");
    }

    private void send(int eventId, Object[] params, boolean alpha) {
        try {
            // Params go out in the order the caller built them, as one JSON array.
            JSONObject event = new JSONObject()
                    .put("clientId", clientId)
                    .put("igpCode", igpCode)
                    .put("gameVersion", gameVersion)
                    .put("source", source)
                    .put("service", service)
                    .put("partnerId", partnerId)
                    .put("alpha", alpha)
                    .put("eventId", eventId)
                    .put("params", new JSONArray(Arrays.asList(params)));
            // server is used as the whole endpoint URL; a malformed value throws here and lands in
            // the catch.
            HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            // Connecting and reading are each limited to ten seconds, which bounds how long the
            // calling thread waits on each step.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // Try-with-resources closes the stream, so the body is complete before the response is
            // read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(event.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status counts as sent; only exceptions reach the catch, so a 500 answer is
            // logged the same way as a 200.
            int code = connection.getResponseCode();
            connection.disconnect();
            Logger.debug(TAG, "Event " + eventId + " sent, HTTP " + code + ": " + event);
        } catch (Exception e) {
            // Catching Exception covers JSON, URL and I/O failures alike; none of them reaches the
            // caller.
            Logger.warn(TAG, "Event " + eventId + " not sent: " + e);
        }
    }
}
