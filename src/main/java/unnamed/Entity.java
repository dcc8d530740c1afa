package unnamed;

public abstract class Entity
{
	Actor actor = null;

	public int slot = 0;

	public Entity()
	{
	}

	public Entity(int slot)
	{
		this.slot = slot;
		// slot must be a valid index into Actor.world.particles.
		this.actor = Actor.world.particles[this.slot];
	}

	public abstract void update();
}
