/*
 * Connects the MIDlet lifecycle to one GameScreen controller. The constructor stores the running
 * instance and builds the controller. startApp starts the controller's thread and then shows it,
 * while pauseApp and destroyApp pass through to its hooks.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.GameScreen;
import unnamed.ScreenConfig;

public final class MainMidlet extends MIDlet {
    /**
     * Set only by the constructor, so getInstance returns null until the platform has created the
     * MIDlet.
     */
    private static MainMidlet instance;
    /** Build platform; 5 is the test build (worlds 2 and up locked), 0 the normal one. */
    public static int platform = 0;
    /** The device plays sound. */
    public static boolean soundEnabled = true;
    protected Display display;
    protected BaseCanvas controller;

    public MainMidlet() {
        MainMidlet.instance = this;
        this.display = Display.getDisplay(this);
        this.controller = new GameScreen();
    }

    protected void startApp() {
        try {
            controller.startThread();
            setScreen(controller);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void pauseApp() {
        controller.onPause();
    }

    /**
     * destroyApp runs before notifyDestroyed so the controller's destroy hook can finish while the
     * MIDlet is still alive.
     */
    public void exit() {
        destroyApp(true);
        this.notifyDestroyed();
    }

    protected void destroyApp(boolean unconditional) {
        controller.onDestroy();
    }

    public static MainMidlet getInstance() {
        return MainMidlet.instance;
    }

    public void setScreen(Displayable screen) {
        this.display.setCurrent(screen);
    }

    /**
     * Display.vibrate is called only while ScreenConfig.inputEnabled is set; otherwise false comes
     * back and the display is never touched.
     */
    public boolean vibrate(final int duration) {
        if (ScreenConfig.inputEnabled) {
            return this.display.vibrate(duration);
        }
        return false;
    }
}
