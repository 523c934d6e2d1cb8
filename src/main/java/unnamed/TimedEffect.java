/*
 * Describes a platform tile of type 5 that reads power, duration, direction and angular speed
 * after the base record. On each update it centres itself, scales power into a tile extent and
 * starts a path and a move with those values before the base update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TimedEffect extends PlatformTile
{
  private short power;
  private short duration;
  private boolean clockwise;
  private short angularSpeed;

  public TimedEffect()
  {
    this.type = 5;
    this.state = 0;
  }

  /**
   * Fields are read in this order after the base record, so the data file must match it.
   */
  public void load(DataInputStream inp) throws IOException
  {
    super.load(inp);
    this.power = inp.readShort();
    this.duration = inp.readShort();
    this.clockwise = inp.readBoolean();
    this.angularSpeed = inp.readShort();
  }

  public void update() {
    alignCenter();
    // The extent is recomputed from power on every update and goes to both startPath and moveTo.
    short extent = scaleToTile(this.power);
    startPath(this.duration, this.clockwise, this.angularSpeed, extent);
    moveTo(extent, this.duration);
    super.update();
  }
}
