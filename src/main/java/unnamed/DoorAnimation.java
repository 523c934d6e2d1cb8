/*
 * Plays a two-part door transition on a white screen. Both sprites share one image and one set of
 * sprite data from archive "/r0": the open sprite starts on frame 0 and the close sprite on frame
 * 1. Each paint call draws the sprites and advances them one step, and update checks isLastStep to
 * move phase from 1 (opening) to 2 (opening plus closing) to 3 (fixed end pose), where isFinished
 * becomes true. paintStaticDoor draws the end pose without running the sequence.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DoorAnimation {

    private Sprite openSprite;
    private Sprite closeSprite;
    private byte phase;
    private boolean finished;

    public DoorAnimation() {
        loadSprites();
        phase = 1;
    }

    private void loadSprites() {
        // The resources come back in request order, so index 0 is the image and index 1 is the
        // sprite data.
        ResourceArchive archive = new ResourceArchive("/r0", false);

        MediaResource[] resources = archive.loadResources(new String[]{
            "gf.png",
            "gf.sprite"
        });
        Image sheet = resources[0].toImage();
        SpriteSheet assets = new SpriteSheet(resources[1]);
        openSprite = new Sprite(sheet, assets);
        openSprite.setFrame(0);
        closeSprite = new Sprite(sheet, assets);
        closeSprite.setFrame(1);
    }

    public void update() {
        switch (phase) {
            case 1:
                if (openSprite.isLastStep()) {
                    // The open sprite moves to frame 2 before phase 2 starts, so in phase 2 it
                    // keeps playing that frame underneath the closing sprite.
                    openSprite.setFrame(2);
                    phase = 2;
                }
                break;
            case 2:
                if (closeSprite.isLastStep()) {
                    // Phase 3 is terminal: update has no case for it, so finished stays true.
                    phase = 3;
                    finished = true;
                }
                break;
        }
    }

    public void paint(Graphics output, int tileX, int tileY) {
        DrawUtil.fillScreen(output, 0xFFFFFF);
        // Every phase draws at the same shifted y.
        int drawY = toLocalY(tileY);
        switch (phase) {
            case 1:
                paintOpening(output, tileX, drawY);
                break;
            case 2:
                paintOpening(output, tileX, drawY);
                paintClosing(output, tileX, drawY);
                break;
            case 3:
                paintStatic(output, tileX, drawY);
                break;
        }
    }

    private int toLocalY(int ty) {
        // Shifts drawing up by 24 pixels, for example tileY 100 draws at 76; the assignment only
        // changes the local copy.
        return ty -= 24;
    }

    private void paintOpening(Graphics output, int tileX, int tileY) {
        int currentFrame = this.openSprite.getCurrentFrameId();
        // Frame ids 9 through 14 get a filled rectangle, in colour 8702761, behind the sprite; it
        // is taken from block 0 of that frame.
        if (currentFrame + 1 >= 10 && currentFrame + 1 <= 15) {
            output.setColor(8702761);
            Rect fill = this.openSprite.data.getBlockRect(currentFrame, 0);
            fill.fillOffset(output, tileX, tileY);
        }
        openSprite.paint(output, tileX, tileY);
        // The step advances only here, so update sees the last step only after enough paint calls;
        // calling update without paint never moves the phase.
        openSprite.nextStep();
    }

    private void paintClosing(Graphics output, int tileX, int tileY) {
        closeSprite.paint(output, tileX, tileY);
        closeSprite.nextStep();
    }

    private void paintStatic(Graphics output, int tileX, int tileY) {
        // The end pose is two fixed frames, 15 from the open sprite and 30 from the close sprite,
        // so it does not depend on where either animation stopped.
        openSprite.paintFrame(output, 15, 0, tileX, tileY);
        closeSprite.paintFrame(output, 30, 0, tileX, tileY);
    }

    public void paintStaticDoor(Graphics output, int tileX, int tileY) {
        paintStatic(output, tileX, toLocalY(tileY));
    }

    public boolean isFinished() {
        return finished;
    }
}
