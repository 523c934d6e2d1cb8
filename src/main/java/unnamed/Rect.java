/*
 * Describes a mutable integer rectangle with public fields, given as top-left corner plus width
 * and height. It offers offsets, intersection, eight mirror and axis-swap transforms around the
 * origin, edge and neighbour strips, and fill helpers for a MIDP Graphics. Methods that return a
 * Rect create a new one, while offset, transform, setRect and copyFrom change this one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect()
  {
    this(0, 0, 0, 0);
  }
  public Rect(int xx, int yy, int w, int h) {
    setRect(xx, yy, w, h);
  }
  public Rect(Point start, int w, int h) {
    this(start.x, start.y, w, h);
  }
  /**
   * Accepts corners in any order, so (5,8) and (1,2) give x 1, y 2, width 4, height 6.
   */
  public static Rect fromCorners(int x0, int y0, int x1, int y1) {
    int dX;
    if (x1 >= x0)
      dX = x0;
    else {
      dX = x1;
    }
    int dY;
    if (y1 >= y0)
      dY = y0;
    else
      dY = y1;
    return new Rect(dX, dY, x1 >= x0 ? x1 - x0 : x0 - x1, 
      y1 >= y0 ? y1 - y0 : y0 - y1);
  }

  public Rect(Rect src) {
    this(src.x, src.y, src.width, src.height);
  }

  public void setRect(int xx, int yy, int w, int h) {
    this.x = xx;
    this.y = yy;
    this.width = w;
    this.height = h;
  }

  public void copyFrom(Rect src) {
    setRect(src.x, src.y, src.width, src.height);
  }

  public int getX() {
    return this.x;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public void offset(int dx, int dy) {
    this.x += dx;
    this.y += dy;
  }

  /**
   * Tests overlap through a shared helper that takes the two rects as plain numbers.
   */
  public boolean intersects(Rect rect) {
    return ErrorLog.rectsIntersect(this.x, this.y, this.width, this.height, rect.x, rect.y, 
      rect.width, rect.height);
  }

  /**
   * Disjoint rects give a negative size: (0,0,10,10) with (20,0,5,5) gives width -10, which
   * isEmpty reports.
   */
  public Rect intersection(Rect rc)
  {
    int minx = Math.max(this.x, rc.x);
    int miny = Math.max(this.y, rc.y);
    int maxx = Math.min(this.x + this.width, rc.x + rc.width);
    int maxy = Math.min(this.y + this.height, rc.y + rc.height);
    return new Rect(minx, miny, maxx - minx, maxy - miny);
  }

  /**
   * Transforms around the origin: 1 mirrors y, 2 mirrors x, 3 mirrors both, and 4 to 7 swap the
   * axes with no, x, y or both mirrors. Other values leave the rect as it was.
   */
  public void transform(int transform)
  {
    int nX = this.x; int nY = this.y;
    int nWidth = this.width; int nHeight = this.height;

    switch (transform)
    {
    case 0:
      break;
    case 1:
      nY = -(nHeight + nY);
      break;
    case 2:
      // Mirroring keeps the rect covering the same span: (2,3,4,5) becomes (-6,3,4,5), covering x
      // -6 to -2 instead of 2 to 6.
      nX = -(nWidth + nX);
      break;
    case 3:
      nY = -(nHeight + nY);
      nX = -(nWidth + nX);
      break;
    case 4:
      nX = this.y;
      nY = this.x;

      nWidth = this.height;
      nHeight = this.width;
      break;
    case 5:
      nX = -(this.height + this.y);
      nY = this.x;
      nWidth = this.height;
      nHeight = this.width;
      break;
    case 6:
      nX = this.y;
      nY = -(this.width + this.x);
      nWidth = this.height;
      nHeight = this.width;
      break;
    case 7:
      nX = -(this.height + this.y);
      nY = -(this.width + this.x);

      nWidth = this.height;
      nHeight = this.width;
    }

    setRect(nX, nY, nWidth, nHeight);
  }

  /**
   * Zero width or height counts as not empty, because only negative sizes return true.
   */
  public boolean isEmpty() {
    return (this.width < 0) || (this.height < 0);
  }

  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (other == null) {
      return false;
    }
    if (getClass() != other.getClass()) {
      return false;
    }
    Rect rhs = (Rect)other;
    return (this.x == rhs.x) && 
      (this.y == rhs.y) && 
      (this.width == rhs.width) && 
      (this.height == rhs.height);
  }

  public void fill(Graphics g) {
    g.fillRect(this.x, this.y, this.width, this.height);
  }

  public void fillOffset(Graphics g, int ox, int oy) {
    g.fillRect(this.x + ox, this.y + oy, this.width, this.height);
  }

  /**
   * The shift rounds toward negative infinity, so width 5 at x 0 gives 2.
   */
  public int centerX() {
    return this.x + (this.width >> 1);
  }

  public int centerY() {
    return this.y + (this.height >> 1);
  }

  /**
   * The edge strips have zero thickness and lie on the rect's own border.
   */
  public Rect topEdge() {
    return new Rect(this.x, this.y, this.width, 0);
  }

  public Rect bottomEdge() {
    return new Rect(this.x, this.y + this.height, this.width, 0);
  }

  public Rect leftEdge() {
    return new Rect(this.x, this.y, 0, this.height);
  }

  public Rect rightEdge() {
    return new Rect(this.x + this.width, this.y, 0, this.height);
  }

  /**
   * The neighbour strips lie one pixel outside the rect.
   */
  public Rect above() {
    return new Rect(this.x, this.y - 1, this.width, 0);
  }

  public Rect below() {
    return new Rect(this.x, this.y + this.height + 1, this.width, 0);
  }

  public Rect leftOf() {
    return new Rect(this.x - 1, this.y, 0, this.height);
  }

  public Rect rightOf() {
    return new Rect(this.x + this.width + 1, this.y, 0, this.height);
  }

  /**
   * True when the rects don't overlap and this rect ends before rc.x.
   */
  public boolean isRightOf(Rect rc) {
    return (!intersects(rc)) && (this.x + this.width < rc.x);
  }

  /**
   * True when the rects don't overlap and this rect starts after rc's right edge.
   */
  public boolean isLeftOf(Rect rc) {
    return (!intersects(rc)) && (this.x > rc.x + rc.width);
  }
}
