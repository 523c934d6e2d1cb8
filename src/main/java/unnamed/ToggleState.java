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
      setCurrentIndex(startIndex);
      // Stays hidden until the first press.
      sprite.setVisible(false);
   }

   /**
    * Presses when a live player is on it and releases when a live player is off it. While the
    * player is not alive, the pressed state does not change.
    */
   protected void afterUpdate() {
      Actor player = GameData.getInstance().worldMap;

      if (!pressed) {
         if (player.isAlive() && isPlayerOn(player)) {
            press();
         }
      } else if (player.isAlive() && !isPlayerOn(player)) {
         release();
      }

      // Press plays to its last step, then holds in state 2. Release hides the sprite at its last
      // step.
      switch (getActionState()) {
         case 1:
            if (sprite.isLastStep()) {
               setState((byte) 2);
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
      setState((byte) 3);
   }

   private void press() {
      pressed = true;
      sprite.setVisible(true);
      setState((byte) 1);
   }

   /**
    * State n shows computeEnd(n - 1).
    */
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
