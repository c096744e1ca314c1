/*
 * setCurrent switches the screen. AppCtrl.currentDisplayable and currentCanvas are updated on the
 * caller's thread and focus moves at once, while the overlay changes are posted to the UI thread
 * without waiting. runOnUiThread is how this class and DialogBase reach that thread.
 */
package com.jalrorel.game.artofwar2ol;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.concurrent.FutureTask;

/**
 * Shows one screen at a time: a game canvas on the drawing surface, or a dialog in the overlay
 * layout above it. The current screen is kept in AppCtrl.
 */
public final class Display {

	private static Display instance = null;
	public static Display sharedValue = new Display();

	Display() {
	}

	public static synchronized Display getInstance() {
		if (instance == null) {
			instance = new Display();
		}
		return instance;
	}

	public static ScreenBase getCurrent() {
		return AppCtrl.currentDisplayable;
	}

	/**
	 * Returns the value unchanged.
	 */
	public Object wrapValue(Object value) {
		return value;
	}

	/**
	 * Null changes nothing. Showing a MessageBox remembers the screen under it in
	 * AppCtrl.nextDisplayable, which its OK command shows again. The old screen loses focus and
	 * the new one gains it.
	 */
	public void setCurrent(ScreenBase next) {
		if (next == null) {
			return;
		}
		ScreenBase previous = AppCtrl.currentDisplayable;
		// A box shown over another box keeps the screen from before the first one, so closing a
		// chain of boxes returns to the first screen that is not a box.
		if (next instanceof MessageBox && !(previous instanceof MessageBox)) {
			AppCtrl.nextDisplayable = previous;
		}
		AppCtrl.currentDisplayable = next;
		if (previous != null && previous != next) {
			previous.setFocused(false);
		}
		if (next instanceof GameCanvas) {
			final GameCanvas canvas = (GameCanvas) next;
			AppCtrl.currentCanvas = canvas;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinearLayout overlay = AppCtrl.getAddLayout();
					if (overlay != null) {
						overlay.removeAllViews();
						overlay.setVisibility(View.GONE);
					}
					if (AppCtrl.midletview != null) {
						AppCtrl.midletview.requestFocus();
					}
				}
			}, false);
			canvas.setFocused(true);
			if (AppCtrl.midletview != null) {
				AppCtrl.midletview.setCurrentCanvas(canvas);
			}
		} else if (next instanceof DialogBase) {
			final DialogBase dialog = (DialogBase) next;
			AppCtrl.currentCanvas = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinearLayout overlay = AppCtrl.getAddLayout();
					if (overlay == null) {
						return;
					}
					overlay.removeAllViews();
					// An Android view can have only one parent, and addView throws if the dialog
					// view is still attached elsewhere.
					if (dialog.view.getParent() != null) {
						((ViewGroup) dialog.view.getParent()).removeView(dialog.view);
					}
					overlay.setGravity(Gravity.CENTER);
					// WRAP_CONTENT with centre gravity shows an alert as a box in the middle;
					// other dialogs fill the overlay.
					int size = dialog.alert ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT;
					overlay.addView(dialog.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
					overlay.setVisibility(View.VISIBLE);
					dialog.view.requestFocus();
				}
			}, false);
			dialog.setFocused(true);
		}
	}

	/**
	 * Runs the task on the UI thread: at once when called there, otherwise posted, and with wait
	 * set the caller blocks until it has run.
	 */
	static void runOnUiThread(Runnable task, boolean wait) {
		Activity activity = AppCtrl.context;
		// Running inline on the UI thread also avoids waiting for a task that could only run after
		// the wait ends; with no Activity, the task runs on the caller's thread.
		if (Looper.myLooper() == Looper.getMainLooper() || activity == null) {
			task.run();
			return;
		}
		if (!wait) {
			activity.runOnUiThread(task);
			return;
		}
		FutureTask<Object> future = new FutureTask<Object>(task, null);
		activity.runOnUiThread(future);
		try {
			future.get();
		} catch (Exception e) {
			// Any exception from the task, or an interrupted wait, reaches the caller wrapped in a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
