/*
 * Acts as one global store: every member is static, so all classes in the package share the same
 * copies, and PendingResultSender, for example, reads activeSession from here. The fixed-size
 * buffers and lookup tables are allocated once, in declaration order, when the class is first
 * initialized. The static block then assigns the blank final arrays and resets the connection,
 * mode and flag fields. Nothing here synchronizes access, so any locking is left to the callers.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.EditableField;
import com.jalrorel.game.artofwar2ol.ViewContainer;

public final class GameData
{
    static int timeoutCounter;
    static int retryCount;
    static byte lastStatusCode;
    static byte lastErrorCode;
    static long lastSyncTime;
    /**
     * These packet arrays and pendingBuffer start null, because no array is created for them here;
     * they must be assigned before anything indexes them.
     */
    static byte[][] inboxPackets;
    static byte[][] outboxPackets;
    static byte[] pendingBuffer;
    static int pendingLength;
    static int selectedSlot;
    static int unitCount;
    static int sessionId;
    static int serverTick;
    static boolean isLoggedIn;
    static int playerRank;
    static long serverTimestamp;
    static int gameTurn;
    static int scoreValue;
    static int cityLevel;
    static int armyCount;
    static int goldAmount;
    static int foodAmount;
    static int buildingIndex;
    static int heroIndex;
    static int researchLevel;
    static byte mapRegion;
    static int troopCount;
    static int battleResult;
    static int moveCount;
    static int chatChannel;
    static int friendCount;
    static byte[] nameBuffer;
    static int pingValue;
    static int resendDelay;
    static int reconnectCount;
    /**
     * Null until assigned elsewhere; PendingResultSender reads it inside try blocks, so a missing
     * session just leaves its defaults in place.
     */
    public static GameCanvas activeSession;
    public static BattleSimulator dataStore;
    public static TextBox playerProfile;
    public static GameState serverConfig;
    public static byte[] sessionToken;
    public static String serverAddress;
    static int connectState;
    static int loginState;
    static ViewContainer connectionHandler;
    static Command messageQueueIn;
    static Command messageQueueOut;
    static EditableField resourceLoader;
    protected static int buildQueueLimit;
    protected static int upgradeCost;
    protected static int recruitCost;
    protected static int unitSpeed;
    protected static int mapWidth;
    protected static int mapHeight;
    protected static int cellSize;
    protected static int viewportX;
    protected static int viewportY;
    protected static int cursorX;
    protected static int cursorY;
    protected static int selectedCity;
    protected static int selectedArmy;
    protected static int turnTimer;
    protected static int maxPlayers;
    protected static int tutorialStep;
    protected static byte menuState;
    protected static int cityCount;
    protected static int armyLimit;
    protected static int heroLevel;
    protected static int heroExp;
    protected static int buildingCount;
    protected static int techPoints;
    protected static int allianceId;
    protected static int messageCount;
    static int frameCounter;
    protected static int soundVolume;
    protected static int musicTrack;
    protected static long lastSaveTime;
    protected static int keyPressed;
    protected static int lastKey;
    protected static int touchX;
    protected static int touchY;
    protected static int dragDistance;
    protected static int scrollOffset;
    protected static boolean isPaused;
    protected static int fontSize;
    protected static int screenWidth;
    protected static int screenHeight;
    protected static int cellPixelSize;
    protected static int progressPercent;
    protected static int loadingStep;
    protected static boolean isSoundOn;
    protected static byte difficultyLevel;
    protected static byte gameSpeed;
    protected static boolean isFullscreen;
    protected static boolean isVibrating;
    protected static long lastAnimTime;
    protected static int[][] tileGrid;
    protected static byte tileSetId;
    protected static byte terrainType;
    protected static byte weatherType;
    protected static int spriteCount;
    protected static int pageIndex;
    protected static int pageCount;
    protected static int menuItemCount;
    protected static int menuSelection;
    protected static int menuOffset;
    protected static boolean isMenuOpen;
    protected static int soundIndex;
    protected static byte paletteIndex;
    protected static boolean isLoaded;
    protected static boolean isBusy;
    protected static boolean isDirty;
    static boolean hasConnection;
    static boolean hasUpdate;
    static boolean isReady;
    static int requestId;
    static int nextOffset;
    static int batchSize;
    static byte networkStatus;
    static int updateCounter;
    static int elapsedTime;
    static int waitTime;
    /**
     * The final modifier fixes only the reference. The 3000 bytes themselves stay writable and are
     * shared by every user of this class.
     */
    static final byte[] recvBuffer = new byte[3000];
    /**
     * unitCosts and unitRanges have 21 slots (indices 0–20), while the other per-unit arrays have
     * 20 (0–19), so index 20 is valid only in these two.
     */
    static final short[] unitCosts = new short[21];
    static final short[] unitHealth = new short[20];
    static final byte[] unitTypes = new byte[20];
    static final byte[] unitLevels = new byte[20];
    static final short[] unitAttacks = new short[20];
    /**
     * 17 rows of 20 bytes, 340 bytes in all, indexed as commandTable[row][column].
     */
    static final byte[][] commandTable = new byte[17][20];
    /**
     * 24000 bytes allocated when the class loads, whether or not a map is ever read into it.
     */
    static final byte[] mapData = new byte[24000];
    static final short[] unitRanges = new short[21];
    /**
     * 18 entries read by position. Several hold -1 and the rest are positive, and 41 and 83 each
     * appear more than once, so a value does not identify a single position.
     */
    static final byte[] commandIds = new byte[] {
        -1, 10, 20, 40, -1, -1, 41, 41, 43, -1,
        114, 83, -1, -1, 44, -1, 16, 83
    };
    /**
     * 12 entries; 109 sits at both index 9 and index 10.
     */
    static final byte[] responseCodes = new byte[] { -1, -1, 108, -1, -1, 110, 41, 43, 112, 109, 109, 91 };
    /**
     * Nine entries built from only three distinct values, so many indexes give the same code.
     */
    static final byte[] errorCodes = new byte[] { 83, 41, 41, 41, 41, 43, 43, 43, 43 };
    /**
     * Five entries, of which the first two are -1.
     */
    static final byte[] statusCodes = new byte[] { -1, -1, 71, 83, 113 };
    /**
     * Starts at -1, which no array index can equal, so it is distinguishable from any real
     * position.
     */
    static int lastErrorIndex = -1;
    static final byte[] chatBuffer = new byte[1000];
    static final byte[] saveBuffer = new byte[15000];
    public static int selectedTab;
    static byte[] pendingCommand;
    static short[] pendingCoords;
    static byte[][] cityLayout;
    static short[][] armyLayout;
    static int[][] buildingLayout;
    static byte[] heroData;
    static byte[] itemData;
    static byte[] skillData;
    static byte[][] buildQueue;
    static int[][] researchQueue;
    static byte[][] marchQueue;
    static short[][] reportData;
    static short[][] mailData;
    static short[] allianceData;
    static byte[] allianceSlots;
    static short[] worldData;
    static byte[] tradeData;
    static byte[] eventData;
    /**
     * Short entries hold -32768 to 32767, so storing a larger int needs a cast, and the cast
     * wraps.
     */
    static final short[] resourceAmounts = new short[7];
    /**
     * resourceRates, resourceCaps and resourceCosts hold two ints each; costTable below has two
     * rows of 17 bytes.
     */
    static final int[] resourceRates = new int[2];
    static final int[] resourceCaps = new int[2];
    static final int[] resourceCosts = new int[2];
    static final byte[][] costTable = new byte[2][17];
    /**
     * These scratch arrays of 25, 50, 30 and 120 bytes start zero-filled and are shared by every
     * caller.
     */
    static final byte[] paramBuffer = new byte[25];
    static final byte[] digestBuffer = new byte[25];
    static final byte[] cipherBuffer = new byte[50];
    static final byte[] keyBuffer = new byte[25];
    static final byte[] ivBuffer = new byte[30];
    static final byte[] hashBuffer = new byte[30];
    static final byte[] signBuffer = new byte[30];
    static final byte[] tokenBuffer = new byte[120];
    /**
     * Eight entries; the first four rise as 1, 2, 5, 10 and the last four are 0.
     */
    static final byte[] defaultSlots = new byte[] { 1, 2, 5, 10, 0, 0, 0, 0 };
    static final short[] playerScores = new short[50];
    /**
     * 3 rows of 50 String references, all null until filled.
     */
    static final String[][] serverNames = new String[3][50];
    /**
     * 64 entries, so any 6-bit value from 0 to 63 indexes it directly. The array is public and
     * final, but only the reference is fixed, so other classes can still overwrite its elements.
     */
    public static final byte[] encodingTable = new byte[] {
        72, 100, 50, 95, 98, 99, 71, 114, 86, 69, 68, 82, 102, 117, 122, 80, 73, 87, 66, 56, 78, 89, 45, 113, 81, 54,
        109, 120, 76, 75, 90, 106, 52, 108, 79, 110, 53, 121, 74, 105, 77, 65, 116, 115, 97, 85, 88, 67, 84, 57, 112,
        111, 119, 70, 49, 104, 103, 83, 48, 101, 51, 107, 118, 55
    };
    static final byte[] sendBuffer = new byte[26];
    static final byte[] receiveBuffer = new byte[1000];
    static final byte[] headerBuffer = new byte[6];
    static final short[] shortScratch = new short[3];
    static final byte[] flagBuffer = new byte[5];
    static final byte[][] routeTable = new byte[2][6];
    static final short[] vectorScratch = new short[3];
    static final byte[] lobbyBuffer = new byte[25];
    /**
     * speedOptions has four ascending entries and zoomLevels three, so a higher index always gives
     * a larger value.
     */
    static final byte[] speedOptions = new byte[] { 10, 25, 50, 100 };
    static final byte[] zoomLevels = new byte[] { 25, 50, 100 };
    static final byte[] checksumBuffer = new byte[16];
    static final byte[] versionBytes = new byte[6];
    /**
     * Eleven strictly ascending values: index 0 is the smallest and index 10 the largest.
     */
    static final int[] timeoutSeconds = new int[] { 30, 60, 120, 360, 720, 1440, 2880, 7200, 14400, 43200, 65535 };
    static final byte[] statBuffer = new byte[5];
    public static int loadedCount;
    public static byte[] bannerData;
    public static short[] spriteData;
    public static int[] tileIndexes;
    public static byte[] soundData;
    public static byte[] musicData;
    public static int[] uiPositions;
    public static int[] uiSizes;
    public static int[] uiColors;
    public static byte[][] iconData;
    public static int[][] frameIndexes;
    public static int[] frameDurations;
    public static byte[] animData;
    public static short[] effectData;
    public static byte[] soundEffects;
    public static short[] particleData;
    public static byte[] fontData;
    public static byte[] textData;
    public static byte[] stringData;
    public static short[] mapTiles;
    public static short[] mapOverlays;
    public static short[] mapObjects;
    public static short[] mapEvents;
    public static int[] mapFlags;
    public static short[][] mapLayers;
    public static byte[] mapMeta;
    public static short[] mapSpawns;
    /**
     * Maps an index i to slotMapping[i]; for example, 2 maps to 14 and 4 maps to 15. Index 12
     * gives -1, the only negative entry, and the other 14 values are all distinct.
     */
    public static final byte[] slotMapping = new byte[] {
        0, 1, 14, 3, 15, 16, 17, 7, 18, 9, 12, 13, -1, 11, 10
    };
    /**
     * These blank finals have no initializer at their declaration, so the static block below gives
     * each one its only assignment.
     */
    public static final short[][] portraitData;
    public static final byte[] cityNames;
    public static final byte[] armyNames;
    public static final byte[] heroNames;
    public static final byte[] itemNames;
    public static final byte[] skillNames;
    public static final byte[] allianceNames;
    public static final byte[] chatNames;
    public static final byte[] playerNames;
    public static final byte[][] glyphBitmaps;
    static byte defaultMode;
    static byte currentMode;
    protected static String serverMessage;
    protected static int[] serverPorts;
    protected static String serverVersion;
    protected static String serverRegion;
    protected static int lastPortIndex;
    protected static boolean isConnecting;
    protected static boolean isAuthenticated;
    protected static int errorIndex;
    protected static boolean isEnabled;
    protected static byte protocolVersion;
    protected static Object pendingPayload;
    protected static final int[] slotIndexes;
    protected static byte clientType;
    public static short[] playerTable;
    public static short[] allianceTable;
    public static final byte[] serialBuffer;
    public static final byte[] deviceIdBuffer;
    public static final byte[] portBytes;
    public static final byte[] sessionBytes;
    public static String primaryHost;
    public static String fallbackHost;
    public static boolean isTrialMode;
    public static boolean isDebugMode;
    public static boolean isOfflineMode;
    public static boolean isMaintenance;
    public static boolean isLegacyProtocol;
    public static long lastLoginTime;

    static {
        // Each blank static final declared above must be definitely assigned exactly once by the
        // end of class initialization, and these lines do that.
        portraitData = new short[2][7];
        cityNames = new byte[50];
        armyNames = new byte[50];
        heroNames = new byte[50];
        itemNames = new byte[50];
        skillNames = new byte[50];
        allianceNames = new byte[50];
        chatNames = new byte[50];
        playerNames = new byte[50];
        // 128 × 128 bytes, 16384 in total, allocated at load time.
        glyphBitmaps = new byte[128][128];
        // Copies the value once at class initialization, so later changes to TextBox.lineHeight do
        // not reach defaultMode.
        defaultMode = TextBox.lineHeight;
        currentMode = 0;
        // These assignments repeat the defaults the JVM already gives static fields (null, false,
        // 0); they run after the field initializers above, because static initialization proceeds
        // in textual order.
        serverMessage = null;
        serverPorts = null;
        serverVersion = null;
        serverRegion = null;
        // lastPortIndex, errorIndex and clientType all start at -1, which sets them apart from any
        // valid index.
        lastPortIndex = -1;
        isConnecting = false;
        isAuthenticated = false;
        errorIndex = -1;
        // The only flag in this block that starts true.
        isEnabled = true;
        protocolVersion = 0;
        pendingPayload = null;
        // All eight slots start at -1, before any slot has been filled.
        slotIndexes = new int[] { -1, -1, -1, -1, -1, -1, -1, -1 };
        clientType = -1;
        playerTable = null;
        allianceTable = null;
        serialBuffer = new byte[14];
        deviceIdBuffer = new byte[20];
        portBytes = new byte[2];
        sessionBytes = new byte[2];
        // Both hosts are plain public statics, so any class can replace them at runtime.
        primaryHost = "game-server.example";
        fallbackHost = "mirror-server.example";
        String baseUrl = "http://" + fallbackHost + "/srv/";
        isTrialMode = false;
        isDebugMode = false;
        isOfflineMode = false;
        isMaintenance = false;
        isLegacyProtocol = false;
        lastLoginTime = 0L;
    }
}
