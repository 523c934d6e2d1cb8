/*
 * Draws the startup credit line and a notice screen, and restarts loading when the left soft key
 * is pressed. A single instance is created lazily and serves update and drawNotice, while
 * drawTitle is static.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SplashScreen
{
  private static SplashScreen instance;

  private SplashScreen()
  {
  }

  public static SplashScreen getInstance()
  {
    if (instance == null)
      instance = new SplashScreen();
    return instance;
  }

  public static void drawTitle(Graphics g) {
    // Drawn two pixels above the bottom edge, centred, with a shadow.
    DrawUtil.drawShadowString(g, "星河出品", ScreenConfig.halfWidth, ScreenConfig.screenHeight - 2, 16766720, 0, 33);
  }

  public void update()
  {
    if (GameScreen.isLeftSoftPressed())
      GameScreen.getInstance().restartLoading();
  }

  /**
   * Four lines sit around the vertical centre with a gap of one line height plus 2 and an empty
   * row at the centre: the first two in one colour and the last two in another, followed by a
   * button.
   */
  public void drawNotice(Graphics g) {
    DrawUtil.clearScreen(g);
    int x = ScreenConfig.halfWidth;
    int y = ScreenConfig.halfHeight;
    int yi = DrawUtil.lineHeight + 2;
    int anchor = 33;
    g.setColor(16766720);
    g.drawString("此为星河测试版本", x, y - 2 * yi, anchor);
    g.drawString("只限于星河公司使用", x, y - yi, anchor);
    g.setColor(16711680);
    g.drawString("如您从其它渠道获得", x, y + yi, anchor);
    g.drawString("请勿转发，谢谢合作！", x, y + 2 * yi, anchor);
    GameScreen.getInstance().paintButton(g, (byte)1, (byte)1);
  }
}
