/*
 * Treats an image as a grid of equal cells numbered by PointGrid, built either from a cell size or
 * from a row and column count. The grid's origin holds the cell width and height, which drawRow
 * reads back. drawFrame copies one cell by index, and drawRow lays several cells out in a row
 * positioned by an anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {
    private Image image;
    private PointGrid grid;

    private TileSheet() {
    }

    public static TileSheet fromCellSize(Image image, int cellWidth, int cellHeight) {
        TileSheet tiles = new TileSheet();
        tiles.setImage(image);
        tiles.initCellSize(cellWidth, cellHeight);
        return tiles;
    }

    public static TileSheet fromCellCount(Image image, int cellRows, int cellCols) {
        TileSheet tiles = new TileSheet();
        tiles.setImage(image);
        tiles.initCellCount(cellRows, cellCols);
        return tiles;
    }

    private void setImage(Image image) {
        this.image = image;
    }

    private void initCellSize(int cellWidth, int cellHeight) {
        // Get row and column counts
        int cellCols = this.image.getWidth() / cellWidth;
        int cellRows = this.image.getHeight() / cellHeight;

        this.grid = new PointGrid(cellRows, cellCols);
        this.grid.setOrigin(cellWidth, cellHeight);
    }

    private void initCellCount(int cellRows, int cellCols) {
        // Get cell width and height
        int cellWidth = this.image.getWidth() / cellCols;
        int cellHeight = this.image.getHeight() / cellRows;

        this.grid = new PointGrid(cellRows, cellCols);
        this.grid.setOrigin(cellWidth, cellHeight);
    }

    public int getFrameCount() {
        return this.grid.getCellCount();
    }

    public void drawFrame(Graphics g, int index, int transform, int x, int y, int anchor) {
        Rect srcRect = this.grid.getCellByIndex(index);
        DrawUtil.drawImageRegion(g, this.image,
                srcRect.x, srcRect.y, srcRect.width, srcRect.height,
                transform, x, y, anchor);
    }

    public void drawRow(Graphics g, int[] frames, int x, int y, int spacing, int anchor) {
        // Get row dimensions
        int frameCount = frames.length;
        int cellWidth = this.grid.getOriginX();
        int cellHeight = this.grid.getOriginY();

        // Frames plus the gaps between them: 3 frames 16 wide with spacing 2 span 3 * 18 - 2 = 52.
        int totalWidth = frameCount * (cellWidth + spacing) - spacing;
        int totalHeight = cellHeight;

        // Adjust row X-position
        if ((anchor & Graphics.LEFT) == 0) {
            // Without LEFT, HCENTER or RIGHT shifts x; with none of the three, x is left as given.
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= totalWidth >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= totalWidth;
            }
        }

        // Adjust row Y-position
        if ((anchor & Graphics.TOP) == 0) {
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= totalHeight >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= totalHeight;
            }
        }

        // Draw all frames
        for (int i = frameCount - 1; i >= 0; i--) {
            // The loop runs from the last frame while x grows, so frames {1, 2, 3} appear as 3, 2,
            // 1 from left to right.
            this.drawFrame(g, frames[i], 0, x, y, Graphics.LEFT | Graphics.TOP);
            x += cellWidth + spacing;
        }
    }
}
