package game;

import static game.Midp.bytes;
import static game.Midp.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.MediaResource;
import unnamed.Rect;
import unnamed.ResourceArchive;
import unnamed.SpriteSheet;
import unnamed.TileMap;
import unnamed.TileMap2;

/** The .sprite (SPRX) and tile data formats read from the archives (gapmap C.md 4.3, 4.4). */
@RunWith(Midp.class)
public class SpriteTileFormatTest {
    private static MediaResource file(String name, byte[] data) throws Exception {
        Midp.fixture("fmt/" + name, data);
        return new ResourceArchive("/fmt", false).loadResource(name);
    }

    private static byte[] sprite(int magic, int version, int order) throws Exception {
        return bytes(magic, (byte) version, (byte) order,
            2, 0, 0, 8, 8, 8, 0, 4, 4,                       // modules
            2,                                                 // frames
            1, 2, 1, -16, 0, -8, 8,                            // B R P, top bottom left right
            1, -8, -16, 2,                                     // block: module 1 at (-8,-16), transform 2
            -8, -16, 16, 16, -4, -8, 8, 8,                     // rects
            3, -5,                                             // point
            0, 0, 0, 0, 4, 0, 4,                               // empty frame, 4x4 box
            2,                                                 // sequences
            2, (byte) 0, 2, 1, 0,                              // frames 1, 0; transform 2
            2, (byte) 1, 0, 0, 99, 1, 98);                     // wide pairs
    }

    @Test
    public void parsesModulesFramesRectsPointsAndSequences() throws Exception {
        SpriteSheet sheet = new SpriteSheet(file("ok.sprite", sprite(0x53505258, 33, 1)));
        assertEquals(8, call(sheet, "getSourceX", 1));
        assertEquals(4, call(sheet, "getSourceHeight", 1));
        assertEquals(new Rect(-8, -16, 16, 16), sheet.getFrameRect(0));
        assertEquals(new Rect(0, 0, 4, 4), sheet.getFrameRect(1));
        // Block entry: module, x offset, y offset, transform (as Sprite.paintFrame reads it).
        assertEquals(1, call(sheet, "getFrameBlockX", 0, 0));
        assertEquals(-16, call(sheet, "getFrameBlockWidth", 0, 0));
        assertEquals(2, call(sheet, "getFrameBlockHeight", 0, 0));
        assertEquals(new Rect(-4, -8, 8, 8), sheet.getBlockRect(0, 1));
        assertEquals(3, sheet.getBlockPoint(0, 0).x);
        assertEquals(-5, sheet.getBlockPoint(0, 0).y);
        assertEquals(2, call(sheet, "getSequenceCount"));
        assertArrayEquals(new int[] {2, 0}, (int[]) call(sheet, "getSequenceIds"));
        assertEquals(1, sheet.getSequenceValue(0, 0));
        assertEquals(0, sheet.getSequenceValue(0, 1));
        assertEquals(2, call(sheet, "getSequenceLength", 1));
        assertEquals(1, sheet.getSequenceValue(1, 1));
    }

    @Test
    public void rejectsBadMagicVersionOrByteOrder() throws Exception {
        int[][] bad = {{0x53505259, 33, 1}, {0x53505258, 34, 1}, {0x53505258, 33, 2}};
        for (int[] b : bad) {
            SpriteSheet sheet = new SpriteSheet(file("bad.sprite", sprite(b[0], b[1], b[2])));
            assertEquals(0, call(sheet, "getSequenceCount"));
        }
    }

    @Test
    public void readsTilesRowMajorAndDecodesIndexOrientationAndCollisionBias() throws Exception {
        // 2 rows, 3 columns, 1 layer; the cell short is tile<<8 | orientation<<4 | collision+7.
        short[][][] layers = TileMap2.readTiles(file("t.dat", bytes(2, 3, 1,
            (short) 0x0000, (short) 0x0312, (short) 0x0000,
            (short) 0x0108, (short) 0x010C, (short) 0x020D)));
        TileMap map = new TileMap(16, 16);
        map.setTiles(null, layers[0]);
        assertEquals(48, map.getWidth());
        assertEquals(32, map.getHeight());
        assertEquals(3, map.getTileIndexAt(1, 0));
        assertEquals(2, map.getTileOrientationAt(1, 0));
        assertEquals(-5, map.getTileOffsetAt(1, 0));
        assertEquals(2, map.getTileIndexAt(2, 1));
        // Raw 0 is type 0 (free, mask 1); raw 8 is type 1 (mask 2); 12 is type 5; 13 is type 6 (128).
        assertEquals(1, map.getTileDirection(0, 0, 70 | 1));
        assertEquals(2, map.getTileDirection(0, 1, 70));
        assertEquals(32, map.getTileDirection(1, 1, 0x20));
        assertEquals(128, map.getTileDirection(2, 1, 128));
        assertEquals(0, map.getTileDirection(2, 1, 70));
        // Outside the map reads as free.
        assertEquals(1, map.getTileDirection(3, 0, 1));
        // Opening a cell keeps its tile and orientation.
        map.setTileOffsetAt(0, 1, 0);
        assertEquals(1, map.getTileDirection(0, 1, 71));
        assertEquals(1, map.getTileIndexAt(0, 1));
        map.setTileOffsetAt(1, 0, 1);
        assertEquals(2, map.getTileDirection(1, 0, 70));
        assertEquals(2, map.getTileOrientationAt(1, 0));
    }
}
