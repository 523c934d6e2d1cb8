/*
 * Holds a player's saved progress and writes or reads it as a fixed sequence of big-endian fields.
 * save and load must keep the same field order and array sizes, because no lengths are stored and
 * the equipment, stats, inventory and grid arrays are sized by their initializers. Both methods
 * also share the stage id with GameState's stageCount.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PlayerSaveState {
	public long savedTime;
	public short flags;
	public short level;
	public short stageId;
	public short hp;
	public short maxHp;
	public short mp;
	public int gold;
	public short experience;
	public int[] equipment = new int[3];
	public int bonus;
	public int[] stats = new int[4];
	public int skillPoints;
	public int[] inventory = new int[1];
	public int steps;
	public int[][] grid = new int[3][3];
	public short difficulty;
	public boolean loaded;

	public void save(DataOutputStream stream) throws IOException {
		stream.writeLong(savedTime);
		stream.writeShort(flags);
		stream.writeShort(level);
		// Stage ids 4 and 5 are written as they are; any other value is first replaced by
		// GameState's stageCount, so saving also changes this field.
		if (stageId == 4 || stageId == 5) {
			stream.writeShort(stageId);
		} else {
			stageId = GameState.getInstance().stageCount;
			stream.writeShort(stageId);
		}
		stream.writeShort(hp);
		// A max HP of zero or less is saved as the current hp, so hp 30 with maxHp 0 writes 30
		// twice.
		stream.writeShort(maxHp <= 0 ? hp : maxHp);
		stream.writeShort(mp);
		stream.writeInt(gold);
		stream.writeShort(experience);
		for (int i = 0; i < equipment.length; i++) {
			stream.writeInt(equipment[i]);
		}
		stream.writeInt(bonus);
		for (int i = 0; i < stats.length; i++) {
			stream.writeInt(stats[i]);
		}
		stream.writeInt(skillPoints);
		for (int i = 0; i < inventory.length; i++) {
			stream.writeInt(inventory[i]);
		}
		stream.writeInt(steps);
		for (int i = 0; i < grid.length; i++) {
			for (int i2 = 0; i2 < grid[i].length; i2++) {
				stream.writeInt(grid[i][i2]);
			}
		}
	}

	public void load(DataInputStream stream) throws IOException {
		savedTime = stream.readLong();
		flags = stream.readShort();
		level = stream.readShort();
		stageId = stream.readShort();
		GameState.getInstance().stageCount = stageId;
		hp = stream.readShort();
		maxHp = stream.readShort();
		mp = stream.readShort();
		gold = stream.readInt();
		experience = stream.readShort();
		for (int i = 0; i < equipment.length; i++) {
			equipment[i] = stream.readInt();
		}
		bonus = stream.readInt();
		for (int i = 0; i < stats.length; i++) {
			stats[i] = stream.readInt();
		}
		skillPoints = stream.readInt();
		for (int i = 0; i < inventory.length; i++) {
			inventory[i] = stream.readInt();
		}
		steps = stream.readInt();
		for (int i = 0; i < grid.length; i++) {
			for (int i2 = 0; i2 < grid[i].length; i2++) {
				grid[i][i2] = stream.readInt();
			}
		}
		// Set only after every field has been read, so an IOException partway through leaves it
		// unchanged.
		loaded = true;
	}
}
