/*
 * Holds the game's global configuration as static state: a string settings table filled from
 * bundled resource files and an encoded platform property, and helpers that read typed values from
 * it. getString turns any value beginning with settingPrefix into a lookup of the platform
 * property named by the rest, so getInt, getBoolean and getNonEmpty all pass through that step.
 * loadAll fills the table and the identifier fields that loadVersion, init and reportStats later
 * read, so it has to run after setPlatform and before them. refreshCache moves numbered text
 * entries out of the table into TextView2.textTable. String, hex, UTF, record store and HTTP
 * helpers support these loaders.
 */
package com.jalrorel.game.artofwar2ol.battle;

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

public final class Config {
	/**
	 * Set by setPlatform; getString, init and loadVersion read properties through it, and
	 * openAsset returns null while it is unset.
	 */
	protected static aow2ol platform = null;
	public static final byte[] emptyBytes = (byte[]) (Object) new byte[0];
	public static int channelId = 0;
    /**
     * Filled in init from a system property only when hasCarrierInfo is set, with a leading "+"
     * removed.
     */
    public static String msisdn = null;
    public static String versionName = "1.0.0";
    /**
     * Computed once at class load from the initial versionName; loadVersion recomputes it and may
     * append the provider id.
     */
    public static String fullVersion = Config.versionName;
    /**
     * Built by loadVersion from the dotted version, for example "1.2.3" gives 1 + "02" + "03",
     * that is 10203.
     */
    public static int versionCode = 0;
    public static String storeUrl = null;
    public static String referrer = null;
    public static String alternateUrl = null;
    public static boolean hasCarrierInfo = false;
    public static String[] carrierOffers = null;


    private static final byte[] emptyKeyBytes = (byte[]) (Object) new byte[0];

    /**
     * -1 means reportStats has not parsed a selection yet; together with null offer arrays it
     * makes reportStats fetch again.
     */
    public static int selectedIndex = -1;
    public static String[] primaryOffers = null;
    public static String[] secondaryOffers = null;
    public static String gameId = null;
    public static String providerId = null;
    public static String languageId = null;
    public static String productId = null;
    public static String accessToken = null;
    public static boolean debugMode = false;
    public static int defaultLimit = 100;
    public static int smallLimit = 50;
    /**
     * The socialUrls, socialIcons and socialKeys arrays are parallel and indexed by slot 0 to 2;
     * init fills a slot when the matching character of the "SOCSL" setting is '1'.
     */
    public static final String[] socialUrls = new String[]{null, null, null};
    public static final Sprite[] socialIcons = new Sprite[]{null, null, null};
    public static final int[][] socialPositions = new int[][]{null, null, null};
    public static final String[] socialKeys = new String[]{null, null, null};
    public static final int[][] socialSizes = new int[][]{null, null, null};
    /**
     * Set by init once any enabled social slot has a URL.
     */
    public static boolean socialEnabled = false;
    public static String installId = null;
    private static final byte[] configPrefixBytes = (byte[]) (Object) new byte[0];
    private static final String configPrefix = new String(Config.configPrefixBytes);
    public static final String sdkKey = configPrefix + "";
    public static final String apiKey = configPrefix + "";
    public static final String cdnKey = configPrefix + "";
    public static final String channelKey = configPrefix + "";
    /**
     * While this is non-null, reportStats does nothing at all.
     */
    public static BillingManager pendingTask = null;

    protected static final int[] sizeThresholds = {50, 100, 300};
    protected static final byte[] defaultKey = new byte[]{
        
    };
    protected static final byte[] defaultIv = new byte[]{
        
    };
    /**
     * A stored value starting with this text is indirect: getString replaces it with the platform
     * property named by the trimmed remainder.
     */
    private static String settingPrefix = "JADPRP-";
    /**
     * Keys are setting names, plus the platform object itself, which loadSettings adds as the
     * first key when the table is empty; values are Strings.
     */
    public static final Hashtable settingsTable = new Hashtable();
    public static byte[] schemePrefix = new byte[]{
        
    };
    /**
     * Seeded from the clock at class load, so sequences differ between runs.
     */
    private static final Random random = new Random(System.currentTimeMillis());



    private static byte[] phoneProperty = (byte[])(Object)new byte[] {    };


    /**
     * Returns a value in min..max inclusive: for min 3 and max 5, bound is 6 and range 3, giving
     * 3, 4 or 5; when max is below min the range collapses to 1 and min is returned.
     */
    public static int randomInRange(int min, int max) {
        int upper = max + 1;
        int bound = upper <= min ? min + 1 : upper;
        int range = bound - min;
        int value = Math.abs(random.nextInt()) % range + min;
        return value;
    }

	/**
	 * A missing or unparsable value leaves fallback: "12" gives 12, while "abc" or an absent key
	 * gives fallback.
	 */
	public static int getInt(String key, int fallback) {
        String value = getString(key);
        if (value != null) {
            try {
                fallback = Integer.parseInt(value);
            } catch (Exception e) {}
        }
        return fallback;
    }
	/**
	 * With stream true a line is a modified-UTF string with a two-byte length; otherwise bytes are
	 * read up to '\r' and each byte becomes one char. Any exception, end of input included, ends
	 * the line, and null comes back when nothing was read, which callers treat as end of file; an
	 * empty line also gives null.
	 */
	public static final String readLine(DataInputStream input, boolean stream) throws IOException {
        String line;

        if (stream) {
            line = input.readUTF();
        } else {
            StringBuffer buffer = new StringBuffer();
            try {
                while (true) {
                    byte b = input.readByte();

                    if (b == '\r') break;
                    buffer.append((char) b);
                }
                // Consumes the byte after '\r', the '\n' of a CRLF line ending.
                input.readByte();
            } catch (Exception e) {}

            line = buffer.length() > 0 ? buffer.toString() : null;
        }
        return line;
    }

    /**
     * For example a stored value "JADPRP- Foo " becomes the platform property "Foo"; any Throwable
     * from that lookup, such as an unset platform, yields null.
     */
    public static String getString(String key) {
        String value = (String) settingsTable.get(key);
        if (value != null && value.startsWith(settingPrefix)) {
            try {
                value = platform.getProperty(value.substring(settingPrefix.length()).trim());
            } catch (Throwable e) {
                value = null;
            }
        }
        return value;
    }
	/**
	 * Prepends or appends padChar until the string reaches width and never shortens it: pad("3",
	 * '0', 2, true) gives "03", while pad("123", '0', 2, true) stays "123"; a null value makes
	 * length() throw, and the catch returns null.
	 */
	private static String pad(String value, char padChar, int width, boolean left) {
    try {
        String result = value;
        int toPad = width - result.length();
        
        for (int i = 0; i < toPad; i++) {
            if (left) {
                result = padChar + result;
            } else {
                result = result + padChar;
            }
        }
        
        return result;
    } catch (Exception e) {
        return value;
    }
}
	/**
	 * Null text gives null, a null pattern leaves text unchanged and a null replacement deletes
	 * matches; each round searches the whole result again from the start.
	 */
	public static String replaceAll(String text, String from, String to) {
        if (text == null) {
            return null;
        }
        if (from == null) {
            return text;
        }
        if (to == null) {
            to = "";
        }
        String result = text;

        try {
            int idx;

            while ((idx = result.indexOf(from)) >= 0) {
                result = result.substring(0, idx) + to + result.substring(idx + from.length());
            }
        } catch (Exception e) {}

        return result;
    }

    /**
     * Pairs are applied in array order, so later patterns also see text inserted by earlier
     * replacements; replacementArray needs at least as many entries as patternArray.
     */
    public static String replaceEach(String input, String[] patternArray, String[] replacementArray) {
        String result = input;

        for (int i = 0; i < patternArray.length; i++) {
            result = replaceAll(result, patternArray[i], replacementArray[i]);
        }
        return result;
    }
	/**
	 * readUTF expects a two-byte big-endian length before the data, so when it is absent one is
	 * built: 3 data bytes get the prefix {0, 3}. Null data gives "", and malformed input gives
	 * null.
	 */
	public static String decodeUtf(byte[] data, boolean lengthPrefixed) {
        if (data == null) {
            return "";
        }
        byte[] buffer = null;

        if (!lengthPrefixed) {
            int len = data.length;

            buffer = new byte[data.length + 2];
            buffer[0] = (byte) (len >> 8 & 0xFF);
            buffer[1] = (byte) (len & 0xFF);
            System.arraycopy(data, 0, buffer, 2, data.length);
        } else {
            buffer = data;
        }
        String result = null;

        try {
            result = (new DataInputStream(new ByteArrayInputStream(buffer))).readUTF();
        } catch (IOException e) {}

        return result;
    }

    /**
     * Breaks text into lines whose measured width fits width, splitting at spaces and at newlines,
     * with '&' also turned into a newline first. Width 0 or less gives an empty vector, and an
     * exception ends wrapping with the lines found so far. Example: "ab cd" where only "ab" fits:
     * the first pass stops at the space (pos 2) and gives "ab", the second starts at 3, reaches
     * the text end and gives "cd".
     */
    public static Vector wrapText(int width, String text, TextLayout layout) {
        char[] breakChars = {
        		
        };
        text = text.replace('&', '\n');
        Vector words = new Vector();

        if (width > 0) {
            try {
                int beforeHyphen = 5;
                int pos = -1;
                // set when the previous line was cut inside a word
                boolean resume = false;
                
                // result is the first index of the line being built and pos the separator that
                // ended the previous one; normally the line starts just past that separator.
                do {
                    int result;
                    if (!resume) {
                        result = pos + 1;
                    } else {
                        resume = false;
                        result = pos;
                        pos--;
                    }

                    // Extends the line one word at a time, each candidate ending at the nearer of
                    // the next space or newline.
                    while (true) {
                        int end = text.indexOf(" ", pos + 1);
                        if (end == -1) {
                            end = text.length();
                        }
                        int end2 = text.indexOf("\n", pos + 1);
                        if (end2 == -1) {
                            end2 = text.length();
                        }
                        if (end2 < end) {
                            end = end2;
                        }
                        // The candidate is too wide; if pos is still before result, not even the
                        // first word fits and it must be cut.
                        if (layout.measureWidth(text.substring(result, end)) > width) {
                            if (pos < result) {
                                // a single word is wider than the line: cut it (a letter wider
                                // than the line still takes a line of its own)
                                int i = 0;
                                // Grows the prefix one character at a time until it reaches width
                                // or the text ends.
                                while (result + i < text.length() && layout.measureWidth(text.substring(result, result + i)) < width) {
                                    i++;
                                }

                                String s2 = text.substring(result, result + i - 1);
                                // Searches backwards through the prefix for a character from
                                // breakChars; if one is found the cut moves to just after it.
                                for (int j = i - 1; j > 0; j--) {
                                    for (int m = 0; m < breakChars.length; m++) {
                                        if (s2.charAt(j - 1) == breakChars[m]) {
                                            for (int k = 1; k < beforeHyphen && j - 1 - k > -1; k++) {
                                                s2.charAt(j - 1 - k);
                                            }
                                            j++;
                                            i = j;
                                            j = 0;
                                            break;
                                        }
                                    }
                                }

                                // The cut always keeps at least one character, so every pass
                                // advances even when a single character is wider than the line.
                                pos = Math.max(i - 1, 1) + result;
                                // The next line starts exactly at the cut, because there is no
                                // separator character to skip.
                                resume = true;
                            }
                            break;
                        }
                        // The nearer boundary is a newline (or the text end), which always ends
                        // the line here.
                        if (end == end2) {
                            pos = end;
                            break;
                        }
                        if (end == text.length()) {
                            pos = end;
                            break;
                        }
                        pos = end;
                    }

                    // If the character beforeHyphen positions before the break is
                    // TextView2.leftMarker and lies after the line start, the line ends at the
                    // marker instead, and the next line starts just past it.
                    int markerPos = pos - beforeHyphen;

                    if (markerPos > result && text.charAt(markerPos) == TextView2.leftMarker) {
                        pos = markerPos;
                    }
                    // The separator at pos is left out of the line.
                    words.addElement(text.substring(result, pos));
                } while (pos < text.length());
            } catch (Exception e) {}
        }

        return words;
    }
	/**
	 * Reads the carrier, store, referrer, social and carrier-offer settings into the static
	 * fields, then optionally lets GMG settings override storeUrl. It reads values loaded by
	 * loadAll, so it needs the settings table filled first.
	 */
	public static void init() {
        hasCarrierInfo = Config.getInt(new String(new byte[]{}), 0) > 0;
        if (hasCarrierInfo) {
            msisdn = Config.readSystemProperty();
            if (msisdn != null && msisdn.startsWith("+")) {
                msisdn = msisdn.substring(1);
            }
        }

        // A store URL that starts with neither schemePrefix nor "market:" is stored back as an
        // indirect setting and read again, so getString resolves it as the name of a platform
        // property.
        if (Config.getBoolean(new String(new byte[]{}), false)) {
            storeUrl = Config.getNonEmpty("");
            if (storeUrl != null && !storeUrl.startsWith(new String(schemePrefix)) && !storeUrl.startsWith("market:")) {
                Config.putSetting("", settingPrefix + storeUrl);
                storeUrl = Config.getNonEmpty("");
            }

            alternateUrl = Config.getNonEmpty("");
            if (alternateUrl != null && !alternateUrl.startsWith(new String(schemePrefix)) && !alternateUrl.startsWith("market:")) {
                Config.putSetting("", settingPrefix + alternateUrl);
                alternateUrl = Config.getNonEmpty("");
            }

            referrer = Config.getNonEmpty(new String(
                new byte[]{            }));
            // Each character of this setting switches one slot on when it is '1' (49); a shorter
            // string makes charAt throw for the remaining slots, which is caught and printed per
            // slot.
            String socialFlags = Config.getString("SOCSL");
            if (socialFlags != null) {
                for (int i = 0; i < socialUrls.length; ++i) {
                    try {
                        if (socialFlags.charAt(i) == 49) {
                            socialIcons[i] = Sprite.loadImage("/soci" + i);
                            socialUrls[i] = Config.getString("SOCSLURL" + i);
                            socialKeys[i] = Config.getNonEmpty("" + i);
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

        // Any exception while parsing leaves carrierOffers as it was.
        try {
            carrierOffers = Config.parseCarrierConfig(Config.getNonEmpty(new String(
            		new byte[] {   })));
        } catch (Exception e) {}

        // When "gmgPlayerX" is 1, a bundled settings file and then platform or system properties
        // can switch the GMG feature and supply the text that becomes storeUrl.
        if (getInt("gmgPlayerX", 0) == 1) {
            String msisdnPrefixUpper = "";
            boolean gmgEnabled = false;

            try {
                DataInputStream settings = new DataInputStream(Config.openAsset("/GMG/GMG_settings.txt"));
                try {
                    String line;
                    while ((line = Config.readLine(settings, false)) != null) {
                        // 58 is ':'; lines have the form "name: value".
                        int idx = line.indexOf(58);
                        if (idx > -1) {
                            String name = line.substring(0, idx);
                            if (name.equals("")) {
                                // idx + 2 skips the colon and the following space.
                                String value = line.substring(idx + 2, line.length());
                                if (value.equals("Off")) {
                                    gmgEnabled = false;
                                } else if (value.equals("")) {
                                    gmgEnabled = true;
                                }
                            }
                            if (name.equals("")) {
                                msisdnPrefixUpper = line.substring(idx + 2, line.length());
                            }
                        }
                    }
                } catch (EOFException e) {}

                settings.close();
            } catch (Exception e) {}

            // The platform property is tried first, then the system property of the same name;
            // "Off" turns the feature off.
            String prop = platform.getProperty("");
            if (prop == null) {
                prop = System.getProperty("");
            }

            if(prop != null) {
	            if (prop.equals("Off")) {
	                gmgEnabled = false;
	            } else if (prop.equals("")) {
	                prop = platform.getProperty("");
	                if (prop == null) {
	                    prop = System.getProperty("");
	                }
	                if(prop != null) {
		                msisdnPrefixUpper = prop;
		                gmgEnabled = true;
	                }
	            }
            }

            // This branch always overwrites storeUrl: with the gathered value only when the
            // feature is on and the value is non-empty, otherwise with null.
            if (gmgEnabled && msisdnPrefixUpper.length() > 0) {
                storeUrl = msisdnPrefixUpper;
            } else {
                storeUrl = null;
            }
        }
    }
	/**
	 * Fetches the offer tiers once, when no task is pending and the "SMPE" flag is on (default
	 * true). A request template from decodeUtf has its placeholders replaced by gameId, channelId,
	 * msisdn, operator, accessToken and languageId, and each tier is fetched with up to five GET
	 * attempts. Each response is a UTF string split on '|' (0x7C): "a|b|c|2" becomes {null, "c",
	 * "a", "b"}, and for the first tier selectedIndex becomes 2.
	 */
	public static final void reportStats(int operator) {
        if (pendingTask == null && getBoolean("SMPE", true)) {
            if (primaryOffers == null || secondaryOffers == null || selectedIndex == -1) {
                String msisdnVal = msisdn;

                String request = replaceEach(decodeUtf(emptyKeyBytes, true), new String[]
                	{"", "", "", "", "", "", "", ""}, new String[]
                    {gameId, channelId + "", msisdnVal, "", operator + "", accessToken, getString(""),
                     languageId});

				String[] tiers = {"", ""};
				String[][] offerData = new String[tiers.length][];

				for (int i = 0; i < tiers.length; i++) {
					try {
						String tierUrl = replaceAll(request, "", tiers[i]);
						byte[] responseBytes = httpRequestRetry(tierUrl, "GET", null, 5);
						DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(responseBytes));
						String responseStr = dataInput.readUTF();
						closeInput(dataInput);
						String[] parts = split(responseStr, (char)0x7C);
						offerData[i] = new String[] {null, parts[2], parts[0], parts[1]};
						if (i == 0) {
							selectedIndex = Integer.parseInt(parts[3]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				primaryOffers = offerData[0];
				secondaryOffers = offerData[1];
            }
            collectGarbage();
        }
    }

    /**
     * Sleeps at least 3 ms; an interruption ends the pause early without being reported.
     */
    public static void pause(long millis) {
        long delay = millis < 3L ? 3L : millis;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {}
    }
	/**
	 * Only flushes d, with null ignored and errors swallowed.
	 */
	public static final void releaseDisposable(FlushableOutput d) {
        if (d != null) {
            try {
                d.flush();
            } catch (Exception e) {}
        }
    }

    /**
     * Closes the store, ignoring null and swallowing close errors, so callers can use it from any
     * exit path.
     */
    public static final void releaseStore(RecordStore recordStore) {
        if (recordStore != null) {
            try {
                recordStore.close();
            } catch (Exception e) {}
        }
    }
	public static void setPlatform(aow2ol p) {
        platform = p;
    }
	/**
	 * Loads the text settings (filterPrefix false, so only keys of the form "T?_"). Then, for each
	 * text table i, it moves the entries "i_0", "i_1", ... out of settingsTable in order until the
	 * first missing key, appending "!" as terminator. For example keys "1_0" and "1_1" give
	 * textTable[1] = {v0, v1, "!"}. Removing the entries and collecting garbage after each table
	 * keeps memory use low.
	 */
	public static void refreshCache(ArtOfWarGameThread game) {
        loadSettings("", true, false);
        System.gc();
        pause(10L);

        Vector lines = new Vector(200);

        for (int i = 0; i < TextView2.textTable.length; i++) {
            int key = 0;
            while (true) {
                String cacheKey = "" + i + "_" + key;
                Object value = Config.settingsTable.get(cacheKey);
                
                if (value != null) {
                	Config.settingsTable.remove(cacheKey);
                	lines.addElement(value);
                	key++;
                } else {
                	lines.addElement("!");
                	if (i == 2) {
                    	// Table 2 is padded with "!" until it has at least 21 entries.
                    	while(lines.size() <= 20) {
                    		lines.addElement("!");
                    	}
                    }
                    TextView2.textTable[i] = toStringArray(lines);
                	lines.removeAllElements();                    
                    break;
                }
            }
            System.gc();
            pause(10L);
        }
        // Computes one glyph advance from a setting through TextView2.resolveSetting, using the
        // game's banner width.
        TextLayout.glyphAdvances[TextLayout.CODE_C] = TextView2.resolveSetting(platform, settingsTable, new String(
        		TextLayout.labelsA[TextLayout.CODE_C]), game.bannerWidth);
        collectGarbage();
    }
	/**
	 * Closes the stream, ignoring null and swallowing errors.
	 */
	public static final void closeInput(InputStream c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception iOException) {}
        }
    }

    /**
     * Closes the stream, ignoring null and swallowing errors.
     */
    public static final void closeOutput(OutputStream o) {
        if (o != null) {
            try {
                o.close();
            } catch (Exception iOException) {}
        }
    }
	/**
	 * Overwrites any earlier value; as a Hashtable the table throws NullPointerException for a
	 * null key or value.
	 */
	public static void putSetting(String key, String value) {
        settingsTable.put(key, value);
    }
	/**
	 * Reads "key: value" lines, with the value starting two characters after the colon; lines
	 * without a colon are skipped. Every key needs at least one character and a key starting with
	 * 'T' needs three, otherwise charAt throws an exception that neither catch handles; finally
	 * still closes the stream.
	 */
	private static void loadSettings(String resourceName, boolean stream, boolean filterPrefix) {
        String valueStr2;
        DataInputStream dataInput = Config.openBuffered(Config.openAsset(resourceName));
        // The platform object is put in as a key only when the table is still empty, so this entry
        // is added just once.
        if (settingsTable.size() == 0) {
            settingsTable.put(platform, new String(
            		TextLayout.labelsB[TextLayout.CODE_F]));
        }
        if (dataInput != null) {
        	try {
                String key;

                // lines have the form "key: value"
                while ((key = Config.readLine(dataInput, stream)) != null) {
                    int idx = key.indexOf(58);
                    if (idx <= -1) {
                    	continue;
                    }
                    String keyStr = key.substring(0, idx);
                    valueStr2 = key.substring(idx + 2, key.length());
                    
					boolean hasTPrefix =
							(keyStr.charAt(0) == 'T' && keyStr.charAt(2) == '_')
							;

					// with filterPrefix reading stops at the first "T?_" key, otherwise only those keys are taken
					if (filterPrefix) {
						if (hasTPrefix) {
							break;
						}
					} else if (!hasTPrefix) {
						continue;
					}
					settingsTable.put(keyStr, valueStr2);
                }
            } catch (EOFException e) {
            } catch (IOException iOException) {
                iOException.printStackTrace();
            } finally {
                if (dataInput != null) {
                    try {
                        dataInput.close();
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Decodes a platform property with decodeData and reads alternating UTF key and value strings
     * into target until the data ends, which shows up as an exception. Pairs overwrite entries
     * already present, and any error is ignored.
     */
    private static void loadEncryptedSettings(Hashtable target) {
        try {
            String props = platform.getProperty(new String(configPrefixBytes) +
                    new String(new byte[]{                           }));
            if (props != null) {
                DataInputStream props2 = new DataInputStream(
                    new ByteArrayInputStream(decodeData(props)));

                try {
                    while (true) {
                        String key = props2.readUTF();
                        target.put(key, props2.readUTF());
                    }
                } catch (Exception e) {
                    closeInput(props2);
                }
            }
        } catch (Exception ex) {
            
        }
    }

	/**
	 * Only "1", "true" and "TRUE" count as true; any other present value, such as "yes" or "True",
	 * gives false.
	 */
	public static boolean getBoolean(String key, boolean fallback) {
        String val = getString(key);
        if (val == null) {
            return fallback;
        }
        return "1".equals(val) || "true".equals(val) || "TRUE".equals(val);
    }

    /**
     * Deleting first leaves the store with exactly the one record written here. Null data only
     * deletes and returns true; a failed open or add returns false.
     */
    public static final boolean saveBytes(String name, byte[] data) {
        boolean ok = true;

        try {
            RecordStore.delete(name);
        } catch (Exception e) {}

        if (data != null) {
            ok = false;
            RecordStore recordStore = null;

            try {
                recordStore = RecordStore.open(name, true);
                recordStore.addRecord(data, 0, data.length);
                ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            releaseStore(recordStore);
        }

        return ok;
    }
	
	/**
	 * Turns each pair of hex digits into one byte XORed with the low eight bits of xor. With
	 * hasLengthPrefix, two big-endian length bytes are put in front so readUTF can read the
	 * result: "4142" with xor 0 gives {0x41, 0x42}, or {0, 2, 0x41, 0x42} with the prefix. Input
	 * must have even length, or charAt(i + 1) throws.
	 */
	public static byte[] hexToBytes(String hex, int xor, boolean hasLengthPrefix) {
		int len = hex.length() >> 1;
        int fs = hasLengthPrefix ? 2 : 0;
        int j = fs;
		
		byte data[] = new byte[len+ fs];
		
	    if (hasLengthPrefix) {
            data[0] = (byte) ((len & 0xFF00) >> 8);
            data[1] = (byte) (len & 0xFF);
        }
		        
		for (int i = 0; i < hex.length(); i += 2, j++) {
	        data[j] = (byte) (
		            ((hexDigitValue(hex.charAt(i)) << 4) & 0xF0) | 
		             (hexDigitValue(hex.charAt(i+1)) & 0x0F));
			data[j] ^= xor;
		}
		return data;
	}	
	/**
	 * Returns the body only for status 200; other codes and a zero length give null. A length
	 * below zero (unknown) is read byte by byte until end of stream, while a known length is read
	 * with readFully. Errors are printed and rethrown, and finally closes the stream and the
	 * connection.
	 */
	public static byte[] httpRequest(String url, String method, byte[] data) throws Exception {
        byte[] r = null;
        DataInputStream diStream = null;
        HttpConnection conn = null;

        try {
            conn = (HttpConnection) ConnectionOpener.openConnection(url, 3);
            conn.setRequestMethod(method);
            if (method == "POST") {
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            }
            conn.setRequestProperty("com.jalrorel.game.artofwar2ol.Connection", "close");

            // The request body is written and closed before the response code is read.
            if (data != null) {
                DataOutputStream doStream = conn.openOutputStream();
                doStream.write(data);
                doStream.close();
            }

            int code = conn.getResponseCode();
            if (code == 200) {
                int len = (int) conn.getLength();
                diStream = conn.openInputStream();
                if (len < 0) {
                    ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bOutput);
                    boolean eof = false;
                    while (!eof) {
                        int rr = diStream.read();
                        if (rr < 0) {
                            eof = true;
                        } else {
                            dos.write(rr);
                        }
                    }
                    r = bOutput.toByteArray();
                } else if (len > 0) {
                    r = new byte[len];
                    diStream.readFully(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (diStream != null) {
                diStream.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        return r;
    }
	/**
	 * Tries up to count times and stops at the first non-null body; each failed try is followed by
	 * a 700 ms pause. After count failures it returns null, so five tries can wait 3.5 s in pauses
	 * alone.
	 */
	private static byte[] httpRequestRetry(String url, String method, byte[] data, int count) {
		byte[] ret = null;
		
		for(int i=0; i<count; ++i) 
		{
			try 
			{
				ret = httpRequest(url, method, data);
				if(ret != null)
				{
					break;
				}
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			
			pause(700);
		}
		
		return ret;
	}
	
	
	/**
	 * Counts separators to size the array, then fills it from the end by cutting at the last
	 * separator each time. "a|b||c" on '|' gives {"a", "b", "", "c"}, text without a separator
	 * gives {text}, and a trailing separator gives a trailing "".
	 */
	public static String[] split(String text, char ch) {
        int c = 1;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ch) {
                ++c;
            }
        }
        String[] r = new String[c];
        String rem = text;
        int idx = c;
        while (--idx > 0) {
            r[idx] = rem.substring(rem.lastIndexOf(ch) + 1);
            rem = rem.substring(0, rem.lastIndexOf(ch));
        }
        r[0] = rem;
        return r;
    }
	/**
	 * Each element is cast to String, so any other element type throws ClassCastException.
	 */
	public static String[] toStringArray(Vector vector) {
        int size = vector.size();
        String[] result = new String[size];
        for (int i = 0; i < size; ++i) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }
	/**
	 * Digits give 0 to 9 and letters 10 to 35 in either case, so letters past 'F' exceed 15 and
	 * are masked by hexToBytes; anything else gives 0.
	 */
	private static int hexDigitValue(int c) {
        return (c < '0' || c > '9') ? (c >= 'A' && c <= 'Z') ? c - 'A' + 10 : (c >= 'a' && c <= 'z') ? c - 'a' + 10 : 0 : c - '0';
	}

	/**
	 * Starts from BattleSimulator.getVersionCode(). When key is absent, the negated value is
	 * stored under the name in BattleSimulator.keyA and returned. Otherwise the hex value, decoded
	 * with salt, matching BattleSimulator.keyB returns the code unchanged without storing
	 * anything. If not, a property value with the expected prefixes has them stripped, and a match
	 * becomes a found '$'-separated piece inside its first '/' segment. A match turns the result
	 * into -(name length * k) - code: code 5, length 4 and k 2 give -13. Any exception leaves the
	 * code unchanged.
	 */
	static int checkHash(String key, int salt) {
		int hash = BattleSimulator.getVersionCode();
        String hashValue = (String)settingsTable.get(key);        
        String keyName, stored;
        byte[] masked;
        
        if (hashValue != null) {
            try {
                keyName = new String(BattleSimulator.keyA);
                stored = platform.getProperty(keyName);
				String hashStringDecoded = new String(hexToBytes(hashValue, salt, false));
				boolean equal;
				check:
				{
					String key_short;
					equal = hashStringDecoded.equals(new String(BattleSimulator.keyB));
					if (equal) break check;
					if (stored.startsWith(new String(BattleSimulator.prefixA)) && stored.startsWith(new String(BattleSimulator.prefixA))) {
						if (stored.startsWith(new String(BattleSimulator.prefixA))) {
							stored = stored.substring(BattleSimulator.prefixA.length);
						}
						if (stored.startsWith(new String(BattleSimulator.prefixB))) {
							stored = stored.substring(BattleSimulator.prefixB.length);
						}
						key_short = stored;
						
						String[] key_short_split = split(key_short, '/');						
						String[] decoded_ss = split(hashStringDecoded, '$');							
						
						for(int i = 0; i < decoded_ss.length; ++i) {
							if(key_short_split[0].indexOf(decoded_ss[i]) >= 0) {
								equal = true;
								break;
							}
						}						
					}
					// count positions where key and stored value share no bits
					masked = new byte[stored.length()];
					int k = 0;
					int s = 0;
					int i = 0;
					while(i < masked.length) {
						if(s >= keyName.length()) s = 0;
						masked[i] = (byte) (keyName.charAt(s) & stored.charAt(i));
						if(masked[i] == 0) k++;
						++i;
						++s;
					}
					if (equal) {
						hash = -(keyName.length() * k) - hash;
					}
					settingsTable.put(keyName, "" + hash);				    
					break check;
				}
              
            } catch (Exception ex) {}
            
        }else {
            hash = -hash;
            settingsTable.put(new String(BattleSimulator.keyA), hash + "");
        }
        return hash;
    }

	/**
	 * With the "BUFRD" setting true the whole stream is read into memory first, so later reads use
	 * the copy.
	 */
	public static final DataInputStream openBuffered(InputStream inputStream) {
    	DataInputStream dataInputStream;
    	if (getBoolean("BUFRD", false)) {
            dataInputStream = new DataInputStream(new ByteArrayInputStream(readAllBytes(inputStream)));
        } else {
            dataInputStream = new DataInputStream(inputStream);
        }

        return dataInputStream;
    }
	/**
	 * A value that is empty or only whitespace, such as "  ", becomes null.
	 */
	public static String getNonEmpty(String key) {
		String value = getString(key);
		
		if (value != null && value.trim().length() < 1) {
			value = null;
		}
		
		return value;
	}
	
	
	/**
	 * The first pass reads settings up to the first "T?_" key, then the decoded property pairs
	 * overwrite any matching entries, and only after that are the identifier fields read from the
	 * combined table.
	 */
	public static void loadAll() {
        Config.loadSettings("", true, true);
        Config.loadEncryptedSettings(Config.settingsTable);

        Config.channelId = Config.getInt(Config.channelKey, 0);
        Config.gameId = Config.getString("GAME_ID");
        Config.providerId = Config.getString("PROV_ID");
        Config.languageId = Config.getString("LANG_ID");
        Config.productId = Config.getString("PROD_ID");
        Config.getString("PORT_ID");
        Config.debugMode = Config.getBoolean("", false);
        Config.accessToken = Config.getString("");       
        Config.installId = Config.readEncryptedOption("IAID");
    }
	
	/**
	 * A platform property, when set, replaces versionName. versionCode joins the major part with
	 * the minor and patch parts padded to two digits: "2.5.13" gives 20513. Fewer than three parts
	 * or a non-number leaves versionCode as it was.
	 */
	public static final void loadVersion() {
        String key = platform.getProperty(new String(new byte[] {        }));
        if (key != null) {
            Config.versionName = key;
        }

        try {
            String[] parts = split(Config.versionName, '.');
            Config.versionCode = Integer.parseInt(parts[0] +
            		pad(parts[1], '0', 2, true) +
            		pad(parts[2], '0', 2, true));
        } catch (Exception ex) {}

        Config.fullVersion = Config.versionName;
        if (Config.providerId != null) {
            Config.fullVersion += " (" + Config.providerId + ")";
        }
    }

	
    /**
     * Null gives false without any attempt. Otherwise it collects garbage, asks aow2ol.openUrl to
     * open the URL, pauses 10 ms on success or 500 ms otherwise, and reports false on any
     * exception.
     */
    public static boolean pingUrl(String url) {
    	if (url == null) {
    		return false;
    	}
    	Config.collectGarbage();
        boolean opened = false;
        try {
            boolean result = aow2ol.openUrl(url);
            opened = result;
            Config.pause(result ? 10 : 500);
        } catch (Exception e) {
            opened = false;
        }
        return opened;
	}
	/**
	 * Copies in 1024-byte chunks until end of stream; an IOException stops the copy and returns
	 * what was read so far.
	 */
	private static byte[] readAllBytes(InputStream is) {
        byte[] buff = new byte[1024];
        int len = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            while ((len = is.read(buff)) != -1) {
                baos.write(buff, 0, len);
            }
        } catch (IOException ioex) {
            
        }
        return baos.toByteArray();
    }
	
	/**
	 * Returns null while no platform is set, otherwise whatever ResourceLoader gives for the path.
	 */
	public static InputStream openAsset(String path) {
        return platform == null ? null : ResourceLoader.openResource(path);
    }
    /**
     * Requests a collection, then pauses 30 ms.
     */
    public static void collectGarbage() {
        System.gc();
        pause(30L);
    }
    /**
     * Opens an existing store without creating it and reads record id 1 into an in-memory stream,
     * so the store can be closed before returning. A missing store or record gives null.
     */
    public static final DataInputStream openSignedStream(String key) {
    	RecordStore recordStore = null;

    	DataInputStream stream = null;

        try {
            recordStore = RecordStore.open(key, false);
            stream = new DataInputStream(new ByteArrayInputStream(recordStore.readRecord(1)));
        } catch (Exception e) {}

        releaseStore(recordStore);

        return stream;
    }
	private static String readSystemProperty() {
		String prop = null;
		try {
			// The property name comes from phoneProperty; any Throwable gives null.
			prop = System.getProperty(new String(Config.phoneProperty));
		} catch (Throwable th) {}
		return prop;
	}
	/**
	 * The setting is hex text XORed with 0xAB, and decodeUtf adds the length prefix; a missing key
	 * makes hexToBytes throw, which gives null.
	 */
	private static String readEncryptedOption(String key) {
		String result = null;
		try {
			result = decodeUtf(hexToBytes(getString(key), 0xAB, false), false);
		} catch (Exception ex) {}
		return result;
    }
	
	/**
	 * Example: source bytes {0x32, 0x33} give {0x31 ^ 0x32, 0x32 ^ 0x33}, that is {0x03, 0x01}.
	 */
	private static byte[] decodeData(String data) {
        byte[] result;
        byte[] src = Base64Decoder.decode(data);
        result = new byte[src.length];
        // each byte is XORed with the previous encoded byte, starting from 0x31
        byte xor = 0x31;
        for (int i = 0; i < src.length; i++) {
            result[i] = (byte) (xor ^ src[i]);
            xor = src[i];
        }
        
        return result;
    }

	
	/**
	 * Decodes hex text with ArtOfWarGameThread.carrierConfigKey and a length prefix, reads one UTF
	 * string and splits it on '|'. It needs more than seven parts, otherwise it returns null, and
	 * a failed read also gives null. The six-entry result holds parts[0], a message, a prefix and
	 * a name, and one or two further texts chosen by hasCarrierInfo.
	 */
	private static String[] parseCarrierConfig(String encryptedHex) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        String input;

        byte[] src = hexToBytes(encryptedHex, ArtOfWarGameThread.carrierConfigKey, true);
        
        bais = new ByteArrayInputStream(src);
        dis = new DataInputStream(bais);
        try {
            input = dis.readUTF();
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception e) {
                
            }
        }

        String[] parts = split(input, '|');
        if (parts.length > 7) {
            String[] r = new String[6];
            r[0] = parts[0];
            r[1] = parts[1];
            // Without carrier info only r[4] is filled and r[5] stays null.
            if (hasCarrierInfo) {
                r[4] = parts[5];
                r[5] = parts[6];
            } else {
                r[4] = parts[7];
            }
            // With exactly ten parts the entry is chosen by msisdn: the first filter in parts[8]
            // that msisdn starts with picks index i in the ';' lists of parts 3, 4 and 9. For
            // example filters "44;49" and msisdn "4915..." pick i = 1. Those lists need at least
            // as many entries as the filters, or the lookup throws.
            if (parts.length == 10) {
                String msisdnVal = msisdn;

                if (msisdnVal != null) {
                    if (msisdnVal.startsWith("+")) {
                        msisdnVal = msisdnVal.substring(1);
                    }
                    String[] prefixes = split(parts[3], ';');
                    String[] names = split(parts[4], ';');
                    String[] filters = split(parts[8], ';');
                    String[] names2 = split(parts[9], ';');
                    boolean found = false;
                    for (int i = 0; i < filters.length; i++) {
                        if (msisdnVal.startsWith(filters[i])) {
                            found = true;
                            r[1] = r[1] + prefixes[i] + " (" + names2[i] + ").";
                            if (hasCarrierInfo) {
                                r[1] = r[1] + " " + parts[2];
                            }
                            r[2] = prefixes[i];
                            r[3] = names[i];
                            break;
                        }
                    }
                    // No matching filter, like a missing msisdn, makes the result null.
                    if (!found) {
                        r = null;
                    }
                } else {
                    r = null;
                }
            } else if (hasCarrierInfo) {
                r[1] = r[1] + " " + parts[2];
                r[2] = parts[3];
                r[3] = parts[4];
            }
            return r;
        }
		return null;
    }
}
