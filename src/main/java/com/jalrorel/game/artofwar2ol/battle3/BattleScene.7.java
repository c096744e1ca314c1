/*
 * Draws and lays out four kinds of menu widget on the battle screen: a text line with a blinking
 * cursor, an item entry with an icon or label, a scrolling option list, and a slot detail panel.
 * It also draws the animated objects and link trails queued in one map cell. Each widget handler
 * is called with a command code. 0 draws the label, 1 records the panel's top-left corner, 2
 * measures the panel and sets or draws its content, 3 and 4 draw the scroll markers, and 15 stores
 * sprite rectangles into GameData.tileGrid; the text widget uses 3 and 4 for corner and size
 * instead. The corner call must come before the size call, because the size is the difference
 * between the two points. The flags mapLoaded and isVisible make the content setup run once, until
 * something sets them again.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.Sprite;

public final class BattleScene extends BattleController {
    /**
     * Index of the hint line that case 2 of onMenuEvent pushes as animFrame2 + 304. A value of 5
     * or more hides the hint, and 122 sets it to 4.
     */
    int animFrame2;

    /**
     * Handles the text widget. cmd 0 picks the buffer and length to show, 1 draws the clipped text
     * and cursor, 2 pushes the hint line, 3 and 4 set the panel's corner and size, 5 sets the text
     * area's left edge or width, and 15 stores its tile rectangle.
     */
    private void onMenuEvent(final int cmd, final int arg2, final int spriteId, final int x, final int y) {
        switch (cmd) {
            case 0:
                if (mapLoaded) {
                    // For these actions battleResult becomes the length used by the default branch
                    // below, so the line shows no characters.
                    if (actionId == 116 || actionId == 121) {
                        GameData.battleResult = 0;
                    }

                    // Action 122 copies hashBuffer into ivBuffer, and the line then shows
                    // moveCount of those entries.
                    if (actionId == 122) {
                        // Fill in two default entries when the list is empty
                        if (GameData.moveCount == 0) {
                            GameData.hashBuffer[0] = 43;
                            GameData.hashBuffer[1] = 55;
                            GameData.moveCount = 2;
                        }
                        // battleResult becomes the length that the default branch of pingValue
                        // uses, so it has to match the number of entries copied into ivBuffer.
                        GameData.battleResult = GameData.moveCount;

                        for (int i = 0; i < GameData.moveCount; i++) {
                            GameData.ivBuffer[i] = GameData.hashBuffer[i];
                        }

                        animFrame2 = 4;
                    } else if (actionId != 9 && actionId != 10 || mode != 0 && mode != 1) {
                        if (animFrame2 >= 5) {
                            animFrame2 = 0;
                        }
                    } else {
                        animFrame2 = 5;
                    }

                    // The buffer chosen here and the length chosen on the next statement use the
                    // same actionId tests, paired 9, 10, 58 and default. Both chains have to
                    // change together, or the text is drawn from one buffer with another buffer's
                    // length.
                    GameData.nameBuffer = actionId == 9 ? GameData.paramBuffer
                            : actionId == 10 ? GameData.cipherBuffer
                            : actionId == 58 ? GameData.tokenBuffer : GameData.ivBuffer;

                    GameData.pingValue = actionId == 9 ? GameData.buildingIndex
                            : actionId == 10 ? GameData.researchLevel
                            : actionId == 58 ? GameData.friendCount : GameData.battleResult;

                    GameData.reconnectCount = 0;
                    // resendDelay starts equal to the displayed length.
                    GameData.resendDelay = GameData.pingValue;

                    // A new buffer starts unscrolled. Case 1 shifts both the text and the cursor
                    // left by textScroll.
                    textScroll = 0;
                }

                // Forget the last status once it is older than one second
                if (GameData.activeSession.currentTime - GameData.lastSyncTime > 1000L) {
                    GameData.lastSyncTime = 0L;
                    GameData.lastStatusCode = -1;
                }
                break;

            case 1:
                prepareDraw();
                // Sets the profile's graphics, then clips to the text area. The area starts 15
                // pixels right of moveFlag and is textWidth wide; the height of 3000 in effect
                // removes the vertical limit.
                GameData.playerProfile.setGraphics(GameData.activeSession.graphics[lastAction]);
                setClip(GameData.activeSession.graphics[lastAction], moveFlag + 15, 0, textWidth, 3000);
                GameData.playerProfile.drawText(moveFlag - textScroll, textY, 0, GameData.nameBuffer, 0, GameData.pingValue, -1);
                GameData.playerProfile.setGraphics(GameData.activeSession.graphics[lastAction]);
                // Widens the clip again, so that anything drawn later on the same graphics is not
                // cut to the text area.
                setClip(GameData.activeSession.graphics[lastAction], 0, 0, 3000, 3000);

                // Blinking cursor, kept steady while a status is shown
                if (loading && ((GameData.activeSession.currentTime / 500L & 1L) == 0L || GameData.lastStatusCode >= 0)) {
                    // With no status shown, the cursor appears while currentTime / 500 is even. It
                    // is visible from 0 to 499 ms, hidden from 500 to 999 ms, and so on.
                    drawSpriteFrame(spriteId, cursorOffset + x - textScroll, y);
                }
                break;

            case 2:
                // The hint is drawn only while loading and while animFrame2 is below 5. Line ids
                // 304 to 308 can result.
                if (animFrame2 < 5 && loading) {
                    TextBox.pushLine(x, y, 0, animFrame2 + 304);
                }
                break;

            case 3:
                if (mapLoaded) {
                    // Records the panel corner only during the one-time setup. Case 4 reads it to
                    // compute the size.
                    strengthBase = x;
                    damageDealt = y;
                }
                break;

            case 4:
                if (mapLoaded) {
                    // The size is the second point minus the corner. For example, a corner at (10,
                    // 40) and a point at (230, 140) give 220 by 100.
                    hasPath = x - strengthBase;
                    columnWidth = y - damageDealt;
                    GameData.playerProfile.setTextContent(strengthBase, damageDealt, hasPath, columnWidth, 1, getDragType(), 3);
                    // Clearing mapLoaded ends the one-time setup, so cases 0, 3 and this case stop
                    // changing the layout until the flag is set again. The paint below still runs
                    // on every call.
                    mapLoaded = false;
                }
                GameData.playerProfile.paint(GameData.activeSession.graphics[lastAction]);
                break;

            case 5:
                // arg2 0 sets the left edge and any other value sets the width from that edge, so
                // the arg2 0 call has to come first. Edge 20 followed by x = 200 gives a width of
                // 180.
                if (arg2 == 0) {
                    moveFlag = x;
                } else {
                    textWidth = x - moveFlag;
                }
                textY = y;
                break;

            case 15:
                // Column 1 of tileGrid holds this sprite's position, with spriteInfo rows 3 and 4
                // for the sprite. Row 3 is masked here to the range 0 to 255.
                GameData.tileGrid[0][1] = x;
                GameData.tileGrid[1][1] = y;
                GameData.tileGrid[2][1] = GameData.activeSession.spriteInfo[3][spriteId] & 0xFF;
                GameData.tileGrid[3][1] = GameData.activeSession.spriteInfo[4][spriteId];
                break;

            default:
                break;
        }
    }

    /**
     * Switches the server-configured screen to id. A negative selection keeps the current choice
     * state. Any other value sets both choiceBase and choiceCount to it and moves offset and index
     * back to 0. The menu is then refreshed before the configuration is applied.
     */
    private void showPage(final int id, final int selection) {
        GameData.serverConfig.screenId = id;

        if (selection >= 0) {
            choiceBase = selection;
            choiceCount = selection;
            choiceOffset = 0;
            choiceIndex = 0;
        }

        refreshMenu();
        GameData.serverConfig.apply();
    }

    /**
     * Handles an item entry. It first works out i, the string-table id of the entry's label, where
     * -1 means no label. From that it decides hasIcon, then runs the command.
     */
    private void onItemEvent(final int cmd, final int arg2, final int spriteId, final int x, final int y) {
        int i;

        if (actionId < 0 && customIcon) {
            // A custom icon reads iconTable from the end of a fixed index, at 5656 - iconIndex,
            // and adds 226.
            i = GameData.activeSession.iconTable[-iconIndex + 5656] + 226;
        } else if (actionId != 90 && contentId >= 19) {
            if (GameData.activeSession.textMode == 0) {
                i = GameData.activeSession.data[GameData.activeSession.dataOffsets[96] + actionId];
            } else if (contentId < 150) {
                // In text mode, content ids below 150 map to contentId + 96 (140 gives 236), and
                // ids from 150 to 163 map to contentId + 62 (155 gives 217). Higher ids have no
                // label.
                i = contentId + 226 - 130;
            } else if (contentId < 164) {
                i = contentId + 212 - 150;
            } else {
                i = -1;
            }
        } else {
            // Reads the label byte for this action as unsigned.
            i = (GameData.activeSession.data[GameData.activeSession.dataOffsets[96] + actionId] & 0xFF) + 0;
        }

        // These entries show the stored address text instead of an icon
        switch (actionId) {
            case 15:
            case 87:
            case 31:
            case 42:
            case 92:
            case 54:
            case 2:
            case 89:
                // A null or empty serverAddress leaves these entries without a label. If it is
                // set, case 0 draws the address text instead of string i.
                if (GameData.serverAddress == null || GameData.serverAddress.equals("")) {
                    i = -1;
                }
                break;
            default: break;
        }

        if (i != -1) {
            // Masking turns a negative byte into 0 to 255, with -2 becoming 254, so hasIcon below
            // is false only for the -1 sentinel.
            i &= 255;
        }
        if (actionId == 125) {
            // For action 125, hasIcon depends only on whether serverRegion is set, not on i.
            hasIcon = GameData.serverRegion != null;
        } else {
            hasIcon = i >= 0;
        }

        // This override comes after the hasIcon rules above, so action 35 at menu step 4 shows its
        // label whatever i is.
        if (actionId == 35 && menuStep == 4) {
            hasIcon = true;
        }

        switch (cmd) {
            case 0:

                if (hasIcon) {
                    switch (arg2) {
                        case 0:
                            if (actionId == 35 && menuStep == 4) {
                                // Puts Util.remoteId in place of the "[H]" placeholder of table
                                // string 8.
                                TextBox.pushTextLine(x, y, 1, Util.replace(TextBox.getTableString3(8), "[H]", "" + Util.remoteId), -1);
                            } else if (actionId == 125) {
                                TextBox.pushTextLine(x, y, 1, GameData.serverRegion, -1);
                            } else if (actionId == 15 || actionId == 87 || actionId == 31 || actionId == 42 || actionId == 92 || actionId == 54 || actionId == 2 || actionId == 89) {
                                TextBox.pushTextLine(x, y, 1, GameData.serverAddress, -1);
                            } else {
                                TextBox.pushLine(x, y, 1, i);
                            }
                            break;

                        case 1:
                            drawMapObject(spriteId, x, y);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 1:
                // The corner is taken from the arg2 1 call when an icon row exists, and from the
                // arg2 0 call when it does not. Only one of the two calls records it.
                if (hasIcon && arg2 == 1 || !hasIcon && arg2 == 0) {
                    if (isVisible) {
                        strengthBase = x;
                        damageDealt = y;
                    }
                }
                break;

            case 2:
                if (isVisible) {
                    hasPath = x - strengthBase;
                    columnWidth = y - damageDealt;

                    if (actionId == 125) {
                        if (GameData.regionContent != null) {
                            // Action 125 shows regionContent as an object. When there is none,
                            // TextBox.resetPools(true) runs instead.
                            GameData.playerProfile.setObjectContent(strengthBase, damageDealt, hasPath, columnWidth, GameData.regionContent, 3);
                        } else {
                            TextBox.resetPools(true);
                        }
                    } else {
                        // Action 90 uses content kind 2 and last argument 0. Other actions use
                        // kind 1, with last argument 3 for contentId 19 to 81 (except actions 50
                        // to 52) and for contentId 213, else 1. For example, contentId 40 with
                        // action 7 gives 3, and the same id with action 51 gives 1.
                        GameData.playerProfile.setTextContent(strengthBase, damageDealt, hasPath, columnWidth, actionId != 90 ? 1 : 2, contentId,
                                actionId == 90 ? 0
                                : contentId >= 19 && contentId < 82 && actionId != 50 && actionId != 51 && actionId != 52 || contentId == 213 ? 3 : 1);
                    }

                    // Clearing isVisible makes this content setup run once. The profile is still
                    // painted on every call.
                    isVisible = false;
                }
                GameData.playerProfile.paint(GameData.activeSession.graphics[lastAction]);
                break;

            case 3:
                // The marker is drawn while the profile is not at its bottom. arg2 0 draws a fixed
                // frame. Otherwise the frame comes from checksumBuffer[13], and a negative value
                // draws nothing.
                if (!GameData.playerProfile.atBottom) {
                    if (arg2 == 0) {
                        drawSpriteFrame(spriteId, x, y);
                    } else if (GameData.checksumBuffer[13] >= 0) {
                        placeUnitSprite(spriteId, x, y, GameData.checksumBuffer[13], -1);
                    }
                }
                break;

            case 4:
                // Mirrors case 3 for the top edge, using checksumBuffer[12].
                if (!GameData.playerProfile.atTop) {
                    if (arg2 == 0) {
                        drawSpriteFrame(spriteId, x, y);
                    } else if (GameData.checksumBuffer[12] >= 0) {
                        placeUnitSprite(spriteId, x, y, GameData.checksumBuffer[12], -1);
                    }
                }
                break;

            case 5:
                if (actionId == 50 || actionId == 51 || actionId == 52) {
                    if (Settings.reducedSet) {
                        if (mapLoaded) {
                            try {
                                // The image is loaded and doubled in size only while mapLoaded is
                                // set. Any load error is swallowed, and mapLoaded is cleared in
                                // either case, so the load is tried once per layout.
                                previewImage = Sprite.load("/r/e0" + (flagCount + 1));
                                previewImage = scaleImage2x(previewImage);
                            } catch (Exception e) {
                            }
                            mapLoaded = false;
                        }
                        // The whole preview is drawn 15 pixels right and 10 pixels down from the
                        // given point.
                        drawRegion(GameData.activeSession.graphics[lastAction], previewImage, 0, 0, previewImage.getWidth(), previewImage.getHeight(), x + 15, y + 10, 0);
                    } else {
                        drawMapObject(flagCount + spriteId, x, y);
                    }
                }
                break;

            case 15:
                if (arg2 < 2) {
                    // arg2 0 fills column 8 and arg2 1 fills column 2. Higher values are ignored,
                    // and row 2 is stored here without the 0 to 255 mask.
                    final int slot = arg2 == 0 ? 8 : 2;
                    GameData.tileGrid[0][slot] = x;
                    GameData.tileGrid[1][slot] = y;
                    GameData.tileGrid[2][slot] = GameData.activeSession.spriteInfo[3][spriteId];
                    GameData.tileGrid[3][slot] = GameData.activeSession.spriteInfo[4][spriteId];
                }
                break;

            default:
                break;
        }
    }

    /**
     * Walks the linked list of objects queued in map cell (bcx, bcy). Cells are 30 by 20 pixels,
     * and the list head is indexed with a +1 offset, so cells at -1 are valid. Each object's kind,
     * read from the data table at offset 59, chooses how it is drawn. The walk ends when
     * nextInCell gives a negative index.
     */
    private void drawMapLinks(final int bcx, final int bcy) {
        for (short nLink = GameData.dataStore.cellHeads[bcy + 1][bcx + 1]; nLink >= 0; nLink = GameData.dataStore.nextInCell[nLink]) {
            // The x offset is -75 in net. For example, bcx 2 and posX 5 give 60 + 5 - 75 = -10.
            int x = bcx * 30 + GameData.dataStore.posX[nLink] + 15 - 90;
            int y = bcy * 20 + GameData.dataStore.posY[nLink];
            // Lifts the object by a share of liftHeight that shrinks as frame grows. liftHeight
            // 12, frameCount 3 and frame 1 give 12 * 3 / 4 = 9. When frame reaches frameCount + 1
            // the lift is 0.
            y -= GameData.dataStore.liftHeight[nLink] * (GameData.dataStore.frameCount[nLink] + 1 - GameData.dataStore.frame[nLink]) / (GameData.dataStore.frameCount[nLink] + 1);
            // Moves y up by 60 in net.
            y += 10 - 60 - 10;

            switch (GameData.activeSession.data[GameData.activeSession.dataOffsets[59] + GameData.dataStore.type[nLink]]) {
                case 0:
                    // The sprite id is 1277 plus 32 times the object's group (data offset 60) plus
                    // its variant. Kind 1 uses base 1341 in the same way.
                    drawMapObject(GameData.activeSession.data[GameData.activeSession.dataOffsets[60] + GameData.dataStore.type[nLink]] * 32 + 1277 + GameData.dataStore.variant[nLink], x, y);
                    continue;
                case 1:
                    drawMapObject(GameData.activeSession.data[GameData.activeSession.dataOffsets[60] + GameData.dataStore.type[nLink]] * 32 + 1341 + GameData.dataStore.variant[nLink], x, y);
                    continue;
                case 2:
                    if ((1 << GameData.dataStore.type[nLink] & 0) != 0) {
                        y -= GameData.activeSession.data[GameData.activeSession.dataOffsets[61] + 15 - GameData.dataStore.frameCount[nLink] + GameData.dataStore.frame[nLink] * 2]
                                - GameData.activeSession.data[GameData.activeSession.dataOffsets[61] + 15 - GameData.dataStore.frameCount[nLink]];
                    }

                    // The body sprite, 1405 + 16 * group + variant, is drawn before the trail when
                    // the first segment's y delta is 0 or more, and after it otherwise (see the
                    // end of this case).
                    if (GameData.dataStore.pathDelta[1][0][nLink] >= 0) {
                        drawMapObject(GameData.activeSession.data[GameData.activeSession.dataOffsets[60] + GameData.dataStore.type[nLink]] * 16 + 1405 + GameData.dataStore.variant[nLink], x, y);
                    }

                    int nCurrX = x;
                    int nCurrY = y;
                    int nLinkXY_2 = 2;
                    int nSegment = 0;
                    int nNumSegments = 0;

                    // Sample up to seven points along the link's path segments
                    while (nSegment < 4 && (GameData.dataStore.pathDelta[0][nSegment][nLink] != 0 || GameData.dataStore.pathDelta[1][nSegment][nLink] != 0)) {
                        // Points fall every 2/7 of a segment, and the remainder carries into the
                        // next one. The first segment gets 2/7, 4/7 and 6/7. The counter then goes
                        // 8 to 1, so the second segment gets 1/7, 3/7 and 5/7. The count stops at
                        // seven points.
                        while (nLinkXY_2 < 7 && nNumSegments < 7) {
                            // Integer division truncates. A delta of 14 at step 2 gives an offset
                            // of 4 from the segment start.
                            GameData.portraitData[0][nNumSegments] = (short) (GameData.dataStore.pathDelta[0][nSegment][nLink] * nLinkXY_2 / 7 + nCurrX);
                            GameData.portraitData[1][nNumSegments] = (short) (GameData.dataStore.pathDelta[1][nSegment][nLink] * nLinkXY_2 / 7 + nCurrY);
                            nLinkXY_2 += 2;
                            nNumSegments++;
                        }

                        // Subtracting 7 keeps the leftover step. The segment start then moves to
                        // the end of the segment just sampled.
                        nLinkXY_2 -= 7;
                        nCurrX += GameData.dataStore.pathDelta[0][nSegment][nLink];
                        nCurrY += GameData.dataStore.pathDelta[1][nSegment][nLink];
                        nSegment++;
                    }

                    // Trail points are drawn first to last when the first y delta is 0 or more,
                    // and last to first otherwise. Each point uses sprite 1440 + 7 * group + point
                    // index.
                    nSegment = GameData.dataStore.pathDelta[1][0][nLink] >= 0 ? 0 : nNumSegments - 1;

                    while ((GameData.dataStore.pathDelta[1][0][nLink] >= 0 && nSegment < nNumSegments) || (GameData.dataStore.pathDelta[1][0][nLink] < 0 && nSegment >= 0)) {
                        drawMapObject(GameData.activeSession.data[GameData.activeSession.dataOffsets[60] + GameData.dataStore.type[nLink]] * 7 + 1440 + nSegment, GameData.portraitData[0][nSegment], GameData.portraitData[1][nSegment]);
                        nSegment += (GameData.dataStore.pathDelta[1][0][nLink] >= 0) ? 1 : -1;
                    }

                    if (GameData.dataStore.pathDelta[1][0][nLink] < 0) {
                        drawMapObject(GameData.activeSession.data[GameData.activeSession.dataOffsets[60] + GameData.dataStore.type[nLink]] * 16 + 1405 + GameData.dataStore.variant[nLink], x, y);
                    }
                    continue;
                case 3:
                    // Kind 3 uses the cell origin plus posX and posY, without the offsets and lift
                    // used above. It passes frame - 1 and the list index.
                    placeUnitSprite(59, GameData.dataStore.posX[nLink] + bcx * 30, GameData.dataStore.posY[nLink] + bcy * 20, GameData.dataStore.frame[nLink] - 1, nLink);
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Handles a scrolling option list. cmd 0 draws the header, 1 records the top, 2 lays out the
     * list once and then draws the visible rows, 3 and 4 draw the scroll markers, and 15 stores
     * the tile rectangles.
     */
    private void onOptionEvent(final int cmd, final int arg2, final int spriteId, final int x, final int y) {
        int itemCode;

        switch (cmd) {
            case 0:
                itemCode = GameData.activeSession.data[GameData.activeSession.dataOffsets[96] + actionId];
                // A label byte of -1 means the list has no header, and nothing is drawn.
                if (itemCode == -1) {
                    return;
                }
                switch (arg2) {
                    case 0:
                        if (actionId != 55) {
                            TextBox.pushLine(x, y, 1, itemCode & 255);
                        } else {
                            // Action 55 shows table string 298 followed by labelValue instead of a
                            // label id.
                            TextBox.pushTextLine(x, y, 1, TextBox.stringTables[0][298] + " " + GameData.labelValue, -1);
                        }
                        break;

                    case 1:
                        drawMapObject(spriteId, x, y);
                        break;

                    default:
                        break;
                }
                break;

            case 1:
                // The top is taken from the arg2 1 call when a header exists, and from the arg2 0
                // call when it does not.
                if (mapLoaded && (GameData.activeSession.data[GameData.activeSession.dataOffsets[96] + actionId] != -1 && arg2 == 1 || GameData.activeSession.data[GameData.activeSession.dataOffsets[96] + actionId] == -1 && arg2 == 0)) {
                    damageDealt = y;
                }
                break;

            case 2: {
                if (mapLoaded) {
                    columnWidth = y - damageDealt;

                    // Number of entries hidden by their bit in slotIndexes
                    int selectedOffset = 0;
                    // healthMax is the total number of entries. It comes from lineCount, from
                    // spans between data offsets, from array lengths, or is 0 for action 34.
                    // Action 123 leaves the earlier value in place.
                    if (actionId == 88) {
                        healthMax = lineCount;
                    } else if (actionId == 26) {
                        healthMax = GameData.activeSession.dataOffsets[92] - GameData.activeSession.dataOffsets[91];
                    } else if (actionId == 27) {
                        healthMax = GameData.activeSession.dataOffsets[94] - GameData.activeSession.dataOffsets[93];
                    } else if (actionId == 34) {
                        healthMax = 0;
                    } else if (actionId == 55) {
                        healthMax = GameData.flagBuffer.length;
                    } else if (actionId != 123) {
                        if (actionId == 95) {
                            healthMax = GameData.timeoutSeconds.length;
                        } else {
                            // Table 95 holds the start index of each action's entries, so the
                            // count is the next start minus this one. Starts 10 and 14 give 4
                            // entries.
                            healthMax = (GameData.activeSession.data[GameData.activeSession.dataOffsets[95] + actionId + 1] & 0xFF) - (GameData.activeSession.data[GameData.activeSession.dataOffsets[95] + actionId] & 0xFF);

                            for (int i = GameData.activeSession.data[GameData.activeSession.dataOffsets[95] + actionId] & 0xFF; i < (GameData.activeSession.data[GameData.activeSession.dataOffsets[95] + actionId + 1] & 0xFF); i++) {
                                // Each entry code c selects bit c & 31 of word slotIndexes[c >>
                                // 5]. Code 37, for example, reads bit 5 of word 1, and a cleared
                                // bit hides the entry.
                                if ((GameData.slotIndexes[(GameData.activeSession.data[GameData.activeSession.dataOffsets[94] + i] & 0xFF) >> 5] >> (GameData.activeSession.data[GameData.activeSession.dataOffsets[94] + i] & 0x1F) & 1) == 0) {
                                    selectedOffset++;
                                }
                            }
                        }
                    }

                    // The height the shown entries need is count times cellSize, less 5.
                    listTop = (healthMax - selectedOffset) * cellSize - 5;

                    // A list that is too tall starts 2 pixels below the top and shows as many rows
                    // as fit. Otherwise it is centred. With 4 entries, cellSize 20 and a height of
                    // 100, the list needs 75, listTop is the top plus 14, and 4 rows are shown.
                    if (listTop > columnWidth) {
                        listTop = damageDealt + 2;
                        rowCount = columnWidth / cellSize;
                    } else {
                        listTop = damageDealt + (columnWidth - listTop) / 2 + 2;
                        rowCount = healthMax - selectedOffset;
                    }

                    // Scroll so that the selected entry stays visible
                    if (argValue < healthMax && argValue > 0) {
                        // argValue is the selected index and argExtra the first row shown. j
                        // becomes the last row shown after rowCount - 1 steps. A selection above
                        // the window becomes the new top. A selection below it becomes the bottom,
                        // with the top stepped back rowCount - 1 times.
                        int j = argExtra;

                        for (int i = 0; i < rowCount - 1; i++) {
                            j = nextReachableCell(j, 1);
                        }

                        if (argValue < argExtra) {
                            argExtra = argValue;
                        } else if (argValue > j) {
                            argExtra = argValue;

                            for (int i = 0; i < rowCount - 1; i++) {
                                argExtra = nextReachableCell(argExtra, -1);
                            }
                        }
                    } else {
                        // A selection of 0 or out of range falls back to the first reachable cell.
                        argValue = nextReachableCell(-1, 1);
                    }

                    if (argExtra <= 0) {
                        argExtra = nextReachableCell(-1, 1);
                    }

                    if (actionId == 55) {
                        // For action 55 the highlight rectangles in columns 4 and 6 start 4 pixels
                        // above the list and are one row high.
                        GameData.tileGrid[1][4] = GameData.tileGrid[1][6] = listTop - 4;
                        GameData.tileGrid[3][4] = GameData.tileGrid[3][6] = cellSize;
                    }

                    mapLoaded = false;
                }

                // Each draw starts without pending text. rightBound holds literal text, and
                // bottomBound holds a string-table id, where -1 means none.
                rightBound = null;
                bottomBound = -1;

                int j = argExtra;

                for (int i = 0; i < rowCount; i++) {
                    // The row's y, shifted up by lineBuffer for the selected row and for the row
                    // lineBuffer steps from it, so those rows move while the list scrolls.
                    screenHeight = listTop + cellSize * i - 0 - (lineBuffer != 0 && (argValue == argExtra + i || argValue + lineBuffer == argExtra + i) ? lineBuffer : 0);

                    if (actionId == 88) {
                        // Action 88 slices entry argExtra + i out of effectData, using
                        // effectOffsets as the bounds.
                        rightBound = TextBox.bytesToString(GameData.effectData, GameData.effectOffsets[argExtra + i], GameData.effectOffsets[argExtra + i + 1] - GameData.effectOffsets[argExtra + i]);
                    } else if (actionId == 26) {
                        rightBound = GameData.activeSession.data[GameData.activeSession.dataOffsets[91] + i + argExtra] + " - " + GameData.activeSession.data[GameData.activeSession.dataOffsets[92] + i + argExtra];
                    } else if (actionId == 27) {
                        // Values below 127 show the number followed by table string 0. Any other
                        // value shows table string 1.
                        rightBound = (GameData.activeSession.data[GameData.activeSession.dataOffsets[93] + i + argExtra] < 127 ? GameData.activeSession.data[GameData.activeSession.dataOffsets[93] + i + argExtra] + " " + TextBox.getTableString3(0) : TextBox.getTableString3(1)) + "";
                    } else if (actionId == 55) {
                        screenHeight = listTop + cellSize * i - 0 - (lineBuffer != 0 && (argValue == j || nextReachableCell(argValue, lineBuffer) == j) ? lineBuffer : 0);
                        // Action 55 shows table string 299 plus the index, then the sum of the
                        // flag total and the flag value.
                        rightBound = TextBox.getTableString0(i + 299 + argExtra) + " " + (GameData.flagTotals[i + 1 + argExtra] + GameData.flagBuffer[argExtra + i]);
                    } else if (actionId != 34 && actionId != 123) {
                        if (actionId != 95) {
                            // Skip entries whose bit is cleared
                            while ((GameData.slotIndexes[(GameData.activeSession.data[GameData.activeSession.dataOffsets[94] + (GameData.activeSession.data[GameData.activeSession.dataOffsets[95] + actionId] & 0xFF) + j] & 0xFF) >> 5] >> (GameData.activeSession.data[GameData.activeSession.dataOffsets[94] + (GameData.activeSession.data[GameData.activeSession.dataOffsets[95] + actionId] & 0xFF) + j] & 0x1F) & 1) == 0) {
                                j++;
                            }

                            // Recomputes the offset with j, because once entries are skipped j no
                            // longer equals argExtra + i.
                            screenHeight = listTop + cellSize * i - 0 - (lineBuffer != 0 && (argValue == j || nextReachableCell(argValue, lineBuffer) == j) ? lineBuffer : 0);

                            // For action 21 the string id is moved to the variant that matches the
                            // current setting. Row 0 adds 1 when sound is enabled, so code 50
                            // becomes 51. Rows 3 and 4 add mapLimit and visibilityMode.
                            bottomBound = (GameData.activeSession.data[GameData.activeSession.dataOffsets[94] + (GameData.activeSession.data[GameData.activeSession.dataOffsets[95] + actionId] & 0xFF) + j] & 0xFF) + 0 + (actionId == 21 ? j == 0 ? (SoundPlayer.enabled ? 1 : 0) : j == 3 ? mapLimit : j == 4 ? visibilityMode : 0 : 0);

                            // Rows 1 and 2 of action 21 show the label followed by the chosen
                            // speed or zoom value. bottomBound is cleared so the label is not
                            // pushed a second time.
                            if (actionId == 21 && (j == 1 || j == 2)) {
                                rightBound = TextBox.stringTables[0][bottomBound];
                                rightBound += " " + (j == 1 ? (int) GameData.speedOptions[mapOffsetX] : (int) GameData.zoomLevels[mapOffsetY]);
                                bottomBound = -1;
                            }
                        } else {
                            // Adds j before masking, so the id wraps within 0 to 255: 250 + 10
                            // gives 4.
                            int n = (GameData.activeSession.data[GameData.activeSession.dataOffsets[94] + (GameData.activeSession.data[GameData.activeSession.dataOffsets[95] + actionId] & 0xFF)] + j & 0xFF) + 0;
                            TextBox.pushLine(120, listTop + cellSize * i - 0 - (lineBuffer != 0 && (argValue == j || nextReachableCell(argValue, lineBuffer) == j) ? lineBuffer : 0), 1, n);
                        }
                    }

                    // Text wins over a table id. For the selected row, bottomBound2 is set to the
                    // width of the string in font 0.
                    if (rightBound != null) {
                        TextBox.pushTextLine(120, screenHeight, 1, rightBound, -1);

                        if (j == argValue) {
                            bottomBound2 = TextBox.fonts[0].stringWidth(rightBound);
                        }

                        rightBound = null;
                    } else if (bottomBound > -1) {
                        TextBox.pushLine(120, screenHeight, 1, bottomBound);

                        if (j == argValue) {
                            bottomBound2 = TextBox.fonts[0].stringWidth(TextBox.stringTables[0][bottomBound]);
                        }

                        bottomBound = -1;
                    }

                    // Width of the highlight, eased while the list scrolls
                    if (j == argValue) {
                        if (lineBuffer != 0) {
                            // While the list scrolls, the highlight moves halfway toward the new
                            // width on each draw, so 60 and 100 give 80. It is capped at 139
                            // pixels.
                            highlightWidth = (bottomBound2 + highlightWidth) / 2;
                        } else {
                            highlightWidth = bottomBound2;
                        }

                        if (highlightWidth > 139) {
                            highlightWidth = 139;
                        }
                    }

                    if (j == argValue) {
                        // Stores the unshifted y of the selected row.
                        weatherType = listTop + cellSize * i;
                    }

                    j++;
                }

                // True when another reachable entry follows the last row drawn. Case 3 reads it.
                hasPath2 = nextReachableCell(j - 1, 1) >= 0;
                break;
            }

            case 3:
                // The lower marker shows when entries lie below the window or the selection can
                // still move down.
                if (hasPath2 || nextReachableCell(argValue, 1) >= 0) {
                    if (arg2 == 0) {
                        drawSpriteFrame(spriteId, x, y);
                    } else if (GameData.checksumBuffer[13] >= 0) {
                        placeUnitSprite(spriteId, x, y, GameData.checksumBuffer[13], -1);
                    }
                }
                break;

            case 4:
                // The upper marker shows when the window or the selection can still move up.
                if (nextReachableCell(argExtra, -1) >= 0 || nextReachableCell(argValue, -1) >= 0) {
                    if (arg2 == 0) {
                        drawSpriteFrame(spriteId, x, y);
                    } else if (GameData.checksumBuffer[12] >= 0) {
                        placeUnitSprite(spriteId, x, y, GameData.checksumBuffer[12], -1);
                    }
                }
                break;

            case 15:
                if (arg2 < 2 || actionId == 55) {
                    // arg2 0 to 4 map to columns 8, 2, 5, 4 and 6. Only action 55 reaches arg2 2
                    // or higher, and those calls set just x and width.
                    if (arg2 == 0) {
                        itemCode = 8;
                    } else if (arg2 == 1) {
                        itemCode = 2;
                    } else if (arg2 == 2) {
                        itemCode = 5;
                    } else if (arg2 == 3) {
                        itemCode = 4;
                    } else {
                        itemCode = 6;
                    }

                    GameData.tileGrid[0][itemCode] = x;
                    GameData.tileGrid[2][itemCode] = GameData.activeSession.spriteInfo[3][spriteId] & 0xFF;

                    if (arg2 < 2) {
                        GameData.tileGrid[1][itemCode] = y;
                        GameData.tileGrid[3][itemCode] = GameData.activeSession.spriteInfo[4][spriteId] & 0xFF;
                    }

                    if (actionId == 55) {
                        // Moves the action 55 highlight to the selected row. With listTop 40,
                        // selection 5, top row 3 and cellSize 20, it lands at 76.
                        GameData.tileGrid[1][4] = GameData.tileGrid[1][6] = listTop - 4 + (argValue - argExtra) * cellSize;
                        GameData.tileGrid[3][4] = GameData.tileGrid[3][6] = cellSize;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles a slot detail panel for slotIndex, or for action 72's own text. It draws the icon
     * and state sprites, frames the panel, and fits a description to the panel width.
     */
    private void onSlotEvent(final int cmd, final int arg2, final int spriteId, final int x, final int y) {
        int m;

        switch (cmd) {
            case 0:
                // The icon sprite is the base plus ammo for action 72, or plus the slot's
                // musicData entry otherwise.
                drawMapObject((actionId == 72 ? ammo : (int) GameData.musicData[slotIndex]) + spriteId, x, y);
                break;

            case 1:
                if (isVisible) {
                    strengthBase = x;
                    damageDealt = y;
                }
                break;

            case 2:
                if (isVisible) {
                    hasPath = x - strengthBase;
                    columnWidth = y - damageDealt;
                    // Clearing pendingPayload makes case 5 rebuild and refit the description for
                    // the new panel size.
                    GameData.playerProfile.setTextContent(strengthBase, damageDealt, hasPath, columnWidth, 1, 213, 1);
                    pendingPayload = null;
                    isVisible = false;
                }
                GameData.playerProfile.paint(GameData.activeSession.graphics[lastAction]);
                break;

            case 3:
                if (!GameData.playerProfile.atBottom) {
                    if (arg2 == 0) {
                        drawSpriteFrame(spriteId, x, y);
                    } else if (GameData.checksumBuffer[13] >= 0) {
                        placeUnitSprite(spriteId, x, y, GameData.checksumBuffer[13], -1);
                    }
                }
                break;

            case 4:
                if (!GameData.playerProfile.atTop) {
                    if (arg2 == 0) {
                        drawSpriteFrame(spriteId, x, y);
                    } else if (GameData.checksumBuffer[12] >= 0) {
                        placeUnitSprite(spriteId, x, y, GameData.checksumBuffer[12], -1);
                    }
                }
                break;

            case 5:
                // Build the description text once and fit it to the panel width
                if (pendingPayload == null) {
                    // Action 72 takes the first buildingIndex bytes of paramBuffer. Other actions
                    // take the slot's slice of descriptionData between consecutive
                    // descriptionOffsets.
                    pendingPayload = TextBox.bytesToString(actionId == 72 ? GameData.paramBuffer : GameData.descriptionData,
                            actionId == 72 ? 0 : (int) GameData.descriptionOffsets[slotIndex],
                            actionId == 72 ? GameData.buildingIndex : GameData.descriptionOffsets[slotIndex + 1] - GameData.descriptionOffsets[slotIndex]);
                    // The available width is the panel width less this line's indent. Width 200
                    // with x at 30 pixels past the corner gives 170.
                    pendingPayload = TextBox.fonts[0].fitText(pendingPayload, hasPath - (x - strengthBase));
                }

                TextBox.pushTextLine(x, y, 0, pendingPayload, -1);
                break;

            case 6:
                if (actionId != 72 && GameData.itemStates[slotIndex] == 2) {
                    // State 2 draws the star tag in font 1, offset by unitHealth + 15 on both
                    // axes. Other states draw the sprite base plus the state, with action 72 using
                    // 1.
                    TextBox.fonts[1].drawString(GameData.activeSession.graphics[lastAction], TextBox.tagStar, unitHealth + 15 + x, unitHealth + 15 + y, 20);
                } else {
                    drawMapObject((actionId == 72 ? (byte) 1 : GameData.itemStates[slotIndex]) + spriteId, x, y);
                }
                break;

            case 15:
                // Unlike onItemEvent, any arg2 other than 0, including 2 or more, writes column 2.
                if (arg2 == 0) {
                    m = 8;
                } else {
                    m = 2;
                }

                GameData.tileGrid[0][m] = x;
                GameData.tileGrid[1][m] = y;
                GameData.tileGrid[2][m] = GameData.activeSession.spriteInfo[3][spriteId];
                GameData.tileGrid[3][m] = GameData.activeSession.spriteInfo[4][spriteId];
                break;

            default:
                break;
        }
    }
}
