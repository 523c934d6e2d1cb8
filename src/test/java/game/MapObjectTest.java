package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Enemies, map objects and hub gates in the running game: levels are entered through
 * StageController.enterFreshLevel (as the world map does), the hero is placed next to an object by
 * reflection, and keys do the rest. The methods share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapObjectTest {
    private static final int FLOOR = 38;

    @BeforeClass
    public static void boot() {
        assertEquals(5, Phone.bootToMenu());
    }

    static Object levelData() {
        return Phone.call("LevelData", "getInstance");
    }

    static Object find(int type, int id) {
        return Phone.call(levelData(), "findObject", type, id);
    }

    static Vector<?> enemies() {
        return (Vector<?>) Phone.get(Phone.call("GameData", "getInstance"), "enemies");
    }

    /** The level's (last) enemy whose record is of that kind. */
    static Object enemyOfKind(int kind) {
        Object found = null;
        for (Object enemy : enemies()) {
            found = num(Phone.get(enemy, "config"), "kind") == kind ? enemy : found;
        }
        return found;
    }

    static void place(int col, int row) {
        Phone.call(hero(), "setPosAtCell", col, row);
        Phone.sleep(400);
    }

    @Test
    public void b_enemyContactHurtsAndAStompKillsDropsLootAndCountsForTheWorldQuest() {
        Phone.enterLevel(1, 1);
        waitForPlay();
        Object world = Phone.get(stage(), "currentLevelData");
        Object[] goals = (Object[]) Phone.call(Phone.get(world, "extra"), "getEntries");
        assertEquals(3, num(goals[0], "kind"));
        int points = num(world, "hp");
        Vector<?> enemies = enemies();
        assertEquals(2, enemies.size());
        Object walker = enemies.get(0);
        Object other = enemies.get(1);
        // Walking into the first one costs the hero its damage.
        int hp = num(hero(), "getHp");
        Phone.call(hero(), "setTilePos", num(walker, "getTileX") - 40, 624);
        Phone.hold(Phone.RIGHT, 1200);
        assertTrue(num(hero(), "getHp") < hp);
        assertTrue(enemies.contains(walker));
        // Dropped onto the second one where nothing hangs above it.
        Vector<?> items = (Vector<?>) Phone.get(Phone.call("ItemRegistry", "getInstance"), "objects");
        int loot = items.size();
        for (int i = 0; i < 30 && (num(other, "getTileX") < 392 || num(other, "getTileX") > 470); i++) {
            Phone.sleep(100);
        }
        Phone.call(hero(), "setTilePos", num(other, "getTileX"), 596);
        Phone.sleep(1000);
        assertFalse(enemies.contains(other));
        assertEquals(0, num(other, "getHp"));
        assertEquals(loot + 1, items.size());
        // The walker counts for goal kind 3 (walkers beaten) of the world's quests (task1..3.tsk): the
        // goal is done, its points go to the world record and the reward banner slides in. The elite
        // goal (kind 6) is not touched.
        assertEquals(1, num(goals[0], "progress"));
        assertTrue((Boolean) Phone.get(goals[0], "done"));
        assertEquals(points + num(goals[0], "unused"), num(world, "hp"));
        assertTrue((Boolean) Phone.get(Phone.screen(), "rewardShowing"));
        assertEquals(0, num(goals[1], "progress"));
    }

    @Test
    public void c_doorsOpenWithTheirKeyOrCost() {
        waitForPlay();
        Object door = find(39, 2);
        place(7, FLOOR);
        Phone.hold(Phone.RIGHT, 300);
        // Walking up to it shows the hint bubble with the key it needs (DoorHint phase 2).
        Object hint = Phone.get(door, "machine");
        assertEquals(2, ((Number) Phone.get(hint, "phase")).intValue());
        assertTrue(((Number) Phone.get(hint, "state")).intValue() != 0);
        Phone.press(Phone.FIRE);
        // Without key1 the door stays shut and its script tells why.
        assertTrue((Boolean) Phone.call(door, "isComplete"));
        assertTrue((Boolean) Phone.call(Phone.get(stage(), "textRenderer"), "isRunning"));
        waitForPlay();
        // Walking back over key1 (cell 4) picks it up and holds it; fire then opens the door and
        // uses up the key.
        place(3, FLOOR);
        Phone.hold(Phone.RIGHT, 300);
        assertEquals("key1".hashCode(), num(hero(), "getTargetId"));
        place(7, FLOOR);
        Phone.hold(Phone.RIGHT, 300);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertFalse((Boolean) Phone.call(door, "isComplete"));
        assertEquals(0, num(hero(), "getTargetId"));
        // Through it, the hero picks up a donkey, which pays the level door's cost: it opens and
        // its switch takes the hero to spawn point 2 at cell 33.
        Phone.hold(Phone.RIGHT, 800);
        assertEquals(1, num(hero(), "getLevel"));
        waitForPlay();
        place(28, FLOOR);
        Phone.hold(Phone.RIGHT, 300);
        Phone.press(Phone.FIRE);
        Phone.sleep(1500);
        waitForPlay();
        assertEquals(0, num(hero(), "getLevel"));
        assertEquals(33 * 16 + 8, num(hero(), "getTileX"));
    }

    @Test
    public void d_aLadderIsGrabbedAndClimbed() {
        waitForPlay();
        place(14, FLOOR);
        Phone.press(Phone.UP);
        Phone.sleep(300);
        assertEquals(6, num(hero(), "getAction"));
        int y = num(hero(), "getTileY");
        Phone.hold(Phone.UP, 600);
        assertEquals(6, num(hero(), "getAction"));
        assertTrue(num(hero(), "getTileY") < y);
        // Keypad 3 jumps off to the right.
        Phone.press('3');
        Phone.sleep(1000);
        assertTrue(num(hero(), "getAction") != 6);
        // A scripted climb down with no ladder selected ends at once.
        Phone.callInGame(hero(), "clearPlaceholder");
        Object down = Phone.call(hero(), "createClimbCommand", num(hero(), "getTileY") + 64, 4, (byte) 2);
        assertTrue((Boolean) Phone.callInGame(hero(), "runClimb", down));
    }

    @Test
    public void da_aPipeRidesItsPathToTheOtherPipe() {
        waitForPlay();
        place(15, FLOOR);
        Phone.hold(Phone.RIGHT, 200);
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        // Pipe 37/1 hands the hero to path 38/1, which ends at pipe 37/2 (cell 21): out onto the floor.
        long end = System.currentTimeMillis() + 6000;
        while (!(num(hero(), "getTileX") > 21 * 16 && num(hero(), "getAction") == 1) && System.currentTimeMillis() < end) {
            Phone.sleep(100);
        }
        assertTrue(num(hero(), "getTileX") > 21 * 16);
        assertEquals(1, num(hero(), "getAction"));
        assertEquals(FLOOR * 16 + 16, num(hero(), "getTileY"));
    }

    @Test
    public void e_aMovingPlatformCarriesTheHero() {
        waitForPlay();
        Object platform = find(2, 1);
        Phone.call(hero(), "setTilePos", num(platform, "getTileX"), num(platform, "getTileY") - 20);
        Phone.sleep(600);
        int x = num(hero(), "getTileX");
        int dx = num(platform, "getTileX") - x;
        boolean moved = false;
        // It goes to and fro; the hero keeps his place on it (give or take a step of 2 px).
        for (int i = 0; i < 10; i++) {
            Phone.sleep(100);
            moved |= num(hero(), "getTileX") != x;
            assertEquals(dx, num(platform, "getTileX") - num(hero(), "getTileX"), 2);
        }
        assertTrue(moved);
    }

    @Test
    public void gb_aWaveBringsItsEnemyInAtTheCameraEdge() {
        Phone.enterLevel(3, 14);
        place(30, FLOOR);
        Object enemy = enemies().get(0);
        Object camera = Phone.call(Phone.get("Actor2", "map"), "getTarget");
        Object waves = Phone.get(levelData(), "timer");
        long end = System.currentTimeMillis() + 8000;
        while (((Number) Phone.call(waves, "getState")).intValue() != 1 && System.currentTimeMillis() < end) {
            Phone.sleep(100);
        }
        // Chain 1 (from the left edge) puts enemy 1 its record's offset left of the camera.
        assertEquals(1, ((Number) Phone.call(waves, "getState")).intValue());
        int edge = num(camera, "getX");
        assertTrue(num(enemy, "getTileX") < edge && num(enemy, "getTileX") > edge - 48);
        assertTrue((Boolean) Phone.call(enemy, "isVisible"));
    }

    @Test
    public void h_aHazardHurtsAndACrusherDropCostsOneHp() {
        Phone.enterLevel(2, 1);
        int hp = num(hero(), "getHp");
        place(4, FLOOR);
        Phone.hold(Phone.RIGHT, 800);
        assertTrue(num(hero(), "getHp") < hp);
        // Under the crusher (6) at cell 10 once he is ready again: its drop hits him once, not on
        // every tick it overlaps him.
        place(2, FLOOR);
        assertTrue(until(() -> (Boolean) Phone.call(hero(), "isReady"), 10000));
        int before = num(hero(), "getHp");
        place(10, FLOOR);
        assertTrue(until(() -> num(hero(), "getHp") < before, 5000));
        Phone.sleep(1000);
        assertEquals(before - 1, num(hero(), "getHp"));
    }

    @Test
    public void ha_aConveyorCarriesTheHeroStandingOnIt() {
        // Dropped onto the belt at cell 14 (heading 4, 2 px a tick), he is carried to the right.
        Phone.call(hero(), "setTilePos", 14 * 16 + 2, FLOOR * 16 - 18);
        for (int i = 0; i < 100 && num(hero(), "getTileY") != FLOOR * 16; i++) {
            Phone.sleep(25);
        }
        assertEquals(FLOOR * 16, num(hero(), "getTileY"));
        int x = num(hero(), "getTileX");
        Phone.sleep(150);
        assertTrue(num(hero(), "getTileX") > x);
    }

    @Test
    public void hb_aPistonLiftsTheHeroStandingOnIt() {
        place(16, FLOOR);
        // Down the piston is 16 px high, up 48 (its frames' rects): the hero rides it up.
        int top = 10000;
        for (int i = 0; i < 80 && top > (FLOOR + 1) * 16 - 48; i++) {
            top = Math.min(top, num(hero(), "getTileY"));
            Phone.sleep(100);
        }
        assertEquals((FLOOR + 1) * 16 - 48, top);
    }

    @Test
    public void hc_aCannonShotBreaksTheBarrier() {
        // With the shoot hint seen (in 1-1, as a save keeps it), FIRE facing the gunner puts the
        // hero into its cannon, LEFT aims it up and right (30 degrees), FIRE launches him.
        Phone.call(stage(), "markTutorialDone", (byte) 4);
        Object barrier = find(34, 1);
        place(20, FLOOR);
        Phone.hold(Phone.RIGHT, 400);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        assertEquals(7, ((Number) Phone.call(Phone.get("Actor2", "map"), "getTileOffsetAt", 24, FLOOR)).intValue());
        Phone.press(Phone.FIRE);
        Phone.sleep(1000);
        // The wall he hits is cleared from the map and stays cleared.
        assertTrue((Boolean) Phone.call(barrier, "isDone"));
        assertEquals(0, ((Number) Phone.call(Phone.get("Actor2", "map"), "getTileOffsetAt", 24, FLOOR)).intValue());
    }

    @Test
    public void hd_aChargerRunsAtTheHeroItSeesAndDiesToAStomp() {
        Vector<?> enemies = enemies();
        final Object charger = enemyOfKind(2);
        // Once the hero has landed from the cannon's flight: four cells ahead of the charger on
        // its beat (facing right), it sees him, runs at him and hurts him.
        assertTrue(until(() -> num(hero(), "getTileY") == (FLOOR + 1) * 16, 6000));
        assertTrue(until(() -> num(charger, "getHeading") == 4, 15000));
        int hp = num(hero(), "getHp");
        Phone.callInGame(hero(), "setTilePos", num(charger, "getTileX") + 64, (FLOOR + 1) * 16);
        assertTrue(until(() -> num(hero(), "getHp") < hp, 4000));
        // Both back to standing, he is dropped onto it: he stomps it and it dies.
        assertTrue(until(() -> num(hero(), "getPrevMode") == 1 && num(charger, "getPrevMode") == 1, 5000));
        Phone.callInGame(hero(), "setTilePos", num(charger, "getTileX"), (FLOOR + 1) * 16 - 28);
        assertTrue(until(() -> !enemies.contains(charger), 3000));
    }

    @Test
    public void he_theSecondWorldsPipeIsEnteredBesideItsExitWhichIsReachedOnFootAfterTheRide() {
        Vector<?> enemies = enemies();
        final Object walker = enemyOfKind(1);
        // The walker pacing in front of the pipe is stomped first.
        assertTrue(until(() -> num(hero(), "getPrevMode") == 1 && num(walker, "getTileX") > 430, 10000));
        Phone.callInGame(hero(), "setTilePos", num(walker, "getTileX"), (FLOOR + 1) * 16 - 28);
        assertTrue(until(() -> !enemies.contains(walker), 3000));
        // Facing pipe 37/1 from its left, clear of exit 14/1: FIRE rides path 38/1 to pipe 37/2.
        Phone.callInGame(hero(), "setTilePos", 446, (FLOOR + 1) * 16);
        Phone.hold(Phone.RIGHT, 200);
        assertTrue(until(() -> num(hero(), "getPrevMode") == 1, 3000));
        assertEquals(2, state());
        Phone.press(Phone.FIRE);
        assertTrue(until(() -> heroX() > 34 * 16 && num(hero(), "getAction") == 1, 6000));
        // Back to the pipe, over it with a jump to the left and on on foot, the exit takes him on
        // to 2-12.
        for (int i = 0; i < 60 && state() == 2; i++) {
            if (heroX() > 472 && heroX() <= 481) {
                Phone.press('1');
                Phone.sleep(1200);
            } else {
                Phone.hold(Phone.LEFT, 200);
            }
        }
        assertTrue(until(() -> state() == 1 && num(stage(), "levelId") == 12, 10000));
        leaveLoadingScreen();
    }

    @Test
    public void i_hubGatesOpenWithTheNextStage() {
        Phone.enterLevel(4, 1);
        assertTrue((Boolean) Phone.call(find(12, 88), "isActive"));
        assertTrue((Boolean) Phone.call(find(12, 99), "isActive"));
        // While stage 2 is shut, its gate zone tells the hero the road is closed.
        place(16, FLOOR);
        Phone.hold(Phone.RIGHT, 800);
        assertTrue((Boolean) Phone.call(Phone.get(stage(), "textRenderer"), "isRunning"));
        Phone.enterLevel(5, 1);
        assertTrue((Boolean) Phone.call(find(12, 99), "isActive"));
        // Stage 2 opened (as the map2 purchase does): the world 4 hub swaps its gates.
        Phone.call(Phone.call("SaveData", "getInstance"), "unlockStage", 2);
        Phone.enterLevel(4, 1);
        assertTrue((Boolean) Phone.call(find(12, 1), "isActive"));
        assertTrue((Boolean) Phone.call(find(12, 2), "isActive"));
        assertFalse((Boolean) Phone.call(find(12, 88), "isActive"));
        assertFalse((Boolean) Phone.call(find(12, 99), "isActive"));
        place(16, FLOOR);
        Phone.hold(Phone.RIGHT, 800);
        assertFalse((Boolean) Phone.call(Phone.get(stage(), "textRenderer"), "isRunning"));
    }
}
