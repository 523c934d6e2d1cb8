package unnamed;

/**
 * Ring of capacity slots with a head index and a window of windowSize slots that follows the head.
 */
public class RingWindow {
    private int windowStart, windowEnd, head, windowSize, capacity;
    private boolean[] slots;

    /**
     * Creates a new RingWindow with the specified capacity.
     *
     * @param capacity The total number of slots in the ring window.
     * @param windowSize The size of the sliding window view.
     */
    public RingWindow(int capacity, int windowSize) {
        this.capacity = capacity;
        // The window never exceeds the capacity, so the clamps in the setters keep start and end
        // in range.
        this.windowSize = Math.min(capacity, windowSize);
        slots = new boolean[this.capacity];
        // All slots start set, so seeking moves one step until slots are cleared.
        for (int i = 0; i < slots.length; i++) slots[i] = true;
        reset();
    }

    /**
     * Creates a new RingWindow with equal window size and capacity.
     *
     * @param size The size of both the window and capacity.
     */
    public RingWindow(int size) {
        this(size, size);
    }

    /**
     * Resets the window view and head position to the beginning.
     */
    public void reset() {
        setWindowStart(0);
        head = 0;
    }

    /**
     * Sets the value of the specified slot.
     *
     * @param i The slot index (0-based).
     * @param value The value to set.
     */
    public void setSlot(int i, boolean value) {
        if (i >= 0 && i < capacity) {
            slots[i] = value;
        }
    }

    /**
     * Checks if the specified slot is set.
     *
     * @param i The slot index (0-based).
     * @return True if the slot is set, false otherwise.
     */
    public boolean isSet(int i) {
        if (i >= 0 && i < capacity) {
            return slots[i];
        }
        return false;
    }

    /**
     * Moves the head forward to the next set slot, if found.
     */
    public void seekNext() {
        // Checks every other slot once in ring order. If none is set, or capacity is 1, the head
        // stays.
        for (int i = 1; i < capacity; i++) {
            int index = (head + i) % capacity;
            if (isSet(index)) {
                advance(i);
                break;
            }
        }
    }

    /**
     * Moves the head backward to the previous set slot, if found.
     */
    public void seekPrevious() {
        for (int i = 1; i < capacity; i++) {
            // Java % keeps the sign, hence the fix-up. Example: head 1, i 3, capacity 5 gives -2
            // and then 3.
            int index = (head - i) % capacity;
            if (index < 0) index += capacity;
            if (isSet(index)) {
                retreat(i);
                break;
            }
        }
    }

    /**
     * Advances the head by the specified number of steps.
     *
     * @param step The number of slots to advance.
     * @throws IllegalArgumentException If step is negative.
     */
    public void advance(int step) {
        if (step < 0) {
            throw new IllegalArgumentException();
        }

        head += step;

        // Wrapping past the end jumps the window to start at the new head. Example: capacity 10,
        // window 4, head 9 plus 2 gives head 1 and window 1..4.
        if (head >= capacity) {
            head %= capacity;
            setWindowStart(head);
        } else if (head > windowEnd) {
            setWindowEnd(head);
        }
    }

    /**
     * Retreats the head by the specified number of steps.
     *
     * @param step The number of slots to retreat.
     * @throws IllegalArgumentException If step is negative.
     */
    public void retreat(int step) {
        if (step < 0) {
            throw new IllegalArgumentException();
        }

        head -= step;

        if (head < 0) {
            // Example: capacity 10, head 1 minus 3 gives -2, then 8, and the window becomes 5..8.
            head %= capacity;
            head = (head + capacity) % capacity;
            setWindowEnd(head);
        } else if (head < windowStart) {
            setWindowStart(head);
        }
    }

    /**
     * Sets the window start index and updates the window end accordingly.
     *
     * @param i The new start index.
     */
    private void setWindowStart(int i) {
        windowStart = i;
        windowEnd = windowStart + windowSize - 1;
        // Near the end the window is pulled back so it keeps its full size.
        if (windowEnd > capacity - 1) {
            windowEnd = capacity - 1;
            windowStart = windowEnd - windowSize + 1;
        }
    }

    /**
     * Returns the current window start index.
     *
     * @return The window start index.
     */
    public int getWindowStart() {
        return windowStart;
    }

    /**
     * Sets the window end index and updates the window start accordingly.
     *
     * @param e The new end index.
     */
    private void setWindowEnd(int e) {
        windowEnd = e;
        windowStart = windowEnd - windowSize + 1;
        // Near 0 the window is pushed forward so it keeps its full size.
        if (windowStart < 0) {
            windowStart = 0;
            windowEnd = windowStart + windowSize - 1;
        }
    }

    /**
     * Returns the current window end index.
     *
     * @return The window end index.
     */
    public int getWindowEnd() {
        return windowEnd;
    }

    /**
     * Moves the head to the specified index by resetting and advancing.
     *
     * @param index The target index.
     */
    public void moveTo(int index) {
        // Steps one at a time so the window follows as advance does. An index at or past capacity
        // wraps.
        reset();
        for (int i = 0; i < index; i++) {
            advance(1);
        }
    }

    /**
     * Returns the current head index.
     *
     * @return The head index.
     */
    public int getHead() {
        return head;
    }

    /**
     * Returns the total capacity of the ring window.
     *
     * @return The capacity.
     */
    public int getCapacity() {
        return capacity;
    }

    /**
     * Returns the size of the sliding window view.
     *
     * @return The window size.
     */
    public int getWindowSize() {
        return windowSize;
    }
}
