/*
 * Draws a bottom-centred bar whose look is one shared sprite, kept as a single lazily created
 * instance. The show and hide calls set a state byte and pick the matching sprite frame, and paint
 * draws that frame with a backing fill and then advances the sprite one step. The other paint
 * helpers place arrows, slots and icons at fixed offsets from the same origin, so moving the
 * origin moves everything together. The static canvas must be assigned before any state change or
 * paint, and clearCanvas drops it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionBar
{
  /**
   * Created on the first getInstance call and reused after that.
   */
  private static ActionBar instance;
  /**
   * Static, so every user of the bar shares one sprite, and setState and paint dereference it
   * without a null check.
   */
  public static Sprite canvas;
  /**
   * The origin is the bottom centre of the screen, and every drawing offset below is measured up
   * from here.
   */
  private int originX = ScreenConfig.halfWidth;
  private int originY = ScreenConfig.screenHeight;
  private byte state;

  public int getOriginX() {
    return this.originX; }

  public int getOriginY() { return this.originY; }

  /**
   * Maps states 1 to 5 onto sprite frames 0 to 4.
   */
  private void setState(byte state)
  {
    switch (state)
    {
    case 1:
      canvas.setFrame(0);
      break;
    case 2:
      canvas.setFrame(1);
      break;
    case 3:
      canvas.setFrame(2);
      break;
    case 4:
      canvas.setFrame(3);
      break;
    case 5:
      canvas.setFrame(4);
    }
    // A value outside 1 to 5 is still stored here but leaves the sprite frame unchanged.
    this.state = state;
  }

  public byte getState() {
    return this.state; }

  public void showPanel() {
    setState((byte)4); }

  public void hidePanel() {
    setState((byte)5); }

  public void showMap() {
    setState((byte)1); }

  public void showMenu() {
    setState((byte)2); }

  public void showInventory() {
    setState((byte)3); }

  /**
   * isBusy, isPaused and isLoading all return the same sprite check, so they can only differ if
   * the sprite changes between calls.
   */
  public boolean isBusy() {
    return canvas.isLastStep(); }

  public boolean isPaused() {
    return canvas.isLastStep(); }

  public boolean isLoading() {
    return canvas.isLastStep(); }

  /**
   * True after both showPanel (4) and hidePanel (5), so it means a panel call was the latest
   * change, not that the panel is visible.
   */
  public boolean isPanelShown() {
    return (this.state == 4) || (this.state == 5); }

  public boolean isMapShown() {
    return this.state == 1; }

  private ActionBar() {
  }

  public static ActionBar getInstance() { if (instance == null)
      instance = new ActionBar();
    return instance;
  }

  /**
   * The box is fixed relative to the origin: with originX 120 and originY 320 it runs from x 36 to
   * 204 and from y 147 to 229.
   */
  public Rect getBounds() {
    Rect ret = new Rect(-84, -173, 168, 82);
    ret.offset(this.originX, this.originY);
    return ret;
  }

  /**
   * Frame ids 0, 1, 4 and 5 get a filled backing rectangle under the sprite, while frames 2 and 3
   * are drawn without one.
   */
  public void paint(Graphics g) {
    int frame = canvas.getCurrentFrameId();
    int type = frame + 1;
    if ((type == 1) || (type == 2) || 
      (type == 5) || 
      (type == 6))
    {
      g.setColor(13680024);
      Rect rc = canvas.makeFrame(frame, 0);
      rc.offset(this.originX, this.originY);
      g.fillRect(rc.x, rc.y, rc.width, rc.height);
    }
    // The sprite is painted after the fill so it sits on top, and nextStep advances it once per
    // paint call.
    canvas.paint(g, this.originX, this.originY);
    canvas.nextStep();
  }

  public void paintIcon(Graphics g, Image icon) {
    // The icon sits 199 pixels above the bar's origin.
    g.drawImage(icon, this.originX, this.originY - 199, 17);
  }

  public void paintTitle(Graphics g, boolean left, boolean right) {
    int y = this.originY - 145;
    GameScreen.getInstance().paintBigArrows(g, ScreenConfig.halfWidth, y, left, right);
  }

  public void paintAt(Graphics g, int frame, int frame2) {
    int x = this.originX;
    int y = this.originY - 68;
    GameScreen.getInstance().paintStageSlots(g, frame, frame2, x, y);
  }

  public void paintFooter(Graphics g) {
    int x = this.originX;
    int y = this.originY - 219;
    int my = this.originY - 68;
    GameScreen.getInstance().paintUpDownArrows(g, x, y, my);
  }

  /**
   * After this, setState and paint fail until canvas is assigned again.
   */
  public void clearCanvas()
  {
    canvas = null;
  }
}
