/*
 * A rectangle with a position, a size and a screen offset that maps world coordinates to screen
 * coordinates and draws through that mapping. setX and setY record the previous value and, when
 * the value really changes, pass the move to each observer box. An observer moves by that delta
 * times the source's divisor over its own, and its own observers then follow. Vertical position
 * can be smoothed over an eight-sample window, and X can be driven by a time value plus a quarter
 * of the world map target's X.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ObservableBox {

   protected int x;
   protected int y;
   protected int prevX;
   protected int prevY;
   protected int width;
   protected int height;
   protected int offsetX;
   protected int offsetY;
   private int[] xHistory = new int[8];
   private int[] yHistory = new int[8];
   protected int divisorX = 1;
   protected int divisorY = 1;
   private boolean followX = true;
   private boolean followY = true;
   private Vector observers = new Vector();
   protected long time;

   public ObservableBox() {
   }

   /**
    * The first two arguments set the screen offset, not the position, which stays at (0, 0) here.
    */
   public ObservableBox(int x, int y, int width, int height) {
      this.setOffset(x, y);
      this.setSize(width, height);
   }

   public Rect getBounds() {
      return new Rect(this.x, this.y, this.width, this.height);
   }

   public void setX(int x) {
      // Unchanged values are ignored, so prevX keeps the last different position and observers
      // hear only real moves; the delta they read is x minus prevX.
      if(this.x != x) {
         this.prevX = this.x;
         this.x = x;
         this.notifyXChanged();
      }

   }

   public void setY(int y) {
      if(this.y != y) {
         this.prevY = this.y;
         this.y = y;
         this.notifyYChanged();
      }

   }

   public void setDivisorX(int divisorX) {
      this.divisorX = divisorX;
   }

   public void setDivisorY(int divisorY) {
      this.divisorY = divisorY;
   }

   /**
    * X and Y are set and announced separately, so observers see the X move before Y has changed.
    */
   public void setPosition(int x, int y) {
      this.setX(x);
      this.setY(y);
   }

   public void moveX(int dx) {
      this.setX(this.x + dx);
   }

   public void moveY(int dy) {
      this.setY(this.y + dy);
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public int getPrevX() {
      return this.prevX;
   }

   public int getPrevY() {
      return this.prevY;
   }

   public int getDivisorX() {
      return this.divisorX;
   }

   public int getDivisorY() {
      return this.divisorY;
   }

   public void setOffsetX(int offsetX) {
      this.offsetX = offsetX;
   }

   public void setOffsetY(int offsetY) {
      this.offsetY = offsetY;
   }

   public void setOffset(int offsetX, int offsetY) {
      this.setOffsetX(offsetX);
      this.setOffsetY(offsetY);
   }

   public int getOffsetX() {
      return this.offsetX;
   }

   public int getOffsetY() {
      return this.offsetY;
   }

   public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   /**
    * World to screen: with the box at x 100 and offsetX 10, world x 150 lands at screen x 60.
    */
   public final int toScreenX(int worldX) {
      return worldX - this.x + this.offsetX;
   }

   public final int toScreenY(int worldY) {
      return worldY - this.y + this.offsetY;
   }

   public void smoothY(int value) {
      int average = this.pushAverage(this.yHistory, value);
      this.setY(average);
   }

   // Shifts the value into the history window and returns the window's mean.
   private int pushAverage(int[] history, int value) {
      int length = history.length;

      int average;
      for(average = 1; average < length; ++average) {
         history[average - 1] = history[average];
      }

      history[length - 1] = value;
      average = 0;

      for(int i = 0; i < length; ++i) {
         average += history[i];
      }

      // Integer division truncates toward zero: seven zeros and a pushed 8 give a sum of 8 and a
      // mean of 1.
      average /= length;
      return average;
   }

   private void fillXHistory(int value) {
      for(int i = 0; i < this.xHistory.length; ++i) {
         this.xHistory[i] = value;
      }

   }

   private void fillYHistory(int value) {
      for(int i = 0; i < this.yHistory.length; ++i) {
         this.yHistory[i] = value;
      }

   }

   /**
    * Both windows are filled with the new coordinates so the next smoothY average starts from this
    * point instead of blending earlier values.
    */
   public void jumpTo(int x, int y) {
      this.setPosition(x, y);
      this.fillXHistory(x);
      this.fillYHistory(y);
   }

   public void addObserver(ObservableBox observer) {
      this.observers.addElement(observer);
   }

   public void clearObservers() {
      this.observers.removeAllElements();
   }

   /**
    * Back to (0, 0) with no observers, so boxes of an earlier level are no longer moved.
    */
   public void reset() {
      this.clearObservers();
      this.jumpTo(0, 0);
   }

   protected void notifyXChanged() {
      int count = this.getObserverCount();

      for(int i = 0; i < count; ++i) {
         ((ObservableBox)this.observers.elementAt(i)).trackX(this);
      }

   }

   protected void notifyYChanged() {
      int count = this.getObserverCount();

      for(int i = 0; i < count; ++i) {
         ((ObservableBox)this.observers.elementAt(i)).trackY(this);
      }

   }

   public int getObserverCount() {
      return this.observers.size();
   }

   public void setFollowX(boolean followX) {
      this.followX = followX;
   }

   public void setFollowY(boolean followY) {
      this.followY = followY;
   }

   protected void trackX(ObservableBox source) {
      if(this.followX) {
         // Scaled move: a source step of 10 with source divisor 1 and this divisor 2 moves this
         // box 5; integer division drops remainders, so a step of 1 moves it 0. A divisor of zero
         // throws ArithmeticException.
         this.moveX((source.getX() - source.getPrevX()) * source.getDivisorX() / this.divisorX);
      }

   }

   protected void trackY(ObservableBox source) {
      if(this.followY) {
         this.moveY((source.getY() - source.getPrevY()) * source.getDivisorY() / this.divisorY);
      }

   }

   public void setTime(long time) {
      this.time = time;
      // X becomes FixedMath.floor of the time plus the world target's X shifted right by 2, a
      // quarter rounded down: a target at 100 adds 25.
      this.setX((int)FixedMath.floor(this.time) + (StageController.getInstance().worldMap.getTarget().getX() >> 2));
   }

   public void advanceTime(long delta) {
      this.setTime(this.time + delta);
   }

   /**
    * Only the corner is converted to screen space; width and height are used as given.
    */
   public void drawOutline(Graphics view, int x, int y, int width, int height) {
      view.drawRect(this.toScreenX(x), this.toScreenY(y), width, height);
   }

   public void fillArea(Graphics view, int x, int y, int width, int height) {
      view.fillRect(this.toScreenX(x), this.toScreenY(y), width, height);
   }

   public void drawBounds(Graphics view, Rect rect) {
      this.fillArea(view, rect.x, rect.y, rect.width, rect.height);
   }
}
