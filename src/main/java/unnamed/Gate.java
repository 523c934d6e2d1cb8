/*
 * A map object with a front and a back side that actors can pass through or be placed at. update
 * positions the sprite, sets its heading from gateKind, and then snapshots two hit rectangles and
 * two standing points from the current frame. The pass checks and moves read those snapshots, so
 * they reflect the last update and need it to have run at least once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Gate extends MapObject {

    private byte gateKind;
    private short keyId;
    private boolean locked;

    private Rect frontArea;
    private Rect backArea;
    private Point frontPoint;
    private Point backPoint;

    public Gate() {
        type = 37;
        state = 1;
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        gateKind = stream.readByte();
        keyId = stream.readShort();
        locked = stream.readBoolean();
    }

    public void update() {
        alignBottom();
        moveToCurrent();
        setModeAndHeading((byte) 1, gateKind);
        trimFrame(startIndex);
        // Block rects 1 and 2 and block points 0 and 1 come back already transformed and offset by
        // the sprite, so they share the sprite's coordinates.
        frontArea = sprite.makeSpriteAt(1);
        backArea  = sprite.makeSpriteAt(2);
        frontPoint = sprite.makeSprite(0);
        backPoint  = sprite.makeSprite(1);
    }

    public void moveToFront(Actor2 target) {
        target.setTilePos(frontPoint.x, frontPoint.y);
    }

    public void moveToBack(Actor2 target) {
        target.setTilePos(backPoint.x, backPoint.y);
    }

    /**
     * Only flag 1 changes the frame; the second argument is not read.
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

    public boolean isLocked() {
        return locked;
    }

    public short getKeyId() {
        return keyId;
    }

    public boolean canPassFront(Actor2 target) {
        // Kinds 3 and 4 additionally require the target to face the front side.
        if (gateKind == 3 || gateKind == 4) {
            if (isFacingFront(target)) {
                if (target.overlapsRect(frontArea)) {
                    return true;
                }
            }
        } else if (target.overlapsRect(frontArea)) {
            return true;
        }
        return false;
    }

    public boolean canPassBack(Actor2 target) {
        // Mirrors canPassFront, except that kinds 3 and 4 require the target to face opposite the
        // gate's heading.
        if (gateKind == 3 || gateKind == 4) {
            if (isFacingBack(target)) {
                if (target.overlapsRect(backArea)) {
                    return true;
                }
            }
        } else if (target.overlapsRect(backArea)) {
            return true;
        }
        return false;
    }

    // gateKind is the gate's heading: the front is entered walking that way, the back walking back.
    private boolean isFacingFront(Actor2 target) {
        return target.hasSameHeading(this);
    }

    private boolean isFacingBack(Actor2 target) {
        return target.getHeading() == oppositeDir(getHeading());
    }
}
