package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one foe's health bar, effects and particles in two passes, drawEffects and drawSprites.
 * Several counters, such as animFrame and waveEffectFrames, advance on each call, so each pass
 * should run once per frame.
 */
public final class Foe{
    private static Foe instance = null;

    /** Enemy body representation */
    private Actor body = null;
    private Actor[] sprites = null;
    /** Current state of the foe. */
    private int state = 0;
    /** Row of this foe in `STATS_SHORTS`. */
    private int articleIndex = 0;
    private int health = 0;
    private int attackCooldown = 0;
    private int animTick = 0;
    private int maxHealth = 0;
    private int cooldownBase = 0;
    /** Current frame in `offsets[]`. */
    public int animFrame2 = 0;
    /** X position, 16.16 fixed point. */
    private int posX = 0;
    /** Y position, 16.16 fixed point; posZ is subtracted before drawing. */
    private int posY = 0;
    /** Height above the ground, 16.16 fixed point; subtracted from posY when drawing. */
    private int posZ = 0;
    /** Earlier position, used for the halo trail. */
    private int lastX = 0, lastY = 0;
    private int cooldown4 = 0;
    public int mode = 0;
    public int chaseTimer = 0;
    public int attackPhase = 0;
    private long elapsedTime = 0L;
    private static byte cachedTick = (byte)0;
    private static byte cachedPhase = (byte)0;

    private boolean attacking = false;
    private boolean isMoving = false;
    private boolean alerted = false;
    public boolean hidden = false;
    private boolean canAttack = false;
    /** Remaining frames of the bleed animation. */
    private int bleedTime = 0;
    /** Damage numbers to draw above the foe. */
    private int[][] damageNumbers = new int[5][3];

    /** Remaining frames of the lightning animation. */
    private int lightningFrames = 0;
    /** Direction in which the bleed animation is drawn (0 to 3). */
    private int bleedDirection = 0;

    private int airHeight = 0;
    /** Number of wave particles. */
    private int aimTimer = 0;
    private int timer = 0;
    /** Kind of wave attack being drawn. */
    private int abilityId = 0;
    /** Per-particle active flag (1 = active). */
    private byte[] active = null;
    //Array of x positions of bullets/attacks/etc. ; see: posX
    private int[] partX = null;
    //Array of y positions of bullets/attacks/etc. ; see: posY
    private int[] partY = null;
    //Per-frame drawing offsets for the movement effect
    private int[][] offsets = null;
    /** Frames for which the wave effect is still drawn. */
    private int waveEffectFrames = 0;

    /** Flags for which special attack effects are drawn. */
    private boolean[] active2 = new boolean[20];

    private Actor waveEffect = null;
    private Actor aura = null;
    private Actor moveEffect = null;
    private Actor attackMarker = null;
    private Actor overlayEffect = null;
    private Actor attackEffect = null;
    private Actor deadEffect = null;

    private Actor[] effectSprites = null;
    private Actor[] bulletSprites = null;

    private static Image bubbleImage = null;
    private static Image burstImage = null;
    private static Image bleedImage = null;
    private static Image glowImage = null;
    public static Image flashImage = null;
    /** Halo image drawn as a trail behind the foe. */
    private static Image haloImage = null;
    private int animFrame = 0;
    private int haloOffsetX = 0;
    private int haloOffsetY = 0;

    public final void drawEffects(Graphics g) {
        if (GameClock.healthBarMode == 1 && this.mode != 4 && !this.attacking && this.body.visible) {
            // Positions are 16.16 fixed point, so >> 16 yields pixels. The -10 centres the 20 px
            // bar on the foe.
            int barX = (this.posX >> 16) - 10 - Playfield.cameraX;
            int barY = (this.posY - this.posZ >> 16) + this.body.boxTop - 10 - Playfield.cameraY;
            int shownHealth = this.health;
            if (this.health < 0) {
                shownHealth = 0;
            }

            g.setColor(0);
            // The clip is reset to the whole 240 x 320 screen, because other draws here leave it
            // narrowed to a single frame.
            g.setClip(0, 0, 240, 320);
            g.drawRect(barX - 1, barY - 1, 21, 3);
            // Green while at least half of maxHealth remains, red below that; with maxHealth 30
            // the bar turns red under 15.
            if (shownHealth >= this.maxHealth >> 1) {
                g.setColor('\uff00');
            } else {
                g.setColor(16711680);
            }

            // The bar is 20 px at full health, so health 15 of 30 fills 10 px. Health is clamped
            // at zero above, so the width is never negative. maxHealth must not be zero here,
            // because this code is outside the try below.
            g.fillRect(barX, barY, shownHealth * 20 / this.maxHealth, 2);
        }

        if (this.isMoving) {
            // animFrame2 must stay within the rows of offsets.
            this.moveEffect.setPosition((this.posX >> 16) + this.offsets[this.animFrame2][0], (this.posY - this.posZ >> 16) + this.offsets[this.animFrame2][1], 0);
            this.moveEffect.render(g);
            this.moveEffect.advanceFrame();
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

        if (this.state != 15 && this.state != 16 && this.aura != null && this.aura.done) {
            int auraX = this.posX >> 16;
            int auraY = (this.posY - this.posZ >> 16) + 30;
            this.aura.setPosition(auraX, auraY, 0);
            this.aura.render(g);
            this.aura.advanceFrame();
            // done marks the aura as playing; clearing it once the animation ends means it plays a
            // single time until done is set again.
            if (this.aura.animFinished) {
                this.aura.done = false;
            }
        }

        // Any exception in the ability effects is printed and skips the rest of this block, but
        // the drawing below it still runs.
        try {
            if (this.abilityId > 0) {
                if (this.active2[0] || this.active2[1] || this.active2[2]) {
                    int frame = 0;
                    int base = 0;
                    // frameOffsets holds the x boundaries of frames in bubbleImage, and a frame's
                    // width is the gap to the next boundary. abilityId 1 and 3 cycle frames 0 and
                    // 1, abilityId 2 cycles frames 2 to 5, and any other id stays on frame 0.
                    short[] frameOffsets = new short[]{0, 12, 27, 40, 47, 60, 67};
                    short[] shake = new short[]{0, -7, -7, 0, 0, 7, 7, 0};
                    switch (this.abilityId) {
                        case 1:
                            base = 0;
                            frame = GameClock.frameCounter % 2;
                            break;
                        case 2:
                            base = 2;
                            frame = GameClock.frameCounter % 4;
                            break;
                        case 3:
                            base = 0;
                            frame = GameClock.frameCounter % 2;
                    }

                    // abilityId 2 on frame 1 reads entries 3 and 4, giving width 47 - 40 = 7 from
                    // x 40.
                    int frameWidth = frameOffsets[base + frame + 1] - frameOffsets[base + frame];
                    int frameHeight = bubbleImage.getHeight();
                    int srcX = frameOffsets[base + frame];

                    for (int part = 0; part < this.aimTimer; ++part) {
                        if (this.active[part] == 1) {
                            int drawX = (this.partX[part] >> 16) - Playfield.cameraX;
                            int drawY = (this.partY[part] >> 16) - Playfield.cameraY;
                            if (this.abilityId == 2) {
                                // shake stores a dx, dy pair per frame, so frames 0 to 3 read
                                // entries 0 to 7.
                                drawX += shake[frame * 2];
                                drawY += shake[frame * 2 + 1];
                            }

                            // Clipping to one frame and drawing the whole strip shifted left by
                            // srcX shows only that frame. Anchor 20 is TOP | LEFT.
                            g.setClip(drawX, drawY, frameWidth, frameHeight);
                            g.drawImage(bubbleImage, drawX - srcX, drawY, 20);
                        }
                    }
                }

                // While active2[3] is false, each call uses up one of waveEffectFrames until it
                // reaches zero. While it is true, the counter is left untouched.
                if (this.active2[3] || this.waveEffectFrames > 0 && this.waveEffectFrames-- > 0) {
                    if (this.waveEffect != null) {
                        // Runs once, placing the wave effect at particle 0.
                        for (int i = 0; i <= 0; ++i) {
                            this.waveEffect.posX = this.partX[0] >> 16;
                            this.waveEffect.posY = this.partY[0] >> 16;
                            this.waveEffect.posZ = 0;
                            this.waveEffect.render(g);
                            this.waveEffect.advanceFrame();
                        }
                    }
                }

                if (this.active2[4]) {
                    if (this.timer > 0) {
                        for (int part = 0; part < this.aimTimer; ++part) {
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
                    int frame = GameClock.frameCounter % 3;
                    int frameWidth = burstOffsets[frame + 1] - burstOffsets[frame];
                    int frameHeight = burstImage.getHeight();
                    byte srcX = burstOffsets[frame];

                    for (int part = 0; part < this.aimTimer; ++part) {
                        if (this.active[part] == 1) {
                            // Burst frames are 32, 23 and 19 px wide. This centres each one in a
                            // 32 px slot, so the 23 px frame shifts right by 4.
                            int drawX = (this.partX[part] >> 16) - Playfield.cameraX + (32 - frameWidth >> 1);
                            int drawY = (this.partY[part] >> 16) - Playfield.cameraY;
                            g.setClip(drawX, drawY, frameWidth, frameHeight);
                            g.drawImage(burstImage, drawX - srcX, drawY, 20);
                        }
                    }
                }

                if (this.active2[11]) {
                    byte[] burstOffsets = new byte[]{0, 32, 55, 74};
                    int frame = GameClock.frameCounter % 3;
                    int frameWidth = burstOffsets[frame + 1] - burstOffsets[frame];
                    int frameHeight = burstImage.getHeight();
                    byte srcX = burstOffsets[frame];
                    if (this.timer > 0) {
                        // Only particles from index 16 up are drawn here, and each burst is
                        // centred on its particle.
                        for (int part = 16; part < this.aimTimer; ++part) {
                            if (this.active[part] == 1) {
                                int drawX = (this.partX[part] >> 16) - Playfield.cameraX - frameWidth / 2;
                                int drawY = (this.partY[part] >> 16) - Playfield.cameraY - frameHeight / 2;
                                g.setClip(drawX, drawY, frameWidth, frameHeight);
                                g.drawImage(burstImage, drawX - srcX, drawY, 20);
                            }
                        }
                    }
                }

                if (this.active2[16] && this.timer > 2) {
                    // Because timer is above 2, flash is at most 8. Odd values fill the screen
                    // white and even values black, so timer 10 gives flash 1 and a white screen.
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
                        // Each later effect gets flash lowered by 2, so the four effects start two
                        // steps apart.
                        this.drawEffect(g, (Player2.posX >> 16) + effectOffsets[i][0], (Player2.posY >> 16) + effectOffsets[i][1], flash - (i << 1), i);
                    }
                }

                if (this.active2[18]) {
                    this.drawWave2(g, true);
                }
            }
        } catch (Exception e) {
            System.out.println("Foe::drawWave() " + e);
        }

        if (!this.attacking && this.body.visible) {
            if (this.canAttack) {
                // The marker actor and its sprite are created on first use, then reused.
                if (this.attackMarker == null) {
                    this.attackMarker = new Actor();
                    this.attackMarker.sprite = Assets.loadSprite(8);
                }

                this.attackMarker.setAnim(0, false);
                this.attackMarker.setPosition(this.body.posX, this.body.posY - this.body.posZ + this.body.boxTop, 0);
                this.attackMarker.render(g);
                this.attackMarker.advanceFrame();
            }
        }

        // Nonzero bleed directions draw in this pass; direction 0 is drawn from drawSprites
        // instead.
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
        if (this.health > 0 && this.state != 15 && this.state != 16 && !this.attacking) {
            short shadowType;
            // Column 17 of STATS_SHORTS selects which of the two Player2 calls draws under the
            // foe. drawLightning uses the same column as its glow row.
            if ((shadowType = STATS_SHORTS[this.articleIndex][17]) == 0) {
                Player2.drawIdle(g, this.body.posX, this.body.posY);
            } else {
                Player2.drawAlt(g, this.body.posX, this.body.posY);
            }
        }

        byte[] flashOffsets = new byte[]{0, 4, 18, 55, 101};
        byte[] flashSequence = new byte[]{0, 0, 1, 2, 3, 2, 3, 2, 3};
        int step = this.animFrame;
        int centerX = (this.posX >> 16) - Playfield.cameraX;
        int centerY = (this.posY >> 16) - Playfield.cameraY;
        // A positive animFrame plays flashSequence forward and then holds on its last entry while
        // still counting up. A negative one is clamped to minus the length, counts up to zero,
        // plays the sequence backward and stops at zero.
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
            // flashImage is static, so it is loaded once and shared by all foes.
            if (flashImage == null) {
                flashImage = MathUtil.loadImage(265);
            }

            byte frame = flashSequence[step];
            int frameWidth = flashOffsets[frame + 1] - flashOffsets[frame];
            int frameHeight = flashImage.getHeight();
            int drawX = centerX - frameWidth / 2;
            int drawY = centerY - frameHeight / 2;
            g.setClip(drawX, drawY, frameWidth, frameHeight);
            g.drawImage(flashImage, drawX - flashOffsets[frame], drawY, 20);
        }

        if ((this.state == 13 || this.state == 14) && this.alerted) {
            int lastScreenX = (this.lastX >> 16) - Playfield.cameraX;
            int lastScreenY = (this.lastY - this.posZ >> 16) - Playfield.cameraY;
            int screenX = (this.posX >> 16) - Playfield.cameraX;
            int screenY = (this.posY - this.posZ >> 16) - Playfield.cameraY;
            int trailX = screenX - lastScreenX;
            int trailY = screenY - lastScreenY;
            trailX += this.haloOffsetX;
            trailY += this.haloOffsetY;
            // Stores this frame's raw movement in haloOffsetX/Y, so the trail spans the last two
            // frames of movement. A move of 3 px now after 2 px before gives trailX 5 and stores
            // 3.
            this.haloOffsetX = trailX - this.haloOffsetX;
            this.haloOffsetY = trailY - this.haloOffsetY;
            int transform = 0;
            int anchorX = 21;
            // An even animState draws the halo with transform 2 and anchor 9 instead of 0 and 21.
            if (this.body.animState % 2 == 0) {
                transform = 2;
                anchorX = 9;
            }

            // haloImage holds two halves side by side. The right half is drawn at the full trail
            // offset back, the left half at half that offset.
            int haloWidth = haloImage.getWidth() / 2;
            int haloHeight = haloImage.getHeight();
            int backX = screenX - trailX - anchorX;
            int backY = screenY - trailY - haloHeight;
            g.setClip(backX, backY, haloWidth, haloHeight);
            MathUtil.drawImageRegion(g, haloImage, haloWidth, 0, haloWidth, haloHeight, transform, backX, backY, 20);
            int frontX = backX + (trailX / 2);
            int frontY = backY + (trailY / 2);
            g.setClip(frontX, frontY, haloWidth, haloHeight);
            MathUtil.drawImageRegion(g, haloImage, 0, 0, haloWidth, haloHeight, transform, frontX, frontY, 20);
        }

        this.drawAimLine(g);
        if (this.active2[10]) {
            if (this.timer > 0) {
                for (int part = 0; part < this.aimTimer; ++part) {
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
            this.drawWave2(g, false);
        }

        if (this.overlayEffect != null && this.overlayEffect.done) {
            this.overlayEffect.render(g);
            this.overlayEffect.advanceFrame();
            // As with the aura, clearing done after the animation ends plays the overlay once.
            if (this.overlayEffect.animFinished) {
                this.overlayEffect.done = false;
            }
        }

        // Direction 0 draws the bleed in this pass; other directions draw it from drawEffects, so
        // it is drawn in only one of the two passes.
        if (this.bleedDirection == 0) {
            this.drawBleed(g);
        }
    }

    /** Draws a vertical white line from above the foe up to the top of the screen. */
    public final void drawAimLine(Graphics g) {
        // Only states 29 and 30 draw the line, and never in mode 4.
        if (this.state == 29 || this.state == 30) {
            if (this.mode == 4) {
                return;
            }
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            int lineX = (this.posX >> 16) - Playfield.cameraX;
            int lineY = (this.posY - this.posZ >> 16) - 52 - Playfield.cameraY;
            g.drawLine(lineX, lineY, lineX, 0);
        }
    }

    /** Draws the flickering bolt lines and the glow frame around the foe. */
    private void drawLightning(Graphics gfx) {
        if (this.lightningFrames > 0) {
            short glowRow = STATS_SHORTS[this.articleIndex][17];
            short[] glowOffsets = new short[]{0, 16, 49, 90, 121, 149, 172, 224, 283, 338, 374};
            int[] boltColors = new int[]{16777215, 16776960};

            // lightningFrames 5 down to 1 walks STATS_BYTES rows 0 to 4. Each bolt takes five
            // bytes: start x and y, end x and y, and an index into boltColors.
            for (int bolt = 0; bolt < STATS_BYTES[5 - this.lightningFrames].length / 5; ++bolt) {
                int originX = (this.posX >> 16) - Playfield.cameraX;
                // airHeight >> 15 lifts the drawing by twice the height in pixels, so an airHeight
                // of 5 << 16 gives 10 px. Damage numbers use >> 14, which is four times the
                // height.
                int originY = (this.posY - this.posZ >> 16) - (this.airHeight >> 15) - Playfield.cameraY;
                int x1 = originX + STATS_BYTES[5 - this.lightningFrames][bolt * 5];
                int y1 = originY + STATS_BYTES[5 - this.lightningFrames][bolt * 5 + 1];
                int x2 = originX + STATS_BYTES[5 - this.lightningFrames][bolt * 5 + 2];
                int y2 = originY + STATS_BYTES[5 - this.lightningFrames][bolt * 5 + 3];
                gfx.setColor(boltColors[STATS_BYTES[5 - this.lightningFrames][bolt * 5 + 4]]);
                gfx.setClip(0, 0, 240, 320);
                gfx.drawLine(x1, y1, x2, y2);
                // The second line starts one pixel up and left, which thickens the bolt.
                gfx.drawLine(x1 - 1, y1 - 1, x2, y2);
            }

            // Each glowRow owns five frames of glowOffsets. Row 1 with lightningFrames 5 reads
            // entries 5 and 6, a frame 23 px wide starting at x 149.
            int glowWidth = glowOffsets[glowRow * 5 + 5 - this.lightningFrames + 1] - glowOffsets[glowRow * 5 + 5 - this.lightningFrames];
            int glowHeight = glowImage.getHeight();
            int glowX = (this.posX >> 16) - (glowWidth >> 1) - Playfield.cameraX;
            int glowY = (this.posY - this.posZ >> 16) - (this.airHeight >> 15) - (glowHeight >> 1) - Playfield.cameraY;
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
                    // An entry is shown while its first value is positive; its three values are
                    // passed to drawNumbers in reverse order.
                    if (this.damageNumbers[entry][0] > 0) {
                        int textX = (this.posX >> 16) - Playfield.cameraX;
                        int textY = (this.posY - this.posZ >> 16) - (this.airHeight >> 14) - 25 - Playfield.cameraY;
                        GameClock.drawNumbers(gfx, false, this.damageNumbers[entry][2], textX, textY, this.damageNumbers[entry][1], this.damageNumbers[entry][0], 17);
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
                    // bleedTime 5 down to 1 selects frames 0 to 4 of the strip. bleedTime 5 gives
                    // width 38 from x 0; bleedTime 1 gives 291 - 222 = 69 from x 222. A bleedTime
                    // above 5 indexes below zero and ends in the catch below.
                    int frameWidth = (frameOffsets = new short[]{0, 38, 94, 153, 222, 291})[6 - this.bleedTime] - frameOffsets[6 - this.bleedTime - 1];
                    int frameHeight = bleedImage.getHeight();
                    int centerX = (this.posX >> 16) - Playfield.cameraX;
                    int centerY = (this.posY - this.posZ >> 16) - (this.airHeight >> 15) - Playfield.cameraY;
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
                            MathUtil.drawImageRegion(gfx, bleedImage, srcX, 0, frameWidth, frameHeight, 1, centerX - (frameWidth >> 1), centerY + (frameHeight >> 1) - 20, 20);
                            break;
                        case 2:
                            MathUtil.drawImageRegion(gfx, bleedImage, srcX, 0, frameWidth, frameHeight, 6, centerX - frameHeight, centerY - (frameWidth >> 2) - 20, 20);
                            break;
                        case 3:
                            MathUtil.drawImageRegion(gfx, bleedImage, srcX, 0, frameWidth, frameHeight, 7, centerX, centerY - (frameWidth >> 2) - 20, 20);
                    }
                } catch (Exception e) {
                    System.out.println("Foe.drawHurtBleed() :: " + e + "  bleed_time = " + this.bleedTime);
                }

            }
        }
    }
}
