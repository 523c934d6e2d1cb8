package game;

import static game.Midp.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Labeled;
import unnamed.SmsPayment;

/**
 * The SMS payment states behind the purchase screen: states 4 (send the next message), 2 (paid),
 * 3 (send failed: retry or back), and the credit kept in record "ye.sy". The paid cases use the
 * game's no-op bridge, which only a test chooses.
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

    private static String credit() throws Exception {
        return new String((byte[]) call(SmsPayment.class, "readRecord", "ye.sy"));
    }

    private static void setCredit(String yuan) throws Exception {
        call(SmsPayment.class, "writeRecord", "ye.sy", yuan.getBytes());
    }

    @Test
    public void failedSendOffersRetryAndKeepsCredit() throws Exception {
        setCredit("1");
        Screen screen = new Screen();
        SmsPayment payment = new SmsPayment(screen, false);
        payment.startPayment("x", 3);
        assertTrue(screen.text, screen.text.contains("只需支付信息费2元"));
        payment.run();
        assertEquals(3, screen.state);
        assertTrue(screen.text, screen.text.contains("第1条短信发送失败") && screen.text.contains("尚有2元未支付"));
        assertEquals("1", credit());
    }

    @Test
    public void eachMessageAddsCreditUntilThePriceIsPaid() throws Exception {
        setCredit("0");
        Screen screen = new Screen();
        SmsPayment payment = new SmsPayment(screen, true);
        payment.startPayment("x", 2);
        payment.run();
        assertEquals(4, screen.state);
        assertEquals("1", credit());
        payment.run();
        assertEquals(2, screen.state);
        assertEquals("0", credit());
    }

    @Test
    public void storedCreditCoversThePriceAndTheRestIsKept() throws Exception {
        setCredit("8");
        Screen screen = new Screen();
        SmsPayment payment = new SmsPayment(screen, true);
        payment.startPayment("x", 6);
        assertTrue(screen.text, screen.text.contains("剩余2元"));
        payment.run();
        assertEquals(2, screen.state);
        assertEquals("2", credit());
    }
}
