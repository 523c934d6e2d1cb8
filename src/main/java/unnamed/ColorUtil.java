package unnamed;

/**
 * ARGB colour helpers. A percentage becomes an alpha value, 100 giving 0xFF000000 and 0 giving 0.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    public static int scale(int percent) {
        return (percent * 255 / 100) << 24;
    }

    public static int fromPercent(int percent) {
        return scale(percent);
    }

    /**
     * The alpha of alpha with the RGB of rgb.
     */
    public static int blend(int alpha, int rgb) {
        return (alpha & 0xFF000000) | (rgb & 0xFFFFFF);
    }
}
