/*
 * Checks the Android layer the game starts on, under Robolectric: resource lookup through AppCtrl,
 * app properties read by AppBase, the start and pause calls setState makes, and how the main
 * view's key and touch events reach AppCtrl.currentCanvas. Each test's overrides append to the
 * shared calls list, and the assertion compares the list's text with the expected order. The
 * Activity is only created, so AppCtrl.midletview exists while no game thread runs.
 */
package com.jalrorel.game.artofwar2ol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The root layer's rules the start rests on: resources, app properties, lifecycle, keys, touches. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	/**
	 * Filled by the Recorder and Canvas overrides in call order; JUnit builds a new PlatformTest
	 * for each test, so every test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void createActivity() {
		// Only onCreate: onStart would start the game thread.
		Robolectric.buildActivity(Application.class).create();
	}

	@Test
	public void resourcesOpenWithOrWithoutLeadingSlashAndMissingOnesReadAsAbsent() throws Exception {
		// A leading slash is optional.
		assertNotNull(AppCtrl.getResourceAsStream("/app.properties"));
		assertNotNull(AppCtrl.getResourceAsStream("app.properties"));
		// An absent name and an empty one both give null rather than an exception.
		assertNull(AppCtrl.getResourceAsStream("/no-such-resource"));
		assertNull(AppCtrl.getResourceAsStream(""));
	}

	@Test
	public void appPropertiesServeTheVendorThatAppCtrlChecks() {
		AppBase app = new Recorder();
		// A key the properties lack reads as null, as the next line checks.
		assertEquals("ExampleVendor", app.getProperty("MIDlet-Vendor"));
		assertNull(app.getProperty("MIDlet-No-Such-Key"));
	}

	@Test
	public void setStateStartsAndPausesOnlyOnAChange() {
		AppBase app = new Recorder();
		// Traced: 1 starts, the repeated 1 does nothing, 2 pauses, the repeated 2 does nothing, 7
		// gives no call, and 1 starts again, so three calls in all.
		app.setState(1);
		app.setState(1);
		app.setState(2);
		app.setState(2);
		app.setState(7);
		app.setState(1);
		assertEquals("[start, pause, start]", calls.toString());
	}

	@Test
	public void keysAreMappedThroughTheKeyTableToTheCurrentCanvas() {
		Canvas canvas = new Canvas();
		AppCtrl.currentCanvas = canvas;
		// The down and the up of the 5 key both reach the canvas as 53, and Back goes down as
		// 1048560, through the same table.
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Unmapped keys and repeats never reach the canvas.
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		// The last argument is the repeat count 3, so this down is a repeat and is dropped.
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 3));
		assertEquals("[down 53, up 53, down 1048560]", calls.toString());
	}

	@Test
	public void touchesReachTheCanvasAsPressReleaseAndDrag() {
		AppCtrl.currentCanvas = new Canvas();
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		// Moves of up to 5 px are no drag; each reported step moves the origin.
		touch(MotionEvent.ACTION_MOVE, 104, 203);
		// Traced: 104,203 lies within 5 px of the press and is dropped; 120,203 is 20 px off, so
		// it is a drag and the new origin; 124,207 lies within 5 px of that and is dropped.
		touch(MotionEvent.ACTION_MOVE, 120, 203);
		touch(MotionEvent.ACTION_MOVE, 124, 207);
		touch(MotionEvent.ACTION_UP, 130, 210);
		assertEquals("[press 100 200, drag 120 203, release 130 210]", calls.toString());
	}

	private void touch(int action, int x, int y) {
		// Down time, event time and meta state are zero; obtain takes the event from the
		// platform's pool, so it is recycled once the view has handled it.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		AppCtrl.midletview.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * AppBase subclass whose hooks only record a name, so the calls setState makes can be counted.
	 */
	private final class Recorder extends AppBase {
		@Override
		protected void startApp() {
			calls.add("start");
		}

		@Override
		protected void pauseApp() {
			calls.add("pause");
		}

		@Override
		protected void resumeApp() {
			calls.add("destroy");
		}
	}

	/**
	 * GameCanvas subclass that draws nothing and records each input callback with its arguments.
	 */
	private final class Canvas extends GameCanvas {
		@Override
		protected void paint(AbstractGraphics g) {
		}

		@Override
		protected void onKeyPressed(int keyCode) {
			calls.add("down " + keyCode);
		}

		@Override
		protected void onKeyReleased(int keyCode) {
			calls.add("up " + keyCode);
		}

		// GameView hands a touch down to onSizeChanged, an up to onPointerPressed and a move to
		// onPointerReleased: the names the game's canvas overrides.
		@Override
		protected void onSizeChanged(int x, int y) {
			calls.add("press " + x + " " + y);
		}

		@Override
		protected void onPointerPressed(int x, int y) {
			calls.add("release " + x + " " + y);
		}

		@Override
		protected void onPointerReleased(int x, int y) {
			calls.add("drag " + x + " " + y);
		}
	}
}
