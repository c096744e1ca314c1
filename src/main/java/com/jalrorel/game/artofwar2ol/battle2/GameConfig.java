/*
 * Static helpers that hold the game's configuration and carry its text, storage and network
 * utilities. A shared Hashtable cache is filled by loadSettings from a bundled key/value resource,
 * with stored pairs layered on top. loadConfig and initVersion then derive carrier, market,
 * social, offer and version fields from that cache and from application properties, which are read
 * through the platform object given to setPlatform. rebuildCache moves numbered text lines from
 * the cache into ScrollableText tables. fetchServerInfo requests offers over HTTP with retries,
 * and parseOffers decodes a hex-encoded offer record into a six-slot array.
 */
package com.jalrorel.game.artofwar2ol.battle2;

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

public final class GameConfig {
    /**
     * Application property lookups in getString, loadStored, initVersion and loadConfig go through
     * this object, and openResource returns null while it is still null.
     */
    protected static aow2ol platform = null;
    public static final byte[] emptyBytes = new byte[0];

    /**
     * Filled by loadSettings from the key in portKey and sent as one of the values in the
     * fetchServerInfo request.
     */
    public static int portalId = 0;
    /**
     * Read in loadConfig only when hasCarrier is set, with one leading '+' removed; parseOffers
     * matches its start against operator prefixes.
     */
    public static String phoneNumber = null;
    public static String version = "1.0.0";
    public static String versionLabel = version;
    /**
     * Built by initVersion from the dotted version; it stays 0 if the version has fewer than three
     * numeric parts.
     */
    public static int versionCode;
    public static String marketUrl = null;
    public static String extraUrl = null;
    public static String secondaryUrl = null;
    /**
     * Set by loadConfig from a configured count above zero; it decides which offer fields
     * parseOffers keeps and whether it appends extra text.
     */
    public static boolean hasCarrier = false;
    /**
     * Six-slot array from parseOffers, or null when the record can't be decoded, has too few
     * fields or no operator prefix matches.
     */
    public static String[] offerList = null;

    /**
     * Passed to readUtfBytes with inPlace true, so its first two bytes must already hold the
     * big-endian length of the text that follows.
     */
    private static final byte[] requestTemplate = new byte[0];
    /**
     * -1 means no reply has been read yet; fetchServerInfo sets it from the fourth field of the
     * first endpoint's reply.
     */
    public static int pollInterval = -1;
    /**
     * Each holds {null, field 2, field 0, field 1} of one endpoint's '|' separated reply, or null
     * if that endpoint gave nothing usable.
     */
    public static String[] primaryOffer = null;
    public static String[] secondaryOffer = null;

    public static String gameId = null;
    public static String providerId = null;
    public static String languageId = null;
    public static String productId = null;
    public static String countryCode = null;
    public static boolean debugMode = false;

    public static int maxEntries = 100;
    public static int minEntries = 50;

    /**
     * Parallel arrays with one slot per social link, filled by loadConfig only for slots whose
     * flag character is '1'.
     */
    public static final String[] socialUrls = new String[] { null, null, null };
    public static final Sprite[] socialIcons = new Sprite[] { null, null, null };
    public static final int[][] socialLayouts = new int[][] { null, null, null };
    public static final String[] socialIds = new String[] { null, null, null };
    public static final int[][] socialBounds = new int[][] { null, null, null };
    /**
     * Set once any enabled social slot has a URL.
     */
    public static boolean socialEnabled = false;

    public static String advertisingId = null;

    private static final byte[] keyPrefixBytes = new byte[0];
    private static final String keyPrefix = new String(keyPrefixBytes);

    public static final String uidKey = keyPrefix + "";
    public static final String tokenKey = keyPrefix + "";
    public static final String nameKey = keyPrefix + "";
    public static final String portKey = keyPrefix + "";
    /**
     * While this is non-null, fetchServerInfo does nothing.
     */
    public static BillingManager store = null;

    protected static final int[] cacheSizes = { 50, 100, 300 };

    /**
     * The lower bound is included: randomInt(2, 5) sets upper to 6, takes a value mod 4 (0 to 3)
     * and adds 2, giving 2 to 5; when maxInclusive is below the first argument the result is
     * always that first argument.
     */
    public static int randomInt(int minExclusive, int maxInclusive) {
        int upper = maxInclusive + 1;
        if (upper <= minExclusive) {
            upper = minExclusive + 1;
        }
        return Math.abs(random.nextInt()) % (upper - minExclusive) + minExclusive;
    }

    /**
     * Returns the default when the key is missing or its value does not parse as a decimal int.
     */
    public static int getInt(String key, int defaultValue) {
        String raw = getString(key);
        if (raw != null) {
            try {
                defaultValue = Integer.parseInt(raw);
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }

    protected static final byte[] emptyData = new byte[0];
    protected static final byte[] cachedData = new byte[0];

    /**
     * In UTF mode one length-prefixed string is read; otherwise bytes become chars one by one up
     * to a '\r', and any exception, including end of stream, ends the line with whatever was
     * gathered.
     */
    public static final String readLine(DataInputStream in, boolean asUtf) throws IOException {
        String result;
        if (asUtf) {
            result = in.readUTF();
        } else {
            StringBuffer buf = new StringBuffer();
            try {
                while (true) {
                    byte ch = in.readByte();
                    if (ch == '\r') {
                        break;
                    }
                    buf.append((char) ch);
                }
                // Consumes the byte after '\r', so lines are expected to end with a two-byte pair.
                in.readByte();
            } catch (Exception e) {
            }
            // An empty line comes back as null, so the caller loops that stop on null also stop at
            // a blank line, not only at the end of the stream.
            result = buf.length() > 0 ? buf.toString() : null;
        }
        return result;
    }

    // Values starting with this prefix are looked up as application properties
    private static String jadPrefix = "JADPRP-";
    /**
     * Shared key/value store for all config lookups; loadProperties, loadStored and putString
     * write it, and rebuildCache removes the text lines it moves out.
     */
    public static final Hashtable cache = new Hashtable();
    /**
     * loadConfig treats URLs that start with this prefix, or with "market:", as direct links.
     */
    public static byte[] marketPrefix = new byte[0];

    /**
     * A value such as "JADPRP- Foo " is replaced by the application property named "Foo" after
     * trimming; if that lookup throws, the result is null rather than the raw value.
     */
    public static String getString(String key) {
        String value = (String) cache.get(key);
        if (value != null && value.startsWith(jadPrefix)) {
            try {
                value = platform.getProperty(value.substring(jadPrefix.length()).trim());
            } catch (Throwable t) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Only adds characters and never truncates: pad("3", '0', 2, true) gives "03", and a string
     * already at or over padLength is returned as is.
     */
    private static String pad(String s, char padChar, int padLength, boolean leftPad) {
        String result;
        try {
            int needed = padLength - s.length();
            result = s;
            for (int i = 0; i < needed; i++) {
                if (leftPad) {
                    result = padChar + result;
                } else {
                    result = result + padChar;
                }
            }
        } catch (Exception e) {
            result = s;
        }
        return result;
    }

    /**
     * Each pass searches again from the start of the already changed text, so replaced text is
     * searched too: replaceAll("aaa", "aa", "a") first gives "aa", then "a"; a null replace
     * removes every match.
     */
    public static String replaceAll(String src, String find, String replace) {
        String result;
        if (src == null) {
            result = null;
        } else if (find == null) {
            result = src;
        } else {
            if (replace == null) {
                replace = "";
            }
            result = src;
            try {
                int idx;
                while ((idx = result.indexOf(find)) >= 0) {
                    result = result.substring(0, idx) + replace + result.substring(idx + find.length());
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Pairs are applied in order, so a later pair sees the output of earlier ones; replacements
     * must have at least as many entries as searches.
     */
    public static String replaceEach(String src, String[] searches, String[] replacements) {
        String result = src;
        for (int i = 0; i < searches.length; i++) {
            result = replaceAll(result, searches[i], replacements[i]);
        }
        return result;
    }

    /**
     * Null input gives "" while malformed UTF gives null; with inPlace false a two-byte big-endian
     * length is put in front so readUTF consumes the whole array, which limits the data to 65535
     * bytes.
     */
    public static String readUtfBytes(byte[] data, boolean inPlace) {
        String result;
        if (data == null) {
            result = "";
        } else {
            byte[] buf;
            if (!inPlace) {
                int len = data.length;
                buf = new byte[data.length + 2];
                buf[0] = (byte) (len >> 8 & 0xFF);
                buf[1] = (byte) (len & 0xFF);
                System.arraycopy(data, 0, buf, 2, data.length);
            } else {
                buf = data;
            }
            result = null;
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                result = dis.readUTF();
            } catch (IOException e) {
            }
        }
        return result;
    }

    /**
     * Splits text into lines whose renderer width stays within maxWidth, breaking at spaces and at
     * '&', which is turned into a newline first; a maxWidth of zero or less gives an empty Vector,
     * and an exception returns the lines built so far.
     */
    public static Vector wrapText(int maxWidth, String text, TextRenderer renderer) {
        final char[] breakChars = new char[] {};
        text = text.replace('&', '\n');
        Vector result = new Vector();
        if (maxWidth > 0) {
            try {
                // lastPos marks the last accepted break and firstChar the start of the current
                // line; reopenCount is 1 only right after a word was cut by width.
                int lastPos = -1;
                int reopenCount = 0;
                do {
                    int firstChar;
                    // After a normal break the space or newline at lastPos is skipped; after a cut
                    // the next line starts at lastPos itself, and lastPos is moved back one so the
                    // next search begins there.
                    if (reopenCount == 0) {
                        reopenCount = 0;
                        firstChar = lastPos + 1;
                    } else {
                        reopenCount = 0;
                        firstChar = lastPos--;
                    }
                    do {
                        // The line grows one word at a time up to the nearer of the next space or
                        // newline, and is measured with that word included.
                        int nextSpace = text.indexOf(" ", lastPos + 1);
                        if (nextSpace == -1) {
                            nextSpace = text.length();
                        }
                        int nextNewline = text.indexOf("\n", lastPos + 1);
                        if (nextNewline == -1) {
                            nextNewline = text.length();
                        }
                        int boundary = nextNewline < nextSpace ? nextNewline : nextSpace;
                        // If some break was already accepted, the line ends at it; only when the
                        // first word alone is too wide is that word cut by width below.
                        if (renderer.measure(text.substring(firstChar, boundary)) > maxWidth) {
                            if (lastPos < firstChar) {
                                int k;
                                // k stops at the first prefix length whose width reaches maxWidth;
                                // if 4 characters fit and 5 do not, k is 5 and the cut keeps 4
                                // characters.
                                for (k = 0; firstChar + k < text.length() && renderer.measure(text.substring(firstChar, firstChar + k)) < maxWidth; k++) {
                                }
                                String segment = text.substring(firstChar, firstChar + k - 1);
                                for (int j = k - 1; j > 0; j--) {
                                    for (int m = 0; m < breakChars.length; m++) {
                                        if (segment.charAt(j - 1) == breakChars[m]) {
                                            for (int n = 1; n < 5 && j - 1 - n > -1; n++) {
                                                char extra = segment.charAt(j - 1 - n);
                                            }
                                            k = j + 1;
                                            j = 0;
                                            break;
                                        }
                                    }
                                }
                                // A letter wider than the line still takes a line of its own.
                                lastPos = Math.max(k - 1, 1) + firstChar;
                                reopenCount = 1;
                            }
                            break;
                        }
                        // A newline forces the end of the line there, and the newline itself is
                        // left out of both lines.
                        if (boundary == nextNewline) {
                            lastPos = boundary;
                            break;
                        }
                        if (boundary == text.length()) {
                            lastPos = boundary;
                            break;
                        }
                        lastPos = boundary;
                    } while (true);
                    // If the character five before the break is ScrollableText.openChar, the line
                    // is shortened to end just before it.
                    int bracketPos = lastPos - 5;
                    if (bracketPos > firstChar && text.charAt(bracketPos) == ScrollableText.openChar) {
                        lastPos = bracketPos;
                    }
                    // The outer loop ends once lastPos reaches the end of the text.
                    result.addElement(text.substring(firstChar, lastPos));
                } while (lastPos < text.length());
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Seeded from the clock when the class loads, so sequences differ between runs.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Bytes holding the name of the system property that readSystemProperty reads.
     */
    private static byte[] phoneProperty = new byte[0];

    /**
     * Reads values that loadSettings put into the cache, so it is meant to run after loadSettings
     * has filled it.
     */
    public static void loadConfig() {
        hasCarrier = getInt(new String(new byte[] {}), 0) > 0;
        if (hasCarrier) {
            phoneNumber = readSystemProperty();
            if (phoneNumber != null && phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }
        }
        if (getBoolean(new String(new byte[] {}), false)) {
            marketUrl = getNonEmptyString("");
            // A URL without a direct-link prefix is stored back with jadPrefix, so the next read
            // treats the configured value as the name of an application property and returns that
            // property instead.
            if (marketUrl != null && !marketUrl.startsWith(new String(marketPrefix)) && !marketUrl.startsWith("market:")) {
                putString("", jadPrefix + marketUrl);
                marketUrl = getNonEmptyString("");
            }
            secondaryUrl = getNonEmptyString("");
            if (secondaryUrl != null && !secondaryUrl.startsWith(new String(marketPrefix)) && !secondaryUrl.startsWith("market:")) {
                putString("", jadPrefix + secondaryUrl);
                secondaryUrl = getNonEmptyString("");
            }
            extraUrl = getNonEmptyString(new String(new byte[] {}));
            // One flag character per social slot; a string shorter than three characters makes
            // charAt throw for the missing slots, which is caught per slot and leaves them empty.
            String socialConfig = getString("SOCSL");
            int i;
            if (socialConfig != null) {
                for (i = 0; i < socialUrls.length; i++) {
                    try {
                        if (socialConfig.charAt(i) == '1') {
                            socialIcons[i] = Sprite.load("/soci" + i);
                            socialUrls[i] = getString("SOCSLURL" + i);
                            socialIds[i] = getNonEmptyString(i + "");
                            if (socialUrls[i] != null) {
                                socialEnabled = true;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        try {
            // If parseOffers throws, offerList keeps its previous value.
            offerList = parseOffers(getNonEmptyString(new String(new byte[] {})));
        } catch (Exception e) {
        }
        // When gmgPlayerX is 1, a settings file of "field: value" lines and then properties decide
        // marketUrl, replacing whatever was set above.
        if (getInt("gmgPlayerX", 0) == 1) {
            String gmgUrl = "";
            boolean gmgOn = false;
            try {
                DataInputStream reader = new DataInputStream(openResource("/GMG/GMG_settings.txt"));
                try {
                    for (;;) {
                        String line = readLine(reader, false);
                        if (line == null) {
                            break;
                        }
                        int colon = line.indexOf(':');
                        if (colon > -1) {
                            String field = line.substring(0, colon);
                            if (field.equals("")) {
                                // colon + 2 skips the colon and the single space expected after
                                // it.
                                String val = line.substring(colon + 2, line.length());
                                if (val.equals("Off")) {
                                    gmgOn = false;
                                } else if (val.equals("")) {
                                    gmgOn = true;
                                }
                            }
                            if (field.equals("")) {
                                gmgUrl = line.substring(colon + 2, line.length());
                            }
                        }
                    }
                } catch (EOFException e) {
                }
                reader.close();
            } catch (Exception e) {
            }
            // The application property is tried first and the system property only when it is
            // missing; "Off" switches the feature off.
            String prop = platform.getProperty("");
            if (prop == null) {
                prop = System.getProperty("");
            }
            if (prop != null) {
                if (prop.equals("Off")) {
                    gmgOn = false;
                } else if (prop.equals("")) {
                    String urlProp = platform.getProperty("");
                    if (urlProp == null) {
                        urlProp = System.getProperty("");
                    }
                    if (urlProp != null) {
                        gmgUrl = urlProp;
                        gmgOn = true;
                    }
                }
            }
            // marketUrl is only kept when the feature ends up on and a non-empty URL was found;
            // otherwise it becomes null.
            marketUrl = gmgOn ? (gmgUrl.length() > 0 ? gmgUrl : null) : null;
        }
    }

    /**
     * Does nothing while store is set or the SMPE flag is false, and sends requests only while an
     * offer or the poll interval is missing, so a later call retries only after a failure; timeout
     * is only written into the request text.
     */
    public static final void fetchServerInfo(int timeout) {
        if (store == null && getBoolean("SMPE", true)) {
            if (primaryOffer == null || secondaryOffer == null || pollInterval == -1) {
                String phone = phoneNumber;
                // The template is decoded once, filled with the game, portal, phone, timeout,
                // country and language values, then given each endpoint in turn.
                String template = readUtfBytes(requestTemplate, true);
                String filled = replaceEach(
                    template,
                    new String[] { "", "", "", "", "", "", "", "" },
                    new String[] {
                        gameId, portalId + "", phone, "",
                        timeout + "", countryCode,
                        getString(""), languageId
                    }
                );
                String[] endpoints = new String[] { "", "" };
                String[][] offers = new String[endpoints.length][];
                for (int i = 0; i < endpoints.length; i++) {
                    try {
                        // Each endpoint gets up to five attempts; a null result makes the
                        // ByteArrayInputStream constructor throw, which is caught and leaves that
                        // endpoint's entry null.
                        DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(
                                httpRequestWithRetry(
                                    replaceAll(filled, "", endpoints[i]),
                                    "GET", null, 5
                                )
                            )
                        );
                        String response = dis.readUTF();
                        closeQuietly(dis);
                        String[] parts = split(response, '|');
                        // A reply "a|b|c|30" becomes {null, "c", "a", "b"} and, for the first
                        // endpoint, a poll interval of 30.
                        offers[i] = new String[] { null, parts[2], parts[0], parts[1] };
                        if (i == 0) {
                            // A non-numeric fourth field throws after the offer is stored, so the
                            // offer is kept while pollInterval stays -1.
                            pollInterval = Integer.parseInt(parts[3]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                primaryOffer = offers[0];
                secondaryOffer = offers[1];
            }
            collectGarbage();
        }
    }

    /**
     * Waits at least 3 ms; an interruption just ends the wait early.
     */
    public static void pause(long millis) {
        if (millis < 3L) {
            millis = 3L;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Only flushes and does not close; any flush error is ignored.
     */
    public static final void releaseQuietly(FlushableOutput out) {
        if (out != null) {
            try {
                out.flush();
            } catch (Exception e) {
            }
        }
    }

    public static final void releaseRecordStore(RecordStore store) {
        if (store != null) {
            try {
                store.close();
            } catch (Exception e) {
            }
        }
    }

    public static void setPlatform(aow2ol midlet) {
        platform = midlet;
    }

    /**
     * Loads only the T?_ keys from the resource, then for each text table takes the lines whose
     * keys are built from the table index and a running number, in order, until the first missing
     * number.
     */
    public static void rebuildCache(GameLoop loop) {
        loadProperties("", true, false);
        System.gc();
        pause(10L);
        Vector lines = new Vector((int) 200);
        int idx = 0;
        while (idx < ScrollableText.texts.length) {
            int cacheIdx = 0;
            for (;;) {
                String key = "" + idx + "_" + cacheIdx;
                Object val = cache.get(key);
                if (val == null) {
                    // A "!" entry closes each table, so a table with lines v0 and v1 becomes {v0,
                    // v1, "!"}.
                    lines.addElement("!");
                    if (idx == 2) {
                        // Table 2 is padded with "!" until it holds at least 21 entries.
                        while (lines.size() <= 20) {
                            lines.addElement("!");
                        }
                    }
                    ScrollableText.texts[idx] = toStringArray(lines);
                    lines.removeAllElements();
                    // Memory is reclaimed between tables because moved lines are removed from the
                    // cache as they are copied.
                    System.gc();
                    pause(10L);
                    idx++;
                    break;
                }
                cache.remove(key);
                lines.addElement(val);
                cacheIdx++;
            }
        }
        TextRenderer.offsets[TextRenderer.labelIndex] = ScrollableText.checkKey(platform, cache, new String(TextRenderer.textData[TextRenderer.labelIndex]), loop.textWidthBase);
        collectGarbage();
    }

    public static final void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static final void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hashtable rejects null keys and values, so a null argument throws NullPointerException.
     */
    public static void putString(String key, String value) {
        cache.put(key, value);
    }

    /**
     * Reads "key: value" lines; a key whose first character is 'T' and third is '_' counts as
     * prefixed, for example "T1_A", and keys must be at least three characters long, since a
     * shorter one throws out of this method after the stream is closed.
     */
    private static void loadProperties(String path, boolean useUtf, boolean skipPrefixed) {
        DataInputStream stream = bufferedInput(openResource(path));
        // On the first load a single entry keyed by the platform object itself is added.
        if (cache.size() == 0) {
            cache.put(platform, new String(TextRenderer.labelData[TextRenderer.idxDismiss]));
        }
        if (stream != null) {
            try {
                for (;;) {
                    String line = readLine(stream, useUtf);
                    if (line == null) {
                        break;
                    }
                    int colon = line.indexOf(':');
                    if (colon > -1) {
                        String key = line.substring(0, colon);
                        String val = line.substring(colon + 2, line.length());
                        boolean prefixed;
                        if (key.charAt(0) == 'T' && key.charAt(2) == '_') {
                            prefixed = true;
                        } else {
                            prefixed = false;
                        }
                        if (skipPrefixed) {
                            if (prefixed) {
                                // In this mode loading stops at the first prefixed key, so all
                                // unprefixed keys must come before any prefixed key in the
                                // resource.
                                break;
                            }
                        } else if (!prefixed) {
                            continue;
                        }
                        cache.put(key, val);
                    }
                }
            } catch (EOFException e) {
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                closeQuietly((InputStream) stream);
            }
        }
    }

    /**
     * Reads UTF key/value pairs from a stored, decoded property until the data runs out and puts
     * them into table, so they override resource values with the same key; any error ends the load
     * silently.
     */
    private static void loadStored(Hashtable table) {
        try {
            String raw = platform.getProperty(new String(keyPrefixBytes) + new String(new byte[] {}));
            if (raw != null) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decodeXorBytes(raw)));
                try {
                    for (;;) {
                        table.put(dis.readUTF(), dis.readUTF());
                    }
                } catch (Exception ex) {
                }
                closeQuietly(dis);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only "1", "true" and "TRUE" count as true; any other present value is false, and the default
     * applies only when the key is missing.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String raw = getString(key);
        return raw == null ? defaultValue : ("1".equals(raw) || "true".equals(raw) || "TRUE".equals(raw));
    }

    /**
     * The old store is deleted first so record 1, which openRecordStream reads, holds only the new
     * data; null data just deletes and still reports success.
     */
    public static final boolean saveRecord(String recordName, byte[] data) {
        try {
            RecordStore.delete(recordName);
        } catch (Exception e) {
        }
        boolean success;
        if (data != null) {
            RecordStore store = null;
            try {
                store = RecordStore.open(recordName, true);
                store.addRecord(data, 0, data.length);
                success = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                success = false;
            }
            releaseRecordStore(store);
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Two hex digits make one byte, which is XOR-ed with xor: "4142" with xor 0 and withLength
     * gives {0, 2, 0x41, 0x42}, ready for readUTF; an odd-length string throws on its last digit.
     */
    public static byte[] decodeHex(String hex, int xor, boolean withLength) {
        int len = hex.length() >> 1;
        int offset = withLength ? 2 : 0;
        byte[] out = new byte[len + offset];
        if (withLength) {
            out[0] = (byte) ((65280 & len) >> 8);
            out[1] = (byte) (len & 255);
        }
        int i = 0;
        while (i < hex.length()) {
            out[offset] = (byte) ((hexDigitValue(hex.charAt(i)) << 4 & 240 | hexDigitValue(hex.charAt(i + 1)) & 15) ^ xor);
            i += 2;
            offset++;
        }
        return out;
    }

    /**
     * A non-200 response, or a zero Content-Length, gives null; an unknown length (-1) is read
     * byte by byte until end of stream. Errors are printed and rethrown after the stream and
     * connection are closed.
     */
    public static byte[] httpRequest(String url, String method, byte[] body) throws Exception {
        HttpConnection conn = null;
        DataInputStream dis = null;
        byte[] data = null;
        try {
            conn = (HttpConnection) ConnectionFactory.openConnection(url, 3);
            conn.setRequestMethod(method);
            if (method == "POST") {
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            }
            conn.setRequestProperty("Connection", "close");
            if (body != null) {
                DataOutputStream dos = conn.openDataOutput();
                dos.write(body);
                dos.close();
            }
            if (conn.getResponseCode() == 200) {
                int length = (int) conn.getLength();
                dis = conn.openDataInput();
                if (length < 0) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    for (int b = dis.read(); b >= 0; b = dis.read()) {
                        dos.write(b);
                    }
                    data = baos.toByteArray();
                } else if (length > 0) {
                    data = new byte[length];
                    dis.readFully(data);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (dis != null) {
                dis.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return data;
    }

    /**
     * A null result and an exception both count as failed attempts, each followed by a 700 ms
     * pause; with 5 retries that is up to 3.5 s of waiting before null is returned.
     */
    private static byte[] httpRequestWithRetry(String url, String method, byte[] body, int retries) {
        for (int i = 0; i < retries; i++) {
            try {
                byte[] result = httpRequest(url, method, body);
                if (result != null) {
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            pause(700L);
        }
        return null;
    }

    /**
     * Fills parts from the end with lastIndexOf: split("a||b", '|') gives {"a", "", "b"}, a
     * trailing delimiter gives an empty last part, and no delimiter gives a one-element array.
     */
    public static String[] split(String src, char delimiter) {
        int count = 1;
        for (int i = 0; i < src.length(); i++) {
            if (src.charAt(i) == delimiter) {
                count++;
            }
        }
        String[] parts = new String[count];
        String rest = src;
        while (--count > 0) {
            parts[count] = rest.substring(rest.lastIndexOf(delimiter) + 1);
            rest = rest.substring(0, rest.lastIndexOf(delimiter));
        }
        parts[0] = rest;
        return parts;
    }

    /**
     * Every element must be a String, or the cast throws ClassCastException.
     */
    public static String[] toStringArray(Vector vec) {
        int size = vec.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) vec.elementAt(i);
        }
        return result;
    }

    /**
     * Digits give 0 to 9 and letters continue past 'f' ('G' or 'g' gives 16), while other
     * characters give 0; decodeHex masks each value to four bits.
     */
    private static int hexDigitValue(int c) {
        return c >= '0' && c <= '9' ? c - 48 : (c >= 'A' && c <= 'Z') ? c - 65 + 10 : (c >= 'a' && c <= 'z') ? c - 97 + 10 : 0;
    }

    // Compares the application property against the stored encoded host list and derives a check value
    static int checkIntegrity(String key, int flags) {
        // The result starts as the seed; when the key is missing, the negated seed is stored under
        // the name held in MIDLET_JAR_URL_KEY and returned.
        int result = BattleEngine.getSeed();
        String stored = (String) cache.get(key);
        if (stored == null) {
            result = -result;
            cache.put(new String(BattleEngine.MIDLET_JAR_URL_KEY), "" + result);
        } else {
            try {
                String propName = new String(BattleEngine.MIDLET_JAR_URL_KEY);
                String propValue = platform.getProperty(propName);
                // If the decoded stored value equals FILE_URL_PREFIX, the whole check is skipped
                // and the plain seed is returned.
                boolean matchFound = new String(decodeHex(stored, flags, false)).equals(new String(BattleEngine.FILE_URL_PREFIX));
                if (!matchFound) {
                    if (propValue.startsWith(new String(BattleEngine.HTTP_URL_PREFIX)) && propValue.startsWith(new String(BattleEngine.HTTP_URL_PREFIX))) {
                        if (propValue.startsWith(new String(BattleEngine.HTTP_URL_PREFIX))) {
                            propValue = propValue.substring(BattleEngine.HTTP_URL_PREFIX.length);
                        }
                        if (propValue.startsWith(new String(BattleEngine.HTTPS_URL_PREFIX))) {
                            propValue = propValue.substring(BattleEngine.HTTPS_URL_PREFIX.length);
                        }
                        String[] hostParts = split(propValue, '/');
                        String[] knownBases = split(new String(decodeHex(stored, flags, false)), '$');
                        for (int i = 0; i < knownBases.length; i++) {
                            if (hostParts[0].indexOf(knownBases[i]) >= 0) {
                                matchFound = true;
                                break;
                            }
                        }
                    }
                    // matchCount counts positions where the property value character AND the
                    // cycled property name character is zero.
                    byte[] diff = new byte[propValue.length()];
                    int matchCount = 0;
                    int nameIdx = 0;
                    for (int i = 0; i < diff.length; i++) {
                        if (nameIdx >= propName.length()) {
                            nameIdx = 0;
                        }
                        diff[i] = (byte) (propName.charAt(nameIdx) & propValue.charAt(i));
                        if (diff[i] == 0) {
                            matchCount++;
                        }
                        nameIdx++;
                    }
                    // With a 10-character name, 2 zero positions and a seed of 5, the stored and
                    // returned value becomes -(10 * 2) - 5 = -25.
                    if (matchFound) {
                        result = -(propName.length() * matchCount) - result;
                    }
                    cache.put(propName, "" + result);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Null in gives null; with BUFRD true the whole stream is read into memory first, and the
     * original stream is not closed here.
     */
    public static final DataInputStream bufferedInput(InputStream in) {
        return in == null ? null : getBoolean("BUFRD", false) ? new DataInputStream(new ByteArrayInputStream(readAllBytes(in))) : new DataInputStream(in);
    }

    /**
     * A value made only of whitespace is treated as missing and returns null.
     */
    public static String getNonEmptyString(String key) {
        String value = getString(key);
        return value != null && value.trim().length() < 1 ? null : value;
    }

    /**
     * Resource values are loaded first and stored pairs second, so stored values win; the identity
     * fields are read only after both are in place.
     */
    public static void loadSettings() {
        loadProperties("", true, true);
        loadStored(cache);
        portalId = getInt(portKey, 0);
        gameId = getString("GAME_ID");
        providerId = getString("PROV_ID");
        languageId = getString("LANG_ID");
        productId = getString("PROD_ID");
        getString("PORT_ID");
        debugMode = getBoolean("", false);
        countryCode = getString("");
        // The IAID value is hex text XOR-ed with 171; a missing or bad value gives null.
        advertisingId = getDecodedValue("IAID");
    }

    /**
     * "1.2.3" gives "1" + "02" + "03" = 10203 and "2.10.0" gives 21000; a version with fewer than
     * three numeric parts leaves versionCode as it was. The label uses providerId, so it reflects
     * loadSettings only if that ran first.
     */
    public static final void initVersion() {
        String prop = platform.getProperty(new String(new byte[] {}));
        if (prop != null) {
            version = prop;
        }
        try {
            String[] parts = split(version, '.');
            versionCode = Integer.parseInt(parts[0] + pad(parts[1], '0', 2, true) + pad(parts[2], '0', 2, true));
        } catch (Exception e) {
        }
        versionLabel = version;
        if (providerId != null) {
            versionLabel = versionLabel + " (" + providerId + ")";
        }
    }

    /**
     * Null gives false without trying; after a successful open it waits 10 ms, after a refusal 500
     * ms, and an exception counts as false.
     */
    public static boolean checkUrl(String url) {
        boolean result;
        if (url == null) {
            result = false;
        } else {
            collectGarbage();
            try {
                boolean opened = aow2ol.openUrl(url);
                pause(opened ? 10L : 500L);
                result = opened;
            } catch (Exception ex) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Reads in 1 KB chunks until end of stream; an IOException ends reading and returns the bytes
     * gathered so far, and the stream is left open.
     */
    private static byte[] readAllBytes(InputStream in) {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            for (;;) {
                int bytesRead = in.read(buf);
                if (bytesRead == -1) {
                    break;
                }
                baos.write(buf, 0, bytesRead);
            }
        } catch (IOException e) {
        }
        return baos.toByteArray();
    }

    public static InputStream openResource(String path) {
        return platform == null ? null : ResourceLoader.openStream(path);
    }

    public static void collectGarbage() {
        System.gc();
        pause(30L);
    }

    /**
     * Record 1 is read fully into memory before the store is closed, so the returned stream stays
     * usable; a missing store or record gives null.
     */
    public static final DataInputStream openRecordStream(String name) {
        RecordStore store = null;
        DataInputStream dis;
        try {
            store = RecordStore.open(name, false);
            dis = new DataInputStream(new ByteArrayInputStream(store.readRecord(1)));
        } catch (Exception e) {
            dis = null;
        }
        releaseRecordStore(store);
        return dis;
    }

    /**
     * Any Throwable from the lookup, including a security error, gives null.
     */
    private static String readSystemProperty() {
        String result = null;
        try {
            result = System.getProperty(new String(phoneProperty));
        } catch (Throwable t) {
        }
        return result;
    }

    private static String getDecodedValue(String key) {
        String result = null;
        try {
            // Hex text XOR-ed with 171 is given a length prefix by readUtfBytes; a missing key
            // makes decodeHex throw, which ends with null.
            result = readUtfBytes(decodeHex(getString(key), 171, false), false);
        } catch (Exception ex) {
        }
        return result;
    }

    // Each output byte is the input byte XOR-ed with the previous encoded byte
    private static byte[] decodeXorBytes(String src) {
        byte[] encoded = Base64Codec.decode(src);
        byte[] decoded = new byte[encoded.length];
        // The first byte uses 49 as its mask: encoded {10, 20} decodes to {49 ^ 10, 10 ^ 20} =
        // {59, 30}.
        byte seed = 49;
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = (byte) (seed ^ encoded[i]);
            seed = encoded[i];
        }
        return decoded;
    }

    /**
     * Fewer than eight '|' fields gives null. Slot 0 is field 0, slot 1 is display text starting
     * with field 1, slots 2 and 3 are region and region code, and slots 4 and 5 come from fields 5
     * and 6 with a carrier or from field 7 alone without one.
     */
    private static String[] parseOffers(String raw) {
        String[] result = null;
        byte[] outer = decodeHex(raw, GameLoop.layoutSeed, true);
        ByteArrayInputStream baos = new ByteArrayInputStream(outer);
        DataInputStream dis = new DataInputStream(baos);
        String entry;
        try {
            // A read failure returns null, and the finally block still closes both streams first.
            entry = dis.readUTF();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                dis.close();
                baos.close();
            } catch (Exception e) {
            }
        }
        String[] parts = split(entry, '|');
        if (parts.length > 7) {
            result = new String[6];
            result[0] = parts[0];
            result[1] = parts[1];
            if (hasCarrier) {
                result[4] = parts[5];
                result[5] = parts[6];
            } else {
                result[4] = parts[7];
            }
            // With exactly ten fields the region is chosen by phone prefix; with eight or nine and
            // a carrier, fields 3 and 4 are used directly; otherwise slots 2 and 3 stay null.
            if (parts.length == 10) {
                String phone = phoneNumber;
                if (phone != null) {
                    if (phone.startsWith("+")) {
                        phone = phone.substring(1);
                    }
                    // Fields 3, 4, 8 and 9 are parallel ';' lists: with prefixes "7;8" and a phone
                    // starting with "8", index 1 selects the second region, code and operator
                    // name.
                    String[] regions = split(parts[3], ';');
                    String[] regionCodes = split(parts[4], ';');
                    String[] prefixes = split(parts[8], ';');
                    String[] opNames = split(parts[9], ';');
                    for (int i = 0; i < prefixes.length; i++) {
                        if (phone.startsWith(prefixes[i])) {
                            result[1] = result[1] + regions[i] + " (" + opNames[i] + ").";
                            if (hasCarrier) {
                                result[1] = result[1] + " " + parts[2];
                            }
                            result[2] = regions[i];
                            result[3] = regionCodes[i];
                            return result;
                        }
                    }
                    // No matching prefix, or no phone at all, means no offer applies, so null is
                    // returned.
                    return null;
                }
                result = null;
            } else if (hasCarrier) {
                result[1] = result[1] + " " + parts[2];
                result[2] = parts[3];
                result[3] = parts[4];
            }
        }
        return result;
    }
}
