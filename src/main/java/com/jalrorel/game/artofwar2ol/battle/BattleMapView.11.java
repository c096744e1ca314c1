/*
 * Renders battle and menu screens from table-driven element definitions, advances per-tick input
 * and timer logic, and packs the side's unit roster into a byte buffer. drawCell walks the parts
 * of one element, filters them by layer and by a detail level taken from a unit slot, and either
 * draws sprites directly or hands grouped parts to per-element painters; drawScene and onReset
 * call it for each panel. Every method works on shared static state in Globals and Globals.config,
 * and the target layer is chosen by assigning layerIndex before drawing, so that assignment must
 * come first. update runs once per tick and dispatches on gameMode. serializeState rebuilds
 * Globals.bufferBS as a two-byte length header, unit records, the payload already in the buffer,
 * and side records.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.Graphics;
import com.jalrorel.game.artofwar2ol.Painter;

public final class BattleMapView extends BattleController {
	int	viewX;
	int	viewY;

	/**
	 * Draws the parts of elementId, which occupy the inclusive index range
	 * tableShorts[14][elementId] to tableShorts[15][elementId]; each part gives a sprite
	 * (tableShorts[16]) and x and y offsets (tableShorts[17], tableBytes[20]) added to baseX and
	 * baseY. Parts whose tableBytes[24] is 2 are special: below element 15 they depend on the unit
	 * in unitSlot, otherwise they go by group to an element-specific painter. Other parts are
	 * filtered by layer and detail level. A unitSlot of 0 or below gives detail level 0.
	 */
	final void drawCell(int elementId, int baseX, int baseY, int layer, int unitSlot) {
		int detailLevel;
		// A slot whose textBuffer[slot+5454] is -1 gets level 7. Otherwise the level is 4 when bit
		// 0 of textBuffer[slot+6060] is set, else 7 minus four times that value divided by the
		// element's limit in mapData table 70, passed to Painter.clamp with bounds 4 and 7.
		// Example: value 50 and limit 100 give 7 - 200/100 = 5.
		if (unitSlot > 0) {
			if (Globals.config.textBuffer[unitSlot + 5454] == -1) {
				detailLevel = 7;
			} else {
				detailLevel = Painter.clamp((Globals.config.textBuffer[unitSlot + 6060] & 1) != 0 ? 4 : 7 - (Globals.config.textBuffer[unitSlot + 5454] & 255) * 4 / (Globals.config.mapData[Globals.config.mapOffsets[70] + elementId] & 255), 4, 7);
			}
		} else {
			detailLevel = 0;
		}

		int part = Globals.config.tableShorts[14][elementId];
		int groupIndex = -1;
		byte group = 0;

		for (; part <= Globals.config.tableShorts[15][elementId]; ++part) {
			short sprite = Globals.config.tableShorts[16][part];
			if (Globals.config.tableBytes[24][part] == 2) {
				// Unit-bound parts on layer 1: kind 1 places the sprite shifted by
				// textBuffer[slot+7070], passing textBuffer[slot+6969] only while it is
				// non-negative and below the bound read through mapData tables 71 and 57; kind 2
				// draws the shifted sprite; kind 10 draws the plain sprite. The unit test in kind
				// 10 is the exact negation of the one guarding placeUnit at the end of the loop.
				if (elementId < 15) {
					switch (Globals.config.tableBytes[25][part]) {
						case 1:
							if (layer == 1 && Globals.config.tableBytes[23][part] == 2 && unitSlot >= 1 && Globals.config.textBuffer[unitSlot + 6969] >= 0 && Globals.config.textBuffer[unitSlot + 6969] < Globals.config.mapData[Globals.config.mapOffsets[57] + Globals.config.mapData[Globals.config.mapOffsets[71] + elementId]]) {
								this.placeUnit(sprite + Globals.config.textBuffer[unitSlot + 7070], baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part], Globals.config.textBuffer[unitSlot + 6969], -1);
							}
							break;
						case 2:
							if (layer == 1 && Globals.config.tableBytes[23][part] == 1) {
								this.drawSprites(Globals.config.textBuffer[unitSlot + 7070] + sprite, Globals.config.tableShorts[17][part] + baseX, Globals.config.tableBytes[20][part] + baseY);
							}
							break;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						default:
							break;
						case 10:
							if (layer == 1 && ((Globals.config.textBuffer[unitSlot + 6060] & 1) != 0 || Globals.config.textBuffer[unitSlot + 7171] == 0 || (Globals.config.mapData[Globals.config.mapOffsets[106] + elementId] % 3 > 0 || elementId == 4 || elementId == 12) && Globals.config.textBuffer[unitSlot + 6868] < 0) && Globals.config.tableBytes[23][part] == 1) {
								this.drawSprites(sprite, Globals.config.tableShorts[17][part] + baseX, Globals.config.tableBytes[20][part] + baseY);
							}
					}
					// Unit-bound special parts end here and never reach the generic layer and
					// detail filtering below.
					continue;
				}

				// parts of one group share a group number; the index counts parts within the group
				if (Globals.config.tableBytes[25][part] != group) {
					group = Globals.config.tableBytes[25][part];
					groupIndex = 0;
				} else {
					++groupIndex;
				}

				// Elements 135 to 145 set slots 0 to 8 of Globals.menuGrid row 2 to -1 at the
				// first part of group 15, before that part is handed to the painter.
				if (elementId >= 135 && elementId < 146 && group == 15 && groupIndex == 0) {
					for (int slot = 0; slot <= 8; ++slot) {
						Globals.menuGrid[2][slot] = -1;
					}
				}

				// Each element from 133 to 152 has its own painter, given the group number, the
				// part's index within its group (except 134, which gets none) and the absolute
				// position; element 141 chooses between two painters on useAltPanel. Other element
				// ids draw nothing for these parts.
				switch (elementId) {
					case 133:
						this.drawEntry(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 134:
						this.drawStatus(group, sprite, Globals.config.tableShorts[17][part] + baseX, Globals.config.tableBytes[20][part] + baseY);
						continue;
					case 135:
						this.drawCell2(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 136:
						this.drawMenuItem(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 137:
						this.drawOption(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 138:
						this.handleAction(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 139:
						this.paintItem(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 140:
						this.handleEvent(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 141:
						if (useAltPanel) {
							this.handleItem(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						} else {
							this.paintRow(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						}
						continue;
					case 142:
						this.handleAction2(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 143:
						this.drawStats(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 144:
						this.drawPanel(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 145:
						this.drawList(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 146:
						this.drawButtons(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 147:
						this.applyLayout(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 148:
						this.drawFrame(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 149:
						this.handleDrag(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 150:
						this.handleScroll(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 151:
						this.drawMenuItem2(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
						continue;
					case 152:
						this.drawClock(group, groupIndex, sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part]);
				}

				continue;
			}

			// Ordinary parts are skipped unless tableBytes[24] matches layer, but elements 133 and
			// up draw them on any layer.
			if (Globals.config.tableBytes[24][part] != layer && elementId < 133) {
				continue;
			}

			// A positive detail tag in tableBytes[25] filters against detailLevel: layer 0 draws
			// only the exact level, layer 1 every tag up to it. Example: at level 5, layer 1 draws
			// tags 1 to 5 and layer 0 only tag 5. Tags of 0 or below are never filtered.
			if (Globals.config.tableBytes[25][part] > 0) {
				if (layer == 0 && Globals.config.tableBytes[25][part] != detailLevel) {
					continue;
				}

				if (layer == 1 && Globals.config.tableBytes[25][part] > detailLevel) {
					continue;
				}
			}

			// Draw mode tableBytes[23] picks drawSprite for 0, drawSprites for 1, and for 2
			// placeUnit with a phase of loopCounter + elementId + unitSlot when the unit test
			// passes; other modes draw nothing.
			if (Globals.config.tableBytes[23][part] == 0) {
				this.drawSprite(sprite, Globals.config.tableShorts[17][part] + baseX, Globals.config.tableBytes[20][part] + baseY);
			} else if (Globals.config.tableBytes[23][part] == 1) {
				this.drawSprites(sprite, Globals.config.tableShorts[17][part] + baseX, Globals.config.tableBytes[20][part] + baseY);
			} else if (Globals.config.tableBytes[23][part] == 2 && Globals.config.textBuffer[unitSlot + 7171] != 0 && (Globals.config.textBuffer[unitSlot + 6060] & 1) == 0 && (Globals.config.mapData[Globals.config.mapOffsets[106] + elementId] % 3 <= 0 && elementId != 4 && elementId != 12 || Globals.config.textBuffer[unitSlot + 6868] >= 0)) {
				this.placeUnit(sprite, baseX + Globals.config.tableShorts[17][part], baseY + Globals.config.tableBytes[20][part], Globals.config.loopCounter + elementId + unitSlot, -1);
			}
		}

		// Text queued by the painters is flushed onto the current layer's Graphics once every part
		// has been handled.
		if (Graphics.pendingCount > 0) {
			Globals.text.drawEntries(Globals.config.graphics[layerIndex]);
		}
	}

	/**
	 * Composes the battle screen: the map on layer 0 while actionCount is not -1, then the
	 * background, overlays, cursor, scroll markers and panels of elements 133 to 152. When
	 * interactive is false, sprites[1] is painted on layer 0 and layerIndex stays 0, so everything
	 * after it also lands on layer 0, with sprite 2263 over the panels; when true, the name
	 * sprite, command bar or open popup is drawn on top.
	 */
	final void drawScene(boolean interactive) {
		int centerX = 120;
		if (this.actionCount != -1) {
			layerIndex = 0;
			this.drawMapLayers();
		}

		this.dataE = 0;
		// Vertical offset of the background: 15 unless scrollCount + nameBytesB equals isDirty, in
		// which case it is 15 minus a remainder of listSize. Example: listSize 320 gives 20 - 290
		// % 20 = 10, then -10 % 20 + 15 = 5.
		this.forestCount = -(Globals.server.scrollCount + Globals.server.nameBytesB == Globals.server.isDirty ? 20 - (ArtOfWarGameThread.listSize - 15 - 15) % 20 : 0) % 20 + 15;
		layerIndex = 1;
		Globals.config.graphics[layerIndex].drawImage(Globals.config.sprites[0], this.dataE * 1, this.forestCount * 1, 0);
		if (!interactive) {
			layerIndex = 0;
			Globals.config.graphics[layerIndex].drawImage(Globals.config.sprites[1], 0, 0, 0);
		}

		this.drawOverlays();

		if (Globals.config.playState == 0) {
			this.drawCursorAndSelection();
		}

		// Marker slots: top 30 only when lastStrings > 0, bottom 35 only when scrollCount > 0,
		// maxSlot 210 while more than 8 strings lie beyond lastStrings and 241 otherwise, and
		// centerSlot listSize - 35 unless the scroll test below is false, then listSize + 1.
		Globals.topSlot = Globals.server.lastStrings > 0 ? 30 : -1;
		Globals.bottomSlot = Globals.server.scrollCount > 0 ? 35 : -1;
		Globals.maxSlot = Globals.server.lastStrings + 8 < Globals.server.maxStrings ? 210 : 241;
		Globals.centerSlot = Globals.server.scrollCount + Globals.server.nameBytesB < Globals.server.isDirty ? ArtOfWarGameThread.listSize - 15 - 20 : ArtOfWarGameThread.listSize + 1;
		this.forestCount = 0;
		this.dataE = 0;

		this.drawCell(133, 0, 0, 1, 0);
		this.drawCell(135, 0, 0, 1, 0);

		if (Globals.flagW) {
			this.drawCell(148, 120, ArtOfWarGameThread.listSize, 1, 0);
		}

		if (Globals.indexZ > 0) {
			this.drawCell(149, 120, ArtOfWarGameThread.listSize, 1, 0);
		}

		// lastSyncTime is 0 outside play states 1 and 2, the frame time of the first frame in
		// them, and -1 once 500 ms have passed; -1 then holds until the state leaves 1 and 2.
		if (Globals.config.playState != 1 && Globals.config.playState != 2) {
			this.lastSyncTime = 0L;
		} else if (this.lastSyncTime == 0L) {
			this.lastSyncTime = Globals.config.frameTime;
		} else if (this.lastSyncTime > 0L && this.lastSyncTime + 500L < Globals.config.frameTime) {
			this.lastSyncTime = -1L;
		}

		// Element 152 is drawn at mid-screen in gameMode 1 when nextTime has passed or pendingFlag
		// is set, in play states 1 or 2, or in state 3 once the value from shortsQ[0],
		// tablesL[5][0] and loopCounter drops to 8 or below.
		if ((Globals.nextTime < Globals.config.frameTime || Globals.pendingFlag != 0) && Globals.config.gameMode == 1 && (Globals.config.playState == 1 || Globals.config.playState == 2 || Globals.config.playState == 3 && (Globals.shortsQ[0] + 1) * Globals.tablesL[5][0] * 8 - Globals.config.loopCounter <= 8)) {
			this.drawCell(152, 120, ArtOfWarGameThread.listSize / 2, 1, 0);
		}

		// pendingState 1 to 126 draws element 150 at the bottom and sets pendingFlag when
		// cycleCount is 1 and play state or time allow; 0 and values from 127 draw it at
		// mid-screen and clear the flag while nextTime is ahead; negative values draw nothing.
		if (Globals.pendingState >= 0) {
			if (Globals.pendingState > 0 && Globals.pendingState < 127) {
				if (this.cycleCount == 1 && (Globals.config.playState == 1 || Globals.config.playState == 2 || Globals.nextTime >= Globals.config.frameTime)) {
					Globals.pendingFlag = 1;
					this.drawCell(150, 120, ArtOfWarGameThread.listSize, 1, 0);
				}
			} else if (Globals.nextTime >= Globals.config.frameTime) {
				Globals.pendingFlag = 0;
				this.drawCell(150, 120, ArtOfWarGameThread.listSize / 2, 1, 0);
			}
		}

		if (!interactive) {
			this.drawSprites(2263, 0, 0);
		}

		this.drawCell(146, 0, ArtOfWarGameThread.listSize, 1, 0);
		if (interactive) {
			if (this.nameLength >= 0) {
				this.placeUnit(this.nameLength, 120, ArtOfWarGameThread.listSize / 2, this.nameBytesB, -1);
			} else {
				if (Globals.config.gameMode == 0) {
					this.drawCommandBar();
				} else if (this.occupant >= 0) {
					// Popup element 151 is placed at popupX and popupY; every other popup is
					// centred at 120 and half of listSize.
					this.drawCell(this.occupant, this.occupant == 151 ? this.popupX : centerX, this.occupant != 151 ? ArtOfWarGameThread.listSize / 2 : this.popupY, 1, 0);
				}

			}
		}
	}

	final void updateLayout() {
		this.sendMask = (byte) (Globals.config.mapOffsets[162] - Globals.config.mapOffsets[161]);
	}

	/**
	 * Output layout: bytes 0 and 1 hold the length, byte 2 the side index, then for each kind 0 to
	 * 2 with matching units a kind byte, a count byte and the unit records, then the terrainLength
	 * bytes that were at the start of the buffer, then side records. terrainLength ends as the
	 * full length. Example: one live unit and an empty payload give pos 11 (3 header bytes, 2 kind
	 * bytes, 6 unit bytes) and a stored length of 9 before side records.
	 */
	final void serializeState() {
		// park the existing payload at the end of the buffer while the unit records are written
		for (int index = 0; index < this.terrainLength; ++index) {
			Globals.bufferBS[Globals.bufferBS.length - this.terrainLength + index] = Globals.bufferBS[index];
		}

		Globals.bufferBS[2] = Globals.config.sideIndex;
		int pos = 3;

		// Kind 0 takes units with a non-negative id and writes six bytes each; kind 1 takes id -2
		// and kind 2 takes ids -3 and -4, writing only the unit number. The counting pass runs
		// first so the count byte precedes the records. Unit numbers are sideIndex * 50 + 1 +
		// slot, so side 1 slot 0 is 51.
		for (byte kind = 0; kind <= 2; ++kind) {
			byte count = 0;

			for (int unit = 0; unit < 50; ++unit) {
				if (kind == 0 && Globals.unitIds[unit] >= 0 || kind >= 1 && (Globals.unitIds[unit] == -1 - kind || Globals.unitIds[unit] == -4 && -1 - kind == -3)) {
					++count;
				}
			}

			if (count > 0) {
				Globals.bufferBS[pos++] = kind;
				Globals.bufferBS[pos++] = count;

				for (int unit = 0; unit < 50; ++unit) {
					if (kind == 0 && Globals.unitIds[unit] >= 0) {
						Globals.bufferBS[pos++] = (byte) (Globals.config.sideIndex * 50 + 1 + unit);
						Globals.bufferBS[pos++] = Globals.unitIds[unit];
						Globals.bufferBS[pos++] = Globals.unitLevels[unit];
						Globals.bufferBS[pos++] = Globals.unitHealth[unit];
						Globals.bufferBS[pos++] = Globals.unitAttack[unit];
						Globals.bufferBS[pos++] = Globals.unitDefense[unit];
					} else if (kind >= 1 && (Globals.unitIds[unit] == -1 - kind || Globals.unitIds[unit] == -4 && -1 - kind == -3)) {
						Globals.bufferBS[pos++] = (byte) (Globals.config.sideIndex * 50 + 1 + unit);
					}
				}
			}
		}

		// The parked payload is copied back directly after the unit records.
		for (int index = 0; index < this.terrainLength; ++index) {
			Globals.bufferBS[pos + index] = Globals.bufferBS[Globals.bufferBS.length - this.terrainLength + index];
		}

		int header = this.terrainLength += pos;
		byte side = -1;

		// Consecutive entries of one side share a record: type byte 3, the side, a count byte
		// patched through header, then kind and count pairs. An entry with a count of 0 or below
		// adds no pair and resets side, so a later entry of that side opens a new record, which
		// may end up holding zero pairs.
		for (int index = 0; index < Globals.unitSides.length; ++index) {
			if (Globals.unitSides[index] >= 0) {
				if (side != Globals.unitSides[index]) {
					Globals.bufferBS[this.terrainLength++] = 3;
					Globals.bufferBS[this.terrainLength++] = Globals.unitSides[index];
					header = this.terrainLength;
					Globals.bufferBS[this.terrainLength++] = 0;
					side = Globals.unitSides[index];
				}

				if (Globals.unitCounts[index] > 0) {
					++Globals.bufferBS[header];
					Globals.bufferBS[this.terrainLength++] = Globals.unitKinds[index];
					Globals.bufferBS[this.terrainLength++] = Globals.unitCounts[index];
				} else {
					side = -1;
				}
			}
		}

		// the first two bytes hold the payload length
		Globals.bufferBS[0] = (byte) (this.terrainLength - 2 >> 8);
		Globals.bufferBS[1] = (byte) (this.terrainLength - 2 & 255);
	}

	/**
	 * While resultTimer is non-negative a tick only advances it, and it returns to -1 after
	 * passing 3, so starting from 0 the rest of the update is skipped for four ticks.
	 */
	final void update() {
		if (Globals.resultTimer >= 0) {
			++Globals.resultTimer;
			if (Globals.resultTimer > 3) {
				Globals.resultTimer = -1;
			}
		} else {
			this.tickAction();

			// cellCounter counts ticks in play state 3 with the menu active; on reaching 25 the
			// game returns to the menu, and returnToMenu sets the counter to -1, which stops the
			// count.
			if (Globals.server.cycleCount != 0 && Globals.config.menuActive && Globals.server.cellCounter >= 0 && Globals.config.playState == 3) {
				++Globals.server.cellCounter;
				if (Globals.server.cellCounter >= 25) {
					this.returnToMenu();
				}
			}

			// Bonus timers from index 10 up count ticks and reset to -1 once they reach the limit
			// in mapData table 138 for that index.
			for (int index = 10; index < Globals.bonusTimers.length; ++index) {
				if (Globals.bonusTimers[index] >= 0) {
					++Globals.bonusTimers[index];
					if (Globals.bonusTimers[index] >= Globals.config.mapData[Globals.config.mapOffsets[138] + index]) {
						Globals.bonusTimers[index] = -1;
					}
				}
			}

			switch (Globals.config.gameMode) {
				case 0:
					// Action 14 drops the pending key and returns before the key-repeat handling
					// at the end.
					if (this.actionId == 14) {
						Globals.config.pendingKey = -1;
						return;
					}

					// A pending task with an ad or exit request shows text 15 for an exit and 13
					// otherwise, waits 200 ms and clears only the flag that was handled.
					if (Config.pendingTask != null && (ArtOfWarGameThread.adShown || ArtOfWarGameThread.exitRequested) && this.actionId != 125) {
						boolean exitPending = ArtOfWarGameThread.exitRequested;
						this.startDialog(null, Graphics.getText(exitPending ? 15 : 13), this.actionId, true, false, 0, true, false);
						Config.pause(200L);
						if (exitPending) {
							ArtOfWarGameThread.exitRequested = false;
						} else {
							ArtOfWarGameThread.adShown = false;
						}

						Globals.config.pendingKey = -1;
						return;
					}

					labels = (String[]) Config.settingsTable.get("SCREE" + new String(new byte[]{78, 95, 87, 73}));
					// These action ids go to confirmSelection, 98 cycles the selection, and every
					// other id goes through handleActionInput and the counter pass.
					if (this.actionId != 9 && this.actionId != 10 && this.actionId != 11 && this.actionId != 57 && this.actionId != 58 && this.actionId != 116 && this.actionId != 121 && this.actionId != 122) {
						if (this.actionId == 98) {
							this.cycleSelection();
							break;
						} else {
							this.handleActionInput();
							this.errorCount = Math.abs(Painter.getVersionCode());

							// counters stored under these keys drop by 100 per pass; when one runs out a dialog is shown
							for (int index = 0; index < this.labels.length; ++index) {
								int remaining = Config.getInt(this.labels[index], this.errorCount + index);
								// Counters are not decreased on difficulty 3 or while one of the
								// listed actions is active.
								if (remaining > 0 && Globals.difficulty != 3 && this.actionId != 8 && this.actionId != 9 && this.actionId != 10 && this.actionId != 11 && this.actionId != 12 && this.actionId != 125 && this.actionId != 13 && this.actionId != 14 && this.actionId != 89 && this.actionId != 15) {
									remaining -= 100;
									if (remaining <= 0) {
										Globals.config.gameMode = 0;
										this.actionId = -1;

										try {
											this.startDialog(Config.carrierOffers[0], Config.carrierOffers[1], -1, true, false, 3, false, true);
										} catch (Throwable dialogError) {
											Globals.config = null;
										}

										try {
											Config.pause(191L);
											Globals.config.pendingKey = -1;
											return;
										} catch (Exception pauseError) {
											return;
										}
									}

									// The decreased value is stored back as a decimal string under
									// the same key.
									Config.settingsTable.put(this.labels[index], "" + remaining);
								}
							}
							break;
						}
					}

					this.confirmSelection();
					break;
				// A pending command takes priority and drops the key; otherwise, with no name
				// sprite showing, processCommand runs when no popup is open and handleInput when
				// one is.
				case 1:
					this.handleMenuInput();
					if (this.pendingCommand >= 0) {
						this.handleCommandState();
						Globals.config.pendingKey = -1;
						break;
					}

					if (this.nameLength < 0) {
						if (this.occupant == -1) {
							this.processCommand();
						} else {
							this.handleInput();
						}
					}
					break;
				case 2:
					this.handleListNavigation();
			}

			// A held key increments keyRepeat each tick and is dropped once keyReady is set.
			if (Globals.config.pendingKey != -1) {
				++Globals.config.keyRepeat;
				if (Globals.config.keyReady) {
					Globals.config.pendingKey = -1;
				}
			}

		}
	}

	/**
	 * Leaves play for mode 0. In a non-zero mode with loadedB set, sprite 270 becomes the name
	 * sprite that drawScene and onReset place at mid-screen. actionCount 4 makes the next
	 * drawScene or onReset repaint layer 0, and the applied action is cycleCount + 38.
	 */
	final void returnToMenu() {
		if (Globals.config.gameMode != 0 && Globals.config.loadedB) {
			this.nameLength = 270;
			this.nameBytesB = 0;
		}

		Globals.server.cellCounter = -1;
		Globals.config.gameMode = 0;
		this.actionCount = 4;
		this.actionId = -1;
		this.applyAction(Globals.server.cycleCount + 39 - 1, true);
		this.frameDirty = true;
	}

	/**
	 * Prepares a new battle and enters mode 1 with the menu active. For each side, both moveTable
	 * entries take values from textBuffer offsets 5252 and 5353 of the first slots in that side's
	 * range (1 to 50, or 51 to 100) whose 5454 byte is neither 0 nor -1 and whose mapData table
	 * 106 entry is a multiple of 3. The first match fills entries 0 and 1 and the second
	 * overwrites entry 1, so one match appears twice and no match leaves zeros.
	 */
	final void startBattle() {
		this.finished = true;
		this.enterLevel();
		Globals.server.resetQueue();
		Globals.server.clearBoard();
		this.reset();

		for (int side = 0; side < 2; ++side) {
			Globals.sideTotals[side] = 0;
			Globals.sideTotalsB[side] = 0;

			for (int entry = 0; entry < 2; ++entry) {
				this.moveTable[side][entry][0] = this.moveTable[side][entry][1] = 0;
			}

			int found = 0;

			for (int slot = side * 50 + 1; slot < (side + 1) * 50 + 1 && found < 2; ++slot) {
				if ((Globals.config.textBuffer[slot + 5454] + 1 & 255) > 1 && Globals.config.mapData[Globals.config.mapOffsets[106] + Globals.config.textBuffer[slot + 5656]] % 3 == 0) {
					for (int entry = found; entry < 2; ++entry) {
						this.moveTable[side][entry][0] = Globals.config.textBuffer[slot + 5252];
						this.moveTable[side][entry][1] = Globals.config.textBuffer[slot + 5353];
					}

					++found;
				}
			}
		}

		this.hangarCount = this.computeChecksum();
		this.actionMode = -1;
		Globals.config.gameMode = 1;
		this.actionCount = 4;
		Globals.config.menuActive = true;
	}

	/**
	 * Clears per-turn selection state. In mode 0 the listed action ids switch back to mode 1 with
	 * a layer-0 repaint; in mode 1 an open popup is closed, releasing the selection first when it
	 * is element 136.
	 */
	final void resetTurn() {
		this.rallyY = -1;
		if (Globals.config.gameMode == 0 && (this.actionId == 65 || this.actionId == 68 || this.actionId == 70 || this.actionId == 69 || this.actionId == 114 || this.actionId == 66)) {
			Globals.config.gameMode = 1;
			this.actionCount = 4;
		}

		this.factionCodeB = 0;
		this.checkByte = -1;
		this.captureFlagA = -1;
		if (Globals.config.gameMode == 1 && this.occupant != -1) {
			if (this.occupant == 136) {
				this.releaseSelection();
			}

			this.occupant = -1;
		}

	}

	/**
	 * Draws the minimap on layer 0 while actionCount is not -1, then on layer 1 the background, a
	 * drawRegion call with the shifted window and sizes hillCount and riverCount, sprite 2141 at a
	 * position scaled by chatMessage, and a second drawRegion call with 0, 0, 1000, 1000.
	 */
	final void renderOverlay() {
		if (this.actionCount != -1) {
			layerIndex = 0;
			this.drawMinimap();
		}

		layerIndex = 1;
		Globals.config.graphics[layerIndex].drawImage(Globals.config.sprites[0], 0, 0, 0);
		this.drawRegion(Globals.config.graphics[layerIndex], this.dataE + 15 + this.cityCount, this.forestCount + 10 + this.bitCount, this.hillCount, this.riverCount);
		this.drawSprites(2141, this.cityCount + (this.depotCount - this.bitMask) * this.chatMessage - 200, this.bitCount + (this.resendLimit - this.mineCount) * this.chatMessage - 200);
		this.drawRegion(Globals.config.graphics[layerIndex], 0, 0, 1000, 1000);
	}

	/**
	 * Layer 0 is repainted only while actionCount is not -1: sprites[1] for action 18, sprite 2268
	 * with isSurrendered set when neither menu flag is set or action 125 has the overlay, else the
	 * non-interactive scene. Setting actionCount to -1 then limits this to one repaint. Layer 1 is
	 * drawn every call.
	 */
	@Override
	final void onReset() {
		if (this.actionCount != -1) {
			layerIndex = 0;
			if (this.actionId == 18) {
				Globals.config.graphics[layerIndex].drawImage(Globals.config.sprites[1], 0, 0, 0);
			} else if (!Globals.config.menuActive && !Globals.config.menuFlag || this.actionId == 125 && Globals.overlayActive) {
				this.drawSprites(2268, 0, 0);
				this.isSurrendered = true;
			} else {
				this.drawScene(false);
				this.isSurrendered = false;
			}

			this.actionCount = -1;
		}

		layerIndex = 1;
		Globals.config.graphics[layerIndex].drawImage(Globals.config.sprites[0], 0, 0, 0);
		if (this.nameLength >= 0) {
			this.placeUnit(this.nameLength, 120, ArtOfWarGameThread.listSize / 2, this.nameBytesB, -1);
		} else {
			this.drawCommandBar();
		}

		if (!Globals.config.menuActive && !Globals.config.menuFlag && this.actionId != 16 && this.actionId != 17 && this.actionId != 18) {
			this.drawCell(134, 120, 0, 1, 0);
		}

		this.drawCell(146, 0, ArtOfWarGameThread.listSize, 1, 0);
		// The countdown is shown as minutes and zero-padded seconds; 125 seconds left gives 125 /
		// 60 = 2 and 125 % 60 = 5, shown as 2:05. Nothing is drawn once the event time has passed.
		if (Globals.config.nextEventTime >= Globals.config.frameEndTime) {
			long seconds = (Globals.config.nextEventTime - Globals.config.frameEndTime) / 1000L;
			Graphics.drawText(210, 20, 0, seconds / 60L + ":" + (seconds % 60L < 10L ? "0" : "") + seconds % 60L, -1);
			Globals.text.drawEntries(Globals.config.graphics[layerIndex]);
		}
	}

	/**
	 * Applies the touch movement since lastTouch to the active control and then stores touchPos as
	 * lastTouch, so each delta is used once. In mode 1 with a popup open it scrolls or moves the
	 * cursor; in mode 0 it scrolls, or for some actions changes a value; other modes leave
	 * lastTouch unchanged.
	 */
	public final void handleInput2() {
		if (Globals.config.gameMode == 1 && this.occupant >= 0) {
			if (Globals.inputMode == 0) {
				this.adjustScroll(Globals.touchPos - Globals.lastTouch);
			} else {
				this.moveCursor(Globals.touchPos - Globals.lastTouch);
			}

			Globals.lastTouch = Globals.touchPos;
		} else if (Globals.config.gameMode == 0) {
			if (Globals.inputMode == 0) {
				this.scrollCursor(Globals.touchPos - Globals.lastTouch);
			} else {
				if (this.actionId == 64) {
					// Adding maxTiles * 10 keeps the sum non-negative before the modulo for deltas
					// down to that size, so moves wrap around. Example: maxTiles 6, sessionId 0,
					// delta -1 gives (0 + 60 - 1) % 6 = 5.
					this.sessionId = (this.sessionId + this.maxTiles * 10 + Globals.touchPos - Globals.lastTouch) % this.maxTiles;
					this.actionChanged = true;
				} else if (this.actionId == 98) {
					this.actionParam = (this.actionParam + this.maxTiles * 10 + Globals.touchPos - Globals.lastTouch) % this.maxTiles;
					this.actionChanged = true;
				} else if (this.actionId != 53 && this.actionId != 60 && this.actionId != 65) {
					if (this.actionId == 55) {
						int delta = Globals.touchPos - Globals.lastTouch;
						int amount;
						// keep the traded amount within what is available and below 99
						if (delta < 0) {
							// A negative move can take back at most the amount already traded; a
							// positive one is limited by indexS and by 99 minus base and amount.
							// Example: base 90, traded 5, indexS 10, delta 7 gives min(7, 10, 4) =
							// 4.
							amount = Math.max(delta, -Globals.tradeAmounts[this.actionParam]);
						} else {
							amount = Math.min(Math.min(delta, Globals.indexS), 99 - (Globals.tradeBase[this.actionParam + 1] + Globals.tradeAmounts[this.actionParam]));
						}

						Globals.tradeAmounts[this.actionParam] += amount;
						// indexS moves opposite to the traded amount, so their sum stays the same.
						Globals.indexS -= amount;
					}
				} else {
					// Actions 53, 60 and 65 wrap by checksum and page in steps of 20: when
					// actionParam / 20 changes, levelCount and comboCount follow and action 14 is
					// applied. Example: checksum 45, actionParam 19, delta 1 gives 470 % 45 = 20,
					// page 1, so the action is applied.
					this.actionParam = (this.actionParam + this.checksum * 10 + Globals.touchPos - Globals.lastTouch) % this.checksum;
					// actionChanged latches true after the first non-zero delta and is not cleared
					// here.
					if (!this.actionChanged) {
						this.actionChanged = Globals.touchPos - Globals.lastTouch != 0;
					}

					if (this.actionParam / 20 != this.comboCount) {
						this.levelCount = this.actionParam;
						this.comboCount = this.actionParam / 20;
						this.applyAction(14, true);
					}
				}
			}

			Globals.lastTouch = Globals.touchPos;
		}

	}
}
