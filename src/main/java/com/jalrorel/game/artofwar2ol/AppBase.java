/*
 * The game subclass supplies startApp and pauseApp, which setState calls as the lifecycle moves,
 * and the remembered state makes repeated requests do nothing. Properties are loaded from the
 * assets once for all instances, on first use, under the class lock. The static helpers reach the
 * Activity and the controller through AppCtrl's static fields, so openUrl and exitApp do nothing
 * before those are set.
 */
package com.jalrorel.game.artofwar2ol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.util.Properties;

/**
 * The game class: AppCtrl creates it by name and drives it through setState. Its properties come
 * from the asset file app.properties.
 */
public abstract class AppBase {

	private static final String PROPERTIES_FILE = "app.properties";
	private static Properties properties = null;

	// 0 = created, 1 = started, 2 = paused
	private int state = 0;

	public AppBase() {
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	/**
	 * Called by AppCtrl.onDestroy: the game ends.
	 */
	protected abstract void resumeApp();

	/**
	 * 1 starts the game (or resumes it after a pause), 2 pauses it. A call that does not change the
	 * state, or an unknown state, does nothing.
	 */
	public void setState(int newState) {
		// Once state has left 0 it never returns there, so startApp runs again on every move from
		// 2 back to 1.
		if (newState == state) {
			return;
		}
		if (newState == 1) {
			state = 1;
			startApp();
		} else if (newState == 2) {
			state = 2;
			pauseApp();
		}
	}

	/**
	 * Returns null for a key that is not in app.properties.
	 */
	public String getProperty(String key) {
		synchronized (AppBase.class) {
			if (properties == null) {
				properties = new Properties();
				try {
					InputStream in = AppCtrl.context.getAssets().open(PROPERTIES_FILE);
					try {
						properties.load(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// A missing or unreadable file leaves the Properties empty but non-null, so
					// loading is not tried again and every key gives null.
					e.printStackTrace();
				}
			}
		}
		return properties.getProperty(key);
	}

	/**
	 * Opens the URL with the viewer the system picks. Returns false when no Activity is available
	 * or the request fails.
	 */
	public static boolean openUrl(String url) {
		Activity activity = AppCtrl.context;
		if (activity == null || url == null) {
			return false;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Ends the game: AppCtrl clears its state and finishes the Activity, on the UI thread.
	 */
	public static void exitApp() {
		final AppCtrl control = AppCtrl.appcontrol;
		final Activity activity = AppCtrl.context;
		if (control == null || activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Another controller may have been installed by the time this runs; only the one
				// seen at the call is destroyed.
				if (AppCtrl.appcontrol == control) {
					control.destroy();
				}
			}
		});
	}
}
