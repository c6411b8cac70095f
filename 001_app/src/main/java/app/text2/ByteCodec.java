package app.text2;

import org.jivesoftware.smack.util.Base64;

/**
 * Base64 as the text code uses it (Robert Harder's Base64, which Smack ships as
 * org.jivesoftware.smack.util.Base64): whole-array encode/decode go to Smack's; the block helpers
 * Base64OutputStream needs are here, with the same tables (option 16 is the URL-safe alphabet).
 * In the decode table -9 marks a bad character, -5 white space and -1 the '=' pad.
 */
public final class ByteCodec {
    private static final byte[] STANDARD_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] URL_SAFE_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();
    private static final byte[] STANDARD_DECODABET = decodabet(STANDARD_ALPHABET);
    private static final byte[] URL_SAFE_DECODABET = decodabet(URL_SAFE_ALPHABET);

    private ByteCodec() {
    }

    private static byte[] decodabet(byte[] alphabet) {
        byte[] table = new byte[128];
        for (int i = 0; i < table.length; i++) {
            table[i] = -9;
        }
        table['\t'] = -5;
        table['\n'] = -5;
        table['\r'] = -5;
        table[' '] = -5;
        table['='] = -1;
        for (int i = 0; i < alphabet.length; i++) {
            table[alphabet[i]] = (byte) i;
        }
        return table;
    }

    private static byte[] alphabet(int options) {
        return (options & 16) == 16 ? URL_SAFE_ALPHABET : STANDARD_ALPHABET;
    }

    public static byte[] getDecodeTable(int options) {
        return (options & 16) == 16 ? URL_SAFE_DECODABET : STANDARD_DECODABET;
    }

    /**
     * Encodes numBytes (1 to 3) bytes of src from srcOffset as 4 characters into dest at
     * destOffset, padding with '='; returns dest.
     */
    public static byte[] encodeBlock(byte[] src, int srcOffset, int numBytes, byte[] dest, int destOffset, int options) {
        byte[] alphabet = alphabet(options);
        int in = (numBytes > 0 ? ((src[srcOffset] << 24) >>> 8) : 0)
                | (numBytes > 1 ? ((src[srcOffset + 1] << 24) >>> 16) : 0)
                | (numBytes > 2 ? ((src[srcOffset + 2] << 24) >>> 24) : 0);
        dest[destOffset] = alphabet[in >>> 18];
        dest[destOffset + 1] = alphabet[(in >>> 12) & 0x3f];
        dest[destOffset + 2] = numBytes > 1 ? alphabet[(in >>> 6) & 0x3f] : (byte) '=';
        dest[destOffset + 3] = numBytes > 2 ? alphabet[in & 0x3f] : (byte) '=';
        return dest;
    }

    /**
     * Decodes the 4 characters at the start of src into dest at destOffset; returns how many
     * bytes (1 to 3) were decoded.
     */
    public static int decodeBlock(byte[] src, byte[] dest, int destOffset, int options) {
        byte[] table = getDecodeTable(options);
        if (src[2] == '=') {
            int out = ((table[src[0]] & 0xff) << 18) | ((table[src[1]] & 0xff) << 12);
            dest[destOffset] = (byte) (out >>> 16);
            return 1;
        }
        if (src[3] == '=') {
            int out = ((table[src[0]] & 0xff) << 18) | ((table[src[1]] & 0xff) << 12)
                    | ((table[src[2]] & 0xff) << 6);
            dest[destOffset] = (byte) (out >>> 16);
            dest[destOffset + 1] = (byte) (out >>> 8);
            return 2;
        }
        int out = ((table[src[0]] & 0xff) << 18) | ((table[src[1]] & 0xff) << 12)
                | ((table[src[2]] & 0xff) << 6) | (table[src[3]] & 0xff);
        dest[destOffset] = (byte) (out >> 16);
        dest[destOffset + 1] = (byte) (out >> 8);
        dest[destOffset + 2] = (byte) out;
        return 3;
    }

    /** The first length bytes of source as Base64 text (options as Smack's: 8 = no line breaks). */
    public static String encodeToString(int length, int options, byte[] source) {
        return Base64.encodeBytes(source, 0, length, options);
    }

    public static String encode(int length, int options, byte[] source) {
        return Base64.encodeBytes(source, 0, length, options);
    }

    /** Decodes the first length bytes of Base64 text; null when they are not valid Base64. */
    public static byte[] decode(int length, byte[] source) {
        return Base64.decode(source, 0, length, Base64.NO_OPTIONS);
    }
}
