package com.jalrorel.game.artofwar2ol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The root layer's rules the start rests on: resources, app properties, lifecycle, keys. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	private final List<String> calls = new ArrayList<String>();

	@Before
	public void createActivity() {
		// Only onCreate: onStart would start the game thread.
		Robolectric.buildActivity(Application.class).create();
	}

	@Test
	public void resourcesOpenWithOrWithoutLeadingSlashAndMissingOnesReadAsAbsent() throws Exception {
		assertNotNull(AppCtrl.getResourceAsStream("/app.properties"));
		assertNotNull(AppCtrl.getResourceAsStream("app.properties"));
		assertNull(AppCtrl.getResourceAsStream("/no-such-resource"));
		assertNull(AppCtrl.getResourceAsStream(""));
	}

	@Test
	public void appPropertiesServeTheVendorThatAppCtrlChecks() {
		AppBase app = new Recorder();
		assertEquals("ExampleVendor", app.getProperty("MIDlet-Vendor"));
		assertNull(app.getProperty("MIDlet-No-Such-Key"));
	}

	@Test
	public void setStateStartsAndPausesOnlyOnAChange() {
		AppBase app = new Recorder();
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
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Unmapped keys and repeats never reach the canvas.
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		AppCtrl.midletview.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 3));
		assertEquals("[down 53, up 53, down 1048560]", calls.toString());
	}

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
	}
}
