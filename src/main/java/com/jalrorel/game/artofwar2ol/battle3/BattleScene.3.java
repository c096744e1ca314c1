/*
 * Picks a unit or object under a map cursor, derives per-unit state from it, writes marks for the
 * selected units into GameData.unitTable, and paints the battle map. Map cells are 30 by 20
 * pixels. scrollX and scrollY give the top-left visible cell, and the view spans 8+1 columns and
 * visibleRows rows. Visibility is read from bitsets: visibility[side][0] marks explored cells and
 * visibility[side][1] cells in sight, with j>>5 selecting a 32-column word and j&0x1F the bit.
 * findNearestTarget sets targetId, which startUnitTurn and drawBattlefield later read as a negated
 * unit index.
 */
package com.jalrorel.game.artofwar2ol.battle3;

final public class BattleScene extends BattleController
{
	/**
	 * Uses -targetId as the unit index into unitData at fixed field offsets, so targetId must hold
	 * a negated id here. The normal path runs only when bit 0 of the 6060 field is clear and
	 * either the unit's kind (5656 field) is 4 or 12, or the tableOffsets[106] entry for that kind
	 * is non-negative. Any other unit takes the fallback branch at the bottom.
	 */
	private void startUnitTurn() {
		dragOffset = -1;
		// centerView resets endX and moveDirection before the branch, whichever path is taken.
		if ( GameData.activeSession.centerView ) {
			endX = 270;
			moveDirection = 0;
		}
		if( (GameData.activeSession.unitData[-targetId + 6060] & 0x01) == 0 && 
			(GameData.activeSession.tableData[ GameData.activeSession.tableOffsets[106] + GameData.activeSession.unitData[-targetId + 5656] ] >= 0 || 
			GameData.activeSession.unitData[-targetId + 5656] == 4 || GameData.activeSession.unitData[-targetId + 5656] == 12) ) {
			// Kinds 4 and 12 share slot 138 and take argValue from the 6868 field, falling back to
			// the 6565 field when that is negative.
			if ( GameData.activeSession.unitData[-targetId + 5656] == 4 || GameData.activeSession.unitData[-targetId + 5656] == 12 ) {
				selectedSlot = 138;
				if ( GameCanvas.reducedSet ) {
					mapLoaded = true;
				}
				argValue = GameData.activeSession.unitData[-targetId + 6868];
				if ( argValue < 0 ) {
					argValue = GameData.activeSession.unitData[-targetId + 6565];
				}
				// On side 1 argValue must lie in [24,48). Any value outside becomes 24, so 50
				// gives 24 and 30 stays 30.
				if ( GameData.activeSession.playerSide == 1 && ( argValue < 24 || argValue >= 48 ) ) { argValue = 24; }

				isVisible = true;
			} else {
				// Other kinds choose the slot from their low three bits. (kind & 7)/2 is 0..3,
				// giving slots 137 down to 134. For example, kind 3 gives 3/2=1, so slot 136, and
				// kind 5 gives 5/2=2, so slot 135.
				selectedSlot = (short) (137 - (GameData.activeSession.unitData[-targetId + 5656] & 0x07) / 2);
				if ( GameCanvas.reducedSet ) {
					mapLoaded = true;
				}
				// The table entry becomes a group index. statCount is the difference between two
				// consecutive entries of that group's range, offset by versionBytes. For example,
				// entries 10 and 14 give statCount 4.
				GameData.connectState = GameData.activeSession.tableData[ GameData.activeSession.tableOffsets[106] + GameData.activeSession.unitData[-targetId + 5656] ];
				statCount = GameData.activeSession.tableData[ GameData.activeSession.tableOffsets[GameData.connectState * 2 + 108] + GameData.versionBytes[GameData.connectState] + 1 ] - GameData.activeSession.tableData[ GameData.activeSession.tableOffsets[GameData.connectState * 2 + 108] + GameData.versionBytes[GameData.connectState] ];
				// Only slot 136 refills statBuffer, with one value for each of the statCount
				// slots.
				if ( selectedSlot == 136 ) {
					int i = 0;
					// Finds the first tileGrid entry equal to the unit's id. If there is none, i
					// ends equal to tileGrid.length and the dataStore path is used instead.
					for ( i = 0; i < GameData.tileGrid.length && GameData.tileGrid[i] != -targetId; i++) { }
					if ( i < GameData.tileGrid.length ) {
						// j moves forward only on a match, so the unit's entries must follow in
						// ascending unitGrid slot order. Slot u takes the next pending unitNext
						// value if that entry is for u, and 0 otherwise. For example, with
						// statCount 3 and entries for slots 0 and 2, the buffer becomes [a, 0, b].
						int j = 0;						
						for (int u = 0; u < statCount; u++) {						  
							if (i + j < GameData.tileGrid.length && GameData.tileGrid[i + j] == -targetId && GameData.unitGrid[i + j] == u ) {								
									GameData.statBuffer[u] = GameData.unitNext[i + (j++)];
							} else {
								GameData.statBuffer[u] = 0;
							}
						}
					} else {
						// Same sequential matching over dataStore, starting at the index in the
						// unit's 6767 field and also requiring statOwners to name this unit. A
						// negative start zeroes every slot.
						int j = 0;						
						for (int u = 0; u < statCount; u++) {						  
							if ( GameData.activeSession.unitData[-targetId + 6767] >= 0 && GameData.dataStore.statSlots[GameData.activeSession.unitData[-targetId + 6767] + j] == u && GameData.dataStore.statOwners[GameData.activeSession.unitData[-targetId + 6767] + j] == -targetId  ) {								
									GameData.statBuffer[u] = GameData.dataStore.statValues[GameData.activeSession.unitData[-targetId + 6767] + (j++)];
							} else {
								GameData.statBuffer[u] = 0;
							}
						}
					}
					actionFlagA = false;
				}
				if ( selectedSlot != 141 ) {
					// A negative 6868 field is clamped to 0, so -1 gives argValue 0.
					argValue = Math.max(GameData.activeSession.unitData[-targetId + 6868], 0);
				}				
			}
		} else {
			// Fallback for units that fail the test above: no action, slot 141, and the scene
			// waits for input.
			actionId = -1;
			selectedSlot = 141;
			pathStart = 73;
			actionFlagA = true;
			waitingForInput = true;
			isVisible = true;
		}
	}

	/**
	 * Acts on each of the selectedUnits[0][0..n) entries, where the count n is stored at index 50.
	 * Ids map to unitTable slots by subtracting playerSide*50+1, so ids 1..50 on side 0 and ids
	 * 51..100 on side 1 both map to 0..49. An argValue outside 0..3 only clears pendingOrder.
	 */
	private void applyTargetMarks() {
		switch( argValue ) {
		case 0:
			refreshTiles(1);
			break;

		case 1: {
			for(int i = 0; i < GameData.activeSession.selectedUnits[0][50]; i++) {
				// Marks every selected unit with -2.
				GameData.unitTable[GameData.activeSession.selectedUnits[0][i] - (GameData.activeSession.playerSide * 50 + 1)] = -2;
			}
			break;
		}

		// ammoY picks a direction: 0 wants the tableOffsets[63] entry for the unit's 2323 field to
		// be greater than that field, and 1 wants it smaller. The mark written is -3-ammoY, so -3
		// for 0 and -4 for 1.
		case 2: {
			for(int i = 0; i < GameData.activeSession.selectedUnits[0][50]; i++) {
				int v = GameData.activeSession.selectedUnits[0][i] - (GameData.activeSession.playerSide * 50 + 1);

				// A unit with either 0x60 bit set in its 2929 field gets -1 when the entry lies in
				// the requested direction, and the direction mark otherwise.
				if ( (GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2929] & 0x60) != 0) {
					if ( ( ammoY == 0 && GameData.activeSession.tableData[GameData.activeSession.tableOffsets[63] + GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323]] > GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323] ) ||
						( ammoY == 1 && GameData.activeSession.tableData[GameData.activeSession.tableOffsets[63] + GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323]] < GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323] ) ) {
						GameData.unitTable[v] = -1;
					} else {
						GameData.unitTable[v] = (byte)(-3 - ammoY);
					}
				} else {
					// A unit already carrying the opposite mark (-4 when ammoY is 0) is reset to
					// -1 rather than switched over.
					if ( GameData.unitTable[v] == ( -3 - ( ammoY ^ 1 ) ) ) {
						GameData.unitTable[v] = -1;
					} else {

						// Otherwise the mark is written only for a non-negative entry in the
						// requested direction. In every other case unitTable keeps its old value.
						if ( GameData.activeSession.tableData[GameData.activeSession.tableOffsets[63] + GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323]] >= 0 &&
							( ( ammoY == 0 && GameData.activeSession.tableData[GameData.activeSession.tableOffsets[63] + GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323]] > GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323] ) ||
								( ammoY == 1 && GameData.activeSession.tableData[GameData.activeSession.tableOffsets[63] + GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323]] < GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323] ) ) ) {
							GameData.unitTable[v] = (byte)(-3 - ammoY);
						}
					}
				}
			}
			break;
		}

		case 3:
			for(int i = 0; i < GameData.activeSession.selectedUnits[0][50]; i++) {
				// Units with neither 0x60 bit set and a tableOffsets[69] entry of at least 2 get
				// the cursor cell (cursorCol, colorIndex) stored in unitTable and cells, plus 127
				// and 1 in the same slot. setMoveStep(248) runs once for each such unit.
				if ( (GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2929] & 0x60) == 0 && GameData.activeSession.tableData[GameData.activeSession.tableOffsets[69] + GameData.activeSession.unitData[GameData.activeSession.selectedUnits[0][i] + 2323]] >= 2 ) {
					GameData.unitTable[GameData.activeSession.selectedUnits[0][i] - (GameData.activeSession.playerSide * 50 + 1)] = cursorCol;
					GameData.cells[GameData.activeSession.selectedUnits[0][i] - (GameData.activeSession.playerSide * 50 + 1)] = colorIndex;
					GameData.skillNames[GameData.activeSession.selectedUnits[0][i] - (GameData.activeSession.playerSide * 50 + 1)] = 127;
					GameData.playerNames[GameData.activeSession.selectedUnits[0][i] - (GameData.activeSession.playerSide * 50 + 1)] = 1;
					setMoveStep((short) 248);
				}
			}
			break;
		}

		// Cleared for every argValue, so the pending order is consumed by a single call.
		GameData.activeSession.pendingOrder = -1;
	}

	/**
	 * Resets targetId to 0 and the target cell to the cursor, with colorIndex serving as the
	 * cursor row. It returns true when the target is on the player's own side or when nothing is
	 * found.
	 */
	private boolean findNearestTarget() {

		targetId = 0;
		targetCol = cursorCol;
		targetRow = colorIndex;
		// the cell under the cursor is explored by the player
		if( ( GameData.activeSession.visibility[GameData.activeSession.playerSide][0][cursorCol >> 5][colorIndex] >> ( cursorCol & 0x1F ) & 0x01 ) != 0 ) {
			// A nonzero value in [-100,100] is a unit id, possibly negated. Positive ids need
			// their 1616 field above 0. Negated ids need the low byte of their 5454 field to be
			// neither 0 nor 255, since (x+1)&0xFF > 1 rejects exactly those two values.
			if ( -GameData.activeSession.cellObjects[colorIndex][cursorCol] <= 100 && GameData.activeSession.cellObjects[colorIndex][cursorCol] <= 100 && GameData.activeSession.cellObjects[colorIndex][cursorCol] != 0 ) {
				boolean positive = GameData.activeSession.cellObjects[colorIndex][cursorCol] > 0;
				boolean ownTarget = positive
					? GameData.activeSession.cellObjects[colorIndex][cursorCol] > GameData.activeSession.playerSide * 50 && GameData.activeSession.cellObjects[colorIndex][cursorCol] <= ( GameData.activeSession.playerSide + 1 ) * 50
					: -GameData.activeSession.cellObjects[colorIndex][cursorCol] > GameData.activeSession.playerSide * 50 && -GameData.activeSession.cellObjects[colorIndex][cursorCol] <= ( GameData.activeSession.playerSide + 1 ) * 50;
				if ( ( positive ? GameData.activeSession.unitData[GameData.activeSession.cellObjects[colorIndex][cursorCol] + 1616] > 0 : (GameData.activeSession.unitData[-GameData.activeSession.cellObjects[colorIndex][cursorCol] + 5454] + 1 & 0xFF) > 1 ) &&
					( ( GameData.activeSession.visibility[GameData.activeSession.playerSide][1][cursorCol >> 5][colorIndex] >> ( cursorCol & 0x1F ) & 0x01 ) != 0 || ( !positive && ( GameData.activeSession.unitData[-GameData.activeSession.cellObjects[colorIndex][cursorCol] + 6060] & 0x2 ) != 0 ) ) )	{
					targetId = GameData.activeSession.cellObjects[colorIndex][cursorCol];
					// ownTarget checks the id's magnitude against
					// playerSide*50+1..playerSide*50+50.
					return ownTarget;
				}
			}
			// With units selected, a cell value in the opposing side's block is taken as the
			// target. For playerSide 0 that block is 1101..1200.
			if ( GameData.activeSession.selectedUnits[0][50] > 0 && GameData.activeSession.cellObjects[colorIndex][cursorCol] >= ( GameData.activeSession.playerSide ^ 1 ) * 100 + 1001 && GameData.activeSession.cellObjects[colorIndex][cursorCol] < ( ( GameData.activeSession.playerSide ^ 1 ) + 1 ) * 100 + 1001 ) {
				targetId = GameData.activeSession.cellObjects[colorIndex][cursorCol];
				return false;
			}
		}

		// The fallback scans the 3x3 block around the cursor, clipped to the map. With nothing
		// selected it looks for units of the player's own side, and otherwise for enemy units.
		// Only positive ids that are in sight and have a positive 1616 field count.
		int u = ( GameData.activeSession.selectedUnits[0][50] <= 0 ? GameData.activeSession.playerSide : GameData.activeSession.playerSide ^ 1 );
		int		dx, dy, dr, 
				minRow = 0, minCol = 0, minR = 10000;
		short	minId = 0;
		for( int i = Math.max(colorIndex - 1, 0); i <= Math.min(colorIndex + 1, GameData.dataStore.mapHeight - 1); i++ ) {
			for( int j = Math.max(cursorCol - 1, 0); j <= Math.min( cursorCol + 1, GameData.dataStore.mapWidth - 1 ); j++ ) {
				if ( ( GameData.activeSession.visibility[GameData.activeSession.playerSide][1][j >> 5][i] >> ( j & 0x1F ) & 0x01 ) != 0 && GameData.activeSession.cellObjects[i][j] > u * 50 && GameData.activeSession.cellObjects[i][j] <= ( u + 1 ) * 50 &&
					( GameData.activeSession.unitData[GameData.activeSession.cellObjects[i][j] + 1616] > 0 ) ) {
					// Distance is measured in pixels: the cell offset times 30 or 20, plus the
					// unit's in-cell offsets from the 202 and 303 fields.
					dx = ( j - cursorCol ) * 30 + GameData.activeSession.unitData[GameData.activeSession.cellObjects[i][j] + 202];
					dy = ( i - colorIndex ) * 20 + GameData.activeSession.unitData[GameData.activeSession.cellObjects[i][j] + 303];
					dr = dx * dx + dy * dy;
					// The comparison is strict, so the first unit in row-major order wins a tie.
					// Because minR starts at 10000, a unit 100 or more pixels away is never
					// chosen.
					if ( minR > dr ) {
						minId = GameData.activeSession.cellObjects[i][j];
						minRow = i;
						minCol = j;
						minR = dr;
					}
				}
			}
		}

		if (minId > 0) {
			targetId = minId;
			targetCol = (byte) minCol;
			targetRow = (byte) minRow;
			return u == GameData.activeSession.playerSide;
		}
		// Reached with targetId still 0 and the target cell at the cursor.
		return true;
	}

	/**
	 * A fontStyle other than 4 first copies layerImages[0] into layers[1], offset by the pair at
	 * tableOffsets[12]+fontStyle*2 scaled by 60 and 40 pixels. It also copies layerImages[1] into
	 * layers[0].
	 */
	private void drawMapLayers() {


		if ( fontStyle != 4 ) {
			GameData.activeSession.layers[1].drawImage(GameData.activeSession.layerImages[0], GameData.activeSession.tableData[GameData.activeSession.tableOffsets[12] + fontStyle*2] * 30 * 2, GameData.activeSession.tableData[GameData.activeSession.tableOffsets[12] + fontStyle*2 + 1] * 20 * 2, 0);
			GameData.activeSession.layers[0].drawImage(GameData.activeSession.layerImages[1], 0, 0, 0);
		}
		// fontStyle 0..3 limits tile repainting to a strip along one edge: 0 is the left columns,
		// 1 the right, 2 the top rows and 3 the bottom rows. Any other value repaints the whole
		// view plus a one-cell margin. For example, fontStyle 1 with scrollX 10 repaints columns
		// 16..18.
		int cell_l_min = ( fontStyle == 1 ? GameData.dataStore.scrollX + 8 - 2 : GameData.dataStore.scrollX - 1 );
		int cell_l_max = ( fontStyle == 0 ? GameData.dataStore.scrollX + 1 : GameData.dataStore.scrollX + 8 + 1 );
		int cell_t_min = ( fontStyle == 3 ? GameData.dataStore.scrollY + GameData.dataStore.visibleRows - 2 : GameData.dataStore.scrollY - 1 );
		int cell_t_max = ( fontStyle == 2 ? GameData.dataStore.scrollY + 1 : GameData.dataStore.scrollY + GameData.dataStore.visibleRows + 1 );

		for( int i = cell_t_min;i < cell_t_max; i++ ) {
			if ( i >= 0 && i < GameData.dataStore.mapHeight ) {
				for (int j = cell_l_min; j < cell_l_max; j++) {
					if ( j >= 0 && j < GameData.dataStore.mapWidth ) {
						// The tile byte is masked with 0xFF so that values of 128 and above index
						// playerTable as 128..255.
						drawSprites( GameData.playerTable[GameData.activeSession.tileMap[i][j] & 0xFF], (j - GameData.dataStore.scrollX)*30, (i - GameData.dataStore.scrollY)*20 );
					}
				}
			}
		}

		// Decorations use the tile range widened by one cell on each side. Each cell's list runs
		// from decorHead through decorNext until a negative index.
		for ( int i = cell_t_min - 1; i < cell_t_max + 1; i++ ) {
			if ( i >= 0 && i < GameData.dataStore.mapHeight ) {
				for ( int j = cell_l_min - 1; j < cell_l_max + 1; j++ ) {
					if ( j >= 0 && j < GameData.dataStore.mapWidth ) {
						for ( int k = GameData.activeSession.decorHead[i][j]; k >= 0; k = GameData.activeSession.decorNext[k] ) {
							drawSprites( GameData.dataStore.spriteBase( GameData.activeSession.decorData[5][k] ) + GameData.activeSession.decorData[6][k],
									(j - GameData.dataStore.scrollX)*30 + GameData.activeSession.decorData[2][k] - 90, (i - GameData.dataStore.scrollY)*20 + GameData.activeSession.decorData[3][k]  - 60 );
						}
					}
				}
			}
		}

		// Cell objects are processed in mode 0 from four cells above and to the left of the view
		// through one cell beyond it.
		for ( int i = GameData.dataStore.scrollY - 1 - 3; i < GameData.dataStore.scrollY + GameData.dataStore.visibleRows + 1 + 1; i++ ) {
			if ( i >= 0 && i < GameData.dataStore.mapHeight ) {
				for ( int j = GameData.dataStore.scrollX - 1 - 3; j < GameData.dataStore.scrollX + (8+1) + 1 - 1; j++ ) {
					if ( j >= 0 && j < GameData.dataStore.mapWidth ) {
						processCell(j, i, 0);
					}
				}
			}
		}
		// fontStyle is reset after each pass.
		fontStyle = -1;
	}

	private void drawBattlefield() {

		if ( GameData.activeSession.backgroundMode == 0 ) {
			// When scrollX or scrollY is odd, the background sprite moves left by one cell width
			// or up by one cell height.
			drawSprites(2274 - 1, -( ( GameData.dataStore.scrollX & 0x01 ) ) * 30, -( ( GameData.dataStore.scrollY & 0x01 ) ) * 20 );
		}

		// Rows and columns start four cells before the view. Cells outside the view plus its
		// one-cell margin keep cellState 0 and still reach processCell and the effect lists.
		for( int i = GameData.dataStore.scrollY - 1 - 3; i < GameData.dataStore.scrollY + GameData.dataStore.visibleRows + 1 + 1; i++ ) {
			if ( i >= 0 && i < GameData.dataStore.mapHeight ) {
				for( int j = GameData.dataStore.scrollX - 1 - 3; j < GameData.dataStore.scrollX + (8+1) + 1 - 1; j++ ) {
					if ( j >= 0 && j < GameData.dataStore.mapWidth ) {

						// 2 - unexplored, 1 - explored but not in sight, 0 - visible
						int cellState = 0;
						if ( j >= GameData.dataStore.scrollX - 1 && i >= GameData.dataStore.scrollY - 1 && j < GameData.dataStore.scrollX + (8+1) - 1 + 1 && i < GameData.dataStore.scrollY + GameData.dataStore.visibleRows + 1 - 1 + 1  ) {
							if ( ( GameData.activeSession.visibility[GameData.activeSession.playerSide][0][j >> 5][i] >> ( j & 0x1F ) & 0x01 ) == 0 ) {
								cellState = 2;
							} else
							if ( ( GameData.activeSession.visibility[GameData.activeSession.playerSide][1][j >> 5][i] >> ( j & 0x1F ) & 0x01 ) == 0 ) {
								cellState = 1;
							}
						}
						// Values 1..100 are drawn as units, and only on fully visible cells within
						// the margin. Every other value goes to processCell in mode 1.
						if ( GameData.activeSession.cellObjects[i][j] >= 1 && GameData.activeSession.cellObjects[i][j] <= 100 ) {
							if ( j >= GameData.dataStore.scrollX - 1 && i >= GameData.dataStore.scrollY - 1 && j < GameData.dataStore.scrollX + (8+1) - 1 + 1 && i < GameData.dataStore.scrollY + GameData.dataStore.visibleRows + 1 - 1 + 1 &&
								cellState == 0 ) {
								drawUnitOnMap(GameData.activeSession.cellObjects[i][j], (j - GameData.dataStore.scrollX)*30, (i - GameData.dataStore.scrollY)*20 );
							}
						} else {
							processCell(j, i, 1);
						}

						if ( cellState < 2 && j >= GameData.dataStore.scrollX - 1 - 2 && i >= GameData.dataStore.scrollY - 1 - 1 && j < GameData.dataStore.scrollX + (8+1) - 1 && i < GameData.dataStore.scrollY + GameData.dataStore.visibleRows ) {
							// effectHead is indexed relative to the corner (scrollY-2, scrollX-3),
							// so the condition above keeps both indices non-negative. Each list is
							// followed through effectData[6] until a negative index.
							for( int k = GameData.activeSession.effectHead[i - (GameData.dataStore.scrollY - 1 - 1)][j - (GameData.dataStore.scrollX - 1 - 2)]; k >= 0;  k = GameData.activeSession.effectData[6][k] ) {
								placeUnitSprite( GameData.activeSession.effectData[0][k], (j - GameData.dataStore.scrollX)*30 + GameData.activeSession.effectData[4][k], 
																	(i - GameData.dataStore.scrollY)*20 + GameData.activeSession.effectData[5][k], GameData.activeSession.effectData[1][k], -1 );
							}
						}

						if ( j >= GameData.dataStore.scrollX - 1 && i >= GameData.dataStore.scrollY - 1 && j < GameData.dataStore.scrollX + (8+1) - 1 + 1 && i < GameData.dataStore.scrollY + GameData.dataStore.visibleRows + 1 - 1 + 1 ) {
							if ( cellState == 0 && j >= GameData.dataStore.scrollX -1 && i >= GameData.dataStore.scrollY -1 && j <= GameData.dataStore.scrollX + (8+1) - 1 && i <= GameData.dataStore.scrollY + GameData.dataStore.visibleRows ) {
								drawMapLinks(j - GameData.dataStore.scrollX, i - GameData.dataStore.scrollY);
							}

							// Marks the cell stored in the 6161 and 6262 fields of the -targetId
							// unit. This happens only when that unit is on the player's side and
							// its tableOffsets[106] entry is not a multiple of 3.
							if ( -targetId >= GameData.activeSession.playerSide * 50 + 1 && -targetId <= GameData.activeSession.playerSide * 50 + 50 && GameData.activeSession.tableData[GameData.activeSession.tableOffsets[106] + GameData.activeSession.unitData[-targetId + 5656]] % 3 > 0 ) {
								if ( GameData.activeSession.unitData[-targetId + 6161] == j && GameData.activeSession.unitData[-targetId + 6262] == i ) {
									drawSprites( 1830, (j - GameData.dataStore.scrollX)*30 - 90, (i - GameData.dataStore.scrollY)*20 - 60 );
								}
							}

							if ( cellState == 1 ) {
								// Cells that are explored but out of sight get a fog sprite offset
								// by fogStyle.
								drawSprites( GameData.activeSession.fogStyle + 1852, (j - GameData.dataStore.scrollX)*30 - 90, (i - GameData.dataStore.scrollY)*20 - 60 );
							}
						}
					}
				}
			}
		}

		// When hoverIndex is non-negative, own-side units that pass the same liveness byte test,
		// have bit 0 of their 6060 field clear and have a table entry that is a multiple of 3 get
		// a green outline. The outline is 20 segments joining 21 points from pointData at
		// pointOffsets[8], scaled by sessionBytes[playerSide]/20 and centred at +15,+10 in the
		// unit's cell. unitHealth and unitSpeed act as the screen origin.
		if ( hoverIndex >= 0 ) {
			GameData.activeSession.layers[lastAction].setColor(0xFF00);
			for (int u = GameData.activeSession.playerSide * 50 + 1; u <= ( GameData.activeSession.playerSide + 1 ) * 50; u++) {
				if ((GameData.activeSession.unitData[u + 5454] + 1 & 0xFF) > 1 &&
						(GameData.activeSession.unitData[u + 6060] & 0x01) == 0 &&
						GameData.activeSession.tableData[GameData.activeSession.tableOffsets[106] + GameData.activeSession.unitData[u + 5656]] % 3 == 0) {
					for (int k = 0; k < 20; k++) {
						drawSegment(GameData.activeSession.layers[lastAction], unitHealth + 15 + (GameData.activeSession.unitData[u + 5252] - GameData.dataStore.scrollX) * 30 + GameData.activeSession.pointData[GameData.activeSession.pointOffsets[8] + k * 2] * GameData.sessionBytes[GameData.activeSession.playerSide] / 20,
								unitSpeed + 10 + (GameData.activeSession.unitData[u + 5353] - GameData.dataStore.scrollY) * 20 + GameData.activeSession.pointData[GameData.activeSession.pointOffsets[8] + k * 2 + 1] * GameData.sessionBytes[GameData.activeSession.playerSide] / 20,
								unitHealth + 15 + (GameData.activeSession.unitData[u + 5252] - GameData.dataStore.scrollX) * 30 + GameData.activeSession.pointData[GameData.activeSession.pointOffsets[8] + k * 2 + 2] * GameData.sessionBytes[GameData.activeSession.playerSide] / 20,
								unitSpeed + 10 + (GameData.activeSession.unitData[u + 5353] - GameData.dataStore.scrollY) * 20 + GameData.activeSession.pointData[GameData.activeSession.pointOffsets[8] + k * 2 + 3] * GameData.sessionBytes[GameData.activeSession.playerSide] / 20);
					}
				}
			}
		}

		// Fog is drawn last so that it covers units, effects and outlines.
		drawFogEdges();

	}
	
	/**
	 * Scans each row of the view plus its margin for runs of unexplored cells. minX records where
	 * the current run starts and bIn whether a run is open.
	 */
	private void drawFogEdges() {
		
		int minX = 0;
		boolean bIn = false;
		// black out runs of unexplored cells row by row
		for( int i = GameData.dataStore.scrollY - 1; i < GameData.dataStore.scrollY + GameData.dataStore.visibleRows + 1; i++ ) {
			if ( i >= 0 && i < GameData.dataStore.mapHeight ) {
				for( int j = GameData.dataStore.scrollX - 1; j < GameData.dataStore.scrollX + (8+1) + 1 - 1; j++ ) {
					if (j >= 0) {
						if (j < GameData.dataStore.mapWidth) {
							int cellState = 0;
							if ( ( GameData.activeSession.visibility[GameData.activeSession.playerSide][0][j >> 5][i] >> ( j & 0x1F ) & 0x01 ) == 0 ) {
								cellState = 2;
							} else
							if ( ( GameData.activeSession.visibility[GameData.activeSession.playerSide][1][j >> 5][i] >> ( j & 0x1F ) & 0x01 ) == 0 ) {
								cellState = 1;
							}

							if ( cellState == 2 ) {
								if ( !bIn ) {
									minX = j;
									bIn = true;
								}
							}

							// A run is closed and filled black when an explored or sighted cell
							// ends it, or at the row's last column. For example, if columns 3..5
							// are unexplored and column 6 is explored, the fill at j=6 is 6-3=3
							// cells, or 90 pixels. When the last column is itself unexplored, it
							// is counted in the width.
							if ( cellState < 2 || j+1 >= GameData.dataStore.scrollX + (8+1) + 1 - 1 ) {
								if ( bIn ) {
									int maxX = j - minX + ( cellState == 2 ? 1 : 0 );
									GameData.activeSession.layers[lastAction].setColor(0);
									fillRectScaled(GameData.activeSession.layers[lastAction], unitHealth + 15 + (minX - GameData.dataStore.scrollX)*30, unitSpeed + 10 + (i - GameData.dataStore.scrollY)*20, maxX*30, 20 );
									bIn = false;
								}
							}
						} else {
							// The first column past the map's right edge closes an open run, with
							// the width counted through j.
							if ( bIn ) {
								GameData.activeSession.layers[lastAction].setColor(0);
								fillRectScaled(GameData.activeSession.layers[lastAction], unitHealth + 15 + (minX - GameData.dataStore.scrollX)*30, unitSpeed + 10 + (i - GameData.dataStore.scrollY)*20, (j - minX + 1)*30, 20 );
								bIn = false;
							}
						}

					}

				}
			}
		}

		// fogStyle 0 adds a border sprite to each unexplored cell that has an explored neighbour
		// in one of the four directions, with each neighbour checked against the map edges.
		if ( GameData.activeSession.fogStyle == 0 ) {
		    for( int i = GameData.dataStore.scrollY - 1; i < GameData.dataStore.scrollY + GameData.dataStore.visibleRows + 1; i++ ) {
			    if ( i >= 0 && i < GameData.dataStore.mapHeight ) {
				    for( int j = GameData.dataStore.scrollX - 1; j < GameData.dataStore.scrollX + (8+1) + 1 - 1; j++ ) {
					    if ( j >= 0 && j < GameData.dataStore.mapWidth ) {
						    if ( ( GameData.activeSession.visibility[GameData.activeSession.playerSide][0][j >> 5][i] >> ( j & 0x1F ) & 0x01 ) == 0 ) {
							    // unexplored cell next to an explored one
							    if ( ( j > 0 && ( GameData.activeSession.visibility[GameData.activeSession.playerSide][0][(j-1) >> 5][i] >> ( (j-1) & 0x1F ) & 0x01 ) != 0 ) ||
								    ( j < GameData.dataStore.mapWidth-1 && ( GameData.activeSession.visibility[GameData.activeSession.playerSide][0][(j+1) >> 5][i] >> ( (j+1) & 0x1F ) & 0x01 ) != 0 ) ||
								    ( i > 0 && ( GameData.activeSession.visibility[GameData.activeSession.playerSide][0][(j) >> 5][i-1] >> ( (j) & 0x1F ) & 0x01 ) != 0 ) ||
									( i < GameData.dataStore.mapHeight-1 && ( GameData.activeSession.visibility[GameData.activeSession.playerSide][0][(j) >> 5][i+1] >> ( (j) & 0x1F ) & 0x01 ) != 0 ) ) {
								    drawSprites( 1851, (j - GameData.dataStore.scrollX)*30 - 90, (i - GameData.dataStore.scrollY)*20 - 60 );
							    }

						    }
					    }
				    }
			    }
		    }
		}

	}
}
