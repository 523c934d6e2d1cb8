/*
 * Stand-in for Nokia's device UI class com.nokia.mid.ui.DirectUtils, which no registry serves.
 * Only getDirectGraphics, which wraps a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
