package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ActionEvent extends MapObject
{
  private short eventId;
  private boolean flagA;
  private byte byteA;
  private short valueA;
  private boolean flagB;
  private byte byteB;
  private short valueB;

  public ActionEvent()
  {
    this.type = 23;
    this.state = 0;
  }

  public void load(DataInputStream inp) throws IOException
  {
    // The event fields follow the base fields in exactly this order and width.
    super.load(inp);
    this.eventId = inp.readShort();
    this.flagA = inp.readBoolean();
    this.byteA = inp.readByte();
    this.valueA = inp.readShort();
    this.flagB = inp.readBoolean();
    this.byteB = inp.readByte();
    this.valueB = inp.readShort();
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

  protected void applyState(byte pi, byte ni) {
    if (this.sprite != null)
      this.sprite.setFrame(computeEnd(0));
  }

  public void fire() {
    DialogController dlg = StageController.getInstance().textRenderer;
    // Mode 2 is used when neither the top nor the bottom flag is set; otherwise mode 1.
    int mode = (!this.flagA) && (!this.flagB) ? 2 : 1;

    dlg.setTop(this.flagA, this.byteA, this.valueA);
    dlg.setBottom(this.flagB, this.byteB, this.valueB);
    StageController.getInstance().playScript(this.eventId, (byte)mode);
  }

  public boolean isBlockedAt(int dir) {
    boolean blocked = false;
    // Only direction 1 fires and blocks. Firing happens inside the query itself, so every query
    // from that direction fires the event again.
    switch (dir) {
    case 1:
      fire();
      blocked = true;
      break;
    }

    return blocked;
  }
}
