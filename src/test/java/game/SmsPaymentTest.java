package game;

import static game.Midp.call;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.*;

/**
 * SMS payment behind the purchase screen: each message sent adds its amount to the credit kept in
 * record "ye.sy"; state 4 asks for the next message, 2 is paid and keeps what is left over. The
 * messages go out through the tests' own SMS connection (Billing.acceptSms).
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

    private static String pay(String credit, int price, int runs, Screen screen) throws Exception {
        call(SmsPayment.class, "writeRecord", "ye.sy", credit.getBytes());
        SmsPayment payment = new SmsPayment(screen, false);
        payment.startPayment("x", price);
        assertTrue(screen.text, screen.text.contains("信息费" + price + "元"));
        for (int i = 0; i < runs; i++) {
            payment.run();
        }
        return new String((byte[]) call(SmsPayment.class, "readRecord", "ye.sy"));
    }

    @Test
    public void eachMessageAddsCreditUntilPaidAndTheRestIsKept() throws Exception {
        java.util.List<String> sent = Billing.acceptSms();
        Screen screen = new Screen();
        assertEquals("1", pay("0", 2, 1, screen));
        assertEquals(4, screen.state);
        assertEquals("0", pay("1", 2, 1, screen));
        assertEquals(2, screen.state);
        assertEquals("2", pay("8", 6, 1, screen));
        assertEquals(2, screen.state);
        assertTrue(screen.text, screen.text.contains("付费成功"));
        assertEquals("one message a run while some is due", 2, sent.size());
    }
}
