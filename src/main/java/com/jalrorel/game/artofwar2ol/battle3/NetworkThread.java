/*
 * Runs a background thread that owns one socket connection to the game server and sends queued
 * messages over it. Callers hand a message to enqueue, and the run loop, polling every 100 ms,
 * connects on demand through connectWithRetry and passes the message to the PacketWriter. Incoming
 * packets are pulled with receive from the PacketReader. The connected flag is shared by all of
 * these: send and receive do nothing while it is false, and disconnect clears it before stopping
 * the reader and writer.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.MalformedUrlException;
import com.jalrorel.game.artofwar2ol.SocketConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public final class NetworkThread extends Thread
{
    private SocketConnection socket;
    private DataInputStream input;
    private DataOutputStream output;

    private PacketReader reader;
    private PacketWriter writer;

    /**
     * An interrupt is caught and printed, so the sleep can end early without the caller knowing;
     * the yield runs only when the full sleep completes.
     */
    public static void sleep(long i) {
        try {
            Thread.sleep(i);
            Thread.yield();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public static void logException(Exception e) {
        if (debug) {
            e.printStackTrace();
        }
    }

    public static void log(String s) {
        if (debug) {
            System.out.println(s);
        }
    }

    private boolean connected;
    private boolean running;
    private boolean sendPending;
    private static boolean debug = false;

    private String pendingMessage;
    private byte pendingType;

    private Random random = new Random();

    public NetworkThread() {
        super();
        connected = false;
        start();
    }

    /**
     * Any existing connection is closed first, so only one socket and one reader/writer pair are
     * live at a time; every failure is reported as false with connected left false.
     */
    private boolean connect(String address, int port) {
        try {
            if (connected)
            {
                disconnect();
            }

            if (port == 0) {
                socket = (SocketConnection) ConnectionFactory.open("socket://" + address + ":" + port, 3);
            } else {
                socket = (SocketConnection) ConnectionFactory.open("socket://" + address + ":" + port, 3, true);
            }
            socket.setSocketOption((byte) 2, 1);
            input = socket.openDataInputStream();
            output = socket.openDataOutputStream();

            reader = new PacketReader(this);
            reader.start(input);
            writer = new PacketWriter(this);
            writer.start(output);

            connected = true;
            return true;
        } catch (MalformedUrlException e) {
            connected = false;
            return false;
        } catch (Exception e) {
            connected = false;
            return false;
        }
    }

    private void send(String data, byte type) {
        if (connected) {
            writer.send(data, type);
        }
    }

    public static byte[] stringToBytes(String str) {
        int i = 0;
        int length = str == null ? 0 : str.length();
        byte[] buf = new byte[length];
        while (i < length) {
            buf[i] = (byte) str.charAt(i);
            i++;
        }
        return buf;
    }

    /**
     * Only one message is held; a second call before the run loop picks it up replaces the first.
     */
    public final void enqueue(String data, byte type) {
        pendingMessage = data;
        pendingType = type;
        sendPending = true;
    }

    /**
     * Makes up to 10 attempts, each on a random port from 47584 to 47588, since the low 24 bits of
     * the random int are non-negative before % 5.
     */
    public final boolean connectWithRetry()
    {
        boolean ok = false;
        for (int i = 0; (ok == false) && (i < 10); i++)
        {
            // the server listens on one of five consecutive ports
            ok = connect(GameConfig.serverHost, (int) 47584 + (random.nextInt() & 0x00FFFFFF) % 5);
            // After a success, waits 200 ms and then rechecks connected, so a connection that was
            // dropped in that time counts as a failure and the loop tries again.
            if (ok) sleep(200);
            if (connected == false) {
                ok = false;
            }
        }
        return ok;
    }

    public final void disconnect() {
        if (connected) {
            try {
                // Cleared first so send and receive stop using the reader and writer while they
                // are being stopped and closed.
                connected = false;
                writer.stop();
                reader.stop();
                sleep(100);
                // Each close is wrapped on its own so a failure on one stream still lets the other
                // stream and the socket be closed.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {}
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception e) {}
                try {
                    if (socket != null) {
                        socket.close();
                    }
                    log("Socket closed");
                } catch (Exception e) {
                    log("Network.disconnect: socket.close: ");
                }
                log("Disconnected");
            } catch (Exception e) {
                log("Network.disconnect exception " + e);
            }
        }
    }

    public final byte[] receive() {
        if (!connected) {
            return null;
        }
        return reader.nextPacket();
    }

    protected final void finalize() throws Throwable {
        try
    	{
    		// Clearing running ends the run loop at its next check.
    		running = false;
    		disconnect();
    	}
    	finally
    	{
    	}
    }

    public final void run() {
        running = true;
        while (running) {
            sleep(100);
            try {
                if (sendPending) {
                    // The flag is cleared and the message copied before connecting, so an enqueue
                    // made during the connect is kept for the next pass instead of being lost.
                    sendPending = false;
                    String data = pendingMessage;
                    byte type = pendingType;
                    if (!connected)
                    {
                        connectWithRetry();
                    }
                    send(data, type);
                }
            } catch (Exception e) {
                sendPending = false;
                logException(e);
            }
        }
    }
}
