/*
 * Measures a block of lines for a TextWrapper. setLines takes the font, character spacing, line
 * spacing and command matcher from the owner and measures each line with measureLine. It stores
 * each line's width, height and character count, plus the widest line, the total height and the
 * character total; the getters expose these for drawing, and getMetrics packs width and height
 * into a Size.
 */
package unnamed;

import javax.microedition.lcdui.Font;

// line layout - measures text lines for rendering

public class TextLayout {

    // Layout geometry and line data
    private TextWrapper owner;
    private String[] lines;
    private int[] lineWidths;
    private int[] lineHeights;
    private int[] lineCharCounts;
    private int maxWidth;
    private int totalHeight;
    private int totalCharCount;
    private int lineCount;

    public TextLayout(TextWrapper owner) {
        this.owner = owner;
    }

    public void setLines(String[] lines) {
        this.lineCount = lines.length;
        this.lines = lines;
        this.lineWidths = new int[this.lineCount];
        this.lineHeights = new int[this.lineCount];
        this.lineCharCounts = new int[this.lineCount];
        this.maxWidth = 0;
        this.totalHeight = 0;
        CommandMatcher matcher = owner.getMatcher();
        Font font = owner.getFont();
        int charSpacing = owner.getCharSpacing();
        for (int i = 0; i < this.lineCount; i++) {
            int[] measured = measureLine(this.lines[i], font, charSpacing, matcher);
            int w = measured[0];
            int h = measured[1];
            int ch = measured[2];
            this.lineWidths[i] = w;
            this.lineHeights[i] = h;
            this.lineCharCounts[i] = ch;
            if (w > this.maxWidth) {
                this.maxWidth = w;
            }
            this.totalHeight += h;
            this.totalCharCount += ch;
        }
        int lineSpacing = owner.getLineSpacing();
        // Line spacing goes only between lines: three lines of height 12 with spacing 2 give 36 +
        // 4 = 40. An empty array gives -lineSpacing.
        this.totalHeight += (this.lineCount - 1) * lineSpacing;
    }

    // Returns [width, maxCharHeight, charCount] for a line
    public static int[] measureLine(String line, Font font, int charSpacing, CommandMatcher matcher) {
        int len = line.length();
        int totalWidth = 0;
        // Height starts at the font height, so only tokens taller than the font raise it.
        int maxCharHeight = font.getHeight();
        int charCount = 0;
        for (int i = 0; i < len; i++) {
            char ch = line.charAt(i);
            TextToken cmd = null;
            // A backslash starts an embedded token only when a matcher is given; findHandler
            // searches from the character after the backslash.
            if (matcher != null && ch == '\\') {
                cmd = matcher.findHandler(line, i + 1);
            }
            int adv = 0;
            int skip = 0;
            if (cmd != null) {
                int cmdH = maxCharHeight;
                // Kinds 3 and 4 take width and height from the token and count as one character.
                // Other kinds add no width or count but are still skipped.
                switch (cmd.getKind()) {
                    case 3: {
                        Margins margins = (Margins) cmd;
                        adv = margins.getWidth();
                        cmdH = margins.getHeight();
                        charCount++;
                        break;
                    }
                    case 4: {
                        SpriteTag icon = (SpriteTag) cmd;
                        adv = icon.getWidth();
                        cmdH = icon.getHeight();
                        charCount++;
                        break;
                    }
                }
                if (cmdH > maxCharHeight) {
                    maxCharHeight = cmdH;
                }
                // The loop's own i++ plus skip moves past the backslash and the token's text
                // length together.
                skip = cmd.getLength();
            } else {
                adv = font.charWidth(ch);
                charCount++;
            }
            i += skip;
            // Every item, including zero-width tokens, adds charSpacing, and the trailing one is
            // removed after the loop. For example, "ab" with widths 5 and 6 and spacing 1 gives 5
            // + 1 + 6 + 1 - 1 = 12, and an empty line gives -charSpacing.
            totalWidth += adv + charSpacing;
        }
        totalWidth -= charSpacing;
        return new int[]{totalWidth, maxCharHeight, charCount};
    }

    public Size getMetrics() {
        return new Size(this.maxWidth, this.totalHeight);
    }

    public int getTotalHeight() {
        return this.totalHeight;
    }

    public int getTotalCharCount() {
        return this.totalCharCount;
    }

    public int getLineWidth(int index) {
        return this.lineWidths[index];
    }

    public int getLineHeight(int index) {
        return this.lineHeights[index];
    }

    public String getLine(int index) {
        return this.lines[index];
    }

    public int getLineCount() {
        return this.lineCount;
    }

    public TextWrapper getOwner() {
        return this.owner;
    }

    public String[] getLines() {
        return this.lines;
    }
}
