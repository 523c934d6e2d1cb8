package game;

import static game.Play.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Progress saved in record stores outlives the game. Two games run one after the other on
 * the same file record stores (a temporary home); the second is a fresh MIDlet load.
 */
public class SaveRestartTest {
    static Object save() {
        return Phone.call("SaveData", "getInstance");
    }

    static int[] firstCells() {
        Object page = ((Object[]) Phone.get(Phone.call("BagScreen", "getInstance"), "columns"))[0];
        Object[] cells = (Object[]) Phone.call(page, "getSlots");
        return new int[] {num(cells[0], "getItemId"), num(cells[1], "getItemId"), num(cells[1], "getCount")};
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        Phone.startOnDisk(home);
        assertEquals(5, Phone.bootToMenu());
        // Options: one volume step down (60 -> 40).
        Phone.choose(1);
        Phone.sleep(1500);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.waitForState(5, 5000));
        // The hub 4-1: its first NPC sells map2, which opens stage 2.
        Phone.enterLevel(4, 1);
        Phone.call(hero(), "addMoney", 3000);
        for (int i = 0; i < 20 && num(hero(), "getCellX") < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Object panel = Phone.get(Phone.call("ShopPanel", "getInstance"), "choicePanel");
        for (int i = 0; i < 30 && num(panel, "getState") != 1; i++) {
            Phone.sleep(100);
        }
        buy();
        assertEquals(3000 - price("map2"), num(hero(), "getMoney"));
        assertTrue((Boolean) Phone.call(save(), "isStageOpen", 2));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1000);
        // The bag's own shop: the halo, fourth row.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1000);
        Phone.press(Phone.SOFT_LEFT);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        buy();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1500);
        int money = 3000 - price("map2") - price("tianShiHuan");
        assertEquals(money, num(hero(), "getMoney"));
        // A beaten boss is stored as the game stores it.
        Phone.call(save(), "setFlag", "2boos", true);
        // The exit to the world map saves player, level, world record and bag.
        Phone.call(hero(), "setPosAtCell", 35, 38);
        Phone.hold(Phone.RIGHT, 1000);
        assertEquals(18, Phone.waitForState(18, 10000));

        // A new start on the same stores.
        Phone.startOnDisk(home);
        assertEquals(5, Phone.bootToMenu());
        assertEquals(40, num("SaveData", "optionLevel"));
        assertTrue((Boolean) Phone.call(save(), "isStageOpen", 2));
        assertFalse((Boolean) Phone.call(save(), "isStageOpen", 3));
        assertTrue((Boolean) Phone.get(save(), "boss2Defeated"));
        assertFalse((Boolean) Phone.get(save(), "boss1Defeated"));
        Object record = Phone.get(Phone.screen(), "saveRecord");
        assertTrue((Boolean) Phone.get(record, "loaded"));
        // Continue: back in 4-1 with the money and the bag as saved.
        Phone.choose(6);
        leaveLoadingScreen();
        assertEquals(4, num(stage(), "worldId"));
        assertEquals(1, num(stage(), "levelId"));
        assertEquals(money, num(hero(), "getMoney"));
        assertArrayEquals(new int[] {num("LevelInfo", "qingSeXieKey"), num("LevelInfo", "tianShiHuanKey"), 1},
            firstCells());
    }
}
