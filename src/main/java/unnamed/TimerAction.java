package unnamed;

public final class TimerAction extends Entity
{
    int countdown = 0;

    public TimerAction(int idx)
    {
        super(idx);
    }

    public final void update()
    {
        if (definition == null)
        {
            return;
        }
        else
        {
            // When the countdown runs out, the actor falls via move() until posZ reaches 0. It
            // then plays animation 1 and frees its slot once that ends.
            if (countdown <= 0)
            {
                definition.done = true;
            }

            --countdown;
            if (!definition.done)
            {
                return;
            }
            else
            {
                if (definition.posZ <= 0)
                {
                    definition.setAnim(1, false);
                    if (definition.animEnded)
                    {
                        Actor.world.particles[typeId] = null;
                    }
                }
                else
                {
                    definition.move();
                }
            }
        }
    }
}
