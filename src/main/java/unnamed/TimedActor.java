/*
 * Loads a loop flag, an interval and a start flag after the base map-object fields, and runs a
 * three-mode cycle on them. update resets to mode 1, restarts the frame, reloads the countdown and
 * activates or deactivates. Modes 1 and 2 follow the path, mode 2 also counts down to mode 3, and
 * mode 3 hides the object when its animation ends. interruptIfFlagged moves a looping object into
 * mode 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class TimedActor extends MapObject {
	private boolean loop;
	private short interval; // 间隔
	private boolean startActive;
	private short remaining; // 剩余计数

	public void load(DataInputStream in) throws IOException {
		// The base fields come first in the stream, so this call must precede the three reads.
		super.load(in);
		loop = in.readBoolean();
		interval = in.readShort();
		startActive = in.readBoolean();
	}

	public void update() {
		setMode((byte) 1);
		trimFrame(startIndex);
		// Reloaded on each update, so mode 2 lasts interval afterUpdate calls; with interval 3,
		// the third call switches to mode 3, and an interval of 0 or less switches on the first.
		remaining = interval;
		if (startActive) {
			activate();
		} else {
			deactivate();
		}
	}

	protected void applyState(byte b1, byte b2) {
		switch (b1) {
		case 1:
			sprite.setFrame(computeEnd(0));
			break;
		case 2:
			sprite.setFrame(computeEnd(1));
			break;
		case 3:
			sprite.setFrame(computeEnd(2));
			break;
		}
	}

	protected void afterUpdate() {
		switch (getPrevMode()) {
		case 1:
			followPath();
			break;
		case 2:
			followPath();
			remaining--;
			if (remaining <= 0) {
				setMode((byte) 3);
			}
			break;
		case 3:
			if (sprite.isLastStep()) {
				setHidden(true);
			}
			break;
		}
	}

	public void interruptIfFlagged() {
		// Skipped while already in mode 2 so the countdown is not restarted.
		if (loop && getPrevMode() != 2) {
			setMode((byte) 2);
		}
	}

	public boolean isWaiting() {
		return getPrevMode() == 3;
	}

	public boolean isBlockedAt(int value) {
		return (applyMode(value));
	}
}
