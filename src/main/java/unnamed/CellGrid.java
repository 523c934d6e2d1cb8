/*
 * Converts between pixel coordinates and grid cells of one fixed pixel size, and builds the pixel
 * rectangle of a cell or one of its edges. setCellSize must run before any conversion, since a
 * zero cell width or height makes xToColumn and yToRow throw ArithmeticException.
 */
package unnamed;

/**
 * Provides helper functions for working with a tile-based map. Each cell has a known width and height in pixels.
 */
public abstract class CellGrid extends ViewPort {
	protected int cellWidth, cellHeight;

	public void setCellSize(int cellWidth, int cellHeight) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	public int getCellWidth() {
		return cellWidth;
	}

	public int getCellHeight() {
		return cellHeight;
	}

	public Rect cellRect(int column, int row) {
		int x = columnToX(column);
		int y = rowToY(row);
		// The size arguments are one less than the cell size, so a 16 by 16 cell at column 2, row
		// 1 is built from 32, 16, 15, 15.
		return new Rect(x, y, cellWidth - 1, cellHeight - 1);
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
		return column * cellWidth;
	}

	public final int rowToY(int row) {
		return row * cellHeight;
	}

	/**
	 * Integer division truncates toward zero, so an x of -1 maps to column 0, not -1.
	 */
	public final int xToColumn(int xPos) {
		return xPos / cellWidth;
	}

	public final int yToRow(int yPos) {
		return yPos / cellHeight;
	}
}
