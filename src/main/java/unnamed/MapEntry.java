/*
 * Reads one map record of big-endian shorts in a fixed field order, including a count-prefixed
 * list of linked ids. linkedIds, nextId, prevId and parentId are stored one higher than they are
 * kept, so a stored 0 becomes -1 and a stored 1 becomes 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class MapEntry {
    public short id;
    public short flags;
    public short[] linkedIds;
    public short nextId;
    public short prevId;
    public short width;
    public short height;
    public short parentId;
    public short layer;
    public short order;
    public short extra;

    // Читает запись из потока.
    public void readFromStream(DataInputStream stream) throws IOException {
        id = stream.readShort();
        flags = stream.readShort();
        // A negative count makes the array allocation throw NegativeArraySizeException.
        short count = stream.readShort();
        linkedIds = new short[count];
        for (int i = 0; i < count; i++) {
            linkedIds[i] = (short) (stream.readShort() - 1);
        }
        nextId = (short) (stream.readShort() - 1);
        prevId = (short) (stream.readShort() - 1);
        width = stream.readShort();
        height = stream.readShort();
        parentId = (short) (stream.readShort() - 1);
        layer = stream.readShort();
        order = stream.readShort();
        extra = stream.readShort();
    }
}
