/*
 * Checks the collision geometry by its results alone. Rect intersections and the eight transforms
 * are compared with fixed rectangles, an AnchoredBox is swept against a small TileMap built from a
 * tile array, and FixedMath parsing, rounding, products, quotients and angle offsets are compared
 * with known values. Each test builds its own objects.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.*;

/** The geometry the hero and enemies move by: Rect, AnchoredBox sweeps on a TileMap, 16.16 fixed point. */
public class CollisionTest {
    @Test
    public void rectsMeetAtEdgesAndTransformLikeMidpSprites() {
        Rect a = new Rect(0, 0, 10, 10);
        assertEquals(new Rect(5, 5, 5, 5), a.intersection(new Rect(5, 5, 20, 20)));
        assertTrue(a.intersection(new Rect(20, 0, 5, 5)).isEmpty());
        // Rects meeting at coordinate 10 count as touching, while a gap at 11 does not.
        assertTrue(a.bottomEdge().intersects(new Rect(0, 10, 10, 10).topEdge()));
        assertFalse(a.intersects(new Rect(11, 0, 5, 5)));
        // Transform 0 leaves the rect as it was, and transforms 4 to 7 swap its width and height.
        int[][] expected = {{3, 1, 4, 2}, {3, -3, 4, 2}, {-7, 1, 4, 2}, {-7, -3, 4, 2},
            {1, 3, 2, 4}, {-3, 3, 2, 4}, {1, -7, 2, 4}, {-3, -7, 2, 4}};
        for (int t = 0; t < 8; t++) {
            Rect r = new Rect(3, 1, 4, 2);
            r.transform(t);
            int[] e = expected[t];
            assertEquals("transform " + t, new Rect(e[0], e[1], e[2], e[3]), r);
        }
    }

    @Test
    public void boxStopsAtFloorAndWallsForBlockingMasksOnly() {
        // 4x4 cells: walls in columns 0 and 3, floor in row 3 (collision type 1).
        short[][] tiles = new short[4][4];
        for (int i = 0; i < 4; i++) {
            tiles[0][i] = tiles[3][i] = tiles[i][3] = 0x0108;
        }
        TileMap map = new TileMap(16, 16);
        map.setTiles(null, tiles);
        AnchoredBox box = new AnchoredBox();
        box.setBaseRect(-4, -16, 8, 16);
        box.setAnchor(24, 40);
        // From anchor (24, 40) the box spans x 20 to 28 and y 24 to 40. The floor and the right
        // wall both begin at 48, so these moves are cut to end on 47: down 7 and right 19. Left
        // stops at the wall's edge 16.
        assertEquals(7, box.clampDown(10, map, 70));
        assertEquals(5, box.clampDown(5, map, 70));
        assertEquals(0, box.scanTop(map, 70));
        assertEquals(19, box.clampRight(30, map, 70));
        assertEquals(-4, box.clampLeft(-30, map, 70));
        // With mask 0x20 the walls do not stop the box, so the full 30 comes back.
        assertEquals(30, box.clampRight(30, map, 0x20));
        box.setAnchor(24, 47);
        assertEquals(0, box.clampDown(10, map, 70));
        assertEquals(2, box.scanTop(map, 70));
        assertEquals(-20, box.clampUp(-20, map, 70));
        // The hit box mirrors with the facing (transform 2).
        box.setBaseRect(-2, -16, 8, 16);
        assertEquals(22, box.getRect().x);
        box.setPadding(2);
        assertEquals(18, box.getRect().x);
    }

    @Test
    public void fixedPointParsesRoundsAndPointsAlongAnglesWithYUp() {
        assertEquals(98304L, FixedMath.parse("1.5"));
        assertEquals(-98304L, FixedMath.parse("-1.5"));
        // Halves round away from zero: 2.5 gives 3 and -2.5 gives -3.
        assertEquals(3L, FixedMath.floor(FixedMath.parse("2.5")));
        assertEquals(-3L, FixedMath.floor(FixedMath.parse("-2.5")));
        assertEquals(FixedMath.parse("-3.75"), FixedMath.mul(FixedMath.parse("-1.5"), FixedMath.parse("2.5")));
        assertEquals(FixedMath.parse("1.5"), FixedMath.div(FixedMath.toFixed(3), FixedMath.toFixed(2)));
        // Each case is an angle, then x and y at distance 10. y is negative at 90 degrees, and 45
        // degrees gives about 7.07, rounded to 7.
        int[][] cases = {{0, 10, 0}, {90, 0, -10}, {180, -10, 0}, {270, 0, 10}, {45, 7, -7}};
        for (int[] c : cases) {
            LongPoint p = LongPoint.offset(0, 0, FixedMath.toFixed(10), FixedMath.toFixed(c[0]));
            assertEquals("x at " + c[0], c[1], FixedMath.floor(p.x));
            assertEquals("y at " + c[0], c[2], FixedMath.floor(p.y));
        }
    }
}
