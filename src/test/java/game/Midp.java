/*
 * A JUnit runner that loads each test class again through a MicroEmulator MIDlet class loader, so
 * game classes and resources come from target/classes, target/test-classes and a fresh fixtures
 * directory, and RecordStores live in memory. The constructor hands the reloaded class to
 * BlockJUnit4ClassRunner, so the whole setup in reload happens before any test runs. The fixtures
 * directory is shared with fixture through the "fixtures" system property, so fixture works only
 * after a runner has been built. bytes and in build binary input in DataOutputStream encoding, and
 * call reaches non-public game methods.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs a test class in MicroEmulator's MIDlet class loader (resources, in-memory RecordStores) without the game. */
public class Midp extends BlockJUnit4ClassRunner {
    public Midp(Class<?> test) throws Exception {
        super(reload(test));
    }

    private static Class<?> reload(Class<?> test) throws Exception {
        // Files.createTempDirectory needs target to exist already; each runner gets its own
        // directory, so fixtures from one test class never reach another.
        String dir = Files.createTempDirectory(Paths.get("target"), "fixtures").toString();
        System.setProperty("fixtures", dir);
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("delegating");
        // Putting the fixtures directory on the app class path is what lets game code open fixture
        // files as resources.
        config.addAppClassPath("target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator + dir);
        MIDletClassLoader loader = new MIDletClassLoader(Midp.class.getClassLoader()) {
            public boolean classLoadByParent(String name) { // JUnit, emulator, runner and test SMS network are shared
                // The prefix match also covers nested classes such as game.Midp$1, and the test's
                // own game code stays with the MIDlet loader.
                return super.classLoadByParent(name) || name.startsWith("org.") || name.startsWith("game.Midp")
                    || name.equals("game.Billing");
            }
        };
        loader.configure(config, true);
        // Game resource reads go through this static loader, which is why ResourceArchiveTest
        // swaps it out and then restores it.
        MIDletResourceLoader.classLoader = loader;
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // The proxy answers only getRecordStoreManager, always with the same in-memory manager;
        // every other MicroEmulator method returns null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Midp.class.getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? stores : null));
        // Because the test class is defined by the MIDlet loader, its references to game classes
        // resolve there too.
        return loader.loadClass(test.getName());
    }

    /** fixture("r13/task1.tsk", data) is then loaded as "/r13/task1.tsk". */
    public static void fixture(String name, byte[] data) throws IOException {
        // Paths.get(dir, name) always has dir as a parent, so getParent below is never null.
        Path path = Paths.get(System.getProperty("fixtures"), name);
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }

    /** Ints, shorts, bytes, booleans, UTF strings and byte arrays as DataOutputStream writes them. */
    public static byte[] bytes(Object... values) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // Checks run in order and anything unmatched is cast to byte[]. For example, bytes((short)
        // 3, 5, "XDF") gives 2 + 4 + 5 = 11 bytes, because writeUTF puts a two-byte length before
        // the text.
        for (Object v : values) {
            if (v instanceof Integer) {
                out.writeInt((Integer) v);
            } else if (v instanceof Short) {
                out.writeShort((Short) v);
            } else if (v instanceof Byte) {
                out.writeByte((Byte) v);
            } else if (v instanceof Boolean) {
                out.writeBoolean((Boolean) v);
            } else if (v instanceof String) {
                out.writeUTF((String) v);
            } else {
                out.write((byte[]) v);
            }
        }
        return buffer.toByteArray();
    }

    public static DataInputStream in(Object... values) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(bytes(values)));
    }

    /** Calls a package-private method of the game (a static one when target is a Class). */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            // Only methods declared on that exact class are searched. The first one whose name and
            // argument count match wins, with no check on parameter types.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // A Class target makes the call static, so the receiver is null.
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
