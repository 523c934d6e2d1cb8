/*
 * Encrypts and decrypts data with an IDEA-style block cipher over 8-byte blocks and 52 16-bit
 * subkeys. padKey must run first, because decryptHex reads the key that padKey stores. decryptHex
 * hex-decodes its input and hands it to process, which pads the data and sends each 8-byte block
 * separately through cryptBlock. cryptBlock derives the subkeys, inverts them for decryption, and
 * runs cipherRounds.
 */
package unnamed;

/*
 * IDEA密码
 */
public class IdeaCipher {
    private byte[] key;

    /**
     * Forces the key text to 16 characters: "abc" gets thirteen '0' characters appended, and
     * longer text is cut. getBytes uses the default charset, so non-ASCII text can give more than
     * 16 bytes; process reads only the first 16.
     */
    public byte[] padKey(String key1) {
        int len = key1.length();
        if (len < 16) {
            for (int i = 0; i < 16 - len; i++) {
                key1 = key1.concat("0");
            }
        } else {
            key1 = key1.substring(0, 16);
        }
        this.key = key1.getBytes();
        return this.key;
    }

    /**
     * Drops the last six characters of the decrypted text. Any exception, such as an odd hex
     * length, a key not yet set by padKey, or text under six characters, is printed and "" is
     * returned.
     */
    public String decryptHex(String source) {
        byte[] b = (byte[])null;
        byte[] b2 = (byte[])null;
        byte[] temp = (byte[])null;
        String result = "";
        try {
            b = key;
            b2 = hexToBytes(source.getBytes());
            temp = process(b, b2, false);
            String text = new String(temp);
            result = text.substring(0, text.length() - 6);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            b = (byte[]) null;
            b2 = (byte[]) null;
            temp = (byte[]) null;
        }

        return result;
    }

    private byte[] cryptBlock(byte[] key, byte[] in, boolean encrypti) {
        byte[] out = new byte[8];
        int[] Z = selectKeys(encrypti, key);
        cipherRounds(Z, in, out);
        return out;
    }

    private int readWord(byte[] b, int i) {
        return ((b[i] & 0xff) << 8 & 0xff00) + (int) (b[i + 1] & 0xff);
    }

    private void writeWord(int n, byte[] b, int i) {
        b[i] = (byte) (n >>> 8);
        b[i + 1] = (byte) n;
    }

    /**
     * Multiplies modulo 65537, with 0 standing for 65536. A zero operand gives 65537 minus the
     * other operand, which is its negation. Otherwise the result is the low half minus the high
     * half plus a borrow: 256·256 = 65536 gives 0 − 1 + 1 = 0, meaning 65536. The >>> shift reads
     * the high half unsigned even when the product passes Integer.MAX_VALUE.
     */
    private int mulMod(int a, int b) {

        if (a == 0) {
            a = 0x10001 - b;
        } else if (b == 0) {
            a = 0x10001 - a;
        } else {
            int p = a * b;
            b = p & 0xffff;
            a = p >>> 16;
            a = b - a + ((b < a) ? 1 : 0);
        }
        return a & 0xffff;
    }

    /**
     * Eight rounds use six subkeys each, and four output subkeys follow, so all 52 entries of z
     * are read.
     */
    private void cipherRounds(int[] z, byte[] in, byte[] out) {
        int ii = 0;
        int x0 = readWord(in, 0);
        int x1 = readWord(in, 2);
        int x2 = readWord(in, 4);
        int x3 = readWord(in, 6);
        for (int round = 0; round < 8; round++) {
            int a = mulMod(x0, z[ii++]);
            int b = x1 + z[ii++] & 0xffff;
            int c = x2 + z[ii++] & 0xffff;
            int d = mulMod(x3, z[ii++]);
            int e = b;
            int f = c;

            b = c ^ a;
            c = e ^ d;
            b = mulMod(b, z[ii++]);
            c = mulMod(c + b & 0xffff, z[ii++]);
            b = b + c & 0xffff;
            a ^= c;
            d ^= b;
            x0 = a;
            x1 = c ^ f;
            x2 = b ^ e;
            x3 = d;
        }
        x0 = mulMod(x0, z[ii++]);
        // the middle words swap places in the output transformation
        int swap = x1;
        // These sums can exceed 16 bits; writeWord keeps only the low 16.
        x1 = x2 + z[ii++];
        x2 = swap + z[ii++];
        x3 = mulMod(x3, z[ii]);
        writeWord(x0, out, 0);
        writeWord(x1, out, 2);
        writeWord(x2, out, 4);
        writeWord(x3, out, 6);
    }

    /**
     * A key under 16 bytes is right-aligned in zeros, and only the first 16 bytes are read. After
     * the first 8 words, each group of 8 is the previous 128 bits rotated left by 25. Each word
     * joins the 7 low bits of one word with the 9 high bits of the next, and positions 6 and 7
     * wrap to the previous group's start.
     */
    private int[] expandKey(byte[] b_1) {
        int[] Z = new int[52];
        if (b_1.length < 16) {
            byte[] bb = new byte[16];
            System.arraycopy(b_1, 0, bb, bb.length - b_1.length, b_1.length);
            b_1 = bb;
        }

        int i;
        for (i = 0; i < 8; i++) {
            Z[i] = readWord(b_1, i * 2);
        }

        for (i = 8; i < 52; i++) {
            if ((i & 7) < 6) {
                Z[i] = (Z[i - 7] & 127) << 9 | Z[i - 6] >> 7 & 0xffff;
            } else if ((i & 7) == 6) {
                Z[i] = (Z[i - 7] & 127) << 9 | Z[i - 14] >> 7 & 0xffff;
            } else {
                Z[i] = (Z[i - 15] & 127) << 9 | Z[i - 14] >> 7 & 0xffff;
            }
        }

        return Z;
    }

    /**
     * Uses extended Euclid modulo 65537; 0 (meaning 65536) and 1 are their own inverses. For x = 2
     * the loop is skipped, and 1 − 32768 masks to 32769, since 2·32769 = 65538 ≡ 1.
     */
    private int mulInverse(int x) {
        if (x < 2) {
            return x;
        }

        int t2 = 1;
        int t1 = 65537 / x;
        for (int y = 65537 % x; y != 1; ) {
            int q = x / y;
            x %= y;
            t2 = t2 + t1 * q & 0xffff;
            if (x == 1) {
                return t2;
            }
            q = y / x;
            y %= x;
            t1 = t1 + t2 * q & 0xffff;
        }
        return 1 - t1 & 0xffff;

    }

    private int addInverse(int k) {
        k = -k;
        return k & 0xffff;
    }

    /**
     * Fills DK from its end while reading keys forward. Multiplicative keys are replaced by their
     * mulInverse, additive keys by their addInverse, and each round's two mixing keys are copied
     * unchanged. In the seven middle rounds the additive pair is stored swapped (DK reads k1, k3,
     * k2, k4) to match the word swap in cipherRounds.
     */
    private int[] invertKeys(int[] keys) {
        int[] DK = new int[52];
        int i = 0;
        int j = 52;
        int k1 = mulInverse(keys[i++]);
        int k2 = addInverse(keys[i++]);
        int k3 = addInverse(keys[i++]);
        int k4 = mulInverse(keys[i++]);
        j--;
        DK[j] = k4;
        j--;
        DK[j] = k3;
        j--;
        DK[j] = k2;
        j--;
        DK[j] = k1;
        for (int round = 1; round < 8; round++) {
            int input1 = keys[i++];
            int input2 = keys[i++];
            j--;
            DK[j] = input2;
            j--;
            DK[j] = input1;
            k1 = mulInverse(keys[i++]);
            k2 = addInverse(keys[i++]);
            k3 = addInverse(keys[i++]);
            k4 = mulInverse(keys[i++]);
            j--;
            DK[j] = k4;
            j--;
            DK[j] = k2;
            j--;
            DK[j] = k3;
            j--;
            DK[j] = k1;
        }

        int t1 = keys[i++];
        int t2 = keys[i++];
        j--;
        DK[j] = t2;
        j--;
        DK[j] = t1;
        k1 = mulInverse(keys[i++]);
        k2 = addInverse(keys[i++]);
        k3 = addInverse(keys[i++]);
        k4 = mulInverse(keys[i]);
        j--;
        DK[j] = k4;
        j--;
        DK[j] = k3;
        j--;
        DK[j] = k2;
        j--;
        DK[j] = k1;
        return DK;
    }

    private int[] selectKeys(boolean encrypti, byte[] key) {
        if (encrypti) {
            return expandKey(key);
        }
        return invertKeys(expandKey(key));
    }

    /**
     * Always adds between 1 and blockSize bytes, each holding the pad count. Five bytes with
     * blockSize 8 gain three 3s, and 8 bytes gain a full block of 8s.
     */
    private byte[] padBlock(byte[] data, int blockSize) {
        int pl = data.length;
        int paddingSize = blockSize - pl % blockSize;
        byte[] padded = new byte[pl + paddingSize];
        System.arraycopy(data, 0, padded, 0, pl);
        for (int i = pl; i < padded.length; i++) {
            padded[i] = (byte) paddingSize;
        }
        return padded;
    }

    /**
     * Key and data are padded whichever the direction. A 16-byte key grows to 32 bytes, but only
     * its first 16 are copied into k5. Ciphertext that is already 8-byte aligned gains one extra
     * block, which is transformed along with the rest.
     */
    public byte[] process(byte[] key_1, byte[] data, boolean encrypti) {
        key_1 = padBlock(key_1, 16);
        data = padBlock(data, 8);
        int l = data.length;
        int nb = l / 8;
        byte[] process = new byte[l];
        for (int i = 0; i < nb; i++) {
            byte[] k5 = new byte[16];
            byte[] a = new byte[8];
            System.arraycopy(key_1, 0, k5, 0, k5.length);
            System.arraycopy(data, i * 8, a, 0, a.length);
            a = cryptBlock(k5, a, encrypti);
            System.arraycopy(a, 0, process, i * 8, a.length);
        }
        return process;
    }

    /**
     * Reads two characters per byte, so "ff" gives the byte −1. An odd length throws
     * IllegalArgumentException, and a non-hex pair makes parseInt throw NumberFormatException.
     */
    public static byte[] hexToBytes(byte[] source) {
        byte[] dest = null;
        if (source.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        }

        dest = new byte[source.length / 2];
        for (int i = 0; i < source.length; i += 2) {
            String hex = new String(source, i, 2);
            int val = Integer.parseInt(hex, 16);
            dest[i / 2] = (byte) val;
        }

        return dest;
    }
}
