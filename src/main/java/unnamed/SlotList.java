package unnamed;

public class SlotList {

    private SlotEntry[] slots;
    private int currentIndex;
    private byte state;

    /**
     * Slots stay null until setSlot fills them. currentIndex starts at 0.
     */
    public SlotList(int size) {
        slots = new SlotEntry[size];
    }

    public void setSlot(int index, SlotEntry entry) {
        slots[index] = entry;
    }

    public SlotEntry getSlot(int index) {
        return slots[index];
    }

    public SlotEntry getCurrent() {
        return slots[currentIndex];
    }

    /**
     * Choosing a slot resets the state to 0. markActive and markDone then set it to 1 and 2.
     */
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
