/*
 * Animated door hint on the world map. loadResources loads a shared sprite and a digit sheet once,
 * and initSprite gives each instance its own copy of the sprite, so both must run before render. A
 * small state machine drives it: state 0 hides the hint, states 1 and 5 lead into 2 when their
 * animation ends, and states 3 and 4 fall back to 0. Each state change picks a sprite frame from
 * phase, state, direction and the stored pendingState. render advances the animation that
 * updateState checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DoorHint 
{

    private byte phase = 0;

    private byte state = 0;

    /**
     * The second argument stored by setStateAndFrame. changeState passes it back, so the value
     * given to enterState keeps choosing the frame set for every later state.
     */
    private byte pendingState;

    private int direction = 0;

    private int colorIndex = 0;

    private Sprite sprite;

    private short x;
    private short y;

    private static Sprite sharedSprite;
    private static TileSheet numberFont;

    /**
     * All three resources are read on each call, but only missing objects are built. After
     * releaseResources, the next call rebuilds both.
     */
    public static void loadResources()
    {
        ResourceArchive archive = new ResourceArchive("/r12", false);
        MediaResource[] resources = archive.loadResources(new String[] { "doorHint.png", "doorHint.sprite", "doorHintNums.png" });
       
        if (sharedSprite == null)
        {
            Image image = resources[0].toImage();
            SpriteSheet sheet = new SpriteSheet(resources[1]);
            sharedSprite = new Sprite(image, sheet);
        }
        if (numberFont == null)
        {
            numberFont = TileSheet.fromCellCount(resources[2].toImage(), 1, 10);
        }
    }

    public static void releaseResources()
    {
        sharedSprite = null;
        numberFont = null;
    }

    public void initSprite()
    {
        sprite = new Sprite(sharedSprite);
    }

    public void setPhase(byte phase)
    {
        this.phase = phase;
    }

    public void setDirection(int direction)
    {
        this.direction = direction;
    }

    public void setColorIndex(int colorIndex)
    {
        this.colorIndex = colorIndex;
    }

    public void setPosition(int x, int y)
    {
        // Coordinates outside the short range wrap when stored.
        this.x = (short)x;
        this.y = (short)y;
    }

    public void enterState(byte newState)
    {
        setStateAndFrame((byte)1, newState);
    }

    public void startOpening()
    {
        changeState((byte)2);
    }

    /**
     * Ignored while hidden or locked.
     */
    public void startClosing()
    {
        if (state == 0 || state == 4)
        {
            return;
        }
        else
        {
            changeState((byte)3);
            return;
        }
    }

    public void startLocked()
    {
        changeState((byte)4);
    }

    /**
     * Ignored in phases 3 and 4, whose frame tables have no entry for state 5.
     */
    public void startUnlocking()
    {
        if (phase == 3 || phase == 4)
        {
            return;
        }
        else
        {
            changeState((byte)5);
            return;
        }
    }

    private void resetState()
    {
        changeState((byte)0);
    }

    /**
     * Only render advances the sprite, so the last step is reached only across render calls.
     */
    public void updateState()
    {
        switch (state)
        {
            case 1:
                if (sprite.isLastStep())
                {
                    startOpening();
                }
                break;
            case 3:
                if (sprite.isLastStep())
                {
                    resetState();
                }
                break;
            case 4:
                if (sprite.isLastStep())
                {
                    resetState();
                }
                break;
            case 5:
                if (sprite.isLastStep())
                {
                    startOpening();
                    break;
                }
                break;
            default:
                break;
        }
    }

    public void render(Graphics g)
    {
        if (state == 0)
        {
            return;
        }
        // Converts the stored world position to screen coordinates through the world map's target.
        ObservableBox camera = StageController.getInstance().worldMap.getTarget();
        int screenX = camera.toScreenX(x);
        int screenY = camera.toScreenY(y);

        sprite.paint(g, screenX, screenY);

        if (phase == 1)
        {
            renderOverlay(g, screenX, screenY);
        }
        sprite.nextStep();
    }

    private void renderOverlay(Graphics g, int screenX, int screenY)
    {
        // Frame ids are compared 1-based. The digits of colorIndex are drawn only on ids 4 to 17
        // and 76 to 89, at block point 0 of that frame.
        int spriteFrame = sprite.getCurrentFrameId() + 1;
        if (spriteFrame >= 4 && spriteFrame <= 17 || spriteFrame >= 76 && spriteFrame <= 89)
        {
            Point point = sprite.data.getBlockPoint(spriteFrame - 1, 0);
            int drawX = screenX + point.x;
            int drawY = screenY + point.y;
            int rowWidth = 20;
            int[] digits = ErrorLog.toDigits(colorIndex);
            numberFont.drawRow(g, digits, drawX, drawY, 0, rowWidth);
        }
    }

    private void changeState(byte newState)
    {
        setStateAndFrame(newState, pendingState);
    }

    /**
     * The phase chooses the frame table, and any other phase leaves the frame alone. State 0
     * returns before a frame is set, yet state and pendingState are stored in every case.
     */
    private void setStateAndFrame(byte newState, byte frame)
    {
        switch (phase)
        {
            case 1: applyStateOne(newState, frame); break;
            case 2: applyStateTwo(newState, frame); break;
            case 3: applyStateThree(newState, frame); break;
            case 4: applyStateFour(newState, frame); break;
            default: break;
        }
        state = newState;
        pendingState = frame;
    }

    /**
     * Example: enterState(4) in phase 1 gives 1 + 5 - 1 = frame 5, and when that ends startOpening
     * gives 2 + 5 - 1 = frame 6. Without pendingState 4, the same steps give frames 0 and 1.
     */
    private void applyStateOne(byte newState, byte frame)
    {
        int frameIndex = 1;
        switch (newState)
        {
            case 0: return;
            case 1: frameIndex = 1; break;
            case 2: frameIndex = 2; break;
            case 3: frameIndex = 3; break;
            case 4: frameIndex = 5; break;
            case 5: frameIndex = 4; break;
        }
        if (frame == 4)
        {
            frameIndex += 5;
        }
        frameIndex--;
        sprite.setFrame(frameIndex);
    }

    private void applyStateTwo(byte newState, byte frame)
    {
        int frameIndex = 1;
        switch (newState)
        {
            case 0: return;
            case 1: frameIndex = 1; break;
            case 2: frameIndex = 2; break;
            case 3: frameIndex = 3; break;
            case 4: frameIndex = 5; break;
            case 5: frameIndex = 4; break;
        }
        // Example: state 2 with direction equal to key2Key and pendingState not 4 gives 2 + 10 +
        // 10 - 1 = frame 21. A direction matching none of the keys adds nothing.
        frameIndex += 10;
        if (direction == LevelInfo.key1Key)
        {
            frameIndex += 0;
        }
        else if (direction == LevelInfo.key2Key)
        {
            frameIndex += 10;
        }
        else if (direction == LevelInfo.key3Key)
        {
            frameIndex += 20;
        }
        else if (direction == LevelInfo.keyJiangLiKey)
        {
            frameIndex += 42;
        }
        if (frame == 4)
        {
            frameIndex += 5;
        }
        frameIndex--;
        sprite.setFrame(frameIndex);
    }

    private void applyStateThree(byte newState, byte frame)
    {
        int frameIndex = 1;
        switch (newState)
        {
            case 0: return;
            case 1: frameIndex = 1; break;
            case 2: frameIndex = 2; break;
            case 3: frameIndex = 3; break;
            case 4: frameIndex = 3; break;
        }
        // States 3 and 4 share frame 3. With pendingState 4, closing gives 3 + 40 + 3 - 1 = frame
        // 45.
        frameIndex += 40;
        if (frame == 4)
        {
            frameIndex += 3;
        }
        frameIndex--;
        sprite.setFrame(frameIndex);
    }

    private void applyStateFour(byte newState, byte frame)
    {
        int frameIndex = 1;
        switch (newState)
        {
            case 0: return;
            case 1: frameIndex = 1; break;
            case 2: frameIndex = 2; break;
            case 3: frameIndex = 3; break;
            case 4: frameIndex = 3; break;
        }
        // Same layout as phase 3 but starting at 46, so state 1 gives frame 46.
        frameIndex += 46;
        if (frame == 4)
        {
            frameIndex += 3;
        }
        frameIndex--;
        sprite.setFrame(frameIndex);
    }
}
