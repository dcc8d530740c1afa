/*
 * Actor is one placed object in a scene: it is read from a binary record, then carries a position,
 * a collision box relative to that position, an animation cursor and, picked by its type id, a
 * Foe, a WanderBehavior or inline logic for exits, doors, chests, barriers and triggers. Each
 * frame, move applies the velocity and update decides what the actor does. The player resolves
 * terrain and runs GameLogic, and other types react to overlap with the player by setting Scene
 * fields, starting scripts and switching Game state. Static fields share the scene, the player,
 * the two marker actors and several latches across all actors. So load has to have set player,
 * headMarker and footMarker before update, collides or the marker methods read them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Actor
{
	/**
	 * Scene whose actor list update scans; it is shared by every actor and replaced whenever an
	 * Actor is built with a scene.
	 */
	public static Scene world = null;
	public Animation sprite = null;
	public Foe behavior = null;
	public WanderBehavior walker = null;
	public Award trigger = null;
	public Entity decoration = null;
	public Skill companion = null;
	/**
	 * Per-type parameters from the record; their meaning depends on animId, such as target scene,
	 * entry actor, facing, flag index and required value for doors.
	 */
	public short[] args = null;
	public int entityIndex = 0;
	public int animId = 0;
	/**
	 * Collision and drawing layer: 0 or 2 from the record or stair tiles, 8 for marker actors,
	 * which skip all tile-based layer logic.
	 */
	public int layer = 0;
	public int posX = 0;
	public int posY = 0;
	/**
	 * Height above the ground; it is subtracted from posY when drawing and when building the box
	 * in collides.
	 */
	public int posZ = 0;
	public int oldPosX = 0;
	public int oldPosY = 0;
	private int oldPosZ = 0;
	public int targetX = 0;
	public int targetY = 0;
	private int targetZ = 0;
	/**
	 * Snap distance for scripted moves, step length for wanderers and slide amount in
	 * resolveTerrain.
	 */
	public int stopDist = 0;
	public int velX = 0;
	public int velY = 0;
	public int velZ = 0;
	/**
	 * Row of sprite.frameOrder being played; doors and chests also read it as their kind or opened
	 * state.
	 */
	public int animState = 0;
	public boolean looping = true;
	public boolean animEnded = false;
	public int animFrameIndex = 0;
	public int currentFrame = 0;
	public int frameTimer = 0;
	private boolean flipBase = false;
	public boolean flipped = false;
	private boolean mirror = false;
	/**
	 * Read from record flag bit 8; for the two markers it means the marker is currently placed.
	 */
	public boolean done = false;
	public boolean visible = true;
	public boolean enabled = true;
	/**
	 * Box edges are offsets from posX/posY, converted from absolute values during load.
	 */
	public int boxLeft = 0;
	public int boxTop = 0;
	public int boxRight = 0;
	public int boxBottom = 0;
	/**
	 * Cleared when the player leaves a type 6 door, so its entry prompt opens once per approach.
	 */
	private static boolean enterLatched = false;
	/**
	 * Set while the player is away from a type 116 actor, so its result is shown once per entry.
	 */
	private static boolean escapeLatched = false;
	public static int requiredRank = 0;
	public static Actor player = null;
	/**
	 * One slot per entry of Game.actorSlots.
	 */
	public static Actor[] actorCache = new Actor[Game.actorSlots.length];
	public static Actor headMarker = null;
	public static Actor footMarker = null;
	public static Actor spareActor = null;
	public static short chestClosed = 0;
	public boolean moving = false;
	public boolean falling = false;
	public static boolean scriptStarted = false;
	public static boolean bonusPending = false;
	/**
	 * Set when a linked door teleport starts.
	 */
	public static boolean teleportLock = false;
	public static String playerName = "";
	public static short pendingScript = 0;
	private static short chestScript = 200;
	private static short rankTooLowScript = 6;
	private static short gateLockedScript = 7;
	private static short doorLockedScript = 8;
	/**
	 * Bit set of sides pushed out of solid tiles in the last resolveTerrain call.
	 */
	private int blockedSides = 0;
	// Chest rewards as pairs of item id and weight (weights add up to 100)
	private static final int[] REWARD_TABLE = {62, 20, 65, 24, 66, 12, 64, 6, 67, 6, 68, 6, 69, 6, 73, 20};

	public Actor()
	{
	}

	public Actor(Scene scene)
	{
		world = scene;
	}

	/**
	 * Reads a record of a size short, type byte, animation byte, flag byte, one skipped byte,
	 * position and four absolute box coordinates (16 bytes after the size), followed by argument
	 * shorts. A failure is printed and leaves the fields read so far in place.
	 */
	public final void load(DataInputStream dataInputStream, int entityAnimId)
	{
		try
		{
			short recordSize = dataInputStream.readShort();
			// Shift binds looser than subtraction, so this is (size - 16) / 2; a record size of 22
			// gives 3 arguments.
			int argCount = recordSize - 16 >> 1;
			int typeId = dataInputStream.readUnsignedByte();
			entityIndex = entityAnimId;
			animId = typeId;
			animState = dataInputStream.readUnsignedByte();
			int flags = dataInputStream.readUnsignedByte();
			flipBase = (flags & 1) != 0;
			mirror = (flags & 2) != 0;
			done = (flags & 8) != 0;
			// Flag bit 16 puts the actor on layer 0, otherwise it starts on layer 2.
			if ((flags & 16) != 0)
			{
				layer = 0;
			}
			else
			{
				layer = 2;
			}
			dataInputStream.skipBytes(1);
			posX = dataInputStream.readShort();
			posY = dataInputStream.readShort();
			posZ = 0;
			boxLeft = dataInputStream.readShort() - posX;
			boxTop = dataInputStream.readShort() - posY;
			boxRight = dataInputStream.readShort() - posX;
			boxBottom = dataInputStream.readShort() - posY;
			if (argCount != 0)
			{
				// An array already held is reused and must hold at least argCount entries.
				if (null == args)
				{
					args = new short[argCount];
				}
				for (int index = 0; index < argCount; index++)
				{
					args[index] = dataInputStream.readShort();
				}
			}
			moving = false;
			switch (animId)
			{
			case 3:
			{
				layer = 8;
				// The last type 3 actor loaded becomes the shared headMarker that showHeadMarker
				// moves around, and showHeadMarker needs one to exist.
				headMarker = this;
				headMarker.done = false;
				break;
			}
			case 5:
			{
				layer = 8;
				footMarker = this;
				footMarker.done = false;
				break;
			}
			// The player resets GameLogic, takes its layer from the tile it stands on, becomes the
			// camera focus and gets a box one tile wide with a 4-pixel foot.
			case 0:
			{
				player = this;
				GameLogic.reset();
				setStandLayer();
				TileMap.focus = player;
				stopDist = 8;
				velX = 0;
				velY = 0;
				boxLeft = -TileMap.tileWidth / 2;
				boxRight = TileMap.tileWidth / 2;
				boxBottom = 4;
				break;
			}
			case 117:
			{
				done = false;
				Award.createAward(113, posX, posY, false);
				break;
			}
			case 39:
			{
				// Chests replace their arguments, and args[3] takes the next scene-wide chest
				// number, so load order decides which mask bit each chest owns.
				args = new short[4];
				args[3] = Scene.chestIndex++;
				// The chest's bit in the scene mask marks it as already opened
				if ((Scene.chestMask >> args[3] & 1) == 1)
				{
					animState = 1;
				}
				else
				{
					animState = 0;
				}
				boxLeft = -12;
				boxTop = -2;
				boxRight = 12;
				boxBottom = 0;
				break;
			}
			default:
				break;
			}
			// Types 6..38 get a Foe and 40..71 a WanderBehavior; type 39, the chest, gets neither.
			if (animId >= 6 && animId < 39)
			{
				behavior = new Foe(this, animId);
				return;
			}
			if (animId > 39 && animId < 72)
			{
				walker = new WanderBehavior(this, animId);
			}
		}
		catch (Exception e)
		{
			System.out.println("Actor::loadActor() " + e);
		}
	}

	/**
	 * Places the shared head marker 4 pixels above this actor's box top, lifted by posZ. It does
	 * nothing while the marker is already placed or in scene 127; update clears done once the
	 * marker's animation ends.
	 */
	public final void showHeadMarker(int anim)
	{
		if (headMarker.done)
		{
			return;
		}
		if (127 == Scene.sceneId)
		{
			return;
		}
		headMarker.setAnim(anim, true);
		headMarker.done = true;
		headMarker.looping = true;
		headMarker.posX = posX;
		headMarker.posY = posY - posZ + boxTop - 4;
	}

	/**
	 * Places the shared foot marker at this actor's ground point; it does nothing while that
	 * marker is already placed.
	 */
	public final void showFootMarker(short anim)
	{
		if (footMarker.done)
		{
			return;
		}
		footMarker.setAnim(anim, true);
		footMarker.done = true;
		footMarker.looping = true;
		footMarker.posX = posX;
		footMarker.posY = posY - posZ;
	}

	/**
	 * Old positions are set too, so a later push-back to the old position cannot undo this jump.
	 */
	public final void setPosition(int x, int y, int z)
	{
		oldPosX = x;
		posX = x;
		oldPosY = y;
		posY = y;
		oldPosZ = z;
		posZ = z;
	}

	public final void setTarget(int x, int y, int z)
	{
		targetX = x;
		targetY = y;
		targetZ = z;
	}

	/**
	 * Scales the vector to the target to length speed using the integer square root of the
	 * horizontal distance; dz is scaled by that same distance. With the target 30 right and 40
	 * down and speed 5, distance is 50 and the velocity becomes (3, 4).
	 */
	public final void setVelocity(int speed)
	{
		long dx = targetX - posX;
		long dy = targetY - posY;
		long dz = targetZ - posZ;
		int distance = GraphicsUtils.sqrt((dx * dx + dy * dy));
		if (distance <= 0)
		{
			// A zero distance becomes 1 to avoid dividing by zero, which leaves a zero velocity.
			distance = 1;
		}
		velX = ((int) dx) * speed / distance;
		velY = ((int) dy) * speed / distance;
		velZ = ((int) dz) * speed / distance;
	}

	/**
	 * A restart or a different animation resets the cursor to frame 0; otherwise only currentFrame
	 * is refreshed from the current index. animState is never negative, so a negative id always
	 * restarts.
	 */
	public final void setAnim(int anim, boolean restart)
	{
		if (sprite == null)
		{
			return;
		}
		if (restart || animState != anim)
		{
			// A negative animation id plays the animation mirrored
			if (anim < 0)
			{
				anim = (-anim);
				flipped = !flipBase;
			}
			else
			{
				flipped = flipBase;
			}
			animState = anim;
			animFrameIndex = 0;
			currentFrame = sprite.frameOrder[animState][0] & 1023;
			frameTimer = 0;
			animEnded = false;
		}
		else
		{
			if (animFrameIndex >= sprite.frameOrder[animState].length)
			{
				animFrameIndex = 0;
			}
			currentFrame = sprite.frameOrder[animState][animFrameIndex] & 1023;
		}
	}

	/**
	 * Counts ticks on the current entry and steps to the next entry when the tick count reaches
	 * the entry's duration. Unlike setAnim it needs sprite to be set.
	 */
	public final void advanceFrame()
	{
		if (animState >= sprite.frameOrder.length)
		{
			return;
		}
		if (animFrameIndex >= sprite.frameOrder[animState].length)
		{
			animFrameIndex = sprite.frameOrder[animState].length - 1;
		}
		// Upper bits of a frame entry hold its duration, the lower 10 bits the frame
		if ((++frameTimer) < (sprite.frameOrder[animState][animFrameIndex] & 65535) >> 10)
		{
			return;
		}
		if ((++animFrameIndex) >= sprite.frameOrder[animState].length)
		{
			animEnded = true;
			if (looping)
			{
				animFrameIndex = 0;
			}
			else
			{
				animFrameIndex = sprite.frameOrder[animState].length - 1;
			}
		}
		currentFrame = sprite.frameOrder[animState][animFrameIndex] & 1023;
		frameTimer = 0;
	}

	/**
	 * Runs outside game state 1 only for scripted moving or falling actors; update later detects
	 * arrival.
	 */
	public final void move()
	{
		if (Game.state != 1 && !falling && !moving)
		{
			return;
		}
		oldPosX = posX;
		oldPosY = posY;
		oldPosZ = posZ;
		posX += velX;
		posY += velY;
		posZ += velZ;
		if (this == player)
		{
			// Keeps the player's whole box inside the map's pixel area.
			posX = GraphicsUtils.clamp(posX, 0 - boxLeft, TileMap.mapPixelWidth - boxRight);
			posY = GraphicsUtils.clamp(posY, 0 - boxTop, TileMap.mapPixelHeight - boxBottom);
		}
	}

	/**
	 * Boxes are lifted by posZ and the second box is grown by margin on every side; a negative
	 * margin shrinks it. Actors of types 1, 2 and 4 collide across layers.
	 */
	public static boolean collides(Actor first, Actor second, int margin)
	{
		if (first.layer != second.layer && first.animId != 1 && first.animId != 2 && first.animId != 4)
		{
			return false;
		}
		int left1 = first.posX + first.boxLeft;
		int top1 = first.posY - first.posZ + first.boxTop;
		int right1 = first.posX + first.boxRight;
		int bottom1 = first.posY - first.posZ + first.boxBottom;
		int left2 = second.posX + second.boxLeft - margin;
		int top2 = second.posY - second.posZ + second.boxTop - margin;
		int right2 = second.posX + second.boxRight + margin;
		int bottom2 = second.posY - second.posZ + second.boxBottom + margin;
		if (left1 <= right2 && right1 >= left2 && top1 < bottom2 && bottom1 >= top2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Tests the actor's box against the view with a fixed 20-pixel margin.
	 */
	public static boolean isOnScreen(Actor actor, int margin)
	{
		if (overlapsView(actor.posX + actor.boxLeft, actor.posY + actor.boxTop, actor.boxRight - actor.boxLeft, actor.boxBottom - actor.boxTop, 20))
		{
			return true;
		}
		return false;
	}

	/**
	 * Converts to screen space through the camera and tests against a 240 by 320 view grown by
	 * margin.
	 */
	public static boolean overlapsView(int x, int y, int width, int height, int margin)
	{
		int screenX = x + (0 - TileMap.cameraX);
		int screenY = y + (0 - TileMap.cameraY);
		if (screenX + width > 0 - margin && screenX < margin + 240 && screenY + height > 0 - margin && screenY < margin + 320)
		{
			return true;
		}
		return false;
	}

	/**
	 * Compares ground strips half a tile tall at the feet of both actors on the same layer. On
	 * overlap the player returns to its previous position and GameLogic's 16.16 fixed-point copy
	 * is synced to match.
	 */
	public final void snapToPlayer()
	{
		int playerLeft = player.posX + player.boxLeft;
		int playerRight = player.posX + player.boxRight;
		int playerBottom = player.posY + player.boxBottom;
		int playerTop = playerBottom - TileMap.tileHeight / 2;
		int left = posX + boxLeft;
		int right = posX + boxRight;
		int bottom = posY + boxBottom;
		int top = bottom - TileMap.tileHeight / 2;
		if (player.layer != layer)
		{
			return;
		}
		// Push the player back to its previous position when it walks into this actor
		if (playerLeft <= right && playerRight >= left && playerTop <= bottom && playerBottom >= top)
		{
			player.posX = player.oldPosX;
			player.posY = player.oldPosY;
			player.posZ = player.oldPosZ;
			GameLogic.posX = (player.posX << 16);
			GameLogic.posY = (player.posY << 16);
			GameLogic.posZ = (player.posZ << 16);
		}
	}

	/**
	 * Scripted moves and falls only check arrival here. Everything else runs only in game state 1
	 * and branches on animId. Exceptions are printed and end the call.
	 */
	public final void update()
	{
		try
		{
			if (moving)
			{
				oldPosX = posX;
				oldPosY = posY;
				oldPosZ = posZ;
				// Arrival is checked on each axis that has velocity, and the actor snaps exactly
				// onto the target.
				if ((velX != 0 && Math.abs(posX - targetX) <= stopDist) || (velY != 0 && Math.abs(posY - targetY) <= stopDist))
				{
					moving = false;
					velX = 0;
					velY = 0;
					posX = targetX;
					posY = targetY;
				}
				return;
			}
			if (falling)
			{
				oldPosX = posX;
				oldPosY = posY;
				oldPosZ = posZ;
				if ((velX != 0 && Math.abs(posX - targetX) <= stopDist) || (velY != 0 && Math.abs(posY - targetY) <= stopDist))
				{
					falling = false;
					velX = 0;
					velY = 0;
					posX = targetX;
					posY = targetY;
					// Once no actor in the scene is still falling, exitCode is reset to 0.
					boolean allLanded = true;
					for (int index = 0; index < world.actorCount; index++)
					{
						if (world.actors[index].falling)
						{
							allLanded = false;
							break;
						}
					}
					if (allLanded)
					{
						Game.instance.exitCode = 0;
					}
				}
				return;
			}
			if (animId == 3 && animEnded)
			{
				done = false;
				looping = true;
			}
			if (Game.state != 1)
			{
				return;
			}
			if (this == player)
			{
				if (Scene.sceneId == 13)
				{
					return;
				}
				resolveTerrain();
				GameLogic.update();
			}
			else if (animId == 4)
			{
				// Barrier: args[0] indexes Script.data and args[1..] list the values that block; a
				// match pushes the player back and runs script 50.
				if (collides(this, player, -2) && args.length > 1)
				{
					for (int index = 1; index < args.length; index++)
					{
						if (Script.data[args[0]] == args[index])
						{
							player.posX = player.oldPosX;
							player.posY = player.oldPosY;
							player.posZ = player.oldPosZ;
							Script.setScript(50);
							Game.instance.setState((byte) 4);
							return;
						}
					}
					return;
				}
			}
			else if (animId >= 6 && animId < 39)
			{
				behavior.update();
			}
			else if (animId > 39 && animId < 72)
			{
				if (isOnScreen(walker.host, 20))
				{
					if (walker.visible && collides(walker.host, player, 3))
					{
						// The argument count picks the talk mode: one argument runs args[0], two
						// also open the quest board, and three run args[2] and turn toward the
						// player. Key bit 16 confirms in every mode.
						switch (walker.host.args.length)
						{
						case 1:
						{
							walker.host.showHeadMarker(3);
							if (MainCanvas.isPressed(16))
							{
								Script.setScript(walker.host.args[0]);
								Game.instance.setState((byte) 4);
							}
							break;
						}
						case 2:
						{
							walker.host.showHeadMarker(3);
							if (MainCanvas.isPressed(16))
							{
								Script.setScript(walker.host.args[0]);
								QuestBoard.instance.open();
								Game.instance.setState((byte) 4);
							}
							break;
						}
						case 3:
						{
							walker.host.showHeadMarker(3);
							if (MainCanvas.isPressed(16))
							{
								Script.setScript(walker.host.args[2]);
								Game.instance.setState((byte) 4);
							}
							// Turn to face the player
							int facing;
							// Direction codes match wanderDir: 0 decreases y, 1 increases y, 2
							// decreases x, 3 increases x, so the wanderer looks along the larger
							// axis toward the player.
							if (Math.abs(walker.host.posX - player.posX) >= Math.abs(walker.host.posY - player.posY))
							{
								if (walker.host.posX >= player.posX)
								{
									facing = 2;
								}
								else
								{
									facing = 3;
								}
							}
							else if (walker.host.posY >= player.posY)
							{
								facing = 0;
							}
							else
							{
								facing = 1;
							}
							walker.startIdle();
							walker.host.setAnim(facing % 4, false);
							break;
						}
						default:
							break;
						}
						walker.host.snapToPlayer();
					}
					if (!walker.active)
					{
						// actionTimer counts down a pause before the next walk, and walkTime
						// counts down the current walk before a new action is chosen.
						if (walker.actionTimer > 0)
						{
							if ((--walker.actionTimer) <= 0)
							{
								walker.startWalk();
							}
							return;
						}
						if (walker.walkTime > 0 && (--walker.walkTime) <= 0)
						{
							walker.chooseAction();
						}
						int nextX = walker.host.posX;
						int nextY = walker.host.posY;
						int turn = -1;
						switch (walker.wanderDir)
						{
						case 0:
							nextY -= walker.host.stopDist;
							break;
						case 1:
							nextY += walker.host.stopDist;
							break;
						case 2:
							nextX -= walker.host.stopDist;
							break;
						case 3:
							nextX += walker.host.stopDist;
							break;
						default:
							break;
						}
						// Leaving the wander area or hitting a blocked tile cancels the step and
						// asks the walker for a new action. For example, with posX 100, stopDist
						// 4, direction 2 and minX 98, nextX is 96 and the walker does not move.
						if (nextX < walker.minX)
						{
							turn = 3;
						}
						else if (nextX > walker.maxX)
						{
							turn = 2;
						}
						if (nextY < walker.minY)
						{
							turn = 1;
						}
						else if (nextY > walker.maxY)
						{
							turn = 0;
						}
						if (turn == -1)
						{
							int left = nextX + walker.host.boxLeft;
							int right = nextX + walker.host.boxRight;
							int top = nextY - TileMap.tileHeight / 2;
							int bottom = nextY;
							int firstCol = left / TileMap.tileWidth;
							int lastCol = right / TileMap.tileWidth;
							int firstRow = top / TileMap.tileHeight;
							int lastRow = bottom / TileMap.tileHeight;
							for (int col = firstCol; col <= lastCol; col++)
							{
								for (int row = firstRow; row <= lastRow; row++)
								{
									if (!walker.host.isTilePassable(row * TileMap.mapWidth + col))
									{
										if (col == firstCol && walker.wanderDir == 2)
										{
											// The walker is pushed flush against the blocking tile
											// edge in the direction it was walking.
											walker.host.posX = (col + 1) * TileMap.tileWidth - walker.host.boxLeft;
											turn = 3;
										}
										if (col == lastCol && walker.wanderDir == 3)
										{
											walker.host.posX = col * TileMap.tileWidth - walker.host.boxRight - 1;
											turn = 2;
										}
										if (row == firstRow && walker.wanderDir == 0)
										{
											walker.host.posY = (row + 1) * TileMap.tileHeight + TileMap.tileHeight / 2;
											turn = 1;
										}
										if (row == lastRow && walker.wanderDir == 1)
										{
											walker.host.posY = row * TileMap.tileHeight - 1;
											turn = 0;
										}
									}
								}
							}
						}
						if (turn == -1)
						{
							walker.host.posX = nextX;
							walker.host.posY = nextY;
							return;
						}
						walker.chooseAction();
					}
				}
			}
			else
			{
				switch (animId)
				{
				case 1:
				{
					// Scene exit: it records the target scene, entry actor and facing for the
					// scene switch and sets bonusPending.
					if (collides(this, player, 0) && args.length == 4)
					{
						Scene.sceneId = args[0];
						Scene.entryActor = args[1];
						Scene.entryFacing = args[2];
						bonusPending = true;
					}
					break;
				}
				case 2:
					updateDoor();
					break;
				case 39:
				{
					// The player must face direction 0 and overlap the chest.
					if (collides(this, player, 0) && (player.animState % 4) == 0)
					{
						if (animState == 0)
						{
							player.showHeadMarker(1);
							if (MainCanvas.isPressed(16))
							{
								if (Game.rewardsEnabled)
								{
									// Weighted roll over item and weight pairs: a roll of 50
									// passes 62 (weight 20, leaving 30) and 65 (weight 24, leaving
									// 6), then picks 66 because 6 is below 12.
									int itemId = 0;
									int roll = GraphicsUtils.randomInt(0, 99);
									int index = 0;
									while (index < REWARD_TABLE.length)
									{
										itemId = REWARD_TABLE[index++];
										int weight = REWARD_TABLE[index++];
										if (roll < weight)
										{
											break;
										}
										roll -= weight;
									}
									Colors.addItem(itemId, 1);
									playerName = LocaleText.translate("NAME_" + (itemId + 1000));
									StringBuffer buffer = new StringBuffer();
									buffer.append("\u83b7\u53d6");
									buffer.append(playerName);
									Game.instance.showMessage(buffer.toString());
									Game.instance.showBanner(5, 15, true);
									// The current state is saved so the banner state 3 can return
									// to it; the chest switches to its opened row and its bit is
									// stored in the scene's save data.
									Game.previousState = Game.state;
									Game.state = 3;
									setAnim(animState + 1, false);
									Scene.saveData[Scene.sceneId] |= 1 << args[3];
								}
								else
								{
									// chestClosed tells the script run as chestScript whether the chest
									// was closed (1) or already opened (0).
									chestClosed = 1;
									Script.setScript(chestScript);
									Game.instance.setState((byte) 4);
								}
							}
						}
						else if (MainCanvas.isPressed(16))
						{
							chestClosed = 0;
							Script.setScript(chestScript);
							Game.instance.setState((byte) 4);
						}
					}
					snapToPlayer();
					break;
				}
				case 116:
				{
					// escapeLatched is only true after the player has been outside, so the result
					// appears once per entry.
					if (collides(this, player, 0))
					{
						if (escapeLatched)
						{
							escapeLatched = false;
							DemonSpace.instance.showResult();
						}
						return;
					}
					escapeLatched = true;
					return;
				}
				case 117:
				{
					if (null != trigger)
					{
						trigger.update();
					}
					break;
				}
				default:
					return;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Actor::doAI()-->m_anim_id=" + animId + "   " + e);
		}
	}

	/**
	 * animState picks the door kind: 0, 2 and 5 change scene, 1 and 3 run a script when a flag
	 * condition holds, 4 is a multi-way gate, and 6 opens the entry prompt. While the player is
	 * away, kinds 4 and 7 swap as the flag in args[4] changes.
	 */
	private void updateDoor()
	{
		if (collides(this, player, 0))
		{
			switch (animState)
			{
			case 0:
				showHeadMarker(3);
				if (MainCanvas.isPressed(16))
				{
					// Kind 0 opens on key bit 16 when Script.data[args[4]] is at least args[5];
					// otherwise the locked-door script runs.
					if (args.length == 6 && Script.data[args[4]] >= args[5])
					{
						Scene.sceneId = args[0];
						Scene.entryActor = args[1];
						Scene.entryFacing = args[2];
						Script.setScript(0);
						Game.instance.setState((byte) 4);
						scriptStarted = true;
						return;
					}
					Script.setScript(doorLockedScript);
					Game.instance.setState((byte) 4);
					scriptStarted = true;
					return;
				}
				break;
			case 1:
				// Kinds 1 and 3 run args[0] on overlap without a key press, using at-least and
				// equal comparisons respectively.
				if (args.length == 3 && Script.data[args[1]] >= args[2])
				{
					Script.setScript(args[0]);
					Game.instance.setState((byte) 4);
					scriptStarted = true;
					return;
				}
				break;
			case 2:
				if (args.length == 6 && Script.data[args[4]] == args[5])
				{
					Scene.sceneId = args[0];
					Scene.entryActor = args[1];
					Scene.entryFacing = args[2];
					Script.setScript(0);
					Game.instance.setState((byte) 4);
					scriptStarted = true;
					return;
				}
				break;
			case 3:
				if (args.length == 3 && Script.data[args[1]] == args[2])
				{
					Script.setScript(args[0]);
					Game.instance.setState((byte) 4);
					scriptStarted = true;
					return;
				}
				break;
			case 4:
			{
				// args[4] indexes both the hint text and the unlock flag, and args[5] is the
				// required title rank.
				Game.instance.showHint(Game.hintTexts[args[4]]);
				int direction = -1;
				if (MainCanvas.isPressed(16))
				{
					if (Script.data[args[4]] > 0 && GameLogic.titleRank >= args[5])
					{
						Scene.sceneId = args[0];
						Scene.entryActor = args[1];
						Scene.entryFacing = args[2];
						Script.setScript(0);
						Game.instance.setState((byte) 4);
						scriptStarted = true;
					}
					else if (GameLogic.titleRank < args[5])
					{
						// Kept for the script that reports the rank shortfall.
						requiredRank = args[5];
						Script.setScript(rankTooLowScript);
						Game.instance.setState((byte) 4);
						scriptStarted = true;
					}
					else
					{
						Script.setScript(gateLockedScript);
						Game.instance.setState((byte) 4);
						scriptStarted = true;
					}
				}
				else if (MainCanvas.isPressed(1))
				{
					direction = 0;
				}
				else if (MainCanvas.isPressed(2))
				{
					direction = 1;
				}
				else if (MainCanvas.isPressed(4))
				{
					direction = 2;
				}
				else if (MainCanvas.isPressed(8))
				{
					direction = 3;
				}
				// A direction key moves the player to the linked door in that direction
				if (direction >= 0 && !teleportLock)
				{
					teleportLock = true;
					Actor linked = world.actors[args[direction + 6]];
					short linkedFlag = linked.args[4];
					if (Script.data[linkedFlag] > 0)
					{
						player.setPosition(linked.posX, linked.posY + 2, linked.posZ);
					}
					GameLogic.playAction(13, false);
					return;
				}
				break;
			}
			case 5:
				// Like kind 2, but runs args[4] instead of script 0 and reads its flag and value
				// from args[5] and args[6].
				if (args.length == 7 && Script.data[args[5]] == args[6])
				{
					Scene.sceneId = args[0];
					Scene.entryActor = args[1];
					Scene.entryFacing = args[2];
					Script.setScript(args[4]);
					Game.instance.setState((byte) 4);
					scriptStarted = true;
					return;
				}
				break;
			case 6:
				if (!enterLatched)
				{
					enterLatched = true;
					DemonSpace.instance.showEntryPrompt();
				}
				break;
			default:
				break;
			}
			return;
		}
		switch (animState)
		{
		case 4:
			// A gate whose flag is zero or below switches to row 7 and switches back to 4 once the
			// flag becomes positive.
			if (Script.data[args[4]] <= 0)
			{
				setAnim(7, false);
				return;
			}
			break;
		case 6:
			enterLatched = false;
			return;
		case 7:
			if (Script.data[args[4]] > 0)
			{
				setAnim(4, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Screen position is the world position minus the camera, raised by posZ.
	 */
	public final void render(Graphics graphics)
	{
		int screenX = posX - TileMap.cameraX;
		int screenY = posY - posZ - TileMap.cameraY;
		sprite.draw(graphics, screenX, screenY, flipped, mirror, currentFrame);
	}

	/**
	 * Draws at a caller-given offset instead of the camera offset.
	 */
	public final void renderAt(Graphics graphics, int x, int y)
	{
		int drawX = posX + x;
		int drawY = posY - posZ + y;
		sprite.draw(graphics, drawX, drawY, flipped, mirror, currentFrame);
	}

	/**
	 * Only the tile types 4..7 and 8..11 change the layer: (type - 8) * 2 or (type - 4) * 2, so 9
	 * and 5 give layer 2 and 4 gives layer 0. Other types keep it.
	 */
	public final void updateLayer()
	{
		if (layer == 8)
		{
			return;
		}
		int tileType = probeTileLayer();
		if (tileType >= 8)
		{
			layer = (tileType - 8 << 1);
			return;
		}
		if (tileType >= 4)
		{
			layer = (tileType - 4 << 1);
		}
	}

	/**
	 * Same mapping as updateLayer but from the single tile under posX/posY; any other tile type
	 * keeps the layer and prints a diagnostic.
	 */
	public final void setStandLayer()
	{
		if (layer == 8)
		{
			return;
		}
		int col = TileMap.pixelToTile(posX);
		int row = TileMap.pixelToTile(posY);
		byte tileType = Scene.tileMap.tileTypes[TileMap.mapWidth * row + col];
		if (tileType >= 8)
		{
			layer = (tileType - 8 << 1);
			return;
		}
		if (tileType >= 4)
		{
			layer = (tileType - 4 << 1);
			return;
		}
		System.out.println("Actor.setStandLayer() :: m_pos_x = " + posX + " m_pos_y = " + posY + " m_layer = " + layer + " phy = " + tileType);
	}

	/**
	 * Scans the tiles under the box width and the half tile above the feet, clamped to the map. It
	 * returns 0 as soon as a solid tile is found, otherwise the type of the last tile scanned.
	 */
	public final int probeTileLayer()
	{
		int left = posX + boxLeft;
		int right = posX + boxRight;
		int top = posY + -TileMap.tileHeight / 2;
		int bottom = posY;
		int leftCol = TileMap.pixelToTile(left);
		int topRow = TileMap.pixelToTile(top);
		int rightCol = TileMap.pixelToTile(right);
		int bottomRow = TileMap.pixelToTile(bottom);
		byte tileType = -1;
		int firstCol = GraphicsUtils.clamp(leftCol, 0, TileMap.mapWidth - 1);
		int lastCol = GraphicsUtils.clamp(rightCol, 0, TileMap.mapWidth - 1);
		int firstRow = GraphicsUtils.clamp(topRow, 0, TileMap.mapHeight - 1);
		int lastRow = GraphicsUtils.clamp(bottomRow, 0, TileMap.mapHeight - 1);
		for (int col = firstCol; col <= lastCol; col++)
		{
			for (int row = firstRow; row <= lastRow; row++)
			{
				if ((tileType = Scene.tileMap.tileTypes[row * TileMap.mapWidth + col]) == 0)
				{
					return tileType;
				}
			}
		}
		return tileType;
	}

	/**
	 * Works on the foot strip of height half a tile above boxBottom; right - 1 and bottom - 1 keep
	 * an edge that lies exactly on a tile line from reaching into the next tile. The first pass
	 * takes the layer of any stair tile 4..7, the second pushes the box out of blocked tiles
	 * against the velocity, and the last steps try one slide.
	 */
	public final void resolveTerrain()
	{
		blockedSides = 0;
		if (layer == 8)
		{
			return;
		}
		int halfTile = TileMap.tileHeight / 2;
		int left = posX + boxLeft;
		int right = posX + boxRight;
		int bottom = posY + boxBottom;
		int top = bottom - halfTile;
		int leftCol = TileMap.pixelToTile(left);
		int topRow = TileMap.pixelToTile(top);
		int rightCol = TileMap.pixelToTile(right - 1);
		int bottomRow = TileMap.pixelToTile(bottom - 1);
		int firstCol = GraphicsUtils.clamp(leftCol, 0, TileMap.mapWidth - 1);
		int lastCol = GraphicsUtils.clamp(rightCol, 0, TileMap.mapWidth - 1);
		int firstRow = GraphicsUtils.clamp(topRow, 0, TileMap.mapHeight - 1);
		int lastRow = GraphicsUtils.clamp(bottomRow, 0, TileMap.mapHeight - 1);
		// blockedSides serves as a found flag for the stair scan and is cleared again afterwards.
		blockedSides = 0;
		// Stair tiles (4..7) switch the actor to their layer
		for (int col = firstCol; col <= lastCol; col++)
		{
			for (int row = firstRow; row <= lastRow; row++)
			{
				byte tileType = Scene.tileMap.tileTypes[row * TileMap.mapWidth + col];
				if (tileType >= 4 && tileType < 8)
				{
					layer = tileType - 4 << 1;
					blockedSides = 1;
					break;
				}
			}
			if (blockedSides == 1)
			{
				break;
			}
		}
		blockedSides = 0;
		// Bits: 1 top, 2 bottom, 4 left, 8 right
		for (int col = firstCol; col <= lastCol; col++)
		{
			for (int row = firstRow; row <= lastRow; row++)
			{
				if (!isTilePassable(row * TileMap.mapWidth + col))
				{
					if (col == firstCol && velX < 0)
					{
						// With 16-pixel tiles and boxLeft -8, a left move blocked in column 3 sets
						// posX to 72, so the left edge lands on 64.
						posX = (col + 1) * TileMap.tileWidth - boxLeft;
						blockedSides |= 4;
					}
					if (col == lastCol && velX > 0)
					{
						posX = col * TileMap.tileWidth - boxRight;
						blockedSides |= 8;
					}
					if (row == firstRow && velY < 0)
					{
						posY = (row + 1) * TileMap.tileHeight - boxBottom + halfTile;
						blockedSides |= 1;
					}
					if (row == lastRow && velY > 0)
					{
						posY = row * TileMap.tileHeight - boxBottom;
						blockedSides |= 2;
					}
				}
			}
		}
		// Slide along a blocked side when one of its corners is free
		if ((blockedSides & 4) != 0)
		{
			// The velocity reverses, and the actor shifts sideways by stopDist minus the distance
			// already moved on the blocked axis, clamped to the free row or column; only the first
			// free corner found is used.
			velX = -velX;
			if (isTilePassable(firstRow * TileMap.mapWidth + firstCol))
			{
				posY -= stopDist - Math.abs(posX - oldPosX);
				posY = Math.max((firstRow + 1) * TileMap.tileHeight - boxBottom, posY);
				return;
			}
			if (isTilePassable(lastRow * TileMap.mapWidth + firstCol))
			{
				posY += stopDist - Math.abs(posX - oldPosX);
				posY = Math.min(lastRow * TileMap.tileHeight - boxBottom + halfTile, posY);
				return;
			}
		}
		if ((blockedSides & 8) != 0)
		{
			velX = -velX;
			if (isTilePassable(firstRow * TileMap.mapWidth + lastCol))
			{
				posY -= stopDist - Math.abs(posX - oldPosX);
				posY = Math.max((firstRow + 1) * TileMap.tileHeight - boxBottom, posY);
				return;
			}
			if (isTilePassable(lastRow * TileMap.mapWidth + lastCol))
			{
				posY += stopDist - Math.abs(posX - oldPosX);
				posY = Math.min(lastRow * TileMap.tileHeight - boxBottom + halfTile, posY);
				return;
			}
		}
		if ((blockedSides & 1) != 0)
		{
			velY = -velY;
			if (isTilePassable(firstRow * TileMap.mapWidth + firstCol))
			{
				posX -= stopDist - Math.abs(posY - oldPosY);
				posX = Math.max(posX, (firstCol + 1) * TileMap.tileWidth - boxRight);
				return;
			}
			if (isTilePassable(firstRow * TileMap.mapWidth + lastCol))
			{
				posX += stopDist - Math.abs(posY - oldPosY);
				posX = Math.min(posX, lastCol * TileMap.tileWidth - boxLeft);
				return;
			}
		}
		if ((blockedSides & 2) != 0)
		{
			velY = -velY;
			if (isTilePassable(lastRow * TileMap.mapWidth + firstCol))
			{
				posX -= stopDist - Math.abs(posY - oldPosY);
				posX = Math.max(posX, (firstCol + 1) * TileMap.tileWidth - boxRight);
				return;
			}
			if (isTilePassable(lastRow * TileMap.mapWidth + lastCol))
			{
				posX += stopDist - Math.abs(posY - oldPosY);
				posX = Math.min(posX, lastCol * TileMap.tileWidth - boxLeft);
				return;
			}
		}
	}

	/**
	 * Column and row are folded into one index without bounds checks, so a column outside
	 * 0..mapWidth-1 reads a neighbouring row.
	 */
	public final boolean isPassableAt(int col, int row)
	{
		return isTilePassable(row * TileMap.mapWidth + col);
	}

	// Tile 0 is solid; tile 9 blocks layer 0 and tile 8 blocks layer 2
	public final boolean isTilePassable(int index)
	{
		byte tileType = Scene.tileMap.tileTypes[index];
		// On layers other than 0 and 2, only tile 0 blocks.
		if (tileType != 0 && (layer != 0 || tileType != 9) && (layer != 2 || tileType != 8))
		{
			return true;
		}
		return false;
	}

	/**
	 * Drops the arguments and wanderer and disposes the Foe; sprite, trigger and position are
	 * kept.
	 */
	public final void release()
	{
		if (args != null)
		{
			args = null;
		}
		if (behavior != null)
		{
			behavior.dispose();
			behavior = null;
		}
		if (walker != null)
		{
			walker = null;
		}
	}
}
