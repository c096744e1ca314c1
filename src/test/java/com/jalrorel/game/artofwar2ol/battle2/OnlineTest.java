package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jalrorel.game.artofwar2ol.AppCtrl;
import com.jalrorel.game.artofwar2ol.GameHost;
import com.jalrorel.game.artofwar2ol.standin.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

/**
 * Jobs 5 and 6 against the game server stand-in: the account dialog and login, a chat line and a
 * battle turn exchanged, then the protocol's rules and error paths. The game starts once per
 * process (AppCtrl), so the steps run in order in one test. Screens 9, 10, 11, 14, 59 lie behind
 * BattleMap.handleAction's gate (they become 86), so each step begins where the program would call
 * the code behind them, on the state those screens set.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {

	private GameServerStandIn server;
	private GameHost host;
	private BattleScreen screen;

	@Test
	public void onlineSessionAndProtocolRules() throws Exception {
		server = GameServerStandIn.start();
		host = GameHost.start(new java.io.File("target/online"));
		// Through the start-up screens to the first menu (screen 86, where the start's first target
		// lands behind the gate); its first row, Online, leads to screen 0, whose request 4 (over
		// ConnectionWorker's HTTP path) brings the session text.
		until("the first menu", 90000, () -> GameData.gameLoop != null && GameData.gameLoop.gameState != null
				&& GameData.gameLoop.gameState.currentAction == 86);
		host.run(1000);
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		until("the first menu's request reaches the stand-in and its session text is kept", 120000,
				() -> GameData.gameLoop != null && GameData.gameLoop.gameState != null
						&& server.sessions.size() > 0 && server.sessions.get(0).equals(GameData.gameLoop.gameState.currentText));
		screen = GameData.gameLoop.gameState;

		loginThroughTheAccountDialog();
		chatLineRoundTrip();
		battleTurnExchanged();
		brokenReplyIsRefused();
		droppedConnection();
		resendByPacketQueue();
		battleAgainstTheStandIn();
	}

	private void loginThroughTheAccountDialog() throws Exception {
		// Name (screen 9): empty is not taken, "ab" is refused with the game's hint 9, "player1" is kept.
		Thread first = openDialog(9, GameData.primaryItems);
		type("");
		assertTrue("an empty name keeps the dialog open", first.isAlive());
		type("ab");
		until("a short name is refused with hint 9", 5000, () -> !first.isAlive() && ScrollableText.getHint(9).equals(GameData.dialogText));
		GameData.dialogText = null;
		Thread dialog = openDialog(9, GameData.primaryItems);
		type("player1");
		join(dialog);
		assertEquals("player1", new String(GameData.primaryItems, 0, 7, "ISO-8859-1"));
		assertEquals("the caret ends after the name", 7, GameData.listOffset);
		// The name screen's handler (BattleScreen.handleActionButton, menu code 12) keeps the
		// length; the screen itself is behind the gate, so its step is taken here.
		GameData.loginLength = GameData.listOffset;
		// Password (screen 10).
		dialog = openDialog(10, GameData.secondaryItems);
		type("secret1");
		join(dialog);
		assertEquals(7, GameData.listOffset);
		GameData.passwordLength = GameData.listOffset;
		// Screen 11 -> 14 would send the account request: updateTokenType picks request 1.
		int before = server.requests.size();
		screen.currentAction = 11;
		screen.dragState = 0;
		screen.updateTokenType();
		until("the login is answered and the account id taken", 60000, () -> screen.computeChecksum() != 0);
		GameServerStandIn.Request login = find(before, 1);
		assertEquals("secret1", login.text(3));
		assertEquals(server.sessions.get(0), login.text(24));
		assertEquals((int) server.accountIds.get(server.sessions.get(0)), screen.computeChecksum());
	}

	private void chatLineRoundTrip() throws Exception {
		// Over the socket from here: connection type 2 is the options screen's socket-first choice.
		screen.connectionType = 2;
		int before = server.requests.size();
		// Action 59 sends a message (request 47): fields 60 and 61, read from GameData.nameBytes and
		// GameData.messageBytes, which no battle2 line fills (see the report), so the test puts the typed
		// line there.
		String line = "hello from player1";
		setMessage(line);
		// The chat view's region (GameData.chatLeft/chatTop/chatWidth), which the chat screen would
		// lay out; no battle2 line sets it yet.
		GameData.chatLeft = 10;
		GameData.chatTop = 100;
		GameData.chatWidth = 460;
		int shown = GameData.messageCount;
		screen.currentAction = 59;
		screen.updateTokenType();
		until("the line comes back and is kept for the chat view", 60000, () -> GameData.messageCount > shown);
		GameServerStandIn.Request sent = find(before, 47);
		assertEquals(line, sent.text(61));
		String kept = new String(GameData.messageChars, GameData.messageOffsets[shown], GameData.messageOffsets[shown + 1] - GameData.messageOffsets[shown], "ISO-8859-1");
		assertTrue(kept, kept.contains(line));
		assertTrue(kept, kept.contains(server.sessions.get(0)));
		// and laid out for the chat view (ScrollableText.wrapText, called by scrollWindow)
		until("the line is wrapped for the chat view", 10000, () -> wrapped(shown) != null);
		assertTrue(java.util.Arrays.toString(wrapped(shown)) + " width " + GameData.chatWidth, String.join("", wrapped(shown)).contains("hello"));
	}

	private void battleTurnExchanged() throws Exception {
		// A battle round in progress: turn 1 of the round is the one the client waits for.
		GameData.progress[0] = 1;
		GameData.turnNumbers[0] = 1;
		GameData.lastTurn = 0;
		int before = server.requests.size();
		until("the client sends its turn (request 39) and takes the answered turn", 60000, () -> {
			screen.tryStartNextTurn();
			return GameData.lastTurn == 1;
		});
		boolean sent = false;
		for (int i = before; i < server.requests.size(); i++) {
			byte[] number = server.requests.get(i).fields.get(50);
			sent |= server.requests.get(i).id == 39 && number != null && ((number[0] & 0xff) << 8 | number[1] & 0xff) == 1;
		}
		assertTrue("a request 39 carried turn 1", sent);
		// The answer held both sides' blocks (length, owner, orders): the client's own (no orders in a
		// kind-1 turn) and the stand-in's side, which ends its turn; readTurnData took turn 1 once.
		assertEquals(1, (int) server.turns.get(screen.computeChecksum()));
		assertEquals(1, GameData.lastTurn);
	}

	private void battleAgainstTheStandIn() throws Exception {
		// The online menu's (action 1) quick game asks for a battle (request 20); the stand-in opens a
		// game against its own side: the game record, the setup (map and buildings), then the start.
		// The steps above played rounds and turns of a game in progress; this battle starts at 0.
		GameData.progress[0] = 0;
		GameData.lastTurn = 0;
		int before = server.requests.size();
		screen.currentAction = 1;
		screen.actionArg = 2;
		screen.updateTokenType();
		until("the setup is kept and the battle's start is due", 60000, () -> GameData.workLength > 0 && GameData.gameLoop.resumeTime > 0);
		find(before, 20);
		// The game record (opcode 22) as BattleMap.readRecord keeps it: the first slot's owner is
		// this account, so the client holds the game's first slot; the settings are the battle's.
		assertEquals((int) server.accountIds.get(server.sessions.get(0)), GameData.gameValues[0][0]);
		assertEquals(0, GameData.gameLoop.sideFlag2);
		assertEquals(GameServerStandIn.PLANNING_SECONDS, GameData.gameAttributes[4][0]);
		// 30 s later GameLoop runs startTurn: the level is read, each side's building placed, the
		// fog of war worked out and the battle view drawn.
		until("the battle starts", 60000, () -> GameData.gameLoop.resumeTime < 0 && GameData.gameLoop.loading);
		assertEquals(GameServerStandIn.MAP_WIDTH, GameData.engine.mapWidth);
		assertEquals(GameServerStandIn.MAP_HEIGHT, GameData.engine.mapHeight);
		assertTrue("side 0's building", GameData.gameLoop.cellShorts[2][2] < 0);
		assertTrue("side 1's building", GameData.gameLoop.cellShorts[GameServerStandIn.MAP_HEIGHT - 3][GameServerStandIn.MAP_WIDTH - 3] < 0);
		int side = GameData.gameLoop.sideFlag;
		int x = side == 0 ? 2 : GameServerStandIn.MAP_WIDTH - 3, y = side == 0 ? 2 : GameServerStandIn.MAP_HEIGHT - 3;
		assertEquals("the own building's cell is in sight", 1, GameData.gameLoop.hitBoxes[side][0][x >> 5][y] >> (x & 31) & 1);
		assertEquals("the far corner is not", 0, GameData.gameLoop.hitBoxes[side][0][0][GameServerStandIn.MAP_HEIGHT - 1 - y] >> (GameServerStandIn.MAP_WIDTH - 1 - x) & 1);
		if (GameData.gameLoop.stateCode == 0) {
			// The battle menu (90) that the start leaves open lies behind the gate (86); its back
			// (-5) returns to the map.
			GameData.gameLoop.stateCode = 1;
			screen.phase = 4;
		}
		// The map layer holds the ground tiles (more than the cleared background).
		until("the map is drawn", 10000, () -> colours(GameData.gameLoop.textures[0].bitmap) > 1);
		// Planning (run state 0): key 2 moves the cursor up a row, and key 0 ends the planning, well
		// before the record's 15 s: the round begins.
		long planning = System.currentTimeMillis();
		int row = screen.cursorY;
		host.key(KeyEvent.KEYCODE_2);
		host.run(500);
		assertEquals(row - 1, screen.cursorY);
		host.key(KeyEvent.KEYCODE_0);
		until("the round begins", 10000, () -> GameData.gameLoop.runState != 0);
		assertTrue(System.currentTimeMillis() - planning < GameServerStandIn.PLANNING_SECONDS * 1000L);
		// The round: the client sends its orders (request 30, field 51: the record that writeSaveData
		// built, owned by its side); once the round has closed the stand-in answers the next turn, the
		// battle's update takes it (run state 3) and BattleEngine simulates it up to the next round's
		// planning (run state 0).
		int round = GameData.progress[0], turn = GameData.lastTurn;
		int requests = server.requests.size();
		until("the turn is taken and simulated", 150000, () -> GameData.progress[0] == round + 1 && GameData.gameLoop.runState == 0);
		assertEquals(turn + 1, GameData.lastTurn);
		assertTrue(GameData.gameLoop.turnCount >= (round + 1) * GameData.gameAttributes[5][0] * 8);
		byte[] orders = find(requests, 30).fields.get(51);
		assertEquals(orders.length - 2, (orders[0] & 0xff) << 8 | orders[1] & 0xff);
		assertEquals(side, orders[2]);
		// The first turn's event (27) brought each side's units beside its building. The next
		// planning: a tap on the own unit puts the cursor there and selects it (away from the map's
		// edges a press stands for key 5), a tap on an enemy unit orders it there; key 0 ends the
		// planning and the order goes out in the record (group 0: count, then unit, x, y, ...). The
		// next turn gives it to the unit: it walks there and the units fight. That round reaches the
		// battle's time limit: the result is set, the battle view returns to the menus and the result
		// goes to the stand-in (request 38, field 70: the winner's slot; 71: the first slot's points).
		byte[] data = GameData.gameLoop.bufferBytes;
		int unit = side * 50 + 1, ux = data[unit], uy = data[unit + 101];
		int enemy = (side ^ 1) * 50 + 1, ex = data[enemy], ey = data[enemy + 101];
		assertTrue("both sides' units", data[unit + 1616] > 0 && data[unit + 1 + 1616] > 0 && data[enemy + 1616] > 0);
		host.touch((ux - GameData.engine.originX) * 30 + 15, (uy - GameData.engine.originY) * 20 + 25);
		host.run(500);
		assertEquals(ux, screen.cursorCol2);
		assertEquals(uy, screen.cursorRow2);
		assertEquals(unit, GameData.gameLoop.tableA[0][0]);
		host.touch((ex - GameData.engine.originX) * 30 + 15, (ey - GameData.engine.originY) * 20 + 25);
		host.run(500);
		assertEquals(ex, GameData.unitStatus[0]);
		assertEquals(ey, GameData.orderY[0]);
		requests = server.requests.size();
		host.key(KeyEvent.KEYCODE_0);
		until("the battle's time runs out", 150000, () -> GameData.engine.battleResult != 0);
		orders = find(requests, 30).fields.get(51);
		assertEquals(0, orders[3]);
		assertEquals("group 0's first unit and its order", java.util.Arrays.toString(new byte[] {(byte) unit, (byte) ex, (byte) ey}),
				java.util.Arrays.toString(java.util.Arrays.copyOfRange(orders, 5, 8)));
		assertTrue("the unit walked", Math.abs(data[unit] - ex) + Math.abs(data[unit + 101] - ey) < Math.abs(ux - ex) + Math.abs(uy - ey));
		int standing = 0;
		for (int id : new int[] {unit, unit + 1, enemy, enemy + 1}) {
			standing += data[id + 1616] > 0 ? 1 : 0;
		}
		assertTrue("units fell in the fight", standing < 4);
		assertEquals(GameServerStandIn.LIMIT_MINUTES * 60 * 8, GameData.gameLoop.turnCount);
		int account = screen.computeChecksum();
		until("the result goes to the stand-in", 60000, () -> server.results.containsKey(account));
		assertEquals(GameData.gameLoop.sideFlag2 ^ GameData.engine.battleResult - 1, (int) server.results.get(account));
		int first = GameData.gameLoop.sideFlag2 ^ side;
		byte[] points = find(requests, 38).fields.get(71);
		assertEquals("the first slot's points", GameData.scoreA[first] + GameData.scoreB[first],
				(points[0] & 0xff) << 24 | (points[1] & 0xff) << 16 | (points[2] & 0xff) << 8 | points[3] & 0xff);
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

	private void brokenReplyIsRefused() throws Exception {
		// A reply whose bytes no longer XOR to minus the key text's length is refused: status -6,
		// which PacketQueue reports as error 6 for a message request; nothing of it is run.
		GameData.errorCode = 0;
		int shown = GameData.messageCount;
		server.breakNextReply = true;
		screen.currentAction = 59;
		screen.updateTokenType();
		until("the broken reply is refused with error 6", 60000, () -> GameData.errorCode == 6);
		assertEquals(shown, GameData.messageCount);
	}

	private void droppedConnection() throws Exception {
		// The stand-in drops the link on the next request. The exchange waits out PacketQueue's 30 s,
		// the client closes its side, and, logged in, gives the packet up (the queue is cleared);
		// the next turn request opens a new link and is answered.
		screen.connectionType = 2;
		GameData.turnNumbers[0] = 2;
		GameData.progress[0] = 2;
		server.dropNextRequest = true;
		int before = server.requests.size();
		int links = server.links;
		int lastTurn = GameData.lastTurn;
		until("after the dropped link a new one carries the next turn", 120000, () -> {
			screen.tryStartNextTurn();
			return GameData.lastTurn > lastTurn;
		});
		assertTrue("a new link", server.links > links);
		GameServerStandIn.Request dropped = server.requests.get(before);
		for (int i = before + 1; i < server.requests.size(); i++) {
			assertTrue("the dropped packet is not sent again", server.requests.get(i).keyStream != dropped.keyStream);
		}
	}

	private void resendByPacketQueue() throws Exception {
		// Over HTTP (connection type 0) a refused exchange (status 500: I/O error, status -5) keeps a
		// message in PacketQueue's ring, and the same packet is sent again and answered.
		screen.connectionType = 0;
		server.refuseNextHttp = true;
		int before = server.requests.size();
		int shown = GameData.messageCount;
		setMessage("second line");
		screen.currentAction = 59;
		screen.updateTokenType();
		until("the refused message is sent again and its line comes back", 60000, () -> GameData.messageCount > shown);
		GameServerStandIn.Request refused = find(before, 47);
		int sent = 0;
		for (int i = before; i < server.requests.size(); i++) {
			sent += server.requests.get(i).keyStream == refused.keyStream ? 1 : 0;
		}
		assertEquals("the same packet twice", 2, sent);
	}

	private static void setMessage(String line) throws Exception {
		GameData.messageBytes = new int[line.length()];
		for (int i = 0; i < line.length(); i++) {
			GameData.messageBytes[i] = line.charAt(i);
		}
		GameData.messageLength = line.length();
		GameData.nameBytes = "all".getBytes("ISO-8859-1");
		GameData.nameLength = 3;
	}

	// ------------------------------------------------------------------ helpers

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

	/** What entering screen 9 or 10 sets (BattleScreen: text buffer, caret at 0), then the dialog. */
	private Thread openDialog(int action, byte[] buffer) {
		GameData.textBuffer = buffer;
		GameData.rangeStart = 0;
		GameData.listOffset = 0;
		screen.currentAction = action;
		screen.dragState = 0;
		Thread dialog = new Thread(() -> screen.showInputDialog(ScrollableText.getHint(5), ""));
		dialog.start();
		until("the dialog is shown", 10000, () -> field() != null && okButton() != null);
		return dialog;
	}

	private void type(String text) {
		field().setText(text);
		okButton().performClick();
		host.run(500);
	}

	private void join(Thread dialog) throws InterruptedException {
		until("the dialog closes", 10000, () -> !dialog.isAlive());
	}

	private static EditText field() {
		return find(AppCtrl.getAddLayout(), EditText.class, null);
	}

	private static Button okButton() {
		return GameData.okCommand == null ? null : find(AppCtrl.getAddLayout(), Button.class, GameData.okCommand);
	}

	private static <T extends View> T find(View view, Class<T> type, Object tag) {
		if (view == null) {
			return null;
		}
		if (type.isInstance(view) && (tag == null || view.getTag() == tag)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type, tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private GameServerStandIn.Request find(int from, int id) {
		for (int i = from; i < server.requests.size(); i++) {
			if (server.requests.get(i).id == id) {
				return server.requests.get(i);
			}
		}
		throw new AssertionError("no request " + id + " reached the stand-in");
	}

	private void until(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out: " + what);
			}
			host.run(200);
		}
	}
}
