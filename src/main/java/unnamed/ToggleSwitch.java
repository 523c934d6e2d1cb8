package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A switch object that, while in its active mode, pushes overlapping actors
 * along its heading.
 */
public class ToggleSwitch extends MapObject {

    // Mode in which overlapping actors are pushed
    private static final byte MODE_ACTIVATE = 2;

    // Type-specific data loaded from stream
    private byte channel;
    private short pushStep;
    private boolean on;

    public ToggleSwitch(){
        type = 35;
        state = 1;
    }

    // Reads the channel, push amount and on flag after the base data
    public void load(DataInputStream in) throws IOException{
        super.load(in);
        channel = in.readByte();
        pushStep = in.readShort();
        on = in.readBoolean();
    }

    /**
     * Mode 2 is the pushing mode and is only set while on; the frame index is reset after each
     * mode change.
     */
    public void update(){
        alignBottom();
        moveToCurrent();
        if(on){
            setModeAndHeading(MODE_ACTIVATE, channel);
        }else{
            setModeAndHeading((byte)1, channel);
        }
        trimFrame(startIndex);
    }

    protected void afterUpdate(){
        // Each frame in mode 2 pushes the hero first, then every enemy. The size is read once, so
        // entries appended during the loop are not visited.
        switch(getPrevMode()){
            case MODE_ACTIVATE:{
                shiftTarget(GameData.getInstance().worldMap);
                Vector enemies = GameData.getInstance().enemies;
                int size = enemies.size();
                for(int i = 0; i < size; i++){
                    // Throws ClassCastException if an enemy entry is not a Enemy.
                    shiftTarget((Enemy)enemies.elementAt(i));
                }
                break;
            }
        }
    }

    /**
     * If the target is visible and overlaps this switch, push it along the heading direction.
     */
    private void shiftTarget(Actor2 target){
        // Heading 3 pushes by -pushStep and heading 4 by +pushStep. Any other heading leaves the
        // target alone.
        if(!target.isHidden() && target.overlaps(this)){
            short prevTileX = target.getPrevTileX();
            int dx = target.getTileX() - prevTileX;
            switch(getHeading()){
            case 3:
                target.tryMoveAlong(-pushStep, 1);
                // If the target was already moving against the push (dx > 0), its earlier previous
                // tile is restored after the move.
                if(dx > 0) target.setPrevTileX(prevTileX);
                break;
            case 4:
                target.tryMoveAlong(pushStep, 1);
                if(dx < 0) target.setPrevTileX(prevTileX);
                break;
            }
        }
    }

    /**
     * Sets the display frame based on the switch state and heading.
     */
    protected void applyState(byte mode, byte heading){
        // Frames: off with heading 4 uses end 0, otherwise end 2. Pushing with heading 4 uses end
        // 1, otherwise end 3.
        switch(mode){
        case 1:
            if(heading == 4){
                sprite.setFrame(computeEnd(0));
            }else{
                sprite.setFrame(computeEnd(2));
            }
            break;
        case 2:
            if(heading == 4){
                sprite.setFrame(computeEnd(1));
            }else{
                sprite.setFrame(computeEnd(3));
            }
            break;
        }
    }

    public void turnOn(){
        on = true;
        setMode((byte)2);
    }

    public void turnOff(){
        on = false;
        setMode((byte)1);
    }

    /**
     * Any heading other than 4 yields heading 4.
     */
    public void toggle(){
        // Switch between heading 3 and heading 4
        if(getHeading() == 4){
            setHeading((byte)3);
        }else{
            setHeading((byte)4);
        }
    }

    /**
     * Returns true only for commands 1 to 3. Other commands change nothing and return false.
     */
    public boolean isBlockedAt(int command){
        boolean handled = false;
        switch(command){
        case 1:
            turnOn();
            handled = true;
            break;
        case 2:
            turnOff();
            handled = true;
            break;
        case 3:
            toggle();
            handled = true;
            break;
        }
        return handled;
    }

}
