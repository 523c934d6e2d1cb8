/*
 * Reads a trigger record and, when fired, asks each listed map object (looked up by id and layer
 * through LevelData) whether it is blocked at that entry's flag. A fire where any target answers
 * true uses up one repeat. repeatCount -1 means unlimited, a positive value counts down, and 0 or
 * any other negative value makes the trigger inactive. findOverlay scans the same target list for
 * a type-21 object of kind 7.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class EventTrigger {

    // Trigger identity and data
    public short id;
    public short repeatCount;
    public short entryCount;
    public short[] targetIds;
    public short[] targetLayers;
    public byte[] targetFlags;

    public void readFrom(DataInputStream in) throws IOException {
        // Record layout: the shorts id, repeatCount and entryCount, then entryCount groups of a
        // short id, a short layer and a byte flag.
        id = in.readShort();
        repeatCount = in.readShort();
        entryCount = in.readShort();
        // A negative entryCount makes these allocations throw NegativeArraySizeException.
        targetIds = new short[entryCount];
        targetLayers = new short[entryCount];
        targetFlags = new byte[entryCount];
        for (int i = 0; i < this.entryCount; i++) {
            targetIds[i] = in.readShort();
            targetLayers[i] = in.readShort();
            targetFlags[i] = in.readByte();
        }
    }

    public boolean fire() {
        boolean any = false;
        if (isActive()) {
            for (int i = 0; i < this.entryCount; i++) {
                MapObject obj = LevelData.getInstance().findObject(targetIds[i], targetLayers[i]);
                if (obj != null) {
                    // Uses |= instead of returning early, so every target is still queried after
                    // one matches.
                    any |= obj.isBlockedAt(targetFlags[i]);
                }
            }
            if (any) {
                // A fire uses at most one repeat however many targets matched. For example,
                // repeatCount 2 becomes 1, while -1 stays -1 because consumeRepeat only decrements
                // positive counts.
                consumeRepeat();
            }
        }
        return any;
    }

    public boolean isActive() {
        // With -1 the trigger is active; 0, -2 and lower are inactive.
        if (this.repeatCount != -1 && this.repeatCount <= 0) {
            return false;
        }
        return true;
    }

    public void consumeRepeat() {
        if (this.repeatCount > 0) {
            this.repeatCount--;
        }
    }

    public short getId() {
        return this.id;
    }

    // Scans targets for an object of type 21 with kind 7
    public ScriptCommand findOverlay() {

        for (int i = 0; i < this.entryCount; i++) {
            MapObject obj = LevelData.getInstance().findObject(targetIds[i], targetLayers[i]);
            if (obj != null && obj.getType() == 21) {
                // The cast relies on type-21 objects being ScriptCommand instances. The first
                // match in list order is returned.
                ScriptCommand mapObjectB = (ScriptCommand) obj;
                if (mapObjectB.getKind() == 7) {
                    return mapObjectB;
                }
            }
        }
        return null;
    }
}
