/*
 * Connects the Branch referral library to native game code. The constructor stores the activity,
 * GL view and system info in static fields that every static method reads, so it must run before
 * onStart, updateRewards, redeemReward or trackEvent. While inited is false, onStart registers a
 * callback with the library; on success that callback forwards deep-link data to native code on
 * the GL thread and only then sets inited. Each resume calls updateRewards, which waits on a
 * background thread, then on the UI thread collects positive counts for the names in bucket and
 * posts them as JSON to native code.
 */
package com.zaldelix.ctr2;

import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;

import com.zf.ZSystemInfo;
import com.zf.LifecycleListener;
import com.zf.log.Logger;

import io.branch.referral.d;
import io.branch.referral.g;

import org.json.JSONObject;

public class BranchHelper  implements LifecycleListener {

    /**
     * Static, so the static entry points can read them; a later constructor call replaces all
     * three.
     */
    private static FragmentActivity m_activity;
    private static GLSurfaceView m_view;
    private static ZSystemInfo m_info;
    /**
     * volatile because it is written inside a GL-thread Runnable and read on the UI thread in
     * updateRewards.
     */
    private static volatile boolean inited = false;

    public static void updateRewards() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt ends the one-second wait early and the reward check still runs.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // The background thread only supplies the delay; the library calls and the check
                // run on the UI thread.
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is queried until inited is true, so resumes before the init
                        // callback has finished send no rewards.
                        if (inited && d.a(m_activity.getApplicationContext()).o()) {

                            d.a(m_activity.getApplicationContext()).a(new d.g() {
                                @Override
                                public void a(boolean changed, g error) {
                                    if (error == null) {
                                        try {
                                            d branch = d.a(m_activity.getApplicationContext());
                                            JSONObject rewards = new JSONObject();
                                            // Only names listed in bucket are queried, and a name
                                            // whose count is 0 or less is left out; for example,
                                            // Bombs=3 and Balloons=0 produce {"Bombs":3}.
                                            for (String name : bucket) {
                                                int count = branch.e(name);
                                                if (count > 0) {
                                                    rewards.put(name, count);
                                                }
                                            }
                                            // The JSON string is delivered to native code on the
                                            // GL render thread, the same thread that delivered the
                                            // init data.
                                            m_view.queueEvent(new Runnable() {
                                                @Override
                                                public void run() {
                                                    nativeSetBranchReward(rewards.toString());
                                                }
                                            });
                                        } catch (Exception e) {
                                            // Any exception while building the JSON is printed,
                                            // and no rewards are sent for this resume.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Logger.debug("Branch", "Load rewards error: " + error);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }).start();

    }

    private static native void nativeBranchInitFinished(String params);

    private static native void nativeSetBranchReward(String params);

    public BranchHelper(FragmentActivity activity, GLSurfaceView view, ZSystemInfo info) {
        m_activity = activity;
        m_view = view;
        m_info = info;
    }

    @Override
    public void zOnPause() {
    }

    @Override
    public void zOnDestroy() {
    }

    @Override
    public void zOnResume() {
        // Each resume starts its own thread for the reward check.
        updateRewards();
    }

    public void onStart() {
        // inited becomes true only once the GL thread has run the callback's Runnable, so onStart
        // calls made before then pass this check again.
        if (!inited) {
            d.a(m_activity.getApplicationContext()).a(new d.f() {
                                                        @Override
                                                        public void a(final JSONObject data, g error) {
                                                            if (error == null) {
                                                                d branchInstance = d.f();
                                                                if (!branchInstance.o()) {
                                                                    branchInstance.d(m_info.getAndroidId());
                                                                }
                                                                Logger.debug("Branch", "deep link data: " + data.toString());

                                                                m_view.queueEvent(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        nativeBranchInitFinished(data.toString());
                                                                        // Set after nativeBranchInitFinished, so rewards can
                                                                        // never be posted to native code before it has
                                                                        // received the deep-link data.
                                                                        inited = true;
                                                                    }
                                                                });
                                                            } else {
                                                                // On error only a log entry is written and inited
                                                                // stays false, so the next onStart registers the
                                                                // callback again.
                                                                Logger.error("Branch", error.a());
                                                            }
                                                        }
                                                    }, m_activity.getIntent().getData(), m_activity
            );
        }
    }


    /**
     * Runs on the calling thread and reads m_activity, so the constructor must have run first.
     */
    public static void redeemReward(String name, int value) {
        Logger.debug("Branch", "reward " + name + " " + value + " redeemed");
        d.a(m_activity.getApplicationContext()).b(name, value);
    }

    public static void trackEvent(String eventName) {
        Logger.debug("Branch", "event " + eventName + " tracked");
        d.a(m_activity.getApplicationContext()).f(eventName);
    }

    /**
     * Reward names polled by updateRewards; a reward reaches native code only if its name is
     * listed here.
     */
    private static String[] bucket =
            {"CandyRain", "Teleports", "Balloons", "Bombs", "Solutions", "PowerupPack",
                    "FluffyHat", "HeroMask", "GoldenCrown", "CozyWinterHat",
                    "OriginalCandy", "JellyCandy", "HypnoticLollipop", "ChocolateTruffle", "GingerCookie",
                    "BubbleTrace", "LightningTrace", "MagicTrace", "SnowflakeTrace",
                    "CutieSet", "SuperheroSet", "RoyalSet", "ChristmasSet"};
}
