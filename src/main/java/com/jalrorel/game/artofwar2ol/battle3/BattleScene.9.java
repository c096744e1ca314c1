/*
 * Draws and handles input for the battle screen's overlays, text fields, chat panel, clock, menus
 * and minimap, working almost entirely through shared static state in GameData and the active
 * session. The private handlers switch on a mode number. Several of them use a two-call protocol
 * in mode 3: a call with arg 0 records a left edge, and a later call with any other arg turns that
 * edge into a width and draws. Drawing goes to the canvas picked by baseOffset and is clipped
 * through drawCellInfo; each clip is set for one draw and then widened back to 0,0,1000,1000. The
 * soft-key, network and input handlers look up an action code at tableData[tableOffsets[97] +
 * item] and run the case that matches it.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.Sprite;

/**
 * Final subclass of BattleController that adds the screen's mode-dispatched drawing and input
 * routines; the fields it uses without declaring them come from the superclass.
 */
public final class BattleScene extends BattleController {

    /**
     * Index into GameData.messageIds that picks the message block used by drawUnitState modes 6
     * and 7, and also the offset of the string id drawn in mode 5 (304 + animFrame2); mode 4
     * resets it to 0 when it has reached 5 or more.
     */
    int animFrame2;

    private void drawUnitState(int mode, int arg, int unitIndex, int posX, int posY) {
        switch(mode) {
            case 2:
            // The whole layout and scroll pass is skipped while the session is minimized.
            if (!GameData.activeSession.minimized) {
                GameData.viewportY = posX - GameData.cellSize;
                GameData.cursorX = posY - GameData.viewportX;
                if (GameData.timeoutCounter > 0) {
                    if (enabled)
                        GameData.playerProfile.setBounds(GameData.viewportX, GameData.viewportY, GameData.cursorX, 0);
                    GameData.playerProfile.layout(GameData.activeSession.canvasGraphics[baseOffset], GameData.cellSize);
                    // A scroll bar appears only when the content is taller than the visible area;
                    // otherwise both clip calls are skipped.
                    if (GameData.playerProfile.visibleHeight < GameData.playerProfile.contentHeight) {
                        // scroll bar position and size
                        int barY = GameData.mapWidth + GameData.cursorX * GameData.playerProfile.scrollY / GameData.playerProfile.contentHeight;
                        int barHeight = GameData.cursorX * GameData.playerProfile.visibleHeight / GameData.playerProfile.contentHeight;
                        // The clip is limited to the bar strip (one pixel taller than the bar)
                        // while the bar sprites draw, and widened again right after, so later
                        // drawing is not cut off.
                        drawCellInfo(GameData.activeSession.canvasGraphics[baseOffset], 0, barY + 10, 1000, barHeight + 1);
                        drawSprites(GameData.mapHeight, GameData.unitSpeed, GameData.mapWidth);
                        drawCellInfo(GameData.activeSession.canvasGraphics[baseOffset], 0, 0, 1000, 1000);
                    }
                }
                // Grid column 8 takes the lower half of the area in column 2: both get height
                // (panelHeight + 6) / 2, and column 8 starts that far below column 2. For example,
                // panelHeight 94 gives each half a height of 50.
                GameData.tileGrid[0][8] = GameData.tileGrid[0][2];
                GameData.tileGrid[3][8] = GameData.tileGrid[3][2] = (panelHeight + 6) / 2;
                GameData.tileGrid[1][8] = GameData.tileGrid[1][2] + (panelHeight + 6) / 2;
                GameData.tileGrid[2][8] = GameData.tileGrid[2][2];
            }
            break;

            case 3:
            // First call of the mode-3 pair stores the left edge; the second turns posX into
            // clipWidth measured from that edge, and both calls store textY.
            if (arg == 0)
                moveFlag = posX;
            else
                clipWidth = posX - moveFlag;
            textY = posY;
            break;

            case 4:
            // mapLoaded is a one-shot flag: the first frame after it is set resets the input
            // buffer to its default text, puts the cursor at the end and clears the horizontal
            // scroll.
            if (mapLoaded) {
                GameData.inputText = GameData.defaultText;
                GameData.inputLength = GameData.defaultLength;
                GameData.inputCursor = GameData.inputLength;
                scrollOffset = 0;
                if (animFrame2 >= 5)
                    animFrame2 = 0;
                mapLoaded = false;
            }
            // Once more than a second has passed since lastSyncTime, the error code is cleared to
            // -1. Because lastSyncTime is then 0, the test stays true on later frames, so the code
            // keeps being cleared until lastSyncTime is set again.
            if (GameData.activeSession.currentTime - GameData.lastSyncTime > 1000L) {
                GameData.lastSyncTime = 0L;
                GameData.lastErrorCode = -1;
            }
            // updateScroll runs before the text is drawn, so the scrollOffset subtracted below is
            // already current for this frame.
            updateScroll();
            GameData.playerProfile.render(GameData.activeSession.canvasGraphics[baseOffset]);
            // The clip starts 15 pixels right of the field's left edge and is as wide as the
            // field, so text scrolled left of the field is hidden.
            drawCellInfo(GameData.activeSession.canvasGraphics[baseOffset], moveFlag + 15, 0, clipWidth, 1000);
            if (looping) {
                GameData.playerProfile.drawText(moveFlag - scrollOffset, textY, 0, GameData.inputText, 0, GameData.inputLength, -1);
                GameData.playerProfile.render(GameData.activeSession.canvasGraphics[baseOffset]);
            }
            drawCellInfo(GameData.activeSession.canvasGraphics[baseOffset], 0, 0, 1000, 1000);
            // blinking cursor
            if (paused && looping && ((GameData.activeSession.currentTime / 500L & 1L) == 0 || GameData.lastErrorCode >= 0))
                drawSprite(unitIndex, cursorOffset + posX - scrollOffset, posY);
            break;

            case 5:
            if (!looping)
                break;
            // Draws the label string numbered 304 plus animFrame2, only while the input field is
            // active.
            TextBox.drawStringId(posX, posY, 0, animFrame2 + 304);
            break;

            case 6:
            // A negative error code means no message is shown, so modes 6 and 7 draw nothing.
            if (GameData.lastErrorCode < 0)
                break;
            // Length of message segment lastErrorCode, found from consecutive offsets. The first
            // segment (code 0) is 8 shorter, and one more is taken off here than in mode 7.
            int textLength = GameData.messageOffsets[GameData.messageIds[animFrame2]][GameData.lastErrorCode + 1] - GameData.messageOffsets[GameData.messageIds[animFrame2]][GameData.lastErrorCode] - (GameData.lastErrorCode != 0 ? 0 : 8) - 1;
            byte[] text = GameData.messageTexts[GameData.messageIds[animFrame2]];
            byte start = GameData.messageOffsets[GameData.messageIds[animFrame2]][GameData.lastErrorCode];
            // The sprite's x is posX plus the pixel width of the text revealed so far, found as
            // the width up to start + min(length, revealedChars) minus the width up to start. This
            // places the marker at the end of the revealed text.
            drawSprite(unitIndex, TextBox.textWidth(text, Math.min(textLength, GameData.revealedChars) + start) - TextBox.textWidth(GameData.messageTexts[GameData.messageIds[animFrame2]], GameData.messageOffsets[GameData.messageIds[animFrame2]][GameData.lastErrorCode]) + posX, posY);
            break;

            case 7:
            if (GameData.lastErrorCode < 0)
                break;
            // Draws the whole segment for the current error code, using the same offsets and the
            // same 8-character cut on segment 0 as mode 6.
            GameData.playerProfile.drawText(posX, posY, 0, GameData.messageTexts[GameData.messageIds[animFrame2]], GameData.messageOffsets[GameData.messageIds[animFrame2]][GameData.lastErrorCode], GameData.messageOffsets[GameData.messageIds[animFrame2]][GameData.lastErrorCode + 1] - GameData.messageOffsets[GameData.messageIds[animFrame2]][GameData.lastErrorCode] - (GameData.lastErrorCode != 0 ? 0 : 8), -1);
            break;

            case 15:
            {
                // arg picks grid column 3 when nonzero and column 1 otherwise; the column gets the
                // position and the unit's size, with row 3 of unitLevels read as an unsigned byte.
                int slot = arg != 0 ? 3 : 1;
                GameData.tileGrid[0][slot] = posX;
                GameData.tileGrid[1][slot] = posY;
                GameData.tileGrid[2][slot] = GameData.activeSession.unitLevels[3][unitIndex] & 0xff;
                GameData.tileGrid[3][slot] = GameData.activeSession.unitLevels[4][unitIndex];
                break;
            }
        }
    }

    private void handleScroll(int mode, int arg, int unitIndex, int posY, int value) {
        switch(mode) {
            case 0:
            // Draws shifted down by textOffsetY, which mode 2 keeps as the editing offset.
            drawSprites(unitIndex, posY, textOffsetY + value);
            break;

            case 2:
            // While not editing the offset is zero; while editing it is the value measured from
            // the screen origin.
            textOffsetY = !GameData.editing ? 0 : value - Screen.originY;
            break;

            case 3:
            if (arg == 0) {
                // Same two-call protocol as drawUnitState mode 3, except that here the second call
                // also draws the chat text into the clipped strip.
                moveFlag = posY;
                textY = textOffsetY + value;
                break;
            }
            clipWidth = posY - moveFlag;
            drawCellInfo(GameData.activeSession.canvasGraphics[baseOffset], moveFlag + 15, 0, clipWidth, 1000);
            GameData.playerProfile.drawText(moveFlag, textY, 0, GameData.chatText, 0, GameData.chatLength, -1);
            GameData.playerProfile.render(GameData.activeSession.canvasGraphics[baseOffset]);
            drawCellInfo(GameData.activeSession.canvasGraphics[baseOffset], 0, 0, 1000, 1000);
            break;
        }
    }

    private void handleDrag(int mode, int arg, int unitIndex, int posX, int value) {
        switch(mode) {
            case 0:
            // Drawing is moved up by the drag start and the current drag offset, so content
            // follows the finger.
            drawSprites(unitIndex, posX, value - GameData.dragStartY - GameData.dragOffset);
            break;

            case 1:
            // In drag mode 1 this records where the press began. If there is no chat text and no
            // editing, any leftover offset is cleared and the frame marked dirty; any other drag
            // mode resets both values.
            if (GameData.dragMode == 1) {
                GameData.dragStartY = value - Screen.originY;
                if (GameData.chatLength <= 0 && !GameData.editing && GameData.dragOffset != 0) {
                    GameData.dragOffset = 0;
                    GameData.frameDirty = true;
                }
            } else {
                GameData.dragOffset = 0;
                GameData.dragStartY = 0;
            }
            break;

            case 2:
            // Dragging only moves content in drag mode 1 when there is chat text or editing is
            // active.
            if (GameData.dragMode != 1 || GameData.chatLength <= 0 && !GameData.editing)
                break;
            // The move distance doubles when both chat text and editing are active, e.g. value
            // 300, origin 100 and start 150 give 50, or 100 when doubled.
            int offset = (value - Screen.originY - GameData.dragStartY) * (GameData.chatLength <= 0 || !GameData.editing ? 1 : 2);
            // The frame is marked dirty only on a real change, so setFrame in mode 3 is not rerun
            // on every frame.
            if (GameData.dragOffset != offset) {
                GameData.dragOffset = offset;
                GameData.frameDirty = true;
            }
            break;

            case 3:
            if (arg == 0) {
                GameData.frameX = posX;
                // The frame top follows the same drag shift as mode 0, so the frame and its
                // content move together.
                GameData.frameY = (value - GameData.dragStartY) - GameData.dragOffset;
                break;
            }
            GameData.frameWidth = posX - GameData.frameX;
            GameData.frameHeight = (value - GameData.dragStartY - GameData.dragOffset) - GameData.frameY;
            // setFrame runs only when the drag changed. Style 127 maps to 213, and every other
            // style uses style + 1.
            if (GameData.frameDirty) {
                GameData.playerProfile.setFrame(GameData.frameX, GameData.frameY, GameData.frameWidth, GameData.frameHeight, 1, GameData.frameStyle != 127 ? GameData.frameStyle + 1 : 213, 3);
                GameData.frameDirty = false;
            }
            GameData.playerProfile.paint(GameData.activeSession.canvasGraphics[baseOffset]);
            break;
        }
    }

    private static void buildList(int id) {
        // Removes entries equal to id from the three parallel name arrays by shifting later
        // entries one step left and putting -1 in the last cityNames slot.
        for (int index = 0; index < GameData.cityNames.length; index++) {
            if (GameData.cityNames[index] != id)
                continue;
            for (int j = index; j < GameData.cityNames.length - 1; j++) {
                GameData.cityNames[j] = GameData.cityNames[j + 1];
                GameData.armyNames[j] = GameData.armyNames[j + 1];
                GameData.heroNames[j] = GameData.heroNames[j + 1];
            }

            GameData.cityNames[GameData.cityNames.length - 1] = -1;
        }

    }

    private void drawClockText(int mode, int arg, int frame, int x, int y) {
        switch(mode) {
            case 0:
            if (arg == 0) {
                placeUnitSprite(frame, x, y, animTick, -1);
                break;
            }
            // Picks the clock label: 285 outside game modes 1 and 2, otherwise 286 when lastTile
            // is positive or the limit is 127, and 287 for a running timed game.
            int textId = GameData.activeSession.gameMode != 1 && GameData.activeSession.gameMode != 2 ? 0 : lastTile > 0L || GameData.gameRules[6][0] == 127 ? 1 : 2;
            textId += 285;
            GameData.clockText = TextBox.getString(textId);
            // A time limit of 127 means no countdown, and the remaining time is appended only
            // while lastTile is negative.
            if (lastTile < 0L && GameData.gameRules[6][0] < 127) {
                // remaining time as mm:ss
                int minutes = (GameData.gameRules[6][0] * 60 * 8 - GameData.activeSession.tick) / 480;
                int seconds = (GameData.gameRules[6][0] * 60 * 8 - GameData.activeSession.tick) / 8 % 60;
                GameData.clockText += " " + (minutes >= 10 ? "" : "0") + minutes;
                GameData.clockText += ":" + (seconds >= 10 ? "" : "0") + seconds;
            }
            TextBox.drawString(x, y, 1, GameData.clockText, -1);
            break;
        }
    }

    private void handleSoftKey(int item) {
        // The action code comes from table 97 at the item's index; codes not listed here do
        // nothing.
        switch(GameData.activeSession.tableData[GameData.activeSession.tableOffsets[97] + item]) {
            case -4:
            // The link to open depends on the session's locale code.
            loadConfig(GameData.activeSession.locale.code != 1 ? "http://wap.partner.example/?p=mtog&l=ru" : "http://store.example/dn.php?d=4&t=1&q=7&vnd=824");
            break;

            case -6:
            // Item 0 toggles music only where sound is supported; on other devices item 0 matches
            // none of the branches below and does nothing.
            if (selectedItem == 0 && Screen.soundSupported) {
                Ad.active = !Ad.active;
                if (Ad.active)
                    GameData.activeSession.playMusic(true);
                else
                    GameData.activeSession.stopMusic();
            } else {
                if (selectedItem == 1) {
                    // Items 1 and 2 cycle through their option lists and wrap back to 0 after the
                    // last entry.
                    primaryOption = (primaryOption + 1) % GameData.primaryOptions.length;
                    confirmAction();
                    break;
                }
                if (selectedItem == 2) {
                    secondaryOption = (secondaryOption + 1) % GameData.secondaryOptions.length;
                    confirmAction();
                    break;
                }
                if (selectedItem == 3) {
                    toggleOption ^= 1;
                    confirmAction();
                    break;
                }
                if (selectedItem == 4) {
                    // Connection mode cycles 0, 1, 2. Entering 1 connects and entering 0 closes
                    // the client; entering 2 does neither. The network timestamps are reset in
                    // every case.
                    connectionMode = (connectionMode + 1) % 3;
                    if (connectionMode == 1)
                        connect();
                    else if (connectionMode == 0)
                        GameData.activeSession.client.close();
                    GameData.netStats.lastSend = 0L;
                    GameData.netStats.lastReceive = 0L;
                    confirmAction();
                }
            }
            break;

            case -7:
            boolean soundPaused = false;
            // Sound is paused during the save and resumed at the end only if this code paused it.
            if (Ad.active && Screen.soundSupported) {
                Ad.active = false;
                GameData.activeSession.pauseSound();
                soundPaused = true;
            }
            showDialog(null, TextBox.getTitle(3), dialogType, false, false, -1, true, true);
            // The dialog is shown and flushed so it stays on screen around the blocking save; the
            // waits keep it visible for about two and a half seconds.
            AppConfig.sleep(500L);
            boolean saved = Storage.save(storeNames[0], GameData.saveData);
            Screen.flushGraphics();
            AppConfig.sleep(2000L);
            closeDialog();
            // A successful save shows screen 36, or 98 when menuContext is 6; a failed one shows
            // screen 37.
            if (saved)
                showScreen(menuContext != 6 ? 36 : 98, true);
            else
                showScreen(37, true);
            if (soundPaused) {
                Ad.active = true;
                GameData.activeSession.resumeSound();
            }
            confirmAction();
            break;

            case -5:
            // With no previous screen this goes back to the saved menu and returns the session to
            // state 1, phase 4; otherwise it reopens the previous screen with its selection and
            // scroll restored.
            if (previousScreen < 0) {
                menuId = (short) savedMenuId;
                if (Screen.touchEnabled)
                    mapLoaded = true;
                GameData.activeSession.state = 1;
                phase = 4;
                break;
            }
            showScreen(previousScreen, false);
            selectedItem = savedMenuId;
            scrollPos = savedScroll;
            break;
        }
    }

    private void handleItemAction2(int slot, int column, int spriteId, int x, int y) {
        switch(slot) {
            case 0:
            drawSprites(listTop + spriteId, x, y);
            break;

            case 15:
            // Table 77 maps the column to the tile-grid slot that stores this element's position
            // and size.
            byte index = GameData.activeSession.tableData[GameData.activeSession.tableOffsets[77] + column];
            GameData.tileGrid[0][index] = x;
            GameData.tileGrid[1][index] = y;
            GameData.tileGrid[2][index] = GameData.activeSession.unitLevels[3][spriteId];
            GameData.tileGrid[3][index] = GameData.activeSession.unitLevels[4][spriteId];
            break;

            default:
            // Only rows up to listTop + 2 are drawn.
            if (slot > listTop + 2)
                break;
            switch(column) {
                case 0:
                // The highlight sprite is drawn only behind the selected row; slot n is row n - 1.
                if (slot - 1 == selectedItem)
                    drawSprites(spriteId, x, y);
                break;

                case 1:
                // Slot 3's icon is moved on by highlightOffset, so that row can show a different
                // frame.
                drawSprite(spriteId + (slot != 3 ? 0 : highlightOffset), x, y);
                break;

                case 2:
                // Shows the row's value from table 77, in colour 2 for the selected row and colour
                // 1 otherwise.
                TextBox.drawString(x, y, 0, "" + GameData.activeSession.tableData[GameData.activeSession.tableOffsets[77] + slot - 1], slot - 1 != selectedItem ? 1 : 2);
                break;

                default:
                break;
            }
            break;
        }
    }

    private void handleInputKey(int item) {
        switch(GameData.activeSession.tableData[GameData.activeSession.tableOffsets[97] + item]) {
            case -9:
            // When chat restriction 0 is 1, editing does not start.
            if (GameData.activeSession.tableData[GameData.activeSession.tableOffsets[97] + item] == -9) {
                if (GameData.chatRestrictions[0] != 1) {
                    GameData.editing = true;
                    if (GameData.editing) {
                        String text = "";
                        for (int pos = GameData.inputStart; pos < GameData.inputLength; pos++) {
                            int code = GameData.inputText[pos] & 0xff;
                            // single-byte Cyrillic to Unicode
                            if (code >= 192)
                                code += 848;
                            // Input bytes are decoded one by one, e.g. byte 192 becomes char 1040,
                            // and bytes below 192 keep their value.
                            text = text + (char) code;
                        }

                        submitText(TextBox.getTitle(5), text);
                    }
                }
                break;
            }

            case -10:
            // With no stock left for the selected unit nothing happens, but the shared post-action
            // steps below still run.
            if (GameData.unitStock[GameData.selectedUnit] <= 0) {
                break;
            }
            GameData.unitStock[GameData.selectedUnit]--;
            GameData.lastUnit = GameData.queuedUnit = GameData.selectedUnit;
            GameData.buildTimes[GameData.activeSession.playerIndex] = GameData.lastBuildTick = GameData.activeSession.tick;
            // Builds a 20-byte order: command 8, the unit code high byte then low byte, then 17
            // parameter bytes.
            GameData.outBuffer[outPosition++] = 8;
            GameData.outBuffer[outPosition++] = (byte)((int) GameData.unitCodes[GameData.selectedUnit] >> 8);
            GameData.outBuffer[outPosition++] = (byte)GameData.unitCodes[GameData.selectedUnit];
            for (int param = 0; param < 17; param++)
                GameData.outBuffer[outPosition++] = GameData.unitParams[param][GameData.selectedUnit];

            try {
                // A unit with embedded image bytes (a nonzero length between consecutive offsets)
                // is decoded from them; otherwise its image is loaded from a resource path with a
                // three-digit zero-padded number, e.g. 7 becomes /b/007.
                if (GameData.imageOffsets[GameData.selectedUnit + 1] - GameData.imageOffsets[GameData.selectedUnit] > 0) {
                    unitImage = Sprite.createImage(GameData.imageData, GameData.imageOffsets[GameData.selectedUnit], GameData.imageOffsets[GameData.selectedUnit + 1] - GameData.imageOffsets[GameData.selectedUnit]);
                } else {
                    unitImage = Sprite.createImage("/b/" + (GameData.imageNumbers[GameData.selectedUnit] >= 100 ? "" : GameData.imageNumbers[GameData.selectedUnit] < 10 ? "00" : "0") + GameData.imageNumbers[GameData.selectedUnit]);
                }
                unitImage = scaleImage2x(unitImage);
            }
            catch (Exception exception) { }
            break;

            case -8:
            break;

            default:
            // Unknown codes return before the shared reset below.
            return;
        }
        pendingAction = -1;
        needsRedraw = true;
        // Online play waits for server message 271; offline play goes straight back to state 1,
        // phase 4 and starts any queued action.
        if (GameData.activeSession.online) {
            nextMessage = 271;
            messageTimer = 0;
        } else {
            GameData.activeSession.state = 1;
            phase = 4;
            if (queuedAction >= 0)
                startAction();
        }
    }

    private void placeUnitSprite(int group, int offsetX, int offsetY, int frame, int markerIndex) {
        try {
            // Picks the animation frame in the group's sprite range by cycling, e.g. range 10 to
            // 13 at frame 6 gives 10 + 6 % 4 = 12.
            int sprite = GameData.activeSession.spriteTable[5][group] + frame % (GameData.activeSession.spriteTable[6][group] - GameData.activeSession.spriteTable[5][group] + 1);
            // For group 59 the marker position and value are set only for this draw; markerX is
            // set back to -1000 after it.
            if (group == 59) {
                markerX = offsetX;
                markerValue = GameData.battleMap.markerValues[markerIndex];
            }
            // A zero flag draws one sprite, and any other value draws it as a composite through
            // drawSprites, both shifted by the per-sprite offsets in rows 7 and 8.
            if (GameData.activeSession.unitLevels[9][sprite] == 0)
                drawSprite(GameData.activeSession.spriteTable[7][sprite], GameData.activeSession.unitLevels[7][sprite] + offsetX, GameData.activeSession.unitLevels[8][sprite] + offsetY);
            else
                drawSprites(GameData.activeSession.spriteTable[7][sprite], GameData.activeSession.unitLevels[7][sprite] + offsetX, GameData.activeSession.unitLevels[8][sprite] + offsetY);
            markerX = -1000;
        }
        catch (Exception exception) {}
    }

    private void handleNetAction(int item) {
        switch(GameData.activeSession.tableData[GameData.activeSession.tableOffsets[97] + item]) {
            case -12:
            String supportUrl = AppConfig.getProperty(AppConfig.supportUrlKey);
            // Nothing opens when the support property is missing; otherwise [S] is replaced with
            // the session id.
            if (supportUrl != null)
                loadConfig(AppConfig.replace(supportUrl, "[S]", sessionId));
            break;

            case -11:
                String storeLink = null;
                try {
                    storeLink = storeUrl;
                    // The product parameter is added with '?' or '&', depending on whether the
                    // link already has a query string. A null storeUrl makes indexOf throw, so
                    // storeLink stays null and nothing opens.
                    storeLink = storeLink + (storeLink.indexOf('?') <= -1 ? "?" : "&");
                    storeLink = storeLink + "product_id=" + AppConfig.productId;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                if (storeLink != null)
                    loadConfig(storeLink);
                GameData.activeSession.setPendingUrl((String)null);
                break;

            case -3:
            try {
                // The dialog type decides the link: 0 asks the platform for the update link, 47
                // builds a profile link with language and session filled in, and 17 builds a link
                // keyed by user.
                if (dialogType == 0 ) {
                    if (AppConfig.updateUrl != null && AppConfig.platformRequest(AppConfig.updateUrl))
                        GameData.activeSession.setPendingUrl((String)null);
                } else if (dialogType == 47 ) {
                    String profileUrl = AppConfig.decode(new byte[] { 0, 69, 104, 116, 116, 112, 58, 47, 47, 97, 114, 116, 111, 102, 119, 97, 114, 111, 110, 108, 105, 110, 101, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 115, 114, 118, 47, 112, 114, 111, 102, 105, 108, 101, 46, 112, 104, 112, 63, 108, 61, 91, 76, 93, 38, 115, 101, 115, 115, 105, 111, 110, 61, 91, 83, 93}, true);
                    loadConfig(AppConfig.replace(AppConfig.replace(profileUrl, "[L]", AppConfig.language), "[S]", sessionId));
                } else if(dialogType == 17)
                loadConfig("http://game.example/mod/?uid=" + getUserId() + "&key=" + (sessionKey * (GameData.rankData[1]+1) * (GameData.rankData[2]+1) * (GameData.rankData[3]+1)));
            }
            catch (Exception exception1) {
                exception1.printStackTrace();
            }
            break;

            case -2:
            GameData.activeSession.setPendingUrl((String)null);
            break;
        }
    }

    private void refreshTiles(int step) {
        int targetKind;
        // Sorts targetId against the opponent's id ranges (playerIndex ^ 1). For player 0: 51 to
        // 100 is kind 1, -51 to -100 is kind 2, 1101 to 1200 is kind 3, and anything else is kind
        // 0.
        if (targetId <= (GameData.activeSession.playerIndex ^ 1) * 50 || targetId > ((GameData.activeSession.playerIndex ^ 1) + 1) * 50)
            if (-targetId <= (GameData.activeSession.playerIndex ^ 1) * 50 || -targetId > ((GameData.activeSession.playerIndex ^ 1) + 1) * 50)
                if (targetId < (GameData.activeSession.playerIndex ^ 1) * 100 + 1001 || targetId >= ((GameData.activeSession.playerIndex ^ 1) + 1) * 100 + 1001)
                    targetKind = 0;
                else
                    targetKind = 3;
            else
                targetKind = 2;
        else
            targetKind = 1;
        // The count of selected units is stored at index 50 of the selection row.
        for (int n = 0; n < GameData.activeSession.selection[0][50]; n++) {
            // Converts a global unit id to a per-player index, e.g. player 0's ids 1 to 50 become
            // 0 to 49.
            int unit = GameData.activeSession.selection[0][n] - (GameData.activeSession.playerIndex * 50 + 1);
            int wasPending = 0;
            if (GameData.orderX[unit] == -3 || GameData.orderX[unit] == -4)
                wasPending = 1;
            // Kinds other than 2 use the target cell. For kind 2, a unit whose stat 3 is at most 1
            // goes to its own coordinate clamped into the target's footprint; otherwise it goes to
            // the target's stored coordinate.
            GameData.orderX[unit] = (byte)(targetKind != 2 ? (int)targetX : GameData.activeSession.unitStats[3][GameData.activeSession.unitState[GameData.activeSession.selection[0][n] + 2323]] <= 1 ? CanvasUtil.clamp(GameData.activeSession.unitState[GameData.activeSession.selection[0][n] + 0], GameData.activeSession.unitState[-targetId + 6363], GameData.activeSession.unitState[-targetId + 6363] + GameData.activeSession.unitLevels[18][GameData.activeSession.unitState[-targetId + 5656]] - 1) : GameData.activeSession.unitState[-targetId + 5252]);
            GameData.orderY[unit] = (byte)(targetKind != 2 ? (int)targetY : GameData.activeSession.unitStats[3][GameData.activeSession.unitState[GameData.activeSession.selection[0][n] + 2323]] <= 1 ? CanvasUtil.clamp(GameData.activeSession.unitState[GameData.activeSession.selection[0][n] + 101], GameData.activeSession.unitState[-targetId + 6464], GameData.activeSession.unitState[-targetId + 6464] + GameData.activeSession.unitLevels[19][GameData.activeSession.unitState[-targetId + 5656]] - 1) : GameData.activeSession.unitState[-targetId + 5353]);
            // The target id is kept only for kinds above 0 and units whose stat 3 is positive. The
            // target cell must be visible in layer 1, or in layer 0 for kinds 2 and 3, with
            // visibility bits packed 32 columns per word. Kind 3 stores 126.
            short target = targetKind > 0 && GameData.activeSession.unitStats[3][GameData.activeSession.unitState[GameData.activeSession.selection[0][n] + 2323]] > 0 && ((GameData.activeSession.visibility[GameData.activeSession.playerIndex][1][targetX >> 5][targetY] >> (targetX & 0x1f) & 1) != 0 || (GameData.activeSession.visibility[GameData.activeSession.playerIndex][0][targetX >> 5][targetY] >> (targetX & 0x1f) & 1) != 0 && targetKind >= 2) ? targetKind <= 2 ? targetId : 126 : 0;
            GameData.orderTarget[unit] = (byte)target;
            byte type = (byte)(targetKind != 3 ? targetKind != 1 ? GameData.activeSession.unitState[-targetId + 5858] : GameData.activeSession.unitState[targetId + 3030] : 0);
            GameData.orderType[unit] = (byte)type;
            // A unit that already had order -3 or -4 gets 3 × step - 1 and any other gets step,
            // e.g. 2 or 1 for step 1.
            GameData.orderFlags[unit] = (byte)((wasPending != 0 ? 2 * step - 1 : 0) + step);
            applyLayoutSlot(targetKind > 0 ? (short) 248 : (short) 246);
        }

        // Issuing the order for the whole selection sets the session's ap to zero.
        GameData.activeSession.ap = 0;
    }

    private void drawTileOverlay(int spriteId) {
        // Draws into canvas 2 and puts the previous canvas index back at the end, so callers keep
        // their own target.
        byte savedOffset = baseOffset;
        baseOffset = 2;
        drawSprites(spriteId, -15, -10);
        // The window is centred four columns right of scrollX and half the view height below
        // scrollY, and spans 2 × radius cells each way, drawn one pixel per cell.
        int startX = GameData.battleMap.scrollX + 4 - radiusX;
        int startY = GameData.battleMap.scrollY + GameData.battleMap.viewRows / 2 - radiusY;
        for (int row = 0; row < radiusY * 2; row++) {
            if (startY + row < 0 || startY + row >= GameData.battleMap.height)
                continue;
            for (int col = 0; col < radiusX * 2; col++) {
                // Cells off the map, or not visible in layer 0, are skipped.
                if (startX + col < 0 || startX + col >= GameData.battleMap.width || ((GameData.activeSession.visibility[GameData.activeSession.playerIndex][0][startX + col >> 5][startY + row] >> (startX + col & 0x1f)) & 1) == 0)
                    continue;
                short cell = GameData.activeSession.grid[startY + row][startX + col];
                // Ids 1 to 100 are units, shown only where layer 1 is visible. The sprite is 2126
                // plus the unit's table-68 value, plus 4 for ids 51 to 100.
                if (cell >= 1 && cell <= 100) {
                    if (((GameData.activeSession.visibility[GameData.activeSession.playerIndex][1][startX + col >> 5][startY + row] >> (startX + col & 0x1f)) & 1) != 0) {
                        int sprite = 2126 + GameData.activeSession.tableData[GameData.activeSession.tableOffsets[68] + GameData.activeSession.unitState[cell + 2323]];
                        sprite += ((cell - 1) / 50) * 4;
                        drawSprites(sprite, col - 90 - 15 + 0, row - 60 - 10 + 0);
                    }
                    continue;
                }
                // Negative ids are structures, drawn once at their anchor cell and only when bit 1
                // of their flags is set.
                if (-cell >= 1 && -cell <= 100 && ((GameData.activeSession.unitState[-cell + 6060] >> 1) & 1) != 0 && GameData.activeSession.unitState[-cell + 5252] == startX + col && GameData.activeSession.unitState[-cell + 5353] == startY + row) {
                    int sprite = 2126 + ((-cell - 1) / 50) * 4;
                    drawSprites(sprite, col - 90 - 15 + 0, row - 60 - 10 + 0);
                }
            }

        }

        // Records the tick of the last overlay draw.
        overlayTick = GameData.activeSession.tick;
        baseOffset = savedOffset;
    }

    private final void scrollBy(int delta) {
        // While text scrolls, scrollY is clamped to 0 through content minus visible, e.g. 0 to 200
        // for 300 and 100. In menu 136, scrolling moves the selected slider within 0 to 50.
        if (scrollingText)
            GameData.playerProfile.scrollY = CanvasUtil.clamp(GameData.playerProfile.scrollY + delta, 0, Math.max(GameData.playerProfile.contentHeight - GameData.playerProfile.visibleHeight, 0));
        else if (menuId == 136)
            GameData.sliders[selectedItem] = (byte)CanvasUtil.clamp(GameData.sliders[selectedItem] + delta, 0, 50);
    }

    final void drawSprites(int id, int x, int y) {
        // Ids 2304 and above are drawn only in high detail.
        if (GameData.activeSession.highDetail || id < 2304) {
            // Id 2074 draws the caption instead: it is centred on the first part's sprite by
            // halving the unsigned size values, and raised by one font height.
            if (id == 2074) {
                short first = GameData.activeSession.spriteTable[0][id];
                short sprite = GameData.activeSession.spriteTable[2][first];
                TextBox.fonts[0].draw(GameData.activeSession.canvasGraphics[baseOffset], TextBox.caption, GameData.activeSession.spriteTable[3][first] + x + 15 + baseX + ((GameData.activeSession.unitLevels[3][sprite] & 0xff) >> 1), GameData.activeSession.spriteTable[4][first] + y + 10 + baseRow + ((GameData.activeSession.unitLevels[4][sprite] & 0xff) >> 1) - TextBox.fonts[0].height, 3);
            } else {
                // A composite id covers a range of part rows. Each part is drawn at its own
                // offset, either as one sprite or, when its flag is nonzero, as another composite.
                for (int part = GameData.activeSession.spriteTable[0][id]; part <= GameData.activeSession.spriteTable[1][id]; part++) {
                    short sprite = GameData.activeSession.spriteTable[2][part];
                    if (GameData.activeSession.unitLevels[6][part] == 0)
                        drawSprite(sprite, GameData.activeSession.spriteTable[3][part] + x, GameData.activeSession.spriteTable[4][part] + y);
                    else
                        drawSprites(sprite, GameData.activeSession.spriteTable[3][part] + x, GameData.activeSession.spriteTable[4][part] + y);
                    // For ids 1854 to 1867, the first part's position plus one is saved as the
                    // anchor.
                    if (part == GameData.activeSession.spriteTable[0][id] && id >= 1854 && id <= 1867) {
                        anchorX = GameData.activeSession.spriteTable[3][part] + x + 1;
                        anchorY = GameData.activeSession.spriteTable[4][part] + y + 1;
                    }
                }

            }
        }
    }

}
