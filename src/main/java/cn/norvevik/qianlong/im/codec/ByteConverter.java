/*
 * Converts ints, shorts and longs to and from little-endian byte arrays, where index 0 holds the
 * least significant byte. Byte order is swapped by reversing those arrays. The swap methods chain
 * the three steps, and the encoder uses the same reversal to write big-endian header fields.
 */
package cn.norvevik.qianlong.im.codec;

/**
 * 各种类型和字节的转换
 */
public class ByteConverter {
    /**
     * 讲整形转换为0-255范围的四个字节存储的数组
     *
     * @param value 需要转换的整形
     * @return 返回的字节数组
     */
    public static byte[] intToBytes(int value) {
        byte[] dst = new byte[4];

        // Example: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        dst[0] = (byte) (value & 0xFF);
        dst[1] = (byte) ((value & 0xFF00) >> 8);
        dst[2] = (byte) ((value & 0xFF0000) >> 16);
        // The arithmetic shift sign-extends negative values, but the byte cast keeps only the low
        // eight bits, so the result is unaffected.
        dst[3] = (byte) (((value & 0xFF000000) >> 24));

        return dst;
    }

    /**
     * 字节数组到整形
     *
     * @param src 字节数组
     * @return 整形
     */
    public static int bytesToInt(byte[] src) {
        // The masks strip the sign extension Java applies when a byte is widened. Only the first
        // four bytes are read, and a shorter array throws ArrayIndexOutOfBoundsException.
        return (src[0] & 0xFF)
                | ((src[1] << 8) & 0xFF00)
                | ((src[2] << 16) & 0xFF0000)
                | ((src[3] << 24) & 0xFF000000);
    }

    /**
     * 讲短整型转换为0-255范围的2个字节存储的数组
     *
     * @param value 需要转换的短整形
     * @return 返回的字节数组
     */
    public static byte[] shortToBytes(short value) {
        byte[] dst = new byte[2];

        dst[0] = (byte) (value & 0xff);
        dst[1] = (byte) ((value & 0xff00) >> 8);

        return dst;
    }

    /**
     * 字节数组到短整型
     *
     * @param src 字节数组
     * @return 短整型
     */
    public static short bytesToShort(byte[] src) {
        // Example: {0x34, 0x12} gives 0x1234.
        return (short) (
                (short) (src[0] & 0xff)
                        | (short) (((short) (src[1] & 0xff)) << 8)
        );
    }

    /**
     * 字节数组到长整形
     *
     * @param src 字节数组
     * @return 长整型
     */
    public static long bytesToLong(byte[] src) {
        // Each byte is widened to long before shifting, so shifts of 32 or more do not wrap as
        // they would on an int. The array needs at least eight bytes.
        return (
                (long) (src[0] & 0xff)
        ) | (
                (long) (src[1] & 0xff) << 8
        ) | (
                (long) (src[2] & 0xff) << 16
        ) | (
                (long) (src[3] & 0xff) << 24
        ) | (
                (long) (src[4] & 0xff) << 32
        ) | (
                (long) (src[5] & 0xff) << 40
        ) | (
                (long) (src[6] & 0xff) << 48
        ) | (
                (long) (src[7] & 0xff) << 56
        );
    }

    /**
     * 将长整型转换为八字节存储的数组
     *
     * @param value 长整型
     * @return 字节数组
     */
    public static byte[] longToBytes(long value) {
        byte[] dst = new byte[8];

        for (int i = 0; i < dst.length; i++) {
            // Takes the lowest byte, then shifts; eight passes cover every byte whatever sign bits
            // the shift brings in.
            dst[i] = Long.valueOf(value & 0XFF).byteValue();
            value >>= 8;
        }

        return dst;
    }

    /**
     * 字节数组的反转
     *
     * @param src 需要反转的字节数组
     * @return 反转后的字节数组
     */
    public static byte[] reverseBytes(byte[] src) {
        // Writes into a new array and leaves src untouched.
        byte[] buffer = new byte[src.length];

        for (int i = 0; i < buffer.length; i++) {
            buffer[buffer.length - i - 1] = src[i];
        }

        return buffer;
    }

    /**
     * int 字节序的转换
     */
    public static int swapInt(int value) {
        // Example: swapInt(0x12345678) returns 0x78563412.
        return bytesToInt(reverseBytes(intToBytes(value)));
    }

    /**
     * short字节序的转换
     */
    public static short swapShort(short value) {
        return bytesToShort(reverseBytes(shortToBytes(value)));
    }

    /**
     * long 字节序转换
     */
    public static long swapLong(long value) {
        return bytesToLong(reverseBytes(longToBytes(value)));
    }
}
