package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static helpers shared across the game: error logging, decimal digits, arrays, vectors of
 * numbers and anchor layout.
 */
public final class ErrorLog {
    private ErrorLog() {
    }

    /**
     * Prints the error and returns; callers go on after it.
     */
    public static void logError(Throwable e) {
        e.printStackTrace();
    }

    public static void report(Throwable e) {
        logError(e);
    }

    public static void log(Throwable e) {
        logError(e);
    }

    /**
     * Sorts the rows in place by rows[i][column]. The sort is stable, so rows with equal keys keep
     * their order.
     */
    public static void sortRows(int[][] rows, int column, boolean ascending) {
        for (int i = 1; i < rows.length; i++) {
            int[] row = rows[i];
            int j = i - 1;
            while (j >= 0 && (ascending ? rows[j][column] > row[column] : rows[j][column] < row[column])) {
                rows[j + 1] = rows[j];
                j--;
            }
            rows[j + 1] = row;
        }
    }

    /**
     * Returns the first index of v, or -1.
     */
    public static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Touching edges count as intersecting, so a zero-width edge rect meets the rect beside it.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
    }

    /**
     * Decimal digits of the magnitude, least significant first: 1205 gives {5, 0, 2, 1} and 0 gives
     * {0}.
     */
    public static int[] toDigits(int v) {
        return toDigits(v, 1);
    }

    /**
     * As toDigits(v), padded with zeros to at least n digits: (7, 3) gives {7, 0, 0}.
     */
    public static int[] toDigits(int v, int n) {
        long rest = Math.abs((long) v);
        int count = 0;
        for (long r = rest; r > 0; r /= 10) {
            count++;
        }
        int[] digits = new int[Math.max(count, Math.max(n, 1))];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = (int) (rest % 10);
            rest /= 10;
        }
        return digits;
    }

    /**
     * Splits milliseconds into {ms, seconds, minutes, hours}; all but the hours are below 1000, 60
     * and 60.
     */
    public static long[] splitTime(long ms) {
        long seconds = ms / 1000L;
        long minutes = seconds / 60L;
        return new long[] { ms % 1000L, seconds % 60L, minutes % 60L, minutes / 60L };
    }

    public static void fill(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fill(Object[] a, Object v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /**
     * Sets every slot to v; with null the images or sheets held there can be collected.
     */
    public static void releaseAll(Object[] a, Object v) {
        fill(a, v);
    }

    // The vector helpers keep every number as an Integer.
    public static void appendAll(Vector v, int[] values) {
        for (int i = 0; i < values.length; i++) {
            v.addElement(new Integer(values[i]));
        }
    }

    public static long valueAt(Vector v, int i) {
        return ((Integer) v.elementAt(i)).intValue();
    }

    public static void appendValue(Vector v, short x) {
        v.addElement(new Integer(x));
    }

    public static void addIndex(Vector v, int i) {
        v.addElement(new Integer(i));
    }

    public static short[] toShortArray(Vector v) {
        short[] result = new short[v.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) valueAt(v, i);
        }
        return result;
    }

    /**
     * Uniform in lo..hi-1.
     */
    public static int randomInt(int lo, int hi) {
        return RandomUtil.range(lo, hi);
    }

    /**
     * Left edge of a w wide box anchored at x: HCENTER (1) centres it and RIGHT (8) ends it at x.
     */
    public static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    /**
     * Top edge of an h high box anchored at y: VCENTER (2) centres it, BOTTOM (32) ends it at y and
     * BASELINE (64) puts the last line's baseline at y.
     */
    public static int alignY(int y, int h, int anchor, Font f) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - h + (f.getHeight() - f.getBaselinePosition());
        }
        return y;
    }

    /**
     * Height of count cells with a gap between each two: (20, 5, 4) gives 95.
     */
    public static int computeHeight(int cell, int gap, int count) {
        return count <= 0 ? 0 : count * cell + (count - 1) * gap;
    }
}
