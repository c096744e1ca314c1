package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.CommandListener;

public class Options implements CommandListener {
    int limitMs;
    int longDelay;
    int attackSlot;
    int maxSlots;
    int saveLoadResult;
    int flags;
    int selectedMap;
    int saveLoadCount;
    int progressLevel;
    int savedArg1;
    int mapScrollX;
    int mapScrollY;
    int lastState;
    int lastPhase;
    int currentAction;
    int campaignIndex;
    int difficultyLevel;
    int connectionType;
    boolean requestCounter;
    int mode;
    byte phase;
    byte cursorCol;
    byte cursorRow;
    byte compassRow;
    int actionArg;
    int argSecondary;
    byte cursorX;
    byte cursorY;
    byte unitsNearby;
    int dragState;
    int baseCount;
    int indexBs;
    byte codeLength;
    byte codePos;
    int nextState;
    String labelH;
    String labelS;
    int keyStream;
    boolean busy;
    long lastTime2;
    int cooldown;
    public boolean enabled = true;
    byte byteK = 0;
    protected String[] options = null;
    int lastOption = 0;
    boolean active = true;
    protected boolean dirty = false;
    private boolean active2;
    private boolean confirmed;

    @Override
    public final void onCommand(Command command) {
        if (command == GameData.cmdOk || command == GameData.cmdCancel) {
            String text = GameData.inputBox.getText();
            if (command == GameData.cmdOk && (currentAction == 9 || currentAction == 10) && (text == null || text.length() < 1)) {
                return;
            }
            if (currentAction == 16 || GameData.map.isMultiplayer) {
                String filtered = filterChars(text, (byte) 2);
                if (!enabled && !filtered.equals(text)) {
                    GameData.inputBox.setText(filtered);
                    return;
                }
                text = filtered;
            }
            int i;
            for (i = 0; i < text.length() && i < (GameData.map.isMultiplayer ? 25 : GameData.textBuffer.length) - GameData.bufferOffset; ++i) {
                int code = text.charAt(i) & 0xFFFF;
                if (code == 92 || code == 123 || code == 124 || code == 125 || code == 144 || code == 145 || code == 146) {
                    code = 65;
                } else if (code > 127) {
                    if (code >= 1040 && code < 1104) {
                        code -= 848;
                    } else {
                        code = 65;
                    }
                }
                GameData.textBuffer[GameData.bufferOffset + i] = (byte) code;
            }
            GameData.caretStart = GameData.caretEnd = GameData.bufferOffset + i;
            if (!enabled && command == GameData.cmdOk && (currentAction == 9 || currentAction == 10)) {
                switch (dragState) {
                    case 0:
                    case 1:
                    case 2:
                        validate();
                }
            }
        }
        if (currentAction == 16 || GameData.map.isMultiplayer) {
            if (command == GameData.cmdOk) {
                if (!enabled) {
                    dirty = true;
                }
                GameData.map.menuCode = 16;
                GameData.map.skipInput = true;
            } else if (command == GameData.cmdCancel && !enabled && GameData.map.isMultiplayer) {
                GameData.inputActive = false;
            }
        }
        if (command == GameData.cmdOk || command == GameData.cmdCancel) {
            confirmed = command == GameData.cmdOk;
            active2 = false;
        }
    }

    final void beginGame() {
        lastTime2 = System.currentTimeMillis();
        keyStream = GameData.mapView.nextRandom(-1) & 0x7FFFFFFF;
        GameData.actionTimer.duration = GameData.map.isMultiplayer ? 64 : 61;
        writeRequest(2);
        nextState = 2;
        mapScrollX = lastState = currentAction;
        mapScrollY = lastPhase = actionArg;
        GameData.actionTimer.restart();
    }

    final void beginRest() {
        lastOption = 0;
        keyStream = GameData.mapView.nextRandom(-1) & 0x7FFFFFFF;
        GameData.actionTimer.duration = 30;
        if (baseCount == checksum() && (flags & 2) == 0 || (flags & 2) != 0 && attackSlot >= -1) {
            writeRequest(3);
        } else {
            GameData.actionTimer.duration = 66;
            writeRequest(-1);
        }
        nextState = 1;
    }

    final void tryStartTurn() {
        clampTimeouts();
        if (!busy && GameData.actionTimer.remaining <= 0 && codePos >= codeLength && lastTime2 + cooldown <= GameData.map.gameTime && computeChecksum() != 0) {
            keyStream = GameData.mapView.nextRandom(-1) & 0x7FFFFFFF;
            GameData.actionTimer.duration = currentAction == 16 ? 60 : 0;
            writeRequest(0);
            nextState = 2;
            if (currentAction != 63 && currentAction != 14 && currentAction != 15 && currentAction != 87 && currentAction != 31 && currentAction != 89) {
                mapScrollX = lastState = currentAction;
                mapScrollY = lastPhase = actionArg;
            }
            GameData.actionTimer.restart();
            lastTime2 = GameData.map.gameTime;
        }
    }

    final void tryStartNextTurn() {
        clampTimeouts();
        if (!busy && GameData.actionTimer.remaining <= 0 && codePos >= codeLength && lastTime2 + (GameData.map.gameMode == 2 ? limitMs : longDelay) <= GameData.map.gameTime && (GameData.map.gameMode == 2 || GameData.map.gameTime % 10000L < 5000L)) {
            lastOption = 0;
            if (GameData.map.gameMode == 1 || GameData.map.gameMode == 2 && (GameData.turnSeed & 0xF) == 15) {
                GameData.turnSeed = 0;
                beginRest();
            } else {
                keyStream = GameData.mapView.nextRandom(-1) & 0x7FFFFFFF;
                GameData.actionTimer.duration = GameData.map.gameMode == 2 ? 31 : 39;
                if (GameData.mapView.aiMode > 0 && GameData.mapView.spawnCounter < 0) {
                    GameData.actionTimer.duration = 38;
                    writeRequest(-1);
                } else if ((flags & 2) != 0 && attackSlot == -2) {
                    GameData.actionTimer.duration = 66;
                    writeRequest(-1);
                } else {
                    writeRequest(1);
                    ++GameData.turnSeed;
                }
            }
            GameData.actionTimer.restart();
            lastTime2 = GameData.map.gameTime;
        }
    }

    final void countNearbyTiles() {
        if (cursorX >= 0) {
            unitsNearby = 0;
            for (int col = Math.min(cursorCol, cursorX); col <= Math.max(cursorCol, cursorX); ++col) {
                for (int row = Math.min(cursorRow, cursorY); row <= Math.max(cursorRow, cursorY); ++row) {
                    if (GameData.map.tiles[row][col] <= GameData.map.currentPlayer * 50 || GameData.map.tiles[row][col] > (GameData.map.currentPlayer + 1) * 50 || GameData.map.unitData[GameData.map.tiles[row][col] + 1616] <= 0) {
                        continue;
                    }
                    unitsNearby = (byte) (unitsNearby + 1);
                }
            }
        }
    }

    final void processPendingActions() {
        if (GameData.hasCell) {
            cursorX = GameData.cellX;
            cursorY = GameData.cellY;
            GameData.hasCell = false;
        }
        if (GameData.needsRefresh) {
            moveToCentroid();
            GameData.needsRefresh = false;
        }
        if (GameData.needsReset) {
            currentAction = 1;
            actionArg = 4;
            argSecondary = 0;
            onEvent(2);
            handleAction(16, true);
            GameData.needsReset = false;
        }
    }

    final void moveToCentroid() {
        if (GameData.map.groups[0][50] > 0) {
            int sumY = 0;
            int sumX = 0;
            for (int idx = 0; idx < GameData.map.groups[0][50]; ++idx) {
                sumX += GameData.map.unitData[GameData.map.groups[0][idx] + 0];
                sumY += GameData.map.unitData[GameData.map.groups[0][idx] + 101];
            }
            int avgX = sumX / GameData.map.groups[0][50];
            int avgY = sumY / GameData.map.groups[0][50];
            byte best = 0;
            int bestDist = 1000;
            for (int j = 0; j < GameData.map.groups[0][50]; ++j) {
                int dist = Math.abs(avgX - GameData.map.unitData[GameData.map.groups[0][j] + 0]) + Math.abs(avgY - GameData.map.unitData[GameData.map.groups[0][j] + 101]);
                if (dist >= bestDist) {
                    continue;
                }
                best = GameData.map.groups[0][j];
                bestDist = dist;
            }
            cursorCol = GameData.map.unitData[best + 0];
            cursorRow = GameData.map.unitData[best + 101];
            clampCursorAndMove();
        }
    }

    final void clampCursorAndMove() {
        byte oldX = GameData.mapView.viewX;
        byte oldY = GameData.mapView.viewY;
        GameData.mapView.viewX = (byte) BattleEngine.clamp(cursorCol - 8, 0, GameData.mapView.mapWidth - 16);
        GameData.mapView.viewY = (byte) BattleEngine.clamp(cursorRow - GameData.mapView.tileSize / 2, 0, GameData.mapView.mapHeight - GameData.mapView.tileSize);
        shiftBoard(GameData.mapView.viewX - oldX, GameData.mapView.viewY - oldY);
        phase = 4;
    }

    final void loadMap() {
        GameData.mapView.mapWidth = (byte) readInt(1);
        GameData.mapView.mapHeight = (byte) readInt(1);
        for (int row = 0; row < GameData.mapView.mapHeight; ++row) {
            for (int col = 0; col < GameData.mapView.mapWidth; ++col) {
                GameData.map.tiles[row][col] = 124;
                GameData.map.tileFlags[row][col] = 0;
            }
        }
        int tileSetId = readInt(1);
        GameData.tileSet = GameData.map.tileSets[tileSetId];
        GameData.tileTable = GameData.map.tileTables[tileSetId];
        int groupCount = readInt(2);
        int x = 0;
        int y = 0;
        for (int group = 0; group < groupCount; ++group) {
            int runLength = readInt(1);
            int value = readInt(1);
            for (int n = 0; n < runLength; ++n) {
                GameData.map.tileFlags[y][x] = (byte) value;
                for (int band = 0; band < 5; ++band) {
                    if (GameData.map.tileFlags[y][x] < GameData.tileTable[band] || GameData.map.tileFlags[y][x] >= GameData.tileTable[band + 1]) {
                        continue;
                    }
                    // pick a random variant inside the band the tile belongs to
                    byte[] flagRow = GameData.map.tileFlags[y];
                    short base = GameData.tileTable[band];
                    flagRow[x] = (byte) ((GameData.mapView.rngAlt.nextInt() & 0xFFFF) % (GameData.tileTable[band + 1] - GameData.tileTable[band]) + base);
                    break;
                }
                if (GameData.map.tileFlags[y][x] >= GameData.tileTable[13]) {
                    GameData.map.tiles[y][x] = 126;
                }
                ++x;
                if (x >= GameData.mapView.mapWidth) {
                    x -= GameData.mapView.mapWidth;
                    ++y;
                }
            }
        }
        int objCount = readInt(2);
        for (int o = 0; o < objCount; ++o) {
            int objType = readInt(1);
            int objX = readInt(1);
            int objY = readInt(1);
            int tileId = objType + GameData.tileTable[14];
            if (objX < 0 || objY < 0 || objX >= GameData.mapView.mapWidth || objY >= GameData.mapView.mapHeight) {
                continue;
            }
            for (int cx = objX; cx < GameData.map.unitSizes[18][GameData.tileSet[tileId]] + objX; ++cx) {
                for (int cy = objY; cy < GameData.map.unitSizes[19][GameData.tileSet[tileId]] + objY; ++cy) {
                    GameData.map.tiles[cy][cx] = (short) (tileId >= GameData.tileTable[13] && tileId < GameData.tileTable[15] ? 126 : 125);
                }
            }
            short[] tileRow = GameData.map.tiles[objY];
            tileId += 128;
            tileRow[objX] = (short) tileId;
        }
        for (int r = 0; r < GameData.mapView.mapHeight; ++r) {
            for (int word = 0; word < (GameData.mapView.mapWidth - 1) / 32 + 1; ++word) {
                int bits = readInt(4);
                for (int c = word * 32; c < (word + 1) * 32 && c < GameData.mapView.mapWidth; ++c) {
                    if ((1 << (word + 1) * 32 - 1 - c & bits) != 0 || GameData.map.tiles[r][c] <= 100 || GameData.map.tiles[r][c] >= 1001) {
                        continue;
                    }
                    GameData.map.tiles[r][c] = 0;
                }
            }
        }
    }

    protected final int onAction(int action) {
        if (action == 34) {
            saveLoadCount = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            mode = 4;
            if (GameConfig.store == null) {
                if (isAvailable(GameConfig.primaryOffer)) {
                    action = 35;
                } else {
                    enterScreen(null, ScrollableText.getHint(2), currentAction, false, true, 0, false, false);
                    action = 125;
                }
            } else {
                showChoiceDialog(true);
                action = -10000;
            }
        }
        return action;
    }

    protected final void showChoiceDialog(boolean fromTable) {
        if (GameConfig.store != null) {
            String text;
            GameLoop.markTime();
            int checksumValue = computeChecksum();
            String[][] entries;
            if (fromTable) {
                entries = buildEntries(checksumValue);
            } else {
                entries = buildSlotEntries(checksumValue, maxSlots);
            }
            if (entries == null || entries.length == 0 || checksumValue == 0) {
                text = GameConfig.replaceAll(ScrollableText.getTitle(40), "[E]", "AH3");
            } else {
                enterScreen(null, ScrollableText.getTitle(26), currentAction, false, false, 0, true, false);
                GameConfig.pause(500L);
                int choice = GameConfig.store.showList(entries, ScrollableText.getText(53), ScrollableText.getHint(12));
                switch (choice) {
                    case 0:
                    case 7:
                        text = ScrollableText.getHint(16);
                        break;
                    case 1:
                        text = null;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                        text = GameConfig.replaceAll(ScrollableText.getTitle(40), "[E]", "A" + choice);
                        break;
                    default:
                        text = null;
                }
                GameConfig.pause(500L);
                resetState();
            }
            if (text != null) {
                enterScreen(null, text, currentAction, true, false, 0, false, false);
            }
        }
    }

    // Runs the script command at scriptPos; in pass 0 commands from 3 on are refused,
    // in pass 1 commands 0 to 2 only skip their data.
    final boolean runScript(int side, int pass) {
        boolean ran;
        if (pass == 0 && GameData.scriptCodes[GameData.scriptPos] >= 3) {
            ran = false;
        } else {
            int pos = GameData.scriptPos + 1;
            byte[] data = GameData.map.unitData;
            switch (GameData.scriptCodes[GameData.scriptPos]) {
                case 0: {
                    ++pos;
                    if (pass == 1) {
                        pos += GameData.scriptCodes[GameData.scriptPos + 1] * 6;
                        break;
                    }
                    for (int i = 0; i < GameData.scriptCodes[GameData.scriptPos + 1]; ++i) {
                        if (GameData.scriptCodes[pos + 3] == 127) {
                            if ((data[GameData.scriptCodes[pos] + 2929] & 0x60) == 0 && GameData.map.table[GameData.map.offsets[69] + data[GameData.scriptCodes[pos] + 2323]] >= 2) {
                                data[GameData.scriptCodes[pos] + 1717] = GameData.scriptCodes[pos + 1];
                                data[GameData.scriptCodes[pos] + 1818] = GameData.scriptCodes[pos + 2];
                                data[GameData.scriptCodes[pos] + 1919] = 127;
                                data[GameData.scriptCodes[pos] + 1111] = 0;
                                data[GameData.scriptCodes[pos] + 4545] = 0;
                                data[GameData.scriptCodes[pos] + 707] = data[GameData.scriptCodes[pos] + 404];
                                data[GameData.scriptCodes[pos] + 1515] = 1;
                            }
                        } else {
                            if ((data[GameData.scriptCodes[pos] + 2929] & 0x60) == 0 && GameData.scriptCodes[pos + 5] == 1) {
                                data[GameData.scriptCodes[pos] + 3535] = -1;
                            } else {
                                data[GameData.scriptCodes[pos] + 3535] = GameData.scriptCodes[pos + 1];
                                data[GameData.scriptCodes[pos] + 3636] = GameData.scriptCodes[pos + 2];
                            }
                            if ((data[GameData.scriptCodes[pos] + 2929] & 0x60) == 0 && (GameData.scriptCodes[pos + 5] == 1 || GameData.scriptCodes[pos + 5] == 0)) {
                                data[GameData.scriptCodes[pos] + 4545] = 0;
                            } else {
                                data[GameData.scriptCodes[pos] + 4545] = 1;
                            }
                            if (GameData.scriptCodes[pos + 5] != 1 && GameData.scriptCodes[pos + 5] != 0) {
                                updateCell(GameData.scriptCodes[pos]);
                            }
                            data[GameData.scriptCodes[pos] + 1717] = GameData.scriptCodes[pos + 1];
                            data[GameData.scriptCodes[pos] + 1818] = GameData.scriptCodes[pos + 2];
                            data[GameData.scriptCodes[pos] + 1111] = 0;
                            data[GameData.scriptCodes[pos] + 1919] = GameData.scriptCodes[pos + 3];
                            data[GameData.scriptCodes[pos] + 3131] = GameData.scriptCodes[pos + 4];
                            data[GameData.scriptCodes[pos] + 1515] = (byte) (GameData.scriptCodes[pos + 5] > 0 ? 1 : 0);
                            data[GameData.scriptCodes[pos] + 2828] &= 0xBF;
                            if ((data[GameData.scriptCodes[pos] + 2828] & 0x80) != 0) {
                                data[GameData.scriptCodes[pos] + 1515] = 0;
                            }
                        }
                        data[GameData.scriptCodes[pos] + 2828] &= 0xF8;
                        int offB = GameData.scriptCodes[pos] + 2525;
                        int offC = GameData.scriptCodes[pos] + 2626;
                        data[GameData.scriptCodes[pos] + 2727] = 0;
                        data[offC] = 0;
                        data[offB] = 0;
                        int offD = GameData.scriptCodes[pos] + 2020;
                        int offE = GameData.scriptCodes[pos] + 2121;
                        data[GameData.scriptCodes[pos] + 2222] = 0;
                        data[offE] = 0;
                        data[offD] = 0;
                        pos += 6;
                    }
                    break;
                }
                case 1: {
                    ++pos;
                    if (pass == 1) {
                        pos += GameData.scriptCodes[GameData.scriptPos + 1];
                        break;
                    }
                    for (int i = 0; i < GameData.scriptCodes[GameData.scriptPos + 1]; ++i) {
                        data[GameData.scriptCodes[pos] + 2828] |= 0x40;
                        ++pos;
                    }
                    break;
                }
                case 2: {
                    ++pos;
                    if (pass == 1) {
                        pos += GameData.scriptCodes[GameData.scriptPos + 1];
                        break;
                    }
                    for (int i = 0; i < GameData.scriptCodes[GameData.scriptPos + 1]; ++i) {
                        updateCell(GameData.scriptCodes[pos]);
                        if (data[GameData.scriptCodes[pos] + 1919] == 127) {
                            data[GameData.scriptCodes[pos] + 1919] = 0;
                            data[GameData.scriptCodes[pos] + 1717] = data[GameData.scriptCodes[pos] + 0];
                            data[GameData.scriptCodes[pos] + 1818] = data[GameData.scriptCodes[pos] + 101];
                        }
                        data[GameData.scriptCodes[pos] + 2828] &= 0xF8;
                        int offB = GameData.scriptCodes[pos] + 2525;
                        int offC = GameData.scriptCodes[pos] + 2626;
                        data[GameData.scriptCodes[pos] + 2727] = 0;
                        data[offC] = 0;
                        data[offB] = 0;
                        int offD = GameData.scriptCodes[pos] + 2020;
                        int offE = GameData.scriptCodes[pos] + 2121;
                        data[GameData.scriptCodes[pos] + 2222] = 0;
                        data[offE] = 0;
                        data[offD] = 0;
                        ++pos;
                    }
                    break;
                }
                case 3: {
                    pos += 2;
                    // free the slots the unit held before
                    if (data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] >= 0) {
                        for (int i = data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767]; i < 60 && GameData.mapView.slotOwner[i] == GameData.scriptCodes[GameData.scriptPos + 1]; ++i) {
                            GameData.mapView.slotOwner[i] = 0;
                        }
                        data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] = -1;
                    }
                    if (GameData.scriptCodes[GameData.scriptPos + 2] > 0) {
                        byte first = GameData.mapView.allocSlots(GameData.scriptCodes[GameData.scriptPos + 2]);
                        if (first >= 0) {
                            for (byte j = 0; j < GameData.scriptCodes[GameData.scriptPos + 2]; j++) {
                                GameData.mapView.slotOwner[first + j] = GameData.scriptCodes[GameData.scriptPos + 1];
                                GameData.mapView.slotX[first + j] = GameData.scriptCodes[pos];
                                GameData.mapView.slotY[first + j] = GameData.scriptCodes[pos + 1];
                                pos += 2;
                            }
                            data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] = first;
                        }
                        break;
                    }
                    if (data[GameData.scriptCodes[GameData.scriptPos + 1] + 6868] >= 0) {
                        byte first = GameData.mapView.allocSlots(1);
                        if (first >= 0) {
                            GameData.mapView.slotOwner[first] = GameData.scriptCodes[GameData.scriptPos + 1];
                            GameData.mapView.slotX[first] = data[GameData.scriptCodes[GameData.scriptPos + 1] + 6868];
                            GameData.mapView.slotY[first] = 0;
                            data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] = first;
                        }
                    }
                    break;
                }
                case 4: {
                    pos += 4;
                    byte startRow = GameData.scriptCodes[GameData.scriptPos + 4];
                    int free = 1;
                    for (int i = startRow; free != 0 && i < GameData.scriptCodes[GameData.scriptPos + 4] + (GameData.scriptCodes[GameData.scriptPos + 1] >= 121 ? (byte) 1 : GameData.map.unitSizes[19][GameData.scriptCodes[GameData.scriptPos + 1]]); ++i) {
                        for (int j = GameData.scriptCodes[GameData.scriptPos + 3]; free != 0 && j < GameData.scriptCodes[GameData.scriptPos + 3] + (GameData.scriptCodes[GameData.scriptPos + 1] >= 121 ? (byte) 1 : GameData.map.unitSizes[18][GameData.scriptCodes[GameData.scriptPos + 1]]); ++j) {
                            if (GameData.map.tiles[i][j] != 0) {
                                free = 0;
                                if (side == GameData.map.currentPlayer) {
                                    GameData.map.unitStats[side][4] += GameData.map.costs[GameData.map.ptrs[6] + GameData.scriptCodes[GameData.scriptPos + 2]];
                                    baseCount += GameData.map.costs[GameData.map.ptrs[6] + GameData.scriptCodes[GameData.scriptPos + 2]] << 1;
                                    if ((flags & 2) != 0 && attackSlot == -1 && baseCount != checksum()) {
                                        saveCamera(6);
                                    }
                                    if (GameData.scriptCodes[GameData.scriptPos + 1] < 15) {
                                        GameData.map.unitStats[GameData.map.currentPlayer][1]--;
                                    }
                                }
                            }
                        }
                    }
                    if (free != 0) {
                        if (side != GameData.map.currentPlayer) {
                            GameData.map.unitStats[side][4] -= GameData.map.costs[GameData.map.ptrs[6] + GameData.scriptCodes[GameData.scriptPos + 2]];
                            baseCount -= GameData.map.costs[GameData.map.ptrs[6] + GameData.scriptCodes[GameData.scriptPos + 2]] << 1;
                            if ((flags & 2) != 0 && attackSlot == -1 && baseCount != checksum()) {
                                saveCamera(7);
                            }
                        }
                        if (GameData.scriptCodes[GameData.scriptPos + 1] < 15) {
                            placeUnit(GameData.scriptCodes[GameData.scriptPos + 1], GameData.scriptCodes[GameData.scriptPos + 3], GameData.scriptCodes[GameData.scriptPos + 4], side, 0, false);
                            break;
                        }
                        GameData.map.tiles[GameData.scriptCodes[GameData.scriptPos + 4]][GameData.scriptCodes[GameData.scriptPos + 3]] = (short) (GameData.scriptCodes[GameData.scriptPos + 1] >= 121 ? (int) GameData.scriptCodes[GameData.scriptPos + 1] : side * 100 + 1001);
                        phase = 4;
                    }
                    break;
                }
                case 5: {
                    pos += 2;
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6868] = GameData.scriptCodes[GameData.scriptPos + 2];
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] = (byte) (10000 / (GameData.unitBase[side][4] * GameData.statMods[4] / 100 + 100));
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6565] = 0;
                    GameData.mapView.flagsA |= 1L << GameData.scriptCodes[GameData.scriptPos + 2];
                    if (side != GameData.map.currentPlayer) {
                        GameData.map.unitStats[side][4] -= GameData.map.costs[GameData.map.ptrs[7] + GameData.scriptCodes[GameData.scriptPos + 2]] * 100 / (GameData.unitBase[side][4] * GameData.statMods[5] / 100 + 100);
                        baseCount -= GameData.map.costs[GameData.map.ptrs[7] + GameData.scriptCodes[GameData.scriptPos + 2]] * 100 / (GameData.unitBase[side][4] * GameData.statMods[5] / 100 + 100) << 1;
                        if ((flags & 2) != 0 && attackSlot == -1 && baseCount != checksum()) {
                            saveCamera(8);
                        }
                    }
                    break;
                }
                case 6: {
                    pos += 3;
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6161] = GameData.scriptCodes[GameData.scriptPos + 2];
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6262] = GameData.scriptCodes[GameData.scriptPos + 3];
                    break;
                }
                case 7: {
                    ++pos;
                    GameData.mapView.getCostAt(GameData.scriptCodes[GameData.scriptPos + 1], data[GameData.scriptCodes[GameData.scriptPos + 1] + 5454] & 0xFF);
                    break;
                }
                case 8: {
                    GameData.mapView.applyPendingUpgrades(side);
                    GameData.unitTimes[side] = GameData.map.timeBase + (((GameData.scriptCodes[pos] & 0xFF) << 8) + (GameData.scriptCodes[pos + 1] & 0xFF)) * 60 * 8;
                    pos += 2;
                    int i = 0;
                    while (i < 17) {
                        GameData.unitSlots[side][i] = GameData.scriptCodes[pos];
                        i++;
                        pos++;
                    }
                    for (int level = 0; level < 2; ++level) {
                        if (GameData.unitSlots[side][level + 6] > 0) {
                            for (int cell = side * 50 + 1; cell <= side * 50 + 50; ++cell) {
                                if ((16447 >> data[cell + 2323] & 1) == (level ^ 1)) {
                                    int variant = data[cell + 404] & 1;
                                    byte owner = GameData.map.unitAttr[0][data[cell + 2323]];
                                    byte[] table = GameData.map.table;
                                    short bonus = GameData.map.offsets[variant + 25 + (GameData.unitSlots[side][level + 6] - 1) * 2];
                                    data[cell + 1212] = table[GameData.map.table[GameData.map.offsets[(variant << 1) + 20] + owner] + bonus + data[cell + 1212]];
                                }
                            }
                            for (int k6 = GameData.map.offsets[side * 2 + 33 + level]; k6 < GameData.map.offsets[side * 2 + 33 + level + 1]; ++k6) {
                                GameData.map.unitAttr[0][GameData.map.table[k6]] -= GameData.unitSlots[side][level + 6];
                            }
                        }
                    }
                    GameData.mapView.flags[side] = true;
                    break;
                }
                default:
                    break;
            }
            GameData.scriptPos = pos;
            ran = true;
        }
        return ran;
    }
}
