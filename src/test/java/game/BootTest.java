package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughLogosAndSoundPromptToMainMenu() {
        Phone.start();
        assertEquals(2, Phone.waitForState(2, 20000));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(5, Phone.waitForState(5, 30000));
    }
}
