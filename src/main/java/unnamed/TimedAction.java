package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for map objects that are gated by a requirement (a target id or a
 * level) and drive a state machine when the hero moves in or out of their
 * tracked area.
 */
public abstract class TimedAction extends MapObject{

    protected Rect area;
    protected Point bounds;
    protected EdgeGuard tracker;
    protected DoorHint machine;

    protected int targetId;
    protected short requiredLevel;
    protected short effectId; // stage to load on completion

    public TimedAction(){
        tracker = new EdgeGuard();
        machine = new DoorHint();
    }

    public void load(DataInputStream in) throws IOException{
        super.load(in);
        targetId = in.readInt();
        requiredLevel = in.readShort();
        effectId = in.readShort();
    }

    public void update(){
        machine.initSprite();
    }

    protected void beginTrack(){
        int end = computeEnd(0);
        int tile = sprite.data.getSequenceValue(end, 0);
        Rect rect = sprite.makeFrame(tile, 0);
        tracker.setBounds(rect);
    }

    protected void updateBounds(int offset){
        int tile = sprite.data.getSequenceValue(computeEnd(offset), 0);
        Rect r = sprite.makeFrame(tile, 0);
        int x = r.centerX();
        int y = r.y + r.height;
        bounds = new Point(x, y);
    }

    public Point getTrackedPoint(){
        return bounds;
    }

    public boolean isTriggeredBy(Actor2 actor){
        return matchesKind(getPrevMode()) && actor.overlapsRect(area);
    }

    public abstract boolean isComplete();
    protected abstract boolean matchesKind(byte type);

    // Checks whether the hero meets this object's requirement.
    protected boolean canStart(){
        // Checks run in order: a nonzero targetId needs a matching move depth, otherwise a
        // positive requiredLevel needs that level. With targetId 0 and a negative requiredLevel, only the key
        // below passes.
        Hero player = GameData.getInstance().worldMap;
        if(targetId != 0){
            if(player.getTargetId() == targetId){
                return true;
            }
        }else if(requiredLevel > 0){
            if(player.getLevel() >= requiredLevel){
                return true;
            }
        }else if(targetId == 0 && requiredLevel == 0){
            return true;
        }
        // This key satisfies any requirement.
        if(player.getTargetId() == LevelInfo.keyWanNengKey){
            return true;
        }
        return false;
    }

    /** True when this object has no requirement. */
    public boolean hasNoRequirement(){
        if(targetId == 0 && requiredLevel == 0) return true;
        return false;
    }

    protected void cancel(){
        Hero player = GameData.getInstance().worldMap;
        QuestTable questTable = StageController.getInstance().currentLevelData.extra;
        // Paying clears the requirement. A level cost is deducted only if the hero has enough, and
        // otherwise requiredLevel stays.
        if(targetId != 0){
            targetId = 0;
            player.clearTarget();
            questTable.notifyEvent((byte)8, 1);
        }else if(requiredLevel > 0){
            if(player.getLevel() >= requiredLevel){
                player.removeLevel(requiredLevel);
                requiredLevel = 0;
            }else{
                player.clearTarget();
            }
            // Reports the remaining cost. With level 5 and requiredLevel 3, the level drops by 3 and 0 is
            // reported.
            questTable.notifyPair(1, requiredLevel);
        }
        if(machine != null) machine.startUnlocking();
    }

    /**
     * Stops the state machine and requests loading of the effect stage.
     */
    protected void end(){
        if(machine != null){
            machine.startLocked();
        }
        StageController.getInstance().playScript(effectId, (byte)2);
    }

    protected boolean checkComplete(){
        if(isComplete()){
            return true;
        }
        return false;
    }

    // Hook for subclasses; allowed by default.
    protected boolean canClose(){
        return true;
    }

    protected void trackHero(){
        Hero hero = GameData.getInstance().worldMap;
        // The machine ticks every call, whether or not the hero crossed an edge.
        if(tracker.isOutside(hero)){
            tracker.pause();
            if(checkComplete()) scheduleMove();
        }else if(tracker.isEscaped(hero)){
            tracker.resume();
            if(canClose()) machine.startClosing();
        }
        machine.updateState();
    }

    // Picks the direction from the tracked point and sets up the state machine from the requirement
    protected void scheduleMove(){
        Hero player = GameData.getInstance().worldMap;
        // Needs bounds from updateBounds first, or this throws NullPointerException. Direction is
        // 3 when the tracked point is at or right of the hero's tile.
        int direction = bounds.x >= player.getTileX() ? 3 : 4;
        Rect r = getBoundsCopy();
        int x = r.centerX();
        int y = r.centerY();
        if(targetId != 0){
            if(targetId == LevelInfo.key0Key){
                machine.setPhase((byte)4);
            }else{
                machine.setPhase((byte)2);
                machine.setDirection(targetId);
            }
        }else if(requiredLevel > 0){
            machine.setPhase((byte)1);
            machine.setColorIndex(requiredLevel);
        }else if(targetId == 0 && requiredLevel == 0){
            machine.setPhase((byte)3);
        }
        machine.setPosition(x, y);
        machine.enterState((byte)direction);
    }

    /**
     * Field order must match saveExtra: int, then short. effectId is not part of this data.
     */
    public void loadExtra(DataInputStream in) throws java.io.IOException{
        targetId = in.readInt();
        requiredLevel = in.readShort();
    }

    public void saveExtra(DataOutputStream out) throws java.io.IOException{
        out.writeInt(targetId);
        out.writeShort(requiredLevel);
    }

}
