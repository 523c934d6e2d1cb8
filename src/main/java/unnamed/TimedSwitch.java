package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Timed path mover of type 3: like TimedEffect, it follows a directed path of power tiles.
 */
public class TimedSwitch extends TimedActor {
	private short power;
	private short duration;
	private boolean clockwise;
	private short angularSpeed;

	public TimedSwitch() {
		type = 3;
		state = 2;
	}

	public void load(DataInputStream stream) throws IOException {
		super.load(stream);
		power = stream.readShort();
		duration = stream.readShort();
		clockwise = stream.readBoolean();
		angularSpeed = stream.readShort();
	}

	public void update() {
		alignCenter();
		short extent = scaleToTile(power);
		startPath(duration, clockwise, angularSpeed, extent);
		moveTo(extent, duration);
		super.update();
	}
}
