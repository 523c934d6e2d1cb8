package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Timed path mover of type 3: like TimedEffect, it follows a directed path of power tiles.
 */
public class TimedSwitch extends TimedActor {
	private short power;
	private short duration;
	private boolean looping2;
	private short delay4;

	public TimedSwitch() {
		type = 3;
		state = 2;
	}

	public void load(DataInputStream stream) throws IOException {
		super.load(stream);
		power = stream.readShort();
		duration = stream.readShort();
		looping2 = stream.readBoolean();
		delay4 = stream.readShort();
	}

	public void update() {
		alignCenter();
		short extent = scaleToTile(power);
		startPath(duration, looping2, delay4, extent);
		moveTo(extent, duration);
		super.update();
	}
}
