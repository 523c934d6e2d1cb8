/*
 * A PlatformTile of type 4 that reads two extra shorts after its base data. On each update it
 * aligns to its bottom, passes those shorts with zero to animatePath, moves, and then runs the
 * base update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class PairedObject extends PlatformTile {
	private short first;
	private short second;

	public PairedObject() {
		type = 4;
		state = 0;
	}

	/**
	 * The two shorts follow the base fields in the stream, so super.load must run first.
	 */
	public void load(DataInputStream stream) throws IOException {
		super.load(stream);
		this.first = stream.readShort();
		this.second = stream.readShort();
	}

	public void update() {
		alignBottom();
		animatePath(this.first, this.second, (short) 0);
		moveToCurrent();
		super.update();
	}
}
