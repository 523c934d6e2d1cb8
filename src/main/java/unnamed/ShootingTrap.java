package unnamed;

/**
 * Map object of type 48. It shows its animation while on; events switch it on and off.
 */
public class ShootingTrap extends MapObject {

	public ShootingTrap() {
		type = 48;
		state = 0;
	}

	public void update() {
		alignBottom();
		moveToCurrent();
		setMode((byte) 1);
		trimFrame(startIndex);
	}

	protected void applyState(byte mode, byte heading) {
		switch (mode) {
		case 1:
			sprite.setFrame(computeEnd(0));
			break;
		}
	}

	public boolean isBlockedAt(int value) {
		return applyMode(value);
	}
}
