/*
 * Runs the start-up sequence, main menu, option, help, about, story, credits and stage-select
 * screens on one canvas, and hands state 8 to StageController. The constructor loads options and
 * buttons and picks the first state. Each render call then runs queued tasks, advances the current
 * state through updateState unless the queue is still pending, and draws it through paintState,
 * either directly or into an off-screen buffer. setState runs a one-time entry step for each
 * state, such as resetting a counter or loading images, so states must be entered through it. The
 * loaders for states 4 and 18 spread resource loading over frames in steps of 5.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import game.MainMidlet;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen that runs the menus and stages as a byte state machine. On each frame, render calls
 * updateState to advance the current state and paintState to draw it. getInstance returns the last
 * constructed instance.
 */
public final class GameScreen extends BaseCanvas {

	/**
	 * Set by each constructor run. getInstance and the static soft-key checks read it, so a
	 * GameScreen must exist before they are called.
	 */
	private static GameScreen instance;
	/**
	 * Current state id. Change it only through setState so the state's entry step runs;
	 * updateState and paintState switch on it every frame.
	 */
	private byte state;
	Dialog dialog = Dialog.getInstance();
	/**
	 * Set by requestPause only when canPauseNow allows it; processPendingKey clears it once
	 * SoundManager reports that nothing is playing.
	 */
	private boolean pauseRequested;
	/**
	 * While true, updateState only watches the back key and paintState draws the pause overlay in
	 * place of the state. suspendIfNeeded sets it and initPointerInput clears it.
	 */
	private boolean paused;
	private ImageGrid statusBar;
	private Image soundEnabled;
	private Image volumeEnabled;
	private Image volumeScale;
	/**
	 * Settings row under the cursor when both option rows are shown: 0 is the volume row and 1 the
	 * vibrate row. handleSettingsKeyMode wraps it between them.
	 */
	private byte settingsCursor;
	/**
	 * Vibrate setting as shown on screen. setVibrateEnabled writes it and saveSettings copies it
	 * to SaveData.optionFlag.
	 */
	private boolean soundOn;
	/**
	 * Volume step from 0 to 5. It is shown as a single digit cell and turned into a percentage in
	 * steps of 20.
	 */
	private byte volumeLevel;
	/**
	 * Option sprites are static and built once by loadOptionImages, all from one image and sheet,
	 * so every instance shares them.
	 */
	private static Sprite volumeMaxIcon;
	private static Sprite volumeMinIcon;
	private static Sprite volumeRightArrow;
	private static Sprite volumeLeftArrow;
	private static Sprite vibrateRightIcon;
	private static Sprite vibrateLeftIcon;
	/**
	 * Index into Config.levelNames for the help page on show; it is also shown as the page number,
	 * one higher.
	 */
	private byte selectedIndex;
	/**
	 * Records for stages 1 to 3, read at intro step 80 and indexed by stage id minus one.
	 */
	private SaveSlot[] stageSlots;
	private PlayerSaveState stageRecord;
	/**
	 * Loading progress of state 18, from 0 to 100 in steps of 5; paintIntro draws it as a bar.
	 */
	private byte introProgress;
	/**
	 * Step of the stage menu: 1 waits for input, 2 plays the closing frame before the cursor
	 * moves, 3 plays the opening frame.
	 */
	private byte updateStep;
	/**
	 * Direction for advanceStageCursor: true moves the stage cursor forward and false moves it
	 * back.
	 */
	private boolean forwardFlag;
	/**
	 * Picks the stage sprite frames: true uses frames 1 and 2 for opening and closing, false uses
	 * 3 and 4.
	 */
	private boolean normalMode;
	/**
	 * Stage id whose row the stage menu opens on; stageRowOf maps it to the row.
	 */
	private byte pendingMode;
	private Sprite[] stageSprites;
	private Sprite backSprite;
	private Sprite tongJiPanel;
	private Sprite taskPanel;
	private Sprite[] tongJiItems;
	private Sprite[] taskItems;
	private Sprite stageNameSprite;
	private Sprite stageTitleSprite;
	public Image gameMenuBg;
	private TileSheet gameMenuLabels;
	public ChoicePanel leftSlider;
	public ChoicePanel rightSlider;
	public ChoicePanel menuSlider;
	private ChoicePanel panelSlider;
	private ChoicePanel rewardSlider;
	public static ChoicePanel settingsSlider;
	private long playTime;
	private int score;
	private int[] rewardIds;
	private int[] timeDigits;
	private int[] scoreDigits;
	/**
	 * Items shown in the stats panel's three slots. A null entry makes paintStatsPanel draw the
	 * placeholder sprite there.
	 */
	private StageObject[] rewardItems = new StageObject[3];
	private boolean lockedNotice;
	private TileSheet percentDigits;
	private Sprite wanChengDuSprite;
	public ChoicePanel bottomSlider;
	/**
	 * Completion value clamped to 100 by setCompletion.
	 */
	private byte completion;
	/**
	 * Cell indices for percentDigits; entry 0 is the percent cell and the digits follow.
	 */
	private int[] completionDigits = { 0 };
	/**
	 * Step of the reward banner: 1 slides it in, 2 holds it, 3 slides it out.
	 */
	private byte rewardStep;
	private boolean rewardShowing;
	private Sprite rewardIcon;
	/**
	 * Step of the in-game menu: 4 opening title and panel, 2 opening side panels, 1 taking input,
	 * 3 closing side panels, 5 closing title and panel.
	 */
	private byte gameMenuStep;
	public boolean gameMenuOpen = false;
	public boolean confirmReturn = false;
	public boolean messageShowing;
	/**
	 * Title colours indexed by world id minus one, so world ids 1 to 5 are covered.
	 */
	private static int[] levelColors = { 13098395, 14738648, 14738648, 16764878, 16449459 };
	private static int[] levelShadowColors = { 6310973 };
	/**
	 * Phase of the stage-name banner: 1 plays in, 2 holds, 3 plays out.
	 */
	private byte stageNamePhase;
	private boolean stageNameShowing;
	private byte stageNameTimer;
	/**
	 * Label cell for each game-menu row. updateMarketItem rewrites one entry each time the menu
	 * opens.
	 */
	private static byte[] gameMenuItems;
	private static byte[] settingsItems;
	public Effect okButton;
	public Effect noButton;
	public Effect nextButton;
	public Effect backButton;
	public Effect menuLeftArrow;
	public Effect menuRightArrow;
	public Effect optionLeftArrow;
	public Effect optionRightArrow;
	public Effect listLeftArrow;
	public Effect listRightArrow;
	public Effect leftArrow;
	public Effect rightArrow;
	private CloudBackground upperBackdrop;
	private CloudBackground lowerBackdrop;
	/**
	 * Loading progress of state 4, from 0 to 100 in steps of 5.
	 */
	private byte loadProgress;
	/**
	 * These three flags let the loading steps run their work only once, even when state 4 is
	 * entered again later.
	 */
	private boolean dataLoaded = false;
	private boolean heroLoaded = false;
	private boolean uiLoaded = false;
	/**
	 * False until the first pass of state 4 finishes. That first pass goes to the fade-in screen;
	 * later passes go straight to the main menu.
	 */
	private boolean introShown;
	/**
	 * Label cell for each main-menu row, built by initMenus for the device's options.
	 */
	private static byte[] mainMenuItems;
	private Image coverImage;
	private ImageSprite logoFade;
	private Image logoImage;
	private TileSheet mainMenuLabels;
	private Sprite menuItemBorder;
	private Image upArrowImage;
	public TileSheet numberFont;
	private static Image helpImage;
	private static Image aboutImage;
	private static Image optionImage;
	private static TileSheet optionText;
	private RingWindow mainMenu;
	private RingWindow gameMenu;
	public boolean menuConfirmed;
	private RingWindow stageMenu;
	public boolean fromGame;
	boolean confirmNewGame;
	boolean noSaveNotice;
	private static Image storyImage;
	private byte creditsPhase;
	/**
	 * Credits logo scrolls up from the screen's bottom edge and stops at this y.
	 */
	private short creditsStopY = 128;
	/**
	 * Shade level passed to Dialog.drawPanel behind the credits text.
	 */
	private short creditsShade = 60;
	private short creditsY;
	/**
	 * Top y of the game logo; also sets where paintMainMenuItems starts when asked to sit below
	 * the logo.
	 */
	private static short logoY = 10;
	private RingWindow jumpMenu;
	private PlayerSaveState saveRecord;
	/**
	 * Save slots 1 to 5, read at loading step 80.
	 */
	private SaveSlot[] saveSlots = new SaveSlot[5];
	public short extraValue = 0;
	public static Image zhishiImage;
	private Image backBuffer;
	private Graphics backBufferGraphics;
	/**
	 * Pending event per slider, keyed by the slider object. fireSliderEvent dispatches each one
	 * once, when its slider finishes sliding out.
	 */
	private static Hashtable pendingEvents = new Hashtable<>();
	private LogoAnimation flashEffect;
	private DoorAnimation logoPlayer;

	public GameScreen() {
		// Set first so that getInstance already returns this object during the rest of
		// construction.
		instance = this;

		ResourceArchive.setForceArchive(true);
		DrawUtil.setFont(DrawUtil.smallFont);

		// Config must be initialised before initDisplay, which reads Config.buffered.
		Config.init();

		initDisplay();
		loadButtons();
		initSession();

		introShown = false;

		// Variant 5 starts at the logo state 16 and skips the flash animation of state 1.
		switch (Config.variant) {
		case 5: {
			setState((byte) 16);
			break;
		}
		default:
			setState((byte) 1);
			break;
		}
	}

	private void initDisplay() {
		// Phase 31 forces buffered drawing; the back buffer is created only once.
		if (ScreenConfig.phase == 31) {
			Config.buffered = true;
		}
		if (Config.buffered) {
			createBackBuffer();
		}
	}

	public static GameScreen getInstance() {
		return instance;
	}

	/**
	 * With debugMode these visibility hooks pause and resume; without it, onPause and startThread
	 * do the same work.
	 */
	protected void hideNotify() {
		if (ScreenConfig.debugMode) {
			pauseGame();
		}
	}

	/**
	 * Clears key state so keys held when the canvas is hidden do not act on return. Also empties
	 * the task queue, which drops queued button effects.
	 */
	private void pauseGame() {
		keyInput.reset();

		if (Config.keyMode) {
			SoundManager.getInstance().stop();
			requestPause();
			// Here the guarded call and the queue clear run in keyMode and without it alike.
			if (getState() == 30) {
			}
		}

		suspendIfNeeded();
		TaskQueue.getInstance().clear();
	}

	public void requestPause() {
		if (canPauseNow()) {
			pauseRequested = true;
		}
	}

	/**
	 * Sets paused except in three cases: the game state 8 while StageController is in state 19, 6
	 * or 20, and the screen state 40. Those states keep running when the canvas is hidden.
	 */
	private void suspendIfNeeded() {
		if (getState() == 8) {
			byte v = StageController.getInstance().getState();

			if (v == 19) {
				return;
			}

			if (v == 6) {
				return;
			}

			if (v == 20) {
				return;
			}
		} else if (state == 40) {
			return;
		}

		paused = true;
	}

	/**
	 * While paused, only the right soft key is read; it fires the back button with event 32.
	 */
	private void handleBackKey() {
		if (isRightSoftPressed()) {
			backButton.trigger(32);
		}
	}

	private void paintPauseScreen(Graphics graphics) {
		// Shades the whole screen, then draws the text with anchor 65 (baseline and horizontal
		// centre) at the screen centre.
		Dialog.fillOrHatch(graphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, 0, 60, true);
		DrawUtil.drawOutlineString(graphics, "\u6682\u505c", ScreenConfig.halfWidth, ScreenConfig.halfHeight, 15790136,
				8402984, 65);
		paintButton(graphics, (byte) 2, (byte) 4);
	}

	/**
	 * Clears the pause. In keyMode it also gives a pending sound pause another chance right away.
	 */
	public void initPointerInput() {
		paused = false;

		if (Config.keyMode) {
			processPendingKey();
			if (getState() == 30) {
			}
		}
	}

	private void resumeGame() {
		keyInput.reset();
		TaskQueue.getInstance().clear();
	}

	protected void showNotify() {
		if (ScreenConfig.debugMode) {
			resumeGame();
		}
	}

	public void startThread() {
		super.startThread();
		if (!ScreenConfig.debugMode) {
			resumeGame();
		}
	}

	public void onPause() {
		if (!ScreenConfig.debugMode) {
			pauseGame();
		}

		pendingEvent = null;
	}

	public void onDestroy() {
		pendingEvent = null;
		// destroyApp: keep the options even when the app is closed without the Exit menu.
		endSession();
	}

	/**
	 * While a pause is requested and sound is still playing, it replays the slot returned by
	 * findSlot, but only if pausing is allowed right now. The request ends once SoundManager
	 * reports that nothing is playing.
	 */
	public void processPendingKey() {
		if (pauseRequested) {
			if (SoundManager.getInstance().isPlaying()) {
				if (canPauseNow()) {
					int w = SoundManager.getInstance().findSlot();
					SoundManager.getInstance().play(w, -1);
				}
			} else {
				pauseRequested = false;
			}
		}
	}

	/**
	 * True only when findSlot gives a slot other than -1 and 8, the screen is not in a start-up
	 * state, and GameData reports no boss. Every other case returns false.
	 */
	private boolean canPauseNow() {
		int w = SoundManager.getInstance().findSlot();
		if (w != -1) {
			if (w == 8) {
				return false;
			}

			if (!isInteractiveState()) {
				if (!GameData.getInstance().hasBoss()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True for the flash (1), sound prompt (2), loading (4), logo (16) and intro loading (18)
	 * states; canPauseNow refuses to pause in them.
	 */
	private boolean isInteractiveState() {
		boolean v = false;

		switch (getState()) {
		case 1:
		case 2:
		case 4:
		case 16:
		case 18: {
			v = true;
			break;
		}
		default:
			break;
		}

		return v;
	}

	/**
	 * Stores the new state and runs its entry step. States 8, 40 and 50 have no entry step, so
	 * whatever drives them must already be set up. The entry steps for options and help read
	 * fromGame, so openOptions and openHelp set it first.
	 */
	public void setState(byte value) {
		state = value;

		switch (state) {
		case 1: {
			createAnimation();
			break;
		}
		case 2: {
			loadSoundImages();
			break;
		}
		case 4: {
			startLoading();
			break;
		}
		case 5: {
			loadMainMenuState();
			break;
		}
		case 6: {
			onStageMenuOpen();
			break;
		}
		case 7: {
			loadStoryState();
			break;
		}
		case 9: {
			loadOptionsState();
			break;
		}
		case 10: {
			loadInfoState();
			break;
		}
		case 11: {
			loadAboutState();
			break;
		}
		case 13: {
			loadExitState();
			break;
		}
		case 16: {
			startLogo();
			break;
		}
		case 18: {
			loadIntroState();
			break;
		}
		case 20: {
			startTransition();
			break;
		}
		case 23: {
			startFadeIn();
			break;
		}
		case 24: {
			startFadeOut();
			break;
		}
		default:
			break;
		}
	}

	public byte getState() {
		return state;
	}

	/**
	 * When paused, only the back key is handled and the rest of the frame's logic is skipped.
	 */
	protected void updateState() {
		if (paused) {
			handleBackKey();
			return;
		}

		// In keyMode a pending sound pause is checked every frame, before the state logic runs.
		if (Config.keyMode) {
			processPendingKey();
		}

		switch (state) {
		case 1: {
			updateAnimation();
			break;
		}
		case 2: {
			handleSoundInput();
			break;
		}
		case 4: {
			updateInit();
			break;
		}
		case 5: {
			updateMainMenu();
			break;
		}
		case 6: {
			updateStageMenu();
			break;
		}
		case 7: {
			updateStoryState();
			break;
		}
		case 8: {
			StageController.getInstance().update();
			break;
		}
		case 9: {
			handleSettingsInput();
			break;
		}
		case 10: {
			handleListInput();
			break;
		}
		case 11: {
			updateAbout();
			break;
		}
		case 13: {
			updateExit();
			break;
		}
		case 16: {
			updateLogo();
			break;
		}
		case 18: {
			updateIntro();
			break;
		}
		case 20: {
			updateTransition();
			break;
		}
		case 23: {
			updateFadeIn();
			break;
		}
		case 24: {
			updateFadeOut();
			break;
		}
		case 40: {
			MenuScreen.getInstance().update();
			break;
		}
		case 50: {
			SplashScreen.getInstance().update();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Phase 31 copies the canvas font into DrawUtil. Other phases apply DrawUtil's font to the
	 * Graphics so text metrics stay the same.
	 */
	protected void render(Graphics graphics) {
		if (ScreenConfig.phase == 31) {
			DrawUtil.setFont(graphics.getFont());
		} else {
			Font v3 = DrawUtil.getFont();
			if (v3 != null) {
				graphics.setFont(v3);
			}
		}

		// Landscape is not supported on this model
		int v1 = 0;
		// In phase 9 a landscape canvas stops all updates and task runs, and only shows the
		// warning.
		if (ScreenConfig.phase == 9 && getWidth() > getHeight()) {
			v1 = 1;
		}

		if (v1 == 0) {
			// Queued tasks run first. While the queue reports pending work, updateState is skipped
			// for the frame, so input is not read while effects finish.
			TaskQueue.getInstance().runAll();

			if (!TaskQueue.getInstance().pending) {
				updateState();
			}
		}

		if (v1 != 0) {
			paintLandscapeWarning(graphics);
		} else {
			if (Config.buffered) {
				paintBackBuffer(graphics);
			} else {
				paintState(graphics);
			}
		}
		// Variant 5 draws its title over every frame, including the landscape warning.
		if (Config.variant == 5) {
			SplashScreen.drawTitle(graphics);
		}
	}

	private void paintLandscapeWarning(Graphics graphics) {
		int width = getWidth();
		int height = getHeight();

		// Pushes the current clip and pops it at the end, so the full-screen clip used here does
		// not leak into later drawing.
		DrawUtil.pushClip(graphics);

		DrawUtil.setClip(graphics, 0, 0, width, height);
		graphics.setColor(0);

		graphics.fillRect(0, 0, width, height);

		String line1 = "\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f";
		String line2 = "\u8bf7\u5173\u95ed\u952e\u76d8\u7ad6\u5c4f\u6e38\u620f";

		int centerX = width >> 1;
		int centerY = height >> 1;
		int color = 15790136;
		int shadowColor = 8402984;

		DrawUtil.drawOutlineString(graphics, line1, centerX, centerY - 2, color, shadowColor, 33);
		DrawUtil.drawOutlineString(graphics, line2, centerX, centerY + 2, color, shadowColor, 17);

		DrawUtil.popClip(graphics);
	}

	private void paintState(Graphics graphics) {
		// The pause overlay replaces the state's own drawing, so nothing of the state shows while
		// paused.
		if (paused) {
			paintPauseScreen(graphics);
			return;
		}

		switch (state) {
		case 1: {
			paintAnimation(graphics);
			break;
		}
		case 2: {
			paintSoundMenu(graphics);
			break;
		}
		case 4: {
			paintInit(graphics);
			break;
		}
		case 5: {
			paintMainMenu(graphics);
			break;
		}
		case 6: {
			paintStageMenu(graphics);

			if (lockedNotice) {
				Dialog.getInstance().renderMenu(graphics);
			}
			break;
		}
		case 7: {
			paintStoryState(graphics);
			break;
		}
		case 8: {
			StageController.getInstance().render(graphics);
			break;
		}
		case 9: {
			paintMenuCore(graphics);
			break;
		}
		case 10: {
			paintLevelList(graphics);
			break;
		}
		case 11: {
			paintAboutState(graphics);
			break;
		}
		case 13: {
			paintExit(graphics);
			break;
		}
		case 16: {
			paintLogo(graphics);
			break;
		}
		case 18: {
			paintIntro(graphics);
			break;
		}
		case 20: {
			paintTransition(graphics);
			break;
		}
		case 23: {
			paintFadeIn(graphics);
			break;
		}
		case 24: {
			paintFadeOut(graphics);
			break;
		}
		case 40: {
			MenuScreen.getInstance().paint(graphics);
			break;
		}
		case 50: {
			SplashScreen.getInstance().drawNotice(graphics);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Reads player.typ from archive /r5 and passes the stream to Hero.loadLevelData. Any exception
	 * is logged and loading goes on with Hero unchanged.
	 */
	private void loadPlayerData() {
		try {
			MediaResource w2 = new ResourceArchive("/r5", false).loadResource("player.typ");
			DataInputStream v4 = new DataInputStream(new ByteArrayInputStream(w2.getData()));

			Hero.loadLevelData(v4);

			v4.close();
			v4 = null;
		} catch (Exception v1) {
			ErrorLog.log(v1);
		}
	}

	/**
	 * The reads must follow the file's layout: four bytes for the Actor2 turn constants and
	 * default mode, then the GameData block, then the item definitions. Only IOException is caught
	 * here.
	 */
	private void loadConfig() {
		try {
			MediaResource w2 = new ResourceArchive("/r5", false).loadResource("configure.cfg");
			DataInputStream v4 = new DataInputStream(new ByteArrayInputStream(w2.getData()));

			Actor2.TURN_LEFT = v4.readByte();
			Actor2.TURN_RIGHT = v4.readByte();
			Actor2.TURN_AROUND = v4.readByte();
			Actor2.DEFAULT_MODE = v4.readByte();

			GameData.getInstance().load(v4);
			ItemRegistry.getInstance().loadDefinitions(v4);

			v4.close();
			v4 = null;
		} catch (IOException v0) {
			ErrorLog.log(v0);
		}
	}

	public void initSession() {
		SaveData.loadOption();
	}

	public void endSession() {
		SaveData.saveOption();
	}

	private void createStatusBar() {
		buildStatusLayout();
		StageController.getInstance().initBorderFlash();
	}

	/**
	 * Builds a 24-row gradient: rows 0 to 15 go from the 100% value to the 60% value, and rows 16
	 * to 23 from 60% down to 0%. paintStoryFades draws it at both edges of the story text.
	 */
	private void buildStatusLayout() {
		int rows = 24;

		int full = ColorUtil.fromPercent(100);
		int middle = ColorUtil.fromPercent(60);
		int none = ColorUtil.fromPercent(0);

		statusBar = new ImageGrid(rows, false);
		statusBar.setColor(0, 0);
		statusBar.fillGradient(0, 15, full, middle);
		statusBar.fillGradient(16, rows - 1, middle, none);
	}

	private void initMenus() {
		// Entries are cells of mainMenuLabels. Without input and keyMode, entry 1 is left out;
		// variant 5 leaves out entry 5; every other case lists all seven.
		if (!ScreenConfig.inputEnabled && !Config.keyMode) {
			mainMenuItems = new byte[] { 0, 6, 5, 2, 3, 4 };
		} else if (Config.variant == 5) {
			mainMenuItems = new byte[] { 0, 6, 1, 2, 3, 4 };
		} else {
			mainMenuItems = new byte[] { 0, 6, 5, 1, 2, 3, 4 };
		}
		settingsItems = new byte[] { 0, 1, 2 };

		// Entries are cells of gameMenuLabels. Variant 5 leaves out entries 7 and 8, and phase 6
		// leaves out entry 2. updateMarketItem relies on where entry 5 sits in each of these
		// lists.
		if (Config.variant == 5) {
			gameMenuItems = new byte[] { 0, 1, 2, 3, 5, 4 };
		} else if (ScreenConfig.phase == 6) {
			gameMenuItems = new byte[] { 0, 7, 8, 1, 3, 5, 4 };
		} else {
			gameMenuItems = new byte[] { 0, 7, 8, 1, 2, 3, 5, 4 };
		}

		// Phase 8 shows 3 rows of each menu at a time; other phases show 5.
		if (ScreenConfig.phase == 8) {
			mainMenu = new RingWindow(mainMenuItems.length, 3);
			gameMenu = new RingWindow(gameMenuItems.length, 3);
		} else {
			mainMenu = new RingWindow(mainMenuItems.length, 5);
			gameMenu = new RingWindow(gameMenuItems.length, 5);
		}
	}

	/**
	 * Loads the three images of the sound prompt; releaseSoundImages drops them when the prompt
	 * ends.
	 */
	private void loadSoundImages() {
		MediaResource[] v3 = new ResourceArchive("/r1", false)
				.loadResources(new String[] { "sound.png", "openSound.png", "openSoundGood.png" });

		soundEnabled = v3[0].toImage();
		volumeEnabled = v3[1].toImage();
		volumeScale = v3[2].toImage();
	}

	/**
	 * On the sound prompt, the left soft key fires the ok effect with event 1 and the right soft
	 * key fires the no effect with event 2.
	 */
	private void handleSoundInput() {
		if (isLeftSoftPressed()) {
			okButton.trigger(1);
		} else if (isRightSoftPressed()) {
			noButton.trigger(2);
		}
	}

	/**
	 * Keeps the saved volume but turns a saved 0 into 60, which is step 3. It then frees the
	 * prompt images and moves on to loading.
	 */
	public void closeMenu() {
		if (SaveData.optionLevel == 0) {
			SaveData.optionLevel = 60;
		}

		SoundManager.getInstance().setVolume(SaveData.optionLevel);
		getInstance().releaseSoundImages();
	}

	/**
	 * Saves and applies a volume of 0, then frees the prompt images and moves on to loading.
	 */
	public void disableSound() {
		SaveData.optionLevel = 0;
		SoundManager.getInstance().setVolume(SaveData.optionLevel);
		getInstance().releaseSoundImages();
	}

	/**
	 * Also switches to state 4. updateLogo calls this directly when keyMode is off, so it is the
	 * path from the logo to loading whenever the prompt is skipped.
	 */
	public void releaseSoundImages() {
		soundEnabled = null;
		volumeEnabled = null;
		volumeScale = null;

		setState((byte) 4);
	}

	private void paintSoundMenu(Graphics graphics) {
		DrawUtil.clearScreen(graphics);
		// The sound image ends at y 166 (anchor 33), the volume image starts 7 px lower and the
		// scale 20 px below that, all centred horizontally.
		int v4 = 166;
		int v6 = v4 + 7;
		int v5 = v6 + 20;
		graphics.drawImage(soundEnabled, ScreenConfig.halfWidth, v4, 33);
		graphics.drawImage(volumeEnabled, ScreenConfig.halfWidth, v6, 17);
		graphics.drawImage(volumeScale, ScreenConfig.halfWidth, v5, 17);
		paintButton(graphics, (byte) 1, (byte) 1);
		paintButton(graphics, (byte) 2, (byte) 2);
	}

	/**
	 * Shows the saved options: for example, a saved level of 60 becomes step 5*60/100 = 3.
	 */
	private void applySavedVolumes() {
		setVibrateEnabled(SaveData.optionFlag);
		setVolumeLevel(percentToVolumeLevel(SaveData.optionLevel));
	}

	/**
	 * Copies the on-screen values into SaveData; step 3 is stored as 60.
	 */
	private void saveSettings() {
		SaveData.optionFlag = soundOn;
		SaveData.optionLevel = (byte) volumeLevelToPercent(volumeLevel);
	}

	/**
	 * Outside the game the ActionBar panel animates in first; handleSettingsDefault waits for it
	 * before reading the option rows.
	 */
	private void loadOptionsState() {
		applySavedVolumes();

		if (!fromGame) {
			ActionBar.getInstance().showPanel();
		}
	}

	private void handleSettingsInput() {
		if (fromGame) {
			handleSettingsMode();
		} else {
			handleSettingsDefault();
		}
	}

	private void handleSettingsMode() {
		handleSettingsRow();
	}

	/**
	 * Reacts to the ActionBar's state: in state 1 the option rows take input, in state 4 it shows
	 * the map once the bar reports busy, and in state 5 it returns to the main menu once the bar
	 * reports paused. The background scene is updated every frame whatever the state.
	 */
	private void handleSettingsDefault() {
		ActionBar w = ActionBar.getInstance();

		switch (w.getState()) {
		case 1: {
			handleSettingsRow();
			break;
		}
		case 4: {
			if (w.isBusy()) {
				w.showMap();
			}
			break;
		}
		case 5: {
			if (w.isPaused()) {
				returnToMenu();
			}
			break;
		}
		default:
			break;
		}

		RoadCrossingScene.getInstance().update();
	}

	/**
	 * keyMode adds the volume row and inputEnabled the vibrate row. With both, the cursor picks
	 * the row; with one, only that row is handled; with neither, only back is read.
	 */
	private void handleSettingsRow() {
		if (Config.keyMode && ScreenConfig.inputEnabled) {
			handleSettingsKeyMode();
		} else if (!Config.keyMode && ScreenConfig.inputEnabled) {
			handleSettingsVibrateMode();
		} else if (Config.keyMode && !ScreenConfig.inputEnabled) {
			handleSettingsVolumeMode();
		} else if (isRightSoftPressed()) {
			backButton.trigger(5);
		}
	}

	/**
	 * Up and down wrap the cursor between the two rows. Left and right change only the row under
	 * the cursor and stop at the ends, so volume stays within 0 to 5. Vibrate is only set when its
	 * value actually changes, so the vibrate call fires only when it is switched on.
	 */
	private void handleSettingsKeyMode() {
		if (keyInput.isPressed(Keys.UP)) {
			settingsCursor--;

			if (settingsCursor < 0) {
				settingsCursor = 1;
			}
		} else if (keyInput.isPressed(Keys.DOWN)) {
			settingsCursor++;

			if (settingsCursor > 1) {
				settingsCursor = 0;
			}
		} else if (keyInput.isPressed(Keys.LEFT)) {
			switch (settingsCursor) {
			case 0: {
				if (volumeLevel > 0) {
					setVolumeLevel(volumeLevel - 1);
				}
				break;
			}
			case 1: {
				if (soundOn) {
					setVibrateEnabled(false);
				}
				break;
			}
			default:
				break;
			}
		} else if (keyInput.isPressed(Keys.RIGHT)) {
			switch (settingsCursor) {
			case 0: {
				if (volumeLevel < 5) {
					setVolumeLevel(volumeLevel + 1);
				}
				break;
			}
			case 1: {
				if (!soundOn) {
					setVibrateEnabled(true);
				}
				break;
			}
			default:
				break;
			}
		} else if (isRightSoftPressed()) {
			backButton.trigger(5);
		}
	}

	/**
	 * Only the vibrate row is shown, so left and right act on it directly.
	 */
	private void handleSettingsVibrateMode() {
		if (keyInput.isPressed(Keys.LEFT)) {
			if (soundOn) {
				setVibrateEnabled(false);
			}
		} else if (keyInput.isPressed(Keys.RIGHT)) {
			if (!soundOn) {
				setVibrateEnabled(true);
			}
		} else if (isRightSoftPressed()) {
			backButton.trigger(5);
		}
	}

	/**
	 * Only the volume row is shown, so left and right step the volume directly within 0 to 5.
	 */
	private void handleSettingsVolumeMode() {
		if (keyInput.isPressed(Keys.LEFT)) {
			if (volumeLevel > 0) {
				setVolumeLevel(volumeLevel - 1);
			}
		} else if (keyInput.isPressed(Keys.RIGHT)) {
			if (volumeLevel < 5) {
				setVolumeLevel(volumeLevel + 1);
			}
		} else if (isRightSoftPressed()) {
			backButton.trigger(5);
		}
	}

	/**
	 * Saves the options, applies the saved volume, then leaves the options screen through
	 * showMainMenu.
	 */
	public void saveSettingsAndReturn() {
		saveSettings();
		SoundManager.getInstance().setVolume(SaveData.optionLevel);
		showMainMenu();
	}

	/**
	 * Frames 4 and 0 show the on state and frames 1 and 3 the off state; updateOptionSprites later
	 * settles frames 4 and 1 into 5 and 2. Turning it on also calls MainMidlet's vibrate.
	 */
	private void setVibrateEnabled(boolean value) {
		if (value) {
			vibrateRightIcon.setFrame(4);
			vibrateLeftIcon.setFrame(0);
			MainMidlet.getInstance().vibrate(500);
		} else {
			vibrateLeftIcon.setFrame(1);
			vibrateRightIcon.setFrame(3);
		}
		this.soundOn = value;
	}

	/**
	 * Compares the new step with the current one to pick arrow frames. Rising from 0 also lights
	 * the max icon, and falling to 0 lights the min icon. An equal value, as when saved options
	 * are applied, sets the resting frames directly. The percentage goes to SoundManager at once,
	 * so every change is heard live.
	 */
	private void setVolumeLevel(int volumeLevel) {
		if (volumeLevel > this.volumeLevel) {
			volumeRightArrow.setFrame(7);
			volumeLeftArrow.setFrame(8);

			if (this.volumeLevel == 0) {
				volumeMaxIcon.setFrame(4);
				volumeMinIcon.setFrame(0);
			}
		} else if (volumeLevel < this.volumeLevel) {
			volumeLeftArrow.setFrame(9);
			volumeRightArrow.setFrame(6);
			if (volumeLevel == 0) {
				volumeMinIcon.setFrame(1);
				volumeMaxIcon.setFrame(3);
			}
		} else {
			volumeLeftArrow.setFrame(8);
			volumeRightArrow.setFrame(6);
			volumeMinIcon.setFrame(0);
			volumeMaxIcon.setFrame(3);
			if (volumeLevel == 0) {
				volumeMinIcon.setFrame(2);
			} else {
				volumeMaxIcon.setFrame(5);
			}
		}
		this.volumeLevel = (byte) volumeLevel;
		SoundManager.getInstance().setVolume(volumeLevelToPercent(volumeLevel));
	}

	/**
	 * Integer maths rounds down: 60 gives 3, and 59 gives 295/100 = 2.
	 */
	private int percentToVolumeLevel(int percent) {
		return 5 * percent / 100;
	}

	/**
	 * Inverse of percentToVolumeLevel: step 3 gives 60 and step 5 gives 100.
	 */
	private int volumeLevelToPercent(int volumeLevel) {
		return volumeLevel * 100 / 5;
	}

	private void paintMenuCore(Graphics graphics) {
		if (fromGame) {
			paintDetail(graphics);
		} else {
			paintStandard(graphics);
		}
	}

	private void paintStandard(Graphics graphics) {
		paintMenuLayout(graphics);
	}

	private void paintDetail(Graphics graphics) {
		paintMenuWithOverlay(graphics);
	}

	/**
	 * The option rows are drawn 174 px above the ActionBar origin, and only once the bar reports
	 * its map shown.
	 */
	private void paintMenuLayout(Graphics graphics) {
		ActionBar w = ActionBar.getInstance();

		int v2 = w.getOriginX();
		int v3 = w.getOriginY();

		paintMainBackground(graphics);
		w.paint(graphics);

		if (w.isMapShown()) {
			w.paintIcon(graphics, optionImage);
			paintOptionsAt(graphics, v2, v3 - 174, false);
		}

		paintButton(graphics, (byte) 2, (byte) 4);
	}

	/**
	 * Draws the stage underneath, then the in-game panels, then the option image and rows at
	 * offsets that depend on the screen type.
	 */
	private void paintMenuWithOverlay(Graphics graphics) {
		StageController.getInstance().render(graphics);
		paintBaseLayer(graphics);

		int centerX = ScreenConfig.halfWidth;
		int top = panelSlider.getY();
		int unusedX = 0;
		int unusedY = 0;

		int imageY;
		int optionsY;
		if (ScreenConfig.resolutionIndex == 10) {
			imageY = top + 30;
			optionsY = top + 53;
		} else if (ScreenConfig.resolutionIndex == 12) {
			imageY = top + 40;
			optionsY = top + 63;
		} else {
			imageY = top + 46;
			optionsY = top + 69;
		}
		graphics.drawImage(optionImage, centerX, imageY, 17);
		paintOptionsAt(graphics, centerX, optionsY, true);

		paintButton(graphics, (byte) 2, (byte) 4);
	}

	/**
	 * The default positions suit both rows on screen. The branches below move a row up when it is
	 * the only one shown, and useInfoOffset packs the rows tighter for the in-game panel. For
	 * example, with both rows, cursor 1 and no offset, the cursor arrows sit at baseY + 72.
	 */
	private void paintOptionsAt(Graphics graphics, int baseX, int baseY, boolean useInfoOffset) {
		int volumeTitleX = baseX;
		int volumeTitleY = baseY;
		int minIconX = baseX - 33;
		int maxIconX = baseX + 34;
		int leftArrowX = baseX - 19;
		int rightArrowX = baseX + 19;
		int volumeRowY = baseY + 37;
		int numberX = baseX;
		int numberY = baseY + 24;
		int vibrateTitleX = baseX;
		int vibrateTitleY = baseY + 42;
		int vibrateLeftX = baseX - 18;
		int vibrateRightX = baseX + 18;
		int vibrateRowY = baseY + 79;
		int cursorLeftX = baseX - 42;
		int cursorRightX = baseX + 42;
		int cursorY = baseY + 30;

		// Row positions depend on which option rows this device shows
		if (Config.keyMode && ScreenConfig.inputEnabled) {
			volumeTitleY = baseY;
			volumeRowY = baseY + 37;
			numberY = baseY + 24;
			vibrateTitleY = baseY + 42;
			vibrateRowY = baseY + 79;
			// Cursor y starts at 0 and is replaced only for cursor values 0 and 1, the only values
			// handleSettingsKeyMode leaves.
			cursorY = 0;
			switch (settingsCursor) {
			case 0: {
				cursorY = baseY + 30;
				break;
			}
			case 1: {
				cursorY = baseY + 72;
				break;
			}
			default:
				break;
			}

			if (useInfoOffset) {
				volumeRowY = baseY + 31;
				numberY = baseY + 19;
				vibrateTitleY = baseY + 34;
				vibrateRowY = baseY + 65;
				switch (settingsCursor) {
				case 0: {
					cursorY = baseY + 24;
					break;
				}
				case 1: {
					cursorY = baseY + 58;
					break;
				}
				default:
					break;
				}
			}
		} else if (!Config.keyMode && ScreenConfig.inputEnabled) {
			vibrateTitleY = baseY + 20;
			vibrateRowY = baseY + 57;
			cursorY = baseY + 50;
			if (useInfoOffset) {
				vibrateTitleY = baseY + 5;
				vibrateRowY = baseY + 41;
				cursorY = baseY + 34;
			}
		} else if (Config.keyMode && !ScreenConfig.inputEnabled) {
			volumeTitleY = baseY + 20;
			volumeRowY = baseY + 57;
			numberY = baseY + 44;
			cursorY = baseY + 50;
			if (useInfoOffset) {
				volumeTitleY = baseY + 5;
				volumeRowY = baseY + 41;
				numberY = baseY + 29;
				cursorY = baseY + 34;
			}
		}

		// Frames are advanced before drawing so a finished change animation settles into its
		// resting frame in the same frame.
		updateOptionSprites();

		if (Config.keyMode) {
			optionText.drawFrame(graphics, 0, 0, volumeTitleX, volumeTitleY, 17);
			volumeMinIcon.paint(graphics, minIconX, volumeRowY);
			volumeLeftArrow.paint(graphics, leftArrowX, volumeRowY);
			numberFont.drawFrame(graphics, volumeLevel, 0, numberX, numberY, 17);
			volumeRightArrow.paint(graphics, rightArrowX, volumeRowY);
			volumeMaxIcon.paint(graphics, maxIconX, volumeRowY);
		}

		if (ScreenConfig.inputEnabled) {
			optionText.drawFrame(graphics, 1, 0, vibrateTitleX, vibrateTitleY, 17);
			vibrateLeftIcon.paint(graphics, vibrateLeftX, vibrateRowY);
			vibrateRightIcon.paint(graphics, vibrateRightX, vibrateRowY);
		}

		paintOptionArrows(graphics, cursorLeftX, cursorRightX, cursorY);
	}

	/**
	 * Once a change frame reaches its last step, it is swapped for its resting frame: max 4 to 5,
	 * min 1 to 2, right arrow 7 to 6 and left arrow 9 to 8. The vibrate pair settles the same way.
	 */
	private void updateOptionSprites() {
		if (Config.keyMode) {
			updateSpriteFrame(volumeMaxIcon, (byte) 4, (byte) 5);
			updateSpriteFrame(volumeMinIcon, (byte) 1, (byte) 2);
			updateSpriteFrame(volumeRightArrow, (byte) 7, (byte) 6);
			updateSpriteFrame(volumeLeftArrow, (byte) 9, (byte) 8);

			volumeMaxIcon.nextStep();
			volumeMinIcon.nextStep();
			volumeRightArrow.nextStep();
			volumeLeftArrow.nextStep();
		}

		if (ScreenConfig.inputEnabled) {
			updateSpriteFrame(vibrateRightIcon, (byte) 4, (byte) 5);
			updateSpriteFrame(vibrateLeftIcon, (byte) 1, (byte) 2);

			vibrateRightIcon.nextStep();
			vibrateLeftIcon.nextStep();
		}
	}

	private void updateSpriteFrame(Sprite t, byte sourceFrame, byte targetFrame) {
		if (t.getFrame() == sourceFrame && t.isLastStep()) {
			t.setFrame(targetFrame);
		}
	}

	/**
	 * In the game the help text is laid out in the rect from createMenuRect; outside it, in the
	 * ActionBar bounds.
	 */
	private void loadInfoState() {
		if (fromGame) {
			updateInfoInGame();
		} else {
			updateInfoOutside();
		}
	}

	private void updateInfoInGame() {
		setSelectedStage(0);
		dialog.setColorAndAlign(5978403, 3750201, (byte) 0);
		dialog.layout(dialog.groupCCursor, createMenuRect());
	}

	private void updateInfoOutside() {
		ActionBar v0 = ActionBar.getInstance();

		v0.showPanel();
		setSelectedIndex(0);

		dialog.setColorAndAlign(5978403, 3750201, (byte) 0);
		dialog.layout(dialog.groupBCursor, v0.getBounds());
	}

	/**
	 * Wraps the level text to the ActionBar width minus 10 px. n must be a valid index into
	 * Config.levelNames.
	 */
	private void setSelectedIndex(int n) {
		int v1 = ActionBar.getInstance().getBounds().width - 10;

		selectedIndex = (byte) n;

		String v0_1 = dialog.joinLines(Config.levelNames[selectedIndex]);

		dialog.groupBCursor = dialog.groupBMenu.layout(v0_1, v1);
	}

	/**
	 * Same as setSelectedIndex, but wraps to the in-game help rect and fills group C.
	 */
	private void setSelectedStage(int n) {
		int v1 = createMenuRect().width - 10;

		selectedIndex = (byte) n;

		String v0_1 = dialog.joinLines(Config.levelNames[selectedIndex]);

		dialog.groupCCursor = dialog.groupCMenu.layout(v0_1, v1);
	}

	private void handleListInput() {
		if (fromGame) {
			handleListInGame();
		} else {
			handleListOutside();
		}
	}

	private void handleListInGame() {
		handleListSelectInput();
	}

	/**
	 * Like handleSettingsDefault, but ActionBar states 2 and 3 also show the map once the bar
	 * reports loading.
	 */
	private void handleListOutside() {
		ActionBar w = ActionBar.getInstance();

		switch (w.getState()) {
		case 1: {
			updateLevelSelectRow();
			break;
		}
		case 2:
		case 3: {
			if (w.isLoading()) {
				w.showMap();
			}
			break;
		}
		case 4: {
			if (w.isBusy()) {
				w.showMap();
			}
			break;
		}
		case 5: {
			if (w.isPaused()) {
				returnToMenu();
			}
			break;
		}
		default:
			break;
		}

		RoadCrossingScene.getInstance().update();
	}

	/**
	 * The arrows fire only when there is a page on that side: left needs an index above 0 and
	 * right an index below the last page. The back key is read even when an arrow was pressed.
	 */
	private void updateLevelSelectRow() {
		dialog.update();

		if (keyInput.isPressed(Keys.LEFT)) {
			if (selectedIndex > 0) {
				leftArrow.trigger(21);
			}
		} else if (keyInput.isPressed(Keys.RIGHT)) {
			int v0 = levelCount();

			if (selectedIndex < v0 - 1) {
				rightArrow.trigger(22);
			}
		}

		if (isRightSoftPressed()) {
			backButton.trigger(4);
		}
	}

	/**
	 * Makes no range check; callers must stop at index 0, as updateLevelSelectRow does before it
	 * triggers the left arrow.
	 */
	public void decrementLevel() {
		ActionBar v0 = ActionBar.getInstance();

		setSelectedIndex(selectedIndex - 1);
		dialog.layout(dialog.groupBCursor, v0.getBounds());
		v0.showMenu();
	}

	public void incrementLevel() {
		ActionBar v0 = ActionBar.getInstance();

		setSelectedIndex(selectedIndex + 1);
		dialog.layout(dialog.groupBCursor, v0.getBounds());
		v0.showInventory();
	}

	/**
	 * In-game version of the page arrows; it uses the list arrow effects with events 23 and 24.
	 */
	private void handleListSelectInput() {
		dialog.update();

		if (keyInput.isPressed(Keys.LEFT)) {
			if (selectedIndex > 0) {
				listLeftArrow.trigger(23);
			}
		} else if (keyInput.isPressed(Keys.RIGHT)) {
			int v0 = levelCount();

			if (selectedIndex < v0 - 1) {
				listRightArrow.trigger(24);
			}
		}

		if (isRightSoftPressed()) {
			backButton.trigger(4);
		}
	}

	/**
	 * Makes no range check. The in-game arrow input checks the bounds before triggering.
	 */
	public void updateNavigation() {
		setSelectedStage(selectedIndex - 1);
		dialog.layout(dialog.groupCCursor, createMenuRect());
	}

	public void updateNavigationSelect() {
		setSelectedStage(selectedIndex + 1);
		dialog.layout(dialog.groupCCursor, createMenuRect());
	}

	/**
	 * A 168 px wide box centred across the screen, 66 px below the panel top and 60 px high.
	 * Screen type 10 uses 53 px high at 50 px below, 13 is 70 px high and 12 runs from 61 px below
	 * the panel top to 12 px above the screen's bottom.
	 */
	private Rect createMenuRect() {
		int width = 168;
		int height = 60;
		int x = (ScreenConfig.screenWidth - width) / 2;
		int y = panelSlider.getY() + 66;

		if (ScreenConfig.resolutionIndex == 10 || ScreenConfig.resolutionIndex == 12 || ScreenConfig.resolutionIndex == 13) {
			if (ScreenConfig.resolutionIndex == 10) {
				height = 53;
				y = panelSlider.getY() + 50;
			} else if (ScreenConfig.resolutionIndex == 13) {
				height = 70;
			} else if (ScreenConfig.resolutionIndex == 12) {
				// For example, with the panel at y 176 on a 320 px screen, y is 237 and the height
				// is 320 - 237 - 12 = 71.
				y = panelSlider.getY() + 42 + 18 + 1;
				height = ScreenConfig.screenHeight - y - 11 - 1;
			}
		}
		return new Rect(x, y, width, height);
	}

	/**
	 * In the game this returns straight to state 8. Outside it only starts hiding the ActionBar
	 * panel; the move to state 5 comes later, when the bar reaches its paused state.
	 */
	public void showMainMenu() {
		if (fromGame) {
			returnToStage();
		} else {
			ActionBar.getInstance().hidePanel();
		}
	}

	private void paintLevelList(Graphics graphics) {
		if (fromGame) {
			paintLevelListInGame(graphics);
		} else {
			paintLevelListOutside(graphics);
		}
	}

	private void paintLevelListInGame(Graphics graphics) {
		StageController.getInstance().render(graphics);
		paintBaseLayer(graphics);

		int centerX = ScreenConfig.halfWidth;
		int top = panelSlider.getY();
		int unusedX = 0;
		int unusedY = 0;
		int unusedZ = 0;
		int imageY;
		int pageY;
		int arrowY;
		// Each screen type places the help image, page counter and arrows differently. Type 12
		// pins the counter to the bottom edge and centres the arrows between the image top and the
		// screen bottom.
		if (ScreenConfig.resolutionIndex == 10) {
			imageY = top + 30;
			pageY = top + 125;
			arrowY = top + 82;
		} else if (ScreenConfig.resolutionIndex == 13) {
			imageY = top + 46;
			pageY = top + 152;
			arrowY = top + 98;
		} else if (ScreenConfig.resolutionIndex == 12) {
			imageY = top + 42;
			pageY = ScreenConfig.screenHeight;
			arrowY = (ScreenConfig.screenHeight - imageY) / 2 + imageY;
		} else {
			imageY = top + 46;
			pageY = top + 142;
			arrowY = top + 98;
		}
		graphics.drawImage(helpImage, centerX, imageY, 17);

		dialog.renderAll(graphics);

		int v6 = levelCount();

		paintStageSlots(graphics, selectedIndex + 1, v6, centerX, pageY);

		// The left arrow is hidden on the first page and the right arrow on the last.
		boolean v1 = selectedIndex != 0;
		boolean v0 = selectedIndex != v6 - 1;

		paintArrowPair(graphics, 12, ScreenConfig.screenWidth - 12, arrowY, v1, v0);

		paintButton(graphics, (byte) 2, (byte) 4);
	}

	private void paintLevelListOutside(Graphics graphics) {
		paintMainBackground(graphics);

		ActionBar w = ActionBar.getInstance();

		w.paint(graphics);

		int v2 = levelCount();

		if (w.isMapShown()) {
			w.paintIcon(graphics, helpImage);
			dialog.renderAll(graphics);
			w.paintAt(graphics, selectedIndex + 1, v2);
		}

		// The title with its arrows is drawn whenever the ActionBar reports its panel not shown.
		if (!w.isPanelShown()) {
			w.paintTitle(graphics, selectedIndex != 0, selectedIndex != v2 - 1);
		}

		paintButton(graphics, (byte) 2, (byte) 4);
	}

	private int levelCount() {
		return Config.levelNames.length;
	}

	// Draws the arrow at the top and a flipped copy at the bottom
	public void paintUpDownArrows(Graphics graphics, int x, int topY, int bottomY) {
		graphics.drawImage(upArrowImage, x, topY, 17);
		DrawUtil.drawImage(graphics, upArrowImage, x, bottomY, 33, 1);
	}

	// Draws "current/total" with the number font; cell 10 is the separator
	public void paintStageSlots(Graphics graphics, int current, int total, int x, int y) {
		int[] digits = new int[3];
		digits[0] = total;
		digits[1] = 10;
		digits[2] = current;
		numberFont.drawRow(graphics, digits, x, y, 0, 33);
	}

	/**
	 * Wraps the about text to the bar width minus 10 px in group D and lays it out in the bar
	 * bounds.
	 */
	private void loadAboutState() {
		ActionBar bar = ActionBar.getInstance();
		bar.showPanel();
		int width = bar.getBounds().width - 10;
		String text = dialog.joinLines(Config.aboutText);
		dialog.groupDCursor = dialog.groupDMenu.layout(text, width);
		dialog.setColorAndAlign(5978403, 3750201, (byte) 0);
		dialog.layout(dialog.groupDCursor, bar.getBounds());
	}

	private void updateAbout() {
		ActionBar bar = ActionBar.getInstance();
		switch (bar.getState()) {
		case 1: {
			handleAboutInput();
			break;
		}
		case 4: {
			if (bar.isBusy()) {
				bar.showMap();
			}
			break;
		}
		case 5: {
			if (bar.isPaused()) {
				returnToMenu();
			}
			break;
		}
		default:
			break;
		}
		RoadCrossingScene.getInstance().update();
	}

	private void handleAboutInput() {
		dialog.update();
		if (isRightSoftPressed()) {
			backButton.trigger(3);
		}
	}

	private void paintAboutState(Graphics graphics) {
		paintMainBackground(graphics);
		ActionBar bar = ActionBar.getInstance();
		bar.paint(graphics);
		if (bar.isMapShown()) {
			bar.paintFooter(graphics);
			bar.paintIcon(graphics, aboutImage);
			dialog.renderAll(graphics);
		}
		paintButton(graphics, (byte) 2, (byte) 4);
	}

	private void loadIntroState() {
		introProgress = 0;
	}

	/**
	 * Runs one step per frame, and only multiples of 5 with a case do work. For example, step 80
	 * reads the stage records, steps 85 to 95 do nothing, and the frame after step 95 enters the
	 * stage menu (state 6).
	 */
	private void updateIntro() {
		if (introProgress < 100) {
			switch (introProgress) {
			case 0: {
				SoundManager.getInstance().reset();
				break;
			}
			case 5: {
				if (Config.keyMode) {
					SoundManager.getInstance().load(0);
					SoundManager.getInstance().setVolume(SaveData.optionLevel);
				}
				break;
			}
			case 10: {
				ItemRegistry.getInstance().loadSprites();
				break;
			}
			case 20: {
				loadStageNameImages();
				break;
			}
			case 30: {
				loadTongJiImages();
				loadCompletionImages();
				break;
			}
			case 50: {
				loadStageImages();
				break;
			}
			case 80: {
				stageSlots = new SaveSlot[3];
				stageSlots[0] = StageController.getLevelRecord((short) 1);
				stageSlots[1] = StageController.getLevelRecord((short) 2);
				stageSlots[2] = StageController.getLevelRecord((short) 3);
				stageRecord = SaveData.getInstance().getPlayerState();
				break;
			}
			default:
				break;
			}
			introProgress += 5;
		} else {
			setState((byte) 6);
		}
	}

	private void paintIntro(Graphics graphics) {
		DrawUtil.clearScreen(graphics);
		paintProgressFrame(graphics, introProgress);
	}

	/**
	 * Runs only when the current world is neither 4 nor 5. The archive is read on every call, but
	 * the sprites are built only when missing. One sheet serves the stats panel (frame 0), the
	 * task panel (frame 1) and the three placeholder items (frame 2).
	 */
	public void loadTongJiImages() {
		byte worldId = StageController.getInstance().worldId;
		byte levelId = StageController.getInstance().levelId;
		if (worldId != 4 && worldId != 5 && (worldId != 4 || levelId != 2) && (worldId != 4 || levelId != 3)
				&& (worldId != 5 || levelId != 2) && (worldId != 5 || levelId != 3)) {
			MediaResource[] resources = new ResourceArchive("/r1", false).loadResources(
					new String[] { "tongJiInfo.png", "tongJiInfo.sprite", "taskInfo.png", "taskInfo.sprite" });
			if (tongJiPanel == null) {
				Image image = resources[0].toImage();
				SpriteSheet sheet = new SpriteSheet(resources[1]);
				tongJiPanel = new Sprite(image, sheet);
				tongJiPanel.setFrame(0);
				taskPanel = new Sprite(image, sheet);
				taskPanel.setFrame(1);
				tongJiItems = new Sprite[3];
				for (int i = 0; i < tongJiItems.length; i++) {
					tongJiItems[i] = new Sprite(image, sheet);
					tongJiItems[i].setFrame(2);
				}
			}
			if (taskItems == null) {
				Image image = resources[2].toImage();
				SpriteSheet sheet = new SpriteSheet(resources[3]);
				taskItems = new Sprite[3];
				for (int i = 0; i < taskItems.length; i++) {
					taskItems[i] = new Sprite(image, sheet);
				}
				rewardIcon = new Sprite(image, sheet);
			}
		}
	}

	/**
	 * Resources come in image and sheet pairs, so stage sprite i uses entries 2i and 2i+1, and the
	 * sixth pair, entries 10 and 11, is the back frame. Sprite i is drawn for stage-menu row i.
	 */
	private void loadStageImages() {
		ResourceArchive w = new ResourceArchive("/r2", false);
		String[] v5 = { "stage1.png", "stage1.sprite", "market1.png", "market1.sprite", "stage2.png", "stage2.sprite",
				"market2.png", "market2.sprite", "stage3.png", "stage3.sprite", "backFrame.png", "backFrame.sprite" };

		MediaResource[] resources = w.loadResources(v5);

		if (stageSprites == null) {
			stageSprites = new Sprite[5];

			for (int i = 0; i < stageSprites.length; ++i) {
				Image image = resources[i * 2].toImage();
				SpriteSheet sheet = new SpriteSheet(resources[i * 2 + 1]);
				stageSprites[i] = new Sprite(image, sheet);
			}
		}

		if (backSprite == null) {
			Image image = resources[10].toImage();
			SpriteSheet sheet = new SpriteSheet(resources[11]);
			backSprite = new Sprite(image, sheet);
		}
	}

	/**
	 * Entering state 6 moves the cursor to the pending stage, hides the sliders and plays the
	 * opening frame of that stage's sprite.
	 */
	private void onStageMenuOpen() {
		loadStageStates();
		resetSliders();
		setStageLockFrame();
		SoundManager.getInstance().play(0, -1);
	}

	/**
	 * Creates the five-row stage menu once, then on every entry refreshes each row's open flag
	 * from SaveData through getStageKey.
	 */
	private void loadStageStates() {
		if (stageMenu == null) {
			stageMenu = new RingWindow(5, 1);
		}
		stageMenu.moveTo(stageRowOf(pendingMode));
		int v2 = stageMenu.getCapacity();

		for (int v1 = 0; v1 < v2; ++v1) {
			stageMenu.setSlot(v1, SaveData.getInstance().isStageOpen(getStageKey(v1)));
		}
	}

	// Stage id to its row in the stage menu
	private int stageRowOf(int stageId) {
		int v0 = 0;

		switch (stageId) {
		case 1: {
			v0 = 0;
			break;
		}
		case 2: {
			v0 = 2;
			break;
		}
		case 3: {
			v0 = 4;
			break;
		}
		case 4: {
			v0 = 1;
			break;
		}
		case 5: {
			v0 = 3;
			break;
		}
		default:
			break;
		}

		return v0;
	}

	// Stage menu row to its stage id
	private byte getStageKey(int v) {
		int v0 = 0;

		switch (v) {
		case 0: {
			v0 = 1;
			break;
		}
		case 1: {
			v0 = 4;
			break;
		}
		case 2: {
			v0 = 2;
			break;
		}
		case 3: {
			v0 = 5;
			break;
		}
		case 4: {
			v0 = 3;
			break;
		}
		default:
			break;
		}

		return (byte) v0;
	}

	public void releaseStageArt() {
		stageSprites = null;
		backSprite = null;
	}

	private void setStageIdleFrame() {
		showIdleFrame();
		updateStep = 1;
	}

	private void setStageLockFrame() {
		showOpenFrame();
		updateStep = 3;
	}

	/**
	 * Starts every panel sliding out and plays the stage sprite's closing frame; step 2 then waits
	 * for that frame to end.
	 */
	private void setStageMenuFrame() {
		slideOutLeftPanel();
		slideBottomOut();
		slideOutMenu();
		slideOutRightPanel();
		showCloseFrame();
		updateStep = 2;
	}

	/**
	 * For each quest id of the slot's map, the first reward entry of that kind sets the frame of
	 * task slot i. An empty table leaves the task sprites as they were.
	 */
	public void applyStageRewardItem(SaveSlot slot) {
		setPlayTime(slot.gold);
		setScore((int) slot.experience);
		byte[] ids = QuestTable.tableFor(slot.mapId);
		if (ids.length == 0) {
			return;
		}
		GoalTracker[] rewards = slot.extra.getEntries();
		for (int i = 0; i < ids.length; i++) {
			for (int j = 0; j < rewards.length; j++) {
				if (rewards[j].kind == ids[i]) {
					int frame = QuestTable.typeIndexFor(slot.mapId, rewards[j]);
					taskItems[i].setFrame(frame);
					break;
				}
			}
		}
	}

	/**
	 * An id of 0 leaves a null entry, which paintStatsPanel draws as a placeholder.
	 */
	public void applyStageReward(int[] rewardIds) {
		this.rewardIds = rewardIds;
		rewardItems = new StageObject[rewardIds.length];
		for (int i = 0; i < rewardIds.length; i++) {
			if (rewardIds[i] != 0) {
				StageObject item = ItemRegistry.getInstance().getItem(rewardIds[i]);
				rewardItems[i] = item;
			}
		}
	}

	private void showIdleFrame() {
		getStageSprite().setFrame(0);
	}

	private void showOpenFrame() {
		getStageSprite().setFrame(normalMode ? 1 : 3);
	}

	private void showCloseFrame() {
		getStageSprite().setFrame(normalMode ? 2 : 4);
	}

	private Sprite getStageSprite() {
		return stageSprites[stageMenu.getHead()];
	}

	/**
	 * Input is read only when all four sliders report state 1. The sliders are advanced every
	 * frame, whatever the step.
	 */
	private void updateStageMenu() {
		switch (updateStep) {
		case 1: {
			byte v2 = menuSlider.getState();
			byte v3 = bottomSlider.getState();
			byte v0 = leftSlider.getState();
			byte v1 = rightSlider.getState();
			if (v2 == 1 && v3 == 1 && v0 == 1 && v1 == 1) {
				handleStageMenuInput();
			}
			break;
		}
		case 2: {
			updateInProgress();
			break;
		}
		case 3: {
			updateCompleted();
			break;
		}
		default:
			break;
		}
		updateSliderState(menuSlider);
		updateSliderState(bottomSlider);
		updateSliderState(leftSlider);
		updateSliderState(rightSlider);
	}

	/**
	 * When the closing frame ends, the sliders are reset, the cursor moves one row and the next
	 * stage's opening frame starts.
	 */
	private void updateInProgress() {
		Sprite v0 = getStageSprite();

		if (v0.isLastStep()) {
			resetSliders();
			advanceStageCursor();
			setStageLockFrame();
		} else {
			v0.nextStep();
		}
	}

	/**
	 * When the opening frame ends, the title and, for story worlds, the completion, rewards and
	 * tasks are refreshed for the stage under the cursor. The panels then slide in. Stage id minus
	 * one indexes stageSlots and stageRecord.grid.
	 */
	private void updateCompleted() {
		Sprite v0_1 = getStageSprite();
		if (v0_1.isLastStep()) {
			setStageIdleFrame();
			byte v0 = getStageKey(stageMenu.getHead());
			setStageTitle(v0);
			if (StageController.getInstance().isStoryWorld(v0)) {
				setCompletion(stageSlots[v0 - 1].hp);
				applyStageReward(stageRecord.grid[v0 - 1]);
				applyStageRewardItem(stageSlots[v0 - 1]);
			}
			slideInLeftPanel();
			slideBottomIn();
			slideInMenu();
			slideInRightPanel();
		} else {
			v0_1.nextStep();
		}
	}

	private void advanceStageCursor() {
		if (forwardFlag) {
			stageMenu.advance(1);
		} else {
			stageMenu.retreat(1);
		}
	}

	/**
	 * While the locked notice shows, the arrows are ignored and the left soft key only closes the
	 * notice. The arrows also stop at the first and last rows.
	 */
	private void handleStageMenuInput() {
		if (keyInput.isPressed(Keys.LEFT)) {
			if (lockedNotice) {
				return;
			}
			if (stageMenu.getHead() > 0) {
				leftArrow.trigger(25);
			}
		} else if (keyInput.isPressed(Keys.RIGHT)) {
			if (lockedNotice) {
				return;
			}
			if (stageMenu.getHead() < stageMenu.getCapacity() - 1) {
				rightArrow.trigger(26);
			}
		} else if (isLeftSoftPressed()) {
			if (lockedNotice) {
				lockedNotice = false;
				return;
			}
			okButton.trigger(7);
		}
	}

	/**
	 * Moves forward using frames 3 and 4; exitMenu moves back using frames 1 and 2.
	 */
	public void enterMenu() {
		normalMode = false;
		forwardFlag = true;
		setStageMenuFrame();
	}

	public void exitMenu() {
		normalMode = true;
		forwardFlag = false;
		setStageMenuFrame();
	}

	/**
	 * Does nothing for a closed row. Stage 3 also needs SaveData.boss2Defeated; without it a
	 * notice is shown instead. Entering a stage frees the menu art first and always starts at
	 * level 1.
	 */
	public void applyStageChoice() {
		int v1 = stageMenu.getHead();
		if (stageMenu.isSet(v1)) {
			byte v1_2 = getStageKey(v1);
			int level = 1;
			if (v1_2 == 3) {
				if (SaveData.getInstance().boss2Defeated) {
					releaseStageNameImages();
					releaseStageMenuImages();
					releaseStageArt();
					StageController.getInstance().enterFreshLevel(v1_2, level);
				} else {
					lockedNotice = true;
					Dialog.getInstance().setText(
							"\u5fc5\u987b\u51fb\u6740\u72c2\u66b4\u706b\u9e21\u201c\u5e03\u5947\u201d");
				}
			} else {
				releaseStageNameImages();
				releaseStageMenuImages();
				releaseStageArt();
				StageController.getInstance().enterFreshLevel(v1_2, level);
			}
		}
	}

	private void paintStageMenu(Graphics graphics) {
		DrawUtil.fillScreen(graphics, 11325112);
		// Fills the back frame's first block rect at the bottom centre with a flat colour, then
		// draws the back frame over it at the same point.
		Rect v2 = backSprite.data.getBlockRect(0, 0);
		graphics.setColor(2966865);
		int v7 = ScreenConfig.halfWidth;
		int v8 = ScreenConfig.screenHeight;
		v2.fillOffset(graphics, v7, v8);
		backSprite.paintFrame(graphics, 0, 0, v7, v8);

		paintStageTitle(graphics);

		int v0_1 = stageMenu.getCapacity();
		int v4 = stageMenu.getHead();

		stageSprites[v4].paint(graphics, ScreenConfig.halfWidth, ScreenConfig.screenHeight);

		byte v3 = getStageKey(v4);

		// The completion, stats and task panels are skipped for stages that StageController
		// reports as late worlds.
		if (!StageController.getInstance().isLateWorld(v3)) {
			paintCompletion(graphics);
			paintStatsPanel(graphics);
			paintTaskItems(graphics);
		}

		// A closed row gets a shaded overlay with a message. Stages 2 and 3 add a second line and
		// a hint line in another colour.
		if (!stageMenu.isSet(v4)) {
			Dialog.drawPanel(graphics, 0, 60);
			int anchor = 65;
			int x = ScreenConfig.halfWidth;
			int line1Y = ScreenConfig.halfHeight - 16;
			int line2Y = line1Y + 18;
			int line3Y = line2Y + 18;

			int textColor = 13817245;
			int hintColor = 6422451;

			graphics.setColor(textColor);
			graphics.drawString("\u5173\u5361\u672a\u5f00\u542f", x, line1Y, anchor);

			if (v3 == 2) {
				graphics.drawString("\u9700\u8981\u970d\u5e03\u65af\u5c0f\u9547\u5730\u56fe", x, line2Y, anchor);
				graphics.setColor(hintColor);
				graphics.drawString("\u5546\u4e1a\u8857\u4e0a\u7684NPC\u6709\u552e", x, line3Y, anchor);
			} else if (v3 == 3) {
				graphics.drawString("\u9700\u8981\u8f9b\u683c\u5c14\u7684\u8f66\u7968", x, line2Y, anchor);
				graphics.setColor(hintColor);
				graphics.drawString("\u5546\u4e1a\u8857\u4e0a\u7684NPC\u6709\u552e", x, line3Y, anchor);
			}
		}

		// The big arrows hide at the first and last rows, as the input does.
		paintBigArrows(graphics, ScreenConfig.halfWidth, 187, v4 != 0, v4 != v0_1 - 1);

		paintButton(graphics, (byte) 1, (byte) 1);
	}

	/**
	 * The panel x follows leftSlider and its top is y 56, or 46 in phase 8. The time sits 17 px
	 * right and 8 px down in the first panel, the score likewise in the second panel 34 px lower,
	 * and the three item slots follow 36 px below that, 31 px apart. A reward item sprite is drawn
	 * 28 px lower than the placeholder it replaces.
	 */
	public void paintStatsPanel(Graphics graphics) {
		if (leftSlider.getState() == 0) {
			return;
		}

		int v4 = leftSlider.getX();

		int v11 = v4;
		int v10 = 56;
		if (ScreenConfig.phase == 8) {
			v10 = 46;
		}

		tongJiPanel.paint(graphics, v11, v10);
		tongJiPanel.nextStep();

		paintTimeDigits(graphics, v11 + 17, v10 + 8);

		int taskX = v11;
		int taskY = v10 + 34;
		taskPanel.paint(graphics, v11, taskY);
		taskPanel.nextStep();

		paintScoreDigits(graphics, taskX + 17, taskY + 8);

		int v6 = taskY + 36;

		for (int v0 = 0; v0 < tongJiItems.length; v0++) {
			if (rewardItems != null && rewardItems[v0] != null) {
				rewardItems[v0].sprite.paint(graphics, v4, v6 + 28);
				rewardItems[v0].sprite.nextStep();
			} else {
				tongJiItems[v0].paint(graphics, v4, v6);
				tongJiItems[v0].nextStep();
			}

			v4 += 31;
		}
	}

	/**
	 * With w = numberFont.getFrameCount() and a step of w+2, the last element goes at left, cell
	 * 12 at left+w, and the other elements from left+2w on. For example, with 4 digits and w 7
	 * they land at left, left+14, left+23 and left+32, with cell 12 at left+7.
	 */
	private void paintScoreDigits(Graphics graphics, int left, int y) {
		int v0_1 = numberFont.getFrameCount();
		int v3 = v0_1 + 2;
		int v5 = left + v0_1;

		numberFont.drawFrame(graphics, 12, 0, v5, y, 20);

		int v1_1 = left;
		int v4_1 = y;
		int digitsX = v5 + v0_1;

		int v0_2 = scoreDigits.length - 1;

		for (int v0_3 = v0_2; v0_3 >= 0; --v0_3) {
			int v1_2;
			if (v0_3 == v0_2) {
				v1_2 = left;
			} else {
				v1_2 = digitsX + (v0_2 - 1 - v0_3) * v3;
			}

			numberFont.drawFrame(graphics, scoreDigits[v0_3], 0, v1_2, v4_1, 20);
		}
	}

	/**
	 * The two last elements go at left and left+s, where s = w+2. Cell 11 goes at left+s+w, and
	 * the first two elements follow from left+s+2w. For example, with w 7 the four digits land at
	 * left, left+9, left+23 and left+32, with cell 11 at left+16.
	 */
	private void paintTimeDigits(Graphics graphics, int left, int y) {
		int v0_1 = numberFont.getFrameCount();
		int v3 = v0_1 + 2;
		int v5 = left + v3 + v0_1;

		numberFont.drawFrame(graphics, 11, 0, v5, y, 20);

		int v1_1 = left;
		int v4_1 = y;
		int digitsX = v5 + v0_1;

		int v0_2 = timeDigits.length - 1;

		for (int v0_3 = v0_2; v0_3 >= 0; --v0_3) {
			int v1_2;

			if (v0_3 >= 2) {
				v1_2 = left + (v0_2 - v0_3) * v3;
			} else {
				v1_2 = digitsX + (v0_2 - 2 - v0_3) * v3;
			}

			numberFont.drawFrame(graphics, timeDigits[v0_3], 0, v1_2, v4_1, 20);
		}
	}

	public void paintTaskItems(Graphics graphics) {
		if (rightSlider.getState() == 0) {
			return;
		}

		// Task slots are stacked 32 px apart from y 62, or 52 in phase 8, at the x that
		// rightSlider gives.
		int v3 = rightSlider.getX();

		int v4 = 62;
		if (ScreenConfig.phase == 8) {
			v4 = 52;
		}

		for (int v0_1 = 0; v0_1 < taskItems.length; v0_1++) {
			taskItems[v0_1].paint(graphics, v3, v4 + 32 * v0_1);
		}
	}

	/**
	 * Frees the main-menu art, clouds and story image before the stage state runs, so they are not
	 * kept in memory during play.
	 */
	public void tickStageSelector() {
		RoadCrossingScene.getInstance().unloadSprites();
		releaseMenuImages();
		releaseAboutImage();
		upperBackdrop = null;
		lowerBackdrop = null;
		CloudBackground.releaseCloudImages();
		releaseStoryImage();
		ActionBar.getInstance().clearCanvas();
		setState((byte) 8);
	}

	/**
	 * The percent digits sheet has 11 cells: 0 to 9, and cell 10 for the percent sign.
	 */
	public void loadCompletionImages() {
		ResourceArchive archive = new ResourceArchive("/r1", false);
		MediaResource[] resources = archive
				.loadResources(new String[] { "wanChengDu.png", "wanChengDu.sprite", "wanChengDuNums.png" });
		if (wanChengDuSprite == null) {
			Image image = resources[0].toImage();
			SpriteSheet sheet = new SpriteSheet(resources[1]);
			wanChengDuSprite = new Sprite(image, sheet);
			percentDigits = TileSheet.fromCellCount(resources[2].toImage(), 1, 11);
		}
	}

	/**
	 * For example, 75 gives {10} followed by the digits from toDigits(75), and frame 0 of the
	 * completion sprite starts again.
	 */
	public void setCompletion(int value) {
		completion = (byte) value;
		if (completion > 100) {
			completion = 100;
		}
		int[] digits = ErrorLog.toDigits(completion);
		completionDigits = new int[digits.length + 1];
		for (int i = 0; i < digits.length; i++) {
			completionDigits[i + 1] = digits[i];
		}
		// Cell 10 is the percent sign
		completionDigits[0] = 10;
		wanChengDuSprite.setFrame(0);
	}

	public void paintCompletion(Graphics graphics) {
		if (bottomSlider.getState() == 0) {
			return;
		}
		// Placed 20 px in from the right edge, with y following bottomSlider.
		int x = ScreenConfig.screenWidth - wanChengDuSprite.getWidth() - 20;
		int y = bottomSlider.getY();
		wanChengDuSprite.paint(graphics, x, y);
		wanChengDuSprite.nextStep();
		percentDigits.drawRow(graphics, completionDigits, x - 1, y - 4, -1, 33);
	}

	/**
	 * bottomSlider slides from -25 to its end point with state 6; slideBottomOut goes back to -25
	 * with state 9.
	 */
	public void slideBottomIn() {
		int v0 = -25;
		int v1 = bottomSlider.getEnd();
		bottomSlider.slide(v0, v1, 12, -1, (byte) 6);
	}

	public void slideBottomOut() {
		int v1 = bottomSlider.getEnd();
		bottomSlider.slide(v1, -25, -16, -16, (byte) 9);
	}

	/**
	 * Each slider is created only if missing, so calling this again keeps existing sliders and
	 * their positions.
	 */
	private void createSliders() {
		if (leftSlider == null) {
			leftSlider = new ChoicePanel();
			leftSlider.setOriginX(19);
		}

		if (rightSlider == null) {
			rightSlider = new ChoicePanel();
			rightSlider.setOriginX(ScreenConfig.screenWidth);
		}

		if (menuSlider == null) {
			menuSlider = new ChoicePanel();
			menuSlider.setOriginY(41);
		}

		if (bottomSlider == null) {
			bottomSlider = new ChoicePanel();
			bottomSlider.setOriginY(41);
		}

		if (panelSlider == null) {
			panelSlider = new ChoicePanel();

			if (ScreenConfig.phase == 8) {
				panelSlider.setOriginY(130);
			} else {
				panelSlider.setOriginY(176);
			}
		}

		if (rewardSlider == null) {
			rewardSlider = new ChoicePanel();
			rewardSlider.setOriginX(ScreenConfig.screenWidth);
		}

		if (settingsSlider == null) {
			settingsSlider = new ChoicePanel();
			settingsSlider.setOriginY(30);
		}
	}

	/**
	 * rewardSlider is left alone, so a reward banner in progress keeps running.
	 */
	public void resetSliders() {
		leftSlider.setDirection((byte) 0);
		rightSlider.setDirection((byte) 0);
		menuSlider.setDirection((byte) 0);
		bottomSlider.setDirection((byte) 0);
		panelSlider.setDirection((byte) 0);
		settingsSlider.setDirection((byte) 0);
	}

	/**
	 * The slide calls here use states 2, 4, 6 and 8 for slides in and 3, 5, 7 and 9 for slides
	 * out. The first argument is true for states 2 to 5 and false for 6 to 9. In-slides pass 1 and
	 * out-slides pass 0, the states callers wait for.
	 */
	public void updateSliderState(ChoicePanel slider) {
		switch (slider.getState()) {
		case 2:
		case 4: {
			slider.moveAlongAxis(true, (byte) 1);
			break;
		}
		case 3:
		case 5: {
			slider.moveAlongAxis(true, (byte) 0);
			break;
		}
		case 6:
		case 8: {
			slider.moveAlongAxis(false, (byte) 1);
			break;
		}
		case 7:
		case 9: {
			slider.moveAlongAxis(false, (byte) 0);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Only a slider in state 1 is moved, toward state 0. updateFlash uses this to hold the reward
	 * icon after resetRewardSlider.
	 */
	public void updateSliderIdle(ChoicePanel slider) {
		switch (slider.getState()) {
		case 1: {
			slider.moveAlongAxis(true, (byte) 0);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Slides leftSlider in from -94 with speed 35 and change -6; slideOutMenu returns it to -94 at
	 * 16 per step.
	 */
	public void slideInMenu() {
		int v1 = -94;
		int v0 = leftSlider.getPosition();
		leftSlider.slide(v1, v0, 35, -6, (byte) 2);
	}

	public void slideOutMenu() {
		int v0 = leftSlider.getPosition();
		leftSlider.slide(v0, -94, -16, -16, (byte) 5);
	}

	/**
	 * Slides rightSlider in from 100 px past the right edge; slideOutRightPanel sends it back
	 * there.
	 */
	public void slideInRightPanel() {
		int v1 = ScreenConfig.screenWidth + 100;
		int v0 = rightSlider.getPosition();
		rightSlider.slide(v1, v0, -35, 6, (byte) 4);
	}

	public void slideOutRightPanel() {
		int v1 = rightSlider.getPosition();
		int v2 = ScreenConfig.screenWidth + 100;
		rightSlider.slide(v1, v2, 16, 16, (byte) 3);
	}

	/**
	 * Moves menuSlider, which carries the stage title, between -25 and its end point.
	 */
	public void slideInLeftPanel() {
		int v0 = -25;
		int v1 = menuSlider.getEnd();
		menuSlider.slide(v0, v1, 12, -1, (byte) 6);
	}

	public void slideOutLeftPanel() {
		int v1 = menuSlider.getEnd();
		menuSlider.slide(v1, -25, -16, -16, (byte) 9);
	}

	/**
	 * Slides panelSlider up from the screen's bottom edge to its end point. On screen type 13 the
	 * end point is 20 px lower.
	 */
	private void slidePanelIn() {
		int bottom = ScreenConfig.screenHeight;
		panelSlider.getEnd();
		int unusedA = 0;
		int unusedB = 0;
		int speed;
		int accel;
		int target;

		if (ScreenConfig.resolutionIndex == 13) {
			speed = -35;
			accel = 4;
			target = panelSlider.getEnd() + 20;
		} else {
			speed = -35;
			accel = 4;
			target = panelSlider.getEnd();
		}
		panelSlider.slide(bottom, target, speed, accel, (byte) 8);
	}

	/**
	 * Uses the same 20 px shift on type 13 as slidePanelIn, so the slide out starts where the
	 * slide in stopped.
	 */
	private void slidePanelOut() {
		int from = panelSlider.getEnd();
		int to = ScreenConfig.screenHeight;

		if (ScreenConfig.resolutionIndex == 13) {
			from = panelSlider.getEnd() + 20;
		}

		panelSlider.slide(from, to, 16, 16, (byte) 7);
	}

	private void slideRewardIn() {
		int v1 = ScreenConfig.screenWidth + 100;
		int v0 = rewardSlider.getPosition();
		rewardSlider.slide(v1, v0, -35, 6, (byte) 4);
	}

	private void resetRewardSlider() {
		rewardSlider.moveSingle(25);
	}

	private void slideRewardOut() {
		int v1 = rewardSlider.getPosition();
		int v2 = ScreenConfig.screenWidth + 100;
		rewardSlider.slide(v1, v2, 16, 16, (byte) 3);
	}

	/**
	 * Shows the reward's icon frame and starts the three-step banner that updateFlash runs.
	 */
	public void applyRewardItem(GoalTracker reward) {
		int v1 = QuestTable.typeIndexFor(StageController.getInstance().worldId, reward);
		rewardIcon.setFrame(v1);
		rewardShowing = true;
		slideRewardIn();
		rewardStep = 1;
	}

	public void clearPendingFlag() {
		rewardShowing = false;
	}

	/**
	 * Step 1 waits for the slide in, step 2 holds until the slider reaches 0, and step 3 waits for
	 * the slide out and then hides the banner.
	 */
	public void updateFlash() {
		if (!rewardShowing) {
			return;
		}

		switch (rewardStep) {
		case 1: {
			updateSliderState(rewardSlider);
			if (rewardSlider.getState() == 1) {
				resetRewardSlider();
				rewardStep = 2;
			}
			break;
		}
		case 2: {
			updateSliderIdle(rewardSlider);
			if (rewardSlider.getState() == 0) {
				slideRewardOut();
				rewardStep = 3;
			}
			break;
		}
		case 3: {
			updateSliderState(rewardSlider);
			if (rewardSlider.getState() == 0) {
				clearPendingFlag();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Drawn at y 94, at the x that rewardSlider gives, and only while a banner is active and its
	 * slider is not at state 0.
	 */
	public void paintFlashLayer(Graphics graphics) {
		if (!rewardShowing) {
			return;
		}

		if (rewardSlider.getState() == 0) {
			return;
		}

		int v3 = rewardSlider.getX();
		rewardIcon.paint(graphics, v3, 94);
	}

	/**
	 * Refreshes the market entry, title and, for story worlds, play time, score, tasks and rewards
	 * before the menu shows. The cursor is reset and the confirmation flag cleared, then the title
	 * and panel slide in (step 4).
	 */
	public void openGameMenu() {
		this.gameMenuOpen = true;
		updateMarketItem();
		StageController controller = StageController.getInstance();
		Hero hero = GameData.getInstance().worldMap;
		SaveSlot slot = controller.currentLevelData;
		byte worldId = controller.worldId;
		setStageTitle(worldId);
		if (StageController.getInstance().isStoryWorld(worldId)) {
			controller.accumulatePlayTime();
			controller.resetTimer();
			applyStageRewardItem(slot);
			applyStageReward(hero.getFlags(worldId));
		}
		gameMenu.reset();
		menuConfirmed = false;
		resetSliders();
		gameMenuSlideIn();
	}

	public void returnToStage() {
		setState((byte) 8);
	}

	/**
	 * Starts the close sequence; updateMenuClosing acts on menuConfirmed once both sliders are
	 * hidden.
	 */
	public void closeGameMenu(boolean confirmed) {
		confirmReturn = false;
		this.menuConfirmed = confirmed;
		gameMenuHidePanels();
	}

	// The market entry is replaced by a locked entry until the market is open
	private void updateMarketItem() {
		boolean hasMarket = StageController.getInstance().hasSavedWorld();
		// The index must be where entry 5 sits in the list initMenus built: 4 for variant 5, 5 for
		// phase 6, 6 otherwise. Entry 6 is the locked one, which selectGameMenuItem answers with
		// a message.
		if (ScreenConfig.phase == 6 && Config.variant != 5) {
			gameMenuItems[5] = (byte) (hasMarket ? 5 : 6);
		} else if (Config.variant == 5) {
			gameMenuItems[4] = (byte) (hasMarket ? 5 : 6);
		} else {
			gameMenuItems[6] = (byte) (hasMarket ? 5 : 6);
		}
	}

	/**
	 * Opening goes 4, 2, 1: title and panel, then side panels, then input. Closing goes 3, 5: side
	 * panels, then title and panel.
	 */
	public void updateGameMenu() {
		switch (gameMenuStep) {
		case 1: {
			handleGameMenuInput();
			break;
		}
		case 2: {
			updatePanelsOpening();
			break;
		}
		case 3: {
			updatePanelsClosing();
			break;
		}
		case 4: {
			updateMenuOpening();
			break;
		}
		case 5: {
			updateMenuClosing();
			break;
		}
		default:
			break;
		}
	}

	private void gameMenuSlideIn() {
		slideInLeftPanel();
		slidePanelIn();
		gameMenuStep = 4;
	}

	private void gameMenuSlideOut() {
		slideOutLeftPanel();
		slidePanelOut();
		gameMenuStep = 5;
	}

	private void gameMenuShowPanels() {
		slideInMenu();
		slideInRightPanel();
		gameMenuStep = 2;
	}

	private void gameMenuHidePanels() {
		slideOutMenu();
		slideOutRightPanel();
		gameMenuStep = 3;
	}

	private void gameMenuReady() {
		gameMenuStep = 1;
	}

	private void updateMenuOpening() {
		ChoicePanel title = this.menuSlider;
		ChoicePanel panel = this.panelSlider;
		updateSliderState(title);
		updateSliderState(panel);
		byte titleState = title.getState();
		byte panelState = panel.getState();
		if (titleState == 1 && panelState == 1) {
			gameMenuShowPanels();
		}
	}

	private void updateMenuClosing() {
		ChoicePanel title = this.menuSlider;
		ChoicePanel panel = this.panelSlider;
		updateSliderState(title);
		updateSliderState(panel);
		byte titleState = title.getState();
		byte panelState = panel.getState();
		// The chosen entry runs only after both sliders reach 0. Entries 0, 1, 4 and 5 call
		// StageController; other entries and a cancelled menu resume play. In every case the timer
		// is reset and the menu marked closed.
		if (titleState == 0 && panelState == 0) {
			if (menuConfirmed) {
				int selected = gameMenu.getHead();
				switch (gameMenuItems[selected]) {
				case 0:
					StageController.getInstance().resumePlaying();
					break;
				case 1:
					StageController.getInstance().openMap();
					break;
				case 4:
					fromGame = false;
					StageController.getInstance().quitToMenu();
					break;
				case 5:
					StageController.getInstance().returnToSavedWorld();
					break;
				default:
					break;
				}
			} else {
				StageController.getInstance().resumePlaying();
			}
			StageController.getInstance().resetTimer();
			gameMenuOpen = false;
		}
	}

	/**
	 * When both side panels are shown, the menu starts taking input.
	 */
	private void updatePanelsOpening() {
		ChoicePanel left = this.leftSlider;
		ChoicePanel right = this.rightSlider;
		updateSliderState(left);
		updateSliderState(right);
		byte leftState = left.getState();
		byte rightState = right.getState();
		if (leftState == 1 && rightState == 1) {
			gameMenuReady();
		}
	}

	/**
	 * When both side panels are hidden, the title and panel start sliding out.
	 */
	private void updatePanelsClosing() {
		ChoicePanel left = this.leftSlider;
		ChoicePanel right = this.rightSlider;
		updateSliderState(left);
		updateSliderState(right);
		byte leftState = left.getState();
		byte rightState = right.getState();
		if (leftState == 0 && rightState == 0) {
			gameMenuSlideOut();
		}
	}

	/**
	 * The cursor does not move while a confirmation or message is open. Keys are reset at the end,
	 * so each press is handled in one frame only.
	 */
	private void handleGameMenuInput() {
		if (keyInput.isPressed(Keys.DOWN)) {
			if (!confirmReturn && !messageShowing) {
				gameMenu.seekNext();
			}
		} else if (keyInput.isPressed(Keys.UP)) {
			if (!confirmReturn && !messageShowing) {
				gameMenu.seekPrevious();
			}
		} else if (isLeftSoftPressed()) {
			if (confirmReturn) {
				okButton.trigger(33);
			} else if (messageShowing) {
				messageShowing = false;
			} else {
				menuLeftArrow.trigger(18);
				menuRightArrow.trigger(0);
				okButton.trigger(0);
			}
		} else if (isRightSoftPressed()) {
			if (confirmReturn) {
				backButton.trigger(34);
			} else if (messageShowing) {
				messageShowing = false;
			} else {
				// Back starts the back effect with event 19 and a single value of 0.
				Position event = new Position(19);
				event.values = new int[1];
				event.values[0] = 0;
				backButton.start(event);
			}
		}
		keyInput.reset();
	}

	/**
	 * Static, but the touch check goes through getInstance, so a GameScreen must exist.
	 */
	public static boolean isLeftSoftPressed() {
		return keyInput.isPressed(Keys.SOFT_LEFT) || getInstance().isTouched(Keys.SOFT_LEFT);
	}

	public static boolean isRightSoftPressed() {
		return keyInput.isPressed(Keys.SOFT_RIGHT) || getInstance().isTouched(Keys.SOFT_RIGHT);
	}

	/**
	 * Entries 0, 1 and 5 close the menu as confirmed, and updateMenuClosing later runs the
	 * matching action. Entry 4 asks for confirmation and entry 6 shows a message; 7 opens the shop
	 * page.
	 */
	public void selectGameMenuItem() {
		int selected = gameMenu.getHead();
		switch (gameMenuItems[selected]) {
		case 0:
			closeGameMenu(true);
			break;
		case 1:
			closeGameMenu(true);
			break;
		case 2:
			openOptions(true);
			break;
		case 3:
			openHelp(true);
			break;
		case 4:
			confirmReturn = true;
			Dialog.getInstance().setText("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f");
			break;
		case 5:
			closeGameMenu(true);
			break;
		case 6:
			Dialog.getInstance().setText("\u60a8\u8fd8\u6ca1\u6709\u5f00\u901a\u5546\u4e1a\u8857");
			messageShowing = true;
			break;
		case 7:
			ShopPanel.getInstance().enterPage();
			break;
		case 8:
			// With neither flag, MenuScreen opens; otherwise a message shows, and versionOpened takes
			// precedence over spareFlag.
			if (!StageController.versionOpened && !StageController.spareFlag) {
				MenuScreen.getInstance().selectItem(12, 4);
				break;
			}
			if (StageController.versionOpened) {
				messageShowing = true;
				dialog.setText("\u6e38\u620f\u5df2\u7ecf\u6fc0\u6d3b\uff01");
				break;
			}
			if (StageController.spareFlag) {
				messageShowing = true;
				dialog.setText("\u6e38\u620f\u5df2\u7ecf\u6fc0\u6d3b\uff01\u65e0\u9700\u518d\u6b21\u6fc0\u6d3b\u3002");
			}
			break;
		default:
			break;
		}
	}

	public void paintGameMenu(Graphics graphics) {
		paintBaseLayer(graphics);
		paintGameMenuItems(graphics);
		// The dialog is drawn over the menu only while a confirmation or message is open.
		if (confirmReturn || messageShowing) {
			Dialog.getInstance().renderMenu(graphics);
		}
		paintButton(graphics, (byte) 1, (byte) 1);
		paintButton(graphics, (byte) 2, (byte) 4);
	}

	/**
	 * Shades the stage, then draws the title, the stats and tasks for non-late worlds, and the
	 * menu background.
	 */
	private void paintBaseLayer(Graphics graphics) {
		Dialog.drawPanel(graphics, 0, 60);
		paintStageTitle(graphics);
		byte worldId = StageController.getInstance().worldId;
		if (!StageController.getInstance().isLateWorld(worldId)) {
			paintStatsPanel(graphics);
			paintTaskItems(graphics);
		}
		paintGameMenuBackground(graphics);
	}

	/**
	 * Each stage has three frames in the sheet, and the title uses the middle one: for example,
	 * stage 2 gives frame 4.
	 */
	public void setStageTitle(int stageId) {
		stageTitleSprite.setFrame((stageId - 1) * 3 + 1);
	}

	public void paintStageTitle(Graphics graphics) {
		if (menuSlider.getState() == 0) {
			return;
		}
		int x = ScreenConfig.halfWidth;
		int y = menuSlider.getY();
		stageTitleSprite.paint(graphics, x, y);
		stageTitleSprite.nextStep();
	}

	public void paintSlotNumber(Graphics graphics, int world, int level) {
		int worldIndex = world - 1;
		String name = Config.stageNames[worldIndex][level - 1];
		int centerX = ScreenConfig.halfWidth;
		int titleY = 41;
		int x = centerX;
		int y = titleY - 13;
		int color = levelColors[worldIndex];
		int shadowColor = levelShadowColors[0];
		// Frame 18 of the title sheet is drawn at y 41, and the name 13 px above it with anchor 65
		// (baseline, centre).
		stageTitleSprite.paintFrame(graphics, 18, 0, ScreenConfig.halfWidth, 41);
		DrawUtil.drawShadowString(graphics, name, x, y, color, shadowColor, 65);
	}

	public void showStageName() {
		setStageNamePhase((byte) 1);
	}

	/**
	 * Uses the current world's three frames: base plays in, base+1 holds for 15 updates, base+2
	 * plays out.
	 */
	private void setStageNamePhase(byte stageNamePhase) {
		int base = (StageController.getInstance().worldId - 1) * 3;
		switch (stageNamePhase) {
		case 1:
			stageNameSprite.setFrame(base);
			stageNameShowing = true;
			break;
		case 2:
			stageNameSprite.setFrame(base + 1);
			stageNameTimer = 15;
			break;
		case 3:
			stageNameSprite.setFrame(base + 2);
			break;
		default:
			break;
		}
		this.stageNamePhase = stageNamePhase;
	}

	/**
	 * The sprite advances on every call; phases 1 and 3 end when their frame reaches its last
	 * step.
	 */
	public void updateStageName() {
		if (!stageNameShowing) {
			return;
		}
		switch (stageNamePhase) {
		case 1:
			if (stageNameSprite.isLastStep()) {
				setStageNamePhase((byte) 2);
			}
			break;
		case 2:
			stageNameTimer--;
			if (stageNameTimer <= 0) {
				setStageNamePhase((byte) 3);
			}
			break;
		case 3:
			if (stageNameSprite.isLastStep()) {
				stageNameShowing = false;
			}
			break;
		default:
			break;
		}
		stageNameSprite.nextStep();
	}

	public void paintStageName(Graphics graphics) {
		if (!stageNameShowing) {
			return;
		}
		int x = ScreenConfig.halfWidth;
		int y = ScreenConfig.halfHeight - 32;
		stageNameSprite.paint(graphics, x, y);
	}

	/**
	 * Draws the menu background at the panel's y, 16 px higher on screen type 10, and fills the
	 * rest down to the bottom with a flat colour.
	 */
	private void paintGameMenuBackground(Graphics graphics) {
		if (panelSlider.getState() == 0) {
			return;
		}
		int x = ScreenConfig.halfWidth;
		int unused = 0;
		int y;
		if (ScreenConfig.resolutionIndex == 10) {
			y = panelSlider.getY() - 16;
		} else if (ScreenConfig.resolutionIndex == 13) {
			y = panelSlider.getY();
		} else {
			y = panelSlider.getY();
		}
		graphics.drawImage(gameMenuBg, x, y, 17);
		int fillY = y + gameMenuBg.getHeight();
		int fillHeight = ScreenConfig.screenHeight - y;
		graphics.setColor(2966865);
		graphics.fillRect(0, fillY, ScreenConfig.screenWidth, fillHeight);
	}

	private void paintGameMenuItems(Graphics graphics) {
		if (panelSlider.getState() == 0) {
			return;
		}
		paintGameMenuList(graphics);
	}

	public void paintMenuArrows(Graphics graphics, int leftX, int rightX, int y) {
		menuLeftArrow.paint(graphics, leftX, y, 0);
		menuRightArrow.paint(graphics, rightX, y, 0);
	}

	public void paintOptionArrows(Graphics graphics, int leftX, int rightX, int y) {
		optionLeftArrow.paint(graphics, leftX, y, 0);
		optionRightArrow.paint(graphics, rightX, y, 0);
	}

	public void paintArrowPair(Graphics graphics, int leftX, int rightX, int y, boolean showLeft,
			boolean showRight) {
		if (showLeft) {
			listLeftArrow.paint(graphics, leftX, y, 0);
		}

		if (showRight) {
			listRightArrow.paint(graphics, rightX, y, 0);
		}
	}

	/**
	 * With centerX at the screen centre, the arrows sit 4 px in from each edge; on screen type 13
	 * each moves 55 px further in.
	 */
	public void paintBigArrows(Graphics graphics, int centerX, int centerY, boolean showLeft, boolean showRight) {
		int halfSpan = ScreenConfig.halfWidth - 4;
		int unusedLeft = centerX - halfSpan;
		int unusedRight = centerX + halfSpan;
		int unusedY = centerY;
		int leftX;
		int rightX;
		int y;
		if (ScreenConfig.resolutionIndex == 13) {
			int span = ScreenConfig.halfWidth - 4;
			leftX = centerX - span + 55;
			rightX = centerX + span - 55;
			y = centerY;
		} else {
			int span = ScreenConfig.halfWidth - 4;
			leftX = centerX - span;
			rightX = centerX + span;
			y = centerY;
		}
		if (showLeft) {
			leftArrow.paint(graphics, leftX, y, 0);
		}
		if (showRight) {
			rightArrow.paint(graphics, rightX, y, 0);
		}
	}

	private void startLoading() {
		loadProgress = 0;
	}

	private void loadDataFiles() {
		if (!dataLoaded) {
			loadPlayerData();
			loadConfig();
			dataLoaded = true;
		}
	}

	private void loadHero() {
		if (!heroLoaded) {
			Hero.captureInputState();
			dialog.initMenus();
			heroLoaded = true;
		}
	}

	private void loadInterface() {
		if (!uiLoaded) {
			createStatusBar();
			createSliders();
			loadArrows();
			uiLoaded = true;
		}
	}

	/**
	 * Runs one step per frame. The order matters: SaveData loads at 50 before loadSaveSlots reads
	 * it at 80, and the menus are built at 90 before finishLoading resets mainMenu. Because of the
	 * flags, repeated passes skip the data, hero and interface steps.
	 */
	private void updateInit() {
		if (loadProgress != 100) {
			switch (loadProgress) {
			case 0:
				SoundManager.getInstance().reset();
				break;
			case 5:
				if (Config.keyMode) {
					SoundManager.getInstance().load(0);
					SoundManager.getInstance().setVolume(SaveData.optionLevel);
				}
				break;
			case 10:
				loadDataFiles();
				break;
			case 20:
				loadHero();
				break;
			case 30:
				loadInterface();
				break;
			case 40:
				RoadCrossingScene.getInstance().loadSprites();
				break;
			case 50:
				SaveData.getInstance().load();
				break;
			case 55:
				loadMenuImages();
				break;
			case 65:
				loadOptionImages();
				break;
			case 70: {
				// The upper cloud band starts at y 190, or 210 on screen type 13.
				int top = 190;
				if (ScreenConfig.resolutionIndex == 13) {
					top = 210;
				}
				upperBackdrop = CloudBackground.createSingle(top);
				lowerBackdrop = CloudBackground.createDefault();
				break;
			}
			case 80:
				loadSaveSlots();
				break;
			case 90:
				initMenus();
				break;
			default:
				break;
			}
			loadProgress += 5;
		} else {
			finishLoading();
		}
	}

	public void paintInit(Graphics graphics) {
		DrawUtil.clearScreen(graphics);
		paintProgressFrame(graphics, loadProgress);
	}

	/**
	 * The first pass goes to the fade-in (state 23) and starts music slot 0. Later passes go
	 * straight to the main menu with its cursor reset.
	 */
	private void finishLoading() {
		if (!introShown) {
			setState((byte) 23);
			introShown = true;
			SoundManager.getInstance().play(0, -1);
		} else {
			mainMenu.reset();
			setState((byte) 5);
		}
	}

	/**
	 * A 120 px bar, 2 px high, centred 52 px above the bottom edge. The filled width is
	 * 120*progress/100: for example, progress 55 fills 66 px.
	 */
	private void paintProgressFrame(Graphics graphics, int progress) {
		int v0 = 120;
		int v5 = 2;
		int v0_2 = v0 * progress / 100;
		int v11 = 2;
		int v4 = 11305563;
		int v5_2 = 14996656;
		int v7 = (ScreenConfig.screenWidth - v0) / 2;
		int v8 = ScreenConfig.screenHeight - 52;
		graphics.setColor(v4);
		graphics.fillRect(v7, v8, v0, v5);
		graphics.setColor(v5_2);
		graphics.fillRect(v7, v8, v0_2, v11);
	}

	private void startFadeIn() {
		RoadCrossingScene.getInstance().requestStart();
	}

	/**
	 * Moves on once the scene reports running or the left soft key is pressed. Phase 8, and
	 * devices without the logo fade, go straight to the main menu.
	 */
	private void updateFadeIn() {
		RoadCrossingScene.getInstance().update();
		if (RoadCrossingScene.getInstance().isRunning() || isLeftSoftPressed()) {
			if (ScreenConfig.phase == 8) {
				setState((byte) 5);
			} else if (ScreenConfig.logoFade) {
				setState((byte) 24);
			} else {
				setState((byte) 5);
			}
		}
	}

	private void paintFadeIn(Graphics graphics) {
		upperBackdrop.paint(graphics);
		paintCover(graphics);
		lowerBackdrop.paint(graphics);
		RoadCrossingScene.getInstance().paint(graphics);
		paintButton(graphics, (byte) 1, (byte) 3);
	}

	private void startFadeOut() {
		logoFade.setAlpha(0);
	}

	/**
	 * Alpha rises by 20 per frame from 0, so it passes 255 on the 13th update (260) and the main
	 * menu opens.
	 */
	private void updateFadeOut() {
		int alpha = logoFade.getAlpha();
		alpha += 20;
		logoFade.setAlpha(alpha);
		if (logoFade.getAlpha() >= 255) {
			setState((byte) 5);
			mainMenu.reset();
		}
		RoadCrossingScene.getInstance().update();
	}

	private void paintFadeOut(Graphics graphics) {
		upperBackdrop.paint(graphics);
		paintCover(graphics);
		lowerBackdrop.paint(graphics);
		logoFade.drawAt(graphics, ScreenConfig.halfWidth, logoY, 17);
		RoadCrossingScene.getInstance().paint(graphics);
	}

	/**
	 * Restarts music slot 0 on entry, but only when SoundManager reports sound playing.
	 */
	private void loadMainMenuState() {
		if (SoundManager.getInstance().isPlaying()) {
			SoundManager.getInstance().play(0, -1);
		}
	}

	/**
	 * While a confirmation or notice is open, the cursor stays still. Confirming a new game clears
	 * saved progress and starts the story (state 7); right soft cancels only the new-game
	 * question.
	 */
	private void updateMainMenu() {
		if (keyInput.isPressed(Keys.DOWN)) {
			if (!noSaveNotice && !confirmNewGame) {
				mainMenu.advance(1);
			}
		} else if (keyInput.isPressed(Keys.UP)) {
			if (!noSaveNotice && !confirmNewGame) {
				mainMenu.retreat(1);
			}
		} else if (isLeftSoftPressed()) {
			if (confirmNewGame) {
				confirmNewGame = false;
				SaveData.getInstance().clearProgress();
				setState((byte) 7);
			} else if (noSaveNotice) {
				noSaveNotice = false;
			} else {
				menuLeftArrow.trigger(17);
				menuRightArrow.trigger(0);
				okButton.trigger(0);
			}
		} else if (isRightSoftPressed() && confirmNewGame) {
			confirmNewGame = false;
		}
		RoadCrossingScene.getInstance().update();
	}

	private void paintMainMenu(Graphics graphics) {
		paintMainBackground(graphics);
		if (confirmNewGame || noSaveNotice) {
			dialog.renderMenu(graphics);
		}
		paintButton(graphics, (byte) 1, (byte) 1);
		if (confirmNewGame) {
			paintButton(graphics, (byte) 2, (byte) 2);
		}
	}

	/**
	 * Layers from back to front: clear, upper clouds, cover, lower clouds, road scene, logo, then
	 * menu rows.
	 */
	private void paintMainBackground(Graphics graphics) {
		DrawUtil.clearScreen(graphics);
		upperBackdrop.paint(graphics);
		paintCover(graphics);
		lowerBackdrop.paint(graphics);
		RoadCrossingScene.getInstance().paint(graphics);
		paintGameLogo(graphics);
		paintMainMenuItems(graphics, false);
	}

	private void paintCover(Graphics graphics) {
		graphics.drawImage(coverImage, ScreenConfig.halfWidth, ScreenConfig.screenHeight, 33);
	}

	public void paintMainMenuItems(Graphics graphics, boolean belowLogo) {
		RingWindow menu = this.mainMenu;
		int rowHeight = 34;
		int centerX = ScreenConfig.halfWidth;
		int top = 32;
		if (belowLogo) {
			top = logoY + logoImage.getHeight();
		}
		// Centres the visible rows vertically around a point from dialog.centerY, then moves them
		// 35 px down, or 40 on screen type 13.
		int y = 35 + top + dialog.centerY(top) - menu.getWindowSize() * rowHeight / 2;
		if (ScreenConfig.resolutionIndex == 13) {
			y = 40 + top + dialog.centerY(top) - menu.getWindowSize() * rowHeight / 2;
		}
		paintMenuList(graphics, menu, mainMenuLabels, mainMenuItems, centerX, y, rowHeight, true, 8);
		paintMenuCursor(graphics, menu, centerX, y, rowHeight, 53, 16);
	}

	public void paintGameMenuList(Graphics graphics) {
		RingWindow menu = this.gameMenu;
		int rowHeight = 18;
		int centerX = ScreenConfig.halfWidth;
		int unused = 0;
		int y;
		if (ScreenConfig.resolutionIndex == 10) {
			y = panelSlider.getY() + 32;
		} else if (ScreenConfig.resolutionIndex == 11) {
			y = panelSlider.getY() + 48;
		} else {
			y = panelSlider.getY() + 48;
		}
		paintMenuList(graphics, menu, gameMenuLabels, gameMenuItems, centerX, y, rowHeight, false, 0);
		paintMenuCursor(graphics, menu, centerX, y, rowHeight, 38, 8);
	}

	/**
	 * Draws only the rows in the menu's window; each row's item picks its label cell, and
	 * labelOffset moves the label below the border.
	 */
	private void paintMenuList(Graphics graphics, RingWindow menu, TileSheet labels, byte[] items, int x, int y,
			int rowHeight, boolean withBorder, int labelOffset) {
		int first = menu.getWindowStart();
		int last = menu.getWindowEnd();
		for (int i = first; i <= last; i++) {
			int rowY = y + (i - first) * rowHeight;
			byte item = items[i];
			if (withBorder) {
				menuItemBorder.paintFrame(graphics, 0, 0, x, rowY);
			}
			labels.drawFrame(graphics, item, 0, x, rowY + labelOffset, 17);
		}
	}

	/**
	 * Places the cursor arrows on the selected row's position within the window, halfSpan px to
	 * each side of x.
	 */
	private void paintMenuCursor(Graphics graphics, RingWindow menu, int x, int y, int rowHeight, int halfSpan,
			int offset) {
		int first = menu.getWindowStart();
		paintMenuArrows(graphics, x - halfSpan, x + halfSpan, y + offset + (menu.getHead() - first) * rowHeight);
	}

	/**
	 * Starting a new game over an existing save asks for confirmation first, and continuing
	 * without a save shows a notice.
	 */
	public void selectMainMenuItem() {
		int selected = mainMenu.getHead();
		switch (mainMenuItems[selected]) {
		case 0:
			if (saveRecord.loaded) {
				dialog.setText(
						"\u5f00\u59cb\u6e38\u620f\u4f1a\u6e05\u7a7a\u6240\u6709\u8bb0\u5f55\uff0c\u662f\u5426\u7ee7\u7eed\uff1f");
				confirmNewGame = true;
				break;
			}
			setState((byte) 7);
			break;
		case 1:
			openOptions(false);
			break;
		case 2:
			openHelp(false);
			break;
		case 3:
			openAbout();
			break;
		case 4:
			openExit();
			break;
		case 5:
			openGameCenter();
			break;
		case 6:
			if (saveRecord.loaded) {
				continueGame();
				break;
			}
			noSaveNotice = true;
			dialog.setText("\u5f00\u59cb\u6e38\u620f\u540e\u624d\u80fd\u7ee7\u7eed\u6e38\u620f\u3002");
			break;
		default:
			break;
		}
	}

	public void openGameCenter() {
		launchGameCenter();
	}

	/**
	 * Reads the GameCenterUrl app property and does nothing when it is not set.
	 */
	private void launchGameCenter() {
		String url = MainMidlet.getInstance().getAppProperty("GameCenterUrl");
		if (url != null) {
			UrlOpener.getInstance().openUrl(MainMidlet.getInstance(), url);
		}
	}

	/**
	 * Stores the stage to show first, then enters state 18, which loads the stage-menu art before
	 * state 6.
	 */
	public void setPendingMenu(int mode) {
		pendingMode = (byte) mode;
		setState((byte) 18);
	}

	/**
	 * fromGame is set before setState because the options entry step reads it.
	 */
	public void openOptions(boolean fromGame) {
		this.fromGame = fromGame;
		setState((byte) 9);
	}

	public void openHelp(boolean fromGame) {
		this.fromGame = fromGame;
		setState((byte) 10);
	}

	public void openAbout() {
		setState((byte) 11);
	}

	private void openExit() {
		setState((byte) 13);
	}

	/**
	 * Saves the options before the app exits.
	 */
	public void exitGame() {
		endSession();
		SoundManager.getInstance().reset();
		MainMidlet.getInstance().exit();
	}

	public void restartLoading() {
		setState((byte) 4);
	}

	public void returnToMenu() {
		setState((byte) 5);
	}

	/**
	 * Text area 8 px from each side, from 4 px below the story image to 4 px above the 24 px
	 * button row.
	 */
	private Rect getStoryRect() {
		int x = 8;
		int width = ScreenConfig.screenWidth - x * 2;
		int y = storyImage.getHeight() + 4;
		int height = ScreenConfig.screenHeight - y - (getButtonHeight() + 4);
		return new Rect(x, y, width, height);
	}

	public void showStoryText(String text) {
		Rect rect = getStoryRect();
		dialog.groupECursor = dialog.groupEMenu.layout(text, rect.width);
		dialog.setColorAndAlign(13817245, 3750201, (byte) 0);
		dialog.layout(dialog.groupECursor, rect);
	}

	private void loadStoryState() {
		loadStoryImage();
		showStoryText(Config.storyPages[0]);
	}

	/**
	 * The left soft key starts the next effect with event 30 and values {1, 1}.
	 */
	private void updateStoryState() {
		dialog.update();
		if (isLeftSoftPressed()) {
			Position event = new Position(30);
			event.values = new int[2];
			event.values[0] = 1;
			event.values[1] = 1;
			nextButton.start(event);
		}
	}

	private void paintStoryState(Graphics graphics) {
		DrawUtil.clearScreen(graphics);
		graphics.drawImage(storyImage, ScreenConfig.halfWidth, 0, 17);
		dialog.renderAll(graphics);
		if (ScreenConfig.storyFade && ScreenConfig.phase != 6) {
			paintStoryFades(graphics);
		}
		paintButton(graphics, (byte) 1, (byte) 3);
	}

	/**
	 * Phase 1 lays out the last story page in the title box over the whole screen, starting at its
	 * far end. Phase 2 puts the logo at the bottom edge.
	 */
	private void setCreditsPhase(byte creditsPhase) {
		switch (creditsPhase) {
		case 1: {
			String text = Config.storyPages[Config.storyPages.length - 1];
			int width = Dialog.getMenuWidth();
			dialog.groupECursor = dialog.groupEMenu.layout(text, width);
			dialog.setColorAndAlign(13817245, 3750201, (byte) 0);
			dialog.titleBox.applyRange(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
			dialog.titleBox.setItem(dialog.groupECursor);
			dialog.titleBox.moveToFarEnd();
			break;
		}
		case 2:
			creditsY = (short) ScreenConfig.screenHeight;
			break;
		default:
			break;
		}
		this.creditsPhase = creditsPhase;
	}

	private void startTransition() {
		logoPlayer = new DoorAnimation();
		setCreditsPhase((byte) 1);
	}

	private void updateTransition() {
		switch (creditsPhase) {
		case 1:
			scrollCreditsText();
			break;
		case 2:
			scrollCreditsLogo();
			break;
		default:
			break;
		}
	}

	/**
	 * Scrolls 2 px per frame, 4 with down held; holding up gives +2, so it scrolls back. Phase 2
	 * starts once the text has scrolled past the start.
	 */
	private void scrollCreditsText() {
		int step = -2;
		if (keyInput.isHeld(Keys.DOWN)) {
			step -= 2;
		} else if (keyInput.isHeld(Keys.UP)) {
			step += 4;
		}
		dialog.titleBox.shift(step);
		if (dialog.titleBox.fitsBeforeStart()) {
			setCreditsPhase((byte) 2);
		}
	}

	/**
	 * The logo scrolls up the same way and stops at creditsStopY. After that, any key or any touch
	 * reloads through state 4.
	 */
	private void scrollCreditsLogo() {
		if (creditsY > creditsStopY) {
			int step = -2;
			if (keyInput.isHeld(Keys.DOWN)) {
				step -= 2;
			} else if (keyInput.isHeld(Keys.UP)) {
				step += 4;
			}
			creditsY += step;
			if (creditsY <= creditsStopY) {
				creditsY = creditsStopY;
			}
		} else if (keyInput.isAnyKeyPressed() || isTouched(100L)) {
			logoPlayer = null;
			setState((byte) 4);
		}
	}

	/**
	 * During the text, the stage is drawn underneath only when storyFade is on.
	 */
	private void paintTransition(Graphics graphics) {
		switch (creditsPhase) {
		case 1:
			if (ScreenConfig.storyFade) {
				StageController.getInstance().drawPlaying(graphics);
			}
			Dialog.drawPanel(graphics, 0, creditsShade);
			dialog.renderAll(graphics);
			break;
		case 2:
			DrawUtil.fillScreen(graphics, 16777215);
			logoPlayer.paintStaticDoor(graphics, ScreenConfig.halfWidth, creditsY);
			break;
		default:
			break;
		}
	}

	private void loadExitState() {
		dialog.setText("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f");
	}

	/**
	 * Left soft exits the app; right soft fires the no effect with event 9.
	 */
	private void updateExit() {
		if (isLeftSoftPressed()) {
			exitGame();
		} else if (isRightSoftPressed()) {
			noButton.trigger(9);
		}
		RoadCrossingScene.getInstance().update();
	}

	private void paintExit(Graphics graphics) {
		paintMainBackground(graphics);
		dialog.renderMenu(graphics);
		paintButton(graphics, (byte) 1, (byte) 1);
		paintButton(graphics, (byte) 2, (byte) 2);
	}

	// side 1 is the left soft key and 2 the right one, unless the device swaps them
	public void paintButton(Graphics graphics, byte side, byte kind) {
		// The left slot is centred 33 px from the left edge and 36 px wide; the right slot is 33
		// px from the right edge and 40 px wide. Unknown sides or kinds draw nothing.
		int x;
		int width;
		switch (side) {
		case 1:
			if (ScreenConfig.swapSoftKeys) {
				x = ScreenConfig.screenWidth - 33;
				width = 40;
				break;
			}
			x = 33;
			width = 36;
			break;
		case 2:
			if (ScreenConfig.swapSoftKeys) {
				x = 33;
				width = 36;
				break;
			}
			x = ScreenConfig.screenWidth - 33;
			width = 40;
			break;
		default:
			return;
		}
		int y = ScreenConfig.screenHeight - 0;
		Effect button;
		switch (kind) {
		case 1:
			button = this.okButton;
			break;
		case 2:
			button = noButton;
			break;
		case 3:
			button = nextButton;
			break;
		case 4:
			button = backButton;
			break;
		default:
			return;
		}
		button.paint(graphics, x, y, width);
	}

	public Effect getButton(byte kind) {
		Effect button = null;
		switch (kind) {
		case 1:
			button = okButton;
			break;
		case 2:
			button = noButton;
			break;
		case 3:
			button = nextButton;
			break;
		case 4:
			button = backButton;
			break;
		default:
			break;
		}
		return button;
	}

	private int getButtonHeight() {
		return 24;
	}

	public void paintGameLogo(Graphics graphics) {
		if (logoImage != null) {
			graphics.drawImage(logoImage, ScreenConfig.halfWidth, logoY, 17);
		}
	}

	/**
	 * Draws the gradient at the top of the story text and again ending at its bottom edge, with
	 * the last argument true.
	 */
	public void paintStoryFades(Graphics graphics) {
		Rect rect = getStoryRect();
		int top = rect.y;
		int bottom = rect.y + rect.height - statusBar.getHeight();
		statusBar.paint(graphics, 0, top, ScreenConfig.screenWidth, false);
		statusBar.paint(graphics, 0, bottom, ScreenConfig.screenWidth, true);
	}

	// Touch zones for the soft keys and screen buttons
	public boolean isTouched(long key) {
		// Zones: left and right soft are 52x27 px at the bottom corners, 101 is a 42x20 px box at
		// the bottom centre, 102 is the map icon, and 100 is any press. Returns false when touch
		// is off or nothing is pressed.
		if (!ScreenConfig.touchEnabled) {
			return false;
		}
		boolean touched = false;
		if (pointerInput.isPressed()) {
			if (key == Keys.SOFT_LEFT) {
				if (pointerInput.isInside(0, ScreenConfig.screenHeight - 27, 52, 27)) {
					touched = true;
				}
			} else if (key == Keys.SOFT_RIGHT) {
				if (pointerInput.isInside(ScreenConfig.screenWidth - 52, ScreenConfig.screenHeight - 27, 52, 27)) {
					touched = true;
				}
			} else if (key == 101L) {
				if (pointerInput.isInside(ScreenConfig.halfWidth - 21, ScreenConfig.screenHeight - 20, 42, 20)) {
					touched = true;
				}
			} else if (key == 102L) {
				if (pointerInput.isInside(StageController.mapIconX, StageController.mapIconY, 42, 20)) {
					touched = true;
				}
			} else if (key == 100L) {
				touched = true;
			}
		}
		return touched;
	}

	public boolean isLeftSoftTouched() {
		return isTouched(Keys.SOFT_LEFT);
	}

	public boolean isRightSoftTouched() {
		return isTouched(Keys.SOFT_RIGHT);
	}

	/**
	 * Config.stageJumps holds a world and level pair for each row of the jump menu.
	 */
	public void jumpToStage() {
		int selected = jumpMenu.getHead();
		byte world = Config.stageJumps[selected][0];
		byte level = Config.stageJumps[selected][1];
		StageController.getInstance().enterFreshLevel(world, level);
	}

	/**
	 * Reads the player state and slots 1 to 5, then closes the store.
	 */
	private void loadSaveSlots() {
		saveRecord = SaveData.getInstance().getPlayerState();
		for (int i = 0; i < saveSlots.length; i++) {
			saveSlots[i] = SaveData.getInstance().getSlot((short) (i + 1));
		}
		SaveData.getInstance().closeStore();
	}

	public static SaveSlot[] loadStageSlots() {
		SaveSlot[] slots = new SaveSlot[3];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = SaveData.getInstance().getSlot((short) (i + 1));
		}
		return slots;
	}

	/**
	 * Always divides by 3, so it matches the three-slot array of loadStageSlots: for example, 100,
	 * 50 and 0 give 50.
	 */
	public static int averageCompletion(SaveSlot[] slots) {
		int total = 0;
		for (int i = 0; i < slots.length; i++) {
			total += slots[i].hp;
		}
		return total / 3;
	}

	/**
	 * The saved record's flags field gives the world id and its level field the level.
	 */
	public void continueGame() {
		short worldId = saveRecord.flags;
		short levelId = saveRecord.level;
		StageController.getInstance().enterFreshLevel(worldId, levelId);
	}

	private void setScore(int score) {
		this.score = score;
		scoreDigits = ErrorLog.toDigits(this.score, 4);
	}

	private void setPlayTime(long playTime) {
		this.playTime = playTime;
		long[] parts = ErrorLog.splitTime(this.playTime);
		// Packs two parts of the split time into four digits as parts[3]*100 + parts[2].
		timeDigits = ErrorLog.toDigits((int) (parts[3] * 100L + parts[2]), 4);
	}

	/**
	 * All four buttons share one sprite and use frame pairs 0/1, 2/3, 4/5 and 6/7. Each is
	 * attached to the TaskQueue that render runs every frame.
	 */
	public void loadButtons() {
		MediaResource[] resources = new ResourceArchive("/r1", false)
				.loadResources(new String[] { "button.png", "button.sprite" });
		Image image = resources[0].toImage();
		SpriteSheet sheet = new SpriteSheet(resources[1]);
		Sprite sprite = new Sprite(image, sheet);
		TaskQueue queue = TaskQueue.getInstance();
		okButton = new Effect(sprite, 0, 1, false);
		noButton = new Effect(sprite, 2, 3, false);
		nextButton = new Effect(sprite, 4, 5, false);
		backButton = new Effect(sprite, 6, 7, false);
		okButton.attach(queue);
		noButton.attach(queue);
		nextButton.attach(queue);
		backButton.attach(queue);
	}

	/**
	 * Each arrow pair shares a sprite and frames, and the two sides differ in the last constructor
	 * flag. Every effect is attached to the TaskQueue.
	 */
	public void loadArrows() {
		MediaResource[] resources = new ResourceArchive("/r1", false).loadResources(
				new String[] { "smallArrow.png", "smallArrow.sprite", "bigArrow.png", "bigArrow.sprite" });
		Image image = resources[0].toImage();
		SpriteSheet sheet = new SpriteSheet(resources[1]);
		Sprite smallArrow = new Sprite(image, sheet);
		Image bigImage = resources[2].toImage();
		SpriteSheet bigSheet = new SpriteSheet(resources[3]);
		Sprite bigArrow = new Sprite(bigImage, bigSheet);
		TaskQueue queue = TaskQueue.getInstance();
		menuLeftArrow = new Effect(smallArrow, 0, 1, true);
		menuRightArrow = new Effect(smallArrow, 0, 1, false);
		menuLeftArrow.attach(queue);
		menuRightArrow.attach(queue);
		optionLeftArrow = new Effect(smallArrow, 0, 1, true);
		optionRightArrow = new Effect(smallArrow, 0, 1, false);
		optionLeftArrow.attach(queue);
		optionRightArrow.attach(queue);
		listLeftArrow = new Effect(smallArrow, 2, 0, false);
		listRightArrow = new Effect(smallArrow, 2, 0, true);
		listLeftArrow.attach(queue);
		listRightArrow.attach(queue);
		leftArrow = new Effect(bigArrow, 0, 1, false);
		rightArrow = new Effect(bigArrow, 0, 1, true);
		leftArrow.attach(queue);
		rightArrow.attach(queue);
	}

	/**
	 * Skipped for levels 2 and 3 of worlds 4 and 5. Every image and sprite is built only when
	 * missing.
	 */
	public static void loadOptionImages() {
		byte worldId = StageController.getInstance().worldId;
		byte levelId = StageController.getInstance().levelId;
		if (worldId == 4 && levelId == 2 || worldId == 4 && levelId == 3 || worldId == 5 && levelId == 2
				|| worldId == 5 && levelId == 3) {
			return;
		}
		ResourceArchive archive = new ResourceArchive("/r1", false);
		MediaResource[] resources = archive.loadResources(new String[] { "help.png", "about.png", "option.png",
				"optionText.png", "optionSymbol.png", "optionSymbol.sprite" });
		if (helpImage == null) {
			helpImage = resources[0].toImage();
		}
		if (aboutImage == null) {
			aboutImage = resources[1].toImage();
		}
		if (optionImage == null) {
			optionImage = resources[2].toImage();
		}
		if (optionText == null) {
			optionText = TileSheet.fromCellCount(resources[3].toImage(), 2, 1);
		}
		if (volumeMaxIcon == null) {
			Image image = resources[4].toImage();
			SpriteSheet sheet = new SpriteSheet(resources[5]);
			volumeMaxIcon = new Sprite(image, sheet);
			volumeMinIcon = new Sprite(image, sheet);
			volumeRightArrow = new Sprite(image, sheet);
			volumeLeftArrow = new Sprite(image, sheet);
			vibrateRightIcon = new Sprite(image, sheet);
			vibrateLeftIcon = new Sprite(image, sheet);
		}
	}

	public static void releaseAboutImage() {
		aboutImage = null;
	}

	public static void loadStoryImage() {
		String[] names = { "juQingTu.png" };
		MediaResource[] resources = new ResourceArchive("/r1", false).loadResources(names);
		if (storyImage == null) {
			storyImage = resources[0].toImage();
		}
	}

	public static void releaseStoryImage() {
		storyImage = null;
	}

	/**
	 * The logo fade sprite is made only before the intro has run, and only when the device enables
	 * the logo fade. zhishiImage is reloaded on every call.
	 */
	public void loadMenuImages() {
		ResourceArchive archive = new ResourceArchive("/r1", false);
		MediaResource[] resources = archive.loadResources(new String[] { "cover.png" });
		if (coverImage == null) {
			coverImage = resources[0].toImage();
		}
		MediaResource[] menuResources = archive.loadResources(new String[] { "gameLogo.png", "mainMenu.png",
				"menuItemBorder.png", "menuItemBorder.sprite", "board.png", "board.sprite", "upArrow.png", "nums.png",
				"zhishi.png" });
		if (logoImage == null) {
			logoImage = menuResources[0].toImage();
			if (!introShown && logoFade == null && ScreenConfig.logoFade) {
				logoFade = ImageSprite.createFromImage(logoImage);
			}
		}
		if (mainMenuLabels == null) {
			mainMenuLabels = TileSheet.fromCellCount(menuResources[1].toImage(), 7, 1);
		}
		if (menuItemBorder == null) {
			Image image = menuResources[2].toImage();
			SpriteSheet sheet = new SpriteSheet(menuResources[3]);
			menuItemBorder = new Sprite(image, sheet);
		}
		if (ActionBar.canvas == null) {
			Image image = menuResources[4].toImage();
			SpriteSheet sheet = new SpriteSheet(menuResources[5]);
			ActionBar.canvas = new Sprite(image, sheet);
		}
		if (upArrowImage == null) {
			upArrowImage = menuResources[6].toImage();
		}
		if (numberFont == null) {
			numberFont = TileSheet.fromCellCount(menuResources[7].toImage(), 1, 13);
		}
		zhishiImage = menuResources[8].toImage();
	}

	/**
	 * numberFont, ActionBar.canvas and zhishiImage are kept, so later screens can still draw with
	 * them.
	 */
	public void releaseMenuImages() {
		coverImage = null;
		logoImage = null;
		logoFade = null;
		mainMenuLabels = null;
		menuItemBorder = null;
		upArrowImage = null;
	}

	public void loadStageNameImages() {
		MediaResource[] resources = new ResourceArchive("/r1", false)
				.loadResources(new String[] { "stageName.png", "stageName.sprite" });
		if (stageNameSprite == null) {
			Image image = resources[0].toImage();
			SpriteSheet sheet = new SpriteSheet(resources[1]);
			stageNameSprite = new Sprite(image, sheet);
			stageTitleSprite = new Sprite(image, sheet);
		}
	}

	public void releaseStageNameImages() {
		stageNameSprite = null;
		stageTitleSprite = null;
	}

	public void releaseStageMenuImages() {
		percentDigits = null;
		wanChengDuSprite = null;
		tongJiPanel = null;
		taskPanel = null;
		tongJiItems = null;
		taskItems = null;
	}

	/**
	 * Loaded from archive /r12; the label sheet has 9 cells, one per game-menu entry id.
	 */
	public void loadGameMenuImages() {
		MediaResource[] resources = new ResourceArchive("/r12", false)
				.loadResources(new String[] { "gameMenuBg.png", "gameMenu.png" });
		if (gameMenuBg == null) {
			gameMenuBg = resources[0].toImage();
		}
		if (gameMenuLabels == null) {
			gameMenuLabels = TileSheet.fromCellCount(resources[1].toImage(), 9, 1);
		}
	}

	public void releaseGameMenuImages() {
		gameMenuBg = null;
		gameMenuLabels = null;
	}

	private void createBackBuffer() {
		if (backBuffer == null) {
			backBuffer = Image.createImage(ScreenConfig.screenWidth, ScreenConfig.screenHeight);
			backBufferGraphics = backBuffer.getGraphics();
		}
	}

	/**
	 * The whole state is drawn into the buffer, then copied at the top-left corner (anchor 20).
	 */
	private void paintBackBuffer(Graphics graphics) {
		paintState(backBufferGraphics);
		graphics.drawImage(backBuffer, 0, 0, 20);
	}

	// The event is posted once the slider has moved fully out
	public static final void registerSliderEvent(ChoicePanel slider, byte eventId) {
		// A second registration for the same slider replaces the first.
		Position event = new Position(eventId);
		pendingEvents.put(slider, event);
	}

	public static final void setSliderRange(ChoicePanel slider, int from, int to) {
		slider.setOrigin(from, to);
	}

	/**
	 * Moves the slider like updateSliderState, and on slides out checks whether a registered event
	 * should fire.
	 */
	public static final void updateSlider(ChoicePanel slider) {
		switch (slider.getState()) {
		case 2:
		case 4:
			slider.moveAlongAxis(true, (byte) 1);
			break;
		case 3:
		case 5:
			slider.moveAlongAxis(true, (byte) 0);
			fireSliderEvent(slider);
			break;
		case 6:
		case 8:
			slider.moveAlongAxis(false, (byte) 1);
			break;
		case 7:
		case 9:
			slider.moveAlongAxis(false, (byte) 0);
			fireSliderEvent(slider);
			break;
		default:
			break;
		}
	}

	/**
	 * The event is dispatched once the slider reaches state 0, then removed, so it cannot fire
	 * again.
	 */
	private static void fireSliderEvent(ChoicePanel slider) {
		if (slider.getState() == 0) {
			Position event = (Position) pendingEvents.get(slider);
			if (event != null) {
				TaskQueue.getInstance().dispatch(event);
				pendingEvents.remove(slider);
			}
		}
	}

	public static boolean isSliderShown(ChoicePanel slider) {
		return slider.getState() == 1;
	}

	private void createAnimation() {
		flashEffect = new LogoAnimation(2, 2000, 16748544);
		flashEffect.start();
		flashEffect.setFrameDuration(1, 16777215);
	}

	/**
	 * When the flash finishes, it is dropped and the logo state (16) starts.
	 */
	private void updateAnimation() {
		flashEffect.update();
		if (flashEffect.isFinished()) {
			flashEffect = null;
			setState((byte) 16);
		}
	}

	private void paintAnimation(Graphics graphics) {
		flashEffect.paint(graphics);
	}

	private void startLogo() {
		logoPlayer = new DoorAnimation();
	}

	/**
	 * When the logo ends, keyMode devices get the sound prompt (state 2); others go straight to
	 * loading through releaseSoundImages.
	 */
	private void updateLogo() {
		logoPlayer.update();
		if (logoPlayer.isFinished()) {
			logoPlayer = null;
			if (Config.keyMode) {
				setState((byte) 2);
			} else {
				releaseSoundImages();
			}
		}
	}

	private void paintLogo(Graphics graphics) {
		logoPlayer.paint(graphics, ScreenConfig.halfWidth, ScreenConfig.halfHeight);
	}

	/**
	 * Same drawing as the game-menu background, but following settingsSlider.
	 */
	public void paintSettingsBackground(Graphics graphics) {
		if (settingsSlider.getState() == 0) {
			return;
		}
		int x = ScreenConfig.halfWidth;
		int unused = 0;
		int y;
		if (ScreenConfig.resolutionIndex == 10) {
			y = settingsSlider.getY() - 16;
		} else if (ScreenConfig.resolutionIndex == 13) {
			y = settingsSlider.getY();
		} else {
			y = settingsSlider.getY();
		}
		graphics.drawImage(gameMenuBg, x, y, 17);
		int fillY = y + gameMenuBg.getHeight();
		int fillHeight = ScreenConfig.screenHeight - y;
		graphics.setColor(2966865);
		graphics.fillRect(0, fillY, ScreenConfig.screenWidth, fillHeight);
	}

	/**
	 * Slides settingsSlider up from the bottom edge to its end point, or 20 px lower on screen
	 * type 13, with a change of -4 per step.
	 */
	public void slideSettingsIn() {
		int bottom = ScreenConfig.screenHeight;
		settingsSlider.getEnd();
		int unusedA = 0;
		int unusedB = 0;
		int speed;
		int accel;
		int target;
		if (ScreenConfig.resolutionIndex == 13) {
			speed = -35;
			accel = -4;
			target = settingsSlider.getEnd() + 20;
		} else {
			speed = -35;
			accel = -4;
			target = settingsSlider.getEnd();
		}
		settingsSlider.slide(bottom, target, speed, accel, (byte) 8);
	}

	/**
	 * Uses the same type 13 shift, so the slide out starts where the slide in stopped.
	 */
	public void slideSettingsOut() {
		int from = settingsSlider.getEnd();
		int to = ScreenConfig.screenHeight;
		if (ScreenConfig.resolutionIndex == 13) {
			from = settingsSlider.getEnd() + 20;
		}
		settingsSlider.slide(from, to, 16, 16, (byte) 7);
	}
}
