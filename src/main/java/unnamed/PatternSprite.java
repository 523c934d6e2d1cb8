/*
 * A creature that, in update, builds a path of a vertical leg, a delay, a horizontal leg and
 * another delay, and records block rects of its current frame as hit areas. afterUpdate then walks
 * that path and hits a living hero whose rect overlaps a hit area, dealing values[0] through the
 * start rect and values[1] through the end rect. The paired flag read in load swaps which of
 * cooldown and range feeds each leg and adds the end rect. update must run before afterUpdate,
 * because afterUpdate uses startBounds and endBounds.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class PatternSprite extends Creature {
    private Rect startBounds;
    private Rect endBounds;
    private short count;
    private short[] values;
    private boolean animated;
    private boolean paired;

    public PatternSprite() {
        this.type = 6;
        this.state = 2;
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);

        // values[0] is the damage of the start rect and values[1] that of the end rect; an entry
        // of zero or less turns that hit off.
        this.count = stream.readShort();
        this.values = new short[this.count];
        for (int i = 0; i < this.count; i++) {
            this.values[i] = stream.readShort();
        }
        this.animated = stream.readBoolean();
        this.paired = stream.readBoolean();
    }

    public void update() {
        this.alignBottom();

        // Create movement path
        this.action = new ActionQueue();
        this.moveToPoint(this.currentIndex);
        if (this.animated) {
            this.beginPath();
            // Paired sprites pass cooldown to the vertical leg and range to the horizontal one,
            // unpaired ones the reverse; each leg is followed by a delay of speed.
            if (this.paired) {
                this.addPathVertical(1, this.cooldown);
                this.addPathDelay(this.speed);
                this.addPathHorizontal(0, this.range);
                this.addPathDelay(this.speed);
            } else {
                this.addPathVertical(1, this.range);
                this.addPathDelay(this.speed);
                this.addPathHorizontal(0, this.cooldown);
                this.addPathDelay(this.speed);
            }
            this.endPath();
        }
        this.moveToCurrent();
        this.setMode((byte) 1);

        // Set initial position
        this.trimFrame(this.startIndex);
        super.screenRect = new Rect(this.sprite.makeCurrentFrame());
        this.worldRect = this.computeBounds();

        // Store hit rects
        int frame = this.getMoveDepth();
        SpriteSheet sheet = this.sprite.data;
        // The start hit rect is block rect 1 of the frame and the end rect block rect 2. endBounds is
        // set only for paired sprites, which are the only ones that read it.
        this.startBounds = sheet.getBlockRect(frame, 1);
        if (this.paired) {
            this.endBounds = sheet.getBlockRect(frame, 2);
        }
    }

    protected void applyState(byte kind, byte arg) {
        switch (kind) {
            case 1:
                int action = this.computeEnd(0);
                this.sprite.setFrame(action);
                break;
        }
    }

    protected void afterUpdate() {
        // Execute path
        this.followPath();

        // Update bounding box
        this.updateScreenBounds();

        if (this.values[0] > 0 && this.values[1] > 0 && this.canTriggerAction()) {
            Rect r = this.getBounds();
            int cx = r.x + r.width / 2;
            int cy = r.y + r.height;
        }

        // Check if target is alive
        Hero hero = GameData.getInstance().worldMap;
        // A dead hero takes no hits, including the paired start-rect hit below.
        if (!hero.isAlive()) return;

        // Test for collisions with the hero
        if (this.canAttackTarget()) {
            // canAttackTarget gates only this hit: paired sprites test endBounds with values[1],
            // others startBounds with values[0].
            if (this.paired) {
                if (this.values[1] > 0
                        && Actor2.rectOverlaps(hero, this.offsetRect(this.endBounds))) {
                    this.hitTarget(hero, this.values[1], 8);
                }
            } else {
                if (this.values[0] > 0
                        && Actor2.rectOverlaps(hero, this.offsetRect(this.startBounds))) {
                    this.hitTarget(hero, this.values[0], 8);
                }
            }
        }

        // Paired sprites also hit with the start rect
        if (this.paired && this.values[0] > 0) {
            // This test ignores canAttackTarget, so a paired sprite whose two rects both overlap
            // can call hitTarget twice in one update.
            if (Actor2.rectOverlaps(hero, this.offsetRect(this.startBounds))) {
                this.hitTarget(hero, this.values[0], 8);
            }
        }
    }
}
