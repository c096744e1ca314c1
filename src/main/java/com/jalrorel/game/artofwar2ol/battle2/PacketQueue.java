package com.jalrorel.game.artofwar2ol.battle2;

/**
 * Worker that drains a three-slot ring of payloads, pushing each one through a three-step session
 * exchange; a slot is empty when its length is 0.
 */
public final class PacketQueue implements Runnable
{
    boolean sending;
    /** When false, the session channel is reset after a failed or rejected packet. */
    boolean busy;
    boolean retryPending;
    /** Currently processed packet payload. */
    byte[] currentPacket;
    /** Identifier of the currently processed packet. */
    int currentId;
    /** Game time stored with the currently processed packet. */
    int currentTime;
    /** Queue slot index of the currently processed packet, or -1. */
    int currentSlot;
    boolean encrypted;
    /** Queue write index. */
    int tail;
    /** Queue read index. */
    int head;
    int sequence;
    /** Number of send attempts since the last accepted response. */
    long sentCount;
    long lastTime;
    /** Last packet status code. */
    byte status;
    /** Id stored with the next enqueued payload. */
    int sequenceNo;
    /** Payload to be copied into the queue by enqueueMessage(). */
    String payload;
    /** Game UI bridge. */
    BattleScreen game;
    /** Session bridge that performs the request steps. */
    ConnectionWorker session;
    /** Thread running flag. */
    boolean running;
    boolean ready;
    boolean waiting;
    long timestamp;
    /** Queue slots (3 slots). */
    byte[][] messages = new byte[3][];
    /** Queue slot payload lengths. */
    short[] lengths = new short[3];
    /** Queue slot packet ids. */
    int[] ids = new int[3];
    /** Queue slot game times. */
    int[] times = new int[3];
    /** Consecutive transmission errors counter. */
    private byte errorCount = 0;

    /** Texts loaded from string table entries 161 and 162. */
    String[] strings = new String[2];

    public PacketQueue()
    {
        reset();
    }

    private static void sleepQuietly(long millis)
    {
        long time = millis <= 0L ? 1L : millis;
        try
        {
            Thread.sleep(time);
        }
        catch (InterruptedException ex)
        {
            // ignore
        }
    }

    private void reset()
    {
        currentSlot = -1;
        status = 0;
        sequenceNo = 0;
        sequence = 0;
        clearAll();
        retryPending = false;
        ready = true;
        waiting = false;
    }

    private void processQueue()
    {
        // Loops while slots remain between head and tail, or while the head slot still holds a
        // payload (a full ring has tail == head).
        while (tail != head || lengths[head] > 0)
        {
            if (lengths[head] > 0)
            {
                status = 2;
                synchronized (this)
                {
                    // Copies the slot so the payload being sent stays fixed even if
                    // enqueueMessage() overwrites that slot meanwhile.
                    currentPacket = new byte[lengths[head]];
                    for (int i = 0; i < currentPacket.length; i++)
                    {
                        currentPacket[i] = messages[head][i];
                    }
                    currentId = ids[head];
                    currentTime = times[head];
                    currentSlot = head;
                }
                encrypted = game.isConditionMet();
                // On failure the slot is kept and processing returns, so the same payload is
                // retried on the next run() pass.
                if (!trySend())
                {
                    errorCount++;
                    sleepQuietly(2500L);
                    // After 10 consecutive failures, each followed by a 2.5 s pause (at least 25 s
                    // in all), the thread stops and an error message is shown.
                    if (errorCount >= 10)
                    {
                        running = false;
                        game.enterScreen(null, GameConfig.replaceAll(ScrollableText.getTitle(40), "[E]", "10401"), 0, true, false, 5, false, true);
                    }
                    return;
                }
                errorCount = 0;
            }
            // Empty slots are skipped as well, so one stale slot cannot stall the ring.
            synchronized (this)
            {
                head = (head + 1) % 3;
            }
        }
    }

    /**
     * Runs session actions 0, 1 and 2 in order, each under a new requestId; only the last wait
     * decides success. Returns false when the slot must stay queued.
     */
    private boolean trySend()
    {
        boolean success = false;
        game.requestState = 1;
        session.generation++;
        session.task = 0;
        session.start();
        long waitStart = System.currentTimeMillis();
        // The first two steps are polled every 200 ms for at most 10 s and 5 s; a timeout there
        // does not abort the exchange.
        while (session.running && System.currentTimeMillis() - waitStart <= 10000)
        {
            sleepQuietly(200L);
        }
        // Counts attempts; it is cleared only by a completed exchange whose status is not -8.
        sentCount++;
        session.generation++;
        session.task = 1;
        session.start();
        waitStart = System.currentTimeMillis();
        while (session.running && System.currentTimeMillis() - waitStart <= 5000)
        {
            sleepQuietly(200L);
        }
        session.generation++;
        session.task = 2;
        session.start();
        waitStart = System.currentTimeMillis();
        while (true)
        {
            if (!session.running)
            {
                success = true;
                break;
            }
            // A 30 s timeout forces the session inactive so the next attempt does not start on a
            // busy session.
            if (System.currentTimeMillis() - waitStart > 30000L)
            {
                session.running = false;
                break;
            }
            sleepQuietly(200L);
        }
        if (!success)
        {
            if (game.computeChecksum() != 0 && GameData.loginLength != 0)
            {
                clearAll();
            }
            if (GameData.gameLoop.stateCode == 0 && game.currentAction == 14 && currentId != 38)
            {
                GameData.errorCode = 9;
                game.handleAction(63, true);
            }
            if (!busy)
            {
                session.network.disconnect();
            }
            status = 0;
            return false;
        }
        game.idleSince = System.currentTimeMillis();
        // Status -8 leaves sentCount accumulating across attempts.
        if (status != -8)
        {
            sentCount = 0L;
        }
        if (!busy && status < 0)
        {
            session.network.disconnect();
        }
        if (status < 0 && (game.computeChecksum() == 0 || GameData.loginLength == 0))
        {
            return false;
        }
        // Statuses -5 and -2 keep the packet queued for retry, except for ids up to 4 and the
        // listed ids, which are dropped.
        if ((status == -5 || status == -2) && !GameData.gameLoop.loading && currentId > 4 && currentId != 60 && currentId != 36 && currentId != 31 && currentId != 39 && currentId != 30)
        {
            return false;
        }
        // From here the packet counts as handled and its slot is freed, even when an error screen
        // follows.
        removeCurrent();
        if (status < 0 && !GameData.gameLoop.loading && currentId != -1 && currentId != 60 && currentId != 0 && currentId != 39 && currentId != 31 && currentId != 30)
        {
            GameData.errorCode = -status;
            game.handleAction(63, true);
        }
        if (status < 0)
        {
            game.codeLength = 0;
        }
        return true;
    }

    final synchronized void clearAll()
    {
        for (int i = 0; i < 3; i++)
        {
            lengths[i] = 0;
        }
        head = 0;
        tail = 0;
    }

    /**
     * Copies payload into the first free slot at or after tail. If all three slots are full, every
     * queued packet except the one being sent is discarded first, so older unsent packets are lost.
     */
    final synchronized void enqueueMessage()
    {
        boolean full = true;
        for (int i = 0; i < 3; i++)
        {
            if (lengths[i] == 0)
            {
                full = false;
                break;
            }
        }
        if (full)
        {
            if (currentSlot >= 0)
            {
                for (int i = 0; i < 3; i++)
                {
                    if (i != currentSlot)
                    {
                        lengths[i] = 0;
                    }
                }
                head = currentSlot;
                tail = (currentSlot + 1) % 3;
            }
            else
            {
                clearAll();
            }
        }
        for (int i = 0; i < 3; i++)
        {
            int slot = (tail + i) % 3;
            if (lengths[slot] != 0)
            {
                continue;
            }
            lengths[slot] = (short) payload.length();
            messages[slot] = new byte[lengths[slot]];
            for (int charIndex = 0; charIndex < lengths[slot]; charIndex++)
            {
                // Keeps only the low 8 bits of each char.
                messages[slot][charIndex] = (byte) payload.charAt(charIndex);
            }
            ids[slot] = sequenceNo;
            times[slot] = game.keyStream;
            tail = (slot + 1) % 3;
            break;
        }
    }

    final synchronized void removeCurrent()
    {
        if (currentSlot >= 0)
        {
            lengths[currentSlot] = 0;
            messages[currentSlot] = null;
        }
    }

    final void loadStrings()
    {
        // Entry n of textData spans textOffsets[n] up to textOffsets[n + 1]; bytes are read
        // unsigned as chars 0-255.
        for (int i = 0; i < 2; i++)
        {
            strings[i] = "";
            for (int k = GameData.gameLoop.mapOffsets[i + 161]; k < GameData.gameLoop.mapOffsets[(i + 161) + 1]; k++)
            {
                strings[i] += (char) (GameData.gameLoop.mapData[k] & 255);
            }
        }
    }

    final void startThread()
    {
        new Thread(this).start();
    }

    @Override
    public final void run()
    {
        running = true;
        while (running)
        {
            try
            {
                processQueue();
                // Cleared after each pass so removeCurrent() cannot free a slot already handled.
                synchronized (this)
                {
                    currentSlot = -1;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Exceptions are only printed; the loop keeps running and polls every 500 ms.
            sleepQuietly(500L);
        }
    }

    // Read by BattleMap (declared nowhere in any copy): altRange makes BattleMap.readString read
    // text 161..162 instead of 162..163; remaining > 0 holds back BattleMap.tryStartTurn/tryStartNextTurn.
    boolean altRange;
    int remaining;

    // Called by GameLoop when a battle round starts (battle/ calls it waveStarted); declared in no
    // copy, so it does nothing.
    void paint() {
    }
}
