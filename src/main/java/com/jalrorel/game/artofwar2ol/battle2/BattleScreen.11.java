package com.jalrorel.game.artofwar2ol.battle2;

public final class BattleScreen extends BattleMap {

    int counter;

    /**
     * Draws the sprite parts of object {@code obj} at (x0, y0) for the given pass.
     * {@code u} is the unit slot the object belongs to, or 0.
     */
    final void drawBattleSprites(int obj, int x0, int y0, int pass, int u) {
        int i;
        int counter2 = -1;
        byte ncelltype = 0;
        int shadow;
        if(u > 0) {
            // A value of -1 in this slot means the shadow level is the full 7, without the table
            // lookup below.
            if(Game.engine.unitData[u + 5454] == -1)
                shadow = 7;
            else {
                // Shadow level is always 4..7. If bit 1 of slot 6060 is set it is 4. Otherwise it
                // falls as the low byte of slot 5454 rises against the object's table-70 entry.
                // For example, 6 against 12 gives 7 - 24/12 = 5, and a ratio of 1 or more clamps
                // to 4.
                shadow = MathUtil.clamp((Game.engine.unitData[u + 6060] & 1) != 0 ? 4 : 7 - ((Game.engine.unitData[u + 5454] & 255) * 4) / (Game.engine.tableData[Game.engine.tableStart[70] + obj] & 255), 4, 7);
            }
        } else
            shadow = 0;
        // Parts of an object are the inclusive index range
        // spriteShorts[14][obj]..spriteShorts[15][obj].
        for(i = Game.engine.spriteShorts[14][obj]; i <= Game.engine.spriteShorts[15][obj]; i++) {
            short color = Game.engine.spriteShorts[16][i];
            // Kind-2 parts bypass the pass and shadow filters below; the continue at the end of
            // this branch ends their handling.
            if(Game.engine.spriteBytes[24][i] == 2) {
                // Objects below 15 are unit objects whose part subtypes depend on the unit slot u.
                if(obj < 15)
                    switch(Game.engine.spriteBytes[25][i]) {
                    default:
                        break;
                    case 1:
                        // Drawn only in pass 1 and for a real unit (u >= 1), with frame slot 6969
                        // inside 0..limit-1. The limit comes from table 57, indexed through table
                        // 71 for this object.
                        if(pass != 1 || Game.engine.spriteBytes[23][i] != 2 || u < 1 || Game.engine.unitData[u + 6969] < 0 || Game.engine.unitData[u + 6969] >= Game.engine.tableData[Game.engine.tableStart[57] + Game.engine.tableData[Game.engine.tableStart[71] + obj]])
                            break;
                        drawObject(color + Game.engine.unitData[u + 7070], x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i], Game.engine.unitData[u + 6969], -1);
                        break;

                    case 2:
                        if(pass == 1 && Game.engine.spriteBytes[23][i] == 1) {
                            drawSpriteGroup(Game.engine.unitData[u + 7070] + color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        }
                        break;

                    case 10:
                        // Same visibility rule as the kind-2 draw at the end of the loop, but
                        // negated: this part shows exactly when that animated draw is suppressed.
                        if(pass == 1 && ((Game.engine.unitData[u + 6060] & 1) != 0 || Game.engine.unitData[u + 7171] == 0 || (Game.engine.tableData[Game.engine.tableStart[106] + obj] % 3 > 0 || obj == 4 || obj == 12) && Game.engine.unitData[u + 6868] < 0) && Game.engine.spriteBytes[23][i] == 1) {
                            drawSpriteGroup(color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        }
                        break;
                    }
                else {
                    // counter2 numbers consecutive parts that share a cell type, restarting at 0
                    // whenever the type changes. It starts at -1 with type 0, so a first part of
                    // type 0 also gets 0.
                    if(Game.engine.spriteBytes[25][i] != ncelltype) {
                        ncelltype = Game.engine.spriteBytes[25][i];
                        counter2 = 0;
                    } else {
                        counter2++;
                    }
                    // For objects 135..145 the nine cache entries are cleared once, at the first
                    // part of each run of type 15.
                    if(obj >= 135 && obj < 146 && ncelltype == 15 && counter2 == 0) {
                        for(int j = 0; j <= 8; j++)
                            Game.cellCache[2][j] = -1;

                    }
                    switch(obj) {
                    default:
                        break;
                    case 133:
                        drawSlot(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 134:
                        drawStatus(ncelltype, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 135:
                        drawCell(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 136:
                        drawTile(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 137:
                        drawHighlight(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 138:
                        drawMarker(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 139:
                        handleItem(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 140:
                        handleKey(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 141:
                        // Object 141 draws buttons once deployed and the item row before.
                        if(deployed)
                            drawButton(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        else
                            drawItemRow(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 142:
                        onPointerEvent(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 143:
                        drawStats(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 144:
                        drawButton2(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 145:
                        drawUnitList(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 146:
                        drawActions(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 147:
                        storePosition(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 148:
                        drawElement(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 149:
                        updateScroll(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 150:
                        handleDrag(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 151:
                        drawMenuItem(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;

                    case 152:
                        drawClock(ncelltype, counter2, color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
                        break;
                    }
                }
                continue;
            }
            // Objects 133 and above are drawn in every pass; lower objects only in the pass their
            // part belongs to.
            if(Game.engine.spriteBytes[24][i] != pass && obj < 133)
                continue;
            // Parts with a shadow tag above 0 are filtered by level. Pass 0 draws only the exact
            // current level, and pass 1 draws every level up to it. Untagged parts always pass.
            if(Game.engine.spriteBytes[25][i] > 0) {
                if(pass == 0 && Game.engine.spriteBytes[25][i] != shadow)
                    continue;
                if(pass == 1 && Game.engine.spriteBytes[25][i] > shadow)
                    continue;
            }
            if(Game.engine.spriteBytes[23][i] == 0)
                drawBlock(color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
            else
            if(Game.engine.spriteBytes[23][i] == 1)
                drawSpriteGroup(color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i]);
            else
            if(Game.engine.spriteBytes[23][i] == 2 && Game.engine.unitData[u + 7171] != 0 && (Game.engine.unitData[u + 6060] & 1) == 0 && (Game.engine.tableData[Game.engine.tableStart[106] + obj] % 3 <= 0 && obj != 4 && obj != 12 || Game.engine.unitData[u + 6868] >= 0))
                drawObject(color, x0 + Game.engine.spriteShorts[17][i], y0 + Game.engine.spriteBytes[20][i], Game.engine.frameCounter + obj + u, -1);
        }

        // Text queued by the handlers above is flushed onto the current layer in the same call.
        if(Text.pending > 0) {
            Game.overlay.draw(Game.engine.layers[layer]);
        }
    }

    /**
     * Draws the map layers and the fixed interface sprites.
     *
     * @param flag
     *      - <code>false</code> to also redraw the background layer.
     */
    final void enterLevel(boolean flag) {
        if(phase != -1) {
            layer = 0;
            drawBattleMap();
        }
        offsetX = 0;
        offsetY = 15;
        if(Game.level.scrollY + Game.level.viewHeight == Game.level.height)
            offsetY -= (20 - (Engine.textWidth - 15 - 15) % 20) % 20;
        layer = 1;
        Game.engine.layers[layer].drawImage(Game.engine.images[0], offsetX * 1, offsetY * 1, 0);
        if(!flag) {
            layer = 0;
            Game.engine.layers[layer].drawImage(Game.engine.images[1], 0, 0, 0);
        }
        drawMapContents();
        if(Game.engine.battleMode == 0)
            drawMapExtras();
        // Arrows that cannot scroll are parked off-screen (-1, 481, textWidth+1) instead of being
        // flagged hidden.
        Game.leftArrowX = Game.level.scrollX > 0 ? 30 : -1;
        Game.upArrowY = Game.level.scrollY > 0 ? 35 : -1;
        Game.rightArrowX = Game.level.scrollX + 16 < Game.level.width ? 450 : 481;
        Game.downArrowY = Game.level.scrollY + Game.level.viewHeight < Game.level.height ? Engine.textWidth - 15 - 20 : Engine.textWidth + 1;
        offsetY = 0;
        offsetX = 0;
        drawBattleSprites(133, 240, 0, 1, 0);
        drawBattleSprites(135, 240, 0, 1, 0);
        if(Game.elementShown)
            drawBattleSprites(148, 240, Engine.textWidth, 1, 0);
        if(Game.scrollCount > 0)
            drawBattleSprites(149, 240, Engine.textWidth, 1, 0);
        // flashStart has three states: 0 means not started, a positive value is the start time,
        // and -1 means expired 500 ms after start. It resets to 0 outside modes 1 and 2.
        if(Game.engine.battleMode == 1 || Game.engine.battleMode == 2) {
            if(flashStart == 0L)
                flashStart = Game.engine.currentTime;
            else
            if(flashStart > 0L && flashStart + 500L < Game.engine.currentTime)
                flashStart = -1L;
        } else {
            flashStart = 0L;
        }
        // In mode 3 the clock shows only within 8 frames before the end of the stage, at (stage+1)
        // * table value * 8 frames.
        if((Game.noticeEndTime < Game.engine.currentTime || Game.noticeMode != 0) && Game.engine.screenMode == 1 && (Game.engine.battleMode == 1 || Game.engine.battleMode == 2 || Game.engine.battleMode == 3 && (Game.stageIndex[0] + 1) * Game.stageTable[5][0] * 8 - Game.engine.frameCounter <= 8))
            drawBattleSprites(152, 240, Engine.textWidth / 2, 1, 0);
        if(Game.noticeValue >= 0)
            if(Game.noticeValue > 0 && Game.noticeValue < 127) {
                if(difficultyLevel == 1 && (Game.engine.battleMode == 1 || Game.engine.battleMode == 2 || Game.noticeEndTime >= Game.engine.currentTime)) {
                    Game.noticeMode = 1;
                    drawBattleSprites(150, 240, Engine.textWidth, 1, 0);
                }
            } else
            if(Game.noticeEndTime >= Game.engine.currentTime) {
                Game.noticeMode = 0;
                drawBattleSprites(150, 240, Engine.textWidth / 2, 1, 0);
            }
        if(!flag)
            drawSpriteGroup(2286, 0, 0);
        drawBattleSprites(146, 240, Engine.textWidth, 1, 0);
        // With flag set, an active rotation (angle >= 0) takes priority over hints and move
        // overlays.
        if(flag)
            if(angle >= 0)
                drawObject(angle, 240, Engine.textWidth / 2, facing, -1);
            else
            if(Game.engine.screenMode == 0)
                selectHintIcon();
            else
            if(moveDir >= 0)
                drawBattleSprites(moveDir, moveDir != 151 ? 240 : menuX, moveDir != 151 ? Engine.textWidth / 2 : menuY, 1, 0);
    }

    /** Stores the length of table range 161..162. */
    final void initRange() { rangeLength = (byte)(Game.engine.tableStart[162] - Game.engine.tableStart[161]); }

    /** Builds the save record of the current map in the save buffer. */
    final void writeSaveData( ) {
        // park the first saveLength bytes at the end of the buffer while the unit records are written
        for(int j = 0; j < saveLength; j++)
            Game.saveBuffer[Game.saveBuffer.length - saveLength + j] = Game.saveBuffer[j];

        Game.saveBuffer[2] = Game.engine.mapNumber;
        int pos = 3;

        // Groups: 0 holds live units (status >= 0), 1 holds status -2, and 2 holds status -3 or
        // -4.
        for(int group = 0; group <= 2; group++, group = (byte) group) {
            int count = 0;

            for(int unit = 0; unit < 50; unit++)
                if(group == 0 && Game.unitStatus[unit] >= 0 || group >= 1 && (Game.unitStatus[unit] == -1 - group || Game.unitStatus[unit] == -4 && -1 - group == -3)) {
                    count++;
                    count = (byte) count;
                }

            // Empty groups write nothing, not even their header.
            if(count > 0) {

                // Group layout: group byte, count byte, then six bytes per live unit, or one id
                // byte per unit in groups 1 and 2.
                Game.saveBuffer[pos++] = (byte) group;
                Game.saveBuffer[pos++] = (byte) count;

                for(int unit = 0; unit < 50; unit++) {
                    if(group == 0 && Game.unitStatus[unit] >= 0) {

                        // Unit id is mapNumber*50 + 1 + unit, narrowed to a byte. For map 2, unit
                        // 10 this gives 111; values above 127 become negative bytes.
                        Game.saveBuffer[pos++] = (byte) (Game.engine.mapNumber * 50 + 1 + unit);
                        Game.saveBuffer[pos++] = Game.unitStatus[unit];
                        Game.saveBuffer[pos++] = Game.unitPosX[unit];
                        Game.saveBuffer[pos++] = Game.unitPosY[unit];
                        Game.saveBuffer[pos++] = Game.unitKind[unit];
                        Game.saveBuffer[pos++] = Game.unitFlags[unit];

                    } else
                    if(group >= 1 && (Game.unitStatus[unit] == -1 - group || Game.unitStatus[unit] == -4 && -1 - group == -3))
                        Game.saveBuffer[pos++] = (byte) (Game.engine.mapNumber * 50 + 1 + unit);
                }

            }
        }

        // move the parked bytes back behind the unit records
        for(int j = 0; j < saveLength; j++)
            Game.saveBuffer[pos + j] = Game.saveBuffer[Game.saveBuffer.length - saveLength + j];

        // saveLength now marks the end of the record, after the moved bytes. countPos starts there
        // but is only written after a group header sets it.
        int countPos = saveLength += pos;
        byte lastGroup = -1;

        for(int j = 0; j < Game.extraGroup.length; j++) {
            if(Game.extraGroup[j] >= 0) {
                // Extra entries form runs: byte 3, group, a count byte patched as pairs are added,
                // then key/value pairs.
                if(lastGroup != Game.extraGroup[j]) {
                    Game.saveBuffer[saveLength++] = 3;
                    Game.saveBuffer[saveLength++] = Game.extraGroup[j];
                    countPos = saveLength;
                    Game.saveBuffer[saveLength++] = 0;
                    lastGroup = Game.extraGroup[j];
                }
                // A non-positive value adds no pair and clears lastGroup, so the next entry of the
                // same group opens a new header.
                if(Game.extraValue[j] > 0) {
                    Game.saveBuffer[countPos]++;
                    Game.saveBuffer[saveLength++] = Game.extraKey[j];
                    Game.saveBuffer[saveLength++] = Game.extraValue[j];
                } else {
                    lastGroup = -1;
                }
            }
        }

        // record length without the two header bytes
        Game.saveBuffer[0] = (byte) ((saveLength - 2) >> 8);
        Game.saveBuffer[1] = (byte) ((saveLength - 2) & 255);

    }

    /** Advances the current screen by one frame. */
    final void update() {

        // After a skip starts at 0, the following four frames do nothing else, then skipping ends
        // at -1.
        if(Game.skipFrames >= 0) {
            Game.skipFrames++;
            if(Game.skipFrames > 3)
                Game.skipFrames = -1;
        } else
        {

            updateTimers();

            // The quest timer counts only while the battle is in mode 3, and returns to the map
            // after 25 frames.
            if(Game.level.questType != 0 && Game.engine.inBattle && Game.level.questTimer >= 0 && Game.engine.battleMode == 3) {
                Game.level.questTimer++;
                if(Game.level.questTimer >= 25)
                    returnToMap();
            }

            // Timers from index 10 on count up from 0 to their table-138 limit, then go idle at
            // -1.
            for(int i = 10; i < Game.effectTimers.length; i++) {
                if(Game.effectTimers[i] >= 0) {
                    Game.effectTimers[i]++;
                    if(Game.effectTimers[i] >= Game.engine.tableData[Game.engine.tableStart[138] + i])
                        Game.effectTimers[i] = -1;
                }
            }

            switch(Game.engine.screenMode) {
            default:
                break;

            case 0:
                // Action 14 swallows input without further processing.
                if(currentAction == 14) {
                    Game.engine.pendingKey = -1;
                    return;
                }
                if(App.display != null && (Engine.pauseRequested || Engine.menuRequested) && currentAction != 125) {
                    boolean flag = Engine.menuRequested;
                    enterScreen(null, Text.getString(!flag ? 13 : 15), currentAction, true, false, 0, true, false);
                    App.pause(200L);
                    // Only the request that opened the screen is cleared; the other stays pending.
                    if(!flag)
                        Engine.pauseRequested = false;
                    else
                        Engine.menuRequested = false;
                    Game.engine.pendingKey = -1;
                    return;
                }
                options = (String[])App.properties.get("SCREE" + new String(new byte[] {78, 95, 87, 73}));

                if(currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 57 || currentAction == 58 || currentAction == 116 || currentAction == 121 || currentAction == 122) {
                    handleActionButton();
                    break;
                }

                if(currentAction == 98) {
                    handleNavigation();
                    break;
                }
                processNavigation();
                lastResult2 = Math.abs(MathUtil.getBuildKey());
                for(int i = 0; i < options.length; i++) {
                    int remaining = App.getInt(options[i], lastResult2 + i);
                    // Stored counters are decreased by 100 per frame, except in the listed actions
                    // and in game mode 3.
                    if(remaining <= 0 || Game.gameMode == 3 || currentAction == 8 || currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 12 || currentAction == 125 || currentAction == 13 || currentAction == 14 || currentAction == 89 || currentAction == 15)
                        continue;
                    remaining -= 100;
                    if(remaining <= 0) {
                        Game.engine.screenMode = 0;
                        currentAction = -1;
                        try {
                            enterScreen(App.messages[0], App.messages[1], -1, true, false, 3, false, true);
                        }
                        catch(Throwable _ex) {
                            Game.engine = null;
                        }
                        try {
                            App.pause(191L);
                            Game.engine.pendingKey = -1;
                        }
                        catch(Exception _ex) { }
                        return;
                    }
                    App.properties.put(options[i], "" + remaining);
                }

                break;

            case 1:
                updateSelection();

                // A pending action is finished before any command input is read.
                if(pendingAction >= 0) {
                    handleEndOfAction();
                    Game.engine.pendingKey = -1;
                } else if(angle < 0)
                    if(moveDir == -1)
                        handleCommand();
                    else
                        handleCommand2();
                break;

            case 2:
                handleKeyInput();
                break;
            }
            // keyRepeat counts frames a key is held; a release clears the key after counting.
            if(Game.engine.pendingKey != -1) {
                Game.engine.keyRepeat++;
                if(Game.engine.keyReleased) {
                    Game.engine.pendingKey = -1;
                }
            }
        }

    }

    /** Switches back to screen mode 0 and runs the action given by the level's quest type. */
    final void returnToMap() {
        if(Game.engine.screenMode != 0 && Game.engine.transitionEnabled) {
            angle = 270;
            facing = 0;
        }
        Game.level.questTimer = -1;
        Game.engine.screenMode = 0;
        phase = 4;
        currentAction = -1;
        // Quest type 1 maps to action 39, type 2 to 40, and so on.
        handleAction(Game.level.questType + 39 - 1, true);
        refreshMap = true;
    }

    /** Starts a battle turn and records the positions of the first two qualifying units of each side. */
    final void startTurn() {
        paused = true;
        garrison();
        Game.level.nextTurn();
        Game.level.updateEffects();

        reset();

        for(int j = 0; j < 2; j++) {
            Game.sideTotals[j] = 0;
            Game.sideLosses[j] = 0;
            for(int k = 0; k < 2; k++) {
                leaderPositions[j][k][0] = leaderPositions[j][k][1] = 0;
            }
            int found = 0;
            // Side 0 uses unit slots 1..50 and side 1 uses 51..100. The scan stops after two
            // matches.
            for(int unit = j * 50 + 1; unit < (j + 1) * 50 + 1 && found < 2; unit++) {
                // Adding 1 and masking rejects slot values -1 and 0, which become 0 and 1.
                if(((Game.engine.unitData[unit + 5454] + 1) & 255) > 1 && Game.engine.tableData[Game.engine.tableStart[106] + Game.engine.unitData[unit + 5656]] % 3 == 0) {
                    // Filling from found to the end means a single match fills both entries, so
                    // the second always holds a valid position if any unit qualifies.
                    for(int k = found; k < 2; k++) {
                        leaderPositions[j][k][0] = Game.engine.unitData[unit + 5252];
                        leaderPositions[j][k][1] = Game.engine.unitData[unit + 5353];
                    }
                    found++;
                }
            }
        }

        turnValue = calcTurnValue();
        selectedIndex = -1;
        Game.engine.screenMode = 1;
        phase = 4;
        Game.engine.inBattle = true;

    }
    /** Clears the selection state. */
    final void resetSelection2() {
        hoverIndex = -1;
        // These actions return the screen to battle mode when the selection is cleared.
        if(Game.engine.screenMode == 0 && (currentAction == 65 || currentAction == 68 || currentAction == 70 || currentAction == 69 || currentAction == 114 || currentAction == 66)) {
            Game.engine.screenMode = 1;
            phase = 4;
        }
        garrisonState = 0;
        cursorMode = -1;
        carriedUnit = -1;
        if(Game.engine.screenMode == 1)
            if(moveDir != -1) {
                // A pending move of type 136 turns into an attack before the move is cleared.
                if(moveDir == 136)
                    attackTarget();
                moveDir = -1;
            }
    }

    /**
     * Displays and animates the cursor.
     */
    final void drawCursor() {
        if(phase != -1) {
            layer = 0;
            drawMinimap();
        }
        layer = 1;
        Game.engine.layers[layer].drawImage(Game.engine.images[0], 0, 0, 0);
        // clip to the frame while the cursor sprite is drawn
        drawFrame(Game.engine.layers[layer], offsetX + 15 + frameX, offsetY + 10 + frameY, frameWidth, frameHeight);
        drawSpriteGroup(2163, frameX + (cursorCol - firstCol) * cellSize - 200, frameY + (cursorRow - firstRow) * cellSize - 200);
        // A large clip area restores full drawing after the cursor.
        drawFrame(Game.engine.layers[layer], 0, 0, 1000, 1000);
    }

    /** Draws the screen layers, the interface sprites and the elapsed time. */
    @Override
    final void drawScreen() {
        if(phase != -1) {
            layer = 0;

            if(currentAction == 18) {
                Game.engine.layers[layer].drawImage(Game.engine.images[1], 0, 0, 0);
            } else
            if(!Game.engine.inBattle && !Game.engine.inSetup || currentAction == 125 && Game.resumePending) {
                drawSpriteGroup(2287, 0, 0);
                overlayShown = true;
            } else {
                enterLevel(false);
                overlayShown = false;
            }
            phase = -1;
        }

        layer = 1;
        Game.engine.layers[layer].drawImage(Game.engine.images[0], 0, 0, 0);

        if(angle >= 0)
            drawObject(angle, 240, Engine.textWidth / 2, facing, -1);
        else
            selectHintIcon();

        if(!Game.engine.inBattle && !Game.engine.inSetup && currentAction != 16 && currentAction != 17 && currentAction != 18)
            drawBattleSprites(134, 240, 0, 1, 0);

        drawBattleSprites(146, 240, Engine.textWidth, 1, 0);

        if(Game.engine.clockTime >= Game.engine.clockStart) {
            long l = (Game.engine.clockTime - Game.engine.clockStart) / 1000L;
            // Elapsed seconds are shown as m:ss; for example, 125 s shows "2:05".
            Text.addText(440, 20, 0, l / 60L + ":" + ((l % 60L) >= 10L ?  "" : "0") + (l % 60L), -1);
            Game.overlay.draw(Game.engine.layers[layer]);
        }
    }

    /** Applies the pointer drag made since the last call. */
    public final void onDrag() {
        if(Game.engine.screenMode == 1 && moveDir >= 0) {
            if(Game.dragMode == 0)
                adjustScroll(Game.dragPos - Game.lastDragPos);
            else
                moveCursor(Game.dragPos - Game.lastDragPos);
            Game.lastDragPos = Game.dragPos;
        } else
        if(Game.engine.screenMode == 0) {
            if(Game.dragMode == 0)
                scrollView(Game.dragPos - Game.lastDragPos);
            else
            if(currentAction == 64) {
                // Adding itemCount*10 keeps the sum non-negative for drags back of up to ten full
                // cycles. With 5 items, index 1 and a drag of -3, the result is (1+50-3)%5 = 3.
                headerFlags = (headerFlags + itemCount * 10 + Game.dragPos - Game.lastDragPos) % itemCount;
                stateChanged = true;
            } else
            if(currentAction == 98) {
                actionArg = (actionArg + itemCount * 10 + Game.dragPos - Game.lastDragPos) % itemCount;
                stateChanged = true;
            } else
            if(currentAction == 53 || currentAction == 60 || currentAction == 65) {
                actionArg = (actionArg + entryCount * 10 + Game.dragPos - Game.lastDragPos) % entryCount;
                if(!stateChanged)
                    stateChanged = Game.dragPos - Game.lastDragPos != 0;
                // Entries are paged by 20, and crossing a page boundary reloads through action 14.
                if(actionArg / 20 != pageIndex) {
                    progressLevel = actionArg;
                    pageIndex = actionArg / 20;
                    handleAction(14, true);
                }
            } else
            if(currentAction == 55) {
                int delta = Game.dragPos - Game.lastDragPos;
                // Points moved back are limited to those added to this stat. Points added are
                // limited by the points left and by a stat cap of 99 including the base value.
                if(delta < 0)
                    delta = Math.max(delta, -Game.pointsAdded[actionArg]);
                else
                    delta = Math.min(Math.min(delta, Game.pointsLeft), 99 - (Game.baseStats[actionArg + 1] + Game.pointsAdded[actionArg]));
                Game.pointsAdded[actionArg] += delta;
                Game.pointsLeft -= delta;
            }
            Game.lastDragPos = Game.dragPos;
        }
    }

}
