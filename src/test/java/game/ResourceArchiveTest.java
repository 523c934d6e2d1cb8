/*
 * Tests ResourceArchive against .xdf fixtures written by archive(). Each fixture has a header,
 * then one 13-byte index row per entry (name hash, rebuilt size, data offset, type byte), then the
 * stored bytes. Archive mode finds entries by String.hashCode and returns results in the caller's
 * order. It rebuilds packed types 3, 1 and 2 into full PNG, WAV and MIDI bytes. File mode reads
 * "<dir>/<name>" files. A bad header, a missing archive or any missing file makes the batch load
 * return null.
 */
package game;

import static game.Midp.bytes;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.app.util.MIDletResourceLoader;

import unnamed.*;

/** The /rN.xdf archive: index, lookup by name hash, rebuild of packed entries. */
@RunWith(Midp.class)
public class ResourceArchiveTest {
    /** Writes "name.xdf" from entries {name, byte type, stored bytes, rebuilt size}. */
    private static void archive(String name, Object[]... entries) throws Exception {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (Object[] e : entries) {
            // The offset is 17 header bytes (5 for writeUTF "XDF" plus three ints), plus 13 per
            // index row, plus the data written so far. With three entries the first data byte sits
            // at 56, and after a 3-byte entry the next sits at 59.
            table.write(bytes(e[0].hashCode(), e[3], 17 + 13 * entries.length + data.size(), e[1]));
            data.write((byte[]) e[2]);
        }
        Midp.fixture(name + ".xdf", bytes("XDF", 256, entries.length, 0, table.toByteArray(), data.toByteArray()));
    }

    private static Object[] e(String name, int type, byte[] stored, int size) {
        return new Object[] {name, (byte) type, stored, size};
    }

    @Test
    public void findsNamesByHashInCallerOrderWithNullForMissingAndOneReadForTwice() throws Exception {
        byte[] a = {1, 2, 3};
        byte[] b = {4, 5};
        byte[] c = {6, 7, 8, 9};
        archive("abc", e("a.png", 0, a, 3), e("b.sprite", 0, b, 2), e("c.dat", 0, c, 4));
        // true selects archive mode, and false (below) reads separate files.
        ResourceArchive archive = new ResourceArchive("/abc", true);
        // A missing name gives null, and a repeated name gives the same object, read once.
        MediaResource[] got = archive.loadResources(new String[] {"c.dat", "none.png", "a.png", "c.dat"});
        assertArrayEquals(c, got[0].getData());
        assertNull(got[1]);
        assertArrayEquals(a, got[2].getData());
        assertSame(got[0], got[3]);
        // Once indexed, a single load reopens the archive and skips to its entry.
        assertArrayEquals(b, archive.loadResource("b.sprite").getData());
        // String.hashCode is case-sensitive, so "B.sprite" matches no index row.
        assertNull(archive.loadResource("B.sprite"));
    }

    @Test
    public void rebuildsPackedPngWavAndMidi() throws Exception {
        byte[] crc = {11, 22, 33, 44};
        byte[] ihdr = {0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0};
        byte[] packedPng = bytes((short) 2, (byte) 3, ihdr, crc, 1, new byte[] {9}, crc, 1, new byte[] {0}, crc,
            2, new byte[] {120, 1}, crc, 1, new byte[] {3}, crc);
        // The expected PNG gives each chunk its length and name. The packed form keeps only the
        // lengths, the data and the CRCs after its own leading fields, and the reader supplies the
        // signature, the chunk names and the final chunk.
        byte[] png = bytes(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10}, 13, "IHDR".getBytes(), ihdr, crc,
            1, "PLTE".getBytes(), new byte[] {9}, crc, 1, "tRNS".getBytes(), new byte[] {0}, crc,
            2, "IDAT".getBytes(), new byte[] {120, 1}, crc, 1, "IDAT".getBytes(), new byte[] {3}, crc,
            0, "IEND".getBytes(), new byte[] {-82, 66, 96, -126});
        byte[] body = {9, 8, 7, 6, 5};
        // 13 is the count of bytes after the RIFF size field: 4 for "WAVE", 4 for "fmt " and 5 for
        // the body.
        byte[] wav = bytes("RIFF".getBytes(), 13, "WAVE".getBytes(), "fmt ".getBytes(), body);
        byte[] mid = bytes("MThd".getBytes(), 6, body);
        // Each entry's rebuilt size is the full length of the expected output, and the types 2, 3
        // and 1 pick the MIDI, PNG and WAV rebuilds.
        archive("packed", e("x.mid", 2, body, mid.length), e("x.png", 3, packedPng, png.length), e("x.wav", 1, body, wav.length));
        MediaResource[] got = new ResourceArchive("/packed", true).loadResources(new String[] {"x.png", "x.wav", "x.mid"});
        assertArrayEquals(png, got[0].getData());
        assertArrayEquals(wav, got[1].getData());
        assertArrayEquals(mid, got[2].getData());
    }

    @Test
    public void fileModeReadsTheWholeFileWhatAvailableSays() throws Exception {
        ClassLoader loader = MIDletResourceLoader.classLoader;
        // A stream from a compressed JAR entry may report fewer bytes available than the file holds.
        MIDletResourceLoader.classLoader = new ClassLoader(loader) {
            public InputStream getResourceAsStream(String name) {
                // available reports 0 while the stream holds 3 bytes, so a read that trusted
                // available would come back short.
                return new ByteArrayInputStream(new byte[] {5, 6, 7}) {
                    public synchronized int available() {
                        return 0;
                    }
                };
            }
        };
        try {
            assertArrayEquals(new byte[] {5, 6, 7}, new ResourceArchive("/files", false).loadResource("a.png").getData());
        } finally {
            MIDletResourceLoader.classLoader = loader;
        }
    }

    @Test
    public void badHeaderMissingArchiveOrMissingFileGiveNull() throws Exception {
        // Only the magic differs here, and the next fixture differs only in its version (257
        // instead of 256).
        Midp.fixture("badmagic.xdf", bytes("XDG", 256, 0, 0));
        Midp.fixture("badversion.xdf", bytes("XDF", 257, 0, 0));
        String[] names = {"a.png"};
        assertNull(new ResourceArchive("/badmagic", true).loadResources(names));
        assertNull(new ResourceArchive("/badversion", true).loadResources(names));
        assertNull(new ResourceArchive("/nowhere", true).loadResources(names));
        // File mode reads "<dir>/<name>"; one missing file fails the batch.
        Midp.fixture("files/a.png", new byte[] {5, 6});
        // a.png exists but b.png does not, and the whole batch fails.
        assertNull(new ResourceArchive("/files", false).loadResources(new String[] {"a.png", "b.png"}));
    }
}
