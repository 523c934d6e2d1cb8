/*
 * Holds paragraphs as arrays of strings and pages through one of them. layout(index) turns each
 * line's slashes into line breaks, wraps the line with the style set by setStyle and splits it
 * into height-limited chunks; current, advance and hasNext then walk those chunks line by line.
 * setStyle must come before layout, and clear drops the chunks until layout runs again.
 */
package unnamed;

import java.util.Vector;

/**
 * Stores text script and layout information.
 */
public class TextPager {
    private Vector paragraphs;
    private TextWrapper style;
    private int wrapWidth;
    private int pageHeight;

    /**
     * The outer index is the source line and the inner index its chunk; pageIndex and lineIndex
     * select those two levels.
     */
    private TextLayout[][] pages;
    private int pageIndex;
    private int lineIndex;

    public TextPager() {
        this.paragraphs = new Vector();
    }

    public void addParagraph(String[] lines) {
        this.paragraphs.addElement(lines);
    }

    public int paragraphLength(int index) {
        return ((String[]) this.paragraphs.elementAt(index)).length;
    }

    public String[] getParagraph(int index) {
        return (String[]) this.paragraphs.elementAt(index);
    }

    public String getLine(int index, int id) {
        return this.getParagraph(index)[id];
    }

    public void setStyle(TextWrapper style, int wrapWidth, int pageHeight) {
        this.style = style;
        this.wrapWidth = wrapWidth;
        this.pageHeight = pageHeight;
    }

    public void layout(int index) {
        // Layout all paragraph lines
        int pLen = this.paragraphLength(index);
        this.pages = new TextLayout[pLen][];
        for (int i = 0; i < pLen; i++) {
            String line = toLineBreaks(this.getLine(index, i));
            this.pages[i] = this.wrapText(line);
        }

        // Reset page indices
        this.pageIndex = 0;
        this.lineIndex = 0;
    }

    protected String toLineBreaks(String str) {
        return str.replace('/', '\n');
    }

    protected TextLayout[] wrapText(String line) {
        TextLayout layout = this.style.layout(line, this.wrapWidth);
        return this.style.splitLines(layout, this.pageHeight);
    }

    public boolean hasNext() {
        int total = this.pages.length;
        int pageLen = this.pages[total - 1].length;
        // An empty paragraph makes total 0, so pages[-1] throws here.
        if (this.pageIndex == total - 1 && this.lineIndex == pageLen - 1) {
            return false;
        }
        return true;
    }

    /**
     * There is no end check, so advancing past the last chunk makes current throw.
     */
    public void advance() {
        int pageLen = this.pages[this.pageIndex].length;
        this.lineIndex++;
        if (this.lineIndex >= pageLen) {
            this.lineIndex = 0;
            this.pageIndex++;
        }
    }

    public void clear() {
        this.pages = null;
    }

    public TextLayout current() {
        return this.pages[this.pageIndex][this.lineIndex];
    }
}
