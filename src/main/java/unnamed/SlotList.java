/*
 * A fixed-size array of Position slots with one current index and a small state: 0 after
 * setCurrentIndex, 1 after markActive, 2 after markDone. Unset slots read as null, and
 * out-of-range indexes throw.
 */
package unnamed;

public class SlotList {

    private Position[] slots;
    private int currentIndex;
    private byte state;

    public SlotList(int size) {
        slots = new Position[size];
    }

    public void setSlot(int index, Position entry) {
        slots[index] = entry;
    }

    public Position getSlot(int index) {
        return slots[index];
    }

    public Position getCurrent() {
        return slots[currentIndex];
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        state = 0;
    }

    public void markActive() {
        state = 1;
    }

    public void markDone() {
        state = 2;
    }

    public byte getState() {
        return state;
    }

    public int getSize() {
        return slots.length;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }
}
