package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.CommandListener;
import com.jalrorel.game.artofwar2ol.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Options implements CommandListener {
    String extraText;
    int limitMs;
    int longDelay;
    boolean actionPending;
    int attackSlot;
    int attackX;
    int attackY;
    int attackZ;
    int attackW;
    int attackV;
    int attackU;
    int cursorRow;
    int cursorCol;
    int gridCols;
    int localSlot;
    int dataSlot;
    int difficulty;
    int flags;
    int modeFlag;
    String currentText;
    int selectedMap;
    int progressLevel;
    int lastState;
    int lastPhase;
    int resultCode;
    int currentAction;
    int campaignIndex;
    int difficultyLevel;
    int connectionType;
    byte auxMode;
    int actionArg;
    int pendingAction;
    boolean inviteMode;
    boolean inviteReady;
    int keyKind;
    boolean challengeMode;
    boolean canSend;
    boolean alternateMode;
    int listOffset;
    int listIndex;
    int pageIndex;
    int optionA;
    int sessionKey;
    int optionB;
    int optionC;
    byte[] code;
    int bufferOffset;
    boolean waiting;
    int recordIndex;
    String labelText;
    int cooldown;
    boolean connected;
    byte keyState = 0;
    byte lastKeyState = 0;
    protected int lastResult = 0;
    int lastOption = 0;
    boolean active = true;
    final MaskedInt checksumGen = new MaskedInt(0);
    byte listKind = 0;
    private boolean enabled;

    final void loadStartState() {
        int n = 0;
        for (int n2 = 0; n2 < 2; ++n2) {
            n = n2 * 4;
            GameData.startSeeds[n2] = ((code[bufferOffset + n + 0] & 0xFF) << 24) | ((code[bufferOffset + n + 1] & 0xFF) << 16) | ((code[bufferOffset + n + 2] & 0xFF) << 8) | (code[bufferOffset + n + 3] & 0xFF);
        }
        lastOption = 0;
        GameData.game.started = true;
        GameData.game.paused = false;
        handleAction(41, true);
        lastState = 1;
        lastPhase = 0;
        waiting = false;
        GameData.battleView.reset();
    }

    final void loadEntries() {
        sessionKey = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        int n = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        recordIndex = 0;
        int n2 = 6;
        for (int i = 0; i < n; ++i) {
            n2 += readRecord(n2);
            ++recordIndex;
        }
        handleAction(!GameData.quickMode ? 79 : 29, true);
        waiting = false;
    }

    final void loadShortTable() {
        for (int n = 0; n < 7; ++n) {
            int n2 = n * 2;
            GameData.statValues[n] = (short)(((code[this.bufferOffset + n2] & 0xFF) << 8) + (code[n2 + 1 + this.bufferOffset] & 0xFF));
        }
    }

    final void loadTerrainTiles() {
        if (((code[this.bufferOffset] & 0xFF) << 8) + (code[this.bufferOffset + 1] & 0xFF) == GameData.game.sectionStarts[74] - GameData.game.sectionStarts[37] + (GameData.game.shortSectionStarts[7] - GameData.game.shortSectionStarts[5]) * 2) {
            int n = this.bufferOffset + 2;
            for (int n2 = GameData.game.sectionStarts[37]; n2 < GameData.game.sectionStarts[74]; ++n2) {
                GameData.game.byteData[n2] = code[n++];
            }
            for (int n3 = GameData.game.shortSectionStarts[5]; n3 < GameData.game.shortSectionStarts[7]; ++n3) {
                GameData.game.shortData[n3] = (short)(((code[n + 1] & 0xFF) << 8) + (code[n] & 0xFF));
                n += 2;
            }
        }
    }

    final void loadKindEntries() {
        sessionKey = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        int n3 = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        recordIndex = 0;
        int n4 = 6;
        for (int i = 0; i < n3; ++i) {
            n4 += readKindRecord(n4);
            ++recordIndex;
        }
        listKind = (byte)3;
        boolean bl = alternateMode || challengeMode && canSend || inviteMode && inviteReady;
        int n5 = bl ? 106 : (pageIndex > 0 ? 46 : 19);
        handleAction(n5, true);
        waiting = false;
    }

    final void loadUnitRecord() {
        int n = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        // our own record goes to our side, any other to the opponent's
        int by = n == computeChecksum() ? GameData.game.playerSide : GameData.game.playerSide ^ 1;
        int n2 = this.bufferOffset + 6 + 1 + (code[this.bufferOffset + 6 + 0] & 0xFF) + 12;
        for (int n3 = 0; n3 < 6; ++n2, ++n3) {
            GameData.sideInfo[by][n3] = (byte)(this.code[n2] & 0xFF);
        }
        if (n != computeChecksum()) {
            GameData.game.opponentScore = ((code[n2] & 0xFF) << 8) + (code[n2 + 1] & 0xFF);
        }
    }

    final void loadRecordList() {
        int n = this.bufferOffset + 6;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5;
        sessionKey = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        recordIndex = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        for (n5 = 0; n5 < recordIndex; ++n5) {
            GameData.entryIds[n5] = ((code[n + 0] & 0xFF) << 24) | ((code[n + 1] & 0xFF) << 16) | ((code[n + 2] & 0xFF) << 8) | (code[n + 3] & 0xFF);
            n += 4;
            n2 = code[n++] & 0xFF;
            GameData.nameOffsets[n5 + 1] = GameData.nameOffsets[n5];
            for (n3 = 0; n3 < n2; ++n3) {
                GameData.nameBytes[GameData.nameOffsets[n5 + 1]++] = code[n++];
            }
            GameData.entryScores[n5] = ((code[n + 0] & 0xFF) << 24) | ((code[n + 1] & 0xFF) << 16) | ((code[n + 2] & 0xFF) << 8) | (code[n + 3] & 0xFF);
            n += 4;
            GameData.entryStamps[n5] = ((code[n + 0] & 0xFF) << 24) | ((code[n + 1] & 0xFF) << 16) | ((code[n + 2] & 0xFF) << 8) | (code[n + 3] & 0xFF);
            n += 4;
            for (n2 = 0; n2 < 3; ++n2) {
                if (n2 < 2) {
                    GameData.entryStats[n2][n5] = ((code[n++] & 0xFF) << 24) | ((code[n++] & 0xFF) << 16) | ((code[n++] & 0xFF) << 8) | (code[n++] & 0xFF);
                    continue;
                }
                GameData.entryStats[n2][n5] = ((code[n++] & 0xFF) << 8) + (code[n++] & 0xFF);
            }
            n3 = ((code[n++] & 0xFF) << 8) + (code[n++] & 0xFF);
            GameData.entryLevels[n5] = (short)n3;
            n3 = ((code[n++] & 0xFF) << 8) + (code[n++] & 0xFF);
            GameData.entryRanks[n5] = (short)n3;
            n3 = ((code[n + 0] & 0xFF) << 24) | ((code[n + 1] & 0xFF) << 16) | ((code[n + 2] & 0xFF) << 8) | (code[n + 3] & 0xFF);
            GameData.entryPoints[n5] = n3;
            n += 4;
            for (n2 = 0; n2 < 3; ++n2) {
                GameData.entryCounters[n2][n5] = (short)(((code[n + 0] & 0xFF) << 8) + (code[n + 1] & 0xFF));
                n += 2;
            }
            n4 = code[n++] & 0xFF;
            GameData.noteOffsets[n5 + 1] = GameData.noteOffsets[n5];
            for (n3 = 0; n3 < n4; ++n3) {
                GameData.noteBytes[GameData.noteOffsets[n5 + 1]++] = code[n++];
            }
        }
        listKind = (byte)1;
        boolean bl = challengeMode || inviteMode;
        int n6 = bl ? 107 : 20;
        handleAction(n6, true);
        if (pageIndex > 0) {
            for (n5 = 0; n5 < recordIndex; ++n5) {
                if (pageIndex != GameData.entryIds[n5]) continue;
                actionArg = n5;
                break;
            }
        }
        waiting = false;
    }

    final void loadSingleRecord() {
        int n = 0;
        int n3;
        int n4 = this.bufferOffset;
        GameData.entryIds[GameData.currentEntry] = ((code[n4 + 0] & 0xFF) << 24) | ((code[n4 + 1] & 0xFF) << 16) | ((code[n4 + 2] & 0xFF) << 8) | (code[n4 + 3] & 0xFF);
        n4 += 4;
        n = code[n4++] & 0xFF;
        GameData.nameOffsets[GameData.currentEntry + 1] = GameData.nameOffsets[GameData.currentEntry];
        for (n3 = 0; n3 < n; ++n3) {
            GameData.nameBytes[GameData.nameOffsets[GameData.currentEntry + 1]++] = code[n4++];
        }
        GameData.entryScores[GameData.currentEntry] = ((code[n4 + 0] & 0xFF) << 24) | ((code[n4 + 1] & 0xFF) << 16) | ((code[n4 + 2] & 0xFF) << 8) | (code[n4 + 3] & 0xFF);
        n4 += 4;
        GameData.entryStamps[GameData.currentEntry] = ((code[n4 + 0] & 0xFF) << 24) | ((code[n4 + 1] & 0xFF) << 16) | ((code[n4 + 2] & 0xFF) << 8) | (code[n4 + 3] & 0xFF);
        n4 += 4;
        for (n3 = 0; n3 < 3; ++n3) {
            if (n3 < 2) {
                GameData.entryStats[n3][GameData.currentEntry] = ((code[n4++] & 0xFF) << 24) | ((code[n4++] & 0xFF) << 16) | ((code[n4++] & 0xFF) << 8) | (code[n4++] & 0xFF);
                continue;
            }
            GameData.entryStats[n3][GameData.currentEntry] = ((code[n4++] & 0xFF) << 8) + (code[n4++] & 0xFF);
        }
        GameData.detailLength = code[n4++] & 0xFF;
        for (n3 = 0; n3 < GameData.detailLength; ++n3) {
            GameData.detailBytes[n3] = code[n4++];
        }
        GameData.descriptionLength = ((code[n4++] & 0xFF) << 8) + (code[n4++] & 0xFF);
        for (n3 = 0; n3 < GameData.descriptionLength; ++n3) {
            GameData.descriptionBytes[n3] = code[n4++];
        }
        n3 = ((code[n4++] & 0xFF) << 8) + (code[n4++] & 0xFF);
        GameData.entryLevels[GameData.currentEntry] = (short)n3;
        n3 = ((code[n4++] & 0xFF) << 8) + (code[n4++] & 0xFF);
        GameData.entryRanks[GameData.currentEntry] = (short)n3;
        GameData.entryPoints[GameData.currentEntry] = ((code[n4 + 0] & 0xFF) << 24) | ((code[n4 + 1] & 0xFF) << 16) | ((code[n4 + 2] & 0xFF) << 8) | (code[n4 + 3] & 0xFF);
        n4 += 4;
        for (n = 0; n < 3; ++n) {
            GameData.entryCounters[n][GameData.currentEntry] = (short)(((code[n4 + 0] & 0xFF) << 8) + (code[n4 + 1] & 0xFF));
            n4 += 2;
        }
        if (listKind != 1) {
            listKind = (byte)2;
        }
        boolean bl = GameData.onlineMode && pendingAction == 1;
        int n5 = bl ? 44 : 45;
        handleAction(n5, true);
        waiting = false;
    }

    final void loadDialogEntries() {
        int n = 6;
        sessionKey = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        int n2 = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        recordIndex = 0;
        for (int i = 0; i < n2; ++i) {
            n += readTable(n);
            ++recordIndex;
        }
        if (currentAction == 14 && (pendingAction == 48 || pendingAction == 53 || pendingAction == 47)) {
            if (pendingAction == 47) {
                handleAction(60, true);
            } else {
                handleAction(53, true);
                actionArg = progressLevel;
            }
            waiting = false;
        }
    }

    final void scrollWindow() {
        int n4 = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        boolean bl = active;
        active = false;
        // drop the oldest messages so the new ones fit
        if (GameData.messageCount + n4 > GameData.maxMessages) {
            int n5 = GameData.messageCount + n4 - GameData.maxMessages;
            if (!bl) {
                GameData.chatView.removeLines(n5);
            }
            for (int i = GameData.messageStarts[n5]; i < GameData.messageStarts[GameData.messageCount]; ++i) {
                GameData.messageText[i - GameData.messageStarts[n5]] = GameData.messageText[i];
            }
            for (int i = 0; i < 2; ++i) {
                for (int j = GameData.partStarts[i][n5]; j < GameData.partStarts[i][GameData.messageCount]; ++j) {
                    GameData.partText[i][j - GameData.partStarts[i][n5]] = GameData.partText[i][j];
                }
            }
            int n6 = GameData.messageStarts[n5];
            int n7 = GameData.partStarts[0][n5];
            int n8 = GameData.partStarts[1][n5];
            for (int i = n5; i <= GameData.messageCount; ++i) {
                GameData.messageStarts[i - n5] = (short)(GameData.messageStarts[i] - n6);
                for (int j = 0; j < 2; ++j) {
                    GameData.partStarts[j][i - n5] = (short)(GameData.partStarts[j][i] - (j == 0 ? n7 : n8));
                }
            }
            for (int i = n5; i < GameData.messageCount; ++i) {
                GameData.messageKinds[i - n5] = GameData.messageKinds[i];
                for (int j = 0; j < 2; ++j) {
                    GameData.messageFlags[j][i - n5] = GameData.messageFlags[j][i];
                }
                GameData.messageAuthors[i - n5] = GameData.messageAuthors[i];
                GameData.messageTimes[i - n5] = GameData.messageTimes[i];
            }
            GameData.messageCount -= n5;
            if (!actionPending) {
                GameData.scrollPosition -= n5;
                if (GameData.scrollPosition < 0) {
                    GameData.scrollPosition = 0;
                }
            }
        }
        int n9 = 6;
        for (int i = 0; i < n4; ++i) {
            n9 += readBlock(n9);
            ++GameData.messageCount;
        }
        if (n4 > 0 || bl) {
            GameData.chatView.layout(GameData.chatLeft, GameData.chatTop, GameData.chatWidth, !bl ? GameData.messageCount - n4 : 0);
            if (actionPending || GameData.messageCount - n4 <= 0 || bl) {
                GameData.scrollPosition = GameData.messageCount - 1;
            }
        }
    }

    final void loadSimpleList() {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        recordIndex = code[this.bufferOffset + 0];
        n = this.bufferOffset + 1;
        for (int i = 0; i < recordIndex; ++i) {
            GameData.entryIds[i] = (byte)this.code[n++];
            n2 = code[n++] & 0xFF;
            GameData.nameOffsets[i + 1] = GameData.nameOffsets[i];
            for (n3 = 0; n3 < n2; ++n3) {
                GameData.nameBytes[GameData.nameOffsets[i + 1]++] = code[n++];
            }
        }
        handleAction(88, true);
        waiting = false;
    }

    final void loadTokenRecords() {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        sessionKey = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        recordIndex = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        n = this.bufferOffset + 6;
        for (int i = 0; i < recordIndex; ++i) {
            GameData.entryIds[i] = ((code[n + 0] & 0xFF) << 24) | ((code[n + 1] & 0xFF) << 16) | ((code[n + 2] & 0xFF) << 8) | (code[n + 3] & 0xFF);
            n += 4;
            n2 = code[n++] & 0xFF;
            GameData.titleOffsets[i + 1] = GameData.titleOffsets[i];
            for (n3 = 0; n3 < n2; ++n3) {
                GameData.titleBytes[GameData.titleOffsets[i + 1]++] = code[n++];
            }
            n2 = code[n++] & 0xFF;
            GameData.nameOffsets[i + 1] = GameData.nameOffsets[i];
            for (n3 = 0; n3 < n2; ++n3) {
                GameData.nameBytes[GameData.nameOffsets[i + 1]++] = code[n++];
            }
        }
        handleAction(110 - keyKind, true);
        waiting = false;
    }

    final int computeChecksum() {
        return checksumGen.getValue() - 12321;
    }

    final void copyWorkBuffer() {
        try {
            for (int n = 0; n < GameData.workLength; ++n) {
                code[n] = GameData.workBuffer[n];
            }
        } catch (Exception e) {
        }
    }

    final void saveProfile() {
        try {
            RecordStorage.deleteRecordStore("aow2olhc");
        } catch (Exception e) {
            // the store may not exist yet
        }
        try {
            RecordStorage recordStore = RecordStorage.openRecordStore("aow2olhc", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(GameData.game.license.code);
            dataOutputStream.writeByte(GameData.game.lastLevel);
            dataOutputStream.writeByte(GameData.game.level);
            // profile format version
            dataOutputStream.writeByte(3);
            dataOutputStream.writeByte(GameData.loginMode);
            dataOutputStream.write(GameData.loginBytes);
            dataOutputStream.writeByte(GameData.passwordMode);
            dataOutputStream.write(GameData.passwordBytes);
            dataOutputStream.writeInt(GameConfig.versionCode);
            dataOutputStream.writeByte(difficulty);
            dataOutputStream.writeByte(selectedMap);
            dataOutputStream.writeByte(campaignIndex);
            dataOutputStream.writeByte(difficultyLevel);
            dataOutputStream.writeByte(optionA);
            dataOutputStream.writeByte(optionB);
            dataOutputStream.writeByte(optionC);
            dataOutputStream.writeByte(connectionType);
            dataOutputStream.writeByte(extraText.length());
            for (int i = 0; i < extraText.length(); ++i) {
                dataOutputStream.writeByte(extraText.charAt(i));
            }
            dataOutputStream.writeByte(GameData.shortcutCount);
            for (int i = 0; i < GameData.shortcutCount; ++i) {
                dataOutputStream.writeByte(GameData.shortcuts[i]);
            }
            byte[] byArray = byteArrayOutputStream.toByteArray();
            byArray = Options.xorEncrypt(byArray);
            dataOutputStream.close();
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void loadProfile() {
        try {
            GameData.game.checkHigh = GameData.game.byteData[32];
            GameData.game.checkLow = GameData.game.byteData[33];
            GameData.game.checkSalt = 0;
            RecordStorage recordStore = RecordStorage.openRecordStore("aow2olhc", true);
            byte by = 0;
            if (recordStore.getNumRecords() > 0) {
                byte[] byArray = Options.xorDecrypt(recordStore.getRecord(1));
                DataInputStream dataInputStream = null;
                try {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    GameData.game.license.code = dataInputStream.readInt();
                    GameData.game.lastLevel = dataInputStream.readByte();
                    GameData.game.level = dataInputStream.readByte();
                    by = dataInputStream.readByte();
                    GameData.loginMode = dataInputStream.readByte();
                    dataInputStream.read(GameData.loginBytes);
                    GameData.passwordMode = dataInputStream.readByte();
                    dataInputStream.read(GameData.passwordBytes);
                    dataInputStream.readInt();
                    difficulty = dataInputStream.readByte();
                    selectedMap = dataInputStream.readByte();
                    campaignIndex = dataInputStream.readByte();
                    difficultyLevel = dataInputStream.readByte();
                    optionA = dataInputStream.readByte();
                    optionB = dataInputStream.readByte();
                    optionC = dataInputStream.readByte();
                    connectionType = dataInputStream.readByte();
                    int n2 = dataInputStream.readByte();
                    extraText = "";
                    for (int i = 0; i < n2; ++i) {
                        extraText = extraText + (char)(dataInputStream.readByte() & 0xFF);
                    }
                    GameData.shortcutCount = dataInputStream.readByte();
                    for (int i = 0; i < GameData.shortcutCount; ++i) {
                        GameData.shortcuts[i] = dataInputStream.readByte();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            boolean bl = by >= 3;
            boolean bl2 = bl;
            if (bl2) {
                int n3;
                bl2 = GameData.game.license.setCode(GameData.game.license.code);
                int n4 = GameData.game.checkHigh ^ GameData.game.byteData[GameData.game.sectionStarts[0] + 38] ^ GameData.game.checkLow ^ GameData.game.checkSalt;
                for (n3 = 0; n3 < 8; ++n3) {
                    n4 = n4 >> 1 | n4 & 1;
                }
                if (bl2) {
                    bl2 = n4 == 0;
                }
            }
            recordStore.closeRecordStore();
            // no valid profile: fall back to defaults
            if (!bl2) {
                GameData.game.license.setCode(0);
                GameData.game.lastLevel = -1;
                selectedMap = GameLoop.buildType == 0 ? GameData.mapNames.length - 1 : (GameLoop.buildType == 1 ? 2 : 0);
                campaignIndex = GameLoop.buildType == 0 ? GameData.campaignNames.length - 1 : (GameLoop.buildType == 1 ? 1 : 0);
                difficultyLevel = 1;
                connectionType = GameConfig.getInt("DCNTYPE", 1);
                GameData.shortcuts[0] = 43;
                GameData.shortcuts[1] = 55;
                GameData.shortcutCount = 2;
            }
            if (connectionType != 0) {
                Options.isReady();
            }
            if (GameLoop.buildType == 2) {
                selectedMap = campaignIndex = 0;
            }
            if (GameLoop.buildType == 1) {
                selectedMap = 2;
                campaignIndex = 1;
            }
            if (GameLoop.soundOn) {
                handleAction(7, true);
            } else {
                handleAction(0, true);
            }
            setLevel(GameData.game.level);
            this.saveProfile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void clampTimeouts() {
        if (cooldown < 2000 || cooldown > 60000) {
            cooldown = 15000;
        }
        if (limitMs < 1000 || limitMs > 40000) {
            limitMs = 5000;
        }
        if (longDelay < 2000 || longDelay > 60000) {
            longDelay = 14000;
        }
    }

    void reset() {}

    void onEvent(int n) {}
}
