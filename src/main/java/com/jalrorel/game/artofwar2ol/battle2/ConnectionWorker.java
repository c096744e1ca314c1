/*
 * Runs one network step for the battle screen on its own thread, chosen by task. Task 0 flips
 * queue.encrypted, which chooses between an HTTP GET and a NetworkConnection send. Task 1 flushes
 * and drops the HTTP connection. Task 2 sends currentPacket, checks the reply, and XOR-decodes it
 * into screen.code using a 15-byte key built from strings[0] and currentTime. A run that finds
 * running cleared or generation changed stops without updating the status. The outcome goes to
 * queue.status: 1 while in flight, 0 when finished, and negative on failure.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.HttpConnection;
import com.jalrorel.game.artofwar2ol.MalformedUrlException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ConnectionWorker implements Runnable {
   BattleScreen screen;
   PacketQueue queue;
   NetworkConnection network;
   /**
    * Each run captures this at start. A later mismatch marks the run as superseded: it stops
    * early, does not release streams and does not clear running.
    */
   int generation;
   byte task = -1;
   private InputStream input;
   private OutputStream output;
   HttpConnection connection;
   boolean running = false;
   int keyIndex;
   /**
    * XOR key built in task 2; keyIndex cycles from 0 to 14 and is reset to 0 before each reply.
    */
   byte[] key = new byte[15];

   // Reads one byte of the response and decrypts it with the rolling key.
   private int readDecrypted() {
      int value = 0;

      try {
         int raw = this.input.read();
         // On an IOException this returns 0 and keyIndex does not advance.
         value = this.key[this.keyIndex] ^ raw;
         this.keyIndex = (this.keyIndex + 1) % this.key.length;
      } catch (IOException e) {
      }

      return value;
   }

   final void start() {
      // Set before the thread starts, so run's first checks already see it.
      this.running = true;
      (new Thread(this)).start();
   }

   @Override
   public final void run() {
      int checksum = 0;
      int startGeneration = this.generation;
      taskSwitch:
      switch(this.task) {
      case 0:
         // After at least three sends with no switch pending, the current time is recorded, the
         // mode flipped and the count reset. For connection type 2 the socket is also dropped.
         if (this.screen.connectionType != 0 && this.queue.lastTime == 0L && this.queue.sentCount >= 3L) {
            this.queue.lastTime = System.currentTimeMillis();
            this.queue.encrypted = !this.queue.encrypted;
            this.queue.sentCount = 0L;
            if (this.screen.connectionType == 2) {
               this.network.disconnect();
            }
         } else if (this.screen.connectionType != 0 && this.queue.lastTime != 0L && this.queue.sentCount >= 3L) {
            this.queue.lastTime = System.currentTimeMillis();
            // With a switch pending, the mode flips back and the pending time is cleared. For type
            // 2 this waits for BattleScreen.isReady(), and lastTime stays non-zero so a later call
            // tries again.
            if (this.screen.connectionType != 2 || BattleScreen.isReady()) {
               this.queue.lastTime = 0L;
               this.queue.sentCount = 0L;
               this.queue.encrypted = !this.queue.encrypted;
            }
         }
         break;
      case 1:
         // Only when encrypted mode is on and bit 0 of screen.flags is set. The connection is
         // flushed and dropped but not closed here.
         if (this.queue.encrypted && (this.screen.flags & 1) != 0) {
            try {
               if (this.connection != null) {
                  this.connection.flush();
               }
            } catch (Exception e) {
            }

            try {
               if (this.connection != null) {
                  this.connection = null;
               }
            } catch (Exception e) {
            }
         }
         break;
      case 2:
         try {
            try {
               if (this.queue.strings[0] == null || this.queue.strings[0] == "") {
                  this.queue.loadStrings();
               }

               String keySource = this.queue.strings[0];
               this.screen.initRange();

               for(int index = 0; index < this.key.length; ++index) {
                  // Character i of keySource is XORed with byte i%4 of currentTime, lowest byte
                  // first; for example, index 5 uses bits 8..15. keySource needs at least 15
                  // characters, or charAt throws and the status becomes -8.
                  this.key[index] = (byte)((byte)keySource.charAt(index) ^ this.queue.currentTime >> index % 4 * 8);
               }

               this.screen.advanceSeed();
               String url = "";
               if (this.queue.encrypted) {
                  url = "http://battle-server.example/srv/?d=";
               } else {
                  url = "d=";
               }

               for(int index = 0; index < this.queue.currentPacket.length; ++index) {
                  // Each packet byte is appended as one character from 0 to 255, without escaping.
                  url = url + (char)(this.queue.currentPacket[index] & 255);
               }

               if (!this.queue.encrypted) {
                  // In plain mode, the reply is polled every 100 ms until it is non-empty or this
                  // run is stopped or superseded.
                  this.network.scheduleSend(url, (byte)2);
                  this.queue.status = 1;

                  byte[] response = null;
                  while (true) {
                     if (response == null || response.length <= 0) {
                        response = this.network.receive();
                        if (this.running && startGeneration == this.generation) {
                           if (response == null || response.length <= 0) {
                              Thread.sleep(100L);
                           }
                           continue;
                        }
                     }

                     if (this.running && startGeneration == this.generation) {
                        // The frame is a 4-byte big-endian length followed by the payload. The
                        // length must fit both code and the bytes actually received.
                        int length = (response[0] & 255) << 24 | (response[1] & 255) << 16 | (response[2] & 255) << 8 | response[3] & 255;
                        if (length < 0 || length > this.screen.code.length || length > response.length - 4) {
                           // This forces a failure. checksum + rangeLength becomes
                           // 2*rangeLength - 1, which is odd and so never 0.
                           checksum = this.screen.rangeLength - 1;
                           break;
                        }

                        this.keyIndex = 0;

                        // Each decoded byte is sign-extended into the XOR, so checksum stays
                        // within -128..127. For rangeLength 5 the bytes must XOR to -5, which is
                        // 0xFB as a byte.
                        for(int index = 0; index < length; ++index) {
                           this.screen.code[index] = (byte)(response[index + 4] ^ this.key[this.keyIndex]);
                           this.keyIndex = (this.keyIndex + 1) % this.key.length;
                           checksum ^= this.screen.code[index];
                        }
                        break;
                     }

                     // Stopped or superseded while waiting: leave without changing the status.
                     break taskSwitch;
                  }
               } else {
                  int length = 0;
                  this.connection = (HttpConnection)ConnectionFactory.openConnection(url, 3);
                  // break leaves the switch, which skips the checksum and status update while the
                  // finally block still runs. Every such check below works the same way.
                  if (!this.running || startGeneration != this.generation) {
                     break;
                  }

                  this.queue.status = 1;
                  this.connection.setRequestMethod("GET");
                  // Any code other than 200 becomes status -5 through the IOException handler.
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

                  // The first time, the wait timer starts. If no data comes within 10 s, sending
                  // is set and the wait ends, with 100 ms between checks.
                  if (this.queue.ready) {
                     if (!this.queue.waiting) {
                        this.queue.timestamp = System.currentTimeMillis();
                        this.queue.sending = false;
                     }

                     while(this.input.available() == 0 && this.running && startGeneration == this.generation) {
                        if (!this.queue.waiting && this.queue.timestamp + 10000L < System.currentTimeMillis()) {
                           this.queue.sending = true;
                           break;
                        }

                        Thread.sleep(100L);
                     }
                  }

                  if (!this.running || startGeneration != this.generation) {
                     break;
                  }

                  if (this.queue.ready && this.queue.sending) {
                     this.queue.timestamp = System.currentTimeMillis();
                  }

                  // Big-endian length from four single-byte reads. At end of stream each read
                  // gives -1, so length is -1 and takes the failure branch.
                  length = this.input.read() << 24 | this.input.read() << 16 | this.input.read() << 8 | this.input.read();
                  if (!this.running || startGeneration != this.generation) {
                     break;
                  }

                  if (!this.queue.waiting && this.queue.ready && !this.queue.sending) {
                     this.queue.waiting = true;
                  }

                  // sending and ready are cleared when data comes within 2 s of the timestamp set
                  // above.
                  if (this.queue.ready && this.queue.sending && this.queue.timestamp + 2000L >= System.currentTimeMillis()) {
                     this.queue.sending = false;
                     this.queue.ready = false;
                  }

                  this.keyIndex = 0;

                  // Unlike the plain path, there is no check against the bytes available; the
                  // bytes are decoded as they are read.
                  if (length < 0 || length > this.screen.code.length) {
                     checksum = this.screen.rangeLength - 1;
                  } else {
                     for(int index = 0; index < length; ++index) {
                        this.screen.code[index] = (byte)this.readDecrypted();
                        checksum ^= this.screen.code[index];
                     }
                  }
               }

               // The XOR of all decoded bytes must cancel rangeLength exactly, or the status
               // becomes -6.
               if (checksum + this.screen.rangeLength != 0) {
                  this.queue.status = -6;
               } else {
                  // A reply to the pending id clears that id and sets codeLength to 0. Any other
                  // reply takes its length from code[0] and starts reading at offset 1.
                  if (this.queue.currentId == GameData.pendingId) {
                     GameData.pendingId = -1;
                     this.screen.codeLength = 0;
                  } else {
                     this.screen.codeLength = this.screen.code[0];
                     this.screen.bufferOffset = 1;
                     this.screen.codePos = 0;
                     this.screen.loopCounter = 0;
                  }

                  // Status 0 is set only after another thread clears retryPending, so the consumer
                  // has taken code by then.
                  this.queue.retryPending = true;

                  while(this.queue.retryPending) {
                     Thread.sleep(100L);
                  }

                  this.queue.status = 0;
               }
            } catch (SecurityException e) {
               // Exception types map to statuses: -1 for security, -2 for a malformed URL, -5 for
               // I/O and -8 for anything else.
               this.queue.status = -1;
            } catch (MalformedUrlException e) {
               this.queue.status = -2;
            } catch (IOException e) {
               this.queue.status = -5;
               e.printStackTrace();
            } catch (Exception e) {
               this.queue.status = -8;
               e.printStackTrace();
            }
         } catch (Throwable e) {
            // Rethrown unchanged, so errors still pass through the finally block.
            throw e;
         } finally {
            // Only the encrypted HTTP path owns streams here, so only that path releases them; a
            // superseded run leaves them alone, since a newer task may hold them now.
            if (this.queue.encrypted && startGeneration == this.generation) {
               GameConfig.closeQuietly(this.input);
               GameConfig.closeQuietly(this.output);
               GameConfig.releaseQuietly(this.connection);
               this.connection = null;
               this.input = null;
               this.output = null;
            }
         }
         break;
      default:
         break;
      }

      // A superseded run leaves running alone, so it cannot stop a newer worker.
      if (startGeneration == this.generation) {
         this.running = false;
      }

   }
}
