/*
 * Keeps the stage's placed objects in one shared Vector, together with per-subtype sprite images
 * and frame sets and two lookup tables read from a stream. loadDefinitions must run before spawn,
 * findTemplate or any lookup by definition key, because those loop over arrays that are null until
 * then. Objects are appended by readItems, createObject or spawn; updateItems rebinds each one's
 * sprite and updates it. saveObjectStates and loadObjectStates pair saved flags with objects by
 * list position. clear empties the list and can also drop the sprite data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ItemRegistry
{

    private ItemRegistry()
    {
        // The arrays have 40 slots; loadSprites passes 32 type indices. An object of subtype s
        // uses slot s - 1, so subtype must stay within 1..40, and 0 or less means no sprite.
        images = new Image[40];
        frameSets = new SpriteSheet[40];
        objects = new Vector();
    }

    /**
     * Created lazily on the first call; every caller shares this one instance.
     */
    public static ItemRegistry getInstance()
    {
        if(instance == null)
            instance = new ItemRegistry();
        return instance;
    }

    public void loadSprites()
    {
        typeIndices = (new short[] {
            1, 2, 3, 4, 5, 6, 7, 8, 
            9, 10, 11, 12, 13, 14, 15, 16, 
            17, 18, 19, 20, 21, 22, 23, 24, 
            25, 26, 27, 28, 29, 30, 31, 32
        });
        StageController.loadSpriteSet("/r11", "p", typeIndices, images, frameSets);
    }

    /**
     * With flag true the images, frame sets and index table are also released; with false only the
     * object list is emptied and loaded sprites stay in place.
     */
    public void clear(boolean flag)
    {
        if(flag)
        {
            ErrorLog.releaseAll(images, null);
            ErrorLog.releaseAll(frameSets, null);
            typeIndices = null;
        }
        objects.removeAllElements();
    }

    public void readItems(DataInputStream datainputstream)
        throws IOException
    {
        // A count of zero or less reads nothing; objects are appended after any already in the
        // list, which is not cleared here.
        short word0 = datainputstream.readShort();
        for(int i = 0; i < word0; i++)
        {
            StageObject gameobject = new StageObject();
            gameobject.load(datainputstream);
            objects.addElement(gameobject);
        }

    }

    private int getObjectCount()
    {
        return objects.size();
    }

    private int countActiveObjects()
    {
        int i = 0;
        for(int j = getObjectCount(); --j >= 0;)
            if(getObject(j).active)
                i++;

        return i;
    }

    public StageObject getObject(int i)
    {
        return (StageObject)objects.elementAt(i);
    }

    public void updateItems()
    {
        int i = objects.size();
        for(int j = 0; j < i; j++)
        {
            StageObject gameobject = (StageObject)objects.elementAt(j);
            int k = gameobject.type.subtype - 1;
            // The sprite is rebound on every update, so objects created before loadSprites pick
            // up their images once they are loaded.
            if(k >= 0)
                gameobject.setSprite(images[k], frameSets[k]);
            gameobject.update();
        }

    }

    /**
     * Builds an object of type i, binds its sprite by subtype, places it with setup, calls
     * setCell(0, 12) and appends it to the list.
     */
    public StageObject createObject(int i, int j, int k, byte byte0)
    {
        StageObject gameobject = new StageObject(i);
        int l = gameobject.type.subtype - 1;
        if(l >= 0)
            gameobject.setSprite(images[l], frameSets[l]);
        gameobject.setup(j, k, byte0);
        // createObject adds the object to the list; getItem below does not.
        gameobject.setCell(0, 12);
        objects.addElement(gameobject);
        return gameobject;
    }

    public StageObject getItem(int i)
    {
        StageObject gameobject = new StageObject(i);
        int j = gameobject.type.subtype - 1;
        if(j >= 0)
            gameobject.setSprite(images[j], frameSets[j]);
        return gameobject;
    }

    /**
     * Returns null when no template has id i or the picked index is invalid; otherwise the
     * template value at that index is the type id given to createObject.
     */
    public StageObject spawn(int i, int j, int k, byte byte0)
    {
        StageObject gameobject = null;
        WeightedTable weightedtable = findTemplate(i);
        if(weightedtable != null)
        {
            int l = weightedtable.pickIndex();
            if(weightedtable.isValidIndex(l))
                gameobject = createObject(weightedtable.getValue(l), j, k, byte0);
        }
        return gameobject;
    }

    public StageObject findObjectById(int i)
    {
        int j = objects.size();
        for(int k = 0; k < j; k++)
        {
            StageObject gameobject = (StageObject)objects.elementAt(k);
            if(gameobject.getId() == i)
                return gameobject;
        }

        return null;
    }

    public StageObject findObjectByType(byte byte0)
    {
        int i = objects.size();
        for(int j = 0; j < i; j++)
        {
            StageObject gameobject = (StageObject)objects.elementAt(j);
            if(gameobject.type.typeId == byte0)
                return gameobject;
        }

        return null;
    }

    /**
     * The placed object whose catalogue key (LevelInfo.flags) is key, or null.
     */
    public StageObject findItem(int key)
    {
        for(int j = 0; j < objects.size(); j++)
        {
            StageObject gameobject = (StageObject)objects.elementAt(j);
            if(gameobject.type.flags == key)
                return gameobject;
        }

        return null;
    }

    /**
     * First match wins; stageTemplates is null until loadDefinitions has run, so calling this
     * earlier throws NullPointerException.
     */
    public WeightedTable findTemplate(int i)
    {
        WeightedTable weightedtable = null;
        for(int j = 0; j < stageTemplates.length; j++)
            if(stageTemplates[j].id == i)
            {
                weightedtable = stageTemplates[j];
                break;
            }

        return weightedtable;
    }

    /**
     * Matches on flags, the key also used by findItem, getMaxStack, getName and getDescription;
     * the first match wins.
     */
    public LevelInfo findDefinition(int i)
    {
        LevelInfo levelinfo = null;
        for(int j = 0; j < definitions.length; j++)
            if(definitions[j].flags == i)
            {
                levelinfo = definitions[j];
                break;
            }

        return levelinfo;
    }

    /**
     * Layout: a short count and that many definition records, then a short count and that many
     * template records; both arrays are replaced.
     */
    public void loadDefinitions(DataInputStream datainputstream)
        throws IOException
    {
        short word0 = datainputstream.readShort();
        definitions = new LevelInfo[word0];
        for(int i = 0; i < word0; i++)
        {
            definitions[i] = new LevelInfo();
            definitions[i].loadFromStream(datainputstream);
        }

        word0 = datainputstream.readShort();
        stageTemplates = new WeightedTable[word0];
        for(int j = 0; j < word0; j++)
        {
            stageTemplates[j] = new WeightedTable();
            stageTemplates[j].readFrom(datainputstream);
        }

    }

    /**
     * Each live object of typeId 2 gets a type 14 effect at its position and mode, with repeat
     * count -1 and its slot set to the object's id.
     */
    public void addRepeatingEffects()
    {
        int i = getObjectCount();
        for(int l = 0; l < i; l++)
        {
            StageObject gameobject = getObject(l);
            if(!gameobject.isDead() && gameobject.type.typeId == 2)
            {
                byte byte0 = gameobject.getMode();
                int j = gameobject.getX();
                int k = gameobject.getY();
                Unit effect = ObjectManager.getInstance().createEffectAt((byte)14, byte0, j, k);
                effect.setRepeats(-1);
                effect.setSlot(gameobject.getId());
            }
        }

    }

    public void loadObjectStates(DataInputStream datainputstream)
        throws IOException
    {
        // Saved flags are paired with objects by list position: index i reads a flag only if
        // object i has typeId 2, and the list must already hold at least the saved count of
        // objects.
        short word0 = datainputstream.readShort();
        for(int i = 0; i < word0; i++)
        {
            StageObject gameobject = getObject(i);
            if(gameobject.type.typeId == 2)
                gameobject.readFlag(datainputstream);
        }

    }

    public void saveObjectStates(DataOutputStream dataoutputstream)
        throws IOException
    {
        // The count is that of active objects, but the loop visits that many list positions from
        // the start: with 5 objects of which 3 are active, it writes 3 and visits indices 0 to 2.
        int i = countActiveObjects();
        dataoutputstream.writeShort(i);
        for(int j = 0; j < i; j++)
        {
            StageObject gameobject = getObject(j);
            if(gameobject.type.typeId == 2)
                gameobject.writeState(dataoutputstream);
        }

    }

    /**
     * Yields the definition's extra, or 0 when no definition has key i; getName and getDescription
     * return null in that case.
     */
    public int getMaxStack(int i)
    {
        LevelInfo levelinfo = findDefinition(i);
        if(levelinfo == null)
            return 0;
        else
            return levelinfo.extra;
    }

    public String getName(int i)
    {
        LevelInfo levelinfo = findDefinition(i);
        if(levelinfo == null)
            return null;
        else
            return levelinfo.nameKey;
    }

    public String getDescription(int i)
    {
        LevelInfo levelinfo = findDefinition(i);
        if(levelinfo == null)
            return null;
        else
            return levelinfo.description;
    }

    private static ItemRegistry instance;
    /**
     * Indexed by subtype minus one.
     */
    public Image images[];
    public SpriteSheet frameSets[];
    private short typeIndices[];
    private WeightedTable stageTemplates[];
    private LevelInfo definitions[];
    /**
     * Public and shared; updateItems and the finders cast every element to StageObject.
     */
    public Vector objects;
}
