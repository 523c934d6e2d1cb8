/*
 * A map zone whose action bounds are turned into a rectangle for an EdgeGuard. Each tick that
 * guard is tested against the world map actor to pause or resume it and to switch the zone's mode.
 * update converts the stored tile data to pixels when the zone is unlocked, leaves the zone in
 * mode 0, and hands the bounds to the guard. render draws nothing while the mode is 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ZoneTrigger extends MapObject {
    private EdgeGuard trigger;
    private short startX;
    private short startY;

    public ZoneTrigger() {
        type = 43;
        state = 0;
        trigger = new EdgeGuard();
    }

    /**
     * The start tile and the guard's data follow the base data, in that order.
     */
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        startX = in.readShort();
        startY = in.readShort();
        trigger.readFrom(in);
    }

    /**
     * Mode 1 is set only so that trimFrame applies to it, and the zone then settles in mode 0. The
     * bounds must be converted before the rectangle is built.
     */
    public void update() {
        updateBounds();
        setMode((byte)1);
        trimFrame(startIndex);
        setMode((byte)0);
        Rect bounds = Rect.fromCorners(super.actionBounds[0][0], super.actionBounds[0][1], super.actionBounds[1][0], super.actionBounds[1][1]);
        trigger.setBounds(bounds);
    }

    protected void updateBounds() {
        if (locked) {
            // A locked zone uses the raw start values as its position and keeps its bounds as
            // stored.
            setTilePos(startX, startY);
        } else {
            // Unlocked zones convert tiles to pixels. Placement adds only the Y offset, while the
            // second corner adds both offsets.
            short mapOffsetX = (short)Actor.map.getCellWidth();
            short mapOffsetY = (short)Actor.map.getCellHeight();
            int screenX = Actor.map.columnToX(startX);
            int screenY = Actor.map.rowToY(startY);
            setTilePos(screenX, screenY + mapOffsetY);
            // actionBounds is overwritten in place, so a second call on an unlocked zone would
            // convert pixel values again as if they were tiles.
            super.actionBounds[0][0] = (short)Actor.map.columnToX(super.actionBounds[0][0]);
            super.actionBounds[0][1] = (short)Actor.map.rowToY(super.actionBounds[0][1]);
            super.actionBounds[1][0] = (short)(Actor.map.columnToX(super.actionBounds[1][0]) + mapOffsetX);
            super.actionBounds[1][1] = (short)(Actor.map.rowToY(super.actionBounds[1][1]) + mapOffsetY);
        }

    }

    protected void applyState(byte type, byte action) {
        switch(type) {
	            case 1:
	                // Types 1 to 3 pick the end frame from computeEnd(0) to computeEnd(2); other
	                // types keep the frame.
	                sprite.setFrame(computeEnd(0));
	                break;
	            case 2:
	                sprite.setFrame(computeEnd(1));
	                break;
	            case 3:
	                sprite.setFrame(computeEnd(2));
	        }

    }

    public void afterUpdate() {
        MovingActor player = GameData.getInstance().worldMap;
        if (player.isAlive()) {
            if (trigger.isOutside(player)) {
                trigger.pause();
                setMode((byte)1);
            } else if (trigger.isEscaped(player)) {
                trigger.resume();
                setMode((byte)3);
            }

            // After the checks, a mode of 1 reported by getPrevMode moves on to 2, and a mode of 3
            // moves on to 0.
            switch(this.getPrevMode()) {
	                case 1:
	                    setMode((byte)2);
	                    break;
	                case 3:
	                    setMode((byte)0);
	            }

        }
    }

    public void render(Graphics g) {
        if (getPrevMode() == 0) {
            return;
        }

        super.render(g);
    }
}
