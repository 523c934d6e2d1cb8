/*
 * A map creature that, on update, starts a new action queue, snaps to its current point and enters
 * mode 1; each tick afterwards it follows its path, refreshes its screen bounds and runs its
 * activation hook.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ChoiceMenu extends Creature
{
	public ChoiceMenu() {
		type = 8;
		state = 2;
	}

	public void load(DataInputStream in) throws IOException {
		super.load(in);
	}

	public void update() {
		alignBottom();
		action = new ActionQueue();
		moveToPoint(currentIndex);
		moveToCurrent();
		setMode((byte)1);
		trimFrame(startIndex);
		screenRect = new Rect(getBounds());
		worldRect = computeBounds();
	}

	protected void applyState(byte type, byte action) {
		switch (type)
		{
		// Only type 1 moves the sprite frame; any other type leaves it unchanged.
		case 1:
			sprite.setFrame(computeEnd(0));
		}
	}

	protected void afterUpdate() {
		followPath();
		updateScreenBounds();
		onActivate();
	}
}
