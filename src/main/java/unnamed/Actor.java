package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Actor extends MovingActor {

	/**
	 * This value is the horizontal step size used by checkCollision.
	 */
	private static byte WALK_SPEED = 4;
	private short startX, startY;
	private byte startDirection;
	private short itemId;
	private short rewardId;
	private short idleTicks2;
	private short idleLimit = 50;
	private short targetIndex;

	public Actor() {
		width = 1;

		targetIndex = -1;
	}

	/**
	 * Read object parts from stream into bean.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		// The read order must match the stored record: health, start x, start y, direction, item
		// id, reward id.
		health = in.readShort();
		startX = in.readShort();
		startY = in.readShort();
		startDirection = in.readByte();
		itemId = in.readShort();
		rewardId = in.readShort();
	}

	/**
	 * Reset the entity and put it at its start x/y at the start direction.
	 */
	public void reset() {
		setAction((byte) 9);
		setModeAndHeading((byte) 1, startDirection);
		// The starting value -1 for targetIndex is passed to trimFrame.
		trimFrame(targetIndex);
		setPosAtCell(startX, startY);
	}

	public void spawnAt(int tCol, int tRow, byte dir) {
		setAction((byte) 9);
		setModeAndHeading((byte) 1, dir);
		trimFrame(targetIndex);
		setTilePos(tCol, tRow);
	}

	/**
	 * Moves toward the given position and switches to mode 2.
	 * 
	 * @param x
	 * @param y
	 */
	public void setPosition(int x, int y) {
		int positionValue = 2;
		// The actor is not placed at x, y; it moves toward that point in mode 2.
		moveTowards(x, y);
		setMode((byte) positionValue);
	}

	/**
	 * @return always false for this actor
	 */
	public boolean isReady() {
		return false;
	}

	/**
	 * Ignored by this actor.
	 */
	public void changeState(int dmg, boolean force) {
	}

	/**
	 * Checks whether this actor is visible and its previous mode is 1 or 6.
	 */
	public boolean canTrigger() {
		if (isHidden()) {
			return false;
		}
		byte prevMode = getPrevMode();
		if ((prevMode == 1)
				|| (prevMode == 6)) {
			return true;
		}
		return false;
	}

	public void grantReward() {
		Hero npcHero = GameData.getInstance().worldMap;
		ObjectManager.getInstance().createEffect((byte) 4, (byte) 3, npcHero);
		StageController.getInstance().playScript(itemId,
				(byte) 2);
		LevelData.getInstance().isActive(rewardId);

		setHidden(true);
	}

	/**
	 * Picks the sprite animation for the given state and applies the direction.
	 * 
	 * @param newWaveState
	 *            the state to assign
	 * @param newWaveDir
	 *            the direction to assign
	 */
	protected void applyState(byte newWaveState, byte newWaveDir) {
		// States 1 to 3 share animation 0. The direction is applied for every state, including
		// unknown ones.
		switch (newWaveState) {
			case 1:
				sprite.setFrame(0);
				break;
			case 2:
				sprite.setFrame(0);
				break;
			case 3:
				sprite.setFrame(0);
				break;
			case 4:
				sprite.setFrame(1);
				break;
			case 5:
				sprite.setFrame(2);
				break;
			case 6:
				sprite.setFrame(3);
				break;
			default:
				break;
		}

		adjustFrameBack(newWaveDir);
	}

	/**
	 * Advances the actor by one tick and grants the reward when the hero
	 * touches it.
	 */
	public void tick() {
		// A hidden actor neither moves nor grants rewards.
		if (isHidden())
			return;

		{
			setIdle(false);// assume moving until proven differently
			final byte action = getAction();
			// Movement runs before the hero checks, so it continues while the hero is stuck or at
			// max level.
			switch (action) {
				case 1:
					handleAction();
					break;
				case 2:
					moveStep();
					break;
			}
		}
		if (GameData.getInstance().worldMap.isStuck())
			return;
		if (GameData.getInstance().worldMap.isLevelFull())
			return;

		// The reward is granted once, because grantReward hides the actor and hidden actors return
		// early.
		if (canTrigger() && touches(GameData.getInstance().worldMap)) {
			if (!GameData.getInstance().worldMap.isLevelFull()) {
				grantReward();
				GameData.getInstance().worldMap.addLevel(1);
			}
		}

		// refresh the sprite unless idle
		if (!isIdle())
			refreshSprite();
	}

	private void moveStep() {
		setMoveLimits(TURN_LEFT,
				TURN_AROUND);
		stepMove();
		handleBlocked((byte) 2,
				(byte) 3,
				(byte) 4);
	}

	private void handleAction() {
		// Modes advance from 4 to 5 to 6. Mode 6 patrols and counts idle ticks, and the counter is
		// reset when mode 6 is entered.
		switch (getPrevMode()) {
			case 4:
				tryAdvance((byte) 5);
				break;

			case 5:
				tryAdvance((byte) 6);
				idleTicks2 = 0;
				break;

			case 6:
				checkCollision();
				countIdle();
				break;
		}
	}

	private void checkCollision() {
		byte heading = getHeading();
		int dx = applyDirSign(WALK_SPEED, heading);

		boolean canMove = canMoveWithin(dx);
		boolean hitTarget = probeTarget(dx);

		// cantMove is true when the step is outside the move limits or probeTarget hits.
		boolean cantMove = !(canMove && !hitTarget);
		if (cantMove && tryMoveAlong(dx, 1)) {
			cantMove = false;
		}

		if (!cantMove) {
			turnAround();
		}
	}

	/**
	 * Clears the target, then looks for one among the level's groups in turn.
	 * 
	 * @return true if a headroom check passes or a target is found
	 */
	public boolean canFinish() {
		// Groups are searched in this order, so the first match wins. On a false return, target is
		// left null.
		target = null;
		if (hasHeadroom()) {
			return true;
		}
		if (hasHeadroomLarge()) {
			return true;
		}

		LevelData levelData = LevelData.getInstance();
		target = findTarget(levelData.groupD);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupF);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupUpperA);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupUpperB);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupUpperC);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupUpperD);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupUpperE);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupUpperJ);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupUpperK);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupUpperP);
		if (target != null) {
			return true;
		}
		target = findTarget(levelData.groupUpperQ);
		if (target != null) {
			return true;
		}
		return false;
	}

	/**
	 * Counts idle ticks and hides the actor once the limit is passed.
	 */
	private void countIdle() {
		idleTicks2++;
		// With a limit of 50, the actor hides on the 51st counted tick. The counter resets so
		// counting restarts if it is shown again.
		if (idleTicks2 > idleLimit) {
			idleTicks2 = 0;
			setHidden(true);
		}
	}
}
