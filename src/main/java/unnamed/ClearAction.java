package unnamed;

public final class ClearAction extends Entity
{
    public ClearAction(int idx)
    {
        super(idx);
    }

    public final void update()
    {
        if (definition == null)
        {
            return;
        }
        // Frees its world slot once the animation finishes.
        if (definition.animEnded)
        {
            definition.done = false;
            Actor.world.particles[typeId] = null;
        }
    }
}
