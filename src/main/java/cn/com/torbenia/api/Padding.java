/*
 * Adds and removes PKCS5-style padding for any block size; removal rejects a trailing count
 * outside 1..blockSize or longer than the data, and any padding byte that differs from it.
 */
package cn.com.torbenia.api;

import java.util.Arrays;

/**
 * PKCS5 填充：补 1..blockSize 个字节，每个字节的值等于补充的字节数
 */
public class Padding {

    // 填充
    public static byte[] PKCS5Padding(byte[] data, int blockSize) {
        // Padding always adds at least one byte: 16 bytes at block 16 get a whole extra block of
        // sixteen 0x10 bytes, and 21 bytes get eleven 0x0B bytes.
        int count = blockSize - data.length % blockSize;
        byte[] result = Arrays.copyOf(data, data.length + count);
        Arrays.fill(result, data.length, result.length, (byte) count);
        return result;
    }

    // 去除填充，填充无效时抛出异常
    public static byte[] PKCS5UnPadding(byte[] data, int blockSize) {
        int count = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
        if (count < 1 || count > blockSize || count > data.length) {
            throw new RuntimeException("Invalid PKCS5 padding");
        }
        for (int i = data.length - count; i < data.length; i++) {
            if ((data[i] & 0xff) != count) {
                throw new RuntimeException("Invalid PKCS5 padding");
            }
        }
        return Arrays.copyOf(data, data.length - count);
    }
}
