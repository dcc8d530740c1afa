package unnamed;
import javax.microedition.lcdui.Image;

/**
 * Stats, movement and AI state of one enemy; x, y and the origin are 16.16 fixed point built from
 * the entity's pixel position.
 */
public final class Foe {
    private static Foe instance = null;
    private Actor entity = null;
    private Actor[] others = null;
    public Skill animatedSkill = null;
    public Entity foe = null;
    public short foe2 = -1;
    private int id = 0;
    private int statsIndex = 0;
    private int hp = 0;
    private int strength = 0;
    private int speed = 0;
    private int range = 0;
    private int maxHp = 0;
    private int baseSpeed = 0;
    private int frameTimer = 0;
    public int animFrame2 = 0;
    private byte currentAnim2 = -1;
    private byte compSpeedY = 0;
    private int x = 0;
    private int y = 0;
    private int z = 0;
    private int speedX = 0;
    private int speedY = 0;
    private int maxZ = 0;
    private int originX = 0;
    private int originY = 0;
    public int aiState = 0;
    public int highTime = 0;
    public int attack = 0;
    private int attackMode = 0;
    private int moveMode = 0;
    private int attackProgress = 0;
    private int stepSize = 0;
    private int attackReach = 0;
    private int chargeProgress = 0;
    private int attackDelay = 0;
    private int attackTimer = 0;
    private int targetIndex = -1;
    private int cooldown = 0;
    private int magicProgress = 0;
    private int aiSleepTime = 0;
    private int strikesLeft = 0;
    private int knockback = 0;
    private long lastTime = 0L;
    /**
     * These flags are static and shared by every foe.
     */
    private static byte finishDoor = 0;
    private static byte alarmTime = 0;
    private static byte phase = 0;
    private static byte doorLock = 0;
    private static boolean canTurn = false;
    private boolean deathAnim = false;
    private boolean follow = false;
    private boolean isDead = false;
    private boolean stunned = false;
    private boolean changeId = false;
    private boolean hurt = false;
    private boolean jumping = false;
    private boolean canIdle = true;
    public boolean isActive = false;
    private boolean canSurround = false;
    private int minCol = 0;
    private int maxCol = 0;
    private int minRow = 0;
    private int maxRow = 0;
    private int destX = 0;
    private int destY = 0;
    private int moveTimer = 0;
    private int moveTimer3 = 0;
    private boolean overview = false;
    private int healTime = 0;
    private int pause = 0;
    private int[][] potions = new int[5][3];
    private int rangeId5 = 0;
    private int outmap = 0;
    private int rangeId6 = 0;
    private int moveTimer4 = 0;
    private int moveTimer5 = 0;
    private int moveTimer6 = 0;
    private boolean respawn = true;
    private boolean finish = false;
    private int followId = 0;
    private int followId2 = 0;
    private int followId3 = 0;
    private int info = 0;
    private int halfWidth = 0;
    private int airHeight = 0;
    private int footprintWidth = 0;
    private int jumpCount = 0;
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
    private int projectileSpeed = 0;
    private int moveTimer15 = 0;
    private int moveTimer16 = 0;
    private int moveTimer17 = 0;
    private int moveTimer18 = 0;
    private byte[] mapData = null;
    private byte[] visitData = null;
    private int[] weapons = null;
    private int[] weapons2 = null;
    private int[] intervals = null;
    private int[] queueX = null;
    private int[] queueY = null;
    private int[] weapons3 = null;
    private int[] damages = null;
    private int[] intervals2 = null;
    private int[] pathBuffer = null;
    private int[][] pathGrid = null;
    private int healthMin = 0;
    private int health2 = 0;
    private int moveTimer20 = 0;
    private int moveTimer21 = 0;
    private int[] projectileData = null;
    private boolean[] flags = null;
    private int moveTimer19 = 0;
    private int interval = 0;
    private int[] offsetsX = null;
    private int[] offsetsY = null;
    private boolean[] effectFlags = new boolean[20];
    private static final byte[][] PART_OFFSETS = {{-7, -25, -3, -7, 1, 20, -20, 4, -4, 0, 18, 5, 3, 0, 0, -5, 18, -3, 4, 0, -17,
            17, -5, 3, 1},
            {-9, -34, -3, -5, 1, 8, -17, 3, -4, 1, 30, -30, 4, -5, 0, 25, 7, 6, 3, 0, 11, 9, 4, 5, 1, -7, 29, 0, 0, 0,
            -22, 23, -3, 4, 1, -16, 4, -3, 2, 1},
            {-12, -50, -2, -5, 1, 11, -23, 3, -8, 1, 36, -36, 8, -9, 0, 34, 10, 11, 3, 0, 25, 16, 9, 9, 1, -10, 40, -1,
            4, 0, -27, 27, -4, 4, 1, -24, 7, -6, 1, 0},
            {-15, -65, -5, -13, 1, 17, -35, 7, -14, 1, 49, -49, 12, -12, 0, 43, 13, 15, 4, 0, 35, 21, 7, 7, 1, -14, 55,
            -4, 16, 0, -34, 34, -9, 9, 1, -33, 10, -13, 4, 0},
            {27, -55, 11, -21, 1, 65, 36, 17, 13, 1, -61, 20, -18, 6, 0}};
    // Per-foe base stats, indexed by id - 6
    private static final short[][] STATS = {{10, 20, 100, 5, 0, 4, 0, 2, 0, 5, 0, 0, 0, 0, 2, 26, 1, 0},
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
    private static short[][] lootTable = {{0, 50, 1, 10, 3, 5, 7, 100}, {0, 200, 1, 30, 3, 10, 7, 200},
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
    private static Animation heartSprite = null;
    private Actor heartActor = null;
    private Actor animativeSprite3 = null;
    private Actor animativeSprite4 = null;
    private Actor animativeSprite5 = null;
    private Actor animativeSprite6 = null;
    private Actor animativeSprite7 = null;
    private Actor animativeSprite8 = null;
    private Actor[] potions2 = null;
    private Actor[] healingEffects = null;
    private static Image aura2 = null;
    private static Image aura = null;
    private static Image aura3 = null;
    private static Image spire = null;
    private static Image shadow = null;
    private static Image land = null;
    public static Image shockwave = null;
    private static Image impactImage = null;
    private static byte lock = 0;
    private int moveTimer22 = 0;
    private int moveTimer23 = 0;
    private int moveTimer24 = 0;
    private int moveTimer25 = 0;

    public Foe(Actor entity, int id) {
        this.entity = entity;
        this.id = id;
        int stage = id - 6;
        // Any exception in this block, including an id whose STATS row is empty or out of range,
        // is only logged; fields set before it keep their values, the rest keep their defaults,
        // and the heart setup below still runs.
        try {
            this.statsIndex = stage;
            this.animFrame2 = 1;
            this.speed = this.baseSpeed = STATS[stage][0];
            // Stage growth stops at 99: row 0 at stage 5 gives 20 + 2 * 5 = 30, and any stage
            // above 99 gives 20 + 2 * 99 = 218.
            this.strength = STATS[stage][1] + STATS[stage][14] * (GameLogic.stage > 99 ? 99 : GameLogic.stage);
            // The stage-scaled base is multiplied after capping: row 0 at stage 5 gives (100 + 26
            // * 5) * hpMultiplier = 230 * hpMultiplier.
            this.hp = this.maxHp = (STATS[stage][2] + STATS[stage][15] * (GameLogic.stage > 99 ? 99 : GameLogic.stage))
                    * Settings.hpMultiplier;
            // Unlike strength and hp, range has no stage cap, so row 0 at stage 150 gives 5 + 1 *
            // 150 = 155.
            this.range = STATS[stage][3] + STATS[stage][16] * GameLogic.stage;
            this.attackMode = STATS[stage][4];
            this.attackReach = STATS[stage][5];
            this.moveMode = STATS[stage][6];
            this.attackDelay = STATS[stage][9];
            this.cooldown = STATS[stage][10];
            this.stepSize = 4;
            // With attackMode 0 the attack timer starts at the full delay.
            if (this.attackMode == 0) {
                this.attackTimer = STATS[stage][9];
            }
            // Only moveMode 3 reads projectileSpeed and sets up the special attack.
            if (this.moveMode == 3) {
                this.projectileSpeed = STATS[stage][8];
                this.initSpecialAttack(STATS[stage][11], STATS[stage][13]);
            }
            // Ids 29 and 30 also set the static canTurn, which then holds for all foes.
            if (this.id != 29 && this.id != 30) {
                if (this.id == 38) {
                    this.respawn = false;
                } else if (this.id == 33) {
                    this.finish = true;
                } else if (this.id == 35) {
                    this.highTime = 1;
                } else if (this.id == 37) {
                    this.finish = true;
                }
            } else {
                this.highTime = 3;
                this.z = 0;
                canTurn = true;
                this.finish = true;
            }
            // Bosses do not respawn
            if (this.id >= 23 && this.id <= 38) {
                this.respawn = false;
                if (this.id == 29 || this.id == 30) {
                    phase = 1;
                }
                // phase, alarmTime and doorLock are static, so one foe of these ids sets them for
                // every foe, and nothing here clears them.
                switch (this.id) {
                    case 29:
                    case 30:
                        phase = 1;
                        break;
                    case 33:
                    case 34:
                        alarmTime = 1;
                        break;
                    case 36:
                    case 37:
                        doorLock = 1;
                        break;
                    default:
                        break;
                }
            }
            this.currentAnim2 = 4;
            // Must run after id and entity are set, since it reads both to place the foe and size
            // its box.
            this.resetState();
            // The footprint is rounded up to whole tiles: a zero result becomes one tile and any
            // remainder adds another.
            int boxWidth = this.entity.boxRight - this.entity.boxLeft;
            this.footprintWidth = TileMap.pixelToTile(boxWidth);
            if (this.footprintWidth == 0) {
                this.footprintWidth = 1;
            }
            if (boxWidth % TileMap.tileWidth != 0) {
                this.footprintWidth++;
            }
            // In the 16.16 units used for x and y, shifting by 14 gives a quarter of the pixel
            // size: a 20-pixel box gives 327680, which is 5.0.
            this.halfWidth = (this.entity.boxRight - this.entity.boxLeft) << 14;
            this.airHeight = (this.entity.boxBottom - this.entity.boxTop) << 14;
            this.collisionMap();
            // Ids 15 and 16 start hidden with highTime 0.
            if (this.id != 15 && this.id != 16) {
                this.entity.visible = true;
            } else {
                this.entity.visible = false;
                this.highTime = 0;
            }
            instance = null;
            // A spawn point outside the map's pixel bounds clears done on the entity.
            if (this.entity.posX < 0 || this.entity.posY < 0 || this.entity.posX > TileMap.mapPixelWidth
                    || this.entity.posY > TileMap.mapPixelHeight) {
                this.entity.done = false;
            }
        } catch (Exception e1) {
            // The logged value is the table row (id - 6), not the id.
            System.out.println(new StringBuffer().append("Foe.initFoe() :: ").append(e1).append(" id = ").append(stage)
                    .toString());
        }
        // Ids 11 and 12 share one heart Animation, loaded once on first use; each foe still gets
        // its own Actor over it.
        switch (this.id) {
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
     * Resets to AI state 2 at the entity's current position with no pending move, and limits
     * movement to a box of 8 cells each way, or 16 for ids 23 to 37, clamped to the map.
     */
    public final void resetState() {
        aiState = 2;
        setOrigin(entity.posX, entity.posY);
        int margin = 8;
        int col = toCellIndex(x);
        int row = toCellIndex(y);
        destX = x;
        destY = y;
        if (id >= 23 && id < 38) {
            margin = 16;
        }
        minCol = col - margin;
        maxCol = col + margin;
        minRow = row - margin;
        maxRow = row + margin;
        if (minCol < 0) {
            minCol = 0;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxCol > TileMap.mapWidth - 1) {
            maxCol = TileMap.mapWidth - 1;
        }
        if (maxRow > TileMap.mapHeight - 1) {
            maxRow = TileMap.mapHeight - 1;
        }
        // Needs the clamped box and dest set above before it runs.
        findNextPath2();
    }

    /**
     * Pixel to 16.16: px = 100 gives 6553600; z always returns to ground.
     */
    private void setOrigin(int px, int py) {
        x = originX = px << 16;
        y = originY = py << 16;
        z = 0;
    }

    /**
     * Only states 0 to 3 take effect; any other value leaves everything unchanged.
     */
    private void setState(int newState) {
        switch (newState) {
            case 0:
            case 1:
            case 2:
            case 3:
                canIdle = true;
                currentAnim2 = (byte) newState;
                this.animFrame2 = newState;
                switch (newState) {
                    // State 2 sets compSpeedY to 0 and state 3 sets it to 1; states 0 and 1 leave
                    // it as it was.
                    case 2:
                        compSpeedY = 0;
                        return;
                    case 3:
                        compSpeedY = 1;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Sets both the maximum and the current value, so this also refills health.
     */
    public final void setHealth(int health) {
        this.maxHp = health;
        hp = health;
    }

    public final void setStrength(int strength) {
        this.strength = strength;
    }

    public final void setRange(int range) {
        this.range = range;
    }

    /**
     * The argument is ignored; this only turns off respawn.
     */
    public final void deactivate(boolean b) {
        respawn = false;
    }
}
