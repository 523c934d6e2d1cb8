/*
 * Animates and draws frames from a SpriteSheet, either by cutting regions from an Image or through
 * an ImageSprite painter. A sprite selects one sequence (frame) and a step within it, and
 * getCurrentFrameId maps the pair to a sheet frame. nextStep advances the step with an optional
 * delay and optional reverse playback. Each sequence carries its own 0 to 7 transform in
 * frameIndices, which the geometry helpers and paint apply before adding the sprite's offset.
 * setFrame resets the step and clears reverse play, so setReversed must come after it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    // Resulting transform of a block transform (row) combined with a sprite transform (column).
    private static final int[][] flipTable = {
        {0, 1, 2, 3, 4, 5, 6, 7},
        {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5},
        {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3},
        {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1},
        {7, 5, 6, 4, 3, 1, 2, 0}
    };

    private static final int[][] rotateTable = {
        {6, 5, 2, 1},
        {7, 4, 3, 0},
        {4, 7, 0, 3},
        {5, 6, 1, 2},
        {1, 2, 5, 6},
        {0, 3, 4, 7},
        {3, 0, 7, 4},
        {2, 1, 6, 5}
    };

    public Image image;
    public SpriteSheet data;
    /**
     * One transform value per sequence, indexed by frame; copied from the sheet at construction
     * and changed through setCurrentFrameData.
     */
    private int[] frameIndices;

    private int offsetX;
    private int offsetY;
    private boolean visible = true;

    private int frame;
    private int step;
    private long lastTime;
    private boolean dirty;
    // Set by setReversed: the sequence plays from its last step back to step 0.
    private boolean reversed;
    /** Ticks each step is shown for; 0 and 1 both step on every nextStep. */
    private int delay;
    private int delayCount;
    private boolean mirrored;

    private boolean usePainter;
    public ImageSprite painter;

    public Sprite(Image sheet, SpriteSheet data) {
        this.image = sheet;
        this.data = data;
        frameIndices = data.getSequenceIds();
        usePainter = false;
    }

    public Sprite(ImageSprite painter, SpriteSheet data) {
        this.painter = painter;
        this.data = data;
        frameIndices = data.getSequenceIds();
        usePainter = true;
    }

    /**
     * frameIndices is copied into a new array, so transform changes on one sprite do not reach the
     * other; delayCount is not copied and starts at 0.
     */
    public Sprite(Sprite src) {
        offsetX = src.offsetX;
        offsetY = src.offsetY;
        visible = src.visible;
        frame = src.frame;
        step = src.step;
        lastTime = src.lastTime;
        dirty = src.dirty;
        mirrored = src.mirrored;
        delay = src.delay;
        reversed = src.reversed;
        image = src.image;
        painter = src.painter;
        usePainter = src.usePainter;
        data = src.data;
        int len = src.frameIndices.length;
        frameIndices = new int[len];
        System.arraycopy(src.frameIndices, 0, frameIndices, 0, len);
    }

    /**
     * Has no effect in Image mode; only the painter takes an alpha.
     */
    public void setAlpha(int alpha) {
        if (usePainter) {
            painter.setAlpha(alpha);
        }
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setOffsetX(int x) {
        offsetX = x;
    }

    public void setOffsetY(int y) {
        offsetY = y;
    }

    public void moveBy(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setFrame(int frame) {
        // Valid frames are 0 to getFrameCount() - 1; step, dirty and reversed are reset even when
        // the frame is unchanged.
        if (frame < 0 || frame >= getFrameCount()) {
            throw new IndexOutOfBoundsException();
        }
        this.frame = frame;
        step = 0;
        dirty = false;
        reversed = false;
    }

    /**
     * Call after setFrame: a reversed sequence starts at its last step and ends at step 0.
     */
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        step = reversed ? getStepCount() - 1 : 0;
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return data.getSequenceCount();
    }

    public void setStep(int step) {
        if (step < 0 || step >= getStepCount()) {
            throw new IndexOutOfBoundsException();
        }
        this.step = step;
        dirty = false;
    }

    public int getStep() {
        return step;
    }

    public void setCurrentFrameData(int data) {
        // Accepts only the eight transforms 0 to 7, the range flipTable is indexed with; the value
        // is stored for the current sequence only.
        if (data < 0 || data > 7) {
            throw new IllegalArgumentException();
        }
        frameIndices[frame] = data;
    }

    public int getCurrentFrameData() {
        return frameIndices[frame];
    }

    public void setDelay(int delay) {
        this.delay = delay;
        delayCount = 0;
    }

    public void nextStep() {
        // Example with delay 3: the first two calls raise delayCount to 1 and then 2 and return,
        // and the third reaches 3 and moves the step.
        if (delay > 1 && ++delayCount < delay) {
            return;
        }
        delayCount = 0;
        if (reversed) {
            // Adding the step count before subtracting keeps the remainder non-negative: in a
            // 5-step sequence, step 0 goes to 4.
            step = (step + getStepCount() - 1) % getStepCount();
            return;
        }
        step = (step + 1) % getStepCount();
    }

    public boolean isLastStep() {
        if (reversed) {
            return step == 0;
        }
        return getStep() == getStepCount() - 1;
    }

    /**
     * Jumps to the second-to-last step whatever the current step is; a one-step sequence is left
     * as it is.
     */
    public void previousStep() {
        int steps = getStepCount();
        if (steps > 1) {
            setStep(steps - 2);
        }
    }

    public int getCurrentFrameId() {
        return data.getSequenceValue(frame, step);
    }

    /**
     * Width of the current frame's bounding box.
     */
    public int getWidth() {
        return data.getFrameWidth(getCurrentFrameId());
    }

    public int getStepCount() {
        return data.getSequenceLength(frame);
    }

    /**
     * The block point of the current frame is rotated by this sequence's transform and then
     * shifted by the offset, so the result is in the same space as paintAt's position.
     */
    public Point makeSprite(int index) {
        int frameId = getCurrentFrameId();
        Point p = data.getBlockPoint(frameId, index);
        p.rotate(getCurrentFrameData());
        p.translate(offsetX, offsetY);
        return p;
    }

    public Rect makeSpriteAt(int index) {
        return makeFrame(getCurrentFrameId(), index);
    }

    /**
     * Uses the current sequence's transform even when frameId is a different frame.
     */
    public Rect makeFrame(int frameId, int index) {
        Rect r = data.getBlockRect(frameId, index);
        r.transform(getCurrentFrameData());
        r.offset(offsetX, offsetY);
        return r;
    }

    public int getCurrentHeight() {
        int frameId = getCurrentFrameId();
        return data.getFrameStripCount(frameId);
    }

    public Rect makeCurrentFrame() {
        return makeFrameAt(getCurrentFrameId());
    }

    public Rect makeFrameAt(int frameId) {
        Rect r = data.getFrameRect(frameId);
        r.transform(getCurrentFrameData());
        r.offset(offsetX, offsetY);
        return r;
    }

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public boolean isVisible() {
        return visible;
    }

    public void paint(Graphics g, int x, int y) {
        if (visible) {
            paintFrame(g, getCurrentFrameId(), getCurrentFrameData(), x, y);
        }
    }

    /**
     * Each frame is a list of blocks; the four per-block accessors return, in the order used here,
     * the source region index, the X offset, the Y offset and the block's own transform. Anchor 20
     * is Graphics.TOP | Graphics.LEFT.
     */
    public void paintFrame(Graphics g, int frameId, int transform, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The untransformed path draws each block at the anchor plus its stored offset, with the
        // block's own transform.
        if (transform == 0) {
            int blockCount = data.getFrameBlockCount(frameId);
            for (int i = 0; i < blockCount; i++) {
                int blockSrc = data.getFrameBlockX(frameId, i);
                int drawX = data.getFrameBlockY(frameId, i) + x;
                int drawY = data.getFrameBlockWidth(frameId, i) + y;
                int blockFlip = data.getFrameBlockHeight(frameId, i);
                int srcX = data.getSourceX(blockSrc);
                int srcY = data.getSourceY(blockSrc);
                int srcW = data.getSourceWidth(blockSrc);
                int srcH = data.getSourceHeight(blockSrc);
                if (!usePainter) {
                    DrawUtil.drawImageRegion(g, image, srcX, srcY, srcW, srcH, blockFlip, drawX, drawY, 20);
                } else {
                    painter.draw(g, srcX, srcY, srcW, srcH, drawX, drawY, 20);
                }
            }
        } else {
            int blockCount = data.getFrameBlockCount(frameId);
            for (int i = 0; i < blockCount; i++) {
                int blockSrc = data.getFrameBlockX(frameId, i);
                int drawX = data.getFrameBlockY(frameId, i) + x;
                int drawY = data.getFrameBlockWidth(frameId, i) + y;
                int blockFlip = data.getFrameBlockHeight(frameId, i);
                int srcX = data.getSourceX(blockSrc);
                int srcY = data.getSourceY(blockSrc);
                int srcW = data.getSourceWidth(blockSrc);
                int srcH = data.getSourceHeight(blockSrc);
                // deltaX and deltaY are the negated block offsets, and the cases reflect or swap
                // them about the anchor. With transform 2, a block at X offset 5 and width 10
                // covers x+5 to x+15 unflipped and is drawn from x-15 to x-5.
                int deltaX = x - drawX;
                int deltaY = y - drawY;
                int currentFlip = flipTable[blockFlip][transform];
                switch (transform) {
                    case 1:
                        drawY = y - (srcH - deltaY);
                        break;
                    case 2:
                        drawX = x - (srcW - deltaX);
                        break;
                    case 3:
                        drawX = x - (srcW - deltaX);
                        drawY = y - (srcH - deltaY);
                        break;
                    case 4:
                        drawX = x - deltaY;
                        drawY = y - deltaX;
                        break;
                    case 5:
                        drawX = x - (srcH - deltaY);
                        drawY = y - deltaX;
                        break;
                    case 6:
                        drawX = x - deltaY;
                        drawY = y - (srcW - deltaX);
                        break;
                    case 7:
                        drawX = x - (srcH - deltaY);
                        drawY = y - (srcW - deltaX);
                        break;
                    default:
                        break;
                }
                if (!usePainter) {
                    DrawUtil.drawImageRegion(g, image, srcX, srcY, srcW, srcH, currentFlip, drawX, drawY, 20);
                } else {
                    painter.draw(g, srcX, srcY, srcW, srcH, drawX, drawY, 20);
                }
            }
        }
    }

    /**
     * Lays out several frames in one row. It measures their total width plus spacing and their
     * tallest height, then shifts the start point by the alignment bits, which follow the Graphics
     * anchor values (4 left, 1 horizontal centre, 8 right; 16 top, 2 vertical centre, 32 bottom).
     */
    public void paintSequence(Graphics g, int[] frameIds, int x, int y, int spacing, int alignment) {
        int totalWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < frameIds.length; i++) {
            int frameId = frameIds[i];
            int w = data.getFrameWidth(frameId);
            int h = data.getFrameHeight(frameId);
            if (h > maxHeight) {
                maxHeight = h;
            }
            totalWidth += w;
        }
        // Example: widths 10 and 20 with spacing 2 give 32, so horizontal centring moves x left by
        // 16. An empty array draws nothing.
        totalWidth += (frameIds.length - 1) * spacing;
        if ((alignment & 4) == 0) {
            if ((alignment & 1) != 0) {
                x -= totalWidth >> 1;
            } else if ((alignment & 8) != 0) {
                x -= totalWidth;
            }
        }
        if ((alignment & 16) == 0) {
            if ((alignment & 2) != 0) {
                y -= maxHeight >> 1;
            } else if ((alignment & 32) != 0) {
                y -= maxHeight;
            }
        }
        int currentX = x;
        int currentY = y;
        // The loop walks the array backwards while X grows, so the last frame id is drawn
        // leftmost.
        for (int i = frameIds.length - 1; i >= 0; i--) {
            int frameId = frameIds[i];
            int left = data.getFrameLeft(frameId);
            int top = data.getFrameTop(frameId);
            int w = data.getFrameWidth(frameId);
            int h = data.getFrameHeight(frameId);
            if ((alignment & 16) != 0) {
                currentY = y;
            } else if ((alignment & 2) != 0) {
                // Within a band maxHeight tall, each frame is placed at the top, centre or bottom;
                // with no vertical bit set it stays at y.
                currentY = y + (maxHeight - h) / 2;
            } else if ((alignment & 32) != 0) {
                currentY = y + maxHeight - h;
            }
            // Subtracting the frame's left and top puts the corner of the frame's bounding box at
            // the computed position.
            paintFrame(g, frameId, 0, currentX - left, currentY - top);
            currentX += w + spacing;
        }
    }

    /**
     * Draws at the sprite's own offset, the same point the geometry helpers add.
     */
    public void paintAt(Graphics g) {
        paint(g, offsetX, offsetY);
    }
}
