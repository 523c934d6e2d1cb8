/*
 * Stand-in for Nokia's device UI type com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * The polygon calls draw through MIDP Graphics: a fill becomes an ARGB image, clipped to the clip
 * rectangle, that is blended over what is drawn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
        if ((argb >>> 24) == 0) {
            return;
        }
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
            minX = Math.min(minX, xs[xOffset + i]);
            maxX = Math.max(maxX, xs[xOffset + i]);
        }
        top = Math.max(top, g.getClipY());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        minX = Math.max(minX, g.getClipX());
        maxX = Math.min(maxX, g.getClipX() + g.getClipWidth());
        if (bottom <= top || maxX <= minX) {
            return;
        }
        int width = maxX - minX;
        int[] pixels = new int[width * (bottom - top)];
        for (int y = top; y < bottom; y++) {
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (int i = 0; i < count; i++) {
                int j = (i + 1) % count;
                int x1 = xs[xOffset + i], y1 = ys[yOffset + i];
                int x2 = xs[xOffset + j], y2 = ys[yOffset + j];
                // Each row is filled as one span from its leftmost to its rightmost edge crossing,
                // so the gaps of a concave polygon are filled too in this stub, unlike a true
                // polygon fill.
                if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                    int x = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            left = Math.max(left, minX);
            right = Math.min(right, maxX);
            if (right > left) {
                int row = (y - top) * width - minX;
                java.util.Arrays.fill(pixels, row + left, row + right, argb);
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, bottom - top, true), minX, top, Graphics.TOP | Graphics.LEFT);
    }

    public void drawPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int count, int argb) {
        // The alpha byte is dropped here, so this stub draws the outline opaque even though the
        // call takes an ARGB colour.
        g.setColor(argb & 0xFFFFFF);
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            g.drawLine(xs[xOffset + i], ys[yOffset + i], xs[xOffset + j], ys[yOffset + j]);
        }
    }
}
