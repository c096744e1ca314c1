package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.MalformedUrlException;
import com.jalrorel.game.artofwar2ol.SocketConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

/**
 * Manages socket communication with the game server.
 * Runs as a background worker thread.
 */
public final class NetworkConnection extends Thread
{
    /** Debug logging flag - set to true to print debug messages to stdout. */
    private static boolean debug = false;
    /** Established socket connection. */
    private SocketConnection socket;
    /** Input stream for receiving data. */
    private DataInputStream input;
    /** Output stream for sending data. */
    private DataOutputStream output;
    /** Packet reader thread. */
    private PacketReader reader;
    /** Packet writer thread. */
    private PacketWriter writer;
    /** Runtime flag for the main connection loop. */
    private boolean running;
    /** True while connected to the server. */
    private boolean connected = false;
    /** Pending send request flag. */
    private boolean pendingConnect;
    /** Message to send when a pending request is processed. */
    private String pendingMessage;
    /** Type code of the pending message. */
    private byte pendingType;
    private Random random = new Random();

    /** Constructs the Network object and starts the background worker thread. */
    public NetworkConnection()
    {
        start();
    }

    /** 
     * Sleeps the current thread for the specified duration.
     * @param millis sleep duration in milliseconds
     */
    public static void pauseFor(long millis)
    {
        try
        {
            Thread.sleep(millis);
            Thread.yield();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
    
    /* Prints the stack trace for an exception when debugging is enabled.
     * @param exception exception to log
     */
    public static void logError(Exception exception)
    {
        if (debug)
        {
            exception.printStackTrace();
        }
    }

    /** 
     * Writes a log message to stdout when debugging is enabled.
     * @param message message to log
     */
    public static void log(String message)
    {
        if (debug)
        {
            System.out.println(message);
        }
    }

    /**
     * Opens a socket connection to the specified host and port and starts
     * the sender/receiver threads.
     * @param host endpoint host
     * @param port endpoint port
     * @return true when the connection is established, false otherwise
     */
    private boolean connect(String host, int port)
    {
        // Any failure, including a malformed URL, leaves connected false and returns false.
        boolean connectedSuccess;
        try
        {
            // Closes an existing link first so its reader and writer threads are stopped before
            // new ones start.
            if (connected)
            {
                disconnect();
            }
            String url;

            // Port 0 uses the unflagged open; both branches build the same URL.
            if(port == 0) {
                url = "socket://" + host + ":" + port;
                socket = (SocketConnection) ConnectionFactory.openConnection(url, 3);
            }
            else {
                url = "socket://" + host + ":" + port;
                socket = (SocketConnection) ConnectionFactory.openConnectionFlagged(url, 3, true);
            }
            socket.setSocketOption((byte) 2, 1);
            input = socket.openDataInput();
            output = socket.openDataOutput();
            reader = new PacketReader(this);
            reader.begin(input);
            writer = new PacketWriter(this);
            writer.begin(output);
            // Set only after both IO threads have started, so queueMessage() never reaches a null
            // writer.
            connected = true;
            connectedSuccess = true;
        }
        catch (MalformedUrlException ex)
        {
            connected = false;
            connectedSuccess = false;
        }
        catch (Exception ex)
        {
            connected = false;
            connectedSuccess = false;
        }
        return connectedSuccess;
    }

    /** 
     * Converts a string to a byte array using the low byte of each char.
     * @param text input string
     * @return converted byte array
     */
    public static byte[] toBytes(String text)
    {
        int length = text == null ? 0 : text.length();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            // Keeps the low byte of each char; chars above 255 lose their high bits. A null text
            // gives an empty array.
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    /** 
     * Queues an outgoing message for delivery when connected.
     * @param message message text
     * @param type message type code
     */
    private void queueMessage(String message, byte type)
    {
        // Messages queued while not connected are silently dropped.
        if (connected)
        {
            writer.enqueue(message, type);
        }
    }

    /** Schedules a message to be sent by the worker thread, connecting first if needed.
     * @param message message text
     * @param type message type code
     */
    public final void scheduleSend(String message, byte type)
    {
        // Only one request is pending at a time; a second call before the worker runs replaces the
        // first.
        pendingMessage = message;
        pendingType = type;
        pendingConnect = true;
    }

    /** 
     * Performs the connection workflow with retries and random port selection.
     * @return true when connected
     */
    public final boolean connectWithRetry()
    {
        int attempt = 0;
        boolean success = false;
        while (!success && attempt < 10)
        {
            // Picks one of ports 47584-47588; the mask keeps the value non-negative before the
            // modulo.
            success = connect(GameData.serverHost, 47584 + (random.nextInt() & 0xffffff) % 5);
            ++attempt;
            if (success)
            {
                pauseFor(200L);
            }
            // A reader or writer may already have disconnected during the 200 ms pause, so success
            // is checked again.
            if (!connected)
            {
                success = false;
            }
        }
        return success;
    }

    /** Close the connection and stop IO threads. */
    public final void disconnect()
    {
        if (connected)
        {
            try
            {
                // Cleared first so queueMessage() stops using the writer while the threads shut
                // down.
                connected = false;
                writer.shutdown();
                reader.shutdown();
                // Gives the IO threads time to see the stop flag before their streams are closed.
                pauseFor(100L);
                try
                {
                    if (input != null)
                    {
                        input.close();
                    }
                }
                catch (Exception ex1) { }
                try
                {
                    if (output != null)
                    {
                        output.close();
                    }
                }
                catch (Exception ex2) { }
                try
                {
                    if (socket != null)
                    {
                        socket.close();
                    }
                    log("Socket closed");
                }
                catch (Exception ex3)
                {
                    log("Network.disconnect: socket.close: ");
                }
                log("Disconnected");
            }
            catch (Exception exc)
            {
                log("Network.disconnect exception " + exc);
            }
        }
    }
    
    /** Retrieve a received message from the reader thread, also one it took in before the server
     * closed the link.
     * @return message bytes or null
     */
    public final byte[] receive()
    {
        return reader == null ? null : reader.poll();
    }
    
    /** Finalizer - ensures the connection is closed. */
    @Override
    protected final void finalize() throws Throwable
    {
        running = false;
        disconnect();
    }

    /** Thread main loop. */
    @Override
    public final void run()
    {
        running = true;
        while (running)
        {
            pauseFor(100L);
            try
            {
                // Checked every 100 ms. The message is queued even if all connection attempts
                // failed; it is then dropped by queueMessage().
                if (pendingConnect)
                {
                    pendingConnect = false;
                    String message = pendingMessage;
                    byte type = pendingType;
                    if (!connected)
                    {
                        connectWithRetry();
                    }
                    queueMessage(message, type);
                }
            }
            catch (Exception ex)
            {
                pendingConnect = false;
                logError(ex);
            }
        }
    }
}
