/*
 * Holds a text with four integer bounds read back through getters, passing the byte 3 to the
 * TextToken constructor.
 */
package unnamed;

public class Margins extends TextToken {
  private int left;
  private int top;
  private int width;
  private int height;

  public Margins(String text, int left, int top, int width, int height) {
    super(text, (byte) 3);
    this.left = left;
    this.top = top;
    this.width = width;
    this.height = height;
  }

  public int getTop() {
    return top;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getLeft() {
    return left;
  }
}
