package unnamed;

public class ActionScreen extends MapObject {
    public ActionScreen() {
        this.type = 20;
        this.state = 0;
    }

    public void update() {
        this.alignBottom();
        this.moveToCurrent();
        this.setMode((byte) 1);
        this.endFrame();
    }

    /**
     * Kind 1 runs end action 0 and kind 2 runs end action 1; other kinds are ignored.
     */
    public void applyState(byte kind, byte arg) {
        switch (kind) {
            case 1: {
                Action action = this.computeEnd(0);
                this.actionTarget.runAction(action);
                break;
            }
            case 2: {
                Action action = this.computeEnd(1);
                this.actionTarget.runAction(action);
                break;
            }
        }
    }

    protected void afterUpdate() {
        Body hero = GameData.getInstance().worldMap;

        // Only mode 1 is checked, so the switch to mode 2 happens once, on the first overlap with
        // the hero.
        if (this.getMode() == 1) {
            if (this.overlapsRect(hero.getBounds3())) {
                this.setMode((byte)2);
            }
        }
    }
}
