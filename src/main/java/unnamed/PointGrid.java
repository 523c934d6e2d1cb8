package unnamed;

/**
 * Grid of rows x cols points, built lazily on first access after any change to the origin.
 */
public class PointGrid {
    private Point[][] points;
    private int rows;
    private int cols;

    private int originX;
    private int originY;

    private int stepY;
    private int stepX;
    private int marginX;
    private int marginY;

    private boolean dirty = true;

    /**
     * Creates a new PointGrid with the specified dimensions.
     *
     * @param size Number of rows in the grid.
     * @param cols Number of columns in the grid.
     */
    public PointGrid(int size, int cols) {
        this.rows = size;
        this.cols = cols;
        // Entries stay null until the first getPoint triggers rebuild.
        this.points = new Point[this.rows][this.cols];
    }

    /**
     * Sets the grid's x and y values and marks the grid for rebuild.
     *
     * @param originX The x value of the grid.
     * @param originY The y value of the grid.
     */
    public void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
        dirty = true;
    }


    /**
     * Rebuilds the grid points from the step, margin, and origin values.
     */
    private void rebuild() {
        // The origin is added to the spacing, not to the position. Example: origin 10 and step 20
        // give spacing 30, so column 2 sits at 60 plus the margin.
        int stepX = originX + this.stepX;
        int stepY = originY + this.stepY;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Each rebuild allocates fresh Points. Points returned earlier keep their old
                // values.
                points[row][col] = new Point();
                points[row][col].x = stepX * col + marginX;
                points[row][col].y = stepY * row + marginY;
            }
        }
    }

    /**
     * Returns the point at the specified row and column.
     * Triggers a lazy rebuild if the grid geometry has changed.
     *
     * @param row The row index.
     * @param col The column index.
     * @return A Point representing the grid position.
     */
    public Point getPoint(int row, int col) {
        if (dirty) {
            rebuild();
            dirty = false;
        }

        return points[row][col];
    }

    /**
     * Returns a Rect for the cell at the specified row and column,
     * built from the cell's point and the grid's x and y values.
     *
     * @param row The row index.
     * @param col The column index.
     * @return A Rect for the cell.
     */
    public Rect getCell(int row, int col) {
        Point point = this.getPoint(row, col);
        return new Rect(point, originX, originY);
    }

    /**
     * Returns a Rect for the cell at the specified flat index.
     * The index is interpreted as row-major order.
     *
     * @param index The flat index of the cell.
     * @return A Rect representing the cell.
     */
    public Rect getCellByIndex(int index) {
        // Row-major. Example: cols 3, index 7 gives row 2, col 1. cols 0 divides by zero, and an
        // index past rows*cols throws in getPoint.
        return this.getCell(this.rowOf(index), this.colOf(index));
    }

    /**
     * Computes the row index from a flat index.
     */
    private int rowOf(int index) {
        return index / cols;
    }

    /**
     * Computes the column index from a flat index.
     */
    private int colOf(int index) {
        return index % cols;
    }

    /**
     * Returns the number of cells, rows times columns.
     */
    public int getCellCount() {
        return rows * cols;
    }

    /**
     * Returns the grid's x value.
     */
    public int getOriginX() {
        return originX;
    }

    /**
     * Returns the grid's y value.
     */
    public int getOriginY() {
        return originY;
    }

}
