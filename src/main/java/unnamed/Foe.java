/*
 * Drives one enemy: the constructor reads per-type stats, update advances it once per frame, and
 * drawEffects and drawSprites render it. Each update ticks timers, runs the attack waves that
 * active2 marks live, and steps the foe cell by cell toward a destination, with runIntoMap
 * resolving tile collisions. It also lets runIntoObject pick an attack through configure and lets
 * handleStateInput choose the animation. Positions are 16.16 fixed point and are copied to the
 * body Actor at the end of update. Statics such as instance, the alive counters, summonCount and
 * the images are shared by every foe, and loadImages must run before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each Foe is reached from its Actor through the behavior field. That is how the regroup and
 * summon sequences further down read and write a partner foe's fields directly, including private
 * ones such as health and attackTimer.
 */
public final class Foe {
    /**
     * The foe whose wave currently holds the shared claim. The constructor clears it.
     * releaseResources and the wave runners clear it only when this foe is the holder. configure
     * stores this after calling allocateParts, because allocateParts ends in releaseResources; in
     * the other order a fresh claim would be dropped again at once.
     */
    private static Foe instance = null;
    /**
     * The Actor this object steers. Its posX, posY and posZ are whole pixels written from the
     * fixed-point fields at the end of each update. Its box edges size halfWidth, airHeight and
     * footprintWidth in the constructor.
     */
    private Actor body = null;
    /**
     * Effect actors of the current tile-placed wave (abilities 7 to 10, 12 and 13). The same array
     * is published as Actor.world.enemies, and the runners fetch the actors from there.
     * releaseResources marks each one not done and drops the array.
     */
    private Actor[] sprites = null;
    public Skill skillLink = null;
    public Entity display = null;
    /**
     * Story tag. onTurnEnd counts this foe toward Game.storyCounter when the tag appears in
     * Game.storyKeys. The regroup sequences copy it from the caster to every partner they revive,
     * so each copy counts the same way.
     */
    public short storyId = -1;
    /**
     * The id passed to the constructor. STATS_SHORTS and DROP_TABLE rows are read at id - 6. The
     * many switches on this value select per-type movement, attacks and animations.
     */
    private int foeType = 0;
    /**
     * Row into STATS_SHORTS and DROP_TABLE, fixed at id - 6. Later table reads go through it, such
     * as the per-level multiplier in column 14 and the delay in column 9.
     */
    private int statsIndex = 0;
    /**
     * Current hit points. adjustHealth and the damage-over-time step subtract from it and clamp at
     * 0, and a zero value sends update down the death path. The regroup sequences copy the
     * caster's value to partners, so copies share what is left.
     */
    private int health = 0;
    /**
     * Damage passed to GameLogic.takeDamage by every hit this foe lands. configure overwrites it
     * for each attack choice, so in types that set it the constructor value only holds until the
     * first choice.
     */
    private int strength = 0;
    /**
     * Step per frame in table units. updateMovement multiplies it by 15000 to get a 16.16 step, so
     * 10 becomes 150000, about 2.29 pixels. A charge multiplies it by 23/10, and startDrift
     * restores the table value.
     */
    private int speed = 0;
    /**
     * Experience granted by onTurnEnd when the defeat counts for rewards.
     */
    private int expReward = 0;
    /**
     * Full health. resetMovement restores it on respawn. The health bar, the transform thresholds
     * in configure and the guard floor in adjustHealth are measured against it.
     */
    private int maxHealth = 0;
    /**
     * Keeps the table speed from column 0, so startDrift can undo the charge boost that
     * runIntoObject applies to speed.
     */
    private int defaultAnimTick = 0;
    /**
     * Last loss actually applied, measured after any floor. It is what the floating number shows.
     */
    private int damageTaken = 0;
    // which animation frame to draw
    public int animFrame2 = 0;
    //Direction looking.
    private byte action = -1;
    /**
     * Horizontal facing: 0 for left and 1 for right, set by setState and walk. Many animation ids
     * add it as an offset; for example, type 10 attacks use 8 + direction3.
     */
    private byte direction3 = 0;
    //position x
    // Position in 16.16 fixed point
    private int posX = 0;
    //at ground level
    private int posY = 0;
    //in air
    // height
    private int posZ = 0;
    //last position examined
    // Position at the start of the move
    private int lastX = 0;
    /**
     * lastY and lastZ, with lastX, hold the position before this frame's move. updateMovement
     * compares them to tell whether the foe moved, and runIntoMap sweeps from them to the new
     * position.
     */
    private int lastY = 0;
    private int lastZ = 0;
    /**
     * Spawn point in 16.16, with originY, written by setOrigin. The respawn in update moves the
     * foe back here.
     */
    private int originX = 0;
    private int originY = 0;
    /**
     * Behaviour mode: 2 roams, 3 runs the attack timeline in updateMovement, and 4 is defeated and
     * hidden until a respawn. configure switches to 3 and startDrift returns to 2.
     */
    public int mode = 0;
    /**
     * Per-type phase. Types 29 and 30 cycle rise, roam, dive and land through it. Type 35 walks,
     * rises, hovers, lands and pauses. Type 38 drops in and dies through it, and types 15 and 16
     * track their surfacing animation.
     */
    public int subState = 0;
    /**
     * Teleport countdown for attackMode 3 to 5, decremented in updateAi. Values 1 to 13 block new
     * attack decisions in runIntoObject, and canAct allows the relocation only at 1 to 6.
     */
    public int attackPhase = 0;
    /**
     * Movement plan from column 4. With 0, findNextPath chases the player's cell. 3, 4 and 5
     * enable the teleport countdown in updateAi. A charge sets it to 0 and the charge's end sets
     * 2.
     */
    private int attackMode = 0;
    /**
     * Attack kind from column 6, often replaced by configure. 0 hits on contact at the end of the
     * windup, 1 leaps to a spot by the player, and 2 charges with contact hits. 3, 4 and 5 run the
     * ability in abilityId through updateMode.
     */
    private int attackStyle = 0;
    //used to know when the movement failed
    private int moveFailCount = 0;
    /**
     * Frames of the attack timeline before the attack resolves. updateMovement compares elapsed
     * against it, and a leap waits this many frames before it starts moving.
     */
    private int windupFrames = 0;
    /**
     * Frames after the windup before a melee-style attack returns to roaming.
     */
    private int attackFrames = 0;
    /**
     * Frames spent in the current attack, counted in updateMovement while mode is 3. startDrift
     * and stopMoving reset it, and a critical melee hit zeroes it to replay the windup.
     */
    private int elapsed = 0;
    /**
     * Frames between attack decisions, from column 9. initRingWave and spawnBurst replace it with
     * 50 and 75 for their waves, and their runners restore the table value.
     */
    private int attackDelay = 0;
    /**
     * Counts up every living frame. runIntoObject decides nothing until it reaches attackDelay,
     * and adjustHealth may push it to 14/16 of the delay so the next decision comes sooner.
     */
    private int attackTimer = 0;
    /**
     * Attack frame at which the sprint effect appears and isMoving starts, or -1 for none. It is
     * spent after one use.
     */
    private int sprintStart = -1;
    /**
     * Frames between ability steps. updateMode copies it to currentStage after a launch.
     */
    private int hitDelay = 0;
    /**
     * Countdown decremented on each attack frame. An ability style calls updateMode only when it
     * reaches 0 or below, so launches are spaced by hitDelay.
     */
    private int currentStage = 0;
    /**
     * Hits taken, incremented by adjustHealth for positive damage. Type 27 spends five of them on
     * its heal.
     */
    private int comboCount = 0;
    /**
     * Remaining chained leaps for type 32. While it is positive, configure forces another leap and
     * updateAi shortens the wait before the next decision.
     */
    private int bonusTimer = 0;
    /**
     * Cooldown of 8 frames between charge contact hits in runIntoObject, decremented in each
     * update.
     */
    private int burstSize = 0;
    /**
     * Wall-clock start of type 35's pause, in milliseconds from System.currentTimeMillis.
     */
    private long elapsedTime = 0L;
    /**
     * Shared count used by type 35. Ability 16 sets it from remaining health, arrangeSummons uses
     * it as the formation row, and each type 38 defeat subtracts one. Type 35 keeps hovering while
     * it is above 0.
     */
    private static byte summonCount = 0;
    /**
     * alive33, alive29 and alive36 count living copies of the split types. onTurnEnd grants
     * rewards only for the copy that brings its counter to 0, and the regroup sequences add one
     * per revived partner.
     */
    private static byte alive33 = 0;
    private static byte alive29 = 0;
    private static byte alive36 = 0;
    /**
     * Shared gate that lets one foe of type 29 or 30 start a dive at a time. A diving foe clears
     * it, and rising back to full height sets it again, as does defeat.
     */
    private static boolean diveReady = false;
    /**
     * True while a type with attackMode 4 has vanished mid-teleport. It hides the health bar,
     * damage numbers, bleed, marker and ground shadow, and lets drawEffects show the teleport
     * effects.
     */
    private boolean attacking = false;
    /**
     * Relocation latch for the teleport. canAct refuses once it is set, updateAi sets it after
     * moving the foe, and adjustHealth clears it when a hit restarts the countdown.
     */
    private boolean facingLeft = false;
    /**
     * Set when a hit in adjustHealth wins the slow-down roll for a melee type. The next melee
     * resolution clears it and replays the windup for one extra strike.
     */
    boolean criticalHit = false;
    /**
     * Marks that the current attack has resolved, so updateMovement moves on to its recovery
     * branch. Each wave sets it at its own launch or finish tick.
     */
    private boolean finished = false;
    /**
     * While true, drawEffects draws sprintEffect at the spawnOffsets entry for the current facing.
     */
    private boolean isMoving = false;
    /**
     * Set when types 13 and 14 start a charge. drawSprites draws the halo trail while it holds.
     */
    private boolean alerted = false;
    /**
     * Raised on the first attack frame. handleStateInput picks the attack animation and lowers it,
     * except where a type waits for a later condition.
     */
    private boolean awaitingInput = false;
    /**
     * One-shot latch for the idle or walk animation. setState and the end of hurtTimer raise it,
     * and handleStateInput lowers it after starting the animation.
     */
    private boolean ready = true;
    /**
     * Selects drawRightImage instead of drawLeftImage for the hit effect. It is also passed as
     * addWaypoint's first argument, which gives the number 6 frames instead of 5.
     */
    public boolean hidden = false;
    /**
     * True while the 60-frame tick damage from startDamageOverTime runs. drawEffects shows
     * attackMarker meanwhile.
     */
    private boolean damageOverTime = false;
    // Walking bounds in cells
    private int minX = 0;
    private int maxX = 0;
    private int minY = 0;
    private int maxY = 0;
    /**
     * Final destination x in 16.16; burstCount holds the matching y. stepTowardDest walks toward
     * them one cell per leg.
     */
    private int destX = 0;
    /**
     * Destination y in 16.16, paired with destX.
     */
    private int burstCount = 0;
    /**
     * End point of the current leg, with targetY. updateMovement snaps to it when this frame
     * crosses it, then asks for the next leg.
     */
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Set by setMoveTarget after a collision detour. stepTowardDest then aims straight at destX or
     * the destination row instead of going cell by cell.
     */
    private boolean hasMoveTarget = false;
    /**
     * Hit stun of 7 frames from adjustHealth. While it is positive most types stop walking, and
     * the hit image draws while it is above 4. Reaching 0 raises ready.
     */
    private int hurtTimer = 0;
    /**
     * Frames of the bleed strip, 5 per hit. drawBleed reads frame 6 - bleedTime - 1.
     */
    private int bleedTime = 0;
    /**
     * Five floating-number slots of {frames left, amount, kind}. addWaypoint fills the first free
     * slot, and update counts the frames down.
     */
    private int[][] damageNumbers = new int[5][3];
    /**
     * Frames between health reaching 0 and onTurnEnd. It is 0 while alive and before the countdown
     * starts.
     */
    private int deathDelay = 0;
    /**
     * Frames spent defeated. onTurnEnd resets it, and the respawn fires at 500. arrangeSummons
     * presets it near 500 to stagger summons.
     */
    private int respawnTimer = 0;
    /**
     * Respawn animation countdown of 12. During its last 8 frames update calls resetMovement,
     * which revives the foe.
     */
    private int spawnTimer = 0;
    /**
     * Frames left of damage over time. A tick lands whenever the count is a multiple of 10.
     */
    private int damageOverTimeLeft = 0;
    /**
     * Frames left of the lightning effect. drawLightning reads row 5 - lightningFrames of its
     * tables, so while positive it must stay within 1 to 5.
     */
    private int lightningFrames = 0;
    /**
     * Side from 0 to 3, drawn at random on each hit. It picks the rotation of the hit and bleed
     * images, and 0 moves the bleed from drawEffects to drawSprites.
     */
    private int bleedDirection = 0;
    /**
     * Whether a defeated foe comes back after 500 frames. Types 23 to 38 and deactivate turn it
     * off.
     */
    private boolean respawn = true;
    /**
     * One-shot flag for the low-health special in configure for types 29, 30, 33 and 37. It is
     * cleared when the special is chosen.
     */
    private boolean canTransform = false;
    // knockback direction: 0 up, 1 down, 2 left, 3 right
    private int impactSide = 0;
    /**
     * Frames of knockback left. updateMovement adds pushX and pushY on each of them, and
     * runIntoMap skips its detour while it is nonzero.
     */
    private int pushTicks = 0;
    // knockback step X
    private int pushX = 0;
    // knockback step Y
    private int pushY = 0;
    /**
     * A quarter of the box width in 16.16, and the code doubles it for the half-extent. A 24-pixel
     * box gives 24 << 14, and halfWidth << 1 is then 12 pixels.
     */
    private int halfWidth = 0;
    /**
     * A quarter of the box height in 16.16, scaled by shifts wherever it is used. airHeight << 1
     * is half the height in 16.16, >> 15 is half the height in pixels, and >> 14 is the full
     * height in pixels.
     */
    private int airHeight = 0;
    /**
     * Tiles the box spans, at least 1. Destination and landing searches need this many passable
     * tiles side by side.
     */
    private int footprintWidth = 0;
    /**
     * Set to 20 to 60 by tryStartEscape and cleared by adjustHealth. While it is positive,
     * handleStateInput plays the dodge animation chosen by hitKind.
     */
    private int dodgeTimer = 0;
    private int moveTimer7 = 0;
    private int moveTimer8 = 0;
    private int stringId = 0;
    private int aiTime = 0;
    private int aiTime2 = 0;
    private int lifeTime = 0;
    private int moveTimer9 = 0;
    private int moveTimer10 = 0;
    private int moveTimer11 = 0;
    private int moveTimer12 = 0;
    private int spriteFrame = 0;
    private int moveTimer13 = 0;
    private int moveTimer14 = 0;
    /**
     * Pixels per tick for aimed shots. The velocity is this value times each axis over
     * approxDistance, shifted into 16.16.
     */
    private int projectileSpeed = 0;
    /**
     * Number of parts in the current wave. allocateParts sizes the per-part arrays to it.
     */
    private int partCount = 0;
    /**
     * Parts launched so far. Aimed abilities fire one shot per updateMode call into this slot, and
     * startDrift resets it.
     */
    private int firedCount = 0;
    /**
     * Tick counter of the running wave. Most runners count it down from a start value and launch
     * part i when delays[i] equals start - timer. The aimed shots use 1 to mean that all shots are
     * out.
     */
    private int timer = 0;
    //The current ability or ability executing.
    private int abilityId = 0;
    //Used for moving projectiles
    private byte[] activeFlags = null;
    /**
     * Per-part state: 0 idle, 1 live, and 2 for a landed meteor still playing its impact.
     */
    private byte[] active = null;
    //Array of x positions of bullets/attacks/etc. ; see: posX
    // Part positions and heights are 16.16 fixed point
    private int[] partX = null;
    //Array of y positions of bullets/attacks/etc. ; see: posY
    private int[] partY = null;
    /**
     * Per-part height in 16.16, drawn by subtracting it from y. Meteors fall by accel, and burst
     * particles sit at 40 pixels.
     */
    private int[] heights = null;
    /**
     * Per-part point that an orbiting part travels to, with targetY2, before it picks a new one.
     * Meteors use it as their landing point.
     */
    private int[] targetX2 = null;
    private int[] targetY2 = null;
    private int[] frameTimes = null;
    private int[] partVelX = null;
    private int[] partVelY = null;
    /**
     * Per-part change of height per tick; meteors use -32 pixels in 16.16.
     */
    private int[] accel = null;
    //Per-frame drawing offsets for the movement effect
    private int[][] spawnOffsets = null;
    /**
     * Boomerang launch point in 16.16, with anchorY. Outbound shots turn back once they are
     * partRange away from it.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    /**
     * Boomerang return reference, with anchorY2, set to the player's aimed point at launch.
     * Returning shots vanish once they are partRange away from it.
     */
    private int anchorX2 = 0;
    private int anchorY2 = 0;
    /**
     * Per-shot boomerang range: the approximate distance from the launch point to the aimed point.
     */
    private int[] partRange = null;
    /**
     * Per-shot flag set when a boomerang turns back.
     */
    private boolean[] doneFlags = null;
    /**
     * Frame count of the heart projectile, driving its sideways wobble.
     */
    private int starFrame = 0;
    /**
     * Frames the heart keeps drawing after it hits; drawEffects decrements it.
     */
    private int waveEffectFrames = 0;
    /**
     * Per-part launch tick. A part starts when delays[i] equals the wave's start value minus
     * timer.
     */
    private int[] delays = null;
    /**
     * Per-part life counter. It falls by one per live tick, the part ends at or below 0, and each
     * runner lands its hits at set values.
     */
    private int[] damages = null;
    /**
     * Live flags for the 20 abilities, in slot abilityId - 1. update runs the matching runner
     * while a slot is true, and allocateParts clears all of them.
     */
    private boolean[] active2 = new boolean[20];
    /**
     * Read only by drawLightning. The row is 5 - lightningFrames, read as records of five bytes:
     * two endpoint offsets and an index into its two colours.
     */
    private static final byte[][] STATS_BYTES = {{-7, -25, -3, -7, 1, 20, -20, 4, -4, 0, 18, 5, 3, 0, 0, -5, 18, -3, 4, 0, -17,
            17, -5, 3, 1},
            {-9, -34, -3, -5, 1, 8, -17, 3, -4, 1, 30, -30, 4, -5, 0, 25, 7, 6, 3, 0, 11, 9, 4, 5, 1, -7, 29, 0, 0, 0,
            -22, 23, -3, 4, 1, -16, 4, -3, 2, 1},
            {-12, -50, -2, -5, 1, 11, -23, 3, -8, 1, 36, -36, 8, -9, 0, 34, 10, 11, 3, 0, 25, 16, 9, 9, 1, -10, 40, -1,
            4, 0, -27, 27, -4, 4, 1, -24, 7, -6, 1, 0},
            {-15, -65, -5, -13, 1, 17, -35, 7, -14, 1, 49, -49, 12, -12, 0, 43, 13, 15, 4, 0, 35, 21, 7, 7, 1, -14, 55,
            -4, 16, 0, -34, 34, -9, 9, 1, -33, 10, -13, 4, 0},
            {27, -55, 11, -21, 1, 65, 36, 17, 13, 1, -61, 20, -18, 6, 0}};
    // Per-foe base stats, indexed by id - 6
    private static final short[][] STATS_SHORTS = {{10, 20, 100, 5, 0, 4, 0, 2, 0, 5, 0, 0, 0, 0, 2, 26, 1, 0},
            {10, 30, 200, 10, 0, 4, 0, 2, 0, 5, 0, 0, 0, 0, 2, 26, 1, 0},
            {14, 10, 80, 4, 2, 4, 3, 12, 10, 25, 35, 1, 0, 2, 2, 26, 1, 0},
            {14, 18, 150, 6, 2, 4, 3, 12, 10, 25, 35, 3, 0, 1, 2, 26, 1, 0},
            {14, 26, 280, 9, 2, 4, 3, 12, 10, 25, 35, 1, 0, 3, 2, 26, 1, 0},
            {12, 2, 150, 6, 2, 8, 3, 14, 8, 75, 35, 1, 0, 4, 2, 26, 1, 0},
            {12, 10, 300, 12, 4, 8, 3, 14, 8, 40, 35, 3, 0, 6, 2, 26, 1, 0},
            {12, 16, 160, 8, 2, 4, 2, 10, 0, 35, 35, 0, 0, 0, 2, 26, 1, 0},
            {12, 16, 320, 15, 2, 4, 2, 10, 0, 35, 35, 0, 0, 0, 2, 26, 1, 0},
            {16, 25, 200, 9, 0, 10, 0, 1, 0, 40, 0, 0, 0, 0, 2, 26, 1, 0},
            {16, 25, 400, 16, 2, 16, 3, 12, 10, 40, 35, 1, 0, 6, 2, 26, 1, 0},
            {10, 30, 300, 10, 2, 4, 2, 10, 0, 75, 35, 0, 0, 0, 2, 26, 1, 0},
            {12, 45, 300, 19, 2, 4, 1, 10, 0, 75, 35, 0, 0, 0, 2, 26, 1, 0},
            {12, 50, 400, 15, 0, 4, 0, 2, 0, 25, 35, 0, 0, 0, 2, 26, 1, 1},
            {12, 50, 400, 20, 0, 4, 0, 2, 0, 25, 35, 0, 0, 0, 2, 26, 1, 1},
            {12, 70, 600, 25, 2, 4, 2, 10, 0, 75, 35, 0, 0, 0, 2, 26, 1, 1},
            {12, 90, 900, 30, 2, 4, 2, 10, 0, 75, 35, 0, 0, 0, 2, 26, 1, 1},
            {12, 60, 3500, 120, 2, 8, 1, 10, 0, 30, 35, 0, 0, 0, 1, 1, 1, 1},
            {12, 100, 14000, 360, 2, 8, 1, 10, 0, 30, 35, 8, 0, 7, 1, 1, 1, 1},
            {12, 70, 6000, 150, 0, 2, 0, 2, 0, 30, 35, 0, 0, 0, 1, 1, 1, 1},
            {12, 100, 16000, 500, 4, 2, 0, 2, 0, 30, 35, 0, 0, 0, 1, 1, 1, 1},
            {12, 50, 8000, 200, 2, 8, 3, 14, 10, 30, 0, 1, 0, 1, 1, 1, 1, 1}, new short[0],
            {12, 20, 10000, 250, 2, 8, 3, 14, 10, 30, 35, 20, 0, 5, 1, 1, 1, 1},
            {12, 30, 18000, 600, 2, 8, 3, 14, 10, 30, 35, 20, 0, 5, 1, 1, 1, 1},
            {12, 120, 12000, 300, 0, 8, 1, 14, 0, 30, 35, 0, 0, 0, 1, 1, 1, 1},
            {12, 140, 20000, 700, 4, 8, 1, 14, 0, 30, 35, 0, 0, 0, 1, 1, 1, 1},
            {12, 100, 22000, 800, 2, 8, 3, 14, 10, 30, 0, 20, 0, 5, 1, 1, 1, 1}, new short[0],
            {14, 110, 28000, 900, 2, 4, 2, 10, 0, 30, 35, 0, 0, 0, 2, 1, 1, 1},
            {14, 120, 15000, 1000, 5, 4, 2, 10, 0, 30, 35, 0, 0, 0, 2, 1, 1, 1},
            {14, 150, 32000, 1200, 5, 4, 2, 10, 0, 30, 35, 0, 0, 0, 2, 1, 1, 1},
            {14, 0, 3000, 0, 0, 4, 0, 0, 0, 30, 35, 0, 0, 0, 2, 1, 1, 1}, new short[0],
            {14, 90, 900, 30, 2, 4, 2, 10, 0, 30, 35, 0, 0, 0, 2, 1, 1, 1}};
    /**
     * Award rows by statsIndex. spawnAwards reads each row as pairs of award id and odds in
     * percent; an empty row drops nothing.
     */
    private static short[][] DROP_TABLE = {{0, 50, 1, 10, 3, 5, 7, 100}, {0, 200, 1, 30, 3, 10, 7, 200},
            {0, 70, 1, 10, 3, 5, 7, 150}, {0, 90, 1, 15, 3, 5, 7, 180}, {0, 120, 1, 20, 2, 2, 3, 10, 7, 220},
            {1, 50, 3, 5, 5, 5, 7, 180}, {1, 100, 4, 2, 5, 30, 6, 3, 7, 280}, {0, 150, 2, 1, 5, 10, 7, 160},
            {0, 250, 2, 3, 5, 30, 6, 5, 7, 220}, {1, 30, 2, 2, 3, 20, 7, 200}, {1, 60, 2, 3, 3, 40, 7, 220, 8, 3},
            {0, 150, 2, 2, 3, 20, 7, 220}, {0, 200, 2, 3, 4, 5, 5, 20, 7, 250},
            {0, 180, 1, 100, 3, 10, 4, 5, 5, 10, 7, 240}, {0, 250, 1, 120, 3, 10, 4, 5, 5, 10, 7, 240},
            {1, 80, 2, 5, 4, 5, 6, 5, 7, 260, 8, 5}, {1, 120, 2, 8, 4, 5, 6, 5, 7, 400, 8, 5}, {2, 100, 4, 100, 8, 100},
            {2, 300, 4, 300, 8, 300}, {2, 100, 4, 100, 8, 300}, {2, 300, 4, 300, 8, 300}, {2, 300, 4, 300, 8, 300},
            new short[0], {2, 200, 4, 300, 8, 300}, {2, 300, 4, 300, 8, 300}, {2, 200, 4, 300, 8, 300},
            {2, 300, 4, 300, 8, 300}, {2, 300, 4, 300, 8, 300}, new short[0], {2, 300, 4, 300, 8, 300},
            {2, 300, 4, 300, 8, 300}, {2, 300, 4, 300, 8, 300}, new short[0], new short[0]};
    /**
     * Loaded once by the first foe of type 11 or 12 and shared by every heartActor.
     */
    private static Animation heartSprite = null;
    /**
     * Draws the heart projectile of ability 4 at part 0. updateMode and the hit switch its
     * animation.
     */
    private Actor heartActor = null;
    /**
     * Respawn effect drawn 30 pixels below the foe until its animation ends.
     */
    private Actor aura = null;
    /**
     * Effect shown from sprintStart onward during an attack.
     */
    private Actor sprintEffect = null;
    /**
     * Effect drawn at the top of the body while damage over time runs.
     */
    private Actor attackMarker = null;
    /**
     * Landing effect, placed at the leap's end one frame before it lands.
     */
    private Actor overlayEffect = null;
    /**
     * Vanish effect for attackMode 4, started at attackPhase 11 and stopped at 5. deadEffect is
     * the reappear effect, shown from 6 to 0.
     */
    private Actor attackEffect = null;
    private Actor deadEffect = null;
    /**
     * One actor per strike of ability 5, recreated at each launch.
     */
    private Actor[] effectSprites = null;
    /**
     * One actor per ground burst of ability 11, drawn by drawSprites.
     */
    private Actor[] bulletSprites = null;
    /**
     * Strips cached by loadImages from Game.images. Each one is cut into frames by a per-use
     * offset table and drawn through a clip rectangle.
     */
    private static Image bubbleImage = null;
    private static Image burstParticleImage = null;
    private static Image arcImage = null;
    private static Image burstImage = null;
    private static Image bleedImage = null;
    private static Image glowImage = null;
    public static Image flashImage = null;
    private static Image haloImage = null;
    /**
     * Which of the three landing offsets around the player the next leap uses.
     */
    private static byte jumpOffsetIndex = 0;
    /**
     * Flash animation step. A positive value plays flashSequence forward and holds its last frame,
     * a negative one plays it back toward 0, and 0 draws nothing.
     */
    private int animFrame = 0;
    /**
     * Last frame's movement in pixels, with haloOffsetY, kept so the halo trail spans the last two
     * frames of movement.
     */
    private int haloOffsetX = 0;
    private int haloOffsetY = 0;
    /**
     * Largest launch delay among the barrage's aimed shots. The foe is marked finished on that
     * tick.
     */
    private int maxLaunchDelay = 0;

    /**
     * Builds the foe for type id from row id - 6, scaling strength, health and experience by hero
     * level. Failures inside the main setup are caught and logged, so construction still returns.
     */
    public Foe(Actor entity, int id) {
        this.body = entity;
        this.foeType = id;
        int stage = id - 6;
        try {
            this.statsIndex = stage;
            this.animFrame2 = 1;
            // Column 0 is both the starting step and the value startDrift restores. With 10, one
            // frame covers 150000 in 16.16.
            this.speed = this.defaultAnimTick = STATS_SHORTS[stage][0];
            // Column 1 plus column 14 times the hero level capped at 99: row 0 at level 50 gives
            // 20 + 2 * 50 = 120.
            this.strength = STATS_SHORTS[stage][1] + STATS_SHORTS[stage][14] * (GameLogic.heroLevel > 99 ? 99 : GameLogic.heroLevel);
            // The stage-scaled base is multiplied after capping: row 0 at stage 5 gives (100 + 26
            // * 5) * Game.difficulty = 230 * Game.difficulty.
            this.health = this.maxHealth = (STATS_SHORTS[stage][2] + STATS_SHORTS[stage][15] * (GameLogic.heroLevel > 99 ? 99 : GameLogic.heroLevel))
                    * Game.difficulty;
            // Unlike strength and hp, expReward has no level cap, so row 0 at level 150 gives 5 + 1 *
            // 150 = 155.
            this.expReward = STATS_SHORTS[stage][3] + STATS_SHORTS[stage][16] * GameLogic.heroLevel;
            // Columns 4, 5, 6, 9 and 10 give attackMode, attackFrames, attackStyle, attackDelay
            // and hitDelay.
            this.attackMode = STATS_SHORTS[stage][4];
            this.attackFrames = STATS_SHORTS[stage][5];
            this.attackStyle = STATS_SHORTS[stage][6];
            this.attackDelay = STATS_SHORTS[stage][9];
            this.hitDelay = STATS_SHORTS[stage][10];
            // Every type starts with a 4-frame windup; configure changes it per attack choice.
            this.windupFrames = 4;
            // Chasers start with attackTimer already at attackDelay, so runIntoObject may decide
            // an attack on the first frame it runs.
            if (this.attackMode == 0) {
                this.attackTimer = STATS_SHORTS[stage][9];
            }
            // Only attackStyle 3 reads projectileSpeed and sets up the special attack.
            if (this.attackStyle == 3) {
                this.projectileSpeed = STATS_SHORTS[stage][8];
                // Column 11 is the part count and column 13 the ability id.
                this.allocateParts(STATS_SHORTS[stage][11], STATS_SHORTS[stage][13]);
            }
            // Ids 29 and 30 also set the static diveReady, which then holds for all foes.
            if (this.foeType != 29 && this.foeType != 30) {
                if (this.foeType == 38) {
                    this.respawn = false;
                } else if (this.foeType == 33) {
                    this.canTransform = true;
                } else if (this.foeType == 35) {
                    this.subState = 1;
                } else if (this.foeType == 37) {
                    this.canTransform = true;
                }
            } else {
                // Types 29 and 30 start on the ground in subState 3, so updateMovement raises them
                // to full height before they roam.
                this.subState = 3;
                this.posZ = 0;
                diveReady = true;
                this.canTransform = true;
            }
            // Bosses do not respawn
            if (this.foeType >= 23 && this.foeType <= 38) {
                this.respawn = false;
                if (this.foeType == 29 || this.foeType == 30) {
                    alive29 = 1;
                }
                // alive29, alive33 and alive36 are static, so one foe of these ids sets them
                // for every foe, and nothing here clears them.
                switch (this.foeType) {
                    case 29:
                    case 30:
                        alive29 = 1;
                        break;
                    case 33:
                    case 34:
                        alive33 = 1;
                        break;
                    case 36:
                    case 37:
                        alive36 = 1;
                        break;
                    default:
                        break;
                }
            }
            // Action 4 matches no step case, so the foe stands still until stepTowardDest picks a
            // direction.
            this.action = 4;
            // resetState reads the body's position, so the body must already be placed when the
            // foe is built.
            this.resetState();
            // Footprint in tiles. A box that does not end on a tile boundary gets one more tile,
            // and at least one tile is kept.
            int boxWidth = this.body.boxRight - this.body.boxLeft;
            this.footprintWidth = TileMap.pixelToTile(boxWidth);
            if (this.footprintWidth == 0) {
                this.footprintWidth = 1;
            }
            if (boxWidth % TileMap.tileWidth != 0) {
                this.footprintWidth++;
            }
            // Shifting by 14 stores a quarter of the box size in 16.16; see halfWidth and
            // airHeight for how the code scales it back.
            this.halfWidth = (this.body.boxRight - this.body.boxLeft) << 14;
            this.airHeight = (this.body.boxBottom - this.body.boxTop) << 14;
            this.collisionMap();
            // Ids 15 and 16 start hidden with subState 0.
            if (this.foeType != 15 && this.foeType != 16) {
                this.body.visible = true;
            } else {
                this.body.visible = false;
                this.subState = 0;
            }
            // Building any foe drops a shared claim, even one held by another foe.
            instance = null;
            // A body placed outside the map is marked not done.
            if (this.body.posX < 0 || this.body.posY < 0 || this.body.posX > TileMap.mapPixelWidth
                    || this.body.posY > TileMap.mapPixelHeight) {
                this.body.done = false;
            }
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("Foe.initFoe() :: ").append(e1).append(" id = ").append(stage)
                    .toString());
        }
        // Types 11 and 12 fire the heart projectile, so they need the shared heart animation and
        // an actor of their own.
        switch (this.foeType) {
            case 11:
            case 12:
                if (heartSprite == null) {
                    heartSprite = new Animation("foeheart0");
                }
                if (this.heartActor == null) {
                    this.heartActor = new Actor();
                    this.heartActor.sprite = heartSprite;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the foe to roaming around its body's current position. It sets the origin, a roaming
     * box of 8 cells each way (16 for types 23 to 37) clamped to the map, and a fresh path.
     * Example: cell column 3 gives minX 0 after clamping and maxX 11.
     */
    public final void resetState() {
        mode = 2;
        setOrigin(body.posX, body.posY);
        int margin = 8;
        int col = toCellIndex(posX);
        int row = toCellIndex(posY);
        // Setting the destination to the current spot makes findNextPath treat the foe as arrived
        // and choose anew.
        destX = posX;
        burstCount = posY;
        if (foeType >= 23 && foeType < 38) {
            margin = 16;
        }
        minX = col - margin;
        maxX = col + margin;
        minY = row - margin;
        maxY = row + margin;
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxX > TileMap.mapWidth - 1) {
            maxX = TileMap.mapWidth - 1;
        }
        if (maxY > TileMap.mapHeight - 1) {
            maxY = TileMap.mapHeight - 1;
        }
        findNextPath();
    }

    /**
     * Takes whole pixels. posX and originX get the same 16.16 value, so a later respawn returns
     * here.
     */
    private void setOrigin(int px, int py) {
        posX = originX = px << 16;
        posY = originY = py << 16;
        posZ = 0;
    }

    /**
     * Accepts only the four walking directions. It stores the action that updateMovement turns
     * into a step and reuses it as animFrame2 (0 up, 1 down, 2 left, 3 right). It also raises
     * ready so handleStateInput restarts the walk animation. Any other value is ignored.
     */
    private void setState(int newState) {
        switch (newState) {
            case 0:
            case 1:
            case 2:
            case 3:
                ready = true;
                action = (byte) newState;
                this.animFrame2 = newState;
                switch (newState) {
                    // State 2 sets direction3 to 0 and state 3 sets it to 1; states 0 and 1 leave
                    // it as it was.
                    case 2:
                        direction3 = 0;
                        return;
                    case 3:
                        direction3 = 1;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Sets both values, so the foe starts full at the new amount.
     */
    public final void setHealth(int health) {
        this.maxHealth = health;
        this.health = health;
    }

    public final void setStrength(int strength) {
        this.strength = strength;
    }

    public final void setExpReward(int expReward) {
        this.expReward = expReward;
    }

    /**
     * The argument is not read; the call only stops future respawns.
     */
    public final void deactivate(boolean b) {
        respawn = false;
    }

// Enemy actor: per-frame update, skill waves, movement and the poison tick.
// Positions and speeds are 16.16 fixed point.

  private int transitionTimer = 0;
  private int freezeTimer = 0;
  /**
   * Landing shake countdown, set to 10 by the leap. update pans the camera while it is 1 to 8, and
   * it rests at -1 otherwise.
   */
  private int shakeTimer = 0;



  /**
   * Advances the foe one frame. Counters come first, then the live waves, then the respawn in mode
   * 4, then movement, attack logic and animation while alive, or the death path. Each stage sets
   * test before it runs, and the catch prints it, so a logged failure names the stage it happened
   * in.
   */
  public final void update()
  {
    // Stage marker printed by the outer catch.
    int test = 0;
    try
    { 

      // Effect counters fall by one per frame and stop at 0.
      if(bleedTime > 0)
        bleedTime--;
      if(lightningFrames > 0)
        lightningFrames--;
      if(burstSize > 0)
        burstSize--;
      for(int i = 0; i < damageNumbers.length; i++)
      {
        if(damageNumbers[i][0] > 0)
          damageNumbers[i][0]--;      
      }

      if(hurtTimer > 0)
      {
        hurtTimer--;

        if(hurtTimer <= 0)
          ready = true;
      }
      test = 1;

      if(spawnTimer > 0)
      {
        spawnTimer--;
        // spawnTimer starts at 12 on respawn, so movement is reset on each of the last 8 frames.
        if(spawnTimer <= 8)
          resetMovement();
      }
      test = 2;

      // After the shake the counter settles at -1, and this block does nothing more until the next
      // landing.
      if(shakeTimer >= 0)
      {
        shakeTimer--;
        if(shakeTimer > 0 && shakeTimer < 9)
        {
          // For a non-negative Game.frameCounter this is -1, 0 or 1, so the camera pans by -5, 0 or 5. It
          // happens only on the 8 frames while shakeTimer is 1 to 8.
          int shake = (Game.frameCounter % 3) - 1;
          TileMap.panCamera(shake*5);
        }
      }
      test = 3;

      // Counts down the 5 frames set on the death path. Reaching 0 ends the foe with rewards.
      if(deathDelay > 0)
      {
        deathDelay--;
        if(deathDelay == 0)
          onTurnEnd(false);

      }
      test = 4;

      // Damage over time: every 10 frames while the counter runs
      if(damageOverTime)
      {
        // startDamageOverTime sets damageOverTimeLeft to 60, so damage lands at 60, 50, 40, 30, 20 and 10: six
        // hits, each a quarter of GameLogic.stats[1].
        if(damageOverTimeLeft % 10 == 0)
        {
          damageTaken = GameLogic.stats[1] / 4;
          health -= damageTaken;
          bleedTime = 5;
          // Queues the damage as a floating number of kind 0.
          addWaypoint(false, damageTaken, 0);
        }

        // Damage over time can defeat the foe. Clamping here and zeroing elapsed lets the next
        // frame take the death path.
        if(health <= 0)
        {
          health = 0;
          elapsed = 0;
        }
        damageOverTimeLeft--;

        if(damageOverTimeLeft <= 0)
          damageOverTime = false;
      }
      try
      {
        test = 5;

        // Waves run only while an ability is chosen, and each runner is gated by its own slot,
        // active2[abilityId - 1].
        if(abilityId > 0)
        {
          if(active2[0] || active2[1] || active2[2])
          {
            // Abilities 1 to 3 are aimed shots that move in a straight line every frame.
            for(int i = 0; i < partCount; i++)
            {
              if(active[i] == 1)
              {
                partX[i] += partVelX[i];
                partY[i] += partVelY[i];
                int shotX = partX[i];
                int shotY = partY[i];

                // activeFlags makes each shot hit at most once: it drops to 0 after the damage,
                // while boomerang shots of ability 2 keep flying.
                if(activeFlags[i] > 0 && overlapsPlayer(shotX, shotY, 11 << 16, 11 << 16))
                {
                  if(abilityId != 2)
                    active[i] = 0;

                  if(isPlayerVulnerable())
                  {
                    GameLogic.takeDamage(strength);
                    activeFlags[i] = 0;
                  }
                }

                if(abilityId == 2) //shots travel out, turn around, and vanish on the way back
                {
                  if(doneFlags[i] == false)
                  {
                    int dx = Math.abs(partX[i] - anchorX);
                    int dist = Math.abs(partY[i] - anchorY);

                    // Outbound shots turn once they are partRange[i] from anchorX/anchorY. On the way
                    // back the distance is measured from anchorX2/anchorY2.
                    dist = approxDistance(dx, dist);

                    if(dist >= partRange[i])
                    {
                      doneFlags[i] = true;
                      partVelX[i] = -partVelX[i];
                      partVelY[i] = -partVelY[i]; //turn around 180
                    }
                  }
                  else 
                  {
                    int dx = Math.abs(partX[i] - anchorX2);
                    int dist = Math.abs(partY[i] - anchorY2);

                    dist = approxDistance(dx, dist);
                    if(dist >= partRange[i])
                      active[i] = 0;
                  }
                }
                else
                {
                  // Shots other than boomerangs end when they leave the view plus a 20-pixel
                  // margin.
                  if(Actor.overlapsView(shotX >> 16, shotY >> 16, 11, 11, 20) == false)
                    active[i] = 0;
                }
              }
            }

            // updateMode sets timer to 1 once every shot of the wave is fired.
            if(timer == 1)
            {
              boolean done = true;
              for(int i = 0; i < partCount; i++)
              {
                if(active[i] == 1)
                {
                  done = false;
                  break;
                }
              }

              // The skill ends only when timer is 1 and no shot in the wave is still live. Ending
              // type 2 also marks the attack finished.
              if(done)
              {
                timer = 0;
                active2[abilityId - 1] = false;

                if(abilityId == 2)
                  finished = true;
              }
            }
          }

          // Ability 4 has a single part, slot 0, which carries the heart.
          if(active2[3])
          {
            for(int i = 0; i <= 0; i++)
            {
              if(active[i] == 1)
              {
                partX[i] += partVelX[i];
                partY[i] += partVelY[i];

                // Frames 0 to 2 shift by -4 pixels, 3 to 5 by 0 and 6 to 8 by +4, so the sideways
                // shift cancels over each full cycle of nine.
                starFrame++;

                // wobble sideways to the direction of travel
                if(Math.abs(partVelX[i]) >= Math.abs(partVelY[i]))
                  partY[i] += ((((starFrame / 3) %3)-1) << 2) << 16;
                else
                  partX[i] += ((((starFrame / 3) %3)-1) << 2) << 16;

                // The hit box is 22 by 24 pixels, centred on the heart's x and ending at its y.
                int boxX = partX[i] - (11 << 16);
                int boxY = partY[i] - (24 << 16);

                if(overlapsPlayer(boxX, boxY, 22 << 16, 24 << 16))
                {
                  if(isPlayerVulnerable())
                  {
                    GameLogic.takeDamage(strength);
                    active[i] = 0;
                    // After a hit the heart plays animation 0 for 7 more drawn frames.
                    waveEffectFrames = 7;
                    heartActor.setAnim(0, true);
                  }
                }

                if(Actor.overlapsView(boxX >> 16, boxY  >> 16, 22, 24, 20) == false)
                  active[i] = 0;
              }
            }

            if(timer == 1)
            {
              boolean done = true;
              for(int i = 0; i <= 0; i++)
              {
                if(active[i] == 1)
                {
                  done = false;
                  break;
                }
              }

              if(done)
              {
                timer = 0;
                active2[3] = false;
              }
            }
          }

          // Abilities 5 to 13 each keep their per-tick logic in a separate runner, called while
          // their slot is live.
          if(active2[4])
            runRandomStrikes();

          if(active2[5])
            runProjectiles();

          if(active2[6])
            runLineBurst();
          
          if(active2[7])
            runOrbitStrikes();

          if(active2[8])
            runEruptions();

          if(active2[9])
            runMeteorWave();

          if(active2[10])
            runGroundBursts();

          if(active2[11])
            runStrikeBarrage();

          if(active2[12])
            updateParticles();

          // Ability 14 is type 27's heal; updateMode starts it at 20 ticks.
          if(active2[13])
          {
            if(timer > 0)
            {
              // With timer counting down, the heal of 100 (damage -100) fires when timer is 17.
              if(20 - timer == 3)
              {
                int damage = -100;
                // A negative amount heals through adjustHealth and shows as a kind 1 number.
                adjustHealth(damage, 0);
              }

              timer--;
              if(timer <= 0 || body.animEnded)
              {
                // Releases the shared claim only if this foe held it.
                if(instance == this)
                  instance = null;
                timer = 0;
                finished = true;
                active2[13] = false;
              }
            }
          }

          // Ability 15 regroups copies, 16 places summons, 17 is the timed flash blow handled
          // inline, 18 regroups through updateMove, 19 spins the burst and 20 is the closing
          // strike.
          if(active2[14])
            updateStrike();

          if(active2[15])
            arrangeSummons();

          if(active2[16])
          {
            if(timer > 0)
            {
              // This hits when timer is 2.
              if(12 - timer == 10)
                GameLogic.takeDamage(strength); //inflict the blow near the end.

              timer--;
              if(timer <= 0)
              {
                active2[abilityId - 1] =  false;
                finished = true;
              }
            }
          }

          if(active2[17])
            updateMove();

          if(active2[18])
            updateBurst();

          if(active2[19])
            updateFinish();
        }
      }
      catch(Exception e)
      {
        System.out.println("Foe::runWave() " + e);
      }

      // Mode 4 means defeated and hidden. A respawning foe waits 500 frames, returns to its origin
      // and plays the aura; spawnTimer then revives it through resetMovement.
      if(mode == 4)
      {
        if(respawn)
        {
          respawnTimer++;
          if(respawnTimer == 500)
          {
            posX = originX;
            posY = originY;
            posZ = 0;
            if(aura == null)
              aura = new Actor();
            aura.sprite = Skill.getEffect(14);
            aura.done = true;
            aura.setAnim(0, true);

            spawnTimer = 12;
          }
        }

        // In mode 4 only type 38 goes on to the rest of the frame; every other type stops here.
        if(foeType != 38)
          return;
      }

      if(health > 0)
      {
        test = 6;

        attackTimer++;
        if(freezeTimer > 0)
          freezeTimer--;
        
        // Off-screen foes (20-pixel margin) skip movement, except types 23 to 37, which always
        // move.
        if(Actor.isOnScreen(body, 20) || (foeType >= 23 && foeType < 38))
        {
          test = 7;

          if(transitionTimer > 0)
          {
            // transitionTimer counts down to a stage transition that fires early once the foe comes
            // within 60 pixels of the player. The y test point is raised by twice currentStage.
            transitionTimer--;

            if(transitionTimer <= 0 || isNearPlayer(posX, posY - (airHeight << 1), 60 << 16))
            {
              test = 8;

              attackTimer = 0;
              elapsed = 0;
              transitionTimer = 0;
              freezeTimer = 100;

              // The countdown, elapsed and freezeTimer reset before the path search, so the new stage
              // starts with a 100-frame freezeTimer.
              findNextPath();
            }
          }
          else
          {
            test = 9;
            updateMovement();
          }
        }

        test = 10;
        // updateAi runs even when movement is skipped, so leaps, teleports and hovering continue
        // off screen.
        updateAi();
        
        test = 11;
        handleStateInput();
      }
      else if(deathDelay == 0)
      {
        // Health is 0 and the death countdown has not started yet.
        if(foeType == 38)
        {
          if(subState == 1)
          {
            // summonCount is static, so a defeat in type 38 takes it from the count shared by every Foe.
            summonCount--;
            // Type 38 plays its death animation and then hides in mode 4 without onTurnEnd, so it
            // grants no reward on this path.
            body.setAnim(1, false);

            subState = 2;
          }
          else if(subState == 2 && body.animEnded)
          {
            mode = 4;
            body.visible = false;
          }
        }
        else
        {
          // In any other type death waits 5 frames, after which deathDelay reaching 0 calls
          // onTurnEnd.
          deathDelay = 5; 
        }
      }

      //Copy the position to the sprite
      body.posX = posX >> 16;
      body.posY = posY >> 16;
      body.posZ = posZ >> 16;
    }
    catch(Exception e)
    {
      System.out.println("Foe.run() :: actor_id = " + foeType + " test = " + test + "  " + e);
    }
  }

  /**
   * Moves the foe one frame. It turns action into a step and applies the type-specific height and
   * walking rules, knockback and the mode 3 attack timeline. It then snaps to waypoints, clamps to
   * the map and resolves tile collisions, or counts idle frames when nothing moved.
   */
  private void updateMovement()
  {
    int dy = 0;
    int dx = 0;

    // The previous position tells whether this frame moved, and it gives runIntoMap the start of
    // its sweep.
    lastX = posX;
    lastY = posY;
    lastZ = posZ;

    // Actions 0 to 3 walk up, down, left and right; 4 and any other value stand still.
    switch(action)
    {
    case 0: dy = -speed; break;
    case 1: dy = speed; break;
    case 2: dx = -speed; break;
    case 3: dx = speed; break;
    }

    // Dive cycle for types 29 and 30. subState 3 rises by 540000 a frame to 60 pixels, 0 roams
    // until attackTimer reaches attackDelay and the shared diveReady allows, 1 falls back, and 2
    // stays grounded so runIntoObject may attack. 3932160 over 540000 is about 7.3, so the fall
    // takes 8 frames.
    if(foeType == 29 || foeType == 30)
    {
      if(subState == 1)
      {
        posZ -= 540000;
        if(posZ <= 0)
        {
          posZ = 0;
          subState = 2;
        }
      }
      else if(subState == 3)
      {
        posZ += 540000;
        if(posZ >= 3932160)
        {
          posZ = 3932160;
          subState = 0;
          diveReady = true;
        }
      }
      else if(subState == 0)
      {
        posX += dx * 15000;
        posY += dy * 15000;

        if(attackTimer >= attackDelay && diveReady)
        {
          diveReady = false;
          subState = 1;
        }
      }
    }
    else if(foeType == 38)
    {
      // Type 38 drops from 60 pixels at 30 pixels a frame, so it lands on the second frame. In
      // mode 4 its respawn comes from this branch, since its respawn flag is off.
      if(mode == 2)
      {
        if(subState == 0)
        {
          posZ -= 30 << 16;

          if(posZ <= 0)
          {
            posZ = 0;
            subState = 1;
          }
        }
      }
      else if(mode == 4)
      {
        // arrangeSummons presets respawnTimer to 500, 498 or 496, so summons reappear on the
        // first, second or fourth frame this branch runs. They then drop from 60 pixels onto the
        // origin set there.
        if(++respawnTimer >= 500)
        {
          resetMovement();
          subState = 0;
          posZ = 60 << 16;
        }
      }
    }
    else if(foeType == 35)
    {
      // Type 35 cycle: subState 1 walks and attacks, and after an attack 2 rises 12 pixels a frame
      // to 60 (5 frames). 3 hovers while summonCount is above 0, 0 descends 24 pixels a frame (3
      // frames), and 4 waits five seconds of wall-clock time.
      if(subState == 4) //wait 5 seconds
      {
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - elapsedTime;

        if(duration >= 5000)
        {
          subState = 1;
          body.setAnim(animFrame2, false);
        }
      }
      else if(subState == 1)
      {
        if(subState != 3 && hurtTimer <= 0)
        {
          posX += dx * 15000;
          posY += dy * 15000;
        }
      }
      else if(subState == 2)
      {
        posZ += 12 << 16;
        if(posZ >= 3932160)
        {
          posZ = 3932160;
          subState = 3;
        }
      }
      else if(subState == 3)
      {
        if(mode != 3)
        {
          posX += dx * 15000;
          posY += dy * 15000;

          if(summonCount <= 0)
            subState = 0;
        }
      }
      else if(subState == 0)
      {
        posZ -= 24 << 16;
        if(posZ <= 0)
        {
          posZ = 0;
          elapsedTime = System.currentTimeMillis();
          subState = 4;

          body.setAnim(12, false);
        }
      }
    }
    else
    {
      // Types 8, 12, 15 and 16 stand still during an attack, and every other type stops walking
      // while hurt.
      if( !((foeType == 8 || foeType == 12 || 
      foeType == 15 || foeType == 16) && mode == 3) && (hurtTimer <= 0))
      {
        posX += dx * 15000;
        posY += dy * 15000;
      }
    }

    // Knockback adds the push on every frame for pushTicks frames, on top of any walking step.
    if(pushTicks > 0)
    {
      pushTicks--;
      if(pushTicks <= 0)
        pushTicks = 0;

      posX += pushX;
      posY += pushY;
    }
    
    // Attack timeline. currentStage counts down between ability steps and elapsed counts attack
    // frames; the first frame raises awaitingInput so handleStateInput picks the attack animation.
    if(mode == 3)
    {      
      currentStage--;
      if(elapsed++ == 0)
        awaitingInput = true;
      // At sprintStart the sprint effect starts once, and sprintStart is spent by setting it to
      // -1.
      if(sprintStart >= 0 && elapsed >= sprintStart)
      {
        isMoving = true;
        sprintStart = -1;
        if(sprintEffect == null)
          sprintEffect = new Actor();
        sprintEffect.sprite = Skill.getEffect(7);
        sprintEffect.setAnim(0, true);
      }
      else if(elapsed >= windupFrames)
      {
        // After the windup the attack resolves. finished keeps it to one resolution, unless a
        // critical melee hit replays it.
        isMoving = false;

        if(finished == false)
        {
          headingToward(true);

          if(attackStyle == 0) //Melee. only do damage on the final hit
          {
            finished = true;
            if(Actor.collides(body, Actor.player, 10) && isPlayerVulnerable())
              GameLogic.takeDamage(strength);

            if(criticalHit)   //one extra strike.
            {
              criticalHit = false;
              finished = false;
              elapsed = 0;
            }
          }
          else if(attackStyle == 3)
          {
            // Ability styles step updateMode whenever currentStage runs out. updateMode reloads
            // currentStage with hitDelay after each launch, which spaces the steps.
            if(currentStage <= 0)
              updateMode();
          }
          else if(attackStyle == 2)
          {
            // The charge resolves at once: runIntoObject already set attackMode 0 and boosted
            // speed, so findNextPath heads for the player's cell.
            finished = true;
            findNextPath();
          }
          else if(attackStyle == 4 || attackStyle == 5)
          {
            if(currentStage <= 0)
              updateMode();
          }
        }
        else
        {
          // Recovery after the attack resolved. Types 29 and 30 start rising back to full height,
          // and type 35 starts its rise with animation 10.
          if(foeType == 29 || foeType == 30)
            subState = 3;

          else if(foeType == 35)
          {
            if(subState == 1)
            {
              body.setAnim(10, false);
              subState = 2;
            }
          }

          // Leaps end here at three quarters of attackDelay, e.g. 40 gives 30 frames, unless
          // updateAi has already landed them and returned to roaming.
          if(attackStyle == 1)
          {
            //Wait till attack is finished.
            if(elapsed >= attackDelay - (attackDelay >> 2))
              startDrift();
          }
          else if(attackStyle == 4)
          {
            // startDrift zeroes attackTimer, so the value is saved and restored to keep the next
            // attack decision on schedule.
            int now = attackTimer;

            startDrift();
            attackTimer = now;
          }
          else if(attackStyle == 2)
          {
            // A charge runs 36 frames. startDrift then restores speed, and attackMode becomes 2,
            // which ends the chase.
            if(elapsed >= 36)
            {
              alerted = false;
              startDrift();
              attackMode = 2;
            }
          }
          else if(elapsed >= windupFrames + attackFrames)
          {
            // Melee and the remaining styles return to roaming after windupFrames + attackFrames,
            // e.g. 4 + 4 = 8 frames.
            startDrift();
            if(attackStyle != 0)
              if(attackMode == 3)
              {
                // With attackMode 3 the teleport countdown starts 14 frames short of attackDelay.
                attackPhase = attackDelay - 14;
                attacking = false;
              }

            // Every such attack is followed by a new roaming destination inside the box.
            findDestPath();
          }
        }
      }
    }

    // During the type 35 pause the crossing, bounds and stall checks are skipped.
    if(foeType == 35)
      if(subState == 4)
        return;

    if(posX != lastX || posY != lastY || posZ != lastZ) //moved this frame
    {
      // Stop on the target point when crossing it this frame
      int overshoot = 0;
      if( ((lastX < targetX) && (posX >= targetX)) || ((lastX > targetX) && (posX <= targetX)))
      {
        // overshoot is the distance past the waypoint divided by the frame step in speed units; a
        // zero step leaves it at 0.
        if(dx != 0)
          overshoot = Math.abs((posX - targetX)/dx);
        posX = targetX;

        // At each waypoint most types may stop to dodge; otherwise the next leg is chosen.
        if(tryStartEscape() == false)
          stepTowardDest();
      }
      else if( ((lastY > targetY) && (posY <= targetY)) || ((lastY < targetY) && (posY >= targetY)))
      {
        if(dy != 0) //Prevent divide zero.
          overshoot = Math.abs((posY - targetY)/dy);

        posY = targetY;
        if(tryStartEscape() == false)
          stepTowardDest();
      }

      // Clamp into the map in 16.16: with 20 columns of 16-pixel tiles the largest x is 20 * (16
      // << 16) - 1.
      if(posX < 0)
        posX = 0;
      else if(posY < 0)
        posY = 0;
      else if(posX >= TileMap.mapWidth * (TileMap.tileWidth << 16))
        posX = TileMap.mapWidth * (TileMap.tileWidth << 16) - 1;
      else if(posY >= TileMap.mapHeight * (TileMap.tileWidth << 16))
        posY = TileMap.mapHeight * (TileMap.tileWidth << 16) - 1;
      if(posZ < 0)
        posZ = 0;

      // Positive while moving: each moving frame adds one, and an idle frame resets the count.
      moveFailCount++;
      // Sweeps from the previous position to this one, pushing the foe out of blocked tiles and
      // checking attack range on each substep.
      runIntoMap();
      // When the waypoint was passed by a margin, the whole update runs once more within this
      // frame, timers included.
      if(overshoot > 0)
      {
        moveFailCount -= overshoot >> 16;
        update();
      }
    }
    else //did not move: after 20 frames pick a new path
    {
      // Idle frames count down from 0. After more than 20 of them the foe picks a new path, unless
      // it is attacking.
      if(moveFailCount > 0)
        moveFailCount  = 0;
      moveFailCount--;

      if(moveFailCount < -20 && mode != 3)
      {
        moveFailCount = 0;
        findNextPath();
      }

      // A standing foe still checks for an attack at its own position.
      runIntoObject(posX, posY, posZ);//check to see if actors in this space.
    }
  }
  
  /**
   * Starts six ticks of damage spread over 60 frames. A call while one runs changes nothing, so it
   * neither stacks nor refreshes.
   */
  public final void startDamageOverTime()
  {
    if(damageOverTime)
      return;
    
    damageOverTime = true;
    impactSide = 0;
    damageOverTimeLeft = 60;
  }


    /**
     * Dodge animation variant, 1 or 2, set by tryStartEscape and cleared once handleStateInput
     * uses it.
     */
    private int hitKind;

    /**
     * Ends the foe: mode 4, respawn timer reset, body hidden and ability cleared. With skipTimers
     * false it then tries to grant experience, story progress, quest updates and drops.
     * updateFinish passes true, so a self-ending strike grants none of these.
     */
    private void onTurnEnd(boolean skipTimers) {
        this.mode = 4;
        this.respawnTimer = 0;
        this.body.visible = false;
        this.clearAbility();

        if (!skipTimers) {
            // Some types share a static countdown: 29/30 use alive29, 33/34 use alive33 and
            // 36/37 use alive36. Only the foe that brings its counter to zero or below goes on
            // to score and drop awards. Every other type goes straight on.
            if (this.foeType == 29 || this.foeType == 30) {
                Foe.diveReady = true;
                if (--Foe.alive29 > 0) {
                    return;
                }
            } else if (this.foeType != 33 && this.foeType != 34) {
                if (this.foeType == 36 || this.foeType == 37) {
                    if (--Foe.alive36 > 0) {
                        return;
                    }
                }
            } else if (--Foe.alive33 > 0) {
                return;
            }

            // Experience is granted before the story and quest steps.
            GameLogic.addExperience(this.expReward);

            // Each counted defeat of a foe whose storyId is listed lowers the story counter. At 0
            // the battle switches to its ending script and clears skills and queued actions.
            if (Game.storyActive) {
                if (GraphicsUtils.indexOf(Game.storyKeys, this.storyId) >= 0) {
                    if (--Game.storyCounter <= 0) {
                        Game.battleScript = Game.battleEndScript;
                        Game.instance.showMessage(LocaleText.translate("STORY_END"));
                        Skill.clearAll();
                        ActionDispatcher.clearAll();
                    }
                }
            }

            // Each notification has its own catch, so a failure in one still lets the next one and
            // the drops run.
            try {
                QuestBoard.instance.onAction(0, this.body.animId, this.posX >> 16, this.posY >> 16);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("RewardTask.watchTaskProcess() :: ").append(e).toString());
            }

            try {
                QuestManager.shared.checkObjectives(this.body.animId, this.posX >> 16, this.posY >> 16);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Task.watchFoeProcess() :: ").append(e).toString());
            }

            try {
                this.spawnAwards();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Foe.genAward() :: ").append(e).append(" ARTICLE_ODDS[").append(this.statsIndex).append("] = ").append(DROP_TABLE[this.statsIndex]).toString());
            }
        }
    }

    /**
     * Cancels the current ability. It resets the parts, timers and flash, and releaseResources
     * drops the wave sprites and any shared claim.
     */
    private void clearAbility() {
        this.animFrame = 0;
        this.isMoving = false;
        this.alerted = false;
        this.damageOverTime = false;
        this.abilityId = 0;
        this.timer = 0;
        this.partCount = 0;
        this.releaseResources();
    }

    /**
     * Marks each wave sprite not done so it stops drawing before the array is dropped, then gives
     * up the claim on instance only if this foe holds it.
     */
    private void releaseResources() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i].done = false;
            }
            this.sprites = null;
        }

        if (this.equals(Foe.instance)) {
            Foe.instance = null;
        }
    }

    /**
     * Walks the row two entries at a time and creates each award at the foe's pixel position.
     */
    private void spawnAwards() {
        short[] table = DROP_TABLE[this.statsIndex];
        int i = 0;
        while (i < table.length) {
            short awardId = table[i],
                    odds = table[i + 1];

            // Odds above 100 give extra rolls: 250 drops twice for sure (rolls at 250 and 150) and
            // a third time on the roll at 50. GameLogic.dropBonus lowers each roll. With odds 30 and
            // GameLogic.dropBonus 10 the roll spans -10 to 89, so the chance is about 40%.
            while (odds > 0) {
                if (GraphicsUtils.randomInt(0, 99) - GameLogic.dropBonus < odds) {
                    Award.createAward(awardId, this.posX >> 16, this.posY >> 16, true);
                }
                odds -= 100;
            }
            i += 2;
        }
    }

    /**
     * Puts a floating number in the first free slot. Its lifetime is 6 frames when isItem is set,
     * else 5, and seasonId is its kind (adjustHealth passes 1 for heals). A zero amount is
     * skipped, and when all five slots are busy the number is dropped.
     */
    private void addWaypoint(boolean isItem, int name, int seasonId) {
        if (name == 0) {
            return;
        }
        for (int i = 0; i < this.damageNumbers.length; i++) {
            if (this.damageNumbers[i][0] <= 0) {
                this.damageNumbers[i][0] = isItem ? 6 : 5;
                this.damageNumbers[i][1] = name;
                this.damageNumbers[i][2] = seasonId;
                return;
            }
        }
    }

    /**
     * This brings the foe back in mode 2 at full health with no pending damage numbers. Types 15
     * and 16 start hidden and with no chase.
     */
    private void resetMovement() {
        // Mode 2 and full health; startDrift resets speed and the attack counters.
        this.mode = 2;
        this.body.visible = true;
        this.health = this.maxHealth;
        this.attackTimer = 0;
        this.hurtTimer = 0;
        this.bleedTime = 0;
        this.pushTicks = 0;
        this.deathDelay = 0;
        this.skillLink = null;
        this.display = null;
        this.startDrift();

        // All five damage-number slots are emptied, so none carries over into the new life.
        for (int i = 0; i < this.damageNumbers.length; i++) {
            int[] row = this.damageNumbers[i];
            this.damageNumbers[i][2] = 0;
            this.damageNumbers[i][1] = 0;
            row[0] = 0;
        }

        if (this.foeType == 15 || this.foeType == 16) {
            this.body.visible = false;
            this.subState = 0;
        }
    }

    /**
     * Plays the respawn aura and sets spawnTimer to 12, so update also revives the foe through
     * resetMovement during the timer's last 8 frames.
     */
    public final void showDeathEffect() {
        if (this.aura == null) {
            this.aura = new Actor();
        }
        this.aura.sprite = Skill.getEffect(14);
        this.aura.done = true;
        this.aura.setAnim(0, true);
        this.spawnTimer = 12;
    }

    /**
     * Chooses where to go next. Chasers (attackMode 0) on the player's layer head for the centre
     * of the player's cell unless they are already in it. Otherwise a foe standing on its
     * destination gets a new one from findDestPath, and a foe still travelling keeps its course.
     */
    private void findNextPath() {
        try {
            this.hasMoveTarget = false;

            if (this.attackMode != 0) {
                this.findDestPath();
            } else {
                int px = Foe.toCellIndex(GameLogic.posX);
                int py = Foe.toCellIndex(GameLogic.posY);
                boolean flag;

                if (Foe.toCellIndex(this.posX) == px && Foe.toCellIndex(this.posY) == py
                        || Actor.player.layer != this.body.layer) {
                    flag = false;
                } else {
                    // Cell centre in 16.16: with 16-pixel tiles, cell 5 gives 5 * (16 << 16) + (8
                    // << 16), which is 88 pixels.
                    this.setDestination(
                            (px * (TileMap.tileWidth << 16)) + (TileMap.tileWidth << 15),
                            (py * (TileMap.tileHeight << 16)) + (TileMap.tileHeight << 15));
                    flag = true;
                }

                if (!flag && this.posX == this.destX && this.posY == this.burstCount) {
                    this.findDestPath();
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Foe::findNextPath() ").append(e).toString());
        }
    }

    /**
     * Picks a destination cell in the roaming box, slides it along its row to a run of
     * footprintWidth passable tiles, and sets it as the destination in 16.16. Exceptions are
     * logged and leave the old destination in place.
     */
    private void findDestPath() {
        try {
            int w = this.maxX - this.minX,
                h = this.maxY - this.minY, x, y;

            if (this.attackMode == 0) {
                int px = Foe.toCellIndex(GameLogic.posX);
                int py = Foe.toCellIndex(GameLogic.posY);

                // flag is true when the player is on another layer. Then a player cell inside the
                // box yields a cell within one of it; otherwise any cell in the box is drawn.
                boolean flag = Actor.player.layer != this.body.layer;

                if (flag && px >= this.minX && px <= this.maxX && py >= this.minY && py <= this.maxY) {
                    x = px + GraphicsUtils.randomInt(-1, 1);
                    y = py + GraphicsUtils.randomInt(-1, 1);
                } else {
                    x = GraphicsUtils.randomInt(0, w) + this.minX;
                    y = GraphicsUtils.randomInt(0, h) + this.minY;
                }
            } else {
                boolean flag0 = false, flag1 = false;

                int w2 = w >> 1, h2 = h >> 1;

                // centre of the roaming area, in fixed point
                int cx = this.minX + w2,
                        cy = this.minY + h2;

                cx *= TileMap.tileWidth << 16;
                cy *= TileMap.tileHeight << 16;

                if (GameLogic.posX > cx) {
                    flag0 = true;
                }
                if (Foe.aimTargetY() > cy) {
                    flag1 = true;
                }

                boolean flag2 = false,
                        flag3 = false;
                if (this.posX > cx) {
                    flag2 = true;
                }
                if (this.posY > cy) {
                    flag3 = true;
                }

                // same quadrant as the player
                if (flag2 == flag0 && flag3 == flag1) {
                    boolean flipped = false;
                    if (GraphicsUtils.randomInt(0, 1) == 0) {
                        flipped = true;
                    }
                    if (GraphicsUtils.randomInt(0, 1) == 0) {
                        flipped = true;
                    }
                    if (!flipped) {
                        GraphicsUtils.randomInt(0, 1);
                    }
                }

                GraphicsUtils.randomInt(0, w2);
                GraphicsUtils.randomInt(0, h2);

                // The cell used is drawn from the whole box, maxX and maxY included.
                x = GraphicsUtils.randomInt(this.minX, this.maxX);
                y = GraphicsUtils.randomInt(this.minY, this.maxY);
            }

            int f = 0;

            // move x to the end of a run of footprintWidth accepted tiles in its row, left first
            if (y >= 0 && x >= 0 && x < TileMap.mapWidth && y < TileMap.mapHeight) {
                int tile = y * TileMap.mapWidth + x;
                boolean flag = false;
                int i = 0, ti = tile;

                // f records which scan found the run: 2 for the leftward scan, 1 for the rightward
                // one, and 0 when neither did or the cell lies off the map.
                for (int k = x; k >= 0 && !flag && this.body.isTilePassable(ti--); --k) {
                    ++i;
                    if (i == this.footprintWidth) {
                        x = k;
                        flag = true;
                        f = 2;
                    }
                }

                if (!flag) {
                    i = 0;
                    ti = tile;
                    int k = x;

                    for (; k < TileMap.mapWidth && !flag && this.body.isTilePassable(ti++); ++k) {
                        ++i;
                        if (i == this.footprintWidth) {
                            x = k;
                            flag = true;
                            f = 1;
                        }
                    }
                }
            }

            int cx = x * (TileMap.tileWidth << 16);
            int cy = y * (TileMap.tileHeight << 16);

            // y always lands on the centre of its row.
            cy += TileMap.tileHeight << 15;

            // f 0 centres on the tile. f 2 starts halfWidth to the right of the run's left tile,
            // and f 1 pulls back from the right tile by halfWidth less one tile.
            switch (f) {
                case 0:
                    cx += TileMap.tileWidth << 15;
                    break;
                case 1:
                    cx += -(this.halfWidth - (TileMap.tileWidth << 16));
                    break;
                case 2:
                    cx += this.halfWidth;
                    break;

            }

            this.setDestination(cx, cy);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Foe::findDesPath() ").append(e).toString());
        }
    }

    /**
     * Clears any detour target, stores the destination and starts the first leg at once.
     */
    private void setDestination(int destX2, int destY2) {
        this.hasMoveTarget = false;
        this.destX = destX2;
        this.burstCount = destY2;
        this.stepTowardDest();
    }

    /**
     * Plans one leg. On the axis with the larger gap it targets the centre of the neighbouring
     * cell, capped at the destination, and turns through setState; a step that would leave the
     * roaming box picks a new destination instead. Example with 16-pixel tiles in cell 4:
     * rightward targets 4 * 16 + 16 + 8 = 88 pixels, leftward 4 * 16 - 8 = 56.
     */
    private void stepTowardDest() {

        // Arrived, so a new plan is chosen.
        if (this.posX == this.destX && this.posY == this.burstCount) {
            this.findNextPath();
            return;
        }

        this.action = 4;

        if (!this.hasMoveTarget) {
            int dx = this.destX - this.posX,
                    dy = this.burstCount - this.posY;

            if (Math.abs(dx) > Math.abs(dy)) {
                this.targetX = Foe.toCellIndex(this.posX);

                if (dx > 0) {
                    if (this.targetX + 1 > this.maxX) {
                        this.findDestPath();
                        return;
                    } else {
                        this.setState(3);
                    }

                    this.targetX *= TileMap.tileWidth << 16;
                    this.targetX += (TileMap.tileWidth << 16) + (TileMap.tileWidth << 15);

                    if (this.targetX > this.destX) {
                        this.targetX = this.destX;
                    }
                } else {
                    if (this.targetX - 1 < this.minX) {
                        this.findDestPath();
                        return;
                    } else {
                        this.setState(2);
                    }

                    this.targetX *= TileMap.tileWidth << 16;
                    this.targetX -= TileMap.tileWidth << 15;

                    if (this.targetX < this.destX) {
                        this.targetX = this.destX;
                    }
                }
            } else {
                if (dy == 0) {
                    return;
                }

                this.targetY = Foe.toCellIndex(this.posY);

                if (dy > 0) {
                    if (this.targetY + 1 > this.maxY) {
                        this.findDestPath();
                        return;
                    } else {
                        this.setState(1);
                    }

                    // Vertical legs also size cells with tileWidth, the same unit that toCellIndex
                    // uses for both axes.
                    this.targetY *= TileMap.tileWidth << 16;
                    this.targetY += (TileMap.tileWidth << 16) + (TileMap.tileWidth << 15);
                } else {
                    if (this.targetY - 1 < this.minY) {
                        this.findDestPath();
                        return;
                    } else {
                        this.setState(0);
                    }

                    this.targetY *= TileMap.tileWidth << 16;
                    this.targetY -= TileMap.tileWidth << 15;
                }
            }
        } else if (this.animFrame2 == 0 || this.animFrame2 == 1) {
            // Detour mode: a vertical facing switches to a horizontal leg toward destX, and a
            // horizontal facing to a vertical leg toward the destination row.
            this.targetX = Foe.toCellIndex(this.destX) * (TileMap.tileWidth << 16);

            if (this.destX < this.posX) {
                this.setState(2);
                this.targetX -= (TileMap.tileWidth << 16) - this.halfWidth;
                if (this.targetX < this.destX) {
                    this.targetX = this.destX;
                }
            } else {
                this.setState(3);
                this.targetX += this.halfWidth << 1;
                if (this.targetX > this.destX) {
                    this.targetX = this.destX;
                }
            }
        } else {
            this.targetY = (Foe.toCellIndex(this.burstCount) * (TileMap.tileWidth << 16))
                    + (TileMap.tileWidth << 15);

            if (this.targetY < this.posY) {
                this.setState(0);
            } else {
                this.setState(1);
            }
        }
    }

    /**
     * True only in the relocation window, attackPhase 1 to 6, and only until facingLeft records
     * that the foe has moved.
     */
    private boolean canAct() {
        if (!this.facingLeft && this.attackPhase < 7 && this.attackPhase > 0) {
            return true;
        }

        return false;
    }

    /**
     * At a waypoint this may stand the foe still for a dodge instead of taking the next leg.
     * Returning true makes the caller skip stepTowardDest.
     */
    private boolean tryStartEscape() {

        // Types 23 to 37 never start this.
        if (this.foeType >= 23 && this.foeType < 38) {
            return false;
        }

        // 3932160 is 60 << 16, which is 60 pixels in fixed point, measured from a point 2 *
        // airHeight above the foe. This needs mode 2, transitionTimer at zero or less, and a
        // one-in-three roll.
        if (this.mode == 2 && !this.isNearPlayer(this.posX, this.posY - (this.airHeight << 1), 3932160)
                && this.transitionTimer <= 0 && GraphicsUtils.randomInt(0, 2) == 0) {
            this.dodgeTimer = 20 + GraphicsUtils.randomInt(0, 40);
            this.hitKind = 1;
            // dodgeTimer is 20 plus a random 0 to 40 roll. Above 36, a coin flip raises hitKind
            // to 2.
            if (this.dodgeTimer > 36 && GraphicsUtils.randomInt(0, 1) == 0) {
                this.hitKind = 2;
            }
            // With action 4 the foe stops. After more than 20 idle frames updateMovement calls
            // findNextPath, which ends the pause.
            this.action = 4;
            return true;
        }

        return false;
    }

	/**
	 * Shared by every Foe. In types 29, 30, 33 and 37, while another foe holds it, that foe's
	 * draw is replaced by one fixed attack. Several choices in types 29, 30, 33, 36 and 37 claim
	 * it by storing this.
	 */

	// Picks the next attack for the foe's type; seeds selects which set of patterns may be drawn.
	private void configure(int seeds) {
		// Stays null unless the inner seeds switch assigns it. Types 23 to 27, 31 and 32 (when no
		// burst is pending) need seeds of 0, 1 or 2 to index into it.
		int[] stanceReference = null;
		// Drawn on every call, before any early return. Only types 12, 21 and 22 read it,
		// choosing between their two delay variants.
		int disposition = GraphicsUtils.randomInt(0, 1);
		// Foes outside the player's area skip selection in types below 23. From type 23 up they
		// choose regardless of area.
		if (Actor.player.layer != body.layer && foeType < 23) {
			return;
		}

		// Each case sets strength and the attack fields for one choice. From type 23 up, most
		// types draw uniformly from a list chosen by seeds.
		switch (foeType) {
			case 6:
			case 7:
				// Only seeds of zero or below get past here. Type 15 uses the same gate.
				if (seeds > 0) {
					return;
				}
				break;
			case 8:
			case 9:
			case 10:
				if (seeds == 2) {
					return;
				}
				// Types 8 to 11 keep their table attack and rebuild its parts for each use.
				allocateParts(STATS_SHORTS[statsIndex][11], STATS_SHORTS[statsIndex][13]);
				break;
			case 11:
				if (seeds == 2) {
					return;
				}
				allocateParts(STATS_SHORTS[statsIndex][11], STATS_SHORTS[statsIndex][13]);
				break;
			case 12:
				if (seeds == 2) {
					return;
				}
				if (disposition == 0) {
					// Type 12 scales by titleRank capped at 99, not by hero level. Choice 0 fires
					// 3 shots of ability 6 with a 5-frame gap, and the other fires one heart shot
					// of ability 4.
					this.strength = 10 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.hitDelay = 5;
					allocateParts(3, 6);
					break;
				}
				this.strength = 8 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
				allocateParts(1, 4);
				break;
			case 14:
				// Integer division: a maxHealth of 103 gives a threshold of 20. Above the
				// threshold nothing is assigned, but the trailing steps after the switch still
				// run.
				if (this.health <= this.maxHealth / 5) {
					// Ability 20 is the closing strike in updateFinish, which ends the foe without
					// reward.
					this.strength = 30 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.abilityId = 20;
					this.attackStyle = 3;
				}
				break;
			case 15:
				if (seeds > 0) {
					return;
				}
				// These timings match handleStateInput's surfacing steps at elapsed 1 and 8.
				this.windupFrames = 18;
				this.attackFrames = 30;
				break;
			case 16:
				// Type 16 acts on seeds 0 and 1 only. Seed 1 also reapplies the table
				// reflections; any other seed returns without the trailing steps.
				if (seeds == 0) {
					this.windupFrames = 18;
					this.attackFrames = 30;
					break;
				}
				if (seeds == 1) {
					this.windupFrames = 18;
					this.attackFrames = 30;
					allocateParts(STATS_SHORTS[statsIndex][11], STATS_SHORTS[statsIndex][13]);
					break;
				}
				return;
			case 18:
				if (seeds == 0) {
					// Seed 0 charges (style 2) and seed 1 leaps (style 1); other seeds return
					// without attacking.
					this.strength = 45 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.attackStyle = 2;
					break;
				}
				if (seeds == 1) {
					this.strength = 55 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.attackStyle = 1;
					break;
				}
				return;
			case 19:
				if (seeds == 0) {
					// Types 19 and 20 hit in melee at seed 0 and charge at seed 1.
					this.strength = 70 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.attackStyle = 0;
					break;
				}
				if (seeds == 1) {
					this.strength = 75 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.attackStyle = 2;
					break;
				}
				return;
			case 20:
				if (seeds == 0) {
					this.strength = 70 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.attackStyle = 0;
					break;
				}
				if (seeds == 1) {
					this.strength = 75 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.attackStyle = 2;
					break;
				}
				return;
			case 21:
				if (seeds == 2) {
					return;
				}
				// Types 21 and 22 flip a coin between a charge and a leap.
				if (disposition == 0) {
					this.strength = 70 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.attackStyle = 2;
					break;
				}
				this.strength = 75 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
				this.attackStyle = 1;
				break;
			case 22:
				if (seeds == 2) {
					return;
				}
				if (disposition == 0) {
					this.strength = 90 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
					this.attackStyle = 2;
					break;
				}
				this.strength = 95 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
				this.attackStyle = 1;
				break;
			case 23: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
					case 2:
						stanceReference = new int[]{1, 2};
						break;
					default:
						break;
				}
				int choice;
				// With seeds 1 or 2 the list is {1, 2}, so the draw between 0 and 1 picks a leap
				// or the line burst.
				if ((choice = stanceReference[GraphicsUtils.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.strength = 82;
					this.attackStyle = 0;
					break;
				}
				if (choice == 1) {
					this.strength = 56;
					// A leap with no windup starts moving on its first frame and shows no sprint
					// effect.
					this.windupFrames = 0;
					this.sprintStart = -1;
					this.attackStyle = 1;
					break;
				}
				if (choice == 2) {
					this.strength = 72;
					this.abilityId = 7;
					this.projectileSpeed = 10;
					this.partCount = 8;
					this.windupFrames = 11;
					// The line burst: 8 parts of ability 7, with the sprint effect from frame 3
					// and resolution after frame 11.
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{-28, -48}, {19, -57}, {15, -52}, {-15, -52}};
					// This must come after partCount and abilityId are assigned, because it is
					// passed the values just stored in those fields.
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
				}
				break;
			}
			case 24: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
						stanceReference = new int[]{3};
						break;
					case 2:
						stanceReference = new int[]{1, 2};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[GraphicsUtils.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.strength = 164;
					this.attackStyle = 0;
					break;
				}
				if (choice == 1) {
					this.strength = 112;
					this.windupFrames = 0;
					this.sprintStart = -1;
					this.attackStyle = 1;
					break;
				}
				if (choice == 2) {
					this.strength = 144;
					this.abilityId = 7;
					this.projectileSpeed = 10;
					this.partCount = 8;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{-28, -48}, {19, -57}, {15, -52}, {-15, -52}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 3) {
					// Type 24's seed 1 always charges.
					this.strength = 60;
					this.attackStyle = 2;
				}
				break;
			}
			case 25: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
						stanceReference = new int[]{2};
						break;
					case 2:
						stanceReference = new int[]{1};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[GraphicsUtils.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.strength = 95;
					this.attackStyle = 0;
					break;
				}
				if (choice == 1) {
					this.strength = 30;
					this.abilityId = 8;
					this.projectileSpeed = 10;
					this.partCount = 3;
					this.windupFrames = 10;
					this.sprintStart = 2;
					this.spawnOffsets = new int[][]{{-12, -16}, {12, -16}, {-12, -16}, {12, -16}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 2) {
					this.strength = 82;
					this.abilityId = 9;
					this.projectileSpeed = 10;
					this.partCount = 24;
					this.windupFrames = 10;
					this.sprintStart = 2;
					this.spawnOffsets = new int[][]{{12, -54}, {-12, -54}, {12, -54}, {-12, -54}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
				}
				break;
			}
			case 26: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
						stanceReference = new int[]{2, 3};
						break;
					case 2:
						stanceReference = new int[]{1};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[GraphicsUtils.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.strength = 190;
					this.attackStyle = 0;
					break;
				}
				if (choice == 1) {
					this.strength = 60;
					this.abilityId = 8;
					this.projectileSpeed = 10;
					this.partCount = 3;
					this.windupFrames = 10;
					this.sprintStart = 2;
					this.spawnOffsets = new int[][]{{-12, -16}, {12, -16}, {-12, -16}, {12, -16}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 2) {
					this.strength = 164;
					this.abilityId = 9;
					this.projectileSpeed = 10;
					this.partCount = 24;
					this.windupFrames = 10;
					this.sprintStart = 2;
					this.spawnOffsets = new int[][]{{12, -54}, {-12, -54}, {12, -54}, {-12, -54}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 3) {
					this.strength = 210;
					this.windupFrames = 0;
					this.attackStyle = 2;
				}
				break;
			}
			case 27: {
				// Every fifth hit taken makes type 27 heal through ability 14 with style 4, and
				// the count restarts.
				if (comboCount >= 5) {
					this.comboCount = 0;
					this.strength = -300;
					this.abilityId = 14;
					this.partCount = 0;
					this.attackStyle = 4;
					break;
				}
				switch (seeds) {
					case 0:
					case 1:
						stanceReference = new int[]{0, 1, 2};
						break;
					case 2:
						stanceReference = new int[]{0, 2};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[GraphicsUtils.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.strength = 120;
					this.abilityId = 6;
					this.projectileSpeed = 10;
					this.partCount = 3;
					this.hitDelay = 5;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{-2, -60}, {-2, -60}, {-2, -60}, {-2, -60}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 1) {
					this.strength = 92;
					this.abilityId = 9;
					this.projectileSpeed = 10;
					this.partCount = 24;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.hitDelay = 60;
					this.spawnOffsets = new int[][]{{-2, -60}, {-2, -60}, {-2, -60}, {-2, -60}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 2) {
					this.strength = 108;
					this.abilityId = 10;
					this.projectileSpeed = 10;
					this.partCount = 11;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{-2, -60}, {-2, -60}, {-2, -60}, {-2, -60}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
				}
				break;
			}
			case 29: {
				// This is a one-shot change. Clearing canTransform stops it from repeating. No
				// strength is assigned here, so the previous strength stays. With maxHealth
				// 101 the threshold is 50.
				if (canTransform && health <= maxHealth / 2) {
					this.canTransform = false;
					this.abilityId = 15;
					this.partCount = 0;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				int choice;
				if (instance != null && instance != this) {
					choice = 0;
				} else {
					int[] choices = {0, 1, 2};
					choice = choices[GraphicsUtils.randomInt(0, choices.length - 1)];
				}
				if (choice == 0) {
					this.strength = 30;
					this.abilityId = 11;
					this.projectileSpeed = 10;
					this.partCount = 1;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 1) {
					this.strength = 128;
					this.abilityId = 5;
					this.projectileSpeed = 10;
					this.partCount = 16;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					allocateParts(partCount, abilityId);
					// Choices 1 and 2 store this in instance while choice 0 does not, so a foe
					// forced to 0 never displaces the holder.
					instance = this;
					this.attackStyle = 3;
					break;
				}
				if (choice == 2) {
					this.strength = 40;
					this.abilityId = 8;
					this.projectileSpeed = 10;
					this.partCount = 3;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
				}
				break;
			}
			case 30: {
				if (canTransform && health <= maxHealth / 2) {
					this.canTransform = false;
					this.abilityId = 15;
					this.partCount = 0;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				int choice;
				// Same forcing as type 29. Here choices 1, 2 and 3 claim instance.
				if (instance != null && instance != this) {
					choice = 0;
				} else {
					int[] choices = {0, 1, 2, 3};
					choice = choices[GraphicsUtils.randomInt(0, choices.length - 1)];
				}
				if (choice == 0) {
					this.strength = 60;
					this.abilityId = 11;
					this.projectileSpeed = 10;
					this.partCount = 1;
					this.windupFrames = 17;
					this.sprintStart = 5;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 1) {
					this.strength = 256;
					this.abilityId = 5;
					this.projectileSpeed = 10;
					this.partCount = 16;
					this.windupFrames = 17;
					this.sprintStart = 5;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
					break;
				}
				if (choice == 2) {
					this.strength = 80;
					this.abilityId = 8;
					this.projectileSpeed = 10;
					this.partCount = 3;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
					break;
				}
				if (choice == 3) {
					this.strength = 216;
					this.abilityId = 10;
					this.projectileSpeed = 10;
					this.partCount = 11;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -24}, {0, -24}, {0, -24}, {0, -24}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
				}
				break;
			}
			case 31: {
				switch (seeds) {
					case 0:
						stanceReference = new int[]{0};
						break;
					case 1:
					case 2:
						stanceReference = new int[]{1, 2, 3};
						break;
					default:
						break;
				}
				int choice;
				if ((choice = stanceReference[GraphicsUtils.randomInt(0, stanceReference.length - 1)]) == 0) {
					this.strength = 146;
					this.attackStyle = 0;
					break;
				}
				if (choice == 1) {
					this.strength = 96;
					this.windupFrames = 0;
					this.sprintStart = -1;
					this.attackStyle = 1;
					break;
				}
				if (choice == 2) {
					this.strength = 122;
					this.abilityId = 9;
					this.projectileSpeed = 10;
					this.partCount = 24;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.hitDelay = 60;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 3) {
					this.strength = 50;
					this.abilityId = 8;
					this.projectileSpeed = 10;
					this.partCount = 3;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.hitDelay = 60;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
				}
				break;
			}
			case 32: {
				int choice;
				// Type 32 chains leaps. The first leap sets bonusTimer to 3 and spends one, and
				// the following decrements force two more, so three leaps run in a row before the
				// list is used again.
				if (bonusTimer > 0) {
					choice = 1;
				} else {
					switch (seeds) {
						case 0:
							stanceReference = new int[]{0};
							break;
						case 1:
						case 2:
							stanceReference = new int[]{1, 2, 3, 4};
							break;
						default:
							break;
					}
					choice = stanceReference[GraphicsUtils.randomInt(0, stanceReference.length - 1)];
				}
				if (choice == 0) {
					this.strength = 292;
					this.attackStyle = 0;
					break;
				}
				if (choice == 1) {
					this.strength = 192;
					this.windupFrames = 0;
					this.sprintStart = -1;
					if (bonusTimer == 0) {
						this.bonusTimer = 3;
					}
					bonusTimer--;
					this.attackStyle = 1;
					break;
				}
				if (choice == 2) {
					this.strength = 244;
					this.abilityId = 9;
					this.projectileSpeed = 10;
					this.partCount = 24;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.hitDelay = 60;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 3) {
					this.strength = 100;
					this.abilityId = 8;
					this.projectileSpeed = 10;
					this.partCount = 3;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.hitDelay = 60;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 4) {
					this.strength = 232;
					this.abilityId = 7;
					this.projectileSpeed = 10;
					this.partCount = 8;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{0, -60}, {0, -60}, {20, -64}, {-20, -64}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
				}
				break;
			}
			case 33: {
				// Multiplying before dividing keeps the fraction exact: a maxHealth of 250
				// gives a threshold of 150. The product overflows int once maxHealth exceeds
				// 35791394.
				if (canTransform && health <= maxHealth * 60 / 100) {
					this.canTransform = false;
					this.abilityId = 15;
					this.partCount = 0;
					this.windupFrames = 10;
					this.sprintStart = 2;
					this.spawnOffsets = new int[][]{{-18, -28}, {-18, -28}, {-18, -28}, {-18, -28}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				int choice;
				if (instance != null && instance != this) {
					// Choice 2 does not claim instance, so a forced type 33 leaves the holder in
					// place.
					choice = 2;
				} else {
					int[] choices = {0, 1, 2};
					choice = choices[GraphicsUtils.randomInt(0, choices.length - 1)];
				}
				if (choice == 0) {
					this.strength = 310;
					this.abilityId = 12;
					this.projectileSpeed = 10;
					this.partCount = 19;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{-18, -28}, {-18, -28}, {-18, -28}, {-18, -28}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
					break;
				}
				if (choice == 1) {
					this.strength = 260;
					this.abilityId = 13;
					this.projectileSpeed = 10;
					this.partCount = 27;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{-18, -28}, {-18, -28}, {-18, -28}, {-18, -28}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
					break;
				}
				if (choice >= 2) {
					this.strength = 180;
					this.abilityId = 6;
					this.projectileSpeed = 10;
					this.partCount = 3;
					this.hitDelay = 5;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{-18, -28}, {-18, -28}, {-18, -28}, {-18, -28}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
				}
				break;
			}
			case 35: {
				// While walking in subState 1, type 35 always summons through ability 16 and deals
				// no damage itself.
				if (subState == 1) {
					this.strength = 0;
					this.abilityId = 16;
					this.projectileSpeed = 10;
					this.partCount = 0;
					this.windupFrames = 13;
					this.sprintStart = 5;
					this.spawnOffsets = new int[][]{{-1, -40}, {-1, -40}, {-1, -40}, {-1, -40}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				int[] choices = {0, 1, 2};
				int choice;
				if ((choice = choices[GraphicsUtils.randomInt(0, choices.length - 1)]) == 0) {
					this.strength = 420;
					this.abilityId = 12;
					this.projectileSpeed = 10;
					this.partCount = 19;
					this.windupFrames = 13;
					this.sprintStart = 5;
					this.spawnOffsets = new int[][]{{-1, -40}, {-1, -40}, {-1, -40}, {-1, -40}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 1) {
					this.strength = 330;
					this.abilityId = 13;
					this.projectileSpeed = 10;
					this.partCount = 27;
					this.windupFrames = 13;
					this.sprintStart = 5;
					this.spawnOffsets = new int[][]{{-1, -40}, {-1, -40}, {-1, -40}, {-1, -40}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 2) {
					this.strength = 280;
					this.abilityId = 10;
					this.projectileSpeed = 10;
					this.partCount = 11;
					this.windupFrames = 13;
					this.sprintStart = 5;
					this.spawnOffsets = new int[][]{{-1, -40}, {-1, -40}, {-1, -40}, {-1, -40}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
				}
				break;
			}
			case 36: {
				// Unlike its neighbours, type 36 never checks instance. Choice 3 claims it even
				// while another foe holds it.
				int[] choices = {0, 1, 2, 3};
				int choice;
				if ((choice = choices[GraphicsUtils.randomInt(0, choices.length - 1)]) == 0) {
					this.strength = 520;
					this.abilityId = 12;
					this.projectileSpeed = 10;
					this.partCount = 19;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 1) {
					this.strength = 430;
					this.abilityId = 13;
					this.projectileSpeed = 10;
					this.partCount = 27;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 2) {
					this.strength = 380;
					this.abilityId = 10;
					this.projectileSpeed = 10;
					this.partCount = 11;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				if (choice == 3) {
					this.strength = 480;
					// Ability 17 is the 12-tick flash blow started by startDelay.
					this.abilityId = 17;
					this.projectileSpeed = 10;
					this.partCount = 0;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
				}
				break;
			}
			case 37: {
				// With maxHealth 99, integer division gives a threshold of 49. canTransform is
				// cleared so this fires once.
				if (canTransform && health <= maxHealth * 50 / 100) {
					this.canTransform = false;
					// Ability 18 regroups a partner twice through updateMove.
					this.abilityId = 18;
					this.partCount = 0;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
					break;
				}
				int choice;
				if (instance != null && instance != this) {
					choice = 4;
				} else {
					int[] choices = {0, 1, 2, 3, 4};
					choice = choices[GraphicsUtils.randomInt(0, choices.length - 1)];
				}
				if (choice == 0) {
					this.strength = 550;
					this.abilityId = 12;
					this.projectileSpeed = 10;
					this.partCount = 19;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
					break;
				}
				if (choice == 1) {
					this.strength = 480;
					this.abilityId = 13;
					this.projectileSpeed = 10;
					this.partCount = 27;
					this.windupFrames = 11;
					this.sprintStart = 3;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
					break;
				}
				if (choice == 2) {
					this.strength = 420;
					this.abilityId = 10;
					this.projectileSpeed = 10;
					this.partCount = 11;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
					break;
				}
				if (choice == 3) {
					this.strength = 520;
					this.abilityId = 17;
					this.projectileSpeed = 10;
					this.partCount = 0;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					instance = this;
					this.attackStyle = 3;
					break;
				}
				if (choice == 4) {
					this.strength = 380;
					// Choice 4 is the forced pick while another foe holds instance, and it does
					// not claim instance itself.
					this.abilityId = 19;
					this.projectileSpeed = 10;
					this.partCount = 3;
					this.windupFrames = 16;
					this.sprintStart = 4;
					this.spawnOffsets = new int[][]{{0, -36}, {0, -36}, {0, -36}, {0, -36}};
					allocateParts(partCount, abilityId);
					this.attackStyle = 3;
				}
				break;
			}
			// Type 38 returns before the trailing steps, so nothing is chosen or reset.
			case 38:
				return;
			// Types without a case, such as 13, 17, 28 and 34, change no attack fields but still
			// run the trailing steps.
			default:
				break;
		}
		// Trailing steps: stop at the current spot, face the player and enter the attack timeline.
		stopMoving();
		walk();
		this.mode = 3;
	}

/**
 * Enemy controller: facing, movement targets and attack launching.
 */
    private int chargeProgress = 0;
    private int travelledY = 0;
    /**
     * Leap length in frames, windup included. updateAi lands the foe when chargeProgress passes
     * it.
     */
    private int chargeMax = 0;
    // start cell
    private int startX = 0;
    // start cell
    private int startY = 0;
    /**
     * Leap landing point in whole pixels, with destY. deltaX and deltaY hold its offset from the
     * start.
     */
    private int jumpEndX = 0;
    private int destY = 0;
    private int deltaX = 0;
    private int deltaY = 0;

    /** Starts or advances the attack selected by abilityId and marks it as used. */
    private void updateMode() {
        if (abilityId > 0) {
            switch (this.abilityId) {
                case 1:
                case 2:
                case 3:
                    if (this.timer == 0 && (this.abilityId != 1 || Game.frameCounter % 3 == 0)) {
                        if (this.direction3 == 0) {
                            this.partX[this.firedCount] = this.posX - 327680;
                            this.partY[this.firedCount] = this.posY - this.posZ - 983040;
                        } else {
                            this.partX[this.firedCount] = this.posX + 327680;
                            this.partY[this.firedCount] = this.posY - this.posZ - 983040;
                        }
                        int dx = GameLogic.posX - this.partX[0];
                        int dy = aimTargetY() - this.partY[0];
                        int dist = approxDistance(dx, dy);
                        this.partVelX[this.firedCount] = 0;
                        this.partVelY[this.firedCount] = 0;
                        this.active[this.firedCount] = 1;
                        if (dist != 0) {
                            this.partVelX[this.firedCount] = this.projectileSpeed * dx / dist << 16;
                            this.partVelY[this.firedCount] = this.projectileSpeed * dy / dist << 16;
                        }
                        if (this.abilityId == 2) {
                            this.doneFlags[this.firedCount] = false;
                            this.partRange[this.firedCount] = approxDistance(Math.abs(dx), Math.abs(dy));
                            this.anchorX = this.partX[0];
                            this.anchorY = this.partY[0];
                            this.anchorX2 = GameLogic.posX;
                            this.anchorY2 = aimTargetY();
                        }
                        if (++this.firedCount >= this.partCount) {
                            this.timer = 1;
                            this.currentStage = this.hitDelay;
                            if (this.abilityId != 2) {
                                this.finished = true;
                            }
                        }
                    }
                    break;
                case 4:
                    if (this.timer == 0) {
                        if (this.direction3 == 0) {
                            this.partX[this.firedCount] = this.posX - 1179648;
                            this.partY[this.firedCount] = this.posY - this.posZ - 983040;
                        } else {
                            this.partX[this.firedCount] = this.posX + 1179648;
                            this.partY[this.firedCount] = this.posY - this.posZ - 983040;
                        }
                        int dx = GameLogic.posX - this.partX[0];
                        int dy = aimTargetY() - this.partY[0];
                        int dist = approxDistance(dx, dy);
                        this.partVelX[this.firedCount] = 0;
                        this.partVelY[this.firedCount] = 0;
                        this.active[this.firedCount] = 1;
                        if (dist != 0) {
                            this.partVelX[this.firedCount] = this.projectileSpeed * dx / dist << 16;
                            this.partVelY[this.firedCount] = this.projectileSpeed * dy / dist << 16;
                        }
                        this.starFrame = 0;
                        this.waveEffectFrames = 0;
                        this.heartActor.setAnim(1, false);
                        if (++this.firedCount > 0) {
                            this.timer = 1;
                            this.currentStage = this.hitDelay;
                            this.finished = true;
                        }
                    }
                    break;
                case 5:
                    if (this.timer <= 0) {
                        this.timer = 40;
                        // Reallocates only effectSprites. active, delays and damages must already
                        // hold at least partCount entries.
                        this.effectSprites = new Actor[this.partCount];
                        for (int i = 0; i < this.effectSprites.length; i++) {
                            this.effectSprites[i] = new Actor();
                            this.effectSprites[i].sprite = Skill.getEffect(2);
                            this.active[i] = 0;
                            this.delays[i] = i / 4 * 10 + GraphicsUtils.randomInt(0, 8);
                            this.damages[i] = 8;
                        }
                        this.firedCount += this.partCount;
                        this.currentStage = this.hitDelay;
                    }
                    break;
                case 6:
                    if (this.timer == 0 && this.elapsed >= 10) {
                        this.partX[this.firedCount] = this.posX - 1048576;
                        this.partY[this.firedCount] = this.posY - this.posZ - 3932160;
                        int dx = GameLogic.posX - this.partX[0];
                        int dy = aimTargetY() - this.partY[0];
                        int dist = approxDistance(dx, dy);
                        this.partVelX[this.firedCount] = 0;
                        this.partVelY[this.firedCount] = 0;
                        this.active[this.firedCount] = 1;
                        if (dist != 0) {
                            this.partVelX[this.firedCount] = this.projectileSpeed * dx / dist << 16;
                            this.partVelY[this.firedCount] = this.projectileSpeed * dy / dist << 16;
                        }
                        this.currentStage = this.hitDelay;
                        if (++this.firedCount >= this.partCount) {
                            this.timer = 1;
                            this.finished = true;
                        }
                    }
                    break;
                case 7:
                    initLineBurst();
                    break;
                case 8:
                    if (this.timer == 0) {
                        this.timer = 60;
                        this.delays = new int[this.partCount];
                        this.damages = new int[this.partCount];
                        this.targetX2 = new int[this.partCount];
                        this.targetY2 = new int[this.partCount];
                        int angle = GraphicsUtils.randomInt(0, 360);
                        for (int i = 0; i < this.partCount; i++) {
                            this.active[i] = 0;
                            this.delays[i] = i / 4 * 10 + GraphicsUtils.randomInt(0, 0);
                            this.damages[i] = 50;
                            this.partX[i] = this.posX + (GraphicsUtils.randomInt(0, 10) * GraphicsUtils.cos(angle) / 4096 << 16);
                            this.partY[i] = this.posY + (GraphicsUtils.randomInt(0, 10) * GraphicsUtils.sin(angle) / 4096 << 16);
                            this.targetX2[i] = this.posX + (GraphicsUtils.randomInt(50, 60) * GraphicsUtils.cos(angle) / 4096 << 16);
                            this.targetY2[i] = this.posY + (GraphicsUtils.randomInt(50, 60) * GraphicsUtils.sin(angle) / 4096 << 16);
                            angle += 360 / this.partCount;
                        }
                        this.sprites = new Actor[this.partCount];
                        for (int i = 0; i < this.sprites.length; i++) {
                            this.sprites[i] = new Actor();
                            this.sprites[i].done = false;
                            this.sprites[i].sprite = Skill.getEffect(6);
                        }
                        // In types 29 and 30 this attack does not finish on launch.
                        if (this.foeType != 29 && this.foeType != 30) {
                            this.finished = true;
                        }
                        this.firedCount += this.partCount;
                        this.currentStage = this.hitDelay;
                        Actor.world.enemies = this.sprites;
                    }
                    break;
                case 9:
                    if (this.timer == 0) {
                        int ring = 0;
                        int inRing = 0;
                        int radius = 35;
                        int[] ringSizes = {6, 8, 10};
                        this.timer = 24;
                        int angle = GraphicsUtils.randomInt(0, 360);
                        this.delays = new int[this.partCount];
                        this.damages = new int[this.partCount];
                        // place the shots on concentric rings around the foe
                        for (int j = 0; j < this.partCount; j++) {
                            if (inRing >= ringSizes[ring]) {
                                ring++;
                                inRing = 0;
                                radius += 35;
                                angle = GraphicsUtils.randomInt(0, 360);
                                if (ring >= ringSizes.length) {
                                    break;
                                }
                            }
                            int dist = radius + GraphicsUtils.randomInt(-3, 3) << 16;
                            angle += 360 / ringSizes[ring];
                            this.active[j] = 0;
                            this.partX[j] = this.posX + dist / 4096 * GraphicsUtils.cos(angle);
                            this.partY[j] = this.posY + dist / 4096 * GraphicsUtils.sin(angle);
                            this.delays[j] = (ring << 1) + GraphicsUtils.randomInt(0, 1);
                            this.damages[j] = 15 - this.delays[j] + (ring << 1);
                            inRing++;
                        }
                        this.sprites = new Actor[this.partCount];
                        for (int j = 0; j < this.sprites.length; j++) {
                            this.sprites[j] = new Actor();
                            this.sprites[j].done = false;
                            this.sprites[j].enabled = false;
                            this.sprites[j].setPosition(this.partX[j] >> 16, this.partY[j] >> 16, 0);
                            this.sprites[j].sprite = Skill.getEffect(4);
                        }
                        this.firedCount += this.partCount;
                        this.currentStage = this.hitDelay;
                        Actor.world.enemies = this.sprites;
                    }
                    break;
                case 10:
                    initMeteorWave();
                    break;
                case 11:
                    initGroundBursts();
                    break;
                case 12:
                    initStrikeBarrage();
                    break;
                case 13:
                    initRingWave();
                    break;
                case 14:
                    if (this.timer == 0) {
                        this.timer = 20;
                        this.currentStage = this.hitDelay;
                    }
                    break;
                case 15:
                    if (this.timer == 0) {
                        this.timer = 10;
                        this.currentStage = this.hitDelay;
                        this.finished = false;
                    }
                    break;
                case 16:
                    if (this.timer == 0) {
                        this.timer = 10;
                        this.currentStage = this.hitDelay;
                        // rage grows as health drops
                        summonCount = (byte) (2 + (100 - this.health * 100 / this.maxHealth) / 25);
                    }
                    break;
                case 17:
                    startDelay();
                    break;
                case 18:
                    startPhase();
                    break;
                case 19:
                    spawnBurst();
                    break;
                case 20:
                    startWindup();
                    break;
                default:
                    break;
            }
            // abilityId 1..20 maps to entries 0..19, so values above 20 overflow active2. A
            // type that reaches default is still marked as used.
            this.active2[this.abilityId - 1] = true;
        }
    }

    /** Switches to drift mode and resets the movement counters. */
    private void startDrift() {
        mode = 2;
        firedCount = 0;
        speed = defaultAnimTick;
        attackTimer = 0;
        elapsed = 0;
        finished = false;
        int choice = GraphicsUtils.randomInt(0, 1);
        if (foeType == 16) {
            if (choice == 0) {
                // Level is capped at 99. For example, STATS value 2 at level 150 gives 25 + 2 * 99
                // = 223. Only type 16 rerolls the strength; other types only reset the counters.
                strength = 25 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
                attackMode = 2;
                attackStyle = 3;
                return;
            }
            strength = 30 + STATS_SHORTS[statsIndex][14] * (GameLogic.titleRank > 99 ? 99 : GameLogic.titleRank);
            attackMode = 0;
            attackStyle = 0;
        }
    }

    /** Turns toward the player; types in the list may also face up or down. */
    private void walk() {
        short[] sideSpawned = {6, 7, 19, 20, 23, 24, 31, 32};
        if (GraphicsUtils.contains(foeType, sideSpawned)) {
            if (Math.abs(posX - GameLogic.posX) >= Math.abs(posY - posZ - GameLogic.posY)) {
                if (posX >= GameLogic.posX) {
                    animFrame2 = 2;
                    direction3 = 0;
                } else {
                    animFrame2 = 3;
                    direction3 = 1;
                }
            } else {
                if (posY - posZ < GameLogic.posY) {
                    animFrame2 = 1;
                    return;
                }
                animFrame2 = 0;
            }
        } else {
            if (posX <= GameLogic.posX) {
                animFrame2 = 3;
                direction3 = 1;
                return;
            }
            animFrame2 = 2;
            direction3 = 0;
        }
    }

    /**
     * Chooses the next behaviour by distance to the player, and for mode 3
     * either deals contact damage or picks a free spot near the player to move to.
     */
    private void runIntoObject(int x, int y, int z) {
        try {
            int footY = y - (airHeight << 1);
            // Nothing is decided until attackTimer reaches attackDelay, or while a battle script is
            // waiting to run.
            if (attackTimer < attackDelay || Game.battleScript > 0) {
                return;
            }
            // Types 29 and 30 act only at chaseTimer 2; type 35 only at 1 or 3.
            if (this.foeType != 29 && this.foeType != 30) {
                if (this.foeType == 35 && subState != 1 && subState != 3) {
                    return;
                }
            } else if (subState != 2) {
                return;
            }
            if (attackPhase > 0 && attackPhase < 14) {
                return;
            }
            if (mode == 3) {
                if (attackStyle == 2 && burstSize <= 0 && Actor.collides(body, Actor.player, 0)) {
                    burstSize = 8;
                    if (isPlayerVulnerable()) {
                        GameLogic.takeDamage(this.strength);
                        return;
                    }
                }
                return;
            }
            inRange: {
                if (isNearPlayer(x, footY, 2621440)) {
                    // walk the cells on the line to the player; near range only if the line is clear
                    int dx = GameLogic.posX - x;
                    int dy = GameLogic.posY - footY;
                    int shift = pickScaleShift(dx, dy);
                    int stepX = dx >> shift;
                    int stepY = dy >> shift;
                    int cellX = x + stepX;
                    int cellY = footY + stepY;
                    boolean clear = true;
                    for (int steps = 1 << shift; steps > 0; steps--) {
                        if (!this.body.isPassableAt(toCellIndex(cellX), toCellIndex(cellY))) {
                            clear = false;
                            break;
                        }
                        cellX += stepX;
                        cellY += stepY;
                    }
                    if (clear) {
                        configure(0);
                        break inRange;
                    }
                }
                if (isNearPlayer(x, footY, 5242880)) {
                    configure(1);
                } else {
                    isNearPlayer(x, footY, 7864320);
                    configure(2);
                }
            }
            if (mode != 3) {
                return;
            }
            if (attackStyle == 1) {
                chargeProgress = 0;
                travelledY = 0;
                this.startX = this.posX >> 16;
                this.startY = this.posY >> 16;
                byte[][] offsets = {{0, -1}, {-1, 1}, {1, 1}};
                int cellX = toCellIndex(GameLogic.posX) + offsets[jumpOffsetIndex][0];
                int cellY = toCellIndex(GameLogic.posY) + offsets[jumpOffsetIndex][1];
                // jumpOffsetIndex is static, so the three offsets (above, lower left, lower right of the
                // player) rotate across every Foe, not per instance.
                jumpOffsetIndex = (byte) ((jumpOffsetIndex + 1) % 3);
                if (cellY >= TileMap.mapHeight - 1) {
                    cellY = TileMap.mapHeight - 2;
                }
                int rowOffset = cellY * TileMap.mapWidth;
                int fromX = 0;
                int rowShift = 0;
                int toX = 0;
                boolean found = false;
                // try the target row, then the rows above and below, for a run of footprintWidth tiles
                for (int pass = 0; pass < 4; pass++) {
                    if (pass == 1) {
                        fromX = -1;
                        toX = 1;
                    } else if (pass == 2) {
                        rowShift = -TileMap.mapWidth;
                    } else if (pass == 3) {
                        rowShift = TileMap.mapWidth;
                    }
                    for (int shiftX = fromX; shiftX <= toX; shiftX++) {
                        int blocked = 0;
                        for (int tile = cellX; tile < cellX + this.footprintWidth; tile++) {
                            if (this.body.isTilePassable(tile + rowOffset + rowShift + shiftX)) {
                                blocked++;
                            }
                        }
                        // A spot is taken only when every one of the footprintWidth tiles is
                        // passable. Setting shiftX and pass past their limits ends both loops.
                        if (blocked >= this.footprintWidth) {
                            this.jumpEndX = (cellX + shiftX) * TileMap.tileWidth;
                            this.destY = (rowOffset + rowShift) / TileMap.mapWidth * TileMap.tileHeight;
                            shiftX = toX + 1;
                            pass = 4;
                            found = true;
                        }
                    }
                }
                if (!found) {
                    this.chargeMax = 0;
                    this.action = 4;
                    this.startDrift();
                    return;
                }
                int dx = this.jumpEndX - (this.posX >> 16);
                int dy = this.destY - (this.posY >> 16);
                this.deltaX = dx;
                this.deltaY = dy;
                // Travel time is one eighth of the pixel distance plus windupFrames, with a floor
                // of 12. For example, 160 pixels and windupFrames 4 give 24.
                this.chargeMax = approxDistance(dx, dy) >> 3;
                this.chargeMax += this.windupFrames;
                if (this.chargeMax < 12) {
                    this.chargeMax = 12;
                }
            } else {
                if (attackStyle != 2) {
                    if (attackStyle != 4 && attackStyle != 3) {
                        return;
                    }
                    currentStage = 0;
                    return;
                }
                this.speed = this.speed * 23 / 10;
                attackMode = 0;
            }
        } catch (Exception e) {
            System.out.println("Foe::runIntoObject() " + e);
        }
    }














	private int cellX = 0;
	private int cellY = 0;






	// ============================================================
	// Collision / Map Queries
	// ============================================================

	/**
	 * Move this actor within the tilemap, resolving collisions.
	 */
	private void runIntoMap() {
		try {
			int hitTypeA = 0, hitTypeB = 0;
			int hitRow = 1000, hitCol = 1000, hitIdx = -1;

			int targetX = (posX - lastX),
				targetY = (posY - lastY),
				targetZ = (posZ - lastZ);

			// Long moves are checked in 1, 2 or 4 substeps
			int x = pickScaleShift(targetX, targetY);

			int totalCells = (TileMap.mapWidth * TileMap.mapHeight);

			// Movement per substep
			targetX >>= x;
			targetY >>= x;
			targetZ >>= x;

			int nextZ = lastZ + targetZ,
				lastPixelX = lastX,
				lastPixelY = lastY;

			// Start a bit higher when moving up
			if (targetY < 0)
				lastPixelY -= 371370;

			int nextPixelX = lastPixelX + targetX,
				nextPixelY = lastPixelY + targetY;

			int scaleX = 1 << x;
			while (scaleX > 0) {
				runIntoObject(nextPixelX, nextPixelY, nextZ);

				// Check if we are inside any tiles
				int startCell = toCellIndex(nextPixelX - (halfWidth << 1)),
					endCell   = toCellIndex(nextPixelX + (halfWidth << 1)),
					y         = toCellIndex(nextPixelY),
					yTop      = (y * (TileMap.tileWidth << 16)),
					yBot      = (yTop + (TileMap.tileWidth << 16)),
					yOff      = (y * TileMap.mapWidth);

				if (yOff >= 0 && yOff < totalCells) {
					for (int rawX = startCell; rawX <= endCell; rawX++) {

						if (rawX >= 0 && rawX < TileMap.mapWidth) {
							int rawY = yOff + rawX;

							if (!this.body.isTilePassable(rawY)) {
								int xLeft = (rawX * (TileMap.tileWidth << 16)),
									xRight = (xLeft + (TileMap.tileWidth << 16));

								// Crossing the left or right edge of a blocked cell
								if ((lastPixelX + (halfWidth << 1)) <= xLeft &&
									(nextPixelX + (halfWidth << 1)) > xLeft ||
									(lastPixelX - (halfWidth << 1)) >= xRight &&
									(nextPixelX - (halfWidth << 1)) < xRight) {

									// Cell above is free: slide up onto it
									if (yOff >= TileMap.mapWidth
										&& this.body
												.isTilePassable(rawY - TileMap.mapWidth)
										&& nextPixelY < yTop
												+ (TileMap.tileWidth << 15)
										&& nextPixelY >= yTop) {
										targetY = 0;
										posY = yTop - 1;
									} else if (yOff < totalCells - TileMap.mapWidth
											&& this.body
													.isTilePassable(rawY + TileMap.mapWidth)
											&& nextPixelY > yBot - 371370) {
										targetY = 0;
										posY = yBot + 1 + 371370;
									} else {
										if (((lastPixelX + (halfWidth << 1)) <= xLeft)) {
											posX = xLeft - ((halfWidth << 1) + 1);
										} else {
											posX = xRight + (halfWidth << 1) + 1;
										}
										if (hitTypeB == 0) {
											hitIdx = rawY;
											hitRow = y;
											hitCol = rawX;
											hitTypeA = 1;
										}
										targetX = 0;
									}

								}

								int xEnd = (nextPixelX + (halfWidth << 1)),
									xStart = (nextPixelX - (halfWidth << 1));

								// Crossing the top or bottom edge of a blocked cell
								if ((lastPixelY <= yTop && nextPixelY > yTop) ||
									(lastPixelY >= yBot && nextPixelY < yBot)) {

									// Cell to the left is free: slide left
									if (rawX > 0
										&& this.body.isTilePassable(rawY - 1)
										&& xEnd < xLeft + (TileMap.tileWidth << 15)
										&& xEnd >= xLeft) {
										targetX = 0;
										posX = xLeft - ((halfWidth << 1) + 1);
									} else if (rawX < TileMap.mapWidth - 1
										&& this.body.isTilePassable(rawY + 1)
										&& xStart > xRight - (TileMap.tileWidth << 15)
										&& xStart <= xRight) {
										targetX = 0;
										posX = xRight + (halfWidth << 1) + 1;
									} else {

										if (lastPixelY <= yTop) {
											posY = yTop - 1;
										} else {
											posY = yBot + 371371;
										}
										if (hitTypeA == 0) {
											hitIdx = rawY;
											hitRow = y;
											hitCol = rawX;
											hitTypeB = 1;
										}
										targetY = 0;
									}
								}
							} else {
								// Walking sideways just below a blocked cell
								if (rawY >= TileMap.mapWidth
									&& !this.body.isTilePassable(rawY - TileMap.mapWidth)
									&& targetX != 0
									&& nextPixelY - yTop < 371370) {
									if (hitTypeA == 0) {
										hitIdx = rawY;
										hitRow = y;
										hitCol = rawX;
										hitTypeB = 1;
									}
									targetY = 0;
									posY = yTop + 371371;
								}
							}
						}
					}
				}
				lastPixelX = nextPixelX;
				lastPixelY = nextPixelY;
				nextPixelX += targetX;
				nextPixelY += targetY;
				nextZ += targetZ;
				scaleX--;
			}

			// No path correction during knockback or without a hit
			if (pushTicks != 0 || hitTypeA == 0 && hitTypeB == 0) {
				return;
			}
			if (!hasMoveTarget && hitCol != 0 && hitCol != (TileMap.mapWidth - 1) && hitRow > 2
					&& hitRow != (TileMap.mapHeight - 1)) {
				if (hitTypeA != 0) {
					x = hitRow;
					int y = hitIdx;

					int u = 0,
						d = 0,
						k = y;

					int wiggle = (TileMap.mapHeight * TileMap.mapWidth);

					// Distance to the nearest walkable cell below and above
					while (!this.body.isTilePassable(y)) {
						y += TileMap.mapWidth;
						u++;
						if (y >= wiggle) {
							u = 1 << 30;
							break;
						}
					}
					y = k;
					while (!this.body.isTilePassable(y)) {
						y -= TileMap.mapWidth;
						d++;
						if (y < 0) {
							d = 1 << 30;
							break;
						}
					}
					if (u <= d) {
						y = x + u;
					} else {
						y = x - d;
					}

					int v = y * (TileMap.tileWidth << 16) + (TileMap.tileWidth << 15);
					setMoveTarget(posX, v);
					return;
				}
				x = hitCol;
				int y = hitIdx;
				int l = 0, r = 0, k = y, i = 0;
				int v;

				// Scan right, then left, until footprintWidth walkable cells are passed
				while (i < footprintWidth) {
					if (this.body.isTilePassable(y)) {
						i++;
					}
					l++;
					if (++y > 287) {
						break;
					}
				}
				y = k;

				i = 0;
				while (i < footprintWidth) {
					if (this.body.isTilePassable(y)) {
						i++;
					}
					r++;
					if (--y < 0) {
						break;
					}
				}

				if (l <= r) {
					y = x + l;
					v = y * (TileMap.tileWidth << 16) + (halfWidth << 1);
				} else {
					y = x - (r - 1);
					v = y * (TileMap.tileWidth << 16) - (halfWidth << 1);
				}
				setMoveTarget(v, posY);
				return;
			}
			findDestPath();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Foe::runIntoMap() ").append(ex).toString());
		}
	}


	// ============================================================
	// Movement
	// ============================================================

	/** Stop at the current position. */
	private void stopMoving() {
		elapsed = 0;
		destX = posX;
		burstCount = posY;
		targetX = posX;
		targetY = posY;
		action = 4;
	}

	private void setMoveTarget(int x, int y) {
		action = 4;

		targetX = x;
		targetY = y;
		hasMoveTarget = true;

		if (x != posX) {
			if (x < posX) {
				if (targetX < minX * (TileMap.tileWidth << 16)) {
					targetX = minX * (TileMap.tileWidth << 16) + (TileMap.tileWidth << 15);
				}
				setState(2);
			} else {
				if (targetX > (maxX + 1) * (TileMap.tileWidth << 16)) {
					targetX = maxX * (TileMap.tileWidth << 16) + (TileMap.tileWidth << 15);
				}
				setState(3);
			}
		} else if (y < posY) {
			if (targetY < minY * (TileMap.tileWidth << 16)) {
				targetY = minY * (TileMap.tileWidth << 16) + (TileMap.tileWidth << 15);
			}
			setState(0);
		} else {
			if (targetY > (maxY + 1) * (TileMap.tileWidth << 16)) {
				targetY = maxY * (TileMap.tileWidth << 16) + (TileMap.tileWidth << 15);
			}
			setState(1);
		}
	}


	// ============================================================
	// Actions / Combat
	// ============================================================

	/** Apply damage (healing for a negative amount) and start the knockback. */
	public final void adjustHealth(int hp, int pow) {
		int hp2, damage;

		if (health <= 0) {
			return;
		}

		hp2 = health;

		// Chance to slow down when hit
		if (attackStyle == 0 && GraphicsUtils.randomInt(0, 3) == 0) {
			// 14/16 of attackDelay, e.g. 32 gives 28.
			attackTimer = (attackDelay * 14) >> 4;
			criticalHit = true;
		} else if (mode != 3 && GraphicsUtils.randomInt(0, 15) < 6) {
			attackTimer = (attackDelay * 14) >> 4;
		}

		if (mode != 3) {
			if ((attackMode == 4 && GraphicsUtils.randomInt(0, 99) < 100)
				|| (attackMode == 5 && GraphicsUtils.randomInt(0, 99) < 100)) {
				attackPhase = 14;
				facingLeft = false;
				findDestPath();
			}
		}

		health -= hp;

		if (Game.invulnerable && body.entityIndex == Game.guardedEntity) {
			// Health is floored at guardPercent percent of maxHealth, e.g. 200 at 30 gives 60;
			// reaching the floor ends the invulnerable phase.
			if (health <= (maxHealth * Game.guardPercent / 100)) {
				health = (maxHealth * Game.guardPercent / 100);

				clearAbility();
				Game.battleScript = Game.battleEndScript;
				Game.invulnerable = false;
				Game.instance.showMessage(LocaleText.translate("STORY_END"));

				Skill.clearAll();

				ActionDispatcher.clearAll();
			}
		}

		damageTaken = hp2 - health;

		dodgeTimer = 0;
		hurtTimer = 7;
		bleedTime = 0;
		bleedDirection = GraphicsUtils.randomInt(0, 3);

		if (hp > 0) {
			bleedTime = 5;

			addWaypoint(hidden, damageTaken, 0);

			comboCount++;
		} else if (hp < 0) {
			bleedTime = 5;
			addWaypoint(hidden, damageTaken, 1);
		}

		if (health <= 0) {
			health = 0;
			elapsed = 0;
		}

		damage = pow;

		action = 4;

		impactSide = headingToward(false);

		pushX = 0;
		pushY = 0;

		// Knockback
		pushTicks = 2;

		if (impactSide == 2) {
			pushX = -damage;  // left
		} else if (impactSide == 3) {
			pushX = damage;   // right
		} else if (impactSide == 0) {
			pushY = -damage;  // up
		} else {
			pushY = damage;   // down
		}
	}

	private int headingToward(boolean inverse) {
		int dir;
		if (Math.abs(posX - GameLogic.posX) >= Math.abs(posY - GameLogic.posY)) {
			if (posX >= GameLogic.posX) {
				dir = inverse ? 2 : 3;  // 2 - left, 3 - right
			} else {
				dir = inverse ? 3 : 2;
			}
		} else {
			if (posY >= GameLogic.posY) {
				dir = inverse ? 0 : 1;  // 0 - up, 1 - down
			} else {
				dir = inverse ? 1 : 0;
			}
		}
		return dir;
	}

	private static int[] normalizeVector(long x, long y, int scale) {
		long norm = GraphicsUtils.sqrt(x * x + y * y);
		int[] result = {0, 0};
		if (norm != 0) {
			result[0] = (int)(scale * x / norm);
			result[1] = (int)(scale * y / norm);
		}
		return result;
	}


	// ============================================================
	// Core Update / Simulation
	// ============================================================

	/** Per-frame update of the jump and teleport sequences and the hover height. */
	private void updateAi() {
		if (attackStyle == 1) {
			if (mode == 3) {
				int x = this.startX;
				int y = this.startY;
				int step;

				// Movement starts only after windupFrames frames. i must be positive whenever step
				// is, or the divisions below fail.
				if ((step = chargeProgress - windupFrames) > 0) {
					int i = chargeMax - windupFrames - 2;
					if (step <= i) {
						x += deltaX * step / i;
						y += deltaY * step / i;
						posZ = GraphicsUtils.lookupSine((step << 8) / i) * (airHeight >> 12);
					} else {
						x += deltaX;
						y += deltaY;
						posZ = 0;
					}
				}
				posX = x << 16;
				posY = y << 16;

				chargeProgress++;
				if (chargeProgress > chargeMax) {
					posX = jumpEndX << 16;
					posY = destY << 16;
					posZ = 0;
					action = 4;

					{
						int t = 0;
						if (bonusTimer > 0) {
							t = attackDelay - 10;
						}
						startDrift();
						// Assigned after startDrift, so this is the value left in place.
						attackTimer = t;
					}
				} else if (chargeProgress == chargeMax - 1) {
					shakeTimer = 10;
					cellX = posX >> 16;
					cellY = posY >> 16;

					if (overlayEffect == null) {
						overlayEffect = new Actor();
						overlayEffect.sprite = Skill.getEffect(15);
					}
					overlayEffect.done = true;
					overlayEffect.setAnim(0, true);
					overlayEffect.setPosition(cellX, cellY, 0);
				}

				// Landing hurts the player when close enough
				if (shakeTimer > 0 && GameLogic.controlEnabled) {
					if (Math.abs(cellX - (GameLogic.posX >> 16)) < 31
							&& Math.abs(cellY - (GameLogic.posY >> 16)) < 31) {
						if (isPlayerVulnerable()) {
							int i = strength;
							GameLogic.stun(false);
							GameLogic.takeDamage(i);
						}
					}
				}
			}
		} else if (attackMode == 3 || attackMode == 4 || attackMode == 5) {
			if (mode != 3 && attackPhase > 0) {
				if (attackPhase-- <= 14) {
					action = 4;
				}

				if (canAct()) {
					// Pick a random on-screen spot wide enough for the footprint
					int count;
					int startX = TileMap.pixelToTile(0 + TileMap.cameraX);
					int startY = TileMap.pixelToTile(0 + TileMap.cameraY);

					int x = TileMap.pixelToTile(240);
					int y = TileMap.pixelToTile(320);

					int pickX, pickY;
					do {
						count = 0;
						pickX = GraphicsUtils.randomInt(startX, startX + x);
						pickY = GraphicsUtils.randomInt(startY, startY + y);
						for (int i = 0; i < footprintWidth; i++) {
							if (body.isPassableAt(pickX + i, pickY)) {
								count++;
							}
						}
					} while (count != footprintWidth);

					if (canAct()) {
						posX = (pickX + (footprintWidth >> 1)) * TileMap.tileWidth << 16;
						posY = pickY * TileMap.tileHeight << 16;
						facingLeft = true;
					}
				}

				if (attackMode == 4) {
					if (attackPhase == 11) {
						if (attackEffect == null) {
							attackEffect = new Actor();
						}
						attackEffect.done = true;
						attackEffect.looping = false;
						attackEffect.sprite = Skill.getEffect(10);
						attackEffect.setAnim(0, true);
						attackEffect.setPosition(posX >> 16, posY >> 16, posZ >> 16);
						attacking = true;
						body.visible = false;
					} else if (attackPhase == 6) {
						if (deadEffect == null) {
							deadEffect = new Actor();
						}
						deadEffect.done = true;
						deadEffect.looping = false;
						deadEffect.sprite = Skill.getEffect(10);
						deadEffect.setAnim(1, true);
						deadEffect.setPosition(posX >> 16, posY >> 16, posZ >> 16);
					} else if (attackPhase == 5) {
						attackEffect.done = false;
					} else if (attackPhase == 0) {
						deadEffect.done = false;
						body.visible = true;
						attacking = false;
					}
				} else if (attackMode == 5) {
					if (attackPhase > 2 && attackPhase <= 12) {
						if (attackPhase > 7) {
							// Two animations per type, counted down from type 37.
							body.setAnim(2 + ((37 - this.foeType) << 1), false);
						} else {
							body.setAnim(3 + ((37 - this.foeType) << 1), false);
						}
					}
				}
			}
		}

		// Hovering types bob up and down
		if (foeType == 11 || foeType == 12 || foeType == 13 || foeType == 14) {
			int val = -1;
			val = Game.frameCounter >> -1;
			posZ = airHeight + (airHeight * GraphicsUtils.lookupSine(val) >> 14);
			this.body.posZ = this.posZ >> 16;
		}
	}

	private static boolean isPlayerVulnerable() {
		if (GameLogic.hitCooldown <= 0 && GameLogic.controlEnabled && Actor.player.layer != 8) {
			return true;
		}
		return false;
	}


	// ============================================================
	// Geometry helpers
	// ============================================================

	/** Number of substeps as a shift: 0 within one cell, 1 within two cells, else 2. */
	private static int pickScaleShift(int value, int v5) {
		int a = Math.abs(value);
		int b = Math.abs(v5);

		if (a <= (TileMap.tileWidth << 16) && b <= (TileMap.tileHeight << 16)) {
			return 0;
		} else if (a <= (TileMap.tileWidth << 17) && b <= (TileMap.tileHeight << 17)) {
			return 1;
		} else {
			return 2;
		}
	}

	/** Converts a 16.16 coordinate to a cell index. */
	private static int toCellIndex(int value) {
		return ((value) / ((TileMap.tileWidth << 16)));
	}

	private boolean isNearPlayer(int x, int y, int v) {
		if (Math.abs(GameLogic.posX - x) < v && Math.abs(aimTargetY() - y) < v) {
			return true;
		}
		return false;
	}

	private static int aimTargetY() {
		return (GameLogic.posY - (GameLogic.viewRange << 15));
	}

	private static int approxDistance(int x, int y) {
		x = Math.abs(x);
		y = Math.abs(y);
		int min = Math.min(x, y);
		int max = Math.max(x, y);
		return max + (min >> 1);
	}

	private static boolean overlapsPlayer(int x, int y, int x2, int y2) {
		int x5, y5, x6, y6;

		x5 = (Actor.player.posX + Actor.player.boxLeft) << 16;
		y5 = (Actor.player.posY + Actor.player.boxTop) << 16;
		x6 = (Actor.player.posX + Actor.player.boxRight) << 16;
		y6 = (Actor.player.posY + Actor.player.boxBottom) << 16;

		if (x <= x6 && x + x2 >= x5 && y <= y6 && y + y2 >= y5) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check if this actor is inside the given bounding box.
	 */
	public final boolean overlapsRect(int x, int y, int z, int x2) {
		int y2 = ((posX - (halfWidth << 1)));
		int z2 = ((posY - posZ - (airHeight << 2)));
		int x3 = (halfWidth << 2);
		int y3 = (airHeight << 2);

		if (x <= y2 + x3 && x + z >= y2 && y <= z2 + y3 && y + x2 >= z2) {
			return true;
		} else {
			return false;
		}
	}


    /** Enemy body representation */
    /** Type of the foe. */
    /** Row of this foe in `STATS_SHORTS`. */
    /** Current frame in `offsets[]`. */
    /** X position, 16.16 fixed point. */
    /** Y position, 16.16 fixed point; posZ is subtracted before drawing. */
    /** Height above the ground, 16.16 fixed point; subtracted from posY when drawing. */
    /** Earlier position, used for the halo trail. */

    /** Remaining frames of the bleed animation. */
    /** Damage numbers to draw above the foe. */

    /** Remaining frames of the lightning animation. */
    /** Direction in which the bleed animation is drawn (0 to 3). */

    /** Number of wave particles. */
    /** Kind of wave attack being drawn. */
    /** Per-particle active flag (1 = active). */
    /** Frames for which the wave effect is still drawn. */

    /** Flags for which special attack effects are drawn. */



    /** Halo image drawn as a trail behind the foe. */

    public final void drawEffects(Graphics g) {
        if (Game.healthBarMode == 1 && this.mode != 4 && !this.attacking && this.body.visible) {
            int barX = (this.posX >> 16) - 10 - TileMap.cameraX;
            int barY = (this.posY - this.posZ >> 16) + this.body.boxTop - 10 - TileMap.cameraY;
            int shownHealth = this.health;
            if (this.health < 0) {
                shownHealth = 0;
            }

            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.drawRect(barX - 1, barY - 1, 21, 3);
            if (shownHealth >= this.maxHealth >> 1) {
                g.setColor('\uff00');
            } else {
                g.setColor(16711680);
            }

            g.fillRect(barX, barY, shownHealth * 20 / this.maxHealth, 2);
        }

        if (this.isMoving) {
            this.sprintEffect.setPosition((this.posX >> 16) + this.spawnOffsets[this.animFrame2][0], (this.posY - this.posZ >> 16) + this.spawnOffsets[this.animFrame2][1], 0);
            this.sprintEffect.render(g);
            this.sprintEffect.advanceFrame();
        }

        if (this.attacking) {
            if (this.attackEffect != null && this.attackEffect.done) {
                this.attackEffect.render(g);
                this.attackEffect.advanceFrame();
            }

            if (this.deadEffect != null && this.deadEffect.done) {
                this.deadEffect.render(g);
                this.deadEffect.advanceFrame();
            }
        }

        if (this.foeType != 15 && this.foeType != 16 && this.aura != null && this.aura.done) {
            int auraX = this.posX >> 16;
            int auraY = (this.posY - this.posZ >> 16) + 30;
            this.aura.setPosition(auraX, auraY, 0);
            this.aura.render(g);
            this.aura.advanceFrame();
            if (this.aura.animEnded) {
                this.aura.done = false;
            }
        }

        try {
            if (this.abilityId > 0) {
                if (this.active2[0] || this.active2[1] || this.active2[2]) {
                    int frame = 0;
                    int base = 0;
                    short[] frameOffsets = new short[]{0, 12, 27, 40, 47, 60, 67};
                    short[] shake = new short[]{0, -7, -7, 0, 0, 7, 7, 0};
                    switch (this.abilityId) {
                        case 1:
                            base = 0;
                            frame = Game.frameCounter % 2;
                            break;
                        case 2:
                            base = 2;
                            frame = Game.frameCounter % 4;
                            break;
                        case 3:
                            base = 0;
                            frame = Game.frameCounter % 2;
                    }

                    int frameWidth = frameOffsets[base + frame + 1] - frameOffsets[base + frame];
                    int frameHeight = bubbleImage.getHeight();
                    int srcX = frameOffsets[base + frame];

                    for (int part = 0; part < this.partCount; ++part) {
                        if (this.active[part] == 1) {
                            int drawX = (this.partX[part] >> 16) - TileMap.cameraX;
                            int drawY = (this.partY[part] >> 16) - TileMap.cameraY;
                            if (this.abilityId == 2) {
                                drawX += shake[frame * 2];
                                drawY += shake[frame * 2 + 1];
                            }

                            g.setClip(drawX, drawY, frameWidth, frameHeight);
                            g.drawImage(bubbleImage, drawX - srcX, drawY, 20);
                        }
                    }
                }

                if (this.active2[3] || this.waveEffectFrames > 0 && this.waveEffectFrames-- > 0) {
                    if (this.heartActor != null) {
                        for (int i = 0; i <= 0; ++i) {
                            this.heartActor.posX = this.partX[0] >> 16;
                            this.heartActor.posY = this.partY[0] >> 16;
                            this.heartActor.posZ = 0;
                            this.heartActor.render(g);
                            this.heartActor.advanceFrame();
                        }
                    }
                }

                if (this.active2[4]) {
                    if (this.timer > 0) {
                        for (int part = 0; part < this.partCount; ++part) {
                            if (this.active[part] == 1 && this.effectSprites[part] != null) {
                                this.effectSprites[part].posX = this.partX[part] >> 16;
                                this.effectSprites[part].posY = this.partY[part] >> 16;
                                this.effectSprites[part].posZ = 0;
                                this.effectSprites[part].render(g);
                                this.effectSprites[part].advanceFrame();
                            }
                        }
                    }
                }

                if (this.active2[5]) {
                    byte[] burstOffsets = new byte[]{0, 32, 55, 74};
                    int frame = Game.frameCounter % 3;
                    int frameWidth = burstOffsets[frame + 1] - burstOffsets[frame];
                    int frameHeight = burstImage.getHeight();
                    byte srcX = burstOffsets[frame];

                    for (int part = 0; part < this.partCount; ++part) {
                        if (this.active[part] == 1) {
                            int drawX = (this.partX[part] >> 16) - TileMap.cameraX + (32 - frameWidth >> 1);
                            int drawY = (this.partY[part] >> 16) - TileMap.cameraY;
                            g.setClip(drawX, drawY, frameWidth, frameHeight);
                            g.drawImage(burstImage, drawX - srcX, drawY, 20);
                        }
                    }
                }

                if (this.active2[11]) {
                    byte[] burstOffsets = new byte[]{0, 32, 55, 74};
                    int frame = Game.frameCounter % 3;
                    int frameWidth = burstOffsets[frame + 1] - burstOffsets[frame];
                    int frameHeight = burstImage.getHeight();
                    byte srcX = burstOffsets[frame];
                    if (this.timer > 0) {
                        for (int part = 16; part < this.partCount; ++part) {
                            if (this.active[part] == 1) {
                                int drawX = (this.partX[part] >> 16) - TileMap.cameraX - frameWidth / 2;
                                int drawY = (this.partY[part] >> 16) - TileMap.cameraY - frameHeight / 2;
                                g.setClip(drawX, drawY, frameWidth, frameHeight);
                                g.drawImage(burstImage, drawX - srcX, drawY, 20);
                            }
                        }
                    }
                }

                if (this.active2[16] && this.timer > 2) {
                    int flash = 11 - this.timer;
                    g.setClip(0, 0, 240, 320);
                    if (flash % 2 == 1) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(0);
                    }

                    g.fillRect(0, 0, 240, 320);
                    byte[][] effectOffsets = new byte[][]{{-24, -48}, {24, 4}, {-16, -12}, {12, -32}};

                    for (int i = 0; i < effectOffsets.length; ++i) {
                        this.drawEffect(g, (GameLogic.posX >> 16) + effectOffsets[i][0], (GameLogic.posY >> 16) + effectOffsets[i][1], flash - (i << 1), i);
                    }
                }

                if (this.active2[18]) {
                    this.drawBurstParticles(g, true);
                }
            }
        } catch (Exception e) {
            System.out.println("Foe::drawWave() " + e);
        }

        if (!this.attacking && this.body.visible) {
            if (this.damageOverTime) {
                if (this.attackMarker == null) {
                    this.attackMarker = new Actor();
                    this.attackMarker.sprite = Skill.getEffect(8);
                }

                this.attackMarker.setAnim(0, false);
                this.attackMarker.setPosition(this.body.posX, this.body.posY - this.body.posZ + this.body.boxTop, 0);
                this.attackMarker.render(g);
                this.attackMarker.advanceFrame();
            }
        }

        if (this.bleedDirection != 0) {
            this.drawBleed(g);
        }

        if (this.hidden) {
            this.drawRightImage(g);
        } else {
            this.drawLeftImage(g);
        }

        this.drawLightning(g);
        this.drawDamageNumbers(g);
    }

    public final void drawSprites(Graphics g) {
        if (this.health > 0 && this.foeType != 15 && this.foeType != 16 && !this.attacking) {
            // Column 17 of STATS_SHORTS selects which of the two GameLogic calls draws under the
            // foe. drawLightning uses the same column as its glow row.
            if (STATS_SHORTS[this.statsIndex][17] == 0) {
                GameLogic.drawPlayer(g, this.body.posX, this.body.posY);
            } else {
                GameLogic.drawMarker(g, this.body.posX, this.body.posY);
            }
        }

        byte[] flashOffsets = new byte[]{0, 4, 18, 55, 101};
        byte[] flashSequence = new byte[]{0, 0, 1, 2, 3, 2, 3, 2, 3};
        int step = this.animFrame;
        int centerX = (this.posX >> 16) - TileMap.cameraX;
        int centerY = (this.posY >> 16) - TileMap.cameraY;
        if (step > 0) {
            if (step >= flashSequence.length) {
                step = flashSequence.length - 1;
            }

            ++this.animFrame;
        } else if (step < 0) {
            if ((step = -step) >= flashSequence.length) {
                step = flashSequence.length - 1;
            }

            this.animFrame = this.animFrame <= -flashSequence.length ? -flashSequence.length : this.animFrame;
            ++this.animFrame;
        }

        if (step != 0) {
            if (flashImage == null) {
                flashImage = GraphicsUtils.loadImage(265);
            }

            byte frame = flashSequence[step];
            int frameWidth = flashOffsets[frame + 1] - flashOffsets[frame];
            int frameHeight = flashImage.getHeight();
            int drawX = centerX - frameWidth / 2;
            int drawY = centerY - frameHeight / 2;
            g.setClip(drawX, drawY, frameWidth, frameHeight);
            g.drawImage(flashImage, drawX - flashOffsets[frame], drawY, 20);
        }

        if ((this.foeType == 13 || this.foeType == 14) && this.alerted) {
            int lastScreenX = (this.lastX >> 16) - TileMap.cameraX;
            int lastScreenY = (this.lastY - this.posZ >> 16) - TileMap.cameraY;
            int screenX = (this.posX >> 16) - TileMap.cameraX;
            int screenY = (this.posY - this.posZ >> 16) - TileMap.cameraY;
            int trailX = screenX - lastScreenX;
            int trailY = screenY - lastScreenY;
            trailX += this.haloOffsetX;
            trailY += this.haloOffsetY;
            this.haloOffsetX = trailX - this.haloOffsetX;
            this.haloOffsetY = trailY - this.haloOffsetY;
            int transform = 0;
            int anchorX = 21;
            if (this.body.animState % 2 == 0) {
                transform = 2;
                anchorX = 9;
            }

            int haloWidth = haloImage.getWidth() / 2;
            int haloHeight = haloImage.getHeight();
            int backX = screenX - trailX - anchorX;
            int backY = screenY - trailY - haloHeight;
            g.setClip(backX, backY, haloWidth, haloHeight);
            GraphicsUtils.drawImageRegion(g, haloImage, haloWidth, 0, haloWidth, haloHeight, transform, backX, backY, 20);
            int frontX = backX + (trailX / 2);
            int frontY = backY + (trailY / 2);
            g.setClip(frontX, frontY, haloWidth, haloHeight);
            GraphicsUtils.drawImageRegion(g, haloImage, 0, 0, haloWidth, haloHeight, transform, frontX, frontY, 20);
        }

        this.drawAimLine(g);
        if (this.active2[10]) {
            if (this.timer > 0) {
                for (int part = 0; part < this.partCount; ++part) {
                    if (this.active[part] == 1 && this.bulletSprites[part] != null && this.bulletSprites[part].visible) {
                        this.bulletSprites[part].posX = this.partX[part] >> 16;
                        this.bulletSprites[part].posY = this.partY[part] >> 16;
                        this.bulletSprites[part].posZ = 0;
                        this.bulletSprites[part].render(g);
                        this.bulletSprites[part].advanceFrame();
                    }
                }
            }
        } else if (this.active2[18]) {
            this.drawBurstParticles(g, false);
        }

        if (this.overlayEffect != null && this.overlayEffect.done) {
            this.overlayEffect.render(g);
            this.overlayEffect.advanceFrame();
            if (this.overlayEffect.animEnded) {
                this.overlayEffect.done = false;
            }
        }

        if (this.bleedDirection == 0) {
            this.drawBleed(g);
        }
    }

    /** Draws a vertical white line from above the foe up to the top of the screen. */
    public final void drawAimLine(Graphics g) {
        // Only types 29 and 30 draw the line, and never in mode 4.
        if (this.foeType == 29 || this.foeType == 30) {
            if (this.mode == 4) {
                return;
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            int lineX = (this.posX >> 16) - TileMap.cameraX;
            int lineY = (this.posY - this.posZ >> 16) - 52 - TileMap.cameraY;
            g.drawLine(lineX, lineY, lineX, 0);
        }
    }

    /** Draws the flickering bolt lines and the glow frame around the foe. */
    private void drawLightning(Graphics gfx) {
        if (this.lightningFrames > 0) {
            short glowRow = STATS_SHORTS[this.statsIndex][17];
            short[] glowOffsets = new short[]{0, 16, 49, 90, 121, 149, 172, 224, 283, 338, 374};
            int[] boltColors = new int[]{16777215, 16776960};

            for (int bolt = 0; bolt < STATS_BYTES[5 - this.lightningFrames].length / 5; ++bolt) {
                int originX = (this.posX >> 16) - TileMap.cameraX;
                int originY = (this.posY - this.posZ >> 16) - (this.airHeight >> 15) - TileMap.cameraY;
                int x1 = originX + STATS_BYTES[5 - this.lightningFrames][bolt * 5];
                int y1 = originY + STATS_BYTES[5 - this.lightningFrames][bolt * 5 + 1];
                int x2 = originX + STATS_BYTES[5 - this.lightningFrames][bolt * 5 + 2];
                int y2 = originY + STATS_BYTES[5 - this.lightningFrames][bolt * 5 + 3];
                gfx.setColor(boltColors[STATS_BYTES[5 - this.lightningFrames][bolt * 5 + 4]]);
                gfx.setClip(0, 0, 240, 320);
                gfx.drawLine(x1, y1, x2, y2);
                gfx.drawLine(x1 - 1, y1 - 1, x2, y2);
            }

            int glowWidth = glowOffsets[glowRow * 5 + 5 - this.lightningFrames + 1] - glowOffsets[glowRow * 5 + 5 - this.lightningFrames];
            int glowHeight = glowImage.getHeight();
            int glowX = (this.posX >> 16) - (glowWidth >> 1) - TileMap.cameraX;
            int glowY = (this.posY - this.posZ >> 16) - (this.airHeight >> 15) - (glowHeight >> 1) - TileMap.cameraY;
            short srcX = glowOffsets[glowRow * 5 + 5 - this.lightningFrames];
            gfx.setClip(glowX, glowY, glowWidth, glowHeight);
            gfx.drawImage(glowImage, glowX - srcX, glowY, 20);
        }
    }

    /** Draws every active damage number above the foe. */
    private void drawDamageNumbers(Graphics gfx) {
        if (!this.attacking) {
            if (this.body.visible) {
                for (int entry = 0; entry < this.damageNumbers.length; ++entry) {
                    if (this.damageNumbers[entry][0] > 0) {
                        int textX = (this.posX >> 16) - TileMap.cameraX;
                        int textY = (this.posY - this.posZ >> 16) - (this.airHeight >> 14) - 25 - TileMap.cameraY;
                        Game.drawFloatingNumber(gfx, false, this.damageNumbers[entry][2], textX, textY, this.damageNumbers[entry][1], this.damageNumbers[entry][0], 17);
                    }
                }

            }
        }
    }

    /**
     * Draws a bleed effect across the enemy's body.
     * The drawing direction is chosen by bleedDirection.
     */
    private void drawBleed(Graphics gfx) {
        if (!this.attacking) {
            if (this.body.visible) {
                try {
                    if (this.bleedTime <= 0) {
                        return;
                    }

                    short[] frameOffsets;
                    int frameWidth = (frameOffsets = new short[]{0, 38, 94, 153, 222, 291})[6 - this.bleedTime] - frameOffsets[6 - this.bleedTime - 1];
                    int frameHeight = bleedImage.getHeight();
                    int centerX = (this.posX >> 16) - TileMap.cameraX;
                    int centerY = (this.posY - this.posZ >> 16) - (this.airHeight >> 15) - TileMap.cameraY;
                    short srcX = frameOffsets[6 - this.bleedTime - 1];

                    switch (this.bleedDirection) {
                        case 0: {
                            int drawX = centerX - (frameWidth >> 1);
                            int drawY = centerY - (frameHeight * 3 >> 2);
                            gfx.setClip(drawX, drawY, frameWidth, frameHeight);
                            gfx.drawImage(bleedImage, drawX - srcX, drawY, 20);
                            break;
                        }
                        case 1:
                            GraphicsUtils.drawImageRegion(gfx, bleedImage, srcX, 0, frameWidth, frameHeight, 1, centerX - (frameWidth >> 1), centerY + (frameHeight >> 1) - 20, 20);
                            break;
                        case 2:
                            GraphicsUtils.drawImageRegion(gfx, bleedImage, srcX, 0, frameWidth, frameHeight, 6, centerX - frameHeight, centerY - (frameWidth >> 2) - 20, 20);
                            break;
                        case 3:
                            GraphicsUtils.drawImageRegion(gfx, bleedImage, srcX, 0, frameWidth, frameHeight, 7, centerX, centerY - (frameWidth >> 2) - 20, 20);
                    }
                } catch (Exception e) {
                    System.out.println("Foe.drawHurtBleed() :: " + e + "  bleed_time = " + this.bleedTime);
                }

            }
        }
    }

/**
 * Holds an Actor body, picks its animation from its type and several timers and flags, draws two
 * ranked effect strips and keeps per-part arrays sized by allocate.
 */
    private int attackCooldown = 0;
    private int animTick = 0;
    /**
     * Parallel arrays, all of length partCount after allocateParts.
     */
    /**
     * Shared by every instance; both images must be loaded before drawing at a hurtTimer above 4.
     */

    /**
     * Draws one strip of arcImage centered on the position, with the strip chosen by hurtTimer and the
     * rotation by facing. Ranks of 4 and below, and facings outside 0 to 3, draw nothing.
     */
    private void drawLeftImage(Graphics graphics) {
        if (hurtTimer > 4) {
            int mode = bleedDirection;
            byte[] offsets;
            // Width comes from index 10 - hurtTimer and source x from index 7 - hurtTimer. hurtTimer 5 reads
            // entries 5 and 2, and hurtTimer 7 reads entries 3 and 0, so only hurtTimer 5 to 7 stays inside
            // the table.
            byte w = (offsets = new byte[]{55, 0, 55, 44, 55, 44})[8 - hurtTimer + 2];
            int imgH = arcImage.getHeight();
            int drawX = (posX >> 16) - TileMap.cameraX;
            int drawY = (posY - posZ >> 16) - (airHeight >> 15) - TileMap.cameraY;
            byte srcX = offsets[8 - hurtTimer - 1];
            switch (mode) {
                case 0:
                    GraphicsUtils.drawImageRegion(graphics, arcImage, srcX, 0, w, imgH, 6, drawX - (imgH >> 1), drawY - (w >> 1), 20);
                    return;
                case 1:
                    GraphicsUtils.drawImageRegion(graphics, arcImage, srcX, 0, w, imgH, 5, drawX - (imgH >> 1), drawY - (w >> 1), 20);
                    return;
                case 2:
                    {
                        int clipX = drawX - (w >> 1);
                        int clipY = drawY - (imgH >> 1);
                        graphics.setClip(clipX, clipY, w, imgH);
                        graphics.drawImage(arcImage, clipX - srcX, clipY, 20);
                        return;
                    }
                case 3:
                    GraphicsUtils.drawImageRegion(graphics, arcImage, srcX, 0, w, imgH, 2, drawX - (w >> 1), drawY - (imgH >> 1), 20);
                    break;
                default:
                    break;
            }
        }
    }

    private void drawRightImage(Graphics graphics) {
        if (hurtTimer > 4) {
            int mode = bleedDirection;
            short[] offsets;
            int w = (offsets = new short[]{0, 74, 175, 297})[8 - hurtTimer] - offsets[8 - hurtTimer - 1];
            int imgH = burstImage.getHeight();
            int drawX = (posX >> 16) - TileMap.cameraX;
            int drawY = (posY - posZ >> 16) - (airHeight >> 15) - TileMap.cameraY;
            short srcX = offsets[8 - hurtTimer - 1];
            switch (mode) {
                case 0:
                    GraphicsUtils.drawImageRegion(graphics, burstImage, srcX, 0, w, imgH, 6, drawX - (imgH >> 1), drawY - (w >> 1), 20);
                    return;
                case 1:
                    GraphicsUtils.drawImageRegion(graphics, burstImage, srcX, 0, w, imgH, 5, drawX - (imgH >> 1), drawY - (w >> 1), 20);
                    return;
                case 2:
                    {
                        int clipX = drawX - (w >> 1);
                        int clipY = drawY - (imgH >> 1);
                        graphics.setClip(clipX, clipY, w, imgH);
                        graphics.drawImage(burstImage, clipX - srcX, clipY, 20);
                        return;
                    }
                case 3:
                    GraphicsUtils.drawImageRegion(graphics, burstImage, srcX, 0, w, imgH, 2, drawX - (w >> 1), drawY - (imgH >> 1), 20);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks the body's animation for the foe's type. Only one branch runs, in this priority:
     * mode 3, then positive hurtTimer, then positive dodgeTimer, otherwise the ready start.
     */
    private void handleStateInput() {
        if (mode == 3) {
            if (awaitingInput) {
                switch (foeType) {
                    case 6:
                    case 7:
                        awaitingInput = false;
                        // Type 7 selects the second block of 14 animations: type 7 with
                        // animFrame2 2 gives 14 + 4 + 2 = 20.
                        body.setAnim((foeType - 6) * 14 + 4 + animFrame2, false);
                        return;
                    case 8:
                    case 9:
                        awaitingInput = false;
                        // Subtraction binds before the shift: type 9 with direction3 1 gives (1
                        // << 1) + 6 + 1 = 9.
                        body.setAnim((foeType - 8 << 1) + 6 + direction3, false);
                        return;
                    case 10:
                        awaitingInput = false;
                        body.setAnim(8 + direction3, false);
                        return;
                    case 11:
                    case 12:
                        if (abilityId == 4) {
                            awaitingInput = false;
                            body.setAnim(2 + direction3, false);
                            return;
                        }
                        if (abilityId == 6) {
                            awaitingInput = false;
                            body.setAnim(4 + direction3, false);
                            return;
                        }
                        break;
                    case 13:
                    case 14:
                        if (attackStyle == 2) {
                            awaitingInput = false;
                            alerted = true;
                            body.setAnim(2 + direction3, false);
                            return;
                        }
                        break;
                    case 15:
                    case 16:
                        if (attackStyle == 0) {
                            if (elapsed == 1) {
                                animFrame = 1;
                                return;
                            }
                            if (elapsed == 8) {
                                subState = 1;
                                body.visible = true;
                                body.setAnim(0, true);
                                return;
                            }
                            if (subState == 1) {
                                if (body.animEnded) {
                                    body.setAnim(3, false);
                                    subState = 2;
                                    return;
                                }
                                break;
                            }
                            if (subState == 2 && body.animEnded) {
                                subState = 0;
                                body.visible = false;
                                animFrame = -animFrame;
                                awaitingInput = false;
                                return;
                            }
                            break;
                        }
                        if (elapsed == 1) {
                            animFrame = 1;
                            return;
                        }
                        if (elapsed == 8) {
                            subState = 1;
                            body.visible = true;
                            body.setAnim(1, true);
                            return;
                        }
                        if (subState == 1) {
                            if (body.animEnded) {
                                body.setAnim(3, false);
                                subState = 2;
                                return;
                            }
                            break;
                        }
                        if (subState == 2 && body.animEnded) {
                            subState = 0;
                            body.visible = false;
                            animFrame = -animFrame;
                            awaitingInput = false;
                            return;
                        }
                        break;
                    case 17:
                    case 18:
                        if (attackStyle == 2) {
                            awaitingInput = false;
                            body.setAnim(2 + direction3, false);
                            return;
                        }
                        if (attackStyle == 1) {
                            if (chargeProgress >= chargeMax * 7 >> 3) {
                                awaitingInput = false;
                                body.setAnim(4 + direction3 * 3, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 6 >> 3) {
                                body.setAnim(4 + direction3 * 3 + 1, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax << 2 >> 3) {
                                body.setAnim(4 + direction3 * 3 + 2, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax << 1 >> 3) {
                                body.setAnim(4 + direction3 * 3 + 1, false);
                                return;
                            }
                            body.setAnim(4 + direction3 * 3, false);
                            return;
                        }
                        break;
                    case 19:
                    case 20:
                        if (attackStyle == 2) {
                            awaitingInput = false;
                            body.setAnim(20 + animFrame2, false);
                            return;
                        }
                        if (attackStyle == 0) {
                            awaitingInput = false;
                            body.setAnim(16 + animFrame2, false);
                            return;
                        }
                        break;
                    case 21:
                    case 22:
                        if (attackStyle == 2) {
                            awaitingInput = false;
                            body.setAnim(2, false);
                            return;
                        }
                        if (attackStyle == 1) {
                            if (chargeProgress >= chargeMax * 7 >> 3) {
                                awaitingInput = false;
                                body.setAnim(7, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 6 >> 3) {
                                body.setAnim(6, false);
                                return;
                            }
                            // This type uses a five-eighths band where types 17 and 18 use half;
                            // with chargeMax 40 the bands start at 35, 30, 25 and 10.
                            if (chargeProgress >= chargeMax * 5 >> 3) {
                                body.setAnim(5, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax << 1 >> 3) {
                                body.setAnim(4, false);
                                return;
                            }
                            body.setAnim(3, false);
                            return;
                        }
                        break;
                    case 23:
                    case 24:
                        if (attackStyle == 0) {
                            awaitingInput = false;
                            body.setAnim(4 + animFrame2, false);
                            return;
                        }
                        if (attackStyle == 1) {
                            if (chargeProgress >= chargeMax * 7 >> 3) {
                                awaitingInput = false;
                                body.setAnim(19, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 6 >> 3) {
                                body.setAnim(18, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 5 >> 3) {
                                body.setAnim(17, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax << 1 >> 3) {
                                body.setAnim(16, false);
                                return;
                            }
                            body.setAnim(15, false);
                            return;
                        }
                        if (attackStyle == 3) {
                            awaitingInput = false;
                            body.setAnim(8 + animFrame2, false);
                            return;
                        }
                        if (attackStyle == 2) {
                            awaitingInput = false;
                            body.setAnim(13, false);
                            return;
                        }
                        break;
                    case 25:
                    case 26:
                        if (attackStyle == 0) {
                            awaitingInput = false;
                            body.setAnim(4 + direction3, false);
                            return;
                        }
                        if (attackStyle == 3) {
                            if (abilityId == 8) {
                                awaitingInput = false;
                                body.setAnim(10 + direction3, false);
                                return;
                            }
                            if (abilityId == 9) {
                                awaitingInput = false;
                                body.setAnim(6 + direction3, false);
                                return;
                            }
                            break;
                        }
                        if (attackStyle == 2) {
                            awaitingInput = false;
                            body.setAnim(8 + direction3, false);
                            return;
                        }
                        break;
                    case 27:
                    case 28:
                        if (attackStyle == 3) {
                            awaitingInput = false;
                            body.setAnim(2, false);
                            return;
                        }
                        if (attackStyle == 4) {
                            awaitingInput = false;
                            body.setAnim(3, false);
                            return;
                        }
                        break;
                    case 29:
                    case 30:
                        if (attackStyle == 3) {
                            awaitingInput = false;
                            body.setAnim(1, false);
                            return;
                        }
                        if (attackStyle == 5) {
                            // action2 5 returns with awaitingInput still set, so this type keeps
                            // waiting without changing the animation.
                            return;
                        }
                        break;
                    case 31:
                    case 32:
                        if (attackStyle == 0) {
                            awaitingInput = false;
                            body.setAnim(13 + animFrame2, false);
                            return;
                        }
                        if (attackStyle == 3) {
                            awaitingInput = false;
                            body.setAnim(5 + animFrame2, false);
                            return;
                        }
                        if (attackStyle == 1) {
                            if (chargeProgress >= chargeMax * 7 >> 3) {
                                if (chargeProgress == chargeMax) {
                                    awaitingInput = false;
                                }
                                body.setAnim(22, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 6 >> 3) {
                                body.setAnim(21, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax * 5 >> 3) {
                                body.setAnim(20, false);
                                return;
                            }
                            if (chargeProgress >= chargeMax << 1 >> 3) {
                                body.setAnim(19, false);
                                return;
                            }
                            body.setAnim(18, false);
                            return;
                        }
                        break;
                    case 33:
                        if (attackStyle == 3) {
                            awaitingInput = false;
                            body.setAnim(10, false);
                            return;
                        }
                        break;
                    case 35:
                        if (attackStyle == 3) {
                            awaitingInput = false;
                            if (subState == 1) {
                                body.setAnim(9, false);
                                return;
                            }
                            body.setAnim(11, false);
                            return;
                        }
                        break;
                    case 36:
                    case 37:
                        if (attackStyle == 3) {
                            awaitingInput = false;
                            body.setAnim(foeType - 36, false);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (hurtTimer > 0) {
            // A positive hurtTimer other than 6 selects nothing here.
            if (hurtTimer == 6) {
                switch (foeType) {
                    case 6:
                    case 7:
                        body.setAnim((foeType - 6) * 14 + 8 + impactSide, false);
                        return;
                    case 8:
                    case 9:
                        // impactSide 3 picks the second animation of each pair; types 13, 14, 17
                        // and 18 use the opposite order.
                        body.setAnim((foeType - 8 << 1) + 24 + (impactSide == 3 ? 1 : 0), false);
                        return;
                    case 10:
                        body.setAnim(26 + (impactSide == 3 ? 1 : 0), false);
                        return;
                    case 11:
                    case 12:
                        body.setAnim(22 + (impactSide == 3 ? 1 : 0), false);
                        return;
                    case 13:
                    case 14:
                        body.setAnim(8 + (impactSide == 3 ? 0 : 1), false);
                        return;
                    case 17:
                    case 18:
                        body.setAnim(14 + (impactSide == 3 ? 0 : 1), false);
                        return;
                    case 19:
                    case 20:
                        // Types 19 and 20 keep the current animation.
                        return;
                    case 27:
                    case 28:
                        body.setAnim(1, false);
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (dodgeTimer > 0) {
            if (hitKind != 0) {
                switch (foeType) {
                    case 6:
                    case 7:
                        body.setAnim((foeType - 6) * 14 + 12, false);
                        break;
                    case 8:
                    case 9:
                        // Type 9 with direction3 1 and hitKind 2 gives (1 << 2) + 12 + 2 + 1 =
                        // 19.
                        body.setAnim((foeType - 8 << 2) + 12 + (direction3 << 1) + hitKind - 1, false);
                        break;
                    case 10:
                        body.setAnim(16 + (direction3 << 1) + hitKind - 1, false);
                        break;
                    case 11:
                    case 12:
                        body.setAnim(20 + direction3, false);
                        break;
                    case 13:
                    case 14:
                        body.setAnim(6 + direction3, false);
                        break;
                    case 15:
                    case 16:
                        if (body.behavior.mode != 2 && body.behavior.mode != 3) {
                            body.setAnim(1, false);
                            break;
                        }
                        body.setAnim(0, false);
                        break;
                    case 17:
                    case 18:
                        body.setAnim(10 + (direction3 << 1) + hitKind - 1, false);
                        break;
                    case 20:
                        body.setAnim(24, false);
                        break;
                    case 21:
                    case 22:
                        body.setAnim(8 + (direction3 << 1) + hitKind - 1, false);
                        break;
                    case 23:
                    case 24:
                        body.setAnim(14, false);
                        break;
                    case 25:
                    case 26:
                        body.setAnim(0 + direction3, false);
                        break;
                    case 31:
                    case 32:
                        body.setAnim(12, false);
                        break;
                    default:
                        break;
                }
                // This runs for every type, including unlisted ones, so each hit selects at most
                // once. While dodgeTimer stays positive, later calls select nothing until hitKind
                // is set again.
                hitKind = 0;
                return;
            }
        } else {
            // ready works as a one-shot latch: each type starts its animation once and then
            // leaves it alone until ready is set true again.
            switch (foeType) {
                case 6:
                case 7:
                    if (ready) {
                        ready = false;
                        body.setAnim((foeType - 6) * 14 + animFrame2, false);
                        return;
                    }
                    break;
                case 8:
                case 9:
                    if (ready) {
                        ready = false;
                        body.setAnim((foeType - 8 << 1) + direction3, false);
                        return;
                    }
                    break;
                case 10:
                    if (ready) {
                        ready = false;
                        body.setAnim(2 + direction3, false);
                        return;
                    }
                    break;
                case 11:
                case 12:
                    if (attackPhase > 0 && attackPhase <= 14) {
                        if (attackPhase > 7) {
                            body.setAnim(6 + direction3 * 7 + (14 - attackPhase), false);
                            return;
                        }
                        body.setAnim(6 + direction3 * 7 + (attackPhase - 1), false);
                        return;
                    }
                    if (ready) {
                        ready = false;
                        body.setAnim(direction3, false);
                        return;
                    }
                    break;
                case 13:
                case 14:
                    if (ready) {
                        ready = false;
                        body.setAnim(direction3, false);
                        return;
                    }
                    break;
                case 15:
                case 16:
                    if (ready) {
                        ready = false;
                        if (body.behavior.mode != 2 && body.behavior.mode != 3) {
                            body.setAnim(1, false);
                            return;
                        }
                        body.setAnim(0, false);
                        return;
                    }
                    break;
                case 17:
                case 18:
                    if (ready) {
                        ready = false;
                        body.setAnim(direction3, false);
                        return;
                    }
                    break;
                case 19:
                case 20:
                    if (ready) {
                        ready = false;
                        body.setAnim(12 + animFrame2, false);
                        return;
                    }
                    break;
                case 21:
                case 22:
                    if (ready) {
                        ready = false;
                        body.setAnim(direction3, false);
                        return;
                    }
                    break;
                case 23:
                case 24:
                    if (ready) {
                        ready = false;
                        body.setAnim(animFrame2, false);
                        return;
                    }
                    break;
                case 25:
                case 26:
                    if (ready) {
                        ready = false;
                        body.setAnim(2 + direction3, false);
                        return;
                    }
                    break;
                case 27:
                    if (ready) {
                        ready = false;
                        body.setAnim(0, false);
                        return;
                    }
                    break;
                case 29:
                case 30:
                    if (ready) {
                        ready = false;
                        body.setAnim(0, false);
                        return;
                    }
                    break;
                case 31:
                case 32:
                    if (ready) {
                        ready = false;
                        body.setAnim(0 + animFrame2, false);
                        return;
                    }
                    break;
                case 33:
                    if (ready) {
                        ready = false;
                        body.setAnim(4 + animFrame2, false);
                        return;
                    }
                    break;
                case 35:
                    if (ready) {
                        ready = false;
                        if (subState == 3) {
                            body.setAnim(10, false);
                            return;
                        }
                        if (subState == 4) {
                            ready = true;
                            return;
                        }
                        body.setAnim(0 + animFrame2, false);
                        return;
                    }
                    break;
                case 36:
                case 37:
                    if (attackPhase > 2 && attackPhase <= 12 || !ready) {
                        break;
                    }
                    ready = false;
                    body.setAnim(foeType - 36, false);
                    break;
                default:
                    break;
            }
        }
    }

    private void allocateParts(int count, int type) {
        this.partCount = count;
        this.abilityId = type;
        firedCount = 0;
        timer = 0;
        activeFlags = new byte[this.partCount];
        active = new byte[this.partCount];
        partX = new int[this.partCount];
        partY = new int[this.partCount];
        heights = new int[this.partCount];
        partVelX = new int[this.partCount];
        partVelY = new int[this.partCount];
        accel = new int[this.partCount];
        for (int i = 0; i < this.partCount; i++) {
            active[i] = 0;
            activeFlags[i] = 1;
        }
        for (int i = 0; i < 20; i++) {
            active2[i] = false;
        }
        if (this.abilityId == 2) {
            anchorX = 0;
            anchorY = 0;
            anchorX2 = 0;
            anchorY2 = 0;
            partRange = new int[this.partCount];
            doneFlags = new boolean[this.partCount];
            for (int i = 0; i < this.partCount; i++) {
                doneFlags[i] = false;
            }
        } else if (this.abilityId == 5) {
            delays = new int[this.partCount];
            damages = new int[this.partCount];
        }
        releaseResources();
    }


    private void runRandomStrikes() {
        if (this.timer > 0) {
            for (int i = 0; i < this.partCount; i++) {
                if (this.delays[i] == 40 - this.timer) {
                    this.partX[i] = TileMap.cameraX  + GraphicsUtils.randomInt(0, 240) << 16;
                    this.partY[i] = TileMap.cameraY + GraphicsUtils.randomInt(0, 320) << 16;
                    this.active[i] = (byte) 1;
                    this.effectSprites[i].setAnim(0, false);
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    if (this.damages[i] < 0) {
                        this.active[i] = (byte) 0;
                    } else if (this.damages[i] < 2) {
                        TileMap.panCamera(Game.frameCounter % 3 - 1 << 1);
                        if (overlapsPlayer(this.partX[i] - 1310720, this.partY[i] - 3932160, 2621440, 3932160) && isPlayerVulnerable()) {
                            GameLogic.takeDamage(this.strength);
                        }
                    }
                }
            }
            if (--this.timer <= 0) {
                if (instance == this) {
                    instance = null;
                }
                this.finished = true;
                this.active2[4] = false;
            }
        }
    }

    private void runProjectiles() {
        for (int i = 0; i < this.partCount; i++) {
            if (this.active[i] == 1) {
                this.partX[i] +=  this.partVelX[i];
                this.partY[i] += this.partVelY[i];
                int left = this.partX[i] - 393216;
                int top = this.partY[i] - 393216;
                if (overlapsPlayer(left, top, 786432, 786432)) {
                    this.active[i] = (byte) 0;
                    if (isPlayerVulnerable()) {
                        GameLogic.takeDamage(this.strength);
                    }
                }
                if (!Actor.overlapsView(left >> 16, top >> 16, 12, 12, 20))
                    this.active[i] = (byte) 0;
            }
        }
        if (this.timer == 1) {
            // Wait until every projectile is gone
            for (int i = 0; i < this.partCount; i++) {
                if (this.active[i] == 1) return;
            }
            if (instance == this) {
                instance = null;
            }
            this.timer = 0;
            this.active2[this.abilityId - 1] = false;
        }
    }

    private void initLineBurst() {
        if (this.timer != 0) return;
        int dirX = 0;
        int dirY = 0;
        switch (this.animFrame2) {
            case 0:
                dirY = -1;
                break;
            case 1:
                dirY = 1;
                break;
            case 2:
                dirX = -1;
                break;
            case 3:
                dirX = 1;
                break;
        }
        try {
            this.delays = new int[this.partCount];
            for (int i = 0; i < this.partCount; i++) {
                this.delays[i] = i << 1;
                this.partX[i] = this.posX + dirX * 983040 + (i + 1) * dirX * 1966080;
                this.partY[i] = this.posY + dirY * 983040 + (i + 1) * dirY * 1966080;
                this.active[i] = (byte) 1;
            }
            this.sprites = new Actor[this.partCount];
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i] = new Actor();
                (this.sprites[i]).done = false;
                (this.sprites[i]).setPosition(this.partX[i] >> 16, this.partY[i] >> 16, 0);
                (this.sprites[i]).sprite = Skill.getEffect(9);
            }
            this.currentStage = this.hitDelay;
            // finished is set at once, while the parts still play out in runLineBurst.
            this.finished = true;
            Actor.world.enemies = this.sprites;
        } catch (Exception exception) {
            System.out.println("initWave4() :: " + exception);
        }
    }

    private void runLineBurst() {
        try {
            Actor[] actors = Actor.world.enemies;
            for (int i = 0; i < this.partCount; i++) {
                if (this.active[i] == 1) {
                    if (--this.delays[i] <= 0) actors[i].done = true;
                    if ((actors[i]).animEnded) {
                        this.active[i] = (byte) 0;
                        actors[i].done = false;
                    }
                    if (actors[i].done && overlapsPlayer(this.partX[i] - 1310720, this.partY[i] - this.heights[i] - 1835008, 2621440, 3670016) && isPlayerVulnerable()) {
                        GameLogic.takeDamage(this.strength);
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println("runWave4() :: " + exception);
        }
    }

    private void runOrbitStrikes() {
        if (this.timer > 0) {
            Actor[] actors = Actor.world.enemies;
            for (int i = 0; i < this.partCount; i++) {
                if (this.delays[i] == 60 - this.timer) {
                    int[] step = normalizeVector((long) (this.targetX2[i] - this.partX[i]), (long) (this.targetY2[i] - this.partY[i]), 524288);
                    this.partVelX[i] = step[0];
                    this.partVelY[i] = step[1];
                    this.active[i] = (byte) 1;
                    actors[i].setAnim(0, false);
                    (actors[i]).done = true;
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    // On reaching the target, pick a new random point around the foe
                    if ((this.partVelX[i] != 0 && Math.abs(this.partX[i] - this.targetX2[i]) <=  Math.abs(this.partVelX[i])) || (this.partVelY[i] != 0 && Math.abs(this.partY[i] - this.targetY2[i]) <= Math.abs(this.partVelY[i]))) {
                        this.partX[i] = this.targetX2[i];
                        this.partY[i] = this.targetY2[i];
                        int angle = GraphicsUtils.randomInt(0, 360);
                        this.targetX2[i] = this.posX + 960 * GraphicsUtils.cos(angle);
                        this.targetY2[i] = this.posY + 960 * GraphicsUtils.sin(angle);
                        int[] step = normalizeVector((long) (this.targetX2[i] - this.partX[i]), (long) (this.targetY2[i] - this.partY[i]), 524288);
                       this.partVelX[i] = step[0];
                       this.partVelY[i] = step[1];
                    } else {
                        this.partX[i] +=  this.partVelX[i];
                        this.partY[i] += this.partVelY[i];
                    }
                    if (this.damages[i] < 0) {
                        this.active[i] = (byte) 0;
                        actors[i].done = false;
                    } else if (this.damages[i] % 10 == 0) {
                        TileMap.panCamera(Game.frameCounter % 3 - 1 << 1);
                        if (overlapsPlayer(this.partX[i] - 1114112, this.partY[i] - 2949120, 2228224, 2949120) && isPlayerVulnerable()) {
                            GameLogic.takeDamage(this.strength);
                        }
                    }
                }
                (actors[i]).posX = this.partX[i] >> 16;
                (actors[i]).posY = this.partY[i] >> 16;
            }
            if (--this.timer <= 0) {
                if (instance == this) {
                    instance = null;
                }
                // Only types 29 and 30 mark the foe finished when the orbit ends.
                if (this.foeType == 29 || this.foeType == 30)
                    this.finished = true;
                this.active2[7] = false;
            }
        }
    }

    private void runEruptions() {
        if (this.timer > 0) {
            Actor[] actors = Actor.world.enemies;
            for (int i = 0; i < this.partCount; i++) {
                if (this.delays[i] == 24 - this.timer) {
                    this.active[i] = (byte) 1;
                    (actors[i]).done = true;
                    (actors[i]).setAnim(GraphicsUtils.randomInt(0, 2), false);
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    if (this.damages[i] <= 0) {
                        actors[i].setAnim(3, false);
                        if ((actors[i]).animEnded) {
                            this.active[i] = (byte) 0;
                            (actors[i]).done = false;
                        }
                    } else if (this.damages[i] < 2) {
                        TileMap.panCamera(Game.frameCounter % 3 - 1 << 1);
                        if (overlapsPlayer(this.partX[i] - 1114112, this.partY[i] - 2949120, 2228224, 2949120) && isPlayerVulnerable()) {
                            GameLogic.takeDamage(this.strength);
                        }
                    } else if (overlapsPlayer(this.partX[i] - 1114112, this.partY[i] - 2949120, 2228224, 2949120))
                        GameLogic.triggerRecoil(-4);
                }
            }
            if (--this.timer <= 0) {
                if (instance == this) {
                    instance = null;
                }
                this.active2[8] = false;
            }
            if (24 - this.timer == 6) this.finished = true;
        }
    }

    private void initMeteorWave() {
        if (this.timer != 0) return;
        this.timer = 40;
        this.delays = new int[this.partCount];
        this.damages = new int[this.partCount];
        this.targetX2 = new int[this.partCount];
        this.targetY2 = new int[this.partCount];
        this.frameTimes = new int[this.partCount];
        for (int i = 0; i < this.partCount; i++) {
            this.active[i] = (byte) 0;
            // Parts go in groups of 11, matching strikeOffsets[i % 11]: two per tick within a
            // group, each group 8 ticks after the last, jittered by one but never before tick 0.
            // For i = 12 this is 6 + 8 = 14, give or take 1.
            this.delays[i] = Math.max(0, i / 2 + (i / 11 << 3) + GraphicsUtils.randomInt(-1, 1));
            this.damages[i] = 48;
        }
        this.sprites = new Actor[this.partCount];
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = new Actor();
            this.sprites[i].done = false;
            this.sprites[i].sprite = Skill.getEffect(3);
        }
        this.firedCount += this.partCount;
        this.currentStage = this.hitDelay;
        Actor.world.enemies = this.sprites;
    }

    private void runMeteorWave() {
        if (this.timer > 0) {
            Actor[] actors = Actor.world.enemies;
            for (int i = 0; i < this.partCount; i++) {
                if (this.delays[i] == 40 - this.timer) {
                    this.targetX2[i] = TileMap.cameraX + Skill.offsets[i % 11][0] << 16;
                    this.targetY2[i] = TileMap.cameraY + Skill.offsets[i % 11][1] << 16;
                    this.frameTimes[i] = 0;
                    this.partX[i] = this.targetX2[i] - 5242880;
                    this.partY[i] = this.targetY2[i];
                    this.heights[i] = 10485760;
                    int[] step = normalizeVector((long) (this.targetX2[i] - this.partX[i]), (long) (this.targetY2[i] - this.partY[i]), 1048576);
                    this.partVelX[i] = step[0];
                    this.partVelY[i] = step[1];
                    this.accel[i] = -2097152;
                    this.active[i] = (byte) 1;
                    actors[i].setAnim(0, false);
                    (actors[i]).done = true;
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    this.partX[i] +=  this.partVelX[i];
                    this.partY[i] += this.partVelY[i];
                    this.heights[i] +=  this.accel[i];
                    // Landed: switch to the impact animation
                    if (this.heights[i] <= 0 || this.accel[i] == 0) {
                        this.partX[i] = this.targetX2[i];
                        actors[i].setAnim(1, false);
                        this.active[i] = (byte) 2;
                        if (overlapsPlayer(this.partX[i] - 1310720, this.partY[i] - 2359296, 2621440, 2359296) && isPlayerVulnerable()) {
                            GameLogic.takeDamage(this.strength);
                        }
                    }
                    if (this.damages[i] < 0) this.active[i] = (byte) 0;
                    else if (this.damages[i] < 2) {
                        TileMap.panCamera(Game.frameCounter % 3 - 1 << 1);
                    }
                } else if (this.active[i] == 2 && (actors[i]).animEnded) {
                    this.active[i] = (byte) 0;
                    (actors[i]).done = false;
                }
                (actors[i]).posX = this.partX[i] >> 16;
                (actors[i]).posY = this.partY[i] >> 16;
                (actors[i]).posZ = this.heights[i] >> 16;
            }
            if (--this.timer <= 0) {
                if (instance == this) {
                    instance = null;
                }
                this.active2[9] = false;
            }
            int finishTick = 6;
            // Types 29 and 30 finish after 6 ticks, all others after 24.
            if (this.foeType != 29 && this.foeType != 30) finishTick = 24;
            if (40 - this.timer == finishTick) this.finished = true;
        }
    }

    private void initGroundBursts() {
        if (this.timer != 0) return;
        this.timer = 60;
        this.delays = new int[this.partCount];
        this.damages = new int[this.partCount];
        for (int i = 0; i < this.partCount; i++) {
            this.active[i] = (byte) 0;
            this.delays[i] = 0;
            this.damages[i] = 50;
            this.partX[i] = GameLogic.posX;
            this.partY[i] = GameLogic.posY;
        }
        this.bulletSprites = new Actor[this.partCount];
        for (int i = 0; i < this.bulletSprites.length; i++) {
            this.bulletSprites[i] = new Actor();
            this.bulletSprites[i].done = false;
            this.bulletSprites[i].sprite = Skill.getEffect(5);
        }
        this.firedCount += this.partCount;
        this.currentStage = this.hitDelay;
    }

    private void runGroundBursts() {
        if (this.timer > 0) {
            for (int i = 0; i < this.partCount; i++) {
                if (this.delays[i] == 60 - this.timer) {
                    this.active[i] = (byte) 1;
                    this.bulletSprites[i].setAnim(0, false);
                    (this.bulletSprites[i]).looping = false;
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    if (this.damages[i] < 0) this.active[i] = (byte) 0;
                    else if (this.damages[i] == 48) {
                        TileMap.panCamera(Game.frameCounter % 3 - 1 << 1);
                        if (overlapsPlayer(this.partX[i] - 983040, this.partY[i] - 2949120, 1966080, 1310720) && isPlayerVulnerable()) {
                            GameLogic.takeDamage(this.strength);
                            GameLogic.triggerFlash(2);
                        }
                    } else {
                        if (overlapsPlayer(this.partX[i] - 983040, this.partY[i] - 2949120, 1966080, 1310720)) GameLogic.triggerFlash(2);
                        // Blink while fading out
                        if (this.damages[i] <= 12) (this.bulletSprites[i]).visible = this.damages[i] % 2 == 0;
                    }
                }
            }
            if (--this.timer <= 0) this.active2[10] = false;
            else if (60 - this.timer == 6) this.finished = true;
        }
    }

    private void initStrikeBarrage() {
        if (this.timer != 0) return;
        this.timer = 40;
        this.sprites = new Actor[16];
        this.delays = new int[this.partCount];
        this.damages = new int[this.partCount];
        // The first 16 parts are screen strikes, the rest are aimed shots
        for (int i = 0; i < 16; i++) {
            this.sprites[i] = new Actor();
            this.sprites[i].sprite = Skill.getEffect(2);
            this.active[i] = (byte) 0;
            this.delays[i] = (i / 4 << 3) + GraphicsUtils.randomInt(0, 8);
            this.damages[i] = GraphicsUtils.randomInt(6, 8);
        }
        this.maxLaunchDelay = 0;
        for (int i = 16; i < this.partCount; i++) {
            this.partX[i] = this.posX - 1179648;
            this.partY[i] = this.posY - this.posZ - 1835008;
            this.delays[i] = i - 16 << 3;
            this.damages[i] = 40 - this.delays[i];
            this.maxLaunchDelay = this.delays[i] > this.maxLaunchDelay ? this.delays[i] : this.maxLaunchDelay;
            this.partVelX[i] = 0;
            this.partVelY[i] = 0;
            this.active[i] = (byte) 0;
        }
        Actor.world.enemies = this.sprites;
        this.firedCount += this.partCount;
        this.currentStage = this.hitDelay;
    }

    private void runStrikeBarrage() {
        if (this.timer > 0) {
            Actor[] actors = Actor.world.enemies;
            for (int i = 0; i < 16; i++) {
                if (this.delays[i] == 40 - this.timer) {
                    this.partX[i] = TileMap.cameraX + GraphicsUtils.randomInt(0, 240) << 16;
                    this.partY[i] = TileMap.cameraY + GraphicsUtils.randomInt(0, 320) << 16;
                    this.active[i] = (byte) 1;
                    (actors[i]).done = true;
                    actors[i].setAnim(0, false);
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    if (this.damages[i] <= 0) {
                        this.active[i] = (byte) 0;
                        (actors[i]).done = false;
                    } else if (this.damages[i] < 2) {
                        TileMap.panCamera(Game.frameCounter % 3 - 1 << 1);
                        if (overlapsPlayer(this.partX[i] - 1114112, this.partY[i] - 2949120, 2228224, 2949120) && isPlayerVulnerable()) {
                            GameLogic.takeDamage(this.strength);
                        }
                    }
                }
                (actors[i]).setPosition(this.partX[i] >> 16, this.partY[i] >> 16, 0);
            }
            for (int i = 16; i < this.partCount; i++) {
                if (this.delays[i] == 40 - this.timer) {
                    // Aim the shot at the player
                    int dx = GameLogic.posX - this.partX[i];
                    int dy = aimTargetY() - this.partY[i];
                    int dist;
                    if ((dist = approxDistance(dx, dy)) != 0) {
                        this.partVelX[i] = this.projectileSpeed * dx / dist << 16;
                       this.partVelY[i] = this.projectileSpeed * dy / dist << 16;
                    }
                    this.active[i] = (byte) 1;
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    this.partX[i] +=  this.partVelX[i];
                    this.partY[i] += this.partVelY[i];
                    if (overlapsPlayer(this.partX[i] - 393216, this.partY[i] - 393216, 786432, 786432)) {
                        this.active[i] = (byte) 0;
                        if (isPlayerVulnerable()) {
                            GameLogic.takeDamage(this.strength);
                        }
                    }
                    if (this.damages[i] <= 0) this.active[i] = (byte) 0;
                }
            }
            if (this.maxLaunchDelay == 40 - this.timer) this.finished = true;
            if (--this.timer <= 0) {
                if (instance == this) {
                    instance = null;
                }
                this.active2[this.abilityId - 1] = false;
            }
        }
    }

    private void initRingWave() {
        if (this.timer != 0) return;
        this.attackDelay = 50;
        this.timer = 50;
        this.delays = new int[this.partCount];
        this.damages = new int[this.partCount];
        this.targetX2 = new int[this.partCount];
        this.targetY2 = new int[this.partCount];
        this.sprites = new Actor[this.partCount];
        int angle = GraphicsUtils.randomInt(0, 360);
        // Three parts spread 120 degrees apart, moving outwards
        for (int i = 0; i < 3; i++) {
            this.active[i] = (byte) 0;
            this.delays[i] = 0 + GraphicsUtils.randomInt(0, 3);
            this.damages[i] = 40;
            this.partX[i] = this.posX + (GraphicsUtils.randomInt(0, 10) * GraphicsUtils.cos(angle) / 4096 << 16);
            this.partY[i] = this.posY + (GraphicsUtils.randomInt(0, 10) * GraphicsUtils.sin(angle) / 4096 << 16);
            this.targetX2[i] = this.posX + (GraphicsUtils.randomInt(50, 60) * GraphicsUtils.cos(angle) / 4096 << 16);
            this.targetY2[i] = this.posY + (GraphicsUtils.randomInt(50, 60) * GraphicsUtils.sin(angle) / 4096 << 16);
            angle += 120;
        }
        for (int i = 0; i < 3; i++) {
            this.sprites[i] = new Actor();
            this.sprites[i].done = false;
            (this.sprites[i]).sprite = Skill.getEffect(6);
        }
        // The remaining parts form rings of growing radius
        int ring = 0;
        int inRing = 0;
        int radius = 35;
        int[] ringSizes = new int[]{6, 8, 10};
        int ringAngle = GraphicsUtils.randomInt(0, 360);
        for (int i = 3; i < this.partCount; i++) {
            if (inRing >= ringSizes[ring]) {
                ring++;
                inRing = 0;
                radius += 35;
                ringAngle = GraphicsUtils.randomInt(0, 360);
                if (ring >= ringSizes.length) break;
            }
            int distance = (radius + GraphicsUtils.randomInt(-3, 3)) << 16;
            ringAngle += 360 / ringSizes[ring];
            this.active[i] = (byte) 0;
            this.partX[i] = this.posX + (distance / 4096) * GraphicsUtils.cos(ringAngle);
            this.partY[i] = this.posY + (distance / 4096) * GraphicsUtils.sin(ringAngle);
            this.delays[i] = (ring << 1) + GraphicsUtils.randomInt(0, 1);
            this.damages[i] = 15 - this.delays[i] + (ring << 1);
            inRing++;
        }
        for (int i = 3; i < this.partCount; i++) {
            this.sprites[i] = new Actor();
            this.sprites[i].done = false;
            (this.sprites[i]).looping = false;
            (this.sprites[i]).setPosition(this.partX[i] >> 16, this.partY[i] >> 16, 0);
            (this.sprites[i]).sprite = Skill.getEffect(4);
        }
        this.firedCount += this.partCount;
        this.currentStage = 60;
        Actor.world.enemies = this.sprites;
        // Only types other than 29 and 30 are marked finished as soon as the ring wave is built.
        if (this.foeType != 29 && this.foeType != 30) this.finished = true;
    }


/**
 * Enemy behaviour: per-foe state, special attack sequences and the
 * effects they draw.
 */
    /* ------------------------------------------------------------------ */
    /*  Statics owned by this class                                         */
    /* ------------------------------------------------------------------ */


    public int chaseTimer = 0;






    private int windupPending = 0;


    /**
     * partVelX and partVelY hold the x and y step in strikes, and the angle in degrees and radius
     * in 16.16 in bursts.
     */







    /**
     * Advances the 50-tick strike sequence.  The first three slots start when their delay is reached and
     * then travel from point to point, picking a new random target around the foe whenever one is reached;
     * the remaining slots play in place.  While a slot is live it shakes the camera and hurts the player on overlap.
     */
    private void updateParticles() {
        if (timer <= 0) {
            return;
        }
        Actor[] slots = Actor.world.enemies;


        for (int i = 0; i < 3; i++) {
            if (delays[i] == 50 - timer) {
                int[] vel = normalizeVector((long) (targetX2[i] - partX[i]),
                        (long) (targetY2[i] - partY[i]), 8 << 16);
                partVelX[i] = vel[0];
                partVelY[i] = vel[1];
                active[i] = 1;
                slots[i].done = true;
                slots[i].setAnim(0, false);
            }

            if (active[i] == 1) {
                damages[i]--;


                if ((partVelX[i] != 0
                        && Math.abs(partX[i] - targetX2[i]) <= Math.abs(partVelX[i]))
                        || (partVelY[i] != 0
                        && Math.abs(partY[i] - targetY2[i]) <= Math.abs(partVelY[i]))) {
                    partX[i] = targetX2[i];
                    partY[i] = targetY2[i];


                    int angle = GraphicsUtils.randomInt(0, 360);
                    targetX2[i] = posX + 15 * 64 * GraphicsUtils.cos(angle);
                    targetY2[i] = posY + 15 * 64 * GraphicsUtils.sin(angle);


                    int[] vel = normalizeVector((long) (targetX2[i] - partX[i]),
                            (long) (targetY2[i] - partY[i]), 8 << 16);
                    partVelX[i] = vel[0];
                    partVelY[i] = vel[1];
                } else {
                    partX[i] += partVelX[i];
                    partY[i] += partVelY[i];
                }


                if (damages[i] <= 0) {
                    active[i] = 0;
                    slots[i].done = false;
                } else if (damages[i] % 8 == 0) {
                    TileMap.panCamera((Game.frameCounter % 3 - 1) << 1);

                    if (overlapsPlayer(partX[i] - (17 << 16),
                            partY[i] - (45 << 16),
                            34 << 16, 45 << 16)) {
                        if (isPlayerVulnerable()) {
                            GameLogic.takeDamage(strength);
                        }
                    }
                }
            }

            slots[i].setPosition(partX[i] >> 16, partY[i] >> 16, 0);
        }


        for (int i = 3; i < partCount; i++) {
            if (delays[i] == 50 - timer) {
                active[i] = 1;
                Actor.world.enemies[i].done = true;
                Actor.world.enemies[i].setAnim(GraphicsUtils.randomInt(0, 2), false);
            }

            if (active[i] == 1) {
                damages[i]--;


                if (damages[i] <= 0) {
                    Actor.world.enemies[i].setAnim(3, false);


                    if (Actor.world.enemies[i].animEnded) {
                        active[i] = 0;
                        Actor.world.enemies[i].done = false;
                    }
                } else if (damages[i] < 2) {
                    TileMap.panCamera((Game.frameCounter % 3 - 1) << 1);


                    if (overlapsPlayer(partX[i] - (17 << 16),
                            partY[i] - (45 << 16),
                            34 << 16, 45 << 16)) {
                        if (isPlayerVulnerable()) {
                            GameLogic.takeDamage(strength);
                        }
                    }
                }
            }
        }


        if (--timer <= 0) {
            if (instance == this) {
                instance = null;
            }
            attackDelay = STATS_SHORTS[statsIndex][9];
            active2[abilityId - 1] = false;
        }


        // For types 29 and 30, finished is raised six ticks in while the slots keep running to
        // the end.
        if (50 - timer == 6) {
            if (foeType == 29 || foeType == 30) {
                finished = true;
            }
        }
    }

    /**
     * Advances the 10-tick regroup sequence: the foe plays its cast animation, then other foes of the same
     * type are moved next to it (type 37 at tick 5, the others at tick 7) together with the foe itself.
     */
    private void updateStrike() {
        if (timer <= 0) {
            return;
        }

        if (10 - timer == 0) {
            if (foeType == 33) {
                body.setAnim(9, false);
            } else if (foeType == 37) {
                body.setAnim(2, false);
            } else {
                body.setAnim(2, false);
            }
        } else if (10 - timer == 5) {
            if (foeType == 37) {
                int idx = 0;
                while (idx < Actor.world.actorCount) {
                    Actor other = Actor.world.actors[idx];
                    if (other.behavior != null && other.behavior.foeType == foeType
                            && other != body) {
                        scatterAround(other, body.posX, body.posY, 64);
                        other.behavior.resetState();
                        other.updateLayer();
                        other.behavior.attackTimer = 0;
                        other.behavior.health = body.behavior.health;
                        other.behavior.storyId = body.behavior.storyId;
                        other.behavior.hidden = false;

                        other.setAnim(3, false);
                        other.done = true;

                        alive36++;
                        break;
                    }
                    idx++;
                }
                scatterAround(body, body.posX, body.posY, 64);
                setOrigin(body.posX, body.posY);
                body.updateLayer();
                body.setAnim(3, false);
            }
        } else if (10 - timer == 7) {
            int idx = 0;
            for (int slot = 0; slot < Actor.world.actorCount; slot++) {
                Actor other = Actor.world.actors[slot];
                if (other.behavior != null && other.behavior.foeType == foeType
                        && other != body) {

                    if (foeType == 33) {
                        scatterAround(other, body.posX, body.posY, 64);
                        other.behavior.resetState();
                        other.updateLayer();
                        other.behavior.health = body.behavior.health;
                        other.behavior.storyId = body.behavior.storyId;
                        other.behavior.hidden = false;

                        other.setAnim(1, false);
                        other.done = true;


                        alive33++;


                        // type 33 brings up to two partners along
                        if (++idx >= 2) {
                            break;
                        }
                        continue;
                    }


                    scatterAround(other, body.posX, body.posY, 64);

                    other.behavior.resetState();
                    other.updateLayer();
                    other.behavior.attackTimer = 0;
                    other.behavior.health = body.behavior.health;
                    other.behavior.storyId = body.behavior.storyId;
                    other.behavior.hidden = false;

                    other.setAnim(0, false);
                    other.done = true;


                    alive29++;
                    break;
                }
            }

            if (foeType == 33) {
                scatterAround(body, body.posX, body.posY, 64);
                setOrigin(body.posX, body.posY);
                body.updateLayer();
                body.setAnim(1, false);
            } else {
                scatterAround(body, body.posX, body.posY, 64);
                setOrigin(body.posX, body.posY);
                body.updateLayer();
                body.setAnim(0, false);
            }

            // Combined with the decrement below, timer ends at 0, so later calls return at the
            // guard and the next sequence can start.
            timer = 1;
            finished = true;
            active2[abilityId - 1] = false;
        }

        timer--;
    }

    /**
     * Places the actor at a random point up to 64 units from <code>(baseX, baseY)</code>, clamped to the map.
     * Tries up to 10 times until the actor accepts the spot; otherwise it is put exactly on
     * <code>(baseX, baseY)</code>.
     *
     * @param actor the actor to move
     * @param baseX x of the centre point
     * @param baseY y of the centre point
     */
    private static void scatterAround(Actor actor, int baseX, int baseY, int radius) {
        int tries = 10;
        boolean ok = false;
        while (!ok) {
            if (--tries < 0) {
                break;
            }
            int dist = GraphicsUtils.randomInt(0, 64);
            int angle = GraphicsUtils.randomInt(0, 360);
            actor.posX = baseX + GraphicsUtils.cos(angle) * dist / 4096;
            actor.posY = baseY + GraphicsUtils.sin(angle) * dist / 4096;
            actor.posX = GraphicsUtils.clamp(actor.posX, 0, TileMap.mapPixelWidth - 1);
            actor.posY = GraphicsUtils.clamp(actor.posY, 0, TileMap.mapPixelHeight - 1);
            ok = actor.probeTileLayer() != 0;
        }
        if (!ok) {
            actor.posX = baseX;
            actor.posY = baseY;
        }
    }

    /**
     * Advances the summon sequence.  On its first tick up to <code>summonCount</code> foes of type 38 are placed
     * in a fixed formation around the map centre; the sequence finishes after two ticks per summoned foe.
     */
    private void arrangeSummons() {
        if (timer <= 0) {
            return;
        }


        int count = 0;

        // Rows are indexed by summonCount, and rows 0 and 1 are empty. summonCount must be 2 to 5 whenever a
        // type-38 foe exists, or the lookup throws.
        int[][] offX = {
                new int[]{},
                new int[]{},
                new int[]{-24, 24},
                new int[]{-48, 0, 48},
                new int[]{-48, -48, 48, 48},
                new int[]{0, -72, -36, 36, 72}};
        int[][] offY = {
                new int[]{},
                new int[]{},
                new int[]{36, 36},
                new int[]{24, -24, 24},
                new int[]{-24, 24, -24, 24},
                new int[]{-48, -18, 36, 36, -18}};

        int[][] delayArr = {
                new int[]{},
                new int[]{},
                new int[]{0, 0},
                new int[]{2, 0, 2},
                new int[]{0, 2, 0, 2},
                new int[]{0, 2, 4, 4, 2}};


        if (10 - timer == 0) {
            for (int slot = 0; slot < Actor.world.actorCount; slot++) {
                Actor other = Actor.world.actors[slot];
                if (other.behavior != null
                        && other.behavior.foeType == 38) {

                    other.visible = false;
                    other.done = true;

                    other.behavior.setOrigin(TileMap.mapPixelWidth / 2 + offX[summonCount][count],
                            TileMap.mapPixelHeight / 2 + offY[summonCount][count]);
                    other.setPosition(posX >> 16, posY >> 16, 0);
                    other.setAnim(0, false);
                    other.behavior.health = other.behavior.maxHealth;
                    other.behavior.mode = 4;
                    // The stagger column is subtracted, so within one formation respawnTimer starts at
                    // 500, 498 or 496.
                    other.behavior.respawnTimer = 500 - delayArr[summonCount][count];

                    other.setStandLayer();

                    count++;

                    // If fewer type-38 foes exist than summonCount, only the first formation slots are
                    // filled.
                    if (count >= summonCount) {
                        break;
                    }
                }
            }
        }


        else if (11 - timer == summonCount << 1) {
            finished = true;
        }

        timer--;
    }

    /**
     * Starts a 12-tick sequence unless one is already running.
     */
    private void startDelay() {
        if (timer != 0) {
            return;
        }
        timer = 12;
    }

    /**
     * Starts a 10-tick sequence unless one is already running and records the current stage.
     */
    private void startPhase() {
        if (timer != 0) {
            return;
        }
        timer = 10;
        currentStage = hitDelay;
        finished = false;
    }

    /**
     * Advances the 10-tick regroup sequence: the foe plays its cast animation, then at tick 5 and again at
     * tick 0 one other foe of the same type is moved next to it together with the foe itself.
     */
    private void updateMove() {
        // Unlike the other sequences, timer 0 is a live step where the final regroup runs. That
        // step clears the sequence's flag, which stops further calls.
        if (timer < 0) {
            return;
        }

        if (timer == 10) {
            body.setAnim(2, false);
        } else if (timer == 5) {
            int idx = 0;
            while (idx < Actor.world.actorCount) {
                Actor other = Actor.world.actors[idx];
                if (other.behavior != null && other.behavior.foeType == foeType
                        && other != body) {
                    scatterAround(other, body.posX, body.posY, 64);
                    other.behavior.setOrigin(body.posX, body.posY);
                    other.updateLayer();
                    other.behavior.attackTimer = 0;
                    other.behavior.health = body.behavior.health;
                    other.behavior.storyId = body.behavior.storyId;
                    other.behavior.hidden = false;

                    other.setAnim(3, false);
                    other.done = true;
                    break;
                }
                idx++;
            }

            scatterAround(body, body.posX, body.posY, 64);
            setOrigin(body.posX, body.posY);
            body.updateLayer();
            body.setAnim(3, false);
        } else if (timer == 0) {

            int idx = 0;
            while (idx < Actor.world.actorCount) {
                Actor other = Actor.world.actors[idx];
                if (other.behavior != null && other.behavior.foeType == foeType
                        && other != body) {
                    scatterAround(other, body.posX, body.posY, 64);
                    other.behavior.setOrigin(body.posX, body.posY);
                    other.updateLayer();
                    other.behavior.attackTimer = 0;
                    other.behavior.health = body.behavior.health;
                    other.behavior.storyId = body.behavior.storyId;
                    other.behavior.hidden = false;

                    other.setAnim(1, false);
                    other.done = true;


                    alive36++;
                    break;
                }
                idx++;
            }


            scatterAround(body, body.posX, body.posY, 64);
            body.behavior.setOrigin(body.posX, body.posY);
            body.updateLayer();
            body.setAnim(1, false);

            // After the decrement below, timer is 0, so startDelay and startPhase can start the
            // next sequence.
            timer = 1;
            finished = true;
            active2[abilityId - 1] = false;
        }

        timer--;
    }

    /**
     * Spreads the particles evenly on a circle around the foe, starting at a random angle, and starts
     * the 60-tick burst.
     */
    private void spawnBurst() {
        if (timer != 0) {
            return;
        }

        int angle = GraphicsUtils.randomInt(0, 360);

        for (int i = 0; i < partCount; i++) {

            partVelX[i] = angle;
            partVelY[i] = 30 << 16;

            partX[i] = posX + 480 * GraphicsUtils.cos(angle);
            partY[i] = posY - posZ + 480 * GraphicsUtils.sin(angle);
            heights[i] = 40 << 16;
            active[i] = 1;

            angle += 360 / partCount;
        }

        timer = 60;
        attackDelay = 75;
        finished = false;
    }

    /**
     * Spins the particles around the foe, widening the circle after the first 20 ticks; each particle
     * hurts the player on contact.  When the burst ends all particles are switched off.
     */
    private void updateBurst() {
        if (timer <= 0) {
            return;
        }


        for (int i = 0; i < partCount; i++) {
            partVelX[i] += 10;

            if (60 - timer >= 20) {
                partVelY[i] += 6 << 16;
            }

            partX[i] = posX + (partVelY[i] / 4096) * GraphicsUtils.cos(partVelX[i]);
            partY[i] = posY - posZ + (partVelY[i] / 4096) * GraphicsUtils.sin(partVelX[i]);


            if (overlapsPlayer(partX[i] - (6 << 16),
                    partY[i] - heights[i] - (6 << 16),
                    12 << 16, 12 << 16)) {
                if (isPlayerVulnerable()) {
                    GameLogic.takeDamage(strength);
                }
            }
        }

        active2[abilityId - 1] = false;
        

        if (--timer <= 0) {
            finished = true;
            abilityId = 0;
            attackDelay = STATS_SHORTS[statsIndex][9];


            for (int i = 0; i < partCount; i++) {
                active[i] = 0;
            }
        }
    }

    /**
     * Draws the burst particles that lie in front of the foe (<code>above</code> true) or behind it.
     */
    private void drawBurstParticles(Graphics graphics, boolean above) {
        if (timer <= 0) {
            return;
        }

        byte[] frameOffsets = {0, 32, 55, 74};
        int frame = Game.frameCounter % 3;
        int clipW = frameOffsets[frame + 1] - frameOffsets[frame];
        int height = burstParticleImage.getHeight();
        byte origin = frameOffsets[frame];

        for (int k = 0; k < partCount; k++) {


            if ((partY[k] >= posY && above)
                    || (partY[k] < posY && !above)) {
                int x = (partX[k] >> 16) - TileMap.cameraX - (clipW / 2);
                int y = (partY[k] - heights[k] >> 16) - TileMap.cameraY - (height / 2);
                graphics.setClip(x, y, clipW, height);
                graphics.drawImage(burstParticleImage, x - origin, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws frame <code>idx</code> of the burst strip and of the arc strip centred on <code>(x, y)</code>;
     * <code>mode</code> selects how each frame is mirrored or rotated.
     */
    private static void drawEffect(Graphics graphics, int x, int y, int idx, int mode) {
        if (idx >= 0 && idx < 3) {
            short[] frameX = {0, 74, 175, 297};
            int w = frameX[idx + 1] - frameX[idx];
            int height = burstImage.getHeight();
            int localX = x - TileMap.cameraX;
            int localY = y - TileMap.cameraY;
            short srcX = frameX[idx];

            switch (mode) {
                case 0: {


                    int dx = localX - (w >> 1);
                    int dy = localY - (height >> 1);
                    graphics.setClip(dx, dy, w, height);
                    graphics.drawImage(burstImage, dx - srcX, dy, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1:
                    GraphicsUtils.drawImageRegion(graphics, burstImage, srcX, 0, w, height, 2,
                            localX - (w >> 1), localY - (height >> 1),
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    GraphicsUtils.drawImageRegion(graphics, burstImage, srcX, 0, w, height, 6,
                            localX - (height >> 1), localY - (w >> 1),
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    GraphicsUtils.drawImageRegion(graphics, burstImage, srcX, 0, w, height, 5,
                            localX - (height >> 1), localY - (w >> 1),
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }


        if (idx >= 0 && idx < 2) {
            byte[] frameXb = {0, 55, 99};
            int w = frameXb[idx + 1] - frameXb[idx];
            int height = arcImage.getHeight();
            int localX = x - TileMap.cameraX;
            int localY = y - TileMap.cameraY;
            byte srcXb = frameXb[idx];

            switch (mode) {
                case 0:
                case 1:
                    GraphicsUtils.drawImageRegion(graphics, arcImage, srcXb, 0, w, height, 5,
                            localX - (height >> 1), localY - (w >> 1),
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                case 3: {
                    int dx = localX - (w >> 1);
                    int dy = localY - (height >> 1);
                    graphics.setClip(dx, dy, w, height);
                    graphics.drawImage(arcImage, dx - srcXb, dy, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            }
        }
    }

    /**
     * Starts a 12-tick sequence unless one is already running.
     */
    private void startWindup() {
        if (timer != 0) {
            return;
        }
        timer = 12;
    }

    /**
     * Advances the 12-tick close attack: the foe plays its directional attack animation, hurts the player
     * if they stand in the area around it on tick 5, and finishes when the timer runs out or the
     * animation ends.
     */
    private void updateFinish() {
        if (timer <= 0) {
            return;
        }

        switch (12 - timer) {
            case 0:
                body.setAnim(4 + direction3, false);
                break;
            case 5:

                if (overlapsPlayer(posX - (60 << 16), posY - (60 << 16),
                        60 << 16, 120 << 16)) {
                    if (isPlayerVulnerable()) {
                        GameLogic.takeDamage(strength);
                    }
                }
                break;
        }


        if (--timer <= 0 || body.animEnded) {
            finished = true;
            timer = 0;

            active2[abilityId - 1] = false;
            health = 0;
            onTurnEnd(true);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Static image loading                                                */
    /* ------------------------------------------------------------------ */

    /**
     * Cache the attack / effect images from the shared image table.
     */
    public static void loadImages() {
        bubbleImage = Game.images[6];
        burstParticleImage = Game.images[8];
        arcImage = Game.images[19];
        burstImage = Game.images[20];
        bleedImage = Game.images[21];
        glowImage = Game.images[22];
        flashImage = Game.images[23];
        haloImage = Game.images[24];
    }

    /**
     * Drop the cached attack / effect images.  Symmetric with {@link #loadImages}.
     */
    public static void releaseImages() {
        bubbleImage = null;
        burstParticleImage = null;
        arcImage = null;
        burstImage = null;
        bleedImage = null;
        glowImage = null;
        flashImage = null;
        haloImage = null;
    }

    /* ------------------------------------------------------------------ */
    /*  Lifecycle                                                           */
    /* ------------------------------------------------------------------ */

    /**
     * Release the shared animation, the effect actors and the particle arrays.
     */
    public final void dispose() {
        // heartSprite is static, so disposing any foe releases it for all of them.
        if (heartSprite != null) {
            heartSprite.release();
            heartSprite = null;
        }

        if (heartActor != null) {
            heartActor.release();
            heartActor = null;
        }

        if (effectSprites != null) {
            for (int i = 0; i < effectSprites.length; i++) {
                if (effectSprites[i] != null) {
                    effectSprites[i].release();
                    effectSprites[i] = null;
                }
            }
            effectSprites = null;
        }

        if (active != null) {
            active = null;
        }
        if (partX != null) {
            partX = null;
        }
        if (partY != null) {
            partY = null;
        }
        if (heights != null) {
            heights = null;
        }
        if (partVelX != null) {
            partVelX = null;
        }
        if (partVelY != null) {
            partVelY = null;
        }
        if (accel != null) {
            accel = null;
        }
        if (partRange != null) {
            partRange = null;
        }
        if (doneFlags != null) {
            doneFlags = null;
        }
        if (spawnOffsets != null) {
            spawnOffsets = null;
        }
        if (delays != null) {
            delays = null;
        }
        if (damages != null) {
            damages = null;
        }
    }

    // Nothing reads a per-foe collision map: movement asks the tile map directly through
    // Actor.isTilePassable, so there is nothing to build here.
    private void collisionMap() {
    }
}
