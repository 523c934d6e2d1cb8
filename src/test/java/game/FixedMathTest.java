package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.FixedMath;
import unnamed.LongPoint;

/** 16.16 fixed point as the hero's moves use it: parsed speeds, rounding, products and unit vectors. */
public class FixedMathTest {
    @Test
    public void parsesRoundsMultipliesAndDivides() {
        assertEquals(98304L, FixedMath.parse("1.5"));
        assertEquals(-98304L, FixedMath.parse("-1.5"));
        assertEquals(3L << 16, FixedMath.parse("3"));
        assertEquals((22L << 16) + 32768L, FixedMath.parse("22.5"));
        // floor rounds half away from zero.
        assertEquals(3L, FixedMath.floor(FixedMath.parse("2.5")));
        assertEquals(-3L, FixedMath.floor(FixedMath.parse("-2.5")));
        assertEquals(2L, FixedMath.floor(FixedMath.parse("2.25")));
        assertEquals(FixedMath.parse("3.75"), FixedMath.mul(FixedMath.parse("1.5"), FixedMath.parse("2.5")));
        assertEquals(FixedMath.parse("-3.75"), FixedMath.mul(FixedMath.parse("-1.5"), FixedMath.parse("2.5")));
        assertEquals(FixedMath.parse("1.5"), FixedMath.div(FixedMath.toFixed(3), FixedMath.toFixed(2)));
        assertEquals(FixedMath.parse("-0.75"), FixedMath.div(FixedMath.parse("-1.5"), FixedMath.toFixed(2)));
    }

    @Test
    public void offsetPointsAlongAnAngleWithYUp() {
        int[][] cases = {{0, 10, 0}, {90, 0, -10}, {180, -10, 0}, {270, 0, 10}, {45, 7, -7}};
        for (int[] c : cases) {
            LongPoint p = LongPoint.offset(FixedMath.toFixed(5), FixedMath.toFixed(5), FixedMath.toFixed(10),
                FixedMath.toFixed(c[0]));
            assertEquals("x at " + c[0], 5 + c[1], FixedMath.floor(p.x));
            assertEquals("y at " + c[0], 5 + c[2], FixedMath.floor(p.y));
        }
    }
}
