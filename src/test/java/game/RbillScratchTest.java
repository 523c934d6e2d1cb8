package game;

import org.junit.Test;

public class RbillScratchTest {
    static void log(String s) { System.out.println("SCRATCH " + s); }
    static Object sc() { return Phone.call("StageController", "getInstance"); }
    static Object ms() { return Phone.call("MenuScreen", "getInstance"); }

    @Test
    public void explore() {
        Phone.start();
        log("boot " + Phone.waitForState(2, 20000));
        Phone.press(Phone.SOFT_LEFT);
        log("menu " + Phone.waitForState(5, 30000));
        Phone.call(sc(), "enterFreshLevel", 1, 12);
        for (int i = 0; i < 60 && ((Number) Phone.get(sc(), "loadProgress")).intValue() < 100; i++) Phone.sleep(300);
        log("loaded");
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 60; i++) {
            Phone.sleep(500);
            log("gs=" + Phone.state() + " sc=" + Phone.get(sc(), "state") + " rp=" + Phone.get(sc(), "resultPhase"));
            if (((Number) Phone.get(sc(), "resultPhase")).intValue() == 7) break;
        }
        Phone.press(Phone.FIRE);
        Phone.sleep(1000);
        log("after key gs=" + Phone.state() + " ms=" + Phone.call(ms(), "getState") + " down=" + Phone.get(ms(), "showDownArrow"));
        for (int i = 0; i < 20 && Boolean.TRUE.equals(Phone.get(ms(), "showDownArrow")); i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.sleep(2000);
        log("after send gs=" + Phone.state() + " ms=" + Phone.call(ms(), "getState") + " msg=" + java.util.Arrays.toString((String[]) Phone.get(Phone.get(ms(), "wrappedMessage"), "lines")));
        log("yesy=" + new String((byte[]) Phone.call("SmsPayment", "readRecord", "ye.sy")));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(1000);
        log("after back gs=" + Phone.state() + " sc=" + Phone.get(sc(), "state") + " vo=" + Phone.get("StageController", "versionOpened"));
    }
}
