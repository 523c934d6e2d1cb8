/*
 * An actor loaded with a target point after its base fields; each update moves it along a path
 * toward that point before the inherited update runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Pickup extends TimedActor {

    private short targetX;
    private short targetY;

    public Pickup() {
        type  = 2;
        state = 2;
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        targetX = stream.readShort();
        targetY = stream.readShort();
    }

    public void update() {
        alignBottom();
        animatePath(targetX, targetY, (short) 0);
        moveToCurrent();
        super.update();
    }
}
