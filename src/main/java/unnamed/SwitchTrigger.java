/*
 * A map object of type 46, created with state 3, that cycles through modes 1, 2 and 3, opening the
 * door object of type 44 with its targetId when mode 2's animation reaches the trigger step and
 * closing it when mode 3 advances back to 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SwitchTrigger extends MapObject {

   private short startPos;
   private short triggerIndex;
   private short endPos;
   private short targetId;

   public SwitchTrigger() {
      type = 46;
      state = 3;
   }

   public void load(DataInputStream stream) throws IOException {
      super.load(stream);
      startPos = stream.readShort();
      // The stored trigger index is one less than the file value, e.g. 5 becomes 4, and is
      // compared directly with the sprite's step.
      triggerIndex = (short)(stream.readShort() - 1);
      endPos = stream.readShort();
      targetId = stream.readShort();
   }

   public void update() {
      alignBottom();
      moveToCurrent();
      setMode((byte) 1);
      trimFrame(startIndex);
   }

   protected void afterUpdate() {
      switch (getPrevMode()) {
         case 1:
            tryAdvance((byte) 2);
            break;
         case 2:
            // The door is opened on every call where the step equals triggerIndex, before
            // tryAdvance may leave mode 2.
            if (sprite.getStep() == triggerIndex) {
               DoorTrigger door = findTarget();
               if (door != null) {
                  door.open();
               }
            }
            tryAdvance((byte) 3);
            break;
         case 3:
            if (tryAdvance((byte) 1)) {
               DoorTrigger door = findTarget();
               if (door != null) {
                  door.close();
               }
            }
            break;
      }
   }

   protected void applyState(byte state, byte oldState) {
      // Each mode selects animation 0, 1 or 2; modes 1 and 3 also trim to the loaded start and end
      // positions first.
      int index = 0;
      switch (state) {
         case 1:
            index = 0;
            trimFrame(startPos);
            break;
         case 2:
            index = 1;
            break;
         case 3:
            index = 2;
            trimFrame(endPos);
            break;
      }
      int target = computeEnd(index);
      sprite.setFrame(target);
   }

   private DoorTrigger findTarget() {
      // The cast throws ClassCastException if the object found is not a DoorTrigger; a null result
      // passes through and callers skip it.
      return (DoorTrigger) LevelData.getInstance().findObject(44, targetId);
   }
}
