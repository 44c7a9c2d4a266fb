/*
 * Stand-in for the Nokia UI API's DirectGraphics, with only the members the game calls. It does
 * the drawing on MIDP 2.0's Graphics: drawRegion transforms, Image.getRGB and RGB images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;
	public static final int TYPE_INT_8888_ARGB = 8888;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** Nokia rotations turn counter-clockwise, MIDP's Sprite transforms clockwise. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		// A combined manipulation such as FLIP_HORIZONTAL | ROTATE_90 matches no case and draws
		// untransformed, unlike Nokia's DirectGraphics, which accepts combinations.
		switch (manipulation) {
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case ROTATE_90:
			transform = Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = Sprite.TRANS_ROT90;
			break;
		default:
			transform = Sprite.TRANS_NONE;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** Reads ARGB pixels of the image this Graphics draws on. */
	public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		// format is ignored, and a Graphics other than DisplayGraphics leaves the array untouched;
		// Nokia's reads the pixels in the given format.
		if (g instanceof DisplayGraphics) {
			((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength, x, y, width, height);
		}
	}

	/** Fills the polygon with an ARGB colour, blending its alpha. */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			minX = Math.min(minX, xPoints[xOffset + i]);
			maxX = Math.max(maxX, xPoints[xOffset + i]);
			minY = Math.min(minY, yPoints[yOffset + i]);
			maxY = Math.max(maxY, yPoints[yOffset + i]);
		}
		int w = maxX - minX, h = maxY - minY;
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] rgb = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				if (contains(xPoints, xOffset, yPoints, yOffset, nPoints, minX + col, minY + row)) {
					rgb[row * w + col] = argbColor;
				}
			}
		}
		g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
	}

	private static boolean contains(int[] xs, int xo, int[] ys, int yo, int n, int px, int py) {
		boolean inside = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			int xi = xs[xo + i], yi = ys[yo + i], xj = xs[xo + j], yj = ys[yo + j];
			if ((yi > py) != (yj > py) && px < (long) (xj - xi) * (py - yi) / (yj - yi) + xi) {
				inside = !inside;
			}
		}
		return inside;
	}
}
