/*
 * Lets animation 0 run to its end, then plays animation 3, then removes its own entry from the
 * world's particle slots.
 */
package unnamed;

public final class SlotCleanupTask extends Entity
{
	public SlotCleanupTask(int slot)
	{
		super(slot);
	}
	
	public final void update()
	{
		if (actor == null)
		{
			return;
		}
		else if (actor.animId == 0 && actor.animEnded)
		{
			actor.setAnim(3, false);
			return;
		}
		else if (actor.animId == 3 && actor.animEnded)
		{
			Actor.world.particles[slot] = null;
		}
	}
}
