/*
 * Bridges an Android activity to a game written against a midlet-style API, and keeps the
 * activity, drawing view, running game object and screen references in static fields that other
 * classes read. Application creates it and forwards every lifecycle callback to it. onCreate
 * prepares the window, the screen-size choices, the view, an overlay layout, system properties,
 * billing and analytics. The first onStart launches a worker thread whose run waits for the
 * surface, loads the game class by reflection and sets bStateReady. Later pause and start calls
 * switch the game between states 2 and 1 and notify registered Lifecycle listeners, but only once
 * bStateReady is true.
 */
package com.jalrorel.game.artofwar2ol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class AppCtrl implements Runnable {

	/**
	 * Caches the preference lookup in wasStartedBefore: 0 means not read yet, 1 means the
	 * first-start flag is already stored, 2 means it is not.
	 */
	private byte firstStartState = 0;
	/**
	 * Preference key under which markFirstStartDone records that the first-start event was sent.
	 */
	private String analyticsPrefKey = "GA_INST";

	public AppCtrl(Activity activity) {
		if (activity == null) {
			throw new RuntimeException("activity == null, sex impossible!");
		} else {
			// Publishes this instance and the activity through static fields and clears every game
			// and screen reference, so a new activity starts blank even when statics survive from
			// an earlier run in the same process.
			bStateReady = false;
			bStatePause = false;

			appcontrol = this;
			context = activity;
			midlet = null;
			midletview = null;
			currentDisplayable = null;
			currentCanvas = null;

		}
	}

	/**
	 * Maps the shorter screen side to an index into the ScreenConfig arrays: below 320 gives 0,
	 * exactly 320 gives 1 and above 320 gives 2. For example, a 480x800 screen has a shorter side
	 * of 480 and picks 2.
	 */
	private static int densityBucket(int minDimension) {
		int bucket = 1;
		if (minDimension < 320) {
			bucket = 0;
		} else {
			if (minDimension > 320) {
				bucket = 2;
			}
		}
		return bucket;
	}

	/**
	 * Adds a hidden full-screen layout over the content view; it must run after setContentView so
	 * that it stacks above the game view, and getAddLayout hands it out to other code.
	 */
	private static void addOverlayLayout() {
		addLayout = new LinearLayout(context);
		addLayout.setVisibility(View.GONE);
		context.addContentView(addLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private static void notifyStatusListeners(boolean resumed) {
		synchronized (statusListeners) {
			// The size is read once before the loop and null entries are skipped; the vector's
			// lock keeps add and remove from other threads out while the loop runs.
			int cnt = statusListeners.size();
			if (cnt > 0) {
				for (int i = 0; i < cnt; i++) {
					Object objSu = statusListeners.get(i);
					if (objSu != null) {
						if (resumed) {
							((Lifecycle) objSu).onResume();
						} else {
							((Lifecycle) objSu).onPause();
						}
					}
				}
			}
		}
	}

	public static void addApplicationStatusListener(Lifecycle su) {
		synchronized (statusListeners) {
			statusListeners.addElement(su);
		}
	}

	private static void resetState() {
		// Clearing bStateReady first makes onPause and onStart stop touching the game; the view is
		// paused before its reference is dropped.
		bStateReady = false;
		appcontrol = null;
		midlet = null;
		if (midletview != null) {
			midletview.pause();
			midletview = null;
		}
		currentDisplayable = null;
		currentCanvas = null;
	}

	private static void setSystemProperties() {
		try {
			// Each property is set in its own try block, so a failure reading the operator or
			// creating the WebView does not stop the remaining properties from being set.
			TelephonyManager tm = (TelephonyManager) AppCtrl.context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				String operatorName = tm.getNetworkOperator();
				System.setProperty(TextRenderer.decodeUtf(systemPropertyOperatorKey, true), operatorName);
			}
		} catch (Exception e2) {
		}
		try {
			WebView wv = new WebView(context);
			WebSettings settings = wv.getSettings();
			String originalUserAgent = settings.getUserAgentString();
			if (originalUserAgent != null) {
				// Keeps only the user agent text before the first space, so "Foo/5.0 (Linux)"
				// becomes "Foo/5.0"; when the space is at index 0 or 1, or there is no space
				// (indexOf gives -1), the whole string is kept.
				int pos = originalUserAgent.indexOf(' ');
				String correctUserAgent = pos > 1 ? originalUserAgent.substring(0, pos) : originalUserAgent;
				System.setProperty(TextRenderer.decodeUtf(userAgentKey, true), correctUserAgent);
			}
		} catch (Exception e2) {
		}
		try {
			System.setProperty(TextRenderer.decodeUtf(disabledPropertyKey, true), "false");
		} catch (Exception e) {
		}
	}

	private static void initBilling() {
		try {
			// Billing starts only when the app holds the permission named by the decoded key; any
			// exception leaves billing off without aborting onCreate.
			if (DialogTask.hasPermission(TextRenderer.decodeUtf(billingPermissionKey, true))) {
				BillingManager.start();
			}
		} catch (Exception e2) {
		}
	}

	private static void startAnalytics() {
		analyticsTracker = GoogleAnalyticsTracker.getInstance();
		analyticsTracker.start(TextRenderer.decodeUtf(new byte[] { 0x0, 0xd, 0x55, 0x41, 0x2d, 0x32, 0x35, 0x30, 0x33, 0x34, 0x32, 0x35, 0x32, 0x2d, 0x31 }, true), context);
	}

	private final boolean wasStartedBefore() {
		// The preference is read at most once while the cached state is nonzero; if getPreferences
		// returns null the state stays 0 and the method reports false.
		if (firstStartState > 0) {
			return firstStartState == 1;
		}
		SharedPreferences p = context.getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			if (p.getBoolean(analyticsPrefKey, false)) {
				firstStartState = 1;
			} else {
				firstStartState = 2;
			}
		}
		return firstStartState == 1;
	}

	private final void markFirstStartDone() {
		SharedPreferences p = context.getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor edit = p.edit();
			edit.putBoolean(analyticsPrefKey, true);
			edit.commit();
			// Resetting the cache to 0 makes the next wasStartedBefore call reread the stored
			// flag; nothing is changed when the preferences are null.
			firstStartState = 0;
		}
	}

	/**
	 * Requests a collection and then pauses for 50 ms; run calls it after the surface is ready and
	 * before it loads the game.
	 */
	public static final void gc() {
		System.gc();
		try {
			Thread.sleep(50);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the activity with request code 113 and polls every 50 ms until onActivityResult
	 * clears waitingForActivityResult, then returns the result intent for RESULT_OK and null
	 * otherwise. It must not run on the UI thread, because onActivityResult is delivered there and
	 * the loop would never end. The lock lets only one caller have a request outstanding at a
	 * time.
	 */
	public static Intent getActivityResult(Intent actIntent) {
		synchronized (activityResultLock) {
			try {
				activityResult = null;
				waitingForActivityResult = true;
				AppCtrl.context.startActivityForResult(actIntent, 113);

				while (waitingForActivityResult)
					SystemClock.sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return activityResult;
		}
	}

	public static final synchronized LinearLayout getAddLayout() {
		return addLayout;
	}

	public static final GameCanvas getCurrentCanvas() {
		return currentCanvas;
	}

	public static final GoogleAnalyticsTracker getGoogleAnalyticsTracker() {
		return analyticsTracker;
	}

	public static AssetFileDescriptor getResourceAsAssetFileDescriptor(String prefixedName) {
		String unprefixedName;

		// Tries the screen-size prefixed name first and then the plain name, after stripping a
		// leading slash. With prefix "hd/" and name "/img.png", it tries "hd/img.png" and then
		// "img.png", and returns null when neither opens.
		if (prefixedName.startsWith("/")) {
			unprefixedName = prefixedName.substring(1);
		} else {
			unprefixedName = prefixedName;
		}

		String[] filenames;

		if (resourcePrefix.length() == 0) {
			filenames = new String[] { unprefixedName };
		} else {
			filenames = new String[] { (resourcePrefix + unprefixedName), unprefixedName };
		}

		AssetFileDescriptor afd = null;
		for (int i = 0; i < filenames.length; i++) {
			try {
				afd = context.getAssets().openFd(filenames[i]);
				if (afd != null) {
					break;
				}

			} catch (Exception ioe) {
				afd = null;
			}
		}

		return afd;
	}

	public static InputStream getResourceAsStream(String prefixedName) {
		String unprefixedName;

		if (prefixedName.startsWith("/")) {
			unprefixedName = prefixedName.substring(1);
		} else {
			unprefixedName = prefixedName;
		}

		String[] filenames;

		if (resourcePrefix.length() == 0) {
			filenames = new String[] { unprefixedName };
		} else {
			filenames = new String[] { (resourcePrefix + unprefixedName), unprefixedName };
		}

		// Same lookup order as getResourceAsAssetFileDescriptor, but the flag passed to
		// AssetLoader comes from resourceCodec applied to the original name; resourceCodec is set
		// in onCreate, so this needs onCreate to have run.
		boolean safe = resourceCodec.drawText(prefixedName, null);

		InputStream in = null;
		for (int i = 0; i < filenames.length; i++) {
			try {
				in = AssetLoader.openAsset(filenames[i], safe);
				if (in != null) {
					break;
				}

			} catch (Exception ioe) {
				in = null;
			}
		}

		return in;
	}

	private static void stopAnalytics() {
		if (analyticsTracker != null) {
			analyticsTracker.stop();
		}
	}

	private final void trackAppStart() {
		// On the first run recorded in preferences, this sends a first-start event labelled with
		// the package name, dispatches it, waits one second and stores the flag; later runs only
		// dispatch queued events. It runs on the worker thread, so the sleep does not block the
		// UI.
		if (analyticsTracker != null) {
			if (!wasStartedBefore()) {
				String pkgName = AppCtrl.class.getPackage().getName();
				if (pkgName == null || pkgName.length() < 1) {
					pkgName = "unknown";
				}
				analyticsTracker.trackEvent("AppFirstStart", pkgName, null, 0);
				analyticsTracker.dispatch();
				SystemClock.sleep(1000);
				markFirstStartDone();
			} else {
				analyticsTracker.dispatch();
			}
		}
	}

	private final void configureScreen() {
		// Returns at once when no ScreenConfig array has entries. Otherwise each configured array
		// is indexed by the bucket, and an array too short for that index is skipped through the
		// caught exception, which keeps the earlier value.
		if ((ScreenConfig.resourcePrefixes == null || ScreenConfig.resourcePrefixes.length == 0) && (ScreenConfig.orientations == null || ScreenConfig.orientations.length == 0) && (ScreenConfig.midletSuffixes == null || ScreenConfig.midletSuffixes.length == 0)) {
			return;
		}
		DisplayMetrics m = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(m);
		int minDimension = Math.min(m.widthPixels, m.heightPixels);
		int maxDimension = Math.max(m.widthPixels, m.heightPixels);
		int bucket = densityBucket(minDimension);
		if (bucket < 0) {
			return;
		}
		if (ScreenConfig.resourcePrefixes != null && ScreenConfig.resourcePrefixes.length > 0) {
			try {
				resourcePrefix = ScreenConfig.resourcePrefixes[bucket];
			} catch (Exception ignored) {
			}
		}
		if (ScreenConfig.midletSuffixes != null && ScreenConfig.midletSuffixes.length > 0) {
			try {
				midletClassSuffix = ScreenConfig.midletSuffixes[bucket];
			} catch (Exception ignored2) {
			}
		}
		if (ScreenConfig.orientations != null && ScreenConfig.orientations.length > 0) {
			try {
				int orientation = ScreenConfig.orientations[bucket];
				context.setRequestedOrientation(orientation);
			} catch (Exception ignored3) {
			}
		}
	}

	public static void removeApplicationStatusListener(Lifecycle su) {
		synchronized (statusListeners) {
			statusListeners.removeElement(su);
		}
	}

	public void destroy() {
		// After context is nulled, static helpers that use context can no longer be called.
		resetState();
		context.setResult(Activity.RESULT_OK);
		context.finish();
		context = null;
	}

	@Override
	public boolean equals(Object o) {
		try {
			// The first call with an empty Hashtable is answered by identity comparison and sets
			// equalsCalled. Any later call, or a non-Hashtable argument (which throws
			// ClassCastException inside the try), polls every 40 ms until run has set midlet and
			// then delegates to it.
			if (!equalsCalled && ((Hashtable<?, ?>) o).size() == 0) {
				equalsCalled = true;
				return super.equals(o);
			}
		} catch (Exception e) {
		}
		while (midlet == null) {
			SystemClock.sleep(40);
		}
		return midlet.equals(o);
	}

	private boolean equalsCalled = false;

	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Only a reply with request code 113 is taken, and only while a caller waits. The result
		// is stored before the flag is cleared, so getActivityResult returns it once its loop
		// ends.
		if (waitingForActivityResult && requestCode == 113) {

			if (resultCode == Activity.RESULT_OK) {
				activityResult = resultIntent;
			} else {
				activityResult = null;
			}
			waitingForActivityResult = false;
		}
	}

	public void onCreate() {
		// Window features must be requested before setContentView; configureScreen runs before the
		// view is created so that the orientation and resource prefix are already chosen.
		context.requestWindowFeature(Window.FEATURE_NO_TITLE);
		context.requestWindowFeature(Window.FEATURE_PROGRESS);
		context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		configureScreen();

		resourceCodec = TextRenderer.getInstance();

		midletview = new CanvasView(context);
		context.setContentView(midletview);

		addOverlayLayout();

		setSystemProperties();
		initBilling();
		startAnalytics();
	}

	public void onDestroy() {
		bStateReady = false;

		// Resumes the game, stops billing and analytics and clears statics, then ends the process
		// with System.exit, so no code after this method runs.
		if (midlet != null) {
			midlet.resumeApp();
		}
		BillingManager.stop();
		stopAnalytics();

		resetState();

		System.exit(0);
	}

	public void onPause() {
		// Ignored until run has loaded the game; here the game gets state 2, and onStart and run
		// set state 1.
		if (bStateReady && midlet != null) {
			midlet.setState(2);
			bStatePause = true;

			notifyStatusListeners(false);
		}
	}

	public void onResume() {
		onStart();
	}

	public void onStart() {
		// The first call starts the worker thread that loads the game; later calls, once the game
		// is ready, set state 1 and tell listeners to resume. onResume also routes here, so a
		// start followed by a resume notifies listeners twice.
		if (thread == null) {
			thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		} else if (bStateReady && midlet != null) {
			midlet.setState(1);
			bStatePause = false;

			notifyStatusListeners(true);
		}
	}

	public void onStop() {
		onPause();
	}

	@Override
	public void run() {
		trackAppStart();
		// Polls every 200 ms until the view reports its surface ready.
		while (!midletview.surfaceReady) {
			SystemClock.sleep(200);
		}

		gc();

		// open MIDlet
		synchronized (this) {
			if (midlet == null) {
				AppBase mdlNxt = null;
				try {
					// The class name is the package, then the midletClassSuffix chosen by
					// configureScreen, then "aow2ol"; with an empty suffix it is the package plus
					// ".aow2ol". Loading logs and stops when the class is missing or its
					// MIDlet-Vendor property does not match, and bStateReady stays false.
					mdlNxt = (AppBase) Class.forName(AppCtrl.class.getPackage().getName() + "." + midletClassSuffix + "aow2ol").newInstance();

					TextButton.defaultValue = mdlNxt;

					if (mdlNxt == null || !mdlNxt.getProperty("MIDlet-Vendor").equals("ExampleVendor")) {
						throw new Exception("mdl i n");
					}
				} catch (Exception e) {
					Log.e("Strtr", "mdlt!");
					e.printStackTrace();
					return;
				}

				// When equals was already called, the new game's equals is invoked with an empty
				// Hashtable; its result only triggers a 1 ms sleep.
				if (equalsCalled && mdlNxt.equals(new Hashtable<Object, Object>())) {
					SystemClock.sleep(1);
				}

				midlet = mdlNxt;
			}
			midlet.setState(1);

			// Set last and inside the lock, so lifecycle methods use midlet only after it is in
			// place and started.
			bStateReady = true;
		}
	}

	private static final Object activityResultLock = new Object();

	private static volatile Intent activityResult = null;

	/**
	 * Set by getActivityResult and cleared by onActivityResult; both sides use request code 113.
	 */
	private static boolean waitingForActivityResult = false;
	public static AppCtrl appcontrol;
	public static AppBase midlet;

	public static GameView midletview;
	public static Activity context;
	public static boolean bStatePause;
	public static boolean bStateReady;

	public static ScreenBase currentDisplayable;
	public static GameCanvas currentCanvas;
	public static ScreenBase nextDisplayable;
	/**
	 * Chosen by configureScreen; when it is empty, resources are looked up by their plain name
	 * only.
	 */
	private static String resourcePrefix = "";
	private static String midletClassSuffix = "";

	private static LinearLayout addLayout;
	private static Thread thread = null;
	/**
	 * Lifecycle listeners; the vector's own monitor guards both iteration and changes.
	 */
	private static Vector statusListeners = new Vector();

	private static GoogleAnalyticsTracker analyticsTracker = null;

	private static TextRenderer resourceCodec = null;

	/**
	 * Property and permission names kept encoded and decoded with TextRenderer.decodeUtf where
	 * they are used.
	 */
	private static byte[] systemPropertyOperatorKey = new byte[] { 0x0, 0x1b, 0x77, 0x69, 0x72, 0x65, 0x6c, 0x65, 0x73, 0x73, 0x2e, 0x6d, 0x65, 0x73, 0x73, 0x61, 0x67, 0x69, 0x6e, 0x67, 0x2e, 0x73, 0x6d, 0x73, 0x2e, 0x73, 0x6d,
			0x73, 0x63 };
	private static byte[] userAgentKey = new byte[] { 0x0, 0x15, 0x6d, 0x69, 0x63, 0x72, 0x6f, 0x65, 0x64, 0x69, 0x74, 0x69, 0x6f, 0x6e, 0x2e, 0x70, 0x6c, 0x61, 0x74, 0x66, 0x6f, 0x72, 0x6d };
	private static byte[] disabledPropertyKey = new byte[] { 0x0, 0xe, 0x68, 0x74, 0x74, 0x70, 0x2e, 0x6b, 0x65, 0x65, 0x70, 0x41, 0x6c, 0x69, 0x76, 0x65 };
	private static byte[] billingPermissionKey = new byte[] { 0x0, 0x1b, 0x63, 0x6f, 0x6d, 0x2e, 0x61, 0x6e, 0x64, 0x72, 0x6f, 0x69, 0x64, 0x2e, 0x76, 0x65, 0x6e, 0x64, 0x69, 0x6e, 0x67, 0x2e, 0x42, 0x49, 0x4c, 0x4c, 0x49,
			0x4e, 0x47 };
}
