/*
 * A filled quadrilateral on the map. Its four corners come either from loaded cell coordinates,
 * which update converts to pixels, or from pixel coordinates given to setPoints, which locks them
 * against that conversion. Each change rebuilds the axis-aligned bounding rectangle. render maps
 * the corners to screen space through the map's target and fills them with the colour that setType
 * derives from an RGB value and a percent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A four-cornered shape. Its corners are stored in actionBounds as four [x, y] short pairs, and bounds
 * is rebuilt whenever they change.
 */
public class QuadSprite extends MapObject {
    private int color;
    private Rect bounds;

    public QuadSprite() {
        this.type = 42;
        this.state = 0;
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        // The int read here is passed as the RGB colour, and the percent loaded by the superclass
        // as its alpha.
        this.setType(stream.readInt(), this.health);
    }

    public void update() {
        // Unlocked corners are rewritten in place from cell to pixel coordinates.
        if (!this.locked) {
            this.storeScaledPoints(
                    super.actionBounds[0][0], super.actionBounds[0][1],
                    super.actionBounds[1][0], super.actionBounds[1][1],
                    super.actionBounds[2][0], super.actionBounds[2][1],
                    super.actionBounds[3][0], super.actionBounds[3][1]);
        }
        this.computeBounds();
    }

    public void setPoints(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Fresh arrays let setPoints work whether or not load supplied corners.
        this.allocPoints();
        this.storePoints(x1, y1, x2, y2, x3, y3, x4, y4);
        this.locked = true;
        this.computeBounds();
    }

    public void setType(int rgb, int percent) {
        this.color = MathUtil.divide(percent, rgb);
        // Enabled only at a percent of exactly 100.
        this.enabled = percent == 100;
    }

    private void allocPoints() {
        int quadCount = 4;
        super.actionBounds = new short[quadCount][];
        for (int i = 0; i < quadCount; i++) {
            super.actionBounds[i] = new short[2];
        }
    }

    private void storePoints(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        super.actionBounds[0][0] = (short) x1;
        super.actionBounds[0][1] = (short) y1;
        super.actionBounds[1][0] = (short) x2;
        super.actionBounds[1][1] = (short) y2;
        super.actionBounds[2][0] = (short) x3;
        super.actionBounds[2][1] = (short) y3;
        super.actionBounds[3][0] = (short) x4;
        super.actionBounds[3][1] = (short) y4;
    }

    /**
     * Corner 0 stays at its converted point, corner 1 moves one cell width right, corner 2 one
     * cell height down and corner 3 both, so four corners naming the same cell still span one cell
     * width and height.
     */
    private void storeScaledPoints(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        TileMap map = Actor2.map;
        super.actionBounds[0][0] = (short) map.columnToX(x1);
        super.actionBounds[0][1] = (short) map.rowToY(y1);
        super.actionBounds[1][0] = (short) map.columnToX(x2);
        super.actionBounds[1][1] = (short) map.rowToY(y2);
        super.actionBounds[2][0] = (short) map.columnToX(x3);
        super.actionBounds[2][1] = (short) map.rowToY(y3);
        super.actionBounds[3][0] = (short) map.columnToX(x4);
        super.actionBounds[3][1] = (short) map.rowToY(y4);

        short offsetX = (short) map.getCellWidth();
        short offsetY = (short) map.getCellHeight();
        super.actionBounds[1][0] += offsetX;
        super.actionBounds[2][1] += offsetY;
        super.actionBounds[3][0] += offsetX;
        super.actionBounds[3][1] += offsetY;
    }

    private void computeBounds() {
        short minX = super.actionBounds[0][0];
        short minY = super.actionBounds[0][1];
        short maxX = minX;
        short maxY = minY;
        // Corner 0 seeds the extremes, so the loop starts at 1; the else-if is enough because a
        // value below the minimum can't also exceed the maximum.
        for (int i = 1; i < super.actionBounds.length; i++) {
            short px = super.actionBounds[i][0];
            short py = super.actionBounds[i][1];
            if (px < minX) {
                minX = px;
            } else if (px > maxX) {
                maxX = px;
            }
            if (py < minY) {
                minY = py;
            } else if (py > maxY) {
                maxY = py;
            }
        }
        // Width and height are the extent, so corners sharing one x give a zero width.
        this.bounds = new Rect(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Returns the Rect instance that computeBounds last built, shared with the caller.
     */
    public Rect getBoundsCopy() {
        return this.bounds;
    }

    public void render(Graphics g) {
        ObservableBox target = Actor2.map.getTarget();
        int x1 = target.toScreenX(super.actionBounds[0][0]);
        int y1 = target.toScreenY(super.actionBounds[0][1]);
        int x2 = target.toScreenX(super.actionBounds[1][0]);
        int y2 = target.toScreenY(super.actionBounds[1][1]);
        int x3 = target.toScreenX(super.actionBounds[2][0]);
        int y3 = target.toScreenY(super.actionBounds[2][1]);
        int x4 = target.toScreenX(super.actionBounds[3][0]);
        int y4 = target.toScreenY(super.actionBounds[3][1]);
        // Corners are passed as 0, 1, 3, 2 so the outline runs top-left, top-right, bottom-right,
        // bottom-left for the layout that storeScaledPoints produces.
        DrawUtil.fillQuad(g, x1, y1, x2, y2, x4, y4, x3, y3, this.color);
    }

    public boolean isBlockedAt(int position) {
        return this.applyMode(position);
    }
}
