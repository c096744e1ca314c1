package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2ol.standin.GameServerStandIn;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 5 against the game server stand-in, through the game's own screens and dialogs: a login the
 * server refuses, then a new account whose stat points are spent and sent. The game lives in
 * static state, so the steps share one start and run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends OnlineSession {

	@Test
	public void a_aRefusedLoginShowsTheServersAnswerAndLeadsBackToTheAccountScreen() throws Exception {
		startToTheAccountScreen(null);
		// Log in (row 1): the name and password dialogs, then request 2, which the stand-in refuses
		// with the client's message for it (opcode 13): screen 54, its title and text from the server.
		row(1);
		select();
		host.text("nobody1");
		// Counted before the password, whose answer sends request 2, so find looks only at
		// requests sent from here on.
		int before = server.requests.size();
		host.text("secret9");
		until("the refusal", 60000, () -> screen.currentAction == 54);
		// Field 2 of the login request carries the typed name.
		assertEquals("nobody1", find(before, 2).text(2));
		assertEquals("Log in", GameData.inputText);
		// Entry 213 of the second text table holds the server's text; the name in it shows it came
		// from the answer, and it also serves as the assertion's message.
		assertTrue(ScrollableText.texts[1][213], ScrollableText.texts[1][213].contains("nobody1"));
		// With the login refused, the checksum stays 0.
		assertEquals("no account key", 0, screen.computeChecksum());
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals("back to the account screen", 8, screen.currentAction);
	}

	@Test
	public void b_aNewAccountsStatPointsAreSpentByKeysATouchAndADragAndSent() throws Exception {
		// New account (row 0): the rules, the emblem (right: the second), the name, password and code
		// dialogs; the answer brings the points to spend (opcode 70): screen 55.
		row(0);
		select();
		select();
		// Two selects pass the rules and reach the emblem screen, 64.
		assertEquals("the emblem", 64, screen.currentAction);
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		select();
		host.text("player2");
		host.text("secret2");
		// The empty answer to the code dialog is the last input; the new account is then sent.
		host.text("");
		until("the stat points", 60000, () -> screen.currentAction == 55);
		assertEquals(GameServerStandIn.NEW_POINTS, GameData.pointsLeft);
		assertEquals("the emblem picked goes with the account", 1, server.accounts.get("player2").emblem);
		// Keys: right adds to the marked stat, left takes a point back.
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		host.key(KeyEvent.KEYCODE_DPAD_LEFT);
		// Two rights and one left leave 1 point on the first stat.
		assertEquals(1, GameData.pointsAdded[0]);
		// A drag to the left on the first stat's row takes the point back; a drag also selects (56,
		// points are left), and Back returns. Right puts the point back.
		host.drag(320, 332, 160, 332);
		assertEquals(0, GameData.pointsAdded[0]);
		assertEquals(56, screen.currentAction);
		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, GameData.pointsAdded[0]);
		// A touch marks the third stat's row; a touch on its right adds one point, whatever the drag
		// before it moved.
		host.touch(240, 392);
		// Stat rows lie 30 px apart: y 332 is the first, 392 the third (index 2), 452 the fifth.
		assertEquals(2, screen.actionArg);
		host.touch(430, 392);
		assertEquals(1, GameData.pointsAdded[2]);
		// Two points are spent: one on the first stat and one on the third.
		assertEquals(GameServerStandIn.NEW_POINTS - 2, GameData.pointsLeft);
		// Select with points left asks to spend them all first (56); Back returns to them.
		select();
		assertEquals(56, screen.currentAction);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(55, screen.currentAction);
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// The Back from 56 leaves the marker on the first stat, so these two points go there,
		// bringing it to 3 as the expected values below show.
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// A drag to the right on the fifth stat's row adds a row height's worth of points at its
		// first step, and the drag also selects, which sends them (request 70). The answer is the
		// account as the stand-in now holds it.
		int before = server.requests.size();
		// The touch marks the fifth row first, so the drag's points go to it.
		host.touch(240, 452);
		host.drag(160, 452, 320, 452);
		until("the points are sent and the main menu shown", 60000, () -> screen.currentAction == 0);
		GameServerStandIn.Request sent = find(before, 70);
		GameServerStandIn.Account account = server.accounts.get("player2");
		int[] added = {3, 0, 1, 0, 1};
		for (int i = 0; i < 5; i++) {
			// Request fields 90 to 94 carry the added points, one per stat, in stat order.
			assertEquals(added[i], sent.fields.get(90 + i)[0]);
			assertEquals(10 + added[i], account.stats[i]);
			// GameData.resources is offset by one: stat i sits at index i + 1.
			assertEquals("the header's stat", account.stats[i], GameData.resources[i + 1]);
		}
		assertEquals(0, account.points);
		assertEquals("the header's list of the account's games is read", 3, GameData.upgradeCount);
	}
}
