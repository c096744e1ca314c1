/*
 * Sends short messages to a game server from a background thread and gives callers the messages
 * received. queueSend fills a single pending slot. The thread started by the constructor checks
 * that slot every 100 ms, connects with retries if needed, and hands the message to a SocketWriter
 * queue. connect builds the SocketReader and SocketWriter over the socket streams, and readPacket
 * takes what the reader has collected. The connected flag, set by connect and cleared by
 * disconnect, decides whether sendPacket passes messages on.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.MalformedUrlException;
import com.jalrorel.game.artofwar2ol.SocketConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public final class SocketClient extends Thread {
   /**
    * Static switch shared by every instance; while false, logError and logDebug print nothing.
    */
   private static boolean debugLog = false;
   private SocketConnection socket;
   private DataInputStream reader;
   private DataOutputStream writer;
   private SocketReader packetReader;
   private SocketWriter packetWriter;
   private boolean running;
   private boolean sendPending;
   private String pendingMessage;
   private byte pendingType;
   private boolean connected = false;
   private Random random = new Random();

   public SocketClient() {
      this.start();
   }

   /**
    * On interruption the stack trace is printed and the method returns early, so callers may wait
    * less than asked.
    */
   public static void sleepQuietly(long millis) {
      try {
         Thread.sleep(millis);
         Thread.yield();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   public static void logError(Exception error) {
      if (debugLog) {
         error.printStackTrace();
      }

   }

   public static void logDebug(String message) {
      if (debugLog) {
         System.out.println(message);
      }

   }

   /**
    * Any earlier connection is torn down first, and every exception ends with connected false and
    * a false result.
    */
   private boolean connect(String host, int port) {
      boolean result;
      try {
         if (this.connected) {
            this.disconnect();
         }

         if (port == 0) {
            this.socket = (SocketConnection)ConnectionOpener.openConnection("socket://" + host + ":" + port, 3);
         } else {
            this.socket = (SocketConnection)ConnectionOpener.openConnection("socket://" + host + ":" + port, 3, true);
         }

         this.socket.setSocketOption((byte)2, 1);
         this.reader = this.socket.openDataInputStream();
         this.writer = this.socket.openDataOutputStream();
         this.packetReader = new SocketReader(this);
         this.packetReader.startReceiving(this.reader);
         this.packetWriter = new SocketWriter(this);
         this.packetWriter.startSending(this.writer);
         // connected is set only after both workers are running, so sendPacket never reaches a
         // packetWriter this call has not started.
         this.connected = true;
         result = true;
      } catch (MalformedUrlException e) {
         this.connected = false;
         result = false;
      } catch (Exception e) {
         this.connected = false;
         result = false;
      }

      return result;
   }

   /**
    * Without a live connection the message is dropped, not kept for later.
    */
   private void sendPacket(String message, byte type) {
      if (this.connected) {
         this.packetWriter.enqueue(message, type);
      }

   }

   /**
    * Each char is cut to its low 8 bits: 'A' (0x41) stays 0x41, while '€' (0x20AC) becomes 0xAC. A
    * null text gives an empty array.
    */
   public static byte[] toBytes(String text) {
      int length = text == null ? 0 : text.length();
      byte[] bytes = new byte[length];

      for(int i = 0; i < length; ++i) {
         bytes[i] = (byte)text.charAt(i);
      }

      return bytes;
   }

   /**
    * There is one pending slot only, so a second call before the thread's next poll replaces the
    * first message.
    */
   public final void queueSend(String message, byte type) {
      this.pendingMessage = message;
      this.pendingType = type;
      this.sendPending = true;
   }

   public final boolean connectWithRetries() {
      int attempt = 0;

      boolean success;
      // Each attempt picks one of five consecutive server ports at random.
      for(success = false; !success && attempt < 10; ++attempt) {
         // Masking with 16777215 keeps the value non-negative before % 5, so the port runs from
         // 47584 to 47588. For example, nextInt() of -7 masks to 16777209, which leaves 4 and
         // picks 47588.
         success = this.connect(GameState.serverHost, 47584 + (this.random.nextInt() & 16777215) % 5);
         if (success) {
            sleepQuietly(200L);
         }

         // A connection dropped during the 200 ms pause counts as a failure, so the loop tries
         // again.
         if (!this.connected) {
            success = false;
         }
      }

      return success;
   }

   public final void disconnect() {
      if (this.connected) {
         try {
            // connected is cleared first so sendPacket stops feeding the writer being shut down.
            // The 100 ms pause gives both workers time to stop before their streams close.
            this.connected = false;
            this.packetWriter.shutdown();
            this.packetReader.shutdown();
            sleepQuietly(100L);

            // Each close has its own try, so one failure does not keep the others from closing.
            try {
               if (this.reader != null) {
                  this.reader.close();
               }
            } catch (Exception ignored) {
               ;
            }

            try {
               if (this.writer != null) {
                  this.writer.close();
               }
            } catch (Exception ignored) {
               ;
            }

            try {
               if (this.socket != null) {
                  this.socket.close();
               }

               logDebug("Socket closed");
            } catch (Exception e) {
               logDebug("Network.disconnect: socket.close: ");
            }

            logDebug("Disconnected");
         } catch (Exception e) {
            logDebug("Network.disconnect exception " + e);
         }
      }

   }

   public final byte[] readPacket() {
      // Also hands out a message the reader took in before the server closed the link.
      return this.packetReader == null ? null : this.packetReader.nextMessage();
   }

   @Override
   protected final void finalize() throws Throwable {
      this.running = false;
      this.disconnect();
   }

   @Override
   public final void run() {
      this.running = true;

      while(this.running) {
         sleepQuietly(100L);

         try {
            // If connectWithRetries fails, sendPacket finds no connection and the message is lost,
            // since the flag is cleared either way.
            if (this.sendPending) {
               if (!this.connected) {
                  this.connectWithRetries();
               }

               this.sendPacket(this.pendingMessage, this.pendingType);
               this.sendPending = false;
            }
         } catch (Exception e) {
            // Clearing the flag here keeps a failing message from being retried on every poll.
            this.sendPending = false;
            logError(e);
         }
      }

   }
}
