package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.CommandListener;
import com.jalrorel.game.artofwar2ol.Sprite;

public class Options implements CommandListener {
    // List row height
    protected static byte rowHeight = 0;
    boolean actionPending;
    int attackSlot;
    int attackX;
    int attackY;
    int attackZ;
    int attackW;
    int attackV;
    int attackU;
    int difficulty;
    int modeFlag;
    int lastState;
    int lastPhase;
    int currentAction;
    short moveDir;
    long seed;
    boolean flagBeta;
    int mode;
    byte phase;
    byte cursorCol2;
    byte cursorRow2;
    byte cursorMode;
    byte facing;
    short angle;
    short garrison;
    byte pendingSign;
    int actionArg;
    int mapWidth;
    int listTop;
    int argSecondary;
    int listCount;
    int listVisible;
    int listOffset;
    int attackRange;
    byte carriedUnit;
    int gridW;
    int gridH;
    int gridLeft;
    int controller;
    int gridStartCol;
    int gridStartRow;
    int gridCol;
    int gridRow;
    int cellSize;
    boolean returnTertiary;
    int argumentIndex;
    boolean returnPrimary;
    int baseCount;
    int savedIndex;
    int fallbackActionArg;
    int pageIndex;
    boolean attackQueued;
    int dragX;
    int cipherPos;
    int cipherShift;
    int checksum;
    int bitPhase;
    byte[] code;
    int bufferOffset;
    boolean dirty2;
    int recordIndex;
    int markValue;
    int markCol;
    int markRow;
    protected Sprite renderer;
    Sprite renderTarget;
    byte dialogState;
    long lastTime;
    boolean isDragging;
    int nextState;
    String labelH;
    boolean hasExtra;
    int cooldown;
    boolean connected;
    protected final String[] labels = {null, null, null};
    public boolean enabled = true;
    byte menuDepth = 0;
    protected String[] options = null;
    int lastOption = 0;
    protected boolean debugMode = false;
    boolean active = true;
    protected boolean dirty = false;
    protected int lastResult;
    protected boolean eventPending;
    protected int savedValue;
    protected boolean touchHandled;
    protected boolean edgeScrolled;
    protected boolean clampedPos;
    private boolean active2;

    final void enterState(int state) {
        int i = 0;

        nextState = state;
        GameData.label = "";
        // The buffer at bufferOffset starts with a one-byte name length and name, then a 2-byte
        // big-endian content length and content. The name length byte is signed, so a value of 128
        // or more reads as negative.
        byte nameLen = code[bufferOffset + i + 0];
        i += 1;
        GameData.label = ScrollableText.bytesToString(code, bufferOffset + i, nameLen);
        i += nameLen;
        // Two bytes big-endian, unsigned: 0x01 0x2C gives 300.
        int dataLen = ((code[bufferOffset + i] & 0xFF) << 8) | (code[bufferOffset + i + 1] & 0xFF);
        i += 2;
        String content = ScrollableText.bytesToString(code, bufferOffset + i, dataLen);
        i += dataLen;
        ScrollableText.setLastEntry(content, 1);
        switch (state) {
            case 2:
            case 8:
                if (GameData.controller.mode != 0 && GameData.controller.active) {
                    angle = 270;
                    facing = 0;
                }

                GameData.mapState.selectedIdx = -1;
                // Selection mode is 1 for state 2 and 2 for state 8; the action passed to
                // handleAction differs the same way.
                GameData.mapState.selectMode = state == 2 ? (byte)1 : (byte)2;
                GameData.controller.mode = 0;
                phase = 4;
                currentAction = -1;
                handleAction(state == 2 ? 42 : 92, true);
                attackQueued = true;
                break;
            case 3:
                handleAction(54, true);
                break;
            case 4:
                handleAction(87, true);
                lastState = 50;
                lastPhase = 0;
                // nextState is overwritten after it was set from the argument, so state 4 leaves
                // nextState at 1.
                nextState = 1;
                break;
            case 5:
                if (returnPrimary) {
                    currentAction = 102;
                    actionArg = 11;
                } else if (flagBeta) {
                    currentAction = 17;
                    actionArg = argumentIndex - 27;
                } else if (returnTertiary) {
                    currentAction = 48;
                    actionArg = 6;
                } else {
                    currentAction = 88;
                    actionArg = fallbackActionArg;
                }

                argSecondary = listOffset;
                handleAction(2, true);
                break;
            case 6: {
                labelH = "";
                // State 6 reads a further length-prefixed run right after the content, adding one
                // char per byte (0 to 255). The byte after it decides hasExtra.
                byte urlLen = code[i + bufferOffset];
                i++;

                for (int n = 0; n < urlLen; n++, i++) {
                    labelH += (char)(code[i + bufferOffset] & 0xFF);
                }

                if (!GameData.controller.session.enabled) {
                    labelH += "&p2=" + GameData.controller.session.code;
                }

                hasExtra = code[i + bufferOffset] > 0;
                handleAction(89, true);
                break;
            }
            case 7:
                startTimer(127);
                break;
            default:
                // nextState still holds the incoming state here, so this reset runs only when
                // entering state 0.
                if (nextState == 0 && (GameData.gameInfo.phaseCode == 1 || GameData.gameInfo.phaseCode == 2)) {
                    applyKey(0);
                    GameData.scrollX = 0;
                    GameData.scrollY = 0;
                    saveProfile();
                }
                if (GameData.gameInfo.phaseCode == 66) {
                    currentAction = 1;
                    actionArg = 0;
                    argSecondary = 0;
                    GameData.controller.mode = 0;
                    phase = 4;
                    lastOption = 0;
                    GameData.controller.slotSet = false;
                    GameData.controller.dataReady = false;
                }
                handleAction(15, true);
                break;
        }

        // State 7 leaves dirty2 untouched, and every other state clears it.
        if (state != 7) {
            dirty2 = false;
        }
    }
    final void handleTouch(int x, int y) {
        touchHandled = false;
        if (!GameData.dialogOpen) {
            // Rects are stored column-wise: row 0 holds x, row 1 y, row 2 width and row 3 height,
            // indexed by rect number.
            if (x < GameData.hitRects[0][10] + GameData.hitRects[2][10] && y >= GameData.hitRects[1][10]
                    && (GameData.controller.mode != 1 || moveDir >= 0 || !GameData.pendingEvent)) {
                if (GameData.controller.mode == 1 && moveDir < 0 && !GameData.inBattle) {
                    if (!GameData.pendingEvent) {
                        GameData.eventValue = GameData.controller.frameTime;
                        GameData.pendingEvent = true;
                    }
                } else {
                    selectFrame(10);
                }
                touchHandled = true;
            } else if (x >= GameData.hitRects[0][11] && y >= GameData.hitRects[1][11]) {
                if (GameData.controller.mode == 1) {
                    connected = true;
                }
                selectFrame(11);
                if (GameData.controller.mode == 1 && moveDir < 0 && garrison == 0 && cursorMode < 0 && carriedUnit < 0 && GameData.controller.difficulty[0][50] <= 0) {
                    touchHandled = false;
                } else {
                    touchHandled = true;
                }
            }
        }
        // Map the touch point to a map cell
        if (!touchHandled && !edgeScrolled && GameData.controller.mode == 1 && moveDir == -1) {
            // The top band of 15 px is excluded only while cooldown is 0.
            y = GameState.clamp(y, GameData.controller.cooldown == 0 ? 15 : 0, GameLoop.textWidth - 1);
            if (GameData.mapState.viewX + 16 == GameData.mapState.colCount) {
            }

            cursorCol2 = (byte)GameState.clamp((x + 0) / 30 + GameData.mapState.viewX, 0, GameData.mapState.colCount - 1);
            byte rowShift = 0;
            if (GameData.mapState.viewY + GameData.mapState.spanRows == GameData.mapState.rowCount) {
                // At the bottom edge of the map the partial last row is made up so cells line up
                // with the screen bottom. Example: textWidth 320 gives (320-30)%20 = 10, so the
                // shift is 10.
                rowShift = (byte)((20 - (((GameLoop.textWidth - 15) - 15) % 20)) % 20);
            }

            cursorRow2 = (byte)GameState.clamp((rowShift + y - 15) / 20 + GameData.mapState.viewY, 0, GameData.mapState.rowCount - 1);
        }
        edgeScrolled = false;
        // Negative cursorMode means no unit size, and codes from 121 up count as 1x1. Otherwise
        // the size comes from tileInfo rows 18 and 19.
        byte unitWidth = cursorMode < 0 ? (byte)0 : (cursorMode >= 121 ? 1 : GameData.controller.tileInfo[18][cursorMode]);
        byte unitHeight = cursorMode < 0 ? (byte)0 : (cursorMode >= 121 ? 1 : GameData.controller.tileInfo[19][cursorMode]);

        if (GameData.dialogOpen) {
            if (GameData.controller.mode == 1 && moveDir == -1) {
                if (cursorMode >= 0) {
                    // The cursor is moved to the unit's top-left so the unit centres on the touch,
                    // held at 0 or more.
                    cursorCol2 = (byte)Math.max(cursorCol2 - (unitWidth / 2), 0);
                    cursorRow2 = (byte)Math.max(cursorRow2 - (unitHeight / 2), 0);
                } else if (carriedUnit >= 0 || GameData.tapped) {
                    selectFrame(5);
                }
            }
        } else {
            if (!touchHandled) {
                switch (GameData.controller.mode) {
                    case 0:
                        // 340 is binary 101010100, so rects 2, 4, 6 and 8 are skipped in this
                        // scan.
                        for (int rect = 0; rect < 12; rect = (byte)(rect + 1)) {
                            if (((340 >> rect) & 1) != 0) {
                                continue;
                            }

                            if (x >= GameData.hitRects[0][rect] && x < GameData.hitRects[0][rect] + GameData.hitRects[2][rect] && y >= GameData.hitRects[1][rect] && y < GameData.hitRects[1][rect] + GameData.hitRects[3][rect]) {
                                selectFrame(rect);
                                break;
                            }
                        }

                        if (currentAction == 55) {
                            if (y >= listTop - 4 && y < listTop - 4 + (listCount * rowHeight) && x >= GameData.hitRects[0][5] && x < GameData.hitRects[0][5] + GameData.hitRects[2][5]) {
                                // The list hit is converted to a row by rowHeight, offset by the
                                // scroll start argSecondary. The highlight rects 4 and 6 are then
                                // moved onto that row.
                                actionArg = (y + 4 - listTop) / rowHeight + argSecondary;
                                GameData.hitRects[1][4] = listTop - 4 + (rowHeight * (actionArg - argSecondary));
                                GameData.hitRects[1][6] = GameData.hitRects[1][4];
                                GameData.hitRects[3][4] = rowHeight;
                                GameData.hitRects[3][6] = rowHeight;
                            }

                            GameData.menuChoice = -1;
                            break;
                        }

                        if (menuDepth > 0 && x >= GameData.hitRects[0][0] && x < GameData.hitRects[0][0] + GameData.hitRects[2][0] && y >= GameData.hitRects[1][0] && y < GameData.hitRects[1][0] + GameData.hitRects[3][0]) {
                            GameData.tapFlag = true;
                            break;
                        }

                        if (currentAction == 16) {
                            if (GameData.menuChoice == 1) {
                                if (enabled) {
                                    selectFrame(14);
                                    if (GameData.levelType == 2 && GameData.levelCount <= 0 || GameData.levelType == 10) {
                                        break;
                                    }

                                    actionPending = true;
                                }
                            } else if (GameData.menuChoice == 3) {
                                selectFrame(13);
                                if (GameData.levelType == 2 && GameData.levelCount <= 0 || GameData.levelType == 10) {
                                    break;
                                }

                                actionPending = true;
                            } else if (GameData.activeCount > 0 && x < GameData.hitRects[0][2] && x >= GameData.listX && x < GameData.listX + GameData.listWidth && y >= GameData.listY + GameData.scrollText.offsetY && y < GameData.listY + GameData.listBottom) {
                                // The line index is relative to the scroll offset, and a negative
                                // lineIndexes entry marks a line that can't be selected.
                                int line = (y - GameData.listY - GameData.scrollText.offsetY) / ScrollableText.lineHeight;
                                if (GameData.scrollText.lineIndexes[GameData.scrollText.scrollOffset + line] >= 0) {
                                    GameData.selectedSlot = GameData.scrollText.lineIndexes[line + GameData.scrollText.scrollOffset];
                                    actionPending = false;
                                    selectFrame(5);
                                    GameData.pendingIndex = 0;
                                }
                            }
                            break;
                        }

                        if (currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 57 || currentAction == 58 || currentAction == 116 || currentAction == 121 || currentAction == 122) {
                            if (GameData.menuChoice == 1) {
                                selectFrame(14);
                            }
                            break;
                        }

                        if (currentAction == 22 || currentAction == 120 || currentAction == 19 || currentAction == 46 || currentAction == 20 || currentAction == 29 || currentAction == 79 || currentAction == 106 || currentAction == 107 || currentAction == 108 || currentAction == 109 || currentAction == 110) {
                            // Only min(listCount, mapWidth) rows are hittable here, each
                            // attackRange pixels tall.
                            if (y >= listTop - 4 && y < listTop - 4 + (Math.min(listCount, mapWidth) * attackRange) && x >= GameData.hitRects[0][5] && x < GameData.hitRects[0][5] + GameData.hitRects[2][5]) {
                                actionArg = (y + 4 - listTop) / attackRange + argSecondary;
                                selectFrame(5);
                                GameData.pendingIndex = 0;
                            }
                            break;
                        }
                        // The bitset at offsets[101] marks actions that show a centred 150 px
                        // popup. The bitset at offsets[102] picks whether a tap there acts as rect
                        // 10 or rect 11.
                        if ((GameData.controller.dataBytes[GameData.controller.dataOffsets[101] + (currentAction >> 3)] & (1 << (currentAction & 0x7))) != 0 || currentAction == 41 || currentAction == 98) {
                            if (GameData.controller.popupIndex == -1 && currentAction != 98 && x >= 165 && y >= (GameLoop.textWidth - 150) / 2 && x < 315 && y < (GameLoop.textWidth + 150) / 2) {
                                selectFrame((GameData.controller.dataBytes[GameData.controller.dataOffsets[102] + (currentAction >> 3)] & (1 << (currentAction & 0x7))) != 0 ? 10 : 11);
                            }
                            break;
                        }

                        if (y >= listTop - 4 && y < listTop - 4 + (Math.min(listCount, mapWidth) * rowHeight) && x >= 190 && x < 290) {
                            actionArg = argSecondary;

                            // Rows are counted with findStep, so positions rejected by findStep's
                            // table check take no row.
                            for (int step = 0; step < (y + 4 - listTop) / rowHeight; step++) {
                                actionArg = findStep(actionArg, 1);
                            }

                            selectFrame(5);
                            GameData.pendingIndex = 0;
                        }
                        break;
                    case 1:
                        if (moveDir == -1) {
                            int button = 0;

                            while (true) {
                                if (button >= 4) {
                                    break;
                                }

                                // The four buttons checked here are rect indexes read from the
                                // table at offsets[77].
                                if (x >= GameData.hitRects[0][GameData.controller.dataBytes[GameData.controller.dataOffsets[77] + button]] && x < GameData.hitRects[0][GameData.controller.dataBytes[GameData.controller.dataOffsets[77] + button]] + GameData.hitRects[2][GameData.controller.dataBytes[GameData.controller.dataOffsets[77] + button]] && y >= GameData.hitRects[1][GameData.controller.dataBytes[GameData.controller.dataOffsets[77] + button]] && y < GameData.hitRects[1][GameData.controller.dataBytes[GameData.controller.dataOffsets[77] + button]] + GameData.hitRects[3][GameData.controller.dataBytes[GameData.controller.dataOffsets[77] + button]]) {
                                    if (!GameData.inBattle) {
                                        if (button >= 3) {
                                            selectFrame(10);
                                        }
                                    }
                                    break;
                                }

                                button++;
                            }

                            // button reaching 4 means none of those buttons was hit.
                            if (button >= 4) {
                                if (x >= GameData.hitRects[0][0] && x < GameData.hitRects[0][0] + GameData.hitRects[2][0] && y >= GameData.hitRects[1][0] && y < GameData.hitRects[1][0] + GameData.hitRects[3][0]) {
                                    selectFrame(0);
                                    GameData.pendingEvent = false;
                                    break;
                                } else if (GameData.controller.difficulty[0][50] > 0 && x >= GameData.hitRects[0][2] && x < GameData.hitRects[0][2] + GameData.hitRects[2][2] && y >= GameData.hitRects[1][2] && y < GameData.hitRects[1][2] + GameData.hitRects[3][2]) {
                                    GameData.dragStarted = true;
                                    break;
                                } else if (x >= GameData.hitRects[0][4] && x < GameData.hitRects[0][4] + GameData.hitRects[2][4] && y >= GameData.hitRects[1][4] && y < GameData.hitRects[1][4] + GameData.hitRects[3][4]) {
                                    connected = false;
                                    selectFrame(11);
                                    GameData.pendingEvent = false;
                                    break;
                                } else if (x >= GameData.hitRects[0][6] && x < GameData.hitRects[0][6] + GameData.hitRects[2][6] && y >= GameData.hitRects[1][6] && y < GameData.hitRects[1][6] + GameData.hitRects[3][6]) {
                                    selectFrame(14);
                                    GameData.pendingEvent = false;
                                    break;
                                } else if (x >= GameData.hitRects[0][8] && x < GameData.hitRects[0][8] + GameData.hitRects[2][8] && y >= GameData.hitRects[1][8] && y < GameData.hitRects[1][8] + GameData.hitRects[3][8]) {
                                    selectFrame(13);
                                    GameData.pendingEvent = false;
                                    break;
                                } else if (cursorMode >= 0) {
                                    // A tap inside the current unit footprint snaps to its origin
                                    // and confirms. A tap elsewhere moves the cursor so the
                                    // footprint centres on the tap.
                                    if (cursorCol2 >= GameData.cursorCol && cursorCol2 < GameData.cursorCol + unitWidth && cursorRow2 >= GameData.cursorRow && cursorRow2 < GameData.cursorRow + unitHeight) {
                                        cursorCol2 = GameData.cursorCol;
                                        cursorRow2 = GameData.cursorRow;
                                        selectFrame(5);
                                    } else {
                                        cursorCol2 = (byte)Math.max(cursorCol2 - (unitWidth / 2), 0);
                                        cursorRow2 = (byte)Math.max(cursorRow2 - (unitHeight / 2), 0);
                                    }
                                    clampedPos = true;
                                    break;
                                } else if (GameData.controller.popupIndex == -1 && GameData.menuChoice == -1) {
                                    selectFrame(5);
                                }
                            }
                        } else {
                            for (int rect = 0; rect < 12; rect = (byte)(rect + 1)) {
                                if (((340 >> rect) & 1) != 0) {
                                    continue;
                                }

                                if (x >= GameData.hitRects[0][rect] && x < GameData.hitRects[0][rect] + GameData.hitRects[2][rect] && y >= GameData.hitRects[1][rect] && y < GameData.hitRects[1][rect] + GameData.hitRects[3][rect]) {
                                    selectFrame(rect);
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        for (int rect = 0; rect < 12; rect = (byte)(rect + 1)) {
                            if (x >= GameData.hitRects[0][rect] && x < GameData.hitRects[0][rect] + GameData.hitRects[2][rect] && y >= GameData.hitRects[1][rect] && y < GameData.hitRects[1][rect] + GameData.hitRects[3][rect]) {
                                selectFrame(rect);
                                break;
                            }
                        }

                        // Grid cells are square with side cellSize, measured from gridLeft and
                        // from the top stored in controller.
                        if (x >= gridLeft && x < gridLeft + gridW && y >= controller && y < controller + gridH) {
                            gridCol = gridStartCol + ((x - gridLeft) / cellSize);
                            gridRow = gridStartRow + ((y - controller) / cellSize);
                            selectFrame(5);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    final int findStep(int pos, int dir) {
        if (dir == 0) {
            // With dir 0 this checks whether pos itself is acceptable and returns it if so;
            // otherwise the search restarts from -1 moving forward. The unsigned bytes at
            // offsets[95]+currentAction and +1 bound a slice of the table at offsets[94]; an entry
            // is accepted when it is 200 or more or its bit is set in blockedBits.
            if (pos >= 0 && pos < mapWidth && ((GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction + 1] & 0xFF) <= (GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction] & 0xFF) || currentAction == 95 || (GameData.controller.dataBytes[GameData.controller.dataOffsets[94] + (GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction] & 0xFF) + pos] & 0xFF) >= 200 || ((GameData.blockedBits[(GameData.controller.dataBytes[GameData.controller.dataOffsets[94] + (GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction] & 0xFF) + pos] & 0xFF) >> 5] >> (GameData.controller.dataBytes[GameData.controller.dataOffsets[94] + (GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction] & 0xFF) + pos] & 0x1F) & 1) != 0))) {
                return pos;
            }
            dir = 1;
            pos = -1;
        }

        // An empty slice (end not above start), or action 95, means every position in
        // 0..mapWidth-1 is accepted, so the step is a plain add with a bounds check.
        if ((GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction + 1] & 0xFF) > (GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction] & 0xFF) && currentAction != 95) {
            int index = (GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction] & 0xFF) + pos;
            // Walks one entry at a time in direction dir and stops at the first accepted entry or
            // at either end of the slice.
            while (index + dir >= (GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction] & 0xFF) && index + dir < (GameData.controller.dataBytes[GameData.controller.dataOffsets[95] + currentAction + 1] & 0xFF)) {
                index += dir;
                pos += dir;
                // blockedBits packs 32 flags per int: value >> 5 picks the word and value & 0x1F
                // picks the bit. Example: value 37 is bit 5 of word 1.
                if ((GameData.controller.dataBytes[GameData.controller.dataOffsets[94] + index] & 0xFF) >= 200 || ((GameData.blockedBits[(GameData.controller.dataBytes[GameData.controller.dataOffsets[94] + index] & 0xFF) >> 5] >> (GameData.controller.dataBytes[GameData.controller.dataOffsets[94] + index] & 0x1F) & 1) != 0)) {
                    return pos;
                }
            }
        } else {
            pos = dir + pos;
            if (pos >= 0 && pos < mapWidth) {
                return pos;
            }
        }
        // -1 means no acceptable position exists in that direction.
        pos = -1;
        return pos;
    }
    final void saveCamera(int index) {
        attackSlot = index;
        attackX = GameData.controller.facing;
        // A zero difference means nothing to restore, so the slot is marked unused with -1.
        attackY = checksum() - baseCount;
        // Positions are stored shifted by +734 relative to the controller's own values.
        attackZ = GameData.controller.positions[0][4] + 734;
        attackW = GameData.controller.positions[1][4] + 734;
        attackV = GameData.viewPos[0];
        attackU = GameData.viewPos[1];
        if (attackY == 0) {
            attackSlot = -1;
        }
    }
    // Hook for subclasses; does nothing here
    void clearState() {
    }
    final int readRecord(int offset) {
        int off = bufferOffset + offset;
        // Each record is a packed byte sequence: 4-byte big-endian id, one flag byte, then
        // length-prefixed runs and fixed fields. The layout is read strictly in order, so any
        // reordering here shifts every later field.
        GameData.recordIds[recordIndex] = (code[off + 0] & 0xFF) << 24 | (code[off + 1] & 0xFF) << 16 | (code[off + 2] & 0xFF) << 8 | (code[off + 3] & 0xFF);
        off += 4;
        GameData.recordFlags[recordIndex] = code[off];
        off++;
        // Lengths are read as unsigned bytes, so a run holds 0 to 255 bytes. A zero length copies
        // nothing and leaves the next start equal to this one.
        int len = code[off] & 0xFF;
        // Starts arrays are prefix offsets: entry recordIndex+1 begins equal to entry recordIndex
        // and is bumped once per copied byte, so records must be read in ascending recordIndex
        // order. Example: start 10 with a 3-byte run leaves the next start at 13.
        GameData.recordStarts[recordIndex + 1] = GameData.recordStarts[recordIndex];
        off++;
        for (int i = 0; i < len; i++) {
            GameData.recordBytes[GameData.recordStarts[recordIndex + 1]++] = code[off];
            off++;
        }
        len = code[off] & 0xFF;
        GameData.textStarts[recordIndex + 1] = GameData.textStarts[recordIndex];
        off++;
        for (int i = 0; i < len; i++) {
            GameData.textBytes[GameData.textStarts[recordIndex + 1]++] = code[off];
            off++;
        }
        // Seven single bytes follow the text run, one per slotFields row.
        for (int i = 0; i < 7; i++) {
            GameData.slotFields[i][recordIndex] = code[off];
            off++;
        }
        // Four groups follow, each a 4-byte big-endian value and then its own length-prefixed byte
        // run, kept in the matching listStarts/listBytes row.
        for (int i = 0; i < 4; i++) {
            GameData.slotValues[i][recordIndex] = (code[off + 0] & 0xFF) << 24 | (code[off + 1] & 0xFF) << 16 | (code[off + 2] & 0xFF) << 8 | (code[off + 3] & 0xFF);
            off += 4;
            len = code[off] & 0xFF;
            GameData.listStarts[i][recordIndex + 1] = GameData.listStarts[i][recordIndex];
            off++;
            for (int j = 0; j < len; j++) {
                GameData.listBytes[i][GameData.listStarts[i][recordIndex + 1]++] = code[off];
                off++;
            }
        }
        for (int i = 0; i < 4; i++) {
            // Two-byte big-endian values are cast to short, so a high byte of 0x80 or more reads
            // as negative.
            GameData.slotShorts[i][recordIndex] = (short) ((code[off + 0] & 0xFF) << 8 | (code[off + 1] & 0xFF));
            off += 2;
        }
        GameData.tailShort[recordIndex] = (short) ((code[off + 0] & 0xFF) << 8 | (code[off + 1] & 0xFF));
        off += 2;
        GameData.flagBytes[recordIndex] = code[off];
        off++;
        len = code[off] & 0xFF;
        GameData.tailStarts[recordIndex + 1] = GameData.tailStarts[recordIndex];
        off++;
        for (int i = 0; i < len; i++) {
            GameData.tailBytes[GameData.tailStarts[recordIndex + 1]++] = code[off];
            off++;
        }
        GameData.tailByteA[recordIndex] = code[off];
        off++;
        GameData.tailByteB[recordIndex] = code[off];
        off++;
        GameData.flagByte[recordIndex] = code[off];
        off++;
        // Returns the number of bytes consumed, so the caller can step to the next record.
        return off - (bufferOffset + offset);
    }
}
