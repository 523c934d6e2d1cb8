/*
 * Moves a panel along one axis by filling a CommandQueue with one or two tweens, or a single wait,
 * and starting it. Each motion method jumps the position to the tween's start and puts the other
 * coordinate back at the origin. It also records a direction code whose value decides the axis.
 * moveAlongAxis must then be called every frame to copy the tween's current value into x or y.
 */
package unnamed;

public class ChoicePanel
{

    public ChoicePanel()
    {
        path = new CommandQueue();
    }

    public void setOriginX(int i)
    {
        originX = i;
    }

    public void setOriginY(int i)
    {
        originY = i;
    }

    public void setOrigin(int i, int j)
    {
        setOriginX(i);
        setOriginY(j);
    }

    /**
     * Returns the origin x, not the current x; getEnd likewise returns the origin y.
     */
    public int getPosition()
    {
        return originX;
    }

    public int getEnd()
    {
        return originY;
    }

    public int getX()
    {
        return posX;
    }

    public int getY()
    {
        return posY;
    }

    public byte getState()
    {
        return direction;
    }

    public void setDirection(byte byte0)
    {
        direction = byte0;
    }

    /**
     * Also writes i into the queue's current tween so the tween's value agrees with the new x.
     */
    public void setPosX(int i)
    {
        posX = i;
        ValueTween tweentrack = path.getTween();
        tweentrack.setCurrent(i);
    }

    /**
     * flag picks the axis the tween value lands on; byte0 replaces the direction only once the
     * queue has stopped running.
     */
    public void moveAlongAxis(boolean flag, byte byte0)
    {
        path.update();
        ValueTween tweentrack = path.getTween();
        int i = tweentrack.getCurrent();
        if(flag)
            posX = i;
        else
            posY = i;
        if(!path.isRunning())
            setDirection(byte0);
    }

    public void setTarget(int i, boolean flag)
    {
        if(flag)
        {
            posX = i;
            posY = originY;
        } else
        {
            posY = i;
            posX = originX;
        }
    }

    /**
     * Codes 2 to 5 mean horizontal and 6 to 9 vertical; any other code, such as the 1 from
     * moveSingle, falls back to horizontal.
     */
    public boolean isHorizontal(byte byte0)
    {
        boolean flag = true;
        switch(byte0)
        {
        case 2:
        case 3:
        case 4:
        case 5:
            flag = true;
            break;

        case 6:
        case 7:
        case 8:
        case 9:
            flag = false;
            break;
        }
        return flag;
    }

    public void slide(int i, int j, int k, int l, byte byte0)
    {
        boolean flag = isHorizontal(byte0);
        path.initQueue(1);
        path.enqueueTween(i, j, k, l);
        path.start();
        setTarget(i, flag);
        setDirection(byte0);
    }

    public void moveSingle(int i)
    {
        path.initQueue(1);
        path.enqueueWait(i);
        path.start();
        setDirection((byte)1);
    }

    /**
     * Two legs through a point 16 away: even codes overshoot past j, odd codes first back away
     * from i. Example: swingRight(300) with originX 20 runs from 20 to 4, then from 4 to 300.
     */
    public void moveCurve(int i, int j, int k, int l, int i1, int j1, byte byte0)
    {
        int k1 = i;
        int l1 = j;
        int i2 = k1;
        switch(byte0)
        {
        case 2:
        case 4:
        case 6:
        case 8:
            i2 = l1 + (l1 >= k1 ? 16 : -16);
            break;

        case 3:
        case 5:
        case 7:
        case 9:
            i2 = k1 + (l1 >= k1 ? -16 : 16);
            break;
        }
        boolean flag = isHorizontal(byte0);
        path.initQueue(2);
        path.enqueueTween(k1, i2, k, l);
        path.enqueueTween(i2, l1, i1, j1);
        path.start();
        setTarget(k1, flag);
        setDirection(byte0);
    }

    /**
     * slideTo runs from i to the origin on its axis; slideBy below runs from the origin to i with
     * its last two arguments negated.
     */
    public void slideTo(int i, int j, int k, byte byte0)
    {
        boolean flag = isHorizontal(byte0);
        int l = flag ? originX : originY;
        path.initQueue(1);
        path.enqueueTween(i, l, j, k);
        path.start();
        setTarget(i, flag);
        setDirection(byte0);
    }

    public void slideBy(int i, int j, int k, byte byte0)
    {
        boolean flag = isHorizontal(byte0);
        int l = flag ? originX : originY;
        path.initQueue(1);
        path.enqueueTween(l, i, -j, -k);
        path.start();
        setTarget(l, flag);
        setDirection(byte0);
    }

    public void swingLeft(int i)
    {
        moveCurve(i, originX, 32, 48, -8, 2, (byte)2);
    }

    public void swingRight(int i)
    {
        moveCurve(originX, i, -8, 2, 32, 48, (byte)3);
    }

    public void swingBack(int i)
    {
        moveCurve(i, originX, -32, -48, 8, -2, (byte)4);
    }

    public void swingForward(int i)
    {
        moveCurve(originX, i, 8, -2, -32, -48, (byte)5);
    }

    public void moveDownSlow(int i)
    {
        slideTo(i, 10, 5, (byte)6);
    }

    public void moveUpSlow(int i)
    {
        slideBy(i, 10, 5, (byte)9);
    }

    /**
     * These four pass a point one screen width past the origin: returnLeft and returnBack swing in
     * from off screen to originX, while returnRight and returnForward swing from originX out.
     */
    public void returnLeft()
    {
        swingLeft(-originX - ScreenConfig.screenWidth);
    }

    public void returnRight()
    {
        swingRight(ScreenConfig.screenWidth + originX);
    }

    public void returnBack()
    {
        swingBack(ScreenConfig.screenWidth + originX);
    }

    public void returnForward()
    {
        swingForward(-originX - ScreenConfig.screenWidth);
    }

    private byte direction;
    private CommandQueue path;
    private int originX;
    private int originY;
    private int posX;
    private int posY;
}
