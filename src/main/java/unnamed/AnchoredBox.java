/*
 * Keeps a base rectangle, a padding and an anchor offset, and rebuilds the derived rectangle
 * lazily: every setter only marks the box dirty, and getRect does the rebuild on the next read.
 * The edge, band and half getters all start from getRect, so they always see current values. The
 * scan methods pass one of those rectangles to firstTile, which reports the first nonzero tile id
 * it finds. The clamp and align methods shorten a movement delta so the swept rectangle stops at
 * the first tile cell or at another box's edge.
 */
package unnamed;

/**
 * A base rectangle grown by a padding and moved to an anchor point, with helpers that
 * sweep it against map tiles and other boxes.
 */
public final class AnchoredBox {
  private Rect baseRect = new Rect();
  private Rect rect = new Rect();
  /**
   * Set by every setter and cleared only in getRect, so the rect field can be stale until getRect
   * is called.
   */
  private boolean dirty;

  private int anchorX;
  private int anchorY;
  private int padding;

  /**
   * Marks dirty only when the value changes, whereas setPadding and setBaseRect mark dirty on
   * every call.
   */
  public void setAnchorX(int value) {
    if (this.anchorX != value) {
      this.anchorX = value;
      markDirty();
    }
  }

  public void setAnchorY(int value) {
    if (this.anchorY != value) {
      this.anchorY = value;
      markDirty();
    }
  }

  public void setAnchor(int x, int y) {
    setAnchorX(x);
    setAnchorY(y);
  }

  public int getAnchorY() {
    return anchorY;
  }

  public void setPadding(int value) {
    this.padding = value;
    markDirty();
  }

  public void setBaseRect(int x, int y, int width, int height) {
    this.baseRect.setRect(x, y, width, height);
    markDirty();
  }

  /**
   * Returns the live base rectangle, so changing it directly does not mark the box dirty, and
   * getRect keeps its old result until some setter runs.
   */
  public Rect getBaseRect() {
    return this.baseRect;
  }

  /**
   * Copies the four fields, so later changes to source do not reach this box.
   */
  public void setBaseRectTo(Rect source) {
    setBaseRect(source.x, source.y, source.width, source.height);
  }

  private void markDirty() {
    this.dirty = true;
  }

  /**
   * Builds a new Rect each time, so rects handed out earlier keep their values. Padding is
   * applied before the anchor offset.
   */
  private void rebuild() {
    this.rect = new Rect(this.baseRect);
    this.rect.transform(this.padding);
    this.rect.offset(this.anchorX, this.anchorY);
  }

  public int getCenterX() {
    Rect rect = getRect();
    // The shift halves the width and rounds down for non-negative widths, so x=10 and width=7 give
    // 13.
    return rect.x + (rect.width >> 1);
  }

  public int getCenterY() {
    Rect rect = getRect();
    return rect.y + (rect.height >> 1);
  }

  public Rect getRect() {
    if (this.dirty) {
      rebuild();
      this.dirty = false;
    }
    return this.rect;
  }

  public Rect getLeftEdge() {
    return getRect().leftEdge();
  }

  public Rect getRightEdge() {
    return getRect().rightEdge();
  }

  public Rect getTopEdge() {
    return getRect().topEdge();
  }

  public Rect getBottomEdge() {
    return getRect().bottomEdge();
  }

  public Rect getLeftBand() {
    return getRect().leftOf();
  }

  public Rect getRightBand() {
    return getRect().rightOf();
  }

  /**
   * Builds a rectangle sitting directly above the box, half its height tall: y=100 and height=20
   * give y=90 and height 10.
   */
  public Rect getTopHalf() {
    Rect rect = getRect();
    int halfHeight = rect.height >> 1;
    return new Rect(
      rect.x,
      rect.y - halfHeight,
      rect.width,
      halfHeight
    );
  }

  /**
   * Covers the box plus an equal height above it: y=100 and height=20 give y=80 and height 40.
   */
  public Rect getTopExpanded() {
    Rect rect = getRect();
    int expandedHeight = rect.height;
    return new Rect(
      rect.x,
      rect.y - expandedHeight,
      rect.width,
      expandedHeight << 1
    );
  }

  /**
   * Top part of the box, one less than half its height: height 20 gives height 9 starting at the
   * box's own y.
   */
  public Rect getUpperInset() {
    Rect rect = getRect();
    int halfHeight = rect.height >> 1;
    return new Rect(rect.x, rect.y, rect.width, halfHeight - 1);
  }

  public Rect getBottomHalf() {
    Rect rect = getRect();
    int halfHeight = rect.height >> 1;
    // Starts one past the midpoint: y=100 and height=20 give y=111 and height 10, which leaves a
    // one-unit row between this rectangle and getUpperInset.
    return new Rect(rect.x, rect.y + halfHeight + 1, rect.width, halfHeight);
  }

  public Rect getBottomEdgeBand() {
    return getRect().above();
  }

  public Rect getBottomInset() {
    return getRect().below();
  }

  /**
   * Returns the tile id found by firstTile, or 0 when the scanned cells are all zero.
   */
  public int scanLeft(TileMap tileMap, int dir) {
    return firstTile(getLeftEdge(), tileMap, dir);
  }

  public int scanRight(TileMap tileMap, int dir) {
    return firstTile(getRightEdge(), tileMap, dir);
  }

  /**
   * Returns delta unchanged when no cell in the swept band is nonzero for step, and otherwise
   * returns the shorter distance to that cell's facing side.
   */
  public int clampLeft(int delta, TileMap tileMap, int step) {
    return sweepX(getLeftBand(), delta, tileMap, step, false);
  }

  public int clampRight(int delta, TileMap tileMap, int step) {
    return sweepX(getRightBand(), delta, tileMap, step, true);
  }

  public int clampUp(int delta, TileMap tileMap, int step) {
    return sweepY(getBottomEdgeBand(), delta, tileMap, step, false);
  }

  public int clampDown(int delta, TileMap tileMap, int step) {
    return sweepY(getBottomInset(), delta, tileMap, step, true);
  }

  public int scanTop(TileMap tileMap, int dir) {
    return firstTileX(getRect(), tileMap, dir);
  }

  public int scanBottom(TileMap tileMap, int dir) {
    return firstTile(getTopHalf(), tileMap, dir);
  }

  public int scanInside(TileMap tileMap, int dir) {
    return firstTile(getTopExpanded(), tileMap, dir);
  }

  public int scanRect(TileMap tileMap, int dir) {
    return firstTile(getRect(), tileMap, dir);
  }

  /**
   * Same shortening as the clamp methods, but the obstacle is one edge rectangle of the other box,
   * not a tile.
   */
  public int alignLeft(AnchoredBox other, int delta) {
    return horizontalGapBeyond(getLeftBand(), delta, other.getRightEdge());
  }

  public int alignRight(AnchoredBox other, int delta) {
    return horizontalGapBeyond(getRightBand(), delta, other.getLeftEdge());
  }

  public int alignUp(AnchoredBox other, int delta) {
    return verticalFitDistance(getBottomEdgeBand(), delta, other.getBottomEdge());
  }

  public int alignDown(AnchoredBox other, int delta) {
    return verticalFitDistance(getBottomInset(), delta, other.getTopEdge());
  }

  public boolean overlapsLeft(AnchoredBox other) {
    return getBottomInset().intersects(other.getTopEdge());
  }

  public boolean overlapsRight(AnchoredBox other) {
    return getRect().intersects(other.getRect());
  }

  /**
   * Stretches the band by delta toward the motion and walks the columns starting from the end
   * nearest the band: left to right for positive delta, right to left for negative delta. This
   * makes the first nonzero cell found the nearest one. rightSide chooses which side of that cell
   * is measured against. A delta of 0 skips both branches and returns 0.
   */
  private static int sweepX(Rect rect, int delta, TileMap tileMap, int dir, boolean rightSide) {
    int result = delta;

    if (delta > 0) {
      Rect scanRect = new Rect(rect.x, rect.y, rect.width + delta, rect.height);

      int startX = tileMap.xToColumn(scanRect.x);
      int startY = tileMap.yToRow(scanRect.y);
      int endX = tileMap.xToColumn(scanRect.x + scanRect.width);
      int endY = tileMap.yToRow(scanRect.y + scanRect.height);

      for (int x = startX; x <= endX; x++) {
        for (int y = startY; y <= endY; y++) {
          if (tileMap.getTileDirection(x, y, dir) != 0) {
            return horizontalGapBeyond(rect, delta, rightSide ? tileMap.cellRectLeft(x, y) : tileMap.cellRectRight(x, y));
          }
        }
      }
    } else if (delta < 0) {
      Rect scanRect = new Rect(rect.x + delta, rect.y, rect.width - delta, rect.height);

      int startX = tileMap.xToColumn(scanRect.x);
      int startY = tileMap.yToRow(scanRect.y);
      int endX = tileMap.xToColumn(scanRect.x + scanRect.width);
      int endY = tileMap.yToRow(scanRect.y + scanRect.height);

      for (int x = endX; x >= startX; x--) {
        for (int y = startY; y <= endY; y++) {
          if (tileMap.getTileDirection(x, y, dir) != 0) {
            return horizontalGapBeyond(rect, delta, rightSide ? tileMap.cellRectLeft(x, y) : tileMap.cellRectRight(x, y));
          }
        }
      }
    }

    return result;
  }

  /**
   * Row-wise counterpart of sweepX: rows are walked from the band outward, and bottomSide chooses
   * the cell's top or bottom side as the obstacle.
   */
  private static int sweepY(Rect rect, int delta, TileMap tileMap, int dir, boolean bottomSide) {
    int result = delta;

    if (delta > 0) {
      Rect scanRect = new Rect(rect.x, rect.y, rect.width, rect.height + delta);

      int startX = tileMap.xToColumn(scanRect.x);
      int startY = tileMap.yToRow(scanRect.y);
      int endX = tileMap.xToColumn(scanRect.x + scanRect.width);
      int endY = tileMap.yToRow(scanRect.y + scanRect.height);

      for (int y = startY; y <= endY; y++) {
        for (int x = startX; x <= endX; x++) {
          if (tileMap.getTileDirection(x, y, dir) != 0) {
            return verticalFitDistance(rect, delta, bottomSide ? tileMap.cellRectTop(x, y) : tileMap.cellRectBottom(x, y));
          }
        }
      }
    } else if (delta < 0) {
      Rect scanRect = new Rect(rect.x, rect.y + delta, rect.width, rect.height - delta);

      int startX = tileMap.xToColumn(scanRect.x);
      int startY = tileMap.yToRow(scanRect.y);
      int endX = tileMap.xToColumn(scanRect.x + scanRect.width);
      int endY = tileMap.yToRow(scanRect.y + scanRect.height);

      for (int y = endY; y >= startY; y--) {
        for (int x = startX; x <= endX; x++) {
          if (tileMap.getTileDirection(x, y, dir) != 0) {
            return verticalFitDistance(rect, delta, bottomSide ? tileMap.cellRectTop(x, y) : tileMap.cellRectBottom(x, y));
          }
        }
      }
    }

    return result;
  }

  public static int firstTileX(Rect rect, TileMap tileMap, int dir) {
    return firstTile(rect.below(), tileMap, dir);
  }

  /**
   * Column and row ranges are inclusive of the cell under x+width and y+height. Columns are
   * visited left to right and rows top to bottom, so when several cells are nonzero, the top one
   * in the leftmost column wins.
   */
  public static int firstTile(Rect rect, TileMap tileMap, int dir) {
    int startX = tileMap.xToColumn(rect.x);
    int startY = tileMap.yToRow(rect.y);
    int endX = tileMap.xToColumn(rect.x + rect.width);
    int endY = tileMap.yToRow(rect.y + rect.height);

    for (int x = startX; x <= endX; x++) {
      for (int y = startY; y <= endY; y++) {
        int tileId = tileMap.getTileDirection(x, y, dir);
        if (tileId != 0) {
          return tileId;
        }
      }
    }

    return 0;
  }

  // How far rect may move horizontally by delta before it runs into targetRect.
  private static int horizontalGapBeyond(Rect rect, int delta, Rect targetRect) {
    Rect hit = null;
    Rect intersection = null;
    int result = delta;

    if (delta > 0) {
      Rect sweep = new Rect(rect.x, rect.y, rect.width + delta, rect.height);
      intersection = sweep.intersection(targetRect);
      if (!intersection.isEmpty()) {
        result = intersection.x - (sweep.x + rect.width);
      }
    } else if (delta < 0) {
      Rect sweep = new Rect(rect.x + delta, rect.y, rect.width - delta, rect.height);
      intersection = sweep.intersection(targetRect);
      if (!intersection.isEmpty()) {
        result = intersection.x + intersection.width - rect.x;
      }
    }

    return result;
  }

  // How far rect may move vertically by delta before it runs into targetRect.
  private static int verticalFitDistance(Rect rect, int delta, Rect targetRect) {
    Rect hit = null;
    Rect intersection = null;
    int result = delta;

    if (delta > 0) {
      Rect sweep = new Rect(rect.x, rect.y, rect.width, rect.height + delta);
      intersection = sweep.intersection(targetRect);
      if (!intersection.isEmpty()) {
        result = intersection.y - (sweep.y + rect.height);
      }
    } else if (delta < 0) {
      Rect sweep = new Rect(rect.x, rect.y + delta, rect.width, rect.height - delta);
      intersection = sweep.intersection(targetRect);
      if (!intersection.isEmpty()) {
        result = intersection.y + intersection.height - rect.y;
      }
    }

    return result;
  }

  public int alignVertical(AnchoredBox other, int delta) {
    return verticalFitDistanceInclusive(getRect(), delta, other.getRect());
  }

  /**
   * Unlike verticalFitDistance, this also counts intersections of zero width or height and keeps
   * one extra unit of gap. For delta=5, y=0 and height=10, an intersection at y=12 gives
   * 12-10-1=1.
   */
  private static int verticalFitDistanceInclusive(Rect rect, int delta, Rect targetRect) {
    Rect hit = null;
    Rect intersection = null;
    int result = delta;

    if (delta > 0) {
      Rect sweep = new Rect(rect.x, rect.y, rect.width, rect.height + delta);
      intersection = sweep.intersection(targetRect);
      if (intersection.getWidth() >= 0 && intersection.getHeight() >= 0) {
        result = intersection.y - (sweep.y + rect.height);
        result -= 1;
      }
    } else if (delta < 0) {
      Rect sweep = new Rect(rect.x, rect.y + delta, rect.width, rect.height - delta);
      intersection = sweep.intersection(targetRect);
      if (intersection.getWidth() >= 0 && intersection.getHeight() >= 0) {
        result = intersection.y + intersection.height - rect.y;
        result += 1;
      }
    }

    return result;
  }
}
