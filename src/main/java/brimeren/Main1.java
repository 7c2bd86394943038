/*
 * Encrypts a padded byte string with AES-256-CBC through native EVP calls, then decrypts it on the
 * same context, printing lengths and bytes at each step. Padding is switched off in the context
 * before the first init, and the input is padded in Java instead.
 */
package brimeren;

import cn.com.torbenia.api.Forms;
import cn.com.torbenia.api.Padding;

import java.util.Arrays;

public class Main1 {
    static {
        // loadLibrary adds the platform prefix and suffix itself. On Linux "BRIMEREN_JNI" resolves to
        // libBRIMEREN_JNI.so; elsewhere the name already carries "lib".
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("linux") || osName.contains("nix")) {
            System.loadLibrary("BRIMEREN_JNI");
        } else { // 如果是windows
            System.loadLibrary("libBRIMEREN_JNI");
        }
    }

    // 字节转换为十六进制数
    static String byteToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append("0123456789ABCDEF".charAt((data[i] & 0xf0) >> 4));
            sb.append("0123456789ABCDEF".charAt((data[i] & 0x0f) >> 0));
        }
        return sb.toString();
    }

    public static void main(String[] args) {

        EVP evp = new EVP();
        long cipher = evp.EVP_aes_256_cbc();
        long ctx = evp.EVP_CIPHER_CTX_new();
        // The 64 hex digits give a 32-byte key, and the 32 digits below give a 16-byte IV.
        byte[] key = Forms.hexStringToByte("9099D0FB695F24238B673D920DE43A46E19AC40C28E2B61B5D46C6F7F08A9AF9");
        byte[] iv = Forms.hexStringToByte("2811CC983D348BA0DAA924913DFA7E85");
        evp.EVP_CIPHER_CTX_set_padding(ctx, 0);
        evp.EVP_CipherInit_ex(ctx, cipher, 0, key, iv, 1);

        byte[] in = ("9099D0FB695F24238B673D920DE43A46E19AC40C28E2B61B5D46C6F7F08A9AF9").getBytes();// 加密前的字符
        in = Padding.PKCS5Padding("AES25测试数据".getBytes(),16);
        byte[] out = new byte[256];
        int[] outLen = new int[1];
        evp.EVP_CipherUpdate(ctx, out, outLen, in, in.length);
        System.out.println("outLen:" + outLen[0]);
        System.out.println("out:" + byteToHexString(out));
        byte[] out2 = new byte[256];
        int[] out2Len = new int[1];
        evp.EVP_CipherFinal(ctx, out2, out2Len);
        System.out.println("out2Len:" + out2Len[0]);
        System.out.println("out2:" + byteToHexString(out2));

        // 解密处理

        evp.EVP_CipherInit_ex(ctx, cipher, 0, key, iv, 0);

        // Appends the final output after the update output, then trims the buffer to their
        // combined length, so the decrypt receives the whole ciphertext.
        System.arraycopy(out2, 0, out, outLen[0], out2Len[0]);
        System.out.println("out:" + byteToHexString(out));
        out = Arrays.copyOfRange(out, 0, outLen[0]+out2Len[0]);
        System.out.println("解密的入参:" + Forms.byteToHexString(out));
        // Decrypts in place within out, and outLen is overwritten with the plaintext length.
        evp.EVP_CipherUpdate(ctx, out, outLen, out, outLen[0]+out2Len[0]);
        System.out.println("outLen:" + outLen[0]);
        // Only outLen[0] bytes hold plaintext, and they are decoded with the default charset.
        byte[] bytes2 = Arrays.copyOfRange(out, 0, outLen[0]);
        System.out.println("out-----------------------------------:" + new String(bytes2));
        evp.EVP_CipherFinal(ctx, out2, out2Len);
        System.out.println("out2Len:" + out2Len[0]);
        System.out.println("out2:" + byteToHexString(out2));


    }
}
