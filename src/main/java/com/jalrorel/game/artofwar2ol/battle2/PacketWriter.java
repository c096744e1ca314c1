package com.jalrorel.game.artofwar2ol.battle2;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Network message sender thread.
 * Queues outgoing messages and writes them to the output stream.
 */
public final class PacketWriter extends Thread
{
    /** Network connection instance. */
    private NetworkConnection connection;
    /** Outbound message queue. */
    private Vector messages;
    /** Message type queue (parallel to messages). */
    private Vector types;
    /** Data output stream. */
    private DataOutputStream output;
    /** Send errors counter. */
    private int errorCount;
    /** Runtime flag for the sender loop. */
    private volatile boolean running;

    /** 
     * @param owner network connection instance
     */
    public PacketWriter(NetworkConnection owner)
    {
        connection = owner;
        messages = new Vector();
        types = new Vector();
        errorCount = 0;
    }

    /** Stops the worker thread. */
    public final void shutdown()
    {
        running = false;
    }

    /** 
     * Initializes and starts the sender thread.
     * @param dataOutput output stream
     */
    public final void begin(DataOutputStream dataOutput)
    {
        output = dataOutput;
        start();
    }

    /**
     * Enqueues an outbound message.
     * @param message message text
     * @param type message type code
     */
    public final void enqueue(String message, byte type)
    {
        messages.addElement(message);
        types.addElement(new Byte(type));
    }

    /** Thread main loop. */
    @Override
    public final void run()
    {
        running = true;
        while (running)
        {
            if (messages.isEmpty())
            {
                NetworkConnection.pauseFor(500L);
                continue;
            }
            if (!running) break;
            try
            {
                Object message = messages.firstElement();
                Object type = types.firstElement();
                String text = (String) message;
                // An empty text is sent with type 0 whatever type was queued.
                output.writeByte(text.length() == 0 ? 0 : ((Byte) type).byteValue());
                // Frame layout: type byte, total length (text + 2), text length, then text bytes.
                // Example: "abc" gives 5, 3, then 3 bytes.
                output.writeShort((short) (text.length() + 2));
                output.writeShort((short) text.length());
                output.write(NetworkConnection.toBytes(text));
                output.flush();
                // Removed only after a successful flush, so a failed write is retried with the
                // same message at the head.
                messages.removeElement(message);
                types.removeElement(type);
            }
            catch (Exception ex)
            {
                errorCount++;
                // Each failure adds 2, so the limit of more than 3 is reached on the second
                // failure.
                ++errorCount;
                if (errorCount > 3)
                {
                    NetworkConnection.log("Sender: too many errors, disconnecting, " + ex);
                    connection.disconnect();
                    return;
                }
            }
            NetworkConnection.pauseFor(100L);
        }
    }
}
