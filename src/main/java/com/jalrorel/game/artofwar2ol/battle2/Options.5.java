package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.CommandListener;

// This part of the Options class holds the command dispatch loop and the loaders that read
// values from the packed code buffer. The other members are declared in the other parts.
public class Options implements CommandListener {
	String extraText;
	int limitMs;
	int longDelay;
	int gridCols;
	int cursorRow;
	int cursorCol;
	int attackSlot;
	int attackX;
	int attackY;
	int attackZ;
	int attackW;
	int attackV;
	int attackU;
	int activeSlotCount;
	int localSlot;
	int difficulty;
	int modeFlag;
	int flags;
	String currentText;
	int mapScrollX;
	int mapScrollY;
	int lastState;
	int lastPhase;
	int dataSlot;
	int currentAction;
	byte cursorMode;
	byte pendingSign;
	int actionArg;
	int controller;
	boolean alternateMode;
	byte[] code;
	int dataOffsetA;
	int dataOffsetB;
	int dataOffsetC;
	int dataOffsetD;
	int chargeLevel;
	int headerFlags;
	int burnLevel;
	byte codeLength;
	byte codePos;
	int bufferOffset;
	int operandLength;
	boolean dirty2;
	String labelText;
	int pageCount;
	byte loopCounter;
	int recordIndex;
	int nextState;
	boolean finished;
	String nameText;
	long startTime;
	long lastTime;
	int cooldown;
	boolean connected;
	byte signalFlag = 0;
	byte replyFlag = 0;
	int lastOption = 0;
	protected boolean blocked = false;
	final Holder holder = new Holder(0);
	private boolean enabled;

	final void runCommands() {
		dirty2 = true;
		if (codePos < codeLength) {
			if (codePos == 0) {
				finished = false;
			}

			while (codePos < codeLength && dirty2) {
				// Each command starts with a 4-byte big-endian length followed by its opcode byte.
				operandLength = (code[bufferOffset++] & 255) << 24 | (code[bufferOffset++] & 255) << 16 | (code[bufferOffset++] & 255) << 8
						| code[bufferOffset++] & 255;
				byte opcode = code[bufferOffset++];
				--operandLength;
				switch (opcode) {
				case 2:
					enterState(6);
					break;
				case 3:
					readCount();
					break;
				case 4:
					loadHeader();
					break;
				case 5:
					loadText();
					finished = true;
					break;
				case 10:
				case 11:
					enterState(11 - opcode);
					break;
				case 12:
					readHeader();
					break;
				case 13:
					enterState(3);
					break;
				case 14:
					enterState(4);
					break;
				case 15:
					enterState(7);
					break;
				case 20:
				case 102:
					loadPages();
					break;
				case 21:
					loadSetup();
					break;
				case 22:
					recordIndex = 0;
					readRecord(0);
					recordIndex = 1;
					break;
				case 23:
					loadEntries();
					break;
				case 25:
					loadShortTable();
					break;
				case 26:
					loadTerrainTiles();
					break;
				case 30:
					handlePacket();
					break;
				case 32:
					enterState(2);
					break;
				case 33:
					loadStartState();
					break;
				case 34:
					enterState(8);
					break;
				case 40:
					recordIndex = 0;
					readRecord2(0);
					recordIndex = 1;
					break;
				case 41:
					loadKindEntries();
					break;
				case 42:
					loadUnitRecord();
					break;
				case 50:
					loadSingleRecord();
					if (recordIndex == 0) {
						recordIndex = 1;
					}
					break;
				case 51:
					loadRecordList();
					break;
				case 60:
					readBlock(0);
					break;
				case 61:
					scrollWindow();
					break;
				case 62:
					signalFlag = 1;
					break;
				case 70:
					resetFlags();
					break;
				case 71:
					readTable(0);
					break;
				case 72:
					loadDialogEntries();
					break;
				case 90:
					loadSimpleList();
					break;
				case 91:
					enterState(5);
					break;
				case 100:
					copyWorkBuffer();
					break;
				case 101:
					replyFlag = 1;
				}

				if (!dirty2) {
					finished = true;
				}

				// The first opcode 1 is rewound to its header so that it is read once more.
				if (opcode != 1 || (loopCounter & 1) != 0) {
					bufferOffset += operandLength;
				} else {
					loopCounter = (byte) ((loopCounter & 1) + 1);
					--codePos;
					bufferOffset -= 5;
				}

				++codePos;
			}

			if (codePos >= codeLength && signalFlag != 1) {
				signalFlag = 0;
			}

			if (codePos >= codeLength && replyFlag != 1) {
				replyFlag = 0;
			}

			if (!Game.battle.locked && finished && dirty2) {
				int targetAction = nextState == 0 ? mapScrollX : lastState;
				if (currentAction != targetAction) {
					handleAction(nextState == 0 ? mapScrollX : lastState, false);
					actionArg = nextState == 0 ? mapScrollY : lastPhase;
					Game.battle.selection = -1;
				}
			}
		}
	}

	final void loadPages() {
		int pos = 0;
		pageCount = code[bufferOffset + pos++];

		for (int page = 0; page < pageCount; ++page) {
			Game.pageIds[page] = (short) ((code[bufferOffset + pos++] & 255) << 8 | code[bufferOffset + pos++] & 255);

			// Three length-prefixed texts per page.
			for (int line = 0; line < 3; ++line) {
				Game.pageTexts[line][page] = TextCodec.decode(code, bufferOffset + pos + 1, code[bufferOffset + pos]);
				pos = pos + code[bufferOffset + pos] + 1;
			}

			++pos;
		}

		handleAction(alternateMode ? 120 : 22, true);
		dirty2 = false;
	}

	final void loadSetup() {
		int pos = 0;
		Game.setupLength = (code[bufferOffset + pos++] & 255) << 24 | (code[bufferOffset + pos++] & 255) << 16 | (code[bufferOffset + pos++] & 255) << 8
				| code[bufferOffset + pos++] & 255;

		for (int i = 0; i < Game.setupLength; ++i) {
			Game.setupData[i] = code[bufferOffset + pos++];
		}

		Game.battle.deadline = System.currentTimeMillis() + 30000L;
		lastOption = 1;
		Game.currentEntry = Game.entries[0];
		Game.battle.side = (byte) (Game.ownerIds[0][0] == computeChecksum() ? 0 : 1);
		Game.battle.startsFirst = (byte) (Game.turnMasks[0][0] >> Game.battle.side & 1);
		// Fall back to action 1 unless the stored action is one of the accepted ones.
		if (mapScrollX != 1 && mapScrollX != 0 && mapScrollX != 16 && mapScrollX != 17 && mapScrollX != 18 && mapScrollX != 30 && mapScrollX != 13) {
			mapScrollX = 1;
			mapScrollY = 0;
		}

		if (lastState != 1 && lastState != 0 && lastState != 16 && lastState != 17 && lastState != 18 && lastState != 30 && lastState != 13) {
			lastState = 1;
			lastPhase = 0;
		}

		Game.lobby.refresh();
	}

	final void loadHeader() {
		int p = 0;
		applyKey((code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255);
		if (computeChecksum() != 0) {
			GameConfig.fetchServerInfo(computeChecksum());
		}

		localSlot = code[bufferOffset + p++];
		activeSlotCount = (localSlot & 1) + (localSlot >> 1 & 1) + (localSlot >> 2 & 1);
		headerFlags = code[bufferOffset + p++];
		Game.unitCount = code[bufferOffset + p++];

		int i;
		for (i = 0; i < Game.unitCount; ++i) {
			Game.units[i] = code[bufferOffset + p++];
		}

		dataOffsetA = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;
		dataOffsetB = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;
		dataOffsetC = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;

		for (i = 0; i < 6; ++i) {
			Game.resources[i] = code[bufferOffset + p++];
		}

		for (i = 0; i < 3; ++i) {
			Game.stats[i] = (short) (((code[bufferOffset + p] & 255) << 8) + (code[bufferOffset + p + 1] & 255));
			p += 2;
		}

		chargeLevel = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;
		Game.buildingCount = code[bufferOffset + p++];

		for (i = 0; i < Game.buildingCount; ++i) {
			Game.buildings[i] = code[bufferOffset + p++];
		}

		Game.upgradeCount = code[bufferOffset + p++];

		for (i = 0; i < Game.upgradeCount; ++i) {
			Game.upgrades[i] = code[bufferOffset + p++];
		}

		labelText = ((code[bufferOffset + p++] & 255) << 8) + (code[bufferOffset + p++] & 255) + "<";
		difficulty = code[bufferOffset + p++];
		modeFlag = code[bufferOffset + p++];
		Game.mapId = code[bufferOffset + p++];
		Game.bonusCount = code[bufferOffset + p++];

		for (i = 0; i < Game.bonusCount; ++i) {
			Game.bonuses[i] = code[bufferOffset + p++];
		}

		dataOffsetD = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;
		cooldown = code[bufferOffset + p++] * 1000;
		longDelay = code[bufferOffset + p++] * 1000;
		limitMs = code[bufferOffset + p++] * 1000;
		flags = code[bufferOffset + p++];
		if ((flags & 4) != 0) {
			Game.unlockMasks[3] |= 16384;
		}

		if ((flags & 8) != 0) {
			Game.unlockMasks[5] |= 32;
		}

		burnLevel = (short) (((code[bufferOffset + p++] & 255) << 8) + (code[bufferOffset + p++] & 255));
		// Skip six bytes that are not read here.
		p += 6;

		for (i = 0; i < 3; ++i) {
			Game.limits[i] = (short) code[bufferOffset + p++];
		}

		int count = code[bufferOffset + p++];
		if (count > 0) {
			nameText = "";

			for (int i2 = 0; i2 < count; ++i2) {
				nameText = nameText + (char) (code[bufferOffset + p++] & 255);
			}
		}

		if (Game.lobby.mode >= 1 && Game.lobby.mode <= 4) {
			extraText = "";
		}

		saveProfile();
	}

	final void loadText() {
		int pos = 0;
		int length = (code[pos++ + bufferOffset] & 255) << 8 | code[pos++ + bufferOffset] & 255;
		currentText = "";

		for (int i = 0; i < length; ++i) {
			currentText = currentText + (char) (code[pos++ + bufferOffset] & 255);
		}
	}
}
