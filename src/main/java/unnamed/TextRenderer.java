/*
 * Draws one TextLayout with a typewriter reveal. setPage sets the reveal point charPos to -1, each
 * draw advances it one position and paints everything up to it, and finish jumps past the end. The
 * character at charPos uses highlightColor, and the offsetCount positions before it are moved
 * vertically by offsets. Backslash tags found by the style's CommandMatcher either change colour
 * or effect without using a position, or draw a tile frame or sprite that takes one.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Renders a page of text with typewriter-style reveal effects.
 */
public class TextRenderer {
    public TileSheet[] sheets;
    public Sprite[] sprites;

    private int textColor;
    private int outlineColor;
    private int highlightColor;

    /**
     * 0 draws plain characters, 1 shadowed and 2 outlined.
     */
    private byte effect = 0;

    private int charPos;
    private int charCount;
    private boolean finished;

    private byte[] offsets;
    private byte offsetCount;

    private TextLayout page;

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setOutlineColor(int color) {
        this.outlineColor = color;
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    public void setEffect(byte effect) {
        this.effect = effect;
    }

    /**
     * offsetCount follows the array length, or is 0 when offsets is null, which turns the trail
     * off.
     */
    public void setOffsets(byte[] offsets) {
        this.offsets = offsets;
        if (offsets != null) {
            this.offsetCount = (byte) offsets.length;
        } else {
            this.offsetCount = 0;
        }
    }

    public void setPage(TextLayout page) {
        this.page = page;
        // -1 means the first draw call reveals position 0.
        this.charPos = -1;
        this.charCount = this.page.getTotalCharCount();
        this.finished = false;
    }

    public void finish() {
        // Puts charPos beyond every position and the offset trail: with 10 characters and 3
        // offsets it becomes 14, so no character is highlighted or offset.
        this.charPos = this.charCount + this.offsetCount + 1;
        this.finished = true;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        if (!this.finished) {
            this.charPos++;
            // Finishing waits until the trail has passed the last character: with 10 characters
            // and 3 offsets, charPos runs from 0 to 12, and finish fires when it reaches 13.
            if (this.charPos > this.charCount - 1 + this.offsetCount) {
                this.finish();
            }
        }

        this.drawPage(g, this.page, x, y, anchor);
    }

    private void drawPage(Graphics g, TextLayout layout, int x, int y, int anchor) {
        int outline = this.outlineColor;
        int color = this.textColor;
        byte effect = this.effect;

        // Set text color
        g.setColor(color);

        // Get layout properties
        TextWrapper style = layout.getOwner();
        CommandMatcher matcher = style.getMatcher();
        Font font = style.getFont();
        int cs = style.getCharSpacing();
        int ls = style.getLineSpacing();
        int h = layout.getLineCount();

        // Get first line position
        int lx = x;
        int ly = ErrorLog.alignY(y, layout.getTotalHeight(), anchor, font);

        // Get sequence bounds
        int a = -1;
        // a counts reveal positions; b1 to b2 are the offsetCount positions just before charPos.
        int b1 = this.charPos - this.offsetCount;
        int b2 = this.charPos - 1;

        // Render all lines
        for (int i = 0; i < h; i++) {
            String line = layout.getLine(i);
            int w = layout.getLineWidth(i);
            int lh = layout.getLineHeight(i);

            // Get line position
            int tx = ErrorLog.alignX(lx, w, anchor);
            // ty is the line's bottom, where characters are anchored with BOTTOM.
            int ty = ly + lh;

            // Render all chars
            int tx2 = tx;
            for (int j = 0; j < line.length(); j++) {
                char ch = line.charAt(j);
                int cw = 0;
                int skipCount = 0;

                // Get tag starting after a backslash
                TextToken tag = null;
                if (matcher != null && ch == '\\') {
                    tag = matcher.findHandler(line, j + 1);
                }

                // Advance index
                boolean txtOnly = true;
                if (tag != null) {
                    byte tagId = tag.getKind();
                    // Colour and effect tags take no position, so they act on the next character
                    // as it appears.
                    if (tagId == 1 || tagId == 2) {
                        txtOnly = false;
                    }
                }
                if (txtOnly) a++;

                // Character is past text point
                if (a > this.charPos) {
                    // Returning ends the whole page, not only this line, at the first unrevealed
                    // position.
                    return;
                }

                // Offset character by Y pixels
                int ty2 = ty;
                if (a >= b1 && a <= b2) {
                    // The position charPos - k gets offsets[offsetCount - k]: with 3 offsets and
                    // charPos 7, positions 4, 5 and 6 use offsets 0, 1 and 2.
                    for (int k = this.offsetCount; k >= 1; k--) {
                        if (a == this.charPos - k) {
                            ty2 = ty + this.offsets[this.offsetCount - k];
                            break;
                        }
                    }
                }

                // Markup character
                if (tag != null) {
                    switch (tag.getKind()) {
                        case 1: {
                            // Color tag
                            ItemEntry tagColor = (ItemEntry) tag;
                            int rgb = tagColor.getCount();
                            // Kind 0 sets the text colour now and for effects; kind 1 changes only
                            // the outline.
                            switch (tagColor.getItemKind()) {
                                case 0: {
                                    g.setColor(rgb);
                                    color = rgb;
                                    break;
                                }
                                case 1: {
                                    outline = rgb;
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            // Effect tag
                            effect = ((TypedItem) tag).getType();
                            break;
                        }
                        case 3: {
                            // Image tag
                            Margins tagImage = (Margins) tag;
                            cw = tagImage.getWidth();
                            TileSheet sheet = this.sheets[tagImage.getLeft()];
                            // Centred in its cw-wide slot, with its bottom on the baseline.
                            sheet.drawFrame(g, tagImage.getTop(), 0,
                                    tx2 + (cw >> 1), ty2, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        }
                        case 4: {
                            // Sprite tag
                            SpriteTag tagSprite = (SpriteTag) tag;
                            cw = tagSprite.getWidth();
                            int sx = tx2 - tagSprite.getOffsetX();
                            int sy = ty2 - tagSprite.getOffsetY() - tagSprite.getHeight();
                            Sprite sprite = this.sprites[tagSprite.getIndex()];
                            sprite.paint(g, sx, sy);
                            // The sprite steps each time it is drawn, so its speed follows draw
                            // calls.
                            sprite.nextStep();
                            break;
                        }
                    }
                    // j resumes skipCount + 1 characters after the backslash.
                    skipCount = tag.getLength();
                } else {
                    cw = font.charWidth(ch);
                    int anchor2 = Graphics.LEFT | Graphics.BOTTOM;

                    // The highlighted character is drawn plainly in highlightColor, ignoring the
                    // effect, and the previous colour is restored afterwards.
                    if (a == this.charPos) {
                        int oldColor = g.getColor();
                        g.setColor(this.highlightColor);
                        g.drawChar(ch, tx2, ty2, anchor2);
                        g.setColor(oldColor);
                    } else {
                        switch (effect) {
                            case 0: {
                                g.drawChar(ch, tx2, ty2, anchor2);
                                break;
                            }
                            case 1: {
                                DrawUtil.drawShadowChar(g, ch, tx2, ty2, color, outline, anchor2);
                                break;
                            }
                            case 2: {
                                DrawUtil.drawOutlineChar(g, ch, tx2, ty2, color, outline, anchor2);
                                break;
                            }
                        }
                    }
                }

                // Get next characters
                j += skipCount;
                // Character spacing is added after every item, so a zero-width colour tag still
                // moves the pen by cs.
                tx2 += cw + cs;
            }

            // Get Y position for next line
            ly = ty + ls;
        }
    }
}
