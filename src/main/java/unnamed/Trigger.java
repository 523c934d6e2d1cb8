/*
 * A map object that idles until the hero overlaps it while not stuck, then switches to mode 2;
 * onHit switches it to mode 3 instead. In modes 2 and 3, onStop moves the hero when the sprite
 * reaches that mode's loaded step, and it returns the object to mode 1 after the last step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Trigger extends MapObject {

    private short triggerX;
    private short triggerStep;
    private short targetX;
    private short targetStep;

    public Trigger() {
        type  = 31;
        state = 3;
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        triggerX = stream.readShort();
        // Steps are stored one-based; a stored 0 becomes -1, which getStep never returns, so that
        // move never happens.
        triggerStep = (short)(stream.readShort() - 1);
        targetX = stream.readShort();
        targetStep = (short)(stream.readShort() - 1);
    }

    public void update() {
        alignBottom();
        moveToCurrent();
        setMode((byte) 1);
        trimFrame(-1);
    }

    /**
     * Flags 1 to 3 select the frames computed from ends 0 to 2; any other flag leaves the frame
     * unchanged.
     */
    protected void applyState(byte stateFlag, byte ignored) {
        switch (stateFlag) {
            case 1:
                sprite.setFrame(computeEnd(0));
                break;
            case 2:
                sprite.setFrame(computeEnd(1));
                break;
            case 3:
                sprite.setFrame(computeEnd(2));
                break;
            default:
                break;
        }
    }

    public void onStop() {
        // Decides from the previous mode; the hero is taken from GameData's worldMap.
        byte mode = getPrevMode();
        Hero hero = GameData.getInstance().worldMap;

        switch (mode) {
            case 1:
                if (canTrigger(hero)) {
                    setMode((byte) 2);
                }
                break;
            case 2:
                if (sprite.getStep() == triggerStep && canTrigger(hero)) {
                    pushTo(hero, triggerX);
                }
                if (sprite.isLastStep()) {
                    setMode((byte) 1);
                }
                break;
            case 3:
                if (sprite.getStep() == targetStep && canTrigger(hero)) {
                    pushTo(hero, targetX);
                }
                if (sprite.isLastStep()) {
                    setMode((byte) 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The landing check runs only for an actor that is not stuck. A stuck actor never
     * triggers.
     */
    public boolean canTrigger(MovingActor actor) {
        if (!actor.isStuck() && actor.overlaps(this)) {
            return true;
        }
        return false;
    }

    private void pushTo(MovingActor actor, int dx) {
        // Sets the actor's tile Y to four above the top of this trigger's bounds, then nudges it
        // with 0 and the loaded amount.
        actor.setTileY(getBounds().y - 4);
        actor.nudge(0, dx);
    }

    public void onHit(MovingActor actor) {
        setMode((byte) 3);
    }
}
