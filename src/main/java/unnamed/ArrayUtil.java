/*
 * Static helper whose only method hands an array and value to ErrorLog.fill; the private
 * constructor blocks instances.
 */
package unnamed;

public final class ArrayUtil {
    private ArrayUtil() {
    }

    public static void fill(Object[] a, Object v) {
        ErrorLog.fill(a, v);
    }
}
