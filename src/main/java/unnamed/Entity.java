package unnamed;

public abstract class Entity
{
	Actor definition = null;

	public int typeId = 0;

	public Entity()
	{
	}

	public Entity(int iType)
	{
		this.typeId = iType;
		// typeId must be a valid index into Actor.world.particles.
		this.definition = Actor.world.particles[this.typeId];
	}

	public abstract void update();
}
