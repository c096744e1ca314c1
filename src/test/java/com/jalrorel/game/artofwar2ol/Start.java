package com.jalrorel.game.artofwar2ol;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The program's start under Robolectric (the host): mvn -q test -Dtest=Start [-Dstart.input=FILE].
 * It starts the launcher Activity, plays the input script (see GameHost.command; the default is
 * src/test/resources/start/menu.txt) and writes each new frame as a PNG, with the game's log, to
 * target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		File folder = new File("target/start");
		folder.mkdirs();
		PrintStream log = new PrintStream(new FileOutputStream(new File(folder, "log.txt")), true);
		ShadowLog.stream = log;
		System.setErr(log);
		String input = System.getProperty("start.input");
		// An unset or empty property, or one that begins with "$", falls back to the default menu
		// script.
		if (input == null || input.isEmpty() || input.startsWith("$")) {
			input = "src/test/resources/start/menu.txt";
		}
		com.jalrorel.game.artofwar2ol.standin.GameServerStandIn.start();
		com.jalrorel.game.artofwar2ol.standin.MarketStandIn.start();
		com.jalrorel.game.artofwar2ol.standin.HttpStandIn.start();
		GameHost host = GameHost.start(folder);
		host.script(new File(input));
		System.out.println("frames posted: " + host.holder.posts() + ", written to " + folder);
		System.out.println("analytics sent: " + GoogleAnalyticsTracker.getInstance().getDispatchedEvents() + " in " + GoogleAnalyticsTracker.getInstance().getDispatchCount() + " dispatches; install referrer: " + AnalyticsReceiver.getReferrer());
	}
}
