/*
 * Wraps text to the box width and draws it line by line, centred, inside a clipped rectangle. When
 * the wrapped lines are taller than the box, scrollStep moves the text up by scrollSpeed on each
 * call and restarts it from the bottom edge.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBox {
	String[] lines;
	int width;
	int height;
	int lineHeight;
	int scrollOffset;
	int scrollSpeed;
	public int lastVisibleLine; // last line that may be drawn
	Font font;
	boolean scrolling;

	public MessageBox(String text, int boxWidth, int boxHeight, int textLineHeight,
			int speed, Font textFont) {
		// With null text every field keeps its default and lines stays null.
		if (text == null)
			return;
		width = boxWidth;
		height = boxHeight;
		lineHeight = textLineHeight;
		scrollSpeed = speed;
		font = textFont;
		lines = GraphicsUtil.wrapText(text, width - 5, font);
		scrollOffset = 0;
		// text taller than the box scrolls
		if ((lineHeight * lines.length) > height) {
			scrolling = true;
			// Scrolling text starts one line below the top of the box.
			scrollOffset = lineHeight;
		}
	}

	public void scrollStep() {
		if (scrolling) {
			scrollOffset = scrollOffset - scrollSpeed;
			// restart from the bottom once all lines have scrolled out
			if (scrollOffset <= -(lineHeight * lines.length))
				scrollOffset = height;
		}
	}

	public void draw(Graphics g, int sx, int sy, int color, int outline) {
		int i;
		// The clip is left set when draw returns.
		g.setClip(sx, sy, width, height);
		g.setFont(font);
		
		// Example: lineHeight 10, height 50 and scrollOffset -25 give firstLine 2 and
		// lastVisibleLine (50+25)/10+1 = 8, capped at the last line.
		int firstLine = 0 - scrollOffset / lineHeight;
		if (firstLine < 0)
			firstLine = 0;
		lastVisibleLine = ((height - scrollOffset) / lineHeight) + 1;
		if (lastVisibleLine > (lines.length - 1))
			lastVisibleLine = lines.length - 1;

		for (i = firstLine; i <= lastVisibleLine; i++)
			GraphicsUtil
					.drawColorCodedText(
							g,
							lines[i],
							sx
									+ (width - font.stringWidth(lines[i])) / 2,
							sy + lineHeight * i + scrollOffset, color,
							outline);
		
	}
}
