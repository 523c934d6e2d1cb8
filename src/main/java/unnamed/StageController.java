/*
 * Runs one game stage as a single state machine. `update` and `render` switch on a byte state:
 * staged loading, play, the result tally, the border trail, the save notice, death and revive, the
 * minimap, tutorial pauses, and the shop and bag screens. `enterLevel` unloads the previous level.
 * It then either rebuilds the same level in place or runs a loader that reads the level file into
 * `GameData`, `LevelData` and `ItemRegistry` five percent per tick. `startGame` then resets the
 * camera, HUD and music and switches to play. During play the hero's movement drives the viewport
 * through `followCreature`, and scripted `Position` commands (letterbox, fade, delay, pan, shop,
 * item) are begun with `startCommand` and polled with `updateCommand`. Switches send the hero on
 * through a border trail or a save notice, and progress is written through `saveAll`.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.MainMidlet;

/**
 * Only one instance exists, created on the first `getInstance` call. Its constructor builds the
 * viewport, tile map and minimap view before any level is loaded, so those views outlive every
 * level.
 */
public class StageController {
  private static StageController instance;
  /**
   * Current stage screen. Change it only through `setState`, so that the entry actions for states
   * 1, 3, 4, 5, 6 and 8 run.
   */
  private byte state;
  /**
   * Computed once from the screen width when the class is initialised, so a later change of screen
   * width does not move the map button.
   */
  public static int mapIconX = ScreenConfig.screenWidth - 40;
  public static int mapIconY = 55;
  /**
   * Result screen phase: 1 while the three panels slide in, 2 while the tally counts up, 3 while
   * the finished digit animations play, 7 while it waits for a key.
   */
  private byte resultPhase;
  private Sprite resultLeft;
  /**
   * Three digit sprites, enough for a tally capped at 100.
   */
  private Sprite[] resultDigits;
  private Sprite resultRight;
  /**
   * Goes up by one per tick in phase 2 until it reaches `tallyTarget`.
   */
  private short tally;
  private short tallyTarget;
  /**
   * Number of tally digits currently laid out and painted; `updateDigits` sets it from the digit
   * count of `tally`.
   */
  private byte slotCount;
  /**
   * Death screen phase: 1 revive-in-place prompt, 2 hero stands up, 3 hero walks off to the right,
   * 4 continue prompt.
   */
  private byte revivePhase;
  /**
   * The light beam is a trapezoid. Its top edge, `beamTopWidth` wide, is centred on `beamX` at y
   * 0. Its bottom edge, `beamBottomWidth` wide, is centred on `beamTargetX` at `beamGroundY`.
   */
  private short beamTopWidth;
  private short beamBottomWidth;
  private short beamGroundY;
  private short beamX;
  private short beamTargetX;
  /**
   * Only when set does `updateMarker` drag the beam's foot after the walking hero.
   */
  private boolean beamFollows;
  /**
   * Chosen at the phase 1 prompt. In phase 3 it picks `finishTransition` (revive where the hero
   * last stood) over `retryLevel`.
   */
  private boolean reviveInPlace;
  private Vector entranceIds;
  /**
   * 1 is normal play with the hero and boss ticking. 2 runs the `ActionPlayer` queue until it
   * reports done. `setGameMode` keeps the old value in `previousPlayMode`.
   */
  private byte playMode;
  private byte previousPlayMode;
  /**
   * Loader position from 0 to 100 in steps of 5. Each multiple of 5 names one loading stage in
   * `updateLoading`.
   */
  private byte loadProgress;
  private Image loadingImage;
  private Image anyKeyImage;
  private Image percentImage;
  private TileSheet loadNumbers;
  private Sprite footprint;
  /**
   * Number of filled footprint slots in `loadingFrames`/`loadingParticles`. `footprintSpread` both
   * bounds the random step and lowers the fill limit.
   */
  private byte footprintCount;
  private byte footprintSpread = 1;
  /**
   * Parallel 20-slot arrays: a footprint frame and a screen point for each slot.
   */
  private byte[] loadingFrames;
  private Point[] loadingParticles;
  private Sprite scoreBorder;
  private Sprite[] hpBars;
  private Sprite keyBorder;
  private Sprite keyIcon;
  private Image continueImage;
  private Sprite lightSprite;
  private Effect menuButton;
  private Effect mapArrowButton;
  private Effect mapButton;
  private Sprite impactorHint;
  private String scriptName;
  public DialogController textRenderer;
  public String tileImageName;
  public String tileDataName;
  /**
   * Read from the level file. When true, `applyWorldTiles` gives the tile map a `ScrollBuffer`
   * renderer instead of none.
   */
  private boolean hasScrollBuffer;
  private TileSheet worldTiles;
  private short[][] worldCollision;
  public TileMap worldMap;
  private ScrollBuffer scrollBuffer;
  private ObservableBox mapViewport;
  public MapView miniMapView;
  /**
   * Camera margins in pixels, shared statically. The three max values are screen size minus a
   * margin, set together in `readScrollMargins`.
   */
  public static short scrollMarginLeft;
  public static short scrollMarginTop;
  public static short scrollMarginBottom;
  public static short scrollMaxRight;
  public static short scrollMaxTop;
  public static short scrollMaxBottom;
  private ObservableBox viewport;
  private ShakeEffect cameraShaker;
  private boolean hasFog;
  private short fogHeight;
  private short fogSpeed;
  private CloudBackground fogLayer;
  private CloudBackground lightLayer;
  public byte worldId;
  public byte levelId;
  public Vector effects;
  /**
   * Id of the switch object (type 14) the hero is travelling through; 0 means none. While
   * non-zero, `updateWorld` freezes the world.
   */
  private short pendingSwitchId;
  public SaveSlot currentLevelData;
  public PlayerSaveState currentProgress;
  /**
   * Height in pixels of the black bars drawn at the top and bottom of the viewport.
   */
  private byte letterboxSize;
  private int fadeColor;
  /**
   * Fade level from 0 to 100, raised by the command step each tick while `fading` is set.
   */
  private byte fadeAlpha;
  private boolean fading;
  private int delayTicks;
  private ImageGrid screenEffect;
  /**
   * 0 when the border flash is off. Otherwise the frame counter that pushes the four borders
   * outward until it reaches the grid size.
   */
  private short borderTick;
  /**
   * Key icon cycle: 0 hidden, 1 obtain animation, 2 held, 3 use animation. `updateKeyIcon` moves
   * it forward.
   */
  private byte keyIconPhase;
  private boolean keyUsedPending;
  private boolean keyGotPending;
  private int usedKeyId;
  private int heldKeyId;
  private Sprite recordBadge;
  /**
   * Frame indices for the money display, filled by `updateMoney`.
   */
  private int[] moneyDigits;
  private Sprite bossBar;
  private Image bossIcon;
  /**
   * Chooses what the border trail does when it finishes: 3 enters the switch target, 5 goes to the
   * world map.
   */
  private byte transitionKind;
  private BlockBorderAnimator borderAnimator;
  private ChoicePanel savedPanel;
  public Sprite tutorialSprite;
  public Sprite[] tutorialArrows;
  /**
   * Tutorial step currently shown. It changes only when `setTutorialStep` accepts a step whose
   * hint is not yet done.
   */
  private byte tutorialStep;
  private boolean moveHintDone = false;
  private boolean climbHintDone = false;
  private boolean swimHintDone = false;
  private boolean fireHintDone = false;
  private boolean talkHintDone = false;
  private boolean bounceHintDone = false;
  /**
   * Wall-clock start of the current play span in milliseconds. `accumulatePlayTime` banks the time
   * since then.
   */
  public long startTime;
  public long currentTime;
  /**
   * Set by `openFullVersion`. While false (and not on platform 5), finishing worlds 1 and 2 opens
   * a prompt instead of moving on.
   */
  public static boolean versionOpened;
  public static boolean spareFlag;
  /**
   * Marks that the result screen opened the full-version prompt, so `openFullVersion` and
   * `cancelFullVersion` finish the stage exit instead of resuming play.
   */
  boolean promptShown;

  public static StageController getInstance() {
    if(instance == null) {
      instance = new StageController();
    }
    return instance;
  }

  private StageController() {
    this.cameraShaker = new ShakeEffect();
    this.entranceIds = new Vector();
    this.effects = new Vector();
    this.initViews();
    this.initMiniMap();
  }

  public byte getState() {
    return this.state;
  }

  /**
   * Runs the entry action for the new state before storing it, so code in those actions still sees
   * the old state. States 2, 7, 9, 18 and 19 are stored with no setup.
   */
  public void setState(byte newState) {
    switch(newState) {
      case 1:
        this.resetLoading();
        break;
      case 3:
        this.enterResult();
        break;
      case 4:
        this.initTrail();
        break;
      case 5:
        this.startSaveNotice();
        break;
      case 6:
        this.startTransition();
        break;
      case 8:
        this.openMiniMap();
    }

    this.state = newState;
  }

  public void update() {
    // While the game menu is open, nothing in the stage advances; only the game menu is
    // updated.
    if(GameScreen.getInstance().gameMenuOpen) {
      GameScreen.getInstance().updateGameMenu();
    } else {
      // While the game menu is closed, each tick advances only the handler of the current state.
      // Shop and bag states hand the tick to their own singletons.
      switch(this.state) {
        case 1:
          this.updateLoading();
          break;
        case 2:
          this.updateGameplay();
          break;
        case 3:
          this.updateReels();
          break;
        case 4:
          this.tickTrail();
          break;
        case 5:
          this.updateSaveNotice();
          break;
        case 6:
          this.updateTransition();
          break;
        case 7:
          ShopPanel.getInstance().handleMenuInput();
          break;
        case 8:
          this.handleMapInput();
          break;
        case 9:
          this.updateTutorial();
          break;
        case 18:
          BagScreen.getInstance().update();
          break;
        case 19:
          ShopPanel.getInstance().updatePage();
      }

    }
  }

  /**
   * The stage is hidden under an open game menu unless `ScreenConfig.sizeChanged` is set. The menu
   * itself is painted on top only while `GameScreen` is in state 8.
   */
  public void render(Graphics g) {
    boolean visible = true;
    if(GameScreen.getInstance().gameMenuOpen && !ScreenConfig.sizeChanged) {
      visible = false;
    }

    if(visible) {
      switch(this.state) {
        case 1:
          this.drawLoading(g);
          break;
        case 2:
          this.drawPlaying(g);
          break;
        case 3:
          this.drawSubState(g);
          break;
        case 4:
          this.drawTrail(g);
          break;
        case 5:
          this.drawSaveNotice(g);
          break;
        case 6:
          this.drawTransition(g);
          break;
        case 7:
          ShopPanel.getInstance().paint(g);
          break;
        case 8:
          this.drawMapState(g);
          break;
        case 9:
          this.drawTutorial(g);
          break;
        case 18:
          BagScreen.getInstance().render(g);
          break;
        case 19:
          ShopPanel.getInstance().paintPage(g);
      }
    }

    if(GameScreen.getInstance().gameMenuOpen && GameScreen.getInstance().getState() == 8) {
      GameScreen.getInstance().paintGameMenu(g);
    }

  }

  /**
   * On platform 5, worlds 2 and above are never loaded: the current level is unloaded, if both ids
   * are non-zero, and `GameScreen` goes to state 50. Re-entering the loaded world and level
   * rebuilds it in place without the loading screen. Any other target unloads everything, records
   * the ids and starts the staged loader.
   */
  public void enterLevel(int world, int level) {
    if(MainMidlet.platform == 5 && world >= 2) {
      if(this.worldId != 0 && this.levelId != 0) {
        this.unloadLevel();
      }

      GameScreen.getInstance().setState((byte)50);
    } else {
      if(this.worldId == world && this.levelId == level) {
        this.resetGameplayState();
      } else {
        this.unloadLevel();
        this.worldId = (byte)world;
        this.levelId = (byte)level;
        this.loadLoadingAssets();
        this.setState((byte)1);
      }

    }
  }

  /**
   * Reads all six loading-screen files from the `/r12` archive on every call, but builds each
   * asset only while its field is null. Resetting `footprintCount` restarts the footprint scatter.
   */
  private void loadLoadingAssets() {
    ResourceArchive archive = new ResourceArchive("/r12", false);
    MediaResource[] resources = archive.loadResources(new String[]{"loading.png", "loadNum.png", "percent.png", "anyKeyContinue.png", "footprint.png", "footprint.sprite"});
    if(this.loadingImage == null) {
      this.loadingImage = resources[0].toImage();
    }

    if(this.loadNumbers == null) {
      // The number sheet is cut into ten cells in one row. `drawLoading` indexes them by decimal
      // digit.
      this.loadNumbers = TileSheet.fromCellCount(resources[1].toImage(), 1, 10);
    }

    if(this.percentImage == null) {
      this.percentImage = resources[2].toImage();
    }

    if(this.anyKeyImage == null) {
      this.anyKeyImage = resources[3].toImage();
    }

    if(this.footprint == null) {
      Image image = resources[4].toImage();
      SpriteSheet sheet = new SpriteSheet(resources[5]);
      this.footprint = new Sprite(image, sheet);
    }

    if(this.loadingFrames == null) {
      this.loadingFrames = new byte[20];
    }

    if(this.loadingParticles == null) {
      this.loadingParticles = new Point[20];
    }

    this.footprintCount = 0;
  }

  /**
   * `anyKeyImage` is kept, because the result screen in `drawSubState` draws it after loading has
   * ended.
   */
  private void releaseLoadingAssets() {
    this.loadingImage = null;
    this.loadNumbers = null;
    this.percentImage = null;
    this.footprint = null;
    this.loadingFrames = null;
    this.loadingParticles = null;
    this.footprintCount = 0;
  }

  /**
   * Restarts the loaded level in place. Every release gets false, which in this class keeps tile
   * images, cloud images, the score badge sprite and dialog resources. The level file is re-read
   * by `loadLevel`, and the init steps then run in the same order as the loader's, without its
   * image-loading steps. `startGame` finishes the restart.
   */
  private void resetGameplayState() {
    this.releaseWorldTiles(false);
    this.releaseFog(false);
    GameData.getInstance().unload(false);
    GameData.getInstance().unloadBosses(false);
    GameData.getInstance().unloadEnemies(false);
    LevelData.getInstance().clear(false);
    ItemRegistry.getInstance().clear(false);
    GameData.getInstance().unloadEffects(false);
    ObjectManager.getInstance().clear(false);
    this.clearEffects(false);
    this.releaseScript(false);
    SoundManager.getInstance().stop();
    System.gc();
    this.loadLevel();
    this.applyWorldTiles();
    this.initFog();
    GameData.getInstance().initPlayer();
    GameData.getInstance().initBosses();
    GameData.getInstance().initEnemies();
    LevelData.getInstance().initObjects();
    ItemRegistry.getInstance().updateItems();
    GameData.getInstance().initHazards();
    ItemRegistry.getInstance().addRepeatingEffects();
    this.initScript();
    this.startGame();
  }

  private void updateGameplay() {
    // View bounds are refreshed before anything moves, so updates and culling this tick use the
    // current camera.
    Actor2.updateViewBounds();
    this.updateWorld();
    if(this.isActiveMode()) {
      this.handleSoftKeys();
      this.checkDeath();
    }
  }

  /**
   * Works only while the hero is alive. The left soft key or confirm touch triggers the menu
   * button, and the right soft key or back touch triggers the map arrow. Under either swapped or
   * alternate soft-key settings the two are exchanged. The map key or touch id 102 triggers the
   * map button as well.
   */
  private void handleSoftKeys() {
    if(GameData.getInstance().worldMap.isAlive()) {
      if(!BaseCanvas.keyInput.isPressed(Keys.softLeft) && !GameScreen.getInstance().isTouched(Keys.confirm)) {
        if(BaseCanvas.keyInput.isPressed(Keys.softRight) || GameScreen.getInstance().isTouched(Keys.back)) {
          if(!ScreenConfig.swapSoftKeys && !ScreenConfig.altSoftKeys) {
            this.mapArrowButton.trigger(70);
          } else {
            this.menuButton.trigger(27);
          }
        }
      } else if(!ScreenConfig.swapSoftKeys && !ScreenConfig.altSoftKeys) {
        this.menuButton.trigger(27);
      } else {
        this.mapArrowButton.trigger(70);
      }

      if(BaseCanvas.keyInput.isPressed(Keys.map) || GameScreen.getInstance().isTouched(102L)) {
        this.mapButton.trigger(28);
      }
    }
  }

  /**
   * The buttons sit 8 pixels from each side and 2 above the bottom. Drawing swaps sides only for
   * `swapSoftKeys`, while `handleSoftKeys` also swaps for `altSoftKeys`.
   */
  private void drawSoftKeys(Graphics g) {
    int margin = 8;
    int rightX = ScreenConfig.screenWidth - margin;
    int bottomY = ScreenConfig.screenHeight - 2;
    if(ScreenConfig.swapSoftKeys) {
      this.mapArrowButton.paint(g, margin, bottomY, 36);
      this.menuButton.paint(g, rightX, bottomY, 40);
    } else {
      this.menuButton.paint(g, margin, bottomY, 36);
      this.mapArrowButton.paint(g, rightX, bottomY, 40);
    }
  }

  /**
   * A dead hero sends the stage to state 6, whose entry action `startTransition` opens the death
   * and revive screen.
   */
  private void checkDeath() {
    if(GameData.getInstance().worldMap.isDead()) {
      this.setState((byte)6);
    }
  }

  /**
   * While a switch is pending, only the play mode and sprite registration advance. A dialog
   * running in mode one freezes creatures, objects and effects. The boss HUD, camera and map still
   * update then, so the screen keeps painting correctly.
   */
  private void updateWorld() {
    this.updatePlayMode();
    LevelData.getInstance().registerSprites();
    if(!this.hasPendingSwitch()) {
      boolean running = true;
      if(this.textRenderer.isRunning()) {
        this.textRenderer.updateStep();
        if(this.textRenderer.isModeOne()) {
          running = false;
        }
      }

      if(running) {
        Creature.updateAll(GameData.getInstance().enemies, true);
        Creature.updateAll(ItemRegistry.getInstance().objects, false);
        Creature.updateAll(GameData.getInstance().projectiles, false);
        Creature.updateAll(GameData.getInstance().hazards, true);
        ObjectManager.getInstance().update();
        this.updateEffects();
      }

      this.updateBossHud();
      boolean follow = true;
      // In scripted mode the camera stops following the hero while the head of the `ActionPlayer`
      // queue is 8.
      if(this.playMode == 2 && ActionPlayer.getInstance().isHead((short)8)) {
        follow = false;
      }

      if(follow && (GameData.getInstance().worldMap.xChanged || GameData.getInstance().worldMap.yChanged)) {
        this.followCreature(GameData.getInstance().worldMap);
      }

      this.updateWorldMap();
    }
  }

  /**
   * Paints back to front: fog, tiles, layer one, boss, items, overlay, projectiles, hazards, hero,
   * enemies, object items, layer two and effects. Everything is clipped to the viewport, which
   * `fitViewport` may shrink and centre. The clip is then reset to the full screen for the HUD,
   * fade and soft keys.
   */
  public void drawPlaying(Graphics g) {
    DrawUtil.clearScreen(g);
    DrawUtil.fillScreen(g, 0);
    g.setClip(this.viewport.getOffsetX(), this.viewport.getOffsetY(), this.viewport.getWidth(), this.viewport.getHeight());
    this.drawFog(g);
    this.worldMap.draw(g);
    LevelData.getInstance().drawLayerOne(g);
    GameData.getInstance().drawActiveBoss(g);
    Actor2.renderVisible(g, ItemRegistry.getInstance().objects);
    ObjectManager.getInstance().drawOverlay(g);
    Actor2.renderVisible(g, GameData.getInstance().projectiles);
    Actor2.renderVisible(g, GameData.getInstance().hazards);
    GameData.getInstance().worldMap.render(g);
    Actor2.renderVisible(g, GameData.getInstance().enemies);
    ObjectManager.getInstance().drawItems(g);
    LevelData.getInstance().drawLayerTwo(g);
    this.drawEffects(g);
    DrawUtil.setClip(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    this.drawHud(g);
    this.drawFade(g);
    if(this.isActiveMode()) {
      this.drawSoftKeys(g);
    }

  }

  /**
   * Mode 1 ticks the hero and the active boss. Mode 2 runs the `ActionPlayer` queue and returns to
   * mode 1 when `processQueue` reports true. In world 1 level 1 it then asks for tutorial step 5,
   * which `setTutorialStep` ignores once that hint is done.
   */
  private void updatePlayMode() {
    if(this.textRenderer.isRunning() && this.textRenderer.isModeOne()) {
      return;
    }

    byte mode = this.getGameMode();
    if(mode == 1) {
      GameData.getInstance().worldMap.tick();
      GameData.getInstance().updateActiveBoss();
    } else if(mode == 2 && ActionPlayer.getInstance().processQueue()) {
      this.setGameMode((byte)1);
      if(this.worldId == 1 && this.levelId == 1) {
        getInstance().setTutorialStep((byte)5);
      }
    }
  }

  /**
   * True only in state 2 with play mode 1, no game menu open and no mode-one dialog running. Soft
   * keys, the death check and the soft-key buttons depend on it.
   */
  private boolean isActiveMode() {
    if(GameScreen.getInstance().gameMenuOpen) {
      return false;
    } else if(this.textRenderer.isRunning() && this.textRenderer.isModeOne()) {
      return false;
    } else if(this.state == 2 && this.playMode == 1) {
      return true;
    }

    return false;
  }

  /**
   * For story worlds 1 to 3 the play time is banked and the timer restarted before rewards are
   * applied. The tally target is the level record's hp capped at 100; for example, hp 135 gives
   * 100. That keeps the tally within the three digit sprites.
   */
  private void enterResult() {
    GameScreen screen = GameScreen.getInstance();
    screen.setStageTitle(this.worldId);
    if(getInstance().isStoryWorld(this.worldId)) {
      this.accumulatePlayTime();
      this.resetTimer();
      screen.applyStageRewardItem(this.currentLevelData);
      screen.applyStageReward(GameData.getInstance().worldMap.getFlags(this.worldId));
    }

    screen.resetSliders();
    this.tally = 0;
    this.tallyTarget = (short)this.currentLevelData.hp;
    if(this.tallyTarget > 100) {
      this.tallyTarget = 100;
    }

    this.setSubState((byte)1);
  }

  /**
   * Phase 2 shows the counting frames (left cap 0, right cap 22). Phase 3 switches to the finished
   * frames (1 and 23) and the odd digit frames. Phase 7 needs no setup.
   */
  private void setSubState(byte phase) {
    GameScreen screen = GameScreen.getInstance();
    switch(phase) {
      case 1:
        screen.slideInLeftPanel();
        screen.slideInMenu();
        screen.slideInRightPanel();
        break;
      case 2:
        this.resultLeft.setFrame(0);
        this.resultRight.setFrame(22);
        this.updateDigits(false);
        this.layoutSlots();
        break;
      case 3:
        this.resultLeft.setFrame(1);
        this.resultRight.setFrame(23);
        this.updateDigits(true);
    }

    this.resultPhase = phase;
  }

  /**
   * Frame for each slot is digit times 2 plus 2, plus 1 when finished. For example, digit 7 gives
   * 16 while counting and 17 when done. Slots beyond the digit count get the frame for digit 0 but
   * are not laid out or painted, because `slotCount` limits both.
   */
  private void updateDigits(boolean finished) {
    int[] digits = MathUtil.toDigits(this.tally);
    for(int i = 0; i < this.resultDigits.length; ++i) {
      int digit = 0;
      if(i < digits.length) {
        digit = digits[i];
      }

      int animation = digit * 2 + 2;
      if(finished) {
        ++animation;
      }

      this.resultDigits[i].setFrame(animation);
    }

    this.slotCount = (byte)digits.length;
  }

  /**
   * Builds a width list of left cap, one entry per shown digit, then right cap, and lets
   * `MathUtil.spread` place them across the screen. Digit index i goes to position count-2-i, so
   * index 0 sits just left of the right cap. For example, a tally of 42 gives count 4, with digits
   * at positions 2 and 1. The row height comes from the resolution index.
   */
  private void layoutSlots() {
    int leftWidth = this.resultLeft.data.getFrameWidth(0);
    int rightWidth = this.resultRight.data.getFrameWidth(44);
    int digitWidth = this.resultLeft.data.getFrameWidth(4);
    int count = 1 + this.slotCount + 1;
    int[] widths = new int[count];
    widths[0] = leftWidth;
    widths[count - 1] = rightWidth;

    for(int i = 1; i < count - 1; ++i) {
      widths[i] = digitWidth;
    }

    int[] positions = MathUtil.spread(widths, 1, ScreenConfig.screenWidth);
    int y;
    if(ScreenConfig.resolutionIndex == 10) {
      y = 224;
    } else if(ScreenConfig.resolutionIndex == 12) {
      y = 170;
    } else {
      y = 240;
    }

    this.resultLeft.setOffset(positions[0], y);
    this.resultRight.setOffset(positions[count - 1], y);

    for(int i = 0; i < this.slotCount; ++i) {
      this.resultDigits[i].setOffset(positions[count - 2 - i], y);
    }

  }

  /**
   * Phase 1 waits until all three sliders report state 1. Phase 2 adds one per tick, so a target
   * of 42 takes 42 ticks before phase 3. Phase 3 steps every digit animation and moves to phase 7
   * once the left cap reaches its last step.
   */
  private void updateReels() {
    GameScreen screen = GameScreen.getInstance();
    switch(this.resultPhase) {
      case 1:
        ChoicePanel leftPanel = screen.leftSlider;
        ChoicePanel rightPanel = screen.rightSlider;
        // The title slider, slid in by setSubState(1) with the other two.
        ChoicePanel bottomPanel = screen.menuSlider;
        screen.updateSliderState(leftPanel);
        screen.updateSliderState(rightPanel);
        screen.updateSliderState(bottomPanel);
        byte leftState = leftPanel.getState();
        byte rightState = rightPanel.getState();
        byte bottomState = bottomPanel.getState();
        if(leftState == 1 && rightState == 1 && bottomState == 1) {
          this.setSubState((byte)2);
        }
        break;
      case 2:
        boolean done = false;
        ++this.tally;
        if(this.tally >= this.tallyTarget) {
          this.tally = this.tallyTarget;
          done = true;
        }

        this.updateDigits(false);
        this.layoutSlots();
        if(done) {
          this.setSubState((byte)3);
        }
        break;
      case 3:
        this.resultLeft.nextStep();
        this.resultRight.nextStep();

        for(int i = 0; i < this.slotCount; ++i) {
          this.resultDigits[i].nextStep();
        }

        if(this.resultLeft.isLastStep()) {
          this.setSubState((byte)7);
        }
        break;
      case 7:
        // After world 3 the game ends: the hero is saved with flags 1, level 1 and saved time 0,
        // and `GameScreen` goes to state 20. After worlds 1 and 2 the next stage is unlocked. Then
        // either the full-version prompt opens or the hero leaves through switch 1.
        if(BaseCanvas.keyInput.isAnyKeyPressed() || GameScreen.getInstance().isTouched(100L)) {
          if(this.worldId == 3) {
            GameScreen.getInstance().setState((byte)20);
            PlayerSaveState save = GameData.getInstance().worldMap.createSave();
            save.flags = 1;
            save.level = 1;
            save.savedTime = 0L;
            SaveData.getInstance().savePlayer(save);
            this.saveLevelProgress();
            this.saveLevel();
          } else {
            if(this.worldId == 1) {
              SaveData.getInstance().unlockStage(4);
            } else if(this.worldId == 2) {
              SaveData.getInstance().unlockStage(5);
            }

            // The early return leaves the result screen in phase 7. The prompt's answer continues
            // through `openFullVersion` or `cancelFullVersion`, which read `promptShown`.
            if(MainMidlet.platform != 5 && !versionOpened) {
              this.promptShown = true;
              MenuScreen.getInstance().selectItem(12, 4);
              return;
            }

            this.useSwitch(((Switch)LevelData.getInstance().findObject(14, 1)).getId());
          }
        }
        break;
      default:
        break;
    }

  }

  /**
   * When the screen size changed, the play scene is repainted first so the dim layer has something
   * under it. `Dialog.drawPanel` takes the same colour and 0–100 level that `drawFade` passes, so
   * this lays black at level 60 over the screen.
   */
  private void drawSubState(Graphics g) {
    if(ScreenConfig.sizeChanged) {
      this.drawPlaying(g);
    }

    Dialog.drawPanel(g, 0, 60);
    GameScreen screen = GameScreen.getInstance();
    screen.paintStageTitle(g);
    screen.paintStatsPanel(g);
    screen.paintTaskItems(g);
    if(this.resultPhase != 1) {
      this.resultLeft.paintAt(g);
      this.resultRight.paintAt(g);

      for(int i = 0; i < this.slotCount; ++i) {
        this.resultDigits[i].paintAt(g);
      }
    }

    if(this.resultPhase == 7) {
      Dialog dialog = Dialog.getInstance();
      dialog.tickBlink();
      if(dialog.isBlinkOn()) {
        int y;
        if(ScreenConfig.resolutionIndex == 10) {
          y = 245;
        } else if(ScreenConfig.resolutionIndex == 12) {
          y = 190;
        } else {
          y = 255;
        }

        // Anchor 17 is HCENTER|TOP, so the prompt is centred horizontally under the digit row and
        // blinks with the shared dialog blink.
        g.drawImage(this.anyKeyImage, ScreenConfig.halfWidth, y, 17);
      }
    }

  }

  /**
   * Phase 1 sets the beam geometry, puts the hero 14 pixels left of the beam centre on the ground
   * line, and plays mode 13 with heading 4. The beam follows the hero only when
   * `ScreenConfig.sizeChanged` is set. Phase 4 changes nothing but the stored phase.
   */
  public void setPhase(byte phase) {
    Hero player = GameData.getInstance().worldMap;
    switch(phase) {
      case 1:
        this.beamTopWidth = 16;
        this.beamBottomWidth = 64;
        this.beamGroundY = 215;
        this.beamX = (short)ScreenConfig.halfWidth;
        this.beamTargetX = this.beamX;
        this.beamFollows = ScreenConfig.sizeChanged;
        player.setModeAndHeading((byte)13, (byte)4);
        player.setTilePos(this.beamX - 14, this.beamGroundY);
        break;
      case 2:
        // Hero modes (as in finishTransition): 56 stands up, 5 walks.
        player.setMode((byte)56);
        break;
      case 3:
        player.setMode((byte)5);
    }

    this.revivePhase = phase;
  }

  /**
   * The revive-in-place prompt (phase 1) is offered only off platform 5 and outside world 1.
   * Otherwise the screen goes straight to the continue prompt (phase 4). The level music is
   * stopped, and sound 8 is played with argument 1.
   */
  private void startTransition() {
    if(MainMidlet.platform != 5 && this.worldId != 1) {
      this.setPhase((byte)1);
    } else {
      this.setPhase((byte)4);
    }

    SoundManager.getInstance().stop();
    SoundManager.getInstance().play(8, 1);
  }

  /**
   * In phases 1 and 4 the sprite is stepped back each tick. That cancels the `nextStep` in
   * `drawTransitionHud`, so once the animation ends it holds on its last frame while waiting for
   * input.
   */
  private void updateTransition() {
    Hero player = GameData.getInstance().worldMap;
    Sprite sprite = player.sprite;
    switch(this.revivePhase) {
      case 1:
        if(sprite.isLastStep()) {
          sprite.previousStep();
          // Confirm opens menu item 10,2 and leaves the phase at 1. `beginMusic` or
          // `requestPhaseOne` continues from that menu.
          if(BaseCanvas.keyInput.isPressed(Keys.confirm) || GameScreen.getInstance().isTouched(Keys.confirm)) {
            this.reviveInPlace = true;
            MenuScreen.getInstance().selectItem(10, 2);
          } else if(BaseCanvas.keyInput.isPressed(Keys.back) || GameScreen.getInstance().isTouched(Keys.back)) {
            this.reviveInPlace = false;
            this.setPhase((byte)4);
          }
        }
        break;
      case 2:
        if(sprite.isLastStep()) {
          this.setPhase((byte)3);
        }
        break;
      case 3:
        // Each tick shifts the hero right by `Hero.TURN_LEFT` and drags the beam. Once the hero is
        // 20 pixels past the right screen edge the choice made earlier is carried out.
        player.shiftX(Hero.TURN_LEFT);
        this.updateMarker();
        if(player.getTileX() > ScreenConfig.screenWidth + 20) {
          if(this.reviveInPlace) {
            this.finishTransition();
          } else {
            this.retryLevel();
          }
        }
        break;
      case 4:
        sprite.previousStep();
        if(!BaseCanvas.keyInput.isPressed(Keys.confirm) && !GameScreen.getInstance().isTouched(Keys.confirm)) {
          if(BaseCanvas.keyInput.isPressed(Keys.back) || GameScreen.getInstance().isTouched(Keys.back)) {
            this.quitToMenu();
          }
        } else {
          this.setPhase((byte)2);
        }
    }

  }

  /**
   * Restarts the level's looping music and starts the stand-up phase. After it, the hero walks off
   * and `reviveInPlace` sends it to `finishTransition`.
   */
  public void beginMusic() {
    byte track = SoundManager.getInstance().mapTrack(this.worldId, this.levelId);
    SoundManager.getInstance().play(track, -1);
    this.setPhase((byte)2);
  }

  /**
   * Sets the phase directly, skipping `setPhase`, so the beam and the hero's pose are left as they
   * are.
   */
  public void requestPhaseOne() {
    this.revivePhase = 1;
  }

  /**
   * The hero is returned to its last contact position and mode, the camera jumps there and then
   * follows, and play resumes. The key input is cleared at the end, so key state left from the
   * prompt is dropped.
   */
  private void finishTransition() {
    Hero player = GameData.getInstance().worldMap;
    player.clearCountdown();
    player.stopMoving();
    player.setLevel(20);
    // Mode 13 (dead) is never restored after a revive; it falls back to mode 1.
    if(player.lastContactState == 13) {
      player.setMode((byte)1);
    } else {
      player.setMode(player.lastContactState);
    }

    // The revived hero gets its life back: with none left, the first hit would kill again, and the
    // soft keys and exits ignore a hero without life.
    player.restoreHp();
    player.setTilePos(player.lastContactX, player.lastContactY);
    this.applyCamera(player);
    this.followCreature(player);
    this.resumePlaying();
    player.setLevel(50);
    BaseCanvas.keyInput.reset();
  }

  /**
   * When following, the beam's foot moves to the hero once the hero passes `beamX`, and widens by
   * 2 pixels per tick. From 64 pixels, ten ticks make it 84.
   */
  private void updateMarker() {
    if(this.beamFollows) {
      int x = GameData.getInstance().worldMap.getTileX();
      if(x > this.beamX) {
        this.beamTargetX = (short)x;
        this.beamBottomWidth += 2;
      }

    }
  }

  /**
   * Colour 16711680 is 0xFF0000 (red). Anchor 33 is HCENTER|BOTTOM, placing the prompt text or
   * image 48 pixels above the screen bottom.
   */
  private void drawTransition(Graphics g) {
    DrawUtil.clearScreen(g);
    this.drawMarkerBackground(g);
    this.drawMarkerCircle(g);
    this.drawTransitionHud(g);
    switch(this.revivePhase) {
      case 1:
        g.setColor(16711680);
        g.drawString("是否原地复活", ScreenConfig.halfWidth, ScreenConfig.screenHeight - 48, 33);
        GameScreen.getInstance().paintButton(g, (byte)1, (byte)1);
        GameScreen.getInstance().paintButton(g, (byte)2, (byte)2);
        break;
      case 4:
        g.drawImage(this.continueImage, ScreenConfig.halfWidth, ScreenConfig.screenHeight - 48, 33);
        GameScreen.getInstance().paintButton(g, (byte)1, (byte)1);
        GameScreen.getInstance().paintButton(g, (byte)2, (byte)2);
    }

  }

  private void drawTransitionHud(Graphics g) {
    Sprite sprite = GameData.getInstance().worldMap.sprite;
    sprite.paintAt(g);
    sprite.nextStep();
  }

  /**
   * Without the light sprite (not loaded when the screen size changed), the beam is a filled
   * trapezoid. For example, `beamX` and `beamTargetX` 120 with widths 16 and 64 give a top edge
   * from 112 to 128 at y 0 and a bottom edge from 88 to 152 at y 215.
   */
  private void drawMarkerBackground(Graphics g) {
    if(this.lightSprite != null) {
      this.lightSprite.paintFrame(g, 0, 0, this.beamTargetX, this.beamGroundY);
    } else {
      int halfTop = this.beamTopWidth >> 1;
      int halfBottom = this.beamBottomWidth >> 1;
      int topLeft = this.beamX - halfTop;
      int topRight = this.beamX + halfTop;
      int bottomRight = this.beamTargetX + halfBottom;
      int bottomLeft = this.beamTargetX - halfBottom;
      int top = 0;
      short groundY = this.beamGroundY;
      DrawUtil.fillQuad(g, topLeft, top, topRight, top, bottomRight, groundY, bottomLeft, groundY, ColorUtil.blend(ColorUtil.scale(40), 16444780));
    }
  }

  /**
   * The beam's foot is an ellipse 12 pixels high centred on the beam foot. With width 64 at x 120
   * and ground y 215, its box starts at 88, 209.
   */
  private void drawMarkerCircle(Graphics g) {
    short width = this.beamBottomWidth;
    int height = 12;
    int x = this.beamTargetX - (width >> 1);
    int y = this.beamGroundY - (height >> 1);
    g.setColor(16444780);
    g.fillArc(x, y, width, height, 0, 360);
  }

  public void openMap() {
    this.setState((byte)8);
  }

  /**
   * The minimap is laid out and its entrance list rebuilt on each opening, so it reflects the
   * hero's current position and the current level objects.
   */
  private void openMiniMap() {
    this.layoutMiniMap();
    this.collectEntrances();
  }

  /**
   * Only one direction is taken per tick, checked left, right, up, down. Each moves the map view 8
   * pixels. Back triggers `GameScreen`'s back button with code 29.
   */
  private void handleMapInput() {
    int stepX = 8;
    int stepY = 8;
    if(BaseCanvas.keyInput.isHeld(Keys.left)) {
      this.mapViewport.moveX(-stepX);
    } else if(BaseCanvas.keyInput.isHeld(Keys.right)) {
      this.mapViewport.moveX(stepX);
    } else if(BaseCanvas.keyInput.isHeld(Keys.up)) {
      this.mapViewport.moveY(-stepY);
    } else if(BaseCanvas.keyInput.isHeld(Keys.down)) {
      this.mapViewport.moveY(stepY);
    } else if(BaseCanvas.keyInput.isPressed(Keys.back) || GameScreen.getInstance().isTouched(Keys.back)) {
      GameScreen.getInstance().backButton.trigger(29);
    }

  }

  /**
   * Layers are clipped to the map viewport in this order: map, doors, exits, entrances, item
   * markers, hero. The legend and the back button are then drawn unclipped below them.
   */
  private void drawMapState(Graphics g) {
    if(ScreenConfig.sizeChanged) {
      this.drawPlaying(g);
    }

    Dialog.drawPanel(g, 0, 60);
    GameScreen.getInstance().paintSlotNumber(g, this.worldId, this.levelId);
    DrawUtil.fillScreen(g, 0);
    g.setClip(this.mapViewport.getOffsetX(), this.mapViewport.getOffsetY(), this.mapViewport.getWidth(), this.mapViewport.getHeight());
    this.drawMiniMap(g);
    this.drawDoors(g);
    this.drawExits(g);
    this.drawEntrances(g);
    this.drawItemMarkers(g);
    this.drawPlayerMarker(g);
    DrawUtil.setClip(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    this.drawLegend(g);
    GameScreen.getInstance().paintButton(g, (byte)2, (byte)4);
  }

  /**
   * The map cells use one colour, then a second colour fills the whole map area through the
   * viewport.
   */
  private void drawMiniMap(Graphics g) {
    g.setColor(14996656);
    this.miniMapView.draw(g);
    g.setColor(12363143);
    this.mapViewport.fillArea(g, 0, 0, this.miniMapView.getWidth(), this.miniMapView.getHeight());
  }

  /**
   * Looks at item entries of type 1. For each, it finds the map entry trigger and takes the first
   * value of its overlay command as an entrance id. It returns at the first id found, so the list
   * holds at most one id.
   */
  private void collectEntrances() {
    this.entranceIds.removeAllElements();
    Vector entries = LevelData.getInstance().itemEntries;
    int size = entries.size();

    for(int i = 0; i < size; ++i) {
      SpawnInfo info = (SpawnInfo)entries.elementAt(i);
      if(info.type == 1) {
        EventTrigger trigger = LevelData.getInstance().findMapEntry(info.objectId);
        if(trigger != null) {
          ScriptCommand command = trigger.findOverlay();
          if(command != null) {
            short entranceId = command.getFirstValue();
            this.entranceIds.addElement(new Short(entranceId));
            return;
          }
        }
      }
    }

  }

  /**
   * Each stored id is looked up as an object of type 39 and drawn 1 cell wide and 4 high in the
   * entrance colour.
   */
  private void drawEntrances(Graphics g) {
    g.setColor(453888);
    int size = this.entranceIds.size();

    for(int i = 0; i < size; ++i) {
      short entranceId = ((Short)this.entranceIds.elementAt(i)).shortValue();
      Platform platform = (Platform)LevelData.getInstance().findObject(39, entranceId);
      this.miniMapView.drawAt(g, platform, 1, 4);
    }

  }

  /**
   * Doors with a sound id above 0 are drawn 1 by 4, and stages with a switch id above 0 are drawn
   * 2 by 3, both in the exit colour. This pass runs after `drawDoors`, so such doors end up in the
   * exit colour.
   */
  private void drawExits(Graphics g) {
    g.setColor(2787839);
    Vector doors = LevelData.getInstance().groupUpperG;
    int doorCount = doors.size();

    for(int i = 0; i < doorCount; ++i) {
      Platform door = (Platform)doors.elementAt(i);
      if(door.getSoundId() > 0) {
        this.miniMapView.drawAt(g, door, 1, 4);
      }
    }

    Vector stages = LevelData.getInstance().groupUpperL;
    int stageCount = stages.size();

    for(int i = 0; i < stageCount; ++i) {
      Stage stage = (Stage)stages.elementAt(i);
      if(stage.getSwitchId() > 0) {
        this.miniMapView.drawAt(g, stage, 2, 3);
      }
    }

  }

  /**
   * Each door is coloured by whether it is complete. These are the same two colours as the last
   * legend row.
   */
  private void drawDoors(Graphics g) {
    Vector doors = LevelData.getInstance().groupUpperG;
    int size = doors.size();

    for(int i = 0; i < size; ++i) {
      Platform door = (Platform)doors.elementAt(i);
      g.setColor(door.isComplete() ? 65508 : 16722432);
      this.miniMapView.drawAt(g, door, 1, 4);
    }

  }

  /**
   * Only registry objects whose type id is 2 get a marker, one cell square.
   */
  private void drawItemMarkers(Graphics g) {
    g.setColor(9325300);
    Vector items = ItemRegistry.getInstance().objects;
    int size = items.size();

    for(int i = 0; i < size; ++i) {
      StageObject item = (StageObject)items.elementAt(i);
      if(item.type.typeId == 2) {
        this.miniMapView.drawAt(g, item, 1, 1);
      }
    }

  }

  /**
   * The hero marker is 1 by 2 cells, or 1 by 1 when its action is 5.
   */
  private void drawPlayerMarker(Graphics g) {
    Hero player = GameData.getInstance().worldMap;
    g.setColor(16761116);
    byte action = player.getAction();
    int width = 1;
    int height = 2;
    if(action == 5) {
      height = 1;
    }

    this.miniMapView.drawAt(g, player, width, height);
  }

  /**
   * Anchor 68 is LEFT|BASELINE. `drawBlockFill` draws upward from y, so each swatch's bottom lines
   * up with its label's baseline. Each row uses the same colour and cell size as the matching
   * marker draw; rows are 20 pixels apart, starting 70 above the bottom.
   */
  private void drawLegend(Graphics g) {
    int anchor = 68;
    int leftX = 10;
    int rightX = ScreenConfig.halfWidth + 10;
    int firstRow = ScreenConfig.screenHeight - 70;
    int secondRow = firstRow + 20;
    int thirdRow = secondRow + 20;
    int leftTextX = leftX + 20;
    int rightTextX = rightX + 20;
    g.setColor(16761116);
    this.drawBlockFill(g, leftX, firstRow, 1, 2);
    g.drawString("主角", leftTextX, firstRow, anchor);
    g.setColor(9325300);
    this.drawBlockFill(g, rightX, firstRow, 1, 1);
    g.drawString("特殊道具", rightTextX, firstRow, anchor);
    g.setColor(453888);
    this.drawBlockFill(g, leftX, secondRow, 1, 4);
    g.drawString("入口", leftTextX, secondRow, anchor);
    g.setColor(2787839);
    this.drawBlockFill(g, rightX, secondRow, 1, 4);
    g.drawString("出口", rightTextX, secondRow, anchor);
    g.setColor(65508);
    this.drawBlockFill(g, leftX, thirdRow, 1, 4);
    g.drawString("开过的门", leftTextX, thirdRow, anchor);
    g.setColor(16722432);
    this.drawBlockFill(g, rightX, thirdRow, 1, 4);
    g.drawString("未开过的门", rightTextX, thirdRow, anchor);
  }

  /**
   * The rectangle ends at y and extends upward. For example, cells 2 by 2 with 4 cells high give a
   * box 2 wide and 8 tall.
   */
  private void drawBlockFill(Graphics g, int x, int y, int cellsWide, int cellsHigh) {
    int width = this.miniMapView.getCellWidth() * cellsWide;
    int height = this.miniMapView.getCellHeight() * cellsHigh;
    g.fillRect(x, y - height, width, height);
  }

  /**
   * The boss bar animates only in normal play mode. The stage name updates every tick.
   */
  private void updateBossHud() {
    if(GameData.getInstance().hasBoss() && this.playMode == 1) {
      this.updateBossBar();
    }

    GameScreen.getInstance().updateStageName();
  }

  /**
   * The boss bar and off-screen boss icon appear only for a living boss in normal mode. The status
   * bar is hidden in states 7 and 3. Dialog text, letterbox bars and the border flash are painted
   * last, over everything else.
   */
  public void drawHud(Graphics g) {
    this.drawImpactorHint(g);
    if(GameData.getInstance().hasBoss() && this.playMode == 1 && GameData.getInstance().activeBoss.isAlive()) {
      this.drawBossBar(g);
      this.drawBossIcon(g, 20);
    }

    if(this.state != 7 && this.state != 3) {
      this.drawStatusBar(g);
    }

    GameScreen.getInstance().paintStageName(g);
    GameScreen.getInstance().updateFlash();
    GameScreen.getInstance().paintFlashLayer(g);
    this.mapButton.paint(g, mapIconX, mapIconY, 20);
    this.textRenderer.paint(g);
    this.drawLetterbox(g);
    this.drawBorderFlash(g);
  }

  public void drawStatusBar(Graphics g) {
    this.drawScoreBorder(g, 8, 11);
    this.drawHpBars(g, 57, 35);
    this.drawKeyBox(g, ScreenConfig.screenWidth - 30, 49);
    this.drawMoney(g, 135, 35);
    this.drawMoveHint(g);
    this.drawClimbHint(g);
  }

  /**
   * The first block rectangle of the border sprite is filled in a solid colour first, and the
   * sprite is then painted over it at the same spot.
   */
  private void drawScoreBorder(Graphics g, int x, int y) {
    Rect frame = this.scoreBorder.data.getBlockRect(0, 0);
    g.setColor(925210);
    frame.fillOffset(g, x, y);
    this.scoreBorder.paint(g, x, y);
  }

  public void setGameMode(byte mode) {
    this.previousPlayMode = this.playMode;
    this.playMode = mode;
  }

  public byte getGameMode() {
    return this.playMode;
  }

  private void resetLoading() {
    this.loadProgress = 0;
  }

  /**
   * Each tick runs the stage named by the current progress and adds 5, so loading takes 20 ticks;
   * 25, 45 and 85 have no stage. The order matters. The level file must be read (stage 5) before
   * tiles (10), since it supplies the tile file names. Dialog resources (95) must be loaded before
   * `initScript`.
   */
  private void updateLoading() {
    if(this.loadProgress != 100) {
      switch(this.loadProgress) {
        case 0:
          SoundManager.getInstance().preload();
          break;
        case 5:
          this.loadLevel();
          if(MainMidlet.soundEnabled) {
            SoundManager.getInstance().preloadLevel(this.worldId, this.levelId);
          }
          break;
        case 10:
          this.loadWorldTiles();
          this.applyWorldTiles();
          break;
        case 15:
          this.initFog();
          SaveData.getInstance().load();
          break;
        case 20:
          GameData.getInstance().buildPlayerIndices();
          GameData.getInstance().loadPlayerImages();
          GameData.getInstance().initPlayer();
          break;
        case 30:
          GameData.getInstance().loadBossImages();
          GameData.getInstance().initBosses();
          break;
        case 35:
          GameData.getInstance().loadEnemyImages();
          GameData.getInstance().initEnemies();
          break;
        case 40:
          LevelData.getInstance().prepare();
          LevelData.getInstance().initObjects();
          break;
        case 50:
          ItemRegistry.getInstance().loadSprites();
          ItemRegistry.getInstance().updateItems();
          break;
        case 55:
          GameData.getInstance().loadEffectImages();
          GameData.getInstance().initHazards();
          break;
        case 60:
          ObjectManager.getInstance().loadImages();
          ItemRegistry.getInstance().addRepeatingEffects();
          break;
        case 65:
          ScoreBadge.loadSprite();
          break;
        case 70:
          GameScreen.getInstance().loadGameMenuImages();
          GameScreen.getInstance().loadStageNameImages();
          break;
        case 75:
          GameScreen.getInstance().loadTongJiImages();
          GameScreen.getInstance().loadCompletionImages();
          this.loadHudAssets();
          break;
        case 80:
          this.loadBossAssets();
          BagScreen.getInstance().load();
          BagScreen.getInstance().init();
          SaveData.getInstance().loadSettings();
          break;
        case 90:
          ShopPanel.getInstance().loadImages();
          break;
        case 95:
          DialogController.loadResources();
          this.initScript();
          break;
        default:
          break;
      }

      this.loadProgress += 5;
      // scatter footprints across the loading screen as progress advances
      if(this.footprintCount < this.loadingParticles.length - this.footprintSpread) {
        this.loadingFrames[this.footprintCount] = (byte)this.randomFootprintFrame();
        this.loadingParticles[this.footprintCount] = this.randomPoint();
        this.footprintCount += this.randomFootprintStep();
      }
    } else if(BaseCanvas.keyInput.isAnyKeyPressed() || GameScreen.getInstance().isTouched(100L)) {
      this.releaseLoadingAssets();
      this.startGame();
      this.resetTimer();
    }
  }

  /**
   * The loading screen keeps repainting the footprints already placed. The percentage digits start
   * 8 pixels right of centre, and the percent image is drawn at that same point with anchor 20
   * (LEFT|TOP). Resolution indexes 12 and 13 move the image and the prompt up.
   */
  private void drawLoading(Graphics g) {
    DrawUtil.fillScreen(g, 2966865);
    for(int i = 0; i < this.footprintCount; ++i) {
      this.footprint.paintFrame(g, this.loadingFrames[i], 0, this.loadingParticles[i].x, this.loadingParticles[i].y);
    }

    int imageY = 120;
    short numberY = (short)(imageY + 30);
    short numberX = (short)(ScreenConfig.halfWidth + 8);
    int promptY = 250;
    if(ScreenConfig.resolutionIndex == 12) {
      imageY = 80;
      numberY = (short)(imageY + 30);
      promptY = imageY + 80;
    } else if(ScreenConfig.resolutionIndex == 13) {
      promptY = 190;
    }

    g.drawImage(this.loadingImage, ScreenConfig.halfWidth, imageY, 17);
    int[] digits = MathUtil.toDigits(this.loadProgress);
    this.loadNumbers.drawRow(g, digits, numberX, numberY, 0, 24);
    g.drawImage(this.percentImage, numberX, numberY, 20);
    if(this.loadProgress >= 100) {
      Dialog dialog = Dialog.getInstance();
      dialog.tickBlink();
      if(dialog.isBlinkOn()) {
        g.drawImage(this.anyKeyImage, ScreenConfig.halfWidth, promptY, 17);
      }
    }
  }

  private int randomFootprintStep() {
    return MathUtil.random(0, this.footprintSpread + 1);
  }

  private int randomFootprintFrame() {
    return MathUtil.random(0, 8);
  }

  private Point randomPoint() {
    int x = MathUtil.random(0, ScreenConfig.screenWidth);
    int y = MathUtil.random(0, ScreenConfig.screenHeight);
    return new Point(x, y);
  }

  /**
   * Every asset is built only while its field is null, but each archive read still happens. The hp
   * bars get one sprite per row reported by `Hero.countLevelRows`. All three soft buttons are
   * created together under the `menuButton` check and attached to the shared `TaskQueue`. The
   * light sprite is skipped when the screen size changed, which makes `drawMarkerBackground` draw
   * its trapezoid instead.
   */
  private void loadHudAssets() {
    ResourceArchive archive = new ResourceArchive("/r12", false);
    MediaResource[] borderResources = archive.loadResources(new String[]{"uiScoreBorder.png", "uiScoreBorder.sprite"});
    if(this.scoreBorder == null) {
      Image image = borderResources[0].toImage();
      SpriteSheet sheet = new SpriteSheet(borderResources[1]);
      this.scoreBorder = new Sprite(image, sheet);
    }

    MediaResource[] hpResources = archive.loadResources(new String[]{"uiHp.png", "uiHp.sprite"});
    if(this.hpBars == null) {
      Image image = hpResources[0].toImage();
      SpriteSheet sheet = new SpriteSheet(hpResources[1]);
      this.hpBars = new Sprite[Hero.countLevelRows()];
      for(int i = 0; i < this.hpBars.length; ++i) {
        this.hpBars[i] = new Sprite(image, sheet);
      }
    }

    MediaResource[] keyResources = archive.loadResources(new String[]{"uiKeyBorder.png", "uiKeyBorder.sprite", "uiKey.png", "uiKey.sprite"});
    if(this.keyBorder == null) {
      Image image = keyResources[0].toImage();
      SpriteSheet sheet = new SpriteSheet(keyResources[1]);
      this.keyBorder = new Sprite(image, sheet);
    }

    if(this.keyIcon == null) {
      Image image = keyResources[2].toImage();
      SpriteSheet sheet = new SpriteSheet(keyResources[3]);
      this.keyIcon = new Sprite(image, sheet);
    }

    MediaResource[] badgeResources = archive.loadResources(new String[]{"jiLvPai.png", "jiLvPai.sprite"});
    if(this.recordBadge == null) {
      Image image = badgeResources[0].toImage();
      SpriteSheet sheet = new SpriteSheet(badgeResources[1]);
      this.recordBadge = new Sprite(image, sheet);
    }

    MediaResource[] buttonResources = archive.loadResources(new String[]{"menuArrow.png", "mapArrow.png", "map.png"});
    if(this.menuButton == null) {
      Image menuImage = buttonResources[0].toImage();
      Image arrowImage = buttonResources[1].toImage();
      TaskQueue renderer = TaskQueue.getInstance();
      this.menuButton = new Effect(menuImage);
      this.mapArrowButton = new Effect(arrowImage);
      this.menuButton.attach(renderer);
      this.mapArrowButton.attach(renderer);
      Image mapImage = buttonResources[2].toImage();
      this.mapButton = new Effect(mapImage);
      this.mapButton.attach(renderer);
    }

    if(!ScreenConfig.sizeChanged) {
      MediaResource[] lightResources = archive.loadResources(new String[]{"light.png", "light.sprite"});
      if(this.lightSprite == null) {
        Image image = lightResources[0].toImage();
        SpriteSheet sheet = new SpriteSheet(lightResources[1]);
        this.lightSprite = new Sprite(image, sheet);
      }
    }

    MediaResource[] continueResources = archive.loadResources(new String[]{"continue.png"});
    if(this.continueImage == null) {
      this.continueImage = continueResources[0].toImage();
    }

    MediaResource[] tutorialResources = archive.loadResources(new String[]{"jc1.png", "jc1.sprite", "jc2.png", "jc2.sprite"});
    if(this.tutorialSprite == null) {
      Image image = tutorialResources[0].toImage();
      SpriteSheet sheet = new SpriteSheet(tutorialResources[1]);
      this.tutorialSprite = new Sprite(image, sheet);
      Image arrowImage = tutorialResources[2].toImage();
      SpriteSheet arrowSheet = new SpriteSheet(tutorialResources[3]);
      this.tutorialArrows = new Sprite[3];
      this.tutorialArrows[0] = new Sprite(arrowImage, arrowSheet);
      this.tutorialArrows[0].setFrame(0);
      this.tutorialArrows[1] = new Sprite(arrowImage, arrowSheet);
      this.tutorialArrows[1].setFrame(1);
      this.tutorialArrows[2] = new Sprite(arrowImage, arrowSheet);
      this.tutorialArrows[2].setFrame(2);
    }

    // The impactor hint sprite is loaded only for world 3 level 14.
    if(this.worldId == 3 && this.levelId == 14) {
      MediaResource[] hintResources = archive.loadResources(new String[]{"impactorHint.png", "impactorHint.sprite"});
      if(this.impactorHint == null) {
        Image image = hintResources[0].toImage();
        SpriteSheet sheet = new SpriteSheet(hintResources[1]);
        this.impactorHint = new Sprite(image, sheet);
      }
    }
  }

  /**
   * `mapButton` is not cleared here. `loadHudAssets` still rebuilds it, since it is created in the
   * same block as `menuButton`.
   */
  public void releaseHudAssets() {
    this.scoreBorder = null;
    this.hpBars = null;
    this.keyBorder = null;
    this.keyIcon = null;
    this.recordBadge = null;
    this.menuButton = null;
    this.mapArrowButton = null;
    this.tutorialSprite = null;
    this.tutorialArrows = null;
    this.lightSprite = null;
    this.continueImage = null;
    this.impactorHint = null;
    BagScreen.getInstance().release();
  }

  /**
   * The level file comes from `/r5` under `levelFileName`, for example "m2_3.gdf" for world 2
   * level 3. The file is one stream of sections, so each reader must run in exactly this order. An
   * `IOException` is only logged, leaving whatever was read before the failure.
   */
  private void loadLevelData() {
    try {
      MediaResource resource = new ResourceArchive("/r5", false).loadResource(levelFileName(this.worldId, this.levelId));
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resource.getData()));
      this.readTileInfo(stream);
      this.readScrollMargins(stream);
      this.readFog(stream);
      this.readScript(stream);
      GameData.getInstance().loadWorldMap(stream);
      GameData.getInstance().loadEnemyIds(stream);
      GameData.getInstance().loadEnemies(stream);
      GameData.getInstance().loadBossIds(stream);
      GameData.getInstance().loadBosses(stream);
      GameData.getInstance().loadHazards(stream);
      GameData.getInstance().loadReserved(stream);
      LevelData.getInstance().loadMapEntries(stream);
      LevelData.getInstance().loadItemEntries(stream);
      LevelData.getInstance().loadCellEntries(stream);
      LevelData.getInstance().loadTimer(stream);
      LevelData.getInstance().loadImageIds(stream);
      LevelData.getInstance().loadGroups(stream);
      ItemRegistry.getInstance().readItems(stream);
      GameData.getInstance().loadReserved(stream);
      stream.close();
    } catch(IOException e) {
      MathUtil.logError(e);
    }
  }

  /**
   * The hint shows only while the level's timer group is in state 1 and its current chain is
   * active. It is drawn 32 pixels from the right edge at mid-height and animated one step per
   * frame.
   */
  private void drawImpactorHint(Graphics g) {
    ActorGroup event = LevelData.getInstance().timer;
    if(event == null) {
      return;
    }

    boolean show = false;
    if(event.getState() == 1) {
      ActionChain impactor = event.getCurrent();
      if(impactor != null && impactor.isActive()) {
        show = true;
      }
    }

    if(show) {
      this.impactorHint.paint(g, ScreenConfig.screenWidth - 32, ScreenConfig.halfHeight);
      this.impactorHint.nextStep();
    }
  }

  /**
   * A boolean flag says whether a script name follows. A new `DialogController` is created even
   * without a script, so `textRenderer` is non-null after each level read.
   */
  private void readScript(DataInputStream stream) throws IOException {
    this.scriptName = stream.readBoolean() ? stream.readUTF() : null;
    this.textRenderer = new DialogController();
  }

  /**
   * Without a script name the controller stays unloaded.
   */
  private void initScript() {
    if(this.scriptName == null) {
      return;
    }

    this.textRenderer.load("/r13", this.scriptName);
    this.textRenderer.setPanel(Dialog.getInstance().palette);
    this.textRenderer.setListener(Dialog.getInstance().groupFMenu);
  }

  private void releaseScript(boolean releaseShared) {
    if(releaseShared) {
      DialogController.releaseResources();
    }

    this.textRenderer = null;
    this.scriptName = null;
  }

  /**
   * Mode 1 uses the G menu text wrapper; any other mode uses the F menu. The return value is
   * whatever `start` reports.
   */
  public boolean playScript(int scriptId, byte mode) {
    TextWrapper font;
    if(mode == 1) {
      font = Dialog.getInstance().groupGMenu;
    } else {
      font = Dialog.getInstance().groupFMenu;
    }

    this.textRenderer.setListener(font);
    return this.textRenderer.start(scriptId, mode);
  }

  /**
   * Moves the running script on through `update`, where the play loop uses `updateStep`.
   */
  public void skipScript() {
    this.textRenderer.update();
  }

  /**
   * Frees everything with the release flag true, including shared images and HUD, boss, shop and
   * dialog assets, then clears both ids. The zero ids make the next `enterLevel` treat any target
   * as new, and its platform-5 branch skip unloading.
   */
  public void unloadLevel() {
    this.releaseWorldTiles(true);
    this.releaseFog(true);
    GameData.getInstance().unload(true);
    GameData.getInstance().unloadBosses(true);
    GameData.getInstance().unloadEnemies(true);
    LevelData.getInstance().clear(true);
    ItemRegistry.getInstance().clear(true);
    GameData.getInstance().unloadEffects(true);
    ObjectManager.getInstance().clear(true);
    this.clearEffects(true);
    GameScreen.getInstance().releaseGameMenuImages();
    GameScreen.releaseStoryImage();
    GameScreen.getInstance().releaseStageNameImages();
    GameScreen.getInstance().releaseStageMenuImages();
    this.releaseHudAssets();
    this.releaseBossAssets();
    ShopPanel.getInstance().release();
    this.releaseScript(true);
    SoundManager.getInstance().stop();
    this.worldId = 0;
    this.levelId = 0;
    System.gc();
  }

  /**
   * For example, world 2 level 3 gives "2_3".
   */
  public static String levelKey(int world, int level) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(world);
    buffer.append('_');
    buffer.append(level);
    return buffer.toString();
  }

  public static String levelFileName(int world, int level) {
    StringBuffer buffer = new StringBuffer();
    buffer.append('m');
    buffer.append(levelKey(world, level));
    buffer.append(".gdf");
    return buffer.toString();
  }

  /**
   * Only worlds 1 to 3 have a task file, such as "task2.tsk"; any other world gives null. The
   * level argument is not used.
   */
  public static String taskFileName(int world, int level) {
    String name = null;
    if(world >= 1 && world <= 3) {
      name = new StringBuffer().append("task").append(world).append(".tsk").toString();
    }
    return name;
  }

  /**
   * The tile map uses 16-pixel cells and scrolls through the shared viewport. `Actor2.map` is
   * pointed at it so every actor uses the same map.
   */
  private void initViews() {
    this.viewport = new ObservableBox(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    this.worldMap = new TileMap(16, 16);
    this.worldMap.setTarget(this.viewport);
    Actor2.map = this.worldMap;
  }

  private void readTileInfo(DataInputStream stream) throws IOException {
    this.tileImageName = stream.readUTF();
    this.tileDataName = stream.readUTF();
    this.hasScrollBuffer = stream.readBoolean();
  }

  /**
   * Both file names come from the level file, so this must run after `loadLevelData`. Only the
   * first layer returned by `readTiles` is kept as the map's tile data.
   */
  private void loadWorldTiles() {
    ResourceArchive archive = new ResourceArchive("/r5", false);
    String[] names = new String[2];
    names[0] = this.tileImageName;
    names[1] = this.tileDataName;
    MediaResource[] resources = archive.loadResources(names);
    this.worldTiles = TileSheet.fromCellSize(resources[0].toImage(), 16, 16);
    this.worldCollision = BaseTileMap.readTiles(resources[1])[0];
  }

  /**
   * A new `ScrollBuffer` sized to the screen with 16-pixel cells is made on every call when the
   * level asks for one, so a restart in place does not reuse the old buffer.
   */
  private void applyWorldTiles() {
    this.worldMap.setTiles(this.worldTiles, this.worldCollision);
    if(this.hasScrollBuffer) {
      this.scrollBuffer = new ScrollBuffer(ScreenConfig.screenWidth, ScreenConfig.screenHeight, 16, 16);
      this.worldMap.setRenderer(this.scrollBuffer);
    } else {
      this.worldMap.setRenderer(null);
    }
  }

  /**
   * The viewport is reset on every call. Tiles and the scroll buffer are dropped only on a full
   * release.
   */
  private void releaseWorldTiles(boolean releaseAll) {
    if(releaseAll) {
      this.worldTiles = null;
      this.worldCollision = null;
      this.worldMap.releaseTiles();
      this.scrollBuffer = null;
    }

    this.viewport.reset();
  }

  /**
   * The map view box starts 55 pixels down and is 150 pixels shorter than the screen, leaving room
   * for the header and legend.
   */
  private void initMiniMap() {
    this.mapViewport = new ObservableBox(0, 55, ScreenConfig.screenWidth, ScreenConfig.screenHeight - 150);
    this.miniMapView = new MapView();
    this.miniMapView.setTarget(this.mapViewport);
  }

  /**
   * Centres the hero horizontally: the hero's x divided by the map scale, minus half the screen
   * width. For example, x 800 at scale 4 on a 240-wide screen gives 80. Vertically the map is
   * centred in the view box, which goes negative when the map is shorter.
   */
  private void layoutMiniMap() {
    this.miniMapView.setMap(this.worldMap);
    this.miniMapView.getWidth();
    int mapHeight = this.miniMapView.getHeight();
    this.mapViewport.getWidth();
    int viewHeight = this.mapViewport.getHeight();
    int x = GameData.getInstance().worldMap.getTileX() / this.miniMapView.scale - ScreenConfig.halfWidth;
    int y = (mapHeight - viewHeight) / 2;
    this.mapViewport.setPosition(x, y);
  }

  /**
   * The top margin read from the file is replaced by 112. For example, a 240×320 screen with left
   * margin 80 and bottom margin 60 gives max right 160, max top 208 and max bottom 260.
   */
  private void readScrollMargins(DataInputStream stream) throws IOException {
    scrollMarginLeft = stream.readShort();
    scrollMarginTop = stream.readShort();
    scrollMarginBottom = stream.readShort();
    scrollMarginTop = 112;
    scrollMaxRight = (short)(ScreenConfig.screenWidth - scrollMarginLeft);
    scrollMaxTop = (short)(ScreenConfig.screenHeight - scrollMarginTop);
    scrollMaxBottom = (short)(ScreenConfig.screenHeight - scrollMarginBottom);
  }

  /**
   * Horizontal scrolling happens only when the creature's x changed, and that flag is cleared
   * here. Vertical easing runs on every call.
   */
  private void followCreature(Actor2 creature) {
    if(creature.xChanged) {
      this.scrollHorizontally(creature);
      creature.xChanged = false;
    }

    this.scrollVertically(creature);
  }

  /**
   * The camera moves twice the creature's step, so it runs ahead of the hero. It is then held so
   * the hero stays at least `scrollMarginLeft` from the left edge when moving right, and at most
   * `scrollMaxRight` from it when moving left. For example, camera 100 and hero 180→184 gives 108,
   * which is held back to 104 for margin 80.
   */
  private void scrollHorizontally(Actor2 creature) {
    if(!this.worldMap.canClampX()) {
      return;
    }

    short prevX = creature.getPrevTileX();
    int x = creature.getTileX();
    int delta = x - prevX;
    int cameraX = this.viewport.getX() + delta * 2;
    if(delta > 0) {
      if(x - cameraX < scrollMarginLeft) {
        cameraX = x - scrollMarginLeft;
      }
    } else if(delta < 0 && x - cameraX > scrollMaxRight) {
      cameraX = x - scrollMaxRight;
    }

    this.viewport.setX(cameraX);
  }

  /**
   * The target y is reached through `smoothY` rather than a jump.
   */
  private void scrollVertically(Actor2 creature) {
    int y = this.cameraY(creature);
    this.viewport.smoothY(y);
  }

  /**
   * Places the camera at once with no easing. It is used at start and after a revive, so the first
   * frame is already centred on the hero.
   */
  public void applyCamera(Actor2 creature) {
    int x = this.cameraX(creature);
    int y = this.cameraY(creature);
    this.worldMap.getTarget().jumpTo(x, y);
  }

  /**
   * Heading 3 places the hero `scrollMaxRight` from the left edge; any other heading places it
   * `scrollMarginLeft` from the edge.
   */
  private int cameraX(Actor2 creature) {
    short margin = creature.getHeading() == 3 ? scrollMaxRight : scrollMarginLeft;
    return creature.getTileX() - margin;
  }

  /**
   * By default the hero sits `scrollMaxTop` below the top edge. For action 1, a crawling hero uses
   * `scrollMaxBottom`. A hero whose previous mode was 28, on resolution 12 with a boss present,
   * sits 16 pixels above the bottom.
   */
  private int cameraY(Actor2 creature) {
    Hero player = GameData.getInstance().worldMap;
    int margin = StageController.scrollMaxTop;
    if(creature.getAction() == 1) {
      if(player.isCrawling()) {
        margin = scrollMaxBottom;
      } else if(player.getPrevMode() == 28 && ScreenConfig.resolutionIndex == 12 && GameData.getInstance().hasBoss()) {
        margin = ScreenConfig.screenHeight - 16;
      }
    }

    return creature.getTileY() - margin;
  }

  private void updateWorldMap() {
    this.worldMap.update();
    if(this.cameraShaker.isRunning()) {
      this.cameraShaker.update();
    }
  }

  /**
   * Only resolution indexes 12 and 13 are adjusted. A map narrower or shorter than the screen
   * shrinks the viewport to the map and centres it; for example, width 200 on a 240 screen gives
   * an x offset of 20. In world 3 levels 3, 4 and 7 to 11 the full map width is used instead of
   * the max-minus-min span.
   */
  public void fitViewport() {
    if(ScreenConfig.resolutionIndex == 13 || ScreenConfig.resolutionIndex == 12) {
      int offsetX = 0;
      int offsetY = 0;
      int width = ScreenConfig.screenWidth;
      int height = ScreenConfig.screenHeight;
      int mapWidth = this.worldMap.getMaxX() - this.worldMap.getMinX();
      if(this.worldId == 3 && (this.levelId == 3 || this.levelId == 4 || this.levelId == 8 || this.levelId == 7 || this.levelId == 9 || this.levelId == 10 || this.levelId == 11)) {
        mapWidth = this.worldMap.getWidth();
      }

      System.out.println(new StringBuffer().append("mapWorldWidth=").append(mapWidth).toString());
      System.out.println(new StringBuffer().append("viewWidth=").append(width).toString());
      if(mapWidth < width) {
        width = mapWidth;
        offsetX = (ScreenConfig.screenWidth - width) / 2;
      }

      int mapHeight = this.worldMap.getHeight();
      if(mapHeight < height) {
        height = mapHeight;
        offsetY = (ScreenConfig.screenHeight - height) / 2;
      }

      this.viewport.setOffset(offsetX, offsetY);
      this.viewport.setSize(width, height);
    }
  }

  /**
   * Height and speed are present in the file only when the fog flag is set, so the flag decides
   * how many bytes this section takes.
   */
  private void readFog(DataInputStream stream) throws IOException {
    this.hasFog = stream.readBoolean();
    if(this.hasFog) {
      this.fogHeight = stream.readShort();
      this.fogSpeed = stream.readShort();
    }
  }

  /**
   * The fog height is capped at the viewport height; 0 or less creates no layers, so `drawFog`
   * paints nothing.
   */
  private void initFog() {
    if(!this.hasFog) {
      return;
    }

    if(this.fogHeight > 0) {
      this.fogHeight = (short)Math.min(this.fogHeight, this.viewport.getHeight());
      this.fogLayer = CloudBackground.createSingle(this.fogHeight);
      this.lightLayer = CloudBackground.createDefault();
    }
  }

  private void releaseFog(boolean releaseShared) {
    if(releaseShared) {
      CloudBackground.releaseCloudImages();
    }

    this.fogLayer = null;
    this.lightLayer = null;
  }

  private void drawFog(Graphics g) {
    if(this.fogLayer != null) {
      this.fogLayer.paintAt(g, this.viewport);
    }

    if(this.lightLayer != null) {
      this.lightLayer.paint(g);
    }
  }

  /**
   * Clears input, letterbox, fade, shake, the script queue and any pending switch. It then
   * restores the hero from `currentProgress`, which `setProgress` must have set. `fitViewport`
   * runs before `applyCamera`, since the camera position depends on the viewport size. The single
   * `updateGameplay` runs while the state is still not 2, so soft keys and the death check are
   * skipped. The entry state is saved at the end.
   */
  private void startGame() {
    BaseCanvas.keyInput.reset();
    this.resetLetterbox();
    this.stopFade();
    this.stopShake();
    ActionPlayer.getInstance().reset();
    this.pendingSwitchId = 0;
    if(GameData.getInstance().hasBoss()) {
      GameData.getInstance().selectActiveBoss();
      this.showBossBar();
    }

    this.playMode = 1;
    this.previousPlayMode = 1;
    Hero player = GameData.getInstance().worldMap;
    player.restoreState(this.currentProgress);
    player.refreshHud();
    this.stopBorderFlash();
    this.fitViewport();
    this.updateGates();
    this.applyCamera(player);
    this.updateGameplay();
    this.worldMap.update();
    if(this.levelId == 1 && this.worldId <= 5) {
      GameScreen.getInstance().showStageName();
    }

    byte track = SoundManager.getInstance().mapTrack(this.worldId, this.levelId);
    SoundManager.getInstance().play(track, -1);
    this.setState((byte)2);
    this.saveAll();
  }

  /**
   * In world 4 level 1 and world 5 level 1, an open stage 2 or 3 enables type-12 objects 1 and 2
   * and disables 88 and 99. Otherwise 88 and 99 are enabled and 1 and 2 are left as they were.
   */
  public void updateGates() {
    if(this.worldId == 4 && this.levelId == 1) {
      if(SaveData.getInstance().isStageOpen(2)) {
        LevelData.getInstance().findObject(12, 1).setEnabled(true);
        LevelData.getInstance().findObject(12, 2).setEnabled(true);
        LevelData.getInstance().findObject(12, 88).setEnabled(false);
        LevelData.getInstance().findObject(12, 99).setEnabled(false);
      } else {
        LevelData.getInstance().findObject(12, 88).setEnabled(true);
        LevelData.getInstance().findObject(12, 99).setEnabled(true);
      }
    } else if(this.worldId == 5 && this.levelId == 1) {
      if(SaveData.getInstance().isStageOpen(3)) {
        LevelData.getInstance().findObject(12, 1).setEnabled(true);
        LevelData.getInstance().findObject(12, 2).setEnabled(true);
        LevelData.getInstance().findObject(12, 88).setEnabled(false);
        LevelData.getInstance().findObject(12, 99).setEnabled(false);
      } else {
        LevelData.getInstance().findObject(12, 88).setEnabled(true);
        LevelData.getInstance().findObject(12, 99).setEnabled(true);
      }
    }
  }

  public boolean isAtLevel(int world, int level) {
    if(this.worldId == world && this.levelId == level) {
      return true;
    }
    return false;
  }

  public boolean isLateWorld(int world) {
    if(world != 4 && world != 5) {
      return false;
    }
    return true;
  }

  public boolean isStoryWorld(int world) {
    if(world != 1 && world != 2 && world != 3) {
      return false;
    }
    return true;
  }

  public boolean isLoading() {
    if(this.getState() == 1) {
      return true;
    }
    return false;
  }

  /**
   * Ids are 1-based: the files for id n go to index n-1. For example, prefix "e" with ids {3}
   * loads "e3.png" and "e3.sprite" into index 2. The arrays must therefore be longer than the
   * largest id, and an empty id list reads no archive at all.
   */
  public static void loadSpriteSet(String archivePath, String prefix, short[] ids, Image[] images, SpriteSheet[] sheets) {
    int length = ids.length;
    if(length > 0) {
      ResourceArchive archive = new ResourceArchive(archivePath, false);
      String[] names = new String[length * 2];
      for(int i = 0; i < length; ++i) {
        names[i * 2] = new StringBuffer().append(prefix).append(ids[i]).append(".png").toString();
        names[i * 2 + 1] = new StringBuffer().append(prefix).append(ids[i]).append(".sprite").toString();
      }

      MediaResource[] resources = archive.loadResources(names);
      for(int i = 0; i < length; ++i) {
        int index = ids[i] - 1;
        images[index] = resources[i * 2].toImage();
        sheets[index] = new SpriteSheet(resources[i * 2 + 1]);
      }
    }
  }

  /**
   * The shared score badge sprite is dropped only on a full release; the effect list is always
   * emptied.
   */
  private void clearEffects(boolean releaseShared) {
    if(releaseShared) {
      ScoreBadge.unloadSprite();
    }

    this.effects.removeAllElements();
  }

  /**
   * Walks backwards so that removing a finished effect does not skip the next one.
   */
  private void updateEffects() {
    for(int i = this.effects.size() - 1; i >= 0; --i) {
      ScoreBadge effect = (ScoreBadge)this.effects.elementAt(i);
      effect.tick();
      if(effect.isFinished()) {
        this.effects.removeElementAt(i);
      }
    }
  }

  private void drawEffects(Graphics g) {
    for(int i = this.effects.size() - 1; i >= 0; --i) {
      ((ScoreBadge)this.effects.elementAt(i)).draw(g);
    }
  }

  public void shake(int strength, boolean withVibration) {
    startShake(this.cameraShaker, this.viewport, strength, withVibration);
  }

  /**
   * The shaker is pointed at the given box each time, so one static helper can shake any viewport.
   */
  public static void startShake(ShakeEffect shaker, ObservableBox box, int strength, boolean withVibration) {
    shaker.setTarget(box);
    shaker.startWithStrength(strength);
    shaker.start();
    if(withVibration) {
      // The vibration lasts the shake's step count times the frame delay, and is skipped when
      // vibration is switched off.
      vibrate(ShakeEffect.getStepCount() * BaseCanvas.frameDelay);
    }
  }

  public void stopShake() {
    this.cameraShaker.stop();
  }

  public static void vibrate(int duration) {
    SaveData.getInstance();
    if(SaveData.optionFlag) {
      MainMidlet.getInstance().vibrate(duration);
    }
  }

  public boolean hasPendingSwitch() {
    if(this.pendingSwitchId > 0) {
      return true;
    }
    return false;
  }

  public Switch getPendingSwitch() {
    return (Switch)LevelData.getInstance().findObject(14, this.pendingSwitchId);
  }

  /**
   * A switch into the current level only moves the hero to the target entry and clears the pending
   * id. Otherwise the id stays set, which freezes `updateWorld` while the exit runs. A defeated
   * boss moves the target from 1-11, 2-12 or 3-15 to the next level.
   */
  public void useSwitch(short switchId) {
    this.pendingSwitchId = switchId;
    Switch target = this.getPendingSwitch();
    int world = target.getTargetWorld();
    int level = target.getTargetLevel();
    GameData data = GameData.getInstance();
    if(this.isAtLevel(world, level)) {
      int entry = target.getTargetEntry();
      data.worldMap.applyEvent(entry);
      this.pendingSwitchId = 0;
    } else {
      if(world == 1 && level == 11 && SaveData.getInstance().boss1Defeated) {
        target.setTargetLevel(level + 1);
      }

      if(world == 2 && level == 12 && SaveData.getInstance().boss2Defeated) {
        target.setTargetLevel(level + 1);
      }

      if(world == 3 && level == 15 && SaveData.getInstance().boss3Defeated) {
        target.setTargetLevel(level + 1);
      }

      // The local level still holds the value read before any redirect. Level 0 goes to the world
      // map through the border trail. A current level with a boss goes straight to the trail. Any
      // other level shows the save notice first, which ends in the same trail.
      if(level == 0) {
        this.startMapTransition();
      } else if(data.hasBoss()) {
        this.startSwitchTransition();
      } else {
        this.startSaving();
      }
    }
  }

  public void savePlayer() {
    PlayerSaveState save = GameData.getInstance().worldMap.createSave();
    SaveData.getInstance().savePlayer(save);
  }

  public void saveLevelProgress() {
    SaveData.getInstance().saveLevelPosition(this.worldId, this.levelId);
  }

  public void saveLevel() {
    SaveData.getInstance().saveRecord(this.currentLevelData);
  }

  /**
   * Returns both `GameScreen` and the stage to play.
   */
  public void resumePlaying() {
    GameScreen.getInstance().setState((byte)8);
    this.setState((byte)2);
  }

  /**
   * Called as the hero starts to enter a portal (type 33) or a pipe (type 37); the stage has
   * nothing to change then.
   */
  public void onInteract() {
  }

  /**
   * Enters level 1 of the saved stage id; 0 or less does nothing.
   */
  public void returnToSavedWorld() {
    short world = this.currentProgress.stageId;
    if(world > 0) {
      this.enterFreshLevel(world, 1);
    }
  }

  public boolean hasSavedWorld() {
    if(this.currentProgress.stageId > 0) {
      return true;
    }
    return false;
  }

  /**
   * Play time is banked before the level is unloaded, because the time is added to the current
   * level record. Every game menu flag is then cleared so the menu does not reopen over
   * `GameScreen` state 4.
   */
  public void quitToMenu() {
    this.accumulatePlayTime();
    this.resetTimer();
    this.unloadLevel();
    GameScreen.getInstance().confirmReturn = false;
    GameScreen.getInstance().menuConfirmed = false;
    GameScreen.getInstance().messageShowing = false;
    GameScreen.getInstance().gameMenuOpen = false;
    GameScreen.getInstance().setState((byte)4);
  }

  /**
   * Sets `difficulty` to -1 on the loaded player state, where `enterSwitchTarget` stores the
   * switch's target entry in the same field.
   */
  public void enterFreshLevel(int world, int level) {
    GameScreen.getInstance().tickStageSelector();
    PlayerSaveState save = SaveData.getInstance().getPlayerState();
    save.difficulty = -1;
    this.setProgress(save);
    this.enterLevel(world, level);
  }

  /**
   * Saves first, so the state reloaded by `getPlayerState` already holds the hero's current
   * progress. It then enters the target level carrying the target entry in `difficulty`.
   */
  public void enterSwitchTarget() {
    this.saveAll();
    Switch target = this.getPendingSwitch();
    int world = target.getTargetWorld();
    int level = target.getTargetLevel();
    int entry = target.getTargetEntry();
    PlayerSaveState save = SaveData.getInstance().getPlayerState();
    save.difficulty = (short)entry;
    this.setProgress(save);
    this.enterLevel(world, level);
  }

  /**
   * Only the target world is used. Everything is unloaded before `GameScreen` is handed the world
   * for its menu.
   */
  public void goToWorldMap() {
    this.saveAll();
    Switch target = this.getPendingSwitch();
    int world = target.getTargetWorld();
    target.getTargetLevel();
    target.getTargetEntry();
    this.unloadLevel();
    GameScreen.getInstance().setPendingMenu(world);
  }

  /**
   * The level file must be read before the save slot and level record, because `loadLevelRecord`
   * uses the ids the file belongs to.
   */
  public void loadLevel() {
    this.loadLevelData();
    SaveData.getInstance().loadLevel(this.worldId, this.levelId);
    this.loadLevelRecord();
  }

  private void loadLevelRecord() {
    this.currentLevelData = getLevelRecord(this.worldId);
  }

  public static SaveSlot getLevelRecord(short world) {
    return SaveData.getInstance().getSlot(world);
  }

  /**
   * Writes the player, level position and level record, then commits once.
   */
  public void saveAll() {
    this.savePlayer();
    this.saveLevelProgress();
    this.saveLevel();
    SaveData.getInstance().commit();
  }

  /**
   * Keeps the current `difficulty` (entry) and re-enters the same level. Since the ids match,
   * `enterLevel` rebuilds it in place.
   */
  public void restartLevel() {
    GameScreen.getInstance().setState((byte)8);
    PlayerSaveState save = SaveData.getInstance().getPlayerState();
    save.difficulty = this.currentProgress.difficulty;
    this.setProgress(save);
    this.enterLevel(this.worldId, this.levelId);
  }

  /**
   * Refills hp to `maxHp` in the stored progress before the in-place restart, so `startGame`
   * restores a full hero.
   */
  private void retryLevel() {
    this.currentProgress.hp = this.currentProgress.maxHp;
    this.enterLevel(this.worldId, this.levelId);
  }

  public void setProgress(PlayerSaveState progress) {
    this.currentProgress = progress;
  }

  /**
   * The world goes in the high bits and the level in the low four bits. For example, world 2 level
   * 3 gives 35. Levels of 16 or more would run into the next world's values.
   */
  public static int packLevel(int world, int level) {
    return (world << 4) + level;
  }

  /**
   * The command kind is kept in `Position.x`. Kinds 1 and 2 have no start step; `updateCommand`
   * drives the letterbox alone.
   */
  public void startCommand(Position command) {
    switch(command.x) {
      case 3:
        this.startFade(command);
        break;
      case 5:
        this.startScriptCommand(command);
        break;
      case 6:
        this.startDelay(command);
        break;
      case 7:
        this.startStateCommand(command);
        break;
      case 8:
        this.startPan(command);
        break;
      case 9:
        this.startShopCommand(command);
        break;
      case 10:
        this.startItemCommand(command);
        break;
      default:
        break;
    }
  }

  /**
   * Returns true once the command is finished. Kind 4 and unknown kinds never finish.
   */
  public boolean updateCommand(Position command) {
    boolean done = false;
    switch(command.x) {
      case 1:
        done = this.updateLetterboxIn(command);
        break;
      case 2:
        done = this.updateLetterboxOut(command);
        break;
      case 3:
        done = this.updateFadeCommand(command);
        break;
      case 5:
        done = this.updateScriptCommand(command);
        break;
      case 6:
        done = this.updateDelay(command);
        break;
      case 7:
        done = this.updateStateCommand(command);
        break;
      case 8:
        done = this.updatePan(command);
        break;
      case 9:
        done = this.updateShopCommand(command);
        break;
      case 10:
        done = this.updateItemCommand(command);
        break;
      default:
        break;
    }
    return done;
  }

  public Position createLetterboxInCommand(int target, int step) {
    Position command = new Position();
    command.x = 1;
    command.values = new int[2];
    command.values[0] = target;
    command.values[1] = step;
    return command;
  }

  /**
   * For example, target 30 with step 4 grows 4, 8 … 28, then 32 is cut to 30 on the eighth tick.
   */
  private boolean updateLetterboxIn(Position command) {
    int target = command.values[0];
    int step = command.values[1];
    this.letterboxSize += step;
    if(this.letterboxSize >= target) {
      this.letterboxSize = (byte)target;
      return true;
    }
    return false;
  }

  public Position createLetterboxOutCommand(int target, int step) {
    Position command = new Position();
    command.x = 2;
    command.values = new int[2];
    command.values[0] = target;
    command.values[1] = step;
    return command;
  }

  /**
   * Shrinks by the step each tick and stops exactly at the target.
   */
  private boolean updateLetterboxOut(Position command) {
    int target = command.values[0];
    int step = command.values[1];
    this.letterboxSize -= step;
    if(this.letterboxSize <= target) {
      this.letterboxSize = (byte)target;
      return true;
    }
    return false;
  }

  private void resetLetterbox() {
    this.letterboxSize = 0;
  }

  /**
   * The bars reach from the screen edges into the viewport by `letterboxSize`. The viewport offset
   * is included, so margins around a centred viewport are covered too.
   */
  private void drawLetterbox(Graphics g) {
    if(this.letterboxSize > 0) {
      int top = this.viewport.getOffsetY();
      int bottom = top + this.viewport.getHeight();
      g.setColor(0);
      g.fillRect(0, 0, ScreenConfig.screenWidth, this.letterboxSize + top);
      g.fillRect(0, bottom - this.letterboxSize, ScreenConfig.screenWidth, this.letterboxSize + ScreenConfig.screenHeight - bottom);
    }
  }

  public Position createFadeCommand(int color, int step) {
    Position command = new Position();
    command.x = 3;
    command.values = new int[2];
    command.values[0] = color;
    command.values[1] = step;
    return command;
  }

  /**
   * The fade always restarts from 0 with the command's colour. The step is applied by
   * `updateFadeCommand`.
   */
  private void startFade(Position command) {
    this.fadeColor = command.values[0];
    this.fadeAlpha = 0;
    this.fading = true;
  }

  /**
   * When the fade reaches 100, `fading` is cleared, so `drawFade` stops painting the overlay from
   * the next frame.
   */
  private boolean updateFadeCommand(Position command) {
    int step = command.values[1];
    this.fadeAlpha += step;
    if(this.fadeAlpha >= 100) {
      this.fadeAlpha = 100;
      this.fading = false;
      return true;
    }
    return false;
  }

  private void stopFade() {
    this.fading = false;
  }

  private void drawFade(Graphics g) {
    if(this.fading) {
      Dialog.drawPanel(g, this.fadeColor, this.fadeAlpha);
    }
  }

  public Position createScriptCommand(int scriptId) {
    Position command = new Position();
    command.x = 5;
    command.values = new int[1];
    command.values[0] = scriptId;
    return command;
  }

  /**
   * Scripts started by a command always run in mode 2.
   */
  private void startScriptCommand(Position command) {
    this.playScript(command.values[0], (byte)2);
  }

  /**
   * Finished once the controller no longer reports running.
   */
  private boolean updateScriptCommand(Position command) {
    this.textRenderer.updateStep();
    return !this.textRenderer.isRunning();
  }

  public Position createDelayCommand(int ticks) {
    Position command = new Position();
    command.x = 6;
    command.values = new int[1];
    command.values[0] = ticks;
    return command;
  }

  private void startDelay(Position command) {
    this.delayTicks = command.values[0];
  }

  /**
   * A delay of 3 finishes on the third update; 0 or less finishes on the first.
   */
  private boolean updateDelay(Position command) {
    boolean done = false;
    --this.delayTicks;
    if(this.delayTicks <= 0) {
      done = true;
    }
    return done;
  }

  public Position createStateCommand(byte newState) {
    Position command = new Position();
    command.x = 7;
    command.values = new int[1];
    command.values[0] = newState;
    return command;
  }

  /**
   * The state change happens at start, and the command reports done on its first update.
   */
  private void startStateCommand(Position command) {
    this.setState((byte)command.values[0]);
  }

  private boolean updateStateCommand(Position command) {
    return true;
  }

  public Position createPanCommand(int targetX, int targetY, int stepX, int stepY) {
    Position command = new Position();
    command.x = 8;
    command.values = new int[4];
    command.values[0] = targetX;
    command.values[1] = targetY;
    command.values[2] = stepX;
    command.values[3] = stepY;
    return command;
  }

  /**
   * Turns the target centre into the viewport's top-left corner, held inside the map bounds. For
   * example, centre 400,300 with a 240×320 view gives 280,140. The corner is written back over the
   * target, so starting the same command again would treat the corner as a centre.
   */
  private void startPan(Position command) {
    int targetX = command.values[0];
    int targetY = command.values[1];
    int width = this.viewport.getWidth();
    int height = this.viewport.getHeight();
    int x = targetX - width / 2;
    int y = targetY - height / 2;
    int minX = this.worldMap.getMinX();
    int maxX = this.worldMap.getMaxX();
    int minY = this.worldMap.getMinY();
    int maxY = this.worldMap.getMaxY();
    if(x < minX) {
      x = minX;
    } else if(x + width > maxX) {
      x = maxX - width;
    }

    if(y < minY) {
      y = minY;
    } else if(y + height > maxY) {
      y = maxY - height;
    }

    command.values[0] = x;
    command.values[1] = y;
    int currentX = this.viewport.getX();
    int currentY = this.viewport.getY();
    this.viewport.jumpTo(currentX, currentY);
  }

  /**
   * Each axis moves toward its target by its own step without overshooting. The pan is done only
   * when both axes arrive, so a zero step on an axis that is not already there never finishes.
   */
  private boolean updatePan(Position command) {
    boolean done = false;
    int targetX = command.values[0];
    int targetY = command.values[1];
    int stepX = command.values[2];
    int stepY = command.values[3];
    int x = this.viewport.getX();
    int y = this.viewport.getY();
    if(x < targetX) {
      x += stepX;
      if(x > targetX) {
        x = targetX;
      }
    } else if(x > targetX) {
      x -= stepX;
      if(x < targetX) {
        x = targetX;
      }
    }

    if(y < targetY) {
      y += stepY;
      if(y > targetY) {
        y = targetY;
      }
    } else if(y > targetY) {
      y -= stepY;
      if(y < targetY) {
        y = targetY;
      }
    }

    this.viewport.setX(x);
    this.viewport.setY(y);
    if(x == targetX && y == targetY) {
      done = true;
    }
    return done;
  }

  public Position createShopCommand(byte page) {
    Position command = new Position();
    command.x = 9;
    command.values = new int[1];
    command.values[0] = page;
    return command;
  }

  /**
   * Sets the shop mode at start and finishes on the first update.
   */
  private void startShopCommand(Position command) {
    byte page = (byte)command.values[0];
    ShopPanel.getInstance().setMode(page);
  }

  private boolean updateShopCommand(Position command) {
    return true;
  }

  public Position createItemCommand(byte itemId) {
    Position command = new Position();
    command.x = 10;
    command.values = new int[1];
    command.values[0] = itemId;
    return command;
  }

  /**
   * Puts the first registry object of that type into state 2. The command finishes when that
   * object's animation reaches its last step.
   */
  private void startItemCommand(Position command) {
    byte itemId = (byte)command.values[0];
    ItemRegistry.getInstance().findObjectByType(itemId).setState((byte)2);
  }

  private boolean updateItemCommand(Position command) {
    byte itemId = (byte)command.values[0];
    if(ItemRegistry.getInstance().findObjectByType(itemId).sprite.isLastStep()) {
      return true;
    }
    return false;
  }

  public void startBorderFlash() {
    this.borderTick = 1;
  }

  public void stopBorderFlash() {
    this.borderTick = 0;
  }

  /**
   * `drawBorderFlash` needs this grid before `startBorderFlash` is used.
   */
  public void initBorderFlash() {
    int outerColor = 14845474;
    int innerColor = 16760140;
    this.screenEffect = new ImageGrid(10, true);
    this.screenEffect.setColors(outerColor, innerColor);
  }

  /**
   * Each frame pushes all four edges outward by `borderTick` pixels beyond the grid size. At the
   * grid size the counter returns to 0 and the flash ends.
   */
  private void drawBorderFlash(Graphics g) {
    if(this.borderTick > 0) {
      int size = this.screenEffect.getSize();
      int top = -this.borderTick;
      int bottom = ScreenConfig.screenHeight - size + this.borderTick;
      int left = -this.borderTick;
      int right = ScreenConfig.screenWidth - size + this.borderTick;
      this.screenEffect.drawHorizontal(g, 0, top, ScreenConfig.screenWidth, false);
      this.screenEffect.drawHorizontal(g, 0, bottom, ScreenConfig.screenWidth, true);
      this.screenEffect.drawVertical(g, left, 0, ScreenConfig.screenHeight, false);
      this.screenEffect.drawVertical(g, right, 0, ScreenConfig.screenHeight, true);
      ++this.borderTick;
      if(this.borderTick >= size) {
        this.borderTick = 0;
      }
    }
  }

  /**
   * For each bar the new value picks its frame, and a change from the value one higher picks the
   * loss animation instead. For example, 3 from 4 shows frame 2, otherwise frame 1. Reaching 4
   * from below shows frame 9. Values outside 0 to 4 leave the frame alone. `previous` must be at
   * least as long as `current`.
   */
  public void updateHpBars(short[] current, short[] previous) {
    for(int i = 0; i < current.length; ++i) {
      short before = previous[i];
      short now = current[i];
      Sprite bar = this.hpBars[i];
      if(now == 3) {
        if(before == 4) {
          bar.setFrame(2);
        } else {
          bar.setFrame(1);
        }
      } else if(now == 2) {
        if(before == 3) {
          bar.setFrame(4);
        } else {
          bar.setFrame(3);
        }
      } else if(now == 1) {
        if(before == 2) {
          bar.setFrame(6);
        } else {
          bar.setFrame(5);
        }
      } else if(now == 0) {
        if(before == 1) {
          bar.setFrame(8);
        } else {
          bar.setFrame(7);
        }
      } else if(now == 4) {
        if(before < 4) {
          bar.setFrame(9);
        } else {
          bar.setFrame(0);
        }
      }
    }
  }

  /**
   * Bars are 18 pixels apart. After a loss or refill animation plays out, `drawHpBars` puts the
   * bar back on its resting frame (2→1, 4→3, 6→5, 8→7, 9→0).
   */
  public void drawHpBars(Graphics g, int startX, int startY) {
    int x = startX;
    int y = startY;
    int step = 18;
    for(int i = 0; i < this.hpBars.length; ++i) {
      Sprite bar = this.hpBars[i];
      bar.paint(g, x, y);
      x += step;
      // transition animations settle into their resting frame once played
      int animation = bar.getFrame();
      if(animation == 2) {
        if(bar.isLastStep()) {
          bar.setFrame(1);
        }
      } else if(animation == 4) {
        if(bar.isLastStep()) {
          bar.setFrame(3);
        }
      } else if(animation == 6) {
        if(bar.isLastStep()) {
          bar.setFrame(5);
        }
      } else if(animation == 8) {
        if(bar.isLastStep()) {
          bar.setFrame(7);
        }
      } else if(animation == 9 && bar.isLastStep()) {
        bar.setFrame(0);
      }

      bar.nextStep();
    }
  }

  /**
   * Sets the icon at once, with no animation, and drops any pending use id. Id 0 hides it.
   */
  public void setHeldKey(int keyId) {
    this.usedKeyId = 0;
    this.heldKeyId = keyId;
    if(this.heldKeyId != 0) {
      this.showHeldKey();
    } else {
      this.hideKeyIcon();
    }
  }

  /**
   * The use animation starts only when `updateKeyIcon` is in its held phase, so a use while the
   * icon is hidden waits.
   */
  public void useKey(int keyId) {
    this.usedKeyId = keyId;
    this.keyUsedPending = true;
  }

  /**
   * The obtain animation starts only from the hidden phase.
   */
  public void obtainKey(int keyId) {
    this.heldKeyId = keyId;
    this.keyGotPending = true;
  }

  /**
   * Keys map to icons 1 to 5, each with three frames in a row: 0 held, 1 obtained, 2 used. For
   * example, the third key's used frame is (3-1)*3+2 = 8.
   */
  private void setKeyIcon(int keyId, int variant) {
    int icon = 0;
    if(keyId == ItemIds.firstKey) {
      icon = 1;
    } else if(keyId == ItemIds.secondKey) {
      icon = 2;
    } else if(keyId == ItemIds.thirdKey) {
      icon = 3;
    } else if(keyId == ItemIds.fifthKey) {
      icon = 5;
    } else if(keyId == ItemIds.fourthKey) {
      icon = 4;
    }

    int animation = (icon - 1) * 3;
    if(variant == 0) {
      animation += 0;
    } else if(variant == 1) {
      ++animation;
    } else if(variant == 2) {
      animation += 2;
    }

    this.keyIcon.setFrame(animation);
  }

  /**
   * Runs hidden → obtained animation → held → used animation → hidden. Each animated phase moves
   * on only after its last step.
   */
  private void updateKeyIcon() {
    switch(this.keyIconPhase) {
      case 0:
        if(this.keyGotPending) {
          this.keyGotPending = false;
          this.showObtainedKey();
        }
        break;
      case 1:
        if(this.keyIcon.isLastStep()) {
          this.showHeldKey();
        }
        break;
      case 2:
        if(this.keyUsedPending) {
          this.keyUsedPending = false;
          this.showUsedKey();
        }
        break;
      case 3:
        if(this.keyIcon.isLastStep()) {
          this.hideKeyIcon();
        }
        break;
      default:
        break;
    }
  }

  private void showObtainedKey() {
    this.setKeyIcon(this.heldKeyId, 1);
    this.keyIconPhase = 1;
    this.keyBorder.setFrame(1);
  }

  private void showHeldKey() {
    this.setKeyIcon(this.heldKeyId, 0);
    this.keyIconPhase = 2;
    this.keyBorder.setFrame(1);
  }

  private void showUsedKey() {
    this.setKeyIcon(this.usedKeyId, 2);
    this.keyIconPhase = 3;
    this.keyBorder.setFrame(0);
  }

  private void hideKeyIcon() {
    this.keyIconPhase = 0;
    this.keyBorder.setFrame(0);
  }

  /**
   * The key icon state advances here, inside drawing, so it moves only while the status bar is
   * painted. The icon sits 20 pixels above the border.
   */
  public void drawKeyBox(Graphics g, int x, int y) {
    this.updateKeyIcon();
    this.keyBorder.paint(g, x, y);
    this.keyBorder.nextStep();
    if(this.keyIconPhase != 0) {
      this.keyIcon.paint(g, x, y - 20);
      this.keyIcon.nextStep();
    }
  }

  private void drawMoney(Graphics g, int x, int y) {
    this.recordBadge.paintSequence(g, this.moneyDigits, x, y, 4, 36);
  }

  /**
   * Pads the money to three entries and overwrites index 2 with frame 10.
   */
  public void updateMoney() {
    this.moneyDigits = MathUtil.toPaddedDigits(GameData.getInstance().worldMap.getMoney(), 3);
    this.moneyDigits[2] = 10;
  }

  /**
   * Loads the bar and icon for whichever boss flag is set. The three result sprites are created
   * once when this level has a result screen. All result sprites share one image and sheet.
   */
  private void loadBossAssets() {
    GameData data = GameData.getInstance();
    ResourceArchive archive = new ResourceArchive("/r12", false);
    String[] names = null;
    if(data.hasBoss()) {
      if(data.hasBoss1) {
        names = new String[]{"boss1UI.png", "boss1UI.sprite", "boss1Icon.png"};
      } else if(data.hasBoss2) {
        names = new String[]{"boss2UI.png", "boss2UI.sprite", "boss2Icon.png"};
      } else if(data.hasBoss3) {
        names = new String[]{"boss3UI.png", "boss3UI.sprite", "boss3Icon.png"};
      }

      MediaResource[] resources = archive.loadResources(names);
      Image image = resources[0].toImage();
      SpriteSheet sheet = new SpriteSheet(resources[1]);
      this.bossBar = new Sprite(image, sheet);
      this.bossIcon = resources[2].toImage();
    }

    if(this.hasResultScreen()) {
      MediaResource[] resources = archive.loadResources(new String[]{"tongJi.png", "tongJi.sprite"});
      if(this.resultLeft == null) {
        Image image = resources[0].toImage();
        SpriteSheet sheet = new SpriteSheet(resources[1]);
        this.resultLeft = new Sprite(image, sheet);
        this.resultDigits = new Sprite[3];
        for(int i = 0; i < this.resultDigits.length; ++i) {
          this.resultDigits[i] = new Sprite(image, sheet);
        }
        this.resultRight = new Sprite(image, sheet);
      }
    }
  }

  /**
   * Any boss level has a result screen, as do world 1 level 12, world 2 level 13 and world 3 level
   * 16.
   */
  private boolean hasResultScreen() {
    if(GameData.getInstance().hasBoss()) {
      return true;
    }

    if(this.worldId == 1 && this.levelId == 12 || this.worldId == 2 && this.levelId == 13 || this.worldId == 3 && this.levelId == 16) {
      return true;
    }
    return false;
  }

  public void releaseBossAssets() {
    this.bossBar = null;
    this.bossIcon = null;
    this.resultLeft = null;
    this.resultDigits = null;
    this.resultRight = null;
  }

  /**
   * When the boss is off screen, its icon is pinned to the edge it is past, at its screen y.
   * Anchor 3 is HCENTER|VCENTER.
   */
  private void drawBossIcon(Graphics g, int margin) {
    MovingActor boss = GameData.getInstance().activeBoss;
    if(!boss.isOnScreen()) {
      boolean onLeft = true;
      if(boss.getTileX() >= this.viewport.getX() + this.viewport.getWidth()) {
        onLeft = false;
      }

      int x = onLeft ? margin : ScreenConfig.screenWidth - margin;
      int y = this.viewport.toScreenY(boss.getCenterY());
      g.drawImage(this.bossIcon, x, y, 3);
    }
  }

  public void showBossHit() {
    this.bossBar.setFrame(3);
  }

  private void showBossBar() {
    this.bossBar.setFrame(0);
  }

  /**
   * The intro frame 0 and the hit frame 3 both settle on frame 2 after playing.
   */
  private void updateBossBar() {
    switch(this.bossBar.getFrame()) {
      case 0:
        if(this.bossBar.isLastStep()) {
          this.bossBar.setFrame(2);
        }
        break;
      case 3:
        if(this.bossBar.isLastStep()) {
          this.bossBar.setFrame(2);
        }
        break;
      default:
        break;
    }

    this.bossBar.nextStep();
  }

  /**
   * The bar is centred 32 pixels above the bottom. The hp fill is drawn only on frames 2 and 3, so
   * it is hidden during the intro.
   */
  private void drawBossBar(Graphics g) {
    GameData data = GameData.getInstance();
    int frame = 0;
    int barOffsetX = 0;
    int barOffsetY = 0;
    int barWidth = 1;
    if(data.hasBoss1) {
      frame = 13;
      barOffsetX = 32;
      barOffsetY = 13;
      barWidth = 107;
    } else if(data.hasBoss2) {
      frame = 12;
      barOffsetX = 31;
      barOffsetY = 13;
      barWidth = 107;
    } else if(data.hasBoss3) {
      frame = 12;
      barOffsetX = 32;
      barOffsetY = 13;
      barWidth = 107;
    }

    int frameWidth = this.bossBar.data.getFrameWidth(frame);
    int x = (ScreenConfig.screenWidth - frameWidth) / 2;
    int y = ScreenConfig.screenHeight - 32;
    this.bossBar.paint(g, x, y);
    int animation = this.bossBar.getFrame();
    if(animation == 2 || animation == 3) {
      this.drawBossHp(g, x + barOffsetX, y + barOffsetY, barWidth, GameData.getInstance().activeBoss.isEnraged());
    }
  }

  /**
   * The fill is scaled to the bar, with integer division. For example, hp 30 of 120 on a 107-pixel
   * bar gives 26. `getMaxHp` must not return 0.
   */
  private void drawBossHp(Graphics g, int x, int y, int maxWidth, boolean enraged) {
    MovingActor boss = GameData.getInstance().activeBoss;
    int width = boss.getHp() * maxWidth / boss.getMaxHp();
    g.setColor(enraged ? 15129476 : 10518847);
    g.fillRect(x, y, width, 6);
  }

  public void startSwitchTransition() {
    this.transitionKind = 3;
    this.setState((byte)4);
  }

  public void startMapTransition() {
    this.transitionKind = 5;
    this.setState((byte)4);
  }

  /**
   * Created once with 16-pixel blocks across the whole screen.
   */
  private void ensureBorderAnimator() {
    if(this.borderAnimator == null) {
      this.borderAnimator = new BlockBorderAnimator();
      this.borderAnimator.configure(ScreenConfig.screenWidth, ScreenConfig.screenHeight, 16, 16);
      this.borderAnimator.setSpeed(16);
    }
  }

  private void initTrail() {
    this.ensureBorderAnimator();
    switch(this.transitionKind) {
      case 3:
        this.borderAnimator.reset();
        break;
      case 5:
        this.borderAnimator.reset();
        break;
      default:
        break;
    }
  }

  /**
   * The trail stays in state 4 until the animator finishes. It then enters the switch target (kind
   * 3) or the world map (kind 5), both of which leave this state.
   */
  private void tickTrail() {
    this.borderAnimator.update();
    if(this.borderAnimator.isFinished()) {
      switch(this.transitionKind) {
        case 3:
          this.enterSwitchTarget();
          break;
        case 5:
          this.goToWorldMap();
          break;
        default:
          break;
      }
    }
  }

  private void drawTrail(Graphics g) {
    this.borderAnimator.paint(g, 0, 0, 0);
  }

  private void startSaving() {
    this.setState((byte)5);
  }

  /**
   * The panel is created once and centred on the screen's middle. Each notice slides it in from
   * the left, and play time is banked.
   */
  private void startSaveNotice() {
    if(this.savedPanel == null) {
      this.savedPanel = new ChoicePanel();
      this.savedPanel.setOriginX(ScreenConfig.halfWidth);
    }

    this.savedPanel.slide(-ScreenConfig.halfWidth, ScreenConfig.halfWidth, 16, 1, (byte)4);
    this.accumulatePlayTime();
    this.resetTimer();
  }

  /**
   * The panel moves through states 4 (sliding in), 1 (shown), 5 (sliding out past the right edge)
   * and 0. Reaching 0 starts the switch trail.
   */
  private void updateSaveNotice() {
    switch(this.savedPanel.getState()) {
      case 1:
        this.savedPanel.moveAlongAxis(true, (byte)5);
        if(this.savedPanel.getState() == 5) {
          this.savedPanel.slide(ScreenConfig.halfWidth, ScreenConfig.screenWidth + ScreenConfig.halfWidth, 16, 1, (byte)5);
        }
        break;
      case 4:
        this.savedPanel.moveAlongAxis(true, (byte)1);
        if(this.savedPanel.getState() == 1) {
          this.savedPanel.moveSingle(10);
        }
        break;
      case 5:
        this.savedPanel.moveAlongAxis(true, (byte)0);
        if(this.savedPanel.getState() == 0) {
          this.startSwitchTransition();
        }
        break;
      default:
        break;
    }
  }

  /**
   * The frame is the text width plus 32 and the font height plus 20. It is centred vertically by
   * the dialog and horizontally on the panel's x, so it slides with the panel. Anchor 17 is
   * HCENTER|TOP.
   */
  private void drawSaveNotice(Graphics g) {
    this.drawPlaying(g);
    String text = "\u5173\u5361\u5df2\u8bb0\u5f55";
    Font font = g.getFont();
    int centerX = this.savedPanel.getX();
    int width = font.stringWidth(text) + 32;
    int left = centerX - width / 2;
    int fontHeight = font.getHeight();
    int height = fontHeight + 20;
    int top = Dialog.getInstance().centerY(height);
    int textY = top + (height - fontHeight) / 2;
    Dialog.getInstance().drawFrame(g, left, top, width, height);
    DrawUtil.drawOutlineString(g, text, centerX, textY, 16766038, 5913891, 17);
  }

  /**
   * Steps 1 and 2 only set arrow frames; the HUD draws them without pausing play. Steps 3 to 6
   * pause play in state 9. A step whose hint is done returns early, leaving `tutorialStep`
   * unchanged.
   */
  public void setTutorialStep(byte step) {
    switch(step) {
      case 1:
        if(this.moveHintDone) {
          return;
        }
        this.tutorialArrows[0].setFrame(2);
        break;
      case 2:
        if(this.climbHintDone) {
          return;
        }
        this.tutorialArrows[0].setFrame(1);
        this.tutorialArrows[1].setFrame(0);
        break;
      case 3:
        if(this.swimHintDone) {
          return;
        }
        this.tutorialSprite.setFrame(2);
        this.setState((byte)9);
        break;
      case 4:
        if(this.fireHintDone) {
          return;
        }
        this.tutorialSprite.setFrame(2);
        this.setState((byte)9);
        break;
      case 5:
        if(this.talkHintDone) {
          return;
        }
        this.tutorialSprite.setFrame(0);
        this.setState((byte)9);
        break;
      case 6:
        if(this.bounceHintDone) {
          return;
        }
        this.tutorialSprite.setFrame(0);
        this.setState((byte)9);
        break;
      default:
        break;
    }

    this.tutorialStep = step;
  }

  public void markTutorialDone(byte step) {
    switch(step) {
      case 1:
        this.moveHintDone = true;
        break;
      case 2:
        this.climbHintDone = true;
        break;
      case 3:
        this.swimHintDone = true;
        break;
      case 4:
        this.fireHintDone = true;
        break;
      case 5:
        this.talkHintDone = true;
        break;
      case 6:
        this.bounceHintDone = true;
        break;
      default:
        break;
    }
  }

  /**
   * Each step waits for its key, runs the hero action the pause was for, marks the hint done and
   * resumes. Steps 3 and 4 wait for fire, 5 and 6 for up.
   */
  private void updateTutorial() {
    Hero player = GameData.getInstance().worldMap;
    switch(this.tutorialStep) {
      case 3:
        if(BaseCanvas.keyInput.isHeld(Hero.keyFire)) {
          player.startCharge();
          this.markTutorialDone(this.tutorialStep);
          this.resumePlaying();
        }
        break;
      case 4:
        if(BaseCanvas.keyInput.isHeld(Hero.keyFire)) {
          player.handleSelect();
          this.markTutorialDone(this.tutorialStep);
          this.resumePlaying();
        }
        break;
      case 5:
        if(BaseCanvas.keyInput.isHeld(Hero.keyUp)) {
          player.jump(0, Hero.jumpHeight);
          this.markTutorialDone(this.tutorialStep);
          this.resumePlaying();
        }
        break;
      case 6:
        if(BaseCanvas.keyInput.isHeld(Hero.keyUp)) {
          player.triggerPendingEvent();
          this.markTutorialDone(this.tutorialStep);
          this.resumePlaying();
        }
        break;
      default:
        break;
    }
  }

  private void drawTutorial(Graphics g) {
    String bounceText;
    String fireText;
    String swimText;
    String talkText;
    // Picks between two text sets by the direction-keys setting.
    if(ScreenConfig.directionKeys) {
      bounceText = "\u6309\u4e0a\u952e\u5f39\u8d77";
      fireText = "\u6309\u786e\u8ba4\u952e\u53d1\u5c04";
      swimText = "\u957f\u6309\u786e\u8ba4\u952e\u6e38\u6cf3";
      talkText = "\u6309\u4e0a\u952e\u8df3\u8d77\u9876\u5bf9\u8bdd";
    } else {
      bounceText = "\u63092\u952e\u5f39\u8d77";
      fireText = "\u63095\u952e\u53d1\u5c04";
      swimText = "\u957f\u63095\u952e\u6e38\u6cf3";
      talkText = "\u63092\u952e\u8df3\u8d77\u9876\u5bf9\u8bdd";
    }

    switch(this.tutorialStep) {
      case 3:
        this.drawTutorialText(g, swimText);
        break;
      case 4:
        this.drawTutorialText(g, fireText);
        break;
      case 5:
        this.drawTutorialText(g, talkText);
        break;
      case 6:
        this.drawTutorialText(g, bounceText);
        break;
      default:
        break;
    }
  }

  /**
   * Like the other paused screens, it repaints play first only when the size changed. The tutorial
   * sprite is centred 16 pixels above mid-screen, with the text starting at mid-screen.
   */
  private void drawTutorialText(Graphics g, String text) {
    if(ScreenConfig.sizeChanged) {
      this.drawPlaying(g);
    }

    Dialog.drawPanel(g, 0, 60);
    int spriteX = ScreenConfig.halfWidth;
    int spriteY = ScreenConfig.halfHeight - 16;
    this.tutorialSprite.paint(g, spriteX, spriteY);
    this.tutorialSprite.nextStep();
    int color = 16769961;
    int textX = ScreenConfig.halfWidth;
    int textY = ScreenConfig.halfHeight;
    g.setColor(color);
    g.drawString(text, textX, textY, 17);
  }

  /**
   * Drawn 45 pixels above the hero while its action is 2 or 12, until `moveHintDone` is set.
   */
  private void drawMoveHint(Graphics g) {
    if(!this.moveHintDone) {
      Hero player = GameData.getInstance().worldMap;
      byte action = player.getAction();
      if(action == 2 || action == 12) {
        int x = player.getMapPixelX();
        int y = player.getMapPixelY() - 45;
        this.tutorialArrows[2].paint(g, x, y);
        this.tutorialArrows[2].nextStep();
      }
    }
  }

  /**
   * Two arrows sit 20 pixels left and right of the hero and 20 above it while its action is 6.
   */
  private void drawClimbHint(Graphics g) {
    if(!this.climbHintDone) {
      Hero player = GameData.getInstance().worldMap;
      if(player.getAction() == 6) {
        int x = player.getMapPixelX();
        int y = player.getMapPixelY();
        int leftX = x - 20;
        int rightX = x + 20;
        int arrowY = y - 20;
        this.tutorialArrows[0].paint(g, leftX, arrowY);
        this.tutorialArrows[0].nextStep();
        this.tutorialArrows[1].paint(g, rightX, arrowY);
        this.tutorialArrows[1].nextStep();
      }
    }
  }

  /**
   * Adds the milliseconds since `startTime` to both `currentLevelData.gold` and the hero's
   * `playTime`; zero or negative spans are ignored. Call `resetTimer` after it, or the same span
   * is counted again.
   */
  public void accumulatePlayTime() {
    this.currentTime = System.currentTimeMillis();
    long elapsed = this.currentTime - this.startTime;
    if(elapsed > 0L) {
      this.currentLevelData.gold += elapsed;
      GameData.getInstance().worldMap.playTime += elapsed;
    }
  }

  public void resetTimer() {
    this.currentTime = this.startTime = System.currentTimeMillis();
  }

  /**
   * Stores the flag, raises four items to level 1 and adds 100000 money. If the prompt came from
   * the result screen, the hero leaves through switch 1 as a normal finish would; otherwise play
   * resumes.
   */
  public void openFullVersion() {
    versionOpened = true;
    SaveData.getInstance().setFlag("openVersion", true);
    StageObject bonusItem = ItemRegistry.getInstance().findItem(ItemIds.bonusItem);
    StageObject extraItem = ItemRegistry.getInstance().findItem(ItemIds.extraItem);
    bonusItem.setLevel(1);
    extraItem.setLevel(1);
    ItemRegistry.getInstance().findItem(ItemIds.specialItem).setLevel(1);
    ItemRegistry.getInstance().findItem(ItemIds.fourthKey).setLevel(1);
    GameData.getInstance().worldMap.addMoney(100000);
    if(this.promptShown) {
      this.promptShown = false;
      this.useSwitch(((Switch)LevelData.getInstance().findObject(14, 1)).getId());
    } else {
      this.resumePlaying();
    }
  }

  /**
   * From the result screen prompt, cancelling quits to the menu instead of resuming.
   */
  public void cancelFullVersion() {
    if(this.promptShown) {
      this.promptShown = false;
      getInstance().quitToMenu();
    } else {
      this.resumePlaying();
    }
  }
}
