/*
 * Holds the hero's whole state in static fields and runs the hero's per-frame logic. update reads
 * key masks, moves and animates Actor.player, and ticks every timer. It also handles level-ups and
 * damage over time, and turns queued hitboxes and attack-table zones into damage on world actors
 * through dealAreaDamage. applyGrowth rebuilds stats from base values, per-level growth and
 * title-rank bonuses; addExperience and addTitlePoints feed progression into it. render draws
 * attack effects, floating numbers, combo counters, pickup messages and warning overlays, and runs
 * down display timers that update and dealAreaDamage start. save and load write and read the same
 * fields in the same order, and loadImages must run before render draws images.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one hero state is shared by every caller of this class.
 */
public final class GameLogic {

    /**
     * Indexed by titleRank; addTitlePoints raises titleRank no higher than 11.
     */
    public static final String[] titles = {"\u65e0", "\u5c11\u4fa0", "\u6e38\u4fa0", "\u4fa0\u58eb", "\u4fa0\u6770",
            "\u52c7\u4fa0", "\u667a\u4fa0", "\u4fe1\u4fa0", "\u4e49\u4fa0", "\u82f1\u4fa0", "\u4ec1\u4fa0",
            "\u8c6a\u4fa0", "\u4fa0\u5c0a"};
    public static final String[] perkNames = {"\u653b\u51fb\u529b\u63d0\u5347", "\u9632\u5fa1\u529b\u63d0\u5347",
            "HP\u4e0a\u9650\u63d0\u5347", "MP\u4e0a\u9650\u63d0\u5347", "\u8017\u8d39MP\u51cf\u5c11",
            "\u94f8\u9020\u6c34\u5e73\u63d0\u9ad8", "\u91d1\u94b1\u989d\u5916\u5956\u52b1",
            "\u7ecf\u9a8c\u989d\u5916\u5956\u52b1", "\u66b4\u51fb\u51e0\u7387\u63d0\u5347",
            "\u6389\u5b9d\u51e0\u7387\u63d0\u5347", "\u9053\u5177\u6548\u679c\u63d0\u5347",
            "\u88c5\u5907\u7b49\u7ea7\u89e3\u7981"};
    /**
     * Weapon type names, indexed by weaponType as the save-slot summary stores it.
     */
    public static final String[] weaponNames = {"\u5251", "\u5200", "\u67aa"};
    /**
     * Indexed [rank][type][entry]; each rank has four type rows, which matches skillLevels[3][4].
     * Entry 0 is the number of levels, and each level then takes a triple whose second and third
     * values are damage and cost. The first value of each triple is not read in this class.
     */
    public static final byte[][][] skillData = {{{2, 9, 28, 8, 12, 38, 9}, {3, 15, 36, 12, 18, 46, 13, 21, 56, 14},
            {4, 24, 54, 17, 27, 64, 18, 30, 74, 19, 33, 84, 20},
            {5, 36, 82, 23, 39, 92, 24, 42, 102, 25, 45, 112, 26, 0, 126, 28}},
            {{2, 9, 10, 8, 12, 12, 9}, {3, 15, 14, 17, 18, 16, 18, 21, 18, 19},
            {4, 24, 20, 25, 27, 22, 26, 30, 24, 27, 33, 26, 28},
            {5, 36, 28, 33, 39, 30, 34, 42, 32, 35, 45, 34, 36, 0, 36, 38}},
            {{2, 9, 54, 10, 12, 64, 12}, {3, 15, 60, 17, 18, 68, 18, 21, 76, 19},
            {4, 24, 72, 25, 27, 80, 26, 30, 88, 27, 33, 96, 28},
            {5, 36, 92, 36, 39, 100, 38, 42, 108, 40, 45, 116, 43, 0, 126, 46}}};
    /**
     * Only the first eight entries are copied into stats by reset; entry 10 seeds critThreshold.
     * stats[0] caps hp, stats[3] caps mp, stats[1] is the hero's attack value and half of stats[2]
     * is taken off incoming damage.
     */
    public static final short[] baseStats = {580, 8, 4, 80, 11, 12, 10, 0, 0, 6, 10};
    /**
     * Added once per level to the matching stat. Entries 0..6 are folded in by applyGrowth, and
     * entry 7 is added separately on each level-up and in setHeroLevel.
     */
    private static short[] growthStats = {36, 1, 1, 8, 0, 0, 0, 10, 0, 0, 0};
    /**
     * Cumulative experience needed to leave each heroLevel, indexed by level 0..98; expForLevel
     * extends it past the end.
     */
    private static final int[] expTable = {0, 22, 86, 202, 370, 590, 862, 1186, 1562, 1990, 2470, 3002, 3586, 4222, 4910, 5650, 6442, 7286, 8182, 9130, 10130, 11182, 12286, 13442, 14650, 15910, 17222, 18586, 20002, 21470, 22990, 24562, 26186, 27862, 29590, 31370, 33202, 35086, 37022, 39010, 41050, 43142, 45286, 47482, 49730, 52030, 54382, 56786, 59242, 61750, 64310, 66922, 69586, 72302, 75070, 77890, 80762, 83686, 86662, 89690, 92770, 95902, 99086, 102322, 105610, 108950, 112342, 115786, 119282, 122830, 126430, 130082, 133786, 137542, 141350, 145210, 149122, 153086, 157102, 161170, 165290, 169462, 173686, 177962, 182290, 186670, 191102, 195586, 200122, 204710, 209350, 214042, 218786, 223582, 228430, 233330, 238282, 243286, 248342};
    /**
     * Indexed by the combo stage (animState - 24) % 7. When animFrameIndex reaches the entry,
     * update counts the stage as landed and sets attackReady again; stage 2 lands at frame 4.
     */
    private static final byte[] stageFrames = {4, 4, 4, 2, 3, 4, 9};
    // per attack set: {count, animState, frame, then count x {image, dx, dy, transform}}
    private static final byte[][][] effectFrames = {{{1, 24, 1, 0, -5, -60, 4}, {2, 24, 2, 2, -28, -102, 4, 1, -23, -97, 4},
            {1, 24, 3, 2, -28, -102, 4}, {1, 25, 2, 4, -40, -92, 0}, {1, 25, 3, 5, -25, -92, 0},
            {4, 26, 2, 2, -64, -50, 6, 2, -40, -47, 8, 1, -61, -54, 8, 1, -64, -44, 6},
            {2, 26, 3, 2, -34, -44, 8, 2, -66, -51, 6}, {1, 27, 0, 0, 8, -89, 1},
            {2, 27, 1, 2, -18, -54, 1, 1, -10, -79, 1}, {1, 28, 0, 4, -55, -96, 1}, {1, 28, 1, 5, -44, -94, 1},
            {4, 30, 3, 2, -72, -38, 8, 1, -62, -50, 6, 1, -62, -61, 8, 4, -44, -103, 0},
            {4, 30, 4, 2, -35, -51, 8, 2, -66, -58, 6, 3, -7, -81, 4, 5, -28, -97, 0},
            {3, 30, 5, 2, -34, -57, 3, 3, -38, -33, 3, 4, -61, -65, 4},
            {4, 30, 6, 1, -55, -51, 3, 0, -31, -56, 2, 5, -52, -56, 4, 4, -69, -83, 3},
            {6, 30, 7, 2, -31, -58, 3, 2, -24, -98, 2, 1, -32, -99, 2, 1, -62, -42, 6, 2, -63, -49, 6, 5, -44, -96, 1},
            {2, 30, 8, 2, -24, -103, 2, 2, -64, -49, 6}},
            {{1, 31, 1, 0, -27, -70, 0}, {2, 31, 2, 2, -22, -44, 0, 1, -29, -68, 0}, {1, 31, 3, 2, -22, -44, 0},
            {1, 32, 2, 4, -61, -63, 4}, {1, 32, 3, 5, -49, -50, 4},
            {4, 33, 2, 2, -35, -38, 3, 2, -61, -32, 5, 1, -58, -43, 5, 1, -58, -36, 3},
            {2, 33, 3, 2, -65, -34, 5, 2, -30, -43, 3}, {1, 34, 0, 0, -1, -48, 4},
            {2, 34, 1, 2, -27, -93, 4, 1, -18, -85, 4}, {1, 35, 0, 4, -42, -63, 7}, {1, 35, 1, 5, -28, -52, 7},
            {4, 37, 3, 2, -72, -38, 5, 1, -71, -48, 5, 1, -69, -37, 3, 4, -45, -58, 6},
            {4, 37, 4, 2, -81, -35, 5, 3, -42, -31, 3, 3, -53, -9, 6, 5, -33, -52, 6},
            {4, 37, 5, 2, -68, -16, 5, 2, -32, -55, 3, 3, -1, -64, 1, 4, -73, -80, 3},
            {4, 37, 6, 1, -59, -48, 3, 0, -1, -49, 4, 4, -51, -96, 1, 5, -70, -73, 3},
            {6, 37, 7, 2, -24, -86, 4, 2, -78, -36, 6, 1, -18, -86, 4, 1, -83, -37, 6, 2, -31, -56, 3, 5, -44, -96, 1},
            {2, 37, 8, 2, -23, -90, 4, 2, -78, -39, 6}},
            {{1, 38, 1, 0, -47, -84, 0}, {2, 38, 2, 2, -40, -55, 0, 1, -48, -76, 0}, {1, 38, 3, 2, -40, -55, 0},
            {1, 39, 2, 4, -74, -75, 3}, {1, 39, 3, 5, -70, -67, 3},
            {4, 40, 2, 2, -58, -35, 6, 2, -34, -31, 8, 1, -56, -29, 6, 1, -56, -38, 8},
            {2, 40, 3, 2, -28, -29, 8, 2, -62, -36, 6}, {1, 41, 0, 0, -43, -60, 7},
            {2, 41, 1, 2, -37, -98, 7, 1, -45, -98, 7}, {1, 42, 0, 4, -74, -62, 8}, {1, 42, 1, 5, -70, -47, 8},
            {5, 44, 3, 2, -64, -42, 5, 2, -39, -49, 3, 1, -62, -51, 5, 1, -63, -41, 3, 4, -71, -79, 3},
            {5, 44, 4, 2, -69, -42, 5, 2, -35, -49, 3, 3, -43, -62, 0, 3, -40, -30, 3, 5, -69, -71, 3},
            {5, 44, 5, 2, -66, -50, 6, 2, -36, -14, 8, 3, -35, -31, 3, 5, -21, -92, 0, 4, -38, -93, 0},
            {4, 44, 6, 0, -34, -60, 7, 1, -66, -44, 6, 4, -65, -82, 3, 5, -20, -98, 0},
            {6, 44, 7, 2, -19, -48, 3, 2, -28, -98, 2, 1, -36, -98, 2, 1, -42, -42, 3, 5, -9, -68, 6, 5, -70, -76, 3},
            {2, 44, 8, 2, -17, -49, 3, 2, -18, -101, 7}}};
    // per attack set: {animState, frame, left, top, right, bottom, step}
    private static final byte[][][] triggerZones = {{{24, 1, 0, 0, 0, 0, 5}, {24, 2, -40, -66, 40, 66, 10},
            {24, 3, 0, 0, 0, 0, 5}, {25, 2, -48, -90, 48, 26, 15}, {25, 3, 0, 0, 0, 0, 5}, {26, 2, -56, -64, 56, 6, 5},
            {26, 3, 0, 0, 0, 0, 5}, {27, 1, -25, -92, 28, 32, 15}, {27, 2, 0, 0, 0, 0, 5},
            {28, 1, -48, -90, 48, 26, 15}, {28, 2, 0, 0, 0, 0, 5}, {29, 1, -32, -92, 32, -8, 15},
            {29, 2, 0, 0, 0, 0, 14}, {29, 3, -32, -92, 32, -8, 13}, {30, 3, -90, -120, 90, 60, 0},
            {30, 5, -90, -120, 90, 60, 0}, {30, 7, -90, -120, 90, 60, 0}},
            {{31, 1, 0, 0, 0, 0, 5}, {31, 2, -40, -66, 40, 66, 10}, {31, 3, 0, 0, 0, 0, 5},
            {32, 2, -48, -50, 48, 66, 15}, {32, 3, 0, 0, 0, 0, 5}, {33, 2, -56, -38, 56, 32, 5}, {33, 3, 0, 0, 0, 0, 5},
            {34, 1, -25, -76, 28, 48, 15}, {34, 2, 0, 0, 0, 0, 5}, {35, 1, -48, -50, 48, 66, 15},
            {35, 2, 0, 0, 0, 0, 5}, {36, 1, -32, -22, 32, 68, 15}, {36, 2, 0, 0, 0, 0, 14},
            {36, 3, -32, -22, 32, 68, 13}, {37, 3, -90, -90, 90, 90, 0}, {37, 5, -90, -90, 90, 90, 0},
            {37, 7, -90, -90, 90, 90, 0}},
            {{38, 1, 0, 0, 0, 0, 5}, {38, 2, -60, -78, 8, 36, 10}, {38, 3, 0, 0, 0, 0, 5},
            {39, 2, -76, -66, 16, 26, 15}, {39, 3, 0, 0, 0, 0, 5}, {40, 2, -90, -38, 90, 22, 5}, {40, 3, 0, 0, 0, 0, 5},
            {41, 1, -66, -102, 6, 42, 15}, {41, 2, 0, 0, 0, 0, 5}, {42, 1, -76, -66, 16, 26, 15},
            {42, 2, 0, 0, 0, 0, 5}, {43, 1, -92, -42, 6, 8, 15}, {43, 2, 0, 0, 0, 0, 14}, {43, 3, -92, -42, 6, 8, 13},
            {44, 3, -100, -80, 100, 80, 0}, {44, 5, -100, -80, 100, 80, 0}, {44, 7, -100, -80, 100, 80, 0}}};
    /**
     * Filled from Game.images by loadImages and cleared by releaseImages; render and the draw
     * helpers dereference them without null checks.
     */
    public static Image playerImage = null;
    private static Image markerImage = null;
    private static Image comboImage = null;
    private static Image comboBar = null;
    private static Image overlayImage = null;
    private static Image[] effectImages = null;

    /**
     * Entries 0..6 are derived and rebuilt by applyGrowth. Entry 7 accumulates across level-ups
     * and is saved, so it is never recomputed.
     */
    public static int[] stats = new int[8];
    public static int hp = 0;
    public static int mp = 0;
    /**
     * dealAreaDamage crits when a 0..99 roll minus critBonus is at or below this. With the
     * starting value 10 and critBonus 0, rolls 0..10 crit, which is 11 of 100.
     */
    public static int critThreshold = 0;
    /**
     * Index into titles and titleThresholds, kept within 0..11 by addTitlePoints.
     */
    public static int titleRank = 0;
    public static int titlePoints = 0;
    public static int titlePointsToNext = 0;

    /**
     * Bonuses set to fixed values by applyGrowth as titleRank passes their case; applyGrowth only
     * sets them and never clears them.
     */
    public static int forgeBonus = 0;
    public static int coinBonus = 0;
    private static int expBonus = 0;
    private static int critBonus = 0;
    public static int dropBonus = 0;
    public static int potionBonus = 0;
    public static int equipUnlock = 0;

    /**
     * Flat additions applied after the title bonuses, so the rank-3 HP bonus is computed without
     * them.
     */
    public static int hpBonus = 0;
    public static int mpBonus = 0;

    /**
     * Head of the comboSlots ring; render advances it past expired slots.
     */
    private static byte  comboIndex = 0;
    /**
     * Hits in the current streak; update zeroes it once comboTimer, reset to 20 on each hit, runs
     * out.
     */
    private static short    comboCount = 0;
    private static short    comboTimer = 0;
    public  static short    maxCombo   = 0;
    /**
     * Ring of {combo count, life}. dealAreaDamage writes a life of 5 into the first free slot, and
     * render counts it down while drawing.
     */
    private static short[][] comboSlots = new short[10][2];

    /**
     * Set to (comboCount / 10) * 2, so 25 hits give 4. addExperience adds 10 hundredths of
     * experience per point, and render clears it when its display timer ends.
     */
    private static int comboDamage = 0;
    private static int  comboDisplayTimer = 0;

    private static byte  messageIndex = 0;
    /**
     * Ring of {name id, amount, life} filled by addMessage with a life of 20 and drawn by render.
     */
    private static short[][] messageSlots = new short[5][3];

    /**
     * While above 0, update ignores movement and action keys, and render draws the dizzy effect.
     */
    private static int stunTimer = 0;
    /**
     * Damage over time: timedAmount is taken from hp whenever timedRemaining is a multiple of 60,
     * until timedRemaining runs out.
     */
    private static boolean timedActive = false;
    private static int timedRemaining = 0;
    private static int timedAmount = 0;

    private static Actor timedEffect = null;
    /**
     * Added to the next walking speed and then cleared, so triggerRecoil's -4 makes one step 4
     * instead of 8.
     */
    private static int attackDelay = 0;

    public static String titleName = null;
    public static int heroLevel = 0;
    public static int animFrame = 0;
    public static int coins = 0;
    public static int experience = 0;
    /**
     * Carried hundredths of bonus experience between addExperience calls.
     */
    static int bonusRemainder = 0;

    /**
     * 0 moves toward negative Y, 1 toward positive Y, 2 toward negative X and 3 toward positive X;
     * attack animations sit at 24 + 7 * facing.
     */
    public static int facing = 2;
    private static int lastFacing = 0;
    /**
     * 16.16 fixed-point copies of Actor.player's position, refreshed at the start of each update.
     */
    public static int posX = 0;
    public static int posY = 0;
    public static int posZ = 0;
    public static int viewRange = 0;
    /**
     * Set to 8 after damage or respawn and counted down in update.
     */
    public static int hitCooldown = 0;
    private static int  lastDamage = 0;

    private static int warnFlashCount = 0;

    /**
     * Ten slots of {life, value, color}. A life of 7 marks damage taken, 5 marks a gain, and
     * render draws a slot while its life is positive.
     */
    private static int[][] floatTexts = new int[10][3];

    /**
     * Number of frames left for render's four-quadrant overlay; render decrements it.
     */
    public static int flashCounter = 0;

    private static boolean playerEnabled = true;
    private static boolean invulnerable = false;
    public static boolean titlePending = false;
    /**
     * playAction does nothing while this is false; die clears it and respawn sets it.
     */
    public static boolean controlEnabled = true;
    /**
     * True from an attack press until the attack animation ends; applyPathTrigger and
     * applyStageTrigger act only while it is set.
     */
    private static boolean attackPending = false;
    /**
     * False while an attack stage is still playing; a new attack press needs it true.
     */
    public  static boolean attackReady = true;
    private static boolean hitThisFrame = false;

    public static boolean showPrompt = false;

    private static boolean playLevelUpFx = false;
    public  static boolean playSkillUpFx = false;

    /**
     * While above 0, the hero's velocities are zeroed after movement and lunges.
     */
    private static int flashTimer = 0;
    /**
     * Counts down after death. While it runs, update skips all other play logic, and at 0 the game
     * moves to state 2.
     */
    public static int deathTimer = 0;
    /**
     * Current stage in the attack chain; it also picks the attack animation and the combo effects.
     */
    public static int comboHits = 0;
    /**
     * Set to 8 after a full chain. While it runs, movement and actions are locked, and at 0 the
     * idle animation is played.
     */
    public static int chainTimer = 0;
    private static byte  chainLimit = 7;
    public static byte   weaponType = 0;
    private static int  shakeTimer = 0;
    /**
     * While above 0, TileMap.panCamera leaves the camera where it is; 0 lets the shakes through.
     */
    public static int cameraLock = 0;
    /**
     * Random 0..2 picked on a critical hit; mode 1 passes a 0 offset to panCamera.
     */
    private static int      shakeMode = 0;
    /**
     * Hitboxes {x, y, w, h, atk, targetGroup} applied once on the next update and then cleared.
     */
    private static Vector pendingEffects = new Vector();
    /**
     * Hitboxes with a seventh entry counting frames down to 0 before processDelayed applies them.
     */
    private static Vector delayedEffects = new Vector();

    /**
     * [rank][type] levels, with -1 meaning not learned.
     */
    public static int[][] skillLevels = new int[3][4];
    public static int[] skillCooldowns = new int[3];
    /**
     * Shared by potions and layer switching; each sets it to cooldownMax, and while it is above 0
     * both are refused with a message.
     */
    public static int cooldown = 0;
    public static int cooldownMax = 10;
    public static int[] skillBuffer = new int[3];
    public static int[][] skillTable = {{15, 40, 30}, {20, 50, 30}, {25, 50, 60}, {30, 50, 60}};
    /**
     * Indexed by titleRank; the last entry is the pinned titlePoints at the top titleRank.
     */
    private static final int[] titleThresholds = {100, 300, 600, 1000, 1400, 1800, 2200, 2600, 3000, 3400, 3800, 1000};

    /**
     * Must run after Actor.player is placed, because it reads the player's position and hit box.
     */
    public static void reset() {
        chainTimer = 0;
        comboHits = 0;
        controlEnabled = true;
        attackPending = false;
        attackReady = true;

        // Shifting left by 16 converts world pixels to the 16.16 fixed point used by posX, posY
        // and posZ.
        posX = Actor.player.posX << 16;
        posY = Actor.player.posY << 16;
        posZ = Actor.player.posZ << 16;
        viewRange = Actor.player.boxBottom - Actor.player.boxTop;

        if (Game.startNew) {
            heroLevel = 1;
            coins = 1000;
            experience = 0;
            weaponType = 0;
            hpBonus = 0;
            mpBonus = 0;
            // stats has 8 entries, so this copies baseStats[0..7]; critThreshold takes
            // baseStats[10] separately.
            for (int i = 0; i < stats.length; i++) stats[i] = baseStats[i];
            hp = stats[0]; mp = stats[3];
            critThreshold = baseStats[10];
            titleRank = 0;
            titlePoints = 0;
            for (int r = 0; r < skillLevels.length; r++)
                for (int c = 0; c < skillLevels[r].length; c++) skillLevels[r][c] = -1;
            for (int c = 0; c < skillCooldowns.length; c++)  skillCooldowns[c] = 0;
        }
        // Runs for loaded games too, so titleRank must be within 0..11 to index titleThresholds.
        titlePointsToNext = titleThresholds[titleRank];
        titleName = titles[titleRank];
        // Rebuilds stats 0..6 and the title bonuses for the current or loaded heroLevel and
        // titleRank.
        applyGrowth(heroLevel);
    }

    /**
     * Runs once per frame. The order is: timers, attack-stage bookkeeping, input, skills,
     * level-up, damage over time, attack hitboxes, queued effects, lunges.
     */
    public static void update() {
        // Velocities are zeroed each frame, so movement lasts only while a direction key stays
        // down.
        Actor.player.velX = 0;
        Actor.player.velY = 0;
        GameLogic.posX = Actor.player.posX << 16;
        posY = Actor.player.posY << 16;
        posZ = Actor.player.posZ << 16;

        // Everything below runs only while Game.state is 1.
        if (Game.state == 1) {
            for (int i = 0; i < floatTexts.length; i++)
                if (floatTexts[i][0] > 0) floatTexts[i][0]--;
            // While dying, the floating texts still fade, but the rest of the frame is skipped.
            if (deathTimer > 0) {
                if (--deathTimer <= 0) Game.instance.setState((byte) 2);
                return;
            }
            if (flashTimer > 0) flashTimer--;
            if (timedRemaining > 0) timedRemaining--;
            if (stunTimer > 0) stunTimer--;
            if (comboTimer > 0) { if (--comboTimer <= 0) comboCount = 0; }
            if (hitCooldown > 0) hitCooldown--;
            // When the post-chain lock ends, the hero returns to the idle animation 8 + facing %
            // 4.
            if (chainTimer > 0) { if (--chainTimer <= 0) playAction(8 + facing % 4, false); }

            if (shakeTimer > 0) {
                shakeTimer--;
                // frameCounter % 2 alternates 0 and 1, which gives offsets -6 and 0, so the camera
                // jitters every other frame.
                int offset = (Game.frameCounter % 2 - 1) * 6;
                TileMap.panCamera(shakeMode != 1 ? offset : 0);
            }
            // Animations 24..51 are four blocks of seven attack stages, one block per facing.
            if (Actor.player.animState >= 24 && Actor.player.animState <= 51) {
                // A stage lands once the frame index reaches its stageFrames entry. From the third
                // landed stage on, each stage fires Colors.comboEffect(comboHits - 3).
                if (!attackReady && Actor.player.animFrameIndex >= stageFrames[(Actor.player.animState - 24) % 7]) {
                    attackReady = true;
                    if (++GameLogic.comboHits >= 3) {
                        int effectId = Colors.comboEffect(GameLogic.comboHits - 3);
                        ActionDispatcher.instance.perform(effectId, null);
                    }
                    // A chain that reaches chainLimit stages restarts at 0 and plays animation 52
                    // + facing % 4, with chainTimer locking input for 8 frames.
                    if (GameLogic.comboHits >= chainLimit) {
                        GameLogic.comboHits = 0;
                        chainTimer = 8;
                        playAction(52 + facing % 4, false);
                    }
                } else if (Actor.player.animEnded && chainTimer <= 0) {
                    attackPending = false;
                    playAction(facing % 4, false);
                    if (attackReady) GameLogic.comboHits = 0;
                    attackReady = true;
                }
            }
            if (chainTimer <= 0) {
                // -1 means nothing is equipped for weaponType; attacks are then refused and
                // playAction folds movement animations down with % 8.
                int colorCount = Colors.getEquipped(weaponType);

                if (Actor.player.animState < 24) {
                    // The first held or pressed direction wins, tested in masks 1, 2, 4, 8. Each
                    // sets facing and a speed of 8 plus attackDelay; in layer 8 the speed is 16
                    // and the facing animation is used, otherwise walking animations 12..15 are
                    // used. A change of facing resets comboHits.
                    if (((MainCanvas.isPressed(1) || MainCanvas.isHeld(1)) && stunTimer <= 0)) {
                        facing = 0;
                        Actor.player.velY = -8 - attackDelay;
                        Actor.player.looping = true;
                        if (lastFacing != facing) { GameLogic.comboHits = 0; lastFacing = facing; }
                        if (Actor.player.layer == 8) {
                            playAction(facing, false);
                            Actor.player.velY = -16;
                        } else playAction(12, false);
                    } else if (((MainCanvas.isPressed(2) || MainCanvas.isHeld(2)) && stunTimer <= 0)) {
                        facing = 1;
                        Actor.player.velY = (8 + attackDelay);
                        Actor.player.looping = true;
                        if (lastFacing != facing) { GameLogic.comboHits = 0; lastFacing = facing; }
                        if (Actor.player.layer == 8) {
                            playAction(facing, false);
                            Actor.player.velY = 16;
                        } else playAction(13, false);
                    } else if (((MainCanvas.isPressed(4) || MainCanvas.isHeld(4)) && stunTimer <= 0)) {
                        facing = 2;
                        Actor.player.velX = -8 - attackDelay;
                        Actor.player.looping = true;
                        if (lastFacing != facing) { GameLogic.comboHits = 0; lastFacing = facing; }
                        if (Actor.player.layer == 8) {
                            playAction(facing, false);
                            Actor.player.velX = -16;
                        } else playAction(14, false);
                    } else if (((MainCanvas.isPressed(8) || MainCanvas.isHeld(8)) && stunTimer <= 0)) {
                        facing = 3;
                        Actor.player.velX = (8 + attackDelay);
                        Actor.player.looping = true;
                        if (lastFacing != facing) { GameLogic.comboHits = 0; lastFacing = facing; }
                        if (Actor.player.layer == 8) {
                            playAction(facing, false);
                            Actor.player.velX = 16;
                        } else playAction(15, false);
                    } else if (Actor.player.animState < 16) {
                        Actor.player.looping = true;
                        if (Actor.player.layer == 8) playAction(facing, false);
                        else playAction(8 + facing % 4, false);
                    }

                    // Runs after the speeds are set, so a flash freezes the hero even while a key
                    // is held.
                    if (flashTimer > 0) Actor.player.velZ = Actor.player.velY = Actor.player.velX = 0;
                    attackDelay = 0;
                }
                // Attacks, skills, potions and layer switching are blocked while stunned or while
                // the screen shakes.
                if (stunTimer <= 0 && shakeTimer <= 0) {
                    // In layer 8 attacks are refused with a message. Otherwise the animation is 7
                    // * facing + 24 + comboHits, so facing 2 at stage 1 plays 39.
                    if (MainCanvas.isPressed(16) && attackReady) {
                        if (Actor.player.layer == 8) {
                            Game.instance.showMessage(LocaleText.translate("STATUS_1144"));
                        } else if (colorCount != -1) {
                            attackPending = true;
                            attackReady = false;
                            Actor.player.looping = true;
                            playAction(7 * facing + 24 + GameLogic.comboHits, false);
                        }
                    } else if (MainCanvas.isPressed(256)) {
                        Skill.cast(0, facing);
                    } else if (MainCanvas.isPressed(512)) {
                        Skill.cast(1, facing);
                    } else if (MainCanvas.isPressed(1024)) {
                        Skill.cast(2, facing);
                    } else if (MainCanvas.isPressed(8192)) {
                        // hp is captured first, so the floating number shows whatever change
                        // Colors.consume made; spawnFloatText ignores a change of 0.
                        int oldHp = GameLogic.hp;
                        if (cooldown > 0) {
                            Game.instance.showMessage(LocaleText.translate("STATUS_1140"));
                        } else {
                            // Takes the first entry in Colors.hpPotions order that has a positive
                            // count.
                            short bestHpPotion = -1;
                            for (int k = 0; k < Colors.hpPotions.length; k++)
                                if (Colors.itemCount(Colors.hpPotions[k]) > 0) {
                                    bestHpPotion = Colors.hpPotions[k];
                                    break;
                                }
                            // Colors.check deciding against the potion shows STATUS_1135 and
                            // leaves the cooldown untouched; having no potion at all shows
                            // STATUS_1134.
                            if (bestHpPotion != -1) {
                                if (Colors.check(bestHpPotion)) {
                                    Colors.consume(bestHpPotion, -1);
                                    cooldown = cooldownMax;
                                } else {
                                    Game.instance.showMessage(LocaleText.translate("STATUS_1135"));
                                }
                            } else {
                                Game.instance.showMessage(LocaleText.translate("STATUS_1134"));
                            }
                        }
                        spawnFloatText(false, GameLogic.hp - oldHp, 1);
                    } else if (MainCanvas.isPressed(4096)) {
                        int oldMp = GameLogic.mp;
                        if (cooldown > 0) {
                            Game.instance.showMessage(LocaleText.translate("STATUS_1140"));
                        } else {
                            // Same order rule as the HP potion: the first entry in
                            // Colors.mpPotions with a positive count.
                            short bestMpPotion = -1;
                            for (int k = 0; k < Colors.mpPotions.length; k++)
                                if (Colors.itemCount(Colors.mpPotions[k]) > 0) {
                                    bestMpPotion = Colors.mpPotions[k];
                                    break;
                                }
                            if (bestMpPotion != -1) {
                                if (Colors.check(bestMpPotion)) {
                                    Colors.consume(bestMpPotion, -1);
                                    cooldown = cooldownMax;
                                } else {
                                    Game.instance.showMessage(LocaleText.translate("STATUS_1136"));
                                }
                            } else {
                                Game.instance.showMessage(LocaleText.translate("STATUS_1134"));
                            }
                        }
                        spawnFloatText(false, GameLogic.mp - oldMp, 2);
                    } else if (MainCanvas.isPressed(128)) {
                        boolean changed;
                        if (cooldown > 0) {
                            Game.instance.showMessage(LocaleText.translate("STATUS_1137"));
                            changed = false;
                        } else if (Actor.player.layer == 8) {
                            int tileLayer;
                            if ((tileLayer = Actor.player.probeTileLayer()) >= 8) {
                                Actor.player.layer = (tileLayer - 8) << 1;
                                Actor.player.resolveTerrain();
                                Actor.player.sprite = Actor.world.animations[Actor.player.animId];
                                playAction(8 + facing % 4, false);
                                cooldown = cooldownMax;
                                changed = true;
                            } else if (tileLayer < 4) {
                                changed = false;
                            } else {
                                Actor.player.layer = (tileLayer - 4) << 1;
                                Actor.player.resolveTerrain();
                                Actor.player.sprite = Actor.world.animations[Actor.player.animId];
                                playAction(8 + facing % 4, false);
                                cooldown = cooldownMax;
                                changed = true;
                            }
                        } else if (!attackReady) {
                            changed = false;
                        } else {
                            // Entering layer 8 is allowed only between attack stages and swaps the
                            // sprite for the "hero3" animation.
                            Actor.player.layer = 8;
                            Actor.player.sprite = new Animation("hero3");
                            playAction(facing, false);
                            cooldown = cooldownMax;
                            changed = true;
                        }
                        // layerChanged stays true once set; a failed attempt never clears it.
                        Game.layerChanged = Game.layerChanged | changed;
                    }
                }
            }

            // Skills run after input, so a skill cast this frame is processed in the same update.
            Skill.runSkills();
            boolean levelUpRequested = false;
            // The hero levels up when experience reaches expForLevel(heroLevel), at most once per frame.
            // Experience is not deducted.
            if (experience >= expForLevel(heroLevel)) levelUpRequested = true;
            if (levelUpRequested) {
                // The pre-increment makes applyGrowth use the new level. stats[7] gains its growth
                // of 10, and hp and mp refill to the new caps.
                applyGrowth(++heroLevel);
                GameLogic.stats[7] += growthStats[7];
                GameLogic.hp = GameLogic.stats[0];
                GameLogic.mp = GameLogic.stats[3];
                playLevelUpFx = true;
                if (Actor.world.effect != null) Actor.world.effect.setAnim(0, true);
                MainCanvas.playBgm(14, 1);
            }
            if (timedActive) {
                // lastDamage here is positive and is subtracted from hp. The float text is spawned
                // as a non-hit slot with a life of 5.
                if (timedRemaining % 60 == 0) {
                    lastDamage = timedAmount;
                    GameLogic.hp -= lastDamage;
                    spawnFloatText(false, lastDamage, 0);
                }
                if (GameLogic.hp <= 0) die();
                if (--timedRemaining <= 0) timedActive = false;
            }
            applyPathTrigger();

            // Queued hitboxes use a range of 8 << 16 and useGroup false, so targets on every layer
            // can be hit; each is applied once.
            if (pendingEffects != null && pendingEffects.size() > 0) {
                for (int i = 0; i < pendingEffects.size(); i++) {
                    short[] f = (short[]) pendingEffects.elementAt(i);
                    dealAreaDamage(f[0] << 16, f[1] << 16, f[2] << 16, f[3] << 16, f[4], 8 << 16, f[5], false);
                }
                pendingEffects.removeAllElements();
            }
            processDelayed();
            // Runs last, so the lunge velocity it sets is not wiped by the zeroing at the top of
            // this method in the same frame.
            applyStageTrigger();
        }
    }

    /**
     * Stats 0..6 are recomputed from scratch as base + growth * level, so repeated calls never stack.
     * At level 3, stats[0] is 580 + 36 * 3 = 688.
     */
    public static void applyGrowth(int level) {
        for (int i = 0; i <= 6; i++) {
            GameLogic.stats[i] = baseStats[i];
            GameLogic.stats[i] += growthStats[i] * level;
        }

        // each title rank unlocks the bonus of the same index
        for (int rank = 0; rank <= titleRank; rank++) {
            int bonus;
            switch (rank) {
                case 1:
                    bonus = GameLogic.stats[1] / 100;
                    bonus = GraphicsUtils.clamp(bonus, 1, 10);
                    GameLogic.stats[1] += bonus;
                    break;
                case 2:
                    bonus = GameLogic.stats[2] / 100;
                    bonus = GraphicsUtils.clamp(bonus, 1, 10);
                    GameLogic.stats[2] += bonus;
                    break;
                case 3:
                    bonus = GameLogic.stats[0] * 5 / 100;
                    bonus = GraphicsUtils.clamp(bonus, 10, 100);
                    GameLogic.stats[0] += bonus;
                    break;
                case 4:
                    bonus = GameLogic.stats[3] * 3 / 100;
                    bonus = GraphicsUtils.clamp(bonus, 5, 50);
                    GameLogic.stats[3] += bonus;
                    break;
                case 6:
                    forgeBonus = 5;
                    break;
                case 7:
                    coinBonus = 5;
                    break;
                case 8:
                    expBonus = 5;
                    break;
                case 9:
                    critBonus = 1;
                    break;
                case 10:
                    dropBonus = 5;
                    break;
                case 11:
                    potionBonus = 10;
                    break;
                case 12:
                    equipUnlock = 1;
                    break;
                default:
                    break;
            }
        }
        GameLogic.stats[0] += hpBonus;
        GameLogic.stats[3] += mpBonus;

        // Runs after all stats settle, so equipment bonuses are computed from the final values.
        Colors.refreshBonuses();
    }

    /**
     * Applied once at the next update with a range of 8 << 16 and then dropped.
     */
    public static void queueEffect(short[] hitbox) {
        if (pendingEffects == null) pendingEffects = new Vector();
        pendingEffects.addElement(hitbox);
    }

    /**
     * The hitbox array needs a seventh entry holding the frame delay; processDelayed counts that
     * entry down in place.
     */
    public static void queueDelayedEffect(short[] hitbox) {
        if (delayedEffects == null) delayedEffects = new Vector();
        delayedEffects.addElement(hitbox);
    }

    /**
     * Does nothing while playerEnabled is false or for 0. The pickup message shows the total gain,
     * bonus included, under id 9002.
     */
    public static void addExperience(int v) {
        if (!playerEnabled) return;
        if (v == 0) return;
        int old = GameLogic.experience;
        GameLogic.experience += v;

        // Extra experience accrues in hundredths, from expBonus (1 per point) and comboDamage (10 per
        // point), with the fraction carried in bonusRemainder. v = 20 with expBonus 5 and
        // comboDamage 2 gives 100 + 400 = 500, or 5 extra experience. v = 3 with expBonus 5 leaves 15
        // carried. A negative sum is carried as is and never converted.
        int hundredths = bonusRemainder + v * expBonus * 1;
        hundredths += v * comboDamage * 10;

        if (hundredths > 0) {
            int g = hundredths / 100;
            hundredths -= g * 100;
            GameLogic.experience += g;
        }
        bonusRemainder = hundredths;
        // Ids above 1000 are drawn by render in color 65280 using NAME_ plus the id as given.
        addMessage(9000 + 2, GameLogic.experience - old);
    }

    /**
     * From rank 0 with 90 points, adding 30 reaches 120, which is at least 100, so 20 carries over
     * to rank 1 and the next threshold is 300.
     */
    public static void addTitlePoints(int v) {
        // Only one titleRank is gained per call; titlePoints beyond the next threshold waits for the next
        // call. Ranks stop at 11 (titleThresholds.length - 1), where titlePoints is pinned to the last
        // threshold.
        if (titleRank < titleThresholds.length - 1 && (titlePoints += v) >= titleThresholds[titleRank]) {
            titlePoints -= titleThresholds[titleRank];
            titleRank++;
            applyGrowth(heroLevel);
            if (titleRank >= titleThresholds.length - 1) titlePoints = titleThresholds[titleRank];
            titlePointsToNext = titleThresholds[titleRank];
            titleName = titles[titleRank];
            // In state 4 the title is not announced. titlePending marks it as still owed, and
            // triggerTitle clears it.
            if (Game.state != 4) {
                triggerTitle();
                return;
            }
            titlePending = true;
        }
    }

    /**
     * Saves the current state into Game.previousState before switching to state 3, and starts the
     * skill-up effect and sound.
     */
    public static void triggerTitle() {
        titlePending = false;
        Game.instance.showMessage("\u83b7\u5f97\u79f0\u53f7\uff1a#c0b" + titleName + "#c0e");
        Game.instance.showBanner(5, 20, true);
        Game.previousState = Game.state;
        Game.state = 3;
        playSkillUpFx = true;
        if (Actor.world.skillUpEffect != null) Actor.world.skillUpEffect.setAnim(0, true);
        MainCanvas.playBgm(14, 1);
    }

    /**
     * Past the last table index (98), each level costs 6000 more: level 100 needs 248342 + 2 *
     * 6000 = 260342.
     */
    public static int expForLevel(int heroLevel) {
        int maxIdx = expTable.length - 1;
        if (heroLevel <= maxIdx) return expTable[heroLevel];
        int s = heroLevel;
        int v = expTable[maxIdx];
        while (s-- > maxIdx) v += 6000;
        return v;
    }

    /**
     * The mirror flag is not read. Animations below 16 are movement and idle, and without a weapon
     * 12 becomes 4. Attack animations are ignored in layer 8.
     */
    public static void playAction(int anim, boolean mirror) {
        if (!controlEnabled) return;
        if (anim < 16) {
            if (Colors.getEquipped(weaponType) == -1) anim %= 8;
            Actor.player.setAnim(anim, false);
            return;
        }
        if (Actor.player.layer == 8) return;
        Actor.player.setAnim(anim, false);
    }

    /**
     * Makes the hero lunge one frame before applyPathTrigger hits, because it fires when
     * animFrameIndex + 1 equals the zone's frame. Facing 3 reuses the facing 2 table, mirrored,
     * with its animStates shifted by 7. Zones whose left edge is 0 are skipped. On animState 25 at
     * frame index 1, zone {25, 2, ..., 15} sets velY to -15.
     */
    private static void applyStageTrigger() {
        if (!attackPending) return;
        if (Actor.player.animState < 24 || Actor.player.animState > 51) return;
        int action = (Actor.player.animState - 24) / 7;
        int mirror = 0;
        if (action == 3) {
            action = 2;
            mirror = 1;
        }
        for (int i = 0; i < triggerZones[action].length; i++) {
            if (triggerZones[action][i][2] == 0) continue;
            if (Actor.player.animState != triggerZones[action][i][0] + (mirror != 0 ? 7 : 0))
                continue;
            if (Actor.player.animFrameIndex + 1 == triggerZones[action][i][1]) {
                byte step = triggerZones[action][i][6];
                switch (action) {
                    case 0:
                        Actor.player.velY = -step;
                        break;
                    case 1:
                        Actor.player.velY = step;
                        break;
                    case 2:
                        Actor.player.velX = (mirror != 0 ? step : -step);
                        break;
                    default:
                        break;
                }
                if (flashTimer > 0) Actor.player.velZ = Actor.player.velY = Actor.player.velX = 0;
                return;
            }
        }
    }

    /**
     * Does nothing while invulnerable. Damage is atk * difficulty minus half of stats[2], with a
     * random floor from randomInt(1, 5). atk 20 at difficulty 1 against stats[2] 5 gives 20 - 2 =
     * 18.
     */
    public static void takeDamage(int atk) {
        if (invulnerable) return;
        atk *= Game.difficulty;
        int dmg = atk - GameLogic.stats[2] / 2;
        int minDamage = GraphicsUtils.randomInt(1, 5);
        dmg = Math.max(minDamage, dmg);
        lastDamage = -dmg;
        // lastDamage is negative here; the clamp keeps hp within 0..stats[0].
        GameLogic.hp = GraphicsUtils.clamp(GameLogic.hp + lastDamage, 0, GameLogic.stats[0]);
        hitCooldown = 8;
        warnFlashCount = 3;

        spawnFloatText(true, lastDamage, 0);
        if (GameLogic.hp <= 0) die();
    }

    /**
     * Heals stats[1] / 20 with a minimum of 1, so an attack of 9 heals 1; the float text shows
     * only what the clamp allowed.
     */
    public static void heal() {
        int x = GameLogic.stats[1] / 20;
        x = Math.max(1, x);
        int old = GameLogic.hp;
        GameLogic.hp = GraphicsUtils.clamp(GameLogic.hp + x, 0, GameLogic.stats[0]);
        lastDamage = GameLogic.hp - old;
        spawnFloatText(false, lastDamage, 1);
    }

    /**
     * Raises stunTimer to at least 30 frames and never shortens a longer stun; the flag is not
     * read.
     */
    public static void stun(boolean overwrite) {
        stunTimer = stunTimer < 30 ? 30 : stunTimer;
    }

    /**
     * -1 means endless. A duration of 0 or less leaves the effect inactive.
     */
    public static void setTimedBoost(int duration, int amount, boolean overwrite) {
        if (duration == -1) duration = Integer.MAX_VALUE;
        timedRemaining = duration;
        timedAmount = amount;
        timedActive = timedRemaining > 0;
    }

    /**
     * Clears combo, timer and skill state so nothing keeps acting during deathTimer.
     */
    private static void die() {
        deathTimer = 10;
        warnFlashCount = flashCounter = flashTimer = stunTimer = 0;
        comboCount = 0;
        comboDamage = comboDisplayTimer = 0;
        controlEnabled = timedActive = false;
        Skill.clearAll();
        ActionDispatcher.clearAll();
        if (Actor.world.animations[42] == null) Actor.player.sprite = Skill.getEffect(13);
        else Actor.player.sprite = Actor.world.animations[42];
        // Sets the animation on the actor directly, because controlEnabled was just cleared and
        // playAction would do nothing.
        Actor.player.setAnim(30, false);
    }

    /**
     * Refills hp and mp, grants an 8-frame hit cooldown, restores the layer sprite and clears all
     * floating numbers.
     */
    public static void respawn() {
        hp = stats[0];
        mp = stats[3];
        hitCooldown = 8;
        controlEnabled = true;
        attackReady = true;
        Actor.player.sprite = Actor.world.animations[Actor.player.animId];
        playAction(8 + facing % 4, false);
        for (int i = 0; i < floatTexts.length; i++) {
            floatTexts[i][2] = floatTexts[i][1] = floatTexts[i][0] = 0;
        }
    }

    /**
     * Hits on the zone's exact frame. The rectangle sits at the hero's position in 16.16; + binds
     * tighter than <<, so the pixel sum is shifted. Mirroring flips the left edge to -right. Zone
     * {38, 2, -60, -78, 8, 36} spans x - 60 to x + 8 unmirrored and x - 8 to x + 60 mirrored. The
     * hero's stats[1] is the attack, only same-layer targets count, and targetGroup 0 means a
     * rectangle test.
     */
    private static void applyPathTrigger() {
        if (!attackPending) return;
        if (Actor.player.animState < 24 || Actor.player.animState > 51) return;
        int action = (Actor.player.animState - 24) / 7;
        int mirror = 0;
        if (action == 3) {
            action = 2;
            mirror = 1;
        }
        for (int i = 0; i < triggerZones[action].length; i++) {
            if (triggerZones[action][i][2] == 0) continue;
            if (Actor.player.animState != triggerZones[action][i][0] + (mirror != 0 ? 7 : 0))
                continue;
            if (Actor.player.animFrameIndex == triggerZones[action][i][1]) {
                dealAreaDamage(
                        (posX >> 16) + (mirror != 0 ? -triggerZones[action][i][4] : triggerZones[action][i][2]) << 16,
                        (posY >> 16) + triggerZones[action][i][3] << 16,
                        (triggerZones[action][i][4] - triggerZones[action][i][2]) << 16,
                        (triggerZones[action][i][5] - triggerZones[action][i][3]) << 16,
                        GameLogic.stats[1], 10 << 16, 0, true);
                return;
            }
        }
    }

    /**
     * f[6] counts frames down in place. At 0 the hitbox is applied with range 2 << 16, and i--
     * keeps the next element from being skipped after removal.
     */
    private static void processDelayed() {
        if (delayedEffects == null || delayedEffects.size() <= 0) return;
        for (int i = 0; i < delayedEffects.size(); i++) {
            short[] f = (short[]) delayedEffects.elementAt(i);
            if (f[6] <= 0) {
                dealAreaDamage(f[0] << 16, f[1] << 16, f[2] << 16, f[3] << 16, f[4], 2 << 16, f[5], false);
                delayedEffects.removeElementAt(i--);
            } else f[6]--;
        }
    }

    /**
     * Only actors with animId 6..38 can be hit, and with useGroup they must share the hero's
     * layer. Damage is atk plus randomInt(-5, 5), at least 1, and doubled on a crit. targetGroup 0
     * tests the rectangle, 1 hits every eligible actor and any other value hits none.
     */
    private static void dealAreaDamage(int areaX, int areaY, int areaW, int areaH, int atk, int baseRange, int targetGroup, boolean useGroup) {
        for (int n = 0; n < Actor.world.actorCount; n++) {
            Actor target = Actor.world.actors[n];
            int dmgRange = baseRange;
            if (target.layer == Actor.player.layer || !useGroup) {
                if (target.animId >= 6 && target.animId < 39) {
                    boolean inRange = false;
                    target.behavior.criticalHit = false;
                    int dmg = atk + GraphicsUtils.randomInt(-5, 5);
                    dmg = Math.max(dmg, 1);
                    int roll = GraphicsUtils.randomInt(0, 99);
                    roll -= critBonus;
                    // critBonus lowers the roll, which widens the critical range. A critical hit
                    // doubles damage and starts a 2-frame shake unless one is already running.
                    if (roll <= critThreshold) {
                        dmg <<= 1;
                        target.behavior.criticalHit = true;
                    }
                    // Per-type gates: some types take half damage and half range at one relative
                    // facing, some can be hit only in one mode or subState and then take range 0,
                    // and types 36 and 37 are skipped during attackPhase 1..14.
                    switch (target.animId) {
                        case 7:
                        case 20:
                            if ((target.behavior.animFrame2 + facing) % 4 == 1) {
                                dmg >>= 1;
                                dmgRange >>= 1;
                            }
                            break;
                        case 15:
                        case 16:
                            if (target.behavior.mode == 3) dmgRange = 0;
                            else continue;
                            break;
                        case 29:
                        case 30:
                            if (target.behavior.subState == 2) dmgRange = 0;
                            else continue;
                            break;
                        case 35:
                            if (target.behavior.subState == 1 || target.behavior.subState == 4) {
                                if (target.behavior.subState == 4) dmgRange = 0;
                            } else continue;
                            break;
                        case 36:
                        case 37:
                            if (target.behavior.attackPhase > 0 && target.behavior.attackPhase <= 14)
                                continue;
                            break;
                        case 38:
                            if (target.behavior.subState == 1) dmgRange = 0;
                            else continue;
                            break;
                        default:
                            break;
                    }
                    switch (targetGroup) {
                        case 0:
                            if (target.behavior.overlapsRect(areaX, areaY, areaW, areaH))
                                inRange = true;
                            break;
                        case 1:
                            inRange = true;
                            break;
                        default:
                            break;
                    }
                    if (inRange) {
                        target.behavior.adjustHealth(dmg, dmgRange);
                        // Only the hero's own attacks (useGroup true) from stage 2 on can fire
                        // combo effect 76 on the target or raise showPrompt for effect 77.
                        if (GameLogic.comboHits >= 2 && useGroup) {
                            int effectId = Colors.comboEffect(GameLogic.comboHits - 2);
                            if (effectId == 76) ActionDispatcher.instance.perform(effectId, target.behavior);
                            else if (effectId == 77) showPrompt = true;
                        }
                        if (target.behavior.criticalHit && shakeTimer <= 0) {
                            shakeTimer = 2;
                            shakeMode = GraphicsUtils.randomInt(0, 2);
                        }
                        hitThisFrame = true;
                    }
                }
            }
        }
        // Runs once per call that hit anything. / binds before <<, so comboCount 25 gives
        // comboDamage 4. The new count is written into the first ring slot with no life left; if
        // all 10 are busy, it is not shown.
        if (hitThisFrame) {
            hitThisFrame = false;
            comboDamage = ++comboCount / 10 << 1;
            comboTimer = 20;
            comboDisplayTimer = comboDamage > 0 ? 20 : 0;
            if (maxCombo < comboCount) maxCombo = comboCount;
            int i = comboSlots.length;
            int slot = GameLogic.comboIndex;
            while (i-- > 0) {
                if (comboSlots[slot][1] <= 0) {
                    comboSlots[slot][0] = comboCount;
                    comboSlots[slot][1] = 5;
                    return;
                }
                slot++;
                slot %= comboSlots.length;
            }
        }
    }

    /**
     * Draws every frame on top of the world and also advances several display timers, so skipping
     * a render call delays their expiry.
     */
    public static void render(Graphics g) {
        int oldX = Actor.player.posX;
        int oldY = Actor.player.posY;
        if (playLevelUpFx) {
            Actor levelUpActor;
            // The level-up actor is stored in Actor.world.effect so update can restart it; it is
            // built lazily and removed once its animation ends.
            if ((levelUpActor = Actor.world.effect) == null) {
                levelUpActor = new Actor();
                levelUpActor.sprite = new Animation("lvlup", 0);
                levelUpActor.setAnim(0, false);
                Actor.world.effect = levelUpActor;
            }
            if (levelUpActor.animEnded) {
                playLevelUpFx = false;
                Actor.world.effect = null;
            } else {
                levelUpActor.setPosition(oldX, oldY, 0);
                levelUpActor.render(g);
                levelUpActor.update();
            }
        }

        renderSkillUp(g, Actor.player.posX, Actor.player.posY);
        oldX = Actor.player.posX;
        oldY = Actor.player.posY;
        if (stunTimer > 0) {
            Actor dizzyActor;
            // The dizzy actor is kept in Actor.world.boss and drawn at the top of the hero's box.
            if ((dizzyActor = Actor.world.boss) == null) {
                dizzyActor = new Actor();
                dizzyActor.sprite = new Animation("dizzy", 0);
                dizzyActor.setAnim(0, false);
                Actor.world.boss = dizzyActor;
            }
            dizzyActor.setPosition(oldX, oldY + Actor.player.boxTop, 0);
            dizzyActor.render(g);
        }
        if (timedActive) {
            if (timedEffect == null) timedEffect = new Actor();
            timedEffect.sprite = Skill.getEffect(8);
            timedEffect.setAnim(0, false);
            timedEffect.setPosition(Actor.player.posX, Actor.player.posY - Actor.player.posZ - 38, 0);
            timedEffect.render(g);
            timedEffect.update();
        }
        if (Actor.player.animState >= 24 && Actor.player.animState <= 51) {
            int anim = (Actor.player.animState - 24) / 7;
            int mirror = 0;
            int[] mirroredTileFlag = {2, 0, 3, 7, 1, 4, 6, 3, 5};
            if (anim == 3) {
                anim = 2;
                mirror = 1;
            }
            // An effect entry draws on the first tick of the frame after its table frame
            // (animFrameIndex - 1 and frameTimer 0). ey is the horizontal screen position and ex
            // the vertical one, and anchor 20 is Graphics.TOP | Graphics.LEFT.
            for (int n = 0; n < effectFrames[anim].length; n++) {
                if (Actor.player.animState != effectFrames[anim][n][1] + (mirror != 0 ? 7 : 0))
                    continue;
                if (Actor.player.animFrameIndex - 1 == effectFrames[anim][n][2] && Actor.player.frameTimer == 0) {
                    for (int i = 0; i < effectFrames[anim][n][0]; i++) {
                        byte img = effectFrames[anim][n][3 + (i << 2)];
                        int ey = effectFrames[anim][n][4 + (i << 2)] + (posX >> 16) - TileMap.cameraX;
                        int ex = effectFrames[anim][n][5 + (i << 2)] + (posY >> 16) - TileMap.cameraY;
                        int w = effectImages[img].getWidth();
                        int h = effectImages[img].getHeight();
                        int trans = effectFrames[anim][n][6 + (i << 2)];
                        // Mirroring reflects the offset about the hero and subtracts the drawn
                        // width. For transform codes 3, 5, 6 and 8 the height is subtracted
                        // instead, and the code is remapped through mirroredTileFlag.
                        if (mirror != 0) {
                            ey -= (effectFrames[anim][n][4 + (i << 2)] << 1);
                            if (trans == 3 || trans == 5 || trans == 6 || trans == 8) ey -= h;
                            else ey -= w;
                            trans = mirroredTileFlag[trans];
                        } else {
                            if (trans != 0) trans = GraphicsUtils.weights[trans - 1];
                        }
                        if (trans == 0) {
                            g.setClip(ey, ex, w, h);
                            g.drawImage(effectImages[img], ey, ex, 20);
                        } else {
                            GraphicsUtils.drawImageRegion(g, effectImages[img], 0, 0, w, h, trans, ey, ex, 20);
                        }
                    }
                    break;
                }
            }
        }
        for (int i = 0; i < floatTexts.length; i++)
            if (floatTexts[i][0] > 0) {
                int ey = (posX >> 16) - TileMap.cameraX;
                // Floating numbers are drawn 45 pixels above the hero's raised position.
                int ex = ((posY - posZ) >> 16) - 45 - TileMap.cameraY;
                Game.drawFloatingNumber(g, true, floatTexts[i][2], ey, ex, floatTexts[i][1], floatTexts[i][0], 17);
            }

        byte[] x = {0, 11, 0, 1, 10, 0};
        byte[] h = {0, 26, 52, 78};
        byte[] f = {0, 0, 1, 1, 2};
        int i = comboSlots.length;
        int slot = GameLogic.comboIndex;
        // Each live slot loses one life per frame. Its number is drawn at y 80 + life * 8, so it
        // climbs as it fades: life 4 is at 112 and life 1 at 88. f[life] picks the 26-pixel source
        // row; life 4 uses row 2, which starts at 52.
        while (i > 0 && comboSlots[slot][1] > 0) {
            comboSlots[slot][1]--;
            if (comboSlots[GameLogic.comboIndex][1] <= 0)
                GameLogic.comboIndex = (byte) (++GameLogic.comboIndex % comboSlots.length);
            short life = comboSlots[slot][1];
            if (life <= 0) {
                i--;
                slot++;
                slot %= comboSlots.length;
                continue;
            }
            int drawY = 80 + (life << 3);
            byte row = f[life];
            GraphicsUtils.drawNumber(g, comboImage, comboSlots[slot][0], 13, -1, x, 0, 230, drawY, h[row], h[row + 1] - h[row], -1, 40);
            i--;
            slot++;
            slot %= comboSlots.length;
        }

        // Clearing comboDamage here also ends its share of the addExperience bonus.
        if (comboDisplayTimer <= 0) {
            comboDamage = 0;
        } else {
            byte[] bonusDigits = {1, 12, 0};
            byte[] bonusRows = {0, 26, 52, 78};
            int barY = 100 + comboBar.getHeight();
            int blinkFrame = Game.frameCounter / 5;
            int row = 0;
            // The bonus is drawn as comboDamage + 10 with its own digit table at x 230, and the
            // bar is placed at 230 minus the value returned by drawNumber.
            int barX = 230 - GraphicsUtils.drawNumber(g, comboImage, comboDamage + 10, 13, 2, bonusDigits, -8, 230, barY, bonusRows[row], bonusRows[row + 1] - bonusRows[row], -1, 10);
            GraphicsUtils.drawImageRegion(g, comboBar, 0, 0, comboBar.getWidth(), comboBar.getHeight(), 0, barX, barY, 10);
            comboDisplayTimer--;
        }

        // pickup messages, newest at the bottom
        int remaining = messageSlots.length;
        int msgSlot = GameLogic.messageIndex;
        int msgY = 270;
        // Walks backward from the newest message, moving up by the small font height plus 2 each
        // slot from y 270, and counts each life down as it goes.
        while (remaining > 0) {
            remaining--;
            msgSlot = (msgSlot + (messageSlots.length - 1)) % messageSlots.length;
            if (messageSlots[msgSlot][2] > 0) {
                messageSlots[msgSlot][2]--;
            }
            msgY -= GraphicsUtils.fontSmallHeight + 2;
            short life = messageSlots[msgSlot][2];
            if (life <= 0) {
                remaining--;
                msgSlot++;
                msgSlot %= messageSlots.length;
                continue;
            }
            int color = -1;
            int nameId = messageSlots[msgSlot][0];
            short amount = messageSlots[msgSlot][1];
            String text;
            // Ids above 1000 are translated as given in color 65280; smaller ids get 1000 added,
            // so id 5 reads NAME_1005.
            if (nameId > 1000) {
                color = 65280;
                text = LocaleText.translate("NAME_" + nameId) + "+" + amount;
            } else {
                nameId += 1000;
                text = LocaleText.translate("NAME_" + nameId) + "+" + amount;
            }
            GraphicsUtils.drawOutlinedText(g, text, 230, msgY, color, 0, GraphicsUtils.fontSmall, 24);
        }

        // low HP warning border
        if (hp <= (GameLogic.stats[0] << 1) / 10 && Game.frameCounter / 2 % 2 != 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(16711680);
            g.drawRect(0, 0, 239, 319);
            g.drawRect(1, 1, 237, 317);
            warnFlashCount--;
        }

        // The one overlay image fills four quadrants from (0, 0), (width, 0), (0, height) and
        // (width, height), each with its own transform code.
        if (overlayImage != null && flashCounter-- > 0) {
            int width = overlayImage.getWidth();
            int height = overlayImage.getHeight();
            GraphicsUtils.drawImageRegion(g, overlayImage, 0, 0, width, height, 2, 0, 0, 20);
            GraphicsUtils.drawImageRegion(g, overlayImage, 0, 0, width, height, 0, width, 0, 20);
            GraphicsUtils.drawImageRegion(g, overlayImage, 0, 0, width, height, 3, 0, height, 20);
            GraphicsUtils.drawImageRegion(g, overlayImage, 0, 0, width, height, 1, width, height, 20);
        }
    }

    /**
     * showPrompt is raised by combo effect 77 in dealAreaDamage.
     */
    public static void renderOverlay(Graphics g) {
        if (GameLogic.showPrompt) GameLogic.drawPlayer(g, Actor.player.posX, Actor.player.posY);
    }

    /**
     * Shares its trigger with triggerTitle, which restarts Actor.world.skillUpEffect; the actor is
     * removed once its animation ends.
     */
    public static void renderSkillUp(Graphics g, int x, int y) {
        if (!playSkillUpFx) return;
        Actor skillUp;
        if ((skillUp = Actor.world.skillUpEffect) == null) {
            skillUp = new Actor();
            skillUp.sprite = new Animation("skillup", 0);
            skillUp.setAnim(0, false);
            Actor.world.skillUpEffect = skillUp;
        }
        if (skillUp.animEnded) {
            playSkillUpFx = false;
            Actor.world.skillUpEffect = null;
        } else {
            skillUp.setPosition(x, y, 0);
            skillUp.render(g);
            skillUp.advanceFrame();
        }
    }

    /**
     * Centers the image on a world point, converts it to screen space and skips drawing when it
     * lies more than one image size outside the 240 by 320 screen.
     */
    public static void drawPlayer(Graphics g, int x, int y) {
        int w = playerImage.getWidth();
        int h = playerImage.getHeight();
        x -= (w >> 1);
        y -= (h >> 1);
        x -= TileMap.cameraX;
        y -= TileMap.cameraY;
        if (x < -w || x > 240 + w) return;
        if (y < -h || y > 320 + h) return;
        g.setClip(x, y, w, h);
        g.drawImage(playerImage, x, y, 20);
    }

    public static void drawMarker(Graphics g, int x, int y) {
        int w = markerImage.getWidth();
        int h = markerImage.getHeight();
        x -= (w >> 1);
        y -= (h >> 1);
        x -= TileMap.cameraX;
        y -= TileMap.cameraY;
        if (x < -w || x > 240 + w) return;
        if (y < -h || y > 320 + h) return;
        g.setClip(x, y, w, h);
        g.drawImage(markerImage, x, y, 20);
    }

    /**
     * Returns the highest of the four columns of skillLevels[type] that is learned, or -1 when
     * none is learned or the type is outside 0..2.
     */
    public static int highestSkillLevel(int type) {
        if (type < 0 || type > 2) return -1;
        for (int i = 3; i >= 0; i--) {
            if (skillLevels[type][i] != -1) return i;
        }
        return -1;
    }

    public static int getSkillLevel(int type, int rank) {
        return skillLevels[type][rank];
    }

    /**
     * Each skillData row is {levelCount, then one triple per level}. Damage is at 2 + 3 * level
     * and cost at 3 + 3 * level. Row {2, 9, 28, 8, 12, 38, 9} gives damage 28 and cost 8 at
     * level 0, and 38 and 9 at level 1.
     */
    public static int getSkillDamage(int rank, int type, int level) {
        return skillData[rank][type][1 + level * 3 + 1];
    }

    /**
     * Cost is the third value of the level's triple: 8 at level 0 in {2, 9, 28, 8, 12, 38, 9}.
     */
    public static int getSkillCost(int rank, int type, int level) {
        return skillData[rank][type][1 + level * 3 + 2];
    }

    public static void setHeroLevel(int heroLevel, boolean enabled) {
        applyGrowth(heroLevel);
        // Must run before heroLevel is stored, because stats[7] moves by its growth times the heroLevel
        // difference: going from 3 to 5 adds 20.
        GameLogic.stats[7] += growthStats[7] * (heroLevel - GameLogic.heroLevel);
        hp = stats[0];
        mp = stats[3];
        GameLogic.heroLevel = heroLevel;
        // With enabled false, addExperience ignores every gain.
        GameLogic.playerEnabled = enabled;
    }

    public static void setPlayerEnabled(boolean enabled) {
        GameLogic.invulnerable = enabled;
    }

    /**
     * Clamps type to the rank's four rows and level to -1..count - 1; on a two-level row, 5
     * becomes 1 and -1 unlearns.
     */
    public static void setSkillLevel(int rank, int type, int level) {
        type = GraphicsUtils.clamp(type, 0, skillData[rank].length - 1);
        level = GraphicsUtils.clamp(level, -1, skillData[rank][type][0] - 1);
        skillLevels[rank][type] = level;
    }

    public static void setChainLimit(byte c) {
        GameLogic.chainLimit = c;
    }

    /**
     * Uses the first slot whose life is 0. A value of 0 is ignored, and with all 10 slots busy the
     * number is dropped.
     */
    private static void spawnFloatText(boolean hit, int value, int color) {
        if (value == 0) return;
        for (int i = 0; i < floatTexts.length; i++) {
            if (floatTexts[i][0] <= 0) {
                floatTexts[i][0] = (hit ? 7 : 5);
                floatTexts[i][1] = value;
                floatTexts[i][2] = color;
                return;
            }
        }
    }

    /**
     * Freezes the hero's velocity for 2 frames; the direction is not read.
     */
    public static void triggerFlash(int dir) {
        flashTimer = 2;
    }

    /**
     * Makes the next walking step 4 instead of 8; update clears it after that step.
     */
    public static void triggerRecoil(int dir) {
        attackDelay = -4;
    }

    /**
     * Overwrites the slot at messageIndex, which is the oldest once the five-slot ring is full;
     * the id and value are stored as shorts.
     */
    public static void addMessage(int msgId, int value) {
        messageSlots[messageIndex][0] = (short) msgId;
        messageSlots[messageIndex][1] = (short) value;
        messageSlots[messageIndex][2] = 20;
        messageIndex = (byte) (++messageIndex % messageSlots.length);
    }

    /**
     * load must read these fields in the same order. timedAmount, maxCombo, hpBonus, mpBonus,
     * stats[7], skill levels and cooldowns are written as shorts, so they need to stay within
     * -32768..32767 to round-trip.
     */
    public static void save(DataOutputStream dos) throws IOException {
        dos.writeInt(hp);
        dos.writeInt(mp);
        dos.writeInt(titleRank);
        dos.writeInt(titlePoints);
        dos.writeInt(coins);
        dos.writeInt(experience);
        dos.writeInt(bonusRemainder);
        dos.writeByte(chainLimit);
        dos.writeBoolean(timedActive);
        dos.writeInt(timedRemaining);
        dos.writeShort(timedAmount);
        dos.writeByte(weaponType);
        dos.writeShort(maxCombo);
        dos.writeShort(hpBonus);
        dos.writeShort(mpBonus);
        dos.writeShort(GameLogic.stats[7]);
        for (int r = 0; r < skillLevels.length; r++)
            for (int c = 0; c < skillLevels[r].length; c++) dos.writeShort(skillLevels[r][c]);
        for (int i = 0; i < skillCooldowns.length; i++) dos.writeShort(skillCooldowns[i]);
    }

    /**
     * Restores raw fields only. reset recomputes titlePointsToNext, titleName and stats 0..6 from
     * the loaded titleRank and heroLevel.
     */
    public static void load(DataInputStream dis) throws IOException {
        hp = dis.readInt();
        mp = dis.readInt();
        titleRank = dis.readInt();
        titlePoints = dis.readInt();
        coins = dis.readInt();
        experience = dis.readInt();
        bonusRemainder = dis.readInt();
        chainLimit = dis.readByte();
        timedActive = dis.readBoolean();
        timedRemaining = dis.readInt();
        timedAmount = dis.readShort();
        weaponType = dis.readByte();
        maxCombo = dis.readShort();
        hpBonus = dis.readShort();
        mpBonus = dis.readShort();
        GameLogic.stats[7] = dis.readShort();
        for (int r = 0; r < skillLevels.length; r++)
            for (int c = 0; c < skillLevels[r].length; c++) skillLevels[r][c] = dis.readShort();
        for (int i = 0; i < skillCooldowns.length; i++) skillCooldowns[i] = dis.readShort();
    }

    public static void loadImages() {
        int i;
        playerImage = Game.images[7];
        markerImage = Game.images[9];
        comboBar = Game.images[35];
        comboImage = Game.images[36];
        effectImages = new Image[6];
        // The six effect images are Game.images 13..18, in the order effectFrames uses for its
        // image entries.
        for (i = 0; i < effectImages.length; i++) effectImages[i] = Game.images[13 + i];
        if (overlayImage == null) overlayImage = GraphicsUtils.loadImage(421);
    }

    public static void releaseImages() {
        int i;
        if (effectImages != null) {
            for (i = 0; i < effectImages.length; i++) {
                if (effectImages[i] != null) effectImages[i] = null;
            }
            effectImages = null;
        }
        playerImage = (markerImage = (comboImage = (comboBar = null)));
        // Clearing the overlay here makes the next loadImages load it again.
        overlayImage = null;
    }
}
