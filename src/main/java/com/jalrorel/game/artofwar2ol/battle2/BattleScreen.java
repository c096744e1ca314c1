package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;
import java.lang.reflect.Array;
import java.io.ByteArrayOutputStream;

public final class BattleScreen extends BattleMap {
    // Superclass state that only this screen uses (the pieces name these fields nowhere else).
    int alertCount, anchorX, anchorY, barSprite, baseArg, baseY, chatScroll;
    int cursorAnim, cursorIcon, deltaX, dialogStep, dragDx, dragDy;
    int dragOffset, dragStart, dragY, elapsedTurns, entryMode, frameCount, frameTick;
    int highlightWidth, hoverState, lastTick, maxCount;
    int maxGridH, maxOption, menuCursor, menuItem, menuOption, menuX, menuY, messageLines;
    int messageTimer, nearbyCount, orderSide, pageScroll;
    int perspectiveIndex, perspectiveX, popupX, popupY, portraitIndex, previousMode, queuedKind;
    int queuedSlot, queuedSupply, queuedValue, rangeLength, readOffset, recordIntBy, recordShortI, restoreSlot;
    int returnMode, rowTextId, rowWidth, rowY, savedActionValue;
    int savedCursor, savedSelectedId, scrollValue;
    int selectionAnim, selectionAnimFrame;
    int shownSelectedId, slideOffset, startX, startY, stringBytesBz;
    int subMode, targetBuilding, targetOffset, targetUnit, titleIndex;
    int titleOffset, turnCount, tutorialTarget, upgradeFlag, usedCount, usedSupply, variant;
    int keySeed, viewMode, waitTarget;
    boolean altAction, canAct, cursorMoved, detailMode, endFlag, forceButtons;
    boolean fullVersion, hasContent, hasMoreBelow, inBattle, needsCenter, overlayShown;
    boolean placementValid, showSlots, spawnObjects;
    byte buildVariant, layer;
    short movingUnit;
    long chatCooldownUntil, flashStart, lastChatTime;
    String rowText, sideTitle, textInput;
    Sprite loadedSprite, portrait;
    byte[] menuTitleIds;

    public BattleScreen(GameLoop ol) {
        GameData.gameLoop = ol;
        allocateBuffers();
        
        resetState2();
        
        enabled = GameConfig.getBoolean("IGKEYE", false);
        GameData.scriptCodes = new byte[5000];
        code = new byte[35000];
        // Every hint timer starts at -1.
        for (int i = 0; i < GameData.iconFrames.length; i++)
            GameData.iconFrames[i] = -1;
        if (GameLoop.soundOn)
            iconIndex = 13;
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
            GameData.unlockedFlags[0] &= 0xf7ffffff;
        int[] dimensions = new int[] {
            4, 12
        };
        // A 4 x 12 int table, built reflectively and zero-filled.
        GameData.buttonRects = ((int[][]) Array.newInstance(Integer.TYPE, dimensions));
        GameData.selectedEntry = -1;
        GameData.highlightedEntry = -1;
        GameData.refreshNeeded = true;
        
        // Text input starts empty, never null.
        textInput = "";
    }

    private final void moveCursor(int i) {
        if (mode == 138) {
            // A non-negative byte at 6868 means a slot is already chosen for this object, so the
            // actionArg is frozen. A zero step also leaves it where it is.
            if (GameData.gameLoop.bufferBytes[-selectedUnit + 6868] >= 0 || i == 0)
                return;
            for (int j = 0; j < Math.abs(i); j++)
                if (buildSlotEntries(actionArg, i / Math.abs(i)) >= 0) {
                    actionArg = buildSlotEntries(actionArg, i / Math.abs(i));
                    attackQueued = true;
                }

        } else {
            // Other modes use a plain index, clamped to 0..itemCount - 1.
            actionArg = BattleEngine.clamp(actionArg + i, 0, itemCount - 1);
        }
    }

    private final void scrollView(int i) {
        // Bit test on the per-menu flag table at mapOffsets[101]: currentAction >> 3 picks the byte and
        // currentAction & 7 picks the bit. For currentAction 19 that is byte 2, bit 3. Menus 16 and 125 always
        // take the whole-list branch.
        if ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[101] + (currentAction >> 3)] & 1 << (currentAction & 7)) == 0 && currentAction != 16 && currentAction != 125) {
            if (i < 0) {
                // Scrolls up at most -i rows and stops early at the first entry. The actionArg
                // follows the new top.
                for (int j = 0; j < -i && findStep(argSecondary, -1) >= 0; j++)
                    actionArg = argSecondary = findStep(argSecondary, -1);

            } else
            if (i > 0) {
                // First walks the actionArg to the last visible row. It returns without scrolling if
                // the list ends before that row.
                actionArg = argSecondary;
                int k = 0;
                do {
                    if (k >= listCount - 1)
                        break;
                    if (findStep(actionArg, 1) < 0)
                        return;
                    actionArg = findStep(actionArg, 1);
                    k++;
                } while (true);
                int l = 0;
                do {
                    // Then shifts the top and the actionArg together until i rows have moved or no
                    // entry follows.
                    if (l >= i || findStep(actionArg, 1) < 0)
                        break;
                    actionArg = findStep(actionArg, 1);
                    argSecondary = findStep(argSecondary, 1);
                    l++;
                } while (true);
            }
        } else {
            // The offset stays within 0..max(total - visible, 0). With total 10 and visible 4 it
            // is 0..6; a list shorter than the view is pinned to 0.
            GameData.textBox.scrollOffset = BattleEngine.clamp(GameData.textBox.scrollOffset + i, 0, Math.max(GameData.textBox.totalLines - GameData.textBox.visibleLines, 0));
            if (currentAction == 16)
                actionPending = false;
        }
    }

    // Steps from slot i by j to the next free slot of the current side (-1 if none);
    // with j == 0 it returns i if that slot is usable, else the side's first slot.
    static int buildSlotEntries(int i, int j) {
        int k;
        if (j != 0) {
            // Side 0 owns slots 0..23 and side 1 owns 24..47. Each slot is one bit of the 64-bit
            // blockedSlots mask.
            for (k = i + j; k >= (GameData.gameLoop.sideFlag == 0 ? 0 : 24) && k < (GameData.gameLoop.sideFlag == 0 ? 24 : 48); k += j)
                if ((GameData.engine.blockedUpgrades & 1L << k) == 0L)
                    return k;

            k = -1;
        } else
        if (i < (GameData.gameLoop.sideFlag == 0 ? 0 : 24) || i >= (GameData.gameLoop.sideFlag == 0 ? 24 : 48) || (GameData.engine.blockedUpgrades & 1L << i) != 0L)
            k = GameData.gameLoop.sideFlag != 0 ? 24 : 0;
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
                    drawScaledFrame(word0, l + GameData.gameLoop.textRows[10][k1], i1 + GameData.gameLoop.textRows[11][k1]);
                } else
                if (GameData.gameLoop.textRows[12][k1] == 1) {
                    drawSpriteGroup(word0, l + GameData.gameLoop.textRows[10][k1], i1 + GameData.gameLoop.textRows[11][k1]);
                } else
                if (GameData.gameLoop.textRows[13][k1] <= 2) {
                    drawObject(word0, l + GameData.gameLoop.textRows[10][k1], i1 + GameData.gameLoop.textRows[11][k1], j + GameData.gameLoop.unitIndexBase, -1);
                } else
                if (GameData.gameLoop.bufferBytes[j + (101 * byte1 + 2525)] <= GameData.gameLoop.textOffsets[6][word0] - GameData.gameLoop.textOffsets[5][word0]) {
                    // Clears this entry's bit once it is drawn, so later entries sharing that bit
                    // are skipped on this pass.
                    byte0 &= (byte) ~(1 << GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[65] + GameData.gameLoop.textRows[13][k1] - 3]);
                    drawObject(word0, l + GameData.gameLoop.textRows[10][k1], i1 + GameData.gameLoop.textRows[11][k1], GameData.gameLoop.bufferBytes[j + (101 * byte1 + 2525)], -1);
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
        selectionAnim = word0;
        // The pointer position at this moment becomes the anchor, and the tick count restarts from
        // zero.
        dragX = pointerX;
        dragY = pointerY;
        selectionAnimFrame = 0;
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
        iconIndex = -1;
        // The unit type comes from a two-level lookup: table 108 + 2 * category gives the row
        // start, and table 107 + 2 * category is indexed by that plus the actionArg.
        int byte0 = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[107 + GameData.chosenKind * 2] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[108 + GameData.chosenKind * 2] + GameData.buildingLevels[GameData.chosenKind]] + actionArg];
        switch (mode) {
        case 136:
            // Mode 136 messages start at 150 and mode 137 at 130. Mode 138 uses 164 + actionArg and
            // ignores the looked-up type.
            byte0 += 75 * 2;
            iconIndex = byte0;
            break;

        case 137:
            byte0 += 65 * 2;
            iconIndex = byte0;
            break;

        case 138:
            iconIndex = 82 * 2 + actionArg;
            break;
        }
        currentAction = -1;
        // The message screen (mode 141) opens only when some id was set. previousMode keeps the
        // mode to return to.
        if (iconIndex >= 0) {
            deployed = true;
            previousMode = mode;
            mode = 141;
            savedCursor = -1;
            attackQueued = true;
        }
    }

    private boolean selectUnit() {
        if (hasExtra) {
            previousMode = -1;
            buildEntries(-selectedUnit);
            // Queues command 7 with the object number. Bit 2 at byte 6060 marks the object as
            // released.
            GameData.saveBuffer[saveLength++] = 7;
            GameData.saveBuffer[saveLength++] = (byte) -selectedUnit;
            GameData.gameLoop.bufferBytes[-selectedUnit + 6060] = (byte) (GameData.gameLoop.bufferBytes[-selectedUnit + 6060] | 4);
        }
        if (mode == 137) {
            buildVariant = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[107 + GameData.chosenKind * 2] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[108 + GameData.chosenKind * 2] + GameData.buildingLevels[GameData.chosenKind]] + actionArg];
            cursorMode = GameData.engine.unitTypes[buildVariant];
            // Types below 15 are refused once numberTable[side][1] - 7 reaches 50. Message 212 is
            // shown instead, and returning true tells the caller the action was consumed.
            if (cursorMode < 15 && GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][1] - 7 >= 50) {
                cursorMode = -1;
                deployed = true;
                currentAction = -1;
                mode = 141;
                iconIndex = 84 * 2 + 44;
                attackQueued = true;
                return true;
            }
            GameData.gameLoop.bufferBytes[-selectedUnit + 6868] = (byte) actionArg;
            placementValid = true;
            // Keeps the placement footprint inside the 16-column view with a one-tile margin.
            // Types 121 and above count as 1 tile wide. With viewX 10 and width 2, the range is
            // 11..23.
            cursorCol2 = (byte) BattleEngine.clamp(cursorCol2, GameData.engine.originX + 1, (GameData.engine.originX + 16) - (cursorMode < 121 ? GameData.gameLoop.textRows[18][cursorMode] : (byte) 1) - 1);
            // Same rule vertically, using viewHeight and the footprint height from row 19.
            cursorRow2 = (byte) BattleEngine.clamp(cursorRow2, GameData.engine.originY + 1, (GameData.engine.originY + GameData.engine.viewRows) - (cursorMode < 121 ? GameData.gameLoop.textRows[19][cursorMode] : (byte) 1) - 1);
        }
        return false;
    }

    private boolean attackTarget() {
        if (mode == 136) {
            buildEntries(-selectedUnit);
            int j;
            // Finds the first free queue entry, marked by a negative owner. Entries are appended
            // from there.
            for (j = 0; j < GameData.extraGroup.length && GameData.extraGroup[j] >= 0; j++);
            byte byte0 = 0;
            int byte1 = 0;
            do {
                if (byte0 >= itemCount || j + byte1 >= GameData.extraGroup.length)
                    break;
                // Only slot counts of 1..50 are queued. Filling stops at itemCount or when the
                // queue is full.
                if (GameData.sliderValues[byte0] > 0 && GameData.sliderValues[byte0] <= 50) {
                    GameData.extraGroup[j + byte1] = (byte) -selectedUnit;
                    GameData.extraKey[j + byte1] = byte0;
                    GameData.extraValue[j + byte1] = GameData.sliderValues[byte0];
                    byte1++;
                }
                byte0++;
            } while (true);
            // When nothing was queued, one entry with count 0 is still written for this owner, if
            // the queue has room.
            if (byte1 == 0 && j < GameData.extraGroup.length) {
                GameData.extraGroup[j] = (byte) -selectedUnit;
                GameData.extraValue[j] = 0;
            }
        }
        if (mode == 138) {
            // A slot that is already used, or not available, rejects the order.
            if ((GameData.engine.completedUpgrades & 1L << actionArg) != 0L || (GameData.engine.availableUpgrades & 1L << actionArg) == 0L) {
                return true;
            }
            // Cost = base * 100 / (level * rate / 100 + 100), in integer math. With base 200,
            // level 2 and rate 50: 100 / 100 = 1, so 20000 / 101 = 198.
            if (GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][4] < (GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[7] + actionArg] * 100) / ((GameData.playerBonuses[GameData.gameLoop.sideFlag][4] * GameData.upgradeRates[5]) / 100 + 100)) {
                // Not enough gold restarts hint timer 5 and refuses the order.
                GameData.iconFrames[5] = 0;
                return true;
            }
            GameData.gameLoop.bufferBytes[-selectedUnit + 6868] = (byte) actionArg;
            // Time factor is 10000 / (level * rate[4] / 100 + 100), which is 100 at level 0. The
            // cast keeps only the low 8 bits.
            GameData.gameLoop.bufferBytes[-selectedUnit + 6767] = (byte) (10000 / ((GameData.playerBonuses[GameData.gameLoop.sideFlag][4] * GameData.upgradeRates[4]) / 100 + 100));
            GameData.gameLoop.bufferBytes[-selectedUnit + 6565] = 0;
            GameData.engine.completedUpgrades |= 1L << actionArg;
            GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][4] -= (GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[7] + actionArg] * 100) / ((GameData.playerBonuses[GameData.gameLoop.sideFlag][4] * GameData.upgradeRates[5]) / 100 + 100);
            // displayedGold is kept at twice the real scale, so the same cost is subtracted
            // shifted left by one.
            baseCount -= ((GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[7] + actionArg] * 100) / ((GameData.playerBonuses[GameData.gameLoop.sideFlag][4] * GameData.upgradeRates[5]) / 100 + 100)) << 1;
            // The effect fires only with option bit 1 set, outside the tutorial, while the shown
            // value still differs from the real gold.
            if ((flags & 2) != 0 && attackSlot == -1 && baseCount != checksum())
                saveCamera(10);
            // Command 5 carries the object number and the chosen slot.
            GameData.saveBuffer[saveLength++] = 5;
            GameData.saveBuffer[saveLength++] = (byte) -selectedUnit;
            GameData.saveBuffer[saveLength++] = (byte) actionArg;
        }
        return false;
    }

    private void endAction() {
        // Leaving mode 138 without a chosen slot remembers the actionArg position at byte 6565.
        if (mode == 138 && GameData.gameLoop.bufferBytes[-selectedUnit + 6868] < 0)
            GameData.gameLoop.bufferBytes[-selectedUnit + 6565] = (byte) actionArg;
        if (previousMode >= 0) {
            // Coming back to mode 136 from a message resets the list actionArg, unless a release is
            // pending.
            if (mode == 141 && previousMode == 136 && !hasExtra)
                actionArg = 0;
            mode = previousMode;
            if (GameLoop.hasB01)
                stateChanged = true;
            previousMode = -1;
            attackQueued = true;
            hasExtra = false;
            GameData.gameLoop.menuCode = -1;
        } else {
            // Mode 151 exits without starting the transition and keeps hasExtra as it was.
            if (mode != 151) {
                if (GameData.gameLoop.menuReady) {
                    angle = 0x10f;
                    facing = 0;
                }
                hasExtra = false;
            }
            mode = -1;
        }
    }

    private void restoreState() {
        mode = previousMode;
        if (GameLoop.hasB01)
            stateChanged = true;
        previousMode = -1;
        selectedUnit = (short) savedSelectedId;
        actionArg = savedCursor;
        // The message screen is active exactly when the restored mode is 141.
        deployed = mode == 141;
        if (mode == 141)
            iconIndex = savedActionValue;
        if (mode == 141 || mode == 138)
            attackQueued = true;
    }

    private void handleKeyInput() {
        switch (GameData.gameLoop.menuCode) {
        case 1:
        case 3:
            // menuCode 1 gives cellSize 1 and menuCode 3 gives cellSize 2.
            cellSize = (GameData.gameLoop.menuCode + 1) / 2;
            phase = 4;
            GameData.gameLoop.menuCode = -1;
            break;
        case 5:
        case 11:
        case 12:
        case 16:
            cursorCol2 = (byte) gridCol;
            cursorRow2 = (byte) gridRow;
            byte byte0 = GameData.engine.originX;
            byte byte1 = GameData.engine.originY;
            // Centres the 16-column view on the actionArg, clamped so it never passes the map edges.
            GameData.engine.originX = (byte) BattleEngine.clamp(cursorCol2 - 8, 0, GameData.engine.mapWidth - 16);
            GameData.engine.originY = (byte) BattleEngine.clamp(cursorRow2 - GameData.engine.viewRows / 2, 0, GameData.engine.mapHeight - GameData.engine.viewRows);
            // Scrolls by the actual change in view position after clamping, not by the actionArg
            // move.
            scrollGrid(GameData.engine.originX - byte0, GameData.engine.originY - byte1);
            countNearbyTiles();
            if (cursorMode >= 0)
                checkPlacementArea();
            // falls through: jumping to a point also closes the minimap

        case 10:
        case 13:
            phase = 4;
            GameData.gameLoop.stateCode = 1;
            needsCenter = true;
            GameData.gameLoop.menuCode = -1;
            break;
        case 2:
        case 14:
            if (gridRow > 0) {
                // The step is 2 tiles normally and 4 when pendingCount is nonzero. The minimap
                // view pages by 20 when the actionArg gets within 5 of its edge.
                gridRow = Math.max(gridRow - (GameData.gameLoop.pendingCount == 0 ? 2 : 4), 0);
                if (gridStartRow > 0 && gridRow - gridStartRow < 5) {
                    gridStartRow -= 20;
                    phase = 2;
                }
            }
            break;
        case 4:
        case 15:
            if (gridCol > 0) {
                gridCol = Math.max(gridCol - (GameData.gameLoop.pendingCount == 0 ? 2 : 4), 0);
                if (gridStartCol > 0 && gridCol - gridStartCol < 5) {
                    gridStartCol -= 20;
                    phase = 0;
                }
            }
            break;
        case 6:
        case 17:
            if (gridCol < GameData.engine.mapWidth - 1) {
                gridCol = Math.min(gridCol + (GameData.gameLoop.pendingCount == 0 ? 2 : 4), GameData.engine.mapWidth - 1);
                // Paging right is allowed only while the view has not reached width - viewWidth /
                // cellSize.
                if (gridStartCol < GameData.engine.mapWidth - viewWidth / cellSize && gridStartCol + viewWidth / cellSize - gridCol < 5) {
                    gridStartCol += 20;
                    phase = 1;
                }
            }
            break;
        case 8:
        case 18:
            if (gridRow < GameData.engine.mapHeight - 1) {
                gridRow = Math.min(gridRow + (GameData.gameLoop.pendingCount == 0 ? 2 : 4), GameData.engine.mapHeight - 1);
                if (gridStartRow < GameData.engine.mapHeight - viewHeight / cellSize && gridStartRow + viewHeight / cellSize - gridRow < 5) {
                    gridStartRow += 20;
                    phase = 3;
                }
            }
            break;
        }
    }

    private void handleMenuInput() {
        if (skipInput()) {
            return;
        }
        if (GameData.exitPromptPending && currentAction == 1 && !GameData.exitPromptShown) {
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
        // j is the entry for the actionArg: the menu's start offset in table 95 plus the actionArg,
        // looked up in table 94.
        int j = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xff) + actionArg] & 0xff;
        // A menu has entries when the next menu's start offset is greater than its own.
        boolean flag = (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction + 1] & 0xff) - (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xff) > 0;
        // true for menus that scroll as a whole list instead of moving a actionArg
        boolean flag1 = (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[101] + (currentAction >> 3)] & 1 << (currentAction & 7)) != 0 || currentAction == 125;
        if (currentAction == 16 && (handleScroll() || handleTextEntry())) {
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
            GameData.iconFrames[14] = 0;
            if (currentAction == 53 || currentAction == 60 || currentAction == 65)
                actionArg = Math.min(Math.max(actionArg, 0), pageCount);
            else
            if (!flag1 && currentAction != 64)
                actionArg = findStep(actionArg, 0);
            if (currentAction == 125) {
                onSoftKey(true);
                break;
            }
            if (currentAction == 31) {
                nextState = 1;
                setSelection(15, -1);
            }
            // Without the full version, only these menus accept a selection once the use limit is
            // not yet reached.
            if (fullVersion || usedCount >= maxCount || currentAction == 97 || currentAction == 89 || currentAction == 55 || currentAction == 31) {
                if (!processCommand()) {
                    // A negative target is an action code. A menu that fails to open also falls
                    // back to the action switch.
                    if(flag && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[97] + j] < 0 || !handleAction(GameData.gameLoop.mapData[j + GameData.gameLoop.mapOffsets[97]], true))) {
                    	j = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xff) + actionArg] & 0xff;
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
                    		runItemAction(j);
                    		break;
                    	case -7: 
                    	case -5: 
                            // The random draw's result is discarded.
                            GameConfig.putString(labels[2], labels[1]);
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
                runCommands();
            }
            break;

        case 2:
        case 14:
            if (currentAction == 53 || currentAction == 60 || currentAction == 65) {
                if (!GameData.textBox.atTop)
                    pageScroll--;
            } else
            if (flag1 || currentAction == 64) {
                if (!GameData.textBox.atTop)
                    GameData.textBox.scrollOffset--;
            } else
            if (actionArg > 0) {
                int k = findStep(actionArg, -1);
                if (k >= 0) {
                    actionArg = k;
                    if (actionArg < argSecondary)
                        argSecondary = actionArg;
                    lossCount = GameData.gameLoop.mapReady ? 1 : 0;
                }
            }
            GameData.iconFrames[12] = 0;
            break;

        case 8:
        case 18:
            if (currentAction == 53 || currentAction == 60 || currentAction == 65) {
                if (!GameData.textBox.atEnd)
                    pageScroll++;
            } else
            if (flag1 || currentAction == 64) {
                if (!GameData.textBox.atEnd)
                    GameData.textBox.scrollOffset++;
            } else
            if (actionArg < itemCount - 1) {
                int l = findStep(actionArg, 1);
                if (l >= 0) {
                    actionArg = l;
                    int i1 = 0;
                    do {
                        if (i1 >= listCount - 1 || l < 0)
                            break;
                        l = findStep(l, -1);
                        i1++;
                    } while (true);
                    if (l > argSecondary)
                        argSecondary = l;
                    lossCount = GameData.gameLoop.mapReady ? -1 : 0;
                }
            }
            GameData.iconFrames[13] = 0;
            break;

        case 4:
        case 15:
            if (currentAction == 55) {
                if (GameData.pointsAdded[actionArg] > 0) {
                    GameData.pointsAdded[actionArg]--;
                    GameData.pointsLeft++;
                }
                break;
            }
            // falls through: left and right share the paging logic below

        case 6:
        case 17:
            if (currentAction == 19 || currentAction == 20 || currentAction == 46 || currentAction == 79 || currentAction == 29 || currentAction == 106 || currentAction == 107 || currentAction == 108 || currentAction == 109 || currentAction == 110) {
                if (pageCount > GameData.firstSettingValues[selectedMap]) {
                    // Page count is rounded up: 25 entries with 10 per page gives 3 pages. Adding
                    // i1 before the modulo keeps a step back from page 0 at 2, not -1.
                    int i1 = (pageCount - 1) / GameData.firstSettingValues[selectedMap] + 1;
                    counterCz = (counterCz + i1 + (GameData.gameLoop.menuCode == 4 || GameData.gameLoop.menuCode == 15 ? -1 : 1)) % i1;
                    handleAction(14, true);
                }
                GameData.gameLoop.menuCode = -1;
            } else
            if (currentAction == 53 || currentAction == 60 || currentAction == 65) {
                // Wraps in both directions. The page is 20 entries, and crossing a page boundary
                // reopens menu 14 at the new page.
                actionArg = (actionArg + pageCount + (GameData.gameLoop.menuCode == 4 || GameData.gameLoop.menuCode == 15 ? -1 : 1)) % pageCount;
                stateChanged = true;
                if (actionArg / 20 != counterCz) {
                    savedCursor = actionArg;
                    counterCz = actionArg / 20;
                    handleAction(14, true);
                }
                GameData.gameLoop.menuCode = -1;
            } else
            if (currentAction == 64) {
                headerFlags = (headerFlags + itemCount + (GameData.gameLoop.menuCode == 4 || GameData.gameLoop.menuCode == 15 ? -1 : 1)) % itemCount;
                GameData.gameLoop.menuCode = -1;
            } else
            if (currentAction == 55 && GameData.pointsLeft > 0 && GameData.resources[actionArg + 1] + GameData.pointsAdded[actionArg] < 99) {
                GameData.pointsAdded[actionArg]++;
                GameData.pointsLeft--;
            }
            break;

        case 10:
        case 13:
            GameData.iconFrames[15] = 0;
            if (currentAction == 125) {
                onSoftKey(false);
                break;
            }
            if (currentAction == 31 && viewMode != 4) {
                nextState = 0;
                setSelection(15, -1);
            }
            // Without the full version, going back from flagged menus (table 103) shows the limit
            // notice instead.
            if (!fullVersion && usedCount < maxCount && currentAction != 14 && (currentAction != 89 || !altAction) && currentAction != 31 && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[103] + (currentAction >> 3)] & 1 << (currentAction & 7)) != 0) {
                runCommands();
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
        if (lossCount != 0) {
            lossCount = 0;
            flag = true;
        } else
        if (angle >= 0) {
            GameData.gameLoop.menuCode = -1;
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }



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
            GameData.gameLoop.exitGame(null);
            GameData.gameLoop.menuCode = -1;
            return true;
        } else if (currentAction == 15 || currentAction == 87 || currentAction == 31) {
            handleAction(nextState == 0 ? mapScrollX : lastState, false);
            actionArg = nextState == 0 ? mapScrollY : lastPhase;
            GameData.gameLoop.menuCode = -1;
            return true;
        } else if (currentAction == 22 || currentAction == 120) {
            slotBl = actionArg;
            handleAction(currentAction == 22 ? 23 : 14, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        } else if (currentAction == 23)
            offsetBm = actionArg;
        if (currentAction == 24)
            offsetBn = actionArg;
        if (currentAction == 25)
            offsetBo = actionArg;
        if (currentAction == 26) {
            offsetBp = actionArg;
            handleAction(27, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 27) {
            offsetBq = actionArg;
            handleAction(28, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 29) {
            if (itemCount > 0) {
                entryIndex = actionArg;
                // Entries owned by someone other than the current selection go to screen 93;
                // entries owned by the current selection go to screen 33.
                handleAction(GameData.gameValues[0][entryIndex] != computeChecksum() ? 93 : 33, true);
            }
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 79) {
            if (itemCount > 0) {
                entryIndex = actionArg;
                handleAction(85, true);
            }
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 19 || currentAction == 46) {
            // On action 46 in secondary mode, choosing the current selection's own player does
            // nothing.
            if (currentAction != 46 || !GameData.privateMode || GameData.playerIds[actionArg] != computeChecksum()) {
                savedState = currentAction;
                progressLevel = actionArg;
                savedArg1 = argSecondary;
                entryIndex = actionArg;
                targetId = GameData.playerIds[entryIndex];
                handleAction(currentAction == 46 && GameData.privateMode ? 80 : 43, true);
            }
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 106 || currentAction == 107 || currentAction == 20) {
            if (currentAction != 106 || GameData.playerIds[actionArg] != computeChecksum()) {
                savedState = currentAction;
                progressLevel = actionArg;
                savedArg1 = argSecondary;
                if (currentAction == 106) {
                    entryIndex = actionArg;
                    targetId = GameData.playerIds[entryIndex];
                    handleAction(111, true);
                } else {
                    GameData.chosenIndex = actionArg;
                    pageIndex = GameData.playerIds[actionArg];
                    handleAction(44, true);
                }
            }
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 109 || currentAction == 110) {
            entryIndex = GameData.playerIds[actionArg];
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            handleAction(14, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 53) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            handleAction(81, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 81)
            targetId = GameData.optionValues[actionArg];
        if (currentAction == 60) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            handleAction(62, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 65) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            GameData.selectedItem = actionArg;
            handleAction(66, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 82 || currentAction == 83 || currentAction == 84) {
            switch (currentAction) {
            case 82:
                // Turns a 5-column list index into a 10-wide grid code. For example, index 7 gives
                // 1 * 10 + 2 = 12.
                optionA = (actionArg / 5) * 10 + actionArg % 5;
                flagA = false;
                break;
            case 83:
                optionB = actionArg;
                break;
            case 84:
                optionC = actionArg;
                break;
            }
            // Restores the screen that opened the picker, then goes to state 14.
            saveProfile();
            counterCz = 0;
            currentAction = savedState;
            progressLevel = 0;
            handleAction(14, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 55) {
            handleAction(GameData.pointsLeft != 0 ? 56 : 14, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 88) {
            entryIndex = actionArg;
            handleAction(14, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 34) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            mode = 4;
            if (loadTexts(GameConfig.primaryOffer))
                handleAction(35, true);
            else
                enterScreen(null, ScrollableText.getHint(2), currentAction, false, true, 0, false, false);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 49) {
            mode = returnMode;
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 123) {
            entryIndex = actionArg;
            handleAction(14, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        if (currentAction == 95) {
            slotIndex = actionArg;
            handleAction(14, true);
            GameData.gameLoop.menuCode = -1;
            return true;
        }
        // Enabling sound also starts playback immediately. The method still returns false.
        if (GameLoop.soundOn && currentAction == 7) {
            SoundPlayer.enabled = true;
            GameData.gameLoop.startSound(true);
        }
        return false;
    }

    private void updateMenuState() {
        if (currentAction == 14) {
            // State 14 refreshes the grid. Grid state 38 returns to screen 1, and loading goes to
            // screen 38.
            GameData.pendingId = GameData.idleSince;
            GameData.request.enqueueMessage();
            if (GameData.request.status == 38) {
                menuOption = 0;
                GameData.gameLoop.dirty = false;
                GameData.gameLoop.loading = false;
                handleAction(1, true);
                return;
            }
            if (GameData.gameLoop.loading) {
                handleAction(38, true);
                return;
            }
        }
        if (currentAction == 79 && showSlots) {
            pendingAction = 102;
            previousArg = 8;
        }
        if (currentAction == 88 && GameData.gameLoop.loading) {
            pendingAction = 38;
            previousArg = 4;
        }
        if (currentAction == 44 || currentAction == 112) {
            if (GameData.arenaMode) {
                pendingAction = 1;
                previousArg = 14;
            } else {
                // When acting is not allowed, the earlier selection count is restored.
                counterCz = savedCounter;
            }
        }
        if (currentAction == 89) {
            if (hasExtra)
                GameData.gameLoop.exitGame(null);
            else {
                handleAction(mapScrollX, false);
                actionArg = mapScrollY;
            }
        } else if (currentAction == 31 || currentAction == 87 || currentAction == 63) {
            handleAction(mapScrollX, false);
            actionArg = mapScrollY;
        } else if (currentAction == 19 && flagAlpha) {
            handleAction(17, false);
            actionArg = 7;
        } else if (currentAction == 19 && modeCode == 2) {
            handleAction(17, false);
            actionArg = 6;
        } else if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[99] + currentAction] == -5) {
            if (currentAction == 94 || currentAction == 96) {
                handleAction(prevStateA, false);
                actionArg = prevArgA;
            } else if (savedState < 0) {
                mode = (short) progressLevel;
                if (GameLoop.hasB01)
                    stateChanged = true;
                GameData.gameLoop.stateCode = 1;
                phase = 4;
            } else {
                handleAction(savedState, false);
                actionArg = progressLevel;
                argSecondary = savedArg1;
            }
        } else if (currentAction != 0 && currentAction != 8 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[99] + currentAction] >= 0 && pendingAction >= 0)
            handleAction(pendingAction, false);
        else if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[99] + currentAction] == -2) {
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
                if (GameData.gameLoop.soundEnabled && (currentAction != 2 || iconIndex < 130)) {
                    angle = 271;
                    facing = 0;
                } else {
                    GameData.gameLoop.stateCode = 1;
                    phase = 4;
                    if (restoreSlot >= 0)
                        restoreState();
                }
                queuedKind = -1;
                queuedValue = 0;
                attackQueued = true;
            }
        } else if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[99] + currentAction] >= 0) {
            if (currentAction == 0 || currentAction == 8)
                previousArg = -1;
            handleAction(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[99] + currentAction], false);
        }
    }

    private static void resetSelection() {
        GameData.textBox.drawLines((AbstractGraphics) null, 0);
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
                GameData.gameLoop.menuCode = 16;
                actionPending = true;
            }
            switch (GameData.gameLoop.menuCode) {
            case 12:
                if (!enabled) {
                    debugMode = true;
                    return false;
                }
                break;

            case 14:
                if (actionPending) {
                    actionPending = false;
                } else if (GameData.messageCount > 0 && (GameData.attackX > 0 || GameData.textBox.scrollOffset > 0)) {
                    if (!isInRange(GameData.attackX - 1, false)) {
                        int step = nextStepSize();
                        GameData.textBox.scrollOffset = Math.max(GameData.textBox.scrollOffset - step, 0);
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
                else if (GameData.messageCount > 0 && (GameData.attackX < GameData.messageCount - 1 || GameData.textBox.scrollOffset + GameData.textBox.visibleLines < GameData.textBox.totalLines)) {
                    if (!isInRange(GameData.attackX + 1, false)) {
                        int step = nextStepSize();
                        // The scroll offset is capped at totalCount - visibleCount so that the
                        // last page stays full.
                        GameData.textBox.scrollOffset = Math.min(step + GameData.textBox.scrollOffset, GameData.textBox.totalLines - GameData.textBox.visibleLines);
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
                        GameData.chatCaret = 0;
                        GameData.lockedCount = 0;
                    } else {
                        GameData.listOffset = GameData.listCursor = GameData.rangeStart;
                    }
                }
            } else if (GameData.messageCount > 0) {
                // routeKind is 0 when the route owner is not the current selection. Otherwise it
                // is 2 when the second row entry is 0 or less, and 1 when it is positive. Only
                // kinds 0 and 1 open the route screen.
                GameData.routeKind = GameData.pairValues[0][GameData.attackX] == computeChecksum() ? GameData.pairValues[1][GameData.attackX] <= 0 ? 2 : 1 : 0;
                if (GameData.routeKind < 2) {
                    entryIndex = -1;
                    savedState = 16;
                    progressLevel = actionArg;
                    savedArg1 = argSecondary;
                    targetId = GameData.pairValues[GameData.routeKind][GameData.attackX];
                    handleAction(18, true);
                }
            }
            handled = true;
        }
        return handled;
    }

    private boolean handleTextEntry() {
        boolean handled;
        if (GameData.gameLoop.menuCode == 11) {
            // switch to the next available character set
            if (enabled && animFrame != 5 && currentAction != 122)
                do
                    animFrame = (animFrame + 1) % 5;
                while (GameData.charsetIds[animFrame] < 0);
            GameData.savedArg2 = -1;
            GameData.lastTime = 0L;
            GameData.gameLoop.menuCode = -1;
            handled = true;
        } else {
            if (debugMode) {
                debugMode = false;
                GameData.gameLoop.menuCode = 10;
            }
            switch (GameData.gameLoop.menuCode) {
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
                if (GameData.keyRanges[charset][GameData.gameLoop.menuCode - 0 + 1] - GameData.keyRanges[charset][GameData.gameLoop.menuCode - 0] <= 0)
                    return false;
                if (currentAction == 16 && (GameData.bitPhase == 2 && GameData.lockedCount <= 0 || GameData.bitPhase == 10)) {
                    GameData.gameLoop.menuCode = -1;
                    return true;
                }
                actionPending = true;
                // Pressing a different key inserts a new character. Pressing the same key again
                // cycles the last inserted character through that key's span.
                if (GameData.savedArg2 != GameData.gameLoop.menuCode - 0) {
                    // The buffer holds at most 25 characters while loading, otherwise the full
                    // textBuffer length. Past that limit, new characters are dropped silently.
                    if (GameData.listOffset < (GameData.gameLoop.loading ? 25 : GameData.textBuffer.length)) {
                        GameData.savedArg2 = (byte) (GameData.gameLoop.menuCode - 0);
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
                    if ((animFrame == 2 || animFrame == 0 && (GameData.listCursor - 1 <= 0 || GameLoop.isSentenceEnd(-1))) && GameLoop.isLowerLetter(-1))
                        GameData.textBuffer[GameData.listCursor - 1] -= 32;
                }
                // Records when the key was pressed so that a timeout can end the multi-tap cycle.
                // Charset 2 gets 0, so no timeout is armed for it.
                GameData.lastTime = charset != 2 ? System.currentTimeMillis() : 0L;
                GameData.gameLoop.menuCode = -1;
                return true;
            }

            case 10: {
                if (currentAction == 16 && (GameData.bitPhase == 2 && GameData.lockedCount <= 0 || GameData.bitPhase == 10)) {
                    GameData.gameLoop.menuCode = -1;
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
                if (GameData.gameLoop.pendingCount >= 1 && GameData.gameLoop.pendingCount <= 2)
                    return true;
                GameData.lastTime = 0L;
                GameData.savedArg2 = -1;
                if (GameData.gameLoop.pendingCount > 2) {
                    GameData.listOffset = 0;
                    GameData.listCursor = 0;
                    GameData.rangeStart = 0;
                    GameData.lockedCount = 0;
                    actionPending = GameData.bitPhase != 2;
                    GameData.gameLoop.menuCode = -1;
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
                if (GameData.gameLoop.menuCode == 19)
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
            switch (GameData.gameLoop.menuCode) {
            case 12:
            case 16:
                // Confirm is ignored on empty text, except on screen 11, which accepts an empty
                // value.
                if (GameData.listOffset < 1 && currentAction != 11)
                    break;
                if (currentAction != 116 && currentAction != 121) {
                    if (currentAction == 57 && GameData.listOffset > 0) {
                        GameData.menuItemCount = GameData.listOffset;
                        handleAction(58, true);
                    } else if (currentAction == 58 && GameData.listOffset > 0) {
                        GameData.chatCaret = GameData.listOffset;
                        handleAction(59, true);
                    } else if (currentAction != 9 && currentAction != 10 || GameData.listOffset >= 1 || dragState != 0) {
                        if (currentAction == 122) {
                            GameData.menuItemCount = GameData.listOffset;
                            GameData.savedItemCount = GameData.menuItemCount;
                            for (int i = 0; i < GameData.savedItemCount; i++)
                                GameData.savedItems[i] = GameData.menuItems[i];

                            saveProfile();
                            handleAction(123, true);
                        } else {
                            // Screens 9 and 10 run validation only for drag states 0 to 2. When
                            // validation fails, the screen stays open.
                            if ((currentAction == 9 || currentAction == 10) && (dragState == 0 || dragState == 1 || dragState == 2) && !validate())
                                break;
                            if (currentAction == 9) {
                                GameData.loginLength = GameData.listOffset;
                                if (dragState == 2)
                                    handleAction(14, true);
                                else
                                    handleAction(10, true);
                            } else if (currentAction == 10) {
                                GameData.passwordLength = GameData.listOffset;
                                if (dragState == 1)
                                    handleAction(14, true);
                                else
                                    handleAction(11, true);
                            } else if (currentAction == 11) {
                                GameData.menuItemCount = GameData.listOffset;
                                handleAction(14, true);
                            }
                        }
                    } else {
                        handleAction(12, true);
                        // Offsets the icon by the difference between pendingAction and 9.
                        iconIndex += pendingAction - 9;
                    }
                } else if (GameData.listOffset >= 4) {
                    flagA = true;
                    GameData.menuItemCount = GameData.listOffset;
                    handleAction(14, true);
                }
                GameData.gameLoop.menuCode = -1;
                break;

            case 13:
                handleAction(pendingAction >= 0 ? pendingAction : GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[99] + currentAction], false);
                GameData.gameLoop.menuCode = -1;
                break;

            default:
                break;
            }
        }
    }

    private void handleNavigation() {
        switch (GameData.gameLoop.menuCode) {
        default:
            break;

        case 15:
        case 4:
            stateChanged = true;
            // Adding itemCount before subtracting keeps the value non-negative, so the selection
            // wraps from 0 to itemCount - 1. Requires itemCount > 0, otherwise the modulo
            // throws.
            actionArg = (actionArg + itemCount - 1) % itemCount;
            GameData.gameLoop.menuCode = -1;
            break;

        case 17:
        case 6:
            stateChanged = true;
            // Wraps from itemCount - 1 back to 0.
            actionArg = (actionArg + itemCount + 1) % itemCount;
            GameData.gameLoop.menuCode = -1;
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
            GameData.gameLoop.menuCode = -1;
            break;
        }
    }

    private void updateCursor() {
        if (carriedUnit == -1 && !GameData.gameLoop.menuPending)
            handlePlacement();
        else {
            if (carriedUnit != -1) {
                markTilesInArea(carriedUnit, dragStartY, cursorCol2, cursorRow2);
                carriedUnit = -1;
                GameData.gameLoop.pressCount = 0;
            } else if (selectedUnit > GameData.gameLoop.sideFlag * 50 && selectedUnit <= (GameData.gameLoop.sideFlag + 1) * 50) {
                markTilesInArea(pointerX, pointerY, pointerX, pointerY);
                if (pointerX - cursorCol2 == -1)
                    scrollLeft();
                else if (pointerX - cursorCol2 == 1)
                    scrollRight();
                if (pointerY - cursorRow2 == -1)
                    scrollUp();
                else if (pointerY - cursorRow2 == 1)
                    scrollDown();
            } else if (-selectedUnit > GameData.gameLoop.sideFlag * 50 && -selectedUnit <= (GameData.gameLoop.sideFlag + 1) * 50 && (GameData.gameLoop.bufferBytes[-selectedUnit + 6060] & 4) == 0)
                handleTileTap();
            else {
                if (GameData.gameLoop.tableA[0][50] > 0)
                    updateTiles(0);
            }
            // After 7 presses the whole visible grid area, 16 columns wide, is re-marked and the
            // counter restarts.
            if (GameData.gameLoop.pressCount == 7) {
                if (mode < 0 && selectedUnit >= 0)
                    markTilesInArea(GameData.engine.originX, GameData.engine.originY, GameData.engine.originX + 16 - 1, GameData.engine.originY + GameData.engine.viewRows - 1);
                GameData.gameLoop.pressCount = 0;
            }
            GameData.gameLoop.menuCode = -1;
        }
    }

    private void handlePlacement() {
        if (GameData.gameLoop.pendingCount == 3) {
            if (GameData.gameLoop.tableA[0][50] > 0) {
                mode = 151;
                actionArg = maxOption = upgradeFlag = 0;
                for (int i = 0; i < GameData.gameLoop.tableA[0][50]; i++) {
                    // Finds the highest option count among the selected units. Unit type 10 is
                    // skipped when the type-10 entry in table 63 is negative.
                    if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[69] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] > maxOption && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[63] + 10] >= 0 || GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323] != 10))
                        maxOption = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[69] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]];
                    if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[63] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] >= 0 && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[63] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] < GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323] && GameData.unitStatus[GameData.gameLoop.tableA[0][i] - (GameData.gameLoop.sideFlag * 50 + 1)] != -4 || GameData.unitStatus[GameData.gameLoop.tableA[0][i] - (GameData.gameLoop.sideFlag * 50 + 1)] == -3))
                        upgradeFlag = 1;
                }
                // Two extra entries are added beyond the highest option count.
                itemCount = maxOption + 2;
                // Each popup entry is 38 pixels wide on a screen 480 pixels wide, so the popup is
                // clamped to stay on screen. A tile is 30 by 20 pixels.
                popupX = BattleEngine.clamp((cursorCol2 - GameData.engine.originX) * 30, 0, 480 - (maxOption + 2) * 38);
                popupY = BattleEngine.clamp((cursorRow2 - GameData.engine.originY + 1) * 20, 0, GameLoop.textWidth - 32);
                GameData.redrawFlag = true;
            } else {
                carriedUnit = cursorCol2;
                dragStartY = cursorRow2;
                countNearbyTiles();
            }
            GameData.gameLoop.menuCode = -1;
        }
    }

    private void handleTileTap() {
        carriedUnit = -1;
        if (GameData.gameLoop.soundEnabled) {
            angle = 270;
            facing = 0;
        }
        // The tap goes to a building menu when bit 1 of the flag byte is clear and the tile has a
        // kind mapping or is of type 4 or 12. Any other tap falls through to the default deploy
        // state.
        if ((GameData.gameLoop.bufferBytes[-selectedUnit + 6060] & 1) == 0 && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + GameData.gameLoop.bufferBytes[-selectedUnit + 5656]] >= 0 || GameData.gameLoop.bufferBytes[-selectedUnit + 5656] == 4 || GameData.gameLoop.bufferBytes[-selectedUnit + 5656] == 12)) {
            if (GameData.gameLoop.bufferBytes[-selectedUnit + 5656] != 4 && GameData.gameLoop.bufferBytes[-selectedUnit + 5656] != 12) {
                // Each pair of low type bits maps to one icon, counting down from 137.
                mode = (short) (137 - (GameData.gameLoop.bufferBytes[-selectedUnit + 5656] & 7) / 2);
                if (GameLoop.hasB01)
                    stateChanged = true;
                GameData.chosenKind = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + GameData.gameLoop.bufferBytes[-selectedUnit + 5656]];
                // The entry count is the gap between this kind's consecutive offsets in its table.
                itemCount = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.buildingLevels[GameData.chosenKind] + 1] - GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.buildingLevels[GameData.chosenKind]];
                if (mode == 136) {
                    int j;
                    int l;
                    // Looks for an existing queue for this tile first, then falls back to the grid
                    // slots. Matching entries are read in slot order, and any slot without an
                    // entry gets 0.
                    for (j = 0; j < GameData.extraGroup.length && GameData.extraGroup[j] != -selectedUnit; j++);
                    if (j < GameData.extraGroup.length) {
                        for (int i1 = l = 0; i1 < itemCount; i1++)
                            if (j + l < GameData.extraGroup.length && GameData.extraGroup[j + l] == -selectedUnit && GameData.extraKey[j + l] == i1) {
                                GameData.sliderValues[i1] = GameData.extraValue[j + l];
                                l++;
                            } else {
                                GameData.sliderValues[i1] = 0;
                            }

                    } else {
                        for (int j1 = l = 0; j1 < itemCount; j1++)
                            if (GameData.gameLoop.bufferBytes[-selectedUnit + 6767] >= 0 && GameData.engine.queueUnit[GameData.gameLoop.bufferBytes[-selectedUnit + 6767] + l] == j1 && GameData.engine.queueOwner[GameData.gameLoop.bufferBytes[-selectedUnit + 6767] + l] == -selectedUnit) {
                                GameData.sliderValues[j1] = GameData.engine.queueCount[GameData.gameLoop.bufferBytes[-selectedUnit + 6767] + l];
                                l++;
                            } else {
                                GameData.sliderValues[j1] = 0;
                            }
                    }
                    deployed = false;
                }
                if (mode != 141)
                    actionArg = Math.max(GameData.gameLoop.bufferBytes[-selectedUnit + 6868], 0);
            } else {
                mode = 138;
                if (GameLoop.hasB01)
                    stateChanged = true;
                actionArg = GameData.gameLoop.bufferBytes[-selectedUnit + 6868];
                if (actionArg < 0)
                    actionArg = GameData.gameLoop.bufferBytes[-selectedUnit + 6565];
                // Side 1 may only pick values 24 to 47; any other value is forced to 24.
                if (GameData.gameLoop.sideFlag == 1 && (actionArg < 24 || actionArg >= 48))
                    actionArg = 24;
                attackQueued = true;
            }
        } else {
            currentAction = -1;
            mode = 141;
            iconIndex = 73;
            deployed = true;
            endFlag = attackQueued = true;
        }
    }



    private void markReachableTiles() {
        switch (actionArg) {
            case 0:
                updateTiles(1);
                break;
            case 1:
                // Slot 50 of the selection row holds the number of selected units.
                for (int i = 0; i < GameData.gameLoop.tableA[0][50]; i++) {
                    // Selection holds global unit ids; subtracting playerTeam*50+1 gives the
                    // 0-based slot in the per-player order arrays, so every selected id must
                    // belong to the player's team.
                    int idx = GameData.gameLoop.tableA[0][i] - (GameData.gameLoop.sideFlag * 50 + 1);
                    GameData.unitStatus[idx] = -2;
                }
                break;
            case 2:
                for (int i = 0; i < GameData.gameLoop.tableA[0][50]; i++) {
                    int idx = GameData.gameLoop.tableA[0][i] - (GameData.gameLoop.sideFlag * 50 + 1);
                    // Units with bit 0x20 or 0x40 set at offset 2929 take the direction from
                    // orderSide: -1 when the configured value is already past the current one in
                    // that direction, otherwise -3 or -4.
                    if ((GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2929] & 0x60) != 0) {
                        if (orderSide == 0 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[63] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] > GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323] || orderSide == 1 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[63] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] < GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323])
                            GameData.unitStatus[idx] = -1;
                        else
                            GameData.unitStatus[idx] = (byte) (-3 - orderSide);
                    } else if (GameData.unitStatus[idx] == -3 - (orderSide ^ 1))
                        GameData.unitStatus[idx] = -1;
                    else if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[63] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] >= 0 && (orderSide == 0 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[63] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] > GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323] || orderSide == 1 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[63] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] < GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]))
                        GameData.unitStatus[idx] = (byte) (-3 - orderSide);
                }
                break;
            case 3:
                for (int i = 0; i < GameData.gameLoop.tableA[0][50]; i++)
                    if ((GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2929] & 0x60) == 0 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[69] + GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] >= 2) {
                        GameData.unitStatus[GameData.gameLoop.tableA[0][i] - (GameData.gameLoop.sideFlag * 50 + 1)] = cursorCol2;
                        GameData.orderY[GameData.gameLoop.tableA[0][i] - (GameData.gameLoop.sideFlag * 50 + 1)] = cursorRow2;
                        // Target 127 and flag 1 start the order; the frame delay is set once per
                        // qualifying unit, with the same value each time.
                        GameData.orderTypes[GameData.gameLoop.tableA[0][i] - (GameData.gameLoop.sideFlag * 50 + 1)] = 127;
                        GameData.unitOrderFlag[GameData.gameLoop.tableA[0][i] - (GameData.gameLoop.sideFlag * 50 + 1)] = 1;
                        setFrameDelay((short) 248);
                    }

                break;
            default:
                break;
        }
        // The pending action is cleared on every path, including unknown orders.
        GameData.gameLoop.menuCode = -1;
    }

    private boolean findNearestTarget() {
        selectedUnit = 0;
        pointerX = cursorCol2;
        pointerY = cursorRow2;
        boolean ownSide;
        // fog layer 0: explored cells, layer 1: currently visible cells
        if ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][cursorCol2 >> 5][cursorRow2] >> (cursorCol2 & 0x1f) & 1) != 0) {
            // Cell values from -100 to 100, excluding 0, refer to units (positive) or buildings
            // (negative); anything outside that range is handled by the band check below.
            if (-GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] <= 100 && GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] <= 100 && GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] != 0) {
                boolean isUnit = GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] > 0;
                if (isUnit)
                    ownSide = GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] > GameData.gameLoop.sideFlag * 50 && GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] <= (GameData.gameLoop.sideFlag + 1) * 50;
                else
                    ownSide = -GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] > GameData.gameLoop.sideFlag * 50 && -GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] <= (GameData.gameLoop.sideFlag + 1) * 50;
                // A unit is attackable while its value at offset 1616 is positive; a building
                // needs its byte at 5454 to be neither 0 nor 255. Either must be currently
                // visible, except a building with bit 2 set at 6060, which counts even when only
                // explored.
                boolean attackable = (isUnit ? GameData.gameLoop.bufferBytes[GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] + 1616] > 0 : (GameData.gameLoop.bufferBytes[-GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] + 5454] + 1 & 255) > 1) && ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][cursorCol2 >> 5][cursorRow2] >> (cursorCol2 & 0x1f) & 1) != 0 || (!isUnit && (GameData.gameLoop.bufferBytes[-GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] + 6060] & 2) != 0));
                if (attackable) {
                    selectedUnit = GameData.gameLoop.cellShorts[cursorRow2][cursorCol2];
                    return ownSide;
                }
            }
            // A cell value in this band (1001 plus 100 per team, for the opposing team) is picked
            // as a target only while a selection exists, and always counts as not own side.
            if (GameData.gameLoop.tableA[0][50] > 0 && GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] >= (GameData.gameLoop.sideFlag ^ 1) * 100 + 1001 && GameData.gameLoop.cellShorts[cursorRow2][cursorCol2] < ((GameData.gameLoop.sideFlag ^ 1) + 1) * 100 + 1001) {
                selectedUnit = GameData.gameLoop.cellShorts[cursorRow2][cursorCol2];
                return false;
            }
        }
        // With no selection the search looks for own units to pick; with a selection it looks for
        // enemy units to attack.
        int team = GameData.gameLoop.tableA[0][50] <= 0 ? GameData.gameLoop.sideFlag : GameData.gameLoop.sideFlag ^ 1;
        int bestDist = 10000;
        int bestRow = 0;
        int bestCol = 0;
        short bestIndex = 0;
        for (int r = Math.max(cursorRow2 - 1, 0); r <= Math.min(cursorRow2 + 1, GameData.engine.mapHeight - 1); r++)
            for (int c = Math.max(cursorCol2 - 1, 0); c <= Math.min(cursorCol2 + 1, GameData.engine.mapWidth - 1); c++)
                if ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][c >> 5][r] >> (c & 0x1f) & 1) != 0 && GameData.gameLoop.cellShorts[r][c] > team * 50 && GameData.gameLoop.cellShorts[r][c] <= (team + 1) * 50 && GameData.gameLoop.bufferBytes[GameData.gameLoop.cellShorts[r][c] + 1616] > 0) {
                    // Distance is measured in pixels: 30 per column and 20 per row plus the unit's
                    // offsets at 202 and 303, squared. A unit one column right with zero offset
                    // scores 900.
                    int d = (c - cursorCol2) * 30 + GameData.gameLoop.bufferBytes[GameData.gameLoop.cellShorts[r][c] + 202];
                    d *= d;
                    int dy;
                    dy = (r - cursorRow2) * 20 + GameData.gameLoop.bufferBytes[GameData.gameLoop.cellShorts[r][c] + 303];
                    d += dy * dy;
                    // The strict comparison keeps the first unit found on a tie, scanning rows top
                    // to bottom and columns left to right.
                    if (bestDist > d) {
                        bestIndex = GameData.gameLoop.cellShorts[r][c];
                        bestRow = r;
                        bestCol = c;
                        bestDist = d;
                    }
                }

        if (bestIndex > 0) {
            selectedUnit = bestIndex;
            pointerX = (byte) bestCol;
            pointerY = (byte) bestRow;
            // With no unit found in the 3x3 area, the result is true and the target stays at the
            // cursor cell with id 0.
            ownSide = team == GameData.gameLoop.sideFlag;
        } else
            ownSide = true;
        return ownSide;
    }

    private void drawScrolling() {
        if (phase != 4) {
            // For phases 0 to 3 the previous frame is shifted by the phase's config offset in
            // tiles, so only the strip that scrolled into view has to be redrawn.
            GameData.gameLoop.panels[1].drawImage(GameData.gameLoop.textures[0], GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[12] + phase * 2] * 30 * 1, GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[12] + phase * 2 + 1] * 20 * 1, 0);
            GameData.gameLoop.panels[0].drawImage(GameData.gameLoop.textures[1], 0, 0, 0);
        }
        // Phase 0 and 1 limit the column range to the new left or right edge, phase 2 and 3 limit
        // the row range; phase 4 redraws the whole view.
        int firstCol = phase != 1 ? GameData.engine.originX - 1 : GameData.engine.originX + 16 - 2;
        int lastCol = phase != 0 ? GameData.engine.originX + 16 + 1 : GameData.engine.originX + 1;
        int firstRow = phase != 3 ? GameData.engine.originY - 1 : GameData.engine.originY + GameData.engine.viewRows - 2;
        int lastRow = phase != 2 ? GameData.engine.originY + GameData.engine.viewRows + 1 : GameData.engine.originY + 1;
        for (int r = firstRow; r < lastRow; r++) {
            if (r >= 0 && r < GameData.engine.mapHeight) {
                for (int c = firstCol; c < lastCol; c++)
                    if (c >= 0 && c < GameData.engine.mapWidth)
                        drawSpriteGroup(GameData.decorSprites[GameData.gameLoop.cellBytes[r][c] & 255], (c - GameData.engine.originX) * 30, (r - GameData.engine.originY) * 20);

            }
        }
        // Decor spans one cell further than tiles because its sprites, drawn 90 by 60 pixels up
        // and left of the cell, can reach into neighbouring cells.
        for (int r = firstRow - 1; r < lastRow + 1; r++) {
            if (r >= 0 && r < GameData.engine.mapHeight) {
                for (int c = firstCol - 1; c < lastCol + 1; c++)
                    if (c >= 0 && c < GameData.engine.mapWidth)
                        for (byte index = GameData.gameLoop.tileFlags[r][c]; index >= 0; index = GameData.gameLoop.tileIds[index])
                            drawSpriteGroup(GameData.engine.effectFrame(GameData.gameLoop.tileSprites[5][index]) + GameData.gameLoop.tileSprites[6][index], (c - GameData.engine.originX) * 30 + GameData.gameLoop.tileSprites[2][index] - 90, (r - GameData.engine.originY) * 20 + GameData.gameLoop.tileSprites[3][index] - 60);

            }
        }
        // The cell pass starts four columns and rows before the view so large objects anchored off
        // screen still draw their visible part.
        for (int r = GameData.engine.originY - 4; r < GameData.engine.originY + GameData.engine.viewRows + 2; r++) {
            if (r >= 0 && r < GameData.engine.mapHeight)
                for (int c = GameData.engine.originX - 4; c < GameData.engine.originX + 16 + 1; c++)
                    if (c >= 0 && c < GameData.engine.mapWidth)
                        processCell(c, r, 0);

        }
        // Setting phase to -1 means the next frame needs no redraw until a new scroll sets a
        // phase.
        phase = -1;
    }

    private void drawUnitsAndOverlays() {
        if (GameData.gameLoop.runState == 0) {
            drawSpriteGroup(2290, -(GameData.engine.originX & 1) * 30, -(GameData.engine.originY & 1) * 20);
        }
        for (int r = GameData.engine.originY - 4; r < GameData.engine.originY + GameData.engine.viewRows + 2; r++) {
            if (r >= 0 && r < GameData.engine.mapHeight) {
                for (int c = GameData.engine.originX - 4; c < GameData.engine.originX + 16 + 1; c++)
                    if (c >= 0 && c < GameData.engine.mapWidth) {
                        // 0: visible, 1: explored but not visible, 2: unexplored
                        int noFog = 0;
                        // Fog is only evaluated inside the view plus one cell; cells outside stay
                        // at 0 and so are not fog-tinted.
                        if (c >= GameData.engine.originX - 1 && r >= GameData.engine.originY - 1 && c < GameData.engine.originX + 16 + 1 && r < GameData.engine.originY + GameData.engine.viewRows + 1) {
                            if ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][c >> 5][r] >> (c & 0x1f) & 1) == 0)
                                noFog = 2;
                            else if ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][c >> 5][r] >> (c & 0x1f) & 1) == 0) {
                                noFog = 1;
                            }
                        }
                        // Cell values 1 to 100 are units and are drawn only when visible; every
                        // other value goes through processCell.
                        if (GameData.gameLoop.cellShorts[r][c] >= 1 && GameData.gameLoop.cellShorts[r][c] <= 100) {
                            if (c >= GameData.engine.originX - 1 && r >= GameData.engine.originY - 1 && c < GameData.engine.originX + 16 + 1 && r < GameData.engine.originY + GameData.engine.viewRows + 1 && noFog == 0)
                                drawBattleUnit(GameData.gameLoop.cellShorts[r][c], (c - GameData.engine.originX) * 30, (r - GameData.engine.originY) * 20);
                        } else
                            processCell(c, r, 1);
                        // Effect lists are indexed relative to the view, shifted by 3 columns and
                        // 2 rows, so this range check keeps the index inside that grid.
                        if (noFog < 2 && c >= GameData.engine.originX - 3 && r >= GameData.engine.originY - 2 && c < GameData.engine.originX + 16 && r < GameData.engine.originY + GameData.engine.viewRows)
                            for (byte index = GameData.gameLoop.dataRows[r - GameData.engine.originY + 2][c - GameData.engine.originX + 3]; index >= 0; index = GameData.gameLoop.tableBytes[6][index])
                                drawObject(GameData.gameLoop.tableBytes[0][index], GameData.gameLoop.tableBytes[4][index] + (c - GameData.engine.originX) * 30, GameData.gameLoop.tableBytes[5][index] + (r - GameData.engine.originY) * 20, GameData.gameLoop.tableBytes[1][index], -1);
                        if (c >= GameData.engine.originX - 1 && r >= GameData.engine.originY - 1 && c < GameData.engine.originX + 16 + 1 && r < GameData.engine.originY + GameData.engine.viewRows + 1) {
                            if (noFog == 0 && c >= GameData.engine.originX - 1 && r >= GameData.engine.originY - 1 && c <= GameData.engine.originX + 16 && r <= GameData.engine.originY + GameData.engine.viewRows)
                                drawTiles(c - GameData.engine.originX, r - GameData.engine.originY);
                            // A negative target id is a building; the marker is drawn only for the
                            // player's own building at its recorded cell, when its config value
                            // mod 3 is non-zero.
                            if (-selectedUnit >= GameData.gameLoop.sideFlag * 50 + 1 && -selectedUnit <= GameData.gameLoop.sideFlag * 50 + 50 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + GameData.gameLoop.bufferBytes[-selectedUnit + 5656]] % 3 > 0 && GameData.gameLoop.bufferBytes[-selectedUnit + 6161] == c && GameData.gameLoop.bufferBytes[-selectedUnit + 6262] == r)
                                drawSpriteGroup(1830, (c - GameData.engine.originX) * 30 - 90, (r - GameData.engine.originY) * 20 - 60);
                            if (noFog == 1)
                                drawSpriteGroup(GameData.gameLoop.runState + 1852, (c - GameData.engine.originX) * 30 - 90, (r - GameData.engine.originY) * 20 - 60);
                        }
                    }

            }
        }
        if (cursorMode >= 0) {
            GameData.gameLoop.panels[layer].setColor(65280);
            // Range circles are drawn from a 20-segment outline table, scaled by the team's range
            // over 20, centred on each qualifying building's cell.
            for (int i = GameData.gameLoop.sideFlag * 50 + 1; i <= (GameData.gameLoop.sideFlag + 1) * 50; i++)
                if ((GameData.gameLoop.bufferBytes[i + 5454] + 1 & 255) > 1 && (GameData.gameLoop.bufferBytes[i + 6060] & 1) == 0 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + GameData.gameLoop.bufferBytes[i + 5656]] % 3 == 0)
                    for (int k = 0; k < 20; k++)
                        drawLine(GameData.gameLoop.panels[layer], originX + 15 + (GameData.gameLoop.bufferBytes[i + 5252] - GameData.engine.originX) * 30 + GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[8] + k * 2] * GameData.teamRanges[GameData.gameLoop.sideFlag] / 20, originY + 10 + (GameData.gameLoop.bufferBytes[i + 5353] - GameData.engine.originY) * 20 + GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[8] + k * 2 + 1] * GameData.teamRanges[GameData.gameLoop.sideFlag] / 20, originX + 15 + (GameData.gameLoop.bufferBytes[i + 5252] - GameData.engine.originX) * 30 + GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[8] + k * 2 + 2] * GameData.teamRanges[GameData.gameLoop.sideFlag] / 20, originY + 10 + (GameData.gameLoop.bufferBytes[i + 5353] - GameData.engine.originY) * 20 + GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[8] + k * 2 + 3] * GameData.teamRanges[GameData.gameLoop.sideFlag] / 20);
        }
        drawRangeBorders();
    }

    private void drawRangeBorders() {
        int i = 0;
        int j = 0;
        // fills runs of unexplored cells row by row
        for (int r = GameData.engine.originY - 1; r < GameData.engine.originY + GameData.engine.viewRows + 1; r++) {
            if (r < 0 || r >= GameData.engine.mapHeight) continue;
            for (int c = GameData.engine.originX - 1; c < GameData.engine.originX + 16 + 1; c++) {
                if (c < 0) continue;
                if (c >= GameData.engine.mapWidth) {
                    // A run still open at the map edge is closed here, one cell wider since c has
                    // already passed the last column.
                    if (j != 0) {
                        GameData.gameLoop.panels[layer].setColor(0);
                        drawSprite(GameData.gameLoop.panels[layer], originX + 15 + (i - GameData.engine.originX) * 30, originY + 10 + (r - GameData.engine.originY) * 20, (c - i + 1) * 30, 20);
                        j = 0;
                    }
                    continue;
                }
                boolean isFog = ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][c >> 5][r] >> (c & 0x1f) & 1) == 0);
                if (isFog && j == 0) {
                    i = c;
                    j = 1;
                }
                // A run also ends at the last drawn column; if that cell is unexplored it is
                // included in the width.
                if ((!isFog || c + 1 >= GameData.engine.originX + 16 + 1) && j != 0) {
                    GameData.gameLoop.panels[layer].setColor(0);
                    drawSprite(GameData.gameLoop.panels[layer], originX + 15 + (i - GameData.engine.originX) * 30, originY + 10 + (r - GameData.engine.originY) * 20, (c - i + (isFog ? 1 : 0)) * 30, 20);
                    j = 0;
                }
            }
        }
        if (GameData.gameLoop.runState == 0) {
            for (int r = GameData.engine.originY - 1; r < GameData.engine.originY + GameData.engine.viewRows + 1; r++)
                if (r >= 0 && r < GameData.engine.mapHeight)
                    for (int c = GameData.engine.originX - 1; c < GameData.engine.originX + 16 + 1; c++)
                        if (c >= 0 && c < GameData.engine.mapWidth && (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][c >> 5][r] >> (c & 0x1f) & 1) == 0 && ((c > 0 && (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][c - 1 >> 5][r] >> (c - 1 & 0x1f) & 1) != 0) || (c < GameData.engine.mapWidth - 1 && (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][c + 1 >> 5][r] >> (c + 1 & 0x1f) & 1) != 0) || (r > 0 && (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][c >> 5][r - 1] >> (c & 0x1f) & 1) != 0) || (r < GameData.engine.mapHeight - 1 && (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][c >> 5][r + 1] >> (c & 0x1f) & 1) != 0)))
                            drawSpriteGroup(1851, (c - GameData.engine.originX) * 30 - 90, (r - GameData.engine.originY) * 20 - 60);
        }
    }

    private void drawCursorAndSelection() {
        if (selectionAnim >= 0)
            drawObject(selectionAnim, (dragX - GameData.engine.originX) * 30, (dragY - GameData.engine.originY) * 20, selectionAnimFrame, -1);
        if (cursorMode >= 0) {
            // Values below 121 index building footprints; higher values are single-cell placements
            // that also draw a radius circle.
            byte width = cursorMode < 121 ? GameData.gameLoop.textRows[18][cursorMode] : 1;
            byte height = cursorMode < 121 ? GameData.gameLoop.textRows[19][cursorMode] : 1;
            for (int r = cursorRow2; r < cursorRow2 + height; r++)
                for (int c = cursorCol2; c < cursorCol2 + width; c++)
                    drawSpriteGroup(GameData.gameLoop.cellShorts[r][c] == 0 && canAct && (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][c >> 5][r] >> (c & 0x1f) & 1) != 0 && (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][c >> 5][r] >> (c & 0x1f) & 1) != 0 && GameData.placementCells[r][c] < 0 ? 2142 : 2143, (c - GameData.engine.originX) * 30, (r - GameData.engine.originY) * 20);

            drawSpriteGroup(2117, (cursorCol2 - GameData.engine.originX) * 30, (cursorRow2 - GameData.engine.originY) * 20);
            drawSpriteGroup(2118, (cursorCol2 + width - 1 - GameData.engine.originX) * 30, (cursorRow2 - GameData.engine.originY) * 20);
            drawSpriteGroup(2119, (cursorCol2 - GameData.engine.originX) * 30, (cursorRow2 + height - 1 - GameData.engine.originY) * 20);
            drawSpriteGroup(2120, (width + cursorCol2 - 1 - GameData.engine.originX) * 30, (height + cursorRow2 - 1 - GameData.engine.originY) * 20);
            ScrollableText.addText((cursorCol2 - GameData.engine.originX) * 30 + 2, (cursorRow2 - 1 - GameData.engine.originY) * 20 + 9, 0, (int) GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[6] + buildVariant] + "^", 0);
            GameData.textBox.drawAll(GameData.gameLoop.panels[layer]);
            if (cursorMode >= 121) {
                GameData.gameLoop.panels[layer].setColor(canAct ? 65280 : 16711680);
                for (int i = 0; i < 20; i++)
                    drawLine(GameData.gameLoop.panels[layer], originX + 15 + (cursorCol2 - GameData.engine.originX) * 30 + 15 + GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[8] + i * 2] * 5 / 20, originY + 10 + (cursorRow2 - GameData.engine.originY) * 20 + 10 + GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[8] + i * 2 + 1] * 5 / 20, originX + 15 + (cursorCol2 - GameData.engine.originX) * 30 + 15 + GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[8] + i * 2 + 2] * 5 / 20, originY + 10 + (cursorRow2 - GameData.engine.originY) * 20 + 10 + GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[8] + i * 2 + 3] * 5 / 20);

            }
        } else {
            drawObject(cursorIcon, (cursorCol2 - GameData.engine.originX) * 30, (cursorRow2 - GameData.engine.originY) * 20, selectionAnimFrame & 255, -1);
            if (GameData.gameLoop.tableA[0][50] > 0 && carriedUnit < 0) {
                ScrollableText.addText((cursorCol2 + 1 - GameData.engine.originX) * 30 - 7, (cursorRow2 + 1 - GameData.engine.originY) * 20 + 4, 0, "" + (int) GameData.gameLoop.tableA[0][50], 0);
                GameData.textBox.drawAll(GameData.gameLoop.panels[layer]);
            }
        }
        if (carriedUnit >= 0) {
            // The drag rectangle is clipped to the view plus one cell on the top-left side, so
            // off-screen parts are not drawn.
            int startX = Math.max(GameData.engine.originX - 1, Math.min(cursorCol2, carriedUnit));
            int endX = Math.min(GameData.engine.originX + 16, Math.max(cursorCol2, carriedUnit));
            int startY = Math.max(GameData.engine.originY - 1, Math.min(cursorRow2, cursorY));
            int endY = Math.min(GameData.engine.originY + GameData.engine.viewRows, Math.max(cursorRow2, cursorY));
            if (GameData.gameLoop.hudVisible) {
                for (int r = startX; r <= endX; r++)
                    for (int c = startY; c <= endY; c++)
                        drawSpriteGroup(2141, (r - GameData.engine.originX) * 30, (c - GameData.engine.originY) * 20);

            }
            for (int r = startX; r <= endX; r++) {
                drawSpriteGroup(2137, (r - GameData.engine.originX) * 30, (Math.min(cursorRow2, cursorY) - GameData.engine.originY) * 20);
                drawSpriteGroup(2138, (r - GameData.engine.originX) * 30, (Math.max(cursorRow2, cursorY) - GameData.engine.originY) * 20);
            }
            for (int c = startY; c <= endY; c++) {
                drawSpriteGroup(2139, (Math.min(cursorCol2, carriedUnit) - GameData.engine.originX) * 30, (c - GameData.engine.originY) * 20);
                drawSpriteGroup(2140, (Math.max(cursorCol2, carriedUnit) - GameData.engine.originX) * 30, (c - GameData.engine.originY) * 20);
            }
            drawSpriteGroup(2113, (Math.min(cursorCol2, carriedUnit) - GameData.engine.originX) * 30, (Math.min(cursorRow2, cursorY) - GameData.engine.originY) * 20);
            drawSpriteGroup(2114, (Math.max(cursorCol2, carriedUnit) - GameData.engine.originX) * 30, (Math.min(cursorRow2, cursorY) - GameData.engine.originY) * 20);
            drawSpriteGroup(2115, (Math.min(cursorCol2, carriedUnit) - GameData.engine.originX) * 30, (Math.max(cursorRow2, cursorY) - GameData.engine.originY) * 20);
            drawSpriteGroup(2116, (Math.max(cursorCol2, carriedUnit) - GameData.engine.originX) * 30, (Math.max(cursorRow2, cursorY) - GameData.engine.originY) * 20);
            ScrollableText.addText((cursorCol2 + 1 - GameData.engine.originX) * 30 - 7, (cursorRow2 + 1 - GameData.engine.originY) * 20 + 4, 0, "" + (int) nearbyCount, -1);
            GameData.textBox.drawAll(GameData.gameLoop.panels[layer]);
        }
    }

    private void scrollCameraToCursor() {
        // The caret's line is kept in the shown window; scrolling up leaves 8 lines of context,
        // scrolling down leaves the caret 5 lines above the bottom limit, never below 0.
        targetOffset = ScrollableText.decodeIndex(GameData.textBuffer, GameData.listCursor);
        if (targetOffset - scrollOffset < 0)
            scrollOffset = Math.max(targetOffset - 8, 0);
        else if (targetOffset - scrollOffset >= markRow)
            scrollOffset = Math.max(targetOffset - markRow + 5, 0);
    }



   private void resetState2() {
      // Rounds screenWidth - 1 down to a multiple of 40. For example, a width of 240 gives 239 /
      // 40 = 5, so the bar is 200.
      this.barWidth = (GameLoop.textWidth - 1) / 40 * 40;
      // Screens 320 or more pixels wide use tile scale 4, and narrower ones use 3.
      GameData.tileScale = (byte)(GameLoop.textWidth >= 320?4:3);
      this.paused = false;
      this.applyKey(0);
      this.frameCount = 0;
      this.turnCount = 0;
      this.selectedMap = 0;
      this.spawnObjects = true;
      this.hoverState = 0;
      this.phase = 4;
      this.cursorX = 0;
      this.cursorY = 0;
      this.pointerX = 0;
      this.pointerY = 0;
      this.markerFrame = 0;
      this.selectedUnit = 0;
      this.shownSelectedId = 0;
      this.cursorIcon = 0;
      this.cursorAnim = 0;
      this.dragX = 0;
      this.dragY = 0;
      this.selectionAnimFrame = 0;
      this.cursorMode = 0;
      this.placementValid = false;
      this.selectionAnim = 0;
      this.layer = 0;
      this.mode = 0;
      this.previousMode = 0;
      this.facing = 0;
      this.deployed = false;
      this.angle = -1;
      this.barX = 0;
      this.barY = 0;
      this.panelWidth = 0;
      this.panelHeight = 0;
      this.movingUnit = 0;
      GameData.hudState = 0;
      GameData.bgIndex = 0;
      this.actionArg = 0;
      this.itemCount = 0;
      this.baseArg = 0;
      this.listTop = 0;
      this.argSecondary = 0;
      this.listOffset = 0;
      this.pendingAction = -1;
      this.previousArg = -1;
      this.menuCursor = 0;
      this.menuTop = 0;
      this.savedSelectedId = 0;
      this.savedCursor = 0;
      this.stateChanged = true;
      this.overlayShown = false;
      this.popupX = 0;
      this.popupY = 0;
      this.attackQueued = true;
      this.recordIntBy = 0;
      this.stringBytesBz = 0;
      this.deltaX = 0;
      this.attackRange = 0;
      this.iconIndex = 0;
      this.carriedUnit = 0;
      this.dragStartY = 0;
      this.nearbyCount = 0;
      this.clearCount = 0;
      this.blinkTimer = 0;
      this.upgradeFlag = 0;
      this.originX = 0;
      this.originY = 0;
      this.gridW = 0;
      this.gridH = 0;
      this.gridLeft = 0;
      this.controller = 0;
      this.gridStartCol = 0;
      this.hintTimer = 0;
      this.hintIndex = 0;
      this.gridRow = 0;
      this.cellSize = 2;
      this.needsCenter = true;
      this.targetUnit = 0;
      this.targetBuilding = 0;
      this.zoomLevel = 1;
      this.waitTarget = 0;
      this.lastPosition = 0;
      GameData.alertCount = 0;
      GameData.savedArg2 = -1;
      GameData.chatChannel = 0;
      GameData.chatTime = 0L;
      this.inputText = "";
      this.inputCursor = 0;
      this.readOffset = 0;
      this.maxCount = 0;
      this.usedCount = 0;
      this.messageLines = 0;
      this.messageTimer = 0;
      this.fullVersion = true;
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
      this.attackSlot = -1;
   }

   private void loadLevel() {
      GameData.gameLoop.pendingFlag = false;
      GameData.engine.reset();
      this.readLevelData();
      // Level setting 0 selects background 23, setting 1 selects 22, and any other value selects
      // 20.
      GameData.bgIndex = GameData.gameAttributes[2][0] == 0?23:(GameData.gameAttributes[2][0] == 1?22:20);

      for(int i = 0; i < 6; ++i) {
         GameData.buildingLevels[i] = 0;
      }

      GameData.engine.setCampaignLevel(GameData.bgIndex);

      for(int i = 0; i < GameData.levelParams.length; ++i) {
         GameData.levelParams[i] = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[136] + i];
      }

      for(int i = 0; i < GameData.levelLimits.length; ++i) {
         GameData.levelLimits[i] = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[137] + i];
      }

      this.selectionAnim = -1;
      this.markerFrame = -1;
      this.cursorAnim = -1;
      this.shownSelectedId = 0;
      this.selectedUnit = 0;
      this.clearCount = 0;
      this.mode = -1;
      this.angle = -1;
      this.cursorMode = -1;
      // Each side owns 50 entries in bufferBytes. The cursor starts on the side's first entry,
      // whose x is read at offset 5252 and whose y at offset 5353.
      this.cursorX = GameData.gameLoop.bufferBytes[GameData.gameLoop.sideFlag * 50 + 5252 + 1];
      this.cursorY = GameData.gameLoop.bufferBytes[GameData.gameLoop.sideFlag * 50 + 5353 + 1];
      this.moveToCentroid();
      this.carriedUnit = -1;

      for(int i = 0; i < GameData.iconFrames.length; ++i) {
         GameData.iconFrames[i] = -1;
      }

      this.movingUnit = 0;
      this.blinkTimer = -1;
      GameData.gameLoop.numberTable[0][4] = 0;
      GameData.gameLoop.numberTable[1][4] = 0;
      this.waitTarget = -1;
      this.targetUnit = -1;
      this.previousMode = -1;
      GameData.teamRanges[0] = GameData.teamRanges[1] = 20;
      GameData.rangeLimits[0] = 15;
      GameData.rangeLimits[1] = 25;
      if(this.spawnObjects) {
         for(int i = 0; i < 48; ++i) {
            // alertShown is a 48-bit mask. Bit i restarts timer i, and only when objects are being
            // spawned.
            if((GameData.engine.completedUpgrades & 1L << i) != 0L) {
               GameData.engine.applyUpgrade(i);
            }
         }
      }

      GameData.gameLoop.turnCount = 0;
      this.lastPosition = -100;
      GameData.dialogOpen = false;
      GameData.dialogPage = 0;
      GameData.dialogIndex = 0;
      GameData.dialogTime = 0L;
      GameData.bitPhase = 4;
      GameData.chatCaret = 0;
      GameData.textBuffer = GameData.defaultChatBuffer;
      GameData.listOffset = GameData.chatCaret;
      GameData.listCursor = GameData.listOffset;
      this.chatScroll = 0;
      this.maxCount = 0;
      GameData.lastTurn = -1;
      this.saveLength = 0;
      GameData.gameLoop.speedFactor = 1;
      GameData.gameLoop.runState = 0;
      GameData.gameLoop.lastTick = 0L;

      for(int i = 0; i < 2; ++i) {
         GameData.playerLevels[i] = -1;
      }

      GameData.activeIndex = -1;
      GameData.completedIndex = -1;
      this.chatCooldownUntil = 0L;
      this.lastChatTime = 0L;
      this.queuedSupply = 0;
      this.usedSupply = 0;
      if(this.difficultyLevel == 1) {
         this.scheduleState(1);
      }

      this.elapsedTurns = 0;
      this.tutorialStep = 13;
      this.tutorialTarget = -1;
   }

   private void readLevelData() {
      this.copyWorkBuffer();
      this.readPosition = 0;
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
         if(x >= 0 && y >= 0 && x < GameData.engine.mapWidth && y < GameData.engine.mapHeight && this.spawnObjects) {
            if(type >= 15) {
               // Types 15 and up become tile codes. For example, type 27 gives 12 / 10 * 100 +
               // 1001 + 12 % 5 * 20 = 100 + 1001 + 40 = 1141.
               GameData.gameLoop.cellShorts[y][x] = (short)((type - 15) / 10 * 100 + 1001 + (type - 15) % 5 * 20);
            } else {
               // unitIndex counts every in-bounds unit, placed or not. Units go by in pairs
               // through a cycle of three, and a pair is placed only when its position is at or
               // below the level setting.
               if(unitIndex / 2 % 3 <= GameData.gameAttributes[3][0]) {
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

      GameData.engine.eventCount = this.readInt(1);

      for(int i = 0; i < GameData.engine.eventCount; ++i) {
         for(int j = 0; j < 6; ++j) {
            GameData.engine.events[j][i] = (byte)this.readInt(1);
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

      if(this.angle >= 0) {
         ++this.facing;
         // The animation ends once its frame counter passes animFrames[6] - animFrames[5] for that
         // animation.
         if(this.facing > GameData.gameLoop.textOffsets[6][this.angle] - GameData.gameLoop.textOffsets[5][this.angle]) {
            // When effect 271 finishes in state 0, the queued action is entered. With sound on,
            // effect 270 is started before the state is restored.
            if(GameData.gameLoop.stateCode == 0 && this.angle == 271) {
               GameData.gameLoop.stateCode = 1;
               this.phase = 4;
               if(this.previousMode >= 0) {
                  if(GameData.gameLoop.menuReady) {
                     this.angle = 270;
                     this.facing = 0;
                  }

                  this.restoreState();
               }
            }

            // This runs after the branch above, so the 270 just set there is also cleared here.
            this.angle = -1;
         }
      }

      // The dialog index resets 10 seconds (10000 ms) after dialogTime.
      if(GameData.dialogTime + 10000L < GameData.gameLoop.frameTime) {
         GameData.dialogIndex = 0;
      }

   }

   private void updateSelection() {
      ++this.selectionAnimFrame;
      if(this.selectionAnim >= 0 && this.selectionAnimFrame > GameData.gameLoop.textOffsets[6][this.selectionAnim] - GameData.gameLoop.textOffsets[5][this.selectionAnim]) {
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
         if(GameData.iconFrames[i] >= 0) {
            ++GameData.iconFrames[i];
            if(GameData.iconFrames[i] >= GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[138] + i]) {
               GameData.iconFrames[i] = -1;
            }
         }
      }

      if(this.markerFrame >= 0 && this.cursorAnim >= 0) {
         ++this.markerFrame;
         if(this.markerFrame > GameData.gameLoop.textOffsets[6][this.cursorAnim] - GameData.gameLoop.textOffsets[5][this.cursorAnim]) {
            this.markerFrame = -1;
            // A finished cursor animation steps back 4 to its looping form while something is
            // selected. Otherwise it becomes 2113 after 261, or 2121 after anything else.
            this.cursorAnim = (short)(this.selectedUnit > 0?this.cursorAnim - 4:(this.cursorAnim == 261?2113:2121));
         }
      }

      if(TextRenderer.isReady()) {
         GameData.textBox = null;
      }

      boolean hasTarget;
      // A target search only runs when no move, build, group or queued action is active. Any of
      // those counts as having a target.
      if(this.movingUnit == 0 && this.cursorMode < 0 && this.carriedUnit < 0 && this.mode == -1) {
         hasTarget = this.findNearestTarget();
      } else {
         hasTarget = true;
      }

      this.cursorIcon = this.movingUnit != 0?(short)249:(hasTarget?(GameData.gameLoop.tableA[0][50] > 0?(short)251:(short)250):(short)252);
      if(this.shownSelectedId != this.selectedUnit) {
         if(this.selectedUnit != 0 && (hasTarget || GameData.gameLoop.tableA[0][50] > 0)) {
            // variant is 1 only for positive ids whose type bit falls outside mask 0x403f.
            int variant = this.selectedUnit > 0 && (1 << GameData.gameLoop.bufferBytes[this.selectedUnit + 2323] & 0x403f) == 0?1:0;
            // The base is 261/265 for negative ids and 257/259 for positive ids, picked by whether
            // there is a target. variant then adds 0 or 1.
            this.cursorAnim = (short)((this.selectedUnit < 0?(hasTarget?261:265):(hasTarget?257:259)) + variant);
            this.markerFrame = 0;
         } else {
            this.markerFrame = -1;
            this.cursorAnim = -1;
         }

         this.shownSelectedId = this.selectedUnit;
      }

   }

   private void handleEndOfAction() {
      // The selection and arguments are saved before the action starts, so later changes to
      // selection do not affect it.
      if(this.angle < 0 && this.mode >= 0) {
         this.previousMode = this.mode;
         this.savedSelectedId = this.selectedUnit;
         this.savedCursor = this.actionArg;
         this.savedActionValue = this.iconIndex;
         if(GameData.gameLoop.menuReady) {
            this.angle = 271;
            this.facing = 0;
         }

         this.mode = -1;
      }

      // With sound off, the block above leaves angle at -1, so this block runs in the same
      // call. With sound on, it waits for effect 271 to end.
      if(this.angle < 0 && this.mode < 0) {
         GameData.gameLoop.stateCode = 0;
         this.currentAction = -1;
         this.handleAction(90, true);
         if(GameData.gameLoop.menuReady) {
            this.angle = 270;
            this.facing = 0;
         }

         this.attackQueued = true;
      }

   }

   private void handleCommand() {
      if(!GameData.dialogOpen || !this.handleTextEntry()) {
         if(GameData.dialogOpen && this.submitPending) {
            GameData.gameLoop.menuCode = 5;
            this.submitPending = false;
         }

         switch(GameData.gameLoop.menuCode) {
         case -1:
            if(!this.cursorMoved) {
               return;
            }
            break;
         case 0:
            if(GameData.gameLoop.runState == 0) {
               GameData.gameLoop.pendingFlag = true;
            } else if(GameData.gameLoop.runState == 3) {
               // toggles between 1 and 2
               GameData.gameLoop.speedFactor = (GameData.gameLoop.speedFactor - 1 ^ 1) + 1;
            }

            GameData.gameLoop.menuCode = -1;
            break;
         case 1:
         case 3:
         case 7:
         case 9:
            if(this.movingUnit == 0 && this.cursorMode < 0 && this.carriedUnit < 0) {
               if(GameData.gameLoop.runState == 0) {
                  if(GameData.gameLoop.pressCount == 7) {
                     // A pressCount of 7 marks a repeated press. The view centres on the group
                     // only if the same group key was used last.
                     if(this.clearCount == GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[78] + GameData.gameLoop.menuCode]) {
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
               if(GameData.listOffset > 0) {
                  this.beginGame();
                  GameData.rangeStart = 0;
                  GameData.listCursor = 0;
                  GameData.listOffset = 0;
                  GameData.chatCaret = 0;
                  // Sending chat blocks the next send for 2000 ms.
                  this.chatCooldownUntil = GameData.gameLoop.frameTime + 2000L;
               }

               GameData.dialogOpen = false;
               GameData.gameLoop.menuCode = -1;
               break;
            }

            if(GameData.gameLoop.runState == 0) {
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
            if(this.mode == -1) {
               GameData.gameLoop.stateCode = 0;
               this.currentAction = -1;
               this.actionArg = 0;
               this.menuPage = 0;
               this.menuItem = 0;
               this.handleAction(65, true);
               if(GameData.gameLoop.menuReady) {
                  this.angle = 270;
                  this.facing = 0;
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
            if(GameData.newsTypes[0] != 1) {
               GameData.dialogOpen = !GameData.dialogOpen;
               if(GameData.dialogOpen) {
                  int pos = GameData.rangeStart;

                  String text;
                  for(text = ""; pos < GameData.listOffset; ++pos) {
                     int ch = GameData.textBuffer[pos] & 255;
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
               if(GameData.listOffset > 0) {
                  this.beginGame();
                  GameData.rangeStart = 0;
                  GameData.listCursor = 0;
                  GameData.listOffset = 0;
                  GameData.chatCaret = 0;
                  this.chatCooldownUntil = GameData.gameLoop.frameTime + 2000L;
               }

               GameData.dialogOpen = false;
            } else {
               GameData.gameLoop.stateCode = 2;
               this.phase = 4;
            }

            GameData.gameLoop.menuCode = -1;
            break;
         default:
            break;
         }

         // Placement is rechecked only after cursor movement or a direction code. The flag is
         // cleared only on this path.
         if(this.cursorMode >= 0 && (this.cursorMoved || GameData.gameLoop.menuCode == 15 || GameData.gameLoop.menuCode == 17 || GameData.gameLoop.menuCode == 14 || GameData.gameLoop.menuCode == 18 || GameData.gameLoop.menuCode == 4 || GameData.gameLoop.menuCode == 6 || GameData.gameLoop.menuCode == 2 || GameData.gameLoop.menuCode == 8)) {
            this.checkPlacementArea();
            this.cursorMoved = false;
         }

      }
   }

   private void checkPlacementArea() {
      // Types 121 and up need only their single cell to be free.
      if(this.cursorMode >= 121) {
         this.placementValid = this.canMoveTo(this.cursorX, this.cursorY);
      } else {
         this.placementValid = false;
         byte width = GameData.gameLoop.textRows[18][this.cursorMode];
         byte height = GameData.gameLoop.textRows[19][this.cursorMode];
         if(this.cursorX + width <= GameData.engine.mapWidth && this.cursorY + height <= GameData.engine.mapHeight) {
            // the spot must lie within range of one of the side's own qualifying buildings
            for(int i = GameData.gameLoop.sideFlag * 50 + 1; i <= (GameData.gameLoop.sideFlag + 1) * 50 && !this.placementValid; ++i) {
               // (b + 1) & 255 > 1 leaves out the stored bytes 0 and -1 (255). The building must
               // also have flag bit 0 clear, and its kind value must be a multiple of 3.
               if((GameData.gameLoop.bufferBytes[i + 5454] + 1 & 255) > 1 && (GameData.gameLoop.bufferBytes[i + 6060] & 1) == 0 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + GameData.gameLoop.bufferBytes[i + 5656]] % 3 == 0) {
                  // Squared distance from the footprint centre, where width / 2 truncates (width 3
                  // adds 1). With a radius of 20 the limit is 400.
                  this.placementValid = (this.cursorX + width / 2 - GameData.gameLoop.bufferBytes[i + 5252]) * (this.cursorX + width / 2 - GameData.gameLoop.bufferBytes[i + 5252]) + (this.cursorY + height / 2 - GameData.gameLoop.bufferBytes[i + 5353]) * (this.cursorY + height / 2 - GameData.gameLoop.bufferBytes[i + 5353]) <= GameData.teamRanges[GameData.gameLoop.sideFlag] * GameData.teamRanges[GameData.gameLoop.sideFlag];
               }
            }
         }
      }

   }

   private void handleSelect() {
      if(this.cursorMode < 0 && this.movingUnit == 0) {
         this.updateCursor();
      } else if(this.movingUnit != 0) {
         // movingUnit holds the unit id negated, so -movingUnit is the positive index.
         GameData.gameLoop.bufferBytes[-this.movingUnit + 6161] = this.cursorX;
         GameData.gameLoop.bufferBytes[-this.movingUnit + 6262] = this.cursorY;
         // Move message: opcode 6, unit, x and y, making 4 bytes.
         GameData.saveBuffer[this.saveLength++] = 6;
         GameData.saveBuffer[this.saveLength++] = (byte)(-this.movingUnit);
         GameData.saveBuffer[this.saveLength++] = this.cursorX;
         GameData.saveBuffer[this.saveLength++] = this.cursorY;
         this.selectedUnit = this.movingUnit;
         this.movingUnit = 0;
         this.mode = 136;
         if(GameLoop.hasB01) {
            this.stateChanged = true;
         }

         if(GameData.gameLoop.menuReady) {
            this.angle = 270;
            this.facing = 0;
         }

         GameData.gameLoop.menuCode = -1;
      } else if(this.cursorMode >= 0) {
         // Types below 15 are allowed only while the side's count minus 7 is under 50. Types 15
         // and up skip this limit.
         if(GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][1] - 7 < 50 || this.cursorMode >= 15) {
            if(GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][4] >= GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[6] + this.buildVariant]) {
               if(this.canPlace(this.cursorX, this.cursorY, this.cursorMode)) {
                  GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][4] -= GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[6] + this.buildVariant];
                  // The shadow value tracks twice the cost, so it stays comparable with
                  // checksum().
                  this.baseCount -= GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[6] + this.buildVariant] << 1;
                  if((this.flags & 2) != 0 && this.attackSlot == -1 && this.baseCount != this.checksum()) {
                     this.saveCamera(9);
                  }

                  // Build message: opcode 4, type, variant, x and y, making 5 bytes.
                  GameData.saveBuffer[this.saveLength++] = 4;
                  GameData.saveBuffer[this.saveLength++] = this.cursorMode;
                  GameData.saveBuffer[this.saveLength++] = this.buildVariant;
                  GameData.saveBuffer[this.saveLength++] = this.cursorX;
                  GameData.saveBuffer[this.saveLength++] = this.cursorY;
                  if(this.cursorMode < 15) {
                     // queuedSupply always grows, but usedSupply grows only when the unit fits
                     // under the side's cap.
                     this.queuedSupply += GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[72] + this.cursorMode];
                     boolean fits;
                     if(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[72] + this.cursorMode] != 0 && GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][2] + this.usedSupply + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[72] + this.cursorMode] > GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][3]) {
                        fits = false;
                     } else {
                        fits = true;
                     }

                     if(fits) {
                        this.usedSupply += GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[72] + this.cursorMode];
                     }

                     for(int row = this.cursorY; row < this.cursorY + GameData.gameLoop.textRows[19][this.cursorMode]; ++row) {
                        for(int col = this.cursorX; col < this.cursorX + GameData.gameLoop.textRows[18][this.cursorMode]; ++col) {
                           // Every footprint cell holds the type. The top-left cell adds 50 if the
                           // unit fits, or 100 if it exceeds the cap.
                           GameData.placementCells[row][col] = (byte)(this.cursorMode + (col == this.cursorX && row == this.cursorY?(fits?50:100):0));
                        }
                     }

                     ++GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][1];
                  } else {
                     GameData.placementCells[this.cursorY][this.cursorX] = this.cursorMode >= 121?this.cursorMode:(byte)127;
                  }

                  this.phase = 4;
               }
            } else {
               // When there is not enough gold, cooldown 5 starts at 0.
               GameData.iconFrames[5] = 0;
            }
         }

         GameData.gameLoop.menuCode = -1;
      }

   }

   private void handleCancel() {
      if(this.inBattle) {
         if(GameData.messageShown) {
            GameData.messageShown = false;
         } else if(GameData.dialogOpen) {
            GameData.dialogOpen = false;
         } else if(this.movingUnit != 0) {
            this.selectedUnit = this.movingUnit;
            this.movingUnit = 0;
            this.mode = 136;
            if(GameLoop.hasB01) {
               this.stateChanged = true;
            }

            if(GameData.gameLoop.menuReady) {
               this.angle = 270;
               this.facing = 0;
            }
         } else if(this.cursorMode >= 0) {
            this.cursorMode = -1;
         } else if(this.carriedUnit >= 0 || GameData.gameLoop.tableA[0][50] > 0) {
            this.carriedUnit = -1;
            this.clearTableEntry(0);
         }
      } else {
         GameData.gameLoop.stateCode = 0;
         this.currentAction = -1;
         this.handleAction(38, true);
         if(GameData.gameLoop.menuReady) {
            this.angle = 270;
            this.facing = 0;
         }
      }

   }

   private void scrollLeft() {
      // In net mode 0 the view only follows the cursor near the edge. In other modes it moves on
      // every step.
      if((GameData.gameLoop.runState == 0 || GameData.engine.originX > 0) && this.cursorX > 0) {
         --this.cursorX;
         if(this.cursorX < GameData.engine.originX + 1 && GameData.engine.originX > 0 || GameData.gameLoop.runState != 0) {
            --GameData.engine.originX;

            // Shifts the 19 view columns by one. The freed column is set to -1, and units pushed
            // past column 18 are dropped from the list.
            for(int col = 18; col > 0; --col) {
               for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
                  GameData.gameLoop.dataRows[row][col] = GameData.gameLoop.dataRows[row][col - 1];
               }
            }

            for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
               GameData.gameLoop.dataRows[row][0] = -1;
            }

            for(int i = 0; i < 50; ++i) {
               if(GameData.gameLoop.tableBytes[1][i] != -1) {
                  ++GameData.gameLoop.tableBytes[2][i];
                  if(GameData.gameLoop.tableBytes[2][i] >= 19) {
                     GameData.gameLoop.tableBytes[6][i] = GameData.gameLoop.tableBytes[1][i] = -1;
                  }
               }
            }

            // A phase of -1 becomes a direction code (0 left, 1 right, 2 up). Any pending
            // mode becomes a full redraw (4).
            this.phase = this.phase == -1?(byte)0:(byte)4;
         }
      }

   }

   private void scrollRight() {
      // The right limit includes the build footprint width. The visible view is 16 columns wide.
      if((GameData.gameLoop.runState == 0 || GameData.engine.originX + 16 < GameData.engine.mapWidth) && this.cursorX + (this.cursorMode >= 0?GameData.gameLoop.textRows[18][this.cursorMode] - 1:0) < GameData.engine.mapWidth - 1) {
         ++this.cursorX;
         if(this.cursorX + (this.cursorMode >= 0?GameData.gameLoop.textRows[18][this.cursorMode] - 1:0) >= GameData.engine.originX + 16 - 1 && GameData.engine.originX + 16 < GameData.engine.mapWidth || GameData.gameLoop.runState != 0) {
            ++GameData.engine.originX;

            for(int col = 0; col < 18; ++col) {
               for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
                  GameData.gameLoop.dataRows[row][col] = GameData.gameLoop.dataRows[row][col + 1];
               }
            }

            for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
               GameData.gameLoop.dataRows[row][18] = -1;
            }

            for(int i = 0; i < 50; ++i) {
               if(GameData.gameLoop.tableBytes[1][i] != -1) {
                  --GameData.gameLoop.tableBytes[2][i];
                  // Units shifted left of column 0 are dropped from the list.
                  if(GameData.gameLoop.tableBytes[2][i] < 0) {
                     GameData.gameLoop.tableBytes[6][i] = GameData.gameLoop.tableBytes[1][i] = -1;
                  }
               }
            }

            this.phase = this.phase == -1?(byte)1:(byte)4;
         }
      }

   }

   private void scrollUp() {
      if((GameData.gameLoop.runState == 0 || GameData.engine.originY > 0) && this.cursorY > 0) {
         --this.cursorY;
         // Keeps the cursor at least 3 rows below the top of the view while the view can still
         // move up.
         if(this.cursorY < GameData.engine.originY + 3 && GameData.engine.originY > 0 || GameData.gameLoop.runState != 0) {
            --GameData.engine.originY;

            for(int col = 0; col < 19; ++col) {
               for(int row = GameLoop.pageRows + 2 - 1; row > 0; --row) {
                  GameData.gameLoop.dataRows[row][col] = GameData.gameLoop.dataRows[row - 1][col];
               }
            }

            for(int col = 0; col < 19; ++col) {
               GameData.gameLoop.dataRows[0][col] = -1;
            }

            for(int i = 0; i < 50; ++i) {
               if(GameData.gameLoop.tableBytes[1][i] != -1) {
                  ++GameData.gameLoop.tableBytes[3][i];
                  // Units pushed past the last buffered row (pageRows + 1) are dropped from the
                  // list.
                  if(GameData.gameLoop.tableBytes[3][i] >= GameLoop.pageRows + 2) {
                     GameData.gameLoop.tableBytes[6][i] = GameData.gameLoop.tableBytes[1][i] = -1;
                  }
               }
            }

            this.phase = this.phase == -1?(byte)2:(byte)4;
         }
      }

   }



	// Moves the cursor one row down and scrolls the view along when it reaches the bottom edge.
	private void scrollDown() {
		// The cursor may move down only while its bottom row (cursorY plus the height of the
		// cursor object minus one) stays above the last map row. When freeScroll is 0 the view's
		// scroll position does not limit the cursor.
		if ((GameData.gameLoop.runState == 0 || GameData.engine.originY + GameData.engine.viewRows < GameData.engine.mapHeight)
				&& cursorY + (cursorMode >= 0 ? GameData.gameLoop.textRows[19][cursorMode] - 1 : 0) < GameData.engine.mapHeight - 1) {
			cursorY++;
			// Scrolls when the cursor's bottom row comes within two rows of the bottom of the view
			// and the map has rows left below, or always when freeScroll is nonzero.
			if (cursorY + (cursorMode >= 0 ? GameData.gameLoop.textRows[19][cursorMode] - 1 : 0) >= GameData.engine.originY
					+ GameData.engine.viewRows - 2 && GameData.engine.originY + GameData.engine.viewRows < GameData.engine.mapHeight
					|| GameData.gameLoop.runState != 0) {
				GameData.engine.originY++;
				// Shifts the 19-column row cache up by one so that each cached row stays matched
				// to its screen row after topRow grows. Row pageRows+1 is the last slot, and it
				// receives the new row.
				for (int i = 0; i < 19; i++) {
					for (int j = 0; j < GameLoop.pageRows + 2 - 1; j++) {
						GameData.gameLoop.dataRows[j][i] = GameData.gameLoop.dataRows[j + 1][i];
					}
				}
				// Marks the newly exposed bottom row as not cached (-1) so that it is rebuilt.
				for (int i = 0; i < 19; i++) {
					GameData.gameLoop.dataRows[GameLoop.pageRows + 2 - 1][i] = -1;
				}
				// Effects are stored with screen-relative rows, so each live one moves up one row.
				// An effect that leaves the top edge (row below 0) is freed by setting slots 1 and
				// 6 to -1.
				for (int k = 0; k < 50; k++) {
					if (GameData.gameLoop.tableBytes[1][k] == -1) {
						continue;
					}
					GameData.gameLoop.tableBytes[3][k]--;
					if (GameData.gameLoop.tableBytes[3][k] < 0) {
						byte[] arr = GameData.gameLoop.tableBytes[1];
						GameData.gameLoop.tableBytes[6][k] = -1;
						arr[k] = -1;
					}
				}
				// The value -1 becomes 3, and any other state becomes 4. This records that a
				// scroll happened in this frame.
				phase = phase == -1 ? (byte) 3 : (byte) 4;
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
		} else if (GameData.gameLoop.pendingCount == 4) {
			counter = 2;
		} else if (GameData.gameLoop.pendingCount == 8) {
			counter = 5;
		}
	}

	private void handleMenuCommand() {
		// Ignores key-repeat levels 1 and 2 so that one press is not handled again while the key
		// is still held.
		if (GameData.gameLoop.pendingCount >= 1 && GameData.gameLoop.pendingCount <= 2) {
			return;
		}
		switch (GameData.gameLoop.menuCode) {
			case 0:
				if (mode == 136 || mode == 137 || mode == 138) {
					beginTargeting();
				}
				GameData.gameLoop.menuCode = -1;
				break;

			// In mode 136, case 1 confirms the current unit and leaves the mode. Modes other than
			// 151 only clear the command. Mode 151 falls through to the list-pick code below.
			case 1:
				if (mode == 136) {
					selectedUnit = selectedUnit;
					GameData.gameLoop.menuCode = -1;
					if (GameData.gameLoop.menuReady) {
						angle = 271;
						facing = 0;
					}
					mode = -1;
					break;
				}
				if (mode != 151) {
					GameData.gameLoop.menuCode = -1;
					break;
				}
				// falls through

			case 3:
				// Modes 136 to 138 open confirmation prompt 73 and save the mode so it can be
				// restored. The method returns at once so the list pick below does not run.
				if (mode == 136 || mode == 137 || mode == 138) {
					deployed = true;
					currentAction = -1;
					previousMode = mode;
					mode = 141;
					iconIndex = 73;
					savedCursor = -1;
					hasExtra = true;
					attackQueued = true;
					GameData.gameLoop.menuCode = -1;
					return;
				}
				// falls through

			case 7:
			case 9:
				// Table 78 maps the command to a 1-based list position. The pick is taken only
				// when that position exists in the list.
				if (mode == 151 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[78] + GameData.gameLoop.menuCode] <= itemCount) {
					actionArg = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[78] + GameData.gameLoop.menuCode] - 1;
					markReachableTiles();
					mode = -1;
				}
				GameData.gameLoop.menuCode = -1;
				break;

			case 2:
			case 14:
				// Cases 2 and 8 both scroll the list and, in mode 136, change the slider. The
				// slider is clamped to the range 0 to 50.
				if (!GameData.textBox.atTop) {
					GameData.textBox.scrollOffset--;
				}
				if (mode == 136 && GameData.sliderValues[actionArg] < 50) {
					computeStep();
					GameData.sliderValues[actionArg] = (byte) BattleEngine.clamp(GameData.sliderValues[actionArg] + counter, 0, 50);
				}
				GameData.iconFrames[12] = 0;
				break;

			case 4:
			case 15:
				if (GameLoop.hasB01) {
					stateChanged = true;
				}
				if (mode == 138) {
					// In mode 138 the entry moves only for a unit whose slot 6868 value is
					// negative, and only when buildSlotEntries finds a valid neighbour (a value of
					// 0 or more).
					if (GameData.gameLoop.bufferBytes[6868 - selectedUnit] < 0 && buildSlotEntries(actionArg, -1) >= 0) {
						actionArg = buildSlotEntries(actionArg, -1);
						attackQueued = true;
					}
				} else if (!hasExtra && mode != 141 && actionArg > 0) {
					actionArg--;
				}
				GameData.iconFrames[10] = 0;
				break;

			case 5:
			case 16:
				// While a confirmation is open, the select key does nothing. Otherwise it tries to
				// select, then to attack, and ends the action only when both fail.
				if (!hasExtra) {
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
					GameData.gameLoop.menuCode = -1;
				}
				break;

			case 6:
			case 17:
				if (GameLoop.hasB01) {
					stateChanged = true;
				}
				if (mode == 138) {
					if (GameData.gameLoop.bufferBytes[6868 - selectedUnit] < 0 && buildSlotEntries(actionArg, 1) >= 0) {
						actionArg = buildSlotEntries(actionArg, 1);
						attackQueued = true;
					}
				} else if (!hasExtra && mode != 141 && actionArg < itemCount - 1) {
					actionArg++;
				}
				GameData.iconFrames[11] = 0;
				break;

			case 8:
			case 18:
				if (!GameData.textBox.atEnd) {
					GameData.textBox.scrollOffset++;
				}
				if (mode == 136 && GameData.sliderValues[actionArg] > 0) {
					computeStep();
					GameData.sliderValues[actionArg] = (byte) BattleEngine.clamp(GameData.sliderValues[actionArg] - counter, 0, 50);
				}
				GameData.iconFrames[13] = 0;
				break;

			case 10:
			case 13:
				endAction();
				GameData.gameLoop.menuCode = -1;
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
				GameData.gameLoop.menuCode = -1;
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
		int unit = -GameData.gameLoop.cellShorts[y][x] >= 1 && -GameData.gameLoop.cellShorts[y][x] <= 100
				|| GameData.placementCells[y][x] >= 0 && GameData.placementCells[y][x] < 121 ? 1 : 0;
		int structure = GameData.gameLoop.cellShorts[y][x] >= 1001 && GameData.gameLoop.cellShorts[y][x] <= 1200
				|| GameData.placementCells[y][x] == 127 ? 1 : 0;
		int npc = GameData.gameLoop.cellShorts[y][x] >= 128 ? 1 : 0;
		int object = GameData.gameLoop.cellShorts[y][x] >= 121 && GameData.gameLoop.cellShorts[y][x] <= 123
				|| GameData.placementCells[y][x] >= 121 && GameData.placementCells[y][x] <= 123 ? 1 : 0;
		int spriteId;
		if (unit != 0) {
			if (GameData.placementCells[y][x] >= 0) {
				spriteId = GameData.placementCells[y][x] % 50;
			} else {
				spriteId = GameData.gameLoop.bufferBytes[5656 - GameData.gameLoop.cellShorts[y][x]];
			}
		} else if (structure != 0) {
			// Structure codes are split into blocks of 100. Within a block, offsets 0 to 49 give
			// sprite 15 and offsets 50 to 99 give sprite 16. Example: code 1060 gives 59 / 50 + 15
			// = 16.
			spriteId = (GameData.gameLoop.cellShorts[y][x] - 1001) % 100 / 50 + 15;
		} else if (npc != 0 && GameData.gameLoop.cellShorts[y][x] - 128 >= GameData.decorLimits[14]) {
			spriteId = GameData.decorSprites[GameData.gameLoop.cellShorts[y][x] - 128];
		} else {
			spriteId = -1;
		}
		// Bit x & 31 of word x >> 5 is the visibility bit for column x. A value of 0 means the
		// cell is hidden in this pass.
		int tile = step == 1
				&& (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][x >> 5][y] >> (x & 0x1F) & 1) == 0 ? 1 : 0;
		// A cell outside the view by more than one cell is still drawn if its sprite, which
		// extends right and down, reaches into the view.
		if (x < GameData.engine.originX - 1 || y < GameData.engine.originY - 1
				|| y >= GameData.engine.originY + GameData.engine.viewRows + 1) {
			if (spriteId < 0 || x < GameData.engine.originX - GameData.gameLoop.textRows[18][spriteId]
					|| y <= GameData.engine.originY - GameData.gameLoop.textRows[19][spriteId]) {
				return;
			}
		}
		if (tile != 0) {
			if (spriteId < 0 || structure != 0) {
				return;
			}
			// A hidden object is skipped only when every cell it covers is hidden. The scan stops
			// at the first visible cell.
			for (int tx = 0; tx < GameData.gameLoop.textRows[18][spriteId] && tile != 0; tx++) {
				for (int ty = y > 0 ? -step : 0; ty < GameData.gameLoop.textRows[19][spriteId] && tile != 0; ty++) {
					tile = (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][x + tx >> 5][y + ty] >> (x + tx & 0x1F)
							& 1) == 0 ? 1 : 0;
				}
			}
			if (tile != 0) {
				return;
			}
		}
		if (object != 0) {
			if (GameData.gameLoop.sideFlag == 1) {
				if (GameData.placementCells[y][x] >= 0) {
					spriteId = (short) GameData.placementCells[y][x];
				} else {
					spriteId = GameData.gameLoop.cellShorts[y][x];
				}
				spriteId += 1437;
				// Object sprites are placed at 1437 plus (code - 121), which covers 1437 to 1439
				// for codes 121 to 123. Cells are 30 by 20 pixels.
				drawSpriteGroup(spriteId - 121, (x - GameData.engine.originX) * 30, (y - GameData.engine.originY) * 20);
			}
		} else if (unit != 0) {
			if ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][x >> 5][y] >> (x & 0x1F) & 1) != 0
					&& GameData.placementCells[y][x] < 0) {
				// Flag bit 2 of slot 6060 marks a unit as already drawn in this frame. This stops
				// a unit that covers several cells from being drawn more than once.
				if ((GameData.gameLoop.bufferBytes[6060 - GameData.gameLoop.cellShorts[y][x]] & 2) == 0
						&& (GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] != x
								|| GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] != y
								|| step != 0)) {
					layer = 0;
					drawBattleSprites(spriteId,
							(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originX) * 30 - originX,
							(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originY) * 20 - originY, 0,
							-GameData.gameLoop.cellShorts[y][x]);
					layer = (byte) step;
				}
				GameData.gameLoop.bufferBytes[6060 - GameData.gameLoop.cellShorts[y][x]] |= 2;
			}
			// A unit's full body and overlays are drawn only from its anchor cell (slots 6363 and
			// 6464), and only once it has been marked as drawn. Placement previews of 50 and up
			// are drawn directly.
			if (GameData.placementCells[y][x] < 50
					&& (GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] != x
							|| GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] != y
							|| (GameData.gameLoop.bufferBytes[6060 - GameData.gameLoop.cellShorts[y][x]] & 2) == 0)) {
				return;
			}
			drawUnit(x, y, step, spriteId);
		} else if (structure != 0) {
			drawBattleSprites(
					GameData.placementCells[y][x] >= 0
							? GameData.rangeLimits[GameData.gameLoop.sideFlag]
							: GameData.rangeLimits[GameData.gameLoop.cellShorts[y][x] / 1101]
									+ (GameData.gameLoop.cellShorts[y][x] - 1001) % 100 / 20,
					(x - GameData.engine.originX) * 30, (y - GameData.engine.originY) * 20, step, 0);
		} else if (npc != 0) {
			if (GameData.gameLoop.cellShorts[y][x] - 128 < GameData.decorLimits[14]) {
				if (step == 1) {
					drawSpriteGroup(GameData.decorSprites[GameData.gameLoop.cellShorts[y][x] - 128], (x - GameData.engine.originX) * 30,
							(y - GameData.engine.originY) * 20);
				}
			} else {
				drawBattleSprites(GameData.decorSprites[GameData.gameLoop.cellShorts[y][x] - 128], (x - GameData.engine.originX) * 30,
						(y - GameData.engine.originY) * 20, step, 0);
			}
		}
	}

	private void drawUnit(int x, int y, int step, int spriteId) {
		drawBattleSprites(spriteId, (x - GameData.engine.originX) * 30, (y - GameData.engine.originY) * 20, step,
				GameData.placementCells[y][x] >= 0 ? 0 : -GameData.gameLoop.cellShorts[y][x]);
		int team;
		if (GameData.placementCells[y][x] >= 0) {
			team = GameData.gameLoop.sideFlag;
		} else {
			// Unit ids 1 to 50 belong to team 0, ids 51 to 100 to team 1, and so on.
			team = (-GameData.gameLoop.cellShorts[y][x] - 1) / 50;
		}
		if (step == 1 && (GameData.placementCells[y][x] >= 0
				|| (GameData.gameLoop.bufferBytes[5454 - GameData.gameLoop.cellShorts[y][x]] + 1 & 0xff) > 1)) {
			int segment = 0;
			// Bar length in pixels: 30 plus 10 for each 35 that the table value is above 100.
			// Example: a value of 170 gives 170 - 100 = 70, then 70 / 35 = 2, so 2 * 10 + 30 = 50.
			int barLength = ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + spriteId] & 0xff) - 100) / 35 * 10 + 30;
			int pieceWidth = GameData.gameLoop.textRows[3][1479] & 0xff;
			if (GameData.placementCells[y][x] >= 0 || selectedUnit == GameData.gameLoop.cellShorts[y][x] && team == GameData.gameLoop.sideFlag
					|| (GameData.gameLoop.bufferBytes[6060 - GameData.gameLoop.cellShorts[y][x]] & 1) != 0) {
				int scale = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + spriteId] & 0xff;
				if (GameData.placementCells[y][x] >= 0 || (GameData.gameLoop.bufferBytes[6060 - GameData.gameLoop.cellShorts[y][x]] & 1) != 0) {
					// Divides the base value by the team's bonus percentage, then by the upgrade
					// factor (20 + level) / 20. The upgrade counts only once the team reaches the
					// required level.
					scale = scale * 100 / (GameData.playerBonuses[team][3] * GameData.upgradeRates[2] / 100 + 100) * 20
							/ (20
									+ (GameData.playerLevels[team] >= GameData.gameLoop.turnCount ? GameData.playerUpgrades[team][13] : 0));
				}
				drawSpriteGroup(((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + spriteId] & 0xff) - 100) / 35 + 1863,
						(x - GameData.engine.originX) * 30 + GameData.gameLoop.textRows[18][spriteId] * 15 - 90,
						(y - GameData.engine.originY) * 20 - 60);
				barSprite = GameData.placementCells[y][x] < 0 && (GameData.gameLoop.bufferBytes[6060 - GameData.gameLoop.cellShorts[y][x]] & 1) == 0
						? 1479 - ((GameData.gameLoop.bufferBytes[5454 - GameData.gameLoop.cellShorts[y][x]] & 0xff) - 1) * 3 / scale
						: 1481;
				int filled = (GameData.placementCells[y][x] >= 0
						? (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + spriteId] & 0xff) / 10
						: GameData.gameLoop.bufferBytes[5454 - GameData.gameLoop.cellShorts[y][x]] & 0xff) * barLength / scale;
				barWidth = pieceWidth;
				// The bar is drawn from pieces pieceWidth wide, followed by a final partial piece
				// of filled % pieceWidth.
				for (segment = 0; segment < filled / pieceWidth; segment++) {
					drawScaledFrame(barSprite, barX + barWidth * segment, barY);
				}
				barWidth = filled % pieceWidth;
				drawScaledFrame(barSprite, segment * pieceWidth + barX, barY);
			}
			if (GameData.placementCells[y][x] < 0 && GameData.gameLoop.bufferBytes[7171 - GameData.gameLoop.cellShorts[y][x]] == 0
					|| GameData.placementCells[y][x] >= 100) {
				int centerX = (x - GameData.engine.originX) * 30 + (GameData.gameLoop.textRows[18][spriteId] - 1) * 15;
				int centerY = (y - GameData.engine.originY) * 20 + (GameData.gameLoop.textRows[19][spriteId] - 1) * 10;
				drawObject(269, centerX, centerY, frameCounter + x + y, -1);
			}
			if (GameData.placementCells[y][x] < 0) {
				int amount = -1;
				if (GameData.gameLoop.bufferBytes[6868 - GameData.gameLoop.cellShorts[y][x]] >= 0 && team == GameData.gameLoop.sideFlag
						&& (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + spriteId] % 3 > 0 || spriteId == 4
								|| spriteId == 12)) {
					byte productType = spriteId == 4 || spriteId == 12 ? 0
							: GameData.engine.unitTypes[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106]
									+ spriteId] * 2 + 107]
									+ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106]
											+ spriteId] * 2 + 108]
											+ GameData.buildingLevels[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + spriteId]]]
									+ GameData.gameLoop.bufferBytes[6868 - GameData.gameLoop.cellShorts[y][x]]]];
					drawSpriteGroup(((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + spriteId] & 0xff) - 100) / 35 + 1863,
							(x - GameData.engine.originX) * 30 + GameData.gameLoop.textRows[18][spriteId] * 15 - 90,
							(y - GameData.engine.originY) * 20 - 60 + 5);
					int progress = GameData.gameLoop.bufferBytes[6565 - GameData.gameLoop.cellShorts[y][x]] * barLength;
					int duration;
					if (spriteId == 4 || spriteId == 12) {
						int total = GameData.gameLoop.bufferBytes[6767 - GameData.gameLoop.cellShorts[y][x]] * 20;
						duration = total
								/ (20 + (GameData.playerLevels[GameData.gameLoop.sideFlag] >= GameData.gameLoop.turnCount
										? GameData.playerUpgrades[GameData.gameLoop.sideFlag][12]
										: 0));
					} else {
						int total = GameData.gameLoop.mapData[productType + GameData.gameLoop.mapOffsets[53]]
								* GameData.engine.trainTimeFactor[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + spriteId]] / 10 * 20;
						duration = total
								/ (20 + (GameData.playerLevels[GameData.gameLoop.sideFlag] >= GameData.gameLoop.turnCount
										? GameData.playerUpgrades[GameData.gameLoop.sideFlag][(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106]
												+ spriteId] % 3 + 10) - 1]
										: 0));
					}
					// Production progress scaled to the bar length, shown as the same
					// piece-by-piece bar using sprite 1480. duration is reduced by the relevant
					// upgrade in the same (20 + level) way.
					int done = duration > 0 ? progress / duration : barLength;
					barWidth = pieceWidth;
					int part;
					for (part = 0; part < done / pieceWidth; part++) {
						drawScaledFrame(1480, barX + barWidth * part, barY);
					}
					barWidth = done % pieceWidth;
					drawScaledFrame(1480, part * pieceWidth + barX, barY);
					if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + spriteId] % 3 > 0) {
						amount = 0;
						// Adds up the queue counts of the slots that follow this unit's first slot
						// and still belong to it, up to slot limit 60.
						for (int slot = GameData.gameLoop.bufferBytes[6767 - GameData.gameLoop.cellShorts[y][x]]; slot < 60
								&& GameData.engine.queueOwner[slot] == -GameData.gameLoop.cellShorts[y][x]; slot++) {
							amount += GameData.engine.queueCount[slot];
						}
					}
				}
				if ((GameData.gameLoop.bufferBytes[6060 - GameData.gameLoop.cellShorts[y][x]] & 4) == 0) {
					boolean inSquad = false;
					for (int index = 0; index < GameData.extraGroup.length; index++) {
						if (GameData.extraGroup[index] == -GameData.gameLoop.cellShorts[y][x]) {
							inSquad = true;
							break;
						}
					}
					int index;
					if (inSquad) {
						drawSpriteGroup(1870, (x - GameData.engine.originX) * 30 + GameData.gameLoop.textRows[18][spriteId] * 15 - 90
								- barLength / 2, (y - GameData.engine.originY) * 20 - 60 + 5);
						// An amount of -1 means no production count was found, so the frame is
						// drawn here instead.
						if (amount < 0) {
							drawSpriteGroup(((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + spriteId] & 0xff) - 100) / 35 + 1863,
									(x - GameData.engine.originX) * 30 + GameData.gameLoop.textRows[18][spriteId] * 15 - 90,
									(y - GameData.engine.originY) * 20 - 60 + 5);
						}
						amount = 0;
						for (index = 0; index < GameData.extraGroup.length; index++) {
							if (GameData.extraGroup[index] == -GameData.gameLoop.cellShorts[y][x]) {
								amount += GameData.extraValue[index];
							}
						}
					}
					if (amount >= 0) {
						ScrollableText.addText(
								(x - GameData.engine.originX) * 30 + GameData.gameLoop.textRows[18][spriteId] * 15 + barLength / 2 + 4,
								(y - GameData.engine.originY) * 20 - 5, 0, amount + "", 2);
						GameData.textBox.drawAll(GameData.gameLoop.panels[layer]);
					}
				} else {
					drawSpriteGroup(1882,
							(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originX) * 30
									+ (GameData.gameLoop.textRows[18][spriteId] - 1) * 15 - 90,
							(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originY) * 20
									+ (GameData.gameLoop.textRows[19][spriteId] - 1) * 10 - 60);
				}
				// Draws the four corner markers of the selected unit at its anchor and far
				// corners. An animated object is used when markerFrame is 0 or more, and a static
				// group otherwise.
				if (selectedUnit == GameData.gameLoop.cellShorts[y][x] && cursorAnim >= 0) {
					if (markerFrame >= 0) {
						drawObject(cursorAnim,
								(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originX) * 30,
								(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originY) * 20, markerFrame, -1);
						drawObject(cursorAnim + 1,
								(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] + GameData.gameLoop.textRows[18][spriteId] - 1
										- GameData.engine.originX) * 30,
								(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originY) * 20, markerFrame, -1);
						drawObject(cursorAnim + 2,
								(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originX) * 30,
								(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] + GameData.gameLoop.textRows[19][spriteId] - 1
										- GameData.engine.originY) * 20,
								markerFrame, -1);
						drawObject(cursorAnim + 3,
								(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] + GameData.gameLoop.textRows[18][spriteId] - 1
										- GameData.engine.originX) * 30,
								(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] + GameData.gameLoop.textRows[19][spriteId] - 1
										- GameData.engine.originY) * 20,
								markerFrame, -1);
					} else {
						drawSpriteGroup(cursorAnim,
								(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originX) * 30,
								(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originY) * 20);
						drawSpriteGroup(cursorAnim + 1,
								(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] + GameData.gameLoop.textRows[18][spriteId] - 1
										- GameData.engine.originX) * 30,
								(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originY) * 20);
						drawSpriteGroup(cursorAnim + 2,
								(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] - GameData.engine.originX) * 30,
								(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] + GameData.gameLoop.textRows[19][spriteId] - 1
										- GameData.engine.originY) * 20);
						drawSpriteGroup(cursorAnim + 3,
								(GameData.gameLoop.bufferBytes[6363 - GameData.gameLoop.cellShorts[y][x]] + GameData.gameLoop.textRows[18][spriteId] - 1
										- GameData.engine.originX) * 30,
								(GameData.gameLoop.bufferBytes[6464 - GameData.gameLoop.cellShorts[y][x]] + GameData.gameLoop.textRows[19][spriteId] - 1
										- GameData.engine.originY) * 20);
					}
				}
			}
		}
	}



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
                        ScrollableText.addText(anchorX, anchorY, 0, "" + (int) GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][0], -1);
                        break;
                }
                break;
            case 1:
                switch (state) {
                    case 0:
                        // The marker shows only while the count plus queuedSupply exceeds the limit
                        // in stat 3.
                        if (GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][2] + queuedSupply > GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][3]) {
                            drawSpriteGroup(slot, anchorX, anchorY);
                        }
                        break;
                    case 1:
                        if (GameData.iconFrames[8] >= 0) {
                            drawObject(slot, anchorX, anchorY, GameData.iconFrames[8], -1);
                        }
                        break;
                    default:
                        ScrollableText.addText(anchorX, anchorY, 0, GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][2] + queuedSupply + "/" + (int) GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][3], -1);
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
                        ScrollableText.addText(anchorX, anchorY, 0, "" + (int) GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][4], GameData.iconFrames[5] >= 0 && GameData.iconFrames[5] <= 1 ? 0 : -1);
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
                        if (GameData.gameLoop.minimapShown) {
                            // Window origin is the view's left column + 8 and middle row, minus
                            // the half-size stored in state 0, so this case needs state 0 to run
                            // first for the same slot.
                            int startmapX = GameData.engine.originX + 8 - this.anchorX;
                            int startmapY = GameData.engine.originY + GameData.engine.viewRows / 2 - this.anchorY;
                            drawFrame(GameData.gameLoop.panels[layer], originX + 15, originY + 10, anchorX, anchorY);
                            // The loops cover twice the stored half-size in each axis; rows and
                            // columns outside the map are skipped, so a window near the edge draws
                            // partly empty.
                            for (int i = 0; i < this.anchorY * 2; i++) {
                                if (startmapY + i >= 0 && startmapY + i < GameData.engine.mapHeight) {
                                    for (int i2 = 0; i2 < this.anchorX * 2; i2++) {
                                        if (startmapX + i2 >= 0 && startmapX + i2 < GameData.engine.mapWidth) {
                                            // one visibility bit per cell, 32 columns packed into each int
                                            if ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][startmapX + i2 >> 5][startmapY + i] >> (startmapX + i2 & 31) & 1) != 0) {
                                                int i3 = GameData.gameLoop.cellShorts[startmapY + i][startmapX + i2];
                                                if (i3 >= 1 && i3 <= 100) {
                                                    if ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][startmapX + i2 >> 5][startmapY + i] >> (startmapX + i2 & 31) & 1) != 0) {
                                                        int j = i3 + 2323;
                                                        // Visible enemy-held cell: the sprite group comes
                                                        // from the unit's record, offset by four groups for
                                                        // ids 51..100, so ids 1..50 and 51..100 draw from
                                                        // two separate sets of four.
                                                        drawSpriteGroup(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[68] + GameData.gameLoop.bufferBytes[j]] + 2148 + (i3 - 1) / 50 * 4, i2 - 90, i - 60);
                                                        // The frame index is drawn only if it lies within
                                                        // frame range 290 (end minus start), so a stale or
                                                        // negative value skips the overlay rather than
                                                        // indexing past the sprite's frames.
                                                        if (GameData.gameLoop.bufferBytes[i3 + 5151] >= 0 && GameData.gameLoop.bufferBytes[i3 + 5151] <= GameData.gameLoop.textOffsets[6][290] - GameData.gameLoop.textOffsets[5][290]) {
                                                            drawObject(290, i2, i, GameData.gameLoop.bufferBytes[i3 + 5151], -1);
                                                        }
                                                    }
                                                } else if (-i3 >= 1 && -i3 <= 100 && (GameData.gameLoop.bufferBytes[-i3 + 6060] >> 1 & 1) != 0 && GameData.gameLoop.bufferBytes[-i3 + 5252] == startmapX + i2 && GameData.gameLoop.bufferBytes[-i3 + 5353] == startmapY + i) {
                                                    drawSpriteGroup((-i3 - 1) / 50 * 4 + 2148, i2 - 90, i - 60);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Clip is reset to a 1000x1000 area so later drawing is not cut to the
                            // minimap rectangle.
                            drawFrame(GameData.gameLoop.panels[layer], 0, 0, 1000, 1000);
                        }
                        break;
                }
                break;
            case 4:
                if(GameData.gameLoop.minimapShown){
                    drawSpriteGroup(slot, anchorX, anchorY);
                }
                else{
                    // Map cells are redrawn at most once every 10 ticks; the cached image is
                    // blitted each call.
                    if(GameData.gameLoop.turnCount - lastTick >= 10){
                    drawMapCells(slot + 1);
                    }
                    GameData.gameLoop.panels[layer].drawImage(GameData.gameLoop.textures[2], 1 * (originX + 15), 1 * (originY + 10), 0);
                }
                break;
            case 5:
                drawSpriteGroup((GameData.gameLoop.firstSide ? 0 : 1) + slot, anchorX, anchorY);
                break;
            case 6:
                if(GameData.activeIndex >= 0 ){
                if (loadedSprite != null) {
                    switch (state) {
                        case 0:
                            dragStart = anchorX;
                            break;
                        case 1:
                            drawSpriteGroup(slot, anchorX, anchorY);
                            break;
                        case 2:
                            // The bar's width shrinks linearly as the item's effect runs: the full
                            // length at turnStartTick, zero at the player's end tick. If the end
                            // tick is not after the start, no shrink is applied, which also keeps
                            // it from dividing by zero.
                            barWidth = dragStart - anchorX - (GameData.playerLevels[GameData.gameLoop.sideFlag] <= GameData.turnStartTick ? 0 : (dragStart - anchorX) * (GameData.gameLoop.turnCount - GameData.turnStartTick) / (GameData.playerLevels[GameData.gameLoop.sideFlag] - GameData.turnStartTick));
                            drawScaledFrame(slot, anchorX, anchorY);
                            break;
                        case 3:
                            tryPaintFrame(GameData.gameLoop.panels[layer], loadedSprite, 0, 0, loadedSprite.getWidth() / 1, loadedSprite.getHeight() / 1, anchorX + 15 + originX - GameData.gameLoop.touchZone, anchorY + 10 + originY - GameData.gameLoop.touchCount, 0);
                            break;
                    }
                }
            }
                break;
            case 7:
                // The countdown blinks (hidden 3 of every 6 frames) in its last 5 seconds;
                // settings[4][0] is the turn length in seconds.
                if ((GameData.gameLoop.runState == 0 || GameData.gameLoop.runState == 3) && !(GameData.gameLoop.runState == 0 && GameData.gameLoop.lastTick + GameData.gameAttributes[4][0] * 1000 - GameData.gameLoop.frameEnd < 5000 && frameTick % 6 >= 3)) {
                    // In state 0 the time left is shown in seconds from wall-clock ms; in state 3
                    // it comes from ticks at 8 per second. Single digits get a leading zero.
                    long l = GameData.gameLoop.runState == 0 ? (GameData.gameLoop.lastTick + GameData.gameAttributes[4][0] * 1000 - GameData.gameLoop.frameEnd) / 1000 : ((GameData.progress[0] + 1) * GameData.gameAttributes[5][0] * 8 - GameData.gameLoop.turnCount) / 8;
                    ScrollableText.addText(anchorX, anchorY, 1, (l < 10 ? "0" : "") + l, GameData.gameLoop.runState == 0 ? 0 : -1);
                }
                break;
            case 8:
                if (GameData.gameLoop.runState != 0 && GameData.gameLoop.runState != 3) {
                    drawObject(slot, anchorX, anchorY, frameTick, -1);
                }
                break;
            case 9:
                if (GameData.gameLoop.runState == 0 && GameData.gameLoop.lastTick + GameData.gameAttributes[4][0] * 1000 - GameData.gameLoop.frameEnd < 5000) {
                    drawObject(slot, anchorX, anchorY, frameTick, -1);
                }
                break;
            case 10:
                drawSpriteGroup((GameData.gameLoop.runState == 0 ? 1 : 0) + slot, anchorX, anchorY);
                break;
            case 11:
                drawSpriteGroup(slot, anchorX, GameLoop.textWidth + anchorY);
                break;
            case 12:
                if (GameData.gameLoop.tableA[0][50] > 0) {
                    switch (state) {
                        case 0:
                            drawSpriteGroup(slot, anchorX, GameLoop.textWidth + anchorY);
                            break;
                        case 1:
                            ScrollableText.addText(anchorX, GameLoop.textWidth + anchorY, 1, "" + (int) GameData.gameLoop.tableA[0][50], -1);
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
                GameData.buttonRects[2][i] = GameData.gameLoop.textRows[3][slot];
                GameData.buttonRects[3][i] = GameData.gameLoop.textRows[4][slot];
                break;
        }
    }

    private static void drawQuad(AbstractGraphics gfx, int i, int j, int k, int l) {
        gfx.drawRect(i, j, k, l);
    }

    /**
     * When flag is set, GameData.attackX is set to the range end even if i is outside the range.
     */
    private static boolean isInRange(int i, boolean flag) {
        if (flag) {
            GameData.attackX = GameData.textBox.lastLine;
        }
        return i >= GameData.textBox.selectedLine && i <= GameData.textBox.lastLine;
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
            GameData.gameLoop.panels[1].drawImage(GameData.gameLoop.textures[0], GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[12] + phase * 2] * 20 * 1, GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[12] + phase * 2 + 1] * 20 * 1, 0);
            GameData.gameLoop.panels[0].drawImage(GameData.gameLoop.textures[1], 0, 0, 0);
        } else {
            enterLevel(false);
            phase = 4;
            // Recentering happens once per request, on the view's left column + 8 and middle row,
            // like the minimap window in drawSlot.
            if (needsCenter) {
                gridCol = GameData.engine.originX + 8;
                gridRow = GameData.engine.originY + GameData.engine.viewRows / 2;
                needsCenter = false;
            }
            // A map narrower than 440 px is shown whole from column 0; otherwise the first column
            // is clamped so the 440 px window never runs past either map edge.
            if (GameData.engine.mapWidth * cellSize < 440) {
                gridW = GameData.engine.mapWidth * cellSize;
                gridStartCol = 0;
            } else {
                gridW = 440;
                // Example: cellSize 4 and gridCol 30 give 30 - 440/2/4 = -25, clamped to 0.
                gridStartCol = BattleEngine.clamp(gridCol - gridW / 2 / cellSize, 0, GameData.engine.mapWidth - gridW / cellSize);
            }
            if (GameData.engine.mapHeight * cellSize < maxGridH) {
                gridH = GameData.engine.mapHeight * cellSize;
                gridStartRow = 0;
            } else {
                gridH = maxGridH;
                gridStartRow = BattleEngine.clamp(gridRow - gridH / 2 / cellSize, 0, GameData.engine.mapHeight - gridH / cellSize);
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
            GameData.gameLoop.panels[layer].setColor(1825);
            drawSprite(GameData.gameLoop.panels[layer], originX + 15 + gridLeft, originY + 10 + controller, gridW, gridH);
        }
        drawFrame(GameData.gameLoop.panels[layer], originX + 15 + gridLeft, originY + 10 + controller, gridW, gridH);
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
                short word0 = GameData.gameLoop.cellShorts[gridStartRow + (k1 - controller) / cellSize][gridStartCol + (l1 - gridLeft) / cellSize];
                int k2;
                // A column index below 32 always uses word 0 of the visibility bitmap; layer 0
                // clear means the cell was never seen and is drawn as -101, the fog color.
                if ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][gridStartCol + (l1 - gridLeft) / cellSize >> 5 == 0 ? 0 : gridStartCol + (l1 - gridLeft) / cellSize >> 5][gridStartRow + (k1 - controller) / cellSize] >> (gridStartCol + (l1 - gridLeft) / cellSize & 31) & 1) == 0) {
                    word0 = -101;
                    k2 = 0;
                } else if ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][gridStartCol + (l1 - gridLeft) / cellSize >> 5 == 0 ? 0 : gridStartCol + (l1 - gridLeft) / cellSize >> 5][gridStartRow + (k1 - controller) / cellSize] >> (gridStartCol + (l1 - gridLeft) / cellSize & 31) & 1) == 0) {
                    if (-word0 >= 1 && -word0 <= 100 && (GameData.gameLoop.bufferBytes[-word0 + 6060] >> 1 & 1) == 0) {
                        word0 = 0;
                    }
                    k2 = 3;
                } else {
                    k2 = 0;
                }
                // The first of the 15 thresholds that is >= the cell value picks the color class;
                // a value above all of them draws nothing for that cell.
                for (int l2 = 0; l2 < 15; l2++) {
                    if (word0 > GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[3] + l2]) {
                        continue;
                    }
                    // Last cell in the row: the pending run is flushed, extended by one if this
                    // cell has the same color and palette, otherwise drawn and followed by a
                    // single cell in the new color.
                    if (l1 >= l4 - cellSize) {
                        if (byte0 == GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[90] + l2]
                                && l5 == k2) {
                            drawSprite(GameData.gameLoop.panels[layer], originX + 15 + k5, originY + 10 + k1, (j1 + 1) * cellSize, cellSize);
                        } else {
                            drawSprite(GameData.gameLoop.panels[layer], originX + 15 + k5, originY + 10 + k1, j1 * cellSize, cellSize);
                            GameData.gameLoop.panels[layer].setColorRgb(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[k2 + 84] + l2] & 0xff, GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[k2 + 85] + l2] & 0xff, GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[k2 + 86] + l2] & 0xff);
                            drawSprite(GameData.gameLoop.panels[layer], originX + 15 + l1, originY + 10 + k1, cellSize, cellSize);
                        }
                        // Run state is cleared at row end, so runs never wrap into the next row.
                        byte0 = -1;
                        j1 = 0;
                        break;
                    }
                    // Same color and palette as the run so far: lengthen the run and draw nothing
                    // yet.
                    if (byte0 == GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[90] + l2] && l5 == k2) {
                        j1++;
                        break;
                    }
                    // Color changed: draw the finished run, then start a new one of length 1 at
                    // this x.
                    if (j1 > 0) {
                        drawSprite(GameData.gameLoop.panels[layer], originX + 15 + k5, originY + 10 + k1, j1 * cellSize, cellSize);
                    }
                    byte0 = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[90] + l2];
                    GameData.gameLoop.panels[layer].setColorRgb(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[k2 + 84] + l2] & 0xff, GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[k2 + 85] + l2] & 0xff, GameData.gameLoop.mapData[l2 + GameData.gameLoop.mapOffsets[k2 + 86]] & 0xff);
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

        drawFrame(GameData.gameLoop.panels[layer], 0, 0, 1000, 1000);
        phase = -1;
    }

    private void selectHintIcon() {
        if (currentAction == 16) {
            drawBattleSprites(147, 240, 0, 1, 0);
            drawBattleSprites(148, 240, GameLoop.textWidth, 1, 0);
        } else if (currentAction == 41) {
            drawBattleSprites(143, 240, GameLoop.textWidth / 2, 1, 0);
        } else if (currentAction != 9 && currentAction != 10 && currentAction != 11 && currentAction != 57 && currentAction != 58 && currentAction != 116 && currentAction != 121 && currentAction != 122) {
            if (currentAction == 98 || currentAction == 64) {
                drawBattleSprites(144, 240, GameLoop.textWidth / 2, 1, 0);
            } else if (currentAction == 72 || currentAction == 30) {
                drawBattleSprites(142, 240, GameLoop.textWidth / 2, 1, 0);
            } else if (currentAction == 53 || currentAction == 60 || currentAction == 65) {
                drawBattleSprites(139, 240, GameLoop.textWidth / 2, 1, 0);
            } else if (currentAction == 22 || currentAction == 120 || currentAction == 19 || currentAction == 46 || currentAction == 20 || currentAction == 29 || currentAction == 79 || currentAction == 106 || currentAction == 107 || currentAction == 108 || currentAction == 109 || currentAction == 110) {
                drawBattleSprites(145, 240, GameLoop.textWidth / 2, 1, 0);
            } else if ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[101] + (currentAction >> 3)] & 1 << (currentAction & 7)) != 0 || currentAction == 125) {
                deployed = true;
                drawBattleSprites(141, 240, GameLoop.textWidth / 2, 1, 0);
            } else {
                deployed = false;
                drawBattleSprites(141, 240, GameLoop.textWidth / 2, 1, 0);
                drawSpriteGroup(currentAction == 55 ? 1952 : 1951, 150, dialogY + rowHeight / 2 * lossCount + 8 - 0 - 60);
            }
        } else {
            drawBattleSprites(140, 240, GameLoop.textWidth / 2, 1, 0);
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
                if (GameData.loginLength > 0 && !(computeChecksum() <= 0)) {
                    ScrollableText.addText(x, y, 1, labelText, -1);
                }
                break;
            case 2:
                if (alertCount > 0) {
                    drawObject(slot, x, y, frameTick, -1);
                }
                break;
            case 3:
                if (GameData.request == null || GameData.request.sentCount <= 0) {
                    break;
                }
                drawObject(slot, x, y, frameTick, -1);
                break;
        }
    }

    private void drawCell(int kind, int state, int slot, int anchorX, int anchorY) {
        switch (kind) {
            default:
                if (GameData.gameLoop.viewMode == 2) {
                    // In view mode 2 only kinds 3 and 4 show text: state 2 draws "-" or "+", later
                    // states draw the value from table 77.
                    if (kind > 2 && kind < 5 && state > 1) {
                        ScrollableText.addText(anchorX, anchorY, state == 2 ? 1 : 0, state == 2 ? kind == 3 ? "-" : "+" : ("" + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + kind - 3]), state == 2 ? -1 : 1);
                    }
                } else {
                    // No controls in turn states 1 to 3, at mode 151, or once the move limit is
                    // reached.
                    if (GameData.gameLoop.runState == 2 || GameData.gameLoop.runState == 1 || GameData.gameLoop.runState == 3 || mode == 151 || lastTime >= GameData.gameLoop.moveLimit) {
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
                            ScrollableText.addText(anchorX, anchorY, state == 2 ? 1 : 0, ("" + (state == 2 ? GameData.gameLoop.tableA[kind - 1][50] : GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + kind - 2])), state == 2 ? 0 : 2);
                        }
                    } else if (state > 1) {
                        ScrollableText.addText(anchorX, anchorY, state == 2 ? 1 : 0, ("" + (state == 2 ? GameData.gameLoop.tableA[kind - 1][50] : GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + kind - 2])), state == 2 ? -1 : 1);
                    }
                }
                break;
            case 1:
                if (GameData.gameLoop.runState == 2 || GameData.gameLoop.runState == 1 || GameData.gameLoop.runState == 3 || mode == 151 || lastTime >= GameData.gameLoop.moveLimit) {
                    break;
                }
                drawSpriteGroup(slot, anchorX, anchorY);
                break;
            case 6:
                drawSpriteGroup((GameData.gameLoop.firstSide ? 0 : 1) + slot, anchorX, anchorY);
                break;

            case 15: // store button position
                // View mode 1 writes a button rect for every state; otherwise only states 1 and 2,
                // indexed one entry lower in table 77.
                if (state > 0 && state < 3 || GameData.gameLoop.viewMode == 1) {
                    byte byte1 = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + state - (GameData.gameLoop.viewMode == 1 ? 0 : 1)];
                    GameData.buttonRects[0][byte1] = anchorX;
                    GameData.buttonRects[1][byte1] = anchorY;
                    GameData.buttonRects[2][byte1] = GameData.gameLoop.textRows[3][slot];
                    GameData.buttonRects[3][byte1] = GameData.gameLoop.textRows[4][slot];
                }
        }
    }

    private static void drawFrame(AbstractGraphics gfx, int i, int j, int k, int l) {
        gfx.setClip(i, j, k, l);
    }




	private void drawUnitShopItem(int kind, int mode, int x, int y, int slot) {
		// The number of entries in the current sub-category is the gap between two consecutive
		// start offsets in the table, so the level in buildingLevels must stay one below the last
		// offset.
		this.itemCount = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.buildingLevels[GameData.chosenKind] + 1]
				- GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.buildingLevels[GameData.chosenKind]];
		// Clamps the selection into 0..itemCount-1; with an empty sub-category itemCount-1 is -1 and
		// the clamp yields -1.
		this.actionArg = Math.min(Math.max(this.actionArg, 0), this.itemCount - 1);
		int index = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 107] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.buildingLevels[GameData.chosenKind]]
				+ this.actionArg];
		byte tile = GameData.engine.unitTypes[index];
		switch (kind) {
		case 0:
			if (this.actionArg > 0) {
				if (mode == 0)
					drawSpriteGroup(x, y, slot);
				else if (GameData.iconFrames[10] >= 0)
					drawObject(x, y, slot, GameData.iconFrames[10], -1);
			}
			break;

		case 1:
			if (this.actionArg < this.itemCount - 1) {
				if (mode == 0)
					drawSpriteGroup(x, y, slot);
				else if (GameData.iconFrames[11] >= 0)
					drawObject(x, y, slot, GameData.iconFrames[11], -1);
			}
			break;
		case 2:
			// The increase button only shows while the count is below 50, the decrease button only
			// while it is above 0.
			if (GameData.unitCounts[actionArg] < 50) {
				if (mode == 0)
					drawSpriteGroup(x, y, slot);
				else if (GameData.iconFrames[12] >= 0)
					drawObject(x, y, slot, GameData.iconFrames[12], -1);
			}
			break;
		case 3:
			if (GameData.unitCounts[actionArg] > 0) {
				if (mode == 0)
					drawSpriteGroup(x, y, slot);
				else if (GameData.iconFrames[13] >= 0)
					drawObject(x, y, slot, GameData.iconFrames[13], -1);
			}
			break;
		case 4:
			// Moves from the unit index to its description text id.
			index += 212;
			ScrollableText.addSimple(y, slot, 1, index);
			break;

		case 5:
			if (GameLoop.hasB01) {
				if (this.stateChanged) {
					try {
						// Portrait files are named with a two-digit, zero-padded number, e.g.
						// portrait 4 loads "/r/u05". Loading runs only while stateChanged is set;
						// a failed load keeps the previous renderer and still clears the flag.
						this.renderer = Sprite.load("/r/u"
								+ (GameData.engine.unitTypes[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 107]
										+ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108]
												+ GameData.buildingLevels[GameData.chosenKind]]
										+ this.actionArg]] + 1 < 10 ? "0"
										+ (GameData.engine.unitTypes[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 107]
												+ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108]
														+ GameData.buildingLevels[GameData.chosenKind]]
												+ this.actionArg]] + 1) : (GameData.engine.unitTypes[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 107]
										+ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108]
												+ GameData.buildingLevels[GameData.chosenKind]]
										+ this.actionArg]] + 1)));
					} catch (Exception e) {

					}
					this.stateChanged = false;
				}

				// If no portrait has ever loaded, renderer may still be null here and getWidth
				// throws.
				tryPaintFrame(GameData.gameLoop.panels[this.layer], this.renderer, 0, 0,
						this.renderer.getWidth(), this.renderer.getHeight(), y + 15, slot + 10, 0);
			} else
				drawSpriteGroup(GameData.engine.unitTypes[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 107]
						+ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.buildingLevels[GameData.chosenKind]]
						+ this.actionArg]] + x, y, slot);
			break;
		case 6:
			ScrollableText.addText(y, slot, 1, "" + GameData.unitCounts[this.actionArg], -1);
			break;
		case 7:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.gameLoop.numberData[4][tile], -1);
			break;
		case 8:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.gameLoop.numberData[2][tile], -1);
			break;
		case 9:
			ScrollableText.addText(y, slot, 1, ""
					+ (10 - GameData.gameLoop.numberData[0][tile]), -1);
			break;
		case 10:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.gameLoop.mapIndex[tile + GameData.gameLoop.mapLengths[5]]
					* GameData.engine.costFactor[0] / 10, -1);
			break;
		case 11:
			if (this.actionArg == GameData.gameLoop.bufferBytes[-selectedUnit + 6868])
				if (mode == 0)
					drawSpriteGroup(x, y, slot);
				else {
					int j = 0;
					int hpPerUnit = GameData.gameLoop.mapData[tile + GameData.gameLoop.mapOffsets[53]]
							* GameData.engine.trainTimeFactor[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106]
									+ GameData.gameLoop.bufferBytes[-selectedUnit + 5656]]]
							/ 10
							* 20;
					int bonusHP = (GameData.playerLevels[GameData.gameLoop.sideFlag] >= GameData.gameLoop.turnCount) ? GameData.playerUpgrades[GameData.gameLoop.sideFlag][10
							+ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + GameData.gameLoop.bufferBytes[-selectedUnit + 5656]] % 3
							- 1]
							: 0;
					// Dividing by 20 plus the tech bonus lowers the per-unit share as the bonus
					// rises, so the same total gives more units. With no bonus, hpPerUnit is back
					// to table value times multiplier over 10, e.g. 60*10/10*20/20 = 60. A zero
					// result makes the next division throw.
					hpPerUnit /= 20 + bonusHP;
					// Scales the stored value by 52 before dividing, so the bar count comes out in
					// frame-1482 width units; integer division truncates toward zero.
					int units = GameData.gameLoop.bufferBytes[-selectedUnit + 6565] * 52 / hpPerUnit;
					// Draws full-width bar pieces one after another, each offset by the piece
					// width; a piece width of 0 in frameInfo makes this division throw.
					for (; j < units
							/ (GameData.gameLoop.textRows[3][1482] & 0xFF); j++) {
						this.barWidth = GameData.gameLoop.textRows[3][1482] & 0xFF;
						drawScaledFrame(x, this.barWidth * j + y, slot);
					}
					// The remainder becomes the width of the last, partial piece drawn after the
					// full ones, e.g. units 17 with width 5 gives three full pieces and a 2-wide
					// piece.
					this.barWidth = units % (GameData.gameLoop.textRows[3][1482] & 0xFF);
					drawScaledFrame(x, j * (GameData.gameLoop.textRows[3][1482] & 0xFF) + y, slot);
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
			GameData.buttonRects[0][my] = y;
			GameData.buttonRects[1][my] = slot;
			GameData.buttonRects[2][my] = GameData.gameLoop.textRows[3][x];
			GameData.buttonRects[3][my] = GameData.gameLoop.textRows[4][x];
			break;
		}
	}

	private static void drawLine(AbstractGraphics g,
			int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	private void onSoftKey(boolean left) {
		GameData.gameLoop.menuCode = -1;
		// A disabled soft key does nothing, and the focus is cleared before this check, so it is
		// cleared even then.
		if ((left && !GameData.dialogFlagA) || (!left && !GameData.dialogFlagB))
			return;
		switch (GameData.dialogType) {
			case 0:
			case 1:
				resetState();
				break;
			case 3:
				GameData.gameLoop.exitGame(GameConfig.marketUrl);
				break;
			case 4:
				if (!left) {
					resetState();
					break;
				}
				// The link opens only when the check on the packed bytes passes.
				if (GameConfig.checkUrl(GameConfig.readUtfBytes(
						GameConfig.emptyBytes, true)))
					GameData.gameLoop.exitGame((String) null);
				break;
			case 5:
				GameData.gameLoop.exitGame((String) null);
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
						: GameData.gameLoop.textRows[19][objType]); y++) {
			for (int x = sx; x < sx +
					(objType >= 121 ? 1
							: GameData.gameLoop.textRows[18][objType]); x++) {
				// A cell is free only if it has terrain 0, both visibility bit planes set for this
				// player (bit x&31 of word x>>5), and no occupant.
				if (GameData.gameLoop.cellShorts[y][x] == 0
						&& (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][x >> 5][y] >> (x & 31) & 1) != 0
						&& (GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][x >> 5][y] >> (x & 31) & 1) != 0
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
		if (GameData.gameLoop.sideFlag == 1) {
			if (GameData.gameLoop.bufferBytes[unit + 4949] >= 121 && GameData.gameLoop.bufferBytes[unit + 4949] <= 123)
				drawSpriteGroup(GameData.gameLoop.bufferBytes[unit + 4949] + 1437 - 121, x, y);
			if (GameData.gameLoop.bufferBytes[unit + 5050] >= 121 && GameData.gameLoop.bufferBytes[unit + 5050] <= 123)
				drawSpriteGroup(GameData.gameLoop.bufferBytes[unit + 5050] + 1437 - 121,
						GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[1] + GameData.gameLoop.bufferBytes[unit + 404]] + x,
						GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[1] + 8 + GameData.gameLoop.bufferBytes[unit + 404]] + y);
		}
		int sx = x + GameData.gameLoop.bufferBytes[unit + 202];
		int sy = y + GameData.gameLoop.bufferBytes[unit + 303];
		// Units 1..50 belong to player 0 and 51..100 to player 1, so this tests that the unit is
		// on the viewing player's side.
		if (GameData.gameLoop.bufferBytes[unit + 1616] > 0 && unit > GameData.gameLoop.sideFlag * 50
				&& unit <= (GameData.gameLoop.sideFlag + 1) * 50 && (GameData.gameLoop.bufferBytes[unit + 2929] & 1) != 0)
			drawSpriteGroup(3 - GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[68] + GameData.gameLoop.bufferBytes[unit + 2323]] + 1811,
					sx - 90, sy - 60);
		int anim;
		// Animation ids from 10 up are direct offsets from 231; smaller ids come from the per-type
		// base, plus 8 for an idle variant of types 0..3 when any of the low three flag bits are
		// set, plus the facing.
		if (GameData.gameLoop.bufferBytes[unit + 1414] >= 10)
			anim = GameData.gameLoop.bufferBytes[unit + 1414] + 231 - 10;
		else
			anim = GameData.engine.animationFrame(GameData.gameLoop.bufferBytes[unit + 2323], GameData.gameLoop.bufferBytes[unit + 1414])
					+ ((1 << GameData.gameLoop.bufferBytes[unit + 2323] & 0xf) != 0
							&& GameData.gameLoop.bufferBytes[unit + 1414] == 0
							&& (GameData.gameLoop.bufferBytes[unit + 2828] & 7) != 0 ? 8 : 0)
					+ GameData.gameLoop.bufferBytes[unit + 404];
		int frames = GameData.gameLoop.textOffsets[12][anim] - GameData.gameLoop.textOffsets[11][anim] + 1;
		// the unit lies inside the rectangle being dragged out
		boolean inSelection = this.dragStartX >= 0 && unit > GameData.gameLoop.sideFlag * 50
				&& unit <= (GameData.gameLoop.sideFlag + 1) * 50
				&& Math.min(this.dragStartX, this.cursorCol2) <= GameData.gameLoop.bufferBytes[unit + 0]
				&& Math.max(this.dragStartX, this.cursorCol2) >= GameData.gameLoop.bufferBytes[unit + 0]
				&& Math.min(this.dragStartY, this.cursorRow2) <= GameData.gameLoop.bufferBytes[unit + 101]
				&& Math.max(this.dragStartY, this.cursorRow2) >= GameData.gameLoop.bufferBytes[unit + 101];
		// A frame counter past the animation length falls back to the first frame instead of
		// indexing beyond it.
		int frame = GameData.gameLoop.textOffsets[11][anim]
				+ (GameData.gameLoop.bufferBytes[unit + 1313] < frames ? GameData.gameLoop.bufferBytes[unit + 1313] : 0);
		drawActionTiles(unit, GameData.gameLoop.textOffsets[13][frame], sx + GameData.gameLoop.textRows[15][frame],
				sy + GameData.gameLoop.textRows[16][frame], unit >= 51);
		if (GameData.gameLoop.bufferBytes[unit + 1616] > 0 && (unit - 1) / 50 == GameData.gameLoop.sideFlag
				&& ((GameData.gameLoop.bufferBytes[unit + 2929] & 1) != 0 || this.selectedUnit == unit || inSelection)) {
			drawSpriteGroup((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[53] + GameData.gameLoop.bufferBytes[unit + 2323]] - 30) / 12 + 1854,
					sx - 90, sy - 60);
			// Bar width is proportional to current over maximum value; panelHeight picks one of three
			// colour stages, e.g. value 1 gives level 0 and full value gives level 2 whenever the
			// maximum exceeds 2.
			this.barWidth = ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[53] + GameData.gameLoop.bufferBytes[unit + 2323]] - 30) / 12 * 2 + 12)
					* GameData.gameLoop.bufferBytes[unit + 1616]
					/ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[53] + GameData.gameLoop.bufferBytes[unit + 2323]];
			this.panelHeight = (GameData.gameLoop.bufferBytes[unit + 1616] - 1) * 3
					/ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[53] + GameData.gameLoop.bufferBytes[unit + 2323]];
			drawScaledFrame(1479 - this.panelHeight, this.barX, this.barY);
		}
		if (GameData.gameLoop.bufferBytes[unit + 1616] > 0) {
			if (this.selectedUnit == unit && this.markerFrame >= 0)
				drawObject(this.markerFrame, sx, sy, Math.max(this.markerFrame, 0), -1);
			if (inSelection)
				drawObject(((1 << GameData.gameLoop.bufferBytes[unit + 2323] & 0x403f) == 0 ? 1 : 0) + 253, sx, sy,
						Math.max(this.markerFrame, 0), -1);
			if ((unit - 1) / 50 == GameData.gameLoop.sideFlag && (GameData.gameLoop.bufferBytes[unit + 2828] & 0x40) != 0)
				drawSpriteGroup(1874, sx - 90, sy - 60);
			if (unit > GameData.gameLoop.sideFlag * 50 && unit <= (GameData.gameLoop.sideFlag + 1) * 50
					&& GameData.gameLoop.runState == 0) {
				int slot = unit - GameData.gameLoop.sideFlag * 50 - 1;
				// -2 marks a slot with a pending marker only; -3 and -4 pick fixed icons, other
				// negatives fall back to the unit's own target.
				if (GameData.unitStatus[slot] == -2) {
					drawSpriteGroup(1874, sx - 90, sy - 60);
				} else {
					int base;
					int offset;
					if (GameData.unitStatus[slot] != -3 && GameData.unitStatus[slot] != -4) {
						byte targetY = -1;
						byte targetX;
						byte order;
						if (GameData.unitStatus[slot] >= 0) {
							targetX = GameData.unitStatus[slot];
							targetY = GameData.orderY[slot];
							order = GameData.orderTypes[slot];
							offset = GameData.unitOrderFlag[slot] > 0 ? 1 : 0;
						} else if (GameData.gameLoop.bufferBytes[unit + 1717] == GameData.gameLoop.bufferBytes[unit + 0]
								&& GameData.gameLoop.bufferBytes[unit + 1818] == GameData.gameLoop.bufferBytes[unit + 101]) {
							offset = 0;
							targetX = -1;
							order = 0;
						} else {
							targetX = GameData.gameLoop.bufferBytes[unit + 1717];
							targetY = GameData.gameLoop.bufferBytes[unit + 1818];
							order = GameData.gameLoop.bufferBytes[unit + 1919];
							offset = GameData.gameLoop.bufferBytes[unit + 1515] > 0 ? 1 : 0;
						}
						if (targetX < 0)
							return;
						// Colour depends on the order kind and on whether the unit is selected.
						GameData.gameLoop.panels[this.layer].setColor(order == 0
								? (this.selectedUnit == unit ? 7268864 : 7977307)
								: (this.selectedUnit == unit ? 16711680 : 13984575));
						AbstractGraphics graphics = GameData.gameLoop.panels[this.layer];
						// Adds half a 30x20 cell to both ends so the line runs from cell centre to
						// cell centre, with the target converted from map cells using the scroll
						// offset.
						drawLine(graphics, this.originX + 15 + sx + 15, this.originY + 10 + sy + 10,
								(targetX - GameData.engine.originX) * 30 + this.originX + 15 + 15,
								(targetY - GameData.engine.originY) * 20 + this.originY + 10 + 10);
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
						offset = (-3 - GameData.unitStatus[slot]) * 2;
					}
					drawSpriteGroup(offset + base, sx - 90, sy - 60);
				}
			}
		}
	}

	private void drawBuildingShopItem(int kind, int mode, int x, int y, int slot) {
		this.itemCount = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.buildingLevels[GameData.chosenKind] + 1]
				- GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108] + GameData.buildingLevels[GameData.chosenKind]];
		this.actionArg = Math
				.min(Math.max(this.actionArg, 0), this.itemCount - 1);
		int index = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 107] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[GameData.chosenKind * 2 + 108]
				+ GameData.buildingLevels[GameData.chosenKind]] + this.actionArg];
		switch (kind) {
		case 0:
			if (this.actionArg > 0)
				if (mode == 0)
					drawSpriteGroup(x, y, slot);
				else if (GameData.iconFrames[10] >= 0)
					drawObject(x, y, slot, GameData.iconFrames[10], -1);
			break;
		case 1:
			if (this.actionArg < this.itemCount - 1)
				if (mode == 0)
					drawSpriteGroup(x, y, slot);
				else if (GameData.iconFrames[11] >= 0)
					drawObject(x, y, slot, GameData.iconFrames[11], -1);
			break;
		case 2:
			index += 226;
			ScrollableText.addSimple(y, slot, 1, index);
			break;
		case 3:
			if (GameLoop.hasB01) {
				if (this.stateChanged) {
					try {
						this.renderer = Sprite.load("/r/b"
								+ (GameData.buildingPortraits[index] + 1 < 10 ? "0"
										+ (GameData.buildingPortraits[index] + 1) : (GameData.buildingPortraits[index] + 1)));
					} catch (Exception e) {

					}
					this.stateChanged = false;
				}

				tryPaintFrame(GameData.gameLoop.panels[this.layer], this.renderer, 0, 0,
						this.renderer.getWidth(), this.renderer.getHeight(), y + 15, slot + 10, 0);
			} else
				drawSpriteGroup(GameData.buildingPortraits[index] + x, y, slot);
			break;
		case 4:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.gameLoop.mapIndex[index + GameData.gameLoop.mapLengths[6]], -1);
			break;
		case 5:
			ScrollableText.addText(y, slot, 1, ""
					+ GameData.gameLoop.mapData[index + GameData.gameLoop.mapOffsets[72]], -1);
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
			GameData.buttonRects[0][my] = y;
			GameData.buttonRects[1][my] = slot;
			GameData.buttonRects[2][my] = GameData.gameLoop.textRows[3][x];
			GameData.buttonRects[3][my] = GameData.gameLoop.textRows[4][x];
			break;
		}
	}

	private void drawScaledFrame(int i, int x, int y) {
		// Frames from 2363 up are only drawn when the full frame set is present.
		if (!GameData.gameLoop.tickReady && i >= 2363)
			return;
		byte type = GameData.gameLoop.textRows[0][i];
		try {
			int obF = type & 255;

			// scale the position toward the perspective origin
			if (this.perspectiveX > -1000) {
				// The vertical shift grows with horizontal distance from perspectiveX; -1000 or
				// below turns perspective off. Horizontal scaling is done around the frame's
				// centre, using its width, so a frame shrinks toward its own middle.
				y += (x - this.perspectiveX)
						* (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[14] + 32
								+ this.perspectiveIndex]) / 100;
				x = (x - this.perspectiveX - 15 + (GameData.gameLoop.textRows[3][i] &
						255) / 2)
						* (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[14]
								+ this.perspectiveIndex]) / 100
						- (GameData.gameLoop.textRows[3][i] & 255)
								/ 2 + 15 + this.perspectiveX;
			}

			x += (this.originX + 15);
			y += (this.originY + 10);
			// Types 47 to 50 are drawn primitives using a palette colour; type 50 multiplies all
			// coordinates by 4. Any other type is an image strip, with type 7 swapping to the next
			// image when eventPending is set.
			switch (obF) {
				case 47:
					GameData.gameLoop.panels[this.layer]
							.setColor(ColorPalette.PALETTE[GameData.gameLoop.textRows[5][i]
									& 255]);
					drawLine(GameData.gameLoop.panels[this.layer],
							(GameData.gameLoop.textRows[1][i] & 255)
									+ x,
							(GameData.gameLoop.textRows[2][i] & 255)
									+ y,
							(GameData.gameLoop.textRows[3][i] & 255)
									+ x,
							(GameData.gameLoop.textRows[4][i] & 255)
									+ y);
					break;
				case 48:
					GameData.gameLoop.panels[this.layer]
							.setColor(ColorPalette.PALETTE[GameData.gameLoop.textRows[5][i]
									& 255]);
					drawSprite(GameData.gameLoop.panels[this.layer],
							(GameData.gameLoop.textRows[1][i] & 255)
									+ x,
							(GameData.gameLoop.textRows[2][i] & 255)
									+ y,
							GameData.gameLoop.textRows[3][i] & 255,
							GameData.gameLoop.textRows[4][i] & 255);
					break;
				case 49:
					GameData.gameLoop.panels[this.layer]
							.setColor(ColorPalette.PALETTE[GameData.gameLoop.textRows[5][i]
									& 255]);
					drawQuad(GameData.gameLoop.panels[this.layer],
							(GameData.gameLoop.textRows[1][i] & 255)
									+ x,
							(GameData.gameLoop.textRows[2][i] & 255)
									+ y,
							GameData.gameLoop.textRows[3][i] & 255,
							GameData.gameLoop.textRows[4][i] & 255);
					break;
				case 50:
					GameData.gameLoop.panels[this.layer]
							.setColor(ColorPalette.PALETTE[GameData.gameLoop.textRows[5][i]
									& 255]);
					drawSprite(GameData.gameLoop.panels[this.layer],
							((GameData.gameLoop.textRows[1][i] & 255) << 2)
									+ x,
							((GameData.gameLoop.textRows[2][i] & 255) << 2)
									+ y,
							(GameData.gameLoop.textRows[3][i] & 255) << 2,
							(GameData.gameLoop.textRows[4][i] & 255) << 2);
					break;
				default:
					tryPaintFrame(GameData.gameLoop.panels[this.layer],
							GameData.gameLoop.unitSprites[0][obF
									+ ((obF == 7 && this.eventPending) ? 1
											: 0)],
							GameData.gameLoop.textRows[1][i] & 255,
							GameData.gameLoop.textRows[2][i] & 255,
							(i >= 1477 && i <= 1483) ? this.barWidth
									: (GameData.gameLoop.textRows[3][i] & 255),
							GameData.gameLoop.textRows[4][i] & 255, x, y, 20);
			}

		} catch (Exception exception) {

		}
	}

	private void drawAbilityItem(int optionType, int squadIndex, int buttonType, int x, int y) {
		// Moves the selection to an available entry before any option reads it.
		this.actionArg = buildSlotEntries(this.actionArg, 0);

		switch (optionType) {
			case 0:
				if (GameData.gameLoop.bufferBytes[-selectedUnit + 6868] >= 0
						|| buildSlotEntries(this.actionArg, -1) < 0)
					return;
				if (squadIndex == 0)
					drawSpriteGroup(buttonType, x, y);
				else if (GameData.iconFrames[10] >= 0)
					drawObject(buttonType, x, y, GameData.iconFrames[10],
							-1);
				break;

			case 1:
				if (GameData.gameLoop.bufferBytes[-selectedUnit + 6868] >= 0
						|| buildSlotEntries(this.actionArg, 1) < 0)
					return;
				if (squadIndex == 0)
					drawSpriteGroup(buttonType, x, y);
				else if (GameData.iconFrames[11] >= 0)
					drawObject(buttonType, x, y, GameData.iconFrames[11],
							-1);
				break;

			case 2:
				// The first call records the region's top-left and the second turns it into a size
				// and opens the info panel, once, after which attackQueued is cleared.
				if (attackQueued) {
					if (squadIndex == 0) {
						this.recordIntBy = x;
						this.stringBytesBz = y;
					} else {
						deltaX = x - this.recordIntBy;
						attackRange = y - this.stringBytesBz;

						GameData.textBox.layoutAt(this.recordIntBy,
								this.stringBytesBz,
								deltaX, attackRange, 1,
								this.actionArg + 82,
								1);
						attackQueued = false;
					}
				}
				if (squadIndex == 1)
					GameData.textBox.drawPending(GameData.gameLoop.panels[this.layer]);
				break;

			case 3:
				if (squadIndex == 0) {
					if (GameLoop.hasB01) {
						if (this.stateChanged) {
							try {

								this.renderer = Sprite
										.load("/r/g"
												+ (this.actionArg + 1 < 10 ? "0"
														+ (this.actionArg + 1)
														: (this.actionArg + 1)));
							} catch (Exception e) {

							}
							this.stateChanged = false;
						}

						tryPaintFrame(GameData.gameLoop.panels[this.layer], this.renderer, 0, 0,
								this.renderer.getWidth(), this.renderer.getHeight(), x + 15, y + 10,
								0);
					} else
						drawSpriteGroup(this.actionArg
								+ buttonType, x, y);
				} else if ((GameData.engine.availableUpgrades &
						1L << this.actionArg) == 0L)
					drawSpriteGroup(buttonType, x, y);
				else if ((GameData.engine.completedUpgrades &
						1L << this.actionArg) != 0L
						&& GameData.gameLoop.bufferBytes[-selectedUnit + 6868] < 0)
					drawSpriteGroup(buttonType + 1, x, y);
				break;

			case 4:
				ScrollableText.addText(x, y, 1, ""
						+ GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[7]
								+ this.actionArg]
								* 100
								/ (100
										+ (GameData.playerBonuses[GameData.gameLoop.sideFlag][4])
												* GameData.upgradeRates[5]
												/ 100),
						-1);
				break;
			case 5:
				if (GameData.gameLoop.bufferBytes[-selectedUnit + 6868] < 0)
					return;
				if (squadIndex == 0) {
					drawSpriteGroup(buttonType, x, y);
				} else {
					// Bar fill is the current value times 34 over the bonus-adjusted maximum; a
					// maximum that rounds to 0 is a research that is done, so the bar is full.
					int maximum =
							((GameData.gameLoop.bufferBytes[-selectedUnit + 6767])
											*
											20 /
											(20
													+
													((GameData.playerLevels[GameData.gameLoop.sideFlag] >= GameData.gameLoop.turnCount)
															? GameData.playerUpgrades[GameData.gameLoop.sideFlag][12]
															: 0)));
					this.barWidth = maximum > 0 ? (GameData.gameLoop.bufferBytes[-selectedUnit + 6565]) * 34 / maximum : 34;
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
				GameData.buttonRects[0][my] = x;
				GameData.buttonRects[1][my] = y;
				GameData.buttonRects[2][my] = GameData.gameLoop.textRows[3][buttonType];
				GameData.buttonRects[3][my] = GameData.gameLoop.textRows[4][buttonType];
				break;
		}
	}




    private void handleItem(final int kind, final int sub, final int index, final int px, final int py) {


        // Index within the current page of 20 entries. For example, actionArg 45 on pageIndex 2
        // gives 5. The offset tables below are indexed by it, so each needs one more entry than
        // there are items.
        final int frameIndex = actionArg - pageIndex * 20;

        switch( kind ) {

            case 0: {

                if( sub == 0 ) {
                    drawSpriteGroup( index, px, py );
                } else {
                    // Overlay icons are drawn only when their sprite slot is configured; a
                    // negative slot means none.
                    if( GameData.iconFrames[10] >= 0 )
                        drawObject( index, px, py, GameData.iconFrames[10], -1 );
                }

                break;

            }

            case 1: {

                if( sub == 0 ) {
                    drawSpriteGroup( index, px, py );
                } else {
                    if( GameData.iconFrames[11] >= 0 )
                        drawObject( index, px, py, GameData.iconFrames[11], -1 );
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

                    // The item's name is the slice from playerNameOffsets[frameIndex] up to the
                    // next offset. The box must be opened with the measured size before it is drawn.
                    ScrollableText.setLastEntry( ScrollableText.bytesToString( GameData.playerNames, GameData.playerNameOffsets[frameIndex], GameData.playerNameOffsets[frameIndex + 1] - GameData.playerNameOffsets[frameIndex] ), 1 );

                    GameData.textBox.layoutAt( startX, startY, dragDx, dragDy, 1, 213, 1 );
                    GameData.textBox.drawPending( GameData.gameLoop.panels[layer] );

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

                        tryPaintFrame( GameData.gameLoop.panels[layer], renderTarget, 0, 0, renderTarget.getWidth() / 1, renderTarget.getHeight() / 1, px + 15, py + 10, 0 );

                    } catch( final Exception e ) {
                        e.printStackTrace();
                    }

                } else {
                    // Action 65 shows the sprite only while the level target has not been passed
                    // and this entry is the active one. Action 53 shows the dimmed sprite (index -
                    // 1) when the price is more than the first resource.
                    if( ( currentAction == 65 ) && ( GameData.playerLevels[GameData.gameLoop.sideFlag] >= GameData.gameLoop.turnCount ) && ( GameData.activeIndex == actionArg ) ) {
                        drawSpriteGroup( index, px, py );
                    } else if( ( currentAction == 53 ) && ( GameData.resources[0] < GameData.prices[frameIndex] ) ) {
                        drawSpriteGroup( index - 1, px, py );
                    }
                }

                break;

            }

            case 4: {

                ScrollableText.addText( px, py, 1, "" + (int) GameData.itemValues[frameIndex], -1 );

                break;

            }

            case 5: {

                if( ( currentAction == 65 ) && ( ( GameData.playerLevels[GameData.gameLoop.sideFlag] >= GameData.gameLoop.turnCount ) || ( GameData.completedIndex >= 0 ) ) && ( GameData.activeIndex == actionArg ) ) {

                    if( sub == 0 ) {
                        drawSpriteGroup( index, px, py );
                    } else {

                        // The bar shrinks from 34 as progress moves from startValue toward the
                        // level target. With start 0, target 100 and progress 50, it is 34 - 17 =
                        // 17. A completed entry keeps the full 34. This requires the target to
                        // differ from startValue.
                        barWidth = 34 - ( ( GameData.completedIndex >= 0 ) ? 0 : ( ( GameData.gameLoop.turnCount - GameData.turnStartTick ) * 34 / ( GameData.playerLevels[GameData.gameLoop.sideFlag] - GameData.turnStartTick ) ) );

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

                    ScrollableText.setLastEntry( ScrollableText.bytesToString( GameData.storyText, GameData.storyOffsets[frameIndex], GameData.storyOffsets[frameIndex + 1] - GameData.storyOffsets[frameIndex] ), 1 );

                    GameData.textBox.layoutAt( startX, startY, dragDx, dragDy, 1, 213, 1 );
                    // The scroll resets to the top only on the first draw after a state change;
                    // later draws keep the user's scroll.
                    if( stateChanged ) {
                        scrollValue = 0;
                        stateChanged = false;
                    }
                    GameData.textBox.scrollOffset = scrollValue;
                    GameData.textBox.drawPending( GameData.gameLoop.panels[layer] );

                }

                break;

            }

            case 7: {

                ScrollableText.addText( px, py, 1, "" + (int) GameData.arrayD[frameIndex], -1 );

                break;

            }

            case 8: {

                // The down arrow is hidden once the text box reaches its end; the up arrow (case
                // 9) is hidden at its start.
                if( !GameData.textBox.atEnd ) {

                    if( sub == 0 ) {
                        drawSpriteGroup( index, px, py );
                    } else {
                        if( GameData.iconFrames[13] >= 0 )
                            drawObject( index, px, py, GameData.iconFrames[13], -1 );
                    }

                }

                break;

            }

            case 9: {

                if( !GameData.textBox.atTop ) {

                    if( sub == 0 ) {
                        drawSpriteGroup( index, px, py );
                    } else {
                        if( GameData.iconFrames[12] >= 0 )
                            drawObject( index, px, py, GameData.iconFrames[12], -1 );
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
                GameData.buttonRects[0][slot] = px;
                GameData.buttonRects[1][slot] = py;
                GameData.buttonRects[2][slot] = GameData.gameLoop.textRows[3][index];
                GameData.buttonRects[3][slot] = GameData.gameLoop.textRows[4][index];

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
                    GameData.textBuffer = currentAction == 9 ? GameData.primaryItems : ( currentAction == 10 ? GameData.secondaryItems : ( currentAction == 58 ? GameData.defaultChatBuffer : GameData.menuItems ) );
                    GameData.listOffset = currentAction == 9 ? GameData.loginLength : ( currentAction == 10 ? GameData.passwordLength : ( currentAction == 58 ? GameData.chatCaret : GameData.menuItemCount ) );
                    GameData.rangeStart = 0;
                    GameData.listCursor = GameData.listOffset;
                    scrollOffset = 0;

                }

                // A press older than one second is forgotten, which also stops the cursor from
                // staying lit.
                if( ( GameData.gameLoop.frameTime - GameData.lastTime ) > 1000 ) {
                    GameData.lastTime = 0;
                    GameData.savedArg2 = -1;
                }

                break;

            }

            case 1: {

                scrollCameraToCursor();

                GameData.textBox.drawAll( GameData.gameLoop.panels[layer] );
                // Clips to the marked row, draws the list shifted by scrollOffset, then restores a
                // full clip. The restore must come before the cursor is drawn.
                drawFrame(GameData.gameLoop.panels[layer], markedA + 15, 0, markRow, 3000 );

                GameData.textBox.layoutBytes( markedA - scrollOffset, markCol, 0, GameData.textBuffer, 0, GameData.listOffset, -1 );

                GameData.textBox.drawAll( GameData.gameLoop.panels[layer] );
                drawFrame(GameData.gameLoop.panels[layer], 0, 0, 3000, 3000 );

                // blinks every 500 ms unless an item is pressed
                if( enabled && ( ( ( GameData.gameLoop.frameTime / 500 ) & 1 ) == 0 || ( GameData.savedArg2 >= 0 ) ) )
                    drawScaledFrame( index, px + targetOffset - scrollOffset, py );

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
                    GameData.textBox.layoutAt( startX, startY, dragDx, dragDy, 1, getFrameIndex(), 3 );

                    stateChanged = false;

                }

                GameData.textBox.drawPending( GameData.gameLoop.panels[layer] );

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

                GameData.buttonRects[0][1] = px;
                GameData.buttonRects[1][1] = py;
                // Masked so the byte is read as 0 to 255 rather than negative.
                GameData.buttonRects[2][1] = GameData.gameLoop.textRows[3][index] & 0xff;
                GameData.buttonRects[3][1] = GameData.gameLoop.textRows[4][index];

                break;

            }

        }


    }

    private void setSelection(final int selection, final int scrollTarget) {

        GameData.request.sequenceNo = selection;

        // A negative scrollTarget keeps the current map scroll and only changes the selection.
        if( scrollTarget >= 0 ) {

            this.nextState = scrollTarget;
            mapScrollX = scrollTarget;
            lastPhase = 0;
            mapScrollY = 0;

        }

        // start() runs before the selector refresh, so the refresh sees the new state.
        start();
        GameData.request.enqueueMessage();

    }


    private void drawButton(final int kind, final int sub, final int index, final int px, final int py) {


        int iconId;

        if( ( currentAction < 0 ) && hasExtra ) {
            // With a negative action, the icon comes from the extra table, counted backwards from
            // entry 5656.
            iconId = GameData.gameLoop.bufferBytes[-selectedUnit + 5656] + 226;
        } else if( ( currentAction != 90 ) && ( ( iconIndex >= 19 ) ) ) {

            if( GameData.gameLoop.iconMode == 0 ) {
                iconId = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[96] + currentAction];
            } else {
                // iconIndex below 150 maps to iconIndex + 96 (140 gives 236). 150 to 163 maps to
                // iconIndex + 62 (155 gives 217). Anything else gives -1.
                iconId = iconIndex < 150 ? iconIndex + 226 - 130 : iconIndex < 164 ? iconIndex + 212 - 150 : -1;
            }

        } else {
            iconId = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[96] + currentAction] & 0xff;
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

        hasContent = currentAction == 125 ? ( GameData.dialogTitle != null ) : ( iconId >= 0 );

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
                                ScrollableText.addText( px, py, 1, GameData.dialogTitle, -1 );
                            } else if( ( ( currentAction == 15 ) || ( currentAction == 87 ) || ( currentAction == 31 ) || ( currentAction == 42 ) || ( currentAction == 92 ) || ( currentAction == 54 ) || ( currentAction == 2 ) || ( currentAction == 89 ) ) ) {
                                ScrollableText.addText( px, py, 1, GameData.inputText, -1 );
                            } else {
                                ScrollableText.addSimple( px, py, 1, iconId );
                            }

                            break;

                        case 1:
                            drawSpriteGroup( index, px, py );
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
                        if( GameData.dialogText != null ) {
                            GameData.textBox.layout( startX, startY, dragDx, dragDy, GameData.dialogText, 3 );
                        } else {
                            // Action 125 without loaded content shows the loading state instead of
                            // a box.
                            ScrollableText.clearPending( true );
                        }
                    } else {
                        // Action 90 uses source 2 and style 0. Icons 19 to 81 (outside actions 50
                        // to 52) and icon 213 use style 3; the rest use style 1.
                        GameData.textBox.layoutAt( startX, startY, dragDx, dragDy, currentAction != 90 ? 1 : 2, iconIndex, ( currentAction == 90 ) ? 0 : ( ( ( iconIndex >= 19 ) && ( iconIndex < 82 ) && ( currentAction != 50 ) && ( currentAction != 51 ) && ( currentAction != 52 ) ) || ( iconIndex == 213 ) ? 3 : 1 ) );
                    }

                    attackQueued = false;

                }

                GameData.textBox.drawPending( GameData.gameLoop.panels[layer] );

                break;

            }

            case 3: {

                if( !GameData.textBox.atEnd ) {

                    if( sub == 0 ) {
                        drawScaledFrame( index, px, py );
                    } else {
                        if( GameData.iconFrames[13] >= 0 )
                            drawObject( index, px, py, GameData.iconFrames[13], -1 );
                    }

                }

                break;

            }

            case 4: {

                if( !GameData.textBox.atTop ) {

                    if( sub == 0 ) {
                        drawScaledFrame( index, px, py );
                    } else {
                        if( GameData.iconFrames[12] >= 0 )
                            drawObject( index, px, py, GameData.iconFrames[12], -1 );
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

                        tryPaintFrame( GameData.gameLoop.panels[layer], portrait, 0, 0, portrait.getWidth(), portrait.getHeight(), px + 15, py + 10, 0 );

                    } else {
                        // Without the resource set, the portrait is a sprite offset by
                        // portraitIndex.
                        drawSpriteGroup( portraitIndex + index, px, py );
                    }

                }

                break;

            }

            case 15: {

                if( sub < 2 ) {

                    final int slot = sub == 0 ? 8 : 2;

                    GameData.buttonRects[0][slot] = px;
                    GameData.buttonRects[1][slot] = py;
                    GameData.buttonRects[2][slot] = GameData.gameLoop.textRows[3][index];
                    GameData.buttonRects[3][slot] = GameData.gameLoop.textRows[4][index];

                }

                break;

            }

        }


    }

    // Folds the account name's length into the engine's seed byte.
    static void advanceSeed() {

        // The loop ORs bits 0 to 5 of k into bit 0. For example, 32 ends with bit 0 set, and 64
        // with bit 0 clear. That bit is XORed with the data byte to give the new seed.
        int k = GameData.gameLoop.seed ^ GameData.loginLength;

        for( int o = 0; o < 5; o++ )
            k = ( k >> 1 ) | ( k & 1 );

        GameData.gameLoop.seed = (byte) ( ( k & 1 ) ^ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[0] + 37] );

    }

    private void drawTiles(final int col, final int row) {

        // Walks the cell's linked list of units; a negative next index ends it. The grid is stored
        // with a one-cell border, hence the +1 on row and column.
        for( short s = GameData.engine.projectileGrid[row + 1][col + 1]; s >= 0; s = GameData.engine.projectileNext[s] ) {

            final int drawX = ( col * 30 ) + GameData.engine.projOffX[s] + 15 - 90;
            // Lift follows jumpHeight * (phaseCount + 1 - phase) / (phaseCount + 1). With height
            // 12, phaseCount 3 and phase 1, that is 12 * 3 / 4 = 9.
            int drawY = ( row * 20 ) + GameData.engine.projOffY[s] - ( ( GameData.engine.projStyle[s] * ( GameData.engine.projLifetime[s] + 1 - GameData.engine.projAge[s] ) ) / ( GameData.engine.projLifetime[s] + 1 ) ) + 10 - 60 - 10;

            // The unit's draw style comes from table 59 and its sprite group from table 60.
            switch( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[59] + GameData.engine.projKind[s]] ) {

                case 0:
                    drawSpriteGroup( ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[60] + GameData.engine.projKind[s]] * 32 ) + 1277 + GameData.engine.projAngle[s], drawX, drawY );
                    break;

                case 1: {

                    drawSpriteGroup( ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[60] + GameData.engine.projKind[s]] * 32 ) + 1341 + GameData.engine.projAngle[s], drawX, drawY );

                    break;

                }

                case 2: {

                    if( ( ( 1 << GameData.engine.projKind[s] ) & 0 ) != 0 )
                        drawY -= GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[61] + 15 - GameData.engine.projLifetime[s] + ( GameData.engine.projAge[s] * 2 )] - GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[61] + 15 - GameData.engine.projLifetime[s]];

                    // When the first path segment goes down or level, the body is drawn before the
                    // trail; otherwise it is drawn after. The element lower on screen ends up on
                    // top.
                    if( GameData.engine.projTrail[1][0][s] >= 0 )
                        drawSpriteGroup( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[60] + GameData.engine.projKind[s]] * 16 + 1405 + GameData.engine.projAngle[s], drawX, drawY );

                    int count = 0;
                    int cx = drawX;
                    int cy = drawY;

                    // Points fall every 2/7 of a segment. The leftover step carries into the next
                    // segment, giving 2/7, 4/7 and 6/7, then 1/7, 3/7 and so on. At most 7 points
                    // are kept in pathPoints.
                    int step = 2;

                    // collects up to 7 points along the path segments
                    for( int part = 0; part < 4 && ( ( GameData.engine.projTrail[0][part][s] != 0 ) || ( GameData.engine.projTrail[1][part][s] != 0 ) ); part++ ) {

                        while( step < 7 && count < 7 ) {

                            GameData.pathPoints[0][count] = (short) ( cx + GameData.engine.projTrail[0][part][s] * step / 7 );
                            GameData.pathPoints[1][count] = (short) ( cy + GameData.engine.projTrail[1][part][s] * step / 7 );

                            step += 2;
                            count++;

                        }

                        step -= 7;

                        cx += GameData.engine.projTrail[0][part][s];
                        cy += GameData.engine.projTrail[1][part][s];

                    }

                    // Trail points are drawn in path order for a downward path and in reverse for
                    // an upward one, matching the body's draw order.
                    int idx = GameData.engine.projTrail[1][0][s] >= 0 ? 0 : count - 1;

                    while( ( ( GameData.engine.projTrail[1][0][s] >= 0 ) && ( idx < count ) ) || ( ( GameData.engine.projTrail[1][0][s] < 0 ) && ( idx >= 0 ) ) ) {

                        drawSpriteGroup( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[60] + GameData.engine.projKind[s]] * 7 + 1440 + idx, GameData.pathPoints[0][idx], GameData.pathPoints[1][idx] );

                        idx += ( GameData.engine.projTrail[1][0][s] >= 0 ) ? 1 : -1;
                    }

                    if( GameData.engine.projTrail[1][0][s] < 0 )
                        drawSpriteGroup( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[60] + GameData.engine.projKind[s]] * 16 + 1405 + GameData.engine.projAngle[s], drawX, drawY );

                    break;

                }

                case 3: {

                    // Style 3 draws at the raw cell position without the sprite offsets used
                    // above.
                    drawObject( 59, GameData.engine.projOffX[s] + ( col * 30 ), GameData.engine.projOffY[s] + ( row * 20 ), GameData.engine.projAge[s] - 1, s );
                    break;

                }

            }

        }

    }

    private void drawItemRow(final int kind, final int sub, final int index, final int px, final int py) {


        switch( kind ) {
            case 0: {

                final byte iconByte = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[96] + currentAction];

                if( iconByte != -1 ) {


                    switch( sub ) {

                        case 0:

                            if( currentAction != 55 ) {
                                ScrollableText.addSimple( px, py, 1, ( iconByte & 0xff ) + 0 );
                            } else {

                                // Action 55 shows a label followed by the points left to spend
                                // instead of a text id.
                                ScrollableText.addText( px, py, 1, ScrollableText.texts[0][258 + 40] + " " + GameData.pointsLeft, -1 );

                            }

                            break;

                        case 1:

                            drawSpriteGroup( index, px, py );

                            break;

                    }

                }

                break;

            }

            case 1: {

                // The list's top edge comes from sub 1 when a title icon exists (byte not -1),
                // otherwise from sub 0.
                if( stateChanged && ( ( ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[96] + currentAction] != -1 ) && ( sub == 1 ) ) || ( ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[96] + currentAction] == -1 ) && ( sub == 0 ) ) ) ) {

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
                        itemCount = recordIndex;
                    } else if( currentAction == 26 ) {
                        itemCount = GameData.gameLoop.mapOffsets[92] - GameData.gameLoop.mapOffsets[91];
                    } else if( currentAction == 27 ) {
                        itemCount = GameData.gameLoop.mapOffsets[94] - GameData.gameLoop.mapOffsets[93];
                    } else if( currentAction == 34 ) {
                        itemCount = 0;
                    } else if( currentAction == 55 ) {
                        itemCount = GameData.pointsAdded.length;
                    } else if( currentAction == 123 ) {
                        // the item count stays as it is
                    } else if( currentAction == 95 ) {
                        itemCount = GameData.entries.length;
                    } else {

                        itemCount = ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction + 1] & 0xff ) - ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xff );

                        // counts the entries that are not unlocked
                        for( int entryIndex = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xff; entryIndex < ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction + 1] & 0xff ); entryIndex++ ) {

                            // Each entry id selects a flag word (id >> 5) and a bit (id & 31); for
                            // example, id 37 is word 1, bit 5. A clear bit marks the entry as
                            // locked.
                            if( ( GameData.unlockedFlags[( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + entryIndex] & 0xff ) >> 5] >> ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + entryIndex] & 0x1f ) & 1 ) == 0 )
                                hidden++;

                        }

                    }

                    // listTop first holds the content height. If that is taller than the box, the
                    // list starts at the top and shows only whole rows that fit. Otherwise it is
                    // centred: 3 rows of 20 (55) in a 100-high box start at startY + 22 + 2.
                    listTop = ( ( itemCount - hidden ) * rowHeight ) - 5;

                    if( listTop > dragDy ) {
                        listTop = startY + 2;
                        listCount = dragDy / rowHeight;
                    } else {
                        listTop = startY + ( ( dragDy - listTop ) / 2 ) + 2;
                        listCount = itemCount - hidden;
                    }

                    // The window is moved so the selection stays inside it. A selection of 0 or
                    // out of range falls back to the first item stepItem finds.
                    if( ( actionArg < itemCount ) && ( actionArg > 0 ) ) {

                        int lastVisible = argSecondary;

                        for( int h = 0; h < listCount - 1; h++ )
                            lastVisible = findStep( lastVisible, 1 );

                        if( actionArg < argSecondary ) {
                            argSecondary = actionArg;
                        } else if( actionArg > lastVisible ) {

                            argSecondary = actionArg;

                            for( int h = 0; h < listCount - 1; h++ )
                                argSecondary = findStep( argSecondary, -1 );

                        }

                    } else {
                        actionArg = findStep( -1, 1 );
                    }

                    // A window start of 0 or less is reset to the first item stepItem finds.
                    if( argSecondary <= 0 )
                        argSecondary = findStep( -1, 1 );

                    if( currentAction == 55 ) {
                        GameData.buttonRects[1][4] = GameData.buttonRects[1][6] = listTop - 4;
                        GameData.buttonRects[3][4] = GameData.buttonRects[3][6] = rowHeight;
                    }

                    stateChanged = false;

                }

                rowText = null;
                rowTextId = -1;

                int itemIndex = argSecondary;
                int row = 0;

                for( ; row < listCount; row++ ) {

                    // The selected row and its slide neighbour are shifted by slideOffset to
                    // animate a selection move.
                    rowY = ( listTop + ( rowHeight * row ) - 0 ) - ( ( slideOffset != 0 ) && ( ( ( actionArg == ( argSecondary + row ) ) || ( ( ( actionArg + slideOffset ) == ( argSecondary + row ) ) ) ) ) ? slideOffset : 0 );

                    if( currentAction == 88 ) {

                        rowText = ScrollableText.bytesToString( GameData.nameData, GameData.nameOffsets[argSecondary + row], GameData.nameOffsets[argSecondary + row + 1] - GameData.nameOffsets[argSecondary + row] );

                    } else if( currentAction == 26 ) {

                        rowText = "" + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[91] + row + argSecondary] + " - " + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[92] + row + argSecondary];

                    } else if( currentAction == 27 ) {

                        rowText = "" + ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[93] + row + argSecondary] < 127 ? ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[93] + row + argSecondary] + " " + ScrollableText.getHint( 0 ) ) : ScrollableText.getHint( 1 ) );

                    } else if( currentAction == 55 ) {

                        rowY = ( listTop + ( rowHeight * row ) - 0 ) - ( ( slideOffset != 0 ) && ( ( ( actionArg == itemIndex ) || ( findStep( actionArg, slideOffset ) == itemIndex ) ) ) ? slideOffset : 0 );

                        rowText = ScrollableText.getText( 40 + 259 + row + argSecondary ) + " " + ( GameData.resources[row + 1 + argSecondary] + GameData.pointsAdded[argSecondary + row] );

                    } else if( ( currentAction != 34 ) && ( currentAction != 123 ) ) {

                        if( currentAction != 95 ) {


                            // skips entries that are not unlocked
                            while( ( ( GameData.unlockedFlags[( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xff ) + itemIndex] & 0xff ) >> 5] >> ( ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xff ) + itemIndex] & 0x1f ) ) & 1 ) == 0 ) ) {

                                itemIndex++;
                            }

                            rowY = ( listTop + ( rowHeight * row ) - 0 ) - ( ( slideOffset != 0 ) && ( ( ( actionArg == itemIndex ) || ( findStep( actionArg, slideOffset ) == itemIndex ) ) ) ? slideOffset : 0 );
                            // For action 21, entry 0 adds 1 when sound is on. Entries 3 and 4 add
                            // the stored setting, which picks a state-specific text id.
                            rowTextId = ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xff ) + itemIndex] & 0xff ) + 0 + ( currentAction == 21 ? itemIndex == 0 ? SoundPlayer.enabled ? 1 : 0 : ( itemIndex == 3 ? difficultyLevel : ( itemIndex == 4 ? connectionType : 0 ) ) : 0 );

                            // Entries 1 and 2 of action 21 are built as label plus value, so the
                            // id is cleared to stop a second draw.
                            if( ( currentAction == 21 ) && ( ( itemIndex == 1 ) || ( itemIndex == 2 ) ) ) {

                                rowText = ScrollableText.texts[0][rowTextId];
                                rowText += " " + ( itemIndex == 1 ? (int) GameData.firstSettingValues[selectedMap] : (int) GameData.secondSettingValues[campaignIndex] );

                                rowTextId = -1;

                            }

                        } else {

                            ScrollableText.addSimple( 240, listTop + ( rowHeight * row ) - 0 - ( ( ( slideOffset != 0 ) && ( ( actionArg == itemIndex ) || ( findStep( actionArg, slideOffset ) == itemIndex ) ) ) ? slideOffset : 0 ), 1, ( ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + ( GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xff )] + itemIndex ) & 0xff ) + 0 );

                        }

                    }

                    if( rowText != null ) {

                        ScrollableText.addText( 240, rowY, 1, rowText, -1 );

                        if( itemIndex == actionArg )
                            rowWidth = ScrollableText.fonts[0].measure( rowText );

                        rowText = null;

                    } else if( rowTextId > -1 ) {

                        ScrollableText.addSimple( 240, rowY, 1, rowTextId );

                        if( itemIndex == actionArg )
                            rowWidth = ScrollableText.fonts[0].measure( ScrollableText.texts[0][rowTextId] );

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
                        dialogY = ( listTop + ( rowHeight * row ) );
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
                        if( GameData.iconFrames[13] >= 0 )
                            drawObject( index, px, py, GameData.iconFrames[13], -1 );
                    }

                }

                break;

            }

            case 4: {

                if( ( findStep( argSecondary, -1 ) >= 0 ) || ( findStep( actionArg, -1 ) >= 0 ) ) {

                    if( sub == 0 ) {
                        drawScaledFrame( index, px, py );
                    } else {
                        if( GameData.iconFrames[12] >= 0 )
                            drawObject( index, px, py, GameData.iconFrames[12], -1 );
                    }

                }

                break;

            }

            case 15: {

                if( ( sub < 2 ) || ( currentAction == 55 ) ) {

                    final int slot = sub == 0 ? 8 : ( sub == 1 ? 2 : ( sub == 2 ? 5 : ( sub == 3 ? 4 : 6 ) ) );

                    GameData.buttonRects[0][slot] = px;
                    GameData.buttonRects[2][slot] = GameData.gameLoop.textRows[3][index] & 0xff;

                    if( sub < 2 ) {
                        GameData.buttonRects[1][slot] = py;
                        GameData.buttonRects[3][slot] = GameData.gameLoop.textRows[4][index] & 0xff;
                    }

                    // For action 55, the side touch areas track the selected row's y and use a
                    // row-high area.
                    if( currentAction == 55 ) {
                        GameData.buttonRects[1][4] = GameData.buttonRects[1][6] = listTop - 4 + ( ( actionArg - argSecondary ) * rowHeight );
                        GameData.buttonRects[3][4] = GameData.buttonRects[3][6] = rowHeight;
                    }

                }

                break;

            }

        }


    }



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
                this.recordIntBy = x;
                this.stringBytesBz = y;
                return;
            }
            case 2: {
                if (attackQueued) {
                    // The drag size is worked out from the start stored by group 1; the attack is
                    // then sent once, and the cached text is dropped so it is fitted again.
                    deltaX = x - this.recordIntBy;
                    attackRange = y - this.stringBytesBz;
                    GameData.textBox.layoutAt(this.recordIntBy, this.stringBytesBz, deltaX, attackRange, 1, 213, 1);
                    sideTitle = null;
                    attackQueued = false;
                }
                GameData.textBox.drawPending(GameData.gameLoop.panels[layer]);
                return;
            }
            case 3: {
                if (GameData.textBox.atEnd) return;
                if (sub == 0) {
                    drawScaledFrame(arg, x, y);
                    return;
                }
                if (GameData.iconFrames[13] < 0) return;
                drawObject(arg, x, y, GameData.iconFrames[13], -1);
                return;
            }
            case 4: {
                if (GameData.textBox.atTop) return;
                if (sub == 0) {
                    drawScaledFrame(arg, x, y);
                    return;
                }
                if (GameData.iconFrames[12] < 0) return;
                drawObject(arg, x, y, GameData.iconFrames[12], -1);
                return;
            }
            case 5: {
                // The text is built and fitted once, then reused until it is cleared.
                if (this.sideTitle == null) {
                    this.sideTitle = ScrollableText.bytesToString(currentAction == 72 ? GameData.primaryItems : GameData.messageChars,
                            currentAction == 72 ? 0 : (int) GameData.messageOffsets[entryIndex],
                            currentAction == 72 ? GameData.loginLength : GameData.messageOffsets[entryIndex + 1] - GameData.messageOffsets[entryIndex]);
                    // The width allowed is the stored drag width minus how far this x lies past
                    // the start.
                    this.sideTitle = ScrollableText.fonts[0].truncate(this.sideTitle, deltaX - (x - this.recordIntBy));
                }
                ScrollableText.addText(x, y, 0, this.sideTitle, -1);
                return;
            }
            case 6: {
                // Direction value 2 is drawn as a star glyph in place of a sprite.
                if (currentAction == 72 || GameData.unitDirs[entryIndex] != 2) {
                    byte frame = currentAction == 72 ? (byte)1 : GameData.unitDirs[entryIndex];
                    drawSpriteGroup(frame + arg, x, y);
                    return;
                }
                ScrollableText.fonts[1].drawString(GameData.gameLoop.panels[layer], ScrollableText.starTag, originX + 15 + x, originX + 15 + y, 20);
                return;
            }
            case 15: {
                // Sub 0 writes hit box 8 and any other sub writes hit box 2; each box stores x, y
                // and the size taken from the map area row arg.
                byte slot = sub == 0 ? (byte)8 : 2;
                GameData.buttonRects[0][slot] = x;
                GameData.buttonRects[1][slot] = y;
                GameData.buttonRects[2][slot] = GameData.gameLoop.textRows[3][arg];
                GameData.buttonRects[3][slot] = GameData.gameLoop.textRows[4][arg];
            }
        }
    }

    private static boolean canMoveTo(int x, int y) {
        // The two proximity scans only run when the level's flag 16 is set; with it clear, the
        // move depends on the target search alone.
        if (GameData.playerUpgrades[GameData.gameLoop.sideFlag][16] != 0) {
            int weaponIndex;
            int count = 0;
            // Each level owns a block of 50 entries; level 2 scans indices 101 through 150
            // inclusive, and both loops start from this same first index.
            int i = weaponIndex = 50 * GameData.gameLoop.sideFlag + 1;
            int n = 50 * (GameData.gameLoop.sideFlag + 1);
            while (i <= n && count == 0) {
                if (GameData.gameLoop.bufferBytes[i + 1616] != 0) {
                    int dy = GameData.gameLoop.bufferBytes[i + 101] - y;
                    int dx = GameData.gameLoop.bufferBytes[i + 0] - x;
                    if (dx >= -15 && dx <= 15 && dy >= -15 && dy <= 15) {
                        // The neighbourhood window is 31 by 31 cells centred on offset 15, so a
                        // cell at dx, dy lives at 15 + (dy + 15) * 31 + dx past the base; dx = 0,
                        // dy = 0 lands on 15 + 465 = 480, the centre.
                        byte nflags = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[4] + 15 + (dy + 15) * 31 + dx];
                        // A negative cell byte never qualifies; otherwise the high bits (byte >>
                        // 3) must not exceed the rank of this entry, and the first match stops the
                        // scan.
                        count = nflags >= 0 && nflags >> 3 <= GameData.gameLoop.numberData[1][GameData.gameLoop.bufferBytes[i + 2323]] ? 1 : 0;
                    }
                }
                ++i;
            }
            i = weaponIndex;
            n = 50 * (GameData.gameLoop.sideFlag + 1);
            // The second scan runs only when the first found nothing, and it skips entries whose
            // low flag bit is set.
            while (i <= n && count == 0) {
                if (GameData.gameLoop.bufferBytes[i + 5454] != 0 && (GameData.gameLoop.bufferBytes[i + 6060] & 1) == 0) {
                    int dy = GameData.gameLoop.bufferBytes[i + 5353] - y;
                    int dx = GameData.gameLoop.bufferBytes[i + 5252] - x;
                    if (dx >= -15 && dx <= 15 && dy >= -15 && dy <= 15) {
                        byte nflags = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[4] + 15 + (dy + 15) * 31 + dx];
                        count = nflags >= 0 && nflags >> 3 <= GameData.engine.buildingSight[GameData.gameLoop.bufferBytes[i + 5656]] ? 1 : 0;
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
        GameData.engine.setBounds((byte)x, (byte)y, 5);
        GameData.engine.searchGroup = 0;
        // A move is allowed only when the search around the cell finds no target.
        return !GameData.engine.findTarget((byte)x, (byte)y, -1, 5, 1);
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
                        int secs = GameData.gameLoop.turnCount / 8 % 60;
                        int mins = GameData.gameLoop.turnCount / 8 / 60 % 60;
                        int hours = GameData.gameLoop.turnCount / 8 / 3600;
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
                        int unitPoints = GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][5];
                        ScrollableText.addText(x, y, 0, "" + unitPoints, -1);
                        break;
                    }
                }
                break;
            }
            case 2: {
                ScrollableText.addText(x, y, 2, "" + (int)GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][6], -1);
                break;
            }
            case 3: {
                switch (sub) {
                    case 0: {
                        ScrollableText.addSimple(x, y, 1, 252);
                        break;
                    }
                    case 1: {
                        int unitPoints = GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][7];
                        ScrollableText.addText(x, y, 0, "" + unitPoints, -1);
                        break;
                    }
                }
                break;
            }
            case 4: {
                ScrollableText.addText(x, y, 2, "" + (int)GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][8], -1);
                break;
            }
            case 5: {
                switch (sub) {
                    case 0: {
                        ScrollableText.addSimple(x, y, 0, 253);
                        break;
                    }
                    case 1: {
                        ScrollableText.addText(x, y, 2, "" + GameData.scoreA[GameData.gameLoop.sideFlag2], -1);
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
                        ScrollableText.addText(x, y, 2, "" + GameData.scoreA[GameData.gameLoop.sideFlag2 ^ 1], -1);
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
                this.itemCount = 18;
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
            GameData.buttonRects[0][slot] = x;
            GameData.buttonRects[1][slot] = y;
            GameData.buttonRects[2][slot] = GameData.gameLoop.textRows[3][arg];
            GameData.buttonRects[3][slot] = GameData.gameLoop.textRows[4][arg];
        }
    }

    private void drawUnitList(int group, int sub, int slot, int px, int py) {
        if (stateChanged) {
            this.itemCount = currentAction != 22 && currentAction != 120 ? this.recordIndex : this.pageCount;
            this.listCount = GameData.tileScale;
            // An out-of-range selection resets both the selection and the first visible row to 0.
            if (this.actionArg < 0 || this.actionArg >= this.itemCount) {
                this.argSecondary = 0;
                this.actionArg = 0;
            } else if (this.actionArg < this.argSecondary || this.actionArg >= this.argSecondary + this.listCount) {
                // When every row fits, the list is never scrolled.
                if (this.listCount >= this.itemCount) {
                    this.argSecondary = 0;
                } else {
                    this.argSecondary = BattleEngine.clamp(this.actionArg - this.listCount / 2, 0, this.itemCount - this.listCount);
                }
            }
        }
        switch (group) {
            case 0: {
                if (currentAction != 106 || !this.alternateMode) {
                    int scrKey = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[96] + currentAction] & 0xFF;
                    if (currentAction == 19 && this.flagAlpha) {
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
                ScrollableText.addText(px, py, 1, GameData.pageTexts[0][this.titleIndex], -1);
                return;
            }
            case 1: {
                // The row spacing is measured once per state change from the y recorded by group 2
                // and this row's y, so group 2 must be drawn before group 1, sub 0.
                if (this.stateChanged && sub == 0) {
                    attackRange = this.stringBytesBz - py;
                    this.stateChanged = false;
                }
                if (sub == 1) {
                    this.listTop = py;
                }
                int i = 0;
                // The loop stops at the visible count or at the end of the data, whichever comes
                // first, so a short last page draws fewer rows.
                while (i < this.listCount && this.argSecondary + i < this.itemCount) {
                    switch (sub) {
                        case 0: {
                            if (this.actionArg == this.argSecondary + i) {
                                this.drawSpriteGroup(slot, px, py);
                            }
                            break;
                        }
                        case 1: {
                            if (currentAction == 29) {
                                GameData.textBox.layoutBytes(px, py, 2, GameData.chatText, GameData.chatOffsets[this.argSecondary + i], GameData.chatOffsets[this.argSecondary + i + 1] - GameData.chatOffsets[this.argSecondary + i], -1);
                                GameData.cursorRight = ScrollableText.lastValue();
                            } else if (currentAction == 79 || currentAction == 108) {
                                ScrollableText.addText(px, py, 2, formatCount(GameData.gameIds[0][this.argSecondary + i], 1000000, 1000), -1);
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
                                ScrollableText.addText(px, py, 1, GameData.pageTexts[0][this.argSecondary + i], -1);
                                break;
                            }
                            if (currentAction != 109 && currentAction != 110) break;
                            GameData.textBox.layoutBytes(px, py, 1, GameData.messageChars, GameData.messageOffsets[this.argSecondary + i], GameData.messageOffsets[this.argSecondary + i + 1] - GameData.messageOffsets[this.argSecondary + i], -1);
                            break;
                        }
                        case 3: {
                            int w;
                            if (currentAction == 19 || currentAction == 20 || currentAction == 46 || currentAction == 106 || currentAction == 107) {
                                String s;
                                GameData.textBox.drawAll(GameData.gameLoop.panels[this.layer]);
                                drawFrame(GameData.gameLoop.panels[this.layer], px + 15, 0, GameData.cursorRight - px, 1000);
                                if (currentAction == 20 || currentAction == 107) {
                                    GameData.textBox.layoutBytes(px, py, 0, GameData.playerNames, GameData.playerNameOffsets[this.argSecondary + i], GameData.playerNameOffsets[this.argSecondary + i + 1] - GameData.playerNameOffsets[this.argSecondary + i], -1);
                                } else {
                                    s = ScrollableText.bytesToString(GameData.messageChars, GameData.messageOffsets[this.argSecondary + i], GameData.messageOffsets[this.argSecondary + i + 1] - GameData.messageOffsets[this.argSecondary + i]);
                                    // The name is fitted into the space between the shifted text
                                    // start and the right edge, less 10 pixels, so it cannot
                                    // overlap the column after it.
                                    String m = ScrollableText.fonts[0].truncate(s, GameData.cursorRight - px - GameData.cursorShift - 10);
                                    ScrollableText.addText(px + GameData.cursorShift, py, 0, m, -1);
                                    this.drawSpriteGroup(GameData.cursorSlot + GameData.spriteOffsets[this.argSecondary + i], GameData.cursorOriginX, GameData.cursorOriginY + attackRange * i);
                                    w = 0;
                                    // The first of the three bonus levels that is positive picks
                                    // the badge sprite; when none is positive, no badge is drawn.
                                    while (w < 3 && GameData.bonusLevels[w][this.argSecondary + i] <= 0) {
                                        ++w;
                                    }
                                    if (w < 3) {
                                        this.drawSpriteGroup(w + GameData.anchorSlot, GameData.anchorX, GameData.anchorY + attackRange * i);
                                    }
                                }
                                // w is the x just past the last text drawn; the count after it is
                                // clamped so it never starts past the right edge.
                                w = ScrollableText.lastValue() + ScrollableText.fonts[0].measure(ScrollableText.getLastText());
                                GameData.textBox.drawAll(GameData.gameLoop.panels[this.layer]);
                                // The clip target is reset to the whole surface so later drawing
                                // is not clipped to the name column.
                                drawFrame(GameData.gameLoop.panels[this.layer], 0, 0, 1000, 1000);
                                if (currentAction == 19 || currentAction == 46 || currentAction == 106) {
                                    ScrollableText.addText(Math.min(w, GameData.cursorRight) + 2, py - 2, 0, "" + (int)GameData.statCounts[0][this.argSecondary + i], 1);
                                } else if (currentAction == 20) {
                                    ScrollableText.addText(Math.min(w, GameData.cursorRight) + 2, py - 2, 0, formatCount(GameData.playerStats[2][this.argSecondary + i], 10000, 1000), 1);
                                }
                                break;
                            }
                            if (currentAction != 29 && currentAction != 79 && currentAction != 108) break;
                            GameData.textBox.drawAll(GameData.gameLoop.panels[this.layer]);
                            drawFrame(GameData.gameLoop.panels[this.layer], px + 15, 0, GameData.cursorRight - px, 1000);
                            String s = ScrollableText.bytesToString(GameData.gameTexts[0], GameData.gameTextOffsets[0][this.argSecondary + i], GameData.gameTextOffsets[0][this.argSecondary + i + 1] - GameData.gameTextOffsets[0][this.argSecondary + i]);
                            String m = ScrollableText.fonts[0].truncate(s, GameData.cursorRight - px - 30);
                            ScrollableText.addText(px, py, 0, m, -1);
                            w = 0;
                            if (currentAction == 29) {
                                w = ScrollableText.lastValue() + ScrollableText.fonts[0].measure(ScrollableText.getLastText());
                            }
                            GameData.textBox.drawAll(GameData.gameLoop.panels[this.layer]);
                            drawFrame(GameData.gameLoop.panels[this.layer], 0, 0, 1000, 1000);
                            if (currentAction != 29) break;
                            ScrollableText.addText(Math.min(w, GameData.cursorRight) + 2, py - 2, 0, "" + (int)GameData.recordFlags[this.argSecondary + i], 1);
                            break;
                        }
                        case 6: {
                            GameData.textBox.drawAll(GameData.gameLoop.panels[this.layer]);
                            if (currentAction == 19 || currentAction == 46 || currentAction == 20) {
                                ScrollableText.addText(px, py, 2, formatCount(GameData.playerScores[this.argSecondary + i], 1000000, 1000), -1);
                            } else if ((currentAction == 106 || currentAction == 107) && this.showSlots) {
                                ScrollableText.addText(px, py, 2, formatCount(GameData.slotCosts[this.argSecondary + i], 1000000, 1000), -1);
                            } else if (currentAction == 79 || currentAction == 108) {
                                GameData.textBox.layoutBytes(px, py, 2, GameData.gameTexts[1], GameData.gameTextOffsets[1][this.argSecondary + i], GameData.gameTextOffsets[1][this.argSecondary + i + 1] - GameData.gameTextOffsets[1][this.argSecondary + i], -1);
                            } else {
                                break;
                            }
                            // A value that ends left of the right edge is moved to that edge and
                            // the gap is redrawn, keeping the column aligned.
                            if (ScrollableText.lastValue() < GameData.cursorRight) {
                                ScrollableText.setLastValue(GameData.cursorRight);
                                drawFrame(GameData.gameLoop.panels[this.layer], GameData.cursorRight + 15, 0, px - GameData.cursorRight, 1000);
                                GameData.textBox.drawAll(GameData.gameLoop.panels[this.layer]);
                                drawFrame(GameData.gameLoop.panels[this.layer], 0, 0, 1000, 1000);
                            }
                            break;
                        }
                        case 4: {
                            if (currentAction == 19 || currentAction == 46 || currentAction == 20) {
                                ScrollableText.addText(px + GameData.cursorShift, py, 0, formatCount(GameData.playerStats[1][this.argSecondary + i], 10000, 1000) + "/" + formatCount(GameData.playerStats[0][this.argSecondary + i] - GameData.playerStats[1][this.argSecondary + i], 10000, 1000), -1);
                            } else if ((currentAction == 106 || currentAction == 107) && this.showSlots) {
                                ScrollableText.addText(GameData.cursorShift + px, py, 0, "" + (int)GameData.usedSlots[this.argSecondary + i] + "/" + (GameData.totalSlots[this.argSecondary + i] - GameData.usedSlots[this.argSecondary + i]), -1);
                            } else if (currentAction == 79 || currentAction == 108) {
                                ScrollableText.addText(px, py, 0, formatCount(GameData.gameIds[1][this.argSecondary + i], 1000000, 1000), -1);
                            }
                            // The next column is placed 2 pixels past the end of this text.
                            GameData.cursorRight = ScrollableText.lastValue() + ScrollableText.fonts[0].measure(ScrollableText.getLastText()) + 2;
                            break;
                        }
                        case 5: {
                            if (currentAction == 22 || currentAction == 120) {
                                ScrollableText.addText(px, py, 1, GameData.pageTexts[1][this.argSecondary + i], -1);
                                break;
                            }
                            if (currentAction == 29) {
                                GameData.textBox.layoutBytes(px, py, 1, GameData.textBytes, GameData.textStarts[this.argSecondary + i], GameData.textStarts[this.argSecondary + i + 1] - GameData.textStarts[this.argSecondary + i], -1);
                                break;
                            }
                            if (currentAction != 106 && currentAction != 107 || !this.detailMode && !this.alternateMode) {
                                if (currentAction != 109 && currentAction != 110) break;
                                GameData.textBox.layoutBytes(px, py, 1, GameData.playerNames, GameData.playerNameOffsets[this.argSecondary + i], GameData.playerNameOffsets[this.argSecondary + i + 1] - GameData.playerNameOffsets[this.argSecondary + i], -1);
                                break;
                            }
                            GameData.textBox.layoutBytes(px, py, 1, GameData.extraTexts, GameData.extraTextOffsets[this.argSecondary + i], GameData.extraTextOffsets[this.argSecondary + i + 1] - GameData.extraTextOffsets[this.argSecondary + i], -1);
                            break;
                        }
                        case 7: {
                            if (currentAction != 19 && currentAction != 46 && currentAction != 106) break;
                            if (GameData.unitDirs[this.argSecondary + i] != 2) {
                                this.drawSpriteGroup(GameData.unitDirs[this.argSecondary + i] + slot, px, py);
                                break;
                            }
                            ScrollableText.fonts[1].drawString(GameData.gameLoop.panels[this.layer], ScrollableText.starTag, px + (this.originX + 15), py + (this.originX + 15), 20);
                        }
                    }
                    py += attackRange;
                    ++i;
                }
                break;
            }
            case 2: {
                if (!this.stateChanged) return;
                this.stringBytesBz = py;
                return;
            }
            case 4: {
                // The scroll-down arrow shows only while more rows lie below the window.
                if (this.argSecondary + this.listCount >= this.itemCount) return;
                if (sub == 0) {
                    this.drawScaledFrame(slot, px, py);
                    return;
                }
                if (GameData.iconFrames[13] < 0) return;
                this.drawObject(slot, px, py, GameData.iconFrames[13], -1);
                return;
            }
            case 5: {
                // The scroll-up arrow shows only once the window has moved down from the top.
                if (this.argSecondary <= 0) return;
                if (sub == 0) {
                    this.drawScaledFrame(slot, px, py);
                    return;
                }
                if (GameData.iconFrames[12] < 0) return;
                this.drawObject(slot, px, py, GameData.iconFrames[12], -1);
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
                GameData.buttonRects[0][index] = px;
                GameData.buttonRects[1][index] = py;
                // The width is masked to 0..255 here, while the other hit boxes keep the signed
                // byte.
                GameData.buttonRects[2][index] = GameData.gameLoop.textRows[3][slot] & 0xFF;
                GameData.buttonRects[3][index] = GameData.gameLoop.textRows[4][slot];
            }
        }
    }

    private void drawActions(int group, int sub, int arg, int x, int y) {
        switch (group) {
            case 0: {
                // The first button is hidden when its per-screen bit is clear, when a message is
                // showing, or when screen 125 still has that button locked.
                if (GameData.gameLoop.sideFlag == 0 && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[102] + (currentAction >> 3)] & 1 << (currentAction & 7)) == 0 && (forceButtons || sub > 0) && (currentAction != 125 || !GameData.dialogFlagA && GameData.buttonLockActive) || GameData.gameLoop.sideFlag == 1 && GameData.messageShown || GameData.gameLoop.sideFlag == 0 && currentAction == 125 && !GameData.dialogFlagA && GameData.buttonLockActive || currentAction == 125 && !GameData.dialogFlagA) break;
                if (sub == 2) {
                    if (GameData.iconFrames[14] < 0) return;
                    this.drawObject(arg, x, y, GameData.iconFrames[14], -1);
                    return;
                }
                // The pressed frame, arg + 1, is shown only while no move is active and input is
                // free.
                boolean moving = sub == 1 && mode == -1 && !GameData.inputLocked && GameData.gameLoop.sideFlag == 1;
                this.drawSpriteGroup((moving ? 1 : 0) + arg, x, y);
                return;
            }
            case 1: {
                if (GameData.gameLoop.sideFlag == 0 && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[103] + (currentAction >> 3)] & 1 << (currentAction & 7)) == 0 && (forceButtons || sub > 0) && (currentAction != 125 || !GameData.dialogFlagB && GameData.buttonLockActive) || GameData.gameLoop.sideFlag == 0 && currentAction == 125 && !GameData.dialogFlagB && GameData.buttonLockActive || currentAction == 125 && !GameData.dialogFlagB || GameData.gameLoop.sideFlag == 1 && mode < 0 && this.garrison == 0 && this.cursorMode < 0 && this.carriedUnit < 0 && GameData.gameLoop.tableA[0][50] <= 0 && !GameData.messageShown && !GameData.inputLocked) break;
                if (sub == 2) {
                    if (GameData.iconFrames[15] < 0) return;
                    this.drawObject(arg, x, y, GameData.iconFrames[15], -1);
                    return;
                }
                boolean stay = sub == 1 && this.cursorMode < 0 && this.carriedUnit < 0 && this.garrison == 0 && mode == -1 && !GameData.messageShown && !GameData.inputLocked && GameData.gameLoop.sideFlag == 1 && GameData.gameLoop.tableA[0][50] == 0;
                this.drawSpriteGroup((stay ? 1 : 0) + arg, x, y);
                return;
            }
            case 2: 
            case 3: 
            case 4: {
                this.isDragging = false;
                // In the first turn the paging labels are not drawn, and the counter is also
                // hidden while input is locked.
                if (GameData.gameLoop.firstTurn && GameData.inputLocked || (group == 3 || group == 4) && GameData.gameLoop.firstTurn) return;
                if (!GameData.gameLoop.firstTurn) {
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
                            pages = GameData.firstSettingValues[this.selectedMap];
                            break;
                        default:
                            pages = 0;
                            break;
                    }
                    if (pages > 0) {
                        if (group == 2) {
                            // The label shows the 1-based position; page 2 with 10 items per page,
                            // selection 3 and 40 items reads 24/40.
                            ScrollableText.addText(x, y, 1, pages * this.counterCz + this.actionArg + 1 + "/" + this.pageCount, -1);
                        } else if (pages < this.pageCount) {
                            // group 3 draws half a text width to the left, group 4 to the right
                            this.drawSpriteGroup(arg, ScrollableText.fonts[0].measure(ScrollableText.getLastText()) * ((group - 3) * 2 - 1) / 2 + x, y);
                        }
                        // This flag lets group 15 add hit boxes 4 and 6 for the arrows only while
                        // they are visible.
                        this.isDragging = true;
                    }
                    return;
                }
                if (this.lastTime >= GameData.gameLoop.frameTime) {
                    ScrollableText.addSimple(x, y, 1, 294);
                    return;
                }
                if (GameData.gameLoop.sideFlag == 1 && (GameData.gameLoop.runState == 2 || GameData.gameLoop.runState == 1)) {
                    ScrollableText.addSimple(x, y, 1, 295);
                    return;
                }
                if (mode == 151) {
                    ScrollableText.addSimple(x, y, 1, 280 + this.actionArg + (this.actionArg == 2 ? 2 * this.variant : 0));
                    return;
                }
                if (GameData.gameLoop.runState != 3) return;
                if (this.dialogState >= GameData.gameLoop.frameTime) {
                    ScrollableText.addSimple(x, y, 1, 288 + this.dialogStep);
                    return;
                }
                // The pending operation starts at 1, so operation 1 shows text 292.
                ScrollableText.addSimple(x, y, 1, 292 + GameData.gameLoop.speedFactor - 1);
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
                    this.drawSpriteGroup((GameData.gameLoop.runState != 3 ? 0 : GameData.gameLoop.speedFactor) + arg, x, y);
                }
                // The message stays up until 2000 time units have passed, but only in mode 1 with
                // no move active.
                if (GameData.messageTime + 2000L >= (long)GameData.gameLoop.frameTime && GameData.gameLoop.sideFlag == 1 && mode < 0) return;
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
                GameData.buttonRects[0][index] = x;
                GameData.buttonRects[1][index] = y;
                GameData.buttonRects[2][index] = GameData.gameLoop.textRows[3][arg];
                GameData.buttonRects[3][index] = GameData.gameLoop.textRows[4][arg];
                // Boxes 10 and 11 are widened by 5 pixels on each side; they grow vertically only
                // while no message is showing.
                if (index == 10 || index == 11) {
                    GameData.buttonRects[0][index] = GameData.buttonRects[0][index] - 5;
                    if (!GameData.messageShown) {
                        GameData.buttonRects[1][index] = GameData.buttonRects[1][index] - 5;
                    }
                    GameData.buttonRects[2][index] = GameData.buttonRects[2][index] + 10;
                    if (!GameData.messageShown) {
                        GameData.buttonRects[3][index] = GameData.buttonRects[3][index] + 10;
                    }
                    return;
                }
                if (!GameData.messageShown) return;
                GameData.buttonRects[0][index] = GameData.buttonRects[0][index] - 5;
                GameData.buttonRects[2][index] = GameData.buttonRects[2][index] + 10;
                // The extra 5 pixels of height are added only when the box already reaches the
                // bottom 5 pixels of the screen.
                if (GameData.buttonRects[1][index] + GameData.buttonRects[3][index] <= GameLoop.textWidth - 5) return;
                GameData.buttonRects[3][index] = GameData.buttonRects[3][index] + 5;
            }
        }
    }



	private void storePosition(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 1:
			ScrollableText.addSimple(x, y, 1, this.menuTitleIds[GameData.currentMenu] + 0);
			break;
		case 2:
			GameData.chatLeft = x;
			GameData.chatTop = y;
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
			if (GameData.request != null && GameData.request.sentCount > 0) {
				this.drawObject(id, x, y, this.frameTick, -1);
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
			GameData.buttonRects[0][slot] = x;
			GameData.buttonRects[1][slot] = y;
			GameData.buttonRects[2][slot] = GameData.gameLoop.textRows[3][id] & 255;
			GameData.buttonRects[3][slot] = GameData.gameLoop.textRows[4][id];
			break;
		default:
			break;
		}

	}

	private void drawElement(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 2:
			if (!GameData.gameLoop.locked) {
				GameData.chatWidth = x - GameData.chatLeft;
				GameData.moveY = y - GameData.chatTop;
				if (GameData.messageCount > 0) {
					if (this.layoutDirty) {
						GameData.textBox.wrapText(GameData.chatTop, GameData.chatWidth, GameData.moveY, 0);
					}

					GameData.textBox.drawLines(GameData.gameLoop.panels[this.layer], GameData.chatLeft);
					if (GameData.textBox.visibleLines < GameData.textBox.totalLines) {
						// Scroll bar position and length
						int barY = (GameData.panelY + GameData.moveY * GameData.textBox.scrollOffset / GameData.textBox.totalLines) / 1 * 1;
						int barHeight = (GameData.moveY * GameData.textBox.visibleLines / GameData.textBox.totalLines + 0) / 1 * 1;
						this.drawFrame(GameData.gameLoop.panels[this.layer], 0, barY + 10, 1000, barHeight + 1);
						this.drawSpriteGroup(GameData.panelZ, GameData.panelX, GameData.panelY);
						// Clip is widened back to the full area after the bar is drawn.
						this.drawFrame(GameData.gameLoop.panels[this.layer], 0, 0, 1000, 1000);
					}
				}

				GameData.buttonRects[0][8] = GameData.buttonRects[0][2];
				// Slot 8 mirrors slot 2 shifted down by half of attackRange + 6, and slot 2's
				// height is set to that same half.
				GameData.buttonRects[3][8] = GameData.buttonRects[3][2] = (this.attackRange + 6) / 2;
				GameData.buttonRects[1][8] = GameData.buttonRects[1][2] + (this.attackRange + 6) / 2;
				GameData.buttonRects[2][8] = GameData.buttonRects[2][2];
			}
			break;
		case 3:
			if (step == 0) {
				this.markedA = x;
			} else {
				this.markRow = x - this.markedA;
			}

			this.markCol = y;
			break;
		case 4:
			if (this.stateChanged) {
				GameData.nameBytes = GameData.inputBytes;
				GameData.nameEnd = GameData.inputEnd;
				GameData.nameCaret = GameData.nameEnd;
				this.scrollOffset = 0;
				if (this.animFrame >= 5) {
					this.animFrame = 0;
				}

				this.stateChanged = false;
			}

			// A picked character is dropped after more than one second without renewal.
			if (GameData.gameLoop.frameTime - GameData.progressLevel > 1000L) {
				GameData.progressLevel = 0L;
				GameData.selectedIndex = -1;
			}

			this.scrollCameraToCursor();
			GameData.textBox.drawAll(GameData.gameLoop.panels[this.layer]);
			this.drawFrame(GameData.gameLoop.panels[this.layer], this.markedA + 0 * 0 + 15, 0, this.markRow, 1000);
			if (this.enabled) {
				GameData.textBox.layoutBytes(this.markedA - this.scrollOffset + 0, this.markCol + 0, 0, GameData.nameBytes, 0, GameData.nameEnd, -1);
				GameData.textBox.drawAll(GameData.gameLoop.panels[this.layer]);
			}

			this.drawFrame(GameData.gameLoop.panels[this.layer], 0, 0, 1000, 1000);
			// Blinking cursor, kept visible while a character is being picked
			if (this.actionPending && this.enabled && ((GameData.gameLoop.frameTime / 500L & 1L) == 0L || GameData.selectedIndex >= 0)) {
				this.drawScaledFrame(id, this.targetOffset + x - this.scrollOffset, y);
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
				this.drawScaledFrame(id, ScrollableText.decodeIndex(bytes, Math.min(length, GameData.maxRun) + start) - ScrollableText.decodeIndex(GameData.blockBytes[GameData.blockIndex[this.animFrame]], GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex]) + 0 + (x - 0), y);
			}
			break;
		case 7:
			if (GameData.selectedIndex >= 0) {
				GameData.textBox.layoutBytes(x, y, 0, GameData.blockBytes[GameData.blockIndex[this.animFrame]], GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex], GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex + 1] - GameData.blockOffsets[GameData.blockIndex[this.animFrame]][GameData.selectedIndex] - (GameData.selectedIndex == 0 ? 8 : 0), -1);
			}
			break;
		case 15:
			int slot = step == 0 ? 1 : 3;
			GameData.buttonRects[0][slot] = x;
			GameData.buttonRects[1][slot] = y;
			GameData.buttonRects[2][slot] = GameData.gameLoop.textRows[3][id] & 255;
			GameData.buttonRects[3][slot] = GameData.gameLoop.textRows[4][id];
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
			this.baseY = GameData.scrolling ? y - this.originY : 0;
			break;
		case 3:
			if (step == 0) {
				this.markedA = x;
				this.markCol = this.baseY + y;
			} else {
				this.markRow = x - this.markedA;
				this.drawFrame(GameData.gameLoop.panels[this.layer], this.markedA + 0 * 0 + 15, 0, this.markRow, 1000);
				GameData.textBox.layoutBytes(this.markedA + 0, this.markCol + 0, 0, GameData.scrollLimit, 0, GameData.scrollSpeed, -1);
				GameData.textBox.drawAll(GameData.gameLoop.panels[this.layer]);
				this.drawFrame(GameData.gameLoop.panels[this.layer], 0, 0, 1000, 1000);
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
			if (GameData.noticeMode != 1) {
				GameData.dragOffset = 0;
				GameData.dragAnchor = 0;
			} else {
				GameData.dragAnchor = y - this.originY;
				if (GameData.scrollSpeed <= 0 && !GameData.scrolling && GameData.dragOffset != 0) {
					GameData.dragOffset = 0;
					GameData.dragChanged = true;
				}
			}
			break;
		case 2:
			if (GameData.noticeMode == 1 && (GameData.scrollSpeed > 0 || GameData.scrolling)) {
				// Drag moves twice as far when both scroll speed and scrolling are active.
				int newOffset = (y - this.originY - GameData.dragAnchor) * (GameData.scrollSpeed > 0 && GameData.scrolling ? 2 : 1);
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
					// Notice 127 (the server's message) shows text 213, any other notice the text after it.
					GameData.textBox.layoutAt(GameData.sliderX, GameData.sliderY, GameData.sliderDx, GameData.sliderDy, 1, GameData.noticeValue == 127 ? 213 : GameData.noticeValue + 1, 3);
					GameData.dragChanged = false;
				}

				GameData.textBox.drawPending(GameData.gameLoop.panels[this.layer]);
			}
			break;
		default:
			break;
		}

	}

	// Removes every entry with the given id and shifts the following entries down.
	private static void buildEntries(int id) {
		// After a shift the same index is checked again, because the shift moves the next entry
		// into the index just checked; each shift also writes -1 into the last id slot
		// only, leaving the last key and value untouched.
		for(int i = 0; i < GameData.extraGroup.length; ++i) {
			if (GameData.extraGroup[i] == id) {
				for(int j = i; j < GameData.extraGroup.length - 1; ++j) {
					GameData.extraGroup[j] = GameData.extraGroup[j + 1];
					GameData.extraKey[j] = GameData.extraKey[j + 1];
					GameData.extraValue[j] = GameData.extraValue[j + 1];
				}

				GameData.extraGroup[GameData.extraGroup.length - 1] = -1;
				--i;
			}
		}

	}

	private void drawClock(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 0:
			if (step == 0) {
				this.drawObject(id, x, y, this.frameTick, -1);
			} else {
				int textId;
				if (GameData.gameLoop.stateCode != 1 && GameData.gameLoop.stateCode != 2) {
					textId = 0;
				} else if (this.flashStart <= 0L && GameData.gameAttributes[6][0] != 127) {
					textId = 2;
				} else {
					textId = 1;
				}

				GameData.statusText = ScrollableText.getText(285 + textId);
				// The time is appended only while the flashStart is negative and the limit is below
				// 127; a limit of 127 also keeps text id 2 from being chosen above.
				if (this.flashStart < 0L && GameData.gameAttributes[6][0] < 127) {
					// Remaining time as mm:ss, at 8 ticks per second
					int minutes = (GameData.gameAttributes[6][0] * 60 * 8 - GameData.gameLoop.turnCount) / 480;
					int seconds = (GameData.gameAttributes[6][0] * 60 * 8 - GameData.gameLoop.turnCount) / 8 % 60;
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
		switch(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[97] + item]) {
		case -5:
			if (this.savedState < 0) {
				this.mode = (short)this.progressLevel;
				if (this.active) {
					this.stateChanged = true;
				}

				GameData.gameLoop.speedFactor = 1;
				this.phase = 4;
			} else {
				this.handleAction(this.savedState, false);
				this.actionArg = this.progressLevel;
				this.argSecondary = this.savedArg1;
			}
			break;
		case -7:
			// Sound is restored afterwards only if it was turned off here.
			int soundPaused = 0;
			if (SoundPlayer.enabled && GameLoop.soundOn) {
				SoundPlayer.enabled = false;
				GameData.gameLoop.pauseSound();
				++soundPaused;
			}

			this.enterScreen((String)null, ScrollableText.getHint(3), this.currentAction, false, false, -1, true, true);
			// These pauses hold the waiting screen around the blocking SMS send.
			GameConfig.pause(500L);
			boolean sent = SmsSender.sendSms(this.labels[0], GameData.smsText);
			GameLoop.markTime();
			GameConfig.pause(2000L);
			this.resetState();
			if (sent) {
				this.handleAction(this.entryMode == 6 ? 98 : 36, true);
			} else {
				this.handleAction(37, true);
			}

			if (soundPaused != 0) {
				SoundPlayer.enabled = true;
				GameData.gameLoop.ensureSound();
			}

			this.saveProfile();
			break;
		case -6:
			switch(this.actionArg) {
			case 0:
				if (GameLoop.soundOn) {
					SoundPlayer.enabled = !SoundPlayer.enabled;
					if (SoundPlayer.enabled) {
						GameData.gameLoop.startSound(true);
					} else {
						GameData.gameLoop.stopSound();
					}
				}
				break;
			case 1:
				// Map, campaign and connection choices cycle and wrap to zero after their last
				// value.
				this.selectedMap = (this.selectedMap + 1) % GameData.firstSettingValues.length;
				this.saveProfile();
				break;
			case 2:
				this.campaignIndex = (this.campaignIndex + 1) % GameData.secondSettingValues.length;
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
					GameData.gameLoop.messenger.disconnect();
				}
				GameData.request.lastTime = 0L;
				GameData.request.timestamp = 0L;
				this.saveProfile();
				break;
			default:
				break;
			}
			break;
		case -4:
			this.loadResource(GameConfig.portalId == 1 ? "http://store.example/dn.php?d=4&t=1&q=7&vnd=VENDOR_ID" : "http://wap.publisher.example/?p=mtog&l=ru");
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
			byte slot = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + step];
			GameData.buttonRects[0][slot] = x;
			GameData.buttonRects[1][slot] = y;
			GameData.buttonRects[2][slot] = GameData.gameLoop.textRows[3][id];
			GameData.buttonRects[3][slot] = GameData.gameLoop.textRows[4][id];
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
				this.drawScaledFrame((kind == 3 ? this.recordShortI : (byte)0) + id, x, y);
				return;
			case 2:
				ScrollableText.addText(x, y, 0, "" + (int)GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + kind - 1], kind - 1 == this.actionArg ? 2 : 1);
				return;
			default:
				return;
			}
		}

	}

	private void runItemAction(int item) {
		switch(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[97] + item]) {
		case -10:
		case -9:
			if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[97] + item] == -9) {
				if (GameData.newsTypes[0] != 1) {
					// The flag is set just before the check, so the dialog always opens while the
					// game being played (record 0) allows chat.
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

			if (GameData.arrayD[GameData.selectedItem] > 0) {
				// The count is decremented and the message queued before the sprite loads, so a
				// failed image load still uses up the item.
				--GameData.arrayD[GameData.selectedItem];
				GameData.activeIndex = GameData.completedIndex = GameData.selectedItem;
				GameData.itemTimes[GameData.gameLoop.sideFlag] = GameData.turnStartTick = GameData.gameLoop.turnCount;
				// Outgoing message layout: opcode 8, the item's minutes of effect as two bytes high
				// first, then its 17 effect bytes, 20 bytes in all; saveLength advances by the same
				// amount.
				GameData.saveBuffer[this.saveLength++] = 8;
				GameData.saveBuffer[this.saveLength++] = (byte)(GameData.arrayF[GameData.selectedItem] >> 8);
				GameData.saveBuffer[this.saveLength++] = (byte)GameData.arrayF[GameData.selectedItem];

				for (int i = 0; i < 17; ++i) {
					GameData.saveBuffer[this.saveLength++] = GameData.arrayG[i][GameData.selectedItem];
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
		this.targetUnit = -1;
		this.attackQueued = true;
		if (GameData.gameLoop.menuReady) {
			this.angle = 271;
			this.facing = 0;
		} else {
			GameData.gameLoop.speedFactor = 1;
			this.phase = 4;
			if (this.previousMode >= 0) {
				this.restoreState();
			}
		}
	}

	private void drawObject(int objectId, int x, int y, int variant, int markerIndex) {
		try {
			// The variant wraps within the object's frame range, so frame always lies between
			// frameInfo[5] and frameInfo[6] for that object.
			int frame = GameData.gameLoop.textOffsets[5][objectId] + variant % (GameData.gameLoop.textOffsets[6][objectId] - GameData.gameLoop.textOffsets[5][objectId] + 1);
			if (objectId == 59) {
				// Only object 59 records its position and a marker value, which needs a valid
				// markerIndex; callers pass -1 elsewhere.
				this.perspectiveX = x;
				this.perspectiveIndex = GameData.engine.projAngle[markerIndex];
			}

			if (GameData.gameLoop.textRows[9][frame] == 0) {
				this.drawScaledFrame(GameData.gameLoop.textOffsets[7][frame], x + GameData.gameLoop.textRows[7][frame], y + GameData.gameLoop.textRows[8][frame]);
			} else {
				this.drawSpriteGroup(GameData.gameLoop.textOffsets[7][frame], x + GameData.gameLoop.textRows[7][frame], y + GameData.gameLoop.textRows[8][frame]);
			}

			// perspectiveX returns to -1000 after a normal draw; if drawing throws, the reset is
			// skipped.
			this.perspectiveX = -1000;
		} catch (Exception ignored) {
		}

	}

	private void handleNetworkAction(int item) {
		switch(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[97] + item]) {
		case -12:
			String template = GameConfig.getNonEmptyString(GameConfig.nameKey);
			if (template != null) {
				this.loadResource(GameConfig.replaceAll(template, "[S]", this.currentText));
			}
			break;
		case -11:
			String url = null;

			try {
				url = this.labelH;
				url = url + (url.indexOf('?') > -1 ? "&" : "?");
				url = url + "product_id=" + GameConfig.productId;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (url != null) {
				this.loadResource(url);
			}

			GameData.gameLoop.exitGame((String)null);
			break;
		case -3:
			try {
				if (this.currentAction == 0) {
					if (GameConfig.marketUrl != null && GameConfig.checkUrl(GameConfig.marketUrl)) {
						GameData.gameLoop.exitGame((String)null);
					}
				} else if (this.currentAction == 47) {
					this.loadResource(GameConfig.replaceAll(GameConfig.replaceAll(GameConfig.readUtfBytes(new byte[]{0, 69, 104, 116, 116, 112, 58, 47, 47, 97, 114, 116, 111, 102, 119, 97, 114, 111, 110, 108, 105, 110, 101, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 115, 114, 118, 47, 112, 114, 111, 102, 105, 108, 101, 46, 112, 104, 112, 63, 108, 61, 91, 76, 93, 38, 115, 101, 115, 115, 105, 111, 110, 61, 91, 83, 93}, true), "[L]", GameConfig.languageId), "[S]", this.currentText));
				} else if (this.currentAction == 17) {
					this.loadResource("http://game.example/mod/?uid=" + this.computeChecksum() + "&key=" + this.keySeed * (GameData.profileStats[1] + 1) * (GameData.profileStats[2] + 1) * (GameData.profileStats[3] + 1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case -2:
			GameData.gameLoop.exitGame((String)null);
			break;
		default:
			break;
		}

	}

	private void updateTiles(int amount) {
		// Mode 1: selectedUnit is a unit id of the other player (1..50 or 51..100); mode 2: its
		// negative is such an id; mode 3: selectedUnit lies in the other player's 1001..1100 band
		// counting by 100; mode 0 otherwise.
		int mode = selectedUnit > (GameData.gameLoop.sideFlag ^ 1) * 50 && selectedUnit <= (GameData.gameLoop.sideFlag ^ 1) * 50 + 50 ? 1 : (-selectedUnit > (GameData.gameLoop.sideFlag ^ 1) * 50 && -selectedUnit <= (GameData.gameLoop.sideFlag ^ 1) * 50 + 50 ? 2 : (selectedUnit >= (GameData.gameLoop.sideFlag ^ 1) * 100 + 1000 + 1 && selectedUnit < ((GameData.gameLoop.sideFlag ^ 1) + 1) * 100 + 1000 + 1 ? 3 : 0));

		for (int i = 0; i < GameData.gameLoop.tableA[0][50]; ++i) {
			// Unit ids of this player start at playerIndex * 50 + 1, so the slot is 0..49.
			int slot = GameData.gameLoop.tableA[0][i] - (GameData.gameLoop.sideFlag * 50 + 1);

			boolean pending = false;
			// Orders marked -3 or -4 are remembered before being overwritten, because they change
			// the flag value written below.
			if (GameData.unitStatus[slot] == -3 || GameData.unitStatus[slot] == -4) {
				pending = true;
			}

			// In mode 2, units of type class above 1 aim at the target's stored cell; others are
			// clamped into the target's footprint, whose size comes from spriteInfo rows 18 and
			// 19.
			GameData.unitStatus[slot] = (byte)(mode == 2 ? (GameData.gameLoop.numberData[3][GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] > 1 ? GameData.gameLoop.bufferBytes[-selectedUnit + 5252] : BattleEngine.clamp(GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 0], GameData.gameLoop.bufferBytes[-selectedUnit + 6363], GameData.gameLoop.bufferBytes[-selectedUnit + 6363] + GameData.gameLoop.textRows[18][GameData.gameLoop.bufferBytes[-selectedUnit + 5656]] - 1)) : this.pointerX);
			GameData.orderY[slot] = (byte)(mode == 2 ? (GameData.gameLoop.numberData[3][GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] > 1 ? GameData.gameLoop.bufferBytes[-selectedUnit + 5353] : BattleEngine.clamp(GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 101], GameData.gameLoop.bufferBytes[-selectedUnit + 6464], GameData.gameLoop.bufferBytes[-selectedUnit + 6464] + GameData.gameLoop.textRows[19][GameData.gameLoop.bufferBytes[-selectedUnit + 5656]] - 1)) : this.pointerY);
			short target = mode > 0 && GameData.gameLoop.numberData[3][GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][i] + 2323]] > 0 && (((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][this.pointerX >> 5][this.pointerY] >> (this.pointerX & 0x1f)) & 1) != 0 || ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][this.pointerX >> 5][this.pointerY] >> (this.pointerX & 0x1f)) & 1) != 0 && mode >= 2) ? (mode <= 2 ? selectedUnit : (short)126) : 0;

			GameData.orderTypes[slot] = (byte)target;
			GameData.orderParam[slot] = mode == 3 ? 0 : (mode == 1 ? GameData.gameLoop.bufferBytes[selectedUnit + 3030] : GameData.gameLoop.bufferBytes[-selectedUnit + 5858]);
			// Flags are amount for a fresh order, or 3 * amount - 1 when the slot held a pending
			// order.
			GameData.unitOrderFlag[slot] = (byte)((pending ? 2 * amount - 1 : 0) + amount);
			this.setFrameDelay(mode > 0 ? (short)248 : (short)246);
		}

		// Pending orders are cleared only after every listed unit was updated.
		GameData.gameLoop.pendingOrders = 0;

	}

	// Draws unit markers on the visible cells around the map view.
	private void drawMapCells(int groupId) {
		byte savedLayer = this.layer;
		// Markers draw on layer 2; the caller's layer is restored at the end.
		this.layer = 2;
		this.drawSpriteGroup(groupId, -15, -10);

		int left = GameData.engine.originX + 8 - this.anchorX;
		int top = GameData.engine.originY + GameData.engine.viewRows / 2 - this.anchorY;

		for (int row = 0; row < this.anchorY * 2; ++row) {
			if (top + row >= 0 && top + row < GameData.engine.mapHeight) {
				for (int col = 0; col < this.anchorX * 2; ++col) {
					// Bit (column & 31) of word column >> 5 in the row's visibility holds whether
					// this player sees the cell.
					if (left + col >= 0 && left + col < GameData.engine.mapWidth && ((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][0][left + col >> 5][top + row] >> (left + col & 0x1f)) & 1) != 0) {
						short cell = GameData.gameLoop.cellShorts[top + row][left + col];
						if (cell >= 1 && cell <= 100) {
							if (((GameData.gameLoop.hitBoxes[GameData.gameLoop.sideFlag][1][left + col >> 5][top + row] >> (left + col & 0x1f)) & 1) != 0) {
								int base = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[68] + GameData.gameLoop.bufferBytes[cell + 2323]] + 2148;
								this.drawSpriteGroup((cell - 1) / 50 * 4 + base, col - 90 - 15 + 0, row - 60 - 10 + 0);
							}
						} else if (-cell >= 1 && -cell <= 100 && ((GameData.gameLoop.bufferBytes[-cell + 6060] >> 1) & 1) != 0 && GameData.gameLoop.bufferBytes[-cell + 5252] == left + col && GameData.gameLoop.bufferBytes[-cell + 5353] == top + row) {
							this.drawSpriteGroup((-cell - 1) / 50 * 4 + 2148, col - 90 - 15 + 0, row - 60 - 10 + 0);
						}
					}
				}
			}
		}

		this.lastPosition = GameData.gameLoop.turnCount;
		this.layer = savedLayer;
	}

	private final void adjustScroll(int delta) {
		if (this.deployed) {
			// The upper bound is at least 0, so short content cannot scroll.
			GameData.textBox.scrollOffset = BattleEngine.clamp(GameData.textBox.scrollOffset + delta, 0, Math.max(GameData.textBox.totalLines - GameData.textBox.visibleLines, 0));
		} else if (this.mode == 136) {
			// Slider values stay within 0..50.
			GameData.sliderValues[this.actionArg] = (byte)BattleEngine.clamp(GameData.sliderValues[this.actionArg] + delta, 0, 50);
		}
	}

	@Override
	final void reset() {
		int i;
		for (i = 0; i < 50; ++i) {
			GameData.unitStatus[i] = -1;
		}

		for (i = 0; i < GameData.extraGroup.length; ++i) {
			GameData.extraGroup[i] = -1;
		}

		for (i = 0; i < 128; ++i) {
			for (int j = 0; j < 128; ++j) {
				GameData.placementCells[i][j] = -1;
			}
		}

	}

	@Override
	final void onEvent(int newMenu) {
		// Drag and step state reset only when the menu actually changes.
		if (GameData.currentMenu != newMenu) {
			GameData.messageCount = 0;
			GameData.menuSteps = 0;
		}

		GameData.currentMenu = newMenu;
		GameData.lastMenu = newMenu;
	}

	final void drawSpriteGroup(int groupId, int x, int y) {
		// Groups from 2321 upward are drawn only when showAll is set.
		if (GameData.gameLoop.showAll || groupId < 2321) {
			if (groupId == 2086) {
				// Caption centred on the group's first frame
				short first = GameData.gameLoop.textOffsets[0][groupId];
				short sprite = GameData.gameLoop.textOffsets[2][first];
				ScrollableText.fonts[0].drawString(GameData.gameLoop.panels[this.layer], ScrollableText.caption, GameData.gameLoop.textOffsets[3][first] + x + 15 + this.originX + ((GameData.gameLoop.textRows[3][sprite] & 255) >> 1), GameData.gameLoop.textOffsets[4][first] + y + 10 + this.originY + ((GameData.gameLoop.textRows[4][sprite] & 255) >> 1) - ScrollableText.fonts[0].lineHeight, 3);
			} else {
				for (int frame = GameData.gameLoop.textOffsets[0][groupId]; frame <= GameData.gameLoop.textOffsets[1][groupId]; ++frame) {
					short sprite = GameData.gameLoop.textOffsets[2][frame];
					if (GameData.gameLoop.textRows[6][frame] == 0) {
						this.drawScaledFrame(sprite, GameData.gameLoop.textOffsets[3][frame] + x, GameData.gameLoop.textOffsets[4][frame] + y);
					} else {
						this.drawSpriteGroup(sprite, GameData.gameLoop.textOffsets[3][frame] + x, GameData.gameLoop.textOffsets[4][frame] + y);
					}

					// Groups 1854 to 1867 record their first frame position plus one as the mark.
					if (frame == GameData.gameLoop.textOffsets[0][groupId] && groupId >= 1854 && groupId <= 1867) {
						this.barX = GameData.gameLoop.textOffsets[3][frame] + x + 1;
						this.barY = GameData.gameLoop.textOffsets[4][frame] + y + 1;
					}
				}
			}
		}

	}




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
            if(GameData.gameLoop.bufferBytes[u + 5454] == -1)
                shadow = 7;
            else {
                // Shadow level is always 4..7. If bit 1 of slot 6060 is set it is 4. Otherwise it
                // falls as the low byte of slot 5454 rises against the object's table-70 entry.
                // For example, 6 against 12 gives 7 - 24/12 = 5, and a ratio of 1 or more clamps
                // to 4.
                shadow = BattleEngine.clamp((GameData.gameLoop.bufferBytes[u + 6060] & 1) != 0 ? 4 : 7 - ((GameData.gameLoop.bufferBytes[u + 5454] & 255) * 4) / (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + obj] & 255), 4, 7);
            }
        } else
            shadow = 0;
        // Parts of an object are the inclusive index range
        // spriteShorts[14][obj]..spriteShorts[15][obj].
        for(i = GameData.gameLoop.textOffsets[14][obj]; i <= GameData.gameLoop.textOffsets[15][obj]; i++) {
            short color = GameData.gameLoop.textOffsets[16][i];
            // Kind-2 parts bypass the pass and shadow filters below; the continue at the end of
            // this branch ends their handling.
            if(GameData.gameLoop.textRows[24][i] == 2) {
                // Objects below 15 are unit objects whose part subtypes depend on the unit slot u.
                if(obj < 15)
                    switch(GameData.gameLoop.textRows[25][i]) {
                    default:
                        break;
                    case 1:
                        // Drawn only in pass 1 and for a real unit (u >= 1), with frame slot 6969
                        // inside 0..limit-1. The limit comes from table 57, indexed through table
                        // 71 for this object.
                        if(pass != 1 || GameData.gameLoop.textRows[23][i] != 2 || u < 1 || GameData.gameLoop.bufferBytes[u + 6969] < 0 || GameData.gameLoop.bufferBytes[u + 6969] >= GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[57] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[71] + obj]])
                            break;
                        drawObject(color + GameData.gameLoop.bufferBytes[u + 7070], x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i], GameData.gameLoop.bufferBytes[u + 6969], -1);
                        break;

                    case 2:
                        if(pass == 1 && GameData.gameLoop.textRows[23][i] == 1) {
                            drawSpriteGroup(GameData.gameLoop.bufferBytes[u + 7070] + color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        }
                        break;

                    case 10:
                        // Same visibility rule as the kind-2 draw at the end of the loop, but
                        // negated: this part shows exactly when that animated draw is suppressed.
                        if(pass == 1 && ((GameData.gameLoop.bufferBytes[u + 6060] & 1) != 0 || GameData.gameLoop.bufferBytes[u + 7171] == 0 || (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + obj] % 3 > 0 || obj == 4 || obj == 12) && GameData.gameLoop.bufferBytes[u + 6868] < 0) && GameData.gameLoop.textRows[23][i] == 1) {
                            drawSpriteGroup(color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        }
                        break;
                    }
                else {
                    // counter2 numbers consecutive parts that share a cell type, restarting at 0
                    // whenever the type changes. It starts at -1 with type 0, so a first part of
                    // type 0 also gets 0.
                    if(GameData.gameLoop.textRows[25][i] != ncelltype) {
                        ncelltype = GameData.gameLoop.textRows[25][i];
                        counter2 = 0;
                    } else {
                        counter2++;
                    }
                    // For objects 135..145 the nine cache entries are cleared once, at the first
                    // part of each run of type 15.
                    if(obj >= 135 && obj < 146 && ncelltype == 15 && counter2 == 0) {
                        for(int j = 0; j <= 8; j++)
                            GameData.buttonRects[2][j] = -1;

                    }
                    switch(obj) {
                    default:
                        break;
                    case 133:
                        drawSlot(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 134:
                        drawStatus(ncelltype, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 135:
                        drawCell(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 136:
                        drawUnitShopItem(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 137:
                        drawBuildingShopItem(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 138:
                        drawAbilityItem(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 139:
                        handleItem(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 140:
                        handleCommandRow(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 141:
                        // Object 141 draws buttons once deployed and the item row before.
                        if(deployed)
                            drawButton(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        else
                            drawItemRow(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 142:
                        onPointerEvent(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 143:
                        drawStats(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 144:
                        drawButton2(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 145:
                        drawUnitList(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 146:
                        drawActions(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 147:
                        storePosition(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 148:
                        drawElement(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 149:
                        updateScroll(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 150:
                        handleDrag(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 151:
                        drawMenuItem(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;

                    case 152:
                        drawClock(ncelltype, counter2, color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
                        break;
                    }
                }
                continue;
            }
            // Objects 133 and above are drawn in every pass; lower objects only in the pass their
            // part belongs to.
            if(GameData.gameLoop.textRows[24][i] != pass && obj < 133)
                continue;
            // Parts with a shadow tag above 0 are filtered by level. Pass 0 draws only the exact
            // current level, and pass 1 draws every level up to it. Untagged parts always pass.
            if(GameData.gameLoop.textRows[25][i] > 0) {
                if(pass == 0 && GameData.gameLoop.textRows[25][i] != shadow)
                    continue;
                if(pass == 1 && GameData.gameLoop.textRows[25][i] > shadow)
                    continue;
            }
            if(GameData.gameLoop.textRows[23][i] == 0)
                drawScaledFrame(color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
            else
            if(GameData.gameLoop.textRows[23][i] == 1)
                drawSpriteGroup(color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i]);
            else
            if(GameData.gameLoop.textRows[23][i] == 2 && GameData.gameLoop.bufferBytes[u + 7171] != 0 && (GameData.gameLoop.bufferBytes[u + 6060] & 1) == 0 && (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + obj] % 3 <= 0 && obj != 4 && obj != 12 || GameData.gameLoop.bufferBytes[u + 6868] >= 0))
                drawObject(color, x0 + GameData.gameLoop.textOffsets[17][i], y0 + GameData.gameLoop.textRows[20][i], GameData.gameLoop.turnCount + obj + u, -1);
        }

        // Text queued by the handlers above is flushed onto the current layer in the same call.
        if(ScrollableText.pendingCount > 0) {
            GameData.textBox.drawAll(GameData.gameLoop.panels[layer]);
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
        originX = 0;
        originY = 15;
        if(GameData.engine.originY + GameData.engine.viewRows == GameData.engine.mapHeight)
            originY -= (20 - (GameLoop.textWidth - 15 - 15) % 20) % 20;
        layer = 1;
        GameData.gameLoop.panels[layer].drawImage(GameData.gameLoop.textures[0], originX * 1, originY * 1, 0);
        if(!flag) {
            layer = 0;
            GameData.gameLoop.panels[layer].drawImage(GameData.gameLoop.textures[1], 0, 0, 0);
        }
        drawUnitsAndOverlays();
        if(GameData.gameLoop.runState == 0)
            drawCursorAndSelection();
        // The edge-scroll margins of a press on the map: an edge that cannot scroll is parked
        // off-screen (-1, 481, textWidth+1), so no press reaches it.
        GameData.scrollLeft = GameData.engine.originX > 0 ? 30 : -1;
        GameData.scrollTop = GameData.engine.originY > 0 ? 35 : -1;
        GameData.scrollRight = GameData.engine.originX + 16 < GameData.engine.mapWidth ? 450 : 481;
        GameData.scrollBottom = GameData.engine.originY + GameData.engine.viewRows < GameData.engine.mapHeight ? GameLoop.textWidth - 15 - 20 : GameLoop.textWidth + 1;
        originY = 0;
        originX = 0;
        drawBattleSprites(133, 240, 0, 1, 0);
        drawBattleSprites(135, 240, 0, 1, 0);
        if(GameData.dialogOpen)
            drawBattleSprites(148, 240, GameLoop.textWidth, 1, 0);
        if(GameData.dialogIndex > 0)
            drawBattleSprites(149, 240, GameLoop.textWidth, 1, 0);
        // flashStart has three states: 0 means not started, a positive value is the start time,
        // and -1 means expired 500 ms after start. It resets to 0 outside modes 1 and 2.
        if(GameData.gameLoop.runState == 1 || GameData.gameLoop.runState == 2) {
            if(flashStart == 0L)
                flashStart = GameData.gameLoop.frameTime;
            else
            if(flashStart > 0L && flashStart + 500L < GameData.gameLoop.frameTime)
                flashStart = -1L;
        } else {
            flashStart = 0L;
        }
        // In mode 3 the clock shows only within 8 frames before the end of the stage, at (stage+1)
        // * table value * 8 frames.
        if((GameData.noticeEndTime < GameData.gameLoop.frameTime || GameData.noticeMode != 0) && GameData.gameLoop.stateCode == 1 && (GameData.gameLoop.runState == 1 || GameData.gameLoop.runState == 2 || GameData.gameLoop.runState == 3 && (GameData.progress[0] + 1) * GameData.gameAttributes[5][0] * 8 - GameData.gameLoop.turnCount <= 8))
            drawBattleSprites(152, 240, GameLoop.textWidth / 2, 1, 0);
        if(GameData.noticeValue >= 0)
            if(GameData.noticeValue > 0 && GameData.noticeValue < 127) {
                if(difficultyLevel == 1 && (GameData.gameLoop.runState == 1 || GameData.gameLoop.runState == 2 || GameData.noticeEndTime >= GameData.gameLoop.frameTime)) {
                    GameData.noticeMode = 1;
                    drawBattleSprites(150, 240, GameLoop.textWidth, 1, 0);
                }
            } else
            if(GameData.noticeEndTime >= GameData.gameLoop.frameTime) {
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
            if(GameData.gameLoop.stateCode == 0)
                selectHintIcon();
            else
            if(mode >= 0)
                drawBattleSprites(mode, mode != 151 ? 240 : menuX, mode != 151 ? GameLoop.textWidth / 2 : menuY, 1, 0);
    }

    /** Stores the length of table range 161..162. */
    final void initRange() { rangeLength = (byte)(GameData.gameLoop.mapOffsets[162] - GameData.gameLoop.mapOffsets[161]); }

    /** Builds the save record of the current map in the save buffer. */
    final void writeSaveData( ) {
        // park the first saveLength bytes at the end of the buffer while the unit records are written
        for(int j = 0; j < saveLength; j++)
            GameData.saveBuffer[GameData.saveBuffer.length - saveLength + j] = GameData.saveBuffer[j];

        GameData.saveBuffer[2] = GameData.gameLoop.sideFlag;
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
                        GameData.saveBuffer[pos++] = (byte) (GameData.gameLoop.sideFlag * 50 + 1 + unit);
                        GameData.saveBuffer[pos++] = GameData.unitStatus[unit];
                        GameData.saveBuffer[pos++] = GameData.orderY[unit];
                        GameData.saveBuffer[pos++] = GameData.orderTypes[unit];
                        GameData.saveBuffer[pos++] = GameData.orderParam[unit];
                        GameData.saveBuffer[pos++] = GameData.unitOrderFlag[unit];

                    } else
                    if(group >= 1 && (GameData.unitStatus[unit] == -1 - group || GameData.unitStatus[unit] == -4 && -1 - group == -3))
                        GameData.saveBuffer[pos++] = (byte) (GameData.gameLoop.sideFlag * 50 + 1 + unit);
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
            if(GameData.engine.battleResult != 0 && GameData.gameLoop.loading && GameData.engine.stateFlag >= 0 && GameData.gameLoop.runState == 3) {
                GameData.engine.stateFlag++;
                if(GameData.engine.stateFlag >= 25)
                    returnToMap();
            }

            // Timers from index 10 on count up from 0 to their table-138 limit, then go idle at
            // -1.
            for(int i = 10; i < GameData.iconFrames.length; i++) {
                if(GameData.iconFrames[i] >= 0) {
                    GameData.iconFrames[i]++;
                    if(GameData.iconFrames[i] >= GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[138] + i])
                        GameData.iconFrames[i] = -1;
                }
            }

            switch(GameData.gameLoop.stateCode) {
            default:
                break;

            case 0:
                // Action 14 swallows input without further processing.
                if(currentAction == 14) {
                    GameData.gameLoop.menuCode = -1;
                    return;
                }
                if(GameConfig.store != null && (GameLoop.exitNow || GameLoop.exitFlag) && currentAction != 125) {
                    boolean flag = GameLoop.exitFlag;
                    enterScreen(null, ScrollableText.getHint(!flag ? 13 : 15), currentAction, true, false, 0, true, false);
                    GameConfig.pause(200L);
                    // Only the request that opened the screen is cleared; the other stays pending.
                    if(!flag)
                        GameLoop.exitNow = false;
                    else
                        GameLoop.exitFlag = false;
                    GameData.gameLoop.menuCode = -1;
                    return;
                }
                options = (String[])GameConfig.cache.get("SCREE" + new String(new byte[] {78, 95, 87, 73}));

                if(currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 57 || currentAction == 58 || currentAction == 116 || currentAction == 121 || currentAction == 122) {
                    handleActionButton();
                    break;
                }

                if(currentAction == 98) {
                    handleNavigation();
                    break;
                }
                handleMenuInput();
                lastResult2 = Math.abs(BattleEngine.getSeed());
                for(int i = 0; i < options.length; i++) {
                    int remaining = GameConfig.getInt(options[i], lastResult2 + i);
                    // Stored counters are decreased by 100 per frame, except in the listed actions
                    // and in game mode 3.
                    if(remaining <= 0 || GameData.gameMode == 3 || currentAction == 8 || currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 12 || currentAction == 125 || currentAction == 13 || currentAction == 14 || currentAction == 89 || currentAction == 15)
                        continue;
                    remaining -= 100;
                    if(remaining <= 0) {
                        GameData.gameLoop.stateCode = 0;
                        currentAction = -1;
                        try {
                            enterScreen(GameConfig.offerList[0], GameConfig.offerList[1], -1, true, false, 3, false, true);
                        }
                        catch(Throwable _ex) {
                            GameData.gameLoop = null;
                        }
                        try {
                            GameConfig.pause(191L);
                            GameData.gameLoop.menuCode = -1;
                        }
                        catch(Exception _ex) { }
                        return;
                    }
                    GameConfig.cache.put(options[i], "" + remaining);
                }

                break;

            case 1:
                updateSelection();

                // A pending action is finished before any command input is read.
                if(pendingAction >= 0) {
                    handleEndOfAction();
                    GameData.gameLoop.menuCode = -1;
                } else if(angle < 0)
                    if(mode == -1)
                        handleCommand();
                    else
                        handleMenuCommand();
                break;

            case 2:
                handleKeyInput();
                break;
            }
            // keyRepeat counts frames a key is held; a release clears the key after counting.
            if(GameData.gameLoop.menuCode != -1) {
                GameData.gameLoop.pendingCount++;
                if(GameData.gameLoop.menuPending) {
                    GameData.gameLoop.menuCode = -1;
                }
            }
        }

    }

    /** Switches back to screen mode 0 and runs the action given by the level's quest type. */
    final void returnToMap() {
        if(GameData.gameLoop.stateCode != 0 && GameData.gameLoop.menuReady) {
            angle = 270;
            facing = 0;
        }
        GameData.engine.stateFlag = -1;
        GameData.gameLoop.stateCode = 0;
        phase = 4;
        currentAction = -1;
        // Quest type 1 maps to action 39, type 2 to 40, and so on.
        handleAction(GameData.engine.battleResult + 39 - 1, true);
        attackQueued = true;
    }

    /** Starts a battle turn and records the positions of the first two qualifying units of each side. */
    final void startTurn() {
        paused = true;
        loadLevel();
        GameData.engine.updateVisibility();
        GameData.engine.rebuildProjectileGrid();

        reset();

        for(int j = 0; j < 2; j++) {
            GameData.scoreA[j] = 0;
            GameData.scoreB[j] = 0;
            for(int k = 0; k < 2; k++) {
                pairTable[j][k][0] = pairTable[j][k][1] = 0;
            }
            int found = 0;
            // Side 0 uses unit slots 1..50 and side 1 uses 51..100. The scan stops after two
            // matches.
            for(int unit = j * 50 + 1; unit < (j + 1) * 50 + 1 && found < 2; unit++) {
                // Adding 1 and masking rejects slot values -1 and 0, which become 0 and 1.
                if(((GameData.gameLoop.bufferBytes[unit + 5454] + 1) & 255) > 1 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[106] + GameData.gameLoop.bufferBytes[unit + 5656]] % 3 == 0) {
                    // Filling from found to the end means a single match fills both entries, so
                    // the second always holds a valid position if any unit qualifies.
                    for(int k = found; k < 2; k++) {
                        pairTable[j][k][0] = GameData.gameLoop.bufferBytes[unit + 5252];
                        pairTable[j][k][1] = GameData.gameLoop.bufferBytes[unit + 5353];
                    }
                    found++;
                }
            }
        }

        baseCount = checksum();
        attackSlot = -1;
        GameData.gameLoop.stateCode = 1;
        phase = 4;
        GameData.gameLoop.loading = true;

    }
    /** Clears the selection state. */
    final void resetSelection2() {
        previousMode = -1;
        // These actions return the screen to battle mode when the selection is cleared.
        if(GameData.gameLoop.stateCode == 0 && (currentAction == 65 || currentAction == 68 || currentAction == 70 || currentAction == 69 || currentAction == 114 || currentAction == 66)) {
            GameData.gameLoop.stateCode = 1;
            phase = 4;
        }
        movingUnit = 0;
        cursorMode = -1;
        carriedUnit = -1;
        if(GameData.gameLoop.stateCode == 1)
            if(mode != -1) {
                // A pending move of type 136 turns into an attack before the move is cleared.
                if(mode == 136)
                    attackTarget();
                mode = -1;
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
        GameData.gameLoop.panels[layer].drawImage(GameData.gameLoop.textures[0], 0, 0, 0);
        // clip to the frame while the cursor sprite is drawn
        drawFrame(GameData.gameLoop.panels[layer], originX + 15 + gridLeft, originY + 10 + controller, gridW, gridH);
        drawSpriteGroup(2163, gridLeft + (cursorCol - gridStartCol) * cellSize - 200, controller + (cursorRow - gridStartRow) * cellSize - 200);
        // A large clip area restores full drawing after the cursor.
        drawFrame(GameData.gameLoop.panels[layer], 0, 0, 1000, 1000);
    }

    /** Draws the screen layers, the interface sprites and the elapsed time. */
    @Override
    final void clearState() {
        if(phase != -1) {
            layer = 0;

            if(currentAction == 18) {
                GameData.gameLoop.panels[layer].drawImage(GameData.gameLoop.textures[1], 0, 0, 0);
            } else
            if(!GameData.gameLoop.loading && !GameData.gameLoop.inSetup || currentAction == 125 && GameData.resumePending) {
                drawSpriteGroup(2287, 0, 0);
                overlayShown = true;
            } else {
                enterLevel(false);
                overlayShown = false;
            }
            phase = -1;
        }

        layer = 1;
        GameData.gameLoop.panels[layer].drawImage(GameData.gameLoop.textures[0], 0, 0, 0);

        if(angle >= 0)
            drawObject(angle, 240, GameLoop.textWidth / 2, facing, -1);
        else
            selectHintIcon();

        if(!GameData.gameLoop.loading && !GameData.gameLoop.inSetup && currentAction != 16 && currentAction != 17 && currentAction != 18)
            drawBattleSprites(134, 240, 0, 1, 0);

        drawBattleSprites(146, 240, GameLoop.textWidth, 1, 0);

        if(GameData.gameLoop.resumeTime >= GameData.gameLoop.frameEnd) {
            long l = (GameData.gameLoop.resumeTime - GameData.gameLoop.frameEnd) / 1000L;
            // The seconds left until a scheduled battle starts are shown as m:ss; for example, 125 s shows "2:05".
            ScrollableText.addText(440, 20, 0, l / 60L + ":" + ((l % 60L) >= 10L ?  "" : "0") + (l % 60L), -1);
            GameData.textBox.drawAll(GameData.gameLoop.panels[layer]);
        }
    }

    /** Applies the pointer drag made since the last call. */
    public final void onDrag() {
        if(GameData.gameLoop.stateCode == 1 && mode >= 0) {
            if(GameData.dragMode == 0)
                adjustScroll(GameData.dragPos - GameData.lastDragPos);
            else
                moveCursor(GameData.dragPos - GameData.lastDragPos);
            GameData.lastDragPos = GameData.dragPos;
        } else
        if(GameData.gameLoop.stateCode == 0) {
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
                actionArg = (actionArg + pageCount * 10 + GameData.dragPos - GameData.lastDragPos) % pageCount;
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
                    delta = Math.min(Math.min(delta, GameData.pointsLeft), 99 - (GameData.resources[actionArg + 1] + GameData.pointsAdded[actionArg]));
                GameData.pointsAdded[actionArg] += delta;
                GameData.pointsLeft -= delta;
            }
            GameData.lastDragPos = GameData.dragPos;
        }
    }
    // Set by PacketQueue (1 when an exchange starts) and by ScrollableText (true for laid-out text,
    // false for the chat history); declared in no copy.
    int requestState;
    boolean layoutDirty;

    // Called by GameLoop's battle loop, declared in no copy (battle/ and battle3/ call them on their
    // lost superclass: announceWave/updateBattle/unreadCount/hideWindow/playMusic, musicMode,
    // onlineState). What they did is not in the tree: they keep the smallest bodies their callers
    // accept, and the flags stay 0 (no music by stage, not online). The battle's update is where the
    // server's replies are run while a battle is on (GameLoop runs them only outside one): the
    // round's answer to request 30 and the turn data (opcode 30) that start run state 2 and 3.
    byte phaseCode;
    byte netState;
    int clickCount;
    int roundCount;

    final void beginRound() {
        ++roundCount;
    }

    final void handleCursorMove() {
        processRequest();
    }

    final int getReadyCount() {
        return 0;
    }

    final void setHint(int hint) {
    }

    static void setStage(int stage) {
    }
}
