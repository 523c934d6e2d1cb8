/*
 * Map object of type 19 that stretches between its first two action bound points. update aligns
 * the points, decides whether the bar is horizontal or vertical, and sizes the mover's base rect
 * to cover that distance. render then draws the start frame, repeats the following frame across
 * the gap, and draws the frame after that at the second point.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class LinearSlider extends MapObject  {
    private boolean horizontal;

    public LinearSlider() {
        type = 19;
        state = 0;
    }
    public void load(DataInputStream dis) throws IOException {
        super.load(dis);

    }
    public void update() {

        alignBottom();
        moveToCurrent();
        // Only the first two bound points count: the bar is horizontal when their y values are
        // equal, and vertical otherwise.
        horizontal=actionBounds[0][1]==actionBounds[1][1];
        int left=0,top=0,right=0,bottom=0;
        // The depth is the start index, or the sprite's current frame when the start index is -1;
        // it is the start piece's frame.
        int depth=getMoveDepth();
        int idle=depth;
        left=sprite.data.getFrameLeft(idle);
        top =sprite.data.getFrameTop(idle);
        if(horizontal){
            // Along the bar, the rect spans the distance between the two points; across it, the
            // rect takes the start frame's height.
            right =actionBounds[1][0]-actionBounds[0][0];
            bottom=sprite.data.getFrameHeight(idle);
        }else{
            right =sprite.data.getFrameWidth(idle);
            bottom=actionBounds[1][1]-actionBounds[0][1];
        }
        mover.setBaseRect(left, top,right,bottom);

    }

    /**
     * Draws the start piece, as many middle pieces as fit between the two
     * bound points, and the end piece.
     */
    public void render(Graphics g){
        int depth=getMoveDepth();
        // The three pieces are consecutive frames: the start at depth, the middle at depth+1 and
        // the end at depth+2.
        int idle=depth,leftDepth=idle+1,rightDepth=leftDepth+1;
        if(horizontal) {
            // The start piece covers this much to the right of its anchor, and the end piece
            // covers the left extent of its own frame.
            int leftDistance =Math.abs(sprite.data.getFrameRight(idle));
            int midDistance =sprite.data.getFrameWidth(leftDepth);
            int rightDistance=Math.abs(sprite.data.getFrameLeft(rightDepth));
            int centerDistance= actionBounds[1][0]- actionBounds[0][0];
            int linear=centerDistance- leftDistance-rightDistance;
            // Rounds up so the middle pieces fill the gap. With gap 100, ends of 10 each and
            // middle width 24, linear is 80 and gives 3 plus 1, so 4 pieces. A negative linear
            // adds nothing, so no middle pieces are drawn.
            int count=linear/midDistance;
            if(linear%midDistance>0)++count;
            int root=getMapPixelX(),
                    rootY=getMapPixelY();
            int left=root,
                    top=rootY;
            sprite.paintFrame(g, idle, 0, left, top);
            // Middle pieces start where the start piece ends.
            int middle=left+leftDistance;
            for(int i=0;i<count;++i){
                sprite.paintFrame(g, leftDepth, 0, middle, top);
                middle+=midDistance;
            }
            // The end piece is anchored at the second bound point's offset from the root.
            sprite.paintFrame(g, rightDepth, 0, root+centerDistance, top);
        }else{
            // Same layout on the y axis, using frame bottoms, tops and heights.
            int leftDistance =Math.abs(sprite.data.getFrameBottom(idle));
            int midDistance =sprite.data.getFrameHeight(leftDepth);
            int rightDistance=Math.abs(sprite.data.getFrameTop(rightDepth));
            int centerDistance= actionBounds[1][1]- actionBounds[0][1];
            int linear=centerDistance- leftDistance-rightDistance;
            int count=linear/midDistance;
            if(linear%midDistance>0)++count;
            int root=getMapPixelX(),
                    rootY=getMapPixelY();
            int left=root,
                    top=rootY;
            sprite.paintFrame(g, idle, 0, left, top);
            int middle=top+leftDistance;
            for(int i=0;i<count;++i){
                sprite.paintFrame(g, leftDepth, 0, left, middle);
                middle+=midDistance;
            }
            sprite.paintFrame(g, rightDepth, 0, left, rootY+centerDistance);
        }
    }

}
