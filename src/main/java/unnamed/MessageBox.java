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

	public MessageBox(String cti, int ctWidth, int ctHeight, int cthLines,
			int csy, Font cf) {
		// With null text, lines stays null, so draw then fails on it.
		if (cti == null)
			return;
		width = ctWidth;
		height = ctHeight;
		lineHeight = cthLines;
		scrollSpeed = csy;
		font = cf;
		lines = GraphicsUtil.wrapText(cti, width - 5, font);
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
			if (scrollOffset <= (0 - (lineHeight * lines.length)))
				scrollOffset = height;
		}
	}

	public void draw(Graphics g, int sx, int sy, int color, int scrollDir) {
		int i;
		g.setClip(sx, sy, width, height);
		g.setFont(font);
		
		// Lines scrolled above the box are skipped: an offset of -40 with lineHeight 20 starts at
		// line 2.
		int mFristline = 0 - scrollOffset / lineHeight;
		if (mFristline < 0)
			mFristline = 0;
		lastVisibleLine = ((height - scrollOffset) / lineHeight) + 1;
		// Clamped so the loop never reads past the last wrapped line.
		if (lastVisibleLine > (lines.length - 1))
			lastVisibleLine = lines.length - 1;

		for (i = mFristline; i <= lastVisibleLine; i++)
			GraphicsUtil
					.drawColorCodedText(
							g,
							lines[i],
							sx
									+ (width - font.stringWidth(lines[i])) / 2,
							sy + lineHeight * i + scrollOffset, color,
							scrollDir);
		
	}
}
