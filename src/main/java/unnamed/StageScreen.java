package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class StageScreen extends MapObject {
	private short bonusId;
	private EdgeGuard guard;

	public StageScreen() {
		type = 12;
		state = 0;
		guard = new EdgeGuard();
	}

	/**
	 * Base fields come first, then bonusId, then the guard's own data.
	 */
	public void load(DataInputStream stream) throws IOException {
		super.load(stream);
		bonusId = stream.readShort();
		guard.readFrom(stream);
	}

	public void update() {
		alignTopLeft();
		drawHighlight(0, 0);
		guard.setBounds(getBounds());
	}

	protected void afterUpdate() {
		// Nothing happens while the world map actor is dead. Leaving the guard bounds pauses it and
		// reports bonusId; escaping resumes it.
		MovingActor actor = GameData.getInstance().worldMap;
		if (!actor.isAlive()) {
			return;
		}
		if (guard.isOutside(actor)) {
			guard.pause();
			LevelData.getInstance().isActive(bonusId);
		} else if (guard.isEscaped(actor)) {
			guard.resume();
		}
	}

	// Draws nothing.
	public void render(Graphics graphics) {
	}

	// The hub gates (StageController.updateGates) switch zones on and off.
	public void setEnabled(boolean on) {
		if (on) {
			activate();
		} else {
			deactivate();
		}
	}

	public boolean isBlockedAt(int i) {
		return applyMode(i);
	}
}
