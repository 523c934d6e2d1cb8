/*
 * A map object of type 20 that is placed at its current point in mode 1 and switches to mode 2
 * when, with its previous mode at 1, its area overlaps the hero's body rectangle. State kinds 1
 * and 2 pick the sprite frame from computeEnd(0) or computeEnd(1).
 */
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
        this.trimFrame(this.startIndex);
    }

    public void applyState(byte kind, byte arg) {
        switch (kind) {
            case 1: {
                int action = this.computeEnd(0);
                this.sprite.setFrame(action);
                break;
            }
            case 2: {
                int action = this.computeEnd(1);
                this.sprite.setFrame(action);
                break;
            }
        }
    }

    protected void afterUpdate() {
        Hero hero = GameData.getInstance().worldMap;

        if (this.getPrevMode() == 1) {
            if (this.overlapsRect(hero.getBodyRect())) {
                this.setMode((byte)2);
            }
        }
    }
}
