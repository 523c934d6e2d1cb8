/*
 * A switch-linked map object that moves through four modes, each shown with its own sprite
 * sequence; afterUpdate advances the requested modes 2 and 4 to the resting modes 3 and 1. Script
 * commands 302 and 303 request those modes and finish once the resting mode is reached, while 304
 * uses the stage's switch through StageController. A stage with no positive switch id never
 * starts, completes or closes. tryAdvance either cancels the stage, which queues a menu and sets
 * game mode 2, or ends it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Stage extends TimedAction {

    private short switchId;

    public Stage() {
        type = 41;
        state = 0;
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        switchId = stream.readShort();
    }

    /**
     * The base update runs first; the stage is then placed at its current point in mode 1 with its
     * start frame, its bounds are set, and tracking begins.
     */
    public void update() {
        super.update();
        alignBottom();
        moveToCurrent();
        setMode((byte) 1);
        trimFrame(startIndex);
        updateBounds(0);
        beginTrack();
    }

    protected void afterUpdate() {
        // Modes 2 and 4 last a single afterUpdate before moving on to 3 and 1, while modes 1 and 3
        // stay.
        switch (getPrevMode()) {
            case 2:
                setMode((byte) 3);
                break;
            case 4:
                setMode((byte) 1);
                break;
        }
        trackHero();
    }

    public void render(Graphics graphics) {
        DrawUtil.pushClip(graphics);
        ObservableBox target = Actor.map.getTarget();
        Rect rect = computeScreenRect();
        rect.x = target.toScreenX(rect.x);
        rect.y = target.toScreenY(rect.y);
        // Drawing is clipped to the first frame of sequence 0 on screen; the tracker bounds are
        // drawn in black inside that clip, then the sprite. machine is drawn after the clip is
        // restored, so the clip does not limit it.
        DrawUtil.setClipRect(graphics, rect);
        graphics.setColor(0);
        target.drawBounds(graphics, tracker.getBounds());
        super.render(graphics);
        DrawUtil.popClip(graphics);
        machine.render(graphics);
    }

    private Rect computeScreenRect() {
        int end = computeEnd(0);
        int index = sprite.data.getSequenceValue(end, 0);
        return sprite.makeFrame(index, 0);
    }

    protected boolean canStart() {
        // Without a switch id the stage never starts, and it can neither finish nor complete.
        if (switchId <= 0) {
            return false;
        }
        return super.canStart();
    }

    protected boolean checkComplete() {
        if (isComplete() && switchId > 0) {
            return true;
        }
        return false;
    }

    protected boolean canClose() {
        if (switchId > 0) {
            return true;
        }
        return false;
    }

    public boolean tryAdvance(Actor2 actor) {
        boolean advanced = false;
        int fallback = 0;
        // Exactly one of cancel and end runs: cancel when canStart holds, end otherwise, which
        // includes every stage without a positive switch id.
        if (canStart()) {
            advanced = true;
        } else {
            fallback = 1;
        }
        if (advanced) {
            cancel();
        } else if (fallback != 0) {
            end();
        }
        return advanced;
    }

    protected void cancel() {
        super.cancel();
        ActionPlayer.getInstance().queueMenu(getId(), false);
        StageController.getInstance().setGameMode((byte) 2);
    }

    protected boolean matchesKind(byte kind) {
        if (kind != 1 && kind != 3) {
            return false;
        }
        return true;
    }

    protected void applyState(byte mode, byte value) {
        switch (mode) {
            case 1:
                // Modes 1 to 4 select sequences 0 to 3, and only mode 1 also rebuilds area from
                // the sprite.
                sprite.setFrame(computeEnd(0));
                area = sprite.makeSpriteAt(0);
                break;
            case 2:
                sprite.setFrame(computeEnd(1));
                break;
            case 3:
                sprite.setFrame(computeEnd(2));
                break;
            case 4:
                sprite.setFrame(computeEnd(3));
                break;
        }
    }

    private void switchToModeTwo() {
        setMode((byte) 2);
    }

    private void switchToModeFour() {
        setMode((byte) 4);
    }

    public boolean isModeThree() {
        if (getPrevMode() == 3) {
            return true;
        }
        return false;
    }

    public boolean isComplete() {
        if (getPrevMode() == 1) {
            return true;
        }
        return false;
    }

    public short getSwitchId() {
        return switchId;
    }

    public void onCommandStart(Position position) {
        // Example: 302 sets mode 2 on start, the next afterUpdate moves it to 3, and the following
        // poll finds mode 3 and reports finished.
        switch (position.x) {
            case 302:
                applyModeTwo(position);
                break;
            case 303:
                applyModeFour(position);
                break;
            case 304:
                ignoreCommand(position);
                break;
        }
    }

    public boolean canRunCommand(Position position) {
        // Each poll refreshes the frame and clears the idle flag before checking the command.
        refreshFrame();
        setIdle(false);
        boolean finished = false;
        switch (position.x) {
            case 302:
                // 302 is finished once the stage reaches mode 3, 303 once it reaches mode 1. 304
                // uses the stage's switch and finishes at once.
                finished = checkModeThree(position);
                break;
            case 303:
                finished = checkModeOne(position);
                break;
            case 304:
                finished = applySwitch(position);
                break;
        }
        return finished;
    }

    public Position createModeTwoCommand() {
        Position position = new Position();
        position.x = 302;
        return position;
    }

    private void applyModeTwo(Position position) {
        switchToModeTwo();
    }

    private boolean checkModeThree(Position position) {
        return isModeThree();
    }

    public Position createModeFourCommand() {
        Position position = new Position();
        position.x = 303;
        return position;
    }

    private void applyModeFour(Position position) {
        switchToModeFour();
    }

    private boolean checkModeOne(Position position) {
        return isComplete();
    }

    public Position createLivesCommand() {
        Position position = new Position();
        position.x = 304;
        return position;
    }

    private void ignoreCommand(Position position) {
    }

    /**
     * Always reports finished, so 304 completes on its first poll.
     */
    private boolean applySwitch(Position position) {
        StageController.getInstance().useSwitch(switchId);
        return true;
    }
}
