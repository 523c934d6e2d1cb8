/*
 * Keeps one shared store of game data: persistent tables read by load, then per-level enemies,
 * bosses, hazards and projectiles, plus the images and sprite sheets they draw with. Most kinds
 * follow the same cycle: read ids and objects from a stream, load images for those ids from a
 * resource archive into fixed-size slot arrays, bind each object to its slot in an init method,
 * and clear it with an unload method whose partial flag also drops the images. The find methods
 * scan the loaded tables linearly and return the first match or null. Boss mode picks one of up to
 * three bosses as activeBoss, which the update and draw calls then drive.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton that holds the loaded items, effects, weapons, enemy types, enemies, bosses, hazards
 * and projectiles. Image and sprite slots are indexed by id minus one, so id 1 fills slot 0.
 */
public class GameData {
	
	//region Player Data
	public Image[] playerImages = new Image[4];
	public SpriteSheet[] playerSprites = new SpriteSheet[4];	
	/**
	 * Player image ids, one per progress cell, built by buildPlayerIndices; each must be 1 to 4 to
	 * fit the four player slots.
	 */
	public short[] playerIds;
	/**
	 * Player sprite ids, kept at the same positions as playerIds; the same 1 to 4 range applies.
	 */
	public short[] playerSpriteIds;	
	/**
	 * Hero read by loadWorldMap; Platform.checkBounds reads its tile column and heading through
	 * this field, so it must be loaded before platforms with routes update.
	 */
	public Hero worldMap;
	private EnemyType[] enemyTypes;
	//endregion
	
	//region Enemy data	
	private Image[] enemyImages = new Image[11];
	private SpriteSheet[] enemySprites = new SpriteSheet[11];	
	private short[] enemyIds;	
	/**
	 * Filled by loadEnemies and emptied only by unloadEnemies.
	 */
	public Vector enemies = new Vector();
	//endregion
	
	//region Item data	
	private MapEntry[] items;
	/**
	 * Looked up by widthTiles in findEffect, not by an id field.
	 */
	private LevelHeader[] effects;
	private StageInfo[] weapons;
	//endregion
	
	//region Bosses
	private Image[] bossImages = new Image[3];
	private SpriteSheet[] bossSprites = new SpriteSheet[3];	
	private short[] bossIds;
	/**
	 * Set only by loadBosses; unloadBosses clears the boss objects but leaves these flags as they
	 * were.
	 */
	public boolean hasBoss1;
	public boolean hasBoss2;
	public boolean hasBoss3;
	private Level boss1;
	private ScriptedActor boss2;
	private ScriptedLevel boss3;
	public MovingActor activeBoss;
	//endregion
	
	//region Effects
	private Image[] effectImages = new Image[1];
	private SpriteSheet[] effectSprites = new SpriteSheet[1];	
	private short[] effectIds;
	//endregion
	
	//region Current Level Data
	public Vector hazards = new Vector();	
	public Vector projectiles = new Vector();	
	//endregion
	
	//region singleton pattern
	private static GameData instance;
	/**
	 * Private so that getInstance is the only way to obtain the shared instance.
	 */
	private GameData() {}
	public static GameData getInstance() {
		if(instance == null) {
			instance = new GameData();
		}
		return instance;
	}
	//endregion
	
	//region Load persistent data
	public void load(DataInputStream stream) throws IOException {		
		// Four count-prefixed sections are read in a fixed order: items, effects, weapons, then
		// enemy types. This order must match the stream. A negative count makes the array
		// allocation throw.
		short numItems = stream.readShort();
		items = new MapEntry[numItems];
		for(int i = 0; i < numItems; i++) {
			items[i] = new MapEntry();
			items[i].readFromStream(stream);
		}
		short numEffects = stream.readShort();
		effects = new LevelHeader[numEffects];
		for(int i = 0; i < numEffects; i++) {
			effects[i] = new LevelHeader();
			effects[i].readFrom(stream);
		}
		short numWeapons = stream.readShort();
		weapons = new StageInfo[numWeapons];
		for(int i = 0; i < numWeapons; i++) {
			weapons[i] = new StageInfo();
			weapons[i].load(stream);
		}
		short numEnemyTypes = stream.readShort();
		enemyTypes = new EnemyType[numEnemyTypes];
		for(int i = 0; i < numEnemyTypes; i++) {
			enemyTypes[i] = new EnemyType();
			enemyTypes[i].load(stream);
		}
	}
	//endregion
	
	//region Player Data
	public void buildPlayerIndices() {
		Vector cells = new Vector();
		// Copies the progress stats into a Vector so each entry can be read back by index; each
		// cell code yields one image id and one sprite id, stored at the same position in the two
		// lists.
		ErrorLog.appendAll(cells, StageController.getInstance().currentProgress.stats);
		Vector playerIndexList = new Vector();
		Vector playerSpriteList = new Vector();
		int count = cells.size();
		for(int i = 0; i < count; i++) {
			int cellCode = (int)ErrorLog.valueAt(cells, i);
			short playerIndex = (short) Hero.mapWorldToRows(cellCode);
			short spriteIndex = (short) Hero.mapWorldToCols(cellCode);
			ErrorLog.appendValue(playerIndexList, playerIndex);
			ErrorLog.appendValue(playerSpriteList, spriteIndex);
		}
		playerIds = ErrorLog.toShortArray(playerIndexList);
		playerSpriteIds = ErrorLog.toShortArray(playerSpriteList);
	}
	public void loadWorldMap(DataInputStream stream) throws IOException {
		worldMap = new Hero();
		worldMap.readSpawn(stream);
	}
	public void loadPlayerImages() {						
		playerImages = new Image[4];
		playerSprites = new SpriteSheet[4];
		// Images and sprites both come from the "/r6" archive. buildPlayerIndices must run first,
		// since playerIds and playerSpriteIds are read without a null check; the slot arrays are
		// replaced on each call, dropping earlier slots.
		ResourceArchive loader = new ResourceArchive("/r6", false);		
		int count = playerIds.length;
		String[] names = new String[count];
		for(int i = 0; i < count; i++) {
			short playerId = playerIds[i];
			String s =  "player" + playerId + ".png";
			names[i] = s;
		}
		// Result i belongs to name i, so for playerIds {2} the file "player2.png" lands in
		// playerImages[1].
		MediaResource[] playerPics = loader.loadResources(names);
		for(int i = 0; i < count; i++) {
			int index = playerIds[i]-1;
			playerImages[index] = playerPics[i].toImage();
		}		
		int spriteCount = playerSpriteIds.length;
		String[] spriteNames = new String[spriteCount];
		for(int i = 0; i < spriteCount; i++) {
			short spriteId = playerSpriteIds[i];
			String t = "player" + spriteId + ".sprite";
			spriteNames[i] = t;
		}
		MediaResource[] fileData = loader.loadResources(spriteNames);
		for(int i = 0; i < spriteCount; i++) {
			int index = playerSpriteIds[i]-1;
			playerSprites[index] = new SpriteSheet(fileData[i]);
		}		
	}
	/**
	 * Does nothing; player setup happens through the load methods above.
	 */
	public void initPlayer() {		
	}
	public void unload(boolean partial) {
		// A partial unload also drops player images, sprites and ids; worldMap is cleared in both
		// cases.
		if(partial) {
			ErrorLog.fill(playerImages, null);
			ErrorLog.fill(playerSprites, null);
			playerIds = null;
			playerSpriteIds = null;
		}
		worldMap = null;
	}
	/**
	 * Returns the first enemy type with a matching groupKey, or null. Needs load to have run.
	 */
	public EnemyType findEnemyType(int id) {
		EnemyType point = null;
		for(int i = 0; i < enemyTypes.length; i++) {
			if(enemyTypes[i].groupKey == id) {
				point = enemyTypes[i];
				break;
			}
		}
		return point;
	}
	//endregion
	
	//region Enemy Data		
	public void loadEnemyIds(DataInputStream stream) throws IOException {
		// Same layout as the load sections: a short count followed by that many shorts.
		short count = stream.readShort();
		enemyIds = new short[count];
		for(int i = 0; i < count; i++) {
			enemyIds[i] = stream.readShort();
		}
	}		
	public void loadEnemies(DataInputStream stream) throws IOException {
		// Appends to the existing list without clearing it, so unloadEnemies must run before a
		// second set is loaded.
		short count = stream.readShort();
		for(int i = 0; i < count; i++) {
			Enemy enemy = new Enemy();
			enemy.readFrom(stream);
			enemies.addElement(enemy);
		}		
	}
	public void loadEnemyImages() {
		// Needs loadEnemyIds first; the eleven enemy slots are filled from the "/r7" archive with
		// prefix "emy".
		loadImages("/r7", "emy", enemyIds, enemyImages, enemySprites);		
	}
	private static void loadImages(String location, String prefix, short[] ids, Image[] imgData, SpriteSheet[] spriteData) {
		// Each id splits through toOddEvenPair into an image number and a sprite number; the two
		// batches are fetched from the same archive and stored at number minus one. For example, a
		// pair {3, 5} puts emy3.png in imgData[2] and emy5.sprite in spriteData[4]. With zero ids
		// nothing is loaded and the slots keep their earlier contents.
		int count = ids.length;		
		if(count > 0) {			
			Vector pngIds = new Vector();
			Vector spriteIds = new Vector();
			for(int i = 0; i < count; i++) {
				short id = ids[i];
				short[] parts = EnemyType.toOddEvenPair(id);
				short pngId = parts[0];
				short spriteId = parts[1];
				ErrorLog.appendValue(pngIds, pngId);
				ErrorLog.appendValue(spriteIds, spriteId);				
			}			
			
			short[] pngNumbers = ErrorLog.toShortArray(pngIds);
			short[] spriteNumbers = ErrorLog.toShortArray(spriteIds);
			int pngCount = pngNumbers.length;
			int spriteCount = spriteNumbers.length;
			String[] pngNames = new String[pngCount];
			String[] spriteNames = new String[spriteCount];		
			for(int i = 0; i < pngCount; i++) {
				String name = prefix + pngNumbers[i] + ".png";
				pngNames[i] = name;
			}
			for(int i = 0; i < spriteCount; i++) {
				String name = prefix + spriteNumbers[i] + ".sprite";
				spriteNames[i] = name;
			}			
			ResourceArchive loader = new ResourceArchive(location, false);
			MediaResource[] pngData = loader.loadResources(pngNames);
			for(int i = 0; i < pngCount; i++) {
				int index = pngNumbers[i] - 1;
				imgData[index] = pngData[i].toImage();
			}
			MediaResource[] blend = loader.loadResources(spriteNames);
			for(int i = 0; i < spriteCount; i++) {
				int index = spriteNumbers[i] - 1;
				spriteData[index] = new SpriteSheet(blend[i]);
			}						
		}
	}
	public void initEnemies() {				
		int count = enemies.size();
		for(int i = 0; i < count; i++) {
			Enemy enemy = (Enemy) enemies.elementAt(i);
			// Needs loadEnemyImages first. The two halves of the cellCode pair select the image
			// and the sprite separately; a pair such as {0, 2} gives index1 = -1, so setSprite is
			// skipped, while onEnter still runs for every enemy.
			short[] pair = EnemyType.toOddEvenPair(enemy.config.cellCode);
			int index1 = pair[0]-1;
			int index2 = pair[1]-1;
			if((index1 >= 0) && (index2 >= 0)) {
				enemy.setSprite(enemyImages[index1], enemySprites[index2]);
			}			
			enemy.onEnter();
		}
	}
	public void unloadEnemies(boolean partial) {
		// A partial unload also drops the enemy slots and ids; the enemy list is emptied either
		// way.
		if(partial) {
			ErrorLog.fill(enemyImages, null);
			ErrorLog.fill(enemySprites, null);
			enemyIds = null;
		}
		enemies.removeAllElements();
	}
	public Enemy findEnemy(int enemyId) {
		// First enemy whose getId matches, or null when none does.
		Enemy enemy = null;
		int count = enemies.size();
		for(int i = 0; i < count; i++) {
			Enemy test = (Enemy) enemies.elementAt(i);
			int id = test.getId();
			if(id == enemyId) {
				enemy = test;
				break;
			}
		}
		return enemy;
	}
	//endregion
	
	//region Item Data
	public MapEntry findItem(int id) {
		// load must have run, as items is read without a null check; returns the first match or
		// null, as do findEffect and findWeapon.
		MapEntry item = null;
		for(int i = 0; i < items.length; i++) {
			if(items[i].id == id) {
				item = items[i];
				break;
			}
		}
		return item;
	}
	public LevelHeader findEffect(int id)
	{
		LevelHeader effect = null;
		for(int i = 0; i < effects.length; i++) {
			if(effects[i].widthTiles == id) {
				effect = effects[i];
				break;
			}
		}
		return effect;
	}
	public StageInfo findWeapon(int id) {
		StageInfo weapon = null;
		for(int i = 0; i < weapons.length; i++) {
			if(weapons[i].id == id) {
				weapon = weapons[i];
				break;
			}
		}
		return weapon;
	}
	//endregion
	
	//region Bosses
	public void loadBossIds(DataInputStream stream) throws IOException {
		// Boss ids use the same count-prefixed short list as the enemy ids.
		short count = stream.readShort();
		bossIds = new short[count];
		for(int i = 0; i< count; i++) {
			bossIds[i] = stream.readShort();
		}
	}
	public void loadBosses(DataInputStream stream) throws IOException {
		// Three optional boss records of different types, each a boolean flag followed by its data
		// only when the flag is true; the order 1, 2, 3 must match the stream.
		hasBoss1 = stream.readBoolean();
		if(hasBoss1) {
			boss1 = new Level();
			boss1.load(stream);
		}
		hasBoss2 = stream.readBoolean();
		if(hasBoss2) {
			boss2 = new ScriptedActor();
			boss2.load(stream);
		}
		hasBoss3 = stream.readBoolean();
		if(hasBoss3) {
			boss3 = new ScriptedLevel();
			boss3.load(stream);
		}
	}
	public void loadBossImages() {
		// Fills the three boss slots from the "/r8" archive with prefix "boss"; loadBossIds must
		// run first.
		StageController.loadSpriteSet("/r8", "boss", bossIds, bossImages, bossSprites);		
	}
	public void unloadBosses(boolean partial) {
		// A partial unload also drops the boss slots and ids; boss objects and activeBoss are
		// always cleared.
		if(partial) {
			ErrorLog.fill(bossImages, null);
			ErrorLog.fill(bossSprites, null);
			bossIds = null;
		}
		boss1 = null;
		boss2 = null;
		boss3 = null;
		activeBoss = null;
	}
	public void initBosses() {
		if(hasBoss1) {
			// Each boss takes its slot number from a field of its own data and uses it for both
			// image and sprite, so that value must be 1 to 3; the reset call then puts the boss in
			// its starting state.
			int index = boss1.map2.flags - 1;
			boss1.setSprite(bossImages[index], bossSprites[index]);
			boss1.resetLevel();
		}
		if(hasBoss2) {
			int index = boss2.spec.heightTiles - 1;
			boss2.setSprite(bossImages[index], bossSprites[index]);
			boss2.restoreState();
		}
		if(hasBoss3) {
			int index = boss3.levelConfig.columns - 1;
			boss3.setSprite(bossImages[index], bossSprites[index]);
			boss3.reset();
		}
	}
	//endregion
	
	//region Effects
	public void loadHazards(DataInputStream stream) throws IOException {
		// Appends hazards; unloadEffects empties the list.
		short count = stream.readShort();
		for(int i = 0; i < count; i++) {
			Actor hazard = new Actor();
			hazard.readFrom(stream);
			hazards.addElement(hazard);
		}
	}
	public void loadEffectImages() {
		// The effect set is fixed to id 1, so only slot 0 of the one-slot effect arrays is filled,
		// from the "/r11" archive with prefix "c".
		effectIds = new short[] {1};
		StageController.loadSpriteSet("/r11", "c", effectIds, effectImages, effectSprites);
	}
	public void unloadEffects(boolean partial) {
		if(partial) {
			ErrorLog.fill(effectImages, null);
			ErrorLog.fill(effectSprites,null);
			effectIds = null;
		}
		hazards.removeAllElements();
		projectiles.removeAllElements();
	}
	public void initHazards() {
		int count = hazards.size();
		for(int i = 0; i < count; i++) {
			Actor hazard = (Actor) hazards.elementAt(i);
			// A width of 1 selects effect slot 0; a width of 0 or less leaves the hazard without a
			// sprite, and reset still runs.
			int index = hazard.getWidth()-1;
			if(index >= 0) {
				hazard.setSprite(effectImages[index], effectSprites[index]);
			}
			hazard.reset();
		}
	}
	//endregion
	
	//region Level Data
	public Actor spawnProjectile(int fileId, int spriteId, byte level, int x, int y) {
		Actor projectile = new Actor();
		// The slot comes from the fresh actor's width, read before spawnAt and setPosition run;
		// the projectile stays in the list until unloadEffects clears it.
		int index = projectile.getWidth()-1;
		if(index >= 0) {
			projectile.setSprite(effectImages[index], effectSprites[index]);
		}
		projectile.spawnAt(fileId, spriteId, level);
		projectile.setPosition(x, y);
		projectiles.addElement(projectile);
		return projectile;
	}
	//endregion
	
	//region Reserved
	public void loadReserved(DataInputStream stream) {}
	//endregion
	
	//region Boss Mode Code
	public void selectActiveBoss() {
		// Boss 1 takes priority over 2, and 2 over 3; with no boss, activeBoss keeps its previous
		// value, which is null after unloadBosses.
		if(hasBoss1) {
			activeBoss = boss1;
		}
		else if(hasBoss2) {
			activeBoss = boss2;
		}
		else if(hasBoss3) {
			activeBoss = boss3;
		}
	}
	public void updateActiveBoss() {
		// Without an active boss, update and draw do nothing.
		if(activeBoss != null)  {
			activeBoss.tick();
		}
	}
	public void drawActiveBoss(Graphics g) {
		if(activeBoss != null) {
			activeBoss.render(g);
		}
	}
	public boolean hasBoss() {
		// True when loadBosses read at least one boss record.
		return (hasBoss1 || hasBoss2 || hasBoss3);
	}
	//endregion
	
	//region Save Game data
	public void save(DataOutputStream stream) {
	}

	// The counterpart of save, which writes nothing.
	public void restore(DataInputStream stream) {
	}
	//endregion		
}
