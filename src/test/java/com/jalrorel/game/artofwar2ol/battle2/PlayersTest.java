/*
 * Drives one account through the game's online screens with the inherited row, select, key and
 * text helpers. Each step checks both what the client shows (screen, GameData, ScrollableText) and
 * what the server kept (its requests and accounts). Each method leaves the game on the screen the
 * next one begins from, mostly the online main screen (1), so a method run alone or moved in the
 * order fails. The moderator property set in a_ stays set until the end of b_b. Where a request is
 * checked, the server's request count is read just before the key that sends it and given to find,
 * so the check is of that step's request.
 */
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
 * Job 6's players against the game server stand-in, through the game's own rows: the player list
 * ranked by points, a player's profile and an action from it, a private message to the stand-in's
 * side and its answer read from the mailbox, a group founded and shown with its members, the
 * leader's rows its founder sees on it, and a moderator's sanction (the setting names the account a
 * moderator). The game lives in static state, so the steps share one start and run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayersTest extends OnlineSession {

	@Test
	public void a_thePlayerListIsRankedByPoints() throws Exception {
		startToTheAccountScreen(null);
		// Set before the account is made, because the server reads it when it builds the account
		// header at login, and b_b relies on that header's moderator flag.
		System.setProperty(GameServerStandIn.MODERATOR, "player6");
		newAccount("player6", "secret6");
		// The points its games reported for the stand-in's side (set here as a result would).
		server.accounts.get(GameServerStandIn.STAND_IN_NAME).score = 7;
		select();
		row(6);
		int before = server.requests.size();
		select();
		until("the player list", 60000, () -> screen.currentAction == 19);
		// Kind 0 is none of 6, 7 or 8, so the server lists every account rather than a name
		// search, the friends or those in no group.
		assertEquals("everyone", 0, find(before, 41).fields.get(11)[0]);
		// Two accounts exist, the server's own and player6; sorted by score, 7 against 0, the
		// server's account is row 0 and player6 row 1.
		assertEquals(2, screen.recordIndex);
		assertEquals(GameServerStandIn.STAND_IN_ID, GameData.playerIds[0]);
		assertEquals(7, GameData.playerScores[0]);
		assertEquals(screen.computeChecksum(), GameData.playerIds[1]);
	}

	@Test
	public void b_aProfileAndAnActionFromIt() throws Exception {
		// The first row, the stand-in's side: its menu (43) and profile (30); Back, then Add to
		// friends (request 51), answered with a message (15) whose Select returns to the menu.
		select();
		assertEquals("the player's menu", 43, screen.currentAction);
		select();
		assertEquals("the profile", 30, screen.currentAction);
		// The profile text must hold text entry 256 followed by the 7 points given in a_, so it
		// shows the score the server stored.
		assertTrue(ScrollableText.texts[1][213], ScrollableText.texts[1][213].contains(ScrollableText.texts[0][256] + " 7"));
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(43, screen.currentAction);
		row(3);
		select();
		until("the answer", 60000, () -> screen.currentAction == 15);
		assertTrue(server.accounts.get("player6").friends.contains(GameServerStandIn.STAND_IN_ID));
		select();
		assertEquals("back to the menu", 43, screen.currentAction);
		// Two Backs leave the player's menu for screen 1, where b_b begins.
		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, screen.currentAction);
	}

	@Test
	public void b_bAModeratorMutesAPlayer() throws Exception {
		// The account is the setting's moderator (a_): the stand-in's side's menu (43) shows its rows
		// from row 6 on; Mute (row 7): the reason (94, row 1), the minutes (95, row 2: 120), request
		// 62; the stand-in keeps the sanction, and its answer's Select returns to the list.
		row(6);
		select();
		until("the player list", 60000, () -> screen.currentAction == 19);
		select();
		row(4);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("Mute, past the hidden Remove from friends", 7, screen.actionArg);
		select();
		assertEquals("the reason", 94, screen.currentAction);
		row(1);
		select();
		assertEquals("the minutes", 95, screen.currentAction);
		row(2);
		int before = server.requests.size();
		select();
		until("the answer", 60000, () -> screen.currentAction == 15);
		// Field 26 is a 4-byte field, and number reads it big-endian, giving 120.
		assertEquals(120, GameServerStandIn.number(find(before, 62), 26));
		GameServerStandIn.Sanction sanction = server.accounts.get(GameServerStandIn.STAND_IN_NAME).sanctions.get(0);
		// Kind 1 is SANCTIONS[1], muted; request 63 would have given kind 0.
		assertEquals(1, sanction.kind);
		assertEquals(1, sanction.reason);
		assertEquals(120, sanction.minutes);
		select();
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, screen.currentAction);
		// Cleared here so that headers the server builds later, such as the one sent when d_
		// founds a group, no longer carry the moderator flag.
		System.clearProperty(GameServerStandIn.MODERATOR);
	}

	@Test
	public void c_aPrivateMessageIsSentAndTheAnswerRead() throws Exception {
		// Community (row 9), Write a message (row 9): the name (57), the text (58), Send (59,
		// request 47). The stand-in's side answers into the mailbox: the main menu's Mail (row 3,
		// request 90) lists it (88) and Select reads it (request 91, screen 2).
		row(9);
		select();
		assertEquals("Community", 17, screen.currentAction);
		row(9);
		select();
		host.text(GameServerStandIn.STAND_IN_NAME);
		host.text("hello there");
		assertEquals("the send question", 59, screen.currentAction);
		int before = server.requests.size();
		select();
		// The server answers request 47 with the session text alone, which ends the wait and
		// returns the game to screen 1.
		until("sent", 60000, () -> screen.currentAction == 1);
		assertEquals(GameServerStandIn.STAND_IN_NAME, find(before, 47).text(60));
		// The message is in the server account's mailbox, and because it went to that account the
		// server also put a reply into player6's.
		assertEquals("hello there", server.accounts.get(GameServerStandIn.STAND_IN_NAME).mail.get(0).text);
		row(0);
		select();
		row(3);
		select();
		until("the mailbox", 60000, () -> screen.currentAction == 88);
		// One entry, because player6's mailbox holds only the server's reply; nothing before this
		// step mailed it.
		assertEquals(1, screen.recordIndex);
		select();
		until("the message", 60000, () -> screen.currentAction == 2);
		assertEquals(GameServerStandIn.STAND_IN_NAME, GameData.inputText);
		// The reply quotes the text it answers, so the sent words appear in what is read.
		assertTrue(ScrollableText.texts[1][213], ScrollableText.texts[1][213].contains("hello there"));
		// Back to the mailbox, and its Back to where it was asked from: the main menu, Mail marked.
		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, screen.currentAction);
		assertEquals(3, screen.actionArg);
		row(0);
		select();
	}

	@Test
	public void d_aGroupIsFoundedAndShownWithItsMembers() throws Exception {
		// Found a group (online main screen row 13): its name (121, request 43 kind 7) founds it;
		// the groups (20), the group (44) and its members (row 2, the next its founder sees after
		// Details; request 41 with the group: 46).
		assertEquals(1, screen.currentAction);
		row(13);
		select();
		int before = server.requests.size();
		host.text("Tigers");
		until("the groups", 60000, () -> screen.currentAction == 20);
		assertEquals("Tigers", find(before, 43).text(24));
		GameServerStandIn.Group group = server.groupOf(screen.computeChecksum());
		assertEquals("Tigers", group.name);
		// Founding made the server send player6's header again, now with the group's id; the first
		// group gets 600 + 0 + 1 = 601.
		assertEquals("the answer's header names the account's group", group.id, screen.chargeLevel);
		select();
		assertEquals("the group", 44, screen.currentAction);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(2, screen.actionArg);
		before = server.requests.size();
		select();
		until("its members", 60000, () -> screen.currentAction == 46);
		// Field 14 names the group, so the server lists its members instead of choosing by kind.
		assertEquals(group.id, GameServerStandIn.number(find(before, 41), 14));
		assertEquals(1, screen.recordIndex);
		assertEquals(screen.computeChecksum(), GameData.playerIds[0]);
	}

	@Test
	public void e_theGroupShowsItsFounderTheLeadersRows() throws Exception {
		// Back on the group (44), on Members (2): its founder's rows are the leader's, Leader's menu
		// (4) and Manage members (7) after it, not a member's Group menu (3). Manage members is
		// request 41 with the group, whose list (46) is the leader's.
		host.key(KeyEvent.KEYCODE_BACK);
		assertEquals(44, screen.currentAction);
		assertEquals(2, screen.actionArg);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("the leader's menu", 4, screen.actionArg);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("manage members", 7, screen.actionArg);
		int before = server.requests.size();
		select();
		until("the members to manage", 60000, () -> screen.currentAction == 46);
		assertEquals(server.groupOf(screen.computeChecksum()).id, GameServerStandIn.number(find(before, 41), 14));
		assertTrue("Select on another member opens 80", GameData.privateMode);
		// Back to the online main screen (which ends the founding's name search), My group (14):
		// the details (45); Back, Leader's menu (102): Invite players (6) is request 41 kind 6,
		// whose list is 106.
		until("the online main screen", 10000, () -> {
			host.key(KeyEvent.KEYCODE_BACK);
			return screen.currentAction == 1;
		});
		row(12);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("my group", 14, screen.actionArg);
		select();
		until("the group's details", 60000, () -> screen.currentAction == 45);
		host.key(KeyEvent.KEYCODE_BACK);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		host.key(KeyEvent.KEYCODE_DPAD_DOWN);
		select();
		assertEquals(102, screen.currentAction);
		assertEquals(6, screen.actionArg);
		int invite = server.requests.size();
		select();
		until("the players to invite", 60000, () -> screen.currentAction == 106);
		// Kind 6 makes the server list only accounts in no group, so player6, now a member, is
		// left out.
		assertEquals(6, GameServerStandIn.number(find(invite, 41), 11));
	}
}
