/*
 * Draws the battle screen's HUD pieces, its minimap and its command-bar panel onto
 * GameState.config.graphics[observerFlag], with the map area's origin offset by 15+dataE
 * horizontally and 10+forestCount vertically. drawEntry, drawCell2 and drawStatus are dispatchers:
 * an entry number, plus a sub-type or mode, picks whether to draw a sprite, an animated frame,
 * text, or to record a position into GameState.spriteData. drawMinimap sizes and centres a
 * viewport in tiles, frames it, and fills visible tiles as same-colour runs under a clip
 * rectangle. drawRegion sets that clip, and each use ends by resetting it to 0,0,1000,1000. Most
 * state is shared through static GameState fields.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;

public final class BattleMapView extends BattleController {

	int state;
	int viewX;
	
	/**
	 * Dispatches on x (the entry kind), with type picking the sub-element. param is a sprite id
	 * passed to the draw calls, and x2,y2 is the position. Animated parts go through placeUnit
	 * with a frame taken from keyCodes, and a negative keyCode means nothing is drawn.
	 */
	private void drawEntry(int x, int type, int param, int x2, int y2) {
        switch (x) {
            case 2: {
                if (type == 0) {
                    if (GameState.keyCodes[5] >= 0) {
                        this.placeUnit(param, x2, y2, GameState.keyCodes[5], -1);
                        return;
                    }
                    return;
                }
                if (type == 1) {
                    if (GameState.keyCodes[7] >= 0) {
                        this.placeUnit(param, x2, y2, GameState.keyCodes[7], -1);
                        return;
                    }
                    return;
                }
                // Any type other than 0 or 1 prints stat column 4 of the current statIndex as an
                // integer. The last argument is 0 only while keyCodes[5] is 0 or 1, and -1
                // otherwise.
                Graphics.drawText(x2, y2, 0, ((int) GameState.config.unitStats[GameState.config.statIndex][4] + ""), (GameState.keyCodes[5] >= 0 && GameState.keyCodes[5] <= 1) ? 0 : -1);
                return;
            }
            case 4: {
                if (GameState.config.overviewEnabled) {
                    this.drawSprites(param, x2, y2);
                    return;
                }
                // Without the overview, the frame advances only once loopCounter is at least 10
                // ticks past lastFrameTick. For example, lastFrameTick 40 and loopCounter 50 calls
                // nextFrame(param + 1).
                if (GameState.config.loopCounter - this.lastFrameTick >= 10) {
                    this.nextFrame(param + 1);
                }
                GameState.config.graphics[this.observerFlag].drawImage(GameState.config.sprites[2], (this.dataE + 15) * 1, (this.forestCount + 10) * 1, 0);
                return;
            }
            case 5: {
                // iconToggle chooses between sprite param (true) and param+1 (false).
                this.drawSprites(param + (GameState.config.iconToggle ? 0 : 1), x2, y2);
                return;
            }
            case 6: {
                // Nothing is drawn or recorded unless indexAc is non-negative and the playerTwo
                // image exists.
                if (GameState.indexAc >= 0 && this.playerTwo != null) {
                    switch (type) {
                        case 0: {
                            // Type 0 only stores x2 as activePlayerIndex, which the later type 2
                            // call reads, so type 0 must come first.
                            this.activePlayerIndex = x2;
                            break;
                        }
                        case 1: {
                            this.drawSprites(param, x2, y2);
                            break;
                        }
                        case 2: {
                            // With d = activePlayerIndex - x2, replayTick becomes d minus
                            // d*(loopCounter-indexAd)/(maxSteps-indexAd). It is just d when
                            // maxSteps is not above indexAd, which also avoids a zero divisor.
                            // Example: d 100, indexAd 0, maxSteps 50, loopCounter 10 gives 100 -
                            // 1000/50 = 80.
                            this.replayTick = this.activePlayerIndex - x2 - ((GameState.maxSteps[GameState.config.statIndex] <= GameState.indexAd) ? 0 : ((this.activePlayerIndex - x2) * (GameState.config.loopCounter - GameState.indexAd)) / (GameState.maxSteps[GameState.config.statIndex] - GameState.indexAd));
                            this.drawSprite(param, x2, y2);
                            break;
                        }
                        case 3: {
                            // Draws the whole playerTwo image at the map origin plus x2,y2,
                            // shifted back by touchCounter and touchState.
                            this.tryRenderFrame(GameState.config.graphics[this.observerFlag], this.playerTwo, 0, 0, this.playerTwo.getWidth() / 1, this.playerTwo.getHeight() / 1, 15 + x2 + this.dataE - GameState.config.touchCounter, 10 + y2 + this.forestCount - GameState.config.touchState, 0);
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                }
                return;
            }
            case 7: {
                // The countdown shows only in playState 0 or 3. In playState 0, once under 5000 ms
                // remain, it shows only when deadUnitCount % 6 is below 3, which makes it blink.
                if ((GameState.config.playState == 0 || GameState.config.playState == 3) && (GameState.config.playState != 0 || GameState.config.levelStartTime + GameState.tableL[4][0] * 1000 - GameState.config.frameEndTime >= 5000L || this.deadUnitCount % 6 < 3)) {
                    // In playState 0 the value is whole seconds left: (levelStartTime +
                    // tableL[4][0]*1000 - frameEndTime)/1000. Otherwise it is
                    // ((shortsQ[0]+1)*tableL[5][0]*8 - loopCounter)/8, i.e. loop ticks at 8 per
                    // unit. Values under 10 get a leading "0", so 7 prints as "07".
                    Graphics.drawText(x2, y2, 1, ((((GameState.config.playState == 0) ? ((GameState.config.levelStartTime + GameState.tableL[4][0] * 1000 - GameState.config.frameEndTime) / 1000L) : ((GameState.shortsQ[0] + 1) * GameState.tableL[5][0] * 8 - GameState.config.loopCounter) / 8L) < 10L) ? "0" : "") + ((GameState.config.playState == 0) ? ((GameState.config.levelStartTime + GameState.tableL[4][0] * 1000 - GameState.config.frameEndTime) / 1000L) : ((GameState.shortsQ[0] + 1) * GameState.tableL[5][0] * 8 - GameState.config.loopCounter) / 8L), (GameState.config.playState == 0) ? 0 : -1);
                    return;
                }
                return;
            }
            case 8: {
                if (GameState.config.playState == 0 || GameState.config.playState == 3) {
                    return;
                }
                // Drawn with frame deadUnitCount only when playState is neither 0 nor 3.
                this.placeUnit(param, x2, y2, this.deadUnitCount, -1);
                return;
            }
            case 9: {
                // Drawn only in playState 0 with under 5000 ms of the level timer left.
                if (GameState.config.playState != 0 || GameState.config.levelStartTime + GameState.tableL[4][0] * 1000 - GameState.config.frameEndTime >= 5000L) {
                    return;
                }
                this.placeUnit(param, x2, y2, this.deadUnitCount, -1);
                return;
            }
            case 10: {
                // playState 0 selects the next sprite after param.
                this.drawSprites(param + ((GameState.config.playState == 0) ? 1 : 0), x2, y2);
                return;
            }
            case 11: {
                // Adding screenHeight anchors this entry's y to the bottom of the screen.
                this.drawSprites(param, x2, Options.screenHeight + y2);
                return;
            }
            case 12: {
                // Hidden while gridBytes[0][50] is zero or negative. Type 1 prints that same value
                // as text.
                if (GameState.config.gridBytes[0][50] <= 0) {
                    return;
                }
                switch (type) {
                    case 0: {
                        this.drawSprites(param, x2, Options.screenHeight + y2);
                        return;
                    }
                    case 1: {
                        Graphics.drawText(x2, Options.screenHeight + y2, 1, "" + (int) GameState.config.gridBytes[0][50], -1);
                    }
                    default: {
                        return;
                    }
                }
            }
            case 15: {
                // No drawing here. It writes x, y and rows 3 and 4 of tableBytes for sprite param
                // into spriteData column 9 (type 0) or column 2 (other types). Only the non-zero
                // types add screenHeight to y.
                int b = (type == 0) ? 9 : 2;
                GameState.spriteData[0][b] = x2;
                GameState.spriteData[1][b] = ((type == 0) ? 0 : Options.screenHeight) + y2;
                GameState.spriteData[2][b] = GameState.config.tableBytes[3][param];
                GameState.spriteData[3][b] = GameState.config.tableBytes[4][param];
                return;
            }
            case 0: {
                if (type == 0) {
                    // Same pattern as case 2, but type 0 reads keyCodes[4], type 1 reads
                    // keyCodes[6], and the text shows stat column 0.
                    if (GameState.keyCodes[4] >= 0) {
                        this.placeUnit(param, x2, y2, GameState.keyCodes[4], -1);
                        return;
                    }
                    return;
                }
                else if (type == 1) {
                    if (GameState.keyCodes[6] >= 0) {
                        this.placeUnit(param, x2, y2, GameState.keyCodes[6], -1);
                        return;
                    }
                    return;
                }
                Graphics.drawText(x2, y2, 0, ((int) GameState.config.unitStats[GameState.config.statIndex][0] + ""), -1);
                return;
            }
            case 1: {
                if (type == 0) {
                    // The sprite shows only when stat column 2 plus actionCodeA exceeds stat
                    // column 3, e.g. 8 + 3 > 10.
                    if (GameState.config.unitStats[GameState.config.statIndex][2] + this.actionCodeA > GameState.config.unitStats[GameState.config.statIndex][3]) {
                        this.drawSprites(param, x2, y2);
                        return;
                    }
                    return;
                }
                else {
                    if (type == 1) {
                        if (GameState.keyCodes[8] >= 0) {
                            this.placeUnit(param, x2, y2, GameState.keyCodes[8], -1);
                            return;
                        }
                        return;
                    }
                    // Prints "current/max", e.g. stat 2 = 8 and actionCodeA 3 against stat 3 = 10
                    // gives "11/10".
                    Graphics.drawText(x2, y2, 0, (GameState.config.unitStats[GameState.config.statIndex][2] + this.actionCodeA + "/" + (int) GameState.config.unitStats[GameState.config.statIndex][3]), -1);
                    return;
                }
            }
            case 3: {
                if (type == 0) {
                    // Type 0 records half-extents that the later overview draw uses for its window
                    // size, so it has to be called before that draw.
                    this.cursorX = x2;
                    this.cursorY = y2;
                    return;
                }
                if (type == 2) {
                    if (GameState.keyCodes[9] >= 0) {
                        this.placeUnit(param, x2, y2, GameState.keyCodes[9], -1);
                        return;
                    }
                    return;
                }
                else {
                    if (GameState.config.overviewEnabled) {
                        // The window's top-left tile is its centre minus the half-extents. The
                        // centre is column entryCount+4 and row originY+tileSize/2. Example:
                        // half-width 10 and centre column 30 scan columns 20 to 39.
                        final int startX = GameState.server.entryCount + 4 - this.cursorX;
                        final int startY = GameState.server.originY + GameState.server.tileSize / 2 - this.cursorY;
                        this.drawRegion(GameState.config.graphics[this.observerFlag], 15 + this.dataE, 10 + this.forestCount, x2, y2);
                        for (int row = 0; row < this.cursorY * 2; ++row) {
                            // Rows and columns that fall outside the map are skipped, so negative
                            // start values are harmless.
                            if (startY + row >= 0 && startY + row < GameState.server.mapHeight) {
                                for (int col = 0; col < this.cursorX * 2; ++col) {
                                    if (startX + col >= 0 && startX + col < GameState.server.mapWidth) {
                                        // Visibility is a bitset of 32 columns per int: column c
                                        // lives in word c>>5 at bit c&31, e.g. column 37 is word
                                        // 1, bit 5. Layer 0 must be set for anything to show.
                                        if ((GameState.config.visibilityMasks[GameState.config.statIndex][0][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 0x1) != 0x0) {
                                            short tileId = GameState.config.tileIds[startY + row][startX + col];
                                            // Ids 1 to 100 need layer 1 too. (tileId-1)/50 gives 0
                                            // for ids 1–50 and 1 for ids 51–100, and that picks a
                                            // group of 4 sprites offset by a per-unit mapData
                                            // value.
                                            if (tileId >= 1 && tileId <= 100) {
                                                if ((GameState.config.visibilityMasks[GameState.config.statIndex][1][startX + col >> 5][startY + row] >> (startX + col & 0x1F) & 0x1) != 0x0) {
                                                    this.drawSprites(2126 + ((tileId - 1) / 50) * 4 + GameState.config.mapData[GameState.config.mapOffsets[68] + GameState.config.unitData[2323 + tileId]], col - 90, row - 60);
                                                    // The extra frame on sprite 289 is drawn only when
                                                    // the unit's unitData[5151+id] lies between 0 and
                                                    // the frameTable[6]-minus-frameTable[5] span for
                                                    // 289.
                                                    if (GameState.config.unitData[5151 + tileId] >= 0 && GameState.config.unitData[5151 + tileId] <= GameState.config.frameTable[6][289] - GameState.config.frameTable[5][289]) {
                                                        this.placeUnit(289, col, row, GameState.config.unitData[5151 + tileId], -1);
                                                    }
                                                }
                                            }
                                            else if (-tileId >= 1 && -tileId <= 100 && (GameState.config.unitData[6060 + -tileId] >> 1 & 0x1) != 0x0 && GameState.config.unitData[5252 + -tileId] == startX + col && GameState.config.unitData[5353 + -tileId] == startY + row) {
                                                this.drawSprites(2126 + ((-tileId - 1) / 50) * 4, col - 90, row - 60);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        this.drawRegion(GameState.config.graphics[this.observerFlag], 0, 0, 1000, 1000);
                        return;
                    }
                    return;
                }
            }
        }
	}
	
    /**
     * Forwards the four values unchanged to drawRect.
     */
    private static void fillRegion(final AbstractGraphics graphics, final int cellIndex, final int viewX, final int viewY, final int cellSize) {
        graphics.drawRect(cellIndex, viewX, viewY, cellSize);
    }

    /**
     * Inclusive check against text.minIndex..maxIndex. When updateIndex is true, fieldK is set to
     * maxIndex first, whatever the result.
     */
    private static boolean inRange(final int value, final boolean updateIndex) {
        if (updateIndex) {
            GameState.fieldK = GameState.text.maxIndex;
        }
        return value >= GameState.text.minIndex && value <= GameState.text.maxIndex;
    }

    /**
     * Maps 122→81, 121→80 and 116→79. Ids up to 11 map to 74+id-9, so 9, 10 and 11 give 74, 75 and
     * 76. Any other id maps to 77+id-57, so 57 gives 77 and 58 gives 78.
     */
    private final int getIconIndex() {
        return this.actionId == 122 ? 81 : ((this.actionId == 121) ? 80 : ((this.actionId == 116) ? 79 : ((this.actionId <= 11) ? (74 + this.actionId - 9) : (77 + this.actionId - 57))));
    }
    
    /**
     * chatMessage is used as pixels per tile. The method picks a viewport of at most 200 px wide
     * and sessionCounter px tall, frames and backs it, fills the visible tiles row by row, lays a
     * 20 px grid over them, resets the clip, and leaves effectSlot at -1.
     */
    private void drawMinimap() {
        this.effectSlot = 4;
        
        if (this.effectSlot != 4) {
            GameState.config.graphics[1].drawImage(GameState.config.sprites[0], 1 * GameState.config.mapData[GameState.config.mapOffsets[12] + this.effectSlot * 2] * 20, 1 * GameState.config.mapData[GameState.config.mapOffsets[12] + this.effectSlot * 2 + 1] * 20, 0);
            GameState.config.graphics[0].drawImage(GameState.config.sprites[1], 0, 0, 0);
        }
        else {
            this.drawScene(false);
            
            this.effectSlot = 4;
            // isLocked centres the view once on column entryCount+4 and row originY+tileSize/2,
            // then clears itself. Later calls keep whatever depotCount and resendLimit hold.
            if (this.isLocked) {
                this.depotCount = GameState.server.entryCount + 4;
                this.resendLimit = GameState.server.originY + GameState.server.tileSize / 2;
                this.isLocked = false;
            }
            // If the whole map width fits in 200 px, all of it shows from column 0. Otherwise the
            // first column is clamped so the window stays inside the map. Example: chatMessage 2,
            // mapWidth 150, depotCount 80 gives 300 ≥ 200, then 80-50 = 30, which lies within
            // 0..50.
            if (GameState.server.mapWidth * this.chatMessage < 200) {
                this.hillCount = GameState.server.mapWidth * this.chatMessage;
                this.bitMask = 0;
            }
            else {
                this.hillCount = 200;
                this.bitMask = MathUtil.clamp(this.depotCount - this.hillCount / 2 / this.chatMessage, 0, GameState.server.mapWidth - this.hillCount / this.chatMessage);
            }
            // The same sizing applies vertically, with sessionCounter as the height limit instead
            // of 200.
            if (GameState.server.mapHeight * this.chatMessage < this.sessionCounter) {
                this.riverCount = GameState.server.mapHeight * this.chatMessage;
                this.mineCount = 0;
            }
            else {
                this.riverCount = this.sessionCounter;
                this.mineCount = MathUtil.clamp(this.resendLimit - this.riverCount / 2 / this.chatMessage, 0, GameState.server.mapHeight - this.riverCount / this.chatMessage);
            }
            
            // Centres the box in a 240 px wide area and in the screen height; e.g. hillCount 200
            // gives cityCount 20.
            this.cityCount = (240 - this.hillCount) / 2;
            this.bitCount = (Options.screenHeight - this.riverCount) / 2;
            
            // frame corners, then edges
            this.drawSprites(2142, this.cityCount - 90, this.bitCount - 60);
            
            this.drawSprites(2143, this.cityCount + this.hillCount - 90, this.bitCount - 60);
            
            this.drawSprites(2144, this.cityCount + this.hillCount - 90, this.bitCount + this.riverCount - 60);
            
            this.drawSprites(2145, this.cityCount - 90, this.bitCount + this.riverCount - 60);
            // Edge pieces repeat every 20 px along each side.
            for (int i = 0; i < this.hillCount; i+= 20) {
                this.drawSprites(2146, this.cityCount + i - 90, this.bitCount - 60);
            }
            for (int j = 0; j < this.riverCount; j+= 20) {
                this.drawSprites(2147, this.cityCount + this.hillCount - 90, this.bitCount + j - 60);
            }
            for (int i = 0; i < this.hillCount; i+= 20) {
                this.drawSprites(2148, this.cityCount + i - 90, this.bitCount + this.riverCount - 60);
            }
            for (int j = 0; j < this.riverCount; j+= 20) {
                this.drawSprites(2149, this.cityCount - 90, this.bitCount + j - 60);
            }
            // Colour 1825 backs the whole inner box before any tiles are drawn.
            GameState.config.graphics[this.observerFlag].setColor(1825);
            this.fillArea(GameState.config.graphics[this.observerFlag], 15 + this.dataE + this.cityCount, 10 + this.forestCount + this.bitCount, this.hillCount, this.riverCount);
        }
        
        // Clips to the minimap box so that run fills and grid sprites cannot spill outside it.
        this.drawRegion(GameState.config.graphics[this.observerFlag], 15 + this.dataE + this.cityCount, 10 + this.forestCount + this.bitCount, this.hillCount, this.riverCount);
        
        // effectSlot 0 and 1 narrow the area to a 20 px strip at the left or right edge. Slot 3
        // keeps only the bottom 20 px, and slot 2 only the first pixel row. Any other value, such
        // as the 4 set above, covers the full box.
        int left = (this.effectSlot == 1) ? (this.cityCount + this.hillCount - 20) : this.cityCount;
        int right = (this.effectSlot == 0) ? (this.cityCount + 20) : (this.cityCount + this.hillCount);
        int top = (this.effectSlot == 3) ? (this.bitCount + this.riverCount - 20) : this.bitCount;
        
        int bottom = (this.effectSlot == 2) ? (this.bitCount + 1) : (this.bitCount + this.riverCount);
        
        // each row is filled as runs of tiles sharing the same colour
        byte runColor = -1;
        // runColor -1 with runLength 0 means no run is open. The run state lives outside both
        // loops and is flushed on each row's last column.
        int runLength = 0;
        int runShade = -1;
        int runStart = 0;
        for (int rowY = top; rowY < bottom; rowY += this.chatMessage) {
            for (int colX = left; colX < right; colX += this.chatMessage) {
                // Turns a pixel position into a map cell. Example: chatMessage 2, cityCount 20,
                // colX 26 and bitMask 30 give column 30 + 6/2 = 33.
                short tile = GameState.config.tileIds[this.mineCount + (rowY - this.bitCount) / this.chatMessage][this.bitMask + (colX - this.cityCount) / this.chatMessage];
                
                int shade;
                // Cells with the layer 0 bit clear become tile -101 with shade 0. Cells with only
                // layer 0 set use shade 3, which reads the RGB tables three slots later
                // (mapOffsets 87 to 89).
                if ((GameState.config.visibilityMasks[GameState.config.statIndex][0][this.bitMask + (colX - this.cityCount) / this.chatMessage >> 5][this.mineCount + (rowY - this.bitCount) / this.chatMessage] >> ((this.bitMask + (colX - this.cityCount) / this.chatMessage) & 31) & 1) == 0x0) {
                	tile = -101;
                    shade = 0;
                }
                else if ((GameState.config.visibilityMasks[GameState.config.statIndex][1][this.bitMask + (colX - this.cityCount) / this.chatMessage >> 5][this.mineCount + (rowY - this.bitCount) / this.chatMessage] >> ((this.bitMask + (colX - this.cityCount) / this.chatMessage) & 31) & 1) == 0x0) {
                    // In shade-3 cells, a negated id in 1..100 whose unitData[6060+id] bit 1 is
                    // clear is drawn as plain tile 0.
                    if (-tile >= 1 && -tile <= 100 && (GameState.config.unitData[6060 + -tile] >> 1 & 0x1) == 0x0) {
                        tile = 0;
                    }
                    shade = 3;
                }
                else {
                    shade = 0;
                }
                // The first of the 15 levels whose terrainLevels threshold is at least the tile
                // value sets the colour. The break below stops the scan there.
                for (int level = 0; level < 15; ++level) {
                    if (tile <= GameState.config.terrainLevels[GameState.config.levelOffsets[3] + level]) {
                        if (colX < right - this.chatMessage) {
                            // Runs join on the palette key from mapOffsets[90] plus the shade, not
                            // on the RGB values themselves.
                            if (runColor == GameState.config.mapData[GameState.config.mapOffsets[90] + level] && runShade == shade) {
                                ++runLength;
                            }
                            else {
                                // A change of key or shade fills the previous run before the
                                // colour is switched, because setColorRgb affects every later
                                // fill.
                                if (runLength > 0) {
                                    this.fillArea(GameState.config.graphics[this.observerFlag], 15 + this.dataE + runStart, 10 + this.forestCount + rowY, runLength * this.chatMessage, this.chatMessage);
                                }
                                runColor = GameState.config.mapData[GameState.config.mapOffsets[90] + level];
                                GameState.config.graphics[this.observerFlag].setColorRgb(GameState.config.mapData[GameState.config.mapOffsets[84 + shade] + level] & 0xFF, GameState.config.mapData[GameState.config.mapOffsets[85 + shade] + level] & 0xFF, GameState.config.mapData[GameState.config.mapOffsets[86 + shade] + level] & 0xFF);
                                runLength = 1;
                                runStart = colX;
                                runShade = shade;
                            }
                        }
                        else if (runColor == GameState.config.mapData[GameState.config.mapOffsets[90] + level] && runShade == shade) {
                            this.fillArea(GameState.config.graphics[this.observerFlag], 15 + this.dataE + runStart, 10 + this.forestCount + rowY, (runLength + 1) * this.chatMessage, this.chatMessage);
                            runLength = 0;
                            runColor = -1;
                        }
                        else {
                            this.fillArea(GameState.config.graphics[this.observerFlag], 15 + this.dataE + runStart, 10 + this.forestCount + rowY, runLength * this.chatMessage, this.chatMessage);
                            GameState.config.graphics[this.observerFlag].setColorRgb(GameState.config.mapData[GameState.config.mapOffsets[84 + shade] + level] & 0xFF, GameState.config.mapData[GameState.config.mapOffsets[85 + shade] + level] & 0xFF, GameState.config.mapData[level + GameState.config.mapOffsets[86 + shade]] & 0xFF);
                            this.fillArea(GameState.config.graphics[this.observerFlag], 15 + this.dataE + colX, 10 + this.forestCount + rowY, this.chatMessage, this.chatMessage);
                            runLength = 0;
                            runColor = -1;
                        }
                        
                        break;
                    }
                }
            }
        }
        // grid overlay
        for (int gridY = top - this.mineCount * this.chatMessage % 20; gridY < bottom; gridY += 20) {
            for (int gridX = left - this.bitMask * this.chatMessage % 20; gridX < right; gridX += 20) {
                this.drawSprites(2150, gridX, gridY);
            }
        }
        this.drawRegion(GameState.config.graphics[this.observerFlag], 0, 0, 1000, 1000);
        this.effectSlot = -1;
    }
    
    /**
     * Chooses the panel cell from groups of actionId values. Action 16 draws two cells, at the top
     * and at the bottom. isRanged is written only by the last two branches, so the other branches
     * leave it unchanged.
     */
    private void drawCommandBar() {
        if (this.actionId == 16) {
            this.drawCell(147, 120, 0, 1, false);
            this.drawCell(148, 120, Options.screenHeight, 1, false);
        }
        else if (this.actionId == 41) {
            this.drawCell(143, 120, Options.screenHeight / 2, 1, false);
        }
        else if (this.actionId == 9 || this.actionId == 10 || this.actionId == 11 || this.actionId == 57 || this.actionId == 58 || this.actionId == 116 || this.actionId == 121 || this.actionId == 122) {
            this.drawCell(140, 120, Options.screenHeight / 2, 1, false);
        }
        else if (this.actionId == 98 || this.actionId == 64) {
            this.drawCell(144, 120, Options.screenHeight / 2, 1, false);
        }
        else if (this.actionId == 72 || this.actionId == 30) {
            this.drawCell(142, 120, Options.screenHeight / 2, 1, false);
        }
        else if (this.actionId == 53 || this.actionId == 60 || this.actionId == 65) {
            this.drawCell(139, 120, Options.screenHeight / 2, 1, false);
        }
        else if (this.actionId == 22 || this.actionId == 120 || this.actionId == 19 || this.actionId == 46 || this.actionId == 20 || this.actionId == 29 || this.actionId == 79 || this.actionId == 106 || this.actionId == 107 || this.actionId == 108 || this.actionId == 109 || this.actionId == 110) {
            this.drawCell(145, 120, Options.screenHeight / 2, 1, false);
        }
        else if ((GameState.config.mapData[GameState.config.mapOffsets[101] + (this.actionId >> 3)] & 1 << (this.actionId & 0x7)) != 0x0 || this.actionId == 125) {
            this.isRanged = true;
            this.drawCell(141, 120, Options.screenHeight / 2, 1, false);
        }
        else {
            this.isRanged = false;
            this.drawCell(141, 120, Options.screenHeight / 2, 1, false);
            // Action 55 uses sprite 1932. Others use 1922 plus (iconLevel-40)/10, floored at 0.
            // Example: iconLevel 75 gives 1925, and anything below 50 gives 1922.
            this.drawSprites((this.actionId == 55) ? 1932 : (1922 + Math.max((this.iconLevel - 40) / 10, 0)), 30, this.playerCountB + this.difficultyLevel / 2 * this.lossCount + 3 - 0 - 60);
        }
    }
    
	/**
	 * Below threshold the value prints as is. Otherwise it is divided with integer division and
	 * suffixed "K" for divisor 1000 or "M" for any other divisor. Example: (12345, 10000, 1000)
	 * gives "12K", and 9999 stays "9999".
	 */
	private static String formatCount(final int value, final int threshold, final int divisor) {
        final StringBuilder sb = new StringBuilder();
        String s;
        if (value < threshold) {
            s = "" + value;
        }
        else {
            s = value / divisor + ((divisor == 1000) ? "K" : "M");
        }
        return sb.append(s).toString();
    }
    
	/**
	 * Slot 1 prints label when levelAg and getCheckValue() are both positive. Slot 2 animates when
	 * noticeCount is positive, and slot 3 when messages exists with pending entries. Both use
	 * deadUnitCount as the frame, and other slots draw nothing.
	 */
	private void drawStatus(final int slot, final int spriteId, final int x, final int y) {
        switch (slot) {
            case 1: {
                if (GameState.levelAg > 0 && this.getCheckValue() > 0) {
                    Graphics.drawText(x, y, 1, this.label, -1);
                    return;
                }
                return;
            }
            case 2: {
                if (this.noticeCount > 0) {
                    this.placeUnit(spriteId, x, y, this.deadUnitCount, -1);
                    return;
                }
                return;
            }
            case 3: {
                if (GameState.messages == null || GameState.messages.pendingCount <= 0) {
                    return;
                }
                this.placeUnit(spriteId, x, y, this.deadUnitCount, -1);
                return;
            }
            default: {}
        }
    }
    
	private void drawCell2(final int slot, final int mode, final int spriteId, final int x, final int y) {
        switch (slot) {
            case 1: {
                // The same visibility gate appears in the default branch: playState must not be 1,
                // 2 or 3, occupant must not be 151, and hoverTimer must be below stepLimit.
                if (GameState.config.playState != 2 && GameState.config.playState != 1 && GameState.config.playState != 3 && this.occupant != 151 && this.hoverTimer < GameState.config.stepLimit) {
                    this.drawSprites(spriteId, x, y);
                }
                break;
            }
            case 6: {
                this.drawSprites(spriteId + (GameState.config.iconToggle ? 0 : 1), x, y);
                break;
            }
            case 15: {
                // The spriteData column comes from mapData[mapOffsets[77] + mode - 1] for modes 1
                // and 2. When slotMode is 1, any mode is accepted and the index uses mode itself.
                if ((mode > 0 && mode < 3) || GameState.config.slotMode == 1) {
                    final byte b = GameState.config.mapData[GameState.config.mapOffsets[77] + mode - ((GameState.config.slotMode == 1) ? 0 : 1)];
                    GameState.spriteData[0][b] = x;
                    GameState.spriteData[1][b] = y;
                    GameState.spriteData[2][b] = GameState.config.tableBytes[3][spriteId];
                    GameState.spriteData[3][b] = GameState.config.tableBytes[4][spriteId];
                }
                break;
            }
            default: {
                // With slotMode 2, only slots 3 and 4 draw, and only for mode 2 or above. Mode 2
                // shows "-" for slot 3 and "+" for slot 4. Higher modes show
                // mapData[mapOffsets[77] + slot - 3].
                if (GameState.config.slotMode == 2) {
                    if (slot > 2 && slot < 5 && mode > 1) {
                        Graphics.drawText(x, y, (mode == 2) ? 1 : 0, (mode == 2) ? ((slot == 3) ? "-" : "+") : ("" + (int) GameState.config.mapData[GameState.config.mapOffsets[77] + slot - 3]), (mode == 2) ? -1 : 1);
                    }
                    break;
                }
                if (GameState.config.playState != 2 && GameState.config.playState != 1 && GameState.config.playState != 3 && this.occupant != 151 && this.hoverTimer < GameState.config.stepLimit) {
                    // Mode 1 adds an animated sprite framed by keyCodes[slot-2], skipped when that
                    // key code is negative.
                    if (mode == 1 && GameState.keyCodes[slot + 0 - 2] >= 0) {
                        this.placeUnit(spriteId, x, y, GameState.keyCodes[slot + 0 - 2], -1);
                    }
                    // The slot where lastSlot equals slot-1 is the selected one: it draws its
                    // sprite in mode 0 and uses text styles 0 or 2. Unselected slots use -1 or 1.
                    // Mode 2 shows gridBytes[slot-1][50], and higher modes show
                    // mapData[mapOffsets[77] + slot - 2].
                    if (slot - 1 == this.lastSlot) {
                        if (mode == 0) {
                            this.drawSprites(spriteId, x, y);
                        }
                        else if (mode > 1) {
                            Graphics.drawText(x, y, (mode == 2) ? 1 : 0, "" + ((mode == 2) ? (int) GameState.config.gridBytes[slot - 1][50] : (int) GameState.config.mapData[GameState.config.mapOffsets[77] + slot - 2]), (mode == 2) ? 0 : 2);
                        }
                    }
                    else if (mode > 1) {
                        Graphics.drawText(x, y, (mode == 2) ? 1 : 0, "" + ((mode == 2) ? (int) GameState.config.gridBytes[slot - 1][50] : (int) GameState.config.mapData[GameState.config.mapOffsets[77] + slot - 2]), (mode == 2) ? -1 : 1);
                    }
                }
                break;
            }
        }
    }
    
	/**
	 * Only sets the clip rectangle. Callers restore it with 0,0,1000,1000 once their clipped
	 * drawing is done.
	 */
	private static void drawRegion(AbstractGraphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }
}
