/*
 * Plays a one-shot visual effect for a queued task and tells a listener when it ends. start
 * registers the effect with TaskQueue, marks the queue pending and switches to the playing frame.
 * tick, called while playing, ends it through finish, which restores the resting look and calls
 * the attached EventHandler. Sprite effects end when the play frame reaches its last step, while
 * the other kinds step through four bobOffsets and draw at a vertical offset while playing. stop
 * restores the resting look without notifying.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effect 
{

    /**
     * Set to 1 by the sprite constructor and to 4 by the image constructor. paint, tick and the
     * reset methods branch on it.
     */
    private byte kind;

    /**
     * True while the effect is playing. resume sets it, finish and stop clear it, and start is
     * ignored while it is set.
     */
    private boolean paused;

    private Sprite frames;

    private int restFrame;

    /**
     * For kind 1, the sprite frame that start plays. For the other kinds, it is reused as the
     * index into bobOffsets.
     */
    private int frameIndex;

    private boolean loop;

    private Image image;

    private TileSheet fontData;

    private String text;

    /**
     * Vertical offsets for the four playing ticks of the non-sprite kinds.
     */
    private static final byte[] bobOffsets = {1, 3, -1, 0};

    private EventHandler listener;

    private Position event;

    
    /**
     * restFrame is the frame shown when idle, and frameIndex is the frame played by start.
     * Looping sets frame data 2 on the sprite.
     */
    public Effect(Sprite source, int restFrame, int frameIndex, boolean loop)
    {
        kind = 1;
        frames = new Sprite(source);
        this.restFrame = restFrame;
        this.frameIndex = frameIndex;
        frames.setFrame(restFrame);
        this.loop = loop;
        if (loop)
        {
            frames.setCurrentFrameData(2);
        }
    }

    public Effect(Image image)
    {
        kind = 4;
        this.image = image;
    }

    /**
     * Wraps i in a new Position as the event and starts.
     */
    public void trigger(int i)
    {
        start(new Position(i));
    }

    public void start(Position event)
    {
        if (paused)
        {
            return;
        }
        TaskQueue.getInstance().add(this);
        this.event = event;
        resume();
    }

    private void resume()
    {
        switch (kind)
        {
            case 1:
                frames.setFrame(frameIndex);
                if (loop)
                {
                    frames.setCurrentFrameData(2);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                frameIndex = 0;
                break;
        }
        paused = true;
        TaskQueue.getInstance().pending = true;
    }

    private void finish()
    {
        switch (kind)
        {
            case 1:
                frames.setFrame(restFrame);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                frameIndex = 0;
                break;
        }
        paused = false;
        notifyListener();
    }

    public void stop()
    {
        switch (kind)
        {
            case 1:
                frames.setFrame(restFrame);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                frameIndex = 0;
                break;
        }
        paused = false;
    }

    public void paint(Graphics g, int x, int y, int anchor)
    {
        switch (kind)
        {
            case 1:
                renderSprite(g, x, y);
                break;
            case 2:
                renderFontFrame(g, x, y, anchor);
                break;
            case 3:
                renderText(g, x, y, anchor);
                break;
            case 4:
                renderImage(g, x, y, anchor);
                break;
            case 5:
                renderBobbingFrame(g, x, y);
                break;
        }
    }

    /**
     * Example for an image effect: paint draws with offsets 1, 3, -1 and 0 while ticks raise
     * frameIndex to 1, 2, 3 and then 4. That equals bobOffsets.length, so finish resets it to 0 in
     * the same call and paint never reads past the table.
     */
    public void tick()
    {
        if (kind == 1)
        {
            if (frames.getFrame() == frameIndex && frames.isLastStep())
            {
                finish();
            }
        }
        else
        {
            frameIndex++;
            if (frameIndex >= bobOffsets.length)
            {
                finish();
            }
        }
    }

    /**
     * Each paint advances the sprite one step, so the end test in tick depends on paint being
     * called.
     */
    private void renderSprite(Graphics g, int x, int y)
    {
        frames.paint(g, x, y);
        frames.nextStep();
    }

    private void renderBobbingFrame(Graphics g, int x, int y)
    {
        if (!paused)
        {
            frames.paintFrame(g, restFrame, 0, x, y);
        }
        else
        {
            byte offset = bobOffsets[frameIndex];
            frames.paintFrame(g, restFrame, 0, x, y + offset);
        }
    }

    private void renderFontFrame(Graphics g, int x, int y, int anchor)
    {
        if (!paused)
        {
            fontData.drawFrame(g, restFrame, 0, x, y, anchor);
        }
        else
        {
            byte offset = bobOffsets[frameIndex];
            fontData.drawFrame(g, restFrame, 0, x, y + offset, anchor);
        }
    }

    private void renderImage(Graphics g, int x, int y, int anchor)
    {
        if (!paused)
        {
            g.drawImage(image, x, y, anchor);
        }
        else
        {
            byte offset = bobOffsets[frameIndex];
            g.drawImage(image, x, y + offset, anchor);
        }
    }

    private void renderText(Graphics g, int x, int y, int anchor)
    {
        if (!paused)
        {
            DrawUtil.drawString(g, text, x, y, anchor);
        }
        else
        {
            byte offset = bobOffsets[frameIndex];
            DrawUtil.drawString(g, text, x, y + offset, anchor);
        }
    }

    public Position getEvent()
    {
        return event;
    }

    public void attach(EventHandler listener)
    {
        this.listener = listener;
    }

    private void notifyListener()
    {
        if (listener != null)
        {
            listener.handle(this);
        }
    }
}
