package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A map constructed from tiles on a TileSheet.
 */
public class TileMap extends BaseTileMap {
	private ScrollBuffer renderer;

	public TileMap(int tileWidth, int tileHeight) {
		super(tileWidth, tileHeight);
	}

	/**
	 * Sets up tiles in this tile map.
	 * 
	 * @param tileSet
	 *            the tile set to assign to the tiles.
	 * @param tiles
	 *            the indexes to assign when painting the tile map.
	 */
	public void setTiles(TileSheet tileSet, short[][] tiles) {
		this.tileSet = tileSet;
		this.tiles = tiles;
		int width = this.tiles.length;
		// The tiles array is indexed [column][row] and needs at least one column.
		int height = this.tiles[0].length;
		setTileCount(width, height);
		// This is the pixel size of the whole map: 20 columns of 16-pixel tiles give 320.
		setTileSize(width * cellWidth, height * cellHeight);
	}

	public void releaseTiles() {
		this.tileSet = null;
		this.tiles = null;
		renderer = null;
	}

	public void setRenderer(ScrollBuffer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Keeps the camera inside the map bounds, and invalidates the buffer so the next draw
	 * repaints it.
	 */
	public void update() {
		clampTarget();
		if (renderer != null) {
			renderer.invalidate();
		}
	}

	public void draw(Graphics g) {
		if (renderer != null) {
			// When a buffer is set, the buffer paints and the superclass draw is skipped.
			renderer.paint(g, this);
		} else {
			super.draw(g);
		}
	}

	/**
	 * Returns the flag from the mask that matches the tile offset at the given cell.
	 * 
	 * @param column
	 *            column index of the tile
	 * @param row
	 *            row index of the tile
	 * @param tileNum
	 *            bit mask of the flags to check
	 * @return the matching flag, or 0 if none matches
	 */
	public int getTileDirection(int column, int row, int tileNum) {
		// Offsets 0 to 5 map to bits 1 to 32, but offset 6 maps to 128 and offset 7 maps to 64. An
		// offset with no requested bit returns 0.
		int basePlusTile;
		basePlusTile = getTileOffsetAt(column, row);
		if ((tileNum & 1) != 0 && basePlusTile == 0) {
			return 1;
		} else if ((tileNum & 2) != 0 && basePlusTile == 1) {
			return 2;
		} else if ((tileNum & 4) != 0 && basePlusTile == 2) {
			return 4;
		} else if ((tileNum & 16) != 0 && basePlusTile == 4) {
			return 16;
		} else if ((tileNum & 32) != 0 && basePlusTile == 5) {
			return 32;
		} else if ((tileNum & 8) != 0 && basePlusTile == 3) {
			return 8;
		} else if ((tileNum & 64) != 0 && basePlusTile == 7) {
			return 64;
		} else if ((tileNum & 128) != 0 && basePlusTile == 6) {
			return 128;
		}
		return 0;
	}
}
