package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level exits (switches, type 14) from world 1 level 1 on, and the revive offer outside world 1.
 * The steps build on each other, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageExitTest {
    static Object stage() {
        return Phone.call("StageController", "getInstance");
    }

    static Object hero() {
        return Phone.get(Phone.call("GameData", "getInstance"), "worldMap");
    }

    static int num(Object target, String field) {
        return ((Number) Phone.get(target, field)).intValue();
    }

    static int heroX() {
        return ((Number) Phone.call(hero(), "getTileX")).intValue();
    }

    /** Records the stage states seen until the state is reached or ms pass; returns them. */
    static String watchStates(int until, long ms) {
        StringBuilder seen = new StringBuilder();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Phone.sleep(20)) {
            String state = String.valueOf(num(stage(), "state"));
            if (seen.length() == 0 || !seen.toString().endsWith(state)) {
                seen.append(state);
            }
            if (num(stage(), "state") == until) {
                break;
            }
        }
        return seen.toString();
    }

    static void waitForPlay() {
        for (int i = 0; i < 300 && !(num(stage(), "state") == 9 || num(stage(), "state") == 2 && num(stage(), "playMode") == 1); i++) {
            Phone.sleep(50);
        }
        if (num(stage(), "state") == 9) {
            Phone.press(Phone.UP);
        }
        Phone.sleep(1000);
    }

    @Test
    public void a_switchIntoTheSameLevelMovesTheHeroToItsEntry() {
        Phone.enterLevel(1, 1);
        waitForPlay();
        // Switch 2 hangs in the air at cell 20; its entry is spawn point 2 at cell 33.
        Phone.callInGame(hero(), "setTilePos", 330, 60);
        for (int i = 0; i < 40 && heroX() < 500; i++) {
            Phone.sleep(50);
        }
        assertTrue(heroX() >= 33 * 16);
        assertEquals(1, num(stage(), "levelId"));
        assertEquals(2, num(stage(), "state"));
    }

    @Test
    public void b_exitSavesThenWipesIntoTheNextLevel() {
        Phone.callInGame(hero(), "setTilePos", 560, 624);
        Phone.hold(Phone.RIGHT, 800);
        assertTrue("save notice, block wipe, loading", watchStates(1, 10000).endsWith("541"));
        assertEquals(11, num(stage(), "levelId"));
        Object save = Phone.call(Phone.call("SaveData", "getInstance"), "getPlayerState");
        assertEquals("the level left is saved", 1, ((Number) Phone.get(save, "level")).intValue());
        for (int i = 0; i < 100 && num(stage(), "loadProgress") < 100; i++) {
            Phone.sleep(100);
        }
        Phone.press(Phone.FIRE);
        waitForPlay();
        assertEquals(2, num(stage(), "state"));
    }

    @Test
    public void c_switchToLevelZeroOpensTheWorldMap() {
        // Switch 1 of the boss level 1-11 hangs in the air at cell 37, row 3.
        Phone.callInGame(hero(), "setTilePos", 600, 30);
        assertEquals(18, Phone.waitForState(18, 8000));
        assertEquals(1, num(Phone.screen(), "pendingMode"));
    }

    @Test
    public void d_outsideWorld1DeathOffersARevive() {
        Phone.callInGame(stage(), "enterFreshLevel", 2, 1);
        for (int i = 0; i < 100 && num(stage(), "loadProgress") < 100; i++) {
            Phone.sleep(100);
        }
        // A touch anywhere ends the full loading screen too.
        Phone.touch(120, 160);
        waitForPlay();
        assertEquals(2, num(stage(), "state"));
        assertEquals("world 2 music", 2, num(Phone.call("SoundManager", "getInstance"), "current"));
        Phone.callInGame(hero(), "hurt", 100);
        assertTrue(watchStates(6, 2000).endsWith("6"));
        Phone.sleep(1500);
        assertEquals("revive here?", 1, num(stage(), "revivePhase"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("the paid revive", 40, Phone.state());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("unpaid: back to the offer", 8, Phone.state());
        assertEquals(1, num(stage(), "revivePhase"));
        assertEquals(0, num(hero(), "hp"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("declined: the continue prompt", 4, num(stage(), "revivePhase"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("quit to the main menu", 4, Phone.state());
        assertEquals(0, num(stage(), "worldId"));
    }
}
