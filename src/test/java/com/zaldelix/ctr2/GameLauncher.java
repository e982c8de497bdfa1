/*
 * Runs the game under Robolectric as a launcher with no assertions. It starts the stub server,
 * marks the process foreground, then steps the clock one second at a time, takes the activity
 * through its teardown once it finishes itself, and runs scheduled jobs after each step. It stops
 * when the stub server has recorded a close event, and prints whether that happened.
 */
package com.zaldelix.ctr2;

import android.app.ActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.StubServer;

/**
 * Starts the game under Robolectric and does the host's part until the game has closed and its
 * session has been reported closed. Run with: mvn test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        StubServer.start();
        Host.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        game.windowFocusChanged(true);
        // The loop ends early once the close is seen; otherwise it ends after 120 one-second
        // steps, the two minutes the final message refers to.
        for (int second = 0; second < 120 && !closeReported(); second++) {
            Host.advance(1000);
            // Once the game finishes itself, it is driven through pause, stop and destroy, and the
            // process is reported gone. The isDestroyed check keeps this from running again on
            // later steps.
            if (game.get().isFinishing() && !game.get().isDestroyed()) {
                game.windowFocusChanged(false).pause().stop().destroy();
                Host.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE);
            }
            Host.runJobs();
        }
        System.out.println(closeReported() ? "The game has closed and its session was reported closed."
                : "The game did not close within two minutes.");
    }

    private static boolean closeReported() {
        // A close shows as a session event whose params begin "1", "valid", 3. This is the layout
        // that awaitReport in SessionTrackingTest builds with interaction type 3.
        for (String event : StubServer.events)
            if (event.contains("\"params\":[\"1\",\"valid\",3,"))
                return true;
        return false;
    }
}
