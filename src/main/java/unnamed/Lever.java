package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Four-phase lever that moves an overlapping actor to its top edge.
public class Lever extends MapObject {
    // Phase timing.
    private short armTicks;
    private short reloadTicks;
    
    // Sets the object type and initial state.
    public Lever() {
        type = 47;
        state = 3;
    }
    
    // Loads the lever from the map block.
    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        armTicks = stream.readShort();
        reloadTicks = stream.readShort();
    }
    
    // Positions the lever and starts its first phase.
    public void update() {
        // The lever starts at step 1 with no current path index.
        alignBottom();
        moveToCurrent();
        setMode((byte) 1);
        trimFrame(-1);
    }
    
    // Advances the lever through its four-phase cycle.
    protected void afterUpdate() {
        // Odd phases start a timed span in applyState and switch at once with setMode. Even
        // phases queue the next one with tickAndSet, giving the cycle 1, 2, 3, 4, 1.
        switch (getPrevMode()) {
        case 1: {
            setMode((byte) 2);
            break;
        }
        case 2: {
            tickAndSet((byte) 3);
            break;
        }
        case 3: {
            setMode((byte) 4);
            break;
        }
        case 4: {
            tickAndSet((byte) 1);
            break;
        }
        }
        // The overlap check runs on every tick, whatever the phase.
        interactWith(GameData.getInstance().worldMap);
    }
    
    // Moves an overlapping actor to the lever's top edge.
    private void interactWith(Actor2 actor) {
        Rect bounds = getBounds();
        if (actor.getBounds().intersects(bounds)) {
            // Any overlap snaps the actor's y to the lever's top edge.
            actor.setTileY(bounds.y);
        }
    }
    
    // Applies one lever phase.
    protected void applyState(byte state, byte arg) {
        switch (state) {
        case 1: {
            sprite.setFrame(computeEnd(0));
            // Phase 1 lasts armTicks and phase 3 lasts reloadTicks. Phases 2 and 4 keep whatever
            // span is running.
            setTimer(armTicks);
            break;
        }
        case 2: {
            sprite.setFrame(computeEnd(1));
            break;
        }
        case 3: {
            sprite.setFrame(computeEnd(2));
            setTimer(reloadTicks);
            break;
        }
        case 4: {
            sprite.setFrame(computeEnd(3));
            break;
        }
        }
    }
}
