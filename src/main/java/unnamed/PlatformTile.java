/*
 * Abstract map object that enters mode 1 on update and takes its active state from the loaded
 * startActive flag. On each afterUpdate it follows its path, and while the hero is ready and
 * touching it, it hands its loaded damage value to the hero. isBlockedAt defers to applyMode. The
 * first visible frame comes from computeEnd(0) through applyState case 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class PlatformTile extends MapObject {
    protected boolean startActive;
    protected short damage;

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        startActive = stream.readBoolean();
        damage = stream.readShort();
    }

    public void update() {
        setMode((byte) 1);
        trimFrame(startIndex);
        active = startActive;
    }

    protected void applyState(byte state, byte arg) {
        switch (state) {
            case 1:
                sprite.setFrame(computeEnd(0));
                break;
        }
    }

    protected void afterUpdate() {
        followPath();
        MovingActor hero = GameData.getInstance().worldMap;
        // The trigger fires only while the hero is ready and touching, and passes damage and 8
        // along.
        if (hero.isReady() && touches(hero)) {
            setupItem(hero, damage, 8);
        }
    }

    public boolean isBlockedAt(int index) {
        return applyMode(index);
    }
}
