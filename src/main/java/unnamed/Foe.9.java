package unnamed;

/**
 * Runs the timed parts of a foe's attack patterns. Each part i below aimTimer has position, delay
 * and lifetime slots. active holds 0 for idle, 1 for live and 2 for a meteor's impact. The static
 * instance is cleared only if it still points to this object.
 */
public final class Foe {
    private static Foe instance = null;
    private Actor[] sprites = null;
    private int state = 0;
    private int attackCooldown = 0;
    private int animTick = 0;
    private int attackDelay = 0;
    public int animFrame2 = 0;
    private int posX = 0;
    private int posY = 0;
    private int posZ = 0;
    private int jitterX = 0;
    private int attackRange = 0;
    private int angleStep = 0;
    private int elapsed = 0;
    private int baseSpeed = 0;
    private int cooldown = 0;
    private int direction = -1;
    private int hitDelay = 0;
    private int currentStage = 0;
    private int animTimer = 0;
    private int bonusTimer = 0;
    private int burstSize = 0;
    private static byte ammo = 0;
    private static boolean alarmed = false;
    private boolean finished = false;
    private int speed = 0;
    private int aimTimer = 0;
    private int spawnCount = 0;
    private int timer = 0;
    private int abilityId = 0;
    private byte[] active = null;
    // Part positions and heights are 16.16 fixed point
    private int[] partX = null;
    private int[] partY = null;
    private int[] heights = null;
    private int[] targetX2 = null;
    private int[] targetY2 = null;
    private int[] frameTimes = null;
    private int[] anchors = null;
    private int[] partVelY = null;
    private int[] accel = null;
    private int[] delays = null;
    private int[] damages = null;
    private boolean[] active2 = new boolean[20];
    private Actor[] effectSprites = null;
    private Actor[] bulletSprites = null;
    private int maxLaunchDelay = 0;

    private void runRandomStrikes() {
        if (this.timer > 0) {
            for (int i = 0; i < this.aimTimer; i++) {
                // timer counts down from 40, so 40 - timer is the elapsed tick. Each part starts
                // on the tick equal to its delay, and a delay outside 0..39 never starts.
                if (this.delays[i] == 40 - this.timer) {
                    // Shift binds looser than addition, so this is (cameraX + random) << 16. It
                    // gives a random point in a 240 by 320 area from the camera origin, in 16.16.
                    this.partX[i] = Playfield.cameraX  + MathUtil.randomInt(0, 240) << 16;
                    this.partY[i] = Playfield.cameraY + MathUtil.randomInt(0, 320) << 16;
                    this.active[i] = (byte) 1;
                    this.effectSprites[i].setAnim(0, false);
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    if (this.damages[i] < 0) {
                        this.active[i] = (byte) 0;
                    } else if (this.damages[i] < 2) {
                        int shake;
                        // For a non-negative tick count this gives -2, 0 or 2, cycling each tick,
                        // so the camera jitters while the strike lands.
                        Playfield.panCamera(shake = GameClock.ticks % 3 - 1 << 1);
                        // The box is 40 units wide centred on x and 60 tall, ending at y. All
                        // values are 16.16.
                        if (overlapsPlayer(this.partX[i] - 1310720, this.partY[i] - 3932160, 2621440, 3932160) && isPlayerVulnerable()) {
                            int cooldown;
                            Player2.hurt(cooldown = this.attackCooldown);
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
        for (int i = 0; i < this.aimTimer; i++) {
            if (this.active[i] == 1) {
                this.partX[i] +=  this.anchors[i];
                this.partY[i] += this.partVelY[i];
                int left = this.partX[i] - 393216;
                int top = this.partY[i] - 393216;
                // This is a 12 by 12 box centred on the projectile.
                if (overlapsPlayer(left, top, 786432, 786432)) {
                    this.active[i] = (byte) 0;
                    if (isPlayerVulnerable()) {
                        int cooldown;
                        Player2.hurt(cooldown = this.attackCooldown);
                    }
                }
                // The same box in whole pixels. A projectile that leaves the view is dropped
                // without hitting.
                if (!Actor.overlapsView(left >> 16, top >> 16, 12, 12, 20))
                    this.active[i] = (byte) 0;
            }
        }
        if (this.timer == 1) {
            // Wait until every projectile is gone
            for (int i = 0; i < this.aimTimer; i++) {
                // Returning leaves timer at 1, so this check repeats every tick until the last
                // projectile has hit or left the view.
                if (this.active[i] == 1) return;
            }
            if (instance == this) {
                instance = null;
            }
            this.timer = 0;
            this.active2[this.abilityId - 1] = false;
        }
    }

    private void initWave4() {
        if (this.timer != 0) return;
        int dirX = 0;
        int dirY = 0;
        // animFrame2 values 0 to 3 pick up, down, left or right. Any other value leaves both
        // directions zero.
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
            this.delays = new int[this.aimTimer];
            for (int i = 0; i < this.aimTimer; i++) {
                // Parts go off two ticks apart, in order away from the foe.
                this.delays[i] = i << 1;
                // Part i sits 15 + 30 * (i + 1) units out, for example 45, 75 and 105.
                this.partX[i] = this.posX + dirX * 983040 + (i + 1) * dirX * 1966080;
                this.partY[i] = this.posY + dirY * 983040 + (i + 1) * dirY * 1966080;
                this.active[i] = (byte) 1;
            }
            this.sprites = new Actor[this.aimTimer];
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i] = new Actor();
                (this.sprites[i]).done = false;
                (this.sprites[i]).setPosition(this.partX[i] >> 16, this.partY[i] >> 16, 0);
                (this.sprites[i]).sprite = Assets.sprite(9);
            }
            this.currentStage = this.hitDelay;
            // finished is set at once, while the parts still play out in runWave4.
            this.finished = true;
            Actor.world.delayFrames = this.sprites;
        } catch (Exception exception) {
            System.out.println("initWave4() :: " + exception);
        }
    }

    private void runWave4() {
        try {
            Actor[] actors = Actor.world.delayFrames;
            for (int i = 0; i < this.aimTimer; i++) {
                if (this.active[i] == 1) {
                    // done marks a part as able to hurt. Once its delay runs out it stays set
                    // until the animation ends.
                    if (--this.delays[i] <= 0) actors[i].done = true;
                    if ((actors[i]).animFinished) {
                        this.active[i] = (byte) 0;
                        actors[i].done = false;
                    }
                    // The box is 40 wide and 56 tall, raised by the part's height.
                    if (actors[i].done && overlapsPlayer(this.partX[i] - 1310720, this.partY[i] - this.heights[i] - 1835008, 2621440, 3670016) && isPlayerVulnerable()) {
                        int cooldown;
                        Player2.hurt(cooldown = this.attackCooldown);
                    }
                }
            }
        } catch (Exception exception) {
            System.out.println("runWave4() :: " + exception);
        }
    }

    private void runOrbitStrikes() {
        if (this.timer > 0) {
            Actor[] actors = Actor.world.delayFrames;
            for (int i = 0; i < this.aimTimer; i++) {
                if (this.delays[i] == 60 - this.timer) {
                    // 524288 is 8.0 in 16.16, the length passed to normalizeVector.
                    int[] step = normalizeVector((long) (this.targetX2[i] - this.partX[i]), (long) (this.targetY2[i] - this.partY[i]), 524288);
                    this.anchors[i] = step[0];
                    this.partVelY[i] = step[1];
                    this.active[i] = (byte) 1;
                    actors[i].setAnim(0, false);
                    (actors[i]).done = true;
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    // On reaching the target, pick a new random point around the foe
                    if ((this.anchors[i] != 0 && Math.abs(this.partX[i] - this.targetX2[i]) <=  Math.abs(this.anchors[i])) || (this.partVelY[i] != 0 && Math.abs(this.partY[i] - this.targetY2[i]) <= Math.abs(this.partVelY[i]))) {
                        // Landing exactly on the target keeps the next step from overshooting it.
                        this.partX[i] = this.targetX2[i];
                        this.partY[i] = this.targetY2[i];
                        int angle = MathUtil.randomInt(0, 360);
                        // MathUtil.cos and sin use 4096 as 1.0, so 960 * 4096 = 60 << 16. The new
                        // target lies 60 units from the foe.
                        this.targetX2[i] = this.posX + 960 * MathUtil.cos(angle);
                        this.targetY2[i] = this.posY + 960 * MathUtil.sin(angle);
                        int[] step = normalizeVector((long) (this.targetX2[i] - this.partX[i]), (long) (this.targetY2[i] - this.partY[i]), 524288);
                       this.anchors[i] = step[0];
                       this.partVelY[i] = step[1];
                    } else {
                        this.partX[i] +=  this.anchors[i];
                        this.partY[i] += this.partVelY[i];
                    }
                    if (this.damages[i] < 0) {
                        this.active[i] = (byte) 0;
                        actors[i].done = false;
                    } else if (this.damages[i] % 10 == 0) {
                        int shake;
                        Playfield.panCamera(shake = GameClock.ticks % 3 - 1 << 1);
                        if (overlapsPlayer(this.partX[i] - 1114112, this.partY[i] - 2949120, 2228224, 2949120) && isPlayerVulnerable()) {
                            int cooldown;
                            Player2.hurt(cooldown = this.attackCooldown);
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
                // Only states 29 and 30 mark the foe finished when the orbit ends.
                if (this.state == 29 || this.state == 30)
                    this.finished = true;
                this.active2[7] = false;
            }
        }
    }

    private void runEruptions() {
        if (this.timer > 0) {
            Actor[] actors = Actor.world.delayFrames;
            for (int i = 0; i < this.aimTimer; i++) {
                if (this.delays[i] == 24 - this.timer) {
                    this.active[i] = (byte) 1;
                    (actors[i]).done = true;
                    (actors[i]).setAnim(MathUtil.randomInt(0, 2), false);
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    if (this.damages[i] <= 0) {
                        // setAnim(3) is called each tick until the end animation finishes.
                        actors[i].setAnim(3, false);
                        if ((actors[i]).animFinished) {
                            this.active[i] = (byte) 0;
                            (actors[i]).done = false;
                        }
                    } else if (this.damages[i] < 2) {
                        int shake;
                        Playfield.panCamera(shake = GameClock.ticks % 3 - 1 << 1);
                        if (overlapsPlayer(this.partX[i] - 1114112, this.partY[i] - 2949120, 2228224, 2949120) && isPlayerVulnerable()) {
                            int cooldown;
                            Player2.hurt(cooldown = this.attackCooldown);
                        }
                    } else if (overlapsPlayer(this.partX[i] - 1114112, this.partY[i] - 2949120, 2228224, 2949120))
                        Player2.applyEruptionEffect(-4);
                }
            }
            if (--this.timer <= 0) {
                if (instance == this) {
                    instance = null;
                }
                this.active2[8] = false;
            }
            // This is checked after the decrement, so finished is set on the sixth tick.
            if (24 - this.timer == 6) this.finished = true;
        }
    }

    private void initMeteorWave() {
        if (this.timer != 0) return;
        this.timer = 40;
        this.delays = new int[this.aimTimer];
        this.damages = new int[this.aimTimer];
        this.targetX2 = new int[this.aimTimer];
        this.targetY2 = new int[this.aimTimer];
        this.frameTimes = new int[this.aimTimer];
        for (int i = 0; i < this.aimTimer; i++) {
            this.active[i] = (byte) 0;
            // Parts go in groups of 11, matching strikeOffsets[i % 11]: two per tick within a
            // group, each group 8 ticks after the last, jittered by one. For i = 12 this is 6 + 8
            // = 14, give or take 1.
            this.delays[i] = i / 2 + (i / 11 << 3) + MathUtil.randomInt(-1, 1);
            this.damages[i] = 48;
        }
        this.sprites = new Actor[this.aimTimer];
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = new Actor();
            this.sprites[i].done = false;
            this.sprites[i].sprite = Assets.sprite(3);
        }
        this.spawnCount += this.aimTimer;
        this.currentStage = this.hitDelay;
        Actor.world.delayFrames = this.sprites;
    }

    private void runMeteorWave() {
        if (this.timer > 0) {
            Actor[] actors = Actor.world.delayFrames;
            for (int i = 0; i < this.aimTimer; i++) {
                if (this.delays[i] == 40 - this.timer) {
                    this.targetX2[i] = Playfield.cameraX + Assets.strikeOffsets[i % 11][0] << 16;
                    this.targetY2[i] = Playfield.cameraY + Assets.strikeOffsets[i % 11][1] << 16;
                    this.frameTimes[i] = 0;
                    // The part starts 80 units left of its target at height 160 and falls 32 units
                    // per tick, so it lands after 5 ticks. A 16-unit horizontal step covers the 80
                    // units in the same 5 ticks.
                    this.partX[i] = this.targetX2[i] - 5242880;
                    this.partY[i] = this.targetY2[i];
                    this.heights[i] = 10485760;
                    int[] step = normalizeVector((long) (this.targetX2[i] - this.partX[i]), (long) (this.targetY2[i] - this.partY[i]), 1048576);
                    this.anchors[i] = step[0];
                    this.partVelY[i] = step[1];
                    this.accel[i] = -2097152;
                    this.active[i] = (byte) 1;
                    actors[i].setAnim(0, false);
                    (actors[i]).done = true;
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    this.partX[i] +=  this.anchors[i];
                    this.partY[i] += this.partVelY[i];
                    this.heights[i] +=  this.accel[i];
                    // Landed: switch to the impact animation
                    if (this.heights[i] <= 0 || this.accel[i] == 0) {
                        // Snapping removes any rounding left by the step, so the impact sits
                        // exactly on the target.
                        this.partX[i] = this.targetX2[i];
                        actors[i].setAnim(1, false);
                        // State 2 keeps the part out of the flight branch until the impact
                        // animation ends.
                        this.active[i] = (byte) 2;
                        if (overlapsPlayer(this.partX[i] - 1310720, this.partY[i] - 2359296, 2621440, 2359296) && isPlayerVulnerable()) {
                            int cooldown;
                            Player2.hurt(cooldown = this.attackCooldown);
                        }
                    }
                    if (this.damages[i] < 0) this.active[i] = (byte) 0;
                    else if (this.damages[i] < 2) {
                        int shake;
                        Playfield.panCamera(shake = GameClock.ticks % 3 - 1 << 1);
                    }
                } else if (this.active[i] == 2 && (actors[i]).animFinished) {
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
            // States 29 and 30 finish after 6 ticks, all others after 24.
            if (this.state != 29 && this.state != 30) finishTick = 24;
            if (40 - this.timer == finishTick) this.finished = true;
        }
    }

    private void initGroundBursts() {
        if (this.timer != 0) return;
        this.timer = 60;
        this.delays = new int[this.aimTimer];
        this.damages = new int[this.aimTimer];
        for (int i = 0; i < this.aimTimer; i++) {
            this.active[i] = (byte) 0;
            this.delays[i] = 0;
            this.damages[i] = 50;
            // All delays are 0, so every burst fires on the first tick at the player's position
            // from this call.
            this.partX[i] = Player2.posX;
            this.partY[i] = Player2.posY;
        }
        this.bulletSprites = new Actor[this.aimTimer];
        for (int i = 0; i < this.bulletSprites.length; i++) {
            this.bulletSprites[i] = new Actor();
            this.bulletSprites[i].done = false;
            this.bulletSprites[i].sprite = Assets.sprite(5);
        }
        this.spawnCount += this.aimTimer;
        this.currentStage = this.hitDelay;
    }

    private void runGroundBursts() {
        if (this.timer > 0) {
            for (int i = 0; i < this.aimTimer; i++) {
                if (this.delays[i] == 60 - this.timer) {
                    this.active[i] = (byte) 1;
                    this.bulletSprites[i].setAnim(0, false);
                    (this.bulletSprites[i]).looping = false;
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    if (this.damages[i] < 0) this.active[i] = (byte) 0;
                    else if (this.damages[i] == 48) {
                        int shake;
                        Playfield.panCamera(shake = GameClock.ticks % 3 - 1 << 1);
                        if (overlapsPlayer(this.partX[i] - 983040, this.partY[i] - 2949120, 1966080, 1310720) && isPlayerVulnerable()) {
                            int cooldown;
                            Player2.hurt(cooldown = this.attackCooldown);
                            Player2.applyBurstEffect(2);
                        }
                    } else {
                        if (overlapsPlayer(this.partX[i] - 983040, this.partY[i] - 2949120, 1966080, 1310720)) Player2.applyBurstEffect(2);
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
        // The fixed 16 strikes need aimTimer to be at least 16, since delays and damages are sized
        // by it.
        this.delays = new int[this.aimTimer];
        this.damages = new int[this.aimTimer];
        // The first 16 parts are screen strikes, the rest are aimed shots
        for (int i = 0; i < 16; i++) {
            this.sprites[i] = new Actor();
            this.sprites[i].sprite = Assets.sprite(2);
            this.active[i] = (byte) 0;
            // Strikes come in four groups of four, eight ticks apart, each with a random offset
            // from randomInt(0, 8).
            this.delays[i] = (i / 4 << 3) + MathUtil.randomInt(0, 8);
            this.damages[i] = MathUtil.randomInt(6, 8);
        }
        this.maxLaunchDelay = 0;
        for (int i = 16; i < this.aimTimer; i++) {
            this.partX[i] = this.posX - 1179648;
            this.partY[i] = this.posY - this.posZ - 1835008;
            // Shots launch every 8 ticks from index 16, and damages = 40 - delay keeps each one
            // alive until the timer ends. For example, i = 18 launches at tick 16 and lives 24
            // ticks. Index 21 would get delay 40, which the 40-tick timer never reaches.
            this.delays[i] = i - 16 << 3;
            this.damages[i] = 40 - this.delays[i];
            // finished is set on the tick the last shot launches.
            this.maxLaunchDelay = this.delays[i] > this.maxLaunchDelay ? this.delays[i] : this.maxLaunchDelay;
            this.anchors[i] = 0;
            this.partVelY[i] = 0;
            this.active[i] = (byte) 0;
        }
        Actor.world.delayFrames = this.sprites;
        this.spawnCount += this.aimTimer;
        this.currentStage = this.hitDelay;
    }

    private void runStrikeBarrage() {
        if (this.timer > 0) {
            Actor[] actors = Actor.world.delayFrames;
            for (int i = 0; i < 16; i++) {
                if (this.delays[i] == 40 - this.timer) {
                    this.partX[i] = Playfield.cameraX + MathUtil.randomInt(0, 240) << 16;
                    this.partY[i] = Playfield.cameraY + MathUtil.randomInt(0, 320) << 16;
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
                        int shake;
                        Playfield.panCamera(shake = GameClock.ticks % 3 - 1 << 1);
                        if (overlapsPlayer(this.partX[i] - 1114112, this.partY[i] - 2949120, 2228224, 2949120) && isPlayerVulnerable()) {
                            int cooldown;
                            Player2.hurt(cooldown = this.attackCooldown);
                        }
                    }
                }
                (actors[i]).setPosition(this.partX[i] >> 16, this.partY[i] >> 16, 0);
            }
            for (int i = 16; i < this.aimTimer; i++) {
                if (this.delays[i] == 40 - this.timer) {
                    // Aim the shot at the player
                    int dx = Player2.posX - this.partX[i];
                    int dy = playerAimY() - this.partY[i];
                    int dist;
                    // A zero distance leaves the velocity at the 0 set in initStrikeBarrage.
                    if ((dist = approxDistance(dx, dy)) != 0) {
                        // Integer division truncates to whole units per tick before the shift, so
                        // a short axis component can become 0.
                        this.anchors[i] = this.speed * dx / dist << 16;
                       this.partVelY[i] = this.speed * dy / dist << 16;
                    }
                    this.active[i] = (byte) 1;
                }
                if (this.active[i] == 1) {
                    this.damages[i]--;
                    this.partX[i] +=  this.anchors[i];
                    this.partY[i] += this.partVelY[i];
                    if (overlapsPlayer(this.partX[i] - 393216, this.partY[i] - 393216, 786432, 786432)) {
                        this.active[i] = (byte) 0;
                        if (isPlayerVulnerable()) {
                            int cooldown;
                            Player2.hurt(cooldown = this.attackCooldown);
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
                this.active2[this.abilityId] = false;
            }
        }
    }

    private void initRingWave() {
        if (this.timer != 0) return;
        this.baseSpeed = 50;
        this.timer = 50;
        this.delays = new int[this.aimTimer];
        this.damages = new int[this.aimTimer];
        this.targetX2 = new int[this.aimTimer];
        this.targetY2 = new int[this.aimTimer];
        this.sprites = new Actor[this.aimTimer];
        int angle = MathUtil.randomInt(0, 360);
        // Three parts spread 120 degrees apart, moving outwards
        for (int i = 0; i < 3; i++) {
            this.active[i] = (byte) 0;
            this.delays[i] = 0 + MathUtil.randomInt(0, 3);
            this.damages[i] = 40;
            // The product divided by 4096 is in whole units before the shift. Each part starts
            // within 10 units of the foe and heads for a point 50 to 60 units out.
            this.partX[i] = this.posX + (MathUtil.randomInt(0, 10) * MathUtil.cos(angle) / 4096 << 16);
            this.partY[i] = this.posY + (MathUtil.randomInt(0, 10) * MathUtil.sin(angle) / 4096 << 16);
            this.targetX2[i] = this.posX + (MathUtil.randomInt(50, 60) * MathUtil.cos(angle) / 4096 << 16);
            this.targetY2[i] = this.posY + (MathUtil.randomInt(50, 60) * MathUtil.sin(angle) / 4096 << 16);
            angle += 120;
        }
        for (int i = 0; i < 3; i++) {
            this.sprites[i] = new Actor();
            this.sprites[i].done = false;
            (this.sprites[i]).sprite = Assets.sprite(6);
        }
        // The remaining parts form rings of growing radius
        int ring = 0;
        int inRing = 0;
        int radius = 35;
        int[] ringSizes = new int[]{6, 8, 10};
        int ringAngle = MathUtil.randomInt(0, 360);
        for (int i = 3; i < this.aimTimer; i++) {
            if (inRing >= ringSizes[ring]) {
                ring++;
                inRing = 0;
                radius += 35;
                ringAngle = MathUtil.randomInt(0, 360);
                // The break must come before ringSizes[ring] is read below. Parts past index 26
                // are left unset.
                if (ring >= ringSizes.length) break;
            }
            int distance = (radius + MathUtil.randomInt(-3, 3)) << 16;
            // Steps of 60, 45 and 36 degrees spread 6, 8 and 10 parts evenly around rings of
            // radius 35, 70 and 105 units, each radius varied by up to 3.
            ringAngle += 360 / ringSizes[ring];
            this.active[i] = (byte) 0;
            // Dividing by 4096 first cancels the scale of cos. For example, (35 << 16) / 4096 =
            // 560, and 560 * 4096 at 0 degrees gives back 35 << 16.
            this.partX[i] = this.posX + (distance / 4096) * MathUtil.cos(ringAngle);
            this.partY[i] = this.posY + (distance / 4096) * MathUtil.sin(ringAngle);
            this.delays[i] = (ring << 1) + MathUtil.randomInt(0, 1);
            // Delay plus lifetime is always 15 + 2 * ring, so the rings end on ticks 15, 17 and 19
            // whatever the random jitter.
            this.damages[i] = 15 - this.delays[i] + (ring << 1);
            inRing++;
        }
        for (int i = 3; i < this.aimTimer; i++) {
            this.sprites[i] = new Actor();
            this.sprites[i].done = false;
            (this.sprites[i]).looping = false;
            (this.sprites[i]).setPosition(this.partX[i] >> 16, this.partY[i] >> 16, 0);
            (this.sprites[i]).sprite = Assets.sprite(4);
        }
        this.spawnCount += this.aimTimer;
        this.currentStage = 60;
        Actor.world.delayFrames = this.sprites;
        // Only states other than 29 and 30 are marked finished as soon as the ring wave is built.
        if (this.state != 29 && this.state != 30) this.finished = true;
    }

}
