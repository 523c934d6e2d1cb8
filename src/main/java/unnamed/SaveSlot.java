/*
 * Holds one saved game record and reads or writes it as a fixed sequence of binary fields. create
 * starts a slot from the current world and level with every counter at zero. load rebuilds the
 * extra quest table from a task file chosen by mapId before reading that table's part of the
 * stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveSlot
{
  public short mapId;
  public short stage;
  public long gold;
  public long experience;
  public int hp;
  public int mp;
  /**
   * The grid isn't touched by create, copyFrom, save or load.
   */
  public int[][] grid = new int[3][3];
  public int flags;
  public QuestTable extra = new QuestTable();

  /**
   * Uses the stage controller's current world and level ids, narrowed to short.
   */
  public static SaveSlot create()
  {
    SaveSlot slot = new SaveSlot();
    slot.mapId = (short)StageController.getInstance().worldId;
    slot.stage = (short)StageController.getInstance().levelId;
    slot.gold = 0L;
    slot.experience = 0L;
    slot.hp = 0;
    slot.mp = 0;
    slot.flags = 0;
    return slot;
  }

  /**
   * Extra is shared by reference, not duplicated, and grid isn't copied.
   */
  public void copyFrom(SaveSlot src) {
    this.mapId = src.mapId;
    this.stage = src.stage;
    this.gold = src.gold;
    this.experience = src.experience;
    this.hp = src.hp;
    this.mp = src.mp;
    this.flags = src.flags;
    this.extra = src.extra;
  }

  /**
   * Write order is mapId, stage, gold, experience, hp, mp, flags, then extra, and load reads the
   * same order.
   */
  public void save(DataOutputStream out) throws IOException
  {
    out.writeShort(this.mapId);
    out.writeShort(this.stage);
    out.writeLong(this.gold);
    out.writeLong(this.experience);
    out.writeInt(this.hp);
    out.writeInt(this.mp);
    out.writeInt(this.flags);
    // The extra block is written only when extra is non-null. load reads it only when taskFileName
    // yields a file for mapId, and the two must agree or the stream misaligns.
    if (this.extra != null)
      this.extra.writeTo(out);
  }

  /**
   * Any extra table held before is replaced, and it becomes null when no task file exists for
   * mapId.
   */
  public void load(DataInputStream inp) throws IOException {
    this.mapId = inp.readShort();
    this.stage = inp.readShort();
    this.gold = inp.readLong();
    this.experience = inp.readLong();
    this.hp = inp.readInt();
    this.mp = inp.readInt();
    this.flags = inp.readInt();

    QuestTable data = null;
    // The lookup uses mapId as just read, so the extra table depends on the saved map, not the
    // current one.
    String filename = StageController.taskFileName(this.mapId, 1);
    if (filename != null) {
      data = new QuestTable();
      data.load(filename);
    }
    this.extra = data;
    if (this.extra != null)
      this.extra.readFrom(inp);
  }
}
