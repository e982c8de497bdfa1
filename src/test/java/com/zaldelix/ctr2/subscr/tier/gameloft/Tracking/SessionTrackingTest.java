/*
 * Drives session tracking end to end under Robolectric. Each test launches MainActivity with the
 * process in the foreground, moves the clock with Host.advance, changes the process importance,
 * and runs the pending jobs with Host.runJobs. It then polls StubServer.events for the report it
 * expects. Reports are matched on a params fragment in which only the interaction type and the
 * play time vary.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.Tracking;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE;
import static com.zaldelix.ctr2.Host.context;
import static com.zaldelix.ctr2.Host.runJobs;
import static com.zaldelix.ctr2.Host.setImportance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.PersistableBundle;

import com.zaldelix.ctr2.Host;
import com.zaldelix.ctr2.MainActivity;
import com.zaldelix.ctr2.subscr.tier.gameloft.util.WrapperConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Properties;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackingTest {
    private ActivityController<MainActivity> game;

    /**
     * The event list and the receiver's static tracker outlive a test in the same JVM, so both are
     * reset here before each test.
     */
    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.events.clear();
        CheckTimeReceiver.tracker = null;
    }

    private void start() {
        // Importance is set before the activity is built, so anything that reads it during setup
        // already sees foreground.
        setImportance(IMPORTANCE_FOREGROUND);
        game = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Advancing in one-second steps lets Host.advance deliver the due alarms after every second,
     * rather than once at the end of the whole span.
     */
    private static void seconds(int count) {
        for (int i = 0; i < count; i++)
            Host.advance(1000);
    }

    /** Waits for the session event with the interaction type and play time, as the GLOT server got it. */
    private static void awaitReport(int iType, int playTime) throws InterruptedException {
        // For example, awaitReport(2, 60) looks for ,"valid",2,1,"0","active",60,"1.0.0"]. Every
        // other field is fixed to this test setup.
        String params = "\"params\":[\"1\",\"valid\"," + iType + ",1,\"0\",\"active\"," + playTime + ",\"1.0.0\"]";
        awaitEvent(params);
    }

    private static String awaitEvent(String part) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, before failing. The failure message
        // lists every event received so far.
        for (int i = 0; i < 200; i++) {
            for (String event : StubServer.events)
                if (event.contains(part))
                    return event;
            Thread.sleep(50);
        }
        throw new AssertionError("No event with " + part + " in " + StubServer.events);
    }

    private static PersistableBundle onlyJobExtras() {
        JobScheduler jobs = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Requires exactly one pending job, so the extras read are those of the single report just
        // scheduled.
        assertEquals(1, jobs.getAllPendingJobs().size());
        return jobs.getAllPendingJobs().get(0).getExtras();
    }

    private static Properties config() {
        // Reaches WrapperConfig's private properties on the live singleton by reflection. A test
        // that changes a setting must restore it, as the finally block in the alpha test does.
        return ReflectionHelpers.getField(WrapperConfig.getInstance(), "properties");
    }

    @Test
    public void backgroundReportsPauseWithRoundedPlayTimeAndForegroundReportsResume() throws Exception {
        start();
        seconds(45);
        setImportance(IMPORTANCE_CACHED);
        seconds(10);
        // Played 50 s, paused at the first background poll; the next poll reports nothing more.
        assertEquals(1, runJobs());
        // The 50 s played is reported as 60; roundTimeSnapsToThirtySeconds fixes the rounding
        // bounds.
        awaitReport(2, 60);
        setImportance(IMPORTANCE_FOREGROUND);
        seconds(5);
        assertEquals(1, runJobs());
        // Returning to the foreground is reported as interaction type 1 with play time 0.
        awaitReport(1, 0);
    }

    @Test
    public void closeReportsPlayTimeAndStopsPolling() throws Exception {
        start();
        seconds(40);
        game.pause().stop().destroy();
        setImportance(IMPORTANCE_GONE);
        seconds(5);
        runJobs();
        awaitReport(3, 60);
        // After the close, no alarm is left and the GL_AYCE preferences no longer hold
        // START_TIME_AYCE.
        assertNull(shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertFalse(context().getSharedPreferences("GL_AYCE", Context.MODE_PRIVATE).contains("START_TIME_AYCE"));
    }

    @Test
    public void closeAfterPauseReportsTheDefaultPlayTime() throws Exception {
        start();
        // The game goes to the background right after launch, so the pause reports 0. The close
        // that follows reports 30, which the test name calls the default play time.
        setImportance(IMPORTANCE_CACHED);
        seconds(5);
        runJobs();
        awaitReport(2, 0);
        game.pause().stop().destroy();
        seconds(5);
        runJobs();
        awaitReport(3, 30);
    }

    @Test
    public void refusedLaunchCheckClosesTheGame() throws Exception {
        start();
        // Waits up to 100 rounds of 50 ms, idling the main looper each round, so work posted to it
        // can run until the activity finishes itself.
        for (int i = 0; i < 100 && !game.get().isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void bootBroadcastReportsNothing() {
        // A start time is stored first, so the test shows that the boot broadcast does not act on
        // it: neither an alarm nor a job follows.
        context().getSharedPreferences("GL_AYCE", Context.MODE_PRIVATE).edit().putLong("START_TIME_AYCE", 1).commit();
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context(), CheckTimeReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertTrue(((JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().isEmpty());
    }

    @Test
    public void roundTimeSnapsToThirtySeconds() {
        CheckTimeReceiver receiver = new CheckTimeReceiver();
        // Each pair is input ms and expected result. 40999 gives 30000 but 41000 gives 60000, so
        // the step up comes at 41 s; 5000 gives 0 and 59999 gives 60000.
        long[][] cases = {{5000, 0}, {40999, 30000}, {41000, 60000}, {59999, 60000}};
        for (long[] c : cases)
            assertEquals(c[1], (long) ReflectionHelpers.<Long>callInstanceMethod(receiver, "roundTime",
                    ClassParameter.from(long.class, c[0])));
    }

    @Test
    public void upToApi25ReportsGoThroughGlotService() throws Exception {
        start();
        setImportance(IMPORTANCE_CACHED);
        // SDK_INT is lowered to 25 to take the path for API 25 and below, which schedules no job
        // and starts GlotService instead. The field is static, so the finally block sets it back
        // to 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            seconds(5);
            assertEquals(0, runJobs());
            Intent report = shadowOf(context()).getNextStartedService();
            // Robolectric does not run a started service by itself, so the intent is taken from
            // the application shadow and handled here.
            Robolectric.buildIntentService(GlotService.class, report).create().handleIntent();
            // The service stops once the intent is handled, so the report has been sent by then.
            assertEquals(1, StubServer.events.size());
            awaitReport(2, 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void alphaTrackingTakesItsOwnKeysAndEvent() throws Exception {
        start();
        // Turns alpha tracking on in the live config; the finally block turns it off again and
        // restores SDK_INT.
        config().setProperty("ALPHA-TRACKING", "true");
        try {
            setImportance(IMPORTANCE_CACHED);
            seconds(5);
            // The alpha job extras carry ayceVersion, service and partnerID, and no
            // wrapperVersion.
            PersistableBundle extras = onlyJobExtras();
            assertEquals("1.0.0", extras.getString("ayceVersion"));
            assertNull(extras.getString("wrapperVersion"));
            assertEquals("alpha-tracking", extras.getString("service"));
            assertEquals("1", extras.getString("partnerID"));
            runJobs();
            // The alpha report is marked "alpha":true. Its fields come in another order, ending
            // with ctr2:android:sub when sent through the job; through GlotService below they end
            // with the service extra, alpha-tracking.
            assertTrue(awaitEvent(",\"params\":[").contains("\"alpha\":true"));
            awaitEvent("10001,\"1\",2,\"1.0.0\",0,\"valid\",\"active\",\"ctr2:android:sub\"]");

            // Through GlotService the alpha report carries the ayceVersion that it reads.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
            setImportance(IMPORTANCE_FOREGROUND);
            seconds(5);
            // Coming back to the foreground at API 25 starts GlotService again, and handling that
            // intent sends the resume report with interaction type 1.
            Robolectric.buildIntentService(GlotService.class, shadowOf(context()).getNextStartedService())
                    .create().handleIntent();
            awaitEvent("10001,\"1\",1,\"1.0.0\",0,\"valid\",\"active\",\"alpha-tracking\"]");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            config().setProperty("ALPHA-TRACKING", "false");
        }
    }
}
