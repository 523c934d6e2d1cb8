package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** P15: the world quests (task1..3.tsk) count game events, pay completion points and show a banner. */
public class QuestTest {
    static Object stage() {
        return Phone.call("StageController", "getInstance");
    }

    static Object hero() {
        return Phone.get(Phone.call("GameData", "getInstance"), "worldMap");
    }

    static int num(Object target, String name) {
        return ((Number) (name.startsWith("get") ? Phone.call(target, name) : Phone.get(target, name))).intValue();
    }

    @Test
    public void aStompCountsForTheWorldQuestAndPaysItsPoints() {
        Phone.enterLevel(1, 1);
        // The opening dialogue and the tutorial pauses end with their keys.
        for (int i = 0; i < 12 && !(num(stage(), "state") == 2 && num(stage(), "playMode") == 1); i++) {
            Phone.press(num(stage(), "state") == 9 ? Phone.UP : Phone.FIRE);
        }
        Object world = Phone.get(stage(), "currentLevelData");
        Object[] goals = (Object[]) Phone.call(Phone.get(world, "extra"), "getEntries");
        assertEquals(3, num(goals[0], "kind"));
        int points = num(world, "hp");
        // The hero drops onto the second walker where nothing hangs above it.
        Object walker = ((java.util.Vector<?>) Phone.get(Phone.call("GameData", "getInstance"), "enemies")).get(1);
        for (int i = 0; i < 30 && (num(walker, "getTileX") < 392 || num(walker, "getTileX") > 470); i++) {
            Phone.sleep(100);
        }
        Phone.call(hero(), "setTilePos", num(walker, "getTileX"), 596);
        Phone.sleep(1000);
        assertEquals(0, num(walker, "getHp"));
        // The walker counts for goal kind 3 (walkers beaten); the goal is done, its points go to the
        // world record and the reward banner slides in. The elite goal (kind 6) is not touched.
        assertEquals(1, num(goals[0], "progress"));
        assertTrue((Boolean) Phone.get(goals[0], "done"));
        assertEquals(points + num(goals[0], "unused"), num(world, "hp"));
        assertTrue((Boolean) Phone.get(Phone.screen(), "rewardShowing"));
        assertEquals(0, num(goals[1], "progress"));
    }
}
