/*
 * Draws a mini-map of a TileMap as a grid of 4-by-4 pixel cells, one per map tile, filling the
 * cells whose tile offset is non-zero, and marks an actor as a filled block of cells.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MapView extends CellGrid {

    public TileMap map;
    public int cellsX;
    public int cellsY;
    /** World pixels per mini-map pixel: 16-pixel cells drawn 4 wide give 4. */
    public int scale;

    /**
     * The tile size is set here, before setMap multiplies the map's column and row counts by
     * cellWidth and cellHeight.
     */
    public MapView() {
        setCellSize(4, 4);
    }

    public void setMap(TileMap map) {
        this.map = map;
        int columns = this.map.getColumns();
        int rows = this.map.getRows();
        // Example: a 100 by 60 tile map gives a 400 by 240 pixel grid.
        int pixelWidth = columns * cellWidth;
        int pixelHeight = rows * cellHeight;
        setTileCount(columns, rows);
        setTileSize(pixelWidth, pixelHeight);
        scale = map.getCellWidth() / cellWidth;
        cellsX = map.getTileWidth() / cellWidth;
        cellsY = map.getTileHeight() / cellHeight;
    }

    protected void drawTile(Graphics g, int col, int row, int xPos, int yPos) {
        if (map.getTileOffsetAt(col, row) != 0) {
            g.fillRect(xPos, yPos, cellWidth, cellHeight);
        }
    }

    public void drawTile2(Graphics g, int centerX, int centerY, int width, int height) {
        // The given column is moved right by width - 1 and the row up by height - 1 before
        // converting; width 2 and height 3 at column 10, row 20 fill an 8 by 12 pixel area
        // starting from column 11, row 18.
        int left = centerX + (width - 1);
        int top = centerY - (height - 1);
        int initialX = columnToX(left);
        int initialY = rowToY(top);
        int tileWidth = cellWidth * width;
        int tileHeight = cellHeight * height;
        target.fillArea(g, initialX, initialY, tileWidth, tileHeight);
    }

    public void drawAt(Graphics g, Actor2 pos, int centerX, int centerY) {
        CellGrid grid = StageController.getInstance().worldMap;
        drawTile2(g, pos.getCellX(), grid.yToRow(pos.getTileY() - 1), centerX, centerY);
    }
}
