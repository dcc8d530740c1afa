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
		if (definition == null)
		{
			return;
		}
		else if (definition.animId == 0 && definition.animEnded)
		{
			definition.setAnim(3, false);
			return;
		}
		else if (definition.animId == 3 && definition.animEnded)
		{
			Actor.world.particles[typeId] = null;
		}
	}
}
