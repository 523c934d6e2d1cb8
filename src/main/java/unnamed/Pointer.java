/*
 * Map object of type 22 that draws nothing. On command 1 it limits the world map's bounds to its
 * action area, and on command 2 it resets them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Pointer extends MapObject 
{

    public Pointer()
    {
        type = 22;
        state = 0;
    }

    public void update()
    {
        alignTopLeft();
    }

    public void moveView()
    {
        int mapWidth = Actor2.map.getTileWidth();
        int mapHeight = Actor2.map.getTileHeight();
        short x0 = actionBounds[0][0];
        short y0 = actionBounds[0][1];
        // The far corner is extended by one tile size, so an x of 100 with a tile width of 16
        // gives 116.
        int x1 = actionBounds[1][0] + mapWidth;
        int y1 = actionBounds[1][1] + mapHeight;
        StageController.getInstance().worldMap.setBounds(x0, y0, x1, y1);
    }

    public void resetView()
    {
        StageController.getInstance().worldMap.resetBounds();
    }

    /**
     * Returns true only for the two commands it acts on.
     */
    public boolean isBlockedAt(int command)
    {
        boolean handled = false;
        switch (command)
        {
            case 1:
                moveView();
                handled = true;
                break;
            case 2:
                resetView();
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    public void render(Graphics g)
    {
    }
}
