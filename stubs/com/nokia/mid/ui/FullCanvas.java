/*
 * Stand-in for Nokia's device UI class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * A MIDP Canvas in full-screen mode; the soft keys (-6, -7) reach keyPressed as they are.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
