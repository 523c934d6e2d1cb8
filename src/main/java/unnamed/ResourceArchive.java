/*
 * Loads named resources either as separate files under a path prefix or from one packed ".xdf"
 * archive. The archive's index holds a name hash, size, offset and type for each entry. In archive
 * mode, every load reopens the stream, reads the index only on the first successful open of this
 * instance, finds entries by String.hashCode and skips forward to them. It also rebuilds WAV, MIDI
 * and PNG files whose repeated header bytes were left out of the pack. Batch loads sort the wanted
 * entries so that one forward pass reads them all. The public loaders log errors and return null
 * instead of throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

// ================================================================================
// Loads resources, either from a packed archive or from separate files.
// ================================================================================
public class ResourceArchive {
    // ================================================================================
    // PNG structure constants.
    // ================================================================================
    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static final byte[] IHDR_CHUNK_PREFIX = {0, 0, 0, 13, 73, 72, 68, 82};
    /**
     * Written as-is after the last data chunk in readPng, so the packed form never stores it.
     */
    private static final byte[] IEND_CHUNK = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    
    // ================================================================================
    // PNG chunk tags.
    // ================================================================================
    private static final byte[] TAG_IHDR = "IHDR".getBytes();
    private static final byte[] TAG_PLTE = "PLTE".getBytes();
    private static final byte[] TAG_TRNS = "tRNS".getBytes();
    private static final byte[] TAG_IDAT = "IDAT".getBytes();
    
    // ================================================================================
    // RIFF/WAVE structure constants.
    // ================================================================================
    private static final byte[] TAG_RIFF = {82, 73, 70, 70};
    private static final byte[] TAG_WAVE = {87, 65, 86, 69};
    private static final byte[] TAG_FMT = {102, 109, 116, 32};
    
    // ================================================================================
    // MIDI structure constants.
    // ================================================================================
    private static final byte[] TAG_MTHD = {77, 84, 104, 100};
    private static final byte[] MTHD_LENGTH = {0, 0, 0, 6};
    
    // ================================================================================
    // Archive state.
    // ================================================================================
    private int entryCount;
    private int[] entryNameHashes;
    private int[] entrySizes;
    private int[] entryFlags;
    /**
     * Used only as differences, in openArchive and seekRange, to skip forward between entries.
     */
    private int[] entryOffsets;
    private byte[] entryTypes;
    /**
     * Set once readIndex succeeds. While it is false, every open tries to read the index again.
     */
    private boolean indexed;
    /**
     * Open only during a single loadResource or loadResources call; closeArchive sets it back to
     * null.
     */
    private DataInputStream archiveStream;
    
    // ================================================================================
    // Path and mode.
    // ================================================================================
    private boolean archiveMode;
    private String archivePath;
    /**
     * Static, so it applies to every archive built after setForceArchive, whatever archiveMode
     * each constructor is given.
     */
    private static boolean forceArchive;
    
    // ================================================================================
    // Constructs the archive with path and mode settings.
    // ================================================================================
    public ResourceArchive(String path, boolean archiveMode) {
        // For example, path "/r3" becomes "/r3.xdf" when force is set, even if false is passed.
        if (isForceArchive()) {
            archiveMode = true;
        }
        StringBuffer buffer = new StringBuffer();
        // A null or empty path gives an empty prefix, so resolvePath turns a name into "/" plus
        // that name.
        if ((path != null) && (path.length() != 0)) {
            buffer.append(path);
        }
        if (archiveMode) {
            buffer.append(".xdf");
        }
        archivePath = buffer.toString();
        this.archiveMode = archiveMode;
    }
    
    // ================================================================================
    // Loads one resource by logical name.
    // ================================================================================
    public MediaResource loadResource(String path) {
        MediaResource resource = null;
        try {
            if (isArchiveMode()) {
                try {
                    // If the header check fails, the result stays null and nothing is logged.
                    if (openArchive()) {
                        resource = loadIndexed(path);
                    }
                } finally {
                    // closeArchive runs even when opening or reading throws, and the exception
                    // still reaches the outer catch.
                    closeArchive();
                }
            } else {
                resource = loadRaw(resolvePath(path));
            }
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
        // Null for a name not in the archive, a failed header check or any logged exception.
        return resource;
    }
    
    // ================================================================================
    // Loads a batch of resources, preserving the original array order.
    // ================================================================================
    public MediaResource[] loadResources(String[] names) {
        // Results keep the order of names. A name missing from the archive leaves null in its
        // slot, and any exception makes the whole result null.
        MediaResource[] resources = null;
        try {
            if (isArchiveMode()) {
                try {
                    if (openArchive()) {
                        resources = loadIndexedAll(names);
                    }
                } finally {
                    closeArchive();
                }
            } else {
                int length = names.length;
                String[] resolved = new String[length];
                for (int i = 0; i < length; i++) {
                    resolved[i] = resolvePath(names[i]);
                }
                resources = loadRawAll(resolved);
            }
        } catch (Exception e) {
            ErrorLog.logError(e);
        }
        return resources;
    }
    
    // ================================================================================
    // Reports whether resources are read from the packed archive.
    // ================================================================================
    private boolean isArchiveMode() {
        return archiveMode;
    }
    
    // ================================================================================
    // Opens the archive stream and lazily reads the index.
    // ================================================================================
    private boolean openArchive() throws IOException {
        // Each call opens a fresh stream at the start of the resource.
        archiveStream = new DataInputStream(new Object().getClass().getResourceAsStream(archivePath));
        // On the first open, the stream is left just after the index, and the later reads rely on
        // entry data starting there, at entryOffsets[0]. On later opens, the stream starts at byte
        // 0, so entryOffsets[0] bytes are passed over to reach the same place.
        if (!isIndexed()) {
            indexed = readIndex();
            return indexed;
        }
        // skipBytes may stop short, so whatever it leaves is read through.
        archiveStream.readFully(new byte[entryOffsets[0] - archiveStream.skipBytes(entryOffsets[0])]);
        return true;
    }
    
    // ================================================================================
    // Closes the archive stream.
    // ================================================================================
    private void closeArchive() throws IOException {
        if (archiveStream != null) {
            archiveStream.close();
            archiveStream = null;
        }
    }
    
    // ================================================================================
    // Reads the archive header and index table.
    // ================================================================================
    private boolean readIndex() throws IOException {
        // Header layout: UTF magic, int version, int entry count and one ignored int, then 13
        // bytes per entry. A wrong magic or version returns false before any array is allocated.
        String magic = archiveStream.readUTF();
        if (!magic.equals("XDF")) {
            return false;
        }
        int version = archiveStream.readInt();
        if (version != 256) {
            return false;
        }
        entryCount = archiveStream.readInt();
        // Header field that is read but not used.
        archiveStream.readInt();
        entryNameHashes = new int[entryCount];
        entrySizes = new int[entryCount];
        entryFlags = new int[entryCount];
        entryOffsets = new int[entryCount];
        entryTypes = new byte[entryCount];
        for (int i = 0; i < entryCount; i++) {
            // Each entry row is read in the order hash, size, offset, type.
            entryNameHashes[i] = archiveStream.readInt();
            entrySizes[i] = archiveStream.readInt();
            entryOffsets[i] = archiveStream.readInt();
            entryTypes[i] = archiveStream.readByte();
        }
        return true;
    }
    
    // ================================================================================
    // Reports whether the index table has already been read.
    // ================================================================================
    private boolean isIndexed() {
        return indexed;
    }
    
    // ================================================================================
    // Loads one resource from the packed archive.
    // ================================================================================
    private MediaResource loadIndexed(String name) throws IOException {
        MediaResource resource = null;
        // For example, with offsets {100, 250, 400} and index 2, seekRange passes over 300 bytes
        // from the first entry's start.
        int index = findEntry(nameHash(name));
        if (index != -1) {
            seekRange(0, index);
            byte[] data = readEntry(index);
            resource = new MediaResource(data, entryTypes[index], entryFlags[index]);
        }
        return resource;
    }
    
    // ================================================================================
    // Loads multiple resources from the packed archive.
    // ================================================================================
    private MediaResource[] loadIndexedAll(String[] names) throws IOException {
        int length = names.length;
        MediaResource[] resources = new MediaResource[length];
        // Row i holds the request index in column 0 and the entry index, or -1, in column 1.
        int[][] order = new int[length][2];
        for (int i = 0; i < length; i++) {
            int hash = nameHash(names[i]);
            order[i][1] = findEntry(hash);
            order[i][0] = i;
        }
        // The loop below reads forward only, so it needs rows in ascending entry order. Rows at -1
        // then come first and are passed over.
        ErrorLog.sortRows(order, 1, true);
        for (int i = 0; i < length; i++) {
            if (i > 0 && order[i][1] != -1 && order[i][1] == order[i - 1][1]) {
                // A name given twice is read once; the stream has already passed its entry.
                resources[order[i][0]] = resources[order[i - 1][0]];
                continue;
            }
            if (order[i][1] != -1) {
                // Starts at the entry after the previous row's, because readEntry has just
                // consumed that entry's packed bytes. Trace: names {"b","a"} found at entries 2
                // and 0 sort to rows (1,0),(0,2). Entry 0 is read with no skip, then seekRange(1,
                // 2) passes offsets[2]-offsets[1] bytes before entry 2 is read into resources[0].
                int start = (i == 0) ? 0 : order[i - 1][1] + 1;
                int end = order[i][1];
                seekRange(start, end);
                byte[] data = readEntry(end);
                MediaResource resource = new MediaResource(data, entryTypes[end], entryFlags[end]);
                resources[order[i][0]] = resource;
            }
        }
        return resources;
    }
    
    // ================================================================================
    // Computes the archive hash used for resource lookup.
    // ================================================================================
    public static int nameHash(String name) {
        // A lookup matches only if the archive index was built from the same String.hashCode
        // values. Two names with equal hashes cannot be told apart.
        return name.hashCode();
    }
    
    // ================================================================================
    // Finds a hash inside the archive index.
    // ================================================================================
    private int findEntry(int hash) {
        return ErrorLog.indexOf(entryNameHashes, hash);
    }
    
    // ================================================================================
    // Moves the stream forward between two indexed entries.
    // ================================================================================
    private void seekRange(int from, int to) throws IOException {
        // Negative indexes clamp to 0. A target at or before the start moves nothing, which is the
        // case for entry 0 and for an entry right after the one just read.
        if (from < 0) {
            from = 0;
        }
        if (to < 0) {
            to = 0;
        }
        if (to > from) {
            int span = entryOffsets[to] - entryOffsets[from];
            // skipBytes may stop short, so whatever it leaves is read through.
            archiveStream.readFully(new byte[span - archiveStream.skipBytes(span)]);
        }
    }
    
    // ================================================================================
    // Reads one entry and rebuilds its file format from the entry type.
    // ================================================================================
    private byte[] readEntry(int index) throws IOException {
        byte[] data = null;
        // A negative index returns null. The buffer has the entry's full rebuilt size, and the
        // type readers write the header bytes themselves and take only the rest from the stream.
        // Types 1 to 3 match what typeOf gives for .wav, .mid and .png.
        if (index >= 0) {
            int size = entrySizes[index];
            byte type = entryTypes[index];
            data = new byte[size];
            switch (type) {
                case 1:
                    readWav(archiveStream, data);
                    break;
                case 2:
                    readMidi(archiveStream, data);
                    break;
                case 3:
                    readPng(archiveStream, data);
                    break;
                default:
                    readRaw(archiveStream, data);
                    break;
            }
        }
        return data;
    }
    
    // ================================================================================
    // Reconstructs a PNG from the packed stream.
    // ================================================================================
    private void readPng(DataInputStream stream, byte[] data) throws IOException {
        // Packed layout: the data-chunk count, then a flag byte (bit 0 palette, bit 1
        // transparency), then the IHDR body and CRC. Each optional chunk and each data chunk
        // follows as a 4-byte length plus body plus CRC. Chunk tags are never stored.
        short chunkCount = stream.readShort();
        byte flags = stream.readByte();
        boolean hasPalette = false;
        boolean hasTransparency = false;
        if ((flags & 0x01) != 0) {
            hasPalette = true;
        }
        if ((flags & 0x02) != 0) {
            hasTransparency = true;
        }
        int start = 0;
        int unused = 0;
        byte[] signature = PNG_SIGNATURE;
        writeBytes(data, start, signature);
        int pos = start + signature.length;
        // The IHDR body is always 13 bytes in PNG, so its length is not stored either. After the
        // signature, length, tag and 17 bytes of body and CRC, pos is 8+4+4+17 = 33.
        int ihdrLength = 13;
        writeInt(data, pos, ihdrLength);
        pos += 4;
        writeBytes(data, pos, TAG_IHDR);
        pos += 4;
        stream.readFully(data, pos, ihdrLength + 4);
        pos += (ihdrLength + 4);
        if (hasPalette) {
            int length = stream.readInt();
            writeInt(data, pos, length);
            pos += 4;
            writeBytes(data, pos, TAG_PLTE);
            pos += 4;
            stream.readFully(data, pos, length + 4);
            pos += (length + 4);
        }
        if (hasTransparency) {
            int length = stream.readInt();
            writeInt(data, pos, length);
            pos += 4;
            writeBytes(data, pos, TAG_TRNS);
            pos += 4;
            stream.readFully(data, pos, length + 4);
            pos += (length + 4);
        }
        // Each rebuilt chunk gains the 4 tag bytes that the pack leaves out, and the +4 on each
        // read covers the chunk's CRC.
        for (int i = 0; i < chunkCount; i++) {
            int length = stream.readInt();
            writeInt(data, pos, length);
            pos += 4;
            writeBytes(data, pos, TAG_IDAT);
            pos += 4;
            stream.readFully(data, pos, length + 4);
            pos += (length + 4);
        }
        writeBytes(data, pos, IEND_CHUNK);
    }
    
    // ================================================================================
    // Reconstructs a WAV header around the packed payload.
    // ================================================================================
    private void readWav(DataInputStream stream, byte[] data) throws IOException {
        // Only data.length minus 16 bytes come from the stream. For a 1000-byte entry, the size
        // field is 992 and 984 bytes are read.
        int length = data.length;
        writeBytes(data, 0, TAG_RIFF);
        writeInt(data, 4, length - 8);
        writeBytes(data, 8, TAG_WAVE);
        writeBytes(data, 12, TAG_FMT);
        stream.readFully(data, 16, length - 16);
    }
    
    // ================================================================================
    // Reconstructs a MIDI header around the packed payload.
    // ================================================================================
    private void readMidi(DataInputStream stream, byte[] data) throws IOException {
        // Only the first 8 bytes are rebuilt; everything after them is read as stored.
        int length = data.length;
        writeBytes(data, 0, TAG_MTHD);
        writeBytes(data, 4, MTHD_LENGTH);
        stream.readFully(data, 8, length - 8);
    }
    
    // ================================================================================
    // Reads raw bytes as a fallback for generic resources.
    // ================================================================================
    private void readRaw(DataInputStream stream, byte[] data) throws IOException {
        stream.readFully(data);
    }
    
    // ================================================================================
    // Writes one 32-bit integer into the staging byte array.
    // ================================================================================
    private void writeInt(byte[] data, int offset, int value) {
        // Big-endian, matching DataInputStream.readInt, so 13 becomes 0, 0, 0, 13.
        data[offset] = (byte) ((value >>> 24) & 0xFF);
        data[offset + 1] = (byte) ((value >>> 16) & 0xFF);
        data[offset + 2] = (byte) ((value >>> 8) & 0xFF);
        data[offset + 3] = (byte) (value & 0xFF);
    }
    
    // ================================================================================
    // Writes a fixed array segment into the staging byte array.
    // ================================================================================
    private void writeBytes(byte[] data, int offset, byte[] src) {
        System.arraycopy(src, 0, data, offset, src.length);
    }
    
    // ================================================================================
    // Loads one resource directly from a file.
    // ================================================================================
    private MediaResource loadRaw(String path) throws IOException {
        DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
        // available() need not be the whole file size, so the file is read to its end.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            int count;
            // Reads to the end of the stream in 1024-byte pieces. The finally closes the stream
            // even when a read throws.
            while ((count = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
        } finally {
            stream.close();
        }
        byte[] data = buffer.toByteArray();
        byte type = typeOf(path);
        // Files loaded this way always get flags 0 and a type taken from their extension.
        return new MediaResource(data, type, 0);
    }
    
    // ================================================================================
    // Loads multiple resources directly from files.
    // ================================================================================
    private MediaResource[] loadRawAll(String[] paths) throws IOException {
        int length = paths.length;
        MediaResource[] resources = new MediaResource[length];
        for (int i = 0; i < length; i++) {
            resources[i] = loadRaw(paths[i]);
        }
        return resources;
    }
    
    // ================================================================================
    // Combines the archive prefix with a relative resource name.
    // ================================================================================
    private String resolvePath(String path) {
        StringBuffer buffer = new StringBuffer(archivePath);
        // For example, prefix "/r0" with "logo1.png" gives "/r0/logo1.png", and with "/x.png"
        // gives "/r0/x.png". An empty name throws from charAt, which the public loaders catch and
        // log.
        if (path.charAt(0) != '/') {
            buffer.append('/');
        }
        buffer.append(path);
        return buffer.toString();
    }
    
    // ================================================================================
    // Maps a file extension to an archive type constant.
    // ================================================================================
    public static byte typeOf(String name) {
        // endsWith is case-sensitive, so "A.PNG" gives 0, the same as any unlisted extension.
        int type = 0;
        if (name.endsWith(".wav")) {
            type = 1;
        } else if (name.endsWith(".mid")) {
            type = 2;
        } else if (name.endsWith(".png")) {
            type = 3;
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            type = 4;
        } else if (name.endsWith(".gif")) {
            type = 5;
        } else if (name.endsWith(".bmp")) {
            type = 6;
        } else if (name.endsWith(".xdf")) {
            type = 80;
        } else if (name.endsWith(".lst")) {
            type = 81;
        }
        return (byte) type;
    }
    
    // ================================================================================
    // Forces archive mode for all resources.
    // ================================================================================
    public static void setForceArchive(boolean force) {
        // Only the constructor reads this, so existing instances keep their mode.
        forceArchive = force;
    }
    
    // ================================================================================
    // Reports whether archive mode is forced.
    // ================================================================================
    public static boolean isForceArchive() {
        return forceArchive;
    }
}
