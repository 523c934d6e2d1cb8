package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item: one catalogue kind (type) with its sprite. It is either placed in the level (held by
 * ItemRegistry, picked up when the hero touches it) or made on demand for the shop and the bag.
 * The sprite sequence follows the mode; setAction 1 and 2 show the normal and selected look.
 */
public class StageObject extends Actor2
{
    public LevelInfo type;
    // True for objects placed by the level file. They come first in ItemRegistry's list and are
    // the ones whose state is saved.
    public boolean active;
    // Set once the hero has picked the object up.
    private boolean taken;
    private short id;
    // 0 keeps a placed object out of play until setLevel raises it.
    private byte level;

    public StageObject()
    {
    }

    public StageObject(int kindId)
    {
        type = ItemRegistry.getInstance().findDefinition(kindId);
        level = 1;
    }

    /**
     * Level-file record: int kind id, short object id, short x, short y, byte mode, byte level.
     */
    public void load(DataInputStream stream) throws IOException
    {
        type = ItemRegistry.getInstance().findDefinition(stream.readInt());
        id = stream.readShort();
        int x = stream.readShort();
        int y = stream.readShort();
        byte mode = stream.readByte();
        level = stream.readByte();
        setup(x, y, mode);
        active = true;
    }

    public void setup(int x, int y, byte mode)
    {
        setTilePos(x, y);
        setMode(mode);
        update();
    }

    // Moves the anchor by dx and up by dy, e.g. to lift a dropped item above its spawn point.
    public void setCell(int dx, int dy)
    {
        shiftBy(dx, -dy);
    }

    /**
     * Binds the sprite to the current mode and hides the object when it is out of play.
     */
    public void update()
    {
        if (sprite != null)
        {
            sprite.setFrame(getPrevMode());
            applyLastFrame();
        }
        setHidden(isDead() || level == 0);
    }

    public short getId()
    {
        return id;
    }

    public boolean isDead()
    {
        return taken;
    }

    public byte getMode()
    {
        return getPrevMode();
    }

    public int getX()
    {
        return getTileX();
    }

    public int getY()
    {
        return getTileY();
    }

    public void setState(byte state)
    {
        setMode(state);
    }

    public void setLevel(int level)
    {
        this.level = (byte) level;
        update();
    }

    public void setFlipped(boolean flipped)
    {
        setHeading(flipped ? (byte) 3 : (byte) 4);
    }

    public void setAction(byte action)
    {
        super.setAction(action);
        if (sprite != null)
            sprite.setFrame(action);
    }

    protected void applyState(byte mode, byte heading)
    {
        if (sprite != null)
            sprite.setFrame(mode);
    }

    /**
     * Steps the animation; a placed object in play is picked up when the hero touches it.
     */
    public void tick()
    {
        if (isHidden() || sprite == null)
            return;
        sprite.nextStep();
        Hero hero = GameData.getInstance().worldMap;
        if (!taken && level > 0 && hero != null && overlaps(hero))
        {
            taken = true;
            setHidden(true);
            onActivated(1);
        }
    }

    /**
     * The effect of getting n of this item: the donkey count, healing, money, a key slot, a stage
     * opened by a map; anything else goes into the bag. A key is kept and held at once.
     */
    public void onActivated(int n)
    {
        Hero hero = GameData.getInstance().worldMap;
        if (type.flags == LevelInfo.lvKey)
        {
            hero.addLevel(n);
            return;
        }
        switch (type.typeId)
        {
            // Potions heal at once (hp1/hp2/hp4 give 4/8/16, one heart per 4); the bag offers no
            // "use" for them (LevelInfo.isPassable).
            case 2:
                hero.heal(getHealAmount() * n);
                break;
            // Coins: values[0] is the money they are worth (copper 1, silver 100, gold 10000).
            case 4:
                hero.addMoney(type.getValueA() * n);
                break;
            case 5:
                hero.addSlotItem(type.flags);
                hero.equipItem(type.flags);
                break;
            case 6:
                SaveData.getInstance().unlockStage(type.getValueD());
                break;
            default:
                BagScreen.getInstance().tryPlace(ItemRegistry.getInstance().getItem(type.flags), n);
                break;
        }
    }

    public int getHealAmount()
    {
        return type.getValueA();
    }

    public int getJumpBonus()
    {
        return type.getValueB();
    }

    public int getSpeedBonus()
    {
        return type.getValueC();
    }

    public void readFlag(DataInputStream stream) throws IOException
    {
        taken = stream.readBoolean();
        level = stream.readByte();
        update();
    }

    public void writeState(DataOutputStream stream) throws IOException
    {
        stream.writeBoolean(taken);
        stream.writeByte(level);
    }

    /**
     * Command 201 shows the object at (x, y) in mode 2; it is done after wait calls, or with a
     * wait of 0 when the animation reaches its last step.
     */
    public Position buildMessage(int x, int y, int wait)
    {
        Position command = newTimedCommand((short) 201, (byte) 2, wait == 0 ? -1 : wait);
        command.values = new int[] { 2, command.values[1], x, y };
        return command;
    }

    public void onCommandStart(Position command)
    {
        if (command.x == 201)
        {
            setTilePos(command.values[2], command.values[3]);
            setHidden(false);
            runCommand(command);
        }
    }

    public boolean canRunCommand(Position command)
    {
        if (command.x == 201)
            return isCommandDone(command);
        return true;
    }
}
