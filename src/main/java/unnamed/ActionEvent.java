/*
 * Describes a map object that triggers a scripted dialog event. load reads its fields after the
 * base record, and fire sets the dialog's top and bottom parts and then starts the script with a
 * mode that depends on whether either part is shown. Touching it from direction 1 fires it and
 * reports a block.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ActionEvent extends MapObject
{
  private short eventId;
  private boolean showTop;
  private byte topId;
  private short topValue;
  private boolean showBottom;
  private byte bottomId;
  private short bottomValue;

  /**
   * Type 23 marks this object kind for the rest of the map code.
   */
  public ActionEvent()
  {
    this.type = 23;
    this.state = 0;
  }

  /**
   * Fields are read in this exact order after the base record, so the data file must store them
   * the same way.
   */
  public void load(DataInputStream inp) throws IOException
  {
    super.load(inp);
    this.eventId = inp.readShort();
    this.showTop = inp.readBoolean();
    this.topId = inp.readByte();
    this.topValue = inp.readShort();
    this.showBottom = inp.readBoolean();
    this.bottomId = inp.readByte();
    this.bottomValue = inp.readShort();
  }

  public void update()
  {
    // Without a sprite, update does nothing.
    if (this.sprite != null) {
      alignBottomCenter();
      moveToCurrent();
      setMode((byte)1);
      trimFrame(super.startIndex);
    }
  }

  /**
   * Both arguments are ignored, and the frame always comes from computeEnd(0).
   */
  protected void applyState(byte mode, byte value) {
    if (this.sprite != null)
      this.sprite.setFrame(computeEnd(0));
  }

  /**
   * The top and bottom parts are set before playScript so the script starts with them in place.
   */
  public void fire() {
    DialogController dlg = StageController.getInstance().textRenderer;
    // Mode 2 is used only when neither part is shown, and any shown part selects mode 1.
    int mode = (!this.showTop) && (!this.showBottom) ? 2 : 1;

    dlg.setTop(this.showTop, this.topId, this.topValue);
    dlg.setBottom(this.showBottom, this.bottomId, this.bottomValue);
    StageController.getInstance().playScript(this.eventId, (byte)mode);
  }

  /**
   * Only direction 1 triggers the event and blocks, and every other direction passes through
   * without firing.
   */
  public boolean isBlockedAt(int dir) {
    boolean blocked = false;
    switch (dir) {
    case 1:
      fire();
      blocked = true;
      break;
    }

    return blocked;
  }
}
