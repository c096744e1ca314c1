package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.CommandListener;

public class BattleMap implements CommandListener {
    String extraText;
    int gridCol;
    int cursorRow;
    int cursorCol;
    int attackSlot;
    int attackX;
    int attackY;
    int attackZ;
    int attackW;
    int attackV;
    int attackU;
    int roundIndex;
    int statusCode;
    int difficulty;
    int modeFlag;
    int flags;
    String currentText;
    int selectedMap;
    int mapScrollY;
    int prevArgB;
    int dataSlot;
    int slotIndex;
    int targetId;
    int currentAction;
    boolean flagA;
    boolean flagAlpha;
    byte modeCode;
    boolean useStoredValue;
    int campaignIndex;
    int connectionType;
    byte sideByte;
    int actionSubtype;
    int zoneIndex;
    int clearCount;
    int statusValue;
    int resultValue;
    boolean flagBa;
    int storedValue;
    boolean flagBc;
    boolean flagBd;
    int extraCode;
    boolean flagBf;
    boolean canSend;
    int offsetBh;
    boolean alternateMode;
    int slotBl;
    int offsetBm;
    int offsetBn;
    int offsetBo;
    int offsetBp;
    int offsetBq;
    int indexBr;
    int indexBs;
    int pageIndex;
    int optionA;
    int optionB;
    int customCount;
    boolean hasCustomCount;
    int dragX;
    int cipherPos;
    int cipherShift;
    int checksum;
    int bitPhase;
    byte[] code;
    int headerFlags;
    byte maxLevel;
    int lastSlot;
    int readPosition;
    byte codeLength;
    int counterCz;
    int nextState;
    String headerText;
    int valueN;
    int entryId;
    String statusText;
    int keyStream;
    protected final String[] labels = {null, null, null};
    protected boolean flagE = false;
    byte byteK = 0;
    byte byteL = 0;
    protected int lastResult2 = 0;
    protected String[] options = null;
    long idleSince = 0L;
    int lastOption = 0;
    byte paddingCw = -16;
    private boolean active2;
    private boolean confirmed;

    public final String[] getLabels() {
        // A zero from computeChecksum hides the labels entirely, so callers must handle a null
        // array as well as null entries.
        return computeChecksum() == 0 ? null : labels;
    }

    final String readString() {
        String text;
        // The flag picks which of two adjacent ranges of world data is read: offsets 161 to 162,
        // or 162 to 163. The end offset is exclusive.
        if (GameData.request.altRange) {
            short start = GameData.world.offsets[161];
            text = "";
            for (int i = start; i < GameData.world.offsets[162]; i++) {
                // Each byte is masked to 0..255 before the cast, so bytes above 127 become chars
                // up to 255 rather than sign-extended values.
                text = text + (char) (GameData.world.data[i] & 0xff);
                // In this branch paddingCw drops by one per character read. The other branch
                // resets it to zero.
                paddingCw--;
            }
        } else {
            paddingCw = 0;
            short start = GameData.world.offsets[162];
            text = "";
            for (int i = start; i < GameData.world.offsets[163]; i++) {
                text = text + (char) (GameData.world.data[i] & 0xff);
            }
        }
        return text;
    }

    final void buildPacket(int kind) {
        // The payload is rebuilt from scratch on every call, so any earlier payload is lost.
        GameData.request.payload = "";
        if (kind == 4) {
            // Kind 4 forces request 100 and writes only the header block below, with no body
            // fields.
            GameData.request.sequenceNo = 100;
        }

        // Request 38 is sent as 66 only for kind -1, with flag bit 2 set and attackSlot equal to
        // -2 or at least 0.
        if ((flags & 2) != 0 && (attackSlot == -2 || attackSlot >= 0) && kind == -1 && GameData.request.sequenceNo == 38) {
            GameData.request.sequenceNo = 66;
        }

        // All encoder state is reset here so that the checksum and group packing start clean for
        // this packet. A value left over from an earlier packet would corrupt it.
        bitPhase = 0;
        checksum = 0;
        cipherShift = 0;
        cipherPos = 0;
        dragX = 0;
        GameData.packetLength = 0;
        // The key stream value and the trailing checksum are the only fields written with false.
        // Every other field passes true.
        writeField(keyStream, 4, false);
        writeField(0, 1, true);
        writeField(GameData.request.sequenceNo, 1, true);
        writeField(1, 1, true);
        // This checksum is taken before any body field is written.
        writeField(computeChecksum(), 4, true);
        if (kind != 4) {
            writeField(16, 1, true);
            writeField(modeFlag, 1, true);
            writeField(15, 1, true);
            writeField(lastOption, 1, true);
            writeField(19, 1, true);
            // The counter is post-incremented, so each packet carries a new value in a 3-byte
            // field.
            writeField(GameData.request.sequence++, 3, true);
            switch (kind) {
                case 0:
                    // With kind 0, body fields are written only when currentAction is 16.
                    // Otherwise the packet carries just the common fields.
                    if (currentAction == 16) {
                        writeField(23, 1, true);
                        writeField(GameData.opponentId, 4, true);
                        writeField(12, 1, true);
                        writeField(GameData.choiceIndex, 1, true);
                        writeField(13, 1, true);
                        writeField(GameData.campaignCodes[campaignIndex], 1, true);
                    }
                    break;
                case 1:
                    writeField(8, 1, true);
                    writeField(GameData.playerId, 4, true);
                    writeField(50, 1, true);
                    writeField(GameData.turnCounters[0], 2, true);
                    writeField(23, 1, true);
                    // The last action id is sent only if it is more than 10000 time units older
                    // than the world's current time. Otherwise -1 is sent.
                    writeField(GameData.lastActionTime + 10000L < GameData.world.currentTime ? GameData.lastActionId : -1, 4, true);
                    break;
                case 2:
                    writeField(23, 1, true);
                    writeField(GameData.world.hostMode
                            ? GameData.lastActionTime + 10000L < GameData.world.currentTime ? GameData.lastActionId : -1
                            : GameData.opponentId, 4, true);
                    if (!GameData.world.hostMode) {
                        writeField(12, 1, true);
                        writeField(GameData.choiceIndex, 1, true);
                    }
                    writeField(13, 1, true);
                    writeField(GameData.campaignCodes[campaignIndex], 1, true);
                    writeField(20, 1, true);
                    // Host mode always sends 4. Otherwise choiceIndex is sent while pendingCount
                    // is 0 or less, and 2 is sent once it is positive.
                    writeField(GameData.world.hostMode ? 4 : GameData.pendingCount <= 0 ? GameData.choiceIndex : 2, 1, true);
                    writeField(21, 1, true);
                    writeField(computeChecksum(), 4, true);
                    writeField(22, 1, true);
                    writeField(GameData.world.hostMode ? GameData.playerId : GameData.pendingCount, 4, true);
                    writeField(24, 1, true);
                    // The count is sent as 2 bytes, so the history range must stay below 65536
                    // entries.
                    writeField(GameData.historyEnd - GameData.historyStart, 2, true);
                    for (int i = GameData.historyStart; i < GameData.historyEnd; i++) {
                        writeField(GameData.history[i], 1, true);
                    }
                    break;
                case 3: {
                    writeField(23, 1, true);
                    writeField(GameData.lastActionTime + 10000L < GameData.world.currentTime ? GameData.lastActionId : -1, 4, true);
                    writeField(50, 1, true);
                    writeField(GameData.turnCounters[0], 2, true);
                    writeField(51, 1, true);

                    // replay data carries a two-byte length prefix
                    for (int i = 0; i < ((GameData.replayData[0] & 0xff) << 8) + (GameData.replayData[1] & 0xff) + 2; i++) {
                        writeField(GameData.replayData[i], 1, true);
                    }

                    // The total is a byte, so the sum wraps modulo 256 before it is sent.
                    byte total = 0;
                    for (int i = 1; i <= 100; i++) {
                        // Only entries 1 to 100 whose table value at offset 1616 is positive add
                        // their values at offsets 0 and 101.
                        if (GameData.world.table[i + 1616] > 0) {
                            total += GameData.world.table[i + 0] + GameData.world.table[i + 101];
                        }
                    }

                    if (gridCol > 0) {
                        // playerSide * 2 - 1 maps side 0 to -1 and side 1 to +1.
                        total += GameData.world.playerSide * 2 - 1;
                    }

                    if (attackSlot >= 0) {
                        total += GameData.world.playerSide * 2 - 1;
                    }

                    writeField(52, 1, true);
                    writeField(total, 1, true);
                    writeField(53, 1, true);
                    // Elapsed time is converted to whole seconds and sent in one byte.
                    writeField((int) (GameData.world.endTime - GameData.world.startTime) / 1000, 1, true);
                    writeField(54, 1, true);
                    writeField(GameData.selectedUnit >= 0 ? 1 : 0, 1, true);
                    if (GameData.selectedUnit >= 0) {
                        // maxLevel grows by 4 at most once per change of the first turn counter.
                        if (lastSlot != GameData.turnCounters[0]) {
                            maxLevel += 4;
                            lastSlot = GameData.turnCounters[0];
                        }

                        writeField(GameData.unitIds[GameData.selectedUnit], 4, true);
                    }
                    break;
                }
                default:
                    // The labeled blocks steer each request. "break login" runs the login tail,
                    // and "break valueField" writes value as 4 bytes. A plain "break" out of the
                    // switch runs the shared tail, while "break done" skips to the common trailer.
                    done:
                    {
                        login:
                        {
                            int value;
                            valueField:
                            {
                                switch (GameData.request.sequenceNo) {
                                    case 1:
                                        writeField(8, 1, true);
                                        writeField(GameData.world.profile.getCode(), 4, true);
                                        writeField(7, 1, true);
                                        writeField(GameData.world.profile.type, 1, true);
                                        writeField(9, 1, true);
                                        writeField(headerFlags, 1, true);
                                        writeField(18, 1, true);
                                        writeField(GameData.world.worldId, 4, true);
                                        writeField(4, 1, true);
                                        writeField(GameData.nameLength, 1, true);
                                        for (int i = 0; i < GameData.nameLength; i++) {
                                            writeField(GameData.nameBytes[i], 1, true);
                                        }
                                        // Requests 1 and 2 both continue into the login tail.
                                        // Request 2 additionally hashes the password there.
                                        break login;
                                    case 2:
                                        break login;
                                    case 3:
                                        writeField(2, 1, true);
                                        writeField(GameData.deviceInfoLength, 1, true);
                                        for (int i = 0; i < GameData.deviceInfoLength; i++) {
                                            writeField(GameData.deviceInfo[i], 1, true);
                                        }
                                        break done;
                                    case 4:
                                        writeField(100, 1, true);
                                        writeField(GameConfig.versionCode, 2, true);
                                        writeField(6, 1, true);
                                        writeField(GameData.world.regionCode, 1, true);
                                        break done;
                                    case 11:
                                        writeField(100, 1, true);
                                        writeField(GameConfig.versionCode, 2, true);
                                        writeField(30, 1, true);
                                        writeField(GameData.itemIds[slotBl], 1, true);
                                        writeField(31, 1, true);
                                        // This sends offsetBm subtracted from 2.
                                        writeField(2 - offsetBm, 1, true);
                                        writeField(32, 1, true);
                                        writeField(0, 1, true);
                                        writeField(33, 1, true);
                                        writeField(offsetBn, 1, true);
                                        writeField(34, 1, true);
                                        writeField(offsetBo, 1, true);
                                        writeField(35, 1, true);
                                        writeField(GameData.world.data[GameData.world.offsets[91] + offsetBp], 1, true);
                                        writeField(36, 1, true);
                                        writeField(GameData.world.data[GameData.world.offsets[92] + offsetBp], 1, true);
                                        writeField(37, 1, true);
                                        writeField(GameData.world.data[GameData.world.offsets[93] + offsetBq], 1, true);
                                        break done;
                                    case 14:
                                        writeField(8, 1, true);
                                        value = GameData.unitIds[indexBr];
                                        break valueField;
                                    case 15:
                                        writeField(8, 1, true);
                                        writeField(entryId, 4, true);
                                        writeField(45, 1, true);
                                        writeField(valueN, 1, true);
                                        writeField(46, 1, true);
                                        writeField(nextState, 1, true);
                                        break done;
                                    case 20:
                                    case 40:
                                    case 112:
                                        writeField(10, 1, true);
                                        writeField(counterCz, 2, true);
                                        writeField(13, 1, true);
                                        writeField(GameData.mapCodes[selectedMap], 1, true);
                                        break done;
                                    case 21:
                                        writeField(100, 1, true);
                                        writeField(GameConfig.versionCode, 2, true);
                                        writeField(8, 1, true);
                                        writeField(GameData.unitIds[indexBr], 4, true);
                                        writeField(41, 1, true);
                                        writeField(1, 1, true);
                                        writeField(42, 1, true);
                                        writeField(GameData.unitLevels[0][indexBr] >> 1, 1, true);
                                        break done;
                                    case 38:
                                        writeField(8, 1, true);
                                        writeField(GameData.playerId, 4, true);
                                        writeField(70, 1, true);
                                        // Subtraction binds tighter than XOR, so this is viewSide
                                        // ^ (team - 1).
                                        writeField(GameData.world.viewSide ^ GameData.engine.team - 1, 1, true);
                                        writeField(71, 1, true);
                                        // viewSide ^ playerSide picks one score slot, and the
                                        // extra ^ 1 below picks the other. A negative bonus counts
                                        // as zero.
                                        writeField(GameData.scores[GameData.world.viewSide ^ GameData.world.playerSide]
                                                + Math.max(GameData.bonuses[GameData.world.viewSide ^ GameData.world.playerSide], 0), 4, true);
                                        writeField(72, 1, true);
                                        value = GameData.scores[GameData.world.viewSide ^ GameData.world.playerSide ^ 1]
                                                + Math.max(GameData.bonuses[GameData.world.viewSide ^ GameData.world.playerSide ^ 1], 0);
                                        break valueField;
                                    case 41:
                                        writeField(14, 1, true);
                                        writeField(pageIndex, 4, true);
                                        break;
                                    // Falls through to 42/51 after adding the map code, so 52 also
                                    // sends targetId.
                                    case 52:
                                        writeField(13, 1, true);
                                        writeField(GameData.mapCodes[selectedMap], 1, true);
                                    case 42:
                                    case 51:
                                        writeField(8, 1, true);
                                        value = targetId;
                                        break valueField;
                                    case 43:
                                        break;
                                    case 44:
                                    case 45:
                                        writeField(8, 1, true);
                                        value = pageIndex;
                                        break valueField;
                                    case 47:
                                        writeField(60, 1, true);
                                        writeField(GameData.nameLength, 1, true);
                                        for (int i = 0; i < GameData.nameLength; i++) {
                                            writeField(GameData.nameBytes[i], 1, true);
                                        }
                                        writeField(61, 1, true);
                                        writeField(GameData.messageLength, 2, true);
                                        for (int i = 0; i < GameData.messageLength; i++) {
                                            writeField(GameData.messageBytes[i], 1, true);
                                        }
                                        break done;
                                    // Falls through to 91 after the map fields.
                                    case 49:
                                        writeField(10, 1, true);
                                        writeField(counterCz, 2, true);
                                        writeField(11, 1, true);
                                        writeField(optionA, 1, true);
                                        writeField(13, 1, true);
                                        writeField(GameData.mapCodes[selectedMap], 1, true);
                                    case 91:
                                        writeField(8, 1, true);
                                        // Precedence is flagBa, then flagBc, then useStoredValue.
                                        // The unit id is used only when none of them applies.
                                        writeField(flagBa ? 40 : flagBc ? 31 : useStoredValue ? storedValue : GameData.unitIds[indexBs], 4, true);
                                        break done;
                                    case 50:
                                        writeField(8, 1, true);
                                        value = GameData.unitValues[0][indexBr];
                                        break valueField;
                                    // Cases 62, 67 and 63/65 fall through in sequence. Request 62
                                    // sends all three groups, 67 the last two, and 63 and 65 only
                                    // targetId.
                                    case 62:
                                        writeField(26, 1, true);
                                        writeField(GameData.rewardIds[slotIndex], 4, true);
                                    case 67:
                                        writeField(25, 1, true);
                                        writeField(prevArgB, 1, true);
                                        writeField(27, 1, true);
                                        writeField(dataSlot, 1, true);
                                        writeField(12, 1, true);
                                        writeField(GameData.selectedTier, 1, true);
                                    case 63:
                                    case 65:
                                        writeField(8, 1, true);
                                        value = targetId;
                                        break valueField;
                                    case 68:
                                        writeField(8, 1, true);
                                        value = GameData.gridIds[GameData.gridRow][GameData.gridColumn];
                                        break valueField;
                                    case 69:
                                        writeField(8, 1, true);
                                        value = GameData.playerId;
                                        break valueField;
                                    case 70:
                                        writeField(90, 1, true);
                                        writeField(GameData.settings[0], 1, true);
                                        writeField(91, 1, true);
                                        writeField(GameData.settings[1], 1, true);
                                        writeField(92, 1, true);
                                        writeField(GameData.settings[2], 1, true);
                                        writeField(93, 1, true);
                                        writeField(GameData.settings[3], 1, true);
                                        writeField(94, 1, true);
                                        writeField(GameData.settings[4], 1, true);
                                        break done;
                                    // Cases 81, 82 and 71 fall through. Each earlier case adds its
                                    // own fields before the shared block of case 71.
                                    case 81:
                                        writeField(8, 1, true);
                                        writeField(targetId, 4, true);
                                    case 82:
                                        writeField(81, 1, true);
                                        // The modulo 20 keeps the index within 0..19 only for
                                        // non-negative mapScrollY. A negative value gives a
                                        // negative index.
                                        writeField(GameData.unitIds[mapScrollY % 20], 4, true);
                                    case 71:
                                        writeField(10, 1, true);
                                        writeField(counterCz, 2, true);
                                        writeField(11, 1, true);
                                        // Without a custom count, 20 is sent.
                                        writeField(hasCustomCount ? customCount : 20, 1, true);
                                        writeField(13, 1, true);
                                        writeField(20, 1, true);
                                        writeField(100, 1, true);
                                        writeField(GameConfig.versionCode, 2, true);
                                        writeField(17, 1, true);
                                        writeField(GameLoop.bookKind, 1, true);
                                        break done;
                                    case 80:
                                        writeField(80, 1, true);
                                        writeField(roundIndex + 1, 1, true);
                                        break done;
                                    case 83:
                                        writeField(8, 1, true);
                                        writeField(currentAction == 47 ? 4
                                                : flagBf ? 3
                                                : currentAction == 48 ? actionSubtype == 3 ? 1 : actionSubtype == 4 ? 7 : 8
                                                : currentAction == 123 ? 6 : actionSubtype == 11 ? 5 : 2, 4, true);
                                        break done;
                                    case 84:
                                        writeField(8, 1, true);
                                        value = 1;
                                        break valueField;
                                    case 108:
                                        writeField(8, 1, true);
                                        value = indexBs;
                                        break valueField;
                                    case 109:
                                        writeField(10, 1, true);
                                        writeField(counterCz, 2, true);
                                        writeField(11, 1, true);
                                        writeField(extraCode, 1, true);
                                        writeField(13, 1, true);
                                        writeField(GameData.mapCodes[selectedMap], 1, true);
                                        break done;
                                    case 113:
                                        writeField(8, 1, true);
                                        // Action 47 sends the checksum, and actions 44 and 112
                                        // send pageIndex. Every other action sends targetId.
                                        if (currentAction == 47) {
                                            value = computeChecksum();
                                            break valueField;
                                        }
                                        if (currentAction != 44 && currentAction != 112) {
                                            value = targetId;
                                            break valueField;
                                        }
                                        value = pageIndex;
                                        break valueField;
                                    default:
                                        break done;
                                }

                                // shared tail of requests 41 and 43
                                if (flagA) {
                                    writeField(24, 1, true);
                                    writeField(GameData.nameLength, 2, true);
                                    for (int i = 0; i < GameData.nameLength; i++) {
                                        writeField(GameData.nameBytes[i], 1, true);
                                    }
                                }
                                writeField(10, 1, true);
                                writeField(counterCz, 2, true);
                                writeField(11, 1, true);
                                // flagA wins outright, sending 7. After that, request 41 and
                                // request 43 each use their own chain of fallbacks.
                                writeField(flagA ? 7 : GameData.request.sequenceNo == 41
                                        ? alternateMode ? 30 : flagBf && canSend ? offsetBh + 20 : flagBc && flagBd ? 6 : flagAlpha ? 5 : modeCode != 0 ? 8 : optionA
                                        : flagBf ? offsetBh + 20 : flagBc ? 3 : optionB, 1, true);
                                writeField(13, 1, true);
                                writeField(GameData.mapCodes[selectedMap], 1, true);
                                // Only alternate mode appends the item id as a trailing 4-byte
                                // value.
                                if (!alternateMode) {
                                    break done;
                                }
                                writeField(8, 1, true);
                                value = GameData.itemIds[slotBl];
                            }
                            writeField(value, 4, true);
                            break done;
                        }

                        writeField(100, 1, true);
                        writeField(GameConfig.versionCode, 2, true);
                        writeField(17, 1, true);
                        writeField(GameLoop.bookKind, 1, true);
                        writeField(6, 1, true);
                        writeField(GameData.world.regionCode, 1, true);
                        if (GameData.request.sequenceNo == 2) {
                            // request 2 sends the hash of the text and the password bytes instead of the raw bytes
                            String text = currentText;
                            for (int i = 0; i < GameData.passwordLength; i++) {
                                text = text + (char) (GameData.passwordBytes[i] & 0xff);
                            }

                            // Only the hash and its length go on the wire for request 2. Its
                            // length must fit in one byte.
                            String hashed = TextHash.hash(text);
                            writeField(3, 1, true);
                            writeField(hashed.length(), 1, true);
                            for (int i = 0; i < hashed.length(); i++) {
                                writeField(hashed.charAt(i), 1, true);
                            }
                        } else {
                            writeField(3, 1, true);
                            writeField(GameData.passwordLength, 1, true);
                            for (int i = 0; i < GameData.passwordLength; i++) {
                                writeField(GameData.passwordBytes[i], 1, true);
                            }
                        }
                        writeField(24, 1, true);
                        writeField(currentText.length(), 2, true);
                        for (int i = 0; i < currentText.length(); i++) {
                            writeField(currentText.charAt(i), 1, true);
                        }
                        writeField(2, 1, true);
                        writeField(GameData.deviceInfoLength, 1, true);
                        for (int i = 0; i < GameData.deviceInfoLength; i++) {
                            writeField(GameData.deviceInfo[i], 1, true);
                        }

                        if (extraText != "") {
                            writeField(120, 1, true);
                            writeField(extraText.length(), 2, true);
                            for (int i = 0; i < extraText.length(); i++) {
                                writeField(extraText.charAt(i), 1, true);
                            }
                        }
                    }
                    // These requests append currentText after their body. Request 72 and 105 reach
                    // this through the default path.
                    if (GameData.request.sequenceNo == 47 || GameData.request.sequenceNo == 81 || GameData.request.sequenceNo == 82 || GameData.request.sequenceNo == 80 || GameData.request.sequenceNo == 72 || GameData.request.sequenceNo == 105) {
                        writeField(24, 1, true);
                        writeField(currentText.length(), 2, true);
                        for (int i = 0; i < currentText.length(); i++) {
                            writeField(currentText.charAt(i), 1, true);
                        }
                    }

                    if (GameData.request.sequenceNo == 81 || GameData.request.sequenceNo == 82 || GameData.request.sequenceNo == 80 || GameData.request.sequenceNo == 72) {
                        // These requests also record the current time.
                        GameLoop.markTime();
                    }
                    break;
            }
        }
        // The checksum accumulated over all fields is written last, so nothing may be written
        // after it.
        writeField(checksum, 2, false);
        // flush the incomplete last group
        if (dragX > 0) {
            // dragX counts the bytes waiting in a partial group. They are encoded here, and
            // packetLength grows by one to cover the extra output.
            encodeBase64Group(GameData.packetBuffer, GameData.packetLength - dragX, dragX);
            dragX = 0;
            GameData.packetLength++;
        }
        for (int i = 0; i < GameData.packetLength; i++) {
            GameData.request.payload += (char) (GameData.packetBuffer[i] & 0xff);
        }

        // Difficulty bit 4 selects core 2 and bit 2 selects core 1. Bit 4 wins when both are set.
        if ((difficulty & 6) != 0) {
            GameData.request.payload += "&core=" + ((difficulty & 4) != 0 ? 2 : 1);
        }

        if (kind == 3 && gridCol > 0) {
            GameData.request.payload += "&g=" + gridCol + "_" + cursorRow + "_" + cursorCol;
        }

        if (kind == 3 && attackSlot >= 0) {
            GameData.request.payload += "&a=" + attackSlot + "_" + attackX + "_" + attackY + "_" + attackZ + "_" + attackW + "_" + attackV + "_" + attackU;
        }

        // Only kind -1 requests numbered 4 or lower get the key text and the t parameter.
        if (kind == -1 && GameData.request.sequenceNo <= 4) {
            GameData.request.payload += "&p=" + GameLoop.keyText;
            GameData.request.payload += "&t=1";
        }
    }

    final void clearTableEntry(int index) {
        // Slot 50 of each link row is the count. Entries 0 to count-1 are positions in the table
        // at offset 2929 that carry bit "index".
        for (int i = 0; i < GameData.world.links[index][50]; i++) {
            // Java masks the shift distance to 5 bits, so an index of 32 or more would clear bit
            // index % 32.
            GameData.world.table[GameData.world.links[index][i] + 2929] &= ~(1 << index);
        }

        // slot 50 holds the number of linked entries
        GameData.world.links[index][50] = 0;
        // The count and the per-row count drop to zero together. This row must be rebuilt before
        // its links are used again.
        clearCount = 0;
    }

    final boolean isConditionMet() {
        // Type 0 always passes. Type 1 passes only while no last time is recorded, and type 2 only
        // after one is. Any other type fails.
        return connectionType == 0
                || connectionType == 1 && GameData.request.lastTime == 0L
                || connectionType == 2 && GameData.request.lastTime != 0L;
    }

    final int readInt(int byteCount) {
        int result = 0;

        // big-endian
        for (int i = 0; i < byteCount; i++) {
            // For example, bytes 0x01 0x02 with byteCount 2 give 0x0102, which is 258. A byteCount
            // of 4 with a top byte of 0x80 or more yields a negative int.
            result += (code[readPosition + i] & 0xff) << (byteCount - 1 - i) * 8;
        }

        // The read position advances past the bytes just read, so consecutive calls consume the
        // code array in order.
        readPosition += byteCount;
        return result;
    }

    final void start() {
        // Masking the sign bit keeps the key stream value non-negative.
        keyStream = GameData.engine.nextRandom(-1) & 0x7fffffff;
        // The first packet is built with kind -1, before the state moves to 1.
        buildPacket(-1);
        nextState = 1;
    }

    final void buildStatusLine() {
        String line = "";

        // Rows 22 to 27 are joined with "&&". Each row's text is appended to everything built so
        // far.
        for (int row = 22; row <= 27; row++) {
            if (row > 22) {
                line = line + "&";
                line = line + "&";
            }

            // The row label comes from a byte lookup, masked so that indices run 0 to 255.
            String head = line + ScrollableText.texts[0][(GameData.world.data[GameData.world.offsets[96] + row] & 0xff) + 0];
            head = head + ":";
            head = head + "&";
            String value;
            StringBuilder builder;
            switch (row) {
                case 22:
                    // built fresh so that the identity check below does not mistake it for the empty literal
                    builder = new StringBuilder().append("");
                    value = builder.append(GameData.itemNames[0][slotBl]).toString();
                    break;
                case 26:
                    value = (int) GameData.world.data[GameData.world.offsets[91] + offsetBp] + " - " + (int) GameData.world.data[GameData.world.offsets[92] + offsetBp];
                    break;
                case 27:
                    builder = new StringBuilder().append("");
                    // Values below 127 are shown as a number followed by hint 0. Anything else
                    // shows hint 1 alone.
                    if (GameData.world.data[GameData.world.offsets[93] + offsetBq] < 127) {
                        value = builder.append((int) GameData.world.data[GameData.world.offsets[93] + offsetBq] + " " + ScrollableText.getHint(0)).toString();
                        break;
                    }
                    value = builder.append(ScrollableText.getHint(1)).toString();
                    break;
                default:
                    value = "";
                    break;
            }

            if (value != "") {
                line = head + value;
            } else {
                // Rows 23, 24 and 25 take their text from a table. Row 25 uses offsetBo because it
                // is the remaining case.
                int offset = row == 23 ? offsetBm : row == 24 ? offsetBn : offsetBo;
                line = head + ScrollableText.texts[0][(GameData.world.data[offset + (GameData.world.offsets[94] + GameData.world.data[GameData.world.offsets[95] + row])] & 0xff) + 0];
            }
        }

        ScrollableText.setLastEntry(line, 1);
    }

    final void processRequest() {
        options = null;
        // Work runs only while a retry is pending. The flag is cleared afterwards, even when the
        // commands throw, so it never runs twice for one flag.
        if (GameData.request.retryPending) {
            try {
                if (byteK > 0) {
                    // A positive counter is reset to 2 if code is present and to 0 if it is not.
                    // Counters that are zero or negative are left as they are.
                    byteK = (byte) (codeLength > 0 ? 2 : 0);
                }

                if (byteL > 0) {
                    byteL = (byte) (codeLength > 0 ? 2 : 0);
                }

                runCommands();
                // Request 30 advances phase 1 to phase 2 and clears the selection and wait ticks.
                if (GameData.request.currentId == 30 && GameData.world.phase == 1) {
                    GameData.world.phase = 2;
                    GameData.selectedUnit = -1;
                    GameData.waitTicks = 0;
                }

                if (GameData.request.currentId == 55) {
                    GameData.world.setMessage((String) null);
                }
            } catch (Exception e) {
                // Any failure drops the loaded code and sets error state 7.
                codeLength = 0;
                GameData.errorState = 7;
                // For action 14 in client mode, action 63 is triggered unless the current request
                // is 0, 30, 31, 39 or 60.
                if (currentAction == 14 && !GameData.world.hostMode && GameData.request.currentId != 60 && GameData.request.currentId != 0 && GameData.request.currentId != 39 && GameData.request.currentId != 31 && GameData.request.currentId != 30) {
                    handleAction(63, true);
                }
            }

            GameData.request.retryPending = false;
        }
    }
}
