/*
 * Fills the shared static key fields of Keys with one default layout. Numeric and special keys are
 * read from the canvas key constants, the fire and soft keys come from the constructor, and then
 * combined masks and aliases are built from them. Because every field is static, constructing this
 * changes key handling everywhere.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class DefaultKeyMap extends Keys
{
  /**
   * The combined masks below depend on the single keys set first, so this order must stay.
   */
  public DefaultKeyMap(int softLeft, int softRight, int fire)
  {
    Keys.key0 = keyCode(Canvas.KEY_NUM0);
    Keys.key1 = keyCode(Canvas.KEY_NUM1);
    Keys.key2 = keyCode(Canvas.KEY_NUM2);
    Keys.key3 = keyCode(Canvas.KEY_NUM3);
    Keys.key4 = keyCode(Canvas.KEY_NUM4);
    Keys.key5 = keyCode(Canvas.KEY_NUM5);
    Keys.key6 = keyCode(Canvas.KEY_NUM6);
    Keys.key7 = keyCode(Canvas.KEY_NUM7);
    Keys.key8 = keyCode(Canvas.KEY_NUM8);
    Keys.key9 = keyCode(Canvas.KEY_NUM9);
    Keys.keyStar = keyCode(Canvas.KEY_STAR);
    Keys.keyHash = keyCode(Canvas.KEY_POUND);

    // The fire and soft keys vary by device, which is why they are passed in and not taken from
    // Canvas.
    Keys.keyFire = keyCode(fire);
    Keys.keySoftLeft = keyCode(softLeft);
    Keys.keySoftRight = keyCode(softRight);

    Keys.actionUp = maskOf(Canvas.UP);
    Keys.actionDown = maskOf(Canvas.DOWN);
    Keys.actionLeft = maskOf(Canvas.LEFT);
    Keys.actionRight = maskOf(Canvas.RIGHT);
    Keys.actionFire = maskOf(Canvas.FIRE);

    // Each direction accepts either its number key or the game action, and fire also accepts the
    // device fire key.
    Keys.up = Keys.key2 | Keys.actionUp;
    Keys.down = Keys.key8 | Keys.actionDown;
    Keys.left = Keys.key4 | Keys.actionLeft;
    Keys.right = Keys.key6 | Keys.actionRight;
    Keys.fire = Keys.key5 | Keys.actionFire | Keys.keyFire;
    Keys.soft = Keys.keySoftLeft | Keys.keySoftRight;

    Keys.UP = Keys.up;
    Keys.DOWN = Keys.down;
    Keys.LEFT = Keys.left;
    Keys.RIGHT = Keys.right;
    // The left soft key doubles as confirm and the right one as cancel or back, through several
    // alias names.
    Keys.SOFT_LEFT = Keys.softLeft = Keys.leftSoft = Keys.CONFIRM = Keys.confirm = Keys.keySoftLeft;
    Keys.SOFT_RIGHT = Keys.softRight = Keys.rightSoft = Keys.CANCEL = Keys.back = Keys.keySoftRight;
    Keys.center = Keys.key5;
    Keys.upLeft = Keys.key1;
    Keys.upRight = Keys.key3;
    Keys.map = Keys.key0;
  }
}
