/*
 * Drives the player character each frame through a two-level state machine: tick first dispatches
 * on the movement mode from getPrevMode, then on the action group from getAction. It reads key
 * masks that captureInputState copies into static fields, and it works with level objects found
 * through LevelData groups and findObject by the id kept in selectedId. It also runs stomp and
 * head hits against enemies and the boss, and keeps carried items, money, a level counter, hp
 * display cells and a timed overlay sprite, all of which round-trip through PlayerSaveState.
 * loadLevelData must fill the static tuning values before restoreState, createDefaultSave or any
 * movement runs, and captureInputState must run before any key is tested.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mode and action are two separate byte codes. A mode such as 7 (jumping) or 8 (falling) picks the
 * per-tick handler and, through applyState, the animation. An action such as 2 (airborne), 6 (on a
 * lever) or 8 (launched) picks the physics routine that runs after the mode handler.
 */
public class Hero extends MovingActor {
    /**
     * Fixed-point amount that handleCharge adds to damage on each tick fire is held. applyState
     * recomputes it from chargeStep whenever mode 30 is entered.
     */
    public long chargeGrowth;
    /**
     * Speed of the current launch (action 8). startMove sets it and clearMove zeroes it once the
     * launch hits something.
     */
    private short launchSpeed;
    /**
     * Launch angle in degrees, from 0 to 180. moveStep turns it, together with launchSpeed, into a
     * per-tick step.
     */
    private short launchAngle;
    /**
     * Horizontal speed handed to setPixelX when a launch ends, so the fall that follows keeps some
     * sideways motion.
     */
    private short exitSpeed;
    /**
     * Fixed-point launch position. Accumulating here keeps the fractional part of each step, which
     * whole-pixel tile coordinates would drop.
     */
    private long currentX;
    /**
     * Vertical partner of currentX, seeded from getTileY in startMove and advanced by delta.y in
     * moveStep.
     */
    private long currentY;
    /**
     * Set to fixed zero by moveBackToward on every jump.
     */
    private long velocityX;
    /**
     * Fixed-point value parsed from jumpDamping on every jump. While jump is held in the air,
     * handleMapCommand subtracts it from the first move limit.
     */
    private long velocityY;
    /**
     * Spawn entry read by readSpawn. applyEvent falls back to it when it is passed -1.
     */
    private byte spawnId;
    /**
     * Id of the lever, cannon, gate or timeline in use, for later lookups with findObject.
     */
    private short selectedId;
    /**
     * Body box relative to the foot point, built once by initBounds. With widthSetting 20 and
     * heightSetting 40 it is x -10, y -40, width 20, height 40, so it sits centred over the feet
     * and reaches upward.
     */
    private Rect bounds;
    /**
     * Extra jump height for the current suit, written by mapWorldToRows. moveBackToward adds it to
     * every jump height.
     */
    private static int jumpBonus;
    /**
     * Extra walking speed for the current suit, written by mapWorldToRows and added in mode 5
     * walking.
     */
    private static int speedBonus;
    /**
     * Frame trim values. loadLevelData stores each one less than the file value, and
     * updateFrameOffset picks one of them per mode for trimFrame.
     */
    public static short limitLeft;
    public static short limitRight;
    public static short limitTop;
    public static short limitBottom;
    /**
     * Body box size used by initBounds.
     */
    public static short widthSetting;
    public static short heightSetting;
    public static short runSpeed;
    public static short walkSpeed;
    public static short crawlSpeed;
    public static short climbSpeed;
    public static short jumpSpeedX;
    public static short jumpHeight;
    /**
     * Decimal text that FixedMath.parse turns into velocityY on each jump.
     */
    public static String jumpDamping;
    public static short chargeSpeed;
    public static String chargeStep;
    public static short maxChargeSpeed;
    public static short spareSetting;
    public static short ledgeJumpHeight;
    public static short attackMoveSpeed;
    public static short invincibleTime;
    /**
     * Frame rect index for the head box. It is stored one below the file value, so a file value of
     * 1 selects rect 0.
     */
    public static short headRectId;
    public static short headHitPower;
    public static short headKnockback;
    /**
     * Frame rect index for the stomp box under the feet, offset by one in the same way as
     * headRectId.
     */
    public static short stompRectId;
    public static short stompPower;
    public static short stompBounce;
    public static short maxHpSetting;
    /**
     * Key masks captured from Keys. They are static, so every Hero instance reads the same
     * bindings.
     */
    public static long keyLeft;
    public static long keyRight;
    public static long keyUp;
    public static long keyDown;
    public static long keyFire;
    public static long keyJump;
    public static long keyJumpLeft;
    public static long keyJumpRight;
    /**
     * When set, updateAirState will not grab a lever while falling, which stops the hero from
     * catching the lever it has just left. leaveLever and handleSkipRoute set it, while
     * moveBackToward and landing clear it.
     */
    private boolean busyFlag;
    /**
     * Current slide speed in pixels per tick while in mode 30. It starts at chargeSpeed and is
     * capped at maxChargeSpeed.
     */
    private int damage;
    /**
     * Set while crawling once isBlockedAhead reports true. isHeadroomOk consumes it on the first
     * tick isClear holds, which returns the crawler to mode 5.
     */
    private boolean pendingFlag;
    /**
     * Contact point recorded by canFinish and recordLast: an x, the hero's y and the mode at that
     * moment.
     */
    public int lastContactX;
    public int lastContactY;
    public byte lastContactState;
    /**
     * Level counter, clamped to 0..maxLevel by setLevel. Each unit absorbs one hit in changeState
     * and is scattered as a projectile.
     */
    private short previousLevel;
    private short currentLevel;
    private short maxLevel = 20;
    /**
     * Three item slots, where 0 means empty. addSlotItem fills the first empty slot.
     */
    private int[] slots = new int[3];
    /**
     * Item currently held as a key, or 0. equipItem swaps it and notifies StageController.
     */
    private int targetId;
    private int prevTargetId;
    /**
     * Four item slots, filled by addSkill in the same first-empty way.
     */
    private int[] skills = new int[4];
    /**
     * Suit id chosen by selectCourse. mapWorldToRows and mapWorldToCols map it to an image and a
     * sprite.
     */
    private int selection;
    /**
     * One buff slot. A nonzero entry lets changeState turn a fatal hit into a heal through
     * resetBuffs.
     */
    private int[] buffs = new int[1];
    private int activeBuffId;
    /**
     * Three areas with three flag slots each. isAreaComplete holds once all three slots of an area
     * are nonzero.
     */
    private int[][] flags = new int[3][3];
    /**
     * Hp display cells per row, filled from hp by fillRows. Each row holds 0 to 4 units.
     */
    private short[] tileRowCounts;
    /**
     * Display cells for lastHp, laid out the same way as tileRowCounts.
     */
    private short[] tileColCounts;
    /**
     * Money balance, never negative. setMoney stores the old value in prevMapRow and rebuilds the
     * digit arrays.
     */
    private int mapRow2;
    private int prevMapRow;
    /**
     * Digit arrays for the HUD, rebuilt from the money balance by refreshMapTiles.
     */
    public int[] colFrames;
    public int[] rowFrames;
    public int[] depthFrames;
    /**
     * Copied to and from the save record without being changed here.
     */
    public long playTime;
    /**
     * Overlay sprite drawn over the hero while non-null. Its presence alone makes isReady false.
     */
    private Sprite effect;
    private Image effectImage;
    private SpriteSheet effectSprite;
    /**
     * Ticks left for the overlay. At zero, updateFrames moves it into closing mode 2.
     */
    private short effectTimer;
    /**
     * Overlay phase: 0 is the opening animation, 1 is the loop and 2 is the closing animation,
     * after which the overlay is dropped.
     */
    private byte effectMode;

    public Hero() {
        // Phase is the value collectSingleAlt and resetRider compare for the boss; for the hero it
        // starts at 1.
        phase = 1;
    }

    /**
     * Reads the tuning block field by field. The read order is the file layout, so moving a line
     * shifts every value after it.
     */
    public static void loadLevelData(DataInputStream dis) throws IOException {
        limitLeft = dis.readShort();
        limitRight = dis.readShort();
        limitTop = dis.readShort();
        limitBottom = dis.readShort();
        // The four limit values and the two rect ids are stored one below the file value. A file
        // value of 1 becomes 0.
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
        // jumpDamping and chargeStep are later fed to FixedMath.parse: jumpDamping in moveBackToward for
        // velocityY, and chargeStep on entering state 30 for the charge growth step.
        jumpDamping = dis.readUTF();
        chargeSpeed = dis.readShort();
        chargeStep = dis.readUTF();
        maxChargeSpeed = dis.readShort();
        spareSetting = dis.readShort();
        ledgeJumpHeight = dis.readShort();
        attackMoveSpeed = dis.readShort();
        invincibleTime = dis.readShort();
        headRectId = (short) (dis.readShort() - 1);
        headHitPower = dis.readShort();
        headKnockback = dis.readShort();
        stompRectId = (short) (dis.readShort() - 1);
        stompPower = dis.readShort();
        stompBounce = dis.readShort();
        maxHpSetting = dis.readShort();
    }

    /**
     * Call before input is polled. keyJump is the same mask as keyUp, so handlers that check jump
     * through handleRelease first treat up as a jump. keyFire accepts either the centre or the
     * fire key.
     */
    public static void captureInputState() {
        keyLeft = Keys.left;
        keyRight = Keys.right;
        keyUp = Keys.up;
        keyDown = Keys.down;
        keyFire = Keys.center | Keys.fire;
        keyJump = Keys.up;
        keyJumpLeft = Keys.upLeft;
        keyJumpRight = Keys.upRight;
    }

    /**
     * The order of calls matters. loadImages must come before restoreStateFields because
     * startEffect builds the overlay from effectImage. applyEvent places the hero only after the
     * sprite exists, and initBounds runs last.
     */
    public void restoreState(PlayerSaveState state) {
        loadImages();
        initSprite();
        restoreStateFields(state);
        applyEvent(state.difficulty);
        resetLimits();
        setHidden(false);
        clearCountdown();
        initBounds();
    }

    /**
     * Places the hero according to a spawn entry. Type 1 puts it idle on a cell, types 4 to 7
     * attach it to a selector, timeline, lever or gate looked up by object id, and type 8 starts a
     * launch. For type 6, y is set to the cell centre before the lever takes over, and the lever
     * idles in mode 23.
     */
    public void applyEvent(int itemId) {
        int entryId = itemId;
        // A value of -1 means the level's own spawn entry read by readSpawn.
        if (itemId == -1) {
            entryId = this.spawnId;
        }
        SpawnInfo data = LevelData.getInstance().findItemEntry(entryId);
        switch (data.type) {
            case 1:
                setPosAtCell(data.x, data.y);
                setModeAndHeading((byte) 1, data.direction);
                setAction((byte) 1);
                break;

            case 4: {
                ListSelector shop = (ListSelector) LevelData.getInstance().findObject(32, data.objectId);
                if (shop != null) {
                    beginCannon(shop);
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
                Ladder lever = (Ladder) LevelData.getInstance().findObject(36, data.objectId);
                if (lever != null) {
                    setTileY(Actor2.cellCenterY(data.y));
                    beginLever(lever, (byte) 23);
                }
                break;
            }

            case 7: {
                Gate gate = (Gate) LevelData.getInstance().findObject(37, data.objectId);
                if (gate != null) {
                    exitGate(gate, data.direction);
                }
                break;
            }

            case 8:
                setPosAtCell(data.x, data.y);
                // The entry supplies speed, angle and exit speed in startMove's order.
                startMove(data.speed, data.angle, data.exitSpeed);
                break;

            default:
                break;
        }
        LevelData.getInstance().isActive(data.id);
    }

    /**
     * Runs once per frame. The mode handler runs first and may change mode or action, and the
     * action switch then runs physics for the action now current. The overlay update and animation
     * step run last.
     */
    public void tick() {
        // The mode is read once, so a handler that changes mode does not trigger a second mode
        // handler in the same tick.
        byte mode = getPrevMode();
        setIdle(false);
        switch (mode) {
            case 1:
                handleEncounter();
                // From idle, tickAndSet picks mode 3 or 4 with equal odds. nextInt(100) gives 0 to
                // 99, so values 0 to 49 choose 3 and 50 to 99 choose 4.
                tickAndSet(RandomUtil.nextInt(100) < 50 ? (byte) 3 : (byte) 4);
                break;

            case 3:
                handleEncounter();
                tryAdvance((byte) 1);
                break;

            case 4:
                handleEncounter();
                // Step 1 of the mode 4 animation spawns effect 9, which spawnEffect places 50
                // pixels ahead and 16 above.
                if (sprite.getStep() == 1) {
                    spawnEffect((byte) 9);
                }
                tryAdvance((byte) 1);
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
                // The hurt animation ends in mode 53 while hp remains and in mode 13, the dead
                // mode, otherwise.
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
                tryAdvance((byte) 14);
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
                handleLanding();
                break;

            case 53:
                // Recovery runs through modes 53, 54 and 55 and back to idle mode 1. applyState
                // gives mode 54 a timer of 5.
                tryAdvance((byte) 54);
                break;

            case 54:
                tickAndSet((byte) 55);
                break;

            case 55:
                tryAdvance((byte) 1);
                break;

            case 60:
                handleHoldD();
                break;

            default:
                break;
        }

        // A hidden hero skips physics and the overlay, but still steps its animation below.
        if (!isHidden()) {
            switch (getAction()) {
                case 1:
                    finishMove();
                    break;

                case 2:
                    handleMapCommand();
                    break;

                case 3:
                    doNothing();
                    break;

                case 4:
                    handleCannon();
                    break;

                case 5:
                    handleTimeline();
                    break;

                case 6:
                    handleInteraction();
                    break;

                case 7:
                    handleGate();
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

            if (isAlive()) {
                // The overlay only counts down while the hero is alive.
                updateFrames();
                setVisible(true);
                resetTimer();
            }
        }

        // refreshSprite steps the animation unless isIdle reports true.
        if (!isIdle()) {
            refreshSprite();
        }
    }

    protected void setSelectedId(short id) {
        selectedId = id;
    }

    protected void clearPlaceholder() {
        selectedId = 0;
    }

    /**
     * For the launch modes 17, 18 and 19, a frame rect whose index comes from the sprite's
     * sequence data is used. Every other mode uses the body bounds.
     */
    public Rect findTargetRect() {
        Rect search = null;
        int rectType = -1;
        switch (getPrevMode()) {
            case 17:
                rectType = sprite.data.getSequenceValue(12, 0);
                break;

            case 18:
                rectType = sprite.data.getSequenceValue(35, 0);
                break;

            case 19:
                rectType = sprite.data.getSequenceValue(13, 0);
                break;

            default:
                search = getBounds();
                break;
        }

        // rectType stays -1 only in the default case, where search already holds the bounds.
        if (rectType != -1) {
            search = sprite.makeFrame(rectType, 1);
        }

        return search;
    }

    /**
     * The sign of the vertical speed picks the attack. A positive speed (falling) stomps with the
     * foot rect, a negative speed (rising) head-hits with the head rect, and zero does nothing.
     * Any hit switches to action 12 with mode 51 or 52, which handleBounce finishes.
     */
    private void updateAttack() {
        if (isLocked()) {
            return;
        }

        int velocity = getPixelY();
        if (velocity > 0) {
            Rect checkRect = getFrontRect();
            // Each collector is called with single set, so at most one enemy, one companion and
            // one pickup are hit per tick. stompPower travels in the int argument that hitTest and
            // setState both receive. Enemies of type 3 and a companion of kind 0 are skipped.
            Vector attackTargets = collectFoes(checkRect, stompPower, true, (byte) 3);
            Vector foes = collectSingleAlt(checkRect, stompPower, true, (byte) 0);
            Vector items = collectItems(checkRect, true);
            grantDrops(attackTargets);
            int totalTargets = attackTargets.size();
            int totalFoes = foes.size();
            int totalItems = items.size();
            if (totalTargets > 0 || totalFoes > 0 || totalItems > 0) {
                setAction((byte) 12);
                setMode((byte) 51);
                spawnEffect((byte) 8);
            }
        } else if (velocity < 0) {
            Rect blockRect = getBackRect();
            Vector targets = collectTargets(blockRect, headHitPower, true, (byte) 0);
            Vector extraTargets = collectSideTargets(blockRect, headHitPower, true, (byte) 0);
            boolean blocked = collectBlocked(blockRect);
            grantDrops(targets);
            int totalTargets = targets.size();
            int totalExtraTargets = extraTargets.size();
            if (totalTargets > 0 || totalExtraTargets > 0 || blocked) {
                setAction((byte) 12);
                setMode((byte) 52);
                spawnEffect((byte) 7);
                // Knockback is applied after the collectors have already called setState.
                for (int i = 0; i < totalTargets; i++) {
                    ((Enemy) targets.elementAt(i)).nudge(0, headKnockback);
                }

                for (int i = 0; i < totalExtraTargets; i++) {
                    ((MovingActor) extraTargets.elementAt(i)).nudge(0, headKnockback);
                }
            }
        }
    }

    /**
     * Head hit box from the current frame, using headRectId.
     */
    private Rect getBackRect() {
        return sprite.makeFrame(headRectId, 0);
    }

    /**
     * Stomp box from the current frame, using stompRectId.
     */
    private Rect getFrontRect() {
        return sprite.makeFrame(stompRectId, 0);
    }

    /**
     * Hits enemies whose hit box meets rect, skipping the command type equal to exclude. Type 4
     * enemies take damage and are returned but get no turnTowards. With single set, the first hit
     * ends the scan, so list order decides which enemy is hit.
     */
    public Vector collectTargets(Rect rect, int direction, boolean single, byte exclude) {
        Vector targets = GameData.getInstance().enemies;
        Vector foundTargets = single ? new Vector(1) : new Vector(5);
        int count = targets.size();
        for (int i = 0; i < count; ++i) {
            Enemy target = (Enemy) targets.elementAt(i);
            if (target.config.kind == exclude) {
                continue;
            }

            // The enemy's full mover rect is tested, so head hits reach anywhere on the body. The
            // stomp path in collectFoes tests only the top edge.
            if (!target.isReady() || !hitTest(target, rect, target.mover.getRect(), direction)) {
                continue;
            }

            if (target.config.kind != 4) {
                target.turnTowards(this);
            }
            foundTargets.addElement(target);
            // The int passed as direction is the hit power, headHitPower or stompPower, and
            // setState receives it as it is.
            target.setState(direction);
            if (single) {
                return foundTargets;
            }
        }

        return foundTargets;
    }

    /**
     * Same test as collectTargets, but for the single active boss. exclude is compared against the
     * boss phase, and the returned Vector holds at most one element.
     */
    public Vector collectSideTargets(Rect rect, int direction, boolean single, byte exclude) {
        MovingActor target = GameData.getInstance().activeBoss;
        Vector foundTargets = single ? new Vector(1) : new Vector(5);
        if (target == null || target.phase == exclude) {
            return foundTargets;
        }

        if (!target.isReady() || !hitTest(target, rect, target.mover.getRect(), direction)) {
            return foundTargets;
        }

        target.turnTowards(this);
        foundTargets.addElement(target);
        target.setState(direction);
        return foundTargets;
    }

    /**
     * Stomp counterpart of collectTargets. Each enemy is tested by the top edge of its mover, so
     * only a hit from above counts.
     */
    public Vector collectFoes(Rect rect, int direction, boolean single, byte exclude) {
        Vector enemies = GameData.getInstance().enemies;
        Vector foundEnemies = single ? new Vector(1) : new Vector(5);
        int count = enemies.size();
        for (int i = 0; i < count; ++i) {
            Enemy enemy = (Enemy) enemies.elementAt(i);
            if (enemy.config.kind == exclude) {
                continue;
            }

            if (!enemy.isReady() || !hitTest(enemy, rect, enemy.mover.getTopEdge(), direction)) {
                continue;
            }

            if (enemy.config.kind != 4) {
                enemy.turnTowards(this);
            }
            foundEnemies.addElement(enemy);
            enemy.setState(direction);
            if (single) {
                return foundEnemies;
            }
        }

        return foundEnemies;
    }

    /**
     * Stomp test against the boss's top edge. A boss in phase 4 counts only once its ScriptedActor
     * reports isDone.
     */
    public Vector collectSingleAlt(Rect rect, int direction, boolean single, byte exclude) {
        MovingActor actor = GameData.getInstance().activeBoss;
        Vector foundActors = single ? new Vector(1) : new Vector(5);
        if (actor == null || actor.phase == exclude) {
            return foundActors;
        }

        boolean accepted = true;
        if (actor.phase == 4 && !((ScriptedActor) actor).isDone()) {
            accepted = false;
        }

        if (!accepted) {
            return foundActors;
        }

        if (!actor.isReady() || !hitTest(actor, rect, actor.mover.getTopEdge(), direction)) {
            return foundActors;
        }

        actor.turnTowards(this);
        foundActors.addElement(actor);
        actor.setState(direction);
        return foundActors;
    }

    /**
     * Active pickups that intersect rect are collected. In a boss level the box starts the walk
     * to the result screen.
     */
    public Vector collectItems(Rect rect, boolean single) {
        Vector objects = LevelData.getInstance().groupG;
        Vector foundObjects = single ? new Vector(1) : new Vector(5);
        int count = objects.size();
        for (int i = 0; i < count; ++i) {
            TreasureBox gate = (TreasureBox) objects.elementAt(i);
            if (!gate.canOpen() || !rect.intersects(gate.getBounds())) {
                continue;
            }

            foundObjects.addElement(gate);
            gate.startClosing();
            // In a boss level, opening a box queues an idle wait of walkSpeed and switches to game
            // mode 2. With single set, this happens at most once per call.
            if (GameData.getInstance().hasBoss()) {
                ActionPlayer player = ActionPlayer.getInstance();
                player.queueIdleWait(walkSpeed);
                StageController.getInstance().setGameMode((byte) 2);
            }
            if (single) {
                return foundObjects;
            }
        }

        return foundObjects;
    }

    /**
     * Finishes the attack started in updateAttack once its animation ends, then returns to
     * airborne action 2.
     */
    private void handleBounce() {
        switch (getPrevMode()) {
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
        if (!sprite.isLastStep()) {
            return;
        }

        // The move limits go back to their defaults, undoing any limit set while jump was held.
        setMoveLimits(Actor2.TURN_LEFT, Actor2.TURN_AROUND);
        nudge(0, 0);
        setAction((byte) 2);
        setMode((byte) 8);
    }

    private void handleBounceLeftStep() {
        if (!sprite.isLastStep()) {
            return;
        }

        setMoveLimits(Actor2.TURN_LEFT, Actor2.TURN_AROUND);
        // A stomp bounces the hero with stompBounce and resumes mode 7, jumping.
        nudge(0, stompBounce);
        setAction((byte) 2);
        setMode((byte) 7);
    }

    /**
     * Reports only enemies whose hp has reached 0. Kind 1 sends event 3, kind 2 sends event 5 and
     * kind 3 sends event 4, and an elite also sends event 6. A defeated elite of kind 2 therefore
     * sends events 5 and 6. Stomps exclude kind 3, so event 4 comes only from head hits.
     */
    private void grantDrops(Vector targets) {
        QuestTable statusObject = StageController.getInstance().currentLevelData.extra;
        int count = targets.size();
        for (int i = 0; i < count; ++i) {
            Enemy target = (Enemy) targets.elementAt(i);
            if (target.getHp() > 0) {
                continue;
            }

            switch (target.config.kind) {
                case 1:
                    statusObject.notifyEvent((byte) 3, 1);
                    break;

                case 2:
                    statusObject.notifyEvent((byte) 5, 1);
                    break;

                case 3:
                    statusObject.notifyEvent((byte) 4, 1);
                    break;

                default:
                    break;
            }

            if (target.isElite()) {
                statusObject.notifyEvent((byte) 6, 1);
            }
        }
    }

    /**
     * The first groupUpperB portal whose canInteract holds wins, so list order settles overlaps.
     */
    private boolean tryTalkToNpc() {
        Vector npcs = LevelData.getInstance().groupUpperB;
        int count = npcs.size();
        for (int i = 0; i < count; i++) {
            Portal npc = (Portal) npcs.elementAt(i);
            if (npc.canInteract(this)) {
                talkToNpc(npc);
                return true;
            }
        }

        return false;
    }

    /**
     * The portal's id goes into selectedId. handleUseItem2 later looks up a type 32 object with
     * that same id.
     */
    private void talkToNpc(Portal npc) {
        npc.moveTo(this);
        setMode((byte) 16);
        setSelectedId(npc.getId());
        StageController.getInstance().onInteract();
    }

    /**
     * Mode 16 runs until its animation ends and then opens the selector stored in selectedId.
     */
    private void handleUseItem2() {
        if (!sprite.isLastStep()) {
            return;
        }

        ListSelector shop = (ListSelector) LevelData.getInstance().findObject(32, selectedId);
        if (shop != null) {
            beginCannon(shop);
        }
    }

    /**
     * Catches a lever on a jump press. The first lever whose canUse holds is taken in mode 32.
     */
    private boolean tryEncounterNpc() {
        Vector npcs = LevelData.getInstance().groupUpperH;
        int count = npcs.size();
        for (int i = 0; i < count; i++) {
            Ladder npc = (Ladder) npcs.elementAt(i);
            if (npc.canUse(this)) {
                beginLever(npc, (byte) 32);
                return true;
            }
        }

        return false;
    }

    /**
     * Down while standing steps onto a lever from above in mode 44, using the canPass test.
     */
    private boolean tryFightNpc() {
        Vector npcs = LevelData.getInstance().groupUpperH;
        int count = npcs.size();
        for (int i = 0; i < count; i++) {
            Ladder npc = (Ladder) npcs.elementAt(i);
            if (npc.canPass(this)) {
                beginLever(npc, (byte) 44);
                return true;
            }
        }

        return false;
    }

    /**
     * Grabs any active lever the falling hero touches, in mode 33. It does nothing while hurt or
     * dead.
     */
    private boolean tryWander() {
        if (isStuck()) {
            return false;
        }

        Vector npcs = LevelData.getInstance().groupUpperH;
        int count = npcs.size();
        for (int i = 0; i < count; ++i) {
            Ladder npc = (Ladder) npcs.elementAt(i);
            if (npc.isActive() && touches(npc)) {
                beginLever(npc, (byte) 33);
                return true;
            }
        }

        return false;
    }

    /**
     * State 23, idle on a lever: up or down starts climbing in state 22, and the jump-left or
     * jump-right key leaves sideways. With ScreenConfig.directionKeys, the plain left and right
     * keys leave instead.
     */
    private void handleDirectionInputA() {
        long leftKey = Hero.keyJumpLeft;
        long rightKey = Hero.keyJumpRight;
        if (ScreenConfig.directionKeys) {
            leftKey = keyLeft;
            rightKey = keyRight;
        }

        if (BaseCanvas.keyInput.isPressedOrHeld(keyUp)) {
            setMode((byte) 22);
            moveBackward(climbSpeed);
        } else if (BaseCanvas.keyInput.isPressedOrHeld(keyDown)) {
            setMode((byte) 22);
            moveForward(climbSpeed);
        } else if (BaseCanvas.keyInput.isPressed(leftKey)) {
            leaveLever((byte) 3);
        } else if (BaseCanvas.keyInput.isPressed(rightKey)) {
            leaveLever((byte) 4);
        }
    }

    /**
     * Mode 22, climbing: it uses the same keys as mode 23, and with no key it drops back to idle
     * mode 23.
     */
    private void handleDirectionInputB() {
        long leftKey = Hero.keyJumpLeft;
        long rightKey = Hero.keyJumpRight;
        if (ScreenConfig.directionKeys) {
            leftKey = keyLeft;
            rightKey = keyRight;
        }

        if (BaseCanvas.keyInput.isPressedOrHeld(keyUp)) {
            moveBackward(climbSpeed);
        } else if (BaseCanvas.keyInput.isPressedOrHeld(keyDown)) {
            moveForward(climbSpeed);
        } else if (BaseCanvas.keyInput.isPressed(leftKey)) {
            leaveLever((byte) 3);
        } else if (BaseCanvas.keyInput.isPressed(rightKey)) {
            leaveLever((byte) 4);
        } else {
            setMode((byte) 23);
        }
    }

    /**
     * Up on a lever is a negative y step, with move kind 1.
     */
    private void moveBackward(int speed) {
        tryMoveAcross(-speed, 1);
    }

    /**
     * Climbing down uses move kind 3 while the lever's canPass holds. Otherwise it uses kind 1,
     * and when hasHeadroom then reports true the hero leaves the lever in mode 60.
     */
    private void moveForward(int speed) {
        Ladder lever = (Ladder) LevelData.getInstance().findObject(36, selectedId);
        if (lever != null && lever.canPass(this)) {
            tryMoveAcross(speed, 3);
        } else {
            tryMoveAcross(speed, 1);
            if (hasHeadroom()) {
                handleHit();
            }
        }
    }

    /**
     * Mode 32 turns into mode 33 once its animation ends.
     */
    private void handleHoldA() {
        if (!sprite.isLastStep()) {
            return;
        }

        setMode((byte) 33);
    }

    /**
     * On the last animation step the hero moves up 2 pixels with move kind 3, and tryAdvance then
     * settles into mode 23.
     */
    private void handleHoldB() {
        if (sprite.isLastStep()) {
            tryMoveAcross(-2, 3);
        }

        tryAdvance((byte) 23);
    }

    /**
     * From step 7 of the mode 44 animation the hero moves down 2 pixels per tick, then settles
     * into mode 23.
     */
    private void handleHoldC() {
        if (sprite.getStep() >= 7) {
            tryMoveAcross(2, 3);
        }

        tryAdvance((byte) 23);
    }

    /**
     * Mode 60 returns to idle once the animation reaches step 1.
     */
    private void handleHoldD() {
        if (sprite.getStep() != 1) {
            return;
        }

        setMode((byte) 1);
    }

    /**
     * Runs action 6 and checks afterwards on every tick that the hero is still on the lever.
     */
    private void handleInteraction() {
        switch (getPrevMode()) {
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
     * Drops the hero off the selected lever when stuck or when touches no longer holds.
     */
    private void handleFlags() {
        MapObject flag = LevelData.getInstance().findObject(36, selectedId);
        if (flag != null && (isStuck() || !touches(flag))) {
            handleSkipRoute();
        }
    }

    /**
     * The lever positions the hero through applyTo before the action, mode and id switch over.
     */
    private void beginLever(Ladder lever, byte mode) {
        lever.applyTo(this);
        setAction((byte) 6);
        setMode(mode);
        setSelectedId(lever.getId());
    }

    /**
     * Drops off the lever into fall mode 8 with busyFlag set, so the same fall does not grab it
     * again.
     */
    private void handleSkipRoute() {
        busyFlag = true;
        clearPlaceholder();
        setMode((byte) 8);
        moveDown();
    }

    /**
     * state is the heading, 3 or 4. busyFlag is set after moveBackToward because that call clears
     * it.
     */
    private void leaveLever(byte state) {
        clearPlaceholder();
        setModeAndHeading((byte) 7, state);
        moveBackToward(jumpSpeedX, jumpHeight);
        busyFlag = true;
        StageController.getInstance().markTutorialDone((byte) 2);
    }

    private void handleHit() {
        clearPlaceholder();
        setAction((byte) 1);
        setMode((byte) 60);
    }

    private void handleCannon() {
        switch (getPrevMode()) {
            case 28:
                handleTradeStep();
                break;

            default:
                break;
        }
    }

    /**
     * Left and right presses step the selector, and fire confirms and switches to mode 50.
     */
    private void handleTradeStep() {
        ListSelector merchant = (ListSelector) LevelData.getInstance()
                .findObject(32, selectedId);
        boolean firstItem = false;
        if (firstItem) {
            if (BaseCanvas.keyInput.isPressedOrHeld(keyLeft)) {
                merchant.moveBackward(1);
            } else if (BaseCanvas.keyInput.isPressedOrHeld(keyRight)) {
                merchant.moveForward(1);
            }
        } else if (BaseCanvas.keyInput.isPressed(keyLeft)) {
            merchant.stepPrevious();
        } else if (BaseCanvas.keyInput.isPressed(keyRight)) {
            merchant.stepNext();
        }

        if (BaseCanvas.keyInput.isPressed(keyFire)) {
            setMode((byte) 50);
            merchant.onConfirm();
        }
    }

    /**
     * Attaches the hero to a selector under action 4 in mode 28 and records its id for
     * handleTradeStep and handleSelect.
     */
    public void beginCannon(ListSelector shop) {
        shop.onSelect(this);
        setAction((byte) 4);
        setMode((byte) 28);
        setSelectedId(shop.getId());
        StageController.getInstance().setTutorialStep((byte) 4);
    }

    /**
     * Confirms the current selector from outside. It does nothing when the id no longer resolves.
     */
    public void handleSelect() {
        ListSelector merchant = (ListSelector) LevelData.getInstance()
                .findObject(32, selectedId);
        if (merchant == null) {
            return;
        }

        setMode((byte) 50);
        merchant.onConfirm();
    }

    /**
     * The parameters are stored as speed (launchSpeed), angle in degrees (launchAngle) and exit speed
     * (exitSpeed); applyEvent passes them in that order. Example: angle 45 faces 4 with animation 19,
     * angle 90 faces 4 with 17, angle 180 faces 3 with 18. An angle outside 0 to 180, such as 200,
     * keeps the defaults: facing 4, animation 18.
     */
    public void startMove(int targetX, int targetY, int direction) {
        launchSpeed = (short) targetX;
        launchAngle = (short) targetY;
        exitSpeed = (short) direction;
        // The accumulators start at the current whole-pixel position, converted to fixed point.
        currentX = FixedMath.toFixed(getTileX());
        currentY = FixedMath.toFixed(getTileY());
        int slope = 4;
        // Heading: angles from 0 up to 90 face 4 and angles above 90 up to 180 face 3.
        if (targetY >= 0 && targetY < 90) {
            slope = 4;
        } else if (targetY > 90 && targetY <= 180) {
            slope = 3;
        } else if (targetY == 90) {
            slope = 4;
        }

        // Animation: 0 and 180 use 18 (horizontal), 90 uses 17 (vertical), and any other angle in
        // range uses 19 (diagonal).
        int animation = 18;
        if (targetY == 0 || targetY == 180) {
            animation = 18;
        } else if ((targetY > 0 && targetY < 90) || (targetY > 90 && targetY < 180)) {
            animation = 19;
        } else if (targetY == 90) {
            animation = 17;
        }

        setAction((byte) 8);
        setModeAndHeading((byte) animation, (byte) slope);
        clearPlaceholder();
    }

    /**
     * Advances one tick of a launch started by startMove. launchSpeed holds the speed and launchAngle the
     * angle, and polarStep turns them into a fixed-point step. On any blocked axis the launch
     * ends, and the hero snaps to the obstacle and switches to action 11.
     */
    private void moveStep() {
        int originX = (int) FixedMath.floor(currentX);
        int originY = (int) FixedMath.floor(currentY);
        // The step comes from speed and angle alone. The origin is 0,0, so only delta is used.
        LongPoint delta = Actor2.toFixedBox(0, 0, launchSpeed, launchAngle);
        int stepX = (int) FixedMath.floor(delta.x);
        int stepY = (int) FixedMath.floor(delta.y);
        // Each axis is moved on its own, so a wall stops x without blocking y and the reverse.
        boolean blockedBefore = tryMoveAlong(stepX, 2);
        boolean blockedAfter = tryMoveAcross(stepY, 2);
        // When only the horizontal move is blocked, y is put back to originY, so the snap below
        // starts from the pre-tick height.
        if (blockedBefore && !blockedAfter) {
            setTileY(originY);
        }

        byte prevMode = getPrevMode();
        if (!blockedBefore && !blockedAfter) {
            if (!blockedBefore) {
                currentX += delta.x;
            }

            if (!blockedAfter) {
                currentY += delta.y;
            }

            // The final position comes from the accumulators and overrides the whole-pixel moves
            // just made by tryMoveAlong and tryMoveAcross.
            setTilePos(
                    (int) FixedMath.floor(currentX),
                    (int) FixedMath.floor(currentY));
        } else {
            if (blockedBefore) {
                snapToSide((byte) 2);
            }

            if (blockedAfter) {
                snapToSide((byte) 1);
                resetRider();
            }

            setAction((byte) 11);
            // The stop mode depends on the launch. A horizontal launch (18) always gets wall mode
            // 21. A diagonal launch (19) gets 21 when the wall blocked and 20 when only the
            // ceiling blocked. Any other launch gets ceiling mode 20.
            if (prevMode == 18) {
                setMode((byte) 21);
            } else if (prevMode == 19) {
                if (blockedBefore) {
                    setMode((byte) 21);
                } else if (blockedAfter) {
                    setMode((byte) 20);
                }
            } else {
                setMode((byte) 20);
            }

            StageController.getInstance().shake(1, true);
            // The exit speed stored in exitSpeed becomes the horizontal speed for the fall that
            // follows. clearMove then zeroes the launch values.
            setPixelX(exitSpeed);
            clearMove();
        }

        notifyBoards();
    }

    private void clearMove() {
        launchAngle = 0;
        launchSpeed = 0;
        exitSpeed = 0;
    }

    /**
     * A ceiling hit resets the boss when it is a running phase 4 scripted actor.
     */
    private void resetRider() {
        Actor2 rider = GameData.getInstance().activeBoss;
        if (rider == null || rider.phase != 4) {
            return;
        }

        ScriptedActor scripted = (ScriptedActor) rider;
        if (scripted.isRunning()) {
            scripted.resetState();
        }
    }

    /**
     * Each active scene touched by the hero whose canSubmit holds is cleared. This runs on every
     * launch tick.
     */
    private void notifyBoards() {
        Vector scenes = LevelData.getInstance().objects;
        int count = scenes.size();
        for (int i = 0; i < count; ++i) {
            BoardScene scene = (BoardScene) scenes.elementAt(i);
            if (scene.isActive() && touches(scene) && scene.canSubmit()) {
                scene.clearBoard();
            }
        }
    }

    /**
     * Action 11, after a launch impact: when the animation ends, mode 20 drops below the ceiling
     * and mode 21 backs off the wall, and both resume falling in mode 8.
     */
    private void handleSwitch() {
        switch (getPrevMode()) {
            case 20:
                if (sprite.isLastStep()) {
                    setAction((byte) 2);
                    setMode((byte) 8);
                    snapToSide((byte) 3);
                }
                break;

            case 21:
                if (sprite.isLastStep()) {
                    setAction((byte) 2);
                    setMode((byte) 8);
                    snapToSide((byte) 4);
                }
                break;

            default:
                break;
        }
    }

    private void doNothing() {
    }

    /**
     * Ledge hang: action 3 does no physics, and mode 41 waits for its animation in
     * handleLedgeHang.
     */
    private void startWait() {
        setAction((byte) 3);
        setMode((byte) 41);
    }

    /**
     * Jumps straight up by ledgeJumpHeight, with a horizontal speed of 0.
     */
    private void startHide() {
        setMode((byte) 7);
        moveBackToward(0, ledgeJumpHeight);
    }

    private void handleLedgeHang() {
        if (sprite.isLastStep()) {
            setMode((byte) 29);
            climbOffset();
            StageController.getInstance().setTutorialStep((byte) 3);
        }
    }

    /**
     * Shifts 10 pixels onto the ledge against the slope side. At x 100 with side 3 the hero moves
     * to 110, and with side 4 to 90.
     */
    private void climbOffset() {
        int side = getSlopeDir();
        int x = getTileX();
        if (side == 3) {
            setTileX(x + 10);
        } else if (side == 4) {
            setTileX(x - 10);
        }
    }

    private void handleLedgeJump() {
        if (sprite.isLastStep()) {
            startHide();
        }
    }

    /**
     * Mode 29, the ledge: jump grabs a lever or climbs up in mode 42, left and right only turn,
     * and fire starts the slide in mode 30.
     */
    private void handleHang() {
        byte direction = getHeading();
        if (BaseCanvas.keyInput.isPressed(keyJump)) {
            if (tryEncounterNpc()) {
                return;
            }
            setMode((byte) 42);
        } else if (BaseCanvas.keyInput.isPressed(keyLeft)) {
            if (direction != 3) {
                setHeading((byte) 3);
            }
        } else if (BaseCanvas.keyInput.isPressed(keyRight)) {
            if (direction != 4) {
                setHeading((byte) 4);
            }
        } else if (BaseCanvas.keyInput.isPressed(keyFire)) {
            setMode((byte) 30);
        }
    }

    /**
     * damage starts at chargeSpeed and chargeGrowth is set from chargeStep when state 30 begins
     * (onStateChanged). On each long-press tick, damage grows by chargeGrowth in fixed point and is
     * capped at maxChargeSpeed.
     */
    private void handleCharge() {
        byte direction = getHeading();
        if (BaseCanvas.keyInput.isHeld(keyFire)) {
            // Growth is added in fixed point and floored back to whole pixels. With damage 3 and a
            // growth of 1.5, the sum 4.5 floors to 4, and the next tick gives 5.5, which floors to
            // 5.
            damage = (int) FixedMath.floor(FixedMath.toFixed(damage) + chargeGrowth);
            if (damage > maxChargeSpeed) {
                damage = maxChargeSpeed;
            }
            if (direction == 3) {
                tryMoveAlong(-damage, 1);
            } else if (direction == 4) {
                tryMoveAlong(damage, 1);
            }
        }

        if (BaseCanvas.keyInput.isPressed(keyJump)) {
            if (tryEncounterNpc()) {
                return;
            }
            setMode((byte) 42);
        } else if (BaseCanvas.keyInput.isPressed(keyLeft)) {
            if (direction != 3) {
                setHeading((byte) 3);
            }
        } else if (BaseCanvas.keyInput.isPressed(keyRight)) {
            if (direction != 4) {
                setHeading((byte) 4);
            }
        } else if (BaseCanvas.keyInput.isPressedOrHeld(keyFire)) {
            if (direction == 3) {
                tryMoveAlong(-chargeSpeed, 1);
            } else if (direction == 4) {
                tryMoveAlong(chargeSpeed, 1);
            }
        } else {
            if (direction == 3) {
                tryMoveAlong(-chargeSpeed, 1);
            } else if (direction == 4) {
                tryMoveAlong(chargeSpeed, 1);
            }
            if (this.sprite.isLastStep()) {
                setMode((byte) 29);
            }
        }
    }

    /**
     * Entering mode 30 through setMode lets applyState reset damage and chargeGrowth.
     */
    public void startCharge() {
        setMode((byte) 30);
    }

    /**
     * Mode 14, crouched: a pending return to mode 5 wins first. A jump press stands up and jumps
     * only where hasCeiling is false, and left or right starts crawling in mode 15.
     */
    private void handleStopClick() {
        if (isHeadroomOk()) {
            setMode((byte) 5);
            return;
        }

        if (isEnteredOk()) {
            if (!hasCeiling()) {
                handleRelease();
                return;
            }
        } else if (BaseCanvas.keyInput.isPressed(keyDown) && !hasCeiling()) {
            setMode((byte) 1);
        }

        if (BaseCanvas.keyInput.isPressed(keyLeft)) {
            setModeAndHeading((byte) 15, (byte) 3);
            markReturnPending();
            tryMoveAlong(-crawlSpeed, 1);
        } else if (BaseCanvas.keyInput.isPressed(keyRight)) {
            setModeAndHeading((byte) 15, (byte) 4);
            markReturnPending();
            tryMoveAlong(crawlSpeed, 1);
        }
    }

    /**
     * Records that the crawl ran into something, so the hero can stand up as soon as isClear
     * holds.
     */
    private void markReturnPending() {
        if (isBlockedAhead()) {
            pendingFlag = true;
        }
    }

    /**
     * Mode 15, crawling: pressing the opposite direction only turns back into mode 14, and
     * releasing the keys stops in mode 14.
     */
    private void handleStopChange() {
        if (isEnteredOk()) {
            if (!hasCeiling()) {
                handleRelease();
                return;
            }
        } else if (BaseCanvas.keyInput.isPressed(keyDown) && !hasCeiling()) {
            setMode((byte) 1);
        }

        byte col = getHeading();
        if (BaseCanvas.keyInput.isPressedOrHeld(keyLeft)) {
            if (col != 3) {
                setModeAndHeading((byte) 14, (byte) 3);
                return;
            }
            tryMoveAlong(-crawlSpeed, 1);
            markReturnPending();
            if (isHeadroomOk()) {
                setMode((byte) 5);
                return;
            }
        } else if (BaseCanvas.keyInput.isPressedOrHeld(keyRight)) {
            if (col != 4) {
                setModeAndHeading((byte) 14, (byte) 4);
                return;
            }
            tryMoveAlong(crawlSpeed, 1);
            markReturnPending();
            if (isHeadroomOk()) {
                setMode((byte) 5);
                return;
            }
        } else {
            setMode((byte) 14);
        }
    }

    /**
     * Reports true at most once per pending flag, since the flag is cleared when it fires.
     */
    private boolean isHeadroomOk() {
        if (pendingFlag && isClear()) {
            pendingFlag = false;
            return true;
        }
        return false;
    }

    /**
     * True when any of the three jump masks is pressed this tick.
     */
    private boolean isEnteredOk() {
        if (BaseCanvas.keyInput.isPressed(keyJumpLeft | keyJumpRight | keyJump)) {
            return true;
        }
        return false;
    }

    /**
     * Mode 6 moves at walkSpeed while a direction is held. A heading change only turns, into mode
     * 1.
     */
    private void handleUp() {
        if (handleRelease()) {
            return;
        }

        if (BaseCanvas.keyInput.isPressedOrHeld(keyLeft)) {
            if (getHeading() != 3) {
                setModeAndHeading((byte) 1, (byte) 3);
                return;
            }

            tryMoveAlong(-walkSpeed, 1);
        } else if (BaseCanvas.keyInput.isPressedOrHeld(keyRight)) {
            if (getHeading() != 4) {
                setModeAndHeading((byte) 1, (byte) 4);
                return;
            }

            tryMoveAlong(walkSpeed, 1);
        }

        settleVelocity();
        tryAdvance((byte) 1);
    }

    /**
     * Mode 9 sets a fixed horizontal speed from a press. The speed is zeroed before setHeading so
     * the turn does not carry the old speed.
     */
    private void handleDown() {
        if (BaseCanvas.keyInput.isPressed(keyLeft)) {
            setPixelX(0);
            if (getHeading() != 3) {
                setHeading((byte) 3);
            }

            setPixelX(-attackMoveSpeed);
        } else if (BaseCanvas.keyInput.isPressed(keyRight)) {
            setPixelX(0);
            if (getHeading() != 4) {
                setHeading((byte) 4);
            }

            setPixelX(attackMoveSpeed);
        }

        tryAdvance((byte) 10);
    }

    /**
     * Mode 10 allows the same steering, and fire switches to fall mode 8 and clears the pressed
     * fire and direction keys.
     */
    private void handleControlInput() {
        if (BaseCanvas.keyInput.isPressed(keyLeft)) {
            setPixelX(0);
            if (getHeading() != 3) {
                setHeading((byte) 3);
            }

            setPixelX(-attackMoveSpeed);
        } else if (BaseCanvas.keyInput.isPressed(keyRight)) {
            setPixelX(0);
            if (getHeading() != 4) {
                setHeading((byte) 4);
            }

            setPixelX(attackMoveSpeed);
        } else if (BaseCanvas.keyInput.isPressed(keyFire)) {
            setMode((byte) 8);
            BaseCanvas.keyInput.clearPressed(keyFire | keyLeft | keyRight);
        }

        handlePendingFlags();
    }

    /**
     * Reacts to the blockedBefore and blockedAfter flags from the last move. A wall zeroes x and
     * forces falling, and a floor returns to action 1 and idle.
     */
    private void handlePendingFlags() {
        if (blockedBefore) {
            setPixelX(0);
            if (!isStuck() && getPrevMode() != 8) {
                setMode((byte) 8);
            }
        }

        if (blockedAfter) {
            setAction((byte) 1);
            if (!isStuck()) {
                setMode((byte) 1);
            }
        }
    }

    /**
     * Falls in mode 8 unless the hero is hurt or dead.
     */
    protected void onFinish() {
        moveDown();
        if (!isStuck()) {
            setMode((byte) 8);
        }
    }

    /**
     * Finds what supports the hero, returning true when something does and storing it in target.
     * The order is the priority: the scanCurrent result, the headroom checks, then the groups from
     * groupD to groupUpperQ. The first match wins.
     */
    protected boolean canFinish() {
        super.target = null;
        int result = scanCurrent();
        if (result != 0) {
            // A scanCurrent result of 2 also records the contact point.
            if (result == 2) {
                recordLast();
            }
            super.target = null;
            return true;
        }

        if (hasHeadroom()) {
            return true;
        }

        // A ledge grab counts as support and starts the hang.
        if (hasHeadroomLarge()) {
            startWait();
            return true;
        }

        LevelData objects = LevelData.getInstance();
        super.target = findTarget(objects.groupD);
        if (super.target != null) {
            // Standing on a crumbling platform starts its countdown.
            if (super.target instanceof TimedActor) {
                ((TimedActor) super.target).interruptIfFlagged();
            }
            return true;
        }

        super.target = findTarget(objects.groupF);
        if (super.target != null) {
            return true;
        }

        super.target = findTarget(objects.groupUpperA);
        if (super.target != null) {
            StageController.getInstance().setTutorialStep((byte) 6);
            return true;
        }

        super.target = findTarget(objects.groupUpperB);
        if (super.target != null) {
            return true;
        }

        super.target = findTarget(objects.groupUpperC);
        if (super.target != null) {
            return true;
        }

        super.target = findTarget(objects.groupUpperD);
        if (super.target != null) {
            return true;
        }

        super.target = findTarget(objects.groupUpperE);
        if (super.target != null) {
            return true;
        }

        // Belt-like groups store the object's x with the hero's own y and mode.
        super.target = findTarget(objects.groupUpperJ);
        if (super.target != null) {
            lastContactX = super.target.getTileX();
            lastContactY = getTileY();
            lastContactState = getPrevMode();
            return true;
        }

        super.target = findTarget(objects.groupUpperK);
        if (super.target != null) {
            lastContactX = super.target.getTileX();
            lastContactY = getTileY();
            lastContactState = getPrevMode();
            return true;
        }

        super.target = findTarget(objects.groupUpperP);
        if (super.target != null) {
            return true;
        }

        super.target = findTarget(objects.groupUpperQ);
        if (super.target != null) {
            return true;
        }

        return false;
    }

    private void recordLast() {
        lastContactX = getTileX();
        lastContactY = getTileY();
        lastContactState = getPrevMode();
    }

    /**
     * Shared by the idle modes 1, 3 and 4. Jumps come first. A fresh press runs at runSpeed, while
     * a held key walks at walkSpeed, or crawls under a low ceiling. Down steps onto a lever or
     * crouches, and fire tries the interactions in a fixed order until one takes it.
     */
    private void handleEncounter() {
        if (handleRelease()) {
            return;
        }

        if (BaseCanvas.keyInput.isPressed(keyLeft)) {
            if (isLowCeilingAhead(false)) {
                setModeAndHeading((byte) 15, (byte) 3);
                return;
            }
            setModeAndHeading((byte) 5, (byte) 3);
            tryMoveAlong(-runSpeed, 1);
        } else if (BaseCanvas.keyInput.isPressed(keyRight)) {
            if (isLowCeilingAhead(true)) {
                setModeAndHeading((byte) 15, (byte) 4);
                return;
            }
            setModeAndHeading((byte) 5, (byte) 4);
            tryMoveAlong(runSpeed, 1);
        } else if (BaseCanvas.keyInput.isHeld(keyLeft)) {
            if (isLowCeilingAhead(false)) {
                setModeAndHeading((byte) 15, (byte) 3);
                return;
            }
            setModeAndHeading((byte) 5, (byte) 3);
            tryMoveAlong(-walkSpeed, 1);
        } else if (BaseCanvas.keyInput.isHeld(keyRight)) {
            if (isLowCeilingAhead(true)) {
                setModeAndHeading((byte) 15, (byte) 4);
                return;
            }
            setModeAndHeading((byte) 5, (byte) 4);
            tryMoveAlong(walkSpeed, 1);
        } else if (BaseCanvas.keyInput.isPressed(keyDown)) {
            if (tryFightNpc()) {
                return;
            }
            setMode((byte) 14);
        } else if (BaseCanvas.keyInput.isPressed(keyFire)) {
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
     * Fires the trigger the hero stands on, which is the type 31 target that canFinish found, when
     * canTrigger allows it.
     */
    private boolean tryPendingEvent() {
        if (super.target == null) {
            return false;
        }

        if (super.target.getType() != 31) {
            return false;
        }

        Trigger trigger = (Trigger) super.target;
        if (!trigger.canTrigger(this)) {
            return false;
        }

        trigger.onHit(this);
        return true;
    }

    /**
     * For the first triggered platform, handleCollision is used when the platform has a
     * requirement and handleExit when it has none. A result of false moves on to the next
     * platform.
     */
    private boolean tryActiveInteraction() {
        Vector interactives = LevelData.getInstance().groupUpperG;
        int count = interactives.size();
        for (int i = 0; i < count; i++) {
            boolean handled = false;
            Platform interactive = (Platform) interactives.elementAt(i);
            if (interactive.isTriggeredBy(this)) {
                if (!interactive.hasNoRequirement()) {
                    handled = interactive.handleCollision(this);
                } else {
                    handled = interactive.handleExit(this);
                }
            }
            if (handled) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only active stages the hero triggers are tried, and the first tryAdvance that succeeds ends
     * the scan.
     */
    private boolean tryPassiveInteraction() {
        Vector levers = LevelData.getInstance().groupUpperL;
        int count = levers.size();
        for (int i = 0; i < count; i++) {
            boolean handled = false;
            Stage stage = (Stage) levers.elementAt(i);
            if (stage.isTriggeredBy(this) && stage.isActive()) {
                handled = stage.tryAdvance(this);
            }

            if (handled) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mode 43, landing: a held direction runs at once at runSpeed, otherwise the mode settles into
     * idle.
     */
    private void handleLanding() {
        if (handleRelease()) {
            return;
        }

        if (BaseCanvas.keyInput.isPressedOrHeld(keyLeft)) {
            setModeAndHeading((byte) 5, (byte) 3);
            tryMoveAlong(-runSpeed, 1);
        } else if (BaseCanvas.keyInput.isPressedOrHeld(keyRight)) {
            setModeAndHeading((byte) 5, (byte) 4);
            tryMoveAlong(runSpeed, 1);
        } else {
            tryAdvance((byte) 1);
        }
    }

    /**
     * Mode 34 moves to mode 40 once its animation ends.
     */
    private void handleCheer() {
        if (sprite.isLastStep()) {
            setMode((byte) 40);
        }
    }

    private boolean tryUseTrap() {
        Vector traps = LevelData.getInstance().groupUpperE;
        int count = traps.size();
        for (int i = 0; i < count; i++) {
            Gate trap = (Gate) traps.elementAt(i);
            if (trap.canPassFront(this)) {
                enterGate(trap);
                return true;
            }
        }

        return false;
    }

    /**
     * Plays the sound of the first drop whose canUse holds.
     */
    private boolean tryDropInteraction() {
        Vector drops = LevelData.getInstance().groupU;
        int count = drops.size();
        for (int i = 0; i < count; i++) {
            TimedSoundEntity drop = (TimedSoundEntity) drops.elementAt(i);
            if (drop.canUse(this)) {
                drop.playSound();
                return true;
            }
        }

        return false;
    }

    private void handleGate() {
        switch (getPrevMode()) {
            case 24:
                handleGateEnter();
                break;

            case 35:
                handleGateExit();
                break;

            default:
                break;
        }
    }

    /**
     * When the entry animation ends, starts the timeline named by the gate's key id. The gate's
     * isLocked value becomes the timeline's reversed flag.
     */
    private void handleGateEnter() {
        if (!sprite.isLastStep()) {
            return;
        }

        Gate dropper = (Gate) LevelData.getInstance().findObject(37, selectedId);
        boolean approaching = dropper.isLocked();
        short timelineId = dropper.getKeyId();
        TimelinePlayer timeline = (TimelinePlayer) LevelData.getInstance()
                .findObject(38, timelineId);
        if (timeline != null) {
            beginTimeline(timeline, getHeading(), true, approaching);
        }
    }

    /**
     * Mode 24 under action 7 plays the entry animation, and handleGateEnter takes over from there.
     */
    public void enterGate(Gate dropper) {
        dropper.moveToFront(this);
        setMode((byte) 24);
        setAction((byte) 7);
        setSelectedId(dropper.getId());
        StageController.getInstance().onInteract();
    }

    public void exitGate(Gate dropper, byte direction) {
        dropper.moveToBack(this);
        setModeAndHeading((byte) 35, direction);
        setAction((byte) 7);
    }

    /**
     * When the exit animation ends, steps clear of the gate and starts falling.
     */
    private void handleGateExit() {
        if (!sprite.isLastStep()) {
            return;
        }

        computeOffset();
        setAction((byte) 2);
        setMode((byte) 8);
    }

    /**
     * Steps 30 pixels forward and 11 down. Facing 3 from (200, 100), the hero moves to (170, 111).
     */
    private void computeOffset() {
        int offsetX = 30;
        int offsetY = 11;
        if (getHeading() == 3) {
            offsetX = -offsetX;
        }

        setTilePos(
                offsetX + getTileX(),
                offsetY + getTileY());
    }

    private void handleTimeline() {
        switch (getPrevMode()) {
            case 27:
                // Mode 27 settles into 25 when tryAdvance allows it.
                tryAdvance((byte) 25);
                break;

            default:
                break;
        }

        // Every gate reporting canPassBack is handled. endTimeline runs only when the selected
        // timeline exists.
        TimelinePlayer timeline = (TimelinePlayer) LevelData.getInstance().findObject(38, selectedId);
        Vector gates = LevelData.getInstance().groupUpperE;
        for (int i = 0; i < gates.size(); i++) {
            Gate gate = (Gate) gates.elementAt(i);
            if (gate.canPassBack(this)) {
                if (timeline != null) {
                    endTimeline(timeline);
                }
                exitGate(gate, getHeading());
            }
        }
    }

    /**
     * An entering timeline uses mode 26 and a leaving one uses mode 25. The timeline id is kept
     * for handleTimeline.
     */
    public void beginTimeline(TimelinePlayer timeline, byte direction, boolean entering, boolean reversed) {
        timeline.start(this, entering, reversed);
        setModeAndHeading(entering ? (byte) 26 : (byte) 25, direction);
        setAction((byte) 5);
        setSelectedId(timeline.getId());
    }

    /**
     * Stops the timeline and clears selectedId.
     */
    public void endTimeline(TimelinePlayer timeline) {
        timeline.onStop();
        clearPlaceholder();
    }

    private boolean collectBlocked(Rect checkRect) {
        Vector triggers = LevelData.getInstance().groupJ;
        for (int i = 0; i < triggers.size(); ++i) {
            TriggerObject obj = (TriggerObject) triggers.elementAt(i);
            if (checkRect.intersects(obj.getBounds()) && obj.tryTrigger()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true whenever a jump key was pressed, even when the press was used for a trigger or
     * a lever. Jump-left and jump-right also move at jumpSpeedX, while a plain jump goes straight
     * up.
     */
    private boolean handleRelease() {
        boolean released = true;
        if (BaseCanvas.keyInput.isPressed(keyJumpLeft)) {
            setModeAndHeading((byte) 7, (byte) 3);
            moveBackToward(jumpSpeedX, jumpHeight);
        } else if (BaseCanvas.keyInput.isPressed(keyJumpRight)) {
            setModeAndHeading((byte) 7, (byte) 4);
            moveBackToward(jumpSpeedX, jumpHeight);
        } else if (BaseCanvas.keyInput.isPressed(keyJump)) {
            if (tryPendingEvent()) {
                return true;
            }
            if (tryEncounterNpc()) {
                return true;
            }
            setMode((byte) 7);
            moveBackToward(0, jumpHeight);
        } else {
            released = false;
        }

        return released;
    }

    /**
     * Mode 5, walking at walkSpeed plus speedBonus. Pressing against the heading only turns, into
     * mode 1, and a low ceiling ahead switches to the crawl.
     */
    private void handleWalkRight() {
        if (handleRelease()) {
            return;
        }

        if (BaseCanvas.keyInput.isPressedOrHeld(keyLeft)) {
            if (isLowCeilingAhead(false)) {
                setModeAndHeading((byte) 15, (byte) 3);
                return;
            }

            if (getHeading() != 3) {
                setModeAndHeading((byte) 1, (byte) 3);
                return;
            }

            tryMoveAlong(-walkSpeed - speedBonus, 1);
        } else if (BaseCanvas.keyInput.isPressedOrHeld(keyRight)) {
            if (isLowCeilingAhead(true)) {
                setModeAndHeading((byte) 15, (byte) 4);
                return;
            }

            if (getHeading() != 4) {
                setModeAndHeading((byte) 1, (byte) 4);
                return;
            }

            tryMoveAlong(walkSpeed + speedBonus, 1);
        } else {
            setMode((byte) 1);
        }

        // Down while walking starts slide state 31, limited by advanceBy.
        if (BaseCanvas.keyInput.isPressed(keyDown)) {
            advanceBy(walkSpeed, Actor2.DEFAULT_MODE);
            setMode((byte) 31);
        }
    }

    /**
     * Starts a jump. With height 30 and jumpBonus 5, dy is -35, and dx takes its sign from the
     * heading. The jump keys are cleared so one press gives one jump.
     */
    public void moveBackToward(int targetX, int targetY) {
        int height = targetY + jumpBonus;
        int dx = Actor2.applyDirSign(targetX, getHeading());
        int dy = -height;
        velocityX = FixedMath.toFixed(0L);
        velocityY = FixedMath.parse(jumpDamping);
        moveTo(dx, dy);
        BaseCanvas.keyInput.clearKeys(keyJumpLeft | keyJumpRight | keyJump);
        // Clearing busyFlag lets updateAirState grab levers again; leaveLever sets it back right
        // after this call.
        busyFlag = false;
    }

    /**
     * Action 2, airborne. Input applies only when the hero is neither hurt nor dead and not in
     * mode 17. Fire turns into the dive through handleCheck, and left or right sets the speed to
     * jumpSpeedX. Holding jump, outside fall mode 8, lowers the first move limit by velocityY.
     * Physics, air-state changes and stomp or head hits follow.
     */
    private void handleMapCommand() {
        byte col = getHeading();
        byte action = getPrevMode();
        long targetX = FixedMath.toFixed(Actor2.TURN_LEFT);
        if (!isStuck() && action != 17) {
            boolean jumpHeld = isJumpHeld();
            if (handleCheck()) {
                return;
            }
            if (jumpHeld) {
                if (isLocked()) {
                    return;
                }
                if (action != 8) {
                    targetX -= velocityY;
                }
            }
            if (BaseCanvas.keyInput.isPressedOrHeld(keyLeft)) {
                if (col != 3) {
                    setHeading((byte) 3);
                }

                setPixelX(-jumpSpeedX);
            } else if (BaseCanvas.keyInput.isPressedOrHeld(keyRight)) {
                if (col != 4) {
                    setHeading((byte) 4);
                }

                setPixelX(jumpSpeedX);
            }
        }

        setMoveLimits((int) FixedMath.floor(targetX), Actor2.TURN_AROUND);
        stepMove();
        updateAirState((byte) 7, (byte) 8, (byte) 43);
        updateAttack();
    }

    /**
     * Jump counts as held only outside the locked modes 9 and 10.
     */
    private boolean isJumpHeld() {
        boolean held = false;
        if (!isLocked() && BaseCanvas.keyInput.isPressedOrHeld(keyJump)) {
            held = true;
        }
        return held;
    }

    /**
     * state is the rising mode, direction the falling mode and nextState the landing mode. Rising:
     * a ceiling zeroes the vertical speed, and reaching the top turns state into direction.
     * Falling: a ledge grab, a lever grab, a wall and a floor are checked in that order.
     */
    protected void updateAirState(byte state, byte direction, byte nextState) {
        byte curMode = getPrevMode();
        if (getPrevPixelY() < 0) {
            if (blockedAfter) {
                setPixelY(0);
            }
            if (getPixelY() >= 0 && curMode == state) {
                setMode(direction);
            }
        } else {
            if (hasHeadroomLarge()) {
                setPixelY(0);
                startWait();
                return;
            }

            // busyFlag blocks grabbing a lever right after leaving one; see leaveLever and
            // handleSkipRoute.
            if (!busyFlag) {
                if (tryWander()) {
                    setPixelY(0);
                    return;
                }
            }

            // It runs before the wall and floor checks; the body is empty.
            prepareLanding(nextState);
            if (blockedBefore) {
                setPixelX(0);
                if (!isStuck() && curMode != direction) {
                    setMode(direction);
                }
            }

            if (blockedAfter) {
                busyFlag = false;
                setAction((byte) 1);
                if (!isStuck()) {
                    setMode(nextState);
                }
                finishMove();
            }
        }
    }

    private void prepareLanding(byte mode) {
    }

    /**
     * A strength of 0 causes no shake.
     */
    public void shake(int strength) {
        if (strength != 0) {
            StageController.getInstance().shake(strength, false);
        }
    }

    public boolean isPlayable() {
        if (!isDead() && isAlive()) {
            return true;
        }
        return false;
    }

    /**
     * Mode 12 is hurt and mode 13 is dead.
     */
    public boolean isStuck() {
        byte mode = getPrevMode();
        if (mode != 13 && mode != 12) {
            return false;
        }
        return true;
    }

    public boolean isDead() {
        if (getPrevMode() == 13) {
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

    public boolean isInCannon() {
        if (getAction() == 4) {
            return true;
        }
        return false;
    }

    /**
     * Fire in the air, outside the locked modes, stops the vertical speed, spawns effect 10 and
     * enters mode 9. The fire press is cleared so it does not act again this frame.
     */
    private boolean handleCheck() {
        if (!isLocked() && BaseCanvas.keyInput.isPressed(keyFire)) {
            setPixelY(0);
            spawnEffect((byte) 10);
            setMode((byte) 9);
            BaseCanvas.keyInput.clearPressed(keyFire);
            return true;
        }
        return false;
    }

    /**
     * Modes 9 and 10 block jump holding, dives and attacks.
     */
    protected boolean isLocked() {
        byte mode = getPrevMode();
        if (mode != 10 && mode != 9) {
            return false;
        }
        return true;
    }

    /**
     * Not ready while invincibility counts down, while the overlay is shown, or while
     * isBlockedAction holds.
     */
    public boolean isReady() {
        if (countdownActive) {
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
     * Blocked in actions 4, 5, 7, 8, 11 and 12 and in game mode 2. Outside those, blocked only in
     * mode 16 or when the hero is not alive.
     */
    private boolean isBlockedAction() {
        byte action = getAction();
        if (action != 4 && action != 5 && action != 7 && action != 8 && action != 11 && action != 12
                && StageController.getInstance().getGameMode() != 2) {
            if (getPrevMode() == 16) {
                return true;
            }

            if (!isAlive()) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Like isBlockedAction, but only actions 4, 5 and 7 block it, so the hero can interact while
     * launched or bouncing.
     */
    public boolean canInteract() {
        if (StageController.getInstance().getGameMode() == 2) {
            return false;
        }

        byte action = getAction();
        if (action == 4 || action == 5 || action == 7) {
            return false;
        }

        if (getPrevMode() == 16) {
            return false;
        }

        if (!isAlive()) {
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
        changeState(damage, true);
    }

    /**
     * A carried level absorbs the hit. At level 3 with damage 2, one level is scattered and hp
     * stays the same. At level 0 with hp 1 and damage 1, hp reaches 0: a buff heals through
     * resetBuffs, otherwise the hero enters mode 13. Any survivor gets invincibleTime, and force
     * lets a zero-damage hit still cost a level.
     */
    public void changeState(int damage, boolean force) {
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
            StageController.getInstance().startBorderFlash();
        }

        if (getHp() > 0) {
            // The hurt mode is skipped while on a lever, so the climb is not broken.
            if (isNotSelected()) {
                setMode((byte) 12);
            }
            setCountdown(invincibleTime);
        } else if (hasBuff()) {
            resetBuffs();
        } else {
            setMode((byte) 13);
            clearCountdown();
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
     * Clamps to 0..maxLevel. 18 plus 5 gives 20 and 1 minus 3 gives 0. The value before the change
     * is kept in previousLevel.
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
        int baseX = getTileX();
        int baseY = getTileY();
        int height = getBounds().height / 2;
        int count = Math.min(level, currentLevel);
        for (int i = 0; i < count; i++) {
            int offsetX = 0;

            // Each projectile starts between one and two half-heights above the feet. dir runs
            // from -5 to 5, and a negative dir picks kind 3, otherwise kind 4.
            int offsetY = -(RandomUtil.nextInRange(0, height) + height);
            int dir = RandomUtil.nextInt(11) - 5;
            int speed = RandomUtil.nextInRange(4, 9);
            int kind = dir < 0 ? 3 : 4;
            GameData.getInstance().spawnProjectile(
                    baseX + offsetX,
                    baseY + offsetY,
                    (byte) kind,
                    Math.abs(dir),
                    Math.abs(speed));
        }

        // Only the number actually scattered is removed, so a count of 5 at level 2 removes 2.
        if (count > 0) {
            removeLevel(count);
        }
    }

    private void updateHud() {
        StageController.getInstance().updateMoney();
    }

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
     * When all three slots are taken, the item is not stored.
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
     * The previous key item goes back to the bag before the swap. StageController is then told
     * that the old key is used and the new one obtained. An id of 0 unequips.
     */
    public void equipItem(int itemId) {
        prevTargetId = targetId;
        if (targetId != 0) {
            StageObject data = ItemRegistry.getInstance().getItem(
                    targetId);
            BagScreen.getInstance().tryPlace(data, 1);
        }

        targetId = itemId;
        if (prevTargetId != 0) {
            StageController.getInstance().useKey(prevTargetId);
        }
        if (targetId != 0) {
            StageController.getInstance().obtainKey(targetId);
        }
    }

    public void clearTarget() {
        StageController.getInstance().useKey(targetId);
        targetId = 0;
    }

    /**
     * Sets the key during load without telling the bag or StageController.
     */
    public void initTarget(int itemId) {
        prevTargetId = 0;
        targetId = itemId;
    }

    public int getTargetId() {
        return targetId;
    }

    private void updateHeldKey() {
        StageController.getInstance().setHeldKey(targetId);
    }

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

    /**
     * Switches the sprite and reapplies the current mode and heading so the new sprite shows the
     * right frame.
     */
    public void selectCourse(int courseId) {
        selection = courseId;
        applyCourse(courseId);
        applyModeAndHeading(getPrevMode(), getHeading());
    }

    /**
     * The suit id picks an image set and a sprite set, which become GameData's player ids before
     * loadPlayerImages. Index 0 is used because both lists are replaced with one element each.
     */
    public void applyCourse(int courseId) {
        GameData data = GameData.getInstance();
        int countryId = mapWorldToRows(courseId);
        int areaId = mapWorldToCols(courseId);
        int countryIndex = countryId - 1;
        int areaIndex = areaId - 1;
        GameData.getInstance().playerIds = new short[] { (short) countryId };
        GameData.getInstance().playerSpriteIds = new short[] { (short) areaId };
        GameData.getInstance().loadPlayerImages();
        setSprite(data.playerImages[countryIndex], data.playerSprites[areaIndex]);
    }

    public void setSelection(int courseId) {
        selection = courseId;
    }

    public int getSelection() {
        return selection;
    }

    public boolean checkCourse(int courseId) {
        if (courseId == LevelInfo.qingSeXieKey) {
            int granted = 1;
        } else if (courseId == LevelInfo.fenSeXieKey) {
            isAreaComplete(1);
        } else if (courseId == LevelInfo.huangSeXieKey) {
            isAreaComplete(2);
        } else if (courseId == LevelInfo.tuZiZhuangKey) {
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

    /**
     * A nonzero buff shows effect 5, which repeats forever.
     */
    public void selectBuff(int buffId) {
        activeBuffId = buffId;
        if (activeBuffId != 0) {
            startTimerEffect();
        }
    }

    /**
     * Looks for the slot holding activeBuffId, and does nothing when none matches. Otherwise it heals by
     * that item's heal amount, replaces effect 5 with 6, and frees the slot.
     */
    public void resetBuffs() {
        int index = -1;
        int i = 0;
        while (i < buffs.length) {
            if (buffs[i] == activeBuffId) {
                index = i;
                break;
            }
            i++;
        }

        if (index == -1) {
            return;
        }

        heal(ItemRegistry.getInstance().getItem(activeBuffId).getHealAmount());
        ObjectManager.getInstance().finishType((byte) 5);
        ObjectManager.getInstance().createEffect((byte) 6, getHeading(), this);
        buffs[index] = 0;
        activeBuffId = 0;
    }

    public void setBuffId(int buffId) {
        activeBuffId = buffId;
    }

    /**
     * Shows the buff effect again, for example after a HUD refresh.
     */
    private void updateMount() {
        if (activeBuffId == 0) {
            return;
        }

        startTimerEffect();
    }

    private void startTimerEffect() {
        ObjectManager.getInstance().createEffect((byte) 5, getHeading(), this).setRepeats(-1);
    }

    /**
     * False in the gate, timeline and selector modes and actions, and in modes 16, 20, 21, 39 and
     * 61.
     */
    public boolean isFree() {
        byte mode = getPrevMode();
        if (mode == 24 || mode == 35 || isInGate() || isInTimeline() || isInCannon() || mode == 16 || mode == 28
                || mode == 20 || mode == 21 || mode == 39 || mode == 61) {
            return false;
        }

        return true;
    }

    /**
     * area runs from 1 to 3, and any other value is ignored. The flag goes into the first empty
     * slot of its area and is not stored when all three are full.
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
        addFlag(flag, StageController.getInstance().worldId);
    }

    /**
     * True once all three slots of the area are nonzero. An area outside 1 to 3 returns false.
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
     * area must be 1 to 3, because it is used as an index without a check.
     */
    public int[] getFlags(int area) {
        return flags[area - 1];
    }

    /**
     * Called when mode act is entered. It sets the animation frame and any per-mode setup such as
     * timers, effects or the charge values. For mode 18, a second argument of 4 selects frame 35,
     * any other value frame 41.
     */
    protected void applyState(byte act, byte mode) {
        switch (act) {
            case 1:
                sprite.setFrame(5);
                setTimer(25);
                break;

            case 3:
                sprite.setFrame(6);
                break;

            case 4:
                sprite.setFrame(7);
                break;

            case 5:
                sprite.setFrame(0);
                break;

            case 6:
                sprite.setFrame(5);
                break;

            case 7:
                sprite.setFrame(1);
                break;

            case 8:
                sprite.setFrame(2);
                break;

            case 9:
                sprite.setFrame(3);
                StageController.getInstance().markTutorialDone((byte) 1);
                break;

            case 10:
                sprite.setFrame(4);
                break;

            case 12:
                sprite.setFrame(37);
                break;

            case 13:
                sprite.setFrame(25);
                break;

            case 14:
                sprite.setFrame(9);
                break;

            case 15:
                sprite.setFrame(10);
                break;

            case 16:
                sprite.setFrame(11);
                break;

            case 17:
                sprite.setFrame(12);
                break;

            case 18:
                if (mode == 4) {
                    sprite.setFrame(35);
                    break;
                }
                sprite.setFrame(41);
                break;

            case 19:
                sprite.setFrame(13);
                break;

            case 20:
                sprite.setFrame(15);
                spawnEffect((byte) 12);
                break;

            case 21:
                sprite.setFrame(36);
                spawnEffect((byte) 11);
                break;

            case 22:
                sprite.setFrame(19);
                break;

            case 23:
                sprite.setFrame(20);
                break;

            case 24:
                sprite.setFrame(11);
                break;

            case 25:
                sprite.setFrame(24);
                break;

            case 26:
                sprite.setFrame(22);
                break;

            case 27:
                sprite.setFrame(23);
                break;

            case 28:
            case 50:
                sprite.setFrame(29);
                break;

            case 29:
                sprite.setFrame(28);
                break;

            case 30:
                sprite.setFrame(16);
                chargeGrowth = FixedMath.parse(Hero.chargeStep);
                damage = chargeSpeed;
                break;

            case 31:
                sprite.setFrame(9);
                break;

            case 32:
                sprite.setFrame(17);
                break;

            case 33:
                sprite.setFrame(18);
                break;

            case 34:
                sprite.setFrame(17);
                break;

            case 35:
                sprite.setFrame(14);
                break;

            case 37:
                sprite.setFrame(21);
                break;

            case 38:
                sprite.setFrame(17);
                break;

            case 39:
                sprite.setFrame(21);
                break;

            case 40:
                sprite.setFrame(21);
                break;

            case 41:
                sprite.setFrame(31);
                break;

            case 42:
                sprite.setFrame(32);
                break;

            case 43:
                sprite.setFrame(30);
                break;

            case 44:
                sprite.setFrame(27);
                break;

            case 45:
                sprite.setFrame(28);
                break;

            case 51:
                sprite.setFrame(33);
                break;

            case 52:
                sprite.setFrame(34);
                break;

            case 53:
                sprite.setFrame(38);
                break;

            case 54:
                sprite.setFrame(40);
                setTimer(5);
                break;

            case 55:
                sprite.setFrame(39);
                break;

            case 56:
                sprite.setFrame(26);
                break;

            case 60:
                sprite.setFrame(9);
                break;

            case 61:
                sprite.setFrame(29);
                break;

            default:
                break;
        }

        updateFrameOffset(act);
        // Most modes realign the frame with adjustFrameBack. Mode 18 instead resets its frame data
        // and padding, and the lever and timeline modes 22, 23, 25 and 33 keep their placement.
        switch (act) {
            case 18:
                sprite.setCurrentFrameData(0);
                mover.setPadding(0);
                break;

            case 22:
            case 23:
            case 25:
            case 33:
                break;

            default:
                adjustFrameBack(mode);
                break;
        }
    }

    /**
     * Mode 39 adds a progress bar, and the overlay is drawn only while isBlockedAction is false.
     */
    public void render(Graphics g) {
        super.render(g);
        if (getPrevMode() == 39) {
            drawProgress(g);
        }

        if (!isBlockedAction()) {
            drawFrame(g);
        }
    }

    /**
     * The fill is the percentage of steps played. Step 4 of 10 gives (4 + 1) * 100 / 10 = 50.
     */
    private void drawProgress(Graphics g) {
        int total = sprite.getStepCount();
        int progress = (sprite.getStep() + 1) * 100 / total;

        Rect rect = sprite.makeCurrentFrame();
        ObservableBox camera = Actor2.map.getTarget();
        rect.x = camera.toScreenX(rect.x);
        rect.y = camera.toScreenY(rect.y);
        Dialog.fillOrHatch(g, rect.x, rect.y, rect.width, rect.height, 0, progress,
                true);
    }

    public boolean isCrawling() {
        byte mode = getPrevMode();
        if (mode != 14 && mode != 15) {
            return false;
        }
        return true;
    }

    /**
     * Crawl modes 14 and 15 use limitRight, launch modes 17 to 19 limitBottom, timeline modes 25
     * to 27 limitTop, and all others limitLeft.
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

        trimFrame(offset);
    }

    public Rect getBodyRect() {
        return offsetRect(bounds);
    }

    private void initBounds() {
        if (bounds == null) {
            bounds = new Rect(-(widthSetting >> 1), -heightSetting,
                    widthSetting, heightSetting);
        }
    }

    /**
     * Rows of four units, rounded up. A maxHpSetting of 10 gives 2 full rows and a remainder of 2,
     * so 3 rows.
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
        // With a value of 10 and 3 rows the result is 4, 4, 2. With a value of 8 it is 4, 4, 0,
        // because the partial cell gets 0.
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

    /**
     * Every hp change goes through setHp and refreshSlots, so the HUD bars stay in step.
     */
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
     * The arrays are sized on first use from maxHpSetting, so loadLevelData must already have run.
     */
    private void refreshSlots() {
        if (tileRowCounts == null || tileColCounts == null) {
            allocSlots();
        }

        fillRows(hp, tileRowCounts);
        fillRows(lastHp, tileColCounts);
        StageController.getInstance().updateHpBars(tileRowCounts, tileColCounts);
    }

    /**
     * Pushes hp, the held key, the buff effect and money to the HUD, for example after a restore.
     */
    public void refreshHud() {
        refreshSlots();
        updateHeldKey();
        updateMount();
        updateHud();
    }

    public void addMoney(int delta) {
        // The world record's second long keeps its money total; the first is its play time.
        // The running total takes delta as given, even when setMoney clamps the balance.
        StageController.getInstance().currentLevelData.experience += delta;
        setMoney(mapRow2 + delta);
    }

    /**
     * setMoney stops the balance at 0, so spending more than is held leaves 0.
     */
    public void spendMoney(int delta) {
        setMoney(mapRow2 - delta);
    }

    /**
     * splitMoney breaks the balance into three parts. The last two become two-digit arrays, and
     * the first a digit array of any length.
     */
    private void refreshMapTiles() {
        int[] coords = BagScreen.splitMoney(mapRow2);
        colFrames = RandomUtil.toDigits(coords[2], 2);
        rowFrames = RandomUtil.toDigits(coords[1], 2);
        depthFrames = RandomUtil.toDigitArray(coords[0]);
    }

    public void setMoney(int sectionId) {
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

    /**
     * Starts a scripted command from its code: 100 walk, 101 jump, 105 climb, 106 run and 107
     * mode.
     */
    public void onCommandStart(Position command) {
        switch (command.x) {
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
                runCommand(command);
                break;

            case 107:
                applyCommandMode(command);
                break;

            default:
                break;
        }
    }

    /**
     * Advances a scripted command by one tick and returns true when it is finished.
     */
    public boolean canRunCommand(Position command) {
        incrementIdle();
        setIdle(false);
        boolean finished = false;
        switch (command.x) {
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
                finished = isCommandDone(command);
                break;

            case 107:
                finished = canStartCommand(command);
                break;

            default:
                break;
        }

        refreshIfIdle(finished);
        return finished;
    }

    protected void updateActive() {
        if (isAlive()) {
            setVisible(true);
            resetTimer();
        }
    }

    private void prepareTurn() {
        setMoveLimits(Actor2.TURN_LEFT, Actor2.TURN_AROUND);
        stepMove();
        updateAirState((byte) 7, (byte) 8, (byte) 43);
    }

    /**
     * values[0] is the target x that runWalk compares against, and values[2] the limit passed to
     * isMoveReached.
     */
    public Position createWalkCommand(int state, int direction, int timeout) {
        Position command = new Position(100);
        command.values = new int[3];
        command.values[0] = state;
        command.values[1] = direction;
        command.values[2] = timeout;
        return command;
    }

    /**
     * Faces the target from the ground: 4 when at or left of the target x, 3 otherwise.
     */
    private void beginWalk(Position command) {
        if (getAction() == 1) {
            setModeAndHeading((byte) 5, getTileX() <= command.values[0] ? (byte) 4 : (byte) 3);
        }
    }

    /**
     * A fall first runs air physics and re-aims the walk on landing. Reaching the target snaps x
     * to it exactly and goes idle.
     */
    private boolean runWalk(Position command) {
        boolean finished = false;
        switch (getAction()) {
            case 1: {
                int targetX = command.values[0];
                finished = isMoveReached(targetX, command.values[2]);
                if (finished) {
                    setMode((byte) 1);
                    setTileX(targetX);
                }
                finishMove();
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

    /**
     * values[0] is the target y, values[1] the speed and values[2] the direction: 1 climbs up, 2
     * climbs down.
     */
    public Position createClimbCommand(int state, int direction, byte param) {
        Position command = new Position(105);
        command.values = new int[3];
        command.values[0] = state;
        command.values[1] = direction;
        command.values[2] = param;
        return command;
    }

    private void beginClimb(Position command) {
        setMode((byte) 22);
    }

    /**
     * From y 200 with target 150 and direction 1, the hero climbs up until y is 150 or less, then
     * snaps to 150 and finishes. A lever that no longer resolves also ends the command.
     */
    private boolean runClimb(Position command) {
        int targetIndex = command.values[0];
        int speed = command.values[1];
        byte direction = (byte) command.values[2];
        int col = getTileY();
        if (col > targetIndex && direction == 1) {
            moveBackward(speed);
        } else if (col < targetIndex && direction == 2) {
            moveForward(speed);
        }

        handleFlags();
        Ladder trigger = (Ladder) LevelData.getInstance().findObject(36,
                selectedId);
        if (trigger == null) {
            return true;
        }

        if (col > targetIndex) {
            int pos = getTileY();
            if (pos <= targetIndex) {
                setTileY(targetIndex);
                return true;
            }
        } else if (col < targetIndex) {
            int pos = getTileY();
            if (pos >= targetIndex) {
                setTileY(targetIndex);
                return true;
            }
        }

        return false;
    }

    /**
     * values[0] is the heading and values[1] and values[2] the jump speed and height.
     */
    public void beginJumpCommand(Position command) {
        byte state = (byte) command.values[0];
        int vx = command.values[1];
        int vy = command.values[2];
        setModeAndHeading((byte) 7, state);
        moveBackToward(vx, vy);
    }

    /**
     * Finishes on landing (action 1) or on a stomp (action 12 in mode 51).
     */
    public boolean runJumpCommand(Position command) {
        boolean finished = false;
        switch (getAction()) {
            case 1:
                finished = true;
                finishMove();
                break;

            case 2:
                prepareTurn();
                updateAttack();
                if (getAction() == 12 && getPrevMode() == 51) {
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
        spawnId = dis.readByte();
    }

    /**
     * Copies the save record into the fields. mp becomes the overlay duration, gold the money,
     * experience the level, bonus the held key and steps the active buff. Each array copy takes as
     * many entries as the hero's own array holds.
     */
    private void restoreStateFields(PlayerSaveState state) {
        playTime = state.savedTime;
        maxHp = state.maxHp;
        setHp(state.hp);
        startEffect(state.mp);
        setMoney(state.gold);
        setLevel(state.experience);
        System.arraycopy(state.equipment, 0, slots, 0, slots.length);
        initTarget(state.bonus);
        System.arraycopy(state.stats, 0, skills, 0, skills.length);
        setSelection(state.skillPoints);
        System.arraycopy(state.inventory, 0, buffs, 0, buffs.length);
        setBuffId(state.steps);
        for (int i = 0; i < flags.length; i++) {
            System.arraycopy(state.grid[i], 0, flags[i], 0, flags[i].length);
        }
    }

    /**
     * Fresh save using the suit qingSeXieKey and full hp from maxHpSetting, so loadLevelData must
     * already have run.
     */
    public static PlayerSaveState createDefaultSave() {
        PlayerSaveState save = new PlayerSaveState();
        save.loaded = false;
        save.level = 1;
        save.flags = 1;
        save.stageId = 0;
        save.maxHp = maxHpSetting;
        save.hp = maxHpSetting;
        int courseId = LevelInfo.qingSeXieKey;
        save.stats[0] = courseId;
        save.skillPoints = courseId;
        return save;
    }

    /**
     * stageId is stored only for worlds 4 and 5. The overlay's remaining ticks are saved as mp.
     */
    public PlayerSaveState createSave() {
        StageController controller = StageController.getInstance();
        PlayerSaveState save = new PlayerSaveState();
        save.savedTime = playTime;
        save.flags = controller.worldId;
        save.level = controller.levelId;
        if (controller.worldId == 4 || controller.worldId == 5) {
            save.stageId = controller.worldId;
        }
        save.maxHp = maxHp;
        save.hp = hp;
        save.mp = effectTimer;
        save.gold = mapRow2;
        save.experience = currentLevel;
        System.arraycopy(slots, 0, save.equipment, 0, slots.length);
        save.bonus = targetId;
        System.arraycopy(skills, 0, save.stats, 0, skills.length);
        save.skillPoints = selection;
        System.arraycopy(buffs, 0, save.inventory, 0, buffs.length);
        save.steps = activeBuffId;
        for (int i = 0; i < flags.length; i++) {
            System.arraycopy(flags[i], 0, save.grid[i], 0, flags[i].length);
        }
        return save;
    }

    /**
     * The mode is set after moveBackToward, and the current heading sets the horizontal sign.
     */
    public void jump(int speedX, int height) {
        moveBackToward(speedX, height);
        setMode((byte) 7);
    }

    public void triggerPendingEvent() {
        tryPendingEvent();
    }

    /**
     * Side 1 puts the feet at the top of the bounds, under a ceiling. Side 2 moves to the leading
     * edge, left or right by heading. Side 3 drops below by the height plus 1, and side 4 backs
     * away from the wall by the width plus 1.
     */
    private void snapToSide(byte side) {
        Rect rect = getBounds();
        byte direction = getHeading();
        if (side == 1) {
            setTileY(rect.y);
            return;
        }

        if (side == 2) {
            if (direction == 3) {
                setTileX(rect.x);
            } else if (direction == 4) {
                setTileX(rect.x + rect.width);
            }
            return;
        }

        if (side == 3) {
            int y = getTileY() + rect.height + 1;
            setTileY(y);
            return;
        }

        if (side == 4) {
            if (direction == 3) {
                setTileX(getTileX() + rect.width + 1);
            } else if (direction == 4) {
                setTileX(getTileX() - rect.width - 1);
            }
        }
    }

    /**
     * Places the effect relative to the feet: 7 at the top of the bounds, 8 two pixels lower, 9
     * fifty pixels ahead and 16 up, and 10 attached to the hero. Any other id spawns nothing.
     */
    private void spawnEffect(byte skillId) {
        Rect rect = getBounds();
        int x = getTileX();
        int y = getTileY();
        byte direction = getHeading();
        int spawnX = x;
        int spawnY = y;
        byte spawnDir = direction;
        switch (skillId) {
            case 7:
                spawnY = rect.y;
                ObjectManager.getInstance().createEffectAt(skillId, spawnDir, spawnX,
                        spawnY);
                break;

            case 8:
                spawnY = y + 2;
                ObjectManager.getInstance().createEffectAt(skillId, spawnDir, spawnX,
                        spawnY);
                break;

            case 12:
                ObjectManager.getInstance().createEffectAt(skillId, spawnDir, spawnX,
                        spawnY);
                break;

            case 10:
                ObjectManager.getInstance().createEffect(skillId, spawnDir, this);
                break;

            case 11:
                ObjectManager.getInstance().createEffectAt(skillId, spawnDir, spawnX,
                        spawnY);
                break;

            case 9:
                spawnY = y - 16;
                if (direction == 4) {
                    spawnX = x + 50;
                } else {
                    spawnX = x - 50;
                }

                ObjectManager.getInstance().createEffectAt(skillId, spawnDir, spawnX,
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
        effect.setFrame(this.effectMode);
    }

    private void loadImages() {
        MediaResource[] entries = new ResourceArchive("/r10", false).loadResources(new String[] { "e20.png", "e20.sprite" });
        effectImage = entries[0].toImage();
        effectSprite = new SpriteSheet(entries[1]);
    }

    /**
     * A duration of 0 or less shows no overlay.
     */
    public void startEffect(int duration) {
        if (duration > 0) {
            effect = new Sprite(effectImage, effectSprite);
            effectTimer = (short) duration;
            setEffectMode((byte) 0);
        }
    }

    /**
     * With a duration of 3 the timer counts 2, 1, 0, and at 0 the closing animation starts. The
     * overlay is dropped when that animation's last step plays. The opening animation turns into
     * the loop when it ends.
     */
    private void updateFrames() {
        if (effect == null) {
            return;
        }

        effectTimer--;
        if (effectTimer == 0) {
            setEffectMode((byte) 2);
        }

        effect.nextStep();
        switch (effectMode) {
            case 0:
                if (effect.isLastStep()) {
                    setEffectMode((byte) 1);
                }
                break;

            case 2:
                if (effect.isLastStep()) {
                    effect = null;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Copies the hero's current frame data so the overlay follows the hero's pose, then paints at
     * the hero's map position.
     */
    private void drawFrame(Graphics g) {
        if (effect != null) {
            if (sprite.getCurrentFrameData() != effect.getCurrentFrameData()) {
                effect.setCurrentFrameData(sprite.getCurrentFrameData());
            }
            effect.paint(g, getMapPixelX(), getMapPixelY());
        }
    }

    /**
     * Sprite index from 1 to 4 for the four suits. Any other id gives 1.
     */
    public static int mapWorldToCols(int courseId) {
        int softcap = 1;
        if (courseId == LevelInfo.qingSeXieKey) {
            softcap = 1;
        } else if (courseId == LevelInfo.fenSeXieKey) {
            softcap = 2;
        } else if (courseId == LevelInfo.huangSeXieKey) {
            softcap = 3;
        } else if (courseId == LevelInfo.tuZiZhuangKey) {
            softcap = 4;
        }
        return softcap;
    }

    /**
     * Image index, 4 for tuZiZhuangKey and 1 otherwise. As a side effect it resets jumpBonus and
     * speedBonus and sets the bonuses the suit grants, so every sprite change also changes
     * movement.
     */
    public static int mapWorldToRows(int courseId) {
        jumpBonus = 0;
        speedBonus = 0;
        int phase = 1;
        if (courseId == LevelInfo.qingSeXieKey) {
            phase = 1;
        } else if (courseId == LevelInfo.fenSeXieKey) {
            phase = 1;
            jumpBonus = ItemRegistry.getInstance().getItem(LevelInfo.fenSeXieKey).getJumpBonus();
        } else if (courseId == LevelInfo.huangSeXieKey) {
            phase = 1;
            speedBonus = ItemRegistry.getInstance().getItem(LevelInfo.huangSeXieKey).getSpeedBonus();
        } else if (courseId == LevelInfo.tuZiZhuangKey) {
            jumpBonus = ItemRegistry.getInstance().getItem(LevelInfo.tuZiZhuangKey).getJumpBonus();
            speedBonus = ItemRegistry.getInstance().getItem(LevelInfo.tuZiZhuangKey).getSpeedBonus();
            phase = 4;
        }
        return phase;
    }

    /**
     * The sprite of the saved suit, from the images GameData loaded for the level.
     */
    private void initSprite() {
        GameData data = GameData.getInstance();
        int courseId = StageController.getInstance().currentProgress.skillPoints;
        setSprite(data.playerImages[mapWorldToRows(courseId) - 1], data.playerSprites[mapWorldToCols(courseId) - 1]);
    }

    /**
     * When the animation ends: mode a while hp remains, else mode b.
     */
    private void setStateOnFinishOr(byte a, byte b) {
        if (sprite.isLastStep()) {
            setMode(getHp() > 0 ? a : b);
        }
    }

    // Only tests the rects; the caller applies the hit.
    private boolean hitTest(MovingActor target, Rect attack, Rect box, int power) {
        return attack.intersects(box);
    }
}
