/*
 * Animates cells filling a block in rings that spiral inward. update advances one edge at a time,
 * cycling bottom, left, top, right through phase 0 to 3. Each edge's per-ring cell counts live in
 * four arrays that paint turns into filled cells. configure must run before reset, update or
 * paint, because it allocates those arrays. With direction 1 the edges fill, and with direction 2
 * the counts shrink, with phases stepping in reverse order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BlockBorderAnimator {
  private short[] topCounts, bottomCounts, leftCounts, rightCounts;

  private short cellsX, cellsY, rightStep, leftStep, topStep, bottomStep, tileWidth, cellHeight;

  private short speed = 1;

  private short width, height;

  /**
   * Values 0 to 3 select bottom, left, top and right.
   */
  private byte phase; // which edge update() is currently advancing

  private byte bottomIndex, rightIndex, topIndex, leftIndex, direction;

  private boolean finished;

  public void configure(int px, int py, int px2, int py2) {
    width = (short)px;
    height = (short)py;
    tileWidth = (short)px2;
    cellHeight = (short)py2;
    // Integer division drops partial cells, so 100 wide with 16-wide tiles gives 6 cells. Each
    // count array gets cells/2+1 entries, one per ring: 6 cells give 4.
    cellsX = (short)(px / tileWidth);
    cellsY = (short)(py / cellHeight);
    short halfY = (short)((cellsY >> 1) + 1);
    short halfY2 = (short)((cellsY >> 1) + 1);
    short halfX = (short)((cellsX >> 1) + 1);
    short halfX2 = (short)((cellsX >> 1) + 1);
    topCounts = new short[halfY];
    bottomCounts = new short[halfY2];
    leftCounts = new short[halfX];
    rightCounts = new short[halfX2];
  }

  public void setSpeed(int value) {
    speed = (short)value;
  }

  /**
   * clearCounts fills the arrays, so configure has to have run first.
   */
  public void reset() {
    clearCounts();
    setDirection((byte)1);
    phase = 0;
    setFinished(false);
  }

  public void clearCounts() {
    ErrorLog.fill(topCounts, (short)0);
    ErrorLog.fill(bottomCounts, (short)0);
    ErrorLog.fill(leftCounts, (short)0);
    ErrorLog.fill(rightCounts, (short)0);
    rightStep = bottomStep = leftStep = topStep = 0;
    bottomIndex = leftIndex = topIndex = rightIndex = 0;
  }

  public boolean isFinished() {
    return finished;
  }

  private void setFinished(boolean b) {
    finished = b;
  }

  private void setDirection(byte newDir) {
    if (direction != newDir) {
      direction = newDir;
    }
  }

  /**
   * Performs one step per call, so a caller repeats update until isFinished is true.
   */
  public void update() {
    switch (phase) {
      case 0:
        stepBottom();
        break;
      case 1:
        stepLeft();
        break;
      case 2:
        stepTop();
        break;
      case 3:
        stepRight();
        break;
    }
  }

  private void stepBottom() {
    switch (direction) {
      case 1:
        bottomStep += speed;
        bottomCounts[bottomIndex] = bottomStep;
        // A ring's bottom row is done once its count passes the cells left after removing two per
        // inner ring. With 6 cells, ring 0 and speed 1, that happens on the 7th step, and control
        // then moves to the left edge.
        if (bottomStep > cellsX - bottomIndex * 2) {
          bottomStep = 0;
          phase = 1;
          // The left edge moves to the next ring only after bottom ring 0, so left ring 0 is
          // filled first.
          if (leftIndex < leftCounts.length - 1 && bottomIndex != 0) {
            ++leftIndex;
          }
        }
        break;
      case 2:
        bottomStep = bottomCounts[bottomIndex];
        bottomStep -= speed;
        bottomCounts[bottomIndex] = bottomStep;
        if (bottomStep <= 0) {
          bottomStep = 0;
          // When shrinking, emptying the bottom of ring 0 ends the animation.
          if (bottomIndex == 0) {
            setFinished(true);
          } else {
            phase = 3;
          }
          if (rightIndex > 0) {
            --rightIndex;
          }
        }
        break;
    }
  }

  private void stepLeft() {
    switch (direction) {
      case 1:
        leftStep += speed;
        leftCounts[leftIndex] = leftStep;
        if (leftStep > cellsY - leftIndex * 2) {
          leftStep = 0;
          phase = 2;
          if (topIndex < topCounts.length - 1 && leftIndex != 0) {
            ++topIndex;
          }
        }
        break;
      case 2:
        leftStep = leftCounts[leftIndex];
        leftStep -= speed;
        leftCounts[leftIndex] = leftStep;
        if (leftStep <= 0) {
          leftStep = 0;
          phase = 0;
          if (
            bottomIndex > 0
              && leftIndex != leftCounts.length - 1
          ) {
            --bottomIndex;
          }
        }
        break;
    }
  }

  private void stepTop() {
     switch (direction) {
       case 1:
         topStep += speed;
         topCounts[topIndex] = topStep;
         if (topStep > cellsX - topIndex * 2) {
           topStep = 0;
           phase = 3;
           if (rightIndex < rightCounts.length - 1 && topIndex != 0) {
             ++rightIndex;
           }
         }
         break;
       case 2:
         topStep = topCounts[topIndex];
         topStep -= speed;
         topCounts[topIndex] = topStep;
         if (topStep <= 0) {
           topStep = 0;
           phase = 1;
           if (
             leftIndex > 0
              && rightIndex != rightCounts.length - 1
           ) {
             --leftIndex;
           }
         }
         break;
     }
  }

  private void stepRight() {
     switch (direction) {
       case 1:
         rightStep += speed;
         rightCounts[rightIndex] = rightStep;
         // Finishing a right column moves the bottom edge to the next ring. If the column was the
         // last ring, the animation ends; otherwise the bottom phase starts again.
         if (rightStep > cellsY - rightIndex * 2) {
           rightStep = 0;
           if (bottomIndex < bottomCounts.length - 1) {
             ++bottomIndex;
           }
           if (rightIndex == rightCounts.length - 1) {
             setFinished(true);
           } else {
             phase = 0;
           }
         }
         break;
       case 2:
         rightStep = rightCounts[rightIndex];
         rightStep -= speed;
         rightCounts[rightIndex] = rightStep;
         if (rightStep <= 0) {
           rightStep = 0;
           phase = 2;
           if (
             topIndex > 0
              && rightIndex != rightCounts.length - 1
           ) {
             --topIndex;
           }
         }
         break;
     }
  }

  public void paint(Graphics g, int x, int y, int color) {
    short width = this.width;
    short height = this.height;
    DrawUtil.pushClip(g);
    g.setClip(x, y, width, height);
    g.setColor(color);
    // Bottom ring r fills from the right toward the left along row r counted from the bottom. Left
    // cells climb column r, top cells go rightward along row r, and right cells go down column r
    // from the right.
    for (int ring = 0; ring < bottomCounts.length; ring++) {
      for (int cell = 0; cell < bottomCounts[ring]; cell++) {
        g.fillRect(
          width - tileWidth * cell - tileWidth * ring,
          height - cellHeight * (ring + 1),
          tileWidth,
          cellHeight
        );
      }
    }
    for (int ring = 0; ring < leftCounts.length; ring++) {
      for (int cell = 0; cell < leftCounts[ring]; cell++) {
        g.fillRect(
          0 + ring * tileWidth, height - cellHeight * (cell + 1) - cellHeight * ring,
          tileWidth,
          cellHeight
        );
      }
    }
    for (int ring = 0; ring < topCounts.length; ring++) {
      for (int cell = 0; cell < topCounts[ring]; cell++) {
        g.fillRect(
          cell * tileWidth + tileWidth * ring, 0 + ring * cellHeight, tileWidth, cellHeight
        );
      }
    }
     for (int ring = 0; ring < rightCounts.length; ring++) {
       for (int cell = 0; cell < rightCounts[ring]; cell++) {
         g.fillRect(
           width - tileWidth * (ring + 1), cell * cellHeight + cellHeight * ring,
           tileWidth,
           cellHeight
         );
       }
     }
    DrawUtil.popClip(g);
  }
}
