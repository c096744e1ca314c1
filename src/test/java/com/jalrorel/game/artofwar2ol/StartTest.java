package com.jalrorel.game.artofwar2ol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.jalrorel.game.artofwar2ol.battle2.GameConfig;
import com.jalrorel.game.artofwar2ol.battle2.ScrollableText;
import com.jalrorel.game.artofwar2ol.battle2.aow2ol;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Jobs 1 to 4: the launcher starts, AppCtrl loads the battle2 game class, the game loads, makes its
 * first contact with the game server (the stand-in), says that no account is stored and shows the
 * account screen (8), and keys, touches, pause and resume, and the game's own exit move through it.
 * The game lives in static state, so the steps share one start and run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	private static GameHost host;

	/** The account screen's rows (New account, Log in, Options, Help, Exit) on the 480 x 800 view. */
	private static final int OPTIONS_Y = 385, HELP_Y = 415, EXIT_Y = 445;

	@Test
	public void a_startShowsTheFirstMenuWithItsEntries() throws Exception {
		com.jalrorel.game.artofwar2ol.standin.GameServerStandIn.start();
		host = GameHost.start(null);
		long end = System.currentTimeMillis() + 90000;
		while (action() != 125 && System.currentTimeMillis() < end) {
			host.run(200);
		}
		host.run(1000);
		assertTrue(AppCtrl.midlet instanceof aow2ol);
		assertEquals("the first contact's message", 125, action());
		assertTrue("its text is drawn", lit(375, 395));
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("the account screen", 8, action());
		assertTrue("its rows are drawn", lit(HELP_Y - 10, HELP_Y + 10) && lit(OPTIONS_Y - 10, OPTIONS_Y + 10));
	}

	@Test
	public void a_wrappingToABoxNarrowerThanALetterGivesEachLetterALine() throws Exception {
		// The game's texts are wrapped to their box (GameConfig.wrapText, as ScrollableText lays
		// them out); a box narrower than any letter of the game's font still takes the whole text.
		Vector<?>[] lines = new Vector<?>[1];
		Thread wrap = new Thread(() -> lines[0] = GameConfig.wrapText(1, "Help", ScrollableText.fonts[0]));
		wrap.setDaemon(true);
		wrap.start();
		wrap.join(10000);
		assertEquals("[H, e, l, p]", String.valueOf(lines[0]));
	}

	@Test
	public void b_keysMoveTheMarkerAndOpenAndLeaveAScreen() {
		int marked = marked();
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(marked + 1, marked());
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_5);
		assertEquals("Help", 5, action());
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(8, action());
		// Back on the account screen asks whether to leave; back again stays.
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(13, action());
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(8, action());
	}

	@Test
	public void c_aTouchOnAMenuEntryOpensIt() {
		host.touch(240, OPTIONS_Y);
		// The loop thread takes the tap at its next frame, later on a slow machine.
		for (int i = 0; i < 30 && action() != 21; i++) {
			host.run(100);
		}
		assertEquals("Options", 21, action());
		Bitmap before = host.holder.frame().copy(Bitmap.Config.ARGB_8888, false);
		// Select toggles the sound entry; its label changes.
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(500);
		assertFalse(before.sameAs(host.holder.frame()));
		// The lower left corner is back.
		host.touch(20, 780);
		assertEquals(8, action());
	}

	@Test
	public void c_dragScrollsTheHelpText() {
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("Help", 5, action());
		Object text = com.jalrorel.game.artofwar2ol.battle2.GameData.textBox;
		assertEquals(0, (int) StartTest.<Integer>field(text, "scrollOffset"));
		// Press in the text, drag up, release above it (a release inside the text would mean back).
		host.drag(240, 460, 240, 300);
		assertTrue(StartTest.<Integer>field(text, "scrollOffset") > 0);
		assertEquals(5, action());
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(8, action());
	}

	@Test
	public void d_pauseStopsInputUntilResume() {
		host.pause();
		assertTrue(StartTest.<Boolean>field(loop(), "paused"));
		int marked = marked();
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(marked, marked());
		host.resume();
		host.run(1000);
		assertFalse(StartTest.<Boolean>field(loop(), "paused"));
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertNotEquals(marked, marked());
	}

	@Test
	public void e_theExitQuestionEndsTheGameThroughAppCtrl() {
		Activity activity = AppCtrl.context;
		Object loop = loop();
		// Exit is the last row; the rows are counted from the list's first one, whatever the
		// screens before left behind.
		host.touch(240, EXIT_Y);
		assertEquals("the exit question", 13, action());
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(2000);
		// The loop ended and AppCtrl.destroy finished the Activity (onDestroy, which ends the
		// process, is the system's to call).
		assertFalse(StartTest.<Boolean>field(loop, "running"));
		assertTrue(activity.isFinishing());
		assertNull(AppCtrl.context);
		assertNull(AppCtrl.midlet);
	}

	private static boolean lit(int y0, int y1) {
		Bitmap frame = host.holder.frame();
		for (int y = y0; y < y1; y++) {
			for (int x = 150; x < 330; x++) {
				if ((frame.getPixel(x, y) & 0xffffff) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	private static Object loop() {
		return AppCtrl.midlet == null ? null : field(AppCtrl.midlet, "engine");
	}

	private static Object screen() {
		return loop() == null ? null : field(loop(), "gameState");
	}

	private static int marked() {
		return StartTest.<Integer>field(screen(), "actionArg");
	}

	private static int action() {
		Object screen = screen();
		return screen == null ? -1 : StartTest.<Integer>field(screen, "currentAction");
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
