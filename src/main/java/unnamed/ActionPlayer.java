/*
 * Builds and plays short scripted cutscene chains. Each queue method replaces the current SlotList
 * with newly created command Positions: x is the command number, y is the slot to go to once the
 * command finishes (-1 ends the chain), and visible lets a command start and be polled in the same
 * call that reaches it. processQueue is then called repeatedly. It starts the current command
 * through execute, polls it through checkCommand until it reports done, and follows the y links.
 * Both dispatchers pick the receiver from the hundreds of the command number; commands 200–399
 * find their target through stageIndex or the (category, itemId) pair that the queue methods store
 * beforehand.
 */
package unnamed;

public final class ActionPlayer {
    /**
     * The chain being played; null when nothing is queued, which processQueue reports as finished.
     */
    private SlotList queue;
    /**
     * Registry id of the object that receives commands 200–299; set by queueDialog.
     */
    private short stageIndex;
    /**
     * With itemId, selects the level object that receives commands 300–399; most queue methods set
     * both before building their chain.
     */
    private byte category;
    private short itemId;
    private static ActionPlayer instance;

    private ActionPlayer() {}

    public static ActionPlayer getInstance() {
        if (instance == null) {
            instance = new ActionPlayer();
        }
        return instance;
    }

    /**
     * Clears the chain and the routing targets, so the next processQueue call returns true at
     * once.
     */
    public void reset() {
        queue = null;
        stageIndex = 0;
        category = 0;
        itemId = 0;
    }

    /**
     * True only while the current command has been started and is still being polled (queue state
     * 1) and its number equals id; false when there is no chain.
     */
    public boolean isHead(short id) {
        if (queue != null && queue.getState() == 1 && queue.getCurrent().x == id) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when there is nothing left to play: no chain, a non-positive current command, a
     * finished queue, or a completion link outside the slot range. Otherwise it returns false,
     * meaning a command is still running.
     */
    public boolean processQueue() {
        if (queue == null) {
            return true;
        }

        Position current = queue.getCurrent();
        if (current.x <= 0) {
            return true;
        }

        // As this method treats them, state 0 means the current slot has not been started, 1 means
        // it is being polled and 2 means the chain has ended.
        byte state = queue.getState();
        if (state == 2) {
            return true;
        }
        if (state == 0) {
            execute(current);
            // A visible command moves the local state to 1 at once and is polled in the same call
            // it starts in; otherwise the first poll waits for the next call.
            queue.markActive();
            if (current.visible) {
                state = 1;
            }
        }

        boolean done = false;
        if (state == 1) {
            done = checkCommand(current, done);
        }

        // A finished action jumps to its next slot; a negative or out-of-range slot ends the queue.
        Position next = queue.getCurrent();
        int advance = 0;
        // A command can move the queue itself while being polled. A different command number at
        // the current slot counts as having advanced, and the old command's y link is then not
        // followed.
        if (current.x != next.x) {
            advance = 1;
        } else if (done) {
            // Example: in a three-slot chain, a command with y = 2 jumps to slot 2, while y = -1
            // or y = 3 marks the queue done and returns true.
            short target = current.y;
            if (target < 0 || target >= queue.getSize()) {
                queue.markDone();
                return true;
            }
            queue.setCurrentIndex(target);
            next = queue.getCurrent();
            advance = 1;
        }

        // Only a visible next command is started in this same call, by recursion; others start on
        // the next call, so a run of visible commands recurses once per command.
        if (advance != 0 && next.visible) {
            return processQueue();
        }
        return false;
    }

    /**
     * Routes on the command number divided by 100. 0–99 go to StageController, 100–199 to the world map,
     * 200–299 to the registry object at stageIndex, 300–399 to the level object at (category,
     * itemId), and 500–599 to the active boss. All other numbers are ignored.
     */
    private void execute(Position action) {
        // Integer division truncates, so 305 / 100 is 3 and the flag command from queueLevelEnd
        // goes to the object at (9, 1), while 502 / 100 is 5 and goes to the active boss.
        switch (action.x / 100) {
            case 0:
                StageController.getInstance().startCommand(action);
                break;
            case 1:
                GameData.getInstance().worldMap.onCommandStart(action);
                break;
            case 2:
                ItemRegistry.getInstance().findObjectById(stageIndex).onCommandStart(action);
                break;
            case 3:
                LevelData.getInstance().findObject(category, itemId).onCommandStart(action);
                break;
            case 5:
                GameData.getInstance().activeBoss.onCommandStart(action);
                break;
            default:
                break;
        }
    }

    /**
     * Polls the same receiver that execute chose and returns its report of whether the command has
     * finished. A number outside the routed ranges returns done unchanged, which is false when
     * called from processQueue.
     */
    private boolean checkCommand(Position action, boolean done) {
        switch (action.x / 100) {
            case 0:
                done = StageController.getInstance().updateCommand(action);
                break;
            case 1:
                done = GameData.getInstance().worldMap.canRunCommand(action);
                break;
            case 2:
                done = ItemRegistry.getInstance().findObjectById(stageIndex).canRunCommand(action);
                break;
            case 3:
                done = LevelData.getInstance().findObject(category, itemId).canRunCommand(action);
                break;
            case 5:
                done = GameData.getInstance().activeBoss.canRunCommand(action);
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Passes the four booleans straight to the world map's ignore-limit setters; the argument
     * order is right, left, bottom, top.
     */
    public void setFlags(boolean right, boolean left, boolean bottom, boolean top) {
        MovingActor worldMap = GameData.getInstance().worldMap;
        worldMap.setIgnoreRightLimit(right);
        worldMap.setIgnoreLeftLimit(left);
        worldMap.setIgnoreBottomLimit(bottom);
        worldMap.setIgnoreTopLimit(top);
    }

    /**
     * Builds a single fade command from x and y whose y link of -1 ends the chain after it.
     */
    public void queueAt(int x, int y) {
        StageController game = StageController.getInstance();
        // Every queue method discards the current chain this way, so a running cutscene is cut off
        // and its remaining commands are never started.
        queue = null;
        queue = new SlotList(1);

        Position flash = game.createFadeCommand(x, y);
        queue.setSlot(0, flash);
        flash.y = -1;
    }

    /**
     * Holds a single script command for the given script, after which the chain ends.
     */
    public void queueSingle(int ticks) {
        StageController game = StageController.getInstance();
        queue = null;
        queue = new SlotList(1);

        Position wait = game.createScriptCommand(ticks);
        queue.setSlot(0, wait);
        wait.y = -1;
    }

    /**
     * With wait, the chain is the letterbox opener, then the move, then the letterbox closer.
     * Without it, the move alone sits in slot 0 and ends the chain, and slots 1 and 2 stay empty.
     */
    public void queueMove(int x, int y, int speed, boolean wait) {
        StageController game = StageController.getInstance();
        Hero hero = GameData.getInstance().worldMap;
        queue = null;
        queue = new SlotList(3);

        // slot is the next free index: 0 without the opener, 1 with it. Example with wait: opener
        // 0 → 1, move 1 → 2, closer 2 → end.
        short slot = 0;
        if (wait) {
            Position waitAction = game.createLetterboxInCommand(16, 4);
            queue.setSlot(slot, waitAction);
            slot++;
            waitAction.y = slot;
        }

        Position move = hero.createWalkCommand(x, y, speed);
        queue.setSlot(slot, move);
        short nextSlot = (short) (slot + 1);
        move.y = wait ? nextSlot : (short) -1;

        if (wait) {
            Position drop = game.createLetterboxOutCommand(0, 4);
            queue.setSlot(nextSlot, drop);
            drop.y = -1;
        }
    }

    /**
     * Sets stageIndex so that commands 200–299, including the message built here, are routed to
     * this registry object. The chain is always opener 0 → message 1 → closer 2 → end, and the
     * object is flipped before the message is built.
     */
    public void queueDialog(short stageIndex, int x, int y) {
        StageController game = StageController.getInstance();
        queue = null;
        queue = new SlotList(3);

        Position flash = game.createLetterboxInCommand(16, 4);
        queue.setSlot(0, flash);
        flash.y = 1;

        this.stageIndex = stageIndex;
        StageObject stage = ItemRegistry.getInstance().findObjectById(stageIndex);
        stage.setFlipped(true);

        Position dialog = stage.buildMessage(x, y, 0);
        queue.setSlot(1, dialog);
        dialog.y = 2;

        Position drop = game.createLetterboxOutCommand(0, 4);
        queue.setSlot(2, drop);
        drop.y = -1;
    }

    /**
     * Routes commands 300–399 to the platform at (39, itemId). The chain is an optional opener,
     * the platform's left event for kind, a hero walk to (x, y) at speed, the right event for the
     * opposite direction, and a closer only when wait is set. Five slots fit the longest case;
     * without wait, slots 3 and 4 stay empty.
     */
    public void queueUnitAction(short itemId, byte kind, int x, int y, int speed, boolean wait) {
        StageController game = StageController.getInstance();
        Hero hero = GameData.getInstance().worldMap;
        Platform platform = (Platform) LevelData.getInstance().findObject(39, itemId);
        category = 39;
        this.itemId = itemId;
        queue = null;
        queue = new SlotList(5);

        short slot = 0;
        if (wait) {
            Position waitAction = game.createLetterboxInCommand(16, 4);
            queue.setSlot(slot, waitAction);
            slot++;
            waitAction.y = slot;
        }

        Position kindAction = platform.createLeftEvent(kind);
        queue.setSlot(slot, kindAction);
        short next1 = (short) (slot + 1);
        kindAction.y = next1;

        Position move = hero.createWalkCommand(x, y, speed);
        queue.setSlot(next1, move);
        short next2 = (short) (next1 + 1);
        move.y = next2;

        Position opposite = platform.createRightEvent(Actor2.oppositeDir(kind));
        queue.setSlot(next2, opposite);
        short next3 = (short) (next2 + 1);
        opposite.y = wait ? next3 : (short) -1;

        if (wait) {
            Position drop = game.createLetterboxOutCommand(0, 4);
            queue.setSlot(next3, drop);
            drop.y = -1;
        }
    }

    /**
     * Routes commands 300–399 to the stage at (41, itemId) and walks the hero to the stage's
     * tracked point at the standard walk speed. Example with wait: opener 0, walk 1, mode two 2,
     * hero commands 106 with values 38, 39 and 61 in slots 3 to 5, mode four 6, and the lives
     * command 7 ends the chain, leaving slot 8 empty. Command 106 falls in 100–199, so it goes to
     * the world map.
     */
    public void queueMenu(short itemId, boolean wait) {
        StageController game = StageController.getInstance();
        Hero hero = GameData.getInstance().worldMap;
        Stage stage = (Stage) LevelData.getInstance().findObject(41, itemId);
        category = 41;
        this.itemId = itemId;
        queue = null;
        queue = new SlotList(9);

        short slot = 0;
        if (wait) {
            Position waitAction = game.createLetterboxInCommand(16, 4);
            queue.setSlot(slot, waitAction);
            slot++;
            waitAction.y = slot;
        }

        Point point = stage.getTrackedPoint();
        Position move = hero.createWalkCommand(point.x, point.y, Hero.walkSpeed);
        queue.setSlot(slot, move);
        short next1 = (short) (slot + 1);
        move.y = next1;

        Position modeTwo = stage.createModeTwoCommand();
        queue.setSlot(next1, modeTwo);
        short next2 = (short) (next1 + 1);
        modeTwo.y = next2;

        Position first = hero.newTimedCommand((short) 106, (byte) 38, -1);
        queue.setSlot(next2, first);
        short next3 = (short) (next2 + 1);
        first.y = next3;

        Position second = hero.newTimedCommand((short) 106, (byte) 39, -1);
        queue.setSlot(next3, second);
        short next4 = (short) (next3 + 1);
        second.y = next4;

        Position third = hero.newTimedCommand((short) 106, (byte) 61, -1);
        queue.setSlot(next4, third);
        short next5 = (short) (next4 + 1);
        third.y = next5;

        Position modeFour = stage.createModeFourCommand();
        queue.setSlot(next5, modeFour);
        short next6 = (short) (next5 + 1);
        modeFour.y = next6;

        Position lives = stage.createLivesCommand();
        queue.setSlot(next6, lives);
        short next7 = (short) (next6 + 1);
        lives.y = -1;
    }

    /**
     * Sets category 36 and itemId without fetching the object. The chain is an optional opener, a
     * hero climb built from y, speed and kind, and an optional closer, so at most three of the
     * five slots are filled.
     */
    public void queueSkill(short itemId, byte kind, int x, int y, int speed, boolean wait) {
        StageController game = StageController.getInstance();
        Hero hero = GameData.getInstance().worldMap;
        category = 36;
        this.itemId = itemId;
        queue = null;
        queue = new SlotList(5);

        short slot = 0;
        if (wait) {
            Position waitAction = game.createLetterboxInCommand(16, 4);
            queue.setSlot(slot, waitAction);
            slot++;
            waitAction.y = slot;
        }

        Position skill = hero.createClimbCommand(y, speed, kind);
        queue.setSlot(slot, skill);
        short nextSlot = (short) (slot + 1);
        skill.y = wait ? nextSlot : (short) -1;

        if (wait) {
            Position drop = game.createLetterboxOutCommand(0, 4);
            queue.setSlot(nextSlot, drop);
            drop.y = -1;
        }
    }

    /**
     * Routes commands 300–399 to the platform at (39, itemId). The chain is a walk to (x, y), the
     * left event for kind, a walk to (x2, y2), and the closer only when wait is set.
     */
    public void queueSplitMove(int x, int y, short itemId, byte kind, int x2, int y2, int speed, boolean wait) {
        StageController game = StageController.getInstance();
        Hero hero = GameData.getInstance().worldMap;
        Platform platform = (Platform) LevelData.getInstance().findObject(39, itemId);
        category = 39;
        this.itemId = itemId;
        queue = null;
        queue = new SlotList(5);

        short slot = 0;
        if (wait) {
            Position waitAction = game.createLetterboxInCommand(16, 4);
            queue.setSlot(slot, waitAction);
            slot++;
            waitAction.y = slot;
        }

        Position first = hero.createWalkCommand(x, y, speed);
        queue.setSlot(slot, first);
        short next1 = (short) (slot + 1);
        first.y = next1;

        Position kindAction = platform.createLeftEvent(kind);
        queue.setSlot(next1, kindAction);
        short next2 = (short) (next1 + 1);
        kindAction.y = next2;

        Position second = hero.createWalkCommand(x2, y2, speed);
        queue.setSlot(next2, second);
        short next3 = (short) (next2 + 1);
        // The second walk ends the chain unless wait relinks it below to the closer's slot.
        second.y = -1;

        if (wait) {
            Position drop = game.createLetterboxOutCommand(0, 4);
            queue.setSlot(next3, drop);
            second.y = next3;
            drop.y = -1;
        }
    }

    /**
     * Like queueUnitAction, with a shop command for cost after the right event. With wait, all six
     * slots are used (opener 0 through closer 5); without it, the shop command in slot 3 ends the
     * chain.
     */
    public void queueSkillWithCost(short itemId, byte kind, int x, int y, int speed, boolean wait, byte cost) {
        StageController game = StageController.getInstance();
        Hero hero = GameData.getInstance().worldMap;
        Platform platform = (Platform) LevelData.getInstance().findObject(39, itemId);
        category = 39;
        this.itemId = itemId;
        queue = null;
        queue = new SlotList(6);

        short slot = 0;
        if (wait) {
            Position waitAction = game.createLetterboxInCommand(16, 4);
            queue.setSlot(slot, waitAction);
            slot++;
            waitAction.y = slot;
        }

        Position kindAction = platform.createLeftEvent(kind);
        queue.setSlot(slot, kindAction);
        short next1 = (short) (slot + 1);
        kindAction.y = next1;

        Position move = hero.createWalkCommand(x, y, speed);
        queue.setSlot(next1, move);
        short next2 = (short) (next1 + 1);
        move.y = next2;

        Position opposite = platform.createRightEvent(Actor2.oppositeDir(kind));
        queue.setSlot(next2, opposite);
        short next3 = (short) (next2 + 1);
        opposite.y = next3;

        Position play = game.createShopCommand(cost);
        queue.setSlot(next3, play);
        short next4 = (short) (next3 + 1);
        play.y = wait ? next4 : (short) -1;

        if (wait) {
            Position drop = game.createLetterboxOutCommand(0, 4);
            queue.setSlot(next4, drop);
            drop.y = -1;
        }
    }

    /**
     * Always fills all six slots: opener, the platform's left event, a hero walk to column x on
     * the hero's current tile row with y as the walk's third argument, boss range command 502 with
     * speed and x2, boss timed command 501 with value 4, and the closer. The active boss must be a
     * Level or the cast throws.
     */
    public void queueCombo(short itemId, byte kind, int x, int y, int speed, int x2) {
        StageController game = StageController.getInstance();
        Hero hero = GameData.getInstance().worldMap;
        Level boss = (Level) GameData.getInstance().activeBoss;
        category = 39;
        this.itemId = itemId;
        Platform platform = (Platform) LevelData.getInstance().findObject(category, this.itemId);
        queue = null;
        queue = new SlotList(6);

        int index = 0;
        Position waitAction = game.createLetterboxInCommand(16, 4);
        queue.setSlot(index, waitAction);
        short slot = (short) (index + 1);
        waitAction.y = slot;

        Position kindAction = platform.createLeftEvent(kind);
        queue.setSlot(slot, kindAction);
        short next1 = (short) (slot + 1);
        kindAction.y = next1;

        Position move = hero.createWalkCommand(x, hero.getTileY(), y);
        queue.setSlot(next1, move);
        short next2 = (short) (next1 + 1);
        move.y = next2;

        Position range = boss.newRangeCommand((short) 502, (byte) 1, speed, x2);
        queue.setSlot(next2, range);
        short next3 = (short) (next2 + 1);
        range.y = next3;

        Position timed = boss.newTimedCommand((short) 501, (byte) 4, -1);
        queue.setSlot(next3, timed);
        short next4 = (short) (next3 + 1);
        timed.y = next4;

        Position drop = game.createLetterboxOutCommand(0, 4);
        queue.setSlot(next4, drop);
        drop.y = -1;
    }

    /**
     * Same opening as queueCombo, then four commands for the active boss, which must be a
     * ScriptedActor: 531 with value 1, 532 with value 3, 534 with speed and x2, and 531 with value
     * 11. The closer follows, so seven of the eight slots are used.
     */
    public void queueSpecial(short itemId, byte kind, int x, int y, int speed, int x2) {
        StageController game = StageController.getInstance();
        Hero hero = GameData.getInstance().worldMap;
        ScriptedActor actor = (ScriptedActor) GameData.getInstance().activeBoss;
        category = 39;
        this.itemId = itemId;
        Platform platform = (Platform) LevelData.getInstance().findObject(category, this.itemId);
        queue = null;
        queue = new SlotList(8);

        int index = 0;
        Position waitAction = game.createLetterboxInCommand(16, 4);
        queue.setSlot(index, waitAction);
        short slot = (short) (index + 1);
        waitAction.y = slot;

        Position kindAction = platform.createLeftEvent(kind);
        queue.setSlot(slot, kindAction);
        short next1 = (short) (slot + 1);
        kindAction.y = next1;

        Position move = hero.createWalkCommand(x, hero.getTileY(), y);
        queue.setSlot(next1, move);
        short next2 = (short) (next1 + 1);
        move.y = next2;

        Position first = actor.newTimedCommand((short) 531, (byte) 1, 0);
        queue.setSlot(next2, first);
        short next3 = (short) (next2 + 1);
        first.y = next3;

        Position second = actor.newValueCommand((short) 532, (byte) 3);
        // Being visible, this command is started and polled in the same call in which slot 3's
        // command finishes.
        second.visible = true;
        queue.setSlot(next3, second);
        short next4 = (short) (next3 + 1);
        second.y = next4;

        Position third = actor.newCommand4((short) 534, (byte) 3, speed, x2);
        queue.setSlot(next4, third);
        short next5 = (short) (next4 + 1);
        third.y = next5;

        Position fourth = actor.newTimedCommand((short) 531, (byte) 11, -1);
        queue.setSlot(next5, fourth);
        short next6 = (short) (next5 + 1);
        fourth.y = next6;

        Position drop = game.createLetterboxOutCommand(0, 4);
        queue.setSlot(next6, drop);
        drop.y = -1;
    }

    /**
     * Same shape as queueCombo, but the active boss is cast to ScriptedLevel and gets range
     * command 562 (value 4, speed, x2) and timed command 561 (value 1); all six slots are used.
     */
    public void queueItemUse(short itemId, byte kind, int x, int y, int speed, int x2) {
        StageController game = StageController.getInstance();
        Hero hero = GameData.getInstance().worldMap;
        ScriptedLevel boss = (ScriptedLevel) GameData.getInstance().activeBoss;
        category = 39;
        this.itemId = itemId;
        Platform platform = (Platform) LevelData.getInstance().findObject(category, this.itemId);
        queue = null;
        queue = new SlotList(6);

        int index = 0;
        Position waitAction = game.createLetterboxInCommand(16, 4);
        queue.setSlot(index, waitAction);
        short slot = (short) (index + 1);
        waitAction.y = slot;

        Position kindAction = platform.createLeftEvent(kind);
        queue.setSlot(slot, kindAction);
        short next1 = (short) (slot + 1);
        kindAction.y = next1;

        Position move = hero.createWalkCommand(x, hero.getTileY(), y);
        queue.setSlot(next1, move);
        short next2 = (short) (next1 + 1);
        move.y = next2;

        Position range = boss.newRangeCommand((short) 562, (byte) 4, speed, x2);
        queue.setSlot(next2, range);
        short next3 = (short) (next2 + 1);
        range.y = next3;

        Position timed = boss.newTimedCommand((short) 561, (byte) 1, -1);
        queue.setSlot(next3, timed);
        short next4 = (short) (next3 + 1);
        timed.y = next4;

        Position drop = game.createLetterboxOutCommand(0, 4);
        queue.setSlot(next4, drop);
        drop.y = -1;
    }

    /**
     * Points category and itemId at the gate at (9, 1), so its flag command 305 is routed there.
     * The chain is opener, camera pan to the gate's tile, flag, a delay of 5, a pan back to the
     * hero's tile, then the closer.
     */
    public void queueLevelEnd() {
        StageController game = StageController.getInstance();
        Hero worldMap = GameData.getInstance().worldMap;
        category = 9;
        itemId = 1;
        Actor2 gate = (TreasureBox) LevelData.getInstance().findObject(category, itemId);
        queue = null;
        queue = new SlotList(6);

        int index = 0;
        Position waitAction = game.createLetterboxInCommand(16, 4);
        queue.setSlot(index, waitAction);
        short slot = (short) (index + 1);
        waitAction.y = slot;

        Position pan = game.createPanCommand(gate.getTileX(), gate.getTileY(), 6, 6);
        queue.setSlot(slot, pan);
        short next1 = (short) (slot + 1);
        pan.y = next1;

        Position flag = gate.newFlagCommand((short) 305, true);
        queue.setSlot(next1, flag);
        short next2 = (short) (next1 + 1);
        flag.y = next2;

        Position spawn = game.createDelayCommand(5);
        queue.setSlot(next2, spawn);
        short next3 = (short) (next2 + 1);
        spawn.y = next3;

        // The hero's tile is read now, when the chain is built, not when the pan runs.
        Position pan2 = game.createPanCommand(worldMap.getTileX(), worldMap.getTileY(), 6, 6);
        queue.setSlot(next3, pan2);
        short next4 = (short) (next3 + 1);
        pan2.y = next4;

        Position drop = game.createLetterboxOutCommand(0, 4);
        queue.setSlot(next4, drop);
        drop.y = -1;
    }

    /**
     * Leaves category and itemId unchanged. The chain is the opener, a hero move to 32 left of the
     * gate at (9, 1) with ticks as the third argument, hero command 107, item command 8, the
     * closer, and finally state command 3, which ends the chain.
     */
    public void queueIdleWait(int ticks) {
        StageController game = StageController.getInstance();
        Hero worldMap = GameData.getInstance().worldMap;
        queue = null;
        queue = new SlotList(6);

        int index = 0;
        Position waitAction = game.createLetterboxInCommand(16, 4);
        queue.setSlot(index, waitAction);
        short slot = (short) (index + 1);
        waitAction.y = slot;

        // The walk target, 32 left of the gate, is fixed when the chain is built.
        Actor2 gate = (TreasureBox) LevelData.getInstance().findObject(9, 1);
        Position move = worldMap.createWalkCommand(gate.getTileX() - 32, gate.getTileY(), ticks);
        queue.setSlot(slot, move);
        short next1 = (short) (slot + 1);
        move.y = next1;

        Position trigger = worldMap.newValueCommand((short) 107, (byte) 4);
        queue.setSlot(next1, trigger);
        short next2 = (short) (next1 + 1);
        trigger.y = next2;

        Position triggerAction = game.createItemCommand((byte) 8);
        queue.setSlot(next2, triggerAction);
        short next3 = (short) (next2 + 1);
        triggerAction.y = next3;

        Position drop = game.createLetterboxOutCommand(0, 4);
        queue.setSlot(next3, drop);
        short next4 = (short) (next3 + 1);
        drop.y = next4;

        Position sound = game.createStateCommand((byte) 3);
        queue.setSlot(next4, sound);
        sound.y = -1;
    }

    /**
     * Allocates two slots but fills only slot 0, with a state command that ends the chain. soundId
     * is narrowed to a byte.
     */
    public void queueBlink(int soundId) {
        StageController game = StageController.getInstance();
        queue = null;
        queue = new SlotList(2);

        int index = 0;
        Position sound = game.createStateCommand((byte) soundId);
        queue.setSlot(index, sound);
        sound.y = -1;
    }
}
