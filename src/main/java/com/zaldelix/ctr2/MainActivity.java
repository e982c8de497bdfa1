/*
 * Hosts the game. onCreate records the session start in the GL_AYCE preferences, broadcasts to
 * CheckTimeReceiver, then builds a GameView inside a RelativeLayout with a ZRenderer and an extra
 * push module. Each later lifecycle callback, key press, activity result and saved state is
 * forwarded to that view. The accelerometer listener is registered in onResume and removed in
 * onPause, so readings reach the view only while the activity is in the foreground, each paired
 * with the current display rotation.
 */
package com.zaldelix.ctr2;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.zaldelix.ctr2.subscr.tier.gameloft.Tracking.CheckTimeReceiver;
import com.zaldelix.ctr2.subscr.tier.gameloft.app.AppState;
import com.zaldelix.ctr2.subscr.tier.gameloft.util.PrefsEditor;
import com.zf.GameView;
import com.zf.ZRenderer;
import com.zf.pushes.ZPushesManagerOL;

/**
 * The game's activity: it holds the game view and hands it the activity's lifecycle and events.
 */
public class MainActivity extends FragmentActivity implements SensorEventListener {
    private GameView gameView;
    private SensorManager sensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session starts now; CheckTimeReceiver polls it from the first broadcast on.
        AppState.setContext(this);
        // PrefsEditor opens GL_AYCE through AppState's context, so setContext must run first or
        // the editor would fail on a null context; the start time is reset and the pause time
        // zeroed, then both are written in one apply.
        PrefsEditor.getInstance().put("START_TIME_AYCE", CheckTimeReceiver.elapsedTime())
                .put("PAUSE_TIME_AYCE", 0L)
                .apply();
        sendBroadcast(new Intent(this, CheckTimeReceiver.class));

        RelativeLayout layout = new RelativeLayout(this);
        // The instance initializer of this anonymous subclass runs only after GameView's
        // constructor has returned, so the push module is added to a fully built view.
        gameView = new GameView(this, layout) {
            {
                // The older GCM push manager, registered where GameView keeps its modules.
                ZPushesManagerOL pushes = new ZPushesManagerOL();
                jniManager.put(pushesGCMJNIKey, pushes);
                lifecycle.add(pushes);
            }
        };
        gameView.setRenderer(new ZRenderer());
        layout.addView(gameView);
        setContentView(layout);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        gameView.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        gameView.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
        // getDefaultSensor returns null on a device without an accelerometer; then no listener is
        // registered and the game gets no tilt readings.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered before the view pauses, so no reading is handed to a paused view.
        sensorManager.unregisterListener(this);
        gameView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        gameView.onStop();
        gameView.finishJobs();
    }

    @Override
    protected void onDestroy() {
        // The view is torn down before super.onDestroy, while the activity is still whole.
        gameView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        gameView.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity by itself here; the view
        // decides what back does.
        gameView.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu is consumed here and never reaches super; back is passed to super but not queued,
        // since onBackPressed handles it; any other key is queued for the engine and then passed
        // on.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            gameView.onMenuPressed();
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_BACK)
            gameView.addEvent(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gameView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        gameView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        gameView.restoreState(savedInstanceState);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The display rotation goes with each reading so the renderer can turn device axes into
        // screen axes.
        gameView.onSensorChanged(event, getWindowManager().getDefaultDisplay().getRotation());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
