/*
 * Abstract full-screen canvas that runs the game loop on its own thread: each pass calls update,
 * repaints synchronously when shown, then waits out the rest of frameDelay. Key and pointer events
 * go into static trackers, and paint advances them before render. Subclasses supply render,
 * onPause and onDestroy, and override update.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends FullCanvas implements Runnable
{
    public static int frameDelay = 100;
    /**
     * Computed once at class load: 1000 / 100 + 1 = 11. Later changes to frameDelay do not update
     * it.
     */
    public static final byte frameRate = (byte)(1000 / BaseCanvas.frameDelay + 1);
    /**
     * Volatile so the loop sees a replacement. run exits once gameThread no longer refers to the
     * running thread.
     */
    protected volatile Thread gameThread;
    protected long frameTime;
    public static KeyStateTracker keyInput;
    public static InputState pointerInput;
    protected Object pendingEvent;
    public abstract void onPause();
    public abstract void onDestroy();
    protected abstract void render(Graphics g);

    public BaseCanvas()
    {
        // The screen size is set before the key map, because initKeyInput reads
        // ScreenConfig.swapSoftKeys.
        ScreenConfig.setScreenSize(240, 320);
        ScreenConfig.resetPhase();
        initKeyInput();
        initPointerInput();
    }

    private void initKeyInput()
    {
        int clearCode = -6;
        int okCode = 0;
        int backCode = -7;

        if (ScreenConfig.swapSoftKeys)
        {
            int temp = clearCode;
            clearCode = backCode;
            backCode = temp;
        }

        DefaultKeyMap keyMap = new DefaultKeyMap(clearCode, backCode, okCode);
        keyInput = new KeyStateTracker(this, keyMap);
    }

    private void initPointerInput()
    {
        pointerInput = new InputState();
    }

    /**
     * Replacing gameThread makes any earlier loop exit at its next check.
     */
    public void startThread()
    {
        gameThread = null;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run()
    {
        Thread thread = Thread.currentThread();

        while (thread == gameThread)
        {
            try
            {
                long startTime = System.currentTimeMillis();
                update();

                if (isShown())
                {
                    repaint();
                    serviceRepaints();
                }

                frameTime = System.currentTimeMillis() - startTime;

                // wait needs the monitor, hence the synchronized block. A 30 ms frame waits 70 ms,
                // and a frame at or over 100 ms only yields.
                if (frameTime < frameDelay)
                {
                    synchronized (this)
                    {
                        wait(frameDelay - frameTime);
                    }
                    continue;
                }

                Thread.yield();
            }
            catch (Exception ex)
            {
                handleError(ex);
            }
        }
    }

    protected void handleError(Exception ex)
    {
        ErrorLog.logError(ex);
    }

    /**
     * Key and pointer state are advanced before render, once per painted frame.
     */
    protected void paint(Graphics g)
    {
        keyInput.advance();

        if (hasPointerEvents())
        {
            pointerInput.endFrame();
        }

        render(g);
    }

    protected void update() {}

    protected void keyPressed(int keyCode)
    {
        if (keyInput != null)
        {
            keyInput.keyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode)
    {
        if (keyInput != null)
        {
            keyInput.keyReleased(keyCode);
        }
    }

    protected void pointerPressed(int x, int y)
    {
        if (pointerInput != null) { pointerInput.pressAt(x, y); }
    }

    protected void pointerReleased(int x, int y)
    {
        if (pointerInput != null) { pointerInput.releaseAt(x, y); }
    }
}
