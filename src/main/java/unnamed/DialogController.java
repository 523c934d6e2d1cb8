/*
 * Shows a scripted dialog. load reads entries of id, label and text lines from an archive entry
 * into a TextPager, and start(id, mode) finds one entry, lays out its box for mode 1 or the other
 * layout, colours the TextRenderer and pages the text. updateStep then drives a small step machine
 * each tick, paint draws the current step, and update asks a running dialog to close. setPanel and
 * setListener must be called before start, and loadResources before a non-mode-1 dialog runs,
 * because its border sprite and head image are static and shared by all instances.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogController {
    /**
     * ids[i] and labels[i] describe the entry whose lines are paragraph i of sequence, because
     * load fills all three in file order.
     */
    private short[] ids;
    private String[] labels;
    private TextPager sequence;
    private byte mode;
    private boolean showTop;
    private byte topId;
    private short topValue;
    private boolean showBottom;
    private byte bottomId;
    private short bottomValue;
    /**
     * 0 means idle; 1 to 4 are the opening, text, pause and closing phases, with the pause used
     * only outside mode 1.
     */
    private byte step = 0;
    /**
     * Counts ticks between pages: upward to 10 in mode 1's step 2, downward from 10 in the other
     * mode's step 3.
     */
    private byte timer;
    private Rect boxRect;
    /**
     * Relative to the box corner. Outside mode 1 its y is negative, so the text is drawn above the
     * box.
     */
    private Rect innerRect;
    private TextRenderer panel;
    private TextWrapper style;
    /**
     * Animates the mode 1 box; paintMode1 draws the frame at this piece's position, not at
     * boxRect.
     */
    private ChoicePanel piece = new ChoicePanel();
    private static Sprite sprites;
    private static Image headImage;

    /**
     * The archive is read on each call, but the static fields are set only while sprites is null,
     * so a later call keeps the images from the first one.
     */
    public static void loadResources() {
        MediaResource[] resources = (new ResourceArchive("/r12", false)).loadResources(new String[]{"dlgBorder.png", "dlgBorder.sprite", "head.png"});
        if (sprites == null) {
            Image borderImage = resources[0].toImage();
            SpriteSheet sheet = new SpriteSheet(resources[1]);
            sprites = new Sprite(borderImage, sheet);
            headImage = resources[2].toImage();
        }

    }

    public static void releaseResources() {
        sprites = null;
        headImage = null;
    }

    public DialogController() {
        boxRect = new Rect();
        innerRect = new Rect();
    }

    /**
     * Format: a short count, then per entry a short id, a UTF label, a short line count and that
     * many UTF lines. Each entry's lines become one paragraph. A read failure is logged rather
     * than thrown.
     */
    public void load(String archivePath, String entryName) {
        try {
            MediaResource resource = (new ResourceArchive(archivePath, false)).loadResource(entryName);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resource.getData()));
            short count = in.readShort();
            ids = new short[count];
            labels = new String[count];
            sequence = new TextPager();

            for(int i = 0; i < count; ++i) {
                ids[i] = in.readShort();
                labels[i] = in.readUTF();
                short lineCount = in.readShort();
                String[] lines = new String[lineCount];

                for(int j = 0; j < lineCount; ++j) {
                    lines[j] = in.readUTF();
                }

                sequence.addParagraph(lines);
            }

	            in.close();
	        } catch (IOException e) {
            ErrorLog.log(e);
        }

    }

    public void setPanel(TextRenderer panel) {
        this.panel = panel;
    }

    public void setListener(TextWrapper style) {
        this.style = style;
    }

    public boolean isModeOne() {
        return mode == 1;
    }

    /**
     * Returns -1 when nothing is loaded or the id is absent; with duplicate ids the first one
     * wins.
     */
    private int indexOfId(int id) {
        if (ids != null) {
            for(int i = 0; i < ids.length; ++i) {
                if (ids[i] == id) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns false and leaves all state untouched when the id is unknown; otherwise any running
     * dialog is restarted from step 0.
     */
    public boolean start(int id, byte newMode) {
        int index = indexOfId(id);
        if (index != -1) {
            step = 0;
            mode = newMode;
            if (newMode == 1) {
		                // The box is inset 8 from each side and is 70 high, with a text area inset
		                // 6 all round. On a 240-wide screen that gives a 224 by 70 box and 212 by
		                // 58 of text.
		                boxRect.x = 8;
		                boxRect.y = (short) Dialog.getInstance().centerY(70) - 16;
		                boxRect.width = ScreenConfig.screenWidth - boxRect.x * 2;
		                boxRect.height = 70;
		                innerRect.x = 6;
		                innerRect.y = 6;
		                innerRect.width = boxRect.width - innerRect.x * 2;
		                innerRect.height = boxRect.height - innerRect.y * 2;
		                piece.setOriginX(boxRect.x);
		                piece.setOriginY(boxRect.y);
            } else {
		                // The box stays fixed at (8,140) and the text area starts 84 in and
		                // reaches above the box. Resolution 13 gives 240 by 73 at 81 above,
		                // resolution 12 gives 190 by 61 at 95 above, and any other gives 138 by 61
		                // at 67 above.
		                boxRect.x = 8;
		                boxRect.y = 140;
		                byte inset = 80;
		                int top = 67;
		                byte height = 61;
		                int width = 218 - inset;
		                if (ScreenConfig.resolutionIndex == 13) {
		                    top = 81;
		                    height = 73;
		                    width = 320 - inset;
		                } else if (ScreenConfig.resolutionIndex == 12) {
		                    top = 95;
		                    width = 270 - inset;
		                }

		                innerRect.setRect(4 + inset, -top, width, height);
            }

            applyColors(newMode);
            // The style and the text area size must be set before layout, which pages the chosen
            // paragraph to fit innerRect.
            sequence.setStyle(style, innerRect.width, innerRect.height);
            sequence.layout(index);
            // Mode 1 skips the slide-in of step 1 and goes straight to showing text.
            if (newMode == 1) {
                stepLocked();
            } else {
                beginMode0();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the text colour depends on the mode; outline, highlight and effect are the same for
     * both.
     */
    public void applyColors(byte colorMode) {
        if (colorMode == 1) {
            panel.setTextColor(13817245);
        } else {
            panel.setTextColor(5978403);
        }

        panel.setOutlineColor(3750201);
        panel.setHighlightColor(8421504);
        panel.setEffect((byte)0);
    }

    private void refreshPanel() {
        TextLayout page = sequence.current();
        panel.setPage(page);
    }

    public boolean isRunning() {
        return step != 0;
    }

    private void updateMode() {
        if (mode == 1) {
            stepRelease();
        } else {
            beginRelease();
        }

    }

    /**
     * Calling this on a running dialog starts its closing phase. A dialog already at step 4 is
     * left alone, so its closing animation is not restarted.
     */
    public void update() {
        if (isRunning()) {
            if (step != 4) {
                updateMode();
            }

        }
    }

    /**
     * After this isRunning is false, so paint, update and updateStep do nothing until the next
     * start.
     */
    public void reset() {
        sequence.clear();
        step = 0;
    }

    public void updateStep() {
        if (isRunning()) {
            if (mode == 1) {
                runStep();
            } else {
                stepCheck();
            }

        }
    }

    /**
     * The value passed on is the one given to setTop; finishBottom likewise uses the value from
     * setBottom.
     */
    public void finishTop() {
        reset();
        LevelData.getInstance().isActive(topValue);
    }

    public void finishBottom() {
        reset();
        LevelData.getInstance().isActive(bottomValue);
    }

    /**
     * Step 3 has no handler in mode 1, so a dialog in that step would not advance.
     */
    private void runStep() {
        switch(step) {
	            case 1:
	                stepPick();
	                break;
	            case 2:
	                stepChoose();
	                break;
	            case 3:
	            default:
	                break;
	            case 4:
	                stepWait();
	        }

    }

    private void paintMode1(Graphics g) {
        int x = piece.getX();
        int y = piece.getY();
        Dialog.getInstance().drawFrame(g, x, y, boxRect.width, boxRect.height);
        // Anchor 20 is TOP|LEFT, so the text's top-left corner sits at the inner corner. Buttons
        // are drawn whatever the step.
        if (step == 2) {
            int textX = x + innerRect.x;
            int textY = y + innerRect.y;
            panel.draw(g, textX, textY, 20);
        }

        if (showTop) {
            GameScreen.getInstance().paintButton(g, (byte)1, topId);
        }

        if (showBottom) {
            GameScreen.getInstance().paintButton(g, (byte)2, bottomId);
        }

    }

    /**
     * Advances the slide each tick until the piece reports state 1, then shows the text.
     */
    private void stepPick() {
        piece.moveAlongAxis(true, (byte)1);
        if (piece.getState() == 1) {
            stepLocked();
        }

    }

    /**
     * Resets the page timer so that the first page gets its full 10-tick wait.
     */
    private void stepLocked() {
        piece.setTarget(boxRect.x, true);
        refreshPanel();
        timer = 0;
        step = 2;
    }

    private void stepChoose() {
        // As in mode 0, a fully shown page is followed by the next one 10 ticks later; the last
        // page stays until a button is chosen.
        if (panel.isFinished() && sequence.hasNext() && ++timer >= 10) {
            timer = 0;
            sequence.advance();
            refreshPanel();
        }
        // The left soft key is checked first, so if both are down in one tick only the left is
        // handled. The key and pointer state are cleared even when that button is hidden, so one
        // press is never seen twice. The left key fires topId's button with 10 and the right fires
        // bottomId's with 11.
        if (!BaseCanvas.keyInput.isPressed(Keys.SOFT_LEFT) && !GameScreen.getInstance().isTouched(Keys.SOFT_LEFT)) {
            if (BaseCanvas.keyInput.isPressed(Keys.SOFT_RIGHT) || GameScreen.getInstance().isTouched(Keys.SOFT_RIGHT)) {
                BaseCanvas.keyInput.clearPressed(Keys.SOFT_RIGHT);
                BaseCanvas.pointerInput.reset();
                if (showBottom) {
                    GameScreen.getInstance().getButton(bottomId).trigger(11);
                }
            }
        } else {
            BaseCanvas.keyInput.clearPressed(Keys.SOFT_LEFT);
            BaseCanvas.pointerInput.reset();
            if (showTop) {
                GameScreen.getInstance().getButton(topId).trigger(10);
            }
        }

    }

    /**
     * Step 4 makes runStep call stepWait, which moves the piece back until state 0 and then
     * resets.
     */
    private void stepRelease() {
        piece.swingRight(innerRect.width);
        step = 4;
    }

    private void stepWait() {
        piece.moveAlongAxis(true, (byte)0);
        if (piece.getState() == 0) {
            reset();
        }

    }

    /**
     * The sprite advances after the step handler, so each isLastStep check sees the frame as it
     * was at the end of the previous tick.
     */
    private void stepCheck() {
        switch(step) {
	            case 1:
	                waitPick();
	                break;
	            case 2:
	                waitPanel();
	                break;
	            case 3:
	                tickTimer();
	                break;
	            case 4:
	                waitRelease();
	        }

        sprites.nextStep();
    }

    private void paintMode0(Graphics g) {
        int x = boxRect.x;
        int y = boxRect.y;
        int frameId = sprites.getCurrentFrameId();
        // While the border frame id is between 1 and 5, that frame's first block is filled with a
        // solid colour behind the border, offset by the box corner.
        if (frameId >= 1 && frameId <= 5) {
            Rect block = sprites.data.getBlockRect(frameId, 0);
            g.setColor(14212304);
            block.fillOffset(g, x, y);
        }

        if (step == 2 || step == 3) {
            // Anchor 36 is BOTTOM|LEFT, so the head image's bottom edge sits 8 above the box top.
            g.drawImage(headImage, x + 4, y - 8, 36);
        }

        // The fill and head are drawn first, then the border over them, then the text on top. With
        // the default layout (y 140, 67 above) the text starts at y 73.
        sprites.paint(g, x, y);
        if (step == 2 || step == 3) {
            int textX = x + innerRect.x;
            int textY = y + innerRect.y;
            panel.draw(g, textX, textY, 20);
        }

    }

    private void beginMode0() {
        sprites.setFrame(0);
        step = 1;
    }

    private void waitPick() {
        if (sprites.isLastStep()) {
            beginMode1();
        }

    }

    private void beginMode1() {
        sprites.setFrame(1);
        refreshPanel();
        step = 2;
    }

    private void beginTimer() {
        timer = 10;
        step = 3;
    }

    /**
     * Starting from 10, this reaches 0 after 10 ticks. The next page then reopens text display,
     * and after the last page the dialog closes.
     */
    private void tickTimer() {
        --timer;
        if (timer <= 0) {
            if (sequence.hasNext()) {
                sequence.advance();
                refreshPanel();
                beginMode1();
            } else {
                beginRelease();
            }
        }

    }

    private void waitPanel() {
        if (panel.isFinished()) {
            beginTimer();
        }

    }

    /**
     * Frame 2 is the closing animation; waitRelease resets once it reaches its last step.
     */
    private void beginRelease() {
        sprites.setFrame(2);
        step = 4;
    }

    private void waitRelease() {
        if (sprites.isLastStep()) {
            reset();
        }

    }

    public void paint(Graphics g) {
        if (isRunning()) {
            if (mode == 1) {
                paintMode1(g);
            } else {
                paintMode0(g);
            }

        }
    }

    /**
     * show controls drawing and triggering of the button, id selects it in GameScreen, and value
     * is what finishTop passes on.
     */
    public void setTop(boolean show, byte id, short value) {
        showTop = show;
        topId = id;
        topValue = value;
    }

    public void setBottom(boolean show, byte id, short value) {
        showBottom = show;
        bottomId = id;
        bottomValue = value;
    }
}
