package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base for objects placed on the map. actionBounds holds {x, y, ...} points read in tile units;
 * the align helpers convert them to pixels.
 */
public class MapObject extends Actor2  {
    protected short type, span,startIndex;

    protected byte state;
    public boolean enabled;
    public short delay;
    protected short actionBounds[][],currentIndex;
    protected boolean reversible;
    protected boolean locked,looping,active=true,bouncing;

    protected ActionQueue action;
    public MapObject(){
        phase=6;
    }

    /**
     * Reads this object's map record: the base values, span, flags, start
     * index, delay, action bound points, current index and bouncing flag.
     *
     * <p>The start index is stored decremented by one, so a stored 0
     * becomes {@code -1}.</p>
     *
     * @param dis the input stream positioned at this object's record
     * @throws IOException if any read operation fails
     */
    public void load(DataInputStream dis) throws IOException {
        {
            // Reads follow the stored record order exactly. Moving or dropping one read shifts
            // every field after it.
            health = dis.readShort();
            width = dis.readShort();

            span=dis.readShort();
            locked=dis.readBoolean();
            // A stored 0 becomes -1, which getMoveDepth takes to mean "use the sprite's current
            // animation".
            startIndex=(short)(dis.readShort()-1);
            enabled=dis.readBoolean();
            // The stored delay is converted to frames here, so delay is in frames from then on.
            delay=(short) MathUtil.toFrames(dis.readShort());
            reversible=dis.readBoolean();

            looping=dis.readBoolean();
            visible=dis.readBoolean();
            // len is a signed short, so a negative value throws on allocation. Callers index [0]
            // and [1] of the points, and some also index bound 1, so those need at least two of
            // each.
            int len=dis.readShort();
            actionBounds=new short[len][];
            for(int i=0;i<len;++i){
                short[] e=null;
                int l=dis.readShort();
                actionBounds[i]=e=new short[l];
                for(int j=0;j<l;++j)
                    e[j]=dis.readShort();
            }
            // Must be a valid index into actionBounds for moveToCurrent and animatePath.
            currentIndex=dis.readShort();
            bouncing=dis.readBoolean();
        }
    }


    public void setEnabled(boolean enabled){
        this.enabled=enabled;
    }

    /**
     * Update hook. The base implementation performs no work.
     */
    public void update(){

    }

    /**
     * Start hook. The base implementation is a no-op.
     */
    public void onStart(){}

    /**
     * Applies a state to this object's sprite. The default implementation
     * is a no-op.
     *
     * @param state the state code
     * @param flag  a parameter whose meaning depends on the subclass
     */
    protected void applyState(byte state, byte flag){}


    /**
     * Per-frame tick. Skipped when the object is hidden, invisible or
     * inactive. States 3 and 4 advance the sprite before the frame is reset
     * or refreshed; other states advance it only when not idle.
     */
    public void tick(){
        // Hidden, invisible or inactive objects neither advance nor run afterUpdate.
        if(isHidden()) return;
        if(!isVisible())return;
        if(!isActive())return;
        setIdle(false);
        // States 3 and 4 advance without a null check, so they need a sprite.
        if(state==3){
            sprite.nextStep();
            resetFrame();
        }else if(state==4){
            sprite.nextStep();
            refreshFrame();
        }
        afterUpdate();
        // Other states advance only after afterUpdate, which may set idle. Type 28 and a missing
        // sprite are skipped.
        if(state!=3&&state!=4){
            if(type!=28&&!isIdle()&&sprite!=null){
                sprite.nextStep();
            }
            return;}
    }

    protected void afterUpdate(){

    }

    /**
     * The default render hook simply delegates to
     * {@link Actor2#render(Graphics)}.
     */
    public void render(Graphics g){
        super.render(g);
    }

    /**
     * Stop hook. The base implementation is a no-op.
     */
    public void onStop(){

    }


    /**
     * Returns the {@code type} code identifying the concrete subclass of this
     * map object.
     *
     * @return the type code
     */
    public short getType(){
        return type;
    }

    /**
     * Returns the {@code state} code currently assigned to this object.
     *
     * @return the state code
     */
    public byte getState(){
        return state;
    }

    /**
     * Returns {@code true} if this object was flagged to loop.
     *
     * @return {@code true} if the object loops
     */
    public boolean isLooping(){
        return looping;
    }


    /**
     * Returns the last index of a run of {@link #span} entries starting at
     * {@code index}.
     *
     * @param index the starting index
     * @return the end index
     */
    protected int computeEnd(int index){
        // Example: span 4, index 0 gives 3.
        return (index+span-1);
    }
    public void activate(){
        active=true;
    }
    public void deactivate(){
        active=false;
    }
    public boolean isActive(){
        return active;
    }


    /**
     * Returns whether this object's tile position equals the action bound
     * point at {@code index}.
     */
    protected boolean isAtPoint(int index) {
        // Needs index within actionBounds. Both coordinates must match exactly.
        if (getTileX() == actionBounds[index][0] && getTileY() == actionBounds[index][1]) {
            return true;
        }
        return false;
    }

    /**
     * Aligns this object's bottom edge to the bottom of the current tile.
     */
    protected void alignBottom(){
        offsetPoints(0,map.getCellHeight());
    }

    /**
     * Aligns this object's bottom-center to the bottom-center of the current tile.
     */
    protected void alignBottomCenter(){
        offsetPoints(map.getCellWidth() / 2,map.getCellHeight());
    }

    /**
     * Aligns this object's bottom-right to the bottom-right of the current tile.
     */
    protected void alignBottomRight(){
        offsetPoints(map.getCellWidth(),map.getCellHeight());
    }

    /**
     * Aligns this object's center to the center of the current tile.
     */
    protected void alignCenter(){
        offsetPoints(map.getCellWidth() / 2,map.getCellHeight() / 2);
    }

    /**
     * Aligns this object's top-left to the top-left of the current tile.
     */
    protected void alignTopLeft(){
        offsetPoints(0,0);
    }

    /**
     * Sets the item's state and passes the item on with the given value.
     */
    protected void setupItem(MovingActor item,int itemState, int hitValue) {
        item.setState(itemState);
        notifyHit(item, hitValue, false);
    }

    /**
     * Hits the item as setupItem does, but only while it is ready.
     */
    protected void hitTarget(MovingActor item,int itemState, int hitValue) {
        if (item.isReady()) {
            setupItem(item, itemState, hitValue);
        }
    }

    /**
     * Sets the mover's offset and size to the area spanned by the first two
     * action bound points plus one tile, widened by the given margins.
     */
    protected void drawHighlight(int offsetX, int offsetY){
        // Example: tile 16x16, points (32,48) and (80,48), offsets 4 and 2 give width 64 and
        // height 16. The rect is then offset (28,46) with size 72x20.
        int unitW=map.getCellWidth(),
                unitH=map.getCellHeight(),
                startX=actionBounds[0][0],
                startY=actionBounds[0][1],
                width=unitW+(actionBounds[1][0]-startX),
                height=unitH+(actionBounds[1][1]-startY);
        int x=startX-offsetX,
                y=startY-offsetY,
                w=width+(offsetX<<1),
                h=height+(offsetY<<1);
        mover.setAnchor(x, y);
        mover.setBaseRect(0, 0, w, h);
    }

    /**
     * Changes this object's activation: 1 activates, 2 deactivates,
     * 3 toggles; any other value does nothing.
     *
     * @param operator the mode
     * @return true if the active state changed
     */
    protected boolean applyMode(int operator) {
        boolean delta=false;
        switch(operator){
            case 1:
                if(!isActive()){
                    activate();
                    delta=true;
                }
                break;
            case 2:
                if(isActive()){
                    deactivate();
                    delta=true;
                }
                break;
            // Toggling always counts as a change, unlike modes 1 and 2.
            case 3:
                if(isActive())
                    deactivate();
                else
                    activate();
                delta=true;
                break;
        }
        return delta;
    }

    /**
     * Returns whether the given index is blocked. The base implementation
     * always returns false.
     */
    public boolean isBlockedAt(int index){
        return false;
    }

    /**
     * Converts the action bound points from tile to pixel coordinates and
     * adds the given offset. Does nothing when the object is locked.
     *
     * @param dx pixel x-offset to add to each bound point's x coordinate
     * @param dy pixel y-offset to add to each bound point's y coordinate
     */
    protected void offsetPoints(int dx,int dy){
        if(locked)return;
        // Rewrites the points in place, so a second call converts already converted values again.
        // Results are truncated to short.
        for(int i=0;i<actionBounds.length;++i){
            actionBounds[i][0]=(short)(map.columnToX(actionBounds[i][0])+dx);
            actionBounds[i][1]=(short)(map.rowToY(actionBounds[i][1])+dy);
        }
    }


    /**
     * Scales a tile-unit extent to pixels using the map's tile width.
     *
     * @param extentInTiles the extent count in tile units
     * @return the extent in pixels
     */
    protected short scaleToTile(short extentInTiles){
        // The product is truncated to short, so large extents wrap.
        return (short)(extentInTiles*map.getCellWidth());
    }

    /**
     * Moves this object to the action bound point at
     * {@link #currentIndex}.
     */
    protected void moveToCurrent(){
        setTilePos(actionBounds[currentIndex][0],actionBounds[currentIndex][1]);
    }
    protected void moveTo(short endX,short endY){
        Point result=Tween.polarToPoint(actionBounds[0][0],actionBounds[0][1]
                ,endX,endY);
        setTilePos(result.x, result.y);

    }

    /**
     * Returns the start index, or the sprite's current animation when the
     * start index is {@code -1}.
     */
    protected int getMoveDepth(){
        // -1 comes from a stored start index of 0 in load.
        return startIndex==-1?sprite.getFrame():startIndex;
    }

    /**
     * Advances the current path, if any, and moves this object to its
     * position.
     */
    protected void followPath(){

        if(action!=null)
        {
            action.update();
            setTilePos(action.getX(),action.getY());
        }
    }

    /**
     * Builds a looping path that goes back and forth over the action bound
     * points, starting from the current index.
     */
    protected void animatePath(short time,short deltaX,short deltaY){
        // Builds a back-and-forth loop. Example: 3 points, currentIndex 0, bouncing true gives
        // steps 4 and visits 1,2,1,0, each followed by a wait of time. With bouncing false the
        // first step goes down, so currentIndex must be above 0. With true it must be below the
        // last index. A single point queues nothing inside the loop.
        action=new ActionQueue();
        moveToPoint(currentIndex);
        beginPath();
        // This local shadows the field; the queue is still reached through the helper methods.
        int action=actionBounds.length;
        int steps=2*action-2;
        boolean move=bouncing;
        int startIndex=currentIndex;
        for(int i=0;i<steps;++i){
            if(move){
                ++startIndex;
                if(startIndex==action-1){
                    move=false;
                }
            }else{
                --startIndex;
                if(startIndex==0){
                    move=true;
                }
            }
            addPathPoint(startIndex,deltaX,deltaY);
            addPathDelay(time);
        }
        endPath();
    }
    protected void startPath(short time,boolean type,short deltaX,short deltaY){
        action=new ActionQueue();
        addPathDirected(time,type,deltaX,deltaY);
    }
    protected void moveToPoint(int index){
        action.setPosition(actionBounds[index][0],actionBounds[index][1]);
    }
    protected void addPathPoint(int index,short deltaX,short deltaY){
        action.enqueueMove4(actionBounds[index][0],actionBounds[index][1],deltaX,deltaY);
    }
    protected void addPathVertical(int index,short yDiff){
        action.enqueueMove4(actionBounds[index][0],actionBounds[index][1],(short)0,yDiff);
    }
    protected void addPathHorizontal(int index,short xDiff){
        action.enqueueMove4(actionBounds[index][0],actionBounds[index][1],xDiff,(short)0);
    }
    protected void addPathDirected(short duration,boolean type,short deltaX,short deltaY){
        // deltaY is passed before deltaX, and x is negated when type is true.
        action.enqueueMove5(duration,actionBounds[0][0],actionBounds[0][1],deltaY,
                (short)(type?-deltaX:deltaX));
    }
    protected void addPathDelay(short duration){
        action.enqueueWait(duration);
    }
    protected void beginPath(){
        action.enqueueLoopStart((short)-1);
    }
    protected void endPath(){
        action.enqueueLoopEnd();
    }
    public short getSpan(){
        return span;
    }

    public void loadExtra(DataInputStream dis) throws IOException {}
    public void saveExtra(DataOutputStream dos)throws IOException {}

}
