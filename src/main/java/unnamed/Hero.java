package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero extends MovingActor {
    public long totalTurns;
    /**
     * These three fields hold the speed, the angle in degrees and the exit speed of a launch set
     * by startMove.
     */
    private short startX;
    private short startY;
    private short startZ;
    /**
     * Fixed-point position accumulators used by moveStep.
     */
    private long currentX;
    private long currentY;
    private long velocityX;
    private long velocityY;
    /**
     * Spawn id read by readSpawn, used when applyEvent receives -1.
     */
    private byte mode3;
    private Rect bounds;
    private static int jumpBonus;
    private static int speedBonus;
    public static short limitLeft;
    public static short limitRight;
    public static short limitTop;
    public static short limitBottom;
    public static short widthSetting;
    public static short heightSetting;
    public static short runSpeed;
    public static short walkSpeed;
    public static short crawlSpeed;
    public static short climbSpeed;
    public static short jumpSpeedX;
    public static short jumpHeight;
    public static String mapName;
    public static short chargeSpeed;
    public static String saveLabel;
    public static short maxChargeSpeed;
    public static short spareSetting;
    public static short ledgeJumpHeight;
    public static short attackMoveSpeed;
    public static short invincibleTime;
    public static short headRectId;
    public static short headHitPower;
    public static short headKnockback;
    public static short stompRectId;
    public static short stompPower;
    public static short stompBounce;
    public static short maxHpSetting;
    public static long keyLeft;
    public static long keyRight;
    public static long keyUp;
    public static long keyDown;
    public static long keyFire;
    public static long keyJump;
    public static long keyJumpLeft;
    public static long keyJumpRight;
    /**
     * True after leaving a lever, so updateAirState does not grab one until the hero lands or
     * jumps again.
     */
    private boolean busyFlag;
    private int damage;
    /**
     * Set at an edge while crawling, and consumed once by isHeadroomOk.
     */
    private boolean pendingFlag;
    public int lastContactX;
    public int lastContactY;
    public byte lastContactState;
    private short previousLevel;
    private short currentLevel;
    /**
     * Upper bound applied by setLevel.
     */
    private short maxLevel = 20;
    private int[] slots = new int[3];
    private int targetId;
    private int prevTargetId;
    private int[] skills = new int[4];
    private int selection;
    private int[] buffs = new int[1];
    private int saveId;
    /**
     * Three areas, each with three flag cells; 0 means empty.
     */
    private int[][] flags = new int[3][3];
    private short[] tileRowCounts;
    private short[] tileColCounts;
    /**
     * Money balance, never negative after setMoney.
     */
    private int mapRow2;
    private int prevMapRow;
    public int[] colFrames;
    public int[] rowFrames;
    public int[] depthFrames;
    public long playTime;
    private Sprite effect;
    private Image effectImage;
    private SpriteSheet effectSprite;
    private short effectTimer;
    private byte effectMode;

    public Hero() {
        ((Actor2) this).kind = 1;
    }

    /**
     * Values are positional: every read must match the order and type of the data stream, and
     * adding or moving one field shifts all later fields.
     */
    public static void loadLevelData(DataInputStream dis) throws IOException {
        limitLeft = dis.readShort();
        limitRight = dis.readShort();
        limitTop = dis.readShort();
        limitBottom = dis.readShort();
        // The four limits are stored one below the value read. updateFrameOffset later passes them
        // to setFrameOffset per state group.
        limitLeft--;
        limitRight--;
        limitTop--;
        limitBottom--;
        widthSetting = dis.readShort();
        heightSetting = dis.readShort();
        runSpeed = dis.readShort();
        walkSpeed = dis.readShort();
        crawlSpeed = dis.readShort();
        climbSpeed = dis.readShort();
        jumpSpeedX = dis.readShort();
        jumpHeight = dis.readShort();
        // mapName and saveLabel are later fed to FixedMath.parse: mapName in moveBackToward for
        // velocityY, and saveLabel on entering state 30 for the charge growth step.
        mapName = dis.readUTF();
        chargeSpeed = dis.readShort();
        saveLabel = dis.readUTF();
        maxChargeSpeed = dis.readShort();
        spareSetting = dis.readShort();
        ledgeJumpHeight = dis.readShort();
        attackMoveSpeed = dis.readShort();
        invincibleTime = dis.readShort();
        // Rect ids are read one-based and stored zero-based for sprite.getRect, so a read value of
        // 1 selects rect 0.
        headRectId = (short) (dis.readShort() - 1);
        headHitPower = dis.readShort();
        headKnockback = dis.readShort();
        stompRectId = (short) (dis.readShort() - 1);
        stompPower = dis.readShort();
        stompBounce = dis.readShort();
        maxHpSetting = dis.readShort();
    }

    public static void captureInputState() {
        keyLeft = KeyCodes.left;
        keyRight = KeyCodes.right;
        keyUp = KeyCodes.up;
        keyDown = KeyCodes.down;
        keyFire = KeyCodes.center | KeyCodes.fire;
        keyJump = KeyCodes.up;
        keyJumpLeft = KeyCodes.upLeft;
        keyJumpRight = KeyCodes.upRight;
    }

    public void restoreState(PlayerSaveState state) {
        // Images must load before restoreStateFields, because startEffect there builds the overlay
        // Sprite from effectImage and effectSprite; swapping the two calls would hand it unloaded
        // resources.
        loadImages();
        initSprite();
        restoreStateFields(state);
        applyEvent(state.spawnId);
        resetRider();
        setMode(false);
        resetCounter();
        // bounds is created only on the first restore and reused after that, so widthSetting and
        // heightSetting must already be read by loadLevelData at that point.
        initBounds();
    }

    public void applyEvent(int itemId) {
        int entryId = itemId;
        // -1 selects the spawn id stored by readSpawn.
        if (itemId == -1) {
            entryId = this.mode3;
        }
        SpawnInfo data = LevelData.getInstance().findSpawn(entryId);
        switch (data.type) {
            case 1:
                setPixelPosFromSpawn(data.x, data.y);
                setStateFacing((byte) 1, data.direction);
                setAction((byte) 1);
                break;

            case 4: {
                ListSelector shop = (ListSelector) LevelData.getInstance().findObject(32, data.objectId);
                if (shop != null) {
                    beginShop(shop);
                }
                break;
            }

            case 5: {
                TimelinePlayer timeline = (TimelinePlayer) LevelData.getInstance().findObject(38, data.objectId);
                if (timeline != null) {
                    beginTimeline(timeline, data.direction, true, data.reversed);
                }
                break;
            }

            case 6: {
                Lever3 lever = (Lever3) LevelData.getInstance().findObject(36, data.objectId);
                if (lever != null) {
                    setPixelY(Actor2.spawnToPixelY(data.y));
                    beginLever(lever, (byte) 23);
                }
                break;
            }

            case 7: {
                Gate gate = (Gate) LevelData.getInstance().findObject(37, data.objectId);
                if (gate != null) {
                    exitQuest(gate, data.direction);
                }
                break;
            }

            case 8:
                setPixelPosFromSpawn(data.x, data.y);
                startMove(data.speed, data.angle, data.exitSpeed);
                break;

            default:
                break;
        }
        // Reported for every spawn type, including unknown types and cases where the target object
        // is missing.
        LevelData.getInstance().onSpawnUsed(data.id);
    }

    public void tick() {
        byte mode = getState();
        setBusy(false);
        switch (mode) {
            case 1:
                handleEncounter();
                // Picks state 3 when nextInt(100) is below 50, otherwise state 4.
                queueState(RandomUtil.nextInt(100) < 50 ? (byte) 3 : (byte) 4);
                break;

            case 3:
                handleEncounter();
                setStateOnFinish((byte) 1);
                break;

            case 4:
                handleEncounter();
                if (sprite.getStep() == 1) {
                    // Effect 9 is spawned while the animation is on step 1, placed 50 ahead of the
                    // hero.
                    spawnEffect((byte) 9);
                }
                setStateOnFinish((byte) 1);
                break;

            case 5:
                handleWalkRight();
                break;

            case 6:
                handleUp();
                break;

            case 9:
                handleDown();
                break;

            case 10:
                handleControlInput();
                break;

            case 12:
                // Chain from here: state 53 leads to 54, then 55, then idle 1.
                setStateOnFinishOr((byte) 53, (byte) 13);
                break;

            case 14:
                handleStopClick();
                break;

            case 15:
                handleStopChange();
                break;

            case 16:
                handleUseItem2();
                break;

            case 29:
                handleHang();
                break;

            case 30:
                handleCharge();
                break;

            case 31:
                setStateOnFinish((byte) 14);
                break;

            case 34:
                handleCheer();
                break;

            case 41:
                handleLedgeHang();
                break;

            case 42:
                handleLedgeJump();
                break;

            case 43:
                handleRetreat2();
                break;

            case 53:
                setStateOnFinish((byte) 54);
                break;

            case 54:
                queueState((byte) 55);
                break;

            case 55:
                setStateOnFinish((byte) 1);
                break;

            case 60:
                handleHoldD();
                break;

            default:
                break;
        }

        if (!isFrozen()) {
            switch (getAction()) {
                case 1:
                    updateWalk();
                    break;

                case 2:
                    handleMapCommand();
                    break;

                case 3:
                    doNothing();
                    break;

                case 4:
                    handleSkip2();
                    break;

                case 5:
                    handleSell2();
                    break;

                case 6:
                    handleInteraction();
                    break;

                case 7:
                    handleTrade2();
                    break;

                case 8:
                    moveStep();
                    break;

                case 11:
                    handleSwitch();
                    break;

                case 12:
                    handleBounce();
                    break;

                default:
                    break;
            }

            if (isActive2()) {
                updateFrames();
                setVisibleFlag(true);
                resetTimer();
            }
        }

        // Motion is skipped while isBusyState reports true.
        if (!isBusyState()) {
            tickMotion();
        }
    }

    protected void setSelectedId(short nextState) {
        selectedId = nextState;
    }

    protected void clearPlaceholder() {
        selectedId = 0;
    }

    public Rect findTargetRect() {
        Rect search = null;
        int rectType = -1;
        switch (getState()) {
            case 17:
                rectType = sprite.frameSet.findFrame(12, 0);
                break;

            case 18:
                rectType = sprite.frameSet.findFrame(35, 0);
                break;

            case 19:
                rectType = sprite.frameSet.findFrame(13, 0);
                break;

            default:
                search = getBounds();
                break;
        }

        // In states 17 to 19 a frame that is not found leaves rectType at -1, so null is returned
        // rather than the bounds; callers must allow for null.
        if (rectType != -1) {
            search = sprite.getRect(rectType, 1);
        }

        return search;
    }

    /**
     * Falling (positive vertical velocity) tests the stomp rect, and rising tests the head rect.
     * Zero velocity and the locked states 9 and 10 do nothing.
     */
    private void updateAttack() {
        if (isLocked()) {
            return;
        }

        int velocity = getVelocityY();
        if (velocity > 0) {
            Rect checkRect = getFrontRect();
            // Each collector is called with single set, so at most one enemy, one companion and
            // one pickup are hit per tick. stompPower travels in the int argument that hitTest and
            // takeDamage both receive. Enemies of type 3 and a companion of kind 0 are skipped.
            Vector attackTargets = collectFoes(checkRect, stompPower, true, (byte) 3);
            Vector foes = collectSingleAlt(checkRect, stompPower, true, (byte) 0);
            Vector items = collectItems(checkRect, true);
            // Only enemies count toward kill stats; the companion and pickups never reach
            // grantDrops.
            grantDrops(attackTargets);
            int totalTargets = attackTargets.size();
            int totalFoes = foes.size();
            int totalItems = items.size();
            // Any single contact starts the stomp bounce in state 51. handleBounceLeftStep applies
            // stompBounce once that animation ends.
            if (totalTargets > 0 || totalFoes > 0 || totalItems > 0) {
                setAction((byte) 12);
                setState((byte) 51);
                spawnEffect((byte) 8);
            }
        } else if (velocity < 0) {
            Rect blockRect = getBackRect();
            // Head hits skip no enemy type except 0, and they also count a trigger object that
            // accepts the hit as a contact.
            Vector targets = collectTargets(blockRect, headHitPower, true, (byte) 0);
            Vector extraTargets = collectSideTargets(blockRect, headHitPower, true, (byte) 0);
            boolean blocked = collectBlocked(blockRect);
            grantDrops(targets);
            int totalTargets = targets.size();
            int totalExtraTargets = extraTargets.size();
            if (totalTargets > 0 || totalExtraTargets > 0 || blocked) {
                setAction((byte) 12);
                setState((byte) 52);
                spawnEffect((byte) 7);
                // Knockback is applied after the collectors have already called takeDamage.
                for (int i = 0; i < totalTargets; i++) {
                    ((Lever2) targets.elementAt(i)).setImpulse(0, headKnockback);
                }

                for (int i = 0; i < totalExtraTargets; i++) {
                    ((MovingActor) extraTargets.elementAt(i)).setImpulse(0, headKnockback);
                }
            }
        }
    }

    private Rect getBackRect() {
        return sprite.getRect(headRectId, 0);
    }

    private Rect getFrontRect() {
        return sprite.getRect(stompRectId, 0);
    }

    /**
     * Hits enemies whose hit box meets rect, skipping the command type equal to exclude. Type 4
     * enemies take damage and are returned but get no onHitBy. With single set, the first hit ends
     * the scan, so list order decides which enemy is hit.
     */
    public Vector collectTargets(Rect rect, int direction, boolean single, byte exclude) {
        Vector targets = GameData.getInstance().enemies;
        Vector foundTargets = single ? new Vector(1) : new Vector(5);
        int count = targets.size();
        for (int i = 0; i < count; ++i) {
            Lever2 target = (Lever2) targets.elementAt(i);
            if (target.commands.type == exclude) {
                continue;
            }

            if (!target.isHittable() || !hitTest(target, rect, target.motion.getHitBox(), direction)) {
                continue;
            }

            if (target.commands.type != 4) {
                target.onHitBy(this);
            }
            foundTargets.addElement(target);
            target.takeDamage(direction);
            if (single) {
                return foundTargets;
            }
        }

        return foundTargets;
    }

    /**
     * Only the companion is tested, so the result never holds more than one element whatever
     * single says. A missing companion, or one of the excluded kind, gives an empty vector.
     */
    public Vector collectSideTargets(Rect rect, int direction, boolean single, byte exclude) {
        MovingActor target = GameData.getInstance().companion;
        Vector foundTargets = single ? new Vector(1) : new Vector(5);
        if (target == null || ((Actor2) target).kind == exclude) {
            return foundTargets;
        }

        if (!target.isHittable() || !hitTest(target, rect, target.motion.getHitBox(), direction)) {
            return foundTargets;
        }

        target.onHitBy(this);
        foundTargets.addElement(target);
        target.takeDamage(direction);
        return foundTargets;
    }

    /**
     * Same rules as collectTargets, but tested against each enemy's stomp box.
     */
    public Vector collectFoes(Rect rect, int direction, boolean single, byte exclude) {
        Vector enemies = GameData.getInstance().enemies;
        Vector foundEnemies = single ? new Vector(1) : new Vector(5);
        int count = enemies.size();
        for (int i = 0; i < count; ++i) {
            Lever2 enemy = (Lever2) enemies.elementAt(i);
            if (enemy.commands.type == exclude) {
                continue;
            }

            if (!enemy.isHittable() || !hitTest(enemy, rect, enemy.motion.getStompBox(), direction)) {
                continue;
            }

            if (enemy.commands.type != 4) {
                enemy.onHitBy(this);
            }
            foundEnemies.addElement(enemy);
            enemy.takeDamage(direction);
            if (single) {
                return foundEnemies;
            }
        }

        return foundEnemies;
    }

    public Vector collectSingleAlt(Rect rect, int direction, boolean single, byte exclude) {
        MovingActor actor = GameData.getInstance().companion;
        Vector foundActors = single ? new Vector(1) : new Vector(5);
        if (actor == null || ((Actor2) actor).kind == exclude) {
            return foundActors;
        }

        boolean accepted = true;
        // A kind 4 companion counts only when its ScriptedActor reports it as stompable.
        if (((Actor2) actor).kind == 4 && !((ScriptedActor) actor).isStompable()) {
            accepted = false;
        }

        if (!accepted) {
            return foundActors;
        }

        if (!actor.isHittable() || !hitTest(actor, rect, actor.motion.getStompBox(), direction)) {
            return foundActors;
        }

        actor.onHitBy(this);
        foundActors.addElement(actor);
        actor.takeDamage(direction);
        return foundActors;
    }

    /**
     * Active pickups that intersect rect are collected. Sound plays only when sound is on.
     */
    public Vector collectItems(Rect rect, boolean single) {
        Object object = null;
        Vector objects = LevelData.getInstance().pickups;
        Vector foundObjects = single ? new Vector(1) : new Vector(5);
        int count = objects.size();
        for (int i = 0; i < count; ++i) {
            Gate2 gate = (Gate2) objects.elementAt(i);
            if (!gate.isActive() || !rect.intersects(gate.getBounds())) {
                continue;
            }

            foundObjects.addElement(gate);
            gate.collect();
            if (GameData.getInstance().isSoundOn()) {
                ActionPlayer player = ActionPlayer.getInstance();
                player.play(walkSpeed);
                StageController.getInstance().playSound((byte) 2);
            }
            if (single) {
                return foundObjects;
            }
        }

        return foundObjects;
    }

    private void handleBounce() {
        switch (getState()) {
            case 51:
                handleBounceLeftStep();
                break;

            case 52:
                handleBounceRightStep();
                break;

            default:
                break;
        }
    }

    private void handleBounceRightStep() {
        if (!sprite.isFinished()) {
            return;
        }

        setMotion((int) Actor2.baseSpeedX, (int) Actor2.gravity);
        setImpulse(0, 0);
        setAction((byte) 2);
        setState((byte) 8);
    }

    private void handleBounceLeftStep() {
        if (!sprite.isFinished()) {
            return;
        }

        setMotion((int) Actor2.baseSpeedX, (int) Actor2.gravity);
        // The stomp bounce takes stompBounce as its vertical impulse and rises in state 7, while
        // the head-hit version above zeroes the impulse and falls in state 8.
        setImpulse(0, stompBounce);
        setAction((byte) 2);
        setState((byte) 7);
    }

    /**
     * Only defeated targets (hp 0 or less) count. Types 1, 2 and 3 add to counters 3, 5 and 4, and
     * an elite adds to counter 6 as well, so an elite of type 1 bumps both 3 and 6.
     */
    private void grantDrops(Vector targets) {
        DoorHintDummy statusObject = StageController.getInstance().stats.counters;
        int count = targets.size();
        for (int i = 0; i < count; ++i) {
            Lever2 target = (Lever2) targets.elementAt(i);
            if (target.getHp() > 0) {
                continue;
            }

            switch (target.commands.type) {
                case 1:
                    statusObject.add((byte) 3, 1);
                    break;

                case 2:
                    statusObject.add((byte) 5, 1);
                    break;

                case 3:
                    statusObject.add((byte) 4, 1);
                    break;

                default:
                    break;
            }

            if (target.isElite()) {
                statusObject.add((byte) 6, 1);
            }
        }
    }

    /**
     * The first portal in list order whose canUse passes wins.
     */
    private boolean tryTalkToNpc() {
        Vector npcs = LevelData.getInstance().portals;
        int count = npcs.size();
        for (int i = 0; i < count; i++) {
            Portal npc = (Portal) npcs.elementAt(i);
            if (npc.canUse(this)) {
                talkToNpc(npc);
                return true;
            }
        }

        return false;
    }

    private void talkToNpc(Portal npc) {
        npc.use(this);
        setState((byte) 16);
        setSelectedId(npc.getId());
        StageController.getInstance().onInteract();
    }

    private void handleUseItem2() {
        if (!sprite.isFinished()) {
            return;
        }

        ListSelector shop = (ListSelector) LevelData.getInstance().findObject(32, selectedId);
        if (shop != null) {
            beginShop(shop);
        }
    }

    private boolean tryEncounterNpc() {
        Vector npcs = LevelData.getInstance().levers;
        int count = npcs.size();
        for (int i = 0; i < count; i++) {
            Lever3 npc = (Lever3) npcs.elementAt(i);
            if (npc.canGrabFrom(this)) {
                beginLever(npc, (byte) 32);
                return true;
            }
        }

        return false;
    }

    private boolean tryFightNpc() {
        Vector npcs = LevelData.getInstance().levers;
        int count = npcs.size();
        for (int i = 0; i < count; i++) {
            Lever3 npc = (Lever3) npcs.elementAt(i);
            if (npc.isAtLadderTop(this)) {
                beginLever(npc, (byte) 44);
                return true;
            }
        }

        return false;
    }

    private boolean tryWander() {
        if (isStuck()) {
            return false;
        }

        Vector npcs = LevelData.getInstance().levers;
        int count = npcs.size();
        for (int i = 0; i < count; ++i) {
            Lever3 npc = (Lever3) npcs.elementAt(i);
            if (npc.isActive() && canPassLever(npc)) {
                beginLever(npc, (byte) 33);
                return true;
            }
        }

        return false;
    }

    /**
     * State 23, idle on a lever: up or down starts climbing in state 22, and the jump-left or
     * jump-right key leaves sideways. With ScreenConfig.alternateKeys, the plain left and right
     * keys leave instead.
     */
    private void handleDirectionInputA() {
        long leftKey = Hero.keyJumpLeft;
        long rightKey = Hero.keyJumpRight;
        if (ScreenConfig.alternateKeys) {
            leftKey = keyLeft;
            rightKey = keyRight;
        }

        if (BaseCanvas.keys.isDown(keyUp)) {
            setState((byte) 22);
            moveBackward(climbSpeed);
        } else if (BaseCanvas.keys.isDown(keyDown)) {
            setState((byte) 22);
            moveForward(climbSpeed);
        } else if (BaseCanvas.keys.isPressed(leftKey)) {
            enterPause3((byte) 3);
        } else if (BaseCanvas.keys.isPressed(rightKey)) {
            enterPause3((byte) 4);
        }
    }

    /**
     * State 22 uses the same keys, but with nothing held the hero returns to idle state 23.
     */
    private void handleDirectionInputB() {
        long leftKey = Hero.keyJumpLeft;
        long rightKey = Hero.keyJumpRight;
        if (ScreenConfig.alternateKeys) {
            leftKey = keyLeft;
            rightKey = keyRight;
        }

        if (BaseCanvas.keys.isDown(keyUp)) {
            moveBackward(climbSpeed);
        } else if (BaseCanvas.keys.isDown(keyDown)) {
            moveForward(climbSpeed);
        } else if (BaseCanvas.keys.isPressed(leftKey)) {
            enterPause3((byte) 3);
        } else if (BaseCanvas.keys.isPressed(rightKey)) {
            enterPause3((byte) 4);
        } else {
            setState((byte) 23);
        }
    }

    private void moveBackward(int speed) {
        moveByY(-speed, 1);
    }

    /**
     * At the ladder top the move uses mode 3. Elsewhere it uses mode 1, and reaching the top ends
     * the climb through handleHit in state 60.
     */
    private void moveForward(int speed) {
        Lever3 lever = (Lever3) LevelData.getInstance().findObject(36, selectedId);
        if (lever.isAtLadderTop(this)) {
            moveByY(speed, 3);
        } else {
            moveByY(speed, 1);
            if (isAtTop()) {
                handleHit();
            }
        }
    }

    private void handleHoldA() {
        if (!sprite.isFinished()) {
            return;
        }

        setState((byte) 33);
    }

    /**
     * State 33: after the animation finishes, each tick moves 2 up in mode 3.
     */
    private void handleHoldB() {
        if (sprite.isFinished()) {
            moveByY(-2, 3);
        }

        setStateOnFinish((byte) 23);
    }

    /**
     * State 44: from step 7 onward, each tick moves 2 down in mode 3.
     */
    private void handleHoldC() {
        if (sprite.getStep() >= 7) {
            moveByY(2, 3);
        }

        setStateOnFinish((byte) 23);
    }

    /**
     * State 60 returns to idle as soon as the animation reaches step 1.
     */
    private void handleHoldD() {
        if (sprite.getStep() != 1) {
            return;
        }

        setState((byte) 1);
    }

    private void handleInteraction() {
        switch (getState()) {
            case 22:
                handleDirectionInputB();
                break;

            case 23:
                handleDirectionInputA();
                break;

            case 32:
                handleHoldA();
                break;

            case 33:
                handleHoldB();
                break;

            case 44:
                handleHoldC();
                break;

            default:
                break;
        }

        handleFlags();
    }

    /**
     * Drops the hero off the selected lever when stuck or when canPassLever no longer holds.
     */
    private void handleFlags() {
        LevelObject flag = LevelData.getInstance().findObject(36, selectedId);
        if (flag != null && (isStuck() || !canPassLever(flag))) {
            handleSkipRoute();
        }
    }

    /**
     * selectedId records the lever so that later lookups with type 36 find it again.
     */
    private void beginLever(Lever3 lever, byte mode) {
        lever.attach(this);
        setAction((byte) 6);
        setState(mode);
        setSelectedId(lever.getId());
    }

    /**
     * busyFlag keeps updateAirState from grabbing a lever during the fall that follows.
     */
    private void handleSkipRoute() {
        busyFlag = true;
        clearPlaceholder();
        setState((byte) 8);
        startFall();
    }

    private void enterPause3(byte state) {
        clearPlaceholder();
        setStateFacing((byte) 7, state);
        moveBackToward(jumpSpeedX, jumpHeight);
        // Must come after moveBackToward, which clears busyFlag; setting it here keeps
        // updateAirState from grabbing the lever that was just left during the jump away from it.
        busyFlag = true;
        StageController.getInstance().playEffect((byte) 2);
    }

    private void handleHit() {
        clearPlaceholder();
        setAction((byte) 1);
        setState((byte) 60);
    }

    private void handleSkip2() {
        switch (getState()) {
            case 28:
                handleTradeStep();
                break;

            default:
                break;
        }
    }

    private void handleTradeStep() {
        ListSelector merchant = (ListSelector) LevelData.getInstance()
                .findObject(32, selectedId);
        boolean firstItem = false;
        if (firstItem) {
            if (BaseCanvas.keys.isDown(keyLeft)) {
                merchant.scrollUp(1);
            } else if (BaseCanvas.keys.isDown(keyRight)) {
                merchant.scrollDown(1);
            }
        } else if (BaseCanvas.keys.isPressed(keyLeft)) {
            merchant.selectPrevious();
        } else if (BaseCanvas.keys.isPressed(keyRight)) {
            merchant.selectNext();
        }

        if (BaseCanvas.keys.isPressed(keyFire)) {
            setState((byte) 50);
            merchant.confirm();
        }
    }

    public void beginShop(ListSelector shop) {
        shop.open(this);
        setAction((byte) 4);
        setState((byte) 28);
        setSelectedId(shop.getId());
        StageController.getInstance().showTip((byte) 4);
    }

    public void handleSelect() {
        ListSelector merchant = (ListSelector) LevelData.getInstance()
                .findObject(32, selectedId);
        if (merchant == null) {
            return;
        }

        setState((byte) 50);
        merchant.confirm();
    }

    /**
     * The parameters are stored as speed (startX), angle in degrees (startY) and exit speed
     * (startZ); applyEvent passes them in that order. Example: angle 45 faces 4 with animation 19,
     * angle 90 faces 4 with 17, angle 180 faces 3 with 18. An angle outside 0 to 180, such as 200,
     * keeps the defaults: facing 4, animation 18.
     */
    public void startMove(int targetX, int targetY, int direction) {
        startX = (short) targetX;
        startY = (short) targetY;
        startZ = (short) direction;
        // The accumulators start at the current pixel position, so moveStep continues from where
        // the hero stands.
        currentX = FixedMath.toFixed(getX());
        currentY = FixedMath.toFixed(getY());
        int slope = 4;
        if (targetY >= 0 && targetY < 90) {
            slope = 4;
        } else if (targetY > 90 && targetY <= 180) {
            slope = 3;
        } else if (targetY == 90) {
            slope = 4;
        }

        int animation = 18;
        if (targetY == 0 || targetY == 180) {
            animation = 18;
        } else if ((targetY > 0 && targetY < 90) || (targetY > 90 && targetY < 180)) {
            animation = 19;
        } else if (targetY == 90) {
            animation = 17;
        }

        setAction((byte) 8);
        setStateFacing((byte) animation, (byte) slope);
        clearPlaceholder();
    }

    /**
     * Advances one tick of a launch started by startMove. startX holds the speed and startY the
     * angle, and polarStep turns them into a fixed-point step. On any blocked axis the launch
     * ends, and the hero snaps to the obstacle and switches to action 11.
     */
    private void moveStep() {
        int originX = (int) FixedMath.toInt(currentX);
        int originY = (int) FixedMath.toInt(currentY);
        // Fixed-point accumulators in currentX and currentY carry sub-pixel progress between
        // ticks, which whole-pixel moves alone would drop.
        LongPoint delta = Actor2.polarStep(0, 0, startX, startY);
        int stepX = (int) FixedMath.toInt(delta.x);
        int stepY = (int) FixedMath.toInt(delta.y);
        boolean blockedX = moveByX(stepX, 2);
        boolean blockedY = moveByY(stepY, 2);
        // When only x is blocked, y is put back to its value before the move, so the hero does not
        // also shift vertically on the tick it stops.
        if (blockedX && !blockedY) {
            setPixelY(originY);
        }

        byte prevMode = getState();
        if (!blockedX && !blockedY) {
            if (!blockedX) {
                currentX += delta.x;
            }

            if (!blockedY) {
                currentY += delta.y;
            }

            // The final position comes from the accumulators and overrides the whole-pixel moves
            // just made by moveByX and moveByY.
            setPosition(
                    (int) FixedMath.toInt(currentX),
                    (int) FixedMath.toInt(currentY));
        } else {
            if (blockedX) {
                snapToSide((byte) 2);
            }

            if (blockedY) {
                snapToSide((byte) 1);
                resetRider2();
            }

            setAction((byte) 11);
            // A flat launch (state 18), or a diagonal one blocked sideways, ends in state 21.
            // Every other blocked launch ends in state 20, and handleSwitch then finishes each
            // with a different snap.
            if (prevMode == 18) {
                setState((byte) 21);
            } else if (prevMode == 19) {
                if (blockedX) {
                    setState((byte) 21);
                } else if (blockedY) {
                    setState((byte) 20);
                }
            } else {
                setState((byte) 20);
            }

            StageController.getInstance().shakeScreen(1, true);
            // The exit speed stored in startZ becomes the horizontal speed for the fall that
            // follows. clearMove then zeroes the launch values.
            setSpeedX(startZ);
            clearMove();
        }

        // Boards are checked on every tick, whether the step was blocked or not.
        notifyBoards();
    }

    private void clearMove() {
        startY = 0;
        startX = 0;
        startZ = 0;
    }

    private void resetRider2() {
        Actor2 rider = GameData.getInstance().companion;
        if (rider == null || rider.kind != 4) {
            return;
        }

        // Hitting the ceiling during a launch unseats a riding companion.
        ScriptedActor scripted = (ScriptedActor) rider;
        if (scripted.isRiding()) {
            scripted.dismount();
        }
    }

    private void notifyBoards() {
        Vector scenes = LevelData.getInstance().boardScenes;
        int count = scenes.size();
        for (int i = 0; i < count; ++i) {
            BoardScene scene = (BoardScene) scenes.elementAt(i);
            if (scene.isActive() && canPassLever(scene)) {
                scene.trigger();
            }
        }
    }

    /**
     * Both states wait for their animation and then fall in state 8. State 20 snaps below (side
     * 3), and state 21 snaps back from the facing (side 4).
     */
    private void handleSwitch() {
        switch (getState()) {
            case 20:
                if (sprite.isFinished()) {
                    setAction((byte) 2);
                    setState((byte) 8);
                    snapToSide((byte) 3);
                }
                break;

            case 21:
                if (sprite.isFinished()) {
                    setAction((byte) 2);
                    setState((byte) 8);
                    snapToSide((byte) 4);
                }
                break;

            default:
                break;
        }
    }

    private void doNothing() {
    }

    private void startWait() {
        setAction((byte) 3);
        setState((byte) 41);
    }

    private void startHide() {
        setState((byte) 7);
        moveBackToward(0, ledgeJumpHeight);
    }

    private void handleLedgeHang() {
        if (sprite.isFinished()) {
            setState((byte) 29);
            climbOffset();
            StageController.getInstance().showTip((byte) 3);
        }
    }

    /**
     * Shifts x by 10, plus for ledge side 3 and minus for side 4; other sides leave x unchanged.
     */
    private void climbOffset() {
        int side = getLedgeSide();
        int x = getX();
        if (side == 3) {
            setPixelX(x + 10);
        } else if (side == 4) {
            setPixelX(x - 10);
        }
    }

    private void handleLedgeJump() {
        if (sprite.isFinished()) {
            startHide();
        }
    }

    /**
     * State 29: jump first tries to grab a lever and otherwise starts state 42. Left and right
     * only turn the hero, and fire starts charging in state 30.
     */
    private void handleHang() {
        byte direction = getDirection();
        if (BaseCanvas.keys.isPressed(keyJump)) {
            if (tryEncounterNpc()) {
                return;
            }
            setState((byte) 42);
        } else if (BaseCanvas.keys.isPressed(keyLeft)) {
            if (direction != 3) {
                setDirection((byte) 3);
            }
        } else if (BaseCanvas.keys.isPressed(keyRight)) {
            if (direction != 4) {
                setDirection((byte) 4);
            }
        } else if (BaseCanvas.keys.isPressed(keyFire)) {
            setState((byte) 30);
        }
    }

    /**
     * damage starts at chargeSpeed and totalTurns is set from saveLabel when state 30 begins
     * (onStateChanged). On each long-press tick, damage grows by totalTurns in fixed point and is
     * capped at maxChargeSpeed.
     */
    private void handleCharge() {
        byte direction = getDirection();
        if (BaseCanvas.keys.isLongPressed(keyFire)) {
            damage = (int) FixedMath.toInt(FixedMath.toFixed(damage) + totalTurns);
            if (damage > maxChargeSpeed) {
                damage = maxChargeSpeed;
            }
            if (direction == 3) {
                moveByX(-damage, 1);
            } else if (direction == 4) {
                moveByX(damage, 1);
            }
        }

        if (BaseCanvas.keys.isPressed(keyJump)) {
            if (tryEncounterNpc()) {
                return;
            }
            setState((byte) 42);
        } else if (BaseCanvas.keys.isPressed(keyLeft)) {
            if (direction != 3) {
                setDirection((byte) 3);
            }
        } else if (BaseCanvas.keys.isPressed(keyRight)) {
            if (direction != 4) {
                setDirection((byte) 4);
            }
        } else if (BaseCanvas.keys.isDown(keyFire)) {
            if (direction == 3) {
                moveByX(-chargeSpeed, 1);
            } else if (direction == 4) {
                moveByX(chargeSpeed, 1);
            }
        } else {
            // With fire released the hero keeps moving at chargeSpeed until the animation ends,
            // then returns to hanging in state 29.
            if (direction == 3) {
                moveByX(-chargeSpeed, 1);
            } else if (direction == 4) {
                moveByX(chargeSpeed, 1);
            }
            if (this.sprite.isFinished()) {
                setState((byte) 29);
            }
        }
    }

    public void startCharge() {
        setState((byte) 30);
    }

    /**
     * State 14: the pending edge check runs first, so a crawl that went over an edge switches to
     * walking before any key is read.
     */
    private void handleStopClick() {
        if (isHeadroomOk()) {
            setState((byte) 5);
            return;
        }

        if (isEnteredOk()) {
            if (!hasCeiling()) {
                handleRelease();
                return;
            }
        } else if (BaseCanvas.keys.isPressed(keyDown) && !hasCeiling()) {
            setState((byte) 1);
        }

        if (BaseCanvas.keys.isPressed(keyLeft)) {
            setStateFacing((byte) 15, (byte) 3);
            markReturnPending();
            moveByX(-crawlSpeed, 1);
        } else if (BaseCanvas.keys.isPressed(keyRight)) {
            setStateFacing((byte) 15, (byte) 4);
            markReturnPending();
            moveByX(crawlSpeed, 1);
        }
    }

    /**
     * pendingFlag is set on reaching an edge. isHeadroomOk consumes it once when there is no
     * floor, turning the crawl into walk state 5.
     */
    private void markReturnPending() {
        if (isAtEdge()) {
            pendingFlag = true;
        }
    }

    /**
     * State 15: pressing a direction away from the facing only turns the hero back to state 14.
     * With neither direction held, the state returns to 14.
     */
    private void handleStopChange() {
        if (isEnteredOk()) {
            if (!hasCeiling()) {
                handleRelease();
                return;
            }
        } else if (BaseCanvas.keys.isPressed(keyDown) && !hasCeiling()) {
            setState((byte) 1);
        }

        byte col = getDirection();
        if (BaseCanvas.keys.isDown(keyLeft)) {
            if (col != 3) {
                setStateFacing((byte) 14, (byte) 3);
                return;
            }
            moveByX(-crawlSpeed, 1);
            markReturnPending();
            if (isHeadroomOk()) {
                setState((byte) 5);
                return;
            }
        } else if (BaseCanvas.keys.isDown(keyRight)) {
            if (col != 4) {
                setStateFacing((byte) 14, (byte) 4);
                return;
            }
            moveByX(crawlSpeed, 1);
            markReturnPending();
            if (isHeadroomOk()) {
                setState((byte) 5);
                return;
            }
        } else {
            setState((byte) 14);
        }
    }

    private boolean isHeadroomOk() {
        if (pendingFlag && hasNoFloor()) {
            pendingFlag = false;
            return true;
        }
        return false;
    }

    private boolean isEnteredOk() {
        if (BaseCanvas.keys.isPressed(keyJumpLeft | keyJumpRight | keyJump)) {
            return true;
        }
        return false;
    }

    private void handleUp() {
        if (handleRelease()) {
            return;
        }

        if (BaseCanvas.keys.isDown(keyLeft)) {
            if (getDirection() != 3) {
                setStateFacing((byte) 1, (byte) 3);
                return;
            }

            moveByX(-walkSpeed, 1);
        } else if (BaseCanvas.keys.isDown(keyRight)) {
            if (getDirection() != 4) {
                setStateFacing((byte) 1, (byte) 4);
                return;
            }

            moveByX(walkSpeed, 1);
        }

        haltX();
        setStateOnFinish((byte) 1);
    }

    /**
     * States 9 and 10 (air attack): a tap redirects the hero at attackMoveSpeed in the new facing,
     * and horizontal speed is zeroed first.
     */
    private void handleDown() {
        if (BaseCanvas.keys.isPressed(keyLeft)) {
            setSpeedX(0);
            if (getDirection() != 3) {
                setDirection((byte) 3);
            }

            setSpeedX(-attackMoveSpeed);
        } else if (BaseCanvas.keys.isPressed(keyRight)) {
            setSpeedX(0);
            if (getDirection() != 4) {
                setDirection((byte) 4);
            }

            setSpeedX(attackMoveSpeed);
        }

        setStateOnFinish((byte) 10);
    }

    private void handleControlInput() {
        if (BaseCanvas.keys.isPressed(keyLeft)) {
            setSpeedX(0);
            if (getDirection() != 3) {
                setDirection((byte) 3);
            }

            setSpeedX(-attackMoveSpeed);
        } else if (BaseCanvas.keys.isPressed(keyRight)) {
            setSpeedX(0);
            if (getDirection() != 4) {
                setDirection((byte) 4);
            }

            setSpeedX(attackMoveSpeed);
        } else if (BaseCanvas.keys.isPressed(keyFire)) {
            setState((byte) 8);
            // The consumed keys are not seen again as presses in the next state.
            BaseCanvas.keys.consumePressed(keyFire | keyLeft | keyRight);
        }

        handlePendingFlags();
    }

    private void handlePendingFlags() {
        if (blockedX) {
            setSpeedX(0);
            if (!isStuck() && getState() != 8) {
                setState((byte) 8);
            }
        }

        if (blockedY) {
            setAction((byte) 1);
            if (!isStuck()) {
                setState((byte) 1);
            }
        }
    }

    protected void onFall() {
        startFall();
        if (!isStuck()) {
            setState((byte) 8);
        }
    }

    /**
     * contact is cleared first and the lists are searched in a fixed order, so the first list with
     * a match decides the contact. A nonzero collision result ends the search with no contact, and
     * result 2 also records the position.
     */
    protected boolean checkContacts() {
        super.contact = null;
        int result = getCollisionResult();
        if (result != 0) {
            if (result == 2) {
                recordLast();
            }
            super.contact = null;
            return true;
        }

        if (isAtTop()) {
            return true;
        }

        if (canGrabLedge()) {
            startWait();
            return true;
        }

        LevelData objects = LevelData.getInstance();
        super.contact = findContact(objects.solidObjects);
        if (super.contact != null) {
            return true;
        }

        super.contact = findContact(objects.staticObjects);
        if (super.contact != null) {
            return true;
        }

        super.contact = findContact(objects.hazards);
        if (super.contact != null) {
            StageController.getInstance().showTip((byte) 6);
            return true;
        }

        super.contact = findContact(objects.portals);
        if (super.contact != null) {
            return true;
        }

        super.contact = findContact(objects.blocks);
        if (super.contact != null) {
            return true;
        }

        super.contact = findContact(objects.crates);
        if (super.contact != null) {
            return true;
        }

        super.contact = findContact(objects.gates);
        if (super.contact != null) {
            return true;
        }

        super.contact = findContact(objects.movingPlatforms);
        if (super.contact != null) {
            // Moving platforms and elevators record the anchor x, current y and state at the
            // moment of contact.
            lastContactX = super.contact.getAnchorX();
            lastContactY = getY();
            lastContactState = getState();
            return true;
        }

        super.contact = findContact(objects.elevators);
        if (super.contact != null) {
            lastContactX = super.contact.getAnchorX();
            lastContactY = getY();
            lastContactState = getState();
            return true;
        }

        super.contact = findContact(objects.barriers);
        if (super.contact != null) {
            return true;
        }

        super.contact = findContact(objects.doors);
        if (super.contact != null) {
            return true;
        }

        return false;
    }

    private void recordLast() {
        lastContactX = getX();
        lastContactY = getY();
        lastContactState = getState();
    }

    /**
     * State 1: a fresh press runs at runSpeed and a repeated one walks at walkSpeed. A low ceiling
     * ahead switches to crawl state 15 without moving.
     */
    private void handleEncounter() {
        int i = 0;
        if (handleRelease()) {
            return;
        }

        if (BaseCanvas.keys.isPressed(keyLeft)) {
            if (isLowCeilingAhead(false)) {
                setStateFacing((byte) 15, (byte) 3);
                return;
            }
            setStateFacing((byte) 5, (byte) 3);
            moveByX(-runSpeed, 1);
        } else if (BaseCanvas.keys.isPressed(keyRight)) {
            if (isLowCeilingAhead(true)) {
                setStateFacing((byte) 15, (byte) 4);
                return;
            }
            setStateFacing((byte) 5, (byte) 4);
            moveByX(runSpeed, 1);
        } else if (BaseCanvas.keys.isRepeated(keyLeft)) {
            if (isLowCeilingAhead(false)) {
                setStateFacing((byte) 15, (byte) 3);
                return;
            }
            setStateFacing((byte) 5, (byte) 3);
            moveByX(-walkSpeed, 1);
        } else if (BaseCanvas.keys.isRepeated(keyRight)) {
            if (isLowCeilingAhead(true)) {
                setStateFacing((byte) 15, (byte) 4);
                return;
            }
            setStateFacing((byte) 5, (byte) 4);
            moveByX(walkSpeed, 1);
        } else if (BaseCanvas.keys.isPressed(keyDown)) {
            // Down at a ladder top grabs the lever in state 44; otherwise the hero crouches in
            // state 14.
            if (tryFightNpc()) {
                return;
            }
            setState((byte) 14);
        } else if (BaseCanvas.keys.isPressed(keyFire)) {
            int j = 0;
            if (tryActiveInteraction()) {
                return;
            }
            if (tryTalkToNpc()) {
                return;
            }
            if (tryUseTrap()) {
                return;
            }
            if (tryDropInteraction()) {
                return;
            }
            if (tryPassiveInteraction()) {
                return;
            }
        }
    }

    /**
     * Only a contact of object type 31 whose canTrigger accepts the hero fires.
     */
    private boolean tryPendingEvent() {
        if (super.contact == null) {
            return false;
        }

        if (super.contact.getObjectType() != 31) {
            return false;
        }

        Trigger trigger = (Trigger) super.contact;
        if (!trigger.canTrigger(this)) {
            return false;
        }

        trigger.fire(this);
        return true;
    }

    /**
     * A touched platform that is locked gets unlock instead of use. If neither handles it, the
     * scan moves on to the next platform.
     */
    private boolean tryActiveInteraction() {
        Vector interactives = LevelData.getInstance().platforms;
        int count = interactives.size();
        for (int i = 0; i < count; i++) {
            boolean handled = false;
            Platform interactive = (Platform) interactives.elementAt(i);
            if (interactive.isTouching(this)) {
                if (interactive.isLocked()) {
                    handled = interactive.unlock(this);
                } else {
                    handled = interactive.use(this);
                }
            }
            if (handled) {
                return true;
            }
        }

        return false;
    }

    private boolean tryPassiveInteraction() {
        Vector levers = LevelData.getInstance().stages;
        int count = levers.size();
        for (int i = 0; i < count; i++) {
            boolean handled = false;
            Stage stage = (Stage) levers.elementAt(i);
            if (stage.isTouching(this) && stage.isActive()) {
                handled = stage.use(this);
            }

            if (handled) {
                return true;
            }
        }

        return false;
    }

    private void handleRetreat2() {
        if (handleRelease()) {
            return;
        }

        if (BaseCanvas.keys.isDown(keyLeft)) {
            setStateFacing((byte) 5, (byte) 3);
            moveByX(-runSpeed, 1);
        } else if (BaseCanvas.keys.isDown(keyRight)) {
            setStateFacing((byte) 5, (byte) 4);
            moveByX(runSpeed, 1);
        } else {
            setStateOnFinish((byte) 1);
        }
    }

    private void handleCheer() {
        if (sprite.isFinished()) {
            setState((byte) 40);
        }
    }

    private boolean tryUseTrap() {
        Vector traps = LevelData.getInstance().gates;
        int count = traps.size();
        for (int i = 0; i < count; i++) {
            Gate trap = (Gate) traps.elementAt(i);
            if (trap.canEnter(this)) {
                beginQuest(trap);
                return true;
            }
        }

        return false;
    }

    private boolean tryDropInteraction() {
        Vector drops = LevelData.getInstance().soundEntities;
        int count = drops.size();
        for (int i = 0; i < count; i++) {
            TimedSoundEntity drop = (TimedSoundEntity) drops.elementAt(i);
            if (drop.canUse(this)) {
                drop.activate();
                return true;
            }
        }

        return false;
    }

    private void handleTrade2() {
        switch (getState()) {
            case 24:
                handleSellBuy();
                break;

            case 35:
                handleTradeStart2();
                break;

            default:
                break;
        }
    }

    private void handleSellBuy() {
        if (!sprite.isFinished()) {
            return;
        }

        Gate dropper = (Gate) LevelData.getInstance().findObject(37, selectedId);
        boolean approaching = dropper.isReversed();
        short timelineId = dropper.getTimelineId();
        TimelinePlayer timeline = (TimelinePlayer) LevelData.getInstance()
                .findObject(38, timelineId);
        if (timeline != null) {
            beginTimeline(timeline, getDirection(), true, approaching);
        }
    }

    public void beginQuest(Gate dropper) {
        dropper.enter(this);
        setState((byte) 24);
        setAction((byte) 7);
        setSelectedId(dropper.getId());
        StageController.getInstance().onInteract();
    }

    public void exitQuest(Gate dropper, byte direction) {
        dropper.exit(this);
        setStateFacing((byte) 35, direction);
        setAction((byte) 7);
    }

    /**
     * Leaving a gate moves the hero 30 ahead and 11 down, e.g. facing 3 at (100, 50) ends at (70,
     * 61).
     */
    private void handleTradeStart2() {
        if (!sprite.isFinished()) {
            return;
        }

        computeOffset();
        setAction((byte) 2);
        setState((byte) 8);
    }

    private void computeOffset() {
        int offsetX = 30;
        int offsetY = 11;
        if (getDirection() == 3) {
            offsetX = -offsetX;
        }

        setPosition(
                offsetX + getX(),
                offsetY + getY());
    }

    private void handleSell2() {
        switch (getState()) {
            case 27:
                setStateOnFinish((byte) 25);
                break;

            default:
                break;
        }

        // Every gate reporting isAtExit is handled. endTimeline runs only when the selected
        // timeline exists.
        TimelinePlayer timeline = (TimelinePlayer) LevelData.getInstance().findObject(38, selectedId);
        Vector gates = LevelData.getInstance().gates;
        for (int i = 0; i < gates.size(); i++) {
            Gate gate = (Gate) gates.elementAt(i);
            if (gate.isAtExit(this)) {
                if (timeline != null) {
                    endTimeline(timeline);
                }
                exitQuest(gate, getDirection());
            }
        }
    }

    /**
     * Entering uses state 26 and leaving uses 25; selectedId then holds the timeline id.
     */
    public void beginTimeline(TimelinePlayer timeline, byte direction, boolean entering, boolean reversed) {
        timeline.start(this, entering, reversed);
        setStateFacing(entering ? (byte) 26 : (byte) 25, direction);
        setAction((byte) 5);
        setSelectedId(timeline.getId());
    }

    public void endTimeline(TimelinePlayer timeline) {
        timeline.stop();
        clearPlaceholder();
    }

    /**
     * True for the first trigger object that intersects the rect and accepts the hit.
     */
    private boolean collectBlocked(Rect checkRect) {
        Vector triggers = LevelData.getInstance().triggerObjects;
        for (int i = 0; i < triggers.size(); ++i) {
            TriggerObject obj = (TriggerObject) triggers.elementAt(i);
            if (checkRect.intersects(obj.getBounds()) && obj.hit()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when a jump key was used. Diagonal jumps use jumpSpeedX, while a straight jump
     * first tries a contact event and a lever grab and otherwise rises straight up.
     */
    private boolean handleRelease() {
        boolean released = true;
        if (BaseCanvas.keys.isPressed(keyJumpLeft)) {
            setStateFacing((byte) 7, (byte) 3);
            moveBackToward(jumpSpeedX, jumpHeight);
        } else if (BaseCanvas.keys.isPressed(keyJumpRight)) {
            setStateFacing((byte) 7, (byte) 4);
            moveBackToward(jumpSpeedX, jumpHeight);
        } else if (BaseCanvas.keys.isPressed(keyJump)) {
            if (tryPendingEvent()) {
                return true;
            }
            if (tryEncounterNpc()) {
                return true;
            }
            setState((byte) 7);
            moveBackToward(0, jumpHeight);
        } else {
            released = false;
        }

        return released;
    }

    /**
     * State 5: the suit's speedBonus is added to walkSpeed. A key against the facing only turns
     * the hero.
     */
    private void handleWalkRight() {
        int i = 0;
        if (handleRelease()) {
            return;
        }

        if (BaseCanvas.keys.isDown(keyLeft)) {
            if (isLowCeilingAhead(false)) {
                setStateFacing((byte) 15, (byte) 3);
                return;
            }

            if (getDirection() != 3) {
                setStateFacing((byte) 1, (byte) 3);
                return;
            }

            moveByX(-walkSpeed - speedBonus, 1);
        } else if (BaseCanvas.keys.isDown(keyRight)) {
            if (isLowCeilingAhead(true)) {
                setStateFacing((byte) 15, (byte) 4);
                return;
            }

            if (getDirection() != 4) {
                setStateFacing((byte) 1, (byte) 4);
                return;
            }

            moveByX(walkSpeed + speedBonus, 1);
        } else {
            setState((byte) 1);
        }

        // Down while walking starts slide state 31, limited by setMoveLimit.
        if (BaseCanvas.keys.isPressed(keyDown)) {
            setMoveLimit(walkSpeed, Actor2.slideTime);
            setState((byte) 31);
        }
    }

    /**
     * The rise is targetY plus jumpBonus, e.g. jumpHeight 30 with a bonus of 6 launches with dy
     * -36. dx takes its sign from the facing through directional.
     */
    public void moveBackToward(int targetX, int targetY) {
        int height = targetY + jumpBonus;
        int dx = Actor2.directional(targetX, getDirection());
        int dy = -height;
        velocityX = FixedMath.toFixed(0L);
        // Recomputed on every launch; handleMapCommand subtracts it while jump is held.
        velocityY = FixedMath.parse(mapName);
        launch(dx, dy);
        // Held jump keys are consumed so the key that started the jump is not read again as a new
        // press.
        BaseCanvas.keys.consumeHeld(keyJumpLeft | keyJumpRight | keyJump);
        // Clearing busyFlag lets updateAirState grab levers again; enterPause3 sets it back right
        // after this call.
        busyFlag = false;
    }

    /**
     * Air control runs for every state except 17, and not while stuck. States 7, 8 and 43 are
     * rising, falling and landing for updateAirState. updateAttack runs last, so stomp and head
     * checks see the velocity left by this tick's movement.
     */
    private void handleMapCommand() {
        byte col = getDirection();
        byte action = getState();
        long targetX = FixedMath.toFixed(Actor2.baseSpeedX);
        if (!isStuck() && action != 17) {
            boolean jumpHeld = isJumpHeld();
            int i = 0;
            if (handleCheck()) {
                return;
            }
            if (jumpHeld) {
                if (isLocked()) {
                    return;
                }
                // While jump is held, except in falling state 8, velocityY is subtracted from the
                // first argument passed to setMotion.
                if (action != 8) {
                    targetX -= velocityY;
                }
            }
            // Steering sets the horizontal speed to plus or minus jumpSpeedX. With no key pressed
            // the speed is left as it was.
            if (BaseCanvas.keys.isDown(keyLeft)) {
                if (col != 3) {
                    setDirection((byte) 3);
                }

                setSpeedX(-jumpSpeedX);
            } else if (BaseCanvas.keys.isDown(keyRight)) {
                if (col != 4) {
                    setDirection((byte) 4);
                }

                setSpeedX(jumpSpeedX);
            }
        }

        setMotion((int) FixedMath.toInt(targetX), Actor2.gravity);
        updateMovement();
        updateAirState((byte) 7, (byte) 8, (byte) 43);
        updateAttack();
    }

    private boolean isJumpHeld() {
        boolean held = false;
        if (!isLocked() && BaseCanvas.keys.isDown(keyJump)) {
            held = true;
        }
        return held;
    }

    /**
     * state is the rising state, direction the falling state and nextState the landing state.
     */
    protected void updateAirState(byte state, byte direction, byte nextState) {
        byte curMode = getState();
        if (getVerticalState() < 0) {
            if (blockedY) {
                setSpeedY(0);
            }
            // The rising state changes to the falling state once the vertical velocity is zero or
            // more.
            if (getVelocityY() >= 0 && curMode == state) {
                setState(direction);
            }
        } else {
            if (canGrabLedge()) {
                setSpeedY(0);
                startWait();
                return;
            }

            // busyFlag blocks grabbing a lever right after leaving one; see enterPause3 and
            // handleSkipRoute.
            if (!busyFlag) {
                int i = 0;
                if (tryWander()) {
                    setSpeedY(0);
                    return;
                }
            }

            prepareLanding(nextState);
            if (blockedX) {
                setSpeedX(0);
                if (!isStuck() && curMode != direction) {
                    setState(direction);
                }
            }

            // Touching ground ends the air phase: busyFlag is cleared, the action goes back to 1
            // and walking updates on the same tick.
            if (blockedY) {
                busyFlag = false;
                setAction((byte) 1);
                if (!isStuck()) {
                    setState(nextState);
                }
                updateWalk();
            }
        }
    }

    private void prepareLanding(byte mode) {
    }

    public void shake(int strength) {
        if (strength != 0) {
            startShake(strength, Actor2.world.getCenterX(), Actor2.world.getCenterY());
        }
    }

    public boolean isPlayable() {
        if (!isDead() && isActive2()) {
            return true;
        }
        return false;
    }

    public boolean isStuck() {
        byte mode = getState();
        if (mode != 13 && mode != 12) {
            return false;
        }
        return true;
    }

    public boolean isDead() {
        if (getState() == 13) {
            return true;
        }
        return false;
    }

    public boolean isAirborne() {
        if (getAction() == 2) {
            return true;
        }
        return false;
    }

    public boolean isInGate() {
        if (getAction() == 7) {
            return true;
        }
        return false;
    }

    public boolean isInTimeline() {
        if (getAction() == 5) {
            return true;
        }
        return false;
    }

    public boolean isShopping() {
        if (getAction() == 4) {
            return true;
        }
        return false;
    }

    /**
     * Fire in the air zeroes vertical speed, attaches effect 10 and enters state 9. The key is
     * consumed so it is not read again.
     */
    private boolean handleCheck() {
        if (!isLocked() && BaseCanvas.keys.isPressed(keyFire)) {
            setSpeedY(0);
            spawnEffect((byte) 10);
            setState((byte) 9);
            BaseCanvas.keys.consumePressed(keyFire);
            return true;
        }
        return false;
    }

    protected boolean isLocked() {
        byte mode = getState();
        if (mode != 10 && mode != 9) {
            return false;
        }
        return true;
    }

    public boolean isHittable() {
        if (invincible) {
            return false;
        }

        if (hasEffect()) {
            return false;
        }

        if (isBlockedAction()) {
            return false;
        }

        return true;
    }

    /**
     * True during actions 4, 5, 7, 8, 11 and 12, in game mode 2, in state 16, or while inactive.
     * paint also uses this to hide the effect overlay.
     */
    private boolean isBlockedAction() {
        byte action = getAction();
        if (action != 4 && action != 5 && action != 7 && action != 8 && action != 11 && action != 12
                && StageController.getInstance().getGameMode() != 2) {
            if (getState() == 16) {
                return true;
            }

            if (!isActive2()) {
                return true;
            }

            return false;
        }

        return true;
    }

    public boolean canInteract() {
        if (StageController.getInstance().getGameMode() == 2) {
            return false;
        }

        byte action = getAction();
        if (action == 4 || action == 5 || action == 7) {
            return false;
        }

        if (getState() == 16) {
            return false;
        }

        if (!isActive2()) {
            return false;
        }

        return true;
    }

    private boolean isNotSelected() {
        boolean notSelected = true;
        if (getAction() == 6) {
            notSelected = false;
        }
        return notSelected;
    }

    public void hurt(int damage) {
        applyHurt(damage, true);
    }

    /**
     * A carried level absorbs a hit: one item is scattered and hp stays unchanged. Only with no
     * level to lose does positive damage reach hp. With force set, zero or negative damage still
     * scatters an item, refreshes invincibility and vibrates.
     */
    public void applyHurt(int damage, boolean force) {
        if (damage <= 0 && !force) {
            return;
        }

        boolean lostLevel = false;
        if (getLevel() > 0) {
            reduceLevel(1);
            lostLevel = true;
        }

        if (damage > 0 && !lostLevel) {
            damageHp(damage);
            StageController.getInstance().onPlayerHurt();
        }

        if (getHp() > 0) {
            // While on a lever (action 6) the hurt state is skipped, so the hero stays attached
            // and only gains invincibility.
            if (isNotSelected()) {
                setState((byte) 12);
            }
            setInvincibleTime(invincibleTime);
        } else if (hasBuff()) {
            resetBuffs();
        } else {
            // Death is state 13, which isStuck and isDead both report.
            setState((byte) 13);
            resetCounter();
        }

        StageController.vibrate(500);
    }

    public void addLevel(int level) {
        setLevel(currentLevel + level);
        updateHud();
    }

    public void removeLevel(int level) {
        setLevel(currentLevel - level);
        updateHud();
    }

    /**
     * Clamped to 0 through maxLevel (20): 25 becomes 20 and -3 becomes 0. previousLevel keeps the
     * old value.
     */
    public void setLevel(int level) {
        if (level > maxLevel) {
            level = maxLevel;
        } else if (level < 0) {
            level = 0;
        }
        previousLevel = currentLevel;
        currentLevel = (short) level;
    }

    public short getLevel() {
        return currentLevel;
    }

    public boolean isLevelFull() {
        if (currentLevel >= maxLevel) {
            return true;
        }
        return false;
    }

    // Scatters up to the given number of carried items around the hero.
    public void reduceLevel(int level) {
        int baseX = getX();
        int baseY = getY();
        int height = getBounds().height / 2;
        int count = Math.min(level, currentLevel);
        for (int i = 0; i < count; i++) {
            int offsetX = 0;

            // The offset lies above the base by the half height plus nextInRange(0, height).
            int offsetY = -(RandomUtil.nextInRange(0, height) + height);
            int dir = RandomUtil.nextInt(11) - 5;
            int speed = RandomUtil.nextInRange(4, 9);
            // A negative dir picks kind 3, and zero or positive picks 4; only the magnitude is
            // passed on.
            int kind = dir < 0 ? 3 : 4;
            GameData.getInstance().spawnCoin(
                    baseX + offsetX,
                    baseY + offsetY,
                    (byte) kind,
                    Math.abs(dir),
                    Math.abs(speed));
        }

        // Removes only as many as were scattered, so the count never exceeds currentLevel.
        if (count > 0) {
            removeLevel(count);
        }
    }

    private void updateHud() {
        StageController.getInstance().refreshLevelHud();
    }

    /**
     * An itemId of 0 matches an empty slot, so asking for 0 returns true whenever any slot is
     * free.
     */
    public boolean hasSlotItem(int itemId) {
        int i = 0;
        while (i < slots.length) {
            if (slots[i] != itemId) {
                i++;
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Fills the first empty (zero) slot. When all three are taken the item is silently dropped,
     * and duplicates are not checked.
     */
    public void addSlotItem(int itemId) {
        int i = 0;
        while (i < slots.length) {
            if (slots[i] == 0) {
                slots[i] = itemId;
                break;
            }

            i++;
        }
    }

    /**
     * A previously equipped item goes back to the inventory before the new one takes its place,
     * and the HUD icon is swapped.
     */
    public void equipItem(int itemId) {
        prevTargetId = targetId;
        if (targetId != 0) {
            ObjectRegistry data = ItemRegistry.getInstance().findTemplate(
                    targetId);
            Inventory.getInstance().add(data, 1);
        }

        targetId = itemId;
        if (prevTargetId != 0) {
            StageController.getInstance().removeItemIcon(prevTargetId);
        }
        if (targetId != 0) {
            StageController.getInstance().showItemIcon(targetId);
        }
    }

    public void clearTarget() {
        StageController.getInstance().removeItemIcon(targetId);
        targetId = 0;
    }

    public void initTarget(int itemId) {
        prevTargetId = 0;
        targetId = itemId;
    }

    public int getTargetId() {
        return targetId;
    }

    private void updateCounter2() {
        StageController.getInstance().showEquipped(targetId);
    }

    /**
     * Same rule as addSlotItem, over the four skill slots.
     */
    public void addSkill(int itemId) {
        int i = 0;
        while (i < skills.length) {
            if (skills[i] == 0) {
                skills[i] = itemId;
                break;
            }

            i++;
        }
    }

    public void selectCourse(int courseId) {
        selection = courseId;
        applyCourse(courseId);
        refreshAnimation(getState(), getDirection());
    }

    /**
     * mapWorldToRows also resets and sets the static jump and speed bonuses. Ids are one-based and
     * used as zero-based indexes. Costumes reload after rowIds and colIds are replaced and before
     * the images are read.
     */
    public void applyCourse(int courseId) {
        GameData data = GameData.getInstance();
        int countryId = mapWorldToRows(courseId);
        int areaId = mapWorldToCols(courseId);
        int countryIndex = countryId - 1;
        int areaIndex = areaId - 1;
        GameData.getInstance().rowIds = new short[] { (short) countryId };
        GameData.getInstance().colIds = new short[] { (short) areaId };
        GameData.getInstance().loadCostumes();
        setSkins(data.bodyImages[countryIndex], data.headImages[areaIndex]);
    }

    public void setSelection(int courseId) {
        selection = courseId;
    }

    public int getSelection() {
        return selection;
    }

    public boolean checkCourse(int courseId) {
        int unlocked = 0;
        if (courseId == LevelInfo.defaultSuit) {
            int granted = 1;
        } else if (courseId == LevelInfo.jumpSuit) {
            isAreaComplete(1);
        } else if (courseId == LevelInfo.speedSuit) {
            isAreaComplete(2);
        } else if (courseId == LevelInfo.fullSuit) {
            isAreaComplete(3);
        }
        return true;
    }

    public boolean hasBuff() {
        int i = 0;
        while (i < buffs.length) {
            if (buffs[i] != 0) {
                return true;
            }

            i++;
        }

        return false;
    }

    /**
     * The single buff slot takes a new id only while it is empty; otherwise the call does nothing.
     */
    public void addBuff(int itemId) {
        int i = 0;
        while (i < buffs.length) {
            if (buffs[i] == 0) {
                buffs[i] = itemId;
                break;
            }

            i++;
        }
    }

    public void selectBuff(int buffId) {
        saveId = buffId;
        if (saveId != 0) {
            startTimerEffect();
        }
    }

    /**
     * Looks for the slot holding saveId, and does nothing when none matches. Otherwise it heals by
     * that item's heal amount, replaces effect 5 with 6, and frees the slot.
     */
    public void resetBuffs() {
        int index = -1;
        int i = 0;
        while (i < buffs.length) {
            if (buffs[i] == saveId) {
                index = i;
                break;
            }
            i++;
        }

        if (index == -1) {
            return;
        }

        heal(ItemRegistry.getInstance().getItem(saveId).getHealAmount());
        ObjectManager.getInstance().removeEffect((byte) 5);
        ObjectManager.getInstance().spawnAttached((byte) 6, getDirection(), this);
        buffs[index] = 0;
        saveId = 0;
    }

    public void setBuffId(int buffId) {
        saveId = buffId;
    }

    private void updateMount() {
        if (saveId == 0) {
            return;
        }

        startTimerEffect();
    }

    private void startTimerEffect() {
        // A repeat of -1 keeps effect 5 running until resetBuffs removes it.
        ObjectManager.getInstance().spawnAttached((byte) 5, getDirection(), this).setRepeat(-1);
    }

    /**
     * False in gate, timeline and shop actions, and in states 16, 20, 21, 24, 28, 35, 39 and 61.
     */
    public boolean isFree() {
        byte mode = getState();
        if (mode == 24 || mode == 35 || isInGate() || isInTimeline() || isShopping() || mode == 16 || mode == 28
                || mode == 20 || mode == 21 || mode == 39 || mode == 61) {
            return false;
        }

        return true;
    }

    /**
     * area is one-based, 1 to 3; other values are ignored. The flag goes in the first empty cell
     * of that area, and nothing happens when all three cells are taken.
     */
    public void addFlag(int flag, int area) {
        int index = area - 1;
        if (index < 0 || index > flags.length - 1) {
            return;
        }

        int i = 0;
        while (i < flags[index].length) {
            if (flags[index][i] == 0) {
                flags[index][i] = flag;
                break;
            }
            i++;
        }
    }

    public void addWorldFlag(int flag) {
        addFlag(flag, StageController.getInstance().world);
    }

    /**
     * True only when all three cells are nonzero; an out-of-range area gives false.
     */
    public boolean isAreaComplete(int area) {
        int index = area - 1;
        if (index < 0 || index > flags.length - 1) {
            return false;
        }

        for (int i = 0; i < flags[index].length; i++) {
            if (flags[index][i] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * area must be 1 to 3 here, since there is no range check. The array itself is returned, so
     * writes to it change the hero's flags.
     */
    public int[] getFlags(int area) {
        return flags[area - 1];
    }

    protected void onStateChanged(byte act, byte mode) {
        switch (act) {
            case 1:
                sprite.setAnimation(5);
                setStateTimer(25);
                break;

            case 3:
                sprite.setAnimation(6);
                break;

            case 4:
                sprite.setAnimation(7);
                break;

            case 5:
                sprite.setAnimation(0);
                break;

            case 6:
                sprite.setAnimation(5);
                break;

            case 7:
                sprite.setAnimation(1);
                break;

            case 8:
                sprite.setAnimation(2);
                break;

            case 9:
                sprite.setAnimation(3);
                StageController.getInstance().playEffect((byte) 1);
                break;

            case 10:
                sprite.setAnimation(4);
                break;

            case 12:
                sprite.setAnimation(37);
                break;

            case 13:
                sprite.setAnimation(25);
                break;

            case 14:
                sprite.setAnimation(9);
                break;

            case 15:
                sprite.setAnimation(10);
                break;

            case 16:
                sprite.setAnimation(11);
                break;

            case 17:
                sprite.setAnimation(12);
                break;

            case 18:
                if (mode == 4) {
                    sprite.setAnimation(35);
                    break;
                }
                sprite.setAnimation(41);
                break;

            case 19:
                sprite.setAnimation(13);
                break;

            case 20:
                sprite.setAnimation(15);
                spawnEffect((byte) 12);
                break;

            case 21:
                sprite.setAnimation(36);
                spawnEffect((byte) 11);
                break;

            case 22:
                sprite.setAnimation(19);
                break;

            case 23:
                sprite.setAnimation(20);
                break;

            case 24:
                sprite.setAnimation(11);
                break;

            case 25:
                sprite.setAnimation(24);
                break;

            case 26:
                sprite.setAnimation(22);
                break;

            case 27:
                sprite.setAnimation(23);
                break;

            case 28:
            case 50:
                sprite.setAnimation(29);
                break;

            case 29:
                sprite.setAnimation(28);
                break;

            case 30:
                sprite.setAnimation(16);
                // Entering charge state 30 resets the growth step and the starting damage used by
                // handleCharge.
                totalTurns = FixedMath.parse(Hero.saveLabel);
                damage = chargeSpeed;
                break;

            case 31:
                sprite.setAnimation(9);
                break;

            case 32:
                sprite.setAnimation(17);
                break;

            case 33:
                sprite.setAnimation(18);
                break;

            case 34:
                sprite.setAnimation(17);
                break;

            case 35:
                sprite.setAnimation(14);
                break;

            case 37:
                sprite.setAnimation(21);
                break;

            case 38:
                sprite.setAnimation(17);
                break;

            case 39:
                sprite.setAnimation(21);
                break;

            case 40:
                sprite.setAnimation(21);
                break;

            case 41:
                sprite.setAnimation(31);
                break;

            case 42:
                sprite.setAnimation(32);
                break;

            case 43:
                sprite.setAnimation(30);
                break;

            case 44:
                sprite.setAnimation(27);
                break;

            case 45:
                sprite.setAnimation(28);
                break;

            case 51:
                sprite.setAnimation(33);
                break;

            case 52:
                sprite.setAnimation(34);
                break;

            case 53:
                sprite.setAnimation(38);
                break;

            case 54:
                sprite.setAnimation(40);
                setStateTimer(5);
                break;

            case 55:
                sprite.setAnimation(39);
                break;

            case 56:
                sprite.setAnimation(26);
                break;

            case 60:
                sprite.setAnimation(9);
                break;

            case 61:
                sprite.setAnimation(29);
                break;

            default:
                break;
        }

        // The frame offset is set before the facing is applied.
        updateFrameOffset(act);
        // State 18 clears the transform and the motion phase. States 22, 23, 25 and 33 keep the
        // current facing, and every other state faces mode.
        switch (act) {
            case 18:
                sprite.setTransform(0);
                motion.setPhase(0);
                break;

            case 22:
            case 23:
            case 25:
            case 33:
                break;

            default:
                faceDirection(mode);
                break;
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (getState() == 39) {
            drawProgress(g);
        }

        if (!isBlockedAction()) {
            drawFrame(g);
        }
    }

    private void drawProgress(Graphics g) {
        int total = sprite.getStepCount();
        // Percent done counting the current step, e.g. step 4 of 10 gives 50. The step count must
        // be nonzero.
        int progress = (sprite.getStep() + 1) * 100 / total;

        Rect rect = sprite.getFrameRect();
        ObservableBox camera = Actor2.world.getViewport();
        rect.x = camera.toScreenX(rect.x);
        rect.y = camera.toScreenY(rect.y);
        Dialog.drawProgressBar(g, rect.x, rect.y, rect.width, rect.height, 0, progress,
                true);
    }

    public boolean isCrawling() {
        byte mode = getState();
        if (mode != 14 && mode != 15) {
            return false;
        }
        return true;
    }

    /**
     * Crawl states use limitRight, launch states 17 to 19 use limitBottom, timeline states 25 to
     * 27 use limitTop, and all others use limitLeft.
     */
    private void updateFrameOffset(byte action) {
        short offset = Hero.limitLeft;
        switch (action) {
            case 14:
            case 15:
                offset = limitRight;
                break;

            case 17:
            case 18:
            case 19:
                offset = limitBottom;
                break;

            case 25:
            case 26:
            case 27:
                offset = limitTop;
                break;

            default:
                break;
        }

        setFrameOffset(offset);
    }

    public Rect getBounds3() {
        return toWorldRect(bounds);
    }

    /**
     * Bounds are centred on x and extend up from the feet: width 20 and height 40 give (-10, -40,
     * 20, 40).
     */
    private void initBounds() {
        if (bounds == null) {
            bounds = new Rect(-(widthSetting >> 1), -heightSetting,
                    widthSetting, heightSetting);
        }
    }

    /**
     * Rounds up to whole cells of four, e.g. maxHpSetting 10 gives 3 and 12 gives 3.
     */
    public static int countLevelRows() {
        int rows = maxHpSetting / 4;
        if (maxHpSetting % 4 != 0) {
            rows++;
        }
        return rows;
    }

    private void allocSlots() {
        int rowCount = countLevelRows();
        tileRowCounts = new short[rowCount];
        tileColCounts = new short[rowCount];
    }

    // Splits the value into full cells of four and one partial cell.
    private void fillRows(short value, short[] collection) {
        // Example for 3 cells: 10 gives 4,4,2 and 8 gives 4,4,0. A value above the capacity fills
        // every cell with 4.
        int fullRows = value / 4;
        int leftoverCells = value % 4;
        int i = 0;
        while (i < collection.length) {
            if (i < fullRows) {
                collection[i] = 4;
            } else if (i == fullRows) {
                collection[i] = (short) leftoverCells;
            } else {
                collection[i] = 0;
            }
            i++;
        }
    }

    public void heal(int delta) {
        setHp(hp + delta);
        refreshSlots();
    }

    public void damageHp(int delta) {
        setHp(hp - delta);
        refreshSlots();
    }

    public void restoreHp() {
        setHp(maxHp);
        refreshSlots();
    }

    /**
     * The cell arrays are sized from maxHpSetting on first use only; a later change to that
     * setting does not resize them. hp fills the first array and lastHp the second.
     */
    private void refreshSlots() {
        if (tileRowCounts == null || tileColCounts == null) {
            allocSlots();
        }

        fillRows(hp, tileRowCounts);
        fillRows(lastHp, tileColCounts);
        StageController.getInstance().updateHpBar(tileRowCounts, tileColCounts);
    }

    public void refreshHud() {
        refreshSlots();
        updateCounter2();
        updateMount();
        updateHud();
    }

    public void addMoney(int delta) {
        // The running total takes delta as given, even when setMoney clamps the balance.
        StageController.getInstance().stats.totalMoney += delta;
        setMoney(mapRow2 + delta);
    }

    public void spendMoney(int delta) {
        setMoney(mapRow2 - delta);
    }

    /**
     * Parts 2 and 1 of splitCoins are drawn as two digits each, and part 0 with as many digits as
     * it needs.
     */
    private void refreshMapTiles() {
        int[] coords = Inventory.splitCoins(mapRow2);
        colFrames = RandomUtil.toDigits(coords[2], 2);
        rowFrames = RandomUtil.toDigits(coords[1], 2);
        depthFrames = RandomUtil.toDigitArray(coords[0]);
    }

    public void setMoney(int sectionId) {
        // Negative balances are clamped to 0, e.g. spending 50 out of 30 leaves 0.
        if (sectionId < 0) {
            sectionId = 0;
        }
        prevMapRow = mapRow2;
        mapRow2 = sectionId;
        refreshMapTiles();
    }

    public int getMoney() {
        return mapRow2;
    }

    public void beginCommand(Position command) {
        switch (command.type) {
            case 100:
                beginWalk(command);
                break;

            case 101:
                beginJumpCommand(command);
                break;

            case 105:
                beginClimb(command);
                break;

            case 106:
                beginBaseCommand(command);
                break;

            case 107:
                beginExtraCommand(command);
                break;

            default:
                break;
        }
    }

    /**
     * Unknown command types do nothing and report false.
     */
    public boolean runCommand(Position command) {
        prepareCommand();
        setBusy(false);
        boolean finished = false;
        switch (command.type) {
            case 100:
                finished = runWalk(command);
                break;

            case 101:
                finished = runJumpCommand(command);
                break;

            case 105:
                finished = runClimb(command);
                break;

            case 106:
                finished = runBaseCommand(command);
                break;

            case 107:
                finished = runExtraCommand(command);
                break;

            default:
                break;
        }

        setCommandDone(finished);
        return finished;
    }

    protected void updateActive() {
        if (isActive2()) {
            setVisibleFlag(true);
            resetTimer();
        }
    }

    private void prepareTurn() {
        setMotion((int) Actor2.baseSpeedX, (int) Actor2.gravity);
        updateMovement();
        updateAirState((byte) 7, (byte) 8, (byte) 43);
    }

    public Position createWalkCommand(int state, int direction, int timeout) {
        Position command = new Position(100);
        command.args = new int[3];
        command.args[0] = state;
        command.args[1] = direction;
        command.args[2] = timeout;
        return command;
    }

    /**
     * Faces toward the target x in args[0], and only while on the ground (action 1).
     */
    private void beginWalk(Position command) {
        if (getAction() == 1) {
            setStateFacing((byte) 5, getX() <= command.args[0] ? (byte) 4 : (byte) 3);
        }
    }

    /**
     * On finishing, x snaps exactly to args[0]. In the air the hero falls first and is turned
     * toward the target again after landing.
     */
    private boolean runWalk(Position command) {
        boolean finished = false;
        switch (getAction()) {
            case 1: {
                int targetX = command.args[0];
                finished = walkTowards(targetX, command.args[2]);
                if (finished) {
                    setState((byte) 1);
                    setPixelX(targetX);
                }
                updateWalk();
                break;
            }

            case 2:
                prepareTurn();
                if (getAction() == 1) {
                    beginWalk(command);
                }
                break;

            case 12:
                handleBounce();
                break;

            default:
                break;
        }

        updateActive();
        return finished;
    }

    public Position createClimbCommand(int state, int direction, byte param) {
        Position command = new Position(105);
        command.args = new int[3];
        command.args[0] = state;
        command.args[1] = direction;
        command.args[2] = param;
        return command;
    }

    private void beginClimb(Position command) {
        setState((byte) 22);
    }

    /**
     * args[0] is the target y, args[1] the speed, and args[2] the direction, 1 for up and 2 for
     * down. The command finishes once y reaches or passes the target, or at once when the lever is
     * gone.
     */
    private boolean runClimb(Position command) {
        int targetIndex = command.args[0];
        int speed = command.args[1];
        byte direction = (byte) command.args[2];
        int col = getY();
        if (col > targetIndex && direction == 1) {
            moveBackward(speed);
        } else if (col < targetIndex && direction == 2) {
            moveForward(speed);
        }

        handleFlags();
        Lever3 trigger = (Lever3) LevelData.getInstance().findObject(36,
                selectedId);
        if (trigger == null) {
            return true;
        }

        if (col > targetIndex) {
            int pos = getY();
            if (pos <= targetIndex) {
                setPixelY(pos);
                return true;
            }
        } else if (col < targetIndex) {
            int pos = getY();
            if (pos >= targetIndex) {
                setPixelY(pos);
                return true;
            }
        }

        return false;
    }

    public void beginJumpCommand(Position command) {
        byte state = (byte) command.args[0];
        int vx = command.args[1];
        int vy = command.args[2];
        setStateFacing((byte) 7, state);
        moveBackToward(vx, vy);
    }

    /**
     * Finishes on landing or on a stomp bounce (action 12, state 51).
     */
    public boolean runJumpCommand(Position command) {
        boolean finished = false;
        switch (getAction()) {
            case 1:
                finished = true;
                updateWalk();
                break;

            case 2:
                prepareTurn();
                updateAttack();
                if (getAction() == 12 && getState() == 51) {
                    finished = true;
                }

                if (getAction() == 1) {
                    finished = true;
                }
                break;

            default:
                break;
        }

        updateActive();
        return finished;
    }

    public void readSpawn(DataInputStream dis) throws IOException {
        mode3 = dis.readByte();
    }

    /**
     * The copies use the hero's array lengths, so the save's arrays must be at least that long.
     * Money and level go through their clamping setters.
     */
    private void restoreStateFields(PlayerSaveState state) {
        playTime = state.playTime;
        maxHp = state.maxHp;
        setHp(state.hp);
        startEffect(state.effectTime);
        setMoney(state.money);
        setLevel(state.level);
        System.arraycopy(state.slots, 0, slots, 0, slots.length);
        initTarget(state.targetId);
        System.arraycopy(state.skills, 0, skills, 0, skills.length);
        setSelection(state.selection);
        System.arraycopy(state.buffs, 0, buffs, 0, buffs.length);
        setBuffId(state.saveId);
        for (int i = 0; i < flags.length; i++) {
            System.arraycopy(state.flags[i], 0, flags[i], 0, flags[i].length);
        }
    }

    /**
     * A new save selects the default suit and stores it in skill slot 0, with full hp.
     */
    public static PlayerSaveState createDefaultSave() {
        PlayerSaveState save = new PlayerSaveState();
        save.started = false;
        save.stage = 1;
        save.world = 1;
        save.bonusWorld = 0;
        save.maxHp = maxHpSetting;
        save.hp = maxHpSetting;
        int courseId = LevelInfo.defaultSuit;
        save.skills[0] = courseId;
        save.selection = courseId;
        return save;
    }

    public PlayerSaveState createSave() {
        StageController controller = StageController.getInstance();
        PlayerSaveState save = new PlayerSaveState();
        save.playTime = playTime;
        save.world = (short) controller.world;
        save.stage = (short) controller.stage;
        // bonusWorld is written only for worlds 4 and 5; otherwise it keeps its default.
        if (controller.world == 4 || controller.world == 5) {
            save.bonusWorld = (short) controller.world;
        }
        save.maxHp = maxHp;
        save.hp = hp;
        save.effectTime = effectTimer;
        save.money = mapRow2;
        save.level = currentLevel;
        System.arraycopy(slots, 0, save.slots, 0, slots.length);
        save.targetId = targetId;
        System.arraycopy(skills, 0, save.skills, 0, skills.length);
        save.selection = selection;
        System.arraycopy(buffs, 0, save.buffs, 0, buffs.length);
        save.saveId = saveId;
        for (int i = 0; i < flags.length; i++) {
            System.arraycopy(flags[i], 0, save.flags[i], 0, flags[i].length);
        }
        return save;
    }

    public void jump(int speedX, int height) {
        moveBackToward(speedX, height);
        setState((byte) 7);
    }

    public void triggerPendingEvent() {
        tryPendingEvent();
    }

    /**
     * Side 1 puts y at the bounds top and side 2 puts x on the bounds edge being faced. Side 3
     * moves down by the height plus one. Side 4 moves away from the facing by the width plus one,
     * e.g. width 20 at x 100 facing 3 ends at x 121.
     */
    private void snapToSide(byte side) {
        Rect rect = getBounds();
        byte direction = getDirection();
        if (side == 1) {
            setPixelY(rect.y);
            return;
        }

        if (side == 2) {
            if (direction == 3) {
                setPixelX(rect.x);
            } else if (direction == 4) {
                setPixelX(rect.x + rect.width);
            }
            return;
        }

        if (side == 3) {
            int y = getY() + rect.height + 1;
            setPixelY(y);
            return;
        }

        if (side == 4) {
            if (direction == 3) {
                setPixelX(getX() + rect.width + 1);
            } else if (direction == 4) {
                setPixelX(getX() - rect.width - 1);
            }
        }
    }

    /**
     * Effect 7 spawns at the bounds top, effect 8 two below the feet and effect 9 16 up and 50
     * ahead. Effect 10 is attached to the hero, and unknown ids spawn nothing.
     */
    private void spawnEffect(byte skillId) {
        Rect rect = getBounds();
        int x = getX();
        int y = getY();
        byte direction = getDirection();
        int spawnX = x;
        int spawnY = y;
        byte spawnDir = direction;
        switch (skillId) {
            case 7:
                spawnY = rect.y;
                ObjectManager.getInstance().spawn(skillId, spawnDir, spawnX,
                        spawnY);
                break;

            case 8:
                spawnY = y + 2;
                ObjectManager.getInstance().spawn(skillId, spawnDir, spawnX,
                        spawnY);
                break;

            case 12:
                ObjectManager.getInstance().spawn(skillId, spawnDir, spawnX,
                        spawnY);
                break;

            case 10:
                ObjectManager.getInstance().spawnAttached(skillId, spawnDir, this);
                break;

            case 11:
                ObjectManager.getInstance().spawn(skillId, spawnDir, spawnX,
                        spawnY);
                break;

            case 9:
                spawnY = y - 16;
                if (direction == 4) {
                    spawnX = x + 50;
                } else {
                    spawnX = x - 50;
                }

                ObjectManager.getInstance().spawn(skillId, spawnDir, spawnX,
                        spawnY);
                break;

            default:
                break;
        }
    }

    public boolean hasEffect() {
        return effect != null;
    }

    private void setEffectMode(byte mode) {
        this.effectMode = mode;
        effect.setAnimation(this.effectMode);
    }

    private void loadImages() {
        ResourceEntry[] entries = new ResourcePack("/r10", false).load(new String[] { "e20.png", "e20.sprite" });
        effectImage = entries[0].getImage();
        effectSprite = new SpriteSheet(entries[1]);
    }

    /**
     * A non-positive duration leaves any current effect untouched. A positive one replaces it and
     * starts at intro mode 0.
     */
    public void startEffect(int duration) {
        if (duration > 0) {
            effect = new Sprite(effectImage, effectSprite);
            effectTimer = (short) duration;
            setEffectMode((byte) 0);
        }
    }

    /**
     * Modes: 0 is the intro, which switches to 1 when finished. When effectTimer reaches exactly 0
     * the mode becomes 2, and the effect is removed once that animation ends.
     */
    private void updateFrames() {
        if (effect == null) {
            return;
        }

        effectTimer--;
        if (effectTimer == 0) {
            setEffectMode((byte) 2);
        }

        effect.update();
        switch (effectMode) {
            case 0:
                if (effect.isFinished()) {
                    setEffectMode((byte) 1);
                }
                break;

            case 2:
                if (effect.isFinished()) {
                    effect = null;
                }
                break;

            default:
                break;
        }
    }

    private void drawFrame(Graphics g) {
        if (effect != null) {
            // The overlay copies the hero's transform so that it mirrors with the facing.
            if (sprite.getTransform() != effect.getTransform()) {
                effect.setTransform(sprite.getTransform());
            }
            effect.paint(g, getScreenX(), getScreenY());
        }
    }

    /**
     * Returns 1 to 4 by suit; unknown ids give 1.
     */
    public static int mapWorldToCols(int courseId) {
        int softcap = 1;
        if (courseId == LevelInfo.defaultSuit) {
            softcap = 1;
        } else if (courseId == LevelInfo.jumpSuit) {
            softcap = 2;
        } else if (courseId == LevelInfo.speedSuit) {
            softcap = 3;
        } else if (courseId == LevelInfo.fullSuit) {
            softcap = 4;
        }
        return softcap;
    }

    public static int mapWorldToRows(int courseId) {
        // Both static bonuses are cleared first, so switching suits drops the old bonus. They are
        // shared by every Hero.
        jumpBonus = 0;
        speedBonus = 0;
        int phase = 1;
        if (courseId == LevelInfo.defaultSuit) {
            phase = 1;
        } else if (courseId == LevelInfo.jumpSuit) {
            phase = 1;
            jumpBonus = ItemRegistry.getInstance().getItem(LevelInfo.jumpSuit).getJumpBonus();
        } else if (courseId == LevelInfo.speedSuit) {
            phase = 1;
            speedBonus = ItemRegistry.getInstance().getItem(LevelInfo.speedSuit).getSpeedBonus();
        } else if (courseId == LevelInfo.fullSuit) {
            jumpBonus = ItemRegistry.getInstance().getItem(LevelInfo.fullSuit).getJumpBonus();
            speedBonus = ItemRegistry.getInstance().getItem(LevelInfo.fullSuit).getSpeedBonus();
            phase = 4;
        }
        return phase;
    }
}
