package com.jalrorel.game.artofwar2ol.battle2;

// Battle screen: map and overlay drawing, cursor and selection frames, and target lookup around the cursor.
public final class BattleScreen extends Options {
    int counter;

    private void markReachableTiles() {
        switch (pendingOrder) {
            case 0:
                updateTiles(1);
                break;
            case 1:
                // Slot 50 of the selection row holds the number of selected units.
                for (int i = 0; i < Game.state.selection[0][50]; i++) {
                    // Selection holds global unit ids; subtracting playerTeam*50+1 gives the
                    // 0-based slot in the per-player order arrays, so every selected id must
                    // belong to the player's team.
                    int idx = Game.state.selection[0][i] - (Game.state.playerTeam * 50 + 1);
                    Game.unitOrderCol[idx] = -2;
                }
                break;
            case 2:
                for (int i = 0; i < Game.state.selection[0][50]; i++) {
                    int idx = Game.state.selection[0][i] - (Game.state.playerTeam * 50 + 1);
                    // Units with bit 0x20 or 0x40 set at offset 2929 take the direction from
                    // orderSide: -1 when the configured value is already past the current one in
                    // that direction, otherwise -3 or -4.
                    if ((Game.state.units[Game.state.selection[0][i] + 2929] & 0x60) != 0) {
                        if (orderSide == 0 && Game.state.config[Game.state.configOffsets[63] + Game.state.units[Game.state.selection[0][i] + 2323]] > Game.state.units[Game.state.selection[0][i] + 2323] || orderSide == 1 && Game.state.config[Game.state.configOffsets[63] + Game.state.units[Game.state.selection[0][i] + 2323]] < Game.state.units[Game.state.selection[0][i] + 2323])
                            Game.unitOrderCol[idx] = -1;
                        else
                            Game.unitOrderCol[idx] = (byte) (-3 - orderSide);
                    } else if (Game.unitOrderCol[idx] == -3 - (orderSide ^ 1))
                        Game.unitOrderCol[idx] = -1;
                    else if (Game.state.config[Game.state.configOffsets[63] + Game.state.units[Game.state.selection[0][i] + 2323]] >= 0 && (orderSide == 0 && Game.state.config[Game.state.configOffsets[63] + Game.state.units[Game.state.selection[0][i] + 2323]] > Game.state.units[Game.state.selection[0][i] + 2323] || orderSide == 1 && Game.state.config[Game.state.configOffsets[63] + Game.state.units[Game.state.selection[0][i] + 2323]] < Game.state.units[Game.state.selection[0][i] + 2323]))
                        Game.unitOrderCol[idx] = (byte) (-3 - orderSide);
                }
                break;
            case 3:
                for (int i = 0; i < Game.state.selection[0][50]; i++)
                    if ((Game.state.units[Game.state.selection[0][i] + 2929] & 0x60) == 0 && Game.state.config[Game.state.configOffsets[69] + Game.state.units[Game.state.selection[0][i] + 2323]] >= 2) {
                        Game.unitOrderCol[Game.state.selection[0][i] - (Game.state.playerTeam * 50 + 1)] = cursorCol2;
                        Game.unitOrderRow[Game.state.selection[0][i] - (Game.state.playerTeam * 50 + 1)] = cursorRow2;
                        // Timer 127 and flag 1 start the order; the frame delay is set once per
                        // qualifying unit, with the same value each time.
                        Game.unitOrderTimer[Game.state.selection[0][i] - (Game.state.playerTeam * 50 + 1)] = 127;
                        Game.unitOrderFlag[Game.state.selection[0][i] - (Game.state.playerTeam * 50 + 1)] = 1;
                        setFrameDelay((short) 248);
                    }

                break;
            default:
                break;
        }
        // The pending action is cleared on every path, including unknown orders.
        Game.state.pendingAction = -1;
    }

    private boolean findNearestTarget() {
        targetId = 0;
        targetCol = cursorCol2;
        targetRow = cursorRow2;
        boolean ownSide;
        // fog layer 0: explored cells, layer 1: currently visible cells
        if ((Game.state.fog[Game.state.playerTeam][0][cursorCol2 >> 5][cursorRow2] >> (cursorCol2 & 0x1f) & 1) != 0) {
            // Cell values from -100 to 100, excluding 0, refer to units (positive) or buildings
            // (negative); anything outside that range is handled by the band check below.
            if (-Game.state.cellUnits[cursorRow2][cursorCol2] <= 100 && Game.state.cellUnits[cursorRow2][cursorCol2] <= 100 && Game.state.cellUnits[cursorRow2][cursorCol2] != 0) {
                boolean isUnit = Game.state.cellUnits[cursorRow2][cursorCol2] > 0;
                if (isUnit)
                    ownSide = Game.state.cellUnits[cursorRow2][cursorCol2] > Game.state.playerTeam * 50 && Game.state.cellUnits[cursorRow2][cursorCol2] <= (Game.state.playerTeam + 1) * 50;
                else
                    ownSide = -Game.state.cellUnits[cursorRow2][cursorCol2] > Game.state.playerTeam * 50 && -Game.state.cellUnits[cursorRow2][cursorCol2] <= (Game.state.playerTeam + 1) * 50;
                // A unit is attackable while its value at offset 1616 is positive; a building
                // needs its byte at 5454 to be neither 0 nor 255. Either must be currently
                // visible, except a building with bit 2 set at 6060, which counts even when only
                // explored.
                boolean attackable = (isUnit ? Game.state.units[Game.state.cellUnits[cursorRow2][cursorCol2] + 1616] > 0 : (Game.state.units[-Game.state.cellUnits[cursorRow2][cursorCol2] + 5454] + 1 & 255) > 1) && ((Game.state.fog[Game.state.playerTeam][1][cursorCol2 >> 5][cursorRow2] >> (cursorCol2 & 0x1f) & 1) != 0 || (!isUnit && (Game.state.units[-Game.state.cellUnits[cursorRow2][cursorCol2] + 6060] & 2) != 0));
                if (attackable) {
                    targetId = Game.state.cellUnits[cursorRow2][cursorCol2];
                    return ownSide;
                }
            }
            // A cell value in this band (1001 plus 100 per team, for the opposing team) is picked
            // as a target only while a selection exists, and always counts as not own side.
            if (Game.state.selection[0][50] > 0 && Game.state.cellUnits[cursorRow2][cursorCol2] >= (Game.state.playerTeam ^ 1) * 100 + 1001 && Game.state.cellUnits[cursorRow2][cursorCol2] < ((Game.state.playerTeam ^ 1) + 1) * 100 + 1001) {
                targetId = Game.state.cellUnits[cursorRow2][cursorCol2];
                return false;
            }
        }
        // With no selection the search looks for own units to pick; with a selection it looks for
        // enemy units to attack.
        int team = Game.state.selection[0][50] <= 0 ? Game.state.playerTeam : Game.state.playerTeam ^ 1;
        int bestDist = 10000;
        int bestRow = 0;
        int bestCol = 0;
        short bestIndex = 0;
        for (int r = Math.max(cursorRow2 - 1, 0); r <= Math.min(cursorRow2 + 1, Game.view.rows - 1); r++)
            for (int c = Math.max(cursorCol2 - 1, 0); c <= Math.min(cursorCol2 + 1, Game.view.cols - 1); c++)
                if ((Game.state.fog[Game.state.playerTeam][1][c >> 5][r] >> (c & 0x1f) & 1) != 0 && Game.state.cellUnits[r][c] > team * 50 && Game.state.cellUnits[r][c] <= (team + 1) * 50 && Game.state.units[Game.state.cellUnits[r][c] + 1616] > 0) {
                    // Distance is measured in pixels: 30 per column and 20 per row plus the unit's
                    // offsets at 202 and 303, squared. A unit one column right with zero offset
                    // scores 900.
                    int d = (c - cursorCol2) * 30 + Game.state.units[Game.state.cellUnits[r][c] + 202];
                    d *= d;
                    int dy;
                    dy = (r - cursorRow2) * 20 + Game.state.units[Game.state.cellUnits[r][c] + 303];
                    d += dy * dy;
                    // The strict comparison keeps the first unit found on a tie, scanning rows top
                    // to bottom and columns left to right.
                    if (bestDist > d) {
                        bestIndex = Game.state.cellUnits[r][c];
                        bestRow = r;
                        bestCol = c;
                        bestDist = d;
                    }
                }

        if (bestIndex > 0) {
            targetId = bestIndex;
            targetCol = (byte) bestCol;
            targetRow = (byte) bestRow;
            // With no unit found in the 3x3 area, the result is true and the target stays at the
            // cursor cell with id 0.
            ownSide = team == Game.state.playerTeam;
        } else
            ownSide = true;
        return ownSide;
    }

    private void drawScrolling() {
        if (phase != 4) {
            // For phases 0 to 3 the previous frame is shifted by the phase's config offset in
            // tiles, so only the strip that scrolled into view has to be redrawn.
            Game.state.buffers[1].drawImage(Game.state.bufferImages[0], Game.state.config[Game.state.configOffsets[12] + phase * 2] * 30 * 1, Game.state.config[Game.state.configOffsets[12] + phase * 2 + 1] * 20 * 1, 0);
            Game.state.buffers[0].drawImage(Game.state.bufferImages[1], 0, 0, 0);
        }
        // Phase 0 and 1 limit the column range to the new left or right edge, phase 2 and 3 limit
        // the row range; phase 4 redraws the whole view.
        int firstCol = phase != 1 ? Game.view.scrollCol - 1 : Game.view.scrollCol + 16 - 2;
        int lastCol = phase != 0 ? Game.view.scrollCol + 16 + 1 : Game.view.scrollCol + 1;
        int firstRow = phase != 3 ? Game.view.scrollRow - 1 : Game.view.scrollRow + Game.view.visibleRows - 2;
        int lastRow = phase != 2 ? Game.view.scrollRow + Game.view.visibleRows + 1 : Game.view.scrollRow + 1;
        for (int r = firstRow; r < lastRow; r++) {
            if (r >= 0 && r < Game.view.rows) {
                for (int c = firstCol; c < lastCol; c++)
                    if (c >= 0 && c < Game.view.cols)
                        drawSpriteGroup(Game.tileSprites[Game.state.tiles[r][c] & 255], (c - Game.view.scrollCol) * 30, (r - Game.view.scrollRow) * 20);

            }
        }
        // Decor spans one cell further than tiles because its sprites, drawn 90 by 60 pixels up
        // and left of the cell, can reach into neighbouring cells.
        for (int r = firstRow - 1; r < lastRow + 1; r++) {
            if (r >= 0 && r < Game.view.rows) {
                for (int c = firstCol - 1; c < lastCol + 1; c++)
                    if (c >= 0 && c < Game.view.cols)
                        for (byte index = Game.state.decorHead[r][c]; index >= 0; index = Game.state.decorNext[index])
                            drawSpriteGroup(Game.view.spriteBase(Game.state.decor[5][index]) + Game.state.decor[6][index], (c - Game.view.scrollCol) * 30 + Game.state.decor[2][index] - 90, (r - Game.view.scrollRow) * 20 + Game.state.decor[3][index] - 60);

            }
        }
        // The cell pass starts four columns and rows before the view so large objects anchored off
        // screen still draw their visible part.
        for (int r = Game.view.scrollRow - 4; r < Game.view.scrollRow + Game.view.visibleRows + 2; r++) {
            if (r >= 0 && r < Game.view.rows)
                for (int c = Game.view.scrollCol - 4; c < Game.view.scrollCol + 16 + 1; c++)
                    if (c >= 0 && c < Game.view.cols)
                        processCell(c, r, 0);

        }
        // Setting phase to -1 means the next frame needs no redraw until a new scroll sets a
        // phase.
        phase = -1;
    }

    private void drawUnitsAndOverlays() {
        if (Game.state.backgroundMode == 0) {
            drawSpriteGroup(2290, -(Game.view.scrollCol & 1) * 30, -(Game.view.scrollRow & 1) * 20);
        }
        for (int r = Game.view.scrollRow - 4; r < Game.view.scrollRow + Game.view.visibleRows + 2; r++) {
            if (r >= 0 && r < Game.view.rows) {
                for (int c = Game.view.scrollCol - 4; c < Game.view.scrollCol + 16 + 1; c++)
                    if (c >= 0 && c < Game.view.cols) {
                        // 0: visible, 1: explored but not visible, 2: unexplored
                        int noFog = 0;
                        // Fog is only evaluated inside the view plus one cell; cells outside stay
                        // at 0 and so are not fog-tinted.
                        if (c >= Game.view.scrollCol - 1 && r >= Game.view.scrollRow - 1 && c < Game.view.scrollCol + 16 + 1 && r < Game.view.scrollRow + Game.view.visibleRows + 1) {
                            if ((Game.state.fog[Game.state.playerTeam][0][c >> 5][r] >> (c & 0x1f) & 1) == 0)
                                noFog = 2;
                            else if ((Game.state.fog[Game.state.playerTeam][1][c >> 5][r] >> (c & 0x1f) & 1) == 0) {
                                noFog = 1;
                            }
                        }
                        // Cell values 1 to 100 are units and are drawn only when visible; every
                        // other value goes through processCell.
                        if (Game.state.cellUnits[r][c] >= 1 && Game.state.cellUnits[r][c] <= 100) {
                            if (c >= Game.view.scrollCol - 1 && r >= Game.view.scrollRow - 1 && c < Game.view.scrollCol + 16 + 1 && r < Game.view.scrollRow + Game.view.visibleRows + 1 && noFog == 0)
                                drawUnitAt(Game.state.cellUnits[r][c], (c - Game.view.scrollCol) * 30, (r - Game.view.scrollRow) * 20);
                        } else
                            processCell(c, r, 1);
                        // Effect lists are indexed relative to the view, shifted by 3 columns and
                        // 2 rows, so this range check keeps the index inside that grid.
                        if (noFog < 2 && c >= Game.view.scrollCol - 3 && r >= Game.view.scrollRow - 2 && c < Game.view.scrollCol + 16 && r < Game.view.scrollRow + Game.view.visibleRows)
                            for (byte index = Game.state.effectHead[r - Game.view.scrollRow + 2][c - Game.view.scrollCol + 3]; index >= 0; index = Game.state.effects[6][index])
                                drawObject(Game.state.effects[0][index], Game.state.effects[4][index] + (c - Game.view.scrollCol) * 30, Game.state.effects[5][index] + (r - Game.view.scrollRow) * 20, Game.state.effects[1][index], -1);
                        if (c >= Game.view.scrollCol - 1 && r >= Game.view.scrollRow - 1 && c < Game.view.scrollCol + 16 + 1 && r < Game.view.scrollRow + Game.view.visibleRows + 1) {
                            if (noFog == 0 && c >= Game.view.scrollCol - 1 && r >= Game.view.scrollRow - 1 && c <= Game.view.scrollCol + 16 && r <= Game.view.scrollRow + Game.view.visibleRows)
                                drawTiles(c - Game.view.scrollCol, r - Game.view.scrollRow);
                            // A negative target id is a building; the marker is drawn only for the
                            // player's own building at its recorded cell, when its config value
                            // mod 3 is non-zero.
                            if (-targetId >= Game.state.playerTeam * 50 + 1 && -targetId <= Game.state.playerTeam * 50 + 50 && Game.state.config[Game.state.configOffsets[106] + Game.state.units[-targetId + 5656]] % 3 > 0 && Game.state.units[-targetId + 6161] == c && Game.state.units[-targetId + 6262] == r)
                                drawSpriteGroup(1830, (c - Game.view.scrollCol) * 30 - 90, (r - Game.view.scrollRow) * 20 - 60);
                            if (noFog == 1)
                                drawSpriteGroup(Game.state.fogStyle + 1852, (c - Game.view.scrollCol) * 30 - 90, (r - Game.view.scrollRow) * 20 - 60);
                        }
                    }

            }
        }
        if (cursorMode >= 0) {
            Game.state.buffers[layerIndex].setColor(65280);
            // Range circles are drawn from a 20-segment outline table, scaled by the team's range
            // over 20, centred on each qualifying building's cell.
            for (int i = Game.state.playerTeam * 50 + 1; i <= (Game.state.playerTeam + 1) * 50; i++)
                if ((Game.state.units[i + 5454] + 1 & 255) > 1 && (Game.state.units[i + 6060] & 1) == 0 && Game.state.config[Game.state.configOffsets[106] + Game.state.units[i + 5656]] % 3 == 0)
                    for (int k = 0; k < 20; k++)
                        drawLine(Game.state.buffers[layerIndex], originX + 15 + (Game.state.units[i + 5252] - Game.view.scrollCol) * 30 + Game.state.tables[Game.state.tableOffsets[8] + k * 2] * Game.teamRanges[Game.state.playerTeam] / 20, originY + 10 + (Game.state.units[i + 5353] - Game.view.scrollRow) * 20 + Game.state.tables[Game.state.tableOffsets[8] + k * 2 + 1] * Game.teamRanges[Game.state.playerTeam] / 20, originX + 15 + (Game.state.units[i + 5252] - Game.view.scrollCol) * 30 + Game.state.tables[Game.state.tableOffsets[8] + k * 2 + 2] * Game.teamRanges[Game.state.playerTeam] / 20, originY + 10 + (Game.state.units[i + 5353] - Game.view.scrollRow) * 20 + Game.state.tables[Game.state.tableOffsets[8] + k * 2 + 3] * Game.teamRanges[Game.state.playerTeam] / 20);
        }
        drawRangeBorders();
    }

    private void drawRangeBorders() {
        int i = 0;
        int j = 0;
        // fills runs of unexplored cells row by row
        for (int r = Game.view.scrollRow - 1; r < Game.view.scrollRow + Game.view.visibleRows + 1; r++) {
            if (r < 0 || r >= Game.view.rows) continue;
            for (int c = Game.view.scrollCol - 1; c < Game.view.scrollCol + 16 + 1; c++) {
                if (c < 0) continue;
                if (c >= Game.view.cols) {
                    // A run still open at the map edge is closed here, one cell wider since c has
                    // already passed the last column.
                    if (j != 0) {
                        Game.state.buffers[layerIndex].setColor(0);
                        drawSprite(Game.state.buffers[layerIndex], originX + 15 + (i - Game.view.scrollCol) * 30, originY + 10 + (r - Game.view.scrollRow) * 20, (c - i + 1) * 30, 20);
                        j = 0;
                    }
                    continue;
                }
                boolean isFog = ((Game.state.fog[Game.state.playerTeam][0][c >> 5][r] >> (c & 0x1f) & 1) == 0);
                if (isFog && j == 0) {
                    i = c;
                    j = 1;
                }
                // A run also ends at the last drawn column; if that cell is unexplored it is
                // included in the width.
                if ((!isFog || c + 1 >= Game.view.scrollCol + 16 + 1) && j != 0) {
                    Game.state.buffers[layerIndex].setColor(0);
                    drawSprite(Game.state.buffers[layerIndex], originX + 15 + (i - Game.view.scrollCol) * 30, originY + 10 + (r - Game.view.scrollRow) * 20, (c - i + (isFog ? 1 : 0)) * 30, 20);
                    j = 0;
                }
            }
        }
        if (Game.state.fogStyle == 0) {
            for (int r = Game.view.scrollRow - 1; r < Game.view.scrollRow + Game.view.visibleRows + 1; r++)
                if (r >= 0 && r < Game.view.rows)
                    for (int c = Game.view.scrollCol - 1; c < Game.view.scrollCol + 16 + 1; c++)
                        if (c >= 0 && c < Game.view.cols && (Game.state.fog[Game.state.playerTeam][0][c >> 5][r] >> (c & 0x1f) & 1) == 0 && ((c > 0 && (Game.state.fog[Game.state.playerTeam][0][c - 1 >> 5][r] >> (c - 1 & 0x1f) & 1) != 0) || (c < Game.view.cols - 1 && (Game.state.fog[Game.state.playerTeam][0][c + 1 >> 5][r] >> (c + 1 & 0x1f) & 1) != 0) || (r > 0 && (Game.state.fog[Game.state.playerTeam][0][c >> 5][r - 1] >> (c & 0x1f) & 1) != 0) || (r < Game.view.rows - 1 && (Game.state.fog[Game.state.playerTeam][0][c >> 5][r + 1] >> (c & 0x1f) & 1) != 0)))
                            drawSpriteGroup(1851, (c - Game.view.scrollCol) * 30 - 90, (r - Game.view.scrollRow) * 20 - 60);
        }
    }

    private void drawCursorAndSelection() {
        if (pendingSlot >= 0)
            drawObject(pendingSlot, (slotCol - Game.view.scrollCol) * 30, (slotRow - Game.view.scrollRow) * 20, slotFrame, -1);
        if (cursorMode >= 0) {
            // Values below 121 index building footprints; higher values are single-cell placements
            // that also draw a radius circle.
            byte width = cursorMode < 121 ? Game.state.buildingInfo[18][cursorMode] : 1;
            byte height = cursorMode < 121 ? Game.state.buildingInfo[19][cursorMode] : 1;
            for (int r = cursorRow2; r < cursorRow2 + height; r++)
                for (int c = cursorCol2; c < cursorCol2 + width; c++)
                    drawSpriteGroup(Game.state.cellUnits[r][c] == 0 && canAct && (Game.state.fog[Game.state.playerTeam][0][c >> 5][r] >> (c & 0x1f) & 1) != 0 && (Game.state.fog[Game.state.playerTeam][1][c >> 5][r] >> (c & 0x1f) & 1) != 0 && Game.cellReservations[r][c] < 0 ? 2142 : 2143, (c - Game.view.scrollCol) * 30, (r - Game.view.scrollRow) * 20);

            drawSpriteGroup(2117, (cursorCol2 - Game.view.scrollCol) * 30, (cursorRow2 - Game.view.scrollRow) * 20);
            drawSpriteGroup(2118, (cursorCol2 + width - 1 - Game.view.scrollCol) * 30, (cursorRow2 - Game.view.scrollRow) * 20);
            drawSpriteGroup(2119, (cursorCol2 - Game.view.scrollCol) * 30, (cursorRow2 + height - 1 - Game.view.scrollRow) * 20);
            drawSpriteGroup(2120, (width + cursorCol2 - 1 - Game.view.scrollCol) * 30, (height + cursorRow2 - 1 - Game.view.scrollRow) * 20);
            TextUtil.drawString((cursorCol2 - Game.view.scrollCol) * 30 + 2, (cursorRow2 - 1 - Game.view.scrollRow) * 20 + 9, 0, (int) Game.state.tables[Game.state.tableOffsets[6] + labelIndex] + "^", 0);
            Game.textQueue.flush(Game.state.buffers[layerIndex]);
            if (cursorMode >= 121) {
                Game.state.buffers[layerIndex].setColor(canAct ? 65280 : 16711680);
                for (int i = 0; i < 20; i++)
                    drawLine(Game.state.buffers[layerIndex], originX + 15 + (cursorCol2 - Game.view.scrollCol) * 30 + 15 + Game.state.tables[Game.state.tableOffsets[8] + i * 2] * 5 / 20, originY + 10 + (cursorRow2 - Game.view.scrollRow) * 20 + 10 + Game.state.tables[Game.state.tableOffsets[8] + i * 2 + 1] * 5 / 20, originX + 15 + (cursorCol2 - Game.view.scrollCol) * 30 + 15 + Game.state.tables[Game.state.tableOffsets[8] + i * 2 + 2] * 5 / 20, originY + 10 + (cursorRow2 - Game.view.scrollRow) * 20 + 10 + Game.state.tables[Game.state.tableOffsets[8] + i * 2 + 3] * 5 / 20);

            }
        } else {
            drawObject(unitKind, (cursorCol2 - Game.view.scrollCol) * 30, (cursorRow2 - Game.view.scrollRow) * 20, slotFrame & 255, -1);
            if (Game.state.selection[0][50] > 0 && carriedUnit < 0) {
                TextUtil.drawString((cursorCol2 + 1 - Game.view.scrollCol) * 30 - 7, (cursorRow2 + 1 - Game.view.scrollRow) * 20 + 4, 0, "" + (int) Game.state.selection[0][50], 0);
                Game.textQueue.flush(Game.state.buffers[layerIndex]);
            }
        }
        if (carriedUnit >= 0) {
            // The drag rectangle is clipped to the view plus one cell on the top-left side, so
            // off-screen parts are not drawn.
            int startX = Math.max(Game.view.scrollCol - 1, Math.min(cursorCol2, carriedUnit));
            int endX = Math.min(Game.view.scrollCol + 16, Math.max(cursorCol2, carriedUnit));
            int startY = Math.max(Game.view.scrollRow - 1, Math.min(cursorRow2, cursorY));
            int endY = Math.min(Game.view.scrollRow + Game.view.visibleRows, Math.max(cursorRow2, cursorY));
            if (Game.state.showAreaFill) {
                for (int r = startX; r <= endX; r++)
                    for (int c = startY; c <= endY; c++)
                        drawSpriteGroup(2141, (r - Game.view.scrollCol) * 30, (c - Game.view.scrollRow) * 20);

            }
            for (int r = startX; r <= endX; r++) {
                drawSpriteGroup(2137, (r - Game.view.scrollCol) * 30, (Math.min(cursorRow2, cursorY) - Game.view.scrollRow) * 20);
                drawSpriteGroup(2138, (r - Game.view.scrollCol) * 30, (Math.max(cursorRow2, cursorY) - Game.view.scrollRow) * 20);
            }
            for (int c = startY; c <= endY; c++) {
                drawSpriteGroup(2139, (Math.min(cursorCol2, carriedUnit) - Game.view.scrollCol) * 30, (c - Game.view.scrollRow) * 20);
                drawSpriteGroup(2140, (Math.max(cursorCol2, carriedUnit) - Game.view.scrollCol) * 30, (c - Game.view.scrollRow) * 20);
            }
            drawSpriteGroup(2113, (Math.min(cursorCol2, carriedUnit) - Game.view.scrollCol) * 30, (Math.min(cursorRow2, cursorY) - Game.view.scrollRow) * 20);
            drawSpriteGroup(2114, (Math.max(cursorCol2, carriedUnit) - Game.view.scrollCol) * 30, (Math.min(cursorRow2, cursorY) - Game.view.scrollRow) * 20);
            drawSpriteGroup(2115, (Math.min(cursorCol2, carriedUnit) - Game.view.scrollCol) * 30, (Math.max(cursorRow2, cursorY) - Game.view.scrollRow) * 20);
            drawSpriteGroup(2116, (Math.max(cursorCol2, carriedUnit) - Game.view.scrollCol) * 30, (Math.max(cursorRow2, cursorY) - Game.view.scrollRow) * 20);
            TextUtil.drawString((cursorCol2 + 1 - Game.view.scrollCol) * 30 - 7, (cursorRow2 + 1 - Game.view.scrollRow) * 20 + 4, 0, "" + (int) nearbyCount, -1);
            Game.textQueue.flush(Game.state.buffers[layerIndex]);
        }
    }

    private void scrollCameraToCursor() {
        // The caret's line is kept in the shown window; scrolling up leaves 8 lines of context,
        // scrolling down leaves the caret 5 lines above the bottom limit, never below 0.
        targetOffset = TextUtil.lineOf(Game.inputText, Game.inputCaret);
        if (targetOffset - scrollOffset < 0)
            scrollOffset = Math.max(targetOffset - 8, 0);
        else if (targetOffset - scrollOffset >= markRow)
            scrollOffset = Math.max(targetOffset - markRow + 5, 0);
    }
}
