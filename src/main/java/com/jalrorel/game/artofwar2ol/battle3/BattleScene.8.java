/*
 * Draws and lays out parts of a battle screen. It also decides whether a map cell may be chosen,
 * by checking that the cell is near one of the side's units or objects and then running a target
 * search. Each drawing method takes a type or condition code plus a position, and it either draws
 * a label, a value or a sprite, or stores that position in shared GameData fields for later use.
 * The methods share controller state with BattleController, such as actionId, argValue, argExtra,
 * rowCount, healthMax and columnWidth. mapLoaded acts as a first-pass flag: while it is set, the
 * first call works out list sizes or row spacing, and some branches then clear it. Several cases
 * store a rectangle in GameData.tileGrid rows 0 to 3 for one slot. Some calls rely on earlier ones
 * in the same pass, for example list type 6 and 8 store column origins that types 3 and 7 read,
 * and layout type 2 to 4 sets pendingFlag, which type 15 tests.
 */
package com.jalrorel.game.artofwar2ol.battle3;

public final class BattleScene extends BattleController {

    // When the range check is on, the target cell must lie within reach of one of the
    // side's units or objects before the path search is tried.
    private static boolean canMoveTo(int x, int y)
    {
        // The range check is switched on by column 16 of the costTable row for the current
        // actionId. When that entry is zero, only the target search at the end decides the result.
        if (GameData.costTable[GameData.activeSession.actionId][16] != 0)
        {
            boolean inRange = false;
            // Each actionId owns a block of 50 slots, so actionId 1 scans i = 51..100. The loop
            // ends at the first slot that puts the cell in range.
            for (int i = GameData.activeSession.actionId * 50 + 1; i <= (GameData.activeSession.actionId + 1) * 50 && !inRange; i++)
            {
                // unlockedFlags holds several per-slot tables at fixed bases. 1616+i marks the
                // slot as present, 0+i and 101+i hold its x and y, and 2323+i selects its row in
                // sightRanges[1].
                if (GameData.activeSession.unlockedFlags[1616 + i] != 0)
                {
                    int dy = GameData.activeSession.unlockedFlags[101 + i] - y;
                    int dx = GameData.activeSession.unlockedFlags[0 + i] - x;
                    // Only cells within 15 steps on both axes are looked up. terrain at offsets[4]
                    // holds a 31 by 31 window indexed by (dx+15) + 31*(dy+15). For example,
                    // dx=-15, dy=-15 maps to 0, dx=0, dy=0 maps to 480, and dx=15, dy=15 maps to
                    // 960.
                    if (dx >= -15 && dx <= 15 && dy >= -15 && dy <= 15)
                    {
                        int cell = GameData.activeSession.terrain[GameData.activeSession.offsets[4] + (dx + 15 + 31 * (dy + 15))];
                        // A negative cell never counts. Otherwise the cell value shifted right by
                        // 3 is compared with the unit's range. For example, a cell of 43 gives 5,
                        // which passes when the range is 5 or more.
                        if (cell >= 0 && cell >> 3 <= GameData.activeSession.sightRanges[1][GameData.activeSession.unlockedFlags[2323 + i]])
                            inRange = true;
                        else
                            inRange = false;
                    }
                }
            }
            // The second pass runs only if no unit matched, and it uses objects instead. 5454+i
            // marks the object as present and bit 0 of 6060+i must be clear. 5252+i and 5353+i
            // hold its x and y, and 5656+i picks its range from dataStore.resourceRates.
            for (int i = GameData.activeSession.actionId * 50 + 1; i <= (GameData.activeSession.actionId + 1) * 50 && !inRange; i++)
            {
                if (GameData.activeSession.unlockedFlags[5454 + i] != 0 && (GameData.activeSession.unlockedFlags[6060 + i] & 1) == 0)
                {
                    int dy = GameData.activeSession.unlockedFlags[5353 + i] - y;
                    int dx = GameData.activeSession.unlockedFlags[5252 + i] - x;
                    if (dx >= -15 && dx <= 15 && dy >= -15 && dy <= 15)
                    {
                        int cell = GameData.activeSession.terrain[GameData.activeSession.offsets[4] + (dx + 15 + 31 * (dy + 15))];
                        if (cell >= 0 && cell >> 3 <= GameData.dataStore.resourceRates[GameData.activeSession.unlockedFlags[5656 + i]])
                            inRange = true;
                        else
                            inRange = false;
                    }
                }
            }
            // With the check on and nothing within reach, the search below is skipped.
            if (!inRange)
                return false;
        }
        // Coordinates are cast to byte, so values outside -128..127 wrap around. cursorEnd is
        // reset before findTarget runs, and the result is inverted: the move is allowed only when
        // findTarget returns false.
        GameData.dataStore.setBounds((byte)x, (byte)y, 5);
        GameData.dataStore.cursorEnd = 0;
        return !GameData.dataStore.findTarget((byte)x, (byte)y, -1, 5, 1);
    }

    /**
     * type selects which stat to show. For types 0, 1, 3, 5 and 7, condition 0 draws the stat's
     * label message and condition 1 draws its value. Types 2 and 4 draw a value whatever the
     * condition is, and type 6 and any other type draw nothing.
     */
    private void drawHudStat(int type, int condition, int subId, int posX, int posY)
    {
        switch (type)
        {
            case 0:
                switch (condition)
                {
                    case 0:
                        TVisualGame.drawMessage(posX, posY, 0, 250);
                        return;
                    case 1:
                        // Elapsed battle time as hh:mm:ss, eight ticks per second.
                        int seconds = GameData.activeSession.tick / 8 % 60;
                        // For example, tick 29800 gives 3725 seconds, which is drawn as
                        // "01:02:05". Hours are not wrapped, so they can grow past two digits.
                        int minutes = GameData.activeSession.tick / 8 / 60 % 60;
                        int hours = GameData.activeSession.tick / 8 / 3600;
                        TVisualGame.drawString(posX, posY, 2, (hours < 10 ? "0" : "") + hours + (minutes < 10 ? ":0" : ":") + minutes + (seconds < 10 ? ":0" : ":") + seconds, -1);
                        return;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Conditions 2 to 6 draw the sprite given by subId, and only on the screen
                        // with actionId 41.
                        if (actionId == 41)
                            drawSprites(subId, posX, posY);
                        return;

                    default:
                        return;
                }

            case 1:
                switch (condition)
                {
                    case 0:
                        TVisualGame.drawMessage(posX, posY, 1, 251);
                        return;
                    case 1:
                        // The alarmTimer entries for the current actionId (columns 5 to 8 in the
                        // cases below) are cast to int before they are turned into text.
                        TVisualGame.drawString(posX, posY, 0, "" + (int)GameData.activeSession.alarmTimer[GameData.activeSession.actionId][5], -1);
                        return;

                    default:
                        return;
                }

            case 2:
                TVisualGame.drawString(posX, posY, 2, "" + (int)GameData.activeSession.alarmTimer[GameData.activeSession.actionId][6], -1);
                return;

            case 3:
                switch (condition)
                {
                    case 0:
                        TVisualGame.drawMessage(posX, posY, 1, 252);
                        return;
                    case 1:
                        TVisualGame.drawString(posX, posY, 0, "" + (int)GameData.activeSession.alarmTimer[GameData.activeSession.actionId][7], -1);
                        return;

                    default:
                        return;
                }

            case 4:
                TVisualGame.drawString(posX, posY, 2, "" + (int)GameData.activeSession.alarmTimer[GameData.activeSession.actionId][8], -1);
                return;

            case 5:
                switch (condition)
                {
                    case 0:
                        TVisualGame.drawMessage(posX, posY, 0, 253);
                        return;
                    case 1:
                        // Type 5 reads the rate at unitIndex, and type 7 reads its partner at
                        // unitIndex ^ 1. For example, index 4 pairs with 5 and index 1 pairs with
                        // 0.
                        TVisualGame.drawString(posX, posY, 2, "" + GameData.resourceRates[GameData.activeSession.unitIndex], -1);
                        return;

                    default:
                        return;
                }

            case 7:
                switch (condition)
                {
                    case 0:
                        TVisualGame.drawMessage(posX, posY, 0, 254);
                        return;
                    case 1:
                        TVisualGame.drawString(posX, posY, 2, "" + GameData.resourceRates[GameData.activeSession.unitIndex ^ 1], -1);
                        return;

                    default:
                        return;
                }

            default:
                return;
        }
    }

    /**
     * Most actionIds skip straight to the condition-15 check. For actionId 64, the first pass sets
     * healthMax to 18 and clears mapLoaded, and condition 1 draws an entry chosen by type and then
     * returns before that check.
     */
    private void drawPanelEntry(int condition, int type, int stat, int posX, int posY)
    {
        switch (actionId)
        {
            case 98:
                break;
            case 64:
                if (mapLoaded)
                {
                    healthMax = 18;
                    mapLoaded = false;
                }
                if (condition == 1)
                {
                    switch (type)
                    {
                        case 0:
                            TVisualGame.drawMessage(posX, posY, 1, 297);
                            return;
                        case 1:
                            // The sprite follows the current ammo value, counted from base 2243.
                            drawSprites(ammo + 2243, posX, posY);
                            return;
                        case 2:
                        case 3:
                            drawSprites(stat, posX, posY);
                            return;

                        default:
                            return;
                    }
                }
                break;
        }
        // Condition 15 stores a rectangle for this entry in tileGrid. Type 0 uses slot 4, type 1
        // uses slot 6 and any other type uses slot 5. Rows 2 and 3 come from randomSeeded rows 3
        // and 4 at index stat.
        if (condition == 15)
        {
            int tileIndex = 5;
            if (type == 0)
                tileIndex = 4;
            else if (type == 1)
                tileIndex = 6;
            GameData.tileGrid[0][tileIndex] = posX;
            GameData.tileGrid[1][tileIndex] = posY;
            GameData.tileGrid[2][tileIndex] = GameData.activeSession.randomSeeded[3][stat];
            GameData.tileGrid[3][tileIndex] = GameData.activeSession.randomSeeded[4][stat];
        }
    }

    /**
     * drawType picks the part to draw: 0 the title, 1 the visible rows, 2 and 6 to 8 record
     * positions, 4 and 5 the scroll arrows, and 15 a tileGrid slot. listType picks the column
     * inside the rows.
     */
    private void drawListRows(int drawType, int listType, int imgRef, int left, int top)
    {
        if (mapLoaded)
        {
            // On the first pass, healthMax becomes the total row count (spriteCount for actionId
            // 22 or 120, entryCount otherwise) and rowCount becomes the number of visible rows.
            healthMax = actionId == 22 || actionId == 120 ? spriteCount : entryCount;
            rowCount = GameData.menuState;
            // The scroll start is the selection minus half a page, passed to BattleSimulator.clamp
            // with 0 and healthMax - rowCount. For example, healthMax 20, rowCount 6 and argValue
            // 12 give 9 and an upper bound of 14. When the whole list fits, the start is 0.
            if (argValue >= 0 && argValue < healthMax)
            {
                // Scroll so that the selected row is visible.
                if (argValue < argExtra || argValue >= argExtra + rowCount)
                    if (rowCount >= healthMax)
                        argExtra = 0;
                    else
                        argExtra = BattleSimulator.clamp(argValue - rowCount / 2, 0, healthMax - rowCount);
            }
            else
            {
                // A selection outside 0..healthMax-1 moves the list and the selection back to the
                // top. This includes an empty list, where healthMax is 0.
                argExtra = 0;
                argValue = 0;
            }
        }
        switch (drawType)
        {
            case 0:
                if (actionId == 106 && flagF)
                {
                    TVisualGame.drawString(left, top, 1, GameData.speedOptions[0][optionIndex], -1);
                }
                else
                {
                    // The title message id is a byte from the terrain table at offsets[96],
                    // indexed by actionId, and 255 means no title. The overrides below run in
                    // order, so for actionId 19 a nonzero attackMode wins over flagA.
                    int titleId = GameData.activeSession.terrain[GameData.activeSession.offsets[96] + actionId] & 0xff;
                    if (actionId == 19 && flagA)
                        titleId = 123;
                    if (actionId == 19 && attackMode != 0)
                        titleId = 177;
                    if ((actionId == 106 || actionId == 107) && flagD)
                        titleId = (actionId - 106) * 4 + 151 + facingDirection;
                    if (titleId != 255)
                    {
                        TVisualGame.drawMessage(left, top, 1, titleId);
                    }
                }
                break;
            case 1:
                // On the first pass, the row pitch is the gap between this top and damageDealt,
                // which drawType 2 stores. For example, 140 and 120 give 20. Rows drawn before
                // then use the old columnWidth.
                if (mapLoaded && listType == 0)
                {
                    columnWidth = damageDealt - top;
                    mapLoaded = false;
                }
                if (listType == 1)
                    listTop = top;
                // The loop stops at rowCount or at the end of the list. For example, healthMax 8
                // with argExtra 5 draws only i = 0..2.
                for (int i = 0; i < rowCount && argExtra + i < healthMax; i++)
                {
                    switch (listType)
                    {
                        case 0:
                            // listType 0 draws the highlight sprite on the selected row only.
                            if (argValue == argExtra + i)
                                drawSprites(imgRef, left, top);
                            break;
                        // listType 1 sets GameData.cityCount, minus 12, as the right boundary that
                        // later columns use to fit their text. It is the end of the drawn text, or
                        // left when nothing is drawn.
                        case 1:
                            if (actionId == 29)
                            {
                                // Each string is a slice of a shared table. Its length is the next
                                // offset minus this one, so the offset array needs one more entry
                                // than there are rows.
                                GameData.playerProfile.drawSubstring(left, top, 2, GameData.labelTable, GameData.serverNames[argExtra + i], GameData.serverNames[argExtra + i + 1] - GameData.serverNames[argExtra + i], -1);
                                GameData.cityCount = TVisualGame.getTextEnd();
                            }
                            else if (actionId == 79 || actionId == 108)
                            {
                                TVisualGame.drawString(left, top, 2, formatAmount(GameData.mailData[0][argExtra + i], 1000000, 1000), -1);
                                GameData.cityCount = TVisualGame.getTextEnd();
                            }
                            else
                            {
                                GameData.cityCount = left;
                            }
                            GameData.cityCount -= 12;
                            break;
                        case 2:
                            if (actionId == 22 || actionId == 120)
                            {
                                TVisualGame.drawString(left, top, 1, GameData.speedOptions[0][argExtra + i], -1);
                            }
                            else if (actionId == 109 || actionId == 110)
                            {
                                GameData.playerProfile.drawSubstring(left, top, 1, GameData.bannerData, GameData.spriteData[argExtra + i], GameData.spriteData[argExtra + i + 1] - GameData.spriteData[argExtra + i], -1);
                            }
                            break;
                        // The text is drawn with a drawCellInfo region from left+15 up to the
                        // cityCount boundary. Afterwards drawCellInfo is called again with
                        // 0,0,1000,1000 so that the draws that follow use a wide region.
                        case 3:
                            if (actionId == 19 || actionId == 20 || actionId == 46 || actionId == 106 || actionId == 107)
                            {
                                GameData.playerProfile.bindGraphics(GameData.activeSession.updateCounter[bufferIndex]);
                                drawCellInfo(GameData.activeSession.updateCounter[bufferIndex], left + 15, 0, GameData.cityCount - left, 1000);
                                if (actionId != 20 && actionId != 107)
                                {
                                    String name = TVisualGame.readString(GameData.bannerData, GameData.spriteData[argExtra + i], GameData.spriteData[argExtra + i + 1] - GameData.spriteData[argExtra + i]);
                                    // The name is cut to fit between its start at left+armyLimit
                                    // and the boundary, less 10 pixels.
                                    String shortName = TVisualGame.fonts[0].truncate(name, GameData.cityCount - left - GameData.armyLimit - 10);
                                    TVisualGame.drawString(GameData.armyLimit + left, top, 0, shortName, -1);
                                    // The icon uses the origin and sprite base stored by drawType
                                    // 6, moved down by one row pitch per row.
                                    drawSprites(GameData.buildingCount + GameData.iconOffsets[argExtra + i], GameData.heroLevel, GameData.heroExp + columnWidth * i);

                                    int layer;

                                    // This finds the first of three layers with a positive value
                                    // for the row. For example, values 0, 3, 1 give layer 1, so
                                    // the sprite drawn is messageCount+1. If no layer is positive,
                                    // layer ends at 3 and no badge is drawn.
                                    for (layer = 0; layer < 3 && GameData.mapLayers[layer][argExtra + i] <= 0; layer++);

                                    if (layer < 3)
                                        drawSprites(layer + GameData.messageCount, GameData.techPoints, GameData.allianceId + columnWidth * i);
                                }
                                else
                                {
                                    GameData.playerProfile.drawSubstring(left, top, 0, GameData.effectTexts, GameData.effectData[argExtra + i], GameData.effectData[argExtra + i + 1] - GameData.effectData[argExtra + i], -1);
                                }
                                // textEnd is the right edge of the last text drawn: its start plus
                                // its width in font 0.
                                int textEnd = TVisualGame.getTextEnd() + TVisualGame.fonts[0].stringWidth(TVisualGame.getLastText());
                                GameData.playerProfile.bindGraphics(GameData.activeSession.updateCounter[bufferIndex]);
                                drawCellInfo(GameData.activeSession.updateCounter[bufferIndex], 0, 0, 1000, 1000);
                                if (actionId == 19 || actionId == 46 || actionId == 106)
                                {
                                    // The count is placed 2 pixels after the name, but no further
                                    // right than the boundary, and raised by 2 pixels.
                                    TVisualGame.drawString(Math.min(textEnd, GameData.cityCount) + 2, top - 2, 0, "" + (int)GameData.countData[0][argExtra + i], 1);
                                }
                                else if (actionId == 20)
                                {
                                    TVisualGame.drawString(Math.min(textEnd, GameData.cityCount) + 2, top - 2, 0, formatAmount(GameData.iconData[2][argExtra + i], 10000, 1000), 1);
                                }
                            }
                            else if (actionId == 29 || actionId == 79 || actionId == 108)
                            {
                                GameData.playerProfile.bindGraphics(GameData.activeSession.updateCounter[bufferIndex]);
                                drawCellInfo(GameData.activeSession.updateCounter[bufferIndex], left + 15, 0, GameData.cityCount - left, 1000);
                                String text = TVisualGame.readString(GameData.reportTexts[0], GameData.reportData[0][argExtra + i], GameData.reportData[0][argExtra + i + 1] - GameData.reportData[0][argExtra + i]);
                                TVisualGame.drawString(left, top, 0, TVisualGame.fonts[0].truncate(text, GameData.cityCount - left - 30), -1);
                                int textEnd = 0;
                                if (actionId == 29)
                                    textEnd = TVisualGame.getTextEnd() + TVisualGame.fonts[0].stringWidth(TVisualGame.getLastText());
                                GameData.playerProfile.bindGraphics(GameData.activeSession.updateCounter[bufferIndex]);
                                drawCellInfo(GameData.activeSession.updateCounter[bufferIndex], 0, 0, 1000, 1000);
                                if (actionId == 29)
                                    TVisualGame.drawString(Math.min(textEnd, GameData.cityCount) + 2, top - 2, 0, "" + (int)GameData.markers[argExtra + i], 1);
                            }
                            break;
                        case 4:
                            if (actionId == 19 || actionId == 46 || actionId == 20)
                            {
                                // Drawn as used/remaining, where remaining is the total in
                                // iconData[0] minus the used part in iconData[1]. For example, 500
                                // and 200 give 200 and 300 before formatAmount formats them.
                                String amounts = formatAmount(GameData.iconData[1][argExtra + i], 10000, 1000) + "/" + formatAmount(GameData.iconData[0][argExtra + i] - GameData.iconData[1][argExtra + i], 10000, 1000);
                                TVisualGame.drawString(GameData.armyLimit + left, top, 0, amounts, -1);
                            }
                            else if ((actionId == 106 || actionId == 107) && canAct)
                            {
                                String counts = (int)GameData.mapEvents[argExtra + i] + "/" + (GameData.mapObjects[argExtra + i] - GameData.mapEvents[argExtra + i]);
                                TVisualGame.drawString(GameData.armyLimit + left, top, 0, counts, -1);
                            }
                            else if (actionId == 79 || actionId == 108)
                            {
                                TVisualGame.drawString(left, top, 0, formatAmount(GameData.mailData[1][argExtra + i], 1000000, 1000), -1);
                            }
                            // The boundary for later columns moves to 2 pixels past the right edge
                            // of the last text drawn.
                            GameData.cityCount = TVisualGame.getTextEnd() + TVisualGame.fonts[0].stringWidth(TVisualGame.getLastText()) + 2;
                            break;
                        case 5:
                            if (actionId == 22 || actionId == 120)
                            {
                                TVisualGame.drawString(left, top, 1, GameData.speedOptions[1][argExtra + i], -1);
                            }
                            else if (actionId == 29)
                            {
                                GameData.playerProfile.drawSubstring(left, top, 1, GameData.bannerData, GameData.spriteData[argExtra + i], GameData.spriteData[argExtra + i + 1] - GameData.spriteData[argExtra + i], -1);
                            }
                            else if (actionId == 109 || actionId == 110)
                            {
                                GameData.playerProfile.drawSubstring(left, top, 1, GameData.effectTexts, GameData.effectData[argExtra + i], GameData.effectData[argExtra + i + 1] - GameData.effectData[argExtra + i], -1);
                            }
                            else if ((actionId == 106 || actionId == 107) && (flagD || flagF))
                            {
                                GameData.playerProfile.drawSubstring(left, top, 1, GameData.musicData, GameData.animData[argExtra + i], GameData.animData[argExtra + i + 1] - GameData.animData[argExtra + i], -1);
                            }
                            break;
                        case 6:
                            // The graphics are bound before the branches, so the clip step below
                            // works on the same buffer. Screens outside these lists leave the case
                            // without drawing.
                            GameData.playerProfile.bindGraphics(GameData.activeSession.updateCounter[bufferIndex]);
                            if (actionId == 19 || actionId == 46 || actionId == 20)
                            {
                                TVisualGame.drawString(left, top, 2, formatAmount(GameData.mapMeta[argExtra + i], 1000000, 1000), -1);
                            }
                            else if ((actionId == 106 || actionId == 107) && canAct)
                            {
                                TVisualGame.drawString(left, top, 2, formatAmount(GameData.mapFlags[argExtra + i], 1000000, 1000), -1);
                            }
                            else if (actionId == 79 || actionId == 108)
                            {
                                GameData.playerProfile.drawSubstring(left, top, 2, GameData.reportTexts[1], GameData.reportData[1][argExtra + i], GameData.reportData[1][argExtra + i + 1] - GameData.reportData[1][argExtra + i], -1);
                            }
                            else
                                break;
                            // Text ran into the left column: redraw it clipped to the remaining space.
                            if (TVisualGame.getTextEnd() < GameData.cityCount)
                            {
                                TVisualGame.setTextEnd(GameData.cityCount);
                                drawCellInfo(GameData.activeSession.updateCounter[bufferIndex], GameData.cityCount + 15, 0, left - GameData.cityCount, 1000);
                                GameData.playerProfile.bindGraphics(GameData.activeSession.updateCounter[bufferIndex]);
                                drawCellInfo(GameData.activeSession.updateCounter[bufferIndex], 0, 0, 1000, 1000);
                            }
                            break;
                        case 7:
                            if (actionId == 19 || actionId == 46 || actionId == 106)
                            {
                                // A marker of 2 draws the star glyph in font 1, moved by
                                // unitHealth+15 on both axes. Any other marker value picks a
                                // sprite offset from imgRef.
                                if (GameData.markers[argExtra + i] == 2)
                                {
                                    TVisualGame.fonts[1].draw(GameData.activeSession.updateCounter[bufferIndex], TVisualGame.tagStar, left + (unitHealth + 15), top + (unitHealth + 15), 20);
                                    break;
                                }
                                drawSprites(GameData.markers[argExtra + i] + imgRef, left, top);
                            }
                            break;

                    }
                    // Rows advance by the pitch set on the first pass.
                    top += columnWidth;
                }
                break;
            case 2:
                // This records damageDealt for the pitch calculation in drawType 1.
                if (mapLoaded)
                    damageDealt = top;
                break;
            case 4:
                // The down arrow shows only when rows remain below the page. For example,
                // healthMax 20, rowCount 6 and argExtra 14 hide it. A nonzero listType draws
                // through placeUnitSprite, and only when checksumBuffer[13] is not negative.
                if (argExtra + rowCount < healthMax)
                {
                    if (listType == 0)
                        drawSprite(imgRef, left, top);
                    else if (GameData.checksumBuffer[13] >= 0)
                        placeUnitSprite(imgRef, left, top, GameData.checksumBuffer[13], -1);
                }
                break;
            case 5:
                // The up arrow shows only when the list has scrolled. The placeUnitSprite variant
                // needs checksumBuffer[12] to be 0 or more.
                if (argExtra > 0)
                {
                    if (listType == 0)
                        drawSprite(imgRef, left, top);
                    else if (GameData.checksumBuffer[12] >= 0)
                        placeUnitSprite(imgRef, left, top, GameData.checksumBuffer[12], -1);
                }
                break;
            case 6:
                // armyLimit is reset here and set again by drawType 7, so the name offset in
                // drawType 3 is 0 unless type 7 runs for one of these screens.
                GameData.armyLimit = 0;
                if (actionId == 19 || actionId == 46 || actionId == 106)
                {
                    GameData.heroLevel = left;
                    GameData.heroExp = top;
                    GameData.buildingCount = imgRef;
                }
                break;
            case 7:
                // armyLimit becomes the width from the icon column to this position, and drawType
                // 3 and 4 add it to left.
                if (actionId == 19 || actionId == 46 || actionId == 106)
                    GameData.armyLimit = left - GameData.heroLevel;
                break;
            case 8:
                if (actionId == 19 || actionId == 46 || actionId == 106)
                {
                    // This records the badge column and sprite base that drawType 3 reads.
                    GameData.techPoints = left;
                    GameData.allianceId = top;
                    GameData.messageCount = imgRef;
                }
                break;
            case 15:
                // listType 0 uses slot 8 and listType 1 uses slot 2, with slot 5 otherwise. Row 2
                // is masked to 0..255 here.
                int slot = 5;
                if (listType == 0)
                    slot = 8;
                else if (listType == 1)
                    slot = 2;
                GameData.tileGrid[0][slot] = left;
                GameData.tileGrid[1][slot] = top;
                GameData.tileGrid[2][slot] = GameData.activeSession.randomSeeded[3][imgRef] & 255;
                GameData.tileGrid[3][slot] = GameData.activeSession.randomSeeded[4][imgRef];
                break;

        }
    }

    /**
     * Types 0 and 1 draw two buttons whose visibility depends on side, session flags and the
     * current order state. Types 2 to 4 draw the page counter, the page arrows or a status
     * message, and types 5 and 6 draw while isVibrating is set. Type 15 stores rectangles for
     * them.
     */
    private void layoutControls(int type, int tiles, int index, int x, int y)
    {
        switch (type)
        {
            case 0:
                // Bit (actionId & 7) of byte (actionId >> 3) in the terrain bitmask at
                // offsets[102] is tested. For example, actionId 19 tests bit 3 of byte 2. The
                // button is hidden when that bit is clear on side 0 and the other terms hold.
                if (GameData.activeSession.side == 0
                        && (GameData.activeSession.terrain[GameData.activeSession.offsets[102] + (actionId >> 3)] & 1 << (actionId & 7)) == 0
                        && (forceVisible || tiles > 0)
                        && (actionId != 125 || !GameData.isConnecting && GameData.isEnabled))
                    break;
                if (GameData.activeSession.side == 1 && GameData.isVibrating)
                    break;
                if (GameData.activeSession.side == 0 && actionId == 125 && !GameData.isConnecting && GameData.isEnabled)
                    break;
                if (actionId == 125 && !GameData.isConnecting)
                    break;
                // With tiles 2 the button is drawn through placeUnitSprite, and only when
                // checksumBuffer[14] is 0 or more.
                if (tiles == 2)
                {
                    if (GameData.checksumBuffer[14] >= 0)
                        placeUnitSprite(index, x, y, GameData.checksumBuffer[14], -1);
                }
                else
                {
                    // The next sprite frame is used when tiles is 1, no slot is selected, the
                    // player is not logged in and side is 1.
                    int delta = tiles == 1 && selectedSlot == -1 && !GameData.isLoggedIn && GameData.activeSession.side == 1 ? 1 : 0;
                    drawSprites(delta + index, x, y);
                }
                break;
            case 1:
                // Same test as type 0, but with the bitmask at offsets[103] and with
                // isAuthenticated in place of isConnecting.
                if (GameData.activeSession.side == 0
                        && (GameData.activeSession.terrain[GameData.activeSession.offsets[103] + (actionId >> 3)] & 1 << (actionId & 7)) == 0
                        && (forceVisible || tiles > 0)
                        && (actionId != 125 || !GameData.isAuthenticated && GameData.isEnabled))
                    break;
                if (GameData.activeSession.side == 0 && actionId == 125 && !GameData.isAuthenticated && GameData.isEnabled)
                    break;
                if (actionId == 125 && !GameData.isAuthenticated)
                    break;
                // On side 1 the button is hidden when nothing is selected, queued, pending or
                // stockpiled and neither isVibrating nor isLoggedIn is set.
                if (GameData.activeSession.side == 1
                        && selectedSlot < 0
                        && orderCount == 0
                        && queuedOrder < 0
                        && pendingCount < 0
                        && GameData.activeSession.stockpile[0][50] <= 0
                        && !GameData.isVibrating
                        && !GameData.isLoggedIn)
                    break;
                if (tiles == 2)
                {
                    if (GameData.checksumBuffer[15] >= 0)
                        placeUnitSprite(index, x, y, GameData.checksumBuffer[15], -1);
                }
                else
                {
                    boolean condition;
                    // The same state as the hide test above picks the next frame, but here the
                    // stockpile must be exactly 0.
                    if (tiles == 1
                            && queuedOrder < 0
                            && pendingCount < 0
                            && orderCount == 0
                            && selectedSlot == -1
                            && !GameData.isVibrating
                            && !GameData.isLoggedIn
                            && GameData.activeSession.side == 1
                            && GameData.activeSession.stockpile[0][50] == 0)
                        condition = true;
                    else
                        condition = false;
                    drawSprites((condition ? 1 : 0) + index, x, y);
                }
                break;
            case 2:
            case 3:
            case 4:
                // pendingFlag is cleared first and set only when a page size applies. Type 15
                // reads it to decide whether to store slots 4 and 6 for tiles 2 and 3.
                pendingFlag = false;
                // In level mode, being logged in hides all three types, and the arrows (types 3
                // and 4) are hidden in level mode whatever the login state.
                if (GameData.activeSession.isLevel && GameData.isLoggedIn || (type == 3 || type == 4) && GameData.activeSession.isLevel)
                    break;
                if (!GameData.activeSession.isLevel)
                {
                    byte maxAct = 0;

                    // Only these list screens have a page size, read as a byte from
                    // pageOffsets[listKind]. On any other screen maxAct stays 0 and nothing is
                    // drawn.
                    if (actionId == 19 || actionId == 20 || actionId == 29 || actionId == 46 || actionId == 79 || actionId == 106 || actionId == 107 || actionId == 108 || actionId == 109 || actionId == 110)

                        maxAct = GameData.pageOffsets[listKind];

                    if (maxAct > 0)
                    {
                        if (type == 2)
                        {
                            // The position is maxAct * msgId + argValue + 1 out of seedValue. For
                            // example, 10, 2 and 3 give "24/" followed by seedValue.
                            TVisualGame.drawString(x, y, 1, maxAct * msgId + argValue + 1 + "/" + seedValue, -1);
                        }
                        else if (maxAct < seedValue)
                        {
                            // Page arrows sit half a text width to the left (type 3) or right (type 4).
                            drawSprites(index, TVisualGame.fonts[0].stringWidth(TVisualGame.getLastText()) * ((type - 3) * 2 - 1) / 2 + x, y);
                        }
                        pendingFlag = true;
                    }
                }
                else if (statusDeadline >= GameData.activeSession.maxCount)
                {
                    TVisualGame.drawMessage(x, y, 1, 294);
                }
                else if (GameData.activeSession.side == 1
                        && (GameData.activeSession.branchState == 2
                                || GameData.activeSession.branchState == 1))
                {
                    TVisualGame.drawMessage(x, y, 1, 295);
                }
                else if (selectedSlot == 151)
                {
                    int offset = 0;
                    if (argValue == 2)
                        offset = ammoY * 2;
                    // The message id is argValue + 280, plus ammoY*2 when argValue is 2. For
                    // example, argValue 2 and ammoY 1 give 284.
                    TVisualGame.drawMessage(x, y, 1, argValue + 280 + offset);
                }
                else if (GameData.activeSession.branchState == 3)
                {
                    // While the waitDeadline test holds, the message follows waitStage. Otherwise
                    // it follows speedFactor.
                    if (waitDeadline >= GameData.activeSession.maxCount)
                        TVisualGame.drawMessage(x, y, 1, waitStage + 288);
                    else
                        TVisualGame.drawMessage(x, y, 1, GameData.activeSession.speedFactor + 292 - 1);
                }
                break;
            case 5:
                if (GameData.isVibrating)
                    drawSprites(index, x, y);
                break;
            case 6:
                if (GameData.isVibrating)
                {
                    int frameOffset;
                    // In branch state 3, the frame follows speedFactor.
                    if (GameData.activeSession.branchState != 3)
                        frameOffset = 0;
                    else
                        frameOffset = GameData.activeSession.speedFactor;
                    drawSprites(frameOffset + index, x, y);
                }
                // isVibrating is cleared once maxCount passes lastAnimTime by more than 2000, when
                // side is not 1, or when a slot is selected. This stops type 5 and 6 draws and
                // stops type 15 from storing tiles 4 and up.
                if (GameData.lastAnimTime + 2000L < GameData.activeSession.maxCount || GameData.activeSession.side != 1 || selectedSlot >= 0)
                    GameData.isVibrating = false;
                break;
            case 15:
                // Tiles 2 and 3 are stored only if pendingFlag was set earlier in this pass. Tiles
                // 4 and up are stored only while isVibrating is set.
                if (tiles >= 2 && tiles <= 3 && !pendingFlag || tiles >= 4 && !GameData.isVibrating)
                    break;
                // tiles 0 to 6 map to slots 10, 11, 4, 6, 4, 6 and 8. Any other value keeps slot
                // 0.
                int slot = 0;
                if (tiles == 0)
                    slot = 10;
                else if (tiles == 1)
                    slot = 11;
                else if (tiles == 2)
                    slot = 4;
                else if (tiles == 3)
                    slot = 6;
                else if (tiles == 4)
                    slot = 4;
                else if (tiles == 5)
                    slot = 6;
                else if (tiles == 6)
                    slot = 8;
                GameData.tileGrid[0][slot] = x;
                GameData.tileGrid[1][slot] = y;
                GameData.tileGrid[2][slot] = GameData.activeSession.randomSeeded[3][index];
                GameData.tileGrid[3][slot] = GameData.activeSession.randomSeeded[4][index];
                // Slots 10 and 11 are widened by 5 pixels on each side. They are grown vertically
                // only when isVibrating is not set.
                if (slot == 10 || slot == 11)
                {
                    GameData.tileGrid[0][slot] -= 5;
                    if (!GameData.isVibrating)
                        GameData.tileGrid[1][slot] -= 5;
                    GameData.tileGrid[2][slot] += 10;
                    if (!GameData.isVibrating)
                        GameData.tileGrid[3][slot] += 10;
                }
                else if (GameData.isVibrating)
                {
                    GameData.tileGrid[0][slot] -= 5;
                    GameData.tileGrid[2][slot] += 10;
                    // When isVibrating is set, other slots are widened too. Row 3 grows by another
                    // 5 when row 1 plus row 3 goes past GameCanvas.halfSize - 5.
                    if (GameData.tileGrid[1][slot] + GameData.tileGrid[3][slot] > GameCanvas.halfSize - 5)
                        GameData.tileGrid[3][slot] += 5;
                }
                break;

        }
    }

    /**
     * Each layerHint either draws something or stores the position and frameSlot in a fixed group
     * of GameData fields for other code to read. Values not listed do nothing.
     */
    private void applyLayoutSlot(int layerHint, int tileIndex, int frameSlot, int x, int y)
    {
        switch (layerHint)
        {
            case 1:
                // The label message is picked from specialTileLabels by GameData.cursorY.
                TVisualGame.drawMessage(x, y, 1, specialTileLabels[GameData.cursorY] + 0);
                break;
            case 2:
                GameData.cellSize = x;
                GameData.viewportX = y;
                break;
            case 3:
                GameData.cellPixelSize = x;
                GameData.progressPercent = y;
                GameData.loadingStep = frameSlot;
                break;
            case 4:
                GameData.fontSize = x;
                GameData.screenWidth = y;
                GameData.screenHeight = frameSlot;
                break;
            case 5:
                GameData.unitSpeed = x;
                GameData.mapWidth = y;
                GameData.mapHeight = frameSlot;
                break;
            case 6:
                // The sprite is drawn only when serverConfig is present and has a positive count,
                // with touchActive passed as the fourth argument.
                if (GameData.serverConfig != null && GameData.serverConfig.count > 0)
                {
                    int slotIndex = frameSlot;
                    int touchX = x;
                    int touchY = y;
                    int touchId = touchActive;
                    placeUnitSprite(slotIndex, touchX, touchY, touchId, -1);
                }
                break;
            case 7:
                GameData.buildQueueLimit = x;
                GameData.upgradeCost = y;
                GameData.recruitCost = frameSlot;
                break;
            case 15:
                // tileIndex 0 stores into slot 5 and any other value stores into slot 2. Row 2 is
                // masked to 0..255, as in drawListRows.
                int slot = 2;
                if (tileIndex == 0)
                    slot = 5;
                GameData.tileGrid[0][slot] = x;
                GameData.tileGrid[1][slot] = y;
                GameData.tileGrid[2][slot] = GameData.activeSession.randomSeeded[3][frameSlot] & 255;
                GameData.tileGrid[3][slot] = GameData.activeSession.randomSeeded[4][frameSlot];
                break;

        }
    }
}
