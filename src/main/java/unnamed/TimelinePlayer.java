/*
 * Moves a target along the object's path points: start builds an ActionQueue over the points in
 * one direction, places the target at the queue's position and activates the object. Each
 * afterUpdate steps the queue and copies its position to the world map hero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TimelinePlayer extends MapObject
{
    private short interval;
    private short distance;
    private boolean pendingStart;

    public TimelinePlayer()
    {
        this.type = 38;
        this.state = 0;
    }

    public void load(DataInputStream in) throws IOException
    {
        super.load(in);
        this.interval = in.readShort();
        this.distance = in.readShort();
    }

    public void update()
    {
        this.alignCenter();
    }

    public void start(Actor2 target, boolean pendingStart, boolean reverse)
    {
        this.pendingStart = pendingStart;
        // reverse true starts at point 0 and walks upward; false starts at the last point and
        // walks down, so four points with reverse false visit 3, 2, 1, 0.
        this.buildQueue(reverse ? 0 : super.actionBounds.length - 1);
        target.setTilePos(this.action.getX(), this.action.getY());
        this.activate();
    }

    private void buildQueue(int startIndex)
    {
        this.action = new ActionQueue();
        this.moveToPoint(startIndex);

        if (startIndex == 0)
        {
            for (int i = 1; i < super.actionBounds.length; i++)
            {
                // Every later point gets a path point with distance and 0, followed by a delay of
                // interval.
                this.addPathPoint(i, this.distance, (short) 0);
                this.addPathDelay(this.interval);
            }
        }
        else
        {
            for (int i = startIndex - 1; i >= 0; i--)
            {
                this.addPathPoint(i, this.distance, (short) 0);
                this.addPathDelay(this.interval);
            }
        }
    }

    protected void afterUpdate()
    {
        if (this.action != null)
        {
            this.action.update();
            Hero worldMap = GameData.getInstance().worldMap;

            // Mode 27 is set once, on the first update where exactly one queued wait or move has
            // finished; clearing the flag keeps it from firing again.
            if (this.pendingStart && this.action.isAtStep(1))
            {
                worldMap.setMode((byte) 27);
                this.pendingStart = false;
            }

            worldMap.setTilePos(this.action.getX(), this.action.getY());
        }
    }

    /**
     * Ends the ride: the object stops ticking, so afterUpdate no longer moves the hero.
     */
    public void onStop()
    {
        this.deactivate();
    }
}
