/*
 * Shows a numbered series of logo images, logo1.png upward from the "/r0" resources, each centred
 * over its frame's fill colour for that frame's delay. start loads the first logo. paint starts
 * the delay clock the first time a loaded logo is drawn. update then loads the next logo once the
 * delay has passed, or sets the finished flag after the last one. For 3 frames, logos 1 to 3 are
 * shown, and isFinished becomes true after frame index 2 times out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoAnimation {
    private byte frameCount;
    private short[] frameDelays;
    private int[] backgroundColors;
    private long lastFrameTime;
    private short currentDelay;
    private boolean timing;
    private Image currentLogo;
    private byte frameIndex;
    private boolean finished;

    public LogoAnimation(int frames, int delay, int backgroundColor) {
        // Delays are milliseconds stored as shorts. backgroundColors values are passed to fillScreen
        // as each frame's fill.
        frameCount = (byte) frames;
        frameDelays = new short[frames];
        backgroundColors = new int[frames];
        for (int i = 0; i < frames; i++) {
            frameDelays[i] = (short) delay;
            backgroundColors[i] = backgroundColor;
        }
    }

    /**
     * Only the fill colour of frame index changes; every frame keeps the delay given to the
     * constructor.
     */
    public void setFrameDuration(int index, int color) {
        backgroundColors[index] = color;
    }

    public void start() {
        frameIndex = -1;
        finished = false;
        loadNextLogo();
        BaseCanvas.keyInput.reset();
    }

    public void update() {
        // timing stays false between loading a logo and its first paint, so loading time is not
        // counted in the delay.
        if (timing && System.currentTimeMillis() - lastFrameTime >= currentDelay) {
            stopTiming();
            if (frameIndex >= frameCount - 1) {
                markFinished();
            } else {
                loadNextLogo();
            }
        }
    }

    public void paint(Graphics graphics) {
        DrawUtil.fillScreen(graphics, backgroundColors[frameIndex]);
        if (currentLogo != null) {
            graphics.drawImage(currentLogo, ScreenConfig.halfWidth, ScreenConfig.halfHeight, 3);
            if (!timing) {
                startFrame();
            }
        }
    }

    private void startFrame() {
        lastFrameTime = System.currentTimeMillis();
        currentDelay = frameDelays[frameIndex];
        timing = true;
    }

    private void stopTiming() {
        timing = false;
    }

    private void loadNextLogo() {
        frameIndex++;
        currentLogo = new ResourceArchive("/r0", false).loadResource(
                new StringBuffer().append("logo").append(frameIndex + 1).append(".png").toString()).toImage();
    }

    private void markFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
