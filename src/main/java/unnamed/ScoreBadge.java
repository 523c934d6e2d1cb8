/*
 * A floating score label that rises 2 pixels per tick until its frame counter drops to zero or
 * below, then stops drawing; it is placed in world coordinates through the world map's target box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScoreBadge {

   private static TileSheet sprite;
   private byte frame;
   private boolean finished;
   private int x;
   private int y;
   private int[] frameIndices;

   public static void loadSprite() {
      // The archive is read on every call, but the static sheet shared by all badges is built only
      // while none exists, until unloadSprite clears it.
      ResourceArchive archive = new ResourceArchive("/r12", false);
      MediaResource[] resources = archive.loadResources(new String[]{"score.png"});
      if (sprite == null) {
         sprite = TileSheet.fromCellCount(resources[0].toImage(), 1, 11);
      }

   }

   public static void unloadSprite() {
      sprite = null;
   }

   public boolean isFinished() {
      return finished;
   }

   public void tick() {
      if (finished) {
         return;
      }
      y -= 2;
      --frame;
      if (frame <= 0) {
         finished = true;
      }
   }

   public void draw(Graphics view) {
      if (finished) {
         return;
      }
      ObservableBox target = StageController.getInstance().worldMap.getTarget();
      int screenX = target.toScreenX(x);
      int screenY = target.toScreenY(y);
      sprite.drawRow(view, frameIndices, screenX, screenY, 0, 33);
   }
}
