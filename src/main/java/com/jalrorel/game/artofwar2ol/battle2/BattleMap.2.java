package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.CommandListener;
import com.jalrorel.game.artofwar2ol.Display;
import com.jalrorel.game.artofwar2ol.EditableField;
import com.jalrorel.game.artofwar2ol.ViewContainer;

public class BattleMap implements CommandListener {
    boolean actionPending;
    int currentRow;
    int localSlot;
    int difficulty;
    int modeFlag;
    String currentText;
    int savedArg2;
    int savedState;
    int progressLevel;
    int savedArg1;
    int mapScrollX;
    int mapScrollY;
    int lastState;
    int lastPhase;
    int prevStateA;
    int prevArgA;
    int prevArgB;
    int dataSlot;
    int currentAction;
    boolean stateChanged;
    boolean flagA;
    long seed;
    boolean flagAlpha;
    byte modeCode;
    int connectionType;
    int mode;
    byte phase;
    byte cursorRow2;
    byte cursorMode;
    int actionArg;
    int argSecondary;
    int pendingAction;
    int previousArg;
    int listOffset;
    int rangeStart;
    int iconIndex;
    byte facing2;
    boolean flagBc;
    boolean flagBf;
    boolean alternateMode;
    int dragState;
    int indexBs;
    int pageIndex;
    boolean attackQueued;
    int savedCounter;
    int sessionKey;
    int dragX;
    int cipherPos;
    int cipherShift;
    int checksum;
    int bitPhase;
    int chargeLevel;
    int burnLevel;
    int counterCz;
    int targetIndex;
    String labelS;
    int keyStream;
    boolean busy;
    long lastTime2;
    public boolean enabled = true;
    protected final String[] labels = {null, null, null};
    protected boolean flagE = false;
    byte byteK = 0;
    byte byteL = 0;
    long idleSince = 0L;
    protected boolean debugMode = false;
    boolean active = true;
    protected boolean alertShown = false;
    byte byteBu = 0;
    private boolean active2;
    private boolean confirmed;

    /**
     * Collects into tableA[0] the IDs of this side's units that overlap the rectangle between two
     * corners given in any order; both edges are inclusive.
     */
    final void markTilesInArea(int x1, int y1, int x2, int y2) {
        clearTableEntry(0);
        // Min and max let the corners come in any order, so (5,2)-(3,4) scans the same cells as
        // (3,2)-(5,4).
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                // A tile belongs to this side only if its ID lies in (sideFlag*50,
                // (sideFlag+1)*50], e.g. 51..100 for side 1, and the unit's byte at +1616 is
                // positive.
                if (GameData.gameLoop.tileGrid[y][x] > GameData.gameLoop.sideFlag * 50
                        && GameData.gameLoop.tileGrid[y][x] <= (GameData.gameLoop.sideFlag + 1) * 50
                        && GameData.gameLoop.bufferBytes[GameData.gameLoop.tileGrid[y][x] + 1616] > 0) {
                    // tableA[0][50] is the running count, so IDs go into entries 0..49 in scan
                    // order. A unit spanning several cells is appended once per cell it covers.
                    GameData.gameLoop.tableA[0][GameData.gameLoop.tableA[0][50]] = (byte) GameData.gameLoop.tileGrid[y][x];
                    // Sets bit 0 of the unit's byte at +2929 and leaves its other bits as they
                    // are.
                    GameData.gameLoop.bufferBytes[GameData.gameLoop.tileGrid[y][x] + 2929] |= 1;
                    GameData.gameLoop.tableA[0][50]++;
                }
            }
        }
    }

    // Appends the low count bytes of value, most significant first, optionally masked,
    // and encodes every completed group of three bytes in place.
    final void writeBits(int value, int count, boolean encrypt) {
        // Bytes go out most significant first. With value 0x1234 and count 2, 0x12 is written and
        // then 0x34.
        for (int i = 0; i < count; i++) {
            int b = value >> (count - 1 - i) * 8;
            if (encrypt) {
                // Masks with a rolling byte of the mapData block at mapOffsets[161] and a byte of
                // keyStream. cipherShift 0 takes bits 24..31 and 3 takes bits 0..7.
                b = b ^ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[161] + cipherPos] ^ keyStream >> 24 - cipherShift * 8;
                // cipherShift cycles 0,1,2,3 and cipherPos cycles 0..14. Both persist across
                // calls, so a reader has to mask the same bytes in the same order.
                cipherShift = cipherShift + 1 & 3;
                cipherPos = (cipherPos + 1) % 15;
            }
            int value8 = b & 0xff;
            // The checksum is built from 16-bit halves. Even-numbered bytes fold into bits 0..7
            // and odd ones into bits 8..15, so byte order matters.
            checksum ^= value8 << bitPhase * 8;
            bitPhase ^= 1;
            GameData.buffer[GameData.bufferPos++] = (byte) value8;
            // dragX counts bytes of the current group across calls, so a group may be completed by
            // a later call.
            dragX++;
            if (dragX == 3) {
                // The three raw bytes just written are encoded in place.
                encodeBase64Group(GameData.buffer, GameData.bufferPos - 3, 3);
                dragX = 0;
                // The extra increment leaves room for the fourth output character, so every 3
                // input bytes take 4 buffer positions.
                GameData.bufferPos++;
            }
        }
    }

    /**
     * Shows a modal text-entry screen and blocks the calling thread until active2 is cleared, then
     * restores the game view.
     */
    protected final void showInputDialog(String title, String initialText) {
        GameData.menuView = new ViewContainer(title);
        GameData.okCommand = new Command(Texts.getText(6), 4, 1);
        GameData.cancelCommand = new Command(Texts.getText(7), 2, 0);
        // The input constraint 65536 is used only when the title equals Texts.getAlt(75); every
        // other title gets constraint 0.
        GameData.inputField = new EditableField(Texts.getText(5) + ":", initialText, 120, title != null && title.equals(Texts.getAlt(75)) ? 65536 : 0);
        GameData.menuView.addItem(GameData.inputField);
        GameData.menuView.addCommand(GameData.okCommand);
        GameData.menuView.addCommand(GameData.cancelCommand);
        GameData.menuView.setCommandListener(this);
        // Must be set before the screen is shown, or the wait loop below could exit at once.
        active2 = true;
        GameData.gameLoop.menuCode = -1;
        GameData.gameLoop.midlet.screens.show(GameData.menuView);
        // Polls every 50 ms. This must not run on the thread that delivers commands, or it never
        // ends.
        while (active2) {
            GameConfig.pause(50L);
        }
        GameData.gameLoop.midlet.screens.show(GameData.gameLoop);
        Thread.yield();
        // Waits until the game view is really current before dropping the dialog objects, so later
        // drawing targets the right screen.
        do {
            GameConfig.pause(15L);
        } while (Display.getCurrent() != GameData.gameLoop);
        GameData.menuView = null;
        GameData.okCommand = null;
        GameData.cancelCommand = null;
        GameData.inputField = null;
        // For these action codes with enabled off, menuCode reports the outcome, 12 when confirmed
        // and 13 otherwise. In every other case it stays -1.
        if (!enabled && (currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 57 || currentAction == 58 || currentAction == 116 || currentAction == 121 || currentAction == 122)) {
            GameData.gameLoop.menuCode = confirmed ? (byte) 12 : (byte) 13;
        } else {
            GameData.gameLoop.menuCode = -1;
        }
        // Marks input as skipped and clears dialogState.
        GameData.gameLoop.skipInput = true;
        GameData.dialogState = -1;
    }

    /**
     * Opens the generic message screen (action 125) with the given text and options. The state
     * code in force before is kept in dialogPrevState.
     */
    public final void enterScreen(String title, String text, int code, boolean flagA, boolean flagB, int type, boolean reset, boolean flagC) {
        // If already on screen 125 with state 0, the state is reset first so nested dialogs do not
        // build on each other.
        if (GameData.gameLoop.stateCode == 0 && currentAction == 125) {
            resetState();
        }
        GameData.dialogText = text;
        GameData.dialogTitle = title;
        GameData.dialogCode = code;
        GameData.dialogFlagA = flagA;
        GameData.dialogFlagB = flagB;
        GameData.dialogType = type;
        GameData.dialogFlagC = flagC;
        // Must be read before stateCode is forced to 0 below.
        GameData.dialogPrevState = GameData.gameLoop.stateCode;
        if (GameData.dialogType == 3) {
            GameData.gameLoop.lastTick = -1L;
            GameConfig.marketUrl = GameConfig.extraUrl;
        }
        // Setting phase 4 and attackQueued precedes the switch, so the dialog is redrawn.
        attackQueued = true;
        phase = 4;
        if (GameData.dialogType == 1 && SoundPlayer.enabled) {
            GameData.gameLoop.pauseSound();
            Thread.yield();
        }
        GameData.gameLoop.stateCode = 0;
        // Runs the switch with forward set, so the previous screen is saved as the back target.
        handleAction(125, true);
        if (reset) {
            clearState();
            GameData.gameLoop.clearFlags();
        }
    }

    /**
     * Puts a unit of unitType with its top-left cell at (x,y) into the first free record of slot's
     * 50-entry block. Returns false when all 50 are in use.
     */
    final boolean placeUnit(byte unitType, int x, int y, int slot, int owner, boolean fullHealth) {
        byte[] data = GameData.gameLoop.bufferBytes;
        // Records for slot s are 50*s+1 .. 50*s+50. The byte cast keeps the index exact only while
        // it stays within 127, e.g. 1..50 for slot 0.
        int idx = (byte) (slot * 50 + 1);
        boolean result;
        while (idx <= (slot + 1) * 50) {
            // A record counts as free when its byte at +5454 is zero.
            if (data[idx + 5454] != 0) {
                idx++;
                idx = (byte) idx;
                continue;
            }
            data[idx + 6363] = (byte) x;
            data[idx + 6464] = (byte) y;
            // The centre is the origin plus half the footprint. For width 3 at x=4 this gives 5,
            // with the right edge at 4+3-1=6.
            data[idx + 5252] = (byte) (GameData.gameLoop.textRows[18][unitType] / 2 + x);
            data[idx + 5353] = (byte) (GameData.gameLoop.textRows[19][unitType] / 2 + y);
            data[idx + 6161] = (byte) (data[idx + 6363] + GameData.gameLoop.textRows[18][unitType] - 1);
            // The bottom value is y+height with no -1, unlike the right edge above.
            data[idx + 6262] = (byte) (data[idx + 6464] + GameData.gameLoop.textRows[19][unitType]);
            data[idx + 5656] = unitType;
            if (fullHealth) {
                data[idx + 5454] = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + unitType];
                data[idx + 6060] = 0;
            } else {
                // A unit that is not at full health starts at a tenth of the table value, read
                // unsigned: 200 gives 20. The +6060 flag then marks it as 1.
                data[idx + 5454] = (byte) ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + unitType] & 0xff) / 10);
                data[idx + 6060] = 1;
            }
            int idx2 = idx + 7070;
            int idx3 = idx + 5757;
            int idx4 = idx + 5959;
            data[idx + 6565] = 0;
            data[idx4] = 0;
            data[idx3] = 0;
            data[idx2] = 0;
            data[idx + 6868] = -1;
            data[idx + 6767] = -1;
            data[idx + 6666] = (byte) owner;
            // Each placed unit takes the next cursorIndex, so the order of placement is recorded.
            data[idx + 5858] = GameData.gameLoop.cursorIndex;
            data[idx + 6969] = -1;
            data[idx + 5555] = 0;
            GameData.gameLoop.cursorIndex++;
            for (int row = y; row < GameData.gameLoop.textRows[19][unitType] + y; row++) {
                for (int col = x; col < GameData.gameLoop.textRows[18][unitType] + x; col++) {
                    // Every covered cell holds the negated record index, so the ID is negative
                    // while the unit occupies the cell.
                    GameData.gameLoop.tileGrid[row][col] = (short) (byte) -idx;
                }
            }
            // The unit count goes up for every unit of other sides, but for this side only when
            // fullHealth is set.
            if (fullHealth || slot != GameData.gameLoop.sideFlag) {
                GameData.gameLoop.numberTable[slot][1]++;
            }
            if (slot == GameData.gameLoop.sideFlag) {
                cursorMode = -1;
            }
            if (unitType == 12) {
                data[idx + 6565] = 24;
            }
            GameData.unitBoxes.setBoxIndex(-idx);
            GameData.unitBoxes.setBoxTeam(slot);
            // If the footprint overlaps the visible unit box (16 wide, boxHeight tall), phase 4
            // forces a redraw.
            if (GameData.gameLoop.textRows[18][unitType] + x > GameData.unitBoxes.boxX && GameData.gameLoop.textRows[19][unitType] + y > GameData.unitBoxes.boxY && x < GameData.unitBoxes.boxX + 16
                    && y < GameData.unitBoxes.boxY + GameData.unitBoxes.boxHeight) {
                phase = 4;
            }
            result = true;
            return result;
        }
        result = false;
        return result;
    }

    /**
     * Moves to the screen that onAction maps the action to. With forward set the current screen is
     * saved as the back target; otherwise the saved one is restored.
     */
    final boolean handleAction(int action, boolean forward) {
        int code = onAction(action);
        boolean result;
        // -10000 from onAction rejects the move and changes no state.
        if (code == -10000) {
            result = false;
        } else {
            GameData.gameLoop.tickPhase = GameData.gameLoop.mapData[32];
            GameData.gameLoop.tickStep = GameData.gameLoop.mapData[33];
            GameData.gameLoop.tickMark = GameData.gameLoop.mapData[34];
            // Until line 530, currentAction is still the screen being left, so these tests
            // describe the old screen. code is the target, and each rule below may redirect it.
            if (currentAction == 29 && forward) {
                this.rangeStart = actionArg;
                savedArg2 = argSecondary;
            }
            if ((code == 94 || code == 96) && forward) {
                prevStateA = currentAction;
                prevArgA = actionArg;
                // prevArgB is actionArg less 5, or less 6 unless leaving screen 111; 9 gives 3 off
                // screen 111 and 4 on it.
                prevArgB = actionArg - 5 - (currentAction != 111 ? 1 : 0);
            }
            if (currentAction == 94 && forward) {
                dataSlot = actionArg;
                if (prevArgB == 3) {
                    code = 14;
                }
            }
            if (code == 118 && GameData.gameLoop.loading) {
                code = 119;
            }
            // After resumeTime every target except 0, 1, 13, 15, 16, 17, 18 and 21 is replaced by
            // 86.
            if (GameData.gameLoop.lastTick >= GameData.gameLoop.resumeTime && code != 1 && code != 15 && code != 0 && code != 16 && code != 17 && code != 18 && code != 13
                    && code != 21) {
                code = 86;
            }
            if (code == 44 && (flagBc || flagBf)) {
                code = 112;
            }
            if (code == 102 && flagBf) {
                code = 115;
            }
            if (code == 102 && alternateMode) {
                code = 120;
            }
            if (currentAction == 31 || currentAction == 55 || currentAction == 56 || currentAction == 39 || currentAction == 40 || currentAction == 42 || currentAction == 92) {
                seed = -1L;
                busy = false;
            }
            if (currentAction == 17 && actionArg <= 5 && forward) {
                // Maps arg 3 to 6, 4 to 5, 5 to 10; 0..2 pass through.
                log(actionArg == 5 ? 10 : actionArg == 4 ? 5 : actionArg == 3 ? 6 : actionArg);
            }
            if (code == 57 && forward) {
                GameData.scrollPos = 0;
                GameData.pressCount = 0;
            }
            if (code == 16 && forward) {
                // Logs only in modes above 2 other than 6. Modes 5 and 10 also need bit 3 of
                // difficulty.
                if (GameData.gameMode > 2 && GameData.gameMode != 6 && (GameData.gameMode != 10 && GameData.gameMode != 5 || (difficulty & 8) == 0)) {
                    log(0);
                }
                GameData.lineBuffer = GameData.textBuffer;
                lastTime2 = 0L;
                GameData.textLength = 0;
                GameData.scrollPos = 0;
                GameData.inputCursor = 0;
                GameData.lineLength = 0;
                if (currentAction != 18 && currentAction != 43 && currentAction != 111) {
                    active = true;
                } else if (currentAction == 18 && actionArg == 0 && (GameData.gameMode < 2 || GameData.gameMode == 5 || GameData.gameMode == 6)) {
                    GameData.cursorPos = 0;
                    GameData.textLength = 0;
                    GameData.lineLength = GameData.textOffsets[GameData.textPage][GameData.textIndex + 1] - GameData.textOffsets[GameData.textPage][GameData.textIndex];
                    for (int i = 0; i < GameData.lineLength; i++) {
                        GameData.lineBuffer[i] = GameData.textData[GameData.textPage][GameData.textOffsets[GameData.textPage][GameData.textIndex] + i];
                    }
                    // A line taken from text data gets ", " (44, 32) appended; item text below
                    // gets ": " (58, 32).
                    GameData.lineBuffer[GameData.lineLength++] = 44;
                    GameData.lineBuffer[GameData.lineLength++] = 32;
                    GameData.inputCursor = GameData.scrollPos = GameData.lineLength;
                    if (!enabled) {
                        debugMode = true;
                    }
                } else {
                    GameData.cursorPos = currentAction == 18 ? GameData.textFlags[GameData.textPage][GameData.textIndex] : GameData.itemFlags[indexBs];
                    GameData.textLength = currentAction == 18 ? GameData.textOffsets[GameData.textPage][GameData.textIndex + 1] - GameData.textOffsets[GameData.textPage][GameData.textIndex] : GameData.itemOffsets[indexBs + 1] - GameData.itemOffsets[indexBs];
                    for (int i = 0; i < GameData.textLength; i++) {
                        GameData.lineBuffer[i] = currentAction == 18 ? GameData.textData[GameData.textPage][GameData.textOffsets[GameData.textPage][GameData.textIndex] + i] : GameData.itemData[GameData.itemOffsets[indexBs] + i];
                    }
                    GameData.lineBuffer[GameData.textLength++] = 58;
                    GameData.lineBuffer[GameData.textLength++] = 32;
                    int textLen = GameData.textLength;
                    GameData.scrollPos = textLen;
                    GameData.inputCursor = textLen;
                    GameData.lineLength = textLen;
                    if (currentAction == 43 || currentAction == 111) {
                        log(2);
                        if (pendingAction == 19 || pendingAction == 46 || pendingAction == 106) {
                            currentAction = pendingAction;
                            actionArg = previousArg;
                            argSecondary = listOffset;
                        }
                    }
                    if (!enabled) {
                        debugMode = true;
                    }
                }
                if (currentAction == 18 || currentAction == 19) {
                    currentAction = 17;
                    actionArg = 0;
                    argSecondary = 0;
                }
                // Stays false in mode 10, and in mode 2 while cursorPos is not positive.
                actionPending = (GameData.gameMode != 2 || GameData.cursorPos > 0) && GameData.gameMode != 10;
            }
            if (currentAction == 54) {
                applyKey(0);
                saveProfile();
            }
            // With no positive sessionKey, 65 becomes 68 and 60 becomes 67 before the checks
            // below.
            if ((code == 65 || code == 60) && sessionKey <= 0) {
                if (code == 65) {
                    code = 68;
                } else {
                    code = 67;
                }
            }
            if (code == 65) {
                if (GameData.stateFlags[0] == 1 && (targetIndex = targetTile(-1)) >= 0) {
                    code = 114;
                } else if (GameData.gameLoop.mapFlag != 0) {
                    code = 71;
                }
            }
            if (code == 66) {
                if (GameData.labelCounts[actionArg] <= 0) {
                    code = 70;
                } else if (GameData.gameLoop.mapFlag != 0) {
                    code = 71;
                } else if (GameData.stateFlags[0] == 1 && (targetIndex = targetTile(actionArg)) >= 0) {
                    code = 69;
                }
            }
            if (code == 7 || code == 0) {
                // This is a reference comparison with "", not a content check.
                if (currentText != null && currentText != "") {
                    if ((GameData.connectedA == 0 || GameData.connectedB == 0) && !loadKeyTables()) {
                        if (!flagE) {
                            flagE = true;
                            enterScreen(null, Texts.getText(4), 8, true, false, 0, false, true);
                            // The error screen is shown once per instance; flagE routes later
                            // failures to 8.
                            return true;
                        }
                        code = 8;
                    }
                } else {
                    currentAction = TextUtil.optionA ? 7 : 0;
                    code = 14;
                }
                // A zero checksum sends the flow back to 0 or 7 and drops both offers.
                if (code != 8 && computeChecksum() == 0) {
                    GameConfig.secondaryOffer = null;
                    GameConfig.primaryOffer = null;
                    currentAction = TextUtil.optionA ? 7 : 0;
                    code = 14;
                }
                for (int i = 0; i < TextRenderer.offsets.length; i++) {
                    if (TextRenderer.offsets[i] > 0) {
                        GameConfig.versionCode = TextRenderer.offsets.length;
                        break;
                    }
                }
            }
            if (code == 45 && byteBu != 2 && byteBu != 1) {
                currentAction = 45;
                code = 14;
            }
            if ((code == 20 || code == 107) && byteBu != 1) {
                currentAction = code;
                code = 14;
            }
            if (code == 30 && currentAction == 18 && indexBs < 0) {
                indexBs = 0;
                code = 14;
            }
            if (currentAction == 78 && code == 1) {
                GameData.gridView.rowHeight = 36;
                lastState = 1;
                mapScrollX = 1;
                lastPhase = 0;
                mapScrollY = 0;
                start();
                GameData.gridView.flush();
            }
            if (GameConfig.advertisingId != null && currentRow <= 1) {
                if (code == 1 && !alertShown) {
                    AdLoader.init(GameData.gameLoop.midlet, GameConfig.advertisingId, 559, GameData.gameLoop.getViewWidth(), GameData.gameLoop.getViewHeight());
                    alertShown = true;
                } else if (code == 41 && AdLoader.show(null, Texts.getText(11), Texts.getText(12), false)) {
                    GameConfig.pause(2000L);
                }
            }
            if (code == 41) {
                GameData.trialFlag = true;
            }
            // The trial expires 172800000 ms, 48 hours, after trialStart. abs() also trips it if
            // the clock moves back that far.
            if (currentRow < 3 && !GameData.fullFlag && code == 1 && GameData.trialFlag && Math.abs(System.currentTimeMillis() - GameData.trialStart) > 172800000L) {
                GameData.timeoutFlag = true;
            }
            if (code == 11 && dragState == 2) {
                code = 9;
            }
            // Code 14 means back, and the redirects above rely on it.
            if (code == 14) {
                onBack();
            }
            if ((code == 50 || code == 51) && currentAction >= 0 && forward) {
                savedState = currentAction;
                progressLevel = actionArg;
                savedArg1 = argSecondary;
            }
            if (code == 50 && GameConfig.store == null) {
                if (GameConfig.secondaryOffer != null) {
                    mode = currentRow;
                    loadTexts(GameConfig.secondaryOffer);
                } else {
                    code = 52;
                }
            }
            if ((code == 50 || code == 51) && (localSlot & 7) == 7) {
                code = 52;
            }
            if (code == 49 && (localSlot == 3 || localSlot == 1 || localSlot == 0)) {
                if (GameConfig.store != null) {
                    currentAction = pendingAction;
                    showChoiceDialog(false);
                    return true;
                }
                if (!loadTexts(GameConfig.secondaryOffer)) {
                    currentAction = pendingAction;
                    enterScreen(null, Texts.getText(2), currentAction, false, true, 0, false, false);
                    return true;
                }
                code = 35;
                mode = currentRow;
            }
            // An idle mark set less than 300000 ms (5 minutes) ago diverts 35 to 101.
            if (code == 35 && idleSince > 1L && idleSince + 300000L >= GameData.gameLoop.frameTime) {
                code = 101;
            }
            if (code == 44 && currentAction == 20 || code == 112 && currentAction == 107) {
                savedCounter = counterCz;
                counterCz = 0;
            }
            if (code == 0 || code == 1) {
                GameData.gameLoop.loading = false;
                busy = false;
                GameData.gameLoop.speedFactor = 1;
            }
            if (TextUtil.optionA && code == 7) {
                currentAction = 0;
                actionArg = 0;
            }
            if (forward) {
                // The table at mapOffsets[101] is a bitset by action: byte action>>3, bit
                // action&7, so action 19 is bit 3 of byte 2. Flagged actions and 55 are never
                // saved as back targets.
                if (currentAction >= 13 && ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[101] + (currentAction >> 3)] & 1 << (currentAction & 7)) != 0 || currentAction == 55)) {
                    pendingAction = -1;
                    listOffset = 0;
                } else {
                    pendingAction = currentAction;
                    previousArg = actionArg;
                    listOffset = argSecondary;
                }
                argSecondary = 0;
                actionArg = 0;
                switch (code) {
                    case 24:
                    case 25:
                        actionArg = 1;
                        break;
                    case 26:
                        actionArg = 4;
                        break;
                    case 27:
                        actionArg = 2;
                        break;
                    default:
                        break;
                }
            } else {
                // Going back restores the saved argument, or the default for the screen from the
                // table at mapOffsets[100] if none was saved.
                actionArg = previousArg >= 0 ? previousArg : (int) GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[100] + currentAction];
                argSecondary = listOffset;
                previousArg = -1;
                pendingAction = -1;
                listOffset = 0;
            }
            phase = 4;
            currentAction = code;
            if (currentAction != 16 || forward) {
                stateChanged = true;
            }
            if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[98] + currentAction] >= 0) {
                // Table value 127 selects icon 213. Any other non-negative value is offset by 19,
                // except on screen 3.
                iconIndex = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[98] + currentAction] == 127 ? 213 : GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[98] + currentAction] + (currentAction != 3 ? 19 : 0);
                attackQueued = true;
            }
            if (currentAction == 90) {
                iconIndex = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[163] + facing2 + GameData.unitBoxes.selectedMap] & 0xff;
                attackQueued = true;
            }
            if (currentAction == 63 && GameData.gridView.selected == -1) {
                iconIndex += 20;
            }
            if (currentAction == 69 || currentAction == 114) {
                iconIndex += targetIndex;
            }
            if (currentAction == 28) {
                buildStatusLine();
            }
            if (currentAction == 30) {
                showTileInfo(indexBs);
            }
            if (currentAction == 72) {
                showTileInfo(-1);
            }
            if (currentAction == 45) {
                writeRecord(GameData.selectedIndex);
            }
            if (currentAction == 32) {
                showDetails(true);
            }
            if (currentAction == 85) {
                showDetails(false);
            }
            if (currentAction == 17) {
                if (chargeLevel <= 0) {
                    GameData.flagsArray[0] &= ~0x100000;
                } else {
                    GameData.flagsArray[0] |= 0x100000;
                }
                if ((difficulty & 8) == 0) {
                    // The mask clears 0x30002000, the same bits the else branch sets.
                    GameData.flagsArray[3] &= 0xcfffdfff;
                    GameData.flagsArray[5] &= ~0x200;
                } else {
                    GameData.flagsArray[3] |= 0x30002000;
                    GameData.flagsArray[5] |= 0x200;
                }
            }
            if (currentAction == 0) {
                GameData.flagsArray[5] &= ~0x10;
                GameData.flagsArray[0] &= ~0x10;
            }
            if (currentAction == 1) {
                if (chargeLevel <= 0) {
                    GameData.flagsArray[0] |= 0x2000;
                    GameData.flagsArray[0] &= ~0x4000;
                } else {
                    GameData.flagsArray[0] |= 0x4000;
                    GameData.flagsArray[0] &= ~0x2000;
                }
                if (GameData.statValues[0] < 20) {
                    GameData.flagsArray[5] |= 8;
                } else {
                    GameData.flagsArray[5] &= ~8;
                }
            }
            if (currentAction == 18 || currentAction == 43 || currentAction == 111) {
                if ((difficulty & 8) == 0) {
                    // Clears 0x03000000, matching the set in the else branch.
                    GameData.flagsArray[0] &= 0xfcffffff;
                    GameData.flagsArray[2] &= ~0x1000;
                    GameData.flagsArray[3] &= ~0x80000;
                } else {
                    GameData.flagsArray[0] |= 0x3000000;
                    GameData.flagsArray[3] |= 0x80000;
                }
                if ((currentAction != 43 && currentAction != 111 || GameData.itemCounts[indexBs] == 0) && (currentAction != 18 || GameData.pageCounts[GameData.textIndex] == 0)) {
                    GameData.flagsArray[2] &= ~0x1000;
                } else if ((difficulty & 8) != 0) {
                    GameData.flagsArray[2] |= 0x1000;
                    GameData.flagsArray[3] &= ~0x80000;
                }
                if (currentAction == 43) {
                    if (pageIndex == 0) {
                        GameData.flagsArray[5] |= 1;
                    } else {
                        GameData.flagsArray[5] &= ~1;
                    }
                }
                if (currentAction == 18) {
                    if (GameData.gameMode == 2) {
                        GameData.flagsArray[5] |= 0x100;
                    } else {
                        GameData.flagsArray[5] &= ~0x100;
                    }
                }
                if (modeCode != 0) {
                    GameData.flagsArray[5] |= 0x80000;
                    GameData.flagsArray[5] &= ~0x40000;
                } else {
                    GameData.flagsArray[5] |= 0x40000;
                    GameData.flagsArray[5] &= ~0x80000;
                }
            }
            if (currentAction == 44 || currentAction == 112) {
                if (GameData.slotLimits[GameData.selectedIndex] == computeChecksum() && GameData.ready) {
                    // Clears 0x08007800 and then sets 0x18000.
                    GameData.flagsArray[1] &= 0xf7ff87ff;
                    GameData.flagsArray[1] |= 0x18000;
                } else if (chargeLevel == pageIndex && GameData.ready) {
                    // Clears 0x0801E800 and then sets 0x1000.
                    GameData.flagsArray[1] &= 0xf7fe17ff;
                    GameData.flagsArray[1] |= 0x1000;
                } else {
                    if (chargeLevel <= 0) {
                        GameData.flagsArray[1] &= ~0x1f000;
                        GameData.flagsArray[1] |= 0x800;
                    } else {
                        GameData.flagsArray[1] &= ~0x1f800;
                    }
                    GameData.flagsArray[1] |= 0x8000000;
                }
            }
            if (currentAction == 48) {
                GameData.flagsArray[5] &= ~0x100000;
                GameData.flagsArray[3] &= ~0x4000;
                GameData.flagsArray[5] &= ~0x200000;
                GameData.flagsArray[5] &= ~0x400000;
                GameData.flagsArray[5] &= ~0x20;
                GameData.flagsArray[3] &= ~0x8000;
            }
            if (TextUtil.optionB > 0 && currentAction == 21) {
                GameData.flagsArray[2] &= 0xfcffffff;
            }
            if (currentAction == 82) {
                if ((difficulty & 8) == 0) {
                    GameData.flagsArray[3] &= ~0x400000;
                } else {
                    GameData.flagsArray[3] |= 0x400000;
                }
            }
            if (currentAction == 102) {
                if (burnLevel > 0) {
                    GameData.flagsArray[4] |= 0x3000;
                    GameData.flagsArray[4] &= ~0x800;
                    if (byteL == 0) {
                        GameData.flagsArray[4] |= 0x200;
                        GameData.flagsArray[4] &= ~0x100000;
                    } else {
                        GameData.flagsArray[4] |= 0x100000;
                        GameData.flagsArray[4] &= ~0x200;
                    }
                } else {
                    // Clears bits 0x100000, 0x2000, 0x1000 and 0x200 together.
                    GameData.flagsArray[4] &= ~0x103200;
                    GameData.flagsArray[4] |= 0x800;
                }
                GameData.flagsArray[4] &= ~0x1000;
            }
            if (currentAction == 38) {
                GameData.flagsArray[5] |= 0x100;
            }
            if (currentAction == 1) {
                GameData.pendingReset = true;
                pageIndex = 0;
                counterCz = 0;
                GameData.scrollPos = 0;
                GameData.scrollIndex = 0;
                flagAlpha = false;
                modeCode = 0;
                flagBc = false;
                flagBf = false;
                alternateMode = false;
                flagA = false;
            }
            if (currentAction == 102) {
                flagBc = true;
                counterCz = 0;
                pageIndex = 0;
            }
            if (currentAction == 115) {
                counterCz = 0;
                pageIndex = 0;
            }
            if (currentAction == 115) {
                flagBf = true;
            }
            if (currentAction == 16 && forward) {
                tryStartTurn();
            }
            if (currentAction == 29 && !forward) {
                actionArg = this.rangeStart;
                argSecondary = savedArg2;
            }
            if (currentAction == 31 || currentAction == 55 || currentAction == 56 || currentAction == 39 || currentAction == 40 || currentAction == 42 || currentAction == 92) {
                seed = GameData.gameLoop.frameTime;
                busy = true;
            }
            // mapFlag2 survives only on screens 14, 15, 39, 40, 41, 42 and 92.
            if (GameData.gameLoop.mapFlag2 && currentAction != 39 && currentAction != 40 && currentAction != 14 && currentAction != 41 && currentAction != 42 && currentAction != 92 && currentAction != 15) {
                GameData.gameLoop.mapFlag2 = false;
            }
            GameData.gameLoop.menuCode = -1;
            if (!enabled && (code == 9 || code == 10 || code == 11 || code == 57 || code == 58 || code == 116 || code == 121 || code == 122)) {
                debugMode = true;
            }
            result = true;
        }
        return result;
    }

    /**
     * Stores entries 1..3 of ss as labels, so ss needs at least four elements. Returns false for
     * null or when the checksum is zero.
     */
    protected final boolean loadTexts(String[] ss) {
        boolean result;
        if (ss != null && computeChecksum() != 0) {
            labels[0] = ss[1];
            labels[1] = ss[2];
            labels[2] = ss[3];
            // Entry 3 is saved under the key taken from entry 1.
            GameConfig.putString(labels[0], ss[3]);
            log(labels[0]);
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
