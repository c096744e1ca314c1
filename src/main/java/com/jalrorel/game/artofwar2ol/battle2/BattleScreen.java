package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;
import java.lang.reflect.Array;
import java.io.ByteArrayOutputStream;

public final class BattleScreen extends BattleMap {

    public BattleScreen(GameLoop ol) {
        GameData.gameLoop = ol;
        initView();
        
        resetState2();
        
        keyEyeSetting = GameConfig.getBoolean("IGKEYE", false);
        GameData.commandBuffer = new byte[5000];
        dataBuffer = new byte[35000];
        // Every hint timer starts at -1.
        for (int i = 0; i < GameData.hintTimers.length; i++)
            GameData.hintTimers[i] = -1;
        if (GameLoop.soundOn)
            messageId = 13;
        GameData.charGroupOffsets = (new byte[][] {
            {
                0, 11, 23, 28, 33, 38, 43, 48, 53, 58, 
                63, 63
            }, {
                0, 11, 23, 27, 31, 35, 39, 43, 48, 52, 
                57, 57
            }, {
                0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 
                10, 10
            }, {
                0, 1, 6, 13, 20, 27, 34, 41, 50, 57, 
                66, 66
            }
        });
        GameData.keypadChars = (new byte[][] {
            {
                32, 48, -128, -127, -126, -125, -124, -123, -122, -121, -120, 46, 44, 63, 33, 45, 
                40, 41, 58, 59, 43, 42, 49, -32, -31, -30, -29, 50, -28, -27, -26, -25, 
                51, -24, -23, -22, -21, 52, -20, -19, -18, -17, 53, -16, -15, -14, -13, 54, 
                -12, -11, -10, -9, 55, -8, -7, -6, -5, 56, -4, -3, -2, -1, 
                57
            }, {
                32, 48, -128, -127, -126, -125, -124, -123, -122, -121, -120, 46, 44, 63, 33, 45, 
                40, 41, 58, 59, 43, 42, 49, 97, 98, 99, 50, 100, 101, 102, 51, 103, 
                104, 105, 52, 106, 107, 108, 53, 109, 110, 111, 54, 112, 113, 114, 115, 55, 
                116, 117, 118, 56, 119, 120, 121, 122, 57
            }, {
                48, 49, 50, 51, 52, 53, 54, 55, 56, 57
            }, {
                48, 46, 95, 64, 35, 49, 97, 98, 99, 65, 
                66, 67, 50, 100, 101, 102, 68, 69, 70, 51, 
                103, 104, 105, 71, 72, 73, 52, 106, 107, 108, 
                74, 75, 76, 53, 109, 110, 111, 77, 78, 79, 
                54, 112, 113, 114, 115, 80, 81, 82, 83, 55, 
                116, 117, 118, 84, 85, 86, 56, 119, 120, 121, 
                122, 87, 88, 89, 90, 57
            }
        });
        GameData.keypadModes = new byte[] {
            1, 1, 1, -1, 2, 3
        };
        if (!GameLoop.soundOn)
            GameData.optionFlags[0] &= 0xf7ffffff;
        int[] dimensions = new int[] {
            4, 12
        };
        // A 4 x 12 int table, built reflectively and zero-filled.
        GameData.statTable = ((int[][]) Array.newInstance(Integer.TYPE, dimensions));
        GameData.selectedEntry = -1;
        GameData.highlightedEntry = -1;
        GameData.refreshNeeded = true;
        
        // Text input starts empty, never null.
        textInput = "";
    }

    private final void moveCursor(int i) {
        if (mode == 138) {
            // A non-negative byte at 6868 means a slot is already chosen for this object, so the
            // cursor is frozen. A zero step also leaves it where it is.
            if (GameData.gameLoop.bufferBytes[-selectedObject + 6868] >= 0 || i == 0)
                return;
            for (int j = 0; j < Math.abs(i); j++)
                if (buildSlotEntries(cursor, i / Math.abs(i)) >= 0) {
                    cursor = buildSlotEntries(cursor, i / Math.abs(i));
                    redraw = true;
                }

        } else {
            // Other modes use a plain index, clamped to 0..itemCount - 1.
            cursor = BattleEngine.clamp(cursor + i, 0, itemCount - 1);
        }
    }

    private final void scrollView(int i) {
        // Bit test on the per-menu flag table at mapOffsets[101]: menuId >> 3 picks the byte and
        // menuId & 7 picks the bit. For menuId 19 that is byte 2, bit 3. Menus 16 and 125 always
        // take the whole-list branch.
        if ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[101] + (menuId >> 3)] & 1 << (menuId & 7)) == 0 && menuId != 16 && menuId != 125) {
            if (i < 0) {
                // Scrolls up at most -i rows and stops early at the first entry. The cursor
                // follows the new top.
                for (int j = 0; j < -i && findStep(scrollTop, -1) >= 0; j++)
                    cursor = scrollTop = findStep(scrollTop, -1);

            } else
            if (i > 0) {
                // First walks the cursor to the last visible row. It returns without scrolling if
                // the list ends before that row.
                cursor = scrollTop;
                int k = 0;
                do {
                    if (k >= visibleRows - 1)
                        break;
                    if (findStep(cursor, 1) < 0)
                        return;
                    cursor = findStep(cursor, 1);
                    k++;
                } while (true);
                int l = 0;
                do {
                    // Then shifts the top and the cursor together until i rows have moved or no
                    // entry follows.
                    if (l >= i || findStep(cursor, 1) < 0)
                        break;
                    cursor = findStep(cursor, 1);
                    scrollTop = findStep(scrollTop, 1);
                    l++;
                } while (true);
            }
        } else {
            // The offset stays within 0..max(total - visible, 0). With total 10 and visible 4 it
            // is 0..6; a list shorter than the view is pinned to 0.
            GameData.scrollList.offset = BattleEngine.clamp(GameData.scrollList.offset + i, 0, Math.max(GameData.scrollList.total - GameData.scrollList.visible, 0));
            if (menuId == 16)
                showScrollHint = false;
        }
    }

    // Steps from slot i by j to the next free slot of the current side (-1 if none);
    // with j == 0 it returns i if that slot is usable, else the side's first slot.
    static int buildSlotEntries(int i, int j) {
        int k;
        if (j != 0) {
            // Side 0 owns slots 0..23 and side 1 owns 24..47. Each slot is one bit of the 64-bit
            // blockedSlots mask.
            for (k = i + j; k >= (GameData.gameLoop.playerSide == 0 ? 0 : 24) && k < (GameData.gameLoop.playerSide == 0 ? 24 : 48); k += j)
                if ((GameData.battleField.blockedSlots & 1L << k) == 0L)
                    return k;

            k = -1;
        } else
        if (i < (GameData.gameLoop.playerSide == 0 ? 0 : 24) || i >= (GameData.gameLoop.playerSide == 0 ? 24 : 48) || (GameData.battleField.blockedSlots & 1L << i) != 0L)
            k = GameData.gameLoop.playerSide != 0 ? 24 : 0;
        else
            k = i;
        return k;
    }

    private void drawActionTiles(int j, int k, int l, int i1, boolean flag) {
        // The flag is only in effect while the tiles draw and is cleared again on exit.
        eventPending = flag;
        byte byte0 = 7;
        // Bits 0..2 are always allowed. Each of the three bits of bufferBytes[j + 2828] chooses
        // one of two tables (65 or 66), and that table names one more allowed bit.
        for (int j1 = 0; j1 < 3; j1++)
            byte0 |= 1 << GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[(GameData.gameLoop.bufferBytes[j + 2828] >> j1 & 1) + 65] + j1];

        for (int k1 = GameData.gameLoop.textOffsets[8][k]; k1 <= GameData.gameLoop.textOffsets[9][k]; k1++)
            if ((1 << GameData.gameLoop.textRows[13][k1] & byte0) != 0) {
                int word0 = GameData.gameLoop.textOffsets[10][k1];
                byte byte1 = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[64] + GameData.gameLoop.textRows[13][k1]];
                if (byte1 > 0) {
                    // Entries tied to a nonzero byte1 are skipped entirely when this unit's byte
                    // at 2323 is 17.
                    if (GameData.gameLoop.bufferBytes[j + 2323] == 17)
                        continue;
                    // Shifts the image index by the difference between the unit's byte in group
                    // byte1 and its byte in group 0.
                    word0 += GameData.gameLoop.bufferBytes[j + (101 * byte1 + 404)] - GameData.gameLoop.bufferBytes[j + 404];
                }
                if (GameData.gameLoop.textRows[12][k1] == 0) {
                    drawImage(word0, l + GameData.gameLoop.textRows[10][k1], i1 + GameData.gameLoop.textRows[11][k1]);
                } else
                if (GameData.gameLoop.textRows[12][k1] == 1) {
                    drawSpriteGroup(word0, l + GameData.gameLoop.textRows[10][k1], i1 + GameData.gameLoop.textRows[11][k1]);
                } else
                if (GameData.gameLoop.textRows[13][k1] <= 2) {
                    drawValue(word0, l + GameData.gameLoop.textRows[10][k1], i1 + GameData.gameLoop.textRows[11][k1], j + GameData.gameLoop.unitIndexBase, -1);
                } else
                if (GameData.gameLoop.bufferBytes[j + (101 * byte1 + 2525)] <= GameData.gameLoop.textOffsets[6][word0] - GameData.gameLoop.textOffsets[5][word0]) {
                    // Clears this entry's bit once it is drawn, so later entries sharing that bit
                    // are skipped on this pass.
                    byte0 &= (byte) ~(1 << GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[65] + GameData.gameLoop.textRows[13][k1] - 3]);
                    drawValue(word0, l + GameData.gameLoop.textRows[10][k1], i1 + GameData.gameLoop.textRows[11][k1], GameData.gameLoop.bufferBytes[j + (101 * byte1 + 2525)], -1);
                }
            }

        eventPending = false;
    }

    private static void drawSprite(AbstractGraphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h + 0);
    }

    private static void loadResource(String url) {
        boolean flag = false;
        try {
            // A thrown exception counts as a failed check. The pause below runs either way, and
            // the game exits only on success.
            flag = GameConfig.checkUrl(url);
        } catch (Exception e) {
        }
        GameConfig.pause(100L);
        if (flag)
            GameData.gameLoop.exitGame(null);
    }

    private void setFrameDelay(short word0) {
        frameDelay = word0;
        // The pointer position at this moment becomes the anchor, and the tick count restarts from
        // zero.
        anchorX = pointerX;
        anchorY = pointerY;
        anchorTicks = 0;
    }

    private static boolean tryPaintFrame(AbstractGraphics abstractgraphics, Sprite sprite, int i, int j, int k, int l, int i1, int j1, int k1) {
        boolean flag = false;
        try {
            // A failed region draw returns false instead of throwing, so callers can fall back.
            abstractgraphics.drawRegion(sprite, i, j, k, l, 0, i1, j1, k1);
            flag = true;
        } catch (Exception exception) {
        }
        return flag;
    }

    private void beginTargeting() {
        messageId = -1;
        // The unit type comes from a two-level lookup: table 108 + 2 * category gives the row
        // start, and table 107 + 2 * category is indexed by that plus the cursor.
        int byte0 = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[107 + GameData.currentCategory * 2] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[108 + GameData.currentCategory * 2] + GameData.categorySelection[GameData.currentCategory]] + cursor];
        switch (mode) {
        case 136:
            // Mode 136 messages start at 150 and mode 137 at 130. Mode 138 uses 164 + cursor and
            // ignores the looked-up type.
            byte0 += 75 * 2;
            messageId = byte0;
            break;

        case 137:
            byte0 += 65 * 2;
            messageId = byte0;
            break;

        case 138:
            messageId = 82 * 2 + cursor;
            break;
        }
        menuId = -1;
        // The message screen (mode 141) opens only when some id was set. previousMode keeps the
        // mode to return to.
        if (messageId >= 0) {
            messageActive = true;
            previousMode = mode;
            mode = 141;
            savedCursor = -1;
            redraw = true;
        }
    }

    private boolean selectUnit() {
        if (pendingRelease) {
            previousMode = -1;
            clearOrders(-selectedObject);
            // Queues command 7 with the object number. Bit 2 at byte 6060 marks the object as
            // released.
            GameData.commandBuffer[commandLength++] = 7;
            GameData.commandBuffer[commandLength++] = (byte) -selectedObject;
            GameData.gameLoop.bufferBytes[-selectedObject + 6060] = (byte) (GameData.gameLoop.bufferBytes[-selectedObject + 6060] | 4);
        }
        if (mode == 137) {
            selectedUnitType = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[107 + GameData.currentCategory * 2] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[108 + GameData.currentCategory * 2] + GameData.categorySelection[GameData.currentCategory]] + cursor];
            placementType = GameData.battleField.unitTypes[selectedUnitType];
            // Types below 15 are refused once numberTable[side][1] - 7 reaches 50. Message 212 is
            // shown instead, and returning true tells the caller the action was consumed.
            if (placementType < 15 && GameData.gameLoop.numberTable[GameData.gameLoop.playerSide][1] - 7 >= 50) {
                placementType = -1;
                messageActive = true;
                menuId = -1;
                mode = 141;
                messageId = 84 * 2 + 44;
                redraw = true;
                return true;
            }
            GameData.gameLoop.bufferBytes[-selectedObject + 6868] = (byte) cursor;
            placing = true;
            // Keeps the placement footprint inside the 16-column view with a one-tile margin.
            // Types 121 and above count as 1 tile wide. With viewX 10 and width 2, the range is
            // 11..23.
            mapCursorX = (byte) BattleEngine.clamp(mapCursorX, GameData.battleField.viewX + 1, (GameData.battleField.viewX + 16) - (placementType < 121 ? GameData.gameLoop.textRows[18][placementType] : (byte) 1) - 1);
            // Same rule vertically, using viewHeight and the footprint height from row 19.
            mapCursorY = (byte) BattleEngine.clamp(mapCursorY, GameData.battleField.viewY + 1, (GameData.battleField.viewY + GameData.battleField.viewHeight) - (placementType < 121 ? GameData.gameLoop.textRows[19][placementType] : (byte) 1) - 1);
        }
        return false;
    }

    private boolean attackTarget() {
        if (mode == 136) {
            clearOrders(-selectedObject);
            int j;
            // Finds the first free queue entry, marked by a negative owner. Entries are appended
            // from there.
            for (j = 0; j < GameData.queueOwners.length && GameData.queueOwners[j] >= 0; j++);
            byte byte0 = 0;
            int byte1 = 0;
            do {
                if (byte0 >= itemCount || j + byte1 >= GameData.queueOwners.length)
                    break;
                // Only slot counts of 1..50 are queued. Filling stops at itemCount or when the
                // queue is full.
                if (GameData.slotCounts[byte0] > 0 && GameData.slotCounts[byte0] <= 50) {
                    GameData.queueOwners[j + byte1] = (byte) -selectedObject;
                    GameData.queueSlots[j + byte1] = byte0;
                    GameData.queueCounts[j + byte1] = GameData.slotCounts[byte0];
                    byte1++;
                }
                byte0++;
            } while (true);
            // When nothing was queued, one entry with count 0 is still written for this owner.
            if (byte1 == 0) {
                GameData.queueOwners[j] = (byte) -selectedObject;
                GameData.queueCounts[j] = 0;
            }
        }
        if (mode == 138) {
            // A slot that is already used, or not available, rejects the order.
            if ((GameData.battleField.usedSlots & 1L << cursor) != 0L || (GameData.battleField.availableSlots & 1L << cursor) == 0L) {
                return true;
            }
            // Cost = base * 100 / (level * rate / 100 + 100), in integer math. With base 200,
            // level 2 and rate 50: 100 / 100 = 1, so 20000 / 101 = 198.
            if (GameData.gameLoop.numberTable[GameData.gameLoop.playerSide][4] < (GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[7] + cursor] * 100) / ((GameData.upgradeLevels[GameData.gameLoop.playerSide][4] * GameData.upgradeRates[5]) / 100 + 100)) {
                // Not enough gold restarts hint timer 5 and refuses the order.
                GameData.hintTimers[5] = 0;
                return true;
            }
            GameData.gameLoop.bufferBytes[-selectedObject + 6868] = (byte) cursor;
            // Time factor is 10000 / (level * rate[4] / 100 + 100), which is 100 at level 0. The
            // cast keeps only the low 8 bits.
            GameData.gameLoop.bufferBytes[-selectedObject + 6767] = (byte) (10000 / ((GameData.upgradeLevels[GameData.gameLoop.playerSide][4] * GameData.upgradeRates[4]) / 100 + 100));
            GameData.gameLoop.bufferBytes[-selectedObject + 6565] = 0;
            GameData.battleField.usedSlots |= 1L << cursor;
            GameData.gameLoop.numberTable[GameData.gameLoop.playerSide][4] -= (GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[7] + cursor] * 100) / ((GameData.upgradeLevels[GameData.gameLoop.playerSide][4] * GameData.upgradeRates[5]) / 100 + 100);
            // displayedGold is kept at twice the real scale, so the same cost is subtracted
            // shifted left by one.
            displayedGold -= ((GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[7] + cursor] * 100) / ((GameData.upgradeLevels[GameData.gameLoop.playerSide][4] * GameData.upgradeRates[5]) / 100 + 100)) << 1;
            // The effect fires only with option bit 1 set, outside the tutorial, while the shown
            // value still differs from the real gold.
            if ((optionMask & 2) != 0 && tutorialStep == -1 && displayedGold != checksum())
                saveCamera(10);
            // Command 5 carries the object number and the chosen slot.
            GameData.commandBuffer[commandLength++] = 5;
            GameData.commandBuffer[commandLength++] = (byte) -selectedObject;
            GameData.commandBuffer[commandLength++] = (byte) cursor;
        }
        return false;
    }

    private void endAction() {
        // Leaving mode 138 without a chosen slot remembers the cursor position at byte 6565.
        if (mode == 138 && GameData.gameLoop.bufferBytes[-selectedObject + 6868] < 0)
            GameData.gameLoop.bufferBytes[-selectedObject + 6565] = (byte) cursor;
        if (previousMode >= 0) {
            // Coming back to mode 136 from a message resets the list cursor, unless a release is
            // pending.
            if (mode == 141 && previousMode == 136 && !pendingRelease)
                cursor = 0;
            mode = previousMode;
            if (GameLoop.hasB01)
                needsLayout = true;
            previousMode = -1;
            redraw = true;
            pendingRelease = false;
            GameData.gameLoop.menuCode = -1;
        } else {
            // Mode 151 exits without starting the transition and keeps pendingRelease as it was.
            if (mode != 151) {
                if (GameData.gameLoop.soundEnabled) {
                    transitionTimer = 0x10f;
                    transitionFrame = 0;
                }
                pendingRelease = false;
            }
            mode = -1;
        }
    }

    private void restoreState() {
        mode = previousMode;
        if (GameLoop.hasB01)
            needsLayout = true;
        previousMode = -1;
        selectedObject = (short) savedObject;
        cursor = savedCursor;
        // The message screen is active exactly when the restored mode is 141.
        messageActive = mode == 141;
        if (mode == 141)
            messageId = savedMessageId;
        if (mode == 141 || mode == 138)
            redraw = true;
    }

    private void handleKeyInput() {
        switch (GameData.gameLoop.menuCode) {
        case 1:
        case 3:
            // menuCode 1 gives zoom 1 and menuCode 3 gives zoom 2.
            zoom = (GameData.gameLoop.menuCode + 1) / 2;
            scrollDirection = 4;
            GameData.gameLoop.menuCode = -1;
            break;
        case 5:
        case 11:
        case 12:
        case 16:
            mapCursorX = (byte) miniCursorX;
            mapCursorY = (byte) miniCursorY;
            byte byte0 = GameData.battleField.viewX;
            byte byte1 = GameData.battleField.viewY;
            // Centres the 16-column view on the cursor, clamped so it never passes the map edges.
            GameData.battleField.viewX = (byte) BattleEngine.clamp(mapCursorX - 8, 0, GameData.battleField.width - 16);
            GameData.battleField.viewY = (byte) BattleEngine.clamp(mapCursorY - GameData.battleField.viewHeight / 2, 0, GameData.battleField.height - GameData.battleField.viewHeight);
            // Scrolls by the actual change in view position after clamping, not by the cursor
            // move.
            scrollBy(GameData.battleField.viewX - byte0, GameData.battleField.viewY - byte1);
            updateView();
            if (placementType >= 0)
                checkPlacementArea();
            // falls through: jumping to a point also closes the minimap

        case 10:
        case 13:
            scrollDirection = 4;
            GameData.gameLoop.stateCode = 1;
            miniMapClosed = true;
            GameData.gameLoop.menuCode = -1;
            break;
        case 2:
        case 14:
            if (miniCursorY > 0) {
                // The step is 2 tiles normally and 4 when pendingCount is nonzero. The minimap
                // view pages by 20 when the cursor gets within 5 of its edge.
                miniCursorY = Math.max(miniCursorY - (GameData.gameLoop.pendingCount == 0 ? 2 : 4), 0);
                if (miniViewY > 0 && miniCursorY - miniViewY < 5) {
                    miniViewY -= 20;
                    scrollDirection = 2;
                }
            }
            break;
        case 4:
        case 15:
            if (miniCursorX > 0) {
                miniCursorX = Math.max(miniCursorX - (GameData.gameLoop.pendingCount == 0 ? 2 : 4), 0);
                if (miniViewX > 0 && miniCursorX - miniViewX < 5) {
                    miniViewX -= 20;
                    scrollDirection = 0;
                }
            }
            break;
        case 6:
        case 17:
            if (miniCursorX < GameData.battleField.width - 1) {
                miniCursorX = Math.min(miniCursorX + (GameData.gameLoop.pendingCount == 0 ? 2 : 4), GameData.battleField.width - 1);
                // Paging right is allowed only while the view has not reached width - viewWidth /
                // zoom.
                if (miniViewX < GameData.battleField.width - viewWidth / zoom && miniViewX + viewWidth / zoom - miniCursorX < 5) {
                    miniViewX += 20;
                    scrollDirection = 1;
                }
            }
            break;
        case 8:
        case 18:
            if (miniCursorY < GameData.battleField.height - 1) {
                miniCursorY = Math.min(miniCursorY + (GameData.gameLoop.pendingCount == 0 ? 2 : 4), GameData.battleField.height - 1);
                if (miniViewY < GameData.battleField.height - viewHeight / zoom && miniViewY + viewHeight / zoom - miniCursorY < 5) {
                    miniViewY += 20;
                    scrollDirection = 3;
                }
            }
            break;
        }
    }

    private void handleMenuInput() {
        if (skipInput()) {
            return;
        }
        if (GameData.exitPromptPending && menuId == 1 && !GameData.exitPromptShown) {
            GameData.exitPromptPending = false;
            GameData.exitPromptShown = true;
            if (GameData.gameLoop.showExitDialog()) {
                handleAction(48, true);
                GameData.gameLoop.menuCode = -1;
                return;
            }
        }
        // pendingCount 1 or 2 blocks all menu input.
        if (GameData.gameLoop.pendingCount >= 1 && GameData.gameLoop.pendingCount <= 2) {
            return;
        }
        // j is the entry for the cursor: the menu's start offset in table 95 plus the cursor,
        // looked up in table 94.
        int j = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + menuId] & 0xff) + cursor] & 0xff;
        // A menu has entries when the next menu's start offset is greater than its own.
        boolean flag = (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + menuId + 1] & 0xff) - (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + menuId] & 0xff) > 0;
        // true for menus that scroll as a whole list instead of moving a cursor
        boolean flag1 = (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[101] + (menuId >> 3)] & 1 << (menuId & 7)) != 0 || menuId == 125;
        if (menuId == 16 && (handleScroll() || handleTextEntry())) {
            return;
        }
        switch (GameData.gameLoop.menuCode) {
        case 1:
            GameData.gameLoop.menuCode = -1;
            break;

        case 3:
            GameData.gameLoop.menuCode = -1;
            break;

        case 7:
            GameData.gameLoop.menuCode = -1;
            break;

        case 9:
            GameData.gameLoop.menuCode = -1;
            break;

        case 5:
        case 11:
        case 12:
        case 16:
            GameData.hintTimers[14] = 0;
            if (menuId == 53 || menuId == 60 || menuId == 65)
                cursor = Math.min(Math.max(cursor, 0), entryCount);
            else
            if (!flag1 && menuId != 64)
                cursor = findStep(cursor, 0);
            if (menuId == 125) {
                onSoftKey(true);
                break;
            }
            if (menuId == 31) {
                toggleValue = 1;
                setSelection(15, -1);
            }
            // Without the full version, only these menus accept a selection once the use limit is
            // not yet reached.
            if (fullVersion || usedCount >= maxCount || menuId == 97 || menuId == 89 || menuId == 55 || menuId == 31) {
                if (!processCommand()) {
                    // A negative target is an action code. A menu that fails to open also falls
                    // back to the action switch.
                    if(flag && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[97] + j] < 0 || !handleAction(GameData.gameLoop.mapData[j + GameData.gameLoop.mapOffsets[97]], true))) {
                    	j = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + menuId] & 0xff) + cursor] & 0xff;
                    	switch (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[97] + j])
                    	{
                    	case -12: 
                    	case -11: 
                    	case -3: 
                    	case -2: 
                    		handleNetworkAction(j);
                    		break;
                    	case -10: 
                    	case -9: 
                    	case -8: 
                    		openSubmenu(j);
                    		break;
                    	case -7: 
                    	case -5: 
                            // The random draw's result is discarded.
                            GameConfig.randomInt(feedbackParams[2], feedbackParams[1]);
                    		runMenuAction(j);
                    		break;
                    	case -6: 
                    	case -4: 
                    		runMenuAction(j);
                    		break;
                    	}
                    }
                    GameData.gameLoop.menuCode = -1;
                }
            } else
            {
                showLimitNotice();
            }
            break;

        case 2:
        case 14:
            if (menuId == 53 || menuId == 60 || menuId == 65) {
                if (!GameData.scrollList.atStart)
                    pageScroll--;
            } else
            if (flag1 || menuId == 64) {
                if (!GameData.scrollList.atStart)
                    GameData.scrollList.offset--;
            } else
            if (cursor > 0) {
                int k = findStep(cursor, -1);
                if (k >= 0) {
                    cursor = k;
                    if (cursor < scrollTop)
                        scrollTop = cursor;
                    keyRepeat = GameData.gameLoop.inputEnabled ? 1 : 0;
                }
            }
            GameData.hintTimers[12] = 0;
            break;

        case 8:
        case 18:
            if (menuId == 53 || menuId == 60 || menuId == 65) {
                if (!GameData.scrollList.atEnd)
                    pageScroll++;
            } else
            if (flag1 || menuId == 64) {
                if (!GameData.scrollList.atEnd)
                    GameData.scrollList.offset++;
            } else
            if (cursor < itemCount - 1) {
                int l = findStep(cursor, 1);
                if (l >= 0) {
                    cursor = l;
                    int i1 = 0;
                    do {
                        if (i1 >= visibleRows - 1 || l < 0)
                            break;
                        l = findStep(l, -1);
                        i1++;
                    } while (true);
                    if (l > scrollTop)
                        scrollTop = l;
                    keyRepeat = GameData.gameLoop.inputEnabled ? -1 : 0;
                }
            }
            GameData.hintTimers[13] = 0;
            break;

        case 4:
        case 15:
            if (menuId == 55) {
                if (GameData.pendingPoints[cursor] > 0) {
                    GameData.pendingPoints[cursor]--;
                    GameData.freePoints++;
                }
                break;
            }
            // falls through: left and right share the paging logic below

        case 6:
        case 17:
            if (menuId == 19 || menuId == 20 || menuId == 46 || menuId == 79 || menuId == 29 || menuId == 106 || menuId == 107 || menuId == 108 || menuId == 109 || menuId == 110) {
                if (entryCount > GameData.pageSizes[pageType]) {
                    // Page count is rounded up: 25 entries with 10 per page gives 3 pages. Adding
                    // i1 before the modulo keeps a step back from page 0 at 2, not -1.
                    int i1 = (entryCount - 1) / GameData.pageSizes[pageType] + 1;
                    page = (page + i1 + (GameData.gameLoop.menuCode == 4 || GameData.gameLoop.menuCode == 15 ? -1 : 1)) % i1;
                    handleAction(14, true);
                }
                GameData.gameLoop.menuCode = -1;
            } else
            if (menuId == 53 || menuId == 60 || menuId == 65) {
                // Wraps in both directions. The page is 20 entries, and crossing a page boundary
                // reopens menu 14 at the new page.
                cursor = (cursor + entryCount + (GameData.gameLoop.menuCode == 4 || GameData.gameLoop.menuCode == 15 ? -1 : 1)) % entryCount;
                needsLayout = true;
                if (cursor / 20 != page) {
                    savedCursor = cursor;
                    page = cursor / 20;
                    handleAction(14, true);
                }
                GameData.gameLoop.menuCode = -1;
            } else
            if (menuId == 64) {
                selection = (selection + itemCount + (GameData.gameLoop.menuCode == 4 || GameData.gameLoop.menuCode == 15 ? -1 : 1)) % itemCount;
                GameData.gameLoop.menuCode = -1;
            } else
            if (menuId == 55 && GameData.freePoints > 0 && GameData.baseStats[cursor + 1] + GameData.pendingPoints[cursor] < 99) {
                GameData.pendingPoints[cursor]++;
                GameData.freePoints--;
            }
            break;

        case 10:
        case 13:
            GameData.hintTimers[15] = 0;
            if (menuId == 125) {
                onSoftKey(false);
                break;
            }
            if (menuId == 31 && viewMode != 4) {
                toggleValue = 0;
                setSelection(15, -1);
            }
            // Without the full version, going back from flagged menus (table 103) shows the limit
            // notice instead.
            if (!fullVersion && usedCount < maxCount && menuId != 14 && (menuId != 89 || !altAction) && menuId != 31 && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[103] + (menuId >> 3)] & 1 << (menuId & 7)) != 0) {
                showLimitNotice();
                break;
            }
            updateMenuState();
            GameData.gameLoop.menuCode = -1;
            break;
        }
    }

    // Swallows the key while a repeat delay or a transition is still running.
    private boolean skipInput() {
        boolean flag;
        // A pending repeat swallows exactly one key and then clears.
        if (keyRepeat != 0) {
            keyRepeat = 0;
            flag = true;
        } else
        if (transitionTimer >= 0) {
            GameData.gameLoop.menuCode = -1;
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    // ---- from BattleScreen.2.java ----


    /**
     * Step added to a slider value on each repeated key press; computeStep sets it from the
     * key-repeat level.
     */
    int counter;

    int animFrame;

    private boolean processCommand() {
        // Drag state 0 shows a hint screen and stops here. Other drag states continue into the
        // checks below.
        if (currentAction == 8) {
            dragState = actionArg;
            if (dragState == 0) {
                enterScreen(null, ScrollableText.getHint(9), 64, true, false, 0, false, true);
                return true;
            }
        }
        if (currentAction == 13 && computeChecksum() <= 0) {
            GameData.controller.exitGame(null);
            GameData.controller.menuCode = -1;
            return true;
        } else if (currentAction == 15 || currentAction == 87 || currentAction == 31) {
            handleAction(nextState == 0 ? mapScrollX : lastState, false);
            actionArg = nextState == 0 ? mapScrollY : lastPhase;
            GameData.controller.menuCode = -1;
            return true;
        } else if (currentAction == 22 || currentAction == 120) {
            setupChoice1 = actionArg;
            handleAction(currentAction == 22 ? 23 : 14, true);
            GameData.controller.menuCode = -1;
            return true;
        } else if (currentAction == 23)
            setupChoice2 = actionArg;
        if (currentAction == 24)
            setupChoice3 = actionArg;
        if (currentAction == 25)
            setupChoice4 = actionArg;
        if (currentAction == 26) {
            setupChoice5 = actionArg;
            handleAction(27, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 27) {
            setupChoice6 = actionArg;
            handleAction(28, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 29) {
            if (actionCount > 0) {
                selectedEntry = actionArg;
                // Entries owned by someone other than the current selection go to screen 93;
                // entries owned by the current selection go to screen 33.
                handleAction(GameData.ownerTable[0][selectedEntry] != computeChecksum() ? 93 : 33, true);
            }
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 79) {
            if (actionCount > 0) {
                selectedEntry = actionArg;
                handleAction(85, true);
            }
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 19 || currentAction == 46) {
            // On action 46 in secondary mode, choosing the current selection's own player does
            // nothing.
            if (currentAction != 46 || !GameData.secondaryMode || GameData.playerIds[actionArg] != computeChecksum()) {
                savedState = currentAction;
                progressLevel = actionArg;
                savedArg1 = argSecondary;
                selectedIndex = actionArg;
                targetValue = GameData.playerIds[selectedIndex];
                handleAction(currentAction == 46 && GameData.secondaryMode ? 80 : 43, true);
            }
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 106 || currentAction == 107 || currentAction == 20) {
            if (currentAction != 106 || GameData.playerIds[actionArg] != computeChecksum()) {
                savedState = currentAction;
                progressLevel = actionArg;
                savedArg1 = argSecondary;
                if (currentAction == 106) {
                    selectedIndex = actionArg;
                    targetValue = GameData.playerIds[selectedIndex];
                    handleAction(111, true);
                } else {
                    GameData.chosenIndex = actionArg;
                    targetPlayer = GameData.playerIds[actionArg];
                    handleAction(44, true);
                }
            }
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 109 || currentAction == 110) {
            selectedIndex = GameData.playerIds[actionArg];
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            handleAction(14, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 53) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            handleAction(81, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 81)
            targetValue = GameData.optionValues[actionArg];
        if (currentAction == 60) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            handleAction(62, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 65) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            GameData.difficultyLevel = actionArg;
            handleAction(66, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 82 || currentAction == 83 || currentAction == 84) {
            switch (currentAction) {
            case 82:
                // Turns a 5-column list index into a 10-wide grid code. For example, index 7 gives
                // 1 * 10 + 2 = 12.
                positionSetting = (actionArg / 5) * 10 + actionArg % 5;
                nameEntered = false;
                break;
            case 83:
                secondSetting = actionArg;
                break;
            case 84:
                thirdSetting = actionArg;
                break;
            }
            // Restores the screen that opened the picker, then goes to state 14.
            saveProfile();
            selectionCounter = 0;
            currentAction = savedState;
            progressLevel = 0;
            handleAction(14, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 55) {
            handleAction(GameData.battleFlag != 0 ? 56 : 14, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 88) {
            selectedIndex = actionArg;
            handleAction(14, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 34) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            mode = 4;
            if (isAvailable(GameConfig.feature))
                handleAction(35, true);
            else
                enterScreen(null, ScrollableText.getHint(2), currentAction, false, true, 0, false, false);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 49) {
            mode = returnMode;
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 123) {
            selectedIndex = actionArg;
            handleAction(14, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        if (currentAction == 95) {
            slotIndex = actionArg;
            handleAction(14, true);
            GameData.controller.menuCode = -1;
            return true;
        }
        // Enabling sound also starts playback immediately. The method still returns false.
        if (GameLoop.soundOn && currentAction == 7) {
            SoundPlayer.enabled = true;
            GameData.controller.startSound(true);
        }
        return false;
    }

    private void updateMenuState() {
        if (currentAction == 14) {
            // State 14 refreshes the grid. Grid state 38 returns to screen 1, and loading goes to
            // screen 38.
            GameData.pendingState = GameData.idleSince;
            GameData.gridCol.refresh();
            if (GameData.gridCol.state == 38) {
                menuOption = 0;
                GameData.controller.dirty = false;
                GameData.controller.loading = false;
                handleAction(1, true);
                return;
            }
            if (GameData.controller.loading) {
                handleAction(38, true);
                return;
            }
        }
        if (currentAction == 79 && hasExtraOption) {
            pendingAction = 102;
            previousArg = 8;
        }
        if (currentAction == 88 && GameData.controller.loading) {
            pendingAction = 38;
            previousArg = 4;
        }
        if (currentAction == 44 || currentAction == 112) {
            if (GameData.canAct) {
                pendingAction = 1;
                previousArg = 14;
            } else {
                // When acting is not allowed, the earlier selection count is restored.
                selectionCounter = savedCounter;
            }
        }
        if (currentAction == 89) {
            if (hasExtra)
                GameData.controller.exitGame(null);
            else {
                handleAction(mapScrollX, false);
                actionArg = mapScrollY;
            }
        } else if (currentAction == 31 || currentAction == 87 || currentAction == 63) {
            handleAction(mapScrollX, false);
            actionArg = mapScrollY;
        } else if (currentAction == 19 && forcedChoice) {
            handleAction(17, false);
            actionArg = 7;
        } else if (currentAction == 19 && modeCode == 2) {
            handleAction(17, false);
            actionArg = 6;
        } else if (GameData.controller.mapData[GameData.controller.mapOffsets[99] + currentAction] == -5) {
            if (currentAction == 94 || currentAction == 96) {
                handleAction(returnScreen, false);
                actionArg = returnArg;
            } else if (savedState < 0) {
                moveDir = (short) progressLevel;
                if (GameLoop.animateMenus)
                    stateChanged = true;
                GameData.controller.stateCode = 1;
                fadeMode = 4;
            } else {
                handleAction(savedState, false);
                actionArg = progressLevel;
                argSecondary = savedArg1;
            }
        } else if (currentAction != 0 && currentAction != 8 && GameData.controller.mapData[GameData.controller.mapOffsets[99] + currentAction] >= 0 && pendingAction >= 0)
            handleAction(pendingAction, false);
        else if (GameData.controller.mapData[GameData.controller.mapOffsets[99] + currentAction] == -2) {
            // A queued slot takes priority over leaving the screen. It is consumed once, and state
            // 90 is opened instead.
            if (queuedSlot >= 0) {
                queuedKind = queuedSlot;
                queuedSlot = -1;
                currentAction = -1;
                handleAction(90, true);
                attackQueued = true;
            } else {
                // Icon indices from 130 up restore the saved arguments before leaving state 2.
                if (currentAction == 2 && iconIndex >= 130) {
                    actionArg = progressLevel;
                    argSecondary = savedArg1;
                }
                if (GameData.controller.soundEnabled && (currentAction != 2 || iconIndex < 130)) {
                    angle = 271;
                    facing = 0;
                } else {
                    GameData.controller.stateCode = 1;
                    fadeMode = 4;
                    if (restoreSlot >= 0)
                        restoreState();
                }
                queuedKind = -1;
                queuedValue = 0;
                attackQueued = true;
            }
        } else if (GameData.controller.mapData[GameData.controller.mapOffsets[99] + currentAction] >= 0) {
            if (currentAction == 0 || currentAction == 8)
                previousArg = -1;
            handleAction(GameData.controller.mapData[GameData.controller.mapOffsets[99] + currentAction], false);
        }
    }

    private static void resetSelection() {
        GameData.gridStartRow.draw((AbstractGraphics) null, 0);
    }

    // Scroll step grows the longer the key is held.
    private int nextStepSize() {
        counter++;
        // Counts held-key repeats: returns 1 for the first four calls, 2 for calls five to eight,
        // and 3 from the ninth on. The counter is never reset here, so the step stays at 3 once
        // reached.
        return counter > 4 ? counter > 8 ? 3 : 2 : 1;
    }

    private boolean handleScroll() {
        boolean handled;
        if (debugMode) {
            handled = false;
        } else {
            // A submit that was queued by another path is turned into menu code 16 and routed
            // through the confirm branch below.
            if (submitPending) {
                GameData.controller.menuCode = 16;
                actionPending = true;
            }
            switch (GameData.controller.menuCode) {
            case 12:
                if (!enabled) {
                    debugMode = true;
                    return false;
                }
                break;

            case 14:
                if (actionPending) {
                    actionPending = false;
                } else if (GameData.attackSlot > 0 && (GameData.attackX > 0 || GameData.gridStartRow.cooldown > 0)) {
                    if (!isInRange(GameData.attackX - 1, false)) {
                        int step = nextStepSize();
                        GameData.gridStartRow.cooldown = Math.max(GameData.gridStartRow.cooldown - step, 0);
                        resetSelection();
                        if (isInRange(GameData.attackX - 1, false))
                            GameData.attackX--;
                    } else
                        GameData.attackX--;
                }
                return true;

            case 15:
            case 17:
                if (!actionPending) {
                    if ((GameData.bitPhase != 2 || GameData.lockedCount > 0) && GameData.bitPhase != 10)
                        actionPending = true;
                    return true;
                }
                // falls through
            default:
                return false;

            case 16:
                break;

            case 18:
                if (actionPending)
                    actionPending = false;
                else if (GameData.attackSlot > 0 && (GameData.attackX < GameData.attackSlot - 1 || GameData.gridStartRow.cooldown + GameData.gridStartRow.visibleCount < GameData.gridStartRow.totalCount)) {
                    if (!isInRange(GameData.attackX + 1, false)) {
                        int step = nextStepSize();
                        // The scroll offset is capped at totalCount - visibleCount so that the
                        // last page stays full.
                        GameData.gridStartRow.cooldown = Math.min(step + GameData.gridStartRow.cooldown, GameData.gridStartRow.totalCount - GameData.gridStartRow.visibleCount);
                        resetSelection();
                        if (isInRange(GameData.attackX + 1, false))
                            GameData.attackX++;
                    } else
                        GameData.attackX++;
                }
                return true;
            }
            if (actionPending) {
                if (!enabled && !submitPending)
                    return true;
                submitPending = false;
                // Submits only if text exists beyond the locked prefix. In phase 2 the entered
                // text becomes the new locked prefix instead of being cleared.
                if (GameData.listOffset > GameData.rangeStart) {
                    beginGame();
                    if (GameData.bitPhase != 2) {
                        GameData.rangeStart = 0;
                        GameData.listCursor = 0;
                        GameData.listOffset = 0;
                        GameData.lastOption = 0;
                        GameData.lockedCount = 0;
                    } else {
                        GameData.listOffset = GameData.listCursor = GameData.rangeStart;
                    }
                }
            } else if (GameData.attackSlot > 0) {
                // routeKind is 0 when the route owner is not the current selection. Otherwise it
                // is 2 when the second row entry is 0 or less, and 1 when it is positive. Only
                // kinds 0 and 1 open the route screen.
                GameData.routeKind = GameData.routeTable[0][GameData.attackX] == computeChecksum() ? GameData.routeTable[1][GameData.attackX] <= 0 ? 2 : 1 : 0;
                if (GameData.routeKind < 2) {
                    selectedIndex = -1;
                    savedState = 16;
                    progressLevel = actionArg;
                    savedArg1 = argSecondary;
                    targetValue = GameData.routeTable[GameData.routeKind][GameData.attackX];
                    handleAction(18, true);
                }
            }
            handled = true;
        }
        return handled;
    }

    private boolean handleTextEntry() {
        boolean handled;
        if (GameData.controller.menuCode == 11) {
            // switch to the next available character set
            if (enabled && animFrame != 5 && currentAction != 122)
                do
                    animFrame = (animFrame + 1) % 5;
                while (GameData.charsetIds[animFrame] < 0);
            GameData.savedArg2 = -1;
            GameData.lastTime = 0L;
            GameData.controller.menuCode = -1;
            handled = true;
        } else {
            if (debugMode) {
                debugMode = false;
                GameData.controller.menuCode = 10;
            }
            switch (GameData.controller.menuCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                // keypad digit: insert a character or cycle through the key's characters
                if (!enabled)
                    return true;
                byte charset = GameData.charsetIds[animFrame];
                // Each key's characters span keyRanges[charset][key] up to, but not including,
                // keyRanges[charset][key + 1]. A key with an empty span in this charset is not
                // consumed here.
                if (GameData.keyRanges[charset][GameData.controller.menuCode - 0 + 1] - GameData.keyRanges[charset][GameData.controller.menuCode - 0] <= 0)
                    return false;
                if (currentAction == 16 && (GameData.bitPhase == 2 && GameData.lockedCount <= 0 || GameData.bitPhase == 10)) {
                    GameData.controller.menuCode = -1;
                    return true;
                }
                actionPending = true;
                // Pressing a different key inserts a new character. Pressing the same key again
                // cycles the last inserted character through that key's span.
                if (GameData.savedArg2 != GameData.controller.menuCode - 0) {
                    // The buffer holds at most 25 characters while loading, otherwise the full
                    // textBuffer length. Past that limit, new characters are dropped silently.
                    if (GameData.listOffset < (GameData.controller.loading ? 25 : GameData.textBuffer.length)) {
                        GameData.savedArg2 = (byte) (GameData.controller.menuCode - 0);
                        GameData.savedArg3 = 0;
                        // Shifts the tail one slot right to open a gap at the cursor. The loop
                        // runs from the end backwards so that no character is overwritten before
                        // it is moved.
                        for (int pos = GameData.listOffset; pos > GameData.listCursor; pos--)
                            GameData.textBuffer[pos] = GameData.textBuffer[pos - 1];

                        GameData.textBuffer[GameData.listCursor] = GameData.keyChars[charset][GameData.keyRanges[charset][GameData.savedArg2]];
                        // Charset index 2 always capitalises. Charset 0 capitalises only at the
                        // start of the text or after a sentence end. Subtracting 32 turns a
                        // single-byte lowercase letter into its uppercase form.
                        if ((animFrame == 2 || animFrame == 0 && (GameData.listCursor <= 0 || GameLoop.isSentenceEnd(0))) && GameLoop.isLowerLetter(0))
                            GameData.textBuffer[GameData.listCursor] -= 32;
                        GameData.listCursor++;
                        GameData.listOffset++;
                    }
                } else {
                    // Wraps within the key's span. For example, a key with 4 characters cycles the
                    // offset 0, 1, 2, 3, 0.
                    GameData.savedArg3 = (byte) ((GameData.savedArg3 + 1) % (GameData.keyRanges[charset][GameData.savedArg2 + 1] - GameData.keyRanges[charset][GameData.savedArg2]));
                    GameData.textBuffer[GameData.listCursor - 1] = GameData.keyChars[charset][GameData.keyRanges[charset][GameData.savedArg2] + GameData.savedArg3];
                    if ((animFrame == 2 || animFrame == 0 && (GameData.listCursor - 1 <= 0 || GameLoop.isSentenceEnd(-1))) && GameLoop.isLowerLetter(0))
                        GameData.textBuffer[GameData.listCursor - 1] -= 32;
                }
                // Records when the key was pressed so that a timeout can end the multi-tap cycle.
                // Charset 2 gets 0, so no timeout is armed for it.
                GameData.lastTime = charset != 2 ? System.currentTimeMillis() : 0L;
                GameData.controller.menuCode = -1;
                return true;
            }

            case 10: {
                if (currentAction == 16 && (GameData.bitPhase == 2 && GameData.lockedCount <= 0 || GameData.bitPhase == 10)) {
                    GameData.controller.menuCode = -1;
                    return true;
                }
                actionPending = true;
                String text = "";
                // Only the characters after rangeStart are passed to the dialog; the locked prefix
                // is left out.
                for (int i = GameData.rangeStart; i < GameData.listOffset; i++) {
                    // Masks the signed byte to 0..255. Bytes from 192 upward are shifted by 848,
                    // which maps them onto the Unicode Cyrillic block starting at U+0410. For
                    // example, 192 becomes 1040.
                    int j = GameData.textBuffer[i] & 0xff;
                    if (j >= 192)
                        j += 848;
                    text += (char) j;
                }

                String title = ScrollableText.getHint(5);
                if (currentAction != 16) {
                    try {
                        title = ScrollableText.getTitle(getFrameIndex());
                    } catch (Exception ex) {}
                }
                showInputDialog(title, text);
                // Returns false so that the caller's fallback handling still runs after the dialog
                // has been opened.
                return false;
            }

            case 13:
            case 19:
                if (!enabled)
                    return false;
                // A pendingCount of 1 or 2 swallows the delete key without changing anything. A
                // pendingCount above 2 clears the whole entry instead.
                if (GameData.controller.pendingCount >= 1 && GameData.controller.pendingCount <= 2)
                    return true;
                GameData.lastTime = 0L;
                GameData.savedArg2 = -1;
                if (GameData.controller.pendingCount > 2) {
                    GameData.listOffset = 0;
                    GameData.listCursor = 0;
                    GameData.rangeStart = 0;
                    GameData.lockedCount = 0;
                    actionPending = GameData.bitPhase != 2;
                    GameData.controller.menuCode = -1;
                    return true;
                }
                // Deletes the character before the cursor by shifting the tail one slot left. The
                // locked prefix before rangeStart is never touched.
                if (GameData.listOffset > GameData.rangeStart && GameData.listCursor > GameData.rangeStart) {
                    for (int k = GameData.listCursor; k < GameData.listOffset; k++)
                        GameData.textBuffer[k - 1] = GameData.textBuffer[k];

                    GameData.listCursor--;
                    GameData.listOffset--;
                    return true;
                }
                // When the cursor sits at the edge of the locked prefix, the prefix is dropped and
                // the remaining text moves to the start of the buffer.
                if (GameData.rangeStart > 0 && GameData.listCursor == GameData.rangeStart) {
                    GameData.lockedCount = 0;
                    for (int l = GameData.rangeStart; l < GameData.listOffset; l++)
                        GameData.textBuffer[l - GameData.rangeStart] = GameData.textBuffer[l];

                    GameData.listOffset -= GameData.rangeStart;
                    GameData.listCursor -= GameData.rangeStart;
                    GameData.rangeStart = 0;
                    actionPending = GameData.bitPhase != 2;
                    return true;
                }
                if (GameData.listOffset > 0 && GameData.listCursor <= 0)
                    return true;
                if (GameData.controller.menuCode == 19)
                    return true;
                break;

            case 15:
                if (!enabled)
                    return true;
                GameData.listCursor--;
                // Clamps the cursor to the range rangeStart..listOffset, so it can never move into
                // the locked prefix or past the end of the text.
                if (GameData.listCursor < GameData.rangeStart)
                    GameData.listCursor = GameData.rangeStart;
                return true;

            case 17:
                if (!enabled)
                    return true;
                GameData.listCursor++;
                if (GameData.listCursor > GameData.listOffset)
                    GameData.listCursor = GameData.listOffset;
                return true;

            default:
                break;
            }
            handled = false;
        }
        return handled;
    }

    private void handleActionButton() {
        if (!handleTextEntry()) {
            switch (GameData.controller.menuCode) {
            case 12:
            case 16:
                // Confirm is ignored on empty text, except on screen 11, which accepts an empty
                // value.
                if (GameData.listOffset < 1 && currentAction != 11)
                    break;
                if (currentAction != 116 && currentAction != 121) {
                    if (currentAction == 57 && GameData.listOffset > 0) {
                        GameData.pageIndex = GameData.listOffset;
                        handleAction(58, true);
                    } else if (currentAction == 58 && GameData.listOffset > 0) {
                        GameData.lastOption = GameData.listOffset;
                        handleAction(59, true);
                    } else if (currentAction != 9 && currentAction != 10 || GameData.listOffset >= 1 || dragState != 0) {
                        if (currentAction == 122) {
                            GameData.pageIndex = GameData.listOffset;
                            GameData.listVisible = GameData.pageIndex;
                            for (int i = 0; i < GameData.listVisible; i++)
                                GameData.listTop[i] = GameData.labels[i];

                            saveProfile();
                            handleAction(123, true);
                        } else {
                            // Screens 9 and 10 run validation only for drag states 0 to 2. When
                            // validation fails, the screen stays open.
                            if ((currentAction == 9 || currentAction == 10) && (dragState == 0 || dragState == 1 || dragState == 2) && !validate())
                                break;
                            if (currentAction == 9) {
                                GameData.firstLength = GameData.listOffset;
                                if (dragState == 2)
                                    handleAction(14, true);
                                else
                                    handleAction(10, true);
                            } else if (currentAction == 10) {
                                GameData.cooldownLeft = GameData.listOffset;
                                if (dragState == 1)
                                    handleAction(14, true);
                                else
                                    handleAction(11, true);
                            } else if (currentAction == 11) {
                                GameData.pageIndex = GameData.listOffset;
                                handleAction(14, true);
                            }
                        }
                    } else {
                        handleAction(12, true);
                        // Offsets the icon by the difference between pendingAction and 9.
                        iconIndex += pendingAction - 9;
                    }
                } else if (GameData.listOffset >= 4) {
                    nameEntered = true;
                    GameData.pageIndex = GameData.listOffset;
                    handleAction(14, true);
                }
                GameData.controller.menuCode = -1;
                break;

            case 13:
                handleAction(pendingAction >= 0 ? pendingAction : GameData.controller.mapData[GameData.controller.mapOffsets[99] + currentAction], false);
                GameData.controller.menuCode = -1;
                break;

            default:
                break;
            }
        }
    }

    private void handleNavigation() {
        switch (GameData.controller.menuCode) {
        default:
            break;

        case 15:
        case 4:
            stateChanged = true;
            // Adding actionCount before subtracting keeps the value non-negative, so the selection
            // wraps from 0 to actionCount - 1. Requires actionCount > 0, otherwise the modulo
            // throws.
            actionArg = (actionArg + actionCount - 1) % actionCount;
            GameData.controller.menuCode = -1;
            break;

        case 17:
        case 6:
            stateChanged = true;
            // Wraps from actionCount - 1 back to 0.
            actionArg = (actionArg + actionCount + 1) % actionCount;
            GameData.controller.menuCode = -1;
            break;

        case 12:
        case 16:
        case 5:
        case 11:
            mode = 6;
            break;

        case 10:
        case 13:
            handleAction(0, false);
            GameData.controller.menuCode = -1;
            break;
        }
    }

    private void updateCursor() {
        if (pendingCol == -1 && !GameData.controller.menuPending)
            handlePlacement();
        else {
            if (pendingCol != -1) {
                markTilesInArea(pendingCol, pendingRow, cursorCol2, cursorRow2);
                pendingCol = -1;
                GameData.controller.pressCount = 0;
            } else if (touchKey > GameData.controller.sideFlag * 50 && touchKey <= (GameData.controller.sideFlag + 1) * 50) {
                markTilesInArea(touchCol, touchRow, touchCol, touchRow);
                if (touchCol - cursorCol2 == -1)
                    scrollLeft();
                else if (touchCol - cursorCol2 == 1)
                    scrollRight();
                if (touchRow - cursorRow2 == -1)
                    scrollUp();
                else if (touchRow - cursorRow2 == 1)
                    scrollDown();
            } else if (-touchKey > GameData.controller.sideFlag * 50 && -touchKey <= (GameData.controller.sideFlag + 1) * 50 && (GameData.controller.bufferBytes[-touchKey + 6060] & 4) == 0)
                handleTileTap();
            else {
                if (GameData.controller.selectionTable[0][50] > 0)
                    updateTiles(0);
            }
            // After 7 presses the whole visible grid area, 16 columns wide, is re-marked and the
            // counter restarts.
            if (GameData.controller.pressCount == 7) {
                if (moveDir < 0 && touchKey >= 0)
                    markTilesInArea(GameData.gridStartCol.originX, GameData.gridStartCol.originY, GameData.gridStartCol.originX + 16 - 1, GameData.gridStartCol.originY + GameData.gridStartCol.height - 1);
                GameData.controller.pressCount = 0;
            }
            GameData.controller.menuCode = -1;
        }
    }

    private void handlePlacement() {
        if (GameData.controller.pendingCount == 3) {
            if (GameData.controller.selectionTable[0][50] > 0) {
                moveDir = 151;
                actionArg = maxOption = upgradeFlag = 0;
                for (int i = 0; i < GameData.controller.selectionTable[0][50]; i++) {
                    // Finds the highest option count among the selected units. Unit type 10 is
                    // skipped when the type-10 entry in table 63 is negative.
                    if (GameData.controller.mapData[GameData.controller.mapOffsets[69] + GameData.controller.bufferBytes[GameData.controller.selectionTable[0][i] + 2323]] > maxOption && (GameData.controller.mapData[GameData.controller.mapOffsets[63] + 10] >= 0 || GameData.controller.bufferBytes[GameData.controller.selectionTable[0][i] + 2323] != 10))
                        maxOption = GameData.controller.mapData[GameData.controller.mapOffsets[69] + GameData.controller.bufferBytes[GameData.controller.selectionTable[0][i] + 2323]];
                    if (GameData.controller.mapData[GameData.controller.mapOffsets[63] + GameData.controller.bufferBytes[GameData.controller.selectionTable[0][i] + 2323]] >= 0 && (GameData.controller.mapData[GameData.controller.mapOffsets[63] + GameData.controller.bufferBytes[GameData.controller.selectionTable[0][i] + 2323]] < GameData.controller.bufferBytes[GameData.controller.selectionTable[0][i] + 2323] && GameData.unitStates[GameData.controller.selectionTable[0][i] - (GameData.controller.sideFlag * 50 + 1)] != -4 || GameData.unitStates[GameData.controller.selectionTable[0][i] - (GameData.controller.sideFlag * 50 + 1)] == -3))
                        upgradeFlag = 1;
                }
                // Two extra entries are added beyond the highest option count.
                actionCount = maxOption + 2;
                // Each popup entry is 38 pixels wide on a screen 480 pixels wide, so the popup is
                // clamped to stay on screen. A tile is 30 by 20 pixels.
                popupX = BattleEngine.clamp((cursorCol2 - GameData.gridStartCol.originX) * 30, 0, 480 - (maxOption + 2) * 38);
                popupY = BattleEngine.clamp((cursorRow2 - GameData.gridStartCol.originY + 1) * 20, 0, GameLoop.textWidth - 32);
                GameData.redrawFlag = true;
            } else {
                pendingCol = cursorCol2;
                pendingRow = cursorRow2;
                countNearbyTiles();
            }
            GameData.controller.menuCode = -1;
        }
    }

    private void handleTileTap() {
        pendingCol = -1;
        if (GameData.controller.soundEnabled) {
            angle = 270;
            facing = 0;
        }
        // The tap goes to a building menu when bit 1 of the flag byte is clear and the tile has a
        // kind mapping or is of type 4 or 12. Any other tap falls through to the default deploy
        // state.
        if ((GameData.controller.bufferBytes[-touchKey + 6060] & 1) == 0 && (GameData.controller.mapData[GameData.controller.mapOffsets[106] + GameData.controller.bufferBytes[-touchKey + 5656]] >= 0 || GameData.controller.bufferBytes[-touchKey + 5656] == 4 || GameData.controller.bufferBytes[-touchKey + 5656] == 12)) {
            if (GameData.controller.bufferBytes[-touchKey + 5656] != 4 && GameData.controller.bufferBytes[-touchKey + 5656] != 12) {
                // Each pair of low type bits maps to one icon, counting down from 137.
                moveDir = (short) (137 - (GameData.controller.bufferBytes[-touchKey + 5656] & 7) / 2);
                if (GameLoop.animateMenus)
                    stateChanged = true;
                GameData.chosenKind = GameData.controller.mapData[GameData.controller.mapOffsets[106] + GameData.controller.bufferBytes[-touchKey + 5656]];
                // The entry count is the gap between this kind's consecutive offsets in its table.
                actionCount = GameData.controller.mapData[GameData.controller.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.kindOffsets[GameData.chosenKind] + 1] - GameData.controller.mapData[GameData.controller.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.kindOffsets[GameData.chosenKind]];
                if (moveDir == 136) {
                    int j;
                    int l;
                    // Looks for an existing queue for this tile first, then falls back to the grid
                    // slots. Matching entries are read in slot order, and any slot without an
                    // entry gets 0.
                    for (j = 0; j < GameData.queueOwner.length && GameData.queueOwner[j] != -touchKey; j++);
                    if (j < GameData.queueOwner.length) {
                        for (int i1 = l = 0; i1 < actionCount; i1++)
                            if (j + l < GameData.queueOwner.length && GameData.queueOwner[j + l] == -touchKey && GameData.queueSlot[j + l] == i1) {
                                GameData.orderCounts[i1] = GameData.queueValue[j + l];
                                l++;
                            } else {
                                GameData.orderCounts[i1] = 0;
                            }

                    } else {
                        for (int j1 = l = 0; j1 < actionCount; j1++)
                            if (GameData.controller.bufferBytes[-touchKey + 6767] >= 0 && GameData.gridStartCol.slotKeys[GameData.controller.bufferBytes[-touchKey + 6767] + l] == j1 && GameData.gridStartCol.slotOwners[GameData.controller.bufferBytes[-touchKey + 6767] + l] == -touchKey) {
                                GameData.orderCounts[j1] = GameData.gridStartCol.slotValues[GameData.controller.bufferBytes[-touchKey + 6767] + l];
                                l++;
                            } else {
                                GameData.orderCounts[j1] = 0;
                            }
                    }
                    deployed = false;
                }
                if (moveDir != 141)
                    actionArg = Math.max(GameData.controller.bufferBytes[-touchKey + 6868], 0);
            } else {
                moveDir = 138;
                if (GameLoop.animateMenus)
                    stateChanged = true;
                actionArg = GameData.controller.bufferBytes[-touchKey + 6868];
                if (actionArg < 0)
                    actionArg = GameData.controller.bufferBytes[-touchKey + 6565];
                // Side 1 may only pick values 24 to 47; any other value is forced to 24.
                if (GameData.controller.sideFlag == 1 && (actionArg < 24 || actionArg >= 48))
                    actionArg = 24;
                attackQueued = true;
            }
        } else {
            currentAction = -1;
            moveDir = 141;
            iconIndex = 73;
            deployed = true;
            endFlag = attackQueued = true;
        }
    }

    // ---- from BattleScreen.3.java ----


    private void markReachableTiles() {
        switch (pendingOrder) {
            case 0:
                updateTiles(1);
                break;
            case 1:
                // Slot 50 of the selection row holds the number of selected units.
                for (int i = 0; i < GameData.state.selection[0][50]; i++) {
                    // Selection holds global unit ids; subtracting playerTeam*50+1 gives the
                    // 0-based slot in the per-player order arrays, so every selected id must
                    // belong to the player's team.
                    int idx = GameData.state.selection[0][i] - (GameData.state.playerTeam * 50 + 1);
                    GameData.unitOrderCol[idx] = -2;
                }
                break;
            case 2:
                for (int i = 0; i < GameData.state.selection[0][50]; i++) {
                    int idx = GameData.state.selection[0][i] - (GameData.state.playerTeam * 50 + 1);
                    // Units with bit 0x20 or 0x40 set at offset 2929 take the direction from
                    // orderSide: -1 when the configured value is already past the current one in
                    // that direction, otherwise -3 or -4.
                    if ((GameData.state.units[GameData.state.selection[0][i] + 2929] & 0x60) != 0) {
                        if (orderSide == 0 && GameData.state.config[GameData.state.configOffsets[63] + GameData.state.units[GameData.state.selection[0][i] + 2323]] > GameData.state.units[GameData.state.selection[0][i] + 2323] || orderSide == 1 && GameData.state.config[GameData.state.configOffsets[63] + GameData.state.units[GameData.state.selection[0][i] + 2323]] < GameData.state.units[GameData.state.selection[0][i] + 2323])
                            GameData.unitOrderCol[idx] = -1;
                        else
                            GameData.unitOrderCol[idx] = (byte) (-3 - orderSide);
                    } else if (GameData.unitOrderCol[idx] == -3 - (orderSide ^ 1))
                        GameData.unitOrderCol[idx] = -1;
                    else if (GameData.state.config[GameData.state.configOffsets[63] + GameData.state.units[GameData.state.selection[0][i] + 2323]] >= 0 && (orderSide == 0 && GameData.state.config[GameData.state.configOffsets[63] + GameData.state.units[GameData.state.selection[0][i] + 2323]] > GameData.state.units[GameData.state.selection[0][i] + 2323] || orderSide == 1 && GameData.state.config[GameData.state.configOffsets[63] + GameData.state.units[GameData.state.selection[0][i] + 2323]] < GameData.state.units[GameData.state.selection[0][i] + 2323]))
                        GameData.unitOrderCol[idx] = (byte) (-3 - orderSide);
                }
                break;
            case 3:
                for (int i = 0; i < GameData.state.selection[0][50]; i++)
                    if ((GameData.state.units[GameData.state.selection[0][i] + 2929] & 0x60) == 0 && GameData.state.config[GameData.state.configOffsets[69] + GameData.state.units[GameData.state.selection[0][i] + 2323]] >= 2) {
                        GameData.unitOrderCol[GameData.state.selection[0][i] - (GameData.state.playerTeam * 50 + 1)] = cursorCol2;
                        GameData.unitOrderRow[GameData.state.selection[0][i] - (GameData.state.playerTeam * 50 + 1)] = cursorRow2;
                        // Timer 127 and flag 1 start the order; the frame delay is set once per
                        // qualifying unit, with the same value each time.
                        GameData.unitOrderTimer[GameData.state.selection[0][i] - (GameData.state.playerTeam * 50 + 1)] = 127;
                        GameData.unitOrderFlag[GameData.state.selection[0][i] - (GameData.state.playerTeam * 50 + 1)] = 1;
                        setFrameDelay((short) 248);
                    }

                break;
            default:
                break;
        }
        // The pending action is cleared on every path, including unknown orders.
        GameData.state.pendingAction = -1;
    }

    private boolean findNearestTarget() {
        targetId = 0;
        targetCol = cursorCol2;
        targetRow = cursorRow2;
        boolean ownSide;
        // fog layer 0: explored cells, layer 1: currently visible cells
        if ((GameData.state.fog[GameData.state.playerTeam][0][cursorCol2 >> 5][cursorRow2] >> (cursorCol2 & 0x1f) & 1) != 0) {
            // Cell values from -100 to 100, excluding 0, refer to units (positive) or buildings
            // (negative); anything outside that range is handled by the band check below.
            if (-GameData.state.cellUnits[cursorRow2][cursorCol2] <= 100 && GameData.state.cellUnits[cursorRow2][cursorCol2] <= 100 && GameData.state.cellUnits[cursorRow2][cursorCol2] != 0) {
                boolean isUnit = GameData.state.cellUnits[cursorRow2][cursorCol2] > 0;
                if (isUnit)
                    ownSide = GameData.state.cellUnits[cursorRow2][cursorCol2] > GameData.state.playerTeam * 50 && GameData.state.cellUnits[cursorRow2][cursorCol2] <= (GameData.state.playerTeam + 1) * 50;
                else
                    ownSide = -GameData.state.cellUnits[cursorRow2][cursorCol2] > GameData.state.playerTeam * 50 && -GameData.state.cellUnits[cursorRow2][cursorCol2] <= (GameData.state.playerTeam + 1) * 50;
                // A unit is attackable while its value at offset 1616 is positive; a building
                // needs its byte at 5454 to be neither 0 nor 255. Either must be currently
                // visible, except a building with bit 2 set at 6060, which counts even when only
                // explored.
                boolean attackable = (isUnit ? GameData.state.units[GameData.state.cellUnits[cursorRow2][cursorCol2] + 1616] > 0 : (GameData.state.units[-GameData.state.cellUnits[cursorRow2][cursorCol2] + 5454] + 1 & 255) > 1) && ((GameData.state.fog[GameData.state.playerTeam][1][cursorCol2 >> 5][cursorRow2] >> (cursorCol2 & 0x1f) & 1) != 0 || (!isUnit && (GameData.state.units[-GameData.state.cellUnits[cursorRow2][cursorCol2] + 6060] & 2) != 0));
                if (attackable) {
                    targetId = GameData.state.cellUnits[cursorRow2][cursorCol2];
                    return ownSide;
                }
            }
            // A cell value in this band (1001 plus 100 per team, for the opposing team) is picked
            // as a target only while a selection exists, and always counts as not own side.
            if (GameData.state.selection[0][50] > 0 && GameData.state.cellUnits[cursorRow2][cursorCol2] >= (GameData.state.playerTeam ^ 1) * 100 + 1001 && GameData.state.cellUnits[cursorRow2][cursorCol2] < ((GameData.state.playerTeam ^ 1) + 1) * 100 + 1001) {
                targetId = GameData.state.cellUnits[cursorRow2][cursorCol2];
                return false;
            }
        }
        // With no selection the search looks for own units to pick; with a selection it looks for
        // enemy units to attack.
        int team = GameData.state.selection[0][50] <= 0 ? GameData.state.playerTeam : GameData.state.playerTeam ^ 1;
        int bestDist = 10000;
        int bestRow = 0;
        int bestCol = 0;
        short bestIndex = 0;
        for (int r = Math.max(cursorRow2 - 1, 0); r <= Math.min(cursorRow2 + 1, GameData.view.rows - 1); r++)
            for (int c = Math.max(cursorCol2 - 1, 0); c <= Math.min(cursorCol2 + 1, GameData.view.cols - 1); c++)
                if ((GameData.state.fog[GameData.state.playerTeam][1][c >> 5][r] >> (c & 0x1f) & 1) != 0 && GameData.state.cellUnits[r][c] > team * 50 && GameData.state.cellUnits[r][c] <= (team + 1) * 50 && GameData.state.units[GameData.state.cellUnits[r][c] + 1616] > 0) {
                    // Distance is measured in pixels: 30 per column and 20 per row plus the unit's
                    // offsets at 202 and 303, squared. A unit one column right with zero offset
                    // scores 900.
                    int d = (c - cursorCol2) * 30 + GameData.state.units[GameData.state.cellUnits[r][c] + 202];
                    d *= d;
                    int dy;
                    dy = (r - cursorRow2) * 20 + GameData.state.units[GameData.state.cellUnits[r][c] + 303];
                    d += dy * dy;
                    // The strict comparison keeps the first unit found on a tie, scanning rows top
                    // to bottom and columns left to right.
                    if (bestDist > d) {
                        bestIndex = GameData.state.cellUnits[r][c];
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
            ownSide = team == GameData.state.playerTeam;
        } else
            ownSide = true;
        return ownSide;
    }

    private void drawScrolling() {
        if (phase != 4) {
            // For phases 0 to 3 the previous frame is shifted by the phase's config offset in
            // tiles, so only the strip that scrolled into view has to be redrawn.
            GameData.state.buffers[1].drawImage(GameData.state.bufferImages[0], GameData.state.config[GameData.state.configOffsets[12] + phase * 2] * 30 * 1, GameData.state.config[GameData.state.configOffsets[12] + phase * 2 + 1] * 20 * 1, 0);
            GameData.state.buffers[0].drawImage(GameData.state.bufferImages[1], 0, 0, 0);
        }
        // Phase 0 and 1 limit the column range to the new left or right edge, phase 2 and 3 limit
        // the row range; phase 4 redraws the whole view.
        int firstCol = phase != 1 ? GameData.view.scrollCol - 1 : GameData.view.scrollCol + 16 - 2;
        int lastCol = phase != 0 ? GameData.view.scrollCol + 16 + 1 : GameData.view.scrollCol + 1;
        int firstRow = phase != 3 ? GameData.view.scrollRow - 1 : GameData.view.scrollRow + GameData.view.visibleRows - 2;
        int lastRow = phase != 2 ? GameData.view.scrollRow + GameData.view.visibleRows + 1 : GameData.view.scrollRow + 1;
        for (int r = firstRow; r < lastRow; r++) {
            if (r >= 0 && r < GameData.view.rows) {
                for (int c = firstCol; c < lastCol; c++)
                    if (c >= 0 && c < GameData.view.cols)
                        drawSpriteGroup(GameData.tileSprites[GameData.state.tiles[r][c] & 255], (c - GameData.view.scrollCol) * 30, (r - GameData.view.scrollRow) * 20);

            }
        }
        // Decor spans one cell further than tiles because its sprites, drawn 90 by 60 pixels up
        // and left of the cell, can reach into neighbouring cells.
        for (int r = firstRow - 1; r < lastRow + 1; r++) {
            if (r >= 0 && r < GameData.view.rows) {
                for (int c = firstCol - 1; c < lastCol + 1; c++)
                    if (c >= 0 && c < GameData.view.cols)
                        for (byte index = GameData.state.decorHead[r][c]; index >= 0; index = GameData.state.decorNext[index])
                            drawSpriteGroup(GameData.view.spriteBase(GameData.state.decor[5][index]) + GameData.state.decor[6][index], (c - GameData.view.scrollCol) * 30 + GameData.state.decor[2][index] - 90, (r - GameData.view.scrollRow) * 20 + GameData.state.decor[3][index] - 60);

            }
        }
        // The cell pass starts four columns and rows before the view so large objects anchored off
        // screen still draw their visible part.
        for (int r = GameData.view.scrollRow - 4; r < GameData.view.scrollRow + GameData.view.visibleRows + 2; r++) {
            if (r >= 0 && r < GameData.view.rows)
                for (int c = GameData.view.scrollCol - 4; c < GameData.view.scrollCol + 16 + 1; c++)
                    if (c >= 0 && c < GameData.view.cols)
                        processCell(c, r, 0);

        }
        // Setting phase to -1 means the next frame needs no redraw until a new scroll sets a
        // phase.
        phase = -1;
    }

    private void drawUnitsAndOverlays() {
        if (GameData.state.backgroundMode == 0) {
            drawSpriteGroup(2290, -(GameData.view.scrollCol & 1) * 30, -(GameData.view.scrollRow & 1) * 20);
        }
        for (int r = GameData.view.scrollRow - 4; r < GameData.view.scrollRow + GameData.view.visibleRows + 2; r++) {
            if (r >= 0 && r < GameData.view.rows) {
                for (int c = GameData.view.scrollCol - 4; c < GameData.view.scrollCol + 16 + 1; c++)
                    if (c >= 0 && c < GameData.view.cols) {
                        // 0: visible, 1: explored but not visible, 2: unexplored
                        int noFog = 0;
                        // Fog is only evaluated inside the view plus one cell; cells outside stay
                        // at 0 and so are not fog-tinted.
                        if (c >= GameData.view.scrollCol - 1 && r >= GameData.view.scrollRow - 1 && c < GameData.view.scrollCol + 16 + 1 && r < GameData.view.scrollRow + GameData.view.visibleRows + 1) {
                            if ((GameData.state.fog[GameData.state.playerTeam][0][c >> 5][r] >> (c & 0x1f) & 1) == 0)
                                noFog = 2;
                            else if ((GameData.state.fog[GameData.state.playerTeam][1][c >> 5][r] >> (c & 0x1f) & 1) == 0) {
                                noFog = 1;
                            }
                        }
                        // Cell values 1 to 100 are units and are drawn only when visible; every
                        // other value goes through processCell.
                        if (GameData.state.cellUnits[r][c] >= 1 && GameData.state.cellUnits[r][c] <= 100) {
                            if (c >= GameData.view.scrollCol - 1 && r >= GameData.view.scrollRow - 1 && c < GameData.view.scrollCol + 16 + 1 && r < GameData.view.scrollRow + GameData.view.visibleRows + 1 && noFog == 0)
                                drawUnitAt(GameData.state.cellUnits[r][c], (c - GameData.view.scrollCol) * 30, (r - GameData.view.scrollRow) * 20);
                        } else
                            processCell(c, r, 1);
                        // Effect lists are indexed relative to the view, shifted by 3 columns and
                        // 2 rows, so this range check keeps the index inside that grid.
                        if (noFog < 2 && c >= GameData.view.scrollCol - 3 && r >= GameData.view.scrollRow - 2 && c < GameData.view.scrollCol + 16 && r < GameData.view.scrollRow + GameData.view.visibleRows)
                            for (byte index = GameData.state.effectHead[r - GameData.view.scrollRow + 2][c - GameData.view.scrollCol + 3]; index >= 0; index = GameData.state.effects[6][index])
                                drawObject(GameData.state.effects[0][index], GameData.state.effects[4][index] + (c - GameData.view.scrollCol) * 30, GameData.state.effects[5][index] + (r - GameData.view.scrollRow) * 20, GameData.state.effects[1][index], -1);
                        if (c >= GameData.view.scrollCol - 1 && r >= GameData.view.scrollRow - 1 && c < GameData.view.scrollCol + 16 + 1 && r < GameData.view.scrollRow + GameData.view.visibleRows + 1) {
                            if (noFog == 0 && c >= GameData.view.scrollCol - 1 && r >= GameData.view.scrollRow - 1 && c <= GameData.view.scrollCol + 16 && r <= GameData.view.scrollRow + GameData.view.visibleRows)
                                drawTiles(c - GameData.view.scrollCol, r - GameData.view.scrollRow);
                            // A negative target id is a building; the marker is drawn only for the
                            // player's own building at its recorded cell, when its config value
                            // mod 3 is non-zero.
                            if (-targetId >= GameData.state.playerTeam * 50 + 1 && -targetId <= GameData.state.playerTeam * 50 + 50 && GameData.state.config[GameData.state.configOffsets[106] + GameData.state.units[-targetId + 5656]] % 3 > 0 && GameData.state.units[-targetId + 6161] == c && GameData.state.units[-targetId + 6262] == r)
                                drawSpriteGroup(1830, (c - GameData.view.scrollCol) * 30 - 90, (r - GameData.view.scrollRow) * 20 - 60);
                            if (noFog == 1)
                                drawSpriteGroup(GameData.state.fogStyle + 1852, (c - GameData.view.scrollCol) * 30 - 90, (r - GameData.view.scrollRow) * 20 - 60);
                        }
                    }

            }
        }
        if (cursorMode >= 0) {
            GameData.state.buffers[layerIndex].setColor(65280);
            // Range circles are drawn from a 20-segment outline table, scaled by the team's range
            // over 20, centred on each qualifying building's cell.
            for (int i = GameData.state.playerTeam * 50 + 1; i <= (GameData.state.playerTeam + 1) * 50; i++)
                if ((GameData.state.units[i + 5454] + 1 & 255) > 1 && (GameData.state.units[i + 6060] & 1) == 0 && GameData.state.config[GameData.state.configOffsets[106] + GameData.state.units[i + 5656]] % 3 == 0)
                    for (int k = 0; k < 20; k++)
                        drawLine(GameData.state.buffers[layerIndex], originX + 15 + (GameData.state.units[i + 5252] - GameData.view.scrollCol) * 30 + GameData.state.tables[GameData.state.tableOffsets[8] + k * 2] * GameData.teamRanges[GameData.state.playerTeam] / 20, originY + 10 + (GameData.state.units[i + 5353] - GameData.view.scrollRow) * 20 + GameData.state.tables[GameData.state.tableOffsets[8] + k * 2 + 1] * GameData.teamRanges[GameData.state.playerTeam] / 20, originX + 15 + (GameData.state.units[i + 5252] - GameData.view.scrollCol) * 30 + GameData.state.tables[GameData.state.tableOffsets[8] + k * 2 + 2] * GameData.teamRanges[GameData.state.playerTeam] / 20, originY + 10 + (GameData.state.units[i + 5353] - GameData.view.scrollRow) * 20 + GameData.state.tables[GameData.state.tableOffsets[8] + k * 2 + 3] * GameData.teamRanges[GameData.state.playerTeam] / 20);
        }
        drawRangeBorders();
    }

    private void drawRangeBorders() {
        int i = 0;
        int j = 0;
        // fills runs of unexplored cells row by row
        for (int r = GameData.view.scrollRow - 1; r < GameData.view.scrollRow + GameData.view.visibleRows + 1; r++) {
            if (r < 0 || r >= GameData.view.rows) continue;
            for (int c = GameData.view.scrollCol - 1; c < GameData.view.scrollCol + 16 + 1; c++) {
                if (c < 0) continue;
                if (c >= GameData.view.cols) {
                    // A run still open at the map edge is closed here, one cell wider since c has
                    // already passed the last column.
                    if (j != 0) {
                        GameData.state.buffers[layerIndex].setColor(0);
                        drawSprite(GameData.state.buffers[layerIndex], originX + 15 + (i - GameData.view.scrollCol) * 30, originY + 10 + (r - GameData.view.scrollRow) * 20, (c - i + 1) * 30, 20);
                        j = 0;
                    }
                    continue;
                }
                boolean isFog = ((GameData.state.fog[GameData.state.playerTeam][0][c >> 5][r] >> (c & 0x1f) & 1) == 0);
                if (isFog && j == 0) {
                    i = c;
                    j = 1;
                }
                // A run also ends at the last drawn column; if that cell is unexplored it is
                // included in the width.
                if ((!isFog || c + 1 >= GameData.view.scrollCol + 16 + 1) && j != 0) {
                    GameData.state.buffers[layerIndex].setColor(0);
                    drawSprite(GameData.state.buffers[layerIndex], originX + 15 + (i - GameData.view.scrollCol) * 30, originY + 10 + (r - GameData.view.scrollRow) * 20, (c - i + (isFog ? 1 : 0)) * 30, 20);
                    j = 0;
                }
            }
        }
        if (GameData.state.fogStyle == 0) {
            for (int r = GameData.view.scrollRow - 1; r < GameData.view.scrollRow + GameData.view.visibleRows + 1; r++)
                if (r >= 0 && r < GameData.view.rows)
                    for (int c = GameData.view.scrollCol - 1; c < GameData.view.scrollCol + 16 + 1; c++)
                        if (c >= 0 && c < GameData.view.cols && (GameData.state.fog[GameData.state.playerTeam][0][c >> 5][r] >> (c & 0x1f) & 1) == 0 && ((c > 0 && (GameData.state.fog[GameData.state.playerTeam][0][c - 1 >> 5][r] >> (c - 1 & 0x1f) & 1) != 0) || (c < GameData.view.cols - 1 && (GameData.state.fog[GameData.state.playerTeam][0][c + 1 >> 5][r] >> (c + 1 & 0x1f) & 1) != 0) || (r > 0 && (GameData.state.fog[GameData.state.playerTeam][0][c >> 5][r - 1] >> (c & 0x1f) & 1) != 0) || (r < GameData.view.rows - 1 && (GameData.state.fog[GameData.state.playerTeam][0][c >> 5][r + 1] >> (c & 0x1f) & 1) != 0)))
                            drawSpriteGroup(1851, (c - GameData.view.scrollCol) * 30 - 90, (r - GameData.view.scrollRow) * 20 - 60);
        }
    }

    private void drawCursorAndSelection() {
        if (pendingSlot >= 0)
            drawObject(pendingSlot, (slotCol - GameData.view.scrollCol) * 30, (slotRow - GameData.view.scrollRow) * 20, slotFrame, -1);
        if (cursorMode >= 0) {
            // Values below 121 index building footprints; higher values are single-cell placements
            // that also draw a radius circle.
            byte width = cursorMode < 121 ? GameData.state.buildingInfo[18][cursorMode] : 1;
            byte height = cursorMode < 121 ? GameData.state.buildingInfo[19][cursorMode] : 1;
            for (int r = cursorRow2; r < cursorRow2 + height; r++)
                for (int c = cursorCol2; c < cursorCol2 + width; c++)
                    drawSpriteGroup(GameData.state.cellUnits[r][c] == 0 && canAct && (GameData.state.fog[GameData.state.playerTeam][0][c >> 5][r] >> (c & 0x1f) & 1) != 0 && (GameData.state.fog[GameData.state.playerTeam][1][c >> 5][r] >> (c & 0x1f) & 1) != 0 && GameData.cellReservations[r][c] < 0 ? 2142 : 2143, (c - GameData.view.scrollCol) * 30, (r - GameData.view.scrollRow) * 20);

            drawSpriteGroup(2117, (cursorCol2 - GameData.view.scrollCol) * 30, (cursorRow2 - GameData.view.scrollRow) * 20);
            drawSpriteGroup(2118, (cursorCol2 + width - 1 - GameData.view.scrollCol) * 30, (cursorRow2 - GameData.view.scrollRow) * 20);
            drawSpriteGroup(2119, (cursorCol2 - GameData.view.scrollCol) * 30, (cursorRow2 + height - 1 - GameData.view.scrollRow) * 20);
            drawSpriteGroup(2120, (width + cursorCol2 - 1 - GameData.view.scrollCol) * 30, (height + cursorRow2 - 1 - GameData.view.scrollRow) * 20);
            ScrollableText.drawString((cursorCol2 - GameData.view.scrollCol) * 30 + 2, (cursorRow2 - 1 - GameData.view.scrollRow) * 20 + 9, 0, (int) GameData.state.tables[GameData.state.tableOffsets[6] + labelIndex] + "^", 0);
            GameData.textQueue.flush(GameData.state.buffers[layerIndex]);
            if (cursorMode >= 121) {
                GameData.state.buffers[layerIndex].setColor(canAct ? 65280 : 16711680);
                for (int i = 0; i < 20; i++)
                    drawLine(GameData.state.buffers[layerIndex], originX + 15 + (cursorCol2 - GameData.view.scrollCol) * 30 + 15 + GameData.state.tables[GameData.state.tableOffsets[8] + i * 2] * 5 / 20, originY + 10 + (cursorRow2 - GameData.view.scrollRow) * 20 + 10 + GameData.state.tables[GameData.state.tableOffsets[8] + i * 2 + 1] * 5 / 20, originX + 15 + (cursorCol2 - GameData.view.scrollCol) * 30 + 15 + GameData.state.tables[GameData.state.tableOffsets[8] + i * 2 + 2] * 5 / 20, originY + 10 + (cursorRow2 - GameData.view.scrollRow) * 20 + 10 + GameData.state.tables[GameData.state.tableOffsets[8] + i * 2 + 3] * 5 / 20);

            }
        } else {
            drawObject(unitKind, (cursorCol2 - GameData.view.scrollCol) * 30, (cursorRow2 - GameData.view.scrollRow) * 20, slotFrame & 255, -1);
            if (GameData.state.selection[0][50] > 0 && carriedUnit < 0) {
                ScrollableText.drawString((cursorCol2 + 1 - GameData.view.scrollCol) * 30 - 7, (cursorRow2 + 1 - GameData.view.scrollRow) * 20 + 4, 0, "" + (int) GameData.state.selection[0][50], 0);
                GameData.textQueue.flush(GameData.state.buffers[layerIndex]);
            }
        }
        if (carriedUnit >= 0) {
            // The drag rectangle is clipped to the view plus one cell on the top-left side, so
            // off-screen parts are not drawn.
            int startX = Math.max(GameData.view.scrollCol - 1, Math.min(cursorCol2, carriedUnit));
            int endX = Math.min(GameData.view.scrollCol + 16, Math.max(cursorCol2, carriedUnit));
            int startY = Math.max(GameData.view.scrollRow - 1, Math.min(cursorRow2, cursorY));
            int endY = Math.min(GameData.view.scrollRow + GameData.view.visibleRows, Math.max(cursorRow2, cursorY));
            if (GameData.state.showAreaFill) {
                for (int r = startX; r <= endX; r++)
                    for (int c = startY; c <= endY; c++)
                        drawSpriteGroup(2141, (r - GameData.view.scrollCol) * 30, (c - GameData.view.scrollRow) * 20);

            }
            for (int r = startX; r <= endX; r++) {
                drawSpriteGroup(2137, (r - GameData.view.scrollCol) * 30, (Math.min(cursorRow2, cursorY) - GameData.view.scrollRow) * 20);
                drawSpriteGroup(2138, (r - GameData.view.scrollCol) * 30, (Math.max(cursorRow2, cursorY) - GameData.view.scrollRow) * 20);
            }
            for (int c = startY; c <= endY; c++) {
                drawSpriteGroup(2139, (Math.min(cursorCol2, carriedUnit) - GameData.view.scrollCol) * 30, (c - GameData.view.scrollRow) * 20);
                drawSpriteGroup(2140, (Math.max(cursorCol2, carriedUnit) - GameData.view.scrollCol) * 30, (c - GameData.view.scrollRow) * 20);
            }
            drawSpriteGroup(2113, (Math.min(cursorCol2, carriedUnit) - GameData.view.scrollCol) * 30, (Math.min(cursorRow2, cursorY) - GameData.view.scrollRow) * 20);
            drawSpriteGroup(2114, (Math.max(cursorCol2, carriedUnit) - GameData.view.scrollCol) * 30, (Math.min(cursorRow2, cursorY) - GameData.view.scrollRow) * 20);
            drawSpriteGroup(2115, (Math.min(cursorCol2, carriedUnit) - GameData.view.scrollCol) * 30, (Math.max(cursorRow2, cursorY) - GameData.view.scrollRow) * 20);
            drawSpriteGroup(2116, (Math.max(cursorCol2, carriedUnit) - GameData.view.scrollCol) * 30, (Math.max(cursorRow2, cursorY) - GameData.view.scrollRow) * 20);
            ScrollableText.drawString((cursorCol2 + 1 - GameData.view.scrollCol) * 30 - 7, (cursorRow2 + 1 - GameData.view.scrollRow) * 20 + 4, 0, "" + (int) nearbyCount, -1);
            GameData.textQueue.flush(GameData.state.buffers[layerIndex]);
        }
    }

    private void scrollCameraToCursor() {
        // The caret's line is kept in the shown window; scrolling up leaves 8 lines of context,
        // scrolling down leaves the caret 5 lines above the bottom limit, never below 0.
        targetOffset = ScrollableText.lineOf(GameData.inputText, GameData.inputCaret);
        if (targetOffset - scrollOffset < 0)
            scrollOffset = Math.max(targetOffset - 8, 0);
        else if (targetOffset - scrollOffset >= markRow)
            scrollOffset = Math.max(targetOffset - markRow + 5, 0);
    }

    // ---- from BattleScreen.4.java ----


   private void resetState2() {
      // Rounds screenWidth - 1 down to a multiple of 40. For example, a width of 240 gives 239 /
      // 40 = 5, so the bar is 200.
      this.barWidth = (GameLoop.screenWidth - 1) / 40 * 40;
      // Screens 320 or more pixels wide use tile scale 4, and narrower ones use 3.
      GameData.tileScale = (byte)(GameLoop.screenWidth >= 320?4:3);
      this.paused = false;
      this.applyKey(0);
      this.frameCount = 0;
      this.turnCount = 0;
      this.idleTime = 0;
      this.spawnObjects = true;
      this.hoverState = 0;
      this.redrawMode = 4;
      this.cursorX = 0;
      this.cursorY = 0;
      this.lastTapX = 0;
      this.lastTapY = 0;
      this.cursorAnimFrame = 0;
      this.selectedId = 0;
      this.shownSelectedId = 0;
      this.cursorIcon = 0;
      this.cursorAnim = 0;
      this.dragX = 0;
      this.dragY = 0;
      this.selectionAnimFrame = 0;
      this.buildType = 0;
      this.canPlace = false;
      this.selectionAnim = 0;
      this.selectionTimer = 0;
      this.queuedAction = 0;
      this.currentAction = 0;
      this.effectAnimFrame = 0;
      this.selectionLocked = false;
      this.effectAnim = -1;
      this.panelX = 0;
      this.panelY = 0;
      this.panelWidth = 0;
      this.panelHeight = 0;
      this.movingUnit = 0;
      GameData.hudState = 0;
      GameData.bgIndex = 0;
      this.actionArg = 0;
      this.infoPage = 0;
      this.infoScroll = 0;
      this.infoLines = 0;
      this.infoTop = 0;
      this.listIndex = 0;
      this.listOffset = 0;
      this.highlightedUnit = -1;
      this.highlightedBuilding = -1;
      this.menuCursor = 0;
      this.menuTop = 0;
      this.savedSelectedId = 0;
      this.savedActionArg = 0;
      this.redrawNeeded = true;
      this.messageShown = false;
      this.scoreKills = 0;
      this.scoreLosses = 0;
      this.hudDirty = true;
      this.unitsBuilt = 0;
      this.unitsLost = 0;
      this.buildingsBuilt = 0;
      this.buildingsLost = 0;
      this.actionValue = 0;
      this.selectedGroup = 0;
      this.groupCount = 0;
      this.groupIndex = 0;
      this.lastGroupKey = 0;
      this.blinkTimer = 0;
      this.goldEarned = 0;
      this.goldSpent = 0;
      this.woodEarned = 0;
      this.woodSpent = 0;
      this.battleSeconds = 0;
      this.battleMinutes = 0;
      this.enemiesSeen = 0;
      this.alliesLost = 0;
      this.hintTimer = 0;
      this.hintIndex = 0;
      this.hintState = 0;
      this.gameSpeed = 2;
      this.showGrid = true;
      this.targetUnit = 0;
      this.targetBuilding = 0;
      this.zoomLevel = 1;
      this.attackTarget = 0;
      this.lastAlertTime = 0;
      GameData.alertCount = 0;
      GameData.chatTarget = -1;
      GameData.chatChannel = 0;
      GameData.chatTime = 0L;
      this.inputText = "";
      this.inputCursor = 0;
      this.readOffset = 0;
      this.readLength = 0;
      this.messageCount = 0;
      this.messageOffset = 0;
      this.messageTop = 0;
      this.messageLines = 0;
      this.messageTimer = 0;
      this.messagesVisible = true;
      this.inputText = "";
      this.inputCursor = 0;
      this.inputLength = 0;
      GameData.statusLine = "";
      GameData.killsTotal = 0;
      GameData.lossesTotal = 0;
      GameData.buildingsTotal = 0;
      GameData.goldTotal = 0;
      GameData.woodTotal = 0;
      GameData.timeTotal = 0;
      GameData.scoreTotal = 0;
      GameData.bonusTotal = 0;
      GameData.rankTotal = 0;
      GameData.resultShown = false;
      this.statusText = "";
      this.reportedError = -1;
   }

   private void loadLevel() {
      GameData.gameLoop.pendingFlag = false;
      GameData.battleMap.reset();
      this.readLevelData();
      // Level setting 0 selects background 23, setting 1 selects 22, and any other value selects
      // 20.
      GameData.bgIndex = GameData.levelTable[2][0] == 0?23:(GameData.levelTable[2][0] == 1?22:20);

      for(int i = 0; i < 6; ++i) {
         GameData.carryCounts[i] = 0;
      }

      GameData.battleMap.writeRecord(GameData.bgIndex);

      for(int i = 0; i < GameData.levelParams.length; ++i) {
         GameData.levelParams[i] = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[136] + i];
      }

      for(int i = 0; i < GameData.levelLimits.length; ++i) {
         GameData.levelLimits[i] = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[137] + i];
      }

      this.selectionAnim = -1;
      this.cursorAnimFrame = -1;
      this.cursorAnim = -1;
      this.shownSelectedId = 0;
      this.selectedId = 0;
      this.lastGroupKey = 0;
      this.queuedAction = -1;
      this.effectAnim = -1;
      this.buildType = -1;
      // Each side owns 50 entries in bufferBytes. The cursor starts on the side's first entry,
      // whose x is read at offset 5252 and whose y at offset 5353.
      this.cursorX = GameData.gameLoop.bufferBytes[GameData.gameLoop.activeSide * 50 + 5252 + 1];
      this.cursorY = GameData.gameLoop.bufferBytes[GameData.gameLoop.activeSide * 50 + 5353 + 1];
      this.centerView();
      this.selectedGroup = -1;

      for(int i = 0; i < GameData.cooldowns.length; ++i) {
         GameData.cooldowns[i] = -1;
      }

      this.movingUnit = 0;
      this.blinkTimer = -1;
      GameData.gameLoop.unitStats[0][4] = 0;
      GameData.gameLoop.unitStats[1][4] = 0;
      this.attackTarget = -1;
      this.targetUnit = -1;
      this.currentAction = -1;
      GameData.rangeRadii[0] = GameData.rangeRadii[1] = 20;
      GameData.rangeLimits[0] = 15;
      GameData.rangeLimits[1] = 25;
      if(this.spawnObjects) {
         for(int i = 0; i < 48; ++i) {
            // alertShown is a 48-bit mask. Bit i restarts timer i, and only when objects are being
            // spawned.
            if((GameData.battleMap.alertShown & 1L << i) != 0L) {
               GameData.battleMap.startTimer(i);
            }
         }
      }

      GameData.gameLoop.eventCount = 0;
      this.lastAlertTime = -100;
      GameData.dialogOpen = false;
      GameData.dialogPage = 0;
      GameData.dialogIndex = 0;
      GameData.dialogTime = 0L;
      GameData.sendPrefix = 4;
      GameData.chatCaret = 0;
      GameData.chatBuffer = GameData.defaultChatBuffer;
      GameData.chatLength = GameData.chatCaret;
      GameData.chatSelection = GameData.chatLength;
      this.chatScroll = 0;
      this.messageOffset = 0;
      GameData.lastMode = -1;
      this.sendLength = 0;
      GameData.gameLoop.speedFactor = 1;
      GameData.gameLoop.netMode = 0;
      GameData.gameLoop.lastTick = 0L;

      for(int i = 0; i < 2; ++i) {
         GameData.slotIds[i] = -1;
      }

      GameData.lastIdA = -1;
      GameData.lastIdB = -1;
      this.chatCooldownUntil = 0L;
      this.lastChatTime = 0L;
      this.queuedSupply = 0;
      this.usedSupply = 0;
      if(this.gameMode == 1) {
         this.startMode(1);
      }

      this.elapsedTurns = 0;
      this.tutorialStep = 13;
      this.tutorialTarget = -1;
   }

   private void readLevelData() {
      this.copyWorkBuffer();
      this.readOffset = 0;
      this.readInt(1);
      this.loadMap();
      int objectCount = this.readInt(1);
      int unitIndex = 0;

      // Out-of-range objects still use up their four values, so the read position stays aligned.
      for(int n = 0; n < objectCount; ++n) {
         int type = this.readInt(1);
         int x = this.readInt(1);
         int y = this.readInt(1);
         int param = this.readInt(1);
         if(x >= 0 && y >= 0 && x < GameData.battleMap.boardWidth && y < GameData.battleMap.boardHeight && this.spawnObjects) {
            if(type >= 15) {
               // Types 15 and up become tile codes. For example, type 27 gives 12 / 10 * 100 +
               // 1001 + 12 % 5 * 20 = 100 + 1001 + 40 = 1141.
               GameData.gameLoop.tileRows[y][x] = (short)((type - 15) / 10 * 100 + 1001 + (type - 15) % 5 * 20);
            } else {
               // unitIndex counts every in-bounds unit, placed or not. Units go by in pairs
               // through a cycle of three, and a pair is placed only when its position is at or
               // below the level setting.
               if(unitIndex / 2 % 3 <= GameData.levelTable[3][0]) {
                  this.placeUnit((byte)type, x, y, type / 8, param, true);
               }

               // Incremented even for skipped units, so the filter pattern does not shift.
               ++unitIndex;
            }
         }
      }

      // sections not used here are read and skipped
      for(int side = 0; side < 2; ++side) {
         for(int group = 0; group < 3; ++group) {
            int count = this.readInt(1);

            for(int j = 0; j < count; ++j) {
               for(int field = 0; field < 4; ++field) {
                  this.readInt(1);
               }
            }
         }
      }

      for(int group = 0; group < 3; ++group) {
         int count = this.readInt(1);

         for(int j = 0; j < count; ++j) {
            for(int field = 0; field < 4; ++field) {
               this.readInt(1);
            }
         }
      }

      for(int group = 0; group < 3; ++group) {
         int count = this.readInt(1);

         for(int j = 0; j < count; ++j) {
            for(int field = 0; field < 4; ++field) {
               this.readInt(1);
            }
         }
      }

      for(int group = 0; group < 3; ++group) {
         int pointCount = this.readInt(1);
         int itemCount = this.readInt(1);

         for(int j = 0; j < itemCount; ++j) {
            this.readInt(1);
         }

         // Each group stores pointCount + 1 values.
         for(int j = 0; j < pointCount + 1; ++j) {
            this.readInt(1);
         }
      }

      for(int group = 0; group < 3; ++group) {
         int count = this.readInt(1);

         for(int j = 0; j < count; ++j) {
            for(int field = 0; field < 2; ++field) {
               this.readInt(1);
            }
         }
      }

      for(int group = 0; group < 3; ++group) {
         int count = this.readInt(1);

         for(int j = 0; j < count; ++j) {
            for(int field = 0; field < 4; ++field) {
               this.readInt(1);
            }
         }
      }

      GameData.battleMap.signCount = this.readInt(1);

      for(int i = 0; i < GameData.battleMap.signCount; ++i) {
         for(int j = 0; j < 6; ++j) {
            GameData.battleMap.signData[j][i] = (byte)this.readInt(1);
         }
      }

      // Two-byte length of the '|'-separated text block. Texts are stored from slot 1, and
      // trailing bytes not ended by '|' are never stored.
      int textLength = this.readInt(2);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      int textIndex = 0;

      for(int i = 0; i < textLength; ++i) {
         int ch = this.readInt(1);
         // 124 ('|') separates the level texts
         if(ch == 124) {
            byte[] bytes = stream.toByteArray();
            ScrollableText.setText(textIndex + 1, ScrollableText.bytesToString(bytes, 0, bytes.length));
            stream.reset();
            ++textIndex;
         } else {
            stream.write(ch & 255);
         }
      }

      this.readInt(2);
      int triggerCount = this.readInt(2);
      int actionCount = this.readInt(2);

      // Holds triggerCount + 1 entries, each stored as its value + 1. All three tables are written
      // from their offset + 1.
      for(int i = 0; i < triggerCount + 1; ++i) {
         GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[163] + 1 + i] = (byte)(this.readInt(1) + 1);
      }

      for(int i = 0; i < triggerCount; ++i) {
         GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[164] + 1 + i] = (byte)this.readInt(1);
      }

      for(int i = 0; i < actionCount; ++i) {
         GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[165] + 1 + i] = (byte)this.readInt(1);
      }

   }

   private void updateTimers() {
      // Press counts 1 to 6 count down toward 0. The value 7 is left alone because handleCommand
      // reads it as a pending double press.
      if(GameData.gameLoop.pressCount > 0 && GameData.gameLoop.pressCount < 7) {
         --GameData.gameLoop.pressCount;
      }

      if(this.effectAnim >= 0) {
         ++this.effectAnimFrame;
         // The animation ends once its frame counter passes animFrames[6] - animFrames[5] for that
         // animation.
         if(this.effectAnimFrame > GameData.gameLoop.animFrames[6][this.effectAnim] - GameData.gameLoop.animFrames[5][this.effectAnim]) {
            // When effect 271 finishes in state 0, the queued action is entered. With sound on,
            // effect 270 is started before the state is restored.
            if(GameData.gameLoop.stateCode == 0 && this.effectAnim == 271) {
               GameData.gameLoop.stateCode = 1;
               this.redrawMode = 4;
               if(this.currentAction >= 0) {
                  if(GameData.gameLoop.soundEnabled) {
                     this.effectAnim = 270;
                     this.effectAnimFrame = 0;
                  }

                  this.restoreState();
               }
            }

            // This runs after the branch above, so the 270 just set there is also cleared here.
            this.effectAnim = -1;
         }
      }

      // The dialog index resets 10 seconds (10000 ms) after dialogTime.
      if(GameData.dialogTime + 10000L < GameData.gameLoop.frameTime) {
         GameData.dialogIndex = 0;
      }

   }

   private void updateSelection() {
      ++this.selectionAnimFrame;
      if(this.selectionAnim >= 0 && this.selectionAnimFrame > GameData.gameLoop.animFrames[6][this.selectionAnim] - GameData.gameLoop.animFrames[5][this.selectionAnim]) {
         this.selectionAnim = -1;
      }

      if(GameLoop.shakeOffsets[GameData.gameLoop.randomIndex] < 0) {
         GameData.gameLoop = (GameLoop)GameData.cachedLoop;
      }

      if(this.blinkTimer >= 0) {
         ++this.blinkTimer;
         if(this.blinkTimer >= 5) {
            this.blinkTimer = -1;
         }
      }

      for(int i = 0; i < 10; ++i) {
         if(GameData.cooldowns[i] >= 0) {
            ++GameData.cooldowns[i];
            if(GameData.cooldowns[i] >= GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[138] + i]) {
               GameData.cooldowns[i] = -1;
            }
         }
      }

      if(this.cursorAnimFrame >= 0 && this.cursorAnim >= 0) {
         ++this.cursorAnimFrame;
         if(this.cursorAnimFrame > GameData.gameLoop.animFrames[6][this.cursorAnim] - GameData.gameLoop.animFrames[5][this.cursorAnim]) {
            this.cursorAnimFrame = -1;
            // A finished cursor animation steps back 4 to its looping form while something is
            // selected. Otherwise it becomes 2113 after 261, or 2121 after anything else.
            this.cursorAnim = (short)(this.selectedId > 0?this.cursorAnim - 4:(this.cursorAnim == 261?2113:2121));
         }
      }

      if(TextRenderer.isReady()) {
         GameData.loadingImage = null;
      }

      boolean hasTarget;
      // A target search only runs when no move, build, group or queued action is active. Any of
      // those counts as having a target.
      if(this.movingUnit == 0 && this.buildType < 0 && this.selectedGroup < 0 && this.queuedAction == -1) {
         hasTarget = this.findNearestTarget();
      } else {
         hasTarget = true;
      }

      this.cursorIcon = this.movingUnit != 0?(short)249:(hasTarget?(GameData.gameLoop.tileCounts[0][50] > 0?(short)251:(short)250):(short)252);
      if(this.shownSelectedId != this.selectedId) {
         if(this.selectedId != 0 && (hasTarget || GameData.gameLoop.tileCounts[0][50] > 0)) {
            // variant is 1 only for positive ids whose type bit falls outside mask 0x403f.
            int variant = this.selectedId > 0 && (1 << GameData.gameLoop.bufferBytes[this.selectedId + 2323] & 0x403f) == 0?1:0;
            // The base is 261/265 for negative ids and 257/259 for positive ids, picked by whether
            // there is a target. variant then adds 0 or 1.
            this.cursorAnim = (short)((this.selectedId < 0?(hasTarget?261:265):(hasTarget?257:259)) + variant);
            this.cursorAnimFrame = 0;
         } else {
            this.cursorAnimFrame = -1;
            this.cursorAnim = -1;
         }

         this.shownSelectedId = this.selectedId;
      }

   }

   private void handleEndOfAction() {
      // The selection and arguments are saved before the action starts, so later changes to
      // selection do not affect it.
      if(this.effectAnim < 0 && this.queuedAction >= 0) {
         this.currentAction = this.queuedAction;
         this.savedSelectedId = this.selectedId;
         this.savedActionArg = this.actionArg;
         this.savedActionValue = this.actionValue;
         if(GameData.gameLoop.soundEnabled) {
            this.effectAnim = 271;
            this.effectAnimFrame = 0;
         }

         this.queuedAction = -1;
      }

      // With sound off, the block above leaves effectAnim at -1, so this block runs in the same
      // call. With sound on, it waits for effect 271 to end.
      if(this.effectAnim < 0 && this.queuedAction < 0) {
         GameData.gameLoop.stateCode = 0;
         this.returnScreen = -1;
         this.handleAction(90, true);
         if(GameData.gameLoop.soundEnabled) {
            this.effectAnim = 270;
            this.effectAnimFrame = 0;
         }

         this.hudDirty = true;
      }

   }

   private void handleCommand() {
      if(!GameData.dialogOpen || !this.handleTextEntry()) {
         if(GameData.dialogOpen && this.chatSubmitPending) {
            GameData.gameLoop.menuCode = 5;
            this.chatSubmitPending = false;
         }

         switch(GameData.gameLoop.menuCode) {
         case -1:
            if(!this.cursorMoved) {
               return;
            }
            break;
         case 0:
            if(GameData.gameLoop.netMode == 0) {
               GameData.gameLoop.pendingFlag = true;
            } else if(GameData.gameLoop.netMode == 3) {
               // toggles between 1 and 2
               GameData.gameLoop.speedFactor = (GameData.gameLoop.speedFactor - 1 ^ 1) + 1;
            }

            GameData.gameLoop.menuCode = -1;
            break;
         case 1:
         case 3:
         case 7:
         case 9:
            if(this.movingUnit == 0 && this.buildType < 0 && this.selectedGroup < 0) {
               if(GameData.gameLoop.netMode == 0) {
                  if(GameData.gameLoop.pressCount == 7) {
                     // A pressCount of 7 marks a repeated press. The view centres on the group
                     // only if the same group key was used last.
                     if(this.lastGroupKey == GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[78] + GameData.gameLoop.menuCode]) {
                        this.moveToCentroid();
                     }

                     GameData.gameLoop.pressCount = 0;
                     GameData.gameLoop.menuCode = -1;
                     break;
                  }

                  if(GameData.gameLoop.pendingCount >= 3) {
                     this.moveUnits(0, GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[78] + GameData.gameLoop.menuCode]);
                     GameData.gameLoop.menuCode = -1;
                     break;
                  }

                  if(GameData.gameLoop.menuPending) {
                     this.moveUnits(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[78] + GameData.gameLoop.menuCode], 0);
                     GameData.gameLoop.menuCode = -1;
                  }
               }
               break;
            }

            GameData.gameLoop.pressCount = 0;
            GameData.gameLoop.menuCode = -1;
            break;
         case 2:
         case 14:
            this.scrollUp();
            this.countNearbyTiles();
            break;
         case 4:
         case 15:
            this.scrollLeft();
            this.countNearbyTiles();
            break;
         case 5:
         case 16:
            if(GameData.dialogOpen) {
               if(GameData.chatLength > 0) {
                  this.scrollWindow();
                  GameData.chatStart = 0;
                  GameData.chatSelection = 0;
                  GameData.chatLength = 0;
                  GameData.chatCaret = 0;
                  // Sending chat blocks the next send for 2000 ms.
                  this.chatCooldownUntil = GameData.gameLoop.frameTime + 2000L;
               }

               GameData.dialogOpen = false;
               GameData.gameLoop.menuCode = -1;
               break;
            }

            if(GameData.gameLoop.netMode == 0) {
               this.handleSelect();
            }
            break;
         case 6:
         case 17:
            this.scrollRight();
            this.countNearbyTiles();
            break;
         case 8:
         case 18:
            this.scrollDown();
            this.countNearbyTiles();
            break;
         case 10:
            if(this.queuedAction == -1) {
               GameData.gameLoop.stateCode = 0;
               this.returnScreen = -1;
               this.actionArg = 0;
               this.menuPage = 0;
               this.menuItem = 0;
               this.handleAction(65, true);
               if(GameData.gameLoop.soundEnabled) {
                  this.effectAnim = 270;
                  this.effectAnimFrame = 0;
               }

               GameData.gameLoop.menuCode = -1;
               break;
            }
         // When an action is queued, case 10 falls through to here and acts as a cancel.
         case 13:
            this.handleCancel();
            GameData.gameLoop.menuCode = -1;
            break;
         case 11: {
            boolean done;
            if(GameData.options[0] != 1) {
               GameData.dialogOpen = !GameData.dialogOpen;
               if(GameData.dialogOpen) {
                  int pos = GameData.chatStart;

                  String text;
                  for(text = ""; pos < GameData.chatLength; ++pos) {
                     int ch = GameData.chatBuffer[pos] & 255;
                     // single-byte Cyrillic letters to their Unicode code points
                     if(ch >= 192) {
                        // For example, 192 + 848 = 1040.
                        ch += 848;
                     }

                     text = text + (char)ch;
                  }

                  this.showInputDialog(ScrollableText.getHint(5), text);
                  done = false;
               } else {
                  done = true;
               }
            } else {
               done = true;
            }

            if(done) {
               GameData.gameLoop.menuCode = -1;
            }
            break;
         }
         case 12:
            if(GameData.dialogOpen) {
               if(GameData.chatLength > 0) {
                  this.scrollWindow();
                  GameData.chatStart = 0;
                  GameData.chatSelection = 0;
                  GameData.chatLength = 0;
                  GameData.chatCaret = 0;
                  this.chatCooldownUntil = GameData.gameLoop.frameTime + 2000L;
               }

               GameData.dialogOpen = false;
            } else {
               GameData.gameLoop.stateCode = 2;
               this.redrawMode = 4;
            }

            GameData.gameLoop.menuCode = -1;
            break;
         default:
            break;
         }

         // Placement is rechecked only after cursor movement or a direction code. The flag is
         // cleared only on this path.
         if(this.buildType >= 0 && (this.cursorMoved || GameData.gameLoop.menuCode == 15 || GameData.gameLoop.menuCode == 17 || GameData.gameLoop.menuCode == 14 || GameData.gameLoop.menuCode == 18 || GameData.gameLoop.menuCode == 4 || GameData.gameLoop.menuCode == 6 || GameData.gameLoop.menuCode == 2 || GameData.gameLoop.menuCode == 8)) {
            this.checkPlacementArea();
            this.cursorMoved = false;
         }

      }
   }

   private void checkPlacementArea() {
      // Types 121 and up need only their single cell to be free.
      if(this.buildType >= 121) {
         this.canPlace = this.canMoveTo(this.cursorX, this.cursorY);
      } else {
         this.canPlace = false;
         byte width = GameData.gameLoop.unitInfo[18][this.buildType];
         byte height = GameData.gameLoop.unitInfo[19][this.buildType];
         if(this.cursorX + width <= GameData.battleMap.boardWidth && this.cursorY + height <= GameData.battleMap.boardHeight) {
            // the spot must lie within range of one of the side's own qualifying buildings
            for(int i = GameData.gameLoop.activeSide * 50 + 1; i <= (GameData.gameLoop.activeSide + 1) * 50 && !this.canPlace; ++i) {
               // (b + 1) & 255 > 1 leaves out the stored bytes 0 and -1 (255). The building must
               // also have flag bit 0 clear, and its kind value must be a multiple of 3.
               if((GameData.gameLoop.bufferBytes[i + 5454] + 1 & 255) > 1 && (GameData.gameLoop.bufferBytes[i + 6060] & 1) == 0 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + GameData.gameLoop.bufferBytes[i + 5656]] % 3 == 0) {
                  // Squared distance from the footprint centre, where width / 2 truncates (width 3
                  // adds 1). With a radius of 20 the limit is 400.
                  this.canPlace = (this.cursorX + width / 2 - GameData.gameLoop.bufferBytes[i + 5252]) * (this.cursorX + width / 2 - GameData.gameLoop.bufferBytes[i + 5252]) + (this.cursorY + height / 2 - GameData.gameLoop.bufferBytes[i + 5353]) * (this.cursorY + height / 2 - GameData.gameLoop.bufferBytes[i + 5353]) <= GameData.rangeRadii[GameData.gameLoop.activeSide] * GameData.rangeRadii[GameData.gameLoop.activeSide];
               }
            }
         }
      }

   }

   private void handleSelect() {
      if(this.buildType < 0 && this.movingUnit == 0) {
         this.updateCursor();
      } else if(this.movingUnit != 0) {
         // movingUnit holds the unit id negated, so -movingUnit is the positive index.
         GameData.gameLoop.bufferBytes[-this.movingUnit + 6161] = this.cursorX;
         GameData.gameLoop.bufferBytes[-this.movingUnit + 6262] = this.cursorY;
         // Move message: opcode 6, unit, x and y, making 4 bytes.
         GameData.sendBuffer[this.sendLength++] = 6;
         GameData.sendBuffer[this.sendLength++] = (byte)(-this.movingUnit);
         GameData.sendBuffer[this.sendLength++] = this.cursorX;
         GameData.sendBuffer[this.sendLength++] = this.cursorY;
         this.selectedId = this.movingUnit;
         this.movingUnit = 0;
         this.queuedAction = 136;
         if(GameLoop.autoRedraw) {
            this.redrawNeeded = true;
         }

         if(GameData.gameLoop.soundEnabled) {
            this.effectAnim = 270;
            this.effectAnimFrame = 0;
         }

         GameData.gameLoop.menuCode = -1;
      } else if(this.buildType >= 0) {
         // Types below 15 are allowed only while the side's count minus 7 is under 50. Types 15
         // and up skip this limit.
         if(GameData.gameLoop.unitStats[GameData.gameLoop.activeSide][1] - 7 < 50 || this.buildType >= 15) {
            if(GameData.gameLoop.unitStats[GameData.gameLoop.activeSide][4] >= GameData.gameLoop.costs[GameData.gameLoop.costIndex[6] + this.buildVariant]) {
               if(this.canDeployAt(this.cursorX, this.cursorY, this.buildType)) {
                  GameData.gameLoop.unitStats[GameData.gameLoop.activeSide][4] -= GameData.gameLoop.costs[GameData.gameLoop.costIndex[6] + this.buildVariant];
                  // The shadow value tracks twice the cost, so it stays comparable with
                  // checksum().
                  this.shadowGold -= GameData.gameLoop.costs[GameData.gameLoop.costIndex[6] + this.buildVariant] << 1;
                  if((this.checkFlags & 2) != 0 && this.reportedError == -1 && this.shadowGold != this.checksum()) {
                     this.saveCamera(9);
                  }

                  // Build message: opcode 4, type, variant, x and y, making 5 bytes.
                  GameData.sendBuffer[this.sendLength++] = 4;
                  GameData.sendBuffer[this.sendLength++] = this.buildType;
                  GameData.sendBuffer[this.sendLength++] = this.buildVariant;
                  GameData.sendBuffer[this.sendLength++] = this.cursorX;
                  GameData.sendBuffer[this.sendLength++] = this.cursorY;
                  if(this.buildType < 15) {
                     // queuedSupply always grows, but usedSupply grows only when the unit fits
                     // under the side's cap.
                     this.queuedSupply += GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[72] + this.buildType];
                     boolean fits;
                     if(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[72] + this.buildType] != 0 && GameData.gameLoop.unitStats[GameData.gameLoop.activeSide][2] + this.usedSupply + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[72] + this.buildType] > GameData.gameLoop.unitStats[GameData.gameLoop.activeSide][3]) {
                        fits = false;
                     } else {
                        fits = true;
                     }

                     if(fits) {
                        this.usedSupply += GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[72] + this.buildType];
                     }

                     for(int row = this.cursorY; row < this.cursorY + GameData.gameLoop.unitInfo[19][this.buildType]; ++row) {
                        for(int col = this.cursorX; col < this.cursorX + GameData.gameLoop.unitInfo[18][this.buildType]; ++col) {
                           // Every footprint cell holds the type. The top-left cell adds 50 if the
                           // unit fits, or 100 if it exceeds the cap.
                           GameData.cellGrid[row][col] = (byte)(this.buildType + (col == this.cursorX && row == this.cursorY?(fits?50:100):0));
                        }
                     }

                     ++GameData.gameLoop.unitStats[GameData.gameLoop.activeSide][1];
                  } else {
                     GameData.cellGrid[this.cursorY][this.cursorX] = this.buildType >= 121?this.buildType:(byte)127;
                  }

                  this.redrawMode = 4;
               }
            } else {
               // When there is not enough gold, cooldown 5 starts at 0.
               GameData.cooldowns[5] = 0;
            }
         }

         GameData.gameLoop.menuCode = -1;
      }

   }

   private void handleCancel() {
      if(this.inBattle) {
         if(GameData.popupOpen) {
            GameData.popupOpen = false;
         } else if(GameData.dialogOpen) {
            GameData.dialogOpen = false;
         } else if(this.movingUnit != 0) {
            this.selectedId = this.movingUnit;
            this.movingUnit = 0;
            this.queuedAction = 136;
            if(GameLoop.autoRedraw) {
               this.redrawNeeded = true;
            }

            if(GameData.gameLoop.soundEnabled) {
               this.effectAnim = 270;
               this.effectAnimFrame = 0;
            }
         } else if(this.buildType >= 0) {
            this.buildType = -1;
         } else if(this.selectedGroup >= 0 || GameData.gameLoop.tileCounts[0][50] > 0) {
            this.selectedGroup = -1;
            this.clearSelection(0);
         }
      } else {
         GameData.gameLoop.stateCode = 0;
         this.returnScreen = -1;
         this.handleAction(38, true);
         if(GameData.gameLoop.soundEnabled) {
            this.effectAnim = 270;
            this.effectAnimFrame = 0;
         }
      }

   }

   private void scrollLeft() {
      // In net mode 0 the view only follows the cursor near the edge. In other modes it moves on
      // every step.
      if((GameData.gameLoop.netMode == 0 || GameData.battleMap.viewLeft > 0) && this.cursorX > 0) {
         --this.cursorX;
         if(this.cursorX < GameData.battleMap.viewLeft + 1 && GameData.battleMap.viewLeft > 0 || GameData.gameLoop.netMode != 0) {
            --GameData.battleMap.viewLeft;

            // Shifts the 19 view columns by one. The freed column is set to -1, and units pushed
            // past column 18 are dropped from the list.
            for(int col = 18; col > 0; --col) {
               for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
                  GameData.gameLoop.viewGrid[row][col] = GameData.gameLoop.viewGrid[row][col - 1];
               }
            }

            for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
               GameData.gameLoop.viewGrid[row][0] = -1;
            }

            for(int i = 0; i < 50; ++i) {
               if(GameData.gameLoop.unitList[1][i] != -1) {
                  ++GameData.gameLoop.unitList[2][i];
                  if(GameData.gameLoop.unitList[2][i] >= 19) {
                     GameData.gameLoop.unitList[6][i] = GameData.gameLoop.unitList[1][i] = -1;
                  }
               }
            }

            // A redrawMode of -1 becomes a direction code (0 left, 1 right, 2 up). Any pending
            // mode becomes a full redraw (4).
            this.redrawMode = this.redrawMode == -1?(byte)0:(byte)4;
         }
      }

   }

   private void scrollRight() {
      // The right limit includes the build footprint width. The visible view is 16 columns wide.
      if((GameData.gameLoop.netMode == 0 || GameData.battleMap.viewLeft + 16 < GameData.battleMap.boardWidth) && this.cursorX + (this.buildType >= 0?GameData.gameLoop.unitInfo[18][this.buildType] - 1:0) < GameData.battleMap.boardWidth - 1) {
         ++this.cursorX;
         if(this.cursorX + (this.buildType >= 0?GameData.gameLoop.unitInfo[18][this.buildType] - 1:0) >= GameData.battleMap.viewLeft + 16 - 1 && GameData.battleMap.viewLeft + 16 < GameData.battleMap.boardWidth || GameData.gameLoop.netMode != 0) {
            ++GameData.battleMap.viewLeft;

            for(int col = 0; col < 18; ++col) {
               for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
                  GameData.gameLoop.viewGrid[row][col] = GameData.gameLoop.viewGrid[row][col + 1];
               }
            }

            for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
               GameData.gameLoop.viewGrid[row][18] = -1;
            }

            for(int i = 0; i < 50; ++i) {
               if(GameData.gameLoop.unitList[1][i] != -1) {
                  --GameData.gameLoop.unitList[2][i];
                  // Units shifted left of column 0 are dropped from the list.
                  if(GameData.gameLoop.unitList[2][i] < 0) {
                     GameData.gameLoop.unitList[6][i] = GameData.gameLoop.unitList[1][i] = -1;
                  }
               }
            }

            this.redrawMode = this.redrawMode == -1?(byte)1:(byte)4;
         }
      }

   }

   private void scrollUp() {
      if((GameData.gameLoop.netMode == 0 || GameData.battleMap.viewTop > 0) && this.cursorY > 0) {
         --this.cursorY;
         // Keeps the cursor at least 3 rows below the top of the view while the view can still
         // move up.
         if(this.cursorY < GameData.battleMap.viewTop + 3 && GameData.battleMap.viewTop > 0 || GameData.gameLoop.netMode != 0) {
            --GameData.battleMap.viewTop;

            for(int col = 0; col < 19; ++col) {
               for(int row = GameLoop.pageRows + 2 - 1; row > 0; --row) {
                  GameData.gameLoop.viewGrid[row][col] = GameData.gameLoop.viewGrid[row - 1][col];
               }
            }

            for(int col = 0; col < 19; ++col) {
               GameData.gameLoop.viewGrid[0][col] = -1;
            }

            for(int i = 0; i < 50; ++i) {
               if(GameData.gameLoop.unitList[1][i] != -1) {
                  ++GameData.gameLoop.unitList[3][i];
                  // Units pushed past the last buffered row (pageRows + 1) are dropped from the
                  // list.
                  if(GameData.gameLoop.unitList[3][i] >= GameLoop.pageRows + 2) {
                     GameData.gameLoop.unitList[6][i] = GameData.gameLoop.unitList[1][i] = -1;
                  }
               }
            }

            this.redrawMode = this.redrawMode == -1?(byte)2:(byte)4;
         }
      }

   }

    // ---- from BattleScreen.5.java ----


	// Moves the cursor one row down and scrolls the view along when it reaches the bottom edge.
	private void scrollDown() {
		// The cursor may move down only while its bottom row (cursorRow plus the height of the
		// cursor object minus one) stays above the last map row. When freeScroll is 0 the view's
		// scroll position does not limit the cursor.
		if ((GameData.session.freeScroll == 0 || GameData.view.topRow + GameData.view.visibleRows < GameData.view.rowCount)
				&& cursorRow + (cursorType >= 0 ? GameData.session.objectTables[19][cursorType] - 1 : 0) < GameData.view.rowCount - 1) {
			cursorRow++;
			// Scrolls when the cursor's bottom row comes within two rows of the bottom of the view
			// and the map has rows left below, or always when freeScroll is nonzero.
			if (cursorRow + (cursorType >= 0 ? GameData.session.objectTables[19][cursorType] - 1 : 0) >= GameData.view.topRow
					+ GameData.view.visibleRows - 2 && GameData.view.topRow + GameData.view.visibleRows < GameData.view.rowCount
					|| GameData.session.freeScroll != 0) {
				GameData.view.topRow++;
				// Shifts the 19-column row cache up by one so that each cached row stays matched
				// to its screen row after topRow grows. Row pageRows+1 is the last slot, and it
				// receives the new row.
				for (int i = 0; i < 19; i++) {
					for (int j = 0; j < GameLoop.pageRows + 2 - 1; j++) {
						GameData.session.rowCache[j][i] = GameData.session.rowCache[j + 1][i];
					}
				}
				// Marks the newly exposed bottom row as not cached (-1) so that it is rebuilt.
				for (int i = 0; i < 19; i++) {
					GameData.session.rowCache[GameLoop.pageRows + 2 - 1][i] = -1;
				}
				// Effects are stored with screen-relative rows, so each live one moves up one row.
				// An effect that leaves the top edge (row below 0) is freed by setting slots 1 and
				// 6 to -1.
				for (int k = 0; k < 50; k++) {
					if (GameData.session.effects[1][k] == -1) {
						continue;
					}
					GameData.session.effects[3][k]--;
					if (GameData.session.effects[3][k] < 0) {
						byte[] arr = GameData.session.effects[1];
						GameData.session.effects[6][k] = -1;
						arr[k] = -1;
					}
				}
				// The value -1 becomes 3, and any other state becomes 4. This records that a
				// scroll happened in this frame.
				scrollState = scrollState == -1 ? (byte) 3 : (byte) 4;
			}
		}
	}

	/**
	 * Sets the slider step. The first press moves by 1. After that the step rises to 2 at
	 * key-repeat level 4 and to 5 at level 8, and other levels keep the last step. Example:
	 * holding the key from 0 gives steps 1, 1, 1, 2, 2, 2, 2, 5.
	 */
	private void computeStep() {
		if (counter == 0) {
			counter = 1;
		} else if (GameData.session.keyRepeat == 4) {
			counter = 2;
		} else if (GameData.session.keyRepeat == 8) {
			counter = 5;
		}
	}

	private void handleMenuCommand() {
		// Ignores key-repeat levels 1 and 2 so that one press is not handled again while the key
		// is still held.
		if (GameData.session.keyRepeat >= 1 && GameData.session.keyRepeat <= 2) {
			return;
		}
		switch (GameData.session.command) {
			case 0:
				if (mode == 136 || mode == 137 || mode == 138) {
					beginTargeting();
				}
				GameData.session.command = -1;
				break;

			// In mode 136, case 1 confirms the current unit and leaves the mode. Modes other than
			// 151 only clear the command. Mode 151 falls through to the list-pick code below.
			case 1:
				if (mode == 136) {
					selectedUnit = currentUnit;
					GameData.session.command = -1;
					if (GameData.session.autoFollow) {
						pendingScreen = 271;
						pendingTimer = 0;
					}
					mode = -1;
					break;
				}
				if (mode != 151) {
					GameData.session.command = -1;
					break;
				}
				// falls through

			case 3:
				// Modes 136 to 138 open confirmation prompt 73 and save the mode so it can be
				// restored. The method returns at once so the list pick below does not run.
				if (mode == 136 || mode == 137 || mode == 138) {
					promptVisible = true;
					highlightIndex = -1;
					previousMode = mode;
					mode = 141;
					promptId = 73;
					hoverIndex = -1;
					confirming = true;
					needsRedraw = true;
					GameData.session.command = -1;
					return;
				}
				// falls through

			case 7:
			case 9:
				// Table 78 maps the command to a 1-based list position. The pick is taken only
				// when that position exists in the list.
				if (mode == 151 && GameData.session.tableData[GameData.session.tableOffsets[78] + GameData.session.command] <= listSize) {
					listIndex = GameData.session.tableData[GameData.session.tableOffsets[78] + GameData.session.command] - 1;
					markReachableTiles();
					mode = -1;
				}
				GameData.session.command = -1;
				break;

			case 2:
			case 14:
				// Cases 2 and 8 both scroll the list and, in mode 136, change the slider. The
				// slider is clamped to the range 0 to 50.
				if (!GameData.list.atTop) {
					GameData.list.scroll--;
				}
				if (mode == 136 && GameData.sliderValues[listIndex] < 50) {
					computeStep();
					GameData.sliderValues[listIndex] = (byte) BattleEngine.clamp(GameData.sliderValues[listIndex] + counter, 0, 50);
				}
				GameData.keyStates[12] = 0;
				break;

			case 4:
			case 15:
				if (GameLoop.touchEnabled) {
					pointerUsed = true;
				}
				if (mode == 138) {
					// In mode 138 the entry moves only for a unit whose slot 6868 value is
					// negative, and only when buildSlotEntries finds a valid neighbour (a value of
					// 0 or more).
					if (GameData.session.unitData[6868 - currentUnit] < 0 && buildSlotEntries(listIndex, -1) >= 0) {
						listIndex = buildSlotEntries(listIndex, -1);
						needsRedraw = true;
					}
				} else if (!confirming && mode != 141 && listIndex > 0) {
					listIndex--;
				}
				GameData.keyStates[10] = 0;
				break;

			case 5:
			case 16:
				// While a confirmation is open, the select key does nothing. Otherwise it tries to
				// select, then to attack, and ends the action only when both fail.
				if (!confirming) {
					if (mode == 151) {
						markReachableTiles();
					}
					if (selectUnit()) {
						break;
					}
					if (attackTarget()) {
						break;
					}
					endAction();
					GameData.session.command = -1;
				}
				break;

			case 6:
			case 17:
				if (GameLoop.touchEnabled) {
					pointerUsed = true;
				}
				if (mode == 138) {
					if (GameData.session.unitData[6868 - currentUnit] < 0 && buildSlotEntries(listIndex, 1) >= 0) {
						listIndex = buildSlotEntries(listIndex, 1);
						needsRedraw = true;
					}
				} else if (!confirming && mode != 141 && listIndex < listSize - 1) {
					listIndex++;
				}
				GameData.keyStates[11] = 0;
				break;

			case 8:
			case 18:
				if (!GameData.list.atBottom) {
					GameData.list.scroll++;
				}
				if (mode == 136 && GameData.sliderValues[listIndex] > 0) {
					computeStep();
					GameData.sliderValues[listIndex] = (byte) BattleEngine.clamp(GameData.sliderValues[listIndex] - counter, 0, 50);
				}
				GameData.keyStates[13] = 0;
				break;

			case 10:
			case 13:
				endAction();
				GameData.session.command = -1;
				break;

			case 11:
			case 12:
				if (selectUnit()) {
					break;
				}
				if (attackTarget()) {
					break;
				}
				endAction();
				GameData.session.command = -1;
				break;

			default:
				break;
		}
	}

	/**
	 * Draws one map cell for one pass. Step 1 is the pass that draws fog-hidden parts and
	 * overlays. Cell codes are: -1 to -100 for units, 121 to 123 for objects, 128 and up for
	 * decor, and 1001 to 1200 for structures. A placementCells value of 0 or more overrides the
	 * cell.
	 */
	private void processCell(int x, int y, int step) {
		int unit = -GameData.session.cells[y][x] >= 1 && -GameData.session.cells[y][x] <= 100
				|| GameData.placementCells[y][x] >= 0 && GameData.placementCells[y][x] < 121 ? 1 : 0;
		int structure = GameData.session.cells[y][x] >= 1001 && GameData.session.cells[y][x] <= 1200
				|| GameData.placementCells[y][x] == 127 ? 1 : 0;
		int npc = GameData.session.cells[y][x] >= 128 ? 1 : 0;
		int object = GameData.session.cells[y][x] >= 121 && GameData.session.cells[y][x] <= 123
				|| GameData.placementCells[y][x] >= 121 && GameData.placementCells[y][x] <= 123 ? 1 : 0;
		int spriteId;
		if (unit != 0) {
			if (GameData.placementCells[y][x] >= 0) {
				spriteId = GameData.placementCells[y][x] % 50;
			} else {
				spriteId = GameData.session.unitData[5656 - GameData.session.cells[y][x]];
			}
		} else if (structure != 0) {
			// Structure codes are split into blocks of 100. Within a block, offsets 0 to 49 give
			// sprite 15 and offsets 50 to 99 give sprite 16. Example: code 1060 gives 59 / 50 + 15
			// = 16.
			spriteId = (GameData.session.cells[y][x] - 1001) % 100 / 50 + 15;
		} else if (npc != 0 && GameData.session.cells[y][x] - 128 >= GameData.decorLimits[14]) {
			spriteId = GameData.decorSprites[GameData.session.cells[y][x] - 128];
		} else {
			spriteId = -1;
		}
		// Bit x & 31 of word x >> 5 is the visibility bit for column x. A value of 0 means the
		// cell is hidden in this pass.
		int tile = step == 1
				&& (GameData.session.visibility[GameData.session.currentPlayer][0][x >> 5][y] >> (x & 0x1F) & 1) == 0 ? 1 : 0;
		// A cell outside the view by more than one cell is still drawn if its sprite, which
		// extends right and down, reaches into the view.
		if (x < GameData.view.leftColumn - 1 || y < GameData.view.topRow - 1
				|| y >= GameData.view.topRow + GameData.view.visibleRows + 1) {
			if (spriteId < 0 || x < GameData.view.leftColumn - GameData.session.objectTables[18][spriteId]
					|| y <= GameData.view.topRow - GameData.session.objectTables[19][spriteId]) {
				return;
			}
		}
		if (tile != 0) {
			if (spriteId < 0 || structure != 0) {
				return;
			}
			// A hidden object is skipped only when every cell it covers is hidden. The scan stops
			// at the first visible cell.
			for (int tx = 0; tx < GameData.session.objectTables[18][spriteId] && tile != 0; tx++) {
				for (int ty = y > 0 ? -step : 0; ty < GameData.session.objectTables[19][spriteId] && tile != 0; ty++) {
					tile = (GameData.session.visibility[GameData.session.currentPlayer][0][x + tx >> 5][y + ty] >> (x + tx & 0x1F)
							& 1) == 0 ? 1 : 0;
				}
			}
			if (tile != 0) {
				return;
			}
		}
		if (object != 0) {
			if (GameData.session.currentPlayer == 1) {
				if (GameData.placementCells[y][x] >= 0) {
					spriteId = (short) GameData.placementCells[y][x];
				} else {
					spriteId = GameData.session.cells[y][x];
				}
				spriteId += 1437;
				// Object sprites are placed at 1437 plus (code - 121), which covers 1437 to 1439
				// for codes 121 to 123. Cells are 30 by 20 pixels.
				drawSpriteGroup(spriteId - 121, (x - GameData.view.leftColumn) * 30, (y - GameData.view.topRow) * 20);
			}
		} else if (unit != 0) {
			if ((GameData.session.visibility[GameData.session.currentPlayer][1][x >> 5][y] >> (x & 0x1F) & 1) != 0
					&& GameData.placementCells[y][x] < 0) {
				// Flag bit 2 of slot 6060 marks a unit as already drawn in this frame. This stops
				// a unit that covers several cells from being drawn more than once.
				if ((GameData.session.unitData[6060 - GameData.session.cells[y][x]] & 2) == 0
						&& (GameData.session.unitData[6363 - GameData.session.cells[y][x]] != x
								|| GameData.session.unitData[6464 - GameData.session.cells[y][x]] != y
								|| step != 0)) {
					drawLayer = 0;
					drawBattleSprites(spriteId,
							(GameData.session.unitData[6363 - GameData.session.cells[y][x]] - GameData.view.leftColumn) * 30 - shiftX,
							(GameData.session.unitData[6464 - GameData.session.cells[y][x]] - GameData.view.topRow) * 20 - shiftY, 0,
							-GameData.session.cells[y][x]);
					drawLayer = (byte) step;
				}
				GameData.session.unitData[6060 - GameData.session.cells[y][x]] |= 2;
			}
			// A unit's full body and overlays are drawn only from its anchor cell (slots 6363 and
			// 6464), and only once it has been marked as drawn. Placement previews of 50 and up
			// are drawn directly.
			if (GameData.placementCells[y][x] < 50
					&& (GameData.session.unitData[6363 - GameData.session.cells[y][x]] != x
							|| GameData.session.unitData[6464 - GameData.session.cells[y][x]] != y
							|| (GameData.session.unitData[6060 - GameData.session.cells[y][x]] & 2) == 0)) {
				return;
			}
			drawUnit(x, y, step, spriteId);
		} else if (structure != 0) {
			drawBattleSprites(
					GameData.placementCells[y][x] >= 0
							? GameData.buildingSprites[GameData.session.currentPlayer]
							: GameData.buildingSprites[GameData.session.cells[y][x] / 1101]
									+ (GameData.session.cells[y][x] - 1001) % 100 / 20,
					(x - GameData.view.leftColumn) * 30, (y - GameData.view.topRow) * 20, step, 0);
		} else if (npc != 0) {
			if (GameData.session.cells[y][x] - 128 < GameData.decorLimits[14]) {
				if (step == 1) {
					drawSpriteGroup(GameData.decorSprites[GameData.session.cells[y][x] - 128], (x - GameData.view.leftColumn) * 30,
							(y - GameData.view.topRow) * 20);
				}
			} else {
				drawBattleSprites(GameData.decorSprites[GameData.session.cells[y][x] - 128], (x - GameData.view.leftColumn) * 30,
						(y - GameData.view.topRow) * 20, step, 0);
			}
		}
	}

	private void drawUnit(int x, int y, int step, int spriteId) {
		drawBattleSprites(spriteId, (x - GameData.view.leftColumn) * 30, (y - GameData.view.topRow) * 20, step,
				GameData.placementCells[y][x] >= 0 ? 0 : -GameData.session.cells[y][x]);
		int team;
		if (GameData.placementCells[y][x] >= 0) {
			team = GameData.session.currentPlayer;
		} else {
			// Unit ids 1 to 50 belong to team 0, ids 51 to 100 to team 1, and so on.
			team = (-GameData.session.cells[y][x] - 1) / 50;
		}
		if (step == 1 && (GameData.placementCells[y][x] >= 0
				|| (GameData.session.unitData[5454 - GameData.session.cells[y][x]] + 1 & 0xff) > 1)) {
			int segment = 0;
			// Bar length in pixels: 30 plus 10 for each 35 that the table value is above 100.
			// Example: a value of 170 gives 170 - 100 = 70, then 70 / 35 = 2, so 2 * 10 + 30 = 50.
			int barLength = ((GameData.session.tableData[GameData.session.tableOffsets[70] + spriteId] & 0xff) - 100) / 35 * 10 + 30;
			int pieceWidth = GameData.session.objectTables[3][1479] & 0xff;
			if (GameData.placementCells[y][x] >= 0 || currentUnit == GameData.session.cells[y][x] && team == GameData.session.currentPlayer
					|| (GameData.session.unitData[6060 - GameData.session.cells[y][x]] & 1) != 0) {
				int scale = GameData.session.tableData[GameData.session.tableOffsets[70] + spriteId] & 0xff;
				if (GameData.placementCells[y][x] >= 0 || (GameData.session.unitData[6060 - GameData.session.cells[y][x]] & 1) != 0) {
					// Divides the base value by the team's bonus percentage, then by the upgrade
					// factor (20 + level) / 20. The upgrade counts only once the team reaches the
					// required level.
					scale = scale * 100 / (GameData.playerBonuses[team][3] * GameData.bonusRates[2] / 100 + 100) * 20
							/ (20
									+ (GameData.playerLevels[team] >= GameData.session.requiredLevel ? GameData.playerUpgrades[team][13] : 0));
				}
				drawSpriteGroup(((GameData.session.tableData[GameData.session.tableOffsets[70] + spriteId] & 0xff) - 100) / 35 + 1863,
						(x - GameData.view.leftColumn) * 30 + GameData.session.objectTables[18][spriteId] * 15 - 90,
						(y - GameData.view.topRow) * 20 - 60);
				barSprite = GameData.placementCells[y][x] < 0 && (GameData.session.unitData[6060 - GameData.session.cells[y][x]] & 1) == 0
						? 1479 - ((GameData.session.unitData[5454 - GameData.session.cells[y][x]] & 0xff) - 1) * 3 / scale
						: 1481;
				int filled = (GameData.placementCells[y][x] >= 0
						? (GameData.session.tableData[GameData.session.tableOffsets[70] + spriteId] & 0xff) / 10
						: GameData.session.unitData[5454 - GameData.session.cells[y][x]] & 0xff) * barLength / scale;
				barWidth = pieceWidth;
				// The bar is drawn from pieces pieceWidth wide, followed by a final partial piece
				// of filled % pieceWidth.
				for (segment = 0; segment < filled / pieceWidth; segment++) {
					drawScaledFrame(barSprite, barX + barWidth * segment, barY);
				}
				barWidth = filled % pieceWidth;
				drawScaledFrame(barSprite, segment * pieceWidth + barX, barY);
			}
			if (GameData.placementCells[y][x] < 0 && GameData.session.unitData[7171 - GameData.session.cells[y][x]] == 0
					|| GameData.placementCells[y][x] >= 100) {
				int centerX = (x - GameData.view.leftColumn) * 30 + (GameData.session.objectTables[18][spriteId] - 1) * 15;
				int centerY = (y - GameData.view.topRow) * 20 + (GameData.session.objectTables[19][spriteId] - 1) * 10;
				drawObject(269, centerX, centerY, frameCounter + x + y, -1);
			}
			if (GameData.placementCells[y][x] < 0) {
				int amount = -1;
				if (GameData.session.unitData[6868 - GameData.session.cells[y][x]] >= 0 && team == GameData.session.currentPlayer
						&& (GameData.session.tableData[GameData.session.tableOffsets[106] + spriteId] % 3 > 0 || spriteId == 4
								|| spriteId == 12)) {
					byte productType = spriteId == 4 || spriteId == 12 ? 0
							: GameData.view.productTypes[GameData.session.tableData[GameData.session.tableOffsets[GameData.session.tableData[GameData.session.tableOffsets[106]
									+ spriteId] * 2 + 107]
									+ GameData.session.tableData[GameData.session.tableOffsets[GameData.session.tableData[GameData.session.tableOffsets[106]
											+ spriteId] * 2 + 108]
											+ GameData.buildingLevels[GameData.session.tableData[GameData.session.tableOffsets[106] + spriteId]]]
									+ GameData.session.unitData[6868 - GameData.session.cells[y][x]]]];
					drawSpriteGroup(((GameData.session.tableData[GameData.session.tableOffsets[70] + spriteId] & 0xff) - 100) / 35 + 1863,
							(x - GameData.view.leftColumn) * 30 + GameData.session.objectTables[18][spriteId] * 15 - 90,
							(y - GameData.view.topRow) * 20 - 60 + 5);
					int progress = GameData.session.unitData[6565 - GameData.session.cells[y][x]] * barLength;
					int duration;
					if (spriteId == 4 || spriteId == 12) {
						int total = GameData.session.unitData[6767 - GameData.session.cells[y][x]] * 20;
						duration = total
								/ (20 + (GameData.playerLevels[GameData.session.currentPlayer] >= GameData.session.requiredLevel
										? GameData.playerUpgrades[GameData.session.currentPlayer][12]
										: 0));
					} else {
						int total = GameData.session.tableData[productType + GameData.session.tableOffsets[53]]
								* GameData.view.productRates[GameData.session.tableData[GameData.session.tableOffsets[106] + spriteId]] / 10 * 20;
						duration = total
								/ (20 + (GameData.playerLevels[GameData.session.currentPlayer] >= GameData.session.requiredLevel
										? GameData.playerUpgrades[GameData.session.currentPlayer][(GameData.session.tableData[GameData.session.tableOffsets[106]
												+ spriteId] % 3 + 10) - 1]
										: 0));
					}
					// Production progress scaled to the bar length, shown as the same
					// piece-by-piece bar using sprite 1480. duration is reduced by the relevant
					// upgrade in the same (20 + level) way.
					int done = progress / duration;
					barWidth = pieceWidth;
					int part;
					for (part = 0; part < done / pieceWidth; part++) {
						drawScaledFrame(1480, barX + barWidth * part, barY);
					}
					barWidth = done % pieceWidth;
					drawScaledFrame(1480, part * pieceWidth + barX, barY);
					if (GameData.session.tableData[GameData.session.tableOffsets[106] + spriteId] % 3 > 0) {
						amount = 0;
						// Adds up the queue counts of the slots that follow this unit's first slot
						// and still belong to it, up to slot limit 60.
						for (int slot = GameData.session.unitData[6767 - GameData.session.cells[y][x]]; slot < 60
								&& GameData.view.queueOwners[slot] == -GameData.session.cells[y][x]; slot++) {
							amount += GameData.view.queueCounts[slot];
						}
					}
				}
				if ((GameData.session.unitData[6060 - GameData.session.cells[y][x]] & 4) == 0) {
					boolean inSquad = false;
					for (int index = 0; index < GameData.squadUnits.length; index++) {
						if (GameData.squadUnits[index] == -GameData.session.cells[y][x]) {
							inSquad = true;
							break;
						}
					}
					int index;
					if (inSquad) {
						drawSpriteGroup(1870, (x - GameData.view.leftColumn) * 30 + GameData.session.objectTables[18][spriteId] * 15 - 90
								- barLength / 2, (y - GameData.view.topRow) * 20 - 60 + 5);
						// An amount of -1 means no production count was found, so the frame is
						// drawn here instead.
						if (amount < 0) {
							drawSpriteGroup(((GameData.session.tableData[GameData.session.tableOffsets[70] + spriteId] & 0xff) - 100) / 35 + 1863,
									(x - GameData.view.leftColumn) * 30 + GameData.session.objectTables[18][spriteId] * 15 - 90,
									(y - GameData.view.topRow) * 20 - 60 + 5);
						}
						amount = 0;
						for (index = 0; index < GameData.squadUnits.length; index++) {
							if (GameData.squadUnits[index] == -GameData.session.cells[y][x]) {
								amount += GameData.squadCounts[index];
							}
						}
					}
					if (amount >= 0) {
						ScrollableText.addText(
								(x - GameData.view.leftColumn) * 30 + GameData.session.objectTables[18][spriteId] * 15 + barLength / 2 + 4,
								(y - GameData.view.topRow) * 20 - 5, 0, amount + "", 2);
						GameData.list.setColor(GameData.session.textColors[drawLayer]);
					}
				} else {
					drawSpriteGroup(1882,
							(GameData.session.unitData[6363 - GameData.session.cells[y][x]] - GameData.view.leftColumn) * 30
									+ (GameData.session.objectTables[18][spriteId] - 1) * 15 - 90,
							(GameData.session.unitData[6464 - GameData.session.cells[y][x]] - GameData.view.topRow) * 20
									+ (GameData.session.objectTables[19][spriteId] - 1) * 10 - 60);
				}
				// Draws the four corner markers of the selected unit at its anchor and far
				// corners. An animated object is used when markerFrame is 0 or more, and a static
				// group otherwise.
				if (currentUnit == GameData.session.cells[y][x] && markerSprite >= 0) {
					if (markerFrame >= 0) {
						drawObject(markerSprite,
								(GameData.session.unitData[6363 - GameData.session.cells[y][x]] - GameData.view.leftColumn) * 30,
								(GameData.session.unitData[6464 - GameData.session.cells[y][x]] - GameData.view.topRow) * 20, markerFrame, -1);
						drawObject(markerSprite + 1,
								(GameData.session.unitData[6363 - GameData.session.cells[y][x]] + GameData.session.objectTables[18][spriteId] - 1
										- GameData.view.leftColumn) * 30,
								(GameData.session.unitData[6464 - GameData.session.cells[y][x]] - GameData.view.topRow) * 20, markerFrame, -1);
						drawObject(markerSprite + 2,
								(GameData.session.unitData[6363 - GameData.session.cells[y][x]] - GameData.view.leftColumn) * 30,
								(GameData.session.unitData[6464 - GameData.session.cells[y][x]] + GameData.session.objectTables[19][spriteId] - 1
										- GameData.view.topRow) * 20,
								markerFrame, -1);
						drawObject(markerSprite + 3,
								(GameData.session.unitData[6363 - GameData.session.cells[y][x]] + GameData.session.objectTables[18][spriteId] - 1
										- GameData.view.leftColumn) * 30,
								(GameData.session.unitData[6464 - GameData.session.cells[y][x]] + GameData.session.objectTables[19][spriteId] - 1
										- GameData.view.topRow) * 20,
								markerFrame, -1);
					} else {
						drawSpriteGroup(markerSprite,
								(GameData.session.unitData[6363 - GameData.session.cells[y][x]] - GameData.view.leftColumn) * 30,
								(GameData.session.unitData[6464 - GameData.session.cells[y][x]] - GameData.view.topRow) * 20);
						drawSpriteGroup(markerSprite + 1,
								(GameData.session.unitData[6363 - GameData.session.cells[y][x]] + GameData.session.objectTables[18][spriteId] - 1
										- GameData.view.leftColumn) * 30,
								(GameData.session.unitData[6464 - GameData.session.cells[y][x]] - GameData.view.topRow) * 20);
						drawSpriteGroup(markerSprite + 2,
								(GameData.session.unitData[6363 - GameData.session.cells[y][x]] - GameData.view.leftColumn) * 30,
								(GameData.session.unitData[6464 - GameData.session.cells[y][x]] + GameData.session.objectTables[19][spriteId] - 1
										- GameData.view.topRow) * 20);
						drawSpriteGroup(markerSprite + 3,
								(GameData.session.unitData[6363 - GameData.session.cells[y][x]] + GameData.session.objectTables[18][spriteId] - 1
										- GameData.view.leftColumn) * 30,
								(GameData.session.unitData[6464 - GameData.session.cells[y][x]] + GameData.session.objectTables[19][spriteId] - 1
										- GameData.view.topRow) * 20);
					}
				}
			}
		}
	}

    // ---- from BattleScreen.6.java ----


    private void drawSlot(int kind, int state, int slot, int anchorX, int anchorY) {
        switch (kind) {
            case 0:
                switch (state) {
                    case 0:
                        if (GameData.iconFrames[4] >= 0) {
                            drawObject(slot, anchorX, anchorY, GameData.iconFrames[4], -1);
                        }
                        break;
                    case 1:
                        if (GameData.iconFrames[6] >= 0) {
                            drawObject(slot, anchorX, anchorY, GameData.iconFrames[6], -1);
                        }
                        break;
                    default:
                        ScrollableText.addText(anchorX, anchorY, 0, "" + (int) GameData.battle.playerStats[GameData.battle.currentPlayer][0], -1);
                        break;
                }
                break;
            case 1:
                switch (state) {
                    case 0:
                        // The marker shows only while the count plus extraCount exceeds the limit
                        // in stat 3.
                        if (GameData.battle.playerStats[GameData.battle.currentPlayer][2] + extraCount > GameData.battle.playerStats[GameData.battle.currentPlayer][3]) {
                            drawSpriteGroup(slot, anchorX, anchorY);
                        }
                        break;
                    case 1:
                        if (GameData.iconFrames[8] >= 0) {
                            drawObject(slot, anchorX, anchorY, GameData.iconFrames[8], -1);
                        }
                        break;
                    default:
                        ScrollableText.addText(anchorX, anchorY, 0, GameData.battle.playerStats[GameData.battle.currentPlayer][2] + extraCount + "/" + (int) GameData.battle.playerStats[GameData.battle.currentPlayer][3], -1);
                        break;
                }
                break;
            case 2:
                switch (state) {
                    case 0:
                        if (GameData.iconFrames[5] >= 0) {
                            drawObject(slot, anchorX, anchorY, GameData.iconFrames[5], -1);
                        }
                        break;
                    case 1:
                        if (GameData.iconFrames[7] >= 0) {
                            drawObject(slot, anchorX, anchorY, GameData.iconFrames[7], -1);
                        }
                        break;
                    default:
                        // Alignment flag 0 is used only when icon frame 5 is 0 or 1.
                        ScrollableText.addText(anchorX, anchorY, 0, "" + (int) GameData.battle.playerStats[GameData.battle.currentPlayer][4], GameData.iconFrames[5] >= 0 && GameData.iconFrames[5] <= 1 ? 0 : -1);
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
                        if (GameData.iconFrames[9] >= 0) {
                            drawObject(slot, anchorX, anchorY, GameData.iconFrames[9], -1);
                        }
                        break;
                    default:
                        if (GameData.battle.minimapShown) {
                            // Window origin is the view's left column + 8 and middle row, minus
                            // the half-size stored in state 0, so this case needs state 0 to run
                            // first for the same slot.
                            int startmapX = GameData.mapView.viewLeft + 8 - this.anchorX;
                            int startmapY = GameData.mapView.viewTop + GameData.mapView.viewRows / 2 - this.anchorY;
                            drawFrame(GameData.battle.layers[layerIndex], x + 15, y + 10, anchorX, anchorY);
                            // The loops cover twice the stored half-size in each axis; rows and
                            // columns outside the map are skipped, so a window near the edge draws
                            // partly empty.
                            for (int i = 0; i < this.anchorY * 2; i++) {
                                if (startmapY + i >= 0 && startmapY + i < GameData.mapView.rows) {
                                    for (int i2 = 0; i2 < this.anchorX * 2; i2++) {
                                        if (startmapX + i2 >= 0 && startmapX + i2 < GameData.mapView.columns) {
                                            // one visibility bit per cell, 32 columns packed into each int
                                            if ((GameData.battle.visibility[GameData.battle.currentPlayer][0][startmapX + i2 >> 5][startmapY + i] >> (startmapX + i2 & 31) & 1) != 0) {
                                                int i3 = GameData.battle.cells[startmapY + i][startmapX + i2];
                                                if (i3 >= 1 && i3 <= 100) {
                                                    if ((GameData.battle.visibility[GameData.battle.currentPlayer][1][startmapX + i2 >> 5][startmapY + i] >> (startmapX + i2 & 31) & 1) != 0) {
                                                        int j = i3 + 2323;
                                                        // Visible enemy-held cell: the sprite group comes
                                                        // from the unit's record, offset by four groups for
                                                        // ids 51..100, so ids 1..50 and 51..100 draw from
                                                        // two separate sets of four.
                                                        drawSpriteGroup(GameData.battle.byteData[GameData.battle.byteOffsets[68] + GameData.battle.unitData[j]] + 2148 + (i3 - 1) / 50 * 4, i2 - 90, i - 60);
                                                        // The frame index is drawn only if it lies within
                                                        // frame range 290 (end minus start), so a stale or
                                                        // negative value skips the overlay rather than
                                                        // indexing past the sprite's frames.
                                                        if (GameData.battle.unitData[i3 + 5151] >= 0 && GameData.battle.unitData[i3 + 5151] <= GameData.battle.frameRanges[6][290] - GameData.battle.frameRanges[5][290]) {
                                                            drawObject(290, i2, i, GameData.battle.unitData[i3 + 5151], -1);
                                                        }
                                                    }
                                                } else if (-i3 >= 1 && -i3 <= 100 && (GameData.battle.unitData[-i3 + 6060] >> 1 & 1) != 0 && GameData.battle.unitData[-i3 + 5252] == startmapX + i2 && GameData.battle.unitData[-i3 + 5353] == startmapY + i) {
                                                    drawSpriteGroup((-i3 - 1) / 50 * 4 + 2148, i2 - 90, i - 60);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Clip is reset to a 1000x1000 area so later drawing is not cut to the
                            // minimap rectangle.
                            drawFrame(GameData.battle.layers[layerIndex], 0, 0, 1000, 1000);
                        }
                        break;
                }
                break;
            case 4:
                if(GameData.battle.minimapShown){
                    drawSpriteGroup(slot, anchorX, anchorY);
                }
                else{
                    // Map cells are redrawn at most once every 10 ticks; the cached image is
                    // blitted each call.
                    if(GameData.battle.tick - lastTick >= 10){
                    drawMapCells(slot + 1);
                    }
                    GameData.battle.layers[layerIndex].drawImage(GameData.battle.images[2], 1 * (x + 15), 1 * (y + 10), 0);
                }
                break;
            case 5:
                drawSpriteGroup((GameData.battle.firstSide ? 0 : 1) + slot, anchorX, anchorY);
                break;
            case 6:
                if(GameData.timeBarIndex >= 0 ){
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
                            dragOffset = dragStart - anchorX - (GameData.turnEndTicks[GameData.battle.currentPlayer] <= GameData.turnStartTick ? 0 : (dragStart - anchorX) * (GameData.battle.tick - GameData.turnStartTick) / (GameData.turnEndTicks[GameData.battle.currentPlayer] - GameData.turnStartTick));
                            drawScaledFrame(slot, anchorX, anchorY);
                            break;
                        case 3:
                            tryPaintFrame(GameData.battle.layers[layerIndex], sprite, 0, 0, sprite.getWidth() / 1, sprite.getHeight() / 1, anchorX + 15 + x - GameData.battle.cameraX, anchorY + 10 + y - GameData.battle.cameraY, 0);
                            break;
                    }
                }
            }
                break;
            case 7:
                // The countdown blinks (hidden 3 of every 6 frames) in its last 5 seconds;
                // settings[4][0] is the turn length in seconds.
                if ((GameData.battle.turnState == 0 || GameData.battle.turnState == 3) && !(GameData.battle.turnState == 0 && GameData.battle.turnStartTime + GameData.settings[4][0] * 1000 - GameData.battle.currentTime < 5000 && frameTick % 6 >= 3)) {
                    // In state 0 the time left is shown in seconds from wall-clock ms; in state 3
                    // it comes from ticks at 8 per second. Single digits get a leading zero.
                    long l = GameData.battle.turnState == 0 ? (GameData.battle.turnStartTime + GameData.settings[4][0] * 1000 - GameData.battle.currentTime) / 1000 : ((GameData.turnCounters[0] + 1) * GameData.settings[5][0] * 8 - GameData.battle.tick) / 8;
                    ScrollableText.addText(anchorX, anchorY, 1, (l < 10 ? "0" : "") + l, GameData.battle.turnState == 0 ? 0 : -1);
                }
                break;
            case 8:
                if (GameData.battle.turnState != 0 && GameData.battle.turnState != 3) {
                    drawObject(slot, anchorX, anchorY, frameTick, -1);
                }
                break;
            case 9:
                if (GameData.battle.turnState == 0 && GameData.battle.turnStartTime + GameData.settings[4][0] * 1000 - GameData.battle.currentTime < 5000) {
                    drawObject(slot, anchorX, anchorY, frameTick, -1);
                }
                break;
            case 10:
                drawSpriteGroup((GameData.battle.turnState == 0 ? 1 : 0) + slot, anchorX, anchorY);
                break;
            case 11:
                drawSpriteGroup(slot, anchorX, GameLoop.textWidth + anchorY);
                break;
            case 12:
                if (GameData.battle.heroStats[0][50] > 0) {
                    switch (state) {
                        case 0:
                            drawSpriteGroup(slot, anchorX, GameLoop.textWidth + anchorY);
                            break;
                        case 1:
                            ScrollableText.addText(anchorX, GameLoop.textWidth + anchorY, 1, "" + (int) GameData.battle.heroStats[0][50], -1);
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
                GameData.buttonRects[0][i] = anchorX;
                GameData.buttonRects[1][i] = anchorY + (state == 0 ? 0 : GameLoop.textWidth);
                GameData.buttonRects[2][i] = GameData.battle.slotLayout[3][slot];
                GameData.buttonRects[3][i] = GameData.battle.slotLayout[4][slot];
                break;
        }
    }

    private static void drawQuad(AbstractGraphics gfx, int i, int j, int k, int l) {
        gfx.drawRect(i, j, k, l);
    }

    /**
     * When flag is set, GameData.lastIndex is set to the range end even if i is outside the range.
     */
    private static boolean isInRange(int i, boolean flag) {
        if (flag) {
            GameData.lastIndex = GameData.range.last;
        }
        return i >= GameData.range.first && i <= GameData.range.last;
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
            GameData.battle.layers[1].drawImage(GameData.battle.images[0], GameData.battle.byteData[GameData.battle.byteOffsets[12] + phase * 2] * 20 * 1, GameData.battle.byteData[GameData.battle.byteOffsets[12] + phase * 2 + 1] * 20 * 1, 0);
            GameData.battle.layers[0].drawImage(GameData.battle.images[1], 0, 0, 0);
        } else {
            enterLevel(false);
            phase = 4;
            // Recentering happens once per request, on the view's left column + 8 and middle row,
            // like the minimap window in drawSlot.
            if (needsCenter) {
                gridCol = GameData.mapView.viewLeft + 8;
                gridRow = GameData.mapView.viewTop + GameData.mapView.viewRows / 2;
                needsCenter = false;
            }
            // A map narrower than 440 px is shown whole from column 0; otherwise the first column
            // is clamped so the 440 px window never runs past either map edge.
            if (GameData.mapView.columns * cellSize < 440) {
                gridW = GameData.mapView.columns * cellSize;
                gridStartCol = 0;
            } else {
                gridW = 440;
                // Example: cellSize 4 and gridCol 30 give 30 - 440/2/4 = -25, clamped to 0.
                gridStartCol = BattleEngine.clamp(gridCol - gridW / 2 / cellSize, 0, GameData.mapView.columns - gridW / cellSize);
            }
            if (GameData.mapView.rows * cellSize < maxGridH) {
                gridH = GameData.mapView.rows * cellSize;
                gridStartRow = 0;
            } else {
                gridH = maxGridH;
                gridStartRow = BattleEngine.clamp(gridRow - gridH / 2 / cellSize, 0, GameData.mapView.rows - gridH / cellSize);
            }
            // The grid is centered across a 480-wide screen and vertically in the text area
            // height.
            gridLeft = (480 - gridW) / 2;
            controller = (GameLoop.textWidth - gridH) / 2;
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
            GameData.battle.layers[layerIndex].setColor(1825);
            drawSprite(GameData.battle.layers[layerIndex], x + 15 + gridLeft, y + 10 + controller, gridW, gridH);
        }
        drawFrame(GameData.battle.layers[layerIndex], x + 15 + gridLeft, y + 10 + controller, gridW, gridH);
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
                short word0 = GameData.battle.cells[gridStartRow + (k1 - controller) / cellSize][gridStartCol + (l1 - gridLeft) / cellSize];
                int k2;
                // A column index below 32 always uses word 0 of the visibility bitmap; layer 0
                // clear means the cell was never seen and is drawn as -101, the fog color.
                if ((GameData.battle.visibility[GameData.battle.currentPlayer][0][gridStartCol + (l1 - gridLeft) / cellSize >> 5 == 0 ? 0 : gridStartCol + (l1 - gridLeft) / cellSize >> 5][gridStartRow + (k1 - controller) / cellSize] >> (gridStartCol + (l1 - gridLeft) / cellSize & 31) & 1) == 0) {
                    word0 = -101;
                    k2 = 0;
                } else if ((GameData.battle.visibility[GameData.battle.currentPlayer][1][gridStartCol + (l1 - gridLeft) / cellSize >> 5 == 0 ? 0 : gridStartCol + (l1 - gridLeft) / cellSize >> 5][gridStartRow + (k1 - controller) / cellSize] >> (gridStartCol + (l1 - gridLeft) / cellSize & 31) & 1) == 0) {
                    if (-word0 >= 1 && -word0 <= 100 && (GameData.battle.unitData[-word0 + 6060] >> 1 & 1) == 0) {
                        word0 = 0;
                    }
                    k2 = 3;
                } else {
                    k2 = 0;
                }
                // The first of the 15 thresholds that is >= the cell value picks the color class;
                // a value above all of them draws nothing for that cell.
                for (int l2 = 0; l2 < 15; l2++) {
                    if (word0 > GameData.battle.shortData[GameData.battle.shortOffsets[3] + l2]) {
                        continue;
                    }
                    // Last cell in the row: the pending run is flushed, extended by one if this
                    // cell has the same color and palette, otherwise drawn and followed by a
                    // single cell in the new color.
                    if (l1 >= l4 - cellSize) {
                        if (byte0 == GameData.battle.byteData[GameData.battle.byteOffsets[90] + l2]
                                && l5 == k2) {
                            drawSprite(GameData.battle.layers[layerIndex], x + 15 + k5, y + 10 + k1, (j1 + 1) * cellSize, cellSize);
                        } else {
                            drawSprite(GameData.battle.layers[layerIndex], x + 15 + k5, y + 10 + k1, j1 * cellSize, cellSize);
                            GameData.battle.layers[layerIndex].setColorRgb(GameData.battle.byteData[GameData.battle.byteOffsets[k2 + 84] + l2] & 0xff, GameData.battle.byteData[GameData.battle.byteOffsets[k2 + 85] + l2] & 0xff, GameData.battle.byteData[GameData.battle.byteOffsets[k2 + 86] + l2] & 0xff);
                            drawSprite(GameData.battle.layers[layerIndex], x + 15 + l1, y + 10 + k1, cellSize, cellSize);
                        }
                        // Run state is cleared at row end, so runs never wrap into the next row.
                        byte0 = -1;
                        j1 = 0;
                        break;
                    }
                    // Same color and palette as the run so far: lengthen the run and draw nothing
                    // yet.
                    if (byte0 == GameData.battle.byteData[GameData.battle.byteOffsets[90] + l2] && l5 == k2) {
                        j1++;
                        break;
                    }
                    // Color changed: draw the finished run, then start a new one of length 1 at
                    // this x.
                    if (j1 > 0) {
                        drawSprite(GameData.battle.layers[layerIndex], x + 15 + k5, y + 10 + k1, j1 * cellSize, cellSize);
                    }
                    byte0 = GameData.battle.byteData[GameData.battle.byteOffsets[90] + l2];
                    GameData.battle.layers[layerIndex].setColorRgb(GameData.battle.byteData[GameData.battle.byteOffsets[k2 + 84] + l2] & 0xff, GameData.battle.byteData[GameData.battle.byteOffsets[k2 + 85] + l2] & 0xff, GameData.battle.byteData[l2 + GameData.battle.byteOffsets[k2 + 86]] & 0xff);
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

        drawFrame(GameData.battle.layers[layerIndex], 0, 0, 1000, 1000);
        phase = -1;
    }

    private void selectHintIcon() {
        if (currentAction == 16) {
            drawBattleSprites(147, 240, 0, 1, false);
            drawBattleSprites(148, 240, GameLoop.textWidth, 1, false);
        } else if (currentAction == 41) {
            drawBattleSprites(143, 240, GameLoop.textWidth / 2, 1, false);
        } else if (currentAction != 9 && currentAction != 10 && currentAction != 11 && currentAction != 57 && currentAction != 58 && currentAction != 116 && currentAction != 121 && currentAction != 122) {
            if (currentAction == 98 || currentAction == 64) {
                drawBattleSprites(144, 240, GameLoop.textWidth / 2, 1, false);
            } else if (currentAction == 72 || currentAction == 30) {
                drawBattleSprites(142, 240, GameLoop.textWidth / 2, 1, false);
            } else if (currentAction == 53 || currentAction == 60 || currentAction == 65) {
                drawBattleSprites(139, 240, GameLoop.textWidth / 2, 1, false);
            } else if (currentAction == 22 || currentAction == 120 || currentAction == 19 || currentAction == 46 || currentAction == 20 || currentAction == 29 || currentAction == 79 || currentAction == 106 || currentAction == 107 || currentAction == 108 || currentAction == 109 || currentAction == 110) {
                drawBattleSprites(145, 240, GameLoop.textWidth / 2, 1, false);
            } else if ((GameData.battle.byteData[GameData.battle.byteOffsets[101] + (currentAction >> 3)] & 1 << (currentAction & 7)) != 0 || currentAction == 125) {
                deployed = true;
                drawBattleSprites(141, 240, GameLoop.textWidth / 2, 1, false);
            } else {
                deployed = false;
                drawBattleSprites(141, 240, GameLoop.textWidth / 2, 1, false);
                drawSpriteGroup(currentAction == 55 ? 1952 : 1951, 150, dialogY + rowHeight / 2 * rowIndex + 8 - 0 - 60);
            }
        } else {
            drawBattleSprites(140, 240, GameLoop.textWidth / 2, 1, false);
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
                if (GameData.statsCount > 0 && !(computeChecksum() <= 0)) {
                    ScrollableText.addText(x, y, 1, labelText, -1);
                }
                break;
            case 2:
                if (alertCount > 0) {
                    drawObject(slot, x, y, frameTick, -1);
                }
                break;
            case 3:
                if (GameData.activeItem == null || GameData.activeItem.count <= 0) {
                    break;
                }
                drawObject(slot, x, y, frameTick, -1);
                break;
        }
    }

    private void drawCell(int kind, int state, int slot, int anchorX, int anchorY) {
        switch (kind) {
            default:
                if (GameData.battle.viewMode == 2) {
                    // In view mode 2 only kinds 3 and 4 show text: state 2 draws "-" or "+", later
                    // states draw the value from table 77.
                    if (kind > 2 && kind < 5 && state > 1) {
                        ScrollableText.addText(anchorX, anchorY, state == 2 ? 1 : 0, state == 2 ? kind == 3 ? "-" : "+" : ("" + GameData.battle.byteData[GameData.battle.byteOffsets[77] + kind - 3]), state == 2 ? -1 : 1);
                    }
                } else {
                    // No controls in turn states 1 to 3, at moveDir 151, or once the move limit is
                    // reached.
                    if (GameData.battle.turnState == 2 || GameData.battle.turnState == 1 || GameData.battle.turnState == 3 || moveDir == 151 || lastTime >= GameData.battle.moveLimit) {
                        break;
                    }
                    if (state == 1 && GameData.iconFrames[kind + 0 - 2] >= 0) {
                        drawObject(slot, anchorX, anchorY, GameData.iconFrames[kind + 0 - 2], -1);
                    }
                    // The selected entry draws its highlight and uses alignment 2 in place of 1.
                    if (kind - 1 == clearCount) {
                        if (state == 0) {
                            drawSpriteGroup(slot, anchorX, anchorY);
                        } else if (state > 1) {
                            ScrollableText.addText(anchorX, anchorY, state == 2 ? 1 : 0, ("" + (state == 2 ? GameData.battle.heroStats[kind - 1][50] : GameData.battle.byteData[GameData.battle.byteOffsets[77] + kind - 2])), state == 2 ? 0 : 2);
                        }
                    } else if (state > 1) {
                        ScrollableText.addText(anchorX, anchorY, state == 2 ? 1 : 0, ("" + (state == 2 ? GameData.battle.heroStats[kind - 1][50] : GameData.battle.byteData[GameData.battle.byteOffsets[77] + kind - 2])), state == 2 ? -1 : 1);
                    }
                }
                break;
            case 1:
                if (GameData.battle.turnState == 2 || GameData.battle.turnState == 1 || GameData.battle.turnState == 3 || moveDir == 151 || lastTime >= GameData.battle.moveLimit) {
                    break;
                }
                drawSpriteGroup(slot, anchorX, anchorY);
                break;
            case 6:
                drawSpriteGroup((GameData.battle.firstSide ? 0 : 1) + slot, anchorX, anchorY);
                break;

            case 15: // store button position
                // View mode 1 writes a button rect for every state; otherwise only states 1 and 2,
                // indexed one entry lower in table 77.
                if (state > 0 && state < 3 || GameData.battle.viewMode == 1) {
                    byte byte1 = GameData.battle.byteData[GameData.battle.byteOffsets[77] + state - (GameData.battle.viewMode == 1 ? 0 : 1)];
                    GameData.buttonRects[0][byte1] = anchorX;
                    GameData.buttonRects[1][byte1] = anchorY;
                    GameData.buttonRects[2][byte1] = GameData.battle.slotLayout[3][slot];
                    GameData.buttonRects[3][byte1] = GameData.battle.slotLayout[4][slot];
                }
        }
    }

    private static void drawFrame(AbstractGraphics gfx, int i, int j, int k, int l) {
        gfx.setClip(i, j, k, l);
    }

    // ---- from BattleScreen.7.java ----



	private void drawUnitShopItem(int kind, int mode, int x, int y, int slot) {
		// The number of entries in the current sub-category is the gap between two consecutive
		// start offsets in the table, so subIndices must stay one below the last offset.
		this.mapWidth = GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108] + GameData.subIndices[GameData.categoryIndex] + 1]
				- GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108] + GameData.subIndices[GameData.categoryIndex]];
		// Clamps the selection into 0..mapWidth-1; with an empty sub-category mapWidth-1 is -1 and
		// the clamp yields -1.
		this.actionArg = Math.min(Math.max(this.actionArg, 0), this.mapWidth - 1);
		int index = GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 107] + GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108] + GameData.subIndices[GameData.categoryIndex]]
				+ this.actionArg];
		byte tile = GameData.session.unitTypes[index];
		switch (kind) {
		case 0:
			if (this.actionArg > 0) {
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameData.buttonFrames[10] >= 0)
					drawAnimated(x, y, slot, GameData.buttonFrames[10], -1);
			}
			break;

		case 1:
			if (this.actionArg < this.mapWidth - 1) {
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameData.buttonFrames[11] >= 0)
					drawAnimated(x, y, slot, GameData.buttonFrames[11], -1);
			}
			break;
		case 2:
			// The increase button only shows while the count is below 50, the decrease button only
			// while it is above 0.
			if (GameData.unitCounts[actionArg] < 50) {
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameData.buttonFrames[12] >= 0)
					drawAnimated(x, y, slot, GameData.buttonFrames[12], -1);
			}
			break;
		case 3:
			if (GameData.unitCounts[actionArg] > 0) {
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameData.buttonFrames[13] >= 0)
					drawAnimated(x, y, slot, GameData.buttonFrames[13], -1);
			}
			break;
		case 4:
			// Moves from the unit index to its description text id.
			index += 212;
			ScrollableText.addSimple(y, slot, 1, index);
			break;

		case 5:
			if (GameLoop.hasB01) {
				if (this.portraitDirty) {
					try {
						// Portrait files are named with a two-digit, zero-padded number, e.g.
						// portrait 4 loads "/r/u05". Loading runs only while portraitDirty is set;
						// a failed load keeps the previous renderer and still clears the flag.
						this.renderer = Sprite.load("/r/u"
								+ (GameData.unitPortraits[GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 107]
										+ GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108]
												+ GameData.subIndices[GameData.categoryIndex]]
										+ this.actionArg]] + 1 < 10 ? "0"
										+ (GameData.unitPortraits[GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 107]
												+ GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108]
														+ GameData.subIndices[GameData.categoryIndex]]
												+ this.actionArg]] + 1) : (GameData.unitPortraits[GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 107]
										+ GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108]
												+ GameData.subIndices[GameData.categoryIndex]]
										+ this.actionArg]] + 1)));
					} catch (Exception e) {

					}
					this.portraitDirty = false;
				}

				// If no portrait has ever loaded, renderer may still be null here and getWidth
				// throws.
				tryPaintFrame(GameData.world.canvases[this.bufferIndex], this.renderer, 0, 0,
						this.renderer.getWidth(), this.renderer.getHeight(), y + 15, slot + 10, 0);
			} else
				drawFrame(GameData.unitPortraits[GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 107]
						+ GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108] + GameData.subIndices[GameData.categoryIndex]]
						+ this.actionArg]] + x, y, slot);
			break;
		case 6:
			ScrollableText.addText(y, slot, 1, "" + GameData.unitCounts[this.actionArg], -1);
			break;
		case 7:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.world.unitStats[4][tile], -1);
			break;
		case 8:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.world.unitStats[2][tile], -1);
			break;
		case 9:
			ScrollableText.addText(y, slot, 1, ""
					+ (10 - GameData.world.unitStats[0][tile]), -1);
			break;
		case 10:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.world.values[tile + GameData.world.valueOffsets[5]]
					* GameData.session.rates[0] / 10, -1);
			break;
		case 11:
			if (this.actionArg == GameData.world.unitData[-selectedUnit + 6868])
				if (mode == 0)
					drawFrame(x, y, slot);
				else {
					int j = 0;
					int hpPerUnit = GameData.world.table[tile + GameData.world.tableOffsets[53]]
							* GameData.session.multipliers[GameData.world.table[GameData.world.tableOffsets[106]
									+ GameData.world.unitData[-selectedUnit + 5656]]]
							/ 10
							* 20;
					int bonusHP = (GameData.techLevels[GameData.world.playerIndex] >= GameData.world.techRequirement) ? GameData.techBonuses[GameData.world.playerIndex][10
							+ GameData.world.table[GameData.world.tableOffsets[106] + GameData.world.unitData[-selectedUnit + 5656]] % 3
							- 1]
							: 0;
					// Dividing by 20 plus the tech bonus lowers the per-unit share as the bonus
					// rises, so the same total gives more units. With no bonus, hpPerUnit is back
					// to table value times multiplier over 10, e.g. 60*10/10*20/20 = 60. A zero
					// result makes the next division throw.
					hpPerUnit /= 20 + bonusHP;
					// Scales the stored value by 52 before dividing, so the bar count comes out in
					// frame-1482 width units; integer division truncates toward zero.
					int units = GameData.world.unitData[-selectedUnit + 6565] * 52 / hpPerUnit;
					// Draws full-width bar pieces one after another, each offset by the piece
					// width; a piece width of 0 in frameInfo makes this division throw.
					for (; j < units
							/ (GameData.world.frameInfo[3][1482] & 0xFF); j++) {
						this.barWidth = GameData.world.frameInfo[3][1482] & 0xFF;
						drawScaledFrame(x, this.barWidth * j + y, slot);
					}
					// The remainder becomes the width of the last, partial piece drawn after the
					// full ones, e.g. units 17 with width 5 gives three full pieces and a 2-wide
					// piece.
					this.barWidth = units % (GameData.world.frameInfo[3][1482] & 0xFF);
					drawScaledFrame(x, j * (GameData.world.frameInfo[3][1482] & 0xFF) + y, slot);
				}
			break;
		case 15:
			// remember where the button was drawn
			byte my;
			if (mode == 0) {
				my = 4;
			} else if (mode == 1) {
				my = 6;
			} else if (mode == 2) {
				my = 2;
			} else if (mode == 3) {
				my = 8;
			} else if (mode == 4) {
				my = 1;
			} else if (mode == 5) {
				my = 0;
			} else if (mode == 6) {
				my = 3;
			} else {
				my = 5;
			}
			GameData.touchAreas[0][my] = y;
			GameData.touchAreas[1][my] = slot;
			GameData.touchAreas[2][my] = GameData.world.frameInfo[3][x];
			GameData.touchAreas[3][my] = GameData.world.frameInfo[4][x];
			break;
		}
	}

	private static void drawLine(AbstractGraphics g,
			int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	private void onSoftKey(boolean left) {
		GameData.world.focus = -1;
		// A disabled soft key does nothing, and the focus is cleared before this check, so it is
		// cleared even then.
		if ((left && !GameData.leftKeyEnabled) || (!left && !GameData.rightKeyEnabled))
			return;
		switch (GameData.keyAction) {
			case 0:
			case 1:
				resetState();
				break;
			case 3:
				GameData.world.openLink(GameConfig.marketUrl);
				break;
			case 4:
				if (!left) {
					resetState();
					break;
				}
				// The link opens only when the check on the packed bytes passes.
				if (GameConfig.check(GameConfig.pack(
						GameConfig.emptyBytes, true)))
					GameData.world.openLink((String) null);
				break;
			case 5:
				GameData.world.openLink((String) null);
				break;
			default:
				return;
		}

	}

	private boolean canPlace(int sx, int sy,
			int objType) {
		// Object types from 121 up take a single cell; smaller types use their footprint height
		// and width from frameInfo.
		for (int y = sy; y < sy +
				(objType >= 121 ? 1
						: GameData.world.frameInfo[19][objType]); y++) {
			for (int x = sx; x < sx +
					(objType >= 121 ? 1
							: GameData.world.frameInfo[18][objType]); x++) {
				// A cell is free only if it has terrain 0, both visibility bit planes set for this
				// player (bit x&31 of word x>>5), and no occupant.
				if (GameData.world.terrain[y][x] == 0
						&& (GameData.world.visibility[GameData.world.playerIndex][0][x >> 5][y] >> (x & 31) & 1) != 0
						&& (GameData.world.visibility[GameData.world.playerIndex][1][x >> 5][y] >> (x & 31) & 1) != 0
						&& GameData.occupants[y][x] < 0)
					continue;
				return false;
			}
		}

		// For single-cell types the placement flag is also narrowed by canMoveTo; for others the
		// stored flag is returned unchanged.
		if (objType >= 121 && this.placementValid)
			this.placementValid = canMoveTo(sx, sy);

		return this.placementValid;
	}

	private void drawBattleUnit(int unit, int x, int y) {
		if (GameData.world.playerIndex == 1) {
			if (GameData.world.unitData[unit + 4949] >= 121 && GameData.world.unitData[unit + 4949] <= 123)
				drawFrame(GameData.world.unitData[unit + 4949] + 1437 - 121, x, y);
			if (GameData.world.unitData[unit + 5050] >= 121 && GameData.world.unitData[unit + 5050] <= 123)
				drawFrame(GameData.world.unitData[unit + 5050] + 1437 - 121,
						GameData.world.table[GameData.world.tableOffsets[1] + GameData.world.unitData[unit + 404]] + x,
						GameData.world.table[GameData.world.tableOffsets[1] + 8 + GameData.world.unitData[unit + 404]] + y);
		}
		int sx = x + GameData.world.unitData[unit + 202];
		int sy = y + GameData.world.unitData[unit + 303];
		// Units 1..50 belong to player 0 and 51..100 to player 1, so this tests that the unit is
		// on the viewing player's side.
		if (GameData.world.unitData[unit + 1616] > 0 && unit > GameData.world.playerIndex * 50
				&& unit <= (GameData.world.playerIndex + 1) * 50 && (GameData.world.unitData[unit + 2929] & 1) != 0)
			drawFrame(3 - GameData.world.table[GameData.world.tableOffsets[68] + GameData.world.unitData[unit + 2323]] + 1811,
					sx - 90, sy - 60);
		int anim;
		// Animation ids from 10 up are direct offsets from 231; smaller ids come from the per-type
		// base, plus 8 for an idle variant of types 0..3 when any of the low three flag bits are
		// set, plus the facing.
		if (GameData.world.unitData[unit + 1414] >= 10)
			anim = GameData.world.unitData[unit + 1414] + 231 - 10;
		else
			anim = GameData.session.animBase(GameData.world.unitData[unit + 2323], GameData.world.unitData[unit + 1414])
					+ ((1 << GameData.world.unitData[unit + 2323] & 0xf) != 0
							&& GameData.world.unitData[unit + 1414] == 0
							&& (GameData.world.unitData[unit + 2828] & 7) != 0 ? 8 : 0)
					+ GameData.world.unitData[unit + 404];
		int frames = GameData.world.animInfo[12][anim] - GameData.world.animInfo[11][anim] + 1;
		// the unit lies inside the rectangle being dragged out
		boolean inSelection = this.dragStartX >= 0 && unit > GameData.world.playerIndex * 50
				&& unit <= (GameData.world.playerIndex + 1) * 50
				&& Math.min(this.dragStartX, this.dragEndX) <= GameData.world.unitData[unit + 0]
				&& Math.max(this.dragStartX, this.dragEndX) >= GameData.world.unitData[unit + 0]
				&& Math.min(this.dragStartY, this.dragEndY) <= GameData.world.unitData[unit + 101]
				&& Math.max(this.dragStartY, this.dragEndY) >= GameData.world.unitData[unit + 101];
		// A frame counter past the animation length falls back to the first frame instead of
		// indexing beyond it.
		int frame = GameData.world.animInfo[11][anim]
				+ (GameData.world.unitData[unit + 1313] < frames ? GameData.world.unitData[unit + 1313] : 0);
		drawUnitSprite(unit, GameData.world.animInfo[13][frame], sx + GameData.world.frameInfo[15][frame],
				sy + GameData.world.frameInfo[16][frame], unit >= 51);
		if (GameData.world.unitData[unit + 1616] > 0 && (unit - 1) / 50 == GameData.world.playerIndex
				&& ((GameData.world.unitData[unit + 2929] & 1) != 0 || this.selectedUnit == unit || inSelection)) {
			drawFrame((GameData.world.table[GameData.world.tableOffsets[53] + GameData.world.unitData[unit + 2323]] - 30) / 12 + 1854,
					sx - 90, sy - 60);
			// Bar width is proportional to current over maximum value; barLevel picks one of three
			// colour stages, e.g. value 1 gives level 0 and full value gives level 2 whenever the
			// maximum exceeds 2.
			this.barWidth = ((GameData.world.table[GameData.world.tableOffsets[53] + GameData.world.unitData[unit + 2323]] - 30) / 12 * 2 + 12)
					* GameData.world.unitData[unit + 1616]
					/ GameData.world.table[GameData.world.tableOffsets[53] + GameData.world.unitData[unit + 2323]];
			this.barLevel = (GameData.world.unitData[unit + 1616] - 1) * 3
					/ GameData.world.table[GameData.world.tableOffsets[53] + GameData.world.unitData[unit + 2323]];
			drawScaledFrame(1479 - this.barLevel, this.barX, this.barY);
		}
		if (GameData.world.unitData[unit + 1616] > 0) {
			if (this.selectedUnit == unit && this.markerFrame >= 0)
				drawAnimated(this.markerFrame, sx, sy, Math.max(this.markerPhase, 0), -1);
			if (inSelection)
				drawAnimated(((1 << GameData.world.unitData[unit + 2323] & 0x403f) == 0 ? 1 : 0) + 253, sx, sy,
						Math.max(this.markerPhase, 0), -1);
			if ((unit - 1) / 50 == GameData.world.playerIndex && (GameData.world.unitData[unit + 2828] & 0x40) != 0)
				drawFrame(1874, sx - 90, sy - 60);
			if (unit > GameData.world.playerIndex * 50 && unit <= (GameData.world.playerIndex + 1) * 50
					&& GameData.world.phase == 0) {
				int slot = unit - GameData.world.playerIndex * 50 - 1;
				// -2 marks a slot with a pending marker only; -3 and -4 pick fixed icons, other
				// negatives fall back to the unit's own target.
				if (GameData.orderTargetX[slot] == -2) {
					drawFrame(1874, sx - 90, sy - 60);
				} else {
					int base;
					int offset;
					if (GameData.orderTargetX[slot] != -3 && GameData.orderTargetX[slot] != -4) {
						byte targetY = -1;
						byte targetX;
						byte order;
						if (GameData.orderTargetX[slot] >= 0) {
							targetX = GameData.orderTargetX[slot];
							targetY = GameData.orderTargetY[slot];
							order = GameData.orderTypes[slot];
							offset = GameData.orderFlags[slot] > 0 ? 1 : 0;
						} else if (GameData.world.unitData[unit + 1717] == GameData.world.unitData[unit + 0]
								&& GameData.world.unitData[unit + 1818] == GameData.world.unitData[unit + 101]) {
							offset = 0;
							targetX = -1;
							order = 0;
						} else {
							targetX = GameData.world.unitData[unit + 1717];
							targetY = GameData.world.unitData[unit + 1818];
							order = GameData.world.unitData[unit + 1919];
							offset = GameData.world.unitData[unit + 1515] > 0 ? 1 : 0;
						}
						if (targetX < 0)
							return;
						// Colour depends on the order kind and on whether the unit is selected.
						GameData.world.canvases[this.bufferIndex].setColor(order == 0
								? (this.selectedUnit == unit ? 7268864 : 7977307)
								: (this.selectedUnit == unit ? 16711680 : 13984575));
						AbstractGraphics graphics = GameData.world.canvases[this.bufferIndex];
						// Adds half a 30x20 cell to both ends so the line runs from cell centre to
						// cell centre, with the target converted from map cells using the scroll
						// offset.
						drawLine(graphics, this.originX + 15 + sx + 15, this.originY + 10 + sy + 10,
								(targetX - GameData.session.scrollX) * 30 + this.originX + 15 + 15,
								(targetY - GameData.session.scrollY) * 20 + this.originY + 10 + 10);
						base = 1874;
						if (order == 0)
							offset++;
						else if (order == 127)
							offset = 6;
						else
							offset += 3;
					} else {
						base = 1879;
						// -3 gives offset 0 and -4 gives offset 2 from the second icon base.
						offset = (-3 - GameData.orderTargetX[slot]) * 2;
					}
					drawFrame(offset + base, sx - 90, sy - 60);
				}
			}
		}
	}

	private void drawBuildingShopItem(int kind, int mode, int x, int y, int slot) {
		this.mapWidth = GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108] + GameData.subIndices[GameData.categoryIndex] + 1]
				- GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108] + GameData.subIndices[GameData.categoryIndex]];
		this.actionArg = Math
				.min(Math.max(this.actionArg, 0), this.mapWidth - 1);
		int index = GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 107] + GameData.world.table[GameData.world.tableOffsets[GameData.categoryIndex * 2 + 108]
				+ GameData.subIndices[GameData.categoryIndex]] + this.actionArg];
		switch (kind) {
		case 0:
			if (this.actionArg > 0)
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameData.buttonFrames[10] >= 0)
					drawAnimated(x, y, slot, GameData.buttonFrames[10], -1);
			break;
		case 1:
			if (this.actionArg < this.mapWidth - 1)
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameData.buttonFrames[11] >= 0)
					drawAnimated(x, y, slot, GameData.buttonFrames[11], -1);
			break;
		case 2:
			index += 226;
			ScrollableText.addSimple(y, slot, 1, index);
			break;
		case 3:
			if (GameLoop.hasB01) {
				if (this.portraitDirty) {
					try {
						this.renderer = Sprite.load("/r/b"
								+ (GameData.buildingPortraits[index] + 1 < 10 ? "0"
										+ (GameData.buildingPortraits[index] + 1) : (GameData.buildingPortraits[index] + 1)));
					} catch (Exception e) {

					}
					this.portraitDirty = false;
				}

				tryPaintFrame(GameData.world.canvases[this.bufferIndex], this.renderer, 0, 0,
						this.renderer.getWidth(), this.renderer.getHeight(), y + 15, slot + 10, 0);
			} else
				drawFrame(GameData.buildingPortraits[index] + x, y, slot);
			break;
		case 4:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.world.values[index + GameData.world.valueOffsets[6]], -1);
			break;
		case 5:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.world.table[index + GameData.world.tableOffsets[72]], -1);
			break;

		case 15:
			// remember where the button was drawn
			byte my;
			if (mode == 0) {
				my = 4;
			} else if (mode == 1) {
				my = 6;
			} else if (mode == 2) {
				my = 0;
			} else if (mode == 3) {
				my = 3;
			} else {
				my = 5;
			}
			GameData.touchAreas[0][my] = y;
			GameData.touchAreas[1][my] = slot;
			GameData.touchAreas[2][my] = GameData.world.frameInfo[3][x];
			GameData.touchAreas[3][my] = GameData.world.frameInfo[4][x];
			break;
		}
	}

	private void drawScaledFrame(int i, int x, int y) {
		// Frames from 2363 up are only drawn when the full frame set is present.
		if (!GameData.world.fullFrames && i >= 2363)
			return;
		byte type = GameData.world.frameInfo[0][i];
		try {
			int obF = type & 255;

			// scale the position toward the perspective origin
			if (this.perspectiveX > -1000) {
				// The vertical shift grows with horizontal distance from perspectiveX; -1000 or
				// below turns perspective off. Horizontal scaling is done around the frame's
				// centre, using its width, so a frame shrinks toward its own middle.
				y += (x - this.perspectiveX)
						* (GameData.world.table[GameData.world.tableOffsets[14] + 32
								+ this.perspectiveIndex]) / 100;
				x = (x - this.perspectiveX - 15 + (GameData.world.frameInfo[3][i] &
						255) / 2)
						* (GameData.world.table[GameData.world.tableOffsets[14]
								+ this.perspectiveIndex]) / 100
						- (GameData.world.frameInfo[3][i] & 255)
								/ 2 + 15 + this.perspectiveX;
			}

			x += (this.originX + 15);
			y += (this.originY + 10);
			// Types 47 to 50 are drawn primitives using a palette colour; type 50 multiplies all
			// coordinates by 4. Any other type is an image strip, with type 7 swapping to the next
			// image when alternateFrame is set.
			switch (obF) {
				case 47:
					GameData.world.canvases[this.bufferIndex]
							.setColor(ColorPalette.PALETTE[GameData.world.frameInfo[5][i]
									& 255]);
					drawLine(GameData.world.canvases[this.bufferIndex],
							(GameData.world.frameInfo[1][i] & 255)
									+ x,
							(GameData.world.frameInfo[2][i] & 255)
									+ y,
							(GameData.world.frameInfo[3][i] & 255)
									+ x,
							(GameData.world.frameInfo[4][i] & 255)
									+ y);
					break;
				case 48:
					GameData.world.canvases[this.bufferIndex]
							.setColor(ColorPalette.PALETTE[GameData.world.frameInfo[5][i]
									& 255]);
					fillRect(GameData.world.canvases[this.bufferIndex],
							(GameData.world.frameInfo[1][i] & 255)
									+ x,
							(GameData.world.frameInfo[2][i] & 255)
									+ y,
							GameData.world.frameInfo[3][i] & 255,
							GameData.world.frameInfo[4][i] & 255);
					break;
				case 49:
					GameData.world.canvases[this.bufferIndex]
							.setColor(ColorPalette.PALETTE[GameData.world.frameInfo[5][i]
									& 255]);
					drawRect(GameData.world.canvases[this.bufferIndex],
							(GameData.world.frameInfo[1][i] & 255)
									+ x,
							(GameData.world.frameInfo[2][i] & 255)
									+ y,
							GameData.world.frameInfo[3][i] & 255,
							GameData.world.frameInfo[4][i] & 255);
					break;
				case 50:
					GameData.world.canvases[this.bufferIndex]
							.setColor(ColorPalette.PALETTE[GameData.world.frameInfo[5][i]
									& 255]);
					fillRect(GameData.world.canvases[this.bufferIndex],
							((GameData.world.frameInfo[1][i] & 255) << 2)
									+ x,
							((GameData.world.frameInfo[2][i] & 255) << 2)
									+ y,
							(GameData.world.frameInfo[3][i] & 255) << 2,
							(GameData.world.frameInfo[4][i] & 255) << 2);
					break;
				default:
					tryPaintFrame(GameData.world.canvases[this.bufferIndex],
							GameData.world.images[0][obF
									+ ((obF == 7 && this.alternateFrame) ? 1
											: 0)],
							GameData.world.frameInfo[1][i] & 255,
							GameData.world.frameInfo[2][i] & 255,
							(i >= 1477 && i <= 1483) ? this.barWidth
									: (GameData.world.frameInfo[3][i] & 255),
							GameData.world.frameInfo[4][i] & 255, x, y, 20);
			}

		} catch (Exception exception) {

		}
	}

	private void drawAbilityItem(int optionType, int squadIndex, int buttonType, int x, int y) {
		// Moves the selection to an available entry before any option reads it.
		this.actionArg = buildSlotEntries(this.actionArg, 0);

		switch (optionType) {
			case 0:
				if (GameData.world.unitData[-selectedUnit + 6868] >= 0
						|| buildSlotEntries(this.actionArg, -1) < 0)
					return;
				if (squadIndex == 0)
					drawFrame(buttonType, x, y);
				else if (GameData.buttonFrames[10] >= 0)
					drawAnimated(buttonType, x, y, GameData.buttonFrames[10],
							-1);
				break;

			case 1:
				if (GameData.world.unitData[-selectedUnit + 6868] >= 0
						|| buildSlotEntries(this.actionArg, 1) < 0)
					return;
				if (squadIndex == 0)
					drawFrame(buttonType, x, y);
				else if (GameData.buttonFrames[11] >= 0)
					drawAnimated(buttonType, x, y, GameData.buttonFrames[11],
							-1);
				break;

			case 2:
				// The first call records the region's top-left and the second turns it into a size
				// and opens the info panel, once, after which regionPending is cleared.
				if (regionPending) {
					if (squadIndex == 0) {
						this.recordIntBy = x;
						this.stringBytesBz = y;
					} else {
						regionWidth = x - this.recordIntBy;
						regionHeight = y - this.stringBytesBz;

						GameData.infoPanel.show(this.recordIntBy,
								this.stringBytesBz,
								regionWidth, regionHeight, 1,
								this.actionArg + 82,
								1);
						regionPending = false;
					}
				}
				if (squadIndex == 1)
					GameData.infoPanel.paint(GameData.world.canvases[this.bufferIndex]);
				break;

			case 3:
				if (squadIndex == 0) {
					if (GameLoop.hasB01) {
						if (this.portraitDirty) {
							try {

								this.renderer = Sprite
										.load("/r/g"
												+ (this.actionArg + 1 < 10 ? "0"
														+ (this.actionArg + 1)
														: (this.actionArg + 1)));
							} catch (Exception e) {

							}
							this.portraitDirty = false;
						}

						tryPaintFrame(GameData.world.canvases[this.bufferIndex], this.renderer, 0, 0,
								this.renderer.getWidth(), this.renderer.getHeight(), x + 15, y + 10,
								0);
					} else
						drawFrame(this.actionArg
								+ buttonType, x, y);
				} else if ((GameData.session.unlockedMask &
						1L << this.actionArg) == 0L)
					drawFrame(buttonType, x, y);
				else if ((GameData.session.activeMask &
						1L << this.actionArg) != 0L
						&& GameData.world.unitData[-selectedUnit + 6868] < 0)
					drawFrame(buttonType + 1, x, y);
				break;

			case 4:
				ScrollableText.addText(x, y, 1, ""
						+ GameData.world.values[GameData.world.valueOffsets[7]
								+ this.actionArg]
								* 100
								/ (100
										+ (GameData.upgrades[GameData.world.playerIndex][4])
												* GameData.upgradeRates[5]
												/ 100),
						-1);
				break;
			case 5:
				if (GameData.world.unitData[-selectedUnit + 6868] < 0)
					return;
				if (squadIndex == 0) {
					drawFrame(buttonType, x, y);
				} else {
					// Bar fill is the current value times 34 over the bonus-adjusted maximum; a
					// maximum that rounds to 0 makes this throw.
					this.barWidth =
							(GameData.world.unitData[-selectedUnit + 6565])
									*
									34
									/
									((GameData.world.unitData[-selectedUnit + 6767])
											*
											20 /
											(20
													+
													((GameData.techLevels[GameData.world.playerIndex] >= GameData.world.techRequirement)
															? GameData.techBonuses[GameData.world.playerIndex][12]
															: 0)));
					drawScaledFrame(buttonType, x, y);
				}
				break;

			case 15:
				// remember where the button was drawn
				byte my;
				if (squadIndex == 0) {
					my = 4;
				} else if (squadIndex == 1) {
					my = 6;
				} else if (squadIndex == 2) {
					my = 0;
				} else if (squadIndex == 3) {
					my = 3;
				} else {
					my = 5;
				}
				GameData.touchAreas[0][my] = x;
				GameData.touchAreas[1][my] = y;
				GameData.touchAreas[2][my] = GameData.world.frameInfo[3][buttonType];
				GameData.touchAreas[3][my] = GameData.world.frameInfo[4][buttonType];
				break;
		}
	}

    // ---- from BattleScreen.8.java ----



    private void handleItem(final int kind, final int sub, final int index, final int px, final int py) {


        // Index within the current page of 20 entries. For example, actionArg 45 on pageIndex 2
        // gives 5. The offset tables below are indexed by it, so each needs one more entry than
        // there are items.
        final int frameIndex = actionArg - pageIndex * 20;

        switch( kind ) {

            case 0: {

                if( sub == 0 ) {
                    drawSprite( index, px, py );
                } else {
                    // Overlay icons are drawn only when their sprite slot is configured; a
                    // negative slot means none.
                    if( GameData.iconSprites[10] >= 0 )
                        drawObject( index, px, py, GameData.iconSprites[10], -1 );
                }

                break;

            }

            case 1: {

                if( sub == 0 ) {
                    drawSprite( index, px, py );
                } else {
                    if( GameData.iconSprites[11] >= 0 )
                        drawObject( index, px, py, GameData.iconSprites[11], -1 );
                }

                break;

            }

            case 2: {

                if( sub == 0 ) {

                    startX = px;
                    startY = py;

                } else {

                    dragDx = px - startX;
                    dragDy = py - startY;

                    // The hint text is the slice from hintOffsets[frameIndex] up to the next
                    // offset. The box must be opened with the measured size before it is drawn.
                    ScrollableText.setMessage( ScrollableText.decode( GameData.hintText, GameData.hintOffsets[frameIndex], GameData.hintOffsets[frameIndex + 1] - GameData.hintOffsets[frameIndex] ), 1 );

                    GameData.textBox.open( startX, startY, dragDx, dragDy, 1, 213, 1 );
                    GameData.textBox.draw( GameData.engine.graphics[spriteIndex] );

                }

                break;

            }

            case 3: {

                if( sub == 0 ) {

                    try {

                        // The image is loaded only when the state changed; otherwise the
                        // previously loaded renderTarget is redrawn.
                        if( stateChanged ) {

                            // A non-empty slice of imageData is decoded in place. An empty slice
                            // means the picture comes from a resource instead.
                            if( GameData.imageOffsets[frameIndex + 1] - GameData.imageOffsets[frameIndex] > 0 ) {
                                renderTarget = Sprite.fromBytes( GameData.imageData, GameData.imageOffsets[frameIndex], GameData.imageOffsets[frameIndex + 1] - GameData.imageOffsets[frameIndex] );
                            } else {
                                // Pads the number to three digits: 7 gives "/b/007", 42 gives
                                // "/b/042" and 123 gives "/b/123".
                                renderTarget = Sprite.load( "/b/" + ( ( GameData.imageNumbers[frameIndex] >= 100 ? "" : ( GameData.imageNumbers[frameIndex] >= 10 ? "0" : "00" ) ) ) + GameData.imageNumbers[frameIndex] );
                            }

                        }

                        drawFrame( GameData.engine.graphics[spriteIndex], renderTarget, 0, 0, renderTarget.getWidth() / 1, renderTarget.getHeight() / 1, px + 15, py + 10, 0 );

                    } catch( final Exception e ) {
                        e.printStackTrace();
                    }

                } else {
                    // Action 65 shows the sprite only while the level target has not been passed
                    // and this entry is the active one. Action 53 shows the dimmed sprite (index -
                    // 1) when the price is more than the first resource.
                    if( ( currentAction == 65 ) && ( GameData.targetValues[GameData.engine.levelIndex] >= GameData.engine.progress ) && ( GameData.activeIndex == actionArg ) ) {
                        drawSprite( index, px, py );
                    } else if( ( currentAction == 53 ) && ( GameData.resources[0] < GameData.prices[frameIndex] ) ) {
                        drawSprite( index - 1, px, py );
                    }
                }

                break;

            }

            case 4: {

                ScrollableText.addText( px, py, 1, "" + (int) GameData.itemValues[frameIndex], -1 );

                break;

            }

            case 5: {

                if( ( currentAction == 65 ) && ( ( GameData.targetValues[GameData.engine.levelIndex] >= GameData.engine.progress ) || ( GameData.completedIndex >= 0 ) ) && ( GameData.activeIndex == actionArg ) ) {

                    if( sub == 0 ) {
                        drawSprite( index, px, py );
                    } else {

                        // The bar shrinks from 34 as progress moves from startValue toward the
                        // level target. With start 0, target 100 and progress 50, it is 34 - 17 =
                        // 17. A completed entry keeps the full 34. This requires the target to
                        // differ from startValue.
                        barHeight = 34 - ( ( GameData.completedIndex >= 0 ) ? 0 : ( ( GameData.engine.progress - GameData.startValue ) * 34 / ( GameData.targetValues[GameData.engine.levelIndex] - GameData.startValue ) ) );

                        drawScaledFrame( index, px, py );
                    }

                }

                break;

            }

            case 6: {

                if( sub == 0 ) {

                    startX = px;
                    startY = py;

                } else {

                    dragDx = px - startX;
                    dragDy = py - startY;

                    ScrollableText.setMessage( ScrollableText.decode( GameData.storyText, GameData.storyOffsets[frameIndex], GameData.storyOffsets[frameIndex + 1] - GameData.storyOffsets[frameIndex] ), 1 );

                    GameData.textBox.open( startX, startY, dragDx, dragDy, 1, 213, 1 );
                    // The scroll resets to the top only on the first draw after a state change;
                    // later draws keep the user's scroll.
                    if( stateChanged ) {
                        scrollValue = 0;
                        stateChanged = false;
                    }
                    GameData.textBox.scrollOffset = scrollValue;
                    GameData.textBox.draw( GameData.engine.graphics[spriteIndex] );

                }

                break;

            }

            case 7: {

                ScrollableText.addText( px, py, 1, "" + (int) GameData.itemBonuses[frameIndex], -1 );

                break;

            }

            case 8: {

                // The down arrow is hidden once the text box reaches its end; the up arrow (case
                // 9) is hidden at its start.
                if( !GameData.textBox.atEnd ) {

                    if( sub == 0 ) {
                        drawSprite( index, px, py );
                    } else {
                        if( GameData.iconSprites[13] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[13], -1 );
                    }

                }

                break;

            }

            case 9: {

                if( !GameData.textBox.atStart ) {

                    if( sub == 0 ) {
                        drawSprite( index, px, py );
                    } else {
                        if( GameData.iconSprites[12] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[12], -1 );
                    }

                }

                break;

            }

            case 10: {

                // Shown one-based, e.g. "3/7" for actionArg 2.
                ScrollableText.addText( px, py, 1, ( actionArg + 1 ) + "/" + pageCount, -1 );

                break;

            }

            case 15: {

                // Maps sub 0..3 to touch slots 4, 6, 8 and 2; any other sub uses slot 5.
                final int slot = sub == 0 ? 4 : sub == 1 ? 6 : sub == 2 ? 8 : sub == 3 ? 2 : 5;

                // Rows 0 to 3 of touchAreas hold x, y and the element's layout rows 3 and 4 for
                // that slot.
                GameData.touchAreas[0][slot] = px;
                GameData.touchAreas[1][slot] = py;
                GameData.touchAreas[2][slot] = GameData.engine.layout[3][index];
                GameData.touchAreas[3][slot] = GameData.engine.layout[4][index];

                break;

            }

        }


    }

    private void handleCommandRow(final int kind, final int sub, final int index, final int px, final int py) {


        switch( kind ) {

            case 0: {

                // The list source is rebuilt only on a state change, so per-frame draws reuse the
                // chosen array and count.
                if( stateChanged ) {

                    if( ( currentAction == 116 ) || ( currentAction == 121 ) )
                        GameData.menuItemCount = 0;

                    if( currentAction == 122 ) {

                        // An empty saved list is seeded with the two default entries 43 and 55
                        // before being copied into menuItems.
                        if( GameData.savedItemCount == 0 ) {
                            GameData.savedItems[0] = 43;
                            GameData.savedItems[1] = 55;
                            GameData.savedItemCount = 2;
                        }

                        GameData.menuItemCount = GameData.savedItemCount;

                        for( int k = 0; k < GameData.savedItemCount; k++ )
                            GameData.menuItems[k] = GameData.savedItems[k];

                        // animFrame 5 or more suppresses the caption in case 2; values 0 to 4 pick
                        // text ids 304 to 308.
                        animFrame = 4;

                    } else if( ( ( ( currentAction == 9 ) || ( currentAction == 10 ) ) && ( ( subMode == 0 ) || ( subMode == 1 ) ) ) ) {
                        animFrame = 5;
                    } else if( animFrame >= 5 ) {
                        animFrame = 0;
                    }

                    // Actions 9, 10 and 58 show their own lists; every other action shows
                    // menuItems. Offset and scroll restart at zero.
                    GameData.shownItems = currentAction == 9 ? GameData.primaryItems : ( currentAction == 10 ? GameData.secondaryItems : ( currentAction == 58 ? GameData.tertiaryItems : GameData.menuItems ) );
                    GameData.shownItemCount = currentAction == 9 ? GameData.primaryItemCount : ( currentAction == 10 ? GameData.secondaryItemCount : ( currentAction == 58 ? GameData.tertiaryItemCount : GameData.menuItemCount ) );
                    GameData.itemOffset = 0;
                    GameData.itemLimit = GameData.shownItemCount;
                    listScroll = 0;

                }

                // A press older than one second is forgotten, which also stops the cursor from
                // staying lit.
                if( ( GameData.engine.time - GameData.lastPressTime ) > 1000 ) {
                    GameData.lastPressTime = 0;
                    GameData.pressedItem = -1;
                }

                break;

            }

            case 1: {

                layoutCommandRow();

                GameData.textBox.prepare( GameData.engine.graphics[spriteIndex] );
                // Clips to the marked row, draws the list shifted by listScroll, then restores a
                // full clip. The restore must come before the cursor is drawn.
                drawCell( GameData.engine.graphics[spriteIndex], markedA + 15, 0, markRow, 3000 );

                GameData.textBox.drawList( markedA - listScroll, markCol, 0, GameData.shownItems, 0, GameData.shownItemCount, -1 );

                GameData.textBox.prepare( GameData.engine.graphics[spriteIndex] );
                drawCell( GameData.engine.graphics[spriteIndex], 0, 0, 3000, 3000 );

                // blinks every 500 ms unless an item is pressed
                if( enabled && ( ( ( GameData.engine.time / 500 ) & 1 ) == 0 || ( GameData.pressedItem >= 0 ) ) )
                    drawScaledFrame( index, px + cursorOffset - listScroll, py );

                break;

            }

            case 2: {

                if( ( animFrame < 5 ) && enabled ) {
                    ScrollableText.addSimple( px, py, 0, animFrame + 304 );
                }

                break;

            }

            case 3: {

                if( stateChanged ) {
                    startX = px;
                    startY = py;
                }

                break;

            }

            case 4: {

                // The box is opened once per state change, then only redrawn.
                if( stateChanged ) {

                    dragDx = px - startX;
                    dragDy = py - startY;
                    GameData.textBox.open( startX, startY, dragDx, dragDy, 1, getFrameIndex(), 3 );

                    stateChanged = false;

                }

                GameData.textBox.draw( GameData.engine.graphics[spriteIndex] );

                break;

            }

            case 5: {

                // Sub 0 sets the row's left edge; the other sub sets its width relative to that
                // edge.
                if( sub == 0 ) {
                    markedA = px;
                } else {
                    markRow = px - markedA;
                }

                markCol = py;

                break;

            }

            case 15: {

                GameData.touchAreas[0][1] = px;
                GameData.touchAreas[1][1] = py;
                // Masked so the byte is read as 0 to 255 rather than negative.
                GameData.touchAreas[2][1] = GameData.engine.layout[3][index] & 0xff;
                GameData.touchAreas[3][1] = GameData.engine.layout[4][index];

                break;

            }

        }


    }

    private void setSelection(final int selection, final int scrollTarget) {

        GameData.selector.selection = selection;

        // A negative scrollTarget keeps the current map scroll and only changes the selection.
        if( scrollTarget >= 0 ) {

            this.scrollTarget = scrollTarget;
            mapScrollX = scrollTarget;
            lastPhase = 0;
            mapScrollY = 0;

        }

        // start() runs before the selector refresh, so the refresh sees the new state.
        start();
        GameData.selector.refresh();

    }


    private void drawButton(final int kind, final int sub, final int index, final int px, final int py) {


        int iconId;

        if( ( currentAction < 0 ) && hasExtra ) {
            // With a negative action, the icon comes from the extra table, counted backwards from
            // entry 5656.
            iconId = GameData.engine.extraIcons[-extraIconIndex + 5656] + 226;
        } else if( ( currentAction != 90 ) && ( ( iconIndex >= 19 ) ) ) {

            if( GameData.engine.iconMode == 0 ) {
                iconId = GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction];
            } else {
                // iconIndex below 150 maps to iconIndex + 96 (140 gives 236). 150 to 163 maps to
                // iconIndex + 62 (155 gives 217). Anything else gives -1.
                iconId = iconIndex < 150 ? iconIndex + 226 - 130 : iconIndex < 164 ? iconIndex + 212 - 150 : -1;
            }

        } else {
            iconId = GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction] & 0xff;
        }

        // Text-input actions with no text show nothing, whatever icon was found.
        if( ( ( currentAction == 15 ) || ( currentAction == 87 ) || ( currentAction == 31 ) || ( currentAction == 42 ) || ( currentAction == 92 ) || ( currentAction == 54 ) || ( currentAction == 2 ) || ( currentAction == 89 ) ) && ( ( GameData.inputText == null ) || GameData.inputText.equals( "" ) ) ) {
            iconId = -1;
        }

        // Keeps only the low byte, so a table byte read as negative becomes 0 to 255. -1 is left
        // alone as the "none" marker.
        if( iconId != -1 ) {
            iconId &= 255;
        }

        hasContent = currentAction == 125 ? ( GameData.infoText != null ) : ( iconId >= 0 );

        // Action 35 in mode 4 always has content because it shows a formatted message instead of
        // an icon.
        if( ( currentAction == 35 ) && ( mode == 4 ) ) {
            hasContent = true;
        }

        switch( kind ) {

            case 0: {

                if( hasContent ) {

                    switch( sub ) {

                        case 0:

                            if( ( currentAction == 35 ) && ( mode == 4 ) ) {

                                // "[H]" in message 8 is replaced by the poll interval.
                                ScrollableText.addText( px, py, 1, GameConfig.replaceAll( ScrollableText.getHint( 8 ), "[H]", "" + GameConfig.pollInterval ), -1 );

                            } else if( currentAction == 125 ) {
                                ScrollableText.addText( px, py, 1, GameData.infoText, -1 );
                            } else if( ( ( currentAction == 15 ) || ( currentAction == 87 ) || ( currentAction == 31 ) || ( currentAction == 42 ) || ( currentAction == 92 ) || ( currentAction == 54 ) || ( currentAction == 2 ) || ( currentAction == 89 ) ) ) {
                                ScrollableText.addText( px, py, 1, GameData.inputText, -1 );
                            } else {
                                ScrollableText.addSimple( px, py, 1, iconId );
                            }

                            break;

                        case 1:
                            drawSprite( index, px, py );
                            break;

                    }

                }

                break;

            }

            case 1: {

                // The box origin comes from sub 1 when there is a title row, and from sub 0 when
                // there is not.
                if( ( ( hasContent ) && ( sub == 1 ) ) || ( ( !hasContent ) && ( sub == 0 ) ) ) {

                    if( attackQueued ) {

                        startX = px;
                        startY = py;

                    }

                }

                break;

            }

            case 2: {

                // attackQueued makes the box open only once. It is cleared right after, while draw
                // continues every frame.
                if( attackQueued ) {

                    dragDx = px - startX;
                    dragDy = py - startY;

                    if( currentAction == 125 ) {
                        if( GameData.infoContent != null ) {
                            GameData.textBox.openContent( startX, startY, dragDx, dragDy, GameData.infoContent, 3 );
                        } else {
                            // Action 125 without loaded content shows the loading state instead of
                            // a box.
                            ScrollableText.clearPending( true );
                        }
                    } else {
                        // Action 90 uses source 2 and style 0. Icons 19 to 81 (outside actions 50
                        // to 52) and icon 213 use style 3; the rest use style 1.
                        GameData.textBox.open( startX, startY, dragDx, dragDy, currentAction != 90 ? 1 : 2, iconIndex, ( currentAction == 90 ) ? 0 : ( ( ( iconIndex >= 19 ) && ( iconIndex < 82 ) && ( currentAction != 50 ) && ( currentAction != 51 ) && ( currentAction != 52 ) ) || ( iconIndex == 213 ) ? 3 : 1 ) );
                    }

                    attackQueued = false;

                }

                GameData.textBox.draw( GameData.engine.graphics[spriteIndex] );

                break;

            }

            case 3: {

                if( !GameData.textBox.atEnd ) {

                    if( sub == 0 ) {
                        drawScaledFrame( index, px, py );
                    } else {
                        if( GameData.iconSprites[13] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[13], -1 );
                    }

                }

                break;

            }

            case 4: {

                if( !GameData.textBox.atStart ) {

                    if( sub == 0 ) {
                        drawScaledFrame( index, px, py );
                    } else {
                        if( GameData.iconSprites[12] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[12], -1 );
                    }

                }

                break;

            }

            case 5: {

                if( ( currentAction == 50 ) || ( currentAction == 51 ) || ( currentAction == 52 ) ) {


                    if( GameLoop.hasB01 ) {

                        if( stateChanged ) {

                            try {
                                // A failed load is ignored and the earlier portrait is drawn. The
                                // flag is cleared either way, so the load is not retried every
                                // frame.
                                portrait = Sprite.load( "/r/e0" + ( portraitIndex + 1 ) );
                            } catch( final Exception e ) {}

                            stateChanged = false;
                        }

                        drawFrame( GameData.engine.graphics[spriteIndex], portrait, 0, 0, portrait.getWidth(), portrait.getHeight(), px + 15, py + 10, 0 );

                    } else {
                        // Without the resource set, the portrait is a sprite offset by
                        // portraitIndex.
                        drawSprite( portraitIndex + index, px, py );
                    }

                }

                break;

            }

            case 15: {

                if( sub < 2 ) {

                    final int slot = sub == 0 ? 8 : 2;

                    GameData.touchAreas[0][slot] = px;
                    GameData.touchAreas[1][slot] = py;
                    GameData.touchAreas[2][slot] = GameData.engine.layout[3][index];
                    GameData.touchAreas[3][slot] = GameData.engine.layout[4][index];

                }

                break;

            }

        }


    }

    // Folds the account name's length into the engine's seed byte.
    static void advanceSeed() {

        // The loop ORs bits 0 to 5 of k into bit 0. For example, 32 ends with bit 0 set, and 64
        // with bit 0 clear. That bit is XORed with the data byte to give the new seed.
        int k = GameData.engine.seed ^ GameData.engine.account.name.length();

        for( int o = 0; o < 5; o++ )
            k = ( k >> 1 ) | ( k & 1 );

        GameData.engine.seed = (byte) ( ( k & 1 ) ^ GameData.engine.data[GameData.engine.dataOffsets[0] + 37] );

    }

    private void drawTiles(final int col, final int row) {

        // Walks the cell's linked list of units; a negative next index ends it. The grid is stored
        // with a one-cell border, hence the +1 on row and column.
        for( short s = GameData.map.cellHeads[row + 1][col + 1]; s >= 0; s = GameData.map.nextInCell[s] ) {

            final int drawX = ( col * 30 ) + GameData.map.posX[s] + 15 - 90;
            // Lift follows jumpHeight * (phaseCount + 1 - phase) / (phaseCount + 1). With height
            // 12, phaseCount 3 and phase 1, that is 12 * 3 / 4 = 9.
            int drawY = ( row * 20 ) + GameData.map.posY[s] - ( ( GameData.map.jumpHeight[s] * ( GameData.map.phaseCount[s] + 1 - GameData.map.phase[s] ) ) / ( GameData.map.phaseCount[s] + 1 ) ) + 10 - 60 - 10;

            // The unit's draw style comes from table 59 and its sprite group from table 60.
            switch( GameData.engine.data[GameData.engine.dataOffsets[59] + GameData.map.unitType[s]] ) {

                case 0:
                    drawSprite( ( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 32 ) + 1277 + GameData.map.frame[s], drawX, drawY );
                    break;

                case 1: {

                    drawSprite( ( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 32 ) + 1341 + GameData.map.frame[s], drawX, drawY );

                    break;

                }

                case 2: {

                    if( ( ( 1 << GameData.map.unitType[s] ) & 0 ) != 0 )
                        drawY -= GameData.engine.data[GameData.engine.dataOffsets[61] + 15 - GameData.map.phaseCount[s] + ( GameData.map.phase[s] * 2 )] - GameData.engine.data[GameData.engine.dataOffsets[61] + 15 - GameData.map.phaseCount[s]];

                    // When the first path segment goes down or level, the body is drawn before the
                    // trail; otherwise it is drawn after. The element lower on screen ends up on
                    // top.
                    if( GameData.map.pathDeltas[1][0][s] >= 0 )
                        drawSprite( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 16 + 1405 + GameData.map.frame[s], drawX, drawY );

                    int count = 0;
                    int cx = drawX;
                    int cy = drawY;

                    // Points fall every 2/7 of a segment. The leftover step carries into the next
                    // segment, giving 2/7, 4/7 and 6/7, then 1/7, 3/7 and so on. At most 7 points
                    // are kept in pathPoints.
                    int step = 2;

                    // collects up to 7 points along the path segments
                    for( int part = 0; part < 4 && ( ( GameData.map.pathDeltas[0][part][s] != 0 ) || ( GameData.map.pathDeltas[1][part][s] != 0 ) ); part++ ) {

                        while( step < 7 && count < 7 ) {

                            GameData.pathPoints[0][count] = (short) ( cx + GameData.map.pathDeltas[0][part][s] * step / 7 );
                            GameData.pathPoints[1][count] = (short) ( cy + GameData.map.pathDeltas[1][part][s] * step / 7 );

                            step += 2;
                            count++;

                        }

                        step -= 7;

                        cx += GameData.map.pathDeltas[0][part][s];
                        cy += GameData.map.pathDeltas[1][part][s];

                    }

                    // Trail points are drawn in path order for a downward path and in reverse for
                    // an upward one, matching the body's draw order.
                    int idx = GameData.map.pathDeltas[1][0][s] >= 0 ? 0 : count - 1;

                    while( ( ( GameData.map.pathDeltas[1][0][s] >= 0 ) && ( idx < count ) ) || ( ( GameData.map.pathDeltas[1][0][s] < 0 ) && ( idx >= 0 ) ) ) {

                        drawSprite( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 7 + 1440 + idx, GameData.pathPoints[0][idx], GameData.pathPoints[1][idx] );

                        idx += ( GameData.map.pathDeltas[1][0][s] >= 0 ) ? 1 : -1;
                    }

                    if( GameData.map.pathDeltas[1][0][s] < 0 )
                        drawSprite( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 16 + 1405 + GameData.map.frame[s], drawX, drawY );

                    break;

                }

                case 3: {

                    // Style 3 draws at the raw cell position without the sprite offsets used
                    // above.
                    drawObject( 59, GameData.map.posX[s] + ( col * 30 ), GameData.map.posY[s] + ( row * 20 ), GameData.map.phase[s] - 1, s );
                    break;

                }

            }

        }

    }

    private void drawItemRow(final int kind, final int sub, final int index, final int px, final int py) {


        switch( kind ) {
            case 0: {

                final byte iconByte = GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction];

                if( iconByte != -1 ) {


                    switch( sub ) {

                        case 0:

                            if( currentAction != 55 ) {
                                ScrollableText.addSimple( px, py, 1, ( iconByte & 0xff ) + 0 );
                            } else {

                                // Action 55 shows a label followed by the resource total instead
                                // of a text id.
                                ScrollableText.addText( px, py, 1, ScrollableText.strings[0][258 + 40] + " " + GameData.resourceTotal, -1 );

                            }

                            break;

                        case 1:

                            drawSprite( index, px, py );

                            break;

                    }

                }

                break;

            }

            case 1: {

                // The list's top edge comes from sub 1 when a title icon exists (byte not -1),
                // otherwise from sub 0.
                if( stateChanged && ( ( ( GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction] != -1 ) && ( sub == 1 ) ) || ( ( GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction] == -1 ) && ( sub == 0 ) ) ) ) {

                    startY = py;

                }

                break;

            }

            case 2: {

                if( stateChanged ) {

                    int hidden = 0;

                    dragDy = py - startY;

                    // Each action takes its item count from a different source. Action 123 keeps
                    // the count it already has.
                    if( currentAction == 88 ) {
                        itemCount = nameCount;
                    } else if( currentAction == 26 ) {
                        itemCount = GameData.engine.dataOffsets[92] - GameData.engine.dataOffsets[91];
                    } else if( currentAction == 27 ) {
                        itemCount = GameData.engine.dataOffsets[94] - GameData.engine.dataOffsets[93];
                    } else if( currentAction == 34 ) {
                        itemCount = 0;
                    } else if( currentAction == 55 ) {
                        itemCount = GameData.resourceBonuses.length;
                    } else if( currentAction == 123 ) {
                        // the item count stays as it is
                    } else if( currentAction == 95 ) {
                        itemCount = GameData.entries.length;
                    } else {

                        itemCount = ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction + 1] & 0xff ) - ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff );

                        // counts the entries that are not unlocked
                        for( int entryIndex = GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff; entryIndex < ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction + 1] & 0xff ); entryIndex++ ) {

                            // Each entry id selects a flag word (id >> 5) and a bit (id & 31); for
                            // example, id 37 is word 1, bit 5. A clear bit marks the entry as
                            // locked.
                            if( ( GameData.unlockedFlags[( GameData.engine.data[GameData.engine.dataOffsets[94] + entryIndex] & 0xff ) >> 5] >> ( GameData.engine.data[GameData.engine.dataOffsets[94] + entryIndex] & 0x1f ) & 1 ) == 0 )
                                hidden++;

                        }

                    }

                    // listTop first holds the content height. If that is taller than the box, the
                    // list starts at the top and shows only whole rows that fit. Otherwise it is
                    // centred: 3 rows of 20 (55) in a 100-high box start at startY + 22 + 2.
                    listTop = ( ( itemCount - hidden ) * rowHeight ) - 5;

                    if( listTop > dragDy ) {
                        listTop = startY + 2;
                        visibleRows = dragDy / rowHeight;
                    } else {
                        listTop = startY + ( ( dragDy - listTop ) / 2 ) + 2;
                        visibleRows = itemCount - hidden;
                    }

                    // The window is moved so the selection stays inside it. A selection of 0 or
                    // out of range falls back to the first item stepItem finds.
                    if( ( actionArg < itemCount ) && ( actionArg > 0 ) ) {

                        int lastVisible = this.firstVisible;

                        for( int h = 0; h < visibleRows - 1; h++ )
                            lastVisible = findStep( lastVisible, 1 );

                        if( actionArg < this.firstVisible ) {
                            this.firstVisible = actionArg;
                        } else if( actionArg > lastVisible ) {

                            this.firstVisible = actionArg;

                            for( int h = 0; h < visibleRows - 1; h++ )
                                this.firstVisible = findStep( this.firstVisible, -1 );

                        }

                    } else {
                        actionArg = findStep( -1, 1 );
                    }

                    // A window start of 0 or less is reset to the first item stepItem finds.
                    if( this.firstVisible <= 0 )
                        this.firstVisible = findStep( -1, 1 );

                    if( currentAction == 55 ) {
                        GameData.touchAreas[1][4] = GameData.touchAreas[1][6] = listTop - 4;
                        GameData.touchAreas[3][4] = GameData.touchAreas[3][6] = rowHeight;
                    }

                    stateChanged = false;

                }

                rowText = null;
                rowTextId = -1;

                int itemIndex = this.firstVisible;
                int row = 0;

                for( ; row < visibleRows; row++ ) {

                    // The selected row and its slide neighbour are shifted by slideOffset to
                    // animate a selection move.
                    rowY = ( listTop + ( rowHeight * row ) - 0 ) - ( ( slideOffset != 0 ) && ( ( ( actionArg == ( this.firstVisible + row ) ) || ( ( ( actionArg + slideOffset ) == ( this.firstVisible + row ) ) ) ) ) ? slideOffset : 0 );

                    if( currentAction == 88 ) {

                        rowText = ScrollableText.decode( GameData.nameData, GameData.nameOffsets[this.firstVisible + row], GameData.nameOffsets[this.firstVisible + row + 1] - GameData.nameOffsets[this.firstVisible + row] );

                    } else if( currentAction == 26 ) {

                        rowText = "" + GameData.engine.data[GameData.engine.dataOffsets[91] + row + this.firstVisible] + " - " + GameData.engine.data[GameData.engine.dataOffsets[92] + row + this.firstVisible];

                    } else if( currentAction == 27 ) {

                        rowText = "" + ( GameData.engine.data[GameData.engine.dataOffsets[93] + row + this.firstVisible] < 127 ? ( GameData.engine.data[GameData.engine.dataOffsets[93] + row + this.firstVisible] + " " + ScrollableText.getHint( 0 ) ) : ScrollableText.getHint( 1 ) );

                    } else if( currentAction == 55 ) {

                        rowY = ( listTop + ( rowHeight * row ) - 0 ) - ( ( slideOffset != 0 ) && ( ( ( actionArg == itemIndex ) || ( findStep( actionArg, slideOffset ) == itemIndex ) ) ) ? slideOffset : 0 );

                        rowText = ScrollableText.getText( 40 + 259 + row + this.firstVisible ) + " " + ( GameData.resources[row + 1 + this.firstVisible] + GameData.resourceBonuses[this.firstVisible + row] );

                    } else if( ( currentAction != 34 ) && ( currentAction != 123 ) ) {

                        if( currentAction != 95 ) {


                            // skips entries that are not unlocked
                            while( ( ( GameData.unlockedFlags[( GameData.engine.data[GameData.engine.dataOffsets[94] + ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff ) + itemIndex] & 0xff ) >> 5] >> ( ( GameData.engine.data[GameData.engine.dataOffsets[94] + ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff ) + itemIndex] & 0x1f ) ) & 1 ) == 0 ) ) {

                                itemIndex++;
                            }

                            rowY = ( listTop + ( rowHeight * row ) - 0 ) - ( ( slideOffset != 0 ) && ( ( ( actionArg == itemIndex ) || ( findStep( actionArg, slideOffset ) == itemIndex ) ) ) ? slideOffset : 0 );
                            // For action 21, entry 0 adds 1 when sound is on. Entries 3 and 4 add
                            // the stored setting, which picks a state-specific text id.
                            rowTextId = ( GameData.engine.data[GameData.engine.dataOffsets[94] + ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff ) + itemIndex] & 0xff ) + 0 + ( currentAction == 21 ? itemIndex == 0 ? SoundPlayer.enabled ? 1 : 0 : ( itemIndex == 3 ? thirdSetting : ( itemIndex == 4 ? fourthSetting : 0 ) ) : 0 );

                            // Entries 1 and 2 of action 21 are built as label plus value, so the
                            // id is cleared to stop a second draw.
                            if( ( currentAction == 21 ) && ( ( itemIndex == 1 ) || ( itemIndex == 2 ) ) ) {

                                rowText = ScrollableText.strings[0][rowTextId];
                                rowText += " " + ( itemIndex == 1 ? (int) GameData.firstSettingValues[firstSetting] : (int) GameData.secondSettingValues[secondSetting] );

                                rowTextId = -1;

                            }

                        } else {

                            ScrollableText.addSimple( 240, listTop + ( rowHeight * row ) - 0 - ( ( ( slideOffset != 0 ) && ( ( actionArg == itemIndex ) || ( findStep( actionArg, slideOffset ) == itemIndex ) ) ) ? slideOffset : 0 ), 1, ( ( GameData.engine.data[GameData.engine.dataOffsets[94] + ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff )] + itemIndex ) & 0xff ) + 0 );

                        }

                    }

                    if( rowText != null ) {

                        ScrollableText.addText( 240, rowY, 1, rowText, -1 );

                        if( itemIndex == actionArg )
                            rowWidth = ScrollableText.fonts[0].stringWidth( rowText );

                        rowText = null;

                    } else if( rowTextId > -1 ) {

                        ScrollableText.addSimple( 240, rowY, 1, rowTextId );

                        if( itemIndex == actionArg )
                            rowWidth = ScrollableText.fonts[0].stringWidth( ScrollableText.strings[0][rowTextId] );

                        rowTextId = -1;

                    }


                    if( itemIndex == actionArg ) {

                        if( slideOffset != 0 ) {

                            // While sliding, the highlight eases halfway toward the new row width
                            // each frame. It is capped at 139.
                            highlightWidth = ( rowWidth + highlightWidth ) / 2;

                        } else {
                            highlightWidth = rowWidth;
                        }

                        if( highlightWidth > 139 )
                            highlightWidth = 139;

                    }

                    if( itemIndex == actionArg ) {
                        highlightY = ( listTop + ( rowHeight * row ) );
                    }

                    itemIndex++;

                }

                // Checked from the last drawn item, so the down arrow appears when anything
                // follows the window.
                hasMoreBelow = findStep( itemIndex - 1, 1 ) >= 0;

                break;

            }

            case 3: {

                if( hasMoreBelow || ( findStep( actionArg, 1 ) >= 0 ) ) {

                    if( sub == 0 ) {
                        drawScaledFrame( index, px, py );
                    } else {
                        if( GameData.iconSprites[13] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[13], -1 );
                    }

                }

                break;

            }

            case 4: {

                if( ( findStep( this.firstVisible, -1 ) >= 0 ) || ( findStep( actionArg, -1 ) >= 0 ) ) {

                    if( sub == 0 ) {
                        drawScaledFrame( index, px, py );
                    } else {
                        if( GameData.iconSprites[12] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[12], -1 );
                    }

                }

                break;

            }

            case 15: {

                if( ( sub < 2 ) || ( currentAction == 55 ) ) {

                    final int slot = sub == 0 ? 8 : ( sub == 1 ? 2 : ( sub == 2 ? 5 : ( sub == 3 ? 4 : 6 ) ) );

                    GameData.touchAreas[0][slot] = px;
                    GameData.touchAreas[2][slot] = GameData.engine.layout[3][index] & 0xff;

                    if( sub < 2 ) {
                        GameData.touchAreas[1][slot] = py;
                        GameData.touchAreas[3][slot] = GameData.engine.layout[4][index] & 0xff;
                    }

                    // For action 55, the side touch areas track the selected row's y and use a
                    // row-high area.
                    if( currentAction == 55 ) {
                        GameData.touchAreas[1][4] = GameData.touchAreas[1][6] = listTop - 4 + ( ( actionArg - this.firstVisible ) * rowHeight );
                        GameData.touchAreas[3][4] = GameData.touchAreas[3][6] = rowHeight;
                    }

                }

                break;

            }

        }


    }

    // ---- from BattleScreen.9.java ----


    private void onPointerEvent(int group, int sub, int arg, int x, int y) {
        switch (group) {
            case 0: {
                int frame;
                if (currentAction == 72) {
                    frame = headerFlags;
                } else {
                    frame = GameData.spriteOffsets[entryIndex];
                }
                drawSpriteGroup(frame + arg, x, y);
                return;
            }
            case 1: {
                // The drag start is recorded only while an attack is queued.
                if (!attackQueued) return;
                this.startX = x;
                this.startY = y;
                return;
            }
            case 2: {
                if (attackQueued) {
                    // The drag size is worked out from the start stored by group 1; the attack is
                    // then sent once, and the cached text is dropped so it is fitted again.
                    deltaX = x - this.startX;
                    deltaY = y - this.startY;
                    GameData.textRenderer.queueAttack(this.startX, this.startY, deltaX, deltaY, 1, 213, 1);
                    dataSlot = null;
                    attackQueued = false;
                }
                GameData.textRenderer.reset(GameData.state.unitTypes[spriteIndex]);
                return;
            }
            case 3: {
                if (GameData.textRenderer.ownerLocked) return;
                if (sub == 0) {
                    drawScaledFrame(arg, x, y);
                    return;
                }
                if (GameData.actionCodes[13] < 0) return;
                drawObject(arg, x, y, GameData.actionCodes[13], -1);
                return;
            }
            case 4: {
                if (GameData.textRenderer.lockedB) return;
                if (sub == 0) {
                    drawScaledFrame(arg, x, y);
                    return;
                }
                if (GameData.actionCodes[12] < 0) return;
                drawObject(arg, x, y, GameData.actionCodes[12], -1);
                return;
            }
            case 5: {
                // The text is built and fitted once, then reused until it is cleared.
                if (this.dataSlot == null) {
                    this.dataSlot = ScrollableText.bytesToString(currentAction == 72 ? GameData.textPtrs : GameData.textData,
                            currentAction == 72 ? 0 : (int) GameData.textOffsets[entryIndex],
                            currentAction == 72 ? GameData.textPtrsLength : GameData.textOffsets[entryIndex + 1] - GameData.textOffsets[entryIndex]);
                    // The width allowed is the stored drag width minus how far this x lies past
                    // the start.
                    this.dataSlot = ScrollableText.fonts[0].fit(this.dataSlot, deltaX - (x - this.startX));
                }
                ScrollableText.addText(x, y, 0, this.dataSlot, -1);
                return;
            }
            case 6: {
                // Direction value 2 is drawn as a star glyph in place of a sprite.
                if (currentAction == 72 || GameData.unitDirs[entryIndex] != 2) {
                    byte frame = currentAction == 72 ? (byte)1 : GameData.unitDirs[entryIndex];
                    drawSpriteGroup(frame + arg, x, y);
                    return;
                }
                ScrollableText.fonts[1].drawGlyph(GameData.state.unitTypes[spriteIndex], ScrollableText.starTag, pixelOffset + 15 + x, pixelOffset + 15 + y, 20);
                return;
            }
            case 15: {
                // Sub 0 writes hit box 8 and any other sub writes hit box 2; each box stores x, y
                // and the size taken from the map area row arg.
                byte slot = sub == 0 ? (byte)8 : 2;
                GameData.drawParams[0][slot] = x;
                GameData.drawParams[1][slot] = y;
                GameData.drawParams[2][slot] = GameData.state.mapArea[3][arg];
                GameData.drawParams[3][slot] = GameData.state.mapArea[4][arg];
            }
        }
    }

    private static boolean canMoveTo(int x, int y) {
        // The two proximity scans only run when the level's flag 16 is set; with it clear, the
        // move depends on the target search alone.
        if (GameData.levelFlags[GameData.state.level][16] != 0) {
            int weaponIndex;
            int count = 0;
            // Each level owns a block of 50 entries; level 2 scans indices 101 through 150
            // inclusive, and both loops start from this same first index.
            int i = weaponIndex = 50 * GameData.state.level + 1;
            int n = 50 * (GameData.state.level + 1);
            while (i <= n && count == 0) {
                if (GameData.state.flagsA[i + 1616] != 0) {
                    int dy = GameData.state.flagsA[i + 101] - y;
                    int dx = GameData.state.flagsA[i + 0] - x;
                    if (dx >= -15 && dx <= 15 && dy >= -15 && dy <= 15) {
                        // The neighbourhood window is 31 by 31 cells centred on offset 15, so a
                        // cell at dx, dy lives at 15 + (dy + 15) * 31 + dx past the base; dx = 0,
                        // dy = 0 lands on 15 + 465 = 480, the centre.
                        byte nflags = GameData.state.map[GameData.state.mapOffsets[4] + 15 + (dy + 15) * 31 + dx];
                        // A negative cell byte never qualifies; otherwise the high bits (byte >>
                        // 3) must not exceed the rank of this entry, and the first match stops the
                        // scan.
                        count = nflags >= 0 && nflags >> 3 <= GameData.state.ranks[1][GameData.state.flagsA[i + 2323]] ? 1 : 0;
                    }
                }
                ++i;
            }
            i = weaponIndex;
            n = 50 * (GameData.state.level + 1);
            // The second scan runs only when the first found nothing, and it skips entries whose
            // low flag bit is set.
            while (i <= n && count == 0) {
                if (GameData.state.flagsA[i + 5454] != 0 && (GameData.state.flagsA[i + 6060] & 1) == 0) {
                    int dy = GameData.state.flagsA[i + 5353] - y;
                    int dx = GameData.state.flagsA[i + 5252] - x;
                    if (dx >= -15 && dx <= 15 && dy >= -15 && dy <= 15) {
                        byte nflags = GameData.state.map[GameData.state.mapOffsets[4] + 15 + (dy + 15) * 31 + dx];
                        count = nflags >= 0 && nflags >> 3 <= GameData.engine.levelBuf[GameData.state.flagsA[i + 5656]] ? 1 : 0;
                    }
                }
                ++i;
            }
            // When the level requires proximity and no entry is close enough, the move is refused
            // before any target search.
            if (count == 0) {
                return false;
            }
        }
        // Positions are narrowed to byte for the engine, so coordinates must fit in a signed byte.
        GameData.engine.setRangeBounds((byte)x, (byte)y, 5);
        GameData.engine.targetSide = 0;
        // A move is allowed only when the search around the cell finds no target.
        return !GameData.engine.searchTarget((byte)x, (byte)y, -1, 5, 1);
    }

    private void drawStats(int group, int sub, int arg, int x, int y) {
        switch (group) {
            case 0: {
                switch (sub) {
                    case 0: {
                        ScrollableText.addSimple(x, y, 0, 250);
                        break;
                    }
                    case 1: {
                        // elapsed counts eighths of a second, so dividing by 8 gives whole
                        // seconds; 1000 ticks is 125 s, shown as 00:02:05.
                        int secs = GameData.state.elapsed / 8 % 60;
                        int mins = GameData.state.elapsed / 8 / 60 % 60;
                        int hours = GameData.state.elapsed / 8 / 3600;
                        // Hours are padded only below 10 and are never wrapped, so a long battle
                        // shows three or more hour digits while minutes and seconds stay at two.
                        String time = (hours < 10 ? "0" : "") + hours + (mins < 10 ? ":0" : ":") + mins + (secs < 10 ? ":0" : ":") + secs;
                        ScrollableText.addText(x, y, 2, time, -1);
                        break;
                    }
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: 
                    case 6: {
                        if (currentAction != 41) break;
                        drawSpriteGroup(arg, x, y);
                    }
                }
                break;
            }
            case 1: {
                switch (sub) {
                    case 0: {
                        ScrollableText.addSimple(x, y, 1, 251);
                        break;
                    }
                    case 1: {
                        int unitPoints = GameData.state.stats[GameData.state.level][5];
                        ScrollableText.addText(x, y, 0, "" + unitPoints, -1);
                        break;
                    }
                }
                break;
            }
            case 2: {
                ScrollableText.addText(x, y, 2, "" + (int)GameData.state.stats[GameData.state.level][6], -1);
                break;
            }
            case 3: {
                switch (sub) {
                    case 0: {
                        ScrollableText.addSimple(x, y, 1, 252);
                        break;
                    }
                    case 1: {
                        int unitPoints = GameData.state.stats[GameData.state.level][7];
                        ScrollableText.addText(x, y, 0, "" + unitPoints, -1);
                        break;
                    }
                }
                break;
            }
            case 4: {
                ScrollableText.addText(x, y, 2, "" + (int)GameData.state.stats[GameData.state.level][8], -1);
                break;
            }
            case 5: {
                switch (sub) {
                    case 0: {
                        ScrollableText.addSimple(x, y, 0, 253);
                        break;
                    }
                    case 1: {
                        ScrollableText.addText(x, y, 2, "" + GameData.sideLabels[GameData.state.selected], -1);
                    }
                }
                break;
            }
            case 7: {
                switch (sub) {
                    case 0: {
                        ScrollableText.addSimple(x, y, 0, 254);
                        break;
                    }
                    case 1: {
                        ScrollableText.addText(x, y, 2, "" + GameData.sideLabels[GameData.state.selected ^ 1], -1);
                    }
                }
                break;
            }
        }
    }

    private void drawButton2(int group, int sub, int arg, int x, int y) {
        int kind;
        // Action 98 is already ruled out by the check against 64, so this block runs only on
        // screen 64.
        if (currentAction != 98 && currentAction == 64) {
            if (stateChanged) {
                // On the first draw after a state change the width is fixed at 18.
                this.mapWidth = 18;
                stateChanged = false;
            }
            if (group == 1) {
                kind = sub;
                if (kind == 0) {
                    ScrollableText.addSimple(x, y, 1, 297);
                } else if (kind == 1) {
                    drawSpriteGroup(this.headerFlags + 2265, x, y);
                } else if (kind == 2) {
                    drawSpriteGroup(arg, x, y);
                } else if (kind == 3) {
                    drawSpriteGroup(arg, x, y);
                }
            }
        }
        if (group == 15) {
            byte slot;
            kind = sub;
            if (kind == 0) {
                slot = 4;
            } else if (kind == 1) {
                slot = 6;
            } else {
                slot = 5;
            }
            GameData.drawParams[0][slot] = x;
            GameData.drawParams[1][slot] = y;
            GameData.drawParams[2][slot] = GameData.state.mapArea[3][arg];
            GameData.drawParams[3][slot] = GameData.state.mapArea[4][arg];
        }
    }

    private void drawUnitList(int group, int sub, int slot, int px, int py) {
        if (stateChanged) {
            this.mapWidth = currentAction != 22 && currentAction != 120 ? this.recordIndex : this.pageCount;
            this.listCount = GameData.cursorListSize;
            // An out-of-range selection resets both the selection and the first visible row to 0.
            if (this.actionArg < 0 || this.actionArg >= this.mapWidth) {
                this.argSecondary = 0;
                this.actionArg = 0;
            } else if (this.actionArg < this.argSecondary || this.actionArg >= this.argSecondary + this.listCount) {
                // When every row fits, the list is never scrolled.
                if (this.listCount >= this.mapWidth) {
                    this.argSecondary = 0;
                } else {
                    this.argSecondary = BattleEngine.clamp(this.actionArg - this.listCount / 2, 0, this.mapWidth - this.listCount);
                }
            }
        }
        switch (group) {
            case 0: {
                if (currentAction != 106 || !this.alternateMode) {
                    int scrKey = GameData.state.map[GameData.state.mapOffsets[96] + currentAction] & 0xFF;
                    if (currentAction == 19 && this.altTitle) {
                        scrKey = 123;
                    }
                    if (currentAction == 19 && this.keyKind != 0) {
                        scrKey = 177;
                    }
                    if ((currentAction == 106 || currentAction == 107) && this.detailMode) {
                        scrKey = 151 + 4 * (currentAction - 106) + this.titleOffset;
                    }
                    if (scrKey != 255) {
                        ScrollableText.addSimple(px, py, 1, scrKey);
                    }
                    return;
                }
                ScrollableText.addText(px, py, 1, GameData.strings[0][this.titleIndex], -1);
                return;
            }
            case 1: {
                // The row spacing is measured once per state change from the y recorded by group 2
                // and this row's y, so group 2 must be drawn before group 1, sub 0.
                if (this.stateChanged && sub == 0) {
                    deltaY = this.startY - py;
                    this.stateChanged = false;
                }
                if (sub == 1) {
                    this.listTop = py;
                }
                int i = 0;
                // The loop stops at the visible count or at the end of the data, whichever comes
                // first, so a short last page draws fewer rows.
                while (i < this.listCount && this.argSecondary + i < this.mapWidth) {
                    switch (sub) {
                        case 0: {
                            if (this.actionArg == this.argSecondary + i) {
                                this.drawSpriteGroup(slot, px, py);
                            }
                            break;
                        }
                        case 1: {
                            if (currentAction == 29) {
                                GameData.textRenderer.drawTextSegment(px, py, 2, GameData.textA, GameData.textAOff[this.argSecondary + i], GameData.textAOff[this.argSecondary + i + 1] - GameData.textAOff[this.argSecondary + i], -1);
                                GameData.cursorRight = ScrollableText.lastValue();
                            } else if (currentAction == 79 || currentAction == 108) {
                                ScrollableText.addText(px, py, 2, formatCount(GameData.costP[0][this.argSecondary + i], 1000000, 1000), -1);
                                GameData.cursorRight = ScrollableText.lastValue();
                            } else {
                                GameData.cursorRight = px;
                            }
                            // Later columns use this right edge, minus a 12 pixel margin, as the
                            // limit for clipping and for placing counts.
                            GameData.cursorRight -= 12;
                            break;
                        }
                        case 2: {
                            if (currentAction == 22 || currentAction == 120) {
                                ScrollableText.addText(px, py, 1, GameData.strings[0][this.argSecondary + i], -1);
                                break;
                            }
                            if (currentAction != 109 && currentAction != 110) break;
                            GameData.textRenderer.drawTextSegment(px, py, 1, GameData.textData, GameData.textOffsets[this.argSecondary + i], GameData.textOffsets[this.argSecondary + i + 1] - GameData.textOffsets[this.argSecondary + i], -1);
                            break;
                        }
                        case 3: {
                            int w;
                            if (currentAction == 19 || currentAction == 20 || currentAction == 46 || currentAction == 106 || currentAction == 107) {
                                String s;
                                GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                                drawFrame(GameData.state.unitTypes[this.spriteIndex], px + 15, 0, GameData.cursorRight - px, 1000);
                                if (currentAction == 20 || currentAction == 107) {
                                    GameData.textRenderer.drawTextSegment(px, py, 0, GameData.unitA, GameData.unitAOff[this.argSecondary + i], GameData.unitAOff[this.argSecondary + i + 1] - GameData.unitAOff[this.argSecondary + i], -1);
                                } else {
                                    s = ScrollableText.bytesToString(GameData.textData, GameData.textOffsets[this.argSecondary + i], GameData.textOffsets[this.argSecondary + i + 1] - GameData.textOffsets[this.argSecondary + i]);
                                    // The name is fitted into the space between the shifted text
                                    // start and the right edge, less 10 pixels, so it cannot
                                    // overlap the column after it.
                                    String m = ScrollableText.fonts[0].fit(s, GameData.cursorRight - px - GameData.cursorShift - 10);
                                    ScrollableText.addText(px + GameData.cursorShift, py, 0, m, -1);
                                    this.drawSpriteGroup(GameData.cursorSlot + GameData.spriteOffsets[this.argSecondary + i], GameData.cursorOriginX, GameData.cursorOriginY + deltaY * i);
                                    w = 0;
                                    // The first of the three bonus levels that is positive picks
                                    // the badge sprite; when none is positive, no badge is drawn.
                                    while (w < 3 && GameData.bonusLevels[w][this.argSecondary + i] <= 0) {
                                        ++w;
                                    }
                                    if (w < 3) {
                                        this.drawSpriteGroup(w + GameData.anchorSlot, GameData.anchorX, GameData.anchorY + deltaY * i);
                                    }
                                }
                                // w is the x just past the last text drawn; the count after it is
                                // clamped so it never starts past the right edge.
                                w = ScrollableText.lastValue() + ScrollableText.fonts[0].measure(ScrollableText.getLastText());
                                GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                                // The clip target is reset to the whole surface so later drawing
                                // is not clipped to the name column.
                                drawFrame(GameData.state.unitTypes[this.spriteIndex], 0, 0, 1000, 1000);
                                if (currentAction == 19 || currentAction == 46 || currentAction == 106) {
                                    ScrollableText.addText(Math.min(w, GameData.cursorRight) + 2, py - 2, 0, "" + (int)GameData.unitCounts[0][this.argSecondary + i], 1);
                                } else if (currentAction == 20) {
                                    ScrollableText.addText(Math.min(w, GameData.cursorRight) + 2, py - 2, 0, formatCount(GameData.unitStats[2][this.argSecondary + i], 10000, 1000), 1);
                                }
                                break;
                            }
                            if (currentAction != 29 && currentAction != 79 && currentAction != 108) break;
                            GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                            drawFrame(GameData.state.unitTypes[this.spriteIndex], px + 15, 0, GameData.cursorRight - px, 1000);
                            String s = ScrollableText.bytesToString(GameData.descTexts[0], GameData.descOffsets[0][this.argSecondary + i], GameData.descOffsets[0][this.argSecondary + i + 1] - GameData.descOffsets[0][this.argSecondary + i]);
                            String m = ScrollableText.fonts[0].fit(s, GameData.cursorRight - px - 30);
                            ScrollableText.addText(px, py, 0, m, -1);
                            w = 0;
                            if (currentAction == 29) {
                                w = ScrollableText.lastValue() + ScrollableText.fonts[0].measure(ScrollableText.getLastText());
                            }
                            GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                            drawFrame(GameData.state.unitTypes[this.spriteIndex], 0, 0, 1000, 1000);
                            if (currentAction != 29) break;
                            ScrollableText.addText(Math.min(w, GameData.cursorRight) + 2, py - 2, 0, "" + (int)GameData.unitDirs[this.argSecondary + i], 1);
                            break;
                        }
                        case 6: {
                            GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                            if (currentAction == 19 || currentAction == 46 || currentAction == 20) {
                                ScrollableText.addText(px, py, 2, formatCount(GameData.unitCosts[this.argSecondary + i], 1000000, 1000), -1);
                            } else if ((currentAction == 106 || currentAction == 107) && this.showSlots) {
                                ScrollableText.addText(px, py, 2, formatCount(GameData.slotCosts[this.argSecondary + i], 1000000, 1000), -1);
                            } else if (currentAction == 79 || currentAction == 108) {
                                GameData.textRenderer.drawTextSegment(px, py, 2, GameData.descTexts[1], GameData.descOffsets[1][this.argSecondary + i], GameData.descOffsets[1][this.argSecondary + i + 1] - GameData.descOffsets[1][this.argSecondary + i], -1);
                            } else {
                                break;
                            }
                            // A value that ends left of the right edge is moved to that edge and
                            // the gap is redrawn, keeping the column aligned.
                            if (ScrollableText.lastValue() < GameData.cursorRight) {
                                ScrollableText.setLastValue(GameData.cursorRight);
                                drawFrame(GameData.state.unitTypes[this.spriteIndex], GameData.cursorRight + 15, 0, px - GameData.cursorRight, 1000);
                                GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                                drawFrame(GameData.state.unitTypes[this.spriteIndex], 0, 0, 1000, 1000);
                            }
                            break;
                        }
                        case 4: {
                            if (currentAction == 19 || currentAction == 46 || currentAction == 20) {
                                ScrollableText.addText(px + GameData.cursorShift, py, 0, formatCount(GameData.unitStats[1][this.argSecondary + i], 10000, 1000) + "/" + formatCount(GameData.unitStats[0][this.argSecondary + i] - GameData.unitStats[1][this.argSecondary + i], 10000, 1000), -1);
                            } else if ((currentAction == 106 || currentAction == 107) && this.showSlots) {
                                ScrollableText.addText(GameData.cursorShift + px, py, 0, "" + (int)GameData.usedSlots[this.argSecondary + i] + "/" + (GameData.totalSlots[this.argSecondary + i] - GameData.usedSlots[this.argSecondary + i]), -1);
                            } else if (currentAction == 79 || currentAction == 108) {
                                ScrollableText.addText(px, py, 0, formatCount(GameData.costP[1][this.argSecondary + i], 1000000, 1000), -1);
                            }
                            // The next column is placed 2 pixels past the end of this text.
                            GameData.cursorRight = ScrollableText.lastValue() + ScrollableText.fonts[0].measure(ScrollableText.getLastText()) + 2;
                            break;
                        }
                        case 5: {
                            if (currentAction == 22 || currentAction == 120) {
                                ScrollableText.addText(px, py, 1, GameData.strings[1][this.argSecondary + i], -1);
                                break;
                            }
                            if (currentAction == 29) {
                                GameData.textRenderer.drawTextSegment(px, py, 1, GameData.textData, GameData.textOffsets[this.argSecondary + i], GameData.textOffsets[this.argSecondary + i + 1] - GameData.textOffsets[this.argSecondary + i], -1);
                                break;
                            }
                            if (currentAction != 106 && currentAction != 107 || !this.detailMode && !this.alternateMode) {
                                if (currentAction != 109 && currentAction != 110) break;
                                GameData.textRenderer.drawTextSegment(px, py, 1, GameData.unitA, GameData.unitAOff[this.argSecondary + i], GameData.unitAOff[this.argSecondary + i + 1] - GameData.unitAOff[this.argSecondary + i], -1);
                                break;
                            }
                            GameData.textRenderer.drawTextSegment(px, py, 1, GameData.extraTexts, GameData.extraTextOffsets[this.argSecondary + i], GameData.extraTextOffsets[this.argSecondary + i + 1] - GameData.extraTextOffsets[this.argSecondary + i], -1);
                            break;
                        }
                        case 7: {
                            if (currentAction != 19 && currentAction != 46 && currentAction != 106) break;
                            if (GameData.unitDirs[this.argSecondary + i] != 2) {
                                this.drawSpriteGroup(GameData.unitDirs[this.argSecondary + i] + slot, px, py);
                                break;
                            }
                            ScrollableText.fonts[1].drawGlyph(GameData.state.unitTypes[this.spriteIndex], ScrollableText.starTag, px + (this.pixelOffset + 15), py + (this.pixelOffset + 15), 20);
                        }
                    }
                    py += deltaY;
                    ++i;
                }
                break;
            }
            case 2: {
                if (!this.stateChanged) return;
                this.startY = py;
                return;
            }
            case 4: {
                // The scroll-down arrow shows only while more rows lie below the window.
                if (this.argSecondary + this.listCount >= this.mapWidth) return;
                if (sub == 0) {
                    this.drawScaledFrame(slot, px, py);
                    return;
                }
                if (GameData.actionCodes[13] < 0) return;
                this.drawObject(slot, px, py, GameData.actionCodes[13], -1);
                return;
            }
            case 5: {
                // The scroll-up arrow shows only once the window has moved down from the top.
                if (this.argSecondary <= 0) return;
                if (sub == 0) {
                    this.drawScaledFrame(slot, px, py);
                    return;
                }
                if (GameData.actionCodes[12] < 0) return;
                this.drawObject(slot, px, py, GameData.actionCodes[12], -1);
                return;
            }
            case 6: {
                // The text shift is cleared on every call, so screens other than 19, 46 and 106
                // always draw with no shift.
                GameData.cursorShift = 0;
                if (currentAction != 19 && currentAction != 46 && currentAction != 106) return;
                GameData.cursorOriginX = px;
                GameData.cursorOriginY = py;
                GameData.cursorSlot = slot;
                return;
            }
            case 7: {
                if (currentAction != 19 && currentAction != 46 && currentAction != 106) return;
                // The shift is measured from the origin stored by group 6, so group 6 must run
                // first.
                GameData.cursorShift = px - GameData.cursorOriginX;
                return;
            }
            case 8: {
                if (currentAction != 19 && currentAction != 46 && currentAction != 106) return;
                GameData.anchorX = px;
                GameData.anchorY = py;
                GameData.anchorSlot = slot;
                return;
            }
            case 15: {
                int index;
                if (sub == 0) {
                    index = 8;
                } else if (sub == 1) {
                    index = 2;
                } else {
                    index = 5;
                }
                GameData.drawParams[0][index] = px;
                GameData.drawParams[1][index] = py;
                // The width is masked to 0..255 here, while the other hit boxes keep the signed
                // byte.
                GameData.drawParams[2][index] = GameData.state.mapArea[3][slot] & 0xFF;
                GameData.drawParams[3][index] = GameData.state.mapArea[4][slot];
            }
        }
    }

    private void drawActions(int group, int sub, int arg, int x, int y) {
        switch (group) {
            case 0: {
                // The first button is hidden when its per-screen bit is clear, when a message is
                // showing, or when screen 125 still has that button locked.
                if (GameData.state.mode == 0 && (GameData.state.map[GameData.state.mapOffsets[102] + (currentAction >> 3)] & 1 << (currentAction & 7)) == 0 && (forceButtons || sub > 0) && (currentAction != 125 || !GameData.firstButtonUnlocked && GameData.buttonLockActive) || GameData.state.mode == 1 && GameData.messageShown || GameData.state.mode == 0 && currentAction == 125 && !GameData.firstButtonUnlocked && GameData.buttonLockActive || currentAction == 125 && !GameData.firstButtonUnlocked) break;
                if (sub == 2) {
                    if (GameData.actionCodes[14] < 0) return;
                    this.drawObject(arg, x, y, GameData.actionCodes[14], -1);
                    return;
                }
                // The pressed frame, arg + 1, is shown only while no move is active and input is
                // free.
                boolean moving = sub == 1 && moveDir == -1 && !GameData.inputLocked && GameData.state.mode == 1;
                this.drawSpriteGroup((moving ? 1 : 0) + arg, x, y);
                return;
            }
            case 1: {
                if (GameData.state.mode == 0 && (GameData.state.map[GameData.state.mapOffsets[103] + (currentAction >> 3)] & 1 << (currentAction & 7)) == 0 && (forceButtons || sub > 0) && (currentAction != 125 || !GameData.secondButtonUnlocked && GameData.buttonLockActive) || GameData.state.mode == 0 && currentAction == 125 && !GameData.secondButtonUnlocked && GameData.buttonLockActive || currentAction == 125 && !GameData.secondButtonUnlocked || GameData.state.mode == 1 && moveDir < 0 && this.garrison == 0 && this.cursorMode < 0 && this.paused < 0 && GameData.state.statTable[0][50] <= 0 && !GameData.messageShown && !GameData.inputLocked) break;
                if (sub == 2) {
                    if (GameData.actionCodes[15] < 0) return;
                    this.drawObject(arg, x, y, GameData.actionCodes[15], -1);
                    return;
                }
                boolean stay = sub == 1 && this.cursorMode < 0 && this.paused < 0 && this.garrison == 0 && moveDir == -1 && !GameData.messageShown && !GameData.inputLocked && GameData.state.mode == 1 && GameData.state.statTable[0][50] == 0;
                this.drawSpriteGroup((stay ? 1 : 0) + arg, x, y);
                return;
            }
            case 2: 
            case 3: 
            case 4: {
                this.isDragging = false;
                // In the first turn the paging labels are not drawn, and the counter is also
                // hidden while input is locked.
                if (GameData.state.firstTurn && GameData.inputLocked || (group == 3 || group == 4) && GameData.state.firstTurn) return;
                if (!GameData.state.firstTurn) {
                    byte pages;
                    switch (currentAction) {
                        case 19:
                        case 20:
                        case 29:
                        case 46:
                        case 79:
                        case 106:
                        case 107:
                        case 108:
                        case 109:
                        case 110:
                            pages = GameData.pageCounts[this.pageKey];
                            break;
                        default:
                            pages = 0;
                            break;
                    }
                    if (pages > 0) {
                        if (group == 2) {
                            // The label shows the 1-based position; page 2 with 10 items per page,
                            // selection 3 and 40 items reads 24/40.
                            ScrollableText.addText(x, y, 1, pages * this.pageSize + this.actionArg + 1 + "/" + this.totalItems, -1);
                        } else if (pages < this.totalItems) {
                            // group 3 draws half a text width to the left, group 4 to the right
                            this.drawSpriteGroup(arg, ScrollableText.fonts[0].measure(ScrollableText.getLastText()) * ((group - 3) * 2 - 1) / 2 + x, y);
                        }
                        // This flag lets group 15 add hit boxes 4 and 6 for the arrows only while
                        // they are visible.
                        this.isDragging = true;
                    }
                    return;
                }
                if (this.lastTime >= GameData.state.maxTime) {
                    ScrollableText.addSimple(x, y, 1, 294);
                    return;
                }
                if (GameData.state.mode == 1 && (GameData.state.phaseKind == 2 || GameData.state.phaseKind == 1)) {
                    ScrollableText.addSimple(x, y, 1, 295);
                    return;
                }
                if (moveDir == 151) {
                    ScrollableText.addSimple(x, y, 1, 280 + this.actionArg + (this.actionArg == 2 ? 2 * this.variant : 0));
                    return;
                }
                if (GameData.state.phaseKind != 3) return;
                if (this.dialogState >= GameData.state.maxTime) {
                    ScrollableText.addSimple(x, y, 1, 288 + this.dialogStep);
                    return;
                }
                // The pending operation starts at 1, so operation 1 shows text 292.
                ScrollableText.addSimple(x, y, 1, 292 + GameData.state.pendingOp - 1);
                return;
            }
            case 5: {
                if (GameData.messageShown) {
                    this.drawSpriteGroup(arg, x, y);
                }
                return;
            }
            case 6: {
                if (GameData.messageShown) {
                    this.drawSpriteGroup((GameData.state.phaseKind != 3 ? 0 : GameData.state.pendingOp) + arg, x, y);
                }
                // The message stays up until 2000 time units have passed, but only in mode 1 with
                // no move active.
                if (GameData.messageTime + 2000L >= (long)GameData.state.maxTime && GameData.state.mode == 1 && moveDir < 0) return;
                GameData.messageShown = false;
                return;
            }
            case 15: {
                int index;
                // Arrow boxes need visible arrows, and message boxes need a shown message; with
                // these checks failing, no box is written.
                if (sub >= 2 && sub <= 3 && !this.isDragging || sub >= 4 && !GameData.messageShown) return;
                if (sub == 0) {
                    index = 10;
                } else if (sub == 1) {
                    index = 11;
                } else if (sub == 2) {
                    index = 4;
                } else if (sub == 3) {
                    index = 6;
                } else if (sub == 4) {
                    index = 4;
                } else if (sub == 5) {
                    index = 6;
                } else if (sub == 6) {
                    index = 8;
                } else {
                    index = 0;
                }
                GameData.drawParams[0][index] = x;
                GameData.drawParams[1][index] = y;
                GameData.drawParams[2][index] = GameData.state.mapArea[3][arg];
                GameData.drawParams[3][index] = GameData.state.mapArea[4][arg];
                // Boxes 10 and 11 are widened by 5 pixels on each side; they grow vertically only
                // while no message is showing.
                if (index == 10 || index == 11) {
                    GameData.drawParams[0][index] = GameData.drawParams[0][index] - 5;
                    if (!GameData.messageShown) {
                        GameData.drawParams[1][index] = GameData.drawParams[1][index] - 5;
                    }
                    GameData.drawParams[2][index] = GameData.drawParams[2][index] + 10;
                    if (!GameData.messageShown) {
                        GameData.drawParams[3][index] = GameData.drawParams[3][index] + 10;
                    }
                    return;
                }
                if (!GameData.messageShown) return;
                GameData.drawParams[0][index] = GameData.drawParams[0][index] - 5;
                GameData.drawParams[2][index] = GameData.drawParams[2][index] + 10;
                // The extra 5 pixels of height are added only when the box already reaches the
                // bottom 5 pixels of the screen.
                if (GameData.drawParams[1][index] + GameData.drawParams[3][index] <= GameLoop.textWidth - 5) return;
                GameData.drawParams[3][index] = GameData.drawParams[3][index] + 5;
            }
        }
    }

    // ---- from BattleScreen.10.java ----


	private void storePosition(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 1:
			ScrollableText.addSimple(x, y, 1, this.menuTitleIds[GameData.currentMenu] + 0);
			break;
		case 2:
			GameData.pressX = x;
			GameData.pressY = y;
			break;
		case 3:
			GameData.overlayX = x;
			GameData.overlayY = y;
			GameData.overlayZ = id;
			break;
		case 4:
			GameData.cursorX = x;
			GameData.cursorY = y;
			GameData.cursorZ = id;
			break;
		case 5:
			GameData.panelX = x;
			GameData.panelY = y;
			GameData.panelZ = id;
			break;
		case 6:
			if (GameData.scroller != null && GameData.scroller.size > 0) {
				this.drawObject(id, x, y, this.defaultArg, -1);
			}
			break;
		case 7:
			GameData.focusX = x;
			GameData.focusY = y;
			GameData.focusZ = id;
			break;
		case 15:
			// Step 0 fills slot 5 and later steps slot 2; drawElement uses slots 1 and 3 the same
			// way.
			int slot = step == 0 ? 5 : 2;
			GameData.slotInfo[0][slot] = x;
			GameData.slotInfo[1][slot] = y;
			GameData.slotInfo[2][slot] = GameData.state.spriteInfo[3][id] & 255;
			GameData.slotInfo[3][slot] = GameData.state.spriteInfo[4][id];
			break;
		default:
			break;
		}

	}

	private void drawElement(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 2:
			if (!GameData.state.locked) {
				GameData.moveX = x - GameData.pressX;
				GameData.moveY = y - GameData.pressY;
				if (GameData.dragActive > 0) {
					if (this.drawGrid) {
						GameData.painter.resize(GameData.pressY, GameData.moveX, GameData.moveY, 0);
					}

					GameData.painter.prepare(GameData.state.graphics[this.layer], GameData.pressX);
					if (GameData.painter.visibleHeight < GameData.painter.contentHeight) {
						// Scroll bar position and length
						int barY = (GameData.panelY + GameData.moveY * GameData.painter.scrollY / GameData.painter.contentHeight) / 1 * 1;
						int barHeight = (GameData.moveY * GameData.painter.visibleHeight / GameData.painter.contentHeight + 0) / 1 * 1;
						this.drawCell(GameData.state.graphics[this.layer], 0, barY + 10, 1000, barHeight + 1);
						this.drawSpriteGroup(GameData.panelZ, GameData.panelX, GameData.panelY);
						// Clip is widened back to the full area after the bar is drawn.
						this.drawCell(GameData.state.graphics[this.layer], 0, 0, 1000, 1000);
					}
				}

				GameData.slotInfo[0][8] = GameData.slotInfo[0][2];
				// Slot 8 mirrors slot 2 shifted down by half of attackRange + 6, and slot 2's
				// height is set to that same half.
				GameData.slotInfo[3][8] = GameData.slotInfo[3][2] = (this.attackRange + 6) / 2;
				GameData.slotInfo[1][8] = GameData.slotInfo[1][2] + (this.attackRange + 6) / 2;
				GameData.slotInfo[2][8] = GameData.slotInfo[2][2];
			}
			break;
		case 3:
			if (step == 0) {
				this.originX = x;
			} else {
				this.deltaX = x - this.originX;
			}

			this.originY = y;
			break;
		case 4:
			if (this.stateChanged) {
				GameData.nameBytes = GameData.inputBytes;
				GameData.nameEnd = GameData.inputEnd;
				GameData.nameCaret = GameData.nameEnd;
				this.scrollX = 0;
				if (this.animFrame >= 5) {
					this.animFrame = 0;
				}

				this.stateChanged = false;
			}

			// A picked character is dropped after more than one second without renewal.
			if (GameData.state.currentTime - GameData.progressLevel > 1000L) {
				GameData.progressLevel = 0L;
				GameData.selectedIndex = -1;
			}

			this.scrollCameraToCursor();
			GameData.painter.paint(GameData.state.graphics[this.layer]);
			this.drawCell(GameData.state.graphics[this.layer], this.originX + 0 * 0 + 15, 0, this.deltaX, 1000);
			if (this.enabled) {
				GameData.painter.setText(this.originX - this.scrollX + 0, this.originY + 0, 0, GameData.nameBytes, 0, GameData.nameEnd, -1);
				GameData.painter.paint(GameData.state.graphics[this.layer]);
			}

			this.drawCell(GameData.state.graphics[this.layer], 0, 0, 1000, 1000);
			// Blinking cursor, kept visible while a character is being picked
			if (this.actionPending && this.enabled && ((GameData.state.currentTime / 500L & 1L) == 0L || GameData.selectedIndex >= 0)) {
				this.drawSprite(id, this.baseOffsetX + x - this.scrollX, y);
			}
			break;
		case 5:
			if (this.enabled) {
				ScrollableText.addSimple(x, y, 0, this.animFrame + 304);
			}
			break;
		case 6:
			if (GameData.selectedIndex >= 0) {
				// The first entry of a block is 8 bytes shorter; the extra 1 removes the last byte
				// of the entry.
				int length = GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex + 1] - GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex] - (GameData.selectedIndex == 0 ? 8 : 0) - 1;
				byte[] bytes = GameData.blockBytes[GameData.blockIndex[this.animFrame]];
				int start = GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex];
				this.drawSprite(id, ScrollableText.textWidth(bytes, Math.min(length, GameData.maxRun) + start) - ScrollableText.textWidth(GameData.blockBytes[GameData.blockIndex[this.animFrame]], GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex]) + 0 + (x - 0), y);
			}
			break;
		case 7:
			if (GameData.selectedIndex >= 0) {
				GameData.painter.setText(x, y, 0, GameData.blockBytes[GameData.blockIndex[this.animFrame]], GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex], GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex + 1] - GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex] - (GameData.selectedIndex == 0 ? 8 : 0), -1);
			}
			break;
		case 15:
			int slot = step == 0 ? 1 : 3;
			GameData.slotInfo[0][slot] = x;
			GameData.slotInfo[1][slot] = y;
			GameData.slotInfo[2][slot] = GameData.state.spriteInfo[3][id] & 255;
			GameData.slotInfo[3][slot] = GameData.state.spriteInfo[4][id];
			break;
		default:
			break;
		}

	}

	private void updateScroll(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 0:
			this.drawSpriteGroup(id, x, this.baseY + y);
			break;
		case 2:
			this.baseY = GameData.scrolling ? y - Platform.topOffset : 0;
			break;
		case 3:
			if (step == 0) {
				this.originX = x;
				this.originY = this.baseY + y;
			} else {
				this.deltaX = x - this.originX;
				this.drawCell(GameData.state.graphics[this.layer], this.originX + 0 * 0 + 15, 0, this.deltaX, 1000);
				GameData.painter.setText(this.originX + 0, this.originY + 0, 0, GameData.scrollLimit, 0, GameData.scrollSpeed, -1);
				GameData.painter.paint(GameData.state.graphics[this.layer]);
				this.drawCell(GameData.state.graphics[this.layer], 0, 0, 1000, 1000);
			}
			break;
		default:
			break;
		}

	}

	private void handleDrag(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 0:
			this.drawSpriteGroup(id, x, y - GameData.dragAnchor - GameData.dragOffset);
			break;
		case 1:
			if (GameData.sliderMode != 1) {
				GameData.dragOffset = 0;
				GameData.dragAnchor = 0;
			} else {
				GameData.dragAnchor = y - Platform.topOffset;
				if (GameData.scrollSpeed <= 0 && !GameData.scrolling && GameData.dragOffset != 0) {
					GameData.dragOffset = 0;
					GameData.dragChanged = true;
				}
			}
			break;
		case 2:
			if (GameData.sliderMode == 1 && (GameData.scrollSpeed > 0 || GameData.scrolling)) {
				// Drag moves twice as far when both scroll speed and scrolling are active.
				int newOffset = (y - Platform.topOffset - GameData.dragAnchor) * (GameData.scrollSpeed > 0 && GameData.scrolling ? 2 : 1);
				if (GameData.dragOffset != newOffset) {
					GameData.dragOffset = newOffset;
					GameData.dragChanged = true;
				}
			}
			break;
		case 3:
			if (step == 0) {
				GameData.sliderX = x;
				GameData.sliderY = y - GameData.dragAnchor - GameData.dragOffset;
			} else {
				GameData.sliderDx = x - GameData.sliderX;
				GameData.sliderDy = y - GameData.dragAnchor - GameData.dragOffset - GameData.sliderY;
				if (GameData.dragChanged) {
					// A seed of 127 wraps to 213, any other seed is incremented.
					GameData.painter.setArea(GameData.sliderX, GameData.sliderY, GameData.sliderDx, GameData.sliderDy, 1, GameData.sliderSeed == 127 ? 213 : GameData.sliderSeed + 1, 3);
					GameData.dragChanged = false;
				}

				GameData.painter.paintFrame(GameData.state.graphics[this.layer]);
			}
			break;
		default:
			break;
		}

	}

	// Removes every entry with the given id and shifts the following entries down.
	private static void buildEntries(int id) {
		// An id that occurs twice in a row is skipped by this loop, because the shift moves the
		// second copy into the index just checked; each shift also writes -1 into the last id slot
		// only, leaving the last slot and link untouched.
		for(int i = 0; i < GameData.bookIds.length; ++i) {
			if (GameData.bookIds[i] == id) {
				for(int j = i; j < GameData.bookIds.length - 1; ++j) {
					GameData.bookIds[j] = GameData.bookIds[j + 1];
					GameData.bookSlots[j] = GameData.bookSlots[j + 1];
					GameData.bookLinks[j] = GameData.bookLinks[j + 1];
				}

				GameData.bookIds[GameData.bookIds.length - 1] = -1;
			}
		}

	}

	private void drawClock(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 0:
			if (step == 0) {
				this.drawObject(id, x, y, this.defaultArg, -1);
			} else {
				int textId;
				if (GameData.state.gameMode != 1 && GameData.state.gameMode != 2) {
					textId = 0;
				} else if (this.countdown <= 0L && GameData.limits[6][0] != 127) {
					textId = 2;
				} else {
					textId = 1;
				}

				GameData.statusText = ScrollableText.getText(285 + textId);
				// The time is appended only while the countdown is negative and the limit is below
				// 127; a limit of 127 also keeps text id 2 from being chosen above.
				if (this.countdown < 0L && GameData.limits[6][0] < 127) {
					// Remaining time as mm:ss, at 8 ticks per second
					int minutes = (GameData.limits[6][0] * 60 * 8 - GameData.state.tick) / 480;
					int seconds = (GameData.limits[6][0] * 60 * 8 - GameData.state.tick) / 8 % 60;
					GameData.statusText = GameData.statusText + " " + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
				}

				ScrollableText.addText(x, y, 1, GameData.statusText, -1);
			}
			break;
		default:
			break;
		}

	}

	private void runMenuAction(int item) {
		switch(GameData.state.scriptData[GameData.state.scriptOffsets[97] + item]) {
		case -5:
			if (this.savedState < 0) {
				this.moveDir = (short)this.savedArg;
				if (Platform.editable) {
					this.stateChanged = true;
				}

				GameData.state.pendingState = 1;
				this.phase = 4;
			} else {
				this.handleAction(this.savedState, false);
				this.actionArg = this.savedArg;
				this.argSecondary = this.savedArg1;
			}
			break;
		case -7:
			// Sound is restored afterwards only if it was turned off here.
			int soundPaused = 0;
			if (SoundPlayer.enabled && Platform.soundSupported) {
				SoundPlayer.enabled = false;
				GameData.state.pauseSound();
				++soundPaused;
			}

			this.enterScreen((String)null, ScrollableText.getHint(3), this.currentAction, false, false, -1, true, true);
			// These pauses hold the waiting screen around the blocking SMS send.
			GameConfig.pause(500L);
			boolean sent = SmsSender.sendSms(this.labels[0], GameData.smsText);
			Platform.markTime();
			GameConfig.pause(2000L);
			this.resetState();
			if (sent) {
				this.handleAction(this.entryMode == 6 ? 98 : 36, true);
			} else {
				this.handleAction(37, true);
			}

			if (soundPaused != 0) {
				SoundPlayer.enabled = true;
				GameData.state.resumeSound();
			}

			this.saveProfile();
			break;
		case -6:
			switch(this.actionArg) {
			case 0:
				if (Platform.soundSupported) {
					SoundPlayer.enabled = !SoundPlayer.enabled;
					if (SoundPlayer.enabled) {
						GameData.state.playMusic(true);
					} else {
						GameData.state.stopSound();
					}
				}
				break;
			case 1:
				// Map, campaign and connection choices cycle and wrap to zero after their last
				// value.
				this.selectedMap = (this.selectedMap + 1) % GameData.mapNames.length;
				this.saveProfile();
				break;
			case 2:
				this.campaignIndex = (this.campaignIndex + 1) % GameData.campaignNames.length;
				this.saveProfile();
				break;
			case 3:
				this.difficultyLevel ^= 1;
				this.saveProfile();
				break;
			case 4:
				this.connectionType = (this.connectionType + 1) % 3;
				if (this.connectionType == 1) {
					this.isReady();
				} else if (this.connectionType == 0) {
					GameData.state.network.disconnect();
				}
				GameData.scroller.updatedAt = 0L;
				GameData.scroller.createdAt = 0L;
				this.saveProfile();
				break;
			default:
				break;
			}
			break;
		case -4:
			this.loadResource(GameData.state.config.region == 1 ? "http://store.example/dn.php?d=4&t=1&q=7&vnd=VENDOR_ID" : "http://wap.publisher.example/?p=mtog&l=ru");
			break;
		default:
			break;
		}

	}

	private void drawMenuItem(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 0:
			this.drawSpriteGroup(this.baseArg + id, x, y);
			break;
		case 15:
			byte slot = GameData.state.scriptData[GameData.state.scriptOffsets[77] + step];
			GameData.slotInfo[0][slot] = x;
			GameData.slotInfo[1][slot] = y;
			GameData.slotInfo[2][slot] = GameData.state.spriteInfo[3][id];
			GameData.slotInfo[3][slot] = GameData.state.spriteInfo[4][id];
			break;
		default:
			if (kind > this.baseArg + 2) {
				break;
			}

			switch(step) {
			case 0:
				if (kind - 1 == this.actionArg) {
					this.drawSpriteGroup(id, x, y);
				}
				return;
			case 1:
				this.drawSprite((kind == 3 ? this.recordShortI : (byte)0) + id, x, y);
				return;
			case 2:
				ScrollableText.addText(x, y, 0, "" + (int)GameData.state.scriptData[GameData.state.scriptOffsets[77] + kind - 1], kind - 1 == this.actionArg ? 2 : 1);
				return;
			default:
				return;
			}
		}

	}

	private void runItemAction(int item) {
		switch(GameData.state.scriptData[GameData.state.scriptOffsets[97] + item]) {
		case -10:
		case -9:
			if (GameData.state.scriptData[GameData.state.scriptOffsets[97] + item] == -9) {
				if (GameData.options[0] != 1) {
					// The flag is set just before the check, so the dialog always opens when
					// option 0 is not 1.
					GameData.scrolling = true;
					if (GameData.scrolling) {
						String str = "";
						for (int i = GameData.nameStart; i < GameData.nameEnd; i++) {
							int c = GameData.nameBytes[i] & 0xff;
							if (c >= 0xc0) {
								// Bytes from 0xC0 upward move up by 0x350, so 0xC0 becomes U+0410;
								// bytes below stay as they are, so only ASCII and these letters
								// convert correctly.
								c += 0x0350; // Windows-1251 Cyrillic letters to Unicode
							}
							str += ((char) c);
						}

						this.showInputDialog(ScrollableText.getHint(5), str);
					}
				}
				break;
			}

			if (GameData.itemCounts[GameData.selectedItem] > 0) {
				// The count is decremented and the message queued before the sprite loads, so a
				// failed image load still uses up the item.
				--GameData.itemCounts[GameData.selectedItem];
				GameData.lastItem = GameData.usedItem = GameData.selectedItem;
				GameData.itemTimes[GameData.state.playerIndex] = GameData.lastItemTick = GameData.state.tick;
				// Outgoing message layout: opcode 8, the item id as two bytes high first, then 17
				// stat bytes, 20 bytes in all; outPos advances by the same amount.
				GameData.outBuffer[this.outPos++] = 8;
				GameData.outBuffer[this.outPos++] = (byte)(GameData.itemIds[GameData.selectedItem] >> 8);
				GameData.outBuffer[this.outPos++] = (byte)GameData.itemIds[GameData.selectedItem];

				for (int i = 0; i < 17; ++i) {
					GameData.outBuffer[this.outPos++] = GameData.itemStats[i][GameData.selectedItem];
				}

				try {
					// Embedded image data is used when this item's offset range is non-empty;
					// otherwise the numbered resource is loaded. Load errors are swallowed and
					// loadedSprite keeps its earlier value.
					if (GameData.imageOffsets[GameData.selectedItem + 1] - GameData.imageOffsets[GameData.selectedItem] > 0) {
						this.loadedSprite = Sprite.fromBytes(GameData.imageData, GameData.imageOffsets[GameData.selectedItem], GameData.imageOffsets[GameData.selectedItem + 1] - GameData.imageOffsets[GameData.selectedItem]);
					} else {
						// Resource names are padded to three digits, for example image number 7
						// becomes "/b/007" and 42 becomes "/b/042".
						this.loadedSprite = Sprite.load("/b/" + (GameData.imageNumbers[GameData.selectedItem] >= 100 ? "" : (GameData.imageNumbers[GameData.selectedItem] >= 10 ? "0" : "00")) + GameData.imageNumbers[GameData.selectedItem]);
					}
				} catch (Exception ignored) {
				}
			}
			break;
		case -8:
			break;
		default:
			return;
		}

		// Cases -10, -9 (after its own break) and -8 all reach the shared reset below; any other
		// code returns before it.
		this.pendingSlot = -1;
		this.needRedraw = true;
		if (GameData.state.netGame) {
			this.angle = 271;
			this.facing = 0;
		} else {
			GameData.state.pendingState = 1;
			this.phase = 4;
			if (this.pendingTarget >= 0) {
				this.restoreState();
			}
		}
	}

	private void drawObject(int objectId, int x, int y, int variant, int markerIndex) {
		try {
			// The variant wraps within the object's frame range, so frame always lies between
			// frameInfo[5] and frameInfo[6] for that object.
			int frame = GameData.state.frameInfo[5][objectId] + variant % (GameData.state.frameInfo[6][objectId] - GameData.state.frameInfo[5][objectId] + 1);
			if (objectId == 59) {
				// Only object 59 records its position and a marker value, which needs a valid
				// markerIndex; callers pass -1 elsewhere.
				this.trackedX = x;
				this.trackedValue = GameData.mapView.markers[markerIndex];
			}

			if (GameData.state.spriteInfo[9][frame] == 0) {
				this.drawSprite(GameData.state.frameInfo[7][frame], x + GameData.state.spriteInfo[7][frame], y + GameData.state.spriteInfo[8][frame]);
			} else {
				this.drawSpriteGroup(GameData.state.frameInfo[7][frame], x + GameData.state.spriteInfo[7][frame], y + GameData.state.spriteInfo[8][frame]);
			}

			// trackedX returns to -1000 after a normal draw; if drawing throws, the reset is
			// skipped.
			this.trackedX = -1000;
		} catch (Exception ignored) {
		}

	}

	private void handleNetworkAction(int item) {
		switch(GameData.state.scriptData[GameData.state.scriptOffsets[97] + item]) {
		case -12:
			String template = GameConfig.getNonEmptyString(GameConfig.nameKey);
			if (template != null) {
				this.loadResource(GameConfig.replaceAll(template, "[S]", this.currentText));
			}
			break;
		case -11:
			String url = null;

			try {
				url = this.storeUrl;
				url = url + (url.indexOf('?') > -1 ? "&" : "?");
				url = url + "product_id=" + GameConfig.productId;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (url != null) {
				this.loadResource(url);
			}

			GameData.state.setMessage((String)null);
			break;
		case -3:
			try {
				if (this.currentAction == 0) {
					if (GameConfig.marketUrl != null && GameConfig.checkUrl(GameConfig.marketUrl)) {
						GameData.state.setMessage((String)null);
					}
				} else if (this.currentAction == 47) {
					this.loadResource(GameConfig.replaceAll(GameConfig.replaceAll(GameConfig.readUtfBytes(new byte[]{0, 69, 104, 116, 116, 112, 58, 47, 47, 97, 114, 116, 111, 102, 119, 97, 114, 111, 110, 108, 105, 110, 101, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 115, 114, 118, 47, 112, 114, 111, 102, 105, 108, 101, 46, 112, 104, 112, 63, 108, 61, 91, 76, 93, 38, 115, 101, 115, 115, 105, 111, 110, 61, 91, 83, 93}, true), "[L]", GameConfig.languageId), "[S]", this.currentText));
				} else if (this.currentAction == 17) {
					this.loadResource("http://game.example/mod/?uid=" + this.computeChecksum() + "&key=" + this.keySeed * (GameData.upgrades[1] + 1) * (GameData.upgrades[2] + 1) * (GameData.upgrades[3] + 1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case -2:
			GameData.state.setMessage((String)null);
			break;
		default:
			break;
		}

	}

	private void updateTiles(int amount) {
		// Mode 1: sortKey is a unit id of the other player (1..50 or 51..100); mode 2: its
		// negative is such an id; mode 3: sortKey lies in the other player's 1001..1100 band
		// counting by 100; mode 0 otherwise.
		int mode = sortKey > (GameData.state.playerIndex ^ 1) * 50 && sortKey <= (GameData.state.playerIndex ^ 1) * 50 + 50 ? 1 : (-sortKey > (GameData.state.playerIndex ^ 1) * 50 && -sortKey <= (GameData.state.playerIndex ^ 1) * 50 + 50 ? 2 : (sortKey >= (GameData.state.playerIndex ^ 1) * 100 + 1000 + 1 && sortKey < ((GameData.state.playerIndex ^ 1) + 1) * 100 + 1000 + 1 ? 3 : 0));

		for (int i = 0; i < GameData.state.unitLists[0][50]; ++i) {
			// Unit ids of this player start at playerIndex * 50 + 1, so the slot is 0..49.
			int slot = GameData.state.unitLists[0][i] - (GameData.state.playerIndex * 50 + 1);

			boolean pending = false;
			// Orders marked -3 or -4 are remembered before being overwritten, because they change
			// the flag value written below.
			if (GameData.orderX[slot] == -3 || GameData.orderX[slot] == -4) {
				pending = true;
			}

			// In mode 2, units of type class above 1 aim at the target's stored cell; others are
			// clamped into the target's footprint, whose size comes from spriteInfo rows 18 and
			// 19.
			GameData.orderX[slot] = (byte)(mode == 2 ? (GameData.state.unitTypeInfo[3][GameData.state.unitData[GameData.state.unitLists[0][i] + 2323]] > 1 ? GameData.state.unitData[-sortKey + 5252] : BattleEngine.clamp(GameData.state.unitData[GameData.state.unitLists[0][i] + 0], GameData.state.unitData[-sortKey + 6363], GameData.state.unitData[-sortKey + 6363] + GameData.state.spriteInfo[18][GameData.state.unitData[-sortKey + 5656]] - 1)) : this.tileX);
			GameData.orderY[slot] = (byte)(mode == 2 ? (GameData.state.unitTypeInfo[3][GameData.state.unitData[GameData.state.unitLists[0][i] + 2323]] > 1 ? GameData.state.unitData[-sortKey + 5353] : BattleEngine.clamp(GameData.state.unitData[GameData.state.unitLists[0][i] + 101], GameData.state.unitData[-sortKey + 6464], GameData.state.unitData[-sortKey + 6464] + GameData.state.spriteInfo[19][GameData.state.unitData[-sortKey + 5656]] - 1)) : this.tileY);
			short target = mode > 0 && GameData.state.unitTypeInfo[3][GameData.state.unitData[GameData.state.unitLists[0][i] + 2323]] > 0 && (((GameData.state.visibility[GameData.state.playerIndex][1][this.tileX >> 5][this.tileY] >> (this.tileX & 0x1f)) & 1) != 0 || ((GameData.state.visibility[GameData.state.playerIndex][0][this.tileX >> 5][this.tileY] >> (this.tileX & 0x1f)) & 1) != 0 && mode >= 2) ? (mode <= 2 ? sortKey : (short)126) : 0;

			GameData.orderTarget[slot] = (byte)target;
			GameData.orderParam[slot] = mode == 3 ? 0 : (mode == 1 ? GameData.state.unitData[sortKey + 3030] : GameData.state.unitData[-sortKey + 5858]);
			// Flags are amount for a fresh order, or 3 * amount - 1 when the slot held a pending
			// order.
			GameData.orderFlags[slot] = (byte)((pending ? 2 * amount - 1 : 0) + amount);
			this.setFrameDelay(mode > 0 ? (short)248 : (short)246);
		}

		// Pending orders are cleared only after every listed unit was updated.
		GameData.state.pendingOrders = 0;

	}

	// Draws unit markers on the visible cells around the map view.
	private void drawMapCells(int groupId) {
		byte savedLayer = this.layer;
		// Markers draw on layer 2; the caller's layer is restored at the end.
		this.layer = 2;
		this.drawSpriteGroup(groupId, -15, -10);

		int left = GameData.mapView.firstColumn + 8 - this.halfW;
		int top = GameData.mapView.firstRow + GameData.mapView.rowCount / 2 - this.halfH;

		for (int row = 0; row < this.halfW * 2; ++row) {
			if (top + row >= 0 && top + row < GameData.mapView.height) {
				for (int col = 0; col < this.halfH * 2; ++col) {
					// Bit (column & 31) of word column >> 5 in the row's visibility holds whether
					// this player sees the cell.
					if (left + col >= 0 && left + col < GameData.mapView.width && ((GameData.state.visibility[GameData.state.playerIndex][0][left + col >> 5][top + row] >> (left + col & 0x1f)) & 1) != 0) {
						short cell = GameData.state.cells[top + row][left + col];
						if (cell >= 1 && cell <= 100) {
							if (((GameData.state.visibility[GameData.state.playerIndex][1][left + col >> 5][top + row] >> (left + col & 0x1f)) & 1) != 0) {
								int base = GameData.state.scriptData[GameData.state.scriptOffsets[68] + GameData.state.unitData[cell + 2323]] + 2148;
								this.drawSpriteGroup((cell - 1) / 50 * 4 + base, col - 90 - 15 + 0, row - 60 - 10 + 0);
							}
						} else if (-cell >= 1 && -cell <= 100 && ((GameData.state.unitData[-cell + 6060] >> 1) & 1) != 0 && GameData.state.unitData[-cell + 5252] == left + col && GameData.state.unitData[-cell + 5353] == top + row) {
							this.drawSpriteGroup((-cell - 1) / 50 * 4 + 2148, col - 90 - 15 + 0, row - 60 - 10 + 0);
						}
					}
				}
			}
		}

		this.lastPosition = GameData.state.tick;
		this.layer = savedLayer;
	}

	private final void adjustScroll(int delta) {
		if (this.enabledScroll) {
			// The upper bound is at least 0, so short content cannot scroll.
			GameData.painter.scrollY = BattleEngine.clamp(GameData.painter.scrollY + delta, 0, Math.max(GameData.painter.contentHeight - GameData.painter.visibleHeight, 0));
		} else if (this.moveDir == 136) {
			// Slider values stay within 0..50.
			GameData.sliderValues[this.actionArg] = (byte)BattleEngine.clamp(GameData.sliderValues[this.actionArg] + delta, 0, 50);
		}
	}

	@Override
	final void reset() {
		int i;
		for (i = 0; i < 50; ++i) {
			GameData.orderX[i] = -1;
		}

		for (i = 0; i < GameData.bookIds.length; ++i) {
			GameData.bookIds[i] = -1;
		}

		for (i = 0; i < 128; ++i) {
			for (int j = 0; j < 128; ++j) {
				GameData.cellMarks[i][j] = -1;
			}
		}

	}

	@Override
	final void onEvent(int newMenu) {
		// Drag and step state reset only when the menu actually changes.
		if (GameData.currentMenu != newMenu) {
			GameData.dragActive = 0;
			GameData.menuSteps = 0;
		}

		GameData.currentMenu = newMenu;
		GameData.lastMenu = newMenu;
	}

	final void drawSpriteGroup(int groupId, int x, int y) {
		// Groups from 2321 upward are drawn only when showAll is set.
		if (GameData.state.showAll || groupId < 2321) {
			if (groupId == 2086) {
				// Caption centred on the group's first frame
				short first = GameData.state.frameInfo[0][groupId];
				short sprite = GameData.state.frameInfo[2][first];
				ScrollableText.fonts[0].drawString(GameData.state.graphics[this.layer], ScrollableText.caption, GameData.state.frameInfo[3][first] + x + 15 + this.recordShortJ + ((GameData.state.spriteInfo[3][sprite] & 255) >> 1), GameData.state.frameInfo[4][first] + y + 10 + this.recordIntK + ((GameData.state.spriteInfo[4][sprite] & 255) >> 1) - ScrollableText.fonts[0].height, 3);
			} else {
				for (int frame = GameData.state.frameInfo[0][groupId]; frame <= GameData.state.frameInfo[1][groupId]; ++frame) {
					short sprite = GameData.state.frameInfo[2][frame];
					if (GameData.state.spriteInfo[6][frame] == 0) {
						this.drawSprite(sprite, GameData.state.frameInfo[3][frame] + x, GameData.state.frameInfo[4][frame] + y);
					} else {
						this.drawSpriteGroup(sprite, GameData.state.frameInfo[3][frame] + x, GameData.state.frameInfo[4][frame] + y);
					}

					// Groups 1854 to 1867 record their first frame position plus one as the mark.
					if (frame == GameData.state.frameInfo[0][groupId] && groupId >= 1854 && groupId <= 1867) {
						this.markX = GameData.state.frameInfo[3][frame] + x + 1;
						this.markY = GameData.state.frameInfo[4][frame] + y + 1;
					}
				}
			}
		}

	}

    // ---- from BattleScreen.11.java ----



    /**
     * Draws the sprite parts of object {@code obj} at (x0, y0) for the given pass.
     * {@code u} is the unit slot the object belongs to, or 0.
     */
    final void drawBattleSprites(int obj, int x0, int y0, int pass, int u) {
        int i;
        int counter2 = -1;
        byte ncelltype = 0;
        int shadow;
        if(u > 0) {
            // A value of -1 in this slot means the shadow level is the full 7, without the table
            // lookup below.
            if(GameData.engine.unitData[u + 5454] == -1)
                shadow = 7;
            else {
                // Shadow level is always 4..7. If bit 1 of slot 6060 is set it is 4. Otherwise it
                // falls as the low byte of slot 5454 rises against the object's table-70 entry.
                // For example, 6 against 12 gives 7 - 24/12 = 5, and a ratio of 1 or more clamps
                // to 4.
                shadow = BattleEngine.clamp((GameData.engine.unitData[u + 6060] & 1) != 0 ? 4 : 7 - ((GameData.engine.unitData[u + 5454] & 255) * 4) / (GameData.engine.tableData[GameData.engine.tableStart[70] + obj] & 255), 4, 7);
            }
        } else
            shadow = 0;
        // Parts of an object are the inclusive index range
        // spriteShorts[14][obj]..spriteShorts[15][obj].
        for(i = GameData.engine.spriteShorts[14][obj]; i <= GameData.engine.spriteShorts[15][obj]; i++) {
            short color = GameData.engine.spriteShorts[16][i];
            // Kind-2 parts bypass the pass and shadow filters below; the continue at the end of
            // this branch ends their handling.
            if(GameData.engine.spriteBytes[24][i] == 2) {
                // Objects below 15 are unit objects whose part subtypes depend on the unit slot u.
                if(obj < 15)
                    switch(GameData.engine.spriteBytes[25][i]) {
                    default:
                        break;
                    case 1:
                        // Drawn only in pass 1 and for a real unit (u >= 1), with frame slot 6969
                        // inside 0..limit-1. The limit comes from table 57, indexed through table
                        // 71 for this object.
                        if(pass != 1 || GameData.engine.spriteBytes[23][i] != 2 || u < 1 || GameData.engine.unitData[u + 6969] < 0 || GameData.engine.unitData[u + 6969] >= GameData.engine.tableData[GameData.engine.tableStart[57] + GameData.engine.tableData[GameData.engine.tableStart[71] + obj]])
                            break;
                        drawObject(color + GameData.engine.unitData[u + 7070], x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i], GameData.engine.unitData[u + 6969], -1);
                        break;

                    case 2:
                        if(pass == 1 && GameData.engine.spriteBytes[23][i] == 1) {
                            drawSpriteGroup(GameData.engine.unitData[u + 7070] + color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        }
                        break;

                    case 10:
                        // Same visibility rule as the kind-2 draw at the end of the loop, but
                        // negated: this part shows exactly when that animated draw is suppressed.
                        if(pass == 1 && ((GameData.engine.unitData[u + 6060] & 1) != 0 || GameData.engine.unitData[u + 7171] == 0 || (GameData.engine.tableData[GameData.engine.tableStart[106] + obj] % 3 > 0 || obj == 4 || obj == 12) && GameData.engine.unitData[u + 6868] < 0) && GameData.engine.spriteBytes[23][i] == 1) {
                            drawSpriteGroup(color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        }
                        break;
                    }
                else {
                    // counter2 numbers consecutive parts that share a cell type, restarting at 0
                    // whenever the type changes. It starts at -1 with type 0, so a first part of
                    // type 0 also gets 0.
                    if(GameData.engine.spriteBytes[25][i] != ncelltype) {
                        ncelltype = GameData.engine.spriteBytes[25][i];
                        counter2 = 0;
                    } else {
                        counter2++;
                    }
                    // For objects 135..145 the nine cache entries are cleared once, at the first
                    // part of each run of type 15.
                    if(obj >= 135 && obj < 146 && ncelltype == 15 && counter2 == 0) {
                        for(int j = 0; j <= 8; j++)
                            GameData.cellCache[2][j] = -1;

                    }
                    switch(obj) {
                    default:
                        break;
                    case 133:
                        drawSlot(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 134:
                        drawStatus(ncelltype, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 135:
                        drawCell(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 136:
                        drawTile(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 137:
                        drawHighlight(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 138:
                        drawMarker(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 139:
                        handleItem(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 140:
                        handleKey(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 141:
                        // Object 141 draws buttons once deployed and the item row before.
                        if(deployed)
                            drawButton(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        else
                            drawItemRow(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 142:
                        onPointerEvent(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 143:
                        drawStats(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 144:
                        drawButton2(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 145:
                        drawUnitList(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 146:
                        drawActions(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 147:
                        storePosition(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 148:
                        drawElement(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 149:
                        updateScroll(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 150:
                        handleDrag(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 151:
                        drawMenuItem(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;

                    case 152:
                        drawClock(ncelltype, counter2, color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
                        break;
                    }
                }
                continue;
            }
            // Objects 133 and above are drawn in every pass; lower objects only in the pass their
            // part belongs to.
            if(GameData.engine.spriteBytes[24][i] != pass && obj < 133)
                continue;
            // Parts with a shadow tag above 0 are filtered by level. Pass 0 draws only the exact
            // current level, and pass 1 draws every level up to it. Untagged parts always pass.
            if(GameData.engine.spriteBytes[25][i] > 0) {
                if(pass == 0 && GameData.engine.spriteBytes[25][i] != shadow)
                    continue;
                if(pass == 1 && GameData.engine.spriteBytes[25][i] > shadow)
                    continue;
            }
            if(GameData.engine.spriteBytes[23][i] == 0)
                drawBlock(color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
            else
            if(GameData.engine.spriteBytes[23][i] == 1)
                drawSpriteGroup(color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i]);
            else
            if(GameData.engine.spriteBytes[23][i] == 2 && GameData.engine.unitData[u + 7171] != 0 && (GameData.engine.unitData[u + 6060] & 1) == 0 && (GameData.engine.tableData[GameData.engine.tableStart[106] + obj] % 3 <= 0 && obj != 4 && obj != 12 || GameData.engine.unitData[u + 6868] >= 0))
                drawObject(color, x0 + GameData.engine.spriteShorts[17][i], y0 + GameData.engine.spriteBytes[20][i], GameData.engine.frameCounter + obj + u, -1);
        }

        // Text queued by the handlers above is flushed onto the current layer in the same call.
        if(ScrollableText.pending > 0) {
            GameData.overlay.draw(GameData.engine.layers[layer]);
        }
    }

    /**
     * Draws the map layers and the fixed interface sprites.
     *
     * @param flag
     *      - <code>false</code> to also redraw the background layer.
     */
    final void enterLevel(boolean flag) {
        if(phase != -1) {
            layer = 0;
            drawScrolling();
        }
        offsetX = 0;
        offsetY = 15;
        if(GameData.level.scrollY + GameData.level.viewHeight == GameData.level.height)
            offsetY -= (20 - (GameLoop.textWidth - 15 - 15) % 20) % 20;
        layer = 1;
        GameData.engine.layers[layer].drawImage(GameData.engine.images[0], offsetX * 1, offsetY * 1, 0);
        if(!flag) {
            layer = 0;
            GameData.engine.layers[layer].drawImage(GameData.engine.images[1], 0, 0, 0);
        }
        drawUnitsAndOverlays();
        if(GameData.engine.battleMode == 0)
            drawCursorAndSelection();
        // Arrows that cannot scroll are parked off-screen (-1, 481, textWidth+1) instead of being
        // flagged hidden.
        GameData.leftArrowX = GameData.level.scrollX > 0 ? 30 : -1;
        GameData.upArrowY = GameData.level.scrollY > 0 ? 35 : -1;
        GameData.rightArrowX = GameData.level.scrollX + 16 < GameData.level.width ? 450 : 481;
        GameData.downArrowY = GameData.level.scrollY + GameData.level.viewHeight < GameData.level.height ? GameLoop.textWidth - 15 - 20 : GameLoop.textWidth + 1;
        offsetY = 0;
        offsetX = 0;
        drawBattleSprites(133, 240, 0, 1, 0);
        drawBattleSprites(135, 240, 0, 1, 0);
        if(GameData.elementShown)
            drawBattleSprites(148, 240, GameLoop.textWidth, 1, 0);
        if(GameData.scrollCount > 0)
            drawBattleSprites(149, 240, GameLoop.textWidth, 1, 0);
        // flashStart has three states: 0 means not started, a positive value is the start time,
        // and -1 means expired 500 ms after start. It resets to 0 outside modes 1 and 2.
        if(GameData.engine.battleMode == 1 || GameData.engine.battleMode == 2) {
            if(flashStart == 0L)
                flashStart = GameData.engine.currentTime;
            else
            if(flashStart > 0L && flashStart + 500L < GameData.engine.currentTime)
                flashStart = -1L;
        } else {
            flashStart = 0L;
        }
        // In mode 3 the clock shows only within 8 frames before the end of the stage, at (stage+1)
        // * table value * 8 frames.
        if((GameData.noticeEndTime < GameData.engine.currentTime || GameData.noticeMode != 0) && GameData.engine.screenMode == 1 && (GameData.engine.battleMode == 1 || GameData.engine.battleMode == 2 || GameData.engine.battleMode == 3 && (GameData.stageIndex[0] + 1) * GameData.stageTable[5][0] * 8 - GameData.engine.frameCounter <= 8))
            drawBattleSprites(152, 240, GameLoop.textWidth / 2, 1, 0);
        if(GameData.noticeValue >= 0)
            if(GameData.noticeValue > 0 && GameData.noticeValue < 127) {
                if(difficultyLevel == 1 && (GameData.engine.battleMode == 1 || GameData.engine.battleMode == 2 || GameData.noticeEndTime >= GameData.engine.currentTime)) {
                    GameData.noticeMode = 1;
                    drawBattleSprites(150, 240, GameLoop.textWidth, 1, 0);
                }
            } else
            if(GameData.noticeEndTime >= GameData.engine.currentTime) {
                GameData.noticeMode = 0;
                drawBattleSprites(150, 240, GameLoop.textWidth / 2, 1, 0);
            }
        if(!flag)
            drawSpriteGroup(2286, 0, 0);
        drawBattleSprites(146, 240, GameLoop.textWidth, 1, 0);
        // With flag set, an active rotation (angle >= 0) takes priority over hints and move
        // overlays.
        if(flag)
            if(angle >= 0)
                drawObject(angle, 240, GameLoop.textWidth / 2, facing, -1);
            else
            if(GameData.engine.screenMode == 0)
                selectHintIcon();
            else
            if(moveDir >= 0)
                drawBattleSprites(moveDir, moveDir != 151 ? 240 : menuX, moveDir != 151 ? GameLoop.textWidth / 2 : menuY, 1, 0);
    }

    /** Stores the length of table range 161..162. */
    final void initRange() { rangeLength = (byte)(GameData.engine.tableStart[162] - GameData.engine.tableStart[161]); }

    /** Builds the save record of the current map in the save buffer. */
    final void writeSaveData( ) {
        // park the first saveLength bytes at the end of the buffer while the unit records are written
        for(int j = 0; j < saveLength; j++)
            GameData.saveBuffer[GameData.saveBuffer.length - saveLength + j] = GameData.saveBuffer[j];

        GameData.saveBuffer[2] = GameData.engine.mapNumber;
        int pos = 3;

        // Groups: 0 holds live units (status >= 0), 1 holds status -2, and 2 holds status -3 or
        // -4.
        for(int group = 0; group <= 2; group++, group = (byte) group) {
            int count = 0;

            for(int unit = 0; unit < 50; unit++)
                if(group == 0 && GameData.unitStatus[unit] >= 0 || group >= 1 && (GameData.unitStatus[unit] == -1 - group || GameData.unitStatus[unit] == -4 && -1 - group == -3)) {
                    count++;
                    count = (byte) count;
                }

            // Empty groups write nothing, not even their header.
            if(count > 0) {

                // Group layout: group byte, count byte, then six bytes per live unit, or one id
                // byte per unit in groups 1 and 2.
                GameData.saveBuffer[pos++] = (byte) group;
                GameData.saveBuffer[pos++] = (byte) count;

                for(int unit = 0; unit < 50; unit++) {
                    if(group == 0 && GameData.unitStatus[unit] >= 0) {

                        // Unit id is mapNumber*50 + 1 + unit, narrowed to a byte. For map 2, unit
                        // 10 this gives 111; values above 127 become negative bytes.
                        GameData.saveBuffer[pos++] = (byte) (GameData.engine.mapNumber * 50 + 1 + unit);
                        GameData.saveBuffer[pos++] = GameData.unitStatus[unit];
                        GameData.saveBuffer[pos++] = GameData.unitPosX[unit];
                        GameData.saveBuffer[pos++] = GameData.unitPosY[unit];
                        GameData.saveBuffer[pos++] = GameData.unitKind[unit];
                        GameData.saveBuffer[pos++] = GameData.unitFlags[unit];

                    } else
                    if(group >= 1 && (GameData.unitStatus[unit] == -1 - group || GameData.unitStatus[unit] == -4 && -1 - group == -3))
                        GameData.saveBuffer[pos++] = (byte) (GameData.engine.mapNumber * 50 + 1 + unit);
                }

            }
        }

        // move the parked bytes back behind the unit records
        for(int j = 0; j < saveLength; j++)
            GameData.saveBuffer[pos + j] = GameData.saveBuffer[GameData.saveBuffer.length - saveLength + j];

        // saveLength now marks the end of the record, after the moved bytes. countPos starts there
        // but is only written after a group header sets it.
        int countPos = saveLength += pos;
        byte lastGroup = -1;

        for(int j = 0; j < GameData.extraGroup.length; j++) {
            if(GameData.extraGroup[j] >= 0) {
                // Extra entries form runs: byte 3, group, a count byte patched as pairs are added,
                // then key/value pairs.
                if(lastGroup != GameData.extraGroup[j]) {
                    GameData.saveBuffer[saveLength++] = 3;
                    GameData.saveBuffer[saveLength++] = GameData.extraGroup[j];
                    countPos = saveLength;
                    GameData.saveBuffer[saveLength++] = 0;
                    lastGroup = GameData.extraGroup[j];
                }
                // A non-positive value adds no pair and clears lastGroup, so the next entry of the
                // same group opens a new header.
                if(GameData.extraValue[j] > 0) {
                    GameData.saveBuffer[countPos]++;
                    GameData.saveBuffer[saveLength++] = GameData.extraKey[j];
                    GameData.saveBuffer[saveLength++] = GameData.extraValue[j];
                } else {
                    lastGroup = -1;
                }
            }
        }

        // record length without the two header bytes
        GameData.saveBuffer[0] = (byte) ((saveLength - 2) >> 8);
        GameData.saveBuffer[1] = (byte) ((saveLength - 2) & 255);

    }

    /** Advances the current screen by one frame. */
    final void update() {

        // After a skip starts at 0, the following four frames do nothing else, then skipping ends
        // at -1.
        if(GameData.skipFrames >= 0) {
            GameData.skipFrames++;
            if(GameData.skipFrames > 3)
                GameData.skipFrames = -1;
        } else
        {

            updateTimers();

            // The quest timer counts only while the battle is in mode 3, and returns to the map
            // after 25 frames.
            if(GameData.level.questType != 0 && GameData.engine.inBattle && GameData.level.questTimer >= 0 && GameData.engine.battleMode == 3) {
                GameData.level.questTimer++;
                if(GameData.level.questTimer >= 25)
                    returnToMap();
            }

            // Timers from index 10 on count up from 0 to their table-138 limit, then go idle at
            // -1.
            for(int i = 10; i < GameData.effectTimers.length; i++) {
                if(GameData.effectTimers[i] >= 0) {
                    GameData.effectTimers[i]++;
                    if(GameData.effectTimers[i] >= GameData.engine.tableData[GameData.engine.tableStart[138] + i])
                        GameData.effectTimers[i] = -1;
                }
            }

            switch(GameData.engine.screenMode) {
            default:
                break;

            case 0:
                // Action 14 swallows input without further processing.
                if(currentAction == 14) {
                    GameData.engine.pendingKey = -1;
                    return;
                }
                if(GameConfig.display != null && (GameLoop.pauseRequested || GameLoop.menuRequested) && currentAction != 125) {
                    boolean flag = GameLoop.menuRequested;
                    enterScreen(null, ScrollableText.getHint(!flag ? 13 : 15), currentAction, true, false, 0, true, false);
                    GameConfig.pause(200L);
                    // Only the request that opened the screen is cleared; the other stays pending.
                    if(!flag)
                        GameLoop.pauseRequested = false;
                    else
                        GameLoop.menuRequested = false;
                    GameData.engine.pendingKey = -1;
                    return;
                }
                options = (String[])GameConfig.properties.get("SCREE" + new String(new byte[] {78, 95, 87, 73}));

                if(currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 57 || currentAction == 58 || currentAction == 116 || currentAction == 121 || currentAction == 122) {
                    handleActionButton();
                    break;
                }

                if(currentAction == 98) {
                    handleNavigation();
                    break;
                }
                handleMenuInput();
                lastResult2 = Math.abs(MathUtil.getBuildKey());
                for(int i = 0; i < options.length; i++) {
                    int remaining = GameConfig.getInt(options[i], lastResult2 + i);
                    // Stored counters are decreased by 100 per frame, except in the listed actions
                    // and in game mode 3.
                    if(remaining <= 0 || GameData.gameMode == 3 || currentAction == 8 || currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 12 || currentAction == 125 || currentAction == 13 || currentAction == 14 || currentAction == 89 || currentAction == 15)
                        continue;
                    remaining -= 100;
                    if(remaining <= 0) {
                        GameData.engine.screenMode = 0;
                        currentAction = -1;
                        try {
                            enterScreen(GameConfig.messages[0], GameConfig.messages[1], -1, true, false, 3, false, true);
                        }
                        catch(Throwable _ex) {
                            GameData.engine = null;
                        }
                        try {
                            GameConfig.pause(191L);
                            GameData.engine.pendingKey = -1;
                        }
                        catch(Exception _ex) { }
                        return;
                    }
                    GameConfig.properties.put(options[i], "" + remaining);
                }

                break;

            case 1:
                updateSelection();

                // A pending action is finished before any command input is read.
                if(pendingAction >= 0) {
                    handleEndOfAction();
                    GameData.engine.pendingKey = -1;
                } else if(angle < 0)
                    if(moveDir == -1)
                        handleCommand();
                    else
                        handleMenuCommand();
                break;

            case 2:
                handleKeyInput();
                break;
            }
            // keyRepeat counts frames a key is held; a release clears the key after counting.
            if(GameData.engine.pendingKey != -1) {
                GameData.engine.keyRepeat++;
                if(GameData.engine.keyReleased) {
                    GameData.engine.pendingKey = -1;
                }
            }
        }

    }

    /** Switches back to screen mode 0 and runs the action given by the level's quest type. */
    final void returnToMap() {
        if(GameData.engine.screenMode != 0 && GameData.engine.transitionEnabled) {
            angle = 270;
            facing = 0;
        }
        GameData.level.questTimer = -1;
        GameData.engine.screenMode = 0;
        phase = 4;
        currentAction = -1;
        // Quest type 1 maps to action 39, type 2 to 40, and so on.
        handleAction(GameData.level.questType + 39 - 1, true);
        refreshMap = true;
    }

    /** Starts a battle turn and records the positions of the first two qualifying units of each side. */
    final void startTurn() {
        paused = true;
        loadLevel();
        GameData.level.nextTurn();
        GameData.level.updateEffects();

        reset();

        for(int j = 0; j < 2; j++) {
            GameData.sideTotals[j] = 0;
            GameData.sideLosses[j] = 0;
            for(int k = 0; k < 2; k++) {
                leaderPositions[j][k][0] = leaderPositions[j][k][1] = 0;
            }
            int found = 0;
            // Side 0 uses unit slots 1..50 and side 1 uses 51..100. The scan stops after two
            // matches.
            for(int unit = j * 50 + 1; unit < (j + 1) * 50 + 1 && found < 2; unit++) {
                // Adding 1 and masking rejects slot values -1 and 0, which become 0 and 1.
                if(((GameData.engine.unitData[unit + 5454] + 1) & 255) > 1 && GameData.engine.tableData[GameData.engine.tableStart[106] + GameData.engine.unitData[unit + 5656]] % 3 == 0) {
                    // Filling from found to the end means a single match fills both entries, so
                    // the second always holds a valid position if any unit qualifies.
                    for(int k = found; k < 2; k++) {
                        leaderPositions[j][k][0] = GameData.engine.unitData[unit + 5252];
                        leaderPositions[j][k][1] = GameData.engine.unitData[unit + 5353];
                    }
                    found++;
                }
            }
        }

        turnValue = checksum();
        selectedIndex = -1;
        GameData.engine.screenMode = 1;
        phase = 4;
        GameData.engine.inBattle = true;

    }
    /** Clears the selection state. */
    final void resetSelection2() {
        hoverIndex = -1;
        // These actions return the screen to battle mode when the selection is cleared.
        if(GameData.engine.screenMode == 0 && (currentAction == 65 || currentAction == 68 || currentAction == 70 || currentAction == 69 || currentAction == 114 || currentAction == 66)) {
            GameData.engine.screenMode = 1;
            phase = 4;
        }
        garrisonState = 0;
        cursorMode = -1;
        carriedUnit = -1;
        if(GameData.engine.screenMode == 1)
            if(moveDir != -1) {
                // A pending move of type 136 turns into an attack before the move is cleared.
                if(moveDir == 136)
                    attackTarget();
                moveDir = -1;
            }
    }

    /**
     * Displays and animates the cursor.
     */
    final void drawCursor() {
        if(phase != -1) {
            layer = 0;
            drawMinimap();
        }
        layer = 1;
        GameData.engine.layers[layer].drawImage(GameData.engine.images[0], 0, 0, 0);
        // clip to the frame while the cursor sprite is drawn
        drawFrame(GameData.engine.layers[layer], offsetX + 15 + frameX, offsetY + 10 + frameY, frameWidth, frameHeight);
        drawSpriteGroup(2163, frameX + (cursorCol - firstCol) * cellSize - 200, frameY + (cursorRow - firstRow) * cellSize - 200);
        // A large clip area restores full drawing after the cursor.
        drawFrame(GameData.engine.layers[layer], 0, 0, 1000, 1000);
    }

    /** Draws the screen layers, the interface sprites and the elapsed time. */
    @Override
    final void drawScreen() {
        if(phase != -1) {
            layer = 0;

            if(currentAction == 18) {
                GameData.engine.layers[layer].drawImage(GameData.engine.images[1], 0, 0, 0);
            } else
            if(!GameData.engine.inBattle && !GameData.engine.inSetup || currentAction == 125 && GameData.resumePending) {
                drawSpriteGroup(2287, 0, 0);
                overlayShown = true;
            } else {
                enterLevel(false);
                overlayShown = false;
            }
            phase = -1;
        }

        layer = 1;
        GameData.engine.layers[layer].drawImage(GameData.engine.images[0], 0, 0, 0);

        if(angle >= 0)
            drawObject(angle, 240, GameLoop.textWidth / 2, facing, -1);
        else
            selectHintIcon();

        if(!GameData.engine.inBattle && !GameData.engine.inSetup && currentAction != 16 && currentAction != 17 && currentAction != 18)
            drawBattleSprites(134, 240, 0, 1, 0);

        drawBattleSprites(146, 240, GameLoop.textWidth, 1, 0);

        if(GameData.engine.clockTime >= GameData.engine.clockStart) {
            long l = (GameData.engine.clockTime - GameData.engine.clockStart) / 1000L;
            // Elapsed seconds are shown as m:ss; for example, 125 s shows "2:05".
            ScrollableText.addText(440, 20, 0, l / 60L + ":" + ((l % 60L) >= 10L ?  "" : "0") + (l % 60L), -1);
            GameData.overlay.draw(GameData.engine.layers[layer]);
        }
    }

    /** Applies the pointer drag made since the last call. */
    public final void onDrag() {
        if(GameData.engine.screenMode == 1 && moveDir >= 0) {
            if(GameData.dragMode == 0)
                adjustScroll(GameData.dragPos - GameData.lastDragPos);
            else
                moveCursor(GameData.dragPos - GameData.lastDragPos);
            GameData.lastDragPos = GameData.dragPos;
        } else
        if(GameData.engine.screenMode == 0) {
            if(GameData.dragMode == 0)
                scrollView(GameData.dragPos - GameData.lastDragPos);
            else
            if(currentAction == 64) {
                // Adding itemCount*10 keeps the sum non-negative for drags back of up to ten full
                // cycles. With 5 items, index 1 and a drag of -3, the result is (1+50-3)%5 = 3.
                headerFlags = (headerFlags + itemCount * 10 + GameData.dragPos - GameData.lastDragPos) % itemCount;
                stateChanged = true;
            } else
            if(currentAction == 98) {
                actionArg = (actionArg + itemCount * 10 + GameData.dragPos - GameData.lastDragPos) % itemCount;
                stateChanged = true;
            } else
            if(currentAction == 53 || currentAction == 60 || currentAction == 65) {
                actionArg = (actionArg + entryCount * 10 + GameData.dragPos - GameData.lastDragPos) % entryCount;
                if(!stateChanged)
                    stateChanged = GameData.dragPos - GameData.lastDragPos != 0;
                // Entries are paged by 20, and crossing a page boundary reloads through action 14.
                if(actionArg / 20 != pageIndex) {
                    progressLevel = actionArg;
                    pageIndex = actionArg / 20;
                    handleAction(14, true);
                }
            } else
            if(currentAction == 55) {
                int delta = GameData.dragPos - GameData.lastDragPos;
                // Points moved back are limited to those added to this stat. Points added are
                // limited by the points left and by a stat cap of 99 including the base value.
                if(delta < 0)
                    delta = Math.max(delta, -GameData.pointsAdded[actionArg]);
                else
                    delta = Math.min(Math.min(delta, GameData.pointsLeft), 99 - (GameData.baseStats[actionArg + 1] + GameData.pointsAdded[actionArg]));
                GameData.pointsAdded[actionArg] += delta;
                GameData.pointsLeft -= delta;
            }
            GameData.lastDragPos = GameData.dragPos;
        }
    }
}
