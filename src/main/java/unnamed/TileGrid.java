/*
 * Lays out and draws a framed board of rows by columns of identical cells from one Sprite whose
 * frames have fixed roles: 0 to 3 are corners (top-left, top-right, bottom-right, bottom-left), 4
 * to 7 repeated edges (top, right, bottom, left), and 9 or 10 the cell. create stores the
 * parameters and runs layout once, deriving cell size, board size, padding, the rectangles and
 * per-row and per-column offsets; afterwards only setContentPosition moves the grid. draw paints
 * the cells first, then the border over them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TileGrid {

   private int rows;
   private int cols;
   private int spacingX;
   private int spacingY;
   private int marginTop;
   private int marginBottom;
   private int marginLeft;
   private int marginRight;
   private Sprite tileSet;
   private int tileIndex;
   private int cellWidth;
   private int cellHeight;
   private Rect contentRect;
   private Rect boardRect;
   private Rect innerRect;

   private int leftPad;
   private int rightPad;
   private int topPad;
   private int bottomPad;

   private int[] rowY;
   private int[] columnX;

   private int[] rowTops;
   private int[] columnLefts;

   private TileGrid() {
   }

   public static TileGrid create(Sprite grid, int rows, int cols, int spacingX, int spacingY,
         int top, int bottom, int left, int right, boolean large) {
      TileGrid grid2 = new TileGrid();

      grid2.rows = rows;
      grid2.cols = cols;
      grid2.tileSet = grid;
      grid2.marginTop = top;
      grid2.marginBottom = bottom;
      grid2.marginLeft = left;
      grid2.marginRight = right;
      grid2.spacingX = spacingX;
      grid2.spacingY = spacingY;
      // large selects frame 10 as the cell, otherwise frame 9; its size sets every cell's size.
      grid2.tileIndex = large ? 10 : 9;
      grid2.layout();
      return grid2;
   }

   public Rect getOuterRect() {
      Rect rect = new Rect();

      // The cell area translated by the content position, in the coordinates used for drawing.
      rect.x = this.contentRect.x + this.innerRect.x;
      rect.y = this.contentRect.y + this.innerRect.y;
      rect.width = this.innerRect.width;
      rect.height = this.innerRect.height;
      return rect;
   }

   public Rect getContentRect() {
      return this.contentRect;
   }

   public int getCellWidth() {
      return this.cellWidth;
   }

   public int getCellHeight() {
      return this.cellHeight;
   }

   private void layout() {
      Rect cellRect = this.tileSet.makeFrameAt(this.tileIndex);
      this.cellWidth = cellRect.width;
      this.cellHeight = cellRect.height;

      // Columns are separated by spacingY and rows by spacingX: 3 columns of width 20, spacingY 2
      // and margins of 4 each give 8 + 60 + 4 = 72.
      int boardWidth = this.marginLeft + this.marginRight + (this.cellWidth * this.cols
            + (this.spacingY * (this.cols - 1)));
      int boardHeight = this.marginTop + this.marginBottom + (this.cellHeight * this.rows
            + (this.spacingX * (this.rows - 1)));

      // The board starts at (0, 0); layoutRects later moves it inside the padding but keeps this
      // size, which computeClipTiles also reads.
      this.boardRect = new Rect(0, 0, boardWidth, boardHeight);
      this.layoutRects();
      this.computeClipTiles();
      this.computeOffsets();
   }

   private void layoutRects() {
      this.computePadding();
      this.contentRect = new Rect();
      // The content rectangle is the board grown by the padding so overhanging corners fit; the
      // board sits at (leftPad, topPad) inside it and the cell area is the board less its margins.
      this.contentRect.width = this.boardRect.width + this.leftPad + this.rightPad;
      this.contentRect.height = this.boardRect.height + this.topPad + this.bottomPad;
      this.contentRect.x = 0;
      this.contentRect.y = 0;
      this.boardRect.x = this.leftPad;
      this.boardRect.y = this.topPad;
      this.innerRect = new Rect();
      this.innerRect.x = this.leftPad + this.marginLeft;
      this.innerRect.y = this.topPad + this.marginTop;
      this.innerRect.width = this.boardRect.width - this.marginLeft - this.marginRight;
      this.innerRect.height = this.boardRect.height - this.marginTop - this.marginBottom;
   }

   private void computePadding() {
      int topLimit0 = this.tileSet.makeFrameAt(0).x;
      int topLimit1 = this.tileSet.makeFrameAt(0).y;
      int bottomLimit1 = this.tileSet.makeFrameAt(1).x + this.tileSet.makeFrameAt(1).width;
      int bottomLimit2 = this.tileSet.makeFrameAt(1).y;
      int leftLimit1 = this.tileSet.makeFrameAt(2).x + this.tileSet.makeFrameAt(2).width;
      int leftLimit2 = this.tileSet.makeFrameAt(2).y + this.tileSet.makeFrameAt(2).height;
      int rightLimit1 = this.tileSet.makeFrameAt(3).x;
      int rightLimit2 = this.tileSet.makeFrameAt(3).y + this.tileSet.makeFrameAt(3).height;

      // Corner frame offsets are relative to the point each corner is drawn at: left padding is
      // how far the top-left or bottom-left corner reaches left, so x values -6 and -4 give 6;
      // right and bottom padding are the farthest right and bottom extents of the corners on those
      // sides.
      this.leftPad = -Math.min(topLimit0, rightLimit1);
      this.rightPad = Math.max(bottomLimit1, leftLimit1);
      this.topPad = -Math.min(topLimit1, bottomLimit2);
      this.bottomPad = Math.max(rightLimit2, leftLimit2);
   }

   private void computeClipTiles() {
      int tileHeight = this.tileSet.makeFrameAt(7).height;
      int tileWidth = this.tileSet.makeFrameAt(4).width;
      // One extra edge tile covers the remainder, which the clip cuts off: a board 50 high with
      // 16-pixel tiles gets tops 0, 16, 32 and 48. A zero-sized edge frame would divide by zero.
      int limitRow = this.boardRect.height / tileHeight + 1;
      int limitCol = this.boardRect.width / tileWidth + 1;

      this.rowTops = new int[limitRow];

      int rowCount;
      for(rowCount = 0; rowCount < limitRow; ++rowCount) {
         this.rowTops[rowCount] = tileHeight * rowCount;
      }

      this.columnLefts = new int[limitCol];

      for(rowCount = 0; rowCount < limitCol; ++rowCount) {
         this.columnLefts[rowCount] = tileWidth * rowCount;
      }

   }

   private void computeOffsets() {
      this.rowY = new int[this.rows];

      int row;
      for(row = 0; row < this.rows; ++row) {
         // Cell rows step by cell height plus spacingX: height 20 with spacing 2 gives 0, 22, 44.
         this.rowY[row] = (this.spacingX + this.cellHeight) * row;
      }

      this.columnX = new int[this.cols];

      for(row = 0; row < this.cols; ++row) {
         this.columnX[row] = (this.spacingY + this.cellWidth) * row;
      }

   }

   public int[] getColumnX() {
      return this.columnX;
   }

   public int[] getRowY() {
      return this.rowY;
   }

   public void setContentPosition(int x, int y) {
      this.contentRect.x = x;
      this.contentRect.y = y;
   }

   public void draw(Graphics view) {
      this.drawCells(view);
      this.drawTiles(view);
   }

   public void drawTiles(Graphics view) {
      int originX = this.contentRect.x;
      int originY = this.contentRect.y;
      int boardX = originX + this.boardRect.x;
      int boardY = originY + this.boardRect.y;

      DrawUtil.pushClip(view);
      // setClip replaces the current clip, so left and right edges are cut only to the board's
      // height and may draw anywhere across the screen width.
      view.setClip(0, boardY, ScreenConfig.screenWidth, this.boardRect.height);

      int i;
      for(i = 0; i < this.rowTops.length; ++i) {
         this.tileSet.paintFrame(view, 7, 0, boardX, boardY + this.rowTops[i]);
         this.tileSet.paintFrame(view, 5, 0, boardX + this.boardRect.width,
               boardY + this.rowTops[i]);
      }

      // The second clip limits the top and bottom edges to the board's width.
      view.setClip(boardX, 0, this.boardRect.width, ScreenConfig.screenHeight);

      for(i = 0; i < this.columnLefts.length; ++i) {
         this.tileSet.paintFrame(view, 4, 0, boardX + this.columnLefts[i], boardY);
         this.tileSet.paintFrame(view, 6, 0, boardX + this.columnLefts[i],
               boardY + this.boardRect.height);
      }

      DrawUtil.popClip(view);
      // Corners are painted after the clip is restored so they cover the edge ends and can
      // overhang into the padding.
      this.tileSet.paintFrame(view, 0, 0, boardX, boardY);
      this.tileSet.paintFrame(view, 1, 0, boardX + this.boardRect.width, boardY);
      this.tileSet.paintFrame(view, 2, 0, boardX + this.boardRect.width,
            boardY + this.boardRect.height);
      this.tileSet.paintFrame(view, 3, 0, boardX, boardY + this.boardRect.height);
   }

   private void drawCells(Graphics view) {
      // Cells start at the content position plus padding plus margin.
      int startX = this.contentRect.x + this.innerRect.x;
      int startY = this.contentRect.y + this.innerRect.y;

      for(int row = 0; row < this.rows; ++row) {
         int rowPos = this.rowY[row] + startY;

         for(int col = 0; col < this.cols; ++col) {
            int colPos = this.columnX[col] + startX;
            this.tileSet.paintFrame(view, this.tileIndex, 0, colPos, rowPos);
         }
      }

   }
}
