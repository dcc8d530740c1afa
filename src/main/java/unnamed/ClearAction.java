/*
 * Once the attached actor's animation has ended, clears its done flag and frees this particle
 * slot; without an actor it does nothing.
 */
package unnamed;

public final class ClearAction extends Entity
{
    public ClearAction(int slot)
    {
        super(slot);
    }

    public final void update()
    {
        if (actor == null)
        {
            return;
        }
        if (actor.animEnded)
        {
            actor.done = false;
            Actor.world.particles[slot] = null;
        }
    }
}
