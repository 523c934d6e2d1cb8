/*
 * Decides whether a MovingActor has crossed into a rectangle during this frame by comparing its
 * previous and current tile positions against each enabled edge. readFrom loads the switches and
 * setBounds copies in the rectangle. Between pause and resume, isOutside always answers false and
 * isEscaped becomes true once the actor stops overlapping.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Обнаруживает пересечение актёром границы области
public class EdgeGuard {
    public boolean enabled;
    public boolean checkLeft;
    public boolean checkRight;
    public boolean checkTop;
    public boolean checkBottom;
    private boolean paused;
    private Rect bounds;

    public EdgeGuard() {
        this.bounds = new Rect();
        this.enabled = false;
        this.checkLeft = true;
        this.checkRight = true;
        this.checkTop = true;
        this.checkBottom = true;
    }

    /**
     * The stream must hold five booleans in this order: enabled, left, right, top, bottom.
     */
    public void readFrom(final DataInputStream in) throws IOException {
        this.enabled = in.readBoolean();
        this.checkLeft = in.readBoolean();
        this.checkRight = in.readBoolean();
        this.checkTop = in.readBoolean();
        this.checkBottom = in.readBoolean();
    }

    // Копирует размеры границы из переданного прямоугольника
    public void setBounds(final Rect bounds) {
        this.bounds.copyFrom(bounds);
    }

    // Проверяет, вышел ли актёр за границу в текущем кадре;
    // если защита выключена, сам факт пересечения достаточен
    public boolean isOutside(final MovingActor actor) {
        if (!this.paused && actor.overlapsRect(this.bounds)) {
            if (!this.enabled) {
                return true;
            }
            final int curX = actor.getTileX();
            final int curY = actor.getTileY();
            final short prevX = actor.getPrevTileX();
            final short prevY = actor.getPrevTileY();
            final int bx0 = this.bounds.x;
            final int bx1 = this.bounds.x + this.bounds.width;
            final int by0 = this.bounds.y;
            final int by1 = this.bounds.y + this.bounds.height;
            if (this.checkLeft && prevX < bx0 && curX >= bx0) {
                return true;
            }
            if (this.checkRight && prevX > bx1 && curX <= bx1) {
                return true;
            }
            if (this.checkTop && prevY < by0 && curY >= by0) {
                return true;
            }
            if (this.checkBottom && prevY > by1 && curY <= by1) {
                return true;
            }
        }
        return false;
    }

    // Актёр считается «вышедшим» после приостановки,
    // как только он перестаёт пересекать границу
    public boolean isEscaped(final MovingActor actor) {
        return this.paused && !actor.overlapsRect(this.bounds);
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * Returns the guard's own instance, so a caller that edits it changes the live border.
     */
    public Rect getBounds() {
        return this.bounds;
    }
}
