/*
 * Draws the map's per-cell overlays and the HUD elements for the current side, reading almost all
 * of its data from the shared GameData tables and the active session. drawCellLayer runs for one
 * cell and one pass: it first hands the cell to applyUnitEffects, and on pass 1 it draws level
 * sprites, fill bars, a count label and selection corners. drawHudSlot draws one HUD element per
 * call, picked by slot and row. Several inherited fields carry values from one call to the next,
 * so call order matters. anchorX, anchorY and dragStartX must be stored by a row 0 call before the
 * later rows of slots 3 and 6 read them. actionFlagC is set before each drawSprite call.
 */
package com.jalrorel.game.artofwar2ol.engine;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;

/**
 * Keeps no fields of its own; every field read here, such as actionFlagB, actionFlagC,
 * actionLevel, selectedId and touchActive, belongs to BaseScreen.
 */
public final class MapScreen extends BaseScreen {

    // Draws the overlays of one map cell: unit bars, counters and selection markers.
    private void drawCellLayer(int type, int row, int passIndex, int col) {
        // Cells are 30 by 20 pixels, scrolled by the view offset. The last argument is 0 for a
        // cell whose glyph value is not negative, and otherwise the positive unit id; a grid value
        // of -57 passes 57.
        this.applyUnitEffects(col, (type - GameData.dataStore.viewOffsetX) * 30, (row - GameData.dataStore.viewOffsetY) * 20, passIndex, (GameData.glyphBitmaps[row][type] >= 0) ? 0 : -GameData.activeSession.unitIdGrid[row][type]);
        // Unit ids in the grid are negative; every 50 ids belong to one side.
        int side = (GameData.glyphBitmaps[row][type] >= 0) ? GameData.activeSession.currentSide : ((-GameData.activeSession.unitIdGrid[row][type] - 1) / 50);
        // Overlays are drawn only on pass 1. A unit also needs field 5454 read as a byte to be
        // neither 0 nor 255: adding 1 and masking turns those two values into 1 and 0, and both
        // fail the > 1 test.
        if (passIndex == 1 && ((GameData.glyphBitmaps[row][type] >= 0) || (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 5454] + 1 & 0xFF) > 1)) {
            int barIndex = 0;
            // The kind's level byte, less 100, sets the bar width in steps of 10 for every 35
            // levels. A byte of 170 gives 70 / 35 * 10 + 30 = 50, and a byte of 100 gives 30.
            int levelOffset = (GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[70] + col] & 0xFF) - 100;
            int barWidth = levelOffset / 35 * 10 + 30;
            // This is the table row that slot 15 of drawHudSlot uses as the width of sprite 1479.
            // Here it is the width of one bar segment.
            int segmentWidth = GameData.activeSession.sizeTable[3][1479] & 0xFF;
            // The bar appears for a cell whose glyph is not negative, for the selected unit when
            // it is on the current side, and for any unit with bit 1 of field 6060 set.
            if (GameData.glyphBitmaps[row][type] >= 0 || selectedId == GameData.activeSession.unitIdGrid[row][type] && side == GameData.activeSession.currentSide || (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6060] & 1) != 0) {
                int capacity = GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[70] + col] & 0xFF;
                if (GameData.glyphBitmaps[row][type] >= 0 || (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6060] & 1) != 0) {
                    // The scaling is evaluated left to right. With a byte of 200,
                    // routeTable[side][3] of 20, resourceAmounts[2] of 100 and no bonus, the
                    // result is 200 * 100 / 120 = 166, then 166 * 20 / 20 = 166. A bonus of 5
                    // gives 3320 / 25 = 132. The bonus counts only while resourceCosts for the
                    // side is at or after the current tick.
                    capacity = capacity * 100 / (GameData.routeTable[side][3] * GameData.resourceAmounts[2] / 100 + 100) * 20 / (((GameData.resourceCosts[side] >= GameData.activeSession.tick) ? GameData.costTable[side][13] : 0) + 20);
                }
                // The level sprite starts at 1863 and advances by the same 35-level step as
                // barWidth. Adding sizeTable[18][col] * 15 centres it on a footprint that many
                // cells wide.
                this.drawSprites((((GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[70] + col] & 0xFF) - 100) / 35) + 1863, (type - GameData.dataStore.viewOffsetX) * 30 + GameData.activeSession.sizeTable[18][col] * 15 - 90, (row - GameData.dataStore.viewOffsetY) * 20 - 60);
                // For units without flag bit 1, the bar sprite steps down from 1479 as the value
                // grows. With a capacity of 100, a value of 30 gives 29 * 3 / 100 = 0, so sprite
                // 1479, and a value of 100 gives 2, so sprite 1477. Every other cell uses sprite
                // 1481.
                actionTurn = ((GameData.glyphBitmaps[row][type] < 0) && ((GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6060] & 1) == 0)) ? (1479 - ((GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 5454] & 0xFF) - 1) * 3 / capacity) : 1481;
                // The fill is value * barWidth / capacity. A cell whose glyph is not negative uses
                // a tenth of the level byte, and a unit uses field 5454. A value of 60 with width
                // 50 and capacity 120 fills 25 pixels.
                int fillAmount = ((GameData.glyphBitmaps[row][type] >= 0) ? ((GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[70] + col] & 0xFF) / 10) : (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 5454] & 0xFF)) * barWidth / capacity;
                // The bar is drawn in full segments followed by one partial segment.
                actionFlagC = segmentWidth;
                // With a fill of 25 and segments 10 wide, the loop draws full segments at offsets
                // 0 and 10.
                while (barIndex < fillAmount / segmentWidth) {
                    this.drawSprite(actionTurn, actionFlagB + actionFlagC * barIndex, actionLevel);
                    ++barIndex;
                }
                // The last segment is always drawn, even when the remainder is 0. For the fill of
                // 25 above, it is 5 wide at offset 20.
                actionFlagC = fillAmount % segmentWidth;
                this.drawSprite(actionTurn, barIndex * segmentWidth + actionFlagB, actionLevel);
            }
            // Sprite 269 is drawn for units whose field 7171 is 0 and for cells whose glyph value
            // is 100 or more. The frame adds the cell coordinates to touchActive, so cells at
            // different positions show different frames at the same moment.
            if (((GameData.glyphBitmaps[row][type] < 0) && GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 7171] == 0) || GameData.glyphBitmaps[row][type] >= 100) {
                this.placeUnitSprite(269, (type - GameData.dataStore.viewOffsetX) * 30 + (GameData.activeSession.sizeTable[18][col] - 1) * 15, (row - GameData.dataStore.viewOffsetY) * 20 + (GameData.activeSession.sizeTable[19][col] - 1) * 10, touchActive + type + row, -1);
            }
            if (GameData.glyphBitmaps[row][type] < 0) {
                // A value of -1 means no count label is drawn unless a later step sets it.
                int countLabel = -1;
                // The production bar is shown only for units of the current side whose field 6868
                // is not negative. The kind value k at offset 106 must also have k % 3 above 0,
                // unless col is 4 or 12.
                if (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6868] >= 0 && side == GameData.activeSession.currentSide && (GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[106] + col] % 3 > 0 || col == 4 || col == 12)) {
                    // For other kinds, the index comes from the two script ranges picked by k
                    // (offsets 2k + 107 and 2k + 108), plus versionBytes[k] and field 6868, and is
                    // then mapped through unitIndexTable.
                    byte unitIndex = (col != 4 && col != 12)
                            ? GameData.dataStore.unitIndexTable[GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[106] + col] * 2 + 107] + GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[106] + col] * 2 + 108] + GameData.versionBytes[GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[106] + col]]] + GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6868]]]
                            : (byte) 0;
                    // This is the same level sprite as above, drawn 5 pixels lower.
                    this.drawSprites((((GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[70] + col] & 0xFF) - 100) / 35) + 1863, (type - GameData.dataStore.viewOffsetX) * 30 + GameData.activeSession.sizeTable[18][col] * 15 - 90, (row - GameData.dataStore.viewOffsetY) * 20 - 60 + 5);
                    int progress = GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6565] * barWidth;
                    // For most kinds the divisor is the script value for unitIndex times
                    // unitSizes[k] / 10, then times 20. A value of 40 with a size of 5 gives 20 *
                    // 20 = 400. Kinds 4 and 12 use field 6767 times 20 instead.
                    int divisor = (col != 4 && col != 12) ? GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[53] + unitIndex] * GameData.dataStore.unitSizes[GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[106] + col]] / 10 * 20 : (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6767] * 20);
                    // The bonus column is k % 3 + 9, which is 10 or 11 for the kinds allowed here.
                    // Kinds 4 and 12 use column 12. The bonus counts only while the side's
                    // resourceCosts is at or after the current tick.
                    int bonus = (GameData.resourceCosts[GameData.activeSession.currentSide] >= GameData.activeSession.tick) ? GameData.costTable[GameData.activeSession.currentSide][((col != 4) && (col != 12)) ? GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[106] + col] % 3 + 10 - 1 : 12] : 0;
                    // divisor / (bonus + 20) is taken as an integer first. For example, 400 / 20
                    // gives 20, so progress is divided by 20. A quotient below 1 is a production
                    // that is done, and fills the bar.
                    int duration = divisor / (bonus + 20);
                    progress = duration > 0 ? progress / duration : barWidth;
                    actionFlagC = segmentWidth;
                    int segment;
                    // This fills with sprite 1480 using the same segment scheme as the first bar,
                    // so segmentWidth must stay the same between the two bars.
                    for (segment = 0; segment < progress / segmentWidth; ++segment) {
                        this.drawSprite(1480, actionFlagB + actionFlagC * segment, actionLevel);
                    }
                    actionFlagC = progress % segmentWidth;
                    this.drawSprite(1480, segment * segmentWidth + actionFlagB, actionLevel);
                    if (GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[106] + col] % 3 > 0) {
                        countLabel = 0;
                        // The count sums tileCounts over consecutive slots, starting at field 6767
                        // and stopping at slot 60 or at the first slot this unit does not own. A
                        // start of 3 with slots 3 and 4 owned gives counts[3] + counts[4].
                        for (int slot = GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6767]; slot < 60 && GameData.dataStore.tileOwners[slot] == -GameData.activeSession.unitIdGrid[row][type]; ++slot) {
                            countLabel += GameData.dataStore.tileCounts[slot];
                        }
                    }
                }
                // The value 4 tests bit 2 of field 6060. When it is set, only sprite 1882 is
                // drawn, at the unit's stored position.
                if ((GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6060] & 4) == 0) {
                    boolean found = false;
                    // This is a linear search for the unit id; only whether the id is present
                    // matters here.
                    for (int index = 0; index < GameData.cityNames.length; ++index) {
                        if (GameData.cityNames[index] == -GameData.activeSession.unitIdGrid[row][type]) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // The sprite sits half a bar width to the left of the bar's centre.
                        this.drawSprites(1870, (type - GameData.dataStore.viewOffsetX) * 30 + GameData.activeSession.sizeTable[18][col] * 15 - 90 - barWidth / 2, (row - GameData.dataStore.viewOffsetY) * 20 - 60 + 5);
                        // countLabel is still negative when no count was taken above, so the level
                        // sprite is drawn here at the same lowered position.
                        if (countLabel < 0) {
                            this.drawSprites((((GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[70] + col] & 0xFF) - 100) / 35) + 1863, (type - GameData.dataStore.viewOffsetX) * 30 + GameData.activeSession.sizeTable[18][col] * 15 - 90, (row - GameData.dataStore.viewOffsetY) * 20 - 60 + 5);
                        }
                        countLabel = 0;
                        // The count is replaced by the sum of heroNames over every entry that
                        // matches this unit, so repeated ids add up.
                        for (int index = 0; index < GameData.cityNames.length; ++index) {
                            if (GameData.cityNames[index] == -GameData.activeSession.unitIdGrid[row][type]) {
                                countLabel += GameData.heroNames[index];
                            }
                        }
                    }
                    if (countLabel >= 0) {
                        // The label goes 4 pixels to the right of the bar's right end, centred on
                        // the footprint.
                        TextRenderer.drawText((type - GameData.dataStore.viewOffsetX) * 30 + GameData.activeSession.sizeTable[18][col] * 15 + barWidth / 2 + 4, (row - GameData.dataStore.viewOffsetY) * 20 - 5, 0, "" + countLabel, 2);
                        GameData.playerProfile.apply(GameData.activeSession.layerGraphics[lastAction]);
                    }
                } else {
                    // The position comes from fields 6363 and 6464, the same fields the selection
                    // corners use, rather than from this cell's coordinates.
                    this.drawSprites(1882, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6363] - GameData.dataStore.viewOffsetX) * 30 + (GameData.activeSession.sizeTable[18][col] - 1) * 15 - 90, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6464] - GameData.dataStore.viewOffsetY) * 20 + (GameData.activeSession.sizeTable[19][col] - 1) * 10 - 60);
                }
                // The corners are drawn only from the cell holding the selected unit, and only
                // while markerBase is not negative.
                if (selectedId != GameData.activeSession.unitIdGrid[row][type] || markerBase < 0) {
                    return;
                }
                // Selection marker: one sprite at each corner of the unit's footprint.
                if (markerFrame >= 0) {
                    // Sprites markerBase to markerBase + 3 mark the top-left, top-right,
                    // bottom-left and bottom-right cells of a footprint that is sizeTable[18][col]
                    // by sizeTable[19][col] cells. A frame that is not negative animates them
                    // through placeUnitSprite.
                    this.placeUnitSprite(markerBase, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6363] - GameData.dataStore.viewOffsetX) * 30, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6464] - GameData.dataStore.viewOffsetY) * 20, markerFrame, -1);
                    this.placeUnitSprite(markerBase + 1, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6363] + GameData.activeSession.sizeTable[18][col] - 1 - GameData.dataStore.viewOffsetX) * 30, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6464] - GameData.dataStore.viewOffsetY) * 20, markerFrame, -1);
                    this.placeUnitSprite(markerBase + 2, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6363] - GameData.dataStore.viewOffsetX) * 30, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6464] + GameData.activeSession.sizeTable[19][col] - 1 - GameData.dataStore.viewOffsetY) * 20, markerFrame, -1);
                    this.placeUnitSprite(markerBase + 3, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6363] + GameData.activeSession.sizeTable[18][col] - 1 - GameData.dataStore.viewOffsetX) * 30, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6464] + GameData.activeSession.sizeTable[19][col] - 1 - GameData.dataStore.viewOffsetY) * 20, markerFrame, -1);
                } else {
                    // With a negative frame, the same four corners are drawn as still sprites.
                    this.drawSprites(markerBase, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6363] - GameData.dataStore.viewOffsetX) * 30, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6464] - GameData.dataStore.viewOffsetY) * 20);
                    this.drawSprites(markerBase + 1, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6363] + GameData.activeSession.sizeTable[18][col] - 1 - GameData.dataStore.viewOffsetX) * 30, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6464] - GameData.dataStore.viewOffsetY) * 20);
                    this.drawSprites(markerBase + 2, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6363] - GameData.dataStore.viewOffsetX) * 30, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6464] + GameData.activeSession.sizeTable[19][col] - 1 - GameData.dataStore.viewOffsetY) * 20);
                    this.drawSprites(markerBase + 3, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6363] + GameData.activeSession.sizeTable[18][col] - 1 - GameData.dataStore.viewOffsetX) * 30, (GameData.activeSession.unitFields[-GameData.activeSession.unitIdGrid[row][type] + 6464] + GameData.activeSession.sizeTable[19][col] - 1 - GameData.dataStore.viewOffsetY) * 20);
                }
            }
        }
    }

    // Draws one element of the HUD; slot picks the element, row the part of it.
    private void drawHudSlot(int slot, int row, final int mode, int col, int colors) {
        // mode is the sprite index, col and colors are the screen position, and rows other than
        // the ones tested fall through to the text part. Slots 13, 14 and any slot above 15 draw
        // nothing.
        switch (slot) {
            case 0:
                if (row == 0) {
                    if (GameData.checksumBuffer[4] >= 0) {
                        // The frames come from checksumBuffer, and a negative frame hides the
                        // sprite.
                        this.placeUnitSprite(mode, col, colors, GameData.checksumBuffer[4], -1);
                    }
                    break;
                }
                if (row == 1) {
                    if (GameData.checksumBuffer[6] >= 0) {
                        this.placeUnitSprite(mode, col, colors, GameData.checksumBuffer[6], -1);
                    }
                    break;
                }
                TextRenderer.drawText(col, colors, 0, "" + GameData.activeSession.unitStats[GameData.activeSession.currentSide][0], -1);
                break;
            case 1:
                if (row == 0) {
                    // The row 0 sprite shows only when stats[2] plus attackRange is above
                    // stats[3].
                    if (GameData.activeSession.unitStats[GameData.activeSession.currentSide][2] + attackRange > GameData.activeSession.unitStats[GameData.activeSession.currentSide][3]) {
                        this.drawSprites(mode, col, colors);
                    }
                    break;
                }
                if (row == 1) {
                    if (GameData.checksumBuffer[8] >= 0) {
                        this.placeUnitSprite(mode, col, colors, GameData.checksumBuffer[8], -1);
                    }
                    break;
                }
                // The sum is computed before the concatenation. Stats of 8 and 12 with an
                // attackRange of 2 print "10/12".
                TextRenderer.drawText(col, colors, 0, GameData.activeSession.unitStats[GameData.activeSession.currentSide][2] + attackRange + "/" + GameData.activeSession.unitStats[GameData.activeSession.currentSide][3], -1);
                break;
            case 2:
                if (row == 0) {
                    if (GameData.checksumBuffer[5] >= 0) {
                        this.placeUnitSprite(mode, col, colors, GameData.checksumBuffer[5], -1);
                    }
                    break;
                }
                if (row == 1) {
                    if (GameData.checksumBuffer[7] >= 0) {
                        this.placeUnitSprite(mode, col, colors, GameData.checksumBuffer[7], -1);
                    }
                    break;
                }
                // The text takes style 0 only when checksumBuffer[5] is 0 or 1.
                TextRenderer.drawText(col, colors, 0, "" + GameData.activeSession.unitStats[GameData.activeSession.currentSide][4], (GameData.checksumBuffer[5] >= 0 && GameData.checksumBuffer[5] <= 1) ? 0 : -1);
                break;
            case 3:
                if (row == 0) {
                    // Row 0 only stores the half-size of the window that later rows of this slot
                    // read, so it must be drawn first.
                    anchorX = col;
                    anchorY = colors;
                    break;
                }
                if (row == 2) {
                    if (GameData.checksumBuffer[9] >= 0) {
                        this.placeUnitSprite(mode, col, colors, GameData.checksumBuffer[9], -1);
                    }
                    break;
                }
                if (GameData.activeSession.isActive) {
                    // The window is 2 * anchorX by 2 * anchorY cells, placed from the view offset.
                    // Cells that fall off the map are skipped by the bounds checks, so a negative
                    // origin is allowed.
                    int originX = GameData.dataStore.viewOffsetX + 4 - anchorX;
                    int originY = GameData.dataStore.viewOffsetY + GameData.dataStore.viewHeight / 2 - anchorY;
                    fillScaledRect(GameData.activeSession.layerGraphics[lastAction], unitHealth + 15, unitSpeed + 10, col, colors);
                    for (int dy = 0; dy < anchorY * 2; ++dy) {
                        if (originY + dy >= 0 && originY + dy < GameData.dataStore.mapHeight) {
                            for (int dx = 0; dx < anchorX * 2; ++dx) {
                                // Visibility is stored as bit masks of 32 columns each.
                                if (originX + dx >= 0 && originX + dx < GameData.dataStore.mapWidth && (GameData.activeSession.visibilityBits[GameData.activeSession.currentSide][0][originX + dx >> 5][originY + dy] >> (originX + dx & 0x1F) & 1) != 0) {
                                    int cellId = GameData.activeSession.unitIdGrid[originY + dy][originX + dx];
                                    // Positive ids from 1 to 100 are drawn only where layer 1 is
                                    // also set. Their sprite is picked by field 2323 through
                                    // script offset 68, with 4 sprites per side, so id 57 adds 4.
                                    if (cellId >= 1 && cellId <= 100) {
                                        if ((GameData.activeSession.visibilityBits[GameData.activeSession.currentSide][1][originX + dx >> 5][originY + dy] >> (originX + dx & 0x1F) & 1) != 0) {
                                            this.drawSprites(GameData.activeSession.scriptData[GameData.activeSession.fieldOffsets[68] + GameData.activeSession.unitFields[cellId + 2323]] + 2126 + (cellId - 1) / 50 * 4, dx - 90, dy - 60);
                                            // Sprite 289 is added only when field 5151 is a frame
                                            // inside 289's range, taken from counterTable row 6
                                            // minus row 5.
                                            if (GameData.activeSession.unitFields[cellId + 5151] >= 0 && GameData.activeSession.unitFields[cellId + 5151] <= GameData.activeSession.counterTable[6][289] - GameData.activeSession.counterTable[5][289]) {
                                                this.placeUnitSprite(289, dx, dy, GameData.activeSession.unitFields[cellId + 5151], -1);
                                            }
                                        }
                                    } else if (-cellId >= 1 && -cellId <= 100 && (GameData.activeSession.unitFields[-cellId + 6060] >> 1 & 1) != 0 && GameData.activeSession.unitFields[-cellId + 5252] == originX + dx && GameData.activeSession.unitFields[-cellId + 5353] == originY + dy) {
                                        this.drawSprites((-cellId - 1) / 50 * 4 + 2126, dx - 90, dy - 60);
                                    }
                                }
                            }
                        }
                    }
                    fillScaledRect(GameData.activeSession.layerGraphics[lastAction], 0, 0, 1000, 1000);
                }
                break;
            case 4:
                if (GameData.activeSession.isActive) {
                    this.drawSprites(mode, col, colors);
                } else {
                    // The overlay waits until at least 10 ticks have passed since resetTick. The
                    // frame image is always drawn, at doubled coordinates like drawRectDoubled.
                    if (GameData.activeSession.tick - resetTick >= 10) {
                        this.drawTileOverlay(mode + 1);
                    }
                    GameData.activeSession.layerGraphics[lastAction].drawImage(GameData.activeSession.frameSprites[2], (unitHealth + 15) * 2, (unitSpeed + 10) * 2, 0);
                }
                break;
            case 5:
                // Night uses mode and day uses mode + 1.
                this.drawSprites((GameData.activeSession.isNight ? 0 : 1) + mode, col, colors);
                break;
            case 6:
                if (GameData.armyCount >= 0 && unitSprite != null) {
                    switch (row) {
                        case 0: {
                            // Row 0 stores the left edge that row 2 measures its width from, so it
                            // must be drawn first.
                            dragStartX = col;
                            break;
                        }
                        case 1: {
                            this.drawSprites(mode, col, colors);
                            break;
                        }
                        case 2: {
                            // The width shrinks linearly as the tick moves from goldAmount to the
                            // side's resourceCosts. A width of 60, with 100 and 200 as the two
                            // bounds and a tick of 150, gives 60 - 60 * 50 / 100 = 30. When
                            // resourceCosts is not above goldAmount, the full width is kept.
                            actionFlagC = dragStartX - col - ((GameData.resourceCosts[GameData.activeSession.currentSide] <= GameData.goldAmount) ? 0 : ((dragStartX - col) * (GameData.activeSession.tick - GameData.goldAmount) / (GameData.resourceCosts[GameData.activeSession.currentSide] - GameData.goldAmount)));
                            this.drawSprite(mode, col, colors);
                            break;
                        }
                        case 3: {
                            // The image is placed relative to the same unitHealth + 15, unitSpeed
                            // + 10 origin as the minimap, less the session's scroll base.
                            this.drawImageSafe(GameData.activeSession.layerGraphics[lastAction], unitSprite, 0, 0, unitSprite.getWidth() / 2, unitSprite.getHeight() / 2, col + 15 + unitHealth - GameData.activeSession.scrollBaseX, colors + 10 + unitSpeed - GameData.activeSession.scrollBaseY, 0);
                            break;
                        }
                    }
                }
                break;
            case 7:
                // Countdown; blinks during its last five seconds.
                if ((GameData.activeSession.phaseState == 0 || GameData.activeSession.phaseState == 3) && (GameData.activeSession.phaseState != 0 || GameData.activeSession.startTime + GameData.unitCosts[4][0] * 1000 - GameData.activeSession.lastTime >= 5000L || touchActive % 6 < 3)) {
                    // Phase 0 converts milliseconds to seconds. Phase 3 counts down ticks to the
                    // next multiple of unitCosts[5][0] * 8 and divides them by 8.
                    long seconds = (GameData.activeSession.phaseState == 0) ? ((GameData.activeSession.startTime + GameData.unitCosts[4][0] * 1000 - GameData.activeSession.lastTime) / 1000L) : ((GameData.allianceData[0] + 1) * GameData.unitCosts[5][0] * 8 - GameData.activeSession.tick) / 8;
                    TextRenderer.drawText(col, colors, 1, ((seconds < 10L) ? "0" : "") + seconds, (GameData.activeSession.phaseState == 0) ? 0 : -1);
                    break;
                }
                break;
            case 8:
                if (GameData.activeSession.phaseState != 0 && GameData.activeSession.phaseState != 3) {
                    this.placeUnitSprite(mode, col, colors, touchActive, -1);
                    break;
                }
                break;
            case 9:
                // This shows only in the final 5000 ms of phase 0, the same window in which slot 7
                // blinks.
                if (GameData.activeSession.phaseState == 0 && GameData.activeSession.startTime + GameData.unitCosts[4][0] * 1000 - GameData.activeSession.lastTime < 5000L) {
                    this.placeUnitSprite(mode, col, colors, touchActive, -1);
                    break;
                }
                break;
            case 10:
                this.drawSprites(((GameData.activeSession.phaseState == 0) ? 1 : 0) + mode, col, colors);
                break;
            case 11:
                this.drawSprites(mode, col, GameCanvas.halfSize + colors);
                break;
            case 12: {
                // The slot is hidden until the counter is above 0.
                if (GameData.activeSession.unitCounters[0][50] <= 0) {
                    break;
                }
                switch (row) {
                    case 0: {
                        this.drawSprites(mode, col, GameCanvas.halfSize + colors);
                        break;
                    }
                    case 1: {
                        TextRenderer.drawText(col, GameCanvas.halfSize + colors, 1, "" + GameData.activeSession.unitCounters[0][50], -1);
                        break;
                    }
                }
                break;
            }
            case 15: {
                // Row 0 writes column 9 at the unshifted y. Other rows write column 2 shifted down
                // by GameCanvas.halfSize. Rows 3 and 4 hold sprite mode's width and height.
                final int slotIndex = (row == 0) ? 9 : 2;
                GameData.tileGrid[0][slotIndex] = col;
                GameData.tileGrid[1][slotIndex] = ((row == 0) ? 0 : GameCanvas.halfSize) + colors;
                GameData.tileGrid[2][slotIndex] = GameData.activeSession.sizeTable[3][mode];
                GameData.tileGrid[3][slotIndex] = GameData.activeSession.sizeTable[4][mode];
                break;
            }
        }
    }

    // Coordinates are doubled to match the graphics scale.
    private static void drawRectDoubled(final AbstractGraphics g, final int x, final int y, final int width, final int height) {
        // Shifting left by one doubles each value; a 10-wide box at x 5 becomes 20 wide at x 10.
        g.drawRect(x << 1, y << 1, width << 1, height << 1);
    }

    /**
     * Returns true when value lies within the profile's minValue and maxValue, both inclusive.
     * When storeMax is true, maxValue is copied into retryCount before the test, whatever the
     * result.
     */
    private static boolean checkRange(final int value, final boolean storeMax) {
        if (storeMax) {
            GameData.retryCount = GameData.playerProfile.maxValue;
        }
        return value >= GameData.playerProfile.minValue && value <= GameData.playerProfile.maxValue;
    }

    private final int getIconIndex() {
        // Three action ids map to fixed icons 79 to 81. Ids up to 11 add 65, so 3 gives 68, and
        // all others add 20, so 100 gives 120.
        return (actionId == 122) ? 81 : ((actionId == 121) ? 80 : ((actionId == 116) ? 79 : ((actionId <= 11) ? (actionId + 74 - 9) : (actionId + 77 - 57))));
    }
}
