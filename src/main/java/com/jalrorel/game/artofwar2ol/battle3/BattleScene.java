/*
 * Builds a battle screen on top of BattleController: the constructor registers the canvas as
 * GameState.activeSession and fills the shared GameState tables, and the other methods respond to
 * key codes read from that session. handleInput first asks consumePendingInput whether to skip
 * this call, then branches on activeSession.keyCode and actionId, and a handled key is usually
 * consumed by setting keyCode to -1. List and cursor helpers move argValue (the cursor) and
 * argExtra (the top of the visible window) through nextReachableCell. The slot methods pass
 * control between menu states through selectedSlot and actionCost, and they append records to
 * GameState.sessionToken at tokenLength. Per-unit values sit in blocks of 101 entries in
 * stateBytes, indexed by the negation of menuState.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;

public final class BattleScene extends BattleController {
    int pairFirst;
    int pairSecond;

    // =====================================================================
    // CONSTRUCTOR
    // =====================================================================

    public BattleScene(GameCanvas canvas) {
        // The session is registered first, so every later step here and every method below reaches
        // the session tables through GameState.activeSession.
        GameState.activeSession = canvas;
        allocateBuffers();
        resetState();
        configValue = AppConfig.read("IGKEYE", false);

        // sessionToken receives the records appended by selectTarget (two bytes, code 7) and
        // confirmAction (three bytes, code 5), written at tokenLength.
        GameState.sessionToken = new byte[5000];
        data = new byte[35000];
        // Every checksumBuffer entry starts at -1. Handlers later set single entries to 0: index 5
        // when a purchase is refused, 12 on the up keys, 13 on the down keys, 14 on the select
        // keys and 15 on keys 10 and 13.
        for (int i = 0; i < GameState.checksumBuffer.length; i++) {
            GameState.checksumBuffer[i] = -1;
        }
        if (GameCanvas.soundEnabled) {
            dialogId = 13;
        }

        // Four rows of twelve entries; the last value of each row repeats the one before it.
        GameState.unitLevels = new byte[][] {
            {0, 11, 23, 28, 33, 38, 43, 48, 53, 58, 63, 63},
            {0, 11, 23, 27, 31, 35, 39, 43, 48, 52, 57, 57},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10},
            {0, 1, 6, 13, 20, 27, 34, 41, 50, 57, 66, 66}
        };

        GameState.unitTypes = new byte[][] {
            {32, 48, -128, -127, -126, -125, -124, -123, -122, -121,
             -120, 46, 44, 63, 33, 45, 40, 41, 58, 59, 43, 42, 49, -32,
             -31, -30, -29, 50, -28, -27, -26, -25, 51, -24, -23, -22,
             -21, 52, -20, -19, -18, -17, 53, -16, -15, -14, -13, 54,
             -12, -11, -10, -9, 55, -8, -7, -6, -5, 56, -4, -3, -2,
             -1, 57},
            {32, 48, -128, -127, -126, -125, -124, -123, -122, -121,
             -120, 46, 44, 63, 33, 45, 40, 41, 58, 59, 43, 42, 49, 97,
             98, 99, 50, 100, 101, 102, 51, 103, 104, 105, 52, 106,
             107, 108, 53, 109, 110, 111, 54, 112, 113, 114, 115, 55,
             116, 117, 118, 56, 119, 120, 121, 122, 57},
            {48, 49, 50, 51, 52, 53, 54, 55, 56, 57},
            {48, 46, 95, 64, 35, 49, 97, 98, 99, 65, 66, 67, 50, 100,
             101, 102, 68, 69, 70, 51, 103, 104, 105, 71, 72, 73, 52,
             106, 107, 108, 74, 75, 76, 53, 109, 110, 111, 77, 78, 79,
             54, 112, 113, 114, 115, 80, 81, 82, 83, 55, 116, 117, 118,
             84, 85, 86, 56, 119, 120, 121, 122, 87, 88, 89, 90, 57}
        };

        // Holds six entries.
        GameState.unitAttacks = new byte[]{1, 1, 1, -1, 2, 3};
        if (!GameCanvas.soundEnabled) {
            // The mask 0xf7ffffff keeps every bit except bit 27, so only that bit of slot index 0
            // is cleared when sound is off.
            GameState.slotIndexes[0] &= 0xf7ffffff;
        }

        // The four-by-twelve shape matches unitLevels above.
        GameState.tileGrid = new int[4][12];
        GameState.weatherType = -1;
        GameState.paletteIndex = -1;
        // isLoaded is raised only after all the shared tables above have been assigned.
        GameState.isLoaded = true;
        labelText = "";
    }

    /**
     * Moves the cursor by i steps. In slot 138, with no stored choice for the unit (a negative
     * stateBytes entry), it walks one item at a time through buildMenuItems. In any other slot it
     * clamps, e.g. argValue 3, i 5, healthMax 6 gives 5.
     */
    private final void moveCursor(int i) {
        if (selectedSlot == 138) {
            // The i != 0 test keeps i / Math.abs(i) from dividing by zero; that expression is the
            // step direction, +1 or -1.
            if (GameState.activeSession.stateBytes[-menuState + 6868] < 0 && i != 0) {
                for (int j = 0; j < Math.abs(i); j++) {
                    // buildMenuItems is called once to test and once to assign. A negative result
                    // leaves argValue alone for that step, but the loop still runs its remaining
                    // |i| iterations.
                    if (buildMenuItems(argValue, i / Math.abs(i)) >= 0) {
                        argValue = buildMenuItems(argValue, i / Math.abs(i));
                        isVisible = true;
                    }
                }
            }
        } else {
            argValue = BattleSimulator.clamp(argValue + i, 0, healthMax - 1);
        }
    }

    /**
     * Scrolls by i. For list-style actions it shifts the profile's scrollOffset. For the others it
     * moves the window top argExtra and the cursor argValue together through reachable cells.
     */
    private final void scrollList(int i) {
        // Tests the bit for actionId in the bitmap at table 101: byte actionId >> 3, bit actionId
        // & 7. For example, actionId 19 reads byte 2, bit 3.
        if ((GameState.activeSession.tableData[GameState.activeSession.tableOffsets[101] + (actionId >> 3)] & (1 << (actionId & 7))) != 0
            || actionId == 16 || actionId == 125) {
            // The offset is kept in 0..itemCount - visibleCount. For example, 10 items with 4
            // visible allow 0..6, and 3 items with 4 visible allow only 0.
            GameState.playerProfile.scrollOffset = BattleSimulator.clamp(GameState.playerProfile.scrollOffset + i, 0,
                    Math.max(GameState.playerProfile.itemCount - GameState.playerProfile.visibleCount, 0));
            if (actionId == 16) {
                looping = false;
            }
        } else if (i < 0) {
            // Scrolling up moves argExtra and argValue to the same cell, so the cursor ends on the
            // top row, and stops early at the first unreachable step.
            for (int j = 0; j < -i && nextReachableCell(argExtra, -1) >= 0; j++) {
                argValue = argExtra = nextReachableCell(argExtra, -1);
            }
        } else if (i > 0) {
            // Scrolling down first puts the cursor on the last row of the window, rowCount - 1
            // reachable cells below argExtra. If fewer cells exist, it returns without scrolling.
            argValue = argExtra;
            for (int k = 0; k < rowCount - 1; k++) {
                if (nextReachableCell(argValue, 1) >= 0) {
                    argValue = nextReachableCell(argValue, 1);
                } else {
                    return;
                }
            }
            // Each further step advances the window top and the cursor together, so the window
            // keeps its height.
            for (int l = 0; l < i && nextReachableCell(argValue, 1) >= 0; l++) {
                argValue = nextReachableCell(argValue, 1);
                argExtra = nextReachableCell(argExtra, 1);
            }
        }
    }

    // Returns the image enlarged to twice its size by pixel doubling, or the original if that fails.
    private static Sprite scaleImage2x(Sprite image) {
        // A null image is returned as it is.
        if (image != null) {
            try {
                int width = image.getWidth();
                int height = image.getHeight();
                int i = width * 2;
                // The array is sized for the doubled image. The source is first read into its
                // start with scanlength width, then spread out in place.
                int[] pixels = new int[height * width * 2 * 2];
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                // The loops run from the last pixel backwards. Source pixel j * width + k always
                // writes at or beyond its own index, so no pixel that is still unread is
                // overwritten. For example, a 2x1 image sends pixel 1 to indexes 2, 3, 6, 7 and
                // pixel 0 to 0, 1, 4, 5.
                for (int j = height - 1; j >= 0; j--) {
                    for (int k = width - 1; k >= 0; k--) {
                        int l = pixels[j * width + k];
                        pixels[(j * 2 + 1) * i + k * 2 + 1] = l;
                        pixels[(j * 2 + 1) * i + k * 2] = l;
                        pixels[j * 2 * i + k * 2 + 1] = l;
                        pixels[j * 2 * i + k * 2] = l;
                    }
                }
                return Sprite.createRGBImage(pixels, width * 2, height * 2, true);
            } catch (Exception _ex) {
                return image;
            }
        } else {
            return image;
        }
    }

    private void applyTileEffects(int i, int j, int k, int l, boolean flag) {
        effectPass = flag;
        // Bits 0 to 2 always start enabled. Each loop pass takes bit i1 of stateBytes[2828 + i] to
        // choose table 65 or table 66, and reads from that table the number of one more bit to
        // enable.
        byte mask = 7;
        for (int i1 = 0; i1 < 3; i1++) {
            mask = (byte) (mask | 1 << GameState.activeSession.tableData[GameState.activeSession.tableOffsets[65 + (GameState.activeSession.stateBytes[2828 + i] >> i1 & 1)] + i1]);
        }
        // Entries are visited from shortTables[8][j] to shortTables[9][j] inclusive. An entry is
        // drawn only if the bit for its kind, byteTables[13], is set in mask.
        for (int j1 = GameState.activeSession.shortTables[8][j]; j1 <= GameState.activeSession.shortTables[9][j]; j1++) {
            if ((1 << GameState.activeSession.byteTables[13][j1] & mask) != 0) {
                short baseFrame = GameState.activeSession.shortTables[10][j1];
                byte variant = GameState.activeSession.tableData[GameState.activeSession.tableOffsets[64] + GameState.activeSession.byteTables[13][j1]];
                int frame;
                if (variant > 0) {
                    if (GameState.activeSession.stateBytes[i + 2323] == 17) {
                        // A variant entry is skipped while the unit's stateBytes[2323 + i] equals
                        // 17.
                        continue;
                    }
                    // A variant shifts the frame by the difference between the unit's value in
                    // block 404 + variant * 101 and its value in block 404.
                    frame = baseFrame + (GameState.activeSession.stateBytes[404 + i + variant * 101] - GameState.activeSession.stateBytes[404 + i]);
                } else {
                    frame = baseFrame;
                }
                // byteTables[12] selects the draw call: 0 uses drawSprite, 1 uses drawSpriteAt,
                // and any other mode uses placeUnitSprite.
                if (GameState.activeSession.byteTables[12][j1] == 0) {
                    drawSprite(frame, k + GameState.activeSession.byteTables[10][j1], l + GameState.activeSession.byteTables[11][j1]);
                } else if (GameState.activeSession.byteTables[12][j1] == 1) {
                    drawSpriteAt(frame, k + GameState.activeSession.byteTables[10][j1], l + GameState.activeSession.byteTables[11][j1]);
                } else if (GameState.activeSession.byteTables[13][j1] <= 2) {
                    placeUnitSprite(frame, k + GameState.activeSession.byteTables[10][j1], l + GameState.activeSession.byteTables[11][j1], GameState.activeSession.spriteBase + i, -1);
                } else if (GameState.activeSession.stateBytes[2525 + i + variant * 101] <= GameState.activeSession.shortTables[6][frame] - GameState.activeSession.shortTables[5][frame]) {
                    // Clears the mask bit given by table 65 at position kind - 3, so later entries
                    // of that kind in this pass are skipped.
                    mask = (byte) (~(1 << GameState.activeSession.tableData[GameState.activeSession.tableOffsets[65] + GameState.activeSession.byteTables[13][j1] - 3]) & mask);
                    placeUnitSprite(frame, k + GameState.activeSession.byteTables[10][j1], l + GameState.activeSession.byteTables[11][j1], GameState.activeSession.stateBytes[2525 + i + variant * 101], -1);
                }
            }
        }
        effectPass = false;
    }

    /**
     * Doubles every coordinate and size, for example (3, 4, 10, 5) becomes (6, 8, 20, 10),
     * matching the doubled images made by scaleImage2x.
     */
    private static void fillRectScaled(AbstractGraphics g, int x, int y, int width, int height) {
        g.fillRect(x << 1, y << 1, width << 1, height << 1);
    }

    private static void loadConfig(String url) {
        boolean flag1 = false;
        // An exception from checkUrl leaves flag1 false, so the session is not quit.
        try {
            flag1 = AppConfig.checkUrl(url);
        } catch (Exception _ex) {}
        // The sleep runs whether or not the check succeeded.
        AppConfig.sleep(100L);
        if (flag1) {
            GameState.activeSession.quit((String) null);
        }
    }

    /**
     * Stores the speech code and takes the current position as the start of a new step, with
     * progress reset to 0.
     */
    private void setMoveStep(short speechCode) {
        lastSpeechCode = speechCode;
        startX = posX;
        startY = posY;
        stepProgress = 0;
    }

    // Draws an image region with doubled coordinates; returns false if drawing failed.
    private static boolean drawImageSafe(AbstractGraphics g, Sprite image,
                                          int srcX, int srcY, int width, int height,
                                          int destX, int destY, int anchor) {
        // Source and destination coordinates and sizes are doubled, but the anchor passes through
        // unchanged and the transform is always 0.
        int sx = srcX << 1;
        int sy = srcY << 1;
        int sw = width << 1;
        int sh = height << 1;
        int dx = destX << 1;
        int dy = destY << 1;
        boolean flag1 = false;
        try {
            g.drawRegion(image, sx, sy, sw, sh, 0, dx, dy, anchor);
            flag1 = true;
        } catch (Exception _ex) {}
        return flag1;
    }

    private void chooseAction() {
        dialogId = -1;
        // A two-level lookup: table 108 + 2 * connectState at versionBytes[connectState] gives a
        // start offset into table 107 + 2 * connectState, and argValue is added to it.
        // selectTarget repeats the same lookup for slot 137.
        int i = GameState.activeSession.tableData[GameState.activeSession.tableOffsets[107 + GameState.connectState * 2] + GameState.activeSession.tableData[GameState.activeSession.tableOffsets[108 + GameState.connectState * 2] + GameState.versionBytes[GameState.connectState]] + argValue];
        // Slots 136 and 137 base the dialog on the looked-up value, for example value 4 in slot
        // 137 gives dialog 134. Slot 138 uses the cursor directly, and any other slot leaves
        // dialogId at -1.
        switch (selectedSlot) {
            case 136:
                dialogId = i + 150;
                break;
            case 137:
                dialogId = i + 130;
                break;
            case 138:
                dialogId = argValue + 164;
                break;
        }
        actionId = -1;
        // When a dialog was chosen, the current slot is kept in actionCost and the screen moves to
        // slot 141. cancelAction later returns to that kept slot.
        if (dialogId >= 0) {
            actionFlagA = true;
            actionCost = selectedSlot;
            selectedSlot = 141;
            savedOpcode = -1;
            isVisible = true;
        }
    }

    private boolean selectTarget() {
        // A pending wait releases the unit, appends a record of code 7 followed by the unit
        // number, and sets bit 2 (value 4) in the unit's stateBytes block 6060.
        if (waitingForInput) {
            actionCost = -1;
            releaseUnit(-menuState);
            GameState.sessionToken[tokenLength++] = 7;
            GameState.sessionToken[tokenLength++] = (byte) (-menuState);
            GameState.activeSession.stateBytes[6060 + -menuState] |= 4;
        }
        if (selectedSlot == 137) {
            allianceId = GameState.activeSession.tableData[GameState.activeSession.tableOffsets[107 + GameState.connectState * 2] + GameState.activeSession.tableData[GameState.activeSession.tableOffsets[108 + GameState.connectState * 2] + GameState.versionBytes[GameState.connectState]] + argValue];
            hoverIndex = GameState.dataStore.typeMap[allianceId];
            // A hoverIndex below 15, while resource 1 of the current player is at least 57, opens
            // dialog 212 in slot 141 instead. The method then returns true and stores no choice.
            if (hoverIndex < 15 && GameState.activeSession.resources[GameState.activeSession.currentPlayer][1] - 7 >= 50) {
                hoverIndex = -1;
                actionFlagA = true;
                actionId = -1;
                selectedSlot = 141;
                dialogId = 212;
                isVisible = true;
                return true;
            }
            GameState.activeSession.stateBytes[6868 + -menuState] = (byte) argValue;
            messageCount = true;
            // Clamps the column so a footprint fits inside the view: the footprint is 1 when
            // hoverIndex is 121 or more, otherwise byteTables[18]. For example, viewX 10 with
            // footprint 2 allows 11..15. The next line does the same for rows with byteTables[19]
            // and viewRows.
            cursorCol = (byte) BattleSimulator.clamp(cursorCol, GameState.dataStore.viewX + 1, ((GameState.dataStore.viewX + 8) - ((hoverIndex >= 121) ? (byte) 1 : GameState.activeSession.byteTables[18][hoverIndex])) - 1);
            colorIndex = (byte) BattleSimulator.clamp(colorIndex, GameState.dataStore.viewY + 1, ((GameState.dataStore.viewY + GameState.dataStore.viewRows) - ((hoverIndex >= 121) ? (byte) 1 : GameState.activeSession.byteTables[19][hoverIndex])) - 1);
        }
        return false;
    }

    private boolean confirmAction() {
        // Slot 136 records the unit's qualifying slots in the parallel arrays cityNames, armyNames
        // and heroNames.
        if (selectedSlot == 136) {
            releaseUnit(-menuState);
            int i;
            // i becomes the first negative entry of cityNames, or its length when every entry is
            // set. New entries are appended from there.
            for (i = 0; i < GameState.cityNames.length && GameState.cityNames[i] >= 0; i++) {}
            int j = 0;
            for (byte slot = 0; slot < healthMax && j + i < GameState.cityNames.length; slot++) {
                // Only slots whose statBuffer value lies in 1..50 are recorded, and recording
                // stops once the arrays are full.
                if (GameState.statBuffer[slot] > 0 && GameState.statBuffer[slot] <= 50) {
                    GameState.cityNames[j + i] = (byte) (-menuState);
                    GameState.armyNames[j + i] = slot;
                    GameState.heroNames[j + i] = GameState.statBuffer[slot];
                    j++;
                }
            }
            // With no qualifying slot, a single entry with value 0 is still recorded for this
            // unit, if the list has room.
            if (j == 0 && i < GameState.cityNames.length) {
                GameState.cityNames[i] = (byte) (-menuState);
                GameState.heroNames[i] = 0;
            }
        }
        if (selectedSlot == 138) {
            // Slot 138 refuses (returns true) a choice whose bit is already in usedMask or is
            // missing from availableMask.
            if ((GameState.dataStore.usedMask & 1L << argValue) != 0L || (GameState.dataStore.availableMask & 1L << argValue) == 0L) {
                return true;
            }
            // The cost is base * 100 / (route * bonusPercent[5] / 100 + 100). For example, base
            // 300, route 20 and bonus 50 give 300 * 100 / 110 = 272. If the player cannot pay,
            // checksumBuffer[5] is cleared and the choice is refused.
            if (GameState.activeSession.resources[GameState.activeSession.currentPlayer][4] < GameState.activeSession.valueData[GameState.activeSession.valueOffsets[7] + argValue] * 100 / ((GameState.routeTable[GameState.activeSession.currentPlayer][4] * GameState.bonusPercent[5]) / 100 + 100)) {
                GameState.checksumBuffer[5] = 0;
                return true;
            }
            GameState.activeSession.stateBytes[6868 + -menuState] = (byte) argValue;
            // Stores 10000 / (route * bonusPercent[4] / 100 + 100); with route or bonus at 0 this
            // is 100.
            GameState.activeSession.stateBytes[6767 + -menuState] = (byte) (10000 / ((GameState.routeTable[GameState.activeSession.currentPlayer][4] * GameState.bonusPercent[4]) / 100 + 100));
            GameState.activeSession.stateBytes[6565 + -menuState] = 0;
            GameState.dataStore.usedMask |= 1L << argValue;
            // The same cost expression is computed again for the deduction, and heroExp then drops
            // by twice that cost.
            GameState.activeSession.resources[GameState.activeSession.currentPlayer][4] -= GameState.activeSession.valueData[GameState.activeSession.valueOffsets[7] + argValue] * 100 / ((GameState.routeTable[GameState.activeSession.currentPlayer][4] * GameState.bonusPercent[5]) / 100 + 100);
            heroExp -= (2 * ((GameState.activeSession.valueData[GameState.activeSession.valueOffsets[7] + argValue] * 100) / ((GameState.routeTable[GameState.activeSession.currentPlayer][4] * GameState.bonusPercent[5]) / 100 + 100)));
            // triggerEvent(10) fires only when bit 1 of flagBits is set, highlightIndex is -1 and
            // heroExp differs from expectedExp().
            if ((this.flagBits & 2) != 0 && this.highlightIndex == -1 && this.heroExp != this.expectedExp()) {
                triggerEvent(10);
            }
            // Appends a three-byte record: code 5, the unit number, then the chosen index.
            GameState.sessionToken[tokenLength++] = 5;
            GameState.sessionToken[tokenLength++] = (byte) (-menuState);
            GameState.sessionToken[tokenLength++] = (byte) argValue;
        }
        return false;
    }

    private void cancelAction() {
        // In slot 138, when the unit has no stored choice, the cursor position is kept in its
        // stateBytes block 6565.
        if (selectedSlot == 138 && GameState.activeSession.stateBytes[-menuState + 6868] < 0) {
            GameState.activeSession.stateBytes[-menuState + 6565] = (byte) argValue;
        }
        // With a saved slot, cancelling returns to it. Leaving slot 141 for slot 136 without a
        // pending wait also resets the cursor to 0.
        if (actionCost >= 0) {
            if (selectedSlot == 141 && actionCost == 136 && !waitingForInput) {
                argValue = 0;
            }
            selectedSlot = actionCost;
            if (GameCanvas.autoRefresh) {
                listChanged = true;
            }
            actionCost = -1;
            isVisible = true;
            waitingForInput = false;
            GameState.activeSession.keyCode = -1;
        } else {
            // Otherwise the menu closes to slot -1. Outside slot 151, an animated close sets endX
            // to 271, and while endX is not negative consumePendingInput discards keys.
            if (selectedSlot != 151) {
                if (GameState.activeSession.animateClose) {
                    endX = 271;
                    moveDirection = 0;
                }
                waitingForInput = false;
            }
            selectedSlot = -1;
        }
    }

    /**
     * Restores the slot, unit and cursor saved in actionCost, savedArg and savedOpcode. Slot 141
     * additionally restores its dialog from actionCode.
     */
    private void startAction() {
        selectedSlot = actionCost;
        if (GameCanvas.autoRefresh) {
            listChanged = true;
        }
        actionCost = -1;
        menuState = (short) savedArg;
        argValue = savedOpcode;
        actionFlagA = selectedSlot == 141;
        if (selectedSlot == 141) {
            dialogId = actionCode;
        }
        if (selectedSlot == 141 || selectedSlot == 138) {
            isVisible = true;
        }
    }

    /**
     * Moves the map cursor by key code. Each step is 2 cells when inputMode is 0 and 4 otherwise.
     * The view shifts by 20 once the cursor comes within 5 cells of an edge. fontStyle records the
     * direction: 0 left, 1 right, 2 up, 3 down, 4 close or zoom.
     */
    private void scrollByKey() {
        switch (GameState.activeSession.keyCode) {
                case 1:
                case 3:
                    // Keys 1 and 3 set the zoom: (1 + 1) / 2 = 1 and (3 + 1) / 2 = 2.
                    mapZoom = (GameState.activeSession.keyCode + 1) / 2;
                    fontStyle = 4;
                    GameState.activeSession.keyCode = -1;
                    break;
                case 2:
                case 14:
                    if (mapCursorY > 0) {
                        mapCursorY = Math.max(mapCursorY - (GameState.activeSession.inputMode == 0 ? 2 : 4), 0);
                        if (mapViewY > 0 && mapCursorY - mapViewY < 5) {
                            mapViewY -= 20;
                            fontStyle = 2;
                        }
                    }
                    break;
                case 4:
                case 15:
                    if (mapCursorX > 0) {
                        mapCursorX = Math.max(mapCursorX - (GameState.activeSession.inputMode == 0 ? 2 : 4), 0);
                        if (mapViewX > 0 && mapCursorX - mapViewX < 5) {
                            mapViewX -= 20;
                            fontStyle = 0;
                        }
                    }
                    break;
                case 5:
                case 11:
                case 12:
                case 16:
                    {
                        cursorCol = (byte) mapCursorX;
                        colorIndex = (byte) mapCursorY;
                        byte oldViewX = GameState.dataStore.viewX;
                        byte oldViewY = GameState.dataStore.viewY;
                        // Centres the view on the cursor, clamped to the map. For example, cursor
                        // column 2 gives 2 - 4 = -2, which clamps to 0. The deltas are then passed
                        // to scrollView.
                        GameState.dataStore.viewX = (byte) BattleSimulator.clamp(cursorCol - 4, 0, GameState.dataStore.width - 8);
                        GameState.dataStore.viewY = (byte) BattleSimulator.clamp(colorIndex - GameState.dataStore.viewRows / 2, 0, GameState.dataStore.height - GameState.dataStore.viewRows);
                        scrollView(GameState.dataStore.viewX - oldViewX, GameState.dataStore.viewY - oldViewY);
                        countTargets();
                        if (hoverIndex >= 0) {
                            applyPendingCommands();
                        }
                    }
                    // fall through
                case 10:
                case 13:
                    fontStyle = 4;
                    GameState.activeSession.redrawMode = 1;
                    mapDone = true;
                    GameState.activeSession.keyCode = -1;
                    break;
                case 6:
                case 17:
                    if (mapCursorX < GameState.dataStore.width - 1) {
                        mapCursorX = Math.min(mapCursorX + (GameState.activeSession.inputMode == 0 ? 2 : 4), GameState.dataStore.width - 1);
                        // The view may move right only up to width - mapViewWidth / mapZoom. For
                        // example, width 100, view width 60 and zoom 2 give a limit of 70.
                        if (mapViewX < GameState.dataStore.width - mapViewWidth / mapZoom && mapViewX + mapViewWidth / mapZoom - mapCursorX < 5) {
                            mapViewX += 20;
                            fontStyle = 1;
                        }
                    }
                    break;
                case 8:
                case 18:
                    if (mapCursorY < GameState.dataStore.height - 1) {
                        mapCursorY = Math.min(mapCursorY + (GameState.activeSession.inputMode == 0 ? 2 : 4), GameState.dataStore.height - 1);
                        if (mapViewY < GameState.dataStore.height - mapViewHeight / mapZoom && mapViewY + mapViewHeight / mapZoom - mapCursorY < 5) {
                            mapViewY += 20;
                            fontStyle = 3;
                        }
                    }
                    break;
                default:
                    break;
            }
    }

    private void handleInput() {
        // A true result from consumePendingInput means this call's key is skipped entirely.
        if (!consumePendingInput()) {
            // Runs at most once: the debug flag is cleared and the trial flag is set before the
            // prompt. An accepted prompt opens page 48 and consumes the key.
            if (GameState.isDebugMode && actionId == 1 && !GameState.isTrialMode) {
                GameState.isDebugMode = false;
                GameState.isTrialMode = true;
                if (GameState.activeSession.promptTrial()) {
                    canPlaceAt(48, true);
                    GameState.activeSession.keyCode = -1;
                    return;
                }
            }
            if (GameState.activeSession.inputMode < 1 || GameState.activeSession.inputMode > 2) {
                // i is the entry under the cursor: table 95 gives the action's unsigned start
                // offset into table 94, and argValue is added to it. flag is true when the action
                // has entries, that is, when the next action's start is larger.
                int i = GameState.activeSession.tableData[GameState.activeSession.tableOffsets[94] + (GameState.activeSession.tableData[GameState.activeSession.tableOffsets[95] + actionId] & 0xFF) + argValue] & 0xFF;
                boolean flag = (GameState.activeSession.tableData[GameState.activeSession.tableOffsets[95] + actionId + 1] & 0xFF) - (GameState.activeSession.tableData[GameState.activeSession.tableOffsets[95] + actionId] & 0xFF) > 0;
                boolean flag1 = (GameState.activeSession.tableData[GameState.activeSession.tableOffsets[101] + (actionId >> 3)] & 1 << (actionId & 7)) != 0 || actionId == 125;
                // For action 16, handleCursorMove and handleTextEntry get the key first. The
                // switch runs only when both return false.
                if (actionId != 16 || !this.handleCursorMove() && !this.handleTextEntry()) {
                    switch (GameState.activeSession.keyCode) {
                        case 1:
                            GameState.activeSession.keyCode = -1;
                            return;
                        case 2:
                        case 14:
                            // Actions 53, 60 and 65 scroll listScroll. Bitmap actions and action
                            // 64 scroll the profile. All others move the cursor to the previous
                            // reachable cell and pull the window top up with it.
                            if (actionId != 53 && actionId != 60 && actionId != 65) {
                                if (!flag1 && actionId != 64) {
                                    if (argValue > 0) {
                                        int j = nextReachableCell(argValue, -1);
                                        if (j >= 0) {
                                            argValue = j;
                                            if (argValue < argExtra) {
                                                argExtra = argValue;
                                            }
                                            // When the key repeats, moveCost makes
                                            // consumePendingInput skip the next call, so a held
                                            // key moves once every second call.
                                            moveCost = GameState.activeSession.keyRepeat ? 1 : 0;
                                        }
                                    }
                                } else if (!GameState.playerProfile.atTop) {
                                    GameState.playerProfile.scrollOffset--;
                                }
                            } else if (!GameState.playerProfile.atTop) {
                                listScroll--;
                            }
                            GameState.checksumBuffer[12] = 0;
                            return;
                        case 3:
                            GameState.activeSession.keyCode = -1;
                            return;
                        case 4:
                        case 15:
                            // For action 55, left returns one point from statIncrease to the
                            // unitCount pool. For other actions, left continues to the wrapping
                            // logic after the switch.
                            if (actionId == 55) {
                                if (GameState.statIncrease[argValue] > 0) {
                                    GameState.statIncrease[argValue]--;
                                    GameState.unitCount++;
                                }
                                return;
                            }
                            break;
                        case 5:
                        case 11:
                        case 12:
                        case 16:
                            GameState.checksumBuffer[14] = 0;
                            if (actionId != 53 && actionId != 60 && actionId != 65) {
                                if (!flag1 && actionId != 64) {
                                    // Direction 0 re-reads the cursor cell through
                                    // nextReachableCell. List actions are clamped to
                                    // 0..buildQueueLimit instead.
                                    argValue = nextReachableCell(argValue, 0);
                                }
                            } else {
                                argValue = Math.min(Math.max(argValue, 0), buildQueueLimit);
                            }
                            if (actionId == 125) {
                                this.handleAction(true);
                                return;
                            }
                            if (actionId == 31) {
                                branchState = 1;
                                showPage(15, -1);
                            }
                            // An unfinished script with no dirty flag runs executeScript instead
                            // of the command, except for actions 97, 89, 55 and 31.
                            if (!dirty && scriptPosition < minTurnLimit && actionId != 97 && actionId != 89 && actionId != 55 && actionId != 31) {
                                executeScript();
                                return;
                            }
                            if (!processCommand()) {
                                // Falls back to dispatching on the entry's code when the table-97
                                // value is negative or canPlaceAt refuses it.
                                if (flag && (GameState.activeSession.tableData[GameState.activeSession.tableOffsets[97] + i] < 0 || !canPlaceAt(GameState.activeSession.tableData[i + GameState.activeSession.tableOffsets[97]], true))) {
                                    // index is looked up again after argValue was normalised
                                    // above, while i was taken before that step.
                                    int index = GameState.activeSession.tableData[GameState.activeSession.tableOffsets[94] + (GameState.activeSession.tableData[GameState.activeSession.tableOffsets[95] + actionId] & 0xFF) + argValue] & 0xFF;
                                    switch (GameState.activeSession.tableData[GameState.activeSession.tableOffsets[97] + index]) {
                                        case -12:
                                        case -11:
                                        case -3:
                                        case -2:
                                            this.handleNetAction(index);
                                            break;
                                        case -10:
                                        case -9:
                                        case -8:
                                            this.handleConfirmAction(index);
                                            break;
                                        case -7:
                                        case -5:
                                            // The two codes here also pass buttonLabels[2] and
                                            // buttonLabels[1] to AppConfig.put before
                                            // handleSoftKey runs.
                                            AppConfig.put(buttonLabels[2], buttonLabels[1]);
                                            this.handleSoftKey(index);
                                            break;
                                        case -6:
                                        case -4:
                                            this.handleSoftKey(index);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                GameState.activeSession.keyCode = -1;
                            }
                            return;
                        case 6:
                        case 17:
                            break;
                        case 7:
                            GameState.activeSession.keyCode = -1;
                            return;
                        case 8:
                        case 18:
                            if (actionId != 53 && actionId != 60 && actionId != 65) {
                                if (!flag1 && actionId != 64) {
                                    if (argValue < healthMax - 1) {
                                        int j = nextReachableCell(argValue, 1);
                                        if (j >= 0) {
                                            argValue = j;
                                            int k;
                                            // After moving down, the loop walks back up to
                                            // rowCount - 1 reachable cells to find the top of a
                                            // window that ends at the cursor. argExtra is raised
                                            // to it if that is lower down. For example, rowCount 4
                                            // steps back three cells.
                                            for (k = 0; k < rowCount - 1 && j >= 0; j = nextReachableCell(j, -1)) {
                                                k++;
                                            }
                                            if (j > argExtra) {
                                                argExtra = j;
                                            }
                                            moveCost = GameState.activeSession.keyRepeat ? -1 : 0;
                                        }
                                    }
                                } else if (!GameState.playerProfile.atBottom) {
                                    GameState.playerProfile.scrollOffset++;
                                }
                            } else if (!GameState.playerProfile.atBottom) {
                                listScroll++;
                            }
                            GameState.checksumBuffer[13] = 0;
                            return;
                        case 9:
                            GameState.activeSession.keyCode = -1;
                            return;
                        case 10:
                        case 13:
                            GameState.checksumBuffer[15] = 0;
                            if (actionId == 125) {
                                this.handleAction(false);
                                return;
                            }
                            if (actionId == 31 && kindByte != 4) {
                                branchState = 0;
                                showPage(15, -1);
                            }
                            // Keys 10 and 13 run the script only for actions whose bit is set in
                            // the bitmap at table 103, and never for actions 14 or 31, or for
                            // action 89 while hasExtra2 is set.
                            if (!dirty && scriptPosition < minTurnLimit && actionId != 14 && (actionId != 89 || !hasExtra2) && actionId != 31
                                    && (GameState.activeSession.tableData[GameState.activeSession.tableOffsets[103] + (actionId >> 3)] & 1 << (actionId & 7)) != 0) {
                                executeScript();
                                return;
                            }
                            this.handleTurnInput();
                            GameState.activeSession.keyCode = -1;
                            return;
                        default:
                            return;
                    }
                    // left/right keys that were not handled above
                    if (actionId == 53 || actionId == 60 || actionId == 65) {
                        // Left adds -1 and every other key adds +1, wrapping modulo
                        // buildQueueLimit. For example, limit 10 at 0 going left gives (0 + 10 -
                        // 1) % 10 = 9. Crossing a block of 20 reloads page 14 and stores the
                        // cursor in savedOpcode.
                        argValue = (argValue + buildQueueLimit + ((GameState.activeSession.keyCode == 15 || GameState.activeSession.keyCode == 4) ? -1 : 1)) % buildQueueLimit;
                        listChanged = true;
                        if (argValue / 20 != pageIndex) {
                            savedOpcode = argValue;
                            pageIndex = argValue / 20;
                            canPlaceAt(14, true);
                        }
                        GameState.activeSession.keyCode = -1;
                    } else if (actionId == 19 || actionId == 20 || actionId == 46 || actionId == 79 || actionId == 29 || actionId == 106 || actionId == 107 || actionId == 108 || actionId == 109 || actionId == 110) {
                        if (buildQueueLimit > GameState.speedOptions[mapOffsetX]) {
                            // The page count rounds up: 45 entries at 20 per page gives 44 / 20 +
                            // 1 = 3 pages. Paging wraps the same way as the cursor.
                            int pages = (buildQueueLimit - 1) / GameState.speedOptions[mapOffsetX] + 1;
                            pageIndex = ((pageIndex + pages) + ((GameState.activeSession.keyCode == 15 || GameState.activeSession.keyCode == 4) ? -1 : 1)) % pages;
                            canPlaceAt(14, true);
                        }
                        GameState.activeSession.keyCode = -1;
                    } else if (actionId == 64) {
                        ammo = ((ammo + healthMax) + ((GameState.activeSession.keyCode != 15 && GameState.activeSession.keyCode != 4) ? 1 : -1)) % healthMax;
                        GameState.activeSession.keyCode = -1;
                    } else if (actionId == 55 && GameState.unitCount > 0 && GameState.baseStats[argValue + 1] + GameState.statIncrease[argValue] < 99) {
                        GameState.statIncrease[argValue]++;
                        GameState.unitCount--;
                    }
                }
            }
        }
    }

    /**
     * Returns true when this call's key should be skipped. A pending moveCost is cleared once
     * while keyCode is left as it is. Otherwise, while endX is not negative, the key is discarded.
     */
    private boolean consumePendingInput() {
        boolean flag=true;
        if (moveCost != 0) {
            moveCost = 0;
        } else if (endX >= 0) {
            GameState.activeSession.keyCode = -1;
        }else
            flag=false;
        return flag;
    }
}
