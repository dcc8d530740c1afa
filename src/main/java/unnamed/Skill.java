package unnamed;

/**
 * Each instance drives one particle actor in Actor.world.items and links back to it through
 * owner. The static fields are shared by every particle of a skill type, so only one cast per type
 * is tracked at a time.
 */
public final class Skill {

    // ─── Identity ────────────────────────────────────────────────────────────
    private Actor   owner      = null;   // map entity this skill is attached to
    private Actor   target     = null;   // optional lock-on target
    private byte    slot       = 0;      // index in Actor.world.items[]
    private byte    kind       = 0;      // particle sub-type (1=whirlwind, 2=flash orb, 3=thunder bolt)
    private byte    mask       = 0;      // skill bit this particle belongs to (1=fire, 2=wind, 4=thunder)
    private boolean inverted   = false;  // radial expand vs contract
    private static boolean fired     = false; // fire-wave: wave launched this tick
    private static boolean finished  = false; // fire-wave: all waves done, skill ending
    private static int maxWaves   = 8;  // total waves per cast
    private static int hitLimit   = 8;  // waves after which they start contracting
    private static int waveCount  = 0;  // flames placed per wave
    private static int step       = 0;  // angle index within current wave
    private static int wave       = 0;  // completed wave index
    private static int pattern    = 0;  // -1=random, 0-3=fixed angle pattern

    // ─── Hit-frame sets per skill level ─────────────────────────────────────
    // [skillLevel][frameIndex] — frames on which to add a hitbox
    private static final byte[][] triggerFrames = {{4}, {4}, {4}, {4, 12}};

    // ─── Strike points of thunder bolts without a target, relative to TileMap.cameraX/cameraY ───
    public static final short[][] offsets = {
        {168, 180}, {71, 185}, {108, 269}, {222, 172}, {205,  93},
        { 84, 116}, {186, 273}, { 33, 242}, {144, 110}, {125, 207}, { 40, 135}
    };

    // ─── Fire/wave firing patterns ────────────────────────────────────────────
    // index 0 = single, 1 = fan, 2 = cross, 3 = hex
    private static final int[][] angles = {{0}, {0,-45,45}, {0,90,180,270}, {0,60,120,180,240,300}};
    // ─── Per-particle state ───────────────────────────────────────────────────
    private int  state    = 0;  // fire-wave sub-phase: 0=ready to place, 1=playing
    private int  heading  = 0;  // orbit angle in degrees
    private int  ttl      = 10; // arrivals before a targeted whirlwind despawns
    private int  lifespan = 50; // frames before an untargeted whirlwind despawns
    private int  phase    = 0;  // wind particle sub-phase
    private int  delay    = 0;  // frames to wait before the next launch (flash orbs / bolts)
    private int  timer    = 0;  // frames remaining in current burst
    private int  stage    = 0;  // thunder particle sub-phase
    private int  originX  = 0;  // spawn X in fine units (pos × 256)
    private int  originY  = 0;  // spawn Y in fine units
    private int  posX     = 0;  // current X in fine units
    private int  posY     = 0;  // current Y in fine units
    private int  posZ     = 0;  // current Z in fine units
    private int  targetX  = 0;  // destination X in fine units
    private int  targetY  = 0;  // destination Y in fine units
    private int  targetZ  = 0;  // destination Z (always 0 — flat)
    private int  velX     = 0;  // velocity X per frame
    private int  velY     = 0;  // velocity Y per frame
    private int  velZ     = 0;  // velocity Z per frame

    // ─── Shared per-skill-type state (static = one instance per skill type) ───
    private static int activeMask   = 0;    // bitfield of currently running skill types
    private static int direction    = 0;    // player facing (0-3)
    private static int centerX      = 0;    // player X at cast time (snapshot for radial calc)
    private static int centerY      = 0;    // player Y at cast time
    private static int level        = 0;    // skill level from GameLogic.highestSkillLevel()
    private static int damage       = 0;    // damage dealt by this cast
    private static int cost         = 0;    // computed MP cost for this cast
    private static int tick         = 0;    // frame counter within current cast (drives hit detection)
    private static int base         = 0;    // heading seed for spreading orb particles
    private static boolean hold     = false; // thunder: lets bolts count down their delay
    private static boolean retreat  = false; // wind: no whirlwind left, flash orbs wind down
    private static boolean looping  = false; // thunder: no bolt left, flash orbs wind down
    private static boolean active   = true;  // thunder: per-frame flag, stays true while no bolt is left
    private static boolean windPending = true; // wind: per-frame flag, stays true while no whirlwind is left
    private static boolean ending   = true;  // per-frame flag, stays true while no particle of the skill is left
    private static int offsetIndex  = 0;    // next entry of offsets[] for untargeted bolts
    private byte spin      = -1;    // orbit direction: +1 or -1

    // ─── Constructor ─────────────────────────────────────────────────────────
    private Skill(Actor owner, int slot) {
        this.owner = owner;
        // The array index is stored in a byte, so it only matches the slot for indices 0–127.
        // Every despawn writes null through this value.
        this.slot  = (byte) slot;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // PUBLIC API
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Cast a skill.
     *
     * Flow:
     *   1. Guard: no skills while the player's layer is 8.
     *   2. Resolve skill ID → level; if not found show error and return.
     *   3. Resolve damage and cost.
     *   4. Check per-skill cooldown (GameLogic.skillCooldowns[id]) and global cooldown.
     *   5. If MP is insufficient show message and return.
     *   6. Deduct MP, arm global + per-skill cooldowns.
     *   7. Snapshot player position/direction for hit-detection origin.
     *   8. Activate the skill-specific init + play player animation.
     *
     * @param skillId  the skill id (0=fire, 1=wind, 2=thunder)
     * @param dir      player direction (0-3)
     */
    public static void cast(int skillId, int dir) {
        // Casting is refused while the player is on layer 8, before any MP or cooldown is touched.
        if (Actor.player.layer == 8) {
            Game.instance.showMessage(LocaleText.translate("STATUS_1144"));
            return;
        }
        // -1 from highestSkillLevel means the skill is not learned. level, damage and cost are only
        // stored once the cast goes ahead, so a running skill keeps the ones it was cast with.
        if (GameLogic.highestSkillLevel(skillId) == -1) {
            Game.instance.showMessage(LocaleText.translate("STATUS_1143"));
            return;
        }
        int newLevel = GameLogic.highestSkillLevel(skillId);
        int power = GameLogic.getSkillLevel(skillId, newLevel);
        int newCost = GameLogic.getSkillCost(skillId, newLevel, power);
        // The per-skill and global cooldowns must both be at 0 or below. Otherwise nothing is
        // spent and only the message is shown.
        if (GameLogic.skillCooldowns[skillId] <= 0 && GameLogic.cooldown <= 0) {
            if (GameLogic.mp < newCost) {
                Game.instance.showMessage(LocaleText.translate("STATUS_1139"));
                return;
            }
            level = newLevel;
            damage = GameLogic.getSkillDamage(skillId, level, power);
            cost  = newCost;
            GameLogic.mp -= cost;
            GameLogic.cooldown = GameLogic.cooldownMax;
            GameLogic.skillCooldowns[skillId] = GameLogic.skillTable[level][skillId];
            // dir is expected to be non-negative. % keeps the sign, and direction indexes hitDir,
            // which has four entries.
            direction = dir % 4;
            // The low 16 bits are dropped to get the pixel position that every radial and orb
            // calculation centres on.
            centerX = GameLogic.posX >> 16;
            centerY = GameLogic.posY >> 16;
            // tick restarts here so that triggerFrames counts from the cast.
            tick    = 0;
            GameLogic.flashCounter = 3;
            switch (skillId) {
                case 0: // FIRE WAVE
                    activeMask |= 1;
                    switch (level) {
                        case 0:
                            maxWaves = 8; hitLimit = 8; initWaves(1, 0); break;
                        case 1:
                            maxWaves = 8; hitLimit = 8; initWaves(3, 1); break;
                        case 2:
                            maxWaves = 8; hitLimit = 8; initWaves(6, 3); break;
                        case 3:
                            // Level 3 runs 12 waves, and waves 8 to 11 contract back toward the
                            // centre.
                            maxWaves = 12; hitLimit = 8; initWaves(6, 3); break;
                    }
                    // Each facing has 7 player animations starting at 29. For example, direction 2
                    // plays 43.
                    GameLogic.playAction(7 * direction + 29, false);
                    return;
                case 1: // WIND
                    activeMask |= 2;
                    switch (level) {
                        case 0:
                            initWind(1, 1, 0); break;
                        case 1:
                            retreat = false; initWind(2, 2, 3); break;
                        case 2:
                            retreat = false; initWind(3, 3, 4); break;
                        case 3:
                            retreat = false; initWind(-1, 4, 6); break;
                    }
                    GameLogic.playAction(7 * direction + 29, false);
                    return;
                case 2: // THUNDER
                    activeMask |= 4;
                    switch (level) {
                        case 0:
                            hold = true; looping = false; initThunder(1, 3, 0); break;
                        case 1:
                            hold = true; looping = false; initThunder(2, 6, 2); break;
                        case 2:
                            hold = true; looping = false; initThunder(-1, 36, 0); break;
                        case 3:
                            hold = true; looping = false; initThunder(-1, 36, 6); break;
                    }
                    GameLogic.playAction(7 * direction + 29, false);
            }
        }
        else
            Game.instance.showMessage(LocaleText.translate("STATUS_1137"));
    }

    // ═════════════════════════════════════════════════════════════════════════
    // MAIN TICK
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Master skill update tick — called once per frame.
     *
     * Checks which skills are active (via activeMask bit flags) and
     * delegates to the appropriate per-skill subtick.
     */
    public static void runSkills() {
        // ── Fire Wave ────────────────────────────────────────────────────────
        if ((activeMask & 1) == 1) {
            Actor[] actors = Actor.world.items;
            boolean done = true;
            // Cleared every frame so that a new wave may start this tick.
            fired = false;
            for (int n = 0; n < actors.length; n++) {
                if (actors[n] != null && actors[n].companion != null && (actors[n].companion.mask & 1) != 0) {
                    Skill ctrl = actors[n].companion;
                    switch (ctrl.state) {
                        case 0: // FIRE WAVE fire step
                            if (!fired && !finished) {
                                // Once a wave has all waveCount flames, the next ready flame only
                                // rolls the wave over. fired then blocks any further placement
                                // this frame, so at most one wave advances per tick.
                                if (step >= waveCount) {
                                    step = 0;
                                    fired = true;
                                    wave++;
                                    if (wave >= maxWaves)
                                        finished = true;
                                    break;
                                }
                                if (wave >= hitLimit)
                                    ctrl.inverted = true;
                                int dir = 0, random = 0;
                                // Pattern -1 uses a random angle per flame. The fixed patterns add
                                // the facing offset below, and facing 3 adds 0.
                                if (pattern == -1)
                                    dir = 4;
                                else {
                                    dir = direction;
                                    random = angles[pattern][step];
                                }
                                step++;
                                // done marks a flame as showing, which keeps the skill from
                                // ending.
                                ctrl.owner.done = true;
                                ctrl.owner.setAnim(0, true);
                                switch (dir) {
                                    case 0:
                                        random += 270;
                                        break;
                                    case 1:
                                        random += 90;
                                        break;
                                    case 2:
                                        random += 180;
                                        break;
                                    case 4:
                                        random = GraphicsUtils.randomInt(0, 360);
                                }
                                if (ctrl.inverted) {
                                    // The radius is 30 px per wave. Expanding waves use (wave+1) ×
                                    // 30, so wave 0 is at 30 px and wave 7 at 240 px. Contracting
                                    // waves use (12 − wave) × 30, so wave 8 is at 120 px and wave
                                    // 11 at 30 px.
                                    ctrl.owner.posX = centerX + ((12 - wave) * 30 * GraphicsUtils.cos(random)) / 4096;
                                    ctrl.owner.posY = centerY + ((12 - wave) * 30 * GraphicsUtils.sin(random)) / 4096;
                                } else {
                                    ctrl.owner.posX = centerX + ((wave + 1) * 30 * GraphicsUtils.cos(random)) / 4096;
                                    ctrl.owner.posY = centerY + ((wave + 1) * 30 * GraphicsUtils.sin(random)) / 4096;
                                }
                                // The flame stays in state 1 and is not reused until its animation
                                // has finished.
                                ctrl.state = 1;
                            }
                            break;
                        case 1: // FIRE WAVE: wait for the flame animation to end
                            if (ctrl.owner.animEnded) {
                                ctrl.owner.done = false;
                                // The flag is reset so that the next placement decides afresh
                                // whether to contract.
                                ctrl.owner.companion.inverted = false;
                                ctrl.state = 0;
                            }
                            break;
                    }
                    // One visible flame is enough to keep the fire wave running.
                    if (actors[n].companion.owner.done)
                        done = false;
                }
            }
            // The skill ends only after the last wave and once every flame has stopped showing.
            if (finished && done)
                stopSkill(1);
            // Hitboxes follow the frame counter, not the flames. Level 3 hits on ticks 4 and 12.
            for (int n = 0; n < triggerFrames[level].length; n++)
                if (tick == triggerFrames[level][n]) {
                    short[] box = { 0, 0 };
                    int layer = 0;
                    switch (level) {
                        case 0:
                            box = new short[] { 45, 180 };
                            break;
                        case 1:
                            box = new short[] { 180, 180 };
                            break;
                        // These levels leave the box at 0×0 and pass layer 1 as the last hitbox
                        // field.
                        case 2: case 3:
                            layer = 1;
                            break;
                    }
                    short[] hitSize  = box;
                    short[] hitDir   = {270, 90, 180, 0};
                    // Rotates a w×h box to the facing, with sin and cos scaled so that 4096 = 1.0.
                    // For direction 0 (hitDir 270, sin −4096, cos 0), x1 = px − w, y1 = py, x2 =
                    // px + w and y2 = py − h. At level 0 (w 45, h 180) that gives a box 90 wide
                    // and 180 tall, ending at the player's feet.
                    short x1 = (short) ((GameLogic.posX >> 16) + hitSize[0] * GraphicsUtils.sin(hitDir[direction]) / 4096);
                    short y1 = (short) ((GameLogic.posY >> 16) + hitSize[0] * GraphicsUtils.cos(hitDir[direction]) / 4096);
                    short x2 = (short) ((GameLogic.posX >> 16) - hitSize[0] * GraphicsUtils.sin(hitDir[direction]) / 4096
                            + hitSize[1] * GraphicsUtils.cos(hitDir[direction]) / 4096);
                    short y2 = (short) ((GameLogic.posY >> 16) - hitSize[0] * GraphicsUtils.cos(hitDir[direction]) / 4096
                            + hitSize[1] * GraphicsUtils.sin(hitDir[direction]) / 4096);
                    short xLeft   = (short) Math.min(x1, x2);
                    short yTop    = (short) Math.min(y1, y2);
                    short hWidth  = (short)(Math.max(x1, x2) - xLeft);
                    short hHeight = (short)(Math.max(y1, y2) - yTop);
                    short flag = (short) layer;
                    short[] hitbox = { xLeft, yTop, hWidth, hHeight, (short) damage, flag };
                    GameLogic.queueEffect(hitbox);
                }
            tick++;
        }
        // ── Wind ──────────────────────────────────────────────────────────────────────
        if ((activeMask & 2) == 2) {
            Actor[] actors = Actor.world.items;
            try {
                // Both flags start true, and any live particle clears them during the pass.
                windPending = true;
                ending = true;
                for (int n = 0; n < actors.length; n++) {
                    if (actors[n] != null && actors[n].companion != null && ((actors[n].companion.mask & 2) != 0)) {
                        actors[n].companion.advance();
                        ending = false;
                    }
                }
                // No whirlwind cleared windPending this frame, so retreat makes the flash orbs
                // wind down.
                if (windPending) { retreat = true; }
                if (ending) { stopSkill(2); }
                tick++;
            }
            catch (Exception ex) { System.out.println("Skill.runWindSkill() :: " + ex); }
        }
        // ── Thunder ──────────────────────────────────────────────────────────────────────
        if ((activeMask & 4) == 4) { runThunderSkill(); }
    }



    // ═════════════════════════════════════════════════════════════════════════
    // FIRE WAVE INIT
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * 初始化火
     *
     * @param waves   每波的火焰数
     * @param pattern 发射图案
     */
    private static void initWaves(int waves, int pattern) {
        Actor[] actors = Actor.world.items;
        wave = 0;
        step = 0;
        waveCount = waves;
        Skill.pattern = pattern;
        // The number of flames created is 8 per flame in a wave. Level 1 (3 per wave) creates 24,
        // and only empty slots are used, so a full array yields fewer.
        int n = 8 * waveCount;
        finished = false;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) {
                if (--n < 0)
                    return;
                actors[i] = new Actor();
                actors[i].sprite = getEffect(0);
                // New flames start with done false, so they do not count as showing until placed.
                actors[i].done = false;
                actors[i].setAnim(0, true);
                actors[i].companion = new Skill(actors[i], i);
                actors[i].companion.mask = 1;
                actors[i].companion.inverted = false;
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // WIND INIT
    // ═════════════════════════════════════════════════════════════════════════

    /**
     *
     * @param target  number of foes to aim at (negative: none)
     * @param particlesA number of whirlwind particles
     * @param particlesB number of flash orb particles
     */
    private static void initWind(int target, int particlesA, int particlesB) {
        Actor[] actors = Actor.world.items;
        int i = 0;
        int m = 0;
        int k = 0;
        // A negative target count gives an empty targets array, and every particle then runs
        // untargeted.
        int maxtarget = Math.max(target, 0);
        Actor[] targets = new Actor[maxtarget];
        base = GraphicsUtils.randomInt(0, 360);
        try {
            for (int j = 0; j < actors.length; j++) {
                if (actors[j] == null) {
                    if (i < target)
                        targets[i++] = getAimFoe();
                    if (m < particlesA) {
                        actors[j] = new Actor();
                        actors[j].sprite = getEffect(1);
                        actors[j].done = true;
                        actors[j].companion = new Skill(actors[j], j);
                        actors[j].companion.mask = 2;
                        actors[j].companion.kind = 1;
                        // Whirlwinds start within 80 px of the player.
                        actors[j].companion.spawnAt(Actor.player.posX, Actor.player.posY, 0, 80);
                        actors[j].companion.heading = GraphicsUtils.randomInt(0, 360);
                        if (maxtarget > 0) {
                            // Whirlwinds take targets round-robin.
                            int i2 = m % maxtarget;
                            actors[j].companion.target = targets[i2];
                            // Linking the foe here, before the next slot's getAimFoe call, keeps
                            // that search from returning the same monster again.
                            if (targets[i2] != null)
                                targets[i2].behavior.skillLink = actors[j].companion;
                        } else
                            actors[j].companion.target = null;
                        m++;
                        continue;
                    }
                    if (k >= particlesB)
                        return;
                    actors[j] = new Actor();
                    actors[j].sprite = getEffect(2);
                    actors[j].done = false;
                    actors[j].companion = new Skill(actors[j], j);
                    actors[j].companion.mask = 2;
                    actors[j].companion.kind = 2;
                    actors[j].companion.heading = GraphicsUtils.randomInt(0, 360);
                    // Maps 0 to −1 and 1 to +1, which picks the orbit direction.
                    actors[j].companion.spin = (byte) ((GraphicsUtils.randomInt(0, 1) << 1) - 1);
                    if (maxtarget > 0) {
                        actors[j].companion.delay = GraphicsUtils.randomInt(0, maxtarget);
                        int i2 = k % maxtarget;
                        actors[j].companion.target = targets[i2];
                        if (targets[i2] != null && targets[i2].behavior.skillLink == null)
                            targets[i2].behavior.skillLink = actors[j].companion;
                        // Flash orbs launch in groups of three, 8 frames apart. For example, k = 4
                        // gets 8 plus 0..particlesB.
                        actors[j].companion.delay = (k / 3 << 3) + GraphicsUtils.randomInt(0, particlesB);
                        actors[j].companion.timer = GraphicsUtils.randomInt(12, 24);
                    } else {
                        // Untargeted orbs are spread 60° apart, so six of them cover a full
                        // circle.
                        base += 60;
                        actors[j].companion.heading = base;
                        actors[j].companion.delay = (k / 3 << 3) + GraphicsUtils.randomInt(0, particlesB);
                        actors[j].companion.timer = GraphicsUtils.randomInt(4, 12);
                    }
                    k++;
                }
            }
        } catch (Exception ex) {
            System.out.println("Skill.initWind() :: " + ex);
        }
    }

    /**
     * Wind particle state tick + movement.
     *
     * Whirlwinds (kind 1) fly to their target, or roam when they have none,
     * and drop a hitbox on every arrival.
     *
     * Flash orbs (kind 2) wait out a delay, then hop around their target or
     * fly out from the cast point and back.
     */
    private void advance() {
        switch (phase) {
            case 0:
                if (kind == 2) { // flash orb: launch after the delay
                    // Returning here skips movement and the timer while the orb waits.
                    if (--delay >= 0)
                        return;
                    if (target == null) { // no target: fly out from the cast point
                        // Flies from 20 px to 120 px out along heading, measured from the cast
                        // point.
                        spawnAt(centerX + ((20 * GraphicsUtils.cos(heading)) / 4096), centerY + ((20 * GraphicsUtils.sin(heading)) / 4096), 0, 0);
                        setTarget(centerX + ((120 * GraphicsUtils.cos(heading)) / 4096), centerY + ((120 * GraphicsUtils.sin(heading)) / 4096), 0);
                        setVelocity(12);
                        phase = 1;
                        owner.done = true;
                        return;
                    }
                    // target: hop around it
                    spawnAt(target.posX, target.posY, 0, 0);
                    // 72° per hop means five hops per lap around the target, in the direction of
                    // spin.
                    heading += 72 * spin;
                    setTarget((originX >> 8) + ((20 * GraphicsUtils.cos(heading)) / 4096), (originY >> 8) + ((20 * GraphicsUtils.sin(heading)) / 4096), 0);
                    setVelocity(12);
                    phase = 1;
                    owner.done = true;
                    break;
                }
                // A whirlwind with a target heads straight for it at 10 px per frame.
                if (target != null) { // whirlwind: fly to the target
                    setTarget(target.posX, target.posY, 0);
                    setVelocity(10);
                    phase = 2;
                }
                else {
                    // Turning 144° per hop traces a five-point star and repeats after five hops (5
                    // × 144 = 720).
                    heading += 144;
                    int v1 = GraphicsUtils.randomInt(80, 120) << 8;
                    // The + binds before >>, so the whole fine-unit sum is shifted back to pixels.
                    // v1 = 100 px gives 25600 fine, and at heading 0 that adds exactly 100 px to
                    // originX.
                    setTarget(originX + v1 * GraphicsUtils.cos(heading) / 4096 >> 8, originY + v1 * GraphicsUtils.sin(heading) / 4096 >> 8, 0);
                    setVelocity(8);
                    phase = 2;
                }
                break;

            case 1:
                if (kind != 2) { // whirlwind: next hop, or look for a new target
                    if (target != null) {
                        heading += 144;
                        // 5120 is 20 px in fine units, so each hop lands on a 20 px ring around
                        // the foe.
                        setTarget((target.posX << 8) + 5120 * GraphicsUtils.cos(heading) / 4096 >> 8, (target.posY << 8) + 5120 * GraphicsUtils.sin(heading) / 4096 >> 8, 0);
                        setVelocity(10);
                        phase = 2;
                    }
                    else {
                        // An untargeted whirlwind keeps searching each time it reaches this phase.
                        // A foe found here is claimed at once.
                        target = getAimFoe();
                        if (target != null) target.behavior.skillLink = this;
                        phase = 0;
                    }
                }
                break;

            case 2: // flash orb: return to the cast point or hop again
                if (kind == 2) {
                    if (target == null) { setTarget(centerX, centerY, 0); setVelocity(12); phase++; return; }
                    else {
                        int tx = target.posX;
                        int ty = target.posY;
                        heading += 144;
                        setTarget(tx + ((20 * GraphicsUtils.cos(heading)) / 4096), ty + ((20 * GraphicsUtils.sin(heading)) / 4096), 0);
                        setVelocity(12);
                        phase = 1;
                    }
                }
                break;
        }

        // ── Advance position one frame ───────────────────────────────────────
        posX += velX;
        posY += velY;
        posZ += velZ;

        // ── Check arrival ────────────────────────────────────────────────────
        boolean arrived = false;
        // && binds tighter than ||, so each axis is tested only while it moves. Arriving on any
        // moving axis snaps all three coordinates to the target.
        if (velX != 0 && Math.abs(posX - targetX) <= Math.abs(velX) ||
            velY != 0 && Math.abs(posY - targetY) <= Math.abs(velY) ||
            velZ != 0 && Math.abs(posZ - targetZ) <= Math.abs(velZ))
        {
            velX = 0; velY = 0; velZ = 0;
            posX = targetX; posY = targetY; posZ = targetZ;

            // Untargeted orbs step through their legs in order. Every other particle goes back to
            // phase 1.
            if (kind == 2 && target == null) phase++;   // untargeted flash orb → next leg
            else phase = 1;                             // otherwise → pick next hop

            if (kind == 1) { // whirlwind: register hit at destination
                // The 45×60 box is centred on x and stands on y.
                short hx = (short) ((posX >> 8) - 22);
                short hy = (short) ((posY >> 8) - 60);
                short[] hitbox = { hx, hy, 45, 60, (short) damage, 0 };
                GameLogic.queueEffect(hitbox);
            }
            arrived = true;
        }

        // ── TTL / lifespan ───────────────────────────────────────────────────
        if (kind == 1) { // whirlwind
            if (target == null) {
                // An untargeted whirlwind lives 50 frames, whether or not it arrives anywhere.
                if (--lifespan <= 0) { Actor.world.items[slot] = null; return; }
            }
            else if (arrived && --ttl < 0) {
                target.behavior.skillLink = null;
                // Returns at once so that the removed particle neither syncs its owner nor counts
                // as alive.
                Actor.world.items[slot] = null;
                return;
            }
        }

        // ── Sync to owner actor and retarget ─────────────────────────────────
        owner.posX = posX >> 8;
        owner.posY = posY >> 8;
        owner.posZ = posZ >> 8;
        if (kind == 2) { // flash orb
            if (--timer < 0) {
                if (retreat) {
                    if (target != null) target.behavior.skillLink = null;
                    Actor.world.items[slot] = null;
                }
                else {
                    // When not retreating, an expired timer sends the orb back to launch after 0–1
                    // frames.
                    delay = GraphicsUtils.randomInt(0, 1);
                    timer = GraphicsUtils.randomInt(8, 16);
                    owner.done = false;
                    phase = 0;
                }
            }
            else if (retreat) timer = GraphicsUtils.randomInt(0, 3);
        }
        else if (kind == 1) windPending = false; // a whirlwind is still alive this frame
    }

    // ═════════════════════════════════════════════════════════════════════════
    // THUNDER INIT
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * 初始化雷电特效
     *
     * @param target      number of foes to aim at (negative: none)
     * @param particlesA  number of thunder bolt particles
     * @param particlesB  number of flash orb particles
     */
    private static void initThunder(int target, int particlesA, int particlesB) {
        try {
            Actor[] actors = Actor.world.items;
            int maxTarget = Math.max(target, 0);
            int i = 0;
            int m = 0;
            int k = 0;
            Actor[] targets = new Actor[maxTarget];
            base = GraphicsUtils.randomInt(0, 360);
            offsetIndex = 0;
            for (int j = 0; j < actors.length; j++) {
                if (actors[j] == null) {
                    // target is counted down so that exactly that many foes are looked up.
                    if (--target >= 0)
                        targets[i++] = getAimFoe();
                    if (m < particlesA) {
                        actors[j] = new Actor();
                        actors[j].sprite = getEffect(3);
                        actors[j].done = false;
                        actors[j].companion = new Skill(actors[j], j);
                        actors[j].companion.mask = 4;
                        actors[j].companion.kind = 3;
                        if (maxTarget > 0) {
                            int i2 = m % maxTarget;
                            // Bolts take targets round-robin, and each full round of maxTarget
                            // bolts starts maxTarget frames later. With 2 targets, bolt m = 3 goes
                            // to target 1 with delay 2 + 3..6.
                            actors[j].companion.delay = (m / maxTarget) * maxTarget + GraphicsUtils.randomInt(3, 6);
                            actors[j].companion.target = targets[i2];
                            // Bolts on the same foe land 120° apart, 20 px from it.
                            base += 120;
                            actors[j].companion.heading = base;
                            // Only the first particle on a foe claims skillLink. Later ones share
                            // the target without replacing the link.
                            if (targets[i2] != null && targets[i2].behavior.skillLink == null)
                                targets[i2].behavior.skillLink = actors[j].companion;
                        } else
                            actors[j].companion.delay = (m / 12 << 3) + m + GraphicsUtils.randomInt(0, 1);
                        m++;
                        continue;
                    }
                    if (k >= particlesB)
                        return;
                    actors[j] = new Actor();
                    actors[j].sprite = getEffect(2);
                    actors[j].done = false;
                    actors[j].companion = new Skill(actors[j], j);
                    actors[j].companion.mask = 4;
                    actors[j].companion.kind = 2;
                    actors[j].companion.heading = GraphicsUtils.randomInt(0, 360);
                    actors[j].companion.spin = (byte) ((GraphicsUtils.randomInt(0, 1) << 1) - 1);
                    if (maxTarget > 0) {
                        actors[j].companion.delay = GraphicsUtils.randomInt(0, maxTarget);
                        int i2 = k % maxTarget;
                        actors[j].companion.target = targets[i2];
                        if (targets[i2] != null && targets[i2].behavior.skillLink == null)
                            targets[i2].behavior.skillLink = actors[j].companion;
                        actors[j].companion.delay = (k / 3 << 3) + GraphicsUtils.randomInt(0, particlesB);
                        actors[j].companion.timer = GraphicsUtils.randomInt(12, 24);
                    } else {
                        base += 60;
                        actors[j].companion.heading = base;
                        actors[j].companion.delay = (k / 3 << 3) + GraphicsUtils.randomInt(0, particlesB);
                        actors[j].companion.timer = GraphicsUtils.randomInt(4, 12);
                    }
                    k++;
                }
            }
        }
        catch (Exception ex) { System.out.println("Skill.initThunder() :: " + ex); }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // THUNDER TICK (lightning + orbs)
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Thunder tick.
     *
     * Bolts (kind 3): stage 0 waits out the delay, 1 falls to the strike point
     * (registering a hitbox on arrival), 2 plays the strike and despawns.
     * A bolt without a target strikes the next point of offsets[].
     *
     * Flash orbs (kind 2): stage 0 waits, 1 flies, 2 picks the next hop or
     * heads back to the cast point, 3 returns, 4 despawns.
     */
    private static void runThunderSkill() {
        int n = 0;
        Actor[] actors = Actor.world.items;
        try {
            ending = true;
            // Set true each frame and cleared by any live bolt.
            active = true;
            for (n = 0; n < actors.length; n++) {
                if (actors[n] != null && actors[n].companion != null && ((actors[n].companion.mask & 4) != 0)) {
                    if (actors[n].companion.kind == 3)   // a bolt is still alive
                        active = false;
                    Skill ctrl = actors[n].companion;
                    int x = 0, y = 0;
                    moving: {
                        switch (ctrl.stage) {
                            case 0:   // waiting out the delay, then launching
                                // A bolt only counts down while hold is set. Because of the
                                // short-circuit, its delay is not decremented at all otherwise.
                                // Flash orbs always count down.
                                if (!hold && ctrl.kind == 3 || --ctrl.delay >= 0)
                                    break moving;
                                if (ctrl.target != null) { x = ctrl.target.posX; y = ctrl.target.posY; }
                                if (ctrl.kind == 3) { // bolt: strike target or a fixed point
                                    // Untargeted bolts step through offsets in order and wrap
                                    // after the eleventh.
                                    if (ctrl.target == null) {   // no target: strike the next fixed point
                                        x = TileMap.cameraX + offsets[offsetIndex][0];
                                        y = TileMap.cameraY + offsets[offsetIndex][1];
                                        if (++offsetIndex >= offsets.length) offsetIndex = 0;
                                    }
                                    ctrl.owner.done = true;
                                    ctrl.stage = 1;
                                    x = x + ((20 * GraphicsUtils.cos(ctrl.heading)) / 4096);
                                    y = y + ((20 * GraphicsUtils.sin(ctrl.heading)) / 4096);
                                    ctrl.spawnAt(x - 80, y, 160, 0);
                                    ctrl.setTarget(x, y, 0);
                                    // speed is applied over the XY distance only, so Z is scaled
                                    // along with it. The bolt starts 80 px to the left and 160
                                    // high, which gives velX = 16 and velZ = −32 px per frame, so
                                    // it lands in 5 frames.
                                    ctrl.setVelocity(16);
                                }
                                else if (ctrl.kind == 2) { // flash orb: fly out or hop around the target
                                    if (ctrl.target == null) {
                                        ctrl.spawnAt(centerX + ((20 * GraphicsUtils.cos(ctrl.heading)) / 4096), centerY + ((20 * GraphicsUtils.sin(ctrl.heading)) / 4096), 0, 0);
                                        ctrl.setTarget(centerX + ((120 * GraphicsUtils.cos(ctrl.heading)) / 4096), centerY + ((120 * GraphicsUtils.sin(ctrl.heading)) / 4096), 0);
                                        ctrl.setVelocity(12);
                                        ctrl.stage = 1;
                                        ctrl.owner.done = true;
                                        break moving;
                                    }
                                    ctrl.spawnAt(x, y, 0, 0);
                                    ctrl.heading += 72 * ctrl.spin;
                                    ctrl.setTarget((ctrl.originX >> 8) + ((20 * GraphicsUtils.cos(ctrl.heading)) / 4096), (ctrl.originY >> 8) + ((20 * GraphicsUtils.sin(ctrl.heading)) / 4096), 0);
                                    ctrl.setVelocity(12);
                                    ctrl.stage = 1;
                                    ctrl.owner.done = true;
                                }
                                break;

                            case 2:   // bolt strike / orb next leg
                                if (ctrl.kind == 3) {
                                    // The strike animation is set again every frame until it
                                    // reports finished, and then the bolt is removed.
                                    ctrl.owner.setAnim(1, false);
                                    if (ctrl.owner.animEnded) {
                                        if (ctrl.target != null)
                                            ctrl.target.behavior.skillLink = null;
                                        Actor.world.items[ctrl.slot] = null;
                                    }
                                    // A striking bolt does not move.
                                    break moving;
                                }
                                if (ctrl.kind == 2) {
                                    if (ctrl.target == null) { ctrl.setTarget(centerX, centerY, 0); ctrl.setVelocity(12); ctrl.stage++; }
                                    else {
                                        x = ctrl.target.posX;
                                        y = ctrl.target.posY;
                                        ctrl.heading += 144;
                                        ctrl.setTarget(x + ((20 * GraphicsUtils.cos(ctrl.heading)) / 4096), y + ((20 * GraphicsUtils.sin(ctrl.heading)) / 4096), 0);
                                        ctrl.setVelocity(12);
                                        ctrl.stage = 1;
                                    }
                                }
                                break moving;
                            // Stage 4 is reached only by untargeted flash orbs after their return
                            // leg.
                            case 4: // cleanup
                                if (ctrl.target != null)
                                    ctrl.target.behavior.skillLink = null;
                                Actor.world.items[ctrl.slot] = null;
                                break;
                        }
                        // ── movement (skipped by break moving) ──
                        ctrl.posX += ctrl.velX;
                        ctrl.posY += ctrl.velY;
                        ctrl.posZ += ctrl.velZ;
                        if (ctrl.velX != 0 && Math.abs(ctrl.posX - ctrl.targetX) <= Math.abs(ctrl.velX) ||
                            ctrl.velY != 0 && Math.abs(ctrl.posY - ctrl.targetY) <= Math.abs(ctrl.velY) ||
                            ctrl.velZ != 0 && Math.abs(ctrl.posZ - ctrl.targetZ) <= Math.abs(ctrl.velZ))
                        {
                            ctrl.velX = 0; ctrl.velY = 0; ctrl.velZ = 0;
                            ctrl.posX = ctrl.targetX; ctrl.posY = ctrl.targetY; ctrl.posZ = ctrl.targetZ;
                            if (ctrl.kind == 2 && ctrl.target == null) ctrl.stage++;
                            else {
                                // Reaching a target ends the flight leg: bolts go on to strike,
                                // and targeted orbs pick their next hop.
                                ctrl.stage = 2;
                                if (ctrl.kind == 3) {
                                    short x1 = (short) ((ctrl.posX >> 8) - 25);
                                    // The 50×30 box is centred on x and sits just above y.
                                    short y1 = (short) ((ctrl.posY >> 8) - 30);
                                    short[] hitbox = { x1, y1, 50, 30, (short) damage, 0 };
                                    GameLogic.queueEffect(hitbox);
                                }
                            }
                        }
                        ctrl.owner.posX = ctrl.posX >> 8;
                        ctrl.owner.posY = ctrl.posY >> 8;
                        ctrl.owner.posZ = ctrl.posZ >> 8;
                        if (ctrl.kind == 2) {
                            if (--ctrl.timer < 0) {
                                if (looping) {
                                    if (ctrl.target != null) ctrl.target.behavior.skillLink = null;
                                    Actor.world.items[ctrl.slot] = null;
                                }
                                else {
                                    // Thunder orbs relaunch after 5–8 frames, which is longer than
                                    // wind orbs.
                                    ctrl.delay = GraphicsUtils.randomInt(5, 8);
                                    ctrl.timer = GraphicsUtils.randomInt(8, 16);
                                    ctrl.owner.done = false;
                                    ctrl.stage = 0;
                                }
                            }
                            else if (looping) ctrl.timer = GraphicsUtils.randomInt(0, 3);
                        }
                    }
                    ending = false;
                }
            }
            // No bolt was seen this frame, so looping makes the flash orbs wind down.
            if (active) looping = true;
            if (ending) stopSkill(4);
            tick++;
        }
        catch (Exception ex) {
            System.out.println("Skill.runThunderSkill() :. " + ex + "  state = " + actors[n].companion.stage);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // HELPERS
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Spawn this skill particle at a random offset within `range` pixels of (x, y).
     * Sets originX/Y and posX/Y/Z (fine units) and moves the owner actor there.
     */
    private void spawnAt(int x, int y, int z, int range) {
        int ang  = GraphicsUtils.randomInt(0, 360);
        int dist = GraphicsUtils.randomInt(0, range);
        // range 0 places the particle exactly at (x, y).
        int dx   = x + ((dist * GraphicsUtils.cos(ang)) / 4096);
        int dy   = y + ((dist * GraphicsUtils.sin(ang)) / 4096);
        owner.setPosition(dx, dy, z);
        originX = posX = dx << 8;
        originY = posY = dy << 8;
        posZ = z  << 8;
    }

    /**
     * Set this particle's destination to (x, y) in pixel coords; Z is always 0.
     * Converts to fine units internally (targetX = x << 8) and passes the
     * destination on to the owner actor.
     */
    private void setTarget(int x, int y, int z) {
        // The z argument is ignored, and the destination is always on the ground.
        owner.setTarget(x, y, 0);
        targetX = x << 8;
        targetY = y << 8;
        targetZ = 0;
    }

    /**
     * Set the velocity towards (targetX, targetY, targetZ) so that the particle
     * moves `speed` pixels per frame in the XY plane.
     */
    private void setVelocity(int speed) {
        long dx = targetX - posX;
        long dy = targetY - posY;
        long dz = targetZ - posZ;
        // The distance is in fine units and s = speed × 256. For dx = 100 px (25600) at speed 12
        // (3072), velX = 25600 × 3072 / 25600 = 3072, which is 12 px per frame.
        int dist = GraphicsUtils.sqrt(dx * dx + dy * dy);
        // If the particle already sits on the target, every component comes out as 0. The arrival
        // check only looks at axes that are moving, so it will then never report an arrival.
        if (dist <= 0) dist = 1;   // avoid division by zero if already at target
        int s = speed << 8;
        velX = (int) dx * s / dist;
        velY = (int) dy * s / dist;
        velZ = (int) dz * s / dist;
    }

    // ─── Effect sprite factory ───────────────────────────────────────────────
    /**
     * Lazy-loading animation factory — only loads each sprite on first request,
     * then caches it in Actor.world for all future uses.
     *
     * Sprite ID → animation asset:
     *   0 = fire           1 = xuanfeng       2 = foeflash0
     *   3 = fireball       4 = ice            5 = cobweb
     *   6 = xuanfeng(10)   7 = shifa          8 = poison
     *   9 = fire(11)      10 = shunyi        11 = award
     *  12 = fenshencao    13 = hero2         14 = luoxuan
     *  15 = rush
     *
     * Special case: sprites 5, 10, 11, 12, 13, 14 check the shared animation cache
     * first (cache indices 115, 93, 120, 117, 42, 92) and return early if found.
     *
     * @param id  sprite ID constant (see list above)
     * @return    the requested animation (cached or freshly loaded)
     */
    public static Animation getEffect(int id) {
        Animation anim = null;
        switch(id) {
            // IDs outside 0–15 return null.
            case 0:
                if(Actor.world.mainAnimation == null) Actor.world.mainAnimation = new Animation("fire");
                anim = Actor.world.mainAnimation;
                break;
            case 1:
                if(Actor.world.overlayAnimation == null) Actor.world.overlayAnimation = new Animation("xuanfeng");
                anim = Actor.world.overlayAnimation;
                break;
            case 2:
                if(Actor.world.hudAnimation == null) Actor.world.hudAnimation = new Animation("foeflash0");
                anim = Actor.world.hudAnimation;
                break;
            case 3:
                if(Actor.world.titleAnimation == null) Actor.world.titleAnimation = new Animation("fireball");
                anim = Actor.world.titleAnimation;
                break;
            case 4:
                if(Actor.world.pauseAnimation == null) Actor.world.pauseAnimation = new Animation("ice");
                anim = Actor.world.pauseAnimation;
                break;
            case 5:
                if(Actor.world.animations[115] != null) return Actor.world.animations[115];
                if(Actor.world.winAnimation == null) Actor.world.winAnimation = new Animation("cobweb");
                anim = Actor.world.winAnimation;
                break;
            case 6:
                if(Actor.world.loseAnimation == null) Actor.world.loseAnimation = new Animation("xuanfeng", 10);
                anim = Actor.world.loseAnimation;
                break;
            case 7:
                if(Actor.world.deathAnimation == null) Actor.world.deathAnimation = new Animation("shifa");
                anim = Actor.world.deathAnimation;
                break;
            case 8:
                if(Actor.world.introAnimation == null) Actor.world.introAnimation = new Animation("poison");
                anim = Actor.world.introAnimation;
                break;
            case 9:
                if(Actor.world.outroAnimation == null) Actor.world.outroAnimation = new Animation("fire", 11);
                anim = Actor.world.outroAnimation;
                break;
            case 10:
                if(Actor.world.animations[93] != null) return Actor.world.animations[93];
                if(Actor.world.cursorAnimation == null) Actor.world.cursorAnimation = new Animation("shunyi");
                anim = Actor.world.cursorAnimation;
                break;
            case 11:
                if(Actor.world.animations[120] != null)
                    return Actor.world.animations[120];
                if(Actor.world.coinAnimation == null)
                    Actor.world.coinAnimation = new Animation("award");
                anim = Actor.world.coinAnimation;
                break;
            case 12:
                if(Actor.world.animations[117] != null)
                    return Actor.world.animations[117];
                if(Actor.world.doorAnimation == null)
                    Actor.world.doorAnimation = new Animation("fenshencao");
                anim = Actor.world.doorAnimation;
                break;
            case 13:
                if(Actor.world.animations[42] != null)
                    return Actor.world.animations[42];
                if(Actor.world.keyAnimation == null)
                    Actor.world.keyAnimation = new Animation("hero2");
                anim = Actor.world.keyAnimation;
                break;
            case 14:
                if(Actor.world.animations[92] != null)
                    return Actor.world.animations[92];
                if(Actor.world.exitAnimation == null)
                    Actor.world.exitAnimation = new Animation("luoxuan");
                anim = Actor.world.exitAnimation;
                break;
            case 15:
                if(Actor.world.bonusAnimation == null)
                    Actor.world.bonusAnimation = new Animation("rush");
                anim = Actor.world.bonusAnimation;
                break;
        }
        return anim;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // AIM-FOE
    // ═════════════════════════════════════════════════════════════════════════

    /**
     *
     * Iterates the map-monster array and returns the nearest eligible monster
     * (behavior.typeCode != 4).  Returns null if Actor.world.freeSlots <= 0 or no eligible monster exists.
     *
     * Called by initWind() and initThunder() to assign targets, and by
     * advance() when a whirlwind has no target.
     *
     * @return nearest eligible monster, or null
     */
    public static Actor getAimFoe() {
        if (Actor.world.visibleCount <= 0) return null;   // nothing to target
        Actor[] monsters = Actor.world.actors;
        int chosen = -1;
        // A monster farther away than the larger map side is never picked.
        int max = Math.max(TileMap.mapPixelWidth, TileMap.mapPixelHeight);   // initial "nearest distance" ceiling
        for (int n = 0; n < monsters.length; n++) {
            // A monster qualifies only if it is done, not already linked or locked, and not of
            // type code 4.
            if (monsters[n] != null && monsters[n].done && monsters[n].behavior != null
                && monsters[n].behavior.skillLink == null && monsters[n].behavior.display == null   // not already targeted
                && monsters[n].behavior.mode != 4)
            {
                int dx = monsters[n].posX - Actor.player.posX;
                int dy = monsters[n].posY - Actor.player.posY;
                int dst;
                // The strict < keeps the lowest index when distances are equal.
                if ((dst = GraphicsUtils.sqrt(dx * dx + dy * dy)) < max) {
                    max = dst;
                    chosen = n;
                }
            }
        }
        if (chosen >= 0) {
            System.out.println("Skill.getAimFoe() :: x = " + monsters[chosen].posX + " y = " + monsters[chosen].posY);
            return monsters[chosen];
        }
        return null;
    }

    /**
     * Despawn all active particles of the given type(s) and clear their bits.
     * @param mask which types to stop: 1=fire 2=wind 4=thunder
     */
    private static void stopSkill(int mask) {
        Actor[] actors = Actor.world.items;
        for (int n = 0; n < actors.length; n++) {
            // Only particles of the given types are removed, and other actors stay.
            if (actors[n] != null && actors[n].companion != null && (actors[n].companion.mask & mask) != 0)
                actors[n] = null;
        }
        // XOR only clears a bit that is set. mask must therefore name types that are running, or
        // the tick would start calling a stopped type again.
        activeMask ^= mask;   // XOR: clear the bit so the tick no longer calls this type
    }

    // ═════════════════════════════════════════════════════════════════════════
    // CLEANUP
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Remove every skill particle from the world array and stop all skills.
     */
    public static void clearAll() {
        Actor[] actors = Actor.world.items;
        // Every slot is cleared, whatever actor it holds.
        for (int n = 0; n < Actor.world.items.length; n++) actors[n] = null;
        // The wave counters and the flags are left as they are, and the next cast sets them again.
        activeMask = 0;
    }
}
