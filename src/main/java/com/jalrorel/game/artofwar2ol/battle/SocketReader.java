/*
 * Background thread that reads length-prefixed frames from a DataInputStream and queues each
 * payload as a byte array. startReceiving stores the stream and starts the thread; run assembles
 * frames with a small state machine, and nextMessage hands them out oldest first. End-of-stream
 * results and exceptions raise errorCount, and past three the owner SocketClient is told to
 * disconnect and the loop stops.
 */
package com.jalrorel.game.artofwar2ol.battle;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SocketReader extends Thread {
    private DataInputStream input;
    private SocketClient owner;
    private Vector received;
    /**
     * Never reset, so errors add up over the thread's whole life; the fourth one disconnects.
     */
    private int errorCount;
    private volatile boolean running;

    public SocketReader(SocketClient socketClient) {
        this.owner = socketClient;
        this.received = new Vector();
    }

    private boolean tooManyErrors() {
        if (this.errorCount > 3) {
            SocketClient.logDebug("Receiver: too many errors, disconnecting");
            SocketClient.logDebug("Server disconnected");
            this.owner.disconnect();
            return true;
        }
        return false;
    }

    public final void shutdown() {
        this.running = false;
    }

    public final void startReceiving(DataInputStream dataInputStream) {
        this.input = dataInputStream;
        this.start();
    }

    /**
     * Returns null when nothing is queued, so callers poll instead of blocking.
     */
    public final byte[] nextMessage() {
        if (this.received != null && !this.received.isEmpty()) {
            Object message = this.received.firstElement();
            this.received.removeElement(message);
            return (byte[]) message;
        }
        return null;
    }

    @Override
    public final void run() {
        this.running = true;
        // One buffer collects payload bytes across a frame and is reset after each completed
        // frame.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        receiving:
        while (this.running) {
            try {
                int length = 0;
                int count = 0;
                // state 0 expects the skipped byte, 1 the high length byte, 2 the low length byte
                // and 3 the payload bytes.
                int state = 0;
                // Waits for data in read(): a link that the server closed gives -1 there, which
                // available() would never tell, and disconnect() closes the stream after
                // shutdown(), which ends a read that waits.
                // frame: one skipped byte, two length bytes, then the payload
                while (this.running) {
                    int value = this.input.read();
                    if (value == -1) {
                        SocketClient.logDebug("Receiver: stream error, byte: " + value + " available " + this.input.available());
                        ++this.errorCount;
                        if (this.tooManyErrors()) {
                            break receiving;
                        }
                    }
                    // Example: bytes 07 00 02 41 42 give length 2, so state 3 stores 41 and 42 and
                    // then queues that two-byte payload.
                    switch (state) {
                        case 1: {
                            length = (value & 255) << 8;
                            state = 2;
                            break;
                        }
                        case 0: {
                            state = 1;
                            break;
                        }
                        case 2: {
                            length |= value & 255;
                            state = 3;
                            count = 0;
                            break;
                        }
                        case 3: {
                            // With a zero length, the next byte read is not stored and an empty
                            // array is queued at once.
                            if (length > 0) {
                                dataOutputStream.writeByte(value & 255);
                                ++count;
                            }
                            if (count < length) break;
                            this.received.addElement(byteArrayOutputStream.toByteArray());
                            state = 0;
                        }
                    }
                    // Leaves the inner loop after each complete frame so the buffer is reset
                    // before the next one.
                    if (state != 0) continue;
                    break;
                }
                if (this.running) {
                    SocketClient.sleepQuietly(50L);
                }
                // Resetting here keeps one frame's bytes out of the next; the queued array is
                // already a separate copy made by toByteArray.
                dataOutputStream.flush();
                byteArrayOutputStream.reset();
            }
            catch (Exception exception) {
                // Exceptions count toward the same limit as end-of-stream, with a longer 300 ms
                // pause before the next attempt.
                ++this.errorCount;
                if (this.running) {
                    SocketClient.sleepQuietly(300L);
                }
                SocketClient.logDebug("Receiver Exception: " + exception);
                if (this.tooManyErrors()) {
                    return;
                }
            }
        }
        try {
            dataOutputStream.close();
        }
        catch (Exception exception) {
            SocketClient.logError(exception);
        }
        try {
            byteArrayOutputStream.close();
        }
        catch (Exception exception) {
            SocketClient.logError(exception);
        }
    }
}
