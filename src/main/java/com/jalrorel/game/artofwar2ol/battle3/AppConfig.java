/*
 * Holds the application's settings in one static key/value cache and provides the helpers built
 * around it. loadConfig fills the cache from a resource file and from encoded pairs in an
 * application property, then copies identifiers into static fields. init reads operator, URL,
 * social and server settings from the cache, and saveState moves numbered string entries into
 * TextBox.stringTables. getValue resolves entries that start with the "JADPRP-" prefix through the
 * source's getProperty, so setSource must run before such lookups. Alongside are string, hex and
 * UTF utilities, record-store and stream helpers, and an HTTP fetch with retries used by
 * fetchServers.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.BillingManager;
import com.jalrorel.game.artofwar2ol.FlushableOutput;
import com.jalrorel.game.artofwar2ol.HttpConnection;
import com.jalrorel.game.artofwar2ol.RecordStore;
import com.jalrorel.game.artofwar2ol.Sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class AppConfig {

    /**
     * Application object queried through getProperty by getValue, init, initVersion, loadEncrypted
     * and verifyKey; openResource returns null until setSource assigns it.
     */
    protected static aow2ol source;

    public static final byte[] emptyBytes;

    /**
     * Read from the keyCount entry by loadConfig and sent as one of the values substituted into
     * the fetchServers URL.
     */
    public static int mode;

    /**
     * Filled by init from a system property only when hasOperator is true, with a leading '+'
     * removed; parseServerList matches it against prefixes and returns null without it.
     */
    public static String msisdn;
    public static String version;
    public static String versionLabel;
    /**
     * Numeric form of version built by initVersion with two digits each for minor and patch, so
     * "1.2.3" gives 10203; stays 0 if the version cannot be parsed.
     */
    public static int versionCode;

    public static String storeUrl;
    public static String serviceUrl;
    public static String supportUrl;

    /**
     * Set by init when a numeric setting is greater than zero; it decides whether msisdn is read
     * and which fields parseServerList copies.
     */
    public static boolean hasOperator;
    /**
     * Six-slot array from parseServerList, or null when the setting is unreadable, too short or no
     * prefix matches.
     */
    public static String[] serverInfo;
    private static final byte[] emptyPayload;
    /**
     * Stays -1 until fetchServers parses it from the first response; while it is -1 each
     * fetchServers call requests again.
     */
    public static int remoteId;
    /**
     * Each holds {null, field 2, field 0, field 1} of one '|'-separated server response, or null
     * when that request failed.
     */
    public static String[] primaryServer;
    public static String[] secondaryServer;
    public static String gameId;
    public static String providerId;
    public static String languageId;
    public static String productId;
    public static String channelId;
    public static boolean sandboxMode;

    public static int limitHigh;
    public static int limitLow;

    /**
     * The social arrays have three slots; init fills slot i only when character i of the SOCSL
     * setting is '1'.
     */
    public static final String[] socialUrls;
    public static final Sprite[] socialImages;
    public static final int[][] socialLayouts;
    public static final String[] socialLabels;
    public static final int[][] socialOffsets;
    /**
     * Becomes true once any enabled social slot gets a URL from its SOCSLURL setting.
     */
    public static boolean socialEnabled;

    public static String deviceId;

    private static final byte[] keyPrefixBytes;
    private static final String keyPrefix;
    public static final String keyMsisdn;
    public static final String keyOperator;
    public static final String keyBuild;
    public static final String keyCount;
    /**
     * fetchServers returns at once while this is non-null.
     */
    public static BillingManager session;
    protected static final int[] thresholds;
    protected static final byte[] defaultPayload;
    protected static final byte[] fallbackPayload;
    private static String jadPrefix;
    /**
     * Store behind getValue, getInt, getBoolean and put. loadProperties adds one entry keyed by
     * the source object itself when the table is empty.
     */
    public static final Hashtable cache;
    public static byte[] urlPrefix;
    private static final Random random;
    private static byte[] systemPropertyKey;

    /**
     * Returns a value from min to max inclusive: for (3, 5) upper is 6 and the result is abs(next)
     * % 3 + 3, so 3, 4 or 5. When max is below min the range collapses to min.
     */
    public static int randomInRange(int min, int max) {
        int upper = max + 1;
        if (upper <= min) {
            upper = min + 1;
        }
        return Math.abs(random.nextInt()) % (upper - min) + min;
    }

    /**
     * Missing or non-numeric values give defaultValue instead of throwing; the lookup goes through
     * getValue, so JADPRP- entries are resolved first.
     */
    public static int getInt(String key, int defaultValue) {
        String value = getValue(key);
        if (value != null) {
            try {
                defaultValue = Integer.parseInt(value);
            } catch (Exception e) {}
        }
        return defaultValue;
    }

    /**
     * With useUTF it reads one length-prefixed modified-UTF string and lets its EOFException
     * through. Otherwise bytes are taken as characters up to a carriage return (13), and the byte
     * after it, expected to be the line feed, is skipped.
     */
    public static final String readLine(DataInputStream in, boolean useUTF) throws IOException {
        if (useUTF) {
            return in.readUTF();
        }
        StringBuffer sb = new StringBuffer();
        try {
            while (true) {
                byte b = in.readByte();
                if (b == 13) break;
                sb.append((char) b);
            }
            in.readByte();
        } catch (Exception e) {}
        // Any read failure, including end of stream, just ends the line; because an empty result
        // becomes null, both end of stream and a blank line stop the callers' read loops.
        return (sb.length() > 0) ? sb.toString() : null;
    }

    /**
     * A cached value starting with jadPrefix is an indirection: the rest, trimmed, names an
     * application property, so "JADPRP- Foo" yields source.getProperty("Foo"). Any Throwable in
     * that lookup, such as source being unset, gives null; absent keys also give null.
     */
    public static String getValue(String key) {
        String value = (String) AppConfig.cache.get(key);
        if (value != null && value.startsWith(jadPrefix)) {
            try {
                value = AppConfig.source.getProperty(
                        value.substring(jadPrefix.length()).trim());
            } catch (Throwable e) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Adds padChar until text reaches totalLength, in front when prepend is true: pad("5", '0', 2,
     * true) gives "05". Text already that long comes back unchanged because needed is zero or
     * negative.
     */
    private static String pad(String text, char padChar, int totalLength, boolean prepend) {
        try {
            String result = text;
            int needed = totalLength - text.length();
            for (int i = 0; i < needed; i++) {
                if (prepend) {
                    result = padChar + result;
                } else {
                    result = result + padChar;
                }
            }
            return result;
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Null text gives null, a null find returns text unchanged, and a null replace deletes each
     * match. Each pass replaces the first remaining match and searches again from the start of the
     * result.
     */
    public static String replaceAll(String text, String find, String replace) {
        if (text == null) return null;
        if (find == null) return text;
        if (replace == null) replace = "";
        String result = text;
        try {
            for (int idx = result.indexOf(find); idx >= 0; idx = result.indexOf(find)) {
                result = result.substring(0, idx) + replace
                       + result.substring(idx + find.length());
            }
        } catch (Exception e) {}
        return result;
    }

    /**
     * Pairs are applied in order, so later targets also see text inserted by earlier replacements;
     * replacements needs at least as many entries as targets.
     */
    public static String replaceMany(String text, String[] targets, String[] replacements) {
        String result = text;
        for (int i = 0; i < targets.length; i++) {
            result = replaceAll(result, targets[i], replacements[i]);
        }
        return result;
    }

    /**
     * readUTF expects a two-byte big-endian length before the bytes; when hasLength is false that
     * header is built from data.length, so three bytes get 0x00 0x03 in front. Null data gives an
     * empty string, while malformed data gives null.
     */
    public static String decodeUtf(byte[] data, boolean hasLength) {
        if (data == null) return "";
        String result = null;
        byte[] payload;
        if (!hasLength) {
            payload = new byte[data.length + 2];
            int len = data.length;
            payload[0] = (byte) ((len >> 8) & 0xFF);
            payload[1] = (byte) (len & 0xFF);
            System.arraycopy(data, 0, payload, 2, data.length);
        } else {
            payload = data;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payload));
            result = dis.readUTF();
        } catch (IOException e) {}
        return result;
    }

    // Splits text into lines no wider than maxWidth; '&' acts as a line break.
    public static Vector wrapText(int maxWidth, String text, Font font) {
        char[] breakChars = new char[0];
        String input = text.replace('&', '\n');
        Vector lines = new Vector();
        // A width of zero or less returns an empty vector.
        if (maxWidth > 0) {
            try {
                boolean backtrack = false;
                // end is the index of the last break found; each line runs from start up to end,
                // and the next line normally starts one past it, skipping the space or newline
                // there.
                int end = -1;
                do {
                    int start;
                    // After a cut word no separator sits at end, so the next line starts exactly
                    // there; end is moved back one so the search below begins at start.
                    if (!backtrack) {
                        start = end + 1;
                    } else {
                        backtrack = false;
                        start = end;
                        end--;
                    }
                    while (true) {
                        // The next break candidate is whichever of space or newline comes first
                        // after end, or the end of the text.
                        int spacePos = input.indexOf(" ", end + 1);
                        if (spacePos == -1) {
                            spacePos = input.length();
                        }
                        int newlinePos = input.indexOf("\n", end + 1);
                        if (newlinePos == -1) {
                            newlinePos = input.length();
                        }
                        if (newlinePos < spacePos) {
                            spacePos = newlinePos;
                        }
                        // Measures the text from start to that candidate; if it is too wide the
                        // line ends at the previous break, still held in end.
                        if (font.stringWidth(input.substring(start, spacePos)) > maxWidth) {
                            // end below start means no break was accepted on this line yet, so the
                            // first word alone overflows.
                            if (end < start) {
                                // a single word is wider than the line: cut it (a letter wider
                                // than the line still takes a line of its own)
                                int limit;
                                // limit grows until its first limit characters reach maxWidth, so
                                // limit - 1 characters fit; if seven characters reach the width,
                                // end becomes start + 6 and six go on this line.
                                for (limit = 0; start + limit < input.length() &&
                                        font.stringWidth(input.substring(start, start + limit)) < maxWidth;
                                     limit++) {}
                                String snippet = input.substring(start, start + limit - 1);
                                for (int i = limit - 1; i > 0; i--) {
                                    boolean split = false;
                                    for (int c = 0; c < breakChars.length; c++) {
                                        if (snippet.charAt(i - 1) == breakChars[c]) {
                                            split = true;
                                            for (int j = 1; j < 5; j++) {
                                                if (i - 1 - j > -1) {
                                                    char peek = snippet.charAt(i - 1 - j);
                                                }
                                            }
                                            i++;
                                            limit = i;
                                            break;
                                        }
                                    }
                                    if (split) break;
                                }
                                end = start + Math.max(limit - 1, 1);
                                backtrack = true;
                            }
                            break;
                        }
                        // A newline ends the line here even if more text would fit.
                        if (spacePos == newlinePos) {
                            end = spacePos;
                            break;
                        }
                        // At the end of the text the whole remainder fits and becomes the last
                        // line.
                        if (spacePos == input.length()) {
                            end = spacePos;
                            break;
                        }
                        // The word fits, so end advances to this space and the next word is tried.
                        end = spacePos;
                    }
                    // If TextBox.markerLeft sits five characters before the break, the line is cut
                    // at the marker so the marker and what follows move to the next line.
                    int anchor = end - 5;
                    if (anchor > start && input.charAt(anchor) == TextBox.markerLeft) {
                        end = anchor;
                    }
                    lines.addElement(input.substring(start, end));
                } while (end < input.length());
            } catch (Exception e) {}
        }
        return lines;
    }

    /**
     * Reads everything from the cache, so it sees only entries already loaded, for example by
     * loadConfig.
     */
    public static void init() {
        boolean hasOp = AppConfig.getInt(new String(new byte[]{}), 0) > 0;
        AppConfig.hasOperator = hasOp;
        if (hasOp) {
            AppConfig.msisdn = getSystemProperty();
            if (AppConfig.msisdn != null && AppConfig.msisdn.startsWith("+")) {
                AppConfig.msisdn = AppConfig.msisdn.substring(1);
            }
        }
        // Store, support and service URLs and the social links are read only when this flag is
        // set.
        if (AppConfig.getBoolean(new String(new byte[]{}), false)) {
            AppConfig.storeUrl = AppConfig.getNonBlank("");
            // A value starting with neither urlPrefix nor "market:" is taken as a property name:
            // it is stored back behind jadPrefix, so "X" becomes "JADPRP-X" and re-reading it
            // returns source.getProperty("X").
            if (AppConfig.storeUrl != null &&
                    !AppConfig.storeUrl.startsWith(new String(urlPrefix)) &&
                    !AppConfig.storeUrl.startsWith("market:")) {
                AppConfig.put("", jadPrefix + AppConfig.storeUrl);
                AppConfig.storeUrl = AppConfig.getNonBlank("");
            }
            AppConfig.supportUrl = AppConfig.getNonBlank("");
            if (AppConfig.supportUrl != null &&
                    !AppConfig.supportUrl.startsWith(new String(urlPrefix)) &&
                    !AppConfig.supportUrl.startsWith("market:")) {
                AppConfig.put("", jadPrefix + AppConfig.supportUrl);
                AppConfig.supportUrl = AppConfig.getNonBlank("");
            }
            AppConfig.serviceUrl = AppConfig.getNonBlank(new String(new byte[]{}));
            String socialFlags = AppConfig.getValue("SOCSL");
            if (socialFlags != null) {
                for (int i = 0; i < socialUrls.length; i++) {
                    try {
                        // A SOCSL string shorter than three characters makes charAt throw for the
                        // missing slots; each slot has its own catch, so earlier slots stay
                        // loaded.
                        if (socialFlags.charAt(i) == '1') {
                            socialImages[i] = Sprite.load("/soci" + i);
                            socialUrls[i] = AppConfig.getValue("SOCSLURL" + i);
                            socialLabels[i] = AppConfig.getNonBlank("" + i);
                            if (socialUrls[i] != null) {
                                socialEnabled = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // If parsing throws, serverInfo keeps its previous value; parseServerInfo itself returns
        // null for unreadable or too short data.
        try {
            AppConfig.serverInfo = parseServerInfo(
                    AppConfig.getNonBlank(new String(new byte[]{})));
        } catch (Exception e) {}
        // This block runs only when gmgPlayerX is 1, and then it always overwrites storeUrl, with
        // the configured URL or with null.
        if (AppConfig.getInt("gmgPlayerX", 0) == 1) {
            boolean gmgEnabled = false;
            String gmgUrl = "";
            try {
                DataInputStream tin =
                        new DataInputStream(AppConfig.openResource("/GMG/GMG_settings.txt"));
                while (true) {
                    String line = AppConfig.readLine(tin, false);
                    if (line == null) break;
                    // Lines are "key: value"; the value starts two characters after the colon
                    // (58), skipping the colon and one space.
                    int colon = line.indexOf(58);
                    if (colon > -1) {
                        String key = line.substring(0, colon);
                        if (key.equals("")) {
                            String val = line.substring(colon + 2, line.length());
                            if (val.equals("Off")) {
                                gmgEnabled = false;
                            } else if (val.equals("")) {
                                gmgEnabled = true;
                            }
                        }
                        if (key.equals("")) {
                            gmgUrl = line.substring(colon + 2, line.length());
                        }
                    }
                }
                // A missing or unreadable file leaves the defaults: disabled with an empty URL.
                tin.close();
            } catch (Exception e) {}
            // application properties override the bundled settings file
            String flagVal = source.getProperty("");
            // System properties are consulted only when the application has no such property.
            if (flagVal == null) flagVal = System.getProperty("");
            if (flagVal != null) {
                if (flagVal.equals("Off")) {
                    gmgEnabled = false;
                } else if (flagVal.equals("")) {
                    String propertyUrl = source.getProperty("");
                    if (propertyUrl == null) propertyUrl = System.getProperty("");
                    if (propertyUrl != null) {
                        gmgUrl = propertyUrl;
                        gmgEnabled = true;
                    }
                }
            }
            // An enabled setting with an empty URL still clears storeUrl.
            if (gmgEnabled && gmgUrl.length() > 0) {
                AppConfig.storeUrl = gmgUrl;
            } else {
                AppConfig.storeUrl = null;
            }
        }
    }

    public static final void fetchServers(int currentLevel) {
        // Skipped while a billing session exists or when SMPE is false, which defaults to true;
        // once both servers and remoteId are set, calls only pause.
        if (session != null || !getBoolean("SMPE", true)) return;
        if (primaryServer == null || secondaryServer == null || remoteId == -1) {
            String msisdnParam = AppConfig.msisdn;
            // The URL template comes from emptyPayload, which carries its own length header; its
            // placeholders are filled with the game id, mode, msisdn, level, channel id, one
            // further setting and the language id.
            String url = replaceMany(decodeUtf(emptyPayload, true),
                    new String[]{"", "", "", "", "", "", "", ""},
                    new String[]{
                        gameId,
                        "" + mode,
                        msisdnParam,
                        "",
                        "" + currentLevel,
                        channelId,
                        getValue(""),
                        languageId
                    });
            String[] modes = new String[]{"", ""};
            String[][] servers = new String[modes.length][];
            // One request per entry of modes, each with that mode substituted into the URL;
            // results go to primaryServer and secondaryServer in order.
            for (int i = 0; i < modes.length; i++) {
                try {
                    String fullUrl = replaceAll(url, "", modes[i]);
                    // Up to five attempts with 700 ms pauses; a null result makes the stream
                    // constructor throw, which lands in the catch below.
                    byte[] resp = httpRequestWithRetry(fullUrl, "GET", null, 5);
                    DataInputStream rin = new DataInputStream(
                            new ByteArrayInputStream(resp));
                    String data = rin.readUTF();
                    closeStream(rin);
                    String[] parts = split(data, '|');
                    // A response "a|b|c|7" gives {null, "c", "a", "b"} and, for the first request,
                    // remoteId 7. Fewer than four fields throw and leave that slot null.
                    servers[i] = new String[]{null, parts[2], parts[0], parts[1]};
                    if (i == 0) {
                        remoteId = Integer.parseInt(parts[3]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Failed slots are stored as null, so the next call fetches both again.
            primaryServer = servers[0];
            secondaryServer = servers[1];
        }
        gcAndPause();
    }

    /**
     * Waits at least 3 ms; an interrupt ends the wait early and is ignored.
     */
    public static void sleep(long ms) {
        if (ms < 3L) ms = 3L;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
    }

    /**
     * Only flushes, swallowing any error; null is accepted.
     */
    public static final void disposeQuietly(FlushableOutput obj) {
        if (obj != null) {
            try {
                obj.flush();
            } catch (Exception e) {}
        }
    }

    /**
     * Closes the store, swallowing any error; null is accepted.
     */
    public static final void disposeQuietly(RecordStore obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Must be called before getValue can resolve JADPRP- entries and before openResource returns
     * streams.
     */
    public static void setSource(aow2ol src) {
        source = src;
    }

    public static void saveState(GameCanvas canvas) {
        // With tempOnly false only keys of the form T?_ are added to the cache.
        loadProperties("", true, false);
        System.gc();
        sleep(10L);
        Vector buf = new Vector(200);
        // For table i, entries "i_0", "i_1" and so on are moved out of the cache until the first
        // missing index, then "!" is appended: keys "0_0" and "0_1" give {v0, v1, "!"}.
        for (int i = 0; i < TextBox.stringTables.length; i++) {
            for (int j = 0; ; j++) {
                String key = "" + i + "_" + j;
                Object val = AppConfig.cache.get(key);
                if (val == null) break;
                AppConfig.cache.remove(key);
                buf.addElement(val);
            }
            buf.addElement("!");
            // Table 2 is padded with "!" until it has at least 21 entries.
            if (i == 2) {
                while (buf.size() <= 20) {
                    buf.addElement("!");
                }
            }
            TextBox.stringTables[i] = toArray(buf);
            buf.removeAllElements();
            // The collector runs and the thread pauses after each table so the buffer contents and
            // removed entries can be reclaimed.
            System.gc();
            sleep(10L);
        }
        // The current font's entry in Font.cachedTexts is rebuilt by TextBox.resolveSetting from
        // the source, the cache, the font's raw name and canvas.headerHeight.
        Font.cachedTexts[Font.currentIndex] = TextBox.resolveSetting(
                AppConfig.source,
                AppConfig.cache,
                new String(Font.rawNames[Font.currentIndex]),
                canvas.headerHeight);
        gcAndPause();
    }

    /**
     * Closes the stream, swallowing any error; null is accepted.
     */
    public static final void closeStream(InputStream obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Same as the input variant, for output streams.
     */
    public static final void closeStream(OutputStream obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Overwrites any existing value; being a Hashtable, the cache throws on a null key or value.
     */
    public static void put(String key, String value) {
        AppConfig.cache.put(key, value);
    }

    // Reads "key: value" lines; keys of the form T?_ are read only when tempOnly is false.
    private static void loadProperties(String path, boolean useUTF, boolean tempOnly) {
        // When BUFRD is set the resource is read fully into memory before parsing.
        DataInputStream in = openBuffered(openResource(path));
        // When the cache is empty, one entry keyed by the source object and holding a Font raw
        // value is stored first.
        if (AppConfig.cache.size() == 0) {
            AppConfig.cache.put(AppConfig.source, new String(Font.rawValues[Font.valueIndex]));
        }
        if (in != null) {
            try {
                boolean tempMode = tempOnly;
                while (true) {
                    String line = readLine(in, useUTF);
                    if (line == null) break;
                    int eq = line.indexOf(58);
                    if (eq > -1) {
                        String key = line.substring(0, eq);
                        // The value starts two characters after the colon; a later duplicate key
                        // overwrites an earlier one.
                        String val = line.substring(eq + 2, line.length());
                        // A key is temporary when its first character is 'T' and its third is '_',
                        // as in "T1_name".
                        boolean isTmp = key.charAt(0) == 'T' && key.charAt(2) == '_';
                        // With tempOnly true, reading stops at the first temporary key, so such
                        // keys must follow the plain ones in the file; with tempOnly false, plain
                        // keys are skipped.
                        if (tempMode) {
                            if (isTmp) break;
                        } else if (!isTmp) continue;
                        AppConfig.cache.put(key, val);
                    }
                }
            } catch (EOFException e) {
            } catch (IOException e) {
                // Other I/O errors are printed; EOFException, which readUTF throws at end of file,
                // ends loading quietly.
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * An application property is decoded by decodeXor and read as alternating UTF key and value
     * strings, each pair put into target over existing keys. Reading stops at the first failure,
     * normally end of data, keeping pairs already read; a missing property leaves target
     * unchanged.
     */
    private static void loadEncrypted(Hashtable target) {
        try {
            String encoded = source.getProperty(
                    new String(keyPrefixBytes) + new String(new byte[]{}));
            if (encoded != null) {
                byte[] raw = decodeXor(encoded);
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(raw));
                try {
                    while (true) {
                        String k = din.readUTF();
                        String v = din.readUTF();
                        target.put(k, v);
                    }
                } catch (Exception e) {
                    closeStream(din);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Only "1", "true" and "TRUE" count as true; any other present value, such as "True" or "0",
     * is false, and only a missing one gives defaultValue.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getValue(key);
        if (value == null) {
            return defaultValue;
        } else {
            return "1".equals(value) || "true".equals(value) || "TRUE".equals(value);
        }
    }

    /**
     * The store is deleted first so it ends up with a single record; a failed delete, such as for
     * an absent store, is ignored. Null data only deletes and reports true, while a failed create
     * or add reports false.
     */
    public static final boolean saveBytes(String name, byte[] data) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {}
        boolean success;
        if (data != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.open(name, true);
                rs.addRecord(data, 0, data.length);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            disposeQuietly(rs);
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Each pair of hex digits becomes one byte XORed with xorKey; with prependLength a two-byte
     * big-endian count of decoded bytes comes first, so the result suits readUTF. "0a1f" with key
     * 0 and prependLength gives {0, 2, 0x0a, 0x1f}. An odd length throws on the missing last
     * digit.
     */
    public static byte[] hexToBytes(String hex, int xorKey, boolean prependLength) {
        int len = hex.length() >> 1;
        byte[] result = new byte[len + (prependLength ? 2 : 0)];
        int idx = 0;
        if (prependLength) {
            result[idx++] = (byte) ((len & 0xFF00) >> 8);
            result[idx++] = (byte) (len & 0xFF);
        }
        for (int i = 0; i < hex.length(); i += 2) {
            int high = hexDigitValue(hex.charAt(i));
            int low = hexDigitValue(hex.charAt(i + 1));
            // Both digit values are masked to four bits before being combined.
            byte combined = (byte) (((high << 4) & 0xF0) | (low & 0xF));
            result[idx++] = (byte) (combined ^ xorKey);
        }
        return result;
    }

    /**
     * Returns the body of a 200 response; any other status, and a 200 with a declared length of
     * zero, give null. Exceptions are printed and rethrown, and the input stream and connection
     * are closed in every case.
     */
    public static byte[] httpRequest(String url, String method, byte[] body) throws Exception {
        HttpConnection conn = null;
        DataInputStream connIn = null;
        byte[] result;
        try {
            conn = (HttpConnection) ConnectionFactory.createConnection(url, 3);
            conn.setRequestMethod(method);
            if ("POST".equals(method)) {
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            }
            conn.setRequestProperty("com.jalrorel.game.artofwar2ol.Connection", "close");
            // The body, if any, is sent before the response code is read.
            if (body != null) {
                DataOutputStream dos = conn.openOutputStream();
                dos.write(body);
                dos.close();
            }
            if (conn.getResponseCode() == 200) {
                int length = (int) conn.getLength();
                connIn = conn.openInputStream();
                // A negative length means the size is unknown, so bytes are read one at a time
                // until end of stream.
                if (length < 0) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream baos = new DataOutputStream(bos);
                    while (true) {
                        int b = connIn.read();
                        if (b < 0) break;
                        baos.write(b);
                    }
                    result = bos.toByteArray();
                } else {
                    if (length > 0) {
                        result = new byte[length];
                        // readFully throws if the stream ends before the declared length.
                        connIn.readFully(result);
                    } else {
                        result = null;
                    }
                }
            } else {
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (connIn != null) connIn.close();
            if (conn != null) conn.close();
        }
        return result;
    }

    /**
     * Repeats httpRequest until it returns non-null, at most maxTries times, sleeping 700 ms after
     * each exception or null result; with 5 tries that is up to 3.5 s of waiting. Returns null
     * when every attempt fails.
     */
    private static byte[] httpRequestWithRetry(String url, String method, byte[] body, int maxTries) {
        byte[] result = null;
        int tries = 0;
        while (tries < maxTries) {
            try {
                result = httpRequest(url, method, body);
                if (result != null) break;
            } catch (Exception e) {
                e.printStackTrace();
            }
            sleep(700L);
            ++tries;
        }
        return result;
    }

    /**
     * The array is sized by counting delimiters, then parts are peeled off from the end with
     * lastIndexOf. "a||b" split on '|' gives {"a", "", "b"}, a trailing delimiter gives an empty
     * last part, and text without the delimiter gives one element.
     */
    public static String[] split(String text, char delimiter) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == delimiter) count++;
        }
        String[] parts = new String[count];
        String remaining = text;
        for (int i = --count; i > 0; i--) {
            parts[i] = remaining.substring(remaining.lastIndexOf(delimiter) + 1);
            remaining = remaining.substring(0, remaining.lastIndexOf(delimiter));
        }
        parts[0] = remaining;
        return parts;
    }

    /**
     * Every element must be a String, otherwise the cast throws.
     */
    public static String[] toArray(Vector vec) {
        String[] arr = new String[vec.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (String) vec.elementAt(i);
        }
        return arr;
    }

    /**
     * Maps '0'-'9' to 0-9 and letters from 'A' or 'a' upward to 10 and above; any other character
     * counts as 0.
     */
    private static int hexDigitValue(int ch) {
        if (ch >= 48 && ch <= 57) return ch - 48;
        if (ch >= 65 && ch <= 90) return ch - 65 + 10;
        if (ch >= 97 && ch <= 122) return ch - 97 + 10;
        return 0;
    }

    /**
     * Returns the seed from BattleSimulator.getSeed, altered according to the stored key and the
     * application property named by MIDLET_JAR_URL_KEY.
     */
    static int verifyKey(String key, int xorKey) {
        int seed = BattleSimulator.getSeed();
        String stored = (String) AppConfig.cache.get(key);
        // Without a stored entry the seed is negated and cached under the property key name.
        if (stored == null) {
            seed = -seed;
            AppConfig.cache.put(new String(BattleSimulator.MIDLET_JAR_URL_KEY), "" + seed);
        } else {
            try {
                String propKey = new String(BattleSimulator.MIDLET_JAR_URL_KEY);
                String currentProp = AppConfig.source.getProperty(propKey);
                // The stored hex, XORed with xorKey, gives a pattern; a pattern equal to
                // FILE_URL_PREFIX leaves the seed untouched and caches nothing.
                String pattern = new String(hexToBytes(stored, xorKey, false));
                boolean matched = pattern.equals(new String(BattleSimulator.FILE_URL_PREFIX));
                if (!matched) {
                    // Only a property starting with HTTP_URL_PREFIX is checked: the prefix is
                    // removed, the first '/'-separated segment is kept, and any '$'-separated part
                    // of the pattern found in it sets matched. Pattern "a$b" matches segment "xby"
                    // through "b".
                    if (currentProp.startsWith(new String(BattleSimulator.HTTP_URL_PREFIX)) &&
                            currentProp.startsWith(new String(BattleSimulator.HTTP_URL_PREFIX))) {
                        if (currentProp.startsWith(new String(BattleSimulator.HTTP_URL_PREFIX))) {
                            currentProp = currentProp.substring(BattleSimulator.HTTP_URL_PREFIX.length);
                        }
                        if (currentProp.startsWith(new String(BattleSimulator.HTTPS_URL_PREFIX))) {
                            currentProp = currentProp.substring(BattleSimulator.HTTPS_URL_PREFIX.length);
                        }
                        String[] suffixes = split(currentProp, '/');
                        String[] wildcards = split(pattern, '$');
                        for (int i = 0; i < wildcards.length; i++) {
                            if (suffixes[0].indexOf(wildcards[i]) >= 0) {
                                matched = true;
                                break;
                            }
                        }
                    }
                    // Counts positions where the property character ANDed with the key character,
                    // cycling through the key, is zero.
                    byte[] result = new byte[currentProp.length()];
                    int propIdx = 0;
                    int zeroCount = 0;
                    for (int i = 0; i < result.length; i++) {
                        if (propIdx >= propKey.length()) propIdx = 0;
                        result[i] = (byte) (propKey.charAt(propIdx) & currentProp.charAt(i));
                        if (result[i] == 0) zeroCount++;
                        propIdx++;
                    }
                    // When matched, seed becomes -(key length × zero count) - seed; the result is
                    // cached under the key name either way. A missing property or other error
                    // returns the seed unchanged.
                    if (matched) {
                        seed = -(propKey.length() * zeroCount) - seed;
                    }
                    AppConfig.cache.put(propKey, "" + seed);
                }
            } catch (Exception e) {}
        }
        return seed;
    }

    public static final DataInputStream openBuffered(InputStream stream) {
        if (AppConfig.getBoolean("BUFRD", false)) {
            // The whole stream is copied into memory and parsed from that copy; otherwise the
            // stream is wrapped directly.
            return new DataInputStream(new ByteArrayInputStream(readAll(stream)));
        }
        return new DataInputStream(stream);
    }

    public static String getNonBlank(String key) {
        String value = getValue(key);
        // Empty or whitespace-only values become null, so "  " reads as unset; other values are
        // returned untrimmed.
        return (value != null && value.trim().length() < 1) ? null : value;
    }

    public static void loadConfig() {
        // Loads plain keys from the resource, stopping before the first temporary key; the encoded
        // pairs merged next override keys of the same name.
        loadProperties("", true, true);
        loadEncrypted(AppConfig.cache);
        AppConfig.mode = AppConfig.getInt(keyCount, 0);
        AppConfig.gameId = AppConfig.getValue("GAME_ID");
        AppConfig.providerId = AppConfig.getValue("PROV_ID");
        AppConfig.languageId = AppConfig.getValue("LANG_ID");
        AppConfig.productId = AppConfig.getValue("PROD_ID");
        AppConfig.getValue("PORT_ID");
        AppConfig.sandboxMode = AppConfig.getBoolean("", false);
        AppConfig.channelId = AppConfig.getValue("");
        // deviceId comes from the hex setting IAID; a missing setting leaves it null.
        AppConfig.deviceId = getDeviceId("IAID");
    }

    public static final void initVersion() {
        // An application property, when present, replaces version before versionCode and
        // versionLabel are derived.
        String override = AppConfig.source.getProperty(new String(new byte[]{}));
        if (override != null) {
            AppConfig.version = override;
        }
        try {
            // Major stays as is and minor and patch are padded to two digits: "1.2.3" gives
            // "1"+"02"+"03", parsed as 10203. Fewer than three parts or non-digits leave
            // versionCode unchanged.
            String[] parts = split(AppConfig.version, '.');
            AppConfig.versionCode = Integer.parseInt(
                    parts[0] + pad(parts[1], '0', 2, true) + pad(parts[2], '0', 2, true));
        } catch (Exception e) {}
        AppConfig.versionLabel = AppConfig.version;
        // The provider id appears only if loadConfig already set it, giving for example "1.0.0
        // (X)".
        if (AppConfig.providerId != null) {
            AppConfig.versionLabel = AppConfig.versionLabel + " (" + AppConfig.providerId + ")";
        }
    }

    /**
     * Returns false for null. It frees memory, hands the URL to aow2ol.openUrl, then waits 10 ms
     * on success or 500 ms on failure; an exception also counts as false.
     */
    public static boolean checkUrl(String url) {
        boolean result;
        if (url == null) {
            result = false;
        } else {
            gcAndPause();
            try {
                result = aow2ol.openUrl(url);
                sleep(result ? 10L : 500L);
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Copies in 1 KB chunks until end of stream; an IOException stops copying and returns what was
     * read so far. The stream is not closed here.
     */
    private static byte[] readAll(InputStream stream) {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int bytesRead;
            while ((bytesRead = stream.read(buf)) != -1) {
                bos.write(buf, 0, bytesRead);
            }
        } catch (IOException e) {}
        return bos.toByteArray();
    }

    /**
     * Returns null while source is unset, so callers must handle null.
     */
    public static InputStream openResource(String path) {
        if (AppConfig.source != null) {
            return ResourceLoader.open(path);
        }
        return null;
    }

    /**
     * Runs the collector and then sleeps 30 ms.
     */
    public static void gcAndPause() {
        System.gc();
        sleep(30L);
    }

    /**
     * Opens an existing store without creating it and wraps record 1 in a stream; any failure
     * returns null. The store is closed before returning, its bytes already read.
     */
    public static final DataInputStream openEncrypted(String storeName) {
        DataInputStream din = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.open(storeName, false);
            byte[] data = rs.readRecord(1);
            din = new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {}
        disposeQuietly(rs);
        return din;
    }

    /**
     * Any Throwable from the lookup, such as a restricted property, gives null.
     */
    private static String getSystemProperty() {
        String result = null;
        try {
            result = System.getProperty(new String(systemPropertyKey));
        } catch (Throwable e) {
            result = null;
        }
        return result;
    }

    private static String getDeviceId(String key) {
        String result = null;
        try {
            // The hex value is XORed with 171 and given a length header before UTF decoding; a
            // missing setting throws inside and gives null.
            result = decodeUtf(hexToBytes(getValue(key), 171, false), false);
        } catch (Exception e) {}
        return result;
    }

    // Each output byte is XORed with the previous input byte (seeded with 49).
    private static byte[] decodeXor(String encoded) {
        // The string is first turned into bytes by ByteCodec.decode; each result byte uses the
        // previous encoded byte, so {50, 52} gives {49^50, 50^52} = {3, 6}.
        byte[] raw = ByteCodec.decode(encoded);
        byte[] result = new byte[raw.length];
        byte prev = 49;
        for (int i = 0; i < raw.length; i++) {
            result[i] = (byte) (prev ^ raw[i]);
            prev = raw[i];
        }
        return result;
    }

    /**
     * The hex is XORed with GameCanvas.layoutOffset and given a length header, then read as one
     * UTF string. An unreadable string gives null, as does one with fewer than eight '|'-separated
     * fields; a null argument throws from hexToBytes, which init catches.
     */
    private static String[] parseServerInfo(String hexData) {
        byte[] raw = hexToBytes(hexData, GameCanvas.layoutOffset, true);
        ByteArrayInputStream bin = new ByteArrayInputStream(raw);
        DataInputStream din = new DataInputStream(bin);
        String data;
        try {
            data = din.readUTF();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                din.close();
                bin.close();
            } catch (Exception e) {}
        }
        return split(data, '|').length > 7 ? parseServerList(data) : null;
    }

    /**
     * Result slots: 0 is field 0, 1 is a message starting from field 1, 2 and 3 a name and value,
     * and 4 and 5 take fields 5 and 6 with an operator, or slot 4 takes field 7 without one.
     */
    private static String[] parseServerList(String data) {
        String[] parts = split(data, '|');
        String[] result = new String[6];
        result[0] = parts[0];
        result[1] = parts[1];
        if (AppConfig.hasOperator) {
            result[4] = parts[5];
            result[5] = parts[6];
        } else {
            result[4] = parts[7];
        }
        // With exactly ten fields the entry is chosen by msisdn: fields 8, 3, 4 and 9 are ';'
        // lists of prefixes, names, values and suffixes in the same order. With msisdn "3456" and
        // prefixes "12;34" the second entry is used; a missing msisdn or no match gives null.
        if (parts.length == 10) {
            String msisdn = AppConfig.msisdn;
            if (msisdn == null) {
                return null;
            }
            if (msisdn.startsWith("+")) {
                msisdn = msisdn.substring(1);
            }
            String[] names = split(parts[3], ';');
            String[] values = split(parts[4], ';');
            String[] prefixes = split(parts[8], ';');
            String[] suffixes = split(parts[9], ';');
            for (int i = 0; i < prefixes.length; i++) {
                if (msisdn.startsWith(prefixes[i])) {
                    // The message gains the name and its suffix, as in base + "N (S).", plus field
                    // 2 in operator mode.
                    result[1] = result[1] + names[i] + " (" + suffixes[i] + ").";
                    if (AppConfig.hasOperator) {
                        result[1] = result[1] + " " + parts[2];
                    }
                    result[2] = names[i];
                    result[3] = values[i];
                    return result;
                }
            }
            return null;
        }
        // Without ten fields, operator mode copies fields 3 and 4 straight into name and value;
        // otherwise slots 2, 3 and 5 stay null.
        if (AppConfig.hasOperator) {
            result[1] = result[1] + " " + parts[2];
            result[2] = parts[3];
            result[3] = parts[4];
        }
        return result;
    }

    static {
        // Defaults: remoteId -1 marks server data as not yet fetched, versionLabel starts equal to
        // version, and the random generator is seeded from the clock at class load.
        source = null;
        emptyBytes = new byte[]{};
        mode = 0;
        msisdn = null;
        version = "1.0.0";
        versionLabel = version;
        versionCode = 0;
        storeUrl = null;
        serviceUrl = null;
        supportUrl = null;
        hasOperator = false;
        serverInfo = null;
        emptyPayload = new byte[]{};
        remoteId = -1;
        primaryServer = null;
        secondaryServer = null;
        gameId = null;
        providerId = null;
        languageId = null;
        productId = null;
        channelId = null;
        sandboxMode = false;
        limitHigh = 100;
        limitLow = 50;
        socialUrls = new String[]{null, null, null};
        socialImages = new Sprite[]{null, null, null};
        socialLayouts = new int[][]{null, null, null};
        socialLabels = new String[]{null, null, null};
        socialOffsets = new int[][]{null, null, null};
        socialEnabled = false;
        deviceId = null;
        keyPrefixBytes = new byte[]{};
        keyPrefix = new String(keyPrefixBytes);
        String uidKey = keyPrefix + "uid";
        keyMsisdn = keyPrefix + "";
        keyOperator = keyPrefix + "";
        String spareKey = keyPrefix + "";
        keyBuild = keyPrefix + "";
        keyCount = keyPrefix + "";
        session = null;
        thresholds = new int[]{50, 100, 300};
        defaultPayload = new byte[]{};
        fallbackPayload = new byte[]{};
        jadPrefix = "JADPRP-";
        cache = new Hashtable();
        byte[] spareBytes1 = {};
        byte[] spareBytes2 = {};
        urlPrefix = new byte[]{};
        random = new Random(System.currentTimeMillis());
        systemPropertyKey = new byte[]{};
    }
}
