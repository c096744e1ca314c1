/*
 * Fetches one advert in the background and shows it full screen, opening its link if the user
 * accepts it. init fills the request URL's placeholders and starts task 0, which waits until
 * nothing is loading or on screen, clears the old advert and calls loadAd to fetch an XML reply
 * and then an image over HTTP. show runs task 1 on a new thread and blocks until it ends. That
 * task puts up the advert view, waits for the command callbacks to clear showing, and then
 * restores the previous screen. All state is in static fields shared by the caller and the worker
 * threads, and loading and showing act as busy flags.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AdCallback;
import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.CommandListener;
import com.jalrorel.game.artofwar2ol.Display;
import com.jalrorel.game.artofwar2ol.ImageItem;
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

public final class AdLoader implements Runnable, CommandListener, AdCallback
{
   /**
    * The current advert. Task 0 clears adImage, adText and adUrl before each load; isAdReady needs
    * only the image and the URL.
    */
   private static Sprite adImage;
   private static String adText;
   private static String adUrl;
   private static String requestUrl;
   private static Display display;
   private static AppBase app;
   private static ScreenBase previousScreen;
   private static int adWidth;
   private static int adHeight;
   private static ViewContainer adView;
   private static Command goCommand;
   private static Command cancelCommand;
   /**
    * True while task 1 has the advert on screen; onCommand or onItemClick set it false, which ends
    * task 1's wait loop.
    */
   private static boolean showing;
   /**
    * Set only by the go command during a display, and returned by show.
    */
   private static boolean accepted;
   private static String storeName;
   private static String title;
   private static String goLabel;
   private static String cancelLabel;
   /**
    * True while task 0 is fetching. Together with showing, it keeps a load from clearing the
    * fields while an advert is on screen.
    */
   private static boolean loading;
   /**
    * When true, accepting an advert does not start a new load.
    */
   private static boolean skipReload;
   private static final byte[] requestTemplate;
   private static final String imageTag;
   private static String hexDigits;
   /**
    * Maps each byte value 0..255 to "%XX" with uppercase hex digits. It is built during static
    * initialisation after hexDigits, which it reads.
    */
   private static String[] percentEscapes;
   /**
    * Chooses what run does: 0 loads and 1 shows. run resets it to -1 in its finally block, and
    * runTask polls for that value.
    */
   private byte task;
   
	private AdLoader(byte task)
	{
		this.task = -1;
		this.task = task;
	}
	
    // Starts the given task on a new thread without waiting for it.
    private static final AdLoader startTask(final byte task) {
        final AdLoader adLoader = new AdLoader(task);
        new Thread(adLoader).start();
        return adLoader;
    }
    // Percent-encodes the text as UTF-8, with spaces turned into '+'.
    private static String urlEncode(final String s) {
        // Null input gives null; every other character is appended in place, as '+', or as one to
        // three escapes.
        String stringBuffer;
        if (s == null) {
            stringBuffer = null;
        }
        else {
            final StringBuffer sb = new StringBuffer();
            for (int length = s.length(), i = 0; i < length; ++i) {
                final int ch = s.charAt(i);
                if ('A' <= ch && ch <= 'Z') {
                    sb.append((char)ch);
                }
                else if ('a' <= ch && ch <= 'z') {
                    sb.append((char)ch);
                }
                else if ('0' <= ch && ch <= '9') {
                    sb.append((char)ch);
                }
                else if (ch == 32) {
                    sb.append('+');
                }
                else if (ch == 45 || ch == 95 || ch == 46 || ch == 33 || ch == 126 || ch == 42 || ch == 39 || ch == 40 || ch == 41) {
                    sb.append((char)ch);
                }
                else if (ch <= 127) {
                    sb.append(AdLoader.percentEscapes[ch]);
                }
                else if (ch <= 2047) {
                    sb.append(AdLoader.percentEscapes[ch >> 6 | 0xC0]);
                    sb.append(AdLoader.percentEscapes[(ch & 0x3F) | 0x80]);
                }
                else {
                    sb.append(AdLoader.percentEscapes[ch >> 12 | 0xE0]);
                    sb.append(AdLoader.percentEscapes[(ch >> 6 & 0x3F) | 0x80]);
                    sb.append(AdLoader.percentEscapes[(ch & 0x3F) | 0x80]);
                }
            }
            stringBuffer = sb.toString();
        }
        return stringBuffer;
    }
    // Returns the text between the start marker and the next end marker, with "&amp;" unescaped.
    private static String extractValue(final String text, final String start, final String end) throws Exception {
        final int index = text.indexOf(start);
        if (index == -1) {
            throw new Exception("no " + start);
        }
        final int from = index + start.length();
        // If the end marker is missing, indexOf returns -1 and substring throws; loadAd catches
        // this like any other parse failure.
        String value = text.substring(from, text.indexOf(end, from));
        // Each pass removes one "&amp;", so the loop ends. Only this one entity is unescaped.
        for (int ampIndex = value.indexOf("&amp;"); ampIndex != -1; ampIndex = value.indexOf("&amp;")) {
            value = value.substring(0, ampIndex) + "&" + value.substring(ampIndex + "&amp;".length());
        }
        return value;
    }
    // Reads modified UTF-8; without a length prefix one is added first.
    private static String decodeUtf(final byte[] array, final boolean hasLength) {
        // A null array gives ""; a decoding failure gives null, which loadAd reports as "xml
        // null".
        String utf = "";
        if (array != null) {
            byte[] array2 = array;
            if (!hasLength) {
                final int length = array.length;
                array2 = new byte[array.length + 2];
                // readUTF expects a two-byte big-endian length, so a 300-byte body gets the prefix
                // 0x01, 0x2C.
                array2[0] = (byte)(length >> 8 & 0xFF);
                array2[1] = (byte)(length & 0xFF);
                System.arraycopy(array, 0, array2, 2, array.length);
            }
            utf = null;
            try {
                utf = new DataInputStream(new ByteArrayInputStream(array2)).readUTF();
            }
            catch (IOException ex) {}
        }
        return utf;
    }
    private static final void sleepQuietly(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }
    public static final void init(final AppBase app, final String id, final int port, final int width, final int height) {
        AdLoader.app = app;
        AdLoader.display = Display.getInstance();
        // The template is read as length-prefixed bytes, and any "[id]" and "[port]" in the result
        // are replaced.
        AdLoader.requestUrl = GameConfig.readUtfBytes(AdLoader.requestTemplate, true);
        AdLoader.requestUrl = replaceAll(AdLoader.requestUrl, "[id]", id);
        AdLoader.requestUrl = replaceAll(AdLoader.requestUrl, "[port]", port + "");
        AdLoader.adWidth = width;
        AdLoader.adHeight = height;
        // The first load runs on its own thread, so init returns at once.
        startTask((byte)0);
    }
    private static boolean isAdReady() {
        return !AdLoader.loading && AdLoader.adImage != null && AdLoader.adUrl != null;
    }
    /**
     * Returns true only if a complete advert was ready, none was on screen, and the user chose go.
     * The calling thread blocks until the display ends. skipReload is stored even when nothing is
     * shown.
     */
    public static final boolean show(final String title, final String goLabel, final String cancelLabel, final boolean skipReload) {
        AdLoader.skipReload = skipReload;
        boolean result = false;
        if (isAdReady() && !AdLoader.showing) {
            // Null labels keep their earlier values, which start as "GO", "Cancel" and a null
            // title.
            if (title != null) {
                AdLoader.title = title;
            }
            if (goLabel != null) {
                AdLoader.goLabel = goLabel;
            }
            if (cancelLabel != null) {
                AdLoader.cancelLabel = cancelLabel;
            }
            runTask((byte)1);
            result = AdLoader.accepted;
        }
        return result;
    }
    /**
     * Replaces every occurrence, scanning again from the start after each one. For example,
     * ("a[id]b", "[id]", "7") gives "a7b". A null source gives null, a null target returns the
     * source, and a null replacement removes matches.
     */
    private static String replaceAll(String s, final String s2, final String s3) {
        String s4;
        if (s == null) {
            s4 = null;
        }
        else if (s2 == null) {
            s4 = s;
        }
        else {
            String s5;
            if (s3 == null) {
                s5 = "";
            }
            else {
                s5 = s3;
            }
            s4 = s;
            try {
                while (true) {
                    final int index = s4.indexOf(s2);
                    if (index < 0) {
                        break;
                    }
                    s4 = s4.substring(0, index) + s5 + s4.substring(index + s2.length());
                }
            }
            catch (Exception ex) {}
        }
        return s4;
    }
    private static void loadAd() {
        final long clientId = loadClientId();
        try {
            String s = AdLoader.requestUrl;
            // Width and height are sent only when positive; for example, 176 and 208 add
            // "&w=176&h=208".
            if (AdLoader.adWidth > 0) {
                s = s + "&w=" + AdLoader.adWidth;
            }
            if (AdLoader.adHeight > 0) {
                s = s + "&h=" + AdLoader.adHeight;
            }
            // 0 means no stored id, so the parameter is omitted and the reply's Client Id is saved
            // below.
            if (clientId != 0L) {
                s = s + "&cid=" + clientId;
            }
            try {
                final String property = System.getProperty("microedition.platform");
                if (property != null && property.length() > 0) {
                    s = s + "&ua=" + urlEncode(property);
                }
            }
            catch (Exception ex) {}
            final byte[] response = GameConfig.httpRequest(s, "GET", null);
            if (response != null && response.length > 0) {
                // The HTTP body has no length prefix, so decodeUtf adds one.
                final String xml = decodeUtf(response, false);
                if (xml == null || xml.length() == 0) {
                    throw new Exception("xml null");
                }
                if (clientId == 0L) {
                    saveClientId(Long.parseLong(extractValue(xml, "Client Id=\"", "\"")));
                }
                final String status = extractValue(xml, "Error=\"", "\"");
                // Any status other than "OK" aborts the load and leaves the advert fields null, so
                // isAdReady stays false.
                if (!"OK".equals(status)) {
                    throw new Exception("ia-stat-" + status);
                }
                // The image URL sits between imageTag and the next '<', and it is fetched with a
                // second GET.
                final byte[] imageData = GameConfig.httpRequest(extractValue(xml, AdLoader.imageTag, "<"), "GET", null);
                if (imageData != null && imageData.length > 0) {
                    AdLoader.adImage = Sprite.fromBytes(imageData, 0, imageData.length);
                    AdLoader.adUrl = extractValue(xml, "<tns:URL>", "<");
                    // If the Text element is missing, this throws after the image and URL are set,
                    // so the advert still counts as ready but has no text.
                    AdLoader.adText = extractValue(xml, "<tns:Text>", "<");
                }
            }
        }
        catch (Exception ex2) {
            // Every failure ends here, so task 0 always goes on to clear loading.
            System.out.println("error ia " + ex2.getMessage());
            ex2.printStackTrace();
        }
    }
    // Runs the given task on a new thread and waits until it has finished.
    private static final void runTask(final byte task) {
        final AdLoader loader = startTask(task);
        // Busy-waits in 20 ms steps until run's finally block resets task.
        while (loader.task != -1) {
            sleepQuietly(20L);
        }
    }
    private static final void saveClientId(final long clientId) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The id is stored as an 8-byte big-endian long in record 1. That record is
            // overwritten if the store already has records, and added otherwise; failures are
            // ignored.
            dataOutputStream.writeLong(clientId);
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore store = RecordStore.open(AdLoader.storeName, true);
            if (store.getRecordCount() != 0) {
                store.writeRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            store.close();
        }
        catch (Exception ex) {}
    }
    private static final long loadClientId() {
        // Returns 0 when the store is empty or reading fails, which makes the next load ask for a
        // new id.
        long clientId = 0L;
        InputStream inputStream = null;
        try {
            final RecordStore store = RecordStore.open(AdLoader.storeName, true);
            if (store.getRecordCount() != 0) {
                inputStream = new ByteArrayInputStream(store.readRecord(1));
            }
            store.close();
            if (inputStream != null) {
                clientId = new DataInputStream(inputStream).readLong();
                inputStream.close();
            }
        }
        catch (Exception ex) {}
        return clientId;
    }
    private static String[] buildPercentEscapes() {
        final String[] array = new String[256];
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            sb.setLength(0);
            sb.append('%');
            // The high nibble then the low nibble, so 0xC3 becomes "%C3" and 32 becomes "%20".
            sb.append(AdLoader.hexDigits.charAt((i & 0xF0) >> 4));
            sb.append(AdLoader.hexDigits.charAt(i & 0xF));
            array[i] = sb.toString();
        }
        return array;
    }
    
    @Override
    public final void onCommand(Command object) {
        // Both commands clear showing, which ends task 1's loop; accepted records which one it
        // was. Other commands are ignored.
        if (object == goCommand) {
            AdLoader.accepted = true;
            AdLoader.showing = false;
        }
        else if (object == cancelCommand) {
            AdLoader.accepted = false;
            AdLoader.showing = false;
        }
    }

    
    @Override
    public final void onItemClick(final Command command) {
        // Selecting the image counts only as go, never as cancel.
        if (command == AdLoader.goCommand) {
            AdLoader.accepted = true;
            AdLoader.showing = false;
        }
    }

	@Override
	public final void run()
	{
		try {
		switch (task) {
		case 0:
			// Waits until no other load is running and no advert is on screen, so the fields are
			// never cleared during a display.
			while (AdLoader.loading || AdLoader.showing)
				sleepQuietly(30L);
			AdLoader.loading = true;
			AdLoader.adImage = null;
			AdLoader.adText = null;
			AdLoader.adUrl = null;
			sleepQuietly(60L);
			loadAd();
			loading = false;
			break;
		case 1:
			AdLoader.showing = true;
			AdLoader.accepted = false;
			AdLoader.goCommand = new Command(AdLoader.goLabel, 4, 1);
			AdLoader.cancelCommand = new Command(AdLoader.cancelLabel, 3, 2);
			AdLoader.adView = new ViewContainer(AdLoader.title);
			final ImageItem imageItem = new ImageItem(null, AdLoader.adImage, 3 , null, 2);
			imageItem.setItemListener(AdLoader.goCommand);
			imageItem.setChangeListener(this);
			AdLoader.adView.addChild(imageItem);
			if (AdLoader.adText != null) {
				AdLoader.adView.addLabel(AdLoader.adText);
			}
			AdLoader.adView.handleCommand(AdLoader.goCommand);
			AdLoader.adView.setListener(this);
			// The current screen is saved so that it can be restored once the loop ends.
			previousScreen = Display.getCurrent();
			display.setCurrent(AdLoader.adView);
			final long shownAt = System.currentTimeMillis();
			int cancelShown = 0;
			while (AdLoader.showing) {
				sleepQuietly(30L);
				// The cancel command only appears after the ad has been shown for six seconds.
				if (cancelShown == 0 && Math.abs(System.currentTimeMillis() - shownAt) >= 6000L) {
					AdLoader.adView.handleCommand(AdLoader.cancelCommand);
					cancelShown = 1;
				}
			}
			if (AdLoader.accepted) {
				try {
					AppBase.openUrl(AdLoader.adUrl);
					sleepQuietly(1000L);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				// After an accept, a new advert is loaded unless skipReload is set. A declined
				// advert stays loaded and can be shown again.
				if (!AdLoader.skipReload) {
					startTask((byte)0);
				}
			}
			display.setCurrent(previousScreen);
			Thread.yield();
			AdLoader.adView = null;
			break;
			default:
			break;
		}
		}
		finally {
			// Runs even when the task throws, so runTask always returns.
			task = -1;
		}
	}
    
    static {
        AdLoader.adImage = null;
        AdLoader.adText = null;
        AdLoader.adUrl = null;
        AdLoader.requestUrl = null;
        AdLoader.display = null;
        AdLoader.app = null;
        AdLoader.previousScreen = null;
        AdLoader.adWidth = 0;
        AdLoader.adHeight = 0;
        AdLoader.adView = null;
        AdLoader.goCommand = null;
        AdLoader.cancelCommand = null;
        AdLoader.showing = false;
        AdLoader.accepted = false;
        AdLoader.title = null;
        AdLoader.goLabel = "GO";
        AdLoader.cancelLabel = "Cancel";
        // Name of the record store that holds the client id.
        AdLoader.storeName = "sgiuyq";
        AdLoader.loading = false;
        AdLoader.skipReload = false;
        requestTemplate = new byte[] { 0, 86, 104, 116, 116, 112, 58, 47, 47, 109, 50, 109, 49, 46, 105, 110, 110, 101, 114, 45, 97, 99, 116, 105, 118, 101, 46, 99, 111, 109, 47, 115, 105, 109, 112, 108, 101, 77, 50, 77, 47, 99, 108, 105, 101, 110, 116, 82, 101, 113, 117, 101, 115, 116, 65, 100, 63, 97, 105, 100, 61, 91, 105, 100, 93, 38, 118, 61, 83, 109, 50, 109, 45, 49, 46, 53, 46, 49, 38, 112, 111, 61, 91, 112, 111, 114, 116, 93 };
        // Built from bytes at class load; loadAd uses it as the start marker of the image URL.
        imageTag = new String(new byte[] { 60, 116, 110, 115, 58, 73, 109, 97, 103, 101, 62 });
        AdLoader.hexDigits = "0123456789ABCDEF";
        AdLoader.percentEscapes = buildPercentEscapes();
    }
}
