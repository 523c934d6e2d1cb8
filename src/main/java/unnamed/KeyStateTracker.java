package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * KeyStateTracker keeps track of keys and key states across ticks for some game.
 * It is dependent on Canvas, but intended to be wrapped by some actual implementation to
 * funnel key events to this instance.
 */
public class KeyStateTracker {

	/**
	 * These fields are bitmasks of binding masks. Fields ending in Now collect events between
	 * ticks; the others are snapshots taken by advance.
	 */
	private long pressedKeys, releasedKeys, previousKeys;
	protected long pressedNow, releasedNow, heldKeys;
	private int repeatDelay = 200;
	/**
	 * Tracks the time of the most recent and previous key presses. The first
	 * array index indicates the most recent or previous key presses, and the
	 * second array index is the key to check. The array value represents the
	 * time of the last press in milliseconds.
	 */
	private long[][] lastPressTimes;
	private Canvas canvas;
	private Keys keyMap;

	/**
	 * Create a new instance.
	 * 
	 * @param canvas
	 *            canvas used to translate game key code
	 * @param keyMap
	 *            game key translation mappings
	 */
	public KeyStateTracker(Canvas canvas, Keys keyMap) {
		setCanvas(canvas);
		setKeyMap(keyMap);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setKeyMap(Keys keyMap) {
		this.keyMap = keyMap;
		// Press times are sized by the key count and are discarded whenever the map changes.
		this.lastPressTimes = new long[2][keyMap.getCount()];
	}

	public void advance() {
		// Snapshots are taken for this tick, and the event accumulators restart empty.
		pressedKeys = pressedNow;
		previousKeys = heldKeys;
		releasedKeys = releasedNow;
		pressedNow = 0;
		releasedNow = 0;
	}

	public void keyPressed(int keyCode) {
		long prevKeys = heldKeys;
		int keyCount = keyMap.getCount();
		for (int i = 0; i < keyCount; i++) {
			KeyBinding bind = keyMap.getBinding(i);
			// Game-action bindings compare against the canvas translation of the raw code.
			int skeyCode = (bind.isGameAction) ? canvas.getGameAction(keyCode) : keyCode;
			if (bind.keyCode == skeyCode) {
				// set "is down" value on
				heldKeys |= bind.mask;
				// Only the first matching binding is applied, so at most one mask changes per
				// event.
				break;
			}
		}
		// Only bits that were clear before are counted, so repeat events for a key already down do
		// not count as new presses.
		long keysJustPressed = ((heldKeys ^ prevKeys)) & (~prevKeys);
		pressedNow |= keysJustPressed;
		if (keysJustPressed != 0) {
			// Because of the break above, this is a single bit, which markPressTime needs for
			// log2.
			markPressTime(keysJustPressed);
		}
	}

	public void keyReleased(int keyCode) {
		long prevKeys = heldKeys;
		int keyCount = keyMap.getCount();
		for (int i = 0; i < keyCount; i++) {
			KeyBinding bind = keyMap.getBinding(i);
			int skeyCode = (bind.isGameAction) ? canvas.getGameAction(keyCode) : keyCode;
			if (bind.keyCode == skeyCode) {
				// set "is up" value on
				heldKeys &= ~bind.mask;
				break;
			}
		}
		long keysJustReleased = (prevKeys ^ heldKeys) & (prevKeys);
		releasedNow |= keysJustReleased;
	}

	/**
	 * Gets whether the specified key was "just pressed". A key is
	 * considered "just pressed" if it was not pressed before but was pressed
	 * since the last tick.
	 * 
	 * @return returns true if the key was pressed, not held, since the last
	 *         tick.
	 */
	public boolean isPressed(long keys) {
		return (pressedKeys & keys) != 0;
	}

	/**
	 * Gets whether the specified key state represents a "now-down" state. If the
	 * key was already down before ticking, the key is considered still held.
	 * 
	 * @param keys
	 *            the key(s) to check
	 * @return returns true if the key is being held down.
	 */
	public boolean isHeld(long keys) {
		// This is the held state at the last advance, so a key pressed before that tick reports
		// both pressed and held.
		return (previousKeys & keys) != 0;
	}

	public void reset() {
		pressedNow = 0;
		releasedNow = 0;
		heldKeys = 0;

		pressedKeys = 0;
		releasedKeys = 0;
		previousKeys = 0;
	}

	public void clearKeys(long keys) {
		pressedNow &= ~keys;
		heldKeys &= ~keys;
		releasedNow &= ~keys;

		pressedKeys &= ~keys;
		previousKeys &= ~keys;
		releasedKeys &= ~keys;
	}

	/**
	 * Clears the pressed state of the specified keys.
	 * 
	 * @param keys
	 *            the key(s) to clear
	 */
	public void clearPressed(long keys) {
		pressedNow &= ~keys;
		pressedKeys &= ~keys;
	}

	/**
	 * Gets whether any key is "Just pressed". A key is considered "just
	 * pressed" if it was not pressed before but was pressed since the last
	 * tick.
	 * 
	 * @return returns true if a key was tapped, not held down, since the last
	 *         tick.
	 */
	public boolean isAnyKeyPressed() {
		return pressedKeys != 0;
	}

	public boolean isPressedOrHeld(long keys) {
		return isPressed(keys) || isHeld(keys);
	}

	/**
	 * Checks whether one of the specified keys was just pressed again within
	 * the repeat delay of its previous press.
	 * 
	 * @param keys
	 *            key(s) to check
	 * @returns true if such a key was pressed twice within the delay time
	 */
	public boolean isRepeating(long keys) {
		if (isPressed(keys)) {
			int keyCount = lastPressTimes[0].length;
			for (int i = 0; i < keyCount; i++) {
				// The loop assumes binding i uses bit i, matching the log2 index in markPressTime.
				long k = 1L << i;
				if (((keys & k) != 0) && isRepeatReady(k)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isRepeatReady(long keys) {
		if (isPressed(keys)) {
			int keyIndex = IntMath.log2(keys);
			long tPrev = lastPressTimes[0][keyIndex];
			long tLast = lastPressTimes[1][keyIndex] - tPrev;
			// This compares the gap between the last two presses to 200 ms. On the first press
			// slot 0 is still 0, so the gap is the clock value and fails.
			if (tLast <= repeatDelay) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mark the current time as the last pressed time.
	 * 
	 * @param keys
	 *            the key(s) to check, must be a single key
	 */
	private void markPressTime(long keys) {
		int keyIndex = IntMath.log2(keys);
		// The older time shifts into slot 0 before the new time is stored.
		lastPressTimes[0][keyIndex] = lastPressTimes[1][keyIndex];
		long time = System.currentTimeMillis();
		lastPressTimes[1][keyIndex] = time;
	}
}
