/*
 * Tracks where a TextLayout sits vertically inside a rectangular area, with position holding the
 * item's top edge in the area's y coordinates. beginStep sets the item and area together and must
 * come before any method that reads the item's height, since item starts null.
 */
package unnamed;

public class ScrollController {
	private Rect state = new Rect();
	private TextLayout item;
	private int position;

	public void applyRange(int x, int y, int width, int height) {
		state.setRect(x, y, width, height);
	}

	public void setState(Rect newState) {
		state.copyFrom(newState);
	}

	public Rect getState() {
		return state;
	}

	public void setItem(TextLayout item) {
		this.item = item;
	}

	public TextLayout getItem() {
		return item;
	}

	public int getPosition() {
		return position;
	}

	public void moveToFarEnd() {
		position = state.y + state.height;
	}

	public void moveToStart() {
		position = state.y;
	}

	public void moveToCenter() {
		position = state.y + (state.height / 2);
	}

	public void shift(int i) {
		position += i;
	}

	// True when the whole item lies above the top of the area.
	public boolean fitsBeforeStart() {
		int totalHeight = item.getTotalHeight();
		if (position + totalHeight < state.y) {
			return true;
		}
		return false;
	}

	public boolean beginStep(TextLayout newItem, Rect newState) {
		setItem(newItem);
		setState(newState);
		boolean moved = false;
		// Content taller than the area is placed at the area's top and true is returned; content
		// that fits is centered on the area's centerY.
		if (newItem.getTotalHeight() > newState.height) {
			moveToStart();
			moved = true;
		} else {
			alignToEdge();
		}
		return moved;
	}

	public void alignToEdge() {
		position = state.centerY() - (item.getTotalHeight() / 2);
	}

	/**
	 * With clamping, moving down snaps back to the area top unless the item's top is already above
	 * it, and moving up snaps to the bottom alignment unless the item already runs past the
	 * bottom; with y 0, position 0 and i 5, the position becomes 5 and then resets to 0.
	 */
	public void shiftWithLimits(int i, boolean z) {
		position += i;
		if (z) {
			if (i > 0) {
				if (!isBeforeStart()) {
					moveToStart();
				}
			} else if (i < 0) {
				if (!isBeyondEnd()) {
					moveToEnd();
				}
			}
		}
	}

	public boolean isBeforeStart() {
		if (position < state.y) {
			return true;
		}
		return false;
	}

	public boolean isBeyondEnd() {
		int totalHeight = item.getTotalHeight();
		if (position + totalHeight > state.y + state.height) {
			return true;
		}
		return false;
	}

	public void moveToEnd() {
		int totalHeight = item.getTotalHeight();
		position = state.y + state.height - totalHeight;
	}
}
