/*
 * Draws an animated arrow at a map position, using one of two sprite templates that loadSprites
 * reads from the "/r12" archive into static fields shared by all arrows. An arrow is built with a
 * type, and initSprite then makes its Sprite from the template for that type, so loadSprites must
 * have run first. setAnimationFrame turns a stage number into a frame and frame-data pair for that
 * type. paint converts the stored map position to screen coordinates through Actor.map, draws, and
 * advances the animation by one step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CannonArrow {

    /**
     * Template for type 0; null until loadSprites runs and again after releaseSprites.
     */
    private static Sprite shootSprite;
    private static Sprite rotateSprite;

    /**
     * 0 uses the shoot template and table, 1 and 2 the rotate template with separate frame tables;
     * other values match no case.
     */
    private byte arrowType;
    private Sprite sprite;
    private short posX;
    private short posY;
    /**
     * Starts false, so paint skips the arrow until initSprite or show runs.
     */
    private boolean visible;

    public static void loadSprites() {
        ResourceArchive loader = new ResourceArchive("/r12", false);

        // All four files are read on every call, even when both templates already exist; results
        // come back in request order, so the image at index 0 or 2 pairs with the sheet right
        // after it.
        MediaResource[] resources = loader.loadResources(new String[]{
                "cannonShootArrow.png", "cannonShootArrow.sprite",
                "cannonRotateArrow.png", "cannonRotateArrow.sprite"
        });

        // Only an empty slot is filled, so repeated calls keep the first templates.
        if (shootSprite == null) {
            Image img = resources[0].toImage();
            SpriteSheet sheet = new SpriteSheet(resources[1]);
            shootSprite = new Sprite(img, sheet);
        }

        if (rotateSprite == null) {
            Image img = resources[2].toImage();
            SpriteSheet sheet = new SpriteSheet(resources[3]);
            rotateSprite = new Sprite(img, sheet);
        }
    }

    /**
     * Arrows already initialised keep their Sprite objects; initSprite needs loadSprites again
     * before it can build new ones.
     */
    public static void releaseSprites() {
        shootSprite = null;
        rotateSprite = null;
    }

    public CannonArrow(byte type) {
        this.arrowType = type;
    }

    /**
     * Must follow loadSprites, and makes the arrow visible once its sprite exists.
     */
    public void initSprite() {
        byte type = this.arrowType;
        switch (type) {
            case 0: {
                this.sprite = new Sprite(shootSprite);
                break;
            }
            case 1:
            case 2: {
                this.sprite = new Sprite(rotateSprite);
                break;
            }
        }

        this.show();
    }

    /**
     * Coordinates are narrowed to short, so values outside -32768..32767 wrap around.
     */
    public void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    /**
     * Stages missing from a type's table, such as 0 or 2, fall back to frame 0 with frame data 0.
     * Example: a type 1 arrow at stage 3 gets frame 7 and frame data 1.
     */
    public void setAnimationFrame(byte stage) {
        byte type = this.arrowType;
        switch (type) {
            case 0: {
                this.applyShootFrame(stage);
                break;
            }
            case 1: {
                this.applyRotateFrame(stage);
                break;
            }
            case 2: {
                this.applyOtherFrame(stage);
                break;
            }
        }
    }

    public void show() {
        this.visible = true;
    }

    public void hide() {
        this.visible = false;
    }

    public void paint(Graphics g) {
        if (!this.visible) {
            return;
        }

        ObservableBox scroll = Actor.map.getTarget();
        int screenX = scroll.toScreenX(this.posX);
        int screenY = scroll.toScreenY(this.posY);

        this.sprite.paint(g, screenX, screenY);
        // Advancing only after a visible draw means a hidden arrow's animation stays where it was.
        this.sprite.nextStep();
    }

    private void applyShootFrame(byte stage) {
        int frame = 0;
        int frameData = 0;

        switch (stage) {
            case 1: {
                frame = 1;
                break;
            }
            case 3: {
                frame = 0;
                frameData = 2;
                break;
            }
            case 4: {
                frame = 0;
                frameData = 0;
                break;
            }
            case 5: {
                frame = 2;
                frameData = 2;
                break;
            }
            case 6: {
                frame = 2;
                frameData = 0;
                break;
            }
        }

        this.sprite.setFrame(frame);
        this.sprite.setCurrentFrameData(frameData);
    }

    private void applyRotateFrame(byte stage) {
        int frame = 0;
        int frameData = 0;

        switch (stage) {
            case 1: {
                frame = 0;
                break;
            }
            case 3: {
                frame = 7;
                frameData = 1;
                break;
            }
            case 4: {
                frame = 6;
                frameData = 0;
                break;
            }
            case 5: {
                frame = 4;
                frameData = 0;
                break;
            }
            case 6: {
                frame = 2;
                frameData = 0;
                break;
            }
        }

        this.sprite.setFrame(frame);
        this.sprite.setCurrentFrameData(frameData);
    }

    private void applyOtherFrame(byte stage) {
        int frame = 0;
        int frameData = 0;

        switch (stage) {
            case 1: {
                frame = 1;
                break;
            }
            case 3: {
                frame = 7;
                frameData = 0;
                break;
            }
            case 4: {
                frame = 6;
                frameData = 1;
                break;
            }
            case 5: {
                frame = 5;
                frameData = 0;
                break;
            }
            case 6: {
                frame = 3;
                frameData = 0;
                break;
            }
        }

        this.sprite.setFrame(frame);
        this.sprite.setCurrentFrameData(frameData);
    }
}
