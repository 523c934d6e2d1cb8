package unnamed;

/**
 * One entry of a Keys map: a raw key code (or a Canvas game action) and the mask bit it sets.
 */
public class KeyBinding
{
  public int keyCode;
  public boolean isGameAction;
  public long mask;

  public KeyBinding(int keyCode, boolean isGameAction, long mask)
  {
    this.keyCode = keyCode;
    this.isGameAction = isGameAction;
    this.mask = mask;
  }
}
