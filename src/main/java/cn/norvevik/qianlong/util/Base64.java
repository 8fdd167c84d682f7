/*
 * Turns bytes into Base64 text with '=' padding and periodic spaces, and turns such text back into
 * bytes. encode packs each three bytes into a 24-bit number and picks four 6-bit indices from
 * ALPHABET. decode collects the output in memory through decodeTo, which skips whitespace and uses
 * decodeChar to map each character back to six bits.
 */
package cn.norvevik.qianlong.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64编码工具
 */
public class Base64 {

    /**
     * Index n holds the character for the 6-bit value n; decodeChar reverses this order.
     */
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * translates the specified byte array into Base64 string.
     * A space is inserted after every 60 output characters.
     *
     * @param buf the byte array (not null)
     * @return the translated Base64 string (not null)
     */
    public static String encode(byte[] buf) {
        int size = buf.length;
        StringBuffer sb = new StringBuffer(buf.length * 3 / 2);
        // end is the last index at which a full three-byte group can start; for 5 bytes end is 2,
        // so one group runs and two bytes are left over.
        int end = size - 3;
        int groups = 0;
        int i = 0;
        while (i <= end) {
            // Masking with 0xFF keeps negative bytes from sign-extending; e.g. bytes 77, 97, 110
            // give 0x4D616E, which splits into 19, 22, 5, 46 and encodes as "TWFu".
            int d = ((buf[i] & 0xFF) << 16) | ((buf[i + 1] & 0xFF) << 8) | (buf[i + 2] & 0xFF);
            sb.append(ALPHABET[(d >> 18) & 0x3F]);
            sb.append(ALPHABET[(d >> 12) & 0x3F]);
            sb.append(ALPHABET[(d >> 6) & 0x3F]);
            sb.append(ALPHABET[d & 0x3F]);
            i += 3;
            // groups counts from 0 to 14 and then resets, so the space follows each fifteenth
            // group; a 45-byte input therefore ends with that space.
            if (groups++ >= 14) {
                sb.append(" ");
                groups = 0;
            }
        }
        // Two leftover bytes yield three characters plus one '='; e.g. 77, 97 gives 0x4D6100 and
        // then "TWE=". With no bytes left over, neither branch runs and no padding is added.
        if (i == size - 2) {
            int d = ((buf[i] & 0xFF) << 16) | ((buf[i + 1] & 0xFF) << 8);
            sb.append(ALPHABET[(d >> 18) & 0x3F]);
            sb.append(ALPHABET[(d >> 12) & 0x3F]);
            sb.append(ALPHABET[(d >> 6) & 0x3F]);
            sb.append("=");
        } else if (i == size - 1) {
            int d = (buf[i] & 0xFF) << 16;
            sb.append(ALPHABET[(d >> 18) & 0x3F]);
            sb.append(ALPHABET[(d >> 12) & 0x3F]);
            sb.append("==");
        }
        return sb.toString();
    }

    /**
     * Maps a Base64 character to its 6-bit value ('=' maps to 0).
     */
    private static int decodeChar(char c) {
        // Subtracting 65, 97 and 48 is the same as subtracting 'A', 'a' and '0'.
        if (c >= 'A' && c <= 'Z') return c - 65;
        if (c >= 'a' && c <= 'z') return c - 97 + 26;
        if (c >= '0' && c <= '9') return c - 48 + 26 + 26;
        switch (c) {
            case '+':
                return 62;
            case '/':
                return 63;
            case '=':
                // Padding counts as zero bits, and decodeTo stops before writing any byte that
                // comes from it.
                return 0;
            default:
                throw new RuntimeException("unexpected code: " + c);
        }
    }

    /**
     * Decodes the given Base64 encoded String to a new byte array.
     * The byte array holding the decoded data is returned.
     */

    public static byte[] decode(String s) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeTo(s, bos);
        } catch (IOException e) {
            // An IOException here is rethrown unchecked, so decode declares no checked exception.
            throw new RuntimeException();
        }
        byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException ex) {
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }

    private static void decodeTo(String s, OutputStream out) throws IOException {
        int i = 0;
        int len = s.length();
        while (true) {
            while (i < len && s.charAt(i) <= ' ') i++;
            // Decoding ends only when whitespace runs out to the end of the string; otherwise four
            // characters must follow, or charAt throws StringIndexOutOfBoundsException.
            if (i == len) break;
            // For example, "TWE=" gives 19<<18 + 22<<12 + 4<<6 + 0 = 0x4D6100.
            int tri = (decodeChar(s.charAt(i)) << 18)
                    + (decodeChar(s.charAt(i + 1)) << 12)
                    + (decodeChar(s.charAt(i + 2)) << 6)
                    + (decodeChar(s.charAt(i + 3)));
            out.write((tri >> 16) & 255);
            // A '=' in third place leaves one byte for the group and in fourth place two; either
            // one ends decoding, so any text after padding is ignored.
            if (s.charAt(i + 2) == '=') break;
            out.write((tri >> 8) & 255);
            if (s.charAt(i + 3) == '=') break;
            out.write(tri & 255);
            i += 4;
        }
    }

}
