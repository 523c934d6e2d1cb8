/*
 * Describes a platform tile of type 18 that reads only the base record and, on each update, aligns
 * to the bottom and moves to its current position before the base update runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ItemSprite extends PlatformTile
{
  public ItemSprite()
  {
    this.type = 18;
    this.state = 0;
  }

  public void load(DataInputStream inp) throws IOException
  {
    super.load(inp);
  }

  public void update() {
    alignBottom();
    moveToCurrent();
    super.update();
  }
}
