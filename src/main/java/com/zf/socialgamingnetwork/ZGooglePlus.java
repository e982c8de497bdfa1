/*
 * Bridges Google+ person lookups on a shared API client to native code. The constructor registers
 * connection callbacks on that client; on the Bundle callback, the local person (if any) is sent
 * to native code and a friends load starts, while loadPerson requests one person by id. Load
 * results are turned into Player or LocalPlayer values and passed to native static methods through
 * surfaceView.queueEvent, so native code runs on the GL thread, not the thread that delivered the
 * result. A failed single-person load is reported to onLoadError with the requested id;
 * friends-list failures are only logged.
 */
package com.zf.socialgamingnetwork;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.l;
import com.google.android.gms.common.api.m;
import com.google.android.gms.common.g;
import com.zf.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class ZGooglePlus {

    private static final String TAG = "ZGooglePlus";
    private final GLSurfaceView surfaceView;
    private final ClientConnector gameClient;

    /**
     * Registered on the API client in the constructor. The int overload is empty; the Bundle
     * overload starts the person and friends loads.
     */
    private GoogleApiClient.b connectionCallbacks = new GoogleApiClient.b() {
        @Override
        public void a(int cause) {
            //TODO: Handle connection suspension
        }

        @Override
        public void a(Bundle connectionHint) {
            // If this returns null, native code gets no local player, but the friends request
            // below is still made.
            com.google.android.gms.plus.a.a.a localPerson = com.google.android.gms.plus.c.f.a(gameClient.getApiClient());
            if (localPerson != null) {
                invokeOnLocalPlayerReceived(surfaceView, new LocalPlayer(localPerson));
            }
            // The friends result arrives in FriendsLoadCallback.b, which captures the same
            // surfaceView.
            com.google.android.gms.plus.c.f.a(gameClient.getApiClient() , (String) null).a(new FriendsLoadCallback(surfaceView));
        }
    };
    private int playServicesStatus;

    /**
     * GLSurfaceView.queueEvent runs the runnable later on the render thread, so the player is
     * captured as a final variable rather than handled at once.
     */
    private static void invokeOnLocalPlayerReceived(GLSurfaceView surfaceView, final LocalPlayer player) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "invokeOnLocalPlayerReceived");
                onLocalPlayerReceived(player);
            }
        });
    }

    /**
     * Within this class it is called only from the queued runnable, so it runs on the GL thread.
     */
    public static native void onLocalPlayerReceived(LocalPlayer player);

    private static void invokeOnPlayerReceived(GLSurfaceView surfaceView, final Player player) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "invokeOnPlayerReceived");
                onPlayerReceived(player);
            }
        });
    }

    public static native void onPlayerReceived(Player player);

    private static void invokeOnLoadError(GLSurfaceView surfaceView, final String errorId, final String errorReason) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "invokeOnLoadError");
                onLoadError(errorId, errorReason);
            }
        });
    }

    public static native void onLoadError(String errorId, String errorReason);

    /**
     * The iterator walks a list built in FriendsLoadCallback that nothing else references, so the
     * list does not change before the GL thread consumes it.
     */
    private static void invokeOnFriendsReceived(GLSurfaceView surfaceView, final Iterator<Player> friends) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "invokeOnFriendsReceived");
                onFriendsReceived(friends);
            }
        });
    }

    public static native void onFriendsReceived(Iterator<Player> friends);

    /**
     * Callbacks are registered even when the stored status is nonzero; an unavailable status is
     * only logged.
     */
    public ZGooglePlus(Context context, GLSurfaceView surfaceView, ClientConnector gameClient) {
        this.surfaceView = surfaceView;
        this.gameClient = gameClient;

        this.playServicesStatus = g.a(context);
        if (!isPlayServicesAvailable()) {
            Logger.log(TAG, "Google play services are unavailable");
        }
        gameClient.getApiClient().a(connectionCallbacks);
    }

    /**
     * The callback keeps playerId so that a failure can be reported against the id that was asked
     * for.
     */
    public void loadPerson(String playerId) {
        com.google.android.gms.plus.c.f.a(gameClient.getApiClient(), new String[]{playerId})
                .a(new PlayerLoadCallback(surfaceView, playerId));
    }

    // A status of 0 means the services are available
    private boolean isPlayServicesAvailable() {
        return playServicesStatus == 0;
    }

    public boolean isConnected() {
        return gameClient.getApiClient().h();
    }

    private static class FriendsLoadCallback implements m {

        private final GLSurfaceView surfaceView;

        public FriendsLoadCallback(GLSurfaceView surfaceView) {
            this.surfaceView = surfaceView;
        }

        @Override
        public void b(l people) {
            onFriendsLoaded((com.google.android.gms.plus.b.a) people);
        }

        public void onFriendsLoaded(com.google.android.gms.plus.b.a peopleData) {
            // The status code from the result chooses the branch; only 0 reads the person list.
            switch (peopleData.a().h()) {
                case 0: // success
                    com.google.android.gms.plus.a.a.b persons = peopleData.c();
                    try {
                        ArrayList<Player> extracted = new ArrayList<>();
                        // Every person is converted to a Player before the finally block calls
                        // persons.c(). That call also runs if a constructor throws, and then
                        // nothing is delivered.
                        for (com.google.android.gms.plus.a.a.a person : persons) {
                            extracted.add(new Player(person));
                        }
                        Log.d(TAG, extracted.toString());
                        invokeOnFriendsReceived(surfaceView, extracted.iterator());
                    } finally {
                        persons.c();
                    }
                    break;
                // On this path and the default path the native side gets no friends callback at
                // all, only a log entry.
                case 4: // sign in required
                    Log.e(TAG, "SIGN_IN_REQUIRED");
                    break;
                default:
                    Log.e(TAG, "Error when listing people: " + peopleData.a());
                    break;
            }
        }
    }

    private static class PlayerLoadCallback implements m {

        private final String personId;
        private final GLSurfaceView surfaceView;

        public PlayerLoadCallback(GLSurfaceView surfaceView, String id) {
            this.personId = id;
            this.surfaceView = surfaceView;
        }

        @Override
        public void b(l people) {
            onPeopleLoaded((com.google.android.gms.plus.b.a) people);
        }

        /**
         * success becomes true only when status is 0 and exactly one person is returned. Example:
         * status 0 with zero persons leaves reason empty and sends onLoadError(personId, "").
         */
        public void onPeopleLoaded(com.google.android.gms.plus.b.a peopleData) {
            boolean success = false;
            String reason = "";
            switch (peopleData.a().h()) {
                case 0: // success
                    com.google.android.gms.plus.a.a.b persons = peopleData.c();
                    try {
                        // A request for one id that returns two persons is treated as a failure,
                        // not as a match on the first.
                        if (persons.a() == 1) {
                            invokeOnPlayerReceived(surfaceView, new Player(persons.b(0)));
                            success = true;
                        }
                    } finally {
                        persons.c();
                    }
                    break;
                case 4: // sign in required
                    Log.e(TAG, "SIGN_IN_REQUIRED");
                    reason = "sign_in_required";
                    break;
                default:
                    Log.e(TAG, "Error when listing people: " + peopleData.a());
                    // The reason string comes from the status object's toString, so its format
                    // depends on that class.
                    reason = peopleData.a().toString();
                    break;
            }
            // Only one callback is sent per load: either onPlayerReceived from the success branch
            // or onLoadError here.
            if (!success) {
                invokeOnLoadError(surfaceView, personId, reason);
            }
        }
    }

    /**
     * Holds the id, display name and image URL read from a person when it was built. The fields
     * are final, and no setters exist.
     */
    static class Player {

        private final String id;
        private final String displayName;
        private final String imageUrl;

        public Player(com.google.android.gms.plus.a.a.a person) {
            this(person.w(), person.s(), extractImageUrl(person));
        }

        public Player(String id, String displayName, String imageUrl) {
            this.id = id;
            this.displayName = displayName;
            this.imageUrl = imageUrl;
        }

        /**
         * Returns null when the person has no image, so native code must accept a null imageUrl.
         */
        static String extractImageUrl(com.google.android.gms.plus.a.a.a person) {
            com.google.android.gms.plus.a.a.a.d image = person.y();
            return (image != null) ? image.e() : null;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    static class LocalPlayer extends Player {

        private final String nickname;
        private final String gender;

        public LocalPlayer(com.google.android.gms.plus.a.a.a person) {
            // Adds nickname and a gender string to the base Player fields, taken from the same
            // person object.
            this(person.w(), person.s(), extractImageUrl(person), person.i(), toGenderString(person));
        }

        public LocalPlayer(String id, String displayName, String imageUrl, String nickname, String gender) {
            super(id, displayName, imageUrl);
            this.nickname = nickname;
            this.gender = gender;
        }

        private static String toGenderString(com.google.android.gms.plus.a.a.a person) {
            int genderCode = person.u();
            // Codes map as 0 → "male" and 1 → "female"; any other value, for example 2 or -1,
            // gives "other".
            return (genderCode == 0) ? "male" : (genderCode == 1) ? "female" : "other";
        }

        public String getGender() {
            return gender;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
