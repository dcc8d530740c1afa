/*
 * Holds random wandering state for a host actor. With more than two host args, args[0] is a range
 * in tiles and args[1] becomes host.stopDist; when both are positive the constructor bounds
 * wandering to a box that many tiles around the host, clamped to the map in pixels, and starts
 * inactive with actionTimer 10. chooseAction calls startWalk when randomInt(0, 1) gives 0 and
 * startIdle otherwise; a walk draws walkTime and a direction and plays animation 4 plus that
 * direction, while an idle draws a delay, clears the direction and plays animation 1.
 */
package unnamed;

public final class WanderBehavior
{
    Actor host = null;
    boolean active = true;
    public boolean visible = true;
    int wanderDir = -1;            // direction index (-1 = none)
    private int range = 0;         // wander range in tiles
    int minX = 0;
    int minY = 0;
    int maxX = 0;
    int maxY = 0;
    int walkTime = 0; // remaining walk time
    int actionTimer = 0; // delay before next wander action
    boolean enabled = true;

    public WanderBehavior(Actor host, int id)
    {
        this.host = host;
        active = true;
        if (this.host.args.length > 2)
        {
            active = false;
            actionTimer = 10;
            range = this.host.args[0];
            this.host.stopDist = this.host.args[1];
            if (range > 0 && this.host.stopDist > 0)
            {
                int mapPixelWidth = TileMap.mapWidth * TileMap.tileWidth;
                int mapPixelHeight = TileMap.mapHeight * TileMap.tileHeight;
                // Example: range 3, tile width 16 and host x 40 give minX -8, clamped to 0, and
                // maxX 88.
                minX = this.host.posX - range * TileMap.tileWidth;
                maxX = this.host.posX + range * TileMap.tileWidth;
                minY = this.host.posY - range * TileMap.tileHeight;
                maxY = this.host.posY + range * TileMap.tileHeight;
                minX = GraphicsUtils.clamp(minX, 0, mapPixelWidth - 1);
                maxX = GraphicsUtils.clamp(maxX, 0, mapPixelWidth - 1);
                minY = GraphicsUtils.clamp(minY, 0, mapPixelHeight - 1);
                maxY = GraphicsUtils.clamp(maxY, 0, mapPixelHeight - 1);
            }
            else
            {
                active = true;
            }
        }
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    void chooseAction()
    {
        if (GraphicsUtils.randomInt(0, 1) == 0)
        {
            startWalk();
        }
        else
        {
            startIdle();
        }
    }

    void startWalk()
    {
        walkTime = GraphicsUtils.randomInt(20, 60);
        wanderDir = GraphicsUtils.randomInt(0, 3);
        actionTimer = 0;
        host.setAnim(4 + wanderDir, false);
    }

    void startIdle()
    {
        actionTimer = GraphicsUtils.randomInt(10, 30);
        wanderDir = -1;
        host.setAnim(1, false);
    }
}
