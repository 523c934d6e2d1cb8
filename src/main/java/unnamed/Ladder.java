/*
 * A climbable map object: load reads an enabled flag after the base fields, update places its
 * sprite, and actors are tested against its top zone for passing and against its bounds for using.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Ladder extends MapObject {

    private boolean enabled;

    public Ladder() {
        type  = 36;
        state = 0;
    }

    public void update() {
        alignBottom();
        moveToCurrent();
        setMode((byte) 1);
        trimFrame(startIndex);
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        enabled = stream.readBoolean();
    }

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

    public void applyTo(Actor2 target) {
        // Snaps only the target's tile X to the ladder's and leaves its Y unchanged.
        target.setTileX(getTileX());
    }

    public boolean canPass(Actor2 target) {
        return target.overlapsRect(getPassArea());
    }

    public boolean canUse(Actor2 target) {
        return target.overlapsRect(getUseArea());
    }

    // The top zone (block rect 1) and the grab zone (the collision box).
    private Rect getPassArea() {
        return sprite.makeSpriteAt(1);
    }

    private Rect getUseArea() {
        return getBounds();
    }
}
