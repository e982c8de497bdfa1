/*
 * Connects the game's native code to Google Play Games sign-in, achievements, leaderboards and the
 * capture overlay. Public calls check signedIn, then post the service request to the UI thread
 * with runOnUiThread. Results and state changes reach native code through
 * GLSurfaceView.queueEvent, which runs them on the GL thread. A local achievement list, guarded by
 * achievementsLock, is rebuilt from loaded results and kept in step with reports. Sign-in goes
 * through ClientConnector, which calls back onSignInSucceeded or onSignInFailed; the owner must
 * forward onStart, onStop and onActivityResult to it.
 */
package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.m;
import com.google.android.gms.games.e_2;
import com.google.android.gms.games.j.k;
import com.zf.LifecycleListener;
import com.zf.ScreenRecorderListener;
import com.zf.logging.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ZGooglePlayServices implements k.c, LifecycleListener, ScreenRecorderListener,
        ClientConnector.SignInCallbacks, GameServices {
    public static String TAG = "ZGooglePlayServices";

    public native void nativeUpdateAchievement(ZAchievement achievement);

    public native void nativeScorerSignedIn();

    public native void nativeScorerSignedOut();

    public native void nativeScreenRecorderStateChanged(int state);

    // Request code for the achievements and leaderboards screens
    private final int RC_REQUEST = 5001;

    private Activity mainActivity = null;
    private GLSurfaceView view = null;
    /**
     * signedIn, working and skipCancelResolution are volatile because they are set in callbacks
     * and UI-thread runnables and read by callers on other threads.
     */
    private volatile boolean signedIn = false;
    private volatile boolean working = false;
    private volatile boolean skipCancelResolution = false;
    /**
     * Stays -1 until the first overlay state arrives, and isScreenRecorderActive treats -1 as
     * inactive.
     */
    private volatile int screenRecorderState = -1;
    /**
     * Every read and write of this list happens while holding achievementsLock, including the
     * timed attempt in getLockedAchievementsCount.
     */
    private final ArrayList<ZAchievement> achievements = new ArrayList<ZAchievement>();
    private final Lock achievementsLock = new ReentrantLock();
    /**
     * Filled only by getStringResourceByName. idToName lets loadAchievements turn a service ID
     * back into the resource name, so an achievement not looked up this session gets an empty
     * name.
     */
    private final Map<String, String> nameToId = new ConcurrentHashMap<String, String>();
    private final Map<String, String> idToName = new ConcurrentHashMap<String, String>();
    private ClientConnector mHelper;

    public ZGooglePlayServices(Activity activity, int apiVersion, GLSurfaceView view) {
        mainActivity = activity;
        this.view = view;
        // apiVersion goes straight to ClientConnector; the two-argument constructor passes 1.
        mHelper = new ClientConnector(mainActivity, apiVersion);
        // The comparison of two equal literals is false, so debug logging is turned off.
        mHelper.enableDebugLog(!"release".equals("release"));
        mHelper.setPlusApiOptions(((com.google.android.gms.plus.c.a) null).a().a());
        // setup(this) makes this object the receiver of onSignInSucceeded and onSignInFailed.
        mHelper.setup(this);
        // The helper is given a limit of zero. Sign-in in this class is started through
        // beginUserInitiatedSignIn.
        mHelper.setMaxAutoSignInAttempts(0);
    }

    public ZGooglePlayServices(Activity activity, GLSurfaceView view) {
        this(activity, 1, view);
    }

    private void clearAchievementsData() {
        achievementsLock.lock();
        try {
            achievements.clear();
        } finally {
            achievementsLock.unlock();
        }
    }

    /**
     * Looks up a string resource whose name is the given text; a resId of 0 means there is none.
     * In that case the empty string returned is how callers detect an unknown ID. A found value is
     * recorded in both maps so that later loads can map it back to the name.
     */
    private String getStringResourceByName(String name) {
        String packageName = mainActivity.getPackageName();
        int resId = mainActivity.getResources().getIdentifier(name, "string", packageName);
        String id;
        if (resId == 0) {
            id = "";
        } else {
            id = mainActivity.getString(resId);
            nameToId.put(name, id);
            idToName.put(id, name);
        }
        return id;
    }

    /**
     * Shared by the report methods. When result.a().h() is 0, it reloads the list with
     * forceUpdate, which pushes every named entry to native code.
     */
    private final m<com.google.android.gms.games.a.f.b> loadAchievementsCallback =
            new m<com.google.android.gms.games.a.f.b>() {
                @Override
                public void b(com.google.android.gms.games.a.f.b result) {
                    if (result.a().h() == 0)
                        loadAchievements(true);
                }
            };


    /**
     * Runs the native update on the GL thread, passing the captured achievement object.
     */
    private void invokeUpdateAchievement(final ZAchievement achievement) {
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeUpdateAchievement(achievement);
            }
        });
    }

    /**
     * Builds the result callback first, then issues the request from the UI thread. The callback
     * itself runs when the service answers.
     */
    private void loadAchievements(final boolean forceUpdate) {
        final m<com.google.android.gms.games.a.f.a> callback = new m<com.google.android.gms.games.a.f.a>() {
            @Override
            public void b(com.google.android.gms.games.a.f.a result) {
                // On a non-zero value the result is released and the local list is left as it was.
                if (result.a().h() != 0) {
                    Log.i(TAG, "unable to load achievements");
                    result.b();
                    return;
                }

                com.google.android.gms.games.a.b achievementsBuffer = result.c();
                final int length;
                try {
                    achievementsLock.lock();
                    try {
                        // The list is rebuilt from scratch, so entries added by updateAchievement
                        // since the last load are replaced.
                        achievements.clear();
                        length = achievementsBuffer.a();
                        for (int i = 0; i < length; i++) {
                            com.google.android.gms.games.a.a achievement = achievementsBuffer.b(i);
                            String id = achievement.c();
                            String name = idToName.containsKey(id) ? idToName.get(id) : "";
                            int state = achievement.l();
                            int currentSteps = 0;
                            // Steps are read only when d() is 1; for any other value currentSteps
                            // stays 0.
                            if (achievement.d() == 1) {
                                currentSteps = achievement.m();
                            }
                            achievements.add(new ZAchievement(name,
                                    state == 0, currentSteps)
                            );
                        }
                        // Entries with an empty name, whose ID was not looked up this session,
                        // stay in the list but are not sent to native code.
                        if (forceUpdate) {
                            for (ZAchievement achievement : achievements) {
                                if (achievement.getName().length() > 0) {
                                    invokeUpdateAchievement(achievement);
                                }
                            }
                        }
                    } finally {
                        achievementsLock.unlock();
                    }
                } finally {
                    // The buffer and the result are released in an outer finally, after the lock
                    // has been released, even if the loop throws.
                    achievementsBuffer.c();
                    result.b();
                }
            }
        };


        // Exceptions while issuing the request are only logged, and the local list is not touched
        // here.
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    e_2.i
                            .a(getApiClient(), false)
                            .a(callback);
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to loadAchievements");
                }
            }
        });
    }

    /**
     * Called on the UI thread, from signInButtonPressed and from service requests that threw.
     * Local state is reset whether or not the helper's sign-out succeeded.
     */
    private void signOut() {
        Logger.d(TAG, "signInButtonPressed, before signOut");
        try {
            mHelper.signOut();
        } catch (Exception e) {
            Logger.e(TAG, "signOutButtonPressed()", e);
            // Sign-out failed; reconnect the client instead.
            mHelper.reconnectClient();
        }
        signedIn = false;
        clearAchievementsData();
        // Native code hears of the sign-out on the GL thread, after the flag and the list have
        // been cleared.
        view.queueEvent(new Runnable() {
            public void run() {
                Logger.i(TAG, "before nativeScorerSignedOut");
                nativeScorerSignedOut();
            }
        });
    }

    /**
     * Replaces the first entry with the same name, or simply appends when none matches. It then
     * notifies native code while still holding the lock.
     */
    private void updateAchievement(final ZAchievement achievement) {
        achievementsLock.lock();
        try {
            for (int i = 0; i < achievements.size(); i++) {
                if (achievements.get(i).getName().equals(achievement.getName())) {
                    achievements.remove(i);
                    break;
                }
            }
            achievements.add(achievement);
            invokeUpdateAchievement(achievement);
        } finally {
            achievementsLock.unlock();
        }
    }


    @Override
    public void addScreenRecorder() {
        if (signedIn && !isScreenRecorderActive() && isScreenRecorderAvailable()) {
            Intent i = e_2.w.b(getApiClient());
            mainActivity.startActivityForResult(i, 9002);
        }
    }

    @Override
    public boolean isScreenRecorderActive() {
        // States 1, 2 and 3 count as active; -1 and any other value do not.
        return screenRecorderState == 1 ||
                screenRecorderState == 2 ||
                screenRecorderState == 3;
    }

    @Override
    public boolean areAchievementNotificationsDisabled() {
        return false;
    }

    @Override
    public boolean isScreenRecorderAvailable() {
        // signedIn is tested first, so the client is not queried while signed out; API level 21
        // (Lollipop) is also required.
        return signedIn
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && e_2.w.d(getApiClient());
    }

    @Override
    public boolean isSignInButtonNeeded() {
        return true;
    }

    @Override
    public boolean isPlayerLoggedIn() {
        return signedIn;
    }

    @Override
    public boolean isIncremental() {
        return true;
    }

    @Override
    public boolean isPercentTypeAvailable() {
        return false;
    }

    @Override
    public void disableAchievementNotifications() {
    }

    @Override
    public boolean isSyncModeAvailable() {
        return false;
    }

    protected void beginUserInitiatedSignIn() {
        Logger.d(TAG, "signInButtonPressed, before signIn");
        // working is set before the helper call, so further presses are ignored until
        // onSignInSucceeded or onSignInFailed clears it.
        working = true;
        mHelper.beginUserInitiatedSignIn();
    }

    @Override
    public void signInButtonPressed() {
        // A press acts as a toggle: it is ignored during sign-in, signs out when signed in, and
        // otherwise starts sign-in. Both actions run on the UI thread.
        if (working) {
            Logger.d(TAG, "signInButtonPressed, working");
        } else if (signedIn) {
            Runnable r = new Runnable() {
                public void run() {
                    signOut();
                }
            };
            mainActivity.runOnUiThread(r);
        } else {
            Runnable r = new Runnable() {
                public void run() {
                    beginUserInitiatedSignIn();
                }
            };
            mainActivity.runOnUiThread(r);
        }
    }

    @Override
    public boolean reportAchievementUnlock(String achievementID) {
        boolean res = false;
        if (signedIn) {
            // The resource name is the text after the last dot, so "com.game.first_win" gives
            // "first_win". With no dot, lastIndexOf returns -1, so the whole ID is used.
            String name = achievementID.substring(achievementID.lastIndexOf('.') + 1);
            final String resourceId = getStringResourceByName(name);
            if (resourceId.length() == 0) {
                Logger.e(TAG, "Wrong achievement ID, " + name);
            } else {
                Runnable r = new Runnable() {
                    public void run() {
                        Logger.i(TAG, "updateAchievement");
                        try {
                            e_2.i.d(getApiClient(), resourceId)
                                    .a(loadAchievementsCallback);
                        } catch (Exception e) {
                            signOut();
                        }
                    }
                };
                mainActivity.runOnUiThread(r);
                // True means the request was queued, not that the service accepted it. An
                // exception while issuing it signs the player out.
                res = true;
            }
        }
        return res;
    }

    @Override
    public boolean reportAchievementValue(String achievementID, int value) {
        boolean res = false;
        if (signedIn) {
            String name = achievementID.substring(achievementID.lastIndexOf('.') + 1);
            final String resourceId = getStringResourceByName(name);
            if (resourceId.length() == 0) {
                Logger.e(TAG, "Wrong achievement ID, " + name);
            } else {
                Runnable r = new Runnable() {
                    public void run() {
                        Logger.i(TAG, "updateAchievement, " + name);
                        try {
                            // value is passed to e_2.i.b unchanged. Unlike the unlock path, a
                            // failure here is only logged and the player stays signed in.
                            e_2.i
                                    .b(getApiClient(), resourceId, value)
                                    .a(loadAchievementsCallback);
                        } catch (Exception e) {
                            Logger.e(TAG, "Failed to increment achievement \"" + name + "\" by " + value);
                        }
                    }
                };
                mainActivity.runOnUiThread(r);
                res = true;
            }
        }
        return res;
    }

    @Override
    public boolean reportAchievementPercent(String achievementID, double percent) {
        boolean res = false;
        if (signedIn) {
            String name = achievementID.substring(achievementID.lastIndexOf('.') + 1);
            final String resourceId = getStringResourceByName(name);
            if (resourceId.length() == 0) {
                Logger.e(TAG, "Wrong achievement ID, " + name);
            } else {
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            // The current list is fetched first, because the percentage must be
                            // compared with the achievement's stored progress before anything is
                            // sent.
                            m<com.google.android.gms.games.a.f.a> callback =
                                    new m<com.google.android.gms.games.a.f.a>() {
                                        @Override
                                        public void b(com.google.android.gms.games.a.f.a result) {
                                            com.google.android.gms.games.a.b achievementsBuffer = null;
                                            try {
                                                if (result.a().h() == 0) {
                                                    achievementsBuffer = result.c();
                                                    for (com.google.android.gms.games.a.a achievement : achievementsBuffer) {
                                                        // Only the first entry whose ID equals the resource
                                                        // ID is handled; the break ends the search.
                                                        if (achievement.c().equals(resourceId)) {
                                                            if (achievement.l() != 0) {
                                                                if (achievement.d() == 0) {
                                                                    // When d() is 0 there are no steps, so a percentage
                                                                    // can only unlock the achievement, and only when it
                                                                    // is above 99.9.
                                                                    if (percent > 99.9) {
                                                                        e_2.i.d(getApiClient(), resourceId).a(loadAchievementsCallback);
                                                                        Logger.i(TAG, "unlocking achievement "+resourceId);
                                                                    }
                                                                    else {
                                                                        Logger.i(TAG, "standard achievement "+resourceId+" can not be unlocked by "+Double.toString(percent)+" percent");
                                                                    }
                                                                } else {
                                                                    double steps = achievement.m();
                                                                    // Progress is turned into steps. With i() at 50 and
                                                                    // 10 steps, completed is 20, and a report of 50
                                                                    // gives a delta of round(30 × 50 / 100) = 15 steps.
                                                                    double completed = 100.0 * steps / achievement.i();
                                                                    if (completed < percent) {
                                                                        long delta = Math.round((percent - completed) * achievement.i() / 100.0);
                                                                        // A difference that rounds to 0 steps sends nothing.
                                                                        if (delta > 0) {
                                                                            Logger.i(TAG, "updating achievement " + resourceId +
                                                                                    " (" + Double.toString(steps) + " steps)" +
                                                                                    " by " + Double.toString(delta) + "steps");
                                                                            e_2.i
                                                                                    .b(getApiClient(), resourceId, (int) delta)
                                                                                    .a(loadAchievementsCallback);
                                                                        }
                                                                    } else {
                                                                        // When stored progress already meets the report,
                                                                        // nothing is sent and only the local entry is
                                                                        // refreshed with the current steps.
                                                                        updateAchievement(new ZAchievement(name, false, (int) steps));
                                                                    }
                                                                }
                                                            } else {
                                                                // When l() is 0, no request is sent and the local
                                                                // entry is stored with true and 1.0F.
                                                                updateAchievement(new ZAchievement(name, true, 1.0F));
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Logger.e(TAG, "Failed to reportAchievementPercent");
                                            } finally {
                                                // The buffer and the result are released whatever the
                                                // status, even if the loop throws.
                                                if (achievementsBuffer != null)
                                                    achievementsBuffer.c();
                                                result.b();
                                            }
                                        }
                                    };
                            e_2.i.a(getApiClient(), false).a(callback);
                        } catch (Exception e) {
                            Logger.e(TAG, "Failed to reportAchievementPercent");
                        }
                    }
                };
                mainActivity.runOnUiThread(r);
                res = true;
            }
        }
        return res;
    }


    @Override
    public void resetAchievements() {}

    /**
     * The report runs on the UI thread, and an exception while submitting signs the player out.
     * There is no return value to show success.
     */
    @Override
    public void reportScoreForCategory(int score, String leaderboardID) {
        if (signedIn) {
            String name = leaderboardID.substring(leaderboardID.lastIndexOf('.') + 1);
            final String resourceId = getStringResourceByName(name);
            if (resourceId.length() == 0) {
                Logger.e(TAG, "Wrong leaderboard ID, " + leaderboardID);
            } else {
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            e_2.l.a(getApiClient(),
                                    resourceId, score);
                        } catch (Exception e) {
                            signOut();
                        }
                    }
                };
                mainActivity.runOnUiThread(r);
            }
        }
    }

    @Override
    public void showAchievementsView() {
        // Both view methods use RC_REQUEST, so onActivityResult handles their results the same
        // way.
        if (!signedIn) {
            Logger.e(TAG, "showAchievements error, not signed in");
            return;
        }
        Runnable r = new Runnable() {
            public void run() {
                try {
                    mainActivity.startActivityForResult(
                            e_2.i.a(getApiClient()),
                            RC_REQUEST);
                } catch (Exception e) {
                    signOut();
                }
            }
        };
        mainActivity.runOnUiThread(r);
    }

    @Override
    public void showLeaderboardsView() {
        if (!signedIn) {
            Logger.e(TAG, "showAchievements error, not signed in");
            return;
        }
        Runnable r = new Runnable() {
            public void run() {
                try {
                    mainActivity.startActivityForResult(
                            e_2.l.a(getApiClient()),
                            RC_REQUEST);
                } catch (Exception e) {
                    signOut();
                }
            }
        };
        mainActivity.runOnUiThread(r);
    }

    @Override
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        // This branch consumes a cancel of request 9001 that arrives after onStop set
        // skipCancelResolution during sign-in. It clears expectingResolution and does not forward
        // the result to the helper. It is the only branch that returns true.
        if (skipCancelResolution
                && working
                && requestCode == 9001
                && responseCode == Activity.RESULT_CANCELED) {
            Logger.i(TAG, "skipCancelResolution");
            skipCancelResolution = false;
            mHelper.expectingResolution = false;
        } else if (requestCode == RC_REQUEST && responseCode == 10001) {
            mHelper.reconnectClient();
            signedIn = false;
            clearAchievementsData();
            view.queueEvent(new Runnable() {
                public void run() {
                    nativeScorerSignedOut();
                }
            });

            return false;
        } else {
            mHelper.onActivityResult(requestCode, responseCode, intent);

            return false;
        }

        return true;
    }


    @Override
    public void zOnResume() {
        // Android delivers onActivityResult before onResume, so clearing the flag here limits the
        // skip to results that arrive while the activity was stopped.
        skipCancelResolution = false;
    }


    @Override
    public void zOnPause() {
    }

    @Override
    public void zOnDestroy() {
    }

    @Override
    public void onCaptureOverlayStateChanged(int state) {
        screenRecorderState = state;
        view.queueEvent(new Runnable() {
            public void run() {
                // The field is read when the GL thread runs this, not when it is queued, so a
                // newer state may be passed.
                nativeScreenRecorderStateChanged(screenRecorderState);
            }
        });
    }

    @Override
    public void onSignInFailed() {
        // A failed sign-in leaves the achievement list as it was.
        Logger.d(TAG, "onSignInFailed");
        signedIn = false;
        working = false;
        view.queueEvent(new Runnable() {
            public void run() {
                nativeScorerSignedOut();
            }
        });
    }

    @Override
    public void onSignInSucceeded() {
        Logger.d(TAG, "onSignInSucceeded");
        // The list reload and native updates happen on every success. The steps below run only on
        // the change from signed out to signed in.
        loadAchievements(true);
        working = false;

        if (!signedIn) {
            signedIn = true;
            e_2.w.a(getApiClient(), this);
            e_2.w.a(getApiClient(), 0).a(new m<k.a>() {
                @Override
                public void b(k.a result) {
                    // When result.b() is false, the recorded state is set to 1, which
                    // isScreenRecorderActive counts as active.
                    if (!result.b()) {
                        screenRecorderState = 1;
                    }
                }
            });
            view.queueEvent(new Runnable() {
                public void run() {
                    Logger.i(TAG, "before nativeScorerSignedIn");
                    nativeScorerSignedIn();
                }
            });

        }
    }

    public void onStart() {
        mHelper.onStart(mainActivity);
    }

    /**
     * If the activity stops while sign-in is in progress, a cancel that follows is marked to be
     * skipped by onActivityResult.
     */
    public void onStop() {
        mHelper.onStop();
        if (working) {
            skipCancelResolution = true;
        }
    }

    protected GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    public ClientConnector getServicesHelper() {
        return mHelper;
    }

    @Override
    public String playerId() {
        return e_2.q.a(getApiClient());
    }

    @Override
    public int getLockedAchievementsCount() {
        try {
            // Waits up to 500 ms for the lock. It returns -1 if the lock is not obtained, the list
            // is empty, or the wait is interrupted.
            if (achievementsLock.tryLock(500, TimeUnit.MILLISECONDS)) {
                try {
                    if (achievements.size() > 0) {
                        int count = 0;
                        for (ZAchievement achievement : achievements) {
                            // Counts entries whose isUnlocked is false, so three entries with one
                            // unlocked give 2.
                            count = (achievement.isUnlocked() ? count : count + 1);
                        }
                        return count;
                    }
                } finally {
                    achievementsLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
