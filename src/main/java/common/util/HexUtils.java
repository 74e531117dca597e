/*
 * Each byte becomes two characters, high nibble first, and decoding reads the characters back in
 * pairs.
 */
package common.util;

/**
 * Lower-case hex text for bytes and back. toByteArray reads either case.
 */
public class HexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign extension of negative bytes: byte -1 (0xff) shifts to -1,
            // masks to 15, and gives 'f'.
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(out);
    }

    public static byte[] toByteArray(String hex) {
        // Each byte takes two characters, so an odd count cannot be decoded.
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd length hex string: " + hex);
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit gives -1 for any character that is not hex.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("Not a hex string: " + hex);
            // For example, "a5" gives hi 10 and lo 5, and (10 << 4) | 5 = 165 is stored as byte
            // -91.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
