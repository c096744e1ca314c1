/*
 * Runs the game's main thread and is the screen it draws on. startGame shows the canvas and starts
 * a thread on run(), which calls initGame and then gameLoop. initGame shows the splash, loads
 * settings, the XOR key, images, tables and map data in a fixed order, reporting progress through
 * drawHud. It then builds and wires the scene, simulator, text box, retry queue, network worker,
 * storage and network thread. gameLoop runs frames of about 100 ms: it reads input, updates and
 * draws the scene, runs AI, moves turns between phases, and applies menu timeouts and online
 * pings. Input callbacks on the UI thread only set fields (screenId, keyPressedFlag, the pause and
 * resume flags) that the loop reads on its next frame; when the loop stops, run offers the exit
 * and purchase dialogs and quits.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.CommandListener;
import com.jalrorel.game.artofwar2ol.Display;
import com.jalrorel.game.artofwar2ol.MessageBox;
import com.jalrorel.game.artofwar2ol.RecordStore;
import com.jalrorel.game.artofwar2ol.Singleton;
import com.jalrorel.game.artofwar2ol.Sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    public static String appName   = "Art Of War 2: Online";
    public static byte   resourceVariant = 0;   // 0/1/2 — which UI resource set is in use

    /**
     * Set from AppConfig.productId in applyKey and parsed there as a decimal integer, so a
     * non-numeric product id throws during initGame.
     */
    public static String keyString = null;

    /**
     * Stays -1 until computeLayout runs; initGame then uses it as the height of offscreen canvases
     * 0 and 1, so computeLayout must come first.
     */
    static int   stripWidth  = -1;
    /**
     * Equal to halfSize - 8; drawHud adds it to each bar's row before doubling, so the progress
     * bars sit near the vertical middle of the screen.
     */
    static short hudOffset;
    static short halfSize;
    /**
     * Number of 20-pixel rows needed to cover halfSize, rounded up; itemTable and statTable each
     * get two rows more than this.
     */
    static byte  rowCount;
    static short doubleHalf;

    private static boolean hasB01 = false;
    /**
     * Set in detectResourceB01 together with hasB01 and reducedSet, so all three always agree.
     */
    public static byte     variant  = 0;        // 1 when /r/b01 is present
    public static boolean  reducedSet = false;  // some images are skipped when set

    public static boolean soundEnabled = true;
    /**
     * Values 1 and 2 request a screen shape, and any other value never waits; volatile because
     * sizeChanged writes these fields on the UI thread while the game thread reads them.
     */
    private static volatile int  orientation      = 0;
    private static volatile Sprite waitImage      = null;
    private static volatile int  screenWidth      = 0;
    private static volatile int  screenHeight     = 0;
    /**
     * While true, waitWhileRotating holds the game thread and paint shows only the wait frame;
     * updateOrientation clears it once width and height match orientation.
     */
    private static volatile boolean waitingForRotate = false;

    /* soft key codes read from the configuration */
    public static int softKeyLeft1  = 0;
    /**
     * Key codes of the two left and two right soft keys, defaulting to -6 and -7 in loadSettings;
     * mapKeyToAction checks them before any digit or game-action code.
     */
    public static int softKeyLeft2  = 0;
    public static int softKeyRight1 = 0;
    public static int softKeyRight2 = 0;

    /* transient status string shown instead of the UI */
    public static String statusText = null;

    /**
     * Read from SNDCHK; when true, handlePause tries to start music on each frame in which no
     * usable player exists.
     */
    private static boolean soundCheckEnabled = false;
    /**
     * Upper bound on the number of tracks playSound chooses from, even when countSounds finds
     * more.
     */
    public  static byte    maxSoundIndex     = 2;

    /**
     * Number of consecutive /sNm resources found by countSounds; -1 until initGame counts them,
     * and zero makes soundEnabled false.
     */
    private static byte soundMaxIndex   = -1;
    /**
     * Index of the current track, or -1 while none has been chosen; playSound chooses a new one
     * only when it is negative or a restart is requested.
     */
    private static byte soundIndex      = -1;

    /**
     * Encoded prefix that showStatus decodes with AppConfig.decodeUtf and puts before every status
     * message.
     */
    private static final byte[] errorPrefixBytes = {0, 13, 70, 97, 116, 97, 108, 32, 101, 114, 114, 111, 114, 58, 38};

    public static boolean pendingExit      = false;
    public static boolean skipFlag         = false;
    /**
     * Ensures startAudioThread starts at most one PendingResultSender thread for the life of the
     * process.
     */
    static         boolean audioStarted    = false;

    /**
     * Event keys waiting to be sent, persisted as one record by savePendingList; loadPendingList
     * and savePendingList both lock on this Vector while they work.
     */
    static final Vector pendingList = new Vector();

    /**
     * Encoded name of the record store that holds pendingList, decoded with AppConfig.decodeUtf by
     * both the load and the save.
     */
    private static final byte[] pendingListKeyBytes = {0, 8, 70, 68, 48, 72, 57, 65, 48, 66};

    static final byte[] extraBytes = {0, 87, 104, 116, 116, 112, 58, 47, 47, 99, 111, 110, 116, 101, 110, 116, 46, 104, 101,
            114, 111, 99, 114, 97, 102, 116, 46, 99, 111, 109, 47, 99, 100, 115, 47, 115, 101, 114, 118, 108, 101, 116,
            47, 112, 97, 121, 109, 101, 110, 116, 47, 103, 109, 97, 114, 107, 101, 116, 47, 100, 111, 110, 97, 116, 101,
            63, 111, 105, 100, 61, 91, 111, 93, 38, 117, 105, 100, 61, 91, 117, 93, 38, 115, 105, 100, 61, 91, 115, 93};

    /**
     * Encoded name of the store for the isLegacyProtocol flag and lastLoginTime; the array also
     * serves as the lock for loadDonateState and saveDonateState.
     */
    private static final byte[] stateStoreKeyBytes = {0, 11, 114, 117, 115, 115, 105, 97, 52, 101, 118, 101, 114};

    /**
     * initGame calls waitForTurn (adds 24) before loadSplash (triples it), so it goes 33, then 57,
     * then 171 during startup.
     */
    public static int layoutOffset = 33;

    /**
     * initGame overwrites the entry at randomIndex with the negated first entry when any Font
     * check result is positive; for example, with randomIndex 2 it becomes -5656.
     */
    public static final int[] levelValues = new int[] {
        5656, 3343, 909
    };

    /**
     * Lower bound for prodValue; loadSettings clamps prodValue into the range prodMin to prodMax.
     */
    public byte    prodMin;
    boolean        flagE;
    boolean        flagF;
    boolean        flagG;
    boolean        flagH;
    boolean        flagI;
    boolean        flagJ;
    byte           phaseByte;
    /**
     * Decoded tile bytes from /a, plus three short entries read from /d; tileOffsets[i] is where
     * slot i starts, so slot i spans tileOffsets[i] up to tileOffsets[i + 1].
     */
    byte[]         tileData;
    short[]        tileOffsets;
    /**
     * Per-level 16-bit indexes from /a; tileLevelOffsets gives where each of the 9 levels starts,
     * and level 0 always starts at 0.
     */
    short[]        tileIndexes;
    short[]        tileLevelOffsets;
    int[][][][]    frameTable;
    byte[][]       cacheGrid;
    byte[]         cacheRow;
    byte[][]       cacheTable;
    /**
     * Copied from worldMap's camera at the start of each frame, before input and updates run.
     */
    byte           camX;
    byte           camY;
    TextBox        viewport;
    BattleScene    state;
    Storage        storage;
    RetryQueue     profile;
    NetworkWorker  hub;
    NetworkThread  notifier;
    int            userId;
    byte[][]       statTable;
    byte           statIndex;
    /**
     * -1 until initGame sets 0, which makes paint draw the plain splash. updateScreen draws the
     * menu or battle layer for 0 and 1 and the overlay for 2.
     */
    byte           screenMode;
    /**
     * Side whose score gameLoop compares when the time limit ends a battle; team 0 also wins ties.
     */
    byte           team;
    byte           spare;
    /**
     * Compared against the time limit and the phase-3 tick limit in gameLoop; this class only
     * resets it to 0.
     */
    int            elapsedTicks;
    byte           subMode;

    /** Most recently pressed action. */
    byte    screenId;
    /**
     * Cleared when a key or pointer goes down and set again when it comes up, so it is false while
     * input is held.
     */
    boolean keyAccepted;
    /**
     * Reset to 0 on each press; when it is above 0 at release, the held action is dropped unless
     * its bit is set in the 0x13FAA mask.
     */
    int     holdCount;
    /**
     * Moves from 0 to 6 on the first qualifying press in screenMode 1, then stays at 7 for later
     * presses.
     */
    byte    hintLevel;
    /**
     * This class sets it in keyPressed and clears it in pointerPressed; while it is set, gameLoop
     * skips processInput and drag handling and does not sync screenId with GameData.paletteIndex.
     */
    boolean keyPressedFlag;

    Sprite[][]     images;
    short[][]      mapRows;
    short[][]      mapCells;
    byte[][]       dataA;
    short[][]      dataB;
    BattleSimulator worldMap;
    public int     frameCount;
    private InputStream stream;
    /**
     * Position in the 8-byte key cycle for readEncryptedByte; it is reset to 0 before /a is read
     * so decoding starts on the first key byte.
     */
    private int    xorIndex;
    /**
     * Start of the phase-0 wait; seeded on the first frame and reset when phase 3 ends, so the
     * turn timer counts from that moment.
     */
    long           lastFrameTime;
    /**
     * gameLoop moves 0 to 1 when the turn timer runs out, and 3 back to 0 when the tick limit is
     * reached; while it is 3, updateAI runs, unit updates stop, and frames shorten by speedFactor.
     */
    byte           phase;
    /**
     * Forces the phase-0 turn start on the next frame without waiting for the timer; gameLoop
     * clears it when the turn starts.
     */
    boolean        timerFired;
    boolean        running;
    byte           counterI;
    byte           counterJ;
    byte           counterK;
    long           frameStart;
    long           now;
    long           lastTick;
    /**
     * Divides the 100 ms frame budget during phase 3 in game; initGame sets it to 1.
     */
    int            speedFactor;
    short[][]      itemTable;
    int            lastX;
    int            lastY;
    byte           prodValue;
    public byte    prodMax;

    // Three offscreen images and their graphics.
    public final Sprite[] canvases = new Sprite[3];
    /**
     * Canvases 0 and 1 are 540 by stripWidth and canvas 2 is 102 by 102; splash, progress bars and
     * social icons are drawn onto canvas 1, which drawBackground copies to the screen.
     */
    public final AbstractGraphics[] canvasGraphics = new AbstractGraphics[3];

    byte[]         pad = new byte[2];
    byte[][]       tileTypes = new byte[128][128];
    short[][]      tileCosts = new short[128][128];
    byte[][]       unitSlots = new byte[5][51];
    byte[]         scratch   = new byte[7272];
    byte[][]       buildings = new byte[7][50];
    short[][]      spells    = new short[2][11];
    byte[][]       armies    = new byte[5][19];
    byte[][]       heroes    = new byte[3][25];

    /**
     * Five filled bars drawn by drawHud: bar i is at x (iconKinds[i] + 85) * 2 and y (hudOffset +
     * iconRows[i]) * 2, with width iconLeft[i] * 2 and height iconSize[i] * 2.
     */
    private int[]  iconColors  = new int[] {
        0, 5251341, 16704820, 16033043, 12010496
    };
    private byte[] iconKinds   = new byte[] { 0, 1, 1, 1, 1 };
    private byte[] iconRows    = new byte[] { 0, 1, 1, 2, 3 };
    /**
     * setProgress writes the progress value into entries 2 to 4, so those bars grow; entries 0 and
     * 1 keep widths 100 and 98.
     */
    private byte[] iconLeft    = new byte[] { 100, 98, 0, 0, 0 };
    private byte[] iconSize    = new byte[] { 5, 3, 1, 1, 1 };

    // XOR key placeholder; replaced from the product id in applyKey()
    private byte[] keyBytes = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * The first entry (48) sizes the image table: loadImages allocates 48 sprites and reads at
     * most 96 records, an image and a mask for each.
     */
    private byte[] zeroDigits = new byte[] { 48, 48, 48 };

    /**
     * When messageLine1 is not null, paint draws both lines at y 1 and 15 over whatever else it
     * drew, unless a status text is showing.
     */
    public String messageLine1  = null;
    public String messageLine2  = null;

    /**
     * URL opened by run after the loop ends; pauseGame stores only the first non-null URL it is
     * given.
     */
    private String exitMessage = null;

    /**
     * Created, replaced and disposed only while soundLock is held; volatile so handlePause can
     * check it for null without the lock.
     */
    private volatile SoundPlayer soundPlayer = null;

    /** Top-level midlet handle. */
    aow2ol midlet;

    boolean      inGame     = false;
    boolean      loading    = false;
    /**
     * -1 means none is pending; once now reaches it, gameLoop resets the retry queue, opens the
     * battle preference menu and sets it back to -1.
     */
    long         nextAutoSaveTime = -1L;
    /**
     * Empty until the first online ping builds it from the retry queue's second message and
     * suffix; later pings resend the same text.
     */
    String       lastCode   = "";

    /**
     * When not null, paint shows it as black text on white instead of the game screen.
     */
    private String infoText  = null;
    /**
     * Set by pauseAll and resumeAll on the UI thread and consumed by handlePause on the game
     * thread.
     */
    public boolean pauseRequested  = false;
    public boolean resumeRequested = false;
    public boolean paused          = false;

    /**
     * Serialises every create, play, pause and dispose of soundPlayer between the game thread and
     * UI callbacks.
     */
    private final Object soundLock = new Object();

    private Sprite tempImage = null;
    /**
     * Background colour of the splash; the starting value is -1, which drawPlainSplash treats as
     * black until loadSplash sets real colours.
     */
    private int fillColor = 0xFFFFFFFF;
    /**
     * True from loadSettings to the end of initGame, which hides and disables the social icons
     * while loading.
     */
    private boolean busy = false;

    private Command sendCommand    = null;
    private Command sendCommandAlt = null;
    /**
     * Set by onCommand to the chosen command; showDialog polls it until it is no longer null.
     */
    private Command response       = null;

    /**
     * Default 72 until loadSplash derives it from the screen width or a config value; it is then
     * passed to the verification calls.
     */
    public int headerHeight = 72;

    public int randomIndex = -1;

    /**
     * Only stores the midlet and resets counters; all loading happens later on the thread that
     * startGame starts.
     */
    public GameCanvas(aow2ol midlet) {
        this.midlet = midlet;
        resetState();
    }

    /**
     * Decodes one byte in two steps, first with the rolling key and then with 0x5D: a raw 0x12
     * with key byte 0x34 gives 0x26, then 0x7B.
     */
    private int readXorByte() {
        return (readEncryptedByte() & 0xFF) ^ 0x5D;
    }

    /**
     * Advances xorIndex around the 8 key bytes after each read; on an IOException it returns 0 and
     * leaves the index where it was.
     */
    private int readEncryptedByte() {
        int b = 0;
        try {
            b = stream.read();
            b ^= keyBytes[xorIndex];
            xorIndex = (xorIndex + 1) % keyBytes.length;
        } catch (IOException e) {
        }
        return b;
    }

    /**
     * Reads a 16-bit big-endian version from resource p into storage.version, then gets userId
     * from the new_id setting by folding its characters as decimal digits. If that setting cannot
     * be read, userId is rebuilt from the raw bytes of resource f until end of stream.
     */
    private void loadUserIdFromStore() {
        System.gc();
        Thread.yield();
        stream = null;
        try {
            stream = AppConfig.openResource("p");
            if (stream != null) {
                try {
                    int hi = stream.read() & 0xFF;
                    int lo = stream.read() & 0xFF;
                    // Bytes 0x01 and 0x02 give version 258; the third byte is read and discarded.
                    storage.version = (short)(hi << 8 | lo);
                    stream.read();
                } catch (Exception e) {
                }
            }
            // When the resource is missing, stream is null, so this call throws and the outer
            // catch leaves storage.version as it was.
            stream.close();
            stream = null;
        } catch (Exception e) {
        }
        userId = 0;
        try {
            String idStr = midlet.getSetting("new_id");
            // Each character adds its code minus '0', so "123" gives ((1 * 10) + 2) * 10 + 3 =
            // 123; characters are not checked to be digits.
            for (int i = 0; i < idStr.length(); i++) {
                userId *= 10;
                userId += idStr.charAt(i) - '0';
            }
            // A readable setting returns here, so resource f is read only when new_id fails.
            return;
        } catch (Exception e) {
            userId = 0;
            System.gc();
            Thread.yield();
            stream = null;
            xorIndex = 0;
        }
        try {
            stream = AppConfig.openResource("f");
            if (stream != null) {
                try {
                    while (true) {
                        int digit = stream.read();
                        if (digit == -1) {
                            break;
                        }
                        userId *= 10;
                        userId = userId + digit - 48;
                    }
                } catch (Exception e) {
                }
            }
            stream.close();
            stream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Links the components built in initGame to each other and publishes some of them through
     * GameData. It must run after all of them exist: loadUserIdFromStore sets storage.version
     * before storage.load, and the retry queue's scene and worker are set before profile.start
     * starts it.
     */
    private void wireComponents() {
        GameData.simulator = worldMap;
        GameData.textBox = viewport;
        worldMap.scene = state;
        GameData.retryQueue = profile;
        loadUserIdFromStore();
        storage.load();
        profile.scene = state;
        profile.worker = hub;
        hub.scene = state;
        hub.retryQueue = profile;
        hub.thread = notifier;
        profile.start();
        viewport.scene = state;
    }

    /**
     * Places the social icons: in landscape (width greater than height) they stack down the right
     * edge, and otherwise they sit in one row below the first font's line. A second pass shifts
     * them all to centre the group. Only entries with both a URL and an image get a layout, and
     * pointerPressed uses these rectangles for its hit tests.
     */
    private static void layoutPanels() {
        boolean cStack;
        int stride;
        int totalMain;
        int totalCross;
        if (AppConfig.socialEnabled) {
            cStack = (screenWidth > screenHeight);
            if (cStack) {
                // The gap between icons: landscape uses min(height / 27, 15) and portrait uses
                // min(width / 15, 20), so a 320x240 screen gets 8.
                stride = Math.min(screenHeight / 27, 15);
            } else {
                stride = Math.min(screenWidth / 15, 20);
            }
            totalMain = 0;
            totalCross = 0;
            for (int k = 0; k < AppConfig.socialUrls.length; k++) {
                if (AppConfig.socialUrls[k] != null && AppConfig.socialImages[k] != null) {
                    if (cStack) {
                        totalCross = screenWidth - AppConfig.socialImages[k].getWidth();
                        AppConfig.socialLayouts[k] = new int[] {
                            totalCross,
                            totalMain,
                            AppConfig.socialImages[k].getWidth(),
                            AppConfig.socialImages[k].getHeight()
                        };
                        totalMain += (AppConfig.socialImages[k].getHeight() + stride);
                    } else {
                        // In portrait every icon shares this y, which is the font height plus 3
                        // plus height / 200.
                        totalMain = TextBox.fonts[0].height + 3 + screenHeight / 200;
                        AppConfig.socialLayouts[k] = new int[] {
                            totalCross,
                            totalMain,
                            AppConfig.socialImages[k].getWidth(),
                            AppConfig.socialImages[k].getHeight()
                        };
                        totalCross += (AppConfig.socialImages[k].getWidth() + stride);
                    }
                    // Labels are placed when stacking, or on portrait screens taller than 330
                    // pixels; the label's x is clamped to the last screen column.
                    if (AppConfig.socialLabels[k] != null && (cStack || screenHeight > 330)) {
                        int cx = AppConfig.socialLayouts[k][0]
                               + (AppConfig.socialImages[k].getWidth() >> 1)
                               + (TextBox.fonts[0].stringWidth(AppConfig.socialLabels[k]) >> 1) * 2;
                        int cy = AppConfig.socialLayouts[k][1] + AppConfig.socialImages[k].getHeight();
                        AppConfig.socialOffsets[k] = new int[] {
                            Math.min(cx, screenWidth - 1),
                            cy
                        };
                        // Grows the hit rectangle by half a font height so a tap on the label also
                        // counts.
                        AppConfig.socialLayouts[k][3] += TextBox.fonts[0].height >> 1;
                        if (cStack) {
                            totalMain += TextBox.fonts[0].height;
                        }
                    }
                }
            }
            // Removes the gap added after the last icon. For example, two 40-pixel icons with
            // stride 8 on a 240-pixel-high screen give 96, trimmed to 88, and a shift of (240 -
            // 88) / 2 = 76.
            int trimmedMain = totalMain - stride;
            int trimmedCross = totalCross - stride;
            int shiftH;
            if (cStack) {
                shiftH = screenHeight - trimmedMain >> 1;
            } else {
                shiftH = screenWidth - trimmedCross >> 1;
            }
            for (int k2 = 0; k2 < AppConfig.socialUrls.length; k2++) {
                if (cStack) {
                    if (AppConfig.socialLayouts[k2] != null) {
                        int[] arr = AppConfig.socialLayouts[k2];
                        arr[1] += shiftH;
                    }
                    if (AppConfig.socialOffsets[k2] != null) {
                        int[] offsets = AppConfig.socialOffsets[k2];
                        offsets[1] += shiftH;
                    }
                } else {
                    if (AppConfig.socialLayouts[k2] != null) {
                        int[] arr2 = AppConfig.socialLayouts[k2];
                        arr2[0] += shiftH;
                    }
                    if (AppConfig.socialOffsets[k2] != null) {
                        int[] offsets2 = AppConfig.socialOffsets[k2];
                        offsets2[0] += shiftH;
                    }
                }
            }
        }
    }

    /**
     * Runs once on the game thread before gameLoop. The order is required: the real screen size is
     * needed before the layout, the layout before the canvases, applyKey before loadMapData
     * decodes /a, the image-set probes before loadImages, and the fonts before layoutPanels. All
     * components must exist before wireComponents links them.
     */
    private void initGame() {
        // Blocks until this canvas is on screen, so getWidth and getHeight report real sizes.
        waitForTurn();
        AppConfig.loadConfig();
        AppConfig.cache.put(
            new String(new byte[] {83, 67, 82, 69, 69, 78, 95, 87, 73}),
            new String[] {
                new String(Font.keyNames[0]),
                new String(Font.keyNames[1]),
                new String(Font.keyNames[2]),
                new String(Font.keyNames[3]),
                new String(Font.keyNames[4]),
                new String(Font.keyNames[5])
            }
        );
        // Called directly so the screen size and the orientation flag are set before the first
        // wait.
        sizeChanged(getWidth(), getHeight());
        orientation = AppConfig.getInt("ORIENT", 0);
        updateOrientation();
        waitWhileRotating();
        // Must precede the createCanvas calls, which take stripWidth as their height.
        computeLayout();
        // Canvas 1 exists before loadSplash and setProgress, which draw on it; canvas 0 and canvas
        // 2 are created only after the images load.
        createCanvas(1, 540, stripWidth);
        screenMode = 0;
        loadSplash();
        screenMode = 0;
        busy = true;
        loadSettings();
        screenId = -1;
        AppConfig.put(new String(Font.keyNames[Font.seedSlot]), "" + -Math.abs(BattleSimulator.getSeed() + 100));
        if (!Display.getInstance().equals(AppConfig.cache)) {
            AppConfig.put(new String(Font.keyNames[Font.displaySlot]), "-981");
        }
        setProgress(5);
        AppConfig.saveState(this);
        // Must run before loadMapData, because readXorByte decodes /a with keyBytes.
        applyKey();
        setProgress(15);
        // Both probes must finish before loadAssetsStage2, because reducedSet decides which images
        // loadImages skips.
        detectImageSet();
        detectResourceB01();
        setProgress(17);
        loadAssetsStage2();
        createCanvas(0, 540, stripWidth);
        createCanvas(2, 102, 102);
        TextBox.loadFonts();
        AppConfig.initVersion();
        AppConfig.init();
        // Needs TextBox.loadFonts above, because the layout measures with fonts[0].
        layoutPanels();
        setProgress(50);
        soundMaxIndex = countSounds();
        soundEnabled = (soundMaxIndex > 0);
        // Restores the saved pending events before the session exists; gameLoop starts the sender
        // only when both the session and a non-empty list are present.
        initLanguage();
        setProgress(55);
        loadMapsImage();
        allocateTables();
        allocateFrameBuffers();
        loadMapData();
        setProgress(60);
        state = new BattleScene(this);
        setProgress(65);
        worldMap = new BattleSimulator(this);
        setProgress(70);
        viewport = new TextBox(this);
        setProgress(75);
        profile = new RetryQueue();
        hub = new NetworkWorker();
        setProgress(80);
        storage = new Storage(midlet, this);
        notifier = new NetworkThread();
        setProgress(90);
        // Runs only after every component above has been constructed.
        wireComponents();
        setProgress(100);
        state.init();
        loadDonateState();
        running = true;
        speedFactor = 1;
        state.ready = true;
        // Picks one entry of levelValues; the loop below overwrites that same entry once for each
        // positive check result.
        randomIndex = AppConfig.randomInRange(0, levelValues.length - 1);
        for (int i = 0; i < Font.checkResults.length; i++) {
            if (Font.checkResults[i] > 0) {
                levelValues[randomIndex] = -levelValues[0];
            }
        }
        tempImage = null;
        busy = false;
        AppConfig.gcAndPause();
        screenId = -1;
    }

    /**
     * Runs until running becomes false, which pauseGame does. The inner try covers input, update
     * and drawing, so a failure there still lets updateAI, refresh and the timers run. The outer
     * catch shows a status line and keeps looping; frameCounter advances on every pass.
     */
    private final void gameLoop() {
        System.currentTimeMillis();
        while (running) {
            waitWhileRotating();
            handlePause();
            long tick = System.currentTimeMillis();
            // Only the first frame seeds this, so the first phase-0 timer counts from loop start.
            if (lastFrameTime == 0L) {
                lastFrameTime = tick;
            }
            // Starts the sender thread once, as soon as a session exists and at least one event is
            // waiting.
            if (AppConfig.session != null && pendingList.size() > 0) {
                startAudioThread();
            }
            try {
                if (!inGame) {
                    state.updateLobby();
                }
                frameStart = tick;
                camX = worldMap.cameraX;
                camY = worldMap.cameraY;
                try {
                    boolean mapMode = (screenMode == 0);
                    if (!keyPressedFlag) {
                        state.processInput();
                        state.onPointerDrag();
                        // While input is not key-driven, screenId mirrors GameData.paletteIndex
                        // before updateFrame; the check below writes screenId back, so any change
                        // updateFrame made to the palette index is undone.
                        screenId = GameData.paletteIndex;
                        GameData.isLoaded = true;
                    }
                    state.updateFrame();
                    if (!keyPressedFlag
                            && screenId != GameData.paletteIndex
                            && GameData.isLoaded) {
                        GameData.paletteIndex = screenId;
                    }
                    state.updateTimers();
                    // On the map screen in menu 101, this switches to menu 35 when no request has
                    // been made (time of 1 or less) or the last one was over 300000 ms (five
                    // minutes) ago.
                    if (screenMode == 0
                            && state.menuState == 101
                            && (state.lastRequestTime <= 1L
                                || state.lastRequestTime + 300000L < frameStart)) {
                        state.setMenuState(35, true);
                    }
                    // mapMode was read before input ran, so this is true only when input moved the
                    // screen away from mode 0 during this frame while elapsedTicks is 0; the frame
                    // then skips unit updates and drawing.
                    boolean logicOnly = (mapMode
                            && screenMode != 0
                            && elapsedTicks == 0);
                    if (!logicOnly) {
                        if (inGame
                                && (screenMode != 0
                                    || state.menuState != 91)
                                && (worldMap.result == 0
                                    || worldMap.aiState >= 0)) {
                            // Units move here outside phase 3; during phase 3 the simulator is
                            // advanced by updateAI instead.
                            if (phase != 3) {
                                worldMap.updateUnits();
                            }
                        }
                        updateScreen();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                updateAI();
                if (!paused) {
                    refresh();
                }
                now = System.currentTimeMillis();
                // The budget is 100 ms, or 100 / speedFactor in phase 3 in game: a speedFactor of
                // 4 gives 25 ms, so a 10 ms frame sleeps 15 ms.
                long remainMs = 100
                        / (inGame && phase == 3 ? speedFactor : 1)
                        - (now - frameStart);
                AppConfig.sleep(remainMs);
                if (screenMode != 0 || state.menuState != 91) {
                    if (inGame) {
                        if (worldMap.result == 0 || worldMap.aiState >= 0) {
                            // A value of 127 disables the limit; otherwise the limit is value *
                            // 480 ticks, so 5 gives 2400.
                            if (GameData.buildQueue[6][0] < 127
                                    && GameData.buildQueue[6][0] * 60 * 8 <= elapsedTicks) {
                                // Compares rates plus caps for both sides: team 0 wins with equal
                                // totals, while team 1 needs a strictly larger total.
                                boolean allyWins = (team == 0
                                        && (GameData.resourceRates[0]
                                            + GameData.resourceCaps[0])
                                            >= (GameData.resourceRates[1]
                                                + GameData.resourceCaps[1]))
                                    || (team == 1
                                        && (GameData.resourceRates[1]
                                            + GameData.resourceCaps[1])
                                            > (GameData.resourceRates[0]
                                                + GameData.resourceCaps[0]));
                                if (allyWins) {
                                    worldMap.result = 1;
                                } else {
                                    worldMap.result = 2;
                                }
                                state.returnToMap();
                                // The side's result is set before returnToMap, and 22 is added to
                                // the score whatever the outcome.
                                state.score += 22;
                            } else if (phase == 0) {
                                // The turn starts after buildQueue[4][0] seconds from
                                // lastFrameTime (30 gives 30000 ms) or at once when timerFired is
                                // set.
                                if (timerFired
                                        || lastFrameTime + GameData.buildQueue[4][0] * 1000
                                           <= now) {
                                    timerFired = false;
                                    lastTick = now;
                                    state.resetTurnState();
                                    state.writeSaveData();
                                    state.startTurn();
                                    if (state.musicMode == 1) {
                                        // A count below 2 picks track 3; otherwise (count - 2) %
                                        // 14 + 4, so 2 gives 4 and 17 gives 5, always between 4
                                        // and 17.
                                        int da = GameData.allianceData[0];
                                        BattleScene.selectTrack(
                                            (da < 2) ? 3 : ((da - 2) % 14 + 4)
                                        );
                                    }
                                    phase = 1;
                                    profile.beginTurn();
                                    state.turnStartTime = frameStart;
                                }
                            } else if (phase == 3) {
                                int curTick = GameData.allianceData[0];
                                // The phase ends after (count + 1) * buildQueue[5][0] * 8 ticks;
                                // with count 0 and a value of 10 that is 80.
                                int limit = (curTick + 1)
                                        * GameData.buildQueue[5][0]
                                        * 8;
                                if (elapsedTicks >= limit) {
                                    GameData.allianceData[0]++;
                                    if (state.musicMode == 1) {
                                        int advanceTick = GameData.allianceData[0];
                                        BattleScene.selectTrack(
                                            (advanceTick < 2) ? 1 : -1
                                        );
                                    }
                                    phase = 0;
                                    lastFrameTime = now;
                                    // Puts the cursor 4 cells into the view and halfway down it
                                    // once the phase ends.
                                    state.cursorX = (byte)(worldMap.cameraX + 4);
                                    state.cursorY = (byte)(worldMap.cameraY
                                            + worldMap.viewHeight / 2);
                                }
                            }
                        }
                        // Runs on every in-game frame, including after a result has been set.
                        state.updateBattle();
                    }
                    if (nextAutoSaveTime >= 0L && nextAutoSaveTime <= now) {
                        profile.reset();
                        state.openBattlePreferenceMenu();
                        nextAutoSaveTime = -1L;
                        state.pendingSave = 0;
                    }
                    // Listed menus close after 60000 ms in the same state: 31, 55 and 56 return to
                    // the saved state and substate, 92 goes to 1, and 39, 40 and 42 go to 14.
                    if ((state.menuState == 31
                            || state.menuState == 55
                            || state.menuState == 56
                            || state.menuState == 39
                            || state.menuState == 40
                            || state.menuState == 42
                            || state.menuState == 92)
                        && state.stateTime + 60000L <= frameStart) {
                        if (state.menuState == 31
                                || state.menuState == 55
                                || state.menuState == 56) {
                            state.setMenuState(state.returnState, false);
                            state.subState = state.returnSubState;
                        } else {
                            int targetState = (state.menuState == 92)
                                ? 1
                                : 14;
                            state.setMenuState(targetState, true);
                        }
                    }
                }
                // lastPingTime moves only when a ping is sent, so while no unit is active or
                // buildingIndex is 0, this is checked again on every frame.
                if (state.onlineMode == 1
                        && state.lastPingTime + 60000L < now) {
                    if (state.countActive() > 0
                            && GameData.buildingIndex > 0) {
                        if (lastCode == "") {
                            state.prepareMessage(4);
                            lastCode = profile.messages[1] + profile.suffix;
                        }
                        notifier.enqueue(lastCode, (byte)1);
                        state.lastPingTime = now;
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
                showStatus("W " + ex2);
            }
            state.frameCounter++;
        }
    }

    /**
     * Draws nothing while paused. Modes 0 and 1 draw the menu when not in game or when the map
     * screen shows menu 91, and the battle layer otherwise; only mode 0 also draws the social
     * icons.
     */
    private void updateScreen() {
        if (!paused) {
            switch (screenMode) {
                case 0:
                case 1:
                    if (!inGame
                            || (screenMode == 0
                                && state.menuState == 91)) {
                        state.drawMenu();
                    } else {
                        state.drawBattleLayer(true);
                    }
                    if (screenMode == 0) {
                        drawUnitInfo();
                    }
                    break;
                case 2:
                    state.drawOverlay();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Uses the same gate as unit updates but runs only in phase 3; a failure becomes an "AI"
     * status line and the loop goes on.
     */
    private void updateAI() {
        try {
            if (inGame
                    && (screenMode != 0
                        || state.menuState != 91)
                    && (worldMap.result == 0
                        || worldMap.aiState >= 0)
                    && phase == 3) {
                worldMap.updateAi();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showStatus("AI " + ex);
        }
    }

    /**
     * Draws each laid-out social icon onto canvas 1 offset by (30, 20); since drawBackground
     * copies canvas 1 to the screen at (-30, -20), the icons land at the screen positions
     * pointerPressed tests.
     */
    private final void drawUnitInfo() {
        if (AppConfig.socialEnabled && canShowOverlay()) {
            for (int k = 0; k < AppConfig.socialLayouts.length; k++) {
                if (AppConfig.socialLayouts[k] != null
                        && AppConfig.socialImages[k] != null) {
                    canvasGraphics[1].drawImage(
                        AppConfig.socialImages[k],
                        AppConfig.socialLayouts[k][0] + 30,
                        AppConfig.socialLayouts[k][1] + 20,
                        20
                    );
                    if (AppConfig.socialOffsets[k] != null
                            && AppConfig.socialLabels[k] != null) {
                        TextBox.fonts[0].drawString(
                            canvasGraphics[1],
                            AppConfig.socialLabels[k],
                            (AppConfig.socialOffsets[k][0] + 30) / 2,
                            (AppConfig.socialOffsets[k][1] + 20) / 2,
                            24
                        );
                    }
                }
            }
        }
    }

    /**
     * Both drawUnitInfo and pointerPressed use this check, so the icons can be tapped only while
     * they are drawn: in the lobby, on screen 0, after loading, and outside the listed menu
     * states.
     */
    private final boolean canShowOverlay() {
        return !busy
                && state != null
                && !inGame
                && screenMode == 0
                && state.menuState != 8
                && state.menuState != 9
                && state.menuState != 10
                && state.menuState != 11
                && state.menuState != 12
                && state.menuState != 125
                && state.menuState != 13
                && state.menuState != 14
                && state.menuState != 89
                && state.menuState != 15
                && state.menuState != 16
                && state.menuState != 41
                && state.menuState != 55
                && state.menuState != 38;
    }

    /**
     * Loads images, then runs the key check, then reads /d0 and /ml, collecting garbage and
     * sleeping between steps; progress goes 20, 25, 30.
     */
    private void loadAssetsStage2() {
        loadImages();
        System.gc();
        AppConfig.sleep(10L);
        setProgress(20);
        Font.checkResults[Font.keySlot] =
            AppConfig.verifyKey(new String(Font.checkNames[Font.keySlot]), headerHeight);
        loadDataD0();
        System.gc();
        AppConfig.sleep(10L);
        setProgress(25);
        loadMapList();
        AppConfig.gcAndPause();
        setProgress(30);
    }

    private static void initLanguage() {
        loadPendingList();
        AppConfig.session = Session.create();
    }

    /**
     * Sets 1 when /b/200 exists, 2 when only /b/199 exists, and 0 when neither does.
     */
    private static void detectImageSet() {
        resourceVariant = 0;
        InputStream probe = AppConfig.openResource("/b/200");
        if (probe != null) {
            resourceVariant = 1;
        } else {
            probe = AppConfig.openResource("/b/199");
            if (probe != null) {
                resourceVariant = 2;
            }
        }
        AppConfig.closeStream(probe);
    }

    private static void detectResourceB01() {
        hasB01 = false;
        InputStream probe = AppConfig.openResource("/r/b01");
        if (probe != null) {
            hasB01 = true;
        }
        AppConfig.closeStream(probe);
        variant = (byte)(hasB01 ? 1 : 0);
        reducedSet = hasB01;
    }

    /**
     * computeCheck returns -57880 whenever both arguments are non-null, so with a midlet set this
     * slot is always negative.
     */
    private final void loadMapsImage() {
        Font.checkResults[Font.seedSlot] =
            computeCheck(midlet, new String(Font.checkNames[Font.seedSlot]));
    }

    private final void allocateTables() {
        cacheGrid = new byte[128][128];
        cacheRow = new byte[90];
        cacheTable = new byte[7][90];
    }

    private final void allocateFrameBuffers() {
        frameTable = new int[2][2][4][128];
    }

    /**
     * Reads /i0 as records, each with a 3-byte big-endian length whose first byte is not 255. Even
     * records are images and odd records are masks; a mask's low byte becomes the alpha of the
     * image before it. Loading stops at a 255 marker or after 96 records. A bad record is skipped;
     * a read error ends the whole file.
     */
    private void loadImages() {
        images = new Sprite[1][zeroDigits[0]];
        int[] bufB = new int[1];
        byte[] bufA = new byte[1];
        byte[] raw = new byte[99000];
        for (int g = 0; g < 1; g++) {
            String dbg = "Load images /i\tIMG_COUNT:" + (int)zeroDigits[g];
            try {
                int rawFlag;
                int rawLen;
                DataInputStream dis =
                    new DataInputStream(
                        AppConfig.openResource("/i" + g)
                    );
                int slot = 0;
                while (slot < zeroDigits[g] * 2
                        && (rawFlag = dis.readByte() & 0xFF) != 255) {
                    rawLen = (rawFlag << 16)
                           | ((dis.readByte() & 0xFF) << 8)
                           | (dis.readByte() & 0xFF);
                    // Each record's bytes are read before the skip test, so skipped records still
                    // keep the stream aligned; a record longer than 99000 bytes makes readFully
                    // throw and ends the load.
                    if (rawLen > 0) {
                        // readFully keeps reading until the whole record is in the buffer.
                        dis.readFully(raw, 0, rawLen);
                    }
                    boolean skip = false;
                    try {
                        // With the reduced set, images 13 to 18 and 44, and their masks, stay
                        // null.
                        if (reducedSet) {
                            if (slot / 2 == 44
                                    || slot / 2 >= 13
                                    && slot / 2 < 19) {
                                skip = true;
                            }
                        }
                        if (!skip && rawLen > 0) {
                            int pi;
                            int w;
                            int h;
                            if ((slot & 1) == 0) {
                                images[g][slot >> 1] =
                                    Sprite.createImage(raw, 0, rawLen);
                            } else {
                                // odd entries hold the alpha mask of the previous image
                                Sprite insert =
                                    Sprite.createImage(raw, 0, rawLen);
                                // Record 7, for example, is the mask for image 3; a mask pixel
                                // 0xFF808080 gives that image pixel an alpha of 0x80.
                                w = images[g][slot >> 1].getWidth();
                                h = images[g][slot >> 1].getHeight();
                                // bufB and bufA are sized to the image before the mask is read.
                                bufB = new int[w * h];
                                bufA = new byte[w * h];
                                insert.getRGB(bufB, 0, w, 0, 0, w, h);
                                for (pi = 0; pi < w * h; pi++) {
                                    bufA[pi] = (byte)bufB[pi];
                                }
                                images[g][slot >> 1].getRGB(bufB, 0, w, 0, 0, w, h);
                                for (pi = 0; pi < w * h; pi++) {
                                    bufB[pi] =
                                        (bufA[pi] << 24)
                                      | (bufB[pi] & 0x00FFFFFF);
                                }
                                // Frees the opaque image before building its alpha copy, so both
                                // are not held at once.
                                images[g][slot >> 1] = null;
                                System.gc();
                                AppConfig.sleep(10L);
                                images[g][slot >> 1] =
                                    Sprite.createRGBImage(bufB, w, h, true);
                            }
                        }
                    } catch (Exception e) {
                        String dbg2 = "exc 1: " + e;
                    }
                    System.gc();
                    AppConfig.sleep(10L);
                    Thread.yield();
                    slot++;
                }
                dis.close();
                System.gc();
            } catch (Exception e2) {
                String dbg3 = "exc 2: " + e2;
            }
        }
    }

    /**
     * Reads 26 byte arrays and then 18 short arrays from /d0, each after a signed 16-bit length;
     * an error leaves the remaining entries null.
     */
    private void loadDataD0() {
        try {
            DataInputStream dis =
                new DataInputStream(AppConfig.openResource("/d0"));
            dataA = new byte[26][];
            dataB = new short[18][];
            int i;
            int len;
            int j;
            for (i = 0; i < 26; i++) {
                len = dis.readShort();
                dataA[i] = new byte[len];
                j = 0;
                while (j < len) {
                    dataA[i][j] = dis.readByte();
                    j++;
                }
            }
            for (i = 0; i < 18; i++) {
                len = dis.readShort();
                dataB[i] = new short[len];
                j = 0;
                while (j < len) {
                    dataB[i][j] = dis.readShort();
                    j++;
                }
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a row count byte, then for each row a length-prefixed list of shorts followed by
     * exactly 30 more shorts into mapCells.
     */
    private void loadMapList() {
        try {
            DataInputStream dis =
                new DataInputStream(AppConfig.openResource("/ml"));
            byte count = dis.readByte();
            mapRows = new short[count][];
            mapCells =
                new short[count][30];
            for (int row = 0; row < count; row++) {
                int len = dis.readShort();
                mapRows[row] = new short[len];
                for (int idx = 0; idx < len; idx++) {
                    mapRows[row][idx] = dis.readShort();
                }
                for (int idx2 = 0; idx2 < 30; idx2++) {
                    mapCells[row][idx2] = dis.readShort();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Probes /s0m, /s1m and onward until one is missing; the result is cast to a byte, so more
     * than 127 resources would wrap.
     */
    private static byte countSounds() {
        int i;
        InputStream is;
        i = 0;
        while ((is = AppConfig.openResource("/s" + i + "m"))
               != null) {
            try {
                is.close();
            } catch (IOException ex) {
            }
            i++;
        }
        return (byte)i;
    }

    /**
     * Runs on every frame. A pause request stops the sound once; while paused each frame sleeps
     * 300 ms. A resume waits until canResume() returns true, then restarts the sound unless
     * another pause arrived meanwhile. Each branch clears screenId so input made while paused is
     * dropped.
     */
    private void handlePause() {
        if (pauseRequested) {
            pauseRequested = false;
            paused = true;
            stopSound();
            AppConfig.sleep(100L);
            screenId = -1;
        }
        if (paused) {
            AppConfig.sleep(300L);
            screenId = -1;
        }
        if (resumeRequested) {
            if (!canResume()) {
                return;
            }
            resumeRequested = false;
            paused = false;
            AppConfig.sleep(300L);
            if (!pauseRequested) {
                playSound(false);
            }
            screenId = -1;
        }
        // With SNDCHK on, this retries starting music on any active frame where no player exists
        // or the player reports unsupported.
        if (soundCheckEnabled
                && !paused
                && !resumeRequested
                && !pauseRequested
                && soundEnabled
                && SoundPlayer.enabled
                && (soundPlayer == null
                    || !SoundPlayer.isSupported())) {
            AppConfig.sleep(100L);
            playSound(false);
            AppConfig.sleep(100L);
        }
    }

    /**
     * Sets headerHeight, then shows each splash image that loads: it fades from the previous
     * background colour to the image's colour in 15 steps of 16 ms, draws the image centred, and
     * waits 1600 ms after every image but the last. Missing images are skipped, and the descriptor
     * check runs at the end.
     */
    private void loadSplash() {
        layoutOffset *= 3;
        headerHeight = screenWidth / 3;
        String sizeKey = new String(new byte[] {
            73, 78, 83
        });
        if (AppConfig.getInt(sizeKey, 0) > 0) {
            // A positive config value replaces the width-based value; either way the result is a
            // third of the source.
            headerHeight = AppConfig.getInt(sizeKey, 0) / 3;
        }
        String[] files = new String[] {
            "/prov.png", "/prov2.png", "/gg", "/hc", "/l2"
        };
        int[] colors = new int[] {
            AppConfig.getInt("ProvColor", 0x00FFFFFF),
            AppConfig.getInt("ProvColor2", 0x00FFFFFF),
            0x0000103C,
            0x00000000,
            0x00000000
        };
        fillColor = 0x00000000;
        AbstractGraphics ag = canvasGraphics[1];
        int bw = canvases[1].getWidth();
        int bh = canvases[1].getHeight();
        ag.setClip(0, 0, bw, bh);
        ag.setColor(fillColor);
        ag.fillRect(0, 0, bw, bh);
        tempImage = null;
        refresh();
        int prev = 0;
        for (int i = 0; i < files.length; i++) {
            int curColor;
            tempImage = null;
            try {
                tempImage = Sprite.createImage(files[i]);
            } catch (Exception e) {
            }
            if (tempImage != null) {
                if (prev > -1) {
                    // fade from the previous background colour in 15 steps
                    int cr = colors[i];
                    int cr_r = prev >> 16 & 255;
                    int cr_g = prev >> 8 & 255;
                    int cr_b = prev & 255;
                    // Each step is a per-channel integer share of the difference; from black to
                    // 0x00FFFFFF each channel moves 17, drawing 0 through 238, and the fill after
                    // the loop sets the exact target.
                    int dr = ((cr >> 16 & 255) - cr_r) / 15;
                    int dg = ((cr >> 8 & 255) - cr_g) / 15;
                    int db = ((cr & 255) - cr_b) / 15;
                    for (int step = 0; step < 15; step++) {
                        fillColor = cr_r << 16 | cr_g << 8 | cr_b;
                        ag.setColor(fillColor);
                        ag.fillRect(0, 0, bw, bh);
                        refresh();
                        AppConfig.sleep(16L);
                        cr_r += dr;
                        cr_g += dg;
                        cr_b += db;
                    }
                } else {
                    fillColor = colors[i];
                    ag.setColor(fillColor);
                    ag.fillRect(0, 0, bw, bh);
                    refresh();
                    AppConfig.sleep(280L);
                }
                curColor = colors[i];
                fillColor = curColor;
                ag.setColor(fillColor);
                ag.fillRect(0, 0, bw, bh);
                ag.drawImage(tempImage, bw / 2, bh / 2, 3);
                refresh();
                if (i < files.length - 1) {
                    AppConfig.sleep(1600L);
                }
                prev = curColor;
            }
        }
        tempImage = null;
        refresh();
        AppConfig.gcAndPause();
        Font.checkResults[Font.splashSlot] =
            BattleSimulator.verifyDescriptor(
                midlet, AppConfig.cache,
                new String(Font.checkNames[Font.splashSlot]),
                headerHeight
            );
    }

    private static final void updateOrientation() {
        if ((orientation == 1 && screenWidth > screenHeight)
                || (orientation == 2 && screenHeight > screenWidth)) {
            waitingForRotate = true;
        } else {
            waitingForRotate = false;
        }
    }

    /**
     * With a height of 320: halfSize 160, rowCount (159 / 20) + 1 = 8, doubleHalf 320, hudOffset
     * 152, and 10-row tables. halfSize is never larger than doubleHalf + 40 for a non-negative
     * height, so stripWidth becomes doubleHalf + 40, which is 360 here.
     */
    private void computeLayout() {
        halfSize = (short)(getHeight() / 2);
        rowCount =
            (byte) ((halfSize - 1) / 20 + 1);
        doubleHalf = (short)(halfSize * 2);
        stripWidth = (halfSize > doubleHalf + 40)
            ? halfSize
            : (int)(doubleHalf + 40);
        itemTable = new short[rowCount + 2][10];
        hudOffset = (short)(halfSize - 8);
        statTable =
            new byte[rowCount + 2][11];
    }

    /**
     * Returns -1 for a count of 0 or less and 0 for a count of 1; for larger counts it draws again
     * until the result differs from last, so the same track never plays twice in a row.
     */
    private static byte pickRandomSound(byte count, byte last) {
        byte result;
        result = -1;
        if (count == 1) {
            result = 0;
        } else if (count > 1) {
            do {
                result = (byte)
                    AppConfig.randomInRange(0,
                        count - 1);
            } while (result == last);
        }
        return result;
    }

    /**
     * The result depends only on whether either argument is null.
     */
    private static int computeCheck(AppBase app, String s) {
        if (app == null || s == null) {
            return 9854;
        }
        return -57880;
    }

    /**
     * Creates the offscreen image at the given size, stores its graphics, and clears it to black.
     */
    private void createCanvas(int idx, int w, int h) {
        canvases[idx] = Sprite.createImage(w, h);
        canvasGraphics[idx] =
            canvases[idx].getGraphics();
        canvasGraphics[idx].setClip(0, 0,
            canvases[idx].getWidth(),
            canvases[idx].getHeight());
        canvasGraphics[idx].setColor(0);
        canvasGraphics[idx].fillRect(0, 0,
            canvases[idx].getWidth(),
            canvases[idx].getHeight());
    }

    /**
     * Shows a modal message box with up to two commands, waits in 30 ms steps until onCommand
     * records one, then restores this canvas. It returns true only when the first (ok) command was
     * chosen and resets the command fields for the next dialog.
     */
    private final boolean showDialog(String title, String body,
            String okLabel, String cancelLabel, String iconPath) {
        Sprite icon = null;
        response = null;
        if (iconPath != null) {
            try {
                icon = Sprite.createImage(iconPath);
            } catch (Exception e) {
            }
        }
        MessageBox box =
            new MessageBox(title, body, icon,
                Singleton.instance);
        if (okLabel != null) {
            sendCommand =
                new Command(okLabel, 4, 0);
            box.handleCommand(sendCommand);
        }
        if (cancelLabel != null) {
            sendCommandAlt =
                new Command(cancelLabel, 3, 1);
            box.handleCommand(sendCommandAlt);
        }
        box.setListener(this);
        AppConfig.source.context.setCurrent(box);
        // blocks until onCommand() records the chosen command
        while (response == null) {
            AppConfig.sleep(30L);
        }
        boolean confirmed = (response == sendCommand);
        response = null;
        sendCommandAlt = null;
        sendCommand = null;
        AppConfig.source.context.setCurrent(this);
        return confirmed;
    }

    /**
     * An immediate event is appended and the whole list saved, returning the save result;
     * otherwise only skipFlag is set, the key is not stored, and the result is true.
     */
    public static final boolean enqueueEvent(String eventKey, boolean immediate) {
        boolean success;
        synchronized (pendingList) {
            if (immediate) {
                pendingList.addElement(eventKey);
                success = savePendingList();
            } else {
                skipFlag = true;
                success = true;
            }
        }
        return success;
    }

    /**
     * Defaults are -6 and -7 for the soft keys, 2 for PRODY and PRODMAX, and 0 for PRODMIN. The
     * byte casts wrap values above 127, so 200 becomes -56.
     */
    private void loadSettings() {
        softKeyLeft1  = AppConfig.getInt("LSK1", -6);
        softKeyLeft2  = AppConfig.getInt("LSK2", -6);
        softKeyRight1 = AppConfig.getInt("RSK1", -7);
        softKeyRight2 = AppConfig.getInt("RSK2", -7);
        prodValue = (byte)(AppConfig.getInt("PRODY", 2) & 0xFF);
        prodMax   = (byte)(AppConfig.getInt("PRODMAX", 2) & 0xFF);
        prodMin   = (byte) AppConfig.getInt("PRODMIN", 0);
        Font.checkResults[Font.settingsSlot] =
            BattleScene.verifySettings(midlet, AppConfig.cache,
                new String(Font.checkNames[Font.settingsSlot]), headerHeight);
        // The maximum is checked first, so PRODY 5 with PRODMAX 3 gives 3; if prodMin exceeds
        // prodMax, a low value ends at prodMin.
        if (prodValue > prodMax) {
            prodValue = prodMax;
        } else if (prodValue < prodMin) {
            prodValue = prodMin;
        }
        soundCheckEnabled =
            AppConfig.getBoolean("SNDCHK", false);
    }

    /**
     * Spreads the product id's 32-bit big-endian bytes over both halves of the 8-byte key; "258"
     * gives 00 00 01 02 00 00 01 02.
     */
    private final void applyKey() {
        keyString = AppConfig.productId;
        int numKey = Integer.parseInt(keyString);
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = (byte)(
                numKey >> 8 * (3 - i % 4) & 0xFF
            );
        }
    }

    /**
     * Repaints every 50 ms until sizeChanged reports a matching shape, loading the /wd wait image
     * on first need; clearing screenId drops key actions made while waiting.
     */
    private void waitWhileRotating() {
        while (waitingForRotate) {
            if (waitImage == null) {
                try {
                    waitImage = Sprite.createImage("/wd");
                } catch (IOException e) {
                }
            }
            refresh();
            AppConfig.sleep(50L);
            screenId = -1;
        }
    }

    /**
     * Repaints every 15 ms until the display shows this canvas, which startGame requests before
     * starting the thread.
     */
    private final void waitForTurn() {
        Thread.yield();
        do {
            refresh();
            AppConfig.sleep(15L);
        } while (Display.getCurrent() != this);
        layoutOffset += 24;
    }

    /**
     * Not synchronized; in this class only gameLoop calls it, from the game thread.
     */
    private static final void startAudioThread() {
        if (!audioStarted) {
            audioStarted = true;
            Thread audioThread =
                new Thread(new PendingResultSender());
            audioThread.start();
            Thread.yield();
        }
    }

    /**
     * Reads record 1 as an int count followed by that many UTF strings and appends them to
     * pendingList; a missing store or bad data leaves whatever was already added.
     */
    private static final void loadPendingList() {
        synchronized (pendingList) {
            RecordStore store = null;
            String storeName = null;
            try {
                storeName =
                    AppConfig.decodeUtf(pendingListKeyBytes, true);
                store =
                    RecordStore.open(storeName, false);
                byte[] blob = store.getRecord(1);
                DataInputStream dis =
                    new DataInputStream(
                        new ByteArrayInputStream(blob)
                    );
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    pendingList.addElement(dis.readUTF());
                }
                AppConfig.closeStream(dis);
            } catch (Exception e) {
            } finally {
                AppConfig.disposeQuietly(store);
            }
        }
    }

    /**
     * Writes the count and every key, then deletes and recreates the store so it holds this list
     * as its only record, which loadPendingList reads back as record 1. It returns false when
     * serialising or storing fails.
     */
    static final boolean savePendingList() {
        synchronized (pendingList) {
            RecordStore store = null;
            try {
                ByteArrayOutputStream baos =
                    new ByteArrayOutputStream();
                DataOutputStream dos =
                    new DataOutputStream(baos);
                int count = pendingList.size();
                dos.writeInt(count);
                for (int i = 0; i < count; i++) {
                    dos.writeUTF((String)pendingList.elementAt(i));
                }
                byte[] out = baos.toByteArray();
                AppConfig.closeStream(dos);
                String storeName =
                    AppConfig.decodeUtf(pendingListKeyBytes, true);
                try {
                    RecordStore.delete(storeName);
                } catch (Exception e) {
                }
                store = RecordStore.open(storeName, true);
                store.addRecord(out, 0, out.length);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                AppConfig.disposeQuietly(store);
            }
        }
    }

    /**
     * Runs after the loop on exit. A device id with at most one play asks the first question; if
     * the player declines and a support URL exists in offline mode without isLegacyProtocol,
     * tryPurchase asks again. An accepted tryPurchase is persisted.
     */
    private final void checkPurchase() {
        boolean donated = false;
        if (AppConfig.deviceId != null && state.playCount <= 1) {
            donated = ConfirmDialog.ask(
                null,
                TextBox.getTableString3(11),
                TextBox.getTableString3(12),
                true
            );
            if (donated) {
                waitSaveDelay();
            }
        }
        if (AppConfig.supportUrl != null
                && !GameData.isLegacyProtocol
                && !donated
                && GameData.isOfflineMode) {
            GameData.isLegacyProtocol = tryPurchase();
            if (GameData.isLegacyProtocol) {
                saveDonateState();
                waitSaveDelay();
            }
        }
    }

    /**
     * Opens the support URL only when the player picks the first command.
     */
    private final boolean tryPurchase() {
        boolean confirmed = showDialog(
            appName,
            TextBox.getTableString3(18),
            TextBox.getTableString3(19),
            TextBox.getTableString3(12),
            null
        );
        if (confirmed) {
            AppConfig.checkUrl(AppConfig.supportUrl);
        }
        return confirmed;
    }

    /**
     * Waits 4 seconds, then until canResume() returns true in 100 ms steps, then another half
     * second.
     */
    private final void waitSaveDelay() {
        AppConfig.sleep(4000L);
        while (!canResume()) {
            AppConfig.sleep(100L);
        }
        AppConfig.sleep(500L);
    }

    /**
     * Reads a leading version byte, which is ignored, then the flag and the time. If the store
     * cannot be opened or read, the GameData values stay as they were.
     */
    private static void loadDonateState() {
        synchronized (stateStoreKeyBytes) {
            String keyName =
                AppConfig.decodeUtf(stateStoreKeyBytes, true);
            DataInputStream dis =
                AppConfig.openEncrypted(keyName);
            try {
                dis.readByte();
                GameData.isLegacyProtocol =
                    dis.readBoolean();
                GameData.lastLoginTime = dis.readLong();
            } catch (Exception e) {
            }
            AppConfig.closeStream(dis);
        }
    }

    /**
     * Writes version 1, the flag and the time, matching what loadDonateState reads; failures are
     * ignored.
     */
    private static void saveDonateState() {
        synchronized (stateStoreKeyBytes) {
            try {
                ByteArrayOutputStream baos =
                    new ByteArrayOutputStream();
                DataOutputStream dos =
                    new DataOutputStream(baos);
                dos.writeByte(1);
                dos.writeBoolean(GameData.isLegacyProtocol);
                dos.writeLong(GameData.lastLoginTime);
                byte[] out = baos.toByteArray();
                AppConfig.closeStream(dos);
                String keyName =
                    AppConfig.decodeUtf(stateStoreKeyBytes, true);
                AppConfig.saveBytes(keyName, out);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Bar 0 at progress 50 is drawn 200 by 10 pixels at x 170; setProgress(50) makes bars 2 to 4
     * 100 pixels wide.
     */
    private final void drawHud(AbstractGraphics ag) {
        for (int i = 0; i < 5; i++) {
            ag.setColor(iconColors[i]);
            ag.fillRect(
                iconKinds[i] + 85 << 1,
                hudOffset + iconRows[i] << 1,
                iconLeft[i] << 1,
                iconSize[i] << 1
            );
        }
    }

    /**
     * True when the byte at resendDelay + off in GameData.nameBuffer is a lowercase ASCII letter
     * (97 to 122).
     */
    public static final boolean isLowerLetter(int off) {
        return (GameData.nameBuffer[GameData.resendDelay + off] & 0xFF) >= 97
                && (GameData.nameBuffer[GameData.resendDelay + off] & 0xFF) <= 122;
    }

    /**
     * Copies canvas 1 to the screen unless the scene is in one of the listed menu states without a
     * full redraw pending, in which case the screen keeps its previous contents.
     */
    private final void drawBackground(AbstractGraphics ag) {
        if (state == null
                || state.fullRedraw
                || state.menuState != 9
                    && state.menuState != 10
                    && state.menuState != 11
                    && state.menuState != 57
                    && state.menuState != 58
                    && state.menuState != 116
                    && state.menuState != 121
                    && state.menuState != 122) {
            ag.drawImage(canvases[1], -30, -20, 0);
            lastY = 0;
            lastX = 0;
        }
    }

    /**
     * Scans back from the letter, skipping spaces, down to index reconnectCount. It returns true
     * when the first other byte is '.', '!' or '?', or when only spaces are found; in "ok. a" the
     * 'a' counts as a sentence start.
     */
    public static final boolean isSentenceEnd(int off) {
        if (isLowerLetter(off)) {
            for (int j = GameData.resendDelay - 1 + off;
                    j >= GameData.reconnectCount; j--) {
                if (GameData.nameBuffer[j] == 32) {
                } else if (GameData.nameBuffer[j] == 46
                        || GameData.nameBuffer[j] == 33
                        || GameData.nameBuffer[j] == 63) {
                    break;
                } else {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A negative fillColor, including the starting -1, paints black.
     */
    private void drawPlainSplash(AbstractGraphics ag) {
        try {
            int w = getWidth();
            int h = getHeight();
            ag.setClip(0, 0, w, h);
            ag.setColor(fillColor > -1
                ? fillColor : 0x00000000);
            ag.fillRect(0, 0, w, h);
        } catch (Throwable t) {
        }
    }

    /**
     * Fills the screen black and centres the wait image when it is loaded; otherwise it loads the
     * image for the next repaint.
     */
    private void drawWaitFrame(AbstractGraphics ag) {
        try {
            int w = getWidth();
            int h = getHeight();
            ag.setColor(0);
            ag.setClip(0, 0, w, h);
            ag.fillRect(0, 0, w, h);
            if (waitImage != null) {
                ag.drawImage(waitImage, w >> 1, h >> 1, 3);
            } else {
                try {
                    waitImage = Sprite.createImage("/wd");
                } catch (IOException e) {
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Draws the status text wrapped to the screen width, white on blue. If an action is pending
     * after the 100 ms pause, pauseGame is called, which stops the loop; showStatus clears
     * screenId, so only a key pressed after the status appears does this.
     */
    private void drawTextPanel(AbstractGraphics ag) {
        try {
            ag.setClip(0, 0, 2000, 2000);
            ag.setColor(0xFF);
            ag.fillRect(0, 0, 2000, 2000);
            ag.setColor(0x00FFFFFF);
            Font f =
                Font.getFont(null, 0, true);
            Vector lines =
                AppConfig.wrapText(
                    getWidth() - 2, statusText, f);
            int y = 1;
            for (int i = 0; i < lines.size(); i++) {
                ag.drawString(
                    (String)lines.elementAt(i),
                    1, y, 20
                );
                y += f.height;
            }
        } catch (Throwable t) {
        }
        AppConfig.sleep(100L);
        if (screenId != -1) {
            pauseGame((String)null);
        }
    }

    /**
     * Values above 98 are drawn as 98, so 100 gives bars 196 pixels wide; each call also repaints.
     */
    private void setProgress(int prog) {
        int width;
        if (prog > 98) {
            width = 98;
        } else {
            width = prog;
        }
        iconLeft[2] = (byte)width;
        iconLeft[3] = (byte)width;
        iconLeft[4] = (byte)width;
        drawHud(canvasGraphics[1]);
        refresh();
    }

    /**
     * Same layout as the status panel but black on white, and it never stops the game.
     */
    private void drawInfoPanel(AbstractGraphics ag) {
        try {
            ag.setClip(0, 0, 2000, 2000);
            ag.setColor(0x00FFFFFF);
            ag.fillRect(0, 0, 2000, 2000);
            ag.setColor(0x00000000);
            Font f =
                Font.getFont(null, 0, true);
            Vector lines =
                AppConfig.wrapText(
                    getWidth() - 2, infoText, f);
            int y = 1;
            for (int i = 0; i < lines.size(); i++) {
                ag.drawString(
                    (String)lines.elementAt(i),
                    1, y, 20
                );
                y += f.height;
            }
        } catch (Throwable t) {
        }
        AppConfig.sleep(100L);
    }

    /**
     * Soft keys map to 12 and 13 and are checked first. Character codes '#' and '*' map to 10 and
     * 11, and '0' to '9' map to 0 to 9. Other keys use their game action: 8 to 16, 1 to 14, 6 to
     * 18, 2 to 15, 5 to 17; anything else, or an exception, gives -1.
     */
    private byte mapKeyToAction(int keyCode) {
        byte action;
        if (keyCode == softKeyLeft1 || keyCode == softKeyLeft2) {
            action = 12;
        } else if (keyCode == softKeyRight1 || keyCode == softKeyRight2) {
            action = 13;
        } else {
            switch (keyCode) {
                case 35:
                    action = 10;
                    break;
                case 42:
                    action = 11;
                    break;
                case 48:
                    action = 0;
                    break;
                case 49:
                    action = 1;
                    break;
                case 50:
                    action = 2;
                    break;
                case 51:
                    action = 3;
                    break;
                case 52:
                    action = 4;
                    break;
                case 53:
                    action = 5;
                    break;
                case 54:
                    action = 6;
                    break;
                case 55:
                    action = 7;
                    break;
                case 56:
                    action = 8;
                    break;
                case 57:
                    action = 9;
                    break;
                default:
                    action = -1;
            }
            if (action == -1) {
                try {
                    int type = getGameAction(keyCode);
                    if (type == 8) {
                        action = 16;
                    } else if (type == 1) {
                        action = 14;
                    } else if (type == 6) {
                        action = 18;
                    } else if (type == 2) {
                        action = 15;
                    } else if (type == 5) {
                        action = 17;
                    }
                } catch (Exception e) {
                    action = -1;
                }
            }
        }
        return action;
    }

    /**
     * Saves the flag again along with the new time.
     */
    public static void recordStartTime() {
        GameData.lastLoginTime =
            System.currentTimeMillis();
        saveDonateState();
    }

    /**
     * Restores the starting values of counters and flags; screenMode -1 makes paint draw the plain
     * splash until initGame sets 0.
     */
    private void resetState() {
        running      = false;
        counterI     = 0;
        counterJ     = 0;
        counterK     = 0;
        frameStart   = 0L;
        now          = 0L;
        lastX        = 0;
        lastY        = 0;
        prodValue    = 2;
        flagE        = true;
        flagF        = true;
        flagG        = true;
        flagH        = true;
        flagI        = true;
        flagJ        = true;
        phaseByte    = 0;
        camX         = 0;
        camY         = 0;
        statIndex    = 0;
        screenMode   = -1;
        team         = 1;
        spare        = 0;
        elapsedTicks = 0;
        subMode      = 0;
        xorIndex     = 0;
        screenId     = -1;
        keyAccepted  = true;
        holdCount    = 0;
        hintLevel    = 0;
    }

    /**
     * Decodes /a: 163 tile slots, each with a little-endian 16-bit length followed by that many
     * bytes, then 9 level tables of 16-bit entries. It then reads three short raw entries from /d
     * after skipping 4 bytes. Totals above 6500 bytes or 1000 indexes throw an index exception
     * that this catch does not handle.
     */
    private void loadMapData() {
        System.gc();
        Thread.yield();
        tileData = new byte[6500];
        tileOffsets = new short[166];
        tileIndexes =
            new short[1000];
        tileLevelOffsets = new short[9];
        stream = null;
        try {
            stream = AppConfig.openResource("/a");
            xorIndex = 0;
            if (stream != null) {
                tileOffsets[0] = 0;
                for (int slot = 0; slot < 163; slot++) {
                    // Decoded bytes 0x10 and 0x00 give a length of 16.
                    int len = readXorByte()
                            + (readXorByte() << 8);
                    tileOffsets[slot + 1] =
                        (short)(tileOffsets[slot] + len);
                    for (int b = 0; b < len; b++) {
                        tileData[tileOffsets[slot] + b] =
                            (byte)readXorByte();
                    }
                }
                for (int lvl = 0; lvl < 9; lvl++) {
                    int len2 = readXorByte()
                             + (readXorByte() << 8);
                    // The array has 9 entries, so the end of level 8 is not recorded.
                    if (lvl < 8) {
                        tileLevelOffsets[lvl + 1] =
                            (short)(tileLevelOffsets[lvl]
                                + len2);
                    }
                    for (int b = 0; b < len2; b++) {
                        tileIndexes[tileLevelOffsets[lvl] + b] =
                            (short)(
                                readXorByte()
                                + (readXorByte() << 8));
                    }
                }
            }
            stream.close();
            stream = null;
            stream = AppConfig.openResource("/d");
            if (stream != null) {
                int idx;
                for (idx = 0; idx < 4; idx++) {
                    stream.read();
                }
                for (idx = 163; idx < 166; idx++) {
                    int dataLen = 2;
                    switch (idx) {
                        case 164:
                            dataLen = 1;
                            break;
                        case 165:
                            dataLen = 1;
                            break;
                    }
                    // Slot 163 takes 2 bytes and slots 164 and 165 take 1 each, and each start is
                    // placed 10 bytes past the previous entry's data: for example, 164 starts 12
                    // bytes after 163.
                    if (idx < 165) {
                        tileOffsets[idx + 1] =
                            (short)(tileOffsets[idx] + dataLen + 10);
                    }
                    if (dataLen > 0) {
                        stream.read(tileData,
                            tileOffsets[idx], dataLen);
                    }
                }
            }
            stream.close();
            stream = null;
        } catch (IOException e) {
        }
    }

    /**
     * An unmapped key keeps the previous action instead of clearing it. Setting keyPressedFlag
     * makes gameLoop stop overwriting screenId from GameData.paletteIndex.
     */
    @Override
    protected final void keyPressed(int keyCode) {
        byte oldValue = screenId;
        screenId = mapKeyToAction(keyCode);
        if ((screenId == 16
                    || screenId == 5
                    || screenId == 1
                    || screenId == 3
                    || screenId == 7
                    || screenId == 9)
                && screenMode == 1) {
            if (hintLevel == 0) {
                hintLevel = 6;
            } else {
                hintLevel = 7;
            }
        }
        if (screenId != -1) {
            keyAccepted = false;
            holdCount = 0;
        } else {
            screenId = oldValue;
        }
        if (state != null) {
            state.mapOffsetX2 = 0;
        }
        System.currentTimeMillis();
        keyPressedFlag = true;
    }

    /**
     * Taps on a visible social icon open its URL and are consumed. Other taps are halved before
     * reaching the scene, as in the release and drag handlers, and clear keyPressedFlag so the
     * frame syncs input again.
     */
    @Override
    protected final void pointerPressed(int x, int y) {
        if (state != null) {
            if (screenMode == 0
                    && AppConfig.socialEnabled
                    && canShowOverlay()) {
                for (int k = 0; k < AppConfig.socialLayouts.length; k++) {
                    if (AppConfig.socialLayouts[k] != null && x >= AppConfig.socialLayouts[k][0]
                            && x <= AppConfig.socialLayouts[k][0]
                                     + AppConfig.socialLayouts[k][2]
                            && y >= AppConfig.socialLayouts[k][1]
                            && y <= AppConfig.socialLayouts[k][1]
                                     + AppConfig.socialLayouts[k][3]) {
                        AppConfig.checkUrl(AppConfig.socialUrls[k]);
                        screenId = -1;
                        return;
                    }
                }
            }
            x /= 2;
            y /= 2;
            state.pointerPressed(x, y);
            if (screenMode == 1) {
                if (hintLevel == 0) {
                    hintLevel = 6;
                } else {
                    hintLevel = 7;
                }
            }
            keyAccepted = false;
            holdCount = 0;
            state.mapOffsetX2 = 0;
            keyPressedFlag = false;
        }
    }

    /**
     * Draws one layer by priority: status text, then info text, then the rotate wait, then the
     * splash while screenMode is -1, then the copied game canvas. The message lines go on top
     * except over a status.
     */
    @Override
    protected final void paint(AbstractGraphics ag) {
        if (statusText != null) {
            drawTextPanel(ag);
        } else {
            if (infoText != null) {
                drawInfoPanel(ag);
            } else if (waitingForRotate) {
                drawWaitFrame(ag);
            } else if (screenMode == -1) {
                drawPlainSplash(ag);
            } else {
                drawBackground(ag);
            }
            if (messageLine1 != null) {
                ag.setClip(0, 0, screenWidth, screenHeight);
                ag.setColor(0x00FFFFFF);
                ag.drawString(messageLine1, 1, 1, 20);
                ag.drawString(messageLine2, 1, 15, 20);
            }
        }
    }

    /**
     * Ends gameLoop and the retry thread, and shuts the network thread when online; a null scene
     * here throws inside the try and is ignored.
     */
    public final void pauseGame(String rateUrl) {
        stopSound();
        running = false;
        if (profile != null) {
            profile.threadRunning = false;
        }
        try {
            if (state.onlineMode >= 1) {
                notifier.shutdown();
            }
        } catch (Exception e) {
        }
        if (exitMessage == null && rateUrl != null) {
            exitMessage = rateUrl;
        }
        Thread.yield();
    }

    /**
     * Picks a track from the first min(found, maxSoundIndex) sounds, so 5 found with a maximum of
     * 2 gives 0 or 1. The player is rebuilt only when missing or on restart; stopSound takes the
     * same lock, which Java allows the holding thread to take again.
     */
    final void playSound(boolean restart) {
        synchronized (soundLock) {
            if (soundEnabled) {
                try {
                    if (soundIndex < 0 || restart) {
                        soundIndex =
                            pickRandomSound(
                                (byte)Math.min(soundMaxIndex, maxSoundIndex),
                                soundIndex);
                    }
                    if (SoundPlayer.enabled && soundIndex >= 0) {
                        if (soundPlayer == null || restart) {
                            if (soundPlayer != null) {
                                stopSound();
                            }
                            soundPlayer =
                                new SoundPlayer(
                                    new String[] { "/s" + (int)soundIndex },
                                    AppConfig.getInt("SMTYPE", 0));
                            Thread.yield();
                            AppConfig.getValue("SMPRIOR");
                            AppConfig.sleep(20L);
                            AppConfig.getInt("SMLEVEL", -1);
                        }
                        if (!SoundPlayer.isSupported()) {
                            soundPlayer.play(0, -1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ignores every command other than the two created by the current dialog.
     */
    @Override
    public final void onCommand(Command c) {
        if (c == sendCommand || c == sendCommandAlt) {
            response = c;
        }
    }

    /**
     * Shows the canvas first, because initGame's waitForTurn waits until it is current.
     */
    public final void startGame() {
        midlet.context.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Only the release of the key that produced the current action counts. After a hold, actions
     * 1, 3, 5, 7 to 13 and 16 stay pending, since their bits are set in 0x13FAA, and all others
     * are cleared.
     */
    @Override
    protected final void keyReleased(int keyCode) {
        if (screenId == mapKeyToAction(keyCode)) {
            keyAccepted = true;
            if (holdCount > 0 && screenId != -1
                    && (0x13FAA & 1 << screenId) == 0) {
                screenId = -1;
            }
        }
    }

    /**
     * Skips forwarding to the scene in full-screen mode but still applies the hold rule used for
     * key releases.
     */
    @Override
    protected final void pointerReleased(int x, int y) {
        x /= 2;
        y /= 2;
        if (state != null) {
            if (!GameData.isFullscreen) {
                state.pointerReleased(x, y);
            }
            keyAccepted = true;
            if (holdCount > 0 && screenId != -1
                    && (0x13FAA & 1 << screenId) == 0) {
                screenId = -1;
            }
        }
    }

    /**
     * Clearing screenId keeps drawTextPanel from ending the game until a new action arrives.
     */
    public final void showStatus(String s) {
        statusText =
            AppConfig.decodeUtf(errorPrefixBytes, true) + s;
        screenId = -1;
        refresh();
        AppConfig.sleep(100L);
    }

    /**
     * Only stops the sound and sets a flag; gameLoop does the rest of the pause on its next frame.
     */
    @Override
    public final void hideNotify() {
        pauseAll();
    }

    @Override
    protected final void pointerDragged(int x, int y) {
        x /= 2;
        y /= 2;
        if (state != null) {
            keyAccepted = false;
            state.pointerDragged(x, y);
        }
    }

    @Override
    public final void showNotify() {
        resumeAll();
    }

    /**
     * Updates only the size and the orientation flag; the panel layout and canvases keep their
     * startup sizes.
     */
    @Override
    protected final void sizeChanged(int w, int h) {
        screenWidth  = w;
        screenHeight = h;
        updateOrientation();
    }

    /**
     * Requires loadMapData to have filled tileData; it adds one tile byte to counterI and returns
     * the platform property, or an empty string when it is absent.
     */
    final String getPlatform() {
        counterI += tileData[tileOffsets[0] + 35];
        String plat = System.getProperty("microedition.platform");
        return (plat != null) ? plat : "";
    }

    /**
     * Stops sound at once on the calling thread and cancels any pending resume.
     */
    public final void pauseAll() {
        stopSound();
        pauseRequested  = true;
        resumeRequested = false;
    }

    public final void resumeAll() {
        resumeRequested = true;
        pauseRequested  = false;
    }

    /**
     * Starts a player when none exists; otherwise it restarts playback when the player reports
     * unsupported, as playSound does.
     */
    final void playMusic() {
        if (soundEnabled) {
            synchronized (soundLock) {
                try {
                    if (soundPlayer == null) {
                        playSound(false);
                    } else if (!SoundPlayer.isSupported()) {
                        soundPlayer.play(0, -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    final void pauseMusic() {
        if (soundEnabled) {
            synchronized (soundLock) {
                try {
                    if (soundPlayer != null) {
                        soundPlayer.pauseAll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the field after disposing so playSound creates a new player next time; errors are
     * ignored.
     */
    final void stopSound() {
        synchronized (soundLock) {
            try {
                if (soundPlayer != null) {
                    soundPlayer.dispose();
                    soundPlayer = null;
                    AppConfig.gcAndPause();
                }
            } catch (Exception e) {
            }
        }
    }

    protected final boolean showExitDialog() {
        return showDialog(
            appName,
            TextBox.getTableString3(17),
            TextBox.getTableString3(6),
            TextBox.getTableString3(12),
            null
        );
    }

    /**
     * Any Throwable from startup or the loop becomes a "G" status shown for 5 seconds. Teardown
     * then stops sound, opens the exit URL (waiting 2 s in sandbox mode), runs the purchase
     * prompts, closes the session and quits.
     */
    @Override
    public final void run() {
        try {
            initGame();
            gameLoop();
        } catch (Throwable t) {
            t.printStackTrace();
            showStatus("G " + t);
            AppConfig.sleep(5000L);
        }
        stopSound();
        if (exitMessage != null) {
            AppConfig.checkUrl(exitMessage);
        }
        if (exitMessage != null && AppConfig.sandboxMode) {
            AppConfig.sleep(2000L);
        }
        checkPurchase();
        if (AppConfig.session != null) {
            AppConfig.session.close();
        }
        aow2ol.quit();
    }
}
