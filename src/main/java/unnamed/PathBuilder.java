package unnamed;

import java.util.Vector;

// ================================================================================
// Builds a horizontal or vertical path from polyline endpoints.
// ================================================================================
public class PathBuilder extends Chain {
    // ================================================================================
    // Source points and expanded path.
    // ================================================================================
    private Vector points;
    private Vector path;
    private int stepSize;
    
    // ================================================================================
    // Sets up an empty path builder.
    // ================================================================================
    public PathBuilder() {
        points = new Vector();
        stepSize = 1;
    }
    
    // ================================================================================
    // Adds one polyline point so its edges can be expanded into steps later.
    // ================================================================================
    public void addPoint(int x, int y) {
        Point point = new Point(x, y);
        points.addElement(point);
    }
    
    // ================================================================================
    // Sets the target interval used when edges are expanded into path steps.
    // ================================================================================
    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }
    
    // ================================================================================
    // Expands the current point list into a concrete movement path.
    // ================================================================================
    public void buildPath() {
        path = interpolate(points, stepSize);
    }
    
    // ================================================================================
    // Returns the expanded path length.
    // ================================================================================
    public int pathLength() {
        return path.size();
    }
    
    // ================================================================================
    // Returns one resolved path point by index.
    // ================================================================================
    public Point pointAt(int index) {
        return (Point) path.elementAt(index);
    }
    
    // ================================================================================
    // Expands horizontal and vertical edges between consecutive points into uniform steps.
    // Diagonal edges keep only their end point.
    // ================================================================================
    private Vector interpolate(Vector vector, int step) {
        Vector result = new Vector();
        int size = vector.size();
        // At least one point is needed, or this throws ArrayIndexOutOfBoundsException.
        result.addElement(vector.elementAt(0));
        for (int i = 1; i < size; i++) {
            Point prev = (Point) vector.elementAt(i - 1);
            Point next = (Point) vector.elementAt(i);
            int x1 = prev.x;
            int y1 = prev.y;
            int x2 = next.x;
            int y2 = next.y;
            // Horizontal edges are checked first, so a repeated point takes this branch. Its count
            // is -1, so no midpoints are added and the point appears twice.
            if (y1 == y2) {
                // From x 0 to 10 with step 3, the count is 3, giving 3, 6 and 9 followed by the
                // end point 10, so the last gap can be shorter than the step. With step 5 only 5
                // is added before 10.
                int count = segmentCount(Math.abs(x2 - x1), step);
                int dir = (x2 >= x1) ? step : -step;
                for (int k = 0; k < count; k++) {
                    Point mid = new Point();
                    mid.x = x1 + (k + 1) * dir;
                    mid.y = y1;
                    result.addElement(mid);
                }
            } else if (x1 == x2) {
                int count = segmentCount(Math.abs(y2 - y1), step);
                int dir = (y2 >= y1) ? step : -step;
                for (int k = 0; k < count; k++) {
                    Point mid = new Point();
                    mid.y = y1 + (k + 1) * dir;
                    mid.x = x1;
                    result.addElement(mid);
                }
            }
            result.addElement(new Point(x2, y2));
        }
        return result;
    }
    
    // ================================================================================
    // Returns how many intermediate samples should be inserted between two points.
    // ================================================================================
    private int segmentCount(int distance, int step) {
        // A step of 0 throws ArithmeticException. The count is reduced on exact division so the
        // end point is not added twice.
        int count = distance / step;
        if (distance % step == 0) {
            count--;
        }
        return count;
    }
    
    // ================================================================================
    // Creates a cursor sized to the expanded path.
    // ================================================================================
    public Cursor toPathArray() {
        // buildPath must have run first, since path is null until then.
        int count = pathLength();
        return new Cursor(count);
    }
}
