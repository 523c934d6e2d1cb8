package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Treasure box of type 9. It becomes open when the state 2 animation reaches its last step.
 */
public class TreasureBox extends MapObject 
{

    private boolean unlocked;

    private int keyId;

    private boolean destroyed;

    public TreasureBox()
    {
        type = 9;
        state = 1;
    }

    public void load(DataInputStream stream) throws IOException
    {
        // The base fields are read first, then the unlocked flag, then the key id. The stream must
        // be written in this same order.
        super.load(stream);
        unlocked = stream.readBoolean();
        keyId = stream.readInt();
    }

    /**
     * Every call re-aligns the box, forces state 1 and rewinds to startIndex.
     */
    public void update()
    {
        alignBottomCenter();
        moveToCurrent();
        setMode((byte) 1);
        trimFrame(startIndex);
    }

    protected void applyState(byte newState, byte frame)
    {
        switch (newState)
        {
            case 1:
                sprite.setFrame(computeEnd(0));
                break;
            case 2:
                sprite.setFrame(computeEnd(1));
                break;
            default:
                break;
        }
    }

    /**
     * While the previous mode is 2 and the animation is on its last step, the box is marked open
     * and an effect is created for keyId.
     */
    protected void afterUpdate()
    {
        switch (getPrevMode())
        {
            case 2:
                if (sprite.isLastStep())
                {
                    setOpen(true);
                    createEffect(keyId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enters state 2. afterUpdate then marks the box open once this animation finishes.
     */
    public void startClosing()
    {
        setMode((byte) 2);
    }

    /**
     * Returns false when the box is hidden, invisible or already open.
     */
    public boolean canOpen()
    {
        if (isHidden())
        {
            return false;
        }
        if (!isVisible())
        {
            return false;
        }
        return !isOpen();
    }

    public boolean isOpen()
    {
        return getPrevMode() == 2;
    }

    /**
     * An opened box has released its loot: it is hidden and no longer blocks.
     */
    public void setOpen(boolean open)
    {
        destroyed = open;
        setHidden(open);
    }

    public boolean isDestroyed()
    {
        return destroyed;
    }

    /**
     * An invisible box always reports true. Otherwise the flag loaded from the stream decides.
     */
    public boolean canUnlock()
    {
        if (!visible)
        {
            return true;
        }
        return unlocked;
    }

    /**
     * Only command 305 is handled. Other commands do nothing here and canRunCommand returns false
     * for them.
     */
    public void onCommandStart(Position command)
    {
        switch (command.x)
        {
            case 305:
                applyFlagCommand(command);
                break;
            default:
                break;
        }
    }

    public boolean canRunCommand(Position command)
    {
        boolean z = false;
        switch (command.x)
        {
            case 305:
                z = canApplyFlag(command);
                break;
            default:
                break;
        }
        return z;
    }
}
