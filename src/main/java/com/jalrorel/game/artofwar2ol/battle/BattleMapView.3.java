/*
 * Draws the battle map for the side given by state.config.sideIndex and turns cursor input into
 * unit orders and targets. Tiles are 30 by 20 pixels, and the view spans columns viewCol-1 to
 * viewCol+8 plus the rows given by viewHeight. Two bit grids in levelGrid (layers 0 and 1, 32
 * columns packed per int) decide per cell whether units, overlays or a black cover are drawn. The
 * cursor cell (cellX, aiPhase) and the anchor (captureFlagA, captureFlagB) feed both target
 * picking and the selection frame. drawMapLayers resets moveTimer to -1 once a scroll repaint is
 * done.
 */
package com.jalrorel.game.artofwar2ol.battle;

// Battle map view: terrain layers, overlays, fog borders, cursor and selection drawing.
public final class BattleMapView extends BattleController {
    int mapCols;
    int mapRows;

    /**
     * Applies the order in actionParam to every id in the list gridBytes[0][0..count-1], where the
     * count sits at gridBytes[0][50]. Per-unit arrays are indexed by id-(sideIndex*50+1), so ids
     * sideIndex*50+1 to sideIndex*50+50 map to 0 to 49; for sideIndex 1, id 51 lands at 0. Other
     * actionParam values change nothing, but pendingKey is still cleared at the end.
     */
    private void updateTileMarks() {
        switch (actionParam) {
        case 3: // '\003'
            // Only ids whose textBuffer bits 0x60 are clear and whose mapData lookup is at least 2
            // get the cursor cell as their destination. setTarget runs once for each unit that
            // matches.
            for (int i = 0; i < state.config.gridBytes[0][50]; i++) {
                if ((state.config.textBuffer[state.config.gridBytes[0][i]+2929]&0x60) == 0 && state.config.mapData[state.config.mapOffsets[69] + state.config.textBuffer[state.config.gridBytes[0][i]+2323]] >= 2) {
                    state.tileState[state.config.gridBytes[0][i]- (state.config.sideIndex * 50 + 1)] = cellX;
                    state.tileOwner[state.config.gridBytes[0][i]- (state.config.sideIndex * 50 + 1)] = aiPhase;
                    // The unit is given 127 in tileHp and 1 in tileCount along with its new
                    // destination cell.
                    state.tileHp[state.config.gridBytes[0][i]- (state.config.sideIndex * 50 + 1)] = 127;
                    state.tileCount[state.config.gridBytes[0][i]- (state.config.sideIndex * 50 + 1)] = 1;
                    setTarget((short)248);
                }
            }
            break;

        // bridgeCount (0 or 1) picks the direction of the comparison and the marker
        // -3-bridgeCount: -3 for 0, -4 for 1. The other value's marker is what gets cleared below.
        case 2: // '\002'
            for (int j = 0; j < state.config.gridBytes[0][50]; j++) {
                int k = state.config.gridBytes[0][j];
                // Units with a 0x60 bit set are always rewritten. They get -1 when the mapData
                // value is above the unit's value (for bridgeCount 0) or below it (for bridgeCount
                // 1), and the current marker otherwise.
                if ((state.config.textBuffer[k + 2929] & 0x60) != 0) {
                    if (
                          (bridgeCount==0&&state.config.mapData[state.config.mapOffsets[63] + state.config.textBuffer[k + 2323]] > state.config.textBuffer[k + 2323])
                        ||(bridgeCount==1&&state.config.mapData[state.config.mapOffsets[63] + state.config.textBuffer[k + 2323]] < state.config.textBuffer[k + 2323])
                        ) {
                        state.tileState[state.config.gridBytes[0][j]- (state.config.sideIndex * 50 + 1)] = -1;
                    } else {
                        state.tileState[state.config.gridBytes[0][j]- (state.config.sideIndex * 50 + 1)] = (byte) (-3 - bridgeCount);
                    }
                } else {
                    // Other units that carry the opposite marker are reset to -1. With bridgeCount
                    // 0, a unit marked -4 becomes -1.
                    if (state.tileState[state.config.gridBytes[0][j]- (state.config.sideIndex * 50 + 1)] == -3-(bridgeCount^1)) {
                        state.tileState[state.config.gridBytes[0][j]- (state.config.sideIndex * 50 + 1)] = -1;
                    } else if (state.config.mapData[state.config.mapOffsets[63] + state.config.textBuffer[k + 2323]] >= 0 && (
                              (bridgeCount==0&&state.config.mapData[state.config.mapOffsets[63] + state.config.textBuffer[k + 2323]] > state.config.textBuffer[k + 2323])
                              ||(bridgeCount==1&&state.config.mapData[state.config.mapOffsets[63] + state.config.textBuffer[k + 2323]] < state.config.textBuffer[k + 2323])
                              )) {
                        state.tileState[state.config.gridBytes[0][j]- (state.config.sideIndex * 50 + 1)] = (byte) (-3 - bridgeCount);
                    }
                }
            }

            break;

        case 1: // '\001'
            // Writes -2 into the tileState of every listed unit and ignores the cursor cell.
            for (int l = 0; l < state.config.gridBytes[0][50]; l++) {
                state.tileState[state.config.gridBytes[0][l]- (state.config.sideIndex * 50 + 1)] = -2;
            }

            break;

        case 0: // '\0'
            refreshUnits(1);
            break;
        }
    // Cleared after every branch, so a key press is applied only once.
    state.config.pendingKey = -1;
    }

    /**
     * Picks a target at or near the cursor cell. It stores the id in mapWidth (0 if none is found)
     * and the cell in moveCodeA and moveCodeB, which start as the cursor cell. The return value is
     * true when the target counts as friendly for the caller, and also when nothing is found.
     */
    private boolean findAttackTarget() {
        mapWidth = 0;
        moveCodeA = cellX;
        moveCodeB = aiPhase;
        // Only a cell whose layer-0 bit is set can give a direct hit. For column 37 the bit is
        // word 37>>5 = 1, bit 37&31 = 5.
        if ((state.config.levelGrid[state.config.sideIndex][0][cellX >> 5][aiPhase] >> (cellX & 31) & 1) != 0) {
            // Positive values from 1 to 100 and negative values down to -100 are both taken as
            // unit ids here; a negative value is looked up through its absolute value at other
            // table offsets.
            if (-state.config.cellUnits[aiPhase][cellX] <= 100 && state.config.cellUnits[aiPhase][cellX] <= 100 && state.config.cellUnits[aiPhase][cellX] != 0) {
                boolean flag = state.config.cellUnits[aiPhase][cellX] > 0;
                boolean flag2;
                if (flag) {
                    // flag2 tells whether the id lies in this side's range sideIndex*50+1 to
                    // sideIndex*50+50. For sideIndex 0, id 30 is own and id 70 is not.
                    flag2 = state.config.cellUnits[aiPhase][cellX] > state.config.sideIndex * 50 && state.config.cellUnits[aiPhase][cellX] <= (state.config.sideIndex+1)*50;
                } else {
                    flag2 = -state.config.cellUnits[aiPhase][cellX] > state.config.sideIndex * 50 && -state.config.cellUnits[aiPhase][cellX] <= (state.config.sideIndex+1)*50;
                }
                // A positive id must have a positive textBuffer value. A negative id must have a
                // byte that is neither 255 nor 0, because (b+1)&255 > 1 rules out both. The cell
                // also needs its layer-1 bit set, though a negative id with bit 2 set skips that
                // check.
                if (
                        (flag? (state.config.textBuffer[state.config.cellUnits[aiPhase][cellX]+ 1616] > 0): ((state.config.textBuffer[-state.config.cellUnits[aiPhase][cellX]+5454] + 1 & 255) > 1))
                                && ((state.config.levelGrid[state.config.sideIndex][1][cellX >> 5][aiPhase] >> (cellX & 31) & 1) != 0 || (!flag && (state.config.textBuffer[-state.config.cellUnits[aiPhase][cellX]+6060] & 2) != 0))
                        ) {
                    mapWidth = state.config.cellUnits[aiPhase][cellX];
                    return flag2;
                }
            }
            // While units are listed, a cell value in the other side's block (otherSide*100+1001
            // up to otherSide*100+1100) is taken as a target. The method returns false for it.
            if (state.config.gridBytes[0][50] > 0 && state.config.cellUnits[aiPhase][cellX] >= (state.config.sideIndex ^ 1)*100+1001 && state.config.cellUnits[aiPhase][cellX] < ((state.config.sideIndex ^ 1)+1)*100+1001) {
                mapWidth = state.config.cellUnits[aiPhase][cellX];
                return false;
            }
        }
        // Otherwise take the nearest visible unit of the wanted side around the cursor cell.
        int i5 = state.config.gridBytes[0][50] > 0 ? state.config.sideIndex ^ 1 : state.config.sideIndex;
        short k5 = 0;
        int bestCol = 0;
        int bestRow = 0;
        // The squared pixel distance must beat 10000, so candidates must lie within 100 pixels. A
        // unit one column right with a zero offset gives dx=30 and dy=0, which is 900 and is
        // accepted.
        int i6 = 10000;
        // Checks the 3x3 block of cells around the cursor, clamped to the map edges, so cells
        // outside the map are never read.
        for (int j1 = Math.max(aiPhase-1, 0); j1 <= Math.min(aiPhase+1, state.server.mapRows-1); j1++) {
            for (int j5 = Math.max(cellX-1, 0); j5 <= Math.min(cellX+1, state.server.mapCols-1); j5++) {
                if ((state.config.levelGrid[state.config.sideIndex][1][j5 >> 5][j1] >> (j5 & 31) & 1) != 0 && state.config.cellUnits[j1][j5] > i5*50 && state.config.cellUnits[j1][j5] <= (i5+1)*50 && state.config.textBuffer[state.config.cellUnits[j1][j5]+1616] > 0) {
                    // Distance is measured from the cursor cell's corner to the unit's drawn
                    // position. That position is the cell step (30 or 20 pixels) plus the unit's
                    // per-id pixel offset from textBuffer.
                    int byte0 = (j5 - cellX)*30 + state.config.textBuffer[state.config.cellUnits[j1][j5]+ 202];
                    byte byte1 = state.config.textBuffer[state.config.cellUnits[j1][j5]+ 303];
                    // Strict comparison, so when two distances are equal the first unit found in
                    // row-then-column order wins.
                    if (i6 > byte0*byte0 + ((j1 - aiPhase)*20+byte1)*((j1 - aiPhase)*20+byte1)) {
                        k5 = state.config.cellUnits[j1][j5];
                        bestCol = j5;
                        bestRow = j1;
                        i6 = byte0*byte0 + ((j1 - aiPhase)*20+byte1)*((j1 - aiPhase)*20+byte1);
                    }
                }
            }
        }
        if (k5 > 0) {
            mapWidth = k5;
            moveCodeA = (byte)bestCol;
            moveCodeB = (byte)bestRow;
            // Returns true when an own-side unit was picked, false when an enemy was picked.
            return i5 == state.config.sideIndex;
        } else {
            return true;
        }
    }

    /**
     * Repaints the map after a scroll. Unless moveTimer is 4, the back buffer is shifted by a tile
     * offset read from mapData[mapOffsets[12]+moveTimer*2] and copied, so only the newly exposed
     * strip needs tiles drawn again.
     */
    private void drawMapLayers() {
        if (moveTimer != 4) {
            state.config.graphics[1]
                .drawImage(
                    state.config.sprites[0],
                    state.config.mapData[state.config.mapOffsets[12] + moveTimer * 2] * 30,
                    state.config.mapData[state.config.mapOffsets[12] + moveTimer * 2 + 1] * 20,
                    0
                );
            state.config.graphics[0].drawImage(state.config.sprites[1], 0, 0, 0);
        }
        // moveTimer 1 limits columns to viewCol+6 to viewCol+8, and 0 limits them to viewCol-1 and
        // viewCol. 3 and 2 do the same for the bottom and top rows. Any other value, 4 included,
        // repaints the whole view.
        int startCol = moveTimer != 1 ? state.server.viewCol - 1 : state.server.viewCol + 8 - 2;
        int endCol = moveTimer != 0 ? state.server.viewCol + 8 + 1 : state.server.viewCol + 1;
        int i = moveTimer != 3 ? state.server.viewRow - 1 : state.server.viewRow + state.server.viewHeight - 2;
        int j = moveTimer != 2 ? state.server.viewRow + state.server.viewHeight + 1 : state.server.viewRow + 1;
        // Ground tiles use the cell's byte as an unsigned index into tileSprites, so byte values
        // from 128 up select entries 128 to 255.
        for (int k = i; k < j; k++) {
        if (k>=0&&k<state.server.mapRows)
            for (int i1 = startCol; i1 < endCol; i1++) {
                if (i1>=0&&i1<state.server.mapCols)
                drawSprites(
                        state.tileSprites[state.config.cellBytes[k][i1] & 255],
                    (i1 - state.server.viewCol)
                                * 30,
                        (k - state.server.viewRow)
                                * 20
                );
            }

        }

        // Covers one more cell on each side than the tile pass, because these sprites are shifted
        // by -90 and -60 and can reach into the strip from a neighbouring cell.
        for (int l = i - 1; l < j + 1; l++) {
        if (l>=0&&l<state.server.mapRows)
            for (int j1 = startCol - 1; j1 < endCol + 1; j1++) {
                if (j1>=0&&j1<state.server.mapCols)
                for (byte byte0 = state.config.mapTiles[l][j1]; byte0 >= 0; byte0 = state.config.unitFlags[byte0]) {
                    drawSprites(state.server.spriteBase(state.config.unitStats[5][byte0])+state.config.unitStats[6][byte0],
                        (j1 - state.server.viewCol) * 30 + state.config.unitStats[2][byte0] - 90,
                        (l - state.server.viewRow) * 20 + state.config.unitStats[3][byte0] - 60
                    );
                }
            }
        }

        // Starts 4 columns and 4 rows before the view, so tall or wide cell graphics anchored
        // off-screen still overlap correctly.
        for (int j2 = state.server.viewRow - 4; j2 < state.server.viewRow + state.server.viewHeight + 2; j2++) {
        if (j2>=0&&j2<state.server.mapRows)
            for (int k1 = state.server.viewCol - 4; k1 < state.server.viewCol + 8 + 1; k1++) {
                if (k1>=0&&k1<state.server.mapCols)
                drawCell(k1, j2, 0);
            }
        }
        // Marks the scroll as handled; a call while it is still -1 takes the full-repaint path.
        moveTimer = -1;
    }

    /**
     * Draws everything above the ground for each cell near the view, row by row: units, layer-1
     * cells, linked sprites, target marks and cover tiles. It then draws the outlines and finally
     * the black cover and edges through drawBorderLines.
     */
    private void drawOverlays() {
        if (state.config.playState == 0) {
            // The background pattern is moved back one tile on odd view columns or rows, so it
            // stays aligned to the map's even cells while scrolling.
            drawSprites(2273, -(state.server.viewCol & 1) * 30, -(state.server.viewRow & 1) * 20);
        }

        for (int i = state.server.viewRow - 4; i < state.server.viewRow + state.server.viewHeight + 2; i++) {
        if (i>=0&&i<state.server.mapRows)
            for (int j = state.server.viewCol - 4; j < state.server.viewCol + 8 + 1; j++) {
                if (j>=0&&j<state.server.mapCols) {
                // flag is 2 when the layer-0 bit is clear, 1 when only the layer-1 bit is clear,
                // and 0 when both are set. Cells outside the inner window always count as 0.
                final int flag = j >= state.server.viewCol - 1
                && i >= state.server.viewRow - 1
                && j < state.server.viewCol + 8 + 1
                && i < state.server.viewRow + state.server.viewHeight + 1
                ? (state.config.levelGrid[state.config.sideIndex][0][j >> 5][i] >> (j & 31) & 1) == 0
                ?	2
                :	(state.config.levelGrid[state.config.sideIndex][1][j >> 5][i] >> (j & 31) & 1) == 0
                ?	1
                :	0
                :	0;
                // Unit ids 1 to 100 are drawn only in the inner window and only when both bits are
                // set. Any other cell value goes through drawCell's layer 1 instead.
                if (state.config.cellUnits[i][j] >= 1 && state.config.cellUnits[i][j] <= 100) {
                    if (j >= state.server.viewCol - 1
                    && i >= state.server.viewRow - 1
                    && j < state.server.viewCol + 8 + 1
                    && i < state.server.viewRow + state.server.viewHeight + 1
                    && flag == 0) {
                    drawUnit(
                        state.config.cellUnits[i][j],
                        (j - state.server.viewCol)
                        * 30,
                        (i - state.server.viewRow)
                        * 20
                    );
                    }
                } else {
                    drawCell(j, i, 1);
                }

                if (flag < 2) {
                    // tileFlags is a window relative to the view, starting 2 rows and 3 columns
                    // back. This range check keeps both indices at 0 or above before the list is
                    // walked through spriteData[6].
                    if (j >= state.server.viewCol - 3 && i >= state.server.viewRow - 2 && j < state.server.viewCol + 8 && i < state.server.viewRow + state.server.viewHeight) {
                    for (byte byte0 = state.config.tileFlags[i - state.server.viewRow + 2][j - state.server.viewCol + 3]; byte0 >= 0; byte0 = state.config.spriteData[6][byte0]) {
                        byte byte1 = state.config.spriteData[0][byte0];
                        int i1 = (j - state.server.viewCol) * 30 + state.config.spriteData[4][byte0];
                        int k = (i - state.server.viewRow) * 20 + state.config.spriteData[5][byte0];
                        placeUnit(byte1, i1, k, state.config.spriteData[1][byte0], -1);
                    }
                    }
                }

                if (j >= state.server.viewCol - 1 && i >= state.server.viewRow - 1 && j < state.server.viewCol + 8 + 1 && i < state.server.viewRow + state.server.viewHeight + 1) {
                    if (flag == 0 && j >= state.server.viewCol - 1 && i >= state.server.viewRow - 1 && j <= state.server.viewCol + 8 && i <= state.server.viewRow + state.server.viewHeight) {
                    paintSprites(j - state.server.viewCol, i - state.server.viewRow);
                    }
                    // A negative mapWidth holds a selected own unit. Its marker is drawn only on
                    // the cell stored in its textBuffer column and row entries, and only when its
                    // mapData lookup is not a multiple of 3.
                    if (-mapWidth >= state.config.sideIndex * 50 + 1 && -mapWidth <= state.config.sideIndex * 50 + 50 && state.config.mapData[state.config.mapOffsets[106] + state.config.textBuffer[-mapWidth+5656]] % 3 > 0 && state.config.textBuffer[-mapWidth+6161] == j
                    && state.config.textBuffer[-mapWidth+6262] == i) {
                    drawSprites(1830, (j - state.server.viewCol) * 30 - 90, (i - state.server.viewRow) * 20 - 60);
                    }
                    if (flag == 1) {
                    // Cells with flag 1 get a cover sprite chosen by mapRow.
                    drawSprites(1852 + state.config.mapRow, (j - state.server.viewCol) * 30 - 90, (i - state.server.viewRow) * 20 - 60);
                    }
                }
                }
            }
        }

        // While a building is being placed, each own unit that passes the filter below gets a
        // 20-segment outline. The outline comes from tileOffsets, is scaled by sideScale/20 and is
        // centred on the unit's cell, since 15 and 10 are half a tile.
        if (checkByte >= 0) {
            state.config.graphics[observerFlag].setColor(65280);
            for (int k = state.config.sideIndex * 50 + 1; k <= (state.config.sideIndex + 1) * 50; k++) {
                // Skips units whose byte is 255 or 0, units with bit 1 set, and units whose
                // mapData lookup is not a multiple of 3.
                if ((state.config.textBuffer[k+5454] + 1 & 255) <= 1 || (state.config.textBuffer[k+6060] & 1) != 0 || state.config.mapData[state.config.mapOffsets[106] + state.config.textBuffer[k+5656]] % 3 != 0) {
                    continue;
                }
                for (int i2 = 0; i2 < 20; i2++) {
                    fillRect(state.config.graphics[observerFlag], dataE + 15 + ((state.config.textBuffer[k+5252] - state.server.viewCol) * 30 + state.config.tileOffsets[state.config.tileIndex[8] + i2 * 2] * state.sideScale[state.config.sideIndex] / 20), forestCount + 10 + ((state.config.textBuffer[k+5353] - state.server.viewRow) * 20 + state.config.tileOffsets[state.config.tileIndex[8] + i2 * 2 + 1] * state.sideScale[state.config.sideIndex] / 20), dataE + 15 + ((state.config.textBuffer[k+5252] - state.server.viewCol) * 30 + state.config.tileOffsets[state.config.tileIndex[8] + i2 * 2 + 2] * state.sideScale[state.config.sideIndex] / 20), forestCount + 10 + ((state.config.textBuffer[k+5353] - state.server.viewRow) * 20 + state.config.tileOffsets[state.config.tileIndex[8] + i2 * 2 + 3] * state.sideScale[state.config.sideIndex] / 20));
                }

            }

        }
        drawBorderLines();
    }

    /**
     * Covers cells whose layer-0 bit is clear with black rectangles, joining a run of such cells
     * in a row into a single rectangle. For example, cells 3 to 5 hidden and cell 6 visible give
     * one 90-pixel rectangle, flushed at column 6.
     */
    private void drawBorderLines() {
        int i = 0;
        boolean flag = false;
        for (int j = state.server.viewRow - 1; j < state.server.viewRow + state.server.viewHeight + 1; j++) {
        // The run state in i and flag is flushed before each row ends, either at the last view
        // column or at the first column past the map. A run therefore never carries into the next
        // row.
        if (j>=0&&j<state.server.mapRows)
            for (int i1 = state.server.viewCol - 1; i1 < state.server.viewCol + 8 + 1; i1++) {
                if (i1 < 0) {
                    continue;
                }
                if (i1 >= state.server.mapCols) {
                    if (flag) {
                    state.config.graphics[observerFlag].setColor(0);
                    // Flushing at the map's right edge counts the current column as well, so the
                    // rectangle reaches one tile past the last map column.
                    drawSprite(state.config.graphics[observerFlag], dataE + 15 + (i - state.server.viewCol) * 30, forestCount + 10 + (j - state.server.viewRow) * 20, (i1 - i + 1) * 30, 20);
                    flag = false;
                    }
                    continue;
                }
                int k = (state.config.levelGrid[state.config.sideIndex][0][i1 >> 5][j] >> (i1 & 31) & 1) == 0
                        ?	2
                        :	(state.config.levelGrid[state.config.sideIndex][1][i1 >> 5][j] >> (i1 & 31) & 1) == 0
                        ?	1
                        :	0;
                if (k == 2 && !flag) {
                    i = i1;
                    flag = true;
                }
                // When the run reaches the last view column and that cell is hidden, the +1 adds
                // that cell to the rectangle.
                if ((k < 2 || i1 + 1 >= state.server.viewCol + 8 + 1) && flag) {
                    int l = (i1 - i) + (k == 2 ? 1 : 0);
                    state.config.graphics[observerFlag].setColor(0);
                    drawSprite(state.config.graphics[observerFlag], dataE + 15 + (i - state.server.viewCol) * 30, forestCount + 10 + (j - state.server.viewRow) * 20, l * 30, 20);
                    flag = false;
                }
            }
        }

        // When mapRow is 0, every hidden cell with a layer-0 neighbour to its left, right, top or
        // bottom also gets an edge sprite. Each neighbour test checks the map bounds first.
        if (state.config.mapRow == 0)
        for (int k1 = state.server.viewRow - 1; k1 < state.server.viewRow + state.server.viewHeight + 1; k1++) {
            if (k1>=0&&k1<state.server.mapRows)
            for (int j1 = state.server.viewCol - 1; j1 < state.server.viewCol + 8 + 1; j1++) {
                if (j1>=0&&j1<state.server.mapCols) {
                	if ((state.config.levelGrid[state.config.sideIndex][0][j1 >> 5][k1] >> (j1 & 31) & 1) == 0 && (
						(j1>0&&(state.config.levelGrid[state.config.sideIndex][0][j1-1 >> 5][k1] >> (j1-1 & 31) & 1) != 0)
					|| (j1<state.server.mapCols - 1&&(state.config.levelGrid[state.config.sideIndex][0][j1+1 >> 5][k1] >> (j1+1 & 31) & 1) != 0)
					|| (k1>0&&(state.config.levelGrid[state.config.sideIndex][0][j1 >> 5][k1-1] >> (j1 & 31) & 1) != 0)
					|| (k1<state.server.mapRows - 1&&(state.config.levelGrid[state.config.sideIndex][0][j1 >> 5][k1+1] >> (j1 & 31) & 1) != 0)
				)) {
                    drawSprites(1851, (j1 - state.server.viewCol) * 30 - 90, (k1 - state.server.viewRow) * 20 - 60);
                }
                }
            }
        }
    }

    /**
     * Draws the cursor. In placement mode (checkByte >= 0) it shows the footprint and a label;
     * otherwise it shows the cursor sprite and the number of listed units. A drag frame is drawn
     * on top while captureFlagA >= 0.
     */
    private void drawCursorAndSelection() {
        if (spectatorCount >= 0) {
            placeUnit(spectatorCount, (cellCodeA - state.server.viewCol) * 30, (cellCodeB - state.server.viewRow) * 20, cellCodeC, -1);
        }
        if (checkByte >= 0) {
            // Values of 121 and above use a 1x1 footprint; lower values take width and height from
            // buildingStats rows 18 and 19. The footprint spans from the cursor cell toward the
            // right and the bottom.
            int i = checkByte >= 121 ? 1 : state.config.buildingStats[18][checkByte];
            int j = checkByte >= 121 ? 1 : state.config.buildingStats[19][checkByte];
            for (int k = aiPhase; k < aiPhase + j; k++) {
                for (int i1 = cellX; i1 < cellX + i; i1++) {
                    // A footprint cell gets the blocked sprite when it is occupied, when
                    // placementValid is false, when either level bit is clear, or when tileLock
                    // holds 0 or more.
                    drawSprites((state.config.cellUnits[k][i1] != 0 || !placementValid || (state.config.levelGrid[state.config.sideIndex][0][i1 >> 5][k] >> (i1 & 31) & 1) == 0 || (state.config.levelGrid[state.config.sideIndex][1][i1 >> 5][k] >> (i1 & 31) & 1) == 0 || state.tileLock[k][i1] >= 0) ? 2121 : 2120, (i1 - state.server.viewCol) * 30, (k - state.server.viewRow) * 20);
                }

            }

            drawSprites(2095, (cellX - state.server.viewCol) * 30, (aiPhase - state.server.viewRow) * 20);
            drawSprites(2096, (cellX + i - 1 - state.server.viewCol) * 30, (aiPhase - state.server.viewRow) * 20);
            drawSprites(2097, (cellX - state.server.viewCol) * 30, (aiPhase + j - 1 - state.server.viewRow) * 20);
            drawSprites(2098, (i + cellX - 1 - state.server.viewCol) * 30, (j + aiPhase - 1 - state.server.viewRow) * 20);
            Graphics.layoutText((cellX - state.server.viewCol) * 30 + 2, (aiPhase - 1 - state.server.viewRow) * 20 + 9, 0, state.config.tileOffsets[state.config.tileIndex[6] + cellCodeD] + "^", 0);
            state.text.paint(state.config.graphics[observerFlag]);
            if (checkByte >= 121) {
                // For a 1x1 placement the outline is scaled by 5/20, centred in the cell, and
                // drawn in 0x00FF00 or 0xFF0000 depending on placementValid.
                state.config.graphics[observerFlag].setColor(placementValid ? 65280 : 0xff0000);
                for (int l = 0; l < 20; l++) {
                    fillRect(state.config.graphics[observerFlag], dataE + 15 + (cellX - state.server.viewCol) * 30 + 15 + state.config.tileOffsets[state.config.tileIndex[8] + l * 2] * 5 / 20, forestCount + 10 + (aiPhase - state.server.viewRow) * 20 + 10 + state.config.tileOffsets[state.config.tileIndex[8] + l * 2 + 1] * 5 / 20, dataE + 15 + (cellX - state.server.viewCol) * 30 + 15 + state.config.tileOffsets[state.config.tileIndex[8] + l * 2 + 2] * 5 / 20, forestCount + 10 + (aiPhase - state.server.viewRow) * 20 + 10 + state.config.tileOffsets[state.config.tileIndex[8] + l * 2 + 3] * 5 / 20);
                }

            }
        } else {
            placeUnit(viewWidth, (cellX - state.server.viewCol) * 30, (aiPhase - state.server.viewRow) * 20, cellCodeC & 255, -1);
            // The count of listed units appears beside the cursor only when at least one is listed
            // and no drag is in progress.
            if (state.config.gridBytes[0][50] > 0 && captureFlagA < 0) {
                Graphics.layoutText((cellX + 1 - state.server.viewCol) * 30 - 7, (aiPhase + 1 - state.server.viewRow) * 20 + 4, 0, state.config.gridBytes[0][50] + "", 0);
                state.text.paint(state.config.graphics[observerFlag]);
            }
        }
        if (captureFlagA >= 0) {
            // The drag rectangle runs between the cursor and the anchor and is clamped to columns
            // viewCol-1 to viewCol+8 and the view's rows, so off-screen cells are skipped. For
            // example, with viewCol 10, cursor column 2 and anchor column 30, only columns 9 to 18
            // are drawn.
            int i2 = Math.max(state.server.viewCol - 1, Math.min(cellX, captureFlagA));
            int k2 = Math.min(state.server.viewCol + 8, Math.max(cellX, captureFlagA));
            int i3 = Math.max(state.server.viewRow - 1, Math.min(aiPhase, captureFlagB));
            int k3 = Math.min(state.server.viewRow + state.server.viewHeight, Math.max(aiPhase, captureFlagB));
            if (state.config.loadedF) {
                for (int j3 = i2; j3 <= k2; j3++) {
                    for (int l3 = i3; l3 <= k3; l3++) {
                        drawSprites(2119, (j3 - state.server.viewCol) * 30, (l3 - state.server.viewRow) * 20);
                    }

                }

            }
            // The top and bottom edges use the clamped columns but the unclamped rows, so an edge
            // off-screen is still drawn at its real position.
            for (int k4 = i2; k4 <= k2; k4++) {
                drawSprites(2115, (k4 - state.server.viewCol) * 30, (Math.min(aiPhase, captureFlagB) - state.server.viewRow) * 20);
                drawSprites(2116, (k4 - state.server.viewCol) * 30, (Math.max(aiPhase, captureFlagB) - state.server.viewRow) * 20);
            }

            for (int j4 = i3; j4 <= k3; j4++) {
                drawSprites(2117, (Math.min(cellX, captureFlagA) - state.server.viewCol) * 30, (j4 - state.server.viewRow) * 20);
                drawSprites(2118, (Math.max(cellX, captureFlagA) - state.server.viewCol) * 30, (j4 - state.server.viewRow) * 20);
            }

            drawSprites(2091, (Math.min(cellX, captureFlagA) - state.server.viewCol) * 30, (Math.min(aiPhase, captureFlagB) - state.server.viewRow) * 20);
            drawSprites(2092, (Math.max(cellX, captureFlagA) - state.server.viewCol) * 30, (Math.min(aiPhase, captureFlagB) - state.server.viewRow) * 20);
            drawSprites(2093, (Math.min(cellX, captureFlagA) - state.server.viewCol) * 30, (Math.max(aiPhase, captureFlagB) - state.server.viewRow) * 20);
            drawSprites(2094, (Math.max(cellX, captureFlagA) - state.server.viewCol) * 30, (Math.max(aiPhase, captureFlagB) - state.server.viewRow) * 20);
            Graphics.layoutText((cellX + 1 - state.server.viewCol) * 30 - 7, (aiPhase + 1 - state.server.viewRow) * 20 + 4, 0, selectedCount + "", -1);
            state.text.paint(state.config.graphics[observerFlag]);
        }
    }

    private void updateScrollOffset() {
        clientSlot = Graphics.lineAt(state.bufferAw, state.indexAy);
        if (clientSlot - serverSlot < 0) {
            serverSlot = Math.max(clientSlot - 8, 0);
        } else if (clientSlot - serverSlot >= pingValue) {
            serverSlot = Math.max((clientSlot - pingValue) + 5, 0);
        }
    }
}
