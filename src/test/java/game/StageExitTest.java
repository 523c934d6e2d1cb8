package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level exits (switches, type 14) from world 1 level 1 on, and the revive offer outside world 1
 * (its purchase: SmsPurchaseTest, PaidPurchaseTest).
 * The steps build on each other, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageExitTest {
    /** Records the stage states seen until the state is reached or ms pass; returns them. */
    static String watchStates(int until, long ms) {
        StringBuilder seen = new StringBuilder();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Phone.sleep(20)) {
            String state = String.valueOf(state());
            if (seen.length() == 0 || !seen.toString().endsWith(state)) {
                seen.append(state);
            }
            if (state() == until) {
                break;
            }
        }
        return seen.toString();
    }

    @Test
    public void a_switchIntoTheSameLevelMovesTheHeroToItsEntry() {
        Phone.enterLevel(1, 1);
        waitForPlay();
        // Switch 2 hangs in the air at cell 20; its entry is spawn point 2 at cell 33.
        Phone.callInGame(hero(), "setTilePos", 330, 60);
        assertTrue(until(() -> heroX() >= 33 * 16, 2000));
        assertEquals(1, num(stage(), "levelId"));
        assertEquals(2, state());
    }

    @Test
    public void b_exitSavesThenWipesIntoTheNextLevel() {
        Phone.callInGame(hero(), "setTilePos", 560, 624);
        Phone.hold(Phone.RIGHT, 800);
        assertTrue("save notice, block wipe, loading", watchStates(1, 10000).endsWith("541"));
        assertEquals(11, num(stage(), "levelId"));
        Object save = Phone.call(Phone.call("SaveData", "getInstance"), "getPlayerState");
        assertEquals("the level left is saved", 1, num(save, "level"));
        leaveLoadingScreen();
        waitForPlay();
        assertEquals(2, state());
    }

    @Test
    public void c_switchToLevelZeroOpensTheWorldMap() {
        // Switch 1 of the boss level 1-11 hangs in the air at cell 37, row 3.
        Phone.callInGame(hero(), "addMoney", 120);
        Phone.callInGame(hero(), "setTilePos", 600, 30);
        assertEquals(18, Phone.waitForState(18, 8000));
        assertEquals(1, num(Phone.screen(), "pendingMode"));
        // The map shows the money the world's levels took as their score.
        assertEquals(6, Phone.waitForState(6, 15000));
        assertTrue(until(() -> num(Phone.screen(), "score") >= 120, 5000));
    }

    @Test
    public void d_outsideWorld1DeathOffersAReviveAndDeclinedQuitsToTheMainMenu() {
        Phone.callInGame(stage(), "enterFreshLevel", 2, 1);
        until(() -> num(stage(), "loadProgress") >= 100, 15000);
        // A touch anywhere ends the full loading screen too.
        Phone.touch(120, 160);
        waitForPlay();
        assertEquals(2, state());
        assertEquals("world 2 music", 2, music());
        Phone.callInGame(hero(), "hurt", 100);
        assertTrue(watchStates(6, 2000).endsWith("6"));
        Phone.sleep(1500);
        assertEquals("revive here?", 1, num(stage(), "revivePhase"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("declined: the continue prompt", 4, num(stage(), "revivePhase"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("quit to the main menu", 4, Phone.state());
        assertEquals(0, num(stage(), "worldId"));
    }
}
