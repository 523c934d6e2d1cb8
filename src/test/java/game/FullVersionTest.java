package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The full version (tag 12) is offered after world 1's tally, and unpaid the rest stays locked (its
 * offer from the in-game menu: StagePlayTest; a failed send: SmsPurchaseTest).
 */
public class FullVersionTest {
    private static boolean opened() {
        return (Boolean) Phone.get("StageController", "versionOpened")
            || (Boolean) Phone.call(Phone.call("SaveData", "getInstance"), "loadFlag", "openVersion");
    }

    @Test
    public void unpaidActivationKeepsTheRestLocked() {
        // World 1's result level: the tally starts at once; any key at its end offers the full version.
        Phone.enterLevel(1, 12);
        for (int i = 0; i < 100 && num(stage(), "resultPhase") != 7; i++) {
            Phone.sleep(100);
        }
        Phone.press(Phone.FIRE);
        assertEquals(40, Phone.waitForState(40, 3000));
        assertTrue(Billing.text(), Billing.text().contains("激活正版") && Billing.text().contains("需支付信息费4元"));
        // OK sends only once the text is scrolled to its end.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Billing.payState());
        // Back: unpaid, the world's exit is not passed; the game quits to the main menu.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, Phone.waitForState(5, 30000));
        assertFalse(opened());
        assertNull("nothing credited", Phone.call("SmsPayment", "readRecord", "ye.sy"));
    }
}
