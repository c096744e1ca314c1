/*
 * Drives the game's HTTP clients against HttpStandIn and reads its lists (requests, ads, uploads,
 * accepted) afterwards: AdLoader, StatsUploader with GameLoop.pendingReports,
 * GameConfig.fetchServerInfo and the exit link. game() starts one GameHost lazily and keeps it in
 * a static field across tests, and every test calls it first. HttpStandIn.failNext sets bad codes
 * or unanswered closes for the next requests. Waits count the requests received instead of
 * sleeping a fixed time.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.jalrorel.game.artofwar2ol.AppCtrl;
import com.jalrorel.game.artofwar2ol.GameHost;
import com.jalrorel.game.artofwar2ol.RecordStore;
import com.jalrorel.game.artofwar2ol.standin.HttpStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 9 and the link half of job 14: the game's HTTP calls (through HttpConnection) against the
 * HTTP stand-in, which the proxy setting puts on this machine. The game is started once for the
 * class; each test calls the job's code where the game calls it. The last one ends the game.
 * Legacy graphics: the game keeps drawing between the tests, after Robolectric has dropped the first
 * test's native bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpTest {

	/**
	 * Null until the first game() call, then shared by every later test in the class.
	 */
	private static GameHost host;

	private static GameHost game() throws Exception {
		if (host == null) {
			// HttpStandIn starts before the game, so the game's first calls find it.
			HttpStandIn.start();
			host = GameHost.start(null);
			// Waits up to 60 s for loading to finish. Running out of time does not fail here; the
			// test's own asserts fail later instead.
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

	/** Runs the game until the stand-in has received that many ad requests. */
	private static void waitForAds(int count) throws Exception {
		// Counts "ad" entries in the received requests, for at most 15 s. The extra 500 ms
		// afterwards lets the game handle the answer to the last request counted.
		for (long end = System.currentTimeMillis() + 15000; Collections.frequency(HttpStandIn.requests, "ad") < count
				&& System.currentTimeMillis() < end;) {
			game().run(100);
		}
		game().run(500);
	}

	/**
	 * The next Intent the game's Activity started. Robolectric resets its state for each test: the
	 * Activity, made in the first, records into the Instrumentation it was made with.
	 */
	private static Intent opened(Activity activity) {
		// mInstrumentation is private to Activity, so the shadow is reached by reflection.
		// getNextStartedActivity returns null when no Intent is waiting.
		return ReflectionHelpers.callInstanceMethod(
				shadowOf((Instrumentation) ReflectionHelpers.getField(activity, "mInstrumentation")), "getNextStartedActivity");
	}

	/** How many of the uploads (received or accepted) carry the report. */
	private static int count(List<List<String>> uploads, String report) {
		int n = 0;
		// Holds the list's lock while iterating, so entries added meanwhile cannot break the loop.
		synchronized (uploads) {
			for (List<String> values : uploads) {
				// Counts uploads, not occurrences: an upload that carries the report twice counts
				// once.
				n += values.contains(report) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void a_anAdRequestGetsAClientIdThatTheNextRequestCarries() throws Exception {
		game();
		assertEquals("aow2ol-standin", GameConfig.advertisingId);
		// The index where this test's first ad entry will land.
		int before = HttpStandIn.ads.size();
		int requests = Collections.frequency(HttpStandIn.requests, "ad");
		initAd();
		waitForAds(requests + 1);
		String[] first = HttpStandIn.ads.get(before);
		// Fields 1 to 3 are width, height and client id. The trailing space is the empty client id
		// of a first request.
		assertEquals("the width and height the game sent, no client id yet", "480 800 ",
				first[1] + " " + first[2] + " " + first[3]);
		assertTrue("the ad id", Arrays.asList(first[4].split("\n")).contains(GameConfig.advertisingId));

		initAd();
		waitForAds(requests + 2);
		// Field 0 of the first entry is the client id the server handed out; the second request
		// must carry it in field 3.
		assertEquals("the client id AdLoader stored", first[0], HttpStandIn.ads.get(before + 1)[3]);
		// No ad came (its image element is hidden in the code): as at the game's exit, nothing shows.
		assertFalse(AdLoader.show(null, ScrollableText.getHint(11), ScrollableText.getHint(12), true));
		assertNull(opened(AppCtrl.context));
	}

	@Test
	public void b_anAdRequestAnsweredWithABadCodeOrNotAtAllStoresNoClientId() throws Exception {
		game();
		// The store AdLoader keeps its client id in, as a first start finds it.
		RecordStore.delete("sgiuyq");
		int requests = Collections.frequency(HttpStandIn.requests, "ad");
		HttpStandIn.failNext(1, 500);
		initAd();
		waitForAds(requests + 1);
		// Closed unanswered; java.net sends a GET once more when that happens.
		HttpStandIn.failNext(2, -1);
		initAd();
		waitForAds(requests + 3);
		initAd();
		waitForAds(requests + 4);
		assertEquals("after a bad code and no answer, still no client id", "",
				HttpStandIn.ads.get(HttpStandIn.ads.size() - 1)[3]);
	}

	@Test
	public void c_aResultIsUploadedAndTheStandInKeepsIt() throws Exception {
		game();
		// What loadHeader and loadText take from the game server's answer: the key and the player.
		GameData.gameLoop.gameState.applyKey(4242);
		GameData.gameLoop.gameState.currentText = "player1";
		int checksum = GameData.gameLoop.gameState.computeChecksum();
		// A purchase report as the billing service hands it on.
		assertTrue(new ChatListener().onPurchase(0, "order-1"));
		// What GameLoop.startReporter runs on its own thread.
		new StatsUploader().run();
		List<String> upload = HttpStandIn.accepted.get(HttpStandIn.accepted.size() - 1);
		assertTrue(upload.containsAll(Arrays.asList("order-1", "" + checksum, "player1")));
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
		assertEquals("nothing is sent without a checksum", 0, count(HttpStandIn.uploads, "order-2"));

		GameData.gameLoop.gameState.applyKey(4242);
		// A 503 once, then two unanswered closes (the GET retried): three uploads of order-2 in
		// all, none accepted.
		HttpStandIn.failNext(1, 503);
		new StatsUploader().run();
		// Closed unanswered; java.net sends a GET once more when that happens.
		HttpStandIn.failNext(2, -1);
		new StatsUploader().run();
		assertEquals("a bad code, then no answer", 3, count(HttpStandIn.uploads, "order-2"));
		assertTrue("kept", GameLoop.pendingReports.contains("order-2"));
		// The fourth try meets no planned failure, is accepted and leaves the queue.
		new StatsUploader().run();
		assertEquals(1, count(HttpStandIn.accepted, "order-2"));
		assertFalse(GameLoop.pendingReports.contains("order-2"));
	}

	@Test
	public void e_serverInfoWhoseAddressIsEmptiedIsTriedAgainAndLeavesTheOffersUnset() throws Exception {
		game();
		long start = System.currentTimeMillis();
		// As loadHeader calls it; without a billing store it asks each of its two addresses five times.
		GameConfig.fetchServerInfo(GameData.gameLoop.gameState.computeChecksum());
		if (GameConfig.store == null) {
			// Ten tries at least 700 ms apart take at least 7000 ms. This is checked only when no
			// billing store is set.
			assertTrue(System.currentTimeMillis() - start >= 2 * 5 * 700);
		}
		assertNull(GameConfig.primaryOffer);
		assertNull(GameConfig.secondaryOffer);
		assertEquals(-1, GameConfig.pollInterval);
	}

	@Test
	public void f_theGameLeftWithALinkOpensItThroughOpenUrl() throws Exception {
		game();
		// The market link that loadConfig would read (its keys are emptied in the code), left with as
		// BattleScreen.onSoftKey does (keyAction 3); GameLoop.run opens it on the way out.
		Activity activity = AppCtrl.context;
		// The frame loop runs (the start-up sets running at its end).
		for (long end = System.currentTimeMillis() + 30000; !GameData.gameLoop.running && System.currentTimeMillis() < end;) {
			game().run(100);
		}
		GameConfig.marketUrl = "market://details?id=" + activity.getPackageName();
		GameData.gameLoop.exitGame(GameConfig.marketUrl);
		Intent view = null;
		// Polls for up to 15 s for the Intent the exit starts.
		for (long end = System.currentTimeMillis() + 15000; view == null && System.currentTimeMillis() < end;) {
			game().run(100);
			view = opened(activity);
		}
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(GameConfig.marketUrl, view.getDataString());
	}
}
