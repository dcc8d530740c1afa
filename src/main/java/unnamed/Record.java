package unnamed;

/**
 * Plain data holder with public fields and no behaviour.
 */
public final class Record {

    public String text = null;
    public int count = 0;
    public int total = 0;
}
