/*
 * Hosts the game's OpenGL ES 2 surface and builds a ZJNIManager filled, under the string keys
 * below, with the platform modules that native code works with. Activity callbacks are forwarded
 * here, and the ones that reach native code post Runnables with queueEvent so that ZRenderer's
 * native methods run on the GL thread. Three pieces of state decide whether the renderer is
 * paused: active (cleared in onPause, set in onResume), focused (window focus) and the call state
 * from CallStateListener. setRenderer must run before any method that dereferences renderer.
 */
package com.zf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import bridge.billing.BillingBridge;

import com.zf.billing.BillingManager;
import com.zf.cloudstorage.CloudSaveManager;
import com.zf.cloudstorage.SaveManager;
import com.zf.cloudstorage.ZNativeCloudStorageDelegate;
import com.zf.font.ZFontGeneratorFactory;
import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf.pushes.ZPushesLocalScheduler;
import com.zf.socialgamingnetwork.GameNetwork;
import com.zf.startup.StartupInitializer;
import com.zf.youtube.ZYoutube;
import com.zf.ytplayer.ZWebPlayer;
import com.zf3.core.ServiceLocator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Game surface view that hosts the renderer and registers the native modules with the JNI manager.
 */
public abstract class GameView extends GLSurfaceView {

	/**
	 * Keys under which module instances are stored in jniManager; the get calls below read modules
	 * back with these same strings, so renaming one changes what those lookups return.
	 */
	public static final String EventDispatcherJNIKey = "eventDispatcher";
	public static final String SoundPlayerJNIKey = "soundPlayer";
	public static final String VideoPlayerJNIKey = "videoPlayer";
	public static final String WebPlayerJNIKey = "webPlayer";
	public static final String ActivitiesJNIKey = "activities";
	public static final String SaveManagerJNIKey = "saveManager";
	public static final String WidgetAccessorJNIKey = "widgetAccessor";
	public static final String FacebookJNIKey = "facebook";
	public static final String AnalyticsJNIKey = "analytics";
	public static final String PushManagerJNIKey = "pushManager";
	public static final String pushesGCMJNIKey = "pushesGCM";
	public static final String PushLocalSchedulerJNIKey = "pushLocalScheduler";
	public static final String KeyboardManagerJNIKey = "keyboardManager";
	public static final String FontGeneratorFactoryJNIKey = "fontGeneratorFactory";
	public static final String RewardsJNIKey = "rewards";
	public static final String GameNetworkJNIKey = "gameNetwork";
	public static final String BillingManagerJNIKey = "billing";
	public static final String MygamezHelperJNIKey = "mygamez";
	public static final String YoutubeServiceJNIKey = "youtubeService";
	public static final String ReviewRequestJNIKey = "reviewRequest";
	
	static {
		// Runs once when the class is initialized, before any constructor, so the native methods
		// called on renderer can bind to the library.
		System.loadLibrary("ctr2");
	}

	/**
	 * Host activity; it is used for system services, assets and finish() on an unconsumed back
	 * press.
	 */
	protected FragmentActivity activity;
	/**
	 * Rendering instance controlling flow of rendering and looping.
	 */
	protected ZRenderer renderer;
	protected RelativeLayout mainLayout;
	/**
	 * Main JNI interlayer.
	 */
	protected ZJNIManager jniManager;
	/**
	 * Mirrors window focus, updated in onWindowFocusChanged; it starts false, so nothing is
	 * resumed until focus first arrives.
	 */
	private boolean focused = false;
	/**
	 * True outside the onPause..onResume span; together with focused and the call state it keeps
	 * pause and resume requests from being sent twice.
	 */
	private boolean active = true;
	/**
	 * Receives zOnPause, zOnResume and zOnDestroy in insertion order, so ZPushes is called before
	 * analytics.
	 */
	protected ArrayList<LifecycleListener> lifecycle = new ArrayList<LifecycleListener>();
	/**
	 * Game preferences obtained from the service locator.
	 */
	private final ZPreferences prefs;
	protected ZAnalytics analytics;
	protected ZFontGeneratorFactory fontGeneratorFactory;
	protected GameNetwork gameNetwork;
	protected BillingManager billingManager;

	/**
	 * Configures the GL surface, instantiates the JNI interlayer and registers the native modules with it.
	 * Additional modules can be added by registering their instances with {@link #jniManager jniManager}.
	 * @param activity {@link android.app.Activity Activity} to which this view is attached.
	 * @param mainLayout layout holding this view.
	 */
	@SuppressLint("NewApi")
	public GameView(FragmentActivity activity, RelativeLayout mainLayout) {
		super(activity);

		this.activity = activity;
		this.mainLayout = mainLayout;

		getHolder().setFormat(PixelFormat.OPAQUE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Because "release" does not contain "debug", releaseBuild is true and the EGL context
			// is kept across pauses; exceptions from the call are printed and construction
			// continues.
			boolean releaseBuild = !"release".contains("debug");
			try {
				setPreserveEGLContextOnPause(releaseBuild);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setEGLContextClientVersion(2);
		// Requests 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);

		// Replaces the process-wide default handler, so uncaught exceptions on any thread without
		// its own handler reach CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

		// The activity, this view and the layout are registered before StartupInitializer runs and
		// before ZSystemInfo and ZPreferences are fetched below.
		ServiceLocator.getInstance().setActivity(activity);
		ServiceLocator.getInstance().register(GLSurfaceView.class, this);
		ServiceLocator.getInstance().register(RelativeLayout.class, mainLayout);
		StartupInitializer.initialize(); //forced initialization

		jniManager = new ZJNIManager();

		ZEventDispatcher eventsDispatcher = new ZEventDispatcher(activity);
		jniManager.put(EventDispatcherJNIKey, eventsDispatcher);
		ZSoundPlayer sound = new ZSoundPlayer(activity.getAssets());
		// Created even without READ_PHONE_STATE, because onPause, onResume, onWindowFocusChanged
		// and onDestroy all dereference it; without the permission it is never registered for call
		// events.
		phoneStateListener = new CallStateListener(this, sound);
		if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		jniManager.put(SoundPlayerJNIKey, sound);
		ZVideoPlayer videoPlayer = new ZVideoPlayer(activity);
		jniManager.put(VideoPlayerJNIKey, videoPlayer);
		ZWebPlayer webPlayer = new ZWebPlayer(activity);
		jniManager.put(WebPlayerJNIKey, webPlayer);

		ZActivities activities = new ZActivities(activity);
		jniManager.put(ActivitiesJNIKey, activities);
		ZSystemInfo systemInfo = ServiceLocator.getInstance().get(ZSystemInfo.class);
		prefs = ServiceLocator.getInstance().get(ZPreferences.class);
		lifecycle.add(new ZPushes());
		// Registered under SaveManagerJNIKey, which finishJobs reads back and casts to
		// SaveManager.
		CloudSaveManager saveManager = new CloudSaveManager(this, new ZNativeCloudStorageDelegate());
		jniManager.put(SaveManagerJNIKey, saveManager);
		analytics = new ZAnalytics(activity, systemInfo, prefs); 
		jniManager.put(AnalyticsJNIKey, analytics);
		lifecycle.add(analytics);
		fontGeneratorFactory = new ZFontGeneratorFactory();
		jniManager.put(FontGeneratorFactoryJNIKey, fontGeneratorFactory);
		if(gameNetwork != null){
			jniManager.put(GameNetworkJNIKey, gameNetwork);
		}
		if(billingManager != null){
			jniManager.put(BillingManagerJNIKey, new BillingBridge(billingManager));			
		}
		
		ZYoutube youtubeService = new ZYoutube(activity, this, mainLayout);
		jniManager.put(YoutubeServiceJNIKey, youtubeService);
		// The list is a field initializer, which Java runs before this constructor body, so it
		// already exists here.
		onActivityResultListeners.add(youtubeService);
		
		jniManager.put(ReviewRequestJNIKey, new ZReviewRequest(activity, this));
		
		jniManager.put(PushLocalSchedulerJNIKey, new ZPushesLocalScheduler(activity));
	}

	/**
	 * Throws a ClassCastException or NullPointerException if the key holds something else or
	 * nothing; the constructor always stores a ZEventDispatcher under it.
	 */
	public void addEvent(int keyCode) {
		ZEventDispatcher eventDispatcher = ((ZEventDispatcher) jniManager
				.get(EventDispatcherJNIKey));
		eventDispatcher.addEvent(keyCode);
	}

	public void callFinished() {
		// Ignored while the activity is paused or the window has no focus; onResume or the focus
		// change decides whether to resume.
		if (active && focused)
			resumeRenderer();
	}

	public void callStarted() {
		// Lost focus has already paused the renderer.
		if (active && focused)
			pauseRenderer();
	}

	/**
	 * Flushes pending work of the save manager, if one is registered.
	 */
	public void finishJobs() {
		SaveManager saveManager = (SaveManager) jniManager
				.get(GameView.SaveManagerJNIKey);
		if(saveManager != null)
			saveManager.flush();
	}

	public ZJNIManager getJNIManager() {
		return jniManager;
	}

	/**
	 * Getter for {@link ZPreferences}.
	 * @return {@link #prefs prefs}, {@link ZPreferences} instance.
	 */
	public ZPreferences getPreferences() {
		return prefs;
	}

	/**
	 * Listeners are asked in insertion order; the first returning true ends the loop, so later
	 * listeners never see that result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Iterator<ActivityResultListener> iterator = onActivityResultListeners.iterator(); iterator.hasNext();) {
			ActivityResultListener listener = iterator.next();
			if (listener.onActivityResult(requestCode, resultCode, data)){
				return;
			}
			
		}
	}

	@SuppressLint("NewApi")
	public WindowInsets onApplyWindowInsets(final WindowInsets insets) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout displayCutout = insets.getDisplayCutout();
			if(displayCutout != null) {
				renderer.nativeSurfaceViewDisplayCutoutApplied(displayCutout.getSafeInsetTop(), displayCutout.getSafeInsetBottom(), displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetRight());
			}
		}
		return insets;
	}

	public void onBackPressed() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// Runs on the GL thread; when native code reports the back press unhandled, the
				// activity is finished from that thread.
				boolean consumed = renderer.nativeBackPressed();
				if (!consumed)
					activity.finish();
			}
		});
	}

	/**
	 * Queues native teardown on the GL thread, meanwhile stops call listening, destroys lifecycle
	 * listeners and releases the ServiceLocator, then blocks the caller until nativeOnDestroy has
	 * completed.
	 */
	public void onDestroy() {
		final boolean[] done = new boolean[1];

		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (done) {
					renderer.nativeOnDestroy();
					done[0] = true;
					done.notify();
				}
			}
		});
		TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		for(LifecycleListener listener: lifecycle) {
			listener.zOnDestroy();
		}
		
		ServiceLocator.getInstance().release();
 
		// The flag is checked in a loop, so spurious wakeups and interrupts only lead to another
		// wait.
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public void onMenuPressed() {
		queueEvent(new Runnable() {

			@Override
			public void run() {
				renderer.nativeMenuPressed();
			}
		});

	}

	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onPause() {
		// Pauses only if the renderer is still running: when a call or lost focus has already
		// paused it, a second pause is skipped.
		if (active && !phoneStateListener.isInCall() && focused)
			pauseRenderer();
		active = false;

		for(LifecycleListener listener: lifecycle)
			listener.zOnPause();

		// Barrier: GL-thread events run in order, so once this Runnable sets done, the pause
		// queued above has also run, and only then does super.onPause stop the GL thread.
		final boolean[] done = new boolean[1];
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (done) {
					done[0] = true;
					done.notify();
				}
			}
		});

		synchronized (done) {
			while (!done[0]) {
				try {
					// Waits in one-second slices; the loop continues until done is true, so the
					// timeout only rechecks the flag.
					done.wait(1000);
				} catch (InterruptedException e) {
				}
			}
			super.onPause();
		}
	}

	public void onRestart() {
	}

	/**
	 * Listeners resume first, then super.onResume restarts the GL thread before resumeRenderer
	 * queues onto it; e.g. active false, not in a call and focused leads to one nativeOnResume.
	 */
	@Override
	public void onResume() {
		for(LifecycleListener listener: lifecycle)
			listener.zOnResume();

		super.onResume();
		if (!active && !phoneStateListener.isInCall() && focused)
			resumeRenderer();
	
		active = true;
	}
	
	public void onSensorChanged(SensorEvent event, int orientation) {
		renderer.onSensorChanged(event, orientation);
	}

	public void onStart() {
		analytics.onStart();
	}

	public void onStop() {
		analytics.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		focused = hasFocus;

		// Focus changes drive the renderer only while the activity is active and no call holds it
		// paused.
		if (active && focused && !phoneStateListener.isInCall())
			resumeRenderer();
		if (active && !focused && !phoneStateListener.isInCall())
			pauseRenderer();
	}

	/**
	 * Touches queued before the pause are dropped after nativeOnPause, on the GL thread.
	 */
	public void pauseRenderer() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeOnPause();
				renderer.clearTouchQueue();
			}
		});
	}

	public void restoreState(final Bundle state) {
		renderer.nativeRestoreState(state);
	}

	public void resumeRenderer() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeOnResume();
			}
		});
	}

	public void saveState(final Bundle state) {
		renderer.nativeSaveState(state);
	}

	public void setDebugMenuEnabled(boolean setting) {
	}

	/**
	 * Does nothing when no ZWidgetAccessor is stored under WidgetAccessorJNIKey.
	 */
	public void setIntentInterpreter(IntentInterpreter interpreter) {
		ZWidgetAccessor widgetAccessor = (ZWidgetAccessor) jniManager
				.get(WidgetAccessorJNIKey);
		if (widgetAccessor != null)
			widgetAccessor.setIntentInterpreter(interpreter);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		// The cast requires a ZRenderer, and assetManager is set before super.setRenderer starts
		// the GL thread, so the renderer has assets from its first callback.
		this.renderer = (ZRenderer) renderer;
		this.renderer.assetManager = activity.getResources().getAssets();
		super.setRenderer(renderer);
	}

	protected ArrayList<ActivityResultListener> onActivityResultListeners = new ArrayList<>();

	/**
	 * Assigned in the constructor and read by the pause, resume, focus and destroy paths.
	 */
	private CallStateListener phoneStateListener;
}
