/*
 * Base for map objects that read four extra stats after the common fields, keep a world-space
 * bounding rect built from the current sprite frame, and render clipped to that rect.
 * updateScreenBounds rebuilds the rect, shifts it to coordinates relative to the object's tile
 * position, clips it against screenRect and hands the result to the mover. isBlockedAt turns a
 * numbered command into queued path steps, depending on which point the object is at.
 * canAttackTarget and canTriggerAction test the current action for subclasses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Creature extends MapObject {

    protected short speed;
    protected short range;
    protected short cooldown;
    protected short yOffset;
    protected Rect screenRect;
    protected Rect worldRect;

    /**
     * Stream order is fixed: the parent's fields, then speed, range, cooldown and yOffset as
     * shorts.
     */
    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        speed = stream.readShort();
        range = stream.readShort();
        cooldown = stream.readShort();
        yOffset = stream.readShort();
    }

    protected boolean canAttackTarget() {
        Tween tween = action.getCurrentAction();
        if (tween == null || tween.getType() != 2 || !tween.hasMovedUp()) {
            return false;
        }
        return true;
    }

    protected boolean canTriggerAction() {
        if (!isAtPoint(1) || action.isNeedsNext() || action.getCurrentType() != 2) {
            return false;
        }
        return true;
    }

    /**
     * The rect spans from actionBounds[0][1] + top - yOffset down to getTileY() + top. For example, with
     * tile Y 100, actionBounds[0][1] 80 and yOffset 10, the height is 30.
     */
    protected Rect computeBounds() {
        Rect rect = new Rect();
        int index = sprite.getCurrentFrameId();
        int top = sprite.data.getFrameTop(index);
        int offsetX = sprite.data.getFrameLeft(index);
        int cellWidth = sprite.data.getFrameWidth(index);
        // The horizontal extent is the current frame's left edge and width, placed at the tile X
        // position.
        rect.x = getTileX() + offsetX;
        rect.width = cellWidth;
        rect.y = actionBounds[0][1] + top - yOffset;
        rect.height = getTileY() + top - rect.y;
        return rect;
    }

    protected void updateScreenBounds() {
        worldRect = computeBounds();
        // A copy is offset so that worldRect stays in world coordinates for render; screenRect
        // must be set before this runs.
        Rect rect = new Rect(worldRect);
        rect.offset(-getTileX(), -getTileY());
        Rect clipped = screenRect.intersection(rect);
        mover.setBaseRectTo(clipped);
    }

    protected void onActivate() {
    }

    /**
     * Commands 1 to 4 queue path steps only when the object is at the matching point, and return
     * true when they did. Command 3 tries point 0 before point 1, and any other command queues
     * nothing and returns false.
     */
    public boolean isBlockedAt(int command) {
        boolean blocked = false;
        switch (command) {
            case 1:
                if (isAtPoint(1)) {
                    addPathHorizontal(0, range);
                    blocked = true;
                }
                break;
            case 2:
                if (isAtPoint(0)) {
                    addPathVertical(1, cooldown);
                    blocked = true;
                }
                break;
            case 3:
                if (isAtPoint(0)) {
                    addPathVertical(1, cooldown);
                    blocked = true;
                } else if (isAtPoint(1)) {
                    addPathHorizontal(0, range);
                    blocked = true;
                }
                break;
            case 4:
                if (isAtPoint(1)) {
                    addPathHorizontal(0, range);
                    addPathDelay(speed);
                    addPathVertical(1, cooldown);
                    blocked = true;
                }
                break;
        }
        return blocked;
    }

    public void render(Graphics graphics) {
        DrawUtil.pushClip(graphics);
        // Uses worldRect from the last updateScreenBounds call, converted to screen coordinates by
        // the map target.
        Rect rect = new Rect(worldRect);
        rect.x = Actor.map.getTarget().toScreenX(rect.x);
        rect.y = Actor.map.getTarget().toScreenY(rect.y);
        graphics.setClip(rect.x, rect.y, rect.width, rect.height);
        super.render(graphics);
        DrawUtil.popClip(graphics);
    }
}
