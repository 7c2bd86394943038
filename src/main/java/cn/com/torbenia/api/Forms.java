/*
 * Converts between hex strings and byte arrays, two hex digits per byte; null in gives null out.
 */
package cn.com.torbenia.api;

/**
 * 十六进制字符串与字节数组的转换
 */
public class Forms {

    // 十六进制数转换为字节数组
    public static byte[] hexStringToByte(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            // Each pair is parsed in base 16 and then narrowed to a signed byte, so "FF" becomes
            // -1.
            result[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return result;
    }

    // 字节转换为十六进制数（大写）
    public static String byteToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The masks split a byte into nibbles; -1 gives 15 and 15, which prints "FF".
            sb.append("0123456789ABCDEF".charAt((b & 0xf0) >> 4));
            sb.append("0123456789ABCDEF".charAt(b & 0x0f));
        }
        return sb.toString();
    }
}
