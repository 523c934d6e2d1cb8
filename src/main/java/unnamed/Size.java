package unnamed;

// 2D size - simple width/height pair returned from measurement

public class Size {

    // Width and height dimensions
    public int width;
    public int height;

    /**
     * Leaves width and height at zero.
     */
    public Size() {
    }

    public Size(int width, int height) {
        set(width, height);
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
