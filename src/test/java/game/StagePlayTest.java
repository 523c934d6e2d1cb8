package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays world 1 level 1 from the main menu: the loading screen, the tutorial pauses, hero control,
 * touch, death and the in-game menu. The steps build on each other, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagePlayTest {
    static void grabLadder() {
        Phone.callInGame(hero(), "setTilePos", 224, 500);
        until(() -> num(hero(), "getPrevMode") == 23, 2000);
        assertEquals("on the ladder", 6, num(hero(), "getAction"));
        assertEquals("holding on", 23, num(hero(), "getPrevMode"));
    }

    @Test
    public void a_loadingScreenCountsToFullThenWaitsForAKey() {
        assertEquals(5, Phone.bootToMenu());
        assertEquals("title music", 0, music());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(7, Phone.waitForState(7, 5000));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(8, Phone.waitForState(8, 5000));
        assertEquals(1, state());
        boolean between = false;
        for (int i = 0; i < 200 && num(stage(), "loadProgress") < 100; i++) {
            int percent = num(stage(), "loadProgress");
            between |= percent > 0 && percent < 100;
            Phone.sleep(20);
        }
        assertTrue("the counter shows a value between 0 and 100", between);
        Phone.sleep(800);
        assertEquals("full, it waits for a key", 1, state());
        Phone.press(Phone.FIRE);
        assertTrue(until(() -> state() == 2, 3000));
        assertEquals(1, num(stage(), "worldId"));
        assertEquals("world 1 music", 1, music());
    }

    @Test
    public void b_tutorialPausesUntilTheHintedKey() {
        // The opening scene ends in the talk hint: play pauses (state 9) until UP, which jumps.
        assertTrue(until(() -> state() == 9, 15000));
        assertEquals(5, num(stage(), "tutorialStep"));
        int x = heroX();
        Phone.hold(Phone.RIGHT, 500);
        assertEquals("paused", x, heroX());
        assertEquals(9, state());
        Phone.press(Phone.UP);
        assertEquals(2, state());
        assertTrue(heroY() < 624);
        assertTrue((Boolean) Phone.get(stage(), "talkHintDone"));
        Phone.sleep(1000);
        // Standing on the spring (type 31) gives the bounce hint; UP fires the spring.
        Phone.callInGame(hero(), "setTilePos", 400, 600);
        assertTrue(until(() -> state() == 9, 3000));
        assertEquals(6, num(stage(), "tutorialStep"));
        Phone.press(Phone.UP);
        assertEquals(2, state());
        assertTrue((Boolean) Phone.get(stage(), "bounceHintDone"));
        int top = heroY();
        for (int i = 0; i < 15; i++, Phone.sleep(100)) {
            top = Math.min(top, heroY());
        }
        assertTrue("the spring throws him above row 34: top " + top, top < 34 * 16);
        // Swimming: this level has no water, so the test floods cells 28-33 x 30-34 (collision offset
        // 6, tile flag 128). Falling in, the hero swims (state 29) and the swim hint pauses play
        // until FIRE is held, which dashes.
        Object map = Phone.get("Actor2", "map");
        for (int cell = 0; cell < 30; cell++) {
            Phone.call(map, "setTileOffsetAt", 28 + cell % 6, 30 + cell / 6, 6);
        }
        Phone.callInGame(hero(), "setTilePos", 490, 440);
        assertTrue(until(() -> state() == 9, 3000));
        assertEquals(3, num(stage(), "tutorialStep"));
        assertEquals("swims", 29, num(hero(), "getPrevMode"));
        x = heroX();
        Phone.hold(Phone.FIRE, 300);
        assertEquals(2, state());
        assertTrue("dashes", heroX() > x);
        for (int cell = 0; cell < 30; cell++) {
            Phone.call(map, "setTileOffsetAt", 28 + cell % 6, 30 + cell / 6, 0);
        }
        Phone.press(Phone.UP);
        Phone.sleep(1000);
    }

    @Test
    public void c_heroWalksJumpsClimbsInteractsAndTheCameraFollows() {
        Phone.callInGame(hero(), "setTilePos", 510, 624);
        Phone.sleep(500);
        int x = heroX();
        Phone.hold(Phone.LEFT, 600);
        assertTrue("walks", heroX() < x - 10);
        Object viewport = Phone.get(stage(), "viewport");
        int cameraX = num(viewport, "getX");
        assertTrue("the camera keeps the hero in view", cameraX > 0 && heroX() - cameraX < 240);
        Phone.press(Phone.UP);
        assertTrue("jumps", heroY() < 624);
        // FIRE in the air attacks (state 9), which ends the move-arrow hint.
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get(stage(), "moveHintDone"));
        Phone.sleep(1500);
        // Dropped onto the ladder (type 36) the hero grabs it; 3 jumps off, which ends the climb
        // arrows; UP climbs (off the top of this short one).
        grabLadder();
        Phone.press('3');
        assertTrue((Boolean) Phone.get(stage(), "climbHintDone"));
        Phone.sleep(1500);
        grabLadder();
        int[] top = {heroY()};
        Thread watch = new Thread(() -> {
            for (int i = 0; i < 40; i++, Phone.sleep(10)) {
                top[0] = Math.min(top[0], heroY());
            }
        });
        int y = top[0];
        watch.start();
        Phone.hold(Phone.UP, 150);
        try {
            watch.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertTrue("climbs", top[0] < y);
        Phone.sleep(1500);
        // FIRE at the door that costs a level (Stage, type 41) shows its hint text.
        // (An enemy walks about here; a hit it lands makes the hero ignore a key for a moment.)
        Object text = Phone.get(stage(), "textRenderer");
        for (int i = 0; i < 3 && !(Boolean) Phone.call(text, "isRunning"); i++) {
            Phone.callInGame(hero(), "setTilePos", 440, 624);
            Phone.hold(Phone.RIGHT, 1000);
            Phone.press(Phone.FIRE);
        }
        assertTrue((Boolean) Phone.call(text, "isRunning"));
        // HUD: 12 hp in 3 hearts of 4; a hit of 4 empties one heart; the money digits.
        Object[] hearts = (Object[]) Phone.get(stage(), "hpBars");
        assertEquals(3, hearts.length);
        Phone.callInGame(hero(), "hurt", 4);
        int emptied = 0;
        for (Object heart : hearts) {
            int frame = num(heart, "getFrame");
            emptied += frame == 7 || frame == 8 ? 1 : 0;
        }
        assertEquals(1, emptied);
        assertEquals(3, ((int[]) Phone.get(stage(), "moneyDigits")).length);
        // The bubble closes by itself.
        assertTrue(until(() -> !(Boolean) Phone.call(text, "isRunning"), 10000));
    }

    @Test
    public void d_touchOpensAndClosesTheMenuAndTheMiniMap() {
        assertFalse(menuOpen());
        Phone.touch(10, 310);
        assertTrue("left soft-key zone opens the menu", menuOpen());
        Phone.sleep(1500);
        Phone.touch(230, 310);
        Phone.sleep(1500);
        assertFalse("right soft-key zone closes it", menuOpen());
        assertEquals(2, state());
        int x = ((Number) Phone.get("StageController", "mapIconX")).intValue();
        int y = ((Number) Phone.get("StageController", "mapIconY")).intValue();
        Phone.touch(x + 5, y + 5);
        assertTrue("the map button", until(() -> state() == 8, 2000));
        Phone.touch(230, 310);
        assertTrue(until(() -> state() == 2, 2000));
    }

    @Test
    public void e_deathOffersContinueThenRetriesWithFullLife() {
        int[] vibrations = Phone.countVibrations();
        Phone.callInGame(hero(), "hurt", 100);
        assertTrue(until(() -> state() == 6, 5000));
        assertTrue("a hit vibrates", vibrations[0] > 0);
        assertEquals("death jingle", 8, music());
        // World 1 offers no revive in place: straight to the continue prompt.
        assertEquals(4, num(stage(), "revivePhase"));
        Phone.press(Phone.SOFT_LEFT);
        boolean reloaded = false;
        for (int i = 0; i < 100 && state() != 2; i++) {
            reloaded |= state() == 1;
            Phone.sleep(50);
        }
        assertEquals(2, state());
        assertFalse("same level: no loading screen", reloaded);
        assertEquals(12, num(hero(), "hp"));
        assertEquals(1, music());
        assertTrue(until(() -> num(stage(), "playMode") == 1, 10000));
    }

    @Test
    public void f_inGameMenuEntries() throws Exception {
        chooseInGameMenu(0);
        assertTrue("resume", until(() -> !menuOpen(), 2000));
        chooseInGameMenu(3);
        assertTrue("status: the mini-map", until(() -> state() == 8, 2000));
        Object map = Phone.get(stage(), "mapViewport");
        int mapX = num(map, "getX");
        Phone.hold(Phone.RIGHT, 400);
        assertTrue("scrolls", num(map, "getX") != mapX);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, state());
        chooseInGameMenu(4);
        assertEquals("options", 9, Phone.state());
        Phone.press(Phone.LEFT);
        assertEquals("volume one step down", 40, num(Phone.call("SoundManager", "getInstance"), "volume"));
        closeScreenAndMenu();
        chooseInGameMenu(-3);
        assertEquals("help", 10, Phone.state());
        closeScreenAndMenu();
        chooseInGameMenu(-2);
        assertTrue("market street is not open yet", (Boolean) Phone.get(Phone.screen(), "messageShowing"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        until(() -> !menuOpen(), 2000);
        chooseInGameMenu(1);
        assertEquals("value-added shop", 19, state());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(until(() -> state() == 2, 2000));
        chooseInGameMenu(2);
        assertEquals("full-version purchase", 40, Phone.state());
        closeScreenAndMenu();
        // A thousand seconds of play before the menu opens are added to the play time once.
        Object hero = hero();
        long played = (Long) Phone.get(hero, "playTime");
        stage().getClass().getField("startTime").setLong(stage(), System.currentTimeMillis() - 1000000);
        chooseInGameMenu(-1);
        assertTrue("asks first", (Boolean) Phone.get(Phone.screen(), "confirmReturn"));
        Phone.press(Phone.SOFT_LEFT);
        // GameScreen state 4 loads the main menu again.
        assertTrue("back to the main menu", until(() -> Phone.state() == 4, 2000));
        assertEquals(0, num(stage(), "worldId"));
        assertTrue((Long) Phone.get(hero, "playTime") - played < 1500000);
        assertEquals(5, Phone.waitForState(5, 15000));
        assertEquals("the menu music plays again", 0, music());
    }

    /** Right soft leaves the screen an entry opened, back to the menu; right soft again closes it. */
    static void closeScreenAndMenu() {
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(until(() -> Phone.state() == 8, 2000));
        assertTrue("over play, the menu is open again", menuOpen());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(until(() -> !menuOpen(), 2000));
    }
}
