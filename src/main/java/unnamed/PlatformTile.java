package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class PlatformTile extends MapObject {
    protected boolean active2;
    protected short delay3;

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        active2 = stream.readBoolean();
        delay3 = stream.readShort();
    }

    public void update() {
        setMode((byte) 1);
        // Every update restarts the path at startIndex and restores active from the loaded flag.
        trimFrame(startIndex);
        active = active2;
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
        // The trigger fires only while the hero is ready and touching, and passes delay3 and 8
        // along.
        if (hero.isReady() && touches(hero)) {
            setupItem(hero, delay3, 8);
        }
    }

    public boolean isBlockedAt(int index) {
        return applyMode(index);
    }
}
