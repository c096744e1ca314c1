/*
 * Keeps up to three outgoing text payloads in a ring buffer and sends them one at a time from its
 * own background thread. enqueue copies payloadText into a free slot, tagged with seqNumber and
 * the session's requestTag. run keeps calling sendPending, which copies the slot at readSlot into
 * payload, payloadId and payloadFlag and then calls sendAndWait. sendAndWait moves the
 * NetworkWorker through request modes 0, 1 and 2 in that order, polling its running flag, and then
 * acts on lastStatus by dropping the slot, clearing the queue or switching the session screen.
 * After ten failed sends in a row the thread stops and shows table-1 message 40 with the code
 * 10401.
 */
package com.jalrorel.game.artofwar2ol.battle3;

public final class RetryQueue
    implements Runnable
{

    boolean running;
    boolean connected;
    boolean hasPending;
    byte payload[];
    int payloadId;
    int payloadFlag;
    /**
     * Slot that sendAndWait is working on, or -1 when none; dropCurrent frees this slot.
     */
    int currentSlot;
    boolean sendInProgress;
    /**
     * Slot that enqueue tries first; readSlot is the slot that sendPending examines next.
     */
    int writeSlot;
    int readSlot;
    int sendCount;
    long lastSendTime;
    long startTime;
    byte lastStatus;
    int seqNumber;
    String payloadText;
    BattleScene session;
    NetworkWorker connection;
    boolean threadRunning;
    boolean idle;
    boolean paused;
    long timeoutMark;
    /**
     * A slot is free when its bufferLengths entry is 0; buffers, bufferIds and bufferFlags share
     * the same slot index.
     */
    byte buffers[][] = new byte[3][];
    short bufferLengths[] = new short[3];
    int bufferIds[] = new int[3];
    int bufferFlags[] = new int[3];
    /**
     * Failed sends in a row; set back to 0 after each success.
     */
    private byte failCount = 0;
    String words[] = new String[2];

    public RetryQueue()
    {
        resetState();
    }

    private static void sleepMillis(long l)
    {
        // A zero or negative delay becomes 1 ms; an interrupt just ends the sleep early.
        if(l <= 0L)
            l = 1L;
        try
        {
            Thread.sleep(l);
        }
        catch(InterruptedException interruptedexception) { }
    }

    /**
     * Clears the queue and returns the send state to idle; the constructor runs it once.
     */
    private void resetState()
    {
        currentSlot = -1;
        lastStatus = 0;
        sendCount = 0;
        seqNumber = 0;
        clearQueue();
        hasPending = false;
        idle = true;
        paused = false;
    }

    private void sendPending()
    {
        do
        {
            // Stops once the read pointer has reached the write pointer and that slot is empty; an
            // empty slot anywhere else is skipped.
            if(writeSlot == readSlot && bufferLengths[readSlot] <= 0)
                break;
            if(bufferLengths[readSlot] > 0)
            {
                lastStatus = 2;
                payload = new byte[bufferLengths[readSlot]];
                for(int i = 0; i < payload.length; i++)
                    payload[i] = buffers[readSlot][i];

                payloadId = bufferIds[readSlot];
                payloadFlag = bufferFlags[readSlot];
                sendInProgress = session.isActive();
                currentSlot = readSlot;
                // On failure it pauses 2.5 s and returns without advancing readSlot, so the next
                // pass of run retries the same slot.
                if(!sendAndWait())
                {
                    failCount++;
                    sleepMillis(2500L);
                    // give up after ten failed attempts in a row
                    if(failCount >= 10)
                    {
                        threadRunning = false;
                        session.showMessage(null, AppConfig.replaceAll(TextBox.getTableString1(40), "[E]", "10401"), 0, true, false, 5, false, true);
                    }
                    return;
                }
                failCount = 0;
            }
            // On success the slot has already been freed by dropCurrent inside sendAndWait.
            readSlot = (readSlot + 1) % 3;
        } while(true);
    }

    private boolean sendAndWait()
    {
        boolean completed = false;
        // Phase one: mode 0 request, waiting up to 10 s for the worker to clear running; a timeout
        // here does not count as a failure.
        session.requestState = 1;
        connection.generation++;
        connection.mode = 0;
        connection.startRequest();
        long l = System.currentTimeMillis();
        do
        {
            if(!connection.running || System.currentTimeMillis() - l > 10000L)
                break;
            sleepMillis(200L);
        } while(true);
        // Counts attempts; a completed send resets it unless the status is -8.
        lastSendTime++;
        connection.generation++;
        connection.mode = 1;
        connection.startRequest();
        l = System.currentTimeMillis();
        do
        {
            if(!connection.running || System.currentTimeMillis() - l > 5000L)
                break;
            sleepMillis(200L);
        } while(true);
        // Only this third phase decides the outcome: running cleared within 30 s means completed,
        // and on timeout running is forced false.
        connection.generation++;
        connection.mode = 2;
        connection.startRequest();
        l = System.currentTimeMillis();
        do
        {
            if(!connection.running)
            {
                completed = true;
                break;
            }
            if(System.currentTimeMillis() - l > 30000L)
            {
                connection.running = false;
                break;
            }
            sleepMillis(200L);
        } while(true);
        if(completed)
        {
            session.lastResponseTime = System.currentTimeMillis();
            if(lastStatus != -8)
                lastSendTime = 0L;
            if(!connected && lastStatus < 0)
                connection.transport.reset();
            // A negative status while login state or GameData.buildingIndex is 0 counts as a
            // failure, so the slot is kept for retry.
            if(lastStatus < 0 && (session.getLoginState() == 0 || GameData.buildingIndex == 0))
            {
                completed = false;
            } else
            {
                // Statuses -5 and -2 on payload ids above 4, other than the listed ids, fail
                // without dropping the slot unless errors are suppressed.
                if(lastStatus == -5 || lastStatus == -2)
                    if(!GameData.activeSession.suppressErrors && payloadId > 4 && payloadId != 60 && payloadId != 36 && payloadId != 31 && payloadId != 39 && payloadId != 30)
                    {
                        completed = false;
                        return completed;
                    }
                dropCurrent();
                // Any other negative status stores its magnitude, so -3 gives 3, in
                // GameData.batchSize, which TextBox substitutes for [E] in table-1 entry 40.
                if(lastStatus < 0 && !GameData.activeSession.suppressErrors && payloadId != -1 && payloadId != 60 && payloadId != 0 && payloadId != 39 && payloadId != 31 && payloadId != 30)
                {
                    GameData.batchSize = -lastStatus;
                    session.switchScreen(63, true);
                }
                if(lastStatus < 0)
                    session.actionState = 0;
                completed = true;
            }
        } else
        {
            // Timeout path: when logged in, every queued payload is discarded, not just this one.
            if(session.getLoginState() != 0 && GameData.buildingIndex != 0)
                clearQueue();
            if(GameData.activeSession.connectionMode == 0 && session.screenId == 14 && payloadId != 38)
            {
                GameData.batchSize = 9;
                session.switchScreen(63, true);
            }
            if(!connected)
                connection.transport.reset();
            lastStatus = 0;
            completed = false;
        }
        return completed;
    }

    /**
     * Only lengths and pointers are reset; old byte arrays stay until they are overwritten.
     */
    final void clearQueue()
    {
        for(int i = 0; i < 3; i++)
            bufferLengths[i] = 0;

        readSlot = 0;
        writeSlot = 0;
    }

    /**
     * If all three slots are full, the whole queue is discarded first, so the new payload always
     * finds a slot. The search starts at writeSlot and wraps: with writeSlot 2 and slot 2 busy,
     * slot 0 is tried next. Each char keeps only its low 8 bits.
     */
    final void enqueue()
    {
        boolean wasFull = true;
        for(int i = 0; i < 3; i++)
            if(bufferLengths[i] == 0)
            {
                wasFull = false;
                break;
            }

        if(wasFull)
            clearQueue();
        int attempts = 0;
        while(attempts < 3) 
        {
            int j = (writeSlot + attempts) % 3;
            if(bufferLengths[j] != 0)
            {
                attempts++;
            } else
            {
                bufferLengths[j] = (short)payloadText.length();
                buffers[j] = new byte[bufferLengths[j]];
                for(int pos = 0; pos < bufferLengths[j]; pos++)
                    buffers[j][pos] = (byte)payloadText.charAt(pos);

                bufferIds[j] = seqNumber;
                bufferFlags[j] = session.requestTag;
                writeSlot = (j + 1) % 3;
                break;
            }
        }
    }

    final void dropCurrent()
    {
        if(currentSlot >= 0)
        {
            bufferLengths[currentSlot] = 0;
            buffers[currentSlot] = null;
        }
    }

    /**
     * Builds each word from GameData.activeSession.stringData between consecutive stringOffsets
     * entries 161 to 163, reading each byte as an unsigned char.
     */
    final void loadWords()
    {
        for(int wordIndex = 0; wordIndex < 2; wordIndex++)
        {
            words[wordIndex] = "";
            for(int i = GameData.activeSession.stringOffsets[wordIndex + 161]; i < GameData.activeSession.stringOffsets[wordIndex + 161 + 1]; i++)
            {
                words[wordIndex] = words[wordIndex] + (char)(GameData.activeSession.stringData[i] & 255);
            }

        }

    }

    /**
     * Every call starts another thread on this same object, and those threads share all fields.
     */
    final void startThread()
    {
        (new Thread(this)).start();
    }

    @Override
    public final void run()
    {
        // Loops until threadRunning goes false; an exception is printed and the loop goes on after
        // the 500 ms pause.
        threadRunning = true;
        while(threadRunning) 
        {
            try
            {
                sendPending();
                currentSlot = -1;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            sleepMillis(500L);
        }
    }
}
