package game;

import static game.Play.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop NPC's item shop and the bag, in one game of level 2-1 (the shop NPC stands at cell 4,
 * selling hp1, hp2, hp4 and tianShiHuan). The methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    static Object shop() {
        return Phone.call("ShopPanel", "getInstance");
    }

    static Object bag() {
        return Phone.call("BagScreen", "getInstance");
    }

    static int key(String name) {
        return num("LevelInfo", name + "Key");
    }

    /** Kind and count of cell i of bag page p. */
    static int[] cell(int p, int i) {
        Object c = ((Object[]) Phone.call(((Object[]) Phone.get(bag(), "columns"))[p], "getSlots"))[i];
        return new int[] {num(c, "getItemId"), num(c, "getCount")};
    }

    /** FIRE at the NPC opens the shop (state 7); its panel takes a few frames to slide in. */
    static void openShop() {
        Phone.press(Phone.FIRE);
        assertEquals(7, num(stage(), "state"));
        for (int i = 0; i < 30 && num(Phone.get(shop(), "choicePanel"), "getState") != 1; i++) {
            Phone.sleep(100);
        }
    }

    @Test
    public void a_shopNpcSellsItemsForMoney() {
        Phone.enterLevel(2, 1);
        // Enough for hp1 twice and the halo once.
        int hp1 = price("hp1");
        Phone.call(hero(), "addMoney", hp1 * 2 + price("tianShiHuan"));
        Phone.call(hero(), "damageHp", 4);
        int hp = num(hero(), "getHp");
        for (int i = 0; i < 20 && num(hero(), "getCellX") < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        openShop();
        // hp1 heals one heart at once.
        buy();
        assertEquals(hp1 + price("tianShiHuan"), num(hero(), "getMoney"));
        assertEquals(hp + 4, num(hero(), "getHp"));
        // The halo goes into the bag, after the suit every new game starts with.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        buy();
        assertEquals(hp1, num(hero(), "getMoney"));
        assertArrayEquals(new int[] {key("qingSeXie"), 1}, cell(0, 0));
        assertArrayEquals(new int[] {key("tianShiHuan"), 1}, cell(0, 1));
        // Back leaves the shop for play.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1000);
        assertEquals(2, num(stage(), "state"));
    }

    @Test
    public void b_shopRefusesWhatMoneyCannotPayAndBackOnConfirmBuysNothing() {
        openShop();
        // The price of hp1 left: hp2 is refused with a notice, OK returns to the list.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(3, num(shop(), "state"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, num(shop(), "state"));
        // hp1 is affordable: Back at "buy this?" keeps the money.
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, num(shop(), "state"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, num(shop(), "state"));
        assertEquals(price("hp1"), num(hero(), "getMoney"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1000);
        assertEquals(2, num(stage(), "state"));
    }

    @Test
    public void c_bagShowsMovesAndUsesItems() {
        // Right soft key: the bag (state 18), the cursor on its shop half; DOWN and OK enter the cells.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1000);
        assertEquals(18, num(stage(), "state"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse((Boolean) Phone.get(bag(), "inPlay"));
        // The tooltip follows the cursor: the suit's description, then the halo's.
        assertTrue((Boolean) Phone.get(bag(), "hasMessage"));
        Object tip = Phone.get(bag(), "menuScreen");
        Object suitCell = Phone.get(tip, "target");
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.get(tip, "target") != suitCell);
        assertNotNull(Phone.get(tip, "text"));
        // OK opens the actions: view, use, move. View shows the name until Back.
        Phone.press(Phone.SOFT_LEFT);
        assertArrayEquals(new byte[] {0, 1, 3}, (byte[]) Phone.get(bag(), "sceneItems"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("tianShiHuan", Phone.get(Phone.call(Phone.get(bag(), "states"), "get", 0), "itemName"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, num(bag(), "sceneId"));
        // Use: the halo becomes the hero's kept buff and leaves the bag.
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue((Boolean) Phone.call(hero(), "hasBuff"));
        assertEquals(0, cell(0, 1)[1]);
        // Move: the suit from cell 0 to cell 2.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, cell(0, 0)[1]);
        assertArrayEquals(new int[] {key("qingSeXie"), 1}, cell(0, 2));
        // Left of the first column is the third page (the pages form a ring).
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(2, num(bag(), "selectedIndex"));
        // Back twice: the bag slides out and play resumes.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1500);
        assertEquals(2, num(stage(), "state"));
        assertNull(Phone.get(bag(), "message"));
    }
}
