/*
 * Renders parts of the battle screen and registers their touch zones. The parts are a fog-aware
 * minimap, screen title labels, side and cell info rows, and a unit stat panel with a build
 * progress bar. Helpers draw through the active layer of the engine's graphics array in doubled
 * pixel coordinates, and handle soft-key actions and footprint placement checks. Almost every
 * value comes from the engine's packed tables: a section's start is read from byteOffsets or
 * valueOffsets and the entry index is added to it. Row-drawing methods also write hit rectangles
 * into GameState.touchZones, keyed by a button or icon index.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;

public final class BattleScene extends BattleController {

    // Draws the minimap: frame, terrain colours merged into runs of equal cells, and the grid overlay.
    private void paintMap() {
        scrollDirection = 4;
        if (scrollDirection != 4) {
            GameState.engine.graphics[1].drawImage(GameState.engine.images[0],
                    GameState.engine.byteTable[GameState.engine.byteOffsets[12] + scrollDirection * 2] * 20 * 2,
                    GameState.engine.byteTable[GameState.engine.byteOffsets[12] + scrollDirection * 2 + 1] * 20 * 2, 0);
            GameState.engine.graphics[0].drawImage(GameState.engine.images[1], 0, 0, 0);
        } else {
            drawBattleLayer(false);
            scrollDirection = 4;
            if (recenterMinimap) {
                // When the recenter flag is set, the view is centred on a point four cells inside
                // the level base, halfway down its height. The flag is then cleared, so later
                // paints keep the current centre until the flag is set again.
                minimapCenterX = GameState.level.baseX + 4;
                minimapCenterY =
                        GameState.level.baseY + GameState.level.baseHeight / 2;
                recenterMinimap = false;
            }
            // A map narrower than 200 pixels at this scale is shown whole from column 0. Otherwise
            // the first column is the centre minus half the visible columns, passed to clamp with
            // bounds 0 and level width minus visible columns. Example: scale 4 and width 80 give
            // 320, so 200 pixels show 50 columns, and the start is centre minus 25, bounded by 0
            // and 30.
            if (GameState.level.width * minimapScale < 200) {
                minimapWidth = GameState.level.width * minimapScale;
                minimapCellX = 0;
            } else {
                minimapWidth = 200;
                minimapCellX = BattleSimulator.clamp(minimapCenterX - minimapWidth / 2 / minimapScale, 0,
                        GameState.level.width - minimapWidth / minimapScale);
            }
            // Same rule vertically, with minimapMaxHeight as the cap in place of the fixed 200.
            if (GameState.level.height * minimapScale < minimapMaxHeight) {
                minimapHeight = GameState.level.height * minimapScale;
                minimapCellY = 0;
            } else {
                minimapHeight = minimapMaxHeight;
                minimapCellY = BattleSimulator.clamp(minimapCenterY - minimapHeight / 2 / minimapScale, 0,
                        GameState.level.height - minimapHeight / minimapScale);
            }

            // The minimap is centred in a 240-pixel-wide area and in the canvas view height.
            minimapLeft = (240 - minimapWidth) / 2;
            minimapTop = (GameCanvas.viewHeight - minimapHeight) / 2;

            // Corners are drawn first, then each edge is tiled in 20-pixel steps. Every piece gets
            // the same -90/-60 shift, so corners and edges line up.
            drawSprites(2142, minimapLeft - 90, minimapTop - 60);
            drawSprites(2143, minimapLeft + minimapWidth - 90, minimapTop - 60);
            drawSprites(2144, minimapLeft + minimapWidth - 90, minimapTop + minimapHeight - 60);
            drawSprites(2145, minimapLeft - 90, minimapTop + minimapHeight - 60);
            for (int offset = 0; offset < minimapWidth; offset += 20) {
                drawSprites(2146, minimapLeft + offset - 90, minimapTop - 60);
            }
            for (int offset = 0; offset < minimapHeight; offset += 20) {
                drawSprites(2147, minimapLeft + minimapWidth - 90, minimapTop + offset - 60);
            }
            for (int offset = 0; offset < minimapWidth; offset += 20) {
                drawSprites(2148, minimapLeft + offset - 90, minimapTop + minimapHeight - 60);
            }
            for (int offset = 0; offset < minimapHeight; offset += 20) {
                drawSprites(2149, minimapLeft - 90, minimapTop + offset - 60);
            }
            // The backdrop under the terrain is filled at originX + 15, originY + 10, the same
            // offset the cell rectangles below use.
            GameState.engine.graphics[activeLayer].setColorRgb(1825);
            fillRectScaled(GameState.engine.graphics[activeLayer], originX + 15 + minimapLeft,
                    originY + 10 + minimapTop, minimapWidth, minimapHeight);
        }
        // This helper sets a clip in doubled coordinates rather than filling, so terrain and grid
        // drawing stays inside the minimap rectangle until the clip is widened at the end.
        fillScaledRect(GameState.engine.graphics[activeLayer], originX + 15 + minimapLeft, originY + 10 + minimapTop,
                minimapWidth, minimapHeight);
        // Directions 0 to 3 narrow the redraw to a 20-pixel strip along one edge; direction 2
        // keeps a single pixel row at the top. Any other value, including the 4 set above, covers
        // the whole minimap.
        int left, right;
        if (scrollDirection == 1) {
            left = minimapLeft + minimapWidth - 20;
        } else {
            left = minimapLeft;
        }
        if (scrollDirection == 0) {
            right = minimapLeft + 20;
        } else {
            right = minimapLeft + minimapWidth;
        }
        int top, bottom;
        if (scrollDirection == 3) {
            top = minimapTop + minimapHeight - 20;
        } else {
            top = minimapTop;
        }
        if (scrollDirection == 2) {
            bottom = minimapTop + 1;
        } else {
            bottom = minimapTop + minimapHeight;
        }
        // Run state for merging horizontally adjacent cells of the same colour and shade into one
        // rectangle. runLength counts cells since runStartX.
        byte runColor = -1;
        int runStartX = 0;
        int runShade = -1;
        int runLength = 0;
        // Pixels step by minimapScale, so each iteration handles one map cell.
        for (int y = top; y < bottom; y += minimapScale) {
            for (int x = left; x < right; x += minimapScale) {
                // Pixel offsets are turned back into map row and column by dividing by the scale
                // and adding the first visible cell.
                int cell = GameState.engine.mapCells[minimapCellY + (y - minimapTop) / minimapScale][minimapCellX
                        + (x - minimapLeft) / minimapScale];
                int shade = 0;
                // Fog masks hold one bit per column: column >> 5 picks a 32-bit word and column &
                // 31 the bit. For example, column 37 reads bit 5 of word 1. A clear bit in plane 0
                // marks the cell with -101; a clear bit in plane 1 hides it more lightly.
                if ((GameState.engine.fogMask[GameState.engine.currentPlayer][0][minimapCellX + (x - minimapLeft) /
                        minimapScale >> 5][minimapCellY + (y - minimapTop) / minimapScale] >> (minimapCellX
                        + (x - minimapLeft) / minimapScale & 31) & 1) == 0) {
                    cell = -101;
                } else if ((GameState.engine.fogMask[GameState.engine.currentPlayer][1][minimapCellX + (x - minimapLeft) /
                        minimapScale >> 5][minimapCellY + (y - minimapTop) / minimapScale] >> (minimapCellX
                        + (x - minimapLeft) / minimapScale & 31) & 1) == 0) {
                    // In the partly hidden case, a cell value of -1 to -100 refers to an object.
                    // It is shown as empty ground (0) unless bit 1 of that object's flag byte is
                    // set. shade 3 moves the colour lookup to the later palette rows.
                    cell = (-cell >= 1 && -cell <= 100 &&
                            (GameState.engine.objectData[6060 + -cell] >> 1 & 1) == 0
                            ? 0 : cell);
                    shade = 3;
                }
                // The first of 15 ascending thresholds that the cell value does not exceed picks
                // the colour band. A value above every threshold draws nothing and leaves the open
                // run untouched.
                for (int band = 0; band < 15; band++) {
                    if (cell <= GameState.engine.valueTable[GameState.engine.valueOffsets[3] + band]) {
                        // The last cell in the row closes the row's output, so no run carries over
                        // into the next row.
                        if (x >= right - minimapScale) {
                            // A matching last cell extends the open run by one and draws run and
                            // cell in a single rectangle.
                            if (runColor == GameState.engine.byteTable[GameState.engine.byteOffsets[90] + band]
                                    && runShade == shade) {
                                fillRectScaled(GameState.engine.graphics[activeLayer],
                                        originX + 15 + runStartX, originY + 10 +
                                        y, (1 + runLength) * minimapScale, minimapScale);
                            } else {
                                // Otherwise the pending run is drawn first, while its colour is
                                // still set; a run of length 0 yields zero width. The colour is
                                // then switched and the last cell drawn alone.
                                fillRectScaled(GameState.engine.graphics[activeLayer], originX +
                                                15 + runStartX,
                                        originY + 10 + y, runLength * minimapScale, minimapScale);
                                GameState.engine.graphics[activeLayer].setColor(
                                        GameState.engine.byteTable[GameState.engine.byteOffsets[shade + 84] + band] & 0xff,
                                        GameState.engine.byteTable[GameState.engine.byteOffsets[shade + 85] + band] & 0xff,
                                        GameState.engine.byteTable[GameState.engine.byteOffsets[shade + 86] + band] & 0xff);
                                fillRectScaled(GameState.engine.graphics[activeLayer], originX + 15 + x,
                                        originY + 10 + y, minimapScale, minimapScale);
                            }
                            // Run state is cleared before the next row starts.
                            runLength = 0;
                            runColor = (byte) -1;
                        } else if (runColor == GameState.engine.byteTable[GameState.engine.byteOffsets[90] + band]
                                && runShade == shade) {
                            runLength++;
                        } else {
                            // The finished run must be drawn before setColor replaces its colour;
                            // swapping these steps would paint the old run in the new colour.
                            if (runLength > 0) {
                                fillRectScaled(GameState.engine.graphics[activeLayer],
                                        originX + 15 + runStartX, originY + 10 +
                                        y, runLength * minimapScale,
                                        minimapScale);
                            }
                            runColor = GameState.engine.byteTable[GameState.engine.byteOffsets[90] + band];
                            GameState.engine.graphics[activeLayer].setColor(
                                    GameState.engine.byteTable[GameState.engine.byteOffsets[shade + 84] + band] & 0xff,
                                    GameState.engine.byteTable[GameState.engine.byteOffsets[shade + 85] + band] & 0xff,
                                    GameState.engine.byteTable[band + GameState.engine.byteOffsets[shade + 86]] & 0xff);
                            runLength = 1;
                            runStartX = x;
                            runShade = shade;
                        }
                        // Only the first matching band is used for a cell.
                        break;
                    }
                }
            }
        }
        // The grid overlay is tiled every 20 pixels, starting before the edge by the scrolled
        // amount modulo 20 so it moves with the map. Example: cell row 7 at scale 4 gives 28 % 20
        // = 8, so rows start 8 pixels above top.
        for (int y = top - (minimapCellY * minimapScale) % 20; y < bottom; y += 20) {
            for (int x = left - (minimapCellX * minimapScale) % 20; x < right; x += 20) {
                drawSprites(2150, x, y);
            }
        }
        // The clip is widened again so later drawing on this layer is not confined to the minimap.
        fillScaledRect(GameState.engine.graphics[activeLayer], 0, 0, 1000, 1000);
        // Resets the scroll direction after each paint.
        scrollDirection = -1;
    }

    /**
     * Picks a label sprite for the current screen and draws it horizontally centred at x 120 and
     * vertically centred in the view. Screen 16 instead gets one sprite at the top and one at the
     * bottom.
     */
    private void paintButtonLabel() {
        if ((screenId == 16)) {
            drawSpriteAligned(147, 120, 0, 1, 0);
            drawSpriteAligned(148, 120,
                    GameCanvas.viewHeight, 1, 0);
        } else if ((screenId == 41)) {
            drawSpriteAligned(143, 120,
                    GameCanvas.viewHeight / 2, 1, 0);
        } else if (screenId == 9 || screenId == 10 || screenId == 11
                || screenId == 57 || screenId == 58 || screenId == 116 || screenId == 121
                || screenId == 122) {
            drawSpriteAligned(140, 120,
                    GameCanvas.viewHeight / 2, 1, 0);
        } else if (screenId == 98 || screenId == 64) {
            drawSpriteAligned(144, 120,
                    GameCanvas.viewHeight / 2, 1, 0);
        } else if (screenId == 72 || screenId == 30) {
            drawSpriteAligned(142, 120,
                    GameCanvas.viewHeight / 2, 1, 0);
        } else if (screenId == 53 || screenId == 60 || screenId == 65) {
            drawSpriteAligned(139, 120,
                    GameCanvas.viewHeight / 2, 1, 0);
        } else if ((screenId == 22) || screenId == 120 || screenId == 19
                || (screenId == 46) || screenId == 20 || screenId == 29
                || screenId == 79 || screenId == 106 || screenId == 107 || screenId == 108
                || screenId == 109 || screenId == 110) {
            drawSpriteAligned(145, 120,
                    GameCanvas.viewHeight / 2, 1, 0);
        } else if ((GameState.engine.byteTable[GameState.engine.byteOffsets[101]
                + (screenId >> 3)] & 1 << (screenId & 7)) == 0 && screenId != 125) {
            screenCompleted = false;
            drawSpriteAligned(141, 120,
                    GameCanvas.viewHeight / 2, 1, 0);
            // The progress sprite is 1922 plus (progress - 40) / 10, floored at 0; screen 55 uses
            // 1932 instead. Example: progress 75 gives 1925, while progress 30 gives -1 by integer
            // division, raised to 0, so 1922.
            drawSprites(screenId == 55 ? 1932 : Math.max((progress - 40) / 10, 0) + 1922,
                    30,
                    listTop + rowCount / 2 * rowHeight + 3 - 0 - 60);
        } else {
            screenCompleted = true;
            drawSpriteAligned(141, 120,
                    GameCanvas.viewHeight / 2, 1, 0);
        }
    }

    // Values at or above the limit are shortened to thousands ("K") or millions ("M").
    private static String formatAmount(int bal, int limit, int scale) {
        // Below the limit the exact value is returned. Otherwise integer division truncates:
        // 1,999,999 with scale 1,000,000 gives "1M". Any scale other than 1000 gets the "M"
        // suffix.
        if (bal < limit) {
            return "" + bal;
        }
        return bal / scale + (scale == 1000 ? "K" : "M");
    }

    /**
     * Draws an optional indicator for a side panel row. Format 1 shows the hint text when hints
     * are enabled and messages exist; format 2 shows the badge while the queue is non-empty;
     * format 3 shows it while something is selected. Other formats draw nothing.
     */
    private void drawSideInfo(int fmt, int lineIadx, int sprId, int sprParam) {
        switch (fmt) {
            case 1:
                if (GameState.hintLevel > 0 &&
                        countMessages() > 0) {
                    TextBox.pushTextLine(sprId, sprParam, 1, hintText, -1);
                }
                break;
            case 2:
                if (queueSize > 0) {
                    placeUnitSprite(lineIadx, sprId, sprParam, badgeSprite, -1);
                }
                break;
            case 3:
                if (GameState.selection != null && GameState.selection.count > 0) {
                    placeUnitSprite(lineIadx, sprId, sprParam, badgeSprite, -1);
                }
                break;
        }
    }

    /**
     * Draws one element of an info row chosen by line number, with msgIdx selecting the part: a
     * highlight sprite, a button, a label or a value.
     */
    private void drawCellInfo(int lineNum, int msgIdx, int xOff, int yOff, int sprIdx) {
        switch (lineNum) {
            case 1:
                // The row sprite is skipped while the engine is in states 1 to 3, while popup 151
                // is open, or once slotCount reaches maxSlots. The default branch uses the same
                // gate.
                if (GameState.engine.state != 2 && GameState.engine.state != 1 && GameState.engine.state != 3 &&
                        popupId != 151 && slotCount < GameState.engine.maxSlots) {
                    drawSprites(xOff, yOff, sprIdx);
                }
                break;
            case 15:
                // Registers a touch zone whose index comes from the byte table section 77. In mode
                // 1 msgIdx indexes it directly; otherwise msgIdx 1 or 2 is shifted down by one.
                // Rows 0 and 1 take the position, and rows 2 and 3 take the size entries of sprite
                // xOff.
                if ((msgIdx > 0) && msgIdx < 3 || (GameState.engine.mode == 1)) {
                    byte zone = GameState.engine.byteTable[GameState.engine.byteOffsets[77] + msgIdx
                            - (GameState.engine.mode == 1 ? 0 : 1)];
                    GameState.touchZones[0][zone] = yOff;
                    GameState.touchZones[1][zone] = sprIdx;
                    GameState.touchZones[2][zone] = GameState.engine.spriteInfo[3][xOff];
                    GameState.touchZones[3][zone] = GameState.engine.spriteInfo[4][xOff];
                }
                break;
            case 6:
                // The sprite after xOff is drawn when the option toggle is off.
                drawSprites(xOff +
                                (GameState.engine.optionToggle ? 0 : 1),
                        yOff, sprIdx);
                break;
            default:
                if (GameState.engine.mode == 2) {
                    if (lineNum > 2 && lineNum < 5 &&
                            msgIdx > 1) {
                        TextBox.pushTextLine(yOff, sprIdx, msgIdx == 2 ? 1 : 0,
                                msgIdx == 2 ? lineNum == 3 ? "-" : "+" :
                                        "" +
                                                GameState.engine.byteTable[GameState.engine.byteOffsets[77] + lineNum - 3],
                                msgIdx == 2 ? -1 : 1);
                    }
                } else if (GameState.engine.state != 2 && GameState.engine.state != 1 &&
                        GameState.engine.state != 3 && popupId != 151 &&
                        slotCount < GameState.engine.maxSlots) {
                    // msgIdx 1 places the row's button sprite, taken from buttonSprites at lineNum
                    // - 2; a negative entry means none.
                    if (msgIdx == 1 && GameState.buttonSprites[lineNum + 0 - 2] >= 0) {
                        placeUnitSprite(xOff, yOff, sprIdx, GameState.buttonSprites[0 + lineNum - 2], -1);
                    }
                    // The selected side's row (lineNum - 1 == selectedSide) may draw its highlight
                    // sprite. Its texts use alignment arguments 0 and 2 instead of -1 and 1.
                    // msgIdx 2 shows sideStats entry 50, and higher msgIdx show the table value at
                    // lineNum - 2.
                    if (lineNum - 1 == selectedSide) {
                        if (msgIdx == 0) {
                            drawSprites(xOff, yOff, sprIdx);
                        } else if (msgIdx > 1) {
                            TextBox.pushTextLine(yOff, sprIdx,
                                    msgIdx == 2 ? 1 : 0,
                                    "" +
                                            (msgIdx == 2 ? (int) GameState.engine.sideStats[lineNum - 1][50]
                                                    : (int) GameState.engine.byteTable[GameState.engine.byteOffsets[77]
                                                    + lineNum - 2]),
                                    msgIdx == 2 ? 0 : 2);
                        }
                    } else if (msgIdx > 1) {
                        TextBox.pushTextLine(yOff, sprIdx,
                                msgIdx == 2 ? 1 : 0,
                                "" +
                                        (msgIdx == 2 ? (int) GameState.engine.sideStats[lineNum - 1][50]
                                                : (int) GameState.engine.byteTable[GameState.engine.byteOffsets[77] +
                                                lineNum - 2]),
                                msgIdx == 2 ? -1 : 1);
                    }
                }
                break;
        }
    }

    /**
     * Despite the name, this sets the clip rather than filling. All four values are doubled: (15,
     * 10, 200, 150) becomes a clip of (30, 20, 400, 300).
     */
    private static void fillScaledRect(AbstractGraphics g, int x, int y, int w, int h) {
        g.setClip(0 + (x << 1), y << 1, w << 1, h << 1);
    }

    /**
     * Draws one line of the unit panel for the unit at unitSlot in the current category group,
     * where lineIdx picks the stat, button or image.
     */
    private void drawUnitStat(int lineIdx, int lineIadx, int url, int sprId, int sprParam) {
        // The group's size is the difference between two consecutive start entries. For example,
        // starts 3 and 7 give 4 units.
        unitSlotCount =
                GameState.engine.byteTable[GameState.engine.byteOffsets[(GameState.category * 2) + 108]
                        + GameState.categoryIndex[GameState.category] + 1] -
                        GameState.engine.byteTable[GameState.engine.byteOffsets[(GameState.category * 2) + 108]
                                + GameState.categoryIndex[GameState.category]];
        // The slot is forced into 0 .. unitSlotCount - 1, so with 4 units a slot of 9 becomes 3.
        unitSlot = Math.min(Math.max(unitSlot, 0), unitSlotCount - 1);
        // The unit id is read from the paired list section at the group start plus the slot. Its
        // level then indexes the attribute and cost tables.
        int unitIndex =
                GameState.engine.byteTable[GameState.engine.byteOffsets[(GameState.category * 2) + 107] +
                        GameState.engine.byteTable[GameState.engine.byteOffsets[(GameState.category * 2) + 108]
                                + GameState.categoryIndex[GameState.category]] + unitSlot];
        byte unitLevel = GameState.level.unitLevels[unitIndex];
        switch (lineIdx) {
            case 0:
                // The previous arrow shows only past the first slot, and the next arrow (case 1)
                // only before the last. lineIadx 0 draws the arrow sprite; otherwise button
                // sprites 10 or 11 are placed when non-negative.
                if (unitSlot > 0) {
                    if (lineIadx == 0) {
                        drawSprites(url, sprId, sprParam);
                    } else if (GameState.buttonSprites[10] >= 0) {
                        placeUnitSprite(url, sprId, sprParam, GameState.buttonSprites[10], (-1));
                    }
                }
                break;
            case 1:
                if (unitSlot < unitSlotCount - 1) {
                    if (lineIadx == 0) {
                        drawSprites(url, sprId, sprParam);
                    } else if (GameState.buttonSprites[11] >= 0) {
                        placeUnitSprite(url, sprId, sprParam, GameState.buttonSprites[11], (-1));
                    }
                }
                break;
            case 9:
                // Shows 10 minus attribute 0 of the unit's level.
                TextBox.pushTextLine(sprId, sprParam,
                        1,
                        "" +
                                (10 - GameState.engine.unitAttrs[0][unitLevel]), -1);
                break;
            case 10:
                // The cost is the table value scaled by costScale[0] in tenths: 120 with scale 15
                // shows 180.
                TextBox.pushTextLine(sprId, sprParam,
                        1,
                        "" +
                                (GameState.engine.valueTable[unitLevel + GameState.engine.valueOffsets[5]] *
                                        GameState.level.costScale[0] / 10), -1);
                break;
            case 5:
                if (GameCanvas.reducedSet) {
                    // The portrait is loaded and scaled once, then reused until it is marked dirty again.
                    if (portraitDirty) {
                        try {
                            // The portrait path is built from portrait id + 1, padded to two
                            // digits: id 4 loads "/r/u05" and id 11 loads "/r/u12". The image is
                            // then scaled to double size.
                            portrait =
                                    Sprite.loadImage((GameState.portraitIds[GameState.engine.byteTable[
                                            GameState.engine.byteOffsets[(GameState.category * 2) + 107] +
                                            GameState.engine.byteTable[GameState.engine.byteOffsets[(GameState.category * 2) + 108]
                                                    + GameState.categoryIndex[GameState.category]] + unitSlot]] +
                                            1 < 10 ? "/r/u0" : "/r/u") +
                                            (GameState.portraitIds[GameState.engine.byteTable[
                                                    GameState.engine.byteOffsets[(GameState.category * 2) + 107] +
                                                    GameState.engine.byteTable[GameState.engine.byteOffsets[(GameState.category * 2) + 108]
                                                            + GameState.categoryIndex[GameState.category]] + unitSlot]] +
                                                    1));
                            portrait = scaleImage2x(portrait);
                        } catch (Exception e) {
                        }
                        // The flag is cleared even when loading throws, so a failed load is not
                        // retried and portrait keeps the last value assigned to it.
                        portraitDirty = false;
                    }
                    drawImageSafe
                            (GameState.engine.graphics[activeLayer], portrait, 0, 0,
                                    portrait.getWidth(),
                                    portrait.getHeight(), sprId + 15,
                                    sprParam + 10, 0);

                } else {
                    // Without the reduced set, the portrait is a sprite at the portrait id offset
                    // by url.
                    drawSprites
                            (GameState.portraitIds[GameState.engine.byteTable[
                                            GameState.engine.byteOffsets[(GameState.category * 2) + 107]
                                                    + GameState.engine.byteTable[GameState.engine.byteOffsets[(GameState.category * 2) + 108]
                                                    + GameState.categoryIndex[GameState.category]] + unitSlot]] + url,
                                    sprId,
                                    sprParam);
                }
                break;
            case 3:
                // The decrease button shows while the amount is above 0, and the increase button
                // (case 2) while it is below 50.
                if (GameState.unitAmounts[unitSlot] > 0) {
                    if (lineIadx == 0) {
                        drawSprites(url, sprId, sprParam);
                    } else if ((GameState.buttonSprites[13] >= 0)) {
                        placeUnitSprite(url, sprId, sprParam, GameState.buttonSprites[13], (-1));
                    }
                }
                break;
            case 2:
                if (GameState.unitAmounts[unitSlot] < 50) {
                    if (lineIadx == 0) {
                        drawSprites(url, sprId, sprParam);
                    } else if (GameState.buttonSprites[12] >= 0) {
                        placeUnitSprite(url, sprId, sprParam, GameState.buttonSprites[12], (-1));
                    }
                }
                break;
            case 6:
                TextBox.pushTextLine(sprId, sprParam, 1,
                        "" +
                                (int) GameState.unitAmounts[unitSlot], -1);
                break;
            case 15:
                // Maps lineIadx 0 to 7 onto touch zone slots 4, 6, 2, 8, 1, 0 and 3; any other
                // value uses slot 5.
                int iconIndex =
                        lineIadx == 0 ? 4 : (lineIadx == 1 ? 6 :
                                (lineIadx == 2 ? 2 : (lineIadx == 3 ? 8 :
                                        (lineIadx == 4 ? 1 : (lineIadx == 5 ? 0 :
                                                (lineIadx == 6 ? 3 : 5))))));
                GameState.touchZones[0][iconIndex] = 0 + sprId;
                GameState.touchZones[1][iconIndex] = sprParam;
                GameState.touchZones[2][iconIndex] = GameState.engine.spriteInfo[3][url];
                GameState.touchZones[3][iconIndex] = GameState.engine.spriteInfo[4][url];
                break;
            case 7:
                TextBox.pushTextLine(sprId, sprParam, 1,
                        "" +
                                (int) GameState.engine.unitAttrs[4][unitLevel], -1);
                break;
            case 8:
                TextBox.pushTextLine(sprId, sprParam, 1,
                        "" +
                                (int) GameState.engine.unitAttrs[2][unitLevel], -1);
                break;
            case 11:
                // The progress bar shows only on the slot whose number matches the object's stored
                // slot value.
                if (unitSlot == GameState.engine.objectData[-slotBase + 6868]) {
                    if (lineIadx == 0) {
                        drawSprites(url, sprId, sprParam);
                    } else {
                        // Progress bar drawn as full segments followed by one partial segment.
                        int segment = 0;
                        // Build time is the level's base value times a rate scale in tenths, times
                        // 20. The speed is 20 plus an upgrade bonus once the player reaches the
                        // required level. Example: base 5 and scale 12 give 6 * 20 = 120, and
                        // bonus 4 gives speed 24 and rate 5.
                        int cost = GameState.engine.byteTable[unitLevel + GameState.engine.byteOffsets[53]]
                                * GameState.level.rateScale[GameState.engine.byteTable[GameState.engine.byteOffsets[106] +
                                GameState.engine.objectData[-slotBase + 5656]]] / 10 * 20;
                        int speed =
                                ((GameState.playerLevels[GameState.engine.currentPlayer] >=
                                        GameState.engine.requiredLevel)
                                        ? GameState.playerUpgrades[GameState.engine.currentPlayer][((GameState.engine.byteTable[
                                        GameState.engine.byteOffsets[106] + GameState.engine.objectData[-slotBase + 5656]]) %
                                        3) + 10 - 1] : 0) + 20;

                        int rate = cost / speed;
                        // The stored progress is converted to filled pixels out of 52: progress 3
                        // at rate 5 fills 3 * 52 / 5 = 31.
                        int filled = GameState.engine.objectData[-slotBase + 6565] * 52 / rate;
                        // Full segments are drawn at multiples of the segment sprite's width, with
                        // barWidth set before each draw. Example: width 8 and 31 pixels give
                        // segments at 0, 8 and 16, then a 7-pixel remainder at 24.
                        for (/**/;
                             segment < filled / (GameState.engine.spriteInfo[3][1482] & 255);
                             segment++) {
                            barWidth = GameState.engine.spriteInfo[3][1482] & 255;
                            drawSprite(url, barWidth * segment + sprId, sprParam);
                        }
                        // The last draw uses the remainder as barWidth; a remainder of 0 still
                        // issues the call.
                        barWidth = filled % (GameState.engine.spriteInfo[3][1482] & 255);
                        drawSprite(url, segment * (GameState.engine.spriteInfo[3][1482] & 255) + sprId, sprParam);
                    }
                }
                break;
            case 4:
                // The unit name is text 212 plus the unit id.
                TextBox.pushLine(sprId, sprParam, 1, 212 + unitIndex);
                break;
        }
    }

    // Axis-aligned lines are drawn two pixels thick.
    private static void drawScaledLine(AbstractGraphics g, int x0, int y0, int x1, int y1) {
        // Coordinates are doubled to the graphics scale before drawing.
        x0 <<= 1;
        x1 <<= 1;
        y0 <<= 1;
        y1 <<= 1;
        // For a mostly horizontal line, two lines are drawn a pixel apart vertically, each
        // extended one pixel past x1. Example: (10, 5)–(20, 5) draws (20, 11)–(41, 11) and (20,
        // 10)–(41, 10). A single point falls into the vertical branch and becomes a 2×2 block.
        if (x0 == x1 || y0 == y1) {
            if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) {
                g.drawLine(x0, y0 + 1, x1 + 1, y1 + 1);
                g.drawLine(x0, y0, ++x1, y1);
            } else {
                g.drawLine(x0 + 1, y0, x1 + 1, y1 + 1);
                g.drawLine(x0, y0, x1, ++y1);
            }
        } else {
            // Diagonal lines are drawn once, unthickened.
            g.drawLine(x0, y0, x1, y1);
        }
    }

    /**
     * Runs the current soft-key action for the left or right key.
     */
    private void handleAction(boolean left) {
        // The unit selection is cleared before the key checks, so it is dropped even when the key
        // is disabled.
        GameState.engine.selectedUnit = -1;
        if (left && !GameState.leftEnabled) {
            return;
        }
        if (!(left) && !GameState.rightEnabled) {
            return;
        }
        switch (GameState.actionType) {
            case 0:
            case 1:
                closeMenu();
                break;
            case 3:
                GameState.engine.navigate(AppConfig.storeUrl);
                break;
            case 4:
                // The left key proceeds only if the URL check passes, then falls through into case
                // 5's navigate(null); the right key just closes the menu.
                if (left) {
                    if (!AppConfig.checkUrl(AppConfig.decodeUtf(AppConfig.emptyBytes, (true)))) {
                        return;
                    }
                } else {
                    closeMenu();
                    return;
                }
            case 5:
                GameState.engine.navigate(null);
                break;
        }

    }

    // Every cell of the footprint must be empty, explored, visible and unoccupied.
    private boolean canPlaceAt(int u, int v, int loc) {
        // The footprint size comes from sprite rows 19 (height) and 18 (width) for ids below 121;
        // larger ids use one cell.
        for (int y = v; y < v + (loc < 121 ? GameState.engine.spriteInfo[19][loc] : (byte) 1); y++) {
            for (int x = u; x < u
                    + (loc < 121 ? GameState.engine.spriteInfo[18][loc] : (byte) 1); x++) {
                // Each cell needs map value 0, both fog bits set (same word/bit indexing as the
                // minimap) and a negative occupancy entry.
                if (GameState.engine.mapCells[y][x] != 0
                        || (GameState.engine.fogMask[GameState.engine.currentPlayer][0][x >> 5][y] >> (x & 31) & 1) == 0
                        || (GameState.engine.fogMask[GameState.engine.currentPlayer][1][x >> 5][y] >> (x & 31) & 1) == 0
                        || GameState.occupancy[y][x] >= 0) {
                    return false;
                }
            }
        }
        // The result is the canPlace field, not a fresh value. For ids below 121, a false already
        // stored there is returned even when every cell passes. For larger ids, canMoveTo is
        // consulted only while canPlace is still true.
        if (loc >= 121 && canPlace) {
            canPlace = canMoveTo(u, v);
        }
        return canPlace;
    }

}
