/*
 * A map object of type 24 that starts in state 0; load reads a kind byte and an index byte after
 * the base record. update aligns and moves it, sets mode 1 and applies the last frame. playSound
 * acts only for kind 1, passing the index to ShopPanel's setMode; other kinds do nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TimedSoundEntity extends MapObject {

    private byte soundKind;
    private byte soundIndex;

    public TimedSoundEntity() {
        super.type = 24;
        super.state = 0;
    }

    public void load(DataInputStream in) throws IOException {
        super.load(in);
        soundKind = in.readByte();
        soundIndex = in.readByte();
    }

    public void update() {

        alignBottom();

        moveToCurrent();

        setMode((byte) 1);

        applyLastFrame();
    }

    protected void applyState(byte parent, byte data) {
        // Both arguments are ignored, so every state shows the computeEnd(0) frame.
        sprite.setFrame(computeEnd(0));
    }

    /**
     * A visible entity is used by an actor that overlaps its box.
     */
    public boolean canUse(Actor2 actor) {
        return isVisible() && actor.overlapsRect(getBounds());
    }

    public void playSound() {

        switch (soundKind) {
            case 1:
                ShopPanel.getInstance().setMode(soundIndex);
                break;
        }
    }
}
