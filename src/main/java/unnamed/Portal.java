/*
 * Map object of type 33 that reads a variant and a value after the base fields. It builds an
 * interaction region and a landing tile from its sprite, and places actors on that tile.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Portal extends MapObject 
{

    private byte variant;

    private short value;

    private Rect region;

    private Point anchor;

    public Portal()
    {
        type = 33;
        state = 3;
    }

    /**
     * After the base data, reads one byte and then one short, so the stream must follow that
     * order.
     */
    public void load(DataInputStream stream) throws IOException
    {
        super.load(stream);
        variant = stream.readByte();
        value = stream.readShort();
    }

    /**
     * region and anchor are set only here, so canInteract and moveTo need at least one update
     * first.
     */
    public void update()
    {
        alignBottom();
        moveToCurrent();
        setModeAndHeading((byte) 1, variant);
        trimFrame(startIndex);
        region = sprite.makeSpriteAt(1);
        anchor = sprite.makeSprite(0);
    }

    protected void applyState(byte newState, byte frame)
    {
        switch (newState)
        {
            case 1:
                sprite.setFrame(computeEnd(0));
                break;
            default:
                break;
        }
    }

    public void moveTo(Actor2 actor)
    {
        actor.setTilePos(anchor.x, anchor.y);
    }

    public boolean canInteract(Actor2 actor)
    {
        if (!isVisible())
        {
            return false;
        }
        if ((isOpposing(actor) && actor.overlapsRect(region)))
        {
            return true;
        }
        return false;
    }

    public short getValue()
    {
        return value;
    }
}
