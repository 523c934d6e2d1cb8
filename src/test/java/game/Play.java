package game;

import java.util.function.BooleanSupplier;

/** The stage, the hero and the in-game screens as the play tests read and drive them. */
final class Play {
    private Play() {
    }

    static Object stage() {
        return Phone.call("StageController", "getInstance");
    }

    static Object hero() {
        return Phone.get(Phone.call("GameData", "getInstance"), "worldMap");
    }

    /** An int field of the game object, or the value of its int method when the name starts with "get". */
    static int num(Object target, String name) {
        return ((Number) (name.startsWith("get") ? Phone.call(target, name) : Phone.get(target, name))).intValue();
    }

    static int state() {
        return num(stage(), "state");
    }

    static int heroX() {
        return num(hero(), "getTileX");
    }

    static int heroY() {
        return num(hero(), "getTileY");
    }

    /** The SoundManager slot that plays (0 title, 1..5 worlds, 8 death). */
    static int music() {
        return num(Phone.call("SoundManager", "getInstance"), "current");
    }

    static boolean menuOpen() {
        return Boolean.TRUE.equals(Phone.get(Phone.screen(), "gameMenuOpen"));
    }

    /** Waits for the loading screen's 100 %, leaves it with a key and waits for the level to start. */
    static void leaveLoadingScreen() {
        until(() -> num(stage(), "loadProgress") >= 100, 30000);
        Phone.press(Phone.FIRE);
        org.junit.Assert.assertTrue("the level starts", until(() -> state() != 1, 5000));
    }

    /**
     * Waits up to 15 s for free play (stage state 2, play mode 1); FIRE turns a dialogue page, UP
     * answers a tutorial pause (state 9).
     */
    static void waitForPlay() {
        Object text = Phone.get(stage(), "textRenderer");
        for (long end = System.currentTimeMillis() + 15000; !(state() == 2 && num(stage(), "playMode") == 1)
            && System.currentTimeMillis() < end;) {
            if (state() == 9) {
                Phone.press(Phone.UP);
            } else if (num(stage(), "playMode") != 1 && (Boolean) Phone.call(text, "isRunning")) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.sleep(100);
            }
        }
    }

    /**
     * Opens the in-game menu with the left soft key, moves to an entry (down; negative: up, round the
     * ring of 8), selects it with the left soft key.
     */
    static void chooseInGameMenu(int downs) {
        Phone.press(Phone.SOFT_LEFT);
        until(() -> menuOpen() && num(Phone.screen(), "gameMenuStep") == 1, 4000);
        for (int i = 0; i < Math.abs(downs); i++) {
            Phone.press(downs > 0 ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    /** The price of an item (its LevelInfo key name without "Key"). */
    static int price(String item) {
        Object info = Phone.call(Phone.call("ItemRegistry", "getInstance"), "findDefinition", num("LevelInfo", item + "Key"));
        return num(info, "getValue1");
    }

    /** In a shop: OK on the selected row, on "buy this?" and on "thank you"; the purchase lands 5 frames later. */
    static void buy() {
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.SOFT_LEFT);
        }
        Phone.sleep(800);
    }

    /** Waits up to ms for the condition; returns it. */
    static boolean until(BooleanSupplier condition, long ms) {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Phone.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }
}
