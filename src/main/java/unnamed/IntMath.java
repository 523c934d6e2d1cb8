/*
 * Static integer helpers: floor division and modulo that round toward negative infinity for a
 * positive divisor, a floor base-2 logarithm, and array max and min, which throw on an empty array
 * because they read a[0] first.
 */
package unnamed;

public final class IntMath {
    private IntMath() {
    }

    public static int floorDiv(int n, int d) {
        // Example: floorDiv(-1, 4) = 0 / 4 - 1 = -1.
        return n < 0 ? ((n + 1) / d) - 1 : n / d;
    }

    public static int floorMod(int n, int d) {
        // Example: floorMod(-1, 4) = 3 + 0 = 3.
        return n < 0 ? (d - 1) + ((n + 1) % d) : n % d;
    }

    public static int log2(long n) {
        if (n <= 0) throw new IllegalArgumentException();
        int log = 0;
        while ((n >>= 1) != 0) log++;
        return log;
    }

    public static int max(int[] a) {
        int max = a[0];
        for (int i = 1; i < a.length; i++) {
            if (a[i] > max) {
                max = a[i];
            }
        }
        return max;
    }

    public static int min(int[] a) {
        int min = a[0];
        for (int i = 1; i < a.length; i++) {
            if (a[i] < min) {
                min = a[i];
            }
        }
        return min;
    }
}
