package game;

import static game.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * SMS purchases from the value-added shop pages (in-game menu row 1) and the death screen. No SMS
 * can be sent here, so a send ends in "send failed"; Back leaves the purchase unpaid.
 */
public class SmsPurchaseTest {
    @Test
    public void unpaidPurchasesAndTheFailedSendGrantNothingAndGoBack() {
        Phone.enterLevel(2, 1);
        int money = num(hero(), "mapRow2");
        chooseInGameMenu(1);
        assertEquals(19, num(stage(), "state"));
        // Page row 0: the invincible fruit, 2 yuan. Back on the prompt returns at once.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(40, Phone.waitForState(40, 3000));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.waitForState(8, 3000));
        assertEquals(19, num(stage(), "state"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(40, Phone.waitForState(40, 3000));
        assertTrue(Billing.text(), Billing.text().contains("无敌果") && Billing.text().contains("需支付信息费2元"));
        assertEquals(3, Billing.send());
        assertTrue(Billing.text(), Billing.text().contains("第1条短信发送失败") && Billing.text().contains("尚有2元未支付"));
        // Retry sends again and fails again; Back returns to the shop page with nothing bought.
        Phone.press(Phone.SOFT_LEFT);
        Phone.sleep(1000);
        assertEquals(3, Billing.payState());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.waitForState(8, 3000));
        assertEquals(19, num(stage(), "state"));
        assertFalse(Billing.inBag("wuDiKey"));
        assertEquals("0", Billing.credit());

        // Row 2 buys the coin pack (tag 14, 2000 silver for 2 yuan); Back leaves it unpaid.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(40, Phone.waitForState(40, 3000));
        assertTrue(Billing.text(), Billing.text().contains("2000银币") && Billing.text().contains("需支付信息费2元"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.waitForState(8, 3000));

        // Leave the page, die: the revive offer (2 yuan) declined goes back to the death screen.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1500);
        assertEquals(2, num(stage(), "state"));
        Billing.dieAndAskRevive();
        assertEquals(40, Phone.state());
        assertTrue(Billing.text(), Billing.text().contains("原地复活"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.waitForState(8, 3000));
        assertEquals(6, num(stage(), "state"));
        assertEquals(1, num(stage(), "revivePhase"));
        assertTrue((Boolean) Phone.call(hero(), "isDead"));
        assertEquals(money, num(hero(), "mapRow2"));
        assertEquals("0", Billing.credit());
    }
}
