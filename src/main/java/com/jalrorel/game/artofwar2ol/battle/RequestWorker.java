/*
 * Runs one network step on a fresh thread per launch, chosen by state: 0 decides when to switch
 * transport, 1 drops the HTTP connection, and 2 sends the prepared payload and decodes the reply
 * into gameState.responseData. For step 2, payloadFlag picks the transport: true sends a GET
 * through HttpConnection, and false queues the request on the SocketClient and polls readPacket.
 * Replies are XOR-decoded with a 15-byte key and checked against expectedChecksum, and the outcome
 * is left in session.status. Changing generation makes a running step give up.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.HttpConnection;
import com.jalrorel.game.artofwar2ol.MalformedUrlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class RequestWorker implements Runnable {
   BattleMapView gameState;
   PacketSender session;
   SocketClient network;
   /**
    * Selects the branch of run (0, 1 or 2); any other value, including the initial -1, makes run
    * do nothing but clear running.
    */
   byte state;
   boolean running;
   /**
    * run captures this at start; if it changes while a request is in flight, the run stops at its
    * next check and leaves running alone.
    */
   int generation;
   private InputStream input;
   private OutputStream output;
   HttpConnection connection;
   /**
    * Rolling XOR key, rebuilt on every step-2 run and walked from keyIndex 0, wrapping after 15
    * bytes.
    */
   byte[] key;
   int keyIndex;

   public RequestWorker() {
      this.state = -1;
      this.running = false;
      this.generation = 0;
      this.key = new byte[15];
   }

   /**
    * XORs one HTTP reply byte with the current key byte and advances keyIndex modulo 15, so byte
    * 15 reuses key[0]. On an IOException it returns 0 and keyIndex stays put.
    */
   private int readKeyedByte() {
      int value = 0;

      try {
         int raw = this.input.read();
         value = raw ^ this.key[this.keyIndex];
         this.keyIndex = (this.keyIndex + 1) % this.key.length;
      } catch (IOException ignored) {
         ;
      }

      return value;
   }

   /**
    * running is set before the thread starts, so callers see the worker busy at once.
    */
   final void launch() {
      this.running = true;
      (new Thread(this)).start();
   }

   @Override
   public final void run() {
      int startGeneration = this.generation;
      int index;
      int checksum;
      byte[] packet;
      int length;
      String keySource;
      String request;
      dispatch:
      switch(this.state) {
      case 0:
         // With lastAt unset and at least three sends counted, this flips the transport, stamps
         // the time and restarts the count; in transportMode 2 the socket is also disconnected.
         if (this.gameState.transportMode != 0 && this.session.lastAt == 0L && this.session.sentAt >= 3L) {
            this.session.lastAt = System.currentTimeMillis();
            this.session.payloadFlag = !this.session.payloadFlag;
            this.session.sentAt = 0L;
            if (this.gameState.transportMode == 2) {
               this.network.disconnect();
            }
         } else if (this.gameState.transportMode != 0 && this.session.lastAt != 0L && this.session.sentAt >= 3L) {
            this.session.lastAt = System.currentTimeMillis();
            if (this.gameState.transportMode != 2 || BattleMapView.canSwitchTransport()) {
               this.session.lastAt = 0L;
               this.session.sentAt = 0L;
               this.session.payloadFlag = !this.session.payloadFlag;
            }
         }
         break;
      case 1:
         // Acts only on the HTTP transport with bit 1 of optionFlags set; close failures are
         // ignored so the reference is dropped regardless.
         if (this.session.payloadFlag) {
            if ((this.gameState.optionFlags & 1) != 0) {
               try {
                  if (this.connection != null) {
                     this.connection.close();
                  }
               } catch (Exception ignored) {
                  ;
               }

               try {
                  if (this.connection != null) {
                     this.connection = null;
                  }
               } catch (Exception ignored) {
                  ;
               }
            }
         }
         break;
      case 2:
         try {
            // The slot string must have at least 15 characters, or charAt throws and the run ends
            // with status -8.
            if (this.session.slotStrings[0] == null || this.session.slotStrings[0] == "") {
               this.session.loadStrings();
            }

            keySource = this.session.slotStrings[0];
            this.gameState.updateLayout();

            // The response key mixes the slot string with the bytes of the payload sequence number.
            for(index = 0; index < this.key.length; ++index) {
               // Example: for index 5 the shift is 5 % 4 * 8 = 8, so key[5] is character 5 XOR the
               // second-lowest byte of payloadSeq.
               this.key[index] = (byte)((byte)keySource.charAt(index) ^ this.session.payloadSeq >> index % 4 * 8);
            }

            this.gameState.preparePayload();
            // The request is this prefix followed by one character per payload byte, each taken as
            // its unsigned value 0–255.
            request = this.session.payloadFlag ? "http://play.example/srv/?d=" : "d=";

            for(index = 0; index < this.session.payload.length; ++index) {
               request = request + (char)(this.session.payload[index] & 255);
            }

            checksum = 0;
            // Socket path: the request is only queued, SocketClient's own thread sends it, and
            // this thread polls for the reply every 100 ms.
            if (!this.session.payloadFlag) {
               this.network.queueSend(request, (byte)2);
               this.session.status = 1;
               packet = null;

               while(true) {
                  if (packet == null || packet.length <= 0) {
                     packet = this.network.readPacket();
                     if (!this.running || startGeneration != this.generation) {
                        break dispatch;
                     }

                     if (packet == null || packet.length <= 0) {
                        Thread.sleep(100L);
                        continue;
                     }
                  }

                  if (!this.running || startGeneration != this.generation) {
                     break dispatch;
                  }

                  // The first four bytes are a big-endian length: bytes 0, 0, 1, 2 give 258.
                  // Packets under four bytes give -1.
                  length = packet.length < 4 ? -1 : (packet[0] & 255) << 24 | (packet[1] & 255) << 16 | (packet[2] & 255) << 8 | packet[3] & 255;
                  if (length < 0 || length > packet.length - 4 || length > this.gameState.responseData.length) {
                     // This makes the final sum 2 * expectedChecksum - 1, which is odd and never
                     // zero, forcing status -6.
                     checksum = this.gameState.expectedChecksum - 1;
                     break;
                  }

                  this.keyIndex = 0;
                  checksum = 0;

                  for(index = 0; index < length; ++index) {
                     this.gameState.responseData[index] = (byte)(packet[index + 4] ^ this.key[this.keyIndex]);
                     this.keyIndex = (this.keyIndex + 1) % this.key.length;
                     checksum ^= this.gameState.responseData[index];
                  }
                  break;
               }
            } else {
               // Any HTTP status other than 200 ends the run through the IOException handler with
               // status -5.
               this.connection = (HttpConnection)ConnectionOpener.openConnection(request, 3);
               if (!this.running || startGeneration != this.generation) {
                  break;
               }

               this.session.status = 1;
               this.connection.setRequestMethod("GET");
               if (this.connection.getResponseCode() != 200) {
                  throw new IOException("Too many connection retries!");
               }

               if (!this.running || startGeneration != this.generation) {
                  break;
               }

               this.input = this.connection.openInputStream();
               if (!this.running || startGeneration != this.generation) {
                  break;
               }

               // With session.ready set, this polls every 100 ms for the first reply bytes and
               // sets retrying once 10 s pass since session.timeout; the clock restarts only when
               // not paused.
               if (this.session.ready) {
                  if (!this.session.paused) {
                     this.session.timeout = System.currentTimeMillis();
                     this.session.retrying = false;
                  }

                  while(this.input.available() == 0 && this.running && startGeneration == this.generation) {
                     if (!this.session.paused && this.session.timeout + 10000L < System.currentTimeMillis()) {
                        this.session.retrying = true;
                        break;
                     }

                     Thread.sleep(100L);
                  }
               }

               if (!this.running || startGeneration != this.generation) {
                  break;
               }

               if (this.session.ready && this.session.retrying) {
                  this.session.timeout = System.currentTimeMillis();
               }

               // The four length bytes are read raw; only the body goes through the key.
               length = this.input.read() << 24 | this.input.read() << 16 | this.input.read() << 8 | this.input.read();
               if (!this.running || startGeneration != this.generation) {
                  break;
               }

               if (!this.session.paused && this.session.ready && !this.session.retrying) {
                  this.session.paused = true;
               }

               // A reply arriving within 2 s of the retry stamp set just above ends the retry and
               // clears ready.
               if (this.session.ready && this.session.retrying && this.session.timeout + 2000L >= System.currentTimeMillis()) {
                  PacketSender activeSession = this.session;
                  this.session.retrying = false;
                  activeSession.ready = false;
               }

               this.keyIndex = 0;
               checksum = 0;

               if (length > this.gameState.responseData.length) {
                  checksum = this.gameState.expectedChecksum - 1;
               } else {
                  for(index = 0; index < length; ++index) {
                     this.gameState.responseData[index] = (byte)this.readKeyedByte();
                     checksum ^= this.gameState.responseData[index];
                  }
               }
            }

            // The XOR of the decoded bytes must cancel the expected checksum.
            if (checksum + this.gameState.expectedChecksum != 0) {
               this.session.status = -6;
            } else {
               // A reply to the pending payload type consumes it and leaves responseType 0; any
               // other reply takes its type from its first decoded byte and resets the read
               // cursor.
               if (this.session.payloadType == GameState.pendingPayloadType) {
                  GameState.pendingPayloadType = -1;
                  this.gameState.responseType = 0;
               } else {
                  this.gameState.responseType = this.gameState.responseData[0];
                  this.gameState.responseStage = 1;
                  this.gameState.readOffset = 0;
                  this.gameState.readCount = 0;
               }

               // Hands the reply over and blocks until session.sending is cleared; this thread
               // never clears it, so status 0 is set only after the consumer is done.
               this.session.sending = true;

               while(this.session.sending) {
                  Thread.sleep(100L);
               }

               this.session.status = 0;
            }
         } catch (SecurityException e) {
            this.session.status = -1;
         } catch (MalformedUrlException e) {
            this.session.status = -2;
         } catch (IOException e) {
            this.session.status = -5;
            e.printStackTrace();
         } catch (Exception e) {
            this.session.status = -8;
            e.printStackTrace();
         }

         // Only the HTTP path holds streams; they are closed and nulled so the next run opens
         // fresh ones, while the socket stays open.
         if (this.session.payloadFlag) {
            Config.closeInput(this.input);
            Config.closeOutput(this.output);
            Config.releaseDisposable(this.connection);
            this.connection = null;
            this.input = null;
            this.output = null;
         }
         break;
      }

      // A superseded run leaves running alone, because the newer launch owns it.
      if (startGeneration == this.generation) {
         this.running = false;
      }

   }
}
