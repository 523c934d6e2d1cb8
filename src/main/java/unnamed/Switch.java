/*
 * A map object that draws nothing itself and fires a stage switch when its EdgeGuard reports the
 * player with isOutside. update sets the guard's bounds to the object's own, and afterUpdate,
 * while the player is alive, pauses the guard and calls useSwitch with this object's id, resuming
 * the guard once isEscaped reports the player.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Switch extends MapObject
{
    private byte columnIndex;
    private byte rowIndex;
    private short targetEntry;
    public EdgeGuard trigger;

    public Switch()
    {
        this.type = 14;
        this.state = 0;
        this.trigger = new EdgeGuard();
    }

    /**
     * Order after the base data: column byte, row byte, entry short, then the trigger's own data.
     */
    public void load(DataInputStream in) throws IOException
    {
        super.load(in);
        this.columnIndex = in.readByte();
        this.rowIndex = in.readByte();
        this.targetEntry = in.readShort();
        this.trigger.readFrom(in);
    }

    public void update()
    {
        this.alignTopLeft();
        this.moveToCurrent();
        this.drawHighlight(0, 0);
        this.trigger.setBounds(this.getBounds());
    }

    protected void afterUpdate()
    {
        MovingActor player = GameData.getInstance().worldMap;

        if (!player.isAlive())
        {
            return;
        }

        // isEscaped is checked only when isOutside is false for the same player.
        if (this.trigger.isOutside(player))
        {
            this.trigger.pause();
            StageController.getInstance().useSwitch(this.getId());
        }
        else if (this.trigger.isEscaped(player))
        {
            this.trigger.resume();
        }
    }

    public void render(Graphics g)
    {
    }

    public int getTargetWorld()
    {
        return this.columnIndex;
    }

    public int getTargetLevel()
    {
        return this.rowIndex;
    }

    public int getTargetEntry()
    {
        return this.targetEntry;
    }

    public void setTargetLevel(int value)
    {
        // The cast keeps only the low 8 bits, so values outside -128 to 127 wrap.
        this.rowIndex = (byte) value;
    }
}
