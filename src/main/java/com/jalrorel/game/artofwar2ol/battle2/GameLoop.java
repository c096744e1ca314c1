/*
 * Runs the game's screen and its one worker thread. run() first does a staged startup: splash
 * screens, decoding of the bundled resources, and creation and wiring of the battle objects, with
 * a progress bar drawn along the way. It then runs a frame loop of about 100 ms per frame until
 * running is cleared, and finally stops sound, may show ad or purchase prompts, and exits.
 * Platform callbacks for keys, pointer, show/hide and size only set fields such as menuCode,
 * skipInput, pendingPause and pendingResume, which the worker reads on its next frame. Much of the
 * state lives in static fields and in GameData and GameConfig. The order of startup steps matters:
 * applyKey must fill keyBytes before loadMaps decodes "/a" through readMasked.
 */
package com.jalrorel.game.artofwar2ol.battle2;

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
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * The screen for the whole session and the Runnable started by start(); it also receives the
 * dialog commands of showPrompt through onCommand.
 */
public final class GameLoop extends OptionScreen implements Runnable, CommandListener {
    /**
     * Set by computeTextMetrics to the view height minus 8; drawProgressBar uses it as the top row
     * of the loading bar.
     */
    static short hudY;
    static short textWidth;
    /**
     * Number of 20-pixel rows needed to cover textWidth, rounded up; it sizes frameTable and
     * dataRows with two spare rows.
     */
    static byte pageRows;
    static short textRight;
    public static String appName = "Art Of War 2: Online";
    public static byte bookKind = 0;
    public static String keyText = null;
    /**
     * Stays -1 until computeTextMetrics runs, so loadPanel(1, 510, textLimit) in initGame must
     * come after that call.
     */
    static int textLimit = -1;
    /**
     * detectB01 sets these together: the boolean records whether "/r/b01" opened, the byte holds
     * the same fact as 1 or 0, and hasB01 is the public copy that loadImages checks.
     */
    private static boolean hasB01Resource = false;
    public static byte hasB01Code = 0;
    public static boolean hasB01 = false;

    /**
     * Replaced in initGame by whether at least one "/s<n>m" resource exists; startSound,
     * ensureSound and pauseSound do nothing while it is false.
     */
    public static boolean soundOn = true;

    /**
     * Read from the "ORIENT" setting. Value 1 rejects landscape (width > height) and value 2
     * rejects portrait; updateOrient turns this into portraitMode.
     */
    private static volatile int orientMode = 0;
    /**
     * True while the screen has the shape orientMode rejects. waitForPortrait holds the worker in
     * a loop until setOffset reports new sizes that clear it.
     */
    private static volatile boolean portraitMode = false;
    /**
     * Loaded lazily from "/wd" by waitForPortrait or drawWaiting; until the load succeeds,
     * drawWaiting paints only black.
     */
    private static volatile Sprite waitImage = null;

    /**
     * Written only through setOffset; volatile because the platform thread writes these while the
     * worker reads them in layoutHud, computeLayout and updateOrient.
     */
    private static volatile int screenWidth = 0;
    private static volatile int screenHeight = 0;

    /**
     * Raw key codes that toKeyCode maps to 12 (left) and 13 (right); loadSettings fills them from
     * LSK1, LSK2, RSK1 and RSK2 with defaults -6 and -7.
     */
    public static int leftSoftKey1 = 0;
    public static int leftSoftKey2 = 0;
    public static int rightSoftKey1 = 0;
    public static int rightSoftKey2 = 0;

    /**
     * When non-null, onShow draws only this text and no game screen. showOverlay sets it after a
     * failure, and drawText ends the game on the next key press.
     */
    public static String overlayText = null;

    /**
     * SNDCHK setting: when true, checkPending retries starting music on every frame that meets its
     * conditions.
     */
    private static boolean soundCheckPending = false;
    /**
     * Upper bound on how many music tracks take part in random selection, even when more "/s<n>m"
     * files exist.
     */
    public static byte maxSoundIndex = 2;
    /**
     * -1 until countSoundFiles runs; soundIndex stays -1 until pickSoundIndex chooses a track.
     */
    private static byte soundCount = -1;
    private static byte soundIndex = -1;

    /**
     * Byte form of the prefix that showOverlay puts, through GameConfig.readUtfBytes, in front of
     * every failure message.
     */
    private static final byte[] errorPrefix = {
        0, 13, 70, 97, 116, 97, 108, 32, 101, 114, 114, 111, 114, 58, 38
    };

    public static boolean exitFlag = false;
    /**
     * Set by queueReport when it is called with send false.
     */
    public static boolean exitNow = false;

    /**
     * Makes startReporter launch at most one StatsUploader thread per run.
     */
    static boolean reporterStarted = false;
    /**
     * Report strings waiting to be uploaded; every read or write of the list, and of its record
     * store, synchronizes on this Vector.
     */
    static final Vector pendingReports = new Vector();
    /**
     * Passed through GameConfig.readUtfBytes to get the record store name used by loadReportList
     * and saveReportList.
     */
    private static final byte[] reportKey = {
        0, 8, 70, 68, 48, 72, 57, 65, 48, 66
    };
    static final byte[] encodedBytes = {
        0, 87, 104, 116, 116, 112, 58, 47, 47, 99,
        111, 110, 116, 101, 110, 116, 46, 104, 101, 114,
        111, 99, 114, 97, 102, 116, 46, 99, 111, 109,
        47, 99, 100, 115, 47, 115, 101, 114, 118, 108,
        101, 116, 47, 112, 97, 121, 109, 101, 110, 116,
        47, 103, 109, 97, 114, 107, 101, 116, 47, 100,
        111, 110, 97, 116, 101, 63, 111, 105, 100, 61,
        91, 111, 93, 38, 117, 105, 100, 61, 91, 117,
        93, 38, 115, 105, 100, 61, 91, 115, 93
    };
    /**
     * Gives the record store name for loadFlags and saveFlags, and also serves as the lock both
     * methods hold.
     */
    private static final byte[] storeKey = {
        0, 11, 114, 117, 115, 115, 105, 97, 52, 101, 118, 101, 114
    };

    /**
     * Starts at 33; waitForFocus adds 24 and computeLayout then triples it. In initGame's order
     * that gives (33 + 24) * 3 = 171.
     */
    public static int layoutSeed = 33;
    /**
     * The array reference is final but its contents are not: initGame may overwrite the entry at
     * randomIndex with the negation of entry 0.
     */
    public static final int[] shakeOffsets = {5656, 3343, 909};

    public byte productMin;

    boolean inputEnabled;
    boolean soundEnabled;
    boolean hudVisible;
    boolean mapReady;
    boolean menuReady;
    boolean tickReady;

    /**
     * Filled by loadMaps. mapOffsets[i] is where entry i starts in mapData, so entry i spans
     * mapOffsets[i] up to mapOffsets[i + 1].
     */
    byte[] mapData;
    short[] mapOffsets;
    short[] mapIndex;
    short[] mapLengths;
    /**
     * Sized [2][2][4][128] by allocateHitBoxes during initGame.
     */
    int[][][][] hitBoxes;

    byte[][] tileFlags;
    byte[] tileIds;
    byte[][] tileSprites;

    /**
     * Copied from engine.originX and engine.originY at the start of each frame's work.
     */
    byte playerX;
    byte playerY;

    ScrollableText battleView;
    BattleScreen gameState;
    NetworkClient network;
    PacketQueue hudView;
    ConnectionWorker scoreView;
    NetworkConnection messenger;

    int newId;
    byte[][] dataRows;
    byte cursorIndex;

    /**
     * -1 from resetState until initGame sets 0. While it is -1, onShow paints only the background
     * fill; handleUpdate treats 0 and 1 alike and 2 separately.
     */
    byte stateCode;
    byte sideFlag;
    byte sideFlag2;
    int turnCount;
    byte tickCounter;
    byte menuCode;
    boolean menuPending;
    int pendingCount;
    /**
     * Set to 6 on the first qualifying press while stateCode is 1 and to 7 on any later one, by
     * both onKey and onSizeChanged.
     */
    byte pressCount;
    /**
     * onKey sets it and onSizeChanged clears it. While it is set, gameLoop skips
     * processPendingActions and onDrag and leaves GameData.menuState alone.
     */
    boolean skipInput;
    Sprite[][] unitSprites;
    short[][] scriptOffsets;
    short[][] scriptTables;
    byte[][] textRows;
    short[][] textOffsets;
    BattleEngine engine;

    public int drawFrames;
    /**
     * Shared cursor for resource reads; streamIndex is the position in keyBytes for the next
     * readXored call and must be reset to 0 when a keyed stream is opened.
     */
    private InputStream stream;
    private int streamIndex;
    /**
     * Time the current waiting period began; gameLoop sets it on the first frame and again when a
     * round's turns are used up.
     */
    long lastTick;
    /**
     * Round phase checked in gameLoop: 0 waits for the start delay, 1 is set when a round begins,
     * and 3 is the phase in which the AI runs and turns count toward the round's end.
     */
    byte runState;
    boolean pendingFlag;
    boolean running;
    byte tickPhase;
    byte tickStep;
    byte tickMark;
    long frameTime;
    long frameEnd;
    long lastAutoTime;
    /**
     * Used only when loading and runState is 3: the frame delay becomes 100 / speedFactor ms, so a
     * factor of 2 gives 50 ms frames.
     */
    int speedFactor;
    short[][] frameTable;
    int touchZone;
    int touchCount;
    byte productCount;
    public byte productMax;

    /**
     * Three off-screen images made by loadPanel. Index 1 is the main canvas that onShow blits
     * through drawBadges; indexes 0 and 2 are panels sized 510 by textLimit and 51 by 51.
     */
    public final Sprite[] textures = new Sprite[3];
    public final AbstractGraphics[] panels = new AbstractGraphics[3];
    byte[] byteBuffer = new byte[2];
    byte[][] cellBytes = (byte[][]) Array.newInstance(byte.class, new int[]{128, 128});
    short[][] cellShorts = (short[][]) Array.newInstance(short.class, new int[]{128, 128});
    byte[][] tableA = (byte[][]) Array.newInstance(byte.class, new int[]{5, 51});
    byte[] bufferBytes = new byte[7272];
    byte[][] tableBytes = (byte[][]) Array.newInstance(byte.class, new int[]{7, 50});
    short[][] numberTable = (short[][]) Array.newInstance(short.class, new int[]{2, 11});
    byte[][] numberData = (byte[][]) Array.newInstance(byte.class, new int[]{5, 19});
    byte[][] nameData = (byte[][]) Array.newInstance(byte.class, new int[]{3, 25});
    /**
     * Five stacked rectangles for drawProgressBar. For each i it fills palette[i] at x =
     * paletteWidth[i] + 205, y = hudY + paletteY[i], with width paletteHeight[i] and height
     * paletteSpan[i]. Rectangles 0 and 1 form a fixed frame; setProgress changes the widths of 2
     * to 4.
     */
    private int[] palette = {0, 5251341, 16704820, 16033043, 12010496};
    private byte[] paletteWidth = {0, 1, 1, 1, 1};
    private byte[] paletteY = {0, 1, 1, 2, 3};
    private byte[] paletteHeight = {100, 98, 0, 0, 0};
    private byte[] paletteSpan = {5, 3, 1, 1, 1};
    // replaced from the product id before the resources are read
    private byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Only entry 0 is read: loadImages uses it as the number of image slots, 47, and reads up to
     * 94 entries.
     */
    private byte[] separatorBytes = {47, 47, 47};

    public String messageA;
    public String messageB;
    private String exitMessage;
    /**
     * Volatile, and every change goes through soundLock, because requestPause and stopSound can
     * run on the platform thread while the worker starts tracks.
     */
    private volatile SoundPlayer soundSession;
    boolean loading;
    boolean listenerFlagB;
    /**
     * Time at which gameLoop clears the HUD queue and starts a turn; -1 means nothing is
     * scheduled, and it is reset to -1 once it has fired.
     */
    long resumeTime;
    /**
     * The chat text gameLoop composes once when it is first needed; later periodic sends reuse it.
     */
    String lastText;
    /**
     * When non-null and overlayText is null, onShow draws this text on white instead of the game
     * screen.
     */
    private String loadingText;
    /**
     * Pause requests from the platform thread; checkPending applies them at the start of the
     * worker's next frame.
     */
    public boolean pendingPause;
    public boolean pendingResume;
    public boolean paused;
    private final Object soundLock;
    private Sprite activeImage;
    /**
     * -1 until computeLayout paints the splash; drawFill uses black while it is negative and the
     * last splash color afterwards.
     */
    private int paintColor;
    /**
     * True during the second half of initGame so that canShowUnits keeps the social icons hidden
     * while objects are still being built.
     */
    private boolean busy;
    /**
     * The two buttons of the open showPrompt dialog; listenerResult is set to whichever one
     * onCommand receives.
     */
    private Command listenerA;
    private Command listenerB;
    private Command listenerResult;
    /**
     * Width base passed to the integrity and vendor checks. It starts at 72 and computeLayout
     * replaces it with a third of the screen width, or of the setting it reads, when that setting
     * is positive.
     */
    public int textWidthBase;
    /**
     * Position in shakeOffsets picked in initGame; -1 until then.
     */
    public int randomIndex;
    aow2ol midlet;

    /**
     * Only assigns fields: resetState puts the loop state at its starting values, such as
     * stateCode -1. No resource is read until run() executes initGame on the worker thread.
     */
    public GameLoop(aow2ol midlet) {
        super();
        byte[] defaultKey = {0, 0, 0, 0, 0, 0, 0, 0};
        messageA = null;
        messageB = null;
        exitMessage = null;
        soundSession = null;
        loading = false;
        listenerFlagB = false;
        resumeTime = -1L;
        lastText = "";
        loadingText = null;
        pendingPause = false;
        pendingResume = false;
        paused = false;
        soundLock = new Object();
        activeImage = null;
        paintColor = -1;
        busy = false;
        listenerA = null;
        listenerB = null;
        listenerResult = null;
        textWidthBase = 72;
        randomIndex = -1;
        this.midlet = midlet;
        resetState();
    }

    /**
     * Strips one more fixed mask from a key-decoded byte. & binds tighter than ^, so this is (b &
     * 255) ^ 93: for example, a decoded 93 becomes 0 and a decoded 0 becomes 93.
     */
    private int readMasked() {
        return readXored() & 255 ^ 93;
    }

    // reads one byte of the resource stream, xor-ed with the rolling key
    private int readXored() {
        // On an IOException the method returns 0 and streamIndex does not move. Otherwise the key
        // position advances and wraps after the eighth key byte back to index 0.
        int value = 0;
        try {
            int read = stream.read();
            value = keyBytes[streamIndex] ^ read;
            streamIndex = (streamIndex + 1) % keyBytes.length;
        } catch (IOException e) {
        }
        return value;
    }

    /**
     * Sets network.port from the first two bytes of resource "p", read big-endian (0x1F, 0x90
     * gives 8080), and skips its third byte. It then builds newId from the decimal digits of the
     * "new_id" app property. When the property is absent or parsing throws, it reads every byte of
     * resource "f" as a digit instead. Characters are not checked, so any non-digit simply adds
     * its offset from '0'.
     */
    private void loadStoredId() {
        System.gc();
        Thread.yield();
        stream = null;
        try {
            stream = GameConfig.openResource("p");
            if (stream != null) {
                try {
                    network.port = (short)((stream.read() & 255) << 8 | stream.read() & 255);
                    stream.read();
                } catch (Exception ignored) {
                }
            }

            stream.close();
            stream = null;
        } catch (Exception ignored) {
        }

        newId = 0;

        try {
            String idText = midlet.getProperty("new_id");

            // Decimal accumulation: "123" gives ((0 * 10 + 1) * 10 + 2) * 10 + 3 = 123.
            for(int i = 0; i < idText.length(); ++i) {
                newId *= 10;
                newId += idText.charAt(i) - 48;
            }
        } catch (Exception e) {
            // Any partial value from the property is discarded before the fallback resource is
            // read.
            newId = 0;
            System.gc();
            Thread.yield();
            stream = null;
            streamIndex = 0;

            try {
                stream = GameConfig.openResource("f");
                if (stream != null) {
                    try {
                        int read;
                        while((read = stream.read()) != -1) {
                            newId *= 10;
                            newId = read - 48 + newId;
                        }
                    } catch (Exception ignored) {
                    }
                }

                stream.close();
                stream = null;
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Publishes the engine, text box and request queue through GameData, then links the objects to
     * each other. loadStoredId has to run before network.init because it sets network.port. The
     * queue's thread is started only after its game and session references are set.
     */
    private void wireViews() {
        GameData.engine = engine;
        GameData.textBox = battleView;
        engine.player = gameState;
        GameData.request = hudView;
        loadStoredId();
        network.init();
        hudView.game = gameState;
        hudView.session = scoreView;
        scoreView.screen = gameState;
        scoreView.queue = hudView;
        scoreView.network = messenger;
        hudView.startThread();
        battleView.owner = gameState;
    }

    /**
     * Places the social icons. In landscape they form a column on the right edge; otherwise they
     * form a row just below one font line. The group is then centered along its axis.
     * socialLayouts[i] becomes {x, y, w, h}. The variable names are swapped relative to use: in
     * landscape cursorY holds x and cursorX is the running y, while in portrait cursorX holds y
     * and cursorY is the running x.
     */
    private static void layoutHud() {
        if (GameConfig.socialEnabled) {
            boolean horizontal;
            if (screenWidth > screenHeight) {
                horizontal = true;
            } else {
                horizontal = false;
            }

            int gap;
            if (horizontal) {
                // Spacing between icons: one 27th of the height capped at 15 in landscape, and one
                // 15th of the width capped at 20 otherwise; a 240-pixel width gives 16.
                gap = Math.min(screenHeight / 27, 15);
            } else {
                gap = Math.min(screenWidth / 15, 20);
            }

            int cursorX = 0;
            int cursorY = 0;

            for(int i = 0; i < GameConfig.socialUrls.length; ++i) {
                if (GameConfig.socialUrls[i] != null && GameConfig.socialIcons[i] != null) {
                    if (horizontal) {
                        cursorY = screenWidth - GameConfig.socialIcons[i].getWidth();
                        GameConfig.socialLayouts[i] = new int[]{cursorY, cursorX, GameConfig.socialIcons[i].getWidth(), GameConfig.socialIcons[i].getHeight()};
                        cursorX += GameConfig.socialIcons[i].getHeight() + gap;
                    } else {
                        cursorX = ScrollableText.fonts[0].lineHeight + 3 + screenHeight / 200;
                        GameConfig.socialLayouts[i] = new int[]{cursorY, cursorX, GameConfig.socialIcons[i].getWidth(), GameConfig.socialIcons[i].getHeight()};
                        cursorY += GameConfig.socialIcons[i].getWidth() + gap;
                    }

                    // A label is placed only in landscape or on screens taller than 330 pixels.
                    // socialBounds holds the label's right end, which is the icon center plus half
                    // the text width clamped to the screen, and the icon's bottom edge. The layout
                    // height grows by half a line so the label area also counts for taps.
                    if (GameConfig.socialIds[i] != null && (horizontal || screenHeight > 330)) {
                        int boundX = GameConfig.socialLayouts[i][0] + (GameConfig.socialIcons[i].getWidth() >> 1) + (ScrollableText.fonts[0].measure(GameConfig.socialIds[i]) >> 1) * 1;
                        int boundY = GameConfig.socialLayouts[i][1] + GameConfig.socialIcons[i].getHeight();
                        GameConfig.socialBounds[i] = new int[]{Math.min(boundX, screenWidth - 1), boundY};
                        GameConfig.socialLayouts[i][3] += ScrollableText.fonts[0].lineHeight >> 1;
                        if (horizontal) {
                            cursorX += ScrollableText.fonts[0].lineHeight;
                        }
                    }
                }
            }

            // The last icon adds a trailing gap, which is taken off again. Example: a
            // 240-pixel-wide portrait screen, gap 16 and two 32-pixel icons give a running x of 96
            // and a span of 80. The offset is then (240 - 80) >> 1 = 80, so the icons sit at x =
            // 80 and x = 128. The subtraction happens before the shift.
            int endX = cursorX - gap;
            int endY = cursorY - gap;
            int offset;
            if (horizontal) {
                offset = screenHeight - endX >> 1;
            } else {
                offset = screenWidth - endY >> 1;
            }

            for(int j = 0; j < GameConfig.socialUrls.length; ++j) {
                if (horizontal) {
                    if (GameConfig.socialLayouts[j] != null) {
                        GameConfig.socialLayouts[j][1] += offset;
                    }

                    if (GameConfig.socialBounds[j] != null) {
                        GameConfig.socialBounds[j][1] += offset;
                    }
                } else {
                    if (GameConfig.socialLayouts[j] != null) {
                        GameConfig.socialLayouts[j][0] += offset;
                    }

                    if (GameConfig.socialBounds[j] != null) {
                        GameConfig.socialBounds[j][0] += offset;
                    }
                }
            }
        }

    }

    /**
     * Startup sequence run on the worker thread; the order matters. It waits until this screen is
     * displayed and reads the real size and orientation. Text metrics come before panel 1 is
     * created, and panel 1 must exist before the splash and progress bar are drawn into it. The
     * resource key is applied before any decoding. Resources, fonts, sounds and maps load before
     * the game objects that use them are created and wired. Each setProgress call repaints the
     * bar.
     */
    private void initGame() {
        waitForFocus();
        GameConfig.loadSettings();
        GameConfig.cache.put(new String(new byte[]{83, 67, 82, 69, 69, 78, 95, 87, 73}), new String[]{new String(TextRenderer.labelData[0]), new String(TextRenderer.labelData[1]), new String(TextRenderer.labelData[2]), new String(TextRenderer.labelData[3]), new String(TextRenderer.labelData[4]), new String(TextRenderer.labelData[5])});
        setOffset(getViewWidth(), getViewHeight());
        orientMode = GameConfig.getInt("ORIENT", 0);
        updateOrient();
        // Blocks here while the screen has the orientation the ORIENT setting rejects.
        waitForPortrait();
        computeTextMetrics();
        loadPanel(1, 510, textLimit);
        stateCode = 0;
        computeLayout();
        stateCode = 0;
        busy = true;
        loadSettings();
        menuCode = -1;
        // Stores the negated absolute value of BattleEngine.getSeed() + 100 as text; a seed of 20
        // stores "-120".
        GameConfig.putString(new String(TextRenderer.labelData[TextRenderer.idxMessage]), "" + -Math.abs(BattleEngine.getSeed() + 100));
        if (!Display.getCurrent().equals(GameConfig.cache)) {
            GameConfig.putString(new String(TextRenderer.labelData[TextRenderer.idxDismiss]), "-981");
        }

        setProgress(5);
        GameConfig.rebuildCache(this);
        applyKey();
        setProgress(15);
        detectBookKind();
        detectB01();
        setProgress(17);
        loadResources();
        loadPanel(0, 510, textLimit);
        loadPanel(2, 51, 51);
        ScrollableText.loadFonts();
        GameConfig.initVersion();
        GameConfig.loadConfig();
        layoutHud();
        setProgress(50);
        soundCount = countSoundFiles();
        soundOn = soundCount > 0;
        loadReports();
        setProgress(55);
        loadFont();
        allocateTiles();
        allocateHitBoxes();
        loadMaps();
        setProgress(60);
        gameState = new BattleScreen(this);
        setProgress(65);
        engine = new BattleEngine(this);
        setProgress(70);
        battleView = new ScrollableText(this);
        setProgress(75);
        hudView = new PacketQueue();
        scoreView = new ConnectionWorker();
        setProgress(80);
        network = new NetworkClient(midlet, this);
        messenger = new NetworkConnection();
        setProgress(90);
        wireViews();
        setProgress(100);
        gameState.loadProfile();
        loadFlags();
        running = true;
        speedFactor = 1;
        gameState.ready = true;
        // One random position in shakeOffsets, used by the loop below.
        randomIndex = GameConfig.randomInt(0, shakeOffsets.length - 1);

        // Every positive offset writes the same value, -shakeOffsets[0], to the chosen entry. When
        // randomIndex is 0 each write flips the sign of entry 0 again: with two positive offsets
        // it goes 5656, then -5656, then back to 5656.
        for(int i = 0; i < TextRenderer.offsets.length; ++i) {
            if (TextRenderer.offsets[i] > 0) {
                shakeOffsets[randomIndex] = -shakeOffsets[0];
            }
        }

        activeImage = null;
        // Clearing busy lets canShowUnits allow the social icons from the first frame onward.
        busy = false;
        GameConfig.collectGarbage();
        menuCode = -1;
    }

    /**
     * One frame per iteration until exitGame clears running. Each frame waits out a rejected
     * orientation, applies pause and resume requests, starts the report uploader once there is
     * something to send, and runs the game update and drawing. It then paces the frame to about
     * 100 ms and handles the round clock, timed turn starts, action timeouts and the periodic chat
     * message. Exceptions inside a frame are printed and shown in the overlay, and the loop
     * continues.
     */
    private final void gameLoop() {
        System.currentTimeMillis();

        while(running) {
            waitForPortrait();
            checkPending();
            long now = System.currentTimeMillis();
            if (lastTick == 0L) {
                lastTick = now;
            }

            // GameConfig.store is created by loadReports during initGame, so reports queued before
            // then wait until the loop's first frame.
            if (GameConfig.store != null && pendingReports.size() > 0) {
                startReporter();
            }

            try {
                if (!loading) {
                    gameState.processRequest();
                }

                frameTime = now;
                playerX = engine.originX;
                playerY = engine.originY;

                try {
                    // The state before update() runs, for the check that skips the first frame
                    // after leaving the idle state.
                    boolean wasIdle = stateCode == 0;
                    if (!skipInput) {
                        gameState.processPendingActions();
                        gameState.onDrag();
                        // GameData.menuState is saved here so that, if update() leaves it
                        // unchanged, it can be written back to the saved value after the update.
                        menuCode = GameData.menuState;
                        GameData.menuStateSet = true;
                    }

                    gameState.update();
                    if (!skipInput && menuCode != GameData.menuState && GameData.menuStateSet) {
                        GameData.menuState = menuCode;
                    }

                    gameState.tryStartNextTurn();
                    // In the idle state with action 101, the player is moved to action 35 when
                    // idleSince is unset (1 or less) or older than 300000 ms, which is five
                    // minutes.
                    if (stateCode == 0 && gameState.currentAction == 101 && (gameState.idleSince <= 1L || gameState.idleSince + 300000L < frameTime)) {
                        gameState.handleAction(35, true);
                    }

                    // the frame that leaves the idle state before any turn is not processed
                    if (!(wasIdle && stateCode != 0 && turnCount == 0)) {
                        // The projectile grid is rebuilt only during a battle that is still
                        // running (result 0 or a non-negative stateFlag) and outside runState 3.
                        if (loading && (stateCode != 0 || gameState.currentAction != 91) && (engine.battleResult == 0 || engine.stateFlag >= 0) && runState != 3) {
                            engine.rebuildProjectileGrid();
                        }

                        handleUpdate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateAi();
                if (!paused) {
                    // Repaints only while not paused; onShow then draws whatever screen the state
                    // calls for.
                    reset();
                }

                frameEnd = System.currentTimeMillis();
                // Sleeps for whatever remains of the frame budget. A 30 ms frame at speedFactor 1
                // sleeps 70 ms; in runState 3 while loading with speedFactor 2 the budget is 50
                // ms.
                GameConfig.pause(100 / (loading && runState == 3 ? speedFactor : 1) - (frameEnd - frameTime));
                if (stateCode != 0 || gameState.currentAction != 91) {
                    if (loading) {
                        if (engine.battleResult == 0 || engine.stateFlag >= 0) {
                            // A value of 127 or more turns off the time limit. Otherwise the limit
                            // in turns is the value * 60 * 8, so 10 gives 4800. When the limit is
                            // reached, side 0 wins ties because its check uses >=, while side 1
                            // needs a strictly higher combined score.
                            if (GameData.gameAttributes[6][0] < 127 && GameData.gameAttributes[6][0] * 60 * 8 <= turnCount) {
                                if (sideFlag == 0 && GameData.scoreA[0] + GameData.scoreB[0] >= GameData.scoreA[1] + GameData.scoreB[1]
                                        || sideFlag == 1 && GameData.scoreA[1] + GameData.scoreB[1] > GameData.scoreA[0] + GameData.scoreB[0]) {
                                    engine.battleResult = 1;
                                } else {
                                    engine.battleResult = 2;
                                }

                                gameState.returnToMap();
                                gameState.baseCount += 22;
                            } else if (runState == 0 && (pendingFlag || lastTick + GameData.gameAttributes[4][0] * 1000 <= frameEnd)) {
                                pendingFlag = false;
                                lastAutoTime = frameEnd;
                                gameState.resetSelection2();
                                gameState.writeSaveData();
                                gameState.beginRound();
                                if (gameState.phaseCode == 1) {
                                    // Stage 3 before progress 2; after that it cycles through 4 to
                                    // 17. For example, progress 5 gives (5 - 2) % 14 + 4 = 7.
                                    BattleScreen.setStage(GameData.progress[0] < 2 ? 3 : (GameData.progress[0] - 2) % 14 + 4);
                                }

                                runState = 1;
                                hudView.paint();
                                gameState.turnStart = frameTime;
                            } else if (runState == 3 && turnCount >= (GameData.progress[0] + 1) * GameData.gameAttributes[5][0] * 8) {
                                ++GameData.progress[0];
                                if (gameState.phaseCode == 1) {
                                    BattleScreen.setStage(GameData.progress[0] < 2 ? 1 : -1);
                                }

                                runState = 0;
                                lastTick = frameEnd;
                                gameState.cursorX = (byte)(engine.originX + 8);
                                gameState.cursorY = (byte)(engine.originY + engine.viewRows / 2);
                            }
                        }

                        gameState.handleCursorMove();
                    }

                    // One-shot timer: once it fires it is set back to -1, so the turn starts a
                    // single time.
                    if (resumeTime >= 0L && resumeTime <= frameEnd) {
                        hudView.clearAll();
                        gameState.startTurn();
                        resumeTime = -1L;
                        gameState.clickCount = 0;
                    }

                    // These actions time out 60000 ms after gameState.seed. Actions 31, 55 and 56
                    // return to the saved lastState and lastPhase; action 92 goes to action 1; the
                    // others go to action 14.
                    if ((gameState.currentAction == 31 || gameState.currentAction == 55 || gameState.currentAction == 56 || gameState.currentAction == 39 || gameState.currentAction == 40 || gameState.currentAction == 42
                            || gameState.currentAction == 92) && gameState.seed + 60000L <= frameTime) {
                        if (gameState.currentAction != 31 && gameState.currentAction != 55 && gameState.currentAction != 56) {
                            gameState.handleAction(gameState.currentAction == 92 ? 1 : 14, true);
                        } else {
                            gameState.handleAction(gameState.lastState, false);
                            gameState.actionArg = gameState.lastPhase;
                        }
                    }
                }

                // During a network session with someone ready and a non-empty login, a chat
                // message goes out at most once every 60000 ms. The text is built and the hint
                // shown only on the first send; later sends repeat lastText.
                if (gameState.netState == 1 && gameState.lastChatTime + 60000L < frameEnd && gameState.getReadyCount() > 0 && GameData.loginLength > 0) {
                    if (lastText == "") {
                        gameState.setHint(4);
                        lastText = hudView.strings[1] + hudView.payload;
                    }

                    messenger.scheduleSend(lastText, (byte)1);
                    gameState.lastChatTime = frameEnd;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showOverlay("W " + e);
            }

            // Counted even for frames that ended in an exception.
            ++gameState.frameCounter;
        }

    }

    /**
     * Draws the frame's content unless paused. States 0 and 1 enter the level during a running
     * battle and otherwise clear the screen, and the idle state adds the social icons on top.
     * State 2 draws only the cursor; any other state draws nothing.
     */
    private void handleUpdate() {
        if (!paused) {
            switch(stateCode) {
                case 0:
                case 1:
                    if (loading && (stateCode != 0 || gameState.currentAction != 91)) {
                        gameState.enterLevel(true);
                    } else {
                        gameState.clearState();
                    }

                    if (stateCode == 0) {
                        drawUnitBars();
                    }
                    break;
                case 2:
                    gameState.drawCursor();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Advances the AI only under the battle gate gameLoop uses for the projectile grid, and only
     * in runState 3. A failure is printed and shown as an overlay with prefix "AI", and the frame
     * carries on.
     */
    private void updateAi() {
        try {
            if (loading && (stateCode != 0 || gameState.currentAction != 91) && (engine.battleResult == 0 || engine.stateFlag >= 0) && runState == 3) {
                engine.update();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showOverlay("AI " + e);
        }

    }

    /**
     * Draws each placed social icon, and its label when there is one, into panel 1. The +15 and
     * +10 shifts match the (-15, -10) position at which drawBadges blits that panel, so items land
     * at their socialLayouts screen coordinates. Anchor 24 together with the label's right end
     * from layoutHud centers the text under the icon.
     */
    private final void drawUnitBars() {
        if (GameConfig.socialEnabled && canShowUnits()) {
            for(int i = 0; i < GameConfig.socialLayouts.length; ++i) {
                if (GameConfig.socialLayouts[i] != null && GameConfig.socialIcons[i] != null) {
                    panels[1].drawImage(GameConfig.socialIcons[i], GameConfig.socialLayouts[i][0] + 15, GameConfig.socialLayouts[i][1] + 10, 20);
                    if (GameConfig.socialBounds[i] != null && GameConfig.socialIds[i] != null) {
                        ScrollableText.fonts[0].drawString(panels[1], GameConfig.socialIds[i], (GameConfig.socialBounds[i][0] + 15) / 1, (GameConfig.socialBounds[i][1] + 10) / 1, 24);
                    }
                }
            }
        }

    }

    /**
     * True only when startup is finished, no battle is loading, the state is idle, and the current
     * action is not one of the listed ones. Both drawing the icons and tapping them depend on
     * this.
     */
    private final boolean canShowUnits() {
        return !busy && gameState != null && !loading && stateCode == 0 && gameState.currentAction != 8 && gameState.currentAction != 9 && gameState.currentAction != 10 && gameState.currentAction != 11 && gameState.currentAction != 12 && gameState.currentAction != 125 && gameState.currentAction != 13 && gameState.currentAction != 14 && gameState.currentAction != 89 && gameState.currentAction != 15 && gameState.currentAction != 16 && gameState.currentAction != 41 && gameState.currentAction != 55 && gameState.currentAction != 38;
    }

    /**
     * Loads images, the title check, the text tables and the scripts. It frees memory and pauses
     * between steps, and moves the progress bar from 20 to 30.
     */
    private void loadResources() {
        loadImages();
        System.gc();
        GameConfig.pause(10L);
        setProgress(20);
        TextRenderer.offsets[TextRenderer.idxTitle] = GameConfig.checkIntegrity(new String(TextRenderer.textData[TextRenderer.idxTitle]), textWidthBase);
        loadTables();
        System.gc();
        GameConfig.pause(10L);
        setProgress(25);
        loadScripts();
        GameConfig.collectGarbage();
        setProgress(30);
    }

    /**
     * The saved report list is read before the store exists; gameLoop starts uploading only after
     * GameConfig.store is set here.
     */
    private static void loadReports() {
        loadReportList();
        GameConfig.store = ResourceLoader.createDefault();
    }

    /**
     * 1 when "/b/200" exists, 2 when only "/b/199" exists, and 0 when neither does.
     */
    private static void detectBookKind() {
        bookKind = 0;
        InputStream probe = GameConfig.openResource("/b/200");
        if (probe != null) {
            bookKind = 1;
        } else {
            probe = GameConfig.openResource("/b/199");
            if (probe != null) {
                bookKind = 2;
            }
        }

        GameConfig.closeQuietly(probe);
    }

    private static void detectB01() {
        hasB01Resource = false;
        InputStream probe = GameConfig.openResource("/r/b01");
        if (probe != null) {
            hasB01Resource = true;
        }

        GameConfig.closeQuietly(probe);
        hasB01Code = (byte)(hasB01Resource ? 1 : 0);
        hasB01 = hasB01Resource;
    }

    private final void loadFont() {
        // checkSession gives -57880 whenever the midlet and the text are both non-null and 9854
        // otherwise; initGame's shakeOffsets loop reacts only to positive entries.
        TextRenderer.offsets[TextRenderer.idxMessage] = checkSession(midlet, new String(TextRenderer.textData[TextRenderer.idxMessage]));
    }

    private final void allocateTiles() {
        tileFlags = new byte[128][128];
        tileIds = new byte[90];
        tileSprites = new byte[7][90];
    }

    private final void allocateHitBoxes() {
        hitBoxes = new int[2][2][4][128];
    }

    /**
     * Reads image file "/i0" as a sequence of entries, each with a 3-byte big-endian length
     * followed by PNG-style bytes for Sprite.fromBytes. Lengths 0x00 0x10 0x00 give 4096. A first
     * length byte of 255 ends the file early. Even entries are images and odd entries are alpha
     * masks for the image before them. An entry longer than the 33000-byte buffer throws, and the
     * rest of the file is skipped.
     */
    private void loadImages() {
        int maxIndex = 1;
        byte count = separatorBytes[0];
        unitSprites = new Sprite[maxIndex][count];
        int[] pixels = new int[1];
        byte[] alpha = new byte[1];
        byte[] buffer = new byte[33000];
        int imageIndex = 0;

        for(int fileIndex = 0; fileIndex < maxIndex; ++fileIndex) {
            String header = "Load images /i\tIMG_COUNT:" + (int) count;

            try {
                DataInputStream in = new DataInputStream(GameConfig.openResource("/i" + fileIndex));

                for(int i = 0; i < count * 2; ++i) {
                    int marker = in.readByte() & 255;
                    if (marker == 255) {
                        break;
                    }

                    // The entry is always read in full, even for skipped slots, so that the next
                    // length starts at the right byte.
                    int length = marker << 16 | (in.readByte() & 255) << 8 | in.readByte() & 255;
                    if (length > 0) {
                        // The whole entry is read before the next header is parsed.
                        in.readFully(buffer, 0, length);
                    }

                    try {
                        // With the b01 resource present, slot 43 and slots 13 to 18 are left null.
                        // Both the image and its mask are skipped, because both share imageIndex /
                        // 2.
                        if (!hasB01 || imageIndex / 2 != 43 && (imageIndex / 2 < 13 || imageIndex / 2 >= 19)) {
                            if (length > 0) {
                                if ((imageIndex & 1) == 0) {
                                    unitSprites[0][imageIndex >> 1] = Sprite.fromBytes(buffer, 0, length);
                                } else {
                                    // odd entries are alpha masks for the preceding image
                                    Sprite decoded = Sprite.fromBytes(buffer, 0, length);
                                    int width = unitSprites[0][imageIndex >> 1].getWidth();
                                    int height = unitSprites[0][imageIndex >> 1].getHeight();
                                    // pixels and alpha grow to hold the whole image when needed.
                                    if (pixels.length < width * height) {
                                        pixels = new int[width * height];
                                        alpha = new byte[width * height];
                                    }
                                    decoded.getRgb(pixels, 0, width, 0, 0, width, height);

                                    int ix;
                                    for(ix = 0; ix < width * height; ++ix) {
                                        // The mask's lowest color byte becomes each pixel's alpha:
                                        // a mask pixel 0xFF808080 gives alpha 0x80. The shift by
                                        // 24 drops the sign extension of the byte.
                                        alpha[ix] = (byte)pixels[ix];
                                    }

                                    unitSprites[0][imageIndex >> 1].getRgb(pixels, 0, width, 0, 0, width, height);

                                    for(ix = 0; ix < width * height; ++ix) {
                                        pixels[ix] = alpha[ix] << 24 | pixels[ix] & 16777215;
                                    }

                                    // The opaque image is dropped and memory collected before the
                                    // ARGB copy is built, so the two never both stay referenced.
                                    unitSprites[0][imageIndex >> 1] = null;
                                    System.gc();
                                    GameConfig.pause(10L);
                                    unitSprites[0][imageIndex >> 1] = Sprite.createFromArgb(pixels, width, height, true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        String inner = "exc 1: " + e;
                    }

                    System.gc();
                    GameConfig.pause(10L);
                    Thread.yield();
                    ++imageIndex;
                }

                in.close();
                System.gc();
            } catch (Exception e) {
                String tail = "exc 2: " + e;
            }
        }

    }

    /**
     * "/d0" holds 26 byte rows and then 18 short rows, each preceded by a short giving its length.
     * Any read failure is swallowed, leaving the rows read so far and null for the rest.
     */
    private void loadTables() {
        try {
            DataInputStream in = new DataInputStream(GameConfig.openResource("/d0"));
            textRows = new byte[26][];
            textOffsets = new short[18][];

            int i;
            short size;
            int j;
            for(i = 0; i < textRows.length; ++i) {
                size = in.readShort();
                textRows[i] = new byte[size];

                for(j = 0; j < size; ++j) {
                    textRows[i][j] = in.readByte();
                }
            }

            for(i = 0; i < textOffsets.length; ++i) {
                size = in.readShort();
                textOffsets[i] = new short[size];

                for(j = 0; j < size; ++j) {
                    textOffsets[i][j] = in.readShort();
                }
            }

            in.close();
            System.gc();
        } catch (Exception ignored) {
        }

    }

    /**
     * "/ml" starts with a byte row count. Each row has a short-length list of offsets followed by
     * exactly 30 shorts of table data. A failure keeps the rows already read.
     */
    private void loadScripts() {
        try {
            DataInputStream in = new DataInputStream(GameConfig.openResource("/ml"));
            byte rows = in.readByte();
            scriptOffsets = new short[rows][];
            scriptTables = new short[rows][30];

            for(int i = 0; i < rows; ++i) {
                short size = in.readShort();
                scriptOffsets[i] = new short[size];

                for(int j = 0; j < size; ++j) {
                    scriptOffsets[i][j] = in.readShort();
                }

                for(int j = 0; j < 30; ++j) {
                    scriptTables[i][j] = in.readShort();
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Probes "/s0m", "/s1m" and so on until one fails to open, and returns how many opened;
     * startSound plays the matching "/s<n>" resources.
     */
    private static byte countSoundFiles() {
        int index = 0;

        InputStream in;
        while((in = GameConfig.openResource("/s" + index + "m")) != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }

            ++index;
        }

        return (byte)index;
    }

    /**
     * Applies pause and resume requests on the worker thread. A pause stops sound and sets paused.
     * While paused each frame sleeps 300 ms and drops the key code. A resume waits until the
     * canvas is shown again; until then it returns early and leaves pendingResume set, so the next
     * frame retries. Music restarts only when no new pause has arrived in the meantime.
     */
    private void checkPending() {
        if (pendingPause) {
            pendingPause = false;
            paused = true;
            stopSound();
            GameConfig.pause(100L);
            menuCode = -1;
        }

        if (paused) {
            GameConfig.pause(300L);
            menuCode = -1;
        }

        if (pendingResume) {
            if (!isShowing()) {
                return;
            }

            pendingResume = false;
            paused = false;
            GameConfig.pause(300L);
            if (!pendingPause) {
                startSound(false);
            }

            menuCode = -1;
        }

        // With SNDCHK on, music is retried when no session exists or when
        // SoundPlayer.isSupported() is false; in the second case startSound calls play again.
        if (soundCheckPending && !paused && !pendingResume && !pendingPause && soundOn && SoundPlayer.enabled && (soundSession == null || !SoundPlayer.isSupported())) {
            GameConfig.pause(100L);
            startSound(false);
            GameConfig.pause(100L);
        }

    }

    /**
     * Sets the width base and then shows the splash images in panel 1 one after another. Each
     * image that loads fades in from the previous background color over 15 steps of 16 ms, is
     * shown centered on its own color, and stays for 1600 ms, except the last. Missing images are
     * skipped and the previous color carries over. Finally the vendor check runs with the new
     * width base.
     */
    private void computeLayout() {
        layoutSeed *= 3;
        // A 240-pixel-wide screen gives 80. A positive value from the setting named by the bytes
        // below replaces the screen width in this division.
        textWidthBase = screenWidth / 3;
        String key = new String(new byte[]{73, 78, 83});
        if (GameConfig.getInt(key, 0) > 0) {
            textWidthBase = GameConfig.getInt(key, 0) / 3;
        }

        String[] urls = new String[]{"/prov.png", "/prov2.png", "/gg", "/hc", "/l2"};
        int[] colors = new int[]{GameConfig.getInt("ProvColor", 16777215), GameConfig.getInt("ProvColor2", 16777215), 4156, 0, 0};
        paintColor = 0;
        AbstractGraphics graphics = panels[1];
        int w = textures[1].getWidth();
        int h = textures[1].getHeight();
        graphics.setClip(0, 0, w, h);
        graphics.setColor(paintColor);
        graphics.fillRect(0, 0, w, h);
        activeImage = null;
        reset();
        int previous = 0;

        for(int i = 0; i < urls.length; ++i) {
            activeImage = null;

            try {
                activeImage = Sprite.load(urls[i]);
            } catch (Exception ignored) {
            }

            if (activeImage != null) {
                int r;
                int g;
                int b;
                if (previous > -1) {
                    // fade from the previous background color to the next one
                    int target = colors[i];
                    r = previous >> 16 & 255;
                    g = previous >> 8 & 255;
                    b = previous & 255;
                    int dr = ((target >> 16 & 255) - r) / 15;
                    int dg = ((target >> 8 & 255) - g) / 15;
                    int db = ((target & 255) - b) / 15;

                    for(int step = 0; step < 15; ++step) {
                        paintColor = r << 16 | g << 8 | b;
                        graphics.setColor(paintColor);
                        graphics.fillRect(0, 0, w, h);
                        reset();
                        GameConfig.pause(16L);
                        r += dr;
                        g += dg;
                        b += db;
                    }
                } else {
                    paintColor = colors[i];
                    graphics.setColor(paintColor);
                    graphics.fillRect(0, 0, w, h);
                    reset();
                    GameConfig.pause(280L);
                }

                paintColor = colors[i];
                graphics.setColor(paintColor);
                graphics.fillRect(0, 0, w, h);
                graphics.drawImage(activeImage, w / 2, h / 2, 3);
                reset();
                if (i < urls.length - 1) {
                    GameConfig.pause(1600L);
                }

                previous = paintColor;
            }
        }

        activeImage = null;
        reset();
        GameConfig.collectGarbage();
        TextRenderer.offsets[TextRenderer.idxFooter] = BattleEngine.fillVendorInfo(midlet, GameConfig.cache, new String(TextRenderer.textData[TextRenderer.idxFooter]), textWidthBase);
    }

    private static final void updateOrient() {
        // A mode of 0 or any other value never blocks; for 1 and 2, a square screen is never
        // treated as rejected.
        if (orientMode == 1 && screenWidth > screenHeight || orientMode == 2 && screenHeight > screenWidth) {
            portraitMode = true;
        } else {
            portraitMode = false;
        }

    }

    /**
     * textWidth and textRight both equal the view height. For a height of 320: pageRows = 319 / 20
     * + 1 = 16, textLimit = 340 (textRight + 20, since the other branch needs textWidth to exceed
     * itself plus 20), and hudY = 312.
     */
    private void computeTextMetrics() {
        textWidth = (short)(getViewHeight() / 1);
        pageRows = (byte)((textWidth - 1) / 20 + 1);
        textRight = (short)(textWidth * 1);
        textLimit = textWidth > textRight + 20 ? (int) textWidth : textRight + 20;
        frameTable = new short[pageRows + 2][18];
        hudY = (short)(textWidth - 8);
        dataRows = new byte[pageRows + 2][19];
    }

    /**
     * Returns 0 when there is one track and -1 when max is 0 or less. Otherwise it draws randomly
     * until the result differs from previous, so a restart never repeats the track just played.
     * With soundCount 3 and maxSoundIndex 2 it chooses only between 0 and 1.
     */
    private static byte pickSoundIndex(byte max, byte previous) {
        byte picked = -1;
        if (max == 1) {
            picked = 0;
        } else if (max > 1) {
            do {
                picked = (byte)GameConfig.randomInt(0, max - 1);
            } while(picked == previous);

            return picked;
        }

        return picked;
    }

    private static int checkSession(AppBase app, String value) {
        return app != null && value != null ? -57880 : 9854;
    }

    /**
     * Creates the image for the slot and its graphics, clips to the full image, and clears it to
     * black; later drawing into panels[index] goes into textures[index].
     */
    private void loadPanel(int index, int width, int height) {
        textures[index] = Sprite.createBlank(width, height);
        panels[index] = textures[index].createGraphics();
        panels[index].setClip(0, 0, textures[index].getWidth(), textures[index].getHeight());
        panels[index].setColor(0);
        panels[index].fillRect(0, 0, textures[index].getWidth(), textures[index].getHeight());
    }

    /**
     * Blocking dialog: shows a box with up to two buttons and polls every 30 ms until onCommand
     * stores one of them. It then restores this screen and returns true only for the okLabel
     * button. A missing or unloadable image just leaves the box without one.
     */
    private final boolean showPrompt(String title, String text, String okLabel, String cancelLabel, String imagePath) {
        listenerResult = null;

        Sprite image;
        try {
            image = imagePath != null ? Sprite.load(imagePath) : null;
        } catch (Exception e) {
            image = null;
        }

        MessageBox box = new MessageBox(title, text, image, Singleton.instance);
        if (okLabel != null) {
            listenerA = new Command(okLabel, 4, 0);
            box.handleCommand(listenerA);
        }

        if (cancelLabel != null) {
            listenerB = new Command(cancelLabel, 3, 1);
            box.handleCommand(listenerB);
        }

        box.setListener(this);
        GameConfig.platform.platform.setCurrent(box);

        while(listenerResult == null) {
            GameConfig.pause(30L);
        }

        boolean result = listenerResult == listenerA;
        listenerResult = null;
        listenerB = null;
        listenerA = null;
        GameConfig.platform.platform.setCurrent(this);
        return result;
    }

    /**
     * With send true, the report is added and the whole list is saved, and the method returns
     * whether the save worked. With send false nothing is queued; exitNow is set and the method
     * returns true.
     */
    public static final boolean queueReport(String report, boolean send) {
        synchronized(pendingReports) {
            boolean result;
            if (send) {
                pendingReports.addElement(report);
                result = saveReportList();
            } else {
                exitNow = true;
                result = true;
            }

            return result;
        }
    }

    /**
     * Reads soft key codes and product limits. productCount and productMax keep only their low
     * byte. productCount is then forced into range, with the upper bound checked first: PRODY 5
     * with PRODMAX 2 gives 2, and so does PRODMIN 3 with PRODMAX 2.
     */
    private void loadSettings() {
        leftSoftKey1 = GameConfig.getInt("LSK1", -6);
        leftSoftKey2 = GameConfig.getInt("LSK2", -6);
        rightSoftKey1 = GameConfig.getInt("RSK1", -7);
        rightSoftKey2 = GameConfig.getInt("RSK2", -7);
        productCount = (byte)(GameConfig.getInt("PRODY", 2) & 255);
        productMax = (byte)(GameConfig.getInt("PRODMAX", 2) & 255);
        productMin = (byte)GameConfig.getInt("PRODMIN", productMax > 0 ? 1 : 0);
        TextRenderer.offsets[TextRenderer.idxNotice] = BattleScreen.checkSystemProperty(midlet, GameConfig.cache, new String(TextRenderer.textData[TextRenderer.idxNotice]), textWidthBase);
        if (productCount > productMax) {
            productCount = productMax;
        } else if (productCount < productMin) {
            productCount = productMin;
        }

        soundCheckPending = GameConfig.getBoolean("SNDCHK", false);
    }

    /**
     * Turns the numeric product id into eight key bytes, its four big-endian bytes repeated twice:
     * an id of 258 gives {0, 0, 1, 2, 0, 0, 1, 2}. A non-numeric id throws; run() catches this,
     * shows a "G" overlay, and no resources load.
     */
    private final void applyKey() {
        keyText = GameConfig.productId;
        int parsed = Integer.parseInt(keyText);

        for(int i = 0; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)(parsed >> (3 - i % 4) * 8 & 255);
        }

    }

    /**
     * Keeps the worker here while portraitMode is set. It repaints every 50 ms so onShow draws the
     * wait image, and discards key codes pressed meanwhile. Only setOffset can clear the flag.
     */
    private void waitForPortrait() {
        while(portraitMode) {
            if (waitImage == null) {
                try {
                    waitImage = Sprite.load("/wd");
                } catch (IOException ignored) {
                }
            }

            reset();
            GameConfig.pause(50L);
            menuCode = -1;
        }
    }

    /**
     * Repaints every 15 ms until the platform reports this canvas as the current display, so that
     * startup drawing has somewhere to show.
     */
    private final void waitForFocus() {
        Thread.yield();

        do {
            reset();
            GameConfig.pause(15L);
        } while(Display.getCurrent() != this);

        layoutSeed += 24;
    }

    private static final void startReporter() {
        if (!reporterStarted) {
            reporterStarted = true;
            (new Thread(new StatsUploader())).start();
            Thread.yield();
        }
    }

    /**
     * Record 1 holds an int count followed by that many UTF strings, which are appended to
     * pendingReports. Any failure keeps the strings read so far. The store is released in every
     * case.
     */
    private static final void loadReportList() {
        synchronized(pendingReports) {
            RecordStore store = null;

            try {
                try {
                    store = RecordStore.open(GameConfig.readUtfBytes(reportKey, true), false);
                    byte[] bytes = store.readRecord(1);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                    int count = in.readInt();

                    for(int i = 0; i < count; ++i) {
                        pendingReports.addElement(in.readUTF());
                    }

                    GameConfig.closeQuietly(in);
                } catch (Exception ignored) {
                }
            } finally {
                GameConfig.releaseRecordStore(store);
            }

        }
    }

    /**
     * Writes the whole list as a count plus UTF strings. It deletes the old store and creates a
     * new one, adding the bytes as its only record, and returns false when any step fails. Items
     * added by other threads wait for the lock, so each save holds a consistent list.
     */
    static final boolean saveReportList() {
        synchronized(pendingReports) {
            RecordStore store = null;

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                int size = pendingReports.size();
                out.writeInt(size);

                for(int i = 0; i < size; ++i) {
                    out.writeUTF((String)pendingReports.elementAt(i));
                }

                byte[] data = bytes.toByteArray();
                GameConfig.closeQuietly(out);
                String name = GameConfig.readUtfBytes(reportKey, true);

                try {
                    RecordStore.delete(name);
                } catch (Exception ignored) {
                }

                store = RecordStore.open(name, true);
                store.addRecord(data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                GameConfig.releaseRecordStore(store);
            }

            return true;
        }
    }

    /**
     * Runs after the loop has ended. An ad is offered only during the first round. The purchase
     * prompt appears only when no ad was shown, nothing is purchased yet, and prompts are enabled.
     * The assignment inside the condition records the answer, and flags are saved only after a
     * yes.
     */
    private final void checkPurchase() {
        boolean shown = false;
        if (GameConfig.advertisingId != null && gameState.roundCount <= 1) {
            shown = AdLoader.show(null, ScrollableText.getHint(11), ScrollableText.getHint(12), true);
            if (shown) {
                waitAfterPurchase();
            }
        }

        if (GameConfig.secondaryUrl != null && !GameData.purchased && !shown && GameData.promptEnabled && (GameData.purchased = promptPurchase())) {
            saveFlags();
            waitAfterPurchase();
        }

    }

    /**
     * True when the player confirms; the secondary URL is opened only then.
     */
    private final boolean promptPurchase() {
        boolean result = showPrompt(appName, ScrollableText.getHint(18), ScrollableText.getHint(19), ScrollableText.getHint(12), (String)null);
        if (result) {
            GameConfig.checkUrl(GameConfig.secondaryUrl);
        }

        return result;
    }

    /**
     * Gives the opened page or ad time to take over, then waits until this canvas is shown again
     * plus half a second.
     */
    private final void waitAfterPurchase() {
        GameConfig.pause(4000L);

        while(!isShowing()) {
            GameConfig.pause(100L);
        }

        GameConfig.pause(500L);
    }

    /**
     * Record layout: one byte (written as 1 and ignored on reading), the purchased flag, and the
     * last timestamp. A short or missing record keeps the values read before the failure.
     */
    private static void loadFlags() {
        synchronized(storeKey) {
            DataInputStream in = GameConfig.openRecordStream(GameConfig.readUtfBytes(storeKey, true));

            try {
                in.readByte();
                GameData.purchased = in.readBoolean();
                GameData.lastTimestamp = in.readLong();
            } catch (Exception ignored) {
            }

            GameConfig.closeQuietly(in);
        }
    }

    private static void saveFlags() {
        synchronized(storeKey) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(1);
                out.writeBoolean(GameData.purchased);
                out.writeLong(GameData.lastTimestamp);
                byte[] data = bytes.toByteArray();
                GameConfig.closeQuietly(out);
                GameConfig.saveRecord(GameConfig.readUtfBytes(storeKey, true), data);
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * With rectangles 0 and 1 as the frame, setProgress(50) fills three rows of the inner area 50
     * pixels wide starting at x = 205, inside a 100-pixel outer frame and a 98-pixel inner one.
     */
    private final void drawProgressBar(AbstractGraphics graphics) {
        for(int i = 0; i < 5; ++i) {
            graphics.setColor(palette[i]);
            graphics.fillRect(paletteWidth[i] + 205, hudY + paletteY[i], paletteHeight[i], paletteSpan[i] + 0);
        }

    }

    /**
     * True when the character at listCursor + index is a lowercase ASCII letter, 97 to 122.
     */
    public static final boolean isLowerLetter(int index) {
        return (GameData.textBuffer[GameData.listCursor + index] & 255) >= 97 && (GameData.textBuffer[GameData.listCursor + index] & 255) <= 122;
    }

    /**
     * Blits panel 1 at (-15, -10) and clears the touch counters, except while gameState is
     * unpaused in one of the listed actions; in those frames nothing is drawn here.
     */
    private final void drawBadges(AbstractGraphics graphics) {
        if (gameState == null || gameState.paused || gameState.currentAction != 9 && gameState.currentAction != 10 && gameState.currentAction != 11 && gameState.currentAction != 57 && gameState.currentAction != 58 && gameState.currentAction != 116 && gameState.currentAction != 121 && gameState.currentAction != 122) {
            graphics.drawImage(textures[1], -15, -10, 0);
            touchCount = 0;
            touchZone = 0;
        }
    }

    /**
     * True when the character is a lowercase letter and the nearest non-space before it is '.',
     * '!' or '?', or when only spaces lie between it and rangeStart. In "end. next" with the
     * cursor on 'n' the space is skipped, '.' is found, and the result is true.
     */
    public static final boolean isSentenceEnd(int index) {
        if (isLowerLetter(index)) {
            int i = GameData.listCursor - 1 + index;

            while(i >= GameData.rangeStart) {
                if (GameData.textBuffer[i] == 32) {
                    --i;
                } else {
                    if (GameData.textBuffer[i] != 46 && GameData.textBuffer[i] != 33 && GameData.textBuffer[i] != 63) {
                        return false;
                    }
                    break;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private void drawFill(AbstractGraphics graphics) {
        try {
            int width = getViewWidth();
            int height = getViewHeight();
            graphics.setClip(0, 0, width, height);
            graphics.setColor(paintColor > -1 ? paintColor : 0);
            graphics.fillRect(0, 0, width, height);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Black screen with the wait image centered. The first paint may load the image instead of
     * drawing it, so it shows from the next repaint onward.
     */
    private void drawWaiting(AbstractGraphics graphics) {
        try {
            int width = getViewWidth();
            int height = getViewHeight();
            graphics.setColor(0);
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(0, 0, width, height);
            if (waitImage != null) {
                graphics.drawImage(waitImage, width >> 1, height >> 1, 3);
            } else {
                try {
                    waitImage = Sprite.load("/wd");
                } catch (IOException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

    }

    /**
     * Overlay screen: white text wrapped to the view width minus 2, on a blue fill. After a 100 ms
     * pause, any key pressed since showOverlay cleared menuCode ends the game.
     */
    private void drawText(AbstractGraphics graphics) {
        try {
            graphics.setClip(0, 0, 2000, 2000);
            graphics.setColor(255);
            graphics.fillRect(0, 0, 2000, 2000);
            graphics.setColor(16777215);
            TextRenderer renderer = TextRenderer.load(null, 0, true);
            Vector lines = GameConfig.wrapText(getViewWidth() - 2, overlayText, renderer);
            int y = 1;

            for(int i = 0; i < lines.size(); ++i) {
                graphics.drawString2((String)lines.elementAt(i), 1, y, 20);
                y += renderer.lineHeight;
            }
        } catch (Throwable ignored) {
        }

        GameConfig.pause(100L);
        if (menuCode != -1) {
            exitGame((String)null);
        }

    }

    /**
     * Capped at 98 because the inner frame rectangle is 98 pixels wide, so setProgress(100)
     * exactly fills it. Each call redraws the bar into panel 1 and repaints.
     */
    private void setProgress(int value) {
        int clamped = value <= 98 ? value : 98;
        byte level = (byte)clamped;
        paletteHeight[4] = level;
        paletteHeight[3] = level;
        paletteHeight[2] = level;
        drawProgressBar(panels[1]);
        reset();
    }

    /**
     * Same layout as drawText, but black on white for loadingText, and it never ends the game.
     */
    private void drawTextPage(AbstractGraphics graphics) {
        try {
            graphics.setClip(0, 0, 2000, 2000);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 2000, 2000);
            graphics.setColor(0);
            TextRenderer renderer = TextRenderer.load(null, 0, true);
            Vector lines = GameConfig.wrapText(getViewWidth() - 2, loadingText, renderer);
            int y = 1;
            int i = 0;

            while(i < lines.size()) {
                graphics.drawString2((String)lines.elementAt(i), 1, y, 20);
                ++i;
                y += renderer.lineHeight;
            }
        } catch (Throwable ignored) {
        }

        GameConfig.pause(100L);
    }

    /**
     * Soft keys are checked first (12 for left, 13 for right), so a soft key code that equals a
     * digit loses the digit. Next '#' gives 10, '*' gives 11 and '0' to '9' give 0 to 9. Anything
     * else goes through mapKeyCode: 8 becomes 16, 1 becomes 14, 6 becomes 18, 2 becomes 15 and 5
     * becomes 17; other values give -1.
     */
    private byte toKeyCode(int key) {
        int code;
        if (key != leftSoftKey1 && key != leftSoftKey2) {
            if (key != rightSoftKey1 && key != rightSoftKey2) {
                switch(key) {
                    case 35:
                        code = 10;
                        break;
                    case 42:
                        code = 11;
                        break;
                    case 48:
                        code = 0;
                        break;
                    case 49:
                        code = 1;
                        break;
                    case 50:
                        code = 2;
                        break;
                    case 51:
                        code = 3;
                        break;
                    case 52:
                        code = 4;
                        break;
                    case 53:
                        code = 5;
                        break;
                    case 54:
                        code = 6;
                        break;
                    case 55:
                        code = 7;
                        break;
                    case 56:
                        code = 8;
                        break;
                    case 57:
                        code = 9;
                        break;
                    default:
                        code = -1;
                        break;
                }

                if (code == -1) {
                    try {
                        int game = mapKeyCode(key);
                        if (game == 8) {
                            code = 16;
                        } else if (game == 1) {
                            code = 14;
                        } else if (game == 6) {
                            code = 18;
                        } else if (game == 2) {
                            code = 15;
                        } else if (game == 5) {
                            code = 17;
                        }
                    } catch (Exception e) {
                        code = -1;
                    }
                }
            } else {
                code = 13;
            }
        } else {
            code = 12;
        }

        return (byte)code;
    }

    /**
     * Records the current time and saves it together with the purchase flag.
     */
    public static void markTime() {
        GameData.lastTimestamp = System.currentTimeMillis();
        saveFlags();
    }

    /**
     * Starting values for the loop. stateCode -1 makes onShow paint only the fill until initGame
     * sets 0, and running stays false until initGame finishes.
     */
    private void resetState() {
        running = false;
        tickPhase = 0;
        tickStep = 0;
        tickMark = 0;
        frameTime = 0L;
        frameEnd = 0L;
        touchZone = 0;
        touchCount = 0;
        productCount = 2;
        inputEnabled = true;
        soundEnabled = true;
        hudVisible = true;
        mapReady = true;
        menuReady = true;
        tickReady = true;
        runState = 0;
        playerX = 0;
        playerY = 0;
        cursorIndex = 0;
        stateCode = -1;
        sideFlag = 1;
        sideFlag2 = 0;
        turnCount = 0;
        tickCounter = 0;
        streamIndex = 0;
        menuCode = -1;
        menuPending = true;
        pendingCount = 0;
        pressCount = 0;
    }

    /**
     * Fills the map tables. From "/a", decoded through readMasked, it reads 163 entries, each with
     * a little-endian 16-bit length, into mapData at cumulative offsets. It then reads 9 lists of
     * little-endian 16-bit values into mapIndex, starting at the positions in mapLengths. From
     * "/d" it reads entries 163 to 165 raw, without the key.
     */
    private void loadMaps() {
        System.gc();
        Thread.yield();
        mapData = new byte[6500];
        mapOffsets = new short[166];
        mapIndex = new short[1000];
        mapLengths = new short[9];
        stream = null;

        try {
            stream = GameConfig.openResource("/a");
            streamIndex = 0;
            if (stream != null) {
                mapOffsets[0] = 0;

                int i;
                int length;
                int j;
                for(i = 0; i < 163; ++i) {
                    // Low byte first: masked bytes 0x10 and 0x01 give a length of 16 + 256 = 272.
                    length = readMasked() + (readMasked() << 8);
                    mapOffsets[i + 1] = (short)(mapOffsets[i] + length);

                    for(j = 0; j < length; ++j) {
                        mapData[mapOffsets[i] + j] = (byte)readMasked();
                    }
                }

                for(i = 0; i < 9; ++i) {
                    length = readMasked() + (readMasked() << 8);
                    // mapLengths[0] stays 0 from allocation. Only the first 8 lengths produce a
                    // start position, because the array has 9 slots.
                    if (i < 8) {
                        mapLengths[i + 1] = (short)(mapLengths[i] + length);
                    }

                    for(j = 0; j < length; ++j) {
                        int low = readMasked();
                        mapIndex[mapLengths[i] + j] = (short)(low + (readMasked() << 8));
                    }
                }
            }

            stream.close();
            stream = null;
            stream = GameConfig.openResource("/d");
            if (stream != null) {
                int i;
                // The first four bytes of "/d" are skipped.
                for(i = 0; i < 4; ++i) {
                    stream.read();
                }

                for(i = 163; i < 166; ++i) {
                    int length = 2;
                    switch(i) {
                        case 164:
                            length = 1;
                            break;
                        case 165:
                            length = 1;
                            break;
                        default:
                            break;
                    }

                    if (i < 165) {
                        // Each raw entry gets its length plus 10 bytes of room: entry 163 (2
                        // bytes) starts the next one 12 bytes later, and entry 164 (1 byte) is
                        // followed 11 bytes later.
                        mapOffsets[i + 1] = (short)(mapOffsets[i] + length + 10);
                    }

                    if (length > 0) {
                        stream.read(mapData, mapOffsets[i], length);
                    }
                }
            }

            stream.close();
            stream = null;
        } catch (IOException ignored) {
        }

    }

    /**
     * Makes this canvas current and starts the worker thread; every resource load and the frame
     * loop then run on that thread.
     */
    public final void start() {
        midlet.platform.setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * Key press: stores the translated code for the worker. Codes that map to -1 keep the previous
     * one. In state 1, codes 16, 5, 1, 3, 7 and 9 also set pressCount. Setting skipInput makes the
     * next frame skip the pointer action and drag processing.
     */
    @Override
    protected final void onKey(int key) {
        byte previous = menuCode;
        menuCode = toKeyCode(key);
        if ((menuCode == 16 || menuCode == 5 || menuCode == 1 || menuCode == 3 || menuCode == 7 || menuCode == 9) && stateCode == 1) {
            if (pressCount == 0) {
                pressCount = 6;
            } else {
                pressCount = 7;
            }
        }

        if (menuCode != -1) {
            menuPending = false;
            pendingCount = 0;
        } else {
            menuCode = previous;
        }

        if (gameState != null) {
            gameState.counter = 0;
        }

        System.currentTimeMillis();
        skipInput = true;
    }

    /**
     * Treats (x, y) as a point. In the idle state with the icons visible, a hit inside an icon's
     * box, label area included, opens that icon's URL and consumes the event. Otherwise the point
     * goes to gameState.onPress and input processing is re-enabled.
     */
    @Override
    protected final void onSizeChanged(int x, int y) {
        if (gameState != null) {
            if (stateCode == 0 && GameConfig.socialEnabled && canShowUnits()) {
                for(int i = 0; i < GameConfig.socialLayouts.length; ++i) {
                    if (GameConfig.socialLayouts[i] != null && x >= GameConfig.socialLayouts[i][0] && x <= GameConfig.socialLayouts[i][0] + GameConfig.socialLayouts[i][2] && y >= GameConfig.socialLayouts[i][1] && y <= GameConfig.socialLayouts[i][1] + GameConfig.socialLayouts[i][3]) {
                        GameConfig.checkUrl(GameConfig.socialUrls[i]);
                        menuCode = -1;
                        return;
                    }
                }
            }

            gameState.onPress(x, y);
            if (stateCode == 1) {
                if (pressCount == 0) {
                    pressCount = 6;
                } else {
                    pressCount = 7;
                }
            }

            menuPending = false;
            pendingCount = 0;
            gameState.counter = 0;
            skipInput = false;
        }

    }

    /**
     * Priority of what is drawn: overlay text, then loading text, then the wait screen, then the
     * plain fill before startup, then the game panel. messageA and messageB are drawn on top of
     * everything except the overlay.
     */
    @Override
    protected final void onShow(AbstractGraphics graphics) {
        if (overlayText != null) {
            drawText(graphics);
        } else {
            if (loadingText != null) {
                drawTextPage(graphics);
            } else if (portraitMode) {
                drawWaiting(graphics);
            } else if (stateCode == -1) {
                drawFill(graphics);
            } else {
                drawBadges(graphics);
            }

            if (messageA != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString2(messageA, 1, 1, 20);
                graphics.drawString2(messageB, 1, 15, 20);
            }

        }
    }

    /**
     * Ends the frame loop and the queue's thread and disconnects a network session. Only the first
     * non-null text is kept; run() opens it through GameConfig.checkUrl after the loop returns. A
     * failure while disconnecting, including a missing gameState, is ignored.
     */
    public final void exitGame(String text) {
        stopSound();
        running = false;
        if (hudView != null) {
            hudView.running = false;
        }

        try {
            if (gameState.netState >= 1) {
                messenger.disconnect();
            }
        } catch (Exception ignored) {
        }

        if (exitMessage == null && text != null) {
            exitMessage = text;
        }

        Thread.yield();
    }

    /**
     * Under soundLock it picks a track when none is chosen or restart is true, then builds a
     * SoundPlayer for "/s<index>" when there is no session or a restart is requested. The old
     * session is stopped first. play(0, -1) runs only when SoundPlayer.isSupported() is false.
     */
    final void startSound(boolean restart) {
        synchronized(soundLock) {
            if (soundOn) {
                try {
                    if (soundIndex < 0 || restart) {
                        soundIndex = pickSoundIndex((byte)Math.min(soundCount, maxSoundIndex), soundIndex);
                    }

                    if (SoundPlayer.enabled && soundIndex >= 0) {
                        if (soundSession == null || restart) {
                            if (soundSession != null) {
                                stopSound();
                            }

                            soundSession = new SoundPlayer(new String[]{"/s" + soundIndex}, GameConfig.getInt("SMTYPE", 0));
                            Thread.yield();
                            GameConfig.getString("SMPRIOR");
                            GameConfig.pause(20L);
                            GameConfig.getInt("SMLEVEL", -1);
                        }

                        if (!SoundPlayer.isSupported()) {
                            soundSession.play(0, -1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public final void onCommand(Command command) {
        // Only the two buttons of the open prompt count; any other command leaves showPrompt still
        // waiting.
        if (command == listenerA || command == listenerB) {
            listenerResult = command;
        }

    }

    /**
     * Adds one byte of map entry 0 to tickPhase, then returns the platform property, or "" when it
     * is absent.
     */
    final String platform() {
        tickPhase += mapData[mapOffsets[0] + 35];
        String property = System.getProperty("microedition.platform");
        return property == null ? "" : property;
    }

    /**
     * Key release: it matters only when it releases the key whose code is current. If a count is
     * pending, codes whose bit is clear in 81834 are dropped. For example, code 1 is kept because
     * bit 1 is set, while code 2 is cleared because bit 2 is not.
     */
    @Override
    protected final void onHide(int key) {
        if (menuCode == toKeyCode(key)) {
            menuPending = true;
            if (pendingCount > 0 && menuCode != -1 && (81834 & 1 << menuCode) == 0) {
                menuCode = -1;
            }
        }

    }

    /**
     * Ignores touches while GameData.inputLocked is set, but still marks the held input as pending
     * and applies the same 81834 bit rule as onHide.
     */
    @Override
    protected final void onPointerPressed(int x, int y) {
        if (gameState != null) {
            if (!GameData.inputLocked) {
                gameState.handleTouch(x, y);
            }

            menuPending = true;
            if (pendingCount > 0 && menuCode != -1 && (81834 & 1 << menuCode) == 0) {
                menuCode = -1;
            }
        }

    }

    /**
     * Once this is set, onShow draws only the overlay; menuCode is cleared so that only a key
     * pressed afterwards dismisses it through drawText.
     */
    public final void showOverlay(String text) {
        overlayText = GameConfig.readUtfBytes(errorPrefix, true) + text;
        menuCode = -1;
        reset();
        GameConfig.pause(100L);
    }

    @Override
    public final void onShown() {
        requestPause();
    }

    @Override
    protected final void onPointerReleased(int x, int y) {
        if (gameState != null) {
            menuPending = false;
            gameState.onDrag(x, y);
        }

    }

    @Override
    public final void onUpdate() {
        requestResume();
    }

    /**
     * Every size report updates the stored dimensions and re-evaluates whether the current
     * orientation is rejected.
     */
    @Override
    protected final void setOffset(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        updateOrient();
    }

    /**
     * Sound stops at once on the calling thread, while paused is set later by checkPending on the
     * worker. A later resume request overrides this one.
     */
    public final void requestPause() {
        stopSound();
        pendingPause = true;
        pendingResume = false;
    }

    public final void requestResume() {
        pendingResume = true;
        pendingPause = false;
    }

    /**
     * Starts a session when none exists; otherwise it replays the current one where
     * SoundPlayer.isSupported() is false.
     */
    final void ensureSound() {
        if (soundOn) {
            synchronized(soundLock) {
                try {
                    if (soundSession == null) {
                        startSound(false);
                    } else if (!SoundPlayer.isSupported()) {
                        soundSession.play(0, -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Stops playback but keeps the session, so ensureSound can resume it without choosing a new
     * track.
     */
    final void pauseSound() {
        if (soundOn) {
            synchronized(soundLock) {
                try {
                    if (soundSession != null) {
                        soundSession.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Releases the session and sets it to null, so the next startSound or ensureSound builds a new
     * one.
     */
    final void stopSound() {
        synchronized(soundLock) {
            try {
                if (soundSession != null) {
                    soundSession.release3();
                    soundSession = null;
                    GameConfig.collectGarbage();
                }
            } catch (Exception ignored) {
            }

        }
    }

    protected final boolean showExitDialog() {
        return showPrompt(appName, ScrollableText.getHint(17), ScrollableText.getHint(6), ScrollableText.getHint(12), (String)null);
    }

    /**
     * The worker thread's whole life. Any Throwable from startup or the loop is shown as a "G"
     * overlay for 5 seconds. After that the exit steps always run: stop sound, open the exit text
     * through GameConfig.checkUrl, wait 2 seconds in debug mode, show the purchase prompts,
     * dispose the report store, and exit the app.
     */
    @Override
    public final void run() {
        try {
            initGame();
            gameLoop();
        } catch (Throwable e) {
            e.printStackTrace();
            showOverlay("G " + e);
            GameConfig.pause(5000L);
        }

        stopSound();
        if (exitMessage != null) {
            GameConfig.checkUrl(exitMessage);
        }

        if (exitMessage != null && GameConfig.debugMode) {
            GameConfig.pause(2000L);
        }

        checkPurchase();
        if (GameConfig.store != null) {
            GameConfig.store.dispose();
        }

        aow2ol.exitApp();
    }

    // Battle-screen state that BattleScreen reads through GameData.gameLoop and that no copy declares
    // (nothing in battle2 writes most of them, so they keep their defaults).
    boolean inSetup, firstTurn, firstSide, minimapShown, locked, showAll, netGame, dirty;
    int moveLimit, unitIndexBase, pendingOrders, viewMode;
    // drawButton's title source (the copies: config.mode, activeSession.textMode); no copy writes it,
    // so each screen's title comes from its own entry in /a.
    int iconMode;
    byte seed;

    // Session/account state that BattleMap reads through GameData.gameLoop and that no copy
    // declares (nothing in battle2 writes most of them, so they keep their defaults).
    int mapFlag, placeMode, headerMode, popupIndex = -1, opponentScore, worldId;
    int profileCode, profileType, sessionCode, slotLimit, freeSlots, totalSlots, lobbyMode;
    boolean mapFlag2, hostMode, sessionEnabled, slotSet, dataReady;
    boolean vipFeatures, chatAllowed, mailAllowed, tradeAllowed, clanAllowed, tournamentAllowed;
    byte accountLevel, showAds, level, lastLevel, startsFirst;
    // Stored licence code of the profile (BattleMap saveProfile/loadProfile).
    int licenseCode;

    // BattleMap.enterScreen calls this when a dialog resets the screen: clears the two map flags.
    final void clearFlags() {
        mapFlag = 0;
        mapFlag2 = false;
    }

    // BattleMap.loadProfile: stores the licence code and says whether it is valid. How a code is
    // validated is known from no copy, so no code is accepted (the check stays in force).
    final boolean setLicenseCode(int code) {
        licenseCode = code;
        return false;
    }
}
