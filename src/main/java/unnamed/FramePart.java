package unnamed;

/**
 * A rectangle: an image region of an animation part, or a frame's bounding box.
 */
public class FramePart {
	/**
	 * srcX and srcY are the top-left corner; width and height the size.
	 */
	public int srcX;
	public int srcY;
	public int width;
	public int height;
}
