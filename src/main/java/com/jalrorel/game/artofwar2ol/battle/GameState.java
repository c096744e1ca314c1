/*
 * Keeps the battle package's shared state in static fields: scratch buffers, fixed lookup tables,
 * counters, flags and references to one ArtOfWarGameThread, BattleSimulator, TextView2 and
 * PacketSender. The class has no instance fields, so every value is process-wide. Other classes
 * read and write these fields directly with no locking, so a thread such as PacketSender's sender
 * thread must coordinate its own access. Arrays declared final are allocated once at class
 * initialization and reused. Fields that start as null must be assigned before anything reads
 * them.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.ViewContainer;
import com.jalrorel.game.artofwar2ol.EditableField;

/**
 * Final and holding only static members, so the class acts as a global store rather than an object
 * that carries state.
 */
public final class GameState {
    /**
     * One 3000-byte buffer is shared by every caller. Two users running at the same time would
     * overwrite each other's bytes.
     */
    static final byte[] packetBuffer = new byte[3000];

    static int fieldJ = 0;
    static int fieldK = 0;
    static byte keyByteA = 0;

    static final short[] frameShorts = new short[21];
    static final short[] delayShorts = new short[20];
    static final byte[] delayBytes = new byte[20];
    static final byte[] mapBytes = new byte[20];
    static final short[] idShorts = new short[20];
    static final byte[][] tableG = new byte[17][20];
    static final byte[] tableH = new byte[24000];
    static final short[] tableI = new short[21];
    public static int indexA = 0;
    static int indexG = 0;
    static int indexL = 0;
    static int indexN = 0;
    static int indexP = 0;
    static int indexS = 0;
    static boolean flagW = false;
    static int indexX = 0;
    static long timeY = 0L;
    static int indexZ = 0;
    static int indexAa = 0;
    static int indexAb = 0;
    static int indexAc = 0;
    static int indexAd = 0;
    static int indexAe = 0;
    /**
     * PacketSender reads this. When a send times out, queued slots are cleared only if it is
     * non-zero. A negative status counts as a failed send when it is zero.
     */
    static int levelAg = 0;
    static int indexAi = 0;
    static int indexAk = 0;
    static byte byteAl = 0;
    static int indexAn = 0;
    static int indexAp = 0;
    static int indexAr = 0;
    static int indexAt = 0;
    static int indexAv = 0;
    static byte[] bufferAw = null;
    static int indexAx = 0;
    static int indexAy = 0;
    static int indexAz = 0;

    /**
     * PacketSender reads gameMode, menuActive, mapOffsets and mapData through this reference. It
     * must be assigned before a send attempt or loadStrings runs, or those reads throw
     * NullPointerException.
     */
    public static ArtOfWarGameThread config;
    public static BattleSimulator server;
    public static TextView2 text;
    /**
     * Declared as a PacketSender, so it can hold the queue object whose sender thread reads the
     * fields above.
     */
    public static PacketSender messages;

    static byte keyByteB = 0;
    static long keyLong = 0L;
    static byte[][] tablesAD;
    static byte[][] tablesAE;
    static byte[] bufferAF;

    public static byte[] bufferBS;
    /**
     * Stays null until some code assigns it. Concatenating it before then yields the text "null".
     */
    public static String hostName = null;

    /**
     * These four tables are final, so the references never change. Their elements can still be
     * overwritten by any class in the package.
     */
    static final byte[] tableJ = new byte[]{-1, 10, 20, 40, -1, -1, 41, 41, 43, -1, 114, 83, -1, -1, 44, -1, 16, 83};
    static final byte[] tableK = new byte[]{-1, -1, 108, -1, -1, 110, 41, 43, 112, 109, 109, 91};
    static final byte[] tableL = new byte[]{83, 41, 41, 41, 41, 43, 43, 43, 43};
    static final byte[] tableM = new byte[]{-1, -1, 71, 83, 113};

    static final byte[] bufferS = new byte[1000];
    static final byte[] bufferW = new byte[15000];

    /**
     * Starts at -1, unlike its neighbours, which take Java's default of 0.
     */
    static int indexR = -1;
    static ViewContainer canvasBj = null;
    static Command spriteBk = null;
    static Command spriteBl = null;
    static EditableField bitmapBm = null;

    static int indexBf = 0;
    static int indexBg = 0;

    /**
     * Protected on a final class can never serve a subclass. These fields are reachable only
     * through the package access that protected also grants.
     */
    protected static int stepA = 0;
    protected static int stepB = 0;
    protected static int stepC = 0;
    protected static int stepD = 0;
    protected static int stepE = 0;
    protected static int stepF = 0;
    protected static int stepG = 0;
    protected static int stepH = 0;
    protected static int stepI = 0;
    protected static int stepJ = 0;
    protected static int stepK = 0;
    protected static int stepL = 0;
    protected static int stepM = 0;
    protected static int stepN = 0;
    protected static int stepO = 0;
    protected static int stepP = 0;
    protected static byte stepQ = 0;
    protected static int stepR = 0;
    protected static int stepS = 0;
    protected static int stepT = 0;
    protected static int stepU = 0;
    protected static int stepV = 0;
    protected static int stepW = 0;
    protected static int stepX = 0;
    protected static int stepY = 0;
    static int stepCh = 0;
    protected static int stepCk = 0;
    protected static int stepCl = 0;
    protected static long stepCm = 0L;
    protected static int stepCn = 0;
    protected static int stepCo = 0;
    protected static int stepCp = 0;
    protected static int stepCq = 0;
    protected static int stepCr = 0;
    protected static int stepCs = 0;
    protected static boolean stepFlag = false;
    protected static int stepCu = 0;
    protected static int stepCv = 0;
    protected static int stepCw = 0;
    protected static int stepCx = 0;
    protected static int stepCy = 0;
    protected static int stepCz = 0;
    protected static boolean flagDA = false;
    protected static byte byteDB = 0;
    protected static byte byteDC = 0;
    protected static boolean flagDD = false;
    protected static boolean flagDE = false;
    protected static long timeDF = 0L;
    /**
     * The outer array and each row must be allocated before any index is read.
     */
    protected static int[][] tableDj = null;
    protected static byte byteDk = 0;
    protected static byte byteDl = 0;
    protected static byte byteDm = 0;
    protected static int countDn = 0;
    protected static int countDo = 0;
    protected static int countDp = 0;
    protected static int countDq = 0;
    protected static int countDr = 0;
    protected static int countDs = 0;
    protected static boolean flagDt = false;
    protected static int countDu = 0;
    protected static byte byteDw = 0;
    protected static boolean flagDx = false;
    protected static boolean flagDy = false;
    protected static boolean flagDz = false;

    static boolean flagN = false;
    static boolean flagO = false;
    static boolean flagP = false;
    static int indexQ = 0;
    static int indexT = 0;
    /**
     * PacketSender writes 9 here after a timed-out send that matches its mode and action check.
     * After an error status it writes the negated status, so -5 stores 5. In both cases it then
     * calls sendCommand(63, true).
     */
    static int indexU = 0;
    static byte byteV = 0;
    static int indexX2 = 0;
    static int indexY = 0;
    static int indexZ2 = 0;

    /**
     * Every array in this group starts as null. Each must be assigned a real array before first
     * use, or indexing throws NullPointerException.
     */
    static byte[] bufferB = null;
    static short[] shortsC = null;
    static byte[][] tablesD = null;
    static short[][] tablesE = null;
    static int[][] intsF = null;
    static byte[] bufferG = null;
    static byte[] bufferH = null;
    static byte[] bufferI = null;
    static byte[][] tablesL = null;
    static int[][] intsM = null;
    static byte[][] tablesN = null;
    static short[][] shortsO = null;
    static short[][] shortsP = null;
    static short[] shortsQ = null;
    static byte[] bufferR = null;
    static short[] shortsS = null;
    static byte[] bufferT = null;
    static byte[] bufferU = null;

    static final short[] shortsV = new short[7];
    static final int[] intsW = new int[2];
    static final int[] intsX = new int[2];
    static final int[] intsY = new int[2];
    static final byte[][] tablesZ = new byte[2][17];

    static final byte[] bufferAf = new byte[25];
    static final byte[] bufferAh = new byte[25];
    static final byte[] bufferAj = new byte[50];
    static final byte[] bufferAm = new byte[25];
    static final byte[] bufferAo = new byte[30];
    static final byte[] bufferAq = new byte[30];
    static final byte[] bufferAs = new byte[30];
    static final byte[] bufferAu = new byte[120];
    static final byte[] bytesAH = new byte[]{1, 2, 5, 10, 0, 0, 0, 0};
    static final short[] shortsAI = new short[50];
    static final String[][] stringsAJ = new String[3][50];
    /**
     * A public final array: no class can reassign the reference, but any class can change its 64
     * entries.
     */
    public static final byte[] keyCharsAK = new byte[]{72, 100, 50, 95, 98, 99, 71, 114, 86, 69, 68, 82, 102, 117, 122, 80, 73, 87, 66, 56, 78, 89, 45, 113, 81, 54, 109, 120, 76, 75, 90, 106, 52, 108, 79, 110, 53, 121, 74, 105, 77, 65, 116, 115, 97, 85, 88, 67, 84, 57, 112, 111, 119, 70, 49, 104, 103, 83, 48, 101, 51, 107, 118, 55};
    static final byte[] bufferAM = new byte[26];
    static final byte[] bufferAO = new byte[1000];
    static final byte[] bufferAQ = new byte[6];
    static final short[] shortsAR = new short[3];
    static final byte[] bufferAT = new byte[5];
    static final byte[][] tablesAU = new byte[2][6];
    static final short[] shortsAV = new short[3];
    static final byte[] bufferBa = new byte[25];

    static final byte[] bytesBb = new byte[]{10, 25, 50, 100};
    static final byte[] bytesBc = new byte[]{25, 50, 100};
    static final byte[] bufferBd = new byte[16];
    static final byte[] bufferBe = new byte[6];
    /**
     * Eleven int entries that rise strictly from 30 to 65535.
     */
    static final int[] intsBh = new int[]{30, 60, 120, 360, 720, 1440, 2880, 7200, 14400, 43200, 65535};
    static final byte[] bufferBi = new byte[5];
    public static int indexBn = 0;

    /**
     * These public arrays start as null and can be assigned from outside the package. Callers must
     * not index them before that.
     */
    public static byte[] bufferBo = null;
    public static short[] shortsBp = null;
    public static int[] intsBq = null;
    public static byte[] bufferBr = null;
    public static byte[] bufferBs = null;
    public static int[] intsBt = null;
    public static int[] intsBu = null;
    public static int[] intsBv = null;
    public static byte[][] tablesBw = null;
    public static int[][] intsBx = null;
    public static int[] intsBy = null;
    public static byte[] bufferBz = null;
    public static short[] shortsBA = null;
    public static byte[] bufferBB = null;
    public static short[] shortsBC = null;
    public static byte[] bufferBD = null;
    public static byte[] bufferBE = null;
    public static byte[] bufferBF = null;
    public static short[] shortsBG = null;
    public static short[] shortsBH = null;
    public static short[] shortsBI = null;
    public static short[] shortsBJ = null;
    public static int[] intsBK = null;
    public static short[][] tablesBL = null;
    public static byte[] bufferBM = null;
    public static short[] shortsBN = null;

    public static final byte[] bufferBU = new byte[]{0, 1, 14, 3, 15, 16, 17, 7, 18, 9, 12, 13, -1, 11, 10};
    public static final short[][] tablesBV = new short[2][7];
    public static final byte[] bufferBW = new byte[50];
    public static final byte[] bufferBX = new byte[50];
    public static final byte[] bufferBY = new byte[50];
    public static final byte[] bufferBZ = new byte[50];
    public static final byte[] bufferCa = new byte[50];
    public static final byte[] bufferCb = new byte[50];
    public static final byte[] bufferCc = new byte[50];
    public static final byte[] bufferCd = new byte[50];

    /**
     * Allocated eagerly as 128 rows of 128 bytes, 16384 bytes in all, whether or not it is used.
     */
    public static final byte[][] tablesCe = new byte[128][128];
    /**
     * Copies TextView2.charWidth once, when GameState is initialized. Later changes to that field
     * are not seen here.
     */
    static byte modeCf = TextView2.charWidth;
    static byte modeCg = 0;

    protected static String titleText = null;
    protected static int[] titleSizes = null;
    protected static String altTextA = null;
    protected static String altTextB = null;
    protected static int altIndexA = -1;
    protected static boolean altFlagA = false;
    protected static boolean altFlagB = false;
    protected static int altIndexB = -1;
    protected static boolean altFlagC = true;
    protected static byte altByteA = 0;
    protected static Object altObject = null;
    /**
     * All eight entries start at -1 rather than Java's default of 0.
     */
    protected static final int[] altSlots = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
    protected static byte altByteB = -1;

    public static short[] shortsDG = null;
    public static short[] shortsDH = null;
    public static final byte[] bufferDI = new byte[14];
    public static final byte[] bufferDJ = new byte[20];
    public static final byte[] bufferDK = new byte[2];
    public static final byte[] bufferDL = new byte[2];
    /**
     * Public and not final, so other classes can replace this host string at run time.
     */
    public static String apiHost = "game.example";
    public static String secondaryHost = "mirror.example";

    static {
        String baseUrl = "http://" + secondaryHost + "/srv/";
    }

    public static boolean flagDO = false;
    public static boolean flagDP = false;
    public static boolean flagDQ = false;
    public static boolean flagDR = false;
    public static boolean flagDS = false;
    public static long timeDT = 0L;
}
