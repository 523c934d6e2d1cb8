/*
 * Holds one stage's layout record, filled by load from a DataInputStream in a fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class StageInfo
{
    public short id;
    public short columns;
    public short entryIndex;
    public short[] links;
    public short exitIndex;
    public short x;
    public short y;
    public short nextIndex;
    public short width;
    public short height;
    public short flags;
    
    public void load(final DataInputStream dis) throws IOException {
        this.id = dis.readShort();
        this.columns = dis.readShort();
        final int length = dis.readShort();
        this.links = new short[length];
        for (int i = 0; i < length; ++i) {
            // Stored indexes are 1-based and become 0-based here, so a stored 0 becomes -1;
            // entryIndex, exitIndex and nextIndex are shifted the same way.
            this.links[i] = (short)(dis.readShort() - 1);
        }
        this.entryIndex = (short)(dis.readShort() - 1);
        this.exitIndex = (short)(dis.readShort() - 1);
        this.x = dis.readShort();
        this.y = dis.readShort();
        this.nextIndex = (short)(dis.readShort() - 1);
        this.width = dis.readShort();
        this.height = dis.readShort();
        this.flags = dis.readShort();
    }
}
