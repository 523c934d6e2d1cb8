/*
 * Base behaviour for a game actor on a tile map, drawn through the javax.microedition.lcdui API:
 * it keeps a sprite, an AnchoredBox collision box anchored at tileX/tileY, pending offsets
 * pixelX/pixelY with a velocity, and a mode/heading pair that subclasses turn into visuals through
 * applyState. A move is resolved by gathering candidate distances, namely the requested one, tile
 * clamps made through the box with bit masks, and clamps against object groups from LevelData,
 * then keeping the most restrictive one and shifting the anchor by it. Subclasses supply tick and
 * applyState, and the static updateAll/updateActive and renderAll/renderVisible drive vectors of
 * actors each frame. updateViewBounds must run before isOnScreen, updateActive or renderVisible,
 * because they test against the cached view rectangle. Scripted behaviour is built from Position
 * records whose values arrays are filled by the new*Command factories and read back by the
 * matching run and check methods.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor2
{
    /**
     * Facing byte: 4 points toward larger x and 3 toward smaller x, as turnTowards and
     * applyDirSign use them; oppositeDir also pairs 1 with 2.
     */
    public byte heading;
    /**
     * Heading held before the latest applyModeAndHeading call.
     */
    private byte previousHeading;
    /**
     * stepMove subtracts TURN_RIGHT from moveStep in its reversed branch.
     */
    public static byte TURN_LEFT;
    public static byte TURN_RIGHT;
    public static byte TURN_AROUND;
    /**
     * notifyHit and exchangeWith pass this to advanceByFrame as the velocity magnitude.
     */
    public static byte DEFAULT_MODE;
    /**
     * Shared by every actor; any position, cell, scan or screen method dereferences it, so it must
     * be set before they run.
     */
    public static TileMap map;
    /**
     * Assigned only in applyModeAndHeading; getPrevMode returns this current value.
     */
    private byte mode;
    public Sprite sprite;
    protected byte phase;
    /**
     * getId returns this same field; setHealth truncates its argument to short.
     */
    protected short health;
    public short width;
    /**
     * Collision box kept anchored at tileX/tileY; tile scans and actor-to-actor clamps all go
     * through it.
     */
    protected AnchoredBox mover;
    /**
     * Anchor position in map pixels (map.xToColumn converts it to a column); changed only through
     * setTileX, which also moves the sprite and box.
     */
    private short tileX;
    private short tileY;
    private short prevTileX;
    private short prevTileY;
    private boolean hidden;
    /**
     * Set true whenever the anchor x actually changes; nothing in this class clears it.
     */
    public boolean xChanged;
    public boolean yChanged;
    /**
     * Reset to true by every applied mode/heading change; idleTicks counts while it is true.
     */
    private boolean idle;
    private int idleTicks;
    public short layer;
    /**
     * Pending horizontal offset for the next step, paired with prevPixelX, which each setter
     * records first.
     */
    private int pixelX;
    private int pixelY;
    private int prevPixelX;
    private int prevPixelY;
    /**
     * Per-call change to pixelX applied by settleVelocity; it is given the opposite sign to the
     * offset, so the offset shrinks toward zero.
     */
    private int velocity;
    /**
     * stepMove adds moveStep to pixelY each call, capped at moveLimit unless isReversed.
     */
    private int moveStep;
    private int moveLimit;
    /**
     * Results of the last stepMove: blockedBefore for the horizontal move, blockedAfter for the
     * vertical one.
     */
    protected boolean blockedBefore;
    protected boolean blockedAfter;
    private byte prevAction;
    /**
     * Action 1 clears offsets, velocity and moveStep; action 2 only zeroes velocity (see
     * setAction).
     */
    private byte action;
    /**
     * Cached, widened camera rectangle, filled by updateViewBounds and shared by all actors.
     */
    private static Rect tmpRect;
    protected boolean visible;
    /**
     * Picks the effect spawn point in createEffect: 1 uses the box's anchor y, any other value its
     * centre.
     */
    private byte animMode;
    /**
     * Countdown for tickTimer, or an up-counter for isCommandDone.
     */
    protected short timer;
    
    /**
     * The box exists from construction, so anchor setters never see a null mover; the sprite stays
     * null until setSprite or setSkinSprite.
     */
    public Actor2() {
        this.mover = new AnchoredBox();
        this.visible = true;
        this.animMode = 0;
    }
    
    /**
     * Called once per frame by updateAll, or by updateActive while on screen.
     */
    public abstract void tick();
    
    /**
     * Called from applyModeAndHeading before mode and heading are stored, so an override can
     * compare the fields (old values) with the arguments (new values).
     */
    protected abstract void applyState(final byte p0, final byte p1);
    
    public void setSprite(final Image img, final SpriteSheet def) {
        this.sprite = new Sprite(img, def);
    }
    
    public void setSkinSprite(final ImageSprite src, final SpriteSheet def) {
        this.sprite = new Sprite(src, def);
    }
    
    public short getId() {
        return this.health;
    }
    
    public byte getPhase() {
        return this.phase;
    }
    
    public void setHealth(final int n) {
        this.health = (short)n;
    }
    
    public short getWidth() {
        return this.width;
    }
    
    public int getCenterX() {
        return this.mover.getCenterX();
    }
    
    public int getCenterY() {
        return this.mover.getCenterY();
    }
    
    /**
     * Advances the sprite one animation step; null sprites are skipped.
     */
    protected void refreshSprite() {
        if (this.sprite != null) {
            this.sprite.nextStep();
        }
    }
    
    /**
     * Keeps the current heading and changes only the mode.
     */
    public void setMode(final byte n) {
        this.setModeAndHeading(n, this.heading);
    }
    
    public void setHeading(final byte b) {
        this.setModeAndHeading(this.mode, b);
    }
    
    /**
     * Does nothing when both values already match, so repeating the same mode neither re-runs
     * applyState nor restarts the idle count.
     */
    public void setModeAndHeading(final byte n, final byte b) {
        if (this.mode != n || this.heading != b) {
            this.applyModeAndHeading(n, b);
        }
    }
    
    /**
     * Order matters: applyState runs first to see the old state, the idle counter is reset, and
     * only then are the new values stored.
     */
    protected void applyModeAndHeading(final byte b, final byte b2) {
        this.applyState(b, b2);
        this.setIdle(true);
        this.previousHeading = this.heading;
        this.heading = b2;
        this.mode = b;
    }
    
    /**
     * Turning idle on resets the counter to 0; turning it off keeps the count.
     */
    protected void setIdle(final boolean idle) {
        this.idle = idle;
        if (this.idle) {
            this.idleTicks = 0;
        }
    }
    
    protected void incrementIdle() {
        // Wraps to 0 at 2147483637, just below Integer.MAX_VALUE, so the increment never overflows
        // into negative values.
        if (++this.idleTicks >= 2147483637) {
            this.idleTicks = 0;
        }
    }
    
    protected boolean isIdle() {
        return this.idle;
    }
    
    /**
     * Each axis records its own previous value before being overwritten.
     */
    public void setPixelPos(final int x, final int y) {
        this.setPixelX(x);
        this.setPixelY(y);
    }
    
    public void setPixelX(final int pixelX) {
        this.prevPixelX = this.pixelX;
        this.pixelX = pixelX;
    }
    
    public void setPixelY(final int pixelY) {
        this.prevPixelY = this.pixelY;
        this.pixelY = pixelY;
    }
    
    public final int getPixelX() {
        return this.pixelX;
    }
    
    public final int getPixelY() {
        return this.pixelY;
    }
    
    public int getPrevPixelY() {
        return this.prevPixelY;
    }
    
    public void setMoveStep(final int moveStep) {
        this.moveStep = moveStep;
    }
    
    public final int getMoveStep() {
        return this.moveStep;
    }
    
    /**
     * Any other action value is only recorded. prevAction is updated even when the same action is
     * set again, so after two equal calls both fields hold it.
     */
    public void setAction(final byte action) {
        switch (action) {
            case 1: {
                this.setPixelPos(0, 0);
                this.velocity = 0;
                this.moveStep = 0;
                break;
            }
            case 2: {
                this.velocity = 0;
                break;
            }
        }
        this.prevAction = this.action;
        this.action = action;
    }
    
    public byte getAction() {
        return this.action;
    }
    
    public byte getPrevAction() {
        return this.prevAction;
    }
    
    /**
     * Horizontal magnitude takes the heading's sign and vertical is negated; for example heading 3
     * with (5, 8) gives moveTo(-5, -8). moveTo sets action 2, which zeroes velocity.
     */
    public void moveTowards(final int n, final int n2) {
        this.moveTo(applyDirSign(n, this.getHeading()), -n2);
    }
    
    /**
     * Starts a decaying push in direction b: offset n with velocity of opposite sign. Direction 4,
     * n 6, n2 2 gives pixelX 6 and velocity -2; n of 0 or less does nothing.
     */
    protected void advanceByFrame(final byte b, final int n, final int n2) {
        if (n > 0) {
            final int dirSign = applyDirSign(n, b);
            this.setMoveVelocity(dirSign, (dirSign > 0) ? (-n2) : n2);
        }
    }
    
    /**
     * Shifts the anchor down one pixel, then moveTo(0, 0) sets action 2 and zeroes both offsets.
     */
    protected void moveDown() {
        this.setTileY(this.tileY + 1);
        this.moveTo(0, 0);
    }
    
    /**
     * Reacts to the blocked flags left by stepMove, choosing by the sign of the previous vertical
     * offset: negative means an upward move, any other value the second branch. prevMode is read
     * once, before any change here, via getPrevMode.
     */
    protected void handleBlocked(final byte b, final byte b2, final byte b3) {
        final byte prevMode = this.getPrevMode();
        if (this.getPrevPixelY() < 0) {
            // An upward move stopped vertically loses its remaining upward offset.
            if (this.blockedAfter) {
                this.setPixelY(0);
            }
            if (this.getPixelY() >= 0 && prevMode == b) {
                this.setMode(b2);
            }
        }
        else {
            // A horizontal stop zeroes the horizontal offset and switches to b2 unless stuck or
            // the mode was already b2.
            if (this.blockedBefore) {
                this.setPixelX(0);
                if (!this.isStuck() && prevMode != b2) {
                    this.setMode(b2);
                }
            }
            if (this.blockedAfter) {
                // Action 1 clears offsets, velocity and moveStep before the mode switch and
                // finishMove.
                this.setAction((byte)1);
                if (!this.isStuck()) {
                    this.setMode(b3);
                }
                this.finishMove();
            }
        }
    }
    
    /**
     * onFinish runs only when canFinish returns false; with the base canFinish returning true it
     * is skipped, so subclasses must override canFinish to reach it.
     */
    protected void finishMove() {
        if (this.canFinish()) {
            return;
        }
        this.onFinish();
    }
    
    protected boolean canFinish() {
        return true;
    }
    
    protected void onFinish() {
    }
    
    protected boolean isStuck() {
        return false;
    }
    
    protected void setMoveLimits(final int moveStep, final int moveLimit) {
        this.moveStep = moveStep;
        this.moveLimit = moveLimit;
    }
    
    /**
     * Action 2 is set first so velocity is zeroed, then both offsets are replaced.
     */
    protected void moveTo(final int n, final int n2) {
        this.setAction((byte)2);
        this.setPixelPos(n, n2);
    }
    
    /**
     * The vertical move uses the old offset plus half the step, computed before pixelY changes.
     * For example pixelY -10, moveStep 4 and moveLimit 20 move the actor by -8 and leave pixelY at
     * -6; moveStep 5 adds 2, because the shift rounds down.
     */
    protected void stepMove() {
        final int pixelY = this.getPixelY();
        final int pixelX = this.getPixelX();
        final int n = pixelY + (this.moveStep >> 1);
        if (this.isReversed()) {
            this.setPixelY(this.getPixelY() + (this.moveStep - Actor2.TURN_RIGHT));
        }
        else {
            int n2 = pixelY + this.moveStep;
            if (n2 > this.moveLimit) {
                n2 = this.moveLimit;
            }
            this.setPixelY(n2);
        }
        // Horizontal uses the pixelX read before the vertical update; mode 1 selects the tile
        // clamps in both scans.
        this.blockedBefore = this.tryMoveAlong(pixelX, 1);
        this.blockedAfter = this.tryMoveAcross(n, 1);
    }
    
    protected boolean isReversed() {
        return false;
    }
    
    /**
     * Moves horizontally by up to n and returns true when something shortened the move; n of 0
     * returns false without scanning.
     */
    public boolean tryMoveAlong(final int n, final int n2) {
        if (n == 0) {
            return false;
        }
        // In mode 1 with action 1, a one-cell rise or fall ahead is climbed or stepped down before
        // the horizontal clamps run.
        if (n2 == 1 && this.getAction() == 1) {
            switch (this.detectSlope(n)) {
                case 1: {
                    this.shiftBy(0, -Actor2.map.getCellHeight());
                    break;
                }
                case 2: {
                    this.shiftBy(0, Actor2.map.getCellHeight());
                    break;
                }
            }
        }
        final LevelData instance = LevelData.getInstance();
        final int[] array = new int[15];
        array[0] = n;
        // scanForward returns 0 for modes other than 1 and 2, and that 0 candidate caps a move in
        // either direction at 0.
        array[1] = this.scanForward(n2, n);
        array[2] = this.nearestVert(instance.groupD, n);
        array[3] = this.nearestVert(instance.groupF, n);
        array[4] = this.nearestVert(instance.groupG, n);
        array[5] = this.nearestVert(instance.groupUpperG, n);
        array[6] = this.nearestVert(instance.groupUpperB, n);
        array[7] = this.nearestVert(instance.groupUpperC, n);
        array[8] = this.nearestVert(instance.groupUpperE, n);
        array[9] = this.nearestVert(instance.groupUpperA, n);
        array[10] = this.nearestVert(instance.groupUpperP, n);
        array[11] = this.nearestVert(instance.groupUpperD, n);
        array[12] = this.nearestVert(instance.groupUpperJ, n);
        array[13] = this.nearestVert(instance.groupUpperK, n);
        array[14] = this.nearestVert(instance.groupUpperQ, n);
        // Keeps the most restrictive candidate: the minimum for a rightward move, the maximum for
        // a leftward one. For example n 8, a tile limit of 5 and an object limit of 3 shift by 3
        // and return true.
        final int shiftX = (n > 0) ? IntMath.min(array) : IntMath.max(array);
        this.shiftX(shiftX);
        return shiftX != n;
    }
    
    /**
     * Vertical counterpart of tryMoveAlong: positive n moves down, and the mode-128 tile scan is
     * always a candidate besides the mode-dependent one.
     */
    protected boolean tryMoveAcross(final int n, final int n2) {
        if (n == 0) {
            return false;
        }
        final LevelData instance = LevelData.getInstance();
        final int[] array = new int[15];
        array[0] = n;
        array[1] = this.scanDeep(n);
        array[2] = this.scanSides(n2, n);
        array[3] = this.nearestAlong(instance.groupD, n);
        array[4] = this.nearestAlong(instance.groupF, n);
        array[5] = this.nearestAlong(instance.groupG, n);
        array[6] = this.nearestAlong(instance.groupUpperB, n);
        array[7] = this.nearestAlong(instance.groupUpperC, n);
        array[8] = this.nearestAlong(instance.groupUpperE, n);
        array[9] = this.nearestAlong(instance.groupUpperA, n);
        array[10] = this.nearestAlong(instance.groupUpperP, n);
        array[11] = this.nearestAlong(instance.groupUpperD, n);
        // In mode 3 the groupUpperJ and groupUpperK slots hold values near the int extremes, so
        // min or max never picks them and those groups do not block.
        if (n2 == 3) {
            if (n > 0) {
                array[12] = 2147483637;
            }
            else if (n < 0) {
                array[12] = -2147483638;
            }
            array[13] = array[12];
        }
        else {
            array[12] = this.nearestHoriz(instance.groupUpperJ, n);
            array[13] = this.nearestHoriz(instance.groupUpperK, n);
        }
        array[14] = this.nearestAlong(instance.groupUpperQ, n);
        final int shiftY = (n > 0) ? IntMath.min(array) : IntMath.max(array);
        this.shiftY(shiftY);
        return shiftY != n;
    }
    
    private int scanForward(final int n, final int n2) {
        int n3 = 0;
        switch (n) {
            case 1: {
                n3 = this.scanHigh(n2);
                break;
            }
            case 2: {
                n3 = this.scanSmall(n2);
                break;
            }
        }
        return n3;
    }
    
    /**
     * Modes other than 1 to 3 yield 0, which stops the vertical move.
     */
    private int scanSides(final int n, final int n2) {
        int n3 = 0;
        switch (n) {
            case 1: {
                n3 = this.scanBlock(n2);
                break;
            }
            case 2: {
                n3 = this.scanSmallAlt(n2);
                break;
            }
            case 3: {
                n3 = this.scanPlain(n2);
                break;
            }
        }
        return n3;
    }
    
    // 1: the ground rises ahead, 2: the ground falls ahead, 0: neither.
    protected byte detectSlope(final int n) {
        final Rect boundsCopy = this.getBoundsCopy();
        // Probe point is one pixel beyond the leading edge and one pixel below the box bottom.
        final int n2 = (n > 0) ? (boundsCopy.x + boundsCopy.width + 1) : (boundsCopy.x - 1);
        final int n3 = boundsCopy.y + boundsCopy.height + 1;
        final int cellX = map.xToColumn(n2);
        final int cellY = map.yToRow(n3);
        // Rise: the tile one row above the probe matches flag 4 and the tile two rows above
        // matches flag 1.
        if (map.getTileDirection(cellX, cellY - 1, 4) == 4 && map.getTileDirection(cellX, cellY - 2, 1) == 1) {
            return 1;
        }
        // Second probe is one pixel inside the leading edge, again below the box.
        final int n4 = (n > 0) ? (boundsCopy.x + boundsCopy.width - 1) : (boundsCopy.x + 1);
        final int n5 = boundsCopy.y + boundsCopy.height + 1;
        final int cellX2 = map.xToColumn(n4);
        final int cellY2 = map.yToRow(n5);
        if (n > 0) {
            // Fall: the tile under the leading edge matches flag 1 and the neighbouring column
            // back toward the actor matches flag 4.
            if (map.getTileDirection(cellX2, cellY2, 1) == 1 && map.getTileDirection(cellX2 - 1, cellY2, 4) == 4) {
                return 2;
            }
        }
        else if (map.getTileDirection(cellX2, cellY2, 1) == 1 && map.getTileDirection(cellX2 + 1, cellY2, 4) == 4) {
            return 2;
        }
        return 0;
    }
    
    /**
     * A zero move returns 0 without scanning; each direction uses its own tile mask.
     */
    protected int clampMoveX(final int n, final int leftMask, final int rightMask) {
        int n2 = n;
        if (n > 0) {
            n2 = this.mover.clampRight(n, Actor2.map, rightMask);
        }
        else if (n < 0) {
            n2 = this.mover.clampLeft(n, Actor2.map, leftMask);
        }
        return n2;
    }
    
    protected int clampMoveY(final int n, final int upMask, final int downMask) {
        int n2 = n;
        if (n > 0) {
            n2 = this.mover.clampDown(n, Actor2.map, downMask);
        }
        else if (n < 0) {
            n2 = this.mover.clampUp(n, Actor2.map, upMask);
        }
        return n2;
    }
    
    protected int scanHigh(final int n) {
        // Adds bit 0x20 to the step-height mask for both directions.
        final int n2 = this.getStepHeight() | 0x20;
        return this.clampMoveX(n, n2, n2);
    }
    
    protected int scanLow(final int n) {
        final int stepHeight = this.getStepHeight();
        return this.clampMoveY(n, stepHeight, stepHeight);
    }
    
    /**
     * The scanSmall pair and the scan* helpers below differ only in axis and the masks they pass.
     */
    protected int scanSmall(final int n) {
        return this.clampMoveX(n, 6, 6);
    }
    
    protected int scanSmallAlt(final int n) {
        return this.clampMoveY(n, 6, 6);
    }
    
    protected boolean isBlockedAhead() {
        return this.mover.scanBottom(Actor2.map, this.getStepHeight()) == 2;
    }
    
    protected boolean hasCeiling() {
        return this.mover.scanBottom(Actor2.map, this.getStepHeight()) != 0;
    }
    
    protected boolean isClear() {
        return this.mover.scanInside(Actor2.map, this.getStepHeight()) == 0;
    }
    
    /**
     * Probes one-pixel-wide strips beside the upper inset and the bottom half, toward larger x
     * when b is true, otherwise one box width toward smaller x. Returns true only when the upper
     * strip's corner tile matches flag 2 and the lower strip's corner tile has no flag 2.
     */
    protected boolean isLowCeilingAhead(final boolean b) {
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = false;
        Rect rect = null;
        Rect rect2 = null;
        final Rect upperInset = this.mover.getUpperInset();
        final Rect bottomHalf = this.mover.getBottomHalf();
        if (b) {
            rect = new Rect(upperInset.x + upperInset.width, upperInset.y, 1, upperInset.height);
            rect2 = new Rect(bottomHalf.x + bottomHalf.width, bottomHalf.y, 1, bottomHalf.height);
        }
        else {
            rect = new Rect(upperInset.x - upperInset.width, upperInset.y, 1, upperInset.height);
            rect2 = new Rect(bottomHalf.x - bottomHalf.width, bottomHalf.y, 1, bottomHalf.height);
        }
        if (Actor2.map.getTileDirection(Actor2.map.xToColumn(rect.x + rect.width), Actor2.map.yToRow(rect.y + rect.height), 2) == 2) {
            b2 = true;
        }
        if (Actor2.map.getTileDirection(Actor2.map.xToColumn(rect2.x + rect2.width), Actor2.map.yToRow(rect2.y + rect2.height), 2) == 0) {
            b3 = true;
        }
        if (b2 && b3) {
            b4 = true;
        }
        return b4;
    }
    
    protected int scanBlock(final int n) {
        return this.clampMoveY(n, this.getStepHeight(), this.getStepHeight() | 0x20);
    }
    
    protected int scanPlain(final int n) {
        final int stepHeight = this.getStepHeight();
        return this.clampMoveY(n, stepHeight, stepHeight);
    }
    
    protected int scanDeep(final int n) {
        return this.clampMoveY(n, 128, 128);
    }
    
    protected boolean hasHeadroom() {
        return this.mover.scanTop(Actor2.map, this.getStepHeight() | 0x20) != 0;
    }
    
    protected boolean hasHeadroomLarge() {
        return this.mover.scanTop(Actor2.map, 128) != 0;
    }
    
    protected int scanCurrent() {
        return this.mover.scanTop(Actor2.map, this.getMoveDepth());
    }
    
    /**
     * Default tile mask for most scans; protected and overridable per subclass.
     */
    protected int getStepHeight() {
        return 70;
    }
    
    /**
     * Same as advanceByFrame but uses the current heading and does not skip non-positive n.
     */
    protected void advanceBy(final int n, final int n2) {
        final int dirSign = applyDirSign(n, this.getHeading());
        this.setMoveVelocity(dirSign, (dirSign > 0) ? (-n2) : n2);
    }
    
    protected void setMoveVelocity(final int n, final int velocity) {
        this.setPixelX(n);
        this.velocity = velocity;
    }
    
    /**
     * Decays a push: each call first moves by the current offset, then steps the offset toward
     * zero by velocity. With pixelX 6 and velocity -2, calls move 6, then 4, then 2, and the third
     * call stops because the next value 0 is not positive. Zero velocity does nothing.
     */
    protected void settleVelocity() {
        final boolean b = this.velocity > 0 && this.pixelX < 0;
        final boolean b2 = this.velocity < 0 && this.pixelX > 0;
        if (b || b2) {
            this.tryMoveAlong(this.pixelX, 1);
            final int n = this.pixelX + this.velocity;
            if ((b && n < 0) || (b2 && n > 0)) {
                this.setPixelX(n);
            }
            else {
                this.stopMoving();
            }
        }
    }
    
    protected void stopMoving() {
        this.velocity = 0;
        this.setPixelX(0);
    }
    
    /**
     * Converts the four ints to fixed point before building the offset point.
     */
    public static LongPoint toFixedBox(final int n, final int n2, final int n3, final int n4) {
        return LongPoint.offset(FixedMath.toFixed(n), FixedMath.toFixed(n2), FixedMath.toFixed(n3), FixedMath.toFixed(n4));
    }
    
    /**
     * Only heading 3 gives a negative result; every other heading, 0 included, gives the absolute
     * value.
     */
    public static int applyDirSign(final int n, final byte b) {
        final int abs = Math.abs(n);
        if (b == 3) {
            return -abs;
        }
        return abs;
    }
    
    public void setTilePos(final int tileX, final int tileY) {
        this.setTileX(tileX);
        this.setTileY(tileY);
    }
    
    /**
     * Does nothing when unchanged, so prevTileX and xChanged move only on a real change. The value
     * is stored as short, and the sprite offset and box anchor are kept in step.
     */
    public void setTileX(final int tileX) {
        if (this.tileX != tileX) {
            this.prevTileX = this.tileX;
            this.tileX = (short)tileX;
            if (this.sprite != null) {
                this.sprite.setOffsetX(tileX);
            }
            this.mover.setAnchorX(tileX);
            this.xChanged = true;
        }
    }
    
    public void setTileY(final int tileY) {
        if (this.tileY != tileY) {
            this.prevTileY = this.tileY;
            this.tileY = (short)tileY;
            if (this.sprite != null) {
                this.sprite.setOffsetY(tileY);
            }
            this.mover.setAnchorY(tileY);
            this.yChanged = true;
        }
    }
    
    /**
     * Overrides the recorded previous x without moving the actor.
     */
    public void setPrevTileX(final int n) {
        this.prevTileX = (short)n;
    }
    
    public boolean isHidden() {
        return this.hidden;
    }
    
    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }
    
    /**
     * Switches mode once the animation reaches its last step; needs a non-null sprite.
     */
    public boolean tryAdvance(final byte b) {
        if (this.sprite.isLastStep()) {
            this.setMode(b);
            return true;
        }
        return false;
    }
    
    public void setTimer(final int n) {
        this.timer = (short)n;
    }
    
    public boolean tickAndSet(final byte n) {
        final boolean tickTimer = this.tickTimer();
        if (tickTimer) {
            this.setMode(n);
        }
        return tickTimer;
    }
    
    /**
     * Decrements before testing, so a timer of 1 finishes on the next call, and 0 or less finishes
     * at once.
     */
    public boolean tickTimer() {
        final short timer = (short)(this.timer - 1);
        this.timer = timer;
        return timer <= 0;
    }
    
    /**
     * Places the anchor at the horizontal centre and bottom edge of a cell; with cells 16 wide,
     * column 2 starting at x 32 gives x 40.
     */
    public void setPosAtCell(final int n, final int n2) {
        this.setTilePos(cellCenterX(n), cellCenterY(n2));
    }
    
    public static int cellCenterX(final int n) {
        return Actor2.map.columnToX(n) + (Actor2.map.getCellWidth() >> 1);
    }
    
    /**
     * The bottom edge of row n is the top edge of row n + 1.
     */
    public static int cellCenterY(final int n) {
        return Actor2.map.rowToY(n + 1);
    }
    
    public final int getTileX() {
        return this.tileX;
    }
    
    public final int getTileY() {
        return this.tileY;
    }
    
    public final short getPrevTileX() {
        return this.prevTileX;
    }
    
    public final short getPrevTileY() {
        return this.prevTileY;
    }
    
    /**
     * Converts the anchor through the map target's screen transform.
     */
    public int getMapPixelX() {
        return Actor2.map.getTarget().toScreenX(this.tileX);
    }
    
    public int getMapPixelY() {
        return Actor2.map.getTarget().toScreenY(this.tileY);
    }
    
    public int getCellX() {
        return Actor2.map.xToColumn(this.tileX);
    }
    
    public int getCellY() {
        return Actor2.map.yToRow(this.tileY);
    }
    
    public void shiftBy(final int n, final int n2) {
        this.shiftX(n);
        this.shiftY(n2);
    }
    
    public void shiftX(final int n) {
        if (n != 0) {
            this.setTileX(this.tileX + n);
        }
    }
    
    public void shiftY(final int n) {
        if (n != 0) {
            this.setTileY(this.tileY + n);
        }
    }
    
    /**
     * Returns the current mode field.
     */
    public byte getPrevMode() {
        return this.mode;
    }
    
    public byte getHeading() {
        return this.heading;
    }
    
    public void turnTowards(final Actor2 actor) {
        // Equal x turns the actor to 3.
        this.setHeading((this.getTileX() < actor.getTileX()) ? (byte)4 : (byte)3);
    }
    
    public void turnAround() {
        // Headings outside 1 to 4 become 0.
        this.setHeading(oppositeDir(this.getHeading()));
    }
    
    /**
     * Faces opposite the other actor's heading; any heading other than 3 yields 3.
     */
    public void turnAway(final Actor2 actor) {
        this.setHeading((actor.getHeading() == 3) ? (byte)4 : (byte)3);
    }
    
    public boolean hasSameHeading(final Actor2 actor) {
        return this.getHeading() == actor.getHeading();
    }
    
    /**
     * True when the two face each other: the actor with lower or equal x faces 4 and the other
     * faces 3.
     */
    public boolean isOpposing(final Actor2 actor) {
        return (this.getTileX() <= actor.getTileX()) ? (this.getHeading() == 4 && actor.getHeading() == 3) : (this.getHeading() == 3 && actor.getHeading() == 4);
    }
    
    public static byte oppositeDir(final byte b) {
        byte b2 = 0;
        if (b == 3) {
            b2 = 4;
        }
        else if (b == 4) {
            b2 = 3;
        }
        else if (b == 1) {
            b2 = 2;
        }
        else if (b == 2) {
            b2 = 1;
        }
        return b2;
    }
    
    /**
     * Maps an angle in degrees, 0 to 180 only, to the nearest of five directions in 45-degree
     * bands, compared in fixed point: 30 gives 6 and 100 gives 1. A band's lower edge belongs to
     * it, so 22.5 gives 6; values outside 0 to 180 give 0.
     */
    public static byte angleToDir(final int n) {
        final long parse = FixedMath.parse("22.5");
        final long parse2 = FixedMath.parse("67.5");
        final long parse3 = FixedMath.parse("112.5");
        final long parse4 = FixedMath.parse("157.5");
        final long fixed = FixedMath.toFixed(0L);
        final long fixed2 = FixedMath.toFixed(180L);
        byte b = 0;
        final long fixed3 = FixedMath.toFixed(n);
        if (fixed3 >= fixed && fixed3 < parse) {
            b = 4;
        }
        else if (fixed3 >= parse && fixed3 < parse2) {
            b = 6;
        }
        else if (fixed3 >= parse2 && fixed3 < parse3) {
            b = 1;
        }
        else if (fixed3 >= parse3 && fixed3 < parse4) {
            b = 5;
        }
        else if (fixed3 >= parse4 && fixed3 <= fixed2) {
            b = 3;
        }
        return b;
    }
    
    /**
     * Inverse of angleToDir for its five outputs, plus 7, 2 and 8 for the lower half-circle;
     * unknown values give 0.
     */
    public static int dirToAngle(final byte b) {
        int n = 0;
        switch (b) {
            case 4: {
                n = 0;
                break;
            }
            case 6: {
                n = 45;
                break;
            }
            case 1: {
                n = 90;
                break;
            }
            case 5: {
                n = 135;
                break;
            }
            case 3: {
                n = 180;
                break;
            }
            case 7: {
                n = 225;
                break;
            }
            case 2: {
                n = 270;
                break;
            }
            case 8: {
                n = 315;
                break;
            }
        }
        return n;
    }
    
    /**
     * getBounds and getBoundsCopy both return mover.getRect() directly.
     */
    public Rect getBounds() {
        return this.mover.getRect();
    }
    
    public Rect getBoundsCopy() {
        return this.mover.getRect();
    }
    
    // Caches the camera view, widened by a 20-pixel margin on every side.
    public static final void updateViewBounds() {
        // Until the first call, isOnScreen tests against the Rect created in the static
        // initializer.
        Actor2.tmpRect = Actor2.map.getTarget().getBounds();
        Actor2.tmpRect.x -= 20;
        Actor2.tmpRect.width += 40;
        Actor2.tmpRect.y -= 20;
        Actor2.tmpRect.height += 40;
    }
    
    /**
     * Tests against the cached view, so it reflects the latest updateViewBounds call.
     */
    public boolean isOnScreen() {
        return this.getBoundsCopy().intersects(Actor2.tmpRect);
    }
    
    /**
     * Copies the rect, applies the current frame's data when a sprite exists, then moves it to the
     * anchor; null gives null.
     */
    protected Rect offsetRect(final Rect rect) {
        if (rect != null) {
            final Rect rect2 = new Rect(rect);
            if (this.sprite != null) {
                rect2.transform(this.sprite.getCurrentFrameData());
            }
            rect2.offset(this.tileX, this.tileY);
            return rect2;
        }
        return null;
    }
    
    /**
     * Limits a horizontal move of n so this box stops against the other actor's box; 0 is returned
     * unchanged.
     */
    protected int clampMoveToward(final Actor2 actor, final int n) {
        int n2 = n;
        if (n > 0) {
            n2 = this.mover.alignRight(actor.mover, n);
        }
        else if (n < 0) {
            n2 = this.mover.alignLeft(actor.mover, n);
        }
        return n2;
    }
    
    /**
     * Vertical counterpart of clampMoveToward: down for positive n, up for negative.
     */
    protected int clampMoveAway(final Actor2 actor, final int n) {
        int n2 = n;
        if (n > 0) {
            n2 = this.mover.alignDown(actor.mover, n);
        }
        else if (n < 0) {
            n2 = this.mover.alignUp(actor.mover, n);
        }
        return n2;
    }
    
    protected int getDistanceTo(final Actor2 actor, final int n) {
        return this.mover.alignVertical(actor.mover, n);
    }
    
    /**
     * Keeps the closest hit by magnitude, and a tie keeps the earlier one. Invisible objects are
     * skipped, state-0 objects count only while on screen, looping ones are ignored for negative
     * moves, types 1 to 3 while waiting and type 9 while open or destroyed. Those types must be
     * TimedActor or TreasureBox or the cast fails.
     */
    protected int nearestHoriz(final Vector vector, final int n) {
        // A candidate replaces the running value only when strictly smaller in magnitude, starting
        // from n itself.
        int n2 = n;
        for (int i = 0; i < vector.size(); ++i) {
            final MapObject mapObject = (MapObject)vector.elementAt(i);
            if (mapObject.isVisible()) {
                final short type = mapObject.getType();
                final byte state = mapObject.getState();
                boolean b = true;
                if (state != 0) {
                    b = false;
                }
                if (!b || mapObject.isOnScreen()) {
                    if ((n >= 0 || !mapObject.isLooping()) && ((type != 1 && type != 2 && type != 3) || !((TimedActor)mapObject).isWaiting())) {
                        if (type == 9) {
                            final TreasureBox gate2;
                            if ((gate2 = (TreasureBox)mapObject).isOpen() || gate2.isDestroyed()) {
                                continue;
                            }
                        }
                        final int distanceTo;
                        if (Math.abs(distanceTo = this.getDistanceTo(mapObject, n)) < Math.abs(n2)) {
                            n2 = distanceTo;
                        }
                    }
                }
            }
        }
        return n2;
    }
    
    /**
     * Scans left first, so a hit on both sides returns 3; -1 means neither side hit with the
     * move-depth mask.
     */
    protected int getSlopeDir() {
        final int n = this.getMoveDepth();
        if (this.mover.scanLeft(Actor2.map, n) != 0) {
            return 3;
        }
        if (this.mover.scanRight(Actor2.map, n) != 0) {
            return 4;
        }
        return -1;
    }
    
    /**
     * Horizontal clamp over a group, with the same filters as nearestHoriz except the looping
     * test; type 39 counts only when its Platform is complete, and types 1 to 3, 9 and 39 must be
     * those classes or the cast fails.
     */
    protected int nearestVert(final Vector vector, final int n) {
        int n2 = n;
        for (int i = 0; i < vector.size(); ++i) {
            final MapObject mapObject = (MapObject)vector.elementAt(i);
            if (mapObject.isVisible()) {
                final short type = mapObject.getType();
                final byte state = mapObject.getState();
                boolean b = true;
                if (state != 0) {
                    b = false;
                }
                if (!b || mapObject.isOnScreen()) {
                    if (((type != 1 && type != 2 && type != 3) || !((TimedActor)mapObject).isWaiting()) && (type != 39 || ((Platform)mapObject).isComplete())) {
                        if (type == 9) {
                            final TreasureBox gate2;
                            if ((gate2 = (TreasureBox)mapObject).isOpen() || gate2.isDestroyed()) {
                                continue;
                            }
                        }
                        final int clampMoveToward;
                        if (Math.abs(clampMoveToward = this.clampMoveToward(mapObject, n)) < Math.abs(n2)) {
                            n2 = clampMoveToward;
                        }
                    }
                }
            }
        }
        return n2;
    }
    
    /**
     * Filters as nearestHoriz does but clamps with clampMoveAway; used by tryMoveAcross for most
     * groups.
     */
    protected int nearestAlong(final Vector vector, final int n) {
        int n2 = n;
        for (int i = 0; i < vector.size(); ++i) {
            final MapObject mapObject = (MapObject)vector.elementAt(i);
            if (mapObject.isVisible()) {
                final short type = mapObject.getType();
                final byte state = mapObject.getState();
                boolean b = true;
                if (state != 0) {
                    b = false;
                }
                if (!b || mapObject.isOnScreen()) {
                    if ((n >= 0 || !mapObject.isLooping()) && ((type != 1 && type != 2 && type != 3) || !((TimedActor)mapObject).isWaiting())) {
                        if (type == 9) {
                            final TreasureBox gate2;
                            if ((gate2 = (TreasureBox)mapObject).isOpen() || gate2.isDestroyed()) {
                                continue;
                            }
                        }
                        final int clampMoveAway;
                        if (Math.abs(clampMoveAway = this.clampMoveAway(mapObject, n)) < Math.abs(n2)) {
                            n2 = clampMoveAway;
                        }
                    }
                }
            }
        }
        return n2;
    }
    
    /**
     * Returns the first object in vector order that is visible, has a non-zero state, is not a
     * waiting TimedActor or an open or destroyed TreasureBox, and overlaps this actor. There is no
     * on-screen check; null when none match.
     */
    public MapObject findTarget(final Vector vector) {
        for (int i = 0; i < vector.size(); ++i) {
            final MapObject mapObject = (MapObject)vector.elementAt(i);
            final byte state = mapObject.getState();
            final short type = mapObject.getType();
            if (mapObject.isVisible()) {
                if (state != 0) {
                    if ((type != 1 && type != 2 && type != 3) || !((TimedActor)mapObject).isWaiting()) {
                        if (type == 9) {
                            final TreasureBox gate2;
                            if ((gate2 = (TreasureBox)mapObject).isOpen() || gate2.isDestroyed()) {
                                continue;
                            }
                        }
                        if (this.overlaps(mapObject)) {
                            return mapObject;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    public boolean overlaps(final Actor2 actor) {
        return this.mover.overlapsLeft(actor.mover);
    }
    
    protected boolean touches(final Actor2 actor) {
        return this.mover.overlapsRight(actor.mover);
    }
    
    protected int fitHeight(final int n) {
        return this.mover.scanRect(Actor2.map, n);
    }
    
    /**
     * True when the rectangle spanned by the corners contains no tile matching flag 2.
     */
    protected static boolean isFreeRect(final int x, final int y, final int n, final int n2) {
        return AnchoredBox.firstTile(Rect.fromCorners(x, y, n, n2), Actor2.map, 2) == 0;
    }
    
    private int getMoveDepth() {
        return 38;
    }
    
    /**
     * Tests the box shifted by n horizontally and that shifted box moved one cell down; both must
     * hit no tile with mask 102.
     */
    protected boolean canMoveWithin(final int n) {
        final Rect boundsCopy = this.getBoundsCopy();
        final Rect rect = new Rect(boundsCopy);
        final int n2 = 102;
        rect.offset(n, 0);
        final int firstTileX = AnchoredBox.firstTileX(rect, Actor2.map, n2);
        rect.offset(0, Actor2.map.getCellHeight());
        final int firstTileX2 = AnchoredBox.firstTileX(rect, Actor2.map, n2);
        return firstTileX == 0 && firstTileX2 == 0;
    }
    
    /**
     * Headings 3 or 5 select frame data 2, any other 0; the same value goes to sprite and box
     * padding so drawing and collision match. adjustFrameBack does the same for 4 or 6.
     */
    protected void adjustFrameForward(final byte b) {
        int msb = 0;
        if (b == 3 || b == 5) {
            msb = 2;
        }
        this.sprite.setCurrentFrameData(msb);
        this.mover.setPadding(msb);
    }
    
    protected void adjustFrameBack(final byte b) {
        int msb = 0;
        if (b == 4 || b == 6) {
            msb = 2;
        }
        this.sprite.setCurrentFrameData(msb);
        this.mover.setPadding(msb);
    }
    
    /**
     * Hidden or invisible actors draw nothing; the sprite is placed at the anchor's screen
     * position.
     */
    public void render(final Graphics graphics) {
        if (this.hidden) {
            return;
        }
        if (!this.visible) {
            return;
        }
        if (this.sprite != null) {
            this.sprite.paint(graphics, this.getMapPixelX(), this.getMapPixelY());
        }
    }
    
    public boolean overlapsRect(final Rect rect) {
        return rect.intersects(this.mover.getRect());
    }
    
    protected static boolean rectOverlaps(final Actor2 actor, final Rect rect) {
        return rect.intersects(actor.mover.getRect());
    }
    
    /**
     * -1 means the current frame; the block rect is one pixel shorter before the box is set to it.
     */
    protected void trimFrame(int n) {
        if (n == -1) {
            n = this.sprite.getCurrentFrameId();
        }
        final Rect blockRect = this.sprite.data.getBlockRect(n, 0);
        --blockRect.height;
        this.mover.setBaseRectTo(blockRect);
    }
    
    protected void applyFrame(int n) {
        if (n == -1) {
            n = this.sprite.getCurrentFrameId();
        }
        this.mover.setBaseRectTo(this.sprite.data.getBlockRect(n, 0));
    }
    
    /**
     * Uses the whole frame rect of the current frame instead of its block rect.
     */
    protected void applyLastFrame() {
        final int currentFrameId = this.sprite.getCurrentFrameId();
        this.mover.setBaseRectTo(this.sprite.data.getFrameRect(currentFrameId));
    }
    
    protected void resetFrame() {
        this.trimFrame(-1);
    }
    
    protected void refreshFrame() {
        this.applyLastFrame();
    }
    
    /**
     * Sets the moving actor's state to n only when the rectangles intersect, and reports whether
     * it did.
     */
    public boolean tryRectMove(final MovingActor movingActor, final Rect rect, final Rect rect2, final int n) {
        boolean b = false;
        if (rect.intersects(rect2)) {
            movingActor.setState(n);
            b = true;
        }
        return b;
    }
    
    public boolean tryMoveTo(final MovingActor movingActor, final Rect rect, final int n) {
        return this.tryRectMove(movingActor, rect, movingActor.getBoundsCopy(), n);
    }
    
    /**
     * Turning comes first so the push uses the new heading: if this actor faces 4, the other turns
     * to 3 and is pushed by n toward 4. n of 0 or less gives no push.
     */
    public void notifyHit(final MovingActor movingActor, final int n, final boolean b) {
        if (b) {
            movingActor.turnAway(this);
        }
        if (n > 0) {
            movingActor.advanceByFrame(oppositeDir(movingActor.getHeading()), n, Actor2.DEFAULT_MODE);
        }
    }
    
    public boolean tryInteract(final MovingActor movingActor, final Rect rect, final int n, final int n2, final boolean b) {
        // The state change and push happen only when the moving actor is ready and its bounds meet
        // rect.
        if (movingActor.isReady() && this.tryMoveTo(movingActor, rect, n)) {
            this.notifyHit(movingActor, n2, b);
            return true;
        }
        return false;
    }
    
    /**
     * Both actors turn to face each other and are pushed apart, by n and n2. If the other actor
     * has lower x it faces 4 and is pushed toward 3 while this one faces 3 and is pushed toward 4;
     * equal x uses the mirrored case.
     */
    protected void exchangeWith(final MovingActor movingActor, final int n, final int n2) {
        final byte defaultMode = Actor2.DEFAULT_MODE;
        int n3;
        int n4;
        int n5;
        int n6;
        if (movingActor.getTileX() < this.getTileX()) {
            n3 = 4;
            n4 = 3;
            n5 = 3;
            n6 = 4;
        }
        else {
            n3 = 3;
            n4 = 4;
            n5 = 4;
            n6 = 3;
        }
        movingActor.setHeading((byte)n3);
        movingActor.advanceByFrame((byte)n4, n, defaultMode);
        this.setHeading((byte)n5);
        this.advanceByFrame((byte)n6, n2, defaultMode);
    }
    
    public void nudge(final int n, final int n2) {
        this.moveTowards(n, n2);
    }
    
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    public boolean isVisible() {
        return this.visible;
    }
    
    public void setAnimMode(final byte animMode) {
        this.animMode = animMode;
    }
    
    /**
     * Spawns an item of kind n through the registry at the box centre, or at the centre x and
     * anchor y in anim mode 1, carrying the current heading.
     */
    protected StageObject createEffect(final int n) {
        int n2 = 0;
        int n3 = 0;
        switch (this.animMode) {
            case 0: {
                n2 = this.mover.getCenterX();
                n3 = this.mover.getCenterY();
                break;
            }
            case 1: {
                n2 = this.mover.getCenterX();
                n3 = this.mover.getAnchorY();
                break;
            }
            default: {
                n2 = this.mover.getCenterX();
                n3 = this.mover.getCenterY();
                break;
            }
        }
        return ItemRegistry.getInstance().spawn(n, n2, n3, this.getHeading());
    }
    
    public static void updateAll(final Vector vector, final boolean b) {
        // Walks backwards so removing an element does not skip the next one; with b true an actor
        // that hides itself during tick is removed in the same pass.
        for (int i = vector.size() - 1; i >= 0; --i) {
            final Actor2 actor;
            (actor = (Actor2)vector.elementAt(i)).tick();
            if (b && actor.isHidden()) {
                vector.removeElementAt(i);
            }
        }
    }
    
    /**
     * Only on-screen actors tick, but with b true hidden actors are removed whether on screen or
     * not.
     */
    public static void updateActive(final Vector vector, final boolean b) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            final Actor2 actor;
            if ((actor = (Actor2)vector.elementAt(i)).isOnScreen()) {
                actor.tick();
            }
            if (b && actor.isHidden()) {
                vector.removeElementAt(i);
            }
        }
    }
    
    public static void renderAll(final Graphics graphics, final Vector vector) {
        // Draws in vector order, so later elements appear over earlier ones.
        for (int size = vector.size(), i = 0; i < size; ++i) {
            ((Actor2)vector.elementAt(i)).render(graphics);
        }
    }
    
    public static void renderVisible(final Graphics graphics, final Vector vector) {
        for (int size = vector.size(), i = 0; i < size; ++i) {
            final Actor2 actor;
            if ((actor = (Actor2)vector.elementAt(i)).isOnScreen()) {
                actor.render(graphics);
            }
        }
    }
    
    /**
     * Runs the list's current command: x of 0 or less means nothing to do. State is read once, so
     * the call that marks a command active does not also test completion.
     */
    protected void processCommand(final SlotList list) {
        final Position position;
        if ((position = list.getCurrent()).x <= 0) {
            return;
        }
        final byte state = list.getState();
        if (state == 0) {
            this.onCommandStart(position);
            list.markActive();
        }
        boolean b = false;
        if (state == 1) {
            b = this.canRunCommand(position);
        }
        final Position current;
        // Completion counts only if the current command is unchanged since the start of this call;
        // then the list jumps to index y when y lies in 0 to size - 1.
        if (position.x == (current = list.getCurrent()).x && b) {
            list.markDone();
            final short y;
            if ((y = position.y) >= 0 && y < list.getSize()) {
                list.setCurrentIndex(y);
            }
        }
    }
    
    public void onCommandStart(final Position position) {
    }
    
    public boolean canRunCommand(final Position position) {
        return true;
    }
    
    /**
     * Advances the animation only while not idle and b is false; needs a non-null sprite.
     */
    protected void refreshIfIdle(final boolean b) {
        if (!this.isIdle() && !b) {
            this.sprite.nextStep();
        }
    }
    
    /**
     * values[0] is a mode for runCommand (0 keeps the mode) and values[1] a duration for
     * isCommandDone.
     */
    public Position newTimedCommand(final short n, final byte b, final int n2) {
        final Position position;
        (position = new Position(n)).values = new int[2];
        position.values[0] = b;
        position.values[1] = n2;
        return position;
    }
    
    protected void runCommand(final Position position) {
        final byte b;
        if ((b = (byte)position.values[0]) != 0) {
            this.setMode(b);
        }
        this.timer = 0;
    }
    
    /**
     * Duration 0 finishes at once and -1 waits for the animation's last step; any other value
     * counts calls up from the timer runCommand zeroed, so 3 finishes on the third call.
     */
    protected boolean isCommandDone(final Position position) {
        final int n;
        if ((n = position.values[1]) == 0) {
            return true;
        }
        if (n == -1) {
            return this.sprite.isLastStep();
        }
        ++this.timer;
        return this.timer >= n;
    }
    
    public Position newValueCommand(final short n, final byte b) {
        final Position position;
        (position = new Position(n)).values = new int[1];
        position.values[0] = b;
        return position;
    }
    
    /**
     * Reads values[0] from newValueCommand as a heading.
     */
    protected void applyCommandMode(final Position position) {
        this.setHeading((byte)position.values[0]);
    }
    
    protected boolean canStartCommand(final Position position) {
        return true;
    }
    
    public Position newTargetCommand(final short n, final byte b) {
        final Position position;
        (position = new Position(n)).values = new int[1];
        position.values[0] = b;
        return position;
    }
    
    /**
     * Turns around first, then sets the mode from values[0] of newTargetCommand, so the mode
     * change uses the new heading.
     */
    protected void runCommandTurn(final Position position) {
        this.turnAround();
        this.setMode((byte)position.values[0]);
    }
    
    protected boolean canStartTurn(final Position position) {
        return true;
    }
    
    /**
     * values hold a mode, a target x and a per-call step, read by runCommandFace and isFaceDone.
     */
    public Position newRangeCommand(final short n, final byte b, final int n2, final int n3) {
        final Position position;
        (position = new Position(n)).values = new int[3];
        position.values[0] = b;
        position.values[1] = n2;
        position.values[2] = n3;
        return position;
    }
    
    protected void runCommandFace(final Position position) {
        // Faces 4 when the anchor x is at or left of the target x, otherwise 3.
        this.setModeAndHeading((byte)position.values[0], (this.getTileX() <= position.values[1]) ? (byte)4 : (byte)3);
    }
    
    protected boolean isFaceDone(final Position position) {
        return this.isMoveReached(position.values[1], position.values[2]);
    }
    
    /**
     * Moves by n2 in the heading's direction, then checks whether x n is reached or passed. From x
     * 100 toward 130 with step 8 and nothing blocking, x runs 108, 116, 124, 132 and the fourth
     * call returns true. Headings other than 3 and 4 never finish.
     */
    protected boolean isMoveReached(final int n, final int n2) {
        boolean b = false;
        final byte heading = this.getHeading();
        this.tryMoveAlong(applyDirSign(n2, heading), 1);
        final int tileX = this.getTileX();
        if (heading == 4) {
            if (tileX >= n) {
                b = true;
            }
        }
        else if (heading == 3 && tileX <= n) {
            b = true;
        }
        return b;
    }
    
    /**
     * values[0] is 1 or 0, turned back into the visible flag by applyFlagCommand.
     */
    public Position newFlagCommand(final short n, final boolean b) {
        final Position position;
        (position = new Position(n)).values = new int[1];
        position.values[0] = (b ? 1 : 0);
        return position;
    }
    
    protected void applyFlagCommand(final Position position) {
        this.setVisible(position.values[0] != 0);
    }
    
    protected boolean canApplyFlag(final Position position) {
        return true;
    }
    
    static {
        // Gives tmpRect a non-null value before the first updateViewBounds call.
        Actor2.tmpRect = new Rect();
    }
}
