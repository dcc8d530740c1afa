/*
 * Holds six values, read in order from a stream as signed shorts and widened to int.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ShortTriple 
{
    public int[] values = new int[6];

    public final void read(DataInputStream dataInputStream) throws IOException
    {
        for (int i = 0; i < values.length; i++)
        {
            values[i] = dataInputStream.readShort();
        }
    }
}
