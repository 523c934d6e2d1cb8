package unnamed;

/**
 * Map object of type 16. Events switch it on and off; it is drawn below the hero while on and
 * above the hero once finished (off).
 */
public class ItemTrigger extends IdleState {

	public ItemTrigger() {
		type = 16;
	}

	public boolean isFinished() {
		return !isActive();
	}

	public boolean isBlockedAt(int value) {
		return applyMode(value);
	}
}
