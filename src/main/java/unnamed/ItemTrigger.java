package unnamed;

/**
 * Map object of type 16. Events switch it on and off; it is drawn below the hero while on and
 * above the hero once finished (off).
 */
public class ItemTrigger extends MapObject {

	public ItemTrigger() {
		type = 16;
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

	public boolean isFinished() {
		return !isActive();
	}

	public boolean isBlockedAt(int value) {
		return applyMode(value);
	}
}
