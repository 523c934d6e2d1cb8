/*
 * Map object of type 44 that carries a damage and a knockback value read after the base record.
 * open requests mode 2 and close requests mode 4. afterUpdate runs from MapObject.tick only while
 * the object is shown, visible and active. Based on the previous mode, it applies the damage and
 * knockback through tryInteract in modes 2 and 3, and asks to advance from 2 to 3 and from 4 to 1.
 * applyState picks the sprite frames from span-based end indices.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Map object of type 44 carrying the damage and knockback it deals, read after the base record.
 */
public class DoorTrigger extends MapObject {
    private short damage,knockback;
    public DoorTrigger() {
        type = 44;
        // With state 3, MapObject.tick steps the sprite and resets its frame before calling
        // afterUpdate.
        state = 3;
    }
    public void load(DataInputStream dis) throws IOException {
        super.load(dis);
        // The two shorts must be read in this order, right after the base fields, to match the
        // record layout.
        damage =dis.readShort();
        knockback =dis.readShort();
    }
    public void update() {
        // The bound points are converted first, so moveToCurrent positions the object from the
        // converted values.
        alignBottom();
        moveToCurrent();
        setMode((byte)1);
        applyLastFrame();
    }
    protected void afterUpdate(){
        switch(getPrevMode()) {
            case 2:
                showTransition();
                tryAdvance((byte)3);
                break;
            case 3:

                showTransition();

                break;
            case 4:

                tryAdvance((byte)1);

                break;
        }
    }
    public void open(){
        setMode((byte)2);
    }
    public void close(){
        setMode((byte)4);
    }
    private void showTransition(){
        tryInteract(GameData.getInstance().worldMap,sprite.makeSpriteAt(0), damage, knockback,false);
    }
    /**
     * Frames come from computeEnd(index) = index + span - 1. With span 4, states 1 and 2 both show
     * frame 3, forward and reversed; state 3 shows frame 4 and state 4 shows frame 5.
     */
    protected void applyState(byte state,byte delay){
        switch (state){
            case 1:
                sprite.setFrame(computeEnd(0));
                sprite.setReversed(false);
                break;
            case 2:
                sprite.setFrame(computeEnd(0));
                sprite.setReversed(true);
                break;
            case 3:
                sprite.setFrame(computeEnd(1));
                break;
            case 4:
                sprite.setFrame(computeEnd(2));
                break;
        }
    }

}
