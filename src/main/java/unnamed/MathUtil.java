package unnamed;

/**
 * Number helpers for the stage code, map objects and quads.
 */
public final class MathUtil {
    private MathUtil() {
    }

    public static void logError(Throwable e) {
        ErrorLog.logError(e);
    }

    /**
     * Uniform in lo..hi-1.
     */
    public static int random(int lo, int hi) {
        return RandomUtil.range(lo, hi);
    }

    public static int[] toDigits(int v) {
        return ErrorLog.toDigits(v);
    }

    public static int[] toPaddedDigits(int v, int n) {
        return ErrorLog.toDigits(v, n);
    }

    /**
     * A stored delay in milliseconds as a count of frames: 250 ms at 100 ms a frame gives 2.
     */
    public static int toFrames(short ms) {
        return ms / BaseCanvas.frameDelay;
    }

    /**
     * ARGB with percent as the alpha and the RGB of rgb: (40, 0xFFF6B0) gives 0x66FFF6B0.
     */
    public static int divide(int percent, int rgb) {
        return ColorUtil.blend(ColorUtil.scale(percent), rgb);
    }

    /**
     * Left edges that centre the widths, gap apart, across total: widths {10, 20}, gap 1 and total
     * 100 give {34, 45}.
     */
    public static int[] spread(int[] widths, int gap, int total) {
        int sum = gap * (widths.length - 1);
        for (int i = 0; i < widths.length; i++) {
            sum += widths[i];
        }
        int[] positions = new int[widths.length];
        int x = (total - sum) / 2;
        for (int i = 0; i < widths.length; i++) {
            positions[i] = x;
            x += widths[i] + gap;
        }
        return positions;
    }
}
