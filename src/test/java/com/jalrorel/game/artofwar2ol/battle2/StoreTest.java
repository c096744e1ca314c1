/*
 * Checks that what the game writes to its record stores comes back after a second start on the
 * same storage, then checks the RecordStore rules by themselves. start opens the server, then
 * starts or restarts the game and polls until the engine's gameState is ready. Read-back checks
 * therefore run only after the new start has loaded the stores. Single screen actions are run by
 * reflection on private BattleScreen and AdLoader methods instead of through keys. After each
 * test, endGame ends the host and calls endProcess, so tests do not share a game.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.jalrorel.game.artofwar2ol.AppCtrl;
import com.jalrorel.game.artofwar2ol.GameHost;
import com.jalrorel.game.artofwar2ol.InvalidRecordIdException;
import com.jalrorel.game.artofwar2ol.RecordStore;
import com.jalrorel.game.artofwar2ol.RecordStoreNotFoundException;
import com.jalrorel.game.artofwar2ol.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Job 8: what the game stores (the profile with its settings, credentials and saved list, the flags,
 * the queued reports, the ad client id) is read back when the game starts again in the same storage
 * (GameHost.restart); then the record store's rules and errors.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTest {

	/**
	 * start(true) calls restart on this host, so a test must have started the game first; with a
	 * null host the call throws NullPointerException.
	 */
	private GameHost host;

	@After
	public void endGame() {
		if (host != null) {
			host.end();
			GameHost.endProcess();
		}
	}

	/**
	 * Starts the game (or starts it again) and waits until its start has read the stores. The game
	 * server stand-in answers the start's first contact.
	 */
	private GameLoop start(boolean again) throws Exception {
		// Opens the server only on its first call in the process; later calls return the one
		// already running.
		com.jalrorel.game.artofwar2ol.standin.GameServerStandIn.start();
		host = again ? host.restart() : GameHost.start(null);
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			aow2ol game = (aow2ol) AppCtrl.midlet;
			// Each link may still be null while the start runs, so each is checked before ready is
			// read.
			if (game != null && game.engine != null && game.engine.gameState != null && game.engine.gameState.ready) {
				host.run(500);
				return game.engine;
			}
			host.run(200);
		}
		throw new AssertionError("the game did not start");
	}

	@Test
	public void aSettingChosenInAPickerIsKeptAcrossARestartWhileTheProfileCheckResetsTheOthers() throws Exception {
		BattleScreen screen = start(false).gameState;
		// A picker (screen 83) with its third row picked, as a select there runs it.
		screen.currentAction = 83;
		screen.actionArg = 2;
		Method select = BattleScreen.class.getDeclaredMethod("processCommand");
		select.setAccessible(true);
		select.invoke(screen);
		// The options' difficulty entry toggles its setting and stores the profile.
		GameLoop loop = GameData.gameLoop;
		int entry = 0;
		// Counts table 97's entries up to its first -6, and that index is what runMenuAction is
		// given.
		while (loop.mapData[loop.mapOffsets[97] + entry] != -6) {
			entry++;
		}
		screen.actionArg = 3;
		Method option = BattleScreen.class.getDeclaredMethod("runMenuAction", int.class);
		option.setAccessible(true);
		option.invoke(screen, entry);
		// Toggled from the default 1, seen after the restart below, to 0.
		assertEquals(0, screen.difficultyLevel);
		// The saved list (screen 122) confirmed: the edited entries become the list the profile
		// stores.
		byte[] list = {43, 55, 61};
		System.arraycopy(list, 0, GameData.menuItems, 0, list.length);
		GameData.listOffset = list.length;
		screen.currentAction = 122;
		loop.menuCode = 16;
		Method confirm = BattleScreen.class.getDeclaredMethod("handleActionButton");
		confirm.setAccessible(true);
		confirm.invoke(screen);
		assertEquals(3, GameData.savedItemCount);
		assertArrayEquals(list, Arrays.copyOf(GameData.savedItems, 3));

		loop = start(true);
		assertNotSame(screen, loop.gameState);
		// The picker's third row, actionArg 2, comes back as optionB 2 in the new gameState.
		assertEquals(2, loop.gameState.optionB);
		// The stored licence code does not check out (GameLoop.setLicenseCode): the profile's
		// map, campaign, difficulty and connection settings and its saved list fall back to their
		// defaults.
		assertEquals(1, loop.gameState.difficultyLevel);
		assertEquals(2, GameData.savedItemCount);
		assertEquals(0, loop.licenseCode);
	}

	@Test
	public void theProfileKeepsTheCredentialsAndTheAccountLevel() throws Exception {
		GameLoop loop = start(false);
		// ISO-8859-1 gives one byte per character, so the array lengths equal the text lengths the
		// profile keeps.
		byte[] login = "walker".getBytes("ISO-8859-1");
		byte[] password = "s3cret#".getBytes("ISO-8859-1");
		System.arraycopy(login, 0, GameData.primaryItems, 0, login.length);
		GameData.loginLength = login.length;
		System.arraycopy(password, 0, GameData.secondaryItems, 0, password.length);
		GameData.passwordLength = password.length;
		loop.level = 2;
		// Nothing else stores the profile after these changes, so this call is what the restart
		// reads.
		loop.gameState.saveProfile();

		loop = start(true);
		assertEquals(login.length, GameData.loginLength);
		assertArrayEquals(login, Arrays.copyOf(GameData.primaryItems, login.length));
		assertEquals(password.length, GameData.passwordLength);
		assertArrayEquals(password, Arrays.copyOf(GameData.secondaryItems, password.length));
		assertEquals(2, loop.level);
		// accountLevel and vipFeatures are not set by this test; they come from the stored level 2
		// when the new start loads the profile.
		assertEquals(2, loop.accountLevel);
		assertTrue(loop.vipFeatures);
	}

	@Test
	public void aQueuedReportTheFlagsAndTheAdClientIdAreKeptAcrossARestart() throws Exception {
		start(false);
		// BillingManager hands each purchase to the game's listener: a purchased one (type 0)
		// is queued and stored, a cancelled one (type 1) is not.
		ChatListener listener = new ChatListener();
		assertTrue(listener.onPurchase(0, "order-17"));
		// Both calls return true, but the queue check after the restart shows that only order-17
		// was kept.
		assertTrue(listener.onPurchase(1, "order-18"));
		GameLoop.markTime();
		long time = GameData.lastTimestamp;
		// The client id that an ad answer gives is stored, and a later one takes its place.
		Method saveClientId = AdLoader.class.getDeclaredMethod("saveClientId", long.class);
		Method loadClientId = AdLoader.class.getDeclaredMethod("loadClientId");
		saveClientId.setAccessible(true);
		loadClientId.setAccessible(true);
		assertEquals(0L, loadClientId.invoke(null));
		saveClientId.invoke(null, 4711L);
		// The second save replaces the first, so 4712 comes back, not 4711.
		saveClientId.invoke(null, 4712L);

		start(true);
		assertEquals(Arrays.asList("order-17"), GameLoop.pendingReports);
		assertEquals(time, GameData.lastTimestamp);
		assertEquals(4712L, loadClientId.invoke(null));
	}

	@Test
	public void recordStoreKeepsRecordsOnTheAppStorageAndRaisesItsErrors() throws Exception {
		// RecordStore keeps its files under this context's files directory; the game is not
		// started here, so host stays null and endGame does nothing.
		AppCtrl.context = Robolectric.buildActivity(Activity.class).get();
		try {
			RecordStore.open("rules", false);
			fail("a store that does not exist opens only with create");
		} catch (RecordStoreNotFoundException expected) {
		}
		try {
			// The name has 35 characters, more than the 32 allowed.
			RecordStore.open("a-name-longer-than-thirty-two-chars", true);
			fail("name too long");
		} catch (IllegalArgumentException expected) {
		}
		RecordStore store = RecordStore.open("rules", true);
		assertEquals(0, store.getRecordCount());
		// Ids start at 1; offset 1 and length 3 store {1, 2, 3}, as the read-back below shows.
		assertEquals(1, store.addRecord(new byte[] {9, 1, 2, 3}, 1, 3));
		assertEquals(2, store.addRecord(new byte[] {4}, 0, 1));
		// Replaces record 2 with the 2 bytes from offset 1, which are {5, 6}.
		store.writeRecord(2, new byte[] {7, 5, 6}, 1, 2);
		assertSame("a second open shares the session", store, RecordStore.open("rules", false));
		// Two opens need two closes: after this first close the store still answers, and the close
		// further down is the one that shuts it.
		store.close();
		assertEquals(2, store.getRecordCount());
		// Only ids 1 and 2 exist, so 0 and 3 are both rejected.
		for (int id : new int[] {0, 3}) {
			try {
				store.readRecord(id);
				fail("record " + id);
			} catch (InvalidRecordIdException expected) {
			}
		}
		try {
			store.writeRecord(3, new byte[1], 0, 1);
			fail("write record 3");
		} catch (InvalidRecordIdException expected) {
		}
		store.close();
		try {
			store.readRecord(1);
			fail("a closed store");
		} catch (RecordStoreNotOpenException expected) {
		}
		try {
			store.addRecord(new byte[1], 0, 1);
			fail("a closed store");
		} catch (RecordStoreNotOpenException expected) {
		}
		try {
			store.close();
			fail("closed twice");
		} catch (RecordStoreNotOpenException expected) {
		}
		File files = AppCtrl.context.getFilesDir();
		// The closed store left three files whose names start with "rules.".
		assertEquals(3, files.list((dir, name) -> name.startsWith("rules.")).length);

		RecordStore again = RecordStore.open("rules", false);
		// With every session closed, open builds a new object that reads the records back from
		// those files.
		assertNotSame(store, again);
		assertEquals(2, again.getRecordCount());
		assertArrayEquals(new byte[] {1, 2, 3}, again.readRecord(1));
		assertArrayEquals(new byte[] {5, 6}, again.readRecord(2));
		again.close();
		RecordStore.delete("rules");
		assertEquals(0, files.list((dir, name) -> name.startsWith("rules.")).length);
		try {
			RecordStore.open("rules", false);
			fail("a deleted store");
		} catch (RecordStoreNotFoundException expected) {
		}
		try {
			RecordStore.delete("rules");
			fail("deleting a store that does not exist");
		} catch (RecordStoreNotFoundException expected) {
		}
		assertEquals(0, RecordStore.open("rules", true).getRecordCount());
	}
}
