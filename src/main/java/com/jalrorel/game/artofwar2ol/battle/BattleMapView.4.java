/*
 * Resets and sets up the battle screen, then drives it each frame. enterLevel calls loadLevelData
 * to read the level buffer in strict order: map, placed objects and units, skipped tables, side
 * action rows, level texts and three offset-table blocks. Later calls tick hint, message and
 * animation timers, turn pending keys into cursor scrolling, building, chat and cancel steps, and
 * check where the selected item may be placed. The methods share state through fields and the
 * static GameState: the cursor sits at cellX/aiPhase, checkByte holds the item being placed,
 * factionCodeB a pending relocation, and accepted orders are appended to GameState.commandBuffer
 * at commandLength.
 */
package com.jalrorel.game.artofwar2ol.battle;

import java.io.ByteArrayOutputStream;

/**
 * Most state these methods read and write is inherited from BattleController or held statically in
 * GameState.
 */
public final class BattleMapView extends BattleController {
    int primaryValue;
    int secondaryValue;

    /**
     * Returns the session fields to their start values; enterLevel later sets the per-level values
     * on top of these.
     */
    private void resetSession() {
        // Rounds listSize - 1 down to a multiple of 40, e.g. listSize 240 gives 239 / 40 = 5, so
        // 200; listSize 0 gives -1 / 40 = 0 in Java, so 0.
        sessionCounter = ((ArtOfWarGameThread.listSize - 1) / 40) * 40;
        GameState.screenScale = ArtOfWarGameThread.listSize >= 320 ? (byte) 4 : (byte) 3;
        hasHelpShown = false;
        resetState(0);
        idleCounter = 0;
        savedState = 0;
        lastLevel = 0;
        // While finished is true, loadLevelData places map objects and enterLevel replays the
        // delayed actions flagged in server.hasHelpShown.
        finished = true;
        hoverTimer = 0;
        // The scroll methods write a direction code 0, 1 or 2 here when it is -1 and set it back
        // to 4 otherwise.
        moveTimer = 4;
        cellX = 0;
        aiPhase = 0;
        moveCodeA = 0;
        moveCodeB = 0;
        moveCodeC = 0;
        mapWidth = 0;
        mapHeight = 0;
        viewWidth = 0;
        viewHeight = 0;
        cellCodeA = 0;
        cellCodeB = 0;
        cellCodeC = 0;
        checkByte = 0;
        isSpectator = false;
        spectatorCount = 0;
        observerFlag = 0;
        occupant = 0;
        rallyY = 0;
        nameBytesB = 0;
        isRanged = false;
        // -1 means no timed entry is running; handleNetTurn only advances nameBytesB while this is
        // 0 or more.
        nameLength = -1;
        replayIndex = 0;
        replayLength = 0;
        replayTick = 0;
        replaySpeed = 0;
        factionCodeB = 0;
        GameState.statusIndex = 0;
        GameState.summaryIndex = 0;
        actionParam = 0;
        maxTiles = 0;
        packetOffset = 0;
        chatCount = 0;
        actionSubparam = 0;
        lobbyCount = 0;
        effectSlot = 0;
        effectCount = -1;
        effectTotal = -1;
        queuedSubparam = 0;
        lossCount = 0;
        pendingAttacks = 0;
        levelCount = 0;
        actionChanged = true;
        isSurrendered = false;
        roadBlockCount = 0;
        fortCount = 0;
        frameDirty = true;
        coverCount = 0;
        smokeCount = 0;
        spawnTimer = 0;
        attackPower = 0;
        captureCount = 0;
        captureFlagA = 0;
        captureFlagB = 0;
        ownerMapA = 0;
        lastSlot = 0;
        barrierCount = 0;
        bridgeCount = 0;
        dataE = 0;
        forestCount = 0;
        hillCount = 0;
        riverCount = 0;
        cityCount = 0;
        bitCount = 0;
        bitMask = 0;
        mineCount = 0;
        depotCount = 0;
        resendLimit = 0;
        chatMessage = 2;
        isLocked = true;
        unitCodeA = 0;
        unitCodeB = 0;
        facing = 1;
        unitCodeD = 0;
        bombCount = 0;
        GameState.levelStage = 0;
        GameState.keyByteA = -1;
        GameState.keyByteB = 0;
        GameState.keyLong = 0;
        label = "";
        errorCode = 0;
        buildQueueIndex = 0;
        buildQueueLimit = 0;
        buildQueueSlots = 0;
        codeLength = 0;
        actionCount = 0;
        bufferBase = 0;
        instrLength = 0;
        dirty = true;
        label = "";
        errorCode = 0;
        errorFlag = 0;
        GameState.hostName = "";
        GameState.sessionSent = 0;
        GameState.sessionReceived = 0;
        GameState.sessionLost = 0;
        GameState.sessionRetries = 0;
        GameState.sessionPing = 0;
        GameState.sessionLag = 0;
        GameState.sessionErrors = 0;
        GameState.sessionBytesIn = 0;
        GameState.sessionBytesOut = 0;
        GameState.sessionClosed = false;
        playerName = "";
        // buildUnit runs its hangarCount checksum test only while actionMode is -1.
        actionMode = -1;
    }

    /**
     * Order matters: the server is reset before loadLevelData fills the map and offset tables, and
     * the summary, level parameters and modifiers are read only after that.
     */
    private void enterLevel() {
        GameState.config.levelPending = false;
        GameState.server.reset();
        loadLevelData();
        // Option [2][0] picks the summary slot: 0 gives 23, 1 gives 22, any other value gives 20.
        GameState.summaryIndex = GameState.options[2][0] == 0 ? 23 : (GameState.options[2][0] == 1 ? 22 : 20);
        for (int i = 0; i < 6; ++i) {
            GameState.roundTotals[i] = 0;
        }
        GameState.server.writeSummary(GameState.summaryIndex);
        // The length of the destination array sets how many bytes are copied from the mapData
        // block at offset slot 136; slot 137 feeds the modifiers the same way.
        for (int i = 0; i < GameState.levelParams.length; ++i) {
            GameState.levelParams[i] = GameState.config.mapData[GameState.config.mapOffsets[136] + i];
        }
        for (int i = 0; i < GameState.levelModifiers.length; ++i) {
            GameState.levelModifiers[i] = GameState.config.mapData[GameState.config.mapOffsets[137] + i];
        }
        // A value of -1 marks each of these as idle; updateSelection and processCommand test them
        // against zero before acting.
        spectatorCount = -1;
        moveCodeC = -1;
        viewHeight = -1;
        mapHeight = 0;
        mapWidth = 0;
        lastSlot = 0;
        occupant = -1;
        nameLength = -1;
        checkByte = -1;
        // The cursor starts on the stored position of the first entry in the current side's
        // 50-entry block, index sideIndex * 50 + 1; canPlaceUnit reads the same 5252 and 5353
        // columns as entry x and y.
        cellX = GameState.config.textBuffer[GameState.config.sideIndex * 50 + 5252 + 1];
        aiPhase = GameState.config.textBuffer[GameState.config.sideIndex * 50 + 5353 + 1];
        centerCursor();
        captureFlagA = -1;
        for (int i = 0; i < GameState.messageTimers.length; ++i) {
            GameState.messageTimers[i] = -1;
        }
        factionCodeB = 0;
        barrierCount = -1;
        GameState.config.textShorts[0][4] = (GameState.config.textShorts[1][4] = 0);
        unitCodeD = -1;
        unitCodeA = -1;
        rallyY = -1;
        // canPlaceUnit compares squared distances with this radius squared, so 20 allows a squared
        // distance of up to 400.
        GameState.buildRadius[0] = (GameState.buildRadius[1] = 20);
        GameState.buildLimits[0] = 15;
        GameState.buildLimits[1] = 25;
        // Each bit set among the low 48 of hasHelpShown replays the delayed action with that bit's
        // index, e.g. a mask of 5 replays actions 0 and 2; 1L keeps the shift in long range past
        // bit 31.
        if (finished) {
            for (int i = 0; i < 48; ++i) {
                if ((GameState.server.hasHelpShown & 1L << i) != 0) {
                    GameState.server.startDelayedAction(i);
                }
            }
        }
        GameState.config.loopCounter = 0;
        bombCount = -100;
        GameState.chatOpen = false;
        GameState.chatCursor = 0;
        GameState.recentMessageCount = 0;
        GameState.lastMessageTime = 0;
        GameState.chatLineCount = 4;
        GameState.chatCaret = 0;
        // Chat text is written into chatStorage itself, and the chained assignments leave caret,
        // length and selection all at 0.
        GameState.chatBuffer = GameState.chatStorage;
        GameState.chatLength = GameState.chatCaret;
        GameState.chatSelection = GameState.chatLength;
        inputTimer = 0;
        codeLength = 0;
        GameState.selectedEntry = -1;
        commandLength = 0;
        GameState.config.screenState = 1;
        GameState.config.playState = 0;
        GameState.config.levelStartTime = 0;
        for (int i = 0; i < 2; ++i) {
            GameState.selectedUnits[i] = -1;
        }
        GameState.targetUnit = -1;
        GameState.hoverUnit = -1;
        lastPingTime = sendBlockedUntil = 0;
        actionCodeA = 0;
        factionCodeA = 0;
        // A launchMode of 1 schedules delayed action 1 at level start.
        if (launchMode == 1) {
            startDelayedAction(1);
        }
        entryCount = 0;
        hudMode = 13;
        hudSelection = -1;
    }

    // load map data from buffer
    private void loadLevelData() {
        // Each readUnsigned(n) reads the next n bytes from the restored buffer, so every section
        // below must be read in full, even when its values are dropped, or all later fields shift.
        restoreBuffer();
        buildQueueIndex = 0;
        // The first byte of the level data is read and ignored.
        readUnsigned(1);
        loadMap();

        // objects: tile codes for ids from 15 up, units below
        int objectCount = readUnsigned(1);
        int unitIndex = 0;
        for (int i = 0; i < objectCount; ++i) {
            int id = readUnsigned(1);
            int x = readUnsigned(1);
            int y = readUnsigned(1);
            int extra = readUnsigned(1);
            // Objects outside the columns by isDirty grid, or read while finished is false, are
            // skipped, but their four bytes are still read.
            if (x >= 0 && y >= 0 && x < GameState.server.columns && y < GameState.server.isDirty && finished) {
                if (id >= 15) {
                    // Ids from 15 up become tile codes, e.g. id 27: (12 / 10) * 100 + (12 % 5) *
                    // 20 + 1001 = 1141.
                    GameState.config.tileCodes[y][x] = (short) (1001 + (id - 15) / 10 * 100 + (id - 15) % 5 * 20);
                } else {
                    /// unit
                    if (unitIndex / 2 % 3 <= GameState.options[3][0]) {
                        // Reached when the unit's pair group, cycling 0, 1, 2 as units 0-1, 2-3,
                        // 4-5, 6-7 go by, is at most option [3][0], so 0 keeps only group 0 and 2
                        // keeps all; the side is id / 8, so ids 0-7 give side 0 and 8-14 side 1.
                        placeUnit((byte) id, x, y, id / 8, extra, true);
                    }
                    // Counted for every in-bounds unit, placed or not, so the pair grouping
                    // follows order in the buffer.
                    ++unitIndex;
                }
            }
        }

        // the following sections are read and discarded
        for (int i = 0; i < 2; ++i) {
            // Two blocks of three lists, each a one-byte count followed by four-byte records.
            for (int j = 0; j < 3; ++j) {
                int count = readUnsigned(1);
                for (int k = 0; k < count; ++k) {
                    for (int l = 0; l < 4; ++l) {
                        readUnsigned(1);
                    }
                }
            }
        }

        for (int i = 0; i < 3; ++i) {
            int count = readUnsigned(1);
            for (int j = 0; j < count; ++j) {
                for (int k = 0; k < 4; ++k) {
                    readUnsigned(1);
                }
            }
        }

        for (int i = 0; i < 3; ++i) {
            int count = readUnsigned(1);
            for (int j = 0; j < count; ++j) {
                for (int k = 0; k < 4; ++k) {
                    readUnsigned(1);
                }
            }
        }

        // Each list has a last index and a count, then count bytes and lastIndex + 1 more, e.g.
        // lastIndex 2 and count 3 read six bytes.
        for (int i = 0; i < 3; ++i) {
            int lastIndex = readUnsigned(1);
            int count = readUnsigned(1);
            for (int j = 0; j < count; ++j) {
                readUnsigned(1);
            }
            for (int j = 0; j < lastIndex + 1; ++j) {
                readUnsigned(1);
            }
        }

        for (int i = 0; i < 3; ++i) {
            int count = readUnsigned(1);
            for (int j = 0; j < count; ++j) {
                for (int k = 0; k < 2; ++k) {
                    readUnsigned(1);
                }
            }
        }

        for (int k = 0; k < 3; ++k) {
            int count = readUnsigned(1);
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 4; ++j) {
                    readUnsigned(1);
                }
            }
        }

        // The count byte sets how many entries follow; entry i stores its six bytes down column i
        // of factionCodeA, so that array needs at least that many columns.
        GameState.server.actionCodeA = readUnsigned(1);
        for (int i = 0; i < GameState.server.actionCodeA; ++i) {
            for (int j = 0; j < 6; ++j) {
                GameState.server.factionCodeA[j][i] = (byte) readUnsigned(1);
            }
        }
        // level texts, separated by '|'
        int textLength = readUnsigned(2);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int textIndex = 0;
        for (int i = 0; i < textLength; ++i) {
            int value = readUnsigned(1);
            // A separator stores the bytes gathered so far as the next text, numbered from 1;
            // bytes after the last separator stay in the stream and are not stored.
            if (value == 124) {
                byte[] array = bos.toByteArray();
                TextView2.setText(textIndex + 1, TextView2.bytesToString(array, 0, array.length));
                bos.reset();
                ++textIndex;
            } else {
                // Masking with 0xFF writes the low eight bits of the value.
                bos.write(value & 0xFF);
            }
        }
        // A two-byte field here is read and ignored.
        readUnsigned(2);
        int firstCount = readUnsigned(2);
        int secondCount = readUnsigned(2);
        // firstCount + 1 values go in one past the start of offset slot 163, each raised by 1,
        // e.g. firstCount 3 writes four bytes; slots 164 and 165 then take firstCount and
        // secondCount raw bytes.
        for (int i = 0; i < firstCount + 1; ++i) {
            GameState.config.mapData[GameState.config.mapOffsets[163] + 1 + i] = (byte) (readUnsigned(1) + 1);
        }
        for (int i = 0; i < firstCount; ++i) {
            GameState.config.mapData[GameState.config.mapOffsets[164] + 1 + i] = (byte) readUnsigned(1);
        }
        for (int i = 0; i < secondCount; ++i) {
            GameState.config.mapData[GameState.config.mapOffsets[165] + 1 + i] = (byte) readUnsigned(1);
        }
    }

    /**
     * Runs once per turn: counts down productMode, ends the timed entry when its time is up, and
     * clears the recent-message count.
     */
    private void handleNetTurn() {
        // Values 1 to 6 count down toward 0; 0 and 7 are left alone, so mode 7 stays until
        // processCommand clears it.
        if (GameState.config.productMode > 0 && GameState.config.productMode < 7) {
            --GameState.config.productMode;
        }
        if (nameLength >= 0) {
            ++nameBytesB;
            // The entry lasts rows 6 minus 5 of tableShorts plus one tick, e.g. bounds 10 and 14
            // end it on the fifth call.
            if (nameBytesB > GameState.config.tableShorts[6][nameLength] - GameState.config.tableShorts[5][nameLength]) {
                // Entry 271, the one queueAction starts, moves gameMode from 0 to 1 and calls
                // restoreAction if queueAction has saved an occupant in rallyY.
                if (GameState.config.gameMode == 0 && nameLength == 271) {
                    GameState.config.gameMode = 1;
                    moveTimer = 4;
                    if (rallyY >= 0) {
                        if (GameState.config.loadedB) {
                            nameLength = 270;
                            nameBytesB = 0;
                        }
                        restoreAction();
                    }
                }
                nameLength = -1;
            }
        }
        // Recent messages are forgotten once frameTime is 10000 past the last message time.
        if (GameState.lastMessageTime + 10000 < GameState.config.frameTime) {
            GameState.recentMessageCount = 0;
        }
    }

    /**
     * Per-frame update of the short timers and of the action hint shown for the current cursor
     * state.
     */
    private void updateSelection() {
        ++cellCodeC;
        if (spectatorCount >= 0 && cellCodeC > GameState.config.tableShorts[6][spectatorCount] - GameState.config.tableShorts[5][spectatorCount]) {
            spectatorCount = -1;
        }
        // A negative value at the config's random slot swaps GameState.config for the default
        // config.
        if (ArtOfWarGameThread.randomValues[GameState.config.randomSlot] < 0) {
            GameState.config = (ArtOfWarGameThread) GameState.defaultConfig;
        }
        // Once started at 0, the counter runs for five calls and then goes back to -1; the prefix
        // increment runs only while it is not negative.
        if (barrierCount >= 0 && ++barrierCount >= 5) {
            barrierCount = -1;
        }
        // Each of the ten message timers runs while it is not negative, until it reaches its limit
        // from the mapData block at offset slot 138.
        for (int n = 0; n < 10; ++n) {
            if (GameState.messageTimers[n] >= 0) {
                if (++GameState.messageTimers[n] >= GameState.config.mapData[GameState.config.mapOffsets[138] + n]) {
                    GameState.messageTimers[n] = -1;
                }
            }
        }
        if (moveCodeC >= 0 && viewHeight >= 0) {
            ++moveCodeC;
            // When the animation entry in viewHeight runs out, a positive mapWidth steps the entry
            // back by 4, otherwise 261 moves to 2091 and any other entry to 2099.
            if (moveCodeC > GameState.config.tableShorts[6][viewHeight] - GameState.config.tableShorts[5][viewHeight]) {
                moveCodeC = -1;
                viewHeight = (short) (mapWidth > 0 ? viewHeight - 4 : (viewHeight == 261 ? 2091 : 2099));
            }
        }
        if (TextLayout.isScreenMatch()) {
            GameState.text = null;
        }
        boolean canAct;
        // findAttackTarget is asked only when no relocation, placement, capture or occupant is
        // pending; in any of those cases the cursor counts as able to act.
        if (factionCodeB == 0 && checkByte < 0 && captureFlagA < 0 && occupant == -1) {
            canAct = findAttackTarget();
        } else {
            canAct = true;
        }
        // Priority: a pending relocation gives 249; otherwise canAct gives 251 or 250 depending on
        // gridBytes[0][50], and not canAct gives 252.
        viewWidth = factionCodeB != 0 ? (short) 249 : canAct ? (GameState.config.gridBytes[0][50] > 0 ? (short) 251 : (short) 250) : (short) 252;
        // mapHeight keeps the mapWidth seen on the last call, so this block runs only when
        // mapWidth has changed.
        if (mapHeight != mapWidth) {
            if (mapWidth != 0 && (canAct || GameState.config.gridBytes[0][50] > 0)) {
                // Offset is 1 when mapWidth is positive and the type bit lies outside mask 0x403F,
                // e.g. type 3 gives bit 8, inside the mask, so 0, and type 6 gives bit 64,
                // outside, so 1.
                int offset = (mapWidth > 0 && (1 << GameState.config.textBuffer[mapWidth + 2323] & 0x403F) == 0) ? 1 : 0;
                // A negative mapWidth starts entry 261 or 265 and a positive one 257 or 259, each
                // plus the offset, picked by canAct.
                viewHeight = (short) ((mapWidth < 0 ? (canAct ? 261 : 265) : (canAct ? 257 : 259)) + offset);
                moveCodeC = 0;
            } else {
                moveCodeC = -1;
                viewHeight = -1;
            }
            mapHeight = mapWidth;
        }
    }

    /**
     * Without loadedB the first block leaves nameLength negative and occupant at -1, so the second
     * block runs in the same call; with loadedB it starts entry 271 and the second block waits.
     */
    private void queueAction() {
        if (nameLength < 0 && occupant >= 0) {
            // The occupant, mapWidth, actionParam and captureCount are saved so that restoreAction
            // can bring them back when entry 271 ends.
            rallyY = occupant;
            pendingAttacks = mapWidth;
            levelCount = actionParam;
            savedCaptureCount = captureCount;
            if (GameState.config.loadedB) {
                nameLength = 271;
                nameBytesB = 0;
            }
            occupant = -1;
        }
        if (nameLength < 0 && occupant < 0) {
            GameState.config.gameMode = 0;
            actionId = -1;
            applyAction(90, true);
            if (GameState.config.loadedB) {
                nameLength = 270;
                nameBytesB = 0;
            }
            frameDirty = true;
        }
    }

    /**
     * Runs the pending key unless the open chat's text entry has used the input; the switch ends
     * by clearing pendingKey when the key is done, and leaves it set when it must run again.
     */
    private void processCommand() {
        if (!GameState.chatOpen || !updateTextEntry()) {
            // A mirrored signal while chat is open becomes key 5, which sends the chat text.
            if (GameState.chatOpen && isMirrored) {
                GameState.config.pendingKey = 5;
                isMirrored = false;
            }
            switch (GameState.config.pendingKey) {
                case -1:
                    // With no key and no drag there is nothing to do; a drag goes on to the
                    // placement check at the end.
                    if (!dragActive) {
                        return;
                    }
                    break;
                case 0:
                    if (GameState.config.playState == 0) {
                        GameState.config.levelPending = true;
                    } else if (GameState.config.playState == 3) {
                        // In playState 3 the screen toggles between 1 and 2: (1 - 1 ^ 1) + 1 = 2
                        // and (2 - 1 ^ 1) + 1 = 1.
                        GameState.config.screenState = (GameState.config.screenState - 1 ^ 1) + 1;
                    }
                    GameState.config.pendingKey = -1;
                    break;
                case 1:
                case 3:
                case 7:
                case 9:
                    // These keys map through the mapData block at offset slot 78 to a unit slot,
                    // and only while no relocation, placement or capture is in progress; otherwise
                    // the key and productMode are cleared.
                    if (factionCodeB == 0 && checkByte < 0 && captureFlagA < 0) {
                        if (GameState.config.playState == 0) {
                            // In product mode 7, a key matching lastSlot centers on a unit; either
                            // way the mode ends.
                            if (GameState.config.productMode == 7) {
                                if (lastSlot == GameState.config.mapData[GameState.config.mapOffsets[78] + GameState.config.pendingKey]) {
                                    chooseCenterUnit();
                                }
                                GameState.config.productMode = 0;
                                GameState.config.pendingKey = -1;
                                break;
                            }
                            // Held keys with keyRepeat 3 or more move with the slot as second
                            // argument, keyReady moves with it as first; if neither holds, the key
                            // stays pending for the next call.
                            if (GameState.config.keyRepeat >= 3) {
                                moveUnitSlot(0, GameState.config.mapData[GameState.config.mapOffsets[78] + GameState.config.pendingKey]);
                                GameState.config.pendingKey = -1;
                                break;
                            }
                            if (GameState.config.keyReady) {
                                moveUnitSlot(GameState.config.mapData[GameState.config.mapOffsets[78] + GameState.config.pendingKey], 0);
                                GameState.config.pendingKey = -1;
                            }
                        }
                        break;
                    }
                    GameState.config.productMode = 0;
                    GameState.config.pendingKey = -1;
                    break;
                case 2:
                case 14:
                    // The four scroll key pairs leave pendingKey set, so the check after the
                    // switch sees them and revalidates a placement.
                    scrollUp();
                    refreshView();
                    break;
                case 4:
                case 15:
                    scrollLeft();
                    refreshView();
                    break;
                case 5:
                case 16:
                    if (GameState.chatOpen) {
                        if (GameState.chatLength > 0) {
                            beginTurn();
                            GameState.chatStart = 0;
                            GameState.chatSelection = 0;
                            GameState.chatLength = 0;
                            GameState.chatCaret = 0;
                            // After a chat line is sent, sendBlockedUntil is set 2000 ahead of
                            // frameTime.
                            sendBlockedUntil = GameState.config.frameTime + 2000;
                        }
                        GameState.chatOpen = false;
                        GameState.config.pendingKey = -1;
                        break;
                    }
                    if (GameState.config.playState == 0) {
                        // buildUnit clears pendingKey on most of its own paths.
                        buildUnit();
                    }
                    break;
                case 6:
                case 17:
                    scrollRight();
                    refreshView();
                    break;
                case 8:
                case 18:
                    scrollDown();
                    refreshView();
                    break;
                case 10:
                    // With no occupant, key 10 opens action 65 and resets the menu; otherwise it
                    // cancels like key 13.
                    if (occupant == -1) {
                        GameState.config.gameMode = 0;
                        actionId = -1;
                        actionParam = 0;
                        menuPage = 0;
                        menuScroll = 0;
                        applyAction(65, true);
                        if (GameState.config.loadedB) {
                            nameLength = 270;
                            nameBytesB = 0;
                        }
                        GameState.config.pendingKey = -1;
                        break;
                    }
                    // falls through to cancel
                case 13:
                    cancelAction();
                    GameState.config.pendingKey = -1;
                    break;
                case 11: {
                    boolean done;
                    // Chat cannot be toggled while netStatus[0] is 1.
                    if (GameState.netStatus[0] != 1) {
                        GameState.chatOpen = !GameState.chatOpen;
                        if (GameState.chatOpen) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = GameState.chatStart; i < GameState.chatLength; ++i) {
                                int code = GameState.chatBuffer[i] & 0xFF;
                                // single-byte codes from 192 up map to Cyrillic letters
                                if (code >= 192) {
                                    // E.g. code 192 becomes 192 + 848 = 1040.
                                    code += 848;
                                }
                                sb.append((char) code);
                            }
                            openPrompt(TextView2.getHint(5), sb.toString());
                            // While the prompt is open the key stays pending, so the prompt keeps
                            // the input on the next call.
                            done = false;
                        } else {
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                    if (done) {
                        GameState.config.pendingKey = -1;
                    }
                    break;
                }
                case 12:
                    if (GameState.chatOpen) {
                        if (GameState.chatLength > 0) {
                            beginTurn();
                            GameState.chatStart = 0;
                            GameState.chatSelection = 0;
                            GameState.chatLength = 0;
                            GameState.chatCaret = 0;
                            sendBlockedUntil = GameState.config.frameTime + 2000;
                        }
                        GameState.chatOpen = false;
                    } else {
                        // With chat closed, key 12 switches to gameMode 2 and clears moveTimer.
                        GameState.config.gameMode = 2;
                        moveTimer = 4;
                    }
                    GameState.config.pendingKey = -1;
                    break;
                default:
                    break;
            }
            // After a drag or a scroll key while placing, the placement check runs again for the
            // new cursor cell.
            if (checkByte >= 0 && (dragActive || GameState.config.pendingKey == 15 || GameState.config.pendingKey == 17 || GameState.config.pendingKey == 14 || GameState.config.pendingKey == 18 || GameState.config.pendingKey == 4
                    || GameState.config.pendingKey == 6 || GameState.config.pendingKey == 2 || GameState.config.pendingKey == 8)) {
                canPlaceUnit();
                dragActive = false;
            }
        }
    }

    /**
     * Writes the result to isSpectator: true when the item selected by checkByte may go at the
     * cursor.
     */
    private void canPlaceUnit() {
        if (checkByte >= 121) {
            // Items from 121 up only need canMoveTo at the cursor cell.
            isSpectator = canMoveTo(cellX, aiPhase);
        } else {
            isSpectator = false;
            byte width = GameState.config.tableBytes[18][checkByte];
            byte height = GameState.config.tableBytes[19][checkByte];
            // The footprint from tableBytes rows 18 and 19 must fit inside the columns by isDirty
            // grid.
            if (cellX + width <= GameState.server.columns && aiPhase + height <= GameState.server.isDirty) {
                // must lie within build radius of one of the side's qualifying buildings
                for (int i = GameState.config.sideIndex * 50 + 1; i <= (GameState.config.sideIndex + 1) * 50 && !isSpectator; ++i) {
                    // An entry qualifies when its byte at 5454 is neither 0 nor -1 (adding 1 and
                    // masking gives 1 or 0 for those), bit 0 of its byte at 6060 is clear, and its
                    // type's mapData value at slot 106 divides by 3; the loop stops at the first
                    // match.
                    if ((GameState.config.textBuffer[i + 5454] + 1 & 0xFF) > 1 && (GameState.config.textBuffer[i + 6060] & 0x1) == 0x0 && GameState.config.mapData[GameState.config.mapOffsets[106] + GameState.config.textBuffer[i + 5656]] % 3 == 0) {
                        // The footprint center is compared with the entry, e.g. width 3 at cellX
                        // 10 centers at 11, and an entry at column 14 in the same row gives 9,
                        // within 400.
                        isSpectator = (cellX + width / 2 - GameState.config.textBuffer[i + 5252]) * (cellX + width / 2 - GameState.config.textBuffer[i + 5252]) + (aiPhase + height / 2 - GameState.config.textBuffer[i + 5353]) * (aiPhase + height / 2 - GameState.config.textBuffer[i + 5353]) <= GameState.buildRadius[GameState.config.sideIndex] * GameState.buildRadius[GameState.config.sideIndex];
                    }
                }
            }
        }
    }

    /**
     * Handles the confirm key in three cases: pick a target when nothing is selected, finish a
     * relocation, or place the selected item.
     */
    private void buildUnit() {
        if (checkByte < 0 && factionCodeB == 0) {
            updateCursorTarget();
        } else if (factionCodeB != 0) {
            // factionCodeB holds a negated entry index, e.g. -7 moves entry 7, and command 6 sends
            // that index with the new x and y.
            GameState.config.textBuffer[-factionCodeB + 6161] = cellX;
            GameState.config.textBuffer[-factionCodeB + 6262] = aiPhase;
            GameState.commandBuffer[commandLength++] = 6;
            GameState.commandBuffer[commandLength++] = (byte) (-factionCodeB);
            GameState.commandBuffer[commandLength++] = cellX;
            GameState.commandBuffer[commandLength++] = aiPhase;
            // mapWidth takes the old factionCodeB so updateSelection sees the change on its next
            // call.
            mapWidth = factionCodeB;
            factionCodeB = 0;
            occupant = 136;
            if (ArtOfWarGameThread.bonusFlag) {
                actionChanged = true;
            }
            if (GameState.config.loadedB) {
                nameLength = 270;
                nameBytesB = 0;
            }
            GameState.config.pendingKey = -1;
        } else if (checkByte >= 0) {
            // Items below 15 are refused once the side's count in textShorts[1] minus 7 reaches
            // 50, that is from 57 on.
            if (GameState.config.textShorts[GameState.config.sideIndex][1] - 7 >= 50 && checkByte < 15) {
                GameState.config.pendingKey = -1;
                return;
            }
            // If the side's funds in textShorts[4] are below the item's cost, message timer 5
            // starts and nothing is built.
            if (GameState.config.textShorts[GameState.config.sideIndex][4] < GameState.config.secondaryOffsets[GameState.config.tileIndex[6] + cellCodeD]) {
                GameState.messageTimers[5] = 0;
                GameState.config.pendingKey = -1;
                return;
            }
            if (isAreaFree(cellX, aiPhase, checkByte)) {
                GameState.config.textShorts[GameState.config.sideIndex][4] -= GameState.config.secondaryOffsets[GameState.config.tileIndex[6] + cellCodeD];
                // hangarCount falls by twice the cost; when modeFlags bit 1 is set it must then
                // match computeChecksum.
                hangarCount -= GameState.config.secondaryOffsets[GameState.config.tileIndex[6] + cellCodeD] << 1;
                if ((modeFlags & 0x2) != 0x0 && actionMode == -1 && hangarCount != computeChecksum()) {
                    updateCursor(9);
                }
                // Command 4 sends five bytes: item, variant cellCodeD, x and y.
                GameState.commandBuffer[commandLength++] = 4;
                GameState.commandBuffer[commandLength++] = checkByte;
                GameState.commandBuffer[commandLength++] = cellCodeD;
                GameState.commandBuffer[commandLength++] = cellX;
                GameState.commandBuffer[commandLength++] = aiPhase;
                if (checkByte < 15) {
                    actionCodeA += GameState.config.mapData[GameState.config.mapOffsets[72] + checkByte];
                    boolean fitsLimit = true;
                    // The item's value at slot 72 is added to factionCodeA only if the side total
                    // stays within its cap in textShorts[3]; actionCodeA takes it in every case.
                    if (GameState.config.mapData[GameState.config.mapOffsets[72] + checkByte] != 0 && GameState.config.textShorts[GameState.config.sideIndex][2] + factionCodeA + GameState.config.mapData[GameState.config.mapOffsets[72] + checkByte] > GameState.config.textShorts[GameState.config.sideIndex][3]) {
                        fitsLimit = false;
                    }
                    if (fitsLimit) {
                        factionCodeA += GameState.config.mapData[GameState.config.mapOffsets[72] + checkByte];
                    }
                    for (int i = aiPhase; i < aiPhase + GameState.config.tableBytes[19][checkByte]; ++i) {
                        for (int j = cellX; j < cellX + GameState.config.tableBytes[18][checkByte]; ++j) {
                            // Every footprint cell gets the item code and the top-left cell is
                            // marked with 50 or 100 more, e.g. item 3 gives 53 when within the cap
                            // and 103 when over, 3 elsewhere.
                            GameState.placementGrid[i][j] = (byte) (checkByte + (j == cellX && i == aiPhase ? (fitsLimit ? 50 : 100) : 0));
                        }
                    }
                    GameState.config.textShorts[GameState.config.sideIndex][1]++;
                } else {
                    // Items from 15 up take one cell: codes from 121 up store themselves, others
                    // 127.
                    GameState.placementGrid[aiPhase][cellX] = checkByte >= 121 ? checkByte : (byte) 127;
                }
                moveTimer = 4;
            }
            GameState.config.pendingKey = -1;
        }
    }

    /**
     * In a match each cancel undoes one layer in this order: dialog, chat, relocation, placement,
     * capture; outside a match it opens action 38.
     */
    private void cancelAction() {
        if (matchActive) {
            if (GameState.dialogOpen) {
                GameState.dialogOpen = false;
            } else if (GameState.chatOpen) {
                GameState.chatOpen = false;
            } else if (factionCodeB != 0) {
                // As in buildUnit, but the entry's stored position is left as it was.
                mapWidth = factionCodeB;
                factionCodeB = 0;
                occupant = 136;
                if (ArtOfWarGameThread.bonusFlag) {
                    actionChanged = true;
                }
                if (GameState.config.loadedB) {
                    nameLength = 270;
                    nameBytesB = 0;
                }
            } else if (checkByte >= 0) {
                checkByte = -1;
            } else if (captureFlagA >= 0 || GameState.config.gridBytes[0][50] > 0) {
                captureFlagA = -1;
                clearSlotFlags(0);
            }
        } else {
            GameState.config.gameMode = 0;
            actionId = -1;
            applyAction(38, true);
            if (GameState.config.loadedB) {
                nameLength = 270;
                nameBytesB = 0;
            }
        }
    }

    /**
     * Moves the cursor one column left and scrolls the view with it when the cursor comes within
     * one column of the left edge; outside playState 0 the view scrolls on every move.
     */
    private void scrollLeft() {
        if (GameState.config.playState != 0 && GameState.server.lastStrings <= 0) {
            return;
        }
        if (cellX <= 0) {
            return;
        }
        --cellX;
        if ((cellX < GameState.server.lastStrings + 1 && GameState.server.lastStrings > 0) || GameState.config.playState != 0) {
            --GameState.server.lastStrings;
            // The 11 tile-flag columns shift right by one and the new left column is set to -1.
            for (int i = 10; i > 0; --i) {
                for (int j = 0; j < ArtOfWarGameThread.pageRows + 2; ++j) {
                    GameState.config.tileFlags[j][i] = GameState.config.tileFlags[j][i - 1];
                }
            }
            for (int k = 0; k < ArtOfWarGameThread.pageRows + 2; ++k) {
                GameState.config.tileFlags[k][0] = -1;
            }
            // Active text rows shift one column right; any reaching column 11 or past are cleared.
            for (int n = 0; n < 50; ++n) {
                if (GameState.config.textRows[1][n] != -1) {
                    GameState.config.textRows[2][n]++;
                    if (GameState.config.textRows[2][n] >= 11) {
                        GameState.config.textRows[1][n] = (GameState.config.textRows[6][n] = -1);
                    }
                }
            }
            moveTimer = moveTimer == -1 ? (byte) 0 : (byte) 4;
        }
    }

    /**
     * The cursor's right edge includes the width of the item being placed, e.g. width 3 in a
     * 40-column map stops the cursor at column 37.
     */
    private void scrollRight() {
        if (GameState.config.playState != 0 && GameState.server.lastStrings + 8 >= GameState.server.columns) {
            return;
        }
        if (cellX + ((checkByte >= 0) ? (GameState.config.tableBytes[18][checkByte] - 1) : 0) >= GameState.server.columns - 1) {
            return;
        }
        ++cellX;
        // The view scrolls when the right edge reaches lastStrings + 7, one column before the view
        // edge, unless the view already touches the map's last column.
        if ((cellX + ((checkByte >= 0) ? (GameState.config.tableBytes[18][checkByte] - 1) : 0) >= GameState.server.lastStrings + 8 - 1 && GameState.server.lastStrings + 8 < GameState.server.columns) || GameState.config.playState != 0) {
            ++GameState.server.lastStrings;
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < ArtOfWarGameThread.pageRows + 2; ++j) {
                    GameState.config.tileFlags[j][i] = GameState.config.tileFlags[j][i + 1];
                }
            }
            for (int k = 0; k < ArtOfWarGameThread.pageRows + 2; ++k) {
                GameState.config.tileFlags[k][10] = -1;
            }
            // Active text rows shift one column left and any that drop below 0 are cleared.
            for (int n = 0; n < 50; ++n) {
                if (GameState.config.textRows[1][n] != -1) {
                    GameState.config.textRows[2][n]--;
                    if (GameState.config.textRows[2][n] < 0) {
                        GameState.config.textRows[1][n] = (GameState.config.textRows[6][n] = -1);
                    }
                }
            }
            moveTimer = moveTimer == -1 ? (byte) 1 : (byte) 4;
        }
    }

    /**
     * Moves the cursor one row up and scrolls the view when the cursor comes within three rows of
     * its top; outside playState 0 the view scrolls on every move.
     */
    private void scrollUp() {
        if (GameState.config.playState != 0 && GameState.server.viewTop <= 0) {
            return;
        }
        if (aiPhase <= 0) {
            return;
        }
        --aiPhase;
        if ((aiPhase < GameState.server.viewTop + 3 && GameState.server.viewTop > 0) || GameState.config.playState != 0) {
            --GameState.server.viewTop;
            // Each of the 11 columns shifts down one row and the new top row is set to -1.
            for (int i = 0; i < 11; ++i) {
                for (int j = ArtOfWarGameThread.pageRows + 2 - 1; j > 0; --j) {
                    GameState.config.tileFlags[j][i] = GameState.config.tileFlags[j - 1][i];
                }
            }
            for (int k = 0; k < 11; ++k) {
                GameState.config.tileFlags[0][k] = -1;
            }
            // Active text rows move down one row and are cleared once they pass the last of
            // pageRows + 2 rows.
            for (int n = 0; n < 50; ++n) {
                if (GameState.config.textRows[1][n] != -1) {
                    GameState.config.textRows[3][n]++;
                    if (GameState.config.textRows[3][n] >= ArtOfWarGameThread.pageRows + 2) {
                        GameState.config.textRows[1][n] = (GameState.config.textRows[6][n] = -1);
                    }
                }
            }
            moveTimer = moveTimer == -1 ? (byte) 2 : (byte) 4;
        }
    }

}
