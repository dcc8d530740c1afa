/*
 * Replaces values with an array read from the stream: a signed 16-bit count, then that many
 * big-endian shorts; a negative count throws.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ShortArrayReader
{
    public short[] values = null;

    public final void read(DataInputStream in) throws IOException
    {
        values = new short[in.readShort()];
        for (int i = 0; i < values.length; ++i)
        {
            values[i] = in.readShort();
        }
    }
}
