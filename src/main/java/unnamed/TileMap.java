/*
 * Loads a tile map resource into per-tile arrays and answers walkability and label queries by tile
 * index or by pixel. It can also draw either tile layer at an offset inside a fixed view. reload
 * reads the fields in a fixed order: tile size, grid size, tileset image, title, both layers, one
 * flag byte per tile, then a count of labelled tiles. Every array uses the same row-major index,
 * row * tilesPerRow + col. setTile and reload set dirty, and drawing a layer clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The walking map: a title, a lower and an upper tile layer drawn from one tileset, a blocked flag
 * and an optional script label per tile. The file format is described in README.md.
 */
public class TileMap {
	int width;
	int height;
	int tileWidth;
	int tileHeight;
	int tilesPerRow;
	int rows;
	int pixelWidth;
	int pixelHeight;
	int timer;
	boolean dirty;
	String title;
	byte[] lower;
	byte[] upper;
	boolean[] blocked;
	String[] labels;
	Image tileset;
	int viewWidth;
	int viewHeight;
	int originX;
	int originY;

	public TileMap(String path, int viewW, int viewH, boolean first) {
		viewWidth = viewW;
		viewHeight = viewH;
		reload(path, first);
	}

	/**
	 * Any exception while reading is only printed, so fields keep whatever was read before it. The
	 * size, timer and dirty lines after the try still run.
	 */
	void reload(String path, boolean first) {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(path));
			tileWidth = dis.readShort();
			tileHeight = dis.readShort();
			tilesPerRow = dis.readShort();
			rows = dis.readShort();
			tileset = GameCanvas.loadImage(dis.readUTF(), 2);
			title = dis.readUTF();
			int n = tilesPerRow * rows;
			lower = new byte[n];
			upper = new byte[n];
			blocked = new boolean[n];
			labels = new String[n];
			dis.readFully(lower);
			dis.readFully(upper);
			for (int i = 0; i < n; i++) {
				// Only the low bit of each flag byte counts: 0x03 is blocked, 0x02 is walkable.
				blocked[i] = (dis.readByte() & 1) != 0;
			}
			int labelCount = dis.readShort();
			for (int i = 0; i < labelCount; i++) {
				int tile = dis.readShort();
				// A tile index outside the arrays throws, and the catch below ends label reading
				// at that point.
				labels[tile] = dis.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// For example, 20 tiles of 16 pixels across give 320 for both width and pixelWidth.
		width = pixelWidth = tilesPerRow * tileWidth;
		height = pixelHeight = rows * tileHeight;
		timer = 0;
		dirty = true;
	}

	boolean isWalkable(int tileIndex) {
		// An index outside the arrays is reported as not walkable rather than throwing.
		return tileIndex >= 0 && tileIndex < blocked.length && !blocked[tileIndex];
	}

	boolean isBlocked(int px, int py) {
		if (px < 0 || py < 0 || px >= width || py >= height) {
			return true;
		}
		// With 16-pixel tiles and 20 tiles per row, pixel (40, 20) is row 1, column 2, so index 1
		// * 20 + 2 = 22. Pixels off the map were already treated as blocked.
		return !isWalkable(py / tileHeight * tilesPerRow + px / tileWidth);
	}

	String getLabel(int tileIndex) {
		if (tileIndex < 0 || tileIndex >= labels.length) {
			return null;
		}
		return labels[tileIndex];
	}

	void setTile(int tx, int ty, boolean walkable) {
		blocked[ty * tilesPerRow + tx] = !walkable;
		dirty = true;
	}

	void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	void drawLower(Graphics g, int x, int y) {
		drawLayer(g, lower, x, y);
	}

	void drawUpper(Graphics g, int x, int y) {
		drawLayer(g, upper, x, y);
	}

	// Draws the tiles of one layer that fall inside the view; 255 marks an empty cell.
	private void drawLayer(Graphics g, byte[] layer, int x, int y) {
		int sheetCols = tileset.getWidth() / tileWidth;
		int firstCol = Math.max(0, originX / tileWidth);
		int firstRow = Math.max(0, originY / tileHeight);
		// Only the columns and rows the view overlaps are drawn. With originX 40, a 240-pixel view
		// and 16-pixel tiles, columns 2 to 17 are drawn, capped at the last column.
		int lastCol = Math.min(tilesPerRow - 1, (originX + viewWidth) / tileWidth);
		int lastRow = Math.min(rows - 1, (originY + viewHeight) / tileHeight);
		for (int row = firstRow; row <= lastRow; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				// Masking with 0xFF turns byte values 128 to 254 into positive tile numbers. With
				// 8 sheet columns, tile 37 is copied from sheet column 5, row 4.
				int tile = layer[row * tilesPerRow + col] & 0xFF;
				if (tile == 255) {
					continue;
				}
				GameCanvas.drawClippedImage(g, tileset, x + col * tileWidth - originX, y + row * tileHeight - originY,
						tile % sheetCols * tileWidth, tile / sheetCols * tileHeight, tileWidth, tileHeight);
			}
		}
		dirty = false;
	}
}
