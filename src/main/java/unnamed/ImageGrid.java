package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A strip of size one-pixel lines, each with its own colour, drawn as a band across the screen.
 * Opaque strips take the colours as RGB; the others as ARGB, with the alpha honoured.
 */
public class ImageGrid {
    private int[] colors;
    private boolean opaque;
    private int[] line;

    public ImageGrid(int size, boolean opaque) {
        this.colors = new int[size];
        this.opaque = opaque;
    }

    public int getSize() {
        return colors.length;
    }

    public int getHeight() {
        return colors.length;
    }

    public void setColor(int index, int color) {
        colors[index] = color;
    }

    /**
     * A gradient over all lines, from first on line 0 to last on the last line.
     */
    public void setColors(int first, int last) {
        fillGradient(0, colors.length - 1, first, last);
    }

    /**
     * Lines from..to get the colours from c1 to c2, each channel (alpha too) stepped evenly.
     */
    public void fillGradient(int from, int to, int c1, int c2) {
        int steps = to - from;
        for (int i = from; i <= to; i++) {
            int color = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = (c1 >>> shift) & 0xFF;
                int b = (c2 >>> shift) & 0xFF;
                int c = steps == 0 ? a : a + (b - a) * (i - from) / steps;
                color |= c << shift;
            }
            colors[i] = color;
        }
    }

    public void draw(Graphics g, int x, int y, int length, boolean flip) {
        drawHorizontal(g, x, y, length, flip);
    }

    public void paint(Graphics g, int x, int y, int length, boolean flip) {
        drawHorizontal(g, x, y, length, flip);
    }

    /**
     * A band length wide and size high with line 0 on top, or at the bottom when flipped.
     */
    public void drawHorizontal(Graphics g, int x, int y, int length, boolean flip) {
        for (int i = 0; i < colors.length; i++) {
            int ly = y + (flip ? colors.length - 1 - i : i);
            drawLine(g, colors[i], x, ly, length, 1);
        }
    }

    /**
     * The same band turned upright: length high and size wide with line 0 on the left, or on the
     * right when flipped.
     */
    public void drawVertical(Graphics g, int x, int y, int length, boolean flip) {
        for (int i = 0; i < colors.length; i++) {
            int lx = x + (flip ? colors.length - 1 - i : i);
            drawLine(g, colors[i], lx, y, 1, length);
        }
    }

    private void drawLine(Graphics g, int color, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (opaque) {
            g.setColor(color & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        int n = w * h;
        if (line == null || line.length < n) {
            line = new int[n];
        }
        for (int i = 0; i < n; i++) {
            line[i] = color;
        }
        g.drawRGB(line, 0, w, x, y, w, h, true);
    }
}
