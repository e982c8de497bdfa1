/*
 * Runs as a broadcast receiver that tracks play sessions by polling. Each time it fires, it reads
 * the saved start and pause times from the GL_AYCE preferences. It uses AppState and the process
 * importance to decide whether the game was resumed, paused or closed, and updates those times. It
 * then hands a session report to GlotJobService on API 26 and above, or to GlotService on older
 * versions. While the app runs, it re-arms itself with a 5 second alarm to form the polling loop;
 * on close it clears both times and cancels the alarm. The static tracker is created lazily and
 * shared by all instances and both report methods.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.Tracking;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zaldelix.ctr2.subscr.tier.gameloft.Logger;
import com.zaldelix.ctr2.subscr.tier.gameloft.app.AppState;
import com.zaldelix.ctr2.subscr.tier.gameloft.config.ConfigVersion;
import com.zaldelix.ctr2.subscr.tier.gameloft.config.FeatureFlags;
import com.zaldelix.ctr2.subscr.tier.gameloft.config.GlotEvents;
import com.zaldelix.ctr2.subscr.tier.gameloft.glot.GlotEnvironment;
import com.zaldelix.ctr2.subscr.tier.gameloft.glot.GlotTracker;
import com.zaldelix.ctr2.subscr.tier.gameloft.launch.check.LaunchChecker;
import com.zaldelix.ctr2.subscr.tier.gameloft.util.PrefsEditor;
import com.zaldelix.ctr2.subscr.tier.gameloft.util.WrapperConfig;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class CheckTimeReceiver extends BroadcastReceiver {
    private static String TAG = CheckTimeReceiver.class.getSimpleName();
    /**
     * Play time in milliseconds reported for a pause or close when no start time was saved;
     * roundTime leaves 30000 unchanged, so it is sent as 30 s.
     */
    public static final long ROUND_INTERVAL = 30000;
    private static final String SHOP_IDENTIFIER = "3282:69723:1.0.0:android:shop";
    /**
     * Job IDs for reportAlphaSession come from this counter; it is static and not persisted, so it
     * starts again at 0 in each new process.
     */
    private static int jobIdCounter = 0;

    /**
     * The first create call that runs while this is null decides its settings, whether that is in
     * onReceive or in a report method.
     */
    public static GlotTracker tracker = null;
    /**
     * Refreshed from SUB-CLIENT-ID on every broadcast and passed as the service argument of alpha
     * reports.
     */
    private String subClientId = "";

    /**
     * Truncates to whole seconds, then snaps to a multiple of 30 s. For example, 47500 ms becomes
     * 47 s, which is 1 round plus a remainder of 17; 17 is above 10, so the result is 60 s,
     * returned as 60000. 38000 ms gives a remainder of 8 and drops to 30000, and anything under 11
     * s becomes 0.
     */
    private long roundTime(long milliseconds) {
        Logger.debug(TAG, "Before round:" + milliseconds);
        // round to second to check
        long rmSecond = milliseconds / 1000;
        // GLOT interval = 30 seconds
        long interval = 30;
        long round = rmSecond / interval;
        long remainder = rmSecond % interval;
        // interval / 3 is 10, so remainders 0 to 10 round down and 11 to 29 round up.
        if (remainder <= interval / 3) {
            round = round * interval;
        } else {
            round = (round + 1) * interval;
        }

        round = round * 1000;
        Logger.debug(TAG, "After round:" + round);
        return round;
    }

    /**
     * With report false it sends TRACK_SESSION directly through the shared tracker. With report
     * true, which every call in onReceive passes, it hands the values to GlotJobService or
     * GlotService. Play time comes in as milliseconds and goes out as whole seconds.
     */
    private void reportSession(Context context, int interaction, long playtime,
                               boolean report, String status, String subscriptionState) {
        String clientId = WrapperConfig.getInstance().getClientId();
        String igpCode = WrapperConfig.getInstance().getString("GAME-IGP-CODE");
        String purId = WrapperConfig.getInstance().getString("SHOP-PURCHASE-ID");
        String wrapperVersion = WrapperConfig.getInstance().getString("AYCE-WRAPPER-VERSION");
        int ggi = WrapperConfig.getInstance().getInt("GAME-GGI");
        int proId = WrapperConfig.getInstance().getInt("GAME-PRODUCT-ID");
        String gameVersion = WrapperConfig.getInstance().getString("MIDlet-Version");
        String partnerId = WrapperConfig.getInstance().getString("PARTNER-ID");
        String operationId = WrapperConfig.getInstance().getString("OPERATION-ID");
        String wrapperConfigVersion = ConfigVersion.get();
        if (TextUtils.isEmpty(partnerId) || partnerId.equals("0")) {
            Logger.warn(TAG, "PARTNER_ID: " + partnerId);
        }

        // Throws NumberFormatException if SHOP-PURCHASE-ID is not a plain number; called from
        // onReceive, that ends the step in its catch, after any preference writes already applied.
        long purchaseId = Long.parseLong(purId);
        // Dividing before the int cast turns 90000 ms into 90.
        int playTimeSeconds = (int) (playtime / 1000);
        if (!report) {
            if (tracker == null) {
                tracker = GlotTracker.create(clientId, igpCode, "N/A", GlotEnvironment.get(), "mdc");
            }

            if (tracker != null) {
                Logger.debug(TAG, "trackSession " + tracker.getGameVersion() + "ClientID: " + clientId + " IGPCode: "
                        + igpCode + "PurchaseId: " + purId + " Interaction: " + interaction + " timeSpent: " + playtime);

                tracker.trackEvent(GlotEvents.TRACK_SESSION,
                        new Object[] {
                                /* wrapperConfigVersion */ wrapperConfigVersion,
                                /* serviceStatus */ "valid",
                                /* iType */ interaction,
                                /* purchaseId */ purchaseId,
                                /* gameVersion */ tracker.getGameVersion(),
                                /* subscriptionStatus */ "active",
                                /* playTime */ playTimeSeconds,
                                /* wrapperVersion */ wrapperVersion});

                Logger.debug(TAG, "End trackSession");
            } else {
                Logger.debug(TAG,"trackSession Can not get GLOT instance");
            }

        } else {
            // Start GLOT service to forward
            Logger.debug(TAG,"Start report tracking");
            // Starting background services is restricted from API 26, so the report goes through
            // JobScheduler there; older versions start GlotService directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // Each job gets a fresh ID persisted in GL_AYCE, because scheduling with the ID of
                // a still pending job would replace that job and lose its report.
                int jobId = context.getSharedPreferences("GL_AYCE", Context.MODE_PRIVATE).getInt("JOB_ID_AYCE", 0) + 1;
                PrefsEditor.getInstance().put("JOB_ID_AYCE", jobId).apply();
                ComponentName serviceComponent = new ComponentName(context, GlotJobService.class);
                JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent);
                PersistableBundle bundle = new PersistableBundle();
                // These keys must match what GlotJobService reads when alpha tracking is off,
                // including wrapperVersion.
                bundle.putString("clientId", clientId);
                bundle.putString("igpCode", igpCode);
                bundle.putInt("iType", interaction);
                bundle.putLong("purchaseId", purchaseId);
                bundle.putInt("playTime", playTimeSeconds);
                bundle.putString("wrapperVersion", wrapperVersion);
                bundle.putString("wrapperConfigVersion", wrapperConfigVersion);
                builder.setExtras(bundle);
                // Together with the deadline below, the job runs no sooner than 0.5 s and no later
                // than 2 s after scheduling.
                builder.setMinimumLatency(500);
                builder.setOverrideDeadline(2000);
                Logger.debug(TAG,"Scheduling job");
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(builder.build());
            } else {
                // GlotService reads the same extra names.
                Intent intent = new Intent(context, GlotService.class);
                intent.putExtra("clientId", clientId);
                intent.putExtra("igpCode", igpCode);
                intent.putExtra("iType", interaction);
                intent.putExtra("purchaseId", purchaseId);
                intent.putExtra("playTime", playTimeSeconds);
                intent.putExtra("wrapperVersion", wrapperVersion);
                intent.putExtra("wrapperConfigVersion", wrapperConfigVersion);
                context.startService(intent);
            }
        }
    }

    /**
     * Works like reportSession but for alpha tracking. The direct path sends event 10001 with a
     * timestamp and a random event ID. The hand-off adds the game, partner, operation and user
     * fields. Being static, it uses the static tracker and job counter, and it receives the sub
     * client ID as service.
     */
    private static void reportAlphaSession(Context context, int interaction, long playtime,
                                    boolean report, String status, String subscriptionState, String service) {
        String clientId = WrapperConfig.getInstance().getClientId();
        String igpCode = WrapperConfig.getInstance().getString("GAME-IGP-CODE");
        String purId = WrapperConfig.getInstance().getString("SHOP-PURCHASE-ID");
        String wrapperVersion = WrapperConfig.getInstance().getString("AYCE-WRAPPER-VERSION");
        int ggi = WrapperConfig.getInstance().getInt("GAME-GGI");
        int proId = WrapperConfig.getInstance().getInt("GAME-PRODUCT-ID");
        String gameVersion = WrapperConfig.getInstance().getString("MIDlet-Version");
        String partnerId = WrapperConfig.getInstance().getString("PARTNER-ID");
        String operationId = WrapperConfig.getInstance().getString("OPERATION-ID");
        String userId = WrapperConfig.getInstance().getString("USER-ID");
        // An empty or "0" partner ID is replaced by "tim" for both the tracker and the hand-off.
        if (TextUtils.isEmpty(partnerId) || partnerId.equals("0")) {
            partnerId = "tim";
        }

        long purchaseId = Long.parseLong(purId);
        int playTimeSeconds = (int) (playtime / 1000);
        if (!report) {
            if (tracker == null) {
                tracker = GlotTracker.create(clientId, igpCode, "0", GlotEnvironment.get(), "", "alpha-tracking", partnerId);
            }
            if (tracker != null) {
                Logger.debug(TAG, "trackSession " + tracker.getGameVersion() + " ClientID: " + clientId + " IGPCode: "
                        + igpCode + "PurchaseId: " + purId + " Interaction: " + interaction + " timeSpent: " + playtime + "  operationID: " + operationId + "    userID: " + userId);

                // A new UUID per call gives each alpha event its own event ID.
                String uniqueKey = UUID.randomUUID().toString();
                Long timeStamp = AppState.getTimestamp();
                tracker.trackAlphaEvent(10001,
                        new Object[] {
                                /* time */ timeStamp,
                                /* eventId */ uniqueKey,
                                10001,
                                /* purIdentifierId */ purId,
                                interaction,
                                tracker.getGameVersion(),
                                playTimeSeconds,
                                "valid",
                                "active",
                                /* service */ service});
                Logger.debug(TAG, "End trackSession");
            } else {
                Logger.debug(TAG,"trackSession Can not get GLOT instance");
            }
        } else {
            // Start GLOT service to forward
            Logger.debug(TAG,"Start report tracking");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                ComponentName serviceComponent = new ComponentName(context, GlotJobService.class);
                // Unlike reportSession, the ID comes from the in-memory counter, not from GL_AYCE.
                JobInfo.Builder builder = new JobInfo.Builder(jobIdCounter++, serviceComponent);
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("clientId", clientId);
                bundle.putString("igpCode", igpCode);
                bundle.putInt("iType", interaction);
                bundle.putLong("purchaseId", purchaseId);
                bundle.putInt("playTime", playTimeSeconds);
                // Alpha hand-offs store the version under ayceVersion instead of wrapperVersion;
                // GlotJobService picks the key by the alpha flag, so both sides need the same flag
                // value.
                bundle.putString("ayceVersion", wrapperVersion);
                bundle.putInt("ggi", ggi);
                bundle.putInt("proId", proId);
                bundle.putString("gameVersion", gameVersion);
                bundle.putString("partnerID", partnerId);
                bundle.putString("operationID", operationId);
                bundle.putString("userID", userId);
                // The bundle always carries "alpha-tracking" as service, not the service argument.
                bundle.putString("service", "alpha-tracking");
                builder.setExtras(bundle);
                builder.setMinimumLatency(500);
                // The deadline is 1 s here, against 2 s in reportSession.
                builder.setOverrideDeadline(1000);
                Logger.debug(TAG,"Scheduling job");
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(builder.build());
            } else {
                Intent intent = new Intent(context, GlotService.class);
                intent.putExtra("clientId", clientId);
                intent.putExtra("igpCode", igpCode);
                intent.putExtra("iType", interaction);
                intent.putExtra("purchaseId", purchaseId);
                intent.putExtra("playTime", playTimeSeconds);
                intent.putExtra("ayceVersion", wrapperVersion);
                intent.putExtra("ggi", ggi);
                intent.putExtra("proId", proId);
                intent.putExtra("gameVersion", gameVersion);
                intent.putExtra("partnerID", partnerId);
                intent.putExtra("operationID", operationId);
                intent.putExtra("userID", userId);
                intent.putExtra("service", "alpha-tracking");
                context.startService(intent);
            }
        }
    }

    /**
     * Reads this process's own importance; anything other than IMPORTANCE_FOREGROUND, such as a
     * visible or service-level process, counts as background.
     */
    public static boolean isAppBackground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * On API 21 and above it scans the running processes for one named like the package and at
     * foreground importance. Earlier versions compare the package of the top activity of the most
     * recent task.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = activityManager.getRunningAppProcesses().iterator();

            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo process = iterator.next();
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
            ComponentName componentInfo = list.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Time since boot, including deep sleep; START and PAUSE times use this clock, which matches
     * the alarm's ELAPSED_REALTIME base and ignores wall-clock changes.
     */
    public static long elapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Performs one polling step: it initializes shared state, then acts only if a session time is
     * saved, reporting a resume, pause or close and either re-arming or cancelling the alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Config and AppState are set up first because the receiver can run in a freshly started
        // process where nothing else has initialized them.
        if (!WrapperConfig.getInstance().isInitialized()) {
            WrapperConfig.getInstance().init(context.getApplicationContext());
        }
        if (AppState.getContext() == null) {
            AppState.setContext(context);
        }
        String clientId = WrapperConfig.getInstance().getClientId();
        String igpCode = WrapperConfig.getInstance().getString("GAME-IGP-CODE");
        subClientId = WrapperConfig.getInstance().getString("SUB-CLIENT-ID");
        // Created before any branch so the resume and pause paths can call onGameResumed or
        // onGamePaused on it.
        if (tracker == null) {
            if (FeatureFlags.isAlphaTracking()) {
                String partnerId = WrapperConfig.getInstance().getString("PARTNER-ID");
                tracker = GlotTracker.create(clientId, igpCode, "0", GlotEnvironment.get(), "", "", partnerId);
            } else {
                tracker = GlotTracker.create(clientId, igpCode, "0", GlotEnvironment.get(), "");
            }
        }
        try {
            // A boot broadcast gets only the initialization above; no times are read and no alarm
            // is set.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                String packageName = context.getPackageName();
                Logger.debug(TAG, "onReceive: " + packageName);
                SharedPreferences sharedPreferences = context.getSharedPreferences("GL_AYCE", Context.MODE_PRIVATE);
                // [start] read the saved session times
                long start_time = sharedPreferences.getLong("START_TIME_AYCE", 0);
                // START_TIME is nonzero while playing and PAUSE_TIME while paused; when both are 0
                // nothing below runs and no alarm is set, so polling stops.
                long pause_time = sharedPreferences.getLong("PAUSE_TIME_AYCE", 0);

                // [start] create the intent for CheckTimeReceiver, to rebroadcast later
                Intent pollIntent = new Intent(context, CheckTimeReceiver.class);
                PendingIntent pendingIntent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 1000 with the same target yields the same PendingIntent each
                    // time, so the cancel below removes the alarm set by the previous step;
                    // FLAG_IMMUTABLE exists from API 23.
                    pendingIntent = PendingIntent.getBroadcast(context, 1000, pollIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getBroadcast(context, 1000, pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // [end]

                if (start_time != 0 || pause_time != 0) {
                    // if there is information in the shared pref about pause time and start time -> a game session is still active
                    if (AppState.isAppRunning()) {
                        // In the foreground, a saved pause time means the game came back; without
                        // one the game has simply kept running since the last check.
                        if (!isAppBackground()) {
                            Logger.debug(TAG, "Package name " + packageName + " is running foreground");
                            if (pause_time != 0) {
                                if (FeatureFlags.isTrackingEnabled()) {
                                    long currentTime = elapsedTime();
                                    Logger.debug(TAG, "Resumed game at time:" + currentTime);
                                    // save current time to START_TIME_AYCE
                                    // save 0 to PAUSE_TIME_AYCE
                                    PrefsEditor.getInstance().put("START_TIME_AYCE", currentTime)
                                            .put("PAUSE_TIME_AYCE", 0L)
                                            .apply();
                                    // Start time was reset to now so the next pause measures only
                                    // this stretch; the resume report carries 0 play time.
                                    if (tracker != null) {
                                        tracker.onGameResumed();
                                        if (FeatureFlags.isAlphaTracking()) {
                                            reportAlphaSession(context, GlotEvents.RESUME,  0, true, "valid", "active", subClientId);
                                        } else {
                                            reportSession(context, GlotEvents.RESUME, 0, true, "valid", "active");
                                        }
                                    }
                                }
                            } else {
                                // Taken whenever the app is in the foreground and not marked
                                // paused, not only on the first poll.
                                Logger.debug(TAG, "First launch");
                                if (FeatureFlags.isLaunchCheckEnabled()) {
                                    LaunchChecker.getInstance().getHandler().run();
                                }
                            }
                        } else {
                            //paused game, save time to pauseTime
                            if (FeatureFlags.isTrackingEnabled()) {
                                Logger.debug(TAG, "Package name " + packageName + " is running background");
                                // Only the first poll after going to the background records and
                                // reports the pause; later polls see PAUSE_TIME set and only log
                                // it.
                                if (pause_time == 0) {
                                    long currentTime = elapsedTime();
                                    Logger.debug(TAG, "Paused game at time:" + currentTime);
                                    PrefsEditor.getInstance().put("PAUSE_TIME_AYCE", currentTime).put("START_TIME_AYCE", 0L).apply();
                                    // Example: started at 100000 ms and paused at 147500 ms gives
                                    // 47500, which roundTime turns into 60000, reported as 60 s.
                                    long playedTime = ROUND_INTERVAL;
                                    if (start_time == 0){
                                        Logger.debug(TAG, "START_TIME_AYCE is empty, use default time spent!");
                                    } else {
                                        playedTime = currentTime - start_time;
                                    }
                                    Logger.debug(TAG, "Time spent: " + playedTime);
                                    long rounded = roundTime(playedTime);
                                    tracker.onGamePaused();
                                    if (FeatureFlags.isAlphaTracking()) {
                                        reportAlphaSession(context, GlotEvents.PAUSE, rounded, true, "valid", "active", subClientId);
                                    } else {
                                        reportSession(context, GlotEvents.PAUSE, rounded, true, "valid", "active");
                                    }
                                } else {
                                    Logger.debug(TAG, "pauseTime: " + pause_time);
                                }
                            }
                        }

                        Logger.debug(TAG, "Package name " + packageName + " is living");

                        // Cancelling and then re-arming 5 s ahead keeps a single pending alarm
                        // while the app runs; on API 23 and above setAndAllowWhileIdle also fires
                        // during Doze.
                        alarmManager.cancel(pendingIntent);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, pendingIntent);
                        } else {
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, pendingIntent);
                        }
                    } else {
                        //closed game
                        long currentTime = elapsedTime();
                        // AppState reports the app as no longer running. If it was paused,
                        // START_TIME is 0 and the default 30000 ms is sent as 30 s; otherwise the
                        // time since the last start or resume is sent.
                        Logger.debug(TAG, "Package name " + packageName + " closed at time: " + currentTime);
                        long playedTime = ROUND_INTERVAL;
                        if (start_time == 0){
                            Logger.debug(TAG, "START_TIME_AYCE is empty, use default time spent!");

                        } else {
                            playedTime = currentTime - start_time;
                        }
                        Logger.debug(TAG, "Time spent:" + playedTime);
                        long rounded = roundTime(playedTime);
                        // Removing both keys makes the next broadcast skip all work, and the
                        // cancel below stops the loop, so a close is reported once.
                        PrefsEditor.getInstance().remove(new String[]{
                                "PAUSE_TIME_AYCE",
                                "START_TIME_AYCE"
                        });

                        if (FeatureFlags.isAlphaTracking()) {
                            reportAlphaSession(context, GlotEvents.CLOSE, rounded, true, "valid", "active", subClientId);
                        } else {
                            reportSession(context, GlotEvents.CLOSE, rounded, true, "valid", "active");
                        }
                        alarmManager.cancel(pendingIntent);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the step with only its message logged; if it is thrown before the
            // re-arm, no further alarm is set.
            Logger.debug(TAG, e.getMessage());
        }
    }
}
