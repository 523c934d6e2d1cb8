/*
 * Runs a hit-point-driven actor as a chain of command steps held in a SlotList. Each step is a
 * Position: its x is a command type from 531 to 540, its values hold a mode and arguments, and its
 * y is set to the index of the step that follows. onCommandStart applies a step's start action by
 * type. canRunCommand checks whether the step is complete and also drives attacks, movement and
 * behaviour. load must run before restoreState, which resets hp and position and rebuilds the
 * script. mode4 records whether hp has crossed the checkThreshold limit, and it picks alternate
 * branches and map changes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ScriptedActor extends MovingActor {
	/**
	 * Looked up by id in load. Supplies the frame table, the hit boxes and the hp percentage
	 * (weather) that the rest of the class reads.
	 */
	public LevelHeader spec;

	/**
	 * Replaced by buildScript on every restoreState. Every index field below is a slot index into
	 * it.
	 */
	public SlotList script;

	/**
	 * Holds 0 or 1. restoreState resets it to 0, and handleFlip sets it to checkThreshold's
	 * result. A value of 1 selects the run, chase and pause branches.
	 */
	private byte mode4;
	private short startCode;
	private byte startDir;
	private short originX;
	private short originY;
	private short lootId;
	private short itemId;
	private short spawnId;
	private short trapId;
	public short anchorX;
	public short anchorY;
	private short goalX;
	private short goalY;
	private short lowThreshold;
	private short highThreshold;
	/**
	 * Passed to LevelData.isActive when the end step finishes.
	 */
	private short extra;
	/**
	 * Read as an int and passed to createEffect when the end step finishes.
	 */
	private int elapsedTicks;
	/**
	 * Slot indices filled in by buildScript so that handlers can jump with setCurrentIndex. With
	 * the fixed layout, startIndex is 0 and endIndex is 18.
	 */
	private short startIndex;
	private short idleIndex;
	private short pendingIndex;
	private short attackIndex;
	private short retreatIndex;
	private short walkIndex;
	private short runIndex;
	private short turnIndex;
	private short chaseIndex;
	private short stopIndex;
	private short pauseIndex;
	private short hitIndex;
	private short escapeIndex;
	private short dazeIndex;
	private short fallIndex;
	private short recoverIndex;
	private short endIndex;

	public ScriptedActor() {
		super.phase = 4;
	}
	
	/**
	 * Applies damage. A call with no damage and force false does nothing, while force true
	 * replays the reaction with no damage. A survivor in mode 15 jumps to fallIndex and any other
	 * survivor enters mode 6. At zero hp the hero gets 100 money, the script jumps to
	 * recoverIndex (mode 17, then 18, which hides the actor) and progress is saved.
	 */
	public void changeState(int damage, boolean force) {
		if (damage <= 0 && !force) {
			return;
		}
		else {
			if (damage > 0) {
				subtractHp(damage);
				StageController.getInstance().showBossHit();
			}
			if (getHp() > 0) {
				if (getPrevMode() == 15) {
					script.setCurrentIndex(fallIndex);
				} else {
					setMode((byte)6);
				}
			} else {
				Hero battle = GameData.getInstance().worldMap;
				battle.addMoney(100);
				script.setCurrentIndex(recoverIndex);
				saveProgress();
			}
		}
	}
	
	/**
	 * Not ready while the script, in state 1, sits on the chase or stop step. Otherwise ready only
	 * in modes 1 to 5 and 15, so modes 6 and 7, which a surviving hit leads to, return false.
	 */
	public boolean isReady() {
		if (!isAlive()) {
			return false;
		} else {
			if (script != null && script.getState() == 1) {
				int current = script.getCurrentIndex();
				if (current == chaseIndex || current == stopIndex) {
					return false;
				}
			}
			switch(getPrevMode()) {
		         case 1:
		         case 2:
		         case 3:
		         case 4:
		         case 5:
		         case 15:
		            return true;
		         default:
		            return false;
			}
		}
	}
	
	/**
	 * True only while mode4 is 1 and the previous mode is 1.
	 */
	public boolean isRunning() {
		if (mode4 == 1 && getPrevMode() == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes tile id 0 across row 10, hides the two linked objects and sends the script to the
	 * escape step (slot 13, a type-538 move toward 0, trapId). It also finishes any effects of
	 * types 24 and 25, which are the types spawnEffects creates.
	 */
	public void resetState() {
		setTileRegion(0);
		setMoveFlags(false);
		script.setCurrentIndex(escapeIndex);
		ObjectManager effects = ObjectManager.getInstance();
		effects.finishType((byte)24);
		effects.finishType((byte)25);
	}

	/**
	 * True only in mode 15, the same mode in which changeState diverts a hit to fallIndex instead
	 * of setting mode 6.
	 */
	public boolean isDone() {
		if (getPrevMode() == 15) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * buildScript must run before setCurrentIndex, because it replaces the script and an index set
	 * on the old list would be dropped. trimFrame and the later code read spec, so load must
	 * already have set it.
	 */
	public void restoreState() {
		hp = maxHp;
		mode4 = 0;
		setAction((byte)1);
		setModeAndHeading((byte)1, startDir);
		trimFrame(spec.tileSetCount);
		setPosAtCell(originX, originY);
		resetLimits();
		buildScript();
		script.setCurrentIndex(startIndex);
	}

	/**
	 * A hidden actor does not run its script, and checkTimeout hides the actor once the end step
	 * completes.
	 */
	public void tick() {
		if (isHidden()) {
			return;
		} else {
			processCommand(script);
		}
	}

	/**
	 * Lays 19 steps into a 20-slot list: 0 start, 1 idle wait, 2 pending move to (anchorX,
	 * anchorY), 3 attack, 4 retreat, 5 type-535 timer holding itemId, 6 walk, 7 run, 8 chase wait,
	 * 9 stop move to (0, goalY), 10 pause, 11 turn holding lootId, 12 hit (type 537, goalX), 13
	 * escape to (0, trapId), 14 daze, 15 mode-15 step holding spawnId, 16 fall, 17 recover, 18
	 * end.
	 */
	private void buildScript() {
		// Each build makes a fresh list, so a pending slot that finishMove rewrote gets its anchor
		// target back on the next restoreState.
		SlotList steps = script = new SlotList(20);
		Position step = null;
		int first = 0;
		step = newTimedCommand((short)531, (byte)1, startCode);
		steps.setSlot(first, step);
		this.startIndex = (short)first;
		short next;
		short index = (short)(next = (short)(first + 1));
		step.y = next;
		step = newWait((byte)2);
		steps.setSlot(index, step);
		this.idleIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newCommand4((short)534, (byte)3, this.anchorX, this.anchorY);
	    steps.setSlot(index, step);
	    this.pendingIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newTimedCommand((short)531, (byte)5, -1);
	    steps.setSlot(index, step);
	    this.attackIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    // The attack step closes the opening loop: start, idle wait, pending move, attack, then
	    // back to slot 0.
	    step.y = this.startIndex;
	    step = newTimedCommand((short)531, (byte)8, -1);
	    steps.setSlot(index, step);
	    this.retreatIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newCommand2((byte)9, this.itemId);
	    steps.setSlot(index, step);
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newAction((byte)10);
	    steps.setSlot(index, step);
	    this.walkIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = this.chaseIndex;
	    step = newTimedCommand((short)531, (byte)11, -1);
	    steps.setSlot(index, step);
	    this.runIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newWait((byte)2);
	    steps.setSlot(index, step);
	    this.chaseIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newCommand4((short)534, (byte)3, 0, this.goalY);
	    steps.setSlot(index, step);
	    this.stopIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newTimedCommand((short)531, (byte)5, -1);
	    steps.setSlot(index, step);
	    this.pauseIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newTimedCommand((short)531, (byte)1, this.lootId);
	    steps.setSlot(index, step);
	    this.turnIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newCommand((short)537, (byte)12, this.goalX);
	    steps.setSlot(index, step);
	    this.hitIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    // The hit step links back to the turn step, so slots 11 and 12 repeat until a handler
	    // jumps away.
	    step.y = this.turnIndex;
	    step = newCommand4((short)538, (byte)13, 0, this.trapId);
	    steps.setSlot(index, step);
	    this.escapeIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newTimedCommand((short)531, (byte)14, -1);
	    steps.setSlot(index, step);
	    this.dazeIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newTimedCommand((short)531, (byte)15, this.spawnId);
	    steps.setSlot(index, step);
	    index = (short)(next = (short)(index + 1));
	    // Slots 15 and 16 both continue at the walk step, slot 6.
	    step.y = this.walkIndex;
	    step = newTimedCommand((short)531, (byte)16, -1);
	    steps.setSlot(index, step);
	    this.fallIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = this.walkIndex;
	    step = newLoop((byte)17);
	    steps.setSlot(index, step);
	    this.recoverIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    step.y = next;
	    step = newEnd((byte)18);
	    steps.setSlot(index, step);
	    this.endIndex = (short)index;
	    index = (short)(next = (short)(index + 1));
	    // A y of -1 after the end step marks the end of the chain.
	    step.y = -1;
	}

	/**
	 * Fields are read in this fixed order, all as shorts except elapsedTicks (an int). startDir
	 * keeps only the low byte. Both thresholds pass through StageController.packLevel(..., 8) before
	 * finishMove2Threshold compares them with getTileX.
	 */
	public void load(DataInputStream in) throws IOException {
		health = in.readShort();
		short specId = in.readShort();
		// spec must resolve for this id, because restoreState, applyState and the attack code
		// dereference it directly.
		spec = GameData.getInstance().findEffect(specId);
		originX = in.readShort();
		originY = in.readShort();
		startDir = (byte)in.readShort();
		maxHp = in.readShort();
		startCode = in.readShort();
		lootId = in.readShort();
		itemId = in.readShort();
		spawnId = in.readShort();
		anchorX = in.readShort();
		anchorY = in.readShort();
		goalY = in.readShort();
		goalX = in.readShort();
		trapId = in.readShort();
		lowThreshold = in.readShort();
		highThreshold = in.readShort();
		elapsedTicks = in.readInt();
		extra = in.readShort();
		lowThreshold = (short)StageController.packLevel(lowThreshold, 8);
		highThreshold = (short)StageController.packLevel(highThreshold, 8);
	}

	public void render(Graphics gr) {
		super.render(gr);
		renderOverlay(gr);
	}

	private Position newWait(byte val) {
		return newTimedCommand((short)533, val, -1);
	}

	/**
	 * Start action for type 533 (the idle and chase waits): turns at the tile-column edges, then
	 * runs the step as a type-531 step would run.
	 */
	private void handleLoot(Position act) {
		finishMove2Threshold();
		runCommand(act);
	}

	/**
	 * Type 533 uses the same isCommandDone check as type 531.
	 */
	private boolean handleBranch(Position act) {
		return isCommandDone(act);
	}

	/**
	 * Turns only at the edges. With bounds 5 and 30, tile column 3 gives heading 4, column 31
	 * gives heading 3, and column 15 keeps the current heading.
	 */
	private void finishMove2Threshold() {
		int posX = getTileX();
		if (posX <= lowThreshold) {
			setHeading((byte)4);
		} else if (posX >= highThreshold) {
			setHeading((byte)3);
		}
	}

	/**
	 * Values are [mode, x, y], the layout handleTarget reads for types 534 and 538.
	 */
	public Position newCommand4(short id, byte mode, int x, int y) {
		Position command = new Position(id);
		command.values = new int[3];
		command.values[0] = mode;
		command.values[1] = x;
		command.values[2] = y;
	    return command;
	}

	/**
	 * A (0, 0) target stops the actor instead of moving it, which is how the pending step
	 * rewritten by finishMove halts it. The mode is set in both cases, after the movement call.
	 */
	private void handleTarget(Position act) {
		byte mode = (byte)act.values[0];
		int targetX = act.values[1];
        int targetY = act.values[2];
        if (targetX == 0 && targetY == 0) {
           stopMoving();
        } else {
           moveTowards(targetX, targetY);
        }
        setMode(mode);
	}

	/**
	 * Completion for types 534 and 538: true only on the call where the action has changed from 2
	 * to 1, as happens when handleBlocked calls setAction(1).
	 */
	private boolean checkWhich(Position act) {
		boolean result = false;
		byte prevAction = getPrevAction();
		byte action = getAction();
		if (prevAction == 2 && action == 1) {
			result = true;
		}
		return result;
	}

	/**
	 * Type-535 step with values [mode, wait]. handleDeath starts the timer from wait, and
	 * handleFlip completes the step once the timer runs out.
	 */
	public Position newCommand2(byte mode, int wait) {
		Position command = new Position((short)535);
		command.values = new int[2];
		command.values[0] = mode;
		command.values[1] = wait;
		return command;
	}

	private void handleDeath(Position act) {
		setMode((byte)act.values[0]);
		setTimer(act.values[1]);
	}

	/**
	 * Completion for type 535 once its timer runs out, rechecking the phase. Entering phase 1 jumps to
	 * runIndex and an unchanged phase jumps to walkIndex. Leaving phase 1 falls through to the
	 * next slot.
	 */
	private boolean handleFlip(Position act) {
		boolean finished = tickTimer();
		if (finished) {
		    byte threshold = checkThreshold();
		    // For example, with mode4 at 0 and hp at the limit, the threshold of 1 differs from
		    // mode4, so mode4 becomes 1 and the script goes to runIndex, slot 7.
		    if (mode4 != threshold) {
		       mode4 = (byte)threshold;
		       if (threshold == 1) {
		          script.setCurrentIndex(runIndex);
		       }
		    } else {
		       script.setCurrentIndex(walkIndex);
		    }
		 }

		 return finished;
	}

	/**
	 * Type-536 step holding only a mode. handleFlag sets the mode and checkQueueEmpty ends the
	 * step.
	 */
	public Position newAction(byte mode) {
		Position command = new Position((short)536);
		command.values = new int[1];
		command.values[0] = mode;
		return command;
	}

	private void handleFlag(Position act) {
		setMode((byte)act.values[0]);
	}

	/**
	 * When the animation ends, the walk step jumps to chaseIndex (8) if mode4 is 1 and to
	 * idleIndex (1) otherwise.
	 */
	private boolean checkQueueEmpty(Position act) {
		boolean result = false;
		if (sprite.isLastStep()) {
			if (mode4 == 1) {
		         script.setCurrentIndex(chaseIndex);
		    } else {
		         script.setCurrentIndex(idleIndex);
		    }
		    result = true;
		}
		return result;
	}

	/**
	 * Type-539 step used for the recover slot. It completes when the animation reaches its last
	 * step.
	 */
	public Position newLoop(byte mode) {
		Position command = new Position((short)539);
		command.values = new int[1];
		command.values[0] = mode;
		return command;
	}

	private void handleRepeat(Position act) {
		setMode((byte)act.values[0]);
	}

	private boolean checkArrived(Position act) {
		boolean result;
		if (sprite.isLastStep()) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Type-540 step used for the final slot; checkTimeout ends it.
	 */
	public Position newEnd(byte mode) {
		Position command = new Position((short)540);
		command.values = new int[1];
		command.values[0] = mode;
		return command;
	}

	private void handleStop(Position act) {
		setMode((byte)act.values[0]);
	}

	/**
	 * On the last animation step the actor is hidden, which stops tick from running the script.
	 * The end effect and onBossDefeated(1) follow.
	 */
	private boolean checkTimeout(Position act) {
		boolean result = false;
		if (sprite.isLastStep()) {
			setHidden(true);
		    createEffect(elapsedTicks);
		    LevelData.getInstance().isActive(extra);
		    onBossDefeated(1);
		    result = true;
		}
		return result;
	}
	
	/**
	 * Start actions by step type. Types 534 and 538 share handleTarget, and a type not listed does
	 * nothing.
	 */
	public void onCommandStart(Position act) {
		switch (act.x) {
		  case 531:
		     runCommand(act);
		     break;
		  case 532:
		     applyCommandMode(act);
		     break;
		  case 533:
		     handleLoot(act);
		     break;
		  case 534:
		  case 538:
		     handleTarget(act);
		     break;
		  case 535:
		     handleDeath(act);
		     break;
		  case 536:
		     handleFlag(act);
		     break;
		  case 537:
		     handleWait(act);
		     break;
		  case 539:
		     handleRepeat(act);
		     break;
		  case 540:
		     handleStop(act);
		}
	}

	/**
	 * Each call runs in order: the type's completion check, then attack or retreat upkeep, then
	 * the hit-reaction advance, then movement by action, then the behaviour update, and finally
	 * refreshIfIdle with the result.
	 */
	public boolean canRunCommand(Position act) {
		setIdle(false);
		boolean done = false;
		switch (act.x) {
		case 531:
			done = isCommandDone(act);
			break;
		case 532:
			done = canStartCommand(act);
			break;
		case 533:
			done = handleBranch(act);
			break;
		case 534:
		case 538:
			done = checkWhich(act);
			break;
		case 535:
			done = handleFlip(act);
			break;
		case 536:
			done = checkQueueEmpty(act);
			break;
		case 537:
			done = handleSpawn(act);
			break;
		case 539:
			done = checkArrived(act);
			break;
		case 540:
			done = checkTimeout(act);
		}
		// Only the type-533 waits try an attack on each call, and only type 534 (not 538) tries a
		// retreat, whatever the value of done.
		if (act.x == 533) {
			tryAttack();
		} else if (act.x == 534) {
			tryRetreat();
		}
		// Mode 6, set by changeState after a surviving hit, becomes mode 7 once its animation
		// ends. isStuck treats both modes as stuck.
		if (getPrevMode() == 6 && sprite.isLastStep()) {
	         setMode((byte)7);
	    }
		// Movement upkeep runs while the actor is alive or still visible, so a defeated actor
		// keeps moving until checkTimeout hides it.
		if (isAlive() || !isHidden()) {
		     switch (getAction()) {
		        case 1:
		           // The ground check Enemy and Hero run while standing.
		           super.finishMove();
		           break;
		        case 2:
		           finishMove2();
		     }
		}
        if (isAlive()) {
		   updateBehavior();
		}
		refreshIfIdle(done);
		return done;
	}

	/**
	 * Modes 6 and 7 count as stuck, so finishMove stops the actor instead of rewriting the pending
	 * step.
	 */
	protected boolean isStuck() {
		byte mode = getPrevMode();
	    if (mode != 6 && mode != 7) {
	         return false;
	    } else {
	         return true;
	    }
	}

	/**
	 * Limits are set before stepMove, and handleBlocked runs after it on the step just taken.
	 */
	private void finishMove2() {
		setMoveLimits(TURN_LEFT, TURN_AROUND);
		stepMove();
		handleBlocked((byte)3, (byte)4, (byte)5);
	}
	
	/**
	 * While getPixelY is negative, blockedAfter clamps it to 0, and mode 3 switches to 4 on the
	 * call where it first turns negative (its previous value was at least 0). Otherwise,
	 * blockedBefore zeroes the x value and blockedAfter sets action 1 and picks the next step by
	 * mode: 7 goes to retreatIndex (4) and 13 goes to dazeIndex (14).
	 */
	protected void handleBlocked(byte flags, byte side, byte extra) {
		byte mode = getPrevMode();
		if (getPixelY() < 0) {
		    if (blockedAfter) {
		        setPixelY(0);
		    }
		    if (getPrevPixelY() >= 0 && mode == 3) {
		        setMode((byte)4);
		    }
		} else {
		    if (blockedBefore) {
		        setPixelX(0);
		    }
		    if (blockedAfter) {
		        setAction((byte)1);
		        if (mode == 4) {
		        	// Mode 4 continues at the pause step (10) when mode4 is 1, and at the attack
		        	// step (3) otherwise.
		        	script.setCurrentIndex(mode4 == 1 ? pauseIndex : attackIndex);
		        } else if (mode == 7) {
		            script.setCurrentIndex(retreatIndex);
		        } else if (mode == 13) {
		            script.setCurrentIndex(dazeIndex);
		         }
		    }
		}
	}

	/**
	 * While alive and not stuck, rewrites the pending slot (2) as a mode-4 type-534 step aimed at
	 * (0, 0) and jumps to it, so handleTarget stops the actor. A stuck actor that is alive only
	 * stops. An actor that is not alive stops and takes mode 4, or its stuck mode if it is stuck.
	 */
	protected void finishMove() {
		boolean stuck = isStuck();
	    byte mode = getPrevMode();
	    if (!stuck) {
	         mode = 4;
	    }
	    if (isAlive()) {
	         if (stuck) {
	            stopMoving();
	         } else {
	            short slot = pendingIndex;
	            // The old step's y is read before the slot is replaced, so the chain after slot 2
	            // is unchanged.
	            short next = script.getSlot(slot).y;
	            Position command = newCommand4((short)534, mode, 0, 0);
	            script.setSlot(slot, command);
	            command.y = next;
	            script.setCurrentIndex(slot);
	         }
	    } else {
	      	stopMoving();
	      	setMode(mode);
	    }
	}
	
	/**
	 * Values are [id, tile]. The hit step stores goalX in values[1], which handleSpawn uses for
	 * its movement on each step.
	 */
	private Position newCommand(short type, byte id, int tile) {
		Position command = new Position(type);
		command.values = new int[2];
		command.values[0] = id;
		command.values[1] = tile;
	    return command;
	}

	/**
	 * Start action for type 537: the same edge turn as type 533, then the stored mode (12).
	 */
	private void handleWait(Position act) {
	    finishMove2Threshold();
	    setMode((byte)act.values[0]);
	}

	/**
	 * Completion for type 537. Up to animation step 8, the actor moves by values[1], signed by
	 * applyDirSign for its heading. Step 9 spawns effects and a shake, and the step finishes on
	 * the last animation step.
	 */
	private boolean handleSpawn(Position act) {
		boolean result = false;
	    int step = sprite.getStep();
	    if (step <= 8) {
	         byte direction = getHeading();
	         tryMoveAlong(Actor.applyDirSign(act.values[1], direction), 1);
	    }
	    if (step == 9) {
	         spawnEffects();
	         StageController.getInstance().shake(1,false);
	    }
	    if (sprite.isLastStep()) {
	         result = true;
	    }
	    return result;
	}

	/**
	 * Spreads RandomUtil.range(4, 7) effects across the map target's width, each at y = -(20 +
	 * nextInt(30)) with a speed of 8 + nextInt(8) given through setPixelY. Each effect is type 24
	 * when nextInt(100) is below 50, and type 25 otherwise.
	 */
	private void spawnEffects() {
		int count = RandomUtil.range(4, 7);
	    ObservableBox bounds = map.getTarget();
	    int left = bounds.getX();
	    int width = bounds.getWidth();
	    for (int i = 0; i < count; ++i) {
	         int x = left + RandomUtil.range(0, width);
	         int y = -(20 + RandomUtil.nextInt(30));
	         int speed = 8 + RandomUtil.nextInt(8);
	         int type = RandomUtil.nextInt(100) < 50 ? 24 : 25;
	         Unit effect = ObjectManager.getInstance().createEffectAt((byte)type, (byte)3, x, y);
	         effect.setY(spec.musicId);
	         effect.setX(spec.backgroundId);
	         effect.setPixelY(speed);
	    }
	}

	/**
	 * State n draws spec.tileSets[n - 1]; for example, state 5 uses tileSets[4], so state 18 needs
	 * at least 18 entries. State 12 uses tileSets[11] only for action 3, uses frame 17 otherwise,
	 * and skips adjustFrameBack. When mode4 is 1, state 2 sets region 5, and state 5 sets region 1
	 * and shows the linked objects.
	 */
	protected void applyState(byte state, byte action) {
		switch (state) {
	        case 1:
	        	sprite.setFrame(spec.tileSets[0]);
	            break;
	        case 2:
	        	sprite.setFrame(spec.tileSets[1]);
	            if (mode4 == 1) {
	            	setTileRegion(5);
	            }
	            break;
	        case 3:
	        	sprite.setFrame(spec.tileSets[2]);
	            break;
	        case 4:
	        	sprite.setFrame(spec.tileSets[3]);
	            break;
	        case 5:
	        	sprite.setFrame(spec.tileSets[4]);
	            if (mode4 == 1) {
	            	setTileRegion(1);
	            	setMoveFlags(true);
	            }
	            break;
	        case 6:
	        	sprite.setFrame(spec.tileSets[5]);
	            break;
	        case 7:
	        	sprite.setFrame(spec.tileSets[6]);
	            break;
	        case 8:
	        	sprite.setFrame(spec.tileSets[7]);
	            break;
	        case 9:
	        	sprite.setFrame(spec.tileSets[8]);
	            break;
	        case 10:
	        	sprite.setFrame(spec.tileSets[9]);
	            break;
	        case 11:
	        	sprite.setFrame(spec.tileSets[10]);
	            break;
	        case 12:
	        	if (action == 3) {
	        		sprite.setFrame(spec.tileSets[11]);
	            } else {
	            	sprite.setFrame(17);
	            }
	            break;
	        case 13:
	        	sprite.setFrame(spec.tileSets[12]);
	            break;
	        case 14:
	        	sprite.setFrame(spec.tileSets[13]);
	            break;
	        case 15:
	        	sprite.setFrame(spec.tileSets[14]);
	            break;
	        case 16:
	        	sprite.setFrame(spec.tileSets[15]);
	            break;
	        case 17:
	        	sprite.setFrame(spec.tileSets[16]);
	            break;
	        case 18:
	        	sprite.setFrame(spec.tileSets[17]);
	            break;
		}
		if (state != 12) {
		    adjustFrameBack(action);
		}
	}

	/**
	 * top equals bottom, so only row 10 changes: columns 5 to 32 inclusive, which is 28 tiles.
	 */
	private void setTileRegion(int id) {
		int top = 10;
	    int left = 5;
	    int right = 32;
	    int bottom = 10;
	    for (int row = top; row <= bottom; ++row) {
	        for (int col = left; col <= right; ++col) {
	            map.setTileOffsetAt(col, row, id);
	        }
	    }
	}

	/**
	 * Both lookups must return objects of the cast types. A null result makes setVisible throw.
	 */
	private void setMoveFlags(boolean flag) {
		LevelData registry = LevelData.getInstance();
		Actor2 player = (ListSelector)registry.findObject(32, 1);
	    Actor2 companion = (Portal)registry.findObject(33, 1);
	    player.setVisible(flag);
	    companion.setVisible(flag);
	}

	public boolean isEnraged() {
		return checkThreshold() == 1;
	}

	/**
	 * Cross-multiplication compares hp as a percentage of maxHp without dividing. With maxHp 200
	 * and weather 30, hp 60 gives 1 (6000 <= 6000) and hp 61 gives 0.
	 */
	private byte checkThreshold() {
		byte result;
		if (getHp() * 100 <= getMaxHp() * spec.weather) {
		    result = 1;
		 } else {
			result = 0;
		 }
		 return result;
	}
	
	/**
	 * Tests against the hero only while the current frame id equals spec.startTile, so an attack
	 * lands from that one animation frame.
	 */
	private void tryAttack() {
		if (sprite.getCurrentFrameId() == spec.startTile) {
			Hero battle = GameData.getInstance().worldMap;
		   Rect frame = sprite.makeFrame(spec.startTile, 0);
		   tryInteract(battle, frame, spec.startY, spec.startX, true);
		}
	}
	
	/**
	 * Acts only when the hero is ready and the previous pixel y is negative. After a successful
	 * tryMoveTo, the hero is nudged, and the actor is sent toward (0, 0) unless the script is on
	 * the chase or stop step.
	 */
	private void tryRetreat() {
		Hero battle = GameData.getInstance().worldMap;
	    if (!battle.isReady()) {
		       return;
		}
	    if (getPrevPixelY() < 0) {
	        Rect frame = sprite.makeFrame(spec.exitTile, 0);
	        if (tryMoveTo(battle, frame, spec.flags)) {
	        	battle.nudge(0, spec.timeLimit);
	        	if (script != null && script.getState() == 1) {
	        		int current = script.getCurrentIndex();
	                if (current == chaseIndex || current == stopIndex) {
	                	return;
	                }
	            }
	        	moveTowards(0, 0);
	        }
	    }
	}
}
