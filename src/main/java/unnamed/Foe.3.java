package unnamed;

public final class Foe {
    private static Foe instance = null;

    private Actor body;
    private Actor[] sprites;
    public Assets animator;
    public Entity display;
    public short direction2 = -1;
    private int state;
    private int articleIndex;
    private int health;
    private int animTick;
    private int cellIndex;
    private int maxHealth;
    private int attackDelay;
    private int cooldown3;
    public int animFrame2;
    private byte action = -1;
    private int posX;
    private int posY;
    private int cooldown4;
    public int mode;
    public int chaseTimer;
    public int attackPhase;
    private int idleTimer;
    private int cooldown;
    private static byte cachedTick;
    private static byte blinkTicks;
    private static byte cachedPhase;
    private static boolean alarmed;
    private boolean facingLeft;
    private boolean isMoving;
    private boolean alerted;
    private boolean canAttack;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int destX;
    private int burstCount;
    private int targetX;
    private int targetY;
    private boolean hasMoveTarget;
    private int pauseTimer;
    private int bleedTime;
    private int[][] damageNumbers = new int[5][3];
    private int counterT;
    private int bossTick;
    private int cooldown2;
    private int chargeTimer;
    private int halfWidth;
    private int airHeight;
    private int footprintWidth;
    private int attackTimer;
    private int counterAH;
    private int counterAI;
    private int aimTimer;
    private int timer;
    private int abilityId;
    private Actor aura;
    private int animFrame;

    private void onTurnEnd(boolean skipTimers) {
        this.mode = 4;
        this.bossTick = 0;
        this.body.visible = false;
        this.resetState2();

        if (!skipTimers) {
            // Some states share a static countdown: 29/30 use blinkTicks, 33/34 use cachedTick and
            // 36/37 use cachedPhase. Only the foe that brings its counter to zero or below goes on
            // to score and drop awards. Every other state goes straight on.
            if (this.state == 29 || this.state == 30) {
                Foe.alarmed = true;
                if (--Foe.blinkTicks > 0) {
                    return;
                }
            } else if (this.state != 33 && this.state != 34) {
                if (this.state == 36 || this.state == 37) {
                    if (--Foe.cachedPhase > 0) {
                        return;
                    }
                }
            } else if (--Foe.cachedTick > 0) {
                return;
            }

            // Each step below is wrapped in its own try, so a failure in quest tracking never
            // stops the later steps or the award drop.
            Player2.hitByFoe(this.cellIndex);

            int foeId = this.direction2;
            boolean inStory = GameClock.storyActive;
            if (inStory) {
                int idx = MathUtil.indexOf(GameClock.storyKeys, (short)(foeId));
                if (idx >= 0) {
                    // The shared story counter goes down once per defeated foe whose id is in
                    // storyKeys. The story end runs at zero or below, so extra kills after that
                    // run it again.
                    int count = --GameClock.storyCounter;
                    if (count <= 0) {
                        GameClock.storyRewards = GameClock.storyTable;
                        GameClock.stats.showText(Text.translate("STORY_END"));
                        Assets.release();
                        ActionDispatcher.clearAll();
                    }
                }
            }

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
                System.out.println(new StringBuffer().append("Foe.genAward() :: ").append(e).append(" ARTICLE_ODDS[").append(this.articleIndex).append("] = ").append(DROP_TABLE[this.articleIndex]).toString());
            }
        }
    }

    private void resetState2() {
        this.animFrame = 0;
        this.isMoving = false;
        this.alerted = false;
        this.canAttack = false;
        this.abilityId = 0;
        this.timer = 0;
        this.aimTimer = 0;
        this.releaseResources();
    }

    private void releaseResources() {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; i++) {
                // The done flag is cleared on every sprite before the array is dropped. The static
                // instance is cleared only if it is this foe.
                this.sprites[i].done = false;
            }
            this.sprites = null;
        }

        if (this.equals(Foe.instance)) {
            Foe.instance = null;
        }
    }

    private void spawnAwards() {
        Foe self = this;
        // The row is read as (award id, odds) pairs, so it must have an even length. An odd length
        // throws on table[i + 1], and the caller catches and logs that.
        short[] table = DROP_TABLE[self.articleIndex];
        int i = 0;
        while (i < table.length) {
            short foeId = table[i],
                    odds = table[i + 1];
            int rnd;

            // Odds above 100 give extra rolls: 250 drops twice for sure (rolls at 250 and 150) and
            // a third time on the roll at 50. Player2.luck lowers each roll. With odds 30 and luck
            // 10 the roll spans -10 to 89, so the chance is about 40%.
            while (odds > 0) {
                if ((rnd = MathUtil.randomInt(0, 99) - Player2.luck) < odds) {
                    Effects.spawnAward(foeId, self.posX >> 16, self.posY >> 16, true);
                }
                odds -= 100;
            }
            i += 2;
        }
    }

    private void addWaypoint(boolean isItem, int name, int seasonId) {
        // A zero name is never recorded.
        if (name == 0) {
            return;
        }
        // A slot counts as free while its first field is zero or less. When all five are in use,
        // the entry is dropped.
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
     * This brings the foe back in mode 2 at full health with no pending damage numbers. States 15
     * and 16 start hidden and with no chase.
     */
    private void resetMovement() {
        this.mode = 2;
        this.body.visible = true;
        this.health = this.maxHealth;
        this.cooldown = 0;
        this.pauseTimer = 0;
        this.bleedTime = 0;
        this.chargeTimer = 0;
        this.counterT = 0;
        this.animator = null;
        this.display = null;
        this.resetState3();

        Foe self = this;
        for (int i = 0; i < self.damageNumbers.length; i++) {
            int[] row = self.damageNumbers[i];
            self.damageNumbers[i][2] = 0;
            self.damageNumbers[i][1] = 0;
            row[0] = 0;
        }

        if (this.state == 15 || this.state == 16) {
            this.body.visible = false;
            this.chaseTimer = 0;
        }
    }

    /**
     * The aura actor is reused once created, and cooldown2 is set to 12 each time.
     */
    public final void showDeathEffect() {
        if (this.aura == null) {
            this.aura = new Actor();
        }
        this.aura.sprite = Assets.loadImage(14);
        this.aura.done = true;
        this.aura.setAnim(0, true);
        this.cooldown2 = 12;
    }

    private void findNextPath2() {
        try {
            this.hasMoveTarget = false;

            if (this.idleTimer != 0) {
                this.findDestPath();
            } else {
                Foe self = this;
                int px = Foe.toCellIndex(Player2.posX);
                int py = Foe.toCellIndex(Player2.posY);
                boolean flag;

                if (Foe.toCellIndex(self.posX) == px && Foe.toCellIndex(self.posY) == py
                        || Actor.player.layer != self.body.layer) {
                    flag = false;
                } else {
                    // Positions are 16.16 fixed point, and this is the centre of the player's
                    // tile. With tileWidth 16 and cell 3: 3*16 + 8 = pixel 56.
                    self.setDestination(
                            (px * (TileMap.tileWidth << 16)) + (TileMap.tileWidth << 15),
                            (py * (TileMap.tileHeight << 16)) + (TileMap.tileHeight << 15));
                    flag = true;
                }

                // If the foe is not chasing and has already reached its last destination, it roams
                // instead.
                if (!flag && self.posX == self.destX && self.posY == self.burstCount) {
                    self.findDestPath();
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Foe::findNextPath() ").append(e).toString());
        }
    }

    private void findDestPath() {
        try {
            int w = this.maxX - this.minX,
                h = this.maxY - this.minY, x, y;

            if (this.idleTimer == 0) {
                int px = Foe.toCellIndex(Player2.posX);
                int py = Foe.toCellIndex(Player2.posY);

                boolean flag = Actor.player.layer != this.body.layer;

                // The target is next to the player only when the layers differ and the player's
                // tile lies inside the roaming box. Otherwise it is any tile in the box.
                if (flag && px >= this.minX && px <= this.maxX && py >= this.minY && py <= this.maxY) {
                    x = px + MathUtil.randomInt(-1, 1);
                    y = py + MathUtil.randomInt(-1, 1);
                } else {
                    x = MathUtil.randomInt(0, w) + this.minX;
                    y = MathUtil.randomInt(0, h) + this.minY;
                }
            } else {
                boolean flag0 = false, flag1 = false;

                int w2 = w >> 1, h2 = h >> 1;

                // centre of the roaming area, in fixed point
                int cx = this.minX + w2,
                        cy = this.minY + h2;

                cx *= TileMap.tileWidth << 16;
                cy *= TileMap.tileHeight << 16;

                if (Player2.posX > cx) {
                    flag0 = true;
                }
                if (Foe.cameraOffsetY() > cy) {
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
                    if (MathUtil.randomInt(0, 1) == 0) {
                        flipped = true;
                    }
                    if (MathUtil.randomInt(0, 1) == 0) {
                        flipped = true;
                    }
                    if (!flipped) {
                        MathUtil.randomInt(0, 1);
                    }
                }

                MathUtil.randomInt(0, w2);
                MathUtil.randomInt(0, h2);

                x = MathUtil.randomInt(this.minX, this.maxX);
                y = MathUtil.randomInt(this.minY, this.maxY);
            }

            int f = 0;

            // move x to the end of a run of footprintWidth accepted tiles in its row, left first
            if (y >= 0 && x >= 0 && x < TileMap.mapWidth && y < TileMap.mapHeight) {
                int tile = y * TileMap.mapWidth + x;
                boolean flag = false;
                int i = 0, ti = tile;

                for (int k = x; k >= 0 && !flag && this.body.isTileBlocked(ti--); --k) {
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

                    for (; k < TileMap.mapWidth && !flag && this.body.isTileBlocked(ti++); ++k) {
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
            int cy = y * (TileMap.tileWidth << 16);

            cy += TileMap.tileWidth << 15;

            switch (f) {
                case 0:
                    // If no full run was found, or the tile is off the map, the destination is the
                    // tile centre.
                    cx += TileMap.tileWidth << 15;
                    break;
                case 1:
                    // When the run ends on the right, the foe's right edge is put on the right
                    // border of tile x. With tileWidth 16, halfWidth 12.0 and x = 5: 80 + 16 - 12
                    // = 84.
                    cx += -(this.halfWidth - (TileMap.tileWidth << 16));
                    break;
                case 2:
                    // When the run ends on the left, tile x's left edge plus halfWidth puts the
                    // foe's left edge on that border.
                    cx += this.halfWidth;
                    break;

            }

            this.setDestination(cx, cy);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Foe::findDesPath() ").append(e).toString());
        }
    }

    /**
     * destX and burstCount hold the destination X and Y. Clearing hasMoveTarget makes the next
     * step plan from scratch.
     */
    private void setDestination(int destX2, int destY2) {
        Foe self = this;
        self.hasMoveTarget = false;
        self.destX = destX2;
        self.burstCount = destY2;
        self.stepTowardDest();
    }

    private void stepTowardDest() {
        Foe self = this;

        // Reaching the destination plans the next one straight away. That call can come back here
        // through setDestination.
        if (self.posX == self.destX && self.posY == self.burstCount) {
            self.findNextPath2();
            return;
        }

        self.action = 4;

        if (!self.hasMoveTarget) {
            int dx = self.destX - self.posX,
                    dy = self.burstCount - self.posY;

            // The foe moves one tile at a time along the axis with the larger gap. A step that
            // would leave the roaming box picks a new destination instead.
            if (Math.abs(dx) > Math.abs(dy)) {
                self.targetX = Foe.toCellIndex(self.posX);

                if (dx > 0) {
                    if (self.targetX + 1 > self.maxX) {
                        self.findDestPath();
                        return;
                    } else {
                        self.setState(3);
                    }

                    self.targetX *= TileMap.tileWidth << 16;
                    // This targets the centre of the next tile to the right, capped at destX so
                    // the foe does not pass the destination. With cell 4 and tileWidth 16: 64 + 16
                    // + 8 = 88, the centre of cell 5.
                    self.targetX += (TileMap.tileWidth << 16) + (TileMap.tileWidth << 15);

                    if (self.targetX > self.destX) {
                        self.targetX = self.destX;
                    }
                } else {
                    if (self.targetX - 1 < self.minX) {
                        self.findDestPath();
                        return;
                    } else {
                        self.setState(2);
                    }

                    self.targetX *= TileMap.tileWidth << 16;
                    // This is the centre of the previous tile, with a floor of destX.
                    self.targetX -= TileMap.tileWidth << 15;

                    if (self.targetX < self.destX) {
                        self.targetX = self.destX;
                    }
                }
            } else {
                if (dy == 0) {
                    return;
                }

                self.targetY = Foe.toCellIndex(self.posY);

                if (dy > 0) {
                    if (self.targetY + 1 > self.maxY) {
                        self.findDestPath();
                        return;
                    } else {
                        self.setState(1);
                    }

                    self.targetY *= TileMap.tileWidth << 16;
                    self.targetY += (TileMap.tileWidth << 16) + (TileMap.tileWidth << 15);
                } else {
                    if (self.targetY - 1 < self.minY) {
                        self.findDestPath();
                        return;
                    } else {
                        self.setState(0);
                    }

                    self.targetY *= TileMap.tileWidth << 16;
                    self.targetY -= TileMap.tileWidth << 15;
                }
            }
        } else if (self.animFrame2 == 0 || self.animFrame2 == 1) {
            self.targetX = Foe.toCellIndex(self.destX) * (TileMap.tileWidth << 16);

            if (self.destX < self.posX) {
                self.setState(2);
                self.targetX -= (TileMap.tileWidth << 16) - self.halfWidth;
                if (self.targetX < self.destX) {
                    self.targetX = self.destX;
                }
            } else {
                self.setState(3);
                self.targetX += self.halfWidth << 1;
                if (self.targetX > self.destX) {
                    self.targetX = self.destX;
                }
            }
        } else {
            self.targetY = (Foe.toCellIndex(self.burstCount) * (TileMap.tileWidth << 16))
                    + (TileMap.tileWidth << 15);

            if (self.targetY < self.posY) {
                self.setState(0);
            } else {
                self.setState(1);
            }
        }
    }

    private boolean canAct() {
        // This is true only when the foe is not facing left and attackPhase is between 1 and 6.
        if (!this.facingLeft && this.attackPhase < 7 && this.attackPhase > 0) {
            return true;
        }

        return false;
    }

    private boolean tryStartEscape() {
        Foe self = this;

        // States 23 to 37 never start this.
        if (self.state >= 23 && self.state < 38) {
            return false;
        }

        // 3932160 is 60 << 16, which is 60 pixels in fixed point, measured from a point 2 *
        // airHeight above the foe. This needs mode 2, counterAH at zero or less, and a
        // one-in-three roll.
        if (self.mode == 2 && !self.isNearPlayer(self.posX, self.posY - (self.airHeight << 1), 3932160)
                && self.counterAH <= 0 && MathUtil.randomInt(0, 2) == 0) {
            self.attackTimer = 20 + MathUtil.randomInt(0, 40);
            self.counterAI = 1;
            // attackTimer is 20 plus a random 0 to 40 roll. Above 36, a coin flip raises counterAI
            // to 2.
            if (self.attackTimer > 36 && MathUtil.randomInt(0, 1) == 0) {
                self.counterAI = 2;
            }
            self.action = 4;
            return true;
        }

        return false;
    }
}
