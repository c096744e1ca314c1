/*
 * Turns a battle screen's layout commands into drawing: each handler receives a command code, a
 * phase, a sprite index and a position, then draws a sprite or text, or records a rectangle in
 * GameData.layoutRects. The handlers share view state inherited from BattleController (screenId,
 * needsLayout, frameDirty, coverCount, smokeCount, attackPower, actionParam, actionSubparam) and
 * fields in GameData. Earlier commands in a pass therefore set up values that later commands read.
 * For example, drawList command 2 stores a y that command 1 phase 0 turns into the row pitch, and
 * handleAction2 command 1 stores an anchor that command 2 turns into a text box size. canMoveTo is
 * a static check of the current side's units and buildings before the server's placement test.
 */
package com.jalrorel.game.artofwar2ol.battle;

/**
 * Every handler here returns nothing and works only through drawing calls and writes to inherited
 * or GameData fields, so its effect depends on the order in which commands arrive.
 */
public final class BattleMapView extends BattleController {
    int viewX;
    int viewY;

    /**
     * Handles a scrolling text panel with a title; cases 1 and 2 must both run while frameDirty is
     * set, before case 5 wraps the title to the measured width.
     */
    private void handleAction2(int command, int phase, int sprite, int x, int y) {
        switch (command) {
            case 0:
                // Screen 72 takes its sprite base from sessionId; every other screen looks up the
                // base for the current bufferPos.
                int spriteBase = screenId == 72 ? sessionId : GameData.cellOffsets[bufferPos];
                drawSprites(spriteBase + sprite, x, y);
                break;
            case 1:
                // Records the panel's top-left anchor only during a layout pass; once case 2
                // clears frameDirty, later calls leave the anchor unchanged.
                if (frameDirty) {
                    coverCount = x;
                    smokeCount = y;
                    break;
                }
                break;
            case 2:
                // The box size is this call's position minus the case 1 anchor, e.g. anchor
                // (10,20) and x=110, y=80 give spawnTimer 100 and attackPower 60.
                if (frameDirty) {
                    spawnTimer = x - coverCount;
                    attackPower = y - smokeCount;
                    GameData.text.wrapTextAt(coverCount, smokeCount, spawnTimer, attackPower, 1, 213, 1);
                    // Clearing the cached title makes case 5 rebuild and rewrap it against the new
                    // width on its next call.
                    sideTitle = null;
                    // Clearing frameDirty stops cases 1 and 2 from measuring again until something
                    // sets it again.
                    frameDirty = false;
                }
                // The wrapped lines are drawn on every call, not only in the layout pass.
                GameData.text.drawLineTexts(GameData.config.unitImages[observerFlag]);
                break;
            case 3:
                // Down arrow: shown only while the text has more lines below; phase 0 draws the
                // sprite, other phases place icon 13 if one is configured (a negative entry means
                // none).
                if (!GameData.text.atEnd) {
                    if (phase == 0) {
                        drawSprite(sprite, x, y);
                        break;
                    } else if (GameData.buttonIcons[13] >= 0) {
                        placeUnit(sprite, x, y, GameData.buttonIcons[13], -1);
                        break;
                    }
                }
                break;
            case 4:
                // Up arrow, mirroring case 3 but gated on the start of the text and using icon 12.
                if (!GameData.text.atStart) {
                    if (phase == 0) {
                        drawSprite(sprite, x, y);
                        break;
                    } else if (GameData.buttonIcons[12] >= 0) {
                        placeUnit(sprite, x, y, GameData.buttonIcons[12], -1);
                        break;
                    }
                }
                break;
            case 5:
                // The title is built once and cached in sideTitle until case 2 clears it, so later
                // frames skip the byte conversion and wrapping.
                if (sideTitle == null) {
                    // Screen 72 reads its whole alternate text buffer; other screens read the
                    // slice between textOffsets[bufferPos] and textOffsets[bufferPos + 1].
                    int textStart = screenId == 72 ? 0 : (int) GameData.textOffsets[bufferPos];
                    sideTitle = Graphics.bytesToString(screenId == 72 ? GameData.altTextBytes : GameData.textBytes, textStart, screenId == 72 ? GameData.altTextLength : GameData.textOffsets[bufferPos + 1] - GameData.textOffsets[bufferPos]);
                    // Wrap width is the box width minus the title's indent from the anchor: width
                    // 100, x=30 and coverCount 10 give 80.
                    sideTitle = Graphics.fonts[0].wrapText(sideTitle, spawnTimer - (x - coverCount));
                }
                Graphics.drawString(x, y, 0, sideTitle, -1);
                break;
            case 6:
                // Cell type 2 gets a font frame instead of a sprite; screen 72 always uses offset
                // 1 and so always takes the sprite path.
                if (screenId == 72 || GameData.cellTypes[bufferPos] != 2) {
                    byte typeOffset = screenId == 72 ? (byte) 1 : GameData.cellTypes[bufferPos];
                    this.drawSprites(sprite + typeOffset, x, y);
                } else {
                    // The frame is shifted right and down by 15 plus bridgeCount.
                    Graphics.fonts[1].drawFrame(GameData.config.unitImages[observerFlag], Graphics.frameId, 15 + bridgeCount + x, 15 + bridgeCount + y, 20);
                }
                break;

            // Records this element's rectangle: phase 0 writes slot 8 and every other phase writes
            // slot 2, with width and height taken from rows 3 and 4 of secondaryRandom for the
            // sprite.
            case 15:
                int slot;
                if (phase == 0) {
                    slot = 8;
                } else {
                    slot = 2;
                }
                GameData.layoutRects[0][slot] = x;
                GameData.layoutRects[1][slot] = y;
                GameData.layoutRects[2][slot] = GameData.config.secondaryRandom[3][sprite];
                GameData.layoutRects[3][slot] = GameData.config.secondaryRandom[4][sprite];
                break;
        }
    }

    /**
     * Returns the negation of the server's canPlaceAt result for tile (x, y1), but while status
     * flag 16 of the current side is set, it first requires a unit or building of that side to
     * cover the tile.
     */
    private static boolean canMoveTo(int x, int y1) {
        if (GameData.statusFlags[GameData.config.currentSide][16] != 0) {
            // Each side owns 50 consecutive slots; side 0 scans 1..50 and side 1 scans 51..100,
            // since the loop bound is inclusive.
            int slot = GameData.config.currentSide * 50 + 1;
            int found = 0;
            // The scan stops at the first slot that covers the tile, because found becomes 1.
            while (slot <= (GameData.config.currentSide + 1) * 50 && found == 0) {
                // unitData is a flat array of per-slot fields at fixed offsets: slot + 1616 must
                // be non-zero for the slot to count, x is at slot, y at slot + 101 and the type at
                // slot + 2323.
                if (GameData.config.unitData[slot + 1616] != 0) {
                    int dy = GameData.config.unitData[slot + 101] - y1;
                    int dx = GameData.config.unitData[slot] - x;
                    // Only units within 15 tiles on both axes are tested, which keeps the index
                    // inside the 31 by 31 window.
                    if (dx >= -15 && dx <= 15 && dy >= -15 && dy <= 15) {
                        final byte[] mapBytes = GameData.config.mapBytes;
                        final short base = GameData.config.mapOffsets[4];
                        // The window is row-major and 31 wide, centred at base + 15*31 + 15, so
                        // dx=0, dy=0 reads base + 480; the entry must be non-negative and its
                        // value shifted right by 3 must not exceed the level in unitIndex[1] for
                        // the unit's type.
                        found = ((mapBytes[15 + (dy + 15) * 31 + base + dx] >= 0 && (mapBytes[15 + (dy + 15) * 31 + base + dx] >> 3 <= GameData.config.unitIndex[1][(int) GameData.config.unitData[slot + 2323]])) ? 1 : 0);
                    }
                }
                ++slot;
            }
            // Buildings use the same 50-slot range and window test, and run only if no unit
            // matched.
            for (int building = GameData.config.currentSide * 50 + 1; building <= (GameData.config.currentSide + 1) * 50 && found == 0; ++building) {
                // A building counts only when its slot + 5454 field is non-zero and bit 0 of its
                // slot + 6060 flags is clear.
                if (GameData.config.unitData[building + 5454] != 0 && (GameData.config.unitData[building + 6060] & 0x1) == 0x0) {
                    final int dy = GameData.config.unitData[building + 5353] - y1;
                    final int dx = GameData.config.unitData[building + 5252] - x;
                    if (dx >= -15 && dx <= 15 && dy >= -15 && dy <= 15) {
                        final byte[] mapBytes2 = GameData.config.mapBytes;
                        final short base2 = GameData.config.mapOffsets[4];
                        // Buildings compare against the server's typeLevels for their type at slot
                        // + 5656, rather than unitIndex.
                        found = (((mapBytes2[15 + (dy + 15) * 31 + base2 + dx] >= 0 && (mapBytes2[15 + (dy + 15) * 31 + base2 + dx] >> 3 <= GameData.server.typeLevels[(int) GameData.config.unitData[building + 5656]])) ? 1 : 0));
                    }
                }
            }
            if (found == 0) {
                return false;
            }
        }
        // The tile is marked with 5 and lossCount reset before the placement test; this happens
        // whenever the coverage check passes or is not required, whatever canPlaceAt then returns.
        GameData.server.markTile((byte) x, (byte) y1, 5);
        GameData.server.lossCount = 0;
        // Coordinates are narrowed to byte for the server calls.
        return !GameData.server.canPlaceAt((byte) x, (byte) y1, -1, 5, 1);
    }

    /**
     * Draws one cell of the stats grid; row 6 and columns without a case draw nothing.
     */
    private void drawStats(int row, int column, int sprite, int x, int y) {
        switch (row) {
            case 0:
                switch (column) {
                    case 0:
                        Graphics.drawString(x, y, 0, 250);
                        break;
                    case 1:
                        // Elapsed playing time formatted as hh:mm:ss.
                        int seconds = GameData.config.playerTurnCount / 8 % 60;
                        int minutes = GameData.config.playerTurnCount / 8 / 60 % 60;
                        int hours = GameData.config.playerTurnCount / 8 / 3600;
                        Graphics.drawString(x, y, 2, new StringBuilder().append((hours < 10) ? "0" : "").append(hours).append((minutes < 10) ? ":0" : ":").append(minutes).append((seconds < 10) ? ":0" : ":").append(seconds).toString(), -1);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Columns 2 to 6 of the first row draw their sprite only on screen 41.
                        if (screenId == 41) {
                            drawSprites(sprite, x, y);
                            break;
                        }
                        break;
                }
                break;
            case 1:
                switch (column) {
                    case 0:
                        Graphics.drawString(x, y, 1, 251);
                        break;
                    case 1:
                        // Rows 1 to 4 show sideStats entries 5 to 8 of the current side; rows 2
                        // and 4 draw their value for any column.
                        Graphics.drawString(x, y, 0, "" + (int) GameData.config.sideStats[GameData.config.currentSide][5], -1);
                        break;
                }
                break;
            case 2:
                Graphics.drawString(x, y, 2, "" + (int) GameData.config.sideStats[GameData.config.currentSide][6], -1);
                break;
            case 3:
                switch (column) {
                    case 0:
                        Graphics.drawString(x, y, 1, 252);
                        break;
                    case 1:
                        Graphics.drawString(x, y, 0, "" + (int) GameData.config.sideStats[GameData.config.currentSide][7], -1);
                        break;
                }
                break;
            case 4:
                Graphics.drawString(x, y, 2, "" + (int) GameData.config.sideStats[GameData.config.currentSide][8], -1);
                break;
            case 5:
                switch (column) {
                    case 0:
                        Graphics.drawString(x, y, 0, 253);
                        break;
                    case 1:
                        // Rows 5 and 7 name sideCounter and its partner sideCounter ^ 1, so 0
                        // pairs with 1 and 2 with 3.
                        Graphics.drawString(x, y, 2, "" + GameData.sideNames[GameData.config.sideCounter], -1);
                        break;
                }
                break;
            case 7:
                switch (column) {
                    case 0:
                        Graphics.drawString(x, y, 0, 254);
                        break;
                    case 1:
                        Graphics.drawString(x, y, 2, "" + GameData.sideNames[GameData.config.sideCounter ^ 1], -1);
                        break;
                }
                break;
        }
    }

    /**
     * Handles panel commands for screen 64; the rectangle recording for command 15 runs on every
     * screen.
     */
    private void drawPanel(int command, int phase, int sprite, int x, int y) {
        // The whole condition holds only when screenId is 64.
        if (screenId != 98 && screenId == 64) {
            if (needsLayout) {
                // On the first layout call the panel's tile count is fixed at 18.
                maxTiles = 18;
                needsLayout = false;
            }
            if (command == 1) {
                switch (phase) {
                    case 0:
                        Graphics.drawString(x, y, 1, 297);
                        break;
                    case 1:
                        // Phase 1 draws the sprite at sessionId + 2243 and ignores the sprite
                        // argument.
                        drawSprites(sessionId + 2243, x, y);
                        break;
                    case 2:
                    case 3:
                        drawSprites(sprite, x, y);
                        break;
                }
            }
        }
        if (command == 15) {
            int slot;
            // Phase 0 writes slot 4, phase 1 slot 6 and any other phase slot 5.
            if (phase == 0) {
                slot = 4;
            } else if (phase == 1) {
                slot = 6;
            } else {
                slot = 5;
            }
            GameData.layoutRects[0][slot] = x;
            GameData.layoutRects[1][slot] = y;
            GameData.layoutRects[2][slot] = GameData.config.secondaryRandom[3][sprite];
            GameData.layoutRects[3][slot] = GameData.config.secondaryRandom[4][sprite];
        }
    }

    /**
     * Draws a scrolling list whose visible window starts at actionSubparam and holds lobbyCount
     * rows out of maxTiles, with actionParam as the selected row.
     */
    private void drawList(int command, int phase, int sprite, int x, int y) {
        // The window is recomputed only in a layout pass, which ends when command 1 phase 0 clears
        // needsLayout.
        if (needsLayout) {
            // Screens 22 and 120 take their row count from errorCode; all others use rowCount.
            maxTiles = ((screenId != 22 && screenId != 120) ? rowCount : errorCode);
            lobbyCount = GameData.pageSize;
            if (actionParam >= 0 && actionParam < maxTiles) {
                // A valid selection outside the window is centred in it, e.g. maxTiles 20,
                // lobbyCount 6, actionParam 15: 15 - 3 = 12, within the bounds 0 and 14, so rows
                // 12 to 17 show.
                if (actionParam < actionSubparam || actionParam >= actionSubparam + lobbyCount) {
                    // When every row fits, the window starts at 0.
                    if (lobbyCount >= maxTiles) {
                        actionSubparam = 0;
                    } else {
                        actionSubparam = AbstractGraphics.clamp(actionParam - lobbyCount / 2, 0, maxTiles - lobbyCount);
                    }
                }
            } else {
                // An out-of-range selection, including -1, resets both the selection and the
                // window to the first row.
                actionParam = actionSubparam = 0;
            }
        }
        switch (command) {
            case 0:
                if (screenId == 106 && titleOverride) {
                    Graphics.drawString(x, y, 1, GameData.labelTexts[0][portCount], -1);
                } else {
                    // The title id comes from a per-screen byte table read as unsigned; 255 means
                    // no title is drawn.
                    int titleId = GameData.config.mapBytes[GameData.config.mapOffsets[96] + screenId] & 0xFF;
                    if (screenId == 19 && altCaption) {
                        titleId = 123;
                    }
                    if (screenId == 19 && colorCode != 0) {
                        titleId = 177;
                    }
                    if ((screenId == 106 || screenId == 107) && hasPenalty) {
                        // With a penalty, screen 106 uses 151 + barracksCount and screen 107 uses
                        // 155 + barracksCount, e.g. 157 for barracksCount 2.
                        titleId = (screenId - 106) * 4 + 151 + barracksCount;
                    }
                    if (titleId != 255) {
                        Graphics.drawString(x, y, 1, titleId + 0);
                        break;
                    }
                }
                break;
            case 1:
                // The row pitch is the gap between the y stored by command 2 and this y, e.g. 64 -
                // 40 = 24, so command 2 must come first in the layout pass.
                if (needsLayout && phase == 0) {
                    attackPower = smokeCount - y;
                    needsLayout = false;
                }
                if (phase == 1) {
                    // Phase 1 remembers the list's top y.
                    this.chatCount = y;
                }
                // Each phase draws one column for every visible row, stopping early on the last
                // page; y advances by the pitch after each row.
                for (int row = 0; row < lobbyCount && actionSubparam + row < maxTiles; ++row) {
                    switch (phase) {
                        case 0:
                            // Phase 0 draws the highlight sprite only behind the selected row.
                            if (actionParam == actionSubparam + row) {
                                drawSprites(sprite, x, y);
                                break;
                            }
                            break;
                        case 1:
                            if (screenId == 29) {
                                GameData.text.drawText(x, y, 2, GameData.textRef, GameData.refOffsets[actionSubparam + row], GameData.refOffsets[actionSubparam + row + 1] - GameData.refOffsets[actionSubparam + row], -1);
                                // textRight records where this column ends, 12 pixels in from the
                                // drawn text; later phases clip to it, and each row overwrites it,
                                // so later phases see the last row's value.
                                GameData.textRight = Graphics.getCursorX();
                            } else if (screenId == 79 || screenId == 108) {
                                Graphics.drawString(x, y, 2, formatCount(GameData.listValues[0][actionSubparam + row], 1000000, 1000), -1);
                                GameData.textRight = Graphics.getCursorX();
                            } else {
                                // Screens without a phase 1 column use the column's x as the right
                                // limit.
                                GameData.textRight = x;
                            }
                            GameData.textRight -= 12;
                            break;
                        case 2:
                            if (screenId == 22 || screenId == 120) {
                                Graphics.drawString(x, y, 1, GameData.labelTexts[0][actionSubparam + row], -1);
                                break;
                            } else if (screenId == 109 || screenId == 110) {
                                GameData.text.drawText(x, y, 1, GameData.textBytes, GameData.textOffsets[actionSubparam + row], GameData.textOffsets[actionSubparam + row + 1] - GameData.textOffsets[actionSubparam + row], -1);
                                break;
                            }
                            break;
                        case 3:
                            if (screenId == 19 || screenId == 20 || screenId == 46 || screenId == 106 || screenId == 107) {
                                // Names are drawn clipped to the strip from x + 15 up to
                                // textRight; the clip is reset to a 1000 by 1000 region afterwards
                                // so later drawing is not cut.
                                GameData.text.drawEntries(GameData.config.unitImages[observerFlag]);
                                drawRegion(GameData.config.unitImages[observerFlag], x + 15, 0, GameData.textRight - x, 1000);
                                if (screenId != 20 && screenId != 107) {
                                    // The name is wrapped to fit between its indent and the right
                                    // limit, with 10 pixels spare.
                                    Graphics.drawString(x + GameData.labelOffset, y, 0, Graphics.fonts[0].wrapText(Graphics.bytesToString(GameData.textBytes, GameData.textOffsets[actionSubparam + row], GameData.textOffsets[actionSubparam + row + 1] - GameData.textOffsets[actionSubparam + row]), GameData.textRight - x - GameData.labelOffset - 10), -1);
                                    drawSprites(GameData.baseX + GameData.cellOffsets[actionSubparam + row], GameData.originX, GameData.originY + attackPower * row);
                                    int tier = 0;
                                    // Picks the first of three tiers whose limit for this row is
                                    // positive; if none is, no tier icon is drawn.
                                    while (tier < 3 && GameData.rowLimits[tier][actionSubparam + row] <= 0) {
                                        ++tier;
                                    }
                                    if (tier < 3) {
                                        // Icon positions come from commands 6 and 8, stepped down
                                        // by one row pitch per row.
                                        drawSprites(GameData.iconCol + tier, GameData.iconRow, GameData.iconRowBase + attackPower * row);
                                    }
                                } else {
                                    GameData.text.drawText(x, y, 0, GameData.iconBytes, GameData.iconOffsets[actionSubparam + row], GameData.iconOffsets[actionSubparam + row + 1] - GameData.iconOffsets[actionSubparam + row], -1);
                                }
                                // textEnd is the right edge of the drawn name, including any
                                // pending text the font measures.
                                int textEnd = Graphics.getCursorX() + Graphics.fonts[0].measureText(Graphics.getPendingText());
                                GameData.text.drawEntries(GameData.config.unitImages[observerFlag]);
                                drawRegion(GameData.config.unitImages[observerFlag], 0, 0, 1000, 1000);
                                if (screenId == 19 || screenId == 46 || screenId == 106) {
                                    // The count sits 2 pixels after the name, but never past the
                                    // clip edge, since the smaller of textEnd and textRight is
                                    // used.
                                    Graphics.drawString(Math.min(textEnd, GameData.textRight) + 2, y - 2, 0, "" + (int) GameData.statCounts[0][actionSubparam + row], 1);
                                } else if (screenId == 20) {
                                    // Screen 20 shows the third stat row instead of a plain count.
                                    Graphics.drawString(Math.min(textEnd, GameData.textRight) + 2, y - 2, 0, formatCount(GameData.statRows[2][actionSubparam + row], 10000, 1000), 1);
                                }
                            } else if (screenId == 29 || screenId == 79 || screenId == 108) {
                                GameData.text.drawEntries(GameData.config.unitImages[observerFlag]);
                                drawRegion(GameData.config.unitImages[observerFlag], x + 15, 0, GameData.textRight - x, 1000);
                                // The wrap width leaves 30 pixels before the right limit.
                                Graphics.drawString(x, y, 0, Graphics.fonts[0].wrapText(Graphics.bytesToString(GameData.listTables[0], GameData.listOffsets[0][actionSubparam + row], GameData.listOffsets[0][actionSubparam + row + 1] - GameData.listOffsets[0][actionSubparam + row]), GameData.textRight - x - 30), -1);
                                int textEnd = 0;
                                if (screenId == 29) {
                                    textEnd = Graphics.getCursorX() + Graphics.fonts[0].measureText(Graphics.getPendingText());
                                }
                                GameData.text.drawEntries(GameData.config.unitImages[observerFlag]);
                                drawRegion(GameData.config.unitImages[observerFlag], 0, 0, 1000, 1000);
                                if (screenId == 29) {
                                    // Only screen 29 draws a trailing number, using the row's cell
                                    // type value.
                                    Graphics.drawString(Math.min(textEnd, GameData.textRight) + 2, y - 2, 0, "" + (int) GameData.cellTypes[actionSubparam + row], 1);
                                    break;
                                }
                            }
                            break;
                        case 4:
                            if (screenId == 19 || screenId == 46 || screenId == 20) {
                                // Shows the current value and the remainder to the total, e.g.
                                // statRows[0] 50 and statRows[1] 20 give "20/30" before
                                // formatCount is applied.
                                Graphics.drawString(GameData.labelOffset + x, y, 0, formatCount(GameData.statRows[1][actionSubparam + row], 10000, 1000) + "/" + formatCount(GameData.statRows[0][actionSubparam + row] - GameData.statRows[1][actionSubparam + row], 10000, 1000), -1);
                            } else if ((screenId == 106 || screenId == 107) && hasBonus) {
                                Graphics.drawString(GameData.labelOffset + x, y, 0, (int) GameData.unitCur[actionSubparam + row] + "/" + (GameData.unitMax[actionSubparam + row] - GameData.unitCur[actionSubparam + row]), -1);
                            } else if (screenId == 79 || screenId == 108) {
                                Graphics.drawString(x, y, 0, formatCount(GameData.listValues[1][actionSubparam + row], 1000000, 1000), -1);
                            }
                            // Phase 4 leaves textRight 2 pixels past its text so phase 6 can start
                            // after it.
                            GameData.textRight = Graphics.getCursorX() + Graphics.fonts[0].measureText(Graphics.getPendingText()) + 2;
                            break;
                        case 5:
                            if (screenId == 22 || screenId == 120) {
                                Graphics.drawString(x, y, 1, GameData.labelTexts[1][actionSubparam + row], -1);
                            } else if (screenId == 29) {
                                GameData.text.drawText(x, y, 1, GameData.textBytes, GameData.textOffsets[actionSubparam + row], GameData.textOffsets[actionSubparam + row + 1] - GameData.textOffsets[actionSubparam + row], -1);
                            } else if (screenId == 109 || screenId == 110) {
                                GameData.text.drawText(x, y, 1, GameData.iconBytes, GameData.iconOffsets[actionSubparam + row], GameData.iconOffsets[actionSubparam + row + 1] - GameData.iconOffsets[actionSubparam + row], -1);
                            } else if ((screenId == 106 || screenId == 107) && (hasPenalty || titleOverride)) {
                                GameData.text.drawText(x, y, 1, GameData.barImage, GameData.barOffsets[actionSubparam + row], GameData.barOffsets[actionSubparam + row + 1] - GameData.barOffsets[actionSubparam + row], -1);
                            }
                            break;
                        case 6:
                            // Phase 6 draws a value column; screens without one leave the loop
                            // body at once.
                            GameData.text.drawEntries(GameData.config.unitImages[observerFlag]);
                            if (screenId == 19 || screenId == 46 || screenId == 20) {
                                Graphics.drawString(x, y, 2, formatCount(GameData.unitHp[actionSubparam + row], 1000000, 1000), -1);
                            } else if ((screenId == 106 || screenId == 107) && hasBonus) {
                                Graphics.drawString(x, y, 2, formatCount(GameData.unitAtk[actionSubparam + row], 1000000, 1000), -1);
                            } else if (screenId == 79 || screenId == 108) {
                                GameData.text.drawText(x, y, 2, GameData.listTables[1], GameData.listOffsets[1][actionSubparam + row], GameData.listOffsets[1][actionSubparam + row + 1] - GameData.listOffsets[1][actionSubparam + row], -1);
                            } else {
                                break;
                            }
                            // When the value ends before the phase 4 text, the cursor is pushed to
                            // textRight and the entries are drawn again, clipped to the gap
                            // between textRight + 15 and x.
                            if (Graphics.getCursorX() < GameData.textRight) {
                                Graphics.setCursorX(GameData.textRight);
                                drawRegion(GameData.config.unitImages[observerFlag], GameData.textRight + 15, 0, x - GameData.textRight, 1000);
                                GameData.text.drawEntries(GameData.config.unitImages[observerFlag]);
                                drawRegion(GameData.config.unitImages[observerFlag], 0, 0, 1000, 1000);
                                break;
                            }
                            break;
                        case 7:
                            if (screenId == 19 || screenId == 46 || screenId == 106) {
                                // Cell type 2 gets a font frame; other types pick a sprite offset
                                // by the type.
                                if (GameData.cellTypes[actionSubparam + row] != 2) {
                                    drawSprites(sprite + GameData.cellTypes[actionSubparam + row], x, y);
                                } else {
                                    Graphics.fonts[1].drawFrame(GameData.config.unitImages[observerFlag], Graphics.frameId, x + (15 + bridgeCount), y + (15 + bridgeCount), 20);
                                }
                                break;
                            }
                            break;
                    }
                    y += attackPower;
                }

                break;
            case 2:
                // Stores the reference y used by command 1 phase 0 to derive the row pitch;
                // outside a layout pass it does nothing.
                if (needsLayout) {
                    smokeCount = y;
                    break;
                }
                break;
            case 4:
                // The down arrow appears only while rows remain below the window; phase 0 draws
                // it, other phases place icon 13 if configured.
                if (actionSubparam + lobbyCount < maxTiles) {
                    if (phase == 0) {
                        drawSprite(sprite, x, y);
                        break;
                    } else if (GameData.buttonIcons[13] >= 0) {
                        placeUnit(sprite, x, y, GameData.buttonIcons[13], -1);
                        break;
                    }
                }
                break;
            case 5:
                // The up arrow appears only when the window has scrolled past the first row.
                if (actionSubparam > 0) {
                    if (phase == 0) {
                        drawSprite(sprite, x, y);
                        break;
                    } else if (GameData.buttonIcons[12] >= 0) {
                        placeUnit(sprite, x, y, GameData.buttonIcons[12], -1);
                        break;
                    }
                }
                break;
            case 6:
                // labelOffset is reset for every screen, so a list without command 7 draws its
                // labels with no indent.
                GameData.labelOffset = 0;
                if (screenId == 19 || screenId == 46 || screenId == 106) {
                    // Records the origin and base sprite for the per-row icons drawn in phase 3.
                    GameData.originX = x;
                    GameData.originY = y;
                    GameData.baseX = sprite;
                    break;
                }
                break;
            case 7:
                if (screenId == 19 || screenId == 46 || screenId == 106) {
                    // The label indent is measured from the origin stored by command 6, so command
                    // 6 must run first.
                    GameData.labelOffset = x - GameData.originX;
                    break;
                }
                break;
            case 8:
                if (screenId == 19 || screenId == 46 || screenId == 106) {
                    // Records where tier icons go and the first sprite of their three-icon run.
                    GameData.iconRow = x;
                    GameData.iconRowBase = y;
                    GameData.iconCol = sprite;
                    break;
                }
                break;
            case 15:
                int slot;
                // Phase 0 writes slot 8, phase 1 slot 2 and any other phase slot 5.
                if (phase == 0) {
                    slot = 8;
                } else if (phase == 1) {
                    slot = 2;
                } else {
                    slot = 5;
                }
                GameData.layoutRects[0][slot] = x;
                GameData.layoutRects[1][slot] = y;
                // The width keeps only its low 8 bits here, while height and the other handlers
                // take the values as they are.
                GameData.layoutRects[2][slot] = (GameData.config.secondaryRandom[3][sprite] & 0xFF);
                GameData.layoutRects[3][slot] = GameData.config.secondaryRandom[4][sprite];
                break;
        }
    }

    /**
     * Draws the battle's action buttons and status line, and records their rectangles once the
     * related commands have set isPaletteDirty and holdPending.
     */
    private void drawButtons(int command, int phase, int sprite, int x, int y) {
        switch (command) {
            case 0:
                // The button is visible when sideIndex is non-zero, when this screen's bit is set
                // in the table at mapOffsets[102] (byte screenId >> 3, bit screenId & 7, e.g.
                // screen 19 is byte 2 bit 3), when showAll is off at phase 0 or below, or on
                // screen 125 while locked or without a replay.
                if (GameData.config.sideIndex != 0 || (GameData.config.mapBytes[GameData.config.mapOffsets[102] + (screenId >> 3)] & 1 << (screenId & 7)) != 0 || (!showAll && phase <= 0) || (screenId == 125 && (GameData.sideLocked || !GameData.replayReady))) {
                    // Even when visible, it stays hidden while a hold is pending with sideIndex 1,
                    // and on screen 125 it shows only while sideLocked is set.
                    if ((GameData.config.sideIndex != 1 || !GameData.holdPending) && (GameData.config.sideIndex != 0 || screenId != 125 || (GameData.sideLocked || !GameData.replayReady)) && (screenId != 125 || GameData.sideLocked)) {
                        if (phase == 2) {
                            if (GameData.buttonIcons[14] >= 0) {
                                placeUnit(sprite, x, y, GameData.buttonIcons[14], -1);
                                break;
                            }
                        } else {
                            // Phases 0 and 1 draw the sprite; phase 1 uses the next sprite when no
                            // command is active, play is not paused and sideIndex is 1.
                            this.drawSprites((phase == 1 && activeCommand == -1 && !GameData.paused && GameData.config.sideIndex == 1 ? 1 : 0) + sprite, x, y);
                            break;
                        }
                    }
                }
                break;
            case 1:
                // The second button follows the same pattern with the bit table at mapOffsets[103]
                // and observerCount2 in place of sideLocked.
                if (GameData.config.sideIndex != 0 || (GameData.config.mapBytes[GameData.config.mapOffsets[103] + (screenId >> 3)] & 1 << (screenId & 7)) != 0 || (!showAll && phase <= 0) || (screenId == 125 && (GameData.observerCount2 || !GameData.replayReady))) {
                    if ((GameData.config.sideIndex != 0 || screenId != 125 || (GameData.observerCount2 || !GameData.replayReady)) && (screenId != 125 || GameData.observerCount2)) {
                        // For sideIndex 1 it shows only when something is pending, such as an
                        // active command, a queue, a selection, a target, tile flag 50, a hold or
                        // a pause.
                        if (GameData.config.sideIndex != 1 || activeCommand >= 0 || queueSize != 0 || selectedIndex >= 0 || targetIndex >= 0 || GameData.config.tileFlags[0][50] > 0 || GameData.holdPending || GameData.paused) {
                            if (phase == 2) {
                                if (GameData.buttonIcons[15] >= 0) {
                                    placeUnit(sprite, x, y, GameData.buttonIcons[15], -1);
                                    break;
                                }
                            } else {
                                // Phase 1 uses the next sprite only when none of those conditions
                                // holds.
                                this.drawSprites((phase == 1 && selectedIndex < 0 && targetIndex < 0 && queueSize == 0 && activeCommand == -1 && !GameData.holdPending && !GameData.paused && GameData.config.sideIndex == 1 && GameData.config.tileFlags[0][50] == 0 ? 1 : 0) + sprite, x, y);
                                break;
                            }
                        }
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
                // isPaletteDirty starts false for each of these commands and becomes true only
                // when a cost line is drawn; command 15 phases 2 and 3 rely on it, so these
                // commands must come first.
                isPaletteDirty = false;
                // In world mode nothing is drawn while paused, and commands 3 and 4 never draw in
                // world mode.
                if ((!GameData.config.world || !GameData.paused) && ((command != 3 && command != 4) || !GameData.config.world)) {
                    if (!GameData.config.world) {
                        byte cost = 0;
                        switch (screenId) {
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
                                // Only the list screens have a cost, taken from unitCosts for
                                // lastLevel; other screens keep 0 and draw nothing.
                                cost = GameData.unitCosts[lastLevel];
                                break;
                        }
                        if (cost > 0) {
                            if (command == 2) {
                                final int actionParam = this.actionParam;
                                // Command 2 prints the position as cost * comboCount + actionParam
                                // + 1 over checksum.
                                Graphics.drawString(x, y, 1, "" + (cost * comboCount + actionParam + 1) + "/" + checksum, -1);
                            } else if (cost < checksum) {
                                // Command 3 gives direction -1 and command 4 gives +1, so the
                                // arrows sit half the pending text's width to the left and right.
                                final int direction = (command - 3) * 2 - 1;
                                drawSprites(sprite, x + direction * Graphics.fonts[0].measureText(Graphics.getPendingText()) / 2, y);
                            }
                            isPaletteDirty = true;
                        }
                    } else if (paletteStamp >= GameData.config.maxLength) {
                        Graphics.drawString(x, y, 1, 294);
                    } else if (GameData.config.sideIndex == 1 && (GameData.config.battleState == 2 || GameData.config.battleState == 1)) {
                        Graphics.drawString(x, y, 1, 295);
                    } else if (activeCommand == 151) {
                        // While command 151 is active the text id follows actionParam, and
                        // actionParam 2 adds twice modeOffset.
                        Graphics.drawString(x, y, 1, this.actionParam + 280 + ((this.actionParam == 2) ? (modeOffset * 2) : 0));
                    } else if (GameData.config.battleState == 3) {
                        // In battle state 3 the text depends on whether paletteTime has reached
                        // maxLength, otherwise on bonusAmount.
                        if (paletteTime >= GameData.config.maxLength) {
                            Graphics.drawString(x, y, 1, (currentPalette) + 288);
                        } else {
                            Graphics.drawString(x, y, 1, GameData.config.bonusAmount + 292 - 1);
                        }
                    }
                }
                break;
            case 5:
                if (GameData.holdPending) {
                    drawSprites(sprite, x, y);
                    break;
                }
                break;
            case 6:
                if (GameData.holdPending) {
                    // In battle state 3 the hold sprite is offset by bonusAmount.
                    drawSprites(sprite + ((GameData.config.battleState == 3) ? GameData.config.bonusAmount : 0), x, y);
                }
                // The hold ends once maxLength is more than 2000 past idleStart, once sideIndex is
                // not 1, or once a command is active.
                if (GameData.idleStart + 2000L < GameData.config.maxLength || GameData.config.sideIndex != 1 || activeCommand >= 0) {
                    GameData.holdPending = false;
                    break;
                }
                break;
            case 15:
                // Phases 2 and 3 record only when a cost line was drawn this pass, and phases 4
                // and up only while a hold is pending.
                if ((phase < 2 || phase > 3 || isPaletteDirty) && (phase < 4 || GameData.holdPending)) {
                    int slot = 0;
                    // Phases 0 to 6 map to slots 10, 11, 4, 6, 4, 6 and 8; any other phase falls
                    // back to slot 0.
                    if (phase == 0) {
                        slot = 10;
                    } else if (phase == 1) {
                        slot = 11;
                    } else if (phase == 2) {
                        slot = 4;
                    } else if (phase == 3) {
                        slot = 6;
                    } else if (phase == 4) {
                        slot = 4;
                    } else if (phase == 5) {
                        slot = 6;
                    } else if (phase == 6) {
                        slot = 8;
                    }
                    GameData.layoutRects[0][slot] = x;
                    GameData.layoutRects[1][slot] = y;
                    GameData.layoutRects[2][slot] = GameData.config.secondaryRandom[3][sprite];
                    GameData.layoutRects[3][slot] = GameData.config.secondaryRandom[4][sprite];
                    if (slot != 10 && slot != 11) {
                        // Slots other than 10 and 11 grow only during a hold: 5 pixels to the left
                        // and 10 wider in total.
                        if (GameData.holdPending) {
                            GameData.layoutRects[0][slot] -= 5;
                            GameData.layoutRects[2][slot] += 10;
                            // Their height grows by 5 when the bottom edge comes within 5 of
                            // Options.listSize, e.g. y 300, height 20 and listSize 320 give 320 >
                            // 315, so the height becomes 25.
                            if (GameData.layoutRects[1][slot] + GameData.layoutRects[3][slot] > Options.listSize - 5) {
                                GameData.layoutRects[3][slot] += 5;
                            }
                        }
                    } else {
                        // Slots 10 and 11 always grow 5 to the left and 10 wider, and also grow 5
                        // upward and 10 taller when no hold is pending.
                        GameData.layoutRects[0][slot] -= 5;
                        if (!GameData.holdPending) {
                            GameData.layoutRects[1][slot] -= 5;
                        }
                        GameData.layoutRects[2][slot] += 10;
                        if (!GameData.holdPending) {
                            GameData.layoutRects[3][slot] += 10;
                        }
                    }
                    break;
                }
                break;
        }
    }
}
