/*
 * Base class for the online tests. The static server, host and screen are set by
 * startToTheAccountScreen and used by every helper, so a test must call it first. Input goes
 * through host.key and host.text. until advances the game 200 ms at a time until a condition
 * holds, or fails with the step's name. Requests are found by position in server.requests: a test
 * notes the size before acting and searches from there.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2ol.GameHost;
import com.jalrorel.game.artofwar2ol.standin.GameServerStandIn;

import java.util.function.BooleanSupplier;

/**
 * What the online tests share: one start of the game against the game server stand-in (the game
 * starts once per process), its main screen, and the steps a player takes through it.
 */
abstract class OnlineSession {

	static GameServerStandIn server;
	static GameHost host;
	/**
	 * The game's gameState, through which the tests read screen numbers and cursors.
	 */
	static BattleScreen screen;

	/**
	 * Starts the stand-in and the game: the start's first contact (request 4) brings a session; with
	 * no account stored the game says so (message box 125), and Select leads to the account screen.
	 */
	static void startToTheAccountScreen(String frames) throws Exception {
		server = GameServerStandIn.start();
		host = GameHost.start(frames == null ? null : new java.io.File(frames));
		until("the first contact's message", 90000, () -> GameData.gameLoop != null && GameData.gameLoop.gameState != null
				&& GameData.gameLoop.gameState.currentAction == 125);
		screen = GameData.gameLoop.gameState;
		assertEquals(ScrollableText.getHint(4), GameData.dialogText);
		select();
		assertEquals("the account screen", 8, screen.currentAction);
	}

	/**
	 * A new account through the game's screens and dialogs (the rules, the emblem, name, password,
	 * code); its points all go to the first stat and are sent, and the main menu (0) shows with its
	 * first row marked (the menus keep their marked rows in static state, which a class before may
	 * have moved).
	 */
	static void newAccount(String name, String password) {
		// Row 0 and three Selects: the account screen's first row, then the rules and the emblem.
		row(0);
		select();
		select();
		select();
		host.text(name);
		host.text(password);
		// The optional code is left empty, which sends the account request.
		host.text("");
		until("the stat points", 60000, () -> screen.currentAction == 55);
		// Each Right puts one point on the first stat, so NEW_POINTS presses spend them all.
		for (int i = 0; i < GameServerStandIn.NEW_POINTS; i++) {
			host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		select();
		until("the main menu", 60000, () -> screen.currentAction == 0);
		row(0);
	}

	static void select() {
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		// 500 ms of frames lets the action take effect before the caller checks the screen.
		host.run(500);
	}

	/** Marks a list's row: up to the first, then down. */
	static void row(int row) {
		// Eighteen Ups reach the top of any list, and the assert below checks that the intended
		// row is marked. For example, row(16) presses Up 18 times, then Down 16 times, and expects
		// actionArg 16.
		for (int i = 0; i < 18; i++) {
			host.key(KeyEvent.KEYCODE_DPAD_UP);
		}
		for (int i = 0; i < row; i++) {
			host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		assertEquals(row, screen.actionArg);
	}

	/** The first request with the id that reached the stand-in from the given one on. */
	static GameServerStandIn.Request find(int from, int id) {
		GameServerStandIn.Request request = reached(from, id);
		if (request == null) {
			throw new AssertionError("no request " + id + " reached the stand-in");
		}
		return request;
	}

	/** The same, or null while none has reached it. */
	static GameServerStandIn.Request reached(int from, int id) {
		// A linear scan from index from, so requests sent before the caller's mark are never
		// matched.
		for (int i = from; i < server.requests.size(); i++) {
			if (server.requests.get(i).id == id) {
				return server.requests.get(i);
			}
		}
		return null;
	}

	static void until(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The time is checked only after a false condition, so a condition already true
			// returns without running the game.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out: " + what);
			}
			host.run(200);
		}
	}
}
