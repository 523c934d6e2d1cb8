/*
 * Map object that draws a cols-by-rows grid of its sprite image inside a fixed-size clipped
 * rectangle and scrolls that grid by stepX and stepY on each afterUpdate. load reads the extra
 * fields after the base record. update must run before afterUpdate or render, because it sizes the
 * platform and creates platformBox and platformSprite. When loopX or loopY is set, platformBox is
 * registered as an observer of the map's camera box.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MovingPlatform extends MapObject {
    private short cols;
    private short rows;
    private short stepX;
    private short stepY;
    private short startX;
    private short startY;
    private boolean loopX;
    private boolean loopY;
    private boolean fixedOnScreen;
    /**
     * Pixel width once fitSize has run. load stores either a negative value or a column count
     * here, and height likewise holds either a negative value or a row count.
     */
    private short width2;
    private short height;
    private ObservableBox platformBox;
    private TiledLayer platformSprite;
    
    public MovingPlatform() {
        type = 45;
        state = 0;
    }
    
    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        cols = stream.readShort();
        rows = stream.readShort();
        stepX = stream.readShort();
        stepY = stream.readShort();
        startX = stream.readShort();
        startY = stream.readShort();
        loopX = stream.readBoolean();
        loopY = stream.readBoolean();
        fixedOnScreen = stream.readBoolean();
        width2 = stream.readShort();
        height = stream.readShort();
    }
    
    public void update() {
        fitSize();
        alignBottom();
        adjustOffset();
        moveToCurrent();
        registerBounds();
        buildSprite();
    }
    
    private void fitSize() {
        // A negative size takes the image size, so -1 with a 24-pixel-wide image gives 24.
        // Otherwise, unless locked, the map converts the column or row count to pixels.
        if(width2 < 0) {
            width2 = (short) sprite.image.getWidth();
        } else if(!locked) {
            width2 = (short) Actor2.map.columnToX(width2);
        }
        if(height < 0) {
            height = (short) sprite.image.getHeight();
        } else if(!locked) {
            height = (short) Actor2.map.rowToY(height);
        }
    }
    
    private void adjustOffset() {
        // Uses the height already resolved by fitSize, which is why update calls fitSize first.
        super.actionBounds[0][1] -= height;
    }
    
    private void registerBounds() {
        Rect bounds = new Rect(0, 0, width2, height);
        mover.setBaseRectTo(bounds);
    }
    
    private void buildSprite() {
        platformBox = new ObservableBox(0, 0, width2, height);
        platformBox.setDivisorX(startX);
        platformBox.setDivisorY(startY);
        platformBox.setFollowX(loopX);
        platformBox.setFollowY(loopY);
        Image image = sprite.image;
        platformSprite = new TiledLayer();
        platformSprite.setTileWidth(image.getWidth());
        platformSprite.setTileHeight(image.getHeight());
        // The first index runs over cols. Every cell holds 1, so each cell shows the single image.
        short[][] cells = new short[cols][rows];
        for(int i = 0; i < cols; i++) {
            for(int j = 0; j < rows; j++) {
                cells[i][j] = 1;
            }
        }
        Image[] images = new Image[]{image};
        platformSprite.setTileGrid(images, cells);
        platformSprite.setTarget(platformBox);
        if(loopX || loopY) {
            Actor2.map.getTarget().addObserver(platformBox);
        }
    }
    
    protected void afterUpdate() {
        if(stepX != 0) {
            platformBox.moveX(stepX);
        }
        if(stepY != 0) {
            platformBox.moveY(stepY);
        }
    }
    
    public void render(Graphics graphics) {
        platformSprite.wrapTarget();
        int x = super.actionBounds[0][0];
        int y = super.actionBounds[0][1];
        // Fixed platforms use actionBounds directly as screen coordinates; all others are
        // converted through the camera box.
        if(!fixedOnScreen) {
            ObservableBox camera = Actor2.map.getTarget();
            x = camera.toScreenX(super.actionBounds[0][0]);
            y = camera.toScreenY(super.actionBounds[0][1]);
        }
        DrawUtil.pushClip(graphics);
        // clipRect intersects with the current clip, so pushClip and popClip put back the earlier
        // area for later drawing.
        graphics.clipRect(x, y, width2, height);
        platformSprite.drawWithOffset(graphics, x, y);
        DrawUtil.popClip(graphics);
    }
    
    public boolean isFixedOnScreen() {
        return fixedOnScreen;
    }
}
