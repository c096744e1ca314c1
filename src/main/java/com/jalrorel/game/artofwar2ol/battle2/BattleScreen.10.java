package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.Sprite;

// Battle screen: layout element callbacks, menu actions and map overlay drawing.
public final class BattleScreen extends BattleMap {
	int offset;
	int counter;

	private void storePosition(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 1:
			TextUtil.addSimple(x, y, 1, this.menuTitleIds[this.data.currentMenu] + 0);
			break;
		case 2:
			this.data.pressX = x;
			this.data.pressY = y;
			break;
		case 3:
			this.data.overlayX = x;
			this.data.overlayY = y;
			this.data.overlayZ = id;
			break;
		case 4:
			this.data.cursorX = x;
			this.data.cursorY = y;
			this.data.cursorZ = id;
			break;
		case 5:
			this.data.panelX = x;
			this.data.panelY = y;
			this.data.panelZ = id;
			break;
		case 6:
			if (this.data.scroller != null && this.data.scroller.size > 0) {
				this.drawObject(id, x, y, this.defaultArg, -1);
			}
			break;
		case 7:
			this.data.focusX = x;
			this.data.focusY = y;
			this.data.focusZ = id;
			break;
		case 15:
			// Step 0 fills slot 5 and later steps slot 2; drawElement uses slots 1 and 3 the same
			// way.
			int slot = step == 0 ? 5 : 2;
			this.data.slotInfo[0][slot] = x;
			this.data.slotInfo[1][slot] = y;
			this.data.slotInfo[2][slot] = this.data.state.spriteInfo[3][id] & 255;
			this.data.slotInfo[3][slot] = this.data.state.spriteInfo[4][id];
			break;
		default:
			break;
		}

	}

	private void drawElement(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 2:
			if (!this.data.state.locked) {
				this.data.moveX = x - this.data.pressX;
				this.data.moveY = y - this.data.pressY;
				if (this.data.dragActive > 0) {
					if (this.drawGrid) {
						this.data.painter.resize(this.data.pressY, this.data.moveX, this.data.moveY, 0);
					}

					this.data.painter.prepare(this.data.state.graphics[this.layer], this.data.pressX);
					if (this.data.painter.visibleHeight < this.data.painter.contentHeight) {
						// Scroll bar position and length
						int barY = (this.data.panelY + this.data.moveY * this.data.painter.scrollY / this.data.painter.contentHeight) / 1 * 1;
						int barHeight = (this.data.moveY * this.data.painter.visibleHeight / this.data.painter.contentHeight + 0) / 1 * 1;
						this.drawCell(this.data.state.graphics[this.layer], 0, barY + 10, 1000, barHeight + 1);
						this.drawSpriteGroup(this.data.panelZ, this.data.panelX, this.data.panelY);
						// Clip is widened back to the full area after the bar is drawn.
						this.drawCell(this.data.state.graphics[this.layer], 0, 0, 1000, 1000);
					}
				}

				this.data.slotInfo[0][8] = this.data.slotInfo[0][2];
				// Slot 8 mirrors slot 2 shifted down by half of attackRange + 6, and slot 2's
				// height is set to that same half.
				this.data.slotInfo[3][8] = this.data.slotInfo[3][2] = (this.attackRange + 6) / 2;
				this.data.slotInfo[1][8] = this.data.slotInfo[1][2] + (this.attackRange + 6) / 2;
				this.data.slotInfo[2][8] = this.data.slotInfo[2][2];
			}
			break;
		case 3:
			if (step == 0) {
				this.originX = x;
			} else {
				this.deltaX = x - this.originX;
			}

			this.originY = y;
			break;
		case 4:
			if (this.stateChanged) {
				this.data.nameBytes = this.data.inputBytes;
				this.data.nameEnd = this.data.inputEnd;
				this.data.nameCaret = this.data.nameEnd;
				this.scrollX = 0;
				if (this.counter >= 5) {
					this.counter = 0;
				}

				this.stateChanged = false;
			}

			// A picked character is dropped after more than one second without renewal.
			if (this.data.state.currentTime - this.data.progressLevel > 1000L) {
				this.data.progressLevel = 0L;
				this.data.selectedIndex = -1;
			}

			this.refreshText();
			this.data.painter.paint(this.data.state.graphics[this.layer]);
			this.drawCell(this.data.state.graphics[this.layer], this.originX + 0 * 0 + 15, 0, this.deltaX, 1000);
			if (this.enabled) {
				this.data.painter.setText(this.originX - this.scrollX + 0, this.originY + 0, 0, this.data.nameBytes, 0, this.data.nameEnd, -1);
				this.data.painter.paint(this.data.state.graphics[this.layer]);
			}

			this.drawCell(this.data.state.graphics[this.layer], 0, 0, 1000, 1000);
			// Blinking cursor, kept visible while a character is being picked
			if (this.actionPending && this.enabled && ((this.data.state.currentTime / 500L & 1L) == 0L || this.data.selectedIndex >= 0)) {
				this.drawSprite(id, this.baseOffsetX + x - this.scrollX, y);
			}
			break;
		case 5:
			if (this.enabled) {
				TextUtil.addSimple(x, y, 0, this.counter + 304);
			}
			break;
		case 6:
			if (this.data.selectedIndex >= 0) {
				// The first entry of a block is 8 bytes shorter; the extra 1 removes the last byte
				// of the entry.
				int length = this.data.blockOffsets[this.data.blockIndex[this.counter]][this.data.selectedIndex + 1] - this.data.blockOffsets[this.data.blockIndex[this.counter]][this.data.selectedIndex] - (this.data.selectedIndex == 0 ? 8 : 0) - 1;
				byte[] bytes = this.data.blockBytes[this.data.blockIndex[this.counter]];
				int start = this.data.blockOffsets[this.data.blockIndex[this.counter]][this.data.selectedIndex];
				this.drawSprite(id, TextUtil.textWidth(bytes, Math.min(length, this.data.maxRun) + start) - TextUtil.textWidth(this.data.blockBytes[this.data.blockIndex[this.counter]], this.data.blockOffsets[this.data.blockIndex[this.counter]][this.data.selectedIndex]) + 0 + (x - 0), y);
			}
			break;
		case 7:
			if (this.data.selectedIndex >= 0) {
				this.data.painter.setText(x, y, 0, this.data.blockBytes[this.data.blockIndex[this.counter]], this.data.blockOffsets[this.data.blockIndex[this.counter]][this.data.selectedIndex], this.data.blockOffsets[this.data.blockIndex[this.counter]][this.data.selectedIndex + 1] - this.data.blockOffsets[this.data.blockIndex[this.counter]][this.data.selectedIndex] - (this.data.selectedIndex == 0 ? 8 : 0), -1);
			}
			break;
		case 15:
			int slot = step == 0 ? 1 : 3;
			this.data.slotInfo[0][slot] = x;
			this.data.slotInfo[1][slot] = y;
			this.data.slotInfo[2][slot] = this.data.state.spriteInfo[3][id] & 255;
			this.data.slotInfo[3][slot] = this.data.state.spriteInfo[4][id];
			break;
		default:
			break;
		}

	}

	private void updateScroll(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 0:
			this.drawSpriteGroup(id, x, this.baseY + y);
			break;
		case 2:
			this.baseY = this.data.scrolling ? y - Platform.topOffset : 0;
			break;
		case 3:
			if (step == 0) {
				this.originX = x;
				this.originY = this.baseY + y;
			} else {
				this.deltaX = x - this.originX;
				this.drawCell(this.data.state.graphics[this.layer], this.originX + 0 * 0 + 15, 0, this.deltaX, 1000);
				this.data.painter.setText(this.originX + 0, this.originY + 0, 0, this.data.scrollLimit, 0, this.data.scrollSpeed, -1);
				this.data.painter.paint(this.data.state.graphics[this.layer]);
				this.drawCell(this.data.state.graphics[this.layer], 0, 0, 1000, 1000);
			}
			break;
		default:
			break;
		}

	}

	private void handleDrag(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 0:
			this.drawSpriteGroup(id, x, y - this.data.dragAnchor - this.data.dragOffset);
			break;
		case 1:
			if (this.data.sliderMode != 1) {
				this.data.dragOffset = 0;
				this.data.dragAnchor = 0;
			} else {
				this.data.dragAnchor = y - Platform.topOffset;
				if (this.data.scrollSpeed <= 0 && !this.data.scrolling && this.data.dragOffset != 0) {
					this.data.dragOffset = 0;
					this.data.dragChanged = true;
				}
			}
			break;
		case 2:
			if (this.data.sliderMode == 1 && (this.data.scrollSpeed > 0 || this.data.scrolling)) {
				// Drag moves twice as far when both scroll speed and scrolling are active.
				int newOffset = (y - Platform.topOffset - this.data.dragAnchor) * (this.data.scrollSpeed > 0 && this.data.scrolling ? 2 : 1);
				if (this.data.dragOffset != newOffset) {
					this.data.dragOffset = newOffset;
					this.data.dragChanged = true;
				}
			}
			break;
		case 3:
			if (step == 0) {
				this.data.sliderX = x;
				this.data.sliderY = y - this.data.dragAnchor - this.data.dragOffset;
			} else {
				this.data.sliderDx = x - this.data.sliderX;
				this.data.sliderDy = y - this.data.dragAnchor - this.data.dragOffset - this.data.sliderY;
				if (this.data.dragChanged) {
					// A seed of 127 wraps to 213, any other seed is incremented.
					this.data.painter.setArea(this.data.sliderX, this.data.sliderY, this.data.sliderDx, this.data.sliderDy, 1, this.data.sliderSeed == 127 ? 213 : this.data.sliderSeed + 1, 3);
					this.data.dragChanged = false;
				}

				this.data.painter.paintFrame(this.data.state.graphics[this.layer]);
			}
			break;
		default:
			break;
		}

	}

	// Removes every entry with the given id and shifts the following entries down.
	private static void buildEntries(int id) {
		// An id that occurs twice in a row is skipped by this loop, because the shift moves the
		// second copy into the index just checked; each shift also writes -1 into the last id slot
		// only, leaving the last slot and link untouched.
		for(int i = 0; i < data.bookIds.length; ++i) {
			if (data.bookIds[i] == id) {
				for(int j = i; j < data.bookIds.length - 1; ++j) {
					data.bookIds[j] = data.bookIds[j + 1];
					data.bookSlots[j] = data.bookSlots[j + 1];
					data.bookLinks[j] = data.bookLinks[j + 1];
				}

				data.bookIds[data.bookIds.length - 1] = -1;
			}
		}

	}

	private void drawClock(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 0:
			if (step == 0) {
				this.drawObject(id, x, y, this.defaultArg, -1);
			} else {
				int textId;
				if (this.data.state.gameMode != 1 && this.data.state.gameMode != 2) {
					textId = 0;
				} else if (this.countdown <= 0L && this.data.limits[6][0] != 127) {
					textId = 2;
				} else {
					textId = 1;
				}

				this.data.statusText = TextUtil.getText(285 + textId);
				// The time is appended only while the countdown is negative and the limit is below
				// 127; a limit of 127 also keeps text id 2 from being chosen above.
				if (this.countdown < 0L && this.data.limits[6][0] < 127) {
					// Remaining time as mm:ss, at 8 ticks per second
					int minutes = (this.data.limits[6][0] * 60 * 8 - this.data.state.tick) / 480;
					int seconds = (this.data.limits[6][0] * 60 * 8 - this.data.state.tick) / 8 % 60;
					this.data.statusText = this.data.statusText + " " + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
				}

				TextUtil.addText(x, y, 1, this.data.statusText, -1);
			}
			break;
		default:
			break;
		}

	}

	private void runMenuAction(int item) {
		switch(this.data.state.scriptData[this.data.state.scriptOffsets[97] + item]) {
		case -5:
			if (this.savedState < 0) {
				this.moveDir = (short)this.savedArg;
				if (Platform.editable) {
					this.stateChanged = true;
				}

				this.data.state.pendingState = 1;
				this.phase = 4;
			} else {
				this.handleAction(this.savedState, false);
				this.actionArg = this.savedArg;
				this.argSecondary = this.savedArg1;
			}
			break;
		case -7:
			// Sound is restored afterwards only if it was turned off here.
			int soundPaused = 0;
			if (Sound.enabled && Platform.soundSupported) {
				Sound.enabled = false;
				this.data.state.pauseSound();
				++soundPaused;
			}

			this.enterScreen((String)null, TextUtil.getHint(3), this.currentAction, false, false, -1, true, true);
			// These pauses hold the waiting screen around the blocking SMS send.
			Utils.pause(500L);
			boolean sent = Sms.sendSms(this.labels[0], this.data.smsText);
			Platform.markTime();
			Utils.pause(2000L);
			this.resetState();
			if (sent) {
				this.handleAction(this.entryMode == 6 ? 98 : 36, true);
			} else {
				this.handleAction(37, true);
			}

			if (soundPaused != 0) {
				Sound.enabled = true;
				this.data.state.resumeSound();
			}

			this.saveProfile();
			break;
		case -6:
			switch(this.actionArg) {
			case 0:
				if (Platform.soundSupported) {
					Sound.enabled = !Sound.enabled;
					if (Sound.enabled) {
						this.data.state.playMusic(true);
					} else {
						this.data.state.stopSound();
					}
				}
				break;
			case 1:
				// Map, campaign and connection choices cycle and wrap to zero after their last
				// value.
				this.selectedMap = (this.selectedMap + 1) % this.data.mapNames.length;
				this.saveProfile();
				break;
			case 2:
				this.campaignIndex = (this.campaignIndex + 1) % this.data.campaignNames.length;
				this.saveProfile();
				break;
			case 3:
				this.difficultyLevel ^= 1;
				this.saveProfile();
				break;
			case 4:
				this.connectionType = (this.connectionType + 1) % 3;
				if (this.connectionType == 1) {
					this.isReady();
				} else if (this.connectionType == 0) {
					this.data.state.network.disconnect();
				}
				this.data.scroller.updatedAt = 0L;
				this.data.scroller.createdAt = 0L;
				this.saveProfile();
				break;
			default:
				break;
			}
			break;
		case -4:
			this.loadResource(this.data.state.config.region == 1 ? "http://store.example/dn.php?d=4&t=1&q=7&vnd=VENDOR_ID" : "http://wap.publisher.example/?p=mtog&l=ru");
			break;
		default:
			break;
		}

	}

	private void drawMenuItem(int kind, int step, int id, int x, int y) {
		switch(kind) {
		case 0:
			this.drawSpriteGroup(this.baseArg + id, x, y);
			break;
		case 15:
			byte slot = this.data.state.scriptData[this.data.state.scriptOffsets[77] + step];
			this.data.slotInfo[0][slot] = x;
			this.data.slotInfo[1][slot] = y;
			this.data.slotInfo[2][slot] = this.data.state.spriteInfo[3][id];
			this.data.slotInfo[3][slot] = this.data.state.spriteInfo[4][id];
			break;
		default:
			if (kind > this.baseArg + 2) {
				break;
			}

			switch(step) {
			case 0:
				if (kind - 1 == this.actionArg) {
					this.drawSpriteGroup(id, x, y);
				}
				return;
			case 1:
				this.drawSprite((kind == 3 ? this.recordShortI : (byte)0) + id, x, y);
				return;
			case 2:
				TextUtil.addText(x, y, 0, "" + (int)this.data.state.scriptData[this.data.state.scriptOffsets[77] + kind - 1], kind - 1 == this.actionArg ? 2 : 1);
				return;
			default:
				return;
			}
		}

	}

	private void runItemAction(int item) {
		switch(this.data.state.scriptData[this.data.state.scriptOffsets[97] + item]) {
		case -10:
		case -9:
			if (this.data.state.scriptData[this.data.state.scriptOffsets[97] + item] == -9) {
				if (this.data.options[0] != 1) {
					// The flag is set just before the check, so the dialog always opens when
					// option 0 is not 1.
					this.data.scrolling = true;
					if (this.data.scrolling) {
						String str = "";
						for (int i = this.data.nameStart; i < this.data.nameEnd; i++) {
							int c = this.data.nameBytes[i] & 0xff;
							if (c >= 0xc0) {
								// Bytes from 0xC0 upward move up by 0x350, so 0xC0 becomes U+0410;
								// bytes below stay as they are, so only ASCII and these letters
								// convert correctly.
								c += 0x0350; // Windows-1251 Cyrillic letters to Unicode
							}
							str += ((char) c);
						}

						this.showInputDialog(TextUtil.getHint(5), str);
					}
				}
				break;
			}

			if (this.data.itemCounts[this.data.selectedItem] > 0) {
				// The count is decremented and the message queued before the sprite loads, so a
				// failed image load still uses up the item.
				--this.data.itemCounts[this.data.selectedItem];
				this.data.lastItem = this.data.usedItem = this.data.selectedItem;
				this.data.itemTimes[this.data.state.playerIndex] = this.data.lastItemTick = this.data.state.tick;
				// Outgoing message layout: opcode 8, the item id as two bytes high first, then 17
				// stat bytes, 20 bytes in all; outPos advances by the same amount.
				this.data.outBuffer[this.outPos++] = 8;
				this.data.outBuffer[this.outPos++] = (byte)(this.data.itemIds[this.data.selectedItem] >> 8);
				this.data.outBuffer[this.outPos++] = (byte)this.data.itemIds[this.data.selectedItem];

				for (int i = 0; i < 17; ++i) {
					this.data.outBuffer[this.outPos++] = this.data.itemStats[i][this.data.selectedItem];
				}

				try {
					// Embedded image data is used when this item's offset range is non-empty;
					// otherwise the numbered resource is loaded. Load errors are swallowed and
					// loadedSprite keeps its earlier value.
					if (this.data.imageOffsets[this.data.selectedItem + 1] - this.data.imageOffsets[this.data.selectedItem] > 0) {
						this.loadedSprite = Sprite.fromData(this.data.imageData, this.data.imageOffsets[this.data.selectedItem], this.data.imageOffsets[this.data.selectedItem + 1] - this.data.imageOffsets[this.data.selectedItem]);
					} else {
						// Resource names are padded to three digits, for example image number 7
						// becomes "/b/007" and 42 becomes "/b/042".
						this.loadedSprite = Sprite.fromResource("/b/" + (this.data.imageNumbers[this.data.selectedItem] >= 100 ? "" : (this.data.imageNumbers[this.data.selectedItem] >= 10 ? "0" : "00")) + this.data.imageNumbers[this.data.selectedItem]);
					}
				} catch (Exception ignored) {
				}
			}
			break;
		case -8:
			break;
		default:
			return;
		}

		// Cases -10, -9 (after its own break) and -8 all reach the shared reset below; any other
		// code returns before it.
		this.pendingSlot = -1;
		this.needRedraw = true;
		if (this.data.state.netGame) {
			this.angle = 271;
			this.facing = 0;
		} else {
			this.data.state.pendingState = 1;
			this.phase = 4;
			if (this.pendingTarget >= 0) {
				this.restoreState();
			}
		}
	}

	private void drawObject(int objectId, int x, int y, int variant, int markerIndex) {
		try {
			// The variant wraps within the object's frame range, so frame always lies between
			// frameInfo[5] and frameInfo[6] for that object.
			int frame = this.data.state.frameInfo[5][objectId] + variant % (this.data.state.frameInfo[6][objectId] - this.data.state.frameInfo[5][objectId] + 1);
			if (objectId == 59) {
				// Only object 59 records its position and a marker value, which needs a valid
				// markerIndex; callers pass -1 elsewhere.
				this.trackedX = x;
				this.trackedValue = this.data.mapView.markers[markerIndex];
			}

			if (this.data.state.spriteInfo[9][frame] == 0) {
				this.drawSprite(this.data.state.frameInfo[7][frame], x + this.data.state.spriteInfo[7][frame], y + this.data.state.spriteInfo[8][frame]);
			} else {
				this.drawSpriteGroup(this.data.state.frameInfo[7][frame], x + this.data.state.spriteInfo[7][frame], y + this.data.state.spriteInfo[8][frame]);
			}

			// trackedX returns to -1000 after a normal draw; if drawing throws, the reset is
			// skipped.
			this.trackedX = -1000;
		} catch (Exception ignored) {
		}

	}

	private void handleNetworkAction(int item) {
		switch(this.data.state.scriptData[this.data.state.scriptOffsets[97] + item]) {
		case -12:
			String template = Utils.getNonEmptyString(Utils.nameKey);
			if (template != null) {
				this.loadResource(Utils.replaceAll(template, "[S]", this.currentText));
			}
			break;
		case -11:
			String url = null;

			try {
				url = this.storeUrl;
				url = url + (url.indexOf('?') > -1 ? "&" : "?");
				url = url + "product_id=" + Utils.productId;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (url != null) {
				this.loadResource(url);
			}

			this.data.state.setMessage((String)null);
			break;
		case -3:
			try {
				if (this.currentAction == 0) {
					if (Utils.marketUrl != null && Utils.checkUrl(Utils.marketUrl)) {
						this.data.state.setMessage((String)null);
					}
				} else if (this.currentAction == 47) {
					this.loadResource(Utils.replaceAll(Utils.replaceAll(Utils.readUtfBytes(new byte[]{0, 69, 104, 116, 116, 112, 58, 47, 47, 97, 114, 116, 111, 102, 119, 97, 114, 111, 110, 108, 105, 110, 101, 46, 104, 101, 114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 115, 114, 118, 47, 112, 114, 111, 102, 105, 108, 101, 46, 112, 104, 112, 63, 108, 61, 91, 76, 93, 38, 115, 101, 115, 115, 105, 111, 110, 61, 91, 83, 93}, true), "[L]", Utils.languageId), "[S]", this.currentText));
				} else if (this.currentAction == 17) {
					this.loadResource("http://game.example/mod/?uid=" + this.computeChecksum() + "&key=" + this.keySeed * (this.data.upgrades[1] + 1) * (this.data.upgrades[2] + 1) * (this.data.upgrades[3] + 1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case -2:
			this.data.state.setMessage((String)null);
			break;
		default:
			break;
		}

	}

	private void updateTiles(int amount) {
		// Mode 1: sortKey is a unit id of the other player (1..50 or 51..100); mode 2: its
		// negative is such an id; mode 3: sortKey lies in the other player's 1001..1100 band
		// counting by 100; mode 0 otherwise.
		int mode = sortKey > (this.data.state.playerIndex ^ 1) * 50 && sortKey <= (this.data.state.playerIndex ^ 1) * 50 + 50 ? 1 : (-sortKey > (this.data.state.playerIndex ^ 1) * 50 && -sortKey <= (this.data.state.playerIndex ^ 1) * 50 + 50 ? 2 : (sortKey >= (this.data.state.playerIndex ^ 1) * 100 + 1000 + 1 && sortKey < ((this.data.state.playerIndex ^ 1) + 1) * 100 + 1000 + 1 ? 3 : 0));

		for (int i = 0; i < this.data.state.unitLists[0][50]; ++i) {
			// Unit ids of this player start at playerIndex * 50 + 1, so the slot is 0..49.
			int slot = this.data.state.unitLists[0][i] - (this.data.state.playerIndex * 50 + 1);

			boolean pending = false;
			// Orders marked -3 or -4 are remembered before being overwritten, because they change
			// the flag value written below.
			if (this.data.orderX[slot] == -3 || this.data.orderX[slot] == -4) {
				pending = true;
			}

			// In mode 2, units of type class above 1 aim at the target's stored cell; others are
			// clamped into the target's footprint, whose size comes from spriteInfo rows 18 and
			// 19.
			this.data.orderX[slot] = (byte)(mode == 2 ? (this.data.state.unitTypeInfo[3][this.data.state.unitData[this.data.state.unitLists[0][i] + 2323]] > 1 ? this.data.state.unitData[-sortKey + 5252] : MathUtil.clamp(this.data.state.unitData[this.data.state.unitLists[0][i] + 0], this.data.state.unitData[-sortKey + 6363], this.data.state.unitData[-sortKey + 6363] + this.data.state.spriteInfo[18][this.data.state.unitData[-sortKey + 5656]] - 1)) : this.tileX);
			this.data.orderY[slot] = (byte)(mode == 2 ? (this.data.state.unitTypeInfo[3][this.data.state.unitData[this.data.state.unitLists[0][i] + 2323]] > 1 ? this.data.state.unitData[-sortKey + 5353] : MathUtil.clamp(this.data.state.unitData[this.data.state.unitLists[0][i] + 101], this.data.state.unitData[-sortKey + 6464], this.data.state.unitData[-sortKey + 6464] + this.data.state.spriteInfo[19][this.data.state.unitData[-sortKey + 5656]] - 1)) : this.tileY);
			short target = mode > 0 && this.data.state.unitTypeInfo[3][this.data.state.unitData[this.data.state.unitLists[0][i] + 2323]] > 0 && (((this.data.state.visibility[this.data.state.playerIndex][1][this.tileX >> 5][this.tileY] >> (this.tileX & 0x1f)) & 1) != 0 || ((this.data.state.visibility[this.data.state.playerIndex][0][this.tileX >> 5][this.tileY] >> (this.tileX & 0x1f)) & 1) != 0 && mode >= 2) ? (mode <= 2 ? sortKey : (short)126) : 0;

			this.data.orderTarget[slot] = (byte)target;
			this.data.orderParam[slot] = mode == 3 ? 0 : (mode == 1 ? this.data.state.unitData[sortKey + 3030] : this.data.state.unitData[-sortKey + 5858]);
			// Flags are amount for a fresh order, or 3 * amount - 1 when the slot held a pending
			// order.
			this.data.orderFlags[slot] = (byte)((pending ? 2 * amount - 1 : 0) + amount);
			this.setFrameDelay(mode > 0 ? (short)248 : (short)246);
		}

		// Pending orders are cleared only after every listed unit was updated.
		this.data.state.pendingOrders = 0;

	}

	// Draws unit markers on the visible cells around the map view.
	private void drawMapCells(int groupId) {
		byte savedLayer = this.layer;
		// Markers draw on layer 2; the caller's layer is restored at the end.
		this.layer = 2;
		this.drawSpriteGroup(groupId, -15, -10);

		int left = this.data.mapView.firstColumn + 8 - this.halfW;
		int top = this.data.mapView.firstRow + this.data.mapView.rowCount / 2 - this.halfH;

		for (int row = 0; row < this.halfW * 2; ++row) {
			if (top + row >= 0 && top + row < this.data.mapView.height) {
				for (int col = 0; col < this.halfH * 2; ++col) {
					// Bit (column & 31) of word column >> 5 in the row's visibility holds whether
					// this player sees the cell.
					if (left + col >= 0 && left + col < this.data.mapView.width && ((this.data.state.visibility[this.data.state.playerIndex][0][left + col >> 5][top + row] >> (left + col & 0x1f)) & 1) != 0) {
						short cell = this.data.state.cells[top + row][left + col];
						if (cell >= 1 && cell <= 100) {
							if (((this.data.state.visibility[this.data.state.playerIndex][1][left + col >> 5][top + row] >> (left + col & 0x1f)) & 1) != 0) {
								int base = this.data.state.scriptData[this.data.state.scriptOffsets[68] + this.data.state.unitData[cell + 2323]] + 2148;
								this.drawSpriteGroup((cell - 1) / 50 * 4 + base, col - 90 - 15 + 0, row - 60 - 10 + 0);
							}
						} else if (-cell >= 1 && -cell <= 100 && ((this.data.state.unitData[-cell + 6060] >> 1) & 1) != 0 && this.data.state.unitData[-cell + 5252] == left + col && this.data.state.unitData[-cell + 5353] == top + row) {
							this.drawSpriteGroup((-cell - 1) / 50 * 4 + 2148, col - 90 - 15 + 0, row - 60 - 10 + 0);
						}
					}
				}
			}
		}

		this.lastPosition = this.data.state.tick;
		this.layer = savedLayer;
	}

	private final void adjustScroll(int delta) {
		if (this.enabledScroll) {
			// The upper bound is at least 0, so short content cannot scroll.
			this.data.painter.scrollY = MathUtil.clamp(this.data.painter.scrollY + delta, 0, Math.max(this.data.painter.contentHeight - this.data.painter.visibleHeight, 0));
		} else if (this.moveDir == 136) {
			// Slider values stay within 0..50.
			this.data.sliderValues[this.actionArg] = (byte)MathUtil.clamp(this.data.sliderValues[this.actionArg] + delta, 0, 50);
		}
	}

	@Override
	final void reset() {
		int i;
		for (i = 0; i < 50; ++i) {
			this.data.orderX[i] = -1;
		}

		for (i = 0; i < this.data.bookIds.length; ++i) {
			this.data.bookIds[i] = -1;
		}

		for (i = 0; i < 128; ++i) {
			for (int j = 0; j < 128; ++j) {
				this.data.cellMarks[i][j] = -1;
			}
		}

	}

	@Override
	final void onEvent(int newMenu) {
		// Drag and step state reset only when the menu actually changes.
		if (this.data.currentMenu != newMenu) {
			this.data.dragActive = 0;
			this.data.menuSteps = 0;
		}

		this.data.currentMenu = newMenu;
		this.data.lastMenu = newMenu;
	}

	final void drawSpriteGroup(int groupId, int x, int y) {
		// Groups from 2321 upward are drawn only when showAll is set.
		if (this.data.state.showAll || groupId < 2321) {
			if (groupId == 2086) {
				// Caption centred on the group's first frame
				short first = this.data.state.frameInfo[0][groupId];
				short sprite = this.data.state.frameInfo[2][first];
				TextUtil.fonts[0].drawString(this.data.state.graphics[this.layer], TextUtil.caption, this.data.state.frameInfo[3][first] + x + 15 + this.recordShortJ + ((this.data.state.spriteInfo[3][sprite] & 255) >> 1), this.data.state.frameInfo[4][first] + y + 10 + this.recordIntK + ((this.data.state.spriteInfo[4][sprite] & 255) >> 1) - TextUtil.fonts[0].height, 3);
			} else {
				for (int frame = this.data.state.frameInfo[0][groupId]; frame <= this.data.state.frameInfo[1][groupId]; ++frame) {
					short sprite = this.data.state.frameInfo[2][frame];
					if (this.data.state.spriteInfo[6][frame] == 0) {
						this.drawSprite(sprite, this.data.state.frameInfo[3][frame] + x, this.data.state.frameInfo[4][frame] + y);
					} else {
						this.drawSpriteGroup(sprite, this.data.state.frameInfo[3][frame] + x, this.data.state.frameInfo[4][frame] + y);
					}

					// Groups 1854 to 1867 record their first frame position plus one as the mark.
					if (frame == this.data.state.frameInfo[0][groupId] && groupId >= 1854 && groupId <= 1867) {
						this.markX = this.data.state.frameInfo[3][frame] + x + 1;
						this.markY = this.data.state.frameInfo[4][frame] + y + 1;
					}
				}
			}
		}

	}

}
