package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Lever3 extends MapObject {

    private boolean enabled;

    /**
     * Starts as type 36 in state 0. The enabled flag is only set later by load.
     */
    public Lever3() {
        type  = 36;
        state = 0;
    }

    public void update() {
        alignBottom();
        moveToCurrent();
        setState((byte) 1);
        moveToIndex(startIndex);
    }

    /**
     * The base fields are read first, then one boolean. The stream must hold them in this order.
     */
    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        enabled = stream.readBoolean();
    }

    /**
     * Only flag 1 selects a frame. Any other flag leaves the sprite as it is.
     */
    protected void applyState(byte stateFlag, byte ignored) {
        switch (stateFlag) {
            case 1:
                sprite.setFrame(computeEnd(0));
                break;
            default:
                break;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void applyTo(Position target) {
        target.setTileX(mapArea.getTileX());
    }

    public boolean canPass(Position target) {
        return target.overlapsRect(mapArea.getPassArea());
    }

    public boolean canUse(Position target) {
        return target.overlapsRect(mapArea.getUseArea());
    }
}
