/*
 * Holds size parallel per-slot arrays (image index, part index, transform, x and y offset) plus
 * two FramePart rectangles; hasPrimaryRect starts false.
 */
package unnamed;

public class SlotTable {
	public int size;
	public int[] imageIndices;
	public int[] partIndices;
	public int[] transforms;
	public int[] xOffsets;
	public int[] yOffsets;
	public FramePart primaryRect;
	public FramePart boundingBox;
	boolean hasPrimaryRect;

	public SlotTable(int count) {
		size = count;
		imageIndices = new int[count];
		partIndices = new int[count];
		transforms = new int[count];
		xOffsets = new int[count];
		yOffsets = new int[count];
		primaryRect = new FramePart();
		boundingBox = new FramePart();
		hasPrimaryRect = false;
	}
}
