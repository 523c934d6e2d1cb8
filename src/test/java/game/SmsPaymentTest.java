package game;

import static game.Midp.call;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.*;

/**
 * SMS payment states behind the purchase screen: 4 send the next message, 2 paid, 3 send failed
 * (retry or back), with the credit kept in record "ye.sy". The paid cases use the game's no-op
 * bridge, which only a test chooses.
 */
@RunWith(Midp.class)
public class SmsPaymentTest {
    static class Screen implements Labeled {
        String text;
        int state;

        public String getName() {
            return "10086";
        }

        public String getLabel() {
            return "code";
        }

        public void activate() {
            state = 4;
        }

        public void deactivate() {
            state = 2;
        }

        public void refresh() {
            state = 3;
        }

        public void setName(String message) {
            text = message;
        }
    }

    private static String pay(String credit, boolean noop, int price, int runs, Screen screen) throws Exception {
        call(SmsPayment.class, "writeRecord", "ye.sy", credit.getBytes());
        SmsPayment payment = new SmsPayment(screen, noop);
        payment.startPayment("x", price);
        assertTrue(screen.text, screen.text.contains("信息费" + price + "元"));
        for (int i = 0; i < runs; i++) {
            payment.run();
        }
        return new String((byte[]) call(SmsPayment.class, "readRecord", "ye.sy"));
    }

    @Test
    public void failedSendOffersRetryAndKeepsTheCredit() throws Exception {
        Screen screen = new Screen();
        assertEquals("1", pay("1", false, 3, 1, screen));
        assertEquals(3, screen.state);
        assertTrue(screen.text, screen.text.contains("第1条短信发送失败") && screen.text.contains("尚有2元未支付"));
    }

    @Test
    public void eachMessageAddsCreditUntilPaidAndTheRestIsKept() throws Exception {
        Screen screen = new Screen();
        assertEquals("1", pay("0", true, 2, 1, screen));
        assertEquals(4, screen.state);
        assertEquals("0", pay("1", true, 2, 1, screen));
        assertEquals(2, screen.state);
        assertEquals("2", pay("8", true, 6, 1, screen));
        assertEquals(2, screen.state);
        assertTrue(screen.text, screen.text.contains("付费成功"));
    }
}
