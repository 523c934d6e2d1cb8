package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * With a test-only network that accepts SMS (Billing.acceptSms), the same screens end in "paid"
 * and the purchase is granted.
 */
public class PaidPurchaseTest {
    @Test
    public void paidPurchasesAreGrantedAndThePaidReviveStandsTheHeroUp() {
        List<String> sent = Billing.acceptSms();
        Phone.enterLevel(2, 1);
        int money = num(hero(), "mapRow2");

        // The fruit: one message of 2 yuan pays it, OK puts it in the bag.
        chooseInGameMenu(1);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(40, Phone.waitForState(40, 3000));
        assertEquals(2, Billing.send());
        assertEquals(1, sent.size());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(8, Phone.waitForState(8, 3000));
        assertTrue(Billing.inBag("wuDiKey"));
        assertEquals("0", Billing.credit());

        // Revive in place, 2 yuan: the hero stands up where it fell, with its life back, on the ground
        // (not riding a pipe), and play resumes; the money is untouched.
        // (Back clears the purchase notice, Back again leaves the page.)
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1500);
        Billing.dieAndAskRevive();
        int x = num(hero(), "lastContactX");
        assertEquals(2, Billing.send());
        Phone.press(Phone.SOFT_LEFT);
        for (int i = 0; i < 100 && num(stage(), "state") != 2; i++) {
            Phone.sleep(100);
        }
        assertEquals(2, num(stage(), "state"));
        assertFalse((Boolean) Phone.call(hero(), "isDead"));
        assertEquals(x, heroX());
        assertEquals(12, num(hero(), "hp"));
        assertEquals(1, num(hero(), "getAction"));
        assertEquals(money, num(hero(), "mapRow2"));
        assertEquals(2, sent.size());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("the menu opens again", menuOpen());
    }
}
