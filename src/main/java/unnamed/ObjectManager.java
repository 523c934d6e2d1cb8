package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton holding effect units. Kind 14 goes in overlayItems, every other kind in items.
 */
public class ObjectManager {

    private static ObjectManager instance;
    public Vector items = new Vector();
    public Vector overlayItems = new Vector();

    private ObjectManager() {
    }

    /**
     * Retrieves the singleton instance of ObjectManager.
     *
     * @return the global ObjectManager instance
     */
    public static ObjectManager getInstance() {
        // Created on first call; the check is unsynchronized.
        if (instance == null) {
            instance = new ObjectManager();
        }
        return instance;
    }

    /**
     * Loads the effect images and sprite sheets needed for the current stage.
     */
    public void loadImages() {
        ResourceArchive res = new ResourceArchive("/r10", false);
        // Slot positions are fixed. Slots whose group is not loaded for this stage stay null.
        Image[] images = new Image[25];
        ImageSprite[] sprites = new ImageSprite[25];
        SpriteSheet[] sheets = new SpriteSheet[images.length];
        boolean arrow,special, plugin;
        {
            // Worlds 4 and 5 skip the special set and skip the arrow set except on level 1.
            // hasBoss2 adds slot 17. Slot 8 is always loaded.
            arrow=true;
            special = true;
            plugin=false;
            byte groupId=StageController.getInstance().worldId;byte unitId=StageController.getInstance().levelId;
            if(groupId==4||groupId==5){
                special=false;
                if(unitId!=1)
                    arrow=false;
            }
            if(GameData.getInstance().hasBoss2){
                plugin=true;
            }
        }
        String names[]=new String[]{"e10.png","e10.sprite"};
        // Results follow names order, so entry 2k is an image and 2k+1 its sheet.
        MediaResource mre[]=res.loadResources(names);
        images[8]=mre[0].toImage();
        sheets[8]=new SpriteSheet(mre[1]);
        if(arrow) {
            names = new String[]{"e2.png", "e2.sprite",
                    "e12.png", "e12.sprite", "e17.png", "e17.sprite","e18.png", "e18.sprite"
            };
            mre = res.loadResources(names);
            images[0] = mre[0].toImage();
            sheets[0] = new SpriteSheet(mre[1]);
            images[10] = mre[2].toImage();
            sheets[10] = new SpriteSheet(mre[3]);
            images[15] = mre[4].toImage();
            sheets[15] = new SpriteSheet(mre[5]);

            images[16] = mre[6].toImage();
            sheets[16] = new SpriteSheet(mre[7]);

            names = new String[]{"e11.png", "e11.sprite",
                    "e13.png", "e13.sprite", "e14.png", "e14.sprite","e15.png", "e15.sprite"
            };
            mre = res.loadResources(names);
            images[9] = mre[0].toImage();
            sheets[9] = new SpriteSheet(mre[1]);
            images[11] = mre[2].toImage();
            sheets[11] = new SpriteSheet(mre[3]);
            images[12] = mre[4].toImage();
            sheets[12] = new SpriteSheet(mre[5]);
            images[13] = mre[6].toImage();
            sheets[13] = new SpriteSheet(mre[7]);
        }
        if(special) {
            names = new String[]{"e4.png", "e4.sprite", "e5.png", "e5.sprite",
                    "e6.png", "e6.sprite","e7.png", "e7.sprite","e8.png", "e8.sprite",
                    "e9.png", "e9.sprite","e16.png", "e16.sprite",
                    "e1.png", "e1.sprite"
            };
            mre = res.loadResources(names);
            images[2] = mre[0].toImage();
            sheets[2] = new SpriteSheet(mre[1]);
            images[3] = mre[2].toImage();
            sheets[3] = new SpriteSheet(mre[3]);
            images[4] = mre[4].toImage();
            sheets[4] = new SpriteSheet(mre[5]);

            images[5] = mre[6].toImage();
            sheets[5] = new SpriteSheet(mre[7]);

            images[6] = mre[8].toImage();
            sheets[6] = new SpriteSheet(mre[9]);

            images[7] = mre[10].toImage();
            sheets[7] = new SpriteSheet(mre[11]);

            images[14] = mre[12].toImage();
            sheets[14] = new SpriteSheet(mre[13]);

            images[18] = mre[14].toImage();
            sheets[18] = new SpriteSheet(mre[15]);

        }
        if(plugin){
            names=new String[]{"e19.png","e19.sprite"};
            mre = res.loadResources(names);
            images[17] = mre[0].toImage();
            sheets[17] = new SpriteSheet(mre[1]);
        }
        Unit.initImages(images, sheets);
        Unit.initSprites(sprites, sheets);

    }

    /**
     * Clears all items and overlays from the manager. Optionally
     * releases resources.
     *
     * @param flag if true, cleanup actions are performed
     */
    public void clear(boolean flag) {
        // Assets are released only when flag is true; both lists are cleared either way.
        if (flag) {
            Unit.releaseAssets();
        }
        items.removeAllElements();
        overlayItems.removeAllElements();
    }

    /**
     * Creates an item at a given position and adds it to the appropriate vector.
     *
     * @param kind     the kind type of the item
     * @param variant  a variant or subtype parameter
     * @param x        the x-coordinate where the item is placed
     * @param y        the y-coordinate where the item is placed
     * @return the created Unit instance, or null if kind is zero
     */
    public Unit createEffectAt(byte kind, byte variant, int x, int y) {
        // Kind 0 means no effect: nothing is added and callers get null.
        if (kind == 0) {
            return null;
        }
        Unit unit = Unit.create(kind, variant, x, y);
        if (isOverlay(kind)) {
            overlayItems.addElement(unit);
        } else {
            items.addElement(unit);
        }
        return unit;
    }

    public Unit createEffect(byte kind, byte variant, Actor2 target) {
        if (kind == 0) {
            return null;
        }
        Unit unit = Unit.createTargeting(kind, variant, target);
        if (isOverlay(kind)) {
            overlayItems.addElement(unit);
        } else {
            items.addElement(unit);
        }
        return unit;
    }
    /**
     * Marks all items of the specified kind as finished.
     *
     * @param kind the kind of item to finish
     */
    public void finishType(byte kind) {
        // Must use the same routing as creation, or the wrong list is searched.
        if (isOverlay(kind)) {
            finishAll(overlayItems, kind);
        } else {
            finishAll(items, kind);
        }
    }

    public void finishTypeAt(byte kind,int targetId) {
        if (isOverlay(kind)) {
            finishMatching(overlayItems, kind,targetId);
        } else {
            finishMatching(items, kind,targetId);
        }
    }

    /**
     * Sets the finished flag on every item in the vector whose kind matches.
     *
     * @param vector the list of items to search
     * @param kind   the target kind identifier
     */
    private void finishAll(Vector vector, byte kind) {
        // Only flags are set here, so the cached size stays valid.
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            Unit unit = (Unit) vector.elementAt(i);
            if (unit.getKind() == kind) {
                unit.setHidden(true);
            }
        }
    }

    /**
     * Sets the finished flag on every item in the vector whose kind and
     * target id match.
     *
     * @param vector   the list of items to search
     * @param kind     the target kind identifier
     * @param targetId the target id to match
     */
    public void finishMatching(Vector vector, byte kind, int targetId) {
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            Unit unit = (Unit) vector.elementAt(i);
            if (unit.getKind() == kind && unit.getTargetId() == targetId) {
                unit.setHidden(true);
            }
        }
    }

    /**
     * Determines whether a kind value should be overlay or not.
     */
    private boolean isOverlay(byte kind) {
        if (kind == 14) {
            return true;
        }
        return false;
    }

    /**
     * Updates all items in the given vector, removing finished ones.
     */
    private void updateAll(Vector vector) {
        // Walks backwards so removing an element does not skip the next one. Finished units are
        // hidden, and hidden ones are removed.
        int size = vector.size() - 1;

        for (int i = size; i >= 0; --i) {
            Unit unit = (Unit) vector.elementAt(i);
            unit.tick();
            if (unit.isHidden()) {
                vector.removeElementAt(i);
            }
        }
    }

    /**
     * Updates all items and overlays.
     */
    public void update() {
        // Overlays tick before regular items.
        updateAll(overlayItems);
        updateAll(items);
    }

    /**
     * Draws all overlay items visible on screen.
     */
    public void drawOverlay(Graphics g) {
        Actor2.renderVisible(g, overlayItems);
    }

    /**
     * Draws all regular items visible on screen.
     */
    public void drawItems(Graphics g) {
        Actor2.renderVisible(g, items);
    }
}
