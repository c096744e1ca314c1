/*
 * Composes and steps a battle screen over the shared GameData.activeSession. applyUnitEffects
 * walks a contiguous range of layout entries for one effect type and draws each entry's sprite
 * offset from (sx, sy); types 133 to 152 hand their special entries to dedicated panel methods.
 * paintScreen, drawBattleLayer and drawOverlay paint onto two layers chosen through lastAction (0
 * for the backdrop, 1 for the foreground), and they redraw layer 0 only while menuStep is not -1.
 * updateFrame advances one frame according to activeSession.side (0 menu, 1 battle, 2 scrolling),
 * and returnToMap and startBattle switch between those sides. writeSaveData packs the unit groups
 * and city entries, which onSyncStart clears to -1, into GameData.sessionToken behind a two-byte
 * length.
 */
package com.jalrorel.game.artofwar2ol.battle3;

public final class BattleScene extends BattleController {

    /**
     * Works in two steps: it first derives a tier from the unit instance's stored values, then
     * visits entries opcodeTable[14][effectType] through opcodeTable[15][effectType] inclusive. An
     * entry with tileProps[24] equal to 2 is special: for types below 15 it is a kind-coded
     * overlay, and otherwise it belongs to a numbered group handed to a panel method. Other
     * entries are drawn when their layer matches mode, or for any type of 133 or more, subject to
     * the tier filter. Queued text is flushed at the end.
     */
    final void applyUnitEffects(int effectType, int sx, int sy, int mode, int instanceIndex) {
        int tier;
        // With no instance (index 0 or below) the tier is 0, so the filter at the bottom skips
        // every entry whose tileProps[25] is positive and keeps only untiered ones.
        if (instanceIndex > 0) {
            // A stored -1 selects the top tier, so every tiered entry up to 7 passes in mode 1.
            if (GameData.activeSession.unlockedFlags[instanceIndex + 5454] == -1) {
                tier = 7;
            } else {
                // Bit 0 of the +6060 flag forces 4. Otherwise the value falls from 7 as the stored
                // byte nears the type's maximum, and the multiply runs before the integer divide.
                // For example, 50 of 100 gives 7 - 200/100 = 5, 0 gives 7, and 100 of 100 gives 3
                // before BattleSimulator.clamp with bounds 4 and 7. Both bytes are read unsigned
                // through & 0xFF.
                tier = BattleSimulator.clamp((GameData.activeSession.unlockedFlags[instanceIndex + 6060] & 1) != 0 ? 4
                        : 7 - (GameData.activeSession.unlockedFlags[instanceIndex + 5454] & 0xFF) * 4
                        / (GameData.activeSession.statValues[GameData.activeSession.offsetTable[70] + effectType] & 0xFF),
                        4, 7);
            }
        } else {
            tier = 0;
        }

        // Each effect type owns a contiguous run of entry indices, and the loop bound on the next
        // line is inclusive.
        int n = GameData.activeSession.opcodeTable[14][effectType];
        int entryIndex = -1;
        // Starting at group 0 with index -1 means the first grouped entry gets index 0 whether or
        // not its group is 0: an equal group increments -1 to 0, and a different one resets to 0.
        byte extraSprite = 0;
        for (; n <= GameData.activeSession.opcodeTable[15][effectType]; n++) {
            short spriteTag = GameData.activeSession.opcodeTable[16][n];
            if (GameData.activeSession.tileProps[24][n] == 2) {
                // For low effect types tileProps[25] is read as an overlay kind (1, 2 or 10); for
                // the rest it is a group id.
                if (effectType < 15) {
                    switch (GameData.activeSession.tileProps[25][n]) {
                        case 1:
                            // Kind 1 is a unit placement shown only in mode 1 for a real instance
                            // whose +6969 value is non-negative. The value must also stay below a
                            // per-type limit, found by looking up the type at offsetTable[71] and
                            // using that result as an offset from offsetTable[57].
                            if (mode == 1
                                    && GameData.activeSession.tileProps[23][n] == 2
                                    && instanceIndex >= 1
                                    && GameData.activeSession.unlockedFlags[instanceIndex + 6969] >= 0) {
                                if (GameData.activeSession.unlockedFlags[instanceIndex + 6969]
                                        < GameData.activeSession.statValues[GameData.activeSession.offsetTable[57]
                                        + GameData.activeSession.statValues[GameData.activeSession.offsetTable[71] + effectType]]) {
                                    // The sprite tag is shifted by the instance's +7070 value, and
                                    // the +6969 value goes in as the fourth argument.
                                    placeUnitSprite(spriteTag + GameData.activeSession.unlockedFlags[instanceIndex + 7070],
                                            sx + GameData.activeSession.opcodeTable[17][n],
                                            sy + GameData.activeSession.tileProps[20][n],
                                            GameData.activeSession.unlockedFlags[instanceIndex + 6969], -1);
                                }
                            }
                            break;

                        case 2:
                            if (mode == 1 && GameData.activeSession.tileProps[23][n] == 1) {
                                // Unlike kind 1, this path has no instanceIndex check, so an index
                                // of 0 reads slot 7070 itself.
                                drawSprites(GameData.activeSession.unlockedFlags[instanceIndex + 7070] + spriteTag,
                                        sx + GameData.activeSession.opcodeTable[17][n],
                                        sy + GameData.activeSession.tileProps[20][n]);
                            }
                            break;

                        case 10:
                            // By Java precedence this reads as mode 1, drawing primitive 1, and
                            // (bit 0 of +6060 set, or +7171 equal to 0, or ((type stat % 3 above
                            // 0, or type 4 or 12) and +6868 negative)). The bracketed test is the
                            // exact negation of the extra conditions that gate placeUnitSprite for
                            // primitive 2 further down.
                            if (mode == 1
                                    && ((GameData.activeSession.unlockedFlags[instanceIndex + 6060] & 1) != 0
                                    || GameData.activeSession.unlockedFlags[instanceIndex + 7171] == 0
                                    || ((GameData.activeSession.statValues[GameData.activeSession.offsetTable[106] + effectType] % 3 > 0
                                    || effectType == 4) || effectType == 12)
                                    && GameData.activeSession.unlockedFlags[instanceIndex + 6868] < 0)
                                    && GameData.activeSession.tileProps[23][n] == 1) {
                                drawSprites(spriteTag,
                                        sx + GameData.activeSession.opcodeTable[17][n],
                                        sy + GameData.activeSession.tileProps[20][n]);
                            }
                            break;

                        default:
                            break;
                    }
                } else {
                    // Entries of one group are numbered from 0 in the order they appear
                    if (GameData.activeSession.tileProps[25][n] != extraSprite) {
                        extraSprite = GameData.activeSession.tileProps[25][n];
                        entryIndex = 0;
                    } else {
                        entryIndex++;
                    }

                    // Only types 135 to 145 do this, not 146, and only on the first entry of group
                    // 15. It resets the nine slots layoutCache[2][0..8] to -1 before that group's
                    // entries are handled.
                    if (effectType >= 135
                            && effectType < 146
                            && extraSprite == 15
                            && entryIndex == 0) {
                        for (int i = 0; i <= 8; i++) {
                            GameData.layoutCache[2][i] = -1;
                        }
                    }

                    // Each handler gets the group id, the entry's position within its group, the
                    // sprite tag and the absolute position, which is the entry's own offset added
                    // to (sx, sy). Types outside 133 to 152 ignore special entries.
                    switch (effectType) {
                        case 133:
                            drawLayerSprite(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 134:
                            drawSideInfo(extraSprite, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 135:
                            drawCellInfo(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 136:
                            drawUnitStat(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 137:
                            drawInfoPanel(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 138:
                            drawStatusPanel(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 139:
                            drawDetailPanel(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 140:
                            onMenuEvent(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 141:
                            // Type 141 serves two handlers, and actionFlagA picks which one
                            // receives the entries.
                            if (actionFlagA) {
                                onItemEvent(extraSprite, entryIndex, spriteTag,
                                        sx + GameData.activeSession.opcodeTable[17][n],
                                        sy + GameData.activeSession.tileProps[20][n]);
                            } else {
                                onOptionEvent(extraSprite, entryIndex, spriteTag,
                                        sx + GameData.activeSession.opcodeTable[17][n],
                                        sy + GameData.activeSession.tileProps[20][n]);
                            }
                            break;

                        case 142:
                            onSlotEvent(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 143:
                            drawHudStat(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 144:
                            drawPanelEntry(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 145:
                            drawListRows(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 146:
                            layoutControls(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 147:
                            applyLayoutSlot(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 148:
                            drawUnitState(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 149:
                            handleScroll(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 150:
                            handleDrag(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 151:
                            handleItemAction2(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        case 152:
                            drawClockText(extraSprite, entryIndex, spriteTag,
                                    sx + GameData.activeSession.opcodeTable[17][n],
                                    sy + GameData.activeSession.tileProps[20][n]);
                            break;

                        default:
                            break;
                    }
                }
            } else if (GameData.activeSession.tileProps[24][n] == mode || effectType >= 133) {
                // A positive tileProps[25] is a tier requirement: mode 0 needs an exact match,
                // while mode 1 accepts anything up to the tier. With tier 5, mode 1 draws tiers 1
                // to 5 and skips 6 and 7, but mode 0 draws only tier 5.
                if (GameData.activeSession.tileProps[25][n] > 0) {
                    if (mode == 0 && GameData.activeSession.tileProps[25][n] != tier) {
                        continue;
                    }
                    if (mode == 1 && GameData.activeSession.tileProps[25][n] > tier) {
                        continue;
                    }
                }
                // tileProps[23] selects the drawing primitive: 0 calls drawSprite, 1 calls
                // drawSprites, and 2 calls placeUnitSprite only under the extra unit conditions.
                if (GameData.activeSession.tileProps[23][n] == 0) {
                    drawSprite(spriteTag,
                            sx + GameData.activeSession.opcodeTable[17][n],
                            sy + GameData.activeSession.tileProps[20][n]);
                } else if (GameData.activeSession.tileProps[23][n] == 1) {
                    drawSprites(spriteTag,
                            sx + GameData.activeSession.opcodeTable[17][n],
                            sy + GameData.activeSession.tileProps[20][n]);
                } else if (GameData.activeSession.tileProps[23][n] == 2
                        && GameData.activeSession.unlockedFlags[instanceIndex + 7171] != 0
                        && (GameData.activeSession.unlockedFlags[instanceIndex + 6060] & 1) == 0
                        && (GameData.activeSession.statValues[GameData.activeSession.offsetTable[106] + effectType] % 3 <= 0
                        && effectType != 4 && effectType != 12
                        || GameData.activeSession.unlockedFlags[instanceIndex + 6868] >= 0)) {
                    // Using tick + effectType + instanceIndex as the fourth argument puts
                    // different types and instances on different values during the same tick.
                    placeUnitSprite(spriteTag,
                            sx + GameData.activeSession.opcodeTable[17][n],
                            sy + GameData.activeSession.tileProps[20][n],
                            GameData.activeSession.tick + effectType + instanceIndex, -1);
                }
            }
        }

        // Text queued by the panel methods is drawn onto whichever layer lastAction currently
        // selects.
        if (TextBox.stackSize > 0) {
            GameData.playerProfile.draw(GameData.activeSession.layers[lastAction]);
        }
    }

    final void computeColorLimit() {
        // This is the number of statValues slots between the two offsets. The cast to byte wraps
        // anything above 127.
        colorIndex2 = (byte) (GameData.activeSession.offsetTable[162] - GameData.activeSession.offsetTable[161]);
    }

    /**
     * The output is bytes 0-1 for the length, byte 2 for the player slot, and the unit-group
     * records from byte 3. The dataEnd bytes that sat at the start on entry are moved to follow
     * the groups, and city records are appended after them. On return dataEnd marks the end of all
     * written data.
     */
    final void writeSaveData() {
        // Park the bytes already written at the end of the buffer while the unit groups are written
        for (int mark = 0; mark < dataEnd; mark++) {
            // The group records must end before length - dataEnd, or they would overwrite this
            // parked copy before it is restored.
            GameData.sessionToken[GameData.sessionToken.length - dataEnd + mark] = GameData.sessionToken[mark];
        }

        GameData.sessionToken[2] = GameData.activeSession.playerSlot;
        int j = 3;

        // Three groups are written. Group 0 holds slots with itemNames at 0 or above, group 1
        // holds slots at -2, and group 2 holds slots at -3 or -4 (the -4 test can only match when
        // group is 2). Slots at -1, the value set by onSyncStart, are never written.
        byte group = 0;
        while (group <= 2) {
            byte numcountries = 0;
            for (int i = 0; i < 50; i++) {
                if (group == 0 && GameData.itemNames[i] >= 0) {
                    numcountries++;
                } else if (group >= 1
                        && (GameData.itemNames[i] == -1 - group
                        || GameData.itemNames[i] == -4
                        && -1 - group == -3)) {
                    numcountries++;
                }
            }

            // An empty group is left out entirely. Otherwise the record is the group id and a
            // count, then six bytes per unit for group 0 (id, item, skill, alliance, chat, player)
            // or just the id for groups 1 and 2.
            if (numcountries > 0) {
                byte[] sessionToken = GameData.sessionToken;
                int j1 = j;
                j++;
                sessionToken[j1] = group;

                sessionToken = GameData.sessionToken;
                j1 = j;
                j++;
                sessionToken[j1] = numcountries;

                for (int i = 0; i < 50; i++) {
                    if (group == 0 && GameData.itemNames[i] >= 0) {
                        sessionToken = GameData.sessionToken;
                        j1 = j;
                        j++;
                        // The unit id is playerSlot * 50 + 1 + i, the same numbering startBattle
                        // scans. Slot 1, i 0 gives 51, and ids above 127 wrap negative in the
                        // byte.
                        sessionToken[j1] = (byte) (GameData.activeSession.playerSlot * 50 + 1 + i);

                        sessionToken = GameData.sessionToken;
                        j1 = j;
                        j++;
                        sessionToken[j1] = GameData.itemNames[i];

                        sessionToken = GameData.sessionToken;
                        j1 = j;
                        j++;
                        sessionToken[j1] = GameData.skillNames[i];

                        sessionToken = GameData.sessionToken;
                        j1 = j;
                        j++;
                        sessionToken[j1] = GameData.allianceNames[i];

                        sessionToken = GameData.sessionToken;
                        j1 = j;
                        j++;
                        sessionToken[j1] = GameData.chatNames[i];

                        GameData.sessionToken[j] = GameData.playerNames[i];
                        j++;
                    } else if (group >= 1
                            && (GameData.itemNames[i] == -1 - group
                            || GameData.itemNames[i] == -4
                            && -1 - group == -3)) {
                        GameData.sessionToken[j] = (byte) (GameData.activeSession.playerSlot * 50 + 1 + i);
                        j++;
                    }
                }
            }
            group++;
        }

        // This restores the parked bytes directly after the group records.
        for (int i = 0; i < dataEnd; i++) {
            GameData.sessionToken[j + i] = GameData.sessionToken[GameData.sessionToken.length - dataEnd + i];
        }

        // dataEnd is advanced in the field itself, to the end of the restored bytes.
        int mark = dataEnd += j;
        // Each run of entries with the same non-negative cityNames value becomes one record: 3,
        // the value, a count, then an (armyNames, heroNames) pair for each entry with a positive
        // hero. Entries at -1 do not break a run. For example, cities [4, 4, -1, 4] with heroes
        // [1, 2, x, 3] give one record with a count of 3.
        byte lastCountry = -1;
        for (int i = 0; i < GameData.cityNames.length; i++) {
            if (GameData.cityNames[i] >= 0) {
                if (lastCountry != GameData.cityNames[i]) {
                    GameData.sessionToken[dataEnd++] = 3;
                    GameData.sessionToken[dataEnd++] = GameData.cityNames[i];
                    mark = dataEnd;
                    GameData.sessionToken[dataEnd++] = 0;
                    lastCountry = GameData.cityNames[i];
                }

                // A hero of 0 or less adds nothing and forces the next entry to open a fresh
                // record. The header is written before this test, so a record can end with a count
                // of 0.
                if (GameData.heroNames[i] > 0) {
                    GameData.sessionToken[mark]++;
                    GameData.sessionToken[dataEnd++] = GameData.armyNames[i];
                    GameData.sessionToken[dataEnd++] = GameData.heroNames[i];
                } else {
                    lastCountry = -1;
                }
            }
        }

        // Big-endian payload length, excluding these two bytes
        GameData.sessionToken[0] = (byte) (dataEnd - 2 >> 8);
        // For example, dataEnd 300 stores 298 as 0x01 and 0x2A. Lengths above 65535 lose their
        // high bits.
        GameData.sessionToken[1] = (byte) (dataEnd - 2 & 0xFF);
    }

    /**
     * While weatherType is 0 or more the frame only advances it, and everything else waits.
     * Starting from 0 takes four frames (1, 2, 3, 4) before it becomes -1 and normal processing
     * resumes.
     */
    final void updateFrame() {
        if (GameData.weatherType >= 0) {
            GameData.weatherType++;
            if (GameData.weatherType > 3) {
                GameData.weatherType = -1;
            }
            return;
        }

        tickAction();
        // In phase 3 with the timer enabled, 25 counted frames call returnToMap. That sets
        // timerTicks to -1, which stops the count.
        if (GameData.dataStore.timerEnabled != 0 && GameData.activeSession.level
                && GameData.dataStore.timerTicks >= 0 && GameData.activeSession.phase == 3) {
            GameData.dataStore.timerTicks++;
            if (GameData.dataStore.timerTicks >= 25) {
                returnToMap();
            }
        }

        // Slots from index 10 up are counters, with -1 meaning idle. An active one rises each
        // frame and returns to -1 once it reaches its limit at offsetTable[138] + i, so a limit of
        // 3 takes 0 to 1, 2, then -1. Slots 0 to 9 are not touched here.
        for (int i = 10; i < GameData.checksumBuffer.length; i++) {
            if (GameData.checksumBuffer[i] >= 0
                    && ++GameData.checksumBuffer[i]
                    >= GameData.activeSession.statValues[GameData.activeSession.offsetTable[138] + i]) {
                GameData.checksumBuffer[i] = -1;
            }
        }

        switch (GameData.activeSession.side) {
            case 0:
                // These early returns also skip the elapsedTicks bookkeeping at the end.
                if (actionId == 14) {
                    GameData.activeSession.frameAction = -1;
                    return;
                }
                // If both flags are set, pendingExit wins the message choice and only it is
                // cleared, so skipFlag is handled on a later frame.
                if (AppConfig.session != null && (GameCanvas.skipFlag || GameCanvas.pendingExit) && actionId != 125) {
                    boolean login = GameCanvas.pendingExit;
                    showMessage(null, TextBox.getTableString3(login ? 15 : 13), actionId, true, false, 0, true, false);
                    AppConfig.sleep(200L);
                    if (login) {
                        GameCanvas.pendingExit = false;
                    } else {
                        GameCanvas.skipFlag = false;
                    }
                    GameData.activeSession.frameAction = -1;
                    return;
                }
                // The counter keys are reloaded on every menu frame, before the screen tests
                // below.
                failureKeys = (String[]) AppConfig.cache.get("SCREE" + new String(new byte[]{78, 95, 87, 73}));
                // The screens listed here only get handleMenuKeys, screen 98 gets
                // handleNavigation, and every other screen runs handleInput followed by the
                // counter pass.
                if (actionId != 9
                        && actionId != 10
                        && actionId != 11
                        && actionId != 57
                        && actionId != 58
                        && actionId != 116
                        && actionId != 121
                        && actionId != 122) {
                    if (actionId == 98) {
                        handleNavigation();
                        break;
                    }
                    handleInput();
                    failureSeed = Math.abs(BattleSimulator.getSeed());
                    // Each stored counter loses 100 per frame on these screens; an exhausted one ends the session
                    for (int i = 0; i < failureKeys.length; i++) {
                        // Each key is read through AppConfig.getInt, with failureSeed + i as its
                        // second argument.
                        int newCount = AppConfig.getInt(failureKeys[i], failureSeed + i);
                        // The counter is left unchanged on the listed screens and while netState
                        // is 3. Otherwise a value of 250 goes to 150, then 50, and on the third
                        // frame to -50, which ends the session.
                        if (newCount > 0
                                && GameData.netState != 3
                                && actionId != 8
                                && actionId != 9
                                && actionId != 10
                                && actionId != 11
                                && actionId != 12
                                && actionId != 125
                                && actionId != 13
                                && actionId != 14
                                && actionId != 89
                                && actionId != 15) {
                            newCount -= 100;
                            if (newCount <= 0) {
                                // If showMessage throws, activeSession is set to null, so the
                                // frameAction write below throws and the catch on the next branch
                                // returns instead.
                                GameData.activeSession.side = 0;
                                actionId = -1;
                                try {
                                    showMessage(AppConfig.alertTexts[0], AppConfig.alertTexts[1], -1, true, false, 3, false, true);
                                } catch (Throwable e) {
                                    GameData.activeSession = null;
                                }
                                try {
                                    AppConfig.sleep(191L);
                                    GameData.activeSession.frameAction = -1;
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }
                            // Only a counter that is still positive is written back, as a decimal
                            // string.
                            AppConfig.cache.put(failureKeys[i], "" + newCount);
                        }
                    }
                    break;
                }
                handleMenuKeys();
                break;

            case 1:
                updateUnitGroupsAll();
                // A pending turn end takes over the frame. Otherwise commands run only while no
                // end sprite is showing (endX below 0), and selectedSlot decides between the
                // general and the selected-slot handler.
                if (pendingTurnEnd >= 0) {
                    updateTurnState();
                    GameData.activeSession.frameAction = -1;
                    break;
                }
                if (endX < 0) {
                    if (selectedSlot == -1) {
                        handleCommands();
                        break;
                    }
                    handleCommand();
                }
                break;

            case 2:
                scrollByKey();
                break;

            default:
                break;
        }

        // Only frames that leave frameAction set count toward elapsedTicks, and the eventCount
        // flag then clears it after counting.
        if (GameData.activeSession.frameAction != -1) {
            GameData.activeSession.elapsedTicks++;
            if (GameData.activeSession.eventCount) {
                GameData.activeSession.frameAction = -1;
            }
        }
    }

    /**
     * Leaving battle with returningHome set raises the end sprite at 270, which paintScreen draws
     * and which blocks battle commands while endX is 0 or more. menuStep 4 makes the next paint
     * redraw the backdrop layer.
     */
    final void returnToMap() {
        if (GameData.activeSession.side != 0 && GameData.activeSession.returningHome) {
            endX = 270;
            moveDirection = 0;
        }
        GameData.dataStore.timerTicks = -1;
        GameData.activeSession.side = 0;
        menuStep = 4;
        actionId = -1;
        // The opcode depends on the timer setting: 38 with timerEnabled 0, and 39 with
        // timerEnabled 1.
        executeOpcode(GameData.dataStore.timerEnabled + 39 - 1, true);
        isVisible = true;
    }

    /**
     * Order matters here: onSyncStart clears the item, city and glyph tables before the per-side
     * scan, and the side only switches to 1 once the slot pairs and start state are ready.
     */
    final void startBattle() {
        battleActive = true;
        resetBattle();
        GameData.dataStore.resetScroll();
        GameData.dataStore.resetLayout();
        onSyncStart();
        for (int side = 0; side < 2; side++) {
            GameData.sideTotals[side] = 0;
            GameData.sideCounts[side] = 0;
            for (int slot = 0; slot < 2; slot++) {
                slotPairs[side][slot][1] = 0;
                slotPairs[side][slot][0] = 0;
            }
            // Remember the first two qualifying units of this side; the second slot defaults to the first
            int found = 0;
            // Each side owns 50 unit indices, 1 to 50 for side 0 and 51 to 100 for side 1.
            for (int unit = side * 50 + 1; unit < (side + 1) * 50 + 1 && found < 2; unit++) {
                // The first test fails when the +5454 byte is 0 or -1, because (v + 1) & 0xFF is
                // then 1 or 0. The second requires the type stat found through offsetTable[106] to
                // be divisible by 3.
                if ((GameData.activeSession.unlockedFlags[unit + 5454] + 1 & 0xFF) > 1
                        && GameData.activeSession.statValues[GameData.activeSession.offsetTable[106]
                        + GameData.activeSession.unlockedFlags[unit + 5656]] % 3 == 0) {
                    // The first match fills both slots and a second match overwrites only slot 1.
                    // With no match, both keep the zeros set above.
                    for (int slot = found; slot < 2; slot++) {
                        slotPairs[side][slot][0] = GameData.activeSession.unlockedFlags[unit + 5252];
                        slotPairs[side][slot][1] = GameData.activeSession.unlockedFlags[unit + 5353];
                    }
                    found++;
                }
            }
        }
        startState = readStartState();
        highlightIndex = -1;
        GameData.activeSession.side = 1;
        menuStep = 4;
        GameData.activeSession.level = true;
    }

    /**
     * selectedSlot holds an effect type that drawBattleLayer passes to applyUnitEffects, and the
     * panel for type 136 gets confirmAction before the selection is dropped.
     */
    final void resetTurnState() {
        selectedEntry = -1;
        // From these menu screens the turn goes back to the battle side, and menuStep 4 forces the
        // backdrop to be repainted.
        if (GameData.activeSession.side == 0
                && (actionId == 65 || actionId == 68 || actionId == 70
                || actionId == 69 || actionId == 114 || actionId == 66)) {
            GameData.activeSession.side = 1;
            menuStep = 4;
        }

        footprintH = 0;
        hoverIndex = -1;
        dragOffset = -1;

        if (GameData.activeSession.side == 1 && selectedSlot != -1) {
            if (selectedSlot == 136) {
                confirmAction();
            }
            selectedSlot = -1;
        }
    }

    final void drawOverlay() {
        if (menuStep != -1) {
            lastAction = 0;
            paintMap();
        }

        lastAction = 1;
        GameData.activeSession.layers[lastAction].drawImage(GameData.activeSession.images[0], 0, 0, 0);
        fillScaledRect(GameData.activeSession.layers[lastAction], panelX + 15 + viewOffsetX, panelY + 10 + viewOffsetY,
                panelWidth, panelHeight);
        // The cursor sprite is placed by the cursor's offset from the first visible cell, scaled
        // by cellWidth on both axes. For example, a column offset of 3 with cellWidth 20 gives
        // viewOffsetX + 60 - 200.
        drawSprites(2141, viewOffsetX + (cursorCol - firstCol) * cellWidth - 200,
                viewOffsetY + (cursorRow - firstRow) * cellWidth - 200);
        fillScaledRect(GameData.activeSession.layers[lastAction], 0, 0, 1000, 1000);
    }

    /**
     * Each event applies the movement since the last handled event, frameCounter - soundIndex, and
     * then records frameCounter, so deltas never add up twice. Outside side 0, and outside side 1
     * with a selected slot, the mark is not updated.
     */
    public final void onPointerDrag() {
        if (GameData.activeSession.side == 1 && selectedSlot >= 0) {
            if (GameData.dragMode == 0) {
                scrollList(GameData.frameCounter - GameData.soundIndex);
            } else {
                moveCursor(GameData.frameCounter - GameData.soundIndex);
            }
            GameData.soundIndex = GameData.frameCounter;
        } else {
            if (GameData.activeSession.side == 0) {
                if (GameData.dragMode == 0) {
                    scrollMenu(GameData.frameCounter - GameData.soundIndex);
                } else if (actionId == 64) {
                    // Adding healthMax * 10 keeps the left side non-negative for deltas down to
                    // -10 * healthMax, so % wraps into 0 to healthMax - 1. With healthMax 5, ammo
                    // 1 and delta -3, this gives 48 % 5 = 3.
                    ammo = (ammo + (healthMax * 10) + GameData.frameCounter - GameData.soundIndex) % healthMax;
                    mapLoaded = true;
                } else if (actionId == 98) {
                    argValue = (argValue + (healthMax * 10) + GameData.frameCounter - GameData.soundIndex) % healthMax;
                    mapLoaded = true;
                } else if (actionId != 53 && actionId != 60 && actionId != 65) {
                    // Screen 55 moves points between the serverTick pool and flagBuffer[argValue],
                    // so their sum is kept. A negative delta can remove no more than the current
                    // allocation, and a positive one is limited by the pool and by 99 minus the
                    // allocation plus headerBuffer[argValue + 1]. For example, allocation 10,
                    // header 80, pool 20 and delta 15 give min(15, 20, 9) = 9.
                    if (actionId == 55) {
                        int j4 = GameData.frameCounter - GameData.soundIndex;
                        int k1;
                        if (j4 < 0) {
                            k1 = Math.max(j4, -GameData.flagBuffer[argValue]);
                        } else {
                            k1 = Math.min(Math.min(j4, GameData.serverTick), 99 - (GameData.headerBuffer[argValue + 1]
                                    + GameData.flagBuffer[argValue]));
                        }
                        GameData.flagBuffer[argValue] += k1;
                        GameData.serverTick -= k1;
                    }
                } else {
                    // The same wrap applies with seedValue as the modulus.
                    argValue = (argValue + (seedValue * 10) + GameData.frameCounter - GameData.soundIndex) % seedValue;
                    // mapLoaded stays true once any non-zero movement has been seen.
                    if (!mapLoaded) {
                        mapLoaded = GameData.frameCounter - GameData.soundIndex != 0;
                    }
                    // Pages hold 20 entries; switching page reloads the list
                    if (argValue / 20 != msgId) {
                        // For example, moving from entry 39 to 41 changes the page from 1 to 2, so
                        // 41 is saved and opcode 14 reloads the list.
                        savedOpcode = argValue;
                        msgId = argValue / 20;
                        executeOpcode(14, true);
                    }
                }
                GameData.soundIndex = GameData.frameCounter;
            }
        }
    }

    @Override
    final void paintScreen() {
        // The backdrop is built once for each request: menuStep goes back to -1 afterwards, and
        // hasPendingDraw records whether the plain sprite was used instead of the battle layer.
        if (menuStep != -1) {
            lastAction = 0;
            if (actionId == 18) {
                GameData.activeSession.layers[lastAction].drawImage(GameData.activeSession.images[1], 0, 0, 0);
            } else if (!GameData.activeSession.level && !GameData.activeSession.player
                    || actionId == 125 && GameData.overlayShown) {
                drawSprites(2268, 0, 0);
                hasPendingDraw = true;
            } else {
                drawBattleLayer(false);
                hasPendingDraw = false;
            }
            menuStep = -1;
        }

        lastAction = 1;
        GameData.activeSession.layers[lastAction].drawImage(GameData.activeSession.images[0], 0, 0, 0);
        // While the end sprite is active it takes the place of the button label, drawn at
        // mid-height with moveDirection as its fourth argument.
        if (endX >= 0) {
            placeUnitSprite(endX, 120, GameCanvas.halfSize / 2, moveDirection, -1);
        } else {
            paintButtonLabel();
        }

        if (!GameData.activeSession.level && !GameData.activeSession.player
                && actionId != 16 && actionId != 17 && actionId != 18) {
            // Panel 134 is drawn at the top only when neither level nor player is set, and not on
            // screens 16 to 18.
            applyUnitEffects(134, 120, 0, 1, 0);
        }

        // The panel for type 146 is anchored at y = halfSize.
        applyUnitEffects(146, 0, GameCanvas.halfSize, 1, 0);
        if (GameData.activeSession.occupancy >= GameData.activeSession.turnDeadline) {
            // Elapsed time as m:ss
            long delta = (GameData.activeSession.occupancy - GameData.activeSession.turnDeadline) / 1000L;
            TextBox.pushTextLine(210, 20, 0, "" + delta / 60L + ":"
                    + (delta % 60L < 10L ? "0" : "")
                    + delta % 60L, -1);
            GameData.playerProfile.draw(GameData.activeSession.layers[lastAction]);
        }
    }

    @Override
    final void setMode(int mode) {
        // Scroll and cursor reset only on a real change, so setting the same mode again keeps the
        // position. The mode is recorded in both fields either way.
        if (GameData.currentMode != mode) {
            GameData.modeScroll = 0;
            GameData.modeCursor = 0;
        }
        GameData.currentMode = mode;
        GameData.lastMode = mode;
    }

    /**
     * With refreshAll false, layer 0 also gets images[1] and sprite 2263. With it true, the end
     * sprite, button label or selected panel is drawn last. The panel passes reuse
     * applyUnitEffects with fixed types and anchors.
     */
    final void drawBattleLayer(boolean refreshAll) {
        if (menuStep != -1) {
            lastAction = 0;
            drawMapBackground();
        }

        panelX = 0;
        // On the last page, shift the rows so the bottom one lines up with the 20px grid
        panelY = -(GameData.dataStore.scrollY + GameData.dataStore.rowsVisible == GameData.dataStore.rowTotal
                ? (20 - (GameCanvas.halfSize - 15 - 15) % 20) % 20
                : 0) + 15;

        lastAction = 1;
        // images[0] is offset by twice panelX and panelY.
        GameData.activeSession.layers[lastAction].drawImage(GameData.activeSession.images[0], panelX * 2, panelY * 2, 0);
        if (!refreshAll) {
            lastAction = 0;
            GameData.activeSession.layers[lastAction].drawImage(GameData.activeSession.images[1], 0, 0, 0);
        }
        drawMapLayer();
        if (GameData.activeSession.phase == 0) {
            drawDeployMarkers();
        }

        // Each of these fields gets either a fixed coordinate or -1, depending on whether more
        // content lies before or after the visible window: 8 columns through scrollPos and
        // rowsVisible rows through scrollY.
        GameData.spriteCount = GameData.dataStore.scrollPos > 0 ? 30 : -1;
        GameData.pageIndex = GameData.dataStore.scrollY > 0 ? 35 : -1;
        GameData.pageCount = GameData.dataStore.scrollPos + 8 < GameData.dataStore.rowCount
                ? 210 : 241;
        GameData.menuItemCount = GameData.dataStore.scrollY + GameData.dataStore.rowsVisible < GameData.dataStore.rowTotal
                ? GameCanvas.halfSize - 15 - 20 : GameCanvas.halfSize + 1;
        // The origin is zeroed again after the layer is drawn and before the panel passes.
        panelY = 0;
        panelX = 0;

        applyUnitEffects(133, 0, 0, 1, 0);
        applyUnitEffects(135, 0, 0, 1, 0);
        if (GameData.isLoggedIn) {
            applyUnitEffects(148, 120, GameCanvas.halfSize, 1, 0);
        }
        if (GameData.gameTurn > 0) {
            applyUnitEffects(149, 120, GameCanvas.halfSize, 1, 0);
        }

        // speechStart is 0 outside phases 1 and 2, takes nowMillis on the first frame inside them,
        // and becomes -1 once more than 500 ms have passed. It stays -1 until the phase leaves 1
        // and 2.
        if (GameData.activeSession.phase != 1 && GameData.activeSession.phase != 2) {
            speechStart = 0L;
        } else if (speechStart == 0L) {
            speechStart = GameData.activeSession.nowMillis;
        } else if (speechStart > 0L && speechStart + 500L < GameData.activeSession.nowMillis) {
            speechStart = -1L;
        }

        // In phase 3 the panel appears only near the end of a turn. With turnCounts[0] at 0 and
        // turnLimits[5][0] at 10 the mark is 80, so it shows once tick reaches 72.
        if ((GameData.lastSaveTime < GameData.activeSession.nowMillis || GameData.soundVolume != 0)
                && GameData.activeSession.side == 1
                && (GameData.activeSession.phase == 1
                || GameData.activeSession.phase == 2
                || GameData.activeSession.phase == 3
                && (GameData.turnCounts[0] + 1) * GameData.turnLimits[5][0] * 8
                - GameData.activeSession.tick <= 8)) {
            applyUnitEffects(152, 120, GameCanvas.halfSize / 2, 1, 0);
        }

        if (GameData.musicTrack >= 0) {
            // Tracks 1 to 126 with mapLimit 1 set soundVolume to 1 and draw panel 150 at the
            // bottom. Track 0 or 127 and above sets it to 0 and draws at mid-height while
            // lastSaveTime is still ahead. A negative track does neither.
            if (GameData.musicTrack > 0 && GameData.musicTrack < 127) {
                if (mapLimit == 1
                        && (GameData.activeSession.phase == 1
                        || GameData.activeSession.phase == 2
                        || GameData.lastSaveTime >= GameData.activeSession.nowMillis)) {
                    GameData.soundVolume = 1;
                    applyUnitEffects(150, 120, GameCanvas.halfSize, 1, 0);
                }
            } else if (GameData.lastSaveTime >= GameData.activeSession.nowMillis) {
                GameData.soundVolume = 0;
                applyUnitEffects(150, 120, GameCanvas.halfSize / 2, 1, 0);
            }
        }

        if (!refreshAll) {
            drawSprites(2263, 0, 0);
        }
        applyUnitEffects(146, 0, GameCanvas.halfSize, 1, 0);

        // The checks run in priority order: the end sprite first, then the menu label on side 0,
        // then the panel of the selected effect type. Type 151 is positioned at popupX and popupY
        // instead of the fixed anchor.
        if (refreshAll) {
            if (endX >= 0) {
                placeUnitSprite(endX, 120, GameCanvas.halfSize / 2, moveDirection, -1);
            } else if (GameData.activeSession.side == 0) {
                paintButtonLabel();
            } else if (selectedSlot >= 0) {
                applyUnitEffects(selectedSlot,
                        selectedSlot == 151 ? popupX : 120,
                        selectedSlot != 151 ? GameCanvas.halfSize / 2 : popupY, 1, 0);
            }
        }
    }

    /**
     * Marks all 50 itemNames slots, every cityNames entry and the 128 x 128 glyphBitmaps as -1.
     * writeSaveData skips that value, so a save made straight after this writes no groups and no
     * city records.
     */
    @Override
    final void onSyncStart() {
        for (int i = 0; i < 50; i++) {
            GameData.itemNames[i] = -1;
        }
        for (int i = 0; i < GameData.cityNames.length; i++) {
            GameData.cityNames[i] = -1;
        }

        for (int i = 0; i < 128; i++) {
            for (int i1 = 0; i1 < 128; i1++) {
                GameData.glyphBitmaps[i][i1] = -1;
            }
        }
    }
}
