package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.AnchoredBox;
import unnamed.Rect;
import unnamed.TileMap;

/** Rect geometry and the tile sweeps the hero and enemies move by (AnchoredBox against a TileMap). */
public class CollisionTest {
    @Test
    public void rectIntersectionTouchingEdgesAndTransformsMatchMidp() {
        Rect a = new Rect(0, 0, 10, 10);
        assertEquals(new Rect(5, 5, 5, 5), a.intersection(new Rect(5, 5, 20, 20)));
        assertTrue(a.intersection(new Rect(20, 0, 5, 5)).isEmpty());
        // Edges count: the zero-size edge strips the sweeps use must meet.
        assertTrue(a.intersects(new Rect(10, 0, 5, 5)));
        assertTrue(a.bottomEdge().intersects(new Rect(0, 10, 10, 10).topEdge()));
        assertFalse(a.intersects(new Rect(11, 0, 5, 5)));
        // Codes are MIDP Sprite.TRANS_*, about the reference point.
        Rect[] expected = {new Rect(3, 1, 4, 2), new Rect(3, -3, 4, 2), new Rect(-7, 1, 4, 2), new Rect(-7, -3, 4, 2),
            new Rect(1, 3, 2, 4), new Rect(-3, 3, 2, 4), new Rect(1, -7, 2, 4), new Rect(-3, -7, 2, 4)};
        for (int t = 0; t < 8; t++) {
            Rect r = new Rect(3, 1, 4, 2);
            r.transform(t);
            assertEquals("transform " + t, expected[t], r);
        }
    }

    /** 4x4 cells of 16 px: walls in columns 0 and 3, a floor in row 3 (collision type 1 = raw 8). */
    private static TileMap room() {
        short[][] tiles = new short[4][4];
        for (int i = 0; i < 4; i++) {
            tiles[0][i] = 0x0108;
            tiles[3][i] = 0x0108;
            tiles[i][3] = 0x0108;
        }
        TileMap map = new TileMap(16, 16);
        map.setTiles(null, tiles);
        return map;
    }

    @Test
    public void boxStopsAtFloorAndWallsForBlockingMasksOnly() {
        TileMap map = room();
        AnchoredBox box = new AnchoredBox();
        box.setBaseRect(-4, -16, 8, 16);
        box.setAnchor(24, 40);
        assertEquals(new Rect(20, 24, 8, 16), box.getRect());
        // Falling: 7 px to the floor at y 48; a short move is free.
        assertEquals(7, box.clampDown(10, map, 70));
        assertEquals(5, box.clampDown(5, map, 70));
        assertEquals(0, box.scanTop(map, 70));
        // Walking: up to the wall cells on either side, and through them for a mask they do not match.
        assertEquals(19, box.clampRight(30, map, 70));
        assertEquals(-4, box.clampLeft(-30, map, 70));
        assertEquals(30, box.clampRight(30, map, 0x20));
        assertEquals(0, box.clampRight(0, map, 70));
        box.setAnchor(24, 47);
        assertEquals(0, box.clampDown(10, map, 70));
        assertEquals(2, box.scanTop(map, 70));
        // Jumping: nothing above in the room.
        assertEquals(-20, box.clampUp(-20, map, 70));
        // The hit box mirrors with the facing (transform 2).
        box.setBaseRect(-2, -16, 8, 16);
        assertEquals(22, box.getRect().x);
        box.setPadding(2);
        assertEquals(18, box.getRect().x);
    }

    @Test
    public void boxAlignsAgainstAnotherBox() {
        AnchoredBox hero = new AnchoredBox();
        hero.setBaseRect(0, 0, 10, 10);
        AnchoredBox wall = new AnchoredBox();
        wall.setBaseRect(0, 0, 10, 10);
        wall.setAnchor(30, 0);
        assertEquals(19, hero.alignRight(wall, 25));
        assertEquals(12, hero.alignRight(wall, 12));
        hero.setAnchor(50, 0);
        assertEquals(-9, hero.alignLeft(wall, -25));
        assertFalse(hero.overlapsRight(wall));
        hero.setAnchor(35, 0);
        assertTrue(hero.overlapsRight(wall));
    }
}
