package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
		host = GameHost.start(null);
		// Through the start-up screens and back to the first menu (as start/menu.txt does): screen 0's request 4
		// (over ConnectionWorker's HTTP path) brings the session text.
		host.run(40000);
		host.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		host.run(1000);
		host.key(android.view.KeyEvent.KEYCODE_BACK);
		until("the first menu's request reaches the stand-in and its session text is kept", 120000,
				() -> GameData.gameLoop != null && GameData.gameLoop.gameState != null
						&& server.sessions.size() > 0 && server.sessions.get(0).equals(GameData.gameLoop.gameState.currentText));
		screen = GameData.gameLoop.gameState;
		// The dialogs read hints 5 to 10 (field label, OK, cancel, refusal) and title 75; the settings
		// and texts file has no such entries yet, so those tables are filled up with placeholders.
		fill(3, 11);
		fill(1, 76);

		loginThroughTheAccountDialog();
		chatLineRoundTrip();
		battleTurnExchanged();
		brokenReplyIsRefused();
		droppedConnectionAndResend();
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
		// Action 59 sends a message (request 47): the recipient name and the text the player typed.
		String line = "hello from player1";
		GameData.messageBytes = new int[line.length()];
		for (int i = 0; i < line.length(); i++) {
			GameData.messageBytes[i] = line.charAt(i);
		}
		GameData.messageLength = line.length();
		GameData.nameBytes = "all".getBytes("ISO-8859-1");
		GameData.nameLength = 3;
		int shown = GameData.messageCount;
		screen.currentAction = 59;
		screen.updateTokenType();
		until("the line comes back and is kept for the chat view", 60000, () -> GameData.messageCount > shown);
		GameServerStandIn.Request sent = find(before, 47);
		assertEquals(line, sent.text(61));
		String kept = new String(GameData.messageChars, GameData.messageOffsets[shown], GameData.messageOffsets[shown + 1] - GameData.messageOffsets[shown], "ISO-8859-1");
		assertTrue(kept, kept.contains(line));
		assertTrue(kept, kept.contains(server.sessions.get(0)));
	}

	private void battleTurnExchanged() throws Exception {
		// A battle round in progress: turn 1 of the round is the one the client waits for.
		GameData.progress[0] = 1;
		GameData.turnNumbers[0] = 1;
		GameData.lastTurn = 0;
		screen.gameMode = 0;
		int before = server.requests.size();
		until("the client sends its turn (request 39) and takes the answered turn", 60000, () -> {
			screen.tryStartNextTurn();
			return GameData.lastTurn == 1;
		});
		GameServerStandIn.Request turn = find(before, 39);
		assertEquals(1, ((turn.fields.get(50)[0] & 0xff) << 8) | (turn.fields.get(50)[1] & 0xff));
		assertEquals("the turn is replayed and the loop moves to its simulation phase", 3, GameData.gameLoop.phase);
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

	private void droppedConnectionAndResend() throws Exception {
		// The stand-in drops the link on the next request; PacketQueue keeps the packet and sends it
		// again over a new connection, with the same key stream.
		GameData.turnNumbers[0] = 2;
		GameData.progress[0] = 2;
		server.dropNextRequest = true;
		int before = server.requests.size();
		int lastTurn = GameData.lastTurn;
		until("the dropped request is sent again and answered", 120000, () -> {
			screen.tryStartNextTurn();
			return GameData.lastTurn > lastTurn;
		});
		GameServerStandIn.Request first = server.requests.get(before);
		boolean resent = false;
		for (int i = before + 1; i < server.requests.size(); i++) {
			resent |= server.requests.get(i).keyStream == first.keyStream && server.requests.get(i).id == first.id;
		}
		assertTrue("the same packet came again", resent);
	}

	// ------------------------------------------------------------------ helpers

	private static void fill(int table, int size) {
		String[] texts = ScrollableText.texts[table];
		if (texts.length < size) {
			String[] filled = java.util.Arrays.copyOf(texts, size);
			for (int i = texts.length; i < size; i++) {
				filled[i] = "text " + table + "_" + i;
			}
			ScrollableText.texts[table] = filled;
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
