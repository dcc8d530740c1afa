/*
 * Waits while countdown runs down, then sets the actor done; from then on each frame either moves
 * the actor or, once posZ is zero or less, switches to animation 1 and frees the particle slot
 * when it ends. While done is false nothing moves.
 */
package unnamed;

public final class TimerAction extends Entity
{
    int countdown = 0;

    public TimerAction(int slot)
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
            }

            --countdown;
            if (!actor.done)
            {
                return;
            }
            else
            {
                if (actor.posZ <= 0)
                {
                    actor.setAnim(1, false);
                    if (actor.animEnded)
                    {
                        Actor.world.particles[slot] = null;
                    }
                }
                else
                {
                    actor.move();
                }
            }
        }
    }
}
