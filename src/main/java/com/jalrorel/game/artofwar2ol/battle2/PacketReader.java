package com.jalrorel.game.artofwar2ol.battle2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Network message receiver thread.
 * Receives protocol packets from the input stream and queues them.
 */
public final class PacketReader extends Thread
{
    /** Data input stream. */
    private DataInputStream input;
    /** Queue of received packets (each is byte[]). */
    private Vector received;
    /** Owning network connection. */
    private NetworkConnection connection;
    /** Receive errors counter. */
    private int errorCount;
    /** Runtime flag for the receiver loop. */
    private volatile boolean running;

    /** 
     * @param owner network connection instance
     */
    public PacketReader(NetworkConnection owner)
    {
        connection = owner;
        received = new Vector();
    }

    /** 
     * Checks whether the reader exceeded the error limit and stops the connection.
     * @return true when the reader must stop
     */
    private boolean checkErrors()
    {
        boolean shouldStop = false;
        if (errorCount > 3)
        {
            NetworkConnection.log("Receiver: too many errors, disconnecting");
            NetworkConnection.log("Server disconnected");
            connection.disconnect();
            shouldStop = true;
        }
        return shouldStop;
    }

    /** Stops the worker thread. */
    public final void shutdown()
    {
        running = false;
    }

    /**
     * Initializes and starts the receiver thread.
     * @param dataInput input stream
     */
    public final void begin(DataInputStream dataInput)
    {
        input = dataInput;
        start();
    }

    /**
     * Returns the next received response, if available.
     * @return incoming message or null if none
     */
    public final byte[] poll()
    {
        // Returns packets oldest first; null when nothing is queued.
        byte[] message;
        if (received == null || received.isEmpty())
        {
            message = null;
        }
        else
        {
            Object element = received.firstElement();
            received.removeElement(element);
            message = (byte[]) (byte[]) element;
        }
        return message;
    }

    /** Thread main loop. */
    @Override
    public final void run()
    {
        running = true;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream bufferOutput = new DataOutputStream(buffer);
        readLoop:
        while (running)
        {
            try
            {
                // Waits for data in read(): a link that the server closed gives -1 there, which
                // available() would never tell, and disconnect() closes the stream after
                // shutdown(), which ends a read that waits.
                int length = 0;
                int byteIndex = 0;
                int stage = 0;
                while (running)
                {
                    int value = input.read();
                    // End of stream still goes through the stage switch below; the reader stops
                    // once more than 3 errors have built up.
                    if (value == -1)
                    {
                        NetworkConnection.log("Receiver: stream error, byte: " + value + " available " + input.available());
                        errorCount++;
                        if (checkErrors()) break readLoop;
                    }
                    switch (stage)
                    {
                        // Frame: one type byte that is ignored, a big-endian 16-bit length, then
                        // that many bytes. Example: length bytes 0x01 0x02 give 258.
                        case 0:
                            stage++;
                            break;
                        case 1:
                            length = (value & 255) << 8;
                            stage++;
                            break;
                        case 2:
                            length |= value & 255;
                            stage++;
                            byteIndex = 0;
                            break;
                        case 3:
                            // A zero-length frame queues an empty array.
                            if (length > 0)
                            {
                                bufferOutput.writeByte(value & 255);
                                byteIndex++;
                            }
                            if (byteIndex >= length)
                            {
                                received.addElement(buffer.toByteArray());
                                stage = 0;
                            }
                            break;
                    }
                    if (stage == 0) break;
                }
                if (running)
                {
                    NetworkConnection.pauseFor(50L);
                }
                bufferOutput.flush();
                // Cleared after each frame so the next frame starts with an empty buffer.
                buffer.reset();
            }
            catch (Exception ex)
            {
                errorCount++;
                if (running)
                {
                    NetworkConnection.pauseFor(300L);
                }
                NetworkConnection.log("Receiver Exception: " + ex);
                if (checkErrors())
                {
                    return;
                }
            }
        }
        try
        {
            bufferOutput.close();
        }
        catch (Exception exc)
        {
            NetworkConnection.logError(exc);
        }
        try
        {
            buffer.close();
        }
        catch (Exception exc)
        {
            NetworkConnection.logError(exc);
        }
    }
}
