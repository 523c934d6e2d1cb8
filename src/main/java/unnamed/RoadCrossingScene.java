/*
 * Plays a short scripted scene with five sprites, then loops a car and a donkey across the screen.
 * phase decides what paint does each frame. In phase 2 paint steps the command script built by
 * buildScript, and when the script ends it switches to 1, which moves the car and donkey in a
 * loop; 0 only draws. The script is a SlotList of commands whose type sits in x and whose next
 * index sits in y. Each type has a create method packing its arguments into values, a run method
 * called when the command starts and a check method polled until it reports done. loadSprites must
 * run before paint, since paint and the script use the sprites without null checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadCrossingScene
{

    private RoadCrossingScene()
    {
        initConstants();
        buildScript();
    }

    public static RoadCrossingScene getInstance()
    {
        if(instance == null)
            instance = new RoadCrossingScene();
        return instance;
    }

    /**
     * The six resources are loaded on every call, but sprites are built only while friendSprite is
     * null, on first load or after unloadSprites. Friend, body and head share one image and sheet
     * and are given frames 0, 1 and 2 by the script.
     */
    public void loadSprites()
    {
        MediaResource amediaresource[] = (new ResourceArchive("/r1", false)).loadResources(new String[] {
            "friend.png", "friend.sprite", "donkey.png", "donkey.sprite", "car.png", "car.sprite"
        });
        if(friendSprite == null)
        {
            Image image1 = amediaresource[0].toImage();
            SpriteSheet spritesheet1 = new SpriteSheet(amediaresource[1]);
            Image image2 = amediaresource[2].toImage();
            SpriteSheet spritesheet2 = new SpriteSheet(amediaresource[3]);
            Image image3 = amediaresource[4].toImage();
            SpriteSheet spritesheet3 = new SpriteSheet(amediaresource[5]);
            friendSprite = new Sprite(image1, spritesheet1);
            friendBodySprite = new Sprite(image1, spritesheet1);
            friendHeadSprite = new Sprite(image1, spritesheet1);
            donkeySprite = new Sprite(image2, spritesheet2);
            carSprite = new Sprite(image3, spritesheet3);
            // New sprites start unplaced, so a scene that had already started plays its script
            // again to place them.
            if(phase != 0)
            {
                buildScript();
                requestStart();
            }
        }
    }

    /**
     * Drops the sprite references; paint must not run again until loadSprites has rebuilt them.
     */
    public void unloadSprites()
    {
        friendSprite = null;
        friendBodySprite = null;
        friendHeadSprite = null;
        donkeySprite = null;
        carSprite = null;
    }

    /** Nothing to do per frame: the scene advances in paint. */
    public void update()
    {
    }

    /**
     * Makes the next paint call step the script; the script index is not reset here.
     */
    public void requestStart()
    {
        phase = 2;
    }

    // Script command types: 1 place sprite, 2 set animation and wait,
    // 3 delay, 4 show or hide sprite, 5 walk sprite to an x position.
    private boolean runScript()
    {
        // Returns true when the script has finished, is null or its current slot holds no command
        // (x of 0 or less). A command is run when its state is 0; if its visible field is set it
        // is also checked in the same call, otherwise it is not checked in this call. When the
        // check reports done, the script moves to index y, or is marked done if y is outside the
        // list. A following command with visible set is handled at once by recursion.
        SlotList slotlist = script;
        if(slotlist == null)
            return true;
        Position position = slotlist.getCurrent();
        if(position.x <= 0)
            return true;
        byte byte0 = slotlist.getState();
        boolean flag = false;
        if(byte0 == 0)
        {
            executeCommand(position);
            slotlist.markActive();
            if(position.visible)
                byte0 = STEP_WAITING;
        }
        boolean flag1 = false;
        if(byte0 == STEP_WAITING)
            flag1 = evaluateCommand(position);
        Position position1 = slotlist.getCurrent();
        if(position.x != position1.x)
            flag = true;
        else
        if(flag1)
        {
            short word1 = position.y;
            // A y of -1, as on the last step built by buildScript, ends the script and makes paint
            // switch to the loop.
            if(word1 < 0 || word1 >= slotlist.getSize())
            {
                slotlist.markDone();
                return true;
            }
            slotlist.setCurrentIndex(word1);
            position1 = slotlist.getCurrent();
            flag = true;
        }
        if(flag && position1.visible)
            return runScript();
        else
            return false;
    }

    private void executeCommand(Position position)
    {
        switch(position.x)
        {
        case 1:
            runAction(position);
            break;

        case 2:
            applyWait(position);
            break;

        case 3:
            setCounter(position);
            break;

        case 4:
            runFlag(position);
            break;

        case 5:
            runMove(position);
            break;
        }
    }

    private boolean evaluateCommand(Position position)
    {
        boolean flag = false;
        switch(position.x)
        {
        case 1:
            flag = isActionReady(position);
            break;

        case 2:
            flag = checkWait(position);
            break;

        case 3:
            flag = tickCounter(position);
            break;

        case 4:
            flag = isFlagDone(position);
            break;

        case 5:
            flag = checkMove(position);
            break;
        }
        // Each check advances all five sprite animations one step, so commands chained within one
        // frame step them more than once.
        friendSprite.nextStep();
        friendBodySprite.nextStep();
        friendHeadSprite.nextStep();
        donkeySprite.nextStep();
        carSprite.nextStep();
        return flag;
    }

    private void buildScript()
    {
        // Builds 20 of the 22 slots, each command's y pointing at the next slot. Slots 0 to 9 set
        // an animation and place the friend, body, head, donkey and car; 10 drives the car to base
        // plus 50; 11 waits 10 frames; 12 to 14 hide the friend, body and head. Slot 15 drives the
        // car off the right edge, 16 to 18 play three donkey animations to their last step, and 19
        // walks the donkey to rightLimit and ends with y -1.
        script = new SlotList(22);
        int i = 0;
        int j = 49;
        // The base x is 49, or 93 at resolution index 13; with 49 the friend, body and head stand
        // at 73, 94 and 114, the car stops at 99, and all but the car sit at screenHeight minus
        // 24.
        if(ScreenConfig.resolutionIndex == 13)
            j = 93;
        int k = j + 24;
        int l = j + 45;
        int i1 = j + 65;
        int j1 = ScreenConfig.screenHeight - 24;
        int k1 = j + 50;
        int l1 = ScreenConfig.screenHeight - 8;
        short word0 = appendStep(script, (short)i, (byte)1, (byte)1, k, j1);
        word0 = appendStep(script, word0, (byte)2, (byte)1, l, j1);
        word0 = appendStep(script, word0, (byte)3, (byte)1, i1, j1);
        word0 = appendStep(script, word0, (byte)4, (byte)1, j, j1);
        word0 = appendStep(script, word0, (byte)5, (byte)2, -64, l1);
        Position position = createMoveCommand((byte)5, k1, 5, (byte)1, (byte)2);
        script.setSlot(word0, position);
        word0++;
        position.y = word0;
        Position position2 = createCounterCommand(10);
        script.setSlot(word0, position2);
        word0++;
        position2.y = word0;
        word0 = appendLink(script, word0, (byte)1);
        word0 = appendLink(script, word0, (byte)2);
        word0 = appendLink(script, word0, (byte)3);
        Position position1 = createMoveCommand((byte)5, ScreenConfig.screenWidth + 40 + 8, 5, (byte)1, (byte)2);
        script.setSlot(word0, position1);
        word0++;
        position1.y = word0;
        Position position3 = createWaitCommand((byte)4, (byte)2, (byte)-1, -1);
        script.setSlot(word0, position3);
        word0++;
        position3.y = word0;
        Position position4 = createWaitCommand((byte)4, (byte)3, (byte)-1, -1);
        script.setSlot(word0, position4);
        word0++;
        position4.y = word0;
        Position position5 = createWaitCommand((byte)4, (byte)4, (byte)-1, -1);
        script.setSlot(word0, position5);
        word0++;
        position5.y = word0;
        Position position6 = createMoveCommand((byte)4, rightLimit, 5, (byte)5, (byte)5);
        script.setSlot(word0, position6);
        position6.y = -1;
    }

    /**
     * Writes two slots, a zero-length wait that sets animation byte1 facing RIGHT and then a
     * placement at (i, j), and returns the index after them; both have visible set, so they chain
     * within one frame.
     */
    private short appendStep(SlotList slotlist, short word0, byte byte0, byte byte1, int i, int j)
    {
        Position position = createWaitCommand(byte0, byte1, (byte)4, 0);
        slotlist.setSlot(word0, position);
        word0++;
        position.y = word0;
        position = createActionCommand(byte0, i, j);
        slotlist.setSlot(word0, position);
        word0++;
        position.y = word0;
        return word0;
    }

    /**
     * Writes one command that hides sprite byte0.
     */
    private short appendLink(SlotList slotlist, short word0, byte byte0)
    {
        Position position = createFlagCommand(byte0, false);
        slotlist.setSlot(word0, position);
        word0++;
        position.y = word0;
        return word0;
    }

    private Position createActionCommand(byte byte0, int i, int j)
    {
        Position position = new Position(1);
        position.values = new int[3];
        position.values[0] = byte0;
        position.values[1] = i;
        position.values[2] = j;
        position.visible = true;
        return position;
    }

    private void runAction(Position position)
    {
        byte byte0 = (byte)position.values[0];
        int i = position.values[1];
        int j = position.values[2];
        getSprite(byte0).setOffset(i, j);
    }

    private boolean isActionReady(Position position)
    {
        return true;
    }

    /**
     * values: sprite id, animation (0 leaves it unchanged), direction (-1 keeps the sprite's
     * recorded one) and duration; only duration 0 sets visible.
     */
    private Position createWaitCommand(byte byte0, byte byte1, byte byte2, int i)
    {
        Position position = new Position(2);
        position.values = new int[4];
        position.values[0] = byte0;
        position.values[1] = byte1;
        position.values[2] = byte2;
        position.values[3] = i;
        if(i == 0)
            position.visible = true;
        return position;
    }

    private void applyWait(Position position)
    {
        byte byte0 = (byte)position.values[0];
        byte byte1 = (byte)position.values[1];
        byte byte2 = (byte)position.values[2];
        if(byte2 == -1)
            byte2 = getFrame(byte0);
        if(byte1 != 0)
            dispatchApply(byte0, byte1, byte2);
        counter = 0;
    }

    private void dispatchApply(byte byte0, byte byte1, byte byte2)
    {
        switch(byte0)
        {
        case 1:
            setFriendFrame(byte1, byte2);
            break;

        case 2:
            setBodyFrame(byte1, byte2);
            break;

        case 3:
            setHeadFrame(byte1, byte2);
            break;

        case 4:
            setDonkeyFrame(byte1, byte2);
            break;

        case 5:
            setCarFrame(byte1, byte2);
            break;
        }
    }

    /**
     * Duration 0 finishes at once, -1 waits for the sprite's animation to reach its last step, and
     * a positive n counts checks up from the 0 set by applyWait until n is reached.
     */
    private boolean checkWait(Position position)
    {
        byte byte0 = (byte)position.values[0];
        int i = position.values[3];
        if(i == 0)
            return true;
        if(i == -1)
            return getSprite(byte0).isLastStep();
        counter++;
        if(counter >= i)
            return true;
        else
            return false;
    }

    private Position createCounterCommand(int i)
    {
        Position position = new Position(3);
        position.values = new int[1];
        position.values[0] = i;
        return position;
    }

    private void setCounter(Position position)
    {
        counter = position.values[0];
    }

    /**
     * counter is shared with wait commands; a counter of 10 finishes on the tenth check.
     */
    private boolean tickCounter(Position position)
    {
        boolean flag = false;
        counter--;
        if(counter <= 0)
            flag = true;
        return flag;
    }

    private Position createFlagCommand(byte byte0, boolean flag)
    {
        Position position = new Position(4);
        position.values = new int[2];
        position.values[0] = byte0;
        position.values[1] = flag ? 1 : 0;
        return position;
    }

    private void runFlag(Position position)
    {
        byte byte0 = (byte)position.values[0];
        boolean flag = position.values[1] != 0;
        getSprite(byte0).setVisible(flag);
    }

    private boolean isFlagDone(Position position)
    {
        return true;
    }

    /**
     * values: sprite id, target x, step size, animation on start and animation on arrival.
     */
    private Position createMoveCommand(byte byte0, int i, int j, byte byte1, byte byte2)
    {
        Position position = new Position(5);
        position.values = new int[5];
        position.values[0] = byte0;
        position.values[1] = i;
        position.values[2] = j;
        position.values[3] = byte1;
        position.values[4] = byte2;
        return position;
    }

    private void runMove(Position position)
    {
        byte byte0 = (byte)position.values[0];
        int i = position.values[1];
        byte byte1 = (byte)position.values[3];
        Sprite sprite = getSprite(byte0);
        // Faces LEFT when the sprite is right of the target, else RIGHT; for example the car
        // placed at -64 and heading for 99 faces RIGHT.
        byte byte2 = sprite.getOffsetX() > i ? LEFT : RIGHT;
        dispatchApply(byte0, byte1, byte2);
    }

    private boolean checkMove(Position position)
    {
        boolean flag = false;
        byte byte0 = (byte)position.values[0];
        int i = position.values[1];
        int j = position.values[2];
        byte byte1 = (byte)position.values[4];
        Sprite sprite = getSprite(byte0);
        int k = sprite.getOffsetX();
        byte byte2 = getFrame(byte0);
        // The step size is passed through Actor2.applyDirSign with the facing before moving.
        // Arrival is judged on the x read before this move, after which the sprite is snapped onto
        // the target and given its arrival animation.
        j = Actor2.applyDirSign(j, byte2);
        sprite.moveBy(j, 0);
        if(byte2 == RIGHT)
        {
            if(k >= i)
                flag = true;
        } else
        if(byte2 == LEFT && k <= i)
            flag = true;
        if(flag)
        {
            dispatchApply(byte0, byte1, byte2);
            sprite.setOffsetX(i);
        }
        return flag;
    }

    private Sprite getSprite(byte byte0)
    {
        Sprite obj = null;
        switch(byte0)
        {
        case 1:
            obj = friendSprite;
            break;

        case 2:
            obj = friendBodySprite;
            break;

        case 3:
            obj = friendHeadSprite;
            break;

        case 4:
            obj = donkeySprite;
            break;

        case 5:
            obj = carSprite;
            break;
        }
        return obj;
    }

    private byte getFrame(byte byte0)
    {
        // Unknown ids yield 4, which equals RIGHT.
        byte byte1 = 4;
        switch(byte0)
        {
        case 1:
            byte1 = friendFrame;
            break;

        case 2:
            byte1 = bodyFrame;
            break;

        case 3:
            byte1 = headFrame;
            break;

        case 4:
            byte1 = donkeyFrame;
            break;

        case 5:
            byte1 = carFrame;
            break;
        }
        return byte1;
    }

    /**
     * Friend, body and head ignore the animation id and show frames 0, 1 and 2; only the facing is
     * recorded.
     */
    private void setFriendFrame(byte byte0, byte byte1)
    {
        friendSprite.setFrame(0);
        friendFrame = byte1;
    }

    private void setBodyFrame(byte byte0, byte byte1)
    {
        friendBodySprite.setFrame(1);
        bodyFrame = byte1;
    }

    private void setHeadFrame(byte byte0, byte byte1)
    {
        friendHeadSprite.setFrame(2);
        headFrame = byte1;
    }

    /**
     * Animations 1 to 5 map to frames 0 to 4, and other values leave the frame as it is. The
     * facing is applied as a flip and recorded for getFrame.
     */
    private void setDonkeyFrame(byte byte0, byte byte1)
    {
        switch(byte0)
        {
        case 1:
            donkeySprite.setFrame(0);
            break;

        case 2:
            donkeySprite.setFrame(1);
            break;

        case 3:
            donkeySprite.setFrame(2);
            break;

        case 4:
            donkeySprite.setFrame(3);
            break;

        case 5:
            donkeySprite.setFrame(4);
            break;
        }
        applyFlip(donkeySprite, byte1);
        donkeyFrame = byte1;
    }

    private void setCarFrame(byte byte0, byte byte1)
    {
        switch(byte0)
        {
        case 1:
            carSprite.setFrame(0);
            break;

        case 2:
            carSprite.setFrame(1);
            break;
        }
        applyFlip(carSprite, byte1);
        carFrame = byte1;
    }

    private void applyFlip(Sprite sprite, byte byte0)
    {
        int i = 0;
        // Only LEFT flips; RIGHT and any other value pass 0.
        if(byte0 == LEFT)
            i = PAINTER_FLIP_X;
        sprite.setCurrentFrameData(i);
    }

    private void initConstants()
    {
        // With a 240-wide screen, the car restarts at 288 going left and the loop turns when the
        // donkey reaches 284; going right, the car restarts at speedLeft, -48, and turns at -44.
        carStartX = (short)(ScreenConfig.screenWidth + 40 + 8);
        speedLeft = -48;
        leftLimit = -44;
        rightLimit = (short)(ScreenConfig.screenWidth + 12 + 32);
        // laneOffsetY is used as the horizontal gap by which the donkey trails the car.
        laneOffsetY = (short)(ScreenConfig.halfWidth + 40);
    }

    private void updateMotion()
    {
        // Both move 5 per frame, and the turn is tested on the donkey's x.
        if(movingRight)
        {
            carSprite.moveBy(5, 0);
            donkeySprite.moveBy(5, 0);
            if(donkeySprite.getOffsetX() >= rightLimit)
                startMovingLeft();
        } else
        {
            carSprite.moveBy(-5, 0);
            donkeySprite.moveBy(-5, 0);
            if(donkeySprite.getOffsetX() <= leftLimit)
                startMovingRight();
        }
        carSprite.nextStep();
        donkeySprite.nextStep();
    }

    private void startMovingRight()
    {
        movingRight = true;
        dispatchApply((byte)5, (byte)1, RIGHT);
        carSprite.setOffsetX(speedLeft);
        dispatchApply((byte)4, (byte)5, RIGHT);
        donkeySprite.setOffsetX(speedLeft - laneOffsetY);
    }

    /**
     * Puts the car back at its right start and the donkey laneOffsetY further right at the car's
     * y, then faces both LEFT with car animation 1 and donkey animation 5.
     */
    private void startMovingLeft()
    {
        movingRight = false;
        dispatchApply((byte)5, (byte)1, LEFT);
        carSprite.setOffsetX(carStartX);
        dispatchApply((byte)4, (byte)5, LEFT);
        donkeySprite.setOffsetX(carStartX + laneOffsetY);
        donkeySprite.setOffsetY(carSprite.getOffsetY());
    }

    /**
     * Advances the loop in phase 1 or the script in phase 2, switching to the loop when runScript
     * reports the script finished, then draws all five sprites in a fixed order, the car last.
     */
    public void paint(Graphics graphics)
    {
        if(phase == 1)
            updateMotion();
        else
        if(phase == 2 && runScript())
        {
            phase = 1;
            startMovingLeft();
        }
        friendSprite.paintAt(graphics);
        friendBodySprite.paintAt(graphics);
        friendHeadSprite.paintAt(graphics);
        donkeySprite.paintAt(graphics);
        carSprite.paintAt(graphics);
    }

    /**
     * True only in the loop phase, not while the script plays.
     */
    public boolean isRunning()
    {
        if(phase == 1)
            return true;
        else
            return false;
    }

    private static RoadCrossingScene instance;
    private SlotList script;
    private static final byte STEP_WAITING = 1;
    /**
     * 0 before any start, 2 while the script runs, 1 while the car and donkey loop.
     */
    private byte phase;
    public Sprite friendSprite;
    public Sprite friendBodySprite;
    public Sprite friendHeadSprite;
    public Sprite donkeySprite;
    public Sprite carSprite;
    private byte friendFrame;
    private byte bodyFrame;
    private byte headFrame;
    private byte donkeyFrame;
    private byte carFrame;
    /**
     * Counts up for timed waits and down for counter commands.
     */
    private int counter;
    private short carStartX;
    private short speedLeft;
    private short leftLimit;
    private short rightLimit;
    private short laneOffsetY;
    private boolean movingRight;
    static final byte LEFT = 3;
    static final byte RIGHT = 4;
    private static final byte PAINTER_FLIP_X = 2;
}
