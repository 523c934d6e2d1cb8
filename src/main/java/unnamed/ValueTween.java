/*
 * Moves current from a start value toward a target, adding speed on each active update and then
 * adding accel to speed. It stops at the target by clamping and deactivating.
 */
package unnamed;

public class ValueTween extends Chain
{

    private int from;

    private int to;

    private int speed;

    private int accel;

    private int current;

    private boolean ascending;

    public void start(int from, int to, int speed, int accel)
    {
        this.from = from;
        this.to = to;
        this.speed = speed;
        this.accel = accel;
        current = from;
        ascending = to >= from;
    }

    public int getCurrent()
    {
        return current;
    }

    public void setCurrent(int current)
    {
        this.current = current;
    }

    public void update()
    {
        if (!isActive())
        {
            return;
        }
        // Example: from 0 to 10 with speed 3 and accel 1 gives 3, 7, then 12 clamped to 10.
        current += speed;
        speed += accel;
        if (ascending)
        {
            if (current >= to)
            {
                current = to;
                deactivate();
            }
        }
        else if (current <= to)
        {
            current = to;
            deactivate();
        }
    }
}
