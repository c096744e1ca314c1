/*
 * Each startThread call runs one network step on a new thread, chosen by mode;
 * session.sendInProgress picks direct HTTP or the transport queue for requests. A request sends
 * the payload prepared by state, and the reply, a four-byte big-endian length then bytes
 * XOR-masked with a 15-byte key, is decoded into state.responseBuffer and checked against
 * state.checksumKey. A good reply sets session.hasPending and the thread waits until another
 * thread clears it. run copies generation at start and gives up at its checkpoints once running is
 * cleared or generation changes; session.lastStatus reports the outcome.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.HttpConnection;
import com.jalrorel.game.artofwar2ol.MalformedUrlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class NetworkWorker implements Runnable
{
   BattleScene state;
   RetryQueue session;
   NetworkThread transport;
   /**
    * A run copies this at start; a change made elsewhere makes that run give up at its next check
    * and leave running alone.
    */
   int generation;
   HttpConnection httpConnection;
   /**
    * Position in key for the rolling XOR; reset to 0 before each reply is decoded.
    */
   int index;
   private InputStream input;
   private OutputStream output;
   byte mode = -1;
   /**
    * Set by startThread and cleared at the end of run only when generation is unchanged; clearing
    * it elsewhere stops a request at its next check.
    */
   boolean running = false;
   /**
    * Rebuilt from session.words[0] before every request.
    */
   byte[] key = new byte[15];

   /**
    * Reads one byte from the HTTP stream, XORs it with key[index] and advances index, wrapping
    * after 15. On an IOException it returns 0 without advancing.
    */
   private int readXorByte()
   {
      int value = 0;

      try
      {
         int read = this.input.read();
         value = this.key[this.index] ^ read;
         this.index = (this.index + 1) % this.key.length;
      }
      catch (IOException e)
      {
         ;
      }

      return value;
   }

   final void startThread()
   {
      // Set before the thread starts so run's checks see it true from the first one.
      this.running = true;
      (new Thread(this)).start();
   }

   // mode 0 switches the transport, 1 aborts the HTTP connection, 2 performs one request
   @Override
   public final void run()
   {
      int startGeneration = this.generation;
      dispatch:
      switch (this.mode)
      {
         case 0:
            // First condition: the connection mode is non-zero, no switch time is recorded and
            // lastSendTime is at least 3. Then the time is recorded and sendInProgress flipped; in
            // mode 2 the transport is also disconnected.
            if (this.state.connectionMode != 0 && this.session.startTime == 0L && this.session.lastSendTime >= 3L)
            {
               this.session.startTime = System.currentTimeMillis();
               this.session.sendInProgress = !this.session.sendInProgress;
               this.session.lastSendTime = 0L;
               if (this.state.connectionMode == 2)
               {
                  this.transport.disconnect();
               }
            }
            else if (this.state.connectionMode != 0 && this.session.startTime != 0L && this.session.lastSendTime >= 3L)
            {
               // With a switch time recorded, the time is refreshed; unless the mode is 2 and
               // BattleScene.isConnected is false, the time is cleared and sendInProgress flipped
               // back.
               this.session.startTime = System.currentTimeMillis();
               if (this.state.connectionMode != 2 || BattleScene.isConnected())
               {
                  this.session.startTime = 0L;
                  this.session.lastSendTime = 0L;
                  this.session.sendInProgress = !this.session.sendInProgress;
               }
            }
            break;
         case 1:
            // Only on the direct HTTP path and with bit 0 of state.networkFlags set.
            if (this.session.sendInProgress && (this.state.networkFlags & 1) != 0)
            {
               try
               {
                  if (this.httpConnection != null)
                  {
                     this.httpConnection.close();
                  }
               }
               catch (Exception e)
               {
                  ;
               }

               try
               {
                  if (this.httpConnection != null)
                  {
                     this.httpConnection = null;
                  }
               }
               catch (Exception e)
               {
                  ;
               }
            }
            break;
         case 2:
            try
            {
               // A null or empty first word is loaded before use; a word shorter than 15
               // characters throws in the key loop and ends as status -8.
               if (this.session.words[0] == null || "".equals(this.session.words[0]))
               {
                  this.session.loadWords();
               }

               String word = this.session.words[0];
               this.state.prepareKey();

               for (int pos = 0; pos < this.key.length; ++pos)
               {
                  // Each key byte is a word character XORed with one byte of payloadFlag, taken
                  // low to high and repeating every four positions: position 5 shifts by 8 and so
                  // uses the second-lowest byte.
                  this.key[pos] = (byte)(word.charAt(pos) ^ this.session.payloadFlag >> pos % 4 * 8);
               }

               this.state.preparePayload();
               // The direct HTTP path needs the full address; the transport gets only the query
               // part.
               String request = this.session.sendInProgress ? "http://battle-server.example/srv/?d=" : "d=";

               for (int pos = 0; pos < this.session.payload.length; ++pos)
               {
                  // Each payload byte becomes one character from 0 to 255.
                  request = request + (char)(this.session.payload[pos] & 255);
               }

               int checksum;
               if (!this.session.sendInProgress)
               {
                  this.transport.enqueue(request, (byte)2);
                  this.session.lastStatus = 1;
                  byte[] response = null;

                  // Polls the transport every 100 ms until a non-empty reply arrives, leaving
                  // through break dispatch, with no status change, once running is cleared or
                  // generation changes.
                  while (true)
                  {
                     if (response == null || response.length <= 0)
                     {
                        response = this.transport.receive();
                        if (this.running && startGeneration == this.generation)
                        {
                           if (response == null || response.length <= 0)
                           {
                              Thread.sleep(100L);
                           }
                           continue;
                        }
                     }

                     if (!this.running || startGeneration != this.generation)
                     {
                        break dispatch;
                     }

                     if (response.length < 4)
                     {
                        // checksumKey - 1 makes the sum 2 * checksumKey - 1, which is odd and
                        // never 0, so short or bad replies always end as status -6.
                        checksum = this.state.checksumKey - 1;
                        break;
                     }

                     // Big-endian length: bytes 0, 0, 1, 2 give 258. It must fit both the response
                     // buffer and the bytes actually received.
                     int length = (response[0] & 255) << 24 | (response[1] & 255) << 16 | (response[2] & 255) << 8 | response[3] & 255;
                     if (length < 0 || length > this.state.responseBuffer.length || length > response.length - 4)
                     {
                        checksum = this.state.checksumKey - 1;
                        break;
                     }

                     this.index = 0;
                     checksum = 0;

                     for (int pos = 0; pos < length; ++pos)
                     {
                        this.state.responseBuffer[pos] = (byte)(response[4 + pos] ^ this.key[this.index]);
                        this.index = (this.index + 1) % this.key.length;
                        // The checksum is the XOR of the decoded bytes as sign-extended ints.
                        checksum ^= this.state.responseBuffer[pos];
                     }
                     break;
                  }
               }
               else
               {
                  this.httpConnection = (HttpConnection)Connector.open(request, 3);
                  if (!this.running || startGeneration != this.generation)
                  {
                     break;
                  }

                  this.session.lastStatus = 1;
                  this.httpConnection.setRequestMethod("GET");
                  if (this.httpConnection.getResponseCode() != 200)
                  {
                     // Any code other than 200 ends the request as status -5.
                     throw new IOException("Too many connection retries!");
                  }

                  if (!this.running || startGeneration != this.generation)
                  {
                     break;
                  }

                  this.input = this.httpConnection.openInputStream();
                  if (!this.running || startGeneration != this.generation)
                  {
                     break;
                  }

                  // In idle mode, unless paused, session.running is cleared and the thread waits
                  // for data; after 10000 ms without any, session.running is set again and the
                  // wait ends.
                  if (this.session.idle)
                  {
                     if (!this.session.paused)
                     {
                        this.session.timeoutMark = System.currentTimeMillis();
                        this.session.running = false;
                     }

                     while (this.input.available() == 0 && this.running && startGeneration == this.generation)
                     {
                        if (!this.session.paused && this.session.timeoutMark + 10000L < System.currentTimeMillis())
                        {
                           this.session.running = true;
                           break;
                        }

                        Thread.sleep(100L);
                     }
                  }

                  if (!this.running || startGeneration != this.generation)
                  {
                     break;
                  }

                  if (this.session.idle && this.session.running)
                  {
                     this.session.timeoutMark = System.currentTimeMillis();
                  }

                  // End of stream on any of the four reads returns -1, whose shift sets the sign
                  // bit, so the length check below throws.
                  int length = this.input.read() << 24 | this.input.read() << 16 | this.input.read() << 8 | this.input.read();
                  if (!this.running || startGeneration != this.generation)
                  {
                     break;
                  }

                  if (length < 0 || length > this.state.responseBuffer.length)
                  {
                     throw new IOException("Invalid response length");
                  }

                  // Data that came while waiting in idle mode sets paused, so later requests skip
                  // the 10-second timeout.
                  if (!this.session.paused && this.session.idle && !this.session.running)
                  {
                     this.session.paused = true;
                  }

                  // When the wait timed out and the mark is within 2000 ms of now, idle mode ends.
                  if (this.session.idle && this.session.running && this.session.timeoutMark + 2000L >= System.currentTimeMillis())
                  {
                     this.session.running = false;
                     this.session.idle = false;
                  }

                  this.index = 0;
                  checksum = 0;

                  for (int pos = 0; pos < length; ++pos)
                  {
                     this.state.responseBuffer[pos] = (byte)this.readXorByte();
                     checksum ^= this.state.responseBuffer[pos];
                  }
               }

               // A reply is good only when its checksum equals -checksumKey.
               if (checksum + this.state.checksumKey != 0)
               {
                  this.session.lastStatus = -6;
               }
               else
               {
                  // A reply to the payload marked in GameData.lastErrorIndex is passed on as type
                  // 0 and the mark is reset to -1; any other reply's first byte gives its type.
                  if (this.session.payloadId == GameData.lastErrorIndex)
                  {
                     GameData.lastErrorIndex = -1;
                     this.state.responseType = 0;
                  }
                  else
                  {
                     this.state.responseType = this.state.responseBuffer[0];
                     this.state.responseStage = 1;
                     this.state.responseOffset = 0;
                     this.state.responseTicks = 0;
                  }

                  // hand the response over and wait until it has been consumed
                  this.session.hasPending = true;

                  while (this.session.hasPending)
                  {
                     Thread.sleep(100L);
                  }

                  // 0 is written only after the consumer cleared hasPending; 1 means a request is
                  // under way, and -1, -2, -5, -6 and -8 mark the failures below and above.
                  this.session.lastStatus = 0;
               }
            }
            catch (SecurityException e)
            {
               this.session.lastStatus = -1;
            }
            catch (MalformedUrlException e)
            {
               this.session.lastStatus = -2;
            }
            catch (IOException e)
            {
               this.session.lastStatus = -5;
               e.printStackTrace();
            }
            catch (Exception e)
            {
               this.session.lastStatus = -8;
               e.printStackTrace();
            }
            finally
            {
               // Only the direct HTTP path opens streams and a connection, so only it releases
               // them and clears the fields.
               if (this.session.sendInProgress)
               {
                  AppConfig.closeStream(this.input);
                  AppConfig.closeOutputStream(this.output);
                  AppConfig.disposeQuietly(this.httpConnection);
                  this.httpConnection = null;
                  this.input = null;
                  this.output = null;
               }
            }
            break;
         default:
            break;
      }

      // A run that outlived a generation change must not clear the flag of the run that replaced
      // it.
      if (startGeneration == this.generation)
      {
         this.running = false;
      }

   }
}
