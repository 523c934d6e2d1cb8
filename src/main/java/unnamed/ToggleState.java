/*
 * A map object of type 29, hidden by update, that reacts to the actor held in GameData's worldMap:
 * when that actor is alive and starts to overlap it, it shows and plays mode 1, then holds mode 2
 * once that animation reaches its last step; when the actor leaves, it plays mode 3 and hides at
 * its end.
 */
package unnamed;

public class ToggleState extends MapObject {

   private boolean pressed;

   public ToggleState() {
      type = 29;
      state = 0;
   }

   public void update() {
      alignBottom();
      moveToCurrent();
      trimFrame(startIndex);
      sprite.setVisible(false);
   }

   protected void afterUpdate() {
      MovingActor player = GameData.getInstance().worldMap;

      // The pressed flag makes press and release fire once per entry and exit; while the actor is
      // dead neither changes.
      if (!pressed) {
         if (player.isAlive() && player.overlaps(this)) {
            press();
         }
      } else if (player.isAlive() && !player.overlaps(this)) {
         release();
      }

      switch (getPrevMode()) {
         case 1:
            if (sprite.isLastStep()) {
               setMode((byte) 2);
            }
            break;
         case 3:
            if (sprite.isLastStep()) {
               sprite.setVisible(false);
            }
            break;
      }
   }

   private void release() {
      pressed = false;
      setMode((byte) 3);
   }

   private void press() {
      pressed = true;
      sprite.setVisible(true);
      setMode((byte) 1);
   }

   protected void applyState(byte state, byte oldState) {
      switch (state) {
         case 1:
            sprite.setFrame(computeEnd(0));
            break;
         case 2:
            sprite.setFrame(computeEnd(1));
            break;
         case 3:
            sprite.setFrame(computeEnd(2));
            break;
      }
   }
}
