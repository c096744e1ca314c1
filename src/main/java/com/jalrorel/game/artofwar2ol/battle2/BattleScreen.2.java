package com.jalrorel.game.artofwar2ol.battle2;

/**
 * Battle screen: menu commands, keypad text entry, list scrolling and map taps.
 */
public final class BattleScreen extends BattleMap {

    int counter;

    int animFrame;

    private boolean processCommand() {
        // Drag state 0 shows a hint screen and stops here. Other drag states continue into the
        // checks below.
        if (currentAction == 8) {
            dragState = actionArg;
            if (dragState == 0) {
                enterScreen(null, ScrollableText.getHint(9), 64, true, false, 0, false, true);
                return true;
            }
        }
        if (currentAction == 13 && currentSelection() <= 0) {
            Game.controller.exitGame(null);
            Game.controller.menuCode = -1;
            return true;
        } else if (currentAction == 15 || currentAction == 87 || currentAction == 31) {
            handleAction(nextState == 0 ? mapScrollX : lastState, false);
            actionArg = nextState == 0 ? mapScrollY : lastPhase;
            Game.controller.menuCode = -1;
            return true;
        } else if (currentAction == 22 || currentAction == 120) {
            setupChoice1 = actionArg;
            handleAction(currentAction == 22 ? 23 : 14, true);
            Game.controller.menuCode = -1;
            return true;
        } else if (currentAction == 23)
            setupChoice2 = actionArg;
        if (currentAction == 24)
            setupChoice3 = actionArg;
        if (currentAction == 25)
            setupChoice4 = actionArg;
        if (currentAction == 26) {
            setupChoice5 = actionArg;
            handleAction(27, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 27) {
            setupChoice6 = actionArg;
            handleAction(28, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 29) {
            if (actionCount > 0) {
                selectedEntry = actionArg;
                // Entries owned by someone other than the current selection go to screen 93;
                // entries owned by the current selection go to screen 33.
                handleAction(Game.ownerTable[0][selectedEntry] != currentSelection() ? 93 : 33, true);
            }
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 79) {
            if (actionCount > 0) {
                selectedEntry = actionArg;
                handleAction(85, true);
            }
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 19 || currentAction == 46) {
            // On action 46 in secondary mode, choosing the current selection's own player does
            // nothing.
            if (currentAction != 46 || !Game.secondaryMode || Game.playerIds[actionArg] != currentSelection()) {
                savedState = currentAction;
                progressLevel = actionArg;
                savedArg1 = argSecondary;
                selectedIndex = actionArg;
                targetValue = Game.playerIds[selectedIndex];
                handleAction(currentAction == 46 && Game.secondaryMode ? 80 : 43, true);
            }
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 106 || currentAction == 107 || currentAction == 20) {
            if (currentAction != 106 || Game.playerIds[actionArg] != currentSelection()) {
                savedState = currentAction;
                progressLevel = actionArg;
                savedArg1 = argSecondary;
                if (currentAction == 106) {
                    selectedIndex = actionArg;
                    targetValue = Game.playerIds[selectedIndex];
                    handleAction(111, true);
                } else {
                    Game.chosenIndex = actionArg;
                    targetPlayer = Game.playerIds[actionArg];
                    handleAction(44, true);
                }
            }
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 109 || currentAction == 110) {
            selectedIndex = Game.playerIds[actionArg];
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            handleAction(14, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 53) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            handleAction(81, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 81)
            targetValue = Game.optionValues[actionArg];
        if (currentAction == 60) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            handleAction(62, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 65) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            Game.difficultyLevel = actionArg;
            handleAction(66, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 82 || currentAction == 83 || currentAction == 84) {
            switch (currentAction) {
            case 82:
                // Turns a 5-column list index into a 10-wide grid code. For example, index 7 gives
                // 1 * 10 + 2 = 12.
                positionSetting = (actionArg / 5) * 10 + actionArg % 5;
                nameEntered = false;
                break;
            case 83:
                secondSetting = actionArg;
                break;
            case 84:
                thirdSetting = actionArg;
                break;
            }
            // Restores the screen that opened the picker, then goes to state 14.
            clearSelection();
            selectionCounter = 0;
            currentAction = savedState;
            progressLevel = 0;
            handleAction(14, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 55) {
            handleAction(Game.battleFlag != 0 ? 56 : 14, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 88) {
            selectedIndex = actionArg;
            handleAction(14, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 34) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            mode = 4;
            if (isAvailable(Access.feature))
                handleAction(35, true);
            else
                enterScreen(null, ScrollableText.getHint(2), currentAction, false, true, 0, false, false);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 49) {
            mode = returnMode;
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 123) {
            selectedIndex = actionArg;
            handleAction(14, true);
            Game.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 95) {
            slotIndex = actionArg;
            handleAction(14, true);
            Game.controller.menuCode = -1;
            return true;
        }
        // Enabling sound also starts playback immediately. The method still returns false.
        if (GameLoop.soundOn && currentAction == 7) {
            SoundPlayer.enabled = true;
            Game.controller.startSound(true);
        }
        return false;
    }

    private void updateMenuState() {
        if (currentAction == 14) {
            // State 14 refreshes the grid. Grid state 38 returns to screen 1, and loading goes to
            // screen 38.
            Game.pendingState = Game.idleSince;
            Game.gridCol.refresh();
            if (Game.gridCol.state == 38) {
                menuOption = 0;
                Game.controller.dirty = false;
                Game.controller.loading = false;
                handleAction(1, true);
                return;
            }
            if (Game.controller.loading) {
                handleAction(38, true);
                return;
            }
        }
        if (currentAction == 79 && hasExtraOption) {
            pendingAction = 102;
            previousArg = 8;
        }
        if (currentAction == 88 && Game.controller.loading) {
            pendingAction = 38;
            previousArg = 4;
        }
        if (currentAction == 44 || currentAction == 112) {
            if (Game.canAct) {
                pendingAction = 1;
                previousArg = 14;
            } else {
                // When acting is not allowed, the earlier selection count is restored.
                selectionCounter = savedCounter;
            }
        }
        if (currentAction == 89) {
            if (hasExtra)
                Game.controller.exitGame(null);
            else {
                handleAction(mapScrollX, false);
                actionArg = mapScrollY;
            }
        } else if (currentAction == 31 || currentAction == 87 || currentAction == 63) {
            handleAction(mapScrollX, false);
            actionArg = mapScrollY;
        } else if (currentAction == 19 && forcedChoice) {
            handleAction(17, false);
            actionArg = 7;
        } else if (currentAction == 19 && modeCode == 2) {
            handleAction(17, false);
            actionArg = 6;
        } else if (Game.controller.mapData[Game.controller.mapOffsets[99] + currentAction] == -5) {
            if (currentAction == 94 || currentAction == 96) {
                handleAction(returnScreen, false);
                actionArg = returnArg;
            } else if (savedState < 0) {
                moveDir = (short) progressLevel;
                if (GameLoop.animateMenus)
                    stateChanged = true;
                Game.controller.stateCode = 1;
                fadeMode = 4;
            } else {
                handleAction(savedState, false);
                actionArg = progressLevel;
                argSecondary = savedArg1;
            }
        } else if (currentAction != 0 && currentAction != 8 && Game.controller.mapData[Game.controller.mapOffsets[99] + currentAction] >= 0 && pendingAction >= 0)
            handleAction(pendingAction, false);
        else if (Game.controller.mapData[Game.controller.mapOffsets[99] + currentAction] == -2) {
            // A queued slot takes priority over leaving the screen. It is consumed once, and state
            // 90 is opened instead.
            if (queuedSlot >= 0) {
                queuedKind = queuedSlot;
                queuedSlot = -1;
                currentAction = -1;
                handleAction(90, true);
                attackQueued = true;
            } else {
                // Icon indices from 130 up restore the saved arguments before leaving state 2.
                if (currentAction == 2 && iconIndex >= 130) {
                    actionArg = progressLevel;
                    argSecondary = savedArg1;
                }
                if (Game.controller.soundEnabled && (currentAction != 2 || iconIndex < 130)) {
                    angle = 271;
                    facing = 0;
                } else {
                    Game.controller.stateCode = 1;
                    fadeMode = 4;
                    if (restoreSlot >= 0)
                        restoreState();
                }
                queuedKind = -1;
                queuedValue = 0;
                attackQueued = true;
            }
        } else if (Game.controller.mapData[Game.controller.mapOffsets[99] + currentAction] >= 0) {
            if (currentAction == 0 || currentAction == 8)
                previousArg = -1;
            handleAction(Game.controller.mapData[Game.controller.mapOffsets[99] + currentAction], false);
        }
    }

    private static void resetSelection() {
        Game.gridStartRow.draw((com.jalrorel.game.artofwar2ol.Renderer) null, 0);
    }

    // Scroll step grows the longer the key is held.
    private int nextStepSize() {
        counter++;
        // Counts held-key repeats: returns 1 for the first four calls, 2 for calls five to eight,
        // and 3 from the ninth on. The counter is never reset here, so the step stays at 3 once
        // reached.
        return counter > 4 ? counter > 8 ? 3 : 2 : 1;
    }

    private boolean handleScroll() {
        boolean handled;
        if (debugMode) {
            handled = false;
        } else {
            // A submit that was queued by another path is turned into menu code 16 and routed
            // through the confirm branch below.
            if (submitPending) {
                Game.controller.menuCode = 16;
                actionPending = true;
            }
            switch (Game.controller.menuCode) {
            case 12:
                if (!enabled) {
                    debugMode = true;
                    return false;
                }
                break;

            case 14:
                if (actionPending) {
                    actionPending = false;
                } else if (Game.attackSlot > 0 && (Game.attackX > 0 || Game.gridStartRow.cooldown > 0)) {
                    if (!isInRange(Game.attackX - 1, false)) {
                        int step = nextStepSize();
                        Game.gridStartRow.cooldown = Math.max(Game.gridStartRow.cooldown - step, 0);
                        resetSelection();
                        if (isInRange(Game.attackX - 1, false))
                            Game.attackX--;
                    } else
                        Game.attackX--;
                }
                return true;

            case 15:
            case 17:
                if (!actionPending) {
                    if ((Game.bitPhase != 2 || Game.lockedCount > 0) && Game.bitPhase != 10)
                        actionPending = true;
                    return true;
                }
                // falls through
            default:
                return false;

            case 16:
                break;

            case 18:
                if (actionPending)
                    actionPending = false;
                else if (Game.attackSlot > 0 && (Game.attackX < Game.attackSlot - 1 || Game.gridStartRow.cooldown + Game.gridStartRow.visibleCount < Game.gridStartRow.totalCount)) {
                    if (!isInRange(Game.attackX + 1, false)) {
                        int step = nextStepSize();
                        // The scroll offset is capped at totalCount - visibleCount so that the
                        // last page stays full.
                        Game.gridStartRow.cooldown = Math.min(step + Game.gridStartRow.cooldown, Game.gridStartRow.totalCount - Game.gridStartRow.visibleCount);
                        resetSelection();
                        if (isInRange(Game.attackX + 1, false))
                            Game.attackX++;
                    } else
                        Game.attackX++;
                }
                return true;
            }
            if (actionPending) {
                if (!enabled && !submitPending)
                    return true;
                submitPending = false;
                // Submits only if text exists beyond the locked prefix. In phase 2 the entered
                // text becomes the new locked prefix instead of being cleared.
                if (Game.listOffset > Game.rangeStart) {
                    beginGame();
                    if (Game.bitPhase != 2) {
                        Game.rangeStart = 0;
                        Game.listCursor = 0;
                        Game.listOffset = 0;
                        Game.lastOption = 0;
                        Game.lockedCount = 0;
                    } else {
                        Game.listOffset = Game.listCursor = Game.rangeStart;
                    }
                }
            } else if (Game.attackSlot > 0) {
                // routeKind is 0 when the route owner is not the current selection. Otherwise it
                // is 2 when the second row entry is 0 or less, and 1 when it is positive. Only
                // kinds 0 and 1 open the route screen.
                Game.routeKind = Game.routeTable[0][Game.attackX] == currentSelection() ? Game.routeTable[1][Game.attackX] <= 0 ? 2 : 1 : 0;
                if (Game.routeKind < 2) {
                    selectedIndex = -1;
                    savedState = 16;
                    progressLevel = actionArg;
                    savedArg1 = argSecondary;
                    targetValue = Game.routeTable[Game.routeKind][Game.attackX];
                    handleAction(18, true);
                }
            }
            handled = true;
        }
        return handled;
    }

    private boolean handleTextEntry() {
        boolean handled;
        if (Game.controller.menuCode == 11) {
            // switch to the next available character set
            if (enabled && animFrame != 5 && currentAction != 122)
                do
                    animFrame = (animFrame + 1) % 5;
                while (Game.charsetIds[animFrame] < 0);
            Game.savedArg2 = -1;
            Game.lastTime = 0L;
            Game.controller.menuCode = -1;
            handled = true;
        } else {
            if (debugMode) {
                debugMode = false;
                Game.controller.menuCode = 10;
            }
            switch (Game.controller.menuCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                // keypad digit: insert a character or cycle through the key's characters
                if (!enabled)
                    return true;
                byte charset = Game.charsetIds[animFrame];
                // Each key's characters span keyRanges[charset][key] up to, but not including,
                // keyRanges[charset][key + 1]. A key with an empty span in this charset is not
                // consumed here.
                if (Game.keyRanges[charset][Game.controller.menuCode - 0 + 1] - Game.keyRanges[charset][Game.controller.menuCode - 0] <= 0)
                    return false;
                if (currentAction == 16 && (Game.bitPhase == 2 && Game.lockedCount <= 0 || Game.bitPhase == 10)) {
                    Game.controller.menuCode = -1;
                    return true;
                }
                actionPending = true;
                // Pressing a different key inserts a new character. Pressing the same key again
                // cycles the last inserted character through that key's span.
                if (Game.savedArg2 != Game.controller.menuCode - 0) {
                    // The buffer holds at most 25 characters while loading, otherwise the full
                    // textBuffer length. Past that limit, new characters are dropped silently.
                    if (Game.listOffset < (Game.controller.loading ? 25 : Game.textBuffer.length)) {
                        Game.savedArg2 = (byte) (Game.controller.menuCode - 0);
                        Game.savedArg3 = 0;
                        // Shifts the tail one slot right to open a gap at the cursor. The loop
                        // runs from the end backwards so that no character is overwritten before
                        // it is moved.
                        for (int pos = Game.listOffset; pos > Game.listCursor; pos--)
                            Game.textBuffer[pos] = Game.textBuffer[pos - 1];

                        Game.textBuffer[Game.listCursor] = Game.keyChars[charset][Game.keyRanges[charset][Game.savedArg2]];
                        // Charset index 2 always capitalises. Charset 0 capitalises only at the
                        // start of the text or after a sentence end. Subtracting 32 turns a
                        // single-byte lowercase letter into its uppercase form.
                        if ((animFrame == 2 || animFrame == 0 && (Game.listCursor <= 0 || GameLoop.isSentenceEnd(0))) && GameLoop.isLowerLetter(0))
                            Game.textBuffer[Game.listCursor] -= 32;
                        Game.listCursor++;
                        Game.listOffset++;
                    }
                } else {
                    // Wraps within the key's span. For example, a key with 4 characters cycles the
                    // offset 0, 1, 2, 3, 0.
                    Game.savedArg3 = (byte) ((Game.savedArg3 + 1) % (Game.keyRanges[charset][Game.savedArg2 + 1] - Game.keyRanges[charset][Game.savedArg2]));
                    Game.textBuffer[Game.listCursor - 1] = Game.keyChars[charset][Game.keyRanges[charset][Game.savedArg2] + Game.savedArg3];
                    if ((animFrame == 2 || animFrame == 0 && (Game.listCursor - 1 <= 0 || GameLoop.isSentenceEnd(-1))) && GameLoop.isLowerLetter(0))
                        Game.textBuffer[Game.listCursor - 1] -= 32;
                }
                // Records when the key was pressed so that a timeout can end the multi-tap cycle.
                // Charset 2 gets 0, so no timeout is armed for it.
                Game.lastTime = charset != 2 ? System.currentTimeMillis() : 0L;
                Game.controller.menuCode = -1;
                return true;
            }

            case 10: {
                if (currentAction == 16 && (Game.bitPhase == 2 && Game.lockedCount <= 0 || Game.bitPhase == 10)) {
                    Game.controller.menuCode = -1;
                    return true;
                }
                actionPending = true;
                String text = "";
                // Only the characters after rangeStart are passed to the dialog; the locked prefix
                // is left out.
                for (int i = Game.rangeStart; i < Game.listOffset; i++) {
                    // Masks the signed byte to 0..255. Bytes from 192 upward are shifted by 848,
                    // which maps them onto the Unicode Cyrillic block starting at U+0410. For
                    // example, 192 becomes 1040.
                    int j = Game.textBuffer[i] & 0xff;
                    if (j >= 192)
                        j += 848;
                    text += (char) j;
                }

                String title = ScrollableText.getHint(5);
                if (currentAction != 16) {
                    try {
                        title = ScrollableText.getTitle(getFrameIndex());
                    } catch (Exception ex) {}
                }
                showInputDialog(title, text);
                // Returns false so that the caller's fallback handling still runs after the dialog
                // has been opened.
                return false;
            }

            case 13:
            case 19:
                if (!enabled)
                    return false;
                // A pendingCount of 1 or 2 swallows the delete key without changing anything. A
                // pendingCount above 2 clears the whole entry instead.
                if (Game.controller.pendingCount >= 1 && Game.controller.pendingCount <= 2)
                    return true;
                Game.lastTime = 0L;
                Game.savedArg2 = -1;
                if (Game.controller.pendingCount > 2) {
                    Game.listOffset = 0;
                    Game.listCursor = 0;
                    Game.rangeStart = 0;
                    Game.lockedCount = 0;
                    actionPending = Game.bitPhase != 2;
                    Game.controller.menuCode = -1;
                    return true;
                }
                // Deletes the character before the cursor by shifting the tail one slot left. The
                // locked prefix before rangeStart is never touched.
                if (Game.listOffset > Game.rangeStart && Game.listCursor > Game.rangeStart) {
                    for (int k = Game.listCursor; k < Game.listOffset; k++)
                        Game.textBuffer[k - 1] = Game.textBuffer[k];

                    Game.listCursor--;
                    Game.listOffset--;
                    return true;
                }
                // When the cursor sits at the edge of the locked prefix, the prefix is dropped and
                // the remaining text moves to the start of the buffer.
                if (Game.rangeStart > 0 && Game.listCursor == Game.rangeStart) {
                    Game.lockedCount = 0;
                    for (int l = Game.rangeStart; l < Game.listOffset; l++)
                        Game.textBuffer[l - Game.rangeStart] = Game.textBuffer[l];

                    Game.listOffset -= Game.rangeStart;
                    Game.listCursor -= Game.rangeStart;
                    Game.rangeStart = 0;
                    actionPending = Game.bitPhase != 2;
                    return true;
                }
                if (Game.listOffset > 0 && Game.listCursor <= 0)
                    return true;
                if (Game.controller.menuCode == 19)
                    return true;
                break;

            case 15:
                if (!enabled)
                    return true;
                Game.listCursor--;
                // Clamps the cursor to the range rangeStart..listOffset, so it can never move into
                // the locked prefix or past the end of the text.
                if (Game.listCursor < Game.rangeStart)
                    Game.listCursor = Game.rangeStart;
                return true;

            case 17:
                if (!enabled)
                    return true;
                Game.listCursor++;
                if (Game.listCursor > Game.listOffset)
                    Game.listCursor = Game.listOffset;
                return true;

            default:
                break;
            }
            handled = false;
        }
        return handled;
    }

    private void handleActionButton() {
        if (!handleTextEntry()) {
            switch (Game.controller.menuCode) {
            case 12:
            case 16:
                // Confirm is ignored on empty text, except on screen 11, which accepts an empty
                // value.
                if (Game.listOffset < 1 && currentAction != 11)
                    break;
                if (currentAction != 116 && currentAction != 121) {
                    if (currentAction == 57 && Game.listOffset > 0) {
                        Game.pageIndex = Game.listOffset;
                        handleAction(58, true);
                    } else if (currentAction == 58 && Game.listOffset > 0) {
                        Game.lastOption = Game.listOffset;
                        handleAction(59, true);
                    } else if (currentAction != 9 && currentAction != 10 || Game.listOffset >= 1 || dragState != 0) {
                        if (currentAction == 122) {
                            Game.pageIndex = Game.listOffset;
                            Game.listVisible = Game.pageIndex;
                            for (int i = 0; i < Game.listVisible; i++)
                                Game.listTop[i] = Game.labels[i];

                            clearSelection();
                            handleAction(123, true);
                        } else {
                            // Screens 9 and 10 run validation only for drag states 0 to 2. When
                            // validation fails, the screen stays open.
                            if ((currentAction == 9 || currentAction == 10) && (dragState == 0 || dragState == 1 || dragState == 2) && !validate())
                                break;
                            if (currentAction == 9) {
                                Game.firstLength = Game.listOffset;
                                if (dragState == 2)
                                    handleAction(14, true);
                                else
                                    handleAction(10, true);
                            } else if (currentAction == 10) {
                                Game.cooldownLeft = Game.listOffset;
                                if (dragState == 1)
                                    handleAction(14, true);
                                else
                                    handleAction(11, true);
                            } else if (currentAction == 11) {
                                Game.pageIndex = Game.listOffset;
                                handleAction(14, true);
                            }
                        }
                    } else {
                        handleAction(12, true);
                        // Offsets the icon by the difference between pendingAction and 9.
                        iconIndex += pendingAction - 9;
                    }
                } else if (Game.listOffset >= 4) {
                    nameEntered = true;
                    Game.pageIndex = Game.listOffset;
                    handleAction(14, true);
                }
                Game.controller.menuCode = -1;
                break;

            case 13:
                handleAction(pendingAction >= 0 ? pendingAction : Game.controller.mapData[Game.controller.mapOffsets[99] + currentAction], false);
                Game.controller.menuCode = -1;
                break;

            default:
                break;
            }
        }
    }

    private void handleNavigation() {
        switch (Game.controller.menuCode) {
        default:
            break;

        case 15:
        case 4:
            stateChanged = true;
            // Adding actionCount before subtracting keeps the value non-negative, so the selection
            // wraps from 0 to actionCount - 1. Requires actionCount > 0, otherwise the modulo
            // throws.
            actionArg = (actionArg + actionCount - 1) % actionCount;
            Game.controller.menuCode = -1;
            break;

        case 17:
        case 6:
            stateChanged = true;
            // Wraps from actionCount - 1 back to 0.
            actionArg = (actionArg + actionCount + 1) % actionCount;
            Game.controller.menuCode = -1;
            break;

        case 12:
        case 16:
        case 5:
        case 11:
            mode = 6;
            break;

        case 10:
        case 13:
            handleAction(0, false);
            Game.controller.menuCode = -1;
            break;
        }
    }

    private void updateCursor() {
        if (pendingCol == -1 && !Game.controller.menuPending)
            handlePlacement();
        else {
            if (pendingCol != -1) {
                markTilesInArea(pendingCol, pendingRow, cursorCol2, cursorRow2);
                pendingCol = -1;
                Game.controller.pressCount = 0;
            } else if (touchKey > Game.controller.sideFlag * 50 && touchKey <= (Game.controller.sideFlag + 1) * 50) {
                markTilesInArea(touchCol, touchRow, touchCol, touchRow);
                if (touchCol - cursorCol2 == -1)
                    scrollLeft();
                else if (touchCol - cursorCol2 == 1)
                    scrollRight();
                if (touchRow - cursorRow2 == -1)
                    scrollUp();
                else if (touchRow - cursorRow2 == 1)
                    scrollMap();
            } else if (-touchKey > Game.controller.sideFlag * 50 && -touchKey <= (Game.controller.sideFlag + 1) * 50 && (Game.controller.bufferBytes[-touchKey + 6060] & 4) == 0)
                handleTileTap();
            else {
                if (Game.controller.selectionTable[0][50] > 0)
                    updateTiles(0);
            }
            // After 7 presses the whole visible grid area, 16 columns wide, is re-marked and the
            // counter restarts.
            if (Game.controller.pressCount == 7) {
                if (moveDir < 0 && touchKey >= 0)
                    markTilesInArea(Game.gridStartCol.originX, Game.gridStartCol.originY, Game.gridStartCol.originX + 16 - 1, Game.gridStartCol.originY + Game.gridStartCol.height - 1);
                Game.controller.pressCount = 0;
            }
            Game.controller.menuCode = -1;
        }
    }

    private void handlePlacement() {
        if (Game.controller.pendingCount == 3) {
            if (Game.controller.selectionTable[0][50] > 0) {
                moveDir = 151;
                actionArg = maxOption = upgradeFlag = 0;
                for (int i = 0; i < Game.controller.selectionTable[0][50]; i++) {
                    // Finds the highest option count among the selected units. Unit type 10 is
                    // skipped when the type-10 entry in table 63 is negative.
                    if (Game.controller.mapData[Game.controller.mapOffsets[69] + Game.controller.bufferBytes[Game.controller.selectionTable[0][i] + 2323]] > maxOption && (Game.controller.mapData[Game.controller.mapOffsets[63] + 10] >= 0 || Game.controller.bufferBytes[Game.controller.selectionTable[0][i] + 2323] != 10))
                        maxOption = Game.controller.mapData[Game.controller.mapOffsets[69] + Game.controller.bufferBytes[Game.controller.selectionTable[0][i] + 2323]];
                    if (Game.controller.mapData[Game.controller.mapOffsets[63] + Game.controller.bufferBytes[Game.controller.selectionTable[0][i] + 2323]] >= 0 && (Game.controller.mapData[Game.controller.mapOffsets[63] + Game.controller.bufferBytes[Game.controller.selectionTable[0][i] + 2323]] < Game.controller.bufferBytes[Game.controller.selectionTable[0][i] + 2323] && Game.unitStates[Game.controller.selectionTable[0][i] - (Game.controller.sideFlag * 50 + 1)] != -4 || Game.unitStates[Game.controller.selectionTable[0][i] - (Game.controller.sideFlag * 50 + 1)] == -3))
                        upgradeFlag = 1;
                }
                // Two extra entries are added beyond the highest option count.
                actionCount = maxOption + 2;
                // Each popup entry is 38 pixels wide on a screen 480 pixels wide, so the popup is
                // clamped to stay on screen. A tile is 30 by 20 pixels.
                popupX = BattleEngine.clamp((cursorCol2 - Game.gridStartCol.originX) * 30, 0, 480 - (maxOption + 2) * 38);
                popupY = BattleEngine.clamp((cursorRow2 - Game.gridStartCol.originY + 1) * 20, 0, GameLoop.textWidth - 32);
                Game.redrawFlag = true;
            } else {
                pendingCol = cursorCol2;
                pendingRow = cursorRow2;
                countNearbyTiles();
            }
            Game.controller.menuCode = -1;
        }
    }

    private void handleTileTap() {
        pendingCol = -1;
        if (Game.controller.soundEnabled) {
            angle = 270;
            facing = 0;
        }
        // The tap goes to a building menu when bit 1 of the flag byte is clear and the tile has a
        // kind mapping or is of type 4 or 12. Any other tap falls through to the default deploy
        // state.
        if ((Game.controller.bufferBytes[-touchKey + 6060] & 1) == 0 && (Game.controller.mapData[Game.controller.mapOffsets[106] + Game.controller.bufferBytes[-touchKey + 5656]] >= 0 || Game.controller.bufferBytes[-touchKey + 5656] == 4 || Game.controller.bufferBytes[-touchKey + 5656] == 12)) {
            if (Game.controller.bufferBytes[-touchKey + 5656] != 4 && Game.controller.bufferBytes[-touchKey + 5656] != 12) {
                // Each pair of low type bits maps to one icon, counting down from 137.
                moveDir = (short) (137 - (Game.controller.bufferBytes[-touchKey + 5656] & 7) / 2);
                if (GameLoop.animateMenus)
                    stateChanged = true;
                Game.chosenKind = Game.controller.mapData[Game.controller.mapOffsets[106] + Game.controller.bufferBytes[-touchKey + 5656]];
                // The entry count is the gap between this kind's consecutive offsets in its table.
                actionCount = Game.controller.mapData[Game.controller.mapOffsets[Game.chosenKind * 2 + 108] + Game.kindOffsets[Game.chosenKind] + 1] - Game.controller.mapData[Game.controller.mapOffsets[Game.chosenKind * 2 + 108] + Game.kindOffsets[Game.chosenKind]];
                if (moveDir == 136) {
                    int j;
                    int l;
                    // Looks for an existing queue for this tile first, then falls back to the grid
                    // slots. Matching entries are read in slot order, and any slot without an
                    // entry gets 0.
                    for (j = 0; j < Game.queueOwner.length && Game.queueOwner[j] != -touchKey; j++);
                    if (j < Game.queueOwner.length) {
                        for (int i1 = l = 0; i1 < actionCount; i1++)
                            if (j + l < Game.queueOwner.length && Game.queueOwner[j + l] == -touchKey && Game.queueSlot[j + l] == i1) {
                                Game.orderCounts[i1] = Game.queueValue[j + l];
                                l++;
                            } else {
                                Game.orderCounts[i1] = 0;
                            }

                    } else {
                        for (int j1 = l = 0; j1 < actionCount; j1++)
                            if (Game.controller.bufferBytes[-touchKey + 6767] >= 0 && Game.gridStartCol.slotKeys[Game.controller.bufferBytes[-touchKey + 6767] + l] == j1 && Game.gridStartCol.slotOwners[Game.controller.bufferBytes[-touchKey + 6767] + l] == -touchKey) {
                                Game.orderCounts[j1] = Game.gridStartCol.slotValues[Game.controller.bufferBytes[-touchKey + 6767] + l];
                                l++;
                            } else {
                                Game.orderCounts[j1] = 0;
                            }
                    }
                    deployed = false;
                }
                if (moveDir != 141)
                    actionArg = Math.max(Game.controller.bufferBytes[-touchKey + 6868], 0);
            } else {
                moveDir = 138;
                if (GameLoop.animateMenus)
                    stateChanged = true;
                actionArg = Game.controller.bufferBytes[-touchKey + 6868];
                if (actionArg < 0)
                    actionArg = Game.controller.bufferBytes[-touchKey + 6565];
                // Side 1 may only pick values 24 to 47; any other value is forced to 24.
                if (Game.controller.sideFlag == 1 && (actionArg < 24 || actionArg >= 48))
                    actionArg = 24;
                attackQueued = true;
            }
        } else {
            currentAction = -1;
            moveDir = 141;
            iconIndex = 73;
            deployed = true;
            endFlag = attackQueued = true;
        }
    }
}
