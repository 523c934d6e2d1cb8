package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * P3 enemies, P4 map objects and P16 hub gates in the running game: levels are entered through
 * StageController.enterFreshLevel (as the world map does), the hero is placed next to an object by
 * reflection, and keys do the rest. The methods share one game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapObjectTest {
    private static final int FLOOR = 38;

    /** Each type LevelData.createObject knows, with the class it builds. */
    private static final String[] CLASSES = {
        "1 SingleObject", "2 Pickup", "3 TimedSwitch", "4 PairedObject", "5 TimedEffect", "6 PatternSprite",
        "8 ChoiceMenu", "9 Gate2", "12 StageScreen", "13 TriggerObject", "14 Switch", "16 ItemTrigger",
        "17 ToggleTrigger", "18 ItemSprite", "19 LinearSlider", "20 ActionScreen", "21 ScriptCommand", "22 Pointer",
        "23 ActionEvent", "24 TimedSoundEntity", "27 IdleState", "28 RotatingMenu", "29 ToggleState", "31 Trigger",
        "32 ListSelector", "33 Portal", "34 BoardScene", "35 ToggleSwitch", "36 Lever3", "37 Gate",
        "38 TimelinePlayer", "39 Platform", "40 SwitchEntity", "41 Stage", "42 QuadSprite", "43 ZoneTrigger",
        "44 DoorTrigger", "45 MovingPlatform", "46 SwitchTrigger", "47 Lever", "48 ShootingTrap",
    };

    @BeforeClass
    public static void boot() {
        Phone.start();
        assertEquals(2, Phone.waitForState(2, 20000));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(5, Phone.waitForState(5, 30000));
    }

    static Object stage() {
        return Phone.call("StageController", "getInstance");
    }

    static Object levelData() {
        return Phone.call("LevelData", "getInstance");
    }

    static Object hero() {
        return Phone.get(Phone.call("GameData", "getInstance"), "worldMap");
    }

    static int num(Object target, String method) {
        return ((Number) Phone.call(target, method)).intValue();
    }

    static Object find(int type, int id) {
        return Phone.call(levelData(), "findObject", type, id);
    }

    /** Enters the level, waits for the loading screen's 100 % and leaves it with a key. */
    static void enter(int world, int level) {
        Phone.call(stage(), "enterFreshLevel", world, level);
        long end = System.currentTimeMillis() + 15000;
        while (((Number) Phone.get(stage(), "loadProgress")).intValue() < 100 && System.currentTimeMillis() < end) {
            Phone.sleep(100);
        }
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertEquals(2, ((Number) Phone.get(stage(), "state")).intValue());
    }

    /** Ends the opening dialogue and the tutorial pauses of 1-1 with their keys. */
    static void settle() {
        for (int i = 0; i < 12 && !(state() == 2 && mode() == 1); i++) {
            Phone.press(state() == 9 ? Phone.UP : Phone.FIRE);
        }
    }

    static int state() {
        return ((Number) Phone.get(stage(), "state")).intValue();
    }

    static int mode() {
        return ((Number) Phone.get(stage(), "playMode")).intValue();
    }

    static void place(int col, int row) {
        Phone.call(hero(), "setPosAtCell", col, row);
        Phone.sleep(400);
    }

    static void hold(int key, long ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(key);
        Phone.sleep(ms);
        display.keyReleased(key);
        Phone.sleep(150);
    }

    /** type -> "type Class" of every map object in LevelData's lists. */
    static void collect(TreeMap<Integer, String> found) throws Exception {
        Object data = levelData();
        for (Field field : data.getClass().getDeclaredFields()) {
            if (field.getType() != Vector.class) {
                continue;
            }
            field.setAccessible(true);
            for (Object o : (Vector<?>) field.get(data)) {
                Class<?> c = o.getClass();
                while (c != null && !c.getSimpleName().equals("MapObject")) {
                    c = c.getSuperclass();
                }
                if (c != null) {
                    int type = ((Number) Phone.get(o, "type")).intValue();
                    found.put(type, type + " " + o.getClass().getSimpleName());
                    if (type != 17 && type != 19 && type != 20 && type != 40) {
                        // LevelData looks it up in the group it was loaded into.
                        assertSame(field.getName(), o, find(type, num(o, "getId")));
                    }
                }
            }
        }
    }

    @Test
    public void a_everyObjectTypeIsCreatedFromItsRecord() throws Exception {
        TreeMap<Integer, String> found = new TreeMap<>();
        for (int[] level : new int[][] {{2, 1}, {4, 1}, {1, 1}}) {
            enter(level[0], level[1]);
            collect(found);
        }
        assertEquals(String.join(", ", CLASSES), String.join(", ", found.values()));
    }

    @Test
    public void b_enemyContactHurtsAndAStompKillsAndDropsLoot() {
        settle();
        Vector<?> enemies = (Vector<?>) Phone.get(Phone.call("GameData", "getInstance"), "enemies");
        assertEquals(2, enemies.size());
        Object walker = enemies.get(0);
        Vector<?> items = (Vector<?>) Phone.get(Phone.call("ItemRegistry", "getInstance"), "objects");
        int loot = items.size();
        // Dropped from above onto the walker.
        Phone.call(hero(), "setTilePos", num(walker, "getTileX"), 560);
        Phone.sleep(1500);
        assertFalse(enemies.contains(walker));
        assertEquals(0, num(walker, "getHp"));
        assertEquals(loot + 1, items.size());
        // Walking into the second one costs the hero its damage.
        int hp = num(hero(), "getHp");
        Object other = enemies.get(0);
        Phone.call(hero(), "setTilePos", num(other, "getTileX") - 40, 624);
        hold(Phone.RIGHT, 800);
        assertTrue(num(hero(), "getHp") < hp);
        assertTrue(enemies.contains(other));
    }

    @Test
    public void c_aDoorOpensOnlyWithItsKey() {
        settle();
        Object door = find(39, 2);
        place(7, FLOOR);
        hold(Phone.RIGHT, 300);
        Phone.press(Phone.FIRE);
        // Without key1 the door stays shut and its script tells why.
        assertTrue((Boolean) Phone.call(door, "isComplete"));
        assertTrue((Boolean) Phone.call(Phone.get(stage(), "textRenderer"), "isRunning"));
        settle();
        // The key as the shop hands it over; fire then opens the door and uses up the key.
        Phone.call(hero(), "equipItem", "key1".hashCode());
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertFalse((Boolean) Phone.call(door, "isComplete"));
        assertEquals(0, num(hero(), "getTargetId"));
    }

    @Test
    public void d_aLadderIsGrabbedAndClimbed() {
        settle();
        place(14, FLOOR);
        Phone.press(Phone.UP);
        Phone.sleep(300);
        assertEquals(6, num(hero(), "getAction"));
        int y = num(hero(), "getTileY");
        hold(Phone.UP, 600);
        assertEquals(6, num(hero(), "getAction"));
        assertTrue(num(hero(), "getTileY") < y);
    }

    @Test
    public void e_aMovingPlatformCarriesTheHero() {
        settle();
        Object platform = find(2, 1);
        Phone.call(hero(), "setTilePos", num(platform, "getTileX"), num(platform, "getTileY") - 20);
        Phone.sleep(600);
        int x = num(hero(), "getTileX");
        int dx = num(platform, "getTileX") - x;
        Phone.sleep(1000);
        assertTrue(num(hero(), "getTileX") != x);
        assertEquals(dx, num(platform, "getTileX") - num(hero(), "getTileX"));
    }

    @Test
    public void f_aSpringBouncesTheHeroUp() {
        settle();
        place(25, FLOOR - 3);
        int top = 10000;
        for (int i = 0; i < 20; i++) {
            if (state() == 9) {
                // The first landing pauses on the bounce hint; up bounces higher.
                Phone.press(Phone.UP);
            }
            top = Math.min(top, num(hero(), "getTileY"));
            Phone.sleep(100);
        }
        assertTrue("top " + top, top < (FLOOR - 4) * 16);
    }

    @Test
    public void g_anExitLeadsToTheNextLevel() {
        settle();
        place(35, FLOOR);
        hold(Phone.RIGHT, 800);
        long end = System.currentTimeMillis() + 15000;
        while (((Number) Phone.get(stage(), "levelId")).intValue() != 11 && System.currentTimeMillis() < end) {
            Phone.sleep(200);
        }
        assertEquals(11, ((Number) Phone.get(stage(), "levelId")).intValue());
    }

    @Test
    public void h_aHazardHurts() {
        enter(2, 1);
        int hp = num(hero(), "getHp");
        place(4, FLOOR);
        hold(Phone.RIGHT, 800);
        assertTrue(num(hero(), "getHp") < hp);
    }

    @Test
    public void i_hubGatesOpenWithTheNextStage() {
        enter(4, 1);
        assertFalse((Boolean) Phone.call(find(12, 1), "isActive"));
        assertTrue((Boolean) Phone.call(find(12, 88), "isActive"));
        // The closed road's zone tells the hero so.
        place(16, FLOOR);
        hold(Phone.RIGHT, 800);
        assertTrue((Boolean) Phone.call(Phone.get(stage(), "textRenderer"), "isRunning"));
        enter(5, 1);
        assertTrue((Boolean) Phone.call(find(12, 99), "isActive"));
        // Stage 2 opened (as the map2 purchase does): the world 4 hub swaps its gates.
        Phone.call(Phone.call("SaveData", "getInstance"), "unlockStage", 2);
        enter(4, 1);
        assertTrue((Boolean) Phone.call(find(12, 1), "isActive"));
        assertTrue((Boolean) Phone.call(find(12, 2), "isActive"));
        assertFalse((Boolean) Phone.call(find(12, 88), "isActive"));
        assertFalse((Boolean) Phone.call(find(12, 99), "isActive"));
    }
}
