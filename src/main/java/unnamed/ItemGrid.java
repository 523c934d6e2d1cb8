/*
 * Holds a row-major array of item cells with a row cursor and a column cursor, and hands keyboard
 * focus to up to four neighbouring grids. setup must run first because it builds the cursors and
 * cells that every other method reads. addItem first tops up partial stacks of the same item, then
 * puts the rest into empty slots. lacksRoomFor works out the same capacity in advance. readFrom
 * and writeTo store the cells as a count followed by an id and an amount per cell.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// Управляет двумя кольцевыми указателями (строкой и столбцом),
// хранит массив отсеков и предоставляет операции слияния в стопки,
// размещения в пустые отсеки и проверки вместимости
public class ItemGrid {
    private byte kind;
    private RingWindow rowCursor;
    private RingWindow columnCursor;
    /**
     * Row-major: row r, column c is at index r * columns + c. readFrom can swap in an array whose
     * length differs from rows * columns.
     */
    private Cell[] slots;
    private int rows;
    private int columns;
    private int rowDepth;
    private int columnDepth;
    /**
     * These grids take focus when the cursor is pushed past an edge; null means that edge has no
     * neighbour.
     */
    protected ItemGrid north;
    protected ItemGrid south;
    protected ItemGrid west;
    protected ItemGrid east;

    public ItemGrid(byte kind) {
        this.kind = kind;
    }

    public void resetCursors() {
        this.columnCursor.reset();
        this.rowCursor.reset();
    }

    public int getRow() {
        return this.rowCursor.getHead();
    }

    public int getRowMin() {
        return this.rowCursor.getWindowStart();
    }

    public int getRowMax() {
        return this.rowCursor.getWindowEnd();
    }

    public int getColumn() {
        return this.columnCursor.getHead();
    }

    public int getColumnMin() {
        return this.columnCursor.getWindowStart();
    }

    public int getColumnMax() {
        return this.columnCursor.getWindowEnd();
    }

    private boolean isFirstRow() {
        return this.rowCursor.getHead() == 0;
    }

    private boolean isLastRow() {
        return this.rowCursor.getHead() == this.rowCursor.getCapacity() - 1;
    }

    private boolean isFirstColumn() {
        return this.columnCursor.getHead() == 0;
    }

    private boolean isLastColumn() {
        return this.columnCursor.getHead() == this.columnCursor.getCapacity() - 1;
    }

    public int getSlotCount() {
        return this.slots.length;
    }

    public Cell getSlot(final int r, final int c) {
        final int idx = this.indexOf(r, c);
        return this.slots[idx];
    }

    /**
     * There is no bounds check here. With 4 columns, row 2, column 1 maps to index 9, and an
     * out-of-range pair fails only as an array index error in getSlot.
     */
    private int indexOf(final int r, final int c) {
        return r * this.columns + c;
    }

    public Cell[] getSlots() {
        return this.slots;
    }

    public void setSlots(final Cell[] slots) {
        this.slots = slots;
    }

    public Cell getCurrentSlot() {
        return this.getSlot(this.getRow(), this.getColumn());
    }

    // Собирает все ячейки, содержащие предметы указанного типа
    public Vector collectItems(final int kind) {
        final Vector result = new Vector();
        for (int idx = 0; idx < this.slots.length; idx++) {
            if (this.slots[idx].getItemId() == kind && !this.slots[idx].isEmpty()) {
                result.addElement(this.slots[idx]);
            }
        }
        return result;
    }

    // Возвращает индекс первого пустого отсека или -1
    private int findEmptySlot() {
        for (int idx = 0; idx < this.slots.length; idx++) {
            if (this.slots[idx].isEmpty()) {
                return idx;
            }
        }
        return -1;
    }

    public int countEmptySlots() {
        int count = 0;
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i].isEmpty()) {
                ++count;
            }
        }
        return count;
    }

    // Добавляет предмет, сначала пытаясь слить
    // в существующие стаки, затем в пустые отсеки
    public int addItem(final Cell source) {
        int lastMerged = -1;
        final int maxStack = ItemRegistry.getInstance().getMaxStack(source.getItemId());
        int remaining = source.getCount();
        for (int idx = this.slots.length; --idx >= 0; ) {
            final Cell slot = this.slots[idx];
            if (slot.getItemId() != source.getItemId()) {
                continue;
            }
            final int current = slot.getCount();
            if (current >= maxStack) {
                continue;
            }
            lastMerged = idx;
            final int combined = current + remaining;
            if (combined <= maxStack) {
                slot.setCount(combined);
                remaining = 0;
                break;
            }
            slot.setCount(maxStack);
            remaining = combined - maxStack;
        }
        // Anything left is written back into source in chunks of at most maxStack, so 25 with
        // maxStack 10 places 10, 10 and 5 into successive empty slots. Source's count is changed
        // as a side effect, and the result becomes the last empty slot used, or -1 if that
        // placement found none.
        while (remaining > 0) {
            if (remaining > maxStack) {
                source.setCount(maxStack);
                remaining -= maxStack;
            } else {
                source.setCount(remaining);
                remaining = 0;
            }
            lastMerged = this.placeInEmptySlot(source);
        }
        return lastMerged;
    }

    public int placeInEmptySlot(final Cell source) {
        final int emptyIdx = this.findEmptySlot();
        if (emptyIdx >= 0) {
            // The slot receives the registry's object for the id rather than source's own object,
            // along with source's current count.
            final StageObject obj = ItemRegistry.getInstance().getItem(source.getItemId());
            this.slots[emptyIdx].setObject(obj);
            this.slots[emptyIdx].setCount(source.getCount());
        }
        return emptyIdx;
    }

    /**
     * Must be called before any cursor, slot or focus method, because those fields stay null until
     * here. The cursors are built before resetCursors uses them.
     */
    public void setup(final int rows, final int columns, final int rowStep, final int columnStep) {
        this.rows = rows;
        this.columns = columns;
        this.rowDepth = rowStep;
        this.columnDepth = columnStep;
        this.columnCursor = new RingWindow(columns, columnStep);
        this.rowCursor = new RingWindow(rows, rowStep);
        this.slots = new Cell[rows * columns];
        this.createSlots();
        this.resetCursors();
    }

    public void createSlots() {
        for (int idx = 0; idx < this.slots.length; ++idx) {
            this.slots[idx] = new Cell();
        }
    }

    // Возвращает true, если свободной вместимости
    // не хватает для указанного количества предметов
    public boolean lacksRoomFor(final StageObject obj, final int amount) {
        // The type's flags value serves as the item id, both for the stack limit and for matching
        // existing cells.
        return this.lacksCapacityFor(obj.type.flags, amount);
    }

    // Подсчитывает суммарную ёмкость под указанный вид предмета
    // и сравнивает её с требуемым количеством
    private boolean lacksCapacityFor(final int flags, final int amount) {
        final int emptyCount = this.countEmptySlots();
        final Vector existing = this.collectItems(flags);
        final int perSlot = ItemRegistry.getInstance().getMaxStack(flags);
        int capacity = emptyCount * perSlot;
        for (int idx = 0; idx < existing.size(); ++idx) {
            capacity += perSlot - ((Cell) existing.elementAt(idx)).getCount();
        }
        return capacity < amount;
    }

    public void activate() {
        this.getCurrentSlot().select();
    }

    public void deactivate() {
        this.getCurrentSlot().deselect();
    }

    public boolean isCurrentEmpty() {
        return this.getCurrentSlot().isEmpty();
    }

    // Добавляет предмет заданного типа и количества
    // через временную невыделенную ячейку
    public int addItemOfType(final StageObject obj, final int amount, final boolean unused) {
        final Cell temp = new Cell();
        temp.setObject(obj);
        temp.setCount(amount);
        temp.deselect();
        return this.addItem(temp);
    }

    public void setNeighbors(final ItemGrid north, final ItemGrid south, final ItemGrid west, final ItemGrid east) {
        this.north = north;
        this.south = south;
        this.west = west;
        this.east = east;
    }

    /**
     * Returning false for a null target makes handleKey fall back to moving its own cursor. Both
     * grids' cursors are reset, and the slot under this grid's reset cursor is deselected, before
     * BagScreen is told to focus the target.
     */
    protected boolean transferTo(final ItemGrid target) {
        if (target == null) {
            return false;
        }
        this.resetCursors();
        target.resetCursors();
        this.deactivate();
        BagScreen.getInstance().selectColumn(target);
        BagScreen.getInstance().setScene((byte) 2);
        return true;
    }

    /**
     * UP and DOWN move the row cursor, LEFT and RIGHT move the column cursor. At the first or last
     * position the focus moves to the neighbour in that direction, if one is set. Otherwise the
     * cursor itself moves.
     */
    public boolean handleKey() {
        // Keys are tested in the order up, down, left, right, and only the first pressed one is
        // handled per call. False comes back only when none of the four is pressed.
        if (BaseCanvas.keyInput.isPressed(Keys.UP)) {
            this.deactivate();
            // Short-circuiting means transferTo runs only at the edge. The neighbour is activated
            // here because this grid's slot was already deselected above.
            if (this.isFirstRow() && this.transferTo(this.north)) {
                this.north.activate();
                return true;
            }
            this.rowCursor.retreat(1);
            this.activate();
            return true;
        } else if (BaseCanvas.keyInput.isPressed(Keys.DOWN)) {
            this.deactivate();
            if (this.isLastRow() && this.transferTo(this.south)) {
                this.south.activate();
                return true;
            }
            this.rowCursor.advance(1);
            this.activate();
            return true;
        } else if (BaseCanvas.keyInput.isPressed(Keys.LEFT)) {
            this.deactivate();
            if (this.isFirstColumn() && this.transferTo(this.west)) {
                this.west.activate();
                return true;
            }
            this.columnCursor.retreat(1);
            this.activate();
            return true;
        } else {
            if (!BaseCanvas.keyInput.isPressed(Keys.RIGHT)) {
                return false;
            }
            this.deactivate();
            if (this.isLastColumn() && this.transferTo(this.east)) {
                this.east.activate();
                return true;
            }
            this.columnCursor.advance(1);
            this.activate();
            return true;
        }
    }

    // Десериализация ячеек из входного потока
    public void readFrom(final DataInputStream in) throws IOException {
        final short count = in.readShort();
        final Cell[] loaded = new Cell[count];
        for (int idx = 0; idx < count; ++idx) {
            loaded[idx] = new Cell();
            final int kind = in.readInt();
            final byte amount = in.readByte();
            if (amount != 0) {
                loaded[idx].setObject(ItemRegistry.getInstance().getItem(kind));
                loaded[idx].setCount(amount);
            }
        }
        this.setSlots(loaded);
    }

    // Сериализация всех ячеек в выходной поток
    public void writeTo(final DataOutputStream out) throws IOException {
        final Cell[] saved = this.getSlots();
        final int count = saved.length;
        out.writeShort(count);
        for (int idx = 0; idx < count; ++idx) {
            final Cell cell = saved[idx];
            out.writeInt(cell.getItemId());
            out.writeByte(cell.getCount());
        }
    }
}
