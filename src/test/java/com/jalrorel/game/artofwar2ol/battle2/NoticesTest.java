/*
 * Buys and uses items, then answers an invitation notice, in one session that a_ starts. b_ begins
 * on the items list a_ leaves. Each step presses keys through OnlineSession's helpers, waits on a
 * screen number and on the account the server keeps, then reads the request the game sent with
 * find and number.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2ol.standin.GameServerStandIn;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6's items and notices against the game server stand-in, through the game's own rows: items
 * bought in the shop and the last of one used, then the stand-in's side's invitation (a notice)
 * declined and answered. The game lives in static state, so the steps share one start and run in
 * name order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoticesTest extends OnlineSession {

	@Test
	public void a_theLastOfAnItemIsUsed() throws Exception {
		startToTheAccountScreen(null);
		newAccount("player8", "secret8");
		GameServerStandIn.Account account = server.accounts.get("player8");
		// The shop (main menu row 6, 48): Buy items (request 71), the list (53); the first item, two
		// of it (81 row 1), Buy (61, request 81): the stand-in takes the coins and the list returns.
		row(6);
		select();
		assertEquals("the shop", 48, screen.currentAction);
		select();
		until("the shop's list", 60000, () -> screen.currentAction == 53);
		select();
		assertEquals("how many", 81, screen.currentAction);
		row(1);
		select();
		assertEquals("the buy", 61, screen.currentAction);
		int before = server.requests.size();
		select();
		// Waiting on the server's account as well as the screen makes the purchase's handling part
		// of the condition.
		until("back on the shop's list", 60000, () -> screen.currentAction == 53 && account.items.containsKey(101));
		GameServerStandIn.Request buy = find(before, 81);
		assertEquals(2, GameServerStandIn.number(buy, 8));
		assertEquals(GameServerStandIn.ITEM_IDS[0], GameServerStandIn.number(buy, 81));
		assertEquals(2, (int) account.items.get(101));
		// Two of the first item cost twice its price, taken from the new account's coins.
		assertEquals(GameServerStandIn.NEW_COINS - 2 * GameServerStandIn.ITEM_PRICES[0], account.coins);
		assertEquals("the count shown", 2, GameData.arrayD[0]);
		// The second item, one of it.
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		select();
		select();
		select();
		until("the second bought", 60000, () -> screen.currentAction == 53 && account.items.containsKey(102));
		// Items held (the shop's row 1, 47, its row: request 83 kind 4): the list (60); Use (62,
		// request 82) on the second takes the last of it, and the list returns without it.
		host.key(KeyEvent.KEYCODE_BACK);
		row(1);
		select();
		select();
		until("the items held", 60000, () -> screen.currentAction == 60);
		host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		select();
		assertEquals("the use", 62, screen.currentAction);
		before = server.requests.size();
		select();
		// The item stays in the map at 0. A removed entry would make get return null, and the
		// unboxing would throw.
		until("the last used", 60000, () -> screen.currentAction == 60 && account.items.get(102) == 0);
		assertEquals(GameServerStandIn.ITEM_IDS[1], GameServerStandIn.number(find(before, 82), 81));
		assertEquals("the list without it", 1, screen.pageCount);
		assertEquals("its mark on what is left", 0, screen.actionArg);
	}

	@Test
	public void b_aNoticeIsAnswered() throws Exception {
		// Play online, Chat (row 16): a line that names the stand-in's side brings its invitation with
		// the room's next poll (a notice, 31); Select answers it (request 15: the notice's value and
		// type, 1 for Select), and the game it invites to starts.
		for (int i = 0; i < 3; i++) {
			host.key(KeyEvent.KEYCODE_BACK);
		}
		assertEquals("the main menu", 0, screen.currentAction);
		row(0);
		select();
		row(16);
		select();
		host.key(KeyEvent.KEYCODE_MENU);
		host.text("hello stand-in");
		until("the invitation", 60000, () -> screen.currentAction == 31);
		// Back declines it (request 15, 46 0), and the room lays its lines out again.
		host.key(KeyEvent.KEYCODE_BACK);
		// The search starts at index 0, since this is the session's first request 15.
		until("the answer reaches the stand-in", 10000, () -> reached(0, 15) != null);
		assertEquals(0, GameServerStandIn.number(find(0, 15), 46));
		until("back in the room", 10000, () -> screen.currentAction == 16 && !screen.layoutDirty);
		host.key(KeyEvent.KEYCODE_MENU);
		host.text("a game, stand-in?");
		until("the invitation again", 60000, () -> screen.currentAction == 31);
		int invitation = server.accounts.get("player8").invitation;
		// inputText holds the inviting side's name.
		assertEquals(GameServerStandIn.STAND_IN_NAME, GameData.inputText);
		int before = server.requests.size();
		select();
		until("the answer reaches the stand-in", 10000, () -> reached(before, 15) != null);
		GameServerStandIn.Request answer = find(before, 15);
		assertEquals(invitation, GameServerStandIn.number(answer, 8));
		assertEquals("its type", 1, GameServerStandIn.number(answer, 45));
		assertEquals("Select", 1, GameServerStandIn.number(answer, 46));
		until("the game starts", 60000, () -> GameData.gameLoop.resumeTime > 0 && screen.currentAction == 86);
		assertEquals(GameServerStandIn.STAND_IN_ID, server.gameOf(screen.computeChecksum()).owners[1]);
	}
}
