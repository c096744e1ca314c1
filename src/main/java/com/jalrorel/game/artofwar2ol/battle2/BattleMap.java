/*
 * Holds the client's session, menu and battle state, and moves it between server replies, screens
 * and outgoing requests. runCommands walks a reply in code one length-prefixed opcode at a time.
 * Its readers fill GameData tables and then call handleAction, which rewrites the target action,
 * updates menu flags and back targets, and through updateTokenType and start has buildPacket write
 * the next request. buildPacket writes tag and value bytes through writeBits, which masks them and
 * base64-encodes them into GameData.packetBuffer. Pointer handlers turn touches into map cells and
 * button codes through selectFrame, while saveProfile and loadProfile keep settings in a scrambled
 * record store entry.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.CommandListener;
import com.jalrorel.game.artofwar2ol.Sprite;
import java.util.Hashtable;
import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.Display;
import com.jalrorel.game.artofwar2ol.EditableField;
import com.jalrorel.game.artofwar2ol.ViewContainer;
import com.jalrorel.game.artofwar2ol.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BattleMap implements CommandListener
{
    protected static int sharedCounter;
    /**
     * Written only by setKey. getKeyString reads it back as a String, while setKey's own check
     * casts it to TextRenderer; a failed cast in that check is what lets a new value in.
     */
    protected static Object storedKey = null;
    String title;
    int originX;
    int originY;
    int waitCounter;
    int pendingAction;
    int targetX;
    int targetY;
    short selectedUnit;
    int selectedBuilding;
    int hoverX;
    int hoverY;
    int scrollOffset;
    int scrollLimit;
    int receivedOption;
    int turnNumber;
    int turnLimit;
    String statusText;
    boolean visible;
    int menuIndex;
    int menuCount;
    int menuTop;
    int listCount;
    int listTop;
    int pageIndex;
    int pageCount;
    int frameCounter;
    int tickCounter;
    int animationStep;
    int blinkTimer;
    int dialogWidth;
    int dialogHeight;
    int dialogX;
    int dialogY;
    boolean paused;
    short mapHeight;
    boolean loaded;
    boolean waiting;
    long lastUpdate;
    boolean confirmed;
    byte direction;
    boolean expanded;
    int playerIndex;
    int opponentIndex;
    int retryCount;
    byte unitType;
    byte unitOwner;
    byte unitState;
    byte unitFlags;
    byte unitLevel;
    byte inputStep;
    byte inputPhase;
    int panelWidth;
    int panelHeight;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int iconX;
    int iconY;
    int iconSize;
    int iconSpacing;
    int barX;
    int barY;
    int barWidth;
    byte menuRow;
    byte menuColumn;
    byte menuPage;
    int barHeight;
    byte dialogType;
    byte dialogResult;
    int resourceAmount;
    int resourceLimit;
    int incomeAmount;
    int costAmount;
    int scoreValue;
    int bonusValue;
    int rankValue;
    int ratingValue;
    int winCount;
    int lossCount;
    int drawCount;
    boolean locked;
    byte tabCount;
    byte tabOffset;
    byte tabStyle;
    int roomIndex;
    boolean finished;
    int roomCount;
    boolean started;
    boolean selected;
    int lobbyPage;
    boolean blinking;
    boolean highlighted;
    int lobbyCount;
    boolean repeated;
    int chatIndex;
    int chatCount;
    int chatTop;
    int inputLength;
    int inputLimit;
    int inputCursor;
    int hintIndex;
    int hintTimer;
    int tutorialStep;
    int tutorialState;
    int secondaryCue;
    int collisionUnit;
    int collisionX;
    boolean moving;
    int shakeFrames;
    int primaryCue;
    int collisionY;
    int selectionY;
    int selectionWidth;
    int selectionHeight;
    int selectionState;
    boolean zoomed;
    int moveFromX;
    int moveFromY;
    int moveToX;
    int moveToY;
    int moveStep;
    long lastInputTime;
    byte cursorFrame;
    byte cursorDelay;
    short regionLeft;
    short regionTop;
    short regionRight;
    short regionBottom;
    byte markerType;
    byte markerFrame;
    byte markerColor;
    byte markerOwner;
    int saveLength;
    int readPosition;
    int writePosition;
    int requestId;
    int responseId;
    int errorCode;
    int statusCode;
    int sequenceNumber;
    byte buildingType;
    int timeoutCounter;
    int delayCounter;
    int pollCounter;
    int idleCounter;
    byte animFrame;
    byte animDelay;
    int packetLength;
    String lastMessage;
    int packetType;
    byte sideIndex;
    int mapX;
    int mapY;
    int viewWidth;
    int viewHeight;
    int viewLeft;
    int viewTop;
    int zoomLevel;
    int zoomTarget;
    boolean accepted;
    short messageId;
    byte terrainType;
    int heroIndex;
    boolean cancelled;
    int heroX;
    int heroY;
    int heroLevel;
    int heroExperience;
    protected Sprite map;
    Sprite overlay;
    int overlayFrame;
    Sprite background;
    int backgroundX;
    int backgroundY;
    boolean scrolling;
    int requestDelay;
    byte requestType;
    long startTime;
    long endTime;
    boolean requested;
    int gameId;
    String caption;
    boolean initialized;
    int noticeType;
    int noticeValue;
    int roundNumber;
    String subtitle;
    int timeLeft;
    boolean updated;
    long turnStart;
    long turnEnd;
    int stateTimer;
    boolean ready;
    /**
     * Filled by loadTexts from entries 1 to 3 of an offer array; getLabels hands out this array
     * only while computeChecksum is nonzero.
     */
    protected final String[] labels = new String[]{null, null, null};
    protected String[] options = null;
    /**
     * Holds the last result of filterChars, which also returns it.
     */
    protected String filtered = null;
    byte[][][] pairTable;
    short[] textIds;
    protected int textOffset;
    protected String pendingText;
    protected int textLength;
    protected int textCursor;
    protected String inputText;
    protected boolean editing;
    protected int lastTapIndex;
    protected byte inputMode;
    protected boolean holding;
    protected boolean allowInput;
    protected boolean inputLocked;
    protected boolean chatOpen;
    protected boolean autoScroll;

    public BattleMap()
    {
        pairTable = new byte[2][2][2];
        textIds = new short[]{19, 20, 21, 0, 0, 124, 166, 0, 0, 0, 109};
        textOffset = 0;
        pendingText = null;
        textLength = 0;
        textCursor = 0;
        inputText = null;
        editing = false;
        lastTapIndex = -1000;
        inputMode = 0;
        holding = false;
        allowInput = true;
        inputLocked = false;
        chatOpen = false;
        autoScroll = true;
        active2 = false;
        confirmed = false;
    }

    /**
     * The sum starts from a fixed constant. Each side's six bonus levels are weighted by kind + 1, so
     * moving a level between kinds still changes the result.
     */
    static int checksum()
    {
        // With every term zero the result is 184667. Example: numberTable[0][4] = 10 and
        // numberTable[1][4] = 5 add (10 + 5) << 1 = 30, and one bonus level of kind 2 on either
        // side adds 3 more.
        int sum = 184667;
        // The doubling matches runScript, which changes baseCount by a cost shifted left by one
        // whenever it changes numberTable[side][4] by that cost. baseCount can therefore be
        // compared with this sum, which beginRest, runScript and saveCamera do.
        sum += (GameData.gameLoop.numberTable[0][4] + GameData.gameLoop.numberTable[1][4]) << 1;
        sum += (GameData.scoreA[0] + GameData.scoreA[1] + GameData.scoreB[0] + GameData.scoreB[1]) << 1;

        for (int side = 0; side < 2; ++side)
        {
            for (int kind = 0; kind < 6; ++kind)
            {
                sum += GameData.playerBonuses[side][kind] * (kind + 1);
            }
        }

        return sum;
    }

    /**
     * Only forwards TextRenderer.isReady; loadProfile calls this when connectionType is nonzero
     * and ignores the answer.
     */
    static boolean isReady()
    {
        return TextRenderer.isReady();
    }

    /**
     * Each call also adds a fixed map byte to GameData.gameLoop.tickStep before reading the
     * video.encodings system property, and a missing property gives an empty string. handleAction
     * and loadProfile reload tickStep from mapData[33], which undoes the addition.
     */
    static String getVideoEncodings()
    {
        GameData.gameLoop.tickStep += GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[0] + 36];
        String property = System.getProperty("video.encodings");
        return property == null ? "" : property;
    }

    /**
     * Must run after ScrollableText.fonts[0] is loaded. Sets the list row height: line height 14 gives 16, then 30; line
     * height 10 stays 10, then 18.
     */
    protected static void allocateBuffers()
    {
        rowHeight = (byte)(ScrollableText.fonts[0].lineHeight + (ScrollableText.fonts[0].lineHeight > 12 ? 2 : 0));
        rowHeight = (byte)(rowHeight * 2 - 2);
        GameData.rowHeight = rowHeight;
        // memoryProfile 0, 1 and any other value give 100, 50 and 25 list entries, and the message
        // text pool gets 10000, 5000 or 2500 bytes, which is 100 bytes per entry in each case.
        GameData.listCapacity = GameData.memoryProfile == 0 ? 100 : (GameData.memoryProfile == 1 ? 50 : 25);
        // textBuffer and messageChars start out as the same array, so a write through either name
        // shows in both until handleAction points textBuffer at GameData.defaultChatBuffer on
        // entering action 16.
        GameData.textBuffer = GameData.messageChars = new byte[GameData.memoryProfile == 0 ? 10000 : (GameData.memoryProfile == 1 ? 5000 : 2500)];
        // Every offsets array has one slot more than its entry count: entry i spans offsets[i] to
        // offsets[i + 1]. The readers build an entry by copying offsets[i] into offsets[i + 1] and
        // then advancing that slot once per stored byte.
        GameData.messageOffsets = new short[GameData.listCapacity + 1];
        GameData.pairText = new byte[2][GameData.listCapacity * 25];
        GameData.pairOffsets = new short[2][GameData.listCapacity + 1];
        GameData.pairValues = new int[2][GameData.listCapacity];
        GameData.messageTypes = new byte[GameData.listCapacity];
        GameData.messageFlags = new byte[2][GameData.listCapacity];
        GameData.entryOwners = new byte[GameData.listCapacity];
        // Player-side tables get 100, 50 or 10 entries for profiles 0, 1 and any other.
        GameData.playerCapacity = GameData.memoryProfile == 0 ? 100 : (GameData.memoryProfile == 1 ? 50 : 10);
        // Profile 0 gets 100 * 25 + 500 = 3000 bytes, and every other profile gets 80 * 25 + 500 =
        // 2500, even though profile 2 has only 10 entries.
        GameData.playerBuffer = new byte[(GameData.memoryProfile == 0 ? GameData.playerCapacity : 80) * 25 + 500];
        // In profile 2 the offsets and ids arrays are sized 21 and 40 rather than from the
        // 10-entry capacity; profiles 0 and 1 use capacity + 1 for the offsets and capacity for
        // the ids.
        GameData.playerOffsets = new short[GameData.memoryProfile < 2 ? GameData.playerCapacity + 1 : 21];
        GameData.playerIds = new int[GameData.memoryProfile < 2 ? GameData.playerCapacity : 40];
        GameData.playerTypes = new byte[GameData.playerCapacity];
        GameData.playerFlags = new byte[GameData.playerCapacity];
        GameData.playerScores = new int[GameData.playerCapacity];
        GameData.playerWins = new int[GameData.playerCapacity];
        GameData.listLevels = new int[GameData.playerCapacity];
        GameData.playerAttributes = new byte[6][GameData.playerCapacity];
        GameData.playerStats = new int[3][GameData.playerCapacity];
        GameData.playerRanks = new int[GameData.playerCapacity];
        GameData.playerNames = new byte[GameData.playerCapacity * 30];
        // playerNameOffsets follows the same rule, with 41 slots in profile 2.
        GameData.playerNameOffsets = new short[GameData.memoryProfile < 2 ? GameData.playerCapacity + 1 : 41];
        GameData.clanNames = new byte[GameData.playerCapacity * 25];
        GameData.clanNameOffsets = new short[GameData.playerCapacity + 1];
        GameData.clanTypes = new byte[GameData.playerCapacity];
        GameData.clanFlags = new byte[GameData.playerCapacity];
        GameData.roomNames = new byte[GameData.playerCapacity * 25];
        GameData.roomNameOffsets = new short[GameData.playerCapacity + 1];
        GameData.roomIds = new short[GameData.playerCapacity];
        GameData.roomSizes = new short[GameData.playerCapacity];
        GameData.roomLimits = new short[GameData.playerCapacity];
        GameData.roomValues = new int[GameData.playerCapacity];
        // Three medal counts per entry; showEntryDetails and showTileInfo draw them as glyph 144,
        // 145 or 146 followed by the count.
        GameData.playerMedals = new short[3][GameData.playerCapacity];
        GameData.chatText = new byte[GameData.playerCapacity * 25];
        GameData.chatOffsets = new short[GameData.playerCapacity + 1];
        GameData.chatTimes = new int[GameData.playerCapacity];
        // Each game record has seven attribute bytes, four 32-bit values, four texts and four
        // 16-bit ids, all filled by readRecord.
        GameData.gameAttributes = new byte[7][GameData.playerCapacity];
        GameData.gameValues = new int[4][GameData.playerCapacity];
        GameData.gameTexts = new byte[4][GameData.playerCapacity * 25];
        GameData.gameTextOffsets = new short[4][GameData.playerCapacity + 1];
        GameData.gameIds = new short[4][GameData.playerCapacity];
        GameData.progress = new short[GameData.playerCapacity];
        GameData.newsText = new byte[GameData.playerCapacity * 25];
        GameData.newsOffsets = new short[GameData.playerCapacity + 1];
        GameData.newsTypes = new byte[GameData.playerCapacity];
        GameData.newsFlags = new byte[GameData.playerCapacity];
        GameData.recordFlags = new int[GameData.playerCapacity];
        GameData.textBytes = new byte[GameData.playerCapacity * 25];
        GameData.textStarts = new int[GameData.playerCapacity + 1];
        GameData.flagBytes = new int[GameData.playerCapacity];
        GameData.flagByte = new int[GameData.playerCapacity];
        // The player records (readRecord2: lists and profiles), the group records (loadRecordList,
        // loadSingleRecord) and the name list (loadSimpleList), in the arrays their screens read.
        GameData.unitDirs = new byte[GameData.playerCapacity];
        GameData.spriteOffsets = new byte[GameData.playerCapacity];
        GameData.valuesB = new int[GameData.playerCapacity];
        GameData.valuesC = new int[GameData.playerCapacity];
        GameData.tileStats = new int[6][GameData.playerCapacity];
        GameData.noteFlags = new int[GameData.playerCapacity];
        GameData.noteBytes = new byte[GameData.playerCapacity * 25];
        GameData.noteOffsets = new int[GameData.playerCapacity + 1];
        GameData.titleChars = new byte[GameData.playerCapacity * 25];
        GameData.titleOffsets = new int[GameData.playerCapacity + 1];
        GameData.statusChars = new byte[GameData.playerCapacity * 25];
        GameData.statusOffsets = new int[GameData.playerCapacity + 1];
        GameData.playerAvatars = new short[GameData.playerCapacity];
        GameData.playerPlayTime = new int[GameData.playerCapacity];
        GameData.playerResists = new short[3][GameData.playerCapacity];
        GameData.infoChars = new byte[GameData.playerCapacity * 25];
        GameData.infoOffsets = new int[GameData.playerCapacity + 1];
        GameData.extraKinds = new int[GameData.playerCapacity];
        GameData.extraChars = new byte[GameData.playerCapacity * 25];
        GameData.extraOffsets = new int[GameData.playerCapacity + 1];
        GameData.statCounts = new int[1][GameData.playerCapacity];
        GameData.bonusLevels = new short[3][GameData.playerCapacity];
        GameData.slotLimits = new int[GameData.playerCapacity];
        // Fixed 1000-byte buffers for the one record loadSingleRecord reads; showEntryDetails
        // prints them using nameLength and infoLength.
        GameData.infoBytes = new byte[1000];
        GameData.nameBytes = new byte[1000];
        GameData.nameData = new byte[GameData.playerCapacity * 25];
        GameData.nameOffsets = new int[GameData.playerCapacity + 1];
    }

    // Compares the platform name against the cached list and stores a signed build key
    static int checkSystemProperty(AppBase app, Hashtable properties, String key, int seed)
    {
        // The engine seed is the default answer, and it is returned unchanged if anything in the
        // try block throws.
        int buildKey = BattleEngine.getSeed();

        try
        {
            // The platform property is used, or the application's profile property when the
            // platform one is missing.
            String platform = System.getProperty(new String(BattleEngine.MICROEDITION_PLATFORM_KEY));
            String midpVersion = app.getProperty(new String(BattleEngine.MIDLET_PROFILE_KEY));

            if (platform == null)
            {
                platform = midpVersion;
            }

            String cached = (String)GameConfig.cache.get(key);

            // With no cached entry for key, the seed is negated, stored in properties under the
            // platform key name, and returned at the end.
            if (cached == null)  //not found
            {
                //write "negative value"
                buildKey = -buildKey;
                properties.put(new String(BattleEngine.MICROEDITION_PLATFORM_KEY), "" + buildKey);
            }
            else if (cached == null)
            {
                String[] parts = GameConfig.split(new String(GameConfig.decodeHex(cached, seed, false)), '@');
                boolean matched = false;

                for (int index = 0; index < parts.length - 1; ++index)
                {
                    if (platform.startsWith(parts[index]))
                    {
                        matched = true;
                        break;
                    }
                }

                if (matched == false)
                {
                    for (int index = 0; index < parts.length; ++index)
                    {
                        if (parts[index].equals(platform))
                        {
                            matched = true;
                            break;
                        }
                    }
                }

                if (matched)
                {
                    buildKey = matched ? -buildKey : buildKey;
                    properties.put(new String(BattleEngine.MICROEDITION_PLATFORM_KEY), "" + buildKey);
                }

                if (platform.equals(app.getProperty(new String(BattleEngine.MIDLET_VERSION_KEY))))
                {
                    return BattleEngine.getSeed();
                }

                properties.put(midpVersion, "" + buildKey);
                return buildKey;
            }
        }
        catch (Exception ex)
        {
        }

        return buildKey;
    }

    /**
     * Keeps only the characters allowed by type: 0 tests isNameChar, 1 tests isPasswordChar and 2
     * tests isLatin1, while any other type keeps nothing. Null input counts as empty. Example:
     * type 0 on "ab c#" gives "abc".
     */
    private final String filterChars(String text, byte type)
    {
        String source;
        if (text == null)
        {
            source = "";
        }
        else
        {
            source = text;
        }

        filtered = "";
        for (int index = 0; index < source.length(); index++)
        {
            if (type == 0 && isNameChar(source.charAt(index)) || type == 1 && isPasswordChar(source.charAt(index)) || type == 2 && isLatin1(source.charAt(index)))
            {
                filtered = filtered + source.charAt(index);
            }
        }
        return filtered;
    }

    /**
     * storedKey changes only when the try block throws. A key that is not a String leaves text
     * null, and a storedKey that is null or not a TextRenderer fails the cast, so in those cases
     * storedKey becomes text. When both casts succeed, the comparison result is dropped and
     * storedKey keeps its value; loadTexts passes a String label here.
     */
    public static void setKey(Object key)
    {
        String text = null;
        try
        {
            text = (String)key;
            text.equals("" + ((com.jalrorel.game.artofwar2ol.TextRenderer)storedKey).getId());
        }
        catch (Exception ex)
        {
            storedKey = text;
        }
    }

    // Encodes up to three bytes in place as base64 characters
    static void encodeBase64Group(byte[] data, int offset, int length)
    {
        // The bytes are packed high first into a 24-bit value, and length + 1 six-bit indexes are
        // taken from its top. Example: bytes 0x4D 0x61 0x6E give 0x4D616E and indexes 19, 22, 5,
        // 46, while a single byte 0x4D gives 19 and 16. No padding is written. Because the output
        // takes one position more than the input, the byte after the group is overwritten, and
        // callers step packetLength past it.
        int bits = 0;
        for (int index = 0; index < length; index++)
        {
            bits += (data[offset + index] & 0xff) << 16 - index * 8;
        }
        for (int index = 0; index <= length; index++)
        {
            data[offset + index] = GameData.base64Alphabet[bits >> 18 - index * 6 & 0x3f];
        }
    }

    /**
     * Allows ASCII digits and letters plus '.' and '_'; isPasswordChar also allows '@' and '#'.
     */
    private final boolean isNameChar(char c)
    {
        return isDigit(c) || isUpper(c) || isLower(c) || c == '.' || c == '_';
    }

    /**
     * A login must be 4 to 25 characters and a password 4 to 50. The text is valid only if
     * filtering removes nothing. A login also must not start or end with ScrollableText.separator.
     * Any exception counts as invalid.
     */
    private boolean isValidCredential(byte[] data, int offset, int length, boolean isLogin)
    {
        try
        {
            int maxLength = isLogin ? 25 : 50;
            int filter = isLogin ? 0 : 1;
            String text = ScrollableText.bytesToString(data, offset, length);
            if (text != null && text.length() >= 4 && text.length() <= maxLength)
            {
                // Example: the login "ab.cd" passes, while "ab cd" fails because filtering drops
                // the space and the two strings then differ.
                return isLogin && (text.startsWith(ScrollableText.separator) || text.endsWith(ScrollableText.separator)) ? false : text.equals(filterChars(text, (byte)filter));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    // XORs the data with a random key and appends the key
    static byte[] scramble(byte[] data)
    {
        // The output is four bytes longer than the input, to carry the key.
        byte[] result = new byte[data.length + 4];
        // Masking clears the sign bit, so the last key byte appended is always below 0x80.
        int key = GameData.engine.nextRandom(-1) & 0x7fffffff;
        for (int index = 0; index < data.length; index++)
        {
            // Byte i is XORed with key byte i & 3, lowest byte first. Example with key 0x01020304:
            // bytes 0, 1, 2 and 3 are XORed with 0x04, 0x03, 0x02 and 0x01, and byte 4 starts
            // again at 0x04.
            result[index] = (byte)(data[index] ^ key >> ((index & 3) << 3));
        }
        for (int index = 0; index < 4; index++)
        {
            // The key trails the data in the same order, 04 03 02 01 for that example, which is
            // where unscramble reads it back.
            result[data.length + index] = (byte)(key >> ((index & 3) << 3));
        }
        return result;
    }

    /**
     * Builds one purchase entry for each unused slot out of three: the label is text 247 + used +
     * index, the id is the GameConfig prefix plus a number from 1, and the value is given as text.
     * Example: used 1 gives two entries, labels 248 and 249, with suffixes 1 and 2. With used 3 or
     * more it returns null, which showChoiceDialog reports as an error.
     */
    private static final String[][] buildSlotEntries(int value, int used)
    {
        String[][] entries = (String[][])null;
        int free = 3 - used;
        if (free > 0)
        {
            String prefix = GameConfig.readUtfBytes(GameConfig.emptyData, true);
            entries = new String[free][];
            for (int index = 0; index < entries.length; index++)
            {
                entries[index] = new String[]{ScrollableText.texts[0][used + 246 + index + 1], prefix + (index + 1), "" + value};
            }
        }
        return entries;
    }

    // MD5 digest of the text (low byte of each char) as 32 lowercase hex digits; login request 2
    // sends it in place of the raw password.
    static String hashText(String text)
    {
        try
        {
            // Each char is cut to its low byte, so a character above 255 hashes the same as its
            // low byte alone.
            byte[] data = new byte[text.length()];
            for (int index = 0; index < data.length; index++)
            {
                data[index] = (byte)text.charAt(index);
            }
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(data);
            String hex = "";
            for (int index = 0; index < digest.length; index++)
            {
                // OR-ing with 0x100 forces three hex digits and substring(1) keeps the last two,
                // so 0x0A becomes "0a" rather than "a".
                hex = hex + Integer.toHexString((digest[index] & 0xff) | 0x100).substring(1);
            }
            return hex;
        }
        catch (Exception ex)
        {
            // Any failure, such as a missing MD5 algorithm or null text, yields an empty string.
            return "";
        }
    }

    /**
     * Looks storedKey up through GameConfig.getString and then looks that result up again. The
     * cast throws ClassCastException if storedKey holds something other than a String.
     */
    public static final String getKeyString()
    {
        return GameConfig.getString(GameConfig.getString((String)storedKey));
    }

    private final boolean isPasswordChar(char c)
    {
        return isDigit(c) || isUpper(c) || isLower(c) || c == '.' || c == '_' || c == '@' || c == '#';
    }

    // Reverses scramble: reads the trailing key and XORs the payload with it
    static byte[] unscramble(byte[] data)
    {
        // Input shorter than four bytes makes the array size negative, and null input throws; both
        // cases end in a null result, which loadProfile's inner try then absorbs.
        byte[] result;
        try
        {
            result = new byte[data.length - 4];
            int key = 0;
            for (int index = 0; index < 4; index++)
            {
                // The key is rebuilt from the four trailing bytes, lowest first, matching the
                // order scramble wrote them in.
                key |= (data[result.length + index] & 0xff) << ((index & 3) << 3);
            }
            for (int index = 0; index < result.length; index++)
            {
                result[index] = (byte)(data[index] ^ key >> ((index & 3) << 3));
            }
        }
        catch (Exception ex)
        {
            result = null;
        }
        return result;
    }

    /**
     * True when the char fits in eight bits, 0 to 255.
     */
    private static boolean isLatin1(char c)
    {
        return c == (c & 0xff);
    }

    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    /**
     * Renders the chosen list entry as '&'-separated lines: the name, medal glyphs with counts,
     * then labels 269 to 275 with nameBytes, playerStats[2], the score, playerStats[1] and
     * playerStats[0] minus playerStats[1], and finally infoBytes. nameBytes and infoBytes hold the
     * one record loadSingleRecord read last, not data for this index.
     */
    static void showEntryDetails(int index)
    {
        String text = "" + ScrollableText.bytesToString(GameData.playerNames, GameData.playerNameOffsets[index], GameData.playerNameOffsets[index + 1] - GameData.playerNameOffsets[index]);
        // The medal part appears only when at least one of the three counts is positive. Example:
        // counts 2, 0, 5 append "&&", glyph 144 with "2", then "&", glyph 146 with "5".
        if (GameData.playerMedals[0][index] > 0 || GameData.playerMedals[1][index] > 0 || GameData.playerMedals[2][index] > 0)
        {
            text = text + "&" + "&";
            boolean first = true;
            for (int kind = 0; kind < 3; kind++)
            {
                if (GameData.playerMedals[kind][index] > 0)
                {
                    // medal glyphs start at character 144
                    text = (first ? text : text + "&") + (char)(kind + 144) + (int)GameData.playerMedals[kind][index];
                    first = false;
                }
            }
        }
        text = text + "&" + "&" + ScrollableText.texts[0][269] + " " + ScrollableText.bytesToString(GameData.nameBytes, 0, GameData.nameLength)
                + "&" + "&" + ScrollableText.texts[0][270] + " " + GameData.playerStats[2][index]
                + "&" + ScrollableText.texts[0][271] + " " + GameData.playerScores[index]
                + "&" + ScrollableText.texts[0][272] + " " + GameData.playerStats[1][index]
                + "&" + ScrollableText.texts[0][273] + " " + (GameData.playerStats[0][index] - GameData.playerStats[1][index])
                + "&" + "&" + ScrollableText.texts[0][275] + " ";
        ScrollableText.setLastEntry(text + ScrollableText.bytesToString(GameData.infoBytes, 0, GameData.infoLength), 1);
    }

    private static boolean isUpper(char c)
    {
        return c >= 'A' && c <= 'Z';
    }

    private static boolean isLower(char c)
    {
        return c >= 'a' && c <= 'z';
    }

    /**
     * The battle view shows notice state (panel 150) until the frame's end plus 5000 ms.
     */
    static void scheduleState(int state)
    {
        // The callers are readTurnData, which passes 2 early in a game at difficulty level 1, and
        // enterState, which passes 127 for reply state 7.
        GameData.noticeValue = state;
        GameData.dragChanged = true;
        GameData.noticeEndTime = GameData.gameLoop.frameEnd + 5000L;
    }

    /**
     * Shifts the 19-column grid of GameLoop.pageRows + 2 rows by (dx, dy). The loops run in the
     * direction of the shift, so each source cell is read before it is overwritten. Cells whose
     * source lies outside the grid become -1.
     */
    static void scrollGrid(int dx, int dy)
    {
        int column;
        if (dx >= 0)
        {
            column = 0;
        }
        else
        {
            column = 18;
        }
        // Example with dx = 1: column 0 takes column 1, column 17 takes column 18, and column 18,
        // whose source would be 19, becomes -1. With dx = -1 the walk starts at column 18, so
        // column 18 takes 17 before 17 is overwritten.
        for (; dx >= 0 && column < 19 || dx < 0 && column >= 0; column += dx >= 0 ? 1 : -1)
        {
            int row;
            if (dy >= 0)
            {
                row = 0;
            }
            else
            {
                row = GameLoop.pageRows + 2 - 1;
            }
            for (; dy >= 0 && row < GameLoop.pageRows + 2 || dy < 0 && row >= 0; row += dy >= 0 ? 1 : -1)
            {
                if (column + dx >= 0 && row + dy >= 0 && column + dx < 19 && row + dy < GameLoop.pageRows + 2)
                {
                    GameData.gameLoop.dataRows[row][column] = GameData.gameLoop.dataRows[row + dy][column + dx];
                }
                else
                {
                    GameData.gameLoop.dataRows[row][column] = -1;
                }
            }
        }
        // objects that leave the visible area are dropped
        for (int index = 0; index < 50; index++)
        {
            // Rows 2 and 3 of tableBytes hold each object's grid column and row; all 50 slots are
            // scanned, and an id of -1 in row 1 marks an empty slot.
            if (GameData.gameLoop.tableBytes[1][index] != -1)
            {
                GameData.gameLoop.tableBytes[2][index] -= dx;
                GameData.gameLoop.tableBytes[3][index] -= dy;
                if (GameData.gameLoop.tableBytes[2][index] < 0 || GameData.gameLoop.tableBytes[3][index] < 0 || GameData.gameLoop.tableBytes[2][index] >= 19 || GameData.gameLoop.tableBytes[3][index] >= GameLoop.pageRows + 2)
                {
                    byte[] ids = GameData.gameLoop.tableBytes[1];
                    GameData.gameLoop.tableBytes[6][index] = -1;
                    ids[index] = -1;
                }
            }
        }
    }

    /**
     * bufferBytes keeps unit fields in rows of 101 bytes (404, 707, 1414 and 2929 are all
     * multiples of 101), indexed by unit number. Bits 0x60 of the 2929 byte select the mode. With
     * neither bit set, bit 0x20 is set. A unit whose 1414 byte is 3 is first transformed by the
     * engine and then set the same way. Any other unit has its mode bits cleared and returns to
     * its base values.
     */
    static void toggleUnitMode(int unit)
    {
        byte[] units = GameData.gameLoop.bufferBytes;
        if ((units[unit + 2929] & 0x60) == 0)
        {
            units[unit + 2929] |= 0x20;
            // 114688 is 0x1C000, bits 14 to 16, so kinds 14, 15 and 16 skip the 0x80 mark on
            // entering the mode and get it only on leaving.
            if ((114688 >> units[unit + 2323] & 1) == 0)
            {
                units[unit + 2828] |= 0x80;
            }
        }
        else if (units[unit + 1414] == 3)
        {
            GameData.engine.transformUnit(unit);
            units[unit + 2929] |= 0x20;
            if ((114688 >> units[unit + 2323] & 1) == 0)
            {
                units[unit + 2828] |= 0x80;
            }
        }
        else
        {
            // On leaving the mode, the 404 value is copied into 707 and 808. If the 4545 flag is
            // set, the pair saved in 3535 and 3636 goes back into 1717 and 1818 before the flag is
            // cleared.
            units[unit + 1414] = 0;
            units[unit + 2929] &= 0x9f;
            byte base = units[unit + 404];
            units[unit + 808] = base;
            units[unit + 707] = base;
            if (units[unit + 4545] > 0)
            {
                units[unit + 1717] = units[unit + 3535];
                units[unit + 1818] = units[unit + 3636];
                units[unit + 4545] = 0;
            }
            if ((114688 >> units[unit + 2323] & 1) != 0)
            {
                units[unit + 2828] |= 0x80;
            }
        }
    }

    /**
     * Choosing a different id clears selectionConfirmed; choosing the same id again keeps it.
     */
    static void selectEntry(int index)
    {
        if (GameData.selectedId != GameData.entryIds[index])
        {
            GameData.selectionConfirmed = false;
            GameData.selectedId = GameData.entryIds[index];
        }
    }

    /**
     * Copies the stored login and password into primaryItems and secondaryItems, one byte per
     * char, but only when both are non-empty. The return value tests the lengths already in
     * GameData, so credentials loaded earlier still count when the stored ones are missing or
     * reading them throws.
     */
    protected static boolean loadCredentials()
    {
        try
        {
            String login = GameConfig.getString(GameConfig.uidKey);
            String password = GameConfig.getString(GameConfig.tokenKey);
            if (login != null && login.length() > 0 && password != null && password.length() > 0)
            {
                for (int index = 0; index < login.length(); index++)
                {
                    GameData.primaryItems[index] = (byte)(login.charAt(index) & 0xff);
                }
                GameData.loginLength = login.length();
                for (int index = 0; index < password.length(); index++)
                {
                    GameData.secondaryItems[index] = (byte)(password.charAt(index) & 0xff);
                }
                GameData.passwordLength = password.length();
            }
        }
        catch (Exception ex)
        {
        }
        return GameData.loginLength > 0 && GameData.passwordLength > 0;
    }

    /**
     * There is one entry per value in GameConfig.cacheSizes, and each label has "[H]" replaced by that
     * value.
     */
    private static final String[][] buildOptionEntries(int value)
    {
        String prefix = GameConfig.readUtfBytes(GameConfig.cachedData, true);
        String[][] entries = new String[GameConfig.cacheSizes.length][];
        for (int index = 0; index < entries.length; index++)
        {
            // Example: cacheSizes {100, 500} give labels from text 14 with "[H]" replaced by 100
            // and by 500, and ids ending in 100 and 500.
            entries[index] = new String[]{GameConfig.replaceAll(ScrollableText.getText(14), "[H]", "" + GameConfig.cacheSizes[index]), prefix + GameConfig.cacheSizes[index], "" + value};
        }
        return entries;
    }

    /**
     * The points added to the five stats are cleared before the 16-bit big-endian count of points
     * to spend is read.
     */
    final void readResultCode()
    {
        for (int index = 0; index < GameData.pointsAdded.length; index++)
        {
            GameData.pointsAdded[index] = 0;
        }
        GameData.pointsLeft = (code[bufferOffset + 0] & 0xff) << 8 | code[bufferOffset + 1] & 0xff;
        // Switching to 55 and clearing dirty2 ends the current runCommands pass after this
        // command, so the automatic return at the end of that pass is skipped.
        handleAction(55, true);
        dirty2 = false;
    }

    /**
     * Layout after bufferOffset: type byte, 4-byte big-endian value, text length byte, that many
     * single-byte characters, then a 2-byte big-endian size and the encoded message.
     */
    final void readNotice()
    {
        noticeType = code[bufferOffset + 0];
        noticeValue = (code[bufferOffset + 1] & 0xff) << 24 | (code[bufferOffset + 2] & 0xff) << 16 | (code[bufferOffset + 3] & 0xff) << 8 | code[bufferOffset + 4] & 0xff;
        GameData.inputText = "";
        int length = code[bufferOffset + 5];
        for (int index = 0; index < length; index++)
        {
            // Each byte becomes one char from 0 to 255.
            GameData.inputText = GameData.inputText + (char)(code[bufferOffset + 6 + index] & 0xff);
        }
        // length now points past the type, the value, the length byte and the text, at the 2-byte
        // size. Example: a 3-character text puts the size at offset 9.
        length += 6;
        int textSize = ((code[bufferOffset + length] & 0xff) << 8) + (code[bufferOffset + length + 1] & 0xff);
        ScrollableText.setLastEntry(ScrollableText.bytesToString(code, length + 2 + bufferOffset, textSize), 1);
        handleAction(31, true);
        dirty2 = false;
    }

    /**
     * Only the first option is kept, and only when the count byte is at least 1; later options are
     * not read.
     */
    final void readSettings()
    {
        int count = code[bufferOffset + 0] & 0xff;
        int position = bufferOffset + 1;
        if (count >= 1)
        {
            receivedOption = code[position];
        }
    }

    /**
     * The turn is taken only if its 16-bit number equals GameData.progress[0], is greater than
     * GameData.lastTurn and its blocks fit. A repeated or stale packet is ignored, so the same
     * turn is never replayed twice.
     */
    final void readTurnData()
    {
        if (((code[bufferOffset + 0] & 0xff) << 8) + (code[bufferOffset + 1] & 0xff) == GameData.progress[0]
                && ((code[bufferOffset + 0] & 0xff) << 8) + (code[bufferOffset + 1] & 0xff) > GameData.lastTurn
                && turnBlocksFit(bufferOffset + 3))
        {
            // lastTurn advances by one for each accepted packet.
            GameData.lastTurn++;
            reset();
            // A back target that is still pending is overwritten with -2 while the turn is
            // applied.
            if (pendingAction >= 0)
            {
                pendingAction = -2;
            }
            // copy both length-prefixed command blocks
            int source = bufferOffset + 3;
            // The copy includes each block's 2 length bytes, so replayTurnData can read every
            // block's length where it lies in scriptCodes.
            int remaining = ((code[source] & 0xff) << 8) + (code[source + 1] & 0xff) + 2;
            int target = 0;
            while (remaining > 0)
            {
                GameData.scriptCodes[target] = code[source];
                remaining--;
                target++;
                source++;
            }
            int secondRemaining = ((code[source] & 0xff) << 8) + (code[source + 1] & 0xff) + 2;
            while (secondRemaining > 0)
            {
                GameData.scriptCodes[target] = code[source];
                secondRemaining--;
                target++;
                source++;
            }
            // saveLength is set before replay, and replayTurnData resets it to 0 when it
            // finishes.
            saveLength = target;
            // replayTurnData resets saveLength to 0 when it finishes, after using the value set
            // just above.
            replayTurnData();
            inputPhase = 0;
            inputStep = 0;
            GameData.gameLoop.runState = 3;
            GameData.completedIndex = -1;
            // At difficulty level 1 with progress below 2, the notice panel is scheduled for state
            // 2.
            if (difficultyLevel == 1 && GameData.progress[0] < 2)
            {
                scheduleState(2);
            }
            waitCounter = 0;
        }
    }

    /**
     * Checks, before anything is copied, that both length-prefixed blocks from start lie inside
     * packet and together fit in GameData.scriptCodes. Each block takes 2 header bytes plus its
     * big-endian length, so lengths 3 and 5 span 5 + 7 = 12 bytes.
     */
    private boolean turnBlocksFit(int start)
    {
        int end = start;
        for (int block = 0; block < 2; block++)
        {
            // end + 1 must lie inside the packet so that both length bytes of the next block can
            // be read.
            if (end < 0 || end + 1 >= code.length)
            {
                return false;
            }
            end += ((code[end] & 0xff) << 8) + (code[end + 1] & 0xff) + 2;
        }
        // Example: start 10 with lengths 3 and 5 ends at 22, so a packet of length 20 refuses the
        // turn.
        return end <= code.length && end - start <= GameData.scriptCodes.length;
    }

    /**
     * Runs the two copied blocks once per pass. Pass 0 applies commands 0 to 2 and stops a block
     * at its first command of 3 or above. Pass 1 skips the data of commands 0 to 2 and applies the
     * rest. A block must therefore list its commands 0 to 2 before the others, or pass 0 never
     * applies them. The third header byte of a block is passed as the side.
     */
    final void replayTurnData()
    {
        for (int player = 0; player < 2; player++)
        {
            GameData.scriptPos = 0;
            for (int block = 0; block < 2; block++)
            {
                int end = GameData.scriptPos + ((GameData.scriptCodes[GameData.scriptPos] & 0xff) << 8) + (GameData.scriptCodes[GameData.scriptPos + 1] & 0xff) + 2;
                byte owner = GameData.scriptCodes[GameData.scriptPos + 2];
                GameData.scriptPos += 3;
                while (GameData.scriptPos < end)
                {
                    // A command that refuses to run ends the whole block for this pass.
                    if (!runScript(owner, player))
                    {
                        GameData.scriptPos = end;
                        break;
                    }
                }
            }
        }
        saveLength = 0;
    }

    /**
     * When true, the message view follows new messages; scrollWindow then jumps to the last one.
     * handleAction recomputes it on entering 16, and handleTouch changes it.
     */
    boolean actionPending;
    int currentRow;
    int localSlot;
    int difficulty;
    int modeFlag;
    String currentText;
    int savedArg2;
    int savedState;
    int progressLevel;
    int savedArg1;
    int mapScrollX;
    int mapScrollY;
    int lastState;
    int lastPhase;
    int prevStateA;
    int prevArgA;
    int prevArgB;
    int dataSlot;
    /**
     * The action on screen. handleAction assigns it last, after every redirect, so code that runs
     * earlier in handleAction still sees the action being left.
     */
    int currentAction;
    boolean stateChanged;
    boolean flagA;
    long seed;
    boolean flagAlpha;
    byte modeCode;
    int connectionType;
    int mode;
    byte phase;
    byte cursorRow2;
    byte cursorMode;
    int actionArg;
    /**
     * The list's first visible row; handleTouch adds the touched row to it to get actionArg.
     */
    int argSecondary;
    /**
     * previousArg and listOffset keep the back target's argument pair, saved when handleAction
     * leaves an action forward and restored when it goes back.
     */
    int previousArg;
    int listOffset;
    int rangeStart;
    int iconIndex;
    byte facing2;
    boolean flagBc;
    boolean flagBf;
    boolean alternateMode;
    int dragState;
    boolean attackQueued;
    int savedCounter;
    int sessionKey;
    /**
     * Counts raw bytes in writeBits' current three-byte group, from 0 to 2 between calls.
     */
    int dragX;
    /**
     * Position from 0 to 14 in the map mask writeBits uses; cipherShift selects which keyStream
     * byte, from 0 to 3.
     */
    int cipherPos;
    int cipherShift;
    /**
     * The 16-bit XOR checksum of the packet; bitPhase, 0 or 1, picks its low or high byte for the
     * next packet byte.
     */
    int checksum;
    int bitPhase;
    int chargeLevel;
    int burnLevel;
    int counterCz;
    int targetIndex;
    String labelS;
    /**
     * Random 31-bit value drawn for each request and sent in clear as the first four packet bytes;
     * later bytes are masked with it.
     */
    int keyStream;
    boolean busy;
    /**
     * Time of the last request from tryStartTurn, tryStartNextTurn or beginGame. It is set to 0 on
     * entering 16, so the next poll there is not held back by the cooldown.
     */
    long lastTime2;
    public boolean enabled = true;
    protected boolean flagE = false;
    long idleSince = 0L;
    protected boolean debugMode = false;
    boolean active = true;
    /**
     * showInputDialog waits while this is true, and onCommand clears it when OK or Cancel arrives.
     */
    private boolean active2;

    /**
     * Rebuilds group 0 from the rectangle between the two corners, which may come in either order.
     * Each cell holding a live local unit (a value from sideFlag * 50 + 1 to (sideFlag + 1) * 50
     * with a positive 1616 byte) is appended, and that unit gets bit 0 in its 2929 flags.
     * tableA[0][50] holds the count. Example: corners (5, 2) and (3, 4) scan columns 3 to 5 and
     * rows 2 to 4.
     */
    final void markTilesInArea(int x1, int y1, int x2, int y2) {
        clearTableEntry(0);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                if (GameData.gameLoop.cellShorts[y][x] > GameData.gameLoop.sideFlag * 50
                        && GameData.gameLoop.cellShorts[y][x] <= (GameData.gameLoop.sideFlag + 1) * 50
                        && GameData.gameLoop.bufferBytes[GameData.gameLoop.cellShorts[y][x] + 1616] > 0) {
                    GameData.gameLoop.tableA[0][GameData.gameLoop.tableA[0][50]] = (byte) GameData.gameLoop.cellShorts[y][x];
                    GameData.gameLoop.bufferBytes[GameData.gameLoop.cellShorts[y][x] + 2929] |= 1;
                    GameData.gameLoop.tableA[0][50]++;
                }
            }
        }
    }

    // Appends the low count bytes of value, most significant first, optionally masked,
    // and encodes every completed group of three bytes in place.
    final void writeBits(int value, int count, boolean encrypt) {
        for (int i = 0; i < count; i++) {
            // Bytes are taken from value most significant first: count 2 with 0x1234 writes 0x12
            // and then 0x34.
            int b = value >> (count - 1 - i) * 8;
            if (encrypt) {
                // The mask combines a 15-byte map slice starting at mapOffsets[161], walked by
                // cipherPos, with the keyStream bytes from the top down, walked by cipherShift.
                // buildPacket resets both positions for each packet.
                b = b ^ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[161] + cipherPos] ^ keyStream >> 24 - cipherShift * 8;
                cipherShift = cipherShift + 1 & 3;
                cipherPos = (cipherPos + 1) % 15;
            }
            int value8 = b & 0xff;
            // Even-position bytes go into the low byte of checksum and odd-position bytes into its
            // high byte, using the masked values. Example: bytes 0x12, 0x34, 0x56 give 0x12 ^
            // 0x3400 ^ 0x56 = 0x3444.
            checksum ^= value8 << bitPhase * 8;
            bitPhase ^= 1;
            GameData.packetBuffer[GameData.packetLength++] = (byte) value8;
            dragX++;
            // After three raw bytes the group is encoded in place into four characters, and
            // packetLength is bumped once more for the fourth.
            if (dragX == 3) {
                encodeBase64Group(GameData.packetBuffer, GameData.packetLength - 3, 3);
                dragX = 0;
                GameData.packetLength++;
            }
        }
    }

    /**
     * Shows a modal text field and blocks the calling thread. It polls every 50 ms until onCommand
     * clears active2, then every 15 ms until the game canvas is current again. Afterwards the
     * dialog objects are dropped. For the credential-type actions with enabled false, menuCode
     * then reports 12 for OK or 13 for Cancel; otherwise it is -1.
     */
    protected final void showInputDialog(String title, String initialText) {
        GameData.menuView = new ViewContainer(title);
        GameData.okCommand = new Command(ScrollableText.getHint(6), 4, 1);
        GameData.cancelCommand = new Command(ScrollableText.getHint(7), 2, 0);
        // The input constraint 65536 is used only when the title equals ScrollableText.getTitle(75); every
        // other title gets constraint 0.
        GameData.inputField = new EditableField(ScrollableText.getHint(5) + ":", initialText, 120, title != null && title.equals(ScrollableText.getTitle(75)) ? 65536 : 0);
        GameData.menuView.addChild(GameData.inputField);
        GameData.menuView.handleCommand(GameData.okCommand);
        GameData.menuView.handleCommand(GameData.cancelCommand);
        GameData.menuView.setListener(this);
        active2 = true;
        GameData.gameLoop.menuCode = -1;
        GameData.gameLoop.midlet.platform.setCurrent(GameData.menuView);
        while (active2) {
            GameConfig.pause(50L);
        }
        GameData.gameLoop.midlet.platform.setCurrent(GameData.gameLoop);
        Thread.yield();
        do {
            GameConfig.pause(15L);
        } while (Display.getCurrent() != GameData.gameLoop);
        GameData.menuView = null;
        GameData.okCommand = null;
        GameData.cancelCommand = null;
        GameData.inputField = null;
        if (!enabled && (currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 57 || currentAction == 58 || currentAction == 116 || currentAction == 121 || currentAction == 122)) {
            GameData.gameLoop.menuCode = confirmed ? (byte) 12 : (byte) 13;
        } else {
            GameData.gameLoop.menuCode = -1;
        }
        GameData.gameLoop.skipInput = true;
        GameData.dialogState = -1;
    }

    /**
     * Opens the message dialog as action 125. The text, title, follow-up code and flags go to
     * GameData, the current stateCode is saved and then set to 0. resetState later restores
     * stateCode and runs dialogCode. A dialog that is already open is closed first through
     * resetState, which also runs that dialog's follow-up.
     */
    public final void enterScreen(String title, String text, int code, boolean flagA, boolean flagB, int type, boolean reset, boolean flagC) {
        if (GameData.gameLoop.stateCode == 0 && currentAction == 125) {
            resetState();
        }
        GameData.dialogText = text;
        GameData.dialogTitle = title;
        GameData.dialogCode = code;
        GameData.dialogFlagA = flagA;
        GameData.dialogFlagB = flagB;
        GameData.dialogType = type;
        GameData.dialogFlagC = flagC;
        GameData.dialogPrevState = GameData.gameLoop.stateCode;
        // Type 3 clears resumeTime, which ends handleAction's redirect to 86, and points marketUrl
        // at extraUrl.
        if (GameData.dialogType == 3) {
            GameData.gameLoop.resumeTime = -1L;
            GameConfig.marketUrl = GameConfig.extraUrl;
        }
        attackQueued = true;
        phase = 4;
        // Type 1 pauses sound; resetState resumes it with ensureSound when the dialog closes.
        if (GameData.dialogType == 1 && SoundPlayer.enabled) {
            GameData.gameLoop.pauseSound();
            Thread.yield();
        }
        GameData.gameLoop.stateCode = 0;
        handleAction(125, true);
        // reset true also runs the clearState hook and clears the game loop's flags.
        if (reset) {
            clearState();
            GameData.gameLoop.clearFlags();
        }
    }

    /**
     * Puts a building of unitType into the first free entry of the side's 50 (indexes slot * 50 +
     * 1 to slot * 50 + 50), where a zero 5454 byte marks a free entry. Returns false when all 50
     * are used. The fields live in 101-byte rows of bufferBytes, and the footprint width and
     * height come from textRows[18] and textRows[19].
     */
    final boolean placeUnit(byte unitType, int x, int y, int slot, int owner, boolean fullHealth) {
        byte[] data = GameData.gameLoop.bufferBytes;
        int idx = (byte) (slot * 50 + 1);
        boolean result;
        while (idx <= (slot + 1) * 50) {
            if (data[idx + 5454] != 0) {
                idx++;
                idx = (byte) idx;
                continue;
            }
            data[idx + 6363] = (byte) x;
            data[idx + 6464] = (byte) y;
            // Stores the centre, the far column and the row just below the footprint. Example: a 3
            // x 2 building at (10, 4) stores centre (11, 5), 6161 = 12 and 6262 = 6.
            data[idx + 5252] = (byte) (GameData.gameLoop.textRows[18][unitType] / 2 + x);
            data[idx + 5353] = (byte) (GameData.gameLoop.textRows[19][unitType] / 2 + y);
            data[idx + 6161] = (byte) (data[idx + 6363] + GameData.gameLoop.textRows[18][unitType] - 1);
            data[idx + 6262] = (byte) (data[idx + 6464] + GameData.gameLoop.textRows[19][unitType]);
            data[idx + 5656] = unitType;
            // fullHealth takes the full value from map table 70; otherwise the entry gets a tenth
            // of it and the 6060 flag 1. Example: 200 gives 20.
            if (fullHealth) {
                data[idx + 5454] = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + unitType];
                data[idx + 6060] = 0;
            } else {
                data[idx + 5454] = (byte) ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[70] + unitType] & 0xff) / 10);
                data[idx + 6060] = 1;
            }
            int idx2 = idx + 7070;
            int idx3 = idx + 5757;
            int idx4 = idx + 5959;
            data[idx + 6565] = 0;
            data[idx4] = 0;
            data[idx3] = 0;
            data[idx2] = 0;
            data[idx + 6868] = -1;
            data[idx + 6767] = -1;
            data[idx + 6666] = (byte) owner;
            data[idx + 5858] = GameData.gameLoop.cursorIndex;
            data[idx + 6969] = -1;
            data[idx + 5555] = 0;
            GameData.gameLoop.cursorIndex++;
            for (int row = y; row < GameData.gameLoop.textRows[19][unitType] + y; row++) {
                for (int col = x; col < GameData.gameLoop.textRows[18][unitType] + x; col++) {
                    // Footprint cells hold minus the index, so building cells read -1 to -100
                    // while unit cells read 1 to 100.
                    GameData.gameLoop.cellShorts[row][col] = (short) (byte) -idx;
                }
            }
            // The side's count in numberTable[slot][1] goes up for any full-health building and
            // for any opponent building; a local building placed under construction is not counted
            // here.
            if (fullHealth || slot != GameData.gameLoop.sideFlag) {
                GameData.gameLoop.numberTable[slot][1]++;
            }
            if (slot == GameData.gameLoop.sideFlag) {
                cursorMode = -1;
            }
            if (unitType == 12) {
                data[idx + 6565] = 24;
            }
            GameData.engine.addSpatial(-idx);
            GameData.engine.updateCapacity(slot);
            // A footprint overlapping the 16-column, viewRows-high view sets phase 4, as the other
            // view-changing steps in this class do.
            if (GameData.gameLoop.textRows[18][unitType] + x > GameData.engine.originX && GameData.gameLoop.textRows[19][unitType] + y > GameData.engine.originY && x < GameData.engine.originX + 16
                    && y < GameData.engine.originY + GameData.engine.viewRows) {
                phase = 4;
            }
            result = true;
            return result;
        }
        result = false;
        return result;
    }

    /**
     * Switches from currentAction to the given target. The target passes through onAction and then
     * through a chain of redirects that run in order, so later ones see the code an earlier one
     * produced. forward true records the current action as the back target unless the bitset at
     * mapOffsets[101] marks it; forward false restores the saved back target. Returns false only
     * when onAction answers -10000.
     */
    final boolean handleAction(int action, boolean forward) {
        int code = onAction(action);
        boolean result;
        // onAction answers -10000 when a purchase dialog has taken over action 34.
        if (code == -10000) {
            result = false;
        } else {
            // Every accepted switch reloads the three tick values from fixed map bytes 32 to 34.
            GameData.gameLoop.tickPhase = GameData.gameLoop.mapData[32];
            GameData.gameLoop.tickStep = GameData.gameLoop.mapData[33];
            GameData.gameLoop.tickMark = GameData.gameLoop.mapData[34];
            // Leaving 29 forward stores its two arguments, and coming back to 29 restores them
            // further down.
            if (currentAction == 29 && forward) {
                this.rangeStart = actionArg;
                savedArg2 = argSecondary;
            }
            // Example: from 18 with actionArg 8, prevArgB is 8 - 5 - 1 = 2; from 111 with
            // actionArg 8 it is 3.
            if ((code == 94 || code == 96) && forward) {
                prevStateA = currentAction;
                prevArgA = actionArg;
                prevArgB = actionArg - 5 - (currentAction != 111 ? 1 : 0);
            }
            // Leaving 94 with prevArgB 3 goes to 14 instead, so updateTokenType requests data for
            // 94, which picks screen 67.
            if (currentAction == 94 && forward) {
                dataSlot = actionArg;
                if (prevArgB == 3) {
                    code = 14;
                }
            }
            // While loading, 118 is replaced by 119.
            if (code == 118 && GameData.gameLoop.loading) {
                code = 119;
            }
            // While a battle's start is scheduled (resumeTime not yet reached), every target except
            // 0, 1, 13, 15, 16, 17, 18 and 21 is replaced by 86.
            if (GameData.gameLoop.resumeTime >= GameData.gameLoop.frameTime && code != 1 && code != 15 && code != 0 && code != 16 && code != 17 && code != 18 && code != 13
                    && code != 21) {
                code = 86;
            }
            if (code == 44 && (flagBc || flagBf)) {
                code = 112;
            }
            if (code == 102 && flagBf) {
                code = 115;
            }
            if (code == 102 && alternateMode) {
                code = 120;
            }
            // Leaving one of these seven actions clears seed and busy, and entering one sets them
            // again further down, so busy is true only while one of them is current, and
            // tryStartTurn stays idle meanwhile.
            if (currentAction == 31 || currentAction == 55 || currentAction == 56 || currentAction == 39 || currentAction == 40 || currentAction == 42 || currentAction == 92) {
                seed = -1L;
                busy = false;
            }
            // Example of the event mapping: argument 5 logs 10, 4 logs 5, 3 logs 6, and 0 to 2 log
            // themselves.
            if (currentAction == 17 && actionArg <= 5 && forward) {
                log(actionArg == 5 ? 10 : actionArg == 4 ? 5 : actionArg == 3 ? 6 : actionArg);
            }
            if (code == 57 && forward) {
                GameData.scrollPos = 0;
                GameData.pressCount = 0;
            }
            // Entering 16 prepares the compose buffer in defaultChatBuffer. rangeStart marks where
            // the editable text begins: onCommand writes from there, and buildPacket's kind 2
            // sends only rangeStart to listOffset.
            if (code == 16 && forward) {
                if (GameData.bitPhase > 2 && GameData.bitPhase != 6 && (GameData.bitPhase != 10 && GameData.bitPhase != 5 || (difficulty & 8) == 0)) {
                    log(0);
                }
                GameData.textBuffer = GameData.defaultChatBuffer;
                lastTime2 = 0L;
                GameData.rangeStart = 0;
                GameData.scrollPos = 0;
                GameData.listCursor = 0;
                GameData.listOffset = 0;
                if (currentAction != 18 && currentAction != 43 && currentAction != 111) {
                    active = true;
                } else if (currentAction == 18 && actionArg == 0 && (GameData.bitPhase < 2 || GameData.bitPhase == 5 || GameData.bitPhase == 6)) {
                    GameData.lockedCount = 0;
                    GameData.rangeStart = 0;
                    GameData.listOffset = GameData.pairOffsets[GameData.routeKind][GameData.attackX + 1] - GameData.pairOffsets[GameData.routeKind][GameData.attackX];
                    for (int i = 0; i < GameData.listOffset; i++) {
                        GameData.textBuffer[i] = GameData.pairText[GameData.routeKind][GameData.pairOffsets[GameData.routeKind][GameData.attackX] + i];
                    }
                    GameData.textBuffer[GameData.listOffset++] = 44;
                    GameData.textBuffer[GameData.listOffset++] = 32;
                    GameData.listCursor = GameData.scrollPos = GameData.listOffset;
                    if (!enabled) {
                        debugMode = true;
                    }
                } else {
                    // Otherwise the name and ": " form a fixed prefix before rangeStart that is
                    // not sent. Example: the name "Ann" gives rangeStart 5, with the cursor after
                    // the space.
                    GameData.lockedCount = currentAction == 18 ? GameData.pairValues[GameData.routeKind][GameData.attackX] : GameData.playerIds[entryIndex];
                    GameData.rangeStart = currentAction == 18 ? GameData.pairOffsets[GameData.routeKind][GameData.attackX + 1] - GameData.pairOffsets[GameData.routeKind][GameData.attackX] : GameData.messageOffsets[entryIndex + 1] - GameData.messageOffsets[entryIndex];
                    for (int i = 0; i < GameData.rangeStart; i++) {
                        GameData.textBuffer[i] = currentAction == 18 ? GameData.pairText[GameData.routeKind][GameData.pairOffsets[GameData.routeKind][GameData.attackX] + i] : GameData.messageChars[GameData.messageOffsets[entryIndex] + i];
                    }
                    GameData.textBuffer[GameData.rangeStart++] = 58;
                    GameData.textBuffer[GameData.rangeStart++] = 32;
                    int textLen = GameData.rangeStart;
                    GameData.scrollPos = textLen;
                    GameData.listCursor = textLen;
                    GameData.listOffset = textLen;
                    // From 43 or 111 with a list back target of 19, 46 or 106, currentAction takes
                    // that target and its arguments. The step below, which turns 18 and 19 into
                    // 17, and the forward step then store that target as the back target.
                    if (currentAction == 43 || currentAction == 111) {
                        log(2);
                        if (pendingAction == 19 || pendingAction == 46 || pendingAction == 106) {
                            currentAction = pendingAction;
                            actionArg = previousArg;
                            argSecondary = listOffset;
                        }
                    }
                    if (!enabled) {
                        debugMode = true;
                    }
                }
                // Entering 16 from 18 or 19 makes action 17 with argument 0 the back target.
                if (currentAction == 18 || currentAction == 19) {
                    currentAction = 17;
                    actionArg = 0;
                    argSecondary = 0;
                }
                // Stays false in mode 10, and in mode 2 while lockedCount is not positive.
                actionPending = (GameData.bitPhase != 2 || GameData.lockedCount > 0) && GameData.bitPhase != 10;
            }
            // Leaving 54 clears the key and saves the profile.
            if (currentAction == 54) {
                applyKey(0);
                saveProfile();
            }
            // With no items (pageCount, the list's total), 65 becomes 68 and 60 becomes 67 before the checks
            // below.
            if ((code == 65 || code == 60) && pageCount <= 0) {
                if (code == 65) {
                    code = 68;
                } else {
                    code = 67;
                }
            }
            if (code == 65) {
                // getTileClass also stores its result in targetIndex, which is added to iconIndex
                // later for 114 and 69.
                if (GameData.stateFlags[0] == 1 && (targetIndex = getTileClass(-1)) >= 0) {
                    code = 114;
                } else if (GameData.gameLoop.mapFlag != 0) {
                    code = 71;
                }
            }
            if (code == 66) {
                // 66 becomes 70 when arrayD of the chosen item is not positive, else 71 when
                // mapFlag is set, else 69 under the same tile-class test used for 65.
                if (GameData.arrayD[actionArg] <= 0) {
                    code = 70;
                } else if (GameData.gameLoop.mapFlag != 0) {
                    code = 71;
                } else if (GameData.stateFlags[0] == 1 && (targetIndex = getTileClass(actionArg)) >= 0) {
                    code = 69;
                }
            }
            if (code == 7 || code == 0) {
                // Going to 0 or 7 with server text loaded: if either connection flag is 0 and no
                // stored credentials exist, the first attempt shows hint 4 with follow-up 8 and
                // returns without switching, and a later attempt goes straight to 8.
                if (currentText != null && currentText != "") {
                    if ((GameData.connectedA == 0 || GameData.connectedB == 0) && !loadCredentials()) {
                        if (!flagE) {
                            flagE = true;
                            enterScreen(null, ScrollableText.getHint(4), 8, true, false, 0, false, true);
                            return true;
                        }
                        code = 8;
                    }
                } else {
                    // Without server text, currentAction becomes 7 or 0 and the target becomes 14,
                    // so updateTokenType requests the screen for that action, screen 4.
                    currentAction = GameLoop.hasB01 ? 7 : 0;
                    code = 14;
                }
                // A zero key also turns the switch into a request, after both offers are dropped.
                if (code != 8 && computeChecksum() == 0) {
                    GameConfig.secondaryOffer = null;
                    GameConfig.primaryOffer = null;
                    currentAction = GameLoop.hasB01 ? 7 : 0;
                    code = 14;
                }
                // versionCode becomes the number of TextRenderer offsets when any of them is
                // positive.
                for (int i = 0; i < TextRenderer.offsets.length; i++) {
                    if (TextRenderer.offsets[i] > 0) {
                        GameConfig.versionCode = TextRenderer.offsets.length;
                        break;
                    }
                }
            }
            // Setting currentAction to the wanted action and the target to 14 makes
            // updateTokenType request that action's data; its loader later calls handleAction with
            // the real target. 45 needs listKind 1 or 2, while 20 and 107 need listKind 1.
            if (code == 45 && listKind != 2 && listKind != 1) {
                currentAction = 45;
                code = 14;
            }
            if ((code == 20 || code == 107) && listKind != 1) {
                currentAction = code;
                code = 14;
            }
            // 30 from 18 with a negative entryIndex starts at entry 0 and fetches it first.
            if (code == 30 && currentAction == 18 && entryIndex < 0) {
                entryIndex = 0;
                code = 14;
            }
            // Going from 78 to 1 sends request 36, returning to 1 with argument 0.
            if (currentAction == 78 && code == 1) {
                GameData.request.sequenceNo = 36;
                lastState = 1;
                mapScrollX = 1;
                lastPhase = 0;
                mapScrollY = 0;
                start();
                GameData.request.enqueueMessage();
            }
            // Ads are set up once, on the first switch to 1 (dirty guards this), and are shown on
            // 41 with a 2-second pause when AdLoader.show returns true.
            if (GameConfig.advertisingId != null && currentRow <= 1) {
                if (code == 1 && !dirty) {
                    AdLoader.init(GameData.gameLoop.midlet, GameConfig.advertisingId, 559, GameData.gameLoop.getViewWidth(), GameData.gameLoop.getViewHeight());
                    dirty = true;
                } else if (code == 41 && AdLoader.show(null, ScrollableText.getHint(11), ScrollableText.getHint(12), false)) {
                    GameConfig.pause(2000L);
                }
            }
            if (code == 41) {
                GameData.trialFlag = true;
            }
            // 172800000 ms is 48 hours. A trial started more than that long ago, measured in
            // either direction, sets timeoutFlag on the next switch to 1.
            if (currentRow < 3 && !GameData.fullFlag && code == 1 && GameData.trialFlag && Math.abs(System.currentTimeMillis() - GameData.trialStart) > 172800000L) {
                GameData.timeoutFlag = true;
            }
            if (code == 11 && dragState == 2) {
                code = 9;
            }
            // updateTokenType runs before currentAction takes the new code, so it sees the action
            // being left or the one set just above.
            if (code == 14) {
                updateTokenType();
            }
            // Going forward into 50 or 51 remembers the origin triple, which updateTokenType later
            // uses as the return point for screens 81, 82, 67, 62 and 63.
            if ((code == 50 || code == 51) && currentAction >= 0 && forward) {
                savedState = currentAction;
                progressLevel = actionArg;
                savedArg1 = argSecondary;
            }
            // 50 without a store loads the secondary offer, or goes to 52 when there is none.
            if (code == 50 && GameConfig.store == null) {
                if (GameConfig.secondaryOffer != null) {
                    mode = currentRow;
                    loadTexts(GameConfig.secondaryOffer);
                } else {
                    code = 52;
                }
            }
            // localSlot's low three bits mark used slots; with all three set, as in localSlot 7,
            // 50 and 51 go to 52.
            if ((code == 50 || code == 51) && (localSlot & 7) == 7) {
                code = 52;
            }
            // 49 with localSlot 0, 1 or 3: with a store, the purchase dialog opens and no switch
            // happens; without a loadable offer, an error dialog opens with the back target as
            // follow-up; otherwise the offer's labels are loaded and the target becomes 35.
            if (code == 49 && (localSlot == 3 || localSlot == 1 || localSlot == 0)) {
                if (GameConfig.store != null) {
                    currentAction = pendingAction;
                    showChoiceDialog(false);
                    return true;
                }
                if (!loadTexts(GameConfig.secondaryOffer)) {
                    currentAction = pendingAction;
                    enterScreen(null, ScrollableText.getHint(2), currentAction, false, true, 0, false, false);
                    return true;
                }
                code = 35;
                mode = currentRow;
            }
            // 35 becomes 101 for 300000 ms (5 minutes) after idleSince, when idleSince is above 1.
            // Example: idleSince 1000000 redirects until frameTime passes 1300000.
            if (code == 35 && idleSince > 1L && idleSince + 300000L >= GameData.gameLoop.frameTime) {
                code = 101;
            }
            // counterCz is parked in savedCounter and cleared when entering 44 from 20 or 112 from
            // 107.
            if (code == 44 && currentAction == 20 || code == 112 && currentAction == 107) {
                savedCounter = counterCz;
                counterCz = 0;
            }
            // Reaching 0 or 1 ends loading, clears busy and restores speed factor 1.
            if (code == 0 || code == 1) {
                GameData.gameLoop.loading = false;
                busy = false;
                GameData.gameLoop.speedFactor = 1;
            }
            if (GameLoop.hasB01 && code == 7) {
                currentAction = 0;
                actionArg = 0;
            }
            if (forward) {
                // Actions from 13 up whose bit is set in the map bitset at mapOffsets[101] (byte
                // action >> 3, bit action & 7), and action 55, leave no back target. Example:
                // action 20 is bit 4 of byte 2.
                if (currentAction >= 13 && ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[101] + (currentAction >> 3)] & 1 << (currentAction & 7)) != 0 || currentAction == 55)) {
                    pendingAction = -1;
                    listOffset = 0;
                } else {
                    pendingAction = currentAction;
                    previousArg = actionArg;
                    listOffset = argSecondary;
                }
                argSecondary = 0;
                actionArg = 0;
                // Targets 24 to 27 start with a preset argument.
                switch (code) {
                    case 24:
                    case 25:
                        actionArg = 1;
                        break;
                    case 26:
                        actionArg = 4;
                        break;
                    case 27:
                        actionArg = 2;
                        break;
                    default:
                        break;
                }
            } else {
                // Going back restores the saved argument, or the action's default from map table
                // 100 when none was saved.
                actionArg = previousArg >= 0 ? previousArg : (int) GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[100] + currentAction];
                argSecondary = listOffset;
                previousArg = -1;
                pendingAction = -1;
                listOffset = 0;
            }
            phase = 4;
            currentAction = code;
            // stateChanged is left alone only when going back to 16.
            if (currentAction != 16 || forward) {
                stateChanged = true;
            }
            // Map table 98 gives the new action's icon: 127 means text 213, and any other value
            // gets 19 added except for action 3.
            if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[98] + currentAction] >= 0) {
                iconIndex = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[98] + currentAction] == 127 ? 213 : GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[98] + currentAction] + (currentAction != 3 ? 19 : 0);
                attackQueued = true;
            }
            if (currentAction == 90) {
                iconIndex = GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[163] + facing2 + selectedMap] & 0xff;
                attackQueued = true;
            }
            if (currentAction == 63 && GameData.request.currentSlot == -1) {
                iconIndex += 20;
            }
            if (currentAction == 69 || currentAction == 114) {
                iconIndex += targetIndex;
            }
            if (currentAction == 28) {
                buildStatusLine();
            }
            if (currentAction == 30) {
                showTileInfo(entryIndex);
            }
            if (currentAction == 72) {
                showTileInfo(-1);
            }
            if (currentAction == 45) {
                showEntryDetails(GameData.chosenIndex);
            }
            if (currentAction == 32) {
                showDetails(true);
            }
            if (currentAction == 85) {
                showDetails(false);
            }
            // The unlockedFlags words enable menu items: findStep treats item id n as enabled when
            // bit n & 31 of word n >> 5 is set. Example: 0x100000 in word 0 is item 20.
            if (currentAction == 17) {
                if (chargeLevel <= 0) {
                    GameData.unlockedFlags[0] &= ~0x100000;
                } else {
                    GameData.unlockedFlags[0] |= 0x100000;
                }
                // Bit value 8 of difficulty turns a set of items on or off here, and likewise for
                // actions 18, 43, 111 and 82.
                if ((difficulty & 8) == 0) {
                    GameData.unlockedFlags[3] &= 0xcfffdfff;
                    GameData.unlockedFlags[5] &= ~0x200;
                } else {
                    GameData.unlockedFlags[3] |= 0x30002000;
                    GameData.unlockedFlags[5] |= 0x200;
                }
            }
            if (currentAction == 0) {
                GameData.unlockedFlags[5] &= ~0x10;
                GameData.unlockedFlags[0] &= ~0x10;
            }
            if (currentAction == 1) {
                if (chargeLevel <= 0) {
                    GameData.unlockedFlags[0] |= 0x2000;
                    GameData.unlockedFlags[0] &= ~0x4000;
                } else {
                    GameData.unlockedFlags[0] |= 0x4000;
                    GameData.unlockedFlags[0] &= ~0x2000;
                }
                if (GameData.upgradeRates[0] < 20) {
                    GameData.unlockedFlags[5] |= 8;
                } else {
                    GameData.unlockedFlags[5] &= ~8;
                }
            }
            if (currentAction == 18 || currentAction == 43 || currentAction == 111) {
                if ((difficulty & 8) == 0) {
                    GameData.unlockedFlags[0] &= 0xfcffffff;
                    GameData.unlockedFlags[2] &= ~0x1000;
                    GameData.unlockedFlags[3] &= ~0x80000;
                } else {
                    GameData.unlockedFlags[0] |= 0x3000000;
                    GameData.unlockedFlags[3] |= 0x80000;
                }
                if ((currentAction != 43 && currentAction != 111 || GameData.unitDirs[entryIndex] == 0) && (currentAction != 18 || GameData.messageFlags[0][GameData.attackX] == 0)) {
                    GameData.unlockedFlags[2] &= ~0x1000;
                } else if ((difficulty & 8) != 0) {
                    GameData.unlockedFlags[2] |= 0x1000;
                    GameData.unlockedFlags[3] &= ~0x80000;
                }
                if (currentAction == 43) {
                    if (pageIndex == 0) {
                        GameData.unlockedFlags[5] |= 1;
                    } else {
                        GameData.unlockedFlags[5] &= ~1;
                    }
                }
                if (currentAction == 18) {
                    if (GameData.gameMode == 2) {
                        GameData.unlockedFlags[5] |= 0x100;
                    } else {
                        GameData.unlockedFlags[5] &= ~0x100;
                    }
                }
                if (modeCode != 0) {
                    GameData.unlockedFlags[5] |= 0x80000;
                    GameData.unlockedFlags[5] &= ~0x40000;
                } else {
                    GameData.unlockedFlags[5] |= 0x40000;
                    GameData.unlockedFlags[5] &= ~0x80000;
                }
            }
            if (currentAction == 44 || currentAction == 112) {
                // Three cases for 44 and 112: the chosen entry's slotLimits equals the local key;
                // else chargeLevel equals pageIndex; else the items depend on chargeLevel alone.
                // The first two cases also require ready.
                if (GameData.slotLimits[GameData.chosenIndex] == computeChecksum() && ready) {
                    GameData.unlockedFlags[1] &= 0xf7ff87ff;
                    GameData.unlockedFlags[1] |= 0x18000;
                } else if (chargeLevel == pageIndex && ready) {
                    GameData.unlockedFlags[1] &= 0xf7fe17ff;
                    GameData.unlockedFlags[1] |= 0x1000;
                } else {
                    if (chargeLevel <= 0) {
                        GameData.unlockedFlags[1] &= ~0x1f000;
                        GameData.unlockedFlags[1] |= 0x800;
                    } else {
                        GameData.unlockedFlags[1] &= ~0x1f800;
                    }
                    GameData.unlockedFlags[1] |= 0x8000000;
                }
            }
            if (currentAction == 48) {
                GameData.unlockedFlags[5] &= ~0x100000;
                GameData.unlockedFlags[3] &= ~0x4000;
                GameData.unlockedFlags[5] &= ~0x200000;
                GameData.unlockedFlags[5] &= ~0x400000;
                GameData.unlockedFlags[5] &= ~0x20;
                GameData.unlockedFlags[3] &= ~0x8000;
            }
            if (GameLoop.hasB01Code > 0 && currentAction == 21) {
                GameData.unlockedFlags[2] &= 0xfcffffff;
            }
            if (currentAction == 82) {
                if ((difficulty & 8) == 0) {
                    GameData.unlockedFlags[3] &= ~0x400000;
                } else {
                    GameData.unlockedFlags[3] |= 0x400000;
                }
            }
            if (currentAction == 102) {
                if (burnLevel > 0) {
                    GameData.unlockedFlags[4] |= 0x3000;
                    GameData.unlockedFlags[4] &= ~0x800;
                    if (replyFlag == 0) {
                        GameData.unlockedFlags[4] |= 0x200;
                        GameData.unlockedFlags[4] &= ~0x100000;
                    } else {
                        GameData.unlockedFlags[4] |= 0x100000;
                        GameData.unlockedFlags[4] &= ~0x200;
                    }
                } else {
                    GameData.unlockedFlags[4] &= ~0x103200;
                    GameData.unlockedFlags[4] |= 0x800;
                }
                GameData.unlockedFlags[4] &= ~0x1000;
            }
            if (currentAction == 38) {
                GameData.unlockedFlags[5] |= 0x100;
            }
            // Entering 1 resets paging, counters and every mode flag, and sets pendingReset.
            if (currentAction == 1) {
                GameData.pendingReset = true;
                pageIndex = 0;
                counterCz = 0;
                GameData.scrollPos = 0;
                GameData.scrollIndex = 0;
                flagAlpha = false;
                modeCode = 0;
                flagBc = false;
                flagBf = false;
                alternateMode = false;
                flagA = false;
            }
            if (currentAction == 102) {
                flagBc = true;
                counterCz = 0;
                pageIndex = 0;
            }
            if (currentAction == 115) {
                counterCz = 0;
                pageIndex = 0;
            }
            if (currentAction == 115) {
                flagBf = true;
            }
            // Entering 16 forward tries at once to send tryStartTurn's request.
            if (currentAction == 16 && forward) {
                tryStartTurn();
            }
            // Coming back to 29 restores the arguments stored when it was left.
            if (currentAction == 29 && !forward) {
                actionArg = this.rangeStart;
                argSecondary = savedArg2;
            }
            if (currentAction == 31 || currentAction == 55 || currentAction == 56 || currentAction == 39 || currentAction == 40 || currentAction == 42 || currentAction == 92) {
                seed = GameData.gameLoop.frameTime;
                busy = true;
            }
            // mapFlag2 survives only in these waiting and result actions.
            if (GameData.gameLoop.mapFlag2 && currentAction != 39 && currentAction != 40 && currentAction != 14 && currentAction != 41 && currentAction != 42 && currentAction != 92 && currentAction != 15) {
                GameData.gameLoop.mapFlag2 = false;
            }
            GameData.gameLoop.menuCode = -1;
            // With enabled false, entering one of the actions that showInputDialog also checks
            // sets debugMode.
            if (!enabled && (code == 9 || code == 10 || code == 11 || code == 57 || code == 58 || code == 116 || code == 121 || code == 122)) {
                debugMode = true;
            }
            result = true;
        }
        return result;
    }

    /**
     * Needs an offer with at least four entries and a nonzero key. Entries 1 to 3 become the
     * labels, entry 3 is stored in GameConfig under entry 1, and entry 1 goes to setKey. Otherwise
     * nothing changes and false is returned.
     */
    protected final boolean loadTexts(String[] ss) {
        boolean result;
        if (ss != null && computeChecksum() != 0) {
            labels[0] = ss[1];
            labels[1] = ss[2];
            labels[2] = ss[3];
            GameConfig.putString(labels[0], ss[3]);
            setKey(labels[0]);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    boolean flagBeta;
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
    int idleTimer;
    int timeout;
    int lastPosition;
    boolean historyMode;
    int argumentIndex;
    boolean keyScreenMode;
    int keyKind;
    boolean canSend;
    int tabIndex;
    int viewX;
    int viewY;
    int keyIndex;
    int pointerX;
    int pointerY;
    boolean pointerPressed;
    int dragStartX;
    int dragStartY;
    boolean searchMode;
    /**
     * The reply being parsed; bufferOffset points at the current command's operands.
     */
    byte[] code;
    int bufferOffset;
    boolean dirty2;
    int recordIndex;
    int progressStep;
    String headerText;
    String bodyText;
    protected int lastResult2 = 0;
    /**
     * Holds the key plus 12321; applyKey writes it, and computeChecksum subtracts the offset
     * again.
     */
    final MaskedInt checksumGen = new MaskedInt(0);

    // Number of bytes out of count that still fit into a table of the given capacity.
    private static int fit(int count, int capacity, int used) {
        // Example: count 30, capacity 100 and used 80 give 20, while used 120 gives 0. Readers
        // store only this many bytes but still move past all count bytes, so the fields after a
        // text stay aligned.
        return Math.max(0, Math.min(count, capacity - used));
    }

    // Reads one player record from the code buffer into the GameData tables; returns the bytes consumed.
    final int readRecord2(int offset) {
        // Layout: 32-bit id, two single bytes, name, three 32-bit values, six stats, two skipped
        // bytes, three 16-bit medals, 32-bit flags, note, title, level, rank, status, 16-bit
        // avatar, two one-byte stats, 32-bit play time, three resists and info. Each text is a
        // length byte followed by that many bytes.
        int pos = this.bufferOffset + offset;
        GameData.playerIds[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        GameData.unitDirs[this.recordIndex] = this.code[pos++];
        GameData.spriteOffsets[this.recordIndex] = this.code[pos++];
        int count = this.code[pos++] & 0xff;
        // Entry recordIndex starts where the previous entry ended, so records must be read in
        // order from index 0, as loadKindEntries does.
        GameData.messageOffsets[this.recordIndex + 1] = GameData.messageOffsets[this.recordIndex];
        int stored = fit(count, GameData.messageChars.length, GameData.messageOffsets[this.recordIndex + 1]);

        for (int i = 0; i < stored; ++i) {
            GameData.messageChars[GameData.messageOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;

        GameData.playerScores[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        GameData.valuesB[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        GameData.valuesC[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;

        int i;
        for (i = 0; i < 6; ++i) {
            GameData.tileStats[i][this.recordIndex] = this.code[pos++];
        }

        pos += 2;

        for (i = 0; i < 3; ++i) {
            GameData.playerMedals[i][this.recordIndex] = (short)(((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff));
        }

        GameData.noteFlags[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        count = this.code[pos++] & 0xff;
        GameData.noteOffsets[this.recordIndex + 1] = GameData.noteOffsets[this.recordIndex];

        int j;
        stored = fit(count, GameData.noteBytes.length, GameData.noteOffsets[this.recordIndex + 1]);
        for (j = 0; j < stored; ++j) {
            GameData.noteBytes[GameData.noteOffsets[this.recordIndex + 1]++] = this.code[pos + j];
        }

        pos += count;
        count = this.code[pos++] & 0xff;
        GameData.titleOffsets[this.recordIndex + 1] = GameData.titleOffsets[this.recordIndex];
        stored = fit(count, GameData.titleChars.length, GameData.titleOffsets[this.recordIndex + 1]);

        for (j = 0; j < stored; ++j) {
            GameData.titleChars[GameData.titleOffsets[this.recordIndex + 1]++] = this.code[pos + j];
        }

        pos += count;

        GameData.listLevels[this.recordIndex] = this.code[pos++];
        GameData.playerRanks[this.recordIndex] = this.code[pos++];
        count = this.code[pos++] & 0xff;
        GameData.statusOffsets[this.recordIndex + 1] = GameData.statusOffsets[this.recordIndex];
        stored = fit(count, GameData.statusChars.length, GameData.statusOffsets[this.recordIndex + 1]);

        for (i = 0; i < stored; ++i) {
            GameData.statusChars[GameData.statusOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;

        GameData.playerAvatars[this.recordIndex] = (short)(((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff));
        GameData.playerStats[0][this.recordIndex] = (short)(this.code[pos++] & 0xff);
        GameData.playerStats[1][this.recordIndex] = (short)(this.code[pos++] & 0xff);
        GameData.playerPlayTime[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;

        for (i = 0; i < 3; ++i) {
            GameData.playerResists[i][this.recordIndex] = (short)this.code[pos++];
        }

        count = this.code[pos++] & 0xff;
        GameData.infoOffsets[this.recordIndex + 1] = GameData.infoOffsets[this.recordIndex];
        stored = fit(count, GameData.infoChars.length, GameData.infoOffsets[this.recordIndex + 1]);

        for (i = 0; i < stored; ++i) {
            GameData.infoChars[GameData.infoOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;

        // On screen 42 the detail action 30 opens at once, and the current runCommands pass ends.
        if (GameData.currentScreen == 42) {
            this.handleAction(30, true);
            this.dirty2 = false;
        }

        return pos - (this.bufferOffset + offset);
    }

    // Reads one item record from the code buffer into the GameData tables; returns the bytes consumed.
    final int readTable(int offset) {
        // Layout: 32-bit id, a name with a 1-byte length, a story with a 2-byte length, a 16-bit
        // value, two single bytes, another 16-bit value, 17 bytes, then image data with a 2-byte
        // length. Like readRecord2, it needs recordIndex to rise from 0.
        int pos = this.bufferOffset + offset;
        GameData.playerIds[this.recordIndex] = (this.code[pos + 0] & 0xff) << 24 
            | (this.code[pos + 1] & 0xff) << 16 
            | (this.code[pos + 2] & 0xff) << 8 
            | this.code[pos + 3] & 0xff;
        pos += 4;
        int count = this.code[pos++] & 0xff;
        GameData.playerNameOffsets[this.recordIndex + 1] = GameData.playerNameOffsets[this.recordIndex];

        int i;
        int stored = fit(count, GameData.playerNames.length, GameData.playerNameOffsets[this.recordIndex + 1]);
        for (i = 0; i < stored; ++i) {
            GameData.playerNames[GameData.playerNameOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;
        count = ((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff);
        GameData.storyOffsets[this.recordIndex + 1] = GameData.storyOffsets[this.recordIndex];
        stored = fit(count, GameData.storyText.length, GameData.storyOffsets[this.recordIndex + 1]);

        for (i = 0; i < stored; ++i) {
            GameData.storyText[GameData.storyOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;

        GameData.itemValues[this.recordIndex] = (short)(((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff));
        GameData.arrayD[this.recordIndex] = this.code[pos++];
        GameData.prices[this.recordIndex] = this.code[pos++];
        GameData.arrayF[this.recordIndex] = (short)(((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff));

        for (i = 0; i < 17; ++i) {
            GameData.arrayG[i][this.recordIndex] = this.code[pos++];
        }

        count = ((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff);
        GameData.imageOffsets[this.recordIndex + 1] = GameData.imageOffsets[this.recordIndex];
        stored = fit(count, GameData.imageData.length, GameData.imageOffsets[this.recordIndex + 1]);

        for (i = 0; i < stored; ++i) {
            GameData.imageData[GameData.imageOffsets[this.recordIndex + 1]++] = this.code[pos + i];
        }

        pos += count;

        return pos - (this.bufferOffset + offset);
    }

    // Picks the screen for the current action and argument, sets the scroll state and opens it.
    final void updateTokenType() {
        // 11 goes to screen 1 or 3 depending on dragState, 9 with dragState 2 goes to 3, and 10
        // goes to 2.
        if (this.currentAction == 11) {
            GameData.currentScreen = this.dragState == 0 ? 1 : 3;
        } else if (this.currentAction == 9 && this.dragState == 2) {
            GameData.currentScreen = 3;
        } else if (this.currentAction == 10) {
            GameData.currentScreen = 2;
        } else if (this.currentAction == 0 && this.actionArg == 3) {
            GameData.currentScreen = 90;
        } else if (this.currentAction == 88) {
            GameData.currentScreen = 91;
            this.historyMode = this.flagBeta = false;
        } else if (this.currentAction != 7 && (this.currentAction != 0 || this.actionArg != 0)) {
            if (this.currentAction == 1) {
                // mainScreens is indexed by the argument; screen 44 turns on arena mode and screen
                // 20 chat mode.
                GameData.currentScreen = GameData.mainScreens[this.actionArg];
                GameData.arenaMode = GameData.currentScreen == 44;
                GameData.chatMode = GameData.currentScreen == 20;
                this.keyScreenMode = false;
                this.canSend = false;
                if (GameData.arenaMode) {
                    this.pageIndex = this.chargeLevel;
                    GameData.listScroll = 0;
                    this.listKind = 0;
                }

                if (GameData.currentScreen == 114) {
                    this.alternateMode = true;
                }

                if (this.actionArg == 7) {
                    this.modeCode = 1;
                }
            } else if (this.currentAction == 28) {
                GameData.currentScreen = 11;
            } else if (this.currentAction == 32) {
                GameData.currentScreen = 21;
            } else if (this.currentAction == 29) {
                GameData.currentScreen = 20;
            } else if (this.currentAction == 79) {
                GameData.currentScreen = 40;
            } else if (this.currentAction == 33) {
                GameData.currentScreen = 14;
            } else if (this.currentAction != 39 && this.currentAction != 40 && this.currentAction != 42) {
                // 44 and 112 with argument 0, and 45, use screen 44; 20, 107 and 121 use 43; 44
                // and 112 with argument 2 or 7, and 19, 46, 106 and 116, use 41.
                if ((this.currentAction != 44 && this.currentAction != 112 || this.actionArg != 0) && this.currentAction != 45) {
                    if (this.currentAction != 20 && this.currentAction != 107 && this.currentAction != 121) {
                        if ((this.currentAction != 44 && this.currentAction != 112 || this.actionArg != 2 && this.actionArg != 7) && this.currentAction != 19 && this.currentAction != 46 && this.currentAction != 106 && this.currentAction != 116) {
                            if (this.currentAction == 96) {
                                GameData.currentScreen = 63;
                            } else if (this.currentAction == 18 && this.actionArg == 5 || this.currentAction == 43 && this.actionArg == 5 || this.currentAction == 111 && this.actionArg == 4) {
                                GameData.currentScreen = 65;
                            } else if (this.currentAction == 18 && this.actionArg == 3 || (this.currentAction == 43 || this.currentAction == 111) && this.actionArg == 2 || (this.currentAction == 44 || this.currentAction == 112) && this.actionArg == 1) {
                                GameData.currentScreen = 113;
                            } else if (this.currentAction == 18 && this.actionArg == 4 || this.currentAction == 43 && this.actionArg == 3 || this.currentAction == 111 && this.actionArg == 3) {
                                GameData.currentScreen = 51;
                            } else if (this.currentAction == 43 && this.actionArg == 4) {
                                GameData.currentScreen = 52;
                            } else if (this.currentAction == 118) {
                                GameData.currentScreen = 68;
                            } else if (this.currentAction == 119) {
                                GameData.currentScreen = 69;
                            } else if (this.currentAction == 18) {
                                GameData.currentScreen = 42;
                            } else if (this.currentAction == 51) {
                                GameData.currentScreen = 80;
                            } else if (this.currentAction == 55) {
                                GameData.currentScreen = 70;
                            } else if (this.currentAction == 59) {
                                GameData.currentScreen = 47;
                            } else if (this.currentAction == 47) {
                                GameData.currentScreen = GameData.listScreens[this.actionArg];
                                this.searchMode = false;
                            } else if (this.currentAction == 61) {
                                GameData.currentScreen = 81;
                            } else if (this.currentAction == 62) {
                                GameData.currentScreen = 82;
                            } else if (this.currentAction == 73) {
                                GameData.currentScreen = 49;
                            } else if (this.currentAction == 74) {
                                GameData.currentScreen = 48;
                            } else if (this.currentAction == 75) {
                                GameData.currentScreen = 45;
                            } else if (this.currentAction == 76) {
                                GameData.currentScreen = 46;
                            } else if (this.currentAction == 77) {
                                GameData.currentScreen = 35;
                            } else if (this.currentAction == 93) {
                                GameData.currentScreen = 50;
                            } else if (this.currentAction == 95) {
                                GameData.currentScreen = 62;
                            } else if (this.currentAction == 94) {
                                GameData.currentScreen = 67;
                            } else if (this.currentAction == 99) {
                                GameData.currentScreen = 72;
                            } else if (this.currentAction == 17) {
                                if (this.actionArg == 7) {
                                    GameData.currentScreen = 41;
                                    this.flagAlpha = true;
                                    this.modeCode = 0;
                                    this.keyScreenMode = false;
                                    this.canSend = false;
                                } else if (this.actionArg == 6) {
                                    GameData.currentScreen = 41;
                                    this.modeCode = 2;
                                    this.keyScreenMode = false;
                                    this.canSend = false;
                                    this.flagAlpha = false;
                                } else {
                                    GameData.currentScreen = 91;
                                    this.flagBeta = true;
                                    this.historyMode = false;
                                    this.argumentIndex = 27 + this.actionArg;
                                }
                            } else if (this.currentAction == 102) {
                                GameData.currentScreen = GameData.optionScreens[this.actionArg];
                                this.keyKind = this.actionArg == 10 ? 0 : 1;
                                this.keyScreenMode = true;
                                GameData.chatMode = false;
                                this.keyIndex = 0;
                            } else if (this.currentAction == 103) {
                                GameData.currentScreen = 107;
                            } else if (this.currentAction == 113) {
                                GameData.currentScreen = 111;
                            } else if (this.currentAction == 104) {
                                GameData.currentScreen = 105;
                            } else if (this.currentAction == 105) {
                                GameData.currentScreen = 106;
                            } else if (this.currentAction != 109 && this.currentAction != 110) {
                                if (this.currentAction == 115) {
                                    GameData.currentScreen = GameData.tabScreens[this.actionArg];
                                    // Example: argument 5 gives tabIndex (5 - 1) & 3 = 0.
                                    this.tabIndex = this.actionArg - 1 & 3;
                                    this.canSend = true;
                                } else if (this.currentAction == 117) {
                                    GameData.currentScreen = 17;
                                } else if (this.currentAction == 13) {
                                    GameData.currentScreen = 55;
                                } else if (this.currentAction == 13) {
                                    GameData.currentScreen = 55;
                                } else if (this.currentAction == 120) {
                                    GameData.currentScreen = 41;
                                } else if (this.currentAction == 48 && (this.actionArg == 3 || this.actionArg == 4 || this.actionArg == 5) || this.currentAction == 123) {
                                    GameData.currentScreen = 83;
                                } else if (this.currentAction == 48 && this.actionArg == 6) {
                                    GameData.currentScreen = 91;
                                    this.historyMode = true;
                                    this.flagBeta = false;
                                } else if (this.currentAction == 48 && this.actionArg == 8) {
                                    GameData.currentScreen = 84;
                                } else if (this.currentAction == 48 || this.currentAction == 53) {
                                    if (this.currentAction == 48) {
                                        this.progressLevel = this.progressStep = 0;
                                    }

                                    this.searchMode = true;
                                    GameData.currentScreen = 71;
                                }
                            } else {
                                GameData.currentScreen = 108;
                            }
                        } else {
                            GameData.currentScreen = 41;
                            if (this.currentAction != 106) {
                                this.keyScreenMode = false;
                                this.canSend = false;
                            }

                            if (this.currentAction == 44 || this.currentAction == 112) {
                                GameData.privateMode = this.actionArg == 7;
                            }
                        }
                    } else {
                        GameData.currentScreen = 43;
                    }
                } else {
                    GameData.currentScreen = 44;
                }
            } else {
                GameData.currentScreen = 38;
            }
        } else if (this.currentText != null && this.currentText.length() != 0) {
            GameData.currentScreen = 2;
        } else {
            GameData.currentScreen = 4;
        }
        // Screen 90, and screen 83 reached from action 1, keep the requesting action and its
        // arguments as the return point.
        if (GameData.currentScreen == 90 || this.currentAction == 1 && GameData.currentScreen == 83) {
            // The mailbox (88) leads back to the screen it was asked from (its back target -5).
            this.savedState = this.currentAction;
            this.progressLevel = this.actionArg;
            this.savedArg1 = this.argSecondary;
        }

        // mapScrollX and lastState choose where runCommands returns after the reply: mapScrollX
        // when the reply leaves nextState at 0, lastState otherwise. Screens up to 4 return to 7
        // or 0, screen 14 to 29 or 1, and screens 107, 111, 105 and 106 to 102; screen 70 keeps
        // the earlier values.
        if (GameData.currentScreen <= 4) {
            this.mapScrollX = this.lastState = GameLoop.hasB01 ? 7 : 0;
        } else if (GameData.currentScreen != 11 && GameData.currentScreen != 21 && GameData.currentScreen != 47 && GameData.currentScreen != 48 && GameData.currentScreen != 46) {
            if (GameData.currentScreen != 107 && GameData.currentScreen != 111 && GameData.currentScreen != 105 && GameData.currentScreen != 106) {
                if (GameData.currentScreen == 38) {
                    this.mapScrollX = this.lastState = 41;
                } else if (GameData.currentScreen == 45) {
                    this.mapScrollX = this.lastState = 44;
                } else if (GameData.currentScreen == 49) {
                    this.mapScrollX = this.lastState = 46;
                } else if (GameData.currentScreen == 68) {
                    this.mapScrollX = this.lastState = 18;
                } else if (GameData.currentScreen == 69) {
                    this.mapScrollX = this.lastState = 38;
                } else if (GameData.currentScreen == 14) {
                    this.mapScrollX = 29;
                    this.lastState = 1;
                } else if (GameData.currentScreen == 71 && this.currentAction == 53 || GameData.currentScreen == 72 || this.currentAction == 123) {
                    this.mapScrollX = this.lastState = 48;
                } else if (GameData.currentScreen != 70) {
                    this.mapScrollX = this.lastState = this.currentAction;
                }
            } else {
                this.mapScrollX = this.lastState = 102;
            }
        } else {
            this.mapScrollX = this.lastState = 1;
        }

        // List screens 81, 82, 67, 62 and 63 return to the saved origin and its argument; every
        // other screen returns with argument 0.
        if (GameData.currentScreen == 81 || GameData.currentScreen == 82 || GameData.currentScreen == 67 || GameData.currentScreen == 62 || GameData.currentScreen == 63) {
            this.mapScrollX = this.lastState = this.savedState;
            this.mapScrollY = this.lastPhase = this.progressLevel;
        } else {
            this.mapScrollY = this.lastPhase = 0;
        }

        // The screen number is the request id; start builds the packet, and enqueueMessage queues
        // it.
        GameData.request.sequenceNo = GameData.currentScreen;
        GameData.selection = -1;
        this.start();
        GameData.request.enqueueMessage();
    }

    // Reads a battle block (online) or a message block from the code buffer; returns the bytes consumed.
    final int readBlock(int offset) {
        int pos = this.bufferOffset + offset;
        int i;
        // Online: a battle id, 9 skipped bytes, three length-prefixed strings and 2 more bytes,
        // then a 2-byte length and the replay data, stored up to saveBuffer's size.
        if (GameData.onlineMode) {
            GameData.battleId = (this.code[pos + 0] & 0xff) << 24 
                | (this.code[pos + 1] & 0xff) << 16 
                | (this.code[pos + 2] & 0xff) << 8 
                | this.code[pos + 3] & 0xff;
            pos += 4;
            pos += 9;
            
            for (i = 0; i < 3; ++i) {
                int len = this.code[pos++] & 0xff;
                pos += len;
            }

            pos += 2;
            int replayBytes = ((this.code[pos++] & 0xff) << 8) + (this.code[pos++] & 0xff);
            GameData.replayLength = fit(replayBytes, GameData.saveBuffer.length, 0);
            
            for (i = 0; i < GameData.replayLength; ++i) {
                GameData.saveBuffer[i] = this.code[pos + i];
            }

            pos += replayBytes;

            GameData.replayPlayerId = GameData.playerId;
        } else {
            // Offline: one chat message appended at messageCount. Its text in messageChars is the
            // name, a '{' for types 2 and 3, a space before a non-empty first part, a '}' before a
            // non-empty second part, an '&', then the body. Example for type 2 with name "Bob" and
            // parts "Al" and "Cy": "Bob{ Al}Cy&" followed by the body.
            GameData.lastMessageId = (this.code[pos + 0] & 0xff) << 24 
                | (this.code[pos + 1] & 0xff) << 16 
                | (this.code[pos + 2] & 0xff) << 8 
                | this.code[pos + 3] & 0xff;
            pos += 4;
            GameData.messageTypes[GameData.messageCount] = this.code[pos++];

            for (i = 0; i < 2; ++i) {
                GameData.pairValues[i][GameData.messageCount] = (this.code[pos + 0] & 0xff) << 24 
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
                if (j == 0 && (GameData.messageTypes[GameData.messageCount] == 2 || GameData.messageTypes[GameData.messageCount] == 3)
                        && GameData.messageOffsets[GameData.messageCount + 1] < GameData.messageChars.length) {
                    GameData.messageChars[GameData.messageOffsets[GameData.messageCount + 1]++] = 123;
                }

                int n = this.code[pos++] & 0xff;
                if (n > 0 && GameData.messageOffsets[GameData.messageCount + 1] < GameData.messageChars.length) {
                    GameData.messageChars[GameData.messageOffsets[GameData.messageCount + 1]++] = (byte)(j == 0 ? 32 : 125);
                }

                int m = 0;
                // pairText keeps each part on its own; handleAction copies part attackX from it as
                // the start of a reply.
                GameData.pairOffsets[j][GameData.messageCount + 1] = GameData.pairOffsets[j][GameData.messageCount];

                // Every byte goes into messageChars, but pairText receives only bytes at index m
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

                    if (i >= m && GameData.pairOffsets[j][GameData.messageCount + 1] < GameData.pairText[j].length) {
                        GameData.pairText[j][GameData.pairOffsets[j][GameData.messageCount + 1]++] = this.code[pos];
                    }

                    ++pos;
                }
            }

            // The two flag bytes come between the parts and the body.
            GameData.messageFlags[0][GameData.messageCount] = this.code[pos++];
            GameData.messageFlags[1][GameData.messageCount] = this.code[pos++];
            if (GameData.messageOffsets[GameData.messageCount + 1] < GameData.messageChars.length) {
                GameData.messageChars[GameData.messageOffsets[GameData.messageCount + 1]++] = 38;
            }

            // A 2-byte body length follows; the body goes into messageChars after the '&', up to
            // the pool's end.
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
     * Checks the typed text from 0 to listOffset as a login when currentAction is 9, and with the
     * password rules otherwise. On failure a type-4 dialog shows hint 9, plus hint 10 and buttons
     * when dragState is 1 or 2, and closing it returns to the current action.
     */
    protected final boolean validate() {
        boolean valid = this.isValidCredential(GameData.textBuffer, 0, GameData.listOffset, this.currentAction == 9);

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
     * Closes the dialog opened by enterScreen and does nothing unless that dialog is showing,
     * meaning stateCode 0 with action 125. stateCode is restored before the follow-up action runs,
     * so that action starts in the state the game had before the dialog.
     */
    public final void resetState() {
        if (GameData.gameLoop.stateCode == 0 && this.currentAction == 125) {
            if (GameData.dialogType == 1 && SoundPlayer.enabled) {
                GameData.gameLoop.ensureSound();
            }

            GameData.dialogTitle = null;
            GameData.dialogText = null;
            GameData.dialogFlagA = GameData.dialogFlagB = false;
            GameData.dialogType = -1;
            this.phase = 4;
            GameData.gameLoop.stateCode = (byte) GameData.dialogPrevState;
            // A negative dialogCode means no follow-up action.
            if (GameData.dialogCode > -1) {
                this.handleAction(GameData.dialogCode, false);
            }
        }
    }

    /**
     * Key 0 also drops both offers. Example: key 5 stores 12326, and computeChecksum returns 5.
     * After key 0 it returns 0, which getLabels, loadTexts, tryStartTurn and handleAction's branch
     * for 0 and 7 treat as no key.
     */
    final void applyKey(int key) {
        if (key == 0) {
            GameConfig.secondaryOffer = null;
            GameConfig.primaryOffer = null;
        }

        this.checksumGen.setValue(key + 12321);
    }

    /**
     * Level 0 turns off chat, mail, trade, clans and tournaments and shows ads; level 1 turns them
     * on; level 2 and up also sets vipFeatures. Example: baseSlots 5 and sharedSeed 2 give level 0
     * a slot limit of 3. lastPosition is set to -100 on every call.
     */
    final void setLevel(int level) {
        GameData.gameLoop.accountLevel = (byte)level;
        GameData.gameLoop.vipFeatures = level >= 2;
        GameData.gameLoop.chatAllowed = GameData.gameLoop.mailAllowed = GameData.gameLoop.tradeAllowed = GameData.gameLoop.clanAllowed = GameData.gameLoop.tournamentAllowed = level >= 1;
        GameData.gameLoop.showAds = (byte)(level >= 1 ? 0 : 1);
        if (level == 0) {
            GameData.gameLoop.slotLimit = (byte)(GameData.baseSlots - GameData.sharedSeed);
        }

        if (level >= 1) {
            GameData.gameLoop.slotLimit = GameData.baseSlots;
            if (GameData.onlineMode) {
                // Online, level 1 and up caps freeSlots at totalSlots minus baseSlots.
                GameData.gameLoop.freeSlots = (byte)Math.min(GameData.gameLoop.freeSlots, GameData.gameLoop.totalSlots - GameData.baseSlots);
            }
        }

        this.lastPosition = -100;
    }

    String extraText = "";
    int gridCol;
    int cursorCol;
    int attackSlot;
    int attackX;
    int attackY;
    int attackZ;
    int attackW;
    int attackV;
    int attackU;
    int roundIndex;
    int flags;
    int selectedMap;
    int slotIndex;
    int targetId;
    boolean useStoredValue;
    int campaignIndex;
    byte sideByte;
    int actionSubtype;
    int zoneIndex;
    int clearCount;
    int statusValue;
    int resultValue;
    boolean flagBa;
    int storedValue;
    boolean flagBd;
    int extraCode;
    int offsetBh;
    int slotBl;
    int offsetBm;
    int offsetBn;
    int offsetBo;
    int offsetBp;
    int offsetBq;
    int indexBr;
    int optionA;
    int optionB;
    int customCount;
    boolean hasCustomCount;
    int headerFlags;
    byte maxLevel;
    int lastSlot;
    byte codeLength;
    int nextState;
    int valueN;
    int entryId;
    /**
     * Sent under tag 15 in every packet; loadSetup sets it to 1, and most other paths reset it to
     * 0.
     */
    int lastOption = 0;
    /**
     * readString counts this down once per char in its first branch and resets it to 0 in the
     * other.
     */
    byte paddingCw = -16;

    public final String[] getLabels() {
        return computeChecksum() == 0 ? null : labels;
    }

    /**
     * Returns the bytes of one of two map slices as chars 0 to 255: mapOffsets[161] to [162] when
     * request.altRange is set, else [162] to [163]. The first slice begins where writeBits' mask
     * begins.
     */
    final String readString() {
        String text;
        if (GameData.request.altRange) {
            short start = GameData.gameLoop.mapOffsets[161];
            text = "";
            for (int i = start; i < GameData.gameLoop.mapOffsets[162]; i++) {
                text = text + (char) (GameData.gameLoop.mapData[i] & 0xff);
                paddingCw--;
            }
        } else {
            paddingCw = 0;
            short start = GameData.gameLoop.mapOffsets[162];
            text = "";
            for (int i = start; i < GameData.gameLoop.mapOffsets[163]; i++) {
                text = text + (char) (GameData.gameLoop.mapData[i] & 0xff);
            }
        }
        return text;
    }

    /**
     * Builds the outgoing request in GameData.packetBuffer and copies it into request.payload. The
     * first four bytes are keyStream in clear; every later byte goes through the writeBits mask,
     * mostly as a one-byte tag followed by a value of fixed width. kind -1 follows sequenceNo; 0,
     * 1, 2 and 3 are the bodies of tryStartTurn, tryStartNextTurn, beginGame and beginRest; 4
     * sends only the header. A 2-byte checksum closes the packet.
     */
    final void buildPacket(int kind) {
        GameData.request.payload = "";
        if (kind == 4) {
            GameData.request.sequenceNo = 100;
        }

        // With bit 1 of flags set and attackSlot -2 or set, a plain request 38 goes out as 66.
        if ((flags & 2) != 0 && (attackSlot == -2 || attackSlot >= 0) && kind == -1 && GameData.request.sequenceNo == 38) {
            GameData.request.sequenceNo = 66;
        }

        // The cipher, checksum and group counters restart for every packet.
        bitPhase = 0;
        checksum = 0;
        cipherShift = 0;
        cipherPos = 0;
        dragX = 0;
        GameData.packetLength = 0;
        writeBits(keyStream, 4, false);
        // Header: a 0 byte, the request id, a 1 byte and the 4-byte value of computeChecksum.
        writeBits(0, 1, true);
        writeBits(GameData.request.sequenceNo, 1, true);
        writeBits(1, 1, true);
        writeBits(computeChecksum(), 4, true);
        // Tags 16, 15 and 19 carry modeFlag, lastOption and a 3-byte sequence number that grows by
        // one per packet.
        if (kind != 4) {
            writeBits(16, 1, true);
            writeBits(modeFlag, 1, true);
            writeBits(15, 1, true);
            writeBits(lastOption, 1, true);
            writeBits(19, 1, true);
            writeBits(GameData.request.sequence++, 3, true);
            switch (kind) {
                case 0:
                    if (currentAction == 16) {
                        writeBits(23, 1, true);
                        writeBits(GameData.opponentId, 4, true);
                        writeBits(12, 1, true);
                        writeBits(GameData.choiceIndex, 1, true);
                        writeBits(13, 1, true);
                        writeBits(GameData.secondSettingValues[campaignIndex], 1, true);
                    }
                    break;
                case 1:
                    writeBits(8, 1, true);
                    writeBits(GameData.playerId, 4, true);
                    writeBits(50, 1, true);
                    writeBits(GameData.progress[0], 2, true);
                    writeBits(23, 1, true);
                    writeBits(GameData.lastActionTime + 10000L < GameData.gameLoop.frameEnd ? GameData.lastActionId : -1, 4, true);
                    break;
                case 2:
                    writeBits(23, 1, true);
                    writeBits(GameData.gameLoop.hostMode
                            ? GameData.lastActionTime + 10000L < GameData.gameLoop.frameEnd ? GameData.lastActionId : -1
                            : GameData.opponentId, 4, true);
                    if (!GameData.gameLoop.hostMode) {
                        writeBits(12, 1, true);
                        writeBits(GameData.choiceIndex, 1, true);
                    }
                    writeBits(13, 1, true);
                    writeBits(GameData.secondSettingValues[campaignIndex], 1, true);
                    writeBits(20, 1, true);
                    // Tag 20 carries 4 in host mode, else choiceIndex when lockedCount is not
                    // positive, else 2.
                    writeBits(GameData.gameLoop.hostMode ? 4 : GameData.lockedCount <= 0 ? GameData.choiceIndex : 2, 1, true);
                    writeBits(21, 1, true);
                    writeBits(computeChecksum(), 4, true);
                    writeBits(22, 1, true);
                    writeBits(GameData.gameLoop.hostMode ? GameData.playerId : GameData.lockedCount, 4, true);
                    writeBits(24, 1, true);
                    // Tag 24 gives the length of the editable text alone, then its bytes one each;
                    // the prefix before rangeStart is not sent.
                    writeBits(GameData.listOffset - GameData.rangeStart, 2, true);
                    for (int i = GameData.rangeStart; i < GameData.listOffset; i++) {
                        writeBits(GameData.textBuffer[i], 1, true);
                    }
                    break;
                case 3: {
                    writeBits(23, 1, true);
                    writeBits(GameData.lastActionTime + 10000L < GameData.gameLoop.frameEnd ? GameData.lastActionId : -1, 4, true);
                    writeBits(50, 1, true);
                    writeBits(GameData.progress[0], 2, true);
                    writeBits(51, 1, true);

                    // replay data carries a two-byte length prefix
                    for (int i = 0; i < ((GameData.saveBuffer[0] & 0xff) << 8) + (GameData.saveBuffer[1] & 0xff) + 2; i++) {
                        writeBits(GameData.saveBuffer[i], 1, true);
                    }

                    // total sums the row 0 and row 101 bytes of every unit with a positive 1616
                    // byte, wrapping as a byte, then moves by sideFlag * 2 - 1, that is -1 or +1,
                    // once for a grid mark and once for a saveCamera snapshot.
                    byte total = 0;
                    for (int i = 1; i <= 100; i++) {
                        if (GameData.gameLoop.bufferBytes[i + 1616] > 0) {
                            total += GameData.gameLoop.bufferBytes[i + 0] + GameData.gameLoop.bufferBytes[i + 101];
                        }
                    }

                    if (gridCol > 0) {
                        total += GameData.gameLoop.sideFlag * 2 - 1;
                    }

                    if (attackSlot >= 0) {
                        total += GameData.gameLoop.sideFlag * 2 - 1;
                    }

                    writeBits(52, 1, true);
                    writeBits(total, 1, true);
                    writeBits(53, 1, true);
                    // Tag 53 is the elapsed time in whole seconds, sent as one byte.
                    writeBits((int) (endTime - startTime) / 1000, 1, true);
                    writeBits(54, 1, true);
                    writeBits(GameData.selectedUnit >= 0 ? 1 : 0, 1, true);
                    // maxLevel grows by 4 once per progress value for which a unit is reported.
                    if (GameData.selectedUnit >= 0) {
                        if (lastSlot != GameData.progress[0]) {
                            maxLevel += 4;
                            lastSlot = GameData.progress[0];
                        }

                        writeBits(GameData.playerIds[GameData.selectedUnit], 4, true);
                    }
                    break;
                }
                default:
                    // The labelled blocks share their tails: break valueField writes value as 4
                    // bytes, break login falls into the common login fields, and break done skips
                    // both and goes on to the text tail below.
                    done:
                    {
                        login:
                        {
                            int value;
                            valueField:
                            {
                                switch (GameData.request.sequenceNo) {
                                    case 1:
                                        writeBits(8, 1, true);
                                        writeBits(GameData.gameLoop.profileCode, 4, true);
                                        writeBits(7, 1, true);
                                        writeBits(GameData.gameLoop.profileType, 1, true);
                                        writeBits(9, 1, true);
                                        writeBits(headerFlags, 1, true);
                                        writeBits(18, 1, true);
                                        writeBits(GameData.gameLoop.worldId, 4, true);
                                        writeBits(4, 1, true);
                                        writeBits(GameData.menuItemCount, 1, true);
                                        for (int i = 0; i < GameData.menuItemCount; i++) {
                                            writeBits(GameData.menuItems[i], 1, true);
                                        }
                                        break login;
                                    // Request 2 writes nothing here and sends only the login
                                    // fields.
                                    case 2:
                                        break login;
                                    case 3:
                                        writeBits(2, 1, true);
                                        writeBits(GameData.loginLength, 1, true);
                                        for (int i = 0; i < GameData.loginLength; i++) {
                                            writeBits(GameData.primaryItems[i], 1, true);
                                        }
                                        break done;
                                    case 4:
                                        writeBits(100, 1, true);
                                        writeBits(GameConfig.versionCode, 2, true);
                                        writeBits(6, 1, true);
                                        writeBits(GameConfig.portalId, 1, true);
                                        break done;
                                    case 11:
                                        writeBits(100, 1, true);
                                        writeBits(GameConfig.versionCode, 2, true);
                                        writeBits(30, 1, true);
                                        writeBits(GameData.pageIds[slotBl], 1, true);
                                        writeBits(31, 1, true);
                                        writeBits(2 - offsetBm, 1, true);
                                        writeBits(32, 1, true);
                                        writeBits(0, 1, true);
                                        writeBits(33, 1, true);
                                        writeBits(offsetBn, 1, true);
                                        writeBits(34, 1, true);
                                        writeBits(offsetBo, 1, true);
                                        writeBits(35, 1, true);
                                        writeBits(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[91] + offsetBp], 1, true);
                                        writeBits(36, 1, true);
                                        writeBits(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[92] + offsetBp], 1, true);
                                        writeBits(37, 1, true);
                                        writeBits(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[93] + offsetBq], 1, true);
                                        break done;
                                    case 14:
                                        writeBits(8, 1, true);
                                        value = GameData.chatTimes[entryIndex];
                                        break valueField;
                                    case 15:
                                        writeBits(8, 1, true);
                                        writeBits(noticeValue, 4, true);
                                        writeBits(45, 1, true);
                                        writeBits(noticeType, 1, true);
                                        writeBits(46, 1, true);
                                        writeBits(nextState, 1, true);
                                        break done;
                                    case 20:
                                    case 40:
                                    case 112:
                                        writeBits(10, 1, true);
                                        writeBits(counterCz, 2, true);
                                        writeBits(13, 1, true);
                                        writeBits(GameData.firstSettingValues[selectedMap], 1, true);
                                        break done;
                                    case 21:
                                        writeBits(100, 1, true);
                                        writeBits(GameConfig.versionCode, 2, true);
                                        writeBits(8, 1, true);
                                        writeBits(GameData.chatTimes[entryIndex], 4, true);
                                        writeBits(41, 1, true);
                                        writeBits(1, 1, true);
                                        writeBits(42, 1, true);
                                        writeBits(GameData.gameAttributes[0][entryIndex] >> 1, 1, true);
                                        break done;
                                    case 38:
                                        writeBits(8, 1, true);
                                        writeBits(GameData.playerId, 4, true);
                                        writeBits(70, 1, true);
                                        writeBits(GameData.gameLoop.sideFlag2 ^ GameData.engine.battleResult - 1, 1, true);
                                        writeBits(71, 1, true);
                                        writeBits(GameData.scoreA[GameData.gameLoop.sideFlag2 ^ GameData.gameLoop.sideFlag]
                                                + Math.max(GameData.scoreB[GameData.gameLoop.sideFlag2 ^ GameData.gameLoop.sideFlag], 0), 4, true);
                                        writeBits(72, 1, true);
                                        value = GameData.scoreA[GameData.gameLoop.sideFlag2 ^ GameData.gameLoop.sideFlag ^ 1]
                                                + Math.max(GameData.scoreB[GameData.gameLoop.sideFlag2 ^ GameData.gameLoop.sideFlag ^ 1], 0);
                                        break valueField;
                                    case 41:
                                        writeBits(14, 1, true);
                                        writeBits(pageIndex, 4, true);
                                        break;
                                    // Cases without a break fall into the next one and add its
                                    // fields too: 52 into 42 and 51, 62 into 67 and then 63 and
                                    // 65, 49 into 91, and 81 into 82 and then 71.
                                    case 52:
                                        writeBits(13, 1, true);
                                        writeBits(GameData.firstSettingValues[selectedMap], 1, true);
                                    case 42:
                                    case 51:
                                        writeBits(8, 1, true);
                                        value = targetId;
                                        break valueField;
                                    case 43:
                                        break;
                                    case 44:
                                    case 45:
                                        writeBits(8, 1, true);
                                        value = pageIndex;
                                        break valueField;
                                    case 47:
                                        writeBits(60, 1, true);
                                        writeBits(GameData.menuItemCount, 1, true);
                                        for (int i = 0; i < GameData.menuItemCount; i++) {
                                            writeBits(GameData.menuItems[i], 1, true);
                                        }
                                        writeBits(61, 1, true);
                                        writeBits(GameData.chatCaret, 2, true);
                                        for (int i = 0; i < GameData.chatCaret; i++) {
                                            writeBits(GameData.defaultChatBuffer[i], 1, true);
                                        }
                                        break done;
                                    case 49:
                                        writeBits(10, 1, true);
                                        writeBits(counterCz, 2, true);
                                        writeBits(11, 1, true);
                                        writeBits(optionA, 1, true);
                                        writeBits(13, 1, true);
                                        writeBits(GameData.firstSettingValues[selectedMap], 1, true);
                                    case 91:
                                        writeBits(8, 1, true);
                                        writeBits(historyMode ? 40 : flagBc ? 31 : flagBeta ? argumentIndex : GameData.playerIds[entryIndex], 4, true);
                                        break done;
                                    case 50:
                                        writeBits(8, 1, true);
                                        value = GameData.gameValues[0][entryIndex];
                                        break valueField;
                                    case 62:
                                        writeBits(26, 1, true);
                                        writeBits(GameData.entries[slotIndex], 4, true);
                                    case 67:
                                        writeBits(25, 1, true);
                                        writeBits(prevArgB, 1, true);
                                        writeBits(27, 1, true);
                                        writeBits(dataSlot, 1, true);
                                        writeBits(12, 1, true);
                                        writeBits(GameData.selectedTier, 1, true);
                                    case 63:
                                    case 65:
                                        writeBits(8, 1, true);
                                        value = targetId;
                                        break valueField;
                                    case 68:
                                        writeBits(8, 1, true);
                                        value = GameData.gridIds[GameData.gridRow][GameData.gridColumn];
                                        break valueField;
                                    case 69:
                                        writeBits(8, 1, true);
                                        value = GameData.playerId;
                                        break valueField;
                                    case 70:
                                        writeBits(90, 1, true);
                                        writeBits(GameData.pointsAdded[0], 1, true);
                                        writeBits(91, 1, true);
                                        writeBits(GameData.pointsAdded[1], 1, true);
                                        writeBits(92, 1, true);
                                        writeBits(GameData.pointsAdded[2], 1, true);
                                        writeBits(93, 1, true);
                                        writeBits(GameData.pointsAdded[3], 1, true);
                                        writeBits(94, 1, true);
                                        writeBits(GameData.pointsAdded[4], 1, true);
                                        break done;
                                    case 81:
                                        writeBits(8, 1, true);
                                        writeBits(targetId, 4, true);
                                    case 82:
                                        writeBits(81, 1, true);
                                        writeBits(GameData.playerIds[mapScrollY % 20], 4, true);
                                    case 71:
                                        writeBits(10, 1, true);
                                        writeBits(counterCz, 2, true);
                                        writeBits(11, 1, true);
                                        writeBits(hasCustomCount ? customCount : 20, 1, true);
                                        writeBits(13, 1, true);
                                        writeBits(20, 1, true);
                                        writeBits(100, 1, true);
                                        writeBits(GameConfig.versionCode, 2, true);
                                        writeBits(17, 1, true);
                                        writeBits(GameLoop.bookKind, 1, true);
                                        break done;
                                    case 80:
                                        writeBits(80, 1, true);
                                        writeBits(roundIndex + 1, 1, true);
                                        break done;
                                    case 83:
                                        writeBits(8, 1, true);
                                        // Tag 8 here carries a list kind: 4 for action 47, 3 with
                                        // flagBf, 1, 7 or 8 for action 48 by argument, 6 for 123,
                                        // 5 for argument 11, and 2 otherwise.
                                        writeBits(currentAction == 47 ? 4
                                                : flagBf ? 3
                                                : currentAction == 48 ? actionArg == 3 ? 1 : actionArg == 4 ? 7 : 8
                                                : currentAction == 123 ? 6 : actionArg == 11 ? 5 : 2, 4, true);
                                        break done;
                                    case 84:
                                        writeBits(8, 1, true);
                                        value = 1;
                                        break valueField;
                                    case 108:
                                        writeBits(8, 1, true);
                                        value = entryIndex;
                                        break valueField;
                                    case 109:
                                        writeBits(10, 1, true);
                                        writeBits(counterCz, 2, true);
                                        writeBits(11, 1, true);
                                        writeBits(keyKind, 1, true);
                                        writeBits(13, 1, true);
                                        writeBits(GameData.firstSettingValues[selectedMap], 1, true);
                                        break done;
                                    case 113:
                                        writeBits(8, 1, true);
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
                                    writeBits(24, 1, true);
                                    writeBits(GameData.menuItemCount, 2, true);
                                    for (int i = 0; i < GameData.menuItemCount; i++) {
                                        writeBits(GameData.menuItems[i], 1, true);
                                    }
                                }
                                writeBits(10, 1, true);
                                writeBits(counterCz, 2, true);
                                writeBits(11, 1, true);
                                // Tag 11 carries 7 whenever flagA is set. Otherwise request 41
                                // sends 30 in alternateMode, tab 20 to 23, 6, 5 or 8 by mode, or
                                // optionA; other requests send tab 20 to 23, 3 or optionB.
                                writeBits(flagA ? 7 : GameData.request.sequenceNo == 41
                                        ? alternateMode ? 30 : flagBf && canSend ? tabIndex + 20 : flagBc && keyScreenMode ? 6 : flagAlpha ? 5 : modeCode != 0 ? 8 : optionA
                                        : flagBf ? tabIndex + 20 : flagBc ? 3 : optionB, 1, true);
                                writeBits(13, 1, true);
                                writeBits(GameData.firstSettingValues[selectedMap], 1, true);
                                if (!alternateMode) {
                                    break done;
                                }
                                writeBits(8, 1, true);
                                value = GameData.pageIds[slotBl];
                            }
                            writeBits(value, 4, true);
                            break done;
                        }

                        writeBits(100, 1, true);
                        writeBits(GameConfig.versionCode, 2, true);
                        writeBits(17, 1, true);
                        writeBits(GameLoop.bookKind, 1, true);
                        writeBits(6, 1, true);
                        writeBits(GameConfig.portalId, 1, true);
                        if (GameData.request.sequenceNo == 2) {
                            // request 2 sends the hash of the text and the password bytes instead of the raw bytes
                            String text = currentText;
                            for (int i = 0; i < GameData.passwordLength; i++) {
                                text = text + (char) (GameData.secondaryItems[i] & 0xff);
                            }

                            // The hash is 32 chars; if hashing failed, an empty field with length
                            // 0 is sent.
                            String hashed = hashText(text);
                            writeBits(3, 1, true);
                            writeBits(hashed.length(), 1, true);
                            for (int i = 0; i < hashed.length(); i++) {
                                writeBits(hashed.charAt(i), 1, true);
                            }
                        } else {
                            writeBits(3, 1, true);
                            writeBits(GameData.passwordLength, 1, true);
                            for (int i = 0; i < GameData.passwordLength; i++) {
                                writeBits(GameData.secondaryItems[i], 1, true);
                            }
                        }
                        writeBits(24, 1, true);
                        writeBits(currentText.length(), 2, true);
                        for (int i = 0; i < currentText.length(); i++) {
                            writeBits(currentText.charAt(i), 1, true);
                        }
                        writeBits(2, 1, true);
                        writeBits(GameData.loginLength, 1, true);
                        for (int i = 0; i < GameData.loginLength; i++) {
                            writeBits(GameData.primaryItems[i], 1, true);
                        }

                        if (extraText != "") {
                            writeBits(120, 1, true);
                            writeBits(extraText.length(), 2, true);
                            for (int i = 0; i < extraText.length(); i++) {
                                writeBits(extraText.charAt(i), 1, true);
                            }
                        }
                    }
                    // These requests also carry currentText under tag 24, and 81, 82, 80 and 72
                    // record the time through GameLoop.markTime.
                    if (GameData.request.sequenceNo == 47 || GameData.request.sequenceNo == 81 || GameData.request.sequenceNo == 82 || GameData.request.sequenceNo == 80 || GameData.request.sequenceNo == 72 || GameData.request.sequenceNo == 105) {
                        writeBits(24, 1, true);
                        writeBits(currentText.length(), 2, true);
                        for (int i = 0; i < currentText.length(); i++) {
                            writeBits(currentText.charAt(i), 1, true);
                        }
                    }

                    if (GameData.request.sequenceNo == 81 || GameData.request.sequenceNo == 82 || GameData.request.sequenceNo == 80 || GameData.request.sequenceNo == 72) {
                        GameLoop.markTime();
                    }
                    break;
            }
        }
        // The checksum value is taken before its own two bytes are added to it, and it is written
        // without the mask.
        writeBits(checksum, 2, false);
        // flush the incomplete last group
        if (dragX > 0) {
            // A last group of 1 or 2 bytes becomes 2 or 3 characters, without padding.
            encodeBase64Group(GameData.packetBuffer, GameData.packetLength - dragX, dragX);
            dragX = 0;
            GameData.packetLength++;
        }
        // Each buffer byte becomes one payload char.
        for (int i = 0; i < GameData.packetLength; i++) {
            GameData.request.payload += (char) (GameData.packetBuffer[i] & 0xff);
        }

        // Plain query parameters follow the encoded payload: core is 2 when difficulty has bit
        // value 4 and 1 when only bit value 2 is set; g and a are added to battle reports with a
        // grid mark or a snapshot; p and t are added to requests 4 and below.
        if ((difficulty & 6) != 0) {
            GameData.request.payload += "&core=" + ((difficulty & 4) != 0 ? 2 : 1);
        }

        if (kind == 3 && gridCol > 0) {
            GameData.request.payload += "&g=" + gridCol + "_" + cursorRow + "_" + cursorCol;
        }

        if (kind == 3 && attackSlot >= 0) {
            GameData.request.payload += "&a=" + attackSlot + "_" + attackX + "_" + attackY + "_" + attackZ + "_" + attackW + "_" + attackV + "_" + attackU;
        }

        if (kind == -1 && GameData.request.sequenceNo <= 4) {
            GameData.request.payload += "&p=" + GameLoop.keyText;
            GameData.request.payload += "&t=1";
        }
    }

    /**
     * Empties group index: every member loses bit 1 << index in its 2929 flags before the count in
     * slot 50 is zeroed, and clearCount is reset too. Group 0 is the current selection from
     * markTilesInArea, and moveUnits copies it into groups 1 to 4.
     */
    final void clearTableEntry(int index) {
        for (int i = 0; i < GameData.gameLoop.tableA[index][50]; i++) {
            GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[index][i] + 2929] &= ~(1 << index);
        }

        // slot 50 holds the number of linked entries
        GameData.gameLoop.tableA[index][50] = 0;
        clearCount = 0;
    }

    /**
     * connectionType 0 always passes; 1 passes only before request.lastTime is set, and 2 only
     * after.
     */
    final boolean isConditionMet() {
        return connectionType == 0
                || connectionType == 1 && GameData.request.lastTime == 0L
                || connectionType == 2 && GameData.request.lastTime != 0L;
    }

    /**
     * Reads byteCount big-endian bytes at readPosition and advances that cursor. Example: bytes 01
     * 02 with byteCount 2 give 258. loadMap depends on the running cursor.
     */
    final int readInt(int byteCount) {
        int result = 0;

        // big-endian
        for (int i = 0; i < byteCount; i++) {
            result += (code[readPosition + i] & 0xff) << (byteCount - 1 - i) * 8;
        }

        readPosition += byteCount;
        return result;
    }

    /**
     * Each request gets a fresh random keyStream, and nextState 1 makes runCommands return to
     * lastState unless the reply changes nextState.
     */
    final void start() {
        keyStream = GameData.engine.nextRandom(-1) & 0x7fffffff;
        buildPacket(-1);
        nextState = 1;
    }

    /**
     * Rows 22 to 27 each get a label from map table 96, a colon and a value, separated by blank
     * lines. Row 22 shows the page text, row 26 a range from tables 91 and 92, row 27 a number
     * with hint 0, or hint 1 when the value is 127 or more. Rows 23 to 25 look up option text
     * through tables 94 and 95 with offsetBm, offsetBn and offsetBo.
     */
    final void buildStatusLine() {
        String line = "";

        for (int row = 22; row <= 27; row++) {
            if (row > 22) {
                line = line + "&";
                line = line + "&";
            }

            String head = line + ScrollableText.texts[0][(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[96] + row] & 0xff) + 0];
            head = head + ":";
            head = head + "&";
            String value;
            StringBuilder builder;
            switch (row) {
                case 22:
                    // built fresh so that the identity check below does not mistake it for the empty literal
                    builder = new StringBuilder().append("");
                    value = builder.append(GameData.pageTexts[0][slotBl]).toString();
                    break;
                case 26:
                    value = (int) GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[91] + offsetBp] + " - " + (int) GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[92] + offsetBp];
                    break;
                case 27:
                    builder = new StringBuilder().append("");
                    if (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[93] + offsetBq] < 127) {
                        value = builder.append((int) GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[93] + offsetBq] + " " + ScrollableText.getHint(0)).toString();
                        break;
                    }
                    value = builder.append(ScrollableText.getHint(1)).toString();
                    break;
                default:
                    value = "";
                    break;
            }

            // Rows 23, 24 and 25 have no direct value and take the else branch.
            if (value != "") {
                line = head + value;
            } else {
                int offset = row == 23 ? offsetBm : row == 24 ? offsetBn : offsetBo;
                line = head + ScrollableText.texts[0][(GameData.gameLoop.mapData[offset + (GameData.gameLoop.mapOffsets[94] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + row])] & 0xff) + 0];
            }
        }

        ScrollableText.setLastEntry(line, 1);
    }

    /**
     * Runs once for each reply marked retryPending. A signal or reply flag left from the previous
     * reply becomes 2 when commands are pending and 0 otherwise. runCommands may set it to 1
     * again, and only a 1 survives the end of its pass.
     */
    final void processRequest() {
        options = null;
        if (GameData.request.retryPending) {
            try {
                if (signalFlag > 0) {
                    signalFlag = (byte) (codeLength > 0 ? 2 : 0);
                }

                if (replyFlag > 0) {
                    replyFlag = (byte) (codeLength > 0 ? 2 : 0);
                }

                runCommands();
                // Request 30 advances runState 1 to 2 and clears the selection and wait ticks.
                if (GameData.request.currentId == 30 && GameData.gameLoop.runState == 1) {
                    GameData.gameLoop.runState = 2;
                    GameData.selectedUnit = -1;
                    GameData.waitTicks = 0;
                }

                if (GameData.request.currentId == 55) {
                    GameData.gameLoop.exitGame((String) null);
                }
            } catch (Exception e) {
                // On any exception the rest of the reply is dropped and errorState becomes 7; a
                // wait in 14 for most request ids then moves to 63.
                codeLength = 0;
                GameData.errorState = 7;
                if (currentAction == 14 && !GameData.gameLoop.hostMode && GameData.request.currentId != 60 && GameData.request.currentId != 0 && GameData.request.currentId != 39 && GameData.request.currentId != 31 && GameData.request.currentId != 30) {
                    handleAction(63, true);
                }
            }

            GameData.request.retryPending = false;
        }
    }

    /**
     * Milliseconds between tryStartNextTurn requests in stateCode 2; loadHeader sets it and
     * clampTimeouts keeps it within 1000 to 40000.
     */
    int limitMs;
    /**
     * Milliseconds between tryStartNextTurn requests outside stateCode 2, kept within 2000 to
     * 60000.
     */
    int longDelay;
    int gridCols;
    int resultCode;
    int difficultyLevel;
    byte auxMode;
    boolean inviteMode;
    boolean inviteReady;
    boolean challengeMode;
    int optionC;
    String labelText;
    /**
     * Milliseconds between tryStartTurn requests, kept within 2000 to 60000.
     */
    int cooldown;
    boolean connected;
    /**
     * Which loader filled the list tables: 1 for loadRecordList, 2 for loadSingleRecord, 3 for
     * loadKindEntries. handleAction checks it before 45, 20 and 107.
     */
    byte listKind = 0;

    /**
     * Reads two 32-bit start seeds, then starts the game with action 41, a return to 1 and a reset
     * engine; the engine is reset after the switch.
     */
    final void loadStartState() {
        int n = 0;
        for (int n2 = 0; n2 < 2; ++n2) {
            n = n2 * 4;
            GameData.startSeeds[n2] = ((code[bufferOffset + n + 0] & 0xFF) << 24) | ((code[bufferOffset + n + 1] & 0xFF) << 16) | ((code[bufferOffset + n + 2] & 0xFF) << 8) | (code[bufferOffset + n + 3] & 0xFF);
        }
        lastOption = 0;
        started = true;
        GameData.gameLoop.paused = false;
        handleAction(41, true);
        lastState = 1;
        lastPhase = 0;
        waiting = false;
        GameData.engine.reset();
    }

    /**
     * A session key and a 16-bit record count come first, then records parsed by readRecord from
     * offset 6, each call returning its own length. Ends with 29 in chat mode and 79 otherwise.
     */
    final void loadEntries() {
        sessionKey = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        int n = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        recordIndex = 0;
        int n2 = 6;
        for (int i = 0; i < n; ++i) {
            n2 += readRecord(n2);
            ++recordIndex;
        }
        handleAction(!GameData.chatMode ? 79 : 29, true);
        waiting = false;
    }

    /**
     * Seven big-endian 16-bit rates; runScript uses entries 4 and 5 to scale research time and
     * cost, and handleAction uses entry 0 for one item flag.
     */
    final void loadShortTable() {
        for (int n = 0; n < 7; ++n) {
            int n2 = n * 2;
            GameData.upgradeRates[n] = (short)(((code[this.bufferOffset + n2] & 0xFF) << 8) + (code[n2 + 1 + this.bufferOffset] & 0xFF));
        }
    }

    /**
     * Accepted only if the declared 16-bit length equals the map bytes from mapOffsets[37] to [74]
     * plus two bytes for each mapIndex entry from mapLengths[5] to [7]; otherwise the command is
     * ignored. Example: 40 bytes and 10 entries need length 60.
     */
    final void loadTerrainTiles() {
        if (((code[this.bufferOffset] & 0xFF) << 8) + (code[this.bufferOffset + 1] & 0xFF) == GameData.gameLoop.mapOffsets[74] - GameData.gameLoop.mapOffsets[37] + (GameData.gameLoop.mapLengths[7] - GameData.gameLoop.mapLengths[5]) * 2) {
            int n = this.bufferOffset + 2;
            for (int n2 = GameData.gameLoop.mapOffsets[37]; n2 < GameData.gameLoop.mapOffsets[74]; ++n2) {
                GameData.gameLoop.mapData[n2] = code[n++];
            }
            for (int n3 = GameData.gameLoop.mapLengths[5]; n3 < GameData.gameLoop.mapLengths[7]; ++n3) {
                // These pairs are low byte first, unlike the rest of the reply: 0x34, 0x12 give
                // 0x1234.
                GameData.gameLoop.mapIndex[n3] = (short)(((code[n + 1] & 0xFF) << 8) + (code[n] & 0xFF));
                n += 2;
            }
        }
    }

    /**
     * Framed like loadEntries, but the records go through readRecord2. listKind 3 marks the
     * source. The target is 106 in alternate, tab or key mode, 46 when a page id is set, and 19
     * otherwise.
     */
    final void loadKindEntries() {
        sessionKey = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        int n3 = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        recordIndex = 0;
        int n4 = 6;
        for (int i = 0; i < n3; ++i) {
            n4 += readRecord2(n4);
            ++recordIndex;
        }
        listKind = (byte)3;
        boolean bl = alternateMode || flagBf && canSend || flagBc && keyScreenMode;
        int n5 = bl ? 106 : (pageIndex > 0 ? 46 : 19);
        handleAction(n5, true);
        waiting = false;
    }

    /**
     * Compares the record's id with the local key to pick the side. The six side bytes follow the
     * id, 2 bytes, a length-prefixed name and 12 more bytes; example: a 5-byte name puts them at
     * offset 24. For the opponent, the 16-bit value after them becomes opponentScore.
     */
    final void loadUnitRecord() {
        int n = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        // our own record goes to our side, any other to the opponent's
        int by = n == computeChecksum() ? GameData.gameLoop.sideFlag : GameData.gameLoop.sideFlag ^ 1;
        int n2 = this.bufferOffset + 6 + 1 + (code[this.bufferOffset + 6 + 0] & 0xFF) + 12;
        for (int n3 = 0; n3 < 6; ++n2, ++n3) {
            GameData.sideInfo[by][n3] = (byte)(this.code[n2] & 0xFF);
        }
        if (n != computeChecksum()) {
            GameData.gameLoop.opponentScore = ((code[n2] & 0xFF) << 8) + (code[n2 + 1] & 0xFF);
        }
    }

    /**
     * A session key, then a count stored directly in recordIndex, then per entry: id, name, score,
     * slot limit, two 32-bit stats and one 16-bit stat, two 16-bit room values, a 32-bit room
     * value, three medals and a clan name.
     */
    final void loadRecordList() {
        int n = this.bufferOffset + 6;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5;
        sessionKey = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
        recordIndex = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        for (n5 = 0; n5 < recordIndex; ++n5) {
            GameData.playerIds[n5] = ((code[n + 0] & 0xFF) << 24) | ((code[n + 1] & 0xFF) << 16) | ((code[n + 2] & 0xFF) << 8) | (code[n + 3] & 0xFF);
            n += 4;
            n2 = code[n++] & 0xFF;
            GameData.playerNameOffsets[n5 + 1] = GameData.playerNameOffsets[n5];
            for (n3 = 0; n3 < n2; ++n3) {
                GameData.playerNames[GameData.playerNameOffsets[n5 + 1]++] = code[n++];
            }
            GameData.playerScores[n5] = ((code[n + 0] & 0xFF) << 24) | ((code[n + 1] & 0xFF) << 16) | ((code[n + 2] & 0xFF) << 8) | (code[n + 3] & 0xFF);
            n += 4;
            GameData.slotLimits[n5] = ((code[n + 0] & 0xFF) << 24) | ((code[n + 1] & 0xFF) << 16) | ((code[n + 2] & 0xFF) << 8) | (code[n + 3] & 0xFF);
            n += 4;
            for (n2 = 0; n2 < 3; ++n2) {
                if (n2 < 2) {
                    GameData.playerStats[n2][n5] = ((code[n++] & 0xFF) << 24) | ((code[n++] & 0xFF) << 16) | ((code[n++] & 0xFF) << 8) | (code[n++] & 0xFF);
                    continue;
                }
                GameData.playerStats[n2][n5] = ((code[n++] & 0xFF) << 8) + (code[n++] & 0xFF);
            }
            n3 = ((code[n++] & 0xFF) << 8) + (code[n++] & 0xFF);
            GameData.roomIds[n5] = (short)n3;
            n3 = ((code[n++] & 0xFF) << 8) + (code[n++] & 0xFF);
            GameData.roomSizes[n5] = (short)n3;
            n3 = ((code[n + 0] & 0xFF) << 24) | ((code[n + 1] & 0xFF) << 16) | ((code[n + 2] & 0xFF) << 8) | (code[n + 3] & 0xFF);
            GameData.roomValues[n5] = n3;
            n += 4;
            for (n2 = 0; n2 < 3; ++n2) {
                GameData.playerMedals[n2][n5] = (short)(((code[n + 0] & 0xFF) << 8) + (code[n + 1] & 0xFF));
                n += 2;
            }
            n4 = code[n++] & 0xFF;
            GameData.clanNameOffsets[n5 + 1] = GameData.clanNameOffsets[n5];
            for (n3 = 0; n3 < n4; ++n3) {
                GameData.clanNames[GameData.clanNameOffsets[n5 + 1]++] = code[n++];
            }
        }
        listKind = (byte)1;
        boolean bl = flagBf || flagBc;
        int n6 = bl ? 107 : 20;
        handleAction(n6, true);
        // With pageIndex set, actionArg points at the entry whose id equals it; if none matches,
        // actionArg keeps the value handleAction just gave it.
        if (pageIndex > 0) {
            for (n5 = 0; n5 < recordIndex; ++n5) {
                if (pageIndex != GameData.playerIds[n5]) continue;
                actionArg = n5;
                break;
            }
        }
        waiting = false;
    }

    /**
     * Overwrites entry chosenIndex in place and reads the long name and info into nameBytes and
     * infoBytes for showEntryDetails. listKind becomes 2 unless the full list (1) is loaded, which
     * lets handleAction's 45 pass its listKind check. Online with back target 1 it opens 44,
     * otherwise 45.
     */
    final void loadSingleRecord() {
        int n = 0;
        int n3;
        int n4 = this.bufferOffset;
        GameData.playerIds[GameData.chosenIndex] = ((code[n4 + 0] & 0xFF) << 24) | ((code[n4 + 1] & 0xFF) << 16) | ((code[n4 + 2] & 0xFF) << 8) | (code[n4 + 3] & 0xFF);
        n4 += 4;
        n = code[n4++] & 0xFF;
        GameData.playerNameOffsets[GameData.chosenIndex + 1] = GameData.playerNameOffsets[GameData.chosenIndex];
        for (n3 = 0; n3 < n; ++n3) {
            GameData.playerNames[GameData.playerNameOffsets[GameData.chosenIndex + 1]++] = code[n4++];
        }
        GameData.playerScores[GameData.chosenIndex] = ((code[n4 + 0] & 0xFF) << 24) | ((code[n4 + 1] & 0xFF) << 16) | ((code[n4 + 2] & 0xFF) << 8) | (code[n4 + 3] & 0xFF);
        n4 += 4;
        GameData.slotLimits[GameData.chosenIndex] = ((code[n4 + 0] & 0xFF) << 24) | ((code[n4 + 1] & 0xFF) << 16) | ((code[n4 + 2] & 0xFF) << 8) | (code[n4 + 3] & 0xFF);
        n4 += 4;
        for (n3 = 0; n3 < 3; ++n3) {
            if (n3 < 2) {
                GameData.playerStats[n3][GameData.chosenIndex] = ((code[n4++] & 0xFF) << 24) | ((code[n4++] & 0xFF) << 16) | ((code[n4++] & 0xFF) << 8) | (code[n4++] & 0xFF);
                continue;
            }
            GameData.playerStats[n3][GameData.chosenIndex] = ((code[n4++] & 0xFF) << 8) + (code[n4++] & 0xFF);
        }
        GameData.nameLength = code[n4++] & 0xFF;
        for (n3 = 0; n3 < GameData.nameLength; ++n3) {
            GameData.nameBytes[n3] = code[n4++];
        }
        GameData.infoLength = ((code[n4++] & 0xFF) << 8) + (code[n4++] & 0xFF);
        for (n3 = 0; n3 < GameData.infoLength; ++n3) {
            GameData.infoBytes[n3] = code[n4++];
        }
        n3 = ((code[n4++] & 0xFF) << 8) + (code[n4++] & 0xFF);
        GameData.roomIds[GameData.chosenIndex] = (short)n3;
        n3 = ((code[n4++] & 0xFF) << 8) + (code[n4++] & 0xFF);
        GameData.roomSizes[GameData.chosenIndex] = (short)n3;
        GameData.roomValues[GameData.chosenIndex] = ((code[n4 + 0] & 0xFF) << 24) | ((code[n4 + 1] & 0xFF) << 16) | ((code[n4 + 2] & 0xFF) << 8) | (code[n4 + 3] & 0xFF);
        n4 += 4;
        for (n = 0; n < 3; ++n) {
            GameData.playerMedals[n][GameData.chosenIndex] = (short)(((code[n4 + 0] & 0xFF) << 8) + (code[n4 + 1] & 0xFF));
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

    /**
     * pageCount is the list's total size from the 32-bit header, while the 16-bit count is how
     * many items this reply carries. Only a wait in 14 for 48, 53 or 47 switches screens: 47 goes
     * to 60, the others to 53 with actionArg restored from progressLevel. Otherwise waiting is
     * left as it is.
     */
    final void loadDialogEntries() {
        int n = 6;
        pageCount = ((code[this.bufferOffset + 0] & 0xFF) << 24) | ((code[this.bufferOffset + 1] & 0xFF) << 16) | ((code[this.bufferOffset + 2] & 0xFF) << 8) | (code[this.bufferOffset + 3] & 0xFF);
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

    /**
     * Appends new messages, first dropping the oldest that would not fit. Example: capacity 100,
     * 95 stored and 10 arriving drop 5. Text, part text and offsets shift down by the first kept
     * entry's offsets, and the per-message arrays move down by 5.
     */
    final void scrollWindow() {
        int n4 = ((code[this.bufferOffset + 4] & 0xFF) << 8) + (code[this.bufferOffset + 5] & 0xFF);
        // active, set on entering 16, asks for a full rewrap from message 0 and a jump to the last
        // message; it is consumed here.
        boolean bl = active;
        active = false;
        // drop the oldest messages so the new ones fit
        if (GameData.messageCount + n4 > GameData.listCapacity) {
            int n5 = GameData.messageCount + n4 - GameData.listCapacity;
            if (!bl) {
                GameData.textBox.scrollBy(n5);
            }
            for (int i = GameData.messageOffsets[n5]; i < GameData.messageOffsets[GameData.messageCount]; ++i) {
                GameData.messageChars[i - GameData.messageOffsets[n5]] = GameData.messageChars[i];
            }
            for (int i = 0; i < 2; ++i) {
                for (int j = GameData.pairOffsets[i][n5]; j < GameData.pairOffsets[i][GameData.messageCount]; ++j) {
                    GameData.pairText[i][j - GameData.pairOffsets[i][n5]] = GameData.pairText[i][j];
                }
            }
            int n6 = GameData.messageOffsets[n5];
            int n7 = GameData.pairOffsets[0][n5];
            int n8 = GameData.pairOffsets[1][n5];
            for (int i = n5; i <= GameData.messageCount; ++i) {
                GameData.messageOffsets[i - n5] = (short)(GameData.messageOffsets[i] - n6);
                for (int j = 0; j < 2; ++j) {
                    GameData.pairOffsets[j][i - n5] = (short)(GameData.pairOffsets[j][i] - (j == 0 ? n7 : n8));
                }
            }
            for (int i = n5; i < GameData.messageCount; ++i) {
                GameData.messageTypes[i - n5] = GameData.messageTypes[i];
                for (int j = 0; j < 2; ++j) {
                    GameData.messageFlags[j][i - n5] = GameData.messageFlags[j][i];
                }
                GameData.messageAuthors[i - n5] = GameData.messageAuthors[i];
                GameData.messageTimes[i - n5] = GameData.messageTimes[i];
            }
            GameData.messageCount -= n5;
            // Unless the view follows new messages, scrollPosition moves up with the dropped
            // entries, stopping at 0.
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
            // Only the new messages are wrapped unless a full rewrap was asked for. The view jumps
            // to the last message when it follows new ones, when the list was empty, or on a full
            // rewrap.
            GameData.textBox.wrapText(GameData.chatTop, GameData.chatWidth, GameData.moveY, !bl ? GameData.messageCount - n4 : 0);
            if (actionPending || GameData.messageCount - n4 <= 0 || bl) {
                GameData.scrollPosition = GameData.messageCount - 1;
            }
        }
    }

    /**
     * The count is a signed byte, and each id is a single signed byte stored in playerIds; names
     * go into nameData. Ends with action 88.
     */
    final void loadSimpleList() {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        recordIndex = code[this.bufferOffset + 0];
        n = this.bufferOffset + 1;
        for (int i = 0; i < recordIndex; ++i) {
            GameData.playerIds[i] = (byte)this.code[n++];
            n2 = code[n++] & 0xFF;
            GameData.nameOffsets[i + 1] = GameData.nameOffsets[i];
            for (n3 = 0; n3 < n2; ++n3) {
                GameData.nameData[GameData.nameOffsets[i + 1]++] = code[n++];
            }
        }
        handleAction(88, true);
        waiting = false;
    }

    /**
     * Per entry: a 32-bit id into entryIds, a title, and a name into nameBytes, the buffer
     * loadSingleRecord also uses, each text with a length byte. The target is 110 - keyKind: 110
     * for keyKind 0 and 109 for keyKind 1.
     */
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
                GameData.titleChars[GameData.titleOffsets[i + 1]++] = code[n++];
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

    /**
     * Copies the workBuffer saved by loadSetup to the start of code. If it is missing or longer
     * than code, the copy stops at the failure and the exception is dropped.
     */
    final void copyWorkBuffer() {
        try {
            for (int n = 0; n < GameData.workLength; ++n) {
                code[n] = GameData.workBuffer[n];
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the profile as a single record. The old store is deleted, then the license code,
     * both levels, format byte 3, login and password (each length followed by the full array), the
     * version, eight option bytes, extraText and the saved items are written, scrambled and added.
     * loadProfile reads the fields back in the same order.
     */
    final void saveProfile() {
        try {
            RecordStore.delete("aow2olhc");
        } catch (Exception e) {
            // the store may not exist yet
        }
        try {
            RecordStore recordStore = RecordStore.open("aow2olhc", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(GameData.gameLoop.licenseCode);
            dataOutputStream.writeByte(GameData.gameLoop.lastLevel);
            dataOutputStream.writeByte(GameData.gameLoop.level);
            // profile format version
            dataOutputStream.writeByte(3);
            dataOutputStream.writeByte(GameData.loginLength);
            // The whole primaryItems array is written, not just loginLength bytes, so
            // loadProfile's read into the same array lines up only while the array sizes stay the
            // same.
            dataOutputStream.write(GameData.primaryItems);
            dataOutputStream.writeByte(GameData.passwordLength);
            dataOutputStream.write(GameData.secondaryItems);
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
            dataOutputStream.writeByte(GameData.savedItemCount);
            for (int i = 0; i < GameData.savedItemCount; ++i) {
                dataOutputStream.writeByte(GameData.savedItems[i]);
            }
            byte[] byArray = byteArrayOutputStream.toByteArray();
            byArray = BattleMap.scramble(byArray);
            dataOutputStream.close();
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads and checks the profile, applies defaults when it is missing or fails the check, picks
     * the first action, and saves the profile back when no exception occurred.
     */
    final void loadProfile() {
        try {
            // tickMark starts at 0 here because the check below XORs it in.
            GameData.gameLoop.tickPhase = GameData.gameLoop.mapData[32];
            GameData.gameLoop.tickStep = GameData.gameLoop.mapData[33];
            GameData.gameLoop.tickMark = 0;
            RecordStore recordStore = RecordStore.open("aow2olhc", true);
            byte by = 0;
            if (recordStore.getRecordCount() > 0) {
                // Record 1 is the only record saveProfile writes.
                byte[] byArray = BattleMap.unscramble(recordStore.readRecord(1));
                DataInputStream dataInputStream = null;
                try {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    GameData.gameLoop.licenseCode = dataInputStream.readInt();
                    GameData.gameLoop.lastLevel = dataInputStream.readByte();
                    GameData.gameLoop.level = dataInputStream.readByte();
                    by = dataInputStream.readByte();
                    GameData.loginLength = dataInputStream.readByte();
                    dataInputStream.read(GameData.primaryItems);
                    GameData.passwordLength = dataInputStream.readByte();
                    dataInputStream.read(GameData.secondaryItems);
                    // The saved versionCode is read and ignored.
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
                    GameData.savedItemCount = dataInputStream.readByte();
                    for (int i = 0; i < GameData.savedItemCount; ++i) {
                        GameData.savedItems[i] = dataInputStream.readByte();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            // A format byte below 3, or no record at all, counts as an invalid profile.
            boolean bl = by >= 3;
            boolean bl2 = bl;
            if (bl2) {
                int n3;
                bl2 = GameData.gameLoop.setLicenseCode(GameData.gameLoop.licenseCode);
                // The loop leaves a value nonzero exactly when it starts nonzero, so the check
                // passes only when the four XORed values cancel to zero.
                int n4 = GameData.gameLoop.tickPhase ^ GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[0] + 38] ^ GameData.gameLoop.tickStep ^ GameData.gameLoop.tickMark;
                for (n3 = 0; n3 < 8; ++n3) {
                    n4 = n4 >> 1 | n4 & 1;
                }
                if (bl2) {
                    bl2 = n4 == 0;
                }
            }
            recordStore.close();
            // no valid profile: fall back to defaults
            if (!bl2) {
                GameData.gameLoop.setLicenseCode(0);
                GameData.gameLoop.lastLevel = -1;
                // The defaults depend on bookKind: 0 takes the last setting entries, 1 takes
                // entries 2 and 1, and any other value takes entry 0.
                selectedMap = GameLoop.bookKind == 0 ? GameData.firstSettingValues.length - 1 : (GameLoop.bookKind == 1 ? 2 : 0);
                campaignIndex = GameLoop.bookKind == 0 ? GameData.secondSettingValues.length - 1 : (GameLoop.bookKind == 1 ? 1 : 0);
                difficultyLevel = 1;
                // connectionType comes from the DCNTYPE setting, with default 1.
                connectionType = GameConfig.getInt("DCNTYPE", 1);
                GameData.savedItems[0] = 43;
                GameData.savedItems[1] = 55;
                GameData.savedItemCount = 2;
            }
            if (connectionType != 0) {
                BattleMap.isReady();
            }
            if (GameLoop.bookKind == 2) {
                selectedMap = campaignIndex = 0;
            }
            if (GameLoop.bookKind == 1) {
                selectedMap = 2;
                campaignIndex = 1;
            }
            // The first action is 7 or 0, chosen by soundOn.
            if (GameLoop.soundOn) {
                handleAction(7, true);
            } else {
                handleAction(0, true);
            }
            setLevel(GameData.gameLoop.level);
            this.saveProfile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * loadHeader sets these from single bytes times 1000, and values outside the accepted windows
     * fall back. Example: a byte 0 gives cooldown 0, which becomes 15000, while 30 gives 30000 and
     * is kept.
     */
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

    /**
     * Empty hook; readTurnData calls it before applying a turn.
     */
    void reset() {}

    /**
     * Empty hook; processPendingActions passes 2 before restarting at action 16.
     */
    void onEvent(int n) {}

    int maxSlots;
    int saveLoadResult;
    int saveLoadCount;
    boolean requestCounter;
    byte compassRow;
    byte cursorX;
    byte cursorY;
    byte unitsNearby;
    /**
     * Running copy of checksum(), kept in step by runScript; beginRest and saveCamera report a
     * difference.
     */
    int baseCount;
    /**
     * Number of reply commands consumed; runCommands stops at codeLength, and the poll senders
     * wait until the two are equal.
     */
    byte codePos;
    String labelH;
    protected boolean dirty = false, submitPending = false;

    /**
     * Receives OK and Cancel from showInputDialog's field, stores the text into textBuffer from
     * rangeStart, and releases the waiting dialog.
     */
    @Override
    public final void onCommand(Command command) {
        if (command == GameData.okCommand || command == GameData.cancelCommand) {
            String text = GameData.inputField.getText2();
            // OK with an empty field in actions 9 and 10 is ignored, and the dialog stays open.
            if (command == GameData.okCommand && (currentAction == 9 || currentAction == 10) && (text == null || text.length() < 1)) {
                return;
            }
            // Chat and dialog text keeps Latin-1 characters only. With enabled false, a filtered
            // text is written back into the field and the dialog stays open.
            if (currentAction == 16 || GameData.dialogOpen) {
                String filtered = filterChars(text, (byte) 2);
                if (!enabled && !filtered.equals(text)) {
                    GameData.inputField.setText2(filtered);
                    return;
                }
                text = filtered;
            }
            int i;
            // At most 25 characters in dialog mode, otherwise the space left in textBuffer, always
            // counted from rangeStart.
            for (i = 0; i < text.length() && i < (GameData.dialogOpen ? 25 : GameData.textBuffer.length) - GameData.rangeStart; ++i) {
                int code = text.charAt(i) & 0xFFFF;
                // Backslash, '{', '|', '}' and chars 144 to 146 become 'A' (65); readBlock uses
                // braces as markup and the medal glyphs use 144 to 146. Cyrillic U+0410 to U+044F
                // move down by 848 to bytes 192 to 255, so U+0410 becomes 192. Any other char
                // above 127 becomes 'A'.
                if (code == 92 || code == 123 || code == 124 || code == 125 || code == 144 || code == 145 || code == 146) {
                    code = 65;
                } else if (code > 127) {
                    if (code >= 1040 && code < 1104) {
                        code -= 848;
                    } else {
                        code = 65;
                    }
                }
                GameData.textBuffer[GameData.rangeStart + i] = (byte) code;
            }
            GameData.listOffset = GameData.listCursor = GameData.rangeStart + i;
            // With enabled false, OK in 9 or 10 validates the text at once.
            if (!enabled && command == GameData.okCommand && (currentAction == 9 || currentAction == 10)) {
                switch (dragState) {
                    case 0:
                    case 1:
                    case 2:
                        validate();
                }
            }
        }
        // OK in chat or dialog mode asks the loop for menuCode 16 and marks a pending submit when
        // enabled is false; Cancel ends dialog mode.
        if (currentAction == 16 || GameData.dialogOpen) {
            if (command == GameData.okCommand) {
                if (!enabled) {
                    submitPending = true;
                }
                GameData.gameLoop.menuCode = 16;
                GameData.gameLoop.skipInput = true;
            } else if (command == GameData.cancelCommand && !enabled && GameData.dialogOpen) {
                GameData.dialogOpen = false;
            }
        }
        // Releasing showInputDialog's wait comes last, after the text is stored.
        if (command == GameData.okCommand || command == GameData.cancelCommand) {
            confirmed = command == GameData.okCommand;
            active2 = false;
        }
    }

    /**
     * Sends the typed text as request 64 in dialog mode or 61 otherwise, and returns to the
     * current action and argument when the reply arrives. lastTime2 restarts the poll cooldown.
     */
    final void beginGame() {
        lastTime2 = System.currentTimeMillis();
        keyStream = GameData.engine.nextRandom(-1) & 0x7FFFFFFF;
        GameData.request.sequenceNo = GameData.dialogOpen ? 64 : 61;
        buildPacket(2);
        nextState = 2;
        mapScrollX = lastState = currentAction;
        mapScrollY = lastPhase = actionArg;
        GameData.request.enqueueMessage();
    }

    /**
     * Request 30 carries the battle report (kind 3) when baseCount agrees with checksum() and bit
     * 1 of flags is clear, or when bit 1 is set and attackSlot is -1 or more; otherwise request 66
     * goes out without a report.
     */
    final void beginRest() {
        lastOption = 0;
        keyStream = GameData.engine.nextRandom(-1) & 0x7FFFFFFF;
        GameData.request.sequenceNo = 30;
        if (baseCount == checksum() && (flags & 2) == 0 || (flags & 2) != 0 && attackSlot >= -1) {
            buildPacket(3);
        } else {
            GameData.request.sequenceNo = 66;
            buildPacket(-1);
        }
        nextState = 1;
    }

    /**
     * Sends one request only when nothing is busy or queued, the reply is fully consumed, the
     * cooldown has passed since lastTime2 and a key is set. Example: cooldown 15000 and lastTime2
     * 1000 allow the next request at frameTime 16000. The request is 60 from action 16 and 0
     * otherwise.
     */
    final void tryStartTurn() {
        clampTimeouts();
        if (!busy && GameData.request.remaining <= 0 && codePos >= codeLength && lastTime2 + cooldown <= GameData.gameLoop.frameTime && computeChecksum() != 0) {
            keyStream = GameData.engine.nextRandom(-1) & 0x7FFFFFFF;
            GameData.request.sequenceNo = currentAction == 16 ? 60 : 0;
            buildPacket(0);
            nextState = 2;
            // Waiting and dialog actions keep their earlier return point.
            if (currentAction != 63 && currentAction != 14 && currentAction != 15 && currentAction != 87 && currentAction != 31 && currentAction != 89) {
                mapScrollX = lastState = currentAction;
                mapScrollY = lastPhase = actionArg;
            }
            GameData.request.enqueueMessage();
            lastTime2 = GameData.gameLoop.frameTime;
        }
    }

    /**
     * In stateCode 2 it waits limitMs; otherwise it waits longDelay and sends only in the first 5
     * s of each 10 s window of frameTime. Example: frameTime 23000 is 3000 into its window and may
     * send, while 27000 may not.
     */
    final void tryStartNextTurn() {
        clampTimeouts();
        if (!busy && GameData.request.remaining <= 0 && codePos >= codeLength && lastTime2 + (GameData.gameLoop.stateCode == 2 ? limitMs : longDelay) <= GameData.gameLoop.frameTime && (GameData.gameLoop.stateCode == 2 || GameData.gameLoop.frameTime % 10000L < 5000L)) {
            lastOption = 0;
            // stateCode 1 always sends the report. stateCode 2 sends it on every 16th request,
            // when turnSeed's low four bits are all set, because turnSeed grows only with kind 1
            // packets.
            if (GameData.gameLoop.stateCode == 1 || GameData.gameLoop.stateCode == 2 && (GameData.turnSeed & 0xF) == 15) {
                GameData.turnSeed = 0;
                beginRest();
            } else {
                keyStream = GameData.engine.nextRandom(-1) & 0x7FFFFFFF;
                GameData.request.sequenceNo = GameData.gameLoop.stateCode == 2 ? 31 : 39;
                // A decided battle with a negative stateFlag sends result request 38, and bit 1 of
                // flags with attackSlot -2 sends 66.
                if (GameData.engine.battleResult > 0 && GameData.engine.stateFlag < 0) {
                    GameData.request.sequenceNo = 38;
                    buildPacket(-1);
                } else if ((flags & 2) != 0 && attackSlot == -2) {
                    GameData.request.sequenceNo = 66;
                    buildPacket(-1);
                } else {
                    buildPacket(1);
                    ++GameData.turnSeed;
                }
            }
            GameData.request.enqueueMessage();
            lastTime2 = GameData.gameLoop.frameTime;
        }
    }

    /**
     * Counts live local units in the rectangle between (cursorX, cursorY) and the cursor cell,
     * inclusive, with the same cell test as markTilesInArea; a negative cursorX leaves unitsNearby
     * unchanged.
     */
    final void countNearbyTiles() {
        if (cursorX >= 0) {
            unitsNearby = 0;
            for (int col = Math.min(cursorCol, cursorX); col <= Math.max(cursorCol, cursorX); ++col) {
                for (int row = Math.min(cursorRow, cursorY); row <= Math.max(cursorRow, cursorY); ++row) {
                    if (GameData.gameLoop.cellShorts[row][col] <= GameData.gameLoop.sideFlag * 50 || GameData.gameLoop.cellShorts[row][col] > (GameData.gameLoop.sideFlag + 1) * 50 || GameData.gameLoop.bufferBytes[GameData.gameLoop.cellShorts[row][col] + 1616] <= 0) {
                        continue;
                    }
                    unitsNearby = (byte) (unitsNearby + 1);
                }
            }
        }
    }

    /**
     * Consumes three flags raised elsewhere: a stored cell becomes the drag origin, a refresh
     * centres the view on the selection, and a reset restarts at action 1 with argument 4 and
     * enters 16.
     */
    final void processPendingActions() {
        if (GameData.hasCell) {
            cursorX = GameData.cellX;
            cursorY = GameData.cellY;
            GameData.hasCell = false;
        }
        if (GameData.needsRefresh) {
            moveToCentroid();
            GameData.needsRefresh = false;
        }
        if (GameData.needsReset) {
            currentAction = 1;
            actionArg = 4;
            argSecondary = 0;
            onEvent(2);
            handleAction(16, true);
            GameData.needsReset = false;
        }
    }

    /**
     * Example: members at (2, 2), (4, 2) and (9, 2) average (5, 2), and distances 3, 1 and 4 pick
     * (4, 2). The average uses integer division, ties keep the earlier member, and an empty group
     * changes nothing.
     */
    final void moveToCentroid() {
        if (GameData.gameLoop.tableA[0][50] > 0) {
            int sumY = 0;
            int sumX = 0;
            for (int idx = 0; idx < GameData.gameLoop.tableA[0][50]; ++idx) {
                sumX += GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][idx] + 0];
                sumY += GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][idx] + 101];
            }
            int avgX = sumX / GameData.gameLoop.tableA[0][50];
            int avgY = sumY / GameData.gameLoop.tableA[0][50];
            byte best = 0;
            int bestDist = 1000;
            for (int j = 0; j < GameData.gameLoop.tableA[0][50]; ++j) {
                int dist = Math.abs(avgX - GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][j] + 0]) + Math.abs(avgY - GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[0][j] + 101]);
                if (dist >= bestDist) {
                    continue;
                }
                best = GameData.gameLoop.tableA[0][j];
                bestDist = dist;
            }
            cursorCol = GameData.gameLoop.bufferBytes[best + 0];
            cursorRow = GameData.gameLoop.bufferBytes[best + 101];
            clampCursorAndMove();
        }
    }

    /**
     * The view is 16 columns wide and viewRows high, centred on the cursor and kept inside the
     * map. Example: with mapWidth 40, cursorCol 3 gives originX 0, 38 gives 24 and 20 gives 12.
     * scrollGrid then shifts the cached grid by the change.
     */
    final void clampCursorAndMove() {
        byte oldX = GameData.engine.originX;
        byte oldY = GameData.engine.originY;
        GameData.engine.originX = (byte) BattleEngine.clamp(cursorCol - 8, 0, GameData.engine.mapWidth - 16);
        GameData.engine.originY = (byte) BattleEngine.clamp(cursorRow - GameData.engine.viewRows / 2, 0, GameData.engine.mapHeight - GameData.engine.viewRows);
        scrollGrid(GameData.engine.originX - oldX, GameData.engine.originY - oldY);
        phase = 4;
    }

    /**
     * Reads a map through readInt: size, tile set, run-length tiles, objects and a passability bit
     * mask. Cells start at 124, and runs fill rows left to right, wrapping at mapWidth.
     */
    final void loadMap() {
        GameData.engine.mapWidth = (byte) readInt(1);
        GameData.engine.mapHeight = (byte) readInt(1);
        for (int row = 0; row < GameData.engine.mapHeight; ++row) {
            for (int col = 0; col < GameData.engine.mapWidth; ++col) {
                GameData.gameLoop.cellShorts[row][col] = 124;
                GameData.gameLoop.cellBytes[row][col] = 0;
            }
        }
        int tileSetId = readInt(1);
        GameData.decorSprites = GameData.gameLoop.scriptOffsets[tileSetId];
        GameData.decorLimits = GameData.gameLoop.scriptTables[tileSetId];
        int groupCount = readInt(2);
        int x = 0;
        int y = 0;
        for (int group = 0; group < groupCount; ++group) {
            int runLength = readInt(1);
            int value = readInt(1);
            for (int n = 0; n < runLength; ++n) {
                GameData.gameLoop.cellBytes[y][x] = (byte) value;
                for (int band = 0; band < 5; ++band) {
                    // A tile in one of the bands 0 to 4 of decorLimits is replaced by a random
                    // tile from the same band, so equal input tiles vary.
                    if (GameData.gameLoop.cellBytes[y][x] < GameData.decorLimits[band] || GameData.gameLoop.cellBytes[y][x] >= GameData.decorLimits[band + 1]) {
                        continue;
                    }
                    // pick a random variant inside the band the tile belongs to
                    byte[] flagRow = GameData.gameLoop.cellBytes[y];
                    short base = GameData.decorLimits[band];
                    flagRow[x] = (byte) ((GameData.engine.localRandom.nextInt() & 0xFFFF) % (GameData.decorLimits[band + 1] - GameData.decorLimits[band]) + base);
                    break;
                }
                // Tiles at or above decorLimits[13] become 126 in cellShorts.
                if (GameData.gameLoop.cellBytes[y][x] >= GameData.decorLimits[13]) {
                    GameData.gameLoop.cellShorts[y][x] = 126;
                }
                ++x;
                if (x >= GameData.engine.mapWidth) {
                    x -= GameData.engine.mapWidth;
                    ++y;
                }
            }
        }
        int objCount = readInt(2);
        for (int o = 0; o < objCount; ++o) {
            int objType = readInt(1);
            int objX = readInt(1);
            int objY = readInt(1);
            // An object's cells become 126 for ids from decorLimits[13] up to [15], else 125, and
            // the object's own cell holds its id plus 128. Objects whose anchor lies outside the
            // map are skipped.
            int tileId = objType + GameData.decorLimits[14];
            if (objX < 0 || objY < 0 || objX >= GameData.engine.mapWidth || objY >= GameData.engine.mapHeight) {
                continue;
            }
            for (int cx = objX; cx < GameData.gameLoop.textRows[18][GameData.decorSprites[tileId]] + objX; ++cx) {
                for (int cy = objY; cy < GameData.gameLoop.textRows[19][GameData.decorSprites[tileId]] + objY; ++cy) {
                    GameData.gameLoop.cellShorts[cy][cx] = (short) (tileId >= GameData.decorLimits[13] && tileId < GameData.decorLimits[15] ? 126 : 125);
                }
            }
            short[] tileRow = GameData.gameLoop.cellShorts[objY];
            tileId += 128;
            tileRow[objX] = (short) tileId;
        }
        // One 32-bit word per 32 columns, most significant bit first: column 0 is bit 31, and
        // column 33 is bit 30 of the second word. A clear bit turns a cell between 101 and 1000
        // into 0, the value runScript treats as free. Width 40 needs two words per row.
        for (int r = 0; r < GameData.engine.mapHeight; ++r) {
            for (int word = 0; word < (GameData.engine.mapWidth - 1) / 32 + 1; ++word) {
                int bits = readInt(4);
                for (int c = word * 32; c < (word + 1) * 32 && c < GameData.engine.mapWidth; ++c) {
                    if ((1 << (word + 1) * 32 - 1 - c & bits) != 0 || GameData.gameLoop.cellShorts[r][c] <= 100 || GameData.gameLoop.cellShorts[r][c] >= 1001) {
                        continue;
                    }
                    GameData.gameLoop.cellShorts[r][c] = 0;
                }
            }
        }
    }

    /**
     * Only 34 is handled here. The current point is saved as the return and mode becomes 4. Then
     * the primary offer loads (target 35) or fails with an error dialog (125), or, when a store
     * exists, the purchase dialog opens and -10000 tells handleAction to do nothing more.
     */
    protected final int onAction(int action) {
        if (action == 34) {
            savedState = currentAction;
            progressLevel = actionArg;
            savedArg1 = argSecondary;
            mode = 4;
            if (GameConfig.store == null) {
                if (loadTexts(GameConfig.primaryOffer)) {
                    action = 35;
                } else {
                    enterScreen(null, ScrollableText.getHint(2), currentAction, false, true, 0, false, false);
                    action = 125;
                }
            } else {
                showChoiceDialog(true);
                action = -10000;
            }
        }
        return action;
    }

    /**
     * Builds purchase entries from cache sizes or from free slots and hands them to the store. A
     * missing list or zero key shows error text 40 with "[E]" filled in. Otherwise result 0 or 7
     * shows hint 16, 1 shows nothing, 2 to 6 and 8 show error text 40 with "A" and the number, and
     * others show nothing. The waiting dialog opened before the store call is closed through
     * resetState.
     */
    protected final void showChoiceDialog(boolean fromTable) {
        if (GameConfig.store != null) {
            String text;
            GameLoop.markTime();
            int checksumValue = computeChecksum();
            String[][] entries;
            if (fromTable) {
                entries = buildOptionEntries(checksumValue);
            } else {
                entries = buildSlotEntries(checksumValue, activeSlotCount);
            }
            if (entries == null || entries.length == 0 || checksumValue == 0) {
                text = GameConfig.replaceAll(ScrollableText.getTitle(40), "[E]", "AH3");
            } else {
                enterScreen(null, ScrollableText.getTitle(26), currentAction, false, false, 0, true, false);
                GameConfig.pause(500L);
                int choice = GameConfig.store.verifyPurchase(entries, ScrollableText.getText(53), ScrollableText.getHint(12));
                switch (choice) {
                    case 0:
                    case 7:
                        text = ScrollableText.getHint(16);
                        break;
                    case 1:
                        text = null;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                        text = GameConfig.replaceAll(ScrollableText.getTitle(40), "[E]", "A" + choice);
                        break;
                    default:
                        text = null;
                }
                GameConfig.pause(500L);
                resetState();
            }
            if (text != null) {
                enterScreen(null, text, currentAction, true, false, 0, false, false);
            }
        }
    }

    // Runs the script command at scriptPos; in pass 0 commands from 3 on are refused,
    // in pass 1 commands 0 to 2 only skip their data.
    final boolean runScript(int side, int pass) {
        boolean ran;
        if (pass == 0 && GameData.scriptCodes[GameData.scriptPos] >= 3) {
            ran = false;
        } else {
            int pos = GameData.scriptPos + 1;
            byte[] data = GameData.gameLoop.bufferBytes;
            switch (GameData.scriptCodes[GameData.scriptPos]) {
                // Command 0: a count, then 6 bytes per unit: unit, x, y, a target byte, one more
                // byte and a mode byte.
                case 0: {
                    ++pos;
                    if (pass == 1) {
                        pos += GameData.scriptCodes[GameData.scriptPos + 1] * 6;
                        break;
                    }
                    for (int i = 0; i < GameData.scriptCodes[GameData.scriptPos + 1]; ++i) {
                        // Target byte 127 only sets the destination, and only for units in neither
                        // 0x60 mode whose kind has a table 69 value of at least 2.
                        if (GameData.scriptCodes[pos + 3] == 127) {
                            if ((data[GameData.scriptCodes[pos] + 2929] & 0x60) == 0 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[69] + data[GameData.scriptCodes[pos] + 2323]] >= 2) {
                                data[GameData.scriptCodes[pos] + 1717] = GameData.scriptCodes[pos + 1];
                                data[GameData.scriptCodes[pos] + 1818] = GameData.scriptCodes[pos + 2];
                                data[GameData.scriptCodes[pos] + 1919] = 127;
                                data[GameData.scriptCodes[pos] + 1111] = 0;
                                data[GameData.scriptCodes[pos] + 4545] = 0;
                                data[GameData.scriptCodes[pos] + 707] = data[GameData.scriptCodes[pos] + 404];
                                data[GameData.scriptCodes[pos] + 1515] = 1;
                            }
                        } else {
                            // Otherwise, a unit in neither mode with mode byte 1 gets -1 in 3535,
                            // and any other case stores x and y in 3535 and 3636. 4545 becomes 0
                            // for a unit in neither mode with mode byte 0 or 1, else 1, and mode
                            // bytes other than 0 and 1 toggle the unit's mode.
                            if ((data[GameData.scriptCodes[pos] + 2929] & 0x60) == 0 && GameData.scriptCodes[pos + 5] == 1) {
                                data[GameData.scriptCodes[pos] + 3535] = -1;
                            } else {
                                data[GameData.scriptCodes[pos] + 3535] = GameData.scriptCodes[pos + 1];
                                data[GameData.scriptCodes[pos] + 3636] = GameData.scriptCodes[pos + 2];
                            }
                            if ((data[GameData.scriptCodes[pos] + 2929] & 0x60) == 0 && (GameData.scriptCodes[pos + 5] == 1 || GameData.scriptCodes[pos + 5] == 0)) {
                                data[GameData.scriptCodes[pos] + 4545] = 0;
                            } else {
                                data[GameData.scriptCodes[pos] + 4545] = 1;
                            }
                            if (GameData.scriptCodes[pos + 5] != 1 && GameData.scriptCodes[pos + 5] != 0) {
                                toggleUnitMode(GameData.scriptCodes[pos]);
                            }
                            data[GameData.scriptCodes[pos] + 1717] = GameData.scriptCodes[pos + 1];
                            data[GameData.scriptCodes[pos] + 1818] = GameData.scriptCodes[pos + 2];
                            data[GameData.scriptCodes[pos] + 1111] = 0;
                            data[GameData.scriptCodes[pos] + 1919] = GameData.scriptCodes[pos + 3];
                            data[GameData.scriptCodes[pos] + 3131] = GameData.scriptCodes[pos + 4];
                            data[GameData.scriptCodes[pos] + 1515] = (byte) (GameData.scriptCodes[pos + 5] > 0 ? 1 : 0);
                            data[GameData.scriptCodes[pos] + 2828] &= 0xBF;
                            if ((data[GameData.scriptCodes[pos] + 2828] & 0x80) != 0) {
                                data[GameData.scriptCodes[pos] + 1515] = 0;
                            }
                        }
                        // Every ordered unit loses its low three 2828 bits and has 2020 to 2222
                        // and 2525 to 2727 cleared.
                        data[GameData.scriptCodes[pos] + 2828] &= 0xF8;
                        int offB = GameData.scriptCodes[pos] + 2525;
                        int offC = GameData.scriptCodes[pos] + 2626;
                        data[GameData.scriptCodes[pos] + 2727] = 0;
                        data[offC] = 0;
                        data[offB] = 0;
                        int offD = GameData.scriptCodes[pos] + 2020;
                        int offE = GameData.scriptCodes[pos] + 2121;
                        data[GameData.scriptCodes[pos] + 2222] = 0;
                        data[offE] = 0;
                        data[offD] = 0;
                        pos += 6;
                    }
                    break;
                }
                // Command 1: a count, then unit ids that get bit 0x40 in 2828.
                case 1: {
                    ++pos;
                    if (pass == 1) {
                        pos += GameData.scriptCodes[GameData.scriptPos + 1];
                        break;
                    }
                    for (int i = 0; i < GameData.scriptCodes[GameData.scriptPos + 1]; ++i) {
                        data[GameData.scriptCodes[pos] + 2828] |= 0x40;
                        ++pos;
                    }
                    break;
                }
                case 2: {
                    ++pos;
                    if (pass == 1) {
                        pos += GameData.scriptCodes[GameData.scriptPos + 1];
                        break;
                    }
                    for (int i = 0; i < GameData.scriptCodes[GameData.scriptPos + 1]; ++i) {
                        toggleUnitMode(GameData.scriptCodes[pos]);
                        if (data[GameData.scriptCodes[pos] + 1919] == 127) {
                            data[GameData.scriptCodes[pos] + 1919] = 0;
                            data[GameData.scriptCodes[pos] + 1717] = data[GameData.scriptCodes[pos] + 0];
                            data[GameData.scriptCodes[pos] + 1818] = data[GameData.scriptCodes[pos] + 101];
                        }
                        data[GameData.scriptCodes[pos] + 2828] &= 0xF8;
                        int offB = GameData.scriptCodes[pos] + 2525;
                        int offC = GameData.scriptCodes[pos] + 2626;
                        data[GameData.scriptCodes[pos] + 2727] = 0;
                        data[offC] = 0;
                        data[offB] = 0;
                        int offD = GameData.scriptCodes[pos] + 2020;
                        int offE = GameData.scriptCodes[pos] + 2121;
                        data[GameData.scriptCodes[pos] + 2222] = 0;
                        data[offE] = 0;
                        data[offD] = 0;
                        ++pos;
                    }
                    break;
                }
                case 3: {
                    pos += 2;
                    // free the slots the unit held before
                    if (data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] >= 0) {
                        for (int i = data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767]; i < 60 && GameData.engine.queueOwner[i] == GameData.scriptCodes[GameData.scriptPos + 1]; ++i) {
                            GameData.engine.queueOwner[i] = 0;
                        }
                        data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] = -1;
                    }
                    if (GameData.scriptCodes[GameData.scriptPos + 2] > 0) {
                        byte first = GameData.engine.findQueueSpace(GameData.scriptCodes[GameData.scriptPos + 2]);
                        if (first >= 0) {
                            for (byte j = 0; j < GameData.scriptCodes[GameData.scriptPos + 2]; j++) {
                                GameData.engine.queueOwner[first + j] = GameData.scriptCodes[GameData.scriptPos + 1];
                                GameData.engine.queueUnit[first + j] = GameData.scriptCodes[pos];
                                GameData.engine.queueCount[first + j] = GameData.scriptCodes[pos + 1];
                                pos += 2;
                            }
                            data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] = first;
                        }
                        break;
                    }
                    if (data[GameData.scriptCodes[GameData.scriptPos + 1] + 6868] >= 0) {
                        byte first = GameData.engine.findQueueSpace(1);
                        if (first >= 0) {
                            GameData.engine.queueOwner[first] = GameData.scriptCodes[GameData.scriptPos + 1];
                            GameData.engine.queueUnit[first] = data[GameData.scriptCodes[GameData.scriptPos + 1] + 6868];
                            GameData.engine.queueCount[first] = 0;
                            data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] = first;
                        }
                    }
                    break;
                }
                case 4: {
                    pos += 4;
                    byte startRow = GameData.scriptCodes[GameData.scriptPos + 4];
                    int free = 1;
                    for (int i = startRow; free != 0 && i < GameData.scriptCodes[GameData.scriptPos + 4] + (GameData.scriptCodes[GameData.scriptPos + 1] >= 121 ? (byte) 1 : GameData.gameLoop.textRows[19][GameData.scriptCodes[GameData.scriptPos + 1]]); ++i) {
                        for (int j = GameData.scriptCodes[GameData.scriptPos + 3]; free != 0 && j < GameData.scriptCodes[GameData.scriptPos + 3] + (GameData.scriptCodes[GameData.scriptPos + 1] >= 121 ? (byte) 1 : GameData.gameLoop.textRows[18][GameData.scriptCodes[GameData.scriptPos + 1]]); ++j) {
                            if (GameData.gameLoop.cellShorts[i][j] != 0) {
                                free = 0;
                                if (side == GameData.gameLoop.sideFlag) {
                                    GameData.gameLoop.numberTable[side][4] += GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[6] + GameData.scriptCodes[GameData.scriptPos + 2]];
                                    baseCount += GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[6] + GameData.scriptCodes[GameData.scriptPos + 2]] << 1;
                                    if ((flags & 2) != 0 && attackSlot == -1 && baseCount != checksum()) {
                                        saveCamera(6);
                                    }
                                    if (GameData.scriptCodes[GameData.scriptPos + 1] < 15) {
                                        GameData.gameLoop.numberTable[GameData.gameLoop.sideFlag][1]--;
                                    }
                                }
                            }
                        }
                    }
                    if (free != 0) {
                        if (side != GameData.gameLoop.sideFlag) {
                            GameData.gameLoop.numberTable[side][4] -= GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[6] + GameData.scriptCodes[GameData.scriptPos + 2]];
                            baseCount -= GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[6] + GameData.scriptCodes[GameData.scriptPos + 2]] << 1;
                            if ((flags & 2) != 0 && attackSlot == -1 && baseCount != checksum()) {
                                saveCamera(7);
                            }
                        }
                        if (GameData.scriptCodes[GameData.scriptPos + 1] < 15) {
                            placeUnit(GameData.scriptCodes[GameData.scriptPos + 1], GameData.scriptCodes[GameData.scriptPos + 3], GameData.scriptCodes[GameData.scriptPos + 4], side, 0, false);
                            break;
                        }
                        GameData.gameLoop.cellShorts[GameData.scriptCodes[GameData.scriptPos + 4]][GameData.scriptCodes[GameData.scriptPos + 3]] = (short) (GameData.scriptCodes[GameData.scriptPos + 1] >= 121 ? (int) GameData.scriptCodes[GameData.scriptPos + 1] : side * 100 + 1001);
                        phase = 4;
                    }
                    break;
                }
                case 5: {
                    pos += 2;
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6868] = GameData.scriptCodes[GameData.scriptPos + 2];
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6767] = (byte) (10000 / (GameData.unitBase[side][4] * GameData.upgradeRates[4] / 100 + 100));
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6565] = 0;
                    GameData.engine.completedUpgrades |= 1L << GameData.scriptCodes[GameData.scriptPos + 2];
                    if (side != GameData.gameLoop.sideFlag) {
                        GameData.gameLoop.numberTable[side][4] -= GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[7] + GameData.scriptCodes[GameData.scriptPos + 2]] * 100 / (GameData.unitBase[side][4] * GameData.upgradeRates[5] / 100 + 100);
                        baseCount -= GameData.gameLoop.mapIndex[GameData.gameLoop.mapLengths[7] + GameData.scriptCodes[GameData.scriptPos + 2]] * 100 / (GameData.unitBase[side][4] * GameData.upgradeRates[5] / 100 + 100) << 1;
                        if ((flags & 2) != 0 && attackSlot == -1 && baseCount != checksum()) {
                            saveCamera(8);
                        }
                    }
                    break;
                }
                case 6: {
                    pos += 3;
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6161] = GameData.scriptCodes[GameData.scriptPos + 2];
                    data[GameData.scriptCodes[GameData.scriptPos + 1] + 6262] = GameData.scriptCodes[GameData.scriptPos + 3];
                    break;
                }
                case 7: {
                    ++pos;
                    GameData.engine.damageBuilding(GameData.scriptCodes[GameData.scriptPos + 1], data[GameData.scriptCodes[GameData.scriptPos + 1] + 5454] & 0xFF);
                    break;
                }
                case 8: {
                    GameData.engine.applySpeedUpgrade(side);
                    GameData.playerLevels[side] = GameData.gameLoop.turnCount + (((GameData.scriptCodes[pos] & 0xFF) << 8) + (GameData.scriptCodes[pos + 1] & 0xFF)) * 60 * 8;
                    pos += 2;
                    int i = 0;
                    while (i < 17) {
                        GameData.playerUpgrades[side][i] = GameData.scriptCodes[pos];
                        i++;
                        pos++;
                    }
                    for (int level = 0; level < 2; ++level) {
                        if (GameData.playerUpgrades[side][level + 6] > 0) {
                            for (int cell = side * 50 + 1; cell <= side * 50 + 50; ++cell) {
                                if ((16447 >> data[cell + 2323] & 1) == (level ^ 1)) {
                                    int variant = data[cell + 404] & 1;
                                    byte owner = GameData.gameLoop.numberData[0][data[cell + 2323]];
                                    byte[] table = GameData.gameLoop.mapData;
                                    short bonus = GameData.gameLoop.mapOffsets[variant + 25 + (GameData.playerUpgrades[side][level + 6] - 1) * 2];
                                    data[cell + 1212] = table[GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[(variant << 1) + 20] + owner] + bonus + data[cell + 1212]];
                                }
                            }
                            for (int k6 = GameData.gameLoop.mapOffsets[side * 2 + 33 + level]; k6 < GameData.gameLoop.mapOffsets[side * 2 + 33 + level + 1]; ++k6) {
                                GameData.gameLoop.numberData[0][GameData.gameLoop.mapData[k6]] -= GameData.playerUpgrades[side][level + 6];
                            }
                        }
                    }
                    GameData.engine.speedUpgradePending[side] = true;
                    break;
                }
                default:
                    break;
            }
            GameData.scriptPos = pos;
            ran = true;
        }
        return ran;
    }

    int baseIndex;
    byte cursorCol2;
    short garrison;
    int attackRange;
    byte carriedUnit;
    int entryIndex;
    int dataOffsetA;
    int dataOffsetB;
    int dataOffsetC;
    int dataOffsetD;
    boolean deployed;
    protected boolean dragging;
    protected boolean edgeScrolled;
    protected boolean clampedPos;

    final int getTileClass(int tile) {
        return GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[147] + GameData.progress[0]] < 13 ? 0 : GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[147] + GameData.progress[0]] < maxLevel ? 1 : tile < 0 ? -1 : GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[148] + GameData.progress[0]] < 127 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[148] + GameData.progress[0]] < GameData.firstLimits[tile] ? 2 : GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[149] + GameData.progress[0]] < 127 && GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[149] + GameData.progress[0]] < GameData.secondLimits[tile] ? 3 : -1;
    }

    final void moveUnits(int from, int to) {
        if (GameData.gameLoop.tableA[from][50] > 0) {
            clearTableEntry(to);
            for (int i = 0; i < GameData.gameLoop.tableA[from][50]; i++) {
                if (to > 0) {
                    for (int j = 1; j <= 4; j++) {
                        if ((GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[from][i] + 2929] & 1 << j) != 0) {
                            GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[from][i] + 2929] &= ~(1 << j);
                            for (int k = 0; k < GameData.gameLoop.tableA[j][50]; k++) {
                                if (GameData.gameLoop.tableA[j][k] == GameData.gameLoop.tableA[from][i]) {
                                    int ck = k;
                                    while (k < GameData.gameLoop.tableA[j][50] - 1) {
                                        GameData.gameLoop.tableA[j][k] = GameData.gameLoop.tableA[j][k + 1];
                                        k++;
                                    }
                                    GameData.gameLoop.tableA[j][50]--;
                                    k = ck;
                                    break;
                                }
                            }
                        }
                    }
                }
                GameData.gameLoop.tableA[to][i] = GameData.gameLoop.tableA[from][i];
                GameData.gameLoop.bufferBytes[GameData.gameLoop.tableA[to][i] + 2929] |= 1 << to;
            }
            GameData.gameLoop.tableA[to][50] = GameData.gameLoop.tableA[from][50];
            clearCount = Math.max(from, to);
        }
    }

    final void showDetails(boolean full) {
        String s = "";
        if (!full) {
            s += ScrollableText.texts[0][278];
            s += "&";
            s += ScrollableText.bytesToString(GameData.chatText, GameData.chatOffsets[entryIndex], GameData.chatOffsets[entryIndex + 1] - GameData.chatOffsets[entryIndex]);
            s += "&";
            s += "&";
        }
        for (int r = 22; r <= 27; ++r) {
            if (r == 23) {
                s += ScrollableText.texts[0][276];
                s += "&";
                s += ScrollableText.bytesToString(GameData.gameTexts[0], GameData.gameTextOffsets[0][entryIndex], GameData.gameTextOffsets[0][entryIndex + 1] - GameData.gameTextOffsets[0][entryIndex]);
                s += "&";
                // Bit 0 of the first setting (gameAttributes[0]) picks the first side's option
                // through blocks 94 and 95. Bit 1 picks the second side's option further down.
                s += ScrollableText.texts[0][(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + 23] + (GameData.gameAttributes[0][entryIndex] & 1)] & 255) + 0];
                if (!full) {
                    s += "&";
                    s += (int) GameData.gameIds[0][entryIndex];
                }
                s += "&";
                s += "&";
                s += ScrollableText.texts[0][277];
                if (GameData.gameTextOffsets[1][entryIndex + 1] > GameData.gameTextOffsets[1][entryIndex]) {
                    s += "&";
                    s += ScrollableText.bytesToString(GameData.gameTexts[1], GameData.gameTextOffsets[1][entryIndex], GameData.gameTextOffsets[1][entryIndex + 1] - GameData.gameTextOffsets[1][entryIndex]);
                }
                s += "&";
                s += ScrollableText.texts[0][(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + 23] + (GameData.gameAttributes[0][entryIndex] >> 1 & 1)] & 255) + 0];
                if (!full) {
                    s += "&";
                    s += (int) GameData.gameIds[1][entryIndex];
                    s += "&";
                    s += "&";
                    s += ScrollableText.texts[0][279];
                    s += "&";
                    // Total seconds are the turn number times gameAttributes[5], printed as
                    // zero-padded MM:SS. For example, 125 seconds gives "02:05". Minutes are not
                    // capped, so 6000 seconds gives "100:00".
                    int time = GameData.progress[entryIndex] * GameData.gameAttributes[5][entryIndex];
                    s += (time / 60 < 10 ? "0" : "");
                    s += (int) time / 60;
                    s += ":";
                    s += (time % 60 < 10 ? "0" : "");
                    s += (time % 60);
                }
            } else {
                s += ScrollableText.texts[0][(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[96] + r] & 255) + 0];
                s += ":";
                s += "&";
                String v = "";
                switch (r) {
                    case 26:
                        v = GameData.gameAttributes[4][entryIndex] + " - " + GameData.gameAttributes[5][entryIndex];
                        break;
                    case 27:
                        if (GameData.gameAttributes[6][entryIndex] < 127) {
                            v = (int) GameData.gameAttributes[6][entryIndex] + " " + ScrollableText.getHint(0);
                        } else {
                            v = ScrollableText.getHint(1);
                        }
                        break;
                }
                if (v != "") {
                    s += v;
                } else {
                    if (r == 22) {
                        s += ScrollableText.bytesToString(GameData.textBytes, GameData.textStarts[entryIndex], GameData.textStarts[entryIndex + 1] - GameData.textStarts[entryIndex]);
                    } else {
                        // r is never 23 in this branch, so only rows 24 and 25 reach this line.
                        // They select gameAttributes[2] and [3] as offsets inside the option block
                        // for that row.
                        int vv = r == 23 ? (GameData.gameAttributes[0][entryIndex] >> 1 & 1) : (r == 24 ? (GameData.gameAttributes[2][entryIndex]) : (GameData.gameAttributes[3][entryIndex]));
                        s += ScrollableText.texts[0][(GameData.gameLoop.mapData[vv + (GameData.gameLoop.mapOffsets[94] + GameData.gameLoop.mapData[r + GameData.gameLoop.mapOffsets[95]])] & 255) + 0];
                    }
                }
                s += "&";
                s += "&";
            }
        }
        if (full) {
            s += "&";
            s += ScrollableText.texts[0][296];
        }
        ScrollableText.setLastEntry(s, 1);
        return;
    }

    final void showTileInfo(int tile) {
        String s = "";
        s += ScrollableText.texts[0][255];
        s += "&";
        s += (tile >= 0 ? (int) GameData.tileStats[0][tile] : (int) GameData.ownStats[0]);
        s += "&";
        s += ScrollableText.texts[0][256];
        s += " ";
        s += (tile >= 0 ? GameData.playerScores[tile] : dataOffsetA);
        if (tile < 0) {
            s += "&";
            s += ScrollableText.texts[0][268];
            s += " ";
            s += dataOffsetD;
        }
        if (tile >= 0 && GameData.playerMedals[0][tile] > 0 || tile < 0 && GameData.ownResources[0] > 0 || tile >= 0 && GameData.playerMedals[1][tile] > 0 || tile < 0 && GameData.ownResources[1] > 0 || tile >= 0 && GameData.playerMedals[2][tile] > 0 || tile < 0 && GameData.ownResources[2] > 0) {
            s += "&";
            boolean fs = true;
            for (int i = 0; i < 3; ++i) {
                if (tile >= 0 && GameData.playerMedals[i][tile] > 0 || tile < 0 && GameData.ownResources[i] > 0) {
                    s += (!fs ? " " : "") + (char) (144 + i);
                    s += (tile >= 0 ? (int) GameData.playerMedals[i][tile] : (int) GameData.ownResources[i]);
                    fs = false;
                }
            }
        }
        s += "&";
        if (tile >= 0 && GameData.noteFlags[tile] > 0 || tile < 0 && chargeLevel > 0) {
            s += ScrollableText.texts[0][257];
            s += "&";
            s += ScrollableText.bytesToString(tile >= 0 ? GameData.noteBytes : GameData.ownNoteBytes, (tile >= 0 ? (int) GameData.noteOffsets[tile + 0] : 0), (tile >= 0 ? (int) GameData.noteOffsets[tile + 1] : GameData.ownNoteLength) - (tile >= 0 ? GameData.noteOffsets[tile + 0] : 0));
        } else {
            s += ScrollableText.texts[0][258];
        }
        s += "&";
        s += ScrollableText.texts[0][259];
        s += " ";
        s += (tile >= 0 ? GameData.playerStats[1][tile] : (int) GameData.ownCounts[1]);
        s += "&";
        s += ScrollableText.texts[0][260];
        s += " ";
        s += (tile >= 0 ? GameData.playerStats[0][tile] - GameData.playerStats[1][tile] : GameData.ownCounts[0] - GameData.ownCounts[1]);
        s += "&";
        s += "&";
        s += ScrollableText.texts[0][261];
        s += "&";
        s += (tile >= 0 ? GameData.valuesB[tile] : dataOffsetB);
        s += "&";
        s += ScrollableText.texts[0][262];
        s += "&";
        s += (tile >= 0 ? GameData.valuesC[tile] : dataOffsetC);
        s += "&";
        s += "&";
        for (int i = 0; i <= 4; ++i) {
            s += ScrollableText.texts[0][i + 299];
            s += " ";
            s += (tile >= 0 ? (int) GameData.tileStats[i + 1][tile] : (int) GameData.ownStats[i + 1]);
            s += "&";
        }
        s += "&";
        if (tile < 0) {
            s += ScrollableText.texts[0][263];
            s += "&";
            s += ScrollableText.texts[0][baseIndex + 246];
            s += "&";
            s += "&";
            s += ScrollableText.texts[0][264];
            s += "&";
            s += labelText;
            s += "&";
            s += "&";
        }
        s += ScrollableText.texts[0][265];
        s += "&";
        s += ScrollableText.bytesToString(tile >= 0 ? GameData.infoChars : GameData.ownInfoBytes, (tile >= 0 ? (int) GameData.infoOffsets[tile + 0] : 0), (tile >= 0 ? (int) GameData.infoOffsets[tile + 1] : GameData.ownInfoLength) - (tile >= 0 ? GameData.infoOffsets[tile + 0] : 0));
        if (tile >= 0 && GameData.extraKinds[tile] > 0 || tile < 0 && GameData.ownExtraKind > 0) {
            s += "&";
            s += "&";
            s += ScrollableText.texts[0][265 + (tile >= 0 ? GameData.extraKinds[tile] : GameData.ownExtraKind)];
            s += "&";
            s += ScrollableText.bytesToString(tile >= 0 ? GameData.extraChars : GameData.ownExtraBytes, tile >= 0 ? (int) GameData.extraOffsets[tile + 0] : 0, (tile >= 0 ? (int) GameData.extraOffsets[tile + 1] : GameData.ownExtraLength) - (tile >= 0 ? GameData.extraOffsets[tile + 0] : 0));
        }
        ScrollableText.setLastEntry(s, 1);
        return;
    }

    /**
     * Resets all press and drag state before anything else, so the drag logic never sees values
     * left over from an earlier touch. The press point is stored as the origin that the drag
     * thresholds measure from.
     */
    // A touched button stands for key code k: the main loop copies GameData.menuState into its
    // menuCode each frame while no real key was pressed.
    final void selectFrame(int k) {
        GameData.menuState = (byte) k;
    }

    final void onPress(int pX, int pY) {
        dragging = false;
        edgeScrolled = false;
        GameData.pressCol = -1;
        GameData.dragStarted = false;
        GameData.pressConsumed = false;
        GameData.pressX = pX;
        GameData.pressY = pY;
        GameData.dragPos = 0;
        GameData.lastDragPos = 0;
        GameData.dragMode = -1;
        GameData.startCol = cursorCol2;
        GameData.startRow = cursorRow2;

        byte cursorW = cursorMode >= 0 ? (cursorMode >= 121 ? 1 : GameData.gameLoop.textRows[18][cursorMode]) : 0;
        byte cursorH = cursorMode >= 0 ? (cursorMode >= 121 ? 1 : GameData.gameLoop.textRows[19][cursorMode]) : 0;

        if (GameData.gameLoop.stateCode == 1 && mode == -1) {
            GameData.pressCol = cursorCol2 = (byte) BattleEngine.clamp(pX / 30 + GameData.engine.originX, 0, GameData.engine.mapWidth - 1);
            // rows are shifted when the view touches the bottom edge of the map
            int cy = GameData.engine.viewRows + GameData.engine.originY == GameData.engine.mapHeight ? (20 - ((GameLoop.textWidth - 15) - 15) % 20) % 20 : 0;
            GameData.pressRow = cursorRow2 = (byte) BattleEngine.clamp((cy + pY - 15) / 20 + GameData.engine.originY, 0, GameData.engine.mapHeight - 1);
            if (cursorMode >= 0) {
                if (cursorCol2 < GameData.startCol || cursorCol2 >= GameData.startCol + cursorW || cursorRow2 < GameData.startRow || cursorRow2 >= GameData.startRow + cursorH) {
                    cursorCol2 = (byte) Math.max(cursorCol2 - cursorW / 2, 0);
                    cursorRow2 = (byte) Math.max(cursorRow2 - cursorH / 2, 0);
                } else {
                    cursorCol2 = GameData.startCol;
                    cursorRow2 = GameData.startRow;
                }
            }
        }

        if (pX > GameData.buttonRects[2][10] || pY < GameData.buttonRects[1][10]) {
            if (pX >= GameData.buttonRects[0][11] && pY >= GameData.buttonRects[1][11]) {
                if (GameData.gameLoop.stateCode == 1 && mode < 0 && garrison == 0 && cursorMode < 0 && carriedUnit < 0 && GameData.gameLoop.tableA[0][50] <= 0) {
                    dragging = true;
                }
                return;
            }
            dragging = true;
            switch (GameData.gameLoop.stateCode) {
                case 0:
                    for (byte i = 0; i < 12; ++i) {
                        if ((340 >> i & 1) != 0 && (pX >= GameData.buttonRects[0][i] && pX < GameData.buttonRects[0][i] + GameData.buttonRects[2][i]) && (pY >= GameData.buttonRects[1][i] && pY < GameData.buttonRects[1][i] + GameData.buttonRects[3][i])) {
                            selectFrame(i);
                            break;
                        }
                    }
                    break;

                case 1:
                    if (mode == -1) {
                        byte i;
                        for (i = 0; i < 4; ++i) {
                            if (pX >= GameData.buttonRects[0][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + i]] && pX < GameData.buttonRects[0][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + i]] + GameData.buttonRects[2][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + i]] && pY >= GameData.buttonRects[1][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + i]] && pY < GameData.buttonRects[1][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + i]] + GameData.buttonRects[3][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + i]]) {
                                if (i < 3) {
                                    if (!GameData.inputLocked) {
                                        selectFrame(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + i]);
                                    }
                                }
                                break;
                            }
                        }
                        if (i >= 4) {
                            if ((GameData.gameLoop.tableA[0][50] <= 0 || (pX < GameData.buttonRects[0][2] || pX >= GameData.buttonRects[0][2] + GameData.buttonRects[2][2]) || (pY < GameData.buttonRects[1][2] || pY >= GameData.buttonRects[1][2] + GameData.buttonRects[3][2]))
                                    && !(GameData.arrowsVisible && (((pX >= GameData.buttonRects[0][4] && pX < GameData.buttonRects[0][4] + GameData.buttonRects[2][4]) && (pY >= GameData.buttonRects[1][4] && pY < GameData.buttonRects[1][4] + GameData.buttonRects[3][4]))
                                    || ((pX >= GameData.buttonRects[0][6] && pX < GameData.buttonRects[0][6] + GameData.buttonRects[2][6]) && (pY >= GameData.buttonRects[1][6] && pY < GameData.buttonRects[1][6] + GameData.buttonRects[3][6]))
                                    || ((pX >= GameData.buttonRects[0][0] && pX < GameData.buttonRects[0][0] + GameData.buttonRects[2][0]) && (pY >= GameData.buttonRects[1][0] && pY < GameData.buttonRects[1][0] + GameData.buttonRects[3][0]))
                                    || ((pX >= GameData.buttonRects[0][8] && pX < GameData.buttonRects[0][8] + GameData.buttonRects[2][8]) && (pY >= GameData.buttonRects[1][8] && pY < GameData.buttonRects[1][8] + GameData.buttonRects[3][8]))))) {
                                if (pX < GameData.scrollLeft) {
                                    selectFrame(4);
                                    edgeScrolled = true;
                                } else if (pY < GameData.scrollTop) {
                                    selectFrame(2);
                                    edgeScrolled = true;
                                } else if (pX > GameData.scrollRight) {
                                    selectFrame(6);
                                    edgeScrolled = true;
                                } else {
                                    if (pY > GameData.scrollBottom) {
                                        selectFrame(8);
                                        edgeScrolled = true;
                                    } else {
                                        selectFrame(5);
                                    }
                                }
                            }
                        }
                    } else {
                        for (byte i = 0; i < 12; ++i) {
                            if ((340 >> i & 1) != 0 && (pX >= GameData.buttonRects[0][i] && pX < GameData.buttonRects[0][i] + GameData.buttonRects[2][i]) && (pY >= GameData.buttonRects[1][i] && pY < GameData.buttonRects[1][i] + GameData.buttonRects[3][i])) {
                                selectFrame(i);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
        return;
    }

    final void onDrag(int pX, int pY) {
        if (dragging) {
            if (GameData.dragStarted || Math.abs(GameData.pressX - pX) >= 10 || Math.abs(GameData.pressY - pY) >= 10) {
                GameData.dragStarted = true;
                selectedItem = -1;
                switch (GameData.gameLoop.stateCode) {
                    case 0:
                        selectFrame(12);

                        boolean spell = (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[101] + (currentAction >> 3)] & (1 << (currentAction & 7))) != 0 || currentAction == 125;

                        if (GameData.dragMode == -1 && (Math.abs(GameData.pressY - pY) >= 10 || Math.abs(GameData.pressX - pX) >= 10)) {
                            GameData.dragMode = (byte) (Math.abs(GameData.pressY - pY) >= Math.abs(GameData.pressX - pX) ? 0 : 1);
                        }
                        if (GameData.dragMode != -1) {
                            GameData.dragPos = GameData.dragMode == 0 ? (GameData.pressY - pY) / (!spell ? currentAction != 22 && currentAction != 120 && currentAction != 19 && currentAction != 46 && currentAction != 20 && currentAction != 29 
																				&& currentAction != 79 && currentAction != 106 && currentAction != 107 && currentAction != 108 && currentAction != 109 && currentAction != 110 ? GameData.rowHeight : attackRange : GameData.largeRowHeight)
                                    : (pX - GameData.pressX) / (currentAction != 55 && currentAction != 64 ? 30 : GameData.rowHeight);
                        }
                        break;

                    case 1:
                        if (mode == -1) {
                            int cy = BattleEngine.clamp(pY, GameData.gameLoop.headerMode == 0 ? 15 : 0, GameLoop.textWidth - 1);
                            cursorCol2 = (byte) BattleEngine.clamp(pX / 30 + GameData.engine.originX, 0, GameData.engine.mapWidth - 1);
                            // rows are shifted when the view touches the bottom edge of the map
                            int rowShift = GameData.engine.viewRows + GameData.engine.originY == GameData.engine.mapHeight ? (20 - ((GameLoop.textWidth - 15) - 15) % 20) % 20 : 0;
                            cursorRow2 = (byte) BattleEngine.clamp((rowShift + cy - 15) / 20 + GameData.engine.originY, 0, GameData.engine.mapHeight - 1);
                            if (pX < GameData.scrollLeft) {
                                selectFrame(4);
                            } else if (cy < GameData.scrollTop) {
                                selectFrame(2);
                            } else if (pX > GameData.scrollRight) {
                                selectFrame(6);
                            } else {
                                if (cy > GameData.scrollBottom) {
                                    selectFrame(8);
                                } else {
                                    selectFrame(12);
                                    if (GameData.gameLoop.placeMode == 0 && cursorMode < 0 && garrison == 0 && (Math.abs(GameData.pressX - pX) >= 10 || Math.abs(GameData.pressY - cy) >= 10)) {
                                        GameData.dragMoved = true;
                                    }
                                }
                            }
                            if (GameData.gameLoop.placeMode == 0) {
                                if (cursorMode >= 0) {
                                    byte cursorW = cursorMode >= 0 ? (cursorMode >= 121 ? 1 : GameData.gameLoop.textRows[18][cursorMode]) : 0;
                                    byte cursorH = cursorMode >= 0 ? (cursorMode >= 121 ? 1 : GameData.gameLoop.textRows[19][cursorMode]) : 0;
                                    cursorCol2 = (byte) Math.max(cursorCol2 - cursorW / 2, 0);
                                    cursorRow2 = (byte) Math.max(cursorRow2 - cursorH / 2, 0);
                                    if (cursorCol2 + cursorW - 1 >= 16 + GameData.engine.originX - 1) {
                                        selectFrame(6);
                                    } else if (cursorRow2 + cursorH - 1 >= GameData.engine.originY + GameData.engine.viewRows - 1) {
                                        selectFrame(8);
                                    }
                                    cursorCol2 = (byte) Math.min(cursorCol2, GameData.engine.originX + 16 - cursorW);
                                    cursorRow2 = (byte) Math.min(cursorRow2, GameData.engine.originY + GameData.engine.viewRows - cursorH);
                                    clampedPos = true;
                                } else {
                                    countNearbyTiles();
                                }
                            }
                        } else {
                            selectFrame(12);
                            if (GameData.dragMode == -1 && (Math.abs(GameData.pressY - pY) >= 10 || Math.abs(GameData.pressX - pX) >= 10)) {
                                GameData.dragMode = (byte) (Math.abs(GameData.pressY - pY) >= Math.abs(GameData.pressX - pX) ? 0 : 1);
                            }
                            if (GameData.dragMode != -1) {
                                GameData.dragPos = GameData.dragMode == 0 ? (GameData.pressY - pY) / (!deployed ? 10 : GameData.largeRowHeight) : (pX - GameData.pressX) / 30;
                            }
                        }
                        break;
                }
            }
        }
        return;
    }

    // List row height
    protected static byte rowHeight = 0;
    byte facing;
    short angle;
    byte pendingSign;
    int listVisible;
    int gridW;
    int gridH;
    int gridLeft;
    int controller;
    int gridStartCol;
    int gridStartRow;
    int gridRow;
    int cellSize;
    boolean returnTertiary;
    boolean returnPrimary;
    int savedIndex;
    int fallbackActionArg;
    int markValue;
    int markedA, markCol;
    int markRow;
    protected Sprite renderer;
    Sprite renderTarget;
    byte dialogState;
    long lastTime;
    boolean isDragging;
    boolean hasExtra;
    protected boolean eventPending;
    protected int savedValue;
    protected boolean touchHandled;

    final void enterState(int state) {
        int i = 0;

        nextState = state;
        GameData.inputText = "";
        byte nameLen = code[bufferOffset + i + 0];
        i += 1;
        GameData.inputText = ScrollableText.bytesToString(code, bufferOffset + i, nameLen);
        i += nameLen;
        int dataLen = ((code[bufferOffset + i] & 0xFF) << 8) | (code[bufferOffset + i + 1] & 0xFF);
        i += 2;
        String content = ScrollableText.bytesToString(code, bufferOffset + i, dataLen);
        i += dataLen;
        ScrollableText.setLastEntry(content, 1);
        switch (state) {
            case 2:
            case 8:
                if (GameData.gameLoop.stateCode != 0 && GameData.gameLoop.menuReady) {
                    angle = 270;
                    facing = 0;
                }

                GameData.engine.stateFlag = -1;
                GameData.engine.battleResult = state == 2 ? (byte)1 : (byte)2;
                GameData.gameLoop.stateCode = 0;
                phase = 4;
                currentAction = -1;
                handleAction(state == 2 ? 42 : 92, true);
                attackQueued = true;
                break;
            case 3:
                handleAction(54, true);
                break;
            case 4:
                handleAction(87, true);
                lastState = 50;
                lastPhase = 0;
                nextState = 1;
                break;
            case 5:
                if (keyScreenMode) {
                    currentAction = 102;
                    actionArg = 11;
                } else if (flagBeta) {
                    currentAction = 17;
                    actionArg = argumentIndex - 27;
                } else if (historyMode) {
                    currentAction = 48;
                    actionArg = 6;
                } else {
                    currentAction = 88;
                    actionArg = entryIndex;
                }

                argSecondary = listOffset;
                handleAction(2, true);
                break;
            case 6: {
                labelH = "";
                byte urlLen = code[i + bufferOffset];
                i++;

                for (int n = 0; n < urlLen; n++, i++) {
                    labelH += (char)(code[i + bufferOffset] & 0xFF);
                }

                if (!GameData.gameLoop.sessionEnabled) {
                    labelH += "&p2=" + GameData.gameLoop.sessionCode;
                }

                hasExtra = code[i + bufferOffset] > 0;
                handleAction(89, true);
                break;
            }
            case 7:
                scheduleState(127);
                break;
            default:
                if (nextState == 0 && (GameData.request.currentId == 1 || GameData.request.currentId == 2)) {
                    applyKey(0);
                    GameData.scrollX = 0;
                    GameData.scrollY = 0;
                    saveProfile();
                }
                if (GameData.request.currentId == 66) {
                    currentAction = 1;
                    actionArg = 0;
                    argSecondary = 0;
                    GameData.gameLoop.stateCode = 0;
                    phase = 4;
                    lastOption = 0;
                    GameData.gameLoop.slotSet = false;
                    GameData.gameLoop.dataReady = false;
                }
                handleAction(15, true);
                break;
        }

        if (state != 7) {
            dirty2 = false;
        }
    }
    final void handleTouch(int x, int y) {
        touchHandled = false;
        if (!GameData.dialogOpen) {
            if (x < GameData.buttonRects[0][10] + GameData.buttonRects[2][10] && y >= GameData.buttonRects[1][10]
                    && (GameData.gameLoop.stateCode != 1 || mode >= 0 || !GameData.pendingEvent)) {
                if (GameData.gameLoop.stateCode == 1 && mode < 0 && !GameData.inBattle) {
                    if (!GameData.pendingEvent) {
                        GameData.eventValue = GameData.gameLoop.frameTime;
                        GameData.pendingEvent = true;
                    }
                } else {
                    selectFrame(10);
                }
                touchHandled = true;
            } else if (x >= GameData.buttonRects[0][11] && y >= GameData.buttonRects[1][11]) {
                if (GameData.gameLoop.stateCode == 1) {
                    connected = true;
                }
                selectFrame(11);
                if (GameData.gameLoop.stateCode == 1 && mode < 0 && garrison == 0 && cursorMode < 0 && carriedUnit < 0 && GameData.gameLoop.tableA[0][50] <= 0) {
                    touchHandled = false;
                } else {
                    touchHandled = true;
                }
            }
        }
        // Map the touch point to a map cell
        if (!touchHandled && !edgeScrolled && GameData.gameLoop.stateCode == 1 && mode == -1) {
            y = BattleEngine.clamp(y, GameData.gameLoop.headerMode == 0 ? 15 : 0, GameLoop.textWidth - 1);
            if (GameData.engine.originX + 16 == GameData.engine.mapWidth) {
            }

            cursorCol2 = (byte)BattleEngine.clamp((x + 0) / 30 + GameData.engine.originX, 0, GameData.engine.mapWidth - 1);
            byte rowShift = 0;
            if (GameData.engine.originY + GameData.engine.viewRows == GameData.engine.mapHeight) {
                rowShift = (byte)((20 - (((GameLoop.textWidth - 15) - 15) % 20)) % 20);
            }

            cursorRow2 = (byte)BattleEngine.clamp((rowShift + y - 15) / 20 + GameData.engine.originY, 0, GameData.engine.mapHeight - 1);
        }
        edgeScrolled = false;
        byte unitWidth = cursorMode < 0 ? (byte)0 : (cursorMode >= 121 ? 1 : GameData.gameLoop.textRows[18][cursorMode]);
        byte unitHeight = cursorMode < 0 ? (byte)0 : (cursorMode >= 121 ? 1 : GameData.gameLoop.textRows[19][cursorMode]);

        if (GameData.dialogOpen) {
            if (GameData.gameLoop.stateCode == 1 && mode == -1) {
                if (cursorMode >= 0) {
                    cursorCol2 = (byte)Math.max(cursorCol2 - (unitWidth / 2), 0);
                    cursorRow2 = (byte)Math.max(cursorRow2 - (unitHeight / 2), 0);
                } else if (carriedUnit >= 0 || GameData.tapped) {
                    selectFrame(5);
                }
            }
        } else {
            if (!touchHandled) {
                switch (GameData.gameLoop.stateCode) {
                    case 0:
                        for (int rect = 0; rect < 12; rect = (byte)(rect + 1)) {
                            if (((340 >> rect) & 1) != 0) {
                                continue;
                            }

                            if (x >= GameData.buttonRects[0][rect] && x < GameData.buttonRects[0][rect] + GameData.buttonRects[2][rect] && y >= GameData.buttonRects[1][rect] && y < GameData.buttonRects[1][rect] + GameData.buttonRects[3][rect]) {
                                selectFrame(rect);
                                break;
                            }
                        }

                        if (currentAction == 55) {
                            if (y >= listTop - 4 && y < listTop - 4 + (listCount * rowHeight) && x >= GameData.buttonRects[0][5] && x < GameData.buttonRects[0][5] + GameData.buttonRects[2][5]) {
                                actionArg = (y + 4 - listTop) / rowHeight + argSecondary;
                                GameData.buttonRects[1][4] = listTop - 4 + (rowHeight * (actionArg - argSecondary));
                                GameData.buttonRects[1][6] = GameData.buttonRects[1][4];
                                GameData.buttonRects[3][4] = rowHeight;
                                GameData.buttonRects[3][6] = rowHeight;
                            }

                            GameData.menuChoice = -1;
                            break;
                        }

                        if (signalFlag > 0 && x >= GameData.buttonRects[0][0] && x < GameData.buttonRects[0][0] + GameData.buttonRects[2][0] && y >= GameData.buttonRects[1][0] && y < GameData.buttonRects[1][0] + GameData.buttonRects[3][0]) {
                            GameData.tapFlag = true;
                            break;
                        }

                        if (currentAction == 16) {
                            if (GameData.menuChoice == 1) {
                                if (enabled) {
                                    selectFrame(14);
                                    if (GameData.levelType == 2 && GameData.levelCount <= 0 || GameData.levelType == 10) {
                                        break;
                                    }

                                    actionPending = true;
                                }
                            } else if (GameData.menuChoice == 3) {
                                selectFrame(13);
                                if (GameData.levelType == 2 && GameData.levelCount <= 0 || GameData.levelType == 10) {
                                    break;
                                }

                                actionPending = true;
                            } else if (GameData.activeCount > 0 && x < GameData.buttonRects[0][2] && x >= GameData.listX && x < GameData.listX + GameData.listWidth && y >= GameData.listY + GameData.textBox.offsetY && y < GameData.listY + GameData.listBottom) {
                                int line = (y - GameData.listY - GameData.textBox.offsetY) / ScrollableText.lineHeight;
                                if (GameData.textBox.lineIndexes[GameData.textBox.scrollOffset + line] >= 0) {
                                    GameData.selectedSlot = GameData.textBox.lineIndexes[line + GameData.textBox.scrollOffset];
                                    actionPending = false;
                                    selectFrame(5);
                                    GameData.pendingIndex = 0;
                                }
                            }
                            break;
                        }

                        if (currentAction == 9 || currentAction == 10 || currentAction == 11 || currentAction == 57 || currentAction == 58 || currentAction == 116 || currentAction == 121 || currentAction == 122) {
                            if (GameData.menuChoice == 1) {
                                selectFrame(14);
                            }
                            break;
                        }

                        if (currentAction == 22 || currentAction == 120 || currentAction == 19 || currentAction == 46 || currentAction == 20 || currentAction == 29 || currentAction == 79 || currentAction == 106 || currentAction == 107 || currentAction == 108 || currentAction == 109 || currentAction == 110) {
                            // Only min(listCount, itemCount) rows are hittable here, each
                            // attackRange pixels tall.
                            if (y >= listTop - 4 && y < listTop - 4 + (Math.min(listCount, itemCount) * attackRange) && x >= GameData.buttonRects[0][5] && x < GameData.buttonRects[0][5] + GameData.buttonRects[2][5]) {
                                actionArg = (y + 4 - listTop) / attackRange + argSecondary;
                                selectFrame(5);
                                GameData.pendingIndex = 0;
                            }
                            break;
                        }
                        if ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[101] + (currentAction >> 3)] & (1 << (currentAction & 0x7))) != 0 || currentAction == 41 || currentAction == 98) {
                            if (GameData.gameLoop.popupIndex == -1 && currentAction != 98 && x >= 165 && y >= (GameLoop.textWidth - 150) / 2 && x < 315 && y < (GameLoop.textWidth + 150) / 2) {
                                selectFrame((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[102] + (currentAction >> 3)] & (1 << (currentAction & 0x7))) != 0 ? 10 : 11);
                            }
                            break;
                        }

                        if (y >= listTop - 4 && y < listTop - 4 + (Math.min(listCount, itemCount) * rowHeight) && x >= 190 && x < 290) {
                            actionArg = argSecondary;

                            for (int step = 0; step < (y + 4 - listTop) / rowHeight; step++) {
                                actionArg = findStep(actionArg, 1);
                            }

                            selectFrame(5);
                            GameData.pendingIndex = 0;
                        }
                        break;
                    case 1:
                        if (mode == -1) {
                            int button = 0;

                            while (true) {
                                if (button >= 4) {
                                    break;
                                }

                                if (x >= GameData.buttonRects[0][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + button]] && x < GameData.buttonRects[0][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + button]] + GameData.buttonRects[2][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + button]] && y >= GameData.buttonRects[1][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + button]] && y < GameData.buttonRects[1][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + button]] + GameData.buttonRects[3][GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[77] + button]]) {
                                    if (!GameData.inBattle) {
                                        if (button >= 3) {
                                            selectFrame(10);
                                        }
                                    }
                                    break;
                                }

                                button++;
                            }

                            if (button >= 4) {
                                if (x >= GameData.buttonRects[0][0] && x < GameData.buttonRects[0][0] + GameData.buttonRects[2][0] && y >= GameData.buttonRects[1][0] && y < GameData.buttonRects[1][0] + GameData.buttonRects[3][0]) {
                                    selectFrame(0);
                                    GameData.pendingEvent = false;
                                    break;
                                } else if (GameData.gameLoop.tableA[0][50] > 0 && x >= GameData.buttonRects[0][2] && x < GameData.buttonRects[0][2] + GameData.buttonRects[2][2] && y >= GameData.buttonRects[1][2] && y < GameData.buttonRects[1][2] + GameData.buttonRects[3][2]) {
                                    GameData.dragStarted = true;
                                    break;
                                } else if (x >= GameData.buttonRects[0][4] && x < GameData.buttonRects[0][4] + GameData.buttonRects[2][4] && y >= GameData.buttonRects[1][4] && y < GameData.buttonRects[1][4] + GameData.buttonRects[3][4]) {
                                    connected = false;
                                    selectFrame(11);
                                    GameData.pendingEvent = false;
                                    break;
                                } else if (x >= GameData.buttonRects[0][6] && x < GameData.buttonRects[0][6] + GameData.buttonRects[2][6] && y >= GameData.buttonRects[1][6] && y < GameData.buttonRects[1][6] + GameData.buttonRects[3][6]) {
                                    selectFrame(14);
                                    GameData.pendingEvent = false;
                                    break;
                                } else if (x >= GameData.buttonRects[0][8] && x < GameData.buttonRects[0][8] + GameData.buttonRects[2][8] && y >= GameData.buttonRects[1][8] && y < GameData.buttonRects[1][8] + GameData.buttonRects[3][8]) {
                                    selectFrame(13);
                                    GameData.pendingEvent = false;
                                    break;
                                } else if (cursorMode >= 0) {
                                    if (cursorCol2 >= GameData.cursorCol && cursorCol2 < GameData.cursorCol + unitWidth && cursorRow2 >= GameData.cursorRow && cursorRow2 < GameData.cursorRow + unitHeight) {
                                        cursorCol2 = GameData.cursorCol;
                                        cursorRow2 = GameData.cursorRow;
                                        selectFrame(5);
                                    } else {
                                        cursorCol2 = (byte)Math.max(cursorCol2 - (unitWidth / 2), 0);
                                        cursorRow2 = (byte)Math.max(cursorRow2 - (unitHeight / 2), 0);
                                    }
                                    clampedPos = true;
                                    break;
                                } else if (GameData.gameLoop.popupIndex == -1 && GameData.menuChoice == -1) {
                                    selectFrame(5);
                                }
                            }
                        } else {
                            for (int rect = 0; rect < 12; rect = (byte)(rect + 1)) {
                                if (((340 >> rect) & 1) != 0) {
                                    continue;
                                }

                                if (x >= GameData.buttonRects[0][rect] && x < GameData.buttonRects[0][rect] + GameData.buttonRects[2][rect] && y >= GameData.buttonRects[1][rect] && y < GameData.buttonRects[1][rect] + GameData.buttonRects[3][rect]) {
                                    selectFrame(rect);
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        for (int rect = 0; rect < 12; rect = (byte)(rect + 1)) {
                            if (x >= GameData.buttonRects[0][rect] && x < GameData.buttonRects[0][rect] + GameData.buttonRects[2][rect] && y >= GameData.buttonRects[1][rect] && y < GameData.buttonRects[1][rect] + GameData.buttonRects[3][rect]) {
                                selectFrame(rect);
                                break;
                            }
                        }

                        if (x >= gridLeft && x < gridLeft + gridW && y >= controller && y < controller + gridH) {
                            gridCol = gridStartCol + ((x - gridLeft) / cellSize);
                            gridRow = gridStartRow + ((y - controller) / cellSize);
                            selectFrame(5);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    final int findStep(int pos, int dir) {
        if (dir == 0) {
            if (pos >= 0 && pos < itemCount && ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction + 1] & 0xFF) <= (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xFF) || currentAction == 95 || (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xFF) + pos] & 0xFF) >= 200 || ((GameData.unlockedFlags[(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xFF) + pos] & 0xFF) >> 5] >> (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xFF) + pos] & 0x1F) & 1) != 0))) {
                return pos;
            }
            dir = 1;
            pos = -1;
        }

        // An empty slice (end not above start), or action 95, means every position in
        // 0..itemCount-1 is accepted, so the step is a plain add with a bounds check.
        if ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction + 1] & 0xFF) > (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xFF) && currentAction != 95) {
            int index = (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xFF) + pos;
            while (index + dir >= (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction] & 0xFF) && index + dir < (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[95] + currentAction + 1] & 0xFF)) {
                index += dir;
                pos += dir;
                if ((GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + index] & 0xFF) >= 200 || ((GameData.unlockedFlags[(GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + index] & 0xFF) >> 5] >> (GameData.gameLoop.mapData[GameData.gameLoop.mapOffsets[94] + index] & 0x1F) & 1) != 0)) {
                    return pos;
                }
            }
        } else {
            pos = dir + pos;
            if (pos >= 0 && pos < itemCount) {
                return pos;
            }
        }
        pos = -1;
        return pos;
    }
    final void saveCamera(int index) {
        attackSlot = index;
        attackX = facing;
        attackY = checksum() - baseCount;
        attackZ = GameData.gameLoop.numberTable[0][4] + 734;
        attackW = GameData.gameLoop.numberTable[1][4] + 734;
        attackV = GameData.viewPos[0];
        attackU = GameData.viewPos[1];
        if (attackY == 0) {
            attackSlot = -1;
        }
    }
    // Hook for subclasses; does nothing here
    void clearState() {
    }
    final int readRecord(int offset) {
        int off = bufferOffset + offset;
        GameData.chatTimes[recordIndex] = (code[off + 0] & 0xFF) << 24 | (code[off + 1] & 0xFF) << 16 | (code[off + 2] & 0xFF) << 8 | (code[off + 3] & 0xFF);
        off += 4;
        GameData.recordFlags[recordIndex] = code[off];
        off++;
        int len = code[off] & 0xFF;
        GameData.chatOffsets[recordIndex + 1] = GameData.chatOffsets[recordIndex];
        off++;
        for (int i = 0; i < len; i++) {
            GameData.chatText[GameData.chatOffsets[recordIndex + 1]++] = code[off];
            off++;
        }
        len = code[off] & 0xFF;
        GameData.textStarts[recordIndex + 1] = GameData.textStarts[recordIndex];
        off++;
        for (int i = 0; i < len; i++) {
            GameData.textBytes[GameData.textStarts[recordIndex + 1]++] = code[off];
            off++;
        }
        for (int i = 0; i < 7; i++) {
            GameData.gameAttributes[i][recordIndex] = code[off];
            off++;
        }
        for (int i = 0; i < 4; i++) {
            GameData.gameValues[i][recordIndex] = (code[off + 0] & 0xFF) << 24 | (code[off + 1] & 0xFF) << 16 | (code[off + 2] & 0xFF) << 8 | (code[off + 3] & 0xFF);
            off += 4;
            len = code[off] & 0xFF;
            GameData.gameTextOffsets[i][recordIndex + 1] = GameData.gameTextOffsets[i][recordIndex];
            off++;
            for (int j = 0; j < len; j++) {
                GameData.gameTexts[i][GameData.gameTextOffsets[i][recordIndex + 1]++] = code[off];
                off++;
            }
        }
        for (int i = 0; i < 4; i++) {
            GameData.gameIds[i][recordIndex] = (short) ((code[off + 0] & 0xFF) << 8 | (code[off + 1] & 0xFF));
            off += 2;
        }
        GameData.progress[recordIndex] = (short) ((code[off + 0] & 0xFF) << 8 | (code[off + 1] & 0xFF));
        off += 2;
        GameData.flagBytes[recordIndex] = code[off];
        off++;
        len = code[off] & 0xFF;
        GameData.newsOffsets[recordIndex + 1] = GameData.newsOffsets[recordIndex];
        off++;
        for (int i = 0; i < len; i++) {
            GameData.newsText[GameData.newsOffsets[recordIndex + 1]++] = code[off];
            off++;
        }
        GameData.newsTypes[recordIndex] = code[off];
        off++;
        GameData.newsFlags[recordIndex] = code[off];
        off++;
        GameData.flagByte[recordIndex] = code[off];
        off++;
        return off - (bufferOffset + offset);
    }

	int activeSlotCount;
	int operandLength;
	byte loopCounter;
	String nameText;
	byte signalFlag = 0;
	byte replyFlag = 0;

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
					readSettings();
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
					readNotice();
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
					readTurnData();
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
					readResultCode();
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

			if (!GameData.gameLoop.locked && finished && dirty2) {
				int targetAction = nextState == 0 ? mapScrollX : lastState;
				if (currentAction != targetAction) {
					handleAction(nextState == 0 ? mapScrollX : lastState, false);
					actionArg = nextState == 0 ? mapScrollY : lastPhase;
					// A list that came back shorter (the last of a good used) keeps its mark in it.
					if (currentAction == 53 || currentAction == 60 || currentAction == 65) {
						actionArg = Math.min(actionArg, pageCount - 1);
					}
					GameData.selection = -1;
				}
			}
		}
	}

	final void loadPages() {
		int pos = 0;
		pageCount = code[bufferOffset + pos++];

		for (int page = 0; page < pageCount; ++page) {
			GameData.pageIds[page] = (short) ((code[bufferOffset + pos++] & 255) << 8 | code[bufferOffset + pos++] & 255);

			// Three length-prefixed texts per page.
			for (int line = 0; line < 3; ++line) {
				GameData.pageTexts[line][page] = ScrollableText.bytesToString(code, bufferOffset + pos + 1, code[bufferOffset + pos]);
				pos = pos + code[bufferOffset + pos] + 1;
			}

			++pos;
		}

		handleAction(alternateMode ? 120 : 22, true);
		dirty2 = false;
	}

	final void loadSetup() {
		int pos = 0;
		GameData.workLength = (code[bufferOffset + pos++] & 255) << 24 | (code[bufferOffset + pos++] & 255) << 16 | (code[bufferOffset + pos++] & 255) << 8
				| code[bufferOffset + pos++] & 255;
		GameData.workBuffer = new byte[GameData.workLength];

		for (int i = 0; i < GameData.workLength; ++i) {
			GameData.workBuffer[i] = code[bufferOffset + pos++];
		}

		GameData.gameLoop.resumeTime = System.currentTimeMillis() + 30000L;
		lastOption = 1;
		GameData.playerId = GameData.chatTimes[0];
		GameData.gameLoop.sideFlag = (byte) (GameData.gameValues[0][0] == computeChecksum() ? 0 : 1);
		GameData.gameLoop.startsFirst = (byte) (GameData.gameAttributes[0][0] >> GameData.gameLoop.sideFlag & 1);
		// Fall back to action 1 unless the stored action is one of the accepted ones.
		if (mapScrollX != 1 && mapScrollX != 0 && mapScrollX != 16 && mapScrollX != 17 && mapScrollX != 18 && mapScrollX != 30 && mapScrollX != 13) {
			mapScrollX = 1;
			mapScrollY = 0;
		}

		if (lastState != 1 && lastState != 0 && lastState != 16 && lastState != 17 && lastState != 18 && lastState != 30 && lastState != 13) {
			lastState = 1;
			lastPhase = 0;
		}

		GameData.request.enqueueMessage();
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
		GameData.unitCount = code[bufferOffset + p++];

		int i;
		for (i = 0; i < GameData.unitCount; ++i) {
			GameData.units[i] = code[bufferOffset + p++];
		}

		dataOffsetA = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;
		dataOffsetB = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;
		dataOffsetC = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;

		for (i = 0; i < 6; ++i) {
			GameData.resources[i] = code[bufferOffset + p++];
		}

		for (i = 0; i < 3; ++i) {
			GameData.ownResources[i] = (short) (((code[bufferOffset + p] & 255) << 8) + (code[bufferOffset + p + 1] & 255));
			p += 2;
		}

		chargeLevel = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;
		GameData.buildingCount = code[bufferOffset + p++];

		for (i = 0; i < GameData.buildingCount; ++i) {
			GameData.buildings[i] = code[bufferOffset + p++];
		}

		GameData.upgradeCount = code[bufferOffset + p++];

		for (i = 0; i < GameData.upgradeCount; ++i) {
			GameData.profileStats[i] = code[bufferOffset + p++];
		}

		labelText = ((code[bufferOffset + p++] & 255) << 8) + (code[bufferOffset + p++] & 255) + "<";
		difficulty = code[bufferOffset + p++];
		modeFlag = code[bufferOffset + p++];
		GameData.mapId = code[bufferOffset + p++];
		GameData.bonusCount = code[bufferOffset + p++];

		for (i = 0; i < GameData.bonusCount; ++i) {
			GameData.bonuses[i] = code[bufferOffset + p++];
		}

		dataOffsetD = (code[bufferOffset + p++] & 255) << 24 | (code[bufferOffset + p++] & 255) << 16 | (code[bufferOffset + p++] & 255) << 8
				| code[bufferOffset + p++] & 255;
		cooldown = code[bufferOffset + p++] * 1000;
		longDelay = code[bufferOffset + p++] * 1000;
		limitMs = code[bufferOffset + p++] * 1000;
		flags = code[bufferOffset + p++];
		if ((flags & 4) != 0) {
			GameData.unlockedFlags[3] |= 16384;
		}

		if ((flags & 8) != 0) {
			GameData.unlockedFlags[5] |= 32;
		}

		burnLevel = (short) (((code[bufferOffset + p++] & 255) << 8) + (code[bufferOffset + p++] & 255));
		// Skip six bytes that are not read here.
		p += 6;

		for (i = 0; i < 3; ++i) {
			GameData.limits[i] = (short) code[bufferOffset + p++];
		}

		int count = code[bufferOffset + p++];
		if (count > 0) {
			nameText = "";

			for (int i2 = 0; i2 < count; ++i2) {
				nameText = nameText + (char) (code[bufferOffset + p++] & 255);
			}
		}

		if (GameData.gameLoop.lobbyMode >= 1 && GameData.gameLoop.lobbyMode <= 4) {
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

	// Event log (handleAction: screen 17 mode choice, screen 16 entry, chat screens 43/111).
	// Declared nowhere in any copy; no behaviour can be worked out, so it only writes the
	// event to the debug log like NetworkConnection.log does for its messages.
	final void log(int event) {
		NetworkConnection.log("" + event);
	}
}
