package com.zaldelix.ctr2;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.zaldelix.ctr2.subscr.tier.gameloft.Tracking.GlotJobService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What Android does for the game under Robolectric: process importance, due alarms, scheduled jobs.
 */
public class Host {
    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context().getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * Advances the clock, runs what the main looper has due and delivers the alarms due by then.
     */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null
                && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs each scheduled job in GlotJobService and waits until the service finishes it.
     * Returns the number of jobs run.
     */
    public static int runJobs() throws InterruptedException {
        JobScheduler scheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int count = 0;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            GlotJobService service = Robolectric.setupService(GlotJobService.class);
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
            for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++)
                Thread.sleep(50);
            count++;
        }
        return count;
    }

    /**
     * Waits until the GL thread has run every event queued before this call.
     */
    public static void drainGl(GLSurfaceView view) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("GL thread did not run its queue");
    }

    /**
     * The lines that the engine stand-in has logged.
     */
    public static List<String> engine() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ctr2"))
            lines.add(item.msg);
        return lines;
    }
}
