/*
 * Draws and lays out screen panels chosen by the inherited actionId. paintItem, handleEvent,
 * handleItem and paintRow each take an item number, a phase and a screen position, and switch on
 * the item to draw sprites or text, place units, or fill GameState.touchZones. Layout spans
 * several calls: one item records a corner in gunX and oilX, and a later item turns its own
 * position into a size in scrollSpeed and smokeTimerA, so that call order must hold. One-shot work
 * such as loading an image, wrapping text or sizing a list runs only while actionChanged or
 * layoutPending is set, and several of the finishing steps clear that flag. paintSprites walks the
 * linked list of units in one map cell, and updateChecksum folds the login length into
 * config.checkByte.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.Sprite;

public final class BattleMapView extends BattleController {

    int viewX;
    /**
     * Text-input label selector: handleEvent sets it to 4 for action 122 and to 5 for actions 9
     * and 10 when factoryCount is 0 or 1, and resets values of 5 or more to 0 otherwise. Case 2 of
     * handleEvent draws string id viewY + 304 only while it is below 5.
     */
    int viewY;
    
    private void paintItem(int item, int phase, int spriteId, int x, int y) {
        // Index into the per-entry offset tables, where entries entryIndex and entryIndex + 1
        // bound one slice. For example, actionParam 45 with gameTimerA 2 gives 45 - 40 = 5.
        int entryIndex = this.actionParam - this.gameTimerA * 20;
        switch(item) {
        // Items 0 and 1 draw their sprite in phase 0. In any later phase they place a unit using
        // soft-key icon 10 or 11, but only when that icon slot is not negative.
        case 0:
            if(phase == 0) {
                this.drawSprites(spriteId, x, y);
            } else if(GameState.softKeyIcons[10] >= 0) {
                this.placeUnit(spriteId, x, y, GameState.softKeyIcons[10], -1);
            }
            break;
        case 1:
            if(phase == 0) {
                this.drawSprites(spriteId, x, y);
            } else if(GameState.softKeyIcons[11] >= 0) {
                this.placeUnit(spriteId, x, y, GameState.softKeyIcons[11], -1);
            }
            break;
        case 2:
            if(phase == 0) {
                // Phase 0 stores the text box corner. The later phase subtracts it from its own
                // position to get the box size, so phase 0 must run first or the size comes from a
                // stale corner.
                this.gunX = x;
                this.oilX = y;
            } else {
                this.scrollSpeed = x - this.gunX;
                this.smokeTimerA = y - this.oilX;
                // The hint text for this entry is the byte range from hintTextOffsets[entryIndex]
                // whose length is the gap to the next offset.
                TextRenderer.setText(TextRenderer.decodeString(GameState.hintTextData, GameState.hintTextOffsets[entryIndex], GameState.hintTextOffsets[entryIndex + 1] - GameState.hintTextOffsets[entryIndex]), 1);
                GameState.text.wrapTextAt(this.gunX, this.oilX, this.scrollSpeed, this.smokeTimerA, 1, 213, 1);
                GameState.text.drawLineTexts(GameState.config.graphics[this.observerFlag]);
            }
            break;
        case 3:
            if(phase == 0) {
                try {
                    // The picture is rebuilt only while actionChanged is set; otherwise the
                    // playerThree sprite from an earlier call is drawn again.
                    if(this.actionChanged) {
                        // A non-empty slice of tableH is decoded in place. An empty slice falls
                        // back to a file under "/b/" named by the picture number padded to three
                        // digits, so 7 gives "/b/007", 42 gives "/b/042" and 150 gives "/b/150".
                        if(GameState.tableI[entryIndex + 1] - GameState.tableI[entryIndex] > 0) {
                            this.playerThree = Sprite.fromBytes(GameState.tableH, GameState.tableI[entryIndex], GameState.tableI[entryIndex + 1] - GameState.tableI[entryIndex]);
                        } else {
                            this.playerThree = Sprite.fromFile("/b/" + (GameState.pictureNumbers[entryIndex] >= 100?"":GameState.pictureNumbers[entryIndex] >= 10?"0":"00") + GameState.pictureNumbers[entryIndex]);
                        }
                    }
                    // The whole image is drawn with its corner offset by 15 and 10 from the given
                    // position.
                    this.tryRenderFrame(GameState.config.graphics[this.observerFlag], this.playerThree, 0, 0, this.playerThree.getWidth() / 1, this.playerThree.getHeight() / 1, x + 15, y + 10, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(this.actionId == 65 && GameState.levelThresholds[GameState.config.rankIndex] >= GameState.config.points && GameState.indexAc == this.actionParam) {
                this.drawSprites(spriteId, x, y);
            } else if(this.actionId == 53 && GameState.resources[0] < GameState.itemCosts[entryIndex]) {
                this.drawSprites(spriteId - 1, x, y);
            }
            break;
        case 4:
            // The stat value is cast to int before it is turned into text.
            TextRenderer.drawString(x, y, 1, "" + (int) GameState.primaryStats[entryIndex], -1);
            break;
        case 5:
            if(this.actionId == 65 && (GameState.levelThresholds[GameState.config.rankIndex] >= GameState.config.points || GameState.indexAa >= 0) && GameState.indexAc == this.actionParam) {
                if(phase == 0) {
                    this.drawSprites(spriteId, x, y);
                } else {
                    // Fills a 0..34 gauge from point progress, measured from indexAd up to the
                    // rank threshold. For example, indexAd 100, threshold 200 and points 150 give
                    // 50 * 34 / 100 = 17, so replayTick is 17. When indexAa is not negative the
                    // gauge is full at 34.
                    this.replayTick = 34 - (GameState.indexAa >= 0?0:(GameState.config.points - GameState.indexAd) * 34 / (GameState.levelThresholds[GameState.config.rankIndex] - GameState.indexAd));
                    this.drawSprite(spriteId, x, y);
                }
            }
            break;
        case 6:
            if(phase == 0) {
                this.gunX = x;
                this.oilX = y;
            } else {
                this.scrollSpeed = x - this.gunX;
                this.smokeTimerA = y - this.oilX;
                // Same box layout as item 2, but the text comes from packetBuffer and can scroll.
                // A new action resets the scroll position playerCountA to 0 and clears
                // actionChanged, and the current scroll position is applied before drawing.
                TextRenderer.setText(TextRenderer.decodeString(GameState.packetBuffer, GameState.packetOffsets[entryIndex], GameState.packetOffsets[entryIndex + 1] - GameState.packetOffsets[entryIndex]), 1);
                GameState.text.wrapTextAt(this.gunX, this.oilX, this.scrollSpeed, this.smokeTimerA, 1, 213, 1);
                if(this.actionChanged) {
                    this.playerCountA = 0;
                    this.actionChanged = false;
                }

                GameState.text.scrollOffset = this.playerCountA;
                GameState.text.drawLineTexts(GameState.config.graphics[this.observerFlag]);
            }
            break;
        case 7:
            TextRenderer.drawString(x, y, 1, "" + (int) GameState.secondaryStats[entryIndex], -1);
            break;
        case 8:
            // Items 8 and 9 are arrow markers: item 8 is shown only while the wrapped text is not
            // at its end, and item 9 only while it is not at its start. Each uses its own soft-key
            // icon slot, 13 or 12.
            if(!GameState.text.atEnd) {
                if(phase == 0) {
                    this.drawSprites(spriteId, x, y);
                } else if(GameState.softKeyIcons[13] >= 0) {
                    this.placeUnit(spriteId, x, y, GameState.softKeyIcons[13], -1);
                }
            }
            break;
        case 9:
            if(!GameState.text.atStart) {
                if(phase == 0) {
                    this.drawSprites(spriteId, x, y);
                } else if(GameState.softKeyIcons[12] >= 0) {
                    this.placeUnit(spriteId, x, y, GameState.softKeyIcons[12], -1);
                }
            }
            break;
        case 10:
            // The addition runs before the string concatenation, so actionParam 2 with checksum 5
            // prints "3/5".
            TextRenderer.drawString(x, y, 1, this.actionParam + 1 + "/" + this.checksum, -1);
            break;
        case 15: {
            int zone;
            // Phases map to touch zones: 0 to 4, 1 to 6, 2 to 8, 3 to 2, and any other phase to 5.
            // Rows 0 and 1 take the position, and rows 2 and 3 take this sprite's entries from
            // softKeyLayout rows 3 and 4.
            if(phase == 0) {
                zone = 4;
            } else if(phase == 1) {
                zone = 6;
            } else if(phase == 2) {
                zone = 8;
            } else if(phase == 3) {
                zone = 2;
            } else {
                zone = 5;
            }
            GameState.touchZones[0][zone] = x;
            GameState.touchZones[1][zone] = y;
            GameState.touchZones[2][zone] = GameState.config.softKeyLayout[3][spriteId];
            GameState.touchZones[3][zone] = GameState.config.softKeyLayout[4][spriteId];
            break;
        }
        }
    }

    private void handleEvent(int item, int phase, int spriteId, int x, int y) {
        switch(item) {
        case 0:
            // On a new action, choose the character buffer and cursor state for text entry. This
            // runs once, before the draw items below use bufferAw and indexAx.
            if(this.actionChanged) {
                // Actions 116 and 121 start with an empty edit length.
                if(this.actionId == 116 || this.actionId == 121) {
                    GameState.indexAp = 0;
                }

                if(this.actionId == 122) {
                    // For action 122 an empty saved value is first seeded with two fixed
                    // characters. The saved characters are then copied into editChars, and the
                    // edit length matches the saved length.
                    if(GameState.indexAr == 0) {
                        GameState.savedChars[0] = 43;
                        GameState.savedChars[1] = 55;
                        GameState.indexAr = 2;
                    }

                    GameState.indexAp = GameState.indexAr;

                    for(int i = 0; i < GameState.indexAr; ++i) {
                        GameState.editChars[i] = GameState.savedChars[i];
                    }

                    this.viewY = 4;
                } else if(this.actionId != 9 && this.actionId != 10 || this.factoryCount != 0 && this.factoryCount != 1) {
                    if(this.viewY >= 5) {
                        this.viewY = 0;
                    }
                } else {
                    this.viewY = 5;
                }

                // Actions 9, 10 and 58 edit their own field buffers with their own lengths; every
                // other action edits editChars with length indexAp.
                GameState.bufferAw = this.actionId == 9?GameState.firstFieldChars:(this.actionId == 10?GameState.secondFieldChars:(this.actionId == 58?GameState.thirdFieldChars:GameState.editChars));
                GameState.indexAx = this.actionId == 9?GameState.levelAg:(this.actionId == 10?GameState.indexAk:(this.actionId == 58?GameState.indexAv:GameState.indexAp));
                // Each new action starts with indexAz at 0, indexAy equal to the length and no
                // horizontal shift.
                GameState.indexAz = 0;
                GameState.indexAy = GameState.indexAx;
                this.serverSlot = 0;
            }

            // After more than 1000 ms since lastKeyTime, the pending key is cleared: keyByteA
            // becomes -1 and lastKeyTime becomes 0.
            if(GameState.config.currentTime - GameState.lastKeyTime > 1000L) {
                GameState.lastKeyTime = 0L;
                GameState.keyByteA = -1;
            }
            break;
        case 1:
            // The input text is drawn shifted left by serverSlot from reconnectCount, with
            // heartbeatCount as its y. Both values are set by item 5, so that item must run before
            // this one.
            this.prepareTextInput();
            GameState.text.drawEntries(GameState.config.graphics[this.observerFlag]);
            this.drawCell2(GameState.config.graphics[this.observerFlag], this.reconnectCount + 15, 0, this.pingValue, 3000);
            GameState.text.setInputText(this.reconnectCount - this.serverSlot, this.heartbeatCount, 0, GameState.bufferAw, 0, GameState.indexAx, -1);
            GameState.text.drawEntries(GameState.config.graphics[this.observerFlag]);
            this.drawCell2(GameState.config.graphics[this.observerFlag], 0, 0, 3000, 3000);
            // blinking cursor, kept visible while a key is held
            if(this.canEdit && ((GameState.config.currentTime / 500L & 1L) == 0L || GameState.keyByteA >= 0)) {
                // With 500 ms steps, a time of 1200 gives step 2, which is even, so the cursor is
                // shown; 1700 gives step 3, so it is hidden unless keyByteA is not negative. The
                // cursor x also subtracts serverSlot to stay aligned with the shifted text.
                this.drawSprite(spriteId, this.clientSlot + x - this.serverSlot, y);
            }
            break;
        case 2:
            if(this.viewY < 5 && this.canEdit) {
                // For example, viewY 4 draws string id 308.
                TextRenderer.drawStringId(x, y, 0, this.viewY + 304);
            }
            break;
        case 3:
            if(this.actionChanged) {
                // Items 3 and 4 lay out the wrapped text only on a new action: item 3 records the
                // corner, and item 4 computes the size, wraps once and clears actionChanged. Item
                // 4 redraws the lines on every call.
                this.gunX = x;
                this.oilX = y;
            }
            break;
        case 4:
            if(this.actionChanged) {
                this.scrollSpeed = x - this.gunX;
                this.smokeTimerA = y - this.oilX;
                GameState.text.wrapTextAt(this.gunX, this.oilX, this.scrollSpeed, this.smokeTimerA, 1, this.getIconIndex(), 3);
                this.actionChanged = false;
            }

            GameState.text.drawLineTexts(GameState.config.graphics[this.observerFlag]);
            break;
        case 5:
            if(phase == 0) {
                // Phase 0 stores the field's left x, and the later phase stores its span. For
                // example, 20 then 140 gives pingValue 120. The y of whichever phase runs last
                // becomes heartbeatCount.
                this.reconnectCount = x;
            } else {
                this.pingValue = x - this.reconnectCount;
            }

            this.heartbeatCount = y;
            break;
        case 15:
            // The input screen uses touch zone 1 for any phase, with the row 2 value masked to
            // 0..255.
            GameState.touchZones[0][1] = x;
            GameState.touchZones[1][1] = y;
            GameState.touchZones[2][1] = GameState.config.softKeyLayout[3][spriteId] & 255;
            GameState.touchZones[3][1] = GameState.config.softKeyLayout[4][spriteId];
        }

    }

    private void showPage(int page, int stage) {
        GameState.messages.currentPage = page;
        // A negative stage only switches the page; a stage of 0 or more also resets stageIndex,
        // lastMode, attackRange and fuelLevel.
        if(stage >= 0) {
            this.stageIndex = stage;
            this.lastMode = stage;
            this.attackRange = 0;
            this.fuelLevel = 0;
        }

        this.requestPing();
        GameState.messages.refresh();
    }

    private void handleItem(int item, int phase, int spriteId, int x, int y) {
        int labelId;
        // Picks the title string id. A negative action while paused reads extraIcons at 5656 -
        // mapWidth and adds 226.
        if(this.actionId < 0 && this.isPaused) {
            labelId = GameState.config.extraIcons[-this.mapWidth + 5656] + 226;
        } else if(this.actionId != 90 && this.captureCount >= 19) {
            if(GameState.config.mode == 0) {
                labelId = GameState.config.data[GameState.config.sectionOffsets[96] + this.actionId];
            } else if(this.captureCount < 150) {
                labelId = this.captureCount + 226 - 130;
            } else if(this.captureCount < 164) {
                labelId = this.captureCount + 212 - 150;
            } else {
                labelId = -1;
            }
        } else {
            // Otherwise the title comes from section 96 as an unsigned byte, so a stored -1
            // becomes 255 here.
            labelId = (GameState.config.data[GameState.config.sectionOffsets[96] + this.actionId] & 255) + 0;
        }

        // These eight actions show hostName instead of a string id, so without a non-empty
        // hostName they get no title.
        if((this.actionId == 15 || this.actionId == 87 || this.actionId == 31 || this.actionId == 42 || this.actionId == 92 || this.actionId == 54 || this.actionId == 2 || this.actionId == 89) && (GameState.hostName == null || GameState.hostName.equals(""))) {
            labelId = -1;
        }

        // Only -1 is kept as the no-title marker. Any other negative byte is wrapped to 0..255, so
        // -5 becomes 251 and then counts as a title.
        if(labelId != -1) {
            labelId &= 255;
        }

        // Action 125 shows a title only when statusText is set. Action 35 with hoverTimer 4 always
        // shows one, built from menu string 8 with "[H]" replaced by hourCount.
        this.showValue = this.actionId == 125 ? GameState.statusText != null : labelId >= 0;
        if(this.actionId == 35 && this.hoverTimer == 4) {
            this.showValue = true;
        }

        switch(item) {
        case 0:
            if(this.showValue) {
                switch(phase) {
                case 0:
                    if(this.actionId == 35 && this.hoverTimer == 4) {
                        TextRenderer.drawString(x, y, 1, TextUtil.replace(TextRenderer.getMenuString(8), "[H]", "" + TextUtil.hourCount), -1);
                    } else if(this.actionId == 125) {
                        TextRenderer.drawString(x, y, 1, GameState.statusText, -1);
                    } else if(this.actionId != 15 && this.actionId != 87 && this.actionId != 31 && this.actionId != 42 && this.actionId != 92 && this.actionId != 54 && this.actionId != 2 && this.actionId != 89) {
                        TextRenderer.drawStringId(x, y, 1, labelId);
                    } else {
                        TextRenderer.drawString(x, y, 1, GameState.hostName, -1);
                    }
                    break;
                case 1:
                    this.drawSprites(spriteId, x, y);
                }
            }
            break;
        case 1:
            // The text box corner comes from the phase 1 position when a title is shown and from
            // phase 0 otherwise. It is recorded only while layoutPending is set.
            if(this.showValue && phase == 1 || !this.showValue && phase == 0) {
                if(this.layoutPending) {
                    this.gunX = x;
                    this.oilX = y;
                }
            }
            break;
        case 2:
            if(this.layoutPending) {
                this.scrollSpeed = x - this.gunX;
                this.smokeTimerA = y - this.oilX;
                // Action 125 uses the prepared statusLines; until they exist it only asks for a
                // repaint, and layoutPending is still cleared below.
                if(this.actionId == 125) {
                    if(GameState.statusLines != null) {
                        GameState.text.pushEntry(this.gunX, this.oilX, this.scrollSpeed, this.smokeTimerA, GameState.statusLines, 3);
                    } else {
                        TextRenderer.requestRepaint(true);
                    }
                } else {
                    // Action 90 wraps with arguments 2 and 0. Other actions use 1, plus 3 when
                    // captureCount is 19 to 81 outside actions 50 to 52, or exactly 213, and 1
                    // otherwise. For example, captureCount 40 under action 7 gives 3 and
                    // captureCount 90 gives 1.
                    GameState.text.wrapTextAt(this.gunX, this.oilX, this.scrollSpeed, this.smokeTimerA, this.actionId == 90?2:1, this.captureCount, this.actionId == 90?0:(this.captureCount >= 19 && this.captureCount < 82 && this.actionId != 50 && this.actionId != 51 && this.actionId != 52 || this.captureCount == 213?3:1));
                }

                // Clearing the flag makes the wrap run once; later calls only redraw the stored
                // lines.
                this.layoutPending = false;
            }

            GameState.text.drawLineTexts(GameState.config.graphics[this.observerFlag]);
            break;
        case 3:
            if(!GameState.text.atEnd) {
                if(phase == 0) {
                    this.drawSprite(spriteId, x, y);
                } else if(GameState.softKeyIcons[13] >= 0) {
                    this.placeUnit(spriteId, x, y, GameState.softKeyIcons[13], -1);
                }
            }
            break;
        case 4:
            if(!GameState.text.atStart) {
                if(phase == 0) {
                    this.drawSprite(spriteId, x, y);
                } else if(GameState.softKeyIcons[12] >= 0) {
                    this.placeUnit(spriteId, x, y, GameState.softKeyIcons[12], -1);
                }
            }
            break;
        case 5:
            if(this.actionId == 50 || this.actionId == 51 || this.actionId == 52) {
                // In image mode, "/r/e0" followed by resourceIndex + 1 is loaded once per new
                // action, so index 2 loads "/r/e03". A failed load is ignored and leaves flagImage
                // unchanged. Without image mode, a sprite is drawn at resourceIndex past spriteId.
                if(Options.imageMode) {
                    if(this.actionChanged) {
                        try {
                            this.flagImage = Sprite.fromFile("/r/e0" + (this.resourceIndex + 1));
                        } catch (Exception e) {}

                        this.actionChanged = false;
                    }

                    this.tryRenderFrame(GameState.config.graphics[this.observerFlag], this.flagImage, 0, 0, this.flagImage.getWidth(), this.flagImage.getHeight(), x + 15, y + 10, 0);
                } else {
                    this.drawSprites(this.resourceIndex + spriteId, x, y);
                }
            }
            break;
        case 15:
            // Only phases 0 and 1 register touch zones here, as zones 8 and 2.
            if(phase < 2) {
                int zone;
                if(phase == 0) {
                    zone = 8;
                } else {
                    zone = 2;
                }

                GameState.touchZones[0][zone] = x;
                GameState.touchZones[1][zone] = y;
                GameState.touchZones[2][zone] = GameState.config.softKeyLayout[3][spriteId];
                GameState.touchZones[3][zone] = GameState.config.softKeyLayout[4][spriteId];
            }
        }

    }

    static void updateChecksum() {
        // The shifting loop leaves bit 0 as the OR of the original bits 0 to 5. For example, 6
        // gives 3, then 1, then stays 1, while 64 shifts down to 2 and ends with bit 0 clear. That
        // bit is XORed with the config byte at offset 37 of section 0.
        int folded = GameState.config.checkByte ^ GameState.config.account.login.length();

        for(int step = 0; step < 5; ++step) {
            folded = folded >> 1 | folded & 1;
        }

        GameState.config.checkByte = (byte)((folded & 1) ^ GameState.config.data[GameState.config.sectionOffsets[0] + 37]);
    }

    // Draws every unit linked into the given map cell.
    private void paintSprites(int column, int row) {
        // cellHeads is indexed one past the column and row, so index -1 is a valid cell. A
        // negative unit index ends the cell's list.
        short unit = GameState.server.cellHeads[row + 1][column + 1];

        while(unit >= 0) {
            // Cells are 30 by 20 pixels. For example, column 4 with offsetX 3 gives 120 + 3 + 15 -
            // 90 = 48.
            int drawX = column * 30 + GameState.server.offsetX[unit] + 15 - 90;
            // The unit is lifted by arcHeight scaled by (duration + 1 - timer) / (duration + 1).
            // For example, arcHeight 12, duration 5 and timer 2 lift it 12 * 4 / 6 = 8, and the
            // constants add a net -60.
            int drawY = row * 20 + GameState.server.offsetY[unit] - GameState.server.arcHeight[unit] * (GameState.server.duration[unit] + 1 - GameState.server.timer[unit]) / (GameState.server.duration[unit] + 1) + 10 - 60 - 10;

            // The unit type's category from section 59 picks the drawing. Categories 0 and 1 use
            // 32 frames per group from base 1277 or 1341. Category 2 uses 16 body frames from 1405
            // plus a path trail. Category 3 goes through placeUnit.
            switch(GameState.config.data[GameState.config.sectionOffsets[59] + GameState.server.type[unit]]) {
            case 0:
                this.drawSprites(GameState.config.data[GameState.config.sectionOffsets[60] + GameState.server.type[unit]] * 32 + 1277 + GameState.server.frame[unit], drawX, drawY);
                break;
            case 1:
                this.drawSprites(GameState.config.data[GameState.config.sectionOffsets[60] + GameState.server.type[unit]] * 32 + 1341 + GameState.server.frame[unit], drawX, drawY);
                break;
            case 2: {
                if((1 << GameState.server.type[unit] & 0) != 0) {
                    drawY -= GameState.config.data[GameState.config.sectionOffsets[61] + 15 - GameState.server.duration[unit] + GameState.server.timer[unit] * 2] - GameState.config.data[GameState.config.sectionOffsets[61] + 15 - GameState.server.duration[unit]];
                }

                // When the first segment's y component is not negative, the body is drawn before
                // the trail so the trail covers it; otherwise it is drawn after the trail.
                if(GameState.server.pathSegments[1][0][unit] >= 0) {
                    this.drawSprites(GameState.config.data[GameState.config.sectionOffsets[60] + GameState.server.type[unit]] * 16 + 1405 + GameState.server.frame[unit], drawX, drawY);
                }

                // sample points along the path segments
                int pointCount = 0;
                int pathY = drawY;
                int pathX = drawX;
                // Points fall every 2/7 of a segment, and step -= 7 carries the remainder into the
                // next segment. Segment 0 gets 2/7, 4/7 and 6/7; step 8 becomes 1, so segment 1
                // gets 1/7, 3/7 and 5/7; step 7 becomes 0, and segment 2 adds one point before the
                // 7-point cap. The loop stops at the first all-zero segment or after 4 segments.
                int step = 2;

                int segment;
                for(segment = 0; segment < 4 && (GameState.server.pathSegments[0][segment][unit] != 0 || GameState.server.pathSegments[1][segment][unit] != 0); ++segment) {
                    while(step < 7 && pointCount < 7) {
                        // Each point is the running segment start plus a truncated fraction of the
                        // segment, stored as a short.
                        GameState.pathPoints[0][pointCount] = (short)(GameState.server.pathSegments[0][segment][unit] * step / 7 + pathX);
                        GameState.pathPoints[1][pointCount] = (short)(GameState.server.pathSegments[1][segment][unit] * step / 7 + pathY);
                        step += 2;
                        ++pointCount;
                    }

                    step -= 7;
                    pathX += GameState.server.pathSegments[0][segment][unit];
                    pathY += GameState.server.pathSegments[1][segment][unit];
                }

                int point;
                // The trail runs forward from point 0 or backward from the last point, by the same
                // sign test as the body. Each point keeps its own index in the sprite id, so only
                // the overlap order changes.
                if(GameState.server.pathSegments[1][0][unit] >= 0) {
                    point = 0;
                } else {
                    point = pointCount - 1;
                }

                while(GameState.server.pathSegments[1][0][unit] >= 0 && point < pointCount || GameState.server.pathSegments[1][0][unit] < 0 && point >= 0) {
                    this.drawSprites(GameState.config.data[GameState.config.sectionOffsets[60] + GameState.server.type[unit]] * 7 + 1440 + point, GameState.pathPoints[0][point], GameState.pathPoints[1][point]);
                    point += GameState.server.pathSegments[1][0][unit] >= 0?1:-1;
                }

                if(GameState.server.pathSegments[1][0][unit] < 0) {
                    this.drawSprites(GameState.config.data[GameState.config.sectionOffsets[60] + GameState.server.type[unit]] * 16 + 1405 + GameState.server.frame[unit], drawX, drawY);
                }
                break;
            }
            case 3:
                // Category 3 positions the unit in raw map coordinates, without the 90 and 60
                // offsets, and passes timer - 1 and the unit index.
                this.placeUnit(59, GameState.server.offsetX[unit] + column * 30, GameState.server.offsetY[unit] + row * 20, GameState.server.timer[unit] - 1, unit);
            }

            // Moves along the cell list; the loop ends at a negative link.
            unit = GameState.server.nextInCell[unit];
        }

    }

    private void paintRow(int item, int phase, int spriteId, int x, int y) {
        switch(item) {
        case 0: {
            // A section 96 byte of -1 means no title, and this item draws nothing. Action 55 uses
            // string 298 followed by indexS instead of the table string.
            byte labelId = GameState.config.data[GameState.config.sectionOffsets[96] + this.actionId];
            if(labelId == -1) {
                break;
            }
            switch(phase) {
            case 0:
                if(this.actionId != 55) {
                    TextRenderer.drawStringId(x, y, 1, (labelId & 255) + 0);
                } else {
                    TextRenderer.drawString(x, y, 1, TextRenderer.strings[0][298] + " " + GameState.indexS, -1);
                }
                break;
            case 1:
                this.drawSprites(spriteId, x, y);
            }
            break;
        }
        case 1:
            // Only the list's top y is recorded, from phase 1 when a title exists and from phase 0
            // otherwise, and only on a new action.
            if(this.actionChanged && (GameState.config.data[GameState.config.sectionOffsets[96] + this.actionId] != -1 && phase == 1 || GameState.config.data[GameState.config.sectionOffsets[96] + this.actionId] == -1 && phase == 0)) {
                this.oilX = y;
            }
            break;
        case 2:
            // On a new action, the list length is chosen by action id. Action 123 keeps the
            // previous maxTiles. The default case takes the option range between the section 95
            // bytes at actionId and actionId + 1.
            if(this.actionChanged) {
                this.smokeTimerA = y - this.oilX;
                int lockedCount = 0;
                if(this.actionId == 88) {
                    this.maxTiles = this.slotIndex;
                } else if(this.actionId == 26) {
                    this.maxTiles = GameState.config.sectionOffsets[92] - GameState.config.sectionOffsets[91];
                } else if(this.actionId == 27) {
                    this.maxTiles = GameState.config.sectionOffsets[94] - GameState.config.sectionOffsets[93];
                } else if(this.actionId == 34) {
                    this.maxTiles = 0;
                } else if(this.actionId == 55) {
                    this.maxTiles = GameState.bonusAmounts.length;
                } else if(this.actionId != 123) {
                    if(this.actionId == 95) {
                        this.maxTiles = GameState.listEntries.length;
                    } else {
                        this.maxTiles = (GameState.config.data[GameState.config.sectionOffsets[95] + this.actionId + 1] & 255) - (GameState.config.data[GameState.config.sectionOffsets[95] + this.actionId] & 255);
                        int option = GameState.config.data[GameState.config.sectionOffsets[95] + this.actionId] & 255;
                        lockedCount = 0;

                        // entries whose unlock bit is clear are not listed
                        for(; option < (GameState.config.data[GameState.config.sectionOffsets[95] + this.actionId + 1] & 255); ++option) {
                            // Each option's section 94 byte is a bit number in unlockedBits, split
                            // into word n >> 5 and bit n & 31. For example, 37 checks bit 5 of
                            // word 1. Options whose bit is clear are counted and left out of the
                            // visible total.
                            if((GameState.unlockedBits[(GameState.config.data[GameState.config.sectionOffsets[94] + option] & 255) >> 5] >> (GameState.config.data[GameState.config.sectionOffsets[94] + option] & 31) & 1) == 0) {
                                ++lockedCount;
                            }
                        }
                    }
                }

                // difficultyLevel serves as the row pitch. If the visible rows need more than the
                // box height, the list starts 2 below the top and shows as many rows as fit.
                // Otherwise it is centred. For example, pitch 20, 4 rows and height 100 give 75,
                // so it starts 12 + 2 below the top; 8 rows give 155, so only 5 rows show.
                this.chatCount = (this.maxTiles - lockedCount) * this.difficultyLevel - 5;
                if(this.chatCount > this.smokeTimerA) {
                    this.chatCount = this.oilX + 2;
                    this.lobbyCount = this.smokeTimerA / this.difficultyLevel;
                } else {
                    this.chatCount = this.oilX + (this.smokeTimerA - this.chatCount) / 2 + 2;
                    this.lobbyCount = this.maxTiles - lockedCount;
                }

                // Keeps the selection inside the window. The last visible entry is found by
                // stepping lobbyCount - 1 valid tiles from the window start. A selection above the
                // window becomes the new start, and one below it becomes the new end by stepping
                // back. A selection of 0 or out of range resets to the first valid tile.
                if(this.actionParam < this.maxTiles && this.actionParam > 0) {
                    int lastVisible = this.actionSubparam;

                    for(int step = 0; step < this.lobbyCount - 1; ++step) {
                        lastVisible = this.nextValidTile(lastVisible, 1);
                    }

                    if(this.actionParam < this.actionSubparam) {
                        this.actionSubparam = this.actionParam;
                    } else if(this.actionParam > lastVisible) {
                        this.actionSubparam = this.actionParam;

                        for(int step = 0; step < this.lobbyCount - 1; ++step) {
                            this.actionSubparam = this.nextValidTile(this.actionSubparam, -1);
                        }
                    }
                } else {
                    this.actionParam = this.nextValidTile(-1, 1);
                }

                if(this.actionSubparam <= 0) {
                    this.actionSubparam = this.nextValidTile(-1, 1);
                }

                // Action 55 places touch zones 4 and 6 over the first list row, one pitch tall.
                if(this.actionId == 55) {
                    GameState.touchZones[1][4] = this.chatCount - 4;
                    GameState.touchZones[1][6] = this.chatCount - 4;
                    GameState.touchZones[3][4] = this.difficultyLevel;
                    GameState.touchZones[3][6] = this.difficultyLevel;
                }

                this.actionChanged = false;
            }

            this.sideLabel = null;
            this.sideScore = -1;
            int entry = this.actionSubparam;

            for(int row = 0; row < this.lobbyCount; ++row) {
                // Each row's y is the list start plus row times pitch. The selected row and its
                // neighbour in the tapPending direction are raised by tapPending. For example,
                // start 50, pitch 20 and row 2 give 90, or 84 with tapPending 6.
                this.sideCount = this.chatCount + this.difficultyLevel * row - 0 - (this.tapPending != 0 && (this.actionParam == this.actionSubparam + row || this.actionParam + this.tapPending == this.actionSubparam + row)?this.tapPending:0);
                if(this.actionId == 88) {
                    // Action 88 decodes a name slice. Action 26 shows two section values joined by
                    // " - ". Action 27 shows a number with menu string 0 when the byte is below
                    // 127, or menu string 1 otherwise.
                    this.sideLabel = TextRenderer.decodeString(GameState.nameTextData, GameState.nameTextOffsets[this.actionSubparam + row], GameState.nameTextOffsets[this.actionSubparam + row + 1] - GameState.nameTextOffsets[this.actionSubparam + row]);
                } else if(this.actionId == 26) {
                    this.sideLabel = (int) GameState.config.data[GameState.config.sectionOffsets[91] + row + this.actionSubparam] + " - " + (int) GameState.config.data[GameState.config.sectionOffsets[92] + row + this.actionSubparam];
                } else if(this.actionId == 27) {
                    this.sideLabel = "" + (GameState.config.data[GameState.config.sectionOffsets[93] + row + this.actionSubparam] < 127?(int) GameState.config.data[GameState.config.sectionOffsets[93] + row + this.actionSubparam] + " " + TextRenderer.getMenuString(0):TextRenderer.getMenuString(1));
                } else if(this.actionId == 55) {
                    // Action 55 compares against the entry counter for the raised row and shows
                    // string 299 onward with the resource plus its bonus.
                    this.sideCount = this.chatCount + this.difficultyLevel * row - 0 - (this.tapPending != 0 && (this.actionParam == entry || this.nextValidTile(this.actionParam, this.tapPending) == entry)?this.tapPending:0);
                    this.sideLabel = TextRenderer.getString(row + 299 + this.actionSubparam) + " " + (GameState.resources[row + 1 + this.actionSubparam] + GameState.bonusAmounts[this.actionSubparam + row]);
                } else if(this.actionId != 34 && this.actionId != 123) {
                    if(this.actionId == 95) {
                        // Action 95 draws its string id directly, using the first option's id plus
                        // the entry, wrapped to 0..255. It leaves sideLabel and sideScore unset,
                        // as do actions 34 and 123.
                        TextRenderer.drawStringId(120, this.chatCount + this.difficultyLevel * row - 0 - (this.tapPending != 0 && (this.actionParam == entry || this.nextValidTile(this.actionParam, this.tapPending) == entry)?this.tapPending:0), 1, (GameState.config.data[GameState.config.sectionOffsets[94] + (GameState.config.data[GameState.config.sectionOffsets[95] + this.actionId] & 255)] + entry & 255) + 0);
                    } else {
                        // skip entries that are still locked
                        while((GameState.unlockedBits[(GameState.config.data[GameState.config.sectionOffsets[94] + (GameState.config.data[GameState.config.sectionOffsets[95] + this.actionId] & 255) + entry] & 255) >> 5] >> (GameState.config.data[GameState.config.sectionOffsets[94] + (GameState.config.data[GameState.config.sectionOffsets[95] + this.actionId] & 255) + entry] & 31) & 1) == 0) {
                            ++entry;
                        }

                        // entry skips locked options while row does not, so screen rows stay
                        // contiguous while entry indexes the full option list.
                        this.sideCount = this.chatCount + this.difficultyLevel * row - 0 - (this.tapPending != 0 && (this.actionParam == entry || this.nextValidTile(this.actionParam, this.tapPending) == entry)?this.tapPending:0);
                        // For action 21 the string id is offset by state: entry 0 adds 1 when
                        // sound is enabled, entry 3 adds cycleCount and entry 4 adds cellCounter.
                        this.sideScore = (GameState.config.data[GameState.config.sectionOffsets[94] + (GameState.config.data[GameState.config.sectionOffsets[95] + this.actionId] & 255) + entry] & 255) + 0 + (this.actionId == 21?(entry == 0?(Settings.soundEnabled?1:0):(entry == 3?this.cycleCount:(entry == 4?this.cellCounter:0))):0);
                        // Entries 1 and 2 of action 21 show their string followed by the current
                        // option value. sideScore is reset so the id path below is skipped.
                        if(this.actionId == 21 && (entry == 1 || entry == 2)) {
                            this.sideLabel = TextRenderer.strings[0][this.sideScore];
                            this.sideLabel += " " + (entry == 1?(int) GameState.firstOptionValues[this.firstOptionIndex]:(int) GameState.secondOptionValues[this.secondOptionIndex]);
                            this.sideScore = -1;
                        }
                    }
                }

                // Rows are drawn at x 120. The selected row's text width is kept in sideIndex for
                // the marker below.
                if(this.sideLabel != null) {
                    TextRenderer.drawString(120, this.sideCount, 1, this.sideLabel, -1);
                    if(entry == this.actionParam) {
                        this.sideIndex = TextRenderer.fonts[0].stringWidth(this.sideLabel);
                    }

                    this.sideLabel = null;
                } else if(this.sideScore > -1) {
                    TextRenderer.drawStringId(120, this.sideCount, 1, this.sideScore);
                    if(entry == this.actionParam) {
                        this.sideIndex = TextRenderer.fonts[0].stringWidth(TextRenderer.strings[0][this.sideScore]);
                    }

                    this.sideScore = -1;
                }

                if(entry == this.actionParam) {
                    if(this.tapPending != 0) {
                        // While tapPending is set, effectSlot moves halfway to the new width on
                        // each call; for example, 40 toward 100 goes to 70, then 85. It is capped
                        // at 139.
                        this.effectSlot = (this.sideIndex + this.effectSlot) / 2;
                    } else {
                        this.effectSlot = this.sideIndex;
                    }

                    if(this.effectSlot > 139) {
                        this.effectSlot = 139;
                    }
                }

                if(entry == this.actionParam) {
                    // The selected row's y, without the tapPending shift.
                    this.playerCountB = this.chatCount + this.difficultyLevel * row;
                }

                ++entry;
            }

            // True when nextValidTile finds an entry after the last drawn row; item 3 uses this to
            // show its marker.
            this.isPlayerReady = this.nextValidTile(entry - 1, 1) >= 0;
            break;
        case 3:
            // The forward marker shows when more entries lie below the window or the selection can
            // still move forward.
            if(this.isPlayerReady || this.nextValidTile(this.actionParam, 1) >= 0) {
                if(phase == 0) {
                    this.drawSprite(spriteId, x, y);
                } else if(GameState.softKeyIcons[13] >= 0) {
                    this.placeUnit(spriteId, x, y, GameState.softKeyIcons[13], -1);
                }
            }
            break;
        case 4:
            // The back marker shows when a valid tile lies before the window start or before the
            // selection.
            if(this.nextValidTile(this.actionSubparam, -1) >= 0 || this.nextValidTile(this.actionParam, -1) >= 0) {
                if(phase == 0) {
                    this.drawSprite(spriteId, x, y);
                } else if(GameState.softKeyIcons[12] >= 0) {
                    this.placeUnit(spriteId, x, y, GameState.softKeyIcons[12], -1);
                }
            }
            break;
        case 15:
            // Phases 0 and 1 map to zones 8 and 2 for every action. Phases 2, 3 and higher map to
            // zones 5, 4 and 6, and only under action 55. Those later phases set only the x and
            // the masked row 2 value.
            if(phase < 2 || this.actionId == 55) {
                int zone;
                if(phase == 0) {
                    zone = 8;
                } else if(phase == 1) {
                    zone = 2;
                } else if(phase == 2) {
                    zone = 5;
                } else if(phase == 3) {
                    zone = 4;
                } else {
                    zone = 6;
                }

                GameState.touchZones[0][zone] = x;
                GameState.touchZones[2][zone] = GameState.config.softKeyLayout[3][spriteId] & 255;
                if(phase < 2) {
                    GameState.touchZones[1][zone] = y;
                    GameState.touchZones[3][zone] = GameState.config.softKeyLayout[4][spriteId] & 255;
                }

                if(this.actionId == 55) {
                    // Zones 4 and 6 follow the selected row: chatCount - 4 plus the selection's
                    // distance from the window start times the pitch.
                    GameState.touchZones[1][4] = this.chatCount - 4 + (this.actionParam - this.actionSubparam) * this.difficultyLevel;
                    GameState.touchZones[3][4] = this.difficultyLevel;
                    GameState.touchZones[1][6] = GameState.touchZones[1][4];
                    GameState.touchZones[3][6] = this.difficultyLevel;
                }
            }
        }

    }

}
