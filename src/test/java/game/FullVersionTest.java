package game;

import static game.Billing.number;
import static game.Billing.stage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** B1: the full version (tag 12) is offered after world 1's tally and from the in-game menu. */
public class FullVersionTest {
    private static boolean opened() {
        return (Boolean) Phone.get("StageController", "versionOpened")
            || (Boolean) Phone.call(Phone.call("SaveData", "getInstance"), "loadFlag", "openVersion");
    }

    @Test
    public void unpaidActivationKeepsTheRestLocked() {
        // World 1's result level: the tally starts at once; any key at its end offers the full version.
        Phone.enterLevel(1, 12);
        for (int i = 0; i < 100 && number(stage(), "resultPhase") != 7; i++) {
            Phone.sleep(100);
        }
        Phone.press(Phone.FIRE);
        assertEquals(40, Phone.waitForState(40, 3000));
        assertTrue(Billing.text(), Billing.text().contains("激活正版") && Billing.text().contains("需支付信息费4元"));
        // OK sends only once the text is scrolled to its end.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Billing.payState());
        assertEquals(3, Billing.send());
        assertTrue(Billing.text(), Billing.text().contains("第1条短信发送失败"));
        // Back: unpaid, the world's exit is not passed; the game quits to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.waitForState(5, 30000));
        assertFalse(opened());
        assertEquals("0", Billing.credit());

        // In-game menu, row 2 "activate full version": declined, the menu is back over play.
        Phone.enterLevel(2, 1);
        Billing.openGameMenuAt(2);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(40, Phone.waitForState(40, 3000));
        assertEquals(3, Billing.send());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.waitForState(8, 3000));
        assertEquals(2, number(stage(), "state"));
        assertTrue((Boolean) Phone.get(Phone.call("GameScreen", "getInstance"), "gameMenuOpen"));
        assertFalse(opened());
    }
}
