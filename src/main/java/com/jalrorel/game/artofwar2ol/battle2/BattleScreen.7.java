package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;

/**
 * Battle-screen drawing helpers: shop entries, unit sprites with order overlays,
 * perspective-scaled frames and touch-area bookkeeping, all reading GameState tables.
 */
public final class BattleScreen extends BattleMap {

	int counter;

	private void drawUnitShopItem(int kind, int mode, int x, int y, int slot) {
		// The number of entries in the current sub-category is the gap between two consecutive
		// start offsets in the table, so subIndices must stay one below the last offset.
		this.mapWidth = GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108] + GameState.subIndices[GameState.categoryIndex] + 1]
				- GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108] + GameState.subIndices[GameState.categoryIndex]];
		// Clamps the selection into 0..mapWidth-1; with an empty sub-category mapWidth-1 is -1 and
		// the clamp yields -1.
		this.actionArg = Math.min(Math.max(this.actionArg, 0), this.mapWidth - 1);
		int index = GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 107] + GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108] + GameState.subIndices[GameState.categoryIndex]]
				+ this.actionArg];
		byte tile = GameState.session.unitTypes[index];
		switch (kind) {
		case 0:
			if (this.actionArg > 0) {
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameState.buttonFrames[10] >= 0)
					drawAnimated(x, y, slot, GameState.buttonFrames[10], -1);
			}
			break;

		case 1:
			if (this.actionArg < this.mapWidth - 1) {
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameState.buttonFrames[11] >= 0)
					drawAnimated(x, y, slot, GameState.buttonFrames[11], -1);
			}
			break;
		case 2:
			// The increase button only shows while the count is below 50, the decrease button only
			// while it is above 0.
			if (GameState.unitCounts[actionArg] < 50) {
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameState.buttonFrames[12] >= 0)
					drawAnimated(x, y, slot, GameState.buttonFrames[12], -1);
			}
			break;
		case 3:
			if (GameState.unitCounts[actionArg] > 0) {
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameState.buttonFrames[13] >= 0)
					drawAnimated(x, y, slot, GameState.buttonFrames[13], -1);
			}
			break;
		case 4:
			// Moves from the unit index to its description text id.
			index += 212;
			ScrollableText.addSimple(y, slot, 1, index);
			break;

		case 5:
			if (GameLoop.hasB01) {
				if (this.portraitDirty) {
					try {
						// Portrait files are named with a two-digit, zero-padded number, e.g.
						// portrait 4 loads "/r/u05". Loading runs only while portraitDirty is set;
						// a failed load keeps the previous renderer and still clears the flag.
						this.renderer = Sprite.load("/r/u"
								+ (GameState.unitPortraits[GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 107]
										+ GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108]
												+ GameState.subIndices[GameState.categoryIndex]]
										+ this.actionArg]] + 1 < 10 ? "0"
										+ (GameState.unitPortraits[GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 107]
												+ GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108]
														+ GameState.subIndices[GameState.categoryIndex]]
												+ this.actionArg]] + 1) : (GameState.unitPortraits[GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 107]
										+ GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108]
												+ GameState.subIndices[GameState.categoryIndex]]
										+ this.actionArg]] + 1)));
					} catch (Exception e) {

					}
					this.portraitDirty = false;
				}

				// If no portrait has ever loaded, renderer may still be null here and getWidth
				// throws.
				tryPaintFrame(GameState.world.canvases[this.bufferIndex], this.renderer, 0, 0,
						this.renderer.getWidth(), this.renderer.getHeight(), y + 15, slot + 10, 0);
			} else
				drawFrame(GameState.unitPortraits[GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 107]
						+ GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108] + GameState.subIndices[GameState.categoryIndex]]
						+ this.actionArg]] + x, y, slot);
			break;
		case 6:
			ScrollableText.addText(y, slot, 1, "" + GameState.unitCounts[this.actionArg], -1);
			break;
		case 7:
			ScrollableText.addText(y, slot, 1, ""
					+ GameState.world.unitStats[4][tile], -1);
			break;
		case 8:
			ScrollableText.addText(y, slot, 1, ""
					+ GameState.world.unitStats[2][tile], -1);
			break;
		case 9:
			ScrollableText.addText(y, slot, 1, ""
					+ (10 - GameState.world.unitStats[0][tile]), -1);
			break;
		case 10:
			ScrollableText.addText(y, slot, 1, ""
					+ GameState.world.values[tile + GameState.world.valueOffsets[5]]
					* GameState.session.rates[0] / 10, -1);
			break;
		case 11:
			if (this.actionArg == GameState.world.unitData[-selectedUnit + 6868])
				if (mode == 0)
					drawFrame(x, y, slot);
				else {
					int j = 0;
					int hpPerUnit = GameState.world.table[tile + GameState.world.tableOffsets[53]]
							* GameState.session.multipliers[GameState.world.table[GameState.world.tableOffsets[106]
									+ GameState.world.unitData[-selectedUnit + 5656]]]
							/ 10
							* 20;
					int bonusHP = (GameState.techLevels[GameState.world.playerIndex] >= GameState.world.techRequirement) ? GameState.techBonuses[GameState.world.playerIndex][10
							+ GameState.world.table[GameState.world.tableOffsets[106] + GameState.world.unitData[-selectedUnit + 5656]] % 3
							- 1]
							: 0;
					// Dividing by 20 plus the tech bonus lowers the per-unit share as the bonus
					// rises, so the same total gives more units. With no bonus, hpPerUnit is back
					// to table value times multiplier over 10, e.g. 60*10/10*20/20 = 60. A zero
					// result makes the next division throw.
					hpPerUnit /= 20 + bonusHP;
					// Scales the stored value by 52 before dividing, so the bar count comes out in
					// frame-1482 width units; integer division truncates toward zero.
					int units = GameState.world.unitData[-selectedUnit + 6565] * 52 / hpPerUnit;
					// Draws full-width bar pieces one after another, each offset by the piece
					// width; a piece width of 0 in frameInfo makes this division throw.
					for (; j < units
							/ (GameState.world.frameInfo[3][1482] & 0xFF); j++) {
						this.barWidth = GameState.world.frameInfo[3][1482] & 0xFF;
						drawScaledFrame(x, this.barWidth * j + y, slot);
					}
					// The remainder becomes the width of the last, partial piece drawn after the
					// full ones, e.g. units 17 with width 5 gives three full pieces and a 2-wide
					// piece.
					this.barWidth = units % (GameState.world.frameInfo[3][1482] & 0xFF);
					drawScaledFrame(x, j * (GameState.world.frameInfo[3][1482] & 0xFF) + y, slot);
				}
			break;
		case 15:
			// remember where the button was drawn
			byte my;
			if (mode == 0) {
				my = 4;
			} else if (mode == 1) {
				my = 6;
			} else if (mode == 2) {
				my = 2;
			} else if (mode == 3) {
				my = 8;
			} else if (mode == 4) {
				my = 1;
			} else if (mode == 5) {
				my = 0;
			} else if (mode == 6) {
				my = 3;
			} else {
				my = 5;
			}
			GameState.touchAreas[0][my] = y;
			GameState.touchAreas[1][my] = slot;
			GameState.touchAreas[2][my] = GameState.world.frameInfo[3][x];
			GameState.touchAreas[3][my] = GameState.world.frameInfo[4][x];
			break;
		}
	}

	private static void drawLine(AbstractGraphics g,
			int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	private void onSoftKey(boolean left) {
		GameState.world.focus = -1;
		// A disabled soft key does nothing, and the focus is cleared before this check, so it is
		// cleared even then.
		if ((left && !GameState.leftKeyEnabled) || (!left && !GameState.rightKeyEnabled))
			return;
		switch (GameState.keyAction) {
			case 0:
			case 1:
				resetState();
				break;
			case 3:
				GameState.world.openLink(GameConfig.marketUrl);
				break;
			case 4:
				if (!left) {
					resetState();
					break;
				}
				// The link opens only when the check on the packed bytes passes.
				if (GameConfig.check(GameConfig.pack(
						GameConfig.emptyBytes, true)))
					GameState.world.openLink((String) null);
				break;
			case 5:
				GameState.world.openLink((String) null);
				break;
			default:
				return;
		}

	}

	private boolean canPlace(int sx, int sy,
			int objType) {
		// Object types from 121 up take a single cell; smaller types use their footprint height
		// and width from frameInfo.
		for (int y = sy; y < sy +
				(objType >= 121 ? 1
						: GameState.world.frameInfo[19][objType]); y++) {
			for (int x = sx; x < sx +
					(objType >= 121 ? 1
							: GameState.world.frameInfo[18][objType]); x++) {
				// A cell is free only if it has terrain 0, both visibility bit planes set for this
				// player (bit x&31 of word x>>5), and no occupant.
				if (GameState.world.terrain[y][x] == 0
						&& (GameState.world.visibility[GameState.world.playerIndex][0][x >> 5][y] >> (x & 31) & 1) != 0
						&& (GameState.world.visibility[GameState.world.playerIndex][1][x >> 5][y] >> (x & 31) & 1) != 0
						&& GameState.occupants[y][x] < 0)
					continue;
				return false;
			}
		}

		// For single-cell types the placement flag is also narrowed by canMoveTo; for others the
		// stored flag is returned unchanged.
		if (objType >= 121 && this.placementValid)
			this.placementValid = canMoveTo(sx, sy);

		return this.placementValid;
	}

	private void drawBattleUnit(int unit, int x, int y) {
		if (GameState.world.playerIndex == 1) {
			if (GameState.world.unitData[unit + 4949] >= 121 && GameState.world.unitData[unit + 4949] <= 123)
				drawFrame(GameState.world.unitData[unit + 4949] + 1437 - 121, x, y);
			if (GameState.world.unitData[unit + 5050] >= 121 && GameState.world.unitData[unit + 5050] <= 123)
				drawFrame(GameState.world.unitData[unit + 5050] + 1437 - 121,
						GameState.world.table[GameState.world.tableOffsets[1] + GameState.world.unitData[unit + 404]] + x,
						GameState.world.table[GameState.world.tableOffsets[1] + 8 + GameState.world.unitData[unit + 404]] + y);
		}
		int sx = x + GameState.world.unitData[unit + 202];
		int sy = y + GameState.world.unitData[unit + 303];
		// Units 1..50 belong to player 0 and 51..100 to player 1, so this tests that the unit is
		// on the viewing player's side.
		if (GameState.world.unitData[unit + 1616] > 0 && unit > GameState.world.playerIndex * 50
				&& unit <= (GameState.world.playerIndex + 1) * 50 && (GameState.world.unitData[unit + 2929] & 1) != 0)
			drawFrame(3 - GameState.world.table[GameState.world.tableOffsets[68] + GameState.world.unitData[unit + 2323]] + 1811,
					sx - 90, sy - 60);
		int anim;
		// Animation ids from 10 up are direct offsets from 231; smaller ids come from the per-type
		// base, plus 8 for an idle variant of types 0..3 when any of the low three flag bits are
		// set, plus the facing.
		if (GameState.world.unitData[unit + 1414] >= 10)
			anim = GameState.world.unitData[unit + 1414] + 231 - 10;
		else
			anim = GameState.session.animBase(GameState.world.unitData[unit + 2323], GameState.world.unitData[unit + 1414])
					+ ((1 << GameState.world.unitData[unit + 2323] & 0xf) != 0
							&& GameState.world.unitData[unit + 1414] == 0
							&& (GameState.world.unitData[unit + 2828] & 7) != 0 ? 8 : 0)
					+ GameState.world.unitData[unit + 404];
		int frames = GameState.world.animInfo[12][anim] - GameState.world.animInfo[11][anim] + 1;
		// the unit lies inside the rectangle being dragged out
		boolean inSelection = this.dragStartX >= 0 && unit > GameState.world.playerIndex * 50
				&& unit <= (GameState.world.playerIndex + 1) * 50
				&& Math.min(this.dragStartX, this.dragEndX) <= GameState.world.unitData[unit + 0]
				&& Math.max(this.dragStartX, this.dragEndX) >= GameState.world.unitData[unit + 0]
				&& Math.min(this.dragStartY, this.dragEndY) <= GameState.world.unitData[unit + 101]
				&& Math.max(this.dragStartY, this.dragEndY) >= GameState.world.unitData[unit + 101];
		// A frame counter past the animation length falls back to the first frame instead of
		// indexing beyond it.
		int frame = GameState.world.animInfo[11][anim]
				+ (GameState.world.unitData[unit + 1313] < frames ? GameState.world.unitData[unit + 1313] : 0);
		drawUnitSprite(unit, GameState.world.animInfo[13][frame], sx + GameState.world.frameInfo[15][frame],
				sy + GameState.world.frameInfo[16][frame], unit >= 51);
		if (GameState.world.unitData[unit + 1616] > 0 && (unit - 1) / 50 == GameState.world.playerIndex
				&& ((GameState.world.unitData[unit + 2929] & 1) != 0 || this.selectedUnit == unit || inSelection)) {
			drawFrame((GameState.world.table[GameState.world.tableOffsets[53] + GameState.world.unitData[unit + 2323]] - 30) / 12 + 1854,
					sx - 90, sy - 60);
			// Bar width is proportional to current over maximum value; barLevel picks one of three
			// colour stages, e.g. value 1 gives level 0 and full value gives level 2 whenever the
			// maximum exceeds 2.
			this.barWidth = ((GameState.world.table[GameState.world.tableOffsets[53] + GameState.world.unitData[unit + 2323]] - 30) / 12 * 2 + 12)
					* GameState.world.unitData[unit + 1616]
					/ GameState.world.table[GameState.world.tableOffsets[53] + GameState.world.unitData[unit + 2323]];
			this.barLevel = (GameState.world.unitData[unit + 1616] - 1) * 3
					/ GameState.world.table[GameState.world.tableOffsets[53] + GameState.world.unitData[unit + 2323]];
			drawScaledFrame(1479 - this.barLevel, this.barX, this.barY);
		}
		if (GameState.world.unitData[unit + 1616] > 0) {
			if (this.selectedUnit == unit && this.markerFrame >= 0)
				drawAnimated(this.markerFrame, sx, sy, Math.max(this.markerPhase, 0), -1);
			if (inSelection)
				drawAnimated(((1 << GameState.world.unitData[unit + 2323] & 0x403f) == 0 ? 1 : 0) + 253, sx, sy,
						Math.max(this.markerPhase, 0), -1);
			if ((unit - 1) / 50 == GameState.world.playerIndex && (GameState.world.unitData[unit + 2828] & 0x40) != 0)
				drawFrame(1874, sx - 90, sy - 60);
			if (unit > GameState.world.playerIndex * 50 && unit <= (GameState.world.playerIndex + 1) * 50
					&& GameState.world.phase == 0) {
				int slot = unit - GameState.world.playerIndex * 50 - 1;
				// -2 marks a slot with a pending marker only; -3 and -4 pick fixed icons, other
				// negatives fall back to the unit's own target.
				if (GameState.orderTargetX[slot] == -2) {
					drawFrame(1874, sx - 90, sy - 60);
				} else {
					int base;
					int offset;
					if (GameState.orderTargetX[slot] != -3 && GameState.orderTargetX[slot] != -4) {
						byte targetY = -1;
						byte targetX;
						byte order;
						if (GameState.orderTargetX[slot] >= 0) {
							targetX = GameState.orderTargetX[slot];
							targetY = GameState.orderTargetY[slot];
							order = GameState.orderTypes[slot];
							offset = GameState.orderFlags[slot] > 0 ? 1 : 0;
						} else if (GameState.world.unitData[unit + 1717] == GameState.world.unitData[unit + 0]
								&& GameState.world.unitData[unit + 1818] == GameState.world.unitData[unit + 101]) {
							offset = 0;
							targetX = -1;
							order = 0;
						} else {
							targetX = GameState.world.unitData[unit + 1717];
							targetY = GameState.world.unitData[unit + 1818];
							order = GameState.world.unitData[unit + 1919];
							offset = GameState.world.unitData[unit + 1515] > 0 ? 1 : 0;
						}
						if (targetX < 0)
							return;
						// Colour depends on the order kind and on whether the unit is selected.
						GameState.world.canvases[this.bufferIndex].setColor(order == 0
								? (this.selectedUnit == unit ? 7268864 : 7977307)
								: (this.selectedUnit == unit ? 16711680 : 13984575));
						AbstractGraphics graphics = GameState.world.canvases[this.bufferIndex];
						// Adds half a 30x20 cell to both ends so the line runs from cell centre to
						// cell centre, with the target converted from map cells using the scroll
						// offset.
						drawLine(graphics, this.originX + 15 + sx + 15, this.originY + 10 + sy + 10,
								(targetX - GameState.session.scrollX) * 30 + this.originX + 15 + 15,
								(targetY - GameState.session.scrollY) * 20 + this.originY + 10 + 10);
						base = 1874;
						if (order == 0)
							offset++;
						else if (order == 127)
							offset = 6;
						else
							offset += 3;
					} else {
						base = 1879;
						// -3 gives offset 0 and -4 gives offset 2 from the second icon base.
						offset = (-3 - GameState.orderTargetX[slot]) * 2;
					}
					drawFrame(offset + base, sx - 90, sy - 60);
				}
			}
		}
	}

	private void drawBuildingShopItem(int kind, int mode, int x, int y, int slot) {
		this.mapWidth = GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108] + GameState.subIndices[GameState.categoryIndex] + 1]
				- GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108] + GameState.subIndices[GameState.categoryIndex]];
		this.actionArg = Math
				.min(Math.max(this.actionArg, 0), this.mapWidth - 1);
		int index = GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 107] + GameState.world.table[GameState.world.tableOffsets[GameState.categoryIndex * 2 + 108]
				+ GameState.subIndices[GameState.categoryIndex]] + this.actionArg];
		switch (kind) {
		case 0:
			if (this.actionArg > 0)
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameState.buttonFrames[10] >= 0)
					drawAnimated(x, y, slot, GameState.buttonFrames[10], -1);
			break;
		case 1:
			if (this.actionArg < this.mapWidth - 1)
				if (mode == 0)
					drawFrame(x, y, slot);
				else if (GameState.buttonFrames[11] >= 0)
					drawAnimated(x, y, slot, GameState.buttonFrames[11], -1);
			break;
		case 2:
			index += 226;
			ScrollableText.addSimple(y, slot, 1, index);
			break;
		case 3:
			if (GameLoop.hasB01) {
				if (this.portraitDirty) {
					try {
						this.renderer = Sprite.load("/r/b"
								+ (GameState.buildingPortraits[index] + 1 < 10 ? "0"
										+ (GameState.buildingPortraits[index] + 1) : (GameState.buildingPortraits[index] + 1)));
					} catch (Exception e) {

					}
					this.portraitDirty = false;
				}

				tryPaintFrame(GameState.world.canvases[this.bufferIndex], this.renderer, 0, 0,
						this.renderer.getWidth(), this.renderer.getHeight(), y + 15, slot + 10, 0);
			} else
				drawFrame(GameState.buildingPortraits[index] + x, y, slot);
			break;
		case 4:
			ScrollableText.addText(y, slot, 1, ""
					+ GameState.world.values[index + GameState.world.valueOffsets[6]], -1);
			break;
		case 5:
			ScrollableText.addText(y, slot, 1, ""
					+ GameState.world.table[index + GameState.world.tableOffsets[72]], -1);
			break;

		case 15:
			// remember where the button was drawn
			byte my;
			if (mode == 0) {
				my = 4;
			} else if (mode == 1) {
				my = 6;
			} else if (mode == 2) {
				my = 0;
			} else if (mode == 3) {
				my = 3;
			} else {
				my = 5;
			}
			GameState.touchAreas[0][my] = y;
			GameState.touchAreas[1][my] = slot;
			GameState.touchAreas[2][my] = GameState.world.frameInfo[3][x];
			GameState.touchAreas[3][my] = GameState.world.frameInfo[4][x];
			break;
		}
	}

	private void drawScaledFrame(int i, int x, int y) {
		// Frames from 2363 up are only drawn when the full frame set is present.
		if (!GameState.world.fullFrames && i >= 2363)
			return;
		byte type = GameState.world.frameInfo[0][i];
		try {
			int obF = type & 255;

			// scale the position toward the perspective origin
			if (this.perspectiveX > -1000) {
				// The vertical shift grows with horizontal distance from perspectiveX; -1000 or
				// below turns perspective off. Horizontal scaling is done around the frame's
				// centre, using its width, so a frame shrinks toward its own middle.
				y += (x - this.perspectiveX)
						* (GameState.world.table[GameState.world.tableOffsets[14] + 32
								+ this.perspectiveIndex]) / 100;
				x = (x - this.perspectiveX - 15 + (GameState.world.frameInfo[3][i] &
						255) / 2)
						* (GameState.world.table[GameState.world.tableOffsets[14]
								+ this.perspectiveIndex]) / 100
						- (GameState.world.frameInfo[3][i] & 255)
								/ 2 + 15 + this.perspectiveX;
			}

			x += (this.originX + 15);
			y += (this.originY + 10);
			// Types 47 to 50 are drawn primitives using a palette colour; type 50 multiplies all
			// coordinates by 4. Any other type is an image strip, with type 7 swapping to the next
			// image when alternateFrame is set.
			switch (obF) {
				case 47:
					GameState.world.canvases[this.bufferIndex]
							.setColor(ColorPalette.PALETTE[GameState.world.frameInfo[5][i]
									& 255]);
					drawLine(GameState.world.canvases[this.bufferIndex],
							(GameState.world.frameInfo[1][i] & 255)
									+ x,
							(GameState.world.frameInfo[2][i] & 255)
									+ y,
							(GameState.world.frameInfo[3][i] & 255)
									+ x,
							(GameState.world.frameInfo[4][i] & 255)
									+ y);
					break;
				case 48:
					GameState.world.canvases[this.bufferIndex]
							.setColor(ColorPalette.PALETTE[GameState.world.frameInfo[5][i]
									& 255]);
					fillRect(GameState.world.canvases[this.bufferIndex],
							(GameState.world.frameInfo[1][i] & 255)
									+ x,
							(GameState.world.frameInfo[2][i] & 255)
									+ y,
							GameState.world.frameInfo[3][i] & 255,
							GameState.world.frameInfo[4][i] & 255);
					break;
				case 49:
					GameState.world.canvases[this.bufferIndex]
							.setColor(ColorPalette.PALETTE[GameState.world.frameInfo[5][i]
									& 255]);
					drawRect(GameState.world.canvases[this.bufferIndex],
							(GameState.world.frameInfo[1][i] & 255)
									+ x,
							(GameState.world.frameInfo[2][i] & 255)
									+ y,
							GameState.world.frameInfo[3][i] & 255,
							GameState.world.frameInfo[4][i] & 255);
					break;
				case 50:
					GameState.world.canvases[this.bufferIndex]
							.setColor(ColorPalette.PALETTE[GameState.world.frameInfo[5][i]
									& 255]);
					fillRect(GameState.world.canvases[this.bufferIndex],
							((GameState.world.frameInfo[1][i] & 255) << 2)
									+ x,
							((GameState.world.frameInfo[2][i] & 255) << 2)
									+ y,
							(GameState.world.frameInfo[3][i] & 255) << 2,
							(GameState.world.frameInfo[4][i] & 255) << 2);
					break;
				default:
					tryPaintFrame(GameState.world.canvases[this.bufferIndex],
							GameState.world.images[0][obF
									+ ((obF == 7 && this.alternateFrame) ? 1
											: 0)],
							GameState.world.frameInfo[1][i] & 255,
							GameState.world.frameInfo[2][i] & 255,
							(i >= 1477 && i <= 1483) ? this.barWidth
									: (GameState.world.frameInfo[3][i] & 255),
							GameState.world.frameInfo[4][i] & 255, x, y, 20);
			}

		} catch (Exception exception) {

		}
	}

	private void drawAbilityItem(int optionType, int squadIndex, int buttonType, int x, int y) {
		// Moves the selection to an available entry before any option reads it.
		this.actionArg = nextAvailable(this.actionArg, 0);

		switch (optionType) {
			case 0:
				if (GameState.world.unitData[-selectedUnit + 6868] >= 0
						|| nextAvailable(this.actionArg, -1) < 0)
					return;
				if (squadIndex == 0)
					drawFrame(buttonType, x, y);
				else if (GameState.buttonFrames[10] >= 0)
					drawAnimated(buttonType, x, y, GameState.buttonFrames[10],
							-1);
				break;

			case 1:
				if (GameState.world.unitData[-selectedUnit + 6868] >= 0
						|| nextAvailable(this.actionArg, 1) < 0)
					return;
				if (squadIndex == 0)
					drawFrame(buttonType, x, y);
				else if (GameState.buttonFrames[11] >= 0)
					drawAnimated(buttonType, x, y, GameState.buttonFrames[11],
							-1);
				break;

			case 2:
				// The first call records the region's top-left and the second turns it into a size
				// and opens the info panel, once, after which regionPending is cleared.
				if (regionPending) {
					if (squadIndex == 0) {
						this.recordIntBy = x;
						this.stringBytesBz = y;
					} else {
						regionWidth = x - this.recordIntBy;
						regionHeight = y - this.stringBytesBz;

						GameState.infoPanel.show(this.recordIntBy,
								this.stringBytesBz,
								regionWidth, regionHeight, 1,
								this.actionArg + 82,
								1);
						regionPending = false;
					}
				}
				if (squadIndex == 1)
					GameState.infoPanel.paint(GameState.world.canvases[this.bufferIndex]);
				break;

			case 3:
				if (squadIndex == 0) {
					if (GameLoop.hasB01) {
						if (this.portraitDirty) {
							try {

								this.renderer = Sprite
										.load("/r/g"
												+ (this.actionArg + 1 < 10 ? "0"
														+ (this.actionArg + 1)
														: (this.actionArg + 1)));
							} catch (Exception e) {

							}
							this.portraitDirty = false;
						}

						tryPaintFrame(GameState.world.canvases[this.bufferIndex], this.renderer, 0, 0,
								this.renderer.getWidth(), this.renderer.getHeight(), x + 15, y + 10,
								0);
					} else
						drawFrame(this.actionArg
								+ buttonType, x, y);
				} else if ((GameState.session.unlockedMask &
						1L << this.actionArg) == 0L)
					drawFrame(buttonType, x, y);
				else if ((GameState.session.activeMask &
						1L << this.actionArg) != 0L
						&& GameState.world.unitData[-selectedUnit + 6868] < 0)
					drawFrame(buttonType + 1, x, y);
				break;

			case 4:
				ScrollableText.addText(x, y, 1, ""
						+ GameState.world.values[GameState.world.valueOffsets[7]
								+ this.actionArg]
								* 100
								/ (100
										+ (GameState.upgrades[GameState.world.playerIndex][4])
												* GameState.upgradeRates[5]
												/ 100),
						-1);
				break;
			case 5:
				if (GameState.world.unitData[-selectedUnit + 6868] < 0)
					return;
				if (squadIndex == 0) {
					drawFrame(buttonType, x, y);
				} else {
					// Bar fill is the current value times 34 over the bonus-adjusted maximum; a
					// maximum that rounds to 0 makes this throw.
					this.barWidth =
							(GameState.world.unitData[-selectedUnit + 6565])
									*
									34
									/
									((GameState.world.unitData[-selectedUnit + 6767])
											*
											20 /
											(20
													+
													((GameState.techLevels[GameState.world.playerIndex] >= GameState.world.techRequirement)
															? GameState.techBonuses[GameState.world.playerIndex][12]
															: 0)));
					drawScaledFrame(buttonType, x, y);
				}
				break;

			case 15:
				// remember where the button was drawn
				byte my;
				if (squadIndex == 0) {
					my = 4;
				} else if (squadIndex == 1) {
					my = 6;
				} else if (squadIndex == 2) {
					my = 0;
				} else if (squadIndex == 3) {
					my = 3;
				} else {
					my = 5;
				}
				GameState.touchAreas[0][my] = x;
				GameState.touchAreas[1][my] = y;
				GameState.touchAreas[2][my] = GameState.world.frameInfo[3][buttonType];
				GameState.touchAreas[3][my] = GameState.world.frameInfo[4][buttonType];
				break;
		}
	}
}
