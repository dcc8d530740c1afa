package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enemy behaviour: per-foe state, special attack sequences and the
 * effects they draw.
 */
public final class Foe {
    /* ------------------------------------------------------------------ */
    /*  Statics owned by this class                                         */
    /* ------------------------------------------------------------------ */
    private static Foe instance = null;


    private Actor body = null;
    private int state = 0;
    private int articleIndex = 0;
    private int health = 0;
    private int attackCooldown = 0;
    private int animTick = 0;
    private int attackDelay = 0;
    private byte direction3 = 0;
    private int posX = 0;
    private int posY = 0;
    private int posZ = 0;
    private int cooldown4 = 0;
    public int chaseTimer = 0;
    private int baseSpeed = 0;
    private int hitDelay = 0;
    private int currentStage = 0;

    private static byte ammo = 0;

    private static byte cachedTick = 0;

    private static byte blinkTicks = 0;

    private static byte cachedPhase = 0;


    private boolean finished = false;
    private int minX = 0;
    private int maxX = 0;
    private int minY = 0;
    private int maxY = 0;
    private int destX = 0;
    private int burstCount = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int windupPending = 0;
    private int bleedTime = 0;
    private int aimTimer = 0;
    private int timer = 0;
    private int abilityId = 0;


    private byte[] active = null;
    private int[] partX = null;
    private int[] partY = null;
    private int[] heights = null;
    private int[] targetX2 = null;
    private int[] targetY2 = null;
    /**
     * anchors and partVelY hold the x and y step in strikes, and the angle in degrees and radius
     * in 16.16 in bursts.
     */
    private int[] anchors = null;
    private int[] partVelY = null;
    private int[] accel = null;
    private int[][] offsets = null;
    private int[] angles = null;
    private boolean[] doneFlags = null;
    private int[] delays = null;
    private int[] damages = null;
    /**
     * Ability flags are indexed by abilityId - 1.
     */
    private boolean[] active2 = new boolean[20];


    private static Animation heartImage = null;
    private Actor effectA = null;
    private Actor[] effectSprites = null;


    private static Image bubbleImage = null;
    private static Image imageB = null;

    private static Image arcImage = null;
    private static Image burstImage = null;
    private static Image bleedImage = null;
    private static Image glowImage = null;
    public static Image flashImage = null;
    private static Image haloImage = null;


    /**
     * Advances the 50-tick strike sequence.  The first three slots start when their delay is reached and
     * then travel from point to point, picking a new random target around the foe whenever one is reached;
     * the remaining slots play in place.  While a slot is live it shakes the camera and hurts the player on overlap.
     */
    private void updateParticles() {
        if (timer <= 0) {
            return;
        }
        Actor[] slots = Actor.world.actorSlots;


        for (int i = 0; i < 3; i++) {
            // 50 - timer is the number of elapsed ticks. A slot starts on the tick that equals its
            // delay, so each delay must be below 50 or the slot never starts.
            if (delays[i] == 50 - timer) {
                // Velocity is the direction to the target scaled to 8 << 16; positions are 16.16
                // fixed point.
                int[] vel = normalizeVector((long) (targetX2[i] - partX[i]),
                        (long) (targetY2[i] - partY[i]), 8 << 16);
                anchors[i] = vel[0];
                partVelY[i] = vel[1];
                active[i] = 1;
                slots[i].done = true;
                slots[i].setAnim(0, false);
            }

            if (active[i] == 1) {
                damages[i]--;


                // The arrival test passes when the particle is within one step of the target on
                // any axis that is moving. Without the non-zero guards, a purely vertical move
                // whose x already matches would count as arrived at once.
                if ((anchors[i] != 0
                        && Math.abs(partX[i] - targetX2[i]) <= Math.abs(anchors[i]))
                        || (partVelY[i] != 0
                        && Math.abs(partY[i] - targetY2[i]) <= Math.abs(partVelY[i]))) {
                    partX[i] = targetX2[i];
                    partY[i] = targetY2[i];


                    int angle = MathUtil.randomInt(0, 360);
                    // If cos returns 4096 for 1.0, as scatterAround assumes, 15 * 64 * 4096 puts
                    // the new target 60 units from the foe in 16.16.
                    targetX2[i] = posX + 15 * 64 * MathUtil.cos(angle);
                    targetY2[i] = posY + 15 * 64 * MathUtil.sin(angle);


                    int[] vel = normalizeVector((long) (targetX2[i] - partX[i]),
                            (long) (targetY2[i] - partY[i]), 8 << 16);
                    anchors[i] = vel[0];
                    partVelY[i] = vel[1];
                } else {
                    partX[i] += anchors[i];
                    partY[i] += partVelY[i];
                }


                if (damages[i] <= 0) {
                    active[i] = 0;
                    slots[i].done = false;
                } else if (damages[i] % 8 == 0) {
                    // tick % 3 - 1 is -1, 0 or 1, so the pan is -2, 0 or 2.
                    Playfield.panCamera((GameClock.tick % 3 - 1) << 1);

                    // The hit box is 34 wide and 45 tall, with its bottom centre on the particle.
                    if (overlapsPlayer(partX[i] - (17 << 16),
                            partY[i] - (45 << 16),
                            34 << 16, 45 << 16)) {
                        if (isPlayerVulnerable()) {
                            Player2.takeDamage(attackCooldown);
                        }
                    }
                }
            }

            // All three slots are repositioned every tick, even while inactive.
            slots[i].setPosition(partX[i] >> 16, partY[i] >> 16, 0);
        }


        // aimTimer is used as the particle count, so slots 3 to aimTimer - 1 play in place.
        for (int i = 3; i < aimTimer; i++) {
            if (delays[i] == 50 - timer) {
                active[i] = 1;
                Actor.world.actorSlots[i].done = true;
                Actor.world.actorSlots[i].setAnim(MathUtil.randomInt(0, 2), false);
            }

            if (active[i] == 1) {
                damages[i]--;


                if (damages[i] <= 0) {
                    Actor.world.actorSlots[i].setAnim(3, false);


                    // The slot stays active until animation 3 finishes, so damages keeps going
                    // below zero meanwhile.
                    if (Actor.world.actorSlots[i].animFinished) {
                        active[i] = 0;
                        Actor.world.actorSlots[i].done = false;
                    }
                } else if (damages[i] < 2) {
                    Playfield.panCamera((GameClock.tick % 3 - 1) << 1);


                    if (overlapsPlayer(partX[i] - (17 << 16),
                            partY[i] - (45 << 16),
                            34 << 16, 45 << 16)) {
                        if (isPlayerVulnerable()) {
                            Player2.takeDamage(attackCooldown);
                        }
                    }
                }
            }
        }


        // Ending the sequence restores the stat-table speed that the strike replaced.
        if (--timer <= 0) {
            if (instance == this) {
                instance = null;
            }
            baseSpeed = STATS_SHORTS[articleIndex][9];
            // abilityId must be at least 1 here, or the index is -1.
            active2[abilityId - 1] = false;
        }


        // For states 29 and 30, finished is raised six ticks in while the slots keep running to
        // the end.
        if (50 - timer == 6) {
            if (state == 29 || state == 30) {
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
            if (state == 33) {
                body.setAnim(9, false);
            } else if (state == 37) {
                body.setAnim(2, false);
            } else {
                body.setAnim(2, false);
            }
        } else if (10 - timer == 5) {
            if (state == 37) {
                // Only the first matching foe is moved at tick 5.
                int idx = 0;
                while (idx < Actor.world.actorCount) {
                    Actor other = Actor.world.actors[idx];
                    if (other.behavior != null && other.behavior.state == state
                            && other != body) {
                        scatterAround(other, body.posX, body.posY, 64);
                        other.behavior.resetState();
                        other.updateLayer();
                        other.behavior.cooldown = 0;
                        other.behavior.health = body.behavior.health;
                        other.behavior.direction2 = body.behavior.direction2;
                        other.behavior.isBoss = false;

                        other.setAnim(3, false);
                        other.done = true;

                        cachedPhase++;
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
            // idx counts partners moved; only type 33 moves more than one.
            for (int slot = 0; slot < Actor.world.actorCount; slot++) {
                Actor other = Actor.world.actors[slot];
                if (other.behavior != null && other.behavior.state == state
                        && other != body) {

                    if (state == 33) {
                        scatterAround(other, body.posX, body.posY, 64);
                        other.behavior.resetState();
                        other.updateLayer();
                        other.behavior.health = body.behavior.health;
                        other.behavior.direction2 = body.behavior.direction2;
                        other.behavior.isBoss = false;

                        other.setAnim(1, false);
                        other.done = true;


                        cachedTick++;


                        // type 33 brings up to two partners along
                        if (++idx >= 2) {
                            break;
                        }
                        continue;
                    }


                    scatterAround(other, body.posX, body.posY, 64);

                    other.behavior.resetState();
                    other.updateLayer();
                    other.behavior.cooldown = 0;
                    other.behavior.health = body.behavior.health;
                    other.behavior.direction2 = body.behavior.direction2;
                    other.behavior.isBoss = false;

                    other.setAnim(0, false);
                    other.done = true;


                    blinkTicks++;
                    break;
                }
            }

            if (state == 33) {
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

            // Combined with the decrement below, timer ends at -1, so later calls return at the
            // guard. This sequence clears flag 13 rather than abilityId - 1.
            timer = 0;
            finished = true;
            active2[13] = false;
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
            // The pre-decrement gives exactly 10 attempts.
            if (--tries < 0) {
                break;
            }
            int dist = MathUtil.randomInt(0, 64);
            int angle = MathUtil.randomInt(0, 360);
            // Multiplying before dividing keeps precision; dist is at most 64, so the product
            // stays small.
            actor.posX = baseX + MathUtil.cos(angle) * dist / 4096;
            actor.posY = baseY + MathUtil.sin(angle) * dist / 4096;
            actor.posX = MathUtil.clamp(actor.posX, 0, Playfield.mapPixelWidth - 1);
            actor.posY = MathUtil.clamp(actor.posY, 0, Playfield.mapPixelHeight - 1);
            // A non-zero tile probe means the spot is accepted.
            ok = actor.probeTileLayer() != 0;
        }
        if (!ok) {
            actor.posX = baseX;
            actor.posY = baseY;
        }
    }

    /**
     * Advances the summon sequence.  On its first tick up to <code>ammo</code> foes of type 38 are placed
     * in a fixed formation around the map centre; the sequence finishes after two ticks per summoned foe.
     */
    private void arrangeSummons() {
        if (timer <= 0) {
            return;
        }


        int count = 0;

        // Rows are indexed by ammo, and rows 0 and 1 are empty. ammo must be 2 to 5 whenever a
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
                        && other.behavior.state == 38) {

                    other.visible = false;
                    other.done = true;

                    other.behavior.setOrigin(Playfield.mapPixelWidth / 2 + offX[(int) ammo][count],
                            Playfield.mapPixelHeight / 2 + offY[(int) ammo][count]);
                    // The actor is shown at this foe's pixel position while its origin is the
                    // formation point.
                    other.setPosition(posX >> 16, posY >> 16, 0);
                    other.setAnim(0, false);
                    other.behavior.health = other.behavior.maxHealth;
                    other.behavior.aiMode = 4;
                    // The stagger column is subtracted, so within one formation bossTick starts at
                    // 500, 498 or 496.
                    other.behavior.bossTick = 500 - delayArr[(int) ammo][count];

                    other.setStandLayer();

                    count++;

                    // If fewer type-38 foes exist than ammo, only the first formation slots are
                    // filled.
                    if (count >= ammo) {
                        break;
                    }
                }
            }
        }


        else if (11 - timer == ammo << 1) {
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
        // Unlike the other sequences, timer 0 is a live step where the final regroup runs. Setting
        // timer to 0 and then decrementing leaves -1, which stops further calls.
        if (timer < 0) {
            return;
        }

        if (timer == 10) {
            body.setAnim(2, false);
        } else if (timer == 5) {
            int idx = 0;
            while (idx < Actor.world.actorCount) {
                Actor other = Actor.world.actors[idx];
                if (other.behavior != null && other.behavior.state == state
                        && other != body) {
                    scatterAround(other, body.posX, body.posY, 64);
                    other.behavior.setOrigin(body.posX, body.posY);
                    other.updateLayer();
                    other.behavior.cooldown = 0;
                    other.behavior.health = body.behavior.health;
                    other.behavior.direction2 = body.behavior.direction2;
                    other.behavior.isBoss = false;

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
                if (other.behavior != null && other.behavior.state == state
                        && other != body) {
                    scatterAround(other, body.posX, body.posY, 64);
                    other.behavior.setOrigin(body.posX, body.posY);
                    other.updateLayer();
                    other.behavior.cooldown = 0;
                    other.behavior.health = body.behavior.health;
                    other.behavior.direction2 = body.behavior.direction2;
                    other.behavior.isBoss = false;

                    other.setAnim(1, false);
                    other.done = true;


                    cachedPhase++;
                    break;
                }
                idx++;
            }


            scatterAround(body, body.posX, body.posY, 64);
            body.behavior.setOrigin(body.posX, body.posY);
            body.updateLayer();
            body.setAnim(1, false);

            // After the decrement below, timer is -1. startDelay and startPhase then return early
            // until timer is set back to 0 elsewhere.
            timer = 0;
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

        int angle = MathUtil.randomInt(0, 360);

        for (int i = 0; i < aimTimer; i++) {

            anchors[i] = angle;
            partVelY[i] = 30 << 16;

            // 480 * cos gives radius 30 in 16.16 when cos returns 4096 for 1.0, because 480 * 4096
            // = 30 << 16. This matches partVelY[i] below.
            partX[i] = posX + 480 * MathUtil.cos(angle);
            partY[i] = posY - posZ + 480 * MathUtil.sin(angle);
            heights[i] = 40 << 16;
            active[i] = 1;

            // Integer division: with 7 particles the step is 51 degrees, so the last gap is 54.
            angle += 360 / aimTimer;
        }

        timer = 60;
        // Speed is lowered for the burst and restored from the stat table when it ends.
        baseSpeed = 75;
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


        for (int i = 0; i < aimTimer; i++) {
            anchors[i] += 10;

            if (60 - timer >= 20) {
                // From elapsed tick 20 the radius grows 6 units per tick. Over the last 40 ticks
                // it goes from 30 to 270.
                partVelY[i] += 6 << 16;
            }

            // Divide the radius before multiplying so the 16.16 result stays inside int: at the
            // final radius, (270 << 16) * 4096 would overflow. At the start, (30 << 16) / 4096 =
            // 480, which is the factor spawnBurst uses.
            partX[i] = posX + (partVelY[i] / 4096) * MathUtil.cos(anchors[i]);
            partY[i] = posY - posZ + (partVelY[i] / 4096) * MathUtil.sin(anchors[i]);


            if (overlapsPlayer(partX[i] - (6 << 16),
                    partY[i] - heights[i] - (6 << 16),
                    12 << 16, 12 << 16)) {
                if (isPlayerVulnerable()) {
                    Player2.takeDamage(attackCooldown);
                }
            }
        }

        // The flag is cleared on every tick of the burst, not only when it ends.
        active2[abilityId - 1] = false;
        

        if (--timer <= 0) {
            finished = true;
            abilityId = 0;
            baseSpeed = STATS_SHORTS[articleIndex][9];


            for (int i = 0; i < aimTimer; i++) {
                active[i] = 0;
            }
        }
    }

    /**
     * Draws the burst particles that lie in front of the foe (<code>above</code> true) or behind it.
     */
    private void drawWave2(Graphics graphics, boolean above) {
        if (timer <= 0) {
            return;
        }

        // Frame start offsets in the strip: three frames 32, 23 and 19 wide.
        byte[] frameOffsets = {0, 32, 55, 74};
        int frame = GameClock.tick % 3;
        int clipW = frameOffsets[frame + 1] - frameOffsets[frame];
        int height = imageB.getHeight();
        byte origin = frameOffsets[frame];

        for (int k = 0; k < aimTimer; k++) {


            if ((partY[k] >= posY && above)
                    || (partY[k] < posY && !above)) {
                int x = (partX[k] >> 16) - Playfield.cameraX - (clipW / 2);
                // Subtraction binds tighter than the shift, so this is (partY - heights) >> 16:
                // the particle is lifted by its height before converting to pixels.
                int y = (partY[k] - heights[k] >> 16) - Playfield.cameraY - (height / 2);
                // The clip is left set after drawing, so later drawing must set its own.
                graphics.setClip(x, y, clipW, height);
                graphics.drawImage(imageB, x - origin, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws frame <code>idx</code> of the burst strip and of the arc strip centred on <code>(x, y)</code>;
     * <code>mode</code> selects how each frame is mirrored or rotated.
     */
    private static void drawEffect(Graphics graphics, int x, int y, int idx, int mode) {
        if (idx >= 0 && idx < 3) {
            // Three burst frames 74, 101 and 122 wide; idx outside 0 to 2 draws nothing here.
            short[] frameX = {0, 74, 175, 297};
            int w = frameX[idx + 1] - frameX[idx];
            int height = burstImage.getHeight();
            int localX = x - Playfield.cameraX;
            int localY = y - Playfield.cameraY;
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
                    MathUtil.drawNumber(graphics, burstImage, srcX, 0, w, height, 2,
                            localX - (w >> 1), localY - (height >> 1),
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    // In modes 2 and 3 the frame is centred with width and height swapped.
                    MathUtil.drawNumber(graphics, burstImage, srcX, 0, w, height, 6,
                            localX - (height >> 1), localY - (w >> 1),
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    MathUtil.drawNumber(graphics, burstImage, srcX, 0, w, height, 5,
                            localX - (height >> 1), localY - (w >> 1),
                            Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }


        if (idx >= 0 && idx < 2) {
            // Two arc frames 55 and 44 wide, so idx 2 draws only the burst.
            byte[] frameXb = {0, 55, 99};
            int w = frameXb[idx + 1] - frameXb[idx];
            int height = arcImage.getHeight();
            int localX = x - Playfield.cameraX;
            int localY = y - Playfield.cameraY;
            byte srcXb = frameXb[idx];

            switch (mode) {
                case 0:
                case 1:
                    MathUtil.drawNumber(graphics, arcImage, srcXb, 0, w, height, 5,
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
                // Attack animations start at 4, one per direction3 value.
                body.setAnim(4 + direction3, false);
                break;
            case 5:

                // The box spans 60 units left of the foe and 60 above and below it, whatever
                // direction3 is.
                if (overlapsPlayer(posX - (60 << 16), posY - (60 << 16),
                        60 << 16, 120 << 16)) {
                    if (isPlayerVulnerable()) {
                        Player2.takeDamage(attackCooldown);
                    }
                }
                break;
        }


        // Whichever comes first, timer running out or the animation ending, finishes the attack
        // and hands the turn on.
        if (--timer <= 0 || body.animFinished) {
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
        bubbleImage = GameClock.images[6];
        imageB = GameClock.images[8];
        arcImage = GameClock.images[19];
        burstImage = GameClock.images[20];
        bleedImage = GameClock.images[21];
        glowImage = GameClock.images[22];
        flashImage = GameClock.images[23];
        haloImage = GameClock.images[24];
    }

    /**
     * Drop the cached attack / effect images.  Symmetric with {@link #loadImages}.
     */
    public static void releaseImages() {
        bubbleImage = null;
        imageB = null;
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
        // heartImage is static, so disposing any foe releases it for all of them.
        if (heartImage != null) {
            heartImage.release();
            heartImage = null;
        }

        if (effectA != null) {
            effectA.releaseImages();
            effectA = null;
        }

        if (effectSprites != null) {
            for (int i = 0; i < effectSprites.length; i++) {
                if (effectSprites[i] != null) {
                    effectSprites[i].releaseImages();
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
        if (anchors != null) {
            anchors = null;
        }
        if (partVelY != null) {
            partVelY = null;
        }
        if (accel != null) {
            accel = null;
        }
        if (angles != null) {
            angles = null;
        }
        if (doneFlags != null) {
            doneFlags = null;
        }
        if (offsets != null) {
            offsets = null;
        }
        if (delays != null) {
            delays = null;
        }
        if (damages != null) {
            damages = null;
        }
    }
}
