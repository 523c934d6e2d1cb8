/*
 * Static drawing helpers over a MIDP Graphics: text in plain, shadowed or outlined style; images
 * drawn through drawRegion; ARGB polygon fills and outlines through the Nokia DirectGraphics
 * extension; full-screen fills; font selection; and a stack for saving and restoring the clip. The
 * fonts, the current style and the clip stack are static, so every caller shares them.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    private static int color;
    private static int shadowColor;
    /**
     * Read only by drawString: 0 draws plain text, 1 a shadow and 2 an outline, using color and
     * shadowColor; both colours start at 0.
     */
    private static int mode;
    public static Font smallFont;
    public static Font mediumFont;
    public static Font largeFont;
    private static Font currentFont;
    /**
     * Both are set only by setFont and stay 0 until it is first called.
     */
    public static int charWidth;
    public static int lineHeight;

    /**
     * A single stack for all Graphics objects, so pushes and pops must pair up in order across all
     * callers.
     */
    private static Vector<Rect> clipStack;

    static {
        loadFonts();
        clipStack = new Vector<>();
    }

    private DrawUtil() {
    }

    /**
     * Any other mode draws nothing. Mode 0 leaves g set to color, while modes 1 and 2 restore g's
     * previous colour.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        switch(mode) {
	            case 0:
	                g.setColor(color);
	                g.drawString(text, x, y, anchor);
	                break;
	            case 1:
	                DrawUtil.drawShadowString(g, text, x, y, color, shadowColor, anchor);
	                break;
	            case 2:
	                DrawUtil.drawOutlineString(g, text, x, y, color, shadowColor, anchor);
	                break;
	            default:
	                break;
        }
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor, int transform) {
        DrawUtil.drawImageRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public static void drawImageRegion(
        Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public static void fillRectPoly(Graphics g, int x, int y, int width, int height, int argb) {
        DrawUtil.fillRectDirect(g, x, y, width, height, argb);
    }

    public static void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int argb) {
        DrawUtil.fillQuadDirect(g, x1, y1, x2, y2, x3, y3, x4, y4, argb);
    }

    /**
     * DirectGraphics takes the colour as ARGB, so the alpha byte applies, unlike
     * Graphics.fillRect. Corners go top-left, top-right, bottom-right, bottom-left.
     */
    private static void fillRectDirect(Graphics g, int x, int y, int width, int height, int argb) {
        int left = x;
        int top = y;
        int right = x + width;
        int bottom = y + height;
        DirectUtils.getDirectGraphics(g)
            .fillPolygon(new int[]{left, right, right, left}, 0, new int[]{top, top, bottom, bottom}, 0, 4, argb);
    }

    private static void fillQuadDirect(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int argb) {
        DirectUtils.getDirectGraphics(g)
            .fillPolygon(new int[]{x1, x2, x3, x4}, 0, new int[]{y1, y2, y3, y4}, 0, 4, argb);
    }

    public static void drawRectOutline(Graphics g, int x, int y, int width, int height, int argb) {
        DrawUtil.drawRectDirect(g, x, y, width, height, argb);
    }

    private static void drawRectDirect(Graphics g, int x, int y, int width, int height, int argb) {
        int left = x;
        int top = y;
        int right = x + width;
        int bottom = y + height;
        DirectUtils.getDirectGraphics(g)
            .drawPolygon(new int[]{left, right, right, left}, 0, new int[]{top, top, bottom, bottom}, 0, 4, argb);
    }

    /**
     * A zero-height outline collapses to a line: x1=10, x2=50 at y=20 draws from (10,20) to
     * (50,20).
     */
    public static void drawHLine(Graphics g, int x1, int x2, int y, int argb) {
        DrawUtil.drawRectOutline(g, x1, y, x2 - x1, 0, argb);
    }

    public static void drawVLine(Graphics g, int x, int y1, int y2, int argb) {
        DrawUtil.drawRectOutline(g, x, y1, 0, y2 - y1, argb);
    }

    /**
     * The clip is reset to the full screen first and is not restored, so callers that need their
     * clip back must save it, for example with pushClip and popClip.
     */
    public static void fillScreen(Graphics g, int fillColor) {
        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(fillColor);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }

    public static void clearScreen(Graphics g) {
        DrawUtil.fillScreen(g, 0);
    }

    /**
     * The back colour is drawn one pixel down and right, then the character on top; g's colour is
     * restored afterwards.
     */
    public static void drawShadowChar(Graphics g, char ch, int x, int y, int textColor, int backColor, int anchor) {
        int previousColor = g.getColor();
        g.setColor(backColor);
        g.drawChar(ch, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawChar(ch, x, y, anchor);
        g.setColor(previousColor);
    }

    /**
     * Draws the back colour at all eight neighbouring offsets, then the character in the centre:
     * nine drawChar calls per character.
     */
    public static void drawOutlineChar(Graphics g, char ch, int x, int y, int textColor, int backColor, int anchor) {
        int previousColor = g.getColor();
        g.setColor(backColor);
        g.drawChar(ch, x - 1, y - 1, anchor);
        g.drawChar(ch, x, y - 1, anchor);
        g.drawChar(ch, x + 1, y - 1, anchor);
        g.drawChar(ch, x - 1, y, anchor);
        g.drawChar(ch, x + 1, y, anchor);
        g.drawChar(ch, x - 1, y + 1, anchor);
        g.drawChar(ch, x, y + 1, anchor);
        g.drawChar(ch, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawChar(ch, x, y, anchor);
        g.setColor(previousColor);
    }

    /**
     * One line per row, each the current font's height below the one before, in the current
     * colour.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
        // The spacing comes from g's own font, not from currentFont or lineHeight.
        int height = g.getFont().getHeight();
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * height, anchor);
        }
    }

    public static void drawShadowString(Graphics g, String text, int x, int y, int textColor, int backColor, int anchor) {
        int previousColor = g.getColor();
        g.setColor(backColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
        g.setColor(previousColor);
    }

    public static void drawOutlineString(Graphics g, String text, int x, int y, int textColor, int backColor, int anchor) {
        int previousColor = g.getColor();
        g.setColor(backColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
        g.setColor(previousColor);
    }

    /**
     * MIDP constants: face 0 is system and style 0 is plain, while sizes 8, 0 and 16 are small,
     * medium and large.
     */
    private static void loadFonts() {
        smallFont = Font.getFont(0, 0, 8);
        mediumFont = Font.getFont(0, 0, 0);
        largeFont = Font.getFont(0, 0, 16);
    }

    /**
     * Measures a fixed sample character once, so charWidth and lineHeight change for every caller
     * when the font changes.
     */
    public static void setFont(Font font) {
        currentFont = font;
        charWidth = currentFont.charWidth('\u8def');
        lineHeight = currentFont.getHeight();
    }

    public static Font getFont() {
        return currentFont;
    }

    public static void setClipRect(Graphics g, Rect rect) {
        g.setClip(rect.x, rect.y, rect.width, rect.height);
    }

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * Saves g's current clip; popClip restores the most recent one onto whichever Graphics it is
     * given.
     */
    public static void pushClip(Graphics g) {
        Rect clip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        clipStack.addElement(clip);
    }

    public static void popClip(Graphics g) {
        int size = clipStack.size();
        // Popping an empty stack leaves the clip unchanged.
        if (size > 0) {
            int last = size - 1;
            Rect clip = clipStack.elementAt(last);
            g.setClip(clip.x, clip.y, clip.width, clip.height);
            clipStack.removeElementAt(last);
        }

    }
}
