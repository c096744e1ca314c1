/*
 * Plays the online open-games flow in one game process by pressing keys and polling screen
 * numbers, then checks what the game sent against the requests GameServerStandIn recorded. Each
 * test starts on the screen the previous one left. a_ starts the game and makes account player4.
 * b_ to d_ rely on that session, on the server's game list and on screen 1 being current between
 * games. battleToItsResult and reportResult frame each battle: the first presses key 0 in every
 * planning until screen 39 or 40, and the second reports the result and returns to screen 1.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.jalrorel.game.artofwar2ol.standin.GameServerStandIn;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6's open games against the game server stand-in, through the online main screen's rows: a
 * game created with settings of its own (the wizard), listed and withdrawn; then the stand-in's
 * listed game joined and its battle played to the result, and a second battle in the same session,
 * in which an item is used.
 * The game lives in static state, so the steps share one start and run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamesTest extends OnlineSession {

	@Test
	public void a_aGameCreatedWithItsSettingsIsSentListedAndWithdrawn() throws Exception {
		// Passing null starts GameHost without a frames file.
		startToTheAccountScreen(null);
		newAccount("player4", "secret4");
		select();
		// newAccount leaves row 0 marked, so this Select opens the online main screen.
		assertEquals("the online main screen", 1, screen.currentAction);
		// New game (row 1, request 10): the stand-in's maps (22); the second one, then the wizard's
		// rows: the first move (23), ground (24), army (25), timing (26) and limit (27), each a row
		// off its default, and the summary (28), whose Create sends them (request 11).
		row(1);
		select();
		until("the maps", 60000, () -> screen.currentAction == 22);
		// Each loop pass asserts screen 22 + i, presses one key and selects, so six keys walk
		// screens 22 to 27 and end on 28. The first Down picks the second map (game.map 1), and
		// each later key moves one wizard row off its default.
		int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP,
				KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN};
		for (int i = 0; i < keys.length; i++) {
			assertEquals("the wizard's screen", 22 + i, screen.currentAction);
			host.key(keys[i]);
			select();
		}
		assertEquals("the summary", 28, screen.currentAction);
		int before = server.requests.size();
		select();
		until("back on the online main screen", 60000, () -> screen.currentAction == 1);
		GameServerStandIn.Request create = find(before, 11);
		// Fields 30 to 37 as sent. The server keeps the last seven as game.settings, so sent[1..7]
		// must equal the array checked below; for example field 31's value 1 becomes settings[0].
		int[] sent = {2, 1, 0, 2, 0, 15, 20, 127};
		for (int tag = 30; tag <= 37; tag++) {
			// Only each field's first byte is compared.
			assertEquals("field " + tag, sent[tag - 30], create.fields.get(tag)[0]);
		}
		// computeChecksum equals the account's id on the server (OnlineTest checks this), so it is
		// the key for server.gameOf.
		int me = screen.computeChecksum();
		GameServerStandIn.Game game = server.gameOf(me);
		assertEquals(1, game.map);
		assertEquals("the settings kept", "[1, 0, 2, 0, 15, 20, 127]", java.util.Arrays.toString(game.settings));
		// Open games (row 3, request 40): the list (79) holds the game beside the stand-in's.
		row(3);
		select();
		until("the open games", 60000, () -> screen.currentAction == 79);
		// Two records: the new game and the one the server lists by itself.
		assertEquals(2, screen.recordIndex);
		assertEquals(me, GameData.gameValues[0][1]);
		host.key(KeyEvent.KEYCODE_BACK);
		// Quick game (row 2, request 20) with a game of one's own open: the quick list (29); the own
		// game leads to its screen (33), whose Withdraw (request 14) takes it off.
		row(2);
		select();
		until("the quick list", 60000, () -> screen.currentAction == 29);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		select();
		assertEquals("the own game's screen", 33, screen.currentAction);
		select();
		until("withdrawn, back on the online main screen", 60000, () -> screen.currentAction == 1);
		// number(request, 8) reads field 8 as a number, here the withdrawn game's id.
		assertEquals(game.id, GameServerStandIn.number(find(before, 14), 8));
		assertNull("the game is gone", server.gameOf(me));
	}

	@Test
	public void b_aListedGameIsJoined() throws Exception {
		// Open games (row 3): the stand-in's game; its details (85), the join question (32) and Join
		// now (request 21: the game, the second slot, its start bit) start the game: record, setup
		// and start, and 86 counts down to the battle.
		row(3);
		select();
		until("the open games", 60000, () -> screen.currentAction == 79);
		// The first listed record's id, checked below against the joined game's id.
		int listed = GameData.chatTimes[0];
		select();
		assertEquals("the details", 85, screen.currentAction);
		// The details text is also the failure message, so a mismatch shows what was laid out.
		assertTrue(ScrollableText.texts[1][213], ScrollableText.texts[1][213].contains("Stand-in's game"));
		select();
		assertEquals("the join question", 32, screen.currentAction);
		int before = server.requests.size();
		select();
		// workLength > 0 means the setup was kept, and resumeTime > 0 means the countdown to the
		// battle runs.
		until("the setup is kept and the battle's start is due", 60000, () -> GameData.workLength > 0 && GameData.gameLoop.resumeTime > 0);
		assertEquals(86, screen.currentAction);
		GameServerStandIn.Request join = find(before, 21);
		assertEquals(listed, GameServerStandIn.number(join, 8));
		assertEquals("the second slot", 1, join.fields.get(41)[0]);
		GameServerStandIn.Game game = server.gameOf(screen.computeChecksum());
		assertEquals(listed, game.id);
		// The server owns slot 0, which leaves this client slot 1 and the second side.
		assertEquals(GameServerStandIn.STAND_IN_ID, game.owners[0]);
		assertEquals("the client plays the second side", 1, GameData.gameLoop.sideFlag);
	}

	@Test
	public void c_aALineIsSaidInTheJoinedBattleAndItsMenuLeadsBack() throws Exception {
		// * (menu code 11) opens the chat entry while the game record allows chat (its byte
		// GameData.newsTypes[0] is not 1); OK sends the line (request 64) and the battle goes on.
		until("the battle starts", 60000, () -> GameData.gameLoop.resumeTime < 0 && GameData.gameLoop.stateCode == 1);
		int before = server.requests.size();
		int lines = GameData.messageCount;
		// The answer's lines take the text store that the notice shown at the battle's start
		// (hints on) shares: the notice is laid out again, and its next frames draw without a fault.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Faults here are printed to System.err rather than thrown, so the stream is caught to be
		// searched. The finally block restores it so later output goes to the console again.
		PrintStream err = System.err;
		System.setErr(new PrintStream(log, true));
		try {
			host.key(KeyEvent.KEYCODE_STAR);
			host.text("well met");
			until("the line comes back", 10000, () -> GameData.messageCount > lines);
			// A second more of frames, so the relaid notice is drawn a few times before the log is
			// read.
			host.run(1000);
		} finally {
			System.setErr(err);
		}
		assertFalse(log.toString(), log.toString().contains("NullPointerException"));
		assertEquals("well met", find(before, 64).text(24));
		assertFalse("the entry closed", GameData.dialogOpen);
		assertEquals("the battle view", 1, GameData.gameLoop.stateCode);
		// Back shows the battle's menu (38); its first row, Back to the battle (-8), leads back.
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals("the battle's menu", 38, screen.currentAction);
		select();
		until("back in the battle", 3000, () -> GameData.gameLoop.stateCode == 1);
	}

	@Test
	public void c_theJoinedBattleIsLostOnATieAndItsResultNamesTheGame() throws Exception {
		// Key 0 ends each planning and no side orders its units: the time limit comes at 0:0, which
		// the second side loses (40); Back reports it (request 38, field 8 the game's id).
		GameServerStandIn.Game game = server.gameOf(screen.computeChecksum());
		battleToItsResult();
		assertEquals("lost", 40, screen.currentAction);
		reportResult(game);
		// Winner 0 is the first side, so the client, which plays side 1, lost.
		assertEquals("the first side won", 0, (int) game.winner);
	}

	@Test
	public void d_aSecondBattleInTheSameSessionEndsToo() throws Exception {
		// Quick game (row 2): a new game against the stand-in's side, on the first side; its record
		// starts the round count again, and its battle reaches its limit and result (a tie: won).
		// The account holds two Horns, which come with the start (opcode 72).
		GameServerStandIn.Account account = server.accounts.get("player4");
		// Two of the first item are put on the account before the quick game, so the game's start
		// carries them.
		account.items.put(GameServerStandIn.ITEM_IDS[0], 2);
		row(2);
		select();
		until("the second game's start is due", 60000, () -> GameData.gameLoop.resumeTime > 0 && screen.currentAction == 86);
		GameServerStandIn.Game game = server.gameOf(screen.computeChecksum());
		// After the first game's rounds, a count of 0 shows that the new record reset it.
		assertEquals(0, GameData.progress[0]);
		// In the first planning # opens the items held (65); Select, Use it? (66), Use now
		// (runItemAction): one fewer held, record 8 joins the orders, and 66 closes on the battle
		// view as it was (the first time with the tutorial's first hint, 90, which Back closes).
		until("the battle starts", 60000, () -> GameData.gameLoop.resumeTime < 0 && GameData.gameLoop.stateCode == 1);
		// Down moves the map's cursor a row down (scrollDown), from the first side's corner.
		int row = screen.cursorY;
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("the cursor a row down", row + 1, screen.cursorY);
		host.key(KeyEvent.KEYCODE_POUND);
		assertEquals("the items held", 65, screen.currentAction);
		select();
		// The first Select picks the item on 65; the second answers Use now on 66.
		select();
		// The held count drops from the two given above to 1.
		assertEquals("one used", 1, GameData.arrayD[0]);
		until("66 closes", 3000, () -> screen.currentAction != 66 && screen.angle < 0);
		// Back is pressed on every poll, because the tutorial hint may or may not be up. Back
		// closes it, and the loop ends once the battle view (state 1) returns.
		until("back in the battle", 10000, () -> {
			host.key(KeyEvent.KEYCODE_BACK);
			return GameData.gameLoop.stateCode == 1;
		});
		battleToItsResult();
		assertEquals("won", 39, screen.currentAction);
		// The stand-in took the Horn its record names, and the next turn's replay (runScript case 8)
		// set its effect: its bytes, up to its minutes' end.
		assertEquals(1, (int) account.items.get(GameServerStandIn.ITEM_IDS[0]));
		// The effect's length uses the same minutes × 60 × 8 scale as the battle's time limit; 5
		// minutes would give 2400.
		assertEquals(GameServerStandIn.ITEM_MINUTES[0] * 60 * 8, GameData.playerLevels[0]);
		assertEquals(GameServerStandIn.ITEM_VALUES[0], GameData.playerUpgrades[0][15]);
		reportResult(game);
		assertEquals(0, (int) game.winner);
	}

	/**
	 * Waits for the battle to begin, then ends each planning until a result screen shows; nothing
	 * orders units, so the battle runs to its time limit.
	 */
	private void battleToItsResult() {
		until("the battle starts", 60000, () -> GameData.gameLoop.resumeTime < 0 && GameData.gameLoop.stateCode == 1);
		until("the battle's result", 300000, () -> {
			// Key 0 is pressed only during planning on the battle view, so it never lands on
			// another screen.
			if (GameData.gameLoop.runState == 0 && GameData.gameLoop.stateCode == 1) {
				host.key(KeyEvent.KEYCODE_0);
			}
			return screen.currentAction == 39 || screen.currentAction == 40;
		});
	}

	/**
	 * The first Back sends the result (request 38) and waits for the server to set the winner and
	 * for the statistics screen (41). The second Back returns to the online main screen.
	 */
	private void reportResult(GameServerStandIn.Game game) {
		int before = server.requests.size();
		host.key(KeyEvent.KEYCODE_BACK);
		until("the result reaches the stand-in", 60000, () -> game.winner != null && screen.currentAction == 41);
		assertEquals("the game's id", game.id, GameServerStandIn.number(find(before, 38), 8));
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, screen.currentAction);
	}
}
