package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.Command;
import com.jalrorel.game.artofwar2ol.EditableField;
import com.jalrorel.game.artofwar2ol.ViewContainer;

/**
 * Shared static state and fixed-size buffers. Every field is static, so all callers read and write
 * the same copy for the life of the class.
 */
public final class GameData {
    static final byte[] arrayA = new byte[3000];
    static final short[] arrayB2 = new short[21];
    static final short[] arrayC = new short[20];
    static final byte[] arrayD = new byte[20];
    static final byte[] arrayE = new byte[20];
    static final short[] arrayF = new short[20];
    /**
     * 17 rows of 20 bytes, for 340 bytes in all.
     */
    static final byte[][] arrayG = new byte[17][20];
    static final byte[] arrayH = new byte[24000];
    static final short[] arrayI = new short[21];
    /**
     * Lookup tables. Within them, -1 entries mark slots with no value.
     */
    static final byte[] arrayJ = {-1, 10, 20, 40, -1, -1, 41, 41, 43, -1, 114, 83, -1, -1, 44, -1, 16, 83};
    static final byte[] arrayK = {-1, -1, 108, -1, -1, 110, 41, 43, 112, 109, 109, 91};
    static final byte[] arrayL = {83, 41, 41, 41, 41, 43, 43, 43, 43};
    static final byte[] arrayM = {-1, -1, 71, 83, 113};
    static final byte[] arrayS = new byte[1000];
    static final byte[] arrayW = new byte[15000];
    static final short[] arrayVField = new short[7];
    static final int[] arrayWField = new int[2];
    static final int[] arrayXField = new int[2];
    static final int[] arrayYField = new int[2];
    static final byte[][] arrayZField = new byte[2][17];
    static final byte[] arrayAf = new byte[25];
    static final byte[] arrayAh = new byte[25];
    static final byte[] arrayAj = new byte[50];
    static final byte[] arrayAm = new byte[25];
    static final byte[] arrayAo = new byte[30];
    static final byte[] arrayAq = new byte[30];
    static final byte[] arrayAs = new byte[30];
    static final byte[] arrayAu = new byte[120];
    /**
     * The first four entries rise as 1, 2, 5, 10, and the last four are zero.
     */
    static final byte[] arrayAH = {1, 2, 5, 10, 0, 0, 0, 0};
    static final short[] arrayAI = new short[50];
    static final String[][] arrayAJ = new String[3][50];
    /**
     * Holds 64 byte values.
     */
    public static final byte[] arrayAK = {72, 100, 50, 95, 98, 99, 71, 114, 86, 69, 68, 82, 102, 117, 122, 80, 73, 87, 66, 56, 78, 89, 45, 113, 81, 54, 109, 120, 76, 75, 90, 106, 52, 108, 79, 110, 53, 121, 74, 105, 77, 65, 116, 115, 97, 85, 88, 67, 84, 57, 112, 111, 119, 70, 49, 104, 103, 83, 48, 101, 51, 107, 118, 55};
    static final byte[] arrayAM = new byte[26];
    static final byte[] arrayAO = new byte[1000];
    static final byte[] arrayAQ = new byte[6];
    static final short[] arrayAR = new short[3];
    static final byte[] arrayAT = new byte[5];
    static final byte[][] arrayAU = new byte[2][6];
    static final short[] arrayAV = new short[3];
    static final byte[] arrayBa = new byte[25];
    static final byte[] arrayBb = new byte[]{10, 25, 50, 100};
    static final byte[] arrayBc = new byte[]{25, 50, 100};
    static final byte[] arrayBd = new byte[16];
    static final byte[] arrayBe = new byte[6];
    /**
     * Rises from 30 to 65535. The last entry is the largest value an unsigned 16-bit field holds.
     */
    static final int[] arrayBh = new int[]{30, 60, 120, 360, 720, 1440, 2880, 7200, 14400, 43200, 65535};
    static final byte[] arrayBi = new byte[5];
    /**
     * Index 12 holds -1, and every other entry is non-negative.
     */
    public static final byte[] arrayBU = new byte[]{0, 1, 14, 3, 15, 16, 17, 7, 18, 9, 12, 13, -1, 11, 10};
    public static final short[][] arrayBV = new short[2][7];
    public static final byte[] arrayBW = new byte[50];
    public static final byte[] arrayBX = new byte[50];
    public static final byte[] arrayBY = new byte[50];
    public static final byte[] arrayBZ = new byte[50];
    public static final byte[] arrayCa = new byte[50];
    public static final byte[] arrayCb = new byte[50];
    public static final byte[] arrayCc = new byte[50];
    public static final byte[] arrayCd = new byte[50];
    /**
     * A 128 by 128 grid, for 16384 bytes allocated when the class loads.
     */
    public static final byte[][] arrayCe = new byte[128][128];
    /**
     * All eight slots start at -1.
     */
    protected static final int[] arrayDi = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
    public static final byte[] arrayDI = new byte[14];
    public static final byte[] arrayDJ = new byte[20];
    public static final byte[] arrayDK = new byte[2];
    public static final byte[] arrayDL = new byte[2];
    static int firstIndex;
    static int secondIndex;
    static int valueQ;
    /**
     * Starts at -1 rather than the default 0.
     */
    static int valueR = -1;
    static boolean flagN;
    static boolean flagO;
    static boolean flagP;
    static int valueT;
    static int valueU;
    static byte valueV;
    static int valueX;
    static int valueY;
    static int valueZ;
    static int valueAe;
    static int valueAg;
    static int valueAi;
    static int valueAk;
    static byte valueAl;
    static int valueAn;
    static int valueAp;
    static int valueAr;
    static int valueAt;
    static int valueAv;
    static byte[] arrayAw;
    static int valueAx;
    static int valueAy;
    static int valueAz;
    static byte valueAA;
    static byte valueAB;
    static long valueAC;
    static byte[][] arrayAD;
    static byte[][] arrayAE;
    static byte[] arrayAF;
    static int valueAG;
    static int valueAL;
    static int valueAN;
    static int valueAP;
    static int valueAS;
    static boolean flagAW;
    static int valueAX;
    static long valueAY;
    static int valueAZ;
    static int valueAa;
    static int valueAb;
    static int valueAc;
    static int valueAd;
    public static int valueAField = 0;
    static byte[] arrayBField;
    static short[] arrayCField;
    static byte[][] arrayDField;
    static short[][] arrayEField;
    static int[][] arrayFField;
    static byte[] arrayGField;
    static byte[] arrayHField;
    static byte[] arrayIField;
    static byte[][] arrayLField;
    static int[][] arrayMField;
    static byte[][] arrayNField;
    static short[][] arrayOField;
    static short[][] arrayPField;
    static short[] arrayQField;
    static byte[] arrayRField;
    static short[] arraySField;
    static byte[] arrayTField;
    static byte[] arrayUField;
    public static int valueBn;
    public static byte[] arrayBo;
    public static short[] arrayBp;
    public static int[] arrayBq;
    public static byte[] arrayBr;
    public static byte[] arrayBs;
    public static int[] arrayBt;
    public static int[] arrayBu;
    public static int[] arrayBv;
    public static byte[][] arrayBw;
    public static int[][] arrayBx;
    public static int[] arrayBy;
    public static byte[] arrayBz;
    public static short[] arrayBA;
    public static byte[] arrayBB;
    public static short[] arrayBC;
    public static byte[] arrayBD;
    public static byte[] arrayBE;
    public static byte[] arrayBF;
    public static short[] arrayBG;
    public static short[] arrayBH;
    public static short[] arrayBI;
    public static short[] arrayBJ;
    public static int[] arrayBK;
    public static short[][] arrayBL;
    public static byte[] arrayBM;
    public static short[] arrayBN;
    public static GameLoop gameLoop;
    public static BattleEngine engine;
    public static ScrollableText textBox;
    public static PacketQueue request;
    public static byte[] arrayBS;
    public static String textBT;
    static int valueBf;
    static int valueBg;
    static EditableField inputField;
    static Command okCommand;
    static Command cancelCommand;
    static ViewContainer menuView;
    static byte textLineHeight;
    static byte subMode;
    static int counter;
    protected static String textCi;
    protected static int[] arrayCj;
    protected static int valueCk;
    protected static int valueCl;
    protected static long valueCm;
    protected static int valueCn;
    protected static int valueCo;
    protected static int valueCp;
    protected static int valueCq;
    protected static int valueCr;
    protected static int valueCs;
    protected static boolean flagCt;
    protected static int valueCu;
    protected static int valueCv;
    protected static int valueCw;
    protected static int valueCx;
    protected static int valueCy;
    protected static int valueCz;
    protected static int valueCA;
    protected static int valueCB;
    protected static int valueCC;
    protected static int valueCD;
    protected static int valueCE;
    protected static int valueCF;
    protected static int valueCG;
    protected static int valueCH;
    protected static int valueCI;
    protected static int valueCJ;
    protected static int valueCK;
    protected static int valueCL;
    protected static int valueCM;
    protected static int valueCN;
    protected static int valueCO;
    protected static int valueCP;
    protected static byte valueCQ;
    protected static int valueCR;
    protected static int valueCS;
    protected static int valueCT;
    protected static int valueCU;
    protected static int valueCV;
    protected static int valueCW;
    protected static int valueCX;
    protected static int valueCY;
    protected static String textCZ;
    protected static String textDa;
    protected static int valueDb;
    protected static boolean flagDc;
    protected static boolean flagDd;
    protected static int valueDe;
    protected static boolean flagDf;
    protected static byte valueDg;
    protected static Object cachedLoop;
    protected static int[][] lookupTable;
    protected static byte valueDk;
    protected static byte valueDl;
    protected static byte valueDm;
    protected static int valueDn;
    protected static int valueDo;
    protected static int valueDp;
    protected static int valueDq;
    protected static int valueDr;
    protected static int valueDs;
    protected static boolean flagDt;
    protected static int valueDu;
    protected static byte valueDv;
    protected static byte valueDw;
    protected static boolean flagDx;
    protected static boolean flagDy;
    protected static boolean flagDz;
    protected static boolean flagDA;
    protected static byte valueDB;
    protected static byte valueDC;
    protected static boolean flagDD;
    protected static boolean flagDE;
    protected static long valueDF;
    public static short[] arrayDG;
    public static short[] arrayDH;
    public static String textDM;
    public static String textDN;
    public static boolean flagDO;
    public static boolean flagDP;
    public static boolean flagDQ;
    public static boolean flagDR;
    public static boolean flagDS;
    public static long valueDT;

    static {
        valueBn = 0;
        // Reads ScrollableText.lineHeight during class initialisation, so ScrollableText is initialised
        // first.
        textLineHeight = ScrollableText.lineHeight;
        subMode = 0;
        textCi = null;
        arrayCj = null;
        textCZ = null;
        textDa = null;
        // Starts at -1 rather than the default 0.
        valueDb = -1;
        flagDc = false;
        flagDd = false;
        // Starts at -1 rather than the default 0.
        valueDe = -1;
        flagDf = true;
        valueDg = 0;
        cachedLoop = null;
        // Starts at -1 rather than the default 0.
        valueDv = -1;
        arrayDG = null;
        arrayDH = null;
        // Host names used by the game's network code.
        textDM = "server.example";
        textDN = "mirror.example";
        String server = "http://" + textDN + "/srv/";
        flagDO = false;
        flagDP = false;
        flagDQ = false;
        flagDR = false;
        flagDS = false;
        valueDT = 0L;
    }
}
