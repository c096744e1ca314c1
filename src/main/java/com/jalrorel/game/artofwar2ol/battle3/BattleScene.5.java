/*
 * Handles input and drawing on the battle map, sharing state through static GameData fields and
 * inherited fields. confirmAction2 either commits a pending entity held in footprintH at the
 * cursor, or pays for the hovered item and writes it into glyphBitmaps; each path appends a
 * command record to GameData.commandBuffer. The four scroll methods move the cursor (cursorCol,
 * colorIndex) and, near a view edge or whenever turnMode is nonzero, shift viewX or viewY by one
 * and slide scrollCache and the armyTable positions with it. handleCommand reads the code in
 * pendingTarget to select, step argValue, adjust a stat, confirm or cancel. processCell sorts one
 * cell by tileKind and glyphBitmaps, drops hidden cells on pass 1 and draws the rest at 30 by 20
 * pixels per cell.
 */
package com.jalrorel.game.artofwar2ol.battle3;

// Battle scene: placement on the map, view scrolling, command handling and the drawing of single cells.
public final class BattleScene extends BattleController {
    // Step added to or taken from a stat value per key press
    int mapOffsetX2;

    // Confirms the current placement: either moves the picked unit or builds the selected structure
    private void confirmAction2() {
        // Three cases in priority order: with nothing hovered and no pending entity the view is
        // refreshed; a pending entity in footprintH is placed at the cursor; otherwise the hovered
        // item is bought and placed.
        if(this.hoverIndex < 0 && this.footprintH == 0) {
            updateView();
        } else if(this.footprintH != 0) {
            // footprintH is negated before each use, so it holds minus an entity index; the cursor
            // column and row are stored for that entity at offsets 6161 and 6262 of entityData.
            GameData.activeSession.entityData[-this.footprintH + 6161] = this.cursorCol;
            GameData.activeSession.entityData[-this.footprintH + 6262] = this.colorIndex;
            // Four-byte command record: opcode 6, entity index, column, row. commandLength
            // advances after every write, so the buffer needs room for four more bytes.
            GameData.commandBuffer[commandLength++] = 6;
            GameData.commandBuffer[commandLength++] = (byte)(-this.footprintH);
            GameData.commandBuffer[commandLength++] = this.cursorCol;
            GameData.commandBuffer[commandLength++] = this.colorIndex;
            // The entity goes back into menuState and footprintH is cleared, so later confirms
            // skip this branch; 136 is the slot that case 1 of handleCommand needs to start
            // another relocation.
            this.menuState = this.footprintH;
            this.footprintH = 0;
            this.selectedSlot = 136;
            if(GameCanvas.reducedSet) {
                this.mapLoaded = true;
            }
            if(GameData.activeSession.tutorialMode) {
                // Tutorial mode sets endX to 271 when a relocation starts in handleCommand and
                // back to 270 when it ends here or is cancelled.
                this.endX = 270;
                this.moveDirection = 0;
            }
            // Clearing pendingTarget stops handleCommand from acting on the same code again.
            GameData.activeSession.pendingTarget = -1;
        } else if(this.hoverIndex >= 0) {
            // Items below 15 are counted: they can be placed only while stat 1 minus 7 is under
            // 50, that is while the counter is 56 or less; indices 15 and up skip this limit.
            if(GameData.activeSession.playerStats[GameData.activeSession.currentPlayer][1] - 7 < 50 || this.hoverIndex >= 15) {
                // Stat 4 must cover the price, read from costValues at costIndex[6] plus
                // allianceId; if it does not, checksumBuffer[5] is zeroed and nothing is placed.
                if(GameData.activeSession.playerStats[GameData.activeSession.currentPlayer][4] >= GameData.activeSession.costValues[GameData.activeSession.costIndex[6] + this.allianceId]) {
                    if(this.canPlaceAt(this.cursorCol, this.colorIndex, this.hoverIndex)) {
                        GameData.activeSession.playerStats[GameData.activeSession.currentPlayer][4] -= GameData.activeSession.costValues[GameData.activeSession.costIndex[6] + this.allianceId];
                        // baseTurn drops by the price shifted left once, i.e. doubled: a price of
                        // 30 lowers it by 60.
                        this.baseTurn -= GameData.activeSession.costValues[GameData.activeSession.costIndex[6] + this.allianceId] << 1;
                        // Only when flagBits has bit value 2 set and attackSlot is -1 is baseTurn
                        // compared with computeChecksum(); a mismatch calls saveState(9).
                        if((this.flagBits & 2) != 0 && this.attackSlot == -1 && this.baseTurn != computeChecksum()) {
                            this.saveState(9);
                        }

                        // Five-byte command record: opcode 4, item index, allianceId, column, row.
                        GameData.commandBuffer[commandLength++] = 4;
                        GameData.commandBuffer[commandLength++] = this.hoverIndex;
                        GameData.commandBuffer[commandLength++] = this.allianceId;
                        GameData.commandBuffer[commandLength++] = this.cursorCol;
                        GameData.commandBuffer[commandLength++] = this.colorIndex;
                        if(this.hoverIndex < 15) {
                            // The effect value at effectIndex[72] plus the item index always goes
                            // into attackRange, but into alignment only if the capacity check
                            // below passes.
                            this.attackRange += GameData.activeSession.effectValues[GameData.activeSession.effectIndex[72] + this.hoverIndex];
                            boolean fitsCapacity = true;
                            // A nonzero value fails when stat 2 plus alignment plus the value
                            // exceeds stat 3; e.g. 40 + 5 + 10 = 55 against 50 fails. A zero value
                            // always fits.
                            if(GameData.activeSession.effectValues[GameData.activeSession.effectIndex[72] + this.hoverIndex] != 0
                                    && GameData.activeSession.playerStats[GameData.activeSession.currentPlayer][2] + this.alignment + GameData.activeSession.effectValues[GameData.activeSession.effectIndex[72] + this.hoverIndex] > GameData.activeSession.playerStats[GameData.activeSession.currentPlayer][3]) {
                                fitsCapacity = false;
                            }

                            if(fitsCapacity) {
                                this.alignment += GameData.activeSession.effectValues[GameData.activeSession.effectIndex[72] + this.hoverIndex];
                            }

                            // The origin cell carries the marker (+50 or +100), the rest of the footprint the plain id
                            for(int row = this.colorIndex; row < this.colorIndex + GameData.activeSession.unitDims[19][this.hoverIndex]; ++row) {
                                for(int col = this.cursorCol; col < this.cursorCol + GameData.activeSession.unitDims[18][this.hoverIndex]; ++col) {
                                    // The footprint spans unitDims[19] rows from colorIndex and
                                    // unitDims[18] columns from cursorCol; e.g. item 3 with a 2 by
                                    // 2 footprint at column 5, row 7 writes 53 (or 103 when it did
                                    // not fit) there and 3 in the other three cells. processCell
                                    // recovers 3 from either with % 50 and treats 50 and up as the
                                    // origin cell.
                                    GameData.glyphBitmaps[row][col] = (byte)(this.hoverIndex + (col == this.cursorCol && row == this.colorIndex ? fitsCapacity ? 50 : 100 : 0));
                                }
                            }

                            // Stat 1 is the counter checked by the 56 limit at the start of this
                            // branch.
                            ++GameData.activeSession.playerStats[GameData.activeSession.currentPlayer][1];
                        } else {
                            // Single-cell items store their own index when it is 121 or more, else
                            // 127; processCell reads 121 to 123 as a highlight and 127 as a
                            // special entity.
                            GameData.glyphBitmaps[this.colorIndex][this.cursorCol] = (byte)(this.hoverIndex >= 121 ? this.hoverIndex : 127);
                        }
                        this.fontStyle = 4;
                    }
                } else {
                    // Zeroing this entry is the only effect when stat 4 is too low.
                    GameData.checksumBuffer[5] = 0;
                }
            }

            // The command is cleared whether or not the placement went through.
            GameData.activeSession.pendingTarget = -1;
        }
    }

    // Backs out of the current state one step at a time
    private void cancelAction2() {
        // While wasHovering is set, each call undoes one layer in this order: the isVibrating
        // flag, the isLoggedIn flag, a pending entity, a hovered item, then a drag or tile marks.
        // Otherwise the selection is left entirely.
        if(this.wasHovering) {
            if(GameData.isVibrating) {
                GameData.isVibrating = false;
            } else if(GameData.isLoggedIn) {
                GameData.isLoggedIn = false;
            } else if(this.footprintH != 0) {
                // Same reset as the end of the relocation branch in confirmAction2, but no
                // position is stored and no command is written.
                this.menuState = this.footprintH;
                this.footprintH = 0;
                this.selectedSlot = 136;
                if(GameCanvas.reducedSet) {
                    this.mapLoaded = true;
                }
                if(GameData.activeSession.tutorialMode) {
                    this.endX = 270;
                    this.moveDirection = 0;
                }

            } else if(this.hoverIndex >= 0) {
                this.hoverIndex = -1;
            } else if(this.dragOffset >= 0 || GameData.activeSession.unitFlags[0][50] > 0) {
                this.dragOffset = -1;
                clearTileMarks(0);
            }

        } else {
            // Leaves selection: selectMode 0, no action, then opcode 38 run through executeOpcode.
            GameData.activeSession.selectMode = 0;
            this.actionId = -1;
            this.executeOpcode(38, true);
            if(GameData.activeSession.tutorialMode) {
                this.endX = 270;
                this.moveDirection = 0;
            }

        }
    }

    /**
     * Moves the cursor one column left. Outside turnMode 0 it moves only while viewX is above 0
     * and every step scrolls; in turnMode 0 the view scrolls only once the cursor falls below
     * viewX + 1 and viewX is above 0, e.g. viewX 4 and cursor 5 to 4 gives viewX 3.
     */
    private void scrollLeft() {
        if((GameData.activeSession.turnMode == 0 || GameData.dataStore.viewX > 0) && this.cursorCol > 0) {
            --this.cursorCol;
            if(this.cursorCol < GameData.dataStore.viewX + 1 && GameData.dataStore.viewX > 0 || GameData.activeSession.turnMode != 0) {
                --GameData.dataStore.viewX;
                // scrollCache has columns 0 to 10 and rowCount + 2 rows; each column is copied
                // from the one to its left, from 10 down to 1, so no column is overwritten before
                // it has been copied, and cached cells stay aligned with their map cells after
                // viewX drops.
                int i = 10;

                while(i > 0) {
                    int j = 0;

                    while(j < GameCanvas.rowCount + 2) {
                        GameData.activeSession.scrollCache[j][i] = GameData.activeSession.scrollCache[j][i - 1];
                        ++j;
                    }

                    --i;
                }

                i = 0;

                // Column 0 now faces a newly exposed map column, so it is reset to -1 instead of
                // keeping the old values.
                while(i < GameCanvas.rowCount + 2) {
                    GameData.activeSession.scrollCache[i][0] = -1;
                    ++i;
                }

                i = 0;

                // Of the 50 armyTable slots, those with row 1 not -1 have their row 2 value moved
                // with the cache columns; a slot reaching 11, past column 10, is freed by setting
                // rows 1 and 6 to -1.
                while(i < 50) {
                    if(GameData.activeSession.armyTable[1][i] != -1) {
                        GameData.activeSession.armyTable[2][i] = (byte)(GameData.activeSession.armyTable[2][i] + 1);
                        if(GameData.activeSession.armyTable[2][i] >= 11) {
                            GameData.activeSession.armyTable[6][i] = -1;
                            GameData.activeSession.armyTable[1][i] = -1;
                        }
                    }

                    ++i;
                }

                // A fontStyle of -1 becomes the direction code (0 left, 1 right, 2 up, 3 down
                // across the four scroll methods); any other value becomes 4.
                this.fontStyle = this.fontStyle == -1?(byte)0:(byte)4;
            }
        }
    }

    /**
     * The right bound counts the hovered footprint: its last column, cursorCol + width - 1, must
     * be below mapWidth - 1 before the move. The view is 8 columns wide and scrolls when that
     * column reaches viewX + 7 while viewX + 8 is still below mapWidth; e.g. viewX 0, width 2,
     * cursor moving to 6: 6 + 1 = 7, so viewX becomes 1.
     */
    private void scrollRight() {
        if((GameData.activeSession.turnMode == 0 || GameData.dataStore.viewX + 8 < GameData.dataStore.mapWidth) && this.cursorCol + (this.hoverIndex >= 0?GameData.activeSession.unitDims[18][this.hoverIndex] - 1:0) < GameData.dataStore.mapWidth - 1) {
            ++this.cursorCol;
            if(this.cursorCol + (this.hoverIndex >= 0?GameData.activeSession.unitDims[18][this.hoverIndex] - 1:0) >= GameData.dataStore.viewX + 8 - 1 && GameData.dataStore.viewX + 8 < GameData.dataStore.mapWidth || GameData.activeSession.turnMode != 0) {
                ++GameData.dataStore.viewX;
                // Copies in rising order, each column from the one to its right, so column 10 is
                // read before being reset to -1 below.
                int i = 0;

                while(i < 10) {
                    int j = 0;

                    while(j < GameCanvas.rowCount + 2) {
                        GameData.activeSession.scrollCache[j][i] = GameData.activeSession.scrollCache[j][i + 1];
                        ++j;
                    }

                    ++i;
                }

                i = 0;

                while(i < GameCanvas.rowCount + 2) {
                    GameData.activeSession.scrollCache[i][10] = -1;
                    ++i;
                }

                i = 0;

                // Entries shift the other way; one that falls below 0 has left the cache and is
                // freed.
                while(i < 50) {
                    if(GameData.activeSession.armyTable[1][i] != -1) {
                        GameData.activeSession.armyTable[2][i] = (byte)(GameData.activeSession.armyTable[2][i] - 1);
                        if(GameData.activeSession.armyTable[2][i] < 0) {
                            GameData.activeSession.armyTable[6][i] = -1;
                            GameData.activeSession.armyTable[1][i] = -1;
                        }
                    }

                    ++i;
                }

                this.fontStyle = this.fontStyle == -1?(byte)1:(byte)4;
            }
        }
    }

    /**
     * Vertical counterpart of scrollLeft with colorIndex as the cursor row; in turnMode 0 the view
     * scrolls once the cursor is above viewY + 3, keeping a three-row margin.
     */
    private void scrollUp() {
        if((GameData.activeSession.turnMode == 0 || GameData.dataStore.viewY > 0) && this.colorIndex > 0) {
            --this.colorIndex;
            if(this.colorIndex < GameData.dataStore.viewY + 3 && GameData.dataStore.viewY > 0 || GameData.activeSession.turnMode != 0) {
                --GameData.dataStore.viewY;
                int i = 0;

                // Each of the 11 columns moves down one row, copied from the bottom up, and row 0
                // is then reset to -1.
                while(i < 11) {
                    int j = GameCanvas.rowCount + 2 - 1;

                    while(j > 0) {
                        GameData.activeSession.scrollCache[j][i] = GameData.activeSession.scrollCache[j - 1][i];
                        --j;
                    }

                    ++i;
                }

                i = 0;

                while(i < 11) {
                    GameData.activeSession.scrollCache[0][i] = -1;
                    ++i;
                }

                i = 0;

                // armyTable row 3 moves with the cache rows; a value reaching rowCount + 2 is past
                // the last cached row and the slot is freed.
                while(i < 50) {
                    if(GameData.activeSession.armyTable[1][i] != -1) {
                        GameData.activeSession.armyTable[3][i] = (byte)(GameData.activeSession.armyTable[3][i] + 1);
                        if(GameData.activeSession.armyTable[3][i] >= GameCanvas.rowCount + 2) {
                            GameData.activeSession.armyTable[6][i] = -1;
                            GameData.activeSession.armyTable[1][i] = -1;
                        }
                    }

                    ++i;
                }

                this.fontStyle = this.fontStyle == -1?(byte)2:(byte)4;
            }
        }
    }

    /**
     * The lower bound uses the footprint height; the view, viewHeight rows tall, scrolls when the
     * footprint's bottom row reaches viewY + viewHeight - 2, while viewY + viewHeight is still
     * below mapHeight.
     */
    private void scrollDown() {
        if((GameData.activeSession.turnMode == 0 || GameData.dataStore.viewY + GameData.dataStore.viewHeight < GameData.dataStore.mapHeight) && this.colorIndex + (this.hoverIndex >= 0?GameData.activeSession.unitDims[19][this.hoverIndex] - 1:0) < GameData.dataStore.mapHeight - 1) {
            ++this.colorIndex;
            if(this.colorIndex + (this.hoverIndex >= 0?GameData.activeSession.unitDims[19][this.hoverIndex] - 1:0) >= GameData.dataStore.viewY + GameData.dataStore.viewHeight - 2 && GameData.dataStore.viewY + GameData.dataStore.viewHeight < GameData.dataStore.mapHeight || GameData.activeSession.turnMode != 0) {
                ++GameData.dataStore.viewY;
                int i = 0;

                while(i < 11) {
                    int j = 0;

                    // Row j takes row j + 1 for rows 0 to rowCount; the last row, rowCount + 1, is
                    // then reset to -1.
                    while(j < GameCanvas.rowCount + 2 - 1) {
                        GameData.activeSession.scrollCache[j][i] = GameData.activeSession.scrollCache[j + 1][i];
                        ++j;
                    }

                    ++i;
                }

                i = 0;

                while(i < 11) {
                    GameData.activeSession.scrollCache[GameCanvas.rowCount + 2 - 1][i] = -1;
                    ++i;
                }

                i = 0;

                while(i < 50) {
                    if(GameData.activeSession.armyTable[1][i] != -1) {
                        GameData.activeSession.armyTable[3][i] = (byte)(GameData.activeSession.armyTable[3][i] - 1);
                        if(GameData.activeSession.armyTable[3][i] < 0) {
                            GameData.activeSession.armyTable[6][i] = -1;
                            GameData.activeSession.armyTable[1][i] = -1;
                        }
                    }

                    ++i;
                }

                this.fontStyle = this.fontStyle == -1?(byte)3:(byte)4;
            }
        }
    }

    // The step grows while the key is held
    private void updateStepSize() {
        // The first call gives 1; later calls raise it to 2 or 5 only when moveMode is 4 or 8, and
        // otherwise leave it as it was.
        if(this.mapOffsetX2 == 0) {
            this.mapOffsetX2 = 1;
        } else if(GameData.activeSession.moveMode == 4) {
            this.mapOffsetX2 = 2;
        } else if(GameData.activeSession.moveMode == 8) {
            this.mapOffsetX2 = 5;
        }

    }

    // Handles the pending menu command
    private void handleCommand() {
        // Nothing runs while moveMode is 1 or 2. Paired codes share a case: 2/14 and 8/18 move
        // offsetY and a stat, 4/15 and 6/17 step argValue, 5/16 and 11/12 select or confirm, 10/13
        // cancel.
        if(GameData.activeSession.moveMode < 1 || GameData.activeSession.moveMode > 2) {
            switch(GameData.activeSession.pendingTarget) {
            case 0:
                if(this.selectedSlot == 136 || this.selectedSlot == 137 || this.selectedSlot == 138) {
                    this.chooseAction();
                }

                GameData.activeSession.pendingTarget = -1;
                break;
            case 1:
                // In slot 136 the entity in menuState becomes pending in footprintH, so the next
                // confirmAction2 places it at the cursor.
                if(this.selectedSlot == 136) {
                    this.footprintH = this.menuState;
                    GameData.activeSession.pendingTarget = -1;
                    if(GameData.activeSession.tutorialMode) {
                        this.endX = 271;
                        this.moveDirection = 0;
                    }

                    this.selectedSlot = -1;
                } else if(this.selectedSlot == 151) {
                    // effectValues at effectIndex[78] + pendingTarget is a 1-based entry: a value
                    // of 3 sets argValue to 2. Values above healthMax leave everything unchanged.
                    if(this.selectedSlot == 151 && GameData.activeSession.effectValues[GameData.activeSession.effectIndex[78] + GameData.activeSession.pendingTarget] <= this.healthMax) {
                        this.argValue = GameData.activeSession.effectValues[GameData.activeSession.effectIndex[78] + GameData.activeSession.pendingTarget] - 1;
                        this.applyTargetMarks();
                        this.selectedSlot = -1;
                    }

                    GameData.activeSession.pendingTarget = -1;
                } else {
                    GameData.activeSession.pendingTarget = -1;
                }
                break;
            case 2:
            case 14:
                // offsetY moves unless the profile reports the top limit.
                if(!GameData.playerProfile.atTopLimit) {
                    --GameData.playerProfile.offsetY;
                }

                // In slot 136 the stat at statBuffer[argValue] grows by the step size, passed
                // through BattleSimulator.clamp with bounds 0 and 50; the guard skips stats
                // already at 50.
                if(this.selectedSlot == 136 && GameData.statBuffer[this.argValue] < 50) {
                    this.updateStepSize();
                    GameData.statBuffer[this.argValue] = (byte)BattleSimulator.clamp(GameData.statBuffer[this.argValue] + this.mapOffsetX2, 0, 50);
                }

                GameData.checksumBuffer[12] = 0;
                break;
            case 3:
                // From slots 136 to 138 this enters slot 141, keeping the old slot in actionCost.
                // waitingForInput then blocks the argValue stepping and the select and confirm of
                // codes 5 and 16.
                if(this.selectedSlot == 136 || this.selectedSlot == 137 || this.selectedSlot == 138) {
                    this.actionFlagA = true;
                    this.actionId = -1;
                    this.actionCost = this.selectedSlot;
                    this.selectedSlot = 141;
                    this.pathStart = 73;
                    this.savedOpcode = -1;
                    this.waitingForInput = true;
                    this.isVisible = true;
                    GameData.activeSession.pendingTarget = -1;
                    break;
                }

                if(this.selectedSlot == 151 && GameData.activeSession.effectValues[GameData.activeSession.effectIndex[78] + GameData.activeSession.pendingTarget] <= this.healthMax) {
                    this.argValue = GameData.activeSession.effectValues[GameData.activeSession.effectIndex[78] + GameData.activeSession.pendingTarget] - 1;
                    this.applyTargetMarks();
                    this.selectedSlot = -1;
                }

                GameData.activeSession.pendingTarget = -1;
                break;
            case 4:
            case 15:
                if(GameCanvas.reducedSet) {
                    this.mapLoaded = true;
                }

                if(this.selectedSlot == 138) {
                    // Slot 138 steps through buildMenuItems with direction -1, only when
                    // entityData at 6868 minus menuState is negative and the call returns 0 or
                    // more; the call is made once to test and again to assign.
                    if(GameData.activeSession.entityData[-this.menuState + 6868] < 0 && buildMenuItems(this.argValue, -1) >= 0) {
                        this.argValue = buildMenuItems(this.argValue, -1);
                        this.isVisible = true;
                    }
                } else if(!this.waitingForInput && this.selectedSlot != 141 && this.argValue > 0) {
                    // Other slots step argValue down to no less than 0, unless waiting for input
                    // or in slot 141.
                    --this.argValue;
                }

                GameData.checksumBuffer[10] = 0;
                break;
            case 5:
            case 16:
                if(!this.waitingForInput) {
                    if(this.selectedSlot == 151) {
                        this.applyTargetMarks();
                    }

                    // selectTarget is tried first, then confirmAction; only if both return false
                    // is the action cancelled and the command cleared. Otherwise pendingTarget
                    // stays set.
                    if(!this.selectTarget() && !this.confirmAction()) {
                        cancelAction();
                        GameData.activeSession.pendingTarget = -1;
                    }
                }
                break;
            case 6:
            case 17:
                if(GameCanvas.reducedSet) {
                    this.mapLoaded = true;
                }

                if(this.selectedSlot == 138) {
                    if(GameData.activeSession.entityData[-this.menuState + 6868] < 0 && buildMenuItems(this.argValue, 1) >= 0) {
                        this.argValue = buildMenuItems(this.argValue, 1);
                        this.isVisible = true;
                    }
                } else if(!this.waitingForInput && this.selectedSlot != 141 && this.argValue < this.healthMax - 1) {
                    // The upper bound is healthMax - 1, matching the 1-based entries read in cases
                    // 1, 3, 7 and 9.
                    ++this.argValue;
                }

                GameData.checksumBuffer[11] = 0;
                break;
            case 7:
            case 9:
                if(this.selectedSlot == 151 && GameData.activeSession.effectValues[GameData.activeSession.effectIndex[78] + GameData.activeSession.pendingTarget] <= this.healthMax) {
                    this.argValue = GameData.activeSession.effectValues[GameData.activeSession.effectIndex[78] + GameData.activeSession.pendingTarget] - 1;
                    this.applyTargetMarks();
                    this.selectedSlot = -1;
                }

                GameData.activeSession.pendingTarget = -1;
                break;
            case 8:
            case 18:
                if(!GameData.playerProfile.atBottomLimit) {
                    ++GameData.playerProfile.offsetY;
                }

                // Mirrors case 2: offsetY grows unless at the bottom limit and the stat shrinks by
                // the step size, only when above 0.
                if(this.selectedSlot == 136 && GameData.statBuffer[this.argValue] > 0) {
                    this.updateStepSize();
                    GameData.statBuffer[this.argValue] = (byte)BattleSimulator.clamp(GameData.statBuffer[this.argValue] - this.mapOffsetX2, 0, 50);
                }

                GameData.checksumBuffer[13] = 0;
                break;
            case 10:
            case 13:
                cancelAction();
                GameData.activeSession.pendingTarget = -1;
                break;
            case 11:
            case 12:
                // Same as codes 5 and 16, but without the waitingForInput guard or the slot 151
                // marks.
                if(!this.selectTarget() && !this.confirmAction()) {
                    cancelAction();
                    GameData.activeSession.pendingTarget = -1;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Draws one cell on the given pass. The category flags can overlap; the draw chooses highlight
     * first, then unit, special entity and sprite, in that order.
     */
    private void processCell(int col, int row, int pass) {
        // Is there a unit occupying this tile?
        int isUnit = -GameData.activeSession.tileKind[row][col] >= 1 && -GameData.activeSession.tileKind[row][col] <= 100 || GameData.glyphBitmaps[row][col] >= 0 && GameData.glyphBitmaps[row][col] < 121?1:0;
        // Is this a special entity (id 1001-1200 or map char 127)?
        int isSpecial = GameData.activeSession.tileKind[row][col] >= 1001 && GameData.activeSession.tileKind[row][col] <= 1200 || GameData.glyphBitmaps[row][col] == 127?1:0;
        // Is this a character sprite (id >= 128)?
        int isNpc = GameData.activeSession.tileKind[row][col] >= 128?1:0;
        // Is this a highlighted tile (ids 121-123)?
        int isEffect = GameData.activeSession.tileKind[row][col] >= 121 && GameData.activeSession.tileKind[row][col] <= 123 || GameData.glyphBitmaps[row][col] >= 121 && GameData.glyphBitmaps[row][col] <= 123?1:0;
        // Extract the sprite/unit ID for later rendering
        int spriteId = -1;
        if(isUnit != 0) {
            // A glyph value loses its origin marker through % 50 (53 and 103 both give 3);
            // otherwise tileKind holds a negated entity index and the id is read from entityData
            // at that index plus 5656.
            spriteId = GameData.glyphBitmaps[row][col] >= 0?GameData.glyphBitmaps[row][col] % 50:GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 5656];
        } else if(isSpecial != 0) {
            // Special ids map to 15 or 16 by which half of each block of 100 they fall in: 1001 to
            // 1050 give 15, 1051 to 1100 give 16, 1101 to 1150 give 15 again.
            spriteId = (GameData.activeSession.tileKind[row][col] - 1001) % 100 / 50 + 15;
        } else if(isNpc != 0 && GameData.activeSession.tileKind[row][col] - 128 >= GameData.allianceTable[14]) {
            // Only sprites at or above allianceTable[14], counted from 128, get an id here; lower
            // ones keep -1 and are drawn only on pass 1.
            spriteId = GameData.playerTable[GameData.activeSession.tileKind[row][col] - 128];
        }

        // Check if this is a fog-of-war tile
        int isFogOfWar = 0;
        // tileBits[player][0] is a bitset with 32 columns per int: column col is bit col & 31 of
        // word col >> 5 in that row, e.g. column 37 is bit 5 of word 1. A clear bit on pass 1
        // marks the cell hidden.
        if(pass == 1 && (GameData.activeSession.tileBits[GameData.activeSession.currentPlayer][0][col >> 5][row] >> (col & 31) & 1) == 0) {
            isFogOfWar = 1;
        }

        // Only draw if within the visible viewport (with 1-tile margin)
        if(col >= GameData.dataStore.viewX - 1 && row >= GameData.dataStore.viewY - 1 && row < GameData.dataStore.viewY + GameData.dataStore.viewHeight + 1 || spriteId >= 0 && col >= GameData.dataStore.viewX - GameData.activeSession.unitDims[18][spriteId] && row > GameData.dataStore.viewY - GameData.activeSession.unitDims[19][spriteId]) {
            // Cells reaching here are near the view, or hold a unit whose footprint may reach into
            // it (col at least viewX - width, row above viewY - height). A hidden cell is dropped
            // unless it holds a unit or sprite that is not special.
            if(isFogOfWar != 0) {
                if(spriteId < 0 || isSpecial != 0) {
                    return;
                }

                // Draw a fogged multi-tile unit only if some part of it is visible
                for(int dx = 0; dx < GameData.activeSession.unitDims[18][spriteId] && isFogOfWar != 0; ++dx) {
                    // The loops run only while the flag is set, so the scan stops at the first
                    // visible footprint cell. dy starts one row above (pass is always 1 here)
                    // except on row 0, where that would index row -1.
                    for(int dy = row > 0 ? -pass : 0; dy < GameData.activeSession.unitDims[19][spriteId] && isFogOfWar != 0; ++dy) {
                        if((GameData.activeSession.tileBits[GameData.activeSession.currentPlayer][0][col + dx >> 5][row + dy] >> (col + dx & 31) & 1) == 0) {
                            isFogOfWar = 1;
                        } else {
                            isFogOfWar = 0;
                        }
                    }
                }

                if(isFogOfWar != 0) {
                    return;
                }
            }

            // Draw highlighted tiles
            if(isEffect != 0) {
                // Highlights are drawn only when currentPlayer is 1.
                if(GameData.activeSession.currentPlayer == 1) {
                    int effectId = GameData.glyphBitmaps[row][col] >= 0?(short)GameData.glyphBitmaps[row][col]:GameData.activeSession.tileKind[row][col];
                    // Screen position is 30 pixels per column and 20 per row from the view origin:
                    // column viewX + 2, row viewY + 1 draws at 60, 20.
                    effectId += 1437;
                    // Draw the highlighted tile sprite (1437-1439)
                    this.drawSprites(effectId - 121, (col - GameData.dataStore.viewX) * 30, (row - GameData.dataStore.viewY) * 20);
                }
            } else if(isUnit != 0) {
                // Draw units
                if((GameData.activeSession.tileBits[GameData.activeSession.currentPlayer][1][col >> 5][row] >> (col & 31) & 1) != 0 && GameData.glyphBitmaps[row][col] < 0) {
                    // An entity cell marked in bitset 1 draws the entity once, at its stored
                    // position (entityData 6363 and 6464) offset by unitHealth and unitSpeed,
                    // unless offset 6060 already has bit value 2. On pass 0 the stored cell itself
                    // is left to processUnit below. Bit 2 is then set, so any later cell of the
                    // same entity sees it as drawn.
                    if((GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6060] & 2) == 0 && (GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6363] != col || GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6464] != row || pass != 0)) {
                        this.lastAction = 0;
                        this.applyUnitEffects(spriteId, (GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6363] - GameData.dataStore.viewX) * 30 - this.unitHealth, (GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6464] - GameData.dataStore.viewY) * 20 - this.unitSpeed, 0, -GameData.activeSession.tileKind[row][col]);
                        this.lastAction = (byte) pass;
                    }

                    GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6060] = (byte)(GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6060] | 2);
                }

                // processUnit runs for placement origin cells (glyph 50 and up) and for the stored
                // position of an entity already flagged.
                if(GameData.glyphBitmaps[row][col] >= 50 || GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6363] == col && GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6464] == row && (GameData.activeSession.entityData[-GameData.activeSession.tileKind[row][col] + 6060] & 2) != 0) {
                    this.processUnit(col, row, pass, spriteId);
                }
            } else if(isSpecial != 0) {
                // Draw special entities
                this.applyUnitEffects(GameData.glyphBitmaps[row][col] >= 0?(int)GameData.portBytes[GameData.activeSession.currentPlayer]:GameData.portBytes[GameData.activeSession.tileKind[row][col] / 1101] + (GameData.activeSession.tileKind[row][col] - 1001) % 100 / 20, (col - GameData.dataStore.viewX) * 30, (row - GameData.dataStore.viewY) * 20, pass, 0);
            } else if(isNpc != 0) {
                // Sprites below the table limit are drawn only on the second pass
                if(GameData.activeSession.tileKind[row][col] - 128 < GameData.allianceTable[14]) {
                    // Pass 0 draws nothing for these low sprite ids; pass 1 draws the playerTable
                    // image directly, while higher ids go through applyUnitEffects with the pass.
                    if(pass == 1) {
                        this.drawSprites(GameData.playerTable[GameData.activeSession.tileKind[row][col] - 128], (col - GameData.dataStore.viewX) * 30, (row - GameData.dataStore.viewY) * 20);
                    }
                } else {
                    this.applyUnitEffects(GameData.playerTable[GameData.activeSession.tileKind[row][col] - 128], (col - GameData.dataStore.viewX) * 30, (row - GameData.dataStore.viewY) * 20, pass, 0);
                }
            }

        }
    }


}
