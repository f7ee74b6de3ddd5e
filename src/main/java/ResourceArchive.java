import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Archive layout is a 12 byte header, a table of entries, then every entry's bytes back to back in
 * one data block that offsets and sizes index into.
 */
public class ResourceArchive {

    // ---------- field[s] ----------
    // three 4 byte header fields: total size, table size and number of entries
    private static final int HEADER_SIZE = 12;

    public static final byte[] packedMagic = {10, 11, 12, 33};
    public static final byte[] rawMagic = {10, 11, 12, 46};

    // ---------- table[s] ----------
    private byte[][] names;

    private int[] sizes;

    public int[] offsets;

    public byte[] data;

    // ---------- member[s] ----------
    private int tableSize,  entryCount,  totalSize;
    public boolean loaded;

    // loads the archive from a class path resource
    public ResourceArchive(String file) {
        try {
            // The resource is looked up through the String class, so the path is resolved from the
            // class path root and needs a leading slash.
            InputStream inputStream = "o".getClass().getResourceAsStream(file);

            // A missing resource gives a null stream, which readArchive skips, so loaded stays
            // false and the tables stay null.
            readArchive(inputStream);
            inputStream.close();
            inputStream = null;
        } catch (Exception exception) {
        }
    }

    public ResourceArchive() {
    }

    /**
     * Reads the header as three big endian ints in the order total size, table size, entry count,
     * then the table, then the data block.
     */
    public void readArchive(InputStream inputStream) {
        byte[] intBuf = new byte[4];

        if (inputStream != null) {
            try {
                // Each read waits until the whole buffer is filled; a stream that ends first
                // throws an EOFException.
                DataInputStream in = new DataInputStream(inputStream);
                in.readFully(intBuf);
                totalSize = GameCanvas.readBigEndianInt(intBuf);
                in.readFully(intBuf);
                tableSize = GameCanvas.readBigEndianInt(intBuf);
                in.readFully(intBuf);
                entryCount = GameCanvas.readBigEndianInt(intBuf);

                byte[] table = new byte[tableSize];
                in.readFully(table);

                parseTable(table);

                // The data block is what is left after header and table, e.g. total 1000, table 88
                // gives 1000 - 88 - 12 = 900 bytes.
                data = new byte[totalSize - tableSize - HEADER_SIZE];
                in.readFully(data);

                // Set only after every read returned without an IOException.
                loaded = true;
            } catch (IOException exception) {
                loaded = false;
            }
        }
    }

    /**
     * Drops every table so the arrays can be collected; any later lookup on this archive throws a
     * NullPointerException until it is loaded again.
     */
    public void clear() {
        names = null;
        sizes = null;
        offsets = null;
        data = null;
        System.gc();
    }

    /**
     * Returns null when the name is not in the table or the bytes do not decode as an image.
     */
    public Image getImage(String fileName) {
        Image img = null;
        int resIndex;

        if ((resIndex = indexOf(fileName)) == -1) {
            return null;
        }

        try {
            img = Image.createImage(data, offsets[resIndex], sizes[resIndex]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return img;
    }

    public String getText(String fileName) {
        int resIndex;

        if ((resIndex = indexOf(fileName)) == -1) {
            return null;
        }

        return getTextAt(resIndex);
    }

    /**
     * Decodes the entry at a table index straight from the shared data block without copying it
     * first.
     */
    public String getTextAt(int index) {
        return GameCanvas.decodeUtf8(data, offsets[index], sizes[index]);
    }

    /**
     * Any failure, including an unknown name in readEntry, ends as null rather than an exception.
     */
    public InputStream openStream(String fileName) {
        InputStream inputStream = null;

        try {
            inputStream = new ByteArrayInputStream(readEntry(fileName));
        } catch (Exception exception) {
            return null;
        }

        return inputStream;
    }

    /**
     * Returns a copy of the entry's bytes, run through decompress when its first four bytes equal
     * packedMagic; otherwise the raw copy comes back unchanged.
     */
    public byte[] readEntry(String fileName) {
        int resIndex;
        // 0: magic equals packedMagic, 1: unknown magic, 2: rawMagic
        int magicState = 0;
        byte[] entry;
        byte[] magic = new byte[4];
        ByteArrayInputStream inputStream;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // An unknown name gives index -1 here and so an ArrayIndexOutOfBoundsException, which the
        // caller has to catch.
        entry = new byte[sizes[resIndex = indexOf(fileName)]];
        System.arraycopy(this.data, offsets[resIndex], entry, 0, entry.length);
        inputStream = new ByteArrayInputStream(entry);

        try {

            // read magic bytes
            inputStream.read(magic);

            // the first 3 bytes are the same for both magics
            for (int x = 2; x >= 0; x--) {
                // Any mismatch in the first three bytes marks the magic as unknown.
                if (magic[x] != packedMagic[x]) {
                    magicState = 1;
                }
            }

            if (magicState == 0 && magic[3] != packedMagic[3]) {
                if (magic[3] == rawMagic[3]) {
                    magicState = 2;
                } else {
                    magicState = 1;
                }
            }

            // only entries starting with packedMagic are run through decompress
            if (magicState == 0) {
                // The four magic bytes were already read, so decompression starts right after
                // them.
                decompress(inputStream, outputStream, 0, 1);
                entry = outputStream.toByteArray();
            }
            outputStream = null;

        } catch (Exception exception) {
        }

        return entry;
    }

    /**
     * LZSS decoder with a 4096 byte window, matches of 3 to 18 bytes and one flag byte per 8
     * items, where a set bit means a literal byte; returns bytes written, or -1 if none.
     */
    public final int decompress(ByteArrayInputStream inputStream,
            ByteArrayOutputStream outputStream, int inPos, int inSize) {
        int c, a, b;
        int flags, len, windowPos, stage,
                copySource,  copySize;
        int dictSize = 4096, matchMaxLen = 18, threshold = 2;
        // The window is sized dictSize + matchMaxLen - 1, but every index is masked with dictSize
        // - 1, so only the first 4096 bytes are used.
        byte[] window = new byte[dictSize + matchMaxLen - 1];
        int written = 0;

        flags = 0;
        stage = 0;
        copySource = 0;
        copySize = 0;
        len = 0;
        // window writes start at dictSize - matchMaxLen
        windowPos = dictSize - matchMaxLen;

        while (true) {
            // copy a back reference out of the window
            if (stage == 2 && (copySize <= len)) {
                c = window[(copySource + copySize) & (dictSize - 1)];
                window[windowPos++] = (byte) c;
                outputStream.write(c);
                inPos++;
                windowPos &= (dictSize - 1);
                copySize++;
                written++;
                continue;
            }

            flags >>>= 1;

            // Bit 8 runs out after eight shifts; the 0xff00 filler then signals that a new flag
            // byte is needed.
            if ((flags & 256) == 0) {
                if (((c = inputStream.read()) == -1)) {
                    break;
                }
                flags = 0xff00 | (c);
            }

            if ((flags & 1) == 1) {
                if (((c = inputStream.read()) != -1)) {
                    window[windowPos++] = (byte) c;
                    windowPos &= (dictSize - 1);
                    outputStream.write(c);
                    inPos++;
                    written++;
                    stage = 1;
                    continue;
                } else {
                    break;
                }
            }

            if (((a = inputStream.read()) == -1)) {
                break;
            }
            if (((b = inputStream.read()) == -1)) {
                break;
            }
            // Position is 12 bits, the low 8 from a and the high 4 from the top nibble of b, e.g.
            // a = 0x34, b = 0x52 gives 0x534.
            copySource = (a) | ((b & 0xf0) << 4);
            // Low nibble plus threshold, copied len + 1 times, so nibble 0 gives 3 bytes and 15
            // gives 18.
            len = (b & 0x0f) + threshold;
            copySize = 0;
            stage = 2;
        }

        if (written == 0) {
            written = -1;
        }

        return written;
    }

    /**
     * Linear search over all entries comparing raw platform-encoded bytes; returns -1 when nothing
     * matches.
     */
    public int indexOf(String needle) {
        // want to trim trailing null
        needle = needle.trim();
        byte[] name = needle.getBytes();

        // compare bytes rather than strings
        for (int x = 0; x < offsets.length; x++) {
            if (matchesName(x, name)) {
                // use offsets length as gauge of array size
                return x;
            }
        }

        return -1;
    }

    /**
     * Stored names have no leading slash, so the first byte of testName is skipped without being
     * checked.
     */
    private boolean matchesName(int index, byte[] testName) {
        // the requested name carries one leading slash more than the stored name
        if (testName.length - 1 != names[index].length) {
            return false;
        }

        // skip the leading slash, start at x=1
        for (int x = 1; x < testName.length; x++) {
            if (testName[x] != names[index][x - 1]) {
                return false;
            }
        }

        return true;
    }

    private boolean nameEquals(int index, String name) {
        String str = "";
        try {
            str = new String(names[index], "ISO_8859_1");
            str = "/" + str;
        } catch (Exception exception) {
        }

        if (str.compareTo(name) != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each table record is a 4 byte size followed by the name bytes, ended by a carriage return or
     * by the end of the buffer.
     */
    private void parseTable(byte[] buffer) {
        int recordStart, dataOffset;

        names = new byte[entryCount][];
        offsets = new int[entryCount];
        sizes = new int[entryCount];

        recordStart = 0;
        dataOffset = 0;
        int entryIndex = 0;
        for (int x = 0; x < buffer.length; x++) {

            // entries end with a carriage return, or at the last element in the buffer
            if ((buffer[x] == 0x0d) || (x == (buffer.length - 1))) {
                // A record whose name would be empty is skipped, and then recordStart is not moved
                // forward past it.
                if ((x - recordStart - 4) > 0) {
                    sizes[entryIndex] =
                            (buffer[recordStart] << 24) | ((buffer[recordStart + 1] & 0xff) <<
                            16) | ((buffer[recordStart + 2] & 0xff) << 8) | ((buffer[recordStart + 3] & 0xff));
                    // Offsets are running sums of sizes, so entries must lie in the data block in
                    // table order.
                    offsets[entryIndex] = dataOffset;

                    dataOffset += sizes[entryIndex];

                    // minus 4 for header bytes offset; a name ended by the buffer end keeps its
                    // last byte
                    int len = x - recordStart - 4 + (buffer[x] == 0x0d ? 0 : 1);
                    names[entryIndex] = new byte[len];

                    // start on our 5th byte from recordStart
                    for (int y = 0; y < len; y++) {
                        names[entryIndex][y] = buffer[recordStart + 4 + y];
                    }

                    recordStart = x + 1;
                    entryIndex++;
                }
            }
        }
    }

    /**
     * Removes every slash and dot, e.g. "/a/b.png" becomes "abpng".
     */
    public static String stripSeparators(String s) {
        String result = "";
        
        for (int x = 0; x < s.length(); x++) {
            if (s.charAt(x) == '/' || s.charAt(x) == '.') {
                // toss character
            } else {
                result += (s.charAt(x));
            }
        }

        return result;
    }
}
