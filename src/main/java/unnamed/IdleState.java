/*
 * A map object of type 27 that, on each update, aligns and moves itself and enters mode 1; in that
 * mode applyState shows the frame computeEnd(0) returns.
 */
package unnamed;

public class IdleState extends MapObject {

   public IdleState() {
      type = 27;
      state = 0;
   }

   public void update() {
      alignBottom();
      moveToCurrent();
      setMode((byte) 1);
      trimFrame(startIndex);
   }

   protected void applyState(byte state, byte oldState) {
      switch (state) {
         case 1:
            sprite.setFrame(computeEnd(0));
            break;
      }

   }
}
