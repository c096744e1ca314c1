/*
 * Draws the battle screen's menu entries, single units and table-described primitives, and handles
 * dialog answers and footprint checks. The three menu methods (unit, building, research) each take
 * a kind that picks the element, a mode, a sprite id and a screen position. Mode 0 usually draws a
 * plain sprite, other modes a highlighted one, and for kind 15 the mode instead picks a touch-area
 * slot. They share actionParam as the selected entry and normalise it before use. Drawing goes
 * through drawSprite, drawSprites, placeUnit, tryRenderFrame and TextView2 on the graphics context
 * chosen by observerFlag, with replayTick carrying a width into drawSprite.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;

/**
 * Battle map view: drawing and input helpers for map cells, units, menu entries and effects.
 */
public final class BattleMapView extends BattleController {
    int primaryValue;
    int secondaryValue;

    /**
     * Draws one element of the unit menu entry for the selected item, or records the element's touch area.
     */
    private void drawMenuItem(int kind, int mode, int spriteId, int posX, int posY) {
        // The category's item list runs between two consecutive start entries in mapData, found
        // through mapOffsets[shopTab * 2 + 108], so their difference is the item count; starts 5
        // and 9 give maxTiles 4.
        maxTiles = GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 108] + GameData.shopCategory[GameData.shopTab] + 1] - GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 108] + GameData.shopCategory[GameData.shopTab]];
        // Keeps the selection inside 0..maxTiles-1 so the lookup below stays within the category;
        // an empty category (maxTiles 0) leaves actionParam at -1.
        actionParam = Math.min(Math.max(actionParam, 0), maxTiles - 1);
        // The item id comes from the parallel list at mapOffsets[shopTab * 2 + 107], read at the
        // category start plus the selected position.
        int itemIndex = GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 107] + GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 108] + GameData.shopCategory[GameData.shopTab]] + actionParam];
        // The unit type indexes the unitStats and tileOffsets tables used by kinds 7 to 11.
        byte unitType = GameData.server.unitTypes[itemIndex];
        switch (kind) {
            case 0:
                // The back arrow is only shown when an earlier entry exists. Mode 0 draws it
                // plainly; other modes draw it through placeUnit with highlight 10, and only when
                // that highlight is non-negative.
                if (actionParam > 0) {
                    if (mode == 0) {
                        drawSprites(spriteId, posX, posY);
                        break;
                    }
                    if (GameData.buttonHighlights[10] >= 0) {
                        placeUnit(spriteId, posX, posY, GameData.buttonHighlights[10], -1);
                    }
                }
                break;
            case 1:
                // The forward arrow mirrors kind 0: it is shown only while a later entry exists
                // and uses highlight 11.
                if (actionParam < maxTiles - 1) {
                    if (mode == 0) {
                        drawSprites(spriteId, posX, posY);
                        break;
                    }
                    if (GameData.buttonHighlights[11] >= 0) {
                        placeUnit(spriteId, posX, posY, GameData.buttonHighlights[11], -1);
                    }
                }
                break;
            case 2:
                // The increase control is offered only while the selected entry's count is below
                // 50, and kind 3's decrease control only while it is above zero.
                if (GameData.itemCounts[actionParam] < 50) {
                    if (mode == 0) {
                        drawSprites(spriteId, posX, posY);
                        break;
                    }
                    if (GameData.buttonHighlights[12] >= 0) {
                        placeUnit(spriteId, posX, posY, GameData.buttonHighlights[12], -1);
                    }
                }
                break;
            case 3:
                if (GameData.itemCounts[actionParam] > 0) {
                    if (mode == 0) {
                        drawSprites(spriteId, posX, posY);
                        break;
                    }
                    if (GameData.buttonHighlights[13] >= 0) {
                        placeUnit(spriteId, posX, posY, GameData.buttonHighlights[13], -1);
                    }
                }
                break;
            case 4:
                // Shifting the item id by 212 turns it into the text id that pushAligned draws for
                // this entry.
                itemIndex += 212;
                TextView2.pushAligned(posX, posY, 1, itemIndex);
                break;
            case 5:
                // With bonusFlag set, a full portrait image is used instead of a sprite. It is
                // reloaded only when actionChanged is set, so playerOne keeps the last image
                // across frames. The path takes the portrait number plus one, padded to two
                // digits: portrait 3 gives "/r/u04" and portrait 12 gives "/r/u13". A failed load
                // is ignored and actionChanged is still cleared.
                if (ArtOfWarGameThread.bonusFlag) {
                    if (actionChanged) {
                        try {
                            playerOne = Sprite.load(new StringBuilder()
                                    .append(GameData.unitPortraits[GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 107]
                                    + GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 108] + GameData.shopCategory[GameData.shopTab]] + actionParam]] + 1 < 10 ? "/r/u0" : "/r/u")
                                    .append(GameData.unitPortraits[GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 107]
                                    + GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 108] + GameData.shopCategory[GameData.shopTab]] + actionParam]] + 1).toString());
                        } catch (Exception e) {}
                        actionChanged = false;
                    }
                    // Draws the whole cached image, shifted by 15 and 10 to match the map origin
                    // offsets that drawSprite adds.
                    tryRenderFrame(GameData.config.graphics[observerFlag], playerOne, 0, 0, playerOne.getWidth(), playerOne.getHeight(), posX + 15, posY + 10, 0);
                    break;
                }
                // Without the bonus flag, the portrait number picks a sprite counted from
                // spriteId.
                drawSprites(GameData.unitPortraits[GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 107] + GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 108] + GameData.shopCategory[GameData.shopTab]] + actionParam]] + spriteId, posX, posY);
                break;
            case 6:
                TextView2.pushString(posX, posY, 1, "" + (int) GameData.itemCounts[actionParam], -1);
                break;
            case 7:
                TextView2.pushString(posX, posY, 1, "" + (int) GameData.config.unitStats[4][unitType], -1);
                break;
            case 8:
                TextView2.pushString(posX, posY, 1, "" + (int) GameData.config.unitStats[2][unitType], -1);
                break;
            case 9:
                // The shown value is 10 minus the stat, so a stat of 3 displays as "7".
                TextView2.pushString(posX, posY, 1, "" + (10 - GameData.config.unitStats[0][unitType]), -1);
                break;
            case 10:
                // The price is scaled by the server factor in tenths with integer division: a base
                // of 120 and a factor of 15 give 120 * 15 / 10 = 180.
                TextView2.pushString(posX, posY, 1, "" + GameData.config.tileOffsets[unitType + GameData.config.tileIndex[5]] * GameData.server.priceFactors[0] / 10, -1);
                break;
            case 11:
                // The progress bar appears only for the entry whose index matches the value stored
                // at 6868 - mapWidth in textBuffer.
                if (actionParam == GameData.config.textBuffer[-mapWidth + 6868]) {
                    if (mode == 0) {
                        drawSprites(spriteId, posX, posY);
                        break;
                    }
                    int count = 0;
                    // The expression is evaluated left to right, so the division by 10 truncates
                    // before the multiplication by 20: a value of 100 with rate 10 gives 100 * 10
                    // / 10 * 20 = 2000.
                    int cost = GameData.config.mapData[unitType + GameData.config.mapOffsets[53]] * GameData.server.trainingRates[GameData.config.mapData[GameData.config.mapOffsets[106] + GameData.config.textBuffer[-mapWidth + 5656]]] / 10 * 20;
                    int bonus;
                    // The tech bonus counts only once techLevels for the side reaches loopCounter.
                    // Its column is the looked-up value % 3 + 9.
                    if (GameData.techLevels[GameData.config.sideIndex] >= GameData.config.loopCounter) {
                        bonus = GameData.techBonuses[GameData.config.sideIndex][GameData.config.mapData[GameData.config.mapOffsets[106] + GameData.config.textBuffer[-mapWidth + 5656]] % 3 + 10 - 1];
                    } else {
                        bonus = 0;
                    }
                    // The added 20 keeps the divisor from being the raw bonus alone. The cost must
                    // be at least bonus for divisor to be non-zero.
                    bonus += 20;
                    int divisor = cost / bonus;
                    // Example: a cost of 2000 and bonus 20 give divisor 100, and a stored 50 gives
                    // total 50 * 52 / 100 = 26 pixels of bar.
                    int total = GameData.config.textBuffer[-mapWidth + 6565] * 52 / divisor;
                    // Progress bar made of full-width segments followed by a partial one
                    for (; count < total / (GameData.config.tableBytes[3][1482] & 0xff); count++) {
                        // drawSprite takes replayTick as the width only for indices 1477 to 1483.
                        // The segment width must therefore be set before each call.
                        replayTick = GameData.config.tableBytes[3][1482] & 0xff;
                        drawSprite(spriteId, replayTick * count + posX, posY);
                    }
                    // The remainder, 26 % 8 = 2 in the example, becomes the width of the last
                    // partial segment drawn after the loop.
                    replayTick = total % (GameData.config.tableBytes[3][1482] & 0xff);
                    drawSprite(spriteId, count * (GameData.config.tableBytes[3][1482] & 0xff) + posX, posY);
                }
                break;
            case 15:
                // Records the touch area of this element
                int slot;
                // Each mode maps to a fixed slot in touchAreas. Rows 0 and 1 hold the position and
                // rows 2 and 3 the sprite's width and height from tableBytes rows 3 and 4.
                if (mode == 0) {
                    slot = 4;
                } else if (mode == 1) {
                    slot = 6;
                } else if (mode == 2) {
                    slot = 2;
                } else if (mode == 3) {
                    slot = 8;
                } else if (mode == 4) {
                    slot = 1;
                } else if (mode == 5) {
                    slot = 0;
                } else if (mode == 6) {
                    slot = 3;
                } else {
                    slot = 5;
                }
                GameData.touchAreas[0][slot] = posX;
                GameData.touchAreas[1][slot] = posY;
                GameData.touchAreas[2][slot] = GameData.config.tableBytes[3][spriteId];
                GameData.touchAreas[3][slot] = GameData.config.tableBytes[4][spriteId];
                break;
        }
    }
    /**
     * Draws a line segment from (x1, y1) to (x2, y2) on the given graphics context.
     *
     * @param graphics the graphics context to draw on
     * @param x1       start X coordinate
     * @param y1       start Y coordinate
     * @param x2       end X coordinate
     * @param y2       end Y coordinate
     */
    private static void fillRect(AbstractGraphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
    /**
     * Handles a positive (true) or negative (false) answer in the current dialog, if that answer is allowed.
     */
    private void updateState(boolean resumeLock) {
        // The pending key is cleared even when the answer is refused, so the same key press is not
        // handled twice.
        GameData.config.pendingKey = -1;
        // An accept (true) goes ahead only if acceptAllowed is set, and a decline (false) only if
        // declineAllowed is set.
        if ((!resumeLock || GameData.acceptAllowed) && (resumeLock || GameData.declineAllowed)) {
            switch (GameData.dialogKind) {
                case 0:
                case 1:
                    // Dialog kinds 0 and 1 simply clear the selection for either answer.
                    clearSelection();
                    return;
                case 3:
                    GameData.config.onSuspend(Config.storeUrl);
                    return;
                case 4:
                    if (resumeLock) {
                        // For kind 4, an accept suspends only when pingUrl reports success;
                        // otherwise nothing further happens. A decline clears the selection
                        // instead.
                        if (Config.pingUrl(Config.getBoolean(Config.emptyBytes, true))) {
                            break;
                        }
                        return;
                    }
                    clearSelection();
                    return;
                case 5:
                    break;
                default:
                    return;
            }
            // Reached from kind 5 and from a successful kind-4 ping; any other kind returns before
            // this point.
            GameData.config.onSuspend((String) null);
        }
    }



    /**
     * Checks each cell of a footprint whose width and height come from tableBytes rows 18 and 19,
     * or 1 by 1 when size is 121 or more. A cell blocks if it has an obstacle, if either levelGrid
     * plane for the side has its bit clear, or if it holds an occupant. Grid bits pack 32 columns
     * per word: column 37 is word 1, bit 5. The footprint must lie inside the grids, since no
     * bounds are checked. A clear footprint returns the isSpectator field, which single-cell sizes
     * first AND with canMoveTo and store back.
     */
    private boolean isAreaFree(int col, int row, int size) {
        for (int rowIndex = row; rowIndex < (size >= 121 ? (byte) 1 : GameData.config.tableBytes[19][size]) + row; rowIndex++) {
            for (int colIndex = col; colIndex < (size >= 121 ? (byte) 1 : GameData.config.tableBytes[18][size]) + col; colIndex++) {
                if (GameData.config.obstacleGrid[rowIndex][colIndex] != 0
                        || (GameData.config.levelGrid[GameData.config.sideIndex][0][colIndex >> 5][rowIndex] >> (colIndex & 0x1f) & 1) == 0
                        || (GameData.config.levelGrid[GameData.config.sideIndex][1][colIndex >> 5][rowIndex] >> (colIndex & 0x1f) & 1) == 0
                        || GameData.cellOccupants[rowIndex][colIndex] >= 0) {
                    return false;
                }
            }
        }
        if (size >= 121 && isSpectator) {
            isSpectator = canMoveTo(col, row);
        }
        return isSpectator;
    }

    /** Draws one unit with its markers, health bar and current order. */
    private void drawCell2(int unit, int originX, int originY) {
        // Side 1 draws up to two overlays whose values lie between 121 and 123, mapped to sprites
        // 1437 to 1439. The second overlay is offset by mapData block 1 entries (x at +0, y at +8)
        // chosen by the unit's value at 404.
        if (GameData.config.sideIndex == 1) {
            if (GameData.config.textBuffer[unit + 4949] >= 121 && GameData.config.textBuffer[unit + 4949] <= 123) {
                drawSprites(GameData.config.textBuffer[unit + 4949] + 1437 - 121, originX, originY);
            }
            if (GameData.config.textBuffer[unit + 5050] >= 121 && GameData.config.textBuffer[unit + 5050] <= 123) {
                drawSprites(GameData.config.textBuffer[unit + 5050] + 1437 - 121, GameData.config.mapData[GameData.config.mapOffsets[1] + GameData.config.textBuffer[unit + 404]] + originX, GameData.config.mapData[GameData.config.mapOffsets[1] + 8 + GameData.config.textBuffer[unit + 404]] + originY);
            }
        }
        // Per-unit values sit in blocks of 101 entries in textBuffer, so unit + 202 and unit + 303
        // read this unit's pixel offset.
        int drawX = originX + GameData.config.textBuffer[unit + 202];
        int drawY = originY + GameData.config.textBuffer[unit + 303];
        // A unit belongs to the local side when sideIndex * 50 < unit <= (sideIndex + 1) * 50;
        // side 1 owns units 51 to 100.
        if (GameData.config.textBuffer[unit + 1616] > 0 && unit > GameData.config.sideIndex * 50 && unit <= (GameData.config.sideIndex + 1) * 50 && (GameData.config.textBuffer[unit + 2929] & 1) != 0) {
            drawSprites(3 - GameData.config.mapData[GameData.config.mapOffsets[68] + GameData.config.textBuffer[unit + 2323]] + 1811, drawX - 90, drawY - 60);
        }
        int frameIndex;
        // Values of 10 or more at 1414 select frames directly from 231 onward. Smaller values use
        // animationBase plus the value at 404. Eight more frames are added when the type bit falls
        // in mask 0xf (types 0 to 3), the state is 0 and the low three bits at 2828 are non-zero.
        if (GameData.config.textBuffer[unit + 1414] >= 10) {
            frameIndex = GameData.config.textBuffer[unit + 1414] + 231 - 10;
        } else {
            frameIndex = GameData.server.animationBase((int) GameData.config.textBuffer[unit + 2323], (int) GameData.config.textBuffer[unit + 1414]) + (((1 << GameData.config.textBuffer[unit + 2323] & 0xf) != 0 && GameData.config.textBuffer[unit + 1414] == 0 && (GameData.config.textBuffer[unit + 2828] & 7) != 0) ? 8 : 0) + GameData.config.textBuffer[unit + 404];
        }
        // The animation spans tableShorts[11] to tableShorts[12] inclusive, so start 40 and end 43
        // give 4 frames.
        int tileCount = GameData.config.tableShorts[12][frameIndex] - GameData.config.tableShorts[11][frameIndex] + 1;
        boolean isSelected;
        // Selection is a box whose corners are (captureFlagA, captureFlagB) and (cellX, aiPhase),
        // taken in either order by min and max. Corners (5, 2) and (3, 6) cover columns 3 to 5 and
        // rows 2 to 6. A negative captureFlagA disables it, and only local units can be selected.
        if (captureFlagA >= 0 && unit > GameData.config.sideIndex * 50 && unit <= (GameData.config.sideIndex + 1) * 50 && Math.min(captureFlagA, cellX) <= GameData.config.textBuffer[unit + 0] && Math.max(captureFlagA, cellX) >= GameData.config.textBuffer[unit + 0] && Math.min(captureFlagB, aiPhase) <= GameData.config.textBuffer[unit + 101] && Math.max(captureFlagB, aiPhase) >= GameData.config.textBuffer[unit + 101]) {
            isSelected = true;
        } else {
            isSelected = false;
        }
        // A frame counter past the animation length falls back to frame 0, so the lookup stays
        // inside this animation's range.
        int frameBase = GameData.config.tableShorts[11][frameIndex] + (GameData.config.textBuffer[unit + 1313] < tileCount ? GameData.config.textBuffer[unit + 1313] : (byte) 0);
        // The frame's sprite and per-frame offsets come from tableShorts row 13 and tableBytes
        // rows 15 and 16; the last argument is true for units 51 and above.
        applyEffects(unit, GameData.config.tableShorts[13][frameBase], drawX + GameData.config.tableBytes[15][frameBase], drawY + GameData.config.tableBytes[16][frameBase], unit >= 51);
        // (unit - 1) / 50 == sideIndex is the same ownership test in another form, with unit 51
        // giving 1. The bar shows when the flag bit is set, when the unit equals mapWidth, or when
        // it is selected.
        if (GameData.config.textBuffer[unit + 1616] > 0 && (unit - 1) / 50 == GameData.config.sideIndex && ((GameData.config.textBuffer[unit + 2929] & 1) != 0 || mapWidth == unit || isSelected)) {
            drawSprites((GameData.config.mapData[GameData.config.mapOffsets[53] + GameData.config.textBuffer[unit + 2323]] - 30) / 12 + 1854, drawX - 90, drawY - 60);
            // The bar's full width is (max - 30) / 12 * 2 + 12, scaled by current over max. A max
            // of 90 gives 22 pixels, and a current of 45 gives replayTick 11.
            replayTick = ((GameData.config.mapData[GameData.config.mapOffsets[53] + GameData.config.textBuffer[unit + 2323]] - 30) / 12 * 2 + 12) * (int) GameData.config.textBuffer[unit + 1616] / GameData.config.mapData[GameData.config.mapOffsets[53] + GameData.config.textBuffer[unit + 2323]];
            // The colour sprite steps with the ratio: current 90 of 90 gives 89 * 3 / 90 = 2, so
            // sprite 1477; current 1 gives 0, so sprite 1479. Both lie in drawSprite's range that
            // takes replayTick as the width.
            replaySpeed = ((int) GameData.config.textBuffer[unit + 1616] - 1) * 3 / GameData.config.mapData[GameData.config.mapOffsets[53] + GameData.config.textBuffer[unit + 2323]];
            drawSprite(1479 - replaySpeed, replayIndex, replayLength);
        }
        if (GameData.config.textBuffer[unit + 1616] > 0) {
            if (mapWidth == unit && viewHeight >= 0) {
                placeUnit(viewHeight, drawX, drawY, Math.max(moveCodeC, 0), -1);
            }
            if (isSelected) {
                // The selection ring is sprite 253, or 254 when the unit type's bit is outside
                // mask 0x403f.
                placeUnit(((1 << GameData.config.textBuffer[unit + 2323] & 0x403f) == 0 ? 1 : 0) + 253, drawX, drawY, Math.max(moveCodeC, 0), -1);
            }
            if ((unit - 1) / 50 == GameData.config.sideIndex && (GameData.config.textBuffer[unit + 2828] & 0x40) != 0) {
                drawSprites(1874, drawX - 90, drawY - 60);
            }
            // Order markers are drawn only for local units while playState is 0; slot converts the
            // unit number to 0..49.
            if (unit > GameData.config.sideIndex * 50 && unit <= (GameData.config.sideIndex + 1) * 50 && GameData.config.playState == 0) {
                int slot = unit - GameData.config.sideIndex * 50 - 1;
                if (GameData.orderCols[slot] == -2) {
                    drawSprites(1874, drawX - 90, drawY - 60);
                } else {
                    int iconId;
                    int frameDelta;
                    // Order codes -3 and -4 use icon 1879 with frame offsets 0 and 2.
                    if (GameData.orderCols[slot] == -3 || GameData.orderCols[slot] == -4) {
                        iconId = 1879;
                        frameDelta = (-3 - GameData.orderCols[slot]) * 2;
                    } else {
                        byte rowVal = -1;
                        byte colVal;
                        byte stance;
                        // A queued order in the order arrays takes priority over the unit's own
                        // stored target. A stored target equal to the unit's position counts as no
                        // target and ends the method through colVal -1.
                        if (GameData.orderCols[slot] >= 0) {
                            colVal = GameData.orderCols[slot];
                            rowVal = GameData.orderRows[slot];
                            stance = GameData.orderTypes[slot];
                            frameDelta = (byte) (GameData.orderFlags[slot] > 0 ? 1 : 0);
                        } else if (GameData.config.textBuffer[unit + 1717] == GameData.config.textBuffer[unit + 0] && GameData.config.textBuffer[unit + 1818] == GameData.config.textBuffer[unit + 101]) {
                            frameDelta = 0;
                            colVal = -1;
                            stance = 0;
                        } else {
                            colVal = GameData.config.textBuffer[unit + 1717];
                            rowVal = GameData.config.textBuffer[unit + 1818];
                            stance = GameData.config.textBuffer[unit + 1919];
                            frameDelta = (byte) (GameData.config.textBuffer[unit + 1515] > 0 ? 1 : 0);
                        }
                        if (colVal < 0) {
                            return;
                        }
                        // The line colour is one of four, chosen by whether the stance is 0 and
                        // whether this unit equals mapWidth.
                        GameData.config.graphics[observerFlag].setColor(stance == 0 ? mapWidth == unit ? 7268864 : 7977307 : mapWidth == unit ? 16711680 : 13984575);
                        // The line runs from the unit to the centre of the target cell. Cells are
                        // 30 by 20 pixels relative to viewCol and viewRow, so a target two columns
                        // right of viewCol ends at dataE + 15 + 60 + 15.
                        fillRect(GameData.config.graphics[observerFlag], dataE + 15 + drawX + 15, forestCount + 10 + drawY + 10, dataE + 15 + (colVal - GameData.server.viewCol) * 30 + 15, forestCount + 10 + (rowVal - GameData.server.viewRow) * 20 + 10);
                        // Stance 0 gives frames 1875 or 1876, stance 127 gives 1880, and any other
                        // stance gives 1877 or 1878.
                        if (stance == 0) {
                            ++frameDelta;
                            iconId = 1874;
                        } else if (stance == 127) {
                            frameDelta = 6;
                            iconId = 1874;
                        } else {
                            frameDelta += 3;
                            iconId = 1874;
                        }
                    }
                    drawSprites(frameDelta + iconId, drawX - 90, drawY - 60);
                }
            }
        }
    }

    /**
     * Draws one element of the building menu entry for the selected item, or records the element's touch area.
     */
    private void drawOption(int kind, int mode, int spriteId, int posX, int posY) {
        // Uses the same category lookup and clamping as the unit menu: the item count is the
        // difference of two consecutive start entries.
        maxTiles = GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 108] + GameData.shopCategory[GameData.shopTab] + 1] - GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 108] + GameData.shopCategory[GameData.shopTab]];
        actionParam = Math.min(Math.max(actionParam, 0), maxTiles - 1);
        int itemIndex = GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 107] + GameData.config.mapData[GameData.config.mapOffsets[GameData.shopTab * 2 + 108] + GameData.shopCategory[GameData.shopTab]] + actionParam];
        switch (kind) {
            case 0:
                if (actionParam > 0) {
                    if (mode == 0) {
                        drawSprites(spriteId, posX, posY);
                        break;
                    }
                    if (GameData.buttonHighlights[10] >= 0) {
                        placeUnit(spriteId, posX, posY, GameData.buttonHighlights[10], -1);
                    }
                }
                break;
            case 1:
                // The arrows follow the same rules as the unit menu, using highlights 10 and 11.
                if (actionParam < maxTiles - 1) {
                    if (mode == 0) {
                        drawSprites(spriteId, posX, posY);
                        break;
                    }
                    if (GameData.buttonHighlights[11] >= 0) {
                        placeUnit(spriteId, posX, posY, GameData.buttonHighlights[11], -1);
                    }
                }
                break;
            case 2:
                // The building's text id is its item id shifted by 226.
                itemIndex += 226;
                TextView2.pushAligned(posX, posY, 1, itemIndex);
                break;
            case 3:
                // Cached building portraits follow the same two-digit path rule under "/r/b",
                // reloaded only when actionChanged is set.
                if (ArtOfWarGameThread.bonusFlag) {
                    if (actionChanged) {
                        try {
                            playerOne = Sprite.load(new StringBuilder()
                                    .append(GameData.buildingPortraits[itemIndex] + 1 < 10 ? "/r/b0" : "/r/b").append(GameData.buildingPortraits[itemIndex] + 1).toString());
                        } catch (Exception e) {}
                        actionChanged = false;
                    }
                    tryRenderFrame(GameData.config.graphics[observerFlag], playerOne, 0, 0, playerOne.getWidth(), playerOne.getHeight(), posX + 15, posY + 10, 0);
                    break;
                }
                drawSprites(GameData.buildingPortraits[itemIndex] + spriteId, posX, posY);
                break;
            case 4:
                // Kinds 4 and 5 print the building's tileOffsets and mapData values as plain
                // numbers.
                TextView2.pushString(posX, posY, 1, "" + (int) GameData.config.tileOffsets[itemIndex + GameData.config.tileIndex[6]], -1);
                break;
            case 5:
                TextView2.pushString(posX, posY, 1, "" + (int) GameData.config.mapData[itemIndex + GameData.config.mapOffsets[72]], -1);
                break;
            case 15:
                // Records the touch area of this element
                int slot;
                // The building menu records only five of the touch slots, mapping modes 0 to 3 to
                // slots 4, 6, 0 and 3 and every other mode to slot 5.
                if (mode == 0) {
                    slot = 4;
                } else if (mode == 1) {
                    slot = 6;
                } else if (mode == 2) {
                    slot = 0;
                } else if (mode == 3) {
                    slot = 3;
                } else {
                    slot = 5;
                }
                GameData.touchAreas[0][slot] = posX;
                GameData.touchAreas[1][slot] = posY;
                GameData.touchAreas[2][slot] = GameData.config.tableBytes[3][spriteId];
                GameData.touchAreas[3][slot] = GameData.config.tableBytes[4][spriteId];
                break;
        }
    }

    /**
     * Draws one table-described graphic element: a line, a rectangle, or an image region.
     */
    private void drawSprite(int index, int posX, int posY) {
        // Entries from 2279 upward are drawn only once loadedC is set. Table rows 0 to 5 hold
        // kind, x, y, width, height and palette colour, each read as an unsigned byte.
        if (GameData.config.loadedC || index < 2279) {
            byte kind = GameData.config.tableBytes[0][index];
            int code = kind & 0xff;
            try {
                // Scales the position around the zoom origin
                if (minimumScore > -1000) {
                    posY = (posX - minimumScore) * GameData.config.mapData[GameData.config.mapOffsets[14] + 32 + sideFlag] / 100 + posY;
                    // x is scaled around the origin while keeping the element centred. With origin
                    // 100, posX 140, width 20 and factor 50: 100 + (140 - 100 - 15 + 10) * 50 /
                    // 100 - 10 + 15 = 122.
                    posX = minimumScore + (posX - minimumScore - 15 + (GameData.config.tableBytes[3][index] & 0xff) / 2) * GameData.config.mapData[GameData.config.mapOffsets[14] + sideFlag] / 100 - (GameData.config.tableBytes[3][index] & 0xff) / 2 + 15;
                }
                // The map origin adds dataE + 15 and forestCount + 10, matching the unit-order
                // lines in drawCell2.
                int baseX = posX + (dataE + 15);
                int baseY = posY + (forestCount + 10);
                switch (code) {
                    // Kind 48 treats fields 3 and 4 as end coordinates rather than a size.
                    case 48:
                        GameData.config.graphics[observerFlag].setColor(PaletteColors.colors[GameData.config.tableBytes[5][index] & 0xff]);
                        fillRect(GameData.config.graphics[observerFlag], (GameData.config.tableBytes[1][index] & 0xff) + baseX, (GameData.config.tableBytes[2][index] & 0xff) + baseY, (GameData.config.tableBytes[3][index] & 0xff) + baseX, (GameData.config.tableBytes[4][index] & 0xff) + baseY);
                        break;
                    case 49:
                        GameData.config.graphics[observerFlag].setColor(PaletteColors.colors[GameData.config.tableBytes[5][index] & 0xff]);
                        fillRegion(GameData.config.graphics[observerFlag], (GameData.config.tableBytes[1][index] & 0xff) + baseX, (GameData.config.tableBytes[2][index] & 0xff) + baseY, GameData.config.tableBytes[3][index] & 0xff, GameData.config.tableBytes[4][index] & 0xff);
                        break;
                    case 50:
                        GameData.config.graphics[observerFlag].setColor(PaletteColors.colors[GameData.config.tableBytes[5][index] & 0xff]);
                        drawRegion(GameData.config.graphics[observerFlag], (GameData.config.tableBytes[1][index] & 0xff) + baseX, (GameData.config.tableBytes[2][index] & 0xff) + baseY, GameData.config.tableBytes[3][index] & 0xff, GameData.config.tableBytes[4][index] & 0xff);
                        break;
                    case 51:
                        GameData.config.graphics[observerFlag].setColor(PaletteColors.colors[GameData.config.tableBytes[5][index] & 0xff]);
                        // Kind 51 multiplies position and size by four, so a byte of 100 covers
                        // 400 pixels.
                        fillRegion(GameData.config.graphics[observerFlag], ((GameData.config.tableBytes[1][index] & 0xff) << 2) + baseX, ((GameData.config.tableBytes[2][index] & 0xff) << 2) + baseY, (GameData.config.tableBytes[3][index] & 0xff) << 2, (GameData.config.tableBytes[4][index] & 0xff) << 2);
                        break;
                    default:
                        // Kind 7 uses the next image when isSideLocked is set. Entries 1477 to
                        // 1483 take replayTick as the width, which is how the bars are cut. Any
                        // exception skips only this element.
                        tryRenderFrame(GameData.config.graphics[observerFlag], GameData.config.imageGrid[0][code + ((code == 7 && isSideLocked) ? 1 : 0)], GameData.config.tableBytes[1][index] & 0xff, GameData.config.tableBytes[2][index] & 0xff, (index >= 1477 && index <= 1483) ? replayTick : GameData.config.tableBytes[3][index] & 0xff, GameData.config.tableBytes[4][index] & 0xff, baseX, baseY, 20);
                        break;
                }
            } catch (Exception e) {}
        }
    }


    /**
     * Draws one element of the research menu entry for the selected item, or records the element's touch area.
     */
    private void handleAction(int action, int mode, int index, int startX, int startY) {
        // stepIndex with step 0 normalises the selection before any element reads it.
        actionParam = stepIndex(actionParam, 0);
        switch (action) {
            case 0:
                // The arrows are offered only when nothing is in progress (negative value at 6868
                // - mapWidth) and stepping in that direction yields a valid entry.
                if (GameData.config.textBuffer[-mapWidth + 6868] < 0 && stepIndex(actionParam, -1) >= 0) {
                    if (mode == 0) {
                        drawSprites(index, startX, startY);
                        break;
                    }
                    if (GameData.buttonHighlights[10] >= 0) {
                        placeUnit(index, startX, startY, GameData.buttonHighlights[10], -1);
                    }
                }
                break;
            case 1:
                if (GameData.config.textBuffer[-mapWidth + 6868] < 0 && stepIndex(actionParam, 1) >= 0) {
                    if (mode == 0) {
                        drawSprites(index, startX, startY);
                        break;
                    }
                    if (GameData.buttonHighlights[11] >= 0) {
                        placeUnit(index, startX, startY, GameData.buttonHighlights[11], -1);
                    }
                }
                break;
            case 2:
                // The first call stores the text box origin, the second its size and lays out the text
                if (frameDirty) {
                    if (mode == 0) {
                        this.coverCount = startX;
                        this.smokeCount = startY;
                    } else {
                        spawnTimer = startX - this.coverCount;
                        attackPower = startY - this.smokeCount;
                        GameData.text.wrapTextAt(this.coverCount, this.smokeCount, spawnTimer, attackPower, 1, actionParam + 82, 1);
                        frameDirty = false;
                    }
                }
                if (mode == 1) {
                    GameData.text.drawLineTexts(GameData.config.graphics[observerFlag]);
                }
                break;
            case 3:
                if (mode == 0) {
                    if (ArtOfWarGameThread.bonusFlag) {
                        if (actionChanged) {
                            try {
                                // The research image path uses "/r/g" with the same two-digit
                                // padding, so entry 0 loads "/r/g01".
                                playerOne = Sprite.load(new StringBuilder().append(actionParam + 1 < 10 ? "/r/g0" : "/r/g").append(actionParam + 1).toString());
                            } catch (Exception e) {}
                            actionChanged = false;
                        }
                        tryRenderFrame(GameData.config.graphics[observerFlag], playerOne, 0, 0, playerOne.getWidth(), playerOne.getHeight(), startX + 15, startY + 10, 0);
                        break;
                    }
                    drawSprites(actionParam + index, startX, startY);
                    break;
                }
                // Locked entries, whose bit is clear in unlockedMask, show the plain sprite.
                // Active ones show the next sprite only while nothing is in progress; the long
                // shift covers entries 0 to 63.
                if ((GameData.server.unlockedMask & 1L << actionParam) == 0L) {
                    drawSprites(index, startX, startY);
                    break;
                }
                if ((GameData.server.activeMask & 1L << actionParam) != 0L && GameData.config.textBuffer[-mapWidth + 6868] < 0) {
                    drawSprites(index + 1, startX, startY);
                }
                break;
            case 4:
                // The cost is divided by a percentage modifier. A base of 200 with modifier 10 and
                // rate 50 gives 10 * 50 / 100 = 5, so 200 * 100 / 105 = 190.
                TextView2.pushString(startX, startY, 1, "" + GameData.config.tileOffsets[GameData.config.tileIndex[7] + actionParam] * 100 / (GameData.sideModifiers[GameData.config.sideIndex][4] * GameData.modifierRates[5] / 100 + 100), -1);
                break;
            case 5:
                if (GameData.config.textBuffer[-mapWidth + 6868] >= 0) {
                    if (mode == 0) {
                        drawSprites(index, startX, startY);
                        break;
                    }
                    int divisor;
                    // Example: stored values 10 and 50 with divisor 20 give replayTick = 340 /
                    // (1000 / 20) = 6 pixels of bar.
                    int width = GameData.config.textBuffer[-mapWidth + 6565] * 34;
                    int height = GameData.config.textBuffer[-mapWidth + 6767] * 20;
                    if (GameData.techLevels[GameData.config.sideIndex] >= GameData.config.loopCounter) {
                        divisor = GameData.techBonuses[GameData.config.sideIndex][12];
                    } else {
                        divisor = 0;
                    }
                    divisor += 20;
                    replayTick = width / (height / divisor);
                    drawSprite(index, startX, startY);
                }
                break;
            case 15:
                // Records the touch area of this element
                int slot;
                // The research menu records the same five touch slots as the building menu.
                if (mode == 0) {
                    slot = 4;
                } else if (mode == 1) {
                    slot = 6;
                } else if (mode == 2) {
                    slot = 0;
                } else if (mode == 3) {
                    slot = 3;
                } else {
                    slot = 5;
                }
                GameData.touchAreas[0][slot] = startX;
                GameData.touchAreas[1][slot] = startY;
                GameData.touchAreas[2][slot] = GameData.config.tableBytes[3][index];
                GameData.touchAreas[3][slot] = GameData.config.tableBytes[4][index];
                break;
        }
    }



}
