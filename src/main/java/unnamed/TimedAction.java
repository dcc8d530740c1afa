package unnamed;

public final class TimedAction extends Entity
{
    int countdown = 0;

    public TimedAction(int idx)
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
            // Once the countdown runs out, the animation starts; when it finishes, the entity
            // frees its world slot.
            if (countdown <= 0)
            {
                definition.done = true;
                definition.setAnim(0, false);
            }

            if (definition.animEnded)
            {
                definition.done = false;
                Actor.world.particles[typeId] = null;
            }

            --countdown;
        }
    }
}
