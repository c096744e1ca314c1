package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrorel.game.artofwar2ol.AppCtrl;
import com.jalrorel.game.artofwar2ol.Display;
import com.jalrorel.game.artofwar2ol.GameHost;
import com.jalrorel.game.artofwar2ol.ViewContainer;
import com.jalrorel.game.artofwar2ol.standin.HttpStandIn;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 9 and the link half of job 14: the game's HTTP calls (through HttpConnection) against the
 * HTTP stand-in, which the proxy setting puts on this machine. The game is started once for the
 * class; each test calls the job's code where the game calls it. Legacy graphics: the game keeps
 * drawing between the tests, after Robolectric has dropped the first test's native bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpTest {

	private static GameHost host;

	private static GameHost game() throws Exception {
		if (host == null) {
			HttpStandIn.start();
			host = GameHost.start(null);
			long end = System.currentTimeMillis() + 60000;
			while ((GameData.gameLoop == null || GameData.gameLoop.gameState == null || GameData.gameLoop.loading)
					&& System.currentTimeMillis() < end) {
				host.run(200);
			}
		}
		return host;
	}

	/** As BattleMap.handleAction does on the first menu (code 1), with the id from the IAID setting. */
	private static void initAd() {
		AdLoader.init(GameData.gameLoop.midlet, GameConfig.advertisingId, 559, GameData.gameLoop.getViewWidth(),
				GameData.gameLoop.getViewHeight());
	}

	/** As GameLoop.checkPurchase does at the game's exit, on another thread: show blocks until a choice. */
	private static Thread show(final boolean[] accepted) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				accepted[0] = AdLoader.show(null, ScrollableText.getHint(11), ScrollableText.getHint(12), true);
			}
		});
		thread.start();
		return thread;
	}

	/** Requests received whose address holds the text (ConnectionWorker's game requests arrive too). */
	private static int count(String part) {
		int n = 0;
		synchronized (HttpStandIn.requests) {
			for (String request : HttpStandIn.requests) {
				if (request.contains(part)) {
					n++;
				}
			}
		}
		return n;
	}

	private static void waitFor(String part, int times) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (count(part) < times && System.currentTimeMillis() < end) {
			game().run(100);
		}
		game().run(500);
	}

	@Test
	public void a_anAdIsLoadedAndATapOnItOpensItsLink() throws Exception {
		game();
		assertEquals("aow2ol-standin", GameConfig.advertisingId);
		initAd();
		waitFor("/standin/ad/", 1);
		String[] ad = HttpStandIn.ads.get(HttpStandIn.ads.size() - 1);
		assertEquals("the id, width and height the game sent", "aow2ol-standin 480 800",
				ad[1] + " " + ad[2] + " " + ad[3]);

		boolean[] accepted = {false};
		Thread thread = show(accepted);
		for (long end = System.currentTimeMillis() + 10000; !(Display.getCurrent() instanceof ViewContainer)
				&& System.currentTimeMillis() < end;) {
			game().run(100);
		}
		game().command("click image");
		for (long end = System.currentTimeMillis() + 10000; thread.isAlive() && System.currentTimeMillis() < end;) {
			game().run(100);
		}
		assertTrue(accepted[0]);
		Intent view = shadowOf(AppCtrl.context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(ad[4], view.getDataString());
	}

	@Test
	public void b_anAdAnsweredWithABadCodeIsNotShown() throws Exception {
		game();
		HttpStandIn.failNext(1, 500);
		int before = count("&w=");
		initAd();
		waitFor("&w=", before + 1);
		boolean[] accepted = {true};
		Thread thread = show(accepted);
		thread.join(5000);
		assertFalse("nothing to show after a bad code", accepted[0]);
		assertNull(shadowOf(AppCtrl.context).getNextStartedActivity());
	}

	@Test
	public void c_aResultIsUploadedAndTheStandInKeepsIt() throws Exception {
		game();
		// What loadHeader and loadText take from the game server's answer: the key and the player.
		GameData.gameLoop.gameState.applyKey(4242);
		GameData.gameLoop.gameState.currentText = "player1";
		// A purchase report as the billing service hands it on.
		assertTrue(new ChatListener().onPurchase(0, "order-1"));
		// What GameLoop.startReporter runs on its own thread.
		new StatsUploader().run();
		String[] upload = HttpStandIn.uploads.get(HttpStandIn.uploads.size() - 1);
		assertEquals("order-1 4242 player1", upload[0] + " " + upload[1] + " " + upload[2]);
		assertFalse(GameLoop.pendingReports.contains("order-1"));
		assertTrue(GameLoop.exitFlag);
	}

	@Test
	public void d_anUploadNotAnsweredOrRefusedStaysQueuedAndIsSentAgain() throws Exception {
		game();
		GameData.gameLoop.gameState.applyKey(0);
		GameData.gameLoop.gameState.currentText = "player1";
		assertTrue(new ChatListener().onPurchase(0, "order-2"));
		new StatsUploader().run();
		assertEquals("nothing is sent without a checksum", 0, count("order-2"));

		GameData.gameLoop.gameState.applyKey(4242);
		HttpStandIn.failNext(1, 503);
		new StatsUploader().run();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			new StatsUploader().run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("a bad code, then no answer: kept", 1, count("order-2"));
		assertTrue(GameLoop.pendingReports.contains("order-2"));
		new StatsUploader().run();
		assertEquals(2, count("order-2"));
		assertFalse(GameLoop.pendingReports.contains("order-2"));
	}

	@Test
	public void e_serverInfoWhoseAddressIsEmptiedIsTriedAgainAndLeavesTheOffersUnset() throws Exception {
		game();
		int before = HttpStandIn.requests.size() - count("/srv/?d=");
		long start = System.currentTimeMillis();
		// As loadHeader calls it; without a billing store it asks each of its two addresses five times.
		GameConfig.fetchServerInfo(GameData.gameLoop.gameState.computeChecksum());
		if (GameConfig.store == null) {
			assertTrue(System.currentTimeMillis() - start >= 2 * 5 * 700);
		}
		assertNull(GameConfig.primaryOffer);
		assertNull(GameConfig.secondaryOffer);
		assertEquals(-1, GameConfig.pollInterval);
		assertEquals("the address is emptied in the code: nothing is sent", before,
				HttpStandIn.requests.size() - count("/srv/?d="));
	}
}
