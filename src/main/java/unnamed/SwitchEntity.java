/*
 * A map object of type 40 that starts in state 1; load reads one boolean after the base record.
 * update aligns and moves the object, sets mode 1 and trims frames from startIndex; if the flag is
 * set, it then puts the object in state 3.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SwitchEntity extends MapObject {

    private boolean enabled2;

    public SwitchEntity() {
        super.type = 40;
        super.state = 1;
    }

    public void load(DataInputStream in) throws IOException {
        super.load(in);
        enabled2 = in.readBoolean();
    }

    public void update() {

        alignBottom();

        moveToCurrent();

        setMode((byte) 1);

        trimFrame(startIndex);

        if (enabled2) {
            state = 3;
        }
    }

    protected void applyState(byte parent, byte data) {
        switch (parent) {
            case 1:
                // Only state 1 picks a frame; other states keep the current one.
                sprite.setFrame(computeEnd(0));
                break;
        }
    }
}
