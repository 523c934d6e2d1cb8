package game;

import static game.Midp.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.MediaResource;
import unnamed.ResourceArchive;

/** The /rN.xdf archive index and the rebuild of packed entries (gapmap C.md 4.1). */
@RunWith(Midp.class)
public class ResourceArchiveTest {
    /** Writes "/name.xdf": entries of {name, Byte type, stored bytes, Integer rebuilt size}. */
    private static void archive(String name, Object[]... entries) throws Exception {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int offset = 17 + 13 * entries.length;
        for (Object[] e : entries) {
            byte[] stored = (byte[]) e[2];
            table.write(bytes(e[0].hashCode(), e[3], offset + data.size(), e[1]));
            data.write(stored);
        }
        Midp.fixture(name + ".xdf", bytes("XDF", 256, entries.length, 0, table.toByteArray(), data.toByteArray()));
    }

    private static Object[] raw(String name, byte[] stored) {
        return new Object[] {name, (byte) 0, stored, stored.length};
    }

    @Test
    public void looksUpNamesByHashInCallerOrderWithNullForMissingAndSharedForTwice() throws Exception {
        byte[] a = {1, 2, 3};
        byte[] b = {4, 5};
        byte[] c = {6, 7, 8, 9};
        archive("abc", raw("a.png", a), raw("b.sprite", b), raw("c.dat", c));
        ResourceArchive archive = new ResourceArchive("/abc", true);
        MediaResource[] got = archive.loadResources(new String[] {"c.dat", "none.png", "a.png", "c.dat"});
        assertArrayEquals(c, got[0].getData());
        assertNull(got[1]);
        assertArrayEquals(a, got[2].getData());
        assertSame(got[0], got[3]);
        // The index is now cached; single loads reopen the stream and skip to the entry.
        assertArrayEquals(b, archive.loadResource("b.sprite").getData());
        assertArrayEquals(c, archive.loadResource("c.dat").getData());
        assertNull(archive.loadResource("B.sprite"));
    }

    @Test
    public void rebuildsPackedPngWavAndMidi() throws Exception {
        byte[] crc = {11, 22, 33, 44};
        byte[] ihdr = {0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0};
        byte[] plte = {(byte) 255, 0, 0};
        byte[] trns = {0};
        byte[] idat1 = {120, 1, 2};
        byte[] idat2 = {3, 4};
        byte[] packedPng = bytes((short) 2, (byte) 3, ihdr, crc, 3, plte, crc, 1, trns, crc, 3, idat1, crc, 2, idat2, crc);
        byte[] png = bytes(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10}, 13, "IHDR".getBytes(), ihdr, crc,
            3, "PLTE".getBytes(), plte, crc, 1, "tRNS".getBytes(), trns, crc,
            3, "IDAT".getBytes(), idat1, crc, 2, "IDAT".getBytes(), idat2, crc,
            0, "IEND".getBytes(), new byte[] {-82, 66, 96, -126});
        byte[] wavBody = {9, 8, 7, 6, 5};
        byte[] wav = bytes("RIFF".getBytes(), 21 - 8, "WAVE".getBytes(), "fmt ".getBytes(), wavBody);
        byte[] midBody = {0, 1, 0, 1, 1, -32};
        byte[] mid = bytes("MThd".getBytes(), 6, midBody);
        archive("packed", new Object[] {"x.mid", (byte) 2, midBody, mid.length},
            new Object[] {"x.png", (byte) 3, packedPng, png.length},
            new Object[] {"x.wav", (byte) 1, wavBody, wav.length});
        MediaResource[] got = new ResourceArchive("/packed", true).loadResources(new String[] {"x.png", "x.wav", "x.mid"});
        assertArrayEquals(png, got[0].getData());
        assertArrayEquals(wav, got[1].getData());
        assertArrayEquals(mid, got[2].getData());
    }

    @Test
    public void rejectsBadHeaderOrMissingArchiveOrFileWithNull() throws Exception {
        Midp.fixture("badmagic.xdf", bytes("XDG", 256, 0, 0));
        Midp.fixture("badversion.xdf", bytes("XDF", 257, 0, 0));
        String[] names = {"a.png"};
        assertNull(new ResourceArchive("/badmagic", true).loadResources(names));
        assertNull(new ResourceArchive("/badversion", true).loadResources(names));
        assertNull(new ResourceArchive("/nowhere", true).loadResources(names));
        // File mode reads "<dir>/<name>"; one missing file fails the whole batch.
        Midp.fixture("files/a.png", new byte[] {5, 6});
        ResourceArchive files = new ResourceArchive("/files", false);
        assertArrayEquals(new byte[] {5, 6}, files.loadResources(names)[0].getData());
        assertNull(files.loadResources(new String[] {"a.png", "b.png"}));
    }
}
