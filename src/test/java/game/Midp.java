package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a test class inside MicroEmulator's MIDlet class loader without starting the game, so the
 * game's resource loads and RecordStores work as on the phone. Resources come from target/classes
 * and from a fresh fixture folder (system property "fixtures") that the test fills; record stores
 * live in memory.
 */
public class Midp extends BlockJUnit4ClassRunner {
    public Midp(Class<?> test) throws Exception {
        super(reload(test));
    }

    private static Class<?> reload(Class<?> test) throws Exception {
        File dir = Files.createTempDirectory("midp").toFile();
        System.setProperty("fixtures", dir.getPath());
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("delegating");
        config.addAppClassPath("target/classes");
        config.addAppClassPath("target/test-classes");
        config.addAppClassPath(dir.getPath());
        MIDletClassLoader loader = new MIDletClassLoader(Midp.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                // JUnit, the emulator and this runner are shared with the parent loader.
                return super.classLoadByParent(name) || name.startsWith("org.") || name.startsWith("game.Midp");
            }
        };
        loader.configure(config, true);
        MIDletResourceLoader.classLoader = loader;
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Midp.class.getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                if (method.getName().equals("getRecordStoreManager")) {
                    return stores;
                }
                throw new UnsupportedOperationException(method.getName());
            }));
        return loader.loadClass(test.getName());
    }

    /** Writes a fixture file, e.g. fixture("r13/task1.tsk", bytes) is loaded as "/r13/task1.tsk". */
    public static void fixture(String name, byte[] data) throws IOException {
        File file = new File(System.getProperty("fixtures"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Big-endian bytes of ints (Integer), shorts (Short), bytes (Byte), booleans and UTF strings. */
    public static byte[] bytes(Object... values) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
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

    /** Calls a method the game keeps package-private (static when target is a Class). */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
