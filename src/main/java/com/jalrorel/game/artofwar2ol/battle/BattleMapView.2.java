/*
 * Handles key and menu commands for the battle map and chooses which action runs next, using the
 * command in GameState.config.pendingCommand and the screen state in actionId, actionParam and
 * actionSubparam. processPendingAction stores the value picked in a menu and starts the follow-up
 * action, and resolveInputAction picks the next action from the per-action entry at
 * config.table[tableOffsets[99] + actionId]. handleListNavigation, updateTextEntry and
 * handleCommandState edit a list selection and a multi-tap text buffer, which spans textStart to
 * textLength with cursorPos inside it. cycleSelection, updateCursorTarget, prepareTileMove and
 * handleUnitTap act on the map cursor and on the tapped object. Setting pendingCommand to -1 marks
 * a command as consumed.
 */
package com.jalrorel.game.artofwar2ol.battle;

/**
 * Input handling, command state and cursor or unit selection of the battle map.
 */
public final class BattleMapView extends BattleController {

	// Counts repeated scroll steps so that long lists scroll faster.
	int scrollRepeatCount;

	// Index of the active text input layout.
	int keyboardLayout;

	/**
	 * Returns true when actionId is one of the cases handled here and false from the final else.
	 * Actions 23 to 25 and 81 store a value and then still reach that else, as does action 8 with
	 * a non-zero count, so they return false. The usual pattern saves the current (actionId,
	 * actionParam, actionSubparam) in pendingActionA, pendingActionB and pendingRepairs.
	 * resolveInputAction restores that triple through applyAction when a follow-up screen ends
	 * with table entry -5.
	 */
	private boolean processPendingAction() {
		boolean handled = true;
		if (this.actionId == 8) {
			this.factoryCount = this.actionParam;
			if (this.factoryCount == 0) {
				// A count of zero shows hint 9 and returns at once, without running any later
				// branch.
				startDialog(null, TextView2.getHint(9), 64, true, false, 0, false, true);
				return true;
			}
		}
		if (this.actionId == 13 && getCheckValue() <= 0) {
			GameState.config.getString(null);
			GameState.config.pendingCommand = -1;
		} else if (this.actionId == 15 || this.actionId == 87 || this.actionId == 31) {
			// actionParam is assigned after applyAction, so the saved value replaces anything the
			// call left there. Stage 0 restores lastMode and fuelLevel; any other stage uses
			// attackRange and secondaryParam.
			applyAction(this.stageIndex == 0 ? this.lastMode : this.attackRange, false);
			this.actionParam = this.stageIndex == 0 ? this.fuelLevel : this.secondaryParam;
			GameState.config.pendingCommand = -1;
		} else if (this.actionId == 22 || this.actionId == 120) {
			this.formationKind = this.actionParam;
			// 22 leads to action 23 and 120 leads to action 14. Both keep the chosen value in
			// formationKind first.
			applyAction(this.actionId == 22 ? 23 : 14, true);
			GameState.config.pendingCommand = -1;
		} else {
			if (this.actionId == 23) {
				this.formationA = this.actionParam;
			}
			if (this.actionId == 24) {
				this.formationB = this.actionParam;
			}
			if (this.actionId == 25) {
				this.formationC = this.actionParam;
			}
			if (this.actionId == 26) {
				this.rowIndex = this.actionParam;
				applyAction(27, true);
				GameState.config.pendingCommand = -1;
			} else if (this.actionId == 27) {
				this.bunkerCount = this.actionParam;
				applyAction(28, true);
				GameState.config.pendingCommand = -1;
			} else if (this.actionId == 29) {
				// If maxTiles is 0 no action starts, but the command is still consumed.
				if (this.maxTiles > 0) {
					this.selectedRow = this.actionParam;
					// A slot whose owner in row 0 differs from getCheckValue() opens action 93; a
					// matching owner opens action 33.
					applyAction(GameState.slotOwners[0][this.selectedRow] != getCheckValue() ? 93 : 33, true);
				}
				GameState.config.pendingCommand = -1;
			} else if (this.actionId == 79) {
				if (this.maxTiles > 0) {
					this.selectedRow = this.actionParam;
					applyAction(85, true);
				}
				GameState.config.pendingCommand = -1;
			} else if (this.actionId == 19 || this.actionId == 46) {
				// Skipped only for action 46 in alternateMenus when the unit equals
				// getCheckValue(). Every other case saves the triple and the unit id before
				// opening action 43, or action 80 for 46 in alternateMenus.
				if (this.actionId != 46 || !GameState.alternateMenus || GameState.unitIds[this.actionParam] != getCheckValue()) {
					this.pendingActionA = this.actionId;
					this.pendingActionB = this.actionParam;
					this.pendingRepairs = this.actionSubparam;
					this.bufferPos = this.actionParam;
					this.lastValue = GameState.unitIds[this.bufferPos];
					applyAction((this.actionId != 46 || !GameState.alternateMenus) ? 43 : 80, true);
				}
				GameState.config.pendingCommand = -1;
			} else if (this.actionId == 106 || this.actionId == 107 || this.actionId == 20) {
				// Action 106 is skipped for the unit matching getCheckValue(). Actions 107 and 20
				// always go on: they select the unit globally and open action 44, while 106 opens
				// action 111.
				if (this.actionId != 106 || GameState.unitIds[this.actionParam] != getCheckValue()) {
					this.pendingActionA = this.actionId;
					this.pendingActionB = this.actionParam;
					this.pendingRepairs = this.actionSubparam;
					if (this.actionId == 106) {
						this.bufferPos = this.actionParam;
						this.lastValue = GameState.unitIds[this.bufferPos];
						applyAction(111, true);
					} else {
						GameState.selectedUnitIndex = this.actionParam;
						this.targetUnitId = GameState.unitIds[this.actionParam];
						applyAction(44, true);
					}
				}
				GameState.config.pendingCommand = -1;
			} else if (this.actionId == 109 || this.actionId == 110) {
				// Unlike the branches above, bufferPos gets the unit id here, not the list index.
				this.bufferPos = GameState.unitIds[this.actionParam];
				this.pendingActionA = this.actionId;
				this.pendingActionB = this.actionParam;
				this.pendingRepairs = this.actionSubparam;
				applyAction(14, true);
				GameState.config.pendingCommand = -1;
			} else if (this.actionId == 53) {
				this.pendingActionA = this.actionId;
				this.pendingActionB = this.actionParam;
				this.pendingRepairs = this.actionSubparam;
				applyAction(81, true);
				GameState.config.pendingCommand = -1;
			} else {
				if (this.actionId == 81) {
					this.lastValue = GameState.menuValues[this.actionParam];
				}
				if (this.actionId == 60) {
					this.pendingActionA = this.actionId;
					this.pendingActionB = this.actionParam;
					this.pendingRepairs = this.actionSubparam;
					applyAction(62, true);
					GameState.config.pendingCommand = -1;
				} else if (this.actionId == 65) {
					this.pendingActionA = this.actionId;
					this.pendingActionB = this.actionParam;
					this.pendingRepairs = this.actionSubparam;
					GameState.selectedOption = this.actionParam;
					applyAction(66, true);
					GameState.config.pendingCommand = -1;
				} else if (this.actionId == 82 || this.actionId == 83 || this.actionId == 84) {
					switch (this.actionId) {
					case 82:
						// Puts every group of five picks into a block of ten. For example, pick 7
						// gives 1*10 + 2 = 12, and pick 13 gives 2*10 + 3 = 23.
						this.cooldownCount = (this.actionParam / 5) * 10 + (this.actionParam % 5);
						this.nameConfirmed = false;
						break;
					case 83:
						this.cooldownTime = this.actionParam;
						break;
					case 84:
						this.airstrikeCount = this.actionParam;
						break;
					}
					// The value is saved before actionId is set back to the saved action and the
					// pending parameter is cleared, so action 14 starts from the restored id.
					saveGame();
					this.comboCount = 0;
					this.actionId = this.pendingActionA;
					this.pendingActionB = 0;
					applyAction(14, true);
					GameState.config.pendingCommand = -1;
				} else if (this.actionId == 55) {
					applyAction(GameState.subMenuState == 0 ? 14 : 56, true);
					GameState.config.pendingCommand = -1;
				} else if (this.actionId == 88) {
					this.bufferPos = this.actionParam;
					applyAction(14, true);
					GameState.config.pendingCommand = -1;
				} else if (this.actionId == 34) {
					this.pendingActionA = this.actionId;
					this.pendingActionB = this.actionParam;
					this.pendingRepairs = this.actionSubparam;
					this.hoverTimer = 4;
					// When canApply fails, a dialog with hint 2 opens instead, and it is passed
					// the current actionId.
					if (canApply(Config.primaryOffers)) {
						applyAction(35, true);
					} else {
						startDialog(null, TextView2.getHint(2), this.actionId, false, true, 0, false, false);
					}
					GameState.config.pendingCommand = -1;
				} else if (this.actionId == 49) {
					this.hoverTimer = this.idleDelay;
					GameState.config.pendingCommand = -1;
				} else if (this.actionId == 123) {
					this.bufferPos = this.actionParam;
					applyAction(14, true);
					GameState.config.pendingCommand = -1;
				} else if (this.actionId == 95) {
					this.buildingIndex = this.actionParam;
					applyAction(14, true);
					GameState.config.pendingCommand = -1;
				} else {
					// Enabling sound here does not count as handling, so the method still returns
					// false for action 7.
					if (ArtOfWarGameThread.soundEnabled && this.actionId == 7) {
						SoundPlayer.enabled = true;
						GameState.config.setSoundEnabled(true);
					}
					handled = false;
				}
			}
		}
		return handled;
	}

	/**
	 * Runs when the current action ends and picks the next one. A few action ids are tested
	 * directly first. After that, the table entry t for actionId decides: -5 returns to a saved or
	 * return action, -2 leaves the menu for the map or a queued unit, and a non-negative t is the
	 * next action. When effectCount is non-negative it takes priority over t for every action
	 * except 0 and 8.
	 */
	private void resolveInputAction() {
		if (this.actionId == 14) {
			GameState.previousScreen = GameState.currentScreen;
			GameState.messages.flush();
			// Message kind 38 clears both chat flags and the idle counter and jumps to action 1.
			// The return skips every later step.
			if (GameState.messages.currentKind == 38) {
				this.connectedIdleTicks = 0;
				GameState.config.chatRequested = false;
				GameState.config.chatOpen = false;
				applyAction(1, true);
				return;
			}
			if (GameState.config.chatOpen) {
				applyAction(38, true);
				return;
			}
		}
		// These steps only set effectCount and effectTotal. The table branch further down then
		// applies effectCount as the next action.
		if (this.actionId == 79 && this.hasBonus) {
			this.effectCount = 102;
			this.effectTotal = 8;
		}
		if (this.actionId == 88 && GameState.config.chatOpen) {
			this.effectCount = 38;
			this.effectTotal = 4;
		}
		if (this.actionId == 44 || this.actionId == 112) {
			// With returnToMainMenu set the next action becomes 1. Otherwise the saved combo count
			// is restored.
			if (GameState.returnToMainMenu) {
				this.effectCount = 1;
				this.effectTotal = 14;
			} else {
				this.comboCount = this.prevCombo;
			}
		}
		if (this.actionId == 89) {
			// When connected, action 89 only calls config.getString. When offline it goes back to
			// lastMode the same way as 31, 87 and 63.
			if (this.isConnected) {
				GameState.config.getString(null);
			} else {
				applyAction(this.lastMode, false);
				this.actionParam = this.fuelLevel;
			}
		} else if (this.actionId == 31 || this.actionId == 87 || this.actionId == 63) {
			applyAction(this.lastMode, false);
			this.actionParam = this.fuelLevel;
		} else if (this.actionId == 19 && this.useAlternateEntry) {
			applyAction(17, false);
			this.actionParam = 7;
		} else if (this.actionId == 19 && this.colorCode == 2) {
			applyAction(17, false);
			this.actionParam = 6;
		} else if (GameState.config.table[GameState.config.tableOffsets[99] + this.actionId] == -5) {
			if (this.actionId == 94 || this.actionId == 96) {
				applyAction(this.returnAction, false);
				this.actionParam = this.returnParam;
			} else if (this.pendingActionA < 0) {
				this.occupant = (short) this.pendingActionB;
				if (ArtOfWarGameThread.bonusFlag) {
					this.pendingMoves = true;
				}
				GameState.config.returnMode = 1;
				this.moveTimer = 4;
			} else {
				applyAction(this.pendingActionA, false);
				this.actionParam = this.pendingActionB;
				this.actionSubparam = this.pendingRepairs;
			}
		} else if (this.actionId != 0 && this.actionId != 8 && GameState.config.table[GameState.config.tableOffsets[99] + this.actionId] >= 0 && this.effectCount >= 0) {
			applyAction(this.effectCount, false);
		} else if (GameState.config.table[GameState.config.tableOffsets[99] + this.actionId] == -2) {
			// A queued unit is taken once: queuedUnit goes to -1 and actionId to -1 before action
			// 90 starts.
			if (this.queuedUnit >= 0) {
				this.activeUnit = this.queuedUnit;
				this.queuedUnit = -1;
				this.actionId = -1;
				applyAction(90, true);
				this.frameDirty = true;
			} else {
				// Action 2 with captureCount of at least 130 gets back the saved parameters. It
				// then takes the return-to-map path even when isBonus is set.
				if (this.actionId == 2 && this.captureCount >= 130) {
					this.actionParam = this.pendingActionB;
					this.actionSubparam = this.pendingRepairs;
				}
				if (!GameState.config.isBonus || (this.actionId == 2 && this.captureCount >= 130)) {
					GameState.config.returnMode = 1;
					this.moveTimer = 4;
					if (this.savedSlot >= 0) {
						restoreAction();
					}
				} else {
					// In bonus mode nameLength is set to 271 and the map-return steps are skipped.
					this.nameLength = 271;
					this.nameOffset = 0;
				}
				this.activeUnit = -1;
				this.unitState = 0;
				this.frameDirty = true;
			}
		} else if (GameState.config.table[GameState.config.tableOffsets[99] + this.actionId] >= 0) {
			if (this.actionId == 0 || this.actionId == 8) {
				this.effectTotal = -1;
			}
			// Same lookup as t above. Here t is non-negative and is itself the next action.
			applyAction(GameState.config.table[GameState.config.tableOffsets[99] + this.actionId], false);
		}
	}

	private static void redrawTextLines() {
		GameState.text.drawWrappedLines(null, 0);
	}

	/**
	 * Scroll step for each repeated press: calls 1 to 4 return 1, calls 5 to 8 return 2, and later
	 * calls return 3. This method only ever increases the counter.
	 */
	private int nextAccelerationStep() {
		this.scrollRepeatCount++;
		if (this.scrollRepeatCount <= 4) {
			return 1;
		}
		return this.scrollRepeatCount <= 8 ? 2 : 3;
	}

	/**
	 * Returns true when the command belongs to list navigation and false otherwise; it returns at
	 * once while isRunning is set. Command 14 moves up, 18 moves down, 15 and 17 arm
	 * attackPending, and 12 and 16 confirm. A mirrored state forces command 16 with attackPending
	 * set, so the confirm path runs.
	 */
	private boolean handleListNavigation() {
		if (this.isRunning) {
			return false;
		}
		if (this.isMirrored) {
			GameState.config.pendingCommand = 16;
			this.attackPending = true;
		}
		switch (GameState.config.pendingCommand) {
		case 12:
			if (this.canEdit) {
				break;
			}
			// Without edit rights, command 12 sets isRunning and returns false. updateTextEntry
			// then clears isRunning and turns the command into 10, which opens the text prompt.
			this.isRunning = true;
			return false;
		case 14:
		case 18:
			// A move right after attackPending only clears the flag and does not move the
			// selection.
			if (this.attackPending) {
				this.attackPending = false;
			} else if (GameState.listCount > 0) {
				int acceleration;
				if (GameState.config.pendingCommand == 14) {
					if (GameState.listSelection > 0 || GameState.text.scrollOffset > 0) {
						// When the previous row is out of range, the text scrolls instead and the
						// move is tried again. For example, offset 2 with step 3 gives max(2 - 3,
						// 0) = 0.
						if (inRange(GameState.listSelection - 1, false)) {
							GameState.listSelection--;
						} else {
							acceleration = nextAccelerationStep();
							GameState.text.scrollOffset = Math.max(GameState.text.scrollOffset - acceleration, 0);
							redrawTextLines();
							if (inRange(GameState.listSelection - 1, false)) {
								GameState.listSelection--;
							}
						}
					}
				} else if (GameState.listSelection < GameState.listCount - 1 || GameState.text.scrollOffset + GameState.text.visibleRows < GameState.text.wrappedLineCount) {
					if (inRange(GameState.listSelection + 1, false)) {
						GameState.listSelection++;
					} else {
						acceleration = nextAccelerationStep();
						// The upper bound keeps the last page full. For example, 20 wrapped lines,
						// 6 visible rows, offset 13 and step 2 give min(15, 14) = 14.
						GameState.text.scrollOffset = Math.min(acceleration + GameState.text.scrollOffset, GameState.text.wrappedLineCount - GameState.text.visibleRows);
						redrawTextLines();
						if (inRange(GameState.listSelection + 1, false)) {
							GameState.listSelection++;
						}
					}
				}
			}
			return true;
		case 15:
		case 17:
			// If attackPending is already set, the method returns false and leaves the command for
			// another handler.
			if (this.attackPending) {
				return false;
			}
			// Not armed for phase kind 10, or for phase kind 2 with no phase count left.
			if ((GameState.phaseKind != 2 || GameState.phaseCount > 0) && GameState.phaseKind != 10) {
				this.attackPending = true;
			}
			return true;
		case 16:
			break;
		default:
			return false;
		}
		// Reached from command 16, or from command 12 with edit rights. With attackPending set,
		// any text after textStart starts a turn. The buffer is then emptied, except for phase
		// kind 2, where it is cut back to textStart.
		if (this.attackPending) {
			if (!this.canEdit && !this.isMirrored) {
				return true;
			}
			this.isMirrored = false;
			if (GameState.textLength > GameState.textStart) {
				beginTurn();
				if (GameState.phaseKind != 2) {
					GameState.textStart = 0;
					GameState.cursorPos = 0;
					GameState.textLength = 0;
					GameState.extraFieldLength = 0;
					GameState.phaseCount = 0;
				} else {
					GameState.textLength = GameState.cursorPos = GameState.textStart;
				}
			}
		} else if (GameState.listCount > 0) {
			// phaseMode is 0 when row 0 of the entry differs from getCheckValue(). Otherwise it is
			// 1 when row 1 is positive, else 2. Only modes 0 and 1 open action 18, which gets the
			// value from that row.
			GameState.phaseMode = GameState.listEntries[0][GameState.listSelection] != getCheckValue() ? 0 : GameState.listEntries[1][GameState.listSelection] > 0 ? 1 : 2;
			if (GameState.phaseMode < 2) {
				this.bufferPos = -1;
				this.pendingActionA = 16;
				this.pendingActionB = this.actionParam;
				this.pendingRepairs = this.actionSubparam;
				this.lastValue = GameState.listEntries[GameState.phaseMode][GameState.listSelection];
				applyAction(18, true);
			}
		}
		return true;
	}

	/**
	 * Returns true when the command was handled as text editing. handleCommandState only acts when
	 * this returns false, and command 10 returns false after opening the prompt. Keys 0 to 9 use
	 * multi-tap entry, 11 changes the layout, 13 and 19 delete, and 15 and 17 move the cursor
	 * between textStart and textLength.
	 */
	private boolean updateTextEntry() {
		int start, code;
		String title;
		if (GameState.config.pendingCommand == 11) {
			// Moves to the next of the five layouts, skipping any whose entry in layouts is
			// negative. Layout 5 and action 122 keep the current layout.
			if (this.canEdit && this.keyboardLayout != 5 && this.actionId != 122) {
				do {
					this.keyboardLayout = (this.keyboardLayout + 1) % 5;
				} while (GameState.layouts[this.keyboardLayout] < 0);
			}
			// Clearing lastKey makes the next key press insert a new character instead of cycling.
			GameState.lastKey = -1;
			GameState.lastKeyTime = 0L;
			GameState.config.pendingCommand = -1;
			return true;
		} else if (this.isRunning) {
			this.isRunning = false;
			GameState.config.pendingCommand = 10;
		}
		switch (GameState.config.pendingCommand) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			if (!this.canEdit) {
				return true;
			}
			byte layout = GameState.layouts[this.keyboardLayout];
			// The gap between neighbouring offsets is the number of characters on the key. A key
			// with no characters returns false.
			if (GameState.keyOffsets[layout][(GameState.config.pendingCommand - 0) + 1] - GameState.keyOffsets[layout][GameState.config.pendingCommand - 0] <= 0) {
				return false;
			}
			if (this.actionId == 16 && ((GameState.phaseKind == 2 && GameState.phaseCount <= 0) || GameState.phaseKind == 10)) {
				GameState.config.pendingCommand = -1;
				return true;
			}
			this.attackPending = true;
			// Pressing a different key inserts at the cursor and shifts the tail right. The length
			// limit is 25 while chat is open, otherwise the full buffer.
			if (GameState.lastKey != GameState.config.pendingCommand - 0) {
				if (GameState.textLength < (GameState.config.chatOpen ? 25 : GameState.textBuffer.length)) {
					GameState.lastKey = (byte) (GameState.config.pendingCommand - 0);
					GameState.keyCycle = 0;
					for (int i = GameState.textLength; i > GameState.cursorPos; i--) {
						GameState.textBuffer[i] = GameState.textBuffer[i - 1];
					}
					GameState.textBuffer[GameState.cursorPos] = GameState.keyChars[layout][GameState.keyOffsets[layout][GameState.lastKey]];
					// Upper-case the letter in the capitals layout or at the start of a sentence.
					if ((this.keyboardLayout == 2 || this.keyboardLayout == 0 && (GameState.cursorPos <= 0 || ArtOfWarGameThread.isSentenceEnd(0))) && ArtOfWarGameThread.isLowerAlpha(0)) {
						GameState.textBuffer[GameState.cursorPos] -= 32;
					}
					GameState.cursorPos++;
					GameState.textLength++;
				}
			} else {
				// Pressing the same key again cycles the character just before the cursor. For
				// example, a 3-character key at cycle 2 wraps to (2 + 1) % 3 = 0.
				GameState.keyCycle = (byte) ((GameState.keyCycle + 1) % (GameState.keyOffsets[layout][GameState.lastKey + 1] - GameState.keyOffsets[layout][GameState.lastKey]));
				GameState.textBuffer[GameState.cursorPos - 1] = GameState.keyChars[layout][GameState.keyOffsets[layout][GameState.lastKey] + GameState.keyCycle];
				// Same capital rule as for an insert, but checked at the character before the
				// cursor, offset -1.
				if ((this.keyboardLayout == 2 || this.keyboardLayout == 0 && (GameState.cursorPos - 1 <= 0 || ArtOfWarGameThread.isSentenceEnd(-1))) && ArtOfWarGameThread.isLowerAlpha(-1)) {
					GameState.textBuffer[GameState.cursorPos - 1] -= 32;
				}
			}
			// Stores the time of the press, except for layout value 2, which stores 0.
			GameState.lastKeyTime = layout != 2 ? System.currentTimeMillis() : 0L;
			GameState.config.pendingCommand = -1;
			return true;
		case 10:
			if (this.actionId == 16 && ((GameState.phaseKind == 2 && GameState.phaseCount <= 0) || GameState.phaseKind == 10)) {
				GameState.config.pendingCommand = -1;
				return true;
			}
			this.attackPending = true;
			// Turns bytes from textStart to textLength into a String. For example, code 200
			// becomes 200 + 848 = 1048.
			start = GameState.textStart;
			String message = "";
			while (start < GameState.textLength) {
				code = GameState.textBuffer[start] & 255;
				// Single-byte codes from 192 up map to the Cyrillic block of Unicode.
				if (code >= 192) {
					code += 848;
				}
				message = message + ((char) code);
				start++;
			}
			title = TextView2.getHint(5);
			if (this.actionId != 16) {
				try {
					// If getLabel throws, the exception is ignored and the default hint 5 stays as
					// the title.
					title = TextView2.getLabel(getIconIndex());
				} catch (Exception e) {
				}
			}
			openPrompt(title, message);
			return false;
		case 13:
		case 19:
			if (!this.canEdit) {
				return false;
			}
			// Command parameters 1 and 2 return true without editing anything. A parameter above 2
			// skips the next block and clears the whole text.
			if (GameState.config.commandParam >= 1 && GameState.config.commandParam <= 2) {
				return true;
			}
			GameState.lastKeyTime = 0L;
			GameState.lastKey = -1;
			if (GameState.config.commandParam <= 2) {
				// Backspace removes the byte before the cursor and shifts the tail left. It never
				// deletes past textStart.
				if (GameState.textLength > GameState.textStart && GameState.cursorPos > GameState.textStart) {
					for (int i3 = GameState.cursorPos; i3 < GameState.textLength; i3++) {
						GameState.textBuffer[i3 - 1] = GameState.textBuffer[i3];
					}
					GameState.cursorPos--;
					GameState.textLength--;
					return true;
				} else if (GameState.textStart <= 0 || GameState.cursorPos != GameState.textStart) {
					if (GameState.textLength > 0 && GameState.cursorPos <= 0) {
						return true;
					}
					// Command 19 stops here; command 13 falls through and clears the entire
					// buffer.
					if (GameState.config.pendingCommand == 19) {
						return true;
					}
					break;
				} else {
					// With the cursor at textStart, the prefix is dropped instead. For example,
					// start 3, length 8 and cursor 3 move five bytes to index 0, giving length 5
					// and cursor 0.
					GameState.phaseCount = 0;
					for (int i4 = GameState.textStart; i4 < GameState.textLength; i4++) {
						GameState.textBuffer[i4 - GameState.textStart] = GameState.textBuffer[i4];
					}
					GameState.textLength -= GameState.textStart;
					GameState.cursorPos -= GameState.textStart;
					GameState.textStart = 0;
					this.attackPending = GameState.phaseKind != 2;
					return true;
				}
			}
			GameState.textLength = 0;
			GameState.cursorPos = 0;
			GameState.textStart = 0;
			GameState.phaseCount = 0;
			this.attackPending = GameState.phaseKind != 2;
			GameState.config.pendingCommand = -1;
			return true;
		case 15:
			if (!this.canEdit) {
				return true;
			}
			// The cursor is moved and then clamped, so it stays between textStart and textLength.
			GameState.cursorPos--;
			if (GameState.cursorPos >= GameState.textStart) {
				return true;
			}
			GameState.cursorPos = GameState.textStart;
			return true;
		case 17:
			if (!this.canEdit) {
				return true;
			}
			GameState.cursorPos++;
			if (GameState.cursorPos <= GameState.textLength) {
				return true;
			}
			GameState.cursorPos = GameState.textLength;
			return true;
		}
		return false;
	}

	/**
	 * Handles the confirm and back commands when updateTextEntry did not take them. Confirm (12 or
	 * 16) stores the entered length in a field chosen by actionId and moves on to the next entry
	 * action. It needs at least one character, except for action 11. Back (13) goes to
	 * effectCount, or to the table entry when effectCount is negative.
	 */
	private void handleCommandState() {
		if (!updateTextEntry()) {
			switch (GameState.config.pendingCommand) {
			case 12:
			case 16:
				if (GameState.textLength < 1 && this.actionId != 11) {
					break;
				}
				// Actions 116 and 121 only accept a name of at least 4 characters, and
				// nameConfirmed is set only then.
				if (this.actionId != 116 && this.actionId != 121) {
					if (this.actionId == 57 && GameState.textLength > 0) {
						GameState.enteredLength = GameState.textLength;
						applyAction(58, true);
					} else if (this.actionId == 58 && GameState.textLength > 0) {
						GameState.extraFieldLength = GameState.textLength;
						applyAction(59, true);
					} else if (this.actionId != 9 && this.actionId != 10 || GameState.textLength >= 1 || this.factoryCount != 0) {
						// Action 122 copies the first enteredLength bytes from textSource into
						// textCopy and saves before going to action 123.
						if (this.actionId == 122) {
							GameState.enteredLength = GameState.textLength;
							GameState.textCopyLength = GameState.enteredLength;
							for (int i = 0; i < GameState.textCopyLength; i++) {
								GameState.textCopy[i] = GameState.textSource[i];
							}
							saveGame();
							applyAction(123, true);
						} else {
							// When factoryCount is 0 to 2, actions 9 and 10 also need
							// checkBoundary(). On failure the break leaves pendingCommand
							// unchanged.
							if ((this.actionId == 9 || this.actionId == 10) && (this.factoryCount == 0 || this.factoryCount == 1 || this.factoryCount == 2) && !checkBoundary()) {
								break;
							}
							// factoryCount sets how many fields are asked for: 2 stops after field
							// 9, 1 stops after field 10, and any other value goes on through 11.
							// Each field stores its length before moving on.
							if (this.actionId == 9) {
								GameState.firstFieldLength = GameState.textLength;
								if (this.factoryCount == 2) {
									applyAction(14, true);
								} else {
									applyAction(10, true);
								}
							} else if (this.actionId == 10) {
								GameState.secondFieldLength = GameState.textLength;
								if (this.factoryCount == 1) {
									applyAction(14, true);
								} else {
									applyAction(11, true);
								}
							} else if (this.actionId == 11) {
								GameState.enteredLength = GameState.textLength;
								applyAction(14, true);
							}
						}
					} else {
						applyAction(12, true);
						this.captureCount += this.effectCount - 9;
					}
				} else if (GameState.textLength >= 4) {
					this.nameConfirmed = true;
					GameState.enteredLength = GameState.textLength;
					applyAction(14, true);
				}
				GameState.config.pendingCommand = -1;
				return;
			case 13:
				applyAction(this.effectCount >= 0 ? this.effectCount : (int) GameState.config.table[GameState.config.tableOffsets[99] + this.actionId], false);
				GameState.config.pendingCommand = -1;
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Commands 4 and 15 move actionParam back and 6 and 17 move it forward, wrapping with modulo
	 * maxTiles. This needs maxTiles > 0, since % by zero throws. Commands 5, 11, 12 and 16 only
	 * set hoverTimer to 6 and leave the command pending. Commands 10 and 13 go to action 0.
	 */
	private void cycleSelection() {
		switch (GameState.config.pendingCommand) {
		case 4:
		case 15:
			this.pendingMoves = true;
			// Adding maxTiles keeps the dividend non-negative, since Java % keeps the dividend's
			// sign. For example, 5 tiles and position 0 give (0 + 5 - 1) % 5 = 4.
			this.actionParam = ((this.actionParam + this.maxTiles) - 1) % this.maxTiles;
			GameState.config.pendingCommand = -1;
			return;
		case 5:
		case 11:
		case 12:
		case 16:
			this.hoverTimer = 6;
			return;
		case 6:
		case 17:
			this.pendingMoves = true;
			this.actionParam = ((this.actionParam + this.maxTiles) + 1) % this.maxTiles;
			GameState.config.pendingCommand = -1;
			return;
		case 10:
		case 13:
			applyAction(0, false);
			GameState.config.pendingCommand = -1;
			return;
		default:
			return;
		}
	}

	/**
	 * Runs when a capture corner is pending or the config is idle; otherwise it hands over to
	 * prepareTileMove. mapWidth encodes the target: a positive value is an id, and a negative
	 * value is minus an object index into objectData. objectData holds several per-object columns,
	 * each read at a fixed base plus that index.
	 */
	private void updateCursorTarget() {
		if (this.captureFlagA != -1 || GameState.config.idleFlag) {
			if (this.captureFlagA != -1) {
				// The rectangle runs from the corner stored by prepareTileMove to the current
				// cursor. Clearing captureFlagA makes it one-shot.
				markTilesInRect(this.captureFlagA, this.captureFlagB, this.cellX, this.aiPhase);
				this.captureFlagA = -1;
				GameState.config.phaseFlag = 0;
			} else if (this.mapWidth > GameState.config.sideIndex * 50 && this.mapWidth <= (GameState.config.sideIndex + 1) * 50) {
				markTilesInRect(this.moveCodeA, this.moveCodeB, this.moveCodeA, this.moveCodeB);
				if (this.moveCodeA - this.cellX == -1) {
					scrollLeft();
				} else if (this.moveCodeA - this.cellX == 1) {
					scrollRight();
				}
				if (this.moveCodeB - this.aiPhase == -1) {
					scrollUp();
				} else if (this.moveCodeB - this.aiPhase == 1) {
					scrollMap();
				}
			} else if ((-this.mapWidth) > GameState.config.sideIndex * 50 && (-this.mapWidth) <= (GameState.config.sideIndex + 1) * 50 && (GameState.config.objectData[(-this.mapWidth) + 6060] & 4) == 0) {
				handleUnitTap();
			} else if (GameState.config.selectionTable[0][50] > 0) {
				refreshUnits(0);
			}
			if (GameState.config.phaseFlag == 7) {
				if (this.occupant < 0 && this.mapWidth >= 0) {
					// Marks a block 8 cells wide and cellSpan cells high at the server position.
					// This is done only when there is no occupant and mapWidth is not negative.
					markTilesInRect(GameState.server.posX, GameState.server.posY, (GameState.server.posX + 8) - 1, (GameState.server.posY + GameState.server.cellSpan) - 1);
				}
				GameState.config.phaseFlag = 0;
			}
			GameState.config.pendingCommand = -1;
			return;
		}
		prepareTileMove();
	}

	/**
	 * Acts only on command parameter 3. With a selection, it opens option menu 151 sized by the
	 * highest option level among the selected objects. Without one, it stores the cursor as a
	 * capture corner that the next updateCursorTarget call uses.
	 */
	private void prepareTileMove() {
		if (GameState.config.commandParam == 3) {
			if (GameState.config.selectionTable[0][50] > 0) {
				this.occupant = 151;
				this.actionParam = 0;
				this.maxOptionLevel = 0;
				this.bridgeCount = 0;
				// Row 0 of selectionTable lists the selected ids, and index 50 holds their count.
				// Column 2323 of objectData gives each object's type.
				for (int i = 0; i < GameState.config.selectionTable[0][50]; i++) {
					// Type 10 only counts toward the maximum when its table entry at offset 63 is
					// not negative.
					if (GameState.config.table[GameState.config.tableOffsets[69] + GameState.config.objectData[GameState.config.selectionTable[0][i] + 2323]] > this.maxOptionLevel && (GameState.config.table[GameState.config.tableOffsets[63] + 10] >= 0 || GameState.config.objectData[GameState.config.selectionTable[0][i] + 2323] != 10)) {
						this.maxOptionLevel = GameState.config.table[GameState.config.tableOffsets[69] + GameState.config.objectData[GameState.config.selectionTable[0][i] + 2323]];
					}
					// The slot index is the id minus (sideIndex*50 + 1), so id 51 on side 1 gives
					// slot 0.
					if (GameState.config.table[GameState.config.tableOffsets[63] + GameState.config.objectData[GameState.config.selectionTable[0][i] + 2323]] >= 0 && ((GameState.config.table[GameState.config.tableOffsets[63] + GameState.config.objectData[GameState.config.selectionTable[0][i] + 2323]] < GameState.config.objectData[GameState.config.selectionTable[0][i] + 2323] && GameState.slotStates[GameState.config.selectionTable[0][i] - ((GameState.config.sideIndex * 50) + 1)] != -4) || GameState.slotStates[GameState.config.selectionTable[0][i] - ((GameState.config.sideIndex * 50) + 1)] == -3)) {
						this.bridgeCount = 1;
					}
				}
				this.maxTiles = this.maxOptionLevel + 2;
				// For example, 3 columns from posX and maxOptionLevel 2 give 90, clamped to 240 -
				// 4*38 = 88.
				this.roadBlockCount = ScreenBase.clamp((this.cellX - GameState.server.posX) * 30, 0, 240 - (this.maxOptionLevel + 2) * 38);
				this.fortCount = ScreenBase.clamp(((this.aiPhase - GameState.server.posY) + 1) * 20, 0, ArtOfWarGameThread.listSize - 32);
				GameState.latencyFlag = true;
			} else {
				this.captureFlagA = this.cellX;
				this.captureFlagB = this.aiPhase;
				handleItemDelay();
			}
			GameState.config.pendingCommand = -1;
		}
	}

	/**
	 * Opens the menu for the object at index -mapWidth. Objects with bit 1 clear in column 6060
	 * and a usable type get an occupant menu; all other objects switch to details mode with
	 * occupant 141.
	 */
	private void handleUnitTap() {
		this.captureFlagA = -1;
		if (GameState.config.isBonus) {
			this.nameLength = 270;
			this.nameOffset = 0;
		}
		if ((GameState.config.objectData[(-this.mapWidth) + 6060] & 1) == 0 && (GameState.config.table[GameState.config.tableOffsets[106] + GameState.config.objectData[(-this.mapWidth) + 5656]] >= 0 || GameState.config.objectData[(-this.mapWidth) + 5656] == 4 || GameState.config.objectData[(-this.mapWidth) + 5656] == 12)) {
			// Types 4 and 12 open menu 138. actionParam comes from column 6868, or from column
			// 6565 when that is negative; side 1 forces a value outside 24 to 47 to 24.
			if (GameState.config.objectData[(-this.mapWidth) + 5656] == 4 || GameState.config.objectData[(-this.mapWidth) + 5656] == 12) {
				this.occupant = 138;
				if (ArtOfWarGameThread.bonusFlag) {
					this.pendingMoves = true;
				}
				this.actionParam = GameState.config.objectData[(-this.mapWidth) + 6868];
				if (this.actionParam < 0) {
					this.actionParam = GameState.config.objectData[(-this.mapWidth) + 6565];
				}
				if (GameState.config.sideIndex == 1 && (this.actionParam < 24 || this.actionParam >= 48)) {
					this.actionParam = 24;
				}
				this.frameDirty = true;
			} else {
				// Maps the low three type bits to a menu: type 2 gives 137 - 1 = 136, and type 5
				// gives 137 - 2 = 135.
				this.occupant = (short) (137 - ((GameState.config.objectData[(-this.mapWidth) + 5656] & 7) / 2));
				if (ArtOfWarGameThread.bonusFlag) {
					this.pendingMoves = true;
				}
				GameState.selectedTable = GameState.config.table[GameState.config.tableOffsets[106] + GameState.config.objectData[(-this.mapWidth) + 5656]];
				// The option count is the gap between two neighbouring entries of the selected
				// table.
				this.maxTiles = GameState.config.table[GameState.config.tableOffsets[GameState.selectedTable * 2 + 108] + GameState.offsets[GameState.selectedTable] + 1] - GameState.config.table[GameState.config.tableOffsets[GameState.selectedTable * 2 + 108] + GameState.offsets[GameState.selectedTable]];
				int offset;
				if (this.occupant == 136) {
					int i2;
					// Finds the first local slot of this object. Its entries are consecutive, and
					// each has a slotIndexes value that places it on tile j.
					for (i2 = 0; i2 < GameState.slotIds.length && GameState.slotIds[i2] != (-this.mapWidth); i2++) {
					}
					if (i2 < GameState.slotIds.length) {
						offset = 0;
						for (int j = 0; j < this.maxTiles; j++) {
							// Tiles without a matching entry get 0. For example, stored indexes 0
							// and 2 fill tiles 0 and 2 and leave tile 1 at 0.
							if (i2 + offset < GameState.slotIds.length && GameState.slotIds[i2 + offset] == (-this.mapWidth) && GameState.slotIndexes[i2 + offset] == j) {
								GameState.unitValues[j] = GameState.slotValues[i2 + offset];
								offset++;
							} else {
								GameState.unitValues[j] = 0;
							}
						}
					} else {
						offset = 0;
						for (int j = 0; j < this.maxTiles; j++) {
							// Without local slots, the values come from the server arrays starting
							// at column 6767. A negative start leaves every tile at 0.
							if (GameState.config.objectData[(-this.mapWidth) + 6767] < 0 || GameState.server.cellSlotIndexes[GameState.config.objectData[(-this.mapWidth) + 6767] + offset] != j || GameState.server.cellSlotOwners[GameState.config.objectData[(-this.mapWidth) + 6767] + offset] != (-this.mapWidth)) {
								GameState.unitValues[j] = 0;
							} else {
								GameState.unitValues[j] = GameState.server.cellSlotValues[GameState.config.objectData[(-this.mapWidth) + 6767] + offset];
								offset++;
							}
						}
					}
					this.detailsMode = false;
				}
				if (this.occupant != 141) {
					// A negative stored selection is clamped to 0.
					this.actionParam = Math.max(GameState.config.objectData[(-this.mapWidth) + 6868], 0);
				}
			}
		} else {
			this.actionId = -1;
			this.occupant = 141;
			this.captureCount = 73;
			this.detailsMode = true;
			this.needsRefresh = true;
			this.frameDirty = true;
		}
	}
}
