/*
 * Draws the battle map's cursor overlays, advances per-frame counters, loads a level from a byte
 * stream and carries out the command held in screenId. Map tiles become screen pixels as (column -
 * viewX) * 30 and (row - viewY) * 20, with cursorCol as the cursor column and colorIndex as the
 * cursor row. hoverIndex, dragOffset and footprintH pick the cursor mode, and -1 marks an idle
 * counter or slot. Timed counters count up each frame and drop back to -1 once they pass the span
 * dataB[6] - dataB[5] of their animation. Most command cases set screenId back to -1 when done,
 * and an arrow-key or drag command then calls updateReachable to refresh canDeploy for the
 * placement footprint.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import java.io.ByteArrayOutputStream;

/*
 * Battle screen: draws the selection and target markers, advances the per-frame state
 * and handles the player's commands.
 */
public final class BattleScene extends BattleController {

    /**
     * Draws three layers in order: the speech sprite, then either the placement footprint
     * (hoverIndex >= 0) or the plain cursor, and last the drag rectangle when dragOffset >= 0.
     * Example of the tile-to-pixel rule: cursorCol 12 with viewX 10 gives x = 60.
     */
    private void drawSelection() {

        // lastSpeechCode is -1 when no speech sprite is active, and updateFrame2 sets it back to
        // -1 when its animation ends.
        if (lastSpeechCode >= 0) {
            this.placeUnitSprite(lastSpeechCode, (this.spriteMapX - GameData.dataStore.viewX) * 30, (this.spriteMapY - GameData.dataStore.viewY) * 20, animTick, -1);
        }
        if (hoverIndex >= 0) {
            // Indexes of 121 and above use a 1x1 footprint. Lower indexes read their width and
            // height from rows 18 and 19 of dataA.
            byte width = hoverIndex >= 121 ? 1 : GameData.activeSession.dataA[18][hoverIndex];
            byte height = hoverIndex >= 121 ? 1 : GameData.activeSession.dataA[19][hoverIndex];
            for (int row = this.colorIndex; row < this.colorIndex + height; row++) {
                for (int col = this.cursorCol; col < this.cursorCol + width; col++) {
                    // A cell gets sprite 2120 only when all five tests pass: the cell value is 0,
                    // canDeploy is set, both frameTable bit planes for the team have the bit set,
                    // and glyphBitmaps is negative. Any other cell gets 2121. Each int holds 32
                    // columns, so col 37 tests word 1 (37 >> 5), bit 5 (37 & 31).
                    this.drawSprites(
                        GameData.activeSession.cellValues[row][col] == 0 && this.canDeploy
                                && (GameData.activeSession.frameTable[GameData.activeSession.team][0][col >> 5][row] >> (col & 31) & 1) != 0
                                && (GameData.activeSession.frameTable[GameData.activeSession.team][1][col >> 5][row] >> (col & 31) & 1) != 0 && GameData.glyphBitmaps[row][col] < 0
                            ? 2120
                            : 2121,
                        (col - GameData.dataStore.viewX) * 30,
                        (row - GameData.dataStore.viewY) * 20);
                }
            }
            // Corner markers sit on the footprint's first and last column and row (width - 1,
            // height - 1). For a 1x1 footprint all four land on the same tile.
            this.drawSprites(2095, (this.cursorCol - GameData.dataStore.viewX) * 30, (this.colorIndex - GameData.dataStore.viewY) * 20);
            this.drawSprites(2096, (this.cursorCol + width - 1 - GameData.dataStore.viewX) * 30, (this.colorIndex - GameData.dataStore.viewY) * 20);
            this.drawSprites(2097, (this.cursorCol - GameData.dataStore.viewX) * 30, (this.colorIndex + height - 1 - GameData.dataStore.viewY) * 20);
            this.drawSprites(2098, (width + this.cursorCol - 1 - GameData.dataStore.viewX) * 30, (height + this.colorIndex - 1 - GameData.dataStore.viewY) * 20);
            // The label goes one row above the cursor tile, shifted 2 px right and 9 px down. Its
            // number comes from tileIndexes at tileLevelOffsets[6] + labelIndex, followed by a
            // caret.
            TextBox.pushTextLine(
                (this.cursorCol - GameData.dataStore.viewX) * 30 + 2,
                (this.colorIndex - 1 - GameData.dataStore.viewY) * 20 + 9,
                0,
                "" + (int) GameData.activeSession.tileIndexes[GameData.activeSession.tileLevelOffsets[6] + this.labelIndex] + "^",
                0);
            // Every pushTextLine in this method is followed by this paint on the canvasGraphics
            // slot chosen by lastAction.
            GameData.playerProfile.paint(GameData.activeSession.canvasGraphics[this.lastAction]);
            if (hoverIndex >= 121) {
                // 65280 is 0x00FF00 (green) when canDeploy is true, and 16711680 is 0xFF0000 (red)
                // otherwise.
                GameData.activeSession.canvasGraphics[this.lastAction].setColor(this.canDeploy ? 65280 : 16711680);
                // range circle drawn as 20 segments
                for (int k = 0; k < 20; k++) {
                    // Segment k joins the point stored at entries 2k and 2k+1 to the point at 2k+2
                    // and 2k+3, so 20 segments read 42 entries from tileLevelOffsets[8]. Each
                    // entry is scaled by 5/20 with integer division, so 40 becomes 10 px. The
                    // centre is the tile origin plus 30 px across and 20 px down, shifted by
                    // unitHealth and unitSpeed.
                    this.drawScaledLine(
                        GameData.activeSession.canvasGraphics[this.lastAction],
                        this.unitHealth + 15 + (this.cursorCol - GameData.dataStore.viewX) * 30 + 15
                            + GameData.activeSession.tileIndexes[GameData.activeSession.tileLevelOffsets[8] + k * 2] * 5 / 20,
                        this.unitSpeed + 10 + (this.colorIndex - GameData.dataStore.viewY) * 20 + 10
                            + GameData.activeSession.tileIndexes[GameData.activeSession.tileLevelOffsets[8] + k * 2 + 1] * 5
                                / 20,
                        this.unitHealth + 15 + (this.cursorCol - GameData.dataStore.viewX) * 30 + 15
                            + GameData.activeSession.tileIndexes[GameData.activeSession.tileLevelOffsets[8] + k * 2 + 2] * 5 / 20,
                        this.unitSpeed + 10 + (this.colorIndex - GameData.dataStore.viewY) * 20 + 10
                            + GameData.activeSession.tileIndexes[GameData.activeSession.tileLevelOffsets[8] + k * 2 + 3] * 5 / 20);
                }
            }
        } else {
            // This is plain cursor mode. Only the low 8 bits of animTick are passed as the frame.
            this.placeUnitSprite(this.cursorSprite, (this.cursorCol - GameData.dataStore.viewX) * 30, (this.colorIndex - GameData.dataStore.viewY) * 20, this.animTick & 0xff, -1);
            // The count at unitSlots[0][50] is drawn at the cursor's lower right only when it is
            // positive and no drag is in progress.
            if (GameData.activeSession.unitSlots[0][50] > 0 && this.dragOffset < 0) {
                TextBox.pushTextLine(
                    (this.cursorCol + 1 - GameData.dataStore.viewX) * 30 - 7,
                    (this.colorIndex + 1 - GameData.dataStore.viewY) * 20 + 4,
                    0,
                    "" + (int) GameData.activeSession.unitSlots[0][50],
                    0);
                GameData.playerProfile.paint(GameData.activeSession.canvasGraphics[this.lastAction]);
            }
        }
        // dragOffset and levelIndex hold the rectangle's other corner (column and row). The cursor
        // is the moving corner, and min/max order the two corners.
        if (this.dragOffset >= 0) {
            // The drawn range is clamped to the view plus one tile on each side. Example: cursor
            // column 3, anchor 20 and viewX 10 give colLo = max(9, 3) = 9 and colHi = min(18, 20)
            // = 18.
            int colLo = Math.max(GameData.dataStore.viewX - 1, Math.min(this.cursorCol, this.dragOffset));
            int colHi = Math.min(GameData.dataStore.viewX + 8, Math.max(this.cursorCol, this.dragOffset));
            int rowLo = Math.max(GameData.dataStore.viewY - 1, Math.min(this.colorIndex, this.levelIndex));
            int rowHi = Math.min(GameData.dataStore.viewY + GameData.dataStore.tick, Math.max(this.colorIndex, this.levelIndex));
            if (GameData.activeSession.highlightArea) {
                // The fill uses its own copies col and row because the edge loops below advance
                // colLo and rowLo themselves.
                int col = colLo;
                while (col <= colHi) {
                    int row = rowLo;
                    while (row <= rowHi) {
                        this.drawSprites(2119, (col - GameData.dataStore.viewX) * 30, (row - GameData.dataStore.viewY) * 20);
                        row++;
                    }
                    col++;
                }
            }
            while (colLo <= colHi) {
                // Top and bottom edges use the unclamped min and max rows, so an edge that lies
                // off screen is still drawn at its true position.
                this.drawSprites(2115, (colLo - GameData.dataStore.viewX) * 30, (Math.min(this.colorIndex, this.levelIndex) - GameData.dataStore.viewY) * 20);
                this.drawSprites(2116, (colLo - GameData.dataStore.viewX) * 30, (Math.max(this.colorIndex, this.levelIndex) - GameData.dataStore.viewY) * 20);
                colLo++;
            }
            while (rowLo <= rowHi) {
                this.drawSprites(2117, (Math.min(this.cursorCol, this.dragOffset) - GameData.dataStore.viewX) * 30, (rowLo - GameData.dataStore.viewY) * 20);
                this.drawSprites(2118, (Math.max(this.cursorCol, this.dragOffset) - GameData.dataStore.viewX) * 30, (rowLo - GameData.dataStore.viewY) * 20);
                rowLo++;
            }
            // Corners use the unclamped extremes and sit on top of the edge sprites drawn before
            // them.
            this.drawSprites(2091, (Math.min(this.cursorCol, this.dragOffset) - GameData.dataStore.viewX) * 30, (Math.min(this.colorIndex, this.levelIndex) - GameData.dataStore.viewY) * 20);
            this.drawSprites(2092, (Math.max(this.cursorCol, this.dragOffset) - GameData.dataStore.viewX) * 30, (Math.min(this.colorIndex, this.levelIndex) - GameData.dataStore.viewY) * 20);
            this.drawSprites(2093, (Math.min(this.cursorCol, this.dragOffset) - GameData.dataStore.viewX) * 30, (Math.max(this.colorIndex, this.levelIndex) - GameData.dataStore.viewY) * 20);
            this.drawSprites(2094, (Math.max(this.cursorCol, this.dragOffset) - GameData.dataStore.viewX) * 30, (Math.max(this.colorIndex, this.levelIndex) - GameData.dataStore.viewY) * 20);
            TextBox.pushTextLine((this.cursorCol + 1 - GameData.dataStore.viewX) * 30 - 7, (this.colorIndex + 1 - GameData.dataStore.viewY) * 20 + 4, 0, "" + (int) this.selectionCount, -1);
            GameData.playerProfile.paint(GameData.activeSession.canvasGraphics[this.lastAction]);
        }
    }

    /**
     * Keeps cursorLine inside a window of listRows lines starting at scrollPos. Past the top, the
     * cursor is placed 8 lines into the window: cursorLine 3 with scrollPos 6 gives max(-5, 0) =
     * 0.
     */
    private void updateScroll() {
        this.cursorLine = TextBox.decodeIndex(GameData.nameBuffer, GameData.resendDelay);
        if (this.cursorLine - this.scrollPos < 0) {
            this.scrollPos = Math.max(this.cursorLine - 8, 0);
        } else if (this.cursorLine - this.scrollPos >= this.listRows) {
            this.scrollPos = Math.max(this.cursorLine - this.listRows + 5, 0);
        }
    }

    /**
     * The stored value's low bit is the OR of the six lowest bits of rngBit XOR text length. That
     * bit is then XORed with the whole tileData byte at tileOffsets[0] + 37.
     */
    static void updateRngBit() {
        int value = GameData.activeSession.rngBit ^ GameData.activeSession.storage.text.length();
        for (int bit = 0; bit < 5; bit++) {
            // Each pass ORs bit 1 into bit 0 and shifts the rest down. After five passes bit 0
            // holds bits 0 to 5 ORed together. Example: rngBit 0 and length 4 give 100 in binary,
            // so bit 0 becomes 1.
            value = value >> 1 | value & 1;
        }
        GameData.activeSession.rngBit = (byte) ((value & 1) ^ GameData.activeSession.tileData[GameData.activeSession.tileOffsets[0] + 37]);
    }

    /**
     * Clears screen state before a battle. Most fields start at 0, but fontStyle starts at 4,
     * zoomLevel at 2 and turnStep at 1. focusUnit, focusBuilding, transitionAnim, promptChoice and
     * selectedFriend start at -1, and several flags start true.
     */
    private void resetState() {
        // Rounds halfSize - 1 down to a multiple of 40: halfSize 240 gives 239 / 40 * 40 = 200.
        gridWidth = (GameCanvas.halfSize - 1) / 40 * 40;
        GameData.menuState = (byte) (GameCanvas.halfSize >= 320 ? 4 : 3);
        quitRequested = false;
        setRandomSeed(0);
        flagCount = 0;
        flags = 0;
        mapOffsetX = 0;
        hasLevel = true;
        menuStep = 0;
        fontStyle = 4;
        cursorCol = 0;
        colorIndex = 0;
        pointerX = 0;
        pointerY = 0;
        animCounter = 0;
        commandCode = 0;
        prevCommand = 0;
        cursorSprite = 0;
        animId = 0;
        spriteMapX = 0;
        spriteMapY = 0;
        animTick = 0;
        hoverIndex = 0;
        canDeploy = false;
        lastSpeechCode = 0;
        lastAction = 0;
        selectedSlot = 0;
        actionCost = 0;
        transitionFrame = 0;
        transitionDone = false;
        transitionAnim = -1;
        pressX = 0;
        pressY = 0;
        releaseX = 0;
        releaseY = 0;
        footprintH = 0;
        GameData.loginStep = 0;
        GameData.loginState = 0;
        argValue = 0;
        targetX = 0;
        targetY = 0;
        moveFromX = 0;
        moveFromY = 0;
        moveToX = 0;
        moveToY = 0;
        focusUnit = 0;
        focusUnit = -1;
        focusBuilding = -1;
        panX = 0;
        panY = 0;
        bufferLength = 0;
        savedOpcode = 0;
        redrawAll = true;
        paused = false;
        menuX = 0;
        menuY = 0;
        isVisible = true;
        boxX = 0;
        boxY = 0;
        boxW = 0;
        boxH = 0;
        pathStart = 0;
        dragOffset = 0;
        levelIndex = 0;
        selectionCount = 0;
        pendingNum = 0;
        ammoX = 0;
        dragStep = 0;
        unitHealth = 0;
        unitSpeed = 0;
        infoX = 0;
        infoY = 0;
        infoW = 0;
        infoH = 0;
        infoLine = 0;
        infoPage = 0;
        infoCount = 0;
        infoScroll = 0;
        zoomLevel = 2;
        autoScroll = true;
        pendingTarget = 0;
        hintTimer = 0;
        turnStep = 1;
        waitTarget = 0;
        resetTick = 0;
        GameData.chatIndex = 0;
        GameData.selectedFriend = -1;
        GameData.friendPage = 0;
        GameData.lastPing = 0L;
        statusText = "";
        statusTimer = 0;
        readPos = 0;
        markX = 0;
        markY = 0;
        minTurnLimit = 0;
        markType = 0;
        markW = 0;
        markH = 0;
        markVisible = true;
        statusText = "";
        statusTimer = 0;
        markTime = 0;
        GameData.serverMessage = "";
        GameData.resultKills = 0;
        GameData.resultLosses = 0;
        GameData.resultBuilt = 0;
        GameData.resultDestroyed = 0;
        GameData.resultGold = 0;
        GameData.resultWood = 0;
        GameData.resultStone = 0;
        GameData.resultFood = 0;
        GameData.resultTime = 0;
        GameData.resultReady = false;
        promptText = "";
        promptChoice = -1;
    }

    /**
     * The order matters. The data store is reset, then readLevelData fills the map, objects,
     * events and help texts, and only then are technology, cursor and counters set from that data.
     */
    private void loadLevel() {
        GameData.activeSession.timerFired = false;
        GameData.dataStore.reset();
        this.readLevelData();
        // buildQueue[2][0] of 0 gives 23, 1 gives 22, and any other value gives 20. The result is
        // then passed to applyTechnology.
        GameData.loginState = GameData.buildQueue[2][0] == 0 ? 23 : (GameData.buildQueue[2][0] == 1 ? 22 : 20);
        for (int i = 0; i < 6; i++) {
            GameData.versionBytes[i] = 0;
        }
        GameData.dataStore.applyTechnology(GameData.loginState);
        // Each copy length comes from the destination buffer, starting at the given tileData
        // offset.
        for (int i = 0; i < GameData.serialBuffer.length; i++) {
            GameData.serialBuffer[i] = GameData.activeSession.tileData[GameData.activeSession.tileOffsets[136] + i];
        }
        for (int i = 0; i < GameData.deviceIdBuffer.length; i++) {
            GameData.deviceIdBuffer[i] = GameData.activeSession.tileData[GameData.activeSession.tileOffsets[137] + i];
        }
        this.lastSpeechCode = -1;
        this.animCounter = -1;
        this.animId = -1;
        this.prevCommand = 0;
        this.commandCode = 0;
        this.pendingNum = 0;
        this.selectedSlot = -1;
        this.transitionAnim = -1;
        this.hoverIndex = -1;
        // Scratch holds one 50-entry block per team, and the cursor starts at the first slot of
        // the team's block. For team 1 that is index 5303 for the column and 5404 for the row.
        // centerCursor runs only after both are set.
        this.cursorCol = GameData.activeSession.scratch[GameData.activeSession.team * 50 + 5252 + 1];
        this.colorIndex = GameData.activeSession.scratch[GameData.activeSession.team * 50 + 5353 + 1];
        this.centerCursor();
        this.dragOffset = -1;
        // -1 marks every checksumBuffer counter as idle, and updateFrame2 advances only counters
        // that are 0 or above.
        for (int i = 0; i < GameData.checksumBuffer.length; i++) {
            GameData.checksumBuffer[i] = -1;
        }
        this.footprintH = 0;
        this.ammoX = -1;
        short[] spellRow = GameData.activeSession.spells[0];
        GameData.activeSession.spells[1][4] = 0;
        spellRow[4] = 0;
        this.waitTarget = -1;
        this.pendingTarget = -1;
        this.actionCost = -1;
        byte[] sessionBytes = GameData.sessionBytes;
        // updateReachable uses sessionBytes[team] as the deploy radius, so both teams start with a
        // radius of 20.
        GameData.sessionBytes[1] = 20;
        sessionBytes[0] = 20;
        GameData.portBytes[0] = 15;
        GameData.portBytes[1] = 25;
        // When hasLevel is set, each set bit among the low 48 of upgradeMask is applied in
        // ascending order. A mask of 0b101 applies upgrades 0 and 2.
        if (this.hasLevel) {
            for (int i = 0; i < 48; i++) {
                if ((GameData.dataStore.upgradeMask & 1L << i) != 0L) {
                    GameData.dataStore.applyUpgrade(i);
                }
            }
        }
        GameData.activeSession.elapsedTicks = 0;
        this.resetTick = -100;
        GameData.isLoggedIn = false;
        GameData.playerRank = 0;
        GameData.gameTurn = 0;
        GameData.serverTimestamp = 0L;
        GameData.cursorY = 4;
        GameData.friendCount = 0;
        // nameBuffer now refers to the same array as tokenBuffer, and the chained assignments
        // below set friendCount, pingValue and resendDelay to 0.
        GameData.nameBuffer = GameData.tokenBuffer;
        GameData.pingValue = GameData.friendCount;
        GameData.resendDelay = GameData.pingValue;
        this.scrollPos = 0;
        this.minTurnLimit = 0;
        GameData.foodAmount = -1;
        this.dataEnd = 0;
        GameData.activeSession.speedFactor = 1;
        GameData.activeSession.phase = 0;
        GameData.activeSession.syncTime = 0L;
        for (int i = 0; i < 2; i++) {
            GameData.resourceCosts[i] = -1;
        }
        GameData.armyCount = -1;
        GameData.scoreValue = -1;
        this.cooldownEnd = 0;
        this.dragAxis = 0;
        this.attackRange = 0;
        this.alignment = 0;
        if (this.mapLimit == 1) {
            this.setDeadline(1);
        }
        this.choiceA = 0;
        this.counter = 13;
        this.lastTile = -1;
    }

    /**
     * Reads the level stream in one pass from readPos 0. Every read, even a skipped one, must
     * match the stream's layout, or all later fields shift. The first byte is read and discarded
     * before the map data.
     */
    private void readLevelData() {
        this.beginRead();
        this.readPos = 0;
        this.readUnsigned(1);
        this.loadMapData();
        int entryCount = this.readUnsigned(1);
        int placedCount = 0;
        for (int e = 0; e < entryCount; e++) {
            int type = this.readUnsigned(1);
            int x = this.readUnsigned(1);
            int y = this.readUnsigned(1);
            int param = this.readUnsigned(1);
            // Entries are 4 bytes each: type, x, y and param. An entry outside the map, or any
            // entry when hasLevel is false, is still consumed but has no effect.
            if (x >= 0 && y >= 0 && x < GameData.dataStore.mapWidth && (y < GameData.dataStore.mapHeight && this.hasLevel)) {
                if (type >= 15) {
                    // With t = type - 15, the cell value is t / 10 * 100 + 1001 + t % 5 * 20. Type
                    // 27 gives t = 12, so 100 + 1001 + 40 = 1141.
                    GameData.activeSession.cellValues[y][x] = (short) ((type - 15) / 10 * 100 + 1001 + (type - 15) % 5 * 20);
                } else {
                    // placedCount counts every in-bounds entry below type 15, placed or not, so
                    // placedCount / 2 % 3 runs 0,0,1,1,2,2,0,... With buildQueue[3][0] = 0 only
                    // entries 0, 1, 6, 7, 12, 13 and so on are placed. The team argument is type /
                    // 8.
                    if (placedCount / 2 % 3 <= GameData.buildQueue[3][0]) {
                        this.placeObject((byte) type, x, y, type / 8, param, true);
                    }
                    placedCount++;
                }
            }
        }
        // sections not used by this screen are read and skipped
        for (int g = 0; g < 2; g++) {
            for (int h = 0; h < 3; h++) {
                int textCount = this.readUnsigned(1);
                for (int k = 0; k < textCount; k++) {
                    for (int m = 0; m < 4; m++) {
                        this.readUnsigned(1);
                    }
                }
            }
        }
        for (int g = 0; g < 3; g++) {
            int textCount = this.readUnsigned(1);
            for (int h = 0; h < textCount; h++) {
                for (int k = 0; k < 4; k++) {
                    this.readUnsigned(1);
                }
            }
        }
        for (int g = 0; g < 3; g++) {
            int textCount = this.readUnsigned(1);
            for (int h = 0; h < textCount; h++) {
                for (int k = 0; k < 4; k++) {
                    this.readUnsigned(1);
                }
            }
        }
        for (int g = 0; g < 3; g++) {
            int textCount = this.readUnsigned(1);
            // Unlike the other sections, this group reads a count of single bytes, then textCount
            // + 1 more bytes. An empty group therefore still consumes three bytes.
            int countA = this.readUnsigned(1);
            for (int h = 0; h < countA; h++) {
                this.readUnsigned(1);
            }
            for (int h = 0; h < textCount + 1; h++) {
                this.readUnsigned(1);
            }
        }
        for (int g = 0; g < 3; g++) {
            int textCount = this.readUnsigned(1);
            for (int h = 0; h < textCount; h++) {
                // Records in this section are 2 bytes long, not 4.
                for (int k = 0; k < 2; k++) {
                    this.readUnsigned(1);
                }
            }
        }
        for (int g = 0; g < 3; g++) {
            int textCount = this.readUnsigned(1);
            for (int h = 0; h < textCount; h++) {
                for (int k = 0; k < 4; k++) {
                    this.readUnsigned(1);
                }
            }
        }
        GameData.dataStore.count = this.readUnsigned(1);
        for (int g = 0; g < GameData.dataStore.count; g++) {
            for (int h = 0; h < 6; h++) {
                // Events are stored column-wise, as six fields per event in events[field][event].
                GameData.dataStore.events[h][g] = (byte) this.readUnsigned(1);
            }
        }
        // help texts, separated by '|'
        int textCount = this.readUnsigned(2);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int lineIdx = 0;
        // textCount is the total byte count. Each '|' (124) closes a line, which is stored
        // starting at help index 1. Bytes after the last '|' stay in the stream and are never
        // stored.
        for (int idx = 0; idx < textCount; idx++) {
            int ch = this.readUnsigned(1);
            if (ch == 124) {
                byte[] bytes = stream.toByteArray();
                TextBox.setHelpText(lineIdx + 1, TextBox.bytesToString(bytes, 0, bytes.length));
                stream.reset();
                lineIdx++;
            } else {
                stream.write(ch & 0xff);
            }
        }
        // A two-byte value is read and discarded before the two table lengths.
        this.readUnsigned(2);
        int countA = this.readUnsigned(2);
        int countB = this.readUnsigned(2);
        // Table 163 receives countA + 1 bytes, each raised by 1. Tables 164 and 165 receive countA
        // and countB raw bytes, and each table begins one byte past its offset.
        for (int idx = 0; idx < countA + 1; idx++) {
            GameData.activeSession.tileData[GameData.activeSession.tileOffsets[163] + 1 + idx] = (byte) (this.readUnsigned(1) + 1);
        }
        for (int idx = 0; idx < countA; idx++) {
            GameData.activeSession.tileData[GameData.activeSession.tileOffsets[164] + 1 + idx] = (byte) this.readUnsigned(1);
        }
        for (int idx = 0; idx < countB; idx++) {
            GameData.activeSession.tileData[GameData.activeSession.tileOffsets[165] + 1 + idx] = (byte) this.readUnsigned(1);
        }
    }

    private void tickAction() {

        // hintLevel counts down only while it is between 1 and 6. Level 7 stays put until
        // handleCommands handles it, and 0 means no hint.
        if (GameData.activeSession.hintLevel > 0 && GameData.activeSession.hintLevel < 7) {
            GameData.activeSession.hintLevel--;
        }
        if (this.transitionAnim >= 0) {
            this.transitionFrame++;
            // A transition ends once transitionFrame passes dataB[6] - dataB[5] for its animation.
            if (this.transitionFrame > GameData.activeSession.dataB[6][this.transitionAnim] - GameData.activeSession.dataB[5][this.transitionAnim]) {
                // Ending animation 271 in screen mode 0 switches to mode 1. If updateTurnState
                // queued an action (actionCost >= 0), that action is started.
                if (GameData.activeSession.screenMode == 0 && this.transitionAnim == 271) {
                    GameData.activeSession.screenMode = 1;
                    this.fontStyle = 4;
                    if (this.actionCost >= 0) {
                        if (GameData.activeSession.playAnimations) {
                            this.transitionAnim = 270;
                            this.transitionFrame = 0;
                        }
                        this.startAction();
                    }
                }
                this.transitionAnim = -1;
            }
        }
        // gameTurn is cleared once serverTimestamp falls more than 10000 behind frameStart.
        if (GameData.serverTimestamp + 10000L < GameData.activeSession.frameStart) {
            GameData.gameTurn = 0;
        }
    }

    private void updateFrame2() {
        this.animTick++;
        // The speech sprite ends when animTick passes its animation's span, and drawSelection then
        // stops drawing it.
        if (this.lastSpeechCode >= 0 && this.animTick > GameData.activeSession.dataB[6][this.lastSpeechCode] - GameData.activeSession.dataB[5][this.lastSpeechCode]) {
            this.lastSpeechCode = -1;
        }
        if (GameCanvas.levelValues[GameData.activeSession.randomIndex] < 0) {
            // From here on the method works on the replacement session.
            GameData.activeSession = (GameCanvas) GameData.pendingPayload;
        }
        // Once started at 0, ammoX counts through five frames (0 to 4) and then returns to -1.
        if (this.ammoX >= 0) {
            this.ammoX++;
            if (this.ammoX >= 5) {
                this.ammoX = -1;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (GameData.checksumBuffer[i] >= 0) {
                GameData.checksumBuffer[i]++;
                // Each of the 10 counters stops at its own limit, read from tileData at
                // tileOffsets[138] + i.
                if (GameData.checksumBuffer[i] >= GameData.activeSession.tileData[GameData.activeSession.tileOffsets[138] + i]) {
                    GameData.checksumBuffer[i] = -1;
                }
            }
        }
        if (this.animCounter >= 0 && this.animId >= 0) {
            this.animCounter++;
            if (this.animCounter > GameData.activeSession.dataB[6][this.animId] - GameData.activeSession.dataB[5][this.animId]) {
                this.animCounter = -1;
                // When the command animation ends, a positive command steps animId back by 4.
                // Otherwise animation 261 becomes 2091 and any other becomes 2099.
                this.animId = (short) (this.commandCode > 0 ? this.animId - 4 : (this.animId == 261 ? 2091 : 2099));
            }
        }
        if (Font.isFinished()) {
            GameData.playerProfile = null;
        }
        // Because || short-circuits, findNearestTarget runs only when there is no footprint,
        // hover, drag or selected slot.
        boolean nearTarget = this.footprintH != 0 || this.hoverIndex >= 0 || this.dragOffset >= 0 || this.selectedSlot != -1 || this.findNearestTarget();
        // The cursor sprite is 249 while footprintH is set. Otherwise it is 251 near a target with
        // units in slot 50, 250 near a target without them, and 252 elsewhere.
        this.cursorSprite = this.footprintH != 0 ? (short) 249 : (nearTarget ? (GameData.activeSession.unitSlots[0][50] > 0 ? (short) 251 : (short) 250) : (short) 252);
        // A new command animation is chosen only when commandCode changes, so holding a command
        // does not restart it.
        if (this.prevCommand != this.commandCode) {
            if (this.commandCode != 0 && (nearTarget || GameData.activeSession.unitSlots[0][50] > 0)) {
                // The offset is 1 for a positive command whose scratch bit is outside mask 16447
                // (0x403F, bits 0 to 5 and 14). Example: a positive command away from targets with
                // units present gives 259 + 1 = 260.
                int offset = (this.commandCode > 0 && (1 << GameData.activeSession.scratch[this.commandCode + 2323] & 16447) == 0) ? 1 : 0;
                this.animId = (short) ((this.commandCode < 0 ? (nearTarget ? 261 : 265) : (nearTarget ? 257 : 259)) + offset);
                this.animCounter = 0;
            } else {
                this.animCounter = -1;
                this.animId = -1;
            }
            this.prevCommand = this.commandCode;
        }
    }

    /**
     * A selected slot is copied into actionCost, bufferLength, savedOpcode and actionCode, then
     * cleared. If animations are off, no transition starts, so the second block runs in the same
     * call. If animation 271 starts, that block waits until tickAction ends it.
     */
    private void updateTurnState() {
        if (this.transitionAnim < 0 && this.selectedSlot >= 0) {
            this.actionCost = this.selectedSlot;
            this.bufferLength = this.commandCode;
            this.savedOpcode = this.argValue;
            this.actionCode = this.pathStart;
            if (GameData.activeSession.playAnimations) {
                this.transitionAnim = 271;
                this.transitionFrame = 0;
            }
            this.selectedSlot = -1;
        }
        if (this.transitionAnim < 0 && this.selectedSlot < 0) {
            GameData.activeSession.screenMode = 0;
            this.actionId = -1;
            // Both this path and command 10 reset screenMode and actionId before calling
            // handleCharInput, here with 90 and there with 65.
            this.handleCharInput(90, true);
            if (GameData.activeSession.playAnimations) {
                this.transitionAnim = 270;
                this.transitionFrame = 0;
            }
            this.isVisible = true;
        }
    }

    private void handleCommands() {

        // While text entry is active it gets the input first, and a consumed input skips every
        // command below.
        if (GameData.isLoggedIn && this.handleTextEntry()) {
            return;
        }

        // A pending cancel during text entry is redirected to command 5, which leaves text entry.
        if (GameData.isLoggedIn && this.cancelPending) {
            GameData.activeSession.screenId = 5;
            this.cancelPending = false;
        }
        switch (GameData.activeSession.screenId) {
            case -1 -> {
                // With no command pending, the method returns early unless a drag happened, so the
                // reachability refresh below runs only after a drag.
                if (!this.dragged) {
                    return;
                }
            }
            case 0 -> {
                if (GameData.activeSession.phase == 0) {
                    GameData.activeSession.timerFired = true;
                } else if (GameData.activeSession.phase == 3) {
                    // Subtraction binds tighter than XOR, so this toggles between 1 and 2: (1 - 1
                    // ^ 1) + 1 = 2 and (2 - 1 ^ 1) + 1 = 1.
                    GameData.activeSession.speedFactor = (GameData.activeSession.speedFactor - 1 ^ 1) + 1;
                }
                GameData.activeSession.screenId = -1;
            }
            case 1, 3, 7, 9 -> {
                if (this.footprintH == 0 && this.hoverIndex < 0 && this.dragOffset < 0) {
                    if (GameData.activeSession.phase == 0) {
                        if (GameData.activeSession.hintLevel == 7) {
                            // The step count n is tileData[tileOffsets[78] + screenId]. At hint
                            // level 7, confirmPending runs only if pendingNum equals n.
                            if (this.pendingNum == GameData.activeSession.tileData[GameData.activeSession.tileOffsets[78] + GameData.activeSession.screenId]) {
                                this.confirmPending();
                            }
                            GameData.activeSession.hintLevel = 0;
                            GameData.activeSession.screenId = -1;
                        } else if (GameData.activeSession.holdCount >= 3) {
                            this.moveEntries(0, GameData.activeSession.tileData[GameData.activeSession.tileOffsets[78] + GameData.activeSession.screenId]);
                            GameData.activeSession.screenId = -1;
                        } else if (GameData.activeSession.keyAccepted) {
                            this.moveEntries(GameData.activeSession.tileData[GameData.activeSession.tileOffsets[78] + GameData.activeSession.screenId], 0);
                            GameData.activeSession.screenId = -1;
                        }
                    }
                } else {
                    GameData.activeSession.hintLevel = 0;
                    GameData.activeSession.screenId = -1;
                }
            }
            case 2, 14 -> {
                // Scroll commands leave screenId set so the footprint check after the switch can
                // see it.
                this.scrollUp();
                this.countTargets();
            }
            case 4, 15 -> {
                this.scrollLeft();
                this.countTargets();
            }
            case 5, 16 -> {
                if (GameData.isLoggedIn) {
                    // Leaving text entry with text present flushes the chat, clears the buffer
                    // counters and sets cooldownEnd 2000 past frameStart.
                    if (GameData.pingValue > 0) {
                        this.flushChat();
                        GameData.reconnectCount = 0;
                        GameData.resendDelay = 0;
                        GameData.pingValue = 0;
                        GameData.friendCount = 0;
                        this.cooldownEnd = GameData.activeSession.frameStart + 2000L;
                    }
                    GameData.isLoggedIn = false;
                    GameData.activeSession.screenId = -1;
                } else if (GameData.activeSession.phase == 0) {
                    // This path leaves screenId unchanged.
                    this.confirmAction2();
                }
            }
            case 6, 17 -> {
                this.scrollRight();
                this.countTargets();
            }
            case 8, 18 -> {
                this.scrollDown();
                this.countTargets();
            }
            case 10 -> {
                if (this.selectedSlot == -1) {
                    GameData.activeSession.screenMode = 0;
                    this.actionId = -1;
                    this.argValue = 0;
                    this.menuSlot = 0;
                    this.msgId = 0;
                    this.handleCharInput(65, true);
                    if (GameData.activeSession.playAnimations) {
                        this.transitionAnim = 270;
                        this.transitionFrame = 0;
                    }
                    GameData.activeSession.screenId = -1;
                } else {
                    this.cancelAction2();
                    GameData.activeSession.screenId = -1;
                }
            }
            case 13 -> {
                this.cancelAction2();
                GameData.activeSession.screenId = -1;
            }
            case 11 -> {
                boolean show = true;
                if (GameData.tradeData[0] != 1) {
                    GameData.isLoggedIn = !GameData.isLoggedIn;
                    if (GameData.isLoggedIn) {
                        show = false;
                        int pos = GameData.reconnectCount;
                        String text = "";
                        // The text is built from nameBuffer between reconnectCount and pingValue.
                        // Bytes 192 to 255 are moved up by 848 into Unicode U+0410 to U+044F, so
                        // 192 becomes char 1040.
                        while (pos < GameData.pingValue) {
                            int ch = GameData.nameBuffer[pos] & 0xff;
                            if (ch >= 192) {
                                ch += 848;
                            }
                            text = text + (char) ch;
                            pos++;
                        }
                        this.showTextInput(TextBox.getTableString3(5), text);
                    }
                }
                // While the input box is open, screenId stays at 11.
                if (show) {
                    GameData.activeSession.screenId = -1;
                }
            }
            case 12 -> {
                if (GameData.isLoggedIn) {
                    if (GameData.pingValue > 0) {
                        this.flushChat();
                        GameData.reconnectCount = 0;
                        GameData.resendDelay = 0;
                        GameData.pingValue = 0;
                        GameData.friendCount = 0;
                        this.cooldownEnd = GameData.activeSession.frameStart + 2000L;
                    }
                    GameData.isLoggedIn = false;
                } else {
                    GameData.activeSession.screenMode = 2;
                    this.fontStyle = 4;
                }
                GameData.activeSession.screenId = -1;
            }
            default -> {
            }
        }
        // With a footprint shown, a drag or any arrow command (2, 4, 6, 8, 14, 15, 17, 18) moves
        // the cursor, so canDeploy is recomputed and the drag flag cleared.
        if (this.hoverIndex >= 0 && (this.dragged
                || GameData.activeSession.screenId == 15 || GameData.activeSession.screenId == 17 || GameData.activeSession.screenId == 14
                || GameData.activeSession.screenId == 18 || GameData.activeSession.screenId == 4 || GameData.activeSession.screenId == 6
                || GameData.activeSession.screenId == 2 || GameData.activeSession.screenId == 8)) {
            this.updateReachable();
            this.dragged = false;
        }
    }

    /**
     * For indexes of 121 and above, canMoveTo decides. For building footprints, the footprint must
     * fit on the map and lie within sessionBytes[team] tiles of a qualifying slot in the team's
     * 50-slot scratch block.
     */
    private void updateReachable() {
        if (this.hoverIndex >= 121) {
            this.canDeploy = BattleScene.canMoveTo(this.cursorCol, this.colorIndex);
        } else {
            this.canDeploy = false;
            byte width = GameData.activeSession.dataA[18][this.hoverIndex];
            byte height = GameData.activeSession.dataA[19][this.hoverIndex];
            if (this.cursorCol + width <= GameData.dataStore.mapWidth && this.colorIndex + height <= GameData.dataStore.mapHeight) {
                // The loop stops at the first slot that sets canDeploy. A qualifying slot that is
                // out of range sets it false and the search goes on.
                for (int k = GameData.activeSession.team * 50 + 1; k <= (GameData.activeSession.team + 1) * 50 && !this.canDeploy; k++) {
                    // A slot qualifies when (value + 1) & 255 exceeds 1, which rules out low bytes
                    // 0 and 255. Bit 0 of its scratch flag must also be clear, and its tileData
                    // entry must be divisible by 3.
                    if ((GameData.activeSession.scratch[k + 5454] + 1 & 255) > 1 && (GameData.activeSession.scratch[k + 6060] & 1) == 0
                            && GameData.activeSession.tileData[GameData.activeSession.tileOffsets[106] + GameData.activeSession.scratch[k + 5656]] % 3 == 0) {
                        // This compares squared distances from the footprint centre, using integer
                        // halves. Width 3 and height 2 at (10, 4) give a centre of (11, 5). A slot
                        // at (14, 8) gives 9 + 9 = 18, which is within the initial radius, 20 * 20
                        // = 400.
                        this.canDeploy = (this.cursorCol + width / 2 - GameData.activeSession.scratch[k + 5252]) * (this.cursorCol + width / 2 - GameData.activeSession.scratch[k + 5252])
                                + (this.colorIndex + height / 2 - GameData.activeSession.scratch[k + 5353]) * (this.colorIndex + height / 2 - GameData.activeSession.scratch[k + 5353])
                                <= GameData.sessionBytes[GameData.activeSession.team] * GameData.sessionBytes[GameData.activeSession.team];
                    }
                }
            }
        }
    }
}
