package unnamed;

/**
 * A text token of kind 4: an animated sprite drawn inline, taking width pixels of the line.
 */
public class SpriteTag extends TextToken {

    private int index;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;

    public SpriteTag(String text, int index, int offsetX, int offsetY, int width, int height) {
        super(text, (byte) 4);
        this.index = index;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
    }

    public int getIndex() {
        return index;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
