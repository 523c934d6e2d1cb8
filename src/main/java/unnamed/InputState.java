/*
 * Tracks a single pointer as bit 0 of long masks. pressAt and releaseAt record edges into
 * per-frame accumulators, and endFrame publishes them to pressed, held and released, then clears
 * the accumulators. hasKey and isPressed read only the published pressed mask, so a tap shows up
 * only after endFrame.
 */
package unnamed;

// pointer state kept as long bitmasks

public class InputState {

    // Button bitmask state
    private long pressed;
    private long released;
    private long held;
    private long pressedThisFrame;
    private long releasedThisFrame;
    private long currentKeys;
    private long pointerX;
    private long pointerY;

    public void endFrame() {

        pressed = pressedThisFrame;
        held = currentKeys;
        released = releasedThisFrame;
        pressedThisFrame = 0L;
        releasedThisFrame = 0L;
    }

    public void pressAt(int x, int y) {

        pointerX = x;
        pointerY = y;

        long prevKeys = currentKeys;
        currentKeys |= 1L;
        // The bit is set only on a 0-to-1 change, so a second pressAt while the pointer is already
        // down adds nothing.
        pressedThisFrame |= (currentKeys ^ prevKeys) & (~prevKeys);
    }

    public void releaseAt(int x, int y) {

        pointerX = x;
        pointerY = y;

        long prevKeys = currentKeys;
        currentKeys &= ~1L;
        // Likewise records only a 1-to-0 change.
        releasedThisFrame |= (currentKeys ^ prevKeys) & prevKeys;
    }

    public boolean hasKey(long key) {
        return (pressed & key) != 0L;
    }

    /**
     * Clears the published masks but leaves currentKeys and the accumulators, so edges recorded
     * this frame still publish at the next endFrame.
     */
    public void reset() {
        pressed = 0L;
        held = 0L;
        released = 0L;
    }

    public boolean isPressed() {
        return hasKey(1L);
    }

    public boolean isInside(int x, int y, int w, int h) {
        // Uses half-open bounds: with x 10 and w 5, pointerX 10 through 14 is inside and 15 is
        // not.
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }
}
