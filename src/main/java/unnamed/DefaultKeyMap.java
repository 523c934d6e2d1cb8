package unnamed;

public class DefaultKeyMap extends Keys
{
  public DefaultKeyMap(int softLeft, int softRight, int fire)
  {
    // These are the standard MIDP key codes for digits, star and hash.
    Keys.key0 = keyCode(48);
    Keys.key1 = keyCode(49);
    Keys.key2 = keyCode(50);
    Keys.key3 = keyCode(51);
    Keys.key4 = keyCode(52);
    Keys.key5 = keyCode(53);
    Keys.key6 = keyCode(54);
    Keys.key7 = keyCode(55);
    Keys.key8 = keyCode(56);
    Keys.key9 = keyCode(57);
    Keys.keyStar = keyCode(42);
    Keys.keyHash = keyCode(35);

    Keys.keyFire = keyCode(fire);
    Keys.keySoftLeft = keyCode(softLeft);
    Keys.keySoftRight = keyCode(softRight);

    // These arguments match the Canvas game-action values UP, DOWN, LEFT, RIGHT and FIRE.
    Keys.mask1 = maskOf(1);
    Keys.mask6 = maskOf(6);
    Keys.mask2 = maskOf(2);
    Keys.mask5 = maskOf(5);
    Keys.mask8 = maskOf(8);

    // Each direction ORs its digit key with its game action, so either input matches.
    Keys.up = Keys.key2 | Keys.mask1;
    Keys.down = Keys.key8 | Keys.mask6;
    Keys.left = Keys.key4 | Keys.mask2;
    Keys.right = Keys.key6 | Keys.mask5;
    Keys.fire = Keys.key5 | Keys.mask8 | Keys.keyFire;
    Keys.soft = Keys.keySoftLeft | Keys.keySoftRight;

    Keys.UP = Keys.up;
    Keys.DOWN = Keys.down;
    Keys.LEFT = Keys.left;
    Keys.RIGHT = Keys.right;
    Keys.SOFT_LEFT = Keys.softLeft = Keys.leftSoft = Keys.CONFIRM = Keys.confirm = Keys.keySoftLeft;
    Keys.SOFT_RIGHT = Keys.softRight = Keys.rightSoft = Keys.CANCEL = Keys.back = Keys.keySoftRight;
    Keys.center = Keys.key5;
    Keys.upLeft = Keys.key1;
    Keys.upRight = Keys.key3;
    Keys.map = Keys.key0;
  }
}
