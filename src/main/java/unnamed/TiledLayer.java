/*
 * Draws a grid of image tiles whose columns and rows may differ in size. The setTileRowWithImage,
 * setTileRow and setTileGrid methods all funnel into setTiles, which stores cells holding 1-based
 * image indexes (0 for no tile). setTiles then builds the columnX and rowY edge tables from the
 * images in row 0 and column 0. Those tables convert between pixel and cell positions, and
 * drawArea wraps source areas that cross the right or bottom edge before the base class draws
 * them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledLayer extends ViewPort {
    /**
     * Indexed by cell value minus one.
     */
    private Image[] images;
    private ValueHolder[][] cells;
    /**
     * Left edge of each column plus one final entry holding the total width; rowY does the same
     * for rows and height.
     */
    private int[] columnX;
    private int[] rowY;
    private short defaultTileWidth;
    private short defaultTileHeight;

    public void setTileWidth(int width) {
        this.defaultTileWidth = (short) width;
    }

    public void setTileHeight(int height) {
        this.defaultTileHeight = (short) height;
    }

    public void setTileRowWithImage(Image image, short[] tileRow) {
        Image[] images = new Image[] { image };
        setTileRow(images, tileRow);
    }

    public void setTileRow(Image[] images, short[] tileRow) {
        short[][] tileGrid = new short[][] { tileRow };
        setTileGrid(images, tileGrid);
    }

    public void setTileGrid(Image[] images, short[][] tileGrid) {
        setTiles(images, toCells(tileGrid));
    }

    /**
     * Expects cells indexed [column][row] with at least one column. Column widths come from row 0
     * and row heights from column 0. An empty cell there takes the default tile width or height,
     * so set those before calling this.
     */
    public void setTiles(Image[] images, ValueHolder[][] cells) {
        this.images = images;
        this.cells = cells;
        setTileCount(this.cells.length, this.cells[0].length);
        int[] widths = new int[columns];
        int[] heights = new int[rows];
        for (int i = 0; i < widths.length; i++) {
            // Example: a cell value of 2 takes the width of images[1], while 0 gives -1 and falls
            // back to defaultTileWidth.
            int index = this.cells[i][0].getValue() - 1;
            widths[i] = index >= 0 ? this.images[index].getWidth() : defaultTileWidth;
        }
        for (int i = 0; i < heights.length; i++) {
            int index = this.cells[0][i].getValue() - 1;
            heights[i] = index >= 0 ? this.images[index].getHeight() : defaultTileHeight;
        }
        // Example: widths {16, 24} give columnX {0, 16, 40}, and 40 becomes the total width passed
        // to setTileSize.
        columnX = new int[columns + 1];
        rowY = new int[rows + 1];
        columnX[0] = 0;
        for (int i = 1; i < columnX.length; i++) {
            columnX[i] = columnX[i - 1] + widths[i - 1];
        }
        rowY[0] = 0;
        for (int i = 1; i < rowY.length; i++) {
            rowY[i] = rowY[i - 1] + heights[i - 1];
        }
        setTileSize(columnX[columnX.length - 1], rowY[rowY.length - 1]);
    }

    // Areas crossing the right or bottom edge wrap around and are drawn in up to four parts.
    protected void drawArea(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        boolean overRight = false;
        boolean overBottom = false;
        int startX = srcX;
        int startY = srcY;
        int endX = startX + width;
        int endY = startY + height;
        // Example: with tileWidth 100, srcX 90 and width 30, columns 90–99 are drawn first and
        // then 20 columns from 0, placed at dstX + 10.
        if (endX > tileWidth) {
            overRight = true;
        }
        if (endY > tileHeight) {
            overBottom = true;
        }
        if (!overRight) {
            if (!overBottom) {
                super.drawArea(graphics, startX, startY, width, height, dstX, dstY);
            } else {
                int topH = tileHeight - startY;
                int bottomH = height - topH;
                int unusedB = endY - tileHeight;
                super.drawArea(graphics, startX, startY, width, topH, dstX, dstY);
                super.drawArea(graphics, startX, 0, width, bottomH, dstX, dstY + topH);
            }
        } else if (!overBottom) {
            int leftW = tileWidth - startX;
            int rightW = width - leftW;
            int unusedR = endX - tileWidth;
            super.drawArea(graphics, startX, startY, leftW, height, dstX, dstY);
            super.drawArea(graphics, 0, startY, rightW, height, dstX + leftW, dstY);
        } else {
            int leftW = tileWidth - startX;
            int rightW = width - leftW;
            int topH = tileHeight - startY;
            int bottomH = height - topH;
            int unusedR = endX - tileWidth;
            int unusedB = endY - tileHeight;
            super.drawArea(graphics, startX, startY, leftW, topH, dstX, dstY);
            super.drawArea(graphics, 0, startY, rightW, topH, dstX + leftW, dstY);
            super.drawArea(graphics, startX, 0, leftW, bottomH, dstX, dstY + topH);
            super.drawArea(graphics, 0, 0, rightW, bottomH, dstX + leftW, dstY + topH);
        }
    }

    protected void drawTile(Graphics graphics, int col, int row, int dstX, int dstY) {
        int index = getTileImageIndex(col, row) - 1;
        if (index >= 0) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (dstX, dstY) is the tile's top-left
            // corner.
            graphics.drawImage(images[index], dstX, dstY, 20);
        }
    }

    public int getTileImageIndex(int col, int row) {
        // Out-of-range cells read as 0, the same as an empty cell.
        if (isInBounds(col, row)) {
            return getCell(col, row).getValue();
        }
        return 0;
    }

    private ValueHolder getCell(int col, int row) {
        return cells[col][row];
    }

    private boolean isInBounds(int col, int row) {
        return col >= 0 && col < columns && row >= 0 && row < rows;
    }

    /**
     * No bounds check; column equal to the column count returns the total width.
     */
    public int columnToX(int column) {
        return columnX[column];
    }

    public int rowToY(int row) {
        return rowY[row];
    }

    /**
     * Linear search over half-open spans. With columnX {0, 16, 40}, x = 16 gives 1, while x = 40
     * or any negative x gives -1.
     */
    public int xToColumn(int x) {
        for (int index = 0; index < columnX.length - 1; index++) {
            if (x >= columnX[index] && x < columnX[index + 1]) {
                return index;
            }
        }
        return -1;
    }

    public int yToRow(int y) {
        for (int index = 0; index < rowY.length - 1; index++) {
            if (y >= rowY[index] && y < rowY[index + 1]) {
                return index;
            }
        }
        return -1;
    }

    // The grid is given row by row; the result is indexed [column][row].
    public static ValueHolder[][] toCells(short[][] grid) {
        int rows = grid.length;
        int cols = grid[0].length;
        ValueHolder[][] result = new ValueHolder[cols][rows];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                ValueHolder cell = new ValueHolder();
                cell.setValue(grid[row][col]);
                result[col][row] = cell;
            }
        }
        return result;
    }
}
