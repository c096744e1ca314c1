/*
 * Runs the battle simulation for two sides of up to 50 units and 50 buildings each, kept in flat
 * attribute arrays that alias GameLoop's tables. update is the per-tick entry point: it handles
 * script events and fog, then each unit's animation, weapons, targeting and movement, then calls
 * updateBuildings, which also ages marks, effects and projectiles and advances the tick. Pathing
 * chains computePath, planWaypoints, computeRoutes, buildPath, scanPath and mergeRoutes through
 * shared scratch fields, so those calls must not interleave. Hits flow from launchProjectile
 * through updateProjectiles and resolveProjectile into applyHit. reset must run before each
 * battle.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AppBase;

import java.util.Hashtable;
import java.util.Random;

public final class BattleEngine {
    /**
     * Number of 20-pixel columns lost when 30 pixels are taken off GameLoop.textWidth, set in
     * initState; example: width 240 gives 239 / 20 - 209 / 20 = 11 - 10 = 1.
     */
    static byte cellShift;
    /**
     * These static arrays are fixed byte sequences set in the static initializer. fillVendorInfo
     * turns several of them into property names with new String.
     */
    static byte[] MIDLET_VENDOR_KEY;
    static byte[] MICROEDITION_VERSION_KEY;
    static byte[] MICROEDITION_SDK_KEY;
    static byte[] MICROEDITION_PLATFORM_KEY;
    static byte[] MIDLET_VERSION_KEY;
    static byte[] MIDLET_CLDC_KEY;
    static byte[] MIDLET_JAR_SIZE_KEY;
    static byte[] MIDLET_JAR_URL_KEY;
    static byte[] MIDLET_PROFILE_KEY;
    static byte[] MANIFEST_PATH;
    static byte[] FILE_URL_PREFIX;
    static byte[] scrambledBytes;
    static byte[] letterBytes;
    static byte[] HTTP_URL_PREFIX;
    static byte[] HTTPS_URL_PREFIX;
    /**
     * Slot of the oldest live projectile in the 400-entry ring. The live projectiles occupy
     * projectileCount slots from here, wrapping from 399 to 0.
     */
    int headIndex;
    int projectileCount;
    /**
     * Copied from a gameTable range by reset; upgrade 17 sets entry 15 to 20.
     */
    byte[] upgradeValues;
    /**
     * Sight radius per building type, copied from gameTable by reset. updateVisibility reveals a
     * circle of this radius around each finished building.
     */
    byte[] buildingSight;
    /**
     * Bit n is set once a research building finishes upgrade n, right after applyUpgrade has run
     * for it.
     */
    long completedUpgrades;
    /**
     * Bit n allows upgrade n to be researched. reset seeds a fixed mask, and unlockUpgrade adds
     * bits as prerequisite upgrades finish.
     */
    long availableUpgrades;
    /**
     * Bits set by setCampaignLevel and cleared by reset. unlockUpgrade never sets an
     * availableUpgrades bit that is set here.
     */
    long blockedUpgrades;
    /**
     * Map size in cells; every grid scan and bound check here uses it. It is a byte, so it never
     * exceeds 127, and initState sets both sizes to 0.
     */
    byte mapWidth;
    /**
     * Scratch state of findTarget: the candidate id being examined, its ranked distance, its
     * clamped position and its offset from the search point.
     */
    int candidate;
    /**
     * Lowest ranked distance found so far. setBounds resets it to 127, and findTarget reports
     * success in its choosing modes only when a candidate brought it below that.
     */
    int bestDistance;
    int candDistance;
    int candX;
    int candY;
    int deltaX;
    int deltaY;
    /**
     * Inclusive bucket bounds, each 0..7, written by setBounds and walked by findTarget; one
     * bucket spans 16 cells on each axis.
     */
    int minCellX;
    int maxCellX;
    int minCellY;
    int maxCellY;
    /**
     * The battle screen used for drawing, cue and selection updates and score checks. This class
     * only reads the reference, so it must be set before the first update.
     */
    BattleScreen player;
    /**
     * Pending area blast index (hazard tile value minus 121), or -1 for none. update resets it for
     * each unit, advanceStep and resolveProjectile set it, and applyAreaDamage reads it.
     */
    int areaEffect;
    /**
     * 0 while the battle runs, 1 when the local side wins and 2 when it loses. removeUnit and
     * destroyBuilding change it only while it is still 0, and event 24 can also set 1.
     */
    byte battleResult;
    byte stateFlag;
    /**
     * Ticks since the local side last took damage, or -1 when calm. It returns to -1 at 200, and a
     * hit that lands while it is -1 posts notice 3.
     */
    int alarmTimer;
    /**
     * Side being processed, 0 or 1. update, updateBuildings and updateVisibility loop over it, and
     * the helpers tell friend from foe with the id range side * 50 + 1 to side * 50 + 50.
     */
    int side;
    /**
     * Id of the unit or building being processed. Most helpers act on it instead of taking a
     * parameter, and isStillMoving swaps it out temporarily.
     */
    int unitIndex;
    /**
     * Weapon group counter shared by finishTurn and updateWeapons.
     */
    int groupIndex;
    /**
     * Attack range of the current unit while it has a main target, else 0. It is compared with
     * currentDistance, the cell distance from computeDistance(0), to decide between moving and
     * fighting.
     */
    int attackRange;
    int currentDistance;
    /**
     * Visible rows, taken from GameLoop.pageRows. The view covers 16 columns from originX and
     * viewRows rows from originY.
     */
    byte viewRows;
    /**
     * Per-unit path: [0] holds x and [1] holds y, indexed by unit id and step, with 50 steps per
     * unit.
     */
    byte[][][] pathTiles;
    /**
     * Number of loaded script events; each event is one column across the rows of events.
     */
    int eventCount;
    /**
     * Set by event 24 and reset to -1. Value 0 wins when the enemy has no units and at most 7
     * buildings. Value 1 wins when the enemy has no building of a kind divisible by 3. A value n
     * above 50 wins when any of the enemy's first n - 50 buildings is gone, and value 2 wins at
     * once.
     */
    byte victoryCondition;
    /**
     * Set by event 25. It uses the same values as victoryCondition, except that it tests the local
     * side and its outcome is a loss.
     */
    byte defeatCondition;
    byte scriptMode;
    /**
     * Next event to run; events fire in column order.
     */
    int eventIndex;
    /**
     * Tick on which the last event fired; the next event's delay is counted from here.
     */
    int lastEventTick;
    /**
     * nextRandom draws from random for channels 0 and above and from localRandom for negative
     * channels. reset reseeds random with 0, while localRandom keeps its default seed.
     */
    Random random;
    Random localRandom;
    /**
     * Group counter for target searches. Starting at side ^ 1 and stepping by 2 visits the enemy
     * unit group and then the enemy building group.
     */
    int groupLoop;
    /**
     * Bucket column and row that findTarget is visiting.
     */
    int cellX;
    int cellY;
    /**
     * Group that findTarget searches: 0 and 1 are the unit sides, 2 and 3 the building sides.
     */
    int searchGroup;
    /**
     * Local index of the bucket entry that findTarget is visiting; -1 ends the list.
     */
    int listEntry;
    byte mapHeight;
    /**
     * Leg count returned by planWaypoints; computePath traces the legs in order.
     */
    private byte waypointTotal;
    /**
     * Running number of tiles written into the current unit's path. It is also the offset where
     * traceSegment writes the next leg.
     */
    private byte pathCost;
    private byte stepIndex;
    /**
     * Sum of the route lengths traced while walls block. repath zeroes it before planning again
     * and compares it with the old path's remaining length.
     */
    private byte tracedLength;
    /**
     * Cell found by findFreeCell. Callers read it right after a true result; a false result leaves
     * the previous value in place.
     */
    private int foundX;
    private int foundY;
    /**
     * Target position and id handed to assignTarget and to findTarget's alerts; findTarget,
     * applyHit, repath and updateBuildingState set them first. targetCell holds a unit id, a
     * negated building id, 126 for a wall, or a running hp sum in findTarget's summing mode.
     */
    private int targetX;
    private int targetY;
    private int targetCell;
    /**
     * Slot that acquireTargets is filling: 0 for the main target, 1..3 for weapons. findTarget
     * reads it for the arc test.
     */
    private int weaponSlot;
    private int rowOffset;
    /**
     * Word 0..3 of a fog row. Each 32-bit word covers 32 columns, so a row spans 128 columns.
     */
    private int wordIndex;
    private int maskBits;
    private int spanWidth;
    /**
     * Fog layer that revealSpan writes: 1 is current sight and 0 is everything seen so far. reset
     * selects 1, and updateVisibility ORs layer 1 into layer 0.
     */
    private byte fogLayer;
    /**
     * Scratch counters shared across methods, several of which pass state through them. index
     * names the current obstacle span between computeRoutes, scanPath, findNearestWaypoint and
     * mergeRoutes, and slot names the projectile being resolved.
     */
    private int index;
    private int slot;
    private int counter;
    private int pointCount;
    private int loopIndex;
    private int secondIndex;
    private int signStep;
    private int shiftAmount;
    private int routeIndex;
    private int candDist2;
    private int bestDist2;
    /**
     * Best candidate of findNearestWaypoint: -1 means the span's entry cell. Otherwise bit 0 picks
     * the detour and the remaining bits give the tile index; example: 7 means detour slot 2, tile
     * 3.
     */
    private int bestIndex;
    private int searchLimit;
    /**
     * Top-left cell of the view. Marks, immediate effect drawing and the projectile grid cover
     * only the view plus a small margin around it.
     */
    byte originX;
    byte originY;
    /**
     * Blocked state of the current tile and of the one before it while computeRoutes scans for
     * obstacle spans.
     */
    byte cellState;
    byte prevCellState;
    /**
     * Octant from setDirection. For each octant, the step table at offset 0 holds the straight
     * step and then the diagonal step, each as an x, y pair.
     */
    byte octant;
    /**
     * Direction 0..7 of the current obstacle trace in scanPath.
     */
    byte scanDir;
    /**
     * Obstacle spans recorded on the main route, at most 10.
     */
    byte routeCount;
    /**
     * Next projectile in the same view cell, read together with projectileGrid; -1 ends a list.
     */
    short[] projectileNext = new short[400];
    /**
     * Per side and unit class, the base regeneration period in steps of 20 ticks. Upgrades 1, 10,
     * 25 and 34 each divide one entry by 3.
     */
    byte[][] regenRates;
    /**
     * Walking position x, y for each of the three candidate routes.
     */
    byte[] pathCursor;
    /**
     * Blocked-cell count per route slot, filled by buildPath. After scanPath, a detour that met a
     * later span holds that span's number instead.
     */
    byte[] routeCosts;
    byte[] routeLengths;
    /**
     * Three route slots of up to 96 tiles each: [slot][0] holds x and [slot][1] holds y.
     */
    byte[][][] routeTiles;
    /**
     * Maps roles to slots: [0] is the main route and [1] and [2] the two detours. Swapping entries
     * here avoids copying tiles.
     */
    byte[] routeOrder;
    /**
     * Per span: [0][0..2] are the free cell before the blocked run and its route index, and
     * [1][0..2] the first free cell after it and its index. [1][0] stays -1 until an exit is seen.
     */
    byte[][][] obstacleSpans;
    /**
     * cellBytes values overwritten by exit tags, one per span. The path methods restore them
     * before they return.
     */
    byte[] savedMarks;
    /**
     * Straight and diagonal step counts from setDirection.
     */
    byte[] stepCounts;
    /**
     * Projectile ring fields, all indexed by slot: cell, pixel offset within the cell, shooter,
     * target (0 frees the slot), the target's serial at launch, velocity, angle bucket, age,
     * lifetime, draw style and weapon kind.
     */
    byte[] projX;
    byte[] projY;
    byte[] projOffX;
    byte[] projOffY;
    byte[] projShooter;
    byte[] projTarget;
    byte[] projSerial;
    byte[] projVelX;
    byte[] projVelY;
    byte[] projAngle;
    byte[] projAge;
    byte[] projLifetime;
    byte[] projStyle;
    byte[] projKind;
    /**
     * Last four negated velocities of projectiles whose weapon class is 2, newest first.
     */
    byte[][][] projTrail;
    /**
     * 60-slot training queue. Each building owns a run of consecutive slots marked with its id in
     * queueOwner, and each slot holds an option index with a count.
     */
    byte[] queueUnit;
    byte[] queueCount;
    byte[] queueOwner;
    /**
     * Armor of every building of a side; reset sets 8, and upgrades 16 and 40 raise it to 9.
     */
    byte[] buildingArmor;
    /**
     * Supply from each finished building of type 1 or 9; upgrades 15 and 39 raise it from 6 to 8.
     */
    byte[] supplyPerFarm;
    /**
     * Training time per side and building kind, in tenths: 10 is normal, and upgrades 19, 20, 43
     * and 44 lower one entry to 7.
     */
    byte[] trainTimeFactor;
    /**
     * Income base per side: 100, or 120 after upgrades 21 and 45. costFactor scales unit prices in
     * tenths, and killBountyRate is the percent of a killed unit's value paid to the killer's
     * side.
     */
    byte[] incomeBase;
    byte[] costFactor;
    byte[] killBountyRate;
    /**
     * Read by applySpeedUpgrade on the tick a side's boost ends; that method clears it after
     * adjusting step counts.
     */
    boolean[] speedUpgradePending;
    /**
     * Unit type per option index, copied from gameTable; upgrades 6 and 12 rewrite entries 3 and
     * 5.
     */
    byte[] unitTypes;
    /**
     * Script events stored as columns: [0] kind, [1] and [2] amounts or position, [3] parameter,
     * [4] delay in tens of ticks, and [5] stance, which also picks the spawn side.
     */
    byte[][] events;
    /**
     * Per death kind, the number of death frames to choose from; deathFrameBase gives the first of
     * them.
     */
    private byte[] deathFrameRanges;
    /**
     * Boundaries of the mark kind groups: group g covers kinds effectRanges[g] to effectRanges[g +
     * 1] - 1.
     */
    private byte[] effectRanges;
    /**
     * Three mark groups per weapon kind, one for each hitType of resolveProjectile.
     */
    private byte[] hitEffects;
    /**
     * Mark group per building type, used when the building is destroyed.
     */
    private byte[] ruinEffects;
    /**
     * Mark group per area blast index.
     */
    private byte[] areaEffectIndex;
    private short[] deathFrameBase;
    /**
     * Bucket list heads per group (two unit sides, two building sides and one group that is only
     * cleared) over 8x8 buckets, with -1 meaning empty. cellNext links local indexes within each
     * group.
     */
    private byte[][][] cellHeads;
    private byte[][] cellNext;
    /**
     * Whether each detour of scanPath stopped on a later span's exit tag; [2] is only ever set to
     * false.
     */
    private boolean[] pathBlocked;
    /**
     * Points from planWaypoints: [0] holds x and [1] holds y, starting with the unit's own cell.
     */
    private byte[][] waypoints;
    /**
     * When false, cellBlocked lets enemy walls through. Only moveTo clears it, and only for a
     * single computePath.
     */
    private boolean blockWalls;
    /**
     * Base frame per unit type and animation state 0..3.
     */
    private short[][] animationFrames;
    /**
     * First frame per effect type; type t has effectFrameBase[t + 1] - effectFrameBase[t] frames.
     */
    private short[] effectFrameBase;
    GameLoop level;
    /**
     * Head of the projectile list per view cell, offset by one so that the ring of cells just
     * outside the view also fits.
     */
    short[][] projectileGrid;
    /**
     * gameTable holds packed constant tables, each starting at gameOffsets[n]; valueTable with
     * valueOffsets holds the wider short values. reset and some upgrades write entries of
     * gameTable.
     */
    private byte[] gameTable;
    private short[] gameOffsets;
    private short[] valueTable;
    private short[] valueOffsets;
    // unit records: each attribute occupies a block of 101 entries indexed by unit id
    private byte[] units;
    /**
     * Per side: [0] live units, [1] buildings, [2] supply demand, [3] supply, [4] resources capped
     * at 30000, [5] and [7] units killed and lost, [6] and [8] buildings destroyed and lost, [9] a
     * value balance.
     */
    private short[][] sideStats;
    /**
     * Five selection groups of the local side: ids in [0..49] and the count in [50].
     */
    private byte[][] unitGroups;
    /**
     * 50 marks: [0] kind, [1] age or -1 when free, [2] and [3] view-relative grid cell, [4] and
     * [5] pixel offset, [6] next mark in the same cell.
     */
    private byte[][] marks;
    /**
     * Head mark per view-relative cell, or -1 when the cell has none.
     */
    private byte[][] markGrid;
    /**
     * Unit stats per type: [0] step animation set, [1] sight, [2] armor, [3] attack range, and [4]
     * a value that damage upgrades raise.
     */
    private byte[][] unitStats;
    /**
     * Weapon stats per kind: [0] damage, [1] range, [2] firing period.
     */
    private byte[][] weaponStats;
    /**
     * Cell contents: 0 empty, 1..100 a unit, a negative value a building, 121..123 hazards, 127
     * reserved by a moving unit, and 1001..1200 walls whose last two digits count damage.
     */
    private short[][] tileGrid;
    /**
     * Per map cell, the first effect slot or -1. effectNext chains slots and 0 ends a chain, which
     * is why slot 0 is never used.
     */
    private byte[][] effectHeads;
    private byte[] effectNext;
    /**
     * Effects in slots 1..89: [0] and [1] cell, [2] and [3] pixel offset, [4] age 0..29 or -1 when
     * free, [5] type, [6] frame.
     */
    private byte[][] effects;

    static {
        byte[] heapSizeKey = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
        MIDLET_VENDOR_KEY = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
        MICROEDITION_VERSION_KEY = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114,
                115, 105, 111, 110};
        MICROEDITION_SDK_KEY = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
        MICROEDITION_PLATFORM_KEY = new byte[]{109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108,
                97, 116, 102, 111, 114, 109};
        MIDLET_VERSION_KEY = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
        MIDLET_CLDC_KEY = new byte[]{77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
        MIDLET_JAR_SIZE_KEY = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
        MIDLET_JAR_URL_KEY = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
        MIDLET_PROFILE_KEY = new byte[]{77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
        MANIFEST_PATH = new byte[]{47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
        FILE_URL_PREFIX = new byte[]{102, 105, 108, 101, 58, 47, 47};
        byte[] maskBytes = {63, 3, 63, 15, 31};
        byte[] contentTypeKey = {67, 111, 110, 116, 101, 110, 116, 45, 84, 121, 112, 101};
        byte[] octetStreamType = {97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 111, 99, 116, 101, 116, 45,
                115, 116, 114, 101, 97, 109};
        scrambledBytes = new byte[]{15, 18, 81, 9, 14, 21, 34, 30, 97, 17};
        letterBytes = new byte[]{65, 67, 68, 70, 78};
        byte[] skippedWord = {115, 107, 105, 112, 112, 101, 100};
        byte[] mixedBytes = {33, 15, 10, 84, 18};
        HTTP_URL_PREFIX = new byte[]{104, 116, 116, 112, 58, 47, 47};
        HTTPS_URL_PREFIX = new byte[]{104, 116, 116, 112, 115, 58, 47, 47};
        new Random(System.currentTimeMillis());
    }

    /**
     * Allocates the fixed-size tables, fills the constant lookups, runs initState and then aliases
     * GameLoop's arrays. These are shared references, so every write made here is also seen
     * through level.
     */
    public BattleEngine(GameLoop level) {
        regenRates = new byte[2][2];
        pathCursor = new byte[6];
        routeCosts = new byte[3];
        routeLengths = new byte[3];
        routeTiles = new byte[3][2][96];
        routeOrder = new byte[3];
        obstacleSpans = new byte[2][3][10];
        savedMarks = new byte[10];
        stepCounts = new byte[2];
        projX = new byte[400];
        projY = new byte[400];
        projOffX = new byte[400];
        projOffY = new byte[400];
        projShooter = new byte[400];
        projTarget = new byte[400];
        projSerial = new byte[400];
        projVelX = new byte[400];
        projVelY = new byte[400];
        projAngle = new byte[400];
        projAge = new byte[400];
        projLifetime = new byte[400];
        projStyle = new byte[400];
        projKind = new byte[400];
        projTrail = new byte[2][4][400];
        queueUnit = new byte[60];
        queueCount = new byte[60];
        queueOwner = new byte[60];
        buildingArmor = new byte[2];
        supplyPerFarm = new byte[2];
        trainTimeFactor = new byte[6];
        incomeBase = new byte[2];
        costFactor = new byte[2];
        killBountyRate = new byte[2];
        speedUpgradePending = new boolean[2];
        unitTypes = new byte[14];
        events = new byte[6][100];
        deathFrameRanges = new byte[]{16, 10, 10, 3, 2};
        effectRanges = new byte[]{11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
        hitEffects = new byte[]{14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11,
                14, 10, 12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0,
                0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
        ruinEffects = new byte[]{6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
        areaEffectIndex = new byte[]{1, 4, 0};
        deathFrameBase = new short[]{231, 249, 249, 259, 247};
        cellHeads = new byte[5][8][8];
        cellNext = new byte[5][50];
        pathBlocked = new boolean[3];
        waypoints = new byte[2][50];
        blockWalls = true;
        animationFrames = new short[][]{{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231},
                {206, 198, 231, 214}, {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24},
                {107, 99, 107, 115}, {40, 32, 40}, {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222},
                {117, 117, 117, 116}, {66, 66, 66, 65}, {40, 32, 40}, {8, 0, 8}};
        effectFrameBase = new short[]{1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
        this.level = level;
        initState();
        projectileGrid = this.level.frameTable;
        gameTable = this.level.mapData;
        gameOffsets = this.level.mapOffsets;
        valueTable = this.level.mapIndex;
        valueOffsets = this.level.mapLengths;
        // Unit attributes, read at base + id for ids 1..100: 0/101 cell, 202/303 pixel offset,
        // 404..606 facings with wanted facings at 707..909, 1010/1111 path cursor and length, 1212
        // step, 1313 frame counter, 1414 state, 1515 wait counter, 1616 hp (-1 dying), 1717/1818
        // destination, 1919 main target, 2020..2222 weapon targets, 2323 type, 2424 idle counter,
        // 2525..2727 weapon cycles, 2828/2929 flag bytes, 3030 serial, 3131..3434 target serials,
        // 3535/3636 waypoint, 4545 go-to-waypoint-after-transform, 4848 stance, 4949/5050 cell
        // contents under and ahead.
        units = this.level.bufferBytes;
        // Building attributes in the same array: 5252/5353 anchor, 5454 hp, 5555 attacker to
        // report, 5656 type, 5757 target, 5858 serial, 5959 target serial, 6060 bit 0 for under
        // construction, 6161/6262 rally point, 6363/6464 footprint origin, 6565 progress, 6666
        // stance for trained units, 6767 queue run start (research time for research types), 6868
        // item in work, 6969 attack cycle, 7070 facing, 7171 powered.
        sideStats = this.level.numberTable;
        unitGroups = this.level.tableA;
        marks = this.level.tableBytes;
        markGrid = this.level.dataRows;
        unitStats = this.level.numberData;
        weaponStats = this.level.nameData;
        tileGrid = this.level.cellShorts;
        effectHeads = this.level.tileFlags;
        effectNext = this.level.tileIds;
        effects = this.level.tileSprites;
    }

    /**
     * Each effect ages once every 16 ticks, staggered by slot. Effects in view pause on the frame
     * where the age reaches 29. Types below 6 step through their frames and then expire, and
     * higher types cycle.
     */
    private void updateEffects() {
        // Slot 0 stays unused so that an effectNext value of 0 can end a chain.
        for (int i = 1; i < 90; i++) {
            if (effects[4][i] >= 0 && (i & 0xf) == (level.turnCount & 0xf) && ((effects[4][i] + 1) % 30 != 0
                    || effects[0][i] < originX || effects[0][i] >= originX + 16 || effects[1][i] < originY
                    || effects[1][i] >= originY + viewRows)) {
                effects[4][i]++;
                // Each age step needs 16 ticks and a frame step takes 30 ages, so an effect
                // outside the view advances once every 480 ticks.
                if (effects[4][i] >= 30) {
                    // Types below 6 expire after their last frame. Types 6 to 8 move up one type
                    // per step instead, and type 9 expires, so a type 6 effect passes through 7
                    // and 8 before it vanishes.
                    if (effects[5][i] < 6 && effects[6][i] >= effectFrameBase[effects[5][i] + 1]
                            - effectFrameBase[effects[5][i]] || effects[5][i] == 9) {
                        effects[4][i] = -1;
                        // Unlinks the slot: a head is replaced directly, otherwise the chain is
                        // walked to find the predecessor.
                        if (effectHeads[effects[1][i]][effects[0][i]] != i) {
                            for (byte entry = effectHeads[effects[1][i]][effects[0][i]]; effectNext[entry] != 0;
                                    entry = effectNext[entry]) {
                                if (effectNext[entry] == i) {
                                    effectNext[entry] = effectNext[i];
                                    break;
                                }
                            }
                        } else {
                            effectHeads[effects[1][i]][effects[0][i]] = effectNext[i];
                        }
                        effectNext[i] = 0;
                    } else {
                        effects[4][i] = 0;
                        if (effects[5][i] < 6) {
                            effects[6][i]++;
                        } else {
                            effects[5][i]++;
                            // Example: tick 100 with an 11-frame type gives frame 100 % 11 = 1.
                            effects[6][i] = (byte) ((level.turnCount & 0xffff)
                                    % (effectFrameBase[effects[5][i] + 1] - effectFrameBase[effects[5][i]]));
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks expire after their frame range and unlink from markGrid. The same unlink pattern as
     * for effects keeps the per-cell lists consistent.
     */
    private void updateMarks() {
        for (int i = 0; i < 50; i++) {
            if (marks[1][i] != -1) {
                marks[1][i]++;
                // A mark of kind k ages once per call and is freed when its age passes
                // textOffsets[6][k] - textOffsets[5][k]; example: a difference of 4 frees it on
                // the fifth call.
                if (marks[1][i] > level.textOffsets[6][marks[0][i]] - level.textOffsets[5][marks[0][i]]) {
                    marks[1][i] = -1;
                    if (markGrid[marks[3][i]][marks[2][i]] != i) {
                        // Mark chains end at -1, unlike effect chains, which end at 0.
                        for (byte entry = markGrid[marks[3][i]][marks[2][i]]; marks[6][entry] >= 0;
                                entry = marks[6][entry]) {
                            if (marks[6][entry] == i) {
                                marks[6][entry] = marks[6][i];
                                break;
                            }
                        }
                    } else {
                        markGrid[marks[3][i]][marks[2][i]] = marks[6][i];
                    }
                    marks[6][i] = -1;
                }
            }
        }
    }

    /**
     * Script events: 24 sets victory, 25 sets defeat and grants resources, 27 spawns units, 29
     * sets the script mode. Event 27 encodes count column, rank and mode in one byte as mode*30 +
     * rank*3 + column.
     */
    private void runScriptEvent() {
        // Kinds other than 24, 25, 27 and 29 do nothing, and processEvents still moves past them.
        switch (events[0][eventIndex]) {
            case 24:
                victoryCondition = events[3][eventIndex];
                // Victory condition 2 wins at once.
                if (victoryCondition == 2) {
                    battleResult = 1;
                }
                break;
            case 25:
                defeatCondition = events[3][eventIndex];
                // Amounts are unsigned bytes counted in tens; example: 12 adds 120 resources.
                sideStats[0][4] += (short) ((events[1][eventIndex] & 0xff) * 10);
                sideStats[1][4] += (short) ((events[2][eventIndex] & 0xff) * 10);
                // baseCount tracks resource changes doubled; example: amounts 12 and 5 add (120 +
                // 50) << 1 = 340.
                player.baseCount += (events[1][eventIndex] & 0xff) * 10 + (events[2][eventIndex] & 0xff) * 10 << 1;
                // With flag 2 set and no attack slot, a baseCount that disagrees with
                // BattleScreen.checksum calls saveCamera. Each such check passes its own code, and
                // this one passes 5.
                if ((player.flags & 2) != 0 && player.attackSlot == -1 && player.baseCount != BattleScreen.checksum()) {
                    player.saveCamera(5);
                }
                break;
            case 27:
                {
                    int team;
                    // Stance values 0..2 spawn for side 0, and higher values spawn for side 1.
                    if (events[5][eventIndex] < 3) {
                        team = 0;
                    } else {
                        team = 1;
                    }
                    // Example: value 47 gives column 2, rank 5, mode 1. With mode 1 the index loop
                    // covers only 0.
                    int countColumn = events[3][eventIndex] % 3;
                    int rank = events[3][eventIndex] % 30 / 3;
                    int mode = events[3][eventIndex] / 30;
                    // mode picks the spawn tables: 0 runs tables 0 and 1, 1 only table 0, 2 only
                    // table 1, and 3 none.
                    index = mode / 2;
                    while (index < 2 - (mode & 1)) {
                        int table = team * 4 + 128 + index * 2;
                        slot = 0;
                        // The number of units this table spawns comes from the table at offset
                        // index + 126, column countColumn.
                        while (slot < gameTable[gameOffsets[index + 126] + countColumn]) {
                            // Each unit takes the nearest free cell around the event position,
                            // searching up to 127 rings.
                            findFreeCell(127, events[1][eventIndex], events[2][eventIndex]);
                            // limit is a random pick among the entries listed for this rank in the
                            // side's table.
                            byte limit = gameTable[gameOffsets[table] + gameTable[gameOffsets[table + 1] + rank]
                                    + (nextRandom(-1) & 0xffff) % (gameTable[gameOffsets[table + 1] + rank + 1]
                                    - gameTable[gameOffsets[table + 1] + rank])];
                            // type starts at the side's first option index (0 or 7). It rises to
                            // the highest option offered by either of the side's two production
                            // buildings at their current levels, without going above limit.
                            int type = team * 7;
                            for (int building = team * 3 + 1; building <= team * 3 + 2; building++) {
                                for (int k = gameTable[gameOffsets[building * 2 + 108] + GameData.buildingLevels[building]];
                                        k < gameTable[gameOffsets[building * 2 + 108] + GameData.buildingLevels[building] + 1]; k++) {
                                    byte option = gameTable[gameOffsets[building * 2 + 107] + k];
                                    if (option <= limit && type < option) {
                                        type = option;
                                    }
                                }
                            }
                            // spawnUnit returns -1 and changes nothing when the side is already
                            // full.
                            spawnUnit(unitTypes[type], foundX, foundY, team, events[5][eventIndex], 0);
                            slot++;
                        }
                        index++;
                    }
                    break;
                }
            case 29:
                scriptMode = events[3][eventIndex];
                // A free primary cue (negative) takes the value 50; otherwise the secondary cue
                // does.
                if (player.primaryCue < 0) {
                    player.primaryCue = 50;
                    break;
                }
                player.secondaryCue = 50;
                break;
            default:
                break;
        }
    }

    /**
     * Distance from a building to its target. A positive target is a unit, and a negative one is a
     * building whose anchor is at 5252/5353. The lookup table covers offsets within ±15 cells, and
     * anything farther reports 127.
     */
    private int buildingTargetDistance() {
        int dx = (units[unitIndex + 5757] > 0 ? units[units[unitIndex + 5757] + 0]
                : units[-units[unitIndex + 5757] + 5252]) - units[unitIndex + 5252];
        int dy = (units[unitIndex + 5757] > 0 ? units[units[unitIndex + 5757] + 101]
                : units[-units[unitIndex + 5757] + 5353]) - units[unitIndex + 5353];
        int distance;
        if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15) {
            dy += 15;
            // The table is 31x31 and indexed by (dy+15)*31+(dx+15). The upper five bits hold the
            // distance, and the low three bits the facing used by buildingTargetDirection.
            distance = (gameTable[dx + (dy * 31 + gameOffsets[4]) + 15] & 0xff) >> 3;
        } else {
            distance = 127;
        }
        return distance;
    }

    /**
     * Facing 0..7 from a building's anchor to its target, read from the low three bits of the same
     * 31x31 table as the distance. Returns 0 when the target is more than 15 cells away on either
     * axis.
     */
    private int buildingTargetDirection() {
        int dx = (units[unitIndex + 5757] > 0 ? units[units[unitIndex + 5757] + 0]
                : units[-units[unitIndex + 5757] + 5252]) - units[unitIndex + 5252];
        int dy = (units[unitIndex + 5757] > 0 ? units[units[unitIndex + 5757] + 101]
                : units[-units[unitIndex + 5757] + 5353]) - units[unitIndex + 5353];
        int direction;
        if (Math.abs(dx) <= 15 && Math.abs(dy) <= 15) {
            dy += 15;
            direction = gameTable[dx + (dy * 31 + gameOffsets[4]) + 15] & 7;
        } else {
            direction = 0;
        }
        return direction;
    }

    /**
     * Rebuilds the spatial lists: four groups (two unit sides, then two building sides) and 8x8
     * buckets of 16 cells each. Indices are stored relative to the group's first id so they fit a
     * byte.
     */
    private void initSpatialIndex() {
        int group = 0;
        // Any exception stops the rebuild, leaving the lists as far as they got.
        try {
            // All five groups are cleared, though only groups 0..3 are filled below.
            for (; group < 5; group++) {
                for (int row = 0; row < 8; row++) {
                    for (int column = 0; column < 8; column++) {
                        cellHeads[group][row][column] = -1;
                    }
                }
            }
            for (int g = 0; g < 4; g++) {
                int xBase = g < 2 ? 0 : 5252;
                int yBase = g < 2 ? 101 : 5353;
                int hpBase = g < 2 ? 1616 : 5454;
                // Each group's id range comes from the tables at offsets 10 (first id) and 11
                // (last id).
                for (int id = gameTable[gameOffsets[10] + g]; id <= gameTable[gameOffsets[11] + g]; id++) {
                    // (hp+1) & 0xff > 1 keeps entries whose hp is neither 0 (empty) nor -1
                    // (dying).
                    if ((units[hpBase + id] + 1 & 0xff) > 1) {
                        // The bucket is the cell >> 4; example: cell (37, 70) goes to column 2,
                        // row 4.
                        int column = units[xBase + id] >> 4;
                        int row = units[yBase + id] >> 4;
                        int local = id - gameTable[gameOffsets[10] + g];
                        // Each entry is pushed on the head, so a bucket lists its ids in reverse
                        // order of this scan.
                        cellNext[g][local] = cellHeads[g][row][column];
                        cellHeads[g][row][column] = (byte) local;
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Runs the target search for the main slot (0) and the three weapon slots. A weapon slot can
     * reuse the main target when it is in that weapon's range and arc. Otherwise it searches for
     * its own target, and the group limit of 2 restricts the search to enemy units.
     */
    private void acquireTargets() {
        // Units with no attack range never look for targets.
        if (unitStats[3][units[unitIndex + 2323]] > 0) {
            weaponSlot = 0;
            while (weaponSlot < 4) {
                // Slot 0 acts only when the wait counter is not positive and its target is empty,
                // a building, a cell or out of range. A weapon slot acts only when the type has
                // that weapon and the slot holds neither the main target nor a unit while the main
                // slot is empty.
                if ((weaponSlot != 0 || units[unitIndex + 1515] <= 0 && (units[unitIndex + 1919] <= 0
                        || units[unitIndex + 1919] > 100 || currentDistance > attackRange)) && (weaponSlot <= 0
                        || gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + weaponSlot - 1] != -1
                        && (units[unitIndex + 1919] == 0
                        || units[unitIndex + 1919] != units[weaponSlot * 101 + 1919 + unitIndex])
                        && (units[unitIndex + 1919] != 0 || units[weaponSlot * 101 + 1919 + unitIndex] <= 0))) {
                    if (weaponSlot > 0 && units[unitIndex + 1919] != 0 && units[unitIndex + 1919] <= 100
                            && units[weaponSlot * 101 + 1919 + unitIndex] > 100) {
                        // A weapon whose target changes loses its "aimed" bit, so it has to turn
                        // again before firing.
                        units[unitIndex + 2828] &= ~(1 << weaponSlot - 1);
                        units[weaponSlot * 101 + 1919 + unitIndex] = 0;
                    }
                    // The main target is copied only when it exists, lies within the weapon's
                    // range and, for a moving unit, falls inside the weapon's turning arc.
                    // Otherwise the slot searches for its own target.
                    if (weaponSlot <= 0 || units[unitIndex + 1919] == 0
                            || currentDistance > weaponStats[1][gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + weaponSlot - 1]]
                            || units[unitIndex + 1414] != 0 && !isWithinReach(getFacing(0), weaponSlot)) {
                        int groupLimit = units[weaponSlot * 101 + 1919 + unitIndex] != 0
                                && units[weaponSlot * 101 + 1919 + unitIndex] <= 100 ? 2 : 4;
                        int range;
                        // A main search by an ordinary unit uses the larger of sight and attack
                        // range. Weapon slots use the weapon's range, and types 14..16 and units
                        // with flag 0x40 use their attack range.
                        if (weaponSlot == 0 && (0x1c000 & 1 << units[unitIndex + 2323]) == 0
                                && (units[unitIndex + 2828] & 0x40) == 0) {
                            range = Math.max(unitStats[1][units[unitIndex + 2323]], unitStats[3][units[unitIndex + 2323]]);
                        } else if (weaponSlot > 0) {
                            range = weaponStats[1][gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + weaponSlot - 1]];
                        } else {
                            range = unitStats[3][units[unitIndex + 2323]];
                        }
                        setBounds(units[unitIndex + 0], units[unitIndex + 101], range);
                        // Starts with the enemy unit group and steps by 2 to the enemy building
                        // group, stopping at the first group that yields a target.
                        groupLoop = side ^ 1;
                        while (groupLoop < groupLimit) {
                            searchGroup = groupLoop;
                            // aimMode is the attack range, so types that reach beyond one cell aim
                            // at a building's anchor and shorter ones at its nearest footprint
                            // cell.
                            if (findTarget(units[unitIndex + 0], units[unitIndex + 101], 0, range,
                                    unitStats[3][units[unitIndex + 2323]])) {
                                assignTarget(unitIndex, weaponSlot, true);
                                break;
                            }
                            groupLoop += 2;
                        }
                    } else {
                        // Copies the main target and its serial; the aim bit is cleared only when
                        // the target differs.
                        if (units[weaponSlot * 101 + 1919 + unitIndex] != units[unitIndex + 1919]) {
                            units[unitIndex + 2828] &= ~(1 << weaponSlot - 1);
                        }
                        units[weaponSlot * 101 + 1919 + unitIndex] = units[unitIndex + 1919];
                        units[weaponSlot * 101 + 3131 + unitIndex] = units[unitIndex + 3131];
                    }
                }
                weaponSlot++;
            }
        }
    }

    /**
     * Maps a direction vector to one of 2*(16 >> precision) buckets by comparing dy*1000/dx with a
     * threshold row in valueTable. Vertical vectors use dy*10000 so they sort past every finite
     * ratio.
     */
    private byte directionBucket(int dx, int dy, byte precision) {
        int ratio;
        if (dx != 0) {
            // Example: dx 30 and dy 20 give 20000 / 30 = 666.
            ratio = dy * 1000 / dx;
        } else {
            ratio = dy * 10000;
        }
        int bucket = 0;
        int size = 16 >> precision;
        // A non-negative dx scans the thresholds from bucket 0 upward. A negative dx scans the
        // same thresholds from bucket size upward, which gives the other half.
        if (dx >= 0) {
            for (; bucket < size && ratio > valueTable[valueOffsets[precision + 0] + bucket]; bucket++) {}
        } else {
            for (bucket = size; bucket < size << 1 && ratio > valueTable[valueOffsets[precision + 0] + bucket - size];
                    bucket++) {}
        }
        // Masks to the bucket count so the left-half search wraps. Example: precision 0 gives 16
        // per half and a mask of 31.
        return (byte) (bucket & (size << 1) - 1);
    }

    /**
     * Produces the sequence of intermediate points that traceSegment later connects. At each
     * obstacle it inserts the middle tile of the chosen detour. It stops early when a detour
     * reaches within attack range of the destination.
     */
    private byte planWaypoints(int fromY, int fromX, int toY, int toX) {
        try {
            // Point 0 is the start cell; pointCount counts the points written after it.
            waypoints[0][0] = (byte) fromX;
            waypoints[1][0] = (byte) fromY;
            pointCount = 1;
            // computeRoutes leaves exit tags in cellBytes, and each return path below restores
            // them.
            computeRoutes(fromX, fromY, toX, toY);
            index = 0;
            while (index < routeCount) {
                scanPath();
                // Neither detour met a later span, so nothing further along helps. The best
                // stopping point at this span becomes the last point.
                if (!pathBlocked[0] && !pathBlocked[1]) {
                    findNearestWaypoint();
                    // A bestIndex of -1 means the span's entry cell; any other value is a detour
                    // tile, decoded as in findNearestWaypoint.
                    waypoints[0][pointCount] = bestIndex < 0 ? obstacleSpans[0][0][index]
                            : routeTiles[routeOrder[(bestIndex & 1) + 1]][0][bestIndex >> 1];
                    waypoints[1][pointCount] = bestIndex < 0 ? obstacleSpans[0][1][index]
                            : routeTiles[routeOrder[(bestIndex & 1) + 1]][1][bestIndex >> 1];
                    routeIndex = 0;
                    while (routeIndex < routeCount) {
                        if (obstacleSpans[1][0][routeIndex] >= 0) {
                            level.cellBytes[obstacleSpans[1][1][routeIndex]][obstacleSpans[1][0][routeIndex]] = savedMarks[routeIndex];
                        }
                        routeIndex++;
                    }
                    return (byte) pointCount;
                }
                // Picks the detour that was not cut short, or the shorter one when both were. Its
                // midpoint becomes the next waypoint, and the scan resumes at the span where that
                // detour rejoined.
                slot = pathBlocked[0] && routeLengths[routeOrder[1]] < routeLengths[routeOrder[2]] || !pathBlocked[1] ? 1 : 2;
                waypoints[0][pointCount] = routeTiles[routeOrder[slot]][0][routeLengths[routeOrder[slot]] / 2];
                waypoints[1][pointCount] = routeTiles[routeOrder[slot]][1][routeLengths[routeOrder[slot]] / 2];
                index = routeCosts[routeOrder[slot]];
                pointCount++;
                index++;
            }
            bestDist2 = 0;
            // Every span had a shortcut, so the destination ends the list. The returned leg count
            // is one less than the number of points written.
            waypoints[0][pointCount] = (byte) toX;
            waypoints[1][pointCount] = (byte) toY;
            routeIndex = 0;
            while (routeIndex < routeCount) {
                if (obstacleSpans[1][0][routeIndex] >= 0) {
                    level.cellBytes[obstacleSpans[1][1][routeIndex]][obstacleSpans[1][0][routeIndex]] = savedMarks[routeIndex];
                }
                routeIndex++;
            }
        } catch (Exception e) {}
        return (byte) pointCount;
    }

    /**
     * Writes the traced route into the unit's pathTiles starting at start. Tiles past index 50 are
     * dropped, because the per-unit path buffer holds 50 entries.
     */
    private byte traceSegment(int fromY, int fromX, int toY, int toX, int start) {
        try {
            // Plans again for this leg only; index walks the leg's obstacle spans.
            computeRoutes(fromX, fromY, toX, toY);
            index = 0;
            while (index < routeCount) {
                scanPath();
                if (!pathBlocked[0] && !pathBlocked[1]) {
                    findNearestWaypoint();
                    // At a stopping span, either the main route is cut at the span's entry or the
                    // chosen detour is spliced in up to its best tile.
                    if (bestIndex < 0) {
                        routeLengths[routeOrder[0]] = (byte) (obstacleSpans[0][2][index] + 1);
                    } else {
                        // Marking the chosen detour as stopped makes mergeRoutes splice it; the
                        // flag is cleared again right after.
                        routeLengths[routeOrder[(bestIndex & 1) + 1]] = (byte) ((bestIndex >> 1) + 1);
                        pathBlocked[bestIndex & 1] = true;
                        mergeRoutes(false);
                        pathBlocked[bestIndex & 1] = false;
                    }
                    break;
                }
                // Otherwise the better detour is spliced in, the rest of the main route is
                // appended, and the loop continues past the span where the detour rejoined.
                mergeRoutes(true);
                // Stops once the path would fill the 50-tile buffer.
                if (routeLengths[routeOrder[0]] + start >= 50) {
                    break;
                }
                index++;
            }
            routeIndex = 0;
            while (routeIndex < routeCount) {
                if (obstacleSpans[1][0][routeIndex] >= 0) {
                    level.cellBytes[obstacleSpans[1][1][routeIndex]][obstacleSpans[1][0][routeIndex]] = savedMarks[routeIndex];
                }
                routeIndex++;
            }
            // tracedLength adds up only while walls count as obstacles. repath compares the two
            // lengths, so this total must be the blocked-walls estimate.
            if (blockWalls && routeLengths[routeOrder[0]] > 0) {
                tracedLength += routeLengths[routeOrder[0]];
            }
            // Example: a 40-tile route at start 20 is cut to 30 tiles.
            if (routeLengths[routeOrder[0]] + start >= 50) {
                routeLengths[routeOrder[0]] = (byte) (50 - start);
            }
            index = 0;
            while (index < routeLengths[routeOrder[0]]) {
                pathTiles[0][unitIndex][index + start] = routeTiles[routeOrder[0]][0][index];
                pathTiles[1][unitIndex][index + start] = routeTiles[routeOrder[0]][1][index];
                index++;
            }
            // Restarting the path resets the step cursor and animation counter so the unit starts
            // from tile 0.
            units[unitIndex + 1010] = 0;
            units[unitIndex + 1313] = 0;
        } catch (Exception e) {}
        return routeLengths[routeOrder[0]];
    }

    /**
     * Finds the first free slot in the side's 50 ids and fills every per-unit field. It returns -1
     * when the side already has 50 units or no slot is free. The serial counter lets targets
     * detect a reused slot.
     */
    private int spawnUnit(byte type, int x, int y, int team, int stance, int flag) {
        // sideStats[team][0] is the live count, which update also recounts every tick.
        if (sideStats[team][0] < 50) {
            // Side 0 uses ids 1..50 and side 1 ids 51..100; hp 0 marks a free slot.
            for (int id = team * 50 + 1; id <= (team + 1) * 50; id++) {
                if (units[id + 1616] == 0) {
                    // The destination equals the spawn cell, so the new unit stands still.
                    units[id + 0] = units[id + 1717] = (byte) x;
                    units[id + 101] = units[id + 1818] = (byte) y;
                    units[id + 202] = 0;
                    units[id + 303] = 0;
                    units[id + 2323] = type;
                    // Starting hp is the type's full hp from the table at offset 53.
                    units[id + 1616] = gameTable[gameOffsets[53] + type];
                    // The body and both other facing slots, current and wanted, share one random
                    // facing.
                    byte direction = (byte) (nextRandom(0) & 7);
                    units[id + 404] = direction;
                    units[id + 505] = direction;
                    units[id + 606] = direction;
                    units[id + 707] = direction;
                    units[id + 808] = direction;
                    units[id + 909] = direction;
                    units[id + 1111] = 0;
                    units[id + 1212] = 0;
                    units[id + 1313] = 0;
                    units[id + 1414] = 0;
                    // No waypoint yet (-1); the 5151 value of -1 means the enemy has not spotted
                    // the unit.
                    units[id + 3535] = -1;
                    units[id + 4545] = 0;
                    units[id + 2222] = 0;
                    units[id + 2121] = 0;
                    units[id + 2020] = 0;
                    units[id + 1919] = 0;
                    units[id + 5050] = 0;
                    units[id + 4949] = 0;
                    // The serial is the level's cursorIndex stored as a byte, and the counter then
                    // advances.
                    units[id + 3030] = level.cursorIndex;
                    level.cursorIndex++;
                    units[id + 2424] = 0;
                    units[id + 1515] = 0;
                    units[id + 4848] = (byte) stance;
                    units[id + 2727] = 0;
                    units[id + 2626] = 0;
                    units[id + 2525] = 0;
                    units[id + 5151] = -1;
                    // flag lands in bit 0x80 of the flag byte, and all other bits start clear.
                    units[id + 2828] = (byte) (flag << 7);
                    units[id + 2929] = 0;
                    // Occupies the cell; because 4949 is 0, the cell is left empty once the unit
                    // moves off.
                    tileGrid[y][x] = (short) id;
                    sideStats[team][0]++;
                    addSpatial(id);
                    return id;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns min when value < min, value when min <= value < max, and max otherwise.
     */
    static int clamp(int value, int min, int max) {
        return value < min ? min : value < max ? value : max;
    }

    /**
     * The value returned is negative when the property lookup fails before the encoded string is
     * read.
     */
    static int fillVendorInfo(AppBase app, Hashtable table, String key, int seed) {
        // value starts from getSeed, and the sign of what is written to the table shows which
        // branch ran.
        int value = getSeed();
        String encoded = null;
        try {
            String vendorKey = new String(MIDLET_VENDOR_KEY);
            String vendor = app.getProperty(vendorKey);
            encoded = (String) GameConfig.cache.get(key);
            // Reads the stored text for key and decodes it with seed before comparing it with the
            // properties.
            String decoded = new String(GameConfig.decodeHex(encoded, seed, false));
            if (!vendor.equals(decoded)) {
                if (app.getProperty(new String(MICROEDITION_SDK_KEY)).equals(decoded)) {
                    table.put(vendorKey, "" + -value);
                }
            } else {
                table.put(vendorKey, "" + value);
                if (app.getProperty(new String(MIDLET_CLDC_KEY)).equals("1.1")) {
                    table.put(vendorKey, "1.1");
                } else {
                    table.put(vendorKey, "1.0");
                }
                if (app.getProperty(new String(MIDLET_PROFILE_KEY)).equals("1.0")) {
                    table.put(vendorKey, "1.0");
                } else {
                    table.put(vendorKey, "2.0");
                }
            }
        } catch (Exception e) {
            // A negated value is recorded only when the failure happened before the stored text
            // was read.
            if (encoded == null) {
                value = -value;
                table.put(new String(MIDLET_VENDOR_KEY), "" + value);
            }
        }
        return value;
    }

    /**
     * Building weapons look for targets every period. They fire on shot ticks of the cycle while
     * it is shorter than the burst length, and weapon 9 fires on phase 0 instead of 1.
     */
    private void updateBuildingAttack(byte weapon) {
        int style = 0;
        // Searches are staggered by id; example: with period 20, building 3 searches on ticks 17,
        // 37 and so on.
        if ((level.turnCount + unitIndex) % weaponStats[2][weapon] == 0) {
            if (units[unitIndex + 5757] != 0) {
                validateBuildingTarget(weapon);
            }
            if (units[unitIndex + 5757] == 0) {
                findBuildingTarget(weapon);
            }
        }
        // 6969 runs through the weapon period while a target exists and rests at -1 without one.
        if (units[unitIndex + 6969] >= 0 || units[unitIndex + 5757] != 0) {
            units[unitIndex + 6969]++;
            if (units[unitIndex + 6969] >= weaponStats[2][weapon]) {
                units[unitIndex + 6969] = (byte) (units[unitIndex + 5757] != 0 ? 0 : -1);
            }
        }
        // Example: burst length 6 and interval 2 fire on cycle steps 1, 3 and 5, or on 0, 2 and 4
        // for weapon 9.
        if (units[unitIndex + 5757] != 0 && units[unitIndex + 6969] < gameTable[gameOffsets[57] + weapon]
                && units[unitIndex + 6969] % gameTable[gameOffsets[56] + weapon] == (weapon == 9 ? 0 : 1)) {
            // Launches from the anchor with a per-type muzzle offset from offset 74. The shooter
            // is passed as -unitIndex, the negative building id, and types 7 and 14 use style 15.
            launchProjectile(units[unitIndex + 5252], units[unitIndex + 5353],
                    gameTable[gameOffsets[74] + units[unitIndex + 5656] * 2],
                    gameTable[gameOffsets[74] + units[unitIndex + 5656] * 2 + 1], units[unitIndex + 5757], -unitIndex,
                    weapon, units[unitIndex + 5959],
                    units[unitIndex + 5656] == 7 || units[unitIndex + 5656] == 14 ? 15 : style, -1);
        }
    }

    /**
     * Recomputes the path with walls blocking. If the wall-respecting route is much longer (more
     * than 10 extra tiles) or at least 50 tiles, the unit instead targets the wall cell (126) to
     * break through.
     */
    private void repath(byte wallX, byte wallY) {
        // Number of tiles of the old path still to walk.
        int remaining = units[unitIndex + 1111] - units[unitIndex + 1010];
        byte lastX = pathTiles[0][unitIndex][units[unitIndex + 1111] - 1];
        byte lastY = pathTiles[1][unitIndex][units[unitIndex + 1111] - 1];
        tracedLength = 0;
        // Plans again toward the old path's last tile, with walls now blocking.
        units[unitIndex + 1111] = computePath(units[unitIndex + 101], units[unitIndex + 0], lastY, lastX);
        // Example: 12 tiles left against a 25-tile wall-respecting route gives 25 > 22, so the
        // unit targets the wall.
        if (tracedLength > remaining + 10 || tracedLength >= 50 || remaining >= 50 || tracedLength < remaining) {
            targetCell = 126;
            this.targetX = wallX;
            this.targetY = wallY;
            assignTarget(unitIndex, 0, false);
        }
    }

    /**
     * Repeated hits on a cell with a strong effect lower its age. When the age drops below 0, the
     * effect steps down one type, which re-shows it when it is in view.
     */
    private void addImpactEffect(byte x, byte y, byte offX, byte offY) {
        // An empty cell gets a new type 8 effect.
        if (effectHeads[y][x] < 0) {
            addEffect(x, y, offX, offY, (byte) 8);
        } else if (effects[5][effectHeads[y][x]] >= 7) {
            // Each hit takes 15 off the age; example: age 10 drops to -5, so a type 9 effect
            // becomes type 8 with age 25.
            effects[4][effectHeads[y][x]] -= 15;
            if (effects[4][effectHeads[y][x]] < 0) {
                if (effects[5][effectHeads[y][x]] > 7) {
                    effects[5][effectHeads[y][x]]--;
                    effects[4][effectHeads[y][x]] += 30;
                    if (level.productCount == 1 && x >= originX - 1 && y >= originY - 1 && x <= originX + 16
                            && y <= originY + viewRows) {
                        player.layer = 0;
                        player.drawSpriteGroup(effectFrameBase[effects[5][effectHeads[y][x]]] + effects[6][effectHeads[y][x]],
                                (x - level.playerX) * 30 + projOffX[slot] - 90,
                                (y - level.playerY) * 20 + projOffY[slot] - 60);
                    }
                } else {
                    // At type 7 the age just stops at 0.
                    effects[4][effectHeads[y][x]] = 0;
                }
            }
        }
    }

    /**
     * Takes the first free of 89 slots. When all are in use, the highest-type effect outside the
     * view is freed and the search restarts at that slot. With no such effect, nothing is added.
     */
    private void addEffect(byte x, byte y, byte offX, byte offY, byte type) {
        int victim = 0;
        // victimType starts at 6, so only types 7 and up can be recycled.
        byte victimType = 6;
        int i = 1;
        while (i < 90) {
            if (effects[4][i] >= 0) {
                // remember the strongest effect outside the view so it can be recycled when the table is full
                if (effects[5][i] > victimType && (effects[0][i] < originX || effects[0][i] > originX + 16
                        || effects[1][i] < originY || effects[1][i] > originY + viewRows)) {
                    victimType = effects[5][i];
                    victim = i;
                }
                // Recycling happens only once the last slot is reached with no free slot found.
                if (i == 89 && victim != 0) {
                    effects[4][victim] = -1;
                    if (effectHeads[effects[1][victim]][effects[0][victim]] != victim) {
                        for (byte entry = effectHeads[effects[1][victim]][effects[0][victim]]; effectNext[entry] != 0;
                                entry = effectNext[entry]) {
                            if (effectNext[entry] == victim) {
                                effectNext[entry] = effectNext[victim];
                                break;
                            }
                        }
                    } else {
                        effectHeads[effects[1][victim]][effects[0][victim]] = effectNext[victim];
                    }
                    effectNext[victim] = 0;
                    // Setting i to victim - 1 makes the following i++ land on the freed slot.
                    i = (byte) (victim - 1);
                }
                i++;
                continue;
            }
            effects[0][i] = x;
            effects[1][i] = y;
            effects[2][i] = offX;
            effects[3][i] = offY;
            // The starting age comes from the tick, so effects added together step at different
            // times.
            effects[4][i] = (byte) (level.turnCount % 30);
            effects[5][i] = type;
            // Types 6 and up start on a frame chosen from the tick; lower types start at frame 0.
            effects[6][i] = (byte) (type < 6 ? 0 : level.turnCount % (effectFrameBase[type + 1] - effectFrameBase[type]));
            effectNext[i] = effectHeads[y][x];
            effectHeads[y][x] = (byte) i;
            // With productCount 1, an effect within one cell of the view is drawn at once, at 30
            // by 20 pixels per cell.
            if (level.productCount == 1 && x >= originX - 1 && y >= originY - 1 && x <= originX + 16
                    && y <= originY + viewRows) {
                player.layer = 0;
                player.drawSpriteGroup(effects[6][i] + effectFrameBase[type], (x - level.playerX) * 30 + offX - 90,
                        (y - level.playerY) * 20 + offY - 60);
            }
            break;
        }
    }

    /**
     * Marks are kept only near the view. Grid coordinates are shifted by (3,2) so cells just left
     * of and above the view still fit markGrid.
     */
    private void addMark(byte x, byte y, byte offX, byte offY, int kind) {
        // The accepted range reaches 3 columns left of the view and 2 rows above it.
        if (x >= originX - 3 && y >= originY - 2 && x < originX + 16 && y < originY + viewRows) {
            // When all 50 slots are in use, the mark is dropped.
            for (int i = 0; i < 50; i++) {
                if (marks[1][i] == -1) {
                    marks[1][i] = 0;
                    marks[0][i] = (byte) kind;
                    marks[2][i] = (byte) (x - originX + 3);
                    marks[3][i] = (byte) (y - originY + 2);
                    // The offsets jitter by -1, 0 or +1 depending on the tick.
                    marks[4][i] = (byte) (offX - 1 + (level.turnCount & 0xffff) % 3);
                    marks[5][i] = (byte) (offY - 1 + (level.turnCount - 7 & 0xffff) % 3);
                    // The mark is pushed on its cell's chain, which ends at -1.
                    marks[6][i] = markGrid[marks[3][i]][marks[2][i]];
                    markGrid[marks[3][i]][marks[2][i]] = (byte) i;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Calls findTarget in mode 1 over group, so idle units of that side within range take
     * targetCell, targetX and targetY as their target. Those fields must be set before the call.
     */
    private void alertNearby(byte x, byte y, int range, int group) {
        setBounds(x, y, range);
        this.searchGroup = group;
        findTarget(x, y, 1, range, 0);
    }

    /**
     * Hp -1 marks a dying unit. It stays on the map until updateAnimation finishes the death
     * frames and calls removeUnit. The spatial entry is removed at once so it can no longer be
     * targeted.
     */
    private void damageUnit(byte id, int damage, int deathKind) {
        // Dying (-1) and free (0) slots take no further damage.
        if (units[id + 1616] > 0) {
            units[id + 1616] -= damage;
            if (units[id + 1616] <= 0) {
                units[id + 1616] = -1;
                // Mask 0x403f types store a random death frame as frame - 221 (always 10 or more),
                // which updateAnimation reads back; example: base 231 with pick 2 stores 12. Other
                // types use state 2.
                units[id + 1414] = (byte) ((1 << units[id + 2323] & 0x403f) != 0
                        ? deathFrameBase[deathKind] + (nextRandom(31) & 0xffff) % deathFrameRanges[deathKind] + 10 - 231 : 2);
                units[id + 1313] = 0;
                // Other types leave two random marks, of kinds 11..14 and 27..31, and a type 6
                // effect.
                if ((1 << units[id + 2323] & 0x403f) == 0) {
                    addMark(units[id + 0], units[id + 101], units[id + 202], units[id + 303],
                            (nextRandom(32) & 0xffff) % 4 + 11);
                    addMark(units[id + 0], units[id + 101], units[id + 202], units[id + 303],
                            (nextRandom(33) & 0xffff) % 5 + 27);
                    addEffect(units[id + 0], units[id + 101], units[id + 202], units[id + 303], (byte) 6);
                }
                removeSpatial(id);
            }
            // A hit on the local side restarts alarmTimer, and the notice only fires when the
            // timer was idle.
            if ((id - 1) / 50 == level.sideFlag) {
                if (alarmTimer < 0) {
                    GameData.iconFrames[9] = 0;
                    GameData.noticeEndTime = level.frameTime + 2000L;
                    GameData.noticeValue = 3;
                }
                alarmTimer = 0;
            }
        }
    }

    /**
     * Both ids are classified by side, with negative ids for buildings. Attacker bonuses and timed
     * boosts raise damage, and target bonuses lower it (buildings twice). The result is never less
     * than 1.
     */
    private void applyHit(int target, int attacker, int weapon, int damage, int x, int y) {
        int targetSide = -1;
        int attackerSide = -1;
        // Ids 1..50 or -1..-50 belong to side 0, and 51..100 or -51..-100 to side 1. Cells and
        // attacker 0 have no side, so no bonus applies to them.
        if (target >= 1 && target <= 50 || -target >= 1 && -target <= 50) {
            targetSide = 0;
        } else if (target >= 51 && target <= 100 || -target >= 51 && -target <= 100) {
            targetSide = 1;
        }
        if (attacker >= 1 && attacker <= 50 || -attacker >= 1 && -attacker <= 50) {
            attackerSide = 0;
        } else if (attacker >= 51 && attacker <= 100 || -attacker >= 51 && -attacker <= 100) {
            attackerSide = 1;
        }
        if (attackerSide >= 0) {
            // Example: rate 10 and bonus 50 give (5 + 100)% of the damage.
            damage = (GameData.upgradeRates[0] * GameData.playerBonuses[attackerSide][1] / 100 + 100) * damage / 100;
            // A timed boost lasts while playerLevels is at least the current tick.
            if (GameData.playerLevels[attackerSide] >= level.turnCount) {
                for (int bit = 0; bit <= 3; bit++) {
                    // Each of the weapon's four flag bits multiplies damage by (20 + boost) / 20;
                    // example: boost 10 gives 1.5 times.
                    if ((gameTable[gameOffsets[45] + weapon] >> bit & 1) != 0) {
                        damage = damage * (GameData.playerUpgrades[attackerSide][bit] + 20) / 20;
                    }
                }
            }
        }
        if (targetSide >= 0) {
            // Defence divides instead of multiplying; example: factor 125 turns 10 damage into 8.
            damage = Math.max(damage * 100 / (GameData.upgradeRates[1] * GameData.playerBonuses[targetSide][2] / 100 + 100), 1);
            if (-target >= 1) {
                damage = Math.max(damage * 100 / (GameData.playerBonuses[targetSide][3] * GameData.upgradeRates[3] / 100 + 100), 1);
            }
        }
        // Ids above 100 are cells, and only wall tiles 1001..1200 react. Damage is divided by
        // byteBuffer for the wall's owner, which reset sets to 2.
        if (target > 100) {
            if (tileGrid[y][x] >= 1001 && tileGrid[y][x] <= 1200) {
                for (int owner = 0; owner < 2; owner++) {
                    if (tileGrid[y][x] >= valueTable[valueOffsets[2] + owner * 2]
                            && tileGrid[y][x] <= valueTable[valueOffsets[2] + owner * 2 + 1]) {
                        // Wall tiles 1001..1200 keep damage in their last two digits. Example:
                        // tile 1090 with 15 damage wraps to 1105, and 5 < 90, so the wall is
                        // destroyed.
                        if ((tileGrid[y][x] + damage / level.byteBuffer[owner] - 1001) % 100 < (tileGrid[y][x] - 1001) % 100) {
                            tileGrid[y][x] = 0;
                            addEffect((byte) x, (byte) y, (byte) 0, (byte) 0, (byte) 6);
                            if (x >= originX && y >= originY && x < originX + 16 && y < originY + viewRows) {
                                player.shakeFrames = 4;
                            }
                            // Breaking a wall moves 50 points from its owner to the other side.
                            GameData.scoreA[owner ^ 1] += 50;
                            GameData.scoreA[owner] -= 50;
                        } else {
                            tileGrid[y][x] += damage / level.byteBuffer[owner];
                            // When drawing is on, the wall is redrawn for hits of 20 or more, or
                            // when its damage crosses a multiple of 20.
                            if (level.productCount == 1 && (damage / level.byteBuffer[owner] >= 20
                                    || (tileGrid[y][x] - damage / level.byteBuffer[owner] - 1001) % 20
                                    > (tileGrid[y][x] - 1001) % 20)) {
                                player.layer = 0;
                                player.drawBattleSprites(GameData.rangeLimits[tileGrid[y][x] / 1101]
                                        + (tileGrid[y][x] - 1001) % 100 / 20, (x - originX) * 30 + level.touchZone,
                                        (y - originY) * 20 + level.touchCount, 0, 0);
                            }
                        }
                    }
                }
            }
        } else if (target > 0) {
            // The death kind for each weapon comes from the table at offset 59.
            damageUnit((byte) target, damage, (int) gameTable[gameOffsets[59] + weapon]);
            // A surviving unit hit by the other side, with no target and no wait, turns on its
            // attacker. Area blasts (weapon 22) never trigger this.
            if (weapon != 22 && (target - 1) / 50 != (attacker - 1) / 50 && units[target + 1616] > 0
                    && units[target + 1515] == 0 && units[target + 1919] == 0) {
                this.targetCell = attacker;
                targetX = this.targetCell > 0 ? (int) units[this.targetCell + 0] : (int) units[-this.targetCell + 5252];
                targetY = this.targetCell > 0 ? (int) units[this.targetCell + 101] : (int) units[-this.targetCell + 5353];
                assignTarget(target, 0, true);
            }
        } else {
            damageBuilding((byte) -target, damage);
            // A building keeps only its first attacker until updateBuildingState reports it.
            if (weapon != 22 && (-target - 1) / 50 != (attacker - 1) / 50 && units[-target + 5555] == 0) {
                units[-target + 5555] = (byte) attacker;
            }
        }
    }

    /**
     * Aims from (x, y) at a target. A target id above 100 is a cell and uses the shooter's
     * destination, and a negative id is a building aimed at a spread point in its footprint.
     * Nothing is fired when the target's serial no longer matches, because the target slot has
     * been reused.
     */
    private void launchProjectile(int x, int y, int offX, int offY, int target, int shooter, int kind, byte serial,
            int style, int slotHint) {
        // Cell targets (ids above 100) skip the serial check.
        if (target > 100 || serial == (target > 0 ? units[target + 3030] : units[-target + 5858])) {
            int p;
            if (slotHint < 0) {
                // A new projectile goes after the last live entry. When all 400 are in use, the
                // oldest is overwritten and the head advances.
                p = (headIndex + projectileCount) % 400;
            } else {
                p = slotHint;
            }
            // Cell targets aim at the shooter's destination.
            int dx = (target > 0 ? target > 100 ? units[shooter + 1717] : units[target + 0] : units[-target + 5252]) - x;
            int dy = (target > 0 ? target > 100 ? units[shooter + 1818] : units[target + 101] : units[-target + 5353]) - y;
            // Type 16 doubles very short deltas and never aims at its own cell.
            if ((0x10000 & 1 << units[shooter + 2323]) != 0) {
                if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                    dx *= 2;
                    dy *= 2;
                }
                if (dx == 0 && dy == 0) {
                    dx = 2;
                }
            }
            // Flight time is the distance from the table at offset 5 divided by the weapon speed.
            // Velocity is then the pixel delta over lifetime + 1, so the projectile arrives on the
            // frame after lifetime.
            projLifetime[p] = (byte) (gameTable[gameOffsets[5] + Math.abs(dy) * 21 + Math.abs(dx)]
                    / gameTable[gameOffsets[49] + kind]);
            // Building targets get a point in the footprint from offset 75, spread by a hash of
            // position and shooter.
            int pixelX = dx * 30 + (target > 0 ? target > 100 ? 0 : (int) units[target + 202]
                    : gameTable[gameOffsets[75] + units[-target + 5656] * 4]
                    + (x * 7 + y * 5 + shooter * 10) % gameTable[gameOffsets[75] + units[-target + 5656] * 4 + 2])
                    - offX;
            int pixelY = dy * 20 + (target > 0 ? target > 100 ? 0 : (int) units[target + 303]
                    : gameTable[gameOffsets[75] + units[-target + 5656] * 4 + 1]
                    + (x * 10 + y * 7 + shooter * 5) % gameTable[gameOffsets[75] + units[-target + 5656] * 4 + 3])
                    - offY;
            // The weapon class picks the angle precision from offset 62.
            projAngle[p] = directionBucket(pixelX, pixelY, gameTable[gameOffsets[62] + gameTable[gameOffsets[59] + kind]]);
            // Example: 90 pixels with lifetime 2 move 30 pixels per tick.
            projVelX[p] = (byte) (pixelX / (projLifetime[p] + 1));
            projVelY[p] = (byte) (pixelY / (projLifetime[p] + 1));
            // Kind 10 travels with a clamped step and lives as long as frame 59 lasts.
            if (kind == 10) {
                projVelX[p] = (byte) clamp(pixelX / clamp(projLifetime[p] + 1 & 0xfe, 2, 6), -15, 15);
                projVelY[p] = (byte) clamp(pixelY / clamp(projLifetime[p] + 1 & 0xfe, 2, 6), -10, 10);
                projLifetime[p] = (byte) (level.textOffsets[6][59] - level.textOffsets[5][59] + 1);
            }
            projTarget[p] = (byte) target;
            projSerial[p] = serial;
            projShooter[p] = (byte) shooter;
            // A spread s from offset 50 shifts each velocity by a random amount from -s to s - 1.
            if (gameTable[gameOffsets[50] + kind] != 0) {
                projVelX[p] -= gameTable[gameOffsets[50] + kind]
                        - (nextRandom(20) & 0xffff) % (gameTable[gameOffsets[50] + kind] * 2);
                projVelY[p] -= gameTable[gameOffsets[50] + kind]
                        - (nextRandom(21) & 0xffff) % (gameTable[gameOffsets[50] + kind] * 2);
            }
            projX[p] = (byte) x;
            projY[p] = (byte) y;
            projOffX[p] = (byte) offX;
            projOffY[p] = (byte) offY;
            projKind[p] = (byte) kind;
            projStyle[p] = (byte) style;
            projAge[p] = 0;
            // A reused slot (slotHint set) keeps the count and the trail as they are.
            if (slotHint < 0) {
                if (gameTable[gameOffsets[59] + kind] == 2) {
                    for (int t = 0; t < 4; t++) {
                        projTrail[1][t][p] = 0;
                        projTrail[0][t][p] = 0;
                    }
                }
                projectileCount++;
                if (projectileCount > 400) {
                    projectileCount = 400;
                    headIndex = (headIndex + 1) % 400;
                }
            }
        }
    }

    /**
     * Stores targetCell and its serial into slot weapon of unit id; slot 0 also moves the
     * destination to targetX, targetY. Types with no attack range only alert their allies.
     */
    private void assignTarget(int id, int weapon, boolean alert) {
        if (unitStats[3][units[id + 2323]] <= 0) {
            if (weapon == 0 && alert) {
                alertNearby(units[id + 0], units[id + 101], unitStats[1][units[id + 2323]], (id - 1) / 50);
            }
        } else {
            if (weapon > 0 && units[weapon * 101 + 1919 + id] != targetCell) {
                units[id + 2828] &= ~(1 << weapon - 1);
            }
            units[weapon * 101 + 1919 + id] = (byte) targetCell;
            // Cells (ids above 100) have no serial.
            if (targetCell <= 100) {
                units[weapon * 101 + 3131 + id] = targetCell > 0 ? units[targetCell + 3030] : units[-targetCell + 5858];
            }
            if (weapon == 0) {
                units[id + 1717] = (byte) targetX;
                units[id + 1818] = (byte) targetY;
                // Clearing the path length and the wanted facing makes the unit plan again and
                // stop turning.
                units[id + 1111] = 0;
                units[id + 707] = units[id + 404];
                // When id is the unit being processed, its cached range and distance are
                // refreshed.
                if (id == unitIndex) {
                    attackRange = units[unitIndex + 1919] != 0 ? (int) unitStats[3][units[unitIndex + 2323]] : 0;
                    currentDistance = computeDistance(0);
                }
                if (alert) {
                    alertNearby(units[id + 0], units[id + 101], unitStats[1][units[id + 2323]], (id - 1) / 50);
                }
            }
        }
    }

    /**
     * Frees the unit slot, restores the tiles it covered, removes it from selection groups, and
     * gives kill rewards scaled by how far the unit lay from the enemy bases. The battle ends when
     * a side with victory or defeat condition 0 has no units and at most 7 buildings.
     */
    private void removeUnit(int id, boolean killed) {
        int team = (id - 1) / 50;
        units[id + 1616] = 0;
        // Restores the cell only while it still holds this id, putting back what lay beneath or
        // 127 while the unit was overrunning.
        if (tileGrid[units[id + 101]][units[id + 0]] == id) {
            tileGrid[units[id + 101]][units[id + 0]] = (short) ((units[id + 2828] & 8) == 0 ? units[id + 4949]
                    : (byte) 127);
        }
        // Mid-step (0x10), the reserved next cell is restored, or an enemy marked for overrun
        // there is released.
        if ((units[id + 2828] & 0x10) != 0) {
            int next = tileGrid[units[id + 101] + gameTable[gameOffsets[1] + 8 + units[id + 404]]][units[id + 0]
                    + gameTable[gameOffsets[1] + units[id + 404]]];
            if (next == 127) {
                tileGrid[units[id + 101] + gameTable[gameOffsets[1] + 8 + units[id + 404]]][units[id + 0]
                        + gameTable[gameOffsets[1] + units[id + 404]]] = (short) units[id + 5050];
            } else if (next > (team ^ 1) * 50 && next <= ((team ^ 1) + 1) * 50) {
                units[next + 2828] &= 0xf7;
            }
        }
        sideStats[team][0]--;
        // Only the local side's units belong to selection groups.
        if (id > level.sideFlag * 50 && id <= (level.sideFlag + 1) * 50) {
            for (int group = 0; group <= 4; group++) {
                if ((units[id + 2929] & 1 << group) != 0) {
                    // Removal shifts the later entries down one place.
                    for (int k = 0; k < unitGroups[group][50]; k++) {
                        if (unitGroups[group][k] == id) {
                            for (; k < unitGroups[group][50] - 1; k++) {
                                unitGroups[group][k] = unitGroups[group][k + 1];
                            }
                            unitGroups[group][50]--;
                            if (group > 0) {
                                GameData.iconFrames[group - 1] = 0;
                                if (player.clearCount == group && unitGroups[group][50] <= 0) {
                                    player.clearCount = 0;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            GameData.iconFrames[4] = 0;
        }
        // Example: value 4, distance sum 40 and base-to-base distance 20 give 4 * 3 * 40 / 40 =
        // 12.
        if (killed) {
            // Reward scales the unit's table value by the distance sum to both enemy base points,
            // divided by twice the base-to-base distance.
            int reward = gameTable[gameOffsets[54] + units[id + 2323]] * 3
                    * (Math.abs(units[id + 0] - player.pairTable[team ^ 1][0][0])
                    + Math.abs(units[id + 101] - player.pairTable[team ^ 1][0][1])
                    + Math.abs(units[id + 0] - player.pairTable[team ^ 1][1][0])
                    + Math.abs(units[id + 101] - player.pairTable[team ^ 1][1][1]))
                    / ((Math.abs(player.pairTable[team][0][0] - player.pairTable[team ^ 1][0][0])
                    + Math.abs(player.pairTable[team][0][1] - player.pairTable[team ^ 1][0][1])) * 2);
            GameData.scoreA[team ^ 1] += reward;
            GameData.scoreB[team ^ 1] += reward / 2;
            // baseCount tracks score changes doubled.
            player.baseCount = (reward + reward / 2 << 1) + player.baseCount;
            int penalty = gameTable[gameOffsets[55] + units[id + 2323]] * 3
                    * (Math.abs(units[id + 0] - player.pairTable[team ^ 1][0][0])
                    + Math.abs(units[id + 101] - player.pairTable[team ^ 1][0][1])
                    + Math.abs(units[id + 0] - player.pairTable[team ^ 1][1][0])
                    + Math.abs(units[id + 101] - player.pairTable[team ^ 1][1][1]))
                    / ((Math.abs(player.pairTable[team][0][0] - player.pairTable[team ^ 1][0][0])
                    + Math.abs(player.pairTable[team][0][1] - player.pairTable[team ^ 1][0][1])) * 2);
            GameData.scoreA[team] -= penalty;
            player.baseCount -= penalty << 1;
            if ((player.flags & 2) != 0 && player.attackSlot == -1 && player.baseCount != BattleScreen.checksum()) {
                player.saveCamera(1);
            }
            if (team == level.sideFlag) {
                sideStats[level.sideFlag][7]++;
                sideStats[level.sideFlag][9] -= gameTable[gameOffsets[55] + units[id + 2323]];
                sideStats[level.sideFlag ^ 1][5]++;
                sideStats[level.sideFlag ^ 1][9] += gameTable[gameOffsets[54] + units[id + 2323]];
            } else {
                sideStats[level.sideFlag][5]++;
                sideStats[level.sideFlag][9] += gameTable[gameOffsets[54] + units[id + 2323]];
                sideStats[level.sideFlag ^ 1][7]++;
                sideStats[level.sideFlag ^ 1][9] -= gameTable[gameOffsets[55] + units[id + 2323]];
            }
            short before = sideStats[team ^ 1][4];
            // Example: a unit value of 150 at 20% pays 30, with the total capped to 0..30000.
            sideStats[team ^ 1][4] = (short) clamp(sideStats[team ^ 1][4]
                    + valueTable[valueOffsets[5] + units[id + 2323]] * killBountyRate[team ^ 1] / 100, 0, 30000);
            int gain = sideStats[team ^ 1][4] - before;
            player.baseCount = (gain << 1) + player.baseCount;
            if ((player.flags & 2) != 0 && player.attackSlot == -1 && player.baseCount != BattleScreen.checksum()) {
                player.saveCamera(2);
            }
            if (battleResult == 0) {
                // A side counts as wiped out when it has no units and no more than the 7 buildings
                // reset starts it with.
                if (team != level.sideFlag && victoryCondition == 0 && sideStats[team][0] <= 0
                        && sideStats[team][1] <= 7) {
                    battleResult = 1;
                }
                if (team == level.sideFlag && defeatCondition == 0 && sideStats[team][0] <= 0
                        && sideStats[team][1] <= 7) {
                    battleResult = 2;
                }
            }
        }
    }

    /**
     * Decides whether a blocked unit should re-plan. It re-plans when it is chasing a target, when
     * its remaining path crosses a cleared or passable cell, or when the destination is more than
     * 5 away. A moving friendly blocker first causes up to 4 waits before bit 0x20 forces a
     * detour.
     */
    private void handleBlocked(short blocker) {
        // A unit that has a target always plans again.
        boolean replan = units[unitIndex + 1919] != 0;
        if (!replan) {
            for (int i = units[unitIndex + 1010]; i < units[unitIndex + 1111]; i++) {
                // An empty or now passable tile on the remaining path means a new plan may get
                // through.
                if (tileGrid[pathTiles[1][unitIndex][i]][pathTiles[0][unitIndex][i]] == 0
                        || cellBlocked(pathTiles[0][unitIndex][i], pathTiles[1][unitIndex][i]) == 0) {
                    replan = true;
                    break;
                }
            }
        }
        if (!replan) {
            replan = computeDistance(0) > 5;
        }
        if (replan && blocker > side * 50 && blocker <= (side + 1) * 50 && isStillMoving(blocker)) {
            // The counter moves away from 0 on each wait; example: 0, -1, -2 and so on, until -5
            // ends the waiting.
            if (units[unitIndex + 1515] < 5 && units[unitIndex + 1515] > -5) {
                units[unitIndex + 1515] += units[unitIndex + 1515] > 0 ? 1 : -1;
                units[unitIndex + 1313] = 0;
                return;
            }
            // 0x20 makes isStillMoving treat adjacent friends as standing, so the next plan goes
            // around them.
            units[unitIndex + 2828] |= 0x20;
            units[unitIndex + 1515] = (byte) (units[unitIndex + 1515] > 0 ? 1 : 0);
        }
        if (replan) {
            units[unitIndex + 707] = units[unitIndex + 404];
            moveTo(units[unitIndex + 101], units[unitIndex + 0], units[unitIndex + 1818], units[unitIndex + 1717]);
        } else {
            // With no reason to plan again, the unit stops here and drops its target.
            units[unitIndex + 1515] = 0;
            units[unitIndex + 1717] = units[unitIndex + 0];
            units[unitIndex + 1818] = units[unitIndex + 101];
            units[unitIndex + 1919] = 0;
        }
    }

    /**
     * Puts the route that becomes the detour into slot 2 before merging. The straight route in
     * slot 0 up to the obstacle entry is copied, then the chosen detour is appended, and the
     * result is swapped into slot 0. Every copy stops at 50 tiles, so a merged route never exceeds
     * the per-unit path buffer.
     */
    private void mergeRoutes(boolean extend) {
        if (!pathBlocked[0] || routeLengths[routeOrder[1]] > routeLengths[routeOrder[2]] && pathBlocked[1]) {
            loopIndex = routeOrder[1];
            routeOrder[1] = routeOrder[2];
            routeOrder[2] = (byte) loopIndex;
        }
        loopIndex = 0;
        // Copies the main route up to and including the span's entry cell.
        while (loopIndex <= obstacleSpans[0][2][index]) {
            routeTiles[routeOrder[2]][0][loopIndex] = routeTiles[routeOrder[0]][0][loopIndex];
            routeTiles[routeOrder[2]][1][loopIndex] = routeTiles[routeOrder[0]][1][loopIndex];
            loopIndex++;
        }
        routeLengths[routeOrder[2]] = (byte) (obstacleSpans[0][2][index] + 1);
        loopIndex = 0;
        while (loopIndex <= routeLengths[routeOrder[1]] && loopIndex + routeLengths[routeOrder[2]] < 50) {
            routeTiles[routeOrder[2]][0][loopIndex + routeLengths[routeOrder[2]]] = routeTiles[routeOrder[1]][0][loopIndex];
            routeTiles[routeOrder[2]][1][loopIndex + routeLengths[routeOrder[2]]] = routeTiles[routeOrder[1]][1][loopIndex];
            loopIndex++;
        }
        routeLengths[routeOrder[2]] = (byte) clamp(routeLengths[routeOrder[2]] + routeLengths[routeOrder[1]], 0, 50);
        // The merged route becomes slot 0, and the old main route moves to slot 2 for the
        // extension below.
        loopIndex = routeOrder[0];
        routeOrder[0] = routeOrder[2];
        routeOrder[2] = (byte) loopIndex;
        // When extending, the tail of the old straight route after the detour's exit point is
        // appended. Later obstacle spans are then shifted by the length difference so their
        // indices still point into the new slot-0 route.
        if (extend && routeLengths[routeOrder[0]] < 50) {
            // signStep is the route index of the exit of the span that the detour reached.
            signStep = obstacleSpans[1][2][routeCosts[routeOrder[1]]];
            shiftAmount = routeLengths[routeOrder[1]] - signStep + obstacleSpans[0][2][index] + 1;
            loopIndex = 0;
            while (loopIndex <= routeLengths[routeOrder[2]] - signStep && loopIndex + routeLengths[routeOrder[0]] < 50) {
                routeTiles[routeOrder[0]][0][loopIndex + routeLengths[routeOrder[0]]] = routeTiles[routeOrder[2]][0][loopIndex + signStep];
                routeTiles[routeOrder[0]][1][loopIndex + routeLengths[routeOrder[0]]] = routeTiles[routeOrder[2]][1][loopIndex + signStep];
                loopIndex++;
            }
            routeLengths[routeOrder[0]] = (byte) clamp(routeLengths[routeOrder[0]] + routeLengths[routeOrder[2]] - signStep, 0, 50);
            index = routeCosts[routeOrder[1]];
            loopIndex = index + 1;
            while (loopIndex < routeCount) {
                obstacleSpans[0][2][loopIndex] += shiftAmount;
                obstacleSpans[1][2][loopIndex] += shiftAmount;
                loopIndex++;
            }
        }
    }

    /**
     * Ground units plan waypoints and trace each leg. Other unit types (mask 0x1c000 or flag 0x40)
     * get no path. When no path is found while idle, the retry counter grows, and after 5 tries
     * the target is dropped.
     */
    private byte computePath(int fromY, int fromX, int toY, int toX) {
        this.pathCost = 0;
        // Mask 0x1c000 covers types 14 to 16.
        if ((0x1c000 & 1 << units[unitIndex + 2323]) == 0 && (units[unitIndex + 2828] & 0x40) == 0) {
            waypointTotal = planWaypoints(fromY, fromX, toY, toX);
            stepIndex = 0;
            while (stepIndex < waypointTotal) {
                byte before = this.pathCost;
                // Each leg is written after the previous one, pathCost tiles into the unit's path.
                this.pathCost = (byte) (traceSegment((int) waypoints[1][stepIndex], (int) waypoints[0][stepIndex],
                        (int) waypoints[1][stepIndex + 1], (int) waypoints[0][stepIndex + 1], (int) this.pathCost) + before);
                // A leg that ended at a chosen stop, with no detour blocked, makes the later legs
                // unnecessary.
                if (!pathBlocked[0] && !pathBlocked[1]) {
                    break;
                }
                stepIndex++;
            }
        } else {
            if (units[unitIndex + 1919] == 127) {
                return 0;
            }
            if (units[unitIndex + 4545] == 0) {
                clearTarget();
            }
        }
        // No path and no target count as one failed try, moving the counter away from 0.
        if (this.pathCost == 0 && units[unitIndex + 1919] == 0) {
            units[unitIndex + 1515] += units[unitIndex + 1515] > 0 ? 1 : -1;
            if (units[unitIndex + 1515] >= 5 || units[unitIndex + 1515] <= -5) {
                clearTarget();
                if (units[unitIndex + 3535] >= 0) {
                    updateWaypoint();
                }
            }
        }
        return this.pathCost;
    }

    /**
     * The target is kept only while it is alive, its serial matches, and it is within the weapon
     * range.
     */
    private void validateBuildingTarget(byte weapon) {
        byte target = units[unitIndex + 5757];
        int hpBase = target > 0 ? 1616 : 5454;
        int serialBase = target > 0 ? 3030 : 5858;
        int abs = Math.abs(target);
        // The test (hp + 1) & 0xff > 1 excludes 0 (free) and -1 (dying).
        if ((units[hpBase + abs] + 1 & 0xff) > 1 && units[unitIndex + 5959] == units[abs + serialBase]
                && buildingTargetDistance() <= weaponStats[1][weapon]) {
            units[unitIndex + 7070] = (byte) buildingTargetDirection();
        } else {
            units[unitIndex + 5757] = 0;
        }
    }

    /**
     * Square blast of radius from the table, with falloff by |dx| and |dy| from the table at 81 +
     * effect. Damage after armor is at least 1.
     */
    private void applyAreaDamage(byte x, byte y) {
        // The radius r comes from offset 80; example: r 2 covers a 5x5 square.
        for (int dx = -gameTable[gameOffsets[80] + areaEffect]; dx <= gameTable[gameOffsets[80] + areaEffect]; dx++) {
            for (int dy = -gameTable[gameOffsets[80] + areaEffect]; dy <= gameTable[gameOffsets[80] + areaEffect]; dy++) {
                int cx = x + dx;
                int cy = y + dy;
                // Only units, buildings and walls inside the map are hit.
                if (cx >= 0 && cy >= 0 && cx < mapWidth && cy < mapHeight && (tileGrid[cy][cx] >= 1
                        && tileGrid[cy][cx] <= 100 || -tileGrid[cy][cx] >= 1 && -tileGrid[cy][cx] <= 100
                        || tileGrid[cy][cx] >= 1001 && tileGrid[cy][cx] <= 1200)) {
                    int armor = armorOf(tileGrid[cy][cx]);
                    // Falloff table rows are r + 1 wide, indexed by |dy| and |dx|. power is the
                    // base from offset 79 times the falloff, divided by 12.
                    int power = gameTable[gameOffsets[79] + areaEffect] * gameTable[gameOffsets[areaEffect + 81]
                            + Math.abs(dy) * (gameTable[gameOffsets[80] + areaEffect] + 1) + Math.abs(dx)] / 12;
                    // Example: power 20 and armor 3 give min(14, 17) = 14. Attacker 0 gets no side
                    // bonus.
                    applyHit(tileGrid[cy][cx], 0, 22, Math.max(Math.min((10 - armor) * power / 10, power - armor), 1),
                            cx, cy);
                }
            }
        }
        // Leaves a random mark from this blast's group and an impact effect.
        addMark(x, y, (byte) 0, (byte) 0, effectRanges[areaEffectIndex[areaEffect]] + (nextRandom(10) & 0xffff)
                % (effectRanges[areaEffectIndex[areaEffect] + 1] - effectRanges[areaEffectIndex[areaEffect]]));
        addImpactEffect(x, y, (byte) 0, (byte) 0);
    }

    /**
     * Splits the delta into an octant (x sign adds 4, y sign adds 2, x-major adds 1) and two step
     * counts: straight steps and diagonal steps. Example: dx=5, dy=-2 gives octant 5 and
     * stepCounts {3,2}.
     */
    private void setDirection(int dx, int dy) {
        octant = 0;
        if (dx > 0) {
            octant += 4;
        } else {
            dx *= -1;
        }
        if (dy > 0) {
            octant += 2;
        } else {
            dy *= -1;
        }
        if (dx > dy) {
            octant++;
            stepCounts[0] = (byte) (dx - dy);
            stepCounts[1] = (byte) dy;
        } else {
            stepCounts[0] = (byte) (dy - dx);
            stepCounts[1] = (byte) dx;
        }
    }

    /**
     * Stops movement and weapons. Bit 0x40 makes update call finishTurn until the unit finishes
     * facing its new direction.
     */
    private void resetUnitState(boolean clearDestination) {
        // With clearDestination, the unit also forgets its destination, its target and 4545.
        if (clearDestination) {
            units[unitIndex + 1717] = units[unitIndex + 0];
            units[unitIndex + 1818] = units[unitIndex + 101];
            units[unitIndex + 1919] = 0;
            units[unitIndex + 4545] = 0;
        }
        units[unitIndex + 2222] = 0;
        units[unitIndex + 2121] = 0;
        units[unitIndex + 2020] = 0;
        units[unitIndex + 1111] = 0;
        units[unitIndex + 1414] = 0;
        // Drops the three aim bits.
        units[unitIndex + 2828] &= 0xf8;
        units[unitIndex + 2929] |= 0x40;
        // 16447 is 0x403f; types outside it turn facing slot 0 to 0.
        if ((16447 >> units[unitIndex + 2323] & 1) == 0) {
            units[unitIndex + 707] = 0;
        }
    }

    /**
     * Searches an outward square spiral, growing one ring at a time and alternating direction. It
     * returns the first empty or hazard (121..123) cell in the first 'radius' rings, with its
     * position in foundX/foundY.
     */
    private boolean findFreeCell(int radius, int centerX, int centerY) {
        byte[] offset = new byte[2];
        // The centre itself is never tested. The search order is (1,0), (1,1), (0,1), (-1,1),
        // (-1,0), (-1,-1), (0,-1), (1,-1), (2,-1) and so on.
        byte step = 1;
        byte ring = 0;
        // walk an outward square spiral around the center
        while (ring < radius) {
            ring++;
            for (int axis = 0; axis < 2; axis++) {
                for (int n = 0; n < ring; n++) {
                    offset[axis] += step;
                    if (offset[0] + centerX >= 0 && offset[0] + centerX < mapWidth && offset[1] + centerY >= 0
                            && offset[1] + centerY < mapHeight && (tileGrid[offset[1] + centerY][offset[0] + centerX] == 0
                            || tileGrid[offset[1] + centerY][offset[0] + centerX] >= 121
                            && tileGrid[offset[1] + centerY][offset[0] + centerX] <= 123)) {
                        foundX = offset[0] + centerX;
                        foundY = offset[1] + centerY;
                        return true;
                    }
                }
            }
            step *= -1;
        }
        return false;
    }

    /**
     * Returns 0 for passable and 1 for blocked. Passable means the unit's own cell, cells not yet
     * explored by this side, hazard tiles 121..123, enemy walls when blockWalls is off, friendly
     * units that are still moving, and enemy units of mask 0x403f when the mover has mask 0x3f80.
     */
    private byte cellBlocked(int x, int y) {
        // hitBoxes[side][0] is the side's explored layer, one bit per column and 32 columns per
        // word. Callers test for empty cells before calling.
        return tileGrid[y][x] == unitIndex ? (byte) 0
                : (level.hitBoxes[side][0][x >> 5][y] >> (x & 0x1f) & 1) == 0 ? (byte) 0
                : tileGrid[y][x] >= 121 && tileGrid[y][x] <= 123 ? (byte) 0
                : !blockWalls && tileGrid[y][x] >= valueTable[valueOffsets[2] + (side ^ 1) * 2]
                && tileGrid[y][x] <= valueTable[valueOffsets[2] + (side ^ 1) * 2 + 1] ? (byte) 0
                : tileGrid[y][x] > side * 50 && tileGrid[y][x] <= (side + 1) * 50 && isStillMoving(tileGrid[y][x]) ? (byte) 0
                : tileGrid[y][x] > (side ^ 1) * 50 && tileGrid[y][x] <= ((side ^ 1) + 1) * 50
                && (1 << units[tileGrid[y][x] + 2323] & 0x403f) != 0 && (1 << units[unitIndex + 2323] & 0x3f80) != 0
                ? (byte) 0 : (byte) 1;
    }

    /**
     * Searches enemy units and then enemy buildings from the anchor. It keeps the first group's
     * best target in 5757, together with its serial and facing. Mode -1 skips the arc test.
     */
    private void findBuildingTarget(byte weapon) {
        byte range = weaponStats[1][weapon];
        setBounds(units[unitIndex + 5252], units[unitIndex + 5353], (int) range);
        groupLoop = side ^ 1;
        while (groupLoop < 4) {
            searchGroup = groupLoop;
            if (findTarget(units[unitIndex + 5252], units[unitIndex + 5353], -1, range, 0)) {
                units[unitIndex + 5757] = (byte) targetCell;
                units[unitIndex + 5959] = targetCell > 0 ? units[targetCell + 3030] : units[-targetCell + 5858];
                units[unitIndex + 7070] = (byte) buildingTargetDirection();
                break;
            }
            groupLoop += 2;
        }
    }

    /**
     * Row widths come from a circle table, capped at 2*radius+1. Rows above the map are skipped,
     * and the loop ends at the bottom edge.
     */
    private void revealCircle(int x, int y, int radius) {
        rowOffset = 0;
        while (rowOffset <= radius << 1) {
            if (y - radius + rowOffset >= 0) {
                if (y - radius + rowOffset >= mapHeight) {
                    return;
                }
                // Row width comes from the circle tables at offsets 6 and 7.
                spanWidth = Math.min(gameTable[gameOffsets[6] + 15 - radius + rowOffset] - gameTable[gameOffsets[7] + radius],
                        (radius << 1) + 1);
                // The span is centred on x; example: width 5 starts at x - 2.
                revealSpan(x - (spanWidth >> 1), y - radius + rowOffset, spanWidth);
            }
            rowOffset++;
        }
    }

    /**
     * Units with a positive attack range first plan ignoring enemy walls. If an enemy wall lies
     * within the first attackRange tiles of that route, repath decides whether to go round it or
     * attack it.
     */
    private void moveTo(int fromY, int fromX, int toY, int toX) {
        if (unitStats[3][units[unitIndex + 2323]] <= 0) {
            units[unitIndex + 1111] = computePath(fromY, fromX, toY, toX);
            // 0xdf clears the detour flag 0x20 after any new plan.
            units[unitIndex + 2828] &= 0xdf;
        } else {
            // blockWalls is read by cellBlocked during computePath. It must be restored to true at
            // once, or later searches would pass through enemy walls.
            blockWalls = false;
            units[unitIndex + 1111] = computePath(fromY, fromX, toY, toX);
            blockWalls = true;
            // Only the first attack-range tiles, or the whole path when it is shorter, are checked
            // for enemy walls.
            int limit = Math.min(unitStats[3][units[unitIndex + 2323]], units[unitIndex + 1111]);
            int i;
            for (i = 0; i < limit && (tileGrid[pathTiles[1][unitIndex][i]][pathTiles[0][unitIndex][i]]
                    < valueTable[valueOffsets[2] + (side ^ 1) * 2]
                    || tileGrid[pathTiles[1][unitIndex][i]][pathTiles[0][unitIndex][i]]
                    > valueTable[valueOffsets[2] + (side ^ 1) * 2 + 1]); i++) {}
            if (i < limit) {
                repath(pathTiles[0][unitIndex][i], pathTiles[1][unitIndex][i]);
            }
            units[unitIndex + 2828] &= 0xdf;
        }
    }

    /**
     * Projectiles form a ring buffer of 400 starting at headIndex. Finished entries at the front
     * of the live range are counted and released from the head, and holes further in stay until
     * they reach the front.
     */
    private void updateProjectiles(boolean active) {
        counter = 0;
        index = 0;
        boolean leading = true;
        while (index < projectileCount) {
            slot = (headIndex + index) % 400;
            // Freed slots count toward release only while no live projectile has been seen before
            // them.
            if (projTarget[slot] == 0) {
                if (leading) {
                    counter++;
                }
            } else {
                // Any live projectile sets level.drawFrames to 3.
                level.drawFrames = 3;
                // Kind 10 ages only while active and moves only through age 6.
                if (projKind[slot] != 10 || active) {
                    projAge[slot]++;
                }
                if (projKind[slot] != 10 || projAge[slot] <= 6 && active) {
                    projOffX[slot] += projVelX[slot];
                    projOffY[slot] += projVelY[slot];
                    if (gameTable[gameOffsets[59] + projKind[slot]] == 2) {
                        for (int t = 3; t > 0; t--) {
                            projTrail[0][t][slot] = projTrail[0][t - 1][slot];
                            projTrail[1][t][slot] = projTrail[1][t - 1][slot];
                        }
                        projTrail[0][0][slot] = (byte) -projVelX[slot];
                        projTrail[1][0][slot] = (byte) -projVelY[slot];
                    }
                    // Spread weapons jitter by 0 or 1 pixel on each axis every tick.
                    if (gameTable[gameOffsets[50] + projKind[slot]] != 0) {
                        projOffX[slot] += nextRandom(50) & 1;
                        projOffY[slot] += nextRandom(51) & 1;
                    }
                    // Carries the pixel offset over into whole cells, rounding to the nearest
                    // cell. Adding 3000/2000 keeps the division non-negative. Example: offX 40
                    // gives (3055/30) - 100 = 1 cell and leaves offX 10.
                    loopIndex = (projOffX[slot] + 3000 + 15) / 30 - 100;
                    secondIndex = (projOffY[slot] + 2000 + 10) / 20 - 100;
                    projX[slot] += loopIndex;
                    projY[slot] += secondIndex;
                    projOffX[slot] -= loopIndex * 30;
                    projOffY[slot] -= secondIndex * 20;
                }
                if (projX[slot] >= 0 && projY[slot] >= 0 && projX[slot] < mapWidth && projY[slot] < mapHeight) {
                    // Kind 10 damages what it passes on even ages while active. Cells holding
                    // units of side 0 are skipped, and units of mask 0x403f lose their full hp at
                    // once.
                    if (projKind[slot] == 10 && active && projAge[slot] <= 6 && (projAge[slot] & 1) == 0
                            && (tileGrid[projY[slot]][projX[slot]] < 1 || tileGrid[projY[slot]][projX[slot]] > 100
                            || (tileGrid[projY[slot]][projX[slot]] - 1) / 50 != 0)) {
                        if (tileGrid[projY[slot]][projX[slot]] >= 1 && tileGrid[projY[slot]][projX[slot]] <= 100
                                && (1 << units[tileGrid[projY[slot]][projX[slot]] + 2323] & 0x403f) != 0) {
                            applyHit(tileGrid[projY[slot]][projX[slot]], projShooter[slot], projKind[slot],
                                    units[tileGrid[projY[slot]][projX[slot]] + 1616], projX[slot], projY[slot]);
                        } else if (tileGrid[projY[slot]][projX[slot]] >= 1 && tileGrid[projY[slot]][projX[slot]] <= 100
                                || -tileGrid[projY[slot]][projX[slot]] >= 1 && -tileGrid[projY[slot]][projX[slot]] <= 100
                                || tileGrid[projY[slot]][projX[slot]] >= 1001 && tileGrid[projY[slot]][projX[slot]] <= 1200) {
                            int armor = armorOf(tileGrid[projY[slot]][projX[slot]]);
                            applyHit(tileGrid[projY[slot]][projX[slot]], projShooter[slot], projKind[slot],
                                    Math.max(Math.min(weaponStats[0][projKind[slot]] * (10 - armor) / 10,
                                    weaponStats[0][projKind[slot]] - armor), 1), projX[slot], projY[slot]);
                        }
                    }
                    // Past its lifetime a projectile resolves its hit, which also frees its slot.
                    if (projAge[slot] > projLifetime[slot]) {
                        if (leading) {
                            counter++;
                        }
                        resolveProjectile();
                    } else {
                        leading = false;
                    }
                } else {
                    if (leading) {
                        counter++;
                    }
                    // Leaving the map frees the slot without a hit.
                    projTarget[slot] = 0;
                }
            }
            index++;
        }
        // Example: head 398 with 3 slots released becomes head 1.
        headIndex = (headIndex + counter) % 400;
        projectileCount -= counter;
    }

    /**
     * Returns the raw table value (distance << 3 plus facing) from (x, y) to the current unit's
     * destination, or 255 beyond 15 cells. Callers shift right by 3 to get cells.
     */
    private int targetDistance(int x, int y) {
        int dx = units[unitIndex + 1717] - x;
        int dy = units[unitIndex + 1818] - y;
        int distance;
        if (dx >= -15 && dy >= -15 && dx <= 15 && dy <= 15) {
            dy += 15;
            distance = gameTable[dx + (dy * 31 + gameOffsets[4] + 15)] & 0xff;
        } else {
            distance = 255;
        }
        return distance;
    }

    /**
     * Sets width bits starting at column x across four 32-bit words of a row. Example: x=30,
     * width=5 sets bits 30..31 of word 0 and bits 0..2 of word 1.
     */
    private void revealSpan(int x, int row, int width) {
        // width must be below 32: in Java 1 << 32 is 1, which would give an empty mask.
        int mask = (1 << width) - 1;
        wordIndex = 0;
        while (wordIndex < 4) {
            maskBits = 0;
            if (x >= wordIndex << 5) {
                if (x < (wordIndex + 1) << 5) {
                    maskBits = mask << (x - (wordIndex << 5));
                }
            } else if (x + width >= wordIndex << 5) {
                maskBits = mask >> ((wordIndex << 5) - x);
            }
            if (maskBits != 0) {
                level.hitBoxes[side][fogLayer][wordIndex][row] |= maskBits;
            }
            wordIndex++;
        }
    }

    /**
     * Builds three straight-line candidate routes from (fromX, fromY) and picks the cheapest as
     * routeOrder[0]. It then records up to 10 obstacle spans along it: the free cell before each
     * blocked run and the first free cell after it.
     */
    private void computeRoutes(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        try {
            // setDirection fills octant and stepCounts, which buildPath then walks from the start
            // for all three routes.
            setDirection(dx, toY - fromY);
            index = 0;
            while (index < 3) {
                pathCursor[index << 1] = (byte) fromX;
                pathCursor[(index << 1) + 1] = (byte) fromY;
                index++;
            }
            buildPath();
            // Picks the route with the fewest blocked cells; on a tie the lowest slot wins.
            slot = 1000;
            index = 0;
            while (index < 3) {
                if (routeCosts[index] < slot) {
                    slot = routeCosts[index];
                    routeOrder[0] = (byte) index;
                }
                index++;
            }
            routeOrder[1] = (byte) ((routeOrder[0] + 1) % 3);
            routeOrder[2] = (byte) ((routeOrder[0] + 2) % 3);
            cellState = 0;
            routeCount = 0;
            // A clear main route records no spans.
            if (routeCosts[routeOrder[0]] > 0) {
                index = 0;
                while (index < routeLengths[routeOrder[0]]) {
                    prevCellState = cellState;
                    byte x = routeTiles[routeOrder[0]][0][index];
                    byte y = routeTiles[routeOrder[0]][1][index];
                    // Empty cells count as free without calling cellBlocked.
                    cellState = tileGrid[y][x] == 0 ? (byte) 0 : cellBlocked(x, y);
                    // A free-to-blocked transition opens a new span. More than 10 spans cannot be
                    // recorded, so the scan gives up and keeps the spans found so far.
                    if (prevCellState == 0 && cellState != 0) {
                        if (routeCount >= 10) {
                            return;
                        }
                        obstacleSpans[0][0][routeCount] = (byte) (index == 0 ? fromX : (int) routeTiles[routeOrder[0]][0][index - 1]);
                        obstacleSpans[0][1][routeCount] = (byte) (index == 0 ? fromY : (int) routeTiles[routeOrder[0]][1][index - 1]);
                        // The index is -1 when the first tile is already blocked, and the entry is
                        // then the start cell.
                        obstacleSpans[0][2][routeCount] = (byte) (index - 1);
                        obstacleSpans[1][0][routeCount] = -1;
                        routeCount++;
                    } else if (prevCellState != 0 && cellState == 0) {
                        obstacleSpans[1][0][routeCount - 1] = x;
                        obstacleSpans[1][1][routeCount - 1] = y;
                        obstacleSpans[1][2][routeCount - 1] = (byte) index;
                        savedMarks[routeCount - 1] = level.cellBytes[y][x];
                        // Temporarily tags the exit cell with 256 - span number in pathMarks. The
                        // previous value is kept in savedMarks, and every caller restores it
                        // before returning.
                        level.cellBytes[y][x] = (byte) (256 - routeCount);
                    }
                    index++;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Reveals height rows of width columns from (x, y) into the current fog layer. Rows above the
     * map are skipped, and the loop stops at the bottom edge.
     */
    private void revealRect(int x, int y, int width, int height) {
        rowOffset = 0;
        while (rowOffset < height) {
            if (rowOffset + y >= 0) {
                if (rowOffset + y >= mapHeight) {
                    return;
                }
                revealSpan(x, rowOffset + y, width);
            }
            rowOffset++;
        }
    }

    /**
     * Shortest turn between two of the eight directions. Example: 1 and 7 give min(6, 2) = 2,
     * which is compared with the weapon's turn limit.
     */
    private boolean isWithinReach(int direction, int weapon) {
        // The turn is measured from the body facing in slot 0, not from the weapon's own facing.
        int min = Math.min(direction, units[unitIndex + 404]);
        int max = Math.max(direction, units[unitIndex + 404]);
        return Math.min(max - min, min + 8 - max)
                <= gameTable[gameOffsets[51] + gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + (weapon - 1)]];
    }

    /**
     * Delegates to GameConfig.randomInt with fixed bounds.
     */
    public static final int getSeed() {
        return GameConfig.randomInt(21693, 35335);
    }

    /**
     * Zeroes scratch state and allocates the path and upgrade arrays; the constructor runs it
     * before aliasing GameLoop's tables.
     */
    private void initState() {
        random = new Random();
        localRandom = new Random();
        mapWidth = 0;
        mapHeight = 0;
        originX = 0;
        originY = 0;
        viewRows = GameLoop.pageRows;
        // Example: width 240 gives 11 - 10 = 1.
        cellShift = (byte) ((GameLoop.textWidth - 1) / 20 - (GameLoop.textWidth - 15 - 15 - 1) / 20);
        pathTiles = new byte[2][101][50];
        upgradeValues = new byte[20];
        buildingSight = new byte[15];
        fogLayer = 0;
        cellState = 0;
        prevCellState = 0;
        octant = 0;
        scanDir = 0;
        routeCount = 0;
        headIndex = 0;
        projectileCount = 0;
        completedUpgrades = 0L;
        availableUpgrades = 0L;
        blockedUpgrades = 0L;
        areaEffect = 0;
        battleResult = 0;
        stateFlag = 0;
        alarmTimer = 0;
        side = 0;
        unitIndex = 0;
        groupIndex = 0;
        attackRange = 0;
        currentDistance = 0;
        eventCount = 0;
        victoryCondition = 0;
        defeatCondition = 0;
        scriptMode = 0;
    }

    /**
     * Seed 0 makes random repeat the same sequence each battle; localRandom is not reseeded.
     */
    private void resetRandom() {
        random = new Random(0L);
    }

    /**
     * Chooses where to stop at this obstacle. The start is the span's entry point, then the tiles
     * of both detours are checked alternately (even routeIndex = slot 1, odd = slot 2). The search
     * stops at the first improvement that is within attack range of the destination.
     */
    private void findNearestWaypoint() {
        // Starts from the squared distance from the destination to the span's entry cell.
        bestDist2 = (units[unitIndex + 1717] - obstacleSpans[0][0][index]) * (units[unitIndex + 1717] - obstacleSpans[0][0][index])
                + (units[unitIndex + 1818] - obstacleSpans[0][1][index]) * (units[unitIndex + 1818] - obstacleSpans[0][1][index]);
        bestIndex = -1;
        // Compares a squared distance with attackRange. With attackRange 0 the detours are always
        // searched.
        if (bestDist2 > attackRange) {
            // Covers twice the longer detour's length, alternating between the two detour slots.
            searchLimit = routeLengths[routeOrder[routeLengths[routeOrder[1]] > routeLengths[routeOrder[2]] ? 1 : 2]] * 2;
            routeIndex = 0;
            while (routeIndex < searchLimit) {
                // Indexes past the end of the shorter detour are skipped.
                if (routeLengths[routeOrder[(routeIndex & 1) + 1]] > routeIndex >> 1) {
                    candDist2 = (units[unitIndex + 1717] - routeTiles[routeOrder[(routeIndex & 1) + 1]][0][routeIndex >> 1])
                            * (units[unitIndex + 1717] - routeTiles[routeOrder[(routeIndex & 1) + 1]][0][routeIndex >> 1])
                            + (units[unitIndex + 1818] - routeTiles[routeOrder[(routeIndex & 1) + 1]][1][routeIndex >> 1])
                            * (units[unitIndex + 1818] - routeTiles[routeOrder[(routeIndex & 1) + 1]][1][routeIndex >> 1]);
                    if (candDist2 < bestDist2) {
                        bestDist2 = candDist2;
                        bestIndex = routeIndex;
                        // targetDistance >> 3 converts the table value to cells.
                        if (targetDistance(routeTiles[routeOrder[(routeIndex & 1) + 1]][0][routeIndex >> 1],
                                routeTiles[routeOrder[(routeIndex & 1) + 1]][1][routeIndex >> 1]) >> 3 <= attackRange) {
                            return;
                        }
                    }
                }
                routeIndex++;
            }
        }
    }

    /**
     * Drops the target, the waypoint and the wait counter, and makes the current cell the
     * destination.
     */
    private void clearTarget() {
        units[unitIndex + 1515] = 0;
        units[unitIndex + 3535] = -1;
        units[unitIndex + 1717] = units[unitIndex + 0];
        units[unitIndex + 1818] = units[unitIndex + 101];
        units[unitIndex + 1919] = 0;
    }

    /**
     * A friendly unit counts as moving when it has not reached attack range of its own target.
     * Adjacent units with bit 0x20 never count as moving.
     */
    private boolean isStillMoving(int other) {
        boolean moving;
        if ((0x1c000 & 1 << units[other + 2323]) == 0 && (units[other + 2828] & 0x40) == 0) {
            if ((units[this.unitIndex + 2828] & 0x20) != 0 && units[this.unitIndex + 0] - units[other + 0] >= -1
                    && units[this.unitIndex + 0] - units[other + 0] <= 1
                    && units[this.unitIndex + 101] - units[other + 101] >= -1
                    && units[this.unitIndex + 101] - units[other + 101] <= 1) {
                moving = false;
            } else {
                // Temporarily makes other the current unit so computeDistance measures its
                // distance, then restores unitIndex.
                int saved = this.unitIndex;
                this.unitIndex = other;
                int distance = computeDistance(0);
                // Its range counts only while it has a target, so an idle unit counts as moving
                // until it arrives.
                byte range = units[this.unitIndex + 1919] != 0 ? unitStats[3][units[this.unitIndex + 2323]] : (byte) 0;
                this.unitIndex = saved;
                moving = distance > range;
            }
        } else {
            moving = false;
        }
        return moving;
    }

    /**
     * Route 0 walks all steps of leg 0 and then leg 1. Route 1 walks leg 1 and then leg 0. Route 2
     * mixes the two legs in a Bresenham-like way. Each route's cost is the number of blocked cells
     * along it.
     */
    private void buildPath() {
        index = 0;
        while (index < 3) {
            // All three routes take straight + diagonal steps, capped at the 96-tile slot size.
            routeLengths[index] = (byte) clamp(stepCounts[0] + stepCounts[1], 0, routeTiles[0][0].length);
            routeCosts[index] = 0;
            index++;
        }
        // routes 0 and 1 walk the two legs in opposite order, route 2 interleaves them
        loopIndex = 0;
        while (loopIndex < 2) {
            counter = 0;
            index = loopIndex;
            // The loop bound makes index run 0,1 for route 0 (stop at 2) and 1,0 for route 1 (stop
            // at -1).
            while (index != 2 - loopIndex * 3) {
                slot = 0;
                // counter is the tile index running across both legs.
                while (slot < stepCounts[index] && counter < routeTiles[0][0].length) {
                    // For each octant, the table at offset 0 holds two x, y unit steps: leg 0 is
                    // straight and leg 1 diagonal.
                    pathCursor[loopIndex << 1] += gameTable[gameOffsets[0] + octant * 4 + index * 2];
                    pathCursor[(loopIndex << 1) + 1] += gameTable[gameOffsets[0] + octant * 4 + index * 2 + 1];
                    routeTiles[loopIndex][0][counter] = pathCursor[loopIndex << 1];
                    routeTiles[loopIndex][1][counter] = pathCursor[(loopIndex << 1) + 1];
                    routeCosts[loopIndex] += tileGrid[pathCursor[(loopIndex << 1) + 1]][pathCursor[loopIndex << 1]] == 0
                            ? (byte) 0 : cellBlocked(pathCursor[loopIndex << 1], pathCursor[(loopIndex << 1) + 1]);
                    slot++;
                    counter++;
                }
                index += 1 - loopIndex * 2;
            }
            loopIndex++;
        }
        loopIndex = 0;
        secondIndex = 0;
        int ratio;
        if (stepCounts[1] > 0) {
            // Steps per diagonal step, scaled by 50. Example: stepCounts {6,3} gives ratio 100, so
            // two straight steps follow each diagonal step.
            ratio = stepCounts[0] * 50 / stepCounts[1];
        } else {
            // With no diagonal steps, a huge ratio makes every step straight.
            ratio = 1000000;
        }
        signStep = ratio;
        slot = ratio;
        index = 0;
        while (index < stepCounts[0] + stepCounts[1] && index < routeTiles[0][0].length) {
            // A step is straight while the accumulator holds at least 50 and straight steps
            // remain, or once diagonals run out; otherwise it is diagonal.
            if (slot >= 50 && loopIndex < stepCounts[0] || secondIndex >= stepCounts[1]) {
                pathCursor[4] += gameTable[gameOffsets[0] + octant * 4 + 0];
                pathCursor[5] += gameTable[gameOffsets[0] + octant * 4 + 1];
                loopIndex++;
                slot -= 50;
            } else {
                pathCursor[4] += gameTable[gameOffsets[0] + octant * 4 + 2];
                pathCursor[5] += gameTable[gameOffsets[0] + octant * 4 + 3];
                secondIndex++;
                slot += signStep;
            }
            routeTiles[2][0][index] = pathCursor[4];
            routeTiles[2][1][index] = pathCursor[5];
            routeCosts[2] += tileGrid[pathCursor[5]][pathCursor[4]] == 0 ? (byte) 0 : cellBlocked(pathCursor[4], pathCursor[5]);
            index++;
        }
    }

    /**
     * Turns one step per period. The step table at offset 43, indexed by 7 + difference, gives the
     * direction of rotation. A non-positive period snaps the facing at once.
     */
    private void turnTowards(int weapon) {
        if (gameTable[gameOffsets[42] + units[unitIndex + 2323] * 3 + weapon] <= 0) {
            units[weapon * 101 + 404 + unitIndex] = units[weapon * 101 + 707 + unitIndex];
        } else if ((level.turnCount + unitIndex) % gameTable[gameOffsets[42] + units[unitIndex + 2323] * 3 + weapon] == 0) {
            // Index 7 + wanted - current covers differences from -7 to 7. Adding the step and
            // masking with 7 wraps the facing.
            units[weapon * 101 + 404 + unitIndex] = (byte) (units[weapon * 101 + 404 + unitIndex]
                    + gameTable[gameOffsets[43] + 7 + units[weapon * 101 + 707 + unitIndex]
                    - units[weapon * 101 + 404 + unitIndex]] & 7);
        }
        // For mask 0x403f types below 14, a standing unit's body follows the weapon slot that just
        // turned.
        if (weapon > 0 && (1 << units[unitIndex + 2323] & 0x403f) != 0 && units[unitIndex + 1414] == 0
                && units[unitIndex + 2323] < 14) {
            units[unitIndex + 707] = units[unitIndex + 404] = units[weapon * 101 + 404 + unitIndex];
        }
    }

    /**
     * Cell targets have no armor. Units add a timed boost chosen by type class, and buildings use
     * their side's armor value.
     */
    private int armorOf(int id) {
        int armor;
        if (id > 100) {
            armor = 0;
        } else if (id > 0) {
            armor = unitStats[2][units[id + 2323]];
            int team = (id - 1) / 50;
            if (GameData.playerLevels[team] >= level.turnCount) {
                // The boost index is 4 for mask 0x403f types and 5 for the rest.
                armor += GameData.playerUpgrades[team][((16447 >> units[id + 2323] & 1) ^ 1) + 4];
            }
        } else {
            // A building's armor depends only on its side.
            armor = buildingArmor[(-id - 1) / 50];
        }
        return armor;
    }

    /**
     * Traces around the obstacle at span index twice: once turning with signStep +1 and once with
     * -1, each tracing at most 50 tiles into its own route slot. A route stops early (pathBlocked
     * set) when it reaches a cell tagged by a later obstacle's exit, and routeCosts then records
     * that span number.
     */
    private void scanPath() {
        try {
            signStep = 1;
            loopIndex = 1;
            // follow the obstacle outline clockwise for one route and counter-clockwise for the other
            while (loopIndex < 3) {
                this.shiftAmount = routeOrder[loopIndex];
                this.routeLengths[this.shiftAmount] = 0;
                pathBlocked[loopIndex - 1] = false;
                // The start direction points toward the first blocked tile and comes from a 3x3
                // table at offset 2 centred on entry 4.
                scanDir = gameTable[gameOffsets[2] + routeTiles[routeOrder[0]][0][obstacleSpans[0][2][index] + 1]
                        - obstacleSpans[0][0][index] + (routeTiles[routeOrder[0]][1][obstacleSpans[0][2][index] + 1]
                        - obstacleSpans[0][1][index]) * 3 + 4];
                // Both traces start at the span's entry cell.
                pathCursor[this.shiftAmount * 2] = obstacleSpans[0][0][index];
                pathCursor[this.shiftAmount * 2 + 1] = obstacleSpans[0][1][index];
                slot = 0;
                // The slot value 130 acts as a sentinel to end the trace: it exceeds the slot <=
                // 127 check below, so the outer loop is left without storing a tile.
                outer: while (slot < 50) {
                    secondIndex = 0;
                    while (true) {
                        probe: {
                            if (secondIndex < 8) {
                                // Direction d steps by (t[d], t[8 + d]), where t is the table at
                                // offset 1.
                                byte nx = (byte) (pathCursor[this.shiftAmount * 2] + gameTable[gameOffsets[1] + scanDir]);
                                byte ny = (byte) (pathCursor[this.shiftAmount * 2 + 1] + gameTable[gameOffsets[1] + 8 + scanDir]);
                                byte cellValue;
                                if (nx < mapWidth && ny < mapHeight && nx >= 0 && ny >= 0) {
                                    if (tileGrid[ny][nx] == 0) {
                                        cellValue = 0;
                                    } else {
                                        cellValue = cellBlocked(nx, ny);
                                    }
                                } else {
                                    // Off-map counts as 2 and ends the trace.
                                    cellValue = 2;
                                }
                                counter = cellValue;
                                if (cellValue == 2) {
                                    slot = 130;
                                } else {
                                    if (counter != 0) {
                                        // When blocked, the trace turns one step by signStep and
                                        // probes again, at most 8 times.
                                        scanDir = (byte) (scanDir + signStep & 7);
                                        secondIndex++;
                                        continue;
                                    }
                                    // Diagonal moves also check the neighbour one turn further
                                    // round. This lets a trace cutting a corner still notice an
                                    // exit mark or the start cell.
                                    if ((scanDir & 1) > 0) {
                                        int mark = level.cellBytes[pathCursor[this.shiftAmount * 2 + 1]
                                                + gameTable[gameOffsets[1] + 8 + (scanDir + signStep & 7)]][pathCursor[this.shiftAmount * 2]
                                                + gameTable[gameOffsets[1] + (scanDir + signStep & 7)]];
                                        // Exit marks are stored as 256 - n, read back as -n for
                                        // span n (1..10). Only spans later than the current one
                                        // (mark < -index) count as a shortcut.
                                        if (mark < -index && mark >= -10) {
                                            // A tag read back as -(n + 1) marks span n; example:
                                            // -3 stores 2.
                                            mark++;
                                            this.routeCosts[this.shiftAmount] = (byte) -mark;
                                            pathBlocked[loopIndex - 1] = true;
                                            slot = 130;
                                            break probe;
                                        }
                                        if (pathCursor[this.shiftAmount * 2] + gameTable[gameOffsets[1] + (scanDir + signStep & 7)]
                                                == obstacleSpans[0][0][index] && pathCursor[this.shiftAmount * 2 + 1]
                                                + gameTable[gameOffsets[1] + 8 + (scanDir + signStep & 7)] == obstacleSpans[0][1][index]) {
                                            slot = 130;
                                            break probe;
                                        }
                                    }
                                    pathCursor[this.shiftAmount * 2] += gameTable[gameOffsets[1] + scanDir];
                                    pathCursor[this.shiftAmount * 2 + 1] += gameTable[gameOffsets[1] + 8 + scanDir];
                                }
                            }
                        }
                        // Returning to the entry cell, or finding no free direction, ends this
                        // trace.
                        if (secondIndex < 8 && (pathCursor[this.shiftAmount * 2] != obstacleSpans[0][0][index]
                                || pathCursor[this.shiftAmount * 2 + 1] != obstacleSpans[0][1][index])) {
                            if (slot <= 127) {
                                int mark = level.cellBytes[pathCursor[this.shiftAmount * 2 + 1]][pathCursor[this.shiftAmount * 2]];
                                if (mark < -index && mark >= -10) {
                                    mark++;
                                    this.routeCosts[this.shiftAmount] = (byte) -mark;
                                    pathBlocked[loopIndex - 1] = true;
                                    break;
                                }
                                routeTiles[this.shiftAmount][0][slot] = pathCursor[this.shiftAmount * 2];
                                routeTiles[this.shiftAmount][1][slot] = pathCursor[this.shiftAmount * 2 + 1];
                                this.routeLengths[this.shiftAmount]++;
                                // After each step the scan direction turns back two steps against
                                // signStep. The next probe then starts hugging the obstacle again
                                // instead of walking straight on.
                                scanDir = (byte) (scanDir - signStep * 2 & 7);
                                slot++;
                                continue outer;
                            }
                            break;
                        }
                        if (secondIndex >= 8) {
                            pathBlocked[2] = false;
                        }
                        break;
                    }
                    break;
                }
                // The second trace turns the other way.
                signStep *= -1;
                loopIndex++;
            }
        } catch (Exception e) {}
    }

    /**
     * Clears cells that still name a unit whose hp is 0; update runs this every 100 ticks on
     * levels with newId 10016 or above.
     */
    private void clearStaleTiles() {
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                if (tileGrid[y][x] >= 1 && tileGrid[y][x] <= 100 && units[tileGrid[y][x] + 1616] == 0) {
                    tileGrid[y][x] = 0;
                }
            }
        }
    }

    /**
     * Destroying a building frees its footprint and recounts capacity. Condition 1 ends the battle
     * when no building of a class divisible by 3 remains. A condition above 50 ends it when any of
     * the first (condition - 50) buildings is gone.
     */
    private void destroyBuilding(int id) {
        int team = (id - 1) / 50;
        units[id + 5454] = 0;
        if ((units[id + 5656] == 4 || units[id + 5656] == 12) && units[id + 6868] >= 0) {
            completedUpgrades &= ~(1L << units[unitIndex + 6868]);
        }
        // Footprint width and height per building type come from textRows[18] and textRows[19].
        for (int y = units[id + 6464]; y < units[id + 6464] + level.textRows[19][units[id + 5656]]; y++) {
            for (int x = units[id + 6363]; x < units[id + 6363] + level.textRows[18][units[id + 5656]]; x++) {
                tileGrid[y][x] = 0;
            }
        }
        sideStats[team][1]--;
        updateCapacity(team);
        player.shakeFrames = 4;
        if (team == level.sideFlag) {
            sideStats[level.sideFlag][8]++;
            sideStats[level.sideFlag ^ 1][6]++;
        } else {
            sideStats[level.sideFlag][6]++;
            sideStats[level.sideFlag ^ 1][8]++;
        }
        // The destroyer's side gains 200 and 100, and the owner loses 100; baseCount records this
        // doubled, as +600 and then -200.
        GameData.scoreA[team ^ 1] += 200;
        GameData.scoreB[team ^ 1] += 100;
        player.baseCount += 600;
        GameData.scoreA[team] -= 100;
        player.baseCount -= 200;
        if ((player.flags & 2) != 0 && player.attackSlot == -1 && player.baseCount != BattleScreen.checksum()) {
            player.saveCamera(0);
        }
        if (battleResult == 0) {
            if (team != level.sideFlag) {
                if (victoryCondition == 0 && sideStats[team][0] <= 0 && sideStats[team][1] <= 7) {
                    battleResult = 1;
                }
                if (victoryCondition == 1) {
                    battleResult = 1;
                    for (int i = team * 50 + 1; i <= (team + 1) * 50; i++) {
                        // Under condition 1, any live building of a kind divisible by 3 keeps the
                        // battle going.
                        if ((units[i + 5454] + 1 & 0xff) > 1 && gameTable[gameOffsets[106] + units[i + 5656]] % 3 == 0) {
                            battleResult = 0;
                            break;
                        }
                    }
                }
                if (victoryCondition > 50) {
                    for (int i = team * 50 + 1; i <= team * 50 + victoryCondition - 50; i++) {
                        if ((units[i + 5454] + 1 & 0xff) <= 1) {
                            battleResult = 1;
                            break;
                        }
                    }
                }
            }
            if (team == level.sideFlag) {
                if (defeatCondition == 0 && sideStats[team][0] <= 0 && sideStats[team][1] <= 7) {
                    battleResult = 2;
                }
                if (defeatCondition == 1) {
                    battleResult = 2;
                    for (int i = team * 50 + 1; i <= (team + 1) * 50; i++) {
                        if ((units[i + 5454] + 1 & 0xff) > 1 && gameTable[gameOffsets[106] + units[i + 5656]] % 3 == 0) {
                            battleResult = 0;
                            break;
                        }
                    }
                }
                if (defeatCondition > 50) {
                    for (int i = team * 50 + 1; i <= team * 50 + defeatCondition - 50; i++) {
                        if ((units[i + 5454] + 1 & 0xff) <= 1) {
                            battleResult = 2;
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Applies to enemy units only. 5151 stays -1 until the local side sees the unit, then counts
     * through frame 289's length, and after that keeps counting only while the unit is out of
     * sight.
     */
    private void updateSpotted() {
        if (units[unitIndex + 5151] < 0) {
            if ((level.hitBoxes[level.sideFlag][1][units[unitIndex + 0] >> 5][units[unitIndex + 101]]
                    >> (units[unitIndex + 0] & 0x1f) & 1) != 0) {
                units[unitIndex + 5151] = 0;
            }
        } else if (units[unitIndex + 5151] <= level.textOffsets[6][289] - level.textOffsets[5][289]) {
            units[unitIndex + 5151]++;
        } else if ((level.hitBoxes[level.sideFlag][1][units[unitIndex + 0] >> 5][units[unitIndex + 101]]
                >> (units[unitIndex + 0] & 0x1f) & 1) == 0) {
            units[unitIndex + 5151]++;
        }
    }

    /**
     * Checks one target slot. An invalid target is cleared: for weapons only the aim bit is
     * dropped, and for the main slot the unit also stops moving. For a valid weapon target, the
     * weapon turns toward it and its aim bit is set once the facing matches.
     */
    private boolean validateTarget(int weapon) {
        int facing = 0;
        if (weapon > 0) {
            facing = getFacing(weapon);
        }
        // Positive targets use unit attributes and the rest use building attributes.
        byte target = units[weapon * 101 + 1919 + unitIndex];
        int xBase;
        if (target > 0) {
            xBase = 0;
        } else {
            xBase = 5252;
        }
        int yBase = target > 0 ? 101 : 5353;
        int hpBase = target > 0 ? 1616 : 5454;
        int serialBase = target > 0 ? 3030 : 5858;
        int abs = Math.abs(target);
        boolean destinationInSight = targetDistance(units[unitIndex + 0], units[unitIndex + 101]) >> 3
                <= unitStats[1][units[unitIndex + 2323]];
        int distance = computeDistance(weapon);
        boolean inSight = distance <= unitStats[1][units[unitIndex + 2323]];
        // A main target unit in sight pulls the destination along with it.
        if (weapon == 0 && inSight) {
            if (abs <= 100 && xBase == 0) {
                units[unitIndex + 1717] = units[xBase + abs];
                units[unitIndex + 1818] = units[yBase + abs];
            }
            attackRange = unitStats[3][units[unitIndex + 2323]];
        }
        if (weapon == 0 && inSight) {
            currentDistance = distance;
        }
        boolean valid;
        if (units[unitIndex + 1919] == 127 && weapon > 0
                && distance > weaponStats[1][gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + (weapon - 1)]]) {
            units[unitIndex + 2828] &= ~(1 << weapon - 1);
            units[unitIndex + 1515] = 0;
            units[unitIndex + 1919] = 0;
            units[weapon * 101 + 1919 + unitIndex] = 0;
            valid = false;
        } else if (abs == 126 && (weapon > 0
                && (distance > weaponStats[1][gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + (weapon - 1)]]
                || units[unitIndex + 1414] == 1 && !isWithinReach(facing, weapon))
                || tileGrid[units[unitIndex + 1818]][units[unitIndex + 1717]] < 1001
                || tileGrid[units[unitIndex + 1818]][units[unitIndex + 1717]] > 1200)
                || abs <= 100 && (((units[hpBase + abs] + 1 & 0xff) <= 1
                || units[weapon * 101 + 3131 + unitIndex] != units[abs + serialBase]) && (inSight || units[unitIndex + 1515] <= 0)
                || destinationInSight && !inSight || (weapon > 0 || (0x1c000 & 1 << units[unitIndex + 2323]) != 0
                || (units[unitIndex + 2828] & 0x40) != 0) && (distance
                > (weapon > 0 ? weaponStats[1][gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + (weapon - 1)]]
                : unitStats[3][units[unitIndex + 2323]])
                || distance <= (65536 >> units[unitIndex + 2323] & 1))
                || weapon > 0 && units[unitIndex + 1414] == 1 && !isWithinReach(facing, weapon))) {
            // An invalid weapon target only loses its aim bit, while an invalid main target also
            // stops the unit where it stands.
            if (weapon > 0) {
                units[unitIndex + 2828] &= ~(1 << weapon - 1);
            } else {
                units[unitIndex + 1515] = 0;
                units[unitIndex + 1111] = 0;
                units[unitIndex + 1717] = units[unitIndex + 0];
                units[unitIndex + 1818] = units[unitIndex + 101];
                currentDistance = 0;
                attackRange = 0;
            }
            units[weapon * 101 + 1919 + unitIndex] = 0;
            valid = false;
        } else {
            if (weapon != 0) {
                // Not yet aimed: the wanted facing is set, and the aim bit is taken once the
                // weapon faces the target.
                if ((units[unitIndex + 2828] & 1 << weapon - 1) == 0) {
                    units[(weapon - 1) * 101 + 707 + unitIndex] = (byte) facing;
                    if (units[(weapon - 1) * 101 + 404 + unitIndex] == units[(weapon - 1) * 101 + 707 + unitIndex]) {
                        units[unitIndex + 2828] |= 1 << weapon - 1;
                    }
                } else {
                    // Already aimed: the weapon's facing snaps to the target on every call.
                    units[(weapon - 1) * 101 + 404 + unitIndex] = units[(weapon - 1) * 101 + 707 + unitIndex] = (byte) facing;
                    if ((1 << units[unitIndex + 2323] & 0x403f) != 0 && units[unitIndex + 1414] == 0
                            && units[unitIndex + 2323] < 14) {
                        units[unitIndex + 707] = units[unitIndex + 404] = (byte) facing;
                    }
                }
            }
            valid = true;
        }
        return valid;
    }

    /**
     * Distance in cells from the unit to the slot's target, or to the destination for slot 0 and
     * wall targets. Weapons of class 3 measure to the nearest footprint cell of a building.
     * Offsets beyond ±15 give 127.
     */
    private int computeDistance(int weapon) {
        int target = units[weapon * 101 + 1919 + unitIndex];
        int dx = (weapon != 0 && target <= 100
                ? target > 0 ? (int) units[target + 0]
                : gameTable[gameOffsets[59] + gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + weapon - 1]] != 3
                ? (int) units[-target + 5252]
                : clamp((int) units[unitIndex + 0], (int) units[-target + 6363],
                units[-target + 6363] + level.textRows[18][units[-target + 5656]] - 1)
                : (int) units[unitIndex + 1717]) - units[unitIndex + 0];
        int targetY;
        if (weapon != 0 && target <= 100) {
            if (target > 0) {
                targetY = units[target + 101];
            } else if (gameTable[gameOffsets[59] + gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + weapon - 1]] != 3) {
                targetY = units[-target + 5353];
            } else {
                targetY = clamp((int) units[unitIndex + 101], (int) units[-target + 6464],
                        level.textRows[19][units[-target + 5656]] + units[-target + 6464] - 1);
            }
        } else {
            targetY = units[unitIndex + 1818];
        }
        int dy = targetY - units[unitIndex + 101];
        int distance;
        if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15) {
            dy += 15;
            // The table entry holds (distance << 3) | facing; example: raw value 43 is distance 5,
            // facing 3.
            distance = (gameTable[dy * 31 + gameOffsets[4] + dx + 15] & 0xff) >> 3;
        } else {
            distance = 127;
        }
        return distance;
    }

    /**
     * Turns toward the set facing, then enters state 3. Types outside mask 16447 reset facing to 0
     * there.
     */
    private void finishTurn() {
        if (units[unitIndex + 1414] == 0) {
            if (units[unitIndex + 404] != units[unitIndex + 707]) {
                turnTowards(0);
            } else {
                // State 3 plays the transform frames, and updateAnimation calls transformUnit when
                // they finish.
                units[unitIndex + 1414] = 3;
                units[unitIndex + 1313] = 0;
                if ((16447 >> units[unitIndex + 2323] & 1) == 0) {
                    units[unitIndex + 707] = 0;
                    units[unitIndex + 404] = 0;
                } else if ((114688 >> units[unitIndex + 2323] & 1) != 0) {
                    units[unitIndex + 404] = units[unitIndex + 707] = units[unitIndex + 505];
                }
            }
        }
        groupIndex = 1;
        // Weapon slots 1 and 2 that have a turn period follow the body facing.
        while (groupIndex < 3) {
            if (gameTable[gameOffsets[42] + units[unitIndex + 2323] * 3 + groupIndex] >= 0
                    && units[unitIndex + 404] != units[groupIndex * 101 + 404 + unitIndex]) {
                units[groupIndex * 101 + 707 + unitIndex] = units[unitIndex + 404];
                turnTowards(groupIndex);
            }
            groupIndex++;
        }
    }

    /**
     * Facing 0..7 toward the slot's target, using the same table and the same footprint clamp as
     * computeDistance. It returns 0 when the target is beyond ±15 cells.
     */
    private int getFacing(int weapon) {
        int target = units[weapon * 101 + 1919 + unitIndex];
        int dx = (target > 100 ? (int) units[unitIndex + 1717]
                : target > 0 ? (int) units[target + 0]
                : weapon != 0 && gameTable[gameOffsets[59] + gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + weapon - 1]] == 3
                ? clamp((int) units[unitIndex + 0], (int) units[-target + 6363],
                units[-target + 6363] + level.textRows[18][units[-target + 5656]] - 1)
                : (int) units[-target + 5252]) - units[unitIndex + 0];
        int targetY;
        if (target > 100) {
            targetY = units[unitIndex + 1818];
        } else if (target > 0) {
            targetY = units[target + 101];
        } else if (weapon != 0 && gameTable[gameOffsets[59] + gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + weapon - 1]] == 3) {
            targetY = clamp((int) units[unitIndex + 101], (int) units[-target + 6464],
                    level.textRows[19][units[-target + 5656]] + units[-target + 6464] - 1);
        } else {
            targetY = units[-target + 5353];
        }
        int dy = targetY - units[unitIndex + 101];
        int facing;
        if (Math.abs(dx) <= 15 && Math.abs(dy) <= 15) {
            dy += 15;
            facing = gameTable[dy * 31 + gameOffsets[4] + dx + 15] & 7;
        } else {
            facing = 0;
        }
        return facing;
    }

    /**
     * Returns true when the unit stopped this tick (flag 0x20). Units of mask 0x1c000 stop when
     * their target is in reach, or at once when they have no 0x80 flag.
     */
    private boolean updateTargeting() {
        boolean stopped;
        if ((units[unitIndex + 2929] & 0x20) != 0) {
            resetUnitState(false);
            stopped = true;
        } else {
            if (units[unitIndex + 1919] != 0) {
                validateTarget(0);
            } else if (units[unitIndex + 0] == units[unitIndex + 1717] && units[unitIndex + 101] == units[unitIndex + 1818]) {
                units[unitIndex + 1515] = 0;
                if (units[unitIndex + 3535] >= 0) {
                    updateWaypoint();
                }
            }
            acquireTargets();
            if (units[unitIndex + 1515] == 0) {
                // A transforming type stops when its target is in reach, a transform exists
                // (offset 63) and enemy hp within 5 cells of the destination reaches the type's
                // threshold. Types 14..16 without 0x80 stop at once. Stopping sets 0x20, and the
                // 0x40 from resetUnitState leads through finishTurn to the transform.
                if (currentDistance <= unitStats[(1 << units[unitIndex + 2323] & 0x1c000) == 0 ? 1 : 3][units[unitIndex + 2323]]
                        && units[unitIndex + 1919] != 0 && units[unitIndex + 1919] <= 100) {
                    if (gameTable[gameOffsets[63] + units[unitIndex + 2323]] >= 0
                            && valueTable[valueOffsets[4] + units[unitIndex + 2323]] > 1) {
                        searchGroup = side ^ 1;
                        if (units[unitIndex + 1919] < 0 || findTarget(units[unitIndex + 1717], units[unitIndex + 1818],
                                valueTable[valueOffsets[4] + units[unitIndex + 2323]], 5, 0)) {
                            units[unitIndex + 2929] |= 0x20;
                        }
                    }
                } else if ((1 << units[unitIndex + 2323] & 0x1c000) != 0 && (units[unitIndex + 2828] & 0x80) == 0) {
                    units[unitIndex + 2929] |= 0x20;
                }
            }
            if ((units[unitIndex + 2929] & 0x20) != 0) {
                resetUnitState(false);
                stopped = true;
            } else {
                // With the path used up, the destination not reached and the target out of range,
                // the unit plans again.
                if (units[unitIndex + 1010] >= units[unitIndex + 1111] && (units[unitIndex + 0] != units[unitIndex + 1717]
                        || units[unitIndex + 101] != units[unitIndex + 1818]) && currentDistance > attackRange) {
                    moveTo(units[unitIndex + 101], units[unitIndex + 0], units[unitIndex + 1818], units[unitIndex + 1717]);
                }
                stopped = false;
            }
        }
        return stopped;
    }

    /**
     * Blocked upgrades are never made available, even when a completed upgrade unlocks them.
     */
    private void unlockUpgrade(int upgrade) {
        if ((blockedUpgrades & 1L << upgrade) == 0L) {
            availableUpgrades |= 1L << upgrade;
        }
    }

    /**
     * Moves the unit one tile along its path. An occupied next tile is taken only when an enemy of
     * mask 0x403f blocks a unit of mask 0x3f80 and has not been overrun already (bit 8). That
     * enemy is then marked and trampled when the step completes.
     */
    private boolean stepAlongPath() {
        short blocker = tileGrid[pathTiles[1][unitIndex][units[unitIndex + 1010]]][pathTiles[0][unitIndex][units[unitIndex + 1010]]];
        // Hazard cells 121..123 count as free.
        if (blocker != 0 && (blocker < 121 || blocker > 123)) {
            if (blocker <= (side ^ 1) * 50 || blocker > ((side ^ 1) + 1) * 50 || (1 << units[blocker + 2323] & 0x403f) == 0
                    || (1 << units[unitIndex + 2323] & 0x3f80) == 0 || (units[blocker + 2828] & 8) != 0) {
                handleBlocked(blocker);
                // The unit is blocked this tick, but its idle counter still advances.
                units[unitIndex + 2424] = (byte) ((units[unitIndex + 2424] + 1) % unitStats[0][units[unitIndex + 2323]]);
                return true;
            }
            units[blocker + 2828] |= 8;
            // Remembers what lies under the enemy being overrun.
            units[unitIndex + 5050] = units[blocker + 4949];
        }
        if (units[unitIndex + 404] == units[unitIndex + 707]) {
            units[unitIndex + 707] = gameTable[gameOffsets[3] + (pathTiles[0][unitIndex][units[unitIndex + 1010]]
                    - units[unitIndex + 0] + 1) * 3 + pathTiles[1][unitIndex][units[unitIndex + 1010]] - units[unitIndex + 101] + 1];
        }
        if (units[unitIndex + 404] != units[unitIndex + 707]) {
            turnTowards(0);
        }
        if (units[unitIndex + 404] == units[unitIndex + 707]) {
            units[unitIndex + 707] = gameTable[gameOffsets[3] + (pathTiles[0][unitIndex][units[unitIndex + 1010]]
                    - units[unitIndex + 0] + 1) * 3 + pathTiles[1][unitIndex][units[unitIndex + 1010]] - units[unitIndex + 101] + 1];
        }
        if (units[unitIndex + 404] == units[unitIndex + 707]) {
            if (blocker == 0 || blocker >= 121 && blocker <= 123) {
                units[unitIndex + 5050] = (byte) blocker;
                // Reserves the next tile with 127 so others avoid it mid-step. The cell's previous
                // contents are saved in 5050, then moved to 4949 when the step lands.
                tileGrid[pathTiles[1][unitIndex][units[unitIndex + 1010]]][pathTiles[0][unitIndex][units[unitIndex + 1010]]] = 127;
            }
            units[unitIndex + 1010]++;
            units[unitIndex + 2828] |= 0x10;
            advanceStep();
        }
        return false;
    }

    private void updateWeapons() {
        groupIndex = 0;
        while (groupIndex < 3) {
            if (units[groupIndex * 101 + 2020 + unitIndex] != 0 && units[groupIndex * 101 + 2525 + unitIndex] == 0) {
                validateTarget(groupIndex + 1);
            }
            if (units[groupIndex * 101 + 2020 + unitIndex] != 0) {
                if ((groupIndex > 0 || units[unitIndex + 1414] == 0)
                        && units[groupIndex * 101 + 404 + unitIndex] != units[groupIndex * 101 + 707 + unitIndex]) {
                    turnTowards(groupIndex);
                }
                if ((units[unitIndex + 2828] & 1 << groupIndex) != 0) {
                    byte weapon = gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + groupIndex];
                    if (gameTable[gameOffsets[57] + weapon] == 0
                            && units[groupIndex * 101 + 2525 + unitIndex] == gameTable[gameOffsets[56] + weapon]
                            || gameTable[gameOffsets[57] + weapon] != 0
                            && units[groupIndex * 101 + 2525 + unitIndex] % gameTable[gameOffsets[56] + weapon] == 1
                            && units[groupIndex * 101 + 2525 + unitIndex] < gameTable[gameOffsets[57] + weapon]
                            || weapon == 14 && units[groupIndex * 101 + 2525 + unitIndex] == 2) {
                        launchProjectile(units[unitIndex + 0], units[unitIndex + 101], units[unitIndex + 202],
                                units[unitIndex + 303], units[groupIndex * 101 + 2020 + unitIndex], unitIndex, weapon,
                                units[groupIndex * 101 + 3232 + unitIndex], 0, -1);
                    }
                }
            }
            if (groupIndex > 0 && (114688 >> units[unitIndex + 2323] & 1) == 0
                    && units[groupIndex * 101 + 2020 + unitIndex] == 0 && (units[unitIndex + 2828] & 1 << groupIndex) == 0) {
                units[groupIndex * 101 + 707 + unitIndex] = units[unitIndex + 404];
                if (units[groupIndex * 101 + 707 + unitIndex] != units[groupIndex * 101 + 404 + unitIndex]) {
                    turnTowards(groupIndex);
                }
            }
            groupIndex++;
        }
        if (units[unitIndex + 202] == 0 && units[unitIndex + 303] == 0) {
            units[unitIndex + 2424] = (byte) ((units[unitIndex + 2424] + 1) % unitStats[0][units[unitIndex + 2323]]);
        } else {
            units[unitIndex + 2424] = -1;
        }
        if (areaEffect != -1) {
            units[unitIndex + 4949] = 0;
            applyAreaDamage(units[unitIndex + 0], units[unitIndex + 101]);
        }
    }

    /**
     * Unlinks an entry from its bucket list. A negative id selects the building groups. The entry
     * must still be at the bucket of its current coordinates, so it is removed before the
     * coordinates change.
     */
    private void removeSpatial(int id) {
        int column;
        int row;
        int group;
        if (id > 0) {
            group = (id - 1) / 50;
            column = units[id + 0] >> 4;
            row = units[id + 101] >> 4;
        } else {
            id *= -1;
            group = (id - 1) / 50 + 2;
            column = units[id + 5252] >> 4;
            row = units[id + 5353] >> 4;
        }
        int local = id - gameTable[gameOffsets[10] + group];
        if (cellHeads[group][row][column] != local) {
            for (byte entry = cellHeads[group][row][column]; entry != -1; entry = cellNext[group][entry]) {
                if (cellNext[group][entry] == local) {
                    cellNext[group][entry] = cellNext[group][local];
                    break;
                }
            }
        } else {
            cellHeads[group][row][column] = cellNext[group][local];
        }
        cellNext[group][local] = -1;
    }

    /**
     * Per-tick building pass for both sides, followed by marks, effects and projectiles. The tick
     * counter is advanced here, so update must call this last.
     */
    private void updateBuildings() {
        side = 0;
        while (side < 2) {
            int income = incomeBase[side] * (GameData.upgradeRates[6] * GameData.playerBonuses[side][5] / 100 + 100) / 100;
            int boost;
            if (GameData.playerLevels[side] >= level.turnCount) {
                boost = GameData.playerUpgrades[side][15];
            } else {
                boost = 0;
            }
            boost += 20;
            int share = income * boost / 20;
            unitIndex = side * 50 + 1;
            while (unitIndex <= (side + 1) * 50) {
                if (units[unitIndex + 5454] != 0) {
                    if (units[unitIndex + 5454] == -1) {
                        units[unitIndex + 6565]++;
                        if (units[unitIndex + 6565] == 2) {
                            destroyBuilding(unitIndex);
                            addEffect(units[unitIndex + 5252], units[unitIndex + 5353], (byte) 0, (byte) 0,
                                    gameTable[gameOffsets[76] + units[unitIndex + 5656]]);
                        }
                    } else if (!updateBuildingState()) {
                        byte weapon = gameTable[gameOffsets[71] + units[unitIndex + 5656]];
                        if (weapon >= 0) {
                            updateBuildingAttack(weapon);
                        }
                        if (gameTable[gameOffsets[106] + units[unitIndex + 5656]] % 3 > 0) {
                            updateTraining();
                        }
                        if ((units[unitIndex + 5656] == 4 || units[unitIndex + 5656] == 12) && units[unitIndex + 6868] >= 0) {
                            if ((level.turnCount & 3) == 0) {
                                units[unitIndex + 6565]++;
                            }
                            byte progress = units[unitIndex + 6565];
                            int duration = units[unitIndex + 6767] * 20;
                            int speed;
                            if (GameData.playerLevels[side] >= level.turnCount) {
                                speed = GameData.playerUpgrades[side][12];
                            } else {
                                speed = 0;
                            }
                            speed += 20;
                            if (progress >= duration / speed) {
                                units[unitIndex + 6565] = units[unitIndex + 6868];
                                applyUpgrade(units[unitIndex + 6868]);
                                completedUpgrades |= 1L << units[unitIndex + 6868];
                                units[unitIndex + 6868] = -1;
                                if (-this.player.selectedUnit == unitIndex) {
                                    this.player.savedCursor = this.player.actionArg;
                                    this.player.actionArg = BattleScreen.buildSlotEntries(this.player.actionArg, 1);
                                    if (this.player.actionArg < 0) {
                                        this.player.actionArg = this.player.savedCursor;
                                    }
                                    this.player.attackQueued = true;
                                }
                                if (side == level.sideFlag) {
                                    GameData.noticeEndTime = level.frameTime + 2000L;
                                    GameData.noticeValue = 2;
                                }
                            }
                        }
                        if (gameTable[gameOffsets[106] + units[unitIndex + 5656]] % 3 == 0 && (level.turnCount & 0x7f) == 127) {
                            short before = sideStats[side][4];
                            sideStats[side][4] = (short) clamp(sideStats[side][4] + share, 0, 30000);
                            int gain = sideStats[side][4] - before;
                            player.baseCount = (gain << 1) + player.baseCount;
                            if ((this.player.flags & 2) != 0 && this.player.attackSlot == -1
                                    && this.player.baseCount != BattleScreen.checksum()) {
                                this.player.saveCamera(4);
                            }
                            // Each further income building yields 70% of the previous share.
                            // Example: 100 gives 100, 70, 49, ...
                            share = share * 7 / 10;
                            if (side == level.sideFlag) {
                                GameData.iconFrames[7] = 0;
                            }
                        }
                    }
                }
                unitIndex++;
            }
            if (level.turnCount % 10 == side) {
                updateCapacity(side);
            }
            side++;
        }
        updateMarks();
        updateEffects();
        updateProjectiles(true);
        rebuildProjectileGrid();
        level.turnCount++;
        if (alarmTimer >= 0) {
            alarmTimer++;
            if (alarmTimer >= 200) {
                alarmTimer = -1;
            }
        }
    }

    /**
     * Returns true when the building does nothing else this tick. That happens when it is
     * unpowered (7171 == 0) or still under construction (bit 1 of 6060). Built buildings
     * regenerate 1 hp every 300/speed ticks.
     */
    private boolean updateBuildingState() {
        if (units[unitIndex + 5555] != 0 && (level.turnCount & 0xf) == (unitIndex & 0xf)) {
            targetCell = units[unitIndex + 5555];
            targetX = targetCell > 0 ? (int) units[targetCell + 0] : (int) units[-targetCell + 5252];
            targetY = targetCell > 0 ? (int) units[targetCell + 101] : (int) units[-targetCell + 5353];
            alertNearby(units[unitIndex + 5252], units[unitIndex + 5353], 7, side);
            units[unitIndex + 5555] = 0;
        }
        boolean inactive;
        if (units[unitIndex + 7171] == 0) {
            units[unitIndex + 5757] = 0;
            units[unitIndex + 6969] = -1;
            inactive = true;
        } else if ((units[unitIndex + 6060] & 1) != 0) {
            if (level.turnCount % 3 == unitIndex % 3) {
                units[unitIndex + 5454]++;
                int progress = units[unitIndex + 5454] & 0xff;
                int required = (gameTable[gameOffsets[70] + units[unitIndex + 5656]] & 0xff) * 100
                        / (GameData.upgradeRates[2] * GameData.playerBonuses[side][3] / 100 + 100) * 20;
                int speed;
                if (GameData.playerLevels[side] >= level.turnCount) {
                    speed = GameData.playerUpgrades[side][13];
                } else {
                    speed = 0;
                }
                speed += 20;
                if (progress >= required / speed) {
                    units[unitIndex + 6060] &= 0xfe;
                    units[unitIndex + 5454] = gameTable[gameOffsets[70] + units[unitIndex + 5656]];
                    updateCapacity(side);
                    if (side == level.sideFlag) {
                        GameData.noticeEndTime = level.frameTime + 2000L;
                        GameData.noticeValue = 1;
                    }
                }
            }
            inactive = true;
        } else {
            int speed;
            if (GameData.playerLevels[side] >= level.turnCount) {
                speed = GameData.playerUpgrades[side][14];
            } else {
                speed = 0;
            }
            speed += 20;
            int period = 300 / speed;
            if (level.turnCount % period == unitIndex % period
                    && (units[unitIndex + 5454] & 0xff) < (gameTable[gameOffsets[70] + units[unitIndex + 5656]] & 0xff)) {
                units[unitIndex + 5454]++;
            }
            inactive = false;
        }
        return inactive;
    }

    /**
     * Counts training progress every second tick and spawns the unit near the building's bottom
     * centre. Progress stops one short of completion while the side has 50 units or, from version
     * 10016, while no free cell is found.
     */
    private void updateTraining() {
        if (units[unitIndex + 6868] >= 0) {
            byte kind = gameTable[gameOffsets[106] + units[unitIndex + 5656]];
            byte entry = gameTable[gameOffsets[kind * 2 + 107]
                    + gameTable[gameOffsets[kind * 2 + 108] + GameData.buildingLevels[kind]] + units[unitIndex + 6868]];
            int base = gameTable[gameOffsets[53] + unitTypes[entry]]
                    * trainTimeFactor[gameTable[gameOffsets[106] + units[unitIndex + 5656]]] / 10 * 20;
            int speed;
            if (GameData.playerLevels[side] >= level.turnCount) {
                speed = GameData.playerUpgrades[side][kind % 3 + 10 - 1];
            } else {
                speed = 0;
            }
            speed += 20;
            int duration = base / speed;
            if ((level.turnCount & 1) == 0) {
                units[unitIndex + 6565]++;
                if (sideStats[side][0] >= 50 && units[unitIndex + 6565] >= duration) {
                    units[unitIndex + 6565] = (byte) (duration - 1);
                }
            }
            if (level.newId >= 10016 && units[unitIndex + 6565] >= duration && !findFreeCell(17,
                    units[unitIndex + 6363] + level.textRows[18][units[unitIndex + 5656]] / 2,
                    units[unitIndex + 6464] + level.textRows[19][units[unitIndex + 5656]] - 1)) {
                units[unitIndex + 6565] = (byte) (duration - 1);
            }
            if (units[unitIndex + 6565] >= duration) {
                if (level.newId < 10016
                        ? findFreeCell(25, units[unitIndex + 6363] + level.textRows[18][units[unitIndex + 5656]] / 2,
                        units[unitIndex + 6464] + level.textRows[19][units[unitIndex + 5656]] - 1) : true) {
                    int id = spawnUnit(unitTypes[entry], foundX, foundY, side, units[unitIndex + 6666], 0);
                    if (id > 0 && (units[unitIndex + 6161] < units[unitIndex + 6363]
                            || units[unitIndex + 6262] < units[unitIndex + 6464]
                            || units[unitIndex + 6161] >= units[unitIndex + 6363] + level.textRows[18][units[unitIndex + 5656]]
                            || units[unitIndex + 6262] >= units[unitIndex + 6464] + level.textRows[19][units[unitIndex + 5656]])) {
                        units[id + 1717] = (byte) clamp((int) units[unitIndex + 6161], 0, mapWidth - 1);
                        units[id + 1818] = (byte) clamp((int) units[unitIndex + 6262], 0, mapHeight - 1);
                    }
                }
                nextQueuedUnit();
                if (side == level.sideFlag) {
                    GameData.iconFrames[6] = 0;
                    GameData.noticeEndTime = level.frameTime + 2000L;
                    GameData.noticeValue = 0;
                }
            }
        } else if (units[unitIndex + 6767] >= 0) {
            nextQueuedUnit();
        }
    }

    /**
     * Moves to the next queue entry owned by this building, wrapping inside its run of slots. When
     * every count is 0 the run is released. Cost is paid when an entry starts, and an unaffordable
     * entry leaves the building idle.
     */
    private void nextQueuedUnit() {
        int position = units[unitIndex + 6767];
        if (units[unitIndex + 6868] >= 0) {
            int i;
            for (i = units[unitIndex + 6767]; i < 60 && queueOwner[i] == unitIndex; i++) {
                if (queueUnit[i] == units[unitIndex + 6868]) {
                    position = i;
                    break;
                }
            }
            if (i < 60 && queueOwner[i] == unitIndex) {
                position++;
                if (position >= 60 || queueOwner[position] != unitIndex) {
                    position = units[unitIndex + 6767];
                }
            }
        }
        if (queueCount[position] == 0) {
            int i = position + 1;
            while (i != position) {
                if (i < 60 && queueOwner[i] == unitIndex) {
                    if (queueCount[i] <= 0) {
                        i++;
                        continue;
                    }
                } else {
                    i = units[unitIndex + 6767];
                    if (queueCount[i] <= 0) {
                        continue;
                    }
                }
                break;
            }
            if (i == position) {
                position = -1;
            } else {
                position = i;
            }
        }
        if (position == -1) {
            index = units[unitIndex + 6767];
            while (index < 60 && queueOwner[index] == unitIndex) {
                queueOwner[index] = 0;
                index++;
            }
            units[unitIndex + 6868] = -1;
            units[unitIndex + 6767] = -1;
        } else {
            units[unitIndex + 6868] = queueUnit[position];
            byte kind = gameTable[gameOffsets[106] + units[unitIndex + 5656]];
            byte entry = gameTable[gameTable[GameData.buildingLevels[kind] + gameOffsets[kind * 2 + 108]]
                    + gameOffsets[kind * 2 + 107] + units[unitIndex + 6868]];
            int cost = valueTable[unitTypes[entry] + valueOffsets[5]] * costFactor[side] / 10;
            if (sideStats[side][0] < 50 && sideStats[side][4] >= cost) {
                sideStats[side][4] -= cost;
                player.baseCount -= cost << 1;
                if ((player.flags & 2) != 0 && player.attackSlot == -1 && player.baseCount != BattleScreen.checksum()) {
                    player.saveCamera(3);
                }
                queueCount[position]--;
                if (player.mode == 136 && -player.selectedUnit == unitIndex) {
                    GameData.sliderValues[queueUnit[position]] = (byte) Math.max(GameData.sliderValues[queueUnit[position]] - 1, 0);
                }
            } else {
                units[unitIndex + 6868] = -1;
            }
            units[unitIndex + 6565] = 0;
        }
    }

    /**
     * State values of 10 and above are death frames counted from 231. Frame 3 of the cycle ends a
     * transformation, and a dead unit is removed when its last frame finishes.
     */
    private void updateAnimation() {
        int frame;
        if (units[unitIndex + 1414] >= 10) {
            frame = units[unitIndex + 1414] + 231 - 10;
        } else {
            frame = animationFrames[units[unitIndex + 2323]][units[unitIndex + 1414]]
                    + ((1 << units[unitIndex + 2323] & 0xf) != 0 && units[unitIndex + 1414] == 0
                    && (units[unitIndex + 2828] & 7) != 0 ? 8 : 0);
        }
        if (units[unitIndex + 1313] >= level.textOffsets[12][frame] - level.textOffsets[11][frame]) {
            units[unitIndex + 1313] = 0;
            if (units[unitIndex + 1616] <= 0) {
                removeUnit(unitIndex, true);
            } else if (units[unitIndex + 1414] == 3) {
                transformUnit(unitIndex);
                if (units[unitIndex + 4545] > 0) {
                    units[unitIndex + 1717] = units[unitIndex + 3535];
                    units[unitIndex + 1818] = units[unitIndex + 3636];
                    units[unitIndex + 4545] = 0;
                }
                if ((114688 >> units[unitIndex + 2323] & 1) == 0) {
                    units[unitIndex + 2828] &= 0x7f;
                }
            }
        } else {
            units[unitIndex + 1313]++;
        }
    }

    /**
     * Advances the step animation. The pixel offsets 202/303 come from per-parity tables. Parity
     * is the facing's low bit, and diagonal directions use separate tables.
     */
    private void advanceStep() {
        int parity = units[unitIndex + 404] & 1;
        byte anim = unitStats[0][units[unitIndex + 2323]];
        units[unitIndex + 1212] = (byte) ((units[unitIndex + 1212] + 1) % gameTable[gameOffsets[parity + 23] + anim]);
        units[unitIndex + 202] = gameTable[gameOffsets[parity + 17] + gameTable[gameOffsets[(parity << 1) + 20] + anim]
                + (gameTable[gameOffsets[parity + 23] + anim] + units[unitIndex + 1212]
                * gameTable[gameOffsets[1] + units[unitIndex + 404]]) % gameTable[gameOffsets[parity + 23] + anim]];
        units[unitIndex + 303] = gameTable[gameOffsets[(parity << 1) + 19] + gameTable[gameOffsets[(parity << 1) + 20] + anim]
                + (gameTable[gameOffsets[parity + 23] + anim] + units[unitIndex + 1212]
                * gameTable[gameOffsets[1] + 8 + units[unitIndex + 404]]) % gameTable[gameOffsets[parity + 23] + anim]];
        // halfway through the step the unit moves into the next cell
        if (units[unitIndex + 1212] == (gameTable[gameOffsets[parity + 23] + anim] + 1) / 2) {
            if ((gameTable[gameOffsets[parity + 23] + anim] & 1) == 0) {
                if (gameTable[gameOffsets[1] + 0 + units[unitIndex + 404]] < 0) {
                    units[unitIndex + 202] += 30;
                }
                if (gameTable[gameOffsets[1] + 8 + units[unitIndex + 404]] < 0) {
                    units[unitIndex + 303] += 20;
                }
            }
            boolean crossesCell;
            if (units[unitIndex + 0] >> 4 == (units[unitIndex + 0] + gameTable[gameOffsets[1] + units[unitIndex + 404]]) >> 4
                    && units[unitIndex + 101] >> 4
                    == (units[unitIndex + 101] + gameTable[gameOffsets[1] + 8 + units[unitIndex + 404]]) >> 4) {
                crossesCell = false;
            } else {
                crossesCell = true;
            }
            // Restores what lay under the unit before it left: a remembered hazard or terrain
            // value, or 127 when it was overrunning an enemy.
            tileGrid[units[unitIndex + 101]][units[unitIndex + 0]] = (short) ((units[unitIndex + 2828] & 8) == 0
                    ? units[unitIndex + 4949] : (byte) 127);
            units[unitIndex + 4949] = units[unitIndex + 5050];
            // The spatial entry is moved only when the unit crosses a 16-cell bucket border, to
            // keep the list updates cheap.
            if (crossesCell) {
                removeSpatial(unitIndex);
            }
            units[unitIndex + 0] += gameTable[gameOffsets[1] + units[unitIndex + 404]];
            units[unitIndex + 101] += gameTable[gameOffsets[1] + 8 + units[unitIndex + 404]];
            if (crossesCell) {
                addSpatial(unitIndex);
            }
            int occupant = tileGrid[units[unitIndex + 101]][units[unitIndex + 0]];
            if (occupant > (side ^ 1) * 50 && occupant <= ((side ^ 1) + 1) * 50
                    && (1 << units[occupant + 2323] & 0x403f) != 0 && (units[occupant + 2828] & 8) != 0) {
                units[occupant + 2828] &= 0xf7;
                damageUnit((byte) occupant, (int) units[occupant + 1616], 4);
            } else if (occupant != 127 && player.collisionUnit == 0) {
                player.collisionUnit = unitIndex;
                player.collisionX = units[unitIndex + 0];
                player.collisionY = units[unitIndex + 101];
            }
            tileGrid[units[unitIndex + 101]][units[unitIndex + 0]] = (short) (byte) unitIndex;
            units[unitIndex + 2828] &= 0xe7;
        }
        if (side == 0 && units[unitIndex + 1212] == 0 && units[unitIndex + 4949] >= 121 && units[unitIndex + 4949] <= 123
                && (units[unitIndex + 4949] != 123 || (1 << units[unitIndex + 2323] & 0x403f) == 0)) {
            areaEffect = units[unitIndex + 4949] - 121;
        }
    }

    /**
     * The waypoint is dropped once the unit is within 5 cells of it. Otherwise it is clamped to
     * the map and becomes the destination.
     */
    private void updateWaypoint() {
        int dx = units[unitIndex + 3535] - units[unitIndex + 0];
        int dy = units[unitIndex + 3636] - units[unitIndex + 101];
        if (dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15) {
            dy += 15;
            if ((gameTable[dx + (dy * 31 + gameOffsets[4]) + 15] & 0xff) >> 3 <= 5) {
                units[unitIndex + 3535] = -1;
                return;
            }
        }
        if (units[unitIndex + 1717] != units[unitIndex + 3535] || units[unitIndex + 1818] != units[unitIndex + 3636]) {
            units[unitIndex + 1717] = (byte) clamp((int) units[unitIndex + 3535], 0, mapWidth - 1);
            units[unitIndex + 1818] = (byte) clamp((int) units[unitIndex + 3636], 0, mapHeight - 1);
            units[unitIndex + 707] = units[unitIndex + 404];
            units[unitIndex + 1111] = 0;
        }
    }

    /**
     * Class 0 weapons hit one target and miss when the unit has moved outside its hit box. Other
     * classes splash the surrounding 3x3 cells: the centre takes full damage and the neighbours
     * take table value / 12 of it. A hazard tile at impact is set off and cleared.
     */
    private void resolveProjectile() {
        if (projKind[slot] != 10) {
            int hitType;
            if (gameTable[gameOffsets[58] + projKind[slot]] == 0 && projTarget[slot] > 0 && projTarget[slot] <= 100
                    && (units[projTarget[slot] + 1616] <= 0 || Math.abs((units[projTarget[slot] + 0] - projX[slot]) * 30
                    + units[projTarget[slot] + 202] - projOffX[slot]) > gameTable[gameOffsets[67] + units[projTarget[slot] + 2323] * 2]
                    || Math.abs((units[projTarget[slot] + 101] - projY[slot]) * 20 + units[projTarget[slot] + 303] - projOffY[slot])
                    > gameTable[gameOffsets[67] + units[projTarget[slot] + 2323] * 2 + 1])) {
                hitType = 1;
            } else if (projTarget[slot] >= 0 && projTarget[slot] <= 100
                    && (projTarget[slot] <= 0 || (1 << units[projTarget[slot] + 2323] & 0x403f) != 0)) {
                hitType = 2;
            } else {
                hitType = 0;
            }
            int effect = effectRanges[hitEffects[projKind[slot] * 3 + hitType]] + (nextRandom(60) & 0xffff)
                    % (effectRanges[hitEffects[projKind[slot] * 3 + hitType] + 1] - effectRanges[hitEffects[hitType + projKind[slot] * 3]]);
            if (gameTable[gameOffsets[58] + projKind[slot]] == 0) {
                if (projTarget[slot] > 100 || projSerial[slot] == (projTarget[slot] > 0 ? units[projTarget[slot] + 3030]
                        : units[-projTarget[slot] + 5858])) {
                    if (effect >= 45 && effect < 51) {
                        addMark(units[projTarget[slot] + 0], units[projTarget[slot] + 101], units[projTarget[slot] + 202],
                                units[projTarget[slot] + 303], effect);
                    } else {
                        addMark(projX[slot], projY[slot], projOffX[slot], projOffY[slot], effect);
                    }
                    int armor = armorOf(projTarget[slot]);
                    applyHit((int) projTarget[slot], (int) projShooter[slot], (int) projKind[slot],
                            Math.max(Math.min(weaponStats[0][projKind[slot]] * (10 - armor) / 10,
                            weaponStats[0][projKind[slot]] - armor), 1), (int) projX[slot], (int) projY[slot]);
                }
            } else {
                if (tileGrid[projY[slot]][projX[slot]] >= 0 && (tileGrid[projY[slot]][projX[slot]] < 124
                        || tileGrid[projY[slot]][projX[slot]] == 127)) {
                    addImpactEffect(projX[slot], projY[slot], projOffX[slot], projOffY[slot]);
                }
                for (int row = Math.max(projY[slot] - 1, 0); row <= Math.min(projY[slot] + 1, mapHeight - 1); row++) {
                    for (int column = Math.max(projX[slot] - 1, 0); column <= Math.min(projX[slot] + 1, mapWidth - 1); column++) {
                        if (tileGrid[row][column] >= 1 && tileGrid[row][column] <= 100
                                || -tileGrid[row][column] >= 1 && -tileGrid[row][column] <= 100
                                || tileGrid[row][column] >= 1001 && tileGrid[row][column] <= 1200) {
                            int armor = armorOf(tileGrid[row][column]);
                            applyHit(tileGrid[row][column], projShooter[slot], projKind[slot],
                                    Math.max(Math.min(weaponStats[0][projKind[slot]] * (10 - armor) / 10,
                                    weaponStats[0][projKind[slot]] - armor)
                                    * (column == projX[slot] && row == projY[slot] ? (byte) 12
                                    : gameTable[gameOffsets[58] + projKind[slot]]) / 12, 1), column, row);
                        }
                    }
                }
                if (tileGrid[projY[slot]][projX[slot]] >= 121 && tileGrid[projY[slot]][projX[slot]] <= 123) {
                    areaEffect = tileGrid[projY[slot]][projX[slot]] - 121;
                    applyAreaDamage(projX[slot], projY[slot]);
                    tileGrid[projY[slot]][projX[slot]] = 0;
                }
                addMark(projX[slot], projY[slot], projOffX[slot], projOffY[slot], effect);
            }
        }
        projTarget[slot] = 0;
    }

    final int nextRandom(int channel) {
        return channel >= 0 ? random.nextInt() : localRandom.nextInt();
    }

    final int charHash(String text, int position) {
        level.tickCounter = (byte) (level.tickCounter + 1 & 0x3f);
        return text.charAt(position) << position % 24;
    }

    final short animationFrame(int type, int state) {
        return animationFrames[type][state];
    }

    /**
     * Clears all per-battle state and reloads stats from the table. The random generator is
     * reseeded with 0 so the same script gives the same battle.
     */
    final void reset() {
        try {
            this.index = 1;
            while (this.index <= 100) {
                units[this.index + 5454] = 0;
                this.index++;
            }
            this.index = 1;
            while (this.index <= 100) {
                units[this.index + 1616] = 0;
                units[this.index + 0] = 0;
                units[this.index + 101] = 0;
                units[this.index + 202] = 0;
                units[this.index + 303] = 0;
                this.index++;
            }
            this.index = 0;
            while (this.index < 2) {
                this.slot = 0;
                while (this.slot < 10) {
                    sideStats[this.index][this.slot] = 0;
                    this.slot++;
                }
                this.index++;
            }
            sideStats[1][1] = 7;
            sideStats[0][1] = 7;
            this.index = 0;
            while (this.index <= 4) {
                unitGroups[this.index][50] = 0;
                this.index++;
            }
            projectileCount = 0;
            headIndex = 0;
            this.index = 0;
            while (this.index < 400) {
                projTarget[this.index] = 0;
                this.slot = 0;
                while (this.slot < 4) {
                    projTrail[1][this.slot][this.index] = 0;
                    projTrail[0][this.slot][this.index] = 0;
                    this.slot++;
                }
                this.index++;
            }
            this.index = 0;
            while (this.index < 18) {
                this.slot = 0;
                while (this.slot < GameLoop.pageRows + 2) {
                    projectileGrid[this.slot][this.index] = -1;
                    this.slot++;
                }
                this.index++;
            }
            this.index = 0;
            while (this.index < 50) {
                marks[6][this.index] = -1;
                marks[1][this.index] = -1;
                this.index++;
            }
            this.index = 0;
            while (this.index < 19) {
                this.slot = 0;
                while (this.slot < GameLoop.pageRows + 2) {
                    markGrid[this.slot][this.index] = -1;
                    this.slot++;
                }
                this.index++;
            }
            this.index = 0;
            while (this.index < 90) {
                effects[4][this.index] = -1;
                this.index++;
            }
            this.index = 0;
            while (this.index < 128) {
                this.slot = 0;
                while (this.slot < 128) {
                    effectHeads[this.slot][this.index] = -1;
                    this.slot++;
                }
                this.index++;
            }
            initSpatialIndex();
            this.index = 0;
            while (this.index < 4) {
                this.slot = 0;
                while (this.slot < 128) {
                    level.hitBoxes[1][0][this.index][this.slot] = 0;
                    level.hitBoxes[0][0][this.index][this.slot] = 0;
                    this.slot++;
                }
                this.index++;
            }
            fogLayer = 1;
            this.index = 0;
            while (this.index < 5) {
                this.slot = 0;
                while (this.slot < 19) {
                    unitStats[this.index][this.slot] = gameTable[gameOffsets[this.index + 37] + this.slot];
                    this.slot++;
                }
                this.index++;
            }
            this.index = 0;
            while (this.index < 3) {
                this.slot = 0;
                while (this.slot < 25) {
                    weaponStats[this.index][this.slot] = gameTable[gameOffsets[this.index + 46] + this.slot];
                    this.slot++;
                }
                this.index++;
            }
            this.index = 0;
            while (this.index < 2) {
                level.byteBuffer[this.index] = 2;
                supplyPerFarm[this.index] = 6;
                buildingArmor[this.index] = 8;
                trainTimeFactor[this.index * 3 + 2] = 10;
                trainTimeFactor[this.index * 3 + 1] = 10;
                trainTimeFactor[this.index * 3] = 10;
                incomeBase[this.index] = 100;
                costFactor[this.index] = 10;
                killBountyRate[this.index] = 20;
                this.slot = 0;
                while (this.slot < 2) {
                    regenRates[this.index][this.slot] = gameTable[gameOffsets[16] + this.index * 2 + this.slot];
                    this.slot++;
                }
                speedUpgradePending[this.index] = false;
                this.index++;
            }
            this.index = 0;
            while (this.index < 60) {
                queueOwner[this.index] = 0;
                this.index++;
            }
            blockedUpgrades = 0L;
            completedUpgrades = 0L;
            availableUpgrades = 276534690546109L;
            gameTable[gameOffsets[63] + 10] = -1;
            areaEffect = -1;
            this.index = gameOffsets[104];
            while (this.index < gameOffsets[105]) {
                unitTypes[this.index - gameOffsets[104]] = gameTable[this.index];
                this.index++;
            }
            this.index = gameOffsets[105];
            while (this.index < gameOffsets[106]) {
                upgradeValues[this.index - gameOffsets[105]] = gameTable[this.index];
                this.index++;
            }
            this.index = gameOffsets[73];
            while (this.index < gameOffsets[74]) {
                buildingSight[this.index - gameOffsets[73]] = gameTable[this.index];
                this.index++;
            }
            this.index = gameOffsets[130];
            while (this.index < gameOffsets[131]) {
                // Swaps type 11 for 17 and 7 for 18 in this table range. Upgrades 6 and 12 later
                // swap them back.
                if (gameTable[this.index] == 11) {
                    gameTable[this.index] = 17;
                }
                if (gameTable[this.index] == 7) {
                    gameTable[this.index] = 18;
                }
                this.index++;
            }
            battleResult = 0;
            stateFlag = 0;
            alarmTimer = -1;
            eventIndex = 0;
            defeatCondition = -1;
            victoryCondition = -1;
            lastEventTick = 0;
            level.cursorIndex = 0;
            resetRandom();
        } catch (Exception e) {}
    }

    /**
     * Converts a point and range into bucket bounds, 16 cells per bucket and clamped to 0..7. It
     * also resets bestDistance for the next findTarget.
     */
    final void setBounds(byte x, byte y, int range) {
        bestDistance = 127;
        minCellX = clamp(x - range >> 4, 0, 7);
        maxCellX = clamp(x + range >> 4, 0, 7);
        minCellY = clamp(y - range >> 4, 0, 7);
        maxCellY = clamp(y + range >> 4, 0, 7);
    }

    final void damageBuilding(byte id, int damage) {
        if ((units[id + 5454] + 1 & 0xff) > 1) {
            if ((units[id + 5454] & 0xff) <= damage) {
                units[id + 5454] = -1;
                units[id + 6565] = 0;
                removeSpatial(-id);
                addMark(units[id + 6363], units[id + 6464], (byte) 0, (byte) 0, effectRanges[ruinEffects[units[id + 5656]]]
                        + level.turnCount % (effectRanges[ruinEffects[units[id + 5656]] + 1] - effectRanges[ruinEffects[units[id + 5656]]]));
                if ((id - 1) / 50 == level.sideFlag) {
                    GameData.iconFrames[9] = 0;
                    alarmTimer = 0;
                }
            } else {
                units[id + 5454] -= damage;
            }
            if ((id - 1) / 50 == level.sideFlag) {
                if (alarmTimer < 0) {
                    GameData.iconFrames[9] = 0;
                    GameData.noticeEndTime = level.frameTime + 2000L;
                    GameData.noticeValue = 3;
                }
                alarmTimer = 0;
            }
        }
    }

    /**
     * Searches the buckets of group searchGroup inside the bounds set by setBounds. mode <= 0
     * picks the best visible target by priority, then by distance. mode 1 alerts idle allies to
     * targetCell. mode > 1 sums the hp in range and reports true once the sum reaches mode.
     */
    final boolean findTarget(byte x, byte y, int mode, int range, int aimMode) {
        int xBase;
        if (searchGroup < 2) {
            xBase = 0;
        } else {
            xBase = 5252;
        }
        int yBase;
        if (searchGroup < 2) {
            yBase = 101;
        } else {
            yBase = 5353;
        }
        int hpBase = searchGroup < 2 ? 1616 : 5454;
        byte bestPriority = -1;
        if (mode != 1) {
            targetCell = 0;
        }
        cellX = minCellX;
        while (cellX <= maxCellX) {
            cellY = minCellY;
            while (cellY <= maxCellY) {
                listEntry = cellHeads[searchGroup][cellY][cellX];
                while (listEntry >= 0) {
                    candidate = listEntry + gameTable[gameOffsets[10] + searchGroup];
                    // For buildings, the nearest cell of the footprint is used, which is the
                    // search point clamped into the rectangle.
                    candX = searchGroup >= 2 ? clamp((int) x, (int) units[candidate + 6363],
                            units[candidate + 6363] + level.textRows[18][units[candidate + 5656]] - 1)
                            : (int) units[candidate + xBase];
                    candY = searchGroup >= 2 ? clamp((int) y, (int) units[candidate + 6464],
                            units[candidate + 6464] + level.textRows[19][units[candidate + 5656]] - 1)
                            : (int) units[candidate + yBase];
                    int viewer = mode == 1 ? searchGroup & 1 : (searchGroup & 1) ^ 1;
                    if ((level.hitBoxes[viewer][1][candX >> 5][candY] >> (candX & 0x1f) & 1) != 0) {
                        deltaX = candX - x;
                        deltaY = candY - y;
                        candDistance = (gameTable[gameOffsets[4] + (deltaY >= -15 && deltaY <= 15 ? deltaY + 15 : 0) * 31
                                + (deltaX >= -15 && deltaX <= 15 ? deltaX + 15 : 0)] & 0xff) >> 3;
                        if (mode <= 0) {
                            if ((units[candidate + hpBase] + 1 & 0xff) > 1 && candDistance <= range && (mode < 0
                                    || weaponSlot == 0 || units[unitIndex + 1414] == 0
                                    || isWithinReach(gameTable[gameOffsets[4] + (deltaY + 15) * 31 + 15 + deltaX] & 7, weaponSlot))) {
                                // Maps distance d to (d + range - 1) mod (range + 1). Example:
                                // range 5 turns 0 into 4 and 1 into 0, so adjacent targets rank
                                // below those one cell away.
                                candDistance = (candDistance + range - 1) % (range + 1);
                                byte priority;
                                if (searchGroup < 2) {
                                    priority = gameTable[gameOffsets[53] + units[candidate + 2323]];
                                } else if (gameTable[gameOffsets[71] + units[candidate + 5656]] >= 0) {
                                    priority = 1;
                                } else {
                                    priority = 0;
                                }
                                if (priority > bestPriority || candDistance < bestDistance && priority == bestPriority) {
                                    bestDistance = candDistance;
                                    targetX = searchGroup >= 2 && aimMode > 1 ? (int) units[candidate + xBase] : candX;
                                    targetY = searchGroup >= 2 && aimMode > 1 ? (int) units[candidate + yBase] : candY;
                                    // Buildings are stored as negative ids. Groups 2 and 3 give
                                    // the factor 1 - 2 = -1.
                                    targetCell = candidate * (1 - (searchGroup & 0xfe));
                                    bestPriority = priority;
                                }
                            }
                        } else if (mode == 1) {
                            if (candDistance <= range && units[candidate + 1515] <= 0 && units[candidate + 1919] == 0
                                    && (units[candidate + 2929] & 0x60) == 0) {
                                assignTarget(candidate, 0, false);
                            }
                        } else if (candDistance <= range) {
                            targetCell += units[candidate + 1616];
                            if (targetCell >= mode) {
                                return true;
                            }
                        }
                    }
                    listEntry = cellNext[searchGroup][listEntry];
                }
                cellY++;
            }
            cellX++;
        }
        // In summing mode a false return means the hp total in range stayed below the threshold.
        return mode <= 1 && bestDistance < 127;
    }

    /**
     * Main simulation tick. Periodic tasks are staggered by tick modulo, each unit is updated in
     * id order, and buildings run last.
     */
    final void update() {
        if (level.newId >= 10016 && level.turnCount % 100 == 99) {
            clearStaleTiles();
        }
        if (level.turnCount % 30 == 0) {
            player.alertCount = 0;
        }
        if (level.turnCount % 10 == 0) {
            processEvents();
        }
        if ((level.turnCount & 3) == 0) {
            updateVisibility();
        }
        side = 0;
        while (side < 2) {
            unitIndex = side * 50 + 1;
            short alive = 0;
            while (unitIndex <= (side + 1) * 50) {
                if (units[unitIndex + 1616] != 0) {
                    updateAnimation();
                    if (units[unitIndex + 1616] != 0) {
                        alive++;
                    }
                    if (units[unitIndex + 1616] > 0) {
                        int regen = regenRates[side][16447 >> units[unitIndex + 2323] & 1] * 20;
                        int speed;
                        if (GameData.playerLevels[side] >= level.turnCount) {
                            speed = GameData.playerUpgrades[side][((16447 >> units[unitIndex + 2323] & 1) ^ 1) + 8];
                        } else {
                            speed = 0;
                        }
                        speed += 20;
                        // Regeneration period is base*20 divided by (20 + boost), so a boost of 20
                        // halves it.
                        int period = regen / speed;
                        if (units[unitIndex + 1616] < gameTable[gameOffsets[53] + units[unitIndex + 2323]]
                                && level.turnCount % period == unitIndex % period) {
                            units[unitIndex + 1616]++;
                        }
                        areaEffect = -1;
                        if (side != level.sideFlag) {
                            updateSpotted();
                        }
                        groupIndex = 0;
                        while (groupIndex < 3) {
                            if (gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + groupIndex] >= 0
                                    && (units[groupIndex * 101 + 2525 + unitIndex] > 0
                                    || (units[unitIndex + 2828] & 1 << groupIndex) != 0)) {
                                units[groupIndex * 101 + 2525 + unitIndex] = (byte) ((units[groupIndex * 101 + 2525 + unitIndex] + 1)
                                        % weaponStats[2][gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + groupIndex]]);
                                if ((1 << gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + groupIndex] & 0x3f3) != 0
                                        && units[groupIndex * 101 + 2525 + unitIndex]
                                        == gameTable[gameOffsets[57] + gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + groupIndex]]
                                        && (nextRandom(40) & 1) == 0) {
                                    units[groupIndex * 101 + 2525 + unitIndex] = 0;
                                }
                                if (units[groupIndex * 101 + 2525 + unitIndex] == 0
                                        && gameTable[gameOffsets[44] + units[unitIndex + 2323] * 3 + groupIndex] == 10) {
                                    units[unitIndex + 2929] &= 0x7f;
                                    units[unitIndex + 2929] |= (nextRandom(41) & 1) << 7;
                                }
                            }
                            groupIndex++;
                        }
                        if ((units[unitIndex + 2929] & 0x40) != 0) {
                            finishTurn();
                        } else {
                            if (units[unitIndex + 202] == 0 && units[unitIndex + 303] == 0) {
                                attackRange = units[unitIndex + 1919] != 0 ? (int) unitStats[3][units[unitIndex + 2323]] : 0;
                                currentDistance = computeDistance(0);
                            }
                            if (units[unitIndex + 2424] != 0 || !updateTargeting()) {
                                if (units[unitIndex + 202] == 0 && units[unitIndex + 303] == 0
                                        && (units[unitIndex + 1010] >= units[unitIndex + 1111] || currentDistance <= attackRange)) {
                                    units[unitIndex + 1414] = 0;
                                    units[unitIndex + 1111] = 0;
                                    updateWeapons();
                                } else {
                                    units[unitIndex + 1414] = 1;
                                    if (units[unitIndex + 202] == 0 && units[unitIndex + 303] == 0) {
                                        if (!stepAlongPath()) {
                                            updateWeapons();
                                        }
                                    } else {
                                        advanceStep();
                                        updateWeapons();
                                    }
                                }
                            }
                        }
                    }
                }
                unitIndex++;
            }
            sideStats[side][0] = alive;
            if (GameData.playerLevels[side] == level.turnCount) {
                applySpeedUpgrade(side);
                if (side == level.sideFlag) {
                    player.sideTitle = null;
                    GameData.hoverIndex = -1;
                }
            }
            side++;
        }
        updateBuildings();
    }

    /**
     * Applied once when a speed boost ends. Step counters of affected units are remapped before
     * their type's animation speed changes, so the step position stays consistent.
     */
    final void applySpeedUpgrade(int team) {
        if (speedUpgradePending[team]) {
            for (int kind = 0; kind < 2; kind++) {
                if (GameData.playerUpgrades[team][kind + 6] > 0) {
                    for (int id = team * 50 + 1; id <= team * 50 + 50; id++) {
                        if ((16447 >> units[id + 2323] & 1) == (kind ^ 1)) {
                            int parity = units[id + 404] & 1;
                            byte anim = unitStats[0][units[id + 2323]];
                            units[id + 1212] = gameTable[gameTable[gameOffsets[(parity << 1) + 20] + anim]
                                    + gameOffsets[parity + 29 + (GameData.playerUpgrades[team][kind + 6] - 1) * 2] + units[id + 1212]];
                        }
                    }
                    for (int i = gameOffsets[team * 2 + 33 + kind]; i < gameOffsets[team * 2 + 33 + kind + 1]; i++) {
                        unitStats[0][gameTable[i]] += GameData.playerUpgrades[team][kind + 6];
                    }
                }
            }
            speedUpgradePending[team] = false;
        }
    }

    /**
     * First-fit search for size consecutive free queue slots. After a failed run it skips past the
     * occupied slot that ended it.
     */
    final byte findQueueSpace(int size) {
        byte start = -1;
        int run;
        for (byte position = 0; position <= 60 - size; position = (byte) ((byte) (position + run) + 1)) {
            for (run = 0; run < size && queueOwner[position + run] == 0; run++) {}
            if (run >= size) {
                start = position;
                break;
            }
        }
        return start;
    }

    final void rebuildProjectileGrid() {
        index = 0;
        while (index < 18) {
            slot = 0;
            while (slot < GameLoop.pageRows + 2) {
                projectileGrid[slot][index] = -1;
                slot++;
            }
            index++;
        }
        index = 0;
        while (index < projectileCount) {
            slot = (headIndex + index) % 400;
            if (projTarget[slot] != 0 && projX[slot] >= originX - 1 && projX[slot] <= originX + 16
                    && projY[slot] >= originY - 1 && projY[slot] <= originY + viewRows) {
                projectileNext[slot] = projectileGrid[projY[slot] - originY + 1][projX[slot] - originX + 1];
                projectileGrid[projY[slot] - originY + 1][projX[slot] - originX + 1] = (short) slot;
            }
            index++;
        }
    }

    /**
     * Runs every due event in order. Each event waits its own delay (byte * 10 ticks) after the
     * previous one fires.
     */
    final void processEvents() {
        while (eventIndex < eventCount && level.turnCount >= lastEventTick + (events[4][eventIndex] & 0xff) * 10) {
            runScriptEvent();
            eventIndex++;
            lastEventTick = level.turnCount;
        }
    }

    /**
     * Replaces the type with its transformed type from the table and clears the stop and turn
     * flags.
     */
    final void transformUnit(int id) {
        units[id + 2323] = gameTable[gameOffsets[63] + units[id + 2323]];
        units[id + 2929] &= 0x9f;
        units[id + 1414] = 0;
        if ((16447 >> units[id + 2323] & 1) != 0 && (114688 >> units[id + 2323] & 1) != 0) {
            byte direction = units[id + 404];
            units[id + 808] = direction;
            units[id + 505] = direction;
            units[id + 707] = 0;
            units[id + 404] = 0;
        }
    }

    /**
     * Rebuilds the current-sight layer every call. A timed boost with value 16 reveals the whole
     * map. The explored layer (0) only ever gains bits from the current one.
     */
    final void updateVisibility() {
        side = 0;
        while (side < 2) {
            for (int word = 0; word < 4; word++) {
                for (int row = 0; row < 128; row++) {
                    level.hitBoxes[side][1][word][row] = GameData.playerLevels[side] >= level.turnCount
                            && GameData.playerUpgrades[side][16] != 0 ? -1 : 0;
                }
            }
            if (GameData.playerLevels[side] < level.turnCount || GameData.playerUpgrades[side][16] == 0) {
                for (int id = side * 50 + 1; id <= (side + 1) * 50; id++) {
                    if (units[id + 1616] != 0) {
                        revealCircle(units[id + 0], units[id + 101], unitStats[1][units[id + 2323]]);
                    }
                }
                for (int id = (side ^ 1) * 50; id <= ((side ^ 1) + 1) * 50; id++) {
                    if (units[id + 1616] != 0 && (units[id + 2828] & 7) != 0) {
                        revealCircle(units[id + 0], units[id + 101], 0);
                    }
                }
                for (int id = side * 50 + 1; id <= (side + 1) * 50; id++) {
                    if (units[id + 5454] != 0) {
                        if ((units[id + 6060] & 1) == 0) {
                            revealCircle(units[id + 5252], units[id + 5353], buildingSight[units[id + 5656]]);
                        } else {
                            revealRect(units[id + 6363], units[id + 6464], level.textRows[18][units[id + 5656]],
                                    level.textRows[19][units[id + 5656]]);
                        }
                    }
                }
                for (int id = (side ^ 1) * 50; id <= ((side ^ 1) + 1) * 50; id++) {
                    if (units[id + 5454] != 0 && units[id + 5757] != 0) {
                        revealRect(units[id + 6363], units[id + 6464], level.textRows[18][units[id + 5656]],
                                level.textRows[19][units[id + 5656]]);
                    }
                }
            }
            for (int word = 0; word < 4; word++) {
                for (int row = 0; row < 128; row++) {
                    level.hitBoxes[side][0][word][row] |= level.hitBoxes[side][1][word][row];
                }
            }
            side++;
        }
    }

    /**
     * Each level blocks some upgrades and fixes building levels. Level 21 falls through into 20
     * and adds its own blocks.
     */
    final void setCampaignLevel(int levelId) {
        GameData.bgIndex = levelId;
        switch (levelId) {
            case 21:
                blockedUpgrades |= 0x2000L;
                blockedUpgrades |= 0x4000L;
                blockedUpgrades |= 0x2000000000L;
                blockedUpgrades |= 0x4000000000L;
                // falls through
            case 20:
                {
                    GameData.buildingLevels[0] = 2;
                    GameData.buildingLevels[3] = 3;
                    GameData.buildingLevels[5] = 1;
                    GameData.buildingLevels[2] = 1;
                    break;
                }
            case 22:
                {
                    blockedUpgrades |= 0x7080L;
                    blockedUpgrades |= 0x7000000000L;
                    GameData.buildingLevels[0] = 2;
                    GameData.buildingLevels[3] = 3;
                    GameData.buildingLevels[5] = 1;
                    GameData.buildingLevels[2] = 1;
                    break;
                }
            case 23:
                {
                    blockedUpgrades |= 0x117f80L;
                    blockedUpgrades |= 0x157f00000000L;
                    GameData.buildingLevels[0] = 0;
                    GameData.buildingLevels[3] = 0;
                    GameData.buildingLevels[5] = 0;
                    GameData.buildingLevels[2] = 0;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Recounts supply and demand, then powers buildings in id order until supply runs out.
     * Buildings later in id order are the first to stop when supply is short.
     */
    final void updateCapacity(int team) {
        short before = side == level.sideFlag ? level.numberTable[team][3] : (short) 0;
        level.numberTable[team][3] = 0;
        level.numberTable[team][2] = 0;
        for (int id = team * 50 + 1; id <= (team + 1) * 50; id++) {
            if ((units[id + 5454] + 1 & 0xff) > 1) {
                if ((units[id + 5656] == 1 || units[id + 5656] == 9) && (units[id + 6060] & 1) == 0) {
                    level.numberTable[team][3] += supplyPerFarm[team];
                }
                level.numberTable[team][2] += gameTable[gameOffsets[72] + units[id + 5656]];
            }
        }
        if (side == level.sideFlag && before < level.numberTable[team][3]) {
            GameData.iconFrames[8] = 0;
        }
        int used = 0;
        for (int id = team * 50 + 1; id <= (team + 1) * 50; id++) {
            if ((units[id + 5454] + 1 & 0xff) > 1) {
                if (gameTable[gameOffsets[72] + units[id + 5656]] + used <= level.numberTable[team][3]) {
                    units[id + 7171] = 1;
                    used += gameTable[gameOffsets[72] + units[id + 5656]];
                } else {
                    units[id + 7171] = 0;
                }
            }
        }
    }

    final void applyUpgrade(int upgrade) {
        switch (upgrade) {
            case 0:
                unitStats[2][1] += 2;
                unitStats[2][3] += 2;
                unitStats[2][5] += 2;
                unlockUpgrade(1);
                break;
            case 1:
                regenRates[0][1] /= 3;
                break;
            case 2:
                weaponStats[2][1] -= 2;
                break;
            case 3:
                weaponStats[0][1] += 2;
                unitStats[4][1] += 2;
                break;
            case 4:
                weaponStats[0][16] += 4;
                unitStats[4][3] += 4;
                break;
            case 5:
                GameData.buildingLevels[1]++;
                unlockUpgrade(6);
                break;
            case 6:
                unitTypes[3] = 7;
                for (int id = 1; id <= 100; id++) {
                    if (units[id + 2323] == 18) {
                        units[id + 2323] = 7;
                    }
                }
                for (int i = gameOffsets[130]; i < gameOffsets[131]; i++) {
                    if (gameTable[i] == 18) {
                        gameTable[i] = 7;
                    }
                }
                break;
            case 7:
                weaponStats[0][11] += 5;
                weaponStats[0][13] += 8;
                unitStats[4][11] += 8;
                unitStats[4][17] += 8;
                unitStats[4][9] += 5;
                break;
            case 8:
                for (int id = 1; id <= 50; id++) {
                    if ((1 << units[id + 2323] & 0x403f) == 0) {
                        int parity = units[id + 404] & 1;
                        byte anim = unitStats[0][units[id + 2323]];
                        units[id + 1212] = gameTable[gameTable[gameOffsets[(parity << 1) + 20] + anim]
                                + gameOffsets[parity + 25] + units[id + 1212]];
                    }
                }
                unitStats[0][7]--;
                unitStats[0][18]--;
                unitStats[0][9]--;
                unitStats[0][11]--;
                unitStats[0][17]--;
                unitStats[0][13]--;
                unitStats[0][16]--;
                unlockUpgrade(9);
                unlockUpgrade(10);
                unlockUpgrade(11);
                unlockUpgrade(12);
                unlockUpgrade(13);
                GameData.buildingLevels[2]++;
                break;
            case 9:
                unitStats[2][7] += 2;
                unitStats[2][18] += 2;
                unitStats[2][9] += 2;
                unitStats[2][11] += 2;
                unitStats[2][17] += 2;
                unitStats[2][13] += 2;
                unitStats[2][16] += 2;
                break;
            case 10:
                regenRates[0][0] /= 3;
                break;
            case 11:
                weaponStats[2][11] -= 2;
                weaponStats[2][13] -= 2;
                break;
            case 12:
                unitTypes[5] = 11;
                for (int id = 1; id <= 100; id++) {
                    if (units[id + 2323] == 17) {
                        units[id + 2323] = 11;
                    }
                }
                GameData.unitVariants[5]++;
                for (int i = gameOffsets[130]; i < gameOffsets[131]; i++) {
                    if (gameTable[i] == 17) {
                        gameTable[i] = 11;
                    }
                }
                break;
            case 13:
                GameData.buildingLevels[2]++;
                unlockUpgrade(14);
                break;
            case 14:
                weaponStats[0][21] += 10;
                weaponStats[1][21] += 2;
                unitStats[3][16] += 2;
                unitStats[4][13] += 5;
                break;
            case 15:
                supplyPerFarm[0] = 8;
                updateCapacity(0);
                break;
            case 16:
                buildingArmor[0] = 9;
                break;
            case 17:
                level.byteBuffer[0] += 2;
                GameData.upgradeCounters[15]++;
                GameData.rangeLimits[0] = 20;
                upgradeValues[15] = 20;
                break;
            case 18:
                GameData.buildingLevels[0]++;
                break;
            case 19:
                trainTimeFactor[1] = 7;
                break;
            case 20:
                trainTimeFactor[2] = 7;
                break;
            case 21:
                incomeBase[0] = 120;
                break;
            case 22:
                killBountyRate[0] = 30;
                break;
            case 23:
                GameData.teamRanges[0] = 25;
                break;
            case 24:
                unitStats[2][0]++;
                unitStats[2][2]++;
                unitStats[2][4]++;
                unitStats[2][14]++;
                break;
            case 25:
                regenRates[1][1] /= 3;
                break;
            case 26:
                weaponStats[0][0]++;
                weaponStats[0][2]++;
                weaponStats[0][3]++;
                unitStats[4][0]++;
                unitStats[4][4]++;
                break;
            case 27:
                for (int id = 51; id <= 100; id++) {
                    if ((1 << units[id + 2323] & 0x403f) != 0) {
                        int parity = units[id + 404] & 1;
                        byte anim = unitStats[0][units[id + 2323]];
                        units[id + 1212] = gameTable[gameTable[gameOffsets[(parity << 1) + 20] + anim]
                                + gameOffsets[parity + 25] + units[id + 1212]];
                    }
                }
                unitStats[0][0]--;
                unitStats[0][2]--;
                unitStats[0][4]--;
                unitStats[0][14]--;
                break;
            case 28:
                weaponStats[1][15]++;
                unitStats[3][2]++;
                unitStats[1][2]++;
                break;
            case 29:
                GameData.buildingLevels[4]++;
                unlockUpgrade(30);
                break;
            case 30:
                weaponStats[0][3] += 2;
                weaponStats[1][3] += 2;
                unitStats[1][14] += 2;
                unitStats[3][14] += 2;
                unitStats[1][4] += 2;
                unitStats[4][4] += 2;
                break;
            case 31:
                weaponStats[0][4]++;
                weaponStats[0][5]++;
                unitStats[4][6]++;
                unitStats[4][8]++;
                break;
            case 32:
                for (int id = 51; id <= 100; id++) {
                    if ((1 << units[id + 2323] & 0x403f) == 0) {
                        int parity = units[id + 404] & 1;
                        byte anim = unitStats[0][units[id + 2323]];
                        units[id + 1212] = gameTable[gameTable[gameOffsets[(parity << 1) + 20] + anim]
                                + gameOffsets[parity + 25] + units[id + 1212]];
                    }
                }
                unitStats[0][6]--;
                unitStats[0][8]--;
                unitStats[0][10]--;
                unitStats[0][15]--;
                unitStats[0][12]--;
                unlockUpgrade(33);
                unlockUpgrade(34);
                unlockUpgrade(35);
                unlockUpgrade(36);
                unlockUpgrade(37);
                GameData.buildingLevels[5]++;
                break;
            case 33:
                unitStats[2][6]++;
                unitStats[2][8]++;
                unitStats[2][10]++;
                unitStats[2][15]++;
                unitStats[2][12]++;
                break;
            case 34:
                regenRates[1][0] /= 3;
                break;
            case 35:
                weaponStats[2][12] -= 2;
                weaponStats[2][14] -= 2;
                break;
            case 36:
                gameTable[gameOffsets[63] + 10] = 15;
                break;
            case 37:
                GameData.buildingLevels[5]++;
                unlockUpgrade(38);
                break;
            case 38:
                weaponStats[0][20] += 2;
                weaponStats[1][20] += 2;
                unitStats[1][12] += 2;
                break;
            case 39:
                supplyPerFarm[1] = 8;
                updateCapacity(1);
                break;
            case 40:
                buildingArmor[1] = 9;
                break;
            case 41:
                GameData.buildingLevels[3]++;
                unlockUpgrade(42);
                break;
            case 42:
                GameData.buildingLevels[3]++;
                break;
            case 43:
                trainTimeFactor[4] = 7;
                break;
            case 44:
                trainTimeFactor[5] = 7;
                break;
            case 45:
                incomeBase[1] = 120;
                break;
            case 46:
                killBountyRate[1] = 30;
                break;
            case 47:
                GameData.teamRanges[1] = 25;
                break;
            default:
                break;
        }
    }

    /**
     * Pushes an entry onto the head of its bucket list. The id sign rules match removeSpatial.
     */
    final void addSpatial(int id) {
        try {
            int column;
            int row;
            int group;
            if (id > 0) {
                group = (id - 1) / 50;
                column = units[id + 0] >> 4;
                row = units[id + 101] >> 4;
            } else {
                id *= -1;
                group = (id - 1) / 50 + 2;
                column = units[id + 5252] >> 4;
                row = units[id + 5353] >> 4;
            }
            int local = id - gameTable[gameOffsets[10] + group];
            cellNext[group][local] = cellHeads[group][row][column];
            cellHeads[group][row][column] = (byte) local;
        } catch (Exception e) {}
    }

    final short effectFrame(int type) {
        return effectFrameBase[type];
    }
}
