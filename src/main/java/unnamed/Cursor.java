/*
 * Holds an index in the range 0 to limit-1 that advance moves by step. Mode 1 wraps around at the
 * ends, and mode 2 bounces between them, flipping the sign of step at each end.
 */
package unnamed;

public class Cursor
{

    private int limit;

    private int value;

    private byte mode;

    private byte step;

    Cursor(int limit)
    {
        this.limit = limit;
        value = 0;
        mode = 1;
        step = 1;
    }

    public void setDirection(byte mode)
    {
        this.mode = mode;
    }

    public int getIndex()
    {
        return value;
    }

    public void advance()
    {
        if (mode == 1)
        {
            value += step;
            value %= limit;
        }
        else if (mode == 2)
        {
            // With limit 5 and step 1, mode 2 gives 3, 4, 4, 3, ... 1, 0, 1. Reaching limit holds
            // at limit-1 for one extra call, while dropping below zero reflects to the positive
            // side.
            value += step;
            if (value == limit)
            {
                value = limit - 1;
                step = (byte)(-step & 0xFF);
            }
            else if (value > limit)
            {
                value %= limit;
                value = limit - value;
                step = (byte)(-step & 0xFF);
            }
            else if (value < 0)
            {
                value %= limit;
                value = -value;
                step = (byte)(-step & 0xFF);
            }
        }
    }
}
