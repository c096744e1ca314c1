package com.jalrorel.game.artofwar2ol.battle2;

// One section of the BattleScreen class: scrolling, menu command handling and the drawing of
// map cells and units.
// Members used here and declared in other sections:
//   static int buildSlotEntries(int i, int i1)
//   private void drawObject(int i, int dF, int i1, int i2, int i3)
//   private void drawBarPiece(int i, int i1, int i2)
//   private void beginTargeting()
//   private boolean selectUnit()
//   private boolean attackTarget()
//   private void endAction()
//   private void markReachableTiles()
public final class BattleScreen extends MenuScreen {
	/**
	 * Step added to a slider value on each repeated key press; computeStep sets it from the
	 * key-repeat level.
	 */
	int counter;

	// Moves the cursor one row down and scrolls the view along when it reaches the bottom edge.
	private void scrollDown() {
		// The cursor may move down only while its bottom row (cursorRow plus the height of the
		// cursor object minus one) stays above the last map row. When freeScroll is 0 the view's
		// scroll position does not limit the cursor.
		if ((GameState.session.freeScroll == 0 || GameState.view.topRow + GameState.view.visibleRows < GameState.view.rowCount)
				&& cursorRow + (cursorType >= 0 ? GameState.session.objectTables[19][cursorType] - 1 : 0) < GameState.view.rowCount - 1) {
			cursorRow++;
			// Scrolls when the cursor's bottom row comes within two rows of the bottom of the view
			// and the map has rows left below, or always when freeScroll is nonzero.
			if (cursorRow + (cursorType >= 0 ? GameState.session.objectTables[19][cursorType] - 1 : 0) >= GameState.view.topRow
					+ GameState.view.visibleRows - 2 && GameState.view.topRow + GameState.view.visibleRows < GameState.view.rowCount
					|| GameState.session.freeScroll != 0) {
				GameState.view.topRow++;
				// Shifts the 19-column row cache up by one so that each cached row stays matched
				// to its screen row after topRow grows. Row pageRows+1 is the last slot, and it
				// receives the new row.
				for (int i = 0; i < 19; i++) {
					for (int j = 0; j < GameLoop.pageRows + 2 - 1; j++) {
						GameState.session.rowCache[j][i] = GameState.session.rowCache[j + 1][i];
					}
				}
				// Marks the newly exposed bottom row as not cached (-1) so that it is rebuilt.
				for (int i = 0; i < 19; i++) {
					GameState.session.rowCache[GameLoop.pageRows + 2 - 1][i] = -1;
				}
				// Effects are stored with screen-relative rows, so each live one moves up one row.
				// An effect that leaves the top edge (row below 0) is freed by setting slots 1 and
				// 6 to -1.
				for (int k = 0; k < 50; k++) {
					if (GameState.session.effects[1][k] == -1) {
						continue;
					}
					GameState.session.effects[3][k]--;
					if (GameState.session.effects[3][k] < 0) {
						byte[] arr = GameState.session.effects[1];
						GameState.session.effects[6][k] = -1;
						arr[k] = -1;
					}
				}
				// The value -1 becomes 3, and any other state becomes 4. This records that a
				// scroll happened in this frame.
				scrollState = scrollState == -1 ? (byte) 3 : (byte) 4;
			}
		}
	}

	/**
	 * Sets the slider step. The first press moves by 1. After that the step rises to 2 at
	 * key-repeat level 4 and to 5 at level 8, and other levels keep the last step. Example:
	 * holding the key from 0 gives steps 1, 1, 1, 2, 2, 2, 2, 5.
	 */
	private void computeStep() {
		if (counter == 0) {
			counter = 1;
		} else if (GameState.session.keyRepeat == 4) {
			counter = 2;
		} else if (GameState.session.keyRepeat == 8) {
			counter = 5;
		}
	}

	private void handleMenuCommand() {
		// Ignores key-repeat levels 1 and 2 so that one press is not handled again while the key
		// is still held.
		if (GameState.session.keyRepeat >= 1 && GameState.session.keyRepeat <= 2) {
			return;
		}
		switch (GameState.session.command) {
			case 0:
				if (mode == 136 || mode == 137 || mode == 138) {
					beginTargeting();
				}
				GameState.session.command = -1;
				break;

			// In mode 136, case 1 confirms the current unit and leaves the mode. Modes other than
			// 151 only clear the command. Mode 151 falls through to the list-pick code below.
			case 1:
				if (mode == 136) {
					selectedUnit = currentUnit;
					GameState.session.command = -1;
					if (GameState.session.autoFollow) {
						pendingScreen = 271;
						pendingTimer = 0;
					}
					mode = -1;
					break;
				}
				if (mode != 151) {
					GameState.session.command = -1;
					break;
				}
				// falls through

			case 3:
				// Modes 136 to 138 open confirmation prompt 73 and save the mode so it can be
				// restored. The method returns at once so the list pick below does not run.
				if (mode == 136 || mode == 137 || mode == 138) {
					promptVisible = true;
					highlightIndex = -1;
					previousMode = mode;
					mode = 141;
					promptId = 73;
					hoverIndex = -1;
					confirming = true;
					needsRedraw = true;
					GameState.session.command = -1;
					return;
				}
				// falls through

			case 7:
			case 9:
				// Table 78 maps the command to a 1-based list position. The pick is taken only
				// when that position exists in the list.
				if (mode == 151 && GameState.session.tableData[GameState.session.tableOffsets[78] + GameState.session.command] <= listSize) {
					listIndex = GameState.session.tableData[GameState.session.tableOffsets[78] + GameState.session.command] - 1;
					markReachableTiles();
					mode = -1;
				}
				GameState.session.command = -1;
				break;

			case 2:
			case 14:
				// Cases 2 and 8 both scroll the list and, in mode 136, change the slider. The
				// slider is clamped to the range 0 to 50.
				if (!GameState.list.atTop) {
					GameState.list.scroll--;
				}
				if (mode == 136 && GameState.sliderValues[listIndex] < 50) {
					computeStep();
					GameState.sliderValues[listIndex] = (byte) BattleEngine.clamp(GameState.sliderValues[listIndex] + counter, 0, 50);
				}
				GameState.keyStates[12] = 0;
				break;

			case 4:
			case 15:
				if (GameLoop.touchEnabled) {
					pointerUsed = true;
				}
				if (mode == 138) {
					// In mode 138 the entry moves only for a unit whose slot 6868 value is
					// negative, and only when buildSlotEntries finds a valid neighbour (a value of
					// 0 or more).
					if (GameState.session.unitData[6868 - currentUnit] < 0 && buildSlotEntries(listIndex, -1) >= 0) {
						listIndex = buildSlotEntries(listIndex, -1);
						needsRedraw = true;
					}
				} else if (!confirming && mode != 141 && listIndex > 0) {
					listIndex--;
				}
				GameState.keyStates[10] = 0;
				break;

			case 5:
			case 16:
				// While a confirmation is open, the select key does nothing. Otherwise it tries to
				// select, then to attack, and ends the action only when both fail.
				if (!confirming) {
					if (mode == 151) {
						markReachableTiles();
					}
					if (selectUnit()) {
						break;
					}
					if (attackTarget()) {
						break;
					}
					endAction();
					GameState.session.command = -1;
				}
				break;

			case 6:
			case 17:
				if (GameLoop.touchEnabled) {
					pointerUsed = true;
				}
				if (mode == 138) {
					if (GameState.session.unitData[6868 - currentUnit] < 0 && buildSlotEntries(listIndex, 1) >= 0) {
						listIndex = buildSlotEntries(listIndex, 1);
						needsRedraw = true;
					}
				} else if (!confirming && mode != 141 && listIndex < listSize - 1) {
					listIndex++;
				}
				GameState.keyStates[11] = 0;
				break;

			case 8:
			case 18:
				if (!GameState.list.atBottom) {
					GameState.list.scroll++;
				}
				if (mode == 136 && GameState.sliderValues[listIndex] > 0) {
					computeStep();
					GameState.sliderValues[listIndex] = (byte) BattleEngine.clamp(GameState.sliderValues[listIndex] - counter, 0, 50);
				}
				GameState.keyStates[13] = 0;
				break;

			case 10:
			case 13:
				endAction();
				GameState.session.command = -1;
				break;

			case 11:
			case 12:
				if (selectUnit()) {
					break;
				}
				if (attackTarget()) {
					break;
				}
				endAction();
				GameState.session.command = -1;
				break;

			default:
				break;
		}
	}

	/**
	 * Draws one map cell for one pass. Step 1 is the pass that draws fog-hidden parts and
	 * overlays. Cell codes are: -1 to -100 for units, 121 to 123 for objects, 128 and up for
	 * decor, and 1001 to 1200 for structures. A placementCells value of 0 or more overrides the
	 * cell.
	 */
	private void processCell(int x, int y, int step) {
		int unit = -GameState.session.cells[y][x] >= 1 && -GameState.session.cells[y][x] <= 100
				|| GameState.placementCells[y][x] >= 0 && GameState.placementCells[y][x] < 121 ? 1 : 0;
		int structure = GameState.session.cells[y][x] >= 1001 && GameState.session.cells[y][x] <= 1200
				|| GameState.placementCells[y][x] == 127 ? 1 : 0;
		int npc = GameState.session.cells[y][x] >= 128 ? 1 : 0;
		int object = GameState.session.cells[y][x] >= 121 && GameState.session.cells[y][x] <= 123
				|| GameState.placementCells[y][x] >= 121 && GameState.placementCells[y][x] <= 123 ? 1 : 0;
		int spriteId;
		if (unit != 0) {
			if (GameState.placementCells[y][x] >= 0) {
				spriteId = GameState.placementCells[y][x] % 50;
			} else {
				spriteId = GameState.session.unitData[5656 - GameState.session.cells[y][x]];
			}
		} else if (structure != 0) {
			// Structure codes are split into blocks of 100. Within a block, offsets 0 to 49 give
			// sprite 15 and offsets 50 to 99 give sprite 16. Example: code 1060 gives 59 / 50 + 15
			// = 16.
			spriteId = (GameState.session.cells[y][x] - 1001) % 100 / 50 + 15;
		} else if (npc != 0 && GameState.session.cells[y][x] - 128 >= GameState.decorLimits[14]) {
			spriteId = GameState.decorSprites[GameState.session.cells[y][x] - 128];
		} else {
			spriteId = -1;
		}
		// Bit x & 31 of word x >> 5 is the visibility bit for column x. A value of 0 means the
		// cell is hidden in this pass.
		int tile = step == 1
				&& (GameState.session.visibility[GameState.session.currentPlayer][0][x >> 5][y] >> (x & 0x1F) & 1) == 0 ? 1 : 0;
		// A cell outside the view by more than one cell is still drawn if its sprite, which
		// extends right and down, reaches into the view.
		if (x < GameState.view.leftColumn - 1 || y < GameState.view.topRow - 1
				|| y >= GameState.view.topRow + GameState.view.visibleRows + 1) {
			if (spriteId < 0 || x < GameState.view.leftColumn - GameState.session.objectTables[18][spriteId]
					|| y <= GameState.view.topRow - GameState.session.objectTables[19][spriteId]) {
				return;
			}
		}
		if (tile != 0) {
			if (spriteId < 0 || structure != 0) {
				return;
			}
			// A hidden object is skipped only when every cell it covers is hidden. The scan stops
			// at the first visible cell.
			for (int tx = 0; tx < GameState.session.objectTables[18][spriteId] && tile != 0; tx++) {
				for (int ty = y > 0 ? -step : 0; ty < GameState.session.objectTables[19][spriteId] && tile != 0; ty++) {
					tile = (GameState.session.visibility[GameState.session.currentPlayer][0][x + tx >> 5][y + ty] >> (x + tx & 0x1F)
							& 1) == 0 ? 1 : 0;
				}
			}
			if (tile != 0) {
				return;
			}
		}
		if (object != 0) {
			if (GameState.session.currentPlayer == 1) {
				if (GameState.placementCells[y][x] >= 0) {
					spriteId = (short) GameState.placementCells[y][x];
				} else {
					spriteId = GameState.session.cells[y][x];
				}
				spriteId += 1437;
				// Object sprites are placed at 1437 plus (code - 121), which covers 1437 to 1439
				// for codes 121 to 123. Cells are 30 by 20 pixels.
				drawSpriteGroup(spriteId - 121, (x - GameState.view.leftColumn) * 30, (y - GameState.view.topRow) * 20);
			}
		} else if (unit != 0) {
			if ((GameState.session.visibility[GameState.session.currentPlayer][1][x >> 5][y] >> (x & 0x1F) & 1) != 0
					&& GameState.placementCells[y][x] < 0) {
				// Flag bit 2 of slot 6060 marks a unit as already drawn in this frame. This stops
				// a unit that covers several cells from being drawn more than once.
				if ((GameState.session.unitData[6060 - GameState.session.cells[y][x]] & 2) == 0
						&& (GameState.session.unitData[6363 - GameState.session.cells[y][x]] != x
								|| GameState.session.unitData[6464 - GameState.session.cells[y][x]] != y
								|| step != 0)) {
					drawLayer = 0;
					drawBattleSprites(spriteId,
							(GameState.session.unitData[6363 - GameState.session.cells[y][x]] - GameState.view.leftColumn) * 30 - shiftX,
							(GameState.session.unitData[6464 - GameState.session.cells[y][x]] - GameState.view.topRow) * 20 - shiftY, 0,
							-GameState.session.cells[y][x]);
					drawLayer = (byte) step;
				}
				GameState.session.unitData[6060 - GameState.session.cells[y][x]] |= 2;
			}
			// A unit's full body and overlays are drawn only from its anchor cell (slots 6363 and
			// 6464), and only once it has been marked as drawn. Placement previews of 50 and up
			// are drawn directly.
			if (GameState.placementCells[y][x] < 50
					&& (GameState.session.unitData[6363 - GameState.session.cells[y][x]] != x
							|| GameState.session.unitData[6464 - GameState.session.cells[y][x]] != y
							|| (GameState.session.unitData[6060 - GameState.session.cells[y][x]] & 2) == 0)) {
				return;
			}
			drawUnit(x, y, step, spriteId);
		} else if (structure != 0) {
			drawBattleSprites(
					GameState.placementCells[y][x] >= 0
							? GameState.buildingSprites[GameState.session.currentPlayer]
							: GameState.buildingSprites[GameState.session.cells[y][x] / 1101]
									+ (GameState.session.cells[y][x] - 1001) % 100 / 20,
					(x - GameState.view.leftColumn) * 30, (y - GameState.view.topRow) * 20, step, 0);
		} else if (npc != 0) {
			if (GameState.session.cells[y][x] - 128 < GameState.decorLimits[14]) {
				if (step == 1) {
					drawSpriteGroup(GameState.decorSprites[GameState.session.cells[y][x] - 128], (x - GameState.view.leftColumn) * 30,
							(y - GameState.view.topRow) * 20);
				}
			} else {
				drawBattleSprites(GameState.decorSprites[GameState.session.cells[y][x] - 128], (x - GameState.view.leftColumn) * 30,
						(y - GameState.view.topRow) * 20, step, 0);
			}
		}
	}

	private void drawUnit(int x, int y, int step, int spriteId) {
		drawBattleSprites(spriteId, (x - GameState.view.leftColumn) * 30, (y - GameState.view.topRow) * 20, step,
				GameState.placementCells[y][x] >= 0 ? 0 : -GameState.session.cells[y][x]);
		int team;
		if (GameState.placementCells[y][x] >= 0) {
			team = GameState.session.currentPlayer;
		} else {
			// Unit ids 1 to 50 belong to team 0, ids 51 to 100 to team 1, and so on.
			team = (-GameState.session.cells[y][x] - 1) / 50;
		}
		if (step == 1 && (GameState.placementCells[y][x] >= 0
				|| (GameState.session.unitData[5454 - GameState.session.cells[y][x]] + 1 & 0xff) > 1)) {
			int segment = 0;
			// Bar length in pixels: 30 plus 10 for each 35 that the table value is above 100.
			// Example: a value of 170 gives 170 - 100 = 70, then 70 / 35 = 2, so 2 * 10 + 30 = 50.
			int barLength = ((GameState.session.tableData[GameState.session.tableOffsets[70] + spriteId] & 0xff) - 100) / 35 * 10 + 30;
			int pieceWidth = GameState.session.objectTables[3][1479] & 0xff;
			if (GameState.placementCells[y][x] >= 0 || currentUnit == GameState.session.cells[y][x] && team == GameState.session.currentPlayer
					|| (GameState.session.unitData[6060 - GameState.session.cells[y][x]] & 1) != 0) {
				int scale = GameState.session.tableData[GameState.session.tableOffsets[70] + spriteId] & 0xff;
				if (GameState.placementCells[y][x] >= 0 || (GameState.session.unitData[6060 - GameState.session.cells[y][x]] & 1) != 0) {
					// Divides the base value by the team's bonus percentage, then by the upgrade
					// factor (20 + level) / 20. The upgrade counts only once the team reaches the
					// required level.
					scale = scale * 100 / (GameState.playerBonuses[team][3] * GameState.bonusRates[2] / 100 + 100) * 20
							/ (20
									+ (GameState.playerLevels[team] >= GameState.session.requiredLevel ? GameState.playerUpgrades[team][13] : 0));
				}
				drawSpriteGroup(((GameState.session.tableData[GameState.session.tableOffsets[70] + spriteId] & 0xff) - 100) / 35 + 1863,
						(x - GameState.view.leftColumn) * 30 + GameState.session.objectTables[18][spriteId] * 15 - 90,
						(y - GameState.view.topRow) * 20 - 60);
				barSprite = GameState.placementCells[y][x] < 0 && (GameState.session.unitData[6060 - GameState.session.cells[y][x]] & 1) == 0
						? 1479 - ((GameState.session.unitData[5454 - GameState.session.cells[y][x]] & 0xff) - 1) * 3 / scale
						: 1481;
				int filled = (GameState.placementCells[y][x] >= 0
						? (GameState.session.tableData[GameState.session.tableOffsets[70] + spriteId] & 0xff) / 10
						: GameState.session.unitData[5454 - GameState.session.cells[y][x]] & 0xff) * barLength / scale;
				barWidth = pieceWidth;
				// The bar is drawn from pieces pieceWidth wide, followed by a final partial piece
				// of filled % pieceWidth.
				for (segment = 0; segment < filled / pieceWidth; segment++) {
					drawBarPiece(barSprite, barX + barWidth * segment, barY);
				}
				barWidth = filled % pieceWidth;
				drawBarPiece(barSprite, segment * pieceWidth + barX, barY);
			}
			if (GameState.placementCells[y][x] < 0 && GameState.session.unitData[7171 - GameState.session.cells[y][x]] == 0
					|| GameState.placementCells[y][x] >= 100) {
				int centerX = (x - GameState.view.leftColumn) * 30 + (GameState.session.objectTables[18][spriteId] - 1) * 15;
				int centerY = (y - GameState.view.topRow) * 20 + (GameState.session.objectTables[19][spriteId] - 1) * 10;
				drawObject(269, centerX, centerY, frameCounter + x + y, -1);
			}
			if (GameState.placementCells[y][x] < 0) {
				int amount = -1;
				if (GameState.session.unitData[6868 - GameState.session.cells[y][x]] >= 0 && team == GameState.session.currentPlayer
						&& (GameState.session.tableData[GameState.session.tableOffsets[106] + spriteId] % 3 > 0 || spriteId == 4
								|| spriteId == 12)) {
					byte productType = spriteId == 4 || spriteId == 12 ? 0
							: GameState.view.productTypes[GameState.session.tableData[GameState.session.tableOffsets[GameState.session.tableData[GameState.session.tableOffsets[106]
									+ spriteId] * 2 + 107]
									+ GameState.session.tableData[GameState.session.tableOffsets[GameState.session.tableData[GameState.session.tableOffsets[106]
											+ spriteId] * 2 + 108]
											+ GameState.buildingLevels[GameState.session.tableData[GameState.session.tableOffsets[106] + spriteId]]]
									+ GameState.session.unitData[6868 - GameState.session.cells[y][x]]]];
					drawSpriteGroup(((GameState.session.tableData[GameState.session.tableOffsets[70] + spriteId] & 0xff) - 100) / 35 + 1863,
							(x - GameState.view.leftColumn) * 30 + GameState.session.objectTables[18][spriteId] * 15 - 90,
							(y - GameState.view.topRow) * 20 - 60 + 5);
					int progress = GameState.session.unitData[6565 - GameState.session.cells[y][x]] * barLength;
					int duration;
					if (spriteId == 4 || spriteId == 12) {
						int total = GameState.session.unitData[6767 - GameState.session.cells[y][x]] * 20;
						duration = total
								/ (20 + (GameState.playerLevels[GameState.session.currentPlayer] >= GameState.session.requiredLevel
										? GameState.playerUpgrades[GameState.session.currentPlayer][12]
										: 0));
					} else {
						int total = GameState.session.tableData[productType + GameState.session.tableOffsets[53]]
								* GameState.view.productRates[GameState.session.tableData[GameState.session.tableOffsets[106] + spriteId]] / 10 * 20;
						duration = total
								/ (20 + (GameState.playerLevels[GameState.session.currentPlayer] >= GameState.session.requiredLevel
										? GameState.playerUpgrades[GameState.session.currentPlayer][(GameState.session.tableData[GameState.session.tableOffsets[106]
												+ spriteId] % 3 + 10) - 1]
										: 0));
					}
					// Production progress scaled to the bar length, shown as the same
					// piece-by-piece bar using sprite 1480. duration is reduced by the relevant
					// upgrade in the same (20 + level) way.
					int done = progress / duration;
					barWidth = pieceWidth;
					int part;
					for (part = 0; part < done / pieceWidth; part++) {
						drawBarPiece(1480, barX + barWidth * part, barY);
					}
					barWidth = done % pieceWidth;
					drawBarPiece(1480, part * pieceWidth + barX, barY);
					if (GameState.session.tableData[GameState.session.tableOffsets[106] + spriteId] % 3 > 0) {
						amount = 0;
						// Adds up the queue counts of the slots that follow this unit's first slot
						// and still belong to it, up to slot limit 60.
						for (int slot = GameState.session.unitData[6767 - GameState.session.cells[y][x]]; slot < 60
								&& GameState.view.queueOwners[slot] == -GameState.session.cells[y][x]; slot++) {
							amount += GameState.view.queueCounts[slot];
						}
					}
				}
				if ((GameState.session.unitData[6060 - GameState.session.cells[y][x]] & 4) == 0) {
					boolean inSquad = false;
					for (int index = 0; index < GameState.squadUnits.length; index++) {
						if (GameState.squadUnits[index] == -GameState.session.cells[y][x]) {
							inSquad = true;
							break;
						}
					}
					int index;
					if (inSquad) {
						drawSpriteGroup(1870, (x - GameState.view.leftColumn) * 30 + GameState.session.objectTables[18][spriteId] * 15 - 90
								- barLength / 2, (y - GameState.view.topRow) * 20 - 60 + 5);
						// An amount of -1 means no production count was found, so the frame is
						// drawn here instead.
						if (amount < 0) {
							drawSpriteGroup(((GameState.session.tableData[GameState.session.tableOffsets[70] + spriteId] & 0xff) - 100) / 35 + 1863,
									(x - GameState.view.leftColumn) * 30 + GameState.session.objectTables[18][spriteId] * 15 - 90,
									(y - GameState.view.topRow) * 20 - 60 + 5);
						}
						amount = 0;
						for (index = 0; index < GameState.squadUnits.length; index++) {
							if (GameState.squadUnits[index] == -GameState.session.cells[y][x]) {
								amount += GameState.squadCounts[index];
							}
						}
					}
					if (amount >= 0) {
						ScrollableText.addText(
								(x - GameState.view.leftColumn) * 30 + GameState.session.objectTables[18][spriteId] * 15 + barLength / 2 + 4,
								(y - GameState.view.topRow) * 20 - 5, 0, amount + "", 2);
						GameState.list.setColor(GameState.session.textColors[drawLayer]);
					}
				} else {
					drawSpriteGroup(1882,
							(GameState.session.unitData[6363 - GameState.session.cells[y][x]] - GameState.view.leftColumn) * 30
									+ (GameState.session.objectTables[18][spriteId] - 1) * 15 - 90,
							(GameState.session.unitData[6464 - GameState.session.cells[y][x]] - GameState.view.topRow) * 20
									+ (GameState.session.objectTables[19][spriteId] - 1) * 10 - 60);
				}
				// Draws the four corner markers of the selected unit at its anchor and far
				// corners. An animated object is used when markerFrame is 0 or more, and a static
				// group otherwise.
				if (currentUnit == GameState.session.cells[y][x] && markerSprite >= 0) {
					if (markerFrame >= 0) {
						drawObject(markerSprite,
								(GameState.session.unitData[6363 - GameState.session.cells[y][x]] - GameState.view.leftColumn) * 30,
								(GameState.session.unitData[6464 - GameState.session.cells[y][x]] - GameState.view.topRow) * 20, markerFrame, -1);
						drawObject(markerSprite + 1,
								(GameState.session.unitData[6363 - GameState.session.cells[y][x]] + GameState.session.objectTables[18][spriteId] - 1
										- GameState.view.leftColumn) * 30,
								(GameState.session.unitData[6464 - GameState.session.cells[y][x]] - GameState.view.topRow) * 20, markerFrame, -1);
						drawObject(markerSprite + 2,
								(GameState.session.unitData[6363 - GameState.session.cells[y][x]] - GameState.view.leftColumn) * 30,
								(GameState.session.unitData[6464 - GameState.session.cells[y][x]] + GameState.session.objectTables[19][spriteId] - 1
										- GameState.view.topRow) * 20,
								markerFrame, -1);
						drawObject(markerSprite + 3,
								(GameState.session.unitData[6363 - GameState.session.cells[y][x]] + GameState.session.objectTables[18][spriteId] - 1
										- GameState.view.leftColumn) * 30,
								(GameState.session.unitData[6464 - GameState.session.cells[y][x]] + GameState.session.objectTables[19][spriteId] - 1
										- GameState.view.topRow) * 20,
								markerFrame, -1);
					} else {
						drawSpriteGroup(markerSprite,
								(GameState.session.unitData[6363 - GameState.session.cells[y][x]] - GameState.view.leftColumn) * 30,
								(GameState.session.unitData[6464 - GameState.session.cells[y][x]] - GameState.view.topRow) * 20);
						drawSpriteGroup(markerSprite + 1,
								(GameState.session.unitData[6363 - GameState.session.cells[y][x]] + GameState.session.objectTables[18][spriteId] - 1
										- GameState.view.leftColumn) * 30,
								(GameState.session.unitData[6464 - GameState.session.cells[y][x]] - GameState.view.topRow) * 20);
						drawSpriteGroup(markerSprite + 2,
								(GameState.session.unitData[6363 - GameState.session.cells[y][x]] - GameState.view.leftColumn) * 30,
								(GameState.session.unitData[6464 - GameState.session.cells[y][x]] + GameState.session.objectTables[19][spriteId] - 1
										- GameState.view.topRow) * 20);
						drawSpriteGroup(markerSprite + 3,
								(GameState.session.unitData[6363 - GameState.session.cells[y][x]] + GameState.session.objectTables[18][spriteId] - 1
										- GameState.view.leftColumn) * 30,
								(GameState.session.unitData[6464 - GameState.session.cells[y][x]] + GameState.session.objectTables[19][spriteId] - 1
										- GameState.view.topRow) * 20);
					}
				}
			}
		}
	}

}
