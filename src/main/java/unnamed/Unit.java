/*
 * Builds animated game units whose kind, from 1 to 25 except 13, picks a shared image and frame
 * sheet and decides their behaviour. initImages must supply the shared arrays before create or
 * createTargeting builds a unit, and releaseAssets drops them again. For most kinds, each tick
 * keeps the unit positioned against a target actor and hides it after a set number of animation
 * loops. Kinds 24 and 25 instead shift vertically, change mode, and hide when tryInteract with the
 * world map succeeds or their second-mode animation ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 从 Actor2 派生的游戏单位，根据类型分发动画帧与行为状态。
public class Unit extends Actor2
{
    /**
     * Indexed by every constructor call, so it must be set through initImages before any unit is
     * built.
     */
    private static Image[] images;

    private static ImageSprite[] sprites;

    private static SpriteSheet[] frameInfos;

    private byte kind;

    /**
     * The frame that applyState shows for most kinds; the constructor sets it from handIndex, and
     * kinds 24 and 25 keep 0.
     */
    private byte slot;

    private int targetId;

    /**
     * The default of 1 plays the animation once. A negative value never reaches 0 in tick, so the
     * unit never hides that way.
     */
    private short repeats = 1;

    private Actor2 target;

    /**
     * x and y are only passed to tryInteract in updateDirected; they are separate from the tile
     * position and are set through setX and setY.
     */
    private short x;

    private short y;

    /**
     * Stays false until the first tick ends, so the first tick shows the starting frame without
     * advancing it.
     */
    private boolean started;

    public static void initImages(Image[] imgs, SpriteSheet[] infos)
    {
        images = imgs;
        frameInfos = infos;
    }

    public static void initSprites(ImageSprite[] imgs, SpriteSheet[] infos)
    {
        sprites = imgs;
        frameInfos = infos;
    }

    public static void releaseAssets()
    {
        images = null;
        sprites = null;
        frameInfos = null;
    }

    // 私有构造：根据 unitType 配置对应帧资源，并初始化模式/起始帧。
    private Unit(byte unitType)
    {
        kind = unitType;
        Image image = null;
        SpriteSheet frame = null;
        int handIndex = 0;

        // Kinds 1–3, 5–6, 7–8 and 11–12 each share one sheet and differ only in starting frame:
        // kind 7 starts on frame 1 and kind 8 on frame 0. Kind 13 or any value outside 1–25 throws
        // IllegalArgumentException.
        switch (kind)
        {
            case 1:
            case 2:
            case 3:
                image = images[0];
                frame = frameInfos[0];
                if (unitType == 1) handIndex = 0;
                else if (unitType == 2) handIndex = 1;
                else handIndex = 2;
                break;
            case 4:
                image = images[10];
                frame = frameInfos[10];
                break;
            case 5:
            case 6:
                image = images[8];
                frame = frameInfos[8];
                handIndex = (unitType == 5) ? 0 : 1;
                break;
            case 7:
            case 8:
                image = images[9];
                frame = frameInfos[9];
                handIndex = (unitType == 7) ? 1 : 0;
                break;
            case 9:
                image = images[12];
                frame = frameInfos[12];
                break;
            case 10:
                image = images[13];
                frame = frameInfos[13];
                break;
            case 11:
            case 12:
                image = images[11];
                frame = frameInfos[11];
                handIndex = (unitType == 11) ? 1 : 0;
                break;
            case 14:
                image = images[15];
                frame = frameInfos[15];
                break;
            case 15:
                image = images[16];
                frame = frameInfos[16];
                break;
            case 16:
                image = images[2];
                frame = frameInfos[2];
                break;
            case 17:
                image = images[3];
                frame = frameInfos[3];
                break;
            case 18:
                image = images[4];
                frame = frameInfos[4];
                break;
            case 19:
                image = images[5];
                frame = frameInfos[5];
                break;
            case 20:
                image = images[6];
                frame = frameInfos[6];
                break;
            case 21:
                image = images[14];
                frame = frameInfos[14];
                break;
            case 22:
                image = images[7];
                frame = frameInfos[7];
                break;
            case 23:
                image = images[18];
                frame = frameInfos[18];
                break;
            case 24:
            case 25:
                image = images[17];
                frame = frameInfos[17];
                break;
            default:
                throw new IllegalArgumentException();
        }

        setSprite(image, frame);
        // Kinds 24 and 25 take their mode from initSpecial; all other kinds enter mode 1 with slot
        // set from handIndex.
        switch (kind)
        {
            case 24:
            case 25:
                initSpecial();
                break;
            default:
                slot = (byte) handIndex;
                setMode((byte) 1);
                applyLastFrame();
                break;
        }
    }

    public byte getKind()
    {
        return kind;
    }

    /** Sets the id of the stage object this effect stands for. */
    public void setSlot(int id)
    {
        // Writes targetId, not slot; getTargetId reads it back.
        targetId = id;
    }

    public int getTargetId()
    {
        return targetId;
    }

    public static Unit create(byte type, byte dir, int x, int y)
    {
        Unit unit = new Unit(type);
        unit.setHeading(dir);
        unit.setTilePos(x, y);
        return unit;
    }

    public static Unit createTargeting(byte type, byte dir, Actor2 actor)
    {
        Unit unit = new Unit(type);
        unit.setHeading(dir);
        unit.target = actor;
        // Runs at once so the unit is placed relative to its target before its first tick.
        unit.followTarget();
        return unit;
    }

    // 跟随目标：根据目标方向/模式调整自身位置与动画。
    private void followTarget()
    {
        // Units built by create have no target and are never moved here.
        if (target != null)
        {
            Rect targetBox = target.getBounds();
            byte dir = target.getHeading();
            byte mode = target.getPrevMode();

            if (kind == 15)
            {
                setTilePos(target.getTileX(), target.getTileY());
            }
            else if (kind == 5 || kind == 6)
            {
                // Kinds 5 and 6 switch to an alternate frame (kind 5 goes from 0 to 2, kind 6 from
                // 1 to 3) while the target's previous mode is 3 or 17. They then sit 15 along x,
                // plus when the heading is 3 and minus otherwise: heading 3, tile x 100 and bounds
                // y 40 give (115, 43).
                if (mode == 3 || mode == 17)
                {
                    if (kind == 5)
                    {
                        if (sprite.getFrame() == 0)
                            sprite.setFrame(2);
                    }
                    else if (kind == 6)
                    {
                        if (sprite.getFrame() == 1)
                            sprite.setFrame(3);
                    }
                    if (dir == 3)
                        setTilePos(target.getTileX() + 15, targetBox.y + 3);
                    else
                        setTilePos(target.getTileX() - 15, targetBox.y + 3);
                }
                else
                {
                    if (kind == 5)
                    {
                        if (sprite.getFrame() == 2)
                            sprite.setFrame(0);
                    }
                    else if (kind == 6)
                    {
                        if (sprite.getFrame() == 3)
                            sprite.setFrame(1);
                    }
                    // Each group of target modes uses its own offset from the bounds top; mode 38,
                    // for instance, puts the unit at the centre x and 10 above.
                    if (mode == 23 || mode == 22 || mode == 44 || mode == 32 || mode == 33)
                        setTilePos(target.getCenterX() + 1, targetBox.y - 13);
                    else if (mode == 38)
                        setTilePos(target.getCenterX(), targetBox.y - 10);
                    else if (mode == 9 || mode == 10)
                        if (dir == 3)
                            setTilePos(target.getTileX() + 4, targetBox.y - 15);
                        else
                            setTilePos(target.getTileX() - 4, targetBox.y - 15);
                    else
                    {
                        if (dir == 3)
                            setTilePos(target.getTileX() - 5, targetBox.y - 10);
                        else
                            setTilePos(target.getTileX() + 5, targetBox.y - 10);
                    }
                }
            }
            else if (kind == 10)
            {
                setTilePos(target.getTileX(), target.getCenterY() - 30);
            }
            else
            {
                setTilePos(target.getTileX(), target.getCenterY());
            }
        }
    }

    /**
     * 设置重复次数（默认 1）。>0 时 tick 内会在完成一次动画后递减。
     * 0 为非法值，会抛异常。
     */
    public void setRepeats(int count)
    {
        if (count == 0)
        {
            throw new IllegalArgumentException();
        }
        // The count is narrowed to a byte first, so 300 stores 44, and −1 makes the animation loop
        // without end.
        repeats = (short) (byte) count;
    }

    /**
     * For kinds 24 and 25, style picks the frame. Other kinds show slot, after which kinds 1–3, 9,
     * 22 and 23 adjust it back and kind 11 adjusts it forward by flip.
     */
    protected void applyState(byte style, byte flip)
    {
        switch (kind)
        {
            case 1:
            case 2:
            case 3:
            case 9:
            case 22:
            case 23:
                sprite.setFrame(slot);
                adjustFrameBack(flip);
                break;
            case 24:
            case 25:
                assignSlotByIndex(style, flip);
                break;
            case 11:
                sprite.setFrame(slot);
                adjustFrameForward(flip);
                break;
            default:
                sprite.setFrame(slot);
                break;
        }
    }

    public void tick()
    {
        if (isHidden())
        {
            return;
        }

        setIdle(false);
        switch (kind)
        {
            case 24:
            case 25:
                updateDirected();
                break;
            default:
                followTarget();
                // On the last animation step repeats counts down, and reaching 0 hides the unit
                // and returns before the frame advances. With repeats 2, the unit hides at the end
                // of the second loop.
                if (sprite.isLastStep())
                {
                    if (repeats > 0)
                    {
                        repeats--;
                    }
                    if (repeats == 0)
                    {
                        setHidden(true);
                        return;
                    }
                }
                break;
        }

        // Advances only after the first tick, and only if nothing during this tick set the unit
        // idle again after the setIdle(false) above.
        if (started && !isIdle())
        {
            sprite.nextStep();
        }
        if (!started)
        {
            started = true;
        }
    }

    public void render(Graphics g)
    {
        switch (kind)
        {
            // Kind 5 is drawn only while the world map is visible.
            case 5:
                if (GameData.getInstance().worldMap.isVisible())
                {
                    super.render(g);
                }
                break;
            default:
                super.render(g);
                break;
        }
    }

    private void initSpecial()
    {
        switch (kind)
        {
            case 24:
                setMode((byte) 1);
                break;
            case 25:
                setMode((byte) 3);
                break;
            default:
                break;
        }
        applyLastFrame();
    }

    private void assignSlotByIndex(byte dir, byte mode)
    {
        // A dir of 1 to 4 selects frames 0 to 3; any other value leaves the frame unchanged.
        switch (dir)
        {
            case 1:
                sprite.setFrame(0);
                break;
            case 2:
                sprite.setFrame(1);
                break;
            case 3:
                sprite.setFrame(2);
                break;
            case 4:
                sprite.setFrame(3);
                break;
        }
    }

    /**
     * Kind 24 runs in mode 1 and then mode 2, kind 25 in mode 3 and then mode 4. In the first mode
     * the unit shifts y by getPixelY each tick. It switches mode once fitHeight(2) is non-zero and
     * getCellY is at least 20, and it hides when tryInteract returns true. In the second mode it
     * hides after the animation's last step.
     */
    private void updateDirected()
    {
        switch (getPrevMode())
        {
            case 1:
            case 3:
                shiftY(getPixelY());
                if (fitHeight(2) != 0 && getCellY() >= 20)
                {
                    int state = 2;
                    if (kind == 25)
                    {
                        state = 4;
                    }
                    setMode((byte) state);
                }
                if (tryInteract(GameData.getInstance().worldMap, getBounds(), x, y, false))
                {
                    setHidden(true);
                }
                break;
            case 2:
            case 4:
                if (sprite.isLastStep())
                {
                    setHidden(true);
                }
                break;
            default:
                break;
        }
    }

    public void setX(short x1)
    {
        x = x1;
    }

    public void setY(short y1)
    {
        y = y1;
    }
}
