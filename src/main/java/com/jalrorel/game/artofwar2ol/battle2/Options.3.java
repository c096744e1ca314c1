package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.CommandListener;

// This excerpt is one section of the Options class. It covers tile class lookup,
// unit movement between slots, the text builders for detail and tile panels, and
// press and drag handling on the battle map. Members declared in other sections:
//   static void selectFrame(int frame)
//   final void clearTableEntry(int index)
//   final void countNearbyTiles()
public class Options implements CommandListener {
    int baseIndex;
    int currentAction;
    short moveDir;
    int mode;
    byte cursorCol2;
    byte cursorRow2;
    byte cursorMode;
    short garrison;
    int attackRange;
    byte carriedUnit;
    int clearCount;
    int entryIndex;
    int dataOffsetA;
    int dataOffsetB;
    int dataOffsetC;
    int dataOffsetD;
    int chargeLevel;
    byte maxLevel;
    String labelText;
    boolean deployed;
    public boolean enabled = true;
    byte status = 0;
    long idleSince = 0L;
    protected boolean dragging;
    protected boolean edgeScrolled;
    protected boolean clampedPos;

    final int getTileClass(int tile) {
        // Returns 0 when the progress value in table block 147 is below 13, and 1 when it is below
        // maxLevel. Only past both checks does a negative tile give -1. After that, 2 means block
        // 148 is under 127 and under firstLimits[tile], and 3 tests block 149 against
        // secondLimits[tile] the same way. A value of 127 or more in either block never qualifies.
        // The order matters: both tile-free checks run before tile is used as an array index.
        return GameData.world.table[GameData.world.tableOffsets[147] + GameData.progress[0]] < 13 ? 0 : GameData.world.table[GameData.world.tableOffsets[147] + GameData.progress[0]] < maxLevel ? 1 : tile < 0 ? -1 : GameData.world.table[GameData.world.tableOffsets[148] + GameData.progress[0]] < 127 && GameData.world.table[GameData.world.tableOffsets[148] + GameData.progress[0]] < GameData.firstLimits[tile] ? 2 : GameData.world.table[GameData.world.tableOffsets[149] + GameData.progress[0]] < 127 && GameData.world.table[GameData.world.tableOffsets[149] + GameData.progress[0]] < GameData.secondLimits[tile] ? 3 : -1;
    }

    /**
     * Copies group 'from' into group 'to'. Slot 50 of each group row holds the member count. Bit n
     * of unitFlags[unit + 2929] marks membership in group n. Nothing happens when the source group
     * is empty.
     */
    final void moveUnits(int from, int to) {
        if (GameData.world.groups[from][50] > 0) {
            clearTableEntry(to);
            for (int i = 0; i < GameData.world.groups[from][50]; i++) {
                // Group 0 is never stripped from other groups. A unit can stay in group 0 and in a
                // numbered group at once, but a numbered target takes the unit out of groups 1..4
                // first.
                if (to > 0) {
                    for (int j = 1; j <= 4; j++) {
                        // The bit for j == to is also cleared, and the unit is removed from the
                        // target row. That row is rebuilt below in any case, and the bit is set
                        // again at the end of this pass.
                        if ((GameData.world.unitFlags[GameData.world.groups[from][i] + 2929] & 1 << j) != 0) {
                            GameData.world.unitFlags[GameData.world.groups[from][i] + 2929] &= ~(1 << j);
                            for (int k = 0; k < GameData.world.groups[j][50]; k++) {
                                if (GameData.world.groups[j][k] == GameData.world.groups[from][i]) {
                                    int ck = k;
                                    // Removal shifts the later members one slot left so the row
                                    // stays packed, then decrements the count. For example,
                                    // [7,9,4] with count 3 becomes [7,4] with count 2 when 9
                                    // leaves.
                                    while (k < GameData.world.groups[j][50] - 1) {
                                        GameData.world.groups[j][k] = GameData.world.groups[j][k + 1];
                                        k++;
                                    }
                                    GameData.world.groups[j][50]--;
                                    k = ck;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Members are written at the same indices they have in the source. When from ==
                // to, the removal above has already shifted the row, so this copy reads shifted
                // data.
                GameData.world.groups[to][i] = GameData.world.groups[from][i];
                GameData.world.unitFlags[GameData.world.groups[to][i] + 2929] |= 1 << to;
            }
            // The count is set last. Entries beyond the new count are left as they were and are
            // ignored.
            GameData.world.groups[to][50] = GameData.world.groups[from][50];
            // Records the higher of the two group numbers involved.
            clearCount = Math.max(from, to);
        }
    }

    /**
     * Builds the mission detail text and hands it to ScrollableText as one string, with "&" as the
     * line break. When full is false, a title header and the per-player scores and time are added.
     * When full is true, a closing line from text 296 is appended instead.
     */
    final void showDetails(boolean full) {
        String s = "";
        if (!full) {
            s += ScrollableText.texts[0][278];
            s += "&";
            s += ScrollableText.bytesToString(GameData.titleBytes, GameData.titleOffsets[entryIndex], GameData.titleOffsets[entryIndex + 1] - GameData.titleOffsets[entryIndex]);
            s += "&";
            s += "&";
        }
        // Rows 22..27 each name a field. Row 23 expands into the block for both sides. The other
        // rows print a label from table block 96, followed by a value.
        for (int r = 22; r <= 27; ++r) {
            if (r == 23) {
                s += ScrollableText.texts[0][276];
                s += "&";
                s += ScrollableText.bytesToString(GameData.playerNameBytes[0], GameData.playerNameOffsets[0][entryIndex], GameData.playerNameOffsets[0][entryIndex + 1] - GameData.playerNameOffsets[0][entryIndex]);
                s += "&";
                // Bit 0 of missionParams[0] picks the first side's option through blocks 94 and
                // 95. Bit 1 picks the second side's option on the line further down.
                s += ScrollableText.texts[0][(GameData.world.table[GameData.world.tableOffsets[94] + GameData.world.table[GameData.world.tableOffsets[95] + 23] + (GameData.missionParams[0][entryIndex] & 1)] & 255) + 0];
                if (!full) {
                    s += "&";
                    s += (int) GameData.playerScores[0][entryIndex];
                }
                s += "&";
                s += "&";
                s += ScrollableText.texts[0][277];
                // The second name is printed only when its byte range is non-empty, meaning the
                // end offset is past the start offset.
                if (GameData.playerNameOffsets[1][entryIndex + 1] > GameData.playerNameOffsets[1][entryIndex]) {
                    s += "&";
                    s += ScrollableText.bytesToString(GameData.playerNameBytes[1], GameData.playerNameOffsets[1][entryIndex], GameData.playerNameOffsets[1][entryIndex + 1] - GameData.playerNameOffsets[1][entryIndex]);
                }
                s += "&";
                s += ScrollableText.texts[0][(GameData.world.table[GameData.world.tableOffsets[94] + GameData.world.table[GameData.world.tableOffsets[95] + 23] + (GameData.missionParams[0][entryIndex] >> 1 & 1)] & 255) + 0];
                if (!full) {
                    s += "&";
                    s += (int) GameData.playerScores[1][entryIndex];
                    s += "&";
                    s += "&";
                    s += ScrollableText.texts[0][279];
                    s += "&";
                    // Total seconds are turnSeconds times missionParams[5], printed as zero-padded
                    // MM:SS. For example, 125 seconds gives "02:05". Minutes are not capped, so
                    // 6000 seconds gives "100:00".
                    int time = GameData.turnSeconds[entryIndex] * GameData.missionParams[5][entryIndex];
                    s += (time / 60 < 10 ? "0" : "");
                    s += (int) time / 60;
                    s += ":";
                    s += (time % 60 < 10 ? "0" : "");
                    s += (time % 60);
                }
            } else {
                s += ScrollableText.texts[0][(GameData.world.table[GameData.world.tableOffsets[96] + r] & 255) + 0];
                s += ":";
                s += "&";
                String v = "";
                switch (r) {
                    case 26:
                        v = GameData.missionParams[4][entryIndex] + " - " + GameData.missionParams[5][entryIndex];
                        break;
                    case 27:
                        // A value of 127 or more shows hint 1 in place of a number.
                        if (GameData.missionParams[6][entryIndex] < 127) {
                            v = (int) GameData.missionParams[6][entryIndex] + " " + ScrollableText.getHint(0);
                        } else {
                            v = ScrollableText.getHint(1);
                        }
                        break;
                }
                // This is a reference comparison. It works because v stays the same "" literal
                // unless case 26 or 27 assigned a new string. A built string that happens to be
                // empty would still count as set.
                if (v != "") {
                    s += v;
                } else {
                    if (r == 22) {
                        s += ScrollableText.bytesToString(GameData.descBytes, GameData.descOffsets[entryIndex], GameData.descOffsets[entryIndex + 1] - GameData.descOffsets[entryIndex]);
                    } else {
                        // r is never 23 in this branch, so only rows 24 and 25 reach this line.
                        // They select missionParams[2] and [3] as offsets inside the option block
                        // for that row.
                        int vv = r == 23 ? (GameData.missionParams[0][entryIndex] >> 1 & 1) : (r == 24 ? (GameData.missionParams[2][entryIndex]) : (GameData.missionParams[3][entryIndex]));
                        s += ScrollableText.texts[0][(GameData.world.table[vv + (GameData.world.tableOffsets[94] + GameData.world.table[r + GameData.world.tableOffsets[95]])] & 255) + 0];
                    }
                }
                s += "&";
                s += "&";
            }
        }
        if (full) {
            s += "&";
            s += ScrollableText.texts[0][296];
        }
        ScrollableText.setLastEntry(s, 1);
        return;
    }

    /**
     * Builds the info panel for a map tile. A negative tile means the player's own entity, and
     * each field then reads the own* values or this object's data fields instead of the per-tile
     * arrays.
     */
    final void showTileInfo(int tile) {
        String s = "";
        s += ScrollableText.texts[0][255];
        s += "&";
        s += (tile >= 0 ? (int) GameData.tileStats[0][tile] : (int) GameData.ownStats[0]);
        s += "&";
        s += ScrollableText.texts[0][256];
        s += " ";
        s += (tile >= 0 ? GameData.valuesA[tile] : dataOffsetA);
        if (tile < 0) {
            s += "&";
            s += ScrollableText.texts[0][268];
            s += " ";
            s += dataOffsetD;
        }
        // The resource line appears only if at least one of the three resources is positive.
        if (tile >= 0 && GameData.resources[0][tile] > 0 || tile < 0 && GameData.ownResources[0] > 0 || tile >= 0 && GameData.resources[1][tile] > 0 || tile < 0 && GameData.ownResources[1] > 0 || tile >= 0 && GameData.resources[2][tile] > 0 || tile < 0 && GameData.ownResources[2] > 0) {
            s += "&";
            boolean fs = true;
            for (int i = 0; i < 3; ++i) {
                if (tile >= 0 && GameData.resources[i][tile] > 0 || tile < 0 && GameData.ownResources[i] > 0) {
                    // Each resource is shown as a glyph char 144+i in front of its amount. A space
                    // separator is added only after the first printed resource.
                    s += (!fs ? " " : "") + (char) (144 + i);
                    s += (tile >= 0 ? (int) GameData.resources[i][tile] : (int) GameData.ownResources[i]);
                    fs = false;
                }
            }
        }
        s += "&";
        // For tiles, the note shows when noteFlags is positive. For the own entity, it shows when
        // chargeLevel is positive. Otherwise text 258 is printed in place of the note.
        if (tile >= 0 && GameData.noteFlags[tile] > 0 || tile < 0 && chargeLevel > 0) {
            s += ScrollableText.texts[0][257];
            s += "&";
            s += ScrollableText.bytesToString(tile >= 0 ? GameData.noteBytes : GameData.ownNoteBytes, (tile >= 0 ? (int) GameData.noteOffsets[tile + 0] : 0), (tile >= 0 ? (int) GameData.noteOffsets[tile + 1] : GameData.ownNoteLength) - (tile >= 0 ? GameData.noteOffsets[tile + 0] : 0));
        } else {
            s += ScrollableText.texts[0][258];
        }
        s += "&";
        s += ScrollableText.texts[0][259];
        s += " ";
        s += (tile >= 0 ? GameData.counts[1][tile] : (int) GameData.ownCounts[1]);
        s += "&";
        s += ScrollableText.texts[0][260];
        s += " ";
        // The second count line shows counts[0] minus counts[1], as a remainder.
        s += (tile >= 0 ? GameData.counts[0][tile] - GameData.counts[1][tile] : GameData.ownCounts[0] - GameData.ownCounts[1]);
        s += "&";
        s += "&";
        s += ScrollableText.texts[0][261];
        s += "&";
        s += (tile >= 0 ? GameData.valuesB[tile] : dataOffsetB);
        s += "&";
        s += ScrollableText.texts[0][262];
        s += "&";
        s += (tile >= 0 ? GameData.valuesC[tile] : dataOffsetC);
        s += "&";
        s += "&";
        // Stats 1..5 are shown under labels 299..303. Stat 0 was already printed at the top.
        for (int i = 0; i <= 4; ++i) {
            s += ScrollableText.texts[0][i + 299];
            s += " ";
            s += (tile >= 0 ? (int) GameData.tileStats[i + 1][tile] : (int) GameData.ownStats[i + 1]);
            s += "&";
        }
        s += "&";
        if (tile < 0) {
            s += ScrollableText.texts[0][263];
            s += "&";
            s += ScrollableText.texts[0][baseIndex + 246];
            s += "&";
            s += "&";
            s += ScrollableText.texts[0][264];
            s += "&";
            s += labelText;
            s += "&";
            s += "&";
        }
        s += ScrollableText.texts[0][265];
        s += "&";
        s += ScrollableText.bytesToString(tile >= 0 ? GameData.infoBytes : GameData.ownInfoBytes, (tile >= 0 ? (int) GameData.infoOffsets[tile + 0] : 0), (tile >= 0 ? (int) GameData.infoOffsets[tile + 1] : GameData.ownInfoLength) - (tile >= 0 ? GameData.infoOffsets[tile + 0] : 0));
        // The optional extra section takes its label from 265 + kind, so kind 1 maps to text 266
        // and so on.
        if (tile >= 0 && GameData.extraKinds[tile] > 0 || tile < 0 && GameData.ownExtraKind > 0) {
            s += "&";
            s += "&";
            s += ScrollableText.texts[0][265 + (tile >= 0 ? GameData.extraKinds[tile] : GameData.ownExtraKind)];
            s += "&";
            s += ScrollableText.bytesToString(tile >= 0 ? GameData.extraBytes : GameData.ownExtraBytes, tile >= 0 ? (int) GameData.extraOffsets[tile + 0] : 0, (tile >= 0 ? (int) GameData.extraOffsets[tile + 1] : GameData.ownExtraLength) - (tile >= 0 ? GameData.extraOffsets[tile + 0] : 0));
        }
        ScrollableText.setLastEntry(s, 1);
        return;
    }

    /**
     * Resets all press and drag state before anything else, so the drag logic never sees values
     * left over from an earlier touch. The press point is stored as the origin that the drag
     * thresholds measure from.
     */
    final void onPress(int pX, int pY) {
        dragging = false;
        edgeScrolled = false;
        GameData.pressCol = -1;
        GameData.dragStarted = false;
        GameData.pressConsumed = false;
        GameData.pressX = pX;
        GameData.pressY = pY;
        GameData.scrollSteps = 0;
        GameData.dragDistance = 0;
        GameData.dragAxis = -1;
        GameData.startCol = cursorCol2;
        GameData.startRow = cursorRow2;

        // A placement cursor has a footprint taken from typeInfo rows 18 and 19. Modes 121 and
        // above use 1x1, and a negative mode uses 0x0.
        byte cursorW = cursorMode >= 0 ? (cursorMode >= 121 ? 1 : GameData.world.typeInfo[18][cursorMode]) : 0;
        byte cursorH = cursorMode >= 0 ? (cursorMode >= 121 ? 1 : GameData.world.typeInfo[19][cursorMode]) : 0;

        if (GameData.world.screenMode == 1 && moveDir == -1) {
            // Map cells are 30 px wide and 20 px high, and the map area starts 15 px down. The
            // result is clamped to the map bounds.
            GameData.pressCol = cursorCol2 = (byte) BattleEngine.clamp(pX / 30 + GameData.mapView.viewCol, 0, GameData.mapView.width - 1);
            // rows are shifted when the view touches the bottom edge of the map
            int cy = GameData.mapView.visibleRows + GameData.mapView.viewRow == GameData.mapView.height ? (20 - ((GameCanvas.screenHeight - 15) - 15) % 20) % 20 : 0;
            GameData.pressRow = cursorRow2 = (byte) BattleEngine.clamp((cy + pY - 15) / 20 + GameData.mapView.viewRow, 0, GameData.mapView.height - 1);
            if (cursorMode >= 0) {
                // A press outside the current footprint centres the footprint on the pressed cell,
                // clamped at 0. A press inside it keeps the footprint where it started, so a drag
                // can move it.
                if (cursorCol2 < GameData.startCol || cursorCol2 >= GameData.startCol + cursorW || cursorRow2 < GameData.startRow || cursorRow2 >= GameData.startRow + cursorH) {
                    cursorCol2 = (byte) Math.max(cursorCol2 - cursorW / 2, 0);
                    cursorRow2 = (byte) Math.max(cursorRow2 - cursorH / 2, 0);
                } else {
                    cursorCol2 = GameData.startCol;
                    cursorRow2 = GameData.startRow;
                }
            }
        }

        // A press inside the lower-left area bounded by button 10 does nothing. In the lower-right
        // area from button 11, only a map-scroll drag may begin, and only when no unit, cursor,
        // garrison or selection is active.
        if (pX > GameData.buttonRects[2][10] || pY < GameData.buttonRects[1][10]) {
            if (pX >= GameData.buttonRects[0][11] && pY >= GameData.buttonRects[1][11]) {
                if (GameData.world.screenMode == 1 && moveDir < 0 && garrison == 0 && cursorMode < 0 && carriedUnit < 0 && GameData.world.groups[0][50] <= 0) {
                    dragging = true;
                }
                return;
            }
            dragging = true;
            switch (GameData.world.screenMode) {
                case 0:
                    for (byte i = 0; i < 12; ++i) {
                        // Mask 340 allows buttons 2, 4, 6 and 8 only.
                        if ((340 >> i & 1) != 0 && (pX >= GameData.buttonRects[0][i] && pX < GameData.buttonRects[0][i] + GameData.buttonRects[2][i]) && (pY >= GameData.buttonRects[1][i] && pY < GameData.buttonRects[1][i] + GameData.buttonRects[3][i])) {
                            selectFrame(i);
                            break;
                        }
                    }
                    break;

                case 1:
                    if (moveDir == -1) {
                        byte i;
                        for (i = 0; i < 4; ++i) {
                            if (pX >= GameData.buttonRects[0][GameData.world.table[GameData.world.tableOffsets[77] + i]] && pX < GameData.buttonRects[0][GameData.world.table[GameData.world.tableOffsets[77] + i]] + GameData.buttonRects[2][GameData.world.table[GameData.world.tableOffsets[77] + i]] && pY >= GameData.buttonRects[1][GameData.world.table[GameData.world.tableOffsets[77] + i]] && pY < GameData.buttonRects[1][GameData.world.table[GameData.world.tableOffsets[77] + i]] + GameData.buttonRects[3][GameData.world.table[GameData.world.tableOffsets[77] + i]]) {
                                // Of the four action buttons from table block 77, the fourth is
                                // matched and stops the search but has no effect. The first three
                                // act only while input is not locked.
                                if (i < 3) {
                                    if (!GameData.inputLocked) {
                                        selectFrame(GameData.world.table[GameData.world.tableOffsets[77] + i]);
                                    }
                                }
                                break;
                            }
                        }
                        if (i >= 4) {
                            // Edge scrolling and map selection happen only when the press is not
                            // on button 2 while group 0 has members, and not on a visible arrow
                            // button.
                            if ((GameData.world.groups[0][50] <= 0 || (pX < GameData.buttonRects[0][2] || pX >= GameData.buttonRects[0][2] + GameData.buttonRects[2][2]) || (pY < GameData.buttonRects[1][2] || pY >= GameData.buttonRects[1][2] + GameData.buttonRects[3][2]))
                                    && !(GameData.arrowsVisible && (((pX >= GameData.buttonRects[0][4] && pX < GameData.buttonRects[0][4] + GameData.buttonRects[2][4]) && (pY >= GameData.buttonRects[1][4] && pY < GameData.buttonRects[1][4] + GameData.buttonRects[3][4]))
                                    || ((pX >= GameData.buttonRects[0][6] && pX < GameData.buttonRects[0][6] + GameData.buttonRects[2][6]) && (pY >= GameData.buttonRects[1][6] && pY < GameData.buttonRects[1][6] + GameData.buttonRects[3][6]))
                                    || ((pX >= GameData.buttonRects[0][0] && pX < GameData.buttonRects[0][0] + GameData.buttonRects[2][0]) && (pY >= GameData.buttonRects[1][0] && pY < GameData.buttonRects[1][0] + GameData.buttonRects[3][0]))
                                    || ((pX >= GameData.buttonRects[0][8] && pX < GameData.buttonRects[0][8] + GameData.buttonRects[2][8]) && (pY >= GameData.buttonRects[1][8] && pY < GameData.buttonRects[1][8] + GameData.buttonRects[3][8]))))) {
                                // Edges are tested in the order left, top, right, bottom. In a
                                // corner, the first edge in that order wins, and a press not near
                                // any edge selects frame 5.
                                if (pX < GameData.scrollLeft) {
                                    selectFrame(4);
                                    edgeScrolled = true;
                                } else if (pY < GameData.scrollTop) {
                                    selectFrame(2);
                                    edgeScrolled = true;
                                } else if (pX > GameData.scrollRight) {
                                    selectFrame(6);
                                    edgeScrolled = true;
                                } else {
                                    if (pY > GameData.scrollBottom) {
                                        selectFrame(8);
                                        edgeScrolled = true;
                                    } else {
                                        selectFrame(5);
                                    }
                                }
                            }
                        }
                    } else {
                        for (byte i = 0; i < 12; ++i) {
                            if ((340 >> i & 1) != 0 && (pX >= GameData.buttonRects[0][i] && pX < GameData.buttonRects[0][i] + GameData.buttonRects[2][i]) && (pY >= GameData.buttonRects[1][i] && pY < GameData.buttonRects[1][i] + GameData.buttonRects[3][i])) {
                                selectFrame(i);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        return;
    }

    final void onDrag(int pX, int pY) {
        if (dragging) {
            // A drag counts only after the pointer moves 10 px on either axis. Once it starts, it
            // stays started for the rest of the press.
            if (GameData.dragStarted || Math.abs(GameData.pressX - pX) >= 10 || Math.abs(GameData.pressY - pY) >= 10) {
                GameData.dragStarted = true;
                GameData.world.selectedItem = -1;
                switch (GameData.world.screenMode) {
                    case 0:
                        selectFrame(12);

                        // A spell action is one whose bit is set in the bitset at block 101, where
                        // byte = action/8 and bit = action%8. Action 125 also counts as a spell.
                        boolean spell = (GameData.world.table[GameData.world.tableOffsets[101] + (currentAction >> 3)] & (1 << (currentAction & 7))) != 0 || currentAction == 125;

                        if (GameData.dragAxis == -1 && (Math.abs(GameData.pressY - pY) >= 10 || Math.abs(GameData.pressX - pX) >= 10)) {
                            // The axis is locked at the first qualifying move: 0 for vertical, 1
                            // for horizontal. Ties go to vertical.
                            GameData.dragAxis = (byte) (Math.abs(GameData.pressY - pY) >= Math.abs(GameData.pressX - pX) ? 0 : 1);
                        }
                        if (GameData.dragAxis != -1) {
                            // Steps are the distance divided by the step size. Spells use
                            // largeRowHeight. The listed actions use attackRange vertically, and
                            // the rest use rowHeight. Horizontally the step is 30 px, or rowHeight
                            // for actions 55 and 64.
                            GameData.scrollSteps = GameData.dragAxis == 0 ? (GameData.pressY - pY) / (!spell ? currentAction != 22 && currentAction != 120 && currentAction != 19 && currentAction != 46 && currentAction != 20 && currentAction != 29 
																				&& currentAction != 79 && currentAction != 106 && currentAction != 107 && currentAction != 108 && currentAction != 109 && currentAction != 110 ? GameData.rowHeight : attackRange : GameData.largeRowHeight)
                                    : (pX - GameData.pressX) / (currentAction != 55 && currentAction != 64 ? 30 : GameData.rowHeight);
                        }
                        break;

                    case 1:
                        if (moveDir == -1) {
                            // y is clamped to the screen. The 15 px header is excluded only when
                            // headerMode is 0.
                            int cy = BattleEngine.clamp(pY, GameData.world.headerMode == 0 ? 15 : 0, GameCanvas.screenHeight - 1);
                            cursorCol2 = (byte) BattleEngine.clamp(pX / 30 + GameData.mapView.viewCol, 0, GameData.mapView.width - 1);
                            // rows are shifted when the view touches the bottom edge of the map
                            int rowShift = GameData.mapView.visibleRows + GameData.mapView.viewRow == GameData.mapView.height ? (20 - ((GameCanvas.screenHeight - 15) - 15) % 20) % 20 : 0;
                            cursorRow2 = (byte) BattleEngine.clamp((rowShift + cy - 15) / 20 + GameData.mapView.viewRow, 0, GameData.mapView.height - 1);
                            if (pX < GameData.scrollLeft) {
                                selectFrame(4);
                            } else if (cy < GameData.scrollTop) {
                                selectFrame(2);
                            } else if (pX > GameData.scrollRight) {
                                selectFrame(6);
                            } else {
                                if (cy > GameData.scrollBottom) {
                                    selectFrame(8);
                                } else {
                                    selectFrame(12);
                                    // dragMoved is set only in free map mode, and only when no
                                    // cursor or garrison is active.
                                    if (GameData.world.placeMode == 0 && cursorMode < 0 && garrison == 0 && (Math.abs(GameData.pressX - pX) >= 10 || Math.abs(GameData.pressY - cy) >= 10)) {
                                        GameData.dragMoved = true;
                                    }
                                }
                            }
                            if (GameData.world.placeMode == 0) {
                                if (cursorMode >= 0) {
                                    byte cursorW = cursorMode >= 0 ? (cursorMode >= 121 ? 1 : GameData.world.typeInfo[18][cursorMode]) : 0;
                                    byte cursorH = cursorMode >= 0 ? (cursorMode >= 121 ? 1 : GameData.world.typeInfo[19][cursorMode]) : 0;
                                    cursorCol2 = (byte) Math.max(cursorCol2 - cursorW / 2, 0);
                                    cursorRow2 = (byte) Math.max(cursorRow2 - cursorH / 2, 0);
                                    // A footprint reaching the last visible column scrolls right,
                                    // where the view is 16 columns wide. Otherwise, reaching the
                                    // last visible row scrolls down. The position is then clamped
                                    // so the whole footprint stays on screen.
                                    if (cursorCol2 + cursorW - 1 >= 16 + GameData.mapView.viewCol - 1) {
                                        selectFrame(6);
                                    } else if (cursorRow2 + cursorH - 1 >= GameData.mapView.viewRow + GameData.mapView.visibleRows - 1) {
                                        selectFrame(8);
                                    }
                                    cursorCol2 = (byte) Math.min(cursorCol2, GameData.mapView.viewCol + 16 - cursorW);
                                    cursorRow2 = (byte) Math.min(cursorRow2, GameData.mapView.viewRow + GameData.mapView.visibleRows - cursorH);
                                    clampedPos = true;
                                } else {
                                    countNearbyTiles();
                                }
                            }
                        } else {
                            selectFrame(12);
                            if (GameData.dragAxis == -1 && (Math.abs(GameData.pressY - pY) >= 10 || Math.abs(GameData.pressX - pX) >= 10)) {
                                GameData.dragAxis = (byte) (Math.abs(GameData.pressY - pY) >= Math.abs(GameData.pressX - pX) ? 0 : 1);
                            }
                            if (GameData.dragAxis != -1) {
                                // For this list, the vertical step is 10 px until deployed, then
                                // largeRowHeight. The horizontal step is always 30 px.
                                GameData.scrollSteps = GameData.dragAxis == 0 ? (GameData.pressY - pY) / (!deployed ? 10 : GameData.largeRowHeight) : (pX - GameData.pressX) / 30;
                            }
                        }
                        break;
                }
            }
        }
        return;
    }

}
