/*
 * Exercises GameView inside MainActivity under Robolectric. Each test builds the activity and
 * finds the view inside the content layout. It then checks what reaches the engine, read as the
 * lines logged under the ctr2 tag, and what the JNI modules and ServiceLocator hold. It also
 * checks what the lifecycle and activity result listeners are told. Tests call drainGl before
 * reading engine lines, so that work queued to the GL thread has run by then. ServiceLocator,
 * granted permissions and the default uncaught exception handler are process-wide, and the tests
 * that touch them set or restore them.
 */
package com.zf;

import static com.zaldelix.ctr2.Host.drainGl;
import static com.zaldelix.ctr2.Host.engine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.zaldelix.ctr2.MainActivity;
import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushesManagerOL;
import com.zf3.core.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    private ActivityController<MainActivity> controller;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time. The
     * listeners from listen and the crash handler test write into it.
     */
    private final List<String> events = new ArrayList<>();

    private GameView start() {
        // setup runs create, start and resume, and focus is then given. The renderer only resumes
        // with focus, as lifecycleReachesEngineAndListeners shows.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        return gameView(controller.get());
    }

    private static GameView gameView(Activity activity) {
        // The content view holds a container, which is the RelativeLayout found in ServiceLocator,
        // and the GameView is its first child.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (GameView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Records what the lifecycle listeners and activity result listeners are told. */
    private void listen(GameView view, final boolean consumeResults) {
        // Listeners added after launch miss the launch's resume, so only later calls are recorded.
        view.lifecycle.add(new LifecycleListener() {
            public void zOnResume() { events.add("resume"); }
            public void zOnPause() { events.add("pause"); }
            public void zOnDestroy() { events.add("destroy"); }
        });
        // The return value of consumeResults decides whether this listener ends the dispatch.
        view.onActivityResultListeners.add((requestCode, resultCode, data) -> {
            events.add("result " + requestCode);
            return consumeResults;
        });
    }

    private static ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void launchRegistersModulesAndServices() {
        GameView view = start();
        ZJNIManager jni = view.getJNIManager();
        // Each of these keys must map to a module after launch, while billing is expected to stay
        // unregistered.
        for (String key : Arrays.asList(GameView.EventDispatcherJNIKey, GameView.SoundPlayerJNIKey,
                GameView.VideoPlayerJNIKey, GameView.WebPlayerJNIKey, GameView.ActivitiesJNIKey,
                GameView.SaveManagerJNIKey, GameView.AnalyticsJNIKey, GameView.FontGeneratorFactoryJNIKey,
                GameView.YoutubeServiceJNIKey, GameView.ReviewRequestJNIKey, GameView.PushLocalSchedulerJNIKey))
            assertNotNull(key, jni.get(key));
        assertNull(jni.get(GameView.BillingManagerJNIKey));
        ServiceLocator locator = ServiceLocator.getInstance();
        // The launch puts the view, its parent layout, the system info and the view's preferences
        // into the process-wide locator.
        assertSame(view, locator.get(GLSurfaceView.class));
        assertSame(view.getParent(), locator.get(RelativeLayout.class));
        assertNotNull(locator.get(ZSystemInfo.class));
        assertSame(view.getPreferences(), locator.get(ZPreferences.class));
        assertNotNull(view.renderer.assetManager);
    }

    @Test
    public void gcmPushManagerIsRegisteredFromTheStart() throws Exception {
        GameView view = start();
        // The GCM push manager is both a JNI module and a lifecycle listener. Before any push, its
        // metadata is empty and its tags are the empty string, and the tags read shows up among
        // the engine lines.
        ZPushesManagerOL pushes = (ZPushesManagerOL) view.getJNIManager().get(GameView.pushesGCMJNIKey);
        assertTrue(view.lifecycle.contains(pushes));
        assertEquals(0, pushes.getPushedMetadata().length);
        assertEquals("", pushes.getTags());
        assertTrue(engine().contains("getTags() -> \"\""));
    }

    @Test
    public void lifecycleReachesEngineAndListeners() throws Exception {
        GameView view = start();
        listen(view, false);
        // Draining first makes sure the launch's resume has reached the engine before the list is
        // compared.
        drainGl(view);
        assertEquals(Arrays.asList("nativeOnResume()"), engine());

        // Pause, drop focus, then resume: the listener hears the resume, but the engine line is
        // only the pause.
        controller.pause();
        controller.windowFocusChanged(false);
        controller.resume();
        drainGl(view);
        // A resume without focus keeps the renderer paused; focus resumes it.
        assertEquals(Arrays.asList("nativeOnResume()", "nativeOnPause()"), engine());
        controller.windowFocusChanged(true);
        drainGl(view);
        assertEquals("nativeOnResume()", engine().get(2));

        // The listener hears pause, resume, pause and destroy, without the launch's resume.
        // Destroy also takes the view out of the locator and stops call listening.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("pause", "resume", "pause", "destroy"), events);
        assertEquals("nativeOnDestroy()", engine().get(engine().size() - 1));
        assertNull(ServiceLocator.getInstance().get(GLSurfaceView.class));
        // Call listening has stopped: a call no longer reaches the view.
        CallStateListener calls = (CallStateListener) telephony().getListener();
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(calls.isInCall());
    }

    @Test
    public void callsPauseAndResumeTheRenderer() throws Exception {
        // Call listening needs READ_PHONE_STATE; without it no listener is registered, as
        // withoutPhonePermissionCallsAreNotHeard checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        GameView view = start();
        CallStateListener calls = (CallStateListener) telephony().getListener();
        // Ringing then off-hook counts as being in a call and idle ends it, so the engine sees one
        // pause and one resume for the whole call.
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
        telephony().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(calls.isInCall());
        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(calls.isInCall());
        drainGl(view);
        assertEquals(Arrays.asList("nativeOnResume()", "nativeOnPause()", "nativeOnResume()"), engine());

        // A call that ends while the activity is paused leaves the resume to onResume.
        controller.pause();
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING);
        telephony().setCallState(TelephonyManager.CALL_STATE_IDLE);
        controller.resume();
        drainGl(view);
        // That makes five lines: the launch resume, the call's pause and resume, then the
        // activity's pause and resume, with nothing added by the call made while paused.
        assertEquals(Arrays.asList("nativeOnResume()", "nativeOnPause()", "nativeOnResume()", "nativeOnPause()",
                "nativeOnResume()"), engine());
    }

    @Test
    public void withoutPhonePermissionCallsAreNotHeard() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        start();
        assertNull(telephony().getListener());
    }

    @Test
    public void backReachesEngineAndFinishesMenuReachesEngine() throws Exception {
        // Created only: the first poll, and so the launch check, has not run yet.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        GameView view = gameView(activity);
        // Menu only reaches the engine and leaves the activity running. Back is offered to the
        // engine first, which answers false, and the activity then finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        drainGl(view);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        drainGl(view);
        assertEquals(Arrays.asList("nativeMenuPressed()", "nativeBackPressed() -> false"), engine());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchSensorAndKeysReachTheirTargets() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before launch so that the activity can register for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        GameView view = start();
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
        // A touch is queued in the renderer with its coordinates, and pausing empties that queue.
        assertTrue(view.dispatchTouchEvent(touch));
        assertEquals(1, view.renderer.touchQueue.size());
        assertEquals(10f, view.renderer.touchQueue.get(0).getX(), 0f);

        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
        // Through the activity's listener at the default rotation, the values pass unchanged.
        assertArrayEquals(new float[] {1, 2, 3}, view.renderer.accelerometer, 0f);
        // Rotation remaps x and y and keeps z. At 90, (1, 2, 3) becomes (-2, 1, 3), so x becomes
        // -y and y becomes x; at 270 it becomes (2, -1, 3).
        view.renderer.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build(),
                Surface.ROTATION_90);
        assertArrayEquals(new float[] {-2, 1, 3}, view.renderer.accelerometer, 0f);
        view.renderer.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build(),
                Surface.ROTATION_270);
        assertArrayEquals(new float[] {2, -1, 3}, view.renderer.accelerometer, 0f);

        // A key the activity does not handle itself reaches the event dispatcher, which records
        // its key code.
        controller.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        ZEventDispatcher dispatcher = (ZEventDispatcher) view.getJNIManager().get(GameView.EventDispatcherJNIKey);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_A), new ArrayList<>(dispatcher.events));

        controller.pause();
        // Pausing drops the queued touches and unregisters the activity as a sensor listener.
        assertTrue(view.renderer.touchQueue.isEmpty());
        assertFalse(shadowOf(sensors).hasListener(controller.get()));
    }

    @Test
    public void activityResultsGoToListenersInOrder() {
        GameView view = start();
        listen(view, true);
        listen(view, false);
        shadowOf(controller.get()).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
        // ZYoutube comes first and leaves the result; the first listener that takes it ends the dispatch.
        assertEquals(Arrays.asList("result 7"), events);
    }

    @Test
    public void stateCutoutAndJobsReachTheEngine() throws Exception {
        GameView view = start();
        // The cutout is given as left 1, top 2, right 3, bottom 4, and the engine receives it as
        // top, bottom, left, right: (2, 4, 1, 3).
        view.onApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(1, 2, 3, 4), null, null, null, null)).build());
        Bundle state = new Bundle();
        // After pause, save and stop, the engine has been asked to save its state, and the first
        // CloudSaveManager log line is flush.
        controller.pause().saveInstanceState(state).stop();
        assertTrue(engine().contains("nativeSurfaceViewDisplayCutoutApplied(2, 4, 1, 3)"));
        assertTrue(hasLine("nativeSaveState("));
        assertEquals("flush", ShadowLog.getLogsForTag("CloudSaveManager").get(0).msg);

        // A second activity built from the saved bundle hands it back to the engine to restore.
        Robolectric.buildActivity(MainActivity.class).setup(state);
        assertTrue(hasLine("nativeRestoreState("));
    }

    @Test
    public void crashHandlerLogsThenHandsOnToThePreviousHandler() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The test handler plays the one in place before launch. The handler installed at launch
        // must log once under CrashHandler and then pass the throwable on, which records "boom".
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> events.add(throwable.getMessage()));
        try {
            start();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
            assertEquals(Arrays.asList("boom"), events);
            assertEquals(1, ShadowLog.getLogsForTag("CrashHandler").size());
        } finally {
            // The default handler is process-wide, so it is restored for the tests that follow.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static boolean hasLine(String start) {
        for (String line : engine())
            if (line.startsWith(start))
                return true;
        return false;
    }
}
