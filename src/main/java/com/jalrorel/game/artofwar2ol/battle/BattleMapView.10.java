/*
 * Handles layout callbacks for the battle screen. Most handlers switch on an element kind, and a
 * mode selects the first or second corner of that element. A first-corner call stores coordinates
 * into shared GameData fields, and a later call reads them back to size, clip and draw the
 * element, so each element needs its mode-0 call before the other. Kind 15 stores a hit rectangle
 * from frame-table rows 3 and 4. The command handlers read an action code from the scriptData
 * block at scriptOffsets[97] and act on it. The remaining methods rebuild unit markers, draw the
 * minimap from visibility bit planes and expand sprite groups recursively through animTable.
 */
package com.jalrorel.game.artofwar2ol.battle;

public final class BattleMapView extends BattleController
{
    /**
     * Input-mode index. It selects the charset through inputModeCharset and picks icon 304 +
     * viewY. drawFrame kind 4 sets it back to 0 once it reaches 5.
     */
    int viewX;
    int viewY;
    /**
     * Handles the first-corner callbacks. Kind 1 draws the phase icon right away. Kinds 2–5 and 7
     * only store an anchor, plus a sprite where one is given, for the second-corner handlers to
     * use. Kind 6 draws a unit animation only while the network state has active entries. Kind 15
     * fills hit-rectangle column 5 in mode 0 and column 2 otherwise.
     */
    private void applyLayout(int kind, int mode, int slot, int vx, int vy)
    {
        switch (kind)
        {
        case 1: // '\001'
            // currentPhase is used directly as an index, so it must stay within phaseIcons.
            Graphics.drawIcon(vx, vy, 1, phaseIcons[GameData.currentPhase] + 0);
            break;

        case 2: // '\002'
            // drawFrame kind 2 subtracts this top-left point from its own point to get the text
            // area size.
            GameData.textAreaX = vx;
            GameData.textAreaY = vy;
            break;

        case 3: // '\003'
            GameData.primaryIconX = vx;
            GameData.primaryIconY = vy;
            GameData.primaryIconSprite = slot;
            break;

        case 4: // '\004'
            GameData.secondaryIconX = vx;
            GameData.secondaryIconY = vy;
            GameData.secondaryIconSprite = slot;
            break;

        case 5: // '\005'
            GameData.scrollThumbX = vx;
            GameData.scrollThumbY = vy;
            GameData.scrollThumbSprite = slot;
            break;

        case 6: // '\006'
            // The null check skips the unit when no network state exists.
            if (GameData.netState != null && GameData.netState.activeCount > 0)
                placeUnit(slot, vx, vy, deadUnitCount, -1);
            break;

        case 7: // '\007'
            GameData.extraIconX = vx;
            GameData.extraIconY = vy;
            GameData.extraIconSprite = slot;
            break;

        case 15: // '\017'
            int index;
            if (mode == 0)
                index = 5;
            else
                index = 2;
            // Rows 0–3 hold x, y, width and height. The width is masked as an unsigned byte, so a
            // stored byte of -56 becomes 200.
            GameData.hitRects[0][index] = vx;
            GameData.hitRects[1][index] = vy;
            GameData.hitRects[2][index] = GameData.engine.frameTable[3][slot] & 0xff;
            GameData.hitRects[3][index] = GameData.engine.frameTable[4][slot];
            break;

        case 0: // '\0'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        default:
            break;
        }
    }

    /**
     * Handles the second-corner callbacks. It relies on the anchors that applyLayout and the
     * kind-3 mode-0 call stored earlier. It draws the text box with its scroll thumb, the editable
     * line with its caret, and the key-group strip, and it completes hit rectangles 1, 3, 2 and 8.
     */
    private void drawFrame(int kind, int mode, int slot, int px, int py)
    {
        switch (kind)
        {
        case 2: // '\002'
            if (!GameData.engine.hideText)
            {
                // Example: textAreaX 10 and px 170 give a width of 160.
                GameData.textAreaWidth = px - GameData.textAreaX;
                GameData.textAreaHeight = py - GameData.textAreaY;
                if (GameData.phaseTicks > 0)
                {
                    if (autoAdvance)
                        GameData.textBox.setArea(GameData.textAreaY, GameData.textAreaWidth, GameData.textAreaHeight, 0);
                    GameData.textBox.prepare(GameData.engine.layers[observerFlag], GameData.textAreaX);
                    // scroll thumb only when the text does not fit
                    if (GameData.textBox.visibleHeight < GameData.textBox.contentHeight)
                    {
                        // The thumb position and length are proportional. With an area height of
                        // 100, contentHeight 400, visibleHeight 100 and scrollOffset 200, the
                        // thumb is offset by 50 and is 25 tall. This branch only runs when
                        // contentHeight is larger than visibleHeight.
                        int thumbY = GameData.scrollThumbY + (GameData.textAreaHeight * GameData.textBox.scrollOffset) / GameData.textBox.contentHeight;
                        int thumbHeight = (GameData.textAreaHeight * GameData.textBox.visibleHeight) / GameData.textBox.contentHeight;
                        // The clip is narrowed to the thumb band so that the thumb sprite is cut
                        // to its computed length. The clip is then set back to the full 1000 by
                        // 1000 region, so later drawing is not clipped.
                        drawRegion(GameData.engine.layers[observerFlag], 0, thumbY + 10, 1000, thumbHeight + 1);
                        drawSprites(GameData.scrollThumbSprite, GameData.scrollThumbX, GameData.scrollThumbY);
                        drawRegion(GameData.engine.layers[observerFlag], 0, 0, 1000, 1000);
                    }
                }
                // Rectangle 2 is split into two stacked halves, each (attackPower + 6) / 2 tall.
                // Column 8 starts directly below column 2. Example: attackPower 10 gives halves of
                // 8, so column 8's y is column 2's y plus 8.
                GameData.hitRects[0][8] = GameData.hitRects[0][2];
                GameData.hitRects[3][8] = GameData.hitRects[3][2] = (attackPower + 6) / 2;
                GameData.hitRects[1][8] = GameData.hitRects[1][2] + (attackPower + 6) / 2;
                GameData.hitRects[2][8] = GameData.hitRects[2][2];
            }
            break;

        case 3: // '\003'
            // Mode 0 records the left x. Any other mode turns px into a width relative to that x,
            // so mode 0 must come first.
            if (mode == 0)
                reconnectCount = px;
            else
                pingValue = px - reconnectCount;
            heartbeatCount = py;
            break;

        case 4: // '\004'
            // On the first frame after a change, the source text is copied into the edit buffer.
            // The cursor goes to the end, the horizontal scroll serverSlot is cleared and viewY is
            // brought back into range.
            if (actionChanged)
            {
                GameData.editText = GameData.sourceText;
                GameData.editLength = GameData.sourceLength;
                GameData.editCursor = GameData.editLength;
                serverSlot = 0;
                if (viewY >= 5)
                    viewY = 0;
                actionChanged = false;
            }
            // A key group lapses once more than 1000 ms have passed since lastKeyTime. A
            // lastKeyTime of 0 therefore always clears it.
            if (GameData.engine.currentTime - GameData.lastKeyTime > 1000L)
            {
                GameData.lastKeyTime = 0L;
                GameData.activeKeyGroup = -1;
            }
            updateScrollOffset();
            GameData.textBox.applyClip(GameData.engine.layers[observerFlag]);
            // The clip starts 15 px right of the stored left x and is pingValue wide.
            drawRegion(GameData.engine.layers[observerFlag], reconnectCount + 15, 0, pingValue, 1000);
            if (canEdit)
            {
                // The text is shifted left by serverSlot, which scrolls the line horizontally
                // inside the clip.
                GameData.textBox.drawText(reconnectCount - serverSlot, heartbeatCount, 0, GameData.editText, 0, GameData.editLength, -1);
                GameData.textBox.applyClip(GameData.engine.layers[observerFlag]);
            }
            drawRegion(GameData.engine.layers[observerFlag], 0, 0, 1000, 1000);
            // caret blinks every 500 ms unless a key group is active
            if (attackPending && canEdit && ((GameData.engine.currentTime / 500L & 1L) == 0L || GameData.activeKeyGroup >= 0))
                drawSprite(slot, clientSlot + px - serverSlot, py);
            break;

        case 5: // '\005'
            if (canEdit)
                Graphics.drawIcon(px, py, 0, viewY + 304);
            break;

        case 6: // '\006'
            if (GameData.activeKeyGroup >= 0)
            {
                // charCount is the gap between the offsets of this group and the next. It loses 8
                // more for group 0, and then 1. Example: group 0 with offsets 0 and 12 gives 12 −
                // 0 − 8 − 1 = 3.
                int charCount = GameData.keyGroupOffsets[GameData.inputModeCharset[viewY]][GameData.activeKeyGroup + 1] - GameData.keyGroupOffsets[GameData.inputModeCharset[viewY]][GameData.activeKeyGroup] - (GameData.activeKeyGroup != 0 ? 0 : 8) - 1;
                byte charset[] = GameData.keyCharsets[GameData.inputModeCharset[viewY]];
                byte groupStart = GameData.keyGroupOffsets[GameData.inputModeCharset[viewY]][GameData.activeKeyGroup];
                // The highlighted position is capped at the group's last character.
                int shownChars = Math.min(charCount, GameData.activeKeyChar);
                int endIndex = groupStart + shownChars;
                // The x offset is the difference between two textWidth calls: one at endIndex and
                // one at the group start. It is added to px.
                drawSprite(slot, Graphics.textWidth(charset, endIndex) - Graphics.textWidth(GameData.keyCharsets[GameData.inputModeCharset[viewY]], GameData.keyGroupOffsets[GameData.inputModeCharset[viewY]][GameData.activeKeyGroup]) + px, py);
            }
            break;

        case 7: // '\007'
            if (GameData.activeKeyGroup >= 0)
            {
                // Unlike kind 6, there is no −1 here, so the whole group strip is drawn. Example:
                // group 1 with offsets 12 and 20 gives 8 characters.
                int groupLength = GameData.keyGroupOffsets[GameData.inputModeCharset[viewY]][GameData.activeKeyGroup + 1] - GameData.keyGroupOffsets[GameData.inputModeCharset[viewY]][GameData.activeKeyGroup] - (GameData.activeKeyGroup != 0 ? 0 : 8);
                GameData.textBox.drawText(px, py, 0, GameData.keyCharsets[GameData.inputModeCharset[viewY]], GameData.keyGroupOffsets[GameData.inputModeCharset[viewY]][GameData.activeKeyGroup], groupLength, -1);
            }
            break;

        case 15: // '\017'
            // The layout is the same as applyLayout kind 15, but this fills column 1 in mode 0 and
            // column 3 otherwise.
            int zone;
            if (mode == 0)
                zone = 1;
            else
                zone = 3;
            GameData.hitRects[0][zone] = px;
            GameData.hitRects[1][zone] = py;
            GameData.hitRects[2][zone] = GameData.engine.frameTable[3][slot] & 0xff;
            GameData.hitRects[3][zone] = GameData.engine.frameTable[4][slot];
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        default:
            break;
        }
    }

    /**
     * Draws the prompt layer. Kind 2 sets latencyValue, a vertical offset that kind 0 and kind 3
     * mode 0 add, so kind 2 has to run before them. Kind 3 records the prompt's corner in mode 0.
     * In other modes it draws promptText clipped to the stored width.
     */
    private void handleDrag(int kind, int mode, int slot, int px, int py)
    {
        switch (kind)
        {
        case 0: // '\0'
            drawSprites(slot, px, latencyValue + py);
            break;

        case 2: // '\002'
            // The offset is py minus the header height while input is active, and 0 otherwise.
            latencyValue = GameData.inputActive ? py - Options.headerHeight : 0;
            break;

        case 3: // '\003'
            if (mode == 0)
            {
                reconnectCount = px;
                heartbeatCount = latencyValue + py;
            } else
            {
                pingValue = px - reconnectCount;
                drawRegion(GameData.engine.layers[observerFlag], reconnectCount + 15, 0, pingValue, 1000);
                GameData.textBox.drawText(reconnectCount, heartbeatCount, 0, GameData.promptText, 0, GameData.promptLength, -1);
                GameData.textBox.applyClip(GameData.engine.layers[observerFlag]);
                drawRegion(GameData.engine.layers[observerFlag], 0, 0, 1000, 1000);
            }
            break;

        case 1: // '\001'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        default:
            break;
        }
    }

    /**
     * Moves the panel up while a prompt or input is active. Kind 1 sets the base offset and kind 2
     * sets the extra shift. A change to either sets panelDirty, and kind 3 then lays the panel out
     * again before rendering it.
     */
    private void handleScroll(int kind, int mode, int slot, int px, int py)
    {
        switch (kind)
        {
        case 0: // '\0'
            drawSprites(slot, px, py - GameData.panelOffset - GameData.panelShift);
            break;

        case 1: // '\001'
            if (GameData.panelMode != 1)
            {
                // Outside panel mode 1, there is no offset at all.
                GameData.panelOffset = GameData.panelShift = 0;
                break;
            }
            GameData.panelOffset = py - Options.headerHeight;
            // With no prompt and no input, any leftover shift is dropped and panelDirty is set, so
            // the next kind-3 call lays the panel out at its resting place.
            if (GameData.promptLength <= 0 && !GameData.inputActive && GameData.panelShift != 0)
            {
                GameData.panelShift = 0;
                GameData.panelDirty = true;
            }
            break;

        case 2: // '\002'
            if (GameData.panelMode == 1 && (GameData.promptLength > 0 || GameData.inputActive))
            {
                // The shift is doubled when a prompt and input are both active. Example: py 150,
                // header 40 and panelOffset 60 give 50, or 100 when doubled.
                int shift = (py - Options.headerHeight - GameData.panelOffset) * (GameData.promptLength > 0 && GameData.inputActive ? 2 : 1);
                if (GameData.panelShift != shift)
                {
                    GameData.panelShift = shift;
                    GameData.panelDirty = true;
                }
            }
            break;

        case 3: // '\003'
            if (mode == 0)
            {
                GameData.panelX = px;
                GameData.panelY = py - GameData.panelOffset - GameData.panelShift;
                break;
            }
            GameData.panelWidth = px - GameData.panelX;
            GameData.panelHeight = py - GameData.panelOffset - GameData.panelShift - GameData.panelY;
            if (GameData.panelDirty)
            {
                // Style 127 maps to 213, and any other style maps to style + 1.
                GameData.textBox.layoutPanel(GameData.panelX, GameData.panelY, GameData.panelWidth, GameData.panelHeight, 1, GameData.panelStyle != 127 ? GameData.panelStyle + 1 : 213, 3);
                GameData.panelDirty = false;
            }
            GameData.textBox.renderPanel(GameData.engine.layers[observerFlag]);
            break;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        default:
            break;
        }
    }

    /**
     * Scans the parallel queue arrays. Wherever an id equals index, it shifts the later entries
     * one place left and writes -1 into the last id slot. Only that id slot is reset, so a -1 in
     * queuedIds marks a free slot; the last queuedFirst and queuedSecond entries keep their old
     * values.
     */
    private static void buildDefaultParams(int index)
    {
        for (int i = 0; i < GameData.queuedIds.length; i++)
            if (GameData.queuedIds[i] == index)
            {
                for (int j = i; j < GameData.queuedIds.length - 1; j++)
                {
                    GameData.queuedIds[j] = GameData.queuedIds[j + 1];
                    GameData.queuedFirst[j] = GameData.queuedFirst[j + 1];
                    GameData.queuedSecond[j] = GameData.queuedSecond[j + 1];
                }

                GameData.queuedIds[GameData.queuedIds.length - 1] = -1;
            }

    }

    /**
     * Kind 0 in mode 0 draws a unit animation. In other modes it builds and draws the clock text.
     * All other kinds do nothing.
     */
    private void drawClock(int kind, int mode, int slot, int vx, int vy)
    {
        switch (kind)
        {
        case 0: // '\0'
            if (mode == 0)
            {
                placeUnit(slot, vx, vy, deadUnitCount, -1);
                break;
            }
            int textOffset = 0;
            if (GameData.engine.gameMode == 1 || GameData.engine.gameMode == 2)
                textOffset = lastSyncTime > 0L || GameData.mapSettings[6][0] == 127 ? 1 : 2;
            int textId = 285 + textOffset;
            GameData.clockText = Graphics.text(textId);
            // remaining time, 8 ticks per second
            if (lastSyncTime < 0L && GameData.mapSettings[6][0] < 127)
            {
                // The limit in minutes becomes a number of ticks, and tickCount is subtracted from
                // it. Example: a limit of 5 gives 2400 ticks, and tickCount 1000 leaves 1400, so
                // minutes = 1400 / 480 = 2 and seconds = 175 % 60 = 55. The clock shows 02:55. A
                // setting of 127 skips the countdown.
                int minutes = (GameData.mapSettings[6][0] * 60 * 8 - GameData.engine.tickCount) / 480;
                int seconds = (GameData.mapSettings[6][0] * 60 * 8 - GameData.engine.tickCount) / 8 % 60;
                // Each field is padded with a leading zero below 10.
                GameData.clockText = GameData.clockText + " " + (minutes >= 10 ? "" : "0") + minutes + ":" + (seconds >= 10 ? "" : "0") + seconds;
            }
            Graphics.drawText(vx, vy, 1, GameData.clockText, -1);
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        default:
            break;
        }
    }

    /**
     * Runs the menu command whose code is stored at scriptOffsets[97] + item in scriptData.
     */
    private void handleCommand(int item)
    {
        switch (GameData.engine.scriptData[GameData.engine.scriptOffsets[97] + item])
        {
        case -7: 
            // Sends a message while sound is muted. A dialog is shown, the code waits 500 ms,
            // sends, repaints and waits 2000 ms. It then applies action 36, or 98 when dialogType
            // is 6, on success and 37 on failure. Finally it saves.
            boolean soundWasOn = false;
            // The earlier sound state is remembered, so sound is turned back on only if it was on
            // before.
            if (Sound.enabled && Options.soundAvailable)
            {
                soundWasOn = true;
                Sound.enabled = false;
                GameData.engine.suspendSound();
            }
            startDialog(null, Graphics.message(3), actionId, false, false, -1, true, true);
            Config.pause(500L);
            boolean sent = SmsSender.sendSms(lastStrings[0], GameData.messageText);
            Options.repaintNow();
            Config.pause(2000L);
            clearSelection();
            if (sent)
                applyAction(dialogType != 6 ? 36 : 98, true);
            else
                applyAction(37, true);
            if (soundWasOn)
            {
                Sound.enabled = true;
                GameData.engine.resumeSound();
            }
            saveGame();
            break;

        case -6: 
            switch (actionParam)
            {
            case 0: // '\0'
                if (Options.soundAvailable)
                {
                    Sound.enabled = !Sound.enabled;
                    if (Sound.enabled)
                        GameData.engine.enableSound(true);
                    else
                        GameData.engine.disableSound();
                }
                break;

            case 1: // '\001'
                // Each setting cycles round and wraps. Example: with 3 choices, lastLevel 2
                // becomes 0.
                lastLevel = (lastLevel + 1) % GameData.levelChoices.length;
                saveGame();
                break;

            case 2: // '\002'
                actionCounter = (actionCounter + 1) % GameData.counterChoices.length;
                saveGame();
                break;

            case 3: // '\003'
                // XOR with 1 toggles the value between 0 and 1.
                cycleCount ^= 1;
                saveGame();
                break;

            case 4: // '\004'
                // Cycles 0, 1, 2. Entering 1 calls isSessionReady and entering 0 stops the link.
                // For every step, the send and receive times are cleared and the game is saved.
                cellCounter = (cellCounter + 1) % 3;
                if (cellCounter == 1)
                    isSessionReady();
                else
                if (cellCounter == 0)
                    GameData.engine.link.stop();
                GameData.netState.lastSendTime = 0L;
                GameData.netState.lastReceiveTime = 0L;
                saveGame();
                break;

            case 5: // '\005'
            default:
                break;
            }
            break;

        case -5: 
            // A negative pendingAttacks means nothing is pending. In that case the screen switches
            // using levelCount as the occupant. Otherwise the pending action is applied and
            // actionParam and actionSubparam are restored.
            if (pendingAttacks < 0)
            {
                occupant = (short) levelCount;
                if (Options.instantEdit)
                    actionChanged = true;
                GameData.engine.screenState = 1;
                moveTimer = 4;
            } else
            {
                applyAction(pendingAttacks, false);
                actionParam = levelCount;
                actionSubparam = pendingRepairs;
            }
            break;

        case -4: 
            // One of two fixed links is chosen, depending on whether the distribution variant is
            // 1.
            String url = GameData.engine.distribution.variant != 1 ? "http://wap.games-portal.example/?p=mtog&l=ru" : "http://partner-store.example/dn.php?d=4&t=1&q=7&vnd=824";
            tryLoadFile(url);
            break;

        case -3: 
        case -2: // '\uFFFE'
        default:
            break;
        }
    }

    /**
     * Draws menu rows. Kinds 1 to packetOffset + 2 go through the default branch. There, sub 0
     * draws the highlight only on the row where kind − 1 equals actionParam, and sub 1 draws a
     * sprite. Sub 2 prints the row's value from scriptData block 77, in colour 2 on the selected
     * row and colour 1 on the others.
     */
    private void drawMenuItem2(int kind, int sub, int index, int vx, int vy)
    {
        switch (kind)
        {
        default:
            if (kind > packetOffset + 2)
                break;
            switch (sub)
            {
            case 0: // '\0'
                if (kind - 1 == actionParam)
                    drawSprites(index, vx, vy);
                break;

            case 1: // '\001'
                // Row 3 offsets its sprite by bridgeCount.
                drawSprite((kind != 3 ? 0 : bridgeCount) + index, vx, vy);
                break;

            case 2: // '\002'
                Graphics.drawText(vx, vy, 0, "" + GameData.engine.scriptData[GameData.engine.scriptOffsets[77] + kind - 1], kind - 1 != actionParam ? 1 : 2);
                break;
            }
            break;

        case 0: // '\0'
            drawSprites(packetOffset + index, vx, vy);
            break;

        case 15: // '\017'
            // Here the hit-rectangle column is read from scriptData block 77, at position sub.
            int zone = GameData.engine.scriptData[GameData.engine.scriptOffsets[77] + sub];
            GameData.hitRects[0][zone] = vx;
            GameData.hitRects[1][zone] = vy;
            GameData.hitRects[2][zone] = GameData.engine.frameTable[3][index];
            GameData.hitRects[3][zone] = GameData.engine.frameTable[4][index];
            break;
        }
    }

    /**
     * Runs the item action coded in scriptData at scriptOffsets[97] + item. Code -9 opens the text
     * prompt and code -10 uses the selected item. Both then fall through into the -8 step, which
     * clears the unit selection and either waits for the network or returns to screen state 1.
     */
    private void handleAction(int item)
    {
        switch (GameData.engine.scriptData[GameData.engine.scriptOffsets[97] + item])
        {
        case -10: // '\uFFF6'
        case -9: // '\uFFF7'
            if (GameData.engine.scriptData[GameData.engine.scriptOffsets[97] + item] == -9)
            {
                // The prompt opens only while inputFlags[0] is not 1.
                if (GameData.inputFlags[0] != 1)
                {
                    GameData.inputActive = true;
                    if (GameData.inputActive)
                    {
                        String text = "";
                        // Only the bytes from editStart up to editLength are converted.
                        for (int pos = GameData.editStart; pos < GameData.editLength; pos++)
                        {
                            int code = GameData.editText[pos] & 0xff;
                            // single-byte Cyrillic to Unicode
                            if (code >= 192)
                                code += 848;
                            text = text + (char)code;
                        }

                        openPrompt(Graphics.message(5), text);
                    }
                }
            } else
            if (GameData.delayBytes[GameData.selectedItem] > 0)
            {
                GameData.delayBytes[GameData.selectedItem]--;
                GameData.lastItem = GameData.selectedItem;
                GameData.usedItem = GameData.selectedItem;
                GameData.lastUseTick[GameData.engine.playerSide] = GameData.itemUseTick = GameData.engine.tickCount;
                // The packet is 20 bytes: a type byte 8, the item id's high and low bytes, then 17
                // parameter bytes. terrainLength advances past each one.
                GameData.outBuffer[terrainLength++] = 8;
                GameData.outBuffer[terrainLength++] = (byte)(GameData.idShorts[GameData.selectedItem] >> 8);
                GameData.outBuffer[terrainLength++] = (byte)GameData.idShorts[GameData.selectedItem];
                for (int i = 0; i < 17; i++)
                    GameData.outBuffer[terrainLength++] = GameData.itemParams[i][GameData.selectedItem];

                try
                {
                    // Embedded image bytes are used when the item has a non-empty span. Otherwise
                    // a resource with a three-digit name is loaded: 7 gives /b/007 and 42 gives
                    // /b/042. If either load throws, the exception is caught and playerTwo keeps
                    // its earlier value.
                    if (GameData.imageOffsets[GameData.selectedItem + 1] - GameData.imageOffsets[GameData.selectedItem] > 0)
                        playerTwo = com.jalrorel.game.artofwar2ol.Sprite.fromBytes(GameData.imageData, GameData.imageOffsets[GameData.selectedItem], GameData.imageOffsets[GameData.selectedItem + 1] - GameData.imageOffsets[GameData.selectedItem]);
                    else
                        playerTwo = com.jalrorel.game.artofwar2ol.Sprite.fromResource("/b/" + (GameData.imageNumbers[GameData.selectedItem] >= 100 ? "" : GameData.imageNumbers[GameData.selectedItem] >= 10 ? "0" : "00") + GameData.imageNumbers[GameData.selectedItem]);
                }
                catch (Exception e) { }
            }
            // falls through

        case -8: // '\uFFF8'
            unitCodeA = -1;
            frameDirty = true;
            if (GameData.engine.isOnline)
            {
                // Online, the screen waits with nameLength 271. Offline, it returns to screen
                // state 1 and restores the saved action if rallyY is 0 or more.
                nameLength = 271;
                nameBytesB = 0;
            } else
            {
                GameData.engine.screenState = 1;
                moveTimer = 4;
                if (rallyY >= 0)
                    restoreAction();
            }
            break;

        case -7: // '\uFFF9'
        default:
            break;
        }
    }

    /**
     * Draws one frame of a unit animation. The frame is chosen inside the range animTable[5][kind]
     * to animTable[6][kind] by taking seed modulo the range size. Example: a range of 10–13 has
     * size 4, so seed 6 gives frame 12. Any exception skips the draw.
     */
    private void placeUnit(int kind, int baseX, int baseY, int seed, int sideIdx)
    {
        try
        {
            int frame = GameData.engine.animTable[5][kind] + seed % (GameData.engine.animTable[6][kind] - GameData.engine.animTable[5][kind] + 1);
            // Only kind 59 sets minimumScore and sideFlag for the draw. minimumScore is set back
            // to -1000 once the sprite is drawn.
            if (kind == 59)
            {
                minimumScore = baseX;
                sideFlag = GameData.viewport.teamFlags[sideIdx];
            }
            // A zero in frameTable row 9 draws a single sprite, and any other value draws a sprite
            // group.
            if (GameData.engine.frameTable[9][frame] == 0)
                drawSprite(GameData.engine.animTable[7][frame], baseX + GameData.engine.frameTable[7][frame], baseY + GameData.engine.frameTable[8][frame]);
            else
                drawSprites(GameData.engine.animTable[7][frame], baseX + GameData.engine.frameTable[7][frame], baseY + GameData.engine.frameTable[8][frame]);
            minimumScore = -1000;
        }
        catch (Exception e) { }
    }

    /**
     * Runs network and link commands chosen by the code at scriptOffsets[97] + item. Exceptions
     * inside code -3 are printed and the command ends.
     */
    private void handleNetCommand(int item)
    {
        switch (GameData.engine.scriptData[GameData.engine.scriptOffsets[97] + item])
        {
        case -3: 
            try
            {
                String url = null;
                if (actionId == 0)
                {
                    // For actionId 0, the store address is checked, and the status text is cleared
                    // only if the check succeeds.
                    if (Config.storeUrl != null && Config.pingUrl(Config.storeUrl))
                        GameData.engine.setStatusText(null);
                    break;
                }
                if (actionId == 47)
                {
                    url = Config.decodeUtf(new byte[] {
                        0, 69, 104, 116, 116, 112, 58, 47, 47, 97, 
                        114, 116, 111, 102, 119, 97, 114, 111, 110, 108, 105, 
                        110, 101, 46, 104, 101, 114, 111, 99, 114, 97, 
                        102, 116, 46, 99, 111, 109, 47, 115, 114, 118, 
                        47, 112, 114, 111, 102, 105, 108, 101, 46, 112, 
                        104, 112, 63, 108, 61, 91, 76, 93, 38, 115, 
                        101, 115, 115, 105, 111, 110, 61, 91, 83, 93
                    }, true);
                    // The placeholders are replaced with the language id and the character name.
                    url = Config.replaceAll(url, "[L]", Config.languageId);
                    url = Config.replaceAll(url, "[S]", characterName);
                    tryLoadFile(url);
                    break;
                }
                if (actionId == 17)
                {
                    // The key multiplies accountKey by each of three profile stats plus one, using
                    // int arithmetic. Example: accountKey 7 with stats 2, 0 and 4 gives 7 × 3 × 1
                    // × 5 = 105.
                    tryLoadFile("http://game-server.example/mod/?uid=" + getUserId() + "&key=" + accountKey * (GameData.profileStats[1] + 1) * (GameData.profileStats[2] + 1) * (GameData.profileStats[3] + 1));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            break;

        case -11: // '\uFFF5'
            String productUrl = null;
            try
            {
                productUrl = hostName;
                // '?' starts the query when hostName has none, and '&' is used otherwise. If
                // hostName is null, indexOf throws while productUrl is still null, so nothing is
                // loaded. The status text is cleared in every case.
                productUrl = productUrl + (productUrl.indexOf('?') <= -1 ? '?' : '&');
                productUrl = productUrl + "product_id=" + Config.productId;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (productUrl != null)
                tryLoadFile(productUrl);
            GameData.engine.setStatusText((String) null);
            break;

        case -12: // '\uFFF4'
            // A null result means there is no address, and in that case nothing is loaded.
            String sessionUrl = Config.getNonEmpty(Config.cdnKey);
            if (sessionUrl != null)
            {
                sessionUrl = Config.replaceAll(sessionUrl, "[S]", characterName);
                tryLoadFile(sessionUrl);
            }
            break;

        case -2: // '\uFFFE'
            GameData.engine.setStatusText((String) null);
            break;

        default:
            break;
        }
    }

    /**
     * Rebuilds the move markers of the player's selected units, based on what mapWidth refers to.
     */
    private void refreshUnits(int bonus)
    {
        int marker = 0;
        // mapWidth is checked against ranges of the opposing side, playerSide ^ 1. For side 0, so
        // opponent 1: mapWidth 51–100 gives marker 1, mapWidth −100 to −51 gives marker 2, and
        // mapWidth 1101–1200 gives marker 3. Otherwise the marker stays 0.
        if (mapWidth > (GameData.engine.playerSide ^ 1) * 50 && mapWidth <= ((GameData.engine.playerSide ^ 1) + 1) * 50)
            marker = 1;
        else
        if (-mapWidth > (GameData.engine.playerSide ^ 1) * 50 && -mapWidth <= ((GameData.engine.playerSide ^ 1) + 1) * 50)
            marker = 2;
        else
        if (mapWidth >= (GameData.engine.playerSide ^ 1) * 100 + 1001 && mapWidth < ((GameData.engine.playerSide ^ 1) + 1) * 100 + 1001)
            marker = 3;
        for (int i = 0; i < GameData.engine.unitLists[0][50]; i++)
        {
            // Unit ids are turned into a 0–49 index for the player's side. Example: side 1 with id
            // 57 gives 6.
            int unit = GameData.engine.unitLists[0][i] - (GameData.engine.playerSide * 50 + 1);
            boolean wasPending = false;
            // A marker of -3 or -4 before the update counts as pending, and that raises the blink
            // count below.
            if (GameData.markerX[unit] == -3 || GameData.markerX[unit] == -4)
                wasPending = true;
            // Markers other than 2 use moveCodeA and moveCodeB. For marker 2, units whose type
            // stat 3 is above 1 aim at the target's stored position. Other units clamp their own
            // cell into the target's footprint, from its corner to corner plus size minus 1, which
            // gives the nearest cell of that footprint.
            GameData.markerX[unit] = (byte)(marker != 2 ? moveCodeA : GameData.engine.unitTypeStats[3][GameData.engine.unitData[GameData.engine.unitLists[0][i] + 2323]] > 1 ? GameData.engine.unitData[-mapWidth + 5252] : BattleSimulator.clamp(GameData.engine.unitData[GameData.engine.unitLists[0][i]], GameData.engine.unitData[-mapWidth + 6363], (GameData.engine.unitData[-mapWidth + 6363] + GameData.engine.frameTable[18][GameData.engine.unitData[-mapWidth + 5656]]) - 1));
            GameData.markerY[unit] = (byte)(marker != 2 ? moveCodeB : GameData.engine.unitTypeStats[3][GameData.engine.unitData[GameData.engine.unitLists[0][i] + 2323]] > 1 ? GameData.engine.unitData[-mapWidth + 5353] : BattleSimulator.clamp(GameData.engine.unitData[GameData.engine.unitLists[0][i] + 101], GameData.engine.unitData[-mapWidth + 6464], (GameData.engine.unitData[-mapWidth + 6464] + GameData.engine.frameTable[19][GameData.engine.unitData[-mapWidth + 5656]]) - 1));
            // The visibility planes store a cell's x as a bit inside a word. Example: x 37 is word
            // 37 >> 5 = 1, bit 37 & 31 = 5. Plane 1 is always checked, and plane 0 is also
            // accepted when the marker is 2 or more. A target is kept only for units with type
            // stat 3 above 0. It is mapWidth for markers 1–2 and 126 for marker 3.
            short target = marker > 0 && GameData.engine.unitTypeStats[3][GameData.engine.unitData[GameData.engine.unitLists[0][i] + 2323]] > 0 && (((GameData.engine.visibility[GameData.engine.playerSide][1][moveCodeA >> 5][moveCodeB] >> (moveCodeA & 31)) & 1) != 0 || ((GameData.engine.visibility[GameData.engine.playerSide][0][moveCodeA >> 5][moveCodeB] >> (moveCodeA & 31)) & 1) != 0 && marker >= 2) ? marker <= 2 ? mapWidth : (short)126 : (short)0;
            GameData.markerTarget[unit] = (byte)target;
            // The type is 0 for marker 3. For marker 1 it comes from slot mapWidth + 3030, and
            // otherwise from slot −mapWidth + 5858.
            GameData.markerType[unit] = marker != 3 ? marker != 1 ? GameData.engine.unitData[-mapWidth + 5858] : GameData.engine.unitData[mapWidth + 3030] : 0;
            // Example: bonus 3 gives a blink of 3, or 3 + 5 = 8 if the marker was pending.
            GameData.markerBlink[unit] = (byte)((wasPending ? bonus * 2 - 1 : 0) + bonus);
            setTarget((short)(marker <= 0 ? 246 : 248));
        }

        GameData.engine.pendingOrders = 0;
    }

    /**
     * Draws the minimap on layer 2 and puts observerFlag back afterwards. The window spans
     * buildQueueLimit × 2 columns and buildQueueSlots × 2 rows, placed around the viewport. Each
     * map cell becomes one pixel, with the image offset by −105 and −70.
     */
    private void drawMinimap(int kind)
    {
        byte savedFlag = observerFlag;
        observerFlag = 2;
        drawSprites(kind, -15, -10);
        int startX = (GameData.viewport.left + 4) - buildQueueLimit;
        int startY = (GameData.viewport.top + GameData.viewport.rows / 2) - buildQueueSlots;
        for (int row = 0; row < buildQueueSlots * 2; row++)
        {
            if (startY + row < 0 || startY + row >= GameData.viewport.mapHeight)
                continue;
            for (int col = 0; col < buildQueueLimit * 2; col++)
            {
                // only explored cells
                if (startX + col < 0 || startX + col >= GameData.viewport.mapWidth || ((GameData.engine.visibility[GameData.engine.playerSide][0][(startX + col) >> 5][startY + row] >> ((startX + col) & 31)) & 1) == 0)
                    continue;
                short cell = GameData.engine.unitGrid[startY + row][startX + col];
                // Cells 1–100 hold units, which are drawn only if plane 1 is set. The icon comes
                // from scriptData block 68 by unit type, plus 2126. Ids 51–100 add 4: (cell − 1) /
                // 50 × 4 gives 0 for 1–50 and 4 for 51–100.
                if (cell >= 1 && cell <= 100)
                {
                    if ((((GameData.engine.visibility[GameData.engine.playerSide][1][(startX + col) >> 5][startY + row] >> ((startX + col) & 31)) & 1) != 0 ? 1 : 0) == 0)
                        continue;
                    int icon = GameData.engine.scriptData[GameData.engine.scriptOffsets[68] + GameData.engine.unitData[cell + 2323]] + 2126;
                    drawSprites(icon + (cell - 1) / 50 * 4, 0 + col - 90 - 15, 0 + row - 60 - 10);
                    continue;
                }
                // A negative cell is a structure. It is drawn only on the cell that matches its
                // stored anchor and only when bit 1 of its flags is set, so a structure covering
                // many cells is drawn once.
                if (-cell < 1 || -cell > 100 || (GameData.engine.unitData[-cell + 6060] >> 1 & 1) == 0 || GameData.engine.unitData[-cell + 5252] != startX + col || GameData.engine.unitData[-cell + 5353] != startY + row)
                    continue;
                drawSprites(2126 + (-cell - 1) / 50 * 4, 0 + col - 90 - 15, 0 + row - 60 - 10);
            }

        }

        bombCount = GameData.engine.tickCount;
        observerFlag = savedFlag;
    }

    /**
     * In text mode, the scroll is clamped to the range 0 to max(contentHeight − visibleHeight, 0).
     * Example: 400 and 100 allow 0–300. With occupant 136, the selected slider is clamped to 0–50
     * instead.
     */
    private final void adjustScroll(int delta)
    {
        if (isRanged)
            GameData.textBox.scrollOffset = BattleSimulator.clamp(GameData.textBox.scrollOffset + delta, 0, Math.max(GameData.textBox.contentHeight - GameData.textBox.visibleHeight, 0));
        else
        if (occupant == 136)
            GameData.sliderValues[actionParam] = (byte)BattleSimulator.clamp(GameData.sliderValues[actionParam] + delta, 0, 50);
    }

    /**
     * Marks all 50 unit markers, every queue id and the whole 128 × 128 cell-mark grid as empty
     * with -1.
     */
    @Override
    final void reset()
    {
        for (int i = 0; i < 50; i++)
            GameData.markerX[i] = -1;

        for (int i = 0; i < GameData.queuedIds.length; i++)
            GameData.queuedIds[i] = -1;

        for (int i = 0; i < 128; i++)
        {
            for (int j = 0; j < 128; j++)
                GameData.cellMarks[i][j] = -1;

        }

    }

    /**
     * The phase counters are reset only when the phase actually changes, so calling this again
     * with the same phase keeps phaseTicks running. savedPhase always mirrors the current phase.
     */
    @Override
    final void setPhase(int phase)
    {
        if (GameData.currentPhase != phase)
        {
            GameData.phaseTicks = 0;
            GameData.phaseCounter = 0;
        }
        GameData.currentPhase = phase;
        GameData.savedPhase = phase;
    }

    /**
     * Expands a sprite group recursively. Entries run from animTable[0][index] to
     * animTable[1][index]. Each entry draws part animTable[2][i] at its offset in rows 3 and 4, as
     * a single sprite when frameTable[6][i] is 0 and as a nested group otherwise.
     */
    final void drawSprites(int index, int offsetX, int offsetY)
    {
        // Without extendedGraphics, groups numbered 2304 and up are not drawn.
        if (!GameData.engine.extendedGraphics && index >= 2304)
            return;
        // Group 2074 draws the caption with anchor 3 instead of sprites. The x is the first
        // entry's position, plus the offsets, plus 15 and dataE and half the sprite width. The y
        // uses 10, forestCount and half the height, then goes up by the font height. Example: a
        // width byte of 200 adds 100.
        if (index == 2074)
        {
            short frame = GameData.engine.animTable[0][index];
            short sprite = GameData.engine.animTable[2][frame];
            Graphics.fonts[0].drawString(GameData.engine.layers[observerFlag], Graphics.caption, (GameData.engine.animTable[3][frame] + offsetX + 15 + dataE + ((GameData.engine.frameTable[3][sprite] & 0xff) >> 1)) - 0, (GameData.engine.animTable[4][frame] + offsetY + 10 + forestCount + ((GameData.engine.frameTable[4][sprite] & 0xff) >> 1)) - Graphics.fonts[0].height, 3);
            return;
        }
        for (int i = GameData.engine.animTable[0][index]; i <= GameData.engine.animTable[1][index]; i++)
        {
            short part = GameData.engine.animTable[2][i];
            if (GameData.engine.frameTable[6][i] == 0)
                drawSprite(part, GameData.engine.animTable[3][i] + offsetX, GameData.engine.animTable[4][i] + offsetY);
            else
                drawSprites(part, GameData.engine.animTable[3][i] + offsetX, GameData.engine.animTable[4][i] + offsetY);
            // For groups 1854–1867, the first part's position plus 1 is kept in replayIndex and
            // replayLength.
            if (i == GameData.engine.animTable[0][index] && index >= 1854 && index <= 1867)
            {
                replayIndex = GameData.engine.animTable[3][i] + offsetX + 1;
                replayLength = GameData.engine.animTable[4][i] + offsetY + 1;
            }
        }

    }
}
