/*
 * Loads a chain of enemies and map objects, then each update starts them by phase, parks them just
 * beyond one camera edge and shows them. Only type and id parameters are stored, and getItem looks
 * each item up again on every call. The direction chooses both the edge update uses and the test
 * isSatisfied applies, which reports when every item has passed that edge. reset hides all items
 * again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ActionChain
{
    private short kind;
    private short direction;
    private short count;
    private short[] types;
    private short[] params1;
    private short[] params2;
    // Each item's tile x at the first update: its offset from the camera edge.
    private int[] offsets;

    public ActionChain()
    {
    }

    /**
     * Reads kind, direction and count, then count triples of type and two parameters; a negative
     * count makes the array creation throw.
     */
    public void load(DataInputStream in) throws IOException
    {
        this.kind = in.readShort();
        this.direction = in.readShort();
        this.count = in.readShort();

        this.types = new short[this.count];
        this.params1 = new short[this.count];
        this.params2 = new short[this.count];

        for (int i = 0; i < this.count; i++)
        {
            this.types[i] = in.readShort();
            this.params1[i] = in.readShort();
            this.params2[i] = in.readShort();
        }
    }

    public void update()
    {
        // Offsets are captured only once, on the first update after load, from whatever tile x the
        // items have at that moment.
        if (this.offsets == null)
        {
            this.offsets = new int[this.count];
            for (int i = 0; i < this.count; i++)
            {
                this.offsets[i] = this.getItem(i).getTileX();
            }
        }

        for (int i = 0; i < this.count; i++)
        {
            Actor2 item = this.getItem(i);

            // The casts assume an item in phase 2 is an Enemy and one in phase 6 a MapObject;
            // items in other phases get no call.
            if (item.getPhase() == 2)
            {
                ((Enemy) item).onEnter();
            }
            else if (item.getPhase() == 6)
            {
                ((MapObject) item).onStart();
            }

            ObservableBox camera = Actor2.map.getTarget();

            // place the item just outside the left or right edge of the camera
            if (this.direction == 1)
            {
                // The offset kept from the first update is used, so every wave starts at the
                // same distance from the edge. For example, camera x 100 and offset 5 give 95.
                item.setTileX(camera.getX() - this.offsets[i]);
            }
            else if (this.direction == 2)
            {
                // Right edge: camera x plus width plus offset, so camera x 100, width 240 and
                // offset 5 give 345.
                item.setTileX(camera.getX() + camera.getWidth() + this.offsets[i]);
            }

            // Items in any direction other than 1 or 2 keep their x but are still made visible.
            item.setVisible(true);
        }
    }

    public void reset()
    {
        for (int i = 0; i < this.count; i++)
        {
            Actor2 item = this.getItem(i);
            item.setVisible(false);
        }
    }

    public boolean isSatisfied()
    {
        // Direction 1 counts as done once all items are isLeftOf the camera, direction 2 once all
        // are isRightOf it; any other direction never satisfies.
        if (this.direction == 1)
        {
            if (this.allItemsCanAct())
            {
                return true;
            }
        }
        else if (this.direction == 2)
        {
            if (this.allItemsCanUse())
            {
                return true;
            }
        }

        return false;
    }

    public short getKind()
    {
        return this.kind;
    }

    /**
     * True while a chain that enters from the right edge is still under way.
     */
    public boolean isActive()
    {
        return this.direction == 2 && !this.isSatisfied();
    }

    /**
     * Type 2 finds an enemy by the second parameter alone, type 6 an object by both parameters;
     * any other type yields null.
     */
    public Actor2 getItem(int index)
    {
        short type = this.types[index];
        short p1 = this.params1[index];
        short p2 = this.params2[index];
        Actor2 result = null;

        if (type == 2)
        {
            result = GameData.getInstance().findEnemy(p2);
        }
        else if (type == 6)
        {
            result = LevelData.getInstance().findObject(p1, p2);
        }

        return result;
    }

    public boolean allItemsCanUse()
    {
        // Returns false at the first item whose bounds copy is not isRightOf the camera bounds; an
        // empty chain returns true.
        Rect camera = Actor2.map.getTarget().getBounds();

        for (int i = 0; i < this.count; i++)
        {
            Actor2 item = this.getItem(i);
            Rect b = item.getBoundsCopy();

            if (!b.isRightOf(camera))
            {
                return false;
            }
        }

        return true;
    }

    public boolean allItemsCanAct()
    {
        // Same scan as allItemsCanUse, but each item must be isLeftOf the camera bounds.
        Rect camera = Actor2.map.getTarget().getBounds();

        for (int i = 0; i < this.count; i++)
        {
            Actor2 item = this.getItem(i);
            Rect b = item.getBoundsCopy();

            if (!b.isLeftOf(camera))
            {
                return false;
            }
        }

        return true;
    }
}
