package unnamed;

import java.util.Vector;

/**
 * Key map base. Binding i owns mask bit i, in the order the subclass adds them. The static masks
 * are filled in by the subclass constructor and read by every screen.
 */
public class Keys
{
  public static long key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, keyStar, keyHash;
  public static long keyFire, keySoftLeft, keySoftRight;
  // Game-action masks: UP, LEFT, RIGHT, DOWN, FIRE.
  public static long actionUp, actionLeft, actionRight, actionDown, actionFire;
  public static long up, down, left, right, fire, soft;

  // The same masks under the names the screens read.
  public static long UP, DOWN, LEFT, RIGHT;
  public static long SOFT_LEFT, softLeft, leftSoft, CONFIRM, confirm;
  public static long SOFT_RIGHT, softRight, rightSoft, CANCEL, back;
  public static long center, upLeft, upRight, map;

  private Vector bindings = new Vector();

  protected long keyCode(int rawCode)
  {
    return addBinding(rawCode, false);
  }

  protected long maskOf(int gameAction)
  {
    return addBinding(gameAction, true);
  }

  private long addBinding(int code, boolean isGameAction)
  {
    long mask = 1L << bindings.size();
    bindings.addElement(new KeyBinding(code, isGameAction, mask));
    return mask;
  }

  public int getCount()
  {
    return bindings.size();
  }

  public KeyBinding getBinding(int i)
  {
    return (KeyBinding) bindings.elementAt(i);
  }
}
