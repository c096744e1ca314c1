/*
 * Fetches one ad over HTTP on a background thread and shows it as a blocking prompt. configure
 * builds the request address and starts task 0, whose fetchAd reads the XML reply, stores a
 * first-seen client id, checks the status and loads the image, link and text into static fields.
 * showPrompt, when isReady holds and no prompt is open, runs task 1 on a new thread and polls
 * until it ends. Task 1 shows the ad screen, waits until a command handler clears busy, opens the
 * link on acceptance and may start a new fetch. Static fields carry state between these threads.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.AdCallback;
import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.CommandListener;
import com.jalrorel.game.artofwar2ol.Display;
import com.jalrorel.game.artofwar2ol.ImageItem;
import com.jalrorel.game.artofwar2ol.RecordStore;
import com.jalrorel.game.artofwar2ol.ScreenBase;
import com.jalrorel.game.artofwar2ol.ViewContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InfoFetcher implements Runnable, CommandListener, AdCallback
{
   /**
    * Ad image, null until a fetch succeeds and cleared at the start of each new fetch; isReady
    * needs it.
    */
   private static com.jalrorel.game.artofwar2ol.ImageLoader palette = null;
   /**
    * Optional text under the image, added to the screen only when non-null.
    */
   private static String promptText = null;
   /**
    * Link opened on acceptance; set only after the image loaded, so a reply without it leaves
    * isReady false.
    */
   private static String url = null;
   private static String baseUrl = null;
   private static Display displayManager = null;
   private static AppBase app = null;
   private static ScreenBase displayScreen = null;
   private static int screenWidth = 0;
   private static int screenHeight = 0;
   private static ViewContainer container = null;
   private static Command okCommand = null;
   private static Command cancelCommand = null;
   /**
    * True while task 1's screen is open; the command handlers clear it to end the wait loop, and
    * task 0 will not start while it is set.
    */
   private static boolean busy = false;
   /**
    * The user's choice: true after the ok command, false after cancel; showPrompt returns it.
    */
   private static boolean dismissed = false;
   private static String musicFile = null;
   private static String okText = "GO";
   private static String cancelText = "Cancel";
   /**
    * Name of the record store that keeps the client id as record 1.
    */
   private static String musicFileB = "sgiuyq";
   /**
    * True during task 0's fetch, so isReady answers false while the fields are half filled.
    */
   private static boolean loading = false;
   /**
    * When true, accepting the ad does not start a new fetch.
    */
   private static boolean noReload = false;
   /**
    * AppConfig.decodeUtf turns this into the request template; configure then fills its "[id]" and
    * "[port]" tokens.
    */
   private static final byte encodedUrl[] = new byte[] {
      0, 86, 104, 116, 116, 112, 58, 47, 47, 109, 50, 109, 49, 46, 105, 110, 110, 101, 114, 45, 97,
      99, 116, 105, 118, 101, 46, 99, 111, 109, 47, 115, 105, 109, 112, 108, 101, 77, 50, 77, 47,
      99, 108, 105, 101, 110, 116, 82, 101, 113, 117, 101, 115, 116, 65, 100, 63, 97, 105, 100, 61,
      91, 105, 100, 93, 38, 118, 61, 83, 109, 50, 109, 45, 49, 46, 53, 46, 49, 38, 112, 111, 61, 91,
      112, 111, 114, 116, 93
   };
   /**
    * Start marker of the image address in the reply; fetchAd reads from here up to the next '<'.
    */
   private static final String imageTag = new String(new byte[] {60, 116, 110, 115, 58, 73, 109, 97, 103, 101, 62});
   /**
    * Must stay declared above escapes: static initializers run in text order, and buildEscapes
    * reads this string.
    */
   private static String hexDigits = "0123456789ABCDEF";
   /**
    * One "%XX" string per byte value, indexed by the byte.
    */
   private static String[] escapes = buildEscapes();
   /**
    * 0 runs a fetch, 1 shows the prompt; run sets it to -1 when done, which ends runTaskAndWait's
    * poll.
    */
   private byte task = -1;

   private InfoFetcher(byte task)
   {
      this.task = task;
   }

   /**
    * Each call starts its own thread; the returned object lets the caller poll its task field.
    */
   private static final InfoFetcher startTask(byte task)
   {
      InfoFetcher fetcher = new InfoFetcher(task);
      (new Thread(fetcher)).start();
      return fetcher;
   }

   /**
    * Letters, digits and the nine marks - _ . ! ~ * ' ( ) pass through, a space becomes '+', and
    * anything else is written as percent-escaped UTF-8 bytes. For 'é' (233): 192 | 233 >> 6 = 195
    * and 128 | (233 & 63) = 169 give "%C3%A9". Null input returns null.
    */
   private static String urlEncode(String text)
   {
      if (text == null)
      {
         text = null;
      }
      else
      {
         StringBuffer buffer = new StringBuffer();
         int length = text.length();

         for (int pos = 0; pos < length; ++pos)
         {
            char ch = text.charAt(pos);
            if ('A' <= ch && ch <= 'Z')
            {
               buffer.append((char)ch);
            }
            else if ('a' <= ch && ch <= 'z')
            {
               buffer.append((char)ch);
            }
            else if ('0' <= ch && ch <= '9')
            {
               buffer.append((char)ch);
            }
            else if (ch == 32)
            {
               buffer.append('+');
            }
            else if (ch != 45 && ch != 95 && ch != 46 && ch != 33 && ch != 126 && ch != 42 && ch != 39 && ch != 40 && ch != 41)
            {
               // percent-encode the UTF-8 bytes of the character
               if (ch <= 127)
               {
                  buffer.append(escapes[ch]);
               }
               else if (ch <= 2047)
               {
                  buffer.append(escapes[192 | ch >> 6]);
                  buffer.append(escapes[128 | ch & 63]);
               }
               else
               {
                  // Characters above 2047 take the three-byte form, with 4, 6 and 6 bits per byte.
                  buffer.append(escapes[224 | ch >> 12]);
                  buffer.append(escapes[128 | ch >> 6 & 63]);
                  buffer.append(escapes[128 | ch & 63]);
               }
            }
            else
            {
               buffer.append((char)ch);
            }
         }

         text = buffer.toString();
      }

      return text;
   }

   /**
    * Returns the text between the first start marker and the next end marker, with every "&amp;"
    * turned back into '&'. A missing start marker throws. A missing end marker makes substring
    * throw.
    */
   private static String extract(String source, String start, String end) throws Exception
   {
      int pos = source.indexOf(start);
      if (pos != -1)
      {
         source = source.substring(pos + start.length(), source.indexOf(end, pos + start.length()));

         while (true)
         {
            pos = source.indexOf("&amp;");
            if (pos == -1)
            {
               break;
            }

            // One occurrence is replaced per pass and the scan restarts, so "a&amp;amp;b" becomes
            // "a&amp;b" and then "a&b".
            source = source.substring(0, pos) + "&" + source.substring(pos + "&amp;".length());
         }
      }
      else
      {
         throw new Exception("no " + start);
      }

      return source;
   }

   /**
    * Turns bytes into a string through DataInputStream.readUTF. With hasLength false the raw bytes
    * get a two-byte big-endian length in front; three bytes get 0 and 3. Null data gives "", and a
    * decoding error gives null.
    */
   private static String readUtf(byte[] data, boolean hasLength)
   {
      String result;
      if (data == null)
      {
         result = "";
      }
      else
      {
         if (!hasLength)
         {
            // prepend the two-byte length that readUTF expects
            byte[] raw = data;
            data = new byte[data.length + 2];
            int length = raw.length;
            data[0] = (byte)(length >> 8 & 255);
            data[1] = (byte)(length & 255);
            System.arraycopy(raw, 0, data, 2, raw.length);
         }

         // Stays null when readUTF fails, which fetchAd treats as an empty reply.
         result = null;

         try
         {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            result = stream.readUTF();
         }
         catch (IOException e)
         {
            ;
         }
      }

      return result;
   }

   /**
    * An interrupt only ends the pause early.
    */
   private static final void sleep(long millis)
   {
      try
      {
         Thread.sleep(millis);
      }
      catch (Exception e)
      {
         ;
      }
   }

   /**
    * Must run before showPrompt can succeed: it stores the screen size for the query and returns
    * at once while the first fetch runs on its own thread.
    */
   public static final void configure(AppBase application, String id, int port, int width, int height)
   {
      app = application;
      displayManager = Display.getInstance();
      baseUrl = AppConfig.decodeUtf(encodedUrl, true);
      baseUrl = replace(baseUrl, "[id]", id);
      baseUrl = replace(baseUrl, "[port]", port + "");
      screenWidth = width;
      screenHeight = height;
      startTask((byte)0);
   }

   private static boolean isReady()
   {
      // A prompt needs a finished fetch that produced both the image and the link.
      return !loading && palette != null && url != null;
   }

   /**
    * Blocks the calling thread until the user closes the prompt and returns true only on
    * acceptance. Null labels keep the previous values. keepAd is stored even when no prompt is
    * shown, and false comes back when no ad is ready or a prompt is already open.
    */
   public static final boolean showPrompt(String title, String okLabel, String cancelLabel, boolean keepAd)
   {
      noReload = keepAd;
      boolean accepted;
      if (isReady() && !busy)
      {
         if (title != null)
         {
            musicFile = title;
         }

         if (okLabel != null)
         {
            okText = okLabel;
         }

         if (cancelLabel != null)
         {
            cancelText = cancelLabel;
         }

         runTaskAndWait((byte)1);
         accepted = dismissed;
      }
      else
      {
         accepted = false;
      }

      return accepted;
   }

   /**
    * Replaces every occurrence of token, rescanning from the start each pass: replace("a[id]b",
    * "[id]", "7") gives "a7b". A null source gives null, a null token returns source unchanged,
    * and a null value deletes the token.
    */
   private static String replace(String source, String token, String value)
   {
      String result;
      if (source == null)
      {
         result = null;
      }
      else if (token == null)
      {
         result = source;
      }
      else
      {
         // result holds the replacement text until the loop ends and then takes the finished
         // string.
         result = value == null ? "" : value;

         try
         {
            while (true)
            {
               int pos = source.indexOf(token);
               if (pos < 0)
               {
                  break;
               }

               source = source.substring(0, pos) + result + source.substring(pos + token.length());
            }
         }
         catch (Exception e)
         {
            ;
         }

         result = source;
      }

      return result;
   }

   /**
    * Adds "&w", "&h" and "&cid" only for positive sizes and a stored id, sends the request and
    * parses the reply. The reply's client id is read and saved only when none was stored. A status
    * other than "OK", or any missing marker, throws into the catch, which prints the error and
    * leaves the ad fields as the fetch found them.
    */
   private static void fetchAd()
   {
      long clientId = loadClientId();

      try
      {
         String requestUrl = baseUrl;
         if (screenWidth > 0)
         {
            requestUrl = requestUrl + "&w=" + screenWidth;
         }

         if (screenHeight > 0)
         {
            requestUrl = requestUrl + "&h=" + screenHeight;
         }

         if (clientId != 0L)
         {
            requestUrl = requestUrl + "&cid=" + clientId;
         }

         try
         {
            String platform = System.getProperty("microedition.platform");
            if (platform != null && platform.length() > 0)
            {
               // The platform name may hold spaces or other marks, so it is encoded for the query.
               requestUrl = requestUrl + "&ua=" + urlEncode(platform);
            }
         }
         catch (Exception e)
         {
            ;
         }

         byte[] response = AppConfig.httpRequest(requestUrl, "GET", (byte[])null);
         if (response != null && response.length > 0)
         {
            // The HTTP body has no length prefix of its own.
            String xml = readUtf(response, false);
            if (xml == null || xml.length() == 0)
            {
               throw new Exception("xml null");
            }

            if (clientId == 0L)
            {
               // A non-numeric id makes Long.parseLong throw, ending the fetch in the catch below.
               clientId = Long.parseLong(extract(xml, "Client Id=\"", "\""));
               saveClientId(clientId);
            }

            String status = extract(xml, "Error=\"", "\"");
            if (!"OK".equals(status))
            {
               throw new Exception("ia-stat-" + status);
            }

            String imageUrl = imageTag;
            imageUrl = extract(xml, imageUrl, "<");
            response = AppConfig.httpRequest(imageUrl, "GET", (byte[])null);
            if (response != null && response.length > 0)
            {
               // The image is stored before the link and text; if extracting the link throws,
               // isReady stays false.
               palette = com.jalrorel.game.artofwar2ol.ImageLoader.createImage(response, 0, response.length);
               url = extract(xml, "<tns:URL>", "<");
               promptText = extract(xml, "<tns:Text>", "<");
            }
         }
      }
      catch (Exception e)
      {
         System.out.println("error ia " + e.getMessage());
         e.printStackTrace();
      }
   }

   /**
    * Blocks the caller, polling every 20 ms until run's finally block sets task to -1.
    */
   private static final void runTaskAndWait(byte task)
   {
      InfoFetcher fetcher = startTask(task);

      while (fetcher.task != -1)
      {
         sleep(20L);
      }
   }

   /**
    * Writes the id as eight bytes: a new record when the store is empty, otherwise over record 1.
    * Errors are ignored.
    */
   private static final void saveClientId(long clientId)
   {
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream stream = new DataOutputStream(bytes);
         stream.writeLong(clientId);
         stream.close();
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.open(musicFileB, true);
         if (store.getRecordCount() == 0)
         {
            store.addRecord(data, 0, data.length);
         }
         else
         {
            store.writeRecord(1, data, 0, data.length);
         }

         store.close();
      }
      catch (Exception e)
      {
         ;
      }
   }

   /**
    * Returns 0 when the store is empty or reading fails; 0 also means "no id" to fetchAd.
    */
   private static final long loadClientId()
   {
      long clientId;
      try
      {
         InputStream stream = null;
         RecordStore store = RecordStore.open(musicFileB, true);
         if (store.getRecordCount() != 0)
         {
            byte[] data = store.readRecord(1);
            stream = new ByteArrayInputStream(data);
         }

         store.close();
         clientId = 0L;
         if (stream != null)
         {
            clientId = (new DataInputStream(stream)).readLong();
            stream.close();
         }
      }
      catch (Exception e)
      {
         clientId = 0L;
      }

      return clientId;
   }

   /**
    * Builds "%" plus two uppercase hex digits per value: 195 gives (195 & 240) >> 4 = 12, 'C', and
    * 195 & 15 = 3, so "%C3".
    */
   private static String[] buildEscapes()
   {
      String[] table = new String[256];
      StringBuffer buffer = new StringBuffer();

      for (int code = 0; code < table.length; ++code)
      {
         buffer.setLength(0);
         buffer.append('%');
         buffer.append(hexDigits.charAt((code & 240) >> 4));
         buffer.append(hexDigits.charAt(code & 15));
         table[code] = buffer.toString();
      }

      return table;
   }

   @Override
   public final void onCommand(Command command)
   {
      // Both commands clear busy, which ends the wait loop in task 1; only ok marks acceptance.
      if (command == okCommand)
      {
         dismissed = true;
         busy = false;
      }
      else if (command == cancelCommand)
      {
         dismissed = false;
         busy = false;
      }
   }

   /**
    * The image item's command, given when the user clicks the ad, counts as accepting and ends the
    * prompt loop in run.
    */
   @Override
   public final void onCommandShown(Command command)
   {
      if (command == okCommand)
      {
         dismissed = true;
         busy = false;
      }
   }

   @Override
   public final void run()
   {
      try
      {
         switch (task)
         {
            case 0:
               // load a new ad once no prompt is showing
               while (loading || busy)
               {
                  sleep(30L);
               }

               // loading is set before the fields are cleared, so isReady never sees the cleared
               // state as a finished fetch.
               loading = true;
               palette = null;
               promptText = null;
               url = null;
               sleep(60L);
               fetchAd();
               loading = false;
               break;
            case 1:
               // show the ad screen and wait for the user's choice
               busy = true;
               dismissed = false;
               // The screen is rebuilt on every prompt with the current labels and title.
               okCommand = new Command(okText, 4, 1);
               cancelCommand = new Command(cancelText, 3, 2);
               container = new ViewContainer(musicFile);

               ImageItem item = new ImageItem(null, palette, 3, null, 2);
               item.setDefaultCommand(okCommand);
               item.setItemListener(this);
               container.addChild(item);
               if (promptText != null)
               {
                  container.addLabel(promptText);
               }

               container.addCommand(okCommand);
               container.setCommandListener(this);
               // The current screen is saved so the same one comes back after the prompt closes.
               displayScreen = Display.getCurrentScreen();
               displayManager.setCurrent(container);
               boolean cancelShown = false;
               long shownAt = System.currentTimeMillis();

               while (busy)
               {
                  sleep(30L);
                  // The cancel command is added once, only after the prompt has been up for at
                  // least 6000 ms, so early on only accepting can close it.
                  if (!cancelShown && Math.abs(System.currentTimeMillis() - shownAt) >= 6000L)
                  {
                     container.addCommand(cancelCommand);
                     cancelShown = true;
                  }
               }

               // After acceptance the link is opened and, unless noReload is set, a new fetch
               // starts; after a cancel the loaded ad stays ready for the next prompt.
               if (dismissed)
               {
                  try
                  {
                     AppBase.openUrl(url);
                     sleep(1000L);
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                  }

                  if (!noReload)
                  {
                     startTask((byte)0);
                  }
               }

               displayManager.setCurrent(displayScreen);
               Thread.yield();
               container = null;
               break;
            default:
               break;
         }
      }
      finally
      {
         // Runs even when a step throws, so a waiting runTaskAndWait always ends.
         task = -1;
      }
   }
}
