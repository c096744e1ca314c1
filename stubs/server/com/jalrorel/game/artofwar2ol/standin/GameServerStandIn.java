/*
 * STAND-IN: the game's battle server. The real server is gone; this one speaks the client's own
 * protocol (battle2 BattleMap.buildPacket / ConnectionWorker / PacketReader / PacketWriter) on this
 * machine and answers from what it is sent, with its own small state (accounts with their stats,
 * points, friends, mailbox, coins, goods, waiting messages and sanctions; chat lines; games and
 * their turns; groups; its own side as an account and a player). It rebuilds none of the real
 * server's game logic and sends no canned results.
 *
 * Reached through a setting: the JDK hosts file (system property jdk.net.hosts.file) names the
 * code's socket host GameData.serverHost as 127.0.0.1; the port stays the code's own, 47584 + a
 * random 0..4, so the stand-in listens on those five ports. ConnectionWorker's HTTP form of the same
 * requests (GET /srv/?d=...) is answered on a free local port (httpPort), which the JDK's HTTP
 * proxy setting (http.proxyHost / http.proxyPort) points at unless a run has set it already (an
 * HTTP stand-in that holds it can hand /srv/?d= requests to answer()).
 *
 * Request (client to server): socket frame type byte, total length (2), text length (2), text
 * "d=" + packet [+ "&core=..&g=..&a=..&p=..&t=1"]; the packet is in the client's 64-character
 * alphabet (GameData.base64Alphabet): key stream (4 bytes, plain), then tag/value fields masked with
 * the shared key text (text entry 161) and the key stream bytes, then a 16-bit check (plain).
 * Reply (server to client): frame type byte, length (2), then a 4-byte length and that many bytes
 * masked with key[i] = text161[i] ^ (keyStream >> (i % 4 * 8)) over 15 bytes; decoded: command
 * count, then commands (4-byte length incl. opcode, opcode, operands), and the bytes' XOR equals
 * minus the length of text 161 (the client's own acceptance rule).
 */
package com.jalrorel.game.artofwar2ol.standin;

import com.jalrorel.game.artofwar2ol.battle2.GameData;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameServerStandIn {

	/** The client's socket ports: NetworkConnection picks 47584 + random % 5. */
	public static final int FIRST_PORT = 47584;

	/** The request fields that carry a text (BattleMap.buildPacket; readFields sizes them by length). */
	static final java.util.Set<Integer> TEXT_TAGS = java.util.Set.of(2, 3, 4, 24, 60, 61, 120);

	/** One request as the stand-in understood it. */
	public static final class Request {
		public int keyStream;
		public int id;
		public int loginId;
		public boolean checkOk;
		public final Map<Integer, byte[]> fields = new HashMap<Integer, byte[]>();
		public final Map<String, String> params = new HashMap<String, String>();
		public String raw;

		public String text(int tag) {
			byte[] value = fields.get(tag);
			return value == null ? null : new String(value, java.nio.charset.StandardCharsets.ISO_8859_1);
		}

		/** The fields as the log shows them: texts quoted, numbers (1 and 4 bytes signed), else a size. */
		public String describe() {
			StringBuilder out = new StringBuilder();
			for (Map.Entry<Integer, byte[]> field : new java.util.TreeMap<Integer, byte[]>(fields).entrySet()) {
				byte[] value = field.getValue();
				long number = value.length == 1 || value.length == 4 ? value[0] : 0;
				for (int i = value.length == 1 || value.length == 4 ? 1 : 0; i < value.length; i++) {
					number = number << 8 | value[i] & 0xff;
				}
				out.append(out.length() == 0 ? "" : " ").append(field.getKey()).append('=').append(
						TEXT_TAGS.contains(field.getKey()) ? '"' + text(field.getKey()) + '"' : value.length <= 4 ? "" + number : value.length + " bytes");
			}
			return out.toString();
		}
	}

	/**
	 * An account the stand-in keeps: name, password, id, the emblem it was opened with (request 1,
	 * field 9), its five stats and the points not yet spent on them (a new account gets
	 * NEW_POINTS; request 70 spends them), its games: played, won, lost (request 38) and the points
	 * its results reported for it, its friends, and its mailbox.
	 */
	public static final class Account {
		public final String name;
		public final String password;
		public final int id;
		public final int emblem;
		public final byte[] stats = new byte[5];
		public int points = NEW_POINTS;
		public int played, won, lost, score;
		public final java.util.Set<Integer> friends = new java.util.LinkedHashSet<Integer>();
		public final List<Mail> mail = new ArrayList<Mail>();
		/** Its coins, the shop's goods it holds (by id) and the server's messages waiting for it. */
		public int coins = NEW_COINS;
		public final Map<Integer, Integer> items = new java.util.TreeMap<Integer, Integer>();
		public final java.util.Deque<byte[]> notices = new java.util.ArrayDeque<byte[]>();
		/** The invitation to a game its side sent and the player has not answered (0 none). */
		public int invitation;
		/** The moderators' sanctions on it, in the order they came. */
		public final List<Sanction> sanctions = new ArrayList<Sanction>();

		Account(String name, String password, int id, int emblem) {
			this.name = name;
			this.password = password;
			this.id = id;
			this.emblem = emblem;
			java.util.Arrays.fill(stats, (byte) 10);
		}
	}

	/** A message in a mailbox: who sent it, and its text. */
	public static final class Mail {
		public final int from;
		public final String text;

		Mail(int from, String text) {
			this.from = from;
			this.text = text;
		}
	}

	/**
	 * A moderator's sanction (requests 63, 62 and 67): its kind (SANCTIONS; 63 is kind 0, else field
	 * 25), its reason (field 27, the row picked on screen 94), its minutes (field 26, request 62's
	 * only; 0 none) and the moderator's id.
	 */
	public static final class Sanction {
		public final int kind, reason, minutes, by;

		Sanction(int kind, int reason, int minutes, int by) {
			this.kind = kind;
			this.reason = reason;
			this.minutes = minutes;
			this.by = by;
		}
	}

	/** The sanctions by kind: a player's menu's moderator rows 6 to 9 (5 to 8 on screen 111). */
	public static final String[] SANCTIONS = {"warned", "muted", "banned", "kicked"};

	/** The setting (a system property) that names the moderator's account; unset, nobody is one. */
	public static final String MODERATOR = "standin.moderator";

	/** A group: its id, name, leader and members (account ids), founded with request 43. */
	public static final class Group {
		public final int id;
		public final String name;
		public final int leader;
		public final List<Integer> members = new ArrayList<Integer>();

		Group(int id, String name, int leader) {
			this.id = id;
			this.name = name;
			this.leader = leader;
			members.add(leader);
		}
	}

	/** The coins a new account has. */
	public static final int NEW_COINS = 20;

	/** The shop's goods: id, name, text, value, price in coins, minutes of effect (its battles last one). */
	public static final int[] ITEM_IDS = {101, 102, 103};
	public static final String[] ITEM_NAMES = {"Horn", "Banner", "Drum"};
	static final String[] ITEM_TEXTS = {"Calls the army together.", "Shows the side's colours.", "Keeps the march in step."};
	public static final int[] ITEM_PRICES = {5, 8, 12};
	public static final int[] ITEM_VALUES = {1, 2, 3}, ITEM_MINUTES = {1, 2, 3};

	/** The points a new account has to spend on its stats. */
	public static final int NEW_POINTS = 5;

	/**
	 * A game the stand-in keeps: open while its second slot is free (its own side's open game, or a
	 * game a player created with request 11), played once the setup went out, over once its result
	 * came (request 38).
	 */
	public static final class Game {
		public final int id;
		public final String name;
		/** The map (MAPS) and the record's seven settings: who starts (bit per slot), -, ground, army,
		 * planning seconds, seconds of play per round, minutes limit (127 none). */
		public final int map;
		public final byte[] settings;
		public final int[] owners = new int[4];
		final long opened = System.currentTimeMillis();
		/** When the battle starts (the setup's 30 s) and when its round closes; 0 while open. */
		long battleStart, roundEnd;
		/** The winner's slot its result named; null while it is on. */
		public Integer winner;
		/** Its own side left it (opcode 32). */
		public boolean left;
		/** Its side's invitation opened it: its end brings a reward for a win and the report's link. */
		boolean invited;
		/** The last round whose orders its side's chat line answered; -1 before the first. */
		int answered = -1;

		Game(int id, String name, int map, byte[] settings, int owner) {
			this.id = id;
			this.name = name;
			this.map = map;
			this.settings = settings;
			owners[0] = owner;
		}

		public boolean open() {
			return battleStart == 0;
		}

		/** The slot the account holds, or -1 (an empty slot holds 0, no account). */
		int slotOf(int account) {
			for (int slot = 0; slot < 4; slot++) {
				if (account != 0 && owners[slot] == account) {
					return slot;
				}
			}
			return -1;
		}

		/** How long a round stays open: planning, play and 10 s for the client's simulation. */
		long roundMillis() {
			return (settings[4] + settings[5]) * 1000L + 10000L;
		}
	}

	/** The maps the stand-in's level builds (request 10's pages; a page id is the index + 1). */
	public static final String[] MAP_NAMES = {"Plain field", "Wide field"};
	public static final int[][] MAP_SIZES = {{16, 12}, {20, 12}};

	/** The settings of the stand-in's own games: side 0 starts, ground 0, army 2, its timing. */
	static byte[] defaultSettings() {
		return new byte[] {1, 0, 0, 2, PLANNING_SECONDS, ROUND_SECONDS, LIMIT_MINUTES};
	}

	/** The points a won game adds to the winner's account, beside the points its battle scored. */
	public static final int WIN_POINTS = 10;

	/** How long after a player opens a game the stand-in's side joins it. */
	public static final long JOIN_MILLIS = 30000L;

	/** A chat line the stand-in keeps: id, author, text; a private line has its recipient (else 0). */
	public static final class ChatLine {
		public final int id;
		public final int from, to;
		public final String author;
		public final String text;

		ChatLine(int id, int from, int to, String author, String text) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.author = author;
			this.text = text;
		}
	}

	private static GameServerStandIn running;

	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	private HttpServer http;
	public int httpPort;

	/** Everything it was sent, in order. */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** Session texts given out; the accounts by name. */
	public final List<String> sessions = new ArrayList<String>();
	public final Map<String, Account> accounts = new HashMap<String, Account>();
	/** Per account: the session text of its last login. */
	private final Map<Integer, String> sessionOf = new HashMap<Integer, String>();
	public final List<ChatLine> chat = Collections.synchronizedList(new ArrayList<ChatLine>());
	/** Per account: the last chat line it was sent. */
	private final Map<Integer, Integer> chatSeen = new HashMap<Integer, Integer>();
	/** Per account: battle turns answered. */
	public final Map<Integer, Integer> turns = new HashMap<Integer, Integer>();
	/** Every game, in the order it was opened. */
	public final List<Game> games = new ArrayList<Game>();
	/** The groups, in the order they were founded. */
	public final List<Group> groups = new ArrayList<Group>();

	/** Set by a test's own call: the next reply goes out with one byte changed. */
	public volatile boolean breakNextReply;
	/** Set by a test's own call: the next request is not answered and its connection is closed. */
	public volatile boolean dropNextRequest;
	/** Set by a test's own call: the link is closed after the next reply. */
	public volatile boolean closeAfterNextReply;
	/** Set by a test's own call: the next HTTP request is answered with status 500. */
	public volatile boolean refuseNextHttp;
	/** Socket links accepted so far. */
	public volatile int links;

	/** Starts the stand-in once per process (the start and the tests call this). */
	public static synchronized GameServerStandIn start() throws IOException {
		if (running == null) {
			pointHostHere();
			running = new GameServerStandIn();
			if (System.getProperty("http.proxyHost") == null) {
				System.setProperty("http.proxyHost", "127.0.0.1");
				System.setProperty("http.proxyPort", "" + running.httpPort);
			}
		}
		return running;
	}

	/**
	 * The setting: a hosts file naming the client's socket host as this machine, read by the JDK's
	 * resolver (jdk.net.hosts.file). Kept if a run already set one (e.g. on the command line).
	 */
	private static void pointHostHere() throws IOException {
		if (System.getProperty("jdk.net.hosts.file") != null) {
			return;
		}
		File hosts = new File("target/standin-hosts");
		hosts.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(hosts)) {
			out.write("127.0.0.1 localhost\n127.0.0.1 server.example\n".getBytes("ISO-8859-1"));
		}
		System.setProperty("jdk.net.hosts.file", hosts.getAbsolutePath());
	}

	private GameServerStandIn() throws IOException {
		// Its own side: an account no one logs in to, and an open game of its own.
		accounts.put(STAND_IN_NAME, new Account(STAND_IN_NAME, null, STAND_IN_ID, 0));
		accounts.get(STAND_IN_NAME).points = 0;
		openGame("Stand-in's game", 0, defaultSettings(), STAND_IN_ID);
		InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		for (int i = 0; i < 5; i++) {
			final ServerSocket listener = new ServerSocket();
			listener.setReuseAddress(true);
			listener.bind(new InetSocketAddress(local, FIRST_PORT + i));
			listeners.add(listener);
			Thread accept = new Thread(() -> acceptLoop(listener), "standin-accept-" + i);
			accept.setDaemon(true);
			accept.start();
		}
		http = HttpServer.create(new InetSocketAddress(local, 0), 0);
		http.createContext("/srv/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			if (refuseNextHttp) {
				refuseNextHttp = false;
				remember(query);
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			byte[] body = answer(query == null ? "" : query);
			if (body == null) {
				exchange.sendResponseHeaders(500, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
		httpPort = http.getAddress().getPort();
	}

	/** Closes every open client connection (a dropped link, as the client sees it). */
	public void dropConnections() {
		synchronized (clients) {
			for (Socket socket : clients) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			clients.clear();
		}
	}

	private void acceptLoop(ServerSocket listener) {
		while (!listener.isClosed()) {
			try {
				final Socket socket = listener.accept();
				links++;
				System.err.println("stand-in: socket link on port " + listener.getLocalPort());
				clients.add(socket);
				Thread serve = new Thread(() -> serve(socket), "standin-client");
				serve.setDaemon(true);
				serve.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One client link: reads PacketWriter frames, writes PacketReader frames. */
	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				int type = in.readByte();
				int total = in.readUnsignedShort();
				int length = in.readUnsignedShort();
				byte[] text = new byte[length];
				in.readFully(text);
				if (total != length + 2 || type != 2) {
					continue;
				}
				String message = new String(text, "ISO-8859-1");
				if (dropNextRequest) {
					dropNextRequest = false;
					remember(message);
					socket.close();
					return;
				}
				byte[] reply = answer(message);
				if (reply == null) {
					continue;
				}
				synchronized (out) {
					out.writeByte(2);
					out.writeShort(reply.length);
					out.write(reply);
					out.flush();
				}
				if (closeAfterNextReply) {
					closeAfterNextReply = false;
					socket.close();
					return;
				}
			}
		} catch (IOException e) {
			// the client closed the link
		} finally {
			clients.remove(socket);
		}
	}

	private void remember(String message) {
		Request request = parse(message);
		if (request != null) {
			requests.add(request);
		}
	}

	/**
	 * Answers one request ("d=" + packet and parameters): the reply bytes as ConnectionWorker reads
	 * them, or null when the request breaks the protocol (then nothing is answered).
	 */
	public synchronized byte[] answer(String message) {
		Request request = parse(message);
		if (request == null) {
			return null;
		}
		requests.add(request);
		System.err.println("stand-in: request " + request.id + " from " + request.loginId + (request.checkOk ? "" : " (check failed)") + ": " + request.describe() + " " + request.params);
		if (!request.checkOk) {
			return null;
		}
		List<byte[]> commands = new ArrayList<byte[]>();
		Game mine = gameOf(request.loginId);
		if (mine != null && mine.open() && mine.owners[1] == 0 && request.id > 4 && System.currentTimeMillis() >= mine.opened + JOIN_MILLIS) {
			// Its side joins the game the player opened: the game starts in the reply to the
			// player's next request (in practice a poll).
			mine.owners[1] = STAND_IN_ID;
			System.err.println("stand-in: its side joins game " + mine.id);
			startGame(mine, request, commands);
			return seal(request.keyStream, commands);
		}
		switch (request.id) {
		case 4:
			hello(request, commands);
			break;
		case 1:
		case 2:
			login(request, commands);
			break;
		case 47:
			mail(request, commands);
			break;
		case 61:
		case 64:
			say(request, commands);
			break;
		case 41:
			players(request, commands);
			break;
		case 42:
			commands.add(command(40, playerRecord(number(request, 8))));
			break;
		case 43:
			groups(request, commands);
			break;
		case 44:
		case 50:
			groupDetails(request, commands);
			break;
		case 51:
		case 52:
		case 65:
		case 113:
			playerAction(request, commands);
			break;
		case 83:
		case 90:
			if (request.id == 83 && number(request, 8) == 4) {
				commands.add(itemList(request.loginId, true));
			} else {
				mailbox(request, commands);
			}
			break;
		case 71:
			commands.add(itemList(request.loginId, false));
			break;
		case 81:
		case 82:
			takeItem(request, commands);
			break;
		case 15:
			answerNotice(request, commands);
			break;
		case 62:
		case 63:
		case 67:
			// a moderator's sanction; 63 from a group's leader takes a member out of the group
			if (!sanction(request, commands) && request.id == 63) {
				playerAction(request, commands);
			}
			break;
		case 91:
			read(request, commands);
			break;
		case 0:
		case 60:
			chatSince(request.loginId, commands);
			break;
		case 70:
			spendPoints(request, commands);
			break;
		case 10:
			maps(commands);
			break;
		case 11:
			createGame(request, mine, commands);
			break;
		case 14:
			if (mine != null && mine.open() && mine.owners[0] == request.loginId && number(request, 8) == mine.id) {
				games.remove(mine);
				commands.add(text(5, sessionOf.get(request.loginId)));
			}
			break;
		case 20:
			quickGame(request, mine, commands);
			break;
		case 21:
			joinGame(request, mine, commands);
			break;
		case 40:
		case 112:
			listGames(request, commands);
			break;
		case 30:
		case 31:
		case 39:
			turn(request, named(request), commands);
			break;
		case 38:
			// The first report of a game's result, once its battle has begun, ends the game: it is
			// kept, counted in both sides' games and answered with the session text, which ends
			// the client's wait (screen 14); the client repeats the report at its polls.
			mine = named(request);
			if (request.fields.containsKey(70) && mine != null && !mine.open() && System.currentTimeMillis() >= mine.battleStart) {
				// field 70: 0 the sender won, 1 it lost
				int sender = mine.slotOf(request.loginId);
				mine.winner = sender ^ request.fields.get(70)[0];
				// each side's game, and its points: those it scored (fields 71 and 72: the sender's
				// and the other side's) and WIN_POINTS for a win
				for (int slot = 0; slot < 2; slot++) {
					Account owner = account(mine.owners[slot]);
					if (owner != null) {
						owner.played++;
						owner.won += mine.winner == slot ? 1 : 0;
						owner.lost += mine.winner == slot ? 0 : 1;
						owner.score += number(request, slot == sender ? 71 : 72) + (mine.winner == slot ? WIN_POINTS : 0);
					}
				}
				if (mine.invited) {
					gameOver(mine, request.loginId);
				}
				commands.add(text(5, sessionOf.get(request.loginId)));
			}
			break;
		default:
			break;
		}
		// A message waiting for the account goes with a poll in the menus or the room (requests 0,
		// 38, 39, 60), last: it opens a screen, which ends the reply's run. Not while a game is on.
		Account account = account(request.loginId);
		Game playing = gameOf(request.loginId);
		if (account != null && !account.notices.isEmpty() && (request.id == 0 || request.id == 38 || request.id == 39 || request.id == 60)
				&& (playing == null || playing.open())) {
			commands.add(account.notices.poll());
		}
		byte[] reply = seal(request.keyStream, commands);
		if (breakNextReply) {
			breakNextReply = false;
			reply[reply.length - 1] ^= 0x5a;
		}
		return reply;
	}

	// ------------------------------------------------------------------ what it answers

	/**
	 * First contact (request 4, the game's version and portal): a new session text, sent as
	 * opcode 5 (BattleMap.loadText keeps it as currentText and sends it back in field 24).
	 */
	private void hello(Request request, List<byte[]> commands) {
		String session = request.text(24);
		if (session == null || !sessions.contains(session)) {
			session = "s" + (sessions.size() + 1);
			sessions.add(session);
		}
		commands.add(text(5, session));
	}

	/**
	 * Login: the session text in field 24, the account name in field 2. Request 1 (a new account):
	 * the password in field 3; a new name opens an account, a known one must come with its password.
	 * Request 2 (a stored account): the MD5 of session text + password in field 3, as
	 * BattleMap.hashText makes it. The answer is the account (opcode 4, BattleMap.loadHeader) and
	 * the session text again (opcode 5), then, while the account has points to spend, their count
	 * (opcode 70, BattleMap.readResultCode: the stat points screen 55). A refusal is the client's
	 * message for it (opcode 13, BattleMap.enterState(3): a title and a text, screen 54).
	 */
	private void login(Request request, List<byte[]> commands) {
		String session = request.text(24);
		String name = request.text(2);
		String password = request.text(3);
		if (session == null || !sessions.contains(session) || name == null || name.isEmpty() || password == null) {
			commands.add(message(13, "Log in", "The game server does not know this session."));
			return;
		}
		Account account = accounts.get(name);
		if (account == null && request.id == 1) {
			byte[] emblem = request.fields.get(9);
			account = new Account(name, password, 1000 + accounts.size() + 1, emblem == null ? 0 : emblem[0]);
			accounts.put(name, account);
		} else if (account == null) {
			commands.add(message(13, "Log in", "No account is named " + name + "."));
			return;
		} else if (account.password == null || !password.equals(request.id == 1 ? account.password : md5(session + account.password))) {
			commands.add(message(13, "Log in", "Wrong password for " + name + "."));
			return;
		}
		sessionOf.put(account.id, session);
		commands.add(header(account));
		commands.add(text(5, session));
		if (account.points > 0) {
			commands.add(command(70, account.points));
		}
	}

	/**
	 * Request 70: the points added to each of the five stats (fields 90 to 94). They are taken when
	 * they add up to no more than the points left and keep each stat at 99 at most; the answer is
	 * the account as it now stands (opcode 4) and the session text, which ends the client's wait.
	 */
	private void spendPoints(Request request, List<byte[]> commands) {
		Account account = account(request.loginId);
		if (account == null) {
			return;
		}
		int sum = 0;
		boolean fits = true;
		for (int i = 0; i < 5; i++) {
			byte[] added = request.fields.get(90 + i);
			int value = added == null ? 0 : added[0];
			sum += value;
			fits &= value >= 0 && account.stats[i] + value <= 99;
		}
		if (fits && sum <= account.points) {
			for (int i = 0; i < 5; i++) {
				byte[] added = request.fields.get(90 + i);
				account.stats[i] += added == null ? 0 : added[0];
			}
			account.points -= sum;
		}
		commands.add(header(account));
		commands.add(text(5, sessionOf.get(account.id)));
	}

	private static String md5(String text) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("ISO-8859-1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A chat line: request 61 (the room) and 64 (the battle) carry it in field 24; a line to one
	 * player (field 20 is 2) names the recipient's id in field 22 and reaches only the two of them.
	 */
	private void say(Request request, List<byte[]> commands) {
		String author = nameOf(request.loginId);
		String line = request.text(24);
		int to = number(request, 20) == 2 ? number(request, 22) : 0;
		if (line != null && !line.isEmpty()) {
			chat.add(new ChatLine(chat.size() + 1, request.loginId, to, author == null ? "?" : author, line));
			invite(request.loginId, line);
		}
		chatSince(request.loginId, commands);
	}

	/**
	 * The chat lines the player has not been sent yet (opcode 61): id, type (2 a private line),
	 * author's and recipient's ids, no time text, their names, two flags, the text.
	 */
	private void chatSince(int player, List<byte[]> commands) {
		int seen = chatSeen.containsKey(player) ? chatSeen.get(player) : 0;
		List<ChatLine> lines = new ArrayList<ChatLine>();
		for (ChatLine line : chat.subList(seen, chat.size())) {
			if (line.to == 0 || line.to == player || line.from == player) {
				lines.add(line);
			}
		}
		chatSeen.put(player, chat.size());
		if (lines.isEmpty()) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.writeInt(seen);
			data.writeShort(lines.size());
			for (ChatLine line : lines) {
				data.writeInt(line.id);
				data.writeByte(line.to == 0 ? 1 : 2);
				data.writeInt(line.from);
				data.writeInt(line.to);
				data.writeByte(0); // no time text
				bytes(data, line.author, 1);
				bytes(data, line.to == 0 ? "" : nameOf(line.to), 1);
				data.writeByte(0);
				data.writeByte(0);
				bytes(data, line.text, 2);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		commands.add(command(61, out.toByteArray()));
	}

	// ------------------------------------------------------------------ players, groups, mail

	/** The group the account is in, or null. */
	public Group groupOf(int account) {
		for (Group group : groups) {
			if (group.members.contains(account)) {
				return group;
			}
		}
		return null;
	}

	private Group group(int id) {
		for (Group group : groups) {
			if (group.id == id) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Request 41: a list of players (opcode 41, BattleMap.loadKindEntries: the count, then a page of
	 * player records), ranked by their points. Field 14 names a group (its members); else the kind
	 * (field 11) picks them: 7 those whose name starts with field 24, 8 the sender's friends, 6 (the
	 * leader's menu) those in no group, any other everyone. Request 52 (Their group, with a player in
	 * field 8) lists that player's group.
	 */
	private void players(Request request, List<byte[]> commands) {
		List<Account> list = new ArrayList<Account>();
		Group members = number(request, 14) > 0 ? group(number(request, 14)) : null;
		Account sender = account(request.loginId);
		for (Account account : accounts.values()) {
			int kind = number(request, 11);
			String name = request.text(24);
			if (number(request, 14) > 0 ? members != null && members.members.contains(account.id)
					: kind == 7 ? name != null && account.name.startsWith(name)
					: kind == 6 ? groupOf(account.id) == null
					: kind != 8 || sender != null && sender.friends.contains(account.id)) {
				list.add(account);
			}
		}
		playerList(request, list, commands);
	}

	private void playerList(Request request, List<Account> list, List<byte[]> commands) {
		list.sort((a, b) -> b.score != a.score ? b.score - a.score : a.name.compareTo(b.name));
		int size = Math.max(number(request, 13), 1);
		int first = Math.min(number(request, 10) * size, list.size());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.writeInt(list.size());
			data.writeShort(Math.min(list.size() - first, size));
			for (Account account : list.subList(first, Math.min(first + size, list.size()))) {
				data.write(playerRecord(account.id));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		commands.add(command(41, out.toByteArray()));
	}

	/**
	 * A player record (BattleMap.readRecord2; opcode 40 alone is a profile): id, status (0 off, 1
	 * on line), emblem, name, points, games, stat points to spend, a level and the five stats, two
	 * bytes, three counts, its group's id and name, a title, level, rank, a status text, avatar,
	 * games played and won, play time, three badge levels (-1 none) and an info text.
	 */
	private byte[] playerRecord(int id) {
		Account account = account(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		if (account == null) {
			return out.toByteArray();
		}
		Group group = groupOf(id);
		try {
			data.writeInt(id);
			data.writeByte(sessionOf.containsKey(id) || id == STAND_IN_ID ? 1 : 0);
			data.writeByte(account.emblem);
			bytes(data, account.name, 1);
			data.writeInt(account.score);
			data.writeInt(account.played);
			data.writeInt(account.points);
			data.writeByte(1);
			data.write(account.stats);
			data.write(new byte[2]);
			data.write(new byte[6]);
			data.writeInt(group == null ? 0 : group.id);
			bytes(data, group == null ? "" : group.name, 1);
			bytes(data, "", 1);
			data.writeByte(1);
			data.writeByte(0);
			bytes(data, "", 1);
			data.writeShort(0);
			data.writeByte(account.played);
			data.writeByte(account.won);
			data.writeInt(0);
			data.write(new byte[] {-1, -1, -1});
			bytes(data, "", 1);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Request 43: the groups (opcode 51, BattleMap.loadRecordList), whatever its kind (3 from the
	 * leader's menu, 102). Kind 7 with a name (field 24, typed on screen 121) founds that group with
	 * the sender as its leader, unless the name is taken or the sender is in a group.
	 */
	private void groups(Request request, List<byte[]> commands) {
		String name = request.text(24);
		if (number(request, 11) == 7 && name != null && !name.isEmpty() && account(request.loginId) != null && groupOf(request.loginId) == null) {
			boolean taken = false;
			for (Group group : groups) {
				taken |= group.name.equals(name);
			}
			if (!taken) {
				groups.add(new Group(600 + groups.size() + 1, name, request.loginId));
				// the account's group changed: its header names it (chargeLevel)
				commands.add(header(account(request.loginId)));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.writeInt(groups.size());
			data.writeShort(groups.size());
			for (Group group : groups) {
				data.write(groupRecord(group, false));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		commands.add(command(51, out.toByteArray()));
	}

	/**
	 * A group record: id, name, points (its members'), leader, games and wins of its members, the
	 * member count, then (one group alone, opcode 50) the leader's name and a text on it, a level,
	 * rank, points and three counts, and (in a list, opcode 51) a note.
	 */
	private byte[] groupRecord(Group group, boolean alone) {
		int points = 0, played = 0, won = 0;
		for (int member : group.members) {
			Account account = account(member);
			points += account.score;
			played += account.played;
			won += account.won;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.writeInt(group.id);
			bytes(data, group.name, 1);
			data.writeInt(points);
			data.writeInt(group.leader);
			data.writeInt(played);
			data.writeInt(won);
			data.writeShort(group.members.size());
			if (alone) {
				bytes(data, nameOf(group.leader), 1);
				bytes(data, memberNames(group), 2);
			}
			data.writeShort(0);
			data.writeShort(0);
			data.writeInt(points);
			data.write(new byte[6]);
			if (!alone) {
				bytes(data, "", 1);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The names of a group's members, comma-separated. */
	private String memberNames(Group group) {
		StringBuilder members = new StringBuilder();
		for (int member : group.members) {
			members.append(members.length() == 0 ? "" : ", ").append(nameOf(member));
		}
		return members.toString();
	}

	/**
	 * Requests 44 (a group's details, field 8 the group) and 50 (a game owner's group, field 8 the
	 * player): the group (opcode 50, BattleMap.loadSingleRecord, screen 45), or a message that there
	 * is none (opcode 10, screen 15).
	 */
	private void groupDetails(Request request, List<byte[]> commands) {
		Group group = request.id == 44 ? group(number(request, 8)) : groupOf(number(request, 8));
		if (group != null) {
			commands.add(command(50, groupRecord(group, true)));
		} else {
			commands.add(message(10, "Group", "There is no such group."));
		}
	}

	/**
	 * A player's menu and a group's: 113 with a group (field 8, from screen 44) joins it; 113 with a
	 * player invites them to the sender's group (its own side accepts at once, anyone else finds it
	 * in the mailbox); 51 and 65 add and remove a friend; 52 lists the player's group; 63 from the
	 * leader of the player's group (screen 80, a member of its group) removes them from it. Each is
	 * answered with a message (opcode 11, screen 15), 52 with the list.
	 */
	private void playerAction(Request request, List<byte[]> commands) {
		int target = number(request, 8);
		Account sender = account(request.loginId);
		Account player = account(target);
		Group mine = groupOf(request.loginId);
		if (sender == null) {
			return;
		}
		String text;
		if (request.id == 52) {
			Group theirs = groupOf(target);
			playerList(request, theirs == null ? new ArrayList<Account>() : accountsOf(theirs), commands);
			return;
		} else if (request.id == 113 && group(target) != null) {
			text = mine != null ? "You are in " + mine.name + " already." : "You are in " + group(target).name + " now.";
			if (mine == null) {
				group(target).members.add(request.loginId);
				commands.add(header(sender));
			}
		} else if (player == null) {
			text = "There is no such player.";
		} else if (request.id == 113) {
			if (mine == null) {
				text = "You are in no group.";
			} else if (groupOf(target) != null) {
				text = player.name + " is in a group already.";
			} else if (target == STAND_IN_ID) {
				mine.members.add(target);
				text = player.name + " is in " + mine.name + " now.";
			} else {
				player.mail.add(new Mail(request.loginId, sender.name + " invites you to " + mine.name + "."));
				text = player.name + " is invited to " + mine.name + ".";
			}
		} else if (request.id == 63) {
			Group theirs = groupOf(target);
			if (theirs == null || theirs.leader != request.loginId) {
				return;
			}
			text = removeFromGroup(theirs, player);
		} else if (request.id == 51) {
			sender.friends.add(target);
			text = player.name + " is one of your friends.";
		} else {
			sender.friends.remove(target);
			text = player.name + " is no longer one of your friends.";
		}
		commands.add(message(11, player == null ? "Group" : player.name, text));
	}

	/** The account the setting MODERATOR names is a moderator (its header's difficulty has bit 8). */
	static boolean moderator(Account account) {
		return account != null && account.name.equals(System.getProperty(MODERATOR));
	}

	/**
	 * A moderator's sanction on the player in field 8 (screens 94-96): request 63 warns, 62 mutes or
	 * bans for field 26's minutes and 67 kicks (field 25 the kind, 27 the reason). It is kept on that
	 * account, and the answer (a message, opcode 11) tells the sanction and how many it has. Returns
	 * false, answering nothing, when the sender is no moderator (request 63 is also a group leader's).
	 */
	private boolean sanction(Request request, List<byte[]> commands) {
		if (!moderator(account(request.loginId))) {
			return false;
		}
		Account player = account(number(request, 8));
		int kind = request.id == 63 ? 0 : number(request, 25);
		if (player == null || kind < 0 || kind >= SANCTIONS.length) {
			commands.add(message(11, "Sanction", player == null ? "There is no such player." : "There is no such sanction."));
			return true;
		}
		Sanction given = new Sanction(kind, number(request, 27), request.id == 62 ? number(request, 26) : 0, request.loginId);
		player.sanctions.add(given);
		commands.add(message(11, player.name, player.name + " is " + SANCTIONS[given.kind] + (given.minutes > 0 ? " for " + given.minutes + " minutes" : "")
				+ (request.id == 63 ? "" : ", reason " + (given.reason + 1)) + ". Sanctions on record: " + player.sanctions.size() + "."));
		return true;
	}

	/** The leader takes a member out of its group; the answer's text. */
	private String removeFromGroup(Group group, Account member) {
		if (member.id == group.leader) {
			return "The leader stays in " + group.name + ".";
		}
		group.members.remove(Integer.valueOf(member.id));
		return member.name + " is no longer in " + group.name + ".";
	}

	private List<Account> accountsOf(Group group) {
		List<Account> list = new ArrayList<Account>();
		for (int member : group.members) {
			list.add(account(member));
		}
		return list;
	}

	/**
	 * Request 47 (screen 59's Send): the text (field 61) goes to the mailbox of the player named in
	 * field 60. Its own side answers at once, with a message of its own on what it was sent. The
	 * session text ends the client's wait.
	 */
	private void mail(Request request, List<byte[]> commands) {
		Account sender = account(request.loginId);
		Account to = accounts.get(request.text(60));
		String text = request.text(61);
		if (sender != null && to != null && text != null) {
			to.mail.add(new Mail(sender.id, text));
			if (to.id == STAND_IN_ID) {
				sender.mail.add(new Mail(STAND_IN_ID, "Your message of " + text.length() + " characters came: \"" + text + "\""));
			}
		}
		commands.add(text(5, sessionOf.get(request.loginId)));
	}

	/**
	 * Requests 90 (screen 0's Mail) and 83 (kind 5, Messages; kind 3, a group member's Group menu:
	 * those of its messages that members of its group sent; kind 2, Notices, and the others a list
	 * of their own): the mailbox as a list of names (opcode 90, BattleMap.loadSimpleList: the count,
	 * then per message its id in the mailbox, 1 up, which request 91 reads, and the sender). Other
	 * kinds have none here.
	 */
	private void mailbox(Request request, List<byte[]> commands) {
		Account account = account(request.loginId);
		Group group = groupOf(request.loginId);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; account != null && i < Math.min(account.mail.size(), 26); i++) {
			if (request.id == 90 || number(request, 8) == 5 || number(request, 8) == 3 && group != null && group.members.contains(account.mail.get(i).from)) {
				ids.add(i + 1);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataOutputStream data = new DataOutputStream(out);
			data.writeByte(ids.size());
			for (int id : ids) {
				data.writeByte(id);
				bytes(data, nameOf(account.mail.get(id - 1).from), 1);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		commands.add(command(90, out.toByteArray()));
	}

	/**
	 * Request 91: field 8 names what to read: a message of the mailbox (its id, 1 up) or a topic of
	 * Community (27, News: what the stand-in holds), or the sender's group (31, the leader's menu: its
	 * name and members). The answer is opcode 91 (a title and a text, screen 2), or the session text
	 * when there is nothing.
	 */
	private void read(Request request, List<byte[]> commands) {
		Account account = account(request.loginId);
		int id = number(request, 8);
		Group group = id == 31 ? groupOf(request.loginId) : null;
		if (account != null && id >= 1 && id <= Math.min(account.mail.size(), 26)) {
			Mail mail = account.mail.get(id - 1);
			commands.add(message(91, nameOf(mail.from), mail.text));
		} else if (id == 27) {
			int played = 0;
			for (Game game : games) {
				played += game.winner != null ? 1 : 0;
			}
			commands.add(message(91, "News", accounts.size() + " players, " + groups.size() + " groups, " + played + " games played."));
		} else if (group != null) {
			commands.add(message(91, group.name, "Members (" + group.members.size() + "): " + memberNames(group) + "."));
		} else {
			commands.add(text(5, sessionOf.get(request.loginId)));
		}
	}

	// ------------------------------------------------------------------ notices, links, items

	/**
	 * A chat line that names its side brings an invitation from its side to a game, unless one is
	 * waiting or the player is in a game: a notice (opcode 12, BattleMap.readNotice, screen 31) of
	 * type 1 with the invitation's number.
	 */
	private void invite(int player, String line) {
		Account account = account(player);
		if (account == null || player == STAND_IN_ID || !line.contains(STAND_IN_NAME) || account.invitation != 0 || gameOf(player) != null) {
			return;
		}
		account.invitation = 700 + games.size() + 1;
		account.notices.add(notice(1, account.invitation, STAND_IN_NAME, "The stand-in's side invites you to a game.&Select: play. Back: not now."));
	}

	/** Opcode 12: type, value, title (1-byte length) and text (2-byte length). */
	private static byte[] notice(int type, int value, String title, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataOutputStream data = new DataOutputStream(out);
			data.writeByte(type);
			data.writeInt(value);
			bytes(data, title, 1);
			bytes(data, text, 2);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return command(12, out.toByteArray());
	}

	/**
	 * Request 15 answers a notice: its value (field 8), type (45) and the answer (46: 1 Select, 0
	 * Back). Select on its side's invitation starts a game against its side, as the quick game does;
	 * Back drops it. Nothing else needs an answer.
	 */
	private void answerNotice(Request request, List<byte[]> commands) {
		Account account = account(request.loginId);
		if (account == null || number(request, 45) != 1 || number(request, 8) != account.invitation) {
			return;
		}
		account.invitation = 0;
		if (number(request, 46) == 1 && gameOf(request.loginId) == null) {
			// its side's invitation is to a game without a time limit (its side leaves after a round)
			byte[] settings = defaultSettings();
			settings[6] = 127;
			Game game = openGame("Invitation", 0, settings, request.loginId);
			game.owners[1] = STAND_IN_ID;
			game.invited = true;
			startGame(game, request, commands);
		}
	}

	/**
	 * The end of a game its side invited to: a player who won gets one of the shop's goods with a notice (type 3, the item's
	 * id), then every player a link message to the game's report (opcode 2, BattleMap.enterState(6),
	 * screen 89: title, text, the address, and 0: the game goes on after the link).
	 */
	private void gameOver(Game game, int player) {
		Account account = account(player);
		if (account == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataOutputStream data = new DataOutputStream(out);
			bytes(data, "Result", 1);
			bytes(data, "The game server keeps the report of game " + game.id + ".&Select: open it. Back: return.", 2);
			bytes(data, "http://127.0.0.1/standin/game?n=" + game.id, 1);
			data.writeByte(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (game.winner == game.slotOf(player)) {
			int item = game.id % ITEM_IDS.length;
			account.items.merge(ITEM_IDS[item], 1, Integer::sum);
			account.notices.add(notice(3, ITEM_IDS[item], "Reward", "You won " + game.name + ": a " + ITEM_NAMES[item] + " is yours."));
		}
		account.notices.add(command(2, out.toByteArray()));
	}

	/**
	 * The shop's goods (request 71: all, with the count the player holds) or the goods the player
	 * holds (request 83 kind 4, and the answer to a use): opcode 72 (BattleMap.loadDialogEntries:
	 * the total and a page of item records: id, name, text, value, count, price, minutes, 17 effect
	 * bytes (BattleEngine's playerUpgrades: its value to the side's income, byte 15) and no picture).
	 */
	private byte[] itemList(int player, boolean held) {
		Account account = account(player);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataOutputStream data = new DataOutputStream(out);
			List<Integer> shown = new ArrayList<Integer>();
			for (int i = 0; i < ITEM_IDS.length; i++) {
				if (!held || account != null && account.items.getOrDefault(ITEM_IDS[i], 0) > 0) {
					shown.add(i);
				}
			}
			data.writeInt(shown.size());
			data.writeShort(shown.size());
			for (int i : shown) {
				data.writeInt(ITEM_IDS[i]);
				bytes(data, ITEM_NAMES[i], 1);
				bytes(data, ITEM_TEXTS[i], 2);
				data.writeShort(ITEM_VALUES[i]);
				data.writeByte(account == null ? 0 : account.items.getOrDefault(ITEM_IDS[i], 0));
				data.writeByte(ITEM_PRICES[i]);
				data.writeShort(ITEM_MINUTES[i]);
				byte[] effect = new byte[17];
				effect[15] = (byte) ITEM_VALUES[i];
				data.write(effect);
				data.writeShort(0);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return command(72, out.toByteArray());
	}

	/**
	 * Request 81 buys (field 8 how many, field 81 the item) when the coins reach its price: the
	 * account as it now stands (opcode 4), the goods (72) and the session text, which returns the
	 * client to the shop's list; with too few coins a message (opcode 14, screen 87, whose Select
	 * leads to the coins). Request 82 uses one held item (field 81): the goods held (72) and the
	 * session text.
	 */
	private void takeItem(Request request, List<byte[]> commands) {
		Account account = account(request.loginId);
		int item = -1;
		for (int i = 0; i < ITEM_IDS.length; i++) {
			item = ITEM_IDS[i] == number(request, 81) ? i : item;
		}
		if (account == null || item < 0) {
			return;
		}
		if (request.id == 81) {
			int count = number(request, 8), cost = count * ITEM_PRICES[item];
			if (count <= 0 || cost > account.coins) {
				commands.add(message(14, "Coins", "You have too few coins for that.&Select: buy coins. Back: return."));
				return;
			}
			account.coins -= cost;
			account.items.merge(ITEM_IDS[item], count, Integer::sum);
			System.err.println("stand-in: " + account.name + " buys " + count + " x " + ITEM_NAMES[item] + ", coins left " + account.coins);
			commands.add(header(account));
			commands.add(itemList(request.loginId, false));
		} else {
			if (account.items.getOrDefault(ITEM_IDS[item], 0) > 0) {
				account.items.merge(ITEM_IDS[item], -1, Integer::sum);
				System.err.println("stand-in: " + account.name + " uses a " + ITEM_NAMES[item] + ", " + account.items.get(ITEM_IDS[item]) + " left");
			}
			commands.add(itemList(request.loginId, true));
		}
		commands.add(text(5, sessionOf.get(request.loginId)));
	}

	/** The stand-in's own account, the other side of its games. */
	public static final int STAND_IN_ID = 1;
	public static final String STAND_IN_NAME = "stand-in";

	/** The account's game that is not over: open (its own, waiting for a second side) or played. */
	public Game gameOf(int account) {
		for (Game game : games) {
			if (game.winner == null && game.slotOf(account) >= 0) {
				return game;
			}
		}
		return null;
	}

	/**
	 * The sender's game while it is not over, if the battle request names it (field 8, the game's
	 * id: requests 31, 38 and 39 send it, 30 does not).
	 */
	private Game named(Request request) {
		Game game = gameOf(request.loginId);
		return game != null && (!request.fields.containsKey(8) || game.id == number(request, 8)) ? game : null;
	}

	/** The game the account played last (over or not). */
	public Game lastGame(int account) {
		for (int i = games.size() - 1; i >= 0; i--) {
			if (games.get(i).slotOf(account) >= 0) {
				return games.get(i);
			}
		}
		return null;
	}

	/** The id the last game opened was given; each game gets the next, so no two share one. */
	private int lastGameId = 500;

	private Game openGame(String name, int map, byte[] settings, int owner) {
		Game game = new Game(++lastGameId, name, map, settings, owner);
		games.add(game);
		return game;
	}

	/** A number field of the request (big-endian, 1 and 4 bytes signed); 0 when it is missing. */
	public static int number(Request request, int tag) {
		byte[] value = request.fields.get(tag);
		int number = value == null || value.length == 0 ? 0 : value.length == 1 || value.length == 4 ? value[0] : value[0] & 0xff;
		for (int i = 1; value != null && i < value.length; i++) {
			number = number << 8 | value[i] & 0xff;
		}
		return number;
	}

	/**
	 * Request 20 (the online menu's quick game, GameData.mainScreens[2]): a logged-in player asks for
	 * a battle. With a game of its own open, the player gets the open games instead (opcode 23, the
	 * quick list, screen 29). Else the stand-in opens a game between the player (the game's first
	 * slot) and its own side and starts it.
	 */
	private void quickGame(Request request, Game mine, List<byte[]> commands) {
		if (nameOf(request.loginId) == null) {
			return;
		}
		if (mine != null && mine.open()) {
			listGames(request, commands);
		} else if (mine == null) {
			Game game = openGame("Quick game", 0, defaultSettings(), request.loginId);
			game.owners[1] = STAND_IN_ID;
			startGame(game, request, commands);
		}
	}

	/**
	 * Request 10 (New game): the maps its level builds, as pages (opcode 20, BattleMap.loadPages):
	 * the count, then per map its id, name, size text and an empty text, and a byte not read.
	 */
	private void maps(List<byte[]> commands) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.writeByte(MAP_NAMES.length);
			for (int i = 0; i < MAP_NAMES.length; i++) {
				data.writeShort(i + 1);
				bytes(data, MAP_NAMES[i], 1);
				bytes(data, MAP_SIZES[i][0] + " x " + MAP_SIZES[i][1], 1);
				bytes(data, "", 1);
				data.writeByte(0);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		commands.add(command(20, out.toByteArray()));
	}

	/**
	 * Request 11 (the wizard's Create): a game with the map (field 30, a page id) and the settings
	 * chosen (fields 31 to 37) is opened with the player in its first slot; the session text ends the
	 * client's wait. A player who has a game already gets a message (opcode 10, screen 15).
	 */
	private void createGame(Request request, Game mine, List<byte[]> commands) {
		String name = nameOf(request.loginId);
		int map = number(request, 30) - 1;
		if (name == null || map < 0 || map >= MAP_NAMES.length) {
			return;
		}
		if (mine != null) {
			commands.add(message(10, "New game", "You have a game already."));
			return;
		}
		byte[] settings = new byte[7];
		for (int i = 0; i < 7; i++) {
			settings[i] = (byte) number(request, 31 + i);
		}
		Game game = openGame(name + "'s game", map, settings, request.loginId);
		System.err.println("stand-in: game " + game.id + " opened on " + MAP_NAMES[map] + " with settings " + java.util.Arrays.toString(settings));
		commands.add(text(5, sessionOf.get(request.loginId)));
	}

	/**
	 * Request 21 (Join now on screen 32): the game (field 8) is joined when it is open and its second
	 * slot free; the player takes that slot and the game starts. When it was its own side's, the
	 * stand-in opens another. A player in a game gets no answer (the client sends the request again
	 * once the setup has come); else the player gets a message (opcode 10, screen 15).
	 */
	private void joinGame(Request request, Game mine, List<byte[]> commands) {
		int id = number(request, 8);
		Game game = null;
		for (Game open : games) {
			game = open.id == id ? open : game;
		}
		if (mine != null) {
			return;
		}
		if (game == null || !game.open() || game.owners[1] != 0) {
			commands.add(message(10, "Join", "This game is not open to you."));
			return;
		}
		game.owners[1] = request.loginId;
		startGame(game, request, commands);
		if (game.owners[0] == STAND_IN_ID) {
			openGame("Stand-in's game", games.size() % MAP_NAMES.length, defaultSettings(), STAND_IN_ID);
		}
	}

	/**
	 * Requests 40 and 20 (with a game of the player's own open): the open games (opcode 23,
	 * BattleMap.loadEntries): their count, then the page asked for (field 10 the page, field 13 the
	 * games a page holds), each as a game record. Request 112 (the leader's menu, 102) lists those
	 * that members of the sender's group opened.
	 */
	private void listGames(Request request, List<byte[]> commands) {
		Group group = groupOf(request.loginId);
		List<Game> open = new ArrayList<Game>();
		for (Game game : games) {
			if (game.open() && (request.id != 112 || group != null && group.members.contains(game.owners[0]))) {
				open.add(game);
			}
		}
		int size = Math.max(number(request, 13), 1);
		int first = Math.min(number(request, 10) * size, open.size());
		List<Game> page = open.subList(first, Math.min(first + size, open.size()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.writeInt(open.size());
			data.writeShort(page.size());
			for (Game game : page) {
				out.write(record(game, 0));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		commands.add(command(23, out.toByteArray()));
	}

	/**
	 * The game starts: the game record (opcode 22), the battle's setup (opcode 21: the map and each
	 * side's building, which the client starts 30 s later), the start (opcode 33: each side's
	 * random seed) and the goods the player holds (72), which the battle's items (screen 65) list.
	 */
	private void startGame(Game game, Request request, List<byte[]> commands) {
		game.battleStart = System.currentTimeMillis() + 30000L;
		game.roundEnd = game.battleStart + game.roundMillis();
		commands.add(command(22, record(game, 0)));
		byte[] level = level(MAP_SIZES[game.map][0], MAP_SIZES[game.map][1]);
		ByteArrayOutputStream setup = new ByteArrayOutputStream();
		setup.write(level.length >> 24);
		setup.write(level.length >> 16);
		setup.write(level.length >> 8);
		setup.write(level.length);
		setup.writeBytes(level);
		commands.add(command(21, setup.toByteArray()));
		int seed = request.keyStream;
		commands.add(command(33, seed >> 16, seed, ~seed >> 16, ~seed));
		commands.add(itemList(request.loginId, true));
	}

	/**
	 * A game record (BattleMap.readRecord; opcode 22 is record 0, the game being played, and opcode
	 * 23's list holds them too): id, a byte (the sides it holds), name, text (its map), the seven
	 * settings, four slots (owner id, name), four shorts, the turn number, then a flag, a text and
	 * three flags.
	 */
	private byte[] record(Game game, int turn) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.writeInt(game.id);
			data.writeByte((game.owners[0] != 0 ? 1 : 0) + (game.owners[1] != 0 ? 1 : 0));
			bytes(data, game.name, 1);
			bytes(data, MAP_NAMES[game.map], 1);
			data.write(game.settings);
			for (int slot = 0; slot < 4; slot++) {
				data.writeInt(game.owners[slot]);
				bytes(data, game.owners[slot] == 0 ? "" : nameOf(game.owners[slot]), 1);
			}
			data.write(new byte[8]);
			data.writeShort(turn);
			data.writeByte(0);
			bytes(data, "", 1);
			data.writeByte(0); // chat in the battle allowed (1 forbids it: GameData.newsTypes)
			data.write(new byte[2]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The planning time of a round in the stand-in's games, in seconds. */
	public static final byte PLANNING_SECONDS = 15;

	/**
	 * The play of a round, in seconds (eight turns of BattleEngine each), and the battle's time
	 * limit, in minutes: the client ends the battle after two rounds and names the side with more
	 * points the winner (GameLoop.gameLoop).
	 */
	public static final byte ROUND_SECONDS = 30, LIMIT_MINUTES = 1;

	/**
	 * The level BattleScreen.readLevelData reads: a plain field (tile set 0, ground 0), one building
	 * for each side in opposite corners (type 0 for side 0, 8 for side 1; type / 8 is the side), one
	 * event for each side that brings its units beside its building at the first turn (event 27,
	 * BattleEngine.runScriptEvent: value 30 is one set of the first rank; the stance byte below 3 is
	 * side 0's), and no texts or triggers.
	 */
	private static byte[] level(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(width);
		out.write(height);
		out.write(0); // tile set
		int cells = width * height;
		int groups = (cells + 254) / 255;
		out.write(groups >> 8);
		out.write(groups);
		for (int left = cells; left > 0; left -= 255) {
			out.write(Math.min(left, 255));
			out.write(0); // ground
		}
		out.write(0); // no map objects
		out.write(0);
		for (int row = 0; row < height; row++) {
			out.writeBytes(new byte[4 * ((width - 1) / 32 + 1)]); // every cell free
		}
		int[][] buildings = {{0, 2, 2}, {8, width - 3, height - 3}};
		out.write(buildings.length);
		for (int[] building : buildings) {
			out.write(building[0]);
			out.write(building[1]);
			out.write(building[2]);
			out.write(0);
		}
		out.writeBytes(new byte[6 + 3 + 3]); // unit groups: none
		out.writeBytes(new byte[9]); // paths: no points, no items, one end value each
		out.writeBytes(new byte[6]); // pairs and quads: none
		out.write(2); // events: kind, x, y, value, delay, stance
		out.writeBytes(new byte[] {27, 4, 2, 30, 0, 0});
		out.writeBytes(new byte[] {27, (byte) (width - 5), (byte) (height - 3), 30, 0, 3});
		out.writeBytes(new byte[2]); // texts
		out.writeBytes(new byte[6]); // triggers, actions
		out.write(0); // trigger end
		return out.toByteArray();
	}

	/**
	 * A battle turn (30, 31, 39): field 50 holds the rounds the client has played, field 51 its
	 * command block. In a game the stand-in answers the round's turn (that number) once the round has
	 * closed (the battle starts 30 s after the setup, then each round is planned, played and
	 * simulated: Game.roundMillis; before that the client is still planning and sends drafts): the
	 * game record with that turn number (opcode 22), then the turn data (opcode 30): the client's
	 * block and its own (an empty block for the other side, which ends its turn); a good the
	 * client's block used is taken from those it holds (useItems). In a game without a time limit
	 * its side leaves when the first round closes instead (opcode 32, the other side left:
	 * BattleMap.enterState(2), screen 42). A round's first orders (30) in a game against its side,
	 * while the round is open, get its side's chat line: the server's message in a battle (opcode
	 * 15: the sender and the text, which the battle view shows for 5 s). Outside a game it answers
	 * the turn asked for.
	 */
	private void turn(Request request, Game game, List<byte[]> commands) {
		byte[] number = request.fields.get(50);
		byte[] own = request.fields.get(51);
		if (number == null) {
			return;
		}
		int turn = (number[0] & 0xff) << 8 | number[1] & 0xff;
		if (game != null && !game.open()) {
			if (game.left || System.currentTimeMillis() < game.roundEnd) {
				if (request.id == 30 && !game.left && game.slotOf(STAND_IN_ID) >= 0 && game.answered != turn) {
					game.answered = turn;
					commands.add(message(15, STAND_IN_NAME, "Your orders for round " + (turn + 1) + " came; it closes in " + (game.roundEnd - System.currentTimeMillis() + 999) / 1000 + " s."));
				}
				return;
			}
			useItems(account(request.loginId), own);
			if (game.settings[6] == 127) {
				game.left = true;
				commands.add(message(32, "Game over", "The other side left the game."));
				return;
			}
			game.roundEnd = System.currentTimeMillis() + game.roundMillis();
			commands.add(command(22, record(game, turn)));
		}
		turns.put(request.loginId, turn);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(turn >> 8);
		out.write(turn);
		out.write(0);
		if (own == null || own.length < 3) {
			own = new byte[] {0, 1, 0};
		}
		out.write(own, 0, own.length);
		out.write(0);
		out.write(1);
		out.write(own[2] == 0 ? 1 : 0); // owner: the other side (the client's block gives its own)
		commands.add(command(30, out.toByteArray()));
	}

	/**
	 * The goods the round's orders used: each record 8 (BattleScreen.runItemAction: the good's
	 * minutes, two bytes, then its 17 effect bytes) takes one of the held good with those minutes.
	 * The records are stepped over at the sizes BattleMap.runScript reads them.
	 */
	private void useItems(Account account, byte[] orders) {
		for (int pos = 3; account != null && orders != null && pos < orders.length; ) {
			int code = orders[pos];
			if (code == 8 && pos + 2 < orders.length) {
				int minutes = (orders[pos + 1] & 0xff) << 8 | orders[pos + 2] & 0xff;
				for (int i = 0; i < ITEM_IDS.length; i++) {
					if (ITEM_MINUTES[i] == minutes && account.items.getOrDefault(ITEM_IDS[i], 0) > 0) {
						account.items.merge(ITEM_IDS[i], -1, Integer::sum);
						System.err.println("stand-in: " + account.name + " uses a " + ITEM_NAMES[i] + " in a battle, " + account.items.get(ITEM_IDS[i]) + " left");
					}
				}
			}
			int count = pos + 2 < orders.length ? orders[pos + (code == 3 ? 2 : 1)] : 0;
			pos += code == 0 ? 2 + 6 * count : code == 1 || code == 2 ? 2 + count : code == 3 ? 3 + 2 * Math.max(count, 0)
					: code == 4 ? 5 : code == 5 ? 3 : code == 6 ? 4 : code == 7 ? 2 : code == 8 ? 20 : 1;
		}
	}

	public Account account(int id) {
		for (Account account : accounts.values()) {
			if (account.id == id) {
				return account;
			}
		}
		return null;
	}

	private String nameOf(int id) {
		Account account = account(id);
		return account == null ? null : account.name;
	}

	/**
	 * Opcode 4 (BattleMap.loadHeader): the account id, its emblem (headerFlags), the header's
	 * resources (its coins, then the five stats that screen 55 shows), its group's id (0 none), its
	 * games played, won and lost in the header's third list (GameData.profileStats) and its
	 * difficulty (8 for the moderator the setting MODERATOR names); no units, buildings or bonuses.
	 */
	private byte[] header(Account account) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try {
			data.writeInt(account.id);
			data.writeByte(1); // local slot
			data.writeByte(account.emblem); // header flags
			data.writeByte(0); // no units
			data.writeInt(0);
			data.writeInt(0);
			data.writeInt(0);
			data.writeByte(account.coins); // resources: first byte, its coins
			data.write(account.stats);
			data.write(new byte[6]); // three shorts
			data.writeInt(groupOf(account.id) == null ? 0 : groupOf(account.id).id); // its group (chargeLevel)
			data.writeByte(0); // no buildings
			data.writeByte(3); // the games
			data.writeByte(account.played);
			data.writeByte(account.won);
			data.writeByte(account.lost);
			data.writeShort(0); // label
			data.writeByte(moderator(account) ? 8 : 0); // difficulty: bit 8 a moderator (BattleMap's player menus)
			data.writeByte(0); // mode flag
			data.writeByte(0); // map id
			data.writeByte(0); // no bonuses
			data.writeInt(0);
			data.writeByte(5); // cooldown, s
			data.writeByte(5); // long delay, s
			data.writeByte(5); // limit, s
			data.writeByte(0); // flags
			data.writeShort(0);
			data.write(new byte[6]);
			data.write(new byte[3]); // limits
			data.writeByte(0); // no name text
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return command(4, out.toByteArray());
	}

	/**
	 * A server message as BattleMap.enterState reads it (opcodes 2, 10, 11, 13, 14, 15): a title
	 * (1-byte length) and a text (2-byte length).
	 */
	private static byte[] message(int opcode, String title, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DataOutputStream data = new DataOutputStream(out);
			bytes(data, title, 1);
			bytes(data, text, 2);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return command(opcode, out.toByteArray());
	}

	private static byte[] text(int opcode, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			bytes(new DataOutputStream(out), text, 2);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return command(opcode, out.toByteArray());
	}

	private static void bytes(DataOutputStream data, String text, int lengthSize) throws IOException {
		if (lengthSize == 1) {
			data.writeByte(text.length());
		} else {
			data.writeShort(text.length());
		}
		data.write(text.getBytes("ISO-8859-1"));
	}

	private static byte[] command(int opcode, int... shortValues) {
		byte[] operands = new byte[shortValues.length * 2];
		for (int i = 0; i < shortValues.length; i++) {
			operands[i * 2] = (byte) (shortValues[i] >> 8);
			operands[i * 2 + 1] = (byte) shortValues[i];
		}
		return command(opcode, operands);
	}

	private static byte[] command(int opcode, byte[] operands) {
		byte[] command = new byte[5 + operands.length];
		int length = operands.length + 1;
		command[0] = (byte) (length >> 24);
		command[1] = (byte) (length >> 16);
		command[2] = (byte) (length >> 8);
		command[3] = (byte) length;
		command[4] = (byte) opcode;
		System.arraycopy(operands, 0, command, 5, operands.length);
		return command;
	}

	// ------------------------------------------------------------------ the wire

	/** The reply: count, commands, one byte that makes the XOR come out, masked; 4-byte length first. */
	byte[] seal(int keyStream, List<byte[]> commands) {
		byte[] shared = sharedKey();
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(commands.size());
		for (byte[] command : commands) {
			plain.write(command, 0, command.length);
		}
		int xor = 0;
		for (byte b : plain.toByteArray()) {
			xor ^= b;
		}
		plain.write((xor ^ -(byte) shared.length) & 0xff);
		byte[] body = plain.toByteArray();
		byte[] reply = new byte[4 + body.length];
		reply[0] = (byte) (body.length >> 24);
		reply[1] = (byte) (body.length >> 16);
		reply[2] = (byte) (body.length >> 8);
		reply[3] = (byte) body.length;
		for (int i = 0; i < body.length; i++) {
			int k = i % 15;
			reply[4 + i] = (byte) (body[i] ^ shared[k] ^ keyStream >> k % 4 * 8);
		}
		return reply;
	}

	/** Reads "d=" + packet + parameters; null when it is not a request at all. */
	Request parse(String message) {
		if (message == null || !message.startsWith("d=")) {
			return null;
		}
		Request request = new Request();
		request.raw = message;
		String[] parts = message.substring(2).split("&");
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				request.params.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
		}
		byte[] packet = unpack(parts[0]);
		if (packet == null || packet.length < 4 + 7 + 2) {
			return null;
		}
		// the 16-bit check: even bytes fold into the low half, odd bytes into the high half
		int check = 0;
		for (int i = 0; i < packet.length - 2; i++) {
			check ^= (packet[i] & 0xff) << (i & 1) * 8;
		}
		request.checkOk = check == ((packet[packet.length - 2] & 0xff) << 8 | packet[packet.length - 1] & 0xff);
		request.keyStream = (packet[0] & 0xff) << 24 | (packet[1] & 0xff) << 16 | (packet[2] & 0xff) << 8 | packet[3] & 0xff;
		byte[] shared = sharedKey();
		byte[] fields = new byte[packet.length - 6];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = (byte) (packet[4 + i] ^ shared[i % 15] ^ request.keyStream >> 24 - (i & 3) * 8);
		}
		// 0, id, 1, login id (4), then tag/value fields
		request.id = fields[1] & 0xff;
		request.loginId = (fields[3] & 0xff) << 24 | (fields[4] & 0xff) << 16 | (fields[5] & 0xff) << 8 | fields[6] & 0xff;
		readFields(fields, 7, request);
		return request;
	}

	/** Tag/value fields as BattleMap.buildPacket writes them (sizes by tag). */
	private static void readFields(byte[] f, int pos, Request request) {
		try {
			while (pos < f.length) {
				int tag = f[pos++] & 0xff;
				int size;
				switch (tag) {
				case 8: case 14: case 18: case 21: case 22: case 23: case 26: case 71: case 72: case 81:
					size = 4;
					break;
				case 19:
					size = 3;
					break;
				case 10: case 50: case 100:
					size = 2;
					break;
				case 2: case 3: case 4: case 60:
					size = -1;
					break;
				case 24: case 61: case 120:
					size = -2;
					break;
				case 51:
					size = ((f[pos] & 0xff) << 8 | f[pos + 1] & 0xff) + 2;
					break;
				case 54:
					size = f[pos] != 0 ? 5 : 1;
					break;
				default:
					size = 1;
					break;
				}
				if (size < 0) {
					int length = size == -1 ? f[pos] & 0xff : (f[pos] & 0xff) << 8 | f[pos + 1] & 0xff;
					pos += -size;
					size = length;
				}
				byte[] value = new byte[size];
				System.arraycopy(f, pos, value, 0, size);
				request.fields.put(tag, value);
				pos += size;
			}
		} catch (RuntimeException e) {
			// a field cut short ends the list
		}
	}

	/** The client's 64-character alphabet back to bytes: 4 characters give 3 bytes, n+1 give n. */
	private static byte[] unpack(String text) {
		byte[] alphabet = alphabet();
		int[] value = new int[256];
		java.util.Arrays.fill(value, -1);
		for (int i = 0; i < alphabet.length; i++) {
			value[alphabet[i] & 0xff] = i;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int pos = 0; pos < text.length(); pos += 4) {
			int chars = Math.min(4, text.length() - pos);
			if (chars < 2) {
				return null;
			}
			int bits = 0;
			for (int i = 0; i < chars; i++) {
				char c = text.charAt(pos + i);
				int v = c < 256 ? value[c] : -1;
				if (v < 0) {
					return null;
				}
				bits |= v << 18 - i * 6;
			}
			for (int i = 0; i < chars - 1; i++) {
				out.write(bits >> 16 - i * 8);
			}
		}
		return out.toByteArray();
	}

	// The protocol's shared tables live in the client's own data: the alphabet in GameData, the key
	// text as entry 161 of the table the game loaded (our placeholder data). Read, never changed.
	private static byte[] alphabet() {
		return GameData.base64Alphabet;
	}

	private static byte[] sharedKey() {
		try {
			Object loop = GameData.gameLoop;
			java.lang.reflect.Field mapData = loop.getClass().getDeclaredField("mapData");
			java.lang.reflect.Field mapOffsets = loop.getClass().getDeclaredField("mapOffsets");
			mapData.setAccessible(true);
			mapOffsets.setAccessible(true);
			byte[] table = (byte[]) mapData.get(loop);
			short[] offsets = (short[]) mapOffsets.get(loop);
			byte[] key = new byte[offsets[162] - offsets[161]];
			System.arraycopy(table, offsets[161], key, 0, key.length);
			return key;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
