package unnamed;

/**
 * A label of the map screen: its text and where it is drawn.
 */
public final class Record {

    public String text = null;
    public int x = 0;
    public int y = 0;
}
