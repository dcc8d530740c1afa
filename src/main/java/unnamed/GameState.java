/*
 * Screen contract the main loop drives: enter, exit, per-frame update, render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameState
{
    public void enter();
    public void exit();
    public void update();
    public void render(Graphics g);
}
