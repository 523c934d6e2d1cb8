package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One bag slot: an item kind and how many of it are stacked here. A count of 0 empties the slot.
 * The position is the screen anchor (horizontal centre, bottom) set while the grid is drawn.
 */
class Cell
{
    private StageObject object;
    private int count;
    private boolean selected;
    private int x;
    private int y;

    public boolean isEmpty()
    {
        return object == null || count <= 0;
    }

    /**
     * The kind id of the item, or 0 (no kind uses it) when the slot is empty.
     */
    public int getItemId()
    {
        if (isEmpty())
            return 0;
        return object.type.flags;
    }

    public int getCount()
    {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count)
    {
        this.count = count;
        if (count <= 0)
        {
            this.count = 0;
            object = null;
        }
    }

    public StageObject getObject()
    {
        return object;
    }

    public void setObject(StageObject object)
    {
        this.object = object;
    }

    public void select()
    {
        selected = true;
    }

    public void deselect()
    {
        selected = false;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    // An empty slot has nothing to draw.
    public boolean isHidden()
    {
        return isEmpty();
    }

    /**
     * Draws the item sprite at the anchor; with animate, a selected slot's sprite steps on.
     */
    public void draw(Graphics g, boolean animate)
    {
        if (isEmpty() || object.sprite == null)
            return;
        object.sprite.paint(g, x, y);
        if (animate && selected)
            object.sprite.nextStep();
    }
}
