/*
 * Turns a skill action id into particle effects in Actor.world.particles, each driven by its
 * decoration object, plus hitbox records queued through GameLogic.queueDelayedEffect. perform
 * reads the player's position, facing and stats[1] from GameLogic and fills free particle slots.
 * updateAll then ticks every occupied slot's decoration, and clearAll empties the array. Apart
 * from action 74, a hitbox is queued only together with a spawned effect, so a full particle array
 * drops the hit as well.
 */
package unnamed;

/**
 * Spawns skill effects into free slots of Actor.world.particles and adds hitboxes of 7 shorts:
 * x, y, width, height, a value from stats[1], 0, then 4 or a per-effect number.
 */
final public class ActionDispatcher
{
	/**
	 * Created by the static initializer below; perform is an instance method, so it is reached
	 * through this object.
	 */
	static public ActionDispatcher instance = null;
	
	static
	{
		if(instance == null) instance = new ActionDispatcher();
	}
	
	private int actionId = -1;
	
	/**
	 * Ids 74 to 80 have cases below; any other id only updates actionId. Only action 76 uses foe,
	 * and a null foe makes it do nothing.
	 */
	public final void perform(int actionId, Foe foe)
	{	
		this.actionId = actionId;
	
		switch(this.actionId)
		{		
			case 74:
			{
				int delay = 1;
				
				// Up to six effects are spawned, with countdowns 0 to 5, one delay step apart.
				final int FX_COUNT = 6;
				
				final Actor[] effects = Actor.world.particles;
				
				// deltas
				int dx = 0, dy = 0;
				
				// Unit step in the facing direction: 0 is negative y, 1 positive y, 2 negative x
				// and 3 positive x. Any other facing leaves both at zero and stacks the effects on
				// the player.
				switch(GameLogic.facing)
				{
					case 0:
						dy = -1;
						break;
					case 1:
						dy = +1;
						break;
					
					case 2:
						dx = -1;
						break;
					
					case 3:
						dx = +1;
						break;
				}
								
				// spawn the delayed effects in a row
				
				int nFires = 0;
				int nCount = FX_COUNT;
				
				for( int i = 0; i < effects.length; i++)
				{
					if(effects[i] != null) continue;
					
					// nCount starts at 6 and drops once per free slot found, so the seventh free
					// slot ends the loop. Occupied slots are passed over without using up the
					// count.
					if(--nCount < 0) break;
					
					effects[i] = new Actor();
					effects[i].sprite = Skill.getEffect(0);
					effects[i].done = false;
					effects[i].decoration = new TimedAction( i);
					((TimedAction)effects[i].decoration).countdown = (nFires) * delay;
					
					// Effect n, counting from 0, sits (n+1)*30 units ahead: 30, 60, ..., 180. The
					// >> 16 drops the low 16 bits of the player's position.
					effects[i].posX = (GameLogic.posX >> 16) + ((nFires+1) * 30) * dx;
					effects[i].posY = (GameLogic.posY >> 16) + ((nFires+1) * 30) * dy;
							
					++nFires;
				}
				
				short[] rake = {45, 180};
				// For stats[1] = 150, damage is 150/10 + 10 = 25.
				short damage = (short) (GameLogic.stats[1] / 10 + 10);

				// bounding box of the rake in front of the player
				short[] faceangle = {270, 90, 180, 0};

				// Each trig product is divided by 4096 to bring it to whole units. For facing 3
				// (angle 0), with sin 0 and cos 4096, this gives x0 = px, y0 = py + 45, x1 = px +
				// 180 and y1 = py - 45.
				short x0 = (short) ((GameLogic.posX >> 16) + rake[0] * GraphicsUtils.sin(faceangle[GameLogic.facing]) / 4096);
				short y0 = (short) ((GameLogic.posY >> 16) + rake[0] * GraphicsUtils.cos(faceangle[GameLogic.facing]) / 4096);
				short x1 = (short) ((GameLogic.posX >> 16) - rake[0] * GraphicsUtils.sin(faceangle[GameLogic.facing]) / 4096 + rake[1] * GraphicsUtils.cos(faceangle[GameLogic.facing]) / 4096);
				short y1 = (short) ((GameLogic.posY >> 16) - rake[0] * GraphicsUtils.cos(faceangle[GameLogic.facing]) / 4096 + rake[1] * GraphicsUtils.sin(faceangle[GameLogic.facing]) / 4096);
				// min and max put the corners in order for any facing, so width and height are
				// never negative; the facing 3 example gives left px, top py - 45, 180 wide and 90
				// high.
				short left = (short) Math.min(x0, x1);
				short top = (short) Math.min(y0, y1);
				short boxWidth = (short) (Math.max(x0, x1) - left);
				short boxHeight = (short) (Math.max(y0, y1) - top);

				short[] atk = { left, top, boxWidth, boxHeight, damage, 0, 4 };
				// Queued once for the whole row, however many effects found a slot.
				GameLogic.queueDelayedEffect(atk);
				break;
			}	
			
			case 76:
				if( foe != null) foe.startDamageOverTime();
				break;
				
			case 77:
				// Heals only while the prompt is up, and clears it first, so a second 77 does
				// nothing until showPrompt is set again.
				if(GameLogic.showPrompt == true)
				{
					GameLogic.showPrompt = false;
					GameLogic.heal();
				}
				break;
			case 75:
			{	
				final Actor[] effects = Actor.world.particles;
					
				// spawn the effect in front of the player
					
				for( int i = 0; i < effects.length; i++)
				{
					// The break at the end leaves the loop after one spawn, so only the first free
					// slot is used; with no free slot, neither the effect nor its hitbox is made.
					if(effects[i] != null) continue;
						
					effects[i] = new Actor();
					effects[i].sprite = Skill.getEffect(2);
					effects[i].done = true;
					effects[i].decoration = new ClearAction(i);
					
					int length = 60;
					
					int dx = 0;
					int dy = 0;
					switch(GameLogic.facing)
					{
						case 0:
							dy=-length;
							break;
						case 1:
							dy=length;
							break;
						case 2:
							dx=-length;
							break;
						case 3:
							dx=length;
							break;
					}
					
					effects[i].posX = (GameLogic.posX >> 16) + dx;
					effects[i].posY = (GameLogic.posY >> 16) + dy;
					
					// add a hitbox area
					
					short	x = (short)(effects[i].posX - 20),
							y = (short)(effects[i].posY - 40);
					
					// The 40 by 40 box is centred on the effect in x and ends at its y, so it
					// reaches 40 units above it.
					short nWidth = 40,
						  nHeight = 40;
					
					// For stats[1] = 90, damage is 90/9 + 20 = 30.
					short damage = (short)(GameLogic.stats[1] / 9 + 20);
					
					short[] boundbox = {x,y,nWidth,nHeight,damage,0,4};
					
					GameLogic.queueDelayedEffect(boundbox);
					break;
				}
			}
				break;
				
			case 78:
			{
				Actor[] effects = Actor.world.particles;
				for(int i = 0; i < effects.length; ++i)
				{
					// This action queues no hitbox itself; Chaser.update queues one on each
					// arrival while hits is 2 or more.
					if(effects[i] != null) continue;
					
					effects[i] = new Actor();
					effects[i].sprite = Skill.getEffect(1);
					effects[i].done = true;
					// hits and ttl are counted down by Chaser.update, which also handles a null
					// target from Skill.getAimFoe.
					effects[i].decoration = new Chaser(i);
					((Chaser)effects[i].decoration).heading = GraphicsUtils.randomInt(0, 360);
					((Chaser)effects[i].decoration).hits = 10;
					((Chaser)effects[i].decoration).ttl = 40;
					((Chaser)effects[i].decoration).target = Skill.getAimFoe();
					((Chaser)effects[i].decoration).state = 0;			
							
					effects[i].setPosition((GameLogic.posX >> 16), (GameLogic.posY >> 16), 0);
					break;
				}
			}
				break;
			case 79:
			{
				Actor[] effects = Actor.world.particles;
				for(int i = 0; i < effects.length; ++i)
				{
					if(effects[i] != null) continue;
					
					effects[i] = new Actor();
					effects[i].sprite = Skill.getEffect(4);
					effects[i].done = true;
					effects[i].decoration = new SlotCleanupTask(i);
							
					// find aim target
					int aimx = 0,
						aimy = 0;
							
					// With no foe to aim at, the strike lands at a random point 12 to 36 units
					// from the player.
					Actor target = Skill.getAimFoe();
							
					if(target == null)
					{
						int angle = GraphicsUtils.randomInt(0, 360),
							dist  = GraphicsUtils.randomInt(12,36);
									
						aimx = (GameLogic.posX >> 16) + (dist * GraphicsUtils.cos(angle)) / 4096;
						aimy = (GameLogic.posY >> 16) + (dist * GraphicsUtils.sin(angle)) / 4096;
					} else {
						aimx = target.posX;
						aimy = target.posY;
					}
							
					// The value is stats[1]/8 with no base amount, so 80 gives 10.
					short	sX      = (short) (aimx - 25),
							sY      = (short) (aimy - 50),
							sWidth  = 50,
							sHeight = 50,
							sRange  = (short) (GameLogic.stats[1] / 8);
							
					short[] boundbox = {sX,sY, sWidth, sHeight, sRange, 0, 4};
					
					// add hitbox records
					GameLogic.queueDelayedEffect(boundbox);
							
					effects[i].setPosition(aimx, aimy, 0);
					effects[i].setAnim( 0, true);
					break;
				}
			}	
				break;
			case 80:
			{
				int delay = 1;
				
				final int FX_COUNT = 3;
				
				final Actor[] effects = Actor.world.particles;
				
				// deltas
				int dx = 0, dy = 0;
				int gotoposX = 0, gotoposY = 0;
				int dist = 0;
				int angle=45;
				
				// The centre point lies 60 units ahead; each of the three effects is scattered
				// around it.
				switch(GameLogic.facing)
				{
					case 0:
						dy = -60;
						break;
					case 1:
						dy = +60;
						break;
					
					case 2:
						dx = -60;
						break;
					
					case 3:
						dx = +60;
						break;
				}
								
				// spawn the effects around the point in front of the player
				
				int nFires = 0;
				int nCount = FX_COUNT;
				
				for( int i = 0; i < effects.length; i++)
				{
					if(effects[i] != null) continue;
					
					if(--nCount < 0) break;
					
					effects[i] = new Actor();
					effects[i].sprite = Skill.getEffect(3);
					effects[i].done = false;
					effects[i].decoration = new TimerAction( i);
					((TimerAction)effects[i].decoration).countdown = (nFires) * delay;
					
					// Offsets of 16 to 32 units at angles 45, 165 and 285, since angle steps by
					// 120 only after a spawn.
					dist = GraphicsUtils.randomInt(16, 32);
					gotoposX = (GameLogic.posX >> 16) + dx +((dist * GraphicsUtils.cos(angle)) / 4096);
					gotoposY = (GameLogic.posY >> 16) + dy +((dist * GraphicsUtils.sin(angle)) / 4096);
					
					effects[i].setAnim( 0, true);
					// start position, target and speed
					effects[i].setPosition(gotoposX-80, gotoposY, 160);
					effects[i].setTarget( gotoposX , gotoposY, 0);
					effects[i].setVelocity(16);
					
					// add a hitbox area
					short	sX = (short)(gotoposX - 25),
							sY = (short)(gotoposY - 50);
							
					short	sWidth = 50,
							sHeight = 50,
							sRange = (short)(GameLogic.stats[1] / 8);
							
					// The last field is 5, 6 and 7 for the three effects, where the other hitboxes
					// use 4.
					short[] boundbox = {sX,sY,sWidth,sHeight,sRange,0,(short)(nFires+5)};
							
					// add hitbox records
					GameLogic.queueDelayedEffect(boundbox);
					angle+=120;
					++nFires;
				}
			}
				
				break;
		}	
				
	}
	
	/**
	 * Every spawn in perform sets a decoration, so occupied slots always have one. A decoration
	 * may null its own slot during update, as Chaser does; the loop reads the array again at each
	 * step.
	 */
	static public void updateAll()
	{
		Actor[] effects = Actor.world.particles;
		for(int i = 0; i < effects.length; ++i)
		{
			if(effects[i] == null)continue;
			effects[i].decoration.update();
		}
	}
	
	/**
	 * Slots are emptied without calling their decorations, so effects still counting down never
	 * run again.
	 */
	static public void clearAll()
	{
		Actor[] effects = Actor.world.particles;
		for(int i = 0; i < effects.length; ++i)
		{
			Actor.world.particles[i] = null;
		}
	}
	
}
