/*
 * Background thread that sends queued strings as framed messages to a DataOutputStream. enqueue
 * appends to two parallel queues, messages and types, and run takes from both in the same order.
 * Each frame is flushed before its entries are removed, so a failed write is tried again on the
 * next pass. Repeated write exceptions make it disconnect the owner SocketClient.
 */
package com.jalrorel.game.artofwar2ol.battle;

import java.io.DataOutputStream;
import java.util.Vector;

public final class SocketWriter extends Thread {
    private DataOutputStream output;
    private SocketClient owner;
    private Vector pendingMessages;
    /**
     * Kept in step with pendingMessages, so element i is the type for message i.
     */
    private Vector pendingTypes;
    private int errorCount;
    private volatile boolean running;

    public SocketWriter(SocketClient socketClient) {
        this.owner = socketClient;
        this.pendingMessages = new Vector();
        this.pendingTypes = new Vector();
        this.errorCount = 0;
    }

    public final void shutdown() {
        this.running = false;
    }

    public final void startSending(DataOutputStream dataOutputStream) {
        this.output = dataOutputStream;
        this.start();
    }

    public final void enqueue(String message, byte type) {
        this.pendingMessages.addElement(message);
        this.pendingTypes.addElement(new Byte(type));
    }

    @Override
    public final void run() {
        this.running = true;
        while (this.running) {
            // Polls every 500 ms while empty; after each send it waits 100 ms, so at most about
            // ten messages leave per second.
            if (this.pendingMessages.isEmpty()) {
                SocketClient.sleepQuietly(500L);
                continue;
            }
            if (!this.running) break;
            try {
                Object message = this.pendingMessages.firstElement();
                Object type = this.pendingTypes.firstElement();
                String text = (String)message;
                // frame: type byte, total length, text length, then the encoded text
                this.output.writeByte(text.length() == 0 ? 0 : ((Byte)type).byteValue());
                this.output.writeShort(2 + text.length());
                this.output.writeShort(text.length());
                this.output.write(SocketClient.toBytes(text));
                this.output.flush();
                this.pendingMessages.removeElement(message);
                this.pendingTypes.removeElement(type);
            }
            catch (Exception exception) {
                ++this.errorCount;
                if (++this.errorCount > 3) {
                    SocketClient.logDebug("Sender: too many errors, disconnecting, " + exception);
                    this.owner.disconnect();
                    break;
                }
            }
            SocketClient.sleepQuietly(100L);
        }
    }
}
