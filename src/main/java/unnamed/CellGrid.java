package unnamed;

/**
 * Provides helper functions for working with a tile-based map. Each cell has a known width and height in pixels.
 */
public abstract class CellGrid extends ViewPort {
	protected int tileWidth3, tileHeight3;

	public void setTileSize2(int tileWidth, int tileHeight) {
		this.tileWidth3 = tileWidth;
		this.tileHeight3 = tileHeight;
	}

	public int getCellWidth() {
		return tileWidth3;
	}

	public int getCellHeight() {
		return tileHeight3;
	}

	public Rect cellRect(int column, int row) {
		int x = columnToX(column);
		int y = rowToY(row);
		// Width and height are passed minus 1. For 16x16 tiles, cell (2, 3) gives (32, 48, 15,
		// 15).
		return new Rect(x, y, tileWidth3 - 1, tileHeight3 - 1);
	}

	public Rect cellRectTop(int column, int row) {
		return cellRect(column, row).topEdge();
	}

	public Rect cellRectBottom(int column, int row) {
		return cellRect(column, row).bottomEdge();
	}

	public Rect cellRectLeft(int column, int row) {
		return cellRect(column, row).leftEdge();
	}

	public Rect cellRectRight(int column, int row) {
		return cellRect(column, row).rightEdge();
	}

	public final int columnToX(int column) {
		return column * tileWidth3;
	}

	public final int rowToY(int row) {
		return row * tileHeight3;
	}

	public final int xToColumn(int xPos) {
		// Integer division truncates toward zero, so x from -15 to 15 all map to column 0. A tile
		// width of 0 throws.
		return xPos / tileWidth3;
	}

	public final int yToRow(int yPos) {
		return yPos / tileHeight3;
	}
}
