/*
 * Base for a tile layer seen through an ObservableBox target: drawArea turns the target's world
 * rectangle into a range of columns and rows using the subclass's coordinate mappers, clamps it to
 * the grid, and asks the subclass to draw each tile at its screen position. The class also keeps
 * the target inside configurable bounds or wraps its position by tileWidth and tileHeight.
 * setTarget must be called before drawing, clamping or wrapping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ViewPort {

   protected int columns;
   protected int rows;
   protected int tileWidth;
   protected int tileHeight;
   protected int minX;
   protected int maxX;
   protected int minY;
   protected int maxY;
   protected ObservableBox target;

   protected abstract void drawTile(Graphics view, int col, int row, int x, int y);

   protected void drawArea(Graphics view, int worldX, int worldY, int width, int height,
         int screenX, int screenY) {
      int startColumn = this.xToColumn(worldX);
      int startRow = this.yToRow(worldY);
      // The end uses the last covered pixel, so with a mapping of x / 16, worldX 0 and width 32
      // give columns 0 to 1, not 2.
      int endColumn = this.xToColumn(worldX + width - 1);
      int endRow = this.yToRow(worldY + height - 1);

      // Clamping only trims the range; if the view lies wholly outside the grid the start passes
      // the end and no tile is drawn.
      if (startColumn < 0) {
         startColumn = 0;
      }

      if (startRow < 0) {
         startRow = 0;
      }

      if (endColumn > this.columns - 1) {
         endColumn = this.columns - 1;
      }

      if (endRow > this.rows - 1) {
         endRow = this.rows - 1;
      }

      int yShift = -worldY + screenY;
      // World to screen: a view at worldX 40 drawn at screenX 0 puts a tile whose columnToX is 32
      // at x -8, partly off screen.
      int xShift = -worldX + screenX;

      for (int row = startRow; row <= endRow; ++row) {
         int cellY = this.rowToY(row) + yShift;

         for (int col = startColumn; col <= endColumn; ++col) {
            int cellX = this.columnToX(col) + xShift;
            this.drawTile(view, col, row, cellX, cellY);
         }
      }
   }

   public void draw(Graphics view) {
      this.drawArea(view, this.target.getX(), this.target.getY(), this.target.getWidth(),
            this.target.getHeight(), this.target.getOffsetX(), this.target.getOffsetY());
   }

   public void drawWithOffset(Graphics view, int offsetX, int offsetY) {
      this.drawArea(view, this.target.getX(), this.target.getY(), this.target.getWidth(),
            this.target.getHeight(), offsetX, offsetY);
   }

   public void setTarget(ObservableBox target) {
      this.target = target;
   }

   public ObservableBox getTarget() {
      return this.target;
   }

   public void setTileCount(int columns, int rows) {
      this.columns = columns;
      this.rows = rows;
   }

   public int getColumns() {
      return this.columns;
   }

   protected void setTileSize(int tileWidth, int tileHeight) {
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      // Setting the size resets the bounds, so custom bounds must be set after setTileSize.
      this.resetBounds();
   }

   public int getRows() {
      return this.rows;
   }

   public int getTileWidth() {
      return this.tileWidth;
   }

   public int getTileHeight() {
      return this.tileHeight;
   }

   /**
    * The layer's pixel size, held in tileWidth and tileHeight: 20 columns of 16 pixels give 320.
    */
   public int getWidth() {
      return this.tileWidth;
   }

   public int getHeight() {
      return this.tileHeight;
   }

   public void setBounds(int minX, int minY, int maxX, int maxY) {
      this.minX = minX;
      this.maxX = maxX;
      this.minY = minY;
      this.maxY = maxY;
   }

   public void resetBounds() {
      this.setBounds(0, 0, this.tileWidth, this.tileHeight);
   }

   public int getMinX() {
      return this.minX;
   }

   public int getMaxX() {
      return this.maxX;
   }

   public int getMinY() {
      return this.minY;
   }

   public int getMaxY() {
      return this.maxY;
   }

   public boolean canClampX() {
      // X is clamped only if the target is no wider than the bounds; a wider target keeps its X.
      return this.target.getWidth() <= this.maxX - this.minX;
   }

   public void clampTarget() {
      this.clampX();
      this.clampY();
   }

   public void clampX() {
      if (!this.canClampX()) {
         return;
      }

      int x = this.target.getX();
      int width = this.target.getWidth();

      // With bounds 0 to 320 and width 240, x 100 ends at 340 and is pulled back to 80.
      if (x < this.minX) {
         x = this.minX;
      } else if (width <= this.maxX && x + width > this.maxX) {
         x = this.maxX - width;
      }

      this.target.setX(x);
   }

   public void clampY() {
      int y = this.target.getY();
      int height = this.target.getHeight();

      // Unlike clampX there is no fit check here; when height exceeds maxY only the lower bound
      // applies.
      if (y < this.minY) {
         y = this.minY;
      } else if (height <= this.maxY && y + height > this.maxY) {
         y = this.maxY - height;
      }

      this.target.setY(y);
   }

   public void wrapTarget() {
      this.wrapX();
      this.wrapY();
   }

   public void wrapX() {
      // Java's % keeps the dividend's sign, so with tileWidth 320 an x of -10 becomes 310; a zero
      // tileWidth throws ArithmeticException.
      int x = this.target.getX() % this.tileWidth;
      if (x < 0) {
         x += this.tileWidth;
      }

      this.target.setX(x);
   }

   public void wrapY() {
      int y = this.target.getY() % this.tileHeight;
      if (y < 0) {
         y += this.tileHeight;
      }

      this.target.setY(y);
   }

   public abstract int columnToX(int col);

   public abstract int rowToY(int row);

   public abstract int xToColumn(int x);

   public abstract int yToRow(int y);
}
