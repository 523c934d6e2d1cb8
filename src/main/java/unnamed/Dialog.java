/*
 * Singleton that owns the text renderers, two scroll controllers and the menu text layouts, and
 * draws a scrolling title box and a centered framed label. initMenus must run first, because it
 * creates every controller and renderer the other methods use. Each frame, update reads the held
 * UP or DOWN key and shifts titleBox, and renderAll draws that box's item clipped to its
 * rectangle. showMenuWithMode or layout picks the item and rectangle for titleBox, while setText
 * re-lays out the label that renderMenu draws inside its frame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Dialog 
{
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static Dialog instance;

    public ScrollController titleBox;
    public TextBlockRenderer textRenderer;
    public TextRenderer palette;
    public ScrollController menuBox;
    public TextBlockRenderer menuRenderer;
    private CommandMatcher groupA;
    public TextWrapper titleMenu;
    public TextLayout titleCursor;
    private CommandMatcher groupB;
    public TextWrapper groupBMenu;
    public TextLayout groupBCursor;
    private CommandMatcher groupC;
    public TextWrapper groupCMenu;
    public TextLayout groupCCursor;
    public CommandMatcher groupD;
    public TextWrapper groupDMenu;
    public TextLayout groupDCursor;
    private CommandMatcher groupE;
    public TextWrapper groupEMenu;
    public TextLayout groupECursor;
    private CommandMatcher groupF;
    public TextWrapper groupFMenu;
    private CommandMatcher groupG;
    public TextWrapper groupGMenu;
    private CommandMatcher groupH;
    private TextWrapper groupHMenu;
    public TextLayout groupHCursor;
    public CommandMatcher groupI;
    public TextWrapper groupIMenu;
    public TextLayout groupICursor;

    /**
     * Counts 0 to 9 in tickBlink and is read by isBlinkOn.
     */
    private byte blinkTick;

    private Dialog()
    {
    }

    public static Dialog getInstance()
    {
        if (instance == null)
        {
            instance = new Dialog();
        }
        return instance;
    }

    /**
     * Each group pairs a CommandMatcher filled from one item array with a TextWrapper using the
     * shared font, plus a TextLayout over it. Groups F and G get no TextLayout.
     */
    public void initMenus()
    {
        ItemEntry[] itemsA = buildItems(new String[] { "g1", "g2" }, new int[] { 4465932, 8997119 }, (byte)0);
        ItemEntry[] itemsB = buildItems(new String[] { "y1", "y2", "y3", "y4", "y5", "y6", "y7", "y8", "y9" }, new int[] { 4465932, 1536917, 554299, 7801211, 7143534, 7216128, 7216128, 31566, 1388445 }, (byte)0);
        ItemEntry[] itemsC = buildItems(new String[] { "y1", "y2", "y3", "y4", "y5", "y6", "y7", "y8", "y9" }, new int[] { 13817245, 8377330, 7405567, 6471594, 10046159, 16741853, 4680188, 6471594, 8060784 }, (byte)0);
        ItemEntry[] itemsD = buildItems(new String[] { "y1", "y2", "y3", "y4", "y5", "y6", "y7", "y8", "y9" }, new int[] { 13817245, 8377330, 7405567, 6471594, 10046159, 16741853, 4680188, 6471594, 8060784 }, (byte)0);
        ItemEntry[] itemsE = buildItems(new String[] { "y1", "y3", "y6", "y7", "y8", "y9", "d2", "d3" }, new int[] { 5978403, 3103085, 4863594, 10434873, 10434873, 3566161, 11760398, 13817245 }, (byte)0);
        ItemEntry[] itemsF = buildItems(new String[] { "y9", "d3" }, new int[] { 6422451, 13817245 }, (byte)0);
        ItemEntry[] itemsG = buildItems(new String[] { "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8" }, new int[] { 13817245, 16773632, 49139, 11289551, 14230065, 11070934, 16224286, 3781962 }, (byte)0);

        titleBox = new ScrollController();
        menuBox = new ScrollController();
        
        textRenderer = new TextBlockRenderer();
        palette = new TextRenderer();
        
        byte[] offsets = { -1, -2 };
        palette.setOffsets(offsets);
        
        menuRenderer = new TextBlockRenderer();
        Font font = DrawUtil.getFont();

        groupA = new CommandMatcher();
        groupA.addItems(itemsA);
        titleMenu = new TextWrapper(groupA, font, 0, 2);
        titleCursor = new TextLayout(titleMenu);

        groupI = new CommandMatcher();
        groupI.addItems(itemsC);
        groupIMenu = new TextWrapper(groupI, font, 0, 2);
        groupICursor = new TextLayout(groupIMenu);

        groupB = new CommandMatcher();
        groupB.addItems(itemsB);
        groupBMenu = new TextWrapper(groupB, font, 0, 2);
        groupBCursor = new TextLayout(groupBMenu);

        groupC = new CommandMatcher();
        groupC.addItems(itemsC);
        groupCMenu = new TextWrapper(groupC, font, 0, 2);
        groupCCursor = new TextLayout(groupCMenu);

        groupD = new CommandMatcher();
        groupD.addItems(itemsD);
        groupDMenu = new TextWrapper(groupD, font, 0, 2);
        groupDCursor = new TextLayout(groupDMenu);

        groupE = null;
        groupEMenu = new TextWrapper(groupE, font, 0, 2);
        groupECursor = new TextLayout(groupEMenu);

        groupF = new CommandMatcher();
        groupF.addItems(itemsE);
        groupFMenu = new TextWrapper(groupF, font, 0, 2);

        groupG = new CommandMatcher();
        groupG.addItems(itemsF);
        groupGMenu = new TextWrapper(groupG, font, 0, 2);

        groupH = new CommandMatcher();
        groupH.addItems(itemsG);
        groupHMenu = new TextWrapper(groupH, font, 0, 2);
        groupHCursor = new TextLayout(groupHMenu);
    }

    /**
     * Pairs labels[i] with colors[i] into one entry each, all with the same mode. colors must be
     * at least as long as labels, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private ItemEntry[] buildItems(String[] labels, int[] colors, byte mode)
    {
        int length = labels.length;
        ItemEntry[] items = new ItemEntry[length];
        for (int i = 0; i < length; i++)
        {
            items[i] = new ItemEntry(labels[i], colors[i], mode);
        }
        return items;
    }

    /**
     * index is passed to shift as a relative amount, not a position. If the box then reports
     * fitsBeforeStart, it is moved to its far end.
     */
    public void setMenuIndex(int index)
    {
        titleBox.shift(index);
        if (titleBox.fitsBeforeStart())
        {
            titleBox.moveToFarEnd();
        }
    }

    /**
     * Shifts titleBox by -2 per call with no key held, by -4 while UP is held and by +2 while DOWN
     * is held. UP is checked first, so it wins when both are held.
     */
    public void update()
    {
        int offset = -2;
        int upStep = -2;
        int downStep = 4;
        if (BaseCanvas.keyInput.isHeld(Keys.UP))
        {
            offset += upStep;
        }
        else if (BaseCanvas.keyInput.isHeld(Keys.DOWN))
        {
            offset += downStep;
        }
        setMenuIndex(offset);
    }

    public void renderAll(Graphics g)
    {
        drawBox(g, textRenderer, titleBox);
    }

    /**
     * The clip is saved before it is narrowed to the box rectangle and restored afterwards, so
     * later drawing is not cut to the box. The item is drawn at the box's horizontal center and
     * current position with anchor 17, which is Graphics.TOP | Graphics.HCENTER.
     */
    private static void drawBox(Graphics g, TextBlockRenderer renderer, ScrollController box)
    {
        DrawUtil.pushClip(g);
        Rect rect = box.getState();
        g.setClip(rect.x, rect.y, rect.width, rect.height);
        int centerX = rect.centerX();
        int position = box.getPosition();
        renderer.draw(g, box.getItem(), centerX, position, 17);
        DrawUtil.popClip(g);
    }

    public static void drawRect(Graphics g, Rect rect, int color, int level, boolean solid)
    {
        fillOrHatch(g, rect.x, rect.y, rect.width, rect.height, color, level, solid);
    }

    public static void drawPanel(Graphics g, int color, int level)
    {
        fillOrHatch(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, color, level, true);
    }

    /**
     * level only matters on the sizeChanged path, where the color is blended with a scaled level
     * and filled as a polygon. Otherwise solid fills the rectangle, and a non-solid call draws one
     * horizontal line every second row.
     */
    public static void fillOrHatch(Graphics g, int x, int y, int width, int height, int color, int level, boolean solid)
    {
        if (ScreenConfig.sizeChanged)
        {
            DrawUtil.fillRectPoly(g, x, y, width, height, ColorUtil.blend(ColorUtil.scale(level), color));
        }
        else
        {
            g.setColor(color);
            if (solid)
            {
                g.fillRect(x, y, width, height);
            }
            else
            {
                int left = x;
                int right = left + width - 1;
                // Draws rows 0, 2, 4 and so on below height, so a height of 5 draws three lines
                // and a height of 0 draws none.
                for (int row = 0; row < height; row += 2)
                {
                    g.drawLine(left, y + row, right, y + row);
                }
            }
        }
    }

    /**
     * Fills the area with color 0 at level 60, then draws light lines on the outer top and bottom
     * rows and dark lines two pixels inside them. For y 10 and height 70, the light rows are 10
     * and 79 and the dark rows are 12 and 77.
     */
    public void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        int lightColor = 14145461;
        int darkColor = 5658184;
        fillOrHatch(g, x, y, width, height, 0, 60, true);
        int left = x;
        int right = x + width - 1;
        int top = y;
        int bottom = y + height - 1;
        int innerTop = top + 2;
        int innerBottom = bottom - 2;
        g.setColor(lightColor);
        g.drawLine(left, top, right, top);
        g.drawLine(left, bottom, right, bottom);
        g.setColor(darkColor);
        g.drawLine(left, innerTop, right, innerTop);
        g.drawLine(left, innerBottom, right, innerBottom);
    }

    /**
     * As a side effect, sets the shared textRenderer's color, outline and style, which renderAll
     * then also uses. centerY is the top edge of the text, since anchor 17 is TOP | HCENTER.
     */
    public void drawLabel(Graphics g, int x, int y, int width, int height)
    {
        Size size = groupECursor.getMetrics();
        int centerX = x + width / 2;
        // For example, a height of 70 and text 30 pixels tall puts the top 20 pixels below y.
        int centerY = y + (height - size.height) / 2;
        textRenderer.setColor(13817245);
        textRenderer.setOutlineColor(3750201);
        textRenderer.setStyle((byte)0);
        textRenderer.draw(g, groupECursor, centerX, centerY, 17);
    }

    public void renderMenu(Graphics g)
    {
        Rect rect = getTitleRect();
        drawFrame(g, rect.x, rect.y, rect.width, rect.height);
        drawLabel(g, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Full screen width and 70 pixels tall. With a screen height of 320, centerY gives (320 - 23 -
     * 70) / 2 = 113.
     */
    public Rect getTitleRect()
    {
        int centerY = centerY(70);
        return new Rect(0, centerY, ScreenConfig.screenWidth, 70);
    }

    /**
     * Replaces groupECursor with a new layout of text wrapped to getMenuWidth, which drawLabel
     * then draws.
     */
    public void setText(String text)
    {
        int menuWidth = getMenuWidth();
        groupECursor = groupEMenu.layout(text, menuWidth);
    }

    public static int getMenuWidth()
    {
        // A 240-pixel-wide screen gives 224.
        return ScreenConfig.screenWidth - 16;
    }

    public int centerY(int height)
    {
        // Centers a block of the given height within the screen height minus 23 pixels. Integer
        // division drops any half pixel.
        return (ScreenConfig.screenHeight - 23 - 0 - height) / 2;
    }

    /**
     * Cycles 1, 2, ... 9, 0 over ten calls.
     */
    public void tickBlink()
    {
        blinkTick++;
        if (blinkTick >= 10)
        {
            blinkTick = 0;
        }
    }

    /**
     * False only while blinkTick is 0, which is one call in ten.
     */
    public boolean isBlinkOn()
    {
        boolean z = false;
        if (blinkTick > 0)
        {
            z = true;
        }
        return z;
    }

    /**
     * Every line, including the last, is followed by a newline, so {"a", "b"} gives "a\nb\n" and
     * an empty array gives an empty result.
     */
    public String joinLines(String[] lines)
    {
        StringBuffer buffer = new StringBuffer();
        int length = lines.length;
        for (int i = 0; i < length; i++)
        {
            buffer.append(new StringBuffer().append(lines[i]).append("\n").toString());
        }
        return buffer.toString();
    }

    public void layout(TextLayout item, Rect rect)
    {
        showMenuWithMode(item, rect, true);
    }

    /**
     * The item and range must be set before moveToCenter or alignToEdge, which position the box
     * within them. layout always takes the centered path.
     */
    public void showMenuWithMode(TextLayout item, Rect rect, boolean center)
    {
        titleBox.setItem(item);
        titleBox.applyRange(rect.x, rect.y, rect.width, rect.height);
        if (center)
        {
            titleBox.moveToCenter();
        }
        else
        {
            titleBox.alignToEdge();
        }
    }

    /**
     * drawLabel overwrites these same three settings, so a call made before renderMenu does not
     * carry over to later renderAll calls.
     */
    public void setColorAndAlign(int color, int outlineColor, byte style)
    {
        textRenderer.setColor(color);
        textRenderer.setOutlineColor(outlineColor);
        textRenderer.setStyle(style);
    }
}
