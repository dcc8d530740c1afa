package unnamed;
import javax.microedition.lcdui.Image;

public final class Foe {

	private static Foe instance = null;

	private Actor body = null;
	private Actor[] sprites = null;
	public Assets assets = null;
	public Entity display = null;
	public short direction2 = -1;

	private int state = 0;
	private int health = 0;
	private int attackCooldown = 0;
	private int phase = 0;
	private int maxHealth = 0;
	private int cooldown2 = 0;
	private int cooldown3 = 0;
	public int elapsedTime = 0;
	private byte action = -1;

	// Position in 16.16 fixed point
	private int posX = 0;
	private int posY = 0;
	private int posZ = 0; // height

	// Position at the start of the move
	private int lastX = 0;
	private int lastY = 0;
	private int cooldown4 = 0;

	private int chaseTimer = 0;
	public int mode = 0;
	public int mode2 = 0;
	public int attackPhase = 0;
	private int idleTimer = 0;
	private int action2 = 0;
	private int attackRange = 0;
	private int elapsed = 0;
	private int baseSpeed = 0;
	private int cooldown = 0;
	private int animTimer = 0;
	private int bonusTimer = 0;
	private long lastTime = 0L;

	private static byte cachedTick = 0;
	private static byte cachedPhase = 0;
	private static byte ammo = 0;

	private static boolean alarmed = false;

	private boolean attacking = false;
	private boolean facingLeft = false;
	private boolean criticalHit = false;
	private boolean alerted = false;
	public boolean hidden = false;

	// Walking bounds in cells
	private int minX = 0;
	private int maxX = 0;
	private int minY = 0;
	private int maxY = 0;

	private int anchorX = 0;
	private int anchorY = 0;
	private int targetX = 0;
	private int targetY = 0;
	private boolean hasMoveTarget = false;

	private int hurtFrames = 0;
	private int bleedTime = 0;
	private int counterY = 0;
	private int counterZ = 0; // knockback direction: 0 up, 1 down, 2 left, 3 right
	private int chargeTimer = 0;
	private int counterAB = 0; // knockback step X
	private int counterAC = 0; // knockback step Y

	private int halfWidth = 0;
	private int airHeight = 0;
	private int footprintWidth = 0;
	private int attackTimer = 0;

	private int cellX = 0;
	private int cellY = 0;
	private int alertTimer = 0;

	private int counterAM = 0;
	private int counterAN = 0;
	private int counterAO = 0; // start cell
	private int counterAP = 0; // start cell
	private int counterAQ = 0;
	private int counterAR = 0;
	private int counterAS = 0;
	private int counterAT = 0;

	private int[] partY = null;

	private Actor effectC = null;
	private Actor aura = null;
	private Actor entityF = null;
	private Actor entityG = null;
	private Actor deadEffect = null;

	private static Image burstImage = null;


	// ============================================================
	// Collision / Map Queries
	// ============================================================

	/**
	 * Move this actor within the tilemap, resolving collisions.
	 */
	private void runIntoMap2() {
		try {
			int hitTypeA = 0, hitTypeB = 0;
			int hitRow = 1000, hitCol = 1000, hitIdx = -1;

			// These locals shadow the targetX and targetY fields; zeroing them below only stops
			// later substeps on that axis and never changes the move target.
			int targetX = (posX - lastX),
				targetY = (posY - lastY),
				targetZ = (posZ - cooldown4);

			// Long moves are checked in 1, 2 or 4 substeps
			int x = pickScaleShift(targetX, targetY);

			int totalCells = (Playfield.mapWidth * Playfield.mapHeight);

			// Movement per substep
			targetX >>= x;
			targetY >>= x;
			targetZ >>= x;

			int nextZ = cooldown4 + targetZ,
				lastPixelX = lastX,
				lastPixelY = lastY;

			// Start a bit higher when moving up
			if (targetY < 0)
				lastPixelY -= 371370;

			int nextPixelX = lastPixelX + targetX,
				nextPixelY = lastPixelY + targetY;

			// Runs 1, 2 or 4 substeps, matching the shift from pickScaleShift.
			int scaleX = 1 << x;
			while (scaleX > 0) {
				runIntoObject2(nextPixelX, nextPixelY, nextZ);

				// Check if we are inside any tiles
				int startCell = toCellIndex(nextPixelX - (halfWidth << 1)),
					endCell   = toCellIndex(nextPixelX + (halfWidth << 1)),
					y         = toCellIndex(nextPixelY),
					yTop      = (y * (Playfield.tileWidth << 16)),
					yBot      = (yTop + (Playfield.tileWidth << 16)),
					yOff      = (y * Playfield.mapWidth);

				if (yOff >= 0 && yOff < totalCells) {
					for (int rawX = startCell; rawX <= endCell; rawX++) {

						if (rawX >= 0 && rawX < Playfield.mapWidth) {
							int rawY = yOff + rawX;

							if (!this.body.isTileWalkable(rawY)) {
								int xLeft = (rawX * (Playfield.tileWidth << 16)),
									xRight = (xLeft + (Playfield.tileWidth << 16));

								// Crossing the left or right edge of a blocked cell
								if ((lastPixelX + (halfWidth << 1)) <= xLeft &&
									(nextPixelX + (halfWidth << 1)) > xLeft ||
									(lastPixelX - (halfWidth << 1)) >= xRight &&
									(nextPixelX - (halfWidth << 1)) < xRight) {

									// Cell above is free: slide up onto it
									if (yOff >= Playfield.mapWidth
										&& this.body
												.isTileWalkable(rawY - Playfield.mapWidth)
										&& nextPixelY < yTop
												+ (Playfield.tileWidth << 15)
										&& nextPixelY >= yTop) {
										targetY = 0;
										posY = yTop - 1;
									} else if (yOff < totalCells - Playfield.mapWidth
											&& this.body
													.isTileWalkable(rawY + Playfield.mapWidth)
											&& nextPixelY > yBot - 371370) {
										targetY = 0;
										posY = yBot + 1 + 371370;
									} else {
										if (((lastPixelX + (halfWidth << 1)) <= xLeft)) {
											posX = xLeft - ((halfWidth << 1) + 1);
										} else {
											posX = xRight + (halfWidth << 1) + 1;
										}
										// A side hit is recorded only if no top or bottom hit was;
										// later side hits overwrite earlier ones.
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
										&& this.body.isTileWalkable(rawY - 1)
										&& xEnd < xLeft + (Playfield.tileWidth << 15)
										&& xEnd >= xLeft) {
										targetX = 0;
										posX = xLeft - ((halfWidth << 1) + 1);
									} else if (rawX < Playfield.mapWidth - 1
										&& this.body.isTileWalkable(rawY + 1)
										&& xStart > xRight - (Playfield.tileWidth << 15)
										&& xStart <= xRight) {
										targetX = 0;
										posX = xRight + (halfWidth << 1) + 1;
									} else {

										if (lastPixelY <= yTop) {
											posY = yTop - 1;
										} else {
											posY = yBot + 371371;
										}
										// A top or bottom hit is recorded only if no side hit was.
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
								if (rawY >= Playfield.mapWidth
									&& !this.body.isTileWalkable(rawY - Playfield.mapWidth)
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
			if (chargeTimer != 0 || hitTypeA == 0 && hitTypeB == 0) {
				return;
			}
			// Corrects only when no target is set yet and the hit is off the map's border columns,
			// below row 2 and above the last row; other hits pick a new direction.
			if (!hasMoveTarget && hitCol != 0 && hitCol != (Playfield.mapWidth - 1) && hitRow > 2
					&& hitRow != (Playfield.mapHeight - 1)) {
				if (hitTypeA != 0) {
					x = hitRow;
					int y = hitIdx;

					int u = 0,
						d = 0,
						k = y;

					int wiggle = (Playfield.mapHeight * Playfield.mapWidth);

					// Distance to the nearest walkable cell below and above
					while (!this.body.isTileWalkable(y)) {
						y += Playfield.mapWidth;
						u++;
						if (y >= wiggle) {
							u = 1 << 30;
							break;
						}
					}
					y = k;
					while (!this.body.isTileWalkable(y)) {
						y -= Playfield.mapWidth;
						d++;
						if (y < 0) {
							d = 1 << 30;
							break;
						}
					}
					// Ties go downward. 1 << 30 marks "no walkable cell in that direction", so
					// that side loses unless both searches failed.
					if (u <= d) {
						y = x + u;
					} else {
						y = x - d;
					}

					// Centre of the chosen row in 16.16; with tileWidth 16 and row 3 this is (48 +
					// 8) << 16.
					int v = y * (Playfield.tileWidth << 16) + (Playfield.tileWidth << 15);
					setMoveTarget(posX, v);
					return;
				}
				x = hitCol;
				int y = hitIdx;
				int l = 0, r = 0, k = y, i = 0, yz = 0;
				int v;

				// Scan right, then left, until footprintWidth walkable cells are passed
				while (i < footprintWidth) {
					if (this.body.isTileWalkable(y)) {
						i++;
					}
					l++;
					// The scan stops after index 287 whatever the map size. It counts blocked
					// cells too, so l is cells travelled, not walkable ones.
					if (++y > 287) {
						break;
					}
				}
				y = k;

				i = 0;
				while (i < footprintWidth) {
					if (this.body.isTileWalkable(y)) {
						i++;
					}
					r++;
					if (--y < 0) {
						break;
					}
				}

				// Ties go right. On the left side r - 1 is used, so the target stops one cell
				// short of the count.
				if (l <= r) {
					y = x + l;
					v = y * (Playfield.tileWidth << 16) + (halfWidth << 1);
				} else {
					yz = r - 1;
					y = x - yz;
					v = y * (Playfield.tileWidth << 16) - (halfWidth << 1);
				}
				setMoveTarget(v, posY);
				return;
			}
			chooseNewDirection();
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
		anchorX = posX;
		anchorY = posY;
		targetX = posX;
		targetY = posY;
		action = 4;
	}

	private void setMoveTarget(int x, int y) {
		action = 4;

		targetX = x;
		targetY = y;
		hasMoveTarget = true;

		// The horizontal axis wins whenever x changes. Targets beyond the walking bounds are
		// clamped to the centre of the edge cell; the bounds are inclusive cells.
		if (x != posX) {
			if (x < posX) {
				if (targetX < minX * (Playfield.tileWidth << 16)) {
					targetX = minX * (Playfield.tileWidth << 16) + (Playfield.tileWidth << 15);
				}
				setState(2);
			} else {
				if (targetX > (maxX + 1) * (Playfield.tileWidth << 16)) {
					targetX = maxX * (Playfield.tileWidth << 16) + (Playfield.tileWidth << 15);
				}
				setState(3);
			}
		} else if (y < posY) {
			if (targetY < minY * (Playfield.tileWidth << 16)) {
				targetY = minY * (Playfield.tileWidth << 16) + (Playfield.tileWidth << 15);
			}
			setState(0);
		} else {
			if (targetY > (maxY + 1) * (Playfield.tileWidth << 16)) {
				targetY = maxY * (Playfield.tileWidth << 16) + (Playfield.tileWidth << 15);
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

		// Dead foes ignore both damage and healing, so a negative amount cannot revive them.
		if (health <= 0) {
			return;
		}

		hp2 = health;

		// Chance to slow down when hit
		if (action2 == 0 && MathUtil.randomInt(0, 3) == 0) {
			// 14/16 of baseSpeed, e.g. 32 gives 28.
			cooldown = (baseSpeed * 14) >> 4;
			criticalHit = true;
		} else if (mode != 3 && MathUtil.randomInt(0, 15) < 6) {
			cooldown = (baseSpeed * 14) >> 4;
		}

		if (mode != 3) {
			if ((idleTimer == 4 && MathUtil.randomInt(0, 99) < 100)
				|| (idleTimer == 5 && MathUtil.randomInt(0, 99) < 100)) {
				attackPhase = 14;
				facingLeft = false;
				findDestPath();
			}
		}

		health -= hp;

		if (GameClock.invulnerable && body.spawnIndex == GameClock.controlEnabled) {
			// Health is floored at attackReady percent of maxHealth, e.g. 200 at 30 gives 60;
			// reaching the floor ends the invulnerable phase.
			if (health <= (maxHealth * GameClock.attackReady / 100)) {
				health = (maxHealth * GameClock.attackReady / 100);

				resetState2();
				GameClock.comboBar = GameClock.savedBar;
				GameClock.invulnerable = false;
				GameClock.stats.addMessage(Text.translate("STORY_END"));

				Assets.releaseAll();

				ActionDispatcher.clearAll();
			}
		}

		// Taken before health is clamped to zero, so it can exceed what was left: health 5 hit for
		// 8 gives 8. The invulnerable floor above is included.
		cooldown3 = hp2 - health;

		attackTimer = 0;
		hurtFrames = 7;
		bleedTime = 0;
		counterY = MathUtil.randomInt(0, 3);

		if (hp > 0) {
			bleedTime = 5;

			addWaypoint(hidden, cooldown3, 0);

			animTimer++;
		} else if (hp < 0) {
			bleedTime = 5;
			addWaypoint(hidden, cooldown3, 1);
		}

		if (health <= 0) {
			health = 0;
			elapsed = 0;
		}

		damage = pow;

		action = 4;

		// Knockback pushes away from the player along the axis with the larger gap; on a tie the
		// horizontal axis wins.
		counterZ = headingToward(false);

		counterAB = 0;
		counterAC = 0;

		// Knockback
		chargeTimer = 2;

		if (counterZ == 2) {
			counterAB = -damage;  // left
		} else if (counterZ == 3) {
			counterAB = damage;   // right
		} else if (counterZ == 0) {
			counterAC = -damage;  // up
		} else {
			counterAC = damage;   // down
		}
	}

	/**
	 * With inverse false this returns the direction from the player to this foe; true returns the
	 * opposite.
	 */
	private int headingToward(boolean inverse) {
		int dir;
		if (Math.abs(posX - Player2.posX) >= Math.abs(posY - Player2.posY)) {
			if (posX >= Player2.posX) {
				dir = inverse ? 2 : 3;  // 2 - left, 3 - right
			} else {
				dir = inverse ? 3 : 2;
			}
		} else {
			if (posY >= Player2.posY) {
				dir = inverse ? 0 : 1;  // 0 - up, 1 - down
			} else {
				dir = inverse ? 1 : 0;
			}
		}
		return dir;
	}

	/**
	 * Products are taken in long to avoid overflow; (3, 4) at scale 10 gives (6, 8). A zero vector
	 * yields (0, 0).
	 */
	private static int[] normalizeVector(long x, long y, int scale) {
		long norm = MathUtil.integerSqrt(x * x + y * y);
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
		if (action2 == 1) {
			if (mode == 3) {
				int x = counterAO;
				int y = counterAP;
				int step;

				// Movement starts only after attackRange frames. i must be positive whenever step
				// is, or the divisions below fail.
				if ((step = counterAM - attackRange) > 0) {
					int i = counterAN - attackRange - 2;
					if (step <= i) {
						x += counterAS * step / i;
						y += counterAT * step / i;
						// The height follows a sine arc over the travel frames, indexed 0..256 by
						// progress.
						posZ = MathUtil.lookupSine((step << 8) / i) * (airHeight >> 12);
					} else {
						x += counterAS;
						y += counterAT;
						posZ = 0;
					}
				}
				posX = x << 16;
				posY = y << 16;

				counterAM++;
				// Past the last frame the position snaps to the end cell.
				if (counterAM > counterAN) {
					posX = counterAQ << 16;
					posY = counterAR << 16;
					posZ = 0;
					action = 4;

					{
						int t = 0;
						if (bonusTimer > 0) {
							t = baseSpeed - 10;
						}
						resetState3();
						// Assigned after resetState3, so this is the value left in place.
						cooldown = t;
					}
				} else if (counterAM == counterAN - 1) {
					alertTimer = 10;
					cellX = posX >> 16;
					cellY = posY >> 16;

					if (entityF == null) {
						entityF = new Actor();
						entityF.sprite = Assets.getImage(15);
					}
					entityF.done = true;
					entityF.setAnim(0, true);
					entityF.setPosition(cellX, cellY, 0);
				}

				// Landing hurts the player when close enough
				if (alertTimer > 0 && Player2.controlEnabled) {
					// Only players within 30 pixels on both axes of the landing cell are hurt.
					if (Math.abs(cellX - (Player2.posX >> 16)) < 31
							&& Math.abs(cellY - (Player2.posY >> 16)) < 31) {
						if (isPlayerVulnerable()) {
							int i = attackCooldown;
							Player2.setInputEnabled(false);
							Player2.takeDamage(i);
						}
					}
				}
			}
		} else if (idleTimer == 3 || idleTimer == 4 || idleTimer == 5) {
			if (mode != 3 && attackPhase > 0) {
				// Compares before decrementing, so the value 14 set by adjustHealth passes on the
				// first frame.
				if (attackPhase-- <= 14) {
					action = 4;
				}

				if (canAct()) {
					// Pick a random on-screen spot wide enough for the footprint
					int count;
					int startX = Playfield.pixelToTile(0 + Playfield.cameraX);
					int startY = Playfield.pixelToTile(0 + Playfield.cameraY);

					int x = Playfield.pixelToTile(240);
					int y = Playfield.pixelToTile(320);

					int pickX, pickY;
					// Retries until footprintWidth consecutive cells at the pick are walkable.
					do {
						count = 0;
						pickX = MathUtil.randomInt(startX, startX + x);
						pickY = MathUtil.randomInt(startY, startY + y);
						for (int i = 0; i < footprintWidth; i++) {
							if (body.isWalkableAt(pickX + i, pickY)) {
								count++;
							}
						}
					} while (count != footprintWidth);

					if (canAct()) {
						// Centres the footprint; * binds before <<, so this is (cell * tileWidth)
						// << 16.
						posX = (pickX + (footprintWidth >> 1)) * Playfield.tileWidth << 16;
						posY = pickY * Playfield.tileHeight << 16;
						facingLeft = true;
					}
				}

				if (idleTimer == 4) {
					if (attackPhase == 11) {
						if (entityG == null) {
							entityG = new Actor();
						}
						entityG.done = true;
						entityG.looping = false;
						entityG.sprite = Assets.getImage(10);
						entityG.setAnim(0, true);
						entityG.setPosition(posX >> 16, posY >> 16, posZ >> 16);
						attacking = true;
						body.visible = false;
					} else if (attackPhase == 6) {
						if (deadEffect == null) {
							deadEffect = new Actor();
						}
						deadEffect.done = true;
						deadEffect.looping = false;
						deadEffect.sprite = Assets.getImage(10);
						deadEffect.setAnim(1, true);
						deadEffect.setPosition(posX >> 16, posY >> 16, posZ >> 16);
					} else if (attackPhase == 5) {
						entityG.done = false;
					} else if (attackPhase == 0) {
						deadEffect.done = false;
						body.visible = true;
						attacking = false;
					}
				} else if (idleTimer == 5) {
					if (attackPhase > 2 && attackPhase <= 12) {
						if (attackPhase > 7) {
							// Two animations per state, counted down from state 37.
							body.setAnim(2 + ((37 - this.state) << 1), false);
						} else {
							body.setAnim(3 + ((37 - this.state) << 1), false);
						}
					}
				}
			}
		}

		// Hovering types bob up and down
		if (state == 11 || state == 12 || state == 13 || state == 14) {
			int val = -1;
			// A shift count of -1 is masked to 31 in Java, so val is 0 when inBossMode is
			// non-negative and -1 when it is negative.
			val = GameClock.inBossMode >> -1;
			posZ = airHeight + (airHeight * MathUtil.lookupSine(val) >> 14);
			this.body.posZ = this.posZ >> 16;
		}
	}

	private static boolean isPlayerVulnerable() {
		if (Player2.stunTime <= 0 && Player2.controlEnabled && Actor.player.layer != 8) {
			return true;
		}
		return false;
	}


	// ============================================================
	// Geometry helpers
	// ============================================================

	/** Number of substeps as a shift: 0 within one cell, 1 within two cells, else 2. */
	private static int pickScaleShift(int value, int v5) {
		// Values are 16.16. Up to one cell per axis gives 0, up to two gives 1, anything longer
		// gives 2.
		int a = Math.abs(value);
		int b = Math.abs(v5);

		if (a <= (Playfield.tileWidth << 16) && b <= (Playfield.tileHeight << 16)) {
			return 0;
		} else if (a <= (Playfield.tileWidth << 17) && b <= (Playfield.tileHeight << 17)) {
			return 1;
		} else {
			return 2;
		}
	}

	/** Converts a 16.16 coordinate to a cell index. */
	private static int toCellIndex(int value) {
		// Rows are also measured with tileWidth here.
		return ((value) / ((Playfield.tileWidth << 16)));
	}

	private boolean isNearPlayer(int x, int y, int v) {
		if (Math.abs(Player2.posX - x) < v && Math.abs(cameraOffsetY() - y) < v) {
			return true;
		}
		return false;
	}

	private static int cameraOffsetY() {
		// The player's y raised by half of viewRange, in 16.16.
		return (Player2.posY - (Player2.viewRange << 15));
	}

	private static int approxDistance(int x, int y) {
		x = Math.abs(x);
		y = Math.abs(y);
		int min = Math.min(x, y);
		int max = Math.max(x, y);
		// Cheap distance estimate: (3, 4) gives 5, (10, 10) gives 15.
		return max + (min >> 1);
	}

	private static boolean overlapsPlayer(int x, int y, int x2, int y2) {
		int x5, y5, x6, y6;

		x5 = (Actor.player.posX + Actor.player.boxLeft) << 16;
		y5 = (Actor.player.posY + Actor.player.boxTop) << 16;
		x6 = (Actor.player.posX + Actor.player.boxRight) << 16;
		y6 = (Actor.player.posY + Actor.player.boxBottom) << 16;

		// Edges are inclusive; the player box is in pixels, shifted to 16.16.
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
		// The box spans halfWidth << 1 on either side of posX and airHeight << 2 above the lifted
		// position; the edges are inclusive.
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
}
