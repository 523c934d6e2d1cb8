/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. md5Hex pads
 * the input with toWordArray into 16-word blocks, then runs each block through four rounds of
 * sixteen steps built from ffStep, ggStep, hhStep and iiStep. Those steps share md5Op, which does
 * its additions with safeAdd and its rotation with rotateLeft. The four running state words live
 * only in locals, so one instance can be reused for any number of inputs. Finally wordToHex prints
 * each state word byte by byte.
 */
package unnamed;

public class Md5Hasher {

    /**
     * Lookup table from a nibble value 0..15 to its lowercase hex character.
     */
    String HEX_DIGITS = "0123456789abcdef";

    /**
     * Prints the word's bytes from lowest to highest, each as high nibble then low nibble.
     * Example: 0x12345678 gives "78563412".
     */
    private String wordToHex(int word) {
        String hex = "";
        for (int byteIndex = 0; byteIndex <= 3; ++byteIndex) {
            hex = new StringBuffer(String.valueOf(hex))
                    .append(this.HEX_DIGITS.charAt((word >> (byteIndex * 8 + 4)) & 0xF))
                    .append(this.HEX_DIGITS.charAt((word >> (byteIndex * 8)) & 0xF)).toString();
        }
        return hex;
    }

    private int[] toWordArray(String input) {
        // Works out how many 64-byte blocks are needed for the text, the 0x80 marker and an 8-byte
        // length field. Example: 3 characters give (11 >> 6) + 1 = 1 block, and 56 characters give
        // (64 >> 6) + 1 = 2, because the length no longer fits after the marker.
        int paddedWords = (input.length() + 8 >> 6) + 1;
        int[] result = new int[paddedWords * 16];

        // initialize the word array to zero (Java already does this by default)
        int i = 0;
        while (i < paddedWords * 16) {
            result[i] = 0;
            ++i;
        }

        // Pack the characters four per word, then append the '1' bit right after the last one
        i = 0;
        while (i < input.length()) {
            // Character i goes into word i / 4 at byte position i % 4, so each word holds its four
            // characters in little-endian order.
            result[i >> 2] |= input.charAt(i) << (i % 4 * 8);
            ++i;
        }
        // After the loop, i equals the length, so the marker goes into the first free byte. For
        // "abc" it lands in byte 3 of word 0, and the length written below is 24.
        result[i >> 2] |= 128 << (i % 4 * 8);

        // Append the original 32-bit bit-length of the input at the end of the word array
        result[paddedWords * 16 - 2] = input.length() * 8;

        return result;
    }

    /**
     * Gives the same result as plain 32-bit wrapping addition. Only the low 31 bits are summed,
     * and their carry into bit 31 is then combined with both sign bits by XOR. Example: 0x7FFFFFFF
     * plus 1 gives 0x80000000.
     */
    private int safeAdd(int x, int y) {
        int lowX = x & 0x7FFFFFFF;
        int highX = x & 0x80000000;
        int lowY = y & 0x7FFFFFFF;
        int highY = y & 0x80000000;

        int lowSum = lowX + lowY;

        return lowSum ^ (highX ^ highY);
    }

    private int rotateLeft(int value, int shift) {
        // The unsigned shift brings the high bits back in at the bottom; callers pass shifts from
        // 4 to 23, so neither shift distance is 0 or 32.
        return (value << shift) | (value >>> (32 - shift));
    }

    /**
     * Returns stateB + rotateLeft(stateA + fVal + word + constant, shift), the update every step
     * of every round shares.
     */
    private int md5Op(int fVal, int stateA, int stateB, int word, int shift, int constant) {
        int first = safeAdd(safeAdd(stateA, fVal), safeAdd(word, constant));
        int rotated = rotateLeft(first, shift);
        return safeAdd(rotated, stateB);
    }

    private int ffStep(int stateA, int stateB, int stateC, int stateD, int word, int shift, int constant) {
        // Each bit comes from stateC where stateB's bit is 1, otherwise from stateD.
        return md5Op((stateB & stateC) | (~stateB & stateD), stateA, stateB, word, shift, constant);
    }

    private int ggStep(int stateA, int stateB, int stateC, int stateD, int word, int shift, int constant) {
        // Same selection with the roles changed: stateD's bit picks between stateB and stateC.
        return md5Op((stateB & stateD) | (stateC & ~stateD), stateA, stateB, word, shift, constant);
    }

    private int hhStep(int stateA, int stateB, int stateC, int stateD, int word, int shift, int constant) {
        // Bitwise parity of the three inputs.
        return md5Op(stateB ^ stateC ^ stateD, stateA, stateB, word, shift, constant);
    }

    private int iiStep(int stateA, int stateB, int stateC, int stateD, int word, int shift, int constant) {
        // The fourth-round function, stateC XOR (stateB OR NOT stateD).
        return md5Op(stateC ^ (stateB | ~stateD), stateA, stateB, word, shift, constant);
    }

    public String md5Hex(String message) {
        int[] words = toWordArray(message);

        // The standard MD5 initial chaining values; changing them, or any shift or step constant
        // below, stops the output from matching other MD5 implementations.
        int stateA = 1732584193;
        int stateB = -271733879;
        int stateC = -1732584194;
        int stateD = 271733878;

        // Each pass consumes one 16-word block; toWordArray always returns a multiple of 16 words,
        // so offset + 15 stays in range.
        for (int offset = 0; offset < words.length; offset += 16) {
            int savedA = stateA;
            int savedB = stateB;
            int savedC = stateC;
            int savedD = stateD;

            // Each step updates one state word and passes the other three in rotated order (A, D,
            // C, B), so every word is rewritten four times per round.
            stateA = ffStep(stateA, stateB, stateC, stateD, words[offset + 0], 7, -680876936);
            stateD = ffStep(stateD, stateA, stateB, stateC, words[offset + 1], 12, -389564586);
            stateC = ffStep(stateC, stateD, stateA, stateB, words[offset + 2], 17, 606105819);
            stateB = ffStep(stateB, stateC, stateD, stateA, words[offset + 3], 22, -1044525330);
            stateA = ffStep(stateA, stateB, stateC, stateD, words[offset + 4], 7, -176418897);
            stateD = ffStep(stateD, stateA, stateB, stateC, words[offset + 5], 12, 1200080426);
            stateC = ffStep(stateC, stateD, stateA, stateB, words[offset + 6], 17, -1473231341);
            stateB = ffStep(stateB, stateC, stateD, stateA, words[offset + 7], 22, -45705983);
            stateA = ffStep(stateA, stateB, stateC, stateD, words[offset + 8], 7, 1770035416);
            stateD = ffStep(stateD, stateA, stateB, stateC, words[offset + 9], 12, -1958414417);
            stateC = ffStep(stateC, stateD, stateA, stateB, words[offset + 10], 17, -42063);
            stateB = ffStep(stateB, stateC, stateD, stateA, words[offset + 11], 22, -1990404162);
            stateA = ffStep(stateA, stateB, stateC, stateD, words[offset + 12], 7, 1804603682);
            stateD = ffStep(stateD, stateA, stateB, stateC, words[offset + 13], 12, -40341101);
            stateC = ffStep(stateC, stateD, stateA, stateB, words[offset + 14], 17, -1502002290);
            stateB = ffStep(stateB, stateC, stateD, stateA, words[offset + 15], 22, 1236535329);

            // The second round reads the block words in the order 1, 6, 11, 0, ..., stepping by 5
            // modulo 16.
            stateA = ggStep(stateA, stateB, stateC, stateD, words[offset + 1], 5, -165796510);
            stateD = ggStep(stateD, stateA, stateB, stateC, words[offset + 6], 9, -1069501632);
            stateC = ggStep(stateC, stateD, stateA, stateB, words[offset + 11], 14, 643717713);
            stateB = ggStep(stateB, stateC, stateD, stateA, words[offset + 0], 20, -373897302);
            stateA = ggStep(stateA, stateB, stateC, stateD, words[offset + 5], 5, -701558691);
            stateD = ggStep(stateD, stateA, stateB, stateC, words[offset + 10], 9, 38016083);
            stateC = ggStep(stateC, stateD, stateA, stateB, words[offset + 15], 14, -660478335);
            stateB = ggStep(stateB, stateC, stateD, stateA, words[offset + 4], 20, -405537848);
            stateA = ggStep(stateA, stateB, stateC, stateD, words[offset + 9], 5, 568446438);
            stateD = ggStep(stateD, stateA, stateB, stateC, words[offset + 14], 9, -1019803690);
            stateC = ggStep(stateC, stateD, stateA, stateB, words[offset + 3], 14, -187363961);
            stateB = ggStep(stateB, stateC, stateD, stateA, words[offset + 8], 20, 1163531501);
            stateA = ggStep(stateA, stateB, stateC, stateD, words[offset + 13], 5, -1444681467);
            stateD = ggStep(stateD, stateA, stateB, stateC, words[offset + 2], 9, -51403784);
            stateC = ggStep(stateC, stateD, stateA, stateB, words[offset + 7], 14, 1735328473);
            stateB = ggStep(stateB, stateC, stateD, stateA, words[offset + 12], 20, -1926607734);

            // The third round steps through the words by 3 modulo 16, starting at 5.
            stateA = hhStep(stateA, stateB, stateC, stateD, words[offset + 5], 4, -378558);
            stateD = hhStep(stateD, stateA, stateB, stateC, words[offset + 8], 11, -2022574463);
            stateC = hhStep(stateC, stateD, stateA, stateB, words[offset + 11], 16, 1839030562);
            stateB = hhStep(stateB, stateC, stateD, stateA, words[offset + 14], 23, -35309556);
            stateA = hhStep(stateA, stateB, stateC, stateD, words[offset + 1], 4, -1530992060);
            stateD = hhStep(stateD, stateA, stateB, stateC, words[offset + 4], 11, 1272893353);
            stateC = hhStep(stateC, stateD, stateA, stateB, words[offset + 7], 16, -155497632);
            stateB = hhStep(stateB, stateC, stateD, stateA, words[offset + 10], 23, -1094730640);
            stateA = hhStep(stateA, stateB, stateC, stateD, words[offset + 13], 4, 681279174);
            stateD = hhStep(stateD, stateA, stateB, stateC, words[offset + 0], 11, -358537222);
            stateC = hhStep(stateC, stateD, stateA, stateB, words[offset + 3], 16, -722521979);
            stateB = hhStep(stateB, stateC, stateD, stateA, words[offset + 6], 23, 76029189);
            stateA = hhStep(stateA, stateB, stateC, stateD, words[offset + 9], 4, -640364487);
            stateD = hhStep(stateD, stateA, stateB, stateC, words[offset + 12], 11, -421815835);
            stateC = hhStep(stateC, stateD, stateA, stateB, words[offset + 15], 16, 530742520);
            stateB = hhStep(stateB, stateC, stateD, stateA, words[offset + 2], 23, -995338651);

            // The fourth round steps through the words by 7 modulo 16, starting at 0.
            stateA = iiStep(stateA, stateB, stateC, stateD, words[offset + 0], 6, -198630844);
            stateD = iiStep(stateD, stateA, stateB, stateC, words[offset + 7], 10, 1126891415);
            stateC = iiStep(stateC, stateD, stateA, stateB, words[offset + 14], 15, -1416354905);
            stateB = iiStep(stateB, stateC, stateD, stateA, words[offset + 5], 21, -57434055);
            stateA = iiStep(stateA, stateB, stateC, stateD, words[offset + 12], 6, 1700485571);
            stateD = iiStep(stateD, stateA, stateB, stateC, words[offset + 3], 10, -1894986606);
            stateC = iiStep(stateC, stateD, stateA, stateB, words[offset + 10], 15, -1051523);
            stateB = iiStep(stateB, stateC, stateD, stateA, words[offset + 1], 21, -2054922799);
            stateA = iiStep(stateA, stateB, stateC, stateD, words[offset + 8], 6, 1873313359);
            stateD = iiStep(stateD, stateA, stateB, stateC, words[offset + 15], 10, -30611744);
            stateC = iiStep(stateC, stateD, stateA, stateB, words[offset + 6], 15, -1560198380);
            stateB = iiStep(stateB, stateC, stateD, stateA, words[offset + 13], 21, 1309151649);
            stateA = iiStep(stateA, stateB, stateC, stateD, words[offset + 4], 6, -145523070);
            stateD = iiStep(stateD, stateA, stateB, stateC, words[offset + 11], 10, -1120210379);
            stateC = iiStep(stateC, stateD, stateA, stateB, words[offset + 2], 15, 718787259);
            stateB = iiStep(stateB, stateC, stateD, stateA, words[offset + 9], 21, -343485551);

            // Adding the values saved at the start of the block chains the blocks together, so
            // every block affects the final digest.
            stateA = safeAdd(stateA, savedA);
            stateB = safeAdd(stateB, savedB);
            stateC = safeAdd(stateC, savedC);
            stateD = safeAdd(stateD, savedD);
        }

        // A, B, C and D are printed in that order, each little-endian, giving the 32-character
        // digest.
        return new StringBuffer(String.valueOf(wordToHex(stateA)))
                .append(wordToHex(stateB))
                .append(wordToHex(stateC))
                .append(wordToHex(stateD))
                .toString();
    }
}
