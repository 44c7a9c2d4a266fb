package unnamed;

/**
 * Fixed-size int buffer with a position and a flag.
 */
public class FrameData
{
    /**  Maximum number of entries stored in spriteIndices. */
    public int count;
    /** Sprite indices of this action's frames. */
    public int[] spriteIndices;
    /** Current position in spriteIndices. */
    public int cursor;
    /** Completion flag. */
    public boolean finished;

    /**
     * Allocates storage for count entries and rewinds the cursor.
     */
    public FrameData(int count)
    {
        this.count = count;
        this.spriteIndices = new int[count];
        this.cursor = 0;
        this.finished = false;
    }
}
