/*
 * Holds a list of int values with percentage-style weights, read from a stream as an id, a count
 * and then count value/weight pairs. pickIndex picks an index at random by weight, and getValue
 * looks up its value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class WeightedTable {

    public int id;
    public short count;
    public int[] values;
    public short[] weights;

    public void readFrom(DataInputStream in) throws IOException {
        this.id = in.readInt();
        this.count = in.readShort();
        // A negative count from the stream makes this allocation throw NegativeArraySizeException.
        this.values = new int[this.count];
        this.weights = new short[this.count];

        for (int i = 0; i < this.count; ++i) {
            this.values[i] = in.readInt();
            this.weights[i] = in.readShort();
        }

    }

    public int pickIndex() {
        int result = -1;
        if (this.count <= 0) {
            return result;
        }

        // Returns the first index whose running weight total reaches the roll. Example: weights
        // 30, 50, 20 and roll 45 give totals 30 and then 80, so index 1. It returns -1 when the
        // count is zero or the weights never reach the roll.
        int roll = ErrorLog.randomInt(1, 101);
        int accumulated = 0;

        for (int i = 0; i < this.count; ++i) {
            accumulated += this.weights[i];
            if (roll <= accumulated) {
                return i;
            }
        }

        return result;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.count;
    }

    public int getValue(int index) {
        return this.values[index];
    }
}
