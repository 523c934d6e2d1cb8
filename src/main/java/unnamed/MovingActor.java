package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the actors that fight: hit points, hits, the invulnerable blink after a hit, the map
 * object stood on (target) and the map-edge move limits.
 */
public abstract class MovingActor extends Actor2
{
    protected short hp;
    protected short maxHp;
    protected short lastHp;
    protected MapObject target;
    private MapObject lastTarget;
    private int lastTargetX;
    private int lastTargetY;
    public boolean countdownActive;
    private int countdown;
    private boolean ignoreLeftLimit;
    private boolean ignoreRightLimit;
    private boolean ignoreTopLimit;
    private boolean ignoreBottomLimit;

    /**
     * Reacts to a hit of dmg; with force set, even a hit of 0 or less re-routes the actor.
     */
    public abstract void changeState(final int dmg, final boolean force);

    public abstract boolean isReady();

    /**
     * True once a boss is down to its enrage share of hp (the boss bar turns red); other actors never are.
     */
    public boolean isEnraged() {
        return false;
    }

    // The hit entry that other actors and objects call.
    public void setState(final int dmg) {
        this.changeState(dmg, true);
    }

    public short getHp() {
        return this.hp;
    }

    public short getMaxHp() {
        return this.maxHp;
    }

    // lastHp keeps the value before the change; hp stays within 0..maxHp.
    public void setHp(final int n) {
        this.lastHp = this.hp;
        int n2 = n;
        if (n2 > this.maxHp) {
            n2 = this.maxHp;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        this.hp = (short)n2;
    }

    public void subtractHp(final int n) {
        this.setHp(this.hp - n);
    }

    public boolean isAlive() {
        return this.hp > 0;
    }

    public boolean isDead() {
        return !this.isAlive();
    }

    /**
     * Starts n ticks of invulnerability; updateBehavior counts them down and blinks the actor.
     */
    public void setCountdown(final int n) {
        this.countdown = n;
        this.countdownActive = n > 0;
    }

    public void clearCountdown() {
        this.countdown = 0;
        this.countdownActive = false;
        this.setVisible(true);
    }

    // Once per tick while alive.
    public void updateBehavior() {
        this.setVisible(true);
        this.resetTimer();
    }

    // One tick of the countdown: the actor is shown on even ticks only.
    public void resetTimer() {
        if (this.countdownActive) {
            --this.countdown;
            if (this.countdown <= 0) {
                this.clearCountdown();
            }
            else {
                this.setVisible((this.countdown & 0x1) == 0x0);
            }
        }
    }

    public void resetLimits() {
        this.ignoreLeftLimit = false;
        this.ignoreRightLimit = false;
        this.ignoreTopLimit = false;
        this.ignoreBottomLimit = false;
    }

    public void setIgnoreLeftLimit(final boolean b) {
        this.ignoreLeftLimit = b;
    }

    public void setIgnoreRightLimit(final boolean b) {
        this.ignoreRightLimit = b;
    }

    public void setIgnoreTopLimit(final boolean b) {
        this.ignoreTopLimit = b;
    }

    public void setIgnoreBottomLimit(final boolean b) {
        this.ignoreBottomLimit = b;
    }

    /**
     * The move is first cut at the map's edges (unless that edge is ignored), then by tiles and
     * objects; a cut at the bounds also counts as blocked.
     */
    public boolean tryMoveAlong(final int n, final int n2) {
        int n3 = n;
        final Rect bounds = this.getBoundsCopy();
        if (n3 < 0 && !this.ignoreLeftLimit) {
            n3 = Math.max(n3, Math.min(0, -bounds.x));
        }
        else if (n3 > 0 && !this.ignoreRightLimit) {
            n3 = Math.min(n3, Math.max(0, Actor2.map.columnToX(Actor2.map.getColumns()) - (bounds.x + bounds.width)));
        }
        final boolean b = super.tryMoveAlong(n3, n2);
        return b || n3 != n;
    }

    protected boolean tryMoveAcross(final int n, final int n2) {
        int n3 = n;
        final Rect bounds = this.getBoundsCopy();
        if (n3 < 0 && !this.ignoreTopLimit) {
            n3 = Math.max(n3, Math.min(0, -bounds.y));
        }
        else if (n3 > 0 && !this.ignoreBottomLimit) {
            n3 = Math.min(n3, Math.max(0, Actor2.map.rowToY(Actor2.map.getRows()) - (bounds.y + bounds.height)));
        }
        final boolean b = super.tryMoveAcross(n3, n2);
        return b || n3 != n;
    }

    /**
     * Carries a standing actor (action 1) by the distance its target moved since the last call,
     * after all the object groups have ticked.
     */
    public void updateTarget() {
        if (this.target != null && this.target == this.lastTarget && this.getAction() == 1) {
            this.shiftBy(this.target.getTileX() - this.lastTargetX, this.target.getTileY() - this.lastTargetY);
        }
        this.lastTarget = this.target;
        if (this.target != null) {
            this.lastTargetX = this.target.getTileX();
            this.lastTargetY = this.target.getTileY();
        }
    }

    /**
     * True when a solid map object lies under the box moved by dx, so the step does not lead over
     * an edge.
     */
    public boolean probeTarget(final int dx) {
        final Rect rect = new Rect(this.getBoundsCopy());
        rect.offset(dx, 1);
        final LevelData levelData = LevelData.getInstance();
        final Vector[] groups = { levelData.groupD, levelData.groupF, levelData.groupUpperA, levelData.groupUpperB, levelData.groupUpperC, levelData.groupUpperD, levelData.groupUpperE, levelData.groupUpperJ, levelData.groupUpperK, levelData.groupUpperP, levelData.groupUpperQ };
        for (int i = 0; i < groups.length; ++i) {
            for (int j = 0; j < groups[i].size(); ++j) {
                final MapObject mapObject = (MapObject)groups[i].elementAt(j);
                if (mapObject.isVisible() && mapObject.overlapsRect(rect)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The spark where this actor strikes the other one.
    public void spawnCombineEffect(final MovingActor other) {
        ObjectManager.getInstance().createEffectAt((byte)1, this.getHeading(), other.getCenterX(), other.getCenterY());
    }

    /**
     * Called once at a boss's death: the boss flag (record "1boos", "2boos" or "3boos" for the
     * bosses of phase 3, 4 and 5) is kept.
     */
    public void saveProgress() {
        final SaveData saveData = SaveData.getInstance();
        switch (this.getPhase()) {
            case 3: {
                saveData.boss1Defeated = true;
                saveData.setFlag("1boos", true);
                break;
            }
            case 4: {
                saveData.boss2Defeated = true;
                saveData.setFlag("2boos", true);
                break;
            }
            case 5: {
                saveData.boss3Defeated = true;
                saveData.setFlag("3boos", true);
                break;
            }
        }
    }

    /**
     * Called when the boss's exit animation ends: the level-end scene opens the exit gate.
     */
    public void onBossDefeated(final int n) {
        ActionPlayer.getInstance().queueLevelEnd();
        StageController.getInstance().setGameMode((byte)2);
    }

    // Drawn over the actor after render; nothing by default.
    public void renderOverlay(final Graphics graphics) {
    }
}
