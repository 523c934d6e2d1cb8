/*
 * Shakes an ObservableBox by adding an offset to its y on each update while running.
 * startWithStrength selects mode 1 but leaves it stopped, so start must follow; each step then
 * adds the next table entry times strength, stopping after the last.
 */
package unnamed;

public class ShakeEffect {
	private ObservableBox target;
	private byte mode;
	private int amplitude;
	private int index;
	private int loopLength;
	private boolean running;
	private byte strength;
	/**
	 * The entries sum to zero, so a full mode 1 run returns the box to its starting y.
	 */
	private static final byte[] offsets = { -9, 11, -7, 7, -5, 5, -6, 4 };

	public void setTarget(ObservableBox target) {
		this.target = target;
	}

	public void startWithStrength(int i) {
		mode = 1;
		running = false;
		strength = (byte)i;
	}

	public void start() {
		index = 0;
		running = true;
	}

	public void stop() {
		index = 0;
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public void update() {
		int offset;
		if (!running) {
			return;
		}
		if (mode == 1) {
			int y = target.getY() + (offsets[index] * strength);
			target.setY(y);
			index++;
			if (index >= offsets.length) {
				stop();
			}
		} else if (mode == 2) {
			if ((index & 1) == 0) {
				offset = -amplitude;
			} else {
				offset = amplitude;
			}
			// After the first step the offset doubles, swinging the box between -amplitude and
			// +amplitude around its start.
			if (index > 0) {
				offset *= 2;
			}
			int newY = target.getY() + offset;
			target.setY(newY);
			index++;
			if (index >= 2147483637) {
				index = 0;
			}
			if (loopLength > 0 && index >= loopLength) {
				stop();
			}
		}
	}

	public static int getStepCount() {
		return offsets.length;
	}
}
