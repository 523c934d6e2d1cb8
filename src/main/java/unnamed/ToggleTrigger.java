/*
 * Map object of type 17: update aligns its bounds, moves to the current point and sets mode 1.
 * Only state 1 changes the sprite, showing frame span-1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ToggleTrigger extends MapObject  {

    public ToggleTrigger() {
        type = 17;
        state = 0;
    }

    public void load(DataInputStream dis) throws IOException {
        super.load(dis);
    }

    public void update() {
        alignBottom();
        moveToCurrent();
        setMode((byte)1);
        applyLastFrame();
    }

    protected void applyState(byte state,byte delay){
        switch (state){
            case 1:
                sprite.setFrame(computeEnd(0));
                break;
        }
    }



}
