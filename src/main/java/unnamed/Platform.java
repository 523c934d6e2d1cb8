/*
 * A pushable platform actor driven by numbered modes: mode 1 counts as complete, modes 4 and 7 as
 * moving, and modes 2, 3, 5 and 6 are transitions that afterUpdate tries to advance into 1, 4 or
 * 7. load reads three fields after the parent's, update picks the mode from state2 and rebuilds
 * the route bounds, and handleCollision and handleExit turn the hero's position and heading into a
 * push. With hasRoute set, checkBounds compares the hero's tile column against the route frames
 * and reverses the platform. The same pushes can be queued as command triggers with codes 300 and
 * 301.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Platform extends TimedAction {
	public Platform() {
		// Type 39 and mode 4 are set before load; update later overrides the mode when state2 is 1
		// to 7.
		type = 39;
		state = 4;
	}	
	private byte state2;
	private boolean hasRoute;	
	private short soundId;
	private Rect leftBound;
	private Rect rightBound;
	public void load(DataInputStream stream) throws IOException {
		// The parent's fields come first, then a byte, a boolean and a short, in this order.
		super.load(stream);
		state2 = stream.readByte();
		hasRoute = stream.readBoolean();
		soundId = stream.readShort();
	}
	public void update() {
		// The steps run after super.update; initRoutes at the end reads this.sprite, so the sprite
		// must be set by then, and the route bounds are rebuilt on every call.
		super.update();
		alignBottom();		
		moveToCurrent();
		updateState();
		trimFrame(startIndex);
		updateBounds(0);
		beginTrack();	
		initRoutes();
	}
	private void updateState() {
		// For example, state2 = 3 sets mode 3 with heading 3, and state2 = 6 sets mode 6 with
		// heading 4; other values leave the mode unchanged.
		switch(state2) {
		case 1: setModeAndHeading(state2, (byte) 4); break;
		case 2: case 3: case 4: setModeAndHeading(state2, (byte) 3); break;
		case 5: case 6: case 7: setModeAndHeading(state2, (byte) 4); break;
		}
	}
	protected void applyState(byte state, byte subState) {
		// Mode n shows frame computeEnd(n - 1); modes 1, 4 and 7, the ones matchesKind accepts,
		// also rebuild the collision area from frame 0.
		switch(state) {
		case 1: sprite.setFrame(computeEnd(0)); area = sprite.makeSpriteAt(0); break;
		case 2: sprite.setFrame(computeEnd(1)); break;
		case 3: sprite.setFrame(computeEnd(2)); break;
		case 4: sprite.setFrame(computeEnd(3)); area = sprite.makeSpriteAt(0); break;
		case 5: sprite.setFrame(computeEnd(4)); break;
		case 6: sprite.setFrame(computeEnd(5)); break;
		case 7: sprite.setFrame(computeEnd(6)); area = sprite.makeSpriteAt(0); break;
		}
	}
	/**
	 * From the left this goes to state 3, and from the right to state 6. When canStart is false
	 * the platform ends instead. A successful push calls cancel, which fires event soundId.
	 */
	public boolean handleCollision(Actor2 hero) {
		boolean collided = false;
		boolean retire = false;
		// The left test runs first; at an equal column both comparisons hold, but the two tests
		// need different headings, so at most one branch matches.
		if(isFromLeft(hero)) {
			if(canStart()) {
				pushLeft((byte) 3);
				collided = true;
			}
			else {
				retire = true;
			}
		}
		else if(isFromRight(hero)) {
			if(canStart()) {
				pushLeft((byte) 4);
				collided = true;
			}
			else {
				retire = true;
			}
		}
		// When the hero is on neither side, the platform is left unchanged and false is returned.
		if(collided) {
			cancel();
		}
		else {
			if(retire) {
				end();
			}
		}
		return collided;
	}
	protected void cancel() {
		// The parent's cancel runs before soundId is passed to LevelData.
		super.cancel();
		LevelData.getInstance().isActive(soundId);
	}
	public boolean handleExit(Actor2 hero) {
		// Unlike handleCollision, no canStart check: from the left the platform enters mode 2,
		// from the right mode 5.
		boolean collided = false;
		if(isFromLeft(hero)) {
			pushRight((byte) 3);
			collided = true;
		}
		else if(isFromRight(hero)) {
			pushRight((byte) 4);
			collided = true;
		}
		return collided;
	}
	public void render(Graphics g) {
		super.render(g);
		// The machine is drawn after the parent, so it appears on top.
		machine.render(g);
	}
	protected void afterUpdate() {
		// Modes 2 and 5 head to mode 1, mode 3 to 4 and mode 6 to 7; bound checks and hero
		// tracking follow.
		switch(getPrevMode()) {
		case 2: tryAdvance((byte) 1); break;
		case 3: tryAdvance((byte) 4); break;
		case 5: tryAdvance((byte) 1); break;
		case 6: tryAdvance((byte) 7); break;
		}
		checkBounds();
		trackHero();
	}
	protected boolean matchesKind(byte state) {
		boolean match = false;
		if((state == 1) || (state == 4) || (state == 7)) {
			match = true;
		}
		return match;
	}
	private boolean isFromLeft(Actor2 hero) {
		boolean right = false;
		// True when the hero's column is at or right of the platform's x and the hero's heading is
		// 3.
		if(this.bounds.x <= hero.getTileX() && hero.getHeading() == 3) {
			right = true;
		}
		return right;
	}
	private boolean isFromRight(Actor2 hero) {
		boolean right = false;
		if(this.bounds.x >= hero.getTileX() && hero.getHeading() == 4) {
			right = true;
		}
		return right;
	}
	private void pushLeft(byte relative) {
		// Relative 3 gives mode 3 and 4 gives mode 6; any other value does nothing, as in
		// pushRight.
		if(relative == 3) {
			setModeAndHeading((byte) 3, relative);
		}
		else if(relative == 4) {
			setModeAndHeading((byte) 6, relative);
		}
	}
	private void pushRight(byte relative) {
		if(relative == 3) {
			setModeAndHeading((byte) 2, relative);
		}
		else if(relative == 4) {
			setModeAndHeading((byte) 5, relative);
		}
	}
	public boolean isMoving() {
		byte state = getPrevMode();
		if((state == 4) || (state == 7)) {
			return true;
		}
		return false;
	}
	public boolean isComplete() {
		if(getPrevMode() == 1) {
			return true;
		}
		return false;
	}
	public short getSoundId() {
		return this.soundId;
	}
	
	public void onCommandStart(Position trigger) {
		// values[0] carries the direction given to the create method, passed on to pushLeft or
		// pushRight.
		switch(trigger.x) {
		case 300: onLeftEvent(trigger); break;
		case 301: onRightEvent(trigger); break;
		}
	}
	public boolean canRunCommand(Position trigger) {
		// refreshFrame and setIdle(false) run before the code is checked, even for codes other
		// than 300 and 301, which return false.
		refreshFrame();
		boolean result = false;
		setIdle(false);
		switch(trigger.x) {
		case 300: result = checkMoving(trigger); break;
		case 301: result = checkIdle(trigger); break;
		}
		return result;
	}	
	
	public Position createLeftEvent(byte direction) {
		Position trigger = new Position();
		trigger.x = 300;
		trigger.values = new int[1];
		trigger.values[0] = direction;
		return trigger;
	}
	private void onLeftEvent(Position trigger) {
		this.pushLeft((byte) trigger.values[0]);
	}
	private boolean checkMoving(Position trigger) {
		return this.isMoving();
	}
	
	public Position createRightEvent(byte direction) {
		Position trigger = new Position();
		trigger.x = 301;
		trigger.values = new int[1];
		trigger.values[0] = direction;
		return trigger;
	}
	private void onRightEvent(Position trigger) {
		this.pushRight((byte)trigger.values[0]);
	}
	private boolean checkIdle(Position trigger) {
		return this.isComplete();
	}
	private void initRoutes() {
		if(hasRoute) {
			// The route frames are the first sequence values of the end frames of modes 4 and 7.
			int index = this.sprite.data.getSequenceValue(computeEnd(3), 0);
			this.leftBound = this.sprite.makeFrame(index, 0);
			index = this.sprite.data.getSequenceValue(computeEnd(6), 0);
			this.rightBound = this.sprite.makeFrame(index, 0);
		}
	}	
	protected void checkBounds() {
		if(!this.hasRoute) {
			return;
		}
		// Reads the hero from GameData, so loadWorldMap must have run, and relies on initRoutes
		// having set leftBound and rightBound.
		Actor2 hero = GameData.getInstance().worldMap;
		int tileX = hero.getTileX();
		byte heading = hero.getHeading();
		byte state = getPrevMode();
		if(state == 4) {
			if(((tileX < this.leftBound.x) && (heading == 3)) ||
				(tileX > this.rightBound.x) && (heading == 4)) {
				reverseDirection();
			}	
		}
		else if(state == 7) {
			// Mode 7 compares against right edges: with rightBound x = 10 and width = 4, a hero
			// heading 4 at column 15 reverses the platform.
			if(((tileX > (this.rightBound.x+this.rightBound.width)) && (heading == 4)) ||
				((tileX < (this.leftBound.x+this.leftBound.width)) && (heading == 3))) {
				reverseDirection();
			}
		}
	}	
	private void reverseDirection() {
		// Heading 3 pushes into mode 5 with heading 4, and heading 4 into mode 2 with heading 3.
		byte heading = getHeading();
		if(heading == 3) {
			pushRight((byte) 4);
		}
		else if(heading == 4) {
			pushRight((byte) 3);
		}
	}
}
