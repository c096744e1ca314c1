package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.CommandListener;

public class BattleMap implements CommandListener {
    String currentText;
    int savedState;
    int progressLevel;
    int mapScrollX;
    int mapScrollY;
    int lastState;
    int lastPhase;
    int currentAction;
    boolean flagAlpha;
    byte modeCode;
    boolean flagBeta;
    byte phase;
    byte inputMode;
    int actionArg;
    int cursorX;
    int cursorY;
    int cursorRow;
    byte leftSoftKey;
    byte rightSoftKey;
    byte middleSoftKey;
    int itemCount;
    byte blinkPhase;
    byte focusIndex;
    int selectedItem;
    int firstVisible;
    int visibleCount;
    int frameCounter;
    int idleTimer;
    int timeout;
    int lastPosition;
    boolean historyMode;
    int argumentIndex;
    boolean keyScreenMode;
    int keyKind;
    boolean canSend;
    int tabIndex;
    boolean alternateMode;
    int dragState;
    int viewX;
    int viewY;
    int viewWidth;
    int viewHeight;
    int keyIndex;
    int pageIndex;
    int pointerX;
    int pointerY;
    boolean pointerPressed;
    int dragStartX;
    int dragStartY;
    boolean searchMode;
    byte[] code;
    int chargeLevel;
    int bufferOffset;
    boolean dirty2;
    int recordIndex;
    int progressStep;
    String headerText;
    String bodyText;
    public boolean enabled = true;
    byte pressedKey = 0;
    byte releasedKey = 0;
    protected int lastResult2 = 0;
    final MaskedInt checksumGen = new MaskedInt(0);
    byte scrollStep = 0;
    private boolean active2;

    // Number of bytes out of count that still fit into a table of the given capacity.
    private static int fit(int count, int capacity, int used) {
        // Clamps to the room left in the table, never negative. Example: count 10, capacity 100,
        // used 95 gives 5; used 100 or more gives 0.
        return Math.max(0, Math.min(count, capacity - used));
    }

    // Reads one player record from the code buffer into the GameData tables; returns the bytes consumed.
    final int readRecord2(int offset) {
        int pos = this.bufferOffset + offset;
        // The & 0xff masks stop sign extension, so a byte 0x80 adds 128, not -128, before the
        // shift.
        GameData.entryIds[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        GameData.playerRaces[this.recordIndex] = this.code[pos++];
        GameData.playerSides[this.recordIndex] = this.code[pos++];
        int count = this.code[pos++] & 0xff;
        // The next record's end offset starts equal to this record's start, so an empty or fully
        // truncated name still leaves a valid zero-length range.
        GameData.nameOffsets[this.recordIndex + 1] = GameData.nameOffsets[this.recordIndex];
        int stored = fit(count, GameData.nameChars.length, GameData.nameOffsets[this.recordIndex + 1]);

        for (int i = 0; i < stored; ++i) {
            GameData.nameChars[GameData.nameOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        // Advances by the full count even when fewer bytes were stored, so the following fields
        // stay aligned with the buffer.
        pos += count;

        GameData.playerRatings[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        GameData.playerGold[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        GameData.playerExperience[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;

        int i;
        for (i = 0; i < 6; ++i) {
            GameData.playerStats[i][this.recordIndex] = this.code[pos++];
        }

        // Two bytes in the record are skipped without being stored.
        pos += 2;

        for (i = 0; i < 3; ++i) {
            // Two bytes are joined and cast to short, so values of 0x8000 and above come out
            // negative.
            GameData.playerBonuses[i][this.recordIndex] = (short)(((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff));
        }

        GameData.playerFlags[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        count = this.code[pos++] & 0xff;
        GameData.clanOffsets[this.recordIndex + 1] = GameData.clanOffsets[this.recordIndex];

        int j;
        stored = fit(count, GameData.clanChars.length, GameData.clanOffsets[this.recordIndex + 1]);
        for (j = 0; j < stored; ++j) {
            GameData.clanChars[GameData.clanOffsets[this.recordIndex + 1]++] = this.code[pos + j];
        }

        pos += count;
        count = this.code[pos++] & 0xff;
        GameData.titleOffsets[this.recordIndex + 1] = GameData.titleOffsets[this.recordIndex];
        stored = fit(count, GameData.titleChars.length, GameData.titleOffsets[this.recordIndex + 1]);

        for (j = 0; j < stored; ++j) {
            GameData.titleChars[GameData.titleOffsets[this.recordIndex + 1]++] = this.code[pos + j];
        }

        pos += count;

        // Level and rank are stored as signed bytes, so raw values above 127 read as negative.
        GameData.playerLevels[this.recordIndex] = this.code[pos++];
        GameData.playerRanks[this.recordIndex] = this.code[pos++];
        count = this.code[pos++] & 0xff;
        GameData.statusOffsets[this.recordIndex + 1] = GameData.statusOffsets[this.recordIndex];
        stored = fit(count, GameData.statusChars.length, GameData.statusOffsets[this.recordIndex + 1]);

        for (i = 0; i < stored; ++i) {
            GameData.statusChars[GameData.statusOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;

        GameData.playerAvatars[this.recordIndex] = (short)(((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff));
        // Wins and losses are unsigned single bytes, so their range is 0 to 255.
        GameData.playerWins[this.recordIndex] = (short)(this.code[pos++] & 0xff);
        GameData.playerLosses[this.recordIndex] = (short)(this.code[pos++] & 0xff);
        GameData.playerPlayTime[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;

        for (i = 0; i < 3; ++i) {
            // Resists keep the byte's sign: 0xFF becomes -1.
            GameData.playerResists[i][this.recordIndex] = (short)this.code[pos++];
        }

        count = this.code[pos++] & 0xff;
        GameData.infoOffsets[this.recordIndex + 1] = GameData.infoOffsets[this.recordIndex];
        stored = fit(count, GameData.infoChars.length, GameData.infoOffsets[this.recordIndex + 1]);

        for (i = 0; i < stored; ++i) {
            GameData.infoChars[GameData.infoOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;

        // Runs only when screen 42 is on display. The dirty flag is cleared after handleAction, so
        // anything that call sets there does not survive.
        if (GameData.menu.activeScreenId == 42) {
            this.handleAction(30, true);
            this.dirty2 = false;
        }

        // The return value is the record length from offset, which lets the caller step to the
        // next record.
        return pos - (this.bufferOffset + offset);
    }

    // Reads one item record from the code buffer into the GameData tables; returns the bytes consumed.
    final int readTable(int offset) {
        int pos = this.bufferOffset + offset;
        GameData.entryIds[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        int count = this.code[pos++] & 0xff;
        GameData.nameOffsets[this.recordIndex + 1] = GameData.nameOffsets[this.recordIndex];

        int i;
        int stored = fit(count, GameData.nameChars.length, GameData.nameOffsets[this.recordIndex + 1]);
        for (i = 0; i < stored; ++i) {
            GameData.nameChars[GameData.nameOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;
        // Big-endian 16-bit length read as unsigned: bytes 0x01 0x00 give 256.
        count = ((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff);
        GameData.descOffsets[this.recordIndex + 1] = GameData.descOffsets[this.recordIndex];
        stored = fit(count, GameData.descChars.length, GameData.descOffsets[this.recordIndex + 1]);

        for (i = 0; i < stored; ++i) {
            GameData.descChars[GameData.descOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        // Skips the whole declared length even if the table kept fewer bytes.
        pos += count;

        GameData.itemIcons[this.recordIndex] = (short)(((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff));
        GameData.itemTypes[this.recordIndex] = this.code[pos++];
        GameData.itemGrades[this.recordIndex] = this.code[pos++];
        GameData.itemPrices[this.recordIndex] = (short)(((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff));

        // Seventeen one-byte parameters follow in a fixed order.
        for (i = 0; i < 17; ++i) {
            GameData.itemParams[i][this.recordIndex] = this.code[pos++];
        }

        count = ((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff);
        GameData.extraOffsets[this.recordIndex + 1] = GameData.extraOffsets[this.recordIndex];
        stored = fit(count, GameData.extraChars.length, GameData.extraOffsets[this.recordIndex + 1]);

        for (i = 0; i < stored; ++i) {
            GameData.extraChars[GameData.extraOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;

        return pos - (this.bufferOffset + offset);
    }

    // Picks the screen for the current action and argument, sets the scroll state and opens it.
    final void updateTokenType() {
        if (this.currentAction == 11) {
            GameData.menu.screenId = this.dragState == 0 ? 1 : 3;
        } else if (this.currentAction == 9 && this.dragState == 2) {
            GameData.menu.screenId = 3;
        } else if (this.currentAction == 10) {
            GameData.menu.screenId = 2;
        } else if (this.currentAction == 0 && this.actionArg == 3) {
            GameData.menu.screenId = 90;
        } else if (this.currentAction == 88) {
            GameData.menu.screenId = 91;
            this.historyMode = this.flagBeta = false;
        } else if (this.currentAction != 7 && (this.currentAction != 0 || this.actionArg != 0)) {
            if (this.currentAction == 1) {
                GameData.menu.screenId = GameData.mainScreens[this.actionArg];
                // Arena and chat modes follow the chosen screen id, so both are reset whenever
                // another main screen is picked.
                GameData.arenaMode = GameData.menu.screenId == 44;
                GameData.chatMode = GameData.menu.screenId == 20;
                this.keyScreenMode = false;
                this.canSend = false;
                if (GameData.arenaMode) {
                    this.pageIndex = this.chargeLevel;
                    GameData.listScroll = 0;
                    this.scrollStep = 0;
                }

                if (GameData.menu.screenId == 114) {
                    this.alternateMode = true;
                }

                if (this.actionArg == 7) {
                    this.modeCode = 1;
                }
            } else if (this.currentAction == 28) {
                GameData.menu.screenId = 11;
            } else if (this.currentAction == 32) {
                GameData.menu.screenId = 21;
            } else if (this.currentAction == 29) {
                GameData.menu.screenId = 20;
            } else if (this.currentAction == 79) {
                GameData.menu.screenId = 40;
            } else if (this.currentAction == 33) {
                GameData.menu.screenId = 14;
            } else if (this.currentAction != 39 && this.currentAction != 40 && this.currentAction != 42) {
                if ((this.currentAction != 44 && this.currentAction != 112 || this.actionArg != 0) && this.currentAction != 45) {
                    if (this.currentAction != 20 && this.currentAction != 107 && this.currentAction != 121) {
                        if ((this.currentAction != 44 && this.currentAction != 112 || this.actionArg != 2 && this.actionArg != 7) && this.currentAction != 19 && this.currentAction != 46 && this.currentAction != 106 && this.currentAction != 116) {
                            if (this.currentAction == 96) {
                                GameData.menu.screenId = 63;
                            } else if (this.currentAction == 18 && this.actionArg == 5 || this.currentAction == 43 && this.actionArg == 5 || this.currentAction == 111 && this.actionArg == 4) {
                                GameData.menu.screenId = 65;
                            } else if (this.currentAction == 18 && this.actionArg == 3 || (this.currentAction == 43 || this.currentAction == 111) && this.actionArg == 2 || (this.currentAction == 44 || this.currentAction == 112) && this.actionArg == 1) {
                                GameData.menu.screenId = 113;
                            } else if (this.currentAction == 18 && this.actionArg == 4 || this.currentAction == 43 && this.actionArg == 3 || this.currentAction == 111 && this.actionArg == 3) {
                                GameData.menu.screenId = 51;
                            } else if (this.currentAction == 43 && this.actionArg == 4) {
                                GameData.menu.screenId = 52;
                            } else if (this.currentAction == 118) {
                                GameData.menu.screenId = 68;
                            } else if (this.currentAction == 119) {
                                GameData.menu.screenId = 69;
                            } else if (this.currentAction == 18) {
                                GameData.menu.screenId = 42;
                            } else if (this.currentAction == 51) {
                                GameData.menu.screenId = 80;
                            } else if (this.currentAction == 55) {
                                GameData.menu.screenId = 70;
                            } else if (this.currentAction == 59) {
                                GameData.menu.screenId = 47;
                            } else if (this.currentAction == 47) {
                                GameData.menu.screenId = GameData.listScreens[this.actionArg];
                                this.searchMode = false;
                            } else if (this.currentAction == 61) {
                                GameData.menu.screenId = 81;
                            } else if (this.currentAction == 62) {
                                GameData.menu.screenId = 82;
                            } else if (this.currentAction == 73) {
                                GameData.menu.screenId = 49;
                            } else if (this.currentAction == 74) {
                                GameData.menu.screenId = 48;
                            } else if (this.currentAction == 75) {
                                GameData.menu.screenId = 45;
                            } else if (this.currentAction == 76) {
                                GameData.menu.screenId = 46;
                            } else if (this.currentAction == 77) {
                                GameData.menu.screenId = 35;
                            } else if (this.currentAction == 93) {
                                GameData.menu.screenId = 50;
                            } else if (this.currentAction == 95) {
                                GameData.menu.screenId = 62;
                            } else if (this.currentAction == 94) {
                                GameData.menu.screenId = 67;
                            } else if (this.currentAction == 99) {
                                GameData.menu.screenId = 72;
                            } else if (this.currentAction == 17) {
                                if (this.actionArg == 7) {
                                    GameData.menu.screenId = 41;
                                    this.flagAlpha = true;
                                    this.modeCode = 0;
                                    this.keyScreenMode = false;
                                    this.canSend = false;
                                } else if (this.actionArg == 6) {
                                    GameData.menu.screenId = 41;
                                    this.modeCode = 2;
                                    this.keyScreenMode = false;
                                    this.canSend = false;
                                    this.flagAlpha = false;
                                } else {
                                    GameData.menu.screenId = 91;
                                    this.flagBeta = true;
                                    this.historyMode = false;
                                    this.argumentIndex = 27 + this.actionArg;
                                }
                            } else if (this.currentAction == 102) {
                                GameData.menu.screenId = GameData.optionScreens[this.actionArg];
                                // Argument 10 selects key kind 0; any other argument selects 1.
                                this.keyKind = this.actionArg == 10 ? 0 : 1;
                                this.keyScreenMode = true;
                                GameData.chatMode = false;
                                this.keyIndex = 0;
                            } else if (this.currentAction == 103) {
                                GameData.menu.screenId = 107;
                            } else if (this.currentAction == 113) {
                                GameData.menu.screenId = 111;
                            } else if (this.currentAction == 104) {
                                GameData.menu.screenId = 105;
                            } else if (this.currentAction == 105) {
                                GameData.menu.screenId = 106;
                            } else if (this.currentAction != 109 && this.currentAction != 110) {
                                if (this.currentAction == 115) {
                                    GameData.menu.screenId = GameData.tabScreens[this.actionArg];
                                    // Masking wraps the result into 0..3: argument 1 gives 0, and
                                    // argument 0 gives 3.
                                    this.tabIndex = this.actionArg - 1 & 3;
                                    this.canSend = true;
                                } else if (this.currentAction == 117) {
                                    GameData.menu.screenId = 17;
                                } else if (this.currentAction == 13) {
                                    GameData.menu.screenId = 55;
                                } else if (this.currentAction == 13) {
                                    GameData.menu.screenId = 55;
                                } else if (this.currentAction == 120) {
                                    GameData.menu.screenId = 41;
                                } else if (this.currentAction == 48 && (this.actionArg == 3 || this.actionArg == 4 || this.actionArg == 5) || this.currentAction == 123) {
                                    GameData.menu.screenId = 83;
                                } else if (this.currentAction == 48 && this.actionArg == 6) {
                                    GameData.menu.screenId = 91;
                                    this.historyMode = true;
                                    this.flagBeta = false;
                                } else if (this.currentAction == 48 && this.actionArg == 8) {
                                    GameData.menu.screenId = 84;
                                } else if (this.currentAction == 48 || this.currentAction == 53) {
                                    if (this.currentAction == 48) {
                                        // Entering search from action 48 restarts progress; action
                                        // 53 keeps it.
                                        this.progressLevel = this.progressStep = 0;
                                    }

                                    this.searchMode = true;
                                    GameData.menu.screenId = 71;
                                }
                            } else {
                                GameData.menu.screenId = 108;
                            }
                        } else {
                            GameData.menu.screenId = 41;
                            if (this.currentAction != 106) {
                                this.keyScreenMode = false;
                                this.canSend = false;
                            }

                            if (this.currentAction == 44 || this.currentAction == 112) {
                                GameData.privateMode = this.actionArg == 7;
                            }
                        }
                    } else {
                        GameData.menu.screenId = 43;
                    }
                } else {
                    GameData.menu.screenId = 44;
                }
            } else {
                GameData.menu.screenId = 38;
            }
        } else if (this.currentText != null && this.currentText.length() != 0) {
            GameData.menu.screenId = 2;
        } else {
            GameData.menu.screenId = 4;
        }

        // Screens up to 4 start at 7 on touch devices and at 0 otherwise.
        if (GameData.menu.screenId <= 4) {
            this.mapScrollX = this.lastState = DeviceConfig.touchScreen ? 7 : 0;
        } else if (GameData.menu.screenId != 11 && GameData.menu.screenId != 21 && GameData.menu.screenId != 47 && GameData.menu.screenId != 48 && GameData.menu.screenId != 46) {
            if (GameData.menu.screenId != 107 && GameData.menu.screenId != 111 && GameData.menu.screenId != 105 && GameData.menu.screenId != 106) {
                if (GameData.menu.screenId == 38) {
                    this.mapScrollX = this.lastState = 41;
                } else if (GameData.menu.screenId == 45) {
                    this.mapScrollX = this.lastState = 44;
                } else if (GameData.menu.screenId == 49) {
                    this.mapScrollX = this.lastState = 46;
                } else if (GameData.menu.screenId == 68) {
                    this.mapScrollX = this.lastState = 18;
                } else if (GameData.menu.screenId == 69) {
                    this.mapScrollX = this.lastState = 38;
                } else if (GameData.menu.screenId == 14) {
                    this.mapScrollX = 29;
                    this.lastState = 1;
                } else if (GameData.menu.screenId == 71 && this.currentAction == 53 || GameData.menu.screenId == 72 || this.currentAction == 123) {
                    this.mapScrollX = this.lastState = 48;
                } else if (GameData.menu.screenId != 70) {
                    // Screen 70 keeps its previous scroll values. Other unlisted screens use the
                    // action number itself as the scroll state.
                    this.mapScrollX = this.lastState = this.currentAction;
                }
            } else {
                this.mapScrollX = this.lastState = 102;
            }
        } else {
            this.mapScrollX = this.lastState = 1;
        }

        // These screens restore the saved state and progress level, overriding the values set just
        // above.
        if (GameData.menu.screenId == 81 || GameData.menu.screenId == 82 || GameData.menu.screenId == 67 || GameData.menu.screenId == 62 || GameData.menu.screenId == 63) {
            this.mapScrollX = this.lastState = this.savedState;
            this.mapScrollY = this.lastPhase = this.progressLevel;
        } else {
            this.mapScrollY = this.lastPhase = 0;
        }

        // Selection is reset before start and rebuild, so the rebuilt menu begins with nothing
        // chosen.
        GameData.currentScreen = GameData.menu.screenId;
        GameData.selection = -1;
        this.start();
        GameData.menu.rebuild();
    }

    // Reads a battle block (online) or a message block from the code buffer; returns the bytes consumed.
    final int readBlock(int offset) {
        int pos = this.bufferOffset + offset;
        int i;
        if (GameData.session.online) {
            GameData.battleId = (this.code[pos + 0] & 0xff) << 24 
                | (this.code[pos + 1] & 0xff) << 16 
                | (this.code[pos + 2] & 0xff) << 8 
                | this.code[pos + 3] & 0xff;
            pos += 4;
            // Nine fixed bytes after the id are skipped. The three length-prefixed strings that
            // follow are skipped as well.
            pos += 9;
            
            for (i = 0; i < 3; ++i) {
                int len = this.code[pos++] & 0xff;
                pos += len;
            }

            pos += 2;
            int replayBytes = ((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff);
            // The replay is truncated to the buffer size, but pos still moves past all declared
            // bytes.
            GameData.replayLength = fit(replayBytes, GameData.replayData.length, 0);
            
            for (i = 0; i < GameData.replayLength; ++i) {
                GameData.replayData[i] = this.code[pos + i];
            }

            pos += replayBytes;

            // The replay is tagged with the current session's player id.
            GameData.replayPlayerId = GameData.session.playerId;
        } else {
            GameData.lastMessageId = (this.code[pos + 0] & 0xff) << 24 
                | (this.code[pos + 1] & 0xff) << 16 
                | (this.code[pos + 2] & 0xff) << 8 
                | this.code[pos + 3] & 0xff;
            pos += 4;
            GameData.messageTypes[GameData.messageCount] = this.code[pos++];

            for (i = 0; i < 2; ++i) {
                GameData.messageParams[i][GameData.messageCount] = (this.code[pos + 0] & 0xff) << 24 
                    | (this.code[pos + 1] & 0xff) << 16 
                    | (this.code[pos + 2] & 0xff) << 8 
                    | this.code[pos + 3] & 0xff;
                pos += 4;
            }

            int count = this.code[pos++] & 0xff;
            int j;
            GameData.messageOffsets[GameData.messageCount + 1] = GameData.messageOffsets[GameData.messageCount];
            int stored = fit(count, GameData.messageChars.length, GameData.messageOffsets[GameData.messageCount + 1]);

            for (j = 0; j < stored; ++j) {
                GameData.messageChars[GameData.messageOffsets[GameData.messageCount + 1]++] = this.code[pos + j];
            }

            pos += count;

            for (j = 0; j < 2; ++j) {
                // Types 2 and 3 get an opening '{' before the first part. Every write into
                // messageChars checks the bound first, so an overlong message is cut off rather
                // than overflowing.
                if (j == 0 && (GameData.messageTypes[GameData.messageCount] == 2 || GameData.messageTypes[GameData.messageCount] == 3)
                        && GameData.messageOffsets[GameData.messageCount + 1] < GameData.messageChars.length) {
                    GameData.messageChars[GameData.messageOffsets[GameData.messageCount + 1]++] = 123;
                }

                int n = this.code[pos++] & 0xff;
                if (n > 0 && GameData.messageOffsets[GameData.messageCount + 1] < GameData.messageChars.length) {
                    // A non-empty part is preceded by a space for part 0 and by '}' for part 1.
                    // Empty parts get no separator.
                    GameData.messageChars[GameData.messageOffsets[GameData.messageCount + 1]++] = (byte)(j == 0 ? 32 : 125);
                }

                int m = 0;
                GameData.partOffsets[j][GameData.messageCount + 1] = GameData.partOffsets[j][GameData.messageCount];

                // Every byte goes into messageChars, but partChars receives only bytes at index m
                // or later. Example: a -70 marker at index 2 sets m to 7, so indexes 2 through 6
                // stay out of the part copy. A -69 marker hides only itself.
                for (i = 0; i < n; ++i) {
                    // marker bytes -70 and -69 hide the following bytes from the part copy
                    if (this.code[pos] == -70) {
                        m = i + 5;
                    } else if (this.code[pos] == -69) {
                        m = i + 1;
                    }

                    if (GameData.messageOffsets[GameData.messageCount + 1] < GameData.messageChars.length) {
                        GameData.messageChars[GameData.messageOffsets[GameData.messageCount + 1]++] = this.code[pos];
                    }

                    if (i >= m && GameData.partOffsets[j][GameData.messageCount + 1] < GameData.partChars[j].length) {
                        GameData.partChars[j][GameData.partOffsets[j][GameData.messageCount + 1]++] = this.code[pos];
                    }

                    ++pos;
                }
            }

            GameData.messageFlags[GameData.messageCount] = this.code[pos++];
            GameData.messageIcons[GameData.messageCount] = this.code[pos++];
            if (GameData.messageOffsets[GameData.messageCount + 1] < GameData.messageChars.length) {
                // An '&' is placed between the parts and the trailing text block.
                GameData.messageChars[GameData.messageOffsets[GameData.messageCount + 1]++] = 38;
            }

            // The trailing block has a two-byte unsigned length and is appended to the same
            // message range.
            int len = ((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff);
            stored = fit(len, GameData.messageChars.length, GameData.messageOffsets[GameData.messageCount + 1]);

            for (j = 0; j < stored; ++j) {
                GameData.messageChars[GameData.messageOffsets[GameData.messageCount + 1]++] = this.code[pos + j];
            }

            pos += len;
        }

        return pos - (this.bufferOffset + offset);
    }

    /**
     * Checks the entered text. Action 9 passes true as the last flag. On failure it opens a hint
     * screen, appending a second hint joined with "&&" when dragState is 1 or 2.
     */
    protected final boolean validate() {
        boolean valid = this.isValidToken(GameData.inputChars, 0, GameData.inputLength, this.currentAction == 9);

        if (!valid) {
            String text = ScrollableText.getHint(9);
            boolean showButtons = this.dragState == 1 || this.dragState == 2;

            if (showButtons) {
                text = text + "&&" + ScrollableText.getHint(10);
            }

            this.enterScreen(null, text, this.currentAction, showButtons, true, 4, false, true);
        }

        return valid;
    }

    /**
     * Acts only in session state 0 while action 125 is current. It clears the popup, and music is
     * restarted only for popup kind 1 with sound enabled.
     */
    public final void resetState() {
        if (GameData.session.state == 0 && this.currentAction == 125) {
            if (GameData.popupKind == 1 && SoundPlayer.enabled) {
                GameData.session.restartMusic();
            }

            GameData.popupTitle = null;
            GameData.popupText = null;
            GameData.popupShown = GameData.popupModal = false;
            GameData.popupKind = -1;
            this.phase = 4;
            // The previous state is restored before the queued action runs, so that action sees
            // the session as it was before the popup.
            GameData.session.state = GameData.popupPrevState;
            // A negative popupAction means no follow-up action.
            if (GameData.popupAction > -1) {
                this.handleAction(GameData.popupAction, false);
            }
        }
    }

    /**
     * Key 0 also clears both offers. The generator is seeded with key plus 12321, so key 0 seeds
     * 12321.
     */
    final void applyKey(int key) {
        if (key == 0) {
            GameConfig.secondaryOffer = null;
            GameConfig.primaryOffer = null;
        }

        this.checksumGen.setValue(key + 12321);
    }

    /**
     * Level 1 or more enables the social features and removes ads; level 2 or more adds the VIP
     * features.
     */
    final void setLevel(int level) {
        GameData.session.accountLevel = (byte)level;
        GameData.session.vipFeatures = level >= 2;
        GameData.session.chatAllowed = GameData.session.mailAllowed = GameData.session.tradeAllowed = GameData.session.clanAllowed = GameData.session.tournamentAllowed = level >= 1;
        GameData.session.showAds = (byte)(level >= 1 ? 0 : 1);
        if (level == 0) {
            // At level 0 the slot limit is reduced by the shared seed. The result is cast to byte,
            // so it wraps if it falls outside -128..127.
            GameData.account.slotLimit = (byte)(DeviceConfig.baseSlots - GameState.sharedSeed);
        }

        if (level >= 1) {
            GameData.account.slotLimit = DeviceConfig.baseSlots;
            if (GameData.session.online) {
                // Online, free slots are capped at total slots minus the base slots. Example: 10
                // total and 6 base cap free slots at 4.
                GameData.account.freeSlots = (byte)Math.min(GameData.account.freeSlots, GameData.account.totalSlots - DeviceConfig.baseSlots);
            }
        }

        // Sets lastPosition to -100.
        this.lastPosition = -100;
    }
}
