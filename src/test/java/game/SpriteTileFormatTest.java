package game;

import static game.Midp.bytes;
import static game.Midp.call;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.*;

/** The .sprite (SPRX) and tile data formats. */
@RunWith(Midp.class)
public class SpriteTileFormatTest {
    private static MediaResource file(byte[] data) throws Exception {
        Midp.fixture("fmt/f", data);
        return new ResourceArchive("/fmt", false).loadResource("f");
    }

    private static SpriteSheet sprite(int magic, int version, int order) throws Exception {
        return new SpriteSheet(file(bytes(magic, (byte) version, (byte) order, 2, 0, 0, 8, 8, 8, 0, 4, 4,
            2, 1, 2, 1, -16, 0, -8, 8,      // frame 0: 1 block, 2 rects, 1 point; top bottom left right
            1, -8, -16, 2,                  // block: module 1 at (-8,-16), transform 2
            -8, -16, 16, 16, -4, -8, 8, 8, 3, -5,
            0, 0, 0, 0, 4, 0, 4,            // frame 1: empty, 4x4
            2, 2, (byte) 0, 2, 1, 0,        // sequence 0: frames 1, 0, transform 2
            2, (byte) 1, 0, 0, 99, 1, 98))); // sequence 1: wide pairs
    }

    @Test
    public void readsModulesFramesRectsPointsAndSequences() throws Exception {
        SpriteSheet sheet = sprite(0x53505258, 33, 1);
        assertEquals(new Rect(-8, -16, 16, 16), sheet.getFrameRect(0));
        // Block: module, x offset, y offset, transform (as Sprite.paintFrame reads them).
        assertEquals(1, call(sheet, "getFrameBlockX", 0, 0));
        assertEquals(-16, call(sheet, "getFrameBlockWidth", 0, 0));
        assertEquals(2, call(sheet, "getFrameBlockHeight", 0, 0));
        assertEquals(new Rect(-4, -8, 8, 8), sheet.getBlockRect(0, 1));
        assertEquals(-5, sheet.getBlockPoint(0, 0).y);
        assertArrayEquals(new int[] {2, 0}, (int[]) call(sheet, "getSequenceIds"));
        assertEquals(0, sheet.getSequenceValue(0, 1));
        assertEquals(1, sheet.getSequenceValue(1, 1));
        int[][] bad = {{0x53505259, 33, 1}, {0x53505258, 34, 1}, {0x53505258, 33, 2}};
        for (int[] b : bad) {
            assertEquals(0, call(sprite(b[0], b[1], b[2]), "getSequenceCount"));
        }
    }

    @Test
    public void readsTilesRowMajorAndDecodesTileOrientationAndCollisionBias() throws Exception {
        // 2 rows, 3 columns, 1 layer of tile<<8 | orientation<<4 | (collision type + 7).
        short[][][] layers = BaseTileMap.readTiles(file(bytes(2, 3, 1, (short) 0, (short) 0x0312, (short) 0,
            (short) 0x0108, (short) 0x010C, (short) 0x020D)));
        TileMap map = new TileMap(16, 16);
        map.setTiles(null, layers[0]);
        assertEquals(48, map.getWidth());
        assertEquals(3, map.getTileIndexAt(1, 0));
        assertEquals(2, map.getTileOrientationAt(1, 0));
        // Raw 0 is type 0 (free, mask 1), 8 type 1 (mask 2), 12 type 5 (0x20), 13 type 6 (128).
        assertEquals(1, map.getTileDirection(0, 0, 71));
        assertEquals(2, map.getTileDirection(0, 1, 70));
        assertEquals(32, map.getTileDirection(1, 1, 0x20));
        assertEquals(128, map.getTileDirection(2, 1, 128));
        assertEquals(0, map.getTileDirection(2, 1, 70));
        assertEquals(1, map.getTileDirection(3, 0, 1));
        // Opening or closing a cell keeps its tile.
        map.setTileOffsetAt(0, 1, 0);
        assertEquals(1, map.getTileDirection(0, 1, 71));
        assertEquals(1, map.getTileIndexAt(0, 1));
        map.setTileOffsetAt(1, 0, 1);
        assertEquals(2, map.getTileDirection(1, 0, 70));
        assertEquals(2, map.getTileOrientationAt(1, 0));
    }
}
