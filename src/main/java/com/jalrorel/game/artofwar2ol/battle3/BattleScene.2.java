/*
 * Handles key and tap input for list, text-entry and map screens. Each handler reads
 * GameData.activeSession.pendingCommand (the key or command code) together with actionId (the open
 * screen's opcode), updates shared GameData and inherited fields, and moves to another screen
 * through executeOpcode. Most paths set pendingCommand to -1 once they act on it, so the same
 * input is not handled again. handleMenuKeys offers each key to handleTextEntry first and acts
 * only when that returns false. Screens that open a sub-screen store a return point in
 * savedOpcode, savedArg and savedExtra, and handleTurnInput replays it when the sub-screen is
 * left.
 */
package com.jalrorel.game.artofwar2ol.battle3;

public final class BattleScene extends BattleController {
    /** Number of list scroll steps taken; the scroll step grows with it. */
    int mapOffsetX2;
    /** Index into GameData.pendingBuffer of the active text-entry key layout. */
    int layoutIndex;

    // -------------------------------------------------------------------------
    // processCommand — apply the item chosen on the current list screen
    // -------------------------------------------------------------------------
    private boolean processCommand() {
        // On screen 8 the chosen item becomes phase. Item 0 shows a table message instead of
        // moving on, and returns true so the selection counts as handled.
        if (actionId == 8) {
            phase = argValue;
            if (phase == 0) {
                showMessage(null, TextBox.getTableString3(9), 64, true, false, 0, false, true);
                return true;
            }
        }
        // On screen 13, a getNextIndex() at or below zero clears the session message and drops the
        // command without any transition.
        if (actionId == 13 && getNextIndex() <= 0) {
            GameData.activeSession.setMessage((String)null);
            GameData.activeSession.pendingCommand = -1;
            return true;
        }
        // Cases that return true clear pendingCommand first. Cases 23, 24, 25 and 81 only store
        // the value and break, so they reach the sound check below and return false with
        // pendingCommand left as it was.
        switch (actionId) {
            case 15: case 87: case 31: {
                // branchState picks which pair names the way back: with 0, screen choiceCount and
                // index choiceIndex; otherwise choiceBase and choiceOffset.
                executeOpcode(branchState == 0 ? choiceCount : choiceBase, false);
                argValue = branchState == 0 ? choiceIndex : choiceOffset;
                GameData.activeSession.pendingCommand = -1;
                return true;
            }
            case 22: case 120:
                setupMode = argValue;
                // Both screens store the chosen mode first; screen 22 then continues to 23 and
                // screen 120 to 14.
                executeOpcode(actionId == 22 ? 23 : 14, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 23:
                setupSide = argValue;
                break;
            case 24:
                setupMap = argValue;
                break;
            case 25:
                setupSize = argValue;
                break;
            case 26:
                setupLevel = argValue;
                executeOpcode(27, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 27:
                setupSpeed = argValue;
                executeOpcode(28, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 29:
                // healthMax is the item count of the current list (handleNavigation wraps argValue
                // modulo it), so an empty list opens nothing here.
                if (healthMax > 0) {
                    slotIndex = argValue;
                    // Opens 33 when the slot's researchQueue[0] entry equals getNextIndex(),
                    // otherwise 93.
                    executeOpcode(GameData.researchQueue[0][slotIndex] != getNextIndex() ? 93 : 33, true);
                }
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 79:
                if (healthMax > 0) {
                    slotIndex = argValue;
                    executeOpcode(85, true);
                }
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 19: case 46:
                // On screen 46 with a map loaded, choosing a slot whose player id equals
                // getNextIndex() does nothing. Every other choice saves the return point, queues
                // the slot, puts its player id in loopCount and opens 80 (46 with a map) or 43.
                if (actionId != 46 || !GameData.mapLoaded || GameData.playerIds[argValue] != getNextIndex()) {
                    savedOpcode = actionId;
                    savedArg = argValue;
                    savedExtra = argExtra;
                    queuedFlag = argValue;
                    loopCount = GameData.playerIds[queuedFlag];
                    executeOpcode(actionId == 46 && GameData.mapLoaded ? 80 : 43, true);
                }
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 106: case 107: case 20:
                // Screen 106 ignores the slot holding getNextIndex(). Otherwise 106 queues the
                // slot and opens 111, while 107 and 20 store the slot and its player id in
                // GameData.selectedSlot and researchLevel and open 44.
                if (actionId != 106 || GameData.playerIds[argValue] != getNextIndex()) {
                    savedOpcode = actionId;
                    savedArg = argValue;
                    savedExtra = argExtra;
                    if (actionId == 106) {
                        queuedFlag = argValue;
                        loopCount = GameData.playerIds[queuedFlag];
                        executeOpcode(111, true);
                    } else {
                        GameData.selectedSlot = argValue;
                        researchLevel = GameData.playerIds[argValue];
                        executeOpcode(44, true);
                    }
                }
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 109: case 110:
                // Unlike screens 19 and 46, queuedFlag gets the slot's player id here, not the
                // slot index.
                queuedFlag = GameData.playerIds[argValue];
                savedOpcode = actionId;
                savedArg = argValue;
                savedExtra = argExtra;
                executeOpcode(14, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 53:
                savedOpcode = actionId;
                savedArg = argValue;
                savedExtra = argExtra;
                executeOpcode(81, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 81:
                // Only loopCount is set, then control falls to the end and returns false.
                loopCount = GameData.defaultSlots[argValue];
                break;
            case 60:
                savedOpcode = actionId;
                savedArg = argValue;
                savedExtra = argExtra;
                executeOpcode(62, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 65:
                savedOpcode = actionId;
                savedArg = argValue;
                savedExtra = argExtra;
                GameData.cityLevel = argValue;
                executeOpcode(66, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 82: case 83: case 84:
                switch (actionId) {
                    case 82:
                        // The chosen index is split into five-item rows: tens hold the row, units
                        // the column. Example: argValue 7 gives 7/5 = 1, so 10 + 7%5 = 12;
                        // argValue 14 gives 20 + 4 = 24.
                        cooldown = argValue / 5 * 10 + argValue % 5;
                        hasExtra = false;
                        break;
                    case 83:
                        timer = argValue;
                        break;
                    case 84:
                        delayValue = argValue;
                        break;
                }
                // After the new value is committed, actionId is set back to the saved screen and
                // savedArg is zeroed, and only then is screen 14 opened.
                commitChanges();
                msgId = 0;
                actionId = savedOpcode;
                savedArg = 0;
                executeOpcode(14, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 55:
                // A serverTick of zero goes straight to 14; any other value opens 56.
                executeOpcode(GameData.serverTick == 0 ? 14 : 56, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 88:
                queuedFlag = argValue;
                executeOpcode(14, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 34:
                savedOpcode = actionId;
                savedArg = argValue;
                savedExtra = argExtra;
                menuStep = 4;
                // menuStep becomes 4 whatever the outcome. If verifyKey fails, a table message is
                // shown and no new screen is opened.
                if (verifyKey(AppConfig.primaryServer)) {
                    executeOpcode(35, true);
                } else {
                    showMessage(null, TextBox.getTableString3(2), actionId, false, true, 0, false, false);
                }
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 49:
                // Screen 49 only copies flagCount into menuStep.
                menuStep = flagCount;
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 123:
                queuedFlag = argValue;
                executeOpcode(14, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
            case 95:
                targetIndex = argValue;
                executeOpcode(14, true);
                GameData.activeSession.pendingCommand = -1;
                return true;
        }
        // Reached only by screens with no returning case. On screen 7 with sound on, SoundPlayer
        // and the session flag are turned on. The false result tells the caller the selection was
        // not fully handled here.
        if (GameCanvas.soundEnabled && actionId == 7) {
            SoundPlayer.enabled = true;
            GameData.activeSession.setFlag(true);
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // handleTurnInput — leave the current screen for the one it was opened from
    // -------------------------------------------------------------------------
    private void handleTurnInput() {
        // Leaving screen 14 records the request id and refreshes serverConfig. A stateCode of 38
        // resets the session flags and returns to screen 1. Otherwise an input-ready session goes
        // to 38. Both cases skip the routing below.
        if (actionId == 14) {
            GameData.lastErrorIndex = GameData.requestId;
            GameData.serverConfig.refresh();
            if (GameData.serverConfig.stateCode == 38) {
                sessionState = 0;
                GameData.activeSession.confirmed = false;
                GameData.activeSession.inputReady = false;
                executeOpcode(1, true);
                return;
            }
            if (GameData.activeSession.inputReady) {
                executeOpcode(38, true);
                return;
            }
        }

        // These set moveCost and pendingOpcode. The opTable >= 0 branch further down then opens
        // pendingOpcode in place of the table target.
        if (actionId == 79 && flagB) {
            moveCost = 8;
            pendingOpcode = 102;
        }
        if (actionId == 88 && GameData.activeSession.inputReady) {
            moveCost = 4;
            pendingOpcode = 38;
        }
        // Without a connection, msgId takes pendingMsgId and pendingOpcode is left as it was.
        if (actionId == 44 || actionId == 112) {
            if (GameData.hasConnection) {
                moveCost = 14;
                pendingOpcode = 1;
            } else {
                msgId = pendingMsgId;
            }
        }

        // The chain below is exclusive: the first matching test decides where the screen returns
        // to. On 89 with hasExtra2 set, only the message is cleared.
        if (actionId == 89) {
            if (hasExtra2) {
                GameData.activeSession.setMessage((String)null);
            } else {
                executeOpcode(choiceCount, false);
                argValue = choiceIndex;
            }
        } else if (actionId == 31 || actionId == 87 || actionId == 63) {
            executeOpcode(choiceCount, false);
            argValue = choiceIndex;
        } else if (actionId == 19 && flagA) {
            executeOpcode(17, false);
            argValue = 7;
        } else if (actionId == 19 && attackMode == 2) {
            executeOpcode(17, false);
            argValue = 6;
        } else if (GameData.activeSession.opTable[GameData.activeSession.offsetTable[99] + actionId] == -5) {
            if (actionId == 94 || actionId == 96) {
                executeOpcode(markOpcode, false);
                argValue = markArg;
            } else if (savedOpcode < 0) {
                overlayMenu = (short)savedArg;
                if (GameCanvas.reducedSet) {
                    redrawList = true;
                }
                GameData.activeSession.menuMode = 1;
                fontStyle = 4;
            } else {
                executeOpcode(savedOpcode, false);
                argValue = savedArg;
                argExtra = savedExtra;
            }
        } else if (actionId != 0 && actionId != 8
                && GameData.activeSession.opTable[GameData.activeSession.offsetTable[99] + actionId] >= 0
                && pendingOpcode >= 0) {
            executeOpcode(pendingOpcode, false);
        } else if (GameData.activeSession.opTable[GameData.activeSession.offsetTable[99] + actionId] == -2) {
            // A queued target takes precedence: it moves into targetTag, is cleared, actionId
            // becomes -1 and screen 90 opens.
            if (queuedTarget >= 0) {
                targetTag = queuedTarget;
                queuedTarget = -1;
                actionId = -1;
                executeOpcode(90, true);
                isVisible = true;
            } else {
                // Screen 2 entered with pathStart at 130 or more gets the saved argument pair
                // back.
                if (actionId == 2 && pathStart >= 130) {
                    argValue = savedArg;
                    argExtra = savedExtra;
                }
                // A pending dialog wins over restoring the menu, except for that screen-2 case.
                if (GameData.activeSession.dialogPending && (actionId != 2 || pathStart < 130)) {
                    endX = 271;
                    moveDirection = 0;
                } else {
                    GameData.activeSession.menuMode = 1;
                    fontStyle = 4;
                    // startAction runs only when actionCost is non-negative.
                    if (actionCost >= 0) {
                        startAction();
                    }
                }
                targetTag = -1;
                targetOffset = 0;
                isVisible = true;
            }
        } else if (GameData.activeSession.opTable[GameData.activeSession.offsetTable[99] + actionId] >= 0) {
            // Screens 0 and 8 set moveCost to -1 before their table target opens.
            if (actionId == 0 || actionId == 8) {
                moveCost = -1;
            }
            executeOpcode(GameData.activeSession.opTable[GameData.activeSession.offsetTable[99] + actionId], false);
        }
    }

    // -------------------------------------------------------------------------
    // resetSelection — re-render the player list without a target
    // -------------------------------------------------------------------------
    private static void resetSelection() {
        // Called after scrollOffset changes, so the list is drawn at its new offset before
        // isMoveValid tests the next row.
        GameData.playerProfile.render((com.jalrorel.game.artofwar2ol.DrawTarget)null, 0);
    }

    // -------------------------------------------------------------------------
    // nextMoveCost — scroll step that grows the longer the list is scrolled
    // -------------------------------------------------------------------------
    private int nextMoveCost() {
        // Calls 1 to 4 return 1, calls 5 to 8 return 2, and every later call returns 3, so a long
        // scroll moves faster. This method only ever increases the counter.
        mapOffsetX2++;
        return mapOffsetX2 <= 4 ? 1 : (mapOffsetX2 <= 8 ? 2 : 3);
    }

    // -------------------------------------------------------------------------
    // handleCursorMove — navigate the cursor up/down, scroll the list if needed
    // -------------------------------------------------------------------------
    private boolean handleCursorMove() {
        // finished is set when command 12 arrives on a screen that cannot be edited. While it is
        // set every key is declined here, and handleTextEntry clears it.
        if (finished) return false;

        // A reload request is turned into command 16 with looping on, so the text block after the
        // switch runs the reload.
        if (reloadRequested) {
            GameData.activeSession.pendingCommand = 16;
            looping = true;
        }

        switch (GameData.activeSession.pendingCommand) {
            case 12:
                if (!canEdit) { finished = true; return false; }
                break;

            // Command 14 moves the selection up. retryCount is the selected row and scrollOffset
            // the first row shown. If the row above cannot be selected in the current view, the
            // list scrolls up by nextMoveCost (clamped at 0), is redrawn, and the move is tried
            // again. Example: offset 2 and step 3 gives max(-1, 0) = 0. While looping, the press
            // only clears looping.
            case 14:
                if (looping) {
                    looping = false;
                } else if (GameData.timeoutCounter > 0 && (GameData.retryCount > 0 || GameData.playerProfile.scrollOffset > 0)) {
                    if (isMoveValid(GameData.retryCount - 1, false)) {
                        GameData.retryCount--;
                    } else {
                        int step = nextMoveCost();
                        GameData.playerProfile.scrollOffset = Math.max(GameData.playerProfile.scrollOffset - step, 0);
                        resetSelection();
                        if (isMoveValid(GameData.retryCount - 1, false)) {
                            GameData.retryCount--;
                        }
                    }
                }
                return true;

            // When not looping, the key turns looping on, except when cursorY is 2 with no
            // selected city, or cursorY is 10. In those cases the key is consumed with no change.
            // While looping, false leaves the key unhandled.
            case 15: case 17:
                if (!looping) {
                    if (GameData.cursorY == 2 && GameData.selectedCity <= 0 || GameData.cursorY == 10) {
                        return true;
                    }
                    looping = true;
                    return true;
                }
                return false;

            case 16:
                break;

            // Command 18 mirrors 14 downward. scrollOffset is capped at totalCount - visibleCount
            // so the last page stays full. Example: 20 rows, 8 visible, offset 10, step 3 gives
            // min(13, 12) = 12.
            case 18:
                if (looping) {
                    looping = false;
                } else if (GameData.timeoutCounter > 0
                        && (GameData.retryCount < GameData.timeoutCounter - 1
                        || GameData.playerProfile.scrollOffset + GameData.playerProfile.visibleCount < GameData.playerProfile.totalCount)) {
                    if (isMoveValid(GameData.retryCount + 1, false)) {
                        GameData.retryCount++;
                    } else {
                        int step = nextMoveCost();
                        GameData.playerProfile.scrollOffset = Math.min(step + GameData.playerProfile.scrollOffset,
                            GameData.playerProfile.totalCount - GameData.playerProfile.visibleCount);
                        resetSelection();
                        if (isMoveValid(GameData.retryCount + 1, false)) {
                            GameData.retryCount++;
                        }
                    }
                }
                return true;

            default:
                return false;
        }

        // Reached only for command 16, or 12 on an editable screen.
        if (looping) {
            if (!canEdit && !reloadRequested) {
                return true;
            }
            reloadRequested = false;
            // When there is text past textStart, the counts are refreshed. Then cursorY 2 cuts the
            // text back to the prefix ending at textStart, and any other cursorY clears all text
            // state.
            if (GameData.textLength > GameData.textStart) {
                refreshCounts();
                if (GameData.cursorY != 2) {
                    GameData.textStart = 0;
                    GameData.cursorPos = 0;
                    GameData.textLength = 0;
                    GameData.confirmLength = 0;
                    GameData.selectedCity = 0;
                } else {
                    GameData.textLength = GameData.cursorPos = GameData.textStart;
                }
            }
        } else if (GameData.timeoutCounter > 0) {
            // selectedArmy is 0 when the row's first layout entry differs from getNextIndex().
            // Otherwise it is 1 when the second entry is positive, or 2. For 0 and 1, return point
            // 16 is saved and screen 18 opens, with loopCount taken from that row of the chosen
            // layout.
            GameData.selectedArmy = GameData.buildingLayout[0][GameData.retryCount] != getNextIndex()
                ? 0
                : (GameData.buildingLayout[1][GameData.retryCount] > 0 ? 1 : 2);
            if (GameData.selectedArmy < 2) {
                queuedFlag = -1;
                savedOpcode = 16;
                savedArg = argValue;
                savedExtra = argExtra;
                this.loopCount = GameData.buildingLayout[GameData.selectedArmy][GameData.retryCount];
                executeOpcode(18, true);
            }
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // handleTextEntry — process a keypress while the text input screen is active
    // Returns true if the key was consumed by this handler.
    // -------------------------------------------------------------------------
    private boolean handleTextEntry() {
        int maxLen;
        int code;

        // Command 11 moves to the next key layout, wrapping modulo 5 and skipping negative
        // pendingBuffer entries. At least one of entries 0 to 4 must be non-negative for the loop
        // to end. Layout 5 and screen 122 keep the current layout. Either way the multi-tap state
        // is reset.
        if (GameData.activeSession.pendingCommand == 11) {
            if (canEdit && layoutIndex != 5 && actionId != 122) {
                do {
                    layoutIndex = (layoutIndex + 1) % 5;
                } while (GameData.pendingBuffer[layoutIndex] < 0);
            }
            GameData.lastStatusCode = -1;
            GameData.lastSyncTime = 0L;
            GameData.activeSession.pendingCommand = -1;
            return true;
        }

        // A finished flag left by handleCursorMove becomes command 10, which opens the text-input
        // dialog.
        if (finished) {
            finished = false;
            GameData.activeSession.pendingCommand = 10;
        }
        switch (GameData.activeSession.pendingCommand) {
            // Digit keys do multi-tap input. For key k, outboxPackets[slot][k] and [k+1] bound
            // that key's characters in inboxPackets[slot], and maxLen is their count; a key with
            // none is left unhandled.
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9: {
                if (!canEdit) return true;
                byte slot = GameData.pendingBuffer[layoutIndex];
                maxLen = GameData.outboxPackets[slot][GameData.activeSession.pendingCommand - 0 + 1] - GameData.outboxPackets[slot][GameData.activeSession.pendingCommand - 0];
                if (maxLen <= 0) return false;
                // Same early exit as in handleCursorMove: on screen 16 these cursor positions
                // ignore the key.
                if (actionId == 16 && (GameData.cursorY == 2 && GameData.selectedCity <= 0 || GameData.cursorY == 10)) {
                    GameData.activeSession.pendingCommand = -1;
                    return true;
                }
                looping = true;
                // A different key from the last press inserts its first character at the cursor,
                // shifting the tail right. The same key again cycles the character just typed.
                // Example: a key with 3 characters and lastErrorCode 2 gives (2+1) % 3 = 0, back
                // to the first character.
                if (GameData.lastStatusCode != GameData.activeSession.pendingCommand - 0) {
                    // Capacity is 25 while the session is input-ready, otherwise the whole
                    // nameBuffer.
                    int maxGrid = GameData.activeSession.inputReady ? 25 : GameData.nameBuffer.length;
                    if (GameData.textLength < maxGrid) {
                        GameData.lastStatusCode = (byte)(GameData.activeSession.pendingCommand - 0);
                        GameData.lastErrorCode = 0;
                        for (int i = GameData.textLength; i > GameData.cursorPos; i--) {
                            GameData.nameBuffer[i] = GameData.nameBuffer[i - 1];
                        }
                        GameData.nameBuffer[GameData.cursorPos] = GameData.inboxPackets[slot][GameData.outboxPackets[slot][GameData.lastStatusCode]];
                        // Subtracting 32 turns an ASCII lower-case letter into upper case. Layout
                        // 2 does this for every letter, and layout 0 at the buffer start or a
                        // sentence start, when capsAllowed agrees.
                        if ((layoutIndex == 2 || layoutIndex == 0 && (GameData.cursorPos <= 0 || GameCanvas.atSentenceStart(0))) && GameCanvas.capsAllowed(0)) {
                            GameData.nameBuffer[GameData.cursorPos] -= 32;
                        }
                        GameData.cursorPos++;
                        GameData.textLength++;
                    }
                } else {
                    GameData.lastErrorCode = (byte)((GameData.lastErrorCode + 1) % (GameData.outboxPackets[slot][GameData.lastStatusCode + 1] - GameData.outboxPackets[slot][GameData.lastStatusCode]));
                    GameData.nameBuffer[GameData.cursorPos - 1] = GameData.inboxPackets[slot][GameData.outboxPackets[slot][GameData.lastStatusCode] + GameData.lastErrorCode];
                    if (layoutIndex == 2 || layoutIndex == 0 && (GameData.cursorPos - 1 <= 0 || GameCanvas.atSentenceStart(-1))) {
                        if (GameCanvas.capsAllowed(-1)) {
                            GameData.nameBuffer[GameData.cursorPos - 1] -= 32;
                        }
                    }
                }
                // The press time is stored for any slot but 2, which stores 0.
                GameData.lastSyncTime = slot != 2 ? System.currentTimeMillis() : 0L;
                GameData.activeSession.pendingCommand = -1;
                return true;
            }

            case 10:
                if (actionId == 16 && (GameData.cursorY == 2 && GameData.selectedCity <= 0 || GameData.cursorY == 10)) {
                    GameData.activeSession.pendingCommand = -1;
                    return true;
                }
                looping = true;
                // Builds the visible text from bytes textStart up to textLength. Bytes 192 and
                // above are shifted by 848, mapping 192..255 onto U+0410..U+044F. Example: 192
                // becomes 1040.
                String text = "";
                for (int i = GameData.textStart; i < GameData.textLength; i++) {
                    if ((code = GameData.nameBuffer[i] & 0xFF) >= 192) code += 848;
                    text = text + (char)code;
                }
                String title = TextBox.getTableString3(5);
                // Screens other than 16 take the title from the selected item, and keep the
                // default title if that lookup throws.
                if (actionId != 16) {
                    try {
                        title = TextBox.getTableString1(getSelectedIndex());
                    } catch (Exception e) {}
                }
                showTextInput(title, text);
                return false;

            // Commands 13 and 19 delete. Phase codes 1 and 2 absorb the key, and codes above 2
            // clear all text. Otherwise the character before the cursor is removed and the tail
            // shifts left.
            case 13: case 19:
                if (!canEdit) return false;
                if (GameData.activeSession.phaseCode >= 1 && GameData.activeSession.phaseCode <= 2) return true;
                GameData.lastSyncTime = 0L;
                GameData.lastStatusCode = -1;
                if (GameData.activeSession.phaseCode > 2) {
                    GameData.selectedCity = GameData.textStart = GameData.cursorPos = GameData.textLength = 0;
                    looping = GameData.cursorY != 2;
                    GameData.activeSession.pendingCommand = -1;
                    return true;
                }
                if (GameData.textLength > GameData.textStart && GameData.cursorPos > GameData.textStart) {
                    for (int i = GameData.cursorPos; i < GameData.textLength; i++) {
                        GameData.nameBuffer[i - 1] = GameData.nameBuffer[i];
                    }
                    GameData.cursorPos--;
                    GameData.textLength--;
                    return true;
                }
                // With the cursor at a non-zero textStart, the prefix is dropped and the rest
                // moves to the buffer start. Example: textStart 3, textLength 7, cursorPos 3 moves
                // bytes 3..6 to 0..3, leaving length 4 and cursor 0.
                if (GameData.textStart > 0 && GameData.cursorPos == GameData.textStart) {
                    GameData.selectedCity = 0;
                    for (int i = GameData.textStart; i < GameData.textLength; i++) {
                        GameData.nameBuffer[i - GameData.textStart] = GameData.nameBuffer[i];
                    }
                    GameData.textLength -= GameData.textStart;
                    GameData.cursorPos -= GameData.textStart;
                    GameData.textStart = 0;
                    looping = GameData.cursorY != 2;
                    return true;
                }
                // With nothing to delete, command 13 returns false so handleMenuKeys treats it as
                // leaving the screen, while 19 is absorbed.
                if (GameData.textLength > 0 && GameData.cursorPos <= 0) return true;
                if (GameData.activeSession.pendingCommand == 19) return true;
                return false;

            // Left is clamped to textStart and right to textLength, so the cursor never enters the
            // dropped prefix or passes the end.
            case 15:
                if (!canEdit) return true;
                GameData.cursorPos--;
                if (GameData.cursorPos < GameData.textStart) GameData.cursorPos = GameData.textStart;
                return true;

            case 17:
                if (!canEdit) return true;
                GameData.cursorPos++;
                if (GameData.cursorPos > GameData.textLength) GameData.cursorPos = GameData.textLength;
                return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // handleMenuKeys — confirm or leave the text input screens
    // -------------------------------------------------------------------------
    private void handleMenuKeys() {
        // Only keys that handleTextEntry declines reach the confirm and leave logic.
        if (handleTextEntry()) return;

        switch (GameData.activeSession.pendingCommand) {
            case 12: case 16:
                // With no text, only screen 11 may be confirmed.
                if (GameData.textLength < 1 && actionId != 11) return;
                // Screens 116 and 121 need at least 4 characters; shorter text keeps the screen.
                if (actionId == 116 || actionId == 121) {
                    if (GameData.textLength >= 4) {
                        hasExtra = true;
                        GameData.nameLength = GameData.textLength;
                        executeOpcode(14, true);
                    }
                } else if (actionId == 57 && GameData.textLength > 0) {
                    GameData.nameLength = GameData.textLength;
                    executeOpcode(58, true);
                } else if (actionId == 58 && GameData.textLength > 0) {
                    GameData.confirmLength = GameData.textLength;
                    executeOpcode(59, true);
                } else if ((actionId == 9 || actionId == 10) && GameData.textLength < 1 && phase == 0) {
                    executeOpcode(12, true);
                    pathStart += pendingOpcode - 9;
                } else if (actionId == 122) {
                    GameData.nameLength = GameData.textLength;
                    GameData.savedNameLength = GameData.nameLength;
                    int i = 0;
                    while (i < GameData.savedNameLength) {
                        GameData.savedName[i] = GameData.nameChars[i];
                        ++i;
                    }
                    commitChanges();
                    executeOpcode(123, true);
                } else if ((actionId == 9 || actionId == 10) && (phase == 0 || phase == 1 || phase == 2) && !isInputValid()) {
                    return;
                } else {
                    // Chained entry: 9 stores its length and opens 10 (14 in phase 2), 10 stores
                    // its length and opens 11 (14 in phase 1), and 11 stores the name length and
                    // opens 14.
                    if (actionId == 9) {
                        GameData.loginLength = GameData.textLength;
                        if (phase == 2) {
                            executeOpcode(14, true);
                        } else {
                            executeOpcode(10, true);
                        }
                    } else if (actionId == 10) {
                        GameData.passwordLength = GameData.textLength;
                        if (phase == 1) {
                            executeOpcode(14, true);
                        } else {
                            executeOpcode(11, true);
                        }
                    } else if (actionId == 11) {
                        GameData.nameLength = GameData.textLength;
                        executeOpcode(14, true);
                    }
                }
                GameData.activeSession.pendingCommand = -1;
                break;

            case 13:
                // Leaving opens pendingOpcode when one is set, otherwise the screen's table
                // target.
                executeOpcode(pendingOpcode >= 0 ? pendingOpcode : (int)GameData.activeSession.opTable[GameData.activeSession.offsetTable[99] + actionId], false);
                GameData.activeSession.pendingCommand = -1;
                break;
        }
    }

    // -------------------------------------------------------------------------
    // handleNavigation — move through a list, open the menu or leave the screen
    // -------------------------------------------------------------------------
    private void handleNavigation() {
        switch (GameData.activeSession.pendingCommand) {
            case 10: case 13:
                // Commands 10 and 13 go back to screen 0.
                executeOpcode(0, false);
                GameData.activeSession.pendingCommand = -1;
                break;

            case 15: case 4: {
                redrawList = true;
                // Adding healthMax before subtracting keeps the value non-negative, so the
                // selection wraps from the first item to the last. Example: healthMax 5, argValue
                // 0 gives 4. healthMax must be positive.
                argValue = (argValue + healthMax - 1) % healthMax;
                GameData.activeSession.pendingCommand = -1;
                break;
            }

            case 11: case 16: case 12: {
                // Sets menuStep 6 and leaves pendingCommand set.
                menuStep = 6;
                break;
            }

            case 17: case 6: {
                redrawList = true;
                // Wraps from the last item to the first. Example: healthMax 5, argValue 4 gives
                // (4+5+1) % 5 = 0.
                argValue = (argValue + healthMax + 1) % healthMax;
                GameData.activeSession.pendingCommand = -1;
                break;
            }
        }
    }

    // -------------------------------------------------------------------------
    // updateView — react to a tap or key on the map
    // -------------------------------------------------------------------------
    private void updateView() {
        // With no drag in progress and no refresh pending, the tap goes to prepareTurn.
        if (dragOffset == -1 && !GameData.activeSession.pendingRefresh) {
            prepareTurn();
            return;
        }

        // A drag started by prepareTurn (column dragOffset, row levelIndex) ends here: the region
        // up to the cursor is redrawn and the drag is cleared.
        if (dragOffset != -1) {
            updateRegion(dragOffset, levelIndex, cursorCol, cursorRow);
            dragOffset = -1;
            GameData.activeSession.stage = 0;
        } else if (cellIndex > GameData.activeSession.pageIndex * 50 && cellIndex <= (GameData.activeSession.pageIndex + 1) * 50) {
            updateRegion(newCol, newRow, newCol, newRow);
            if (newCol - cursorCol == -1) {
                scrollLeft();
            } else if (newCol - cursorCol == 1) {
                scrollRight();
            }
            if (newRow - cursorRow == -1) {
                scrollUp();
            } else if (newRow - cursorRow == 1) {
                scrollDown();
            }
        } else if (-cellIndex > GameData.activeSession.pageIndex * 50 && -cellIndex <= (GameData.activeSession.pageIndex + 1) * 50
                && (GameData.activeSession.stateTable[-cellIndex + 6060] & 4) == 0) {
            startUnitTurn();
        } else if (GameData.activeSession.slotTable[0][50] > 0) {
            refreshTiles(0);
        }

        // Stage 7 clears after one pass; when no overlay is open and cellIndex is non-negative,
        // the visible area, 8 columns by viewHeight rows, is redrawn first.
        if (GameData.activeSession.stage == 7) {
            if (overlayMenu < 0 && cellIndex >= 0) {
                updateRegion(GameData.dataStore.viewX, GameData.dataStore.viewY, GameData.dataStore.viewX + 8 - 1,
                    GameData.dataStore.viewY + GameData.dataStore.viewHeight - 1);
            }
            GameData.activeSession.stage = 0;
        }
        GameData.activeSession.pendingCommand = -1;
    }

    // -------------------------------------------------------------------------
    // prepareTurn — compute move range and show the move-select overlay
    // -------------------------------------------------------------------------
    private void prepareTurn() {
        // Acts only when phaseCode is 3, and then always consumes the command.
        if (GameData.activeSession.phaseCode == 3) {
            // slotTable[0][50] counts the entries in slotTable[0]. For each entry, its type is
            // stateTable[entry + 2323]. pendingCount becomes the largest opTable value at
            // offsetTable[69] + type, with type 10 counted only when its offsetTable[63] entry is
            // non-negative. markCount becomes 1 if any entry passes the second test.
            if (GameData.activeSession.slotTable[0][50] > 0) {
                overlayMenu = 151;
                argValue = 0;
                pendingCount = 0;
                markCount = 0;
                for (int i = 0; i < GameData.activeSession.slotTable[0][50]; i++) {
                    if (GameData.activeSession.opTable[GameData.activeSession.offsetTable[69] + GameData.activeSession.stateTable[GameData.activeSession.slotTable[0][i] + 2323]] > pendingCount
                            && (GameData.activeSession.opTable[GameData.activeSession.offsetTable[63] + 10] >= 0 || GameData.activeSession.stateTable[GameData.activeSession.slotTable[0][i] + 2323] != 10)) {
                        pendingCount = GameData.activeSession.opTable[GameData.activeSession.offsetTable[69] + GameData.activeSession.stateTable[GameData.activeSession.slotTable[0][i] + 2323]];
                    }
                    if (GameData.activeSession.opTable[GameData.activeSession.offsetTable[63] + GameData.activeSession.stateTable[GameData.activeSession.slotTable[0][i] + 2323]] >= 0
                            && (GameData.activeSession.opTable[GameData.activeSession.offsetTable[63] + GameData.activeSession.stateTable[GameData.activeSession.slotTable[0][i] + 2323]] < GameData.activeSession.stateTable[GameData.activeSession.slotTable[0][i] + 2323]
                                && GameData.itemNames[GameData.activeSession.slotTable[0][i] - (GameData.activeSession.pageIndex * 50 + 1)] != -4
                                || GameData.itemNames[GameData.activeSession.slotTable[0][i] - (GameData.activeSession.pageIndex * 50 + 1)] == -3)) {
                        markCount = 1;
                    }
                }
                // The overlay lists pendingCount + 2 items, each 38 wide, and is kept inside 240.
                // Example: pendingCount 2 gives 4 items, width 152, and x within 0..88; a cursor 3
                // columns right of viewX gives 90, clamped to 88.
                healthMax = pendingCount + 2;
                overlayX = BattleSimulator.clamp((cursorCol - GameData.dataStore.viewX) * 30, 0, 240 - (pendingCount + 2) * 38);
                // Placed one row below the cursor at 20 per row, clamped between 0 and halfSize -
                // 32.
                overlayY = BattleSimulator.clamp((cursorRow - GameData.dataStore.viewY + 1) * 20, 0, GameCanvas.halfSize - 32);
                GameData.isFullscreen = true;
            } else {
                // With no entries, the cursor cell is recorded as the start of a drag that
                // updateView closes on the next tap.
                dragOffset = cursorCol;
                levelIndex = cursorRow;
                startDrag();
            }
            GameData.activeSession.pendingCommand = -1;
        }
    }

}
