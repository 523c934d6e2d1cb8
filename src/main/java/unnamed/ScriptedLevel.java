/*
 * Runs a scripted actor whose behaviour is a chain of commands held in a SlotList, where each
 * node's x is a command code and its y the next slot. load reads the spawn point, hit points, step
 * sizes and bounds; reset restores hit points and position, rebuilds the chain and starts at slot
 * 0. Each tick passes the list to processCommand, which calls onCommandStart when a node begins
 * and canRunCommand until it reports done. Damage through changeState jumps the chain to the hit
 * slot, or at zero hit points to the end slot. healthRatioFlag picks the stricter thresholds used
 * by checkHit and checkSpawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ScriptedLevel extends MovingActor {
	/**
	 * Supplies the frame indices in links[0..12], entryIndex, exitIndex and nextIndex, the
	 * hit-point percentage in flags, and the values passed as states to tryEnter and tryExit.
	 */
	public StageInfo levelConfig;

	/**
	 * Only buildEventChain assigns this, so reset must run before tick or changeState touch it.
	 */
	public SlotList eventQueue;

	/**
	 * startX is the argument of slot 0, startY the retreat delay length, endX the patrol step and
	 * endY the counter-walk step.
	 */
	private short startX;
	private short startY;
	private short endX;
	private short endY;

	/**
	 * Compared with getTileX in checkWait and checkCounter after load converts them with
	 * packLevel.
	 */
	private short leftBound;
	private short rightBound;
	private short spawnX;
	private short spawnY;

	private byte stageIndex;
	/**
	 * Counts hit-slot starts since the last reset or returnToStart.
	 */
	private short eventCounter; // 通用事件计数器
	/**
	 * Incremented per completed counter walk and cleared when the retreat delay starts;
	 * chooseTarget compares it with a threshold.
	 */
	private short hitCount;
	/**
	 * Lets the enraged hit path take the turn slot only once per reset.
	 */
	private boolean spawnedFlag;
	private int delayTicks; // 延迟计时器
	private int stageTime;
	private short bgmId;
	private short resetEventIndex;
	private short guardEventIndex;
	private short respawnEventIndex;
	private short hitEventIndex;
	private short retreatEventIndex;
	private short turnEventIndex;
	private short endEventIndex;

	public ScriptedLevel() {
		phase = 5;
	}

	/**
	 * A positive i is damage. With i zero or negative and flush false nothing happens; with flush
	 * true the hit-point check reruns without damage. Example: hp 3 and i 3 leave 0, so 150 money
	 * is added and the chain jumps to the end slot.
	 */
	public void changeState(int i, boolean flush) {
		if (i <= 0 && !flush)
			return;
		if (i > 0) {
			subtractHp(i);
			StageController.getInstance().showBossHit();
		}
		if (getHp() > 0) {
			eventQueue.setCurrentIndex(hitEventIndex);
			setCountdown(20);
		} else {
			GameData.getInstance().worldMap.addMoney(150);
			eventQueue.setCurrentIndex(endEventIndex);
			clearCountdown();
			saveProgress();
		}
	}

	/**
	 * Modes 6, 7, 9, 12 and 13 are the animation ids given to the hit, turn, counter, end and
	 * final slots in buildEventChain.
	 */
	public boolean isReady() {
		if (!isAlive())
			return false;
		if (countdownActive)
			return false;
		byte mode = getPrevMode();
		if (mode == 1 || mode == 6 || mode == 7 || mode == 9 || mode == 12
				|| mode == 13)
			return false;
		return true;
	}

	public void tick() {
		if (isHidden())
			return;
		processCommand(eventQueue);
	}

	/**
	 * Cases 1 to 13 map to links[b1 - 1], except 8, 9 and 10, which use links only when b2 is 3, 3
	 * or 4 and otherwise fixed frames 13, 14 and 15. Example: b1 9 with b2 4 shows frame 14. Those
	 * three cases also skip adjustFrameBack.
	 */
	protected void applyState(byte b1, byte b2) {
		switch (b1) {
		case 1:
			sprite.setFrame(levelConfig.links[0]);
			break;

		case 2:
			sprite.setFrame(levelConfig.links[1]);
			break;

		case 3:
			sprite.setFrame(levelConfig.links[2]);
			break;

		case 4:
			sprite.setFrame(levelConfig.links[3]);
			break;

		case 5:
			sprite.setFrame(levelConfig.links[4]);
			break;

		case 6:
			sprite
					.setFrame(levelConfig.links[5]);
			break;

		case 7:
			sprite.setFrame(levelConfig.links[6]);
			break;

		case 8:
			if (b2 == 3)
				sprite.setFrame(levelConfig.links[7]);
			else
				sprite.setFrame(13);
			break;

		case 9:
			if (b2 == 3)
				sprite.setFrame(levelConfig.links[8]);
			else
				sprite.setFrame(14);
			break;

		case 10:
			if (b2 == 4)
				sprite.setFrame(levelConfig.links[9]);
			else
				sprite.setFrame(15);
			break;
		case 11:
			sprite
					.setFrame(levelConfig.links[10]);
			break;

		case 12:
			sprite
					.setFrame(levelConfig.links[11]);
			break;

		case 13:
			sprite.setFrame(levelConfig.links[12]);
			break;
		}
		if (b1 != 8 && b1 != 9 && b1 != 10)
			adjustFrameBack(b2);
	}

	public void reset() {
		eventCounter = 0;
		hp = maxHp;
		setAction((byte) 1);
		setModeAndHeading((byte) 1, stageIndex);
		trimFrame(levelConfig.entryIndex);
		spawnedFlag = false;
		setPosAtCell(spawnX, spawnY);
		resetLimits();
		// The chain must be rebuilt before resetEventIndex is read, because buildEventChain
		// creates the list and assigns the index fields.
		buildEventChain();
		eventQueue.setCurrentIndex(resetEventIndex);
	}

	/**
	 * Reads hit points, a config id resolved through findWeapon, the spawn cell, heading, max hit
	 * points, four step values, two bounds, an effect value and an id, in that stream order.
	 */
	public void load(DataInputStream is) throws IOException {
		health = is.readShort();
		short weaponId = is.readShort();
		levelConfig = GameData.getInstance().findWeapon(weaponId);
		spawnX = is.readShort();
		spawnY = is.readShort();
		stageIndex = (byte) is.readShort();
		maxHp = is.readShort();
		startX = is.readShort();
		startY = is.readShort();
		endX = is.readShort();
		endY = is.readShort();
		leftBound = is.readShort();
		rightBound = is.readShort();
		stageTime = is.readInt();
		bgmId = is.readShort();
		// Converted after reading so both bounds are in the units that getTileX is compared
		// against.
		leftBound = (short) StageController.packLevel(leftBound,
				8);
		rightBound = (short) StageController.packLevel(rightBound,
				8);
	}

	/**
	 * Builds 12 slots, indices 0 to 11, in a list of capacity 17. Loop: 0 leads to guard 1, then
	 * the walk 2, then toggle 3, then back to 1. Slots 4 and 8 pick their next slot in checkHit and
	 * checkSpawn. Slot 11 ends the chain with y = -1.
	 */
	private void buildEventChain() {
		eventQueue = new SlotList(17);
		int slot = 0;
		Position curNode = newTimedCommand(
				(short) 561, (byte) 2, startX);
		eventQueue.setSlot(slot, curNode);
		resetEventIndex = (short) slot;
		int slot0 = slot + 1;
		// A node's y is the index of the slot run after it.
		curNode.y = (short) slot0;

		Position node = newTimedCommand((short) 561,
				(byte) 3, -1);
		eventQueue.setSlot(slot0, node);
		guardEventIndex = (short) slot0;
		slot0++;
		node.y = (short) slot0;

		// The patrol leg: walk endX per step toward the bounds, striking on contact (checkWait).
		Position node2 = createWaitEvent(
				(byte) 4, endX);
		eventQueue.setSlot(slot0, node2);
		slot0++;
		node2.y = (short) slot0;

		Position node3 = createToggleEvent(
				(byte) 5, true);
		eventQueue.setSlot(slot0, node3);
		slot0++;
		// Pointing back at the guard slot closes the patrol loop.
		node3.y = guardEventIndex;

		// No y is set here because checkHit chooses the next slot itself.
		Position node4 = createHitEvent((byte) 6);
		eventQueue.setSlot(slot0, node4);
		hitEventIndex = (short) slot0;
		slot0++;

		Position node5 = newTimedCommand((short) 561,
				(byte) 7, -1);
		eventQueue.setSlot(slot0, node5);
		turnEventIndex = (short) slot0;
		slot0++;
		// After the one-time turn the chain rejoins the guard slot.
		node5.y = guardEventIndex;

		Position node6 = newTimedCommand(
				(short) 561, (byte) 8, -1);
		eventQueue.setSlot(slot0, node6);
		respawnEventIndex = (short) slot0;
		slot0++;
		node6.y = (short) slot0;

		// The counter walk uses endY as its step and turns on completion, counting each pass in
		// hitCount.
		Position node7 = createCounterEvent(
				(byte) 9, endY, true);
		eventQueue.setSlot(slot0, node7);
		slot0++;
		node7.y = (short) slot0;

		Position node8 = createSpawnEvent((byte) 10);
		eventQueue.setSlot(slot0, node8);
		slot0++;

		// Reached only through chooseTarget once enough counter walks have completed.
		Position node9 = createDelayEvent(
				(byte) 11, startY);
		eventQueue.setSlot(slot0, node9);
		retreatEventIndex = (short) slot0;
		slot0++;

		Position node10 = createEndEvent((byte) 12);
		eventQueue.setSlot(slot0, node10);
		endEventIndex = (short) slot0;
		slot0++;
		node10.y = (short) slot0;

		Position node11 = createTimerEvent((byte) 13);
		eventQueue.setSlot(slot0, node11);
		slot0++;
		node11.y = -1;
	}

	/**
	 * Starts a node by its command code; 561 and 562 go to inherited handlers, and unknown codes
	 * are ignored.
	 */
	public void onCommandStart(Position poss) {
		switch (poss.x) {
		case 561:
			runCommand(poss);
			break;
		case 562:
			runCommandFace(poss);
			break;
		case 563:
			executeStep(poss);
			break;
		case 564:
			executeToggle(poss);
			break;
		case 565:
			executeHit(poss);
			break;
		case 566:
			executeCounter(poss);
			break;
		case 567:
			executeSpawn(poss);
			break;
		case 568:
			executeDelay(poss);
			break;
		case 569:
			executeEnd(poss);
			break;
		case 570:
			executeTimer(poss);
			break;
		}
	}

	/**
	 * Polls the current node and returns true once it has finished. Walk nodes then test overlap
	 * against the exitIndex frame and counter nodes against the nextIndex frame, before behaviour
	 * updates and refreshIfIdle see the result.
	 */
	public boolean canRunCommand(Position poss) {
		setIdle(false);
		boolean flag = false;
		switch (poss.x) {
		case 561:
			flag = isCommandDone(poss);
			break;
		case 562:
			flag = isFaceDone(poss);
			break;
		case 563:
			flag = checkWait(poss);
			break;
		case 564:
			flag = checkToggle(poss);
			break;
		case 565:
			flag = checkHit(poss);
			break;
		case 566:
			flag = checkCounter(poss);
			break;
		case 567:
			flag = checkSpawn(poss);
			break;
		case 568:
			flag = checkDelay(poss);
			break;
		case 569:
			flag = checkEnd(poss);
			break;
		case 570:
			flag = checkFinal(poss);
			break;
		}
		if (poss.x == 563) {
			tryEnter(GameData.getInstance().worldMap, levelConfig.x,
					levelConfig.y, 0);
		} else if (poss.x == 566) {
			tryExit(GameData.getInstance().worldMap, levelConfig.height,
					levelConfig.width, 0);
		}
		if (isAlive()) {
			updateBehavior();
		}
		refreshIfIdle(flag);
		return flag;
	}

	/**
	 * Acts only if the other actor is ready and its bounds overlap this sprite's exitIndex frame.
	 * It is then swapped to x, y and given the state, while this actor goes to state 0.
	 */
	public void tryEnter(MovingActor movingEntity, int state, int x, int y) {
		if (movingEntity.isReady()) {
			Rect rect = movingEntity.getBounds();
			Rect rect2 = findSprite(levelConfig.exitIndex);
			if (rect2.intersects(rect)) {
				exchangeWith(movingEntity, x, y);
				movingEntity.setState(state);
				setState(0);
				spawnCombineEffect(movingEntity);
			}
		}
	}

	private Rect findSprite(short shortIndex) {
		return sprite.makeFrame(shortIndex, 0);
	}

	/**
	 * Same as tryEnter but tests the nextIndex frame.
	 */
	public void tryExit(MovingActor movingEntity, int state, int x, int y) {
		if (movingEntity.isReady()) {
			Rect rect = movingEntity.getBounds();
			Rect rect2 = findSprite(levelConfig.nextIndex);
			if (rect2.intersects(rect)) {
				exchangeWith(movingEntity, x, y);
				movingEntity.setState(state);
				setState(0);
				spawnCombineEffect(movingEntity);
			}
		}
	}

	private Position createWaitEvent(byte animId, int edgeDist) {
		Position poss = new Position(563);
		poss.values = new int[2];
		poss.values[0] = animId;
		poss.values[1] = edgeDist;
		return poss;
	}

	private void executeStep(Position poss) {
		int animId = poss.values[0];
		setMode((byte) animId);
	}

	/**
	 * Done when the step is zero or negative, when the tile has reached rightBound while heading 4
	 * or leftBound while heading 3, or when canMoveWithin or tryMoveAlong accepts the signed step.
	 * Example: a step of 0 finishes on the first poll.
	 */
	private boolean checkWait(Position poss) {
		boolean flag = false;
		short edgeDist = (short) poss.values[1];
		byte dir = getHeading();
		if (edgeDist > 0) {
			int dx = applyDirSign(edgeDist, dir);
			if (dir == 4 && getTileX() >= rightBound) {
				flag = true;
			} else if (dir == 3 && getTileX() <= leftBound) {
				flag = true;
			} else {
				if (canMoveWithin(dx)) {
					flag = true;
				} else {
					byte trigger = 1;
					if (tryMoveAlong(dx, trigger)) {
						flag = true;
					}
				}
			}
		} else {
			flag = true;
		}
		return flag;
	}

	private Position createToggleEvent(byte animId, boolean turnAround) {
		Position poss = new Position(564);
		poss.values = new int[2];
		poss.values[0] = animId;
		poss.values[1] = (turnAround ? 1 : 0);
		return poss;
	}

	private void executeToggle(Position poss) {
		int animId = poss.values[0];
		setMode((byte) animId);
	}

	/**
	 * Values other than 1 count as no turn.
	 */
	private boolean checkToggle(Position poss) {
		boolean flag = false;
		int turnAround = poss.values[1];
		turnAround = turnAround == 1 ? 1 : 0;
		if (sprite.isLastStep()) {
			flag = true;
		}
		if (flag && turnAround != 0) {
			this.turnAround();
		}
		return flag;
	}

	private Position createCounterEvent(byte animId,
			short range, boolean dirVal) {
		Position poss = new Position(566);
		poss.values = new int[3];
		poss.values[0] = animId;
		poss.values[1] = range;
		poss.values[2] = (dirVal ? 1 : 0);
		return poss;
	}

	private void executeCounter(Position poss) {
		int animId = poss.values[0];
		setMode((byte) animId);
	}

	/**
	 * Ends like checkWait, then turns and adds one to hitCount when values[2] is 1. Example: two
	 * completed passes leave hitCount 2, enough for the normal threshold in checkSpawn.
	 */
	private boolean checkCounter(Position poss) {
		boolean flag = false;
		short edgeDist = (short) poss.values[1];
		int running = poss.values[2] == 1 ? 1 : 0;
		byte dir = getHeading();
		if (edgeDist > 0) {
			int dx = applyDirSign(edgeDist, dir);
			if (dir == 4 && getTileX() >= rightBound) {
				flag = true;
			} else if (dir == 3 && getTileX() <= leftBound) {
				flag = true;
			} else {
				if (canMoveWithin(dx)) {
					flag = true;
				} else {
					byte trigger = 1;
					if (tryMoveAlong(dx, trigger)) {
						flag = true;
					}
				}
			}
			if (flag && running != 0) {
				turnAround();
				hitCount++;
			}
		} else {
			flag = true;
		}
		return flag;
	}

	public Position createSpawnEvent(byte anim) {
		Position poss = new Position(567);
		poss.values = new int[1];
		poss.values[0] = anim;
		return poss;
	}

	private void executeSpawn(Position poss) {
		int anim = poss.values[0];
		setMode((byte) anim);
	}

	/**
	 * Normal health needs 2 counter passes to retreat and enraged health needs 4; healthRatioFlag
	 * only returns 0 or 1, so one branch always runs.
	 */
	private boolean checkSpawn(Position poss) {
		boolean flag = false;
		byte hFlag = healthRatioFlag();
		if (sprite.isLastStep()) {
			if (hFlag == 0) {
				chooseTarget(2);
			} else if (hFlag == 1) {
				chooseTarget(4);
			}
			flag = true;
		}
		return flag;
	}

	/**
	 * Example: hitCount 3 with threshold 4 goes back to the counter walk.
	 */
	private void chooseTarget(int threshold) {
		if (hitCount >= threshold) {
			eventQueue.setCurrentIndex(retreatEventIndex);
		} else {
			eventQueue.setCurrentIndex(respawnEventIndex);
		}
	}

	public Position createDelayEvent(byte anim, short duration) {
		Position poss = new Position(568);
		poss.values = new int[2];
		poss.values[0] = anim;
		poss.values[1] = duration;
		return poss;
	}

	private void executeDelay(Position poss) {
		int anim = poss.values[0];
		setMode((byte) anim);
		delayTicks = 0;
		// Clearing hitCount here starts the next retreat count from zero.
		hitCount = 0;
	}

	/**
	 * Counts one per poll, so a duration of 30 finishes on the 30th poll, and a duration of 1 or
	 * less finishes on the first.
	 */
	private boolean checkDelay(Position poss) {
		boolean flag = false;
		short duration = (short) poss.values[1];
		delayTicks++;
		if (delayTicks >= duration) {
			flag = true;
		}
		return flag;
	}

	public Position createHitEvent(byte mode) {
		Position poss = new Position(565);
		poss.values = new int[1];
		poss.values[0] = mode;
		return poss;
	}

	private void executeHit(Position poss) {
		int mode = poss.values[0];
		setMode((byte) mode);
		eventCounter++;
	}

	/**
	 * At normal health the second hit returns to the counter walk, else to guard. When enraged the
	 * third hit returns, and before that the first hit turns once and later hits go to guard.
	 */
	private boolean checkHit(Position poss) {
		boolean flag = false;
		byte hFlag = healthRatioFlag();
		if (sprite.isLastStep()) {
			if (hFlag == 0) {
				if (eventCounter >= 2)
					returnToStart();
				else
					eventQueue.setCurrentIndex(guardEventIndex);
			} else if (hFlag == 1) {
				if (eventCounter >= 3)
					returnToStart();
				else {
					if (spawnedFlag)
						eventQueue.setCurrentIndex(guardEventIndex);
					else {
						eventQueue.setCurrentIndex(turnEventIndex);
						spawnedFlag = true;
					}
				}
			}
			flag = true;
		}
		return flag;
	}

	private void returnToStart() {
		eventQueue.setCurrentIndex(respawnEventIndex);
		eventCounter = 0;
	}

	public Position createEndEvent(byte anim) {
		Position poss = new Position(569);
		poss.values = new int[1];
		poss.values[0] = anim;
		return poss;
	}

	private void executeEnd(Position poss) {
		int anim = poss.values[0];
		setMode((byte) anim);
	}

	/**
	 * On the last animation step it creates the effect from stageTime, calls isActive(bgmId)
	 * without using its result, and reports the defeat.
	 */
	private boolean checkEnd(Position poss) {
		if (sprite.isLastStep()) {
			createEffect(stageTime);
			LevelData.getInstance().isActive(bgmId);
			onBossDefeated(1);
			return true;
		}
		return false;
	}

	public Position createTimerEvent(byte anim) {
		Position poss = new Position(570);
		poss.values = new int[1];
		poss.values[0] = anim;
		return poss;
	}

	private void executeTimer(Position poss) {
		int anim = poss.values[0];
		setMode((byte) anim);
	}

	private boolean checkFinal(Position poss) {
		if (sprite.isLastStep()) {
			return true;
		}
		return false;
	}

	public boolean isEnraged() {
		return healthRatioFlag() == 1;
	}

	/**
	 * Returns 1 when hit points are at or below flags percent of the maximum. Example: max 200 and
	 * flags 30 give 1 at hp 60 (6000 <= 6000) and 0 at hp 61.
	 */
	private byte healthRatioFlag() {
		byte var = (byte) (getHp() * 100 <= getMaxHp() * levelConfig.flags ? 1
				: 0);
		return var;
	}

	public void render(Graphics g) {
		super.render(g);
		// Drawn after the base render so the overlay sits on top.
		renderOverlay(g);
	}
}
