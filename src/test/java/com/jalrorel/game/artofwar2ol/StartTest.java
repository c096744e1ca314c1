package com.jalrorel.game.artofwar2ol;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jalrorel.game.artofwar2ol.battle2.aow2ol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

/** Job 1: the launcher starts, AppCtrl loads the battle2 game class and the game draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherLoadsTheGameClassWhichDrawsItsFirstScreens() {
		GameHost host = GameHost.start(null);
		long end = System.currentTimeMillis() + 30000;
		while (colours(host.holder.frame()) < 2 && System.currentTimeMillis() < end) {
			host.run(200);
		}
		assertTrue(AppCtrl.midlet instanceof aow2ol);
		assertTrue(AppCtrl.bStateReady);
		assertTrue("a drawn screen, not a blank frame", colours(host.holder.frame()) > 1);
	}

	private static int colours(Bitmap frame) {
		Set<Integer> colours = new HashSet<Integer>();
		for (int y = 0; y < frame.getHeight(); y += 8) {
			for (int x = 0; x < frame.getWidth(); x += 8) {
				colours.add(frame.getPixel(x, y));
			}
		}
		return colours.size();
	}
}
