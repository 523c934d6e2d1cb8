package unnamed;

import java.util.Random;

/**
 * Random numbers from one shared generator, plus digit and anchor helpers for the hero and text
 * code.
 */
public final class RandomUtil {
    private static Random random = new Random();

    private RandomUtil() {
    }

    /**
     * Uniform in 0..n-1; 0 when n is not positive.
     */
    public static int nextInt(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /**
     * Uniform in lo..hi-1; lo when the range is empty.
     */
    public static int range(int lo, int hi) {
        return lo + nextInt(hi - lo);
    }

    public static int nextInRange(int lo, int hi) {
        return range(lo, hi);
    }

    public static int[] toDigits(int v, int n) {
        return ErrorLog.toDigits(v, n);
    }

    public static int[] toDigitArray(int v) {
        return ErrorLog.toDigits(v);
    }

    public static int alignX(int x, int w, int anchor) {
        return ErrorLog.alignX(x, w, anchor);
    }

    public static int alignY(int y, int h, int anchor, javax.microedition.lcdui.Font f) {
        return ErrorLog.alignY(y, h, anchor, f);
    }
}
