/*
 * Drives the running game through the Phone harness to check boot, the title menu and every screen
 * it opens. boot() starts the game once and records the screen states it passes through; each test
 * then presses keys and reads the game's fields and methods by name, ending back on state 5, the
 * main menu. The tests share one game and one save, so their order matters. d_ leaves the volume
 * at 2 and sound off. i_ creates the save that j_ and k_ rely on. n_ turns sound back on, and o_
 * reads both settings back from storage.
 */
package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boot, the main menu and its screens in one shared game, in name order; each test ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Screen states seen during boot, in order, with each run of the same state stored once.
     */
    private static final List<Integer> BOOT = new ArrayList<>();

    @BeforeClass
    public static void boot() {
        Phone.start();
        // Boot gets at most 60 s to reach the main menu, polling every 50 ms.
        long end = System.currentTimeMillis() + 60000;
        while (Phone.state() != 5 && System.currentTimeMillis() < end) {
            int s = Phone.state();
            // A state is added only when it differs from the last one recorded, so 1,1,1,16 is
            // kept as [1, 16].
            if (BOOT.isEmpty() || BOOT.get(BOOT.size() - 1) != s) {
                BOOT.add(s);
            }
            // Boot halts on state 2 until the left soft key is pressed, so the loop presses it
            // while that state lasts.
            if (s == 2) {
                Phone.press(Phone.SOFT_LEFT);
            }
            Phone.sleep(50);
        }
        // The state at exit is appended, so a timeout leaves a list that does not end in 5 and
        // fails a_.
        BOOT.add(Phone.state());
        System.out.println("BOOT " + BOOT);
    }

    private static Object gs() {
        return Phone.screen();
    }

    private static int head() {
        return ((Number) Phone.call(Phone.get(gs(), "mainMenu"), "getHead")).intValue();
    }

    private static Object bar() {
        return Phone.call("ActionBar", "getInstance");
    }

    /** Waits for the board panel of options, help and about to finish opening. */
    private static void waitForBoard() {
        // Polls the action bar for up to 50 × 100 ms = 5 s until it reports state 1.
        for (int i = 0; i < 50 && ((Number) Phone.call(bar(), "getState")).intValue() != 1; i++) {
            Phone.sleep(100);
        }
        assertEquals(1, ((Number) Phone.call(bar(), "getState")).intValue());
    }

    @Test
    public void a_bootShowsLogosPromptLoadingIntroAndMenu() {
        // The whole boot path must match exactly; an extra or missing state fails the test.
        assertEquals("[-1, 1, 16, 2, 4, 23, 24, 5]", BOOT.toString());
        assertEquals(60, ((Number) Phone.get("SaveData", "optionLevel")).intValue());
    }

    @Test
    public void b_ringListMovesAndWrapsOverTheRoadScene() {
        // The menu is a ring, so the head wraps modulo the item count. With 7 items and head 0,
        // DOWN gives 1, and two UPs from there give (0 + 7 − 1) % 7 = 6. The final DOWN puts the
        // head back where it started.
        int size = ((byte[]) Phone.get(gs(), "mainMenuItems")).length;
        int start = head();
        Phone.press(Phone.DOWN);
        assertEquals((start + 1) % size, head());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals((start + size - 1) % size, head());
        Phone.press(Phone.DOWN);
        // The road scene keeps running behind the menu, so the car's offset has moved after a
        // second.
        Object scene = Phone.call("RoadCrossingScene", "getInstance");
        Object car = Phone.get(scene, "carSprite");
        int x = ((Number) Phone.call(car, "getOffsetX")).intValue();
        Phone.sleep(1000);
        assertTrue((Boolean) Phone.call(scene, "isRunning"));
        assertTrue(x != ((Number) Phone.call(car, "getOffsetX")).intValue());
    }

    @Test
    public void c_continueWithoutSaveShowsNotice() {
        // Item 6 is continue; with no save yet it only raises a notice and the state stays on the
        // menu.
        Phone.choose(6);
        assertTrue((Boolean) Phone.get(gs(), "noSaveNotice"));
        assertEquals(5, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(!(Boolean) Phone.get(gs(), "noSaveNotice"));
    }

    @Test
    public void d_optionsChangeVolumeAndVibration() {
        Phone.choose(1);
        assertEquals(9, Phone.waitForState(9, 2000));
        waitForBoard();
        // Volume starts at 3, which matches the stored 60 checked in a_. After one LEFT it is 2,
        // which is saved as 40.
        assertEquals(3, num(gs(), "volumeLevel"));
        Phone.press(Phone.LEFT);
        assertEquals(2, num(gs(), "volumeLevel"));
        // DOWN moves to the next row, where LEFT switches sound off; n_ expects the cursor to
        // still be on this row.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertTrue(!(Boolean) Phone.get(gs(), "soundOn"));
        // Leaving with the right soft key writes both settings into SaveData's static fields.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.waitForState(5, 5000));
        assertEquals(40, num("SaveData", "optionLevel"));
        assertTrue(!(Boolean) Phone.get("SaveData", "optionFlag"));
    }

    @Test
    public void e_helpTurnsPages() {
        Phone.choose(2);
        assertEquals(10, Phone.waitForState(10, 2000));
        waitForBoard();
        // The help pages are indexed from 0; each page turn is given a second to finish before it
        // is read.
        assertEquals(0, num(gs(), "selectedIndex"));
        Phone.press(Phone.RIGHT);
        Phone.sleep(1000);
        assertEquals(1, num(gs(), "selectedIndex"));
        Phone.press(Phone.LEFT);
        Phone.sleep(1000);
        assertEquals(0, num(gs(), "selectedIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.waitForState(5, 5000));
    }

    @Test
    public void f_aboutTextScrolls() {
        Phone.choose(3);
        assertEquals(11, Phone.waitForState(11, 2000));
        waitForBoard();
        Object box = Phone.get(Phone.get(gs(), "dialog"), "titleBox");
        // The about text scrolls by itself, so its position changes within half a second.
        int at = num(box, "position");
        Phone.sleep(500);
        assertTrue(at != num(box, "position"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.waitForState(5, 5000));
    }

    /**
     * The 20 s timeout makes layout that never ends fail the test instead of hanging the shared
     * game.
     */
    @Test(timeout = 20000)
    public void fa_aCharacterWiderThanTheLineGetsALineAndAPageOfItsOwn() {
        // The dialog's text, read with its command tokens, and plain text.
        Object text = Phone.get(Phone.get(gs(), "dialog"), "titleMenu");
        // With a line width of 1, each of a, b and c takes its own line, so three lines result.
        // The two other paths are checked to give the same count.
        Object layout = Phone.call(text, "layout", "ab\nc", 1);
        assertEquals(3, num(layout, "getLineCount"));
        assertEquals(3, ((Object[]) Phone.call(text, "splitLines", layout, 1)).length);
        assertEquals(3, ((Object[]) Phone.call("TextWrapper", "wrapTextSimple", "ab\nc", 1, Phone.call("DrawUtil", "getFont"), 0)).length);
    }

    @Test
    public void g_moreGamesOpensTheGameCenterUrl() {
        final List<String> asked = new ArrayList<>();
        // The emulator reports the URL the game asks to open as a message, so collecting the
        // message texts shows what was opened.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                asked.add(text);
            }
        });
        Phone.choose(5);
        Phone.sleep(500);
        // Exactly one message must appear, and the menu must stay in state 5.
        assertEquals(asked.toString(), 1, asked.size());
        assertTrue(asked.get(0), asked.get(0).endsWith("http://localhost:8080/"));
        assertEquals(5, Phone.state());
    }

    /** Waits out the level loading screen, closes it with a key and checks the level entered. */
    private static void waitForPlay(int world, int level) {
        // State 8 is play; the loading screen is left first, then the world and level entered are
        // checked.
        assertEquals(8, Phone.waitForState(8, 5000));
        leaveLoadingScreen();
        assertEquals(world, num(stage(), "worldId"));
        assertEquals(level, num(stage(), "levelId"));
    }

    /** Sets a device setting, a static flag of the game's class. */
    private static void setting(String type, String name, boolean value) throws Exception {
        // The class is loaded through the game's own class loader, so the static field that is set
        // is the one the running game reads.
        Class.forName("unnamed." + type, true, gs().getClass().getClassLoader()).getField(name).setBoolean(null, value);
    }

    /** Back to the title menu the way the in-game menu's confirmed "main menu" entry ends. */
    private static void quitToMainMenu() {
        Phone.callInGame(stage(), "quitToMenu");
        // Returning to the menu is given up to 15 s.
        assertEquals(5, Phone.waitForState(5, 15000));
    }

    @Test
    public void h_pauseAppPausesAndRightSoftResumes() {
        org.microemu.MIDletAccess app = org.microemu.MIDletBridge.getMIDletAccess(Phone.start());
        // Pausing the app sets the screen's paused flag; startApp then brings the app back without
        // clearing that flag.
        app.pauseApp();
        assertTrue((Boolean) Phone.get(gs(), "paused"));
        try {
            app.startApp();
        } catch (javax.microedition.midlet.MIDletStateChangeException e) {
            // startApp declares a checked exception, so it is rethrown as a test failure.
            throw new AssertionError(e);
        }
        // While paused, DOWN and the left soft key neither resume nor change the state; only the
        // right soft key resumes.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.get(gs(), "paused"));
        assertEquals(5, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(500);
        assertTrue(!(Boolean) Phone.get(gs(), "paused"));
        assertEquals(5, Phone.state());
    }

    @Test
    public void i_newGameShowsStoryThenWorld1Level1() {
        // With no save yet, item 0 goes straight to the story in state 7; k_ covers the case where
        // a save exists.
        Phone.choose(0);
        assertEquals(7, Phone.waitForState(7, 2000));
        Phone.press(Phone.SOFT_LEFT);
        waitForPlay(1, 1);
        quitToMainMenu();
    }

    @Test
    public void j_continueEntersTheSavedLevel() {
        // The save written by i_'s new game is now loaded; its flags field holds the world to
        // re-enter.
        Object save = Phone.get(gs(), "saveRecord");
        assertTrue((Boolean) Phone.get(save, "loaded"));
        int world = num(save, "flags");
        int level = num(save, "level");
        Phone.choose(6);
        waitForPlay(world, level);
        quitToMainMenu();
    }

    @Test
    public void k_newGameOverASaveAsksFirst() {
        Phone.choose(0);
        assertTrue((Boolean) Phone.get(gs(), "confirmNewGame"));
        // The right soft key declines the overwrite and stays on the menu; the left soft key
        // confirms it and starts the story.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(!(Boolean) Phone.get(gs(), "confirmNewGame"));
        assertEquals(5, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.get(gs(), "confirmNewGame"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, Phone.waitForState(7, 2000));
        Phone.press(Phone.SOFT_LEFT);
        waitForPlay(1, 1);
        quitToMainMenu();
    }

    private static int sl(String n) {
        // Reads the state of the panel held in the screen field with that name; 1 means it has
        // settled.
        return ((Number) Phone.call(Phone.get(gs(), n), "getState")).intValue();
    }

    private static int stageRow() {
        return ((Number) Phone.call(Phone.get(gs(), "stageMenu"), "getHead")).intValue();
    }

    /** Waits for the stage menu to settle with its panels in (input step 1). */
    private static void waitForStageMenu() {
        // Waits up to 6 s for the input step and all four panels to reach 1.
        for (int i = 0; i < 60 && (num(gs(), "updateStep") != 1 || sl("menuSlider") != 1
            || sl("bottomSlider") != 1 || sl("leftSlider") != 1 || sl("rightSlider") != 1); i++) {
            Phone.sleep(100);
        }
        assertEquals(1, num(gs(), "updateStep"));
    }

    @Test
    public void l_worldMapShowsRowsAndEntersTheChosenWorld() {
        // Pending menu 1 opens the world map, state 6.
        Phone.callInGame(gs(), "setPendingMenu", 1);
        assertEquals(6, Phone.waitForState(6, 10000));
        waitForStageMenu();
        assertEquals(0, stageRow());
        Phone.press(Phone.RIGHT);
        waitForStageMenu();
        assertEquals(1, stageRow());
        // World row 1 is not yet set, so confirming it leaves the map in state 6.
        assertTrue(!(Boolean) Phone.call(Phone.get(gs(), "stageMenu"), "isSet", 1));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, Phone.state());
        Phone.press(Phone.LEFT);
        waitForStageMenu();
        assertEquals(0, stageRow());
        Phone.press(Phone.SOFT_LEFT);
        waitForPlay(1, 1);
        quitToMainMenu();
    }

    @Test
    public void m_creditsAfterWorld3LeadBackToTheMenu() {
        Phone.callInGame(stage(), "enterFreshLevel", 3, 16);
        waitForPlay(3, 16);
        // World 3's last level ends as its boss script does: stage state 3, the result tally.
        Phone.callInGame(stage(), "setState", (byte) 3);
        // Up to 40 FIRE presses step through the result tally until the credits, state 20, appear.
        for (int i = 0; i < 40 && Phone.state() != 20; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(20, Phone.state());
        // Down speeds up the text, then the logo rising to y 128; a key then leaves.
        for (int i = 0; i < 120 && (num(gs(), "creditsPhase") == 1 || num(gs(), "creditsY") > 128); i++) {
            Phone.hold(Phone.DOWN, 500);
        }
        assertEquals(20, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.waitForState(5, 15000));
    }

    @Test
    public void n_optionsAndHelpFromTheInGameMenu() throws Exception {
        Phone.callInGame(stage(), "enterFreshLevel", 1, 1);
        waitForPlay(1, 1);
        // The in-game menu as the left soft key opens it in play (event 27).
        Phone.callInGame(gs(), "openGameMenu");
        Phone.sleep(2000);
        byte[] items = (byte[]) Phone.get(gs(), "gameMenuItems");
        Object menu = Phone.get(gs(), "gameMenu");
        // Moves down the in-game ring until the item under the head is 2, the options entry; the
        // loop stops after one full pass.
        for (int i = 0; i < items.length && items[((Number) Phone.call(menu, "getHead")).intValue()] != 2; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(9, Phone.waitForState(9, 3000));
        Phone.sleep(1500);
        // The cursor is still on the vibration row where the options test left it.
        Phone.press(Phone.RIGHT);
        assertTrue((Boolean) Phone.get(gs(), "soundOn"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.waitForState(8, 3000));
        assertTrue((Boolean) Phone.get("SaveData", "optionFlag"));
        // A phone with neither volume keys nor vibration still leaves the options with back.
        setting("Config", "keyMode", false);
        setting("ScreenConfig", "inputEnabled", false);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(9, Phone.waitForState(9, 3000));
        Phone.sleep(1500);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.waitForState(8, 3000));
        setting("Config", "keyMode", true);
        setting("ScreenConfig", "inputEnabled", true);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(10, Phone.waitForState(10, 3000));
        Phone.sleep(1500);
        Phone.press(Phone.RIGHT);
        Phone.sleep(1000);
        assertEquals(1, num(gs(), "selectedIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.waitForState(8, 3000));
        // Leaving help returns to play with the in-game menu still open.
        assertTrue((Boolean) Phone.get(gs(), "gameMenuOpen"));
        quitToMainMenu();
    }

    @Test
    public void o_exitAsksThenSavesOptionsAndQuits() {
        Phone.choose(4);
        assertEquals(13, Phone.waitForState(13, 2000));
        // The right soft key cancels the exit prompt and returns to the menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.waitForState(5, 2000));
        Phone.choose(4);
        assertEquals(13, Phone.waitForState(13, 2000));
        try {
            Phone.press(Phone.SOFT_LEFT);
        } catch (NullPointerException gone) {
            // the MIDlet was destroyed before the key was let go
        }
        Phone.sleep(500);
        // After the confirmed exit the MIDlet context is gone.
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Phone.start()));
        byte[] option = (byte[]) Phone.call("RecordStorage", "load", "option");
        // The option record holds 40 from d_'s volume change and 1 from sound being turned back on
        // in n_.
        assertEquals(40, option[0]);
        assertEquals(1, option[1]);
    }
}
