package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;
import java.lang.reflect.Array;

public final class BattleScreen extends BattleMap {
    int firstValue;
    int secondValue;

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
            if ((optionMask & 2) != 0 && tutorialStep == -1 && displayedGold != getGold())
                triggerEffect(10);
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
                openMenu(48, true);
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
        if (menuId == 16 && (checkListInput() || checkListPointer())) {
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
                confirmChoice(true);
                break;
            }
            if (menuId == 31) {
                toggleValue = 1;
                setOption(15, -1);
            }
            // Without the full version, only these menus accept a selection once the use limit is
            // not yet reached.
            if (fullVersion || usedCount >= maxCount || menuId == 97 || menuId == 89 || menuId == 55 || menuId == 31) {
                if (!trySpecialAction()) {
                    // A negative target is an action code. A menu that fails to open also falls
                    // back to the action switch.
                    if(flag && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[97] + j] < 0 || !openMenu(GameData.gameLoop.mapData[j + GameData.gameLoop.mapOffsets[97]], true))) {
                    	j = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + menuId] & 0xff) + cursor] & 0xff;
                    	switch (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[97] + j])
                    	{
                    	case -12: 
                    	case -11: 
                    	case -3: 
                    	case -2: 
                    		runCommand(j);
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
                    		openScreen(j);
                    		break;
                    	case -6: 
                    	case -4: 
                    		openScreen(j);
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
                    openMenu(14, true);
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
                    openMenu(14, true);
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
                confirmChoice(false);
                break;
            }
            if (menuId == 31 && viewMode != 4) {
                toggleValue = 0;
                setOption(15, -1);
            }
            // Without the full version, going back from flagged menus (table 103) shows the limit
            // notice instead.
            if (!fullVersion && usedCount < maxCount && menuId != 14 && (menuId != 89 || !altAction) && menuId != 31 && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[103] + (menuId >> 3)] & 1 << (menuId & 7)) != 0) {
                showLimitNotice();
                break;
            }
            handleBack();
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

}
