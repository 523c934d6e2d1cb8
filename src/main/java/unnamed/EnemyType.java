/*
 * Holds one enemy record read from a binary stream, plus string-hash constants for group keys.
 * load reads the fields in a fixed order and derives the odd/even index pair from the cell code
 * through toOddEvenPair.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class EnemyType {

    public static final int daoCaoRenKey = "daoCaoRen".hashCode();
    public static final int daoCaoRenJlKey = "daoCaoRenJL".hashCode();
    public static final int huLuoBoKey = "huLuoBo".hashCode();
    public static final int huLuoBoJlKey = " huLuoBoJL".hashCode();
    public static final int tieTongYaKey = "tieTongYa".hashCode();
    public static final int tieTongYaJlKey = "tieTongYaJL".hashCode();
    public static final int huoJiKey = "huoJi".hashCode();
    public static final int huoJiJlKey = " huoJiJL".hashCode();
    public static final int wuYaKey = "wuYa".hashCode();
    public static final int wuYaJlKey = " wuYaJL".hashCode();

    public int groupKey;
    public short kind;
    public short cellCode;
    public short oddIndex;
    public short evenIndex;
    public short trimValue;
    public short[] frames;
    public short targetIndex;
    public short moveX;
    public int triggerIndex;
    public short moveY;

    public void load(DataInputStream stream) throws IOException {
        groupKey   = stream.readInt();
        kind   = stream.readShort();
        cellCode = stream.readShort();

        short[] pair = toOddEvenPair(cellCode);
        oddIndex   = pair[0];
        evenIndex  = pair[1];

        // Stored values here are shifted down by one, so a stored 1 becomes index 0 and a stored 0
        // becomes -1.
        trimValue = (short)(stream.readShort() - 1);
        // The frame count comes before the list; a negative count makes the array allocation throw
        // NegativeArraySizeException.
        short count = stream.readShort();
        frames = new short[count];
        for (int i = 0; i < count; i++) {
            frames[i] = (short)(stream.readShort() - 1);
        }

        targetIndex = (short)(stream.readShort() - 1);
        moveX    = stream.readShort();
        // Read as a short, shifted, then widened into the int field, so its range stays that of a
        // short.
        triggerIndex = (short)(stream.readShort() - 1);
        moveY    = stream.readShort();
    }

    // Returns {value, value} for odd values, otherwise {value - 1, value}.
    public static short[] toOddEvenPair(short value) {
        // Example: 6 gives {5, 6} and 7 gives {7, 7}. A negative odd value has remainder -1 in
        // Java, so -3 takes the else branch and gives {-4, -3}.
        short odd;
        short even;
        if (value % 2 == 1) {
            odd  = value;
            even = value;
        } else {
            odd  = (short)(value - 1);
            even = value;
        }
        short[] result = new short[2];
        result[0] = odd;
        result[1] = even;
        return result;
    }
}
