package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, loaded by its MIDlet class loader as the README's start command
 * does, and presses keys on its canvas. Each test class gets its own JVM (see the pom), so each
 * starts a fresh game with empty record stores.
 */
public final class Phone {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    private static MIDlet midlet;

    private Phone() {
    }

    public static synchronized MIDlet start() {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                "--appclasspath", "target/classes", "game.MainMidlet", "--propertiesjad", "src/main/jad/game.jad"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /**
     * Starts the game with MicroEmulator's file record stores under home/.microemulator; a game
     * already running is closed first as the phone closes it (destroyApp, its loop ends). The new
     * start loads the MIDlet again in a fresh class loader, so nothing but the stores carries over.
     */
    public static synchronized MIDlet startOnDisk(java.io.File home) {
        if (midlet != null) {
            Object canvas = screen();
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
                Field loop = canvas.getClass().getSuperclass().getDeclaredField("gameThread");
                loop.setAccessible(true);
                loop.set(canvas, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sleep(300);
        }
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
            "--appclasspath", "target/classes", "game.MainMidlet", "--propertiesjad", "src/main/jad/game.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable screen() {
        return display().getCurrent();
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(250);
        display().keyReleased(keyCode);
        sleep(250);
    }

    /** Holds a key down for ms, then lets it go. */
    public static void hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
        sleep(150);
    }

    /** Taps the touch screen at x, y (pointer pressed, then released). */
    public static void touch(int x, int y) {
        display().pointerPressed(x, y);
        sleep(250);
        display().pointerReleased(x, y);
        sleep(250);
    }

    /** From now on counts the vibrations the game asks the phone for (MIDP Display.vibrate). */
    public static int[] countVibrations() {
        final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        final int[] count = new int[1];
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
            org.microemu.device.Device.class.getClassLoader(), new Class<?>[] {org.microemu.device.Device.class},
            (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    count[0]++;
                }
                return method.invoke(device, args);
            }));
        return count;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the game object, or a static field when target is a class name. */
    public static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof String ? Class.forName("unnamed." + target, true,
                midlet.getClass().getClassLoader()) : target.getClass();
            for (; type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target instanceof String ? null : target);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            throw new IllegalArgumentException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls a game method (the first one of that name and argument count, private ones too) on an
     * object, or a static one when target is a class name as in get.
     */
    public static Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof String ? Class.forName("unnamed." + target, true,
                midlet.getClass().getClassLoader()) : target.getClass();
            for (; type != null; type = type.getSuperclass()) {
                for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                        method.setAccessible(true);
                        // A method handle, since the reflective accessor the JVM generates after
                        // some calls cannot be loaded beside MicroEmulator's MIDlet class loader.
                        java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().unreflect(method);
                        if (!java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                            handle = handle.bindTo(target);
                        }
                        return handle.invokeWithArguments(args);
                    }
                }
            }
            throw new IllegalArgumentException(name);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /** As call, but run in the event thread that paints the game, between two frames; waits for it. */
    public static Object callInGame(final Object target, final String name, final Object... args) {
        final Object[] result = new Object[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = call(target, name, args);
                } catch (RuntimeException e) {
                    result[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (result[0] instanceof RuntimeException) {
            throw (RuntimeException) result[0];
        }
        return result[0];
    }

    /** Boots to the main menu unless it is there, answering the sound prompt with yes; returns the state reached. */
    public static int bootToMenu() {
        start();
        if (state() != 5) {
            waitForState(2, 20000);
            press(SOFT_LEFT);
        }
        return waitForState(5, 30000);
    }

    /**
     * Enters a level the way the world map does (StageController.enterFreshLevel), booting to the
     * main menu (sound on) first when no game runs, and leaves the loading screen with a key.
     */
    public static void enterLevel(int world, int level) {
        if (midlet == null) {
            bootToMenu();
        }
        call(Play.stage(), "enterFreshLevel", world, level);
        Play.leaveLoadingScreen();
    }

    /** Moves the main menu's ring cursor to the entry with that menu code and selects it. */
    public static void choose(int code) {
        byte[] items = (byte[]) get(screen(), "mainMenuItems");
        Object menu = get(screen(), "mainMenu");
        for (int i = 0; i < items.length && items[Play.num(menu, "getHead")] != code; i++) {
            press(DOWN);
        }
        org.junit.Assert.assertEquals(code, items[Play.num(menu, "getHead")]);
        press(SOFT_LEFT);
    }

    public static int state() {
        if (screen() == null) {
            return -1;
        }
        return ((Number) get(screen(), "state")).intValue();
    }

    /** Waits up to ms for the GameScreen to reach the state; returns the last state seen. */
    public static int waitForState(int wanted, long ms) {
        long end = System.currentTimeMillis() + ms;
        int now = state();
        while (now != wanted && System.currentTimeMillis() < end) {
            sleep(100);
            now = state();
        }
        return now;
    }
}
