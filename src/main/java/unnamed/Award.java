/*
 * Drives a pickup dropped into the world: createAward fills the first free projectile slot with an
 * Actor whose trigger is a new Award, and update steps that award through its phases. It glides
 * the drop to a landing spot, waits for the player to touch it, grants an item or coins and tells
 * the quest systems, then flies it toward GameLogic's position and on to a point offset from the
 * camera before clearing the actor's done flag. Positions live in 8-bit fixed point and are copied
 * back to the actor in whole pixels each moving frame; moveTo must come before setVelocity, which
 * reads the current target.
 */
package unnamed;

public final class Award
{
    Actor actor = null;
    int itemId = 0;
    int phase = 0;   // 0 = dropping, 1 = waiting for pickup, 2-3 = flying away
    int posX = 0;    // positions, targets and velocities are fixed point (<< 8)
    int posY = 0;
    int posZ = 0;
    int targetX = 0;
    int targetY = 0;
    int targetZ = 0;
    int velX = 0;
    int velY = 0;
    int velZ = 0;

    private Award(Actor actor, int itemId)
    {
        this.actor = actor;
        this.itemId = itemId;
    }

    /**
     * Takes pixel coordinates: the actor gets x and y with z forced to 0, while the award keeps
     * all three scaled by 256 for its own motion.
     */
    public final void moveTo(int x, int y, int z)
    {
        actor.setTarget(x, y, 0);
        targetX = x << 8;
        targetY = y << 8;
        targetZ = z << 8;
    }

    /**
     * Splits speed pixels per frame across the axes in proportion to the remaining offset; the
     * distance uses only x and y, so z is scaled by the ground distance. Example: if the sqrt
     * helper gives the Euclidean length, an offset of 30,40 pixels is 7680,10240, dist 12800, step
     * 2048, so velX is 1228 and velY 1638, about 4.8 and 6.4 pixels a frame.
     */
    public final void setVelocity(int speed)
    {
        long dx = targetX - posX;
        long dy = targetY - posY;
        long dz = targetZ - posZ;
        int dist;
        if ((dist = GraphicsUtils.sqrt(dx * dx + dy * dy)) <= 0)
        {
            // With no ground offset the divisor would be zero; dist 1 makes the x and y velocities
            // zero.
            dist = 1;
        }

        int step = speed << 8;
        velX = (int) dx * step / dist;
        velY = (int) dy * step / dist;
        velZ = (int) dz * step / dist;
    }

    public final void update()
    {
        boolean arriveX = true;
        switch (phase)
        {
            // While chasing GameLogic's position the target and velocity are recomputed every
            // frame, so the drop follows that position as it moves.
            case 2:
                moveTo(GameLogic.posX >> 16, (GameLogic.posY >> 16) + 2, 56);
                setVelocity(12);
                // falls through to the movement step
            case 0:
            case 3:
                // An axis within one step snaps onto its target with zero velocity, so it never
                // overshoots; arriveX stays true only if all three axes snap this frame.
                if (Math.abs(posX - targetX) <= Math.abs(velX))
                {
                    velX = 0;
                    posX = targetX;
                }
                else
                {
                    arriveX = false;
                }

                if (Math.abs(posY - targetY) <= Math.abs(velY))
                {
                    velY = 0;
                    posY = targetY;
                }
                else
                {
                    arriveX = false;
                }

                if (Math.abs(posZ - targetZ) <= Math.abs(velZ))
                {
                    velZ = 0;
                    posZ = targetZ;
                }
                else
                {
                    arriveX = false;
                }

                posX += velX;
                posY += velY;
                posZ += velZ;
                // actor.trigger is the award createAward attached, so the actor is placed at this
                // award's position in whole pixels.
                actor.posX = actor.trigger.posX >> 8;
                actor.posY = actor.trigger.posY >> 8;
                actor.posZ = actor.trigger.posZ >> 8;
                // On arrival phase 0 becomes 1 and the drop settles; phase 2 retargets to 240,320
                // past the camera origin at speed 20 and becomes 3; phase 3 ends by clearing done,
                // which createAward set.
                if (arriveX)
                {
                    switch (phase)
                    {
                        case 0:
                            ++phase;
                            actor.setStandLayer();
                            break;
                        case 2:
                            moveTo(240 + TileMap.cameraX, 320 + TileMap.cameraY, 0);
                            setVelocity(20);
                            ++phase;
                            break;
                        case 3:
                            actor.done = false;
                    }
                }
                break;
            case 1:
                // Phase 1 does nothing until Actor.collides reports the drop touching
                // Actor.player.
                if (Actor.collides(actor, Actor.player, 0))
                {
                    int reward = 0;
                    // Ids 0 to 6 map to fixed inventory ids with a pickup message, 7 and 8 pay
                    // coins instead, and any other id is added as itself with no message.
                    switch (itemId)
                    {
                        case 0:
                        case 1:
                        case 2:
                            Colors.addItem(itemId + 81, 1);
                            GameLogic.addMessage(itemId + 81, 1);
                            break;
                        case 3:
                            Colors.addItem(60, 1);
                            GameLogic.addMessage(60, 1);
                            break;
                        case 4:
                            Colors.addItem(61, 1);
                            GameLogic.addMessage(61, 1);
                            break;
                        case 5:
                            Colors.addItem(63, 1);
                            GameLogic.addMessage(63, 1);
                            break;
                        case 6:
                            Colors.addItem(62, 1);
                            GameLogic.addMessage(62, 1);
                            break;
                        case 7:
                            reward = 8;
                            break;
                        case 8:
                            reward = 100;
                            break;
                        default:
                            Colors.addItem(itemId, 1);
                            break;
                    }

                    if (reward > 0)
                    {
                        int oldCoins = GameLogic.coins;
                        GameLogic.coins += reward;
                        // bonusRemainder carries hundredths of a bonus. Reward 8 at coinBonus 25
                        // adds 200, giving 2 extra coins and leaving a remainder of 0.
                        if ((GameLogic.bonusRemainder += reward * GameLogic.coinBonus) >= 100)
                        {
                            int bonus = GameLogic.bonusRemainder / 100;
                            GameLogic.coins += bonus;
                            GameLogic.bonusRemainder -= bonus * 100;
                        }

                        // The message shows the total gained, bonus included: reward 8 with 2
                        // bonus coins reports 10.
                        GameLogic.addMessage(9001, GameLogic.coins - oldCoins);
                    }

                    // Advancing past phase 1 makes the grant and both quest notifications happen
                    // only once per drop.
                    QuestBoard.instance.onAction(1, itemId, -1, -1);
                    QuestManager.shared.advanceObjective(itemId, 1);
                    ++phase;
                }
                break;
        }
    }

    /**
     * Uses the first null projectile slot and spawns nothing when all are full. step records how
     * far setup got for the caught-exception log, and the slot is filled last, so a failure leaves
     * it empty.
     */
    public static void createAward(int itemId, int x, int y, boolean scatter)
    {
        int step = 0;
        try
        {
            for (int slot = 0; slot < Actor.world.projectiles.length; ++slot)
            {
                if (Actor.world.projectiles[slot] == null)
                {
                    step = 1;
                    int targetX = 0;
                    int targetY = 0;
                    int z;
                    if (scatter)
                    {
                        int tries = 10;
                        boolean found = false;
                        // Scattered drops start 34 above ground and fall to a random nearby
                        // landing spot at z 0.
                        z = 34;
                        step = 2;

                        // pick a random spot around the origin, at most ten attempts
                        for (; !found && --tries >= 0; found = Actor.player.isPassableAt(targetX / TileMap.tileWidth, targetY / TileMap.tileHeight))
                        {
                            int radius = GraphicsUtils.randomInt(10, 40);
                            int angle = GraphicsUtils.randomInt(0, 360);
                            // cos and sin are treated as scaled by 4096, so the offset is radius
                            // pixels along angle; the result is clamped onto the map before the
                            // tile test.
                            int rawX = x + GraphicsUtils.cos(angle) * radius / 4096;
                            int rawY = y + GraphicsUtils.sin(angle) * radius / 4096;
                            targetX = GraphicsUtils.clamp(rawX, 0, TileMap.mapPixelWidth - 1);
                            targetY = GraphicsUtils.clamp(rawY, 0, TileMap.mapPixelHeight - 1);
                        }

                        // The loop stops at the first candidate on a passable tile. After ten
                        // misses the drop lands on the origin.
                        if (!found)
                        {
                            targetX = x;
                            targetY = y;
                        }

                        step = 3;
                    }
                    else
                    {
                        // Unscattered drops start on the ground at their target, so the first
                        // update finds them arrived and moves to phase 1.
                        targetX = x;
                        targetY = y;
                        z = 0;
                    }

                    ++Actor.world.spawnCount;
                    Actor drop;
                    (drop = new Actor()).animId = 117;
                    drop.boxLeft = -28;
                    drop.boxTop = -36;
                    drop.boxRight = 28;
                    drop.boxBottom = 0;
                    step = 4;
                    // Ids found in this table use effect 12 with their table index as animation;
                    // others use effect 11 with the id as animation, capped at 9.
                    int animIndex = GraphicsUtils.indexOf(new short[]{-1, 101, 102, 103, 104, 105, 107, 108, 109, 110, 111, 112, 113, 114, 117, 118}, itemId);
                    step = 5;
                    if (animIndex >= 0)
                    {
                        step = 6;
                        drop.sprite = Skill.getEffect(12);
                        drop.setAnim(animIndex, false);
                    }
                    else
                    {
                        step = 7;
                        drop.sprite = Skill.getEffect(11);
                        if (itemId >= 9)
                        {
                            drop.setAnim(9, false);
                        }
                        else
                        {
                            drop.setAnim(itemId, false);
                        }
                    }

                    step = 8;
                    drop.done = true;
                    drop.trigger = new Award(drop, itemId);
                    Award award = drop.trigger;
                    // Actor and fixed-point position both start at the origin before moveTo and
                    // setVelocity, because setVelocity reads posX, posY and posZ.
                    award.actor.setPosition(x, y, z);
                    award.posX = x << 8;
                    award.posY = y << 8;
                    award.posZ = z << 8;
                    drop.trigger.moveTo(targetX, targetY, 0);
                    drop.trigger.setVelocity(8);
                    step = 9;
                    Actor.world.projectiles[slot] = drop;
                    return;
                }
            }

        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append("Award.createAward() :: ").append(e).append(" test_id = ").append(step).toString());
        }
    }
}
