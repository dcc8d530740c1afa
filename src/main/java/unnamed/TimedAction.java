/*
 * Once countdown reaches zero, marks the actor done and calls setAnim(0) every frame; after its
 * animation ends, clears done and frees the particle slot.
 */
package unnamed;

public final class TimedAction extends Entity
{
    int countdown = 0;

    public TimedAction(int slot)
    {
        super(slot);
    }

    public final void update()
    {
        if (actor == null)
        {
            return;
        }
        else
        {
            if (countdown <= 0)
            {
                actor.done = true;
                actor.setAnim(0, false);
            }

            if (actor.animEnded)
            {
                actor.done = false;
                Actor.world.particles[slot] = null;
            }

            --countdown;
        }
    }
}
