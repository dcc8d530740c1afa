package unnamed;

/**
 * Flies to its target, then circles it, adding a hitbox on arrivals. slot is the Actor.world.particles
 * slot it clears.
 */
public final class Chaser extends Entity
{
	int state = 0;
	int ttl = 0;
	int hits = 0;
	int heading = 0;
	public Actor target = null;
	
	public Chaser(int slot)
	{
		super(slot);
	}	
	
	
	public final void update()
	{
		if(actor == null)return;
		
		switch(state)
		{
		case 0:
			
			// head for the target, or for a random point around the player
			
			int tx = 0, 
				ty = 0;
			
			if(target == null)
			{
					// Works with 8 fractional bits: posX >> 8 keeps 8 of the 16, and a dist of 30
					// becomes 7680.
					int dist = GraphicsUtils.randomInt(24,36) << 8,
							angle = GraphicsUtils.randomInt(0, 360);
					
					tx = (GameLogic.posX >> 8) + (dist * GraphicsUtils.cos(angle)) / 4096;
					ty = (GameLogic.posY >> 8) + (dist * GraphicsUtils.sin(angle)) / 4096;
			} else {
				tx = (target.posX << 8);
				ty = (target.posY << 8);
				target.behavior.display=this;
			}
			
			actor.setTarget(tx >> 8, ty >> 8, 0);
			actor.setVelocity(10);
			
			state = 2;	
			break;
		case 1:
			// target is tested first so a null is never dereferenced; animFinished 4 also counts
			// as lost.
			if(target == null||target.behavior.mode==4)
			{
				target = Skill.getAimFoe();
				
				state = 0;
				break;
			}
				
			// Each lap moves 144 degrees to a point 20 px from the target, since 5*1024 in 8-bit
			// fixed point is 20 px.
			heading += 144;
			
			tx = (target.posX << 8) + ((5*1024) * GraphicsUtils.cos(heading)) / 4096;
			ty = (target.posY << 8) + ((5*1024) * GraphicsUtils.sin(heading)) / 4096;
			
			actor.setTarget(tx >> 8, ty >> 8, 0);
			actor.setVelocity(10);
			
			state = 2;
		break;
		}
		
		actor.posX += actor.velX;
		actor.posY += actor.velY;
		
		boolean onTarget = false;
		
		// Arrival is when either moving axis is within one step; the position then snaps to the
		// target.
		if( (actor.velX != 0 && Math.abs(actor.posX - actor.targetX) <= Math.abs(actor.velX)) ||
			(actor.velY != 0 && Math.abs(actor.posY - actor.targetY) <= Math.abs(actor.velY)))
		{
			actor.velX = actor.velY = 0;
			actor.posX = actor.targetX;
			actor.posY = actor.targetY;
			
			// arrived...
			state = 1;
			onTarget = true;
			
			// add a hitbox here
			short	x = (short)(actor.posX - 20),
					y = (short)(actor.posY - 40),
					
					width = 40,
					height = 40,
					
					range = (short)(GameLogic.stats[1] / 20);
			
			short[] boundbox = {x,y,width,height,range, 0, 4};
			
			// No hitbox once hits is below 2.
			if(hits < 2) boundbox = null;
			
			if(boundbox != null) GameLogic.queueDelayedEffect(boundbox);
		}
		
		// A ttl of 40 clears the slot after 41 updates, whatever hits remain, and releases the
		// target's trigger.
		if(--ttl < 0)
		{
			if(target != null)target.behavior.display=null;
			Actor.world.particles[slot] = null;
		}
		
		if(target != null && onTarget == true )
		{		
			// A hits of 10 allows 11 arrivals at a target before the slot clears and the target's
			// trigger is released.
			if(--hits < 0 )
			{			
				if(target != null)target.behavior.display=null;
				Actor.world.particles[slot] = null;
			}
		}
	}
}
