package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cut-scenes, dialogue, bosses and the world tally in one booted game: each test enters its
 * level through StageController.enterFreshLevel, as the world map does, and plays it with keys.
 * The level data is tools/MakeData.java's (1-1 the tutorial, 1-11/2-12/3-15 the boss levels).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    private static final int JUMP_LEFT = '1';
    private static final int JUMP_RIGHT = '3';

    @BeforeClass
    public static void boot() {
        assertEquals(5, Phone.bootToMenu());
    }

    private static Object data() {
        return Phone.call("GameData", "getInstance");
    }

    private static Object dialog() {
        return Phone.get(stage(), "textRenderer");
    }

    private static int x(Object actor) {
        return ((Number) Phone.call(actor, "getTileX")).intValue();
    }

    private static int playMode() {
        return num(stage(), "playMode");
    }

    /** Polls a StageController field until it holds the value; returns the last value read. */
    private static int waitFor(String field, int wanted, long ms) {
        long end = System.currentTimeMillis() + ms;
        int now = num(stage(), field);
        while (now != wanted && System.currentTimeMillis() < end) {
            Phone.sleep(50);
            now = num(stage(), field);
        }
        return now;
    }

    private static void setHp(Object actor, int hp) throws Exception {
        for (Class<?> type = actor.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("hp");
                field.setAccessible(true);
                field.setShort(actor, (short) hp);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
    }

    /**
     * Plays a boss intro (the level's spawn trigger runs script command 11, 12 or 13): the
     * letterbox bars come in, the entrance door lets the hero in, the boss takes its place, the
     * bars go and play resumes. Returns the boss.
     */
    private static Object bossIntro(int world, int level, String bossClass) {
        Phone.enterLevel(world, level);
        assertEquals("the intro runs as a cut-scene", 2, playMode());
        assertEquals(16, waitFor("letterboxSize", 16, 3000));
        Object boss = Phone.get(data(), "activeBoss");
        assertEquals(bossClass, boss.getClass().getSimpleName());
        Object hero = hero();
        int heroStart = x(hero);
        assertEquals("play resumes after the intro", 1, waitFor("playMode", 1, 15000));
        assertEquals(0, num(stage(), "letterboxSize"));
        assertTrue("the hero walked in", x(hero) > heroStart + 60);
        return boss;
    }

    /** Walks the hero at the boss and jumps on it until its hp is gone (at most ms). */
    private static void stompBoss(Object boss, long ms) {
        Object hero = hero();
        long end = System.currentTimeMillis() + ms;
        while (num(boss, "hp") > 0 && System.currentTimeMillis() < end) {
            int d = x(boss) - x(hero);
            if (d > 50) {
                Phone.hold(Phone.RIGHT, 150);
            } else if (d < -50) {
                Phone.hold(Phone.LEFT, 150);
            } else {
                Phone.press(d > 0 ? JUMP_RIGHT : JUMP_LEFT);
            }
        }
        assertEquals("the boss falls to a stomp", 0, num(boss, "hp"));
    }

    private static boolean bossFlag(String name) {
        return (Boolean) Phone.call(Phone.call("SaveData", "getInstance"), "loadFlag", name);
    }

    /**
     * 1-1's spawn trigger runs script command 5, which plays dialogue 1 (two pages) in the
     * box with the portrait while play waits; the text types out, turns the page, the box closes
     * and play resumes.
     */
    @Test
    public void a_openingDialogueTypesItsPagesThenPlayResumes() {
        Phone.enterLevel(1, 1);
        Object dlg = dialog();
        assertTrue("the dialogue box opens", (Boolean) Phone.call(dlg, "isRunning"));
        assertEquals(2, num(dlg, "mode"));
        assertEquals("the cut-scene waits for it", 2, playMode());
        Object pager = Phone.get(dlg, "sequence");
        Object firstPage = Phone.call(pager, "current");
        Phone.sleep(300);
        assertFalse("typewriter: the page is not all shown at once",
            (Boolean) Phone.call(Phone.get(dlg, "panel"), "isFinished"));
        long end = System.currentTimeMillis() + 10000;
        while (Phone.call(pager, "current") == firstPage && System.currentTimeMillis() < end) {
            Phone.sleep(100);
        }
        assertTrue("the second page follows", Phone.call(pager, "current") != firstPage);
        assertEquals("play resumes once the box closes", 1, waitFor("playMode", 1, 10000));
        assertFalse((Boolean) Phone.call(dlg, "isRunning"));
    }

    /**
     * Landing past the gunner 33/1 (jumped over) in zone 12/4 makes the talk object 23/1 ask its
     * yes/no question (dialogue mode 1, two buttons), which freezes play until a soft key answers;
     * yes (left) fires trigger 3: dialogue 2, and the camera bounds 22/1 keep the view on the left.
     */
    @Test
    public void b_yesNoBoxAnswerFiresItsEvent() {
        // The tutorial pause that follows the opening dialogue waits for UP.
        Phone.press(Phone.UP);
        assertEquals(2, waitFor("state", 2, 3000));
        Object hero = hero();
        for (int i = 0; i < 10 && x(hero) < 5 * 16 - 24; i++) {
            Phone.hold(Phone.RIGHT, 100);
        }
        Object dlg = dialog();
        for (int i = 0; i < 3 && (Boolean) Phone.call(stage(), "isActiveMode"); i++) {
            Phone.press(JUMP_RIGHT);
            Phone.sleep(1200);
        }
        assertEquals(1, num(dlg, "mode"));
        assertTrue((Boolean) Phone.call(dlg, "isRunning"));
        assertFalse("play is frozen", (Boolean) Phone.call(stage(), "isActiveMode"));
        Phone.press(Phone.SOFT_LEFT);
        for (int i = 0; i < 20 && num(dlg, "mode") != 2; i++) {
            Phone.sleep(100);
        }
        assertEquals("yes plays dialogue 2", 2, num(dlg, "mode"));
        assertTrue((Boolean) Phone.call(dlg, "isRunning"));
        assertEquals(2, playMode());
        assertEquals("the camera bounds", 640 - 16 * 16, num(Phone.get(stage(), "worldMap"), "maxX"));
        assertEquals(1, waitFor("playMode", 1, 10000));
        assertTrue((Boolean) Phone.call(stage(), "isActiveMode"));
    }

    /**
     * Walking on, the cue zones the answer switched on run their script commands: 7 walks the
     * hero through the key door 39/2, which opens and closes again; 3 flashes the screen; past the
     * pipe ride, 6 brings item 6 into view at its point, and 1 walks the hero back between
     * letterbox bars and resets the camera bounds.
     */
    @Test
    public void c_scriptCommandsRunTheirCutScenes() {
        Object hero = hero();
        Object door = Phone.call(Phone.call("LevelData", "getInstance"), "findObject", 39, 2);
        boolean flashed = false;
        for (int i = 0; i < 200 && !(flashed && playMode() == 1); i++) {
            if (playMode() == 1) {
                Phone.hold(Phone.RIGHT, 60);
            } else {
                Phone.sleep(20);
            }
            flashed |= (Boolean) Phone.get(stage(), "fading");
        }
        assertTrue("kind 7 walked the hero through the door", x(hero) > 10 * 16);
        assertTrue("and it is shut again", (Boolean) Phone.call(door, "isComplete"));
        assertTrue("kind 3 flashes", flashed);

        // Over the box and the ladder to the pipe, whose ride ends in front of zone 12/8.
        Phone.call(hero, "setPosAtCell", 15, 38);
        Phone.hold(Phone.RIGHT, 200);
        Phone.press(Phone.FIRE);
        Object item = Phone.call(Phone.call("ItemRegistry", "getInstance"), "findObjectById", 6);
        assertEquals(2, waitFor("playMode", 2, 6000));
        assertEquals(1, waitFor("playMode", 1, 10000));
        assertEquals("kind 6 shows the item at its point", (14 + 1) * 16, x(item));
        assertEquals(591, ((Number) Phone.call(item, "getTileY")).intValue());
        int left = num(Phone.call(Phone.get("Actor2", "map"), "getTarget"), "getX");
        assertTrue("in the camera's view", x(item) > left && x(item) < left + 240);
        assertFalse("not taken", (Boolean) Phone.call(item, "isHidden"));

        Phone.hold(Phone.RIGHT, 300);
        assertEquals("kind 1 brings the bars in", 16, waitFor("letterboxSize", 16, 3000));
        assertEquals(1, waitFor("playMode", 1, 10000));
        assertEquals("the hero walked to cell 21", 21 * 16 + 8, x(hero));
        assertEquals(0, num(stage(), "letterboxSize"));
        assertEquals(640, num(Phone.get(stage(), "worldMap"), "maxX"));
    }

    /**
     * Boss 1 (Level): intro, a stomp on its last hp, the boss flag saved, the
     * level-end scene showing the box, a stomp on the box walks the hero to it and starts the
     * tally (state 3); a key then opens stage 4 and offers the full version.
     */
    @Test
    public void d_boss1FightTallyAndNextWorld() throws Exception {
        Object boss = bossIntro(1, 11, "Level");
        assertFalse(bossFlag("1boos"));
        setHp(boss, 1);
        stompBoss(boss, 25000);
        assertTrue("the boss flag is saved", bossFlag("1boos"));
        assertTrue((Boolean) Phone.get(Phone.call("SaveData", "getInstance"), "boss1Defeated"));

        // The level-end scene: bars, a pan to the box (command 8), which it shows, and back.
        Object player = Phone.call("ActionPlayer", "getInstance");
        boolean panned = false;
        for (int i = 0; i < 100 && !panned; i++) {
            panned = (Boolean) Phone.call(player, "isHead", (short) 8);
            Phone.sleep(100);
        }
        assertTrue("the camera pans to the box", panned);
        assertEquals(1, waitFor("playMode", 1, 15000));
        Object box = Phone.call(Phone.call("LevelData", "getInstance"), "findObject", 9, 1);
        assertTrue("the box is shown", (Boolean) Phone.call(box, "isVisible"));

        Object hero = hero();
        for (int i = 0; i < 40 && x(hero) < x(box) - 48; i++) {
            Phone.hold(Phone.RIGHT, 150);
        }
        Phone.press(JUMP_RIGHT);
        assertEquals("stomping the box starts the tally", 3, waitFor("state", 3, 15000));
        assertFalse((Boolean) Phone.call(Phone.call("SaveData", "getInstance"), "isStageOpen", 4));
        assertEquals(7, waitFor("resultPhase", 7, 15000));
        Phone.press(Phone.FIRE);
        assertTrue("stage 4 opens", (Boolean) Phone.call(Phone.call("SaveData", "getInstance"), "isStageOpen", 4));
        assertEquals("the full-version offer", 40, Phone.waitForState(40, 3000));
    }

    /** Boss 3 (ScriptedLevel): intro, patrol, stomp, boss flag saved. */
    @Test
    public void e_boss3PatrolsAndFalls() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Object boss = bossIntro(3, 15, "ScriptedLevel");
        int start = x(boss);
        long end = System.currentTimeMillis() + 5000;
        while (x(boss) == start && System.currentTimeMillis() < end) {
            Phone.sleep(100);
        }
        assertTrue("boss 3 walks its patrol leg", x(boss) != start);
        setHp(boss, 1);
        stompBoss(boss, 30000);
        assertTrue(bossFlag("3boos"));
        assertTrue((Boolean) Phone.get(Phone.call("SaveData", "getInstance"), "boss3Defeated"));
    }

    /**
     * Boss 2 (ScriptedActor): intro, then the hero waits under it and jumps into it as it
     * rises; the head hit on its last hp defeats it and saves its flag.
     */
    @Test
    public void f_boss2JumpsAndFallsToAHeadHit() throws Exception {
        Object boss = bossIntro(2, 12, "ScriptedActor");
        int floor = ((Number) Phone.call(boss, "getTileY")).intValue();
        setHp(boss, 1);
        Object hero = hero();
        long end = System.currentTimeMillis() + 40000;
        while (num(boss, "hp") > 0 && System.currentTimeMillis() < end) {
            int d = x(boss) - x(hero);
            if (d > 6) {
                Phone.hold(Phone.RIGHT, 60);
            } else if (d < -6) {
                Phone.hold(Phone.LEFT, 60);
            } else if (((Number) Phone.call(boss, "getPrevMode")).intValue() == 3) {
                Phone.press(Phone.UP);
            } else {
                assertTrue("boss 2 stays on the floor", ((Number) Phone.call(boss, "getTileY")).intValue() <= floor);
                Phone.sleep(30);
            }
        }
        assertEquals("the head hit takes its last hp", 0, num(boss, "hp"));
        assertTrue(bossFlag("2boos"));
        assertTrue((Boolean) Phone.get(Phone.call("SaveData", "getInstance"), "boss2Defeated"));
    }
}
