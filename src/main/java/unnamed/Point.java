/*
 * Mutable integer 2D point with translation, eight axis-aligned flips and swaps, and equality on x
 * and y.
 */
package unnamed;

public class Point 
{
    public int x;
    public int y;

    public Point()
    {
        this(0, 0);
    }

    public Point(int x, int y) 
    {
        setLocation(x, y);
    }

    public void setLocation(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void translate(int dx, int dy) 
    {
        x += dx;
        y += dy;
    }

    /**
     * Cases 0 to 3 negate neither, y, x or both. Cases 4 to 7 swap x and y, then negate neither,
     * the new x, the new y or both, so (2, 5) becomes (-5, 2) in case 5. Any other value leaves
     * the point unchanged.
     */
    public void rotate(int rotation)
    {
        // Both old coordinates are read before setLocation, so a swap never uses a half-updated
        // value.
        int nx = this.x;
        int ny = this.y;

        switch (rotation)
        {
            case 0: 
                nx =  this.x; 
                ny = this.y; 
                break;
                
            case 1: 
                nx =  this.x; 
                ny = -this.y; 
                break;
                
            case 2: 
                nx = -this.x; 
                ny =  this.y; 
                break;
                
            case 3: 
                nx = -this.x; 
                ny = -this.y; 
                break;
                
            case 4:
                nx =  this.y; 
                ny =  this.x; 
                break;
                
            case 5: 
                nx = -this.y; 
                ny =  this.x; 
                break;
                
            case 6: 
                nx =  this.y; 
                ny = -this.x; 
                break;
                
            case 7: 
                nx = -this.y; 
                ny = -this.x; 
                break;
        }

        setLocation(nx, ny);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) 
        {
            return true;
        }
        if (o == null) 
        {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a plain Point with
        // the same coordinates.
        if (getClass() != o.getClass()) 
        {
            return false;
        }
        
        Point other = (Point) o;
        return x == other.x && y == other.y;
    }
}
