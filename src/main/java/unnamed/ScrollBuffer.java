/*
 * Keeps an off-screen image at least one cell larger than the view on each axis, holds the world
 * around the window origin in it, and blits it to the screen on each render. When the origin moves
 * by whole cells, updateOrigin treats the image as circular: it moves a wrap point (offsetX,
 * offsetY) through the buffer and redraws only the newly exposed strips. drawWrapped then splits
 * the image into up to four pieces around that point. invalidate, also called by the constructor,
 * makes the next render repaint the whole buffer, and the static enabled flag swaps in a debug
 * view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollBuffer {
    private static boolean enabled;

    private int originX;
    private int originY;

    private Image buffer;
    private Graphics bufferGraphics;
    private int fillColor;

    /**
     * Origin position within its cell, from 0 to cell size minus 1, even for negative origins.
     */
    private int tileX;
    private int tileY;

    /**
     * Buffer pixel that holds the window's top-left cell; always a whole number of cells, since
     * only cell-sized shifts and resets to 0 move it.
     */
    private int offsetX;
    private int offsetY;

    private int cellWidth;
    private int cellHeight;

    private int rowCount;
    private int colCount;

    private int bufWidth;
    private int bufHeight;

    private boolean needsReset;

    public ScrollBuffer(int viewWidth, int viewHeight, int cellWidth, int cellHeight) {
        allocBuffer(viewWidth, viewHeight, cellWidth, cellHeight);
        invalidate();
    }

    private void allocBuffer(int viewWidth, int viewHeight, int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // (h - 1) / c + 1 is the ceiling of h / c, plus one more cell for the partial cells at the
        // edges: a 176-pixel view with 16-pixel cells gets 12 rows, 192 pixels.
        this.rowCount = (viewHeight - 1) / this.cellHeight + 2;
        this.colCount = (viewWidth - 1) / this.cellWidth + 2;
        this.bufWidth = this.colCount * this.cellWidth;
        this.bufHeight = this.rowCount * this.cellHeight;
        this.buffer = Image.createImage(this.bufWidth, this.bufHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * Moves the wrap point. Past either end it wraps only when the old value sat exactly on that
     * end; otherwise it calls invalidate. With limit 192, 192 + 16 gives 16, but 176 + 32 gives
     * 208 and a redraw.
     */
    private int wrapOffset(int offset, int delta, int limit) {
        int result = offset + delta;
        if (result > limit) {
            if (result - delta == limit) {
                result -= limit;
            } else {
                this.invalidate();
            }
        } else if (result < 0) {
            if (result - delta == 0) {
                result += limit;
            } else {
                this.invalidate();
            }
        }
        return result;
    }

    private void updateOrigin(ViewPort viewPort, int newOriginX, int newOriginY) {
        // A pending reset adopts the new origin and repaints everything, skipping the delta logic.
        if (this.needsReset) {
            this.originX = newOriginX;
            this.originY = newOriginY;
            this.tileX = IntMath.floorMod(this.originX, this.cellWidth);
            this.tileY = IntMath.floorMod(this.originY, this.cellHeight);
            this.redrawAll(viewPort);
            return;
        }

        if (this.originX == newOriginX && this.originY == newOriginY) {
            return;
        }

        // Deltas count the cell boundaries crossed, floored so negative origins step the same way:
        // with 16-pixel cells, moving from -1 to 0 is 1 cell and from 15 to 17 also 1.
        int deltaX = IntMath.floorDiv(newOriginX, this.cellWidth) - IntMath.floorDiv(this.originX, this.cellWidth);
        int deltaY = IntMath.floorDiv(newOriginY, this.cellHeight) - IntMath.floorDiv(this.originY, this.cellHeight);

        this.originX = newOriginX;
        this.originY = newOriginY;
        this.tileX = IntMath.floorMod(this.originX, this.cellWidth);
        this.tileY = IntMath.floorMod(this.originY, this.cellHeight);

        // A move within one cell only changes tileX and tileY, which shift where the unchanged
        // buffer lands on screen.
        if (deltaX == 0 && deltaY == 0) {
            return;
        }

        // A jump of a whole buffer span or more leaves nothing reusable.
        if (Math.abs(deltaX) >= this.colCount || Math.abs(deltaY) >= this.rowCount) {
            this.redrawAll(viewPort);
            return;
        }

        int shiftX = deltaX * this.cellWidth;
        int shiftY = deltaY * this.cellHeight;

        // Move the wrap point by the scrolled distance
        this.offsetX = this.wrapOffset(this.offsetX, shiftX, this.bufWidth);
        this.offsetY = this.wrapOffset(this.offsetY, shiftY, this.bufHeight);

        // wrapOffset may have called invalidate.
        if (this.needsReset) {
            this.redrawAll(viewPort);
            return;
        }

        // Scrolling right exposes shiftX pixels at the buffer's world right edge. They go just
        // before the new wrap point, in two pieces because the buffer is also split at offsetY.
        if (shiftX > 0) {
            Point p1 = this.toBufferPoint(new Point(this.bufWidth - shiftX, 0));

            this.drawRegion(viewPort,
                    p1.x, p1.y,
                    shiftX, this.bufHeight - this.offsetY,
                    this.offsetX - shiftX, this.offsetY);

            this.drawRegion(viewPort,
                    p1.x, p1.y + this.bufHeight - this.offsetY,
                    shiftX, this.bufHeight - (this.bufHeight - this.offsetY),
                    this.offsetX - shiftX, 0);
        } else if (shiftX < 0) {
            // Scrolling left exposes columns at the world left edge, which land at the new wrap
            // point.
            Point p1 = this.toBufferPoint(new Point(0, 0));

            this.drawRegion(viewPort,
                    p1.x, p1.y,
                    -shiftX, this.bufHeight - this.offsetY,
                    this.offsetX, this.offsetY);

            this.drawRegion(viewPort,
                    p1.x, p1.y + this.bufHeight - this.offsetY,
                    -shiftX, this.bufHeight - (this.bufHeight - this.offsetY),
                    this.offsetX, 0);
        }

        // The vertical strips mirror the horizontal case, split at offsetX.
        if (shiftY > 0) {
            Point p1 = this.toBufferPoint(new Point(0, this.bufHeight - shiftY));

            this.drawRegion(viewPort,
                    p1.x, p1.y,
                    this.bufWidth - this.offsetX, shiftY,
                    this.offsetX, this.offsetY - shiftY);

            this.drawRegion(viewPort,
                    p1.x + this.bufWidth - this.offsetX, p1.y,
                    this.bufWidth - (this.bufWidth - this.offsetX), shiftY,
                    0, this.offsetY - shiftY);
        } else if (shiftY < 0) {
            Point p1 = this.toBufferPoint(new Point(0, 0));
            this.drawRegion(viewPort,
                    p1.x, p1.y,
                    this.bufWidth - this.offsetX, -shiftY,
                    this.offsetX, this.offsetY);
            this.drawRegion(viewPort,
                    p1.x + this.bufWidth - this.offsetX, p1.y,
                    this.bufWidth - (this.bufWidth - this.offsetX), -shiftY,
                    0, this.offsetY);
        }
    }

    public void paint(Graphics g, ViewPort viewPort) {
        ObservableBox target = viewPort.getTarget();
        render(g, viewPort, target.getX(), target.getY());
    }

    public void render(Graphics g, ViewPort viewPort, int winX, int winY) {
        ObservableBox target = viewPort.getTarget();
        // The origin is updated first so the buffer is current before it is blitted.
        this.updateOrigin(viewPort, winX, winY);
        if (!isEnabled()) {
            this.drawWrapped(g, target);
        } else {
            this.drawDebug(g, target);
        }
    }

    /**
     * Repaints the whole buffer from the cell-aligned world corner and puts the wrap point back at
     * 0, 0.
     */
    private void redrawAll(ViewPort viewPort) {
        Point p1 = this.toBufferPoint(new Point(0, 0));
        this.drawRegion(viewPort, p1.x, p1.y, this.bufWidth, this.bufHeight, 0, 0);
        this.offsetX = 0;
        this.offsetY = 0;
        this.needsReset = false;
    }

    /**
     * Copies a w by h world area at (x1, y1) into the buffer at (x2, y2): the clip keeps viewPort
     * inside that strip, and the fill clears whatever it leaves undrawn.
     */
    private void drawRegion(ViewPort viewPort, int x1, int y1, int w, int h, int x2, int y2) {
        if (w <= 0 || h <= 0) {
            return;
        }

        DrawUtil.pushClip(this.bufferGraphics);
        this.bufferGraphics.setClip(x2, y2, w, h);
        this.bufferGraphics.setColor(this.fillColor);
        this.bufferGraphics.fillRect(x2, y2, w, h);
        viewPort.drawArea(this.bufferGraphics, x1, y1, w, h, x2, y2);
        DrawUtil.popClip(this.bufferGraphics);
    }

    /**
     * Buffer columns from offsetX on hold the left of the view: with bufWidth 192 and offsetX 48,
     * columns 48-191 go to 0-143 and columns 0-47 to 144-191. Rows split at offsetY the same way.
     */
    private void drawWrapped(Graphics g, ObservableBox target) {
        int w1 = this.offsetX;
        int h1 = this.offsetY;
        int w2 = this.bufWidth - w1;
        int h2 = this.bufHeight - h1;

        if (h2 > 0) {
            if (w2 > 0) {
                this.drawPiece(g, w1, h1, w2, h2, 0, 0, target);
            }
            if (w1 > 0) {
                this.drawPiece(g, 0, h1, w1, h2, w2, 0, target);
            }
        }

        if (h1 > 0) {
            if (w2 > 0) {
                this.drawPiece(g, w1, 0, w2, h1, 0, h2, target);
            }
            if (w1 > 0) {
                this.drawPiece(g, 0, 0, w1, h1, w2, h2, target);
            }
        }
    }

    private void drawPiece(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY, ObservableBox target) {
        Point p1 = this.toScreenPoint(new Point(dstX, dstY), target);
        DrawUtil.drawImageRegion(g, this.buffer, srcX, srcY, w, h, 0,
                p1.x, p1.y, Graphics.LEFT | Graphics.TOP);
    }

    public void invalidate() {
        this.needsReset = true;
    }

    private Point offsetPoint(Point pt) {
        int x = pt.x + this.originX;
        int y = pt.y + this.originY;
        return new Point(x, y);
    }

    private Point reversePoint(Point pt) {
        int x = pt.x - this.tileX;
        int y = pt.y - this.tileY;
        return new Point(x, y);
    }

    /**
     * Maps a buffer-relative point to the world: with origin 37 and 16-pixel cells, tileX is 5, so
     * buffer 0 is world 32.
     */
    private Point toBufferPoint(Point pt) {
        return this.offsetPoint(this.reversePoint(pt));
    }

    private Point toScreenPoint(Point pt, ObservableBox target) {
        Point p1 = this.toBufferPoint(pt);
        int x = target.toScreenX(p1.x);
        int y = target.toScreenY(p1.y);
        return new Point(x, y);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Draws the buffer without unwrapping and marks the wrap point with red lines.
     */
    private void drawDebug(Graphics g, ObservableBox target) {
        this.drawPiece(g, 0, 0, this.bufWidth, this.bufHeight, 0, 0, target);
        g.setColor(0xFF0000);
        Point p1 = this.toScreenPoint(new Point(0, this.offsetY), target);
        Point p2 = this.toScreenPoint(new Point(this.bufWidth, this.offsetY), target);
        Point p3 = this.toScreenPoint(new Point(this.offsetX, 0), target);
        Point p4 = this.toScreenPoint(new Point(this.offsetX, this.bufHeight), target);
        g.drawLine(p1.x, p1.y, p2.x, p2.y);
        g.drawLine(p3.x, p3.y, p4.x, p4.y);
    }
}
