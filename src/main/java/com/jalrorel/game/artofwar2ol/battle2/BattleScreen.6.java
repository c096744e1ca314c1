package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;

public final class BattleScreen extends BattleMap {
    int screenState;

    private void drawSlot(int kind, int state, int slot, int anchorX, int anchorY) {
        switch (kind) {
            case 0:
                switch (state) {
                    case 0:
                        if (Game.iconFrames[4] >= 0) {
                            drawObject(slot, anchorX, anchorY, Game.iconFrames[4], -1);
                        }
                        break;
                    case 1:
                        if (Game.iconFrames[6] >= 0) {
                            drawObject(slot, anchorX, anchorY, Game.iconFrames[6], -1);
                        }
                        break;
                    default:
                        TextRenderer.addText(anchorX, anchorY, 0, "" + (int) Game.battle.playerStats[Game.battle.currentPlayer][0], -1);
                        break;
                }
                break;
            case 1:
                switch (state) {
                    case 0:
                        // The marker shows only while the count plus extraCount exceeds the limit
                        // in stat 3.
                        if (Game.battle.playerStats[Game.battle.currentPlayer][2] + extraCount > Game.battle.playerStats[Game.battle.currentPlayer][3]) {
                            drawSpriteGroup(slot, anchorX, anchorY);
                        }
                        break;
                    case 1:
                        if (Game.iconFrames[8] >= 0) {
                            drawObject(slot, anchorX, anchorY, Game.iconFrames[8], -1);
                        }
                        break;
                    default:
                        TextRenderer.addText(anchorX, anchorY, 0, Game.battle.playerStats[Game.battle.currentPlayer][2] + extraCount + "/" + (int) Game.battle.playerStats[Game.battle.currentPlayer][3], -1);
                        break;
                }
                break;
            case 2:
                switch (state) {
                    case 0:
                        if (Game.iconFrames[5] >= 0) {
                            drawObject(slot, anchorX, anchorY, Game.iconFrames[5], -1);
                        }
                        break;
                    case 1:
                        if (Game.iconFrames[7] >= 0) {
                            drawObject(slot, anchorX, anchorY, Game.iconFrames[7], -1);
                        }
                        break;
                    default:
                        // Alignment flag 0 is used only when icon frame 5 is 0 or 1.
                        TextRenderer.addText(anchorX, anchorY, 0, "" + (int) Game.battle.playerStats[Game.battle.currentPlayer][4], Game.iconFrames[5] >= 0 && Game.iconFrames[5] <= 1 ? 0 : -1);
                        break;
                }
                break;
            case 3: // minimap
                switch (state) {
                    case 0:
                        // State 0 stores the minimap's half-size in fields for use by later
                        // states.
                        this.anchorX = anchorX;
                        this.anchorY = anchorY;
                        break;
                    case 2:
                        if (Game.iconFrames[9] >= 0) {
                            drawObject(slot, anchorX, anchorY, Game.iconFrames[9], -1);
                        }
                        break;
                    default:
                        if (Game.battle.minimapShown) {
                            // Window origin is the view's left column + 8 and middle row, minus
                            // the half-size stored in state 0, so this case needs state 0 to run
                            // first for the same slot.
                            int startmapX = Game.mapView.viewLeft + 8 - this.anchorX;
                            int startmapY = Game.mapView.viewTop + Game.mapView.viewRows / 2 - this.anchorY;
                            drawFrame(Game.battle.layers[layerIndex], x + 15, y + 10, anchorX, anchorY);
                            // The loops cover twice the stored half-size in each axis; rows and
                            // columns outside the map are skipped, so a window near the edge draws
                            // partly empty.
                            for (int i = 0; i < this.anchorY * 2; i++) {
                                if (startmapY + i >= 0 && startmapY + i < Game.mapView.rows) {
                                    for (int i2 = 0; i2 < this.anchorX * 2; i2++) {
                                        if (startmapX + i2 >= 0 && startmapX + i2 < Game.mapView.columns) {
                                            // one visibility bit per cell, 32 columns packed into each int
                                            if ((Game.battle.visibility[Game.battle.currentPlayer][0][startmapX + i2 >> 5][startmapY + i] >> (startmapX + i2 & 31) & 1) != 0) {
                                                int i3 = Game.battle.cells[startmapY + i][startmapX + i2];
                                                if (i3 >= 1 && i3 <= 100) {
                                                    if ((Game.battle.visibility[Game.battle.currentPlayer][1][startmapX + i2 >> 5][startmapY + i] >> (startmapX + i2 & 31) & 1) != 0) {
                                                        int j = i3 + 2323;
                                                        // Visible enemy-held cell: the sprite group comes
                                                        // from the unit's record, offset by four groups for
                                                        // ids 51..100, so ids 1..50 and 51..100 draw from
                                                        // two separate sets of four.
                                                        drawSpriteGroup(Game.battle.byteData[Game.battle.byteOffsets[68] + Game.battle.unitData[j]] + 2148 + (i3 - 1) / 50 * 4, i2 - 90, i - 60);
                                                        // The frame index is drawn only if it lies within
                                                        // frame range 290 (end minus start), so a stale or
                                                        // negative value skips the overlay rather than
                                                        // indexing past the sprite's frames.
                                                        if (Game.battle.unitData[i3 + 5151] >= 0 && Game.battle.unitData[i3 + 5151] <= Game.battle.frameRanges[6][290] - Game.battle.frameRanges[5][290]) {
                                                            drawObject(290, i2, i, Game.battle.unitData[i3 + 5151], -1);
                                                        }
                                                    }
                                                } else if (-i3 >= 1 && -i3 <= 100 && (Game.battle.unitData[-i3 + 6060] >> 1 & 1) != 0 && Game.battle.unitData[-i3 + 5252] == startmapX + i2 && Game.battle.unitData[-i3 + 5353] == startmapY + i) {
                                                    drawSpriteGroup((-i3 - 1) / 50 * 4 + 2148, i2 - 90, i - 60);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Clip is reset to a 1000x1000 area so later drawing is not cut to the
                            // minimap rectangle.
                            drawFrame(Game.battle.layers[layerIndex], 0, 0, 1000, 1000);
                        }
                        break;
                }
                break;
            case 4:
                if(Game.battle.minimapShown){
                    drawSpriteGroup(slot, anchorX, anchorY);
                }
                else{
                    // Map cells are redrawn at most once every 10 ticks; the cached image is
                    // blitted each call.
                    if(Game.battle.tick - lastTick >= 10){
                    drawMapCells(slot + 1);
                    }
                    Game.battle.layers[layerIndex].drawImage(Game.battle.images[2], 1 * (x + 15), 1 * (y + 10), 0);
                }
                break;
            case 5:
                drawSpriteGroup((Game.battle.firstSide ? 0 : 1) + slot, anchorX, anchorY);
                break;
            case 6:
                if(Game.timeBarIndex >= 0 ){
                if (sprite != null) {
                    switch (state) {
                        case 0:
                            dragStart = anchorX;
                            break;
                        case 1:
                            drawSpriteGroup(slot, anchorX, anchorY);
                            break;
                        case 2:
                            // The drag offset shrinks linearly as the turn goes on: the full drag
                            // length at turnStartTick, zero at the player's end tick. If the end
                            // tick is not after the start, no shrink is applied, which also keeps
                            // it from dividing by zero.
                            dragOffset = dragStart - anchorX - (Game.turnEndTicks[Game.battle.currentPlayer] <= Game.turnStartTick ? 0 : (dragStart - anchorX) * (Game.battle.tick - Game.turnStartTick) / (Game.turnEndTicks[Game.battle.currentPlayer] - Game.turnStartTick));
                            drawMarker(slot, anchorX, anchorY);
                            break;
                        case 3:
                            tryPaintFrame(Game.battle.layers[layerIndex], sprite, 0, 0, sprite.getWidth() / 1, sprite.getHeight() / 1, anchorX + 15 + x - Game.battle.cameraX, anchorY + 10 + y - Game.battle.cameraY, 0);
                            break;
                    }
                }
            }
                break;
            case 7:
                // The countdown blinks (hidden 3 of every 6 frames) in its last 5 seconds;
                // settings[4][0] is the turn length in seconds.
                if ((Game.battle.turnState == 0 || Game.battle.turnState == 3) && !(Game.battle.turnState == 0 && Game.battle.turnStartTime + Game.settings[4][0] * 1000 - Game.battle.currentTime < 5000 && frameTick % 6 >= 3)) {
                    // In state 0 the time left is shown in seconds from wall-clock ms; in state 3
                    // it comes from ticks at 8 per second. Single digits get a leading zero.
                    long l = Game.battle.turnState == 0 ? (Game.battle.turnStartTime + Game.settings[4][0] * 1000 - Game.battle.currentTime) / 1000 : ((Game.turnCounters[0] + 1) * Game.settings[5][0] * 8 - Game.battle.tick) / 8;
                    TextRenderer.addText(anchorX, anchorY, 1, (l < 10 ? "0" : "") + l, Game.battle.turnState == 0 ? 0 : -1);
                }
                break;
            case 8:
                if (Game.battle.turnState != 0 && Game.battle.turnState != 3) {
                    drawObject(slot, anchorX, anchorY, frameTick, -1);
                }
                break;
            case 9:
                if (Game.battle.turnState == 0 && Game.battle.turnStartTime + Game.settings[4][0] * 1000 - Game.battle.currentTime < 5000) {
                    drawObject(slot, anchorX, anchorY, frameTick, -1);
                }
                break;
            case 10:
                drawSpriteGroup((Game.battle.turnState == 0 ? 1 : 0) + slot, anchorX, anchorY);
                break;
            case 11:
                drawSpriteGroup(slot, anchorX, GameScreen.textWidth + anchorY);
                break;
            case 12:
                if (Game.battle.heroStats[0][50] > 0) {
                    switch (state) {
                        case 0:
                            drawSpriteGroup(slot, anchorX, GameScreen.textWidth + anchorY);
                            break;
                        case 1:
                            TextRenderer.addText(anchorX, GameScreen.textWidth + anchorY, 1, "" + (int) Game.battle.heroStats[0][50], -1);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 15: // store button position
                // State 0 writes button rect 9 and other states write rect 2, the latter moved
                // down by the text area height.
                int i = state == 0 ? 9 : 2;
                Game.buttonRects[0][i] = anchorX;
                Game.buttonRects[1][i] = anchorY + (state == 0 ? 0 : GameScreen.textWidth);
                Game.buttonRects[2][i] = Game.battle.slotLayout[3][slot];
                Game.buttonRects[3][i] = Game.battle.slotLayout[4][slot];
                break;
        }
    }

    private static void drawQuad(AbstractGraphics gfx, int i, int j, int k, int l) {
        gfx.drawRect(i, j, k, l);
    }

    /**
     * When flag is set, Game.lastIndex is set to the range end even if i is outside the range.
     */
    private static boolean isInRange(int i, boolean flag) {
        if (flag) {
            Game.lastIndex = Game.range.last;
        }
        return i >= Game.range.first && i <= Game.range.last;
    }

    private final int getFrameIndex() {
        // Maps an action id to a hint frame: 122, 121 and 116 are fixed; ids up to 11 give id +
        // 65; others give id + 20.
        return currentAction == 122 ? 81 : currentAction == 121 ? 80 : currentAction == 116 ? 79 : currentAction <= 11 ? currentAction + 74 - 9 : currentAction + 77 - 57;
    }

    private void drawMinimap() {
        int i2;
        // phase is set to 4 just before the test, so the else branch always runs; later code reads
        // phase to size the drawn area, and phase is set to -1 on exit.
        phase = 4;
        if (phase != 4) {
            Game.battle.layers[1].drawImage(Game.battle.images[0], Game.battle.byteData[Game.battle.byteOffsets[12] + phase * 2] * 20 * 1, Game.battle.byteData[Game.battle.byteOffsets[12] + phase * 2 + 1] * 20 * 1, 0);
            Game.battle.layers[0].drawImage(Game.battle.images[1], 0, 0, 0);
        } else {
            enterLevel(false);
            phase = 4;
            // Recentering happens once per request, on the view's left column + 8 and middle row,
            // like the minimap window in drawSlot.
            if (needsCenter) {
                gridCol = Game.mapView.viewLeft + 8;
                gridRow = Game.mapView.viewTop + Game.mapView.viewRows / 2;
                needsCenter = false;
            }
            // A map narrower than 440 px is shown whole from column 0; otherwise the first column
            // is clamped so the 440 px window never runs past either map edge.
            if (Game.mapView.columns * cellSize < 440) {
                gridW = Game.mapView.columns * cellSize;
                gridStartCol = 0;
            } else {
                gridW = 440;
                // Example: cellSize 4 and gridCol 30 give 30 - 440/2/4 = -25, clamped to 0.
                gridStartCol = BattleEngine.clamp(gridCol - gridW / 2 / cellSize, 0, Game.mapView.columns - gridW / cellSize);
            }
            if (Game.mapView.rows * cellSize < maxGridH) {
                gridH = Game.mapView.rows * cellSize;
                gridStartRow = 0;
            } else {
                gridH = maxGridH;
                gridStartRow = BattleEngine.clamp(gridRow - gridH / 2 / cellSize, 0, Game.mapView.rows - gridH / cellSize);
            }
            // The grid is centered across a 480-wide screen and vertically in the text area
            // height.
            gridLeft = (480 - gridW) / 2;
            controller = (GameScreen.textWidth - gridH) / 2;
            drawSpriteGroup(2164, gridLeft - 90, controller - 60);
            drawSpriteGroup(2165, gridLeft + gridW - 90, controller - 60);
            drawSpriteGroup(2166, gridLeft + gridW - 90, controller + gridH - 60);
            drawSpriteGroup(2167, gridLeft - 90, controller + gridH - 60);
            for (i2 = 0; i2 < gridW; i2 += 20) {
                drawSpriteGroup(2168, gridLeft + i2 - 90, controller - 60);
            }
            for (i2 = 0; i2 < gridH; i2 += 20) {
                drawSpriteGroup(2169, gridLeft + gridW - 90, controller + i2 - 60);
            }
            for (i2 = 0; i2 < gridW; i2 += 20) {
                drawSpriteGroup(2170, gridLeft + i2 - 90, controller + gridH - 60);
            }
            for (i2 = 0; i2 < gridH; i2 += 20) {
                drawSpriteGroup(2171, gridLeft - 90, controller + i2 - 60);
            }
            Game.battle.layers[layerIndex].setColor(1825);
            drawSprite(Game.battle.layers[layerIndex], x + 15 + gridLeft, y + 10 + controller, gridW, gridH);
        }
        drawFrame(Game.battle.layers[layerIndex], x + 15 + gridLeft, y + 10 + controller, gridW, gridH);
        int k4 = phase == 1 ? gridLeft + gridW - 20 : gridLeft;
        int l4 = phase == 0 ? gridLeft + 20 : gridLeft + gridW;
        int i5 = phase == 3 ? controller + gridH - 20 : controller;
        int j5 = phase == 2 ? controller + 1 : controller + gridH;
        // cells of one color in a row are merged into a single fill
        byte byte0 = -1;
        int k5 = 0;
        int l5 = -1;
        int j1 = 0;
        int k1;
        for (k1 = i5; k1 < j5; k1 += cellSize) {
            for (int l1 = k4; l1 < l4; l1 += cellSize) {
                short word0 = Game.battle.cells[gridStartRow + (k1 - controller) / cellSize][gridStartCol + (l1 - gridLeft) / cellSize];
                int k2;
                // A column index below 32 always uses word 0 of the visibility bitmap; layer 0
                // clear means the cell was never seen and is drawn as -101, the fog color.
                if ((Game.battle.visibility[Game.battle.currentPlayer][0][gridStartCol + (l1 - gridLeft) / cellSize >> 5 == 0 ? 0 : gridStartCol + (l1 - gridLeft) / cellSize >> 5][gridStartRow + (k1 - controller) / cellSize] >> (gridStartCol + (l1 - gridLeft) / cellSize & 31) & 1) == 0) {
                    word0 = -101;
                    k2 = 0;
                } else if ((Game.battle.visibility[Game.battle.currentPlayer][1][gridStartCol + (l1 - gridLeft) / cellSize >> 5 == 0 ? 0 : gridStartCol + (l1 - gridLeft) / cellSize >> 5][gridStartRow + (k1 - controller) / cellSize] >> (gridStartCol + (l1 - gridLeft) / cellSize & 31) & 1) == 0) {
                    if (-word0 >= 1 && -word0 <= 100 && (Game.battle.unitData[-word0 + 6060] >> 1 & 1) == 0) {
                        word0 = 0;
                    }
                    k2 = 3;
                } else {
                    k2 = 0;
                }
                // The first of the 15 thresholds that is >= the cell value picks the color class;
                // a value above all of them draws nothing for that cell.
                for (int l2 = 0; l2 < 15; l2++) {
                    if (word0 > Game.battle.shortData[Game.battle.shortOffsets[3] + l2]) {
                        continue;
                    }
                    // Last cell in the row: the pending run is flushed, extended by one if this
                    // cell has the same color and palette, otherwise drawn and followed by a
                    // single cell in the new color.
                    if (l1 >= l4 - cellSize) {
                        if (byte0 == Game.battle.byteData[Game.battle.byteOffsets[90] + l2]
                                && l5 == k2) {
                            drawSprite(Game.battle.layers[layerIndex], x + 15 + k5, y + 10 + k1, (j1 + 1) * cellSize, cellSize);
                        } else {
                            drawSprite(Game.battle.layers[layerIndex], x + 15 + k5, y + 10 + k1, j1 * cellSize, cellSize);
                            Game.battle.layers[layerIndex].setColorRgb(Game.battle.byteData[Game.battle.byteOffsets[k2 + 84] + l2] & 0xff, Game.battle.byteData[Game.battle.byteOffsets[k2 + 85] + l2] & 0xff, Game.battle.byteData[Game.battle.byteOffsets[k2 + 86] + l2] & 0xff);
                            drawSprite(Game.battle.layers[layerIndex], x + 15 + l1, y + 10 + k1, cellSize, cellSize);
                        }
                        // Run state is cleared at row end, so runs never wrap into the next row.
                        byte0 = -1;
                        j1 = 0;
                        break;
                    }
                    // Same color and palette as the run so far: lengthen the run and draw nothing
                    // yet.
                    if (byte0 == Game.battle.byteData[Game.battle.byteOffsets[90] + l2] && l5 == k2) {
                        j1++;
                        break;
                    }
                    // Color changed: draw the finished run, then start a new one of length 1 at
                    // this x.
                    if (j1 > 0) {
                        drawSprite(Game.battle.layers[layerIndex], x + 15 + k5, y + 10 + k1, j1 * cellSize, cellSize);
                    }
                    byte0 = Game.battle.byteData[Game.battle.byteOffsets[90] + l2];
                    Game.battle.layers[layerIndex].setColorRgb(Game.battle.byteData[Game.battle.byteOffsets[k2 + 84] + l2] & 0xff, Game.battle.byteData[Game.battle.byteOffsets[k2 + 85] + l2] & 0xff, Game.battle.byteData[l2 + Game.battle.byteOffsets[k2 + 86]] & 0xff);
                    j1 = 1;
                    k5 = l1;
                    l5 = k2;
                    break;
                }

            }

        }
        // The overlay tiles start shifted by the scroll offset modulo 20, so the 20-pixel pattern
        // stays tied to map cells while scrolling. Example: gridStartCol 7 with cellSize 6 gives
        // 42 % 20 = 2, starting 2 px left.
        for (k1 = i5 - gridStartRow * cellSize % 20; k1 < j5; k1 += 20) {
            for (int j3 = k4 - gridStartCol * cellSize % 20; j3 < l4; j3 += 20) {
                drawSpriteGroup(2172, j3, k1);
            }
        }

        drawFrame(Game.battle.layers[layerIndex], 0, 0, 1000, 1000);
        phase = -1;
    }

    private void selectHintIcon() {
        if (currentAction == 16) {
            drawBattleSprites(147, 240, 0, 1, false);
            drawBattleSprites(148, 240, GameScreen.textWidth, 1, false);
        } else if (currentAction == 41) {
            drawBattleSprites(143, 240, GameScreen.textWidth / 2, 1, false);
        } else if (currentAction != 9 && currentAction != 10 && currentAction != 11 && currentAction != 57 && currentAction != 58 && currentAction != 116 && currentAction != 121 && currentAction != 122) {
            if (currentAction == 98 || currentAction == 64) {
                drawBattleSprites(144, 240, GameScreen.textWidth / 2, 1, false);
            } else if (currentAction == 72 || currentAction == 30) {
                drawBattleSprites(142, 240, GameScreen.textWidth / 2, 1, false);
            } else if (currentAction == 53 || currentAction == 60 || currentAction == 65) {
                drawBattleSprites(139, 240, GameScreen.textWidth / 2, 1, false);
            } else if (currentAction == 22 || currentAction == 120 || currentAction == 19 || currentAction == 46 || currentAction == 20 || currentAction == 29 || currentAction == 79 || currentAction == 106 || currentAction == 107 || currentAction == 108 || currentAction == 109 || currentAction == 110) {
                drawBattleSprites(145, 240, GameScreen.textWidth / 2, 1, false);
            } else if ((Game.battle.byteData[Game.battle.byteOffsets[101] + (currentAction >> 3)] & 1 << (currentAction & 7)) != 0 || currentAction == 125) {
                deployed = true;
                drawBattleSprites(141, 240, GameScreen.textWidth / 2, 1, false);
            } else {
                deployed = false;
                drawBattleSprites(141, 240, GameScreen.textWidth / 2, 1, false);
                drawSpriteGroup(currentAction == 55 ? 1952 : 1951, 150, dialogY + rowHeight / 2 * rowIndex + 8 - 0 - 60);
            }
        } else {
            drawBattleSprites(140, 240, GameScreen.textWidth / 2, 1, false);
        }
    }

    private static String formatCount(int i, int j, int k) {
        // Numbers below j are printed as is; others are divided by k, with a K suffix only when k
        // is 1000 and M otherwise. Example: 25000 with j 10000 and k 1000 gives "25K".
        return i < j ? "" + i : i / k + (k == 1000 ? "K" : "M");
    }

    private void drawStatus(int kind, int slot, int x, int y) {
        switch (kind) {
            case 1:
                if (Game.statsCount > 0 && !(computeChecksum() <= 0)) {
                    TextRenderer.addText(x, y, 1, labelText, -1);
                }
                break;
            case 2:
                if (alertCount > 0) {
                    drawObject(slot, x, y, frameTick, -1);
                }
                break;
            case 3:
                if (Game.activeItem == null || Game.activeItem.count <= 0) {
                    break;
                }
                drawObject(slot, x, y, frameTick, -1);
                break;
        }
    }

    private void drawCell(int kind, int state, int slot, int anchorX, int anchorY) {
        switch (kind) {
            default:
                if (Game.battle.viewMode == 2) {
                    // In view mode 2 only kinds 3 and 4 show text: state 2 draws "-" or "+", later
                    // states draw the value from table 77.
                    if (kind > 2 && kind < 5 && state > 1) {
                        TextRenderer.addText(anchorX, anchorY, state == 2 ? 1 : 0, state == 2 ? kind == 3 ? "-" : "+" : ("" + Game.battle.byteData[Game.battle.byteOffsets[77] + kind - 3]), state == 2 ? -1 : 1);
                    }
                } else {
                    // No controls in turn states 1 to 3, at moveDir 151, or once the move limit is
                    // reached.
                    if (Game.battle.turnState == 2 || Game.battle.turnState == 1 || Game.battle.turnState == 3 || moveDir == 151 || lastTime >= Game.battle.moveLimit) {
                        break;
                    }
                    if (state == 1 && Game.iconFrames[kind + 0 - 2] >= 0) {
                        drawObject(slot, anchorX, anchorY, Game.iconFrames[kind + 0 - 2], -1);
                    }
                    // The selected entry draws its highlight and uses alignment 2 in place of 1.
                    if (kind - 1 == clearCount) {
                        if (state == 0) {
                            drawSpriteGroup(slot, anchorX, anchorY);
                        } else if (state > 1) {
                            TextRenderer.addText(anchorX, anchorY, state == 2 ? 1 : 0, ("" + (state == 2 ? Game.battle.heroStats[kind - 1][50] : Game.battle.byteData[Game.battle.byteOffsets[77] + kind - 2])), state == 2 ? 0 : 2);
                        }
                    } else if (state > 1) {
                        TextRenderer.addText(anchorX, anchorY, state == 2 ? 1 : 0, ("" + (state == 2 ? Game.battle.heroStats[kind - 1][50] : Game.battle.byteData[Game.battle.byteOffsets[77] + kind - 2])), state == 2 ? -1 : 1);
                    }
                }
                break;
            case 1:
                if (Game.battle.turnState == 2 || Game.battle.turnState == 1 || Game.battle.turnState == 3 || moveDir == 151 || lastTime >= Game.battle.moveLimit) {
                    break;
                }
                drawSpriteGroup(slot, anchorX, anchorY);
                break;
            case 6:
                drawSpriteGroup((Game.battle.firstSide ? 0 : 1) + slot, anchorX, anchorY);
                break;

            case 15: // store button position
                // View mode 1 writes a button rect for every state; otherwise only states 1 and 2,
                // indexed one entry lower in table 77.
                if (state > 0 && state < 3 || Game.battle.viewMode == 1) {
                    byte byte1 = Game.battle.byteData[Game.battle.byteOffsets[77] + state - (Game.battle.viewMode == 1 ? 0 : 1)];
                    Game.buttonRects[0][byte1] = anchorX;
                    Game.buttonRects[1][byte1] = anchorY;
                    Game.buttonRects[2][byte1] = Game.battle.slotLayout[3][slot];
                    Game.buttonRects[3][byte1] = Game.battle.slotLayout[4][slot];
                }
        }
    }

    private static void drawFrame(AbstractGraphics gfx, int i, int j, int k, int l) {
        gfx.setClip(i, j, k, l);
    }
}
