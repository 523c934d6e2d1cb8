package game;

import java.util.function.BooleanSupplier;

/** The stage as the play tests read it (StagePlayTest, StageExitTest). */
final class Play {
    private Play() {
    }

    static Object stage() {
        return Phone.call("StageController", "getInstance");
    }

    static Object hero() {
        return Phone.get(Phone.call("GameData", "getInstance"), "worldMap");
    }

    static int num(Object target, String field) {
        return ((Number) Phone.get(target, field)).intValue();
    }

    /** An int-valued game method. */
    static int ask(Object target, String method) {
        return ((Number) Phone.call(target, method)).intValue();
    }

    static int state() {
        return num(stage(), "state");
    }

    static int heroX() {
        return ask(hero(), "getTileX");
    }

    static int heroY() {
        return ask(hero(), "getTileY");
    }

    /** The SoundManager slot that plays (0 title, 1..5 worlds, 8 death). */
    static int music() {
        return num(Phone.call("SoundManager", "getInstance"), "current");
    }

    static boolean menuOpen() {
        return Boolean.TRUE.equals(Phone.get(Phone.screen(), "gameMenuOpen"));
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
