package unnamed;

/**
 * Map object of type 48. It shows its animation while on; events switch it on and off.
 */
public class ShootingTrap extends IdleState {

	public ShootingTrap() {
		type = 48;
	}

	public boolean isBlockedAt(int value) {
		return applyMode(value);
	}
}
