package unnamed;

public class PageLayout{

    private RingWindow pages;
    private int cellSize;
    private int gap;
    private int centerX;
    private int top;
    private Rect area;

    // Create layout: area->center->visible window. gap is spacing between pages.
    public PageLayout(Rect area, int numPages, int cellSize, int gap){
        this.area = new Rect(area);
        this.cellSize = cellSize;
        this.gap = gap;
        // The added gap covers the missing gap after the last page. For example, height 100, cell
        // 20 and gap 5 give 105 / 25 = 4 pages, capped at numPages.
        int viewSize = Math.min((area.height + this.gap) / (this.cellSize + this.gap), numPages);
        int stripHeight = ErrorLog.computeHeight(this.cellSize, this.gap, viewSize); // total strip height in pixels
        this.centerX = area.x + area.width / 2;
        // If the strip is taller than the area, top lands above area.y.
        this.top = area.y + (area.height - stripHeight) / 2; // vertically centered in area
        this.pages = new RingWindow(numPages, viewSize);
    }

    public int getCenterX(){
        return centerX;
    }

    /**
     * Returns the Y of the page's top, relative to the first page of the visible window.
     */
    public int pageX(int pageIndex){
        int first = pages.getWindowStart();
        // With window start 2 and index 5, the page sits 3 * (cellSize + gap) below top.
        int winIndex = pageIndex - first; // negative=above top, >=viewSize=below window
        return top + winIndex * (cellSize + gap);
    }

    /** Returns the Y of the page's center. */
    public int pageCenterX(int pageIndex){
        // Half a cell, for example 10 for a cell size of 20.
        return pageX(pageIndex) + (cellSize >> 1);
    }

    public RingWindow getPages(){
        return pages;
    }

}
