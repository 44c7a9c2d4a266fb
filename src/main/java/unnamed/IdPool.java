package unnamed;

/**
 * Packed array-based map that assigns integer IDs to heterogeneous objects.
 */
public class IdPool
{

    /** Stored objects. */
    public Object[] items;
    /** Assigned IDs for each slot in items. */
    public int[] ids;
    /** Number of active slots currently holding an item. */
    public int size;
    /** Maximum number of tracked entries. */
    public int capacity;

    /**
     * Allocates a pool with the requested capacity and clears all entries.
     */
    public IdPool(int capacity)
    {
        this.capacity = capacity;
        this.items = new Object[capacity];
        this.ids = new int[capacity];
        this.clear();
    }

    /**
     * Adds a new object to the first free slot and assigns it the next ID.
     */
    public void add(Object item) 
    {
        if (this.size < this.capacity)
        {
            int idx;
            for (idx = 0; idx < this.capacity; ++idx)
            {
                if(this.items[idx] == null)
                {
                    // IDs are handed out as the count of active items, so they stay dense from 0
                    // to size - 1 while removeById renumbers them.
                    this.ids[idx] = this.size++;
                    this.items[idx] = item;
                    return;
                }
            }
        }
    }

    /**
     * Returns the object registered with the supplied identifier.
     */
    public Object getById(int id)
    {
        // Empty slots hold -1, so getById(-1) returns null from the first empty slot it finds.
        for(int i = 0; i < this.capacity; i++)
        {
            if(id == this.ids[i])
            {
                return this.items[i];
            }
        }

        return null;
    }

    /** Returns the count of currently active entries. */
    public int getSize()
    {
        return this.size;
    }

    /** Removes every item. */
    public void clear()
    {
        this.size = 0;
        for (int k = 0; k < this.capacity; ++k) {

            this.items[k] = null;
            this.ids[k] = -1;
        }
    }

    /**
     * Removes the item associated with id.
     *
     * @param id identifier assigned when added
     */
    public void removeById(int id)
    {
        int idx;

        for (idx = 0; idx < this.capacity; ++idx) {
            if (id == this.ids[idx]) {
                this.ids[idx] = -1;
                this.items[idx] = null;
                this.size--;
                break;
            }
        }

        // IDs above the removed one drop by one to keep them dense, so callers must refresh any
        // IDs they hold after a removal.
        for (idx = 0; idx < this.capacity; ++idx) {
            // This runs even if id was not found, so removing a missing id still renumbers every
            // higher ID.
            if (this.ids[idx] > id) {
                --this.ids[idx];
            }
        }
    }

    /**
     * Releases all tracked items.
     *
     */
    public void reset()
    {
        this.clear();
    }
}
