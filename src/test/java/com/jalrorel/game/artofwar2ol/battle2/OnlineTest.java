package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2ol.standin.GameServerStandIn;
import com.jalrorel.game.artofwar2ol.standin.MarketStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 4 to 7 and 11 against the game server and market stand-ins, from the start through the
 * game's own screens, with keys, touches and its Android dialogs: the first contact, a new account,
 * a chat line, the protocol's rules and error paths on the way, the purchase list, and a battle to
 * its result. The game starts once per process (AppCtrl), so the steps run in order in one test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest extends OnlineSession {

	@Test
	public void onlineSessionAndProtocolRules() throws Exception {
		MarketStandIn market = MarketStandIn.start();
		startToTheAccountScreen("target/online");
		assertEquals(server.sessions.get(0), screen.currentText);
		newAccount();
		chatLineRoundTrip();
		brokenReplyIsRefused();
		droppedConnection();
		linkClosedAfterAReply();
		resendByPacketQueue();
		purchaseListAnsweredUnpaid(market);
		battleAgainstTheStandIn();
	}

	private void newAccount() throws Exception {
		// New account: the rules (hint 9), the emblem (64), then the name screen (9), whose dialog
		// opens by itself. An empty name is not taken, a short one is refused with the game's hint.
		select();
		assertEquals(125, screen.currentAction);
		select();
		assertEquals("the emblem", 64, screen.currentAction);
		select();
		host.text("");
		assertEquals("an empty name is not taken", 9, screen.currentAction);
		host.text("ab");
		until("a short name is refused with hint 9", 5000, () -> screen.currentAction == 125 && ScrollableText.getHint(9).equals(GameData.dialogText));
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(9, screen.currentAction);
		host.text("player1");
		assertEquals("the password", 10, screen.currentAction);
		host.text("secret1");
		// Screen 11's optional code may stay empty; it sends the account request (request 1).
		int before = server.requests.size();
		host.text("");
		until("the account is answered with its stat points (55)", 60000, () -> screen.computeChecksum() != 0 && screen.currentAction == 55);
		GameServerStandIn.Request login = find(before, 1);
		assertEquals("player1", login.text(2));
		assertEquals("secret1", login.text(3));
		assertEquals(server.sessions.get(0), login.text(24));
		assertEquals(server.accounts.get("player1").id, screen.computeChecksum());
		// The points go to the first stat; Select sends them (request 70) and leads to the main menu.
		for (int i = 0; i < GameServerStandIn.NEW_POINTS; i++) {
			host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		select();
		until("the main menu", 60000, () -> screen.currentAction == 0);
	}

	private void chatLineRoundTrip() throws Exception {
		// Play online: the online main screen (1); its 17th row is the chat room (16), whose left
		// soft key opens the dialog. The line goes out (request 61) and comes back for the chat view.
		select();
		assertEquals("the online main screen", 1, screen.currentAction);
		row(16);
		select();
		assertEquals("the chat room", 16, screen.currentAction);
		int shown = GameData.messageCount;
		int before = server.requests.size();
		say("hello from player1");
		until("the line comes back and is kept for the chat view", 60000, () -> GameData.messageCount > shown);
		assertEquals("hello from player1", find(before, 61).text(24));
		String kept = new String(GameData.messageChars, GameData.messageOffsets[shown], GameData.messageOffsets[shown + 1] - GameData.messageOffsets[shown], "ISO-8859-1");
		assertTrue(kept, kept.contains("hello from player1") && kept.contains("player1"));
		// laid out for the chat view (ScrollableText.wrapText, called by scrollWindow)
		until("the line is wrapped for the chat view", 10000, () -> wrapped(shown) != null);
		assertTrue(String.join("", wrapped(shown)).contains("hello"));
	}

	private void brokenReplyIsRefused() throws Exception {
		// A reply whose bytes no longer XOR to minus the key text's length is refused: status -6,
		// error 6 and the error screen (63), whose back returns to the chat; nothing of it is run.
		GameData.errorCode = 0;
		int shown = GameData.messageCount;
		server.breakNextReply = true;
		say("a broken answer");
		until("the broken reply is refused with error 6", 60000, () -> GameData.errorCode == 6 && screen.currentAction == 63);
		assertEquals(shown, GameData.messageCount);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(16, screen.currentAction);
	}

	private void droppedConnection() throws Exception {
		// Over the socket (connection type 2, the options' socket-first choice) the stand-in drops
		// the link on the next line. The reader meets the end of the stream and closes the client's
		// side; the exchange waits out PacketQueue's 30 s and, logged in, gives the packet up; the
		// next line opens a new link and comes back.
		screen.connectionType = 2;
		server.dropNextRequest = true;
		int links = server.links;
		int before = server.requests.size();
		say("dropped");
		until("the line reaches the stand-in", 10000, () -> server.requests.size() > before);
		until("the dropped line is given up", 60000, () -> GameData.request.lengths[0] + GameData.request.lengths[1] + GameData.request.lengths[2] == 0);
		int shown = GameData.messageCount;
		say("after the drop");
		until("a new link carries the next line", 60000, () -> GameData.messageCount > shown);
		assertTrue("a new link", server.links > links);
		GameServerStandIn.Request dropped = server.requests.get(before);
		for (int i = before + 1; i < server.requests.size(); i++) {
			assertTrue("the dropped packet is not sent again", server.requests.get(i).keyStream != dropped.keyStream);
		}
	}

	private void linkClosedAfterAReply() throws Exception {
		// The stand-in answers a line, then closes the link. The reader meets the end of the stream
		// and closes the client's side, so the next line opens a new link at once and comes back,
		// well before PacketQueue's 30 s would give it up.
		server.closeAfterNextReply = true;
		int shown = GameData.messageCount;
		say("answered, then closed");
		until("the line comes back", 60000, () -> GameData.messageCount > shown && !server.closeAfterNextReply);
		host.run(1000);
		int links = server.links, answered = GameData.messageCount;
		say("on a new link");
		until("the next line comes back on a new link", 20000, () -> GameData.messageCount > answered);
		assertTrue(server.links > links);
	}

	private void resendByPacketQueue() throws Exception {
		// Over HTTP (connection type 0) a refused exchange (status 500: I/O error, status -5) keeps
		// the line in PacketQueue's ring, and the same packet is sent again and answered.
		screen.connectionType = 0;
		server.refuseNextHttp = true;
		int before = server.requests.size();
		int shown = GameData.messageCount;
		say("second line");
		until("the refused line is sent again and comes back", 60000, () -> GameData.messageCount > shown);
		GameServerStandIn.Request refused = find(before, 61);
		int sent = 0;
		for (int i = before; i < server.requests.size(); i++) {
			sent += server.requests.get(i).keyStream == refused.keyStream ? 1 : 0;
		}
		assertEquals("the same packet twice", 2, sent);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, screen.currentAction);
	}

	private void purchaseListAnsweredUnpaid(MarketStandIn market) throws Exception {
		// Buy coins (the 13th row, action 34): the market's list (GameConfig.store), one row taken;
		// the stand-in leaves the order unpaid and the game says so (hint 13), and nothing is queued
		// for the server's check.
		row(12);
		select();
		host.pick(0);
		until("the market has the request", 10000, () -> screen.currentAction == 125 && ScrollableText.getHint(16).equals(GameData.dialogText));
		select();
		until("the unpaid answer is shown", 20000, () -> screen.currentAction == 125 && ScrollableText.getHint(13).equals(GameData.dialogText));
		assertTrue(market.requests.contains("REQUEST_PURCHASE"));
		assertTrue(GameLoop.pendingReports.isEmpty());
		select();
		assertEquals(1, screen.currentAction);
	}

	private void battleAgainstTheStandIn() throws Exception {
		// Quick game (the third row, request 20): the stand-in opens a game against its own side:
		// the game record, the setup (map and buildings) and the start come back, and screen 86
		// waits for the battle, due 30 s later. Back, which leads elsewhere, stays there.
		row(2);
		int before = server.requests.size();
		select();
		until("the setup is kept and the battle's start is due", 60000, () -> GameData.workLength > 0 && GameData.gameLoop.resumeTime > 0);
		find(before, 20);
		assertEquals("the wait before the battle", 86, screen.currentAction);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(86, screen.currentAction);
		// The game record (opcode 22) as BattleMap.readRecord keeps it: the first slot's owner is
		// this account; the settings are the battle's.
		assertEquals(screen.computeChecksum(), GameData.gameValues[0][0]);
		assertEquals(GameServerStandIn.PLANNING_SECONDS, GameData.gameAttributes[4][0]);
		// GameLoop runs startTurn: the level is read, each side's building placed, the fog of war
		// worked out and the battle view drawn.
		until("the battle starts", 60000, () -> GameData.gameLoop.resumeTime < 0 && GameData.gameLoop.loading && GameData.gameLoop.stateCode == 1);
		assertEquals(GameServerStandIn.MAP_SIZES[0][0], GameData.engine.mapWidth);
		assertTrue("side 0's building", GameData.gameLoop.cellShorts[2][2] < 0);
		int side = GameData.gameLoop.sideFlag;
		assertEquals("the first slot plays the first side", 0, side);
		int x = side == 0 ? 2 : GameServerStandIn.MAP_SIZES[0][0] - 3, y = side == 0 ? 2 : GameServerStandIn.MAP_SIZES[0][1] - 3;
		assertEquals("the own building's cell is in sight", 1, GameData.gameLoop.hitBoxes[side][0][x >> 5][y] >> (x & 31) & 1);
		assertEquals("the far corner is not", 0, GameData.gameLoop.hitBoxes[side][0][0][GameServerStandIn.MAP_SIZES[0][1] - 1 - y] >> (GameServerStandIn.MAP_SIZES[0][0] - 1 - x) & 1);
		until("the map is drawn", 10000, () -> colours(GameData.gameLoop.textures[0].bitmap) > 1);
		// Planning (run state 0): key 2 moves the cursor up a row, and key 0 ends the planning.
		int row = screen.cursorY;
		host.key(KeyEvent.KEYCODE_2);
		assertEquals(row - 1, screen.cursorY);
		host.key(KeyEvent.KEYCODE_0);
		until("the round begins", 10000, () -> GameData.gameLoop.runState != 0);
		// The round: the client sends its orders (request 30, field 51: the record writeSaveData
		// built, owned by its side); once the round has closed the stand-in answers the next turn,
		// the battle takes it (run state 3) and BattleEngine simulates it up to the next planning.
		int requests = server.requests.size();
		// The round's first orders get its side's chat line (opcode 15), shown on the battle view.
		until("its side's line is shown", 20000, () -> GameData.noticeValue == 127 && GameData.noticeEndTime >= GameData.gameLoop.frameTime && ScrollableText.getTitle(213).startsWith("Your orders for round 1 came"));
		until("the turn is taken and simulated", 150000, () -> GameData.progress[0] == 1 && GameData.gameLoop.runState == 0);
		byte[] orders = find(requests, 30).fields.get(51);
		assertEquals(orders.length - 2, (orders[0] & 0xff) << 8 | orders[1] & 0xff);
		assertEquals(side, orders[2]);
		// The first turn's event brought each side's units beside its building. A tap on the own
		// unit selects it, a tap on an enemy orders it there; key 0 ends the planning and the order
		// goes out (group 0: count, then unit, x, y). The unit walks there and the units fight, up
		// to the battle's time limit, which names the winner: the result screen (39 or 40).
		byte[] data = GameData.gameLoop.bufferBytes;
		int unit = side * 50 + 1, ux = data[unit], uy = data[unit + 101];
		int enemy = (side ^ 1) * 50 + 1, ex = data[enemy], ey = data[enemy + 101];
		host.touch((ux - GameData.engine.originX) * 30 + 15, (uy - GameData.engine.originY) * 20 + 25);
		assertEquals(unit, GameData.gameLoop.tableA[0][0]);
		host.touch((ex - GameData.engine.originX) * 30 + 15, (ey - GameData.engine.originY) * 20 + 25);
		assertEquals(ex, GameData.unitStatus[0]);
		assertEquals(ey, GameData.orderY[0]);
		requests = server.requests.size();
		host.key(KeyEvent.KEYCODE_0);
		until("the battle's result", 150000, () -> screen.currentAction == 39 || screen.currentAction == 40);
		orders = find(requests, 30).fields.get(51);
		assertEquals("group 0's first unit and its order", java.util.Arrays.toString(new byte[] {(byte) unit, (byte) ex, (byte) ey}),
				java.util.Arrays.toString(java.util.Arrays.copyOfRange(orders, 5, 8)));
		assertTrue("the unit walked", Math.abs(data[unit] - ex) + Math.abs(data[unit + 101] - ey) < Math.abs(ux - ex) + Math.abs(uy - ey));
		int standing = 0;
		for (int id : new int[] {unit, unit + 1, enemy, enemy + 1}) {
			standing += data[id + 1616] > 0 ? 1 : 0;
		}
		assertTrue("units fell in the fight", standing < 4);
		assertEquals(GameServerStandIn.LIMIT_MINUTES * 60 * 8, GameData.gameLoop.turnCount);
		assertEquals(screen.currentAction, 38 + GameData.engine.battleResult);
		// Back reports the result (request 38: won 0 or lost 1, its own points and the other side's);
		// the answer leads to the game's statistics (41), and back to the online main screen.
		int account = screen.computeChecksum();
		requests = server.requests.size();
		host.key(KeyEvent.KEYCODE_BACK);
		until("the result goes to the stand-in", 60000, () -> server.lastGame(account).winner != null && screen.currentAction == 41);
		assertEquals(GameData.engine.battleResult - 1, (int) server.lastGame(account).winner);
		byte[] points = find(requests, 38).fields.get(71);
		assertEquals("its own points", GameData.scoreA[side] + GameData.scoreB[side],
				(points[0] & 0xff) << 24 | (points[1] & 0xff) << 16 | (points[2] & 0xff) << 8 | points[3] & 0xff);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, screen.currentAction);
	}

	// ------------------------------------------------------------------ helpers

	/** The chat room's left soft key opens the dialog; the line is typed and sent. */
	private void say(String line) {
		host.key(KeyEvent.KEYCODE_MENU);
		host.text(line);
	}

	private static int colours(android.graphics.Bitmap bitmap) {
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for (int y = 0; y < 240; y += 2) {
			for (int x = 0; x < 480; x += 2) {
				seen.add(bitmap.getPixel(x, y));
			}
		}
		return seen.size();
	}

	private static String[] wrapped(int paragraph) {
		try {
			java.lang.reflect.Field field = ScrollableText.class.getDeclaredField("wrappedLines");
			field.setAccessible(true);
			String[][] lines = (String[][]) field.get(GameData.textBox);
			return lines == null || lines.length <= paragraph ? null : lines[paragraph];
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
