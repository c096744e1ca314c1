/*
 * Runs the whole game on one thread of its own. run() first calls initGame, which loads the assets
 * while drawing a progress bar on layer 1, builds the view, simulator, text, sender, worker, cache
 * and socket objects, and links them through GameState. It then calls runGameLoop, which handles
 * input, unit updates, AI, drawing and wave timing about every 100 ms until running is cleared.
 * Key, pointer, pause and resume callbacks come from the display side and only set fields such as
 * pendingKey, keyHeld, pauseRequested and resumeRequested, which the loop reads on its next frame.
 * Every change to the sound player goes through soundLock.
 */
package com.jalrorel.game.artofwar2ol.battle;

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

/**
 * Both the display side (paint, key and pointer callbacks) and the thread started by start3 (the
 * run method) use this object. Fields that both sides write are plain fields, except the few
 * marked volatile.
 */
public final class ArtOfWarGameThread extends ActionScreen implements Runnable, CommandListener
{
	/**
	 * The y position of the progress bar: initLayout sets it to listSize minus 8, and drawBars
	 * uses it as the top of every bar.
	 */
	static short barX;
	/**
	 * The view height, taken once in initLayout. pageRows, listHeight, maxY and barX are all
	 * derived from it.
	 */
	static short listSize;
	static byte pageRows;
	static short listHeight;
	public static String APP_TITLE = "Art Of War 2: Online";

    // 0 = none, 1 = /b/200 exists, 2 = /b/199 exists
    public static byte hasNewIdFile = 0;
    public static String playerIdText = null;
	/**
	 * Stays -1 until initLayout runs. After that it is the height of layers 0 and 1, so it must be
	 * set before the first createLayer call.
	 */
	static int maxY = -1;
	private static boolean bonusFileFound = false;
	public static byte bonusFlagByte = 0;
	public static boolean bonusFlag = false;
	public static boolean soundEnabled = true;
	/**
	 * Read from the ORIENT setting. A value of 1 makes updateOrientation block the game while the
	 * screen is wider than tall, and 2 while it is taller than wide. Any other value never blocks.
	 */
	private static volatile int orientationMode = 0;
	/**
	 * True while the screen shape does not match orientationMode. While it holds, waitWhileBusy
	 * keeps the game thread waiting and paint draws only the wait image.
	 */
	private static volatile boolean isLandscape = false;
	/**
	 * Loaded lazily from "/wd", by waitWhileBusy or by the first drawSplash that finds it missing.
	 */
	private static volatile Sprite waitImage = null;
	/**
	 * Set only by setOffset, which the display side can call at any time. That is why these fields
	 * are volatile.
	 */
	private static volatile int screenWidth = 0;
	private static volatile int screenHeight = 0;
	/**
	 * Raw key codes for the two left and two right soft keys, loaded from the LSK1/LSK2/RSK1/RSK2
	 * settings. The defaults are -6 and -7. mapKeyCode2 turns them into 12 and 13 before it checks
	 * any other key.
	 */
	public static int keyLeftSoft1 = 0;
	public static int keyLeftSoft2 = 0;
	public static int keyRightSoft1 = 0;
	public static int keyRightSoft2 = 0;
	public static String pendingMessage = null;
	/**
	 * Taken from the SNDCHK setting. When true, updatePauseState restarts the music on any frame
	 * where nothing is playing.
	 */
	private static boolean soundCheckEnabled = false;
	/**
	 * The upper limit on the track count passed to pickRandomSound. With five "/sNm" files and the
	 * default of 2, only tracks 0 and 1 are ever chosen.
	 */
	public static byte maxSoundTracks = 2;
	/**
	 * Stays -1 until countSoundFiles has probed the assets. soundEnabled is then true only if at
	 * least one file was found.
	 */
	private static byte soundCount = -1;
	/**
	 * The track last chosen, or -1 if none has been chosen yet. pickRandomSound avoids it when
	 * more than one track exists.
	 */
	private static byte lastSoundIndex = -1;
	private static final byte[] errorPrefixBytes = { 0, 13, 70, 97, 116, 97, 108, 32, 101, 114, 114, 111, 114, 58, 38 };
	public static boolean adShown = false;
	/**
	 * Set only by saveLine when it is called with addLine false. Nothing in this class reads it.
	 */
	public static boolean exitRequested = false;
	/**
	 * Makes sure the AdReportTask thread is started at most once by startWorker.
	 */
	static boolean workerStarted = false;
	/**
	 * The list of strings kept in the record store. It is also the lock object for saveLine,
	 * loadSavedLines and saveLines.
	 */
	static final Vector savedLines = new Vector();
    /**
     * Passed through Config.decodeUtf to get the name of the record store that holds savedLines.
     */
    private static final byte[] storeKeyBytes = { 0, 8, 70, 68, 48, 72, 57, 65, 48, 66 };
    static final byte[] reservedBytes = {
        0, 87, 104, 116, 116, 112, 58, 47, 47, 99, 111, 110, 116, 101, 110, 116, 46, 104, 101, 114, 111, 99, 114,
        97, 102, 116, 46, 99, 111, 109, 47, 99, 100, 115, 47, 115, 101, 114, 118, 108, 101, 116, 47, 112, 97,
        121, 109, 101, 110, 116, 47, 103, 109, 97, 114, 107, 101, 116, 47, 100, 111, 110, 97, 116, 101,
        63, 111, 105, 100, 61, 91, 111, 93, 38, 117, 105, 100, 61, 91, 117, 93, 38, 115, 105, 100, 61, 91, 115,
        93 };

    /**
     * Decoded to the name used by loadFlags and saveFlags. The array is also the lock that keeps
     * those two methods from overlapping.
     */
    private static final byte[] prefsKeyBytes = { 0, 11, 114, 117, 115, 115, 105, 97, 52, 101, 118, 101, 114 };
	/**
	 * Starts at 33. initGame adds 24 in waitForTurn (giving 57) and then loadBanner multiplies it
	 * by 3 (giving 171), so the order of those two calls changes the result.
	 */
	public static int frameCounter = 33;
	/**
	 * initGame picks one slot into randomSlot and may overwrite that slot when a glyph advance
	 * value is positive.
	 */
	public static final int[] randomValues = { 5656, 3343, 909 };

	public byte soundMin;
	boolean loadedD, loadedE, loadedF, loadedA, loadedB, loadedC;
	byte mapRow;
	/**
	 * mapData, mapOffsets, tileIndex and tileOffsets are filled by loadData. Section i of mapData
	 * covers the range mapOffsets[i] up to mapOffsets[i+1]. Sections 0 to 162 come from "/a" and
	 * sections 163 to 165 come from "/d".
	 */
	byte[] mapData;
	short[] mapOffsets;
	short[] tileIndex;
	short[] tileOffsets;
	int[][][][] levelGrid;
	byte[][] mapTiles;
	byte[] unitFlags;
	byte[][] tileFlags;
	/**
	 * Hold unitManager.viewX and viewY as they were at the start of each frame, copied before that
	 * frame's update runs.
	 */
	byte prevX, prevY;
	TextView2 mapView;
	BattleMapView gameView;
	PageCache pageCache;
	PacketSender saveData;
	RequestWorker playerInfo;
	SocketClient network;
	int playerId;
	byte[][] rowFlags;
	byte turnCounter;
	/**
	 * Stays -1 until initGame sets it to 0, and paint shows the logo fill while it is -1.
	 * updateScreen draws the scene in modes 0 and 1 and the overlay in mode 2. The link cards
	 * appear only in mode 0.
	 */
	byte gameMode;
	/**
	 * Set to 1 by resetState. The time-limit check uses it to pick which unit-plus-reserve total
	 * counts as the player's side.
	 */
	byte sideIndex;
	byte sideCounter;
	int loopCounter;
	byte stateCounter;
	/**
	 * A key code from mapKeyCode2: 0 to 18, or -1 for no key. Pause handling, showMessage and the
	 * pointer link tap all reset it to -1, so a stale press is dropped.
	 */
	byte pendingKey;
	boolean keyReady;
	int keyRepeat;
	/**
	 * In gameMode 1, the first qualifying key or tap changes it from 0 to 6, and every later one
	 * sets it to 7.
	 */
	byte productMode;
	/**
	 * Set by onKeyPressed and cleared only by onPointerPressed. While it is true, the loop does
	 * not poll gameView input and leaves pendingKey as the key callback wrote it.
	 */
	boolean keyHeld;
	Sprite[][] imageGrid;
	short[][] levelShorts;
	short[][] levelStats;
	byte[][] tableBytes;
	short[][] tableShorts;
	BattleSimulator unitManager;
	public int screenPos;
	/**
	 * Shared by loadPlayerId and loadData. Together with keyPos, which indexes keyBytes, it drives
	 * readKeyedByte.
	 */
	private InputStream inStream;
	private int keyPos;
	/**
	 * Zero until the first loop frame stores the current time. Each wave restarts it, and the next
	 * wave is timed from it.
	 */
	long levelStartTime;
	/**
	 * In state 0 the loop waits to spawn a wave, and it sets 1 once the wave has spawned. State 3
	 * changes the frame pacing, runs processTurn instead of updateUnits, and moves the wave number
	 * forward.
	 */
	byte playState;
	/**
	 * When true, the next state-0 frame spawns a wave at once instead of waiting rules[4][0]
	 * seconds.
	 */
	boolean levelPending;
	boolean running;
	byte tickCount, stageIndex, stageCounter;
	long frameTime;
	long frameEndTime;
	long lastLevelTick;
	/**
	 * Set to 1 once initGame finishes. In battle state 3 the 100 ms frame target is divided by it.
	 */
	int screenState;
	short[][] levelTable;
	int touchCounter;
	int touchState;
	byte soundVolume;
	public byte soundMaxTier;
	/**
	 * Layers 0 and 1 are 270 by maxY pixels and layer 2 is 51 by 51. Loading fills, progress bars,
	 * banners and link cards are drawn on layer 1. drawHud copies that layer at (-15,-10), so
	 * anything drawn on it is placed at +15,+10.
	 */
	public final Sprite[] sprites = new Sprite[3];
	public final AbstractGraphics[] graphics = new AbstractGraphics[3];
	byte[] levelBytes = new byte[2];
	byte[][] cellBytes = new byte[128][128];
	short[][] cellShorts = new short[128][128];
	byte[][] gridBytes = new byte[5][51];
	byte[] textBuffer = new byte[7272];
	byte[][] textRows = new byte[7][50];
	short[][] textShorts = new short[2][11];
	byte[][] iconBytes = new byte[5][19];
	byte[][] iconRows = new byte[3][25];
	/**
	 * colorValues, colorOffsets, colorIndices, colorBytes and colorSteps describe the five bar
	 * rectangles. Rectangle i is drawn at x 85+colorOffsets[i] and y barX+colorIndices[i], with
	 * width colorBytes[i], height colorSteps[i] and colour colorValues[i]. setProgress changes
	 * only widths 2 to 4.
	 */
	private int[] colorValues = { 0, 5251341, 16704820, 16033043, 12010496 };
	private byte[] colorOffsets = { 0, 1, 1, 1, 1 };
	private byte[] colorIndices = { 0, 1, 1, 2, 3 };
	private byte[] colorBytes = { 100, 98, 0, 0, 0 };
	private byte[] colorSteps = { 5, 3, 1, 1, 1 };
	// XOR key for the "/a" asset; refilled from the product id in applyKey()
	private byte[] keyBytes = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Its first element, 48, is the number of image and mask pairs that loadImageSheets expects in
	 * "/i0".
	 */
	private byte[] versionBytes = { 48, 48, 48 };
	/**
	 * When noticeLine1 is set, paint draws it and noticeLine2 in white at the top left, over
	 * everything except pendingMessage.
	 */
	public String noticeLine1 = null;
	public String noticeLine2 = null;
	/**
	 * Holds the first non-null URL passed to onSuspend, and later ones are ignored. run pings it
	 * after the loop ends.
	 */
	private String pendingUrl = null;
	/**
	 * Created, played and released only while soundLock is held. A null value means the next
	 * updateSound or playSoundOnce builds a new player.
	 */
	private volatile SoundPlayer soundTrack = null;
	boolean battleActive = false;
	boolean extraFlag = false;
	/**
	 * The time at which the result is sent and shown, or -1 when none is pending. Once that time
	 * has passed, the loop acts on it once and sets it back to -1.
	 */
	long pendingResultTime = -1L;
	/**
	 * The == test at the chat step holds only while this field still refers to its initial empty
	 * literal. The message is therefore built and the window hidden only on the first keepalive.
	 */
	String lastMenuText = "";
	private String pendingCredits = null;
	/**
	 * pauseRequested and resumeRequested are set by pauseSession and resumeSession, and
	 * updatePauseState turns them into the paused state on the game thread.
	 */
	public boolean pauseRequested = false;
	public boolean resumeRequested = false;
	public boolean paused = false;
	private final Object soundLock = new Object();
	private Sprite bannerImage = null;
	/**
	 * The background colour of the splash fade. drawLogo fills with it until gameMode leaves -1.
	 */
	private int currentColor = -1;
	/**
	 * True for most of initGame, which keeps canDrawPanels false so link cards are neither drawn
	 * nor tappable during loading.
	 */
	private boolean loadingBusy = false;
	/**
	 * purchaseItemA and purchaseItemB are the buttons of the MessageBox currently shown.
	 * purchaseResult receives whichever of them commandAction reports, and tryVerify waits until
	 * it is non-null.
	 */
	private Command purchaseItemA = null;
	private Command purchaseItemB = null;
	private Command purchaseResult = null;
	/**
	 * Starts at 72. loadBanner replaces it with a third of the screen width, or with a third of a
	 * configured integer when that setting is positive.
	 */
	public int bannerWidth = 72;
	public int randomSlot = -1;
	aow2ol aw;

	public ArtOfWarGameThread(final aow2ol aw)
    {
        this.aw = aw;
        resetState();
    }

    /**
     * Masks the keyed byte to 0 to 255 and XORs it with 93, so a keyed value of 93 gives 0.
     * loadData reads every byte of "/a" through this method.
     */
    private int readMapByte()
    {
        return readKeyedByte() & 255 ^ 93;
    }

    // next byte of inStream, XORed with the rolling key
    private int readKeyedByte()
    {
        int value = 0;
        try {
            int read = inStream.read();
            value = keyBytes[keyPos] ^ read;
            keyPos = (keyPos + 1) % keyBytes.length;
        }
        catch (IOException ex) {}
        return value;
    }

	/**
	 * Reads the first two bytes of asset "p" as a big-endian version number for pageCache. It then
	 * builds playerId from the decimal "new_id" app property, so "407" gives 4*100+0*10+7. If the
	 * property is missing or any exception occurs, the digits are read from asset "f" instead.
	 */
	private void loadPlayerId()
    {
        System.gc();
        Thread.yield();
        inStream = null;
        try {
            inStream = Config.openAsset("p");
            if (null != inStream) {
                try {
                    // The high byte is shifted left by 8 and ORed with the low byte. For example,
                    // bytes 1 and 2 give version 258. The third byte is read and discarded.
                    pageCache.version = (short)((inStream.read() & 0xFF) << 8 | (inStream.read() & 0xFF));
                    inStream.read();
                }
                catch (Exception ex) {}
            }
            // If openAsset returned null, this close throws, and the outer catch below absorbs it.
            // In that case version keeps its old value.
            inStream.close();
            inStream = null;
        }
        catch (Exception ex2) {}
        playerId = 0;
        try {
            String id = aw.getAppProperty("new_id");
            for (int i = 0; i < id.length(); i++) {
                playerId *= 10;
                playerId += id.charAt(i) - 48;
            }
        }
        catch (Exception ex3) {
            playerId = 0;
            System.gc();
            Thread.yield();
            inStream = null;
            // The fallback reads the file plainly, byte by byte, and subtracts 48 from each byte.
            // It does not use the XOR key, so keyPos is only reset here.
            keyPos = 0;
            try {
                inStream = Config.openAsset("f");
                if (null != inStream) {
                    try {
                        while (true) {
                            int b = inStream.read();
                            if (b == -1) {
                                break;
                            }
                            playerId *= 10;
                            playerId = b - 48 + playerId;
                        }
                    }
                    catch (Exception ex4) {}
                }
                inStream.close();
                inStream = null;
            }
            catch (Exception ex5) {}
        }
    }

	/**
	 * Connects the objects built in initGame. The GameState statics and unitManager.hud are set
	 * before loadPlayerId and pageCache.load run. The canvas and context fields of saveData are
	 * assigned before saveData.start(), so whatever start() runs sees them already set.
	 */
	private void wireComponents()
    {
        GameState.server = unitManager;
        GameState.text = mapView;
        unitManager.hud = gameView;
        GameState.messages = saveData;
        loadPlayerId();
        pageCache.load();
        saveData.canvas = gameView;
        saveData.context = playerInfo;
        playerInfo.gameState = gameView;
        playerInfo.session = saveData;
        playerInfo.network = network;
        saveData.start();
        mapView.host = gameView;
    }

	/**
	 * Places the link icons. In landscape they form a column on the right edge with gaps of
	 * min(height/27, 15). In portrait they form a row just below a font line, with gaps of
	 * min(width/15, 20). The whole group is then centred along that axis.
	 */
	private static void layoutBars()
    {
        if (Config.linksEnabled) {
            final boolean isLandscape = screenWidth > screenHeight;
            // yPos is the gap between icons. In portrait, xPos is the fixed row y and totalWidth
            // moves along the x axis. In landscape, xPos moves down the column.
            int yPos = isLandscape ? Math.min(screenHeight / 27, 15) : Math.min(screenWidth / 15, 20);
            int xPos = 0;
            int totalWidth = 0;
            for (int i = 0; i < Config.linkUrls.length; ++i) {
                if (Config.linkUrls[i] != null && Config.linkIcons[i] != null) {
                    if (isLandscape) {
                        totalWidth = screenWidth - Config.linkIcons[i].getWidth();
                        Config.linkRects[i] = new int[] { totalWidth, xPos, Config.linkIcons[i].getWidth(), Config.linkIcons[i].getHeight() };
                        xPos += Config.linkIcons[i].getHeight() + yPos;
                    } else {
                        // Example: with a line height of 12 on a 320-pixel-high screen, every icon
                        // in the row sits at y 12+3+1 = 16.
                        xPos = TextView2.fonts[0].lineHeight + 3 + screenHeight / 200;
                        Config.linkRects[i] =
                            new int[] { totalWidth, xPos, Config.linkIcons[i].getWidth(), Config.linkIcons[i].getHeight() };
                        totalWidth += Config.linkIcons[i].getWidth() + yPos;
                    }
                    // Labels are placed only in landscape or on screens taller than 330 pixels.
                    // The label x is the icon centre plus half the text width, clamped to
                    // screenWidth-1. The hit rectangle grows by half a line so that it covers the
                    // text.
                    if (Config.linkLabels[i] != null && (isLandscape || screenHeight > 330)) {
                        final int textX =
                            Config.linkRects[i][0] + (Config.linkIcons[i].getWidth() >> 1) +
                            (TextView2.fonts[0].measureWidth(Config.linkLabels[i]) >> 1) *
                            1;
                        final int textY = Config.linkRects[i][1] + Config.linkIcons[i].getHeight();
                        Config.linkLabelPos[i] = new int[] { Math.min(textX, screenWidth - 1), textY };
                        Config.linkRects[i][3] += TextView2.fonts[0].lineHeight >> 1;
                        if (isLandscape)
                        {
                            xPos += TextView2.fonts[0].lineHeight;
                        }
                    }
                }
            }
            // Removes the gap added after the last icon, then centres the group. Example: in
            // portrait at width 240, two icons 40 wide with a gap of 16 give 96, so the offset is
            // (240-96)>>1 = 72 and the icons land at x 72 and 128.
            xPos -= yPos;
            totalWidth -= yPos;
            int offset;
            if (isLandscape) {
                offset = screenHeight - xPos >> 1;
            } else {
                offset = screenWidth - totalWidth >> 1;
            }
            for (int i = 0; i < Config.linkUrls.length; ++i) {
                if (isLandscape) {
                    if (Config.linkRects[i] != null) {
                        Config.linkRects[i][1] += offset;
                    }
                    if (Config.linkLabelPos[i] != null) {
                        Config.linkLabelPos[i][1] += offset;
                    }
                } else {
                    if (Config.linkRects[i] != null) {
                        Config.linkRects[i][0] += offset;
                    }
                    if (Config.linkLabelPos[i] != null) {
                        Config.linkLabelPos[i][0] += offset;
                    }
                }
            }
        }
    }

	/**
	 * Each step relies on the ones before it. The thread waits until this screen is current, then
	 * loads settings and orientation, sizes the layers before anything draws on layer 1, and
	 * builds applyKey before loadData decodes "/a". Fonts load before layoutBars measures labels,
	 * and every component exists before wireComponents links them. setProgress calls mark the
	 * stages.
	 */
	private void initGame()
    {
        waitForTurn();
        Config.loadAll();
        // Registers six label strings from TextLayout.labelsB under a key built from a byte array.
        // This happens before setOffset and the later comparison against the display properties.
        Config.settingsTable.put(new String(new byte[] { 83, 67, 82, 69, 69, 78, 95, 87, 73 }), new String[] { new String(TextLayout.labelsB[0]), new String(TextLayout.labelsB[1]), new String(TextLayout.labelsB[2]), new String(TextLayout.labelsB[3]), new String(TextLayout.labelsB[4]), new String(TextLayout.labelsB[5]) });
        setOffset(getViewWidth(), getViewHeight());
        orientationMode = Config.getInt("ORIENT", 0);
        updateOrientation();
        waitWhileBusy();
        initLayout();
        createLayer(1, 270, maxY);
        gameMode = 0;
        loadBanner();
        gameMode = 0;
        loadingBusy = true;
        loadSettings();
        pendingKey = -1;
        // Stores the negated absolute value of the version code plus 100. For example, a version
        // code of 5 is stored as "-105".
        Config.putSetting(new String(TextLayout.labelsB[TextLayout.CODE_E]), "" + -Math.abs(BattleSimulator.getVersionCode() + 100));
        // When the display properties differ from settingsTable, a second labelled setting is
        // written with the fixed value "-981".
        if (!Display.getProperties().equals(Config.settingsTable)) {
            Config.putSetting(new String(TextLayout.labelsB[TextLayout.CODE_F]), "-981");
        }
        setProgress(5);
        Config.refreshCache(this);
        // A non-numeric product id makes parseInt throw here. The exception ends initGame, and
        // run's catch shows it as a "G " message.
        applyKey();
        setProgress(15);
        checkNormalFlag();
        checkBonusFlag();
        setProgress(17);
        loadImages();
        createLayer(0, 270, maxY);
        createLayer(2, 51, 51);
        TextView2.loadFonts();
        Config.loadVersion();
        Config.init();
        layoutBars();
        setProgress(50);
        // Sound is enabled only if at least one "/sNm" asset exists. The count is kept for
        // updateSound's track choice.
        soundCount = countSoundFiles();
        soundEnabled = soundCount > 0;
        loadStrings();
        setProgress(55);
        loadSpriteSheet();
        allocateMapTiles();
        allocateMapLayers();
        loadData();
        setProgress(60);
        gameView = new BattleMapView(this);
        setProgress(65);
        unitManager = new BattleSimulator(this);
        setProgress(70);
        mapView = new TextView2(this);
        setProgress(75);
        saveData = new PacketSender();
        playerInfo = new RequestWorker();
        setProgress(80);
        pageCache = new PageCache(aw, this);
        network = new SocketClient();
        setProgress(90);
        wireComponents();
        setProgress(100);
        gameView.initialize();
        loadFlags();
        running = true;
        // These three assignments turn on the main loop and the view. gameMode was already set to
        // 0 above, so updateScreen now uses the mode-0 path.
        screenState = 1;
        gameView.ready = true;
        randomSlot = Config.randomInRange(0, randomValues.length - 1);
        for (int i = 0; i < TextLayout.glyphAdvances.length; ++i) {
            if (TextLayout.glyphAdvances[i] > 0) {
                randomValues[randomSlot] = -randomValues[0];
            }
        }
        bannerImage = null;
        loadingBusy = false;
        Config.collectGarbage();
        pendingKey = -1;
    }

	/**
	 * Each frame handles, in order: the pause state, input polling, the frame update, drawing, AI,
	 * the frame wait, battle timing (time limit, wave spawn, wave advance), the pending result,
	 * screen timeouts and the chat keepalive. An exception in the first try only logs and lets the
	 * frame continue. An exception in the outer try also shows a "W " message.
	 */
	private final void runGameLoop()
    {
        System.currentTimeMillis();
        while (running) {
            waitWhileBusy();
            updatePauseState();
            long now = System.currentTimeMillis();
            // levelStartTime is also cleared to zero by other code when a new timing base is
            // needed, so only the first frame after that sets it.
            if (0L == levelStartTime) {
                levelStartTime = now;
            }
            // The worker starts only once there is a pending task and at least one saved line.
            // startWorker ignores every call after the first.
            if (null != Config.pendingTask && 0 < savedLines.size()) {
                startWorker();
            }
            try {
                if (!battleActive) {
                    gameView.tickMenu();
                }
                frameTime = now;
                prevX = unitManager.viewX;
                prevY = unitManager.viewY;
                try {
                    boolean wasMenu = 0 == gameMode;
                    // Input is polled and lastKey copied into pendingKey only while no hardware
                    // key is held. Otherwise the loop keeps the code that onKeyPressed stored.
                    if (!keyHeld) {
                        gameView.pollInput();
                        gameView.handleKeys();
                        pendingKey = GameState.lastKey;
                        GameState.keyConsumed = true;
                    }
                    gameView.updateFrame();
                    // If updateFrame changed GameState.lastKey while keyConsumed is still set,
                    // lastKey is set back to the value polled this frame.
                    if (!keyHeld && pendingKey != GameState.lastKey && GameState.keyConsumed) {
                        GameState.lastKey = pendingKey;
                    }
                    gameView.updateMessages();
                    // On screen 101 in mode 0, the screen changes to 35 when no ping time is
                    // recorded (1 or less) or the last ping is more than 300000 ms (five minutes)
                    // old.
                    if (0 == gameMode && 101 == gameView.screenId && (gameView.lastPingTime <= 1L || gameView.lastPingTime + 300000L < frameTime)) {
                        gameView.setScreen(35, true);
                    }
                    // skip the frame in which the menu has just been left
                    if (!(wasMenu && 0 != gameMode && 0 == loopCounter)) {
                        // Units update only while no result is set or its timer is still counting.
                        // This path excludes playState 3, which updateAI handles, so each frame
                        // runs either updateUnits or processTurn, never both.
                        if (battleActive && (0 != gameMode || 91 != gameView.screenId) && (0 == unitManager.result || unitManager.resultTimer >= 0) && 3 != playState) {
                            unitManager.updateUnits();
                        }
                        updateScreen();
                    }
                }
                catch (final Exception e) {
                    e.printStackTrace();
                }
                // Called outside the inner try, so its exceptions go to updateAI's own handler and
                // show an "AI " message.
                updateAI();
                if (!paused) {
                    reset();
                }
                frameEndTime = System.currentTimeMillis();
                // Waits out the rest of a 100 ms frame. Example: a frame that took 30 ms pauses
                // for 70. In battle state 3 with screenState 2, the target becomes 50 ms.
                Config.pause(100 / ((battleActive && 3 == playState) ? screenState : 1) - (frameEndTime - frameTime));
                if (0 != gameMode || 91 != gameView.screenId) {
                    if (battleActive) {
                        if (0 == unitManager.result || unitManager.resultTimer >= 0) {
                            // A rules[6][0] value of 127 or more turns the time limit off.
                            // Otherwise the battle ends once loopCounter reaches rules[6][0]*480.
                            // Example: 5 gives 2400. Side 0 wins a tie on units plus reserves, but
                            // side 1 needs a strictly larger total.
                            if (127 > GameState.rules[6][0] && GameState.rules[6][0] * 60 * 8 <= loopCounter) {
                                if (0 == sideIndex && GameState.units[0] + GameState.reserves[0] >= GameState.units[1] + GameState.reserves[1] || 1 == sideIndex && GameState.units[1] + GameState.reserves[1] > GameState.units[0] + GameState.reserves[0]) {
                                    unitManager.result = 1;
                                }
                                else {
                                    unitManager.result = 2;
                                }
                                gameView.endBattle();
                                gameView.scoreBonus += 22;
                            }
                            else if (0 == playState && (levelPending || levelStartTime + GameState.rules[4][0] * 1000 <= frameEndTime)) {
                                levelPending = false;
                                lastLevelTick = frameEndTime;
                                gameView.prepareWave();
                                gameView.spawnWave();
                                gameView.announceWave();
                                if (1 == gameView.musicMode) {
                                    BattleMapView.playMusic(GameState.waveNumber[0] < 2 ? 3 : (GameState.waveNumber[0] - 2) % 14 + 4);
                                }
                                playState = 1;
                                saveData.waveStarted();
                                gameView.waveStartTime = frameTime;
                            }
                            else if (3 == playState && loopCounter >= (GameState.waveNumber[0] + 1) * GameState.rules[5][0] * 8) {
                                GameState.waveNumber[0]++;
                                if (1 == gameView.musicMode) {
                                    BattleMapView.playMusic(GameState.waveNumber[0] < 2 ? 1 : -1);
                                }
                                playState = 0;
                                levelStartTime = frameEndTime;
                                gameView.cameraX = (byte)(unitManager.viewX + 4);
                                gameView.cameraY = (byte)(unitManager.viewY + unitManager.viewRows / 2);
                            }
                        }
                        gameView.updateBattle();
                    }
                    if (0L <= pendingResultTime && pendingResultTime <= frameEndTime) {
                        saveData.sendResult();
                        gameView.showResult();
                        pendingResultTime = -1L;
                        gameView.resultStep = 0;
                    }
                    // These screens time out after 60000 ms. Screens 31, 55 and 56 go back to the
                    // previous screen and menu index, 92 goes to screen 1, and the others go to
                    // screen 14.
                    if ((31 == gameView.screenId || 55 == gameView.screenId || 56 == gameView.screenId || 39 == gameView.screenId || 40 == gameView.screenId || 42 == gameView.screenId
                            || 92 == gameView.screenId) && gameView.screenTime + 60000L <= frameTime) {
                        if (31 != gameView.screenId && 55 != gameView.screenId && 56 != gameView.screenId) {
                            gameView.setScreen(92 == gameView.screenId ? 1 : 14, true);
                        }
                        else {
                            gameView.setScreen(gameView.previousScreen, false);
                            gameView.menuIndex = gameView.previousMenuIndex;
                        }
                    }
                }
                // While online, sends a keepalive with type 1 at most once a minute, and only if
                // there are unread messages and other users online.
                if (1 == gameView.onlineState && gameView.lastChatTime + 60000L < frameEndTime && gameView.unreadCount() > 0 && GameState.onlineUsers > 0) {
                    if (lastMenuText == "") {
                        gameView.hideWindow(4);
                        lastMenuText = saveData.labels[1] + saveData.sessionId;
                    }
                    network.queueSend(lastMenuText, (byte) 1);
                    gameView.lastChatTime = frameEndTime;
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
                showMessage("W " + e);
            }
            // Counted after both catch blocks, so frames that threw are still counted.
            gameView.frameCount++;
        }
    }

	/**
	 * Draws nothing while paused. In modes 0 and 1 the battle scene is drawn when a battle is
	 * active and the mode-0 screen 91 is not showing; otherwise onReset is called. Mode 0 then
	 * adds the link cards on top. Mode 2 draws only the overlay.
	 */
	private void updateScreen()
    {
        if (!paused) {
            switch (gameMode) {
                case 0:
                case 1: {
                    if (battleActive && (0 != gameMode || 91 != gameView.screenId)) {
                        gameView.drawScene(true);
                    }
                    else {
                        gameView.onReset();
                    }
                    if (0 == gameMode) {
                        drawCards();
                    }
                    break;
                }
                case 2: {
                    gameView.renderOverlay();
                    break;
                }
                default:
                    break;
            }
        }
    }

	/**
	 * Runs processTurn only in playState 3 and under the same battle and result checks as
	 * updateUnits. A failure is shown as an "AI " message instead of stopping the loop.
	 */
	private void updateAI()
    {
        try {
            if (battleActive && (0 != gameMode || 91 != gameView.screenId) && (0 == unitManager.result || unitManager.resultTimer >= 0) && 3 == playState) {
                unitManager.processTurn();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            showMessage("AI " + e);
        }
    }

	/**
	 * Draws each link icon and label on layer 1, shifted by +15,+10 to offset the (-15,-10) blit
	 * in drawHud. This puts them exactly at the screen positions that onPointerPressed tests.
	 */
	private final void drawCards()
    {
        if (Config.linksEnabled && canDrawPanels()) {
            for (int i = 0; i < Config.linkRects.length; ++i) {
                if (Config.linkRects[i] != null && Config.linkIcons[i] != null) {
                    graphics[1].drawImage(Config.linkIcons[i], Config.linkRects[i][0] + 15, Config.linkRects[i][1] + 10, 20);
                    if (Config.linkLabelPos[i] != null && Config.linkLabels[i] != null) {
                        TextView2.fonts[0].drawText(graphics[1], Config.linkLabels[i], (Config.linkLabelPos[i][0] + 15) / 1, (Config.linkLabelPos[i][1] + 10) / 1, 24);
                    }
                }
            }
        }
    }

	/**
	 * Link cards appear only outside loading and battle, in mode 0, and on no screen in this
	 * exclusion list. onPointerPressed uses the same test, so hidden links cannot be tapped.
	 */
	private final boolean canDrawPanels()
    {
        return !loadingBusy && null != gameView && !battleActive && 0 == gameMode && 8 != gameView.screenId && 9 != gameView.screenId && 10 != gameView.screenId && 11 != gameView.screenId && 12 != gameView.screenId && 125 != gameView.screenId && 13 != gameView.screenId && 14 != gameView.screenId && 89 != gameView.screenId && 15 != gameView.screenId && 16 != gameView.screenId && 41 != gameView.screenId && 55 != gameView.screenId && 38 != gameView.screenId;
    }

	/**
	 * Loads the image sheet, the "/d0" tables and the "/ml" level lists in that order, with
	 * garbage collection and short pauses between them. The progress bar moves to 20, 25 and 30.
	 */
	private void loadImages()
    {
        loadImageSheets();
        System.gc();
        Config.pause(10L);
        setProgress(20);
        TextLayout.glyphAdvances[TextLayout.CODE_D] = Config.checkHash(new String(TextLayout.labelsA[TextLayout.CODE_D]), bannerWidth);
        loadTableSet();
        System.gc();
        Config.pause(10L);
        setProgress(25);
        loadLevelLists();
        Config.collectGarbage();
        setProgress(30);
    }

	/**
	 * Saved lines must be loaded before pendingTask exists, because runGameLoop starts the worker
	 * only when both are present.
	 */
	private static void loadStrings()
    {
        loadSavedLines();
        Config.pendingTask = ResourceLoader.createLoader();
    }

	/**
	 * "/b/200" is checked first, so when both files exist the result is 1. Whichever stream was
	 * opened is closed, and closeInput is given null when neither file exists.
	 */
	private static void checkNormalFlag()
    {
        hasNewIdFile = 0;
        InputStream in = null;
        if ((in = Config.openAsset("/b/200")) != null) {
            hasNewIdFile = 1;
        }
        else if ((in = Config.openAsset("/b/199")) != null) {
            hasNewIdFile = 2;
        }
        Config.closeInput(in);
    }

	/**
	 * Must run before loadImages, because loadImageSheets reads bonusFlag to decide which images
	 * to skip.
	 */
	private static void checkBonusFlag()
    {
        bonusFileFound = false;
        InputStream in = null;
        if ((in = Config.openAsset("/r/b01")) != null) {
            bonusFileFound = true;
        }
        Config.closeInput(in);
        bonusFlagByte = (byte)(bonusFileFound ? 1 : 0);
        bonusFlag = bonusFileFound;
    }

	/**
	 * Stores checkPair's result into a glyph advance slot. That result is -57880 when both
	 * arguments are non-null and 9854 otherwise.
	 */
	private final void loadSpriteSheet()
    {
        TextLayout.glyphAdvances[TextLayout.CODE_E] = checkPair(aw, new String(TextLayout.labelsA[TextLayout.CODE_E]));
    }

	private final void allocateMapTiles()
    {
        mapTiles = new byte[128][128];
        unitFlags = new byte[90];
        tileFlags = new byte[7][90];
    }

	private final void allocateMapLayers()
    {
        levelGrid = new int[2][2][4][128];
    }

	/**
	 * Reads "/i0" as a series of records, each with a 3-byte big-endian length. A first length
	 * byte of 255 ends the list early. Even-numbered records are images. Each odd-numbered record
	 * is a mask whose low pixel byte becomes the alpha of the image before it.
	 */
	private void loadImageSheets()
    {
        final byte imageCount = versionBytes[0];
        imageGrid = new Sprite[1][imageCount];
        // The pixels and pixelAlpha arrays limit one image to 17415 pixels (width times height),
        // and buffer limits one record to 33000 bytes.
        final int[] pixels = new int[17415];
        final byte[] pixelAlpha = new byte[17415];
        final byte[] buffer = new byte[33000];
        int idx = 0;
        for (int c = 0; c < 1; ++c) {
            final String info = "Load images /i\tIMG_COUNT:" + (int) imageCount;
            try {
                final DataInputStream in = new DataInputStream(Config.openAsset("/i" + c));
                for (int i = 0; i < imageCount * 2; ++i) {
                    final int size = in.readByte() & 0xFF;
                    if (255 == size) {
                        break;
                    }
                    // Example: length bytes 0, 4 and 0 give a 1024-byte record.
                    final int len = size << 16 | (in.readByte() & 0xFF) << 8 | (in.readByte() & 0xFF);
                    if (len > 0) {
                        in.readFully(buffer, 0, len);
                    }
                    try {
                        // the bonus build leaves out some of the images
                        final boolean skip = bonusFlag && (idx / 2 == 44 || idx / 2 >= 13 && idx / 2 < 19);
                        if (!skip && len > 0) {
                            if (0 == (idx & 0x1)) {
                                imageGrid[0][idx >> 1] = Sprite.fromBytes(buffer, 0, len);
                            }
                            else {
                                final Sprite mask = Sprite.fromBytes(buffer, 0, len);
                                final int w = imageGrid[0][idx >> 1].getWidth();
                                final int h = imageGrid[0][idx >> 1].getHeight();
                                mask.getPixels(pixels, 0, w, 0, 0, w, h);
                                for (int r = 0; r < w * h; ++r) {
                                    // Keeps only the low 8 bits of each mask pixel. For example, a
                                    // mask pixel of 0xFF808080 gives alpha 0x80 when shifted into
                                    // the top byte below.
                                    pixelAlpha[r] = (byte)pixels[r];
                                }
                                imageGrid[0][idx >> 1].getPixels(pixels, 0, w, 0, 0, w, h);
                                for (int r = 0; r < w * h; ++r) {
                                    pixels[r] = (pixelAlpha[r] << 24 | (pixels[r] & 0xFFFFFF));
                                }
                                // The old image is cleared and collected before the ARGB copy is
                                // built, so both never exist at once.
                                imageGrid[0][idx >> 1] = null;
                                System.gc();
                                Config.pause(10L);
                                imageGrid[0][idx >> 1] = Sprite.fromPixels(pixels, w, h, true);
                            }
                        }
                    }
                    catch (Exception ex) {
                        final String cause = "exc 1: " + ex;
                    }
                    System.gc();
                    Config.pause(10L);
                    Thread.yield();
                    ++idx;
                }
                in.close();
                System.gc();
            }
            catch (Exception ex3) {
                final String cause = "exc 2: " + ex3;
            }
        }
    }

	/**
	 * "/d0" holds 26 byte tables and then 18 short tables. Each starts with a short element count.
	 * On any read error the loader stops, leaving the rest of the tables null.
	 */
	private void loadTableSet()
    {
        try {
            DataInputStream in = new DataInputStream(Config.openAsset("/d0"));
            tableBytes = new byte[26][];
            tableShorts = new short[18][];
            for (int i = 0; i < 26; ++i) {
                final short count = in.readShort();
                tableBytes[i] = new byte[count];
                for (int b = 0; b < count; ++b) {
                    tableBytes[i][b] = in.readByte();
                }
            }
            for (int j = 0; j < 18; ++j) {
                final short count = in.readShort();
                tableShorts[j] = new short[count];
                for (int k = 0; k < count; ++k) {
                    tableShorts[j][k] = in.readShort();
                }
            }
            in.close();
            System.gc();
        }
        catch (Exception ex) {}
    }

	/**
	 * "/ml" starts with a level count byte. Each level then has a short length, that many shorts,
	 * and exactly 30 stat shorts.
	 */
	private void loadLevelLists()
    {
        try {
            DataInputStream raw = new DataInputStream(Config.openAsset("/ml"));
            byte count = raw.readByte();
            levelShorts = new short[count][];
            levelStats = new short[count][30];
            for (int i = 0; i < count; ++i) {
                final short size = raw.readShort();
                levelShorts[i] = new short[size];
                for (int j = 0; j < size; ++j) {
                    levelShorts[i][j] = raw.readShort();
                }
                for (int k = 0; k < 30; ++k) {
                    levelStats[i][k] = raw.readShort();
                }
            }
        }
        catch (Exception ex) {}
    }

	/**
	 * Probes "/s0m", "/s1m" and so on, and returns how many exist in a row. A gap in the numbering
	 * stops the count.
	 */
	private static byte countSoundFiles()
    {
        int count = 0;
        while (true) {
            InputStream in = Config.openAsset("/s" + count + "m");
            if (in == null) {
                return (byte) count;
            }
            try {
                in.close();
            }
            catch (IOException ex) {}
            ++count;
        }
    }

	/**
	 * Runs at the start of every frame. A pause request stops sound and drops keys. While paused,
	 * each frame sleeps 300 ms. A resume takes effect only once the screen is showing again, and
	 * it restarts the music unless a new pause has already arrived.
	 */
	private void updatePauseState()
    {
        if (pauseRequested) {
            pauseRequested = false;
            paused = true;
            stopSound();
            Config.pause(100L);
            pendingKey = -1;
        }
        if (paused) {
            Config.pause(300L);
            pendingKey = -1;
        }
        if (resumeRequested) {
            if (!isShowing()) {
                return;
            }
            resumeRequested = false;
            paused = false;
            Config.pause(300L);
            if (!pauseRequested) {
                updateSound(false);
            }
            pendingKey = -1;
        }
        // With SNDCHK on, restarts the music whenever nothing is playing and no pause or resume is
        // pending.
        if (soundCheckEnabled && !paused && !resumeRequested && !pauseRequested && soundEnabled && SoundPlayer.supported && (null == soundTrack || !SoundPlayer.isPlaying())) {
            Config.pause(100L);
            updateSound(false);
            Config.pause(100L);
        }
    }

	/**
	 * Shows up to five splash images in order, skipping any that fail to load. Each background
	 * fades over 15 steps of 16 ms from the previous colour to the image's colour. The image then
	 * stays for 1600 ms, except the last one.
	 */
	private void loadBanner()
    {
        frameCounter *= 3;
        bannerWidth = screenWidth / 3;
        final String key = new String(new byte[] { 73, 78, 83 });
        if (Config.getInt(key, 0) > 0) {
            bannerWidth = Config.getInt(key, 0) / 3;
        }
        final String[] files = { "/prov.png", "/prov2.png", "/gg", "/hc", "/l2" };
        final int[] colors = { Config.getInt("ProvColor", 16777215), Config.getInt("ProvColor2", 16777215), 4156, 0, 0 };
        currentColor = 0;
        final AbstractGraphics g = graphics[1];
        final int width = sprites[1].getWidth();
        final int height = sprites[1].getHeight();
        g.clipRect(0, 0, width, height);
        g.setColor(currentColor);
        g.fillRect(0, 0, width, height);
        bannerImage = null;
        reset();
        int prevColor = 0;
        for (int i = 0; i < files.length; ++i) {
            bannerImage = null;
            try {
                bannerImage = Sprite.load(files[i]);
            }
            catch (Exception ex) {}
            if (null != bannerImage) {
                if (prevColor > -1) {
                    // fade from the previous background colour in 15 steps
                    final int targetColor = colors[i];
                    int r = prevColor >> 16 & 0xFF;
                    int grn = prevColor >> 8 & 0xFF;
                    int blu = prevColor & 0xFF;
                    // Example: fading from 0 to 0xFFFFFF gives a step of 255/15 = 17 per channel.
                    // The fade frames go up to 238, and the fill after the loop sets the exact
                    // target.
                    final int stepR = ((targetColor >> 16 & 0xFF) - r) / 15;
                    final int stepG = ((targetColor >> 8 & 0xFF) - grn) / 15;
                    final int stepB = ((targetColor & 0xFF) - blu) / 15;
                    for (int step = 0; step < 15; ++step) {
                        currentColor = (r << 16 | grn << 8 | blu);
                        g.setColor(currentColor);
                        g.fillRect(0, 0, width, height);
                        reset();
                        Config.pause(16L);
                        r += stepR;
                        grn += stepG;
                        blu += stepB;
                    }
                }
                else {
                    currentColor = colors[i];
                    g.setColor(currentColor);
                    g.fillRect(0, 0, width, height);
                    reset();
                    Config.pause(280L);
                }
                currentColor = colors[i];
                g.setColor(currentColor);
                g.fillRect(0, 0, width, height);
                g.drawImage(bannerImage, width / 2, height / 2, 3);
                reset();
                if (i < files.length - 1) {
                    Config.pause(1600L);
                }
                prevColor = currentColor;
            }
        }
        bannerImage = null;
        reset();
        Config.collectGarbage();
        // bannerImage is cleared before resolveBanner runs, so the splash images can be collected
        // first.
        TextLayout.glyphAdvances[TextLayout.CODE_A] = BattleSimulator.resolveBanner(aw, Config.settingsTable, new String(TextLayout.labelsA[TextLayout.CODE_A]), bannerWidth);
    }

	private static final void updateOrientation()
    {
        if ((1 == orientationMode && screenWidth > screenHeight) || (2 == orientationMode && screenHeight > screenWidth)) {
            isLandscape = true;
        }
        else {
            isLandscape = false;
        }
    }

	/**
	 * Example: a view height of 320 gives pageRows (319/20)+1 = 16, listHeight 320, maxY 340
	 * (listSize is not more than listHeight+20), and barX 312. levelTable and rowFlags get
	 * pageRows+2 rows, which is 18 here.
	 */
	private void initLayout()
    {
        listSize = (short) (getViewHeight() / 1);
        pageRows = (byte) ((listSize - 1) / 20 + 1);
        listHeight = (short) (listSize * 1);
        maxY = listSize > listHeight + 20 ? listSize : (listHeight + 20);
        levelTable = new short[pageRows + 2][10];
        barX = (short) (listSize - 8);
        rowFlags = new byte[pageRows + 2][11];
    }

	/**
	 * Returns -1 for no tracks and 0 for one track. With more tracks it keeps drawing until the
	 * result differs from previous. Example: with count 2 and previous 0, only 1 can come back.
	 */
	private static byte pickRandomSound(final byte count, final byte previous)
    {
        byte choice = (byte) -1;
        if (1 == count) {
            choice = 0;
        } else if (1 < count) {
            do {
                choice = (byte) Config.randomInRange(0, count - 1);
            } while (choice == previous);
        }
        return choice;
    }

	private static int checkPair(final AppBase a, final String b)
    {
        return null != a && null != b ? -57880 : 9854;
    }

	/**
	 * Each layer starts black, with the clip covering the whole sprite.
	 */
	private void createLayer(final int index, final int width, final int height)
    {
        sprites[index] = Sprite.create(width, height);
        graphics[index] = sprites[index].getGraphics();
        graphics[index].clipRect(0, 0, sprites[index].getWidth(), sprites[index].getHeight());
        graphics[index].setColor(0);
        graphics[index].fillRect(0, 0, sprites[index].getWidth(), sprites[index].getHeight());
    }

	/**
	 * Shows a MessageBox with optional accept (type 4) and back (type 3) commands. It then blocks
	 * the calling thread, polling every 30 ms until commandAction stores a reply, and returns true
	 * only for accept. An icon that fails to load is shown as no icon. This screen is shown again
	 * afterwards.
	 */
	private final boolean tryVerify(final String title, final String message, final String ok, final String back, final String iconPath)
    {
        purchaseResult = null;
        Sprite sprite;
        if (null != iconPath) {
            try {
                sprite = Sprite.load(iconPath);
            }
            catch (Exception ex) {
                sprite = null;
            }
        }
        else {
            sprite = null;
        }
        final MessageBox box = new MessageBox(title, message, sprite, Singleton.instance);
        if (null != ok) {
            purchaseItemA = new Command(ok, 4, 0);
            box.handleCommand(purchaseItemA);
        }
        if (null != back) {
            purchaseItemB = new Command(back, 3, 1);
            box.handleCommand(purchaseItemB);
        }
        box.setListener(this);
        Config.midlet.display.show(box);
        while (null == purchaseResult) {
            Config.pause(30L);
        }
        final boolean result = purchaseResult == purchaseItemA;
        purchaseResult = null;
        purchaseItemA = (purchaseItemB = null);
        Config.midlet.display.show(this);
        return result;
    }

	/**
	 * With addLine true, appends the string and rewrites the whole store, returning whether the
	 * write worked. With false, it only sets exitRequested and returns true. The lock is
	 * re-entered inside saveLines on the same thread.
	 */
	public static final boolean saveLine(final String v, final boolean addLine)
    {
        synchronized (savedLines) {
            boolean success;
            if (addLine) {
                savedLines.addElement(v);
                success = saveLines();
            }
            else {
                exitRequested = true;
                success = true;
            }
            return success;
        }
    }

	/**
	 * Reads soft-key codes and sound limits, then clamps soundVolume to the range soundMin to
	 * soundMaxTier. The upper bound is checked first. Example: PRODY 5 with PRODMAX 2 gives 2.
	 */
	private void loadSettings()
    {
        keyLeftSoft1 = Config.getInt("LSK1", -6);
        keyLeftSoft2 = Config.getInt("LSK2", -6);
        keyRightSoft1 = Config.getInt("RSK1", -7);
        keyRightSoft2 = Config.getInt("RSK2", -7);
        soundVolume = (byte) (Config.getInt("PRODY", 2) & 0xFF);
        soundMaxTier = (byte) (Config.getInt("PRODMAX", 2) & 0xFF);
        soundMin = (byte) Config.getInt("PRODMIN", 0);
        TextLayout.glyphAdvances[TextLayout.CODE_B] = BattleMapView.resolveBanner(aw, Config.settingsTable, new String(TextLayout.labelsA[TextLayout.CODE_B]), bannerWidth);
        if (soundVolume > soundMaxTier) {
            soundVolume = soundMaxTier;
        }
        else if (soundVolume < soundMin) {
            soundVolume = soundMin;
        }
        soundCheckEnabled = Config.getBoolean("SNDCHK", false);
    }

	/**
	 * Parses the product id and writes its four big-endian bytes into keyBytes twice. Example: 258
	 * (0x102) gives 0,0,1,2,0,0,1,2. This must run before loadData decodes "/a".
	 */
	private final void applyKey()
    {
        playerIdText = Config.productId;
        int keyVal = Integer.parseInt(playerIdText);
        for (int i = 0; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte)(keyVal >> 8 * (3 - i % 4) & 0xFF);
        }
    }

	/**
	 * Blocks the game thread for as long as the orientation does not match, repainting every 50 ms
	 * and dropping keys. Only a later setOffset with a matching size releases it.
	 */
	private void waitWhileBusy()
    {
        while (isLandscape) {
            if (null == waitImage) {
                try {
                    waitImage = Sprite.load("/wd");
                }
                catch (IOException ex) {}
            }
            reset();
            Config.pause(50L);
            pendingKey = -1;
        }
    }

	/**
	 * Waits until this screen is the current display, which start3 requests before starting the
	 * thread. frameCounter is raised once the wait ends.
	 */
	private final void waitForTurn()
    {
        Thread.yield();
        do {
            reset();
            Config.pause(15L);
        } while (Display.getCurrent() != this);
        frameCounter += 24;
    }

	private static final void startWorker()
    {
        if (!workerStarted) {
            workerStarted = true;
            new Thread(new AdReportTask()).start();
            Thread.yield();
        }
    }

	/**
	 * Record 1 holds an int count followed by that many UTF strings, and they are appended to
	 * savedLines. If the store is missing or unreadable, the list keeps whatever it already holds.
	 */
	private static final void loadSavedLines()
    {
        synchronized (savedLines) {
            RecordStore rs = null;
            try {
                rs = RecordStore.open(Config.decodeUtf(storeKeyBytes, true), false);
                final byte[] data = rs.readRecord(1);
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int count = in.readInt(), i = 0; i < count; ++i) {
                    savedLines.addElement(in.readUTF());
                }
                Config.closeInput(in);
            }
            catch (Exception e) {}
            finally {
                Config.releaseStore(rs);
            }
        }
    }

	/**
	 * Serialises the count and every string, deletes the old store, recreates it and adds one
	 * record. It returns false if anything after the delete fails.
	 */
	static final boolean saveLines()
    {
        synchronized (savedLines) {
            boolean success = false;
            RecordStore rs = null;
            try {
                final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                final DataOutputStream out = new DataOutputStream(bstream);
                final int count = savedLines.size();
                out.writeInt(count);
                for (int i = 0; i < count; ++i) {
                    out.writeUTF((String)savedLines.elementAt(i));
                }
                final byte[] data = bstream.toByteArray();
                Config.closeOutput(out);
                final String k = Config.decodeUtf(storeKeyBytes, true);
                try {
                    RecordStore.deleteRecordStore(k);
                }
                catch (Exception ex2) {}
                rs = RecordStore.open(k, true);
                rs.addRecord(data, 0, data.length);
                success = true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                Config.releaseStore(rs);
            }
            return success;
        }
    }

	/**
	 * Runs once the loop has ended. On a first launch with an install id, the AdFetcher offer is
	 * tried. If that did not succeed and an alternate URL exists, the purchase has been offered
	 * and it is not done yet, the player is asked. A yes is saved and followed by waitReady.
	 */
	private final void promptPurchaseCheck()
    {
        boolean ok = false;
        if (null != Config.installId && gameView.launchCount <= 1) {
            ok = AdFetcher.show(null, TextView2.getHint(11), TextView2.getHint(12), true);
            if (ok) {
                waitReady();
            }
        }
        if (null != Config.alternateUrl && !GameState.purchaseDone && !ok && GameState.purchaseOffered) {
            GameState.purchaseDone = promptPurchase();
            if (GameState.purchaseDone) {
                saveFlags();
                waitReady();
            }
        }
    }

	private final boolean promptPurchase()
    {
        final boolean result =
            tryVerify(APP_TITLE, TextView2.getHint(18), TextView2.getHint(19), TextView2.getHint(12), (String) null);
        if (result) {
            // The alternate URL is pinged only after the player accepts.
            Config.pingUrl(Config.alternateUrl);
        }
        return result;
    }

	/**
	 * Pauses 4 s, waits until the screen is showing again, then allows another 500 ms.
	 */
	private final void waitReady()
    {
        Config.pause(4000L);
        while (!isShowing()) {
            Config.pause(100L);
        }
        Config.pause(500L);
    }

	/**
	 * Reads a format byte, the purchase flag and the last visit time. Any read error leaves the
	 * GameState values that were already there.
	 */
	private static void loadFlags()
    {
        synchronized (prefsKeyBytes) {
            final DataInputStream in = Config.openSignedStream(Config.decodeUtf(prefsKeyBytes, true));
            try {
                in.readByte();
                GameState.purchaseDone = in.readBoolean();
                GameState.lastVisitTime = in.readLong();
            }
            catch (Exception ex) {}
            Config.closeInput(in);
        }
    }

	/**
	 * Writes the same layout that loadFlags reads: format byte 1, the purchase flag and the last
	 * visit time. Errors are ignored.
	 */
	private static void saveFlags()
    {
        synchronized (prefsKeyBytes) {
            try {
                final ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                final DataOutputStream out = new DataOutputStream(bstream);
                out.writeByte(1);
                out.writeBoolean(GameState.purchaseDone);
                out.writeLong(GameState.lastVisitTime);
                final byte[] data = bstream.toByteArray();
                Config.closeOutput(out);
                Config.saveBytes(Config.decodeUtf(prefsKeyBytes, true), data);
            }
            catch (Exception ex) {}
        }
    }

	private final void drawBars(AbstractGraphics g)
    {
        for (int i = 0; i < 5; ++i) {
            g.setColor(colorValues[i]);
            g.fillRect(colorOffsets[i] + 85, barX + colorIndices[i], colorBytes[i], colorSteps[i] + 0);
        }
    }

	/**
	 * Checks that the byte at textPos+offset is an ASCII lowercase letter, code 97 to 122.
	 */
	public static final boolean isLowerAlpha(final int offset)
    {
        return (GameState.textBuffer[GameState.textPos + offset] & 0xFF) >= 97 && (GameState.textBuffer[GameState.textPos + offset] & 0xFF) <= 122;
    }

	/**
	 * Copies layer 1 to the screen at (-15,-10), clearing the touch counters, unless the overlay
	 * is hidden and one of the listed screens is showing. If gameView is still null, the layer is
	 * always drawn.
	 */
	private final void drawHud(AbstractGraphics g)
    {
        if (null == gameView || gameView.overlayShown || 9 != gameView.screenId && 10 != gameView.screenId && 11 != gameView.screenId && 57 != gameView.screenId && 58 != gameView.screenId
                && 116 != gameView.screenId && 121 != gameView.screenId && 122 != gameView.screenId) {
            g.drawImage(sprites[1], -15, -10, 0);
            touchState = 0;
            touchCounter = 0;
        }
    }

	/**
	 * True when the letter at offset is lowercase and the nearest non-space before it, looking
	 * back to lineStart, is '.', '!' or '?'. Only spaces before it also gives true. Example: in
	 * "end. a" the 'a' gives true, and in "end a" it gives false.
	 */
	public static final boolean isSentenceEnd(final int n)
    {
        if (isLowerAlpha(n)) {
            for (int i = GameState.textPos - 1 + n; i >= GameState.lineStart; --i) {
                if (GameState.textBuffer[i] != 32) {
                    if (GameState.textBuffer[i] == 46 || GameState.textBuffer[i] == 33 || GameState.textBuffer[i] == 63) {
                        return true;
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

	private void drawLogo(AbstractGraphics g)
    {
        try {
            final int width = getViewWidth();
            final int height = getViewHeight();
            g.clipRect(0, 0, width, height);
            // Until the splash sets a colour, currentColor may still be -1, and the fill then
            // falls back to black.
            g.setColor((currentColor > -1) ? currentColor : 0);
            g.fillRect(0, 0, width, height);
        }
        catch (Throwable ex) {}
    }

	/**
	 * When the wait image is missing, the first paint only starts loading it, and it appears on
	 * the next paint.
	 */
	private void drawSplash(AbstractGraphics g)
    {
        try {
            final int width = getViewWidth();
            final int height = getViewHeight();
            g.setColor(0);
            g.clipRect(0, 0, width, height);
            g.fillRect(0, 0, width, height);
            if (null != waitImage) {
                g.drawImage(waitImage, width >> 1, height >> 1, 3);
            }
            else {
                try {
                    waitImage = Sprite.load("/wd");
                }
                catch (IOException ex2) {}
            }
        }
        catch (Throwable ex) {}
    }

	private void drawText(AbstractGraphics g)
    {
        try {
            g.clipRect(0, 0, 2000, 2000);
            // The error screen is white text on colour 255 (blue). The 2000-pixel clip and fill
            // cover any screen size.
            g.setColor(255);
            g.fillRect(0, 0, 2000, 2000);
            g.setColor(16777215);
            final TextLayout f = TextLayout.load(null, 0, true);
            final Vector rows = Config.wrapText(getViewWidth() - 2, pendingMessage, f);
            int y = 1;
            for (int i = 0; i < rows.size(); ++i) {
                g.drawString2((String)rows.elementAt(i), 1, y, 20);
                y += f.lineHeight;
            }
        }
        catch (Throwable ex) {}
        Config.pause(100L);
        // showMessage clears pendingKey, so only a key pressed after the message was shown calls
        // onSuspend, which ends the loop and then the app.
        if (pendingKey != -1) {
            onSuspend((String)null);
        }
    }

	/**
	 * Caps progress at 98 so the three inner bars never pass the 98-wide frame bar.
	 * setProgress(100) draws 98.
	 */
	private final void setProgress(final int val)
    {
        final int progress = (val <= 98) ? val : 98;
        final byte a = (byte)progress;
        colorBytes[4] = a;
        colorBytes[3] = a;
        colorBytes[2] = a;
        drawBars(graphics[1]);
        reset();
    }

	private void drawCredits(AbstractGraphics g)
    {
        try {
            g.clipRect(0, 0, 2000, 2000);
            g.setColor(16777215);
            g.fillRect(0, 0, 2000, 2000);
            g.setColor(0);
            final TextLayout f = TextLayout.load(null, 0, true);
            final Vector rows = Config.wrapText(getViewWidth() - 2, pendingCredits, f);
            int y = 1;
            for (int i = 0; i < rows.size(); ++i) {
                g.drawString2((String)rows.elementAt(i), 1, y, 20);
                y += f.lineHeight;
            }
        }
        catch (Throwable ex) {}
        Config.pause(100L);
    }

	/**
	 * Soft keys are checked before '#', '*' and the digits, so a soft key that shares a code with
	 * one of them still maps to 12 or 13. Other keys go through their game action: 8 becomes 16, 1
	 * becomes 14, 6 becomes 18, 2 becomes 15 and 5 becomes 17. Anything else, or a failure, gives
	 * -1.
	 */
	private byte mapKeyCode2(int keyCode)
    {
        int result;
        if (keyCode == keyLeftSoft1 || keyCode == keyLeftSoft2) {
            result = 12;
        }
        else if (keyCode == keyRightSoft1 || keyCode == keyRightSoft2) {
            result = 13;
        }
        else {
            switch (keyCode) {
                case '#': {
                    result = 10;
                    break;
                }
                case '*': {
                    result = 11;
                    break;
                }
                case '0': {
                    result = 0;
                    break;
                }
                case '1': {
                    result = 1;
                    break;
                }
                case '2': {
                    result = 2;
                    break;
                }
                case '3': {
                    result = 3;
                    break;
                }
                case '4': {
                    result = 4;
                    break;
                }
                case '5': {
                    result = 5;
                    break;
                }
                case '6': {
                    result = 6;
                    break;
                }
                case '7': {
                    result = 7;
                    break;
                }
                case '8': {
                    result = 8;
                    break;
                }
                case '9': {
                    result = 9;
                    break;
                }
                default: {
                    result = -1;
                    break;
                }
            }
            if (result == -1) {
                try {
                    final int gkc = getGameAction(keyCode);
                    if (gkc == 8) {
                        result = 16;
                    }
                    else if (gkc == 1) {
                        result = 14;
                    }
                    else if (gkc == 6) {
                        result = 18;
                    }
                    else if (gkc == 2) {
                        result = 15;
                    }
                    else if (gkc == 5) {
                        result = 17;
                    }
                }
                catch (Exception ex) {
                	result = -1;
                }
            }
        }
        return (byte) result;
    }

	/**
	 * Stores the current time as the last visit and writes it to the flags store right away.
	 */
	public static void touchTime()
    {
        GameState.lastVisitTime = System.currentTimeMillis();
        saveFlags();
    }

	/**
	 * gameMode -1 makes paint show the logo fill until initGame sets it. All six loaded flags
	 * start true, and keyPos starts at the beginning of the key.
	 */
	private void resetState()
    {
        running = false;
        tickCount = 0;
        stageIndex = 0;
        stageCounter = 0;
        frameTime = 0L;
        frameEndTime = 0L;
        touchCounter = 0;
        touchState = 0;
        soundVolume = 2;
        loadedD = true;
        loadedE = true;
        loadedF = true;
        loadedA = true;
        loadedB = true;
        loadedC = true;
        mapRow = 0;
        prevX = 0;
        prevY = 0;
        turnCounter = 0;
        gameMode = -1;
        sideIndex = 1;
        sideCounter = 0;
        loopCounter = 0;
        stateCounter = 0;
        keyPos = 0;
        pendingKey = -1;
        keyReady = true;
        keyRepeat = 0;
        productMode = 0;
    }

	/**
	 * "/a" holds 163 sections, each a 2-byte little-endian length followed by that many bytes.
	 * Nine tile groups follow, each a length followed by that many 16-bit little-endian entries.
	 * Every byte passes through readMapByte, starting at key position 0. The three remaining
	 * sections come unencoded from "/d".
	 */
	private void loadData()
    {
        System.gc();
        Thread.yield();
        mapData = new byte[6500];
        mapOffsets = new short[166];
        tileIndex = new short[1000];
        tileOffsets = new short[9];
        inStream = null;
        try {
            inStream = Config.openAsset("/a");
            keyPos = 0;
            if (null != inStream) {
                mapOffsets[0] = 0;
                for (int i = 0; i < 163; ++i) {
                    // Example: decoded bytes 16 and 1 give a length of 16 + 256 = 272. The running
                    // offsets must stay within the 6500 bytes of mapData.
                    final int l = readMapByte() + (readMapByte() << 8);
                    mapOffsets[i + 1] = (short)(mapOffsets[i] + l);
                    for (int j = 0; j < l; ++j) {
                        mapData[mapOffsets[i] + j] = (byte)readMapByte();
                    }
                }
                for (int i = 0; i < 9; ++i) {
                    final int l = readMapByte() + (readMapByte() << 8);
                    // tileOffsets[0] stays 0 and only eight starts are stored. The ninth group
                    // starts at tileOffsets[8] and is not recorded separately.
                    if (i < 8) {
                        tileOffsets[i + 1] = (short)(tileOffsets[i] + l);
                    }
                    for (int j = 0; j < l; ++j) {
                        final int x = readMapByte();
                        tileIndex[tileOffsets[i] + j] = (short)(x + (readMapByte() << 8));
                    }
                }
            }
            inStream.close();
            inStream = null;
            inStream = Config.openAsset("/d");
            if (null != inStream) {
                // Skips a 4-byte header. Section 163 takes 2 bytes and sections 164 and 165 take 1
                // byte each. Each offset moves on by its length plus 10, so mapOffsets[164] is
                // mapOffsets[163]+12.
                for (int i = 0; i < 4; ++i) {
                    inStream.read();
                }
                for (int i = 163; i < 166; ++i) {
                    int l = 2;
                    switch (i) {
                        case 164: {
                            l = 1;
                            break;
                        }
                        case 165: {
                            l = 1;
                            break;
                        }
                        default:
                            break;
                    }
                    if (i < 165) {
                        mapOffsets[i + 1] = (short)(mapOffsets[i] + l + 10);
                    }
                    if (l > 0) {
                        inStream.read(mapData, mapOffsets[i], l);
                    }
                }
            }
            inStream.close();
            inStream = null;
        }
        catch (IOException ex) {}
    }

	/**
	 * Shows the screen before starting the thread, because waitForTurn in initGame spins until
	 * this screen is current.
	 */
	public final void start3()
    {
        aw.display.show(this);
        new Thread(this).start();
    }

	/**
	 * Runs on the display side. An unmapped key leaves the previous pendingKey in place. A mapped
	 * key resets keyRepeat, clears keyReady and resets the idle count. Keys 16, 5, 1, 3, 7 and 9
	 * in gameMode 1 also move productMode.
	 */
	@Override
    protected final void onKeyPressed(final int keyCode)
    {
        final byte backup = pendingKey;
        pendingKey = mapKeyCode2(keyCode);
        if ((pendingKey == 16 || pendingKey == 5 || pendingKey == 1 || pendingKey == 3 || pendingKey == 7 || pendingKey == 9) && 1 == gameMode) {
            if (0 == productMode) {
                productMode = 6;
            }
            else {
                productMode = 7;
            }
        }
        if (-1 != pendingKey) {
            keyReady = false;
            keyRepeat = 0;
        }
        else {
            pendingKey = backup;
        }
        if (null != gameView) {
            gameView.idleTicks = 0;
        }
        System.currentTimeMillis();
        keyHeld = true;
    }

	/**
	 * In mode 0 while link cards are visible, a tap inside a card's rectangle (edges included)
	 * pings its URL, drops the key, and is not passed on to gameView.
	 */
	@Override
    protected final void onPointerPressed(final int x, final int y)
    {
        if (null != gameView) {
            if (gameMode == 0 && Config.linksEnabled && canDrawPanels()) {
                for (int i = 0; i < Config.linkRects.length; ++i) {
                    if (Config.linkRects[i] != null && x >= Config.linkRects[i][0] && x <= Config.linkRects[i][0] + Config.linkRects[i][2] &&
                            y >= Config.linkRects[i][1] && y <= Config.linkRects[i][1] + Config.linkRects[i][3]) {
                        Config.pingUrl(Config.linkUrls[i]);
                        pendingKey = -1;
                        return;
                    }
                }
            }
            gameView.handlePointerPressed(x, y);
            if (1 == gameMode) {
                if (0 == productMode) {
                    productMode = 6;
                }
                else {
                    productMode = 7;
                }
            }
            keyReady = false;
            keyRepeat = 0;
            gameView.idleTicks = 0;
            keyHeld = false;
        }
    }

	/**
	 * Priority order: an error message hides everything, then credits, then the orientation wait
	 * screen, then the logo fill while gameMode is -1, then the normal layer blit. Notice lines
	 * are drawn over every case except the error message.
	 */
	@Override
    protected final void paint(final AbstractGraphics g)
    {
        if (pendingMessage != null) {
            drawText(g);
        }
        else {
            if (pendingCredits != null) {
                drawCredits(g);
            }
            else if (isLandscape) {
                drawSplash(g);
            }
            else if (gameMode == -1) {
                drawLogo(g);
            }
            else {
                drawHud(g);
            }
            if (noticeLine1 != null) {
                g.clipRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString2(noticeLine1, 1, 1, 20);
                g.drawString2(noticeLine2, 1, 15, 20);
            }
        }
    }

	/**
	 * Stops the main loop and the sender loop, and closes the socket once the view reports an
	 * online state. If gameView is still null, the exception is absorbed. Only the first URL is
	 * kept for run to ping.
	 */
	public final void onSuspend(final String url)
    {
        stopSound();
        running = false;
        if (null != saveData) {
            saveData.running = false;
        }
        try {
            if (gameView.onlineState >= 1) {
                network.close();
            }
        }
        catch (Exception ex) {}
        if (this.pendingUrl == null && url != null) {
            this.pendingUrl = url;
        }
        Thread.yield();
    }

	/**
	 * Picks a track when none has been chosen or when forced, using at most maxSoundTracks of the
	 * found files. It builds a new looping player when none exists or when forced, and starts it
	 * if nothing is playing. stopSound can be called inside because Java monitors are re-entrant.
	 */
	final void updateSound(final boolean force)
    {
        synchronized (soundLock) {
            if (soundEnabled) {
                try {
                    if (lastSoundIndex < 0 || force) {
                        lastSoundIndex = pickRandomSound((byte) Math.min(soundCount, maxSoundTracks), lastSoundIndex);
                    }
                    if (SoundPlayer.supported && lastSoundIndex >= 0) {
                        if (null == soundTrack || force) {
                            if (null != soundTrack) {
                                stopSound();
                            }
                            soundTrack = new SoundPlayer(new String[] { "/s" + (int) lastSoundIndex }, Config.getInt("SMTYPE", 0));
                            Thread.yield();
                            Config.getSetting("SMPRIOR");
                            Config.pause(20L);
                            Config.getInt("SMLEVEL", -1);
                        }
                        if (!SoundPlayer.isPlaying()) {
                            soundTrack.play(0, -1);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

	@Override
    public final void commandAction(final Command command)
    {
        if (command == purchaseItemA || command == purchaseItemB) {
            purchaseResult = command;
        }
    }

	/**
	 * Adds byte 35 of map section 0 to tickCount, so loadData must have run first. It returns the
	 * platform property, or an empty string when that property is missing.
	 */
	final String getPlatform()
    {
        tickCount += mapData[mapOffsets[0] + 35];
        String property = System.getProperty("microedition.platform");
        return property == null ? "" : property;
    }

	/**
	 * Only the release of the same mapped key counts. After a repeat, keys outside mask 0x13faa
	 * are cleared. That mask keeps codes 1, 3, 5, 7 to 13 and 16, and clears 0, 2, 4, 6, 14, 15,
	 * 17 and 18.
	 */
	@Override
    protected final void onKeyReleased(final int keyCode)
    {
        if (pendingKey == mapKeyCode2(keyCode)) {
            keyReady = true;
            if (0 < keyRepeat && -1 != pendingKey && (0x13faa & 1 << pendingKey) == 0) {
                pendingKey = -1;
            }
        }
    }

	@Override
    protected final void onPointerReleased(final int x, final int y)
    {
        if (null != gameView) {
            // Releases are not passed to gameView while input is locked, but keyReady and the
            // repeat clearing still apply.
            if (!GameState.inputLocked) {
                gameView.handlePointerReleased(x, y);
            }
            keyReady = true;
            if (0 < keyRepeat && -1 != pendingKey && (0x13faa & 1 << pendingKey) == 0) {
                pendingKey = -1;
            }
        }
    }

	/**
	 * Prepends the decoded prefix and clears pendingKey, so drawText waits for a fresh key before
	 * it suspends.
	 */
	public final void showMessage(String error)
    {
        pendingMessage = Config.decodeUtf(errorPrefixBytes, true) + error;
        pendingKey = -1;
        reset();
        Config.pause(100L);
    }

	/**
	 * This callback only asks for a pause. The game thread applies it on its next frame.
	 */
	@Override
    public final void onShown()
    {
        pauseSession();
    }

	@Override
    protected final void onPointerDragged(final int x, final int y)
    {
        if (null != gameView) {
            keyReady = false;
            gameView.handlePointerDragged(x, y);
        }
    }

	@Override
    public final void onUpdate()
    {
        resumeSession();
    }

	/**
	 * Stores the new size and recomputes the orientation wait, which may release or start
	 * waitWhileBusy.
	 */
	@Override
    protected final void setOffset(final int w, final int h)
    {
        screenWidth = w;
        screenHeight = h;
        updateOrientation();
    }

	/**
	 * Stops sound at once instead of waiting for the next frame, and cancels any pending resume.
	 */
	public final void pauseSession()
    {
        stopSound();
        pauseRequested = true;
        resumeRequested = false;
    }

	/**
	 * Cancels any pending pause. updatePauseState applies the resume only once the screen is
	 * showing.
	 */
	public final void resumeSession()
    {
        resumeRequested = true;
        pauseRequested = false;
    }

	/**
	 * Restarts the existing player, or builds one through updateSound when none exists.
	 */
	final void playSoundOnce()
    {
        if (soundEnabled) {
            synchronized (soundLock) {
                try {
                    if (null == soundTrack) {
                        updateSound(false);
                    }
                    else if (!SoundPlayer.isPlaying()) {
                        soundTrack.play(0, -1);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Stops playback but keeps the player, so playSoundOnce can start it again.
	 */
	final void pauseSound()
    {
        if (soundEnabled) {
            synchronized (soundLock) {
                try {
                    if (null != soundTrack) {
                        soundTrack.stop();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Releases the player and clears the reference, so the next updateSound builds a new one.
	 */
	final void stopSound()
    {
        synchronized (soundLock) {
            try {
                if (null != soundTrack) {
                    soundTrack.release();
                    soundTrack = null;
                    Config.collectGarbage();
                }
            }
            catch (Exception ex) {}
        }
    }

	protected final boolean promptRegister()
    {
        return tryVerify(APP_TITLE, TextView2.getHint(17), TextView2.getHint(6), TextView2.getHint(12), (String) null);
    }

	/**
	 * A failure in init or the loop is shown as a "G " message for 5 s. After that the normal
	 * shutdown path runs: stop sound, ping the pending URL (with 2 s more in debug mode), run the
	 * purchase prompts, finish the pending task and exit.
	 */
	@Override
    public final void run()
    {
        try {
            initGame();
            runGameLoop();
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            showMessage("G " + ex);
            Config.pause(5000L);
        }
        stopSound();
        if (null != pendingUrl) {
            Config.pingUrl(pendingUrl);
        }
        if (null != pendingUrl && Config.debugMode) {
            Config.pause(2000L);
        }
        promptPurchaseCheck();
        if (null != Config.pendingTask) {
            Config.pendingTask.finish();
        }
        aow2ol.exitApp();
    }
}
