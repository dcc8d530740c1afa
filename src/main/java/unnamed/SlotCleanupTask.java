package unnamed;

public final class SlotCleanupTask extends Entity
{
	public SlotCleanupTask(int _index)
	{
		super(_index);
	}
	
	/**
	 * Plays animation 3 after animation 0 ends, then removes itself from the world's entity table.
	 */
	public final void update()
	{
		if (actor == null)
		{
			return;
		}
		else if (actor.animId == 0 && actor.animFinished)
		{
			actor.setAnim(3, false);
			return;
		}
		else if (actor.animId == 3 && actor.animFinished)
		{
			Actor.world.entities[index] = null;
		}
	}
}
