/*
 * Keeps an image as a mutable ARGB pixel array so its opacity can change at runtime. The factory
 * methods fill the array from a stream or an image and start it at full opacity. setAlpha rewrites
 * the top byte of each visible pixel, and draw blits a sub-rectangle with Graphics.drawRGB.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite {
    private int[] pixels;
    private int width;
    private int height;
    private int alpha;

    private ImageSprite() {
    }

    public static ImageSprite createFromStream(final InputStream inputStream) throws IOException {
        final Image image = Image.createImage(inputStream);
        return createFromImage(image);
    }

    public static ImageSprite createFromImage(final Image image) {
        final ImageSprite spriteImage = new ImageSprite();
        spriteImage.loadImage(image);
        return spriteImage;
    }

    private void loadImage(final Image image) {
        this.width = image.getWidth();
        this.height = image.getHeight();
        // The array is row-major with a scanlength equal to the width, which the offset in draw
        // relies on.
        image.getRGB(this.pixels = new int[this.width * this.height], 0, this.width, 0, 0, this.width, this.height);
        // The alpha field starts at 0, so this call always runs the rewrite loop and sets every
        // visible pixel to alpha 255.
        this.setAlpha(255);
    }

    public void setAlpha(int alpha) {
        // The floor of 1 stops visible pixels from reaching alpha 0, where isTransparent would
        // treat them as holes that no later call could restore.
        if (alpha < 1) {
            alpha = 1;
        }
        else if (alpha > 255) {
            alpha = 255;
        }
        if (this.alpha != alpha) {
            for (int i = 0; i < this.pixels.length; ++i) {
                if (!this.isTransparent(this.pixels[i])) {
                    this.pixels[i] = (alpha << 24 | (this.pixels[i] & 0xFFFFFF));
                }
            }
            this.alpha = alpha;
        }
    }

    private boolean isTransparent(final int argb) {
        if ((argb >>> 24 & 0xFF) == 0x0) {
            return true;
        }
        return false;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public void draw(final Graphics g, final int x, final int y, final int w, final int h, final int dstX, final int dstY, final int anchor) {
        // Index of source pixel (x, y) in the row-major array: with width 32, x 4 and y 2 it is
        // 68.
        final int offset = x + this.width * y;
        int left = dstX;
        int top = dstY;
        // Anchor bits follow the MIDP Graphics constants (LEFT 4, HCENTER 1, RIGHT 8, TOP 16,
        // VCENTER 2, BOTTOM 32). With HCENTER|VCENTER, w 20 and h 10 at (50, 40), the region
        // starts at (40, 35).
        if ((anchor & 0x4) == 0x0) {
            if ((anchor & 0x1) != 0x0) {
                left -= w >> 1;
            }
            else if ((anchor & 0x8) != 0x0) {
                left -= w;
            }
        }
        if ((anchor & 0x10) == 0x0) {
            if ((anchor & 0x2) != 0x0) {
                top -= h >> 1;
            }
            else if ((anchor & 0x20) != 0x0) {
                top -= h;
            }
        }
        g.drawRGB(this.pixels, offset, this.width, left, top, w, h, true);
    }

    public void drawAt(final Graphics g, final int x, final int y, final int anchor) {
        this.draw(g, 0, 0, this.width, this.height, x, y, anchor);
    }
}
