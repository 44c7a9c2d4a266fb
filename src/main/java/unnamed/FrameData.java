package unnamed;

/**
 * Fixed-size int buffer with a position and a flag.
 */
public class FrameData
{
    /**  Maximum number of entries stored in values. */
    public int count;
    /** Stored values. */
    public int[] values;
    /** Current position in values. */
    public int cursor;
    /** Completion flag. */
    public boolean finished;

    /**
     * Allocates storage for count entries and rewinds the cursor.
     */
    public FrameData(int count)
    {
        this.count = count;
        this.values = new int[count];
        this.cursor = 0;
        this.finished = false;
    }
}
