package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class StageScreen extends MapObject {
	private short bonusId;
	private EdgeGuard menu;

	public StageScreen() {
		type = 12;
		state = 0;
		menu = new EdgeGuard();
	}

	/**
	 * Base fields come first, then bonusId, then the menu's own data.
	 */
	public void load(DataInputStream stream) throws IOException {
		super.load(stream);
		bonusId = stream.readShort();
		menu.readFrom(stream);
	}

	public void update() {
		alignTopLeft();
		drawHighlight(0, 0);
		menu.setBounds(getBounds());
	}

	protected void afterUpdate() {
		// Nothing happens while the world map actor is dead. Leaving the menu bounds pauses it and
		// reports bonusId; escaping resumes it.
		MovingActor actor = GameData.getInstance().worldMap;
		if (!actor.isAlive()) {
			return;
		}
		if (menu.isOutside(actor)) {
			menu.pause();
			LevelData.getInstance().isActive(bonusId);
		} else if (menu.isEscaped(actor)) {
			menu.resume();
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
