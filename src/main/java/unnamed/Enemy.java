/*
 * An enemy actor whose behaviour is a small table of commands, built according to config.kind.
 * readFrom loads its spawn data, and onEnter restores hp, places it, builds one of four command
 * tables and picks the starting slot. Each tick passes the table to the inherited processCommand;
 * onCommandStart and canRunCommand both dispatch on pos.x, and canRunCommand also runs
 * kind-specific contact with the Hero held in GameData.worldMap. The index fields record where
 * each table keeps its home, idle, done and other slots, so changeState, onInterrupted, stepToward
 * and canRunCommand can jump between them. applyState maps mode values to entries of
 * config.frames, with a different table for each kind.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Enemy extends MovingActor {
	/**
	 * Created anew by whichever buildState method onEnter selects; a kind outside 1 to 4 builds no
	 * table.
	 */
	private SlotList commands;
	private boolean mirrored;
	/**
	 * Used by moveTowardTarget, either as a cell position or as a tile position depending on
	 * mirrored.
	 */
	private short startX;
	private short startY;
	private byte variant;
	
	private int linkId;
	private short effectId;

	/**
	 * Signed by heading to give a step distance; a value of zero or less makes checkReachable
	 * finish at once, and zero makes waitCount never finish.
	 */
	private short reach;
	/**
	 * After readFrom this has been multiplied by the map cell width, and updateOffsets uses it as
	 * the half-width of the patrol band.
	 */
	private short scale;
	private short speed;
	/**
	 * Step distance used by stepToward, signed by heading.
	 */
	private short range;
	/**
	 * Extents of the hit box around the actor's origin; only updateHitBox reads them.
	 */
	private short hitLeft;
	private short hitWidth;
	private short hitTop;
	private short hitHeight;
	/**
	 * Becomes the dy argument of the kind-3 loop command in buildStateA.
	 */
	private short limit;

	/**
	 * Patrol band and reference row set by updateOffsets from the tile position: minX = x - scale,
	 * maxX = x + scale.
	 */
	private short minX;
	private short maxX;
	private short baseY;
	/**
	 * Hero tile x captured by doAndRecordTargetX; stepToward stops when it reaches or passes this
	 * value.
	 */
	private short destinationX;
	/**
	 * Zeroed by doAndReset and incremented once per waitCount check.
	 */
	private int waitCounter;
	public EnemyType config;

	/**
	 * Built only by buildSequenceTwo and read only through canPass, which canRunCommand calls only
	 * for kind 2.
	 */
	private Rect hitBox;

	/**
	 * Slot indices within commands, written by the buildState methods. Each table assigns only
	 * some of them, so a jump is only meaningful for the kind that set it.
	 */
	private short homeIndex;
	private short successIndex;
	private short loopIndex; // 预留槽位，由 onInterrupted 填入命令
	private short idleIndex;
	private short doneIndex;
	private short altIndex;
	private short turnIndex;
	private short endIndex;
	private short failIndex;
	private short startIndex;
	private short endCommandIndex;


	/**
	 * Example: hitLeft 4, hitTop 8, hitWidth 10, hitHeight 12 gives Rect(-4, -8, 14, 20). The box
	 * starts at the actor's origin, and overlapsTarget moves it through offsetRect.
	 */
	private void updateHitBox() {
		hitBox = new Rect(-this.hitLeft, -this.hitTop,
				this.hitLeft + this.hitWidth, this.hitTop + this.hitHeight);
	}

	private boolean overlapsTarget(MovingActor actor) {
		return actor.overlapsRect(offsetRect(hitBox));
	}


	public Enemy() {

		this.phase = 2;

	}


	/**
	 * Fields are read in a fixed order that must match the stream layout. The map field must
	 * already be usable, because the last step reads its cell width.
	 */
	public void readFrom(DataInputStream stream) throws IOException {
		health = stream.readShort();
		int spawnId = stream.readInt();
		// The stream stores an id, and the shared EnemyType is looked up from it; config.kind then
		// selects every kind-specific branch.
		config = GameData.getInstance().findEnemyType(spawnId);
		mirrored = stream.readBoolean();
		startX = stream.readShort();
		startY = stream.readShort();
		variant = stream.readByte();
		maxHp = stream.readShort();
		linkId =  stream.readInt();

		effectId = stream.readShort();
		visible = stream.readBoolean();
		
		reach = stream.readShort();
		scale = stream.readShort();
		speed = stream.readShort();
		range = stream.readShort();
		hitLeft = stream.readShort();
		hitWidth = stream.readShort();
		hitTop = stream.readShort();
		hitHeight = stream.readShort();
		limit = stream.readShort();
		// Converts scale from cells to the map's units. Example: 3 read with a cell width of 16
		// gives 48.
		scale *= map.getCellWidth();
	}


	/**
	 * hp is reset from the maxHp read by readFrom, not from health. Each branch builds its own
	 * table and sets the current slot.
	 */
	public void onEnter() {
		hp = maxHp;
		switch (config.kind) {
			case 1:
				buildSequenceOne();
				break;
			case 2:
				buildSequenceTwo();
				break;
			case 3:
				buildSequenceThree();
				break;
			case 4:
				buildSequenceFour();
				break;
		}
	}

	private void buildSequenceOne() {
		setAction((byte) 1);
		setModeAndHeading((byte) 1, this.variant);
		trimFrame(this.config.trimValue);
		moveTowardTarget();
		// Must follow moveTowardTarget, because updateOffsets reads the tile position that the
		// placement has just set.
		updateOffsets();
		resetLimits();
		buildStateC();
		// The table has to exist before a current slot can be chosen, so the build always comes
		// first.
		commands.setCurrentIndex(this.homeIndex);
	}

	private void buildSequenceTwo() {

		setAction((byte) 1);
		setModeAndHeading((byte) 1, this.variant);
		trimFrame(this.config.trimValue);
		moveTowardTarget();
		updateOffsets();
		updateHitBox();
		resetLimits();
		buildStateB();
		// With reach 0, the enemy starts in the wait slot at altIndex. Because waitCount never
		// finishes when reach is 0, it stays there until canPass jumps to turnIndex.
		commands.setCurrentIndex(this.reach > 0 ? this.homeIndex : this.altIndex);
	}

	private void buildSequenceThree() {
		setAction((byte) 1);
		// Mode 13 is also the mode of buildStateA's start command, and setFrameB maps it to
		// frames[0].
		setModeAndHeading((byte) 13, this.variant);
		trimFrame(this.config.trimValue);
		moveTowardTarget();
		resetLimits();
		buildStateA();
		commands.setCurrentIndex(this.startIndex);
	}

	private void buildSequenceFour() {
		setAction((byte) 1);
		setModeAndHeading((byte) 15, variant);
		trimFrame(this.config.trimValue);
		moveTowardTarget();
		// Kind 4 lifts all four movement limits and builds no patrol band or hit box.
		setIgnoreRightLimit(true);
		setIgnoreLeftLimit(true);
		setIgnoreBottomLimit(true);
		setIgnoreTopLimit(true);

		buildStateD();
		commands.setCurrentIndex(this.endCommandIndex);

	}

	/**
	 * Places the actor at startX, startY: by cell when not mirrored, by tile when mirrored.
	 */
	private void moveTowardTarget() {
		if (!this.mirrored) {
			this.setPosAtCell(this.startX, this.startY);
		} else {
			this.setTilePos(this.startX, this.startY);
		}
	}

	/**
	 * Example: tile x 100 with scale 48 gives a band of 52 to 148, and baseY records the current
	 * row.
	 */
	private void updateOffsets() {
		int x = getTileX();
		int y = getTileY();
		minX = (short) (x - scale);
		maxX = (short) (x + scale);
		baseY = (short) y;
	}


	/**
	 * With damage 0 and force false, nothing happens. With force true, the current hp is checked
	 * again and the enemy jumps to the idle slot or the done slot even though no damage was done.
	 */
	public void changeState(int damage, boolean force) {
		if (damage <= 0 && !force)
			return;

		if (damage > 0) {
			subtractHp(damage);
		}

		if (getHp() > 0) {
			commands.setCurrentIndex(this.idleIndex);
		} else {
			// The death effects are spawned before the jump to doneIndex, while the position and
			// heading are still current.
			spawnDeathEffects();
			commands.setCurrentIndex(this.doneIndex);
		}
	}

	/**
	 * Requires the enemy to be alive and visible. Kind 1 then needs a previous mode of 1, kinds 2
	 * to 4 need any previous mode other than 7, and any other kind is never ready.
	 */
	public boolean isReady() {
		if (!isAlive())
			return false;
		if (!isVisible())
			return false;
		byte prevMode = this.getPrevMode();
		switch (this.config.kind) {
			case 1:
				if (prevMode == 1)
					return true;
				break;
			case 2:
			case 3:
			case 4:
				if (prevMode != 7)
					return true;
				break;
		}
		return false;
	}

	/**
	 * 卡住逻辑因 kind 而异。
	 */
	protected boolean isStuck() {
		// The values match this kind's idle and done commands: 7 and 8 in buildStateC, 7 and 8
		// (plus 12 for the command after done) in buildStateB, and 7 and 14 in buildStateA. Kind 4
		// is never stuck.
		byte prevMode = this.getPrevMode();
		switch (this.config.kind) {
			case 1:
				if (prevMode == 7 || prevMode == 8)
					return true;
				break;
			case 2:
				if (prevMode == 7 || prevMode == 8 || prevMode == 12)
					return true;
				break;
			case 3:
				if (prevMode == 7 || prevMode == 14)
					return true;
				break;
		}
		return false;
	}


	/**
	 * True when the ItemRegistry holds an entry for linkId.
	 */
	public boolean hasItem() {
		if (ItemRegistry.getInstance().findItem(linkId) != null) {
			return true;
		} else {
			return false;
		}

	}

	// The elite (JL) form of any enemy group.
	public boolean isElite() {
		int key = this.config.groupKey;
		return key == EnemyType.daoCaoRenJlKey || key == EnemyType.huLuoBoJlKey
				|| key == EnemyType.tieTongYaJlKey || key == EnemyType.huoJiJlKey
				|| key == EnemyType.wuYaJlKey;
	}

	/**
	 * Creates the effect identified by linkId. The result of LevelData.isActive(effectId) is not
	 * used.
	 */
	private void applyLink() {
		createEffect(linkId);
		LevelData.getInstance().isActive(effectId);
	}

	// 在当前位置生成两个特效
	private void spawnDeathEffects() {
		// Kind 1 picks its effect from groupKey: the two daoCaoRen keys and the two huLuoBo keys
		// each have their own value, and any other group gets 0. Kinds 2 to 4 each have a fixed
		// value.
		int effectType;
		switch (this.config.kind) {
			case 1:
				if (this.config.groupKey == EnemyType.daoCaoRenKey
						|| this.config.groupKey == EnemyType.daoCaoRenJlKey) {
					effectType = 0x11;
				} else if (this.config.groupKey == EnemyType.huLuoBoKey
						|| this.config.groupKey == EnemyType.huLuoBoJlKey) {
					effectType = 0x15;
				} else {
					effectType = 0;
				}
				break;
			case 2:
				effectType = 0x12;
				break;
			case 3:
				effectType = 0x13;
				break;
			case 4:
				effectType = 0x14;
				break;
			default:
				effectType = 0;
				break;
		}
		int x = getTileX();
		int y = getTileY();
		byte heading = getHeading();
		// Effect 16 is always created first, at the same tile and heading as the kind-specific
		// effect.
		ObjectManager.getInstance().createEffectAt((byte)16, heading, x, y);
		ObjectManager.getInstance().createEffectAt((byte) effectType, heading, x, y);

	}


	/**
	 * Hidden or invisible enemies do not advance their command table at all.
	 */
	public void tick() {
		if (isHidden())
			return;
		if (!isVisible())
			return;

		processCommand(commands);

	}

	/**
	 * Each kind has its own mode-to-frame table. Note that the letters do not follow the kinds:
	 * kind 1 uses C, kind 2 uses A, kind 3 uses B and kind 4 uses D.
	 */
	protected void applyState(byte type, byte param) {
		switch (this.config.kind) {
			case 1:
				this.setFrameC(type, param);
				break;
			case 2:
				this.setFrameA(type, param);
				break;
			case 3:
				this.setFrameB(type, param);
				break;
			case 4:
				this.setFrameD(type, param);
				break;
		}
	}

	/**
	 * Start handler for the current command, chosen by its opcode in pos.x. Most handlers only set
	 * the mode stored in values[0].
	 */
	public void onCommandStart(Position pos) {
		switch (pos.x) {
			case 1:
				runCommand(pos);
				break;
			case 2:
				doStepN(pos);
				break;
			case 3:
				doCommandWithArgs(pos);
				break;
			case 4:
				doStepP(pos);
				break;
			case 5:
				doStepQ(pos);
				break;
			case 6:
				doStepO(pos);
				break;
			case 7:
				doAndReset(pos);
				break;
			case 8:
				doAndSelect(pos);
				break;
			case 9:
				doAndRecordTargetX(pos);
				break;
			case 10:
				runCommandTurn(pos);
				break;
			case 11:
				doAndRefresh(pos);
				break;
			case 12:
				doAndRefreshB(pos);
				break;
			case 13:
				doStep(pos);
				break;
			case 14:
				doStepR(pos);
				break;
			case 15:
				doNothing(pos);
				break;
			case 16:
				doStepT(pos);
				break;
		}
	}

	/**
	 * Returns whether the current command has finished. After the opcode check it runs
	 * kind-specific contact with the hero, then the inherited movement step, and finally passes
	 * the result to refreshIfIdle.
	 */
	public boolean canRunCommand(Position pos) {
		// The idle flag is cleared before every check; refreshIfIdle receives the done result at
		// the end.
		this.setIdle(false);
		boolean done = false;
		switch (pos.x) {
			case 1:
				done = isCommandDone(pos);
				break;
			case 2:
				done = checkReachable(pos);
				break;
			case 3:
				done = isInState(pos);
				break;
			case 4:
				done = checkActive(pos);
				break;
			case 5:
				done = checkPlayerTouch(pos);
				break;
			case 6:
				done = checkAligned(pos);
				break;
			case 7:
				done = waitCount(pos);
				break;
			case 8:
				done = playerHere(pos);
				break;
			case 9:
				done = moveToward(pos);
				break;
			case 10:
				done = canStartTurn(pos);
				break;
			case 11:
				done = checkTimeout(pos);
				break;
			case 12:
				done = handleKey(pos);
				break;
			case 13:
				done = checkPlayerEntered(pos);
				break;
			case 14:
				done = shiftByReach(pos);
				break;
			case 15:
				done = neverDone(pos);
				break;
			case 16:
				done = shiftForward(pos);
				break;
		}

		// These run after done has been computed. So when kind 2 jumps to turnIndex, the value
		// returned still describes the command that was checked.
		switch (this.config.kind) {
			case 1:
				if (pos.x == 2)
					this.tryMove(GameData.getInstance().worldMap, speed, config.moveX, config.moveY);
				break;
			case 2:
				if (pos.x == 2 || pos.x == 7) {
					if (canPass(GameData.getInstance().worldMap)) {
						commands.setCurrentIndex(turnIndex);
					}
				}
				break;
			case 3:
				if (pos.x == 3) {
					this.checkCollision();
				}
				break;
			case 4:
				if (pos.x == 14) {
					this.followCollision();
				}
				break;
		}

		// Kind 4 skips the movement step and updateBehavior. For kind 2, the move runs whenever
		// the enemy is alive, even while it is hidden.
		if (this.config.kind != 4) {
			if ((this.config.kind == 2 && this.isAlive()) || !this.isHidden()) {
				switch (this.getAction()) {
					case 1:
						this.finishMove();
						break;
					case 2:
						this.resetAndAdvance();
						break;
				}
			}
			if (this.isAlive()) {
				this.updateBehavior();
			}
		}
		this.refreshIfIdle(done);
		return done;
	}

	/**
	 * Acts only when the hero is ready and getPixelY is negative. A successful tryRectMove pushes
	 * the hero by (0, config.moveY) and halts this enemy's own motion.
	 */
	private void checkCollision() {
		Hero hero = GameData.getInstance().worldMap;
		if (!hero.isReady())
			return;
		if (this.getPixelY() < 0) {
			Rect tr = this.triggerRect();
			if (this.tryRectMove(hero, tr, hero.getBounds(), this.speed)) {
				hero.moveTowards(0, config.moveY);
				this.moveTowards(0, 0);
			}
		}
	}

	/**
	 * Runs for kind 4 while its opcode 14 command is current; the final false argument differs
	 * from the true used by checkPlayerEntered and moveToward.
	 */
	private void followCollision() {
		this.tryInteract(GameData.getInstance().worldMap, this.targetRect(), this.speed, this.config.moveX, false);
	}

	/**
	 * targetRect and ownerRect both build the frame at config.targetIndex, step 0.
	 */
	private Rect targetRect() {
		return sprite.makeFrame(this.config.targetIndex, 0);
	}

	private Rect triggerRect() {
		return this.sprite.makeFrame(this.config.triggerIndex, 0);
	}

	private Rect ownerRect() {
		return this.sprite.makeFrame(this.config.targetIndex, 0);
	}

	/**
	 * Modes without a case leave the current frame unchanged, but adjustFrameBack still runs with
	 * headingFrame.
	 */
	private void setFrameA(byte mode, byte headingFrame) {
		switch (mode) {
			case 1:
				this.sprite.setFrame(this.config.frames[1]);
				break;
			case 2:
				this.sprite.setFrame(this.config.frames[4]);
				break;
			case 3:
				this.sprite.setFrame(this.config.frames[5]);
				break;
			case 7:
				this.sprite.setFrame(this.config.frames[6]);
				break;
			case 8:
				this.sprite.setFrame(this.config.frames[7]);
				break;
			case 9:
				this.sprite.setFrame(this.config.frames[0]);
				break;
			case 10:
				this.sprite.setFrame(this.config.frames[2]);
				break;
			case 11:
				this.sprite.setFrame(this.config.frames[3]);
				break;
			case 12:
				this.sprite.setFrame(this.config.frames[8]);
				break;
		}
		this.adjustFrameBack(headingFrame);
	}

	private void setFrameB(byte mode, byte headingFrame) {
		switch (mode) {
			case 2:
				this.sprite.setFrame(this.config.frames[1]);
				break;
			case 3:
				this.sprite.setFrame(this.config.frames[2]);
				break;
			case 4:
				this.sprite.setFrame(this.config.frames[3]);
				break;
			case 7:
				this.sprite.setFrame(this.config.frames[4]);
				break;
			case 13:
				this.sprite.setFrame(this.config.frames[0]);
				break;
			case 14:
				this.sprite.setFrame(this.config.frames[5]);
				break;
		}
		this.adjustFrameBack(headingFrame);
	}

	private void setFrameC(byte mode, byte headingFrame) {
		switch (mode) {
			case 1:
				this.sprite.setFrame(this.config.frames[0]);
				break;
			case 2:
				this.sprite.setFrame(this.config.frames[1]);
				break;
			case 3:
				this.sprite.setFrame(this.config.frames[2]);
				break;
			case 4:
				this.sprite.setFrame(this.config.frames[3]);
				break;
			case 5:
				this.sprite.setFrame(this.config.frames[4]);
				break;
			case 6:
				this.sprite.setFrame(this.config.frames[5]);
				break;
			case 7:
				this.sprite.setFrame(this.config.frames[6]);
				break;
			case 8:
				this.sprite.setFrame(this.config.frames[7]);
				break;
		}
		this.adjustFrameBack(headingFrame);
	}

	private void setFrameD(byte mode, byte headingFrame) {
		switch (mode) {
			case 7:
				this.sprite.setFrame(this.config.frames[1]);
				break;
			case 8:
				this.sprite.setFrame(this.config.frames[2]);
				break;
			case 15:
				this.sprite.setFrame(this.config.frames[0]);
				break;
			case 16:
				this.sprite.setFrame(this.config.frames[3]);
				break;
		}
		this.adjustFrameBack(headingFrame);
	}


	/**
	 * kind==3 的命令序列。
	 */
	private void buildStateA() {
		// Table for kind 3. Start (mode 13) is followed by the loop slot, which is followed by the
		// success slot, which returns to start. Idle returns to start, and done has no successor.
		Position cmd = null;
		commands = new SlotList(5);
		int idx = 0;

		cmd = this.newCommand((short) 13, (byte) 13);
		this.commands.setSlot(idx, cmd);
		startIndex = (short) idx;
		idx++;
		cmd.y = (short) idx;

		// The loop slot starts as a command with dx 0 and dy limit; onInterrupted overwrites it.
		cmd = this.newCommandWithArgs((short) 3, (byte) 2, 0, this.limit);
		this.commands.setSlot(idx, cmd);
		loopIndex = (short) idx;
		idx++;
		cmd.y = (short) idx;

		cmd = this.newTimedCommand((short) 1, (byte) 4, -1);
		this.commands.setSlot(idx, cmd);
		successIndex = (short) idx;
		idx++;
		cmd.y = startIndex;

		cmd = this.newCommandH((short) 4, (byte) 7);
		this.commands.setSlot(idx, cmd);
		idleIndex = (short) idx;
		idx++;
		cmd.y = startIndex;

		cmd = this.newCommandF((short) 12, (byte) 14);
		this.commands.setSlot(idx, cmd);
		doneIndex = (short) idx;
		idx++;
		cmd.y = -1;
	}

	private void buildStateB() {
		Position cmd = null;
		// Table for kind 2, with ten slots. Home and patrol, then wait at altIndex, then home.
		// Turn (slot 2) leads to slot 3, which leads to end or fail through stepToward; both
		// return home. Slot 6 is left empty for onInterrupted. Idle returns home, and done leads
		// to the final timeout slot.
		commands = new SlotList(10);
		int idx = 0;

		cmd = this.newCommandBool((short) 2, (byte) 1, false);
		this.commands.setSlot(idx, cmd);
		homeIndex = (short) idx;
		// Sharing the home index means the command that onInterrupted inserts returns straight to
		// patrolling.
		successIndex = homeIndex;
		idx++;
		cmd.y = (short) idx;

		// Waits 10 checks, then turns around and steps by reach, because the flag is true.
		cmd = this.newCommandFlag((short) 7, (byte) 9, 10, true);
		this.commands.setSlot(idx, cmd);
		altIndex = (short) idx;
		idx++;
		cmd.y = homeIndex;

		cmd = this.newSimpleCommand((short) 8, (byte) 10);
		this.commands.setSlot(idx, cmd);
		turnIndex = (short) idx;
		idx++;
		cmd.y = (short) idx;

		cmd = this.newCommandD((short) 9, (byte) 11);
		this.commands.setSlot(idx, cmd);
		idx++;
		cmd.y = -1;

		cmd = this.newTimedCommand((short) 1, (byte) 9, -1);
		this.commands.setSlot(idx, cmd);
		endIndex = (short) idx;
		idx++;
		cmd.y = homeIndex;

		cmd = this.newTargetCommand((short) 10, (byte) 9);
		this.commands.setSlot(idx, cmd);
		failIndex = (short) idx;
		idx++;
		cmd.y = homeIndex;

		// The loop slot is reserved but left empty here; onInterrupted fills it before jumping to
		// it.
		loopIndex = (short) idx;
		idx++;

		cmd = this.newCommandH((short) 4, (byte) 7);
		this.commands.setSlot(idx, cmd);
		idleIndex = (short) idx;
		idx++;
		cmd.y = homeIndex;

		cmd = this.newTimedCommand((short) 1, (byte) 8, -1);
		this.commands.setSlot(idx, cmd);
		doneIndex = (short) idx;
		idx++;
		cmd.y = (short) idx;

		cmd = this.newCommandE((short) 11, (byte) 12);
		this.commands.setSlot(idx, cmd);
		idx++;
		cmd.y = -1;
	}

	private void buildStateC() {
		Position cmd = null;
		// Table for kind 1. Home patrols and turns at the band's ends, looping to itself. Idle
		// leads through two timed commands and opcode 6 back to home. Slot 5 is reserved for
		// onInterrupted, and done ends the chain.
		commands = new SlotList(7);
		int idx = 0;

		// flag true makes checkReachable turn around whenever it finishes.
		cmd = this.newCommandBool((short) 2, (byte) 1, true);
		this.commands.setSlot(idx, cmd);
		homeIndex = (short) idx;
		idx++;
		cmd.y = homeIndex;

		cmd = this.newCommandH((short) 4, (byte) 7);
		this.commands.setSlot(idx, cmd);
		idleIndex = (short) idx;
		idx++;
		cmd.y = (short) idx;

		cmd = this.newTimedCommand((short) 1, (byte) 4, -1);
		this.commands.setSlot(idx, cmd);
		successIndex = (short) idx;
		idx++;
		cmd.y = (short) idx;

		cmd = this.newTimedCommand((short) 1, (byte) 5, 10);
		this.commands.setSlot(idx, cmd);
		idx++;
		cmd.y = (short) idx;

		cmd = this.newCommandG((short) 6, (byte) 6);
		this.commands.setSlot(idx, cmd);
		idx++;
		cmd.y = homeIndex;

		loopIndex = (short) idx;
		idx++;

		cmd = this.newCommandI((short) 5, (byte) 8);
		this.commands.setSlot(idx, cmd);
		doneIndex = (short) idx;
		idx++;
		cmd.y = -1;
	}

	private void buildStateD() {
		Position cmd = null;
		// Table for kind 4. The start slot moves by reach forever. Done leads to an end command
		// that drifts by 6 per check; neither slot ever reports done.
		commands = new SlotList(5);
		int idx = 0;

		cmd = this.newWaitCommand((byte) 15);
		this.commands.setSlot(idx, cmd);
		endCommandIndex = (short) idx;
		idx++;
		cmd.y = -1;

		cmd = this.newTimedCommand((short) 1, (byte) 8, -1);
		this.commands.setSlot(idx, cmd);
		doneIndex = (short) idx;
		idx++;
		cmd.y = (short) idx;

		cmd = this.newEndCommand((byte) 16);
		this.commands.setSlot(idx, cmd);
		idx++;
		cmd.y = -1;
	}

	/**
	 * True when the hero is alive, overlaps the offset hit box, and Actor.isFreeRect accepts the
	 * line between the two centres.
	 */
	private boolean canPass(MovingActor actor) {
		if (actor.isAlive() && this.overlapsTarget(actor)) {
			if (Actor.isFreeRect(this.getCenterX(),
					this.getCenterY(), actor.getCenterX(), actor.getCenterY())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All the one-value builders store only the mode. Opcode 13 pairs with doStep and
	 * checkPlayerEntered in the pos.x switches.
	 */
	public Position newCommand(short opcode, byte mode) {
		Position pos = new Position(opcode);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	private void doStep(Position pos) {
		this.setMode((byte) pos.values[0]);
	}

	/**
	 * Interacts with the hero only while the sprite shows the frame at config.targetIndex, and
	 * finishes at the animation's last step.
	 */
	private boolean checkPlayerEntered(Position pos) {
		boolean done = false;

		if (sprite.getCurrentFrameId() == config.targetIndex) {
			this.tryInteract(GameData.getInstance().worldMap, this.ownerRect(),
					this.speed, this.config.moveX, true);
		}

		if (sprite.isLastStep()) {
			done = true;
		}

		return done;
	}

	// 复位运动并切换模式
	private void resetAndAdvance() {
		this.setMoveLimits(Actor2.TURN_LEFT, Actor2.TURN_AROUND);
		this.stepMove();
		this.handleBlocked((byte) 2, (byte) 3, (byte) 4);
	}

	// Ground under the feet: a solid tile or a solid map object, as NpcActor tests it.
	protected boolean canFinish() {
		return this.hasHeadroom() || this.hasHeadroomLarge() || this.probeTarget(0);
	}

	// finishMove calls this when the ground is lost.
	protected void onFinish() {
		this.onInterrupted();
	}

	/**
	 * Called through onFinish. If the enemy is alive and not stuck, it writes a
	 * stop-and-set-mode-3 command into the loop slot, chained to successIndex, and jumps there. If
	 * it is alive and stuck, it only stops moving.
	 */
	protected void onInterrupted() {
		boolean stuck = this.isStuck();
		byte mode = this.getPrevMode();
		// When stuck, the previous mode is kept; only kind 3 uses it, and only once dead.
		if (!stuck) {
			mode = 3;
		}
		if (this.isAlive()) {
			if (stuck) {
				this.stopMoving();
			} else {
				// 在预留槽位插入一条命令并跳转
				Position cmd = this.newCommandWithArgs((short) 3, mode, 0, 0);
				this.commands.setSlot(loopIndex, cmd);
				cmd.y = successIndex;
				this.commands.setCurrentIndex(loopIndex);
			}
		} else if (this.config.kind == 3) {
			this.stopMoving();
			this.setMode(mode);
		}
	}

	public Position newCommandWithArgs(short opcode, byte mode, int dx, int dy) {
		Position pos = new Position(opcode);
		pos.values = new int[3];
		pos.values[0] = mode;
		pos.values[1] = dx;
		pos.values[2] = dy;
		return pos;
	}

	/**
	 * Both zero means stop in place, as the command from onInterrupted does; otherwise it moves by
	 * (dx, dy). The mode is set in either case.
	 */
	private void doCommandWithArgs(Position pos) {
		byte mode = (byte) pos.values[0];
		int dx = pos.values[1];
		int dy = pos.values[2];
		if (dx == 0 && dy == 0) {
			this.stopMoving();
		} else {
			this.moveTowards(dx, dy);
		}
		this.setMode(mode);
	}

	/**
	 * Finishes on the step where the previous action was 2 and the current action is 1.
	 */
	private boolean isInState(Position pos) {
		boolean done = false;
		byte moveState = this.getPrevAction();
		byte action = this.getAction();
		if (moveState == 2 && action == 1) {
			done = true;
		}
		return done;
	}

	public Position newCommandFlag(short opcode, byte mode, int count, boolean flag) {
		Position pos = new Position(opcode);
		pos.values = new int[3];
		pos.values[0] = mode;
		pos.values[1] = count;
		pos.values[2] = flag ? 1 : 0;
		return pos;
	}

	private void doAndReset(Position pos) {
		this.setMode((byte) pos.values[0]);
		this.waitCounter = 0;
	}

	/**
	 * Example: with count 10, the tenth check after doAndReset returns true, and with flag 1 it
	 * first turns around and steps by the signed reach.
	 */
	private boolean waitCount(Position pos) {
		if (this.reach == 0) {
			return false;
		}
		int count = pos.values[1];
		this.waitCounter++;
		if (this.waitCounter >= count) {
			if (pos.values[2] == 1) {
				this.turnAround();
				this.tryMoveAlong(Actor.applyDirSign(this.reach, this.getHeading()), 1);
			}
			return true;
		}
		return false;
	}

	private Position newSimpleCommand(short opcode, byte mode) {
		Position pos = new Position(opcode);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	private void doAndSelect(Position pos) {
		this.setMode((byte) pos.values[0]);
		this.turnTowards(GameData.getInstance().worldMap);
	}

	/**
	 * Despite the name, this only waits for the sprite's last animation step.
	 */
	private boolean playerHere(Position pos) {
		if (this.sprite.isLastStep()) {
			return true;
		}
		return false;
	}

	public Position newCommandD(short opcode, byte mode) {
		Position pos = new Position(opcode);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	/**
	 * Turns toward the hero and records the hero's tile x as the stopping point for stepToward.
	 */
	private void doAndRecordTargetX(Position pos) {
		this.setMode((byte) pos.values[0]);
		Actor2 target = GameData.getInstance().worldMap;
		this.turnTowards(target);
		this.destinationX = (short) target.getTileX();
	}

	private boolean moveToward(Position pos) {
		this.tryInteract(GameData.getInstance().worldMap, this.sprite.makeFrame(this.config.targetIndex, 0),
				this.speed, this.config.moveX, true);
		return this.stepToward(this.destinationX);
	}

	/**
	 * Example: with range signed positive, x 120 and targetX 112, x has passed the target, so it
	 * is clamped to 112 and the enemy jumps to endIndex. A true result from canMoveWithin or
	 * tryMoveAlong jumps to failIndex instead.
	 */
	private boolean stepToward(int targetX) {
		boolean done = false;
		byte heading = this.getHeading();
		int dx = Actor.applyDirSign(this.range, heading);
		if (this.canMoveWithin(dx)) {
			this.commands.setCurrentIndex(failIndex);
			done = true;
		} else if (this.tryMoveAlong(dx, 1)) {
			this.commands.setCurrentIndex(failIndex);
			done = true;
		} else {
			int x = this.getTileX();
			if (dx >= 0 && x >= targetX) {
				x = targetX;
				done = true;
			} else if (dx < 0 && x <= targetX) {
				x = targetX;
				done = true;
			}
			if (done) {
				this.setTileX(x);
				this.commands.setCurrentIndex(endIndex);
			}
		}
		return done;
	}

	public Position newCommandE(short opcode, byte mode) {
		Position pos = new Position(opcode);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	/**
	 * Only kind 1 forces the check, so setState(0) on kind 1 still moves to the idle or done slot.
	 */
	public void setState(int state) {
		changeState(state, this.config.kind == 1);
	}

	private void doAndRefresh(Position pos) {
		this.setMode((byte) pos.values[0]);
		this.applyLink();
	}

	/**
	 * Each check shifts 6 along the heading and 6 upward. It finishes and hides the enemy once its
	 * bounds no longer intersect the map target's bounds.
	 */
	private boolean checkTimeout(Position pos) {
		boolean done = false;
		byte heading = getHeading();
		this.shiftBy(Actor.applyDirSign(6, heading), -6);
		if (!this.getBounds().intersects(map.getTarget().getBounds())) {
			this.setHidden(true);
			done = true;
		}
		return done;
	}

	public Position newCommandF(short opcode, byte mode) {
		Position pos = new Position(opcode);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	private void doAndRefreshB(Position pos) {
		this.setMode((byte) pos.values[0]);
		this.applyLink();
	}

	/**
	 * While the action is 2, the animation restarts at each last step. Action 1 spawns effect 23
	 * and hides the enemy.
	 */
	private boolean handleKey(Position pos) {
		boolean done = false;

		byte action = getAction();
		if (action == 2) {
			if (this.sprite.isLastStep()) {
				this.sprite.setStep(0);
			}
		} else if (action == 1) {
			byte heading = getHeading();
			int x = this.getTileX();
			int y = this.getTileY();
			ObjectManager.getInstance().createEffectAt((byte)23, heading, x, y);
			this.setHidden(true);
			done = true;
		}

		return done;
	}

	public Position newCommandBool(short opcode, byte mode, boolean flag) {
		Position pos = new Position(opcode);
		pos.values = new int[2];
		pos.values[0] = mode;
		pos.values[1] = flag ? 1 : 0;
		return pos;
	}

	private void doStepN(Position pos) {
		this.setMode((byte) pos.values[0]);
	}

	/**
	 * Example: heading 4 at x 150 with maxX 148 finishes at once. Otherwise it finishes when
	 * movement is allowed and nothing is probed, or when a blocked enemy's tryMoveAlong returns
	 * true.
	 */
	private boolean checkReachable(Position pos) {
		boolean done = false;
		boolean turnAtEnd = pos.values[1] == 1;
		byte heading = this.getHeading();
		if (this.reach > 0) {
			int dir = Actor.applyDirSign(this.reach, heading);
			boolean blocked = false;
			int x = this.getTileX();
			if ((heading == 4 && x >= this.maxX) || (heading == 3 && x <= this.minX)) {
				done = true;
			} else {
				boolean canMove = this.canMoveWithin(dir);
				boolean collides = this.probeTarget(dir);
				if (!canMove || collides) {
					blocked = true;
				} else {
					done = true;
				}
			}
			if (blocked && this.tryMoveAlong(dir, 0x1)) {
				done = true;
			}
			if (done && turnAtEnd) {
				this.turnAround();
			}
		} else {
			done = true;
		}
		return done;
	}

	public Position newCommandG(short opcode, byte mode) {
		Position pos = new Position(opcode);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	private void doStepO(Position pos) {
		this.setMode((byte) pos.values[0]);
	}

	/**
	 * If the enemy has changed rows since the band was computed, the band is rebuilt around its
	 * new position.
	 */
	private boolean checkAligned(Position pos) {
		boolean done = false;
		if (this.sprite.isLastStep()) {
			if (this.getTileY() != this.baseY) {
				this.updateOffsets();
			}
			done = true;
		}
		return done;
	}

	public Position newCommandH(short opcode, byte mode) {
		Position pos = new Position(opcode);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	private void doStepP(Position pos) {
		this.setMode((byte) pos.values[0]);
	}

	private boolean checkActive(Position pos) {
		return this.sprite.isLastStep();
	}

	public Position newCommandI(short opcode, byte mode) {
		Position pos = new Position(opcode);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	private void doStepQ(Position pos) {
		this.setMode((byte) pos.values[0]);
	}

	/**
	 * At the last animation step, the linked effect fires and the enemy hides.
	 */
	private boolean checkPlayerTouch(Position pos) {
		boolean done = false;

		if (this.sprite.isLastStep()) {
			this.applyLink();
			this.setHidden(true);
			done = true;
		}

		return done;
	}

	/**
	 * The opcode is fixed at 14, which pairs with doStepR and shiftByReach.
	 */
	public Position newWaitCommand(byte mode) {
		Position pos = new Position(14);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	private void doStepR(Position pos) {
		this.setMode((byte) pos.values[0]);
	}

	/**
	 * Moves by the signed reach on every check and never finishes, so only a jump such as
	 * changeState's can leave this slot.
	 */
	private boolean shiftByReach(Position pos) {

		byte heading = this.getHeading();
		int dx = Actor.applyDirSign(this.reach, heading);
		this.shiftX(dx);
		return false;
	}

	private void doNothing(Position pos) {
	}

	private boolean neverDone(Position pos) {
		return false;
	}

	/**
	 * The opcode is fixed at 16, which pairs with doStepT and shiftForward.
	 */
	public Position newEndCommand(byte mode) {
		Position pos = new Position(16);
		pos.values = new int[1];
		pos.values[0] = mode;
		return pos;
	}

	private void doStepT(Position pos) {
		this.setMode((byte) pos.values[0]);
	}

	/**
	 * Drifts 6 along the heading on each check and never finishes.
	 */
	private boolean shiftForward(Position pos) {
		byte heading = this.getHeading();
		int dx = Actor.applyDirSign(6, heading);
		this.shiftX(dx);
		return false;
	}

	/**
	 * canRunCommand passes the speed field as d, which becomes the hero's setState argument; this
	 * enemy then calls setState(0), which for kind 1 forces the jump to its idle or done slot.
	 */
	public void tryMove(MovingActor actor, int d, int dx, int dy) {
		if (actor.isReady()) {
			Rect rt = actor.getBounds();
			if (this.targetRect().intersects(rt)) {
				this.exchangeWith(actor, dx, dy);
				actor.setState(d);
				this.setState(0);
				this.spawnCombineEffect(actor);
			}
		}
	}


	/**
	 * Drawing is left entirely to the inherited render.
	 */
	public void render(Graphics g) {
		super.render(g);
	}
}
