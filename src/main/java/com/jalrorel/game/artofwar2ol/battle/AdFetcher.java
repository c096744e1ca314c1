/*
 * Fetches one ad in the background and shows it on demand, keeping all ad state in static fields.
 * init builds the request URL and starts a reload thread. fetchAd requests an XML reply, saves any
 * client id it holds, downloads the image and keeps the click URL and text. show blocks its caller
 * while a second thread displays the ad screen and polls adViewOpen, which onCommand or onEvent
 * clears. An accepted ad opens its URL and, unless nextad2 is set, starts the next reload. Each
 * thread marks its end by resetting taskState to -1, which runTask waits for.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.AdCallback;
import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.CommandListener;
import com.jalrorel.game.artofwar2ol.Display;
import com.jalrorel.game.artofwar2ol.GameData;
import com.jalrorel.game.artofwar2ol.RecordStore;
import com.jalrorel.game.artofwar2ol.ScreenBase;
import com.jalrorel.game.artofwar2ol.Sprite;
import com.jalrorel.game.artofwar2ol.ViewContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AdFetcher implements Runnable, CommandListener, AdCallback
{
	/**
	 * Image, text and click URL of the current ad. A reload clears all three before fetching, and
	 * adReady needs the image and the click URL.
	 */
	private static Sprite adImage = null;
	private static String tiedot = null;
	private static String clickUrl = null;
	private static String baseUrl = null;
	private static Display display = null;
	private static AppBase app = null;
	private static ScreenBase lastDisplay = null;
	private static ViewContainer adScreen = null;
	private static Command ok = null;
	private static Command cancel = null;
	/**
	 * adViewOpen stays true while the ad screen is shown and ends the wait loops in run.
	 * adAccepted records whether OK closed the screen.
	 */
	private static boolean adViewOpen = false;
	private static boolean adAccepted = false;
	/**
	 * Title for the ad screen, changed only when show is given a non-null value.
	 */
	private static String urlnoad = null;
	private static String adOkText = "GO";
	private static String cancelAdText = "Cancel";
	private static final byte[] encadurl = { 0, 86, 104, 116, 116, 112, 58, 47, 47, 109, 50, 109, 49, 46, 105, 110, 110, 101, 114, 45, 97, 99, 116, 105, 118, 101, 46, 99, 111, 109, 47, 115, 105, 109, 112, 108, 101, 77, 50, 77, 47, 99, 108, 105, 101, 110, 116, 82, 101, 113, 117, 101, 115, 116, 65, 100, 63, 97, 105, 100, 61, 91, 105, 100, 93, 38, 118, 61, 83, 109, 50, 109, 45, 49, 46, 53, 46, 49, 38, 112, 111, 61, 91, 112, 111, 114, 116, 93 };
	/**
	 * Name of the record store that holds the client id as record 1.
	 */
	private static String storeName = "sgiuyq";
	/**
	 * Task run by this instance. run resets it to -1 when done, whatever the outcome.
	 */
	private byte taskState = -1;
	/**
	 * Marker that precedes the image URL in the ad reply.
	 */
	private static final String tekstisrt = new String(new byte[] { 60, 116, 110, 115, 58, 73, 109, 97, 103, 101, 62 });
	private static final String TNS_URL = "<tns:URL>";
	private static final String TNS_TEXT = "<tns:Text>";
	/**
	 * True while a reload is clearing and fetching, so adReady reports false and a second reload
	 * waits.
	 */
	private static boolean adFetchFinished = false;
	private static String HEX_DIGITS = "0123456789ABCDEF";
	/**
	 * Built from HEX_DIGITS during static initialization, so it must stay declared after
	 * HEX_DIGITS.
	 */
	private static String[] ESCAPES_TABLE = buildHexTable();
	private static final byte TASK_RELOAD = 0;
	private static final byte TASK_SHOW_AD = 1;
	
	private AdFetcher(byte task) {
		this.taskState = task;
	}

	private static final AdFetcher startThread(byte task) {
		AdFetcher thread = new AdFetcher(task);
		new Thread(thread).start();
		return thread;
	}

	/**
	 * Keeps letters, digits and the marks -_.!~*'() as they are and turns a space into '+'. Every
	 * other character becomes percent-escaped UTF-8 bytes.
	 */
	private static String urlEncode(String s) {
		if (s == null) return null;
		StringBuffer sbuf = new StringBuffer();
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			if ('A' <= ch && ch <= 'Z') {
				sbuf.append((char)ch);
			}
			else if ('a' <= ch && ch <= 'z') {
				sbuf.append((char)ch);
			}
			else if ('0' <= ch && ch <= '9') {
				sbuf.append((char)ch);
			}
			else if (ch == ' ') {
				sbuf.append('+');
			}
			else if (ch == '-' || ch == '_'
					|| ch == '.' || ch == '!'
					|| ch == '~' || ch == '*'
					|| ch == '\'' || ch == '('
					|| ch == ')') {
				sbuf.append((char)ch);
			}
			else if (ch <= 0x007f) {
				// One byte: '/' (0x2F) becomes "%2F".
				sbuf.append(ESCAPES_TABLE[(int)ch]);
			}
			else if (ch <= 0x07FF) {
				sbuf.append(ESCAPES_TABLE[0xC0 | (ch >> 6)]);
				sbuf.append(ESCAPES_TABLE[0x80 | (ch & 0x3F)]);
			}
			else {
				sbuf.append(ESCAPES_TABLE[0xE0 | (ch >> 12)]);
				sbuf.append(ESCAPES_TABLE[0x80 | ((ch >> 6) & 0x3F)]);
				sbuf.append(ESCAPES_TABLE[0x80 | (ch & 0x3F)]);
			}
		}
		return sbuf.toString();
	}

	/**
	 * Returns the text between the first "from" and the next "to", with "&amp;" turned back into
	 * "&". Throws if "from" is absent; a missing "to" makes substring throw as well.
	 */
	private static String pa(String xml, String from, String to) throws Exception {
		int i1 = xml.indexOf(from);
		if (i1 == -1) throw new Exception("no " + from);
		int i2;
		i2 = i1 + from.length();
		String ret = xml.substring(i2, xml.indexOf(to, i2));
		// Each pass rescans from the start, so "&amp;amp;" first becomes "&amp;" and then "&".
		while (true) {
			String AMPAMP = "&amp;";
			i1 = ret.indexOf(AMPAMP);
			if (i1 == -1) break;
			ret = ret.substring(0, i1) + "&" + ret.substring(i1 + AMPAMP.length());
		}
		return ret;
	}

	/**
	 * Decodes the bytes as modified UTF-8 with readUTF. Returns "" for null input and null if
	 * decoding fails, which fetchAd treats as an error.
	 */
	private static String readUtf(byte[] data, boolean hasLength) {
		if (data == null) return "";
		if (!hasLength) {
			// prepend a two-byte length so readUTF can decode the raw bytes
			final int i = data.length;
			final byte[] data2 = new byte[data.length + 2];
			data2[0] = (byte) ((i >> 8) & 0xFF);
			data2[1] = (byte) (i & 0xFF);
			System.arraycopy(data, 0, data2, 2, data.length);
			data = data2;
		}
		try {
			final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			return dis.readUTF();
		}
		catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Swallows interruption so the polling loops keep going.
	 */
	private static final void sleep(long time) {
		try {
			Thread.sleep(time);
		}
		catch (Exception e) {}
	}

	/**
	 * Must run before show, because it sets the display used by the show thread and the base URL
	 * used by fetchAd, and its reload is what makes an ad available.
	 */
	public static final void init(AppBase app2, String clientId, int port, int adWidth, int adHeight) {
		app = app2;
		display = Display.getInstance();
		baseUrl = Config.decodeUtf(encadurl, true);
		// The decoded URL carries [id] and [port] placeholders, which are filled here once.
		// fetchAd appends the other parameters.
		baseUrl = replaceAll(baseUrl, "[id]", clientId);
		baseUrl = replaceAll(baseUrl, "[port]", "" + port);
		width = adWidth;
		height = adHeight;
		startThread(TASK_RELOAD);
	}

	/**
	 * adFetchFinished is true while a reload runs, so a half-loaded ad is never offered.
	 */
	private static boolean adReady() {
		return
			!adFetchFinished &&
			adImage != null &&
			clickUrl != null;
	}

	/**
	 * Blocks until the ad screen closes and returns whether OK was pressed. Returns false at once
	 * if no ad is ready or a screen is already open. Null texts keep their previous values, and
	 * nextad2 is stored even when nothing is shown.
	 */
	public static final boolean show(String tit, String ok2, String cancel2, boolean nextad) {
		nextad2 = nextad;
		if (!adReady() || adViewOpen) return false;
		if (tit != null) {
			urlnoad = tit;
		}
		if (ok2 != null) {
			adOkText = ok2;
		}
		if (cancel2 != null) {
			cancelAdText = cancel2;
		}

		runTask(TASK_SHOW_AD);
		return adAccepted;
	}

	/**
	 * Replaces every occurrence, rescanning from the start after each one, and a null replacement
	 * deletes. For example, replaceAll("a[id]b", "[id]", "42") gives "a42b".
	 */
	private static String replaceAll(String s, String q, String r) {
		if (s == null) return null;
		if (q == null) return s;
		if (r == null) r = "";
		try {
			int i1 = 0;
			while ((i1 = s.indexOf(q)) >= 0) {
				s = s.substring(0, i1) + r + s.substring(i1 + q.length());
			}
		}
		catch (Exception e) { }
		return s;
	}

	/**
	 * A stored client id of 0 means none is known yet, so the cid parameter is left out and the id
	 * from the reply is saved. Any failure is only logged, and fields not yet set stay null from
	 * the reload.
	 */
	private static void fetchAd() {
		long clientId = loadClientId();
		try {
			String url = baseUrl;
			// Zero sizes are left out. With width 120, height 0 and client id 7 the suffix is
			// "&w=120&cid=7".
			if (width > 0) {
				url += "&w=" + width;
			}
			if (height > 0) {
				url += "&h=" + height;
			}
			if (clientId != 0) {
				url += "&cid=" + clientId;
			}
			// add ua
			try {
				// microedition.platform is the MIDP property naming the device, and it is sent
				// URL-encoded.
				String ua = System.getProperty("microedition.platform");
				if (ua != null && ua.length() > 0) {
					url += "&ua=" + urlEncode(ua);
				}
			}
			catch (Exception e) {
			}

			byte[] data = null;
			data = Config.httpRequest(url, "GET", null);
			if (data != null && data.length > 0) {
				// The reply is decoded as one string and searched with pa. pa throws when a marker
				// is missing, which ends the fetch.
				String xml = readUtf(data, false);
				if (xml == null || xml.length() == 0) throw new Exception("xml null");
				if (clientId == 0) {
					// The id is read from the Client Id attribute on the first fetch only; after
					// that loadClientId returns it.
					clientId = Long.parseLong(pa(xml, "Client Id=\"", "\""));
					saveClientId(clientId);
				}
				String stat = pa(xml, "Error=\"", "\"");
				if (!"OK".equals(stat)) throw new Exception("ia-stat-" + stat);
				// A second request fetches the image itself. The click URL and text are read only
				// if image bytes arrived.
				String kuvaurl = pa(xml, tekstisrt, "<");
				data = Config.httpRequest(kuvaurl, "GET", null);
				if (data != null && data.length > 0) {
					adImage = Sprite.createFromBytes(data, 0, data.length);
					clickUrl = pa(xml, TNS_URL, "<");
					tiedot = pa(xml, TNS_TEXT, "<");
				}
			}
		}
		catch (Exception e) {
			System.out.println("error ia " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Starts the task on a new thread and polls every 20 ms until run's finally block resets
	 * taskState to -1.
	 */
	private static final void runTask(byte task) {
		AdFetcher thread = startThread(task);
		while (thread.taskState != -1) {
			sleep(20);
		}
	}

	@Override
	public final void onCommand(Command c) {
		if (c == ok) {
			adAccepted = true;
			adViewOpen = false;
		}
		else if (c == cancel) {
			adAccepted = false;
			adViewOpen = false;
		}
	}

	@Override
	public final void onEvent(Command c) {
		if (c == ok) {
			adAccepted = true;
			adViewOpen = false;
		}
	}

	@Override
	public final void run() {
		try {
			switch (taskState) {
				case TASK_RELOAD:
					// Waits until no other reload is fetching and no ad screen is open before
					// clearing the current ad.
					while (adFetchFinished || adViewOpen) {
						sleep(30);
					}
					// Set before the fields are cleared, so adReady reports false for the whole
					// fetch.
					adFetchFinished = true;
					adImage = null;
					tiedot = null;
					clickUrl = null;
					sleep(60);
					fetchAd();
					adFetchFinished = false;
					break;

				case TASK_SHOW_AD:
					long t1 = 0;
					boolean cancelShown = false;
					adViewOpen = true;
					adAccepted = false;
					// The commands are recreated for each showing with the current texts, and
					// onCommand compares them by identity.
					ok = new Command(adOkText, 4, 1);
					cancel = new Command(cancelAdText, 3, 2);
					adScreen = new ViewContainer(urlnoad);
					GameData ig = new GameData(null, adImage, 3, null, 2);
					ig.setOkCommand(ok);
					ig.setCallback(this);
					adScreen.addChild(ig);
					if (tiedot != null)
						adScreen.addLabel(tiedot);
					adScreen.addCommand(ok);
					adScreen.setCommandListener(this);
					// The current screen is kept here and restored after the ad screen closes.
					lastDisplay = Display.getCurrent();
					display.setCurrent(adScreen);
					t1 = System.currentTimeMillis();
					while (adViewOpen) {
						sleep(30);
						// the cancel command is only offered after six seconds
						if (!cancelShown && Math.abs(System.currentTimeMillis() - t1) >= 6000) {
							adScreen.addCommand(cancel);
							cancelShown = true;
						}
					}
					// An accepted ad opens its click URL and, unless show was called with nextad
					// true, starts a reload. An error while opening is printed and the screen
					// still closes.
					if (adAccepted) {
						try {
							AppBase.openUrl(clickUrl);
							sleep(1000);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						if (!nextad2) {
							startThread(TASK_RELOAD);
						}
					}
					display.setCurrent(lastDisplay);
					Thread.yield();
					adScreen = null;
					break;
			}
		}
		finally {
			// Runs on every exit, so runTask stops waiting even if a task throws.
			taskState = -1;
		}
	}

	/**
	 * Stores the id as an eight-byte long. It overwrites record 1 when the store has any record
	 * and adds one otherwise, and errors are ignored.
	 */
	private static final void saveClientId(long l) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeLong(l);
			dos.close();
			byte[] data = baos.toByteArray();
			RecordStore rs = RecordStore.open(storeName, true);
			if (rs.getRecordCount() != 0) {
				rs.writeRecord(1, data, 0, data.length);
			}
			else {
				rs.addRecord(data, 0, data.length);
			}
			rs.close();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Returns 0 when the store is empty or anything fails, and fetchAd reads 0 as no id.
	 */
	private static final long loadClientId() {
		try {
			InputStream bis = null;
			RecordStore rs = RecordStore.open(storeName, true);
			if (rs.getRecordCount() != 0) {
				byte[] recData = rs.readRecord(1);
				bis = new ByteArrayInputStream(recData);
			}
			rs.close();
			if (bis != null) {
				DataInputStream dis = new DataInputStream(bis);
				long l = dis.readLong();
				bis.close();
				return l;
			}
		}
		catch (Exception e) {
		}
		return 0L;
	}

	/**
	 * Entry i is '%' followed by the two uppercase hex digits of i, so entry 0xC3 is "%C3".
	 */
	private static String[] buildHexTable() {
		String[] ht = new String[256];
		StringBuffer sbuf = new StringBuffer();
		for (int i = 0; i < ht.length; i++) {
			sbuf.setLength(0);
			sbuf.append('%');
			sbuf.append(AdFetcher.HEX_DIGITS.charAt((i & 0x00F0) >> 4));
			sbuf.append(AdFetcher.HEX_DIGITS.charAt(i & 0x0000000F));
			ht[i] = sbuf.toString();
		}
		return ht;
	}

	/**
	 * Ad size from init; a zero leaves that size parameter out of the request.
	 */
	private static int width = 0;
	private static int height = 0;
	/**
	 * Set by show. When true, an accepted ad does not start a reload.
	 */
	private static boolean nextad2 = false;

}
