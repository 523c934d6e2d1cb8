/*
 * A map object that reacts to activation by advancing through modes, each shown with its own
 * sprite sequence. In basic form it rests in mode 1, goes to 2 when triggered and falls back to 1
 * on the next afterUpdate. In alternate form it cycles 1, 2, 3, 4 and back to 1, starting in 1
 * when variant is 1 and in 3 otherwise. tryTrigger fires when the object is resting and either the
 * map entry for conditionId fires or the script for targetId plays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TriggerObject extends MapObject {

    private boolean alternate;
    private short variant;
    private short targetId;
    private short conditionId;

    public TriggerObject() {
        type = 13;
        state = 0;
    }

    /**
     * Stream order after the parent's fields: alternate flag, variant, target id, condition id.
     */
    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        alternate = stream.readBoolean();
        variant = stream.readShort();
        targetId = stream.readShort();
        conditionId = stream.readShort();
    }

    public void update() {
        alignTopLeft();
        moveToCurrent();
        if (alternate) {
            setMode(variant == 1 ? (byte) 1 : (byte) 3);
        } else {
            setMode((byte) 1);
        }
        trimFrame(startIndex);
    }

    protected void applyState(byte mode, byte value) {
        if (alternate) {
            applyAlternateMode(mode, value);
        } else {
            applyBasicMode(mode, value);
        }
    }

    public boolean tryTrigger() {
        boolean triggered = false;
        // Only resting modes accept a trigger: mode 1 in basic form, mode 1 or 3 in alternate
        // form.
        if (isActivatable()) {
            // both checks are always evaluated
            boolean conditionMet = isConditionMet();
            boolean requested = StageController.getInstance().playScript(targetId, (byte) 2);
            if (conditionMet || requested) {
                triggered = true;
            }
        }
        // Example in alternate form: mode 3 is triggered to 4, and the next afterUpdate moves it
        // to 1.
        if (triggered) {
            if (alternate) {
                advanceFromCurrentMode();
            } else {
                advanceFromModeOne();
            }
        }
        return triggered;
    }

    protected void afterUpdate() {
        if (alternate) {
            stepBack();
        } else {
            handleModeTwo();
        }
    }

    private boolean isConditionMet() {
        boolean met = false;
        // A missing map entry counts as not met.
        EventTrigger trigger = LevelData.getInstance().findMapEntry(conditionId);
        if (trigger != null) {
            met = trigger.fire();
        }
        return met;
    }

    private boolean isActivatable() {
        byte mode = getPrevMode();
        boolean result = false;
        if (alternate) {
            if (mode == 1 || mode == 3) {
                result = true;
            }
        } else if (mode == 1) {
            result = true;
        }
        return result;
    }

    private void applyBasicMode(byte mode, byte value) {
        switch (mode) {
            case 1:
                sprite.setFrame(computeEnd(0));
                break;
            case 2:
                sprite.setFrame(computeEnd(1));
                break;
        }
    }

    private void handleModeTwo() {
        switch (getPrevMode()) {
            case 2:
                setMode((byte) 1);
                break;
        }
    }

    private void advanceFromModeOne() {
        if (getPrevMode() == 1) {
            setMode((byte) 2);
        }
    }

    private void applyAlternateMode(byte mode, byte value) {
        switch (mode) {
            case 1:
                sprite.setFrame(computeEnd(0));
                break;
            case 2:
                sprite.setFrame(computeEnd(1));
                break;
            case 3:
                sprite.setFrame(computeEnd(2));
                break;
            case 4:
                sprite.setFrame(computeEnd(3));
                break;
        }
    }

    /**
     * The transitional modes 2 and 4 last a single afterUpdate, while modes 1 and 3 are left as
     * they are.
     */
    private void stepBack() {
        switch (getPrevMode()) {
            case 2:
                setMode((byte) 3);
                break;
            case 4:
                setMode((byte) 1);
                break;
        }
    }

    private void advanceFromCurrentMode() {
        byte mode = getPrevMode();
        if (mode == 1) {
            setMode((byte) 2);
        } else if (mode == 3) {
            setMode((byte) 4);
        }
    }
}
