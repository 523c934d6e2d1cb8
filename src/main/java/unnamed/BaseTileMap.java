/*
 * Holds a grid of 16-bit tile values indexed [column][row] and draws them through a TileSheet,
 * decoding each value into a frame index, an orientation code and a small signed offset. setTiles
 * installs the grid and sizes the inherited CellGrid from it. After that, drawTile and the get and
 * set accessors read or patch single cells, and every accessor returns 0 outside the grid.
 * readTiles is a separate static loader that parses a layered tile block from a resource's bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class BaseTileMap extends CellGrid {

    protected TileSheet tileSet;
    protected short[][] tiles;

    public BaseTileMap(int tileWidth, int tileHeight) {
        setCellSize(tileWidth, tileHeight);
    }

    /**
     * The column count comes from the outer array and the row count from the first column, so the
     * array needs at least one column. Pixel size is each count times cellWidth or cellHeight; for
     * example, 20 columns of 16-pixel cells give a width of 320.
     */
    public void setTiles(TileSheet tileSet, short[][] tiles) {
        this.tileSet = tileSet;
        this.tiles = tiles;
        int cols = this.tiles.length;
        int rows = this.tiles[0].length;
        setTileCount(cols, rows);
        setTileSize(cols * cellWidth, rows * cellHeight);
    }

    public void releaseTiles() {
        tileSet = null;
        tiles = (short[][]) null;
    }

    protected void drawTile(Graphics graphics, int col, int row, int x, int y) {
        int index = getTileIndexAt(col, row);
        // Index 0 marks an empty cell, and it is also what cells outside the grid return, so
        // nothing is drawn. Stored indices are one-based, hence the decrement before drawFrame.
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        if (index == 0) {
            return;
        }
        index--;
        int orientation = getTileOrientationAt(col, row);
        tileSet.drawFrame(graphics, index, orientation, x, y, 20);
    }

    // Tile value layout: bits 8-15 frame index (0 = empty), bits 4-7 orientation code,
    // bits 0-3 offset stored with a bias of 7
    private short getTileValue(int col, int row) {
        return tiles[col][row];
    }

    public int getTileIndexAt(int col, int row) {
        if (isInBounds(col, row)) {
            return extractIndex(getTileValue(col, row));
        }
        return 0;
    }

    /**
     * Example: value 0x0312 gives index 3, orientation code 1 (decoded to 2) and offset bits 2
     * (decoded to -5).
     */
    public int extractIndex(int value) {
        return value >>> 8 & 0xff;
    }

    public int getTileOrientationAt(int col, int row) {
        if (isInBounds(col, row)) {
            return decodeOrientation(getTileValue(col, row));
        }
        return 0;
    }

    public int decodeOrientation(int value) {
        int orientation;
        // Maps the 4-bit code through a fixed table; codes 6 to 15 fall to 0, the same as code 0.
        switch (value >>> 4 & 0xf) {
            case 0:
                orientation = 0;
                break;
            case 1:
                orientation = 2;
                break;
            case 2:
                orientation = 1;
                break;
            case 3:
                orientation = 6;
                break;
            case 4:
                orientation = 3;
                break;
            case 5:
                orientation = 5;
                break;
            default:
                orientation = 0;
                break;
        }
        return orientation;
    }

    public int getTileOffsetAt(int col, int row) {
        if (isInBounds(col, row)) {
            return decodeOffset(getTileValue(col, row));
        }
        return 0;
    }

    public int decodeOffset(int value) {
        // A raw 0 reads as 0, and raw 1 to 15 read as -6 to 8, so raw 7 also reads as 0.
        int offset = value & 0xf;
        if (offset != 0) {
            offset -= 7;
        }
        return offset;
    }

    public void setTileOffsetAt(int col, int row, int offset) {
        if (isInBounds(col, row)) {
            // Keeps the index and orientation bits and replaces the low nibble with offset + 7;
            // the sum only stays inside bits 0-3 for offsets -7 to 8.
            int kept = tiles[col][row] & 0xfff0;
            tiles[col][row] = (short) (offset + kept + 7);
        }
    }

    private boolean isInBounds(int col, int row) {
        if (col >= 0 && col < super.columns && row >= 0 && row < rows) {
            return true;
        }
        return false;
    }

    public static short[][][] readTiles(MediaResource res) {
        short[][][] result = (short[][][]) null;
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(res.getData()));
            // The header is three ints, in the order columns, rows, layers.
            int cols = stream.readInt();
            int rows = stream.readInt();
            int layers = stream.readInt();
            result = new short[layers][rows][cols];
            for (int layer = 0; layer < layers; layer++) {
                // The array is shaped [layer][row][column], but shorts are read column by column,
                // each column top to bottom; with 2 columns and 3 rows, the first three shorts
                // fill column 0.
                for (int col = 0; col < cols; col++) {
                    for (int row = 0; row < rows; row++) {
                        result[layer][row][col] = stream.readShort();
                    }
                }
            }
            stream.close();
            Object o = null;
        } catch (IOException e) {
            ErrorLog.log(e);
        }
        return result;
    }
}
