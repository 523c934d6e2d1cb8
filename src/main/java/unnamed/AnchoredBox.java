package unnamed;

/**
 * A base rectangle grown by a padding and moved to an anchor point, with helpers that
 * sweep it against map tiles and other boxes.
 */
public final class AnchoredBox {
  private Bounds baseRect = new Bounds();
  /**
   * Cached result of baseRect padded and offset by the anchor; valid only while dirty is false.
   */
  private Bounds rect = new Bounds();
  private boolean dirty;

  private int anchorX;
  private int anchorY;
  private int padding;

  /**
   * Marks dirty only on a real change, so setting the same anchor keeps the cached rect.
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

  /**
   * Always marks dirty, even when the value is unchanged.
   */
  public void setPadding(int value) {
    this.padding = value;
    markDirty();
  }

  public void setBaseRect(int x, int y, int width, int height) {
    this.baseRect.setRect(x, y, width, height);
    markDirty();
  }

  /**
   * Returns the live object. Changing it directly does not set dirty, so getRect keeps the old
   * rect until a setter runs.
   */
  public Bounds getBaseRect() {
    return this.baseRect;
  }

  public void setBaseRectTo(Bounds source) {
    setBaseRect(source.x, source.y, source.width, source.height);
  }

  private void markDirty() {
    this.dirty = true;
  }

  /**
   * Builds a new Bounds each time, so rects handed out earlier keep their values. Padding is
   * applied before the anchor offset.
   */
  private void rebuild() {
    this.rect = new Bounds(this.baseRect);
    this.rect.transform(this.padding);
    this.rect.offset(this.anchorX, this.anchorY);
  }

  /**
   * The shift rounds down for odd widths: x 10 and width 5 give 12.
   */
  public int getCenterX() {
    Bounds rect = getRect();
    return rect.x + (rect.width >> 1);
  }

  public int getCenterY() {
    Bounds rect = getRect();
    return rect.y + (rect.height >> 1);
  }

  public Bounds getRect() {
    if (this.dirty) {
      rebuild();
      this.dirty = false;
    }
    return this.rect;
  }

  public Bounds getLeftEdge() {
    return getRect().leftEdge();
  }

  public Bounds getRightEdge() {
    return getRect().rightEdge();
  }

  public Bounds getTopEdge() {
    return getRect().topEdge();
  }

  public Bounds getBottomEdge() {
    return getRect().bottomEdge();
  }

  public Bounds getLeftBand() {
    return getRect().leftOf();
  }

  public Bounds getRightBand() {
    return getRect().rightOf();
  }

  /**
   * A band of half the height directly above rect: height 20 at y 100 gives y 90, height 10.
   */
  public Bounds getTopHalf() {
    Bounds rect = getRect();
    int halfHeight = rect.height >> 1;
    return new Bounds(
      rect.x,
      rect.y - halfHeight,
      rect.width,
      halfHeight
    );
  }

  /**
   * Starts one full height above rect and is twice as tall: height 20 at y 100 spans 80 to 120.
   */
  public Bounds getTopExpanded() {
    Bounds rect = getRect();
    int expandedHeight = rect.height;
    return new Bounds(
      rect.x,
      rect.y - expandedHeight,
      rect.width,
      expandedHeight << 1
    );
  }

  /**
   * Height 20 at y 100 gives y 100, height 9; getBottomHalf then starts at 111 with height 10.
   */
  public Bounds getUpperInset() {
    Bounds rect = getRect();
    int halfHeight = rect.height >> 1;
    return new Bounds(rect.x, rect.y, rect.width, halfHeight - 1);
  }

  public Bounds getBottomHalf() {
    Bounds rect = getRect();
    int halfHeight = rect.height >> 1;
    return new Bounds(rect.x, rect.y + halfHeight + 1, rect.width, halfHeight);
  }

  public Bounds getBottomEdgeBand() {
    return getRect().above();
  }

  public Bounds getBottomInset() {
    return getRect().below();
  }

  public int scanLeft(TileMap tileMap, int dir) {
    return firstTile(getLeftEdge(), tileMap, dir);
  }

  public int scanRight(TileMap tileMap, int dir) {
    return firstTile(getRightEdge(), tileMap, dir);
  }

  public int moveLeft(int delta, TileMap tileMap, int step) {
    return sweepX(getLeftBand(), delta, tileMap, step, false);
  }

  public int moveRight(int delta, TileMap tileMap, int step) {
    return sweepX(getRightBand(), delta, tileMap, step, true);
  }

  public int moveUp(int delta, TileMap tileMap, int step) {
    return sweepY(getBottomEdgeBand(), delta, tileMap, step, false);
  }

  public int moveDown(int delta, TileMap tileMap, int step) {
    return sweepY(getBottomInset(), delta, tileMap, step, true);
  }

  public int scanUp(TileMap tileMap, int dir) {
    return firstTileX(getRect(), tileMap, dir);
  }

  public int scanDown(TileMap tileMap, int dir) {
    return firstTile(getTopHalf(), tileMap, dir);
  }

  public int scanBottomHalf(TileMap tileMap, int dir) {
    return firstTile(getTopExpanded(), tileMap, dir);
  }

  public int scanRect2(TileMap tileMap, int dir) {
    return firstTile(getRect(), tileMap, dir);
  }

  /**
   * How far this box may move by delta before its side band meets the facing edge of other.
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
   * Scans the tiles rect would sweep through, nearest column first in the direction of travel. It
   * stops at the first tile with a nonzero id for dir. Returns delta when nothing is hit and 0
   * when delta is 0.
   */
  private static int sweepX(Bounds rect, int delta, TileMap tileMap, int dir, boolean rightSide) {
    int result = delta;

    if (delta > 0) {
      Bounds scanRect = new Bounds(rect.x, rect.y, rect.width + delta, rect.height);

      int startX = tileMap.toTileX(scanRect.x);
      int startY = tileMap.toTileY(scanRect.y);
      int endX = tileMap.toTileX(scanRect.x + scanRect.width);
      int endY = tileMap.toTileY(scanRect.y + scanRect.height);

      // Both end indexes are inclusive, so the tile holding the far edge is checked too.
      for (int x = startX; x <= endX; x++) {
        for (int y = startY; y <= endY; y++) {
          if (tileMap.getTileDirection(x, y, dir) != 0) {
            // Moving right meets the tile's left edge; moving left meets its right edge.
            return horizontalGapBeyond(rect, delta, rightSide ? tileMap.tileLeftEdge(x, y) : tileMap.tileRightEdge(x, y));
          }
        }
      }
    } else if (delta < 0) {
      Bounds scanRect = new Bounds(rect.x + delta, rect.y, rect.width - delta, rect.height);

      int startX = tileMap.toTileX(scanRect.x);
      int startY = tileMap.toTileY(scanRect.y);
      int endX = tileMap.toTileX(scanRect.x + scanRect.width);
      int endY = tileMap.toTileY(scanRect.y + scanRect.height);

      for (int x = endX; x >= startX; x--) {
        for (int y = startY; y <= endY; y++) {
          if (tileMap.getTileDirection(x, y, dir) != 0) {
            return horizontalGapBeyond(rect, delta, rightSide ? tileMap.tileLeftEdge(x, y) : tileMap.tileRightEdge(x, y));
          }
        }
      }
    }

    return result;
  }

  /**
   * Same as sweepX but scans by rows, nearest row first in the direction of travel.
   */
  private static int sweepY(Bounds rect, int delta, TileMap tileMap, int dir, boolean bottomSide) {
    int result = delta;

    if (delta > 0) {
      Bounds scanRect = new Bounds(rect.x, rect.y, rect.width, rect.height + delta);

      int startX = tileMap.toTileX(scanRect.x);
      int startY = tileMap.toTileX(scanRect.y);
      int endX = tileMap.toTileY(scanRect.x + scanRect.width);
      int endY = tileMap.toTileY(scanRect.y + scanRect.height);

      for (int y = startY; y <= endY; y++) {
        for (int x = startX; x <= endX; x++) {
          if (tileMap.getTileDirection(x, y, dir) != 0) {
            // With bottomSide the target is the tile's top edge, otherwise its bottom edge.
            return verticalFitDistance(rect, delta, bottomSide ? tileMap.tileTopEdge(x, y) : tileMap.tileBottomEdge(x, y));
          }
        }
      }
    } else if (delta < 0) {
      Bounds scanRect = new Bounds(rect.x, rect.y + delta, rect.width, rect.height - delta);

      int startX = tileMap.toTileX(scanRect.x);
      int startY = tileMap.toTileX(scanRect.y);
      int endX = tileMap.toTileY(scanRect.x + scanRect.width);
      int endY = tileMap.toTileY(scanRect.y + scanRect.height);

      for (int y = endY; y >= startY; y--) {
        for (int x = startX; x <= endX; x++) {
          if (tileMap.getTileDirection(x, y, dir) != 0) {
            return verticalFitDistance(rect, delta, bottomSide ? tileMap.tileTopEdge(x, y) : tileMap.tileBottomEdge(x, y));
          }
        }
      }
    }

    return result;
  }

  public static int firstTileX(Bounds rect, TileMap tileMap, int dir) {
    return firstTile(rect.below(), tileMap, dir);
  }

  /**
   * Goes column by column and returns the first nonzero tile id for dir, or 0 when every tile is
   * empty.
   */
  public static int firstTile(Bounds rect, TileMap tileMap, int dir) {
    int startX = tileMap.toTileX(rect.x);
    int startY = tileMap.toTileY(rect.y);
    int endX = tileMap.toTileX(rect.x + rect.width);
    int endY = tileMap.toTileY(rect.y + rect.height);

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
  private static int horizontalGapBeyond(Bounds rect, int delta, Bounds targetRect) {
    Bounds hit = null;
    Bounds intersection = null;
    int result = delta;

    // Rect at x 0, width 10, delta 8, and a target starting at x 14: the result is 4, the gap to
    // the target. With no overlap the result stays delta.
    if (delta > 0) {
      Bounds sweep = new Bounds(rect.x, rect.y, rect.width + delta, rect.height);
      intersection = sweep.intersection(targetRect);
      if (!intersection.isEmpty()) {
        result = intersection.x - (sweep.x + rect.width);
      }
    } else if (delta < 0) {
      // Rect at x 20, delta -8, and a target ending at x 15: the result is -5.
      Bounds sweep = new Bounds(rect.x + delta, rect.y, rect.width - delta, rect.height);
      intersection = sweep.intersection(targetRect);
      if (!intersection.isEmpty()) {
        result = intersection.x + intersection.width - rect.x;
      }
    }

    return result;
  }

  // How far rect may move vertically by delta before it runs into targetRect.
  private static int verticalFitDistance(Bounds rect, int delta, Bounds targetRect) {
    Bounds hit = null;
    Bounds intersection = null;
    int result = delta;

    // Same as the horizontal case, on y and height.
    if (delta > 0) {
      Bounds sweep = new Bounds(rect.x, rect.y, rect.width, rect.height + delta);
      intersection = sweep.intersection(targetRect);
      if (!intersection.isEmpty()) {
        result = intersection.y - (sweep.y + rect.height);
      }
    } else if (delta < 0) {
      Bounds sweep = new Bounds(rect.x, rect.y + delta, rect.width, rect.height - delta);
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
   * A zero-size overlap also counts as a hit, and the result stops one pixel short of contact in
   * either direction.
   */
  private static int verticalFitDistanceInclusive(Bounds rect, int delta, Bounds targetRect) {
    Bounds hit = null;
    Bounds intersection = null;
    int result = delta;

    if (delta > 0) {
      Bounds sweep = new Bounds(rect.x, rect.y, rect.width, rect.height + delta);
      intersection = sweep.intersection(targetRect);
      if (intersection.getWidth() >= 0 && intersection.getHeight() >= 0) {
        result = intersection.y - (sweep.y + rect.height);
        result -= 1;
      }
    } else if (delta < 0) {
      Bounds sweep = new Bounds(rect.x, rect.y + delta, rect.width, rect.height - delta);
      intersection = sweep.intersection(targetRect);
      if (intersection.getWidth() >= 0 && intersection.getHeight() >= 0) {
        result = intersection.y + intersection.height - (rect.y - rect.height);
        result += 1;
      }
    }

    return result;
  }
}
