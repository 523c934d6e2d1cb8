/*
 * A map object that chooses one value from a list read at load. It treats that value as an angle,
 * turns its heading toward it and places three CannonArrow cursors around a pivot 20 above its
 * tile. Mode 1 is idle, onSelect enters mode 2 where the cursors are painted, and onConfirm enters
 * mode 3, whose animation starts the world map move with launchSpeed, current and speed and then
 * returns to mode 1 and the initial value. update must run before any stepping, because it creates
 * the cursors that setIndex positions.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ListSelector extends MapObject {
    /**
     * 1, 2 and 3 align the object to bottom, bottom-centre and bottom-right; any other value
     * leaves alignment unchanged.
     */
    private byte kind;

    private short[] values;

    private short initial;

    private short launchSpeed;

    private short speed;

    /**
     * Clamp bounds for moveForward and moveBackward, taken from the first and last list entries.
     */
    private short minValue;

    private short maxValue;

    private short current;

    /**
     * The pivot point for the cursors and for the actor placed by onSelect.
     */
    private short offsetX;

    private short offsetY;

    /**
     * cursorA points along the heading, and cursorB and cursorC flank it to show whether later or
     * earlier entries exist.
     */
    private CannonArrow cursorA;

    private CannonArrow cursorB;

    private CannonArrow cursorC;

    public ListSelector() {
        type = 32;
        state = 3;
    }

    /**
     * Format: the base data, a byte kind, a short count and that many shorts, then initial,
     * launchSpeed and speed. The count must be at least 1, since values[0] and values[count - 1]
     * are read.
     */
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        kind = in.readByte();
        short count = in.readShort();
        values = new short[count];

        for(int i = 0; i < count; ++i) {
            values[i] = in.readShort();
        }

        initial = in.readShort();
        launchSpeed = in.readShort();
        speed = in.readShort();
        minValue = values[0];
        maxValue = values[count - 1];
    }

    @Override
    protected void resetFrame() {
        if (getPrevMode() == 1) {
            trimFrame(-1);
        }
    }

    @Override
    protected void applyState(byte type, byte action) {
        switch(type) {
	            case 1:
	                switch(action) {
	                    case 1:
	                        sprite.setFrame(0);
	                        break;
	                    case 3:
	                        sprite.setFrame(3);
	                        break;
	                    case 4:
	                        sprite.setFrame(3);
	                        break;
	                    case 5:
	                        sprite.setFrame(6);
	                        break;
	                    case 6:
	                        sprite.setFrame(6);
	                        break;
	                }
	                break;
	            case 2:
	                switch(action) {
	                    case 1:
	                        sprite.setFrame(1);
	                        break;
	                    case 3:
	                        sprite.setFrame(4);
	                        break;
	                    case 4:
	                        sprite.setFrame(4);
	                        break;
	                    case 5:
	                        sprite.setFrame(7);
	                        break;
	                    case 6:
	                        sprite.setFrame(7);
	                        break;
	                }

	                // Only type 2 sets the cursors' animation frame from the action.
	                this.setCursorMode(action);
	                break;
	            case 3:
	                switch(action) {
	                    case 1:
	                        sprite.setFrame(2);
	                        break;
	                    case 3:
	                        sprite.setFrame(5);
	                        break;
	                    case 4:
	                        sprite.setFrame(5);
	                        break;
	                    case 5:
	                        sprite.setFrame(8);
	                        break;
	                    case 6:
	                        sprite.setFrame(8);
	                }
        }

        adjustFrameForward(action);
    }

    @Override
    public void update() {
        // setOffset must run before setIndex, because layoutCursors places the cursors from
        // offsetX and offsetY.
        createCursors();
        switch(kind) {
	            case 1:
	                alignBottom();
	                break;
	            case 2:
	                alignBottomCenter();
	                break;
	            case 3:
	                alignBottomRight();
        }

        moveToCurrent();
        setMode((byte)1);
        setOffset(0, -20);
        setIndex(initial);
    }

    @Override
    protected void afterUpdate() {
        switch(this.getPrevMode()) {
	            case 3:
	                if (sprite.getStep() == 3) {
	                    // The launch starts on sprite step 3. When the animation ends, the
	                    // selector returns to mode 1 and the initial value.
	                    GameData.getInstance().worldMap.startMove(launchSpeed, current, speed);
	                }

	                if (sprite.isLastStep()) {
	                    this.endLaunch();
	                    this.setIndex(initial);
	                }
        }

    }

    private int getCount() {
        return values.length;
    }

    private void setIndex(int value) {
        // The heading is a direction from angleToDir, and layoutCursors turns it back into an
        // angle, so the cursors follow that direction rather than the raw value.
        current = (short)value;
        byte dir = Actor.angleToDir(value);
        setHeading(dir);
        layoutCursors();
        updateCursors();
    }

    private int clampIndex(int value) {
        if (value < minValue) {
            value = minValue;
        } else if (value > maxValue) {
            value = maxValue;
        }

        return value;
    }

    public void moveForward(int amount) {
        // Moves by raw amount, not by list step, clamped to the list's ends. With values {0,45,90}
        // and current 45, moveForward(30) gives 75, which is not in the list.
        amount = clampIndex(current + amount);
        this.setIndex(amount);
    }

    public void moveBackward(int amount) {
        amount = clampIndex(current - amount);
        this.setIndex(amount);
    }

    /**
     * Returns 0 when the value is absent. An off-list current is therefore treated as the first
     * entry: stepNext from it lands on values[1] and stepPrevious on values[0].
     */
    private int findIndex(int value) {
        int found = 0;
        int count = this.getCount();

        for(int i = 0; i < count; ++i) {
            if (values[i] == value) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * Stops at the first entry, and stepNext stops at the last, so stepping never wraps.
     */
    public void stepPrevious() {
        int index = findIndex(current);
        --index;
        if (index < 0) {
            index = 0;
        }

        this.setIndex(values[index]);
    }

    public void stepNext() {
        int index = findIndex(current);
        ++index;
        int count = this.getCount();
        if (index > count - 1) {
            index = count - 1;
        }

        this.setIndex(values[index]);
    }

    public void endLaunch() {
        this.setMode((byte)1);
    }

    /**
     * Places the actor at the pivot so that the cursors surround it.
     */
    public void onSelect(Actor2 actor) {
        this.setMode((byte)2);
        actor.setTilePos(offsetX, offsetY);
    }

    /**
     * The direction of the chosen value is passed as the action, so applyState picks the frame
     * facing the selection.
     */
    public void onConfirm() {
        this.setMode((byte)3);
        byte dir = Actor.angleToDir(current);
        this.applyState(this.getPrevMode(), dir);
    }

    public void setOffset(int dx, int dy) {
        offsetX = (short)(getTileX() + dx);
        offsetY = (short)(getTileY() + dy);
    }

    public void render(Graphics g) {
        super.render(g);
        if (this.getPrevMode() == 2) {
            this.cursorA.paint(g);
            this.cursorB.paint(g);
            this.cursorC.paint(g);
        }

    }

    private void createCursors() {
        cursorA = new CannonArrow((byte)0);
        cursorA.initSprite();
        cursorB = new CannonArrow((byte)1);
        cursorB.initSprite();
        cursorC = new CannonArrow((byte)2);
        cursorC.initSprite();
    }

    private void setCursorMode(byte frame) {
        cursorA.setAnimationFrame(frame);
        cursorB.setAnimationFrame(frame);
        cursorC.setAnimationFrame(frame);
    }

    private void layoutCursors() {
        // cursorA sits 30 along the heading, and cursorB and cursorC sit 12 out at the heading
        // angle plus and minus 30. The fixed-point results are floored to pixels.
        int angle = Actor.dirToAngle(getHeading());
        LongPoint tip = Actor2.toFixedBox(offsetX, offsetY, 30, angle);
        int tipX = (int)FixedMath.floor(tip.x);
        int tipY = (int)FixedMath.floor(tip.y);
        cursorA.setPosition(tipX, tipY);
        LongPoint left = Actor2.toFixedBox(offsetX, offsetY, 12, angle + 30);
        int leftX = (int)FixedMath.floor(left.x);
        int leftY = (int)FixedMath.floor(left.y);
        cursorB.setPosition(leftX, leftY);
        LongPoint right = Actor2.toFixedBox(offsetX, offsetY, 12, angle - 30);
        int rightX = (int)FixedMath.floor(right.x);
        int rightY = (int)FixedMath.floor(right.y);
        cursorC.setPosition(rightX, rightY);
    }

    private void updateCursors() {
        int index = this.findIndex(current);
        int count = this.getCount();
        // With one entry both side cursors are hidden. At the first entry only cursorB shows, at
        // the last only cursorC, and in between both show.
        if (count == 1) {
            cursorB.hide();
            cursorC.hide();
        } else if (index == 0) {
            cursorB.show();
            cursorC.hide();
        } else if (index == count - 1) {
            cursorB.hide();
            cursorC.show();
        } else {
            cursorB.show();
            cursorC.show();
        }

    }
}
