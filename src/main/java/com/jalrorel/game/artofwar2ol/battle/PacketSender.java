/*
 * Queues outgoing text messages in a ring of three slots and sends them one at a time on its own
 * thread. enqueue copies pendingText into a free slot under the object's lock. The thread started
 * by start4 runs run, which calls sendPending every 500 ms. sendPending copies the slot at
 * readSlot into payload and calls sendWithRetry, which drives the RequestWorker through its three
 * states. A successful send frees the slot and advances readSlot. A failed send leaves the slot in
 * place to be retried, and after ten failures in a row the loop stops and a dialog is shown.
 */
package com.jalrorel.game.artofwar2ol.battle;

public final class PacketSender
        implements Runnable {
    /**
     * A slot is free exactly when its length is 0. Its data array may still be non-null.
     */
    byte[][] slotData;
    short[] slotLengths;
    int[] slotTypes;
    int[] slotSeqs;
    int readSlot;
    int writeSlot;
    /**
     * Index of the slot being sent, or -1 when none. run resets it after each pass, and enqueue
     * relies on that value.
     */
    int currentSlot;
    int slotCount;
    boolean retrying;
    /**
     * Counts failed sends in a row. Any success resets it to 0.
     */
    private byte retryCount = 0;
    byte[] payload;
    int payloadType;
    int payloadSeq;
    String pendingText;
    RequestWorker context;
    String[] slotStrings;
    long lastAt;
    long timeout;
    /**
     * Goes up by one after phase 0 of each send attempt. It resets to 0 after a completed send
     * unless the status is -8.
     */
    long sentAt;
    int sequence;
    BattleMapView canvas;
    byte status;
    boolean sending;
    boolean running;
    boolean paused;
    boolean connected;
    boolean ready;
    boolean payloadFlag;

    public PacketSender() {
        this.slotData = new byte[3][];
        this.slotLengths = new short[3];
        this.slotTypes = new int[3];
        this.slotSeqs = new int[3];
        this.slotStrings = new String[2];
        init();
    }

    /**
     * A non-positive delay is raised to 1 ms. An interrupt is swallowed: the sleep ends early and
     * the loop carries on with the interrupt flag cleared.
     */
    private static void sleepMillis(long millis) {
        // Sleeps at least 1 ms
        long safe = millis <= 0 ? 1 : millis;
        try {
            Thread.sleep(safe);
        } catch (InterruptedException ignored) {
        }
    }

    private void init() {
        // With currentSlot at -1, an enqueue into a full queue clears every slot instead of
        // keeping one in flight.
        this.currentSlot = -1;
        this.status = 0;
        this.sequence = 0;
        this.slotCount = 0;
        clearSlots();
        this.sending = false;
        this.ready = true;
        this.paused = false;
    }

    private void sendPending() {
        // Runs while the indices differ, or while they are equal but the slot they point at holds
        // data. That second case covers a full ring, where writeSlot has wrapped round to
        // readSlot. Equal indices on an empty slot end the pass.
        while (this.writeSlot != this.readSlot || this.slotLengths[this.readSlot] > 0) {
            if (this.slotLengths[this.readSlot] > 0) {
                this.status = 2;
                synchronized (this) {
                // The copy is made under the lock, so a concurrent enqueue or clearSlots cannot
                // change the slot halfway through. payload is a separate array, so reusing the
                // slot later does not change it.
                this.payload = new byte[this.slotLengths[this.readSlot]];
                for (int i = 0; i < this.payload.length; ++i) {
                    this.payload[i] = this.slotData[this.readSlot][i];

                }
                this.payloadType = this.slotTypes[this.readSlot];
                this.payloadSeq = this.slotSeqs[this.readSlot];
                this.currentSlot = this.readSlot;
                }
                this.payloadFlag = this.canvas.isConnected();
                if (!sendWithRetry()) {

                    // readSlot is not advanced. The next pass of run retries the same slot, about
                    // 3 seconds later counting this sleep and run's 500 ms.
                    ++this.retryCount;
                    sleepMillis(2500);
                    if (this.retryCount >= 10) {

                        // Stops run's loop once ten failures in a row have built up, then shows
                        // label 40 with its [E] marker replaced.
                        this.running = false;
                        this.canvas.showDialog(null, Config.replaceAll(TextView2.getLabel(40), "[E]", "10401"), 0, true, false, 5, false, true);
                    }
                    return;
                }
                this.retryCount = 0;
            }
            synchronized (this) {
                // Reached after a successful send or an empty slot. The modulo wraps slot 2 back
                // to 0.
                this.readSlot = (this.readSlot + 1) % 3;
            }
        }
    }

    // Runs the worker through three phases, waiting for each to finish or time out
    private boolean sendWithRetry() {

        this.canvas.retryFlag = 1;
        ++this.context.generation;
        this.context.state = 0;
        this.context.start2();
        long startTime = System.currentTimeMillis();

        // Phase 0 waits up to 10 s, checking every 200 ms. Running out of time here does not fail
        // the send; control just moves on to phase 1, which waits up to 5 s the same way.
        while (this.context.running && System.currentTimeMillis() - startTime <= 10000L) {
            sleepMillis(200);
        }
        ++this.sentAt;

        ++this.context.generation;
        this.context.state = 1;
        this.context.start2();
        startTime = System.currentTimeMillis();
        while (this.context.running && System.currentTimeMillis() - startTime <= 5000L) {
            sleepMillis(200);
        }

        ++this.context.generation;
        this.context.state = 2;
        this.context.start2();
        startTime = System.currentTimeMillis();
        boolean success = true;
        // Only phase 2 can fail. After 30 s it clears context.running itself and marks the attempt
        // unsuccessful.
        while (this.context.running) {
            if (System.currentTimeMillis() - startTime > 30000L) {
                this.context.running = false;
                success = false;

                break;
            }
            sleepMillis(200);
        }
        if (!success) {
            // After a timeout, every queued slot is dropped only when both checkStatus() and
            // levelAg are non-zero. Otherwise the slot stays for a retry.
            if (this.canvas.checkStatus() != 0 && GameState.levelAg != 0) {
                clearSlots();
            }
            // In game mode 0 with actionId 14, any payload except type 38 sets indexU to 9 and
            // sends command 63.
            if (GameState.config.gameMode == 0 && this.canvas.actionId == 14 && this.payloadType != 38) {
                GameState.indexU = 9;
                this.canvas.sendCommand(63, true);
            }
            if (!this.connected) {
                this.context.network.disconnect();
            }
            // Resets status and returns false, so sendPending counts a failure and keeps the slot.
            this.status = 0;
            return false;
        }
        this.canvas.lastUpdateTime = System.currentTimeMillis();
        if (this.status != -8) {
            this.sentAt = 0L;
        }
        if (!this.connected && this.status < 0) {
            this.context.network.disconnect();
        }
        // A negative status while checkStatus() or levelAg is 0 is treated as a failure, and the
        // slot is kept for a retry.
        if (this.status < 0 && (this.canvas.checkStatus() == 0 || GameState.levelAg == 0)) {
            return false;
        }
        // Statuses -5 and -2 also keep the slot when the menu is inactive and payloadType is above
        // 4 and not one of 60, 36, 31, 39 or 30. For example, status -5 with type 12 returns
        // false, while type 30 carries on.
        if (this.status == -5 || this.status == -2) {
            if (!GameState.config.menuActive && this.payloadType > 4) {
                if (this.payloadType != 60

                        && this.payloadType != 36 && this.payloadType != 31 && this.payloadType != 39 && this.payloadType != 30) {

                    return false;
                }
            }
        }


        // From here the attempt counts as delivered: the slot is freed and true is returned even
        // when an error is reported.
        dropCurrent();
        // Reports the error by setting indexU to the negated status, so -5 gives 5, then sends
        // command 63. Types -1, 60, 0, 39, 31 and 30 are not reported.
        if (this.status < 0 && !GameState.config.menuActive && this.payloadType != -1 && this.payloadType != 60 && this.payloadType != 0 && this.payloadType != 39 && this.payloadType != 31 && this.payloadType != 30) {
            GameState.indexU = -this.status;
            this.canvas.sendCommand(63, true);
        }
        if (this.status < 0) {
            this.canvas.codeLength = 0;
        }

        return true;
    }

    /**
     * Frees all three slots by zeroing their lengths and returns both indices to slot 0. Old data
     * arrays stay in place but are ignored.
     */
    final synchronized void clearSlots() {

        for (int i = 0; i < 3; ++i) {
            this.slotLengths[i] = 0;
        }
        this.writeSlot = 0;
        this.readSlot = 0;
    }

    /**
     * Stores pendingText in the next free slot from writeSlot; if all three are taken, every
     * queued payload except the one being sent is dropped first, so the newest message always
     * gets a slot.
     */
    final synchronized void enqueue() {
        boolean allFull = true;
        for (int i = 0; i < 3; ++i) {
            if (this.slotLengths[i] != 0) continue;
            allFull = false;
            break;
        }
        if (allFull) {
            // The slot being sent is kept so dropCurrent still frees the right one. With
            // currentSlot 1, slots 0 and 2 are freed, readSlot becomes 1 and writeSlot becomes 2,
            // so the new text goes into slot 2.
            if (this.currentSlot >= 0) {
                for (int i = 0; i < 3; ++i) {
                    if (i != this.currentSlot) this.slotLengths[i] = 0;
                }
                this.readSlot = this.currentSlot;
                this.writeSlot = (this.currentSlot + 1) % 3;
            } else {
                // Nothing is in flight, so all slots are cleared and the new text lands in slot 0.
                clearSlots();
            }
        }
        for (int i = 0; i < 3; ++i) {
            // The search starts at writeSlot and wraps modulo 3, taking the first free slot.
            int slot = (this.writeSlot + i) % 3;
            if (this.slotLengths[slot] != 0) continue;
            // Each char is cast to byte, so only its low 8 bits are kept. An empty pendingText
            // stores length 0 and leaves the slot free, so sendPending skips it.
            this.slotLengths[slot] = (short) this.pendingText.length();
            this.slotData[slot] = new byte[this.slotLengths[slot]];
            for (int j = 0; j < this.slotLengths[slot]; ++j) {
                this.slotData[slot][j] = (byte) this.pendingText.charAt(j);
            }
            // The current sequence goes into slotTypes and canvas.tCounter into slotSeqs.
            // sendPending later loads them into payloadType and payloadSeq.
            this.slotTypes[slot] = this.sequence;
            this.slotSeqs[slot] = this.canvas.tCounter;
            this.writeSlot = (slot + 1) % 3;
            return;
        }
    }

    /**
     * Frees the slot that was just sent. It does nothing when currentSlot is -1.
     */
    final synchronized void dropCurrent() {
        if (this.currentSlot >= 0) {
            this.slotLengths[this.currentSlot] = 0;
            this.slotData[this.currentSlot] = null;
        }
    }

    /**
     * Builds two strings from config.mapData: string i covers the range from mapOffsets[161 + i]
     * up to but not including mapOffsets[162 + i]. Each byte is masked with 0xFF, giving a char
     * from 0 to 255. A range whose end is not past its start leaves the string empty.
     */
    final void loadStrings() {
        for (int i = 0; i < 2; ++i) {
            this.slotStrings[i] = "";
            for (int j = GameState.config.mapOffsets[i + 161]; j < GameState.config.mapOffsets[i + 162]; ++j) {
                int n = i;
                this.slotStrings[n] = this.slotStrings[n] + (char) (GameState.config.mapData[j] & 0xFF);
            }
        }
    }

    final void start4() {
        // Each call starts a new thread running run.
        new Thread(this).start();
    }


    @Override
    public final void run() {
        this.running = true;
        while (this.running) {
            try {
                sendPending();
                synchronized (this) {
                    // Cleared after every pass so that, when the queue is full, enqueue knows no
                    // slot is in flight.
                    this.currentSlot = -1;
                }
            } catch (Exception ex) {
                // Any exception is printed and the loop goes on to its next pass.
                ex.printStackTrace();
            }
            sleepMillis(500);
        }
    }
}
