/*
 * Reads one spawn record from a binary stream in a fixed order: two shorts, a byte, two shorts, a
 * byte, a short, a boolean and three shorts, 19 bytes in all. The order of reads here must match
 * the layout of the data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SpawnInfo {

    public short id;
    public short objectId;
    public byte type;

    public short x;
    public short y;
    public byte direction;

    public short speed;
    public boolean reversed;
    public short angle;
    public short exitSpeed;
    public short flags;

    public void load(DataInputStream stream) throws IOException {
        id = stream.readShort();
        objectId = stream.readShort();
        type = stream.readByte();
        x   = stream.readShort();
        y   = stream.readShort();
        direction   = stream.readByte();
        speed  = stream.readShort();
        reversed = stream.readBoolean();
        angle  = stream.readShort();
        exitSpeed = stream.readShort();
        flags  = stream.readShort();
    }
}
