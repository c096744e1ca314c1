package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.CommandListener;
import com.jalrorel.game.artofwar2ol.Sprite;
import com.jalrorel.game.artofwar2ol.TextRenderer;
import java.util.Hashtable;

public class BattleMap implements CommandListener
{
    protected static int sharedCounter;
    protected static Object storedKey = null;
    protected static byte lineSpacing = 0;
    String title;
    int originX;
    int originY;
    boolean enabled;
    int waitCounter;
    int cursorX;
    int cursorY;
    int pendingAction;
    int targetX;
    int targetY;
    int selectedUnit;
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
    int listIndex;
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
    short mapWidth;
    short mapHeight;
    boolean loaded;
    boolean waiting;
    long lastUpdate;
    boolean confirmed;
    byte direction;
    boolean expanded;
    int playerIndex;
    int gameMode;
    int opponentIndex;
    boolean dirty;
    int retryCount;
    byte unitType;
    byte unitOwner;
    byte unitState;
    byte unitFlags;
    byte unitLevel;
    short viewX;
    short viewY;
    byte inputStep;
    byte inputPhase;
    int panelX;
    int panelY;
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
    byte tabIndex;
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
    int effectX;
    int effectY;
    int effectTimer;
    boolean moving;
    int shakeX;
    int shakeY;
    int selectionX;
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
    byte cursorType;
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
    byte[] packet;
    int turnDataLength;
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
    int packetOffset;
    int packetLength;
    boolean packetPending;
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
    boolean active;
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
    protected final String[] labels = new String[]{null, null, null};
    public boolean drawEnabled = true;
    protected boolean alwaysCancel = false;
    byte pendingKey = 0;
    byte lastPressButton = 0;
    protected int go = 0;
    protected String[] options = null;
    long triggeredAt = 0L;
    int pressCode = 0;
    protected boolean showFie = false;
    boolean autoRefresh = true;
    final MaskedInt realSeed = new MaskedInt(0);
    protected boolean keypressed = false;
    protected String filtered = null;
    byte keyRepeat = 0;
    byte frameMask = -16;
    protected boolean refreshNeeded = false;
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
    private boolean suspended;
    private boolean restarting;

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
        suspended = false;
        restarting = false;
    }

    /**
     * The sum starts from a fixed constant. Unit counts are weighted by kind + 1, so moving a unit
     * between kinds still changes the result.
     */
    static int checksum()
    {
        int sum = 184667;
        sum += (GameData.world.armyStats[0][4] + GameData.world.armyStats[1][4]) << 1;
        sum += (GameData.firstTotals[0] + GameData.firstTotals[1] + GameData.secondTotals[0] + GameData.secondTotals[1]) << 1;

        for (int side = 0; side < 2; ++side)
        {
            for (int kind = 0; kind < 6; ++kind)
            {
                sum += GameData.unitCounts[side][kind] * (kind + 1);
            }
        }

        return sum;
    }

    static boolean isReady()
    {
        return GameData.world.loader.isReady();
    }

    /**
     * Returns an empty string when the property is absent, so callers never receive null.
     */
    static String getVideoEncodings()
    {
        GameData.world.tamperValue += GameData.world.tamperTable[GameData.world.tamperIndex[0] + 36];
        String property = System.getProperty("video.encodings");
        return property == null ? "" : property;
    }

    /**
     * Must run after Resources.fonts[0] is loaded. Example: line height 14 gives 16, then 30; line
     * height 10 stays 10, then 18.
     */
    protected static void allocateBuffers()
    {
        lineSpacing = (byte)(Resources.fonts[0].lineHeight + (Resources.fonts[0].lineHeight > 12 ? 2 : 0));
        lineSpacing = (byte)(lineSpacing * 2 - 2);
        GameData.lineSpacing = lineSpacing;
        // Memory profile 0, 1 or anything else selects capacities of 100, 50 or 25 list entries
        // and text buffers of 10000, 5000 or 2500 bytes.
        GameData.listCapacity = Config.memoryProfile == 0 ? 100 : (Config.memoryProfile == 1 ? 50 : 25);
        GameData.textBuffer = new byte[Config.memoryProfile == 0 ? 10000 : (Config.memoryProfile == 1 ? 5000 : 2500)];
        // Offset tables hold capacity + 1 entries because entry i spans offsets[i] to offsets[i +
        // 1].
        GameData.textOffsets = new short[GameData.listCapacity + 1];
        GameData.pairText = new byte[2][GameData.listCapacity * 25];
        GameData.pairOffsets = new short[2][GameData.listCapacity + 1];
        GameData.pairValues = new int[2][GameData.listCapacity];
        GameData.entryTypes = new byte[GameData.listCapacity];
        GameData.entryFlags = new byte[GameData.listCapacity];
        GameData.entryOwners = new byte[GameData.listCapacity];
        GameData.playerCapacity = Config.memoryProfile == 0 ? 100 : (Config.memoryProfile == 1 ? 50 : 10);
        // Profile 0 gives 100 * 25 + 500 = 3000 bytes; any other profile uses 80 * 25 + 500 = 2500
        // bytes.
        GameData.playerBuffer = new byte[(Config.memoryProfile == 0 ? GameData.playerCapacity : 80) * 25 + 500];
        // From profile 2 up, these tables use fixed sizes instead of values derived from
        // playerCapacity.
        GameData.playerOffsets = new short[Config.memoryProfile < 2 ? GameData.playerCapacity + 1 : 21];
        GameData.playerIds = new int[Config.memoryProfile < 2 ? GameData.playerCapacity : 40];
        GameData.playerTypes = new byte[GameData.playerCapacity];
        GameData.playerFlags = new byte[GameData.playerCapacity];
        GameData.playerScores = new int[GameData.playerCapacity];
        GameData.playerWins = new int[GameData.playerCapacity];
        GameData.playerLevels = new int[GameData.playerCapacity];
        GameData.playerAttributes = new byte[6][GameData.playerCapacity];
        GameData.playerStats = new int[3][GameData.playerCapacity];
        GameData.playerRanks = new int[GameData.playerCapacity];
        GameData.playerNames = new byte[GameData.playerCapacity * 30];
        GameData.playerNameOffsets = new short[Config.memoryProfile < 2 ? GameData.playerCapacity + 1 : 41];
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
        GameData.playerMedals = new short[3][GameData.playerCapacity];
        GameData.chatText = new byte[GameData.playerCapacity * 25];
        GameData.chatOffsets = new short[GameData.playerCapacity + 1];
        GameData.chatTimes = new int[GameData.playerCapacity];
        GameData.gameAttributes = new byte[7][GameData.playerCapacity];
        GameData.gameValues = new int[4][GameData.playerCapacity];
        GameData.gameTexts = new byte[4][GameData.playerCapacity * 25];
        GameData.gameTextOffsets = new short[4][GameData.playerCapacity + 1];
        GameData.gameIds = new short[4][GameData.playerCapacity];
        GameData.turnNumbers = new short[GameData.playerCapacity];
        GameData.newsText = new byte[GameData.playerCapacity * 25];
        GameData.newsOffsets = new short[GameData.playerCapacity + 1];
        GameData.newsTypes = new byte[GameData.playerCapacity];
        GameData.newsFlags = new byte[GameData.playerCapacity];
    }

    // Compares the platform name against the cached list and stores a signed build key
    static int checkSystemProperty(AppBase app, Hashtable properties, String key, int seed)
    {
        int buildKey = SystemInfo.getBuildKey();

        try
        {
            String platform = System.getProperty(new String(SystemInfo.platformKey));
            String midpVersion = app.getProperty(new String(SystemInfo.midpVersionKey));

            if (platform == null)
            {
                platform = midpVersion;
            }

            String cached = (String)Util.cache.get(key);

            if (cached == null)  //not found
            {
                //write "negative value"
                buildKey = -buildKey;
                properties.put(new String(SystemInfo.platformKey), "" + buildKey);
            }
            else if (cached == null)
            {
                String[] parts = Util.split(new String(Util.decodeHex(cached, seed, false)), '@');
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
                    properties.put(new String(SystemInfo.platformKey), "" + buildKey);
                }

                if (platform.equals(app.getProperty(new String(SystemInfo.versionKey))))
                {
                    return SystemInfo.getBuildKey();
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
     * Keeps only the characters accepted by the chosen type: 0 for names, 1 for passwords, 2 for
     * Latin-1. Any other type gives an empty string, and null text is treated as empty. The result
     * is also left in filtered.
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

    public static void setKey(Object key)
    {
        String text = null;
        try
        {
            text = (String)key;
            text.equals("" + ((TextRenderer)storedKey).getId());
        }
        catch (Exception ex)
        {
            storedKey = text;
        }
    }

    // Encodes up to three bytes in place as base64 characters
    static void encodeBase64Group(byte[] data, int offset, int length)
    {
        int bits = 0;
        for (int index = 0; index < length; index++)
        {
            bits += (data[offset + index] & 0xff) << 16 - index * 8;
        }
        // The bound is inclusive so that one byte gives two characters and two bytes give three,
        // as base64 needs for a short final group.
        for (int index = 0; index <= length; index++)
        {
            data[offset + index] = GameData.base64Alphabet[bits >> 18 - index * 6 & 0x3f];
        }
    }

    private final boolean isNameChar(char c)
    {
        return isDigit(c) || isUpper(c) || isLower(c) || c == '.' || c == '_';
    }

    /**
     * A login must be 4 to 25 characters and a password 4 to 50. The text is valid only if
     * filtering removes nothing. A login also must not start or end with Resources.reservedAffix.
     * Any exception counts as invalid.
     */
    private boolean isValidCredential(byte[] data, int offset, int length, boolean isLogin)
    {
        try
        {
            int maxLength = isLogin ? 25 : 50;
            int filter = isLogin ? 0 : 1;
            String text = Resources.decodeString(data, offset, length);
            if (text != null && text.length() >= 4 && text.length() <= maxLength)
            {
                return isLogin && (text.startsWith(Resources.reservedAffix) || text.endsWith(Resources.reservedAffix)) ? false : text.equals(filterChars(text, (byte)filter));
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
        byte[] result = new byte[data.length + 4];
        int key = GameData.engine.nextRandom(-1) & 0x7fffffff;
        for (int index = 0; index < data.length; index++)
        {
            result[index] = (byte)(data[index] ^ key >> ((index & 3) << 3));
        }
        for (int index = 0; index < 4; index++)
        {
            result[data.length + index] = (byte)(key >> ((index & 3) << 3));
        }
        return result;
    }

    /**
     * There are three slots in total. Returns null when used is 3 or more; otherwise one entry per
     * free slot, with labels taken from text index used + 247 onwards.
     */
    private static final String[][] buildSlotEntries(int value, int used)
    {
        String[][] entries = (String[][])null;
        int free = 3 - used;
        if (free > 0)
        {
            String prefix = Util.readString(Util.slotKey, true);
            entries = new String[free][];
            for (int index = 0; index < entries.length; index++)
            {
                entries[index] = new String[]{Resources.texts[0][used + 246 + index + 1], prefix + (index + 1), "" + value};
            }
        }
        return entries;
    }

    public static final String getKeyString()
    {
        return Util.getString(Util.getString((String)storedKey));
    }

    private final boolean isPasswordChar(char c)
    {
        // Same as isNameChar, plus '@' and '#'.
        return isDigit(c) || isUpper(c) || isLower(c) || c == '.' || c == '_' || c == '@' || c == '#';
    }

    // Reverses scramble: reads the trailing key and XORs the payload with it
    static byte[] unscramble(byte[] data)
    {
        byte[] result;
        try
        {
            result = new byte[data.length - 4];
            int key = 0;
            for (int index = 0; index < 4; index++)
            {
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

    private static boolean isLatin1(char c)
    {
        // True for code points 0 to 255.
        return c == (c & 0xff);
    }

    private static boolean isDigit(char c)
    {
        return c >= '0' && c <= '9';
    }

    /**
     * Medal kinds with a zero count are left out. The last figure shown is stats 0 minus stats 1
     * for this entry.
     */
    static void showEntryDetails(int index)
    {
        String text = "" + Resources.decodeString(GameData.playerNames, GameData.playerNameOffsets[index], GameData.playerNameOffsets[index + 1] - GameData.playerNameOffsets[index]);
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
        text = text + "&" + "&" + Resources.texts[0][269] + " " + Resources.decodeString(GameData.nameBytes, 0, GameData.nameLength)
                + "&" + "&" + Resources.texts[0][270] + " " + GameData.playerStats[2][index]
                + "&" + Resources.texts[0][271] + " " + GameData.playerScores[index]
                + "&" + Resources.texts[0][272] + " " + GameData.playerStats[1][index]
                + "&" + Resources.texts[0][273] + " " + (GameData.playerStats[0][index] - GameData.playerStats[1][index])
                + "&" + "&" + Resources.texts[0][275] + " ";
        Resources.showMessage(text + Resources.decodeString(GameData.infoBytes, 0, GameData.infoLength), 1);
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
     * The scheduled time is the world's current time plus 5000.
     */
    static void scheduleState(int state)
    {
        GameData.scheduledState = state;
        GameData.stateScheduled = true;
        GameData.scheduleTime = GameData.world.currentTime + 5000L;
    }

    /**
     * Shifts the 19-column grid of Config.visibleRows + 2 rows by (dx, dy). The loops run in the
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
        for (; dx >= 0 && column < 19 || dx < 0 && column >= 0; column += dx >= 0 ? 1 : -1)
        {
            int row;
            if (dy >= 0)
            {
                row = 0;
            }
            else
            {
                row = Config.visibleRows + 2 - 1;
            }
            for (; dy >= 0 && row < Config.visibleRows + 2 || dy < 0 && row >= 0; row += dy >= 0 ? 1 : -1)
            {
                if (column + dx >= 0 && row + dy >= 0 && column + dx < 19 && row + dy < Config.visibleRows + 2)
                {
                    GameData.world.grid[row][column] = GameData.world.grid[row + dy][column + dx];
                }
                else
                {
                    GameData.world.grid[row][column] = -1;
                }
            }
        }
        // objects that leave the visible area are dropped
        for (int index = 0; index < 50; index++)
        {
            if (GameData.world.objects[1][index] != -1)
            {
                GameData.world.objects[2][index] -= dx;
                GameData.world.objects[3][index] -= dy;
                if (GameData.world.objects[2][index] < 0 || GameData.world.objects[3][index] < 0 || GameData.world.objects[2][index] >= 19 || GameData.world.objects[3][index] >= Config.visibleRows + 2)
                {
                    byte[] ids = GameData.world.objects[1];
                    GameData.world.objects[6][index] = -1;
                    ids[index] = -1;
                }
            }
        }
    }

    /**
     * When neither bit 0x20 nor 0x40 is set, 0x20 is set. Otherwise the mode is reset, or cleared
     * with mask 0x9f, which removes both bits.
     */
    static void toggleUnitMode(int unit)
    {
        byte[] units = GameData.world.units;
        if ((units[unit + 2929] & 0x60) == 0)
        {
            units[unit + 2929] |= 0x20;
            // 114688 has bits 13 to 15 set, so this tests whether the value is 13, 14 or 15.
            if ((114688 >> units[unit + 2323] & 1) == 0)
            {
                units[unit + 2828] |= 0x80;
            }
        }
        else if (units[unit + 1414] == 3)
        {
            GameData.engine.resetUnit(unit);
            units[unit + 2929] |= 0x20;
            if ((114688 >> units[unit + 2323] & 1) == 0)
            {
                units[unit + 2828] |= 0x80;
            }
        }
        else
        {
            units[unit + 1414] = 0;
            units[unit + 2929] &= 0x9f;
            byte base = units[unit + 404];
            units[unit + 808] = base;
            units[unit + 707] = base;
            // The saved pair from the 3535 and 3636 blocks is restored only when the 4545 entry is
            // positive, and that entry is then cleared.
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
     * The confirmation is cleared only when a different id is selected, so choosing the same entry
     * again keeps it.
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
     * Only the low byte of each character is kept. Stored values are copied only when both are
     * non-empty. The result also reports true if earlier loaded lengths are still set, even when
     * the store is empty.
     */
    protected static boolean loadCredentials()
    {
        try
        {
            String login = Util.getString(Util.loginKey);
            String password = Util.getString(Util.passwordKey);
            if (login != null && login.length() > 0 && password != null && password.length() > 0)
            {
                for (int index = 0; index < login.length(); index++)
                {
                    GameData.loginBytes[index] = (byte)(login.charAt(index) & 0xff);
                }
                GameData.loginLength = login.length();
                for (int index = 0; index < password.length(); index++)
                {
                    GameData.passwordBytes[index] = (byte)(password.charAt(index) & 0xff);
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
     * There is one entry per value in Util.optionValues, and each label has "[H]" replaced by that
     * value.
     */
    private static final String[][] buildOptionEntries(int value)
    {
        String prefix = Util.readString(Util.optionKey, true);
        String[][] entries = new String[Util.optionValues.length][];
        for (int index = 0; index < entries.length; index++)
        {
            entries[index] = new String[]{Util.replace(Resources.getText(14), "[H]", "" + Util.optionValues[index]), prefix + Util.optionValues[index], "" + value};
        }
        return entries;
    }

    /**
     * All result slots are cleared before the 16-bit big-endian code is read.
     */
    final void readResultCode()
    {
        for (int index = 0; index < GameData.resultSlots.length; index++)
        {
            GameData.resultSlots[index] = 0;
        }
        GameData.resultCode = (packet[packetOffset + 0] & 0xff) << 8 | packet[packetOffset + 1] & 0xff;
        switchScreen(55, true);
        packetPending = false;
    }

    /**
     * Layout after packetOffset: type byte, 4-byte big-endian value, text length byte, that many
     * single-byte characters, then a 2-byte big-endian size and the encoded message.
     */
    final void readNotice()
    {
        noticeType = packet[packetOffset + 0];
        noticeValue = (packet[packetOffset + 1] & 0xff) << 24 | (packet[packetOffset + 2] & 0xff) << 16 | (packet[packetOffset + 3] & 0xff) << 8 | packet[packetOffset + 4] & 0xff;
        GameData.noticeText = "";
        int length = packet[packetOffset + 5];
        for (int index = 0; index < length; index++)
        {
            GameData.noticeText = GameData.noticeText + (char)(packet[packetOffset + 6 + index] & 0xff);
        }
        length += 6;
        int textSize = ((packet[packetOffset + length] & 0xff) << 8) + (packet[packetOffset + length + 1] & 0xff);
        Resources.showMessage(Resources.decodeString(packet, length + 2 + packetOffset, textSize), 1);
        switchScreen(31, true);
        packetPending = false;
    }

    /**
     * Only the first option is read, and only when the count byte is at least 1.
     */
    final void readSettings()
    {
        int count = packet[packetOffset + 0] & 0xff;
        int position = packetOffset + 1;
        if (count >= 1)
        {
            receivedOption = packet[position];
        }
    }

    /**
     * The turn is taken only if its 16-bit number equals GameData.turnNumbers[0], is greater than
     * GameData.lastTurn and its blocks fit. A repeated or stale packet is ignored, so the same
     * turn is never replayed twice.
     */
    final void readTurnData()
    {
        if (((packet[packetOffset + 0] & 0xff) << 8) + (packet[packetOffset + 1] & 0xff) == GameData.turnNumbers[0]
                && ((packet[packetOffset + 0] & 0xff) << 8) + (packet[packetOffset + 1] & 0xff) > GameData.lastTurn
                && turnBlocksFit(packetOffset + 3))
        {
            GameData.lastTurn++;
            reset();
            if (pendingAction >= 0)
            {
                pendingAction = -2;
            }
            // copy both length-prefixed command blocks
            int source = packetOffset + 3;
            int remaining = ((packet[source] & 0xff) << 8) + (packet[source + 1] & 0xff) + 2;
            int target = 0;
            while (remaining > 0)
            {
                GameData.turnData[target] = packet[source];
                remaining--;
                target++;
                source++;
            }
            int secondRemaining = ((packet[source] & 0xff) << 8) + (packet[source + 1] & 0xff) + 2;
            while (secondRemaining > 0)
            {
                GameData.turnData[target] = packet[source];
                secondRemaining--;
                target++;
                source++;
            }
            // turnDataLength is set before replay, and replayTurnData resets it to 0 when it
            // finishes.
            turnDataLength = target;
            replayTurnData();
            inputPhase = 0;
            inputStep = 0;
            GameData.world.phase = 3;
            GameData.activeIndex = -1;
            if (gameMode == 1 && GameData.turnNumbers[0] < 2)
            {
                scheduleState(2);
            }
            waitCounter = 0;
        }
    }

    /**
     * Checks, before anything is copied, that both length-prefixed blocks from start lie inside
     * packet and together fit in GameData.turnData. Each block takes 2 header bytes plus its
     * big-endian length, so lengths 3 and 5 span 5 + 7 = 12 bytes.
     */
    private boolean turnBlocksFit(int start)
    {
        int end = start;
        for (int block = 0; block < 2; block++)
        {
            // Stops before reading a length header that would run past the end of the packet.
            if (end < 0 || end + 1 >= packet.length)
            {
                return false;
            }
            end += ((packet[end] & 0xff) << 8) + (packet[end + 1] & 0xff) + 2;
        }
        return end <= packet.length && end - start <= GameData.turnData.length;
    }

    /**
     * Every player pass restarts at position 0 and walks both blocks. The byte after each length
     * header is the block owner, and the commands follow it.
     */
    final void replayTurnData()
    {
        for (int player = 0; player < 2; player++)
        {
            GameData.readPos = 0;
            for (int block = 0; block < 2; block++)
            {
                int end = GameData.readPos + ((GameData.turnData[GameData.readPos] & 0xff) << 8) + (GameData.turnData[GameData.readPos + 1] & 0xff) + 2;
                byte owner = GameData.turnData[GameData.readPos + 2];
                GameData.readPos += 3;
                while (GameData.readPos < end)
                {
                    // A command that fails skips the rest of its block; the next block is still
                    // replayed.
                    if (!executeCommand(owner, player))
                    {
                        GameData.readPos = end;
                        break;
                    }
                }
            }
        }
        turnDataLength = 0;
    }
}
