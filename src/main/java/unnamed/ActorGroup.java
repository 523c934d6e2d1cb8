/*
 * Cycles through a loaded list of action-chain ids: after a countdown it fetches the next chain
 * from LevelData and updates it, then waits until that chain is satisfied, resets it and starts
 * the countdown again. load must run before reset, and reset before the first tick.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ActorGroup {
	private short spawnDelay;
	private short entryCount;
	private short[] entryIds;
	private short loopDelay;
	private byte state;
	private byte currentIndex;
	private short timer;

	public void load(DataInputStream stream) throws IOException {
		spawnDelay = stream.readShort();
		entryCount = stream.readShort();
		entryIds = new short[entryCount];
		for (int i = 0; i < entryCount; i++) {
			entryIds[i] = stream.readShort();
		}
		loopDelay = stream.readShort();
	}

	public void reset() {
		setState((byte)2);
		// Starting at -1 makes the first advance land on entry 0.
		currentIndex = -1;
	}

	public void tick() {
		if (state == 1) {
			ActionChain chain = lookupEntry(currentIndex);
			if (chain.isSatisfied()) {
				chain.reset();
				setState((byte)2);
			}
		} else if (state == 2 && countdownExpired()) {
			advance().update();
			setState((byte)1);
		}
	}

	public byte getState() {
		return state;
	}

	public ActionChain getCurrent() {
		return lookupEntry(currentIndex);
	}

	private ActionChain advance() {
		currentIndex++;
		currentIndex %= entryCount; // Modulo entryCount (for looping)
		return lookupEntry(currentIndex);
	}

	private ActionChain lookupEntry(int i) {
		short s = entryIds[i];
		return LevelData.getInstance().findCellEntry(s);
	}

	private void setState(byte state) {
		switch (state) {
			case 2:
				// Every entry into state 2 reloads the countdown, so loopDelay 3 expires on the
				// third tick, while loopDelay 0 expires on the first.
				timer = loopDelay;
				break;
			default:
				break;
		}
		this.state = state;
	}

	// Decrements timer by 1 and returns true once it reaches 0 or below.
	private boolean countdownExpired() {
		timer--;
		if (timer <= 0) {
			return true;
		}
		return false;
	}
}
