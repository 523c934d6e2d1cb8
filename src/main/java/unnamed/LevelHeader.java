/*
 * Reads a level header of shorts in a fixed order from a stream. Each tileSets entry,
 * tileSetCount, startTile, exitTile and bonusTile are stored one-based and shifted to zero-based
 * on read, so a stored 0 becomes -1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LevelHeader {

    // Level geometry and settings
    public short widthTiles;
    public short heightTiles;
    public short tileSetCount;
    public short[] tileSets;
    public short startTile;
    public short startX;
    public short startY;
    public short exitTile;
    public short flags;
    public short timeLimit;
    public short bonusTile;
    public short musicId;
    public short backgroundId;
    public short weather;

    public void readFrom(DataInputStream in) throws IOException {
        this.widthTiles = in.readShort();
        this.heightTiles = in.readShort();
        // The list is length-prefixed; only the entries are shifted, not the length.
        short tileSetLen = in.readShort();
        this.tileSets = new short[tileSetLen];
        for (int i = 0; i < tileSetLen; i++) {
            this.tileSets[i] = (short) (in.readShort() - 1);
        }
        // tileSetCount is read separately, after the list, and is not tied to tileSets.length.
        this.tileSetCount = (short) (in.readShort() - 1);
        this.startTile = (short) (in.readShort() - 1);
        this.startX = in.readShort();
        this.startY = in.readShort();
        this.exitTile = (short) (in.readShort() - 1);
        this.flags = in.readShort();
        this.timeLimit = in.readShort();
        this.bonusTile = (short) (in.readShort() - 1);
        this.musicId = in.readShort();
        this.backgroundId = in.readShort();
        this.weather = in.readShort();
    }
}
