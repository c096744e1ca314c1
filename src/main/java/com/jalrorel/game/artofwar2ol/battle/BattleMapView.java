/*
 * Turns key codes from GameState.config.pendingKey into cursor moves, list paging, map scrolling,
 * stat point changes and queued commands for a cursor-driven menu and map. The constructor seeds
 * shared GameState tables. handleActionInput and handleMenuInput dispatch keys, and the private
 * helpers move the cursor, switch the occupant mode and later restore it from rallyY. Commands go
 * into GameState.commandBuffer at the terrainLength write cursor. Per-entity data sits in
 * GameState.config.textBuffer in rows of 101 bytes, so an index such as 6868 + (-mapWidth) picks
 * row 68 for the entity numbered -mapWidth.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;
import java.lang.reflect.Array;

public final class BattleMapView extends BattleController {
    int primaryValue;
    int secondaryValue;

    /**
     * Stores the thread in GameState.config first, because every later step and method reads
     * shared state through it. Then it allocates buffers, resets state and fills the shared input
     * tables.
     */
    public BattleMapView(ArtOfWarGameThread artOfWarGameThread) {
        GameState.config = artOfWarGameThread;
        allocateBuffers();
        resetState();
        canEdit = Config.getBoolean("IGKEYE", false);
        GameState.commandBuffer = new byte[5000];
        buffer = new byte[35000];
        // A hint timer of -1 is the idle value; the input handlers later set individual timers to
        // 0.
        for (int i = 0; i < GameState.hintTimers.length; i++) {
            GameState.hintTimers[i] = -1;
        }
        // With sound enabled, captureCount starts at 13; otherwise it keeps whatever resetState
        // left.
        if (ArtOfWarGameThread.soundEnabled) {
            captureCount = 13;
        }
        // Each offsets row has 12 ascending bounds into the keypadChars row with the same index,
        // and its last value equals that row's length (63, 57, 10 and 66), so consecutive bounds
        // delimit one key's run of entries.
        GameState.keypadCharOffsets = new byte[][]{new byte[]{0, 11, 23, 28, 33, 38, 43, 48, 53, 58, 63, 63}, new byte[]{0, 11, 23, 27, 31, 35, 39, 43, 48, 52, 57, 57}, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10}, new byte[]{0, 1, 6, 13, 20, 27, 34, 41, 50, 57, 66, 66}};
        GameState.keypadChars = new byte[][]{new byte[]{32, 48, Byte.MIN_VALUE, -127, -126, -125, -124, -123, -122, -121, -120, 46, 44, 63, 33, 45, 40, 41, 58, 59, 43, 42, 49, -32, -31, -30, -29, 50, -28, -27, -26, -25, 51, -24, -23, -22, -21, 52, -20, -19, -18, -17, 53, -16, -15, -14, -13, 54, -12, -11, -10, -9, 55, -8, -7, -6, -5, 56, -4, -3, -2, -1, 57}, new byte[]{32, 48, Byte.MIN_VALUE, -127, -126, -125, -124, -123, -122, -121, -120, 46, 44, 63, 33, 45, 40, 41, 58, 59, 43, 42, 49, 97, 98, 99, 50, 100, 101, 102, 51, 103, 104, 105, 52, 106, 107, 108, 53, 109, 110, 111, 54, 112, 113, 114, 115, 55, 116, 117, 118, 56, 119, 120, 121, 122, 57}, new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57}, new byte[]{48, 46, 95, 64, 35, 49, 97, 98, 99, 65, 66, 67, 50, 100, 101, 102, 68, 69, 70, 51, 103, 104, 105, 71, 72, 73, 52, 106, 107, 108, 74, 75, 76, 53, 109, 110, 111, 77, 78, 79, 54, 112, 113, 114, 115, 80, 81, 82, 83, 55, 116, 117, 118, 84, 85, 86, 56, 119, 120, 121, 122, 87, 88, 89, 90, 57}};
        GameState.keypadModes = new byte[]{1, 1, 1, -1, 2, 3};
        // With sound off, one bit of featureFlags[0] is masked out; the constant is the complement
        // of 1 << 27.
        if (!ArtOfWarGameThread.soundEnabled) {
            int[] flags = GameState.featureFlags;
            flags[0] = flags[0] & -134217729;
        }
        // Array.newInstance with dimensions {4, 12} builds the same rectangular int[4][12] as a
        // plain new expression.
        int[] sizes = {4, 12};
        GameState.resultTable = (int[][]) Array.newInstance(int.class, sizes);
        GameState.selectedSlot = -1;
        GameState.selectedEntry = -1;
        GameState.needsRefresh = true;
        labelText = "";
    }

    /**
     * Returns true when a pending event is swallowed, and handleActionInput then does nothing
     * else. A nonzero lossCount (set to 1 or -1 after a cursor step when loadedA holds) swallows
     * exactly one call and is reset. A nonnegative nameLength (endAction sets 271) discards the
     * pending key on every call until something resets it.
     */
    private boolean consumePendingInput() {
        boolean consumed;
        if (lossCount != 0) {
            lossCount = 0;
            consumed = true;
        } else if (nameLength >= 0) {
            GameState.config.pendingKey = -1;
            consumed = true;
        } else {
            consumed = false;
        }
        return consumed;
    }

    /**
     * In occupant mode 138, and only while row 68 for the current entity is negative, the cursor
     * walks slot by slot through buildRequestParams so disabled slots are skipped. Each step is
     * taken only if a next slot exists. In every other mode it is a plain clamp: with maxTiles 8
     * and actionParam 5, delta -3 gives 2 and delta +10 gives 7.
     */
    private final void moveCursor(int delta) {
        if (occupant == 138) {
            if (GameState.config.textBuffer[-mapWidth + 6868] < 0 && delta != 0) {
                for (int i = 0; i < Math.abs(delta); i++) {
                    // delta / Math.abs(delta) reduces the step to +1 or -1; the delta != 0 check
                    // above keeps this from dividing by zero.
                    if (buildRequestParams(actionParam, delta / Math.abs(delta)) >= 0) {
                        actionParam = buildRequestParams(actionParam, delta / Math.abs(delta));
                        frameDirty = true;
                    }
                }
            }
        } else {
            actionParam = BattleSimulator.clamp(actionParam + delta, 0, maxTiles - 1);
        }
    }

    /**
     * Scrolls either the text view or a window of valid tiles. actionSubparam is the first visible
     * tile and actionParam the cursor, and lobbyCount is the window height.
     */
    private final void scrollCursor(int delta) {
        // The action is text-like when its bit is set in the bitset at mapData table 101 (byte
        // actionId >> 3, bit actionId & 7), or when it is 16 or 125. The scroll then clamps to
        // 0..lineCount - visibleLines; with 12 lines and 5 visible, the range is 0..7, and a
        // shorter text gives 0.
        if ((GameState.config.mapData[GameState.config.mapOffsets[101] + (actionId >> 3)] & (1 << (actionId & 7))) != 0 || actionId == 16 || actionId == 125) {
            GameState.text.scrollOffset = BattleSimulator.clamp(GameState.text.scrollOffset + delta, 0, Math.max(GameState.text.lineCount - GameState.text.visibleLines, 0));
            if (actionId == 16) {
                attackPending = false;
                return;
            }
            return;
        }
        // Going back moves the window start and the cursor together, so the cursor sits on the
        // first visible tile.
        if (delta < 0) {
            for (int i = 0; i < (-delta) && nextValidTile(actionSubparam, -1) >= 0; i++) {
                actionParam = actionSubparam = nextValidTile(actionSubparam, -1);
            }
            return;
        }
        // Going forward first puts the cursor on the last visible tile by stepping lobbyCount - 1
        // valid tiles from the window start. It then slides both ends by delta while valid tiles
        // remain.
        if (delta > 0) {
            actionParam = actionSubparam;
            for (int i2 = 0; i2 < lobbyCount - 1; i2++) {
                if (nextValidTile(actionParam, 1) < 0) {
                    return;
                }
                actionParam = nextValidTile(actionParam, 1);
            }
            for (int i3 = 0; i3 < delta && nextValidTile(actionParam, 1) >= 0; i3++) {
                actionParam = nextValidTile(actionParam, 1);
                actionSubparam = nextValidTile(actionSubparam, 1);
            }
        }
    }

    // Steps to the next free slot of the current side (0..23 or 24..47); a zero step validates the index.
    static int buildRequestParams(int index, int step) {
        // Scans in the step's direction and stops at the side's bounds. 1L << index stays within a
        // long because indexes never exceed 47. Example: side 1, index 30, step +1 checks 31
        // through 47 and returns the first one whose bit in disabledSlots is clear.
        if (step != 0) {
            index += step;
            for (; index >= (GameState.config.sideIndex == 0 ? 0 : 24) && index < (GameState.config.sideIndex == 0 ? 24 : 48); index += step) {
                if ((GameState.server.disabledSlots & (1L << index)) == 0L) {
                    return index;
                }
            }
            // -1 means no free slot in that direction; callers test for >= 0 before using the
            // result.
            index = -1;
            return index;
        }
        // With a zero step, an out-of-range or disabled index falls back to the side's first slot,
        // 0 or 24, and that slot's own disabled bit is not tested.
        if (index < (GameState.config.sideIndex == 0 ? 0 : 24) || index >= (GameState.config.sideIndex == 0 ? 24 : 48) || (GameState.server.disabledSlots & (1L << index)) != 0L) {
            if (GameState.config.sideIndex == 0) {
                index = 0;
            } else {
                index = 24;
            }
        }
        return index;
    }

    /**
     * Draws the effect entries tableShorts[8][effectGroup]..tableShorts[9][effectGroup] (both
     * inclusive) at an offset from baseX/baseY. Only entries whose layer (tableBytes[13]) has its
     * bit set in mask are drawn. isSideLocked holds the passed value only while drawing and is
     * cleared at the end.
     */
    private void applyEffects(int unit, int effectGroup, int baseX, int baseY, boolean isSideLocked) {
        this.isSideLocked = isSideLocked;
        // Bits 0 to 2 are always set, so layers 0 to 2 always pass the mask test.
        byte mask = 7;
        for (int i = 0; i < 3; i++) {
            // For each i in 0..2, bit i of the unit's row-28 byte chooses table 65 or 66, and that
            // table's byte at position i names one more layer bit to enable.
            mask |= (byte) (1 << GameState.config.mapData[GameState.config.mapOffsets[65 + ((GameState.config.textBuffer[unit + 2828] >> i) & 1)] + i]);
        }
        for (int i = GameState.config.tableShorts[8][effectGroup]; i <= GameState.config.tableShorts[9][effectGroup]; i++) {
            if ((mask & (1 << GameState.config.tableBytes[13][i])) != 0) {
                short spriteIndex = GameState.config.tableShorts[10][i];
                byte typeByte = GameState.config.mapData[GameState.config.mapOffsets[64] + GameState.config.tableBytes[13][i]];
                int target;
                if (typeByte > 0) {
                    // Typed entries are skipped entirely for a unit whose row-23 value is 17.
                    if (GameState.config.textBuffer[unit + 2323] == 17) {
                        continue;
                    }
                    // The sprite is shifted by the difference between the unit's value in row 4 +
                    // typeByte and in row 4. With values 7 and 3, sprite 40 becomes 44.
                    target = spriteIndex + (GameState.config.textBuffer[(typeByte * 101) + 404 + unit] - GameState.config.textBuffer[unit + 404]);
                } else {
                    target = spriteIndex;
                }
                // tableBytes[12] selects the draw call: 0 draws a single sprite, 1 calls
                // drawSprites, and any other value places an animated unit.
                if (GameState.config.tableBytes[12][i] == 0) {
                    drawSprite(target, GameState.config.tableBytes[10][i] + baseX, GameState.config.tableBytes[11][i] + baseY);
                } else if (GameState.config.tableBytes[12][i] == 1) {
                    drawSprites(target, GameState.config.tableBytes[10][i] + baseX, GameState.config.tableBytes[11][i] + baseY);
                } else if (GameState.config.tableBytes[13][i] <= 2) {
                    placeUnit(target, baseX + GameState.config.tableBytes[10][i], baseY + GameState.config.tableBytes[11][i], GameState.config.loopCounter + unit, -1);
                } else if (GameState.config.textBuffer[(typeByte * 101) + 2525 + unit] <= GameState.config.tableShorts[6][target] - GameState.config.tableShorts[5][target]) {
                    // Once placed, the mask bit named by table 65 at position layer - 3 is
                    // cleared, so later entries gated on that layer bit are skipped.
                    mask = (byte) (((byte) (~(1 << GameState.config.mapData[GameState.config.mapOffsets[65] + GameState.config.tableBytes[13][i] - 3]))) & mask);
                    placeUnit(target, baseX + GameState.config.tableBytes[10][i], baseY + GameState.config.tableBytes[11][i], GameState.config.textBuffer[(typeByte * 101) + 2525 + unit], -1);
                }
            }
        }
        this.isSideLocked = false;
    }

    private static void fillArea(AbstractGraphics abstractGraphics, int x, int y, int width, int height) {
        abstractGraphics.fillRect(x, y, width, height + 0);
    }

    /**
     * An exception from pingUrl leaves loaded false. The 100 ms pause happens in both outcomes,
     * and onSuspend(null) is called only when the ping returned true.
     */
    private static void tryLoadFile(String str) {
        boolean loaded = false;
        try {
            loaded = Config.pingUrl(str);
        } catch (Exception e) {
        }
        Config.pause(100L);
        if (loaded) {
            GameState.config.onSuspend((String) null);
        }
    }

    /**
     * Copies move codes A and B into cell codes A and B, zeroes cell code C and stores the passed
     * value in spectatorCount.
     */
    private void setTarget(short hpTarget) {
        spectatorCount = hpTarget;
        cellCodeA = moveCodeA;
        cellCodeB = moveCodeB;
        cellCodeC = 0;
    }

    /**
     * Returns true only when drawRegion finishes without throwing. Any exception is absorbed and
     * reported as false.
     */
    private static boolean tryRenderFrame(AbstractGraphics abstractGraphics, Sprite sprite, int i, int renderX, int renderY, int w, int h, int y, int cellCode) {
        boolean needsSleep = false;
        try {
            abstractGraphics.drawRegion(sprite, i, renderX, renderY, w, h, 0, y, cellCode);
            needsSleep = true;
        } catch (Exception e) {
        }
        return needsSleep;
    }

    /**
     * The lookup is two-level. Table 108 + 2 * category, indexed by the category's selection,
     * gives a start offset into table 107 + 2 * category, and actionParam is added to it. For
     * category 1 these are tables 110 and 109.
     */
    private void startTargeting() {
        captureCount = -1;
        int code = GameState.config.mapData[GameState.config.mapOffsets[(GameState.currentCategory * 2) + 107] + GameState.config.mapData[GameState.config.mapOffsets[(GameState.currentCategory * 2) + 108] + GameState.categorySelection[GameState.currentCategory]] + actionParam];
        // Occupants 136 and 137 shift the looked-up code by 150 and 130. Occupant 138 uses the
        // slot number plus 164. Any other occupant leaves captureCount at -1, so the mode is not
        // switched.
        switch (occupant) {
            case 136:
                code += 150;
                captureCount = code;
                break;
            case 137:
                code += 130;
                captureCount = code;
                break;
            case 138:
                captureCount = actionParam + 164;
                break;
        }
        actionId = -1;
        // On success the current occupant is saved in rallyY before switching to 141, and
        // endAction or restoreAction brings it back. levelCount is set to -1 here.
        if (captureCount >= 0) {
            isRanged = true;
            rallyY = occupant;
            occupant = 141;
            levelCount = -1;
            frameDirty = true;
        }
    }

    /**
     * Returns true only when occupant 137 is diverted into mode 141 with captureCount 212;
     * otherwise it returns false after updating the placement cursor.
     */
    private boolean updateMoveTarget() {
        if (isPaused) {
            rallyY = -1;
            buildDefaultParams(-mapWidth);
            // Appends a two-byte command: 7 followed by the entity number. The same entity's
            // row-60 byte then gets bit 2 set.
            GameState.commandBuffer[terrainLength++] = 7;
            GameState.commandBuffer[terrainLength++] = (byte) (-mapWidth);
            byte[] textBuffer = GameState.config.textBuffer;
            int slot = (-mapWidth) + 6060;
            textBuffer[slot] = (byte) (textBuffer[slot] | 4);
        }
        // The unit type comes from the same two-level category lookup that startTargeting uses.
        if (occupant == 137) {
            cellCodeD = GameState.config.mapData[GameState.config.mapOffsets[(GameState.currentCategory * 2) + 107] + GameState.config.mapData[GameState.config.mapOffsets[(GameState.currentCategory * 2) + 108] + GameState.categorySelection[GameState.currentCategory]] + actionParam];
            checkByte = GameState.server.unitTypes[cellCodeD];
            // For a type below 15, the diversion happens when textShorts[side][1] minus 7 is at
            // least 50, that is, when the value is at least 57.
            if (checkByte < 15 && GameState.config.textShorts[GameState.config.sideIndex][1] - 7 >= 50) {
                checkByte = -1;
                isRanged = true;
                actionId = -1;
                occupant = 141;
                captureCount = 212;
                frameDirty = true;
                return true;
            }
            GameState.config.textBuffer[(-mapWidth) + 6868] = (byte) actionParam;
            isSpectator = true;
            // Keeps the placement inside the view. With viewX 10 and a unit width of 2 from
            // tableBytes[18], cellX is clamped to 11..15. Types of 121 or more count as width 1.
            cellX = (byte) BattleSimulator.clamp(cellX, GameState.server.viewX + 1, (GameState.server.viewX + 8) - (checkByte >= 121 ? (byte) 1 : GameState.config.tableBytes[18][checkByte]) - 1);
            aiPhase = (byte) BattleSimulator.clamp(aiPhase, GameState.server.viewY + 1, ((GameState.server.viewY + GameState.server.viewHeight) - (checkByte >= 121 ? (byte) 1 : GameState.config.tableBytes[19][checkByte])) - 1);
        }
        return false;
    }

    /**
     * Returns true when a mode-138 confirmation is refused: the slot is already completed, it is
     * not available, or the resource is short. In that last case hint timer 5 is restarted. All
     * other paths return false.
     */
    private boolean confirmSelection() {
        if (occupant == 136) {
            buildDefaultParams(-mapWidth);
            int i = 0;
            // Finds the first negative queueBuildings entry, which is where new orders are
            // appended.
            while (i < GameState.queueBuildings.length && GameState.queueBuildings[i] >= 0) {
                i++;
            }
            int i2 = 0;
            // Each tile type with an order count from 1 to 50 gets its own consecutive queue entry
            // until the queue is full.
            for (byte i3 = 0; i3 < maxTiles && i + i2 < GameState.queueBuildings.length; i3++) {
                if (GameState.orderCounts[i3] > 0 && GameState.orderCounts[i3] <= 50) {
                    GameState.queueBuildings[i + i2] = (byte) (-mapWidth);
                    GameState.queueTypes[i + i2] = (byte) i3;
                    GameState.queueCounts[i + i2] = GameState.orderCounts[i3];
                    i2++;
                }
            }
            // When nothing was ordered, a single entry with count 0 is still added for this
            // building if there is room.
            if (i2 == 0 && i < GameState.queueBuildings.length) {
                GameState.queueBuildings[i] = (byte) (-mapWidth);
                GameState.queueCounts[i] = 0;
            }
        }
        if (occupant != 138) {
            return false;
        }
        // Bits of completedSlots and availableSlots are indexed by the slot number, as in
        // buildRequestParams.
        if ((GameState.server.completedSlots & (1L << actionParam)) != 0L || (GameState.server.availableSlots & (1L << actionParam)) == 0L) {
            return true;
        }
        // Cost is the base cost * 100 / (bonus * percent / 100 + 100) in integer arithmetic. With
        // base 200, side bonus 5 and bonusPercents[5] 40, the divisor is 5 * 40 / 100 + 100 = 102,
        // giving 19600 / 102 = 196.
        if (GameState.config.textShorts[GameState.config.sideIndex][4] < GameState.config.tileOffsets[GameState.config.tileIndex[7] + actionParam] * 100 / (GameState.sideBonuses[GameState.config.sideIndex][4] * GameState.bonusPercents[5] / 100 + 100)) {
            GameState.hintTimers[5] = 0;
            return true;
        }
        GameState.config.textBuffer[(-mapWidth) + 6868] = (byte) actionParam;
        // Row 67 receives 10000 over the same kind of divisor, built with bonusPercents[4]. That
        // is 100 with no bonus and 98 with a divisor of 102, so the value fits in a byte.
        GameState.config.textBuffer[(-mapWidth) + 6767] = (byte) (10000 / (GameState.sideBonuses[GameState.config.sideIndex][4] * GameState.bonusPercents[4] / 100 + 100));
        GameState.config.textBuffer[(-mapWidth) + 6565] = 0;
        // Marking the slot completed makes any later confirmation of it return true at the check
        // above.
        GameState.server.completedSlots |= 1L << actionParam;
        GameState.config.textShorts[GameState.config.sideIndex][4] -= GameState.config.tileOffsets[GameState.config.tileIndex[7] + actionParam] * 100 / (GameState.sideBonuses[GameState.config.sideIndex][4] * GameState.bonusPercents[5] / 100 + 100);
        // Shift binds looser than division, so hangarCount drops by twice the cost: 392 in the
        // example above.
        hangarCount -= GameState.config.tileOffsets[GameState.config.tileIndex[7] + actionParam] * 100 / (GameState.sideBonuses[GameState.config.sideIndex][4] * GameState.bonusPercents[5] / 100 + 100) << 1;
        // updateCursor(10) runs only when modeFlags bit 1 is set, actionMode is -1 and hangarCount
        // no longer matches computeChecksum().
        if ((modeFlags & 2) != 0 && actionMode == -1 && hangarCount != computeChecksum()) {
            updateCursor(10);
        }
        // Appends a three-byte command: 5, the entity number and the slot.
        GameState.commandBuffer[terrainLength++] = (byte) 5;
        GameState.commandBuffer[terrainLength++] = (byte) (-mapWidth);
        GameState.commandBuffer[terrainLength++] = (byte) actionParam;
        return false;
    }

    /**
     * Leaves the current mode. If a mode was saved in rallyY, the method returns to it. Otherwise
     * occupant becomes -1.
     */
    private void endAction() {
        // When row 68 is still negative in mode 138, the highlighted slot is remembered in row 65.
        if (occupant == 138 && GameState.config.textBuffer[(-mapWidth) + 6868] < 0) {
            GameState.config.textBuffer[(-mapWidth) + 6565] = (byte) actionParam;
        }
        if (rallyY >= 0) {
            // Leaving mode 141 back to 136 while not paused resets the cursor to the first entry.
            if (occupant == 141 && rallyY == 136 && !isPaused) {
                actionParam = 0;
            }
            occupant = rallyY;
            if (ArtOfWarGameThread.bonusFlag) {
                actionChanged = true;
            }
            rallyY = -1;
            frameDirty = true;
            isPaused = false;
            GameState.config.pendingKey = -1;
            return;
        }
        // Except from occupant 151, closing clears isPaused. When loadedB is set, nameLength
        // becomes 271, which makes consumePendingInput discard keys.
        if (occupant != 151) {
            if (GameState.config.loadedB) {
                nameLength = 271;
                nameBytesB = 0;
            }
            isPaused = false;
        }
        occupant = -1;
    }

    /**
     * Restores the saved occupant, entity number (from pendingAttacks) and cursor (from
     * levelCount). captureCount is restored from savedCaptureCount only when the mode is 141.
     */
    private void restoreAction() {
        occupant = rallyY;
        if (ArtOfWarGameThread.bonusFlag) {
            actionChanged = true;
        }
        rallyY = -1;
        mapWidth = (short) pendingAttacks;
        actionParam = levelCount;
        isRanged = occupant == 141;
        if (occupant == 141) {
            captureCount = savedCaptureCount;
        }
        if (occupant == 141 || occupant == 138) {
            frameDirty = true;
        }
    }

    /**
     * Keys move a map cursor: depotCount is x and resendLimit is y. Each press moves 2, or 4 when
     * keyRepeat is nonzero. When the cursor comes within 5 of a scroll edge held in bitMask or
     * mineCount, that edge shifts by 20 and moveTimer records the direction.
     */
    private void handleMenuInput() {
        switch (GameState.config.pendingKey) {
            case 1:
            case 3:
                // Keys 1 and 3 give (1 + 1) / 2 = 1 and (3 + 1) / 2 = 2. chatMessage is later used
                // as a divisor of hillCount and riverCount.
                chatMessage = (GameState.config.pendingKey + 1) / 2;
                moveTimer = 4;
                GameState.config.pendingKey = -1;
                return;
            case 2:
            case 14:
                if (resendLimit > 0) {
                    resendLimit = Math.max(resendLimit - (GameState.config.keyRepeat == 0 ? 2 : 4), 0);
                    if (mineCount <= 0 || resendLimit - mineCount >= 5) {
                        return;
                    }
                    mineCount -= 20;
                    moveTimer = 2;
                    return;
                }
                return;
            case 4:
            case 15:
                if (depotCount > 0) {
                    depotCount = Math.max(depotCount - (GameState.config.keyRepeat == 0 ? 2 : 4), 0);
                    if (bitMask <= 0 || depotCount - bitMask >= 5) {
                        return;
                    }
                    bitMask -= 20;
                    moveTimer = 0;
                    return;
                }
                return;
            case 5:
            case 11:
            case 12:
            // Centres the view on the cursor. With map width 30, cellX 2 gives viewX 0, and cellX
            // 28 gives 24 clamped to 22. The board is then shifted by the view change before
            // reachability is recounted.
            case 16: {
                cellX = (byte) depotCount;
                aiPhase = (byte) resendLimit;
                byte oldViewX = GameState.server.viewX;
                byte oldViewY = GameState.server.viewY;
                GameState.server.viewX = (byte) BattleSimulator.clamp(cellX - 4, 0, GameState.server.mapWidth - 8);
                GameState.server.viewY = (byte) BattleSimulator.clamp(aiPhase - GameState.server.viewHeight / 2, 0, GameState.server.mapHeight - GameState.server.viewHeight);
                shiftBoard(GameState.server.viewX - oldViewX, GameState.server.viewY - oldViewY);
                countReachable();
                if (checkByte >= 0) {
                    canPlaceUnit();
                }
            }
            // falls through: selecting a point also closes the map
            case 10:
            case 13:
                moveTimer = 4;
                GameState.config.gameMode = 1;
                isLocked = true;
                GameState.config.pendingKey = -1;
                return;
            case 6:
            case 17:
                // Right movement stops at mapWidth - 1. The scroll edge moves only while it stays
                // below mapWidth - hillCount / chatMessage.
                if (depotCount < GameState.server.mapWidth - 1) {
                    depotCount = Math.min(depotCount + (GameState.config.keyRepeat == 0 ? 2 : 4), GameState.server.mapWidth - 1);
                    if (bitMask < GameState.server.mapWidth - (hillCount / chatMessage) && (bitMask + (hillCount / chatMessage)) - depotCount < 5) {
                        bitMask += 20;
                        moveTimer = 1;
                        return;
                    }
                    return;
                }
                return;
            case 8:
            case 18:
                if (resendLimit < GameState.server.mapHeight - 1) {
                    resendLimit = Math.min(resendLimit + (GameState.config.keyRepeat == 0 ? 2 : 4), GameState.server.mapHeight - 1);
                    if (mineCount < GameState.server.mapHeight - (riverCount / chatMessage) && (mineCount + (riverCount / chatMessage)) - resendLimit < 5) {
                        mineCount += 20;
                        moveTimer = 3;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Only runs when consumePendingInput swallowed nothing. Keys 1, 3, 7 and 9 just clear
     * pendingKey, and keyRepeat values 1 and 2 are ignored entirely.
     */
    private void handleActionInput() {
        if (!consumePendingInput()) {
            // The register prompt is shown at most once. Accepting it runs action 48 and ends
            // handling of this key.
            if (GameState.registerPromptPending && actionId == 1 && !GameState.registerPromptShown) {
                GameState.registerPromptPending = false;
                GameState.registerPromptShown = true;
                if (GameState.config.promptRegister()) {
                    applyAction(48, true);
                    GameState.config.pendingKey = -1;
                    return;
                }
            }
            if (GameState.config.keyRepeat >= 1 && GameState.config.keyRepeat <= 2) {
                return;
            }
            // Table 95 gives each action's start offset, read as unsigned, into table 94. The
            // cursor's entry there is the action code used on confirm.
            int code = (GameState.config.mapData[GameState.config.mapOffsets[94] + ((GameState.config.mapData[GameState.config.mapOffsets[95] + actionId]) & 255) + actionParam]) & 255;
            // forward is 1 only when the next action's start offset is larger than this one's,
            // meaning this action owns at least one table-94 entry.
            int forward = ((GameState.config.mapData[(GameState.config.mapOffsets[95] + actionId) + 1]) & 255) - ((GameState.config.mapData[GameState.config.mapOffsets[95] + actionId]) & 255) > 0 ? 1 : 0;
            int special = ((GameState.config.mapData[GameState.config.mapOffsets[101] + (actionId >> 3)] & (1 << (actionId & 7))) != 0 || actionId == 125) ? 1 : 0;
            // For action 16, list navigation and text entry get the key first, and the switch runs
            // only when both decline it.
            if (actionId != 16 || (!handleListNavigation() && !updateTextEntry())) {
                switch (GameState.config.pendingKey) {
                    case 1:
                        GameState.config.pendingKey = -1;
                        return;
                    case 2:
                    case 14:
                        // Actions 53, 60 and 65 move playerCountA instead. Text-like actions and
                        // 64 scroll. All others move to the previous valid tile and pull the
                        // window start back with it.
                        if (actionId != 53 && actionId != 60 && actionId != 65) {
                            if (special != 0 || actionId == 64) {
                                if (!GameState.text.atTop) {
                                    GameState.text.scrollOffset--;
                                }
                            } else if (actionParam > 0) {
                                int nextTile = nextValidTile(actionParam, -1);
                                if (nextTile >= 0) {
                                    actionParam = nextTile;
                                    if (actionParam < actionSubparam) {
                                        actionSubparam = actionParam;
                                    }
                                    // Setting lossCount to 1 makes the next call swallow one
                                    // event.
                                    lossCount = GameState.config.loadedA ? 1 : 0;
                                }
                            }
                        } else if (!GameState.text.atTop) {
                            playerCountA--;
                        }
                        GameState.hintTimers[12] = 0;
                        return;
                    case 3:
                        GameState.config.pendingKey = -1;
                        return;
                    case 4:
                    case 15:
                        // Action 55 returns an allocated point to the free pool. Any other action
                        // continues to the left/right handling below, shared with keys 6 and 17.
                        if (actionId == 55) {
                            if (GameState.pointAllocation[actionParam] > 0) {
                                GameState.pointAllocation[actionParam] = (byte) (GameState.pointAllocation[actionParam] - 1);
                                GameState.freePoints++;
                                return;
                            }
                            return;
                        }
                        break;
                    case 5:
                    case 11:
                    case 12:
                    case 16:
                        GameState.hintTimers[14] = 0;
                        if (actionId != 53 && actionId != 60 && actionId != 65) {
                            if (special == 0 && actionId != 64) {
                                actionParam = nextValidTile(actionParam, 0);
                            }
                        } else {
                            // For 53, 60 and 65 the cursor is clamped to 0..checksum. Other list
                            // actions snap it to a valid tile through nextValidTile with a zero
                            // step.
                            actionParam = Math.min(Math.max(actionParam, 0), checksum);
                        }
                        if (actionId == 125) {
                            updateState(true);
                            return;
                        }
                        if (actionId == 31) {
                            this.gridSize = 1;
                            showPage(15, -1);
                        }
                        // A true result from processPendingAction ends handling. Otherwise, when
                        // the action has entries, its table-97 byte is tried with applyAction; a
                        // negative byte or a refused action falls to the dispatch below.
                        if (dirty || actionCount >= codeLength || actionId == 97 || actionId == 89 || actionId == 55 || actionId == 31) {
                            if (processPendingAction()) {
                                return;
                            }
                            if (forward != 0 && (GameState.config.mapData[GameState.config.mapOffsets[97] + code] < 0 || !applyAction(GameState.config.mapData[code + GameState.config.mapOffsets[97]], true))) {
                                int nextCode = (GameState.config.mapData[GameState.config.mapOffsets[94] + ((GameState.config.mapData[GameState.config.mapOffsets[95] + actionId]) & 255) + actionParam]) & 255;
                                // Negative table-97 codes choose the handler: -12, -11, -3 and -2
                                // go to handleNetCommand, -10 to -8 go to handleAction, and -7,
                                // -6, -5 and -4 go to handleCommand. Nonnegative codes match no
                                // case.
                                switch (GameState.config.mapData[GameState.config.mapOffsets[97] + nextCode]) {
                                    case -12:
                                    case -11:
                                    case -3:
                                    case -2:
                                        handleNetCommand(nextCode);
                                        break;
                                    case -10:
                                    case -9:
                                    case -8:
                                        handleAction(nextCode);
                                        break;
                                    // -7 and -5 call Config.randomInRange first and then fall
                                    // through to handleCommand.
                                    case -7:
                                    case -5:
                                        Config.randomInRange(lastStrings[2], lastStrings[1]);
                                    case -6:
                                    case -4:
                                        handleCommand(nextCode);
                                        break;
                                }
                            }
                            GameState.config.pendingKey = -1;
                            return;
                        }
                        execute();
                        return;
                    case 6:
                    case 17:
                        break;
                    case 7:
                        GameState.config.pendingKey = -1;
                        return;
                    case 8:
                    case 18:
                        if (actionId != 53 && actionId != 60 && actionId != 65) {
                            if (special != 0 || actionId == 64) {
                                if (!GameState.text.atBottom) {
                                    GameState.text.scrollOffset++;
                                }
                            } else if (actionParam < maxTiles - 1) {
                                int nextTile3 = nextValidTile(actionParam, 1);
                                if (nextTile3 >= 0) {
                                    actionParam = nextTile3;
                                    int steps2 = 0;
                                    while (true) {
                                        // Walks back lobbyCount - 1 valid tiles from the new
                                        // cursor to find the earliest window start that still
                                        // shows it. With lobbyCount 5 and cursor 9 on consecutive
                                        // tiles that is 5, and the start is raised only if it was
                                        // lower.
                                        if (steps2 >= lobbyCount - 1 || nextTile3 < 0) {
                                            break;
                                        }
                                        nextTile3 = nextValidTile(nextTile3, -1);
                                        steps2++;
                                    }
                                    if (nextTile3 > actionSubparam) {
                                        actionSubparam = nextTile3;
                                    }
                                    lossCount = GameState.config.loadedA ? -1 : 0;
                                }
                            }
                        } else if (!GameState.text.atBottom) {
                            playerCountA++;
                        }
                        GameState.hintTimers[13] = 0;
                        return;
                    case 9:
                        GameState.config.pendingKey = -1;
                        return;
                    case 10:
                    case 13:
                        GameState.hintTimers[15] = 0;
                        if (actionId == 125) {
                            updateState(false);
                            return;
                        }
                        // Action 31 sets gridSize 0 on back, but not when mode is 4.
                        if (actionId == 31 && mode != 4) {
                            this.gridSize = 0;
                            showPage(15, -1);
                        }
                        // Back resolves the action when the state is dirty, the count is reached,
                        // the action is one of the listed ids, or its bit in the table-103 bitset
                        // is clear. Otherwise execute() runs.
                        if (dirty || actionCount >= codeLength || actionId == 14 || ((actionId == 89 && isConnectedA) || actionId == 31 || (GameState.config.mapData[GameState.config.mapOffsets[103] + (actionId >> 3)] & (1 << (actionId & 7))) == 0)) {
                            resolveInputAction();
                            GameState.config.pendingKey = -1;
                            return;
                        }
                        execute();
                        return;
                    default:
                        return;
                }
                // left/right: page through lists or adjust values
                if (actionId != 53 && actionId != 60 && actionId != 65) {
                    // Paged list actions turn a page when there is more than one. With checksum 25
                    // and page size 10 there are (25 - 1) / 10 + 1 = 3 pages. Adding pages before
                    // the modulo keeps the result nonnegative: going left from page 0 gives (0 + 3
                    // - 1) % 3 = 2.
                    if (actionId == 19 || actionId == 20 || actionId == 46 || actionId == 79 || actionId == 29 || actionId == 106 || actionId == 107 || actionId == 108 || actionId == 109 || actionId == 110) {
                        if (checksum > GameState.pageSizes[lastLevel]) {
                            int pages = ((checksum - 1) / GameState.pageSizes[lastLevel]) + 1;
                            comboCount = (comboCount + pages + ((GameState.config.pendingKey == 15 || GameState.config.pendingKey == 4) ? -1 : 1)) % pages;
                            applyAction(14, true);
                        }
                        GameState.config.pendingKey = -1;
                        return;
                    } else if (actionId == 64) {
                        // Keys 4 and 15 step by -1 and keys 6 and 17 by +1, wrapping through
                        // maxTiles.
                        cycleIndex = (cycleIndex + maxTiles + ((GameState.config.pendingKey == 15 || GameState.config.pendingKey == 4) ? -1 : 1)) % maxTiles;
                        GameState.config.pendingKey = -1;
                        return;
                    } else if (actionId == 55 && GameState.freePoints > 0 && GameState.baseStats[actionParam + 1] + GameState.pointAllocation[actionParam] < 99) {
                        GameState.pointAllocation[actionParam] = (byte) (GameState.pointAllocation[actionParam] + 1);
                        GameState.freePoints--;
                        return;
                    } else {
                        return;
                    }
                }
                // The cursor wraps modulo checksum, and entries are paged 20 at a time. With
                // checksum 45, moving right from 19 gives 20, page 1, so levelCount and comboCount
                // are updated and action 14 reloads the page.
                actionParam = ((actionParam + checksum) + ((GameState.config.pendingKey == 15 || GameState.config.pendingKey == 4) ? -1 : 1)) % checksum;
                actionChanged = true;
                if (actionParam / 20 != comboCount) {
                    levelCount = actionParam;
                    comboCount = actionParam / 20;
                    applyAction(14, true);
                }
                GameState.config.pendingKey = -1;
            }
        }
    }
}
