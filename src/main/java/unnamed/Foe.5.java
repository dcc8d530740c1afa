package unnamed;

/**
 * Enemy controller: facing, movement targets and attack launching.
 */
public final class Foe {
    private static Foe instance = null;
    private Actor body = null;
    private Actor[] sprites = null;
    public Skill skill = null;
    public FoeData data = null;
    public short typeId = -1;
    private int state = 0;
    private int statsRow = 0;
    private int health = 0;
    private int attackCooldown = 0;
    private int animTick = 0;
    private int maxHealth = 0;
    private int defaultAnimTick = 0;
    public int animFrame2 = 0;
    private byte action = -1;
    private byte direction3 = 0;
    private int posX = 0;
    private int posY = 0;
    private int posZ = 0;
    private int moveCounter = 0;
    public int mode = 0;
    public int chaseTimer = 0;
    public int attackPhase = 0;
    private int idleTimer = 0;
    private int action2 = 0;
    private int attackRange = 0;
    private int elapsed = 0;
    private int baseSpeed = 0;
    private int cooldown = 0;
    private int hitDelay = 0;
    private int currentStage = 0;
    private int hitTimer = 0;
    private int burstSize = 0;
    /**
     * Static, so shared by every Foe.
     */
    private static byte rageLevel = 0;
    private static byte phaseFlag = 0;
    private static boolean sharedFlag = false;
    private boolean finished = false;
    public boolean visible = false;
    private int chargeTimer = 0;
    private int chargeCount = 0;
    private int pauseTimer = 0;
    private int recoverTimer = 0;
    private int[][] slots = new int[5][3];
    private int airHeight = 0;
    private int footprintWidth = 0;
    private int travelledX = 0;
    private int travelledY = 0;
    private int travelTime = 0;
    private int startX = 0;
    private int startY = 0;
    private int destX = 0;
    private int destY = 0;
    private int deltaX = 0;
    private int deltaY = 0;
    private int speed = 0;
    private int aimTimer = 0;
    private int firedCount = 0;
    private int timer = 0;
    private int attackType = 0;
    private byte[] active = null;
    private int[] partX = null;
    private int[] partY = null;
    private int[] partState = null;
    private int[] targetX2 = null;
    private int[] targetY2 = null;
    private int[] anchors = null;
    private int[] partVelY = null;
    private int beamStartX = 0;
    private int beamStartY = 0;
    private int beamEndX = 0;
    private int beamEndY = 0;
    private int[] beamLength = null;
    private boolean[] beamHit = null;
    private int sweepOffset = 0;
    private int sweepStep = 0;
    private int[] delays = null;
    private int[] damages = null;
    private boolean[] usedAttacks = new boolean[20];
    private Actor chargeEffect = null;
    private Actor auxActor = null;
    private Actor[] dustActors = null;
    private static byte levelCode = 0;

    /** Starts or advances the attack selected by attackType and marks it as used. */
    private void launchAttack() {
        if (attackType > 0) {
            switch (this.attackType) {
                case 1:
                case 2:
                case 3:
                    // Type 1 fires only on every third frame. Types 2 and 3 fire on any frame
                    // while timer is 0.
                    if (this.timer == 0 && (this.attackType != 1 || Game.frameCount % 3 == 0)) {
                        if (this.direction3 == 0) {
                            // Muzzle is 5 px (5 << 16) toward the facing side and 15 px above the
                            // ground point posY - posZ.
                            this.partX[this.firedCount] = this.posX - 327680;
                            this.partY[this.firedCount] = this.posY - this.posZ - 983040;
                        } else {
                            this.partX[this.firedCount] = this.posX + 327680;
                            this.partY[this.firedCount] = this.posY - this.posZ - 983040;
                        }
                        int dx = GameLogic.posX - this.partX[0];
                        int dy = aimTargetY() - this.partY[0];
                        int dist = approxDistance(dx, dy);
                        this.anchors[this.firedCount] = 0;
                        this.partVelY[this.firedCount] = 0;
                        this.active[this.firedCount] = 1;
                        if (dist != 0) {
                            // Velocity is speed split along the unit vector to the target, then
                            // moved to fixed point. For example, speed 4 with dx:dy = 3:4 and dist
                            // 5 gives 2 and 3 before the shift. The dist check keeps a zero
                            // distance from dividing.
                            this.anchors[this.firedCount] = this.speed * dx / dist << 16;
                            this.partVelY[this.firedCount] = this.speed * dy / dist << 16;
                        }
                        if (this.attackType == 2) {
                            this.beamHit[this.firedCount] = false;
                            this.beamLength[this.firedCount] = approxDistance(Math.abs(dx), Math.abs(dy));
                            this.beamStartX = this.partX[0];
                            this.beamStartY = this.partY[0];
                            this.beamEndX = GameLogic.posX;
                            this.beamEndY = aimTargetY();
                        }
                        if (++this.firedCount >= this.aimTimer) {
                            this.timer = 1;
                            this.currentStage = this.hitDelay;
                            // A beam does not set finished, so type 2 keeps running after the last
                            // shot.
                            if (this.attackType != 2) {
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
                        this.anchors[this.firedCount] = 0;
                        this.partVelY[this.firedCount] = 0;
                        this.active[this.firedCount] = 1;
                        if (dist != 0) {
                            this.anchors[this.firedCount] = this.speed * dx / dist << 16;
                            this.partVelY[this.firedCount] = this.speed * dy / dist << 16;
                        }
                        this.sweepOffset = 0;
                        this.sweepStep = 0;
                        this.chargeEffect.setAnimation(1, false);
                        // The increment is never compared against aimTimer, so a single shot ends
                        // this attack.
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
                        // Reallocates only dustActors. active, delays and damages must already
                        // hold at least aimTimer entries.
                        this.dustActors = new Actor[this.aimTimer];
                        for (int i = 0; i < this.dustActors.length; i++) {
                            this.dustActors[i] = new Actor();
                            this.dustActors[i].sprite = Skill.getEffect(2);
                            this.active[i] = 0;
                            // Groups of four share a base delay: indices 0-3 get 0, 4-7 get 10,
                            // and so on, plus 0..8 jitter.
                            this.delays[i] = i / 4 * 10 + GraphicsUtils.randomInt(0, 8);
                            this.damages[i] = 8;
                        }
                        this.firedCount += this.aimTimer;
                        this.currentStage = this.hitDelay;
                    }
                    break;
                case 6:
                    // Waits until elapsed reaches 10. The muzzle is 16 px left and 60 px up
                    // whatever the facing.
                    if (this.timer == 0 && this.elapsed >= 10) {
                        this.partX[this.firedCount] = this.posX - 1048576;
                        this.partY[this.firedCount] = this.posY - this.posZ - 3932160;
                        int dx = GameLogic.posX - this.partX[0];
                        int dy = aimTargetY() - this.partY[0];
                        int dist = approxDistance(dx, dy);
                        this.anchors[this.firedCount] = 0;
                        this.partVelY[this.firedCount] = 0;
                        this.active[this.firedCount] = 1;
                        if (dist != 0) {
                            this.anchors[this.firedCount] = this.speed * dx / dist << 16;
                            this.partVelY[this.firedCount] = this.speed * dy / dist << 16;
                        }
                        this.currentStage = this.hitDelay;
                        if (++this.firedCount >= this.aimTimer) {
                            this.timer = 1;
                            this.finished = true;
                        }
                    }
                    break;
                case 7:
                    runAttack7();
                    break;
                case 8:
                    if (this.timer == 0) {
                        this.timer = 60;
                        this.delays = new int[this.aimTimer];
                        this.damages = new int[this.aimTimer];
                        this.targetX2 = new int[this.aimTimer];
                        this.targetY2 = new int[this.aimTimer];
                        int angle = GraphicsUtils.randomInt(0, 360);
                        for (int i = 0; i < this.aimTimer; i++) {
                            this.active[i] = 0;
                            this.delays[i] = i / 4 * 10 + GraphicsUtils.randomInt(0, 0);
                            this.damages[i] = 50;
                            this.partX[i] = this.posX + (GraphicsUtils.randomInt(0, 10) * GraphicsUtils.cos(angle) / 4096 << 16);
                            this.partY[i] = this.posY + (GraphicsUtils.randomInt(0, 10) * GraphicsUtils.sin(angle) / 4096 << 16);
                            this.targetX2[i] = this.posX + (GraphicsUtils.randomInt(50, 60) * GraphicsUtils.cos(angle) / 4096 << 16);
                            this.targetY2[i] = this.posY + (GraphicsUtils.randomInt(50, 60) * GraphicsUtils.sin(angle) / 4096 << 16);
                            // The loop never runs when aimTimer is 0, so this division only
                            // happens for positive counts. Each shot starts within 10 px and heads
                            // 50-60 px out along its own angle.
                            angle += 360 / this.aimTimer;
                        }
                        this.sprites = new Actor[this.aimTimer];
                        for (int i = 0; i < this.sprites.length; i++) {
                            this.sprites[i] = new Actor();
                            this.sprites[i].done = false;
                            this.sprites[i].sprite = Skill.getEffect(6);
                        }
                        // In states 29 and 30 this attack does not finish on launch.
                        if (this.state != 29 && this.state != 30) {
                            this.finished = true;
                        }
                        this.firedCount += this.aimTimer;
                        this.currentStage = this.hitDelay;
                        // Each ring or burst replaces the shared world floatTexts with this foe's
                        // sprites.
                        Actor.world.floatTexts = this.sprites;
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
                        this.delays = new int[this.aimTimer];
                        this.damages = new int[this.aimTimer];
                        // place the shots on concentric rings around the foe
                        for (int j = 0; j < this.aimTimer; j++) {
                            // Rings hold 6, 8 and 10 shots, so at most 24 are placed. Entries past
                            // that keep whatever the arrays already held.
                            if (inRing >= ringSizes[ring]) {
                                ring++;
                                inRing = 0;
                                radius += 35;
                                angle = GraphicsUtils.randomInt(0, 360);
                                if (ring >= ringSizes.length) {
                                    break;
                                }
                            }
                            // Addition binds tighter than the shift, so this is (radius + jitter)
                            // << 16: 35, 70 or 105 pixels, plus or minus 3, in 16.16 fixed point.
                            int dist = radius + GraphicsUtils.randomInt(-3, 3) << 16;
                            // Even spacing within a ring: 60, 45 and 36 degrees.
                            angle += 360 / ringSizes[ring];
                            this.active[j] = 0;
                            this.partX[j] = this.posX + dist / 4096 * GraphicsUtils.cos(angle);
                            this.partY[j] = this.posY + dist / 4096 * GraphicsUtils.sin(angle);
                            // Delay grows by 2 per ring, so the inner ring goes first.
                            this.delays[j] = (ring << 1) + GraphicsUtils.randomInt(0, 1);
                            // Damage comes out as 15 minus the random part, whatever the ring:
                            // ring 2 gives delay 4 or 5 and damage 15 or 14.
                            this.damages[j] = 15 - this.delays[j] + (ring << 1);
                            inRing++;
                        }
                        this.sprites = new Actor[this.aimTimer];
                        for (int j = 0; j < this.sprites.length; j++) {
                            this.sprites[j] = new Actor();
                            this.sprites[j].done = false;
                            this.sprites[j].enabled = false;
                            this.sprites[j].setPosition(this.partX[j] >> 16, this.partY[j] >> 16, 0);
                            this.sprites[j].sprite = Skill.getEffect(4);
                        }
                        this.firedCount += this.aimTimer;
                        this.currentStage = this.hitDelay;
                        Actor.world.floatTexts = this.sprites;
                    }
                    break;
                case 10:
                    runAttack10();
                    break;
                case 11:
                    runAttack11();
                    break;
                case 12:
                    runAttack12();
                    break;
                case 13:
                    runAttack13();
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
                        // Unlike the other types, this one explicitly keeps the attack unfinished.
                        this.finished = false;
                    }
                    break;
                case 16:
                    if (this.timer == 0) {
                        this.timer = 10;
                        this.currentStage = this.hitDelay;
                        // rage grows as health drops
                        rageLevel = (byte) (2 + (100 - this.health * 100 / this.maxHealth) / 25);
                    }
                    break;
                case 17:
                    runAttack17();
                    break;
                case 18:
                    runAttack18();
                    break;
                case 19:
                    runAttack19();
                    break;
                case 20:
                    runAttack20();
                    break;
                default:
                    break;
            }
            // attackType 1..20 maps to entries 0..19, so values above 20 overflow usedAttacks. A
            // type that reaches default is still marked as used.
            this.usedAttacks[this.attackType - 1] = true;
        }
    }

    /** Switches to drift mode and resets the movement counters. */
    private void resetState3() {
        mode = 2;
        firedCount = 0;
        animTick = defaultAnimTick;
        cooldown = 0;
        elapsed = 0;
        finished = false;
        int choice = GraphicsUtils.randomInt(0, 1);
        if (state == 16) {
            if (choice == 0) {
                // Level is capped at 99. For example, STATS value 2 at level 150 gives 25 + 2 * 99
                // = 223. Only state 16 rerolls the cooldown; other states only reset the counters.
                attackCooldown = 25 + STATS[statsRow][14] * (GameLogic.level > 99 ? 99 : GameLogic.level);
                idleTimer = 2;
                action2 = 3;
                return;
            }
            attackCooldown = 30 + STATS[statsRow][14] * (GameLogic.level > 99 ? 99 : GameLogic.level);
            idleTimer = 0;
            action2 = 0;
        }
    }

    /** Turns toward the player; states in the list may also face up or down. */
    private void walk() {
        short[] sideSpawned = {6, 7, 19, 20, 23, 24, 31, 32};
        if (GraphicsUtils.contains(state, sideSpawned)) {
            // The dominant axis decides facing, and a tie goes horizontal. The vertical distance
            // uses posY - posZ so height does not count as depth.
            if (Math.abs(posX - GameLogic.posX) >= Math.abs(posY - posZ - GameLogic.posY)) {
                if (posX >= GameLogic.posX) {
                    animFrame2 = 2;
                    direction3 = 0;
                } else {
                    animFrame2 = 3;
                    direction3 = 1;
                }
            } else {
                // Facing up or down leaves direction3 as it was. Attacks read direction3 to choose
                // the muzzle side.
                if (posY - posZ < GameLogic.posY) {
                    animFrame2 = 1;
                    return;
                }
                animFrame2 = 0;
            }
        } else {
            // When posX equals the player's, the foe faces right (direction3 = 1).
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
            // The foot point sits two airHeight units above y.
            int footY = y - (airHeight << 1);
            // Nothing is decided until cooldown reaches baseSpeed, or while the combo bar is
            // filled.
            if (cooldown < baseSpeed || Game.comboBar > 0) {
                return;
            }
            // States 29 and 30 act only at chaseTimer 2; state 35 only at 1 or 3.
            if (this.state != 29 && this.state != 30) {
                if (this.state == 35 && chaseTimer != 1 && chaseTimer != 3) {
                    return;
                }
            } else if (chaseTimer != 2) {
                return;
            }
            if (attackPhase > 0 && attackPhase < 14) {
                return;
            }
            if (mode == 3) {
                if (action2 == 2 && burstSize <= 0 && Actor.collides(body, Actor.player, 0)) {
                    // burstSize stays at 8 after a touch, so contact damage cannot repeat until it
                    // runs back to 0. The amount dealt is attackCooldown.
                    burstSize = 8;
                    if (isPlayerVulnerable()) {
                        GameLogic.damagePlayer(this.attackCooldown);
                        return;
                    }
                }
                return;
            }
            inRange: {
                // Range bands are 40, 80 and 120 px (n << 16). Near range also needs a clear line.
                if (knockbackCallback(x, footY, 2621440)) {
                    // walk the cells on the line to the player; near range only if the line is clear
                    int dx = GameLogic.posX - x;
                    int dy = GameLogic.posY - footY;
                    int shift = lineStepShift(dx, dy);
                    int stepX = dx >> shift;
                    int stepY = dy >> shift;
                    int cellX = x + stepX;
                    int cellY = footY + stepY;
                    boolean clear = true;
                    // 1 << shift steps of dx >> shift each cover the whole offset, starting one
                    // step out from the foe.
                    for (int steps = 1 << shift; steps > 0; steps--) {
                        if (!this.body.isPassable(toCellIndex(cellX), toCellIndex(cellY))) {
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
                if (knockbackCallback(x, footY, 5242880)) {
                    configure(1);
                } else {
                    // The result is ignored; anything outside near and mid range gets
                    // configure(2).
                    knockbackCallback(x, footY, 7864320);
                    configure(2);
                }
            }
            // Only the configure calls above can put mode at 3 here, because a foe already in mode
            // 3 returns earlier; so this reposition step runs only just after configure switches
            // to mode 3.
            if (mode != 3) {
                return;
            }
            if (action2 == 1) {
                travelledX = 0;
                travelledY = 0;
                this.startX = this.posX >> 16;
                this.startY = this.posY >> 16;
                byte[][] offsets = {{0, -1}, {-1, 1}, {1, 1}};
                int cellX = toCellIndex(GameLogic.posX) + offsets[levelCode][0];
                int cellY = toCellIndex(GameLogic.posY) + offsets[levelCode][1];
                // levelCode is static, so the three offsets (above, lower left, lower right of the
                // player) rotate across every Foe, not per instance.
                levelCode = (byte) ((levelCode + 1) % 3);
                // Clamped to rows - 2 so that pass 3 can still read the row below.
                if (cellY >= TileMap.rows - 1) {
                    cellY = TileMap.rows - 2;
                }
                int rowOffset = cellY * TileMap.columns;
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
                        rowShift = -TileMap.columns;
                    } else if (pass == 3) {
                        rowShift = TileMap.columns;
                    }
                    for (int shiftX = fromX; shiftX <= toX; shiftX++) {
                        int blocked = 0;
                        for (int tile = cellX; tile < cellX + this.footprintWidth; tile++) {
                            if (this.body.isWall(tile + rowOffset + rowShift + shiftX)) {
                                blocked++;
                            }
                        }
                        // A spot is taken only when every one of the footprintWidth tiles passes
                        // isWall. Setting shiftX and pass past their limits ends both loops.
                        if (blocked >= this.footprintWidth) {
                            this.destX = (cellX + shiftX) * TileMap.tileWidth;
                            this.destY = (rowOffset + rowShift) / TileMap.columns * TileMap.tileHeight;
                            shiftX = toX + 1;
                            pass = 4;
                            found = true;
                        }
                    }
                }
                // With no free spot, the foe drops into drift mode instead of moving.
                if (!found) {
                    this.travelTime = 0;
                    this.action = 4;
                    this.resetState3();
                    return;
                }
                int dx = this.destX - (this.posX >> 16);
                int dy = this.destY - (this.posY >> 16);
                this.deltaX = dx;
                this.deltaY = dy;
                // Travel time is one eighth of the pixel distance plus attackRange, with a floor
                // of 12. For example, 160 pixels and attackRange 4 give 24.
                this.travelTime = approxDistance(dx, dy) >> 3;
                this.travelTime += this.attackRange;
                if (this.travelTime < 12) {
                    this.travelTime = 12;
                }
            } else {
                if (action2 != 2) {
                    if (action2 != 4 && action2 != 3) {
                        return;
                    }
                    // Actions 3 and 4 only restart the stage counter; other actions leave
                    // everything unchanged.
                    currentStage = 0;
                    return;
                }
                // Scales animTick by 2.3: 10 becomes 23.
                this.animTick = this.animTick * 23 / 10;
                idleTimer = 0;
            }
        } catch (Exception e) {
            // Any runtime exception is printed and swallowed, so fields set before it keep their
            // new values.
            System.out.println("Foe::runIntoObject() " + e);
        }
    }
}
