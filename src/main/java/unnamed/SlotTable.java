package unnamed;

public class SlotTable {
	public int size;
	public int[] ids;
	public int[] levels;
	public int[] counts;
	public int[] timers;
	public int[] states;
	public FramePart primaryList;
	public FramePart secondaryList;
	boolean ready;

	public SlotTable(int count) {
		// All five arrays have length count, and index i across them describes one slot.
		size = count;
		ids = new int[count];
		levels = new int[count];
		counts = new int[count];
		timers = new int[count];
		states = new int[count];
		primaryList = new FramePart();
		secondaryList = new FramePart();
		ready = false;
	}
}
