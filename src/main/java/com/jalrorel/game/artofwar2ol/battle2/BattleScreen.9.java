package com.jalrorel.game.artofwar2ol.battle2;

// Drawing handlers of the battle screen: sprite groups, stats, buttons, unit lists and action panels.
public final class BattleScreen extends BattleMap {
    int counter;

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
                    drawSlotIcon(arg, x, y);
                    return;
                }
                if (GameData.actionCodes[13] < 0) return;
                drawObject(arg, x, y, GameData.actionCodes[13], -1);
                return;
            }
            case 4: {
                if (GameData.textRenderer.lockedB) return;
                if (sub == 0) {
                    drawSlotIcon(arg, x, y);
                    return;
                }
                if (GameData.actionCodes[12] < 0) return;
                drawObject(arg, x, y, GameData.actionCodes[12], -1);
                return;
            }
            case 5: {
                // The text is built and fitted once, then reused until it is cleared.
                if (this.dataSlot == null) {
                    this.dataSlot = Text.addFormat(currentAction == 72 ? GameData.textPtrs : GameData.textData,
                            currentAction == 72 ? 0 : (int) GameData.textOffsets[entryIndex],
                            currentAction == 72 ? GameData.textPtrsLength : GameData.textOffsets[entryIndex + 1] - GameData.textOffsets[entryIndex]);
                    // The width allowed is the stored drag width minus how far this x lies past
                    // the start.
                    this.dataSlot = Text.fonts[0].fit(this.dataSlot, deltaX - (x - this.startX));
                }
                Text.addText(x, y, 0, this.dataSlot, -1);
                return;
            }
            case 6: {
                // Direction value 2 is drawn as a star glyph in place of a sprite.
                if (currentAction == 72 || GameData.unitDirs[entryIndex] != 2) {
                    byte frame = currentAction == 72 ? (byte)1 : GameData.unitDirs[entryIndex];
                    drawSpriteGroup(frame + arg, x, y);
                    return;
                }
                Text.fonts[1].drawGlyph(GameData.state.unitTypes[spriteIndex], Text.starTag, pixelOffset + 15 + x, pixelOffset + 15 + y, 20);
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
                        Text.addSimple(x, y, 0, 250);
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
                        Text.addText(x, y, 2, time, -1);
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
                        Text.addSimple(x, y, 1, 251);
                        break;
                    }
                    case 1: {
                        int unitPoints = GameData.state.stats[GameData.state.level][5];
                        Text.addText(x, y, 0, "" + unitPoints, -1);
                        break;
                    }
                }
                break;
            }
            case 2: {
                Text.addText(x, y, 2, "" + (int)GameData.state.stats[GameData.state.level][6], -1);
                break;
            }
            case 3: {
                switch (sub) {
                    case 0: {
                        Text.addSimple(x, y, 1, 252);
                        break;
                    }
                    case 1: {
                        int unitPoints = GameData.state.stats[GameData.state.level][7];
                        Text.addText(x, y, 0, "" + unitPoints, -1);
                        break;
                    }
                }
                break;
            }
            case 4: {
                Text.addText(x, y, 2, "" + (int)GameData.state.stats[GameData.state.level][8], -1);
                break;
            }
            case 5: {
                switch (sub) {
                    case 0: {
                        Text.addSimple(x, y, 0, 253);
                        break;
                    }
                    case 1: {
                        Text.addText(x, y, 2, "" + GameData.sideLabels[GameData.state.selected], -1);
                    }
                }
                break;
            }
            case 7: {
                switch (sub) {
                    case 0: {
                        Text.addSimple(x, y, 0, 254);
                        break;
                    }
                    case 1: {
                        Text.addText(x, y, 2, "" + GameData.sideLabels[GameData.state.selected ^ 1], -1);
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
                    Text.addSimple(x, y, 1, 297);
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
                        Text.addSimple(px, py, 1, scrKey);
                    }
                    return;
                }
                Text.addText(px, py, 1, GameData.strings[0][this.titleIndex], -1);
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
                                GameData.cursorRight = Text.lastValue();
                            } else if (currentAction == 79 || currentAction == 108) {
                                Text.addText(px, py, 2, formatCount(GameData.costP[0][this.argSecondary + i], 1000000, 1000), -1);
                                GameData.cursorRight = Text.lastValue();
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
                                Text.addText(px, py, 1, GameData.strings[0][this.argSecondary + i], -1);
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
                                    s = Text.addFormat(GameData.textData, GameData.textOffsets[this.argSecondary + i], GameData.textOffsets[this.argSecondary + i + 1] - GameData.textOffsets[this.argSecondary + i]);
                                    // The name is fitted into the space between the shifted text
                                    // start and the right edge, less 10 pixels, so it cannot
                                    // overlap the column after it.
                                    String m = Text.fonts[0].fit(s, GameData.cursorRight - px - GameData.cursorShift - 10);
                                    Text.addText(px + GameData.cursorShift, py, 0, m, -1);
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
                                w = Text.lastValue() + Text.fonts[0].measure(Text.getLastText());
                                GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                                // The clip target is reset to the whole surface so later drawing
                                // is not clipped to the name column.
                                drawFrame(GameData.state.unitTypes[this.spriteIndex], 0, 0, 1000, 1000);
                                if (currentAction == 19 || currentAction == 46 || currentAction == 106) {
                                    Text.addText(Math.min(w, GameData.cursorRight) + 2, py - 2, 0, "" + (int)GameData.unitCounts[0][this.argSecondary + i], 1);
                                } else if (currentAction == 20) {
                                    Text.addText(Math.min(w, GameData.cursorRight) + 2, py - 2, 0, formatCount(GameData.unitStats[2][this.argSecondary + i], 10000, 1000), 1);
                                }
                                break;
                            }
                            if (currentAction != 29 && currentAction != 79 && currentAction != 108) break;
                            GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                            drawFrame(GameData.state.unitTypes[this.spriteIndex], px + 15, 0, GameData.cursorRight - px, 1000);
                            String s = Text.addFormat(GameData.descTexts[0], GameData.descOffsets[0][this.argSecondary + i], GameData.descOffsets[0][this.argSecondary + i + 1] - GameData.descOffsets[0][this.argSecondary + i]);
                            String m = Text.fonts[0].fit(s, GameData.cursorRight - px - 30);
                            Text.addText(px, py, 0, m, -1);
                            w = 0;
                            if (currentAction == 29) {
                                w = Text.lastValue() + Text.fonts[0].measure(Text.getLastText());
                            }
                            GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                            drawFrame(GameData.state.unitTypes[this.spriteIndex], 0, 0, 1000, 1000);
                            if (currentAction != 29) break;
                            Text.addText(Math.min(w, GameData.cursorRight) + 2, py - 2, 0, "" + (int)GameData.unitDirs[this.argSecondary + i], 1);
                            break;
                        }
                        case 6: {
                            GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                            if (currentAction == 19 || currentAction == 46 || currentAction == 20) {
                                Text.addText(px, py, 2, formatCount(GameData.unitCosts[this.argSecondary + i], 1000000, 1000), -1);
                            } else if ((currentAction == 106 || currentAction == 107) && this.showSlots) {
                                Text.addText(px, py, 2, formatCount(GameData.slotCosts[this.argSecondary + i], 1000000, 1000), -1);
                            } else if (currentAction == 79 || currentAction == 108) {
                                GameData.textRenderer.drawTextSegment(px, py, 2, GameData.descTexts[1], GameData.descOffsets[1][this.argSecondary + i], GameData.descOffsets[1][this.argSecondary + i + 1] - GameData.descOffsets[1][this.argSecondary + i], -1);
                            } else {
                                break;
                            }
                            // A value that ends left of the right edge is moved to that edge and
                            // the gap is redrawn, keeping the column aligned.
                            if (Text.lastValue() < GameData.cursorRight) {
                                Text.setLastValue(GameData.cursorRight);
                                drawFrame(GameData.state.unitTypes[this.spriteIndex], GameData.cursorRight + 15, 0, px - GameData.cursorRight, 1000);
                                GameData.textRenderer.clearTarget(GameData.state.unitTypes[this.spriteIndex]);
                                drawFrame(GameData.state.unitTypes[this.spriteIndex], 0, 0, 1000, 1000);
                            }
                            break;
                        }
                        case 4: {
                            if (currentAction == 19 || currentAction == 46 || currentAction == 20) {
                                Text.addText(px + GameData.cursorShift, py, 0, formatCount(GameData.unitStats[1][this.argSecondary + i], 10000, 1000) + "/" + formatCount(GameData.unitStats[0][this.argSecondary + i] - GameData.unitStats[1][this.argSecondary + i], 10000, 1000), -1);
                            } else if ((currentAction == 106 || currentAction == 107) && this.showSlots) {
                                Text.addText(GameData.cursorShift + px, py, 0, "" + (int)GameData.usedSlots[this.argSecondary + i] + "/" + (GameData.totalSlots[this.argSecondary + i] - GameData.usedSlots[this.argSecondary + i]), -1);
                            } else if (currentAction == 79 || currentAction == 108) {
                                Text.addText(px, py, 0, formatCount(GameData.costP[1][this.argSecondary + i], 1000000, 1000), -1);
                            }
                            // The next column is placed 2 pixels past the end of this text.
                            GameData.cursorRight = Text.lastValue() + Text.fonts[0].measure(Text.getLastText()) + 2;
                            break;
                        }
                        case 5: {
                            if (currentAction == 22 || currentAction == 120) {
                                Text.addText(px, py, 1, GameData.strings[1][this.argSecondary + i], -1);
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
                            Text.fonts[1].drawGlyph(GameData.state.unitTypes[this.spriteIndex], Text.starTag, px + (this.pixelOffset + 15), py + (this.pixelOffset + 15), 20);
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
                    this.drawSlotIcon(slot, px, py);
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
                    this.drawSlotIcon(slot, px, py);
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
                            Text.addText(x, y, 1, pages * this.pageSize + this.actionArg + 1 + "/" + this.totalItems, -1);
                        } else if (pages < this.totalItems) {
                            // group 3 draws half a text width to the left, group 4 to the right
                            this.drawSpriteGroup(arg, Text.fonts[0].measure(Text.getLastText()) * ((group - 3) * 2 - 1) / 2 + x, y);
                        }
                        // This flag lets group 15 add hit boxes 4 and 6 for the arrows only while
                        // they are visible.
                        this.isDragging = true;
                    }
                    return;
                }
                if (this.lastTime >= GameData.state.maxTime) {
                    Text.addSimple(x, y, 1, 294);
                    return;
                }
                if (GameData.state.mode == 1 && (GameData.state.phaseKind == 2 || GameData.state.phaseKind == 1)) {
                    Text.addSimple(x, y, 1, 295);
                    return;
                }
                if (moveDir == 151) {
                    Text.addSimple(x, y, 1, 280 + this.actionArg + (this.actionArg == 2 ? 2 * this.variant : 0));
                    return;
                }
                if (GameData.state.phaseKind != 3) return;
                if (this.dialogState >= GameData.state.maxTime) {
                    Text.addSimple(x, y, 1, 288 + this.dialogStep);
                    return;
                }
                // The pending operation starts at 1, so operation 1 shows text 292.
                Text.addSimple(x, y, 1, 292 + GameData.state.pendingOp - 1);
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
}
