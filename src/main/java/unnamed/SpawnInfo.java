package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SpawnInfo {

    public short startX;
    public short startY;
    public byte facing;

    public short endX;
    public short endY;
    public byte mode;

    public short speed;
    public boolean looping;
    public short delay;
    public short repeat;
    public short flags;

    /**
     * Reads a fixed 19-byte record of eight shorts, two bytes and one boolean, in field order.
     * Reordering shifts every later field.
     */
    public void load(DataInputStream stream) throws IOException {
        startX = stream.readShort();
        startY = stream.readShort();
        facing = stream.readByte();
        endX   = stream.readShort();
        endY   = stream.readShort();
        mode   = stream.readByte();
        speed  = stream.readShort();
        looping = stream.readBoolean();
        delay  = stream.readShort();
        repeat = stream.readShort();
        flags  = stream.readShort();
    }
}
