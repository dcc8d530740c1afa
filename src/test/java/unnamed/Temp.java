/*
 * Creates a fresh, uniquely named temp directory to serve as a phone's home.
 */
package unnamed;

import java.io.File;

final class Temp
{
    static String dir() throws Exception
    {
        File f = File.createTempFile("phone", "");
        f.delete();
        f.mkdirs();
        return f.getAbsolutePath();
    }
}
