/*
 * Reads one fixed-layout record from a binary stream into public fields and offers getters over
 * the loaded values array. The layout is: an int of flags, shorts for type, subtype and two target
 * coordinates, a short count followed by that many ints, a short, a boolean and two UTF strings.
 * The static keys are the String.hashCode values of fixed literals, computed once when the class
 * loads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LevelInfo {
	/**
	 * Each key is a hash, not the string itself, so it can only be matched against other hashCode
	 * results, and two different strings may share a hash.
	 */
	public static final int tongBiKey = "tongBi".hashCode();
	public static final int yinBiKey = "yinBi".hashCode();
	public static final int jinBiKey = "jinBi".hashCode();
	public static final int hp1Key = "hp1".hashCode();
	public static final int hp2Key = "hp2".hashCode();
	public static final int hp4Key = "hp4".hashCode();
	public static final int tianShiHuanKey = "tianShiHuan".hashCode();
	public static final int wuDiKey = "wuDi".hashCode();
	public static final int key0Key = "key0".hashCode();
	public static final int key1Key = "key1".hashCode();
	public static final int key2Key = "key2".hashCode();
	public static final int key3Key = "key3".hashCode();
	public static final int keyJiangLiKey = "keyJiangLi".hashCode();
	public static final int keyWanNengKey = "keyWanNeng".hashCode();

	public static final int map2Key = "map2".hashCode();
	public static final int map3Key = "map3".hashCode();
	public static final int qingSeXieKey = "qingSeXie".hashCode();
	public static final int fenSeXieKey = "fenSeXie".hashCode();
	public static final int huangSeXieKey = "huangSeXie".hashCode();
	public static final int tuZiZhuangKey = "tuZiZhuang".hashCode();
	public static final int rabbitKey = "rabbit".hashCode();
	public static final int pigKey = "pig".hashCode();
	public static final int dogKey = "dog".hashCode();
	public static final int lvKey = "lv".hashCode();
	public int flags;
	public short typeId;
	public short subtype;
	public short targetX;
	public short targetY;
	public int[] values;
	public boolean enabled;
	public int extra;
	public String nameKey;
	public String description;

	/**
	 * Reads must follow the stream's field order exactly; any shift misreads every later field. A
	 * negative count makes the array allocation throw NegativeArraySizeException.
	 */
	public void loadFromStream(DataInputStream dis) throws IOException {
		flags = dis.readInt();
		typeId = dis.readShort();
		subtype = dis.readShort();
		// The stream stores these one-based; subtracting 1 makes them zero-based, so a stored 1
		// becomes 0 and a stored 0 becomes -1.
		targetX = (short) (dis.readShort() - 1);
		targetY = (short) (dis.readShort() - 1);
		short numItem = dis.readShort();
		values = new int[numItem];
		for (int i = 0; i < numItem; i++) {
			values[i] = dis.readInt();
		}
		// Read as a signed short and widened, so a stored 0xFFFF becomes -1.
		extra = dis.readShort();
		enabled = dis.readBoolean();
		// readUTF reads a two-byte length and then modified UTF-8 bytes.
		nameKey = dis.readUTF();
		description = dis.readUTF();
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when the loaded count was zero.
	 */
	public int getValueA() {
		return values[0];
	}

	public int getValueB() {
		return values[0];
	}

	public int getValueC() {
		return values[0];
	}

	public int getValueD() {
		return values[0];
	}

	public int getConstantThree() {
		return 3;
	}

	public int getConstantFive() {
		return 5;
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * Only type ids 6 and 2 report false; every other type id reports true.
	 */
	public boolean isPassable() {
		return !(typeId == 6 || typeId == 2);
	}

	/**
	 * Needs at least two loaded values, and getValue2 needs three.
	 */
	public int getValue1() {
		return values[1];
	}

	public int getValue2() {
		return values[2];
	}
}
