/*
 * Drives a scripted actor. load reads its setup from a stream, resetLevel restores hp and position
 * and builds a six-slot action list, and tick hands that list to processCommand unless the actor
 * is hidden. Each slot is a Position whose x (501 to 506) picks the start handler in
 * onCommandStart and the completion test in canRunCommand, and whose y names the slot that
 * follows. Completion tests and changeState jump the list by setting its current index to stored
 * slot indices, so hits, remaining hp and the enraged threshold decide which step runs next.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Scripted actor driven by an action list

public class Level extends MovingActor {

    // Level identity and configuration
    public MapEntry map2;
    public SlotList actions;
    private boolean triggered;
    private short startX;
    private short startY;
    private byte speed;
    private short timeLimit;
    private short goalX;
    private short goalY;
    private short maxX;
    private int seed;
    private short spawnCount;
    private short firstActionIndex;
    private short secondActionIndex;
    private short thirdActionIndex;
    private short fourthActionIndex;
    private short fifthActionIndex;
    private short cameraX;
    private short cameraY;
    private short cameraZ;

    public Level() {
        phase = 3;
    }

    public void changeState(int damage, boolean force) {
        // Zero or negative damage is ignored unless force is set; a forced call without damage
        // still reroutes the list.
        if (damage <= 0 && !force) {
            return;
        }
        if (damage > 0) {
            subtractHp(damage);
            StageController.getInstance().showBossHit();
        }
        // If the actor survives, the list returns to the wait slot (index 1). At 0 hp or below, 50
        // money is added, the list jumps to the exit slot (index 5) and progress is saved.
        if (getHp() > 0) {
            actions.setCurrentIndex(secondActionIndex);
        } else {
            GameData.getInstance().worldMap.addMoney(50);
            actions.setCurrentIndex(fifthActionIndex);
            saveProgress();
        }
    }

    /**
     * Modes 2, 3, 4 and 6 are the ones the wait, sound, timed and exit actions set, so a level in
     * those steps never counts as ready.
     */
    public boolean isReady() {
        if (!isAlive()) {
            return false;
        }
        byte mode = getPrevMode();
        if (mode == 2 || mode == 3 || mode == 4 || mode == 6) {
            return false;
        }
        return true;
    }

    public void tick() {
        if (isHidden()) {
            return;
        }
        processCommand(actions);
    }

    /**
     * Modes 1 to 6 take their frame ids from map2.linkedIds[0] to [5]; any other value keeps the
     * current frame, and adjustFrameBack runs either way.
     */
    protected void applyState(byte c, byte adj) {
        switch (c) {
            case 1:
                sprite.setFrame(map2.linkedIds[0]);
                break;
            case 2:
                sprite.setFrame(map2.linkedIds[1]);
                break;
            case 3:
                sprite.setFrame(map2.linkedIds[2]);
                break;
            case 4:
                sprite.setFrame(map2.linkedIds[3]);
                break;
            case 5:
                sprite.setFrame(map2.linkedIds[4]);
                break;
            case 6:
                sprite.setFrame(map2.linkedIds[5]);
                break;
        }
        adjustFrameBack(adj);
    }

    // Builds action list for the level sequence; each action's y is the slot that follows it
    private void buildActions() {

        // Resulting slots: 0 is a camera pan (mode 1, distance timeLimit); 1 is wait (mode 2); 2
        // is sound (mode 3); 3 is timed command 501 (mode 4); 4 is a camera move (mode 5, distance
        // goalX, updating the target); 5 is exit (mode 6).
        actions = new SlotList(10);

        int cameraPanIndex = 0;

        Position cameraCmd = newCameraCommand((byte) 1, timeLimit, true, false);
        actions.setSlot(cameraPanIndex, cameraCmd);
        firstActionIndex = (short) cameraPanIndex;
        cameraPanIndex++;
        // Slot 0's y is its own index, and slot 4 likewise points to itself, so under the y
        // convention those steps repeat until a completion test or changeState moves the index.
        cameraCmd.y = firstActionIndex;

        int waitIndex = cameraPanIndex;

        Position waitCmd = newWaitAction((byte) 2);
        actions.setSlot(waitIndex, waitCmd);
        secondActionIndex = (short) waitIndex;
        waitIndex++;
        waitCmd.y = (short) waitIndex;

        int soundIndex = waitIndex;

        Position soundCmd = newSoundAction((byte) 3);
        // The sound slot's y is not set here. It does not need to be, because isSoundDone always
        // sets the index: computeStatus only returns 0 or 1.
        actions.setSlot(soundIndex++, soundCmd);

        // Timed Command
        Position timedCmd = newTimedCommand((short) 501, (byte) 4, -1);
        actions.setSlot(soundIndex, timedCmd);
        thirdActionIndex = (short) soundIndex;
        soundIndex++;
        timedCmd.y = (short) soundIndex;

        Position cameraCmd2 = newCameraCommand((byte) 5, goalX, true, true);
        actions.setSlot(soundIndex++, cameraCmd2); // post-inc
        // soundIndex was post-incremented on the line before, so subtracting 1 gives slot 4.
        fourthActionIndex = (short) (soundIndex - 1);
        cameraCmd2.y = fourthActionIndex;

        // End / Done
        Position endCmd = newExitAction((byte) 6);
        actions.setSlot(soundIndex, endCmd);
        fifthActionIndex = (short) soundIndex;
        soundIndex++;
        // A y of -1 marks the exit as the final step.
        endCmd.y = -1;
    }

    public void onCommandStart(Position cmd) {
        switch (cmd.x) {
            case 501:
                runCommand(cmd);
                break;
            case 502:
                runCommandFace(cmd);
                break;
            case 503:
                runCameraCommand(cmd);
                break;
            case 504:
                runWaitCommand(cmd);
                break;
            case 505:
                runSoundCommand(cmd);
                break;
            case 506:
                runExitCommand(cmd);
                break;
        }
    }

    public boolean canRunCommand(Position cmd) {
        // Idle is cleared before testing, and refreshIfIdle gets the result at the end.
        setIdle(false);
        boolean done = false;
        switch (cmd.x) {
            case 501:
                done = isCommandDone(cmd);
                break;
            case 502:
                done = isFaceDone(cmd);
                break;
            case 503:
                done = isCameraDone(cmd);
                break;
            case 504:
                done = isWaitDone(cmd);
                break;
            case 505:
                done = isSoundDone(cmd);
                break;
            case 506:
                done = isExitDone(cmd);
                break;
        }
        // While a camera command (503) runs, each poll also tests the world map actor against this
        // sprite's box via moveInRange. cameraZ is the frame id, and cameraX and cameraY are the
        // two states set on overlap.
        if (cmd.x == 503) {
            moveInRange(GameData.getInstance().worldMap, cameraZ, cameraX, cameraY, 0);
        }
        if (isAlive()) {
            updateBehavior();
        }
        refreshIfIdle(done);
        return done;
    }

    /**
     * Layout of values: [mode, distance, stay flag, update-target flag], with the booleans stored
     * as 1 or 0.
     */
    public Position newCameraCommand(byte mode, int dist, boolean stay, boolean updateTarget) {
        Position cmd = new Position(503);
        cmd.values = new int[4];
        cmd.values[0] = mode;
        cmd.values[1] = dist;
        cmd.values[2] = stay ? 1 : 0;
        cmd.values[3] = updateTarget ? 1 : 0;
        return cmd;
    }

    /**
     * The update-target flag picks which map2 triple feeds the moveInRange box and states.
     */
    private void runCameraCommand(Position cmd) {
        byte mode = (byte) cmd.values[0];
        int updateTarget = cmd.values[3] != 0 ? 1 : 0;
        setMode(mode);
        if (updateTarget != 0) {
            this.cameraX = map2.order;
            this.cameraY = map2.layer;
            this.cameraZ = map2.parentId;
        } else {
            this.cameraX = map2.height;
            this.cameraY = map2.width;
            this.cameraZ = map2.prevId;
        }
    }

    private boolean isCameraDone(Position cmd) {
        boolean done = false;
        // The distance is truncated to a short.
        short dist = (short) cmd.values[1];
        int stay = cmd.values[2] == 1 ? 1 : 0;

        byte heading = getHeading();
        // A zero or negative distance completes at once without moving.
        if (dist > 0) {
            int signedDist = Actor.applyDirSign(dist, heading);

            // Heading 4 stops at maxX and heading 3 at goalY, both converted in load. Otherwise
            // canMoveWithin or tryMoveAlong with the signed distance decides. When the step is
            // done and stay is set the actor turns around, so the pan in slot 0 reverses at each
            // end.
            if (heading == 4 && getTileX() >= maxX) {
                done = true;
            } else if (heading == 3 && getTileX() <= goalY) {
                done = true;
            } else if (canMoveWithin(signedDist)) {
                done = true;
            } else if (tryMoveAlong(signedDist, 1)) {
                done = true;
            }
            if (done && stay != 0) {
                turnAround();
            }
        } else {
            done = true;
        }

        return done;
    }

    public Position newWaitAction(byte mode) {
        Position cmd = new Position(504);
        cmd.values = new int[1];
        cmd.values[0] = mode;
        return cmd;
    }

    private void runWaitCommand(Position cmd) {
        setMode((byte) cmd.values[0]);
    }

    private boolean isWaitDone(Position cmd) {
        boolean done = false;

        // The wait ends when the sprite's current animation reaches its last step.
        if (sprite.isLastStep()) {
            done = true;
        }
        return done;
    }

    public Position newSoundAction(byte mode) {
        Position cmd = new Position(505);
        cmd.values = new int[1];
        cmd.values[0] = mode;
        return cmd;
    }

    private void runSoundCommand(Position cmd) {
        setMode((byte) cmd.values[0]);
    }

    private boolean isSoundDone(Position cmd) {
        // The status is computed before the last-step check, but it is only used once the
        // animation has ended.
        byte gen = computeStatus();
        if (!sprite.isLastStep()) {
            return false;
        }
        // Above the enraged threshold the list goes back to the pan in slot 0. At or below it, the
        // first time goes to the timed slot 3 and sets triggered, and later times go to slot 4.
        if (gen == 0) {
            actions.setCurrentIndex(firstActionIndex);
        } else if (gen == 1) {
            if (triggered) {
                actions.setCurrentIndex(fourthActionIndex);
            } else {
                actions.setCurrentIndex(thirdActionIndex);
                triggered = true;
            }
        }

        return true;
    }

    public Position newExitAction(byte level) {
        Position cmd = new Position(506);
        cmd.values = new int[1];
        cmd.values[0] = level;
        return cmd;
    }

    private void runExitCommand(Position cmd) {
        setMode((byte) cmd.values[0]);
    }

    private boolean isExitDone(Position cmd) {
        boolean done = false;
        if (sprite.isLastStep()) {
            done = true;
            // Hiding the actor makes tick skip processCommand from then on.
            setHidden(true);
            createEffect(seed);
            // The returned value is not used.
            LevelData.getInstance().isActive(spawnCount);
            onBossDefeated(1);
        }
        return done;
    }

    public boolean isEnraged() {
        return computeStatus() == 1;
    }

    private byte computeStatus() {
        // Enraged when hp is at most map2.extra percent of maxHp; cross-multiplying keeps this in
        // integers. For example, hp 30, maxHp 100 and extra 30 give 3000 <= 3000, so the result is
        // 1.
        int value = getHp() * 100 <= getMaxHp() * map2.extra ? 1 : 0;
        return (byte) value;
    }

    public void moveInRange(MovingActor source, int box, int cx1, int cx2, int prefer) {
        if (!source.isReady()) {
            return;
        }

        Rect intersect = source.getBounds();

        // The box is this sprite's frame rectangle for frame id box, variant 0.
        if (findPlayerSprite(box).intersects(intersect)) {
            exchangeWith(source, cx2, prefer);
            source.setState(cx1);
            setState(0);
            spawnCombineEffect(source);
        }
    }

    private Rect findPlayerSprite(int frameId) {
        return sprite.makeFrame(frameId, 0);
    }

    public void resetLevel() {
        // actions is only created in buildActions, so resetLevel has to run before tick. The list
        // then starts at slot 0.
        hp = maxHp;
        setAction((byte) 1);
        setModeAndHeading((byte) 1, speed);
        trimFrame(map2.nextId);
        setPosAtCell(startX, startY);
        triggered = false;
        resetLimits();
        buildActions();
        actions.setCurrentIndex(firstActionIndex);
    }

    public void load(DataInputStream in) throws IOException {
        // Stream layout: health, item id, startX, startY, speed (a short narrowed to a byte),
        // maxHp, timeLimit, goalX, goalY, maxX, an int seed and spawnCount.
        health = in.readShort();
        short id = in.readShort();
        map2 = GameData.getInstance().findItem(id);
        startX = in.readShort();
        startY = in.readShort();
        speed = (byte) in.readShort();
        maxHp = in.readShort();
        timeLimit = in.readShort();
        goalX = in.readShort();
        goalY = in.readShort();
        maxX = in.readShort();
        seed = in.readInt();
        spawnCount = in.readShort();
        // goalY and maxX are replaced by their packLevel conversions, so isCameraDone compares
        // against the converted values, not the raw ones.
        goalY = (short) StageController.packLevel(goalY, 8);
        maxX = (short) StageController.packLevel(maxX, 8);
    }

    public void render(Graphics output) {
        super.render(output);
        // The overlay is drawn after the base render, so it appears on top.
        renderOverlay(output);
    }
}
