/*
 * Holds one rectangle as x, y, width and height, read as four shorts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RectShape
{
	public int[] coords = new int[4];
	
	public final void read(DataInputStream _stream) throws IOException
	{
		for (int i = 0; i < coords.length; i++)
		{
			coords[i] = _stream.readShort();
		}
	}
}
