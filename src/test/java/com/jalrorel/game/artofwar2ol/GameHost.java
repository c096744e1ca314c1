package com.jalrorel.game.artofwar2ol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Plays the host's part for the start and the tests: builds the launcher Activity, hands the drawing
 * surface a Bitmap-backed holder, lets the game thread run while the main looper is served, and feeds
 * keys, touches and lifecycle calls. It never destroys the Activity: AppCtrl.onDestroy ends the
 * process.
 */
public final class GameHost {

	public final ActivityController<Application> controller;
	public final BitmapSurfaceHolder holder;
	private final File folder;

	private GameHost(File folder) {
		this.folder = folder;
		controller = Robolectric.buildActivity(Application.class).create();
		GameView view = AppCtrl.midletview;
		controller.start().resume().visible();
		idle();
		int width = view.getWidth() > 0 ? view.getWidth() : 320;
		int height = view.getHeight() > 0 ? view.getHeight() : 480;
		holder = new BitmapSurfaceHolder(width, height, folder);
		view.surfaceHolder = holder;
		view.surfaceCreated(holder);
	}

	/** Starts the game; frames are written to folder when it is not null. */
	public static GameHost start(File folder) {
		return new GameHost(folder);
	}

	/** Lets the game run for about the given time, serving the main looper meanwhile. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void key(int keyCode) {
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		run(100);
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(300);
	}

	private void motion(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		AppCtrl.midletview.dispatchTouchEvent(event);
		event.recycle();
		run(50);
	}

	public void touch(int x, int y) {
		motion(MotionEvent.ACTION_DOWN, x, y);
		motion(MotionEvent.ACTION_UP, x, y);
		run(300);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		motion(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 5; i++) {
			motion(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		}
		motion(MotionEvent.ACTION_UP, x2, y2);
		run(300);
	}

	public void pause() {
		controller.pause();
		run(200);
	}

	public void resume() {
		controller.resume();
		run(200);
	}

	/**
	 * Runs one line of an input script: "wait MS", "key NAME" (KeyEvent.KEYCODE_NAME, e.g. DPAD_DOWN,
	 * 5, SOFT_LEFT), "touch X Y", "drag X1 Y1 X2 Y2", "pause", "resume", "shot NAME" (writes the
	 * current frame as NAME.png). Blank lines and lines starting with # are skipped.
	 */
	public void command(String line) throws IOException {
		String[] w = line.trim().split("\\s+");
		if (w[0].isEmpty() || w[0].startsWith("#")) {
			return;
		}
		switch (w[0]) {
		case "wait":
			run(Long.parseLong(w[1]));
			break;
		case "key":
			key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]));
			break;
		case "touch":
			touch(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			break;
		case "drag":
			drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
			break;
		case "pause":
			pause();
			break;
		case "resume":
			resume();
			break;
		case "shot":
			holder.save(new File(folder, w[1] + ".png"));
			break;
		// "overlay NAME": the dialog views over the game (an ad, a form) as NAME.png; "click LABEL":
		// clicks the overlay's button with that text, or its first image for "click image"; "opened":
		// logs each Activity the game started (a link opened through openUrl).
		case "overlay":
			overlay(new File(folder, w[1] + ".png"));
			break;
		case "click":
			click(line.trim().substring(5).trim());
			break;
		case "opened":
			for (android.content.Intent intent; (intent = shadowOf(controller.get()).getNextStartedActivity()) != null;) {
				System.out.println("opened: " + intent.getAction() + " " + intent.getDataString());
			}
			break;
		default:
			throw new IllegalArgumentException("unknown input: " + line);
		}
	}

	private void overlay(File file) throws IOException {
		View view = AppCtrl.getAddLayout();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(holder.frame().getWidth(), holder.frame().getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		if (view != null && view.getVisibility() == View.VISIBLE) {
			view.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
			view.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
			view.draw(new android.graphics.Canvas(bitmap));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void click(String label) {
		View view = find(AppCtrl.getAddLayout(), label);
		if (view == null) {
			System.out.println("click: no " + label + " shown");
			return;
		}
		view.performClick();
		run(300);
	}

	private static View find(View view, String label) {
		if (view instanceof ImageView && "image".equals(label)
				|| view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void script(File file) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			for (String line; (line = in.readLine()) != null;) {
				System.out.println("input: " + line);
				command(line);
			}
		}
	}
}
