/*
 * Drives the whole game inside Robolectric for tests and scripted runs. The constructor builds and
 * shows the Activity and swaps in a bitmap surface, and every input helper dispatches its events
 * and then calls run, so the game thread and the main looper get time to react. Script lines enter
 * through command, which maps words to these helpers and, after a restart or reinstall, forwards
 * to the new host. Ending works in layers: end replays onDestroy's steps short of the exit,
 * endProcess resets statics by reflection, and restart or reinstall then build a fresh host on the
 * same application.
 */
package com.jalrorel.game.artofwar2ol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the host's part for the start and the tests: builds the launcher Activity, hands the drawing
 * surface a Bitmap-backed holder, lets the game thread run while the main looper is served, and feeds
 * keys, touches and lifecycle calls. It never destroys the Activity: AppCtrl.onDestroy ends the
 * process.
 */
public final class GameHost {

	/**
	 * Kept so that pause, resume, end and opened all drive the same Activity.
	 */
	public final ActivityController<Application> controller;
	public final BitmapSurfaceHolder holder;
	/**
	 * Where shots go; a restarted host keeps the first run's folder here while its frames go to a
	 * subfolder.
	 */
	private final File folder;
	/** Every MediaPlayer the game makes (its music), in order. */
	public final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();

	/**
	 * Holds the descriptors open for the life of the JVM; each registerSounds call appends again.
	 */
	private static final List<AssetFileDescriptor> soundDescriptors = new ArrayList<AssetFileDescriptor>();

	/**
	 * Lets Robolectric's MediaPlayer prepare the game's sound assets ("s" + index + "o", "3" or
	 * "m", which SoundPlayer opens by descriptor): each is registered as a clip of 500 ms (the one
	 * quarter note of the MIDI files at their default tempo). All assets lie in one package file, so
	 * a descriptor's offset tells which one it is.
	 */
	public static void registerSounds() {
		// Robolectric matches media by this string, so each asset's key comes from its offset
		// alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		try {
			for (String name : assets.list("")) {
				// Example: "s12o" and "s33" match, but "s3" does not, because one o, 3 or m must
				// follow the digits.
				if (name.matches("s\\d+[o3m]")) {
					// Kept open (closing a descriptor needs java.io opened to Robolectric).
					AssetFileDescriptor afd = assets.openFd(name);
					soundDescriptors.add(afd);
					// MediaInfo(500, 0) is a 500 ms duration with no preparation delay.
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(500, 0));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The host of a game started again (restart): shots still go to folder, the new run's frames to
	 * frames, so that they don't overwrite the first run's.
	 */
	private GameHost(File folder, File frames) {
		this.folder = folder;
		// Registered before the Activity is built, so players made during create are listed too;
		// the listener is static, so a restarted host's list takes over.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(Application.class).create();
		// The view is read right after create, but its size is read only after start, resume,
		// visible and a looper pass, once layout has had a chance to run.
		GameView view = AppCtrl.midletview;
		controller.start().resume().visible();
		idle();
		// A view that is not laid out yet reports 0, so the holder falls back to 320x480.
		int width = view.getWidth() > 0 ? view.getWidth() : 320;
		int height = view.getHeight() > 0 ? view.getHeight() : 480;
		holder = new BitmapSurfaceHolder(width, height, frames);
		// The holder is installed before surfaceCreated, so anything drawn in response lands in
		// the bitmap.
		view.surfaceHolder = holder;
		view.surfaceCreated(holder);
	}

	/** Starts the game; frames are written to folder when it is not null. */
	public static GameHost start(File folder) {
		registerSounds();
		// The first run writes its frames and its shots to the same folder.
		return new GameHost(folder, folder);
	}

	/** Lets the game run for about the given time, serving the main looper meanwhile. */
	public void run(long millis) {
		// Uses wall-clock time because the game thread runs in real time while this thread serves
		// the main looper every 10 ms; the body runs at least once even for 0 ms, and the final
		// idle delivers what was posted during the last sleep.
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops early, so the caller can still see the
				// interrupt.
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes to the output how many sound players the game made and how many of them play. */
	public void sound() {
		int playing = 0;
		for (MediaPlayer player : players) {
			playing += player.isPlaying() ? 1 : 0;
		}
		System.out.println("sound: " + players.size() + " players made, " + playing + " playing");
	}

	/**
	 * The key is held for 100 ms, then 300 ms follow for the game to react; both events go to the
	 * view, not the Activity.
	 */
	public void key(int keyCode) {
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		run(100);
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		run(300);
	}

	/**
	 * Down time and event time are the same, and the event is recycled once dispatchTouchEvent has
	 * returned.
	 */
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

	/**
	 * Moves in five equal steps: from (0,0) to (100,50) they go to (20,10), (40,20), (60,30),
	 * (80,40) and (100,50), with integer division rounding toward zero.
	 */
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
	 * Types into the input dialog the game shows on Android widgets (its text field) and presses
	 * its OK button (the Command of priority 1), as a player would.
	 */
	public void text(String value) {
		android.widget.EditText field = null;
		android.widget.Button ok = null;
		// Polls for up to 15 s and serves the looper for 100 ms between tries, because the dialog
		// may appear only after the game thread gets to it.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && (field == null || ok == null); run(100)) {
			field = find(AppCtrl.getAddLayout(), android.widget.EditText.class);
			ok = find(AppCtrl.getAddLayout(), android.widget.Button.class);
		}
		if (field == null || ok == null) {
			throw new IllegalStateException("no input dialog is shown");
		}
		field.setText(value);
		ok.performClick();
		run(500);
	}

	/** Presses the Cancel button (the Command of priority 0) of the input dialog the game shows. */
	public void cancel() {
		android.widget.Button cancel = null;
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && cancel == null; run(100)) {
			// Priority 0 selects the Cancel button; the text field is not needed here.
			cancel = find(AppCtrl.getAddLayout(), android.widget.Button.class, 0);
		}
		if (cancel == null) {
			throw new IllegalStateException("no input dialog is shown");
		}
		cancel.performClick();
		run(500);
	}

	private static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
		return find(view, type, 1);
	}

	/** The first view of the type in the tree; for a Button, the one of the command of the priority. */
	private static <T extends android.view.View> T find(android.view.View view, Class<T> type, int priority) {
		// Other types match on type alone, but a Button must carry a Command tag of the wanted
		// priority, which tells OK from Cancel; the search is depth-first and the first match
		// wins.
		if (type.isInstance(view) && (type != android.widget.Button.class || view.getTag() instanceof Command && ((Command) view.getTag()).priority == priority)) {
			return type.cast(view);
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type, priority);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps row N of the list dialog the game shows (the market's purchase list), or cancels it (N < 0). */
	public void pick(int row) {
		android.app.AlertDialog list = null;
		// The latest alert dialog may be one that was already dismissed, so it must also be
		// showing.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && (list == null || !list.isShowing()); run(100)) {
			list = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		}
		if (list == null || !list.isShowing()) {
			throw new IllegalStateException("no list dialog is shown");
		}
		if (row >= 0) {
			shadowOf(list).clickOnItem(row);
		} else {
			// cancel rather than dismiss, so the dialog's cancel listener runs.
			list.cancel();
		}
		run(500);
	}

	/** Plays the market's part after an install: broadcasts the install referrer to the app. */
	public void referrer(String value) {
		// Sent to the whole application, so any receiver registered for this action gets it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value));
		run(100);
	}

	/** The host that "restart" started; later script lines go to it. */
	private GameHost restarted;

	/**
	 * Ends the game as AppCtrl.onDestroy ends it, short of the process end: the Activity is paused
	 * and stopped, then onDestroy's steps before its System.exit run (the game gets resumeApp, which
	 * ends its loop through exitGame; billing and analytics stop; AppCtrl drops the game), and the
	 * game's loop thread is given time to finish. System.exit, which this host cannot run, would
	 * end that thread anyway; endProcess stands for the rest of it.
	 */
	public void end() {
		// Pausing and stopping first gives the game its pause callbacks before the destroy steps.
		controller.pause().stop();
		run(200);
		Thread loop = null;
		// Finds the loop thread by its stack, as any thread currently inside battle2.GameLoop.run;
		// the last match wins, and if none is found loop stays null and there is no wait.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().endsWith(".battle2.GameLoop") && frame.getMethodName().equals("run")) {
					loop = thread.getKey();
				}
			}
		}
		// Clears the flag MediaTest waits on before it sends lifecycle calls.
		AppCtrl.bStateReady = false;
		if (AppCtrl.midlet != null) {
			AppCtrl.midlet.resumeApp();
		}
		BillingManager.stop();
		try {
			// Private AppCtrl methods, invoked in this order; if one is missing, the whole end
			// fails with IllegalStateException.
			for (String step : new String[] {"stopAnalytics", "resetState"}) {
				java.lang.reflect.Method method = AppCtrl.class.getDeclaredMethod(step);
				method.setAccessible(true);
				method.invoke(null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Waits up to 10 s for the loop thread to die, still serving the main looper so that work
		// the loop posts can finish.
		long end = System.currentTimeMillis() + 10000;
		while (loop != null && loop.isAlive() && System.currentTimeMillis() < end) {
			run(50);
		}
	}

	/**
	 * Ends the game (end) and starts it again in a new launcher Activity of the same Robolectric
	 * application: the files the game stored are there for the new start. In between, the static
	 * state a new process would start from is restored (endProcess), so that what the new start
	 * holds comes from storage, not from the old run's memory.
	 */
	public GameHost restart() {
		end();
		endProcess();
		// restarts is static, so frame folders go restart-1, restart-2 and so on across every host
		// in the JVM.
		return new GameHost(folder, folder == null ? null : new File(folder, "restart-" + ++restarts));
	}

	/**
	 * A new install on the same device: as restart, but the app's storage is emptied before the new
	 * start (its files, where RecordStore keeps the stores, and the Activity's preferences). The
	 * stand-ins keep what they hold, as servers do.
	 */
	public GameHost reinstall() {
		end();
		endProcess();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// Deletes every file in the app's files directory, then the preferences named after the
		// Activity class.
		for (String file : app.fileList()) {
			app.deleteFile(file);
		}
		app.deleteSharedPreferences(Application.class.getSimpleName());
		return new GameHost(folder, folder == null ? null : new File(folder, "restart-" + ++restarts));
	}

	private static int restarts;

	/**
	 * Stands for the process end: in this JVM the classes and their statics live on, so what a new
	 * process would start from is put back: AppCtrl's game thread and status listeners (a new process
	 * has none), the record stores open in memory, and the statics, back to their initial values,
	 * that hold what the game keeps in storage (the sound option, queued reports, flags, credentials,
	 * saved list, purchases) and that the game's start does not set again itself. So what the new
	 * start holds of them can only come from storage.
	 */
	public static void endProcess() {
		try {
			// Each static is looked up by name; a renamed field raises
			// ReflectiveOperationException, which is rethrown as IllegalStateException.
			setStatic(AppCtrl.class, "thread", null);
			((java.util.Vector<?>) getStatic(AppCtrl.class, "statusListeners")).clear();
			((java.util.Hashtable<?, ?>) getStatic(RecordStore.class, "sessions")).clear();
			((java.util.Vector<?>) getStatic(BillingManager.class, "purchases")).clear();
			setStatic(BillingManager.class, "instance", null);
			// The game classes are loaded by name from the battle2 subpackage of AppCtrl's
			// package.
			String game = AppCtrl.class.getPackage().getName() + ".battle2.";
			setStatic(Class.forName(game + "SoundPlayer"), "enabled", false);
			Class<?> loop = Class.forName(game + "GameLoop");
			((java.util.Vector<?>) getStatic(loop, "pendingReports")).clear();
			setStatic(loop, "reporterStarted", false);
			setStatic(loop, "exitFlag", false);
			setStatic(loop, "exitNow", false);
			Class<?> data = Class.forName(game + "GameData");
			setStatic(data, "purchased", false);
			setStatic(data, "lastTimestamp", 0L);
			setStatic(data, "loginLength", 0);
			setStatic(data, "passwordLength", 0);
			setStatic(data, "savedItemCount", 0);
			// Zeroed in place rather than replaced, so the arrays keep their length and any
			// reference the game holds sees the reset.
			for (String array : new String[] {"primaryItems", "secondaryItems", "savedItems"}) {
				java.util.Arrays.fill((byte[]) getStatic(data, array), (byte) 0);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Runs one line of an input script: "wait MS", "key NAME" (KeyEvent.KEYCODE_NAME, e.g. DPAD_DOWN,
	 * 5, SOFT_LEFT), "touch X Y", "drag X1 Y1 X2 Y2", "pause", "resume", "referrer VALUE", "text WORDS"
	 * (typed into the game's input dialog, then OK), "cancel" (its Cancel), "pick N" (row N of its
	 * list dialog), "sound",
	 * "restart", "reinstall" (a new install: restart on emptied app storage), "opened", "shot NAME"
	 * (writes the current frame as NAME.png). Blank lines and lines starting with # are skipped.
	 */
	public void command(String line) throws IOException {
		// After a restart or reinstall this host is done, so every later line goes down the chain
		// to the newest host.
		if (restarted != null) {
			restarted.command(line);
			return;
		}
		// A blank line splits into a single empty word, which the next check skips.
		String[] w = line.trim().split("\\s+");
		if (w[0].isEmpty() || w[0].startsWith("#")) {
			return;
		}
		switch (w[0]) {
		case "wait":
			run(Long.parseLong(w[1]));
			break;
		case "sound":
			sound();
			break;
		case "key":
			// Example: "key DPAD_DOWN" looks up KEYCODE_DPAD_DOWN.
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
		case "referrer":
			referrer(w[1]);
			break;
		case "text":
			// Takes the rest of the raw line, so inner spacing is kept: "text  two  words" types
			// "two  words".
			text(line.trim().substring(4).trim());
			break;
		case "cancel":
			cancel();
			break;
		case "pick":
			pick(Integer.parseInt(w[1]));
			break;
		case "restart":
			restarted = restart();
			break;
		case "reinstall":
			restarted = reinstall();
			break;
		case "shot":
			// Shots go to the first run's folder and are named after the second word.
			holder.save(new File(folder, w[1] + ".png"));
			break;
		case "opened":
			// Drains every Activity start the game has asked for since the last drain, printing
			// each one's action and data.
			for (android.content.Intent intent; (intent = shadowOf(controller.get()).getNextStartedActivity()) != null;) {
				System.out.println("opened: " + intent.getAction() + " " + intent.getDataString());
			}
			break;
		default:
			throw new IllegalArgumentException("unknown input: " + line);
		}
	}

	public void script(File file) throws IOException {
		// Each line is echoed before it runs, so the output shows which line failed; an exception
		// ends the script.
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			for (String line; (line = in.readLine()) != null;) {
				System.out.println("input: " + line);
				command(line);
			}
		}
	}
}
