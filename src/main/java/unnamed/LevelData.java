/*
 * Holds one level's loaded content as a lazily created singleton: image and sprite slots, event,
 * spawn and action lists, an optional timer, and many vectors of map objects grouped by kind.
 * Loading reads a DataInputStream section by section, with loadGroups reading the groups
 * count-prefixed in a fixed order and createObject picking each object's class from a type short.
 * prepare then pulls the listed images from an archive, and initObjects binds each object to its
 * image slot and runs its first update. Per frame, registerSprites updates the groups and the two
 * draw methods render them. clear empties the level and can also drop the images and shared static
 * resources.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelData{
	
	/**
	 * Created on the first getInstance call and private to this class, so every caller works on
	 * the same level state.
	 */
	private static LevelData instance;
	/**
	 * Image slots indexed by image id minus one and filled by loadImages for ids whose flag is
	 * set; with 100 slots, ids run from 1 to 100.
	 */
	public Image[] images			 = new Image[100];
	/**
	 * Effect-data slots for ids whose flag is clear, filled only when ScreenConfig.screenReady;
	 * they use the same id-minus-one indexing as images.
	 */
	public ImageSprite[] sprites		 = new ImageSprite[100];
	/**
	 * Sprite sheet for each slot, paired with either the image or the effect data at the same
	 * index.
	 */
	public SpriteSheet[] spriteInfos	 = new SpriteSheet[100];
	/**
	 * Ids of the images this level needs, read by loadImageIds and parallel to imageFlags; null
	 * after a clear that drops images.
	 */
	private short[] imageIds;
	/**
	 * Per id, true means the resource is loaded as a plain Image and false means it is loaded as
	 * effect data.
	 */
	private boolean[] imageFlags;
	
	/**
	 * EventTrigger records read by loadMapEntries and searched by findMapEntry and isActive.
	 */
	public Vector mapEntries = new Vector();
	public Vector itemEntries = new Vector();
	public Vector cellEntries = new Vector();
	/**
	 * Built only when the stream's flag says so; hasTimer guards its use in registerSprites.
	 */
	public ActorGroup timer;
	public boolean hasTimer;
	
	/**
	 * Vectors of map objects, one per kind; loadGroups fills them from the stream and findObject
	 * maps object types to them.
	 */
	public Vector groupD = new Vector();
	public Vector groupE = new Vector();
	public Vector groupF = new Vector();
	public Vector groupG = new Vector();
	public Vector groupH = new Vector();
	public Vector groupI = new Vector();
	public Vector groupJ = new Vector();
	public Vector groupK = new Vector();
	public Vector groupL = new Vector();
	public Vector groupM = new Vector();
	public Vector groupN = new Vector();
	public Vector groupO = new Vector();
	public Vector groupP = new Vector();
	public Vector groupQ = new Vector();
	public Vector groupR = new Vector();
	public Vector groupS = new Vector();
	public Vector groupT = new Vector();
	public Vector groupU = new Vector();
	public Vector groupV = new Vector();
	public Vector groupW = new Vector();
	public Vector groupX = new Vector();
	public Vector groupY = new Vector();
	public Vector groupZ = new Vector();
	public Vector groupUpperA = new Vector();
	public Vector groupUpperB = new Vector();
	public Vector groupUpperC = new Vector();
	public Vector groupUpperD = new Vector();
	public Vector groupUpperE = new Vector();
	public Vector groupUpperF = new Vector();
	public Vector groupUpperG = new Vector();
	public Vector groupUpperH = new Vector();
	/**
	 * The only group saved and restored by saveMapObjectStates and loadMapObjectStates, and the
	 * only one that registerSprites updates with a false flag.
	 */
	public Vector objects = new Vector();
	public Vector groupUpperJ = new Vector();
	public Vector groupUpperK = new Vector();
	public Vector groupUpperL = new Vector();
	public Vector groupUpperM = new Vector();
	public Vector groupUpperN = new Vector();
	/**
	 * Drawn through drawActors, which casts each element to MovingPlatform, the class createObject
	 * builds for type 45.
	 */
	public Vector actors = new Vector();
	public Vector groupUpperP = new Vector();
	public Vector groupUpperQ = new Vector();
	public Vector groupUpperR = new Vector();
	
	/**
	 * Private, so getInstance is the only way to obtain the level object.
	 */
	private LevelData(){
	}
	
	/**
	 * Creates the singleton on the first call and returns that same object on every later call.
	 */
	public static LevelData getInstance(){
		if(instance == null){
			instance = new LevelData();
		}
		return instance;
	}
	
	/**
	 * Reads a short count, then that many EventTrigger records, and appends them; a count of zero
	 * adds nothing, and entries from earlier loads stay unless clear ran first.
	 */
	public void loadMapEntries(DataInputStream stream) throws IOException{
	   short count = stream.readShort();
	   for (int idx = 0; idx < count; idx++){
		   EventTrigger trigger = new EventTrigger();
		   trigger.readFrom(stream);
		   mapEntries.addElement(trigger);
	   }
	}

	
	/**
	 * Uses the same count-prefixed layout, here for SpawnInfo records.
	 */
	public void loadItemEntries(DataInputStream stream) throws IOException{
	   short count = stream.readShort();
	   for (int idx = 0; idx < count; idx++) {
	      SpawnInfo spawn = new SpawnInfo();
	      spawn.load(stream);
	      itemEntries.addElement(spawn);
	   }

	}
	
	
	/**
	 * Uses the same count-prefixed layout, here for ActionChain records.
	 */
	public void loadCellEntries(DataInputStream stream) throws IOException{
	   short count = stream.readShort();
	   for (int idx = 0; idx < count; idx++) {
	      ActionChain cell = new ActionChain();
	      cell.load(stream);
	      cellEntries.addElement(cell);
	   }

	}
	
	public void loadTimer(DataInputStream stream) throws IOException{
	   // The boolean is stored in hasTimer whether it is true or false; when it is true, the
	   // ActorGroup is read and then reset before its first tick.
	   if (this.hasTimer = stream.readBoolean()) {
	      this.timer = new ActorGroup();
	      this.timer.load(stream);
	      this.timer.reset();
	   }

	}
	
	
	/**
	 * Reads two count-prefixed sections: a short count followed by that many image ids, then a
	 * second count followed by the flags.
	 */
	public void loadImageIds(DataInputStream stream) throws IOException{
	   int count = stream.readShort();
	   this.imageIds = new short[count];
	   for (int idx = 0; idx < count; ++idx) {
	      this.imageIds[idx] = stream.readShort();
	   }

	   // the stored flag count is skipped; the id count sizes the flags
	   stream.readShort();
	   this.imageFlags = new boolean[count];

	   for (int idx = 0; idx < count; ++idx) {
	      this.imageFlags[idx] = stream.readBoolean();
	   }

	}
	
   /**
    * Reads a count, then for each object a type short that picks its class through createObject,
    * followed by the object's own data. That data is read even for objects that are then dropped,
    * which keeps the stream aligned. Disabled objects are kept only when ScreenConfig.screenReady,
    * the same condition under which loadImages fills the effect-data slots those objects draw
    * from.
    */
   private void loadObjects(DataInputStream stream, Vector vector) throws IOException{
	      MapObject object = null;
	      int count = stream.readShort();

	      for (int idx = 0; idx < count; ++idx) {
	         object = createObject(stream.readShort());
	         object.load(stream);
	         if (object.enabled || ScreenConfig.screenReady) {
	            vector.addElement(object);
	         }
	      }

	   }

	/**
	 * The vectors and the timer are always emptied, while the image arrays and id lists are
	 * emptied only when resetImages is true, so passing false keeps the loaded images for the next
	 * load.
	 */
	private void reset(boolean resetImages) {
		if (resetImages) {
	    	  ArrayUtil.fill(this.images, null);
	    	  ArrayUtil.fill(this.sprites, null);
	    	  ArrayUtil.fill(this.spriteInfos, null);
	    	  this.imageIds = null;
	    	  this.imageFlags = null;
			}

			this.mapEntries.removeAllElements();
			this.itemEntries.removeAllElements();
			this.cellEntries.removeAllElements();
			this.timer = null;
			this.hasTimer = false;
			this.groupD.removeAllElements();
			this.groupE.removeAllElements();
			this.groupF.removeAllElements();
			this.groupG.removeAllElements();
			this.groupI.removeAllElements();
			this.groupJ.removeAllElements();
			this.groupK.removeAllElements();
			this.groupL.removeAllElements();
			this.groupM.removeAllElements();
			this.groupN.removeAllElements();
			this.groupO.removeAllElements();
			this.groupP.removeAllElements();
			this.groupQ.removeAllElements();
			this.groupR.removeAllElements();
			this.groupS.removeAllElements();
			this.groupT.removeAllElements();
			this.groupU.removeAllElements();
			this.groupV.removeAllElements();
			this.groupW.removeAllElements();
			this.groupX.removeAllElements();
			this.groupY.removeAllElements();
			this.groupZ.removeAllElements();
			this.groupUpperA.removeAllElements();
			this.groupUpperB.removeAllElements();
			this.groupUpperC.removeAllElements();
			this.groupUpperD.removeAllElements();
			this.groupUpperE.removeAllElements();
			this.groupUpperF.removeAllElements();
			this.groupUpperG.removeAllElements();
			this.groupUpperH.removeAllElements();
			this.objects.removeAllElements();
			this.groupUpperJ.removeAllElements();
			this.groupUpperK.removeAllElements();
			this.groupUpperL.removeAllElements();
			this.groupUpperM.removeAllElements();
			this.groupUpperN.removeAllElements();
			this.actors.removeAllElements();
			this.groupUpperP.removeAllElements();
			this.groupUpperQ.removeAllElements();
			this.groupUpperR.removeAllElements();
		}

	   /**
	    * Releases the DoorHint and CannonArrow statics that startEffects loads; clear calls it
	    * with the same flag it passes to reset.
	    */
	   private void resetStatics(boolean resetStatics) {
	      if(resetStatics) {
	         DoorHint.releaseResources();
	         CannonArrow.releaseSprites();
	      }

	   }
	
   /**
    * Maps a stream type code to a MapObject subclass. Codes without a case, such as 7 or 10, fall
    * to the default branch and get a plain MapObject; where default sits among the cases does not
    * change that.
    */
   private static MapObject createObject(short type) {
	      MapObject object = null;
	      switch(type) {
	      case 1:
	         object = new SingleObject();
	         break;
	      case 2:
	         object = new Pickup();
	         break;
	      case 3:
	         object = new TimedSwitch();
	         break;
	      case 4:
	         object = new PairedObject();
	         break;
	      case 5:
	         object = new TimedEffect();
	         break;
	      case 6:
	         object = new PatternSprite();
	         break;
	      default:
	         object = new MapObject();
	         break;
	      case 8:
	         object = new ChoiceMenu();
	         break;
	      case 9:
	         object = new TreasureBox();
	         break;
	      case 12:
	         object = new StageScreen();
	         break;
	      case 13:
	         object = new TriggerObject();
	         break;
	      case 14:
	         object = new Switch();
	         break;
	      case 16:
	         object = new ItemTrigger();
	         break;
	      case 17:
	         object = new ToggleTrigger();
	         break;
	      case 18:
	         object = new ItemSprite();
	         break;
	      case 19:
	         object = new LinearSlider();
	         break;
	      case 20:
	         object = new ActionScreen();
	         break;
	      case 21:
	         object = new ScriptCommand();
	         break;
	      case 22:
	         object = new Pointer();
	         break;
	      case 23:
	         object = new ActionEvent();
	         break;
	      case 24:
	         object = new TimedSoundEntity();
	         break;
	      case 27:
	         object = new IdleState();
	         break;
	      case 28:
	         object = new RotatingMenu();
	         break;
	      case 29:
	         object = new ToggleState();
	         break;
	      case 31:
	         object = new Trigger();
	         break;
	      case 32:
	         object = new ListSelector();
	         break;
	      case 33:
	         object = new Portal();
	         break;
	      case 34:
	         object = new BoardScene();
	         break;
	      case 35:
	         object = new ToggleSwitch();
	         break;
	      case 36:
	         object = new Ladder();
	         break;
	      case 37:
	         object = new Gate();
	         break;
	      case 38:
	         object = new TimelinePlayer();
	         break;
	      case 39:
	         object = new Platform();
	         break;
	      case 40:
	         object = new SwitchEntity();
	         break;
	      case 41:
	         object = new Stage();
	         break;
	      case 42:
	         object = new QuadSprite();
	         break;
	      case 43:
	         object = new ZoneTrigger();
	         break;
	      case 44:
	         object = new DoorTrigger();
	         break;
	      case 45:
	         object = new MovingPlatform();
	         break;
	      case 46:
	         object = new SwitchTrigger();
	         break;
	      case 47:
	         object = new Lever();
	         break;
	      case 48:
	         object = new ShootingTrap();
	      }

	      return object;
	   }
  
   /**
    * Requires loadImageIds to have run first, since ids.length fails on null. Builds one name list
    * holding a png entry and then a sprite entry for each id, loads them all in one archive call,
    * and stores each pair in slot id minus one.
    */
   private void loadImages() {
	      String prefix = "t";
	      String archiveName = "/r9";
	      short[] ids = this.imageIds;
	      Image[] images = this.images;
	      ImageSprite[] sprites = this.sprites;
	      SpriteSheet[] spriteInfos = this.spriteInfos;
	      int count = ids.length;
	      if(count > 0) {
	         ResourceArchive archive = new ResourceArchive(archiveName, false);
	         String[] names = new String[count * 2];

	         int idx;
	         for(idx = 0; idx < count; ++idx) {
	            // Example: ids {3, 7} give the names t3.png, t3.sprite, t7.png, t7.sprite, so
	            // resource 2*idx is the picture and 2*idx+1 is its sheet.
	            names[idx * 2] = prefix + ids[idx] + ".png";
	            names[idx * 2 + 1] = prefix + ids[idx] + ".sprite";
	         }

	         MediaResource[] resources = archive.loadResources(names);

	         for(idx = 0; idx < count; ++idx) {
	            // Id 3 lands in slot 2; updateGroup reads the same slot through getWidth() minus
	            // one.
	            int slot = ids[idx] - 1;
	            if(this.imageFlags[idx]) {
	               images[slot] = resources[idx * 2].toImage();
	               spriteInfos[slot] = new SpriteSheet(resources[idx * 2 + 1]);
	            } else if(ScreenConfig.screenReady) {
	               sprites[slot] = resources[idx * 2].toEffectData();
	               spriteInfos[slot] = new SpriteSheet(resources[idx * 2 + 1]);
	            }
	         }
	      }

	   }
	   /**
	    * Loads shared static resources only when a group that needs them holds objects, so it must
	    * run after loadGroups; resetStatics releases them again.
	    */
	   private void startEffects() {
		      if (this.groupUpperC.size() > 0) {
		         CannonArrow.loadSprites();
		      }

		      if (this.groupUpperG.size() > 0 || this.groupUpperL.size() > 0) {
		         DoorHint.loadResources();
		      }

		   }

   
   /**
    * The stream order is fixed. Each call consumes one count-prefixed section, so reordering these
    * calls would read sections into the wrong groups and misparse everything after them.
    */
   public void loadGroups(DataInputStream stream) throws IOException {
		loadObjects(stream, this.groupD);
		loadObjects(stream, this.groupE);
		loadObjects(stream, this.groupF);
		loadObjects(stream, this.groupG);
		loadObjects(stream, this.groupI);
		loadObjects(stream, this.groupJ);
		loadObjects(stream, this.groupK);
		loadObjects(stream, this.groupL);
		loadObjects(stream, this.groupM);
		loadObjects(stream, this.groupN);
		loadObjects(stream, this.groupO);
		loadObjects(stream, this.groupP);
		loadObjects(stream, this.groupQ);
		loadObjects(stream, this.groupR);
		loadObjects(stream, this.groupS);
		loadObjects(stream, this.groupT);
		loadObjects(stream, this.groupU);
		loadObjects(stream, this.groupV);
		loadObjects(stream, this.groupW);
		loadObjects(stream, this.groupX);
		loadObjects(stream, this.groupY);
		loadObjects(stream, this.groupZ);
		loadObjects(stream, this.groupUpperA);
		loadObjects(stream, this.groupUpperB);
		loadObjects(stream, this.groupUpperC);
		loadObjects(stream, this.groupUpperD);
		loadObjects(stream, this.groupUpperE);
		loadObjects(stream, this.groupUpperF);
		loadObjects(stream, this.groupUpperG);
		loadObjects(stream, this.groupUpperH);
		loadObjects(stream, this.objects);
		loadObjects(stream, this.groupUpperJ);
		loadObjects(stream, this.groupUpperK);
		loadObjects(stream, this.groupUpperL);
		loadObjects(stream, this.groupUpperM);
		loadObjects(stream, this.groupUpperN);
		loadObjects(stream, this.actors);
		loadObjects(stream, this.groupUpperP);
		loadObjects(stream, this.groupUpperQ);
		loadObjects(stream, this.groupUpperR);
	}

   /**
    * Must follow prepare, because it binds objects to the image slots that loadImages filled.
    */
   public void initObjects() {
		updateGroup(this.groupD);
		updateGroup(this.groupE);
		updateGroup(this.groupF);
		updateGroup(this.groupG);
		updateGroup(this.groupI);
		updateGroup(this.groupJ);
		updateGroup(this.groupK);
		updateGroup(this.groupL);
		updateGroup(this.groupM);
		updateGroup(this.groupN);
		updateGroup(this.groupO);
		updateGroup(this.groupP);
		updateGroup(this.groupQ);
		updateGroup(this.groupR);
		updateGroup(this.groupS);
		updateGroup(this.groupT);
		updateGroup(this.groupU);
		updateGroup(this.groupV);
		updateGroup(this.groupW);
		updateGroup(this.groupX);
		updateGroup(this.groupY);
		updateGroup(this.groupZ);
		updateGroup(this.groupUpperA);
		updateGroup(this.groupUpperB);
		updateGroup(this.groupUpperC);
		updateGroup(this.groupUpperD);
		updateGroup(this.groupUpperE);
		updateGroup(this.groupUpperF);
		updateGroup(this.groupUpperG);
		updateGroup(this.groupUpperH);
		updateGroup(this.objects);
		updateGroup(this.groupUpperJ);
		updateGroup(this.groupUpperK);
		updateGroup(this.groupUpperL);
		updateGroup(this.groupUpperM);
		updateGroup(this.groupUpperN);
		updateGroup(this.actors);
		updateGroup(this.groupUpperP);
		updateGroup(this.groupUpperQ);
		updateGroup(this.groupUpperR);
		// After a screen size change, objects in groupM that isSpawnable accepts also get a
		// trapezoid effect added to groupX.
		if(ScreenConfig.sizeChanged) {
			checkObjects(this.groupM);
		}

	}
   
   /**
    * Scans the given group and adds an effect for each object that isSpawnable accepts; the
    * effects go into groupX, which drawLayerTwo draws.
    */
   private void checkObjects(Vector vector){
	      int count = vector.size();
	      MapObject object = null;

	      for(int idx = 0; idx < count; ++idx) {
	         object = (MapObject)vector.elementAt(idx);
	         if(isSpawnable(object)) {
	            addEffect(object);
	         }
	      }

	   }
   
   /**
    * getWidth() holds an image id, and 0 means no image: id 5 uses slot 4, while id 0 gives -1 and
    * skips the binding. Enabled objects get the Image slot; the others get the effect-data slot
    * plus their own delay. update runs in both cases.
    */
   private void updateGroup(Vector vector) {
	      int count = vector.size();

	      for(int idx = 0; idx < count; ++idx) {
	         MapObject object = (MapObject)vector.elementAt(idx);
	         int spIndex = object.getWidth() - 1;
	         if(spIndex >= 0) {
	            if(object.enabled) {
	               object.setSprite(this.images[spIndex], this.spriteInfos[spIndex]);
	            } else {
	               object.setSkinSprite(this.sprites[spIndex], this.spriteInfos[spIndex]);
	               object.sprite.setDelay(object.delay);
	            }
	         }

	         object.update();
	      }

	   }
   	   
   /**
    * Draws each actor that is fixed on screen or currently on screen; every element must be a
    * MovingPlatform, or the cast fails.
    */
   public void drawActors(Graphics g) {
		int actorNum = this.actors.size();

		for (int actorIndex = 0; actorIndex < actorNum; ++actorIndex) {
			MovingPlatform actor = (MovingPlatform) objectAt(
					this.actors, actorIndex);
			if (actor.isFixedOnScreen() || actor.isOnScreen()) {
				actor.render(g);
			}
		}

	}
   
   /**
    * The call order sets the stacking, since later calls paint over earlier ones. objects, groupY,
    * groupF and groupUpperJ go through renderAll, and the other groups go through renderVisible.
    */
   public void drawLayerOne(Graphics g) {
		drawActors(g);
		Actor.renderVisible(g, this.groupV);
		Actor.renderAll(g, this.objects);
		Actor.renderVisible(g, this.groupUpperF);
		Actor.renderVisible(g, this.groupM);
		Actor.renderVisible(g, this.groupUpperL);
		Actor.renderVisible(g, this.groupO);
		Actor.renderVisible(g, this.groupQ);
		Actor.renderAll(g, this.groupY);
		Actor.renderVisible(g, this.groupZ);
		Actor.renderVisible(g, this.groupD);
		Actor.renderAll(g, this.groupF);
		Actor.renderVisible(g, this.groupUpperP);
		Actor.renderVisible(g, this.groupUpperR);
		Actor.renderVisible(g, this.groupG);
		Actor.renderVisible(g, this.groupUpperG);
		Actor.renderVisible(g, this.groupUpperH);
		Actor.renderVisible(g, this.groupJ);
		Actor.renderVisible(g, this.groupUpperA);
		Actor.renderVisible(g, this.groupUpperB);
		Actor.renderVisible(g, this.groupUpperC);
		Actor.renderVisible(g, this.groupUpperQ);
		Actor.renderVisible(g, this.groupUpperD);
		Actor.renderVisible(g, this.groupUpperE);
		Actor.renderAll(g, this.groupUpperJ);
		Actor.renderVisible(g, this.groupK);

		// Items in groupL are drawn here only while they are unfinished; drawLayerTwo draws the
		// finished ones, so isFinished decides which of the two layers each item appears in.
		for (int itemLoop = 0; itemLoop < this.groupL.size(); ++itemLoop) {
			if (!((ItemTrigger) this.groupL.elementAt(itemLoop)).isFinished()) {
				((Actor2) this.groupL.elementAt(itemLoop)).render(g);
			}
		}

		Actor.renderVisible(g, this.groupE);
		Actor.renderVisible(g, this.groupU);
		Actor.renderVisible(g, this.groupT);
	}
   
   /**
    * Draws the remaining groups, including the effect trapezoids that checkObjects adds to groupX.
    */
   public void drawLayerTwo(Graphics g) {
		Actor.renderVisible(g, this.groupUpperN);
		Actor.renderVisible(g, this.groupX);
		Actor.renderVisible(g, this.groupUpperK);
		Actor.renderVisible(g, this.groupP);
		Actor.renderVisible(g, this.groupN);

		for (int itemLoop = 0; itemLoop < this.groupL.size(); ++itemLoop) {
			if (((ItemTrigger) this.groupL.elementAt(itemLoop)).isFinished()) {
				((Actor2) this.groupL.elementAt(itemLoop)).render(g);
			}
		}
		Actor.renderVisible(g, this.groupUpperM);
		Actor.renderVisible(g, this.groupW);
	}
   
   /**
    * True only for type 17 with image id 16 and a positive span.
    */
   private boolean isSpawnable(MapObject object) {
	      return object.getType() == 17 && object.getWidth() == 16 && object.getSpan() > 0;
	   }

   /**
    * Example: tileX 100 and a current frame at y 50 with height 20 give a trapezoid centered at
    * 108 that starts at y 70, 16 wide at the top and 80 wide 80 pixels lower.
    */
   private void addEffect(MapObject object) {
	      Rect bounds = object.sprite.makeCurrentFrame();
	      QuadSprite effect = this.createEffectArea(object.getTileX() + 8, bounds.y + bounds.height, 16, 80, 80);
	      this.groupX.addElement(effect);
	   }

	// builds a trapezoid hanging down from (centerX, top)
	private QuadSprite createEffectArea(int centerX, int top, int topWidth, int bottomWidth, int height) {
		// The halves use integer division, so an odd width loses a pixel: width 15 gives 7 on each
		// side, 14 in total. Continuing the example, center 108 and top 70 give top corners at 100
		// and 116 and bottom corners at 68 and 148, at y 150.
		int halfTop = topWidth / 2;
		int halfBottom = bottomWidth / 2;
		int x1 = centerX - halfTop;
		int x2 = centerX + halfTop;
		int x3 = centerX - halfBottom;
		int x4 = centerX + halfBottom;
		int y1 = top;
		int y2 = top;
		int y3 = top + height;
		int y4 = top + height;
		QuadSprite spriteEffect = new QuadSprite();
		spriteEffect.setPoints(x1, y1, x2, y2, x3, y3, x4, y4);
		spriteEffect.setType(16775088, 40);
		return spriteEffect;
	}

	/**
	 * Searches from the last entry backward, so when ids repeat, the most recently loaded entry
	 * wins; returns null when nothing matches.
	 */
	public SpawnInfo findItemEntry(int iIndex) {
		int actorNum = this.itemEntries.size();

		for (int actorIndex = actorNum - 1; actorIndex >= 0; --actorIndex) {
			SpawnInfo spawn = (SpawnInfo) this.itemEntries
					.elementAt(actorIndex);
			if (spawn.id == iIndex) {
				return spawn;
			}
		}

		return null;
	}
	
	/**
	 * Uses the same backward search over mapEntries, matching on getId.
	 */
	public EventTrigger findMapEntry(int iIndex) {
		int actorNum = this.mapEntries.size();

		for (int actorIndex = actorNum - 1; actorIndex >= 0; --actorIndex) {
			EventTrigger trigger = (EventTrigger) this.mapEntries
					.elementAt(actorIndex);
			if (trigger.getId() == iIndex) {
				return trigger;
			}
		}

		return null;
	}
	
	   /**
	    * Maps an object type to the group that holds it and returns the first object there with a
	    * matching type and id. Type 27 looks in groupV and then in groupW; types with no case,
	    * such as 40, return null.
	    */
	   public MapObject findObject(int type, int id){
			MapObject obj = null;
			switch(type){
			case 1:
			case 2:
			case 3:
				obj = findObjectIn(this.groupD, type, id);
				break;
			case 4:
			case 5:
			case 18:
				obj = findObjectIn(this.groupE, type, id);
				break;
			case 6:
			case 8:
				obj = findObjectIn(this.groupF, type, id);
				break;
			case 9:
				obj = findObjectIn(this.groupG, type, id);
				break;
			case 12:
				obj = findObjectIn(this.groupI, type, id);				
				break;
			case 13:
				obj = findObjectIn(this.groupJ, type, id);				
				break;
			case 14:
				obj = findObjectIn(this.groupK, type, id);				
				break;
			case 16:
				obj = findObjectIn(this.groupL, type, id);
				break;
			case 21:
				obj = findObjectIn(this.groupR, type, id);
				break;	
			case 22:
				obj = findObjectIn(this.groupS, type, id);
				break;
			case 23:
				obj = findObjectIn(this.groupT, type, id);
				break;
			case 24:
				obj = findObjectIn(this.groupU, type, id);
				break;
			case 27:
				obj = findObjectIn(this.groupV, type, id);
				if(obj == null){
					obj = findObjectIn(this.groupW, type, id);
				}
				break;
			case 28:
				obj = findObjectIn(this.groupY, type, id);
				 break;
			case 29:
				 obj = findObjectIn(this.groupZ, type, id);
				 break;
			case 31:
				obj = findObjectIn(this.groupUpperA, type, id);
				break;
			case 32:
				obj = findObjectIn(this.groupUpperC, type, id);
				break;
			case 33:
				obj = findObjectIn(this.groupUpperB, type, id);
				break;
			case 34:
				obj = findObjectIn(this.objects, type, id);
				break;
			case 35:
				obj = findObjectIn(this.groupUpperD, type, id);
				break;
			case 36:
				obj = findObjectIn(this.groupUpperH, type, id);
				break;	
			case 37:
				obj = findObjectIn(this.groupUpperE, type, id);
				break;
			case 38:
				obj = findObjectIn(this.groupUpperF, type, id);
				break;
			case 39:
				obj = findObjectIn(this.groupUpperG, type, id);
				break;
			case 41:
				obj = findObjectIn(this.groupUpperL, type, id);
				break;
			case 42:
				obj = findObjectIn(this.groupX, type, id);
				break;
			case 43:
				obj = findObjectIn(this.groupUpperM, type, id);
				break;
			case 44:
				obj = findObjectIn(this.groupUpperN, type, id);
				break;	
			case 45:
				obj = findObjectIn(this.actors, type, id);
				break;
			case 46:
				obj = findObjectIn(this.groupUpperP, type, id);
				break;
			case 47:	
				obj = findObjectIn(this.groupUpperQ, type, id);
				break;
			case 48:	
				obj = findObjectIn(this.groupUpperR, type, id);
			}
			return obj;
		}
	   
	   /**
	    * A linear scan where the first match wins; both type and id must match, because one group
	    * can hold several types.
	    */
	   private MapObject findObjectIn(Vector vector, int type, int id){
		      int count = vector.size();

		      for(int idx = 0; idx < count; ++idx) {
		         MapObject object = (MapObject)vector.elementAt(idx);
		         if(object.getType() == type && object.getId() == id) {
		            return object;
		         }
		      }

		      return null;
		   }
	   
	   
	   /**
	    * Returns the first command in groupR whose kind equals cmdType, or null if there is none.
	    */
	   public ScriptCommand findScriptCommand(byte cmdType) {
			int cmdNum = this.groupR.size();

			for (int cmdLoop = 0; cmdLoop < cmdNum; ++cmdLoop) {
				ScriptCommand command = (ScriptCommand) this.groupR
						.elementAt(cmdLoop);
				if (command.getKind() == cmdType) {
					return command;
				}
			}

			return null;
		}

	   /**
	    * Unlike the item and map searches, this one scans forward, so the first entry with a
	    * matching kind wins.
	    */
	   public ActionChain findCellEntry(int iIndex) {
			int actorNum = this.cellEntries.size();

			for (int actorIndex = 0; actorIndex < actorNum; ++actorIndex) {
				ActionChain cell = (ActionChain) this.cellEntries
						.elementAt(actorIndex);
				if (cell.getKind() == iIndex) {
					return cell;
				}
			}

			return null;
		}
	    
	   /**
	    * Updates the groups in a fixed order. When StageController reports a pending switch, it
	    * returns after groupZ and, for that call, skips the remaining groups, the target updates,
	    * the onStop pass and the timer tick.
	    */
	   public void registerSprites() {
			Actor.updateAll(this.groupM, true);
			Actor.updateAll(this.groupN, true);
			Actor.updateAll(this.groupO, true);
			Actor.updateAll(this.groupP, true);
			Actor.updateAll(this.groupV, true);
			Actor.updateAll(this.groupW, true);
			Actor.updateAll(this.groupD, true);
			Actor.updateAll(this.groupE, true);
			Actor.updateAll(this.groupF, true);
			Actor.updateAll(this.groupUpperN, true);
			Actor.updateAll(this.groupUpperP, true);
			Actor.updateAll(this.groupUpperR, true);
			Actor.updateAll(this.groupG, true);
			Actor.updateAll(this.groupI, true);
			Actor.updateAll(this.groupJ, true);
			Actor.updateAll(this.groupK, true);
			Actor.updateAll(this.groupUpperL, true);
			Actor.updateAll(this.groupY, true);
			Actor.updateAll(this.groupZ, true);
			if (StageController.getInstance().hasPendingSwitch()) {
				return;
			}

			Actor.updateAll(this.groupL, true);
			Actor.updateAll(this.groupQ, true);
			Actor.updateAll(this.groupUpperM, true);
			Actor.updateAll(this.groupU, true);
			Actor.updateAll(this.groupUpperA, true);
			Actor.updateAll(this.groupUpperB, true);
			Actor.updateAll(this.groupUpperC, true);
			Actor.updateAll(this.groupUpperD, true);
			Actor.updateAll(this.groupUpperE, true);
			Actor.updateAll(this.groupUpperF, true);
			Actor.updateAll(this.groupUpperG, true);
			Actor.updateAll(this.objects, false);
			Actor.updateAll(this.groupUpperJ, true);
			Actor.updateAll(this.groupUpperK, true);
			Actor.updateAll(this.actors, true);
			Actor.updateAll(this.groupUpperQ, true);
			
			GameData.getInstance().worldMap.updateTarget();
			// The count is taken once, so projectiles added during updateTarget are not visited in
			// this call.
			int count = GameData.getInstance().projectiles.size();

			for (int idx = 0; idx < count; ++idx) {
				((MovingActor) GameData.getInstance().projectiles.elementAt(idx))
						.updateTarget();
			}

			// Calls onStop on each groupUpperA object on every call that gets this far.
			this.destroyObjects(this.groupUpperA);
			// hasTimer guards against the null timer that a level without one leaves behind.
			if (this.hasTimer) {
				this.timer.tick();
			}

		}
	   
	   /**
	    * Walks backward so the indices still ahead stay valid if an onStop call removes its own
	    * element.
	    */
	   private void destroyObjects(Vector vector) {
		      for(int idx = vector.size() - 1; idx >= 0; --idx) {
		         ((MapObject)vector.elementAt(idx)).onStop();
		      }

		   }
	   
	   /**
	    * Ids of zero or below, and ids with no entry, give false without firing anything;
	    * otherwise the result of the trigger's fire is returned.
	    */
	   public boolean isActive(int id) {
			if (id > 0) {
				EventTrigger trigger = this
						.findMapEntry(id);
				if (trigger != null) {
					return trigger.fire();
				}
			}

			return false;
		}
 	   
	   /**
	    * Reads a count and restores extra state into the existing objects by position, so the
	    * vector must already hold at least that many objects, in the order they were saved.
	    */
	   private static void readObjects(DataInputStream stream, Vector vector) throws IOException {
		      int count = stream.readShort();

		      for(int idx = 0; idx < count; ++idx) {
		         objectAt(vector, idx).loadExtra(stream);
		      }

		}

		/**
		 * Writes the size as a short followed by each object's extra data, which is the layout
		 * readObjects expects.
		 */
		private static void writeObjects(DataOutputStream stream, Vector vector) throws IOException {
			int count = vector.size();
			stream.writeShort(count);

			for (int idx = 0; idx < count; ++idx) {
				objectAt(vector, idx).saveExtra(stream);
			}

		}
		
		/**
		 * The order matters: images load first, then startEffects checks group sizes, so
		 * loadImageIds and loadGroups must already have run.
		 */
		public void prepare() {
			this.loadImages();
			this.startEffects();
		}
		
		/**
		 * One flag controls both the image arrays and the shared static resources.
		 */
		public void clear(boolean clearImages) {
			this.reset(clearImages);
			this.resetStatics(clearImages);
		}
		
		/**
		 * Restores only the objects group's extra state, in the order saveMapObjectStates wrote it.
		 */
		public void loadMapObjectStates(DataInputStream stream) throws IOException {
			readObjects(stream, this.objects);
		}
		
		/**
		 * Writes extra state only for the objects group; loadMapObjectStates reads it back in the
		 * same order.
		 */
		public void saveMapObjectStates(DataOutputStream stream) throws IOException {
		      writeObjects(stream, this.objects);
		}
		
		/**
		 * Unchecked cast; every element must be a MapObject.
		 */
		private static MapObject objectAt(Vector vector, int index) {
			return (MapObject) vector.elementAt(index);
		}


	
}
