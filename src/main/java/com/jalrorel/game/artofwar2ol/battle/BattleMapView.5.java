/*
 * Scrolls the battle map, turns pending input commands into cursor and value changes, and draws
 * each map cell, all through the shared static GameState tables and fields inherited from
 * BattleController. scrollMap moves a row counter down the map and, when it nears the bottom of
 * the view, scrolls the view one row, shifts the scrollTiles buffer up and counts down the entries
 * in unitTable. handleInput switches on GameState.battle.pendingCommand and uses labeled blocks to
 * send several codes to shared tails, clearing the command when it is used. drawCell sorts a cell,
 * by cellCodes and overlayTiles, into effect, unit, fortress or sprite and draws it for the given
 * pass; unit anchor cells go on to drawCellUnit, which adds bars, icons, labels and selection
 * corners on pass 1. Units appear in cellCodes as negated numbers (-1..-100), and their fields are
 * read from unitData at fixed bases such as 5454, 6060, 6363 or 6868 plus that number.
 */
package com.jalrorel.game.artofwar2ol.battle;

/**
 * The methods read and write BattleController fields such as occupant, actionParam, mapWidth and
 * isPaused directly, and draw with its helpers drawSprites, drawMapObject, drawSprite and
 * placeUnit.
 */
public final class BattleMapView extends BattleController {
    /**
     * Step size that advancePhase sets and handleInput adds to or subtracts from
     * GameState.actionValues.
     */
    int viewX;
    int viewY;

    /**
     * Moves aiPhase down one row and, when the object it tracks nears the bottom of the view,
     * scrolls the view by one row. The object's height is taken from tableData[19] for checkByte.
     */
    private void scrollMap() {
        // The extra term is the tracked object's height minus one, so the test is on its bottom
        // row. Movement stops once that row reaches mapRows - 1. In mode 0 aiPhase may keep moving
        // after the map can no longer scroll; in any other mode the map must still be able to
        // scroll.
        if ((GameState.battle.mode == 0 || GameState.map.scrollY + GameState.map.viewRows < GameState.map.mapRows)
                && aiPhase + (checkByte >= 0 ? GameState.battle.tableData[19][checkByte] - 1 : 0) < GameState.map.mapRows - 1) {
            aiPhase++;
            // Scrolls when the bottom row comes within two rows of the view's lower edge, for
            // example aiPhase 6 with a height of 3 gives 8, which is at least 0 + 10 - 2 for
            // scrollY 0 and viewRows 10. In any mode other than 0 it scrolls on every step. The
            // outer test already makes sure scrollY + viewRows stays at or below mapRows.
            if (aiPhase + (checkByte >= 0 ? GameState.battle.tableData[19][checkByte] - 1 : 0) >= GameState.map.scrollY + GameState.map.viewRows - 2
                    && GameState.map.scrollY + GameState.map.viewRows < GameState.map.mapRows
                    || GameState.battle.mode != 0) {
                GameState.map.scrollY++;
                // Shifts every one of the 11 columns up by one row. Rows run from 0 to
                // visibleRows, each copying row + 1, so scrollTiles needs visibleRows + 2 rows.
                for (int col = 0; col < 11; col++) {
                    for (int row = 0; row < GameScreen.visibleRows + 2 - 1; row++) {
                        GameState.battle.scrollTiles[row][col] = GameState.battle.scrollTiles[row + 1][col];
                    }
                }
                // The new bottom row has no tile data yet, so it is marked -1.
                for (int col = 0; col < 11; col++) {
                    GameState.battle.scrollTiles[GameScreen.visibleRows + 2 - 1][col] = -1;
                }
                // Each active entry (row 1 not -1) of the 50 slots loses one from row 3 per
                // scrolled row. When row 3 drops below zero, rows 1 and 6 are set to -1, which
                // also marks the slot inactive for later scrolls.
                for (int u = 0; u < 50; u++) {
                    if (GameState.battle.unitTable[1][u] != -1) {
                        GameState.battle.unitTable[3][u]--;
                        if (GameState.battle.unitTable[3][u] < 0) {
                            byte[] unitState = GameState.battle.unitTable[1];
                            GameState.battle.unitTable[6][u] = -1;
                            unitState[u] = -1;
                        }
                    }
                }
                // moveTimer becomes 3 if it was -1, and 4 for any other value.
                moveTimer = moveTimer == -1 ? (byte) 3 : (byte) 4;
            }
        }
    }

    /**
     * Picks the step for repeated value changes. The first call after viewX is 0 always gives 1.
     * After that it becomes 2 in menuMode 4 or 5 in menuMode 8, and otherwise keeps its current
     * value.
     */
    private void advancePhase() {
        if (viewX == 0) {
            viewX = 1;
        } else if (GameState.battle.menuMode == 4) {
            viewX = 2;
        } else if (GameState.battle.menuMode == 8) {
            viewX = 5;
        }
    }

    /**
     * Handles one pending command code. Codes come in pairs (2/14, 4/15, 5/16, 6/17, 8/18) that
     * behave the same. "break inner" goes to the targeting setup after the inner block, "break
     * outer" goes to the tile-choice step at the end, and a plain "break" goes to the
     * updateMoveTarget/confirmSelection step after the switch.
     */
    private void handleInput() {
        // In menuMode 1 and 2 the command is left untouched and nothing happens.
        if (GameState.battle.menuMode < 1 || GameState.battle.menuMode > 2) {
            outer: {
                inner: {
                    // Arrow cases (2, 4, 6, 8 and their pairs) and unknown codes return without
                    // clearing pendingCommand. Every other path sets it to -1.
                    switch (GameState.battle.pendingCommand) {
                        case 0:
                            // Only occupants 136, 137 and 138 start targeting; any other occupant
                            // just drops the command.
                            if (occupant == 136 || occupant == 137 || occupant == 138) {
                                startTargeting();
                            }
                            GameState.battle.pendingCommand = -1;
                            return;
                        case 1:
                            // For occupant 136 the selected cell code in mapWidth is copied to
                            // factionCodeB and the occupant is released. In auto mode nameLength
                            // and nameBytesB are also reset.
                            if (occupant == 136) {
                                factionCodeB = mapWidth;
                                GameState.battle.pendingCommand = -1;
                                if (GameState.battle.autoFlag) {
                                    nameLength = 271;
                                    nameBytesB = 0;
                                }
                                occupant = -1;
                                return;
                            }
                            if (occupant != 151) {
                                GameState.battle.pendingCommand = -1;
                                return;
                            }
                            // Only occupant 151 reaches here. It is not in 136..138, so control
                            // falls through to the tile-choice step at the end.
                            break inner;
                        case 2:
                        case 14:
                            if (!GameState.menu.scrollUpBlocked) {
                                GameState.menu.scrollIndex--;
                            }
                            // Raises the current entry of actionValues by the advancePhase step,
                            // clamped to 0..50. Nothing happens once the entry is already 50.
                            if (occupant == 136 && GameState.actionValues[actionParam] < 50) {
                                advancePhase();
                                GameState.actionValues[actionParam] = (byte) AbstractGraphics.clamp(GameState.actionValues[actionParam] + viewX, 0, 50);
                            }
                            // Each direction resets its own effect timer slot: 12 up, 10 left, 11
                            // right, 13 down.
                            GameState.effectTimers[12] = 0;
                            return;
                        case 3:
                            break inner;
                        case 4:
                        case 15:
                            if (GameScreen.quickAim) {
                                actionChanged = true;
                            }
                            // With occupant 138 the left step is done by
                            // buildRequestParams(actionParam, -1). It is applied only when the
                            // selected unit's 6868 field is negative and the call gives a value of
                            // zero or more. That call is made twice: once to test and once to
                            // assign.
                            if (occupant == 138) {
                                if (GameState.battle.unitData[-mapWidth + 6868] < 0 && buildRequestParams(actionParam, -1) >= 0) {
                                    actionParam = buildRequestParams(actionParam, -1);
                                    frameDirty = true;
                                }
                            } else if (!isPaused && occupant != 141 && actionParam > 0) {
                                actionParam--;
                            }
                            GameState.effectTimers[10] = 0;
                            return;
                        case 5:
                        case 16:
                            // When paused the command is kept and nothing happens. When not
                            // paused, control goes on to the confirm step, refreshing tile marks
                            // first for occupant 151.
                            if (!isPaused) {
                                if (occupant == 151) {
                                    updateTileMarks();
                                }
                                break;
                            }
                            return;
                        case 6:
                        case 17:
                            if (GameScreen.quickAim) {
                                actionChanged = true;
                            }
                            if (occupant == 138) {
                                if (GameState.battle.unitData[-mapWidth + 6868] < 0 && buildRequestParams(actionParam, 1) >= 0) {
                                    actionParam = buildRequestParams(actionParam, 1);
                                    frameDirty = true;
                                }
                            } else if (!isPaused && occupant != 141 && actionParam < maxTiles - 1) {
                                actionParam++;
                            }
                            GameState.effectTimers[11] = 0;
                            return;
                        case 7:
                        case 9:
                            break outer;
                        case 8:
                        case 18:
                            if (!GameState.menu.scrollDownBlocked) {
                                GameState.menu.scrollIndex++;
                            }
                            // The mirror of the up case: lowers the entry by the step, clamped so
                            // it never goes below 0.
                            if (occupant == 136 && GameState.actionValues[actionParam] > 0) {
                                advancePhase();
                                GameState.actionValues[actionParam] = (byte) AbstractGraphics.clamp(GameState.actionValues[actionParam] - viewX, 0, 50);
                            }
                            GameState.effectTimers[13] = 0;
                            return;
                        // Ends the current action and drops the command.
                        case 10:
                        case 13:
                            endAction();
                            GameState.battle.pendingCommand = -1;
                            return;
                        case 11:
                        case 12:
                            break;
                        default:
                            return;
                    }
                    // If either call returns true the command stays pending and is handled again
                    // on the next call. Only when both return false is the action ended and the
                    // command cleared.
                    if (updateMoveTarget() || confirmSelection()) {
                        return;
                    }
                    endAction();
                    GameState.battle.pendingCommand = -1;
                    return;
                }
                // Enters targeting. The current occupant is saved in rallyY and replaced by 141,
                // which the left and right cases skip, and isPaused is set, which blocks cases 5
                // and 16. An occupant outside 136..138 falls through to the tile-choice step
                // instead.
                if (occupant == 136 || occupant == 137 || occupant == 138) {
                    isRanged = true;
                    actionId = -1;
                    rallyY = occupant;
                    occupant = 141;
                    captureCount = 73;
                    levelCount = -1;
                    isPaused = true;
                    frameDirty = true;
                    GameState.battle.pendingCommand = -1;
                    return;
                }
            }
            // For occupant 151, codeTable at offsetTable[78] plus the command code gives a 1-based
            // tile number. Values up to maxTiles become actionParam (for example 3 gives index 2),
            // and the occupant is released.
            if (occupant == 151 && GameState.battle.codeTable[GameState.battle.offsetTable[78] + GameState.battle.pendingCommand] <= maxTiles) {
                actionParam = GameState.battle.codeTable[GameState.battle.offsetTable[78] + GameState.battle.pendingCommand] - 1;
                updateTileMarks();
                occupant = -1;
            }
            GameState.battle.pendingCommand = -1;
        }
    }

    /**
     * Draws one map cell for the given pass (0 or 1). Cells in the fog of visibility layer 0 are
     * skipped on pass 1, and units are drawn once at their anchor cell.
     */
    private void drawCell(int cellX, int cellY, int pass) {
        int isUnit;
        // A cell counts as a unit when it holds a unit number -1..-100, or when an overlay value
        // 0..120 covers it.
        if (-GameState.battle.cellCodes[cellY][cellX] >= 1 && -GameState.battle.cellCodes[cellY][cellX] <= 100
                || GameState.overlayTiles[cellY][cellX] >= 0 && GameState.overlayTiles[cellY][cellX] < 121) {
            isUnit = 1;
        } else {
            isUnit = 0;
        }
        int isFortress;
        // Fortress codes 1001..1200 are also 128 or more, so isSprite is set for them too. The
        // else-if chains below check fortress first, so they are never drawn as plain sprites.
        if (GameState.battle.cellCodes[cellY][cellX] >= 1001 && GameState.battle.cellCodes[cellY][cellX] <= 1200
                || GameState.overlayTiles[cellY][cellX] == 127) {
            isFortress = 1;
        } else {
            isFortress = 0;
        }
        int isSprite;
        if (GameState.battle.cellCodes[cellY][cellX] >= 128) {
            isSprite = 1;
        } else {
            isSprite = 0;
        }
        // Codes or overlays 121..123 mark an effect cell.
        int isEffect = GameState.battle.cellCodes[cellY][cellX] >= 121 && GameState.battle.cellCodes[cellY][cellX] <= 123
                || GameState.overlayTiles[cellY][cellX] >= 121 && GameState.overlayTiles[cellY][cellX] <= 123 ? 1 : 0;
        int spriteId;
        // Overlay units use overlay % 50 as their type (for example 73 gives 23). Units on the map
        // read their type from unitData at 5656 plus the unit number.
        if (isUnit != 0) {
            if (GameState.overlayTiles[cellY][cellX] >= 0) {
                spriteId = GameState.overlayTiles[cellY][cellX] % 50;
            } else {
                spriteId = GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 5656];
            }
        } else if (isFortress != 0) {
            // Gives 15 for codes 1001..1050 and 1101..1150, and 16 for 1051..1100 and 1151..1200.
            // For example 1075 gives 74 / 50 + 15 = 16.
            spriteId = (GameState.battle.cellCodes[cellY][cellX] - 1001) % 100 / 50 + 15;
        } else if (isSprite != 0 && GameState.battle.cellCodes[cellY][cellX] - 128 >= GameState.thresholds[14]) {
            spriteId = GameState.spriteIds[GameState.battle.cellCodes[cellY][cellX] - 128];
        } else {
            spriteId = -1;
        }
        int isFree;
        // Visibility is packed 32 columns to an int: cellX >> 5 picks the word and cellX & 31 the
        // bit. For example column 37 is bit 5 of word 1. A clear bit in layer 0 on pass 1 makes
        // the cell a candidate for skipping.
        if (pass == 1 && (GameState.battle.visibilityBits[GameState.battle.currentSide][0][cellX >> 5][cellY] >> (cellX & 0x1f) & 1) == 0) {
            isFree = 1;
        } else {
            isFree = 0;
        }
        // Cells are drawn when they lie in the view with a one-cell margin at the top, bottom and
        // left (no right-edge test). A typed object may also draw from outside the view when its
        // width and height from tableData[18] and [19] reach into it.
        if (cellX >= GameState.map.scrollX - 1 && cellY >= GameState.map.scrollY - 1 && cellY < GameState.map.scrollY + GameState.map.viewRows + 1
                || spriteId >= 0 && cellX >= GameState.map.scrollX - GameState.battle.tableData[18][spriteId]
                && cellY > GameState.map.scrollY - GameState.battle.tableData[19][spriteId]) {
            // A hidden cell is skipped unless it anchors a typed, non-fortress object with at
            // least one set layer-0 bit under its footprint.
            if (isFree != 0) {
                if (spriteId < 0 || isFortress != 0) {
                    return;
                }
                for (int dx = 0; dx < GameState.battle.tableData[18][spriteId] && isFree != 0; dx++) {
                    // On pass 1 the scan starts one row above the cell (dy = -1) unless the cell
                    // is on row 0. The loops stop at the first set bit, which clears isFree and
                    // lets the object draw.
                    for (int dy = cellY > 0 ? -pass : 0; dy < GameState.battle.tableData[19][spriteId] && isFree != 0; dy++) {
                        if ((GameState.battle.visibilityBits[GameState.battle.currentSide][0][cellX + dx >> 5][cellY + dy] >> (cellX + dx & 0x1f) & 1) == 0) {
                            isFree = 1;
                        } else {
                            isFree = 0;
                        }
                    }
                }
                if (isFree != 0) {
                    return;
                }
            }
            if (isEffect != 0) {
                // Effects are drawn only while side 1 is current.
                if (GameState.battle.currentSide == 1) {
                    int effectId;
                    if (GameState.overlayTiles[cellY][cellX] >= 0) {
                        effectId = (short) GameState.overlayTiles[cellY][cellX];
                    } else {
                        effectId = GameState.battle.cellCodes[cellY][cellX];
                    }
                    // Codes 121..123 map to sprites 1437..1439 (code + 1437 - 121).
                    effectId += 1437;
                    drawSprites(effectId - 121, (cellX - GameState.map.scrollX) * 30, (cellY - GameState.map.scrollY) * 20);
                }
            } else if (isUnit != 0) {
                // Unit bodies are drawn only where visibility layer 1 is set, and only for real
                // units, not overlays.
                if ((GameState.battle.visibilityBits[GameState.battle.currentSide][1][cellX >> 5][cellY] >> (cellX & 0x1f) & 1) != 0
                        && GameState.overlayTiles[cellY][cellX] < 0) {
                    // Bit 2 of the unit's 6060 flags marks it as already drawn. The body is drawn
                    // from a non-anchor cell, or from the anchor on pass 1, at the unit's own
                    // position from fields 6363/6464, shifted by dataE and forestCount.
                    if ((GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6060] & 2) == 0
                            && (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] != cellX
                            || GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] != cellY || pass != 0)) {
                        // observerFlag is forced to 0 for this draw and then set to the pass
                        // number, which drawCellUnit later uses to pick a label.
                        observerFlag = 0;
                        drawMapObject(spriteId,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] - GameState.map.scrollX) * 30 - dataE,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] - GameState.map.scrollY) * 20 - forestCount,
                                0, -GameState.battle.cellCodes[cellY][cellX]);
                        observerFlag = (byte) pass;
                    }
                    // The flag is set even when the draw above was skipped, so later cells of the
                    // same unit do not draw it again.
                    GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6060] |= 2;
                }
                // Overlays of 50 or more always get the full unit overlay. A real unit gets it
                // only at its anchor cell and only after bit 2 is set.
                if (GameState.overlayTiles[cellY][cellX] >= 50
                        || GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] == cellX
                        && GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] == cellY
                        && (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6060] & 2) != 0) {
                    drawCellUnit(cellX, cellY, pass, spriteId);
                }
            } else if (isFortress != 0) {
                // Overlay fortresses use the current side's sprite. Otherwise code / 1101 picks
                // side 0 for 1001..1100 and side 1 for 1101..1200, plus a variant of (code - 1001)
                // % 100 / 20. For example 1145 gives sideSprites[1] + 2.
                drawMapObject(GameState.overlayTiles[cellY][cellX] >= 0 ? (int) GameState.sideSprites[GameState.battle.currentSide]
                        : GameState.sideSprites[GameState.battle.cellCodes[cellY][cellX] / 1101]
                        + (GameState.battle.cellCodes[cellY][cellX] - 1001) % 100 / 20, (cellX - GameState.map.scrollX) * 30,
                        (cellY - GameState.map.scrollY) * 20, pass, 0);
            } else if (isSprite != 0) {
                // Sprites below the threshold are drawn only on pass 1 with no footprint. The rest
                // go through drawMapObject with the pass.
                if (GameState.battle.cellCodes[cellY][cellX] - 128 < GameState.thresholds[14]) {
                    if (pass == 1) {
                        drawSprites(GameState.spriteIds[GameState.battle.cellCodes[cellY][cellX] - 128], (cellX - GameState.map.scrollX) * 30,
                                (cellY - GameState.map.scrollY) * 20);
                    }
                } else {
                    drawMapObject(GameState.spriteIds[GameState.battle.cellCodes[cellY][cellX] - 128], (cellX - GameState.map.scrollX) * 30,
                            (cellY - GameState.map.scrollY) * 20, pass, 0);
                }
            }
        }
    }

    /**
     * Draws a unit's body at the cell and, on pass 1, its strength bar, status icons, count label
     * and selection corners. Overlay units pass 0 as the unit number and use the current side.
     */
    private void drawCellUnit(int cellX, int cellY, int pass, int unitType) {
        drawMapObject(unitType, (cellX - GameState.map.scrollX) * 30, (cellY - GameState.map.scrollY) * 20, pass,
                GameState.overlayTiles[cellY][cellX] >= 0 ? 0 : -GameState.battle.cellCodes[cellY][cellX]);
        int owner;
        if (GameState.overlayTiles[cellY][cellX] >= 0) {
            owner = GameState.battle.currentSide;
        } else {
            // Units 1..50 belong to side 0 and 51..100 to side 1. For example unit 73 gives 72 /
            // 50 = 1.
            owner = (-GameState.battle.cellCodes[cellY][cellX] - 1) / 50;
        }
        // Real units are decorated only when the low byte of field 5454 plus one is more than 1,
        // which skips low bytes of 0 and 0xff.
        if (pass == 1 && (GameState.overlayTiles[cellY][cellX] >= 0
                || (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 5454] + 1 & 0xff) > 1)) {
            int drawn = 0;
            // Bar width grows by 10 pixels for each 35 points above 100 in the type's byte at
            // offsetTable[70]. For example 170 gives 70 / 35 * 10 + 30 = 50, and 100 gives 30.
            int barWidth = ((GameState.battle.codeTable[GameState.battle.offsetTable[70] + unitType] & 0xff) - 100) / 35 * 10 + 30;
            int barStep = GameState.battle.tableData[3][1479] & 0xff;
            // The strength bar is shown for overlays, for the currently selected unit of the
            // current side (mapWidth holds its cell code), or when flag bit 1 is set.
            if (GameState.overlayTiles[cellY][cellX] >= 0 || mapWidth == GameState.battle.cellCodes[cellY][cellX] && owner == GameState.battle.currentSide
                    || (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6060] & 1) != 0) {
                int power = GameState.battle.codeTable[GameState.battle.offsetTable[70] + unitType] & 0xff;
                if (GameState.overlayTiles[cellY][cellX] >= 0 || (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6060] & 1) != 0) {
                    // The divisor is scaled by the owner's stat 3 and global bonus 2, then by 20
                    // plus the level table entry 13 once the side reaches levelThreshold. For
                    // example 170 with stat 50 and bonus 100 gives 17000 / 150 = 113, times 20 is
                    // 2260, divided by 20 is 113.
                    int amount = power * 100 / (GameState.sideStats[owner][3] * GameState.globalBonus[2] / 100 + 100) * 20;
                    int divisor;
                    if (GameState.sideLevels[owner] >= GameState.battle.levelThreshold) {
                        divisor = GameState.sideTables[owner][13];
                    } else {
                        divisor = 0;
                    }
                    divisor += 20;
                    power = amount / divisor;
                }
                // Type icon, centered over the footprint (width * 15) and raised 60 pixels. Icons
                // 1863 and up follow the same 35-point bands as the bar width.
                drawSprites(((GameState.battle.codeTable[GameState.battle.offsetTable[70] + unitType] & 0xff) - 100) / 35 + 1863,
                        (cellX - GameState.map.scrollX) * 30 + GameState.battle.tableData[18][unitType] * 15 - 90,
                        (cellY - GameState.map.scrollY) * 20 - 60);
                // Real units without flag 1 shift the bar sprite down from 1479 by three times the
                // byte-to-power ratio. For example 40 of 170 gives 39 * 3 / 170 = 0, so 1479. All
                // others use 1481.
                barSpriteId = GameState.overlayTiles[cellY][cellX] < 0 && (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6060] & 1) == 0
                        ? 1479 - ((GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 5454] & 0xff) - 1) * 3 / power : 1481;
                // Bar length in pixels is the current value's share of power scaled to barWidth.
                // Overlays use a tenth of the type byte as their value.
                int amount = (GameState.overlayTiles[cellY][cellX] >= 0
                        ? (GameState.battle.codeTable[GameState.battle.offsetTable[70] + unitType] & 0xff) / 10
                        : GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 5454] & 0xff) * barWidth / power;
                barClipWidth = barStep;
                // Draws whole segments of barStep pixels, then one last segment clipped to the
                // remainder. For example 50 pixels with step 8 gives 6 full segments and a 2-pixel
                // tail.
                for (; drawn < amount / barStep; drawn++) {
                    drawSprite(barSpriteId, barX + barClipWidth * drawn, barY);
                }
                barClipWidth = amount % barStep;
                drawSprite(barSpriteId, drawn * barStep + barX, barY);
            }
            // Real units whose 7171 field is 0, or overlays of 100 or more, get animated marker
            // 269 at the center of their footprint. cellX + cellY offsets the animation phase so
            // neighbors do not move in step.
            if (GameState.overlayTiles[cellY][cellX] < 0 && GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 7171] == 0
                    || GameState.overlayTiles[cellY][cellX] >= 100) {
                int baseX = (cellX - GameState.map.scrollX) * 30;
                int endX = (GameState.battle.tableData[18][unitType] - 1) * 15 + baseX;
                int baseY = (cellY - GameState.map.scrollY) * 20;
                placeUnit(269, endX, (GameState.battle.tableData[19][unitType] - 1) * 10 + baseY, animTick + cellX + cellY, -1);
            }
            // From here on only real units are handled. labelValue stays -1 when there is no count
            // to show.
            if (GameState.overlayTiles[cellY][cellX] < 0) {
                int labelValue = -1;
                // The second bar is shown for the current side's units with a non-negative 6868
                // field. The unit's category (codeTable at offsetTable[106]) must have category %
                // 3 above 0, or the type must be 4 or 12.
                if (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6868] >= 0 && owner == GameState.battle.currentSide
                        && (GameState.battle.codeTable[GameState.battle.offsetTable[106] + unitType] % 3 > 0 || unitType == 4 || unitType == 12)) {
                    // For other types, tileByte is read from tileBytes through the category's two
                    // tables (offsetTable[cat * 2 + 107] and cat * 2 + 108), the category's
                    // unitCounts entry and the unit's 6868 field. Types 4 and 12 use 0.
                    byte tileByte = unitType != 4 && unitType != 12
                            ? GameState.map.tileBytes[GameState.battle.codeTable[GameState.battle.offsetTable[GameState.battle.codeTable[GameState.battle.offsetTable[106] + unitType] * 2 + 107]
                            + GameState.battle.codeTable[GameState.battle.offsetTable[GameState.battle.codeTable[GameState.battle.offsetTable[106] + unitType] * 2 + 108]
                            + GameState.unitCounts[GameState.battle.codeTable[GameState.battle.offsetTable[106] + unitType]]]
                            + GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6868]]]
                            : (byte) 0;
                    drawSprites(((GameState.battle.codeTable[GameState.battle.offsetTable[70] + unitType] & 0xff) - 100) / 35 + 1863,
                            (cellX - GameState.map.scrollX) * 30 + GameState.battle.tableData[18][unitType] * 15 - 90,
                            (cellY - GameState.map.scrollY) * 20 - 60 + 5);
                    // The progress pool (field 6565) is scaled by barWidth and divided by a
                    // per-step rate to give the bar length in pixels.
                    int pool = GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6565] * barWidth;
                    int rate;
                    if (unitType != 4 && unitType != 12) {
                        // The rate comes from the tile's value (codeTable at offsetTable[53])
                        // times the category's tileSpeeds / 10 * 20. It is divided by 20 plus the
                        // side's table column cat % 3 + 9 once the side reaches levelThreshold.
                        int bonus = GameState.battle.codeTable[tileByte + GameState.battle.offsetTable[53]]
                                * GameState.map.tileSpeeds[GameState.battle.codeTable[GameState.battle.offsetTable[106] + unitType]] / 10 * 20;
                        int level;
                        if (GameState.sideLevels[GameState.battle.currentSide] >= GameState.battle.levelThreshold) {
                            level = GameState.sideTables[GameState.battle.currentSide][GameState.battle.codeTable[GameState.battle.offsetTable[106] + unitType] % 3 + 10 - 1];
                        } else {
                            level = 0;
                        }
                        level += 20;
                        rate = bonus / level;
                    } else {
                        // Types 4 and 12 base their rate on field 6767 instead, with table column
                        // 12 for the level term.
                        int bonus = GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6767] * 20;
                        int level;
                        if (GameState.sideLevels[GameState.battle.currentSide] >= GameState.battle.levelThreshold) {
                            level = GameState.sideTables[GameState.battle.currentSide][12];
                        } else {
                            level = 0;
                        }
                        level += 20;
                        rate = bonus / level;
                    }
                    int count = pool / rate;
                    barClipWidth = barStep;
                    int bar;
                    // Same segment-and-tail drawing as the strength bar, using fixed bar sprite
                    // 1480.
                    for (bar = 0; bar < count / barStep; bar++) {
                        drawSprite(1480, barX + barClipWidth * bar, barY);
                    }
                    barClipWidth = count % barStep;
                    drawSprite(1480, bar * barStep + barX, barY);
                    // The label adds unitWeights starting at the unit's 6767 index. It goes on
                    // while entries still belong to this unit, and stops before index 60.
                    if (GameState.battle.codeTable[GameState.battle.offsetTable[106] + unitType] % 3 > 0) {
                        labelValue = 0;
                        for (int idx = GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6767];
                             idx < 60 && GameState.map.unitOwners[idx] == -GameState.battle.cellCodes[cellY][cellX]; idx++) {
                            labelValue += GameState.map.unitWeights[idx];
                        }
                    }
                }
                // Units without flag bit 4 can show a capture marker and count. Units with the
                // flag get sprite 1882 at their footprint center.
                if ((GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6060] & 4) == 0) {
                    int found = 0;
                    for (int j = 0; j < GameState.captureIds.length; j++) {
                        if (GameState.captureIds[j] == -GameState.battle.cellCodes[cellY][cellX]) {
                            found = 1;
                            break;
                        }
                    }
                    // When the unit appears in captureIds, marker 1870 is drawn left of the bar.
                    // The icon is redrawn if no progress bar was drawn, and the label becomes the
                    // sum of captureValues for every matching entry, so duplicates add up.
                    if (found != 0) {
                        drawSprites(1870, (cellX - GameState.map.scrollX) * 30 + GameState.battle.tableData[18][unitType] * 15 - 90 - barWidth / 2,
                                (cellY - GameState.map.scrollY) * 20 - 60 + 5);
                        if (labelValue < 0) {
                            drawSprites(((GameState.battle.codeTable[GameState.battle.offsetTable[70] + unitType] & 0xff) - 100) / 35 + 1863,
                                    (cellX - GameState.map.scrollX) * 30 + GameState.battle.tableData[18][unitType] * 15 - 90,
                                    (cellY - GameState.map.scrollY) * 20 - 60 + 5);
                        }
                        labelValue = 0;
                        for (int j = 0; j < GameState.captureIds.length; j++) {
                            if (GameState.captureIds[j] == -GameState.battle.cellCodes[cellY][cellX]) {
                                labelValue += GameState.captureValues[j];
                            }
                        }
                    }
                    // The count is drawn right of the bar, and observerFlag (0 or the pass) picks
                    // which label the menu shows.
                    if (labelValue >= 0) {
                        Graphics.drawText((cellX - GameState.map.scrollX) * 30 + GameState.battle.tableData[18][unitType] * 15 + barWidth / 2 + 4,
                                (cellY - GameState.map.scrollY) * 20 - 5, 0, "" + labelValue, 2);
                        GameState.menu.showLabel(GameState.battle.labels[observerFlag]);
                    }
                } else {
                    drawSprites(1882,
                            (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] - GameState.map.scrollX) * 30
                                    + (GameState.battle.tableData[18][unitType] - 1) * 15 - 90,
                            (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] - GameState.map.scrollY) * 20
                                    + (GameState.battle.tableData[19][unitType] - 1) * 10 - 60);
                }
                // The selected unit (cell code equals mapWidth) gets four corner markers,
                // viewHeight to viewHeight + 3. They go at its top-left, top-right, bottom-left
                // and bottom-right footprint cells.
                if (mapWidth == GameState.battle.cellCodes[cellY][cellX] && viewHeight >= 0) {
                    // A non-negative moveCodeC animates the corners with placeUnit. Otherwise they
                    // are drawn as static sprites at the same positions.
                    if (moveCodeC >= 0) {
                        placeUnit(viewHeight, (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] - GameState.map.scrollX) * 30,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] - GameState.map.scrollY) * 20, moveCodeC, -1);
                        placeUnit(viewHeight + 1,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] + GameState.battle.tableData[18][unitType] - 1 - GameState.map.scrollX) * 30,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] - GameState.map.scrollY) * 20, moveCodeC, -1);
                        placeUnit(viewHeight + 2,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] - GameState.map.scrollX) * 30,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] + GameState.battle.tableData[19][unitType] - 1 - GameState.map.scrollY) * 20,
                                moveCodeC, -1);
                        placeUnit(viewHeight + 3,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] + GameState.battle.tableData[18][unitType] - 1 - GameState.map.scrollX) * 30,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] + GameState.battle.tableData[19][unitType] - 1 - GameState.map.scrollY) * 20,
                                moveCodeC, -1);
                    } else {
                        drawSprites(viewHeight, (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] - GameState.map.scrollX) * 30,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] - GameState.map.scrollY) * 20);
                        drawSprites(viewHeight + 1,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] + GameState.battle.tableData[18][unitType] - 1 - GameState.map.scrollX) * 30,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] - GameState.map.scrollY) * 20);
                        drawSprites(viewHeight + 2, (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] - GameState.map.scrollX) * 30,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] + GameState.battle.tableData[19][unitType] - 1 - GameState.map.scrollY) * 20);
                        drawSprites(viewHeight + 3,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6363] + GameState.battle.tableData[18][unitType] - 1 - GameState.map.scrollX) * 30,
                                (GameState.battle.unitData[-GameState.battle.cellCodes[cellY][cellX] + 6464] + GameState.battle.tableData[19][unitType] - 1 - GameState.map.scrollY) * 20);
                    }
                }
            }
        }
    }
}
