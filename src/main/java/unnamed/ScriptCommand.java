/*
 * A map object of type 0x15 that holds one scripted command. load reads the base MapObject record
 * and then a kind byte, and uses the record's actionBounds as the command's argument table. For
 * kinds 1 and 6 to 13, update rewrites selected argument slots in place through Actor.cellCenterX
 * or Actor.cellCenterY. When isBlockedAt receives action 1, dispatchCommand reads the slots for
 * the kind and hands them to one ActionPlayer call. Depending on the kind, it then sets
 * StageController's game mode to 2 and calls skipScript. render draws nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ScriptCommand extends MapObject {

    /**
     * Selects both which slots update converts and which ActionPlayer call dispatchCommand makes.
     */
    private byte kind;
    // The base record's points (actionBounds); points[0] holds this kind's values.
    private short[][] points;

    public ScriptCommand() {
        // Set before load runs, on the type and state fields inherited from MapObject.
        this.type = 0x15;
        this.state = 0;
    }

    public void load(DataInputStream in) throws IOException {
        super.load(in);
        this.kind = in.readByte();
        // The base record is read first, so the kind byte is expected directly after it in the
        // stream, and points is the same array object as actionBounds, not a copy made here.
        this.points = this.actionBounds;
    }

    public void update() {
        // Conversions are written back into points, so each call reapplies them to the current
        // values. Kinds 2 to 5, 14 and unlisted kinds change nothing, and kind 1 reaches the
        // shared break after converting.
        byte currentKind = this.kind;
        switch (currentKind) {
            case 1:
                this.scaleCoordinates();
            case 2:
            case 3:
            case 4:
            case 5:
            default:
                break;
            case 6:
                this.scaleSecondValue();
                break;
            case 7:
                this.scaleCoordsAB();
                break;
            case 8:
                this.scaleCoordsCD();
                break;
            case 9:
                this.scaleCoordsEF();
                break;
            case 10:
                this.scaleCoordsWide();
                break;
            case 11:
                this.scaleSpanA();
                break;
            case 12:
                this.scaleThirdValue();
                break;
            case 13:
                this.scaleSpanB();
        }

    }

    private void dispatchCommand() {
        // Both flags default to true. Kind 4 and unlisted kinds clear setGameState, and kind 5
        // clears flushTextNow. Example: kind 5 calls queueSingle and sets game mode 2, but does
        // not call skipScript. Kind 4 calls setFlags and skipScript only.
        boolean setGameState = true;
        boolean flushTextNow = true;
        byte currentKind = this.kind;
        switch (currentKind) {
            case 1:
                this.sendPlacement();
                break;
            case 2:
                // Kind 2 sends nothing but still sets game mode 2 and calls skipScript.
                break;
            default:
                setGameState = false;
                break;
            case 3:
                this.sendPair();
                break;
            case 4:
                this.sendFlags();
                setGameState = false;
                break;
            case 5:
                this.sendIndex();
                flushTextNow = false;
                break;
            case 6:
                this.sendTriple();
                break;
            case 7:
                this.sendSixArgs();
                break;
            case 8:
                this.sendSixOther();
                break;
            case 9:
                this.sendSixWithTail();
                break;
            case 10:
                this.sendEightArgs();
                break;
            case 11:
                this.sendSixB();
                break;
            case 12:
                this.sendSixBroadcast();
                break;
            case 13:
                this.sendSixC();
                break;
            case 14: {
                // Kind 14 sends its first slot narrowed to byte, then runs both follow-up calls,
                // like kind 2.
                byte value = (byte) this.points[0][0];
                ActionPlayer.getInstance().queueBlink(value);
            }
        }

        if (setGameState) {
            StageController.getInstance().setGameMode((byte) 2);
        }

        if (flushTextNow) {
            StageController.getInstance().skipScript();
        }

    }

    public boolean isBlockedAt(int action) {
        // Only action 1 dispatches and returns true, falling through to the shared return. Every
        // other action returns false without side effects. Each action-1 call dispatches again.
        boolean isBlocked = false;
        switch (action) {
            case 1:
                this.dispatchCommand();
                isBlocked = true;
            default:
                return isBlocked;
        }
    }

    public void render(Graphics graphics) {
    }

    public byte getKind() {
        return this.kind;
    }

    private void scaleCoordinates() {
        // Kind 1 is the only kind whose slot 0 is converted, so getFirstValue returns a converted
        // value only for that kind after update.
        this.points[0][0] = (short) Actor.cellCenterX(this.points[0][0]);
        this.points[0][1] = (short) Actor.cellCenterY(this.points[0][1]);
    }

    private void sendPlacement() {
        short x = this.points[0][0];
        short y = this.points[0][1];
        short param = this.points[0][2];
        // Only the exact value 1 counts as true; 0, 2 or -1 all give false.
        boolean enabled = this.points[0][3] == 1;
        ActionPlayer.getInstance().queueMove(x, y, param, enabled);
    }

    private void sendPair() {
        short first = this.points[0][0];
        short second = this.points[0][1];
        ActionPlayer.getInstance().queueAt(first, second);
    }

    private void sendFlags() {
        boolean firstFlag = this.points[0][0] == 1;
        boolean secondFlag = this.points[0][1] == 1;
        boolean thirdFlag = this.points[0][2] == 1;
        boolean fourthFlag = this.points[0][3] == 1;
        ActionPlayer.getInstance().setFlags(firstFlag, secondFlag, thirdFlag, fourthFlag);
    }

    private void sendIndex() {
        short index = this.points[0][0];
        ActionPlayer.getInstance().queueSingle(index);
    }

    private void scaleSecondValue() {
        // Only the Y-like slot 1 is converted; sendTriple passes slots 0 and 2 unchanged.
        this.points[0][1] = (short) Actor.cellCenterY(this.points[0][1]);
    }

    private void sendTriple() {
        short first = this.points[0][0];
        short y = this.points[0][1];
        short third = this.points[0][2];
        ActionPlayer.getInstance().queueDialog(first, y, third);
    }

    private void scaleCoordsAB() {
        this.points[0][2] = (short) Actor.cellCenterX(this.points[0][2]);
        this.points[0][3] = (short) Actor.cellCenterY(this.points[0][3]);
    }

    /**
     * Needs at least six slots in points[0], as kinds 8, 11, 12 and 13 also do; kind 9 needs seven
     * and kind 10 eight, or the read fails with an index error.
     */
    private void sendSixArgs() {
        short target = this.points[0][0];
        // Narrowing to byte wraps slot values outside -128..127.
        byte mode = (byte) this.points[0][1];
        short x = this.points[0][2];
        short y = this.points[0][3];
        short param = this.points[0][4];
        boolean flag = this.points[0][5] == 1;
        ActionPlayer.getInstance().queueUnitAction(target, mode, x, y, param, flag);
    }

    public short getFirstValue() {
        return this.points[0][0];
    }

    private void scaleCoordsCD() {
        this.points[0][2] = (short) Actor.cellCenterX(this.points[0][2]);
        this.points[0][3] = (short) Actor.cellCenterY(this.points[0][3]);
    }

    private void sendSixOther() {
        short target = this.points[0][0];
        byte mode = (byte) this.points[0][1];
        short x = this.points[0][2];
        short y = this.points[0][3];
        short param = this.points[0][4];
        boolean flag = this.points[0][5] == 1;
        ActionPlayer.getInstance().queueSkill(target, mode, x, y, param, flag);
    }

    private void scaleCoordsEF() {
        this.points[0][2] = (short) Actor.cellCenterX(this.points[0][2]);
        this.points[0][3] = (short) Actor.cellCenterY(this.points[0][3]);
    }

    private void sendSixWithTail() {
        short target = this.points[0][0];
        byte mode = (byte) this.points[0][1];
        short x = this.points[0][2];
        short y = this.points[0][3];
        short param = this.points[0][4];
        boolean flag = this.points[0][5] == 1;
        byte tail = (byte) this.points[0][6];
        ActionPlayer.getInstance().queueSkillWithCost(target, mode, x, y, param, flag, tail);
    }

    private void scaleCoordsWide() {
        this.points[0][2] = (short) Actor.cellCenterX(this.points[0][2]);
        this.points[0][3] = (short) Actor.cellCenterY(this.points[0][3]);
        this.points[0][6] = (short) Actor.cellCenterX(this.points[0][6]);
        this.points[0][7] = (short) Actor.cellCenterY(this.points[0][7]);
    }

    private void sendEightArgs() {
        short target = this.points[0][0];
        byte mode = (byte) this.points[0][1];
        short x = this.points[0][2];
        short y = this.points[0][3];
        short param = this.points[0][4];
        boolean flag = this.points[0][5] == 1;
        short secondX = this.points[0][6];
        short secondY = this.points[0][7];
        // The second coordinate pair from slots 6 and 7 is passed before the others, unlike the
        // slot order.
        ActionPlayer.getInstance().queueSplitMove(secondX, secondY, target, mode, x, y, param, flag);
    }

    private void scaleSpanA() {
        // Only slots 2 and 4 are converted, both with cellCenterX; slots 3 and 5 reach queueCombo
        // unchanged, and kind 13 does the same before queueItemUse.
        this.points[0][2] = (short) Actor.cellCenterX(this.points[0][2]);
        this.points[0][4] = (short) Actor.cellCenterX(this.points[0][4]);
    }

    private void sendSixB() {
        short target = this.points[0][0];
        byte mode = (byte) this.points[0][1];
        short firstX = this.points[0][2];
        short middle = this.points[0][3];
        short secondX = this.points[0][4];
        short last = this.points[0][5];
        ActionPlayer.getInstance().queueCombo(target, mode, firstX, middle, secondX, last);
    }

    private void scaleThirdValue() {
        // Kind 12 converts only slot 2; the other slots reach queueSpecial as loaded.
        this.points[0][2] = (short) Actor.cellCenterX(this.points[0][2]);
    }

    private void sendSixBroadcast() {
        short target = this.points[0][0];
        byte mode = (byte) this.points[0][1];
        short x = this.points[0][2];
        short value = this.points[0][3];
        short extra = this.points[0][4];
        short last = this.points[0][5];
        ActionPlayer.getInstance().queueSpecial(target, mode, x, value, extra, last);
    }

    private void scaleSpanB() {
        this.points[0][2] = (short) Actor.cellCenterX(this.points[0][2]);
        this.points[0][4] = (short) Actor.cellCenterX(this.points[0][4]);
    }

    private void sendSixC() {
        short target = this.points[0][0];
        byte mode = (byte) this.points[0][1];
        short firstX = this.points[0][2];
        short middle = this.points[0][3];
        short secondX = this.points[0][4];
        short last = this.points[0][5];
        ActionPlayer.getInstance().queueItemUse(target, mode, firstX, middle, secondX, last);
    }
}
