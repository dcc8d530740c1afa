/*
 * Draws a button from its inherited bounds, label and type, and reads one from a stream. typeId -1
 * gives an outline and any other value a rounded fill; when MapNavigator.currentRoom equals kind,
 * the shared player actor is drawn and animated at the button centre inside the screen clip, and
 * the earlier clip is restored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuButton extends MapSlot
{
    public byte[] data = null;

    public final void draw(Graphics g, int offX, int offY)
    {
        g.setColor(Colors.palette[0]);
        if (typeId == -1)
        {
            g.drawRect(bounds[0] + offX, bounds[1] + offY, bounds[2], bounds[3]);
        }
        else
        {
            g.fillRoundRect(bounds[0] + offX, bounds[1] + offY, bounds[2], bounds[3], 200, 200);
        }

        g.setColor(16711680);
        g.setFont(GraphicsUtils.fontSmall);
        g.drawString(super.label, bounds[0] + bounds[2] / 2 + offX, bounds[1] + (bounds[3] - GraphicsUtils.fontSmallHeight >> 1) + offY, 17);
        if (MapNavigator.currentRoom == kind)
        {
            int centerX = bounds[0] + bounds[2] / 2 + offX;
            int centerY = bounds[1] + bounds[3] / 2 + offY;
            int[] savedClip = GraphicsUtils.intersectClip(g, 0, 0, 240, 320);
            MapNavigator.playerActor.setPosition(centerX, centerY, 0);
            MapNavigator.playerActor.renderAt(g, 0, 0);
            MapNavigator.playerActor.advanceFrame();
            g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
        }
    }

    public final void readFrom(DataInputStream in) throws IOException
    {
        super.readFrom(in);
        // The length is a signed byte, so the block holds at most 127 bytes.
        data = new byte[in.readByte()];
        in.readFully(data);
    }
}
