/*
 * Wraps a native crypto binding, reached through the EVP, BN and HMAC classes, and offers five
 * groups of operations: AES and SM4 block encryption in CBC or ECB mode, SM4-GCM authenticated
 * encryption, SM2 key generation with encryption and decryption, HMAC-SM3, and SM2 signature
 * checking against a certificate. Each operation allocates native handles held as longs and passes
 * Java arrays along with one-element int or long arrays that receive output lengths. It then frees
 * the handles and copies the reported bytes into a result array of the exact size. The SM2 encrypt
 * and decrypt methods share the key that generateSM2KeyPair stores in static fields, so that
 * method must run first, and each later call replaces the key for every caller.
 */
package brimeren;

import cn.com.torbenia.api.Padding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

public class BrimeRenUtils {
    /**
     * Empty until generateSM2KeyPair replaces it with that call's 91-byte buffer; the encoded
     * length written by the native call is not kept alongside it.
     */
    public static byte[] pk_der = new byte[0];
    /**
     * Zero until generateSM2KeyPair stores its key handle here; encryptSM2 and decryptSM2 both
     * read this handle rather than their byte-array key parameters.
     */
    private static long key_ctx = 0;

    static {
        // reading Lib
        String os = System.getProperty("os.name").toLowerCase();

        // On Linux, System.loadLibrary adds the platform prefix and suffix, so the bare names are
        // used. On other systems the names already carry "lib", which resolves, for example, to
        // libBRIMEREN_JNI.dll on Windows. If loading fails, class initialisation fails and no
        // method of this class can be used.
        if (os.contains("linux") || os.contains("nix")) {
            // loading Linux's Lib
            System.loadLibrary("BRIMEREN_JNI");
            // Both libraries are loaded in the static initialiser, before any method can run; the
            // GCM one backs the SM4GCM methods.
            System.loadLibrary("BRIMEREN_JNI_GCM");
        } else {
            // loading other platforms' Lib
            System.loadLibrary("libBRIMEREN_JNI");
            System.loadLibrary("libBRIMEREN_JNI_GCM");
        }
    }
    /*
     * 对称算法---加密
     * 参数1. KEY
     * 参数2. 加密算法名称 AES_128/CBC/NoPadding
     *                     AES_128/CBC/PKCS5Padding
     *                     AES_128/ECB/NoPadding
     *                     AES_128/ECB/PKCS5Padding
     *
     *                     AES_256/CBC/NoPadding
     *                     AES_256/CBC/PKCS5Padding
     *                     AES_256/ECB/NoPadding
     *                     AES_256/ECB/PKCS5Padding
     *
     *                     Ctyun_SM4/CBC/NoPadding
     *                     Ctyun_SM4/CBC/PKCS5Padding
     *                     Ctyun_SM4/ECB/NoPadding
     *                     Ctyun_SM4/ECB/PKCS5Padding
     *
     * 参数3. IV
     * 参数4. 待加密明文inData
     * */
    public static byte[] symmetricEncryption(byte[] key, String algorithmName, byte[] iv, byte[] inData) throws Exception {
        // 参数检测
        if (key == null || key.length == 0) {
            // Only null or empty keys are rejected here; the exact key length is checked per
            // algorithm inside the switch.
            throw new Exception("Invalid null value of parameter 'key'");
        }
        // 检测IV
        if (algorithmName.contains("CBC") && (iv == null || iv.length != 16)) {
                // An IV of exactly 16 bytes is required only when the name contains "CBC"; ECB
                // names accept a null IV. algorithmName must be non-null, because contains is
                // called on it before the switch.
                throw new Exception("'IV' Invalid of parameter !");
            }

        // 参数检测
        if (inData == null || inData.length == 0) throw new Exception("Invalid null value of parameter 'inData'");

        long cipher = 0;
        // The name must match a case label exactly, case and the Ctyun_SM4 prefix included; the
        // padding suffix does not change the cipher handle, only the padding step below.
        switch (algorithmName) {
            case "AES_128/CBC/PKCS5Padding":
            case "AES_128/CBC/NoPadding":
                // AES_128 and both SM4 modes need a 16-byte key, and AES_256 needs a 32-byte key;
                // a wrong length throws before any native context is created.
                if (key.length != 16) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_aes_128_cbc();
                break;
            case "AES_128/ECB/PKCS5Padding":
            case "AES_128/ECB/NoPadding":
                if (key.length != 16) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_aes_128_ecb();
                break;
            case "AES_256/CBC/PKCS5Padding":
            case "AES_256/CBC/NoPadding":
                if (key.length != 32) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_aes_256_cbc();
                break;
            case "AES_256/ECB/PKCS5Padding":
            case "AES_256/ECB/NoPadding":
                if (key.length != 32) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_aes_256_ecb();
                break;
            case "Ctyun_SM4/CBC/PKCS5Padding":
            case "Ctyun_SM4/CBC/NoPadding":
                if (key.length != 16) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_sm4_cbc();
                break;
            case "Ctyun_SM4/ECB/PKCS5Padding":
            case "Ctyun_SM4/ECB/NoPadding":
                if (key.length != 16) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_sm4_ecb();
                break;
            default:
                // Unknown names are rejected here, before any padding or native allocation
                // happens.
                throw new Exception("'algorithmName' Invalid of parameter ");
        }
        // 填充并验证数据长度
        if (algorithmName.contains("PKCS5")) {
            // PKCS5 names pad the input to a 16-byte block boundary in Java before it reaches the
            // native cipher.
            inData = Padding.PKCS5Padding(inData, 16);
        } else if (inData.length % 16 != 0) {
            // Without PKCS5 the caller must supply whole blocks: a 20-byte input is rejected,
            // while a 32-byte input passes.
            throw new Exception("inData length must be a multiple of 16");
        }

        // A fresh context is created for each call and freed after the final step, so no native
        // state carries over between calls.
        long ctx = EVP.EVP_CIPHER_CTX_new();
        // The last argument selects direction: 1 encrypts here, 0 decrypts in symmetricDecryption.
        EVP.EVP_CipherInit_ex(ctx, cipher, 0, key, iv, 1); // 设置为加密模式（1）
        // The update buffer is sized to the block-aligned input, and the final step gets its own
        // 16-byte buffer for at most one extra block.
        byte[] out = new byte[inData.length];
        int[] outLen = new int[1];
        EVP.EVP_CipherUpdate(ctx, out, outLen, inData, inData.length);
        byte[] out2 = new byte[16];
        int[] out2Len = new int[1];
        EVP.EVP_CipherFinal(ctx, out2, out2Len);
        EVP.EVP_CIPHER_CTX_free(ctx);

        // The result concatenates the update output and the final output, so its length is exactly
        // the sum of the two lengths the native calls report.
        byte[] result = new byte[outLen[0] + out2Len[0]];
        System.arraycopy(out, 0, result, 0, outLen[0]);
        System.arraycopy(out2, 0, result, outLen[0], out2Len[0]);

        return result;
    }
    /*
     * 参数1. KEY
     * 参数2. 解密算法名称 "AES_128/CBC/NoPadding"
     *                   "AES_128/CBC/PKCS5Padding"
     *                   "AES_128/ECB/NoPadding"
     *                   "AES_128/ECB/PKCS5Padding"
     *
     *                   "AES_256/CBC/NoPadding"
     *                   "AES_256/CBC/PKCS5Padding"
     *                   "AES_256/ECB/NoPadding"
     *                   "AES_256/ECB/PKCS5Padding"
     *
     *                   "Ctyun_SM4/CBC/NoPadding"
     *                   "Ctyun_SM4/CBC/PKCS5Padding"
     *                   "Ctyun_SM4/ECB/NoPadding"
     *                   "Ctyun_SM4/ECB/PKCS5Padding"
     * 参数3. IV
     * 参数4. 待解密密文inData
     * */
    public static byte[] symmetricDecryption(byte[] key, String algorithmName, byte[] iv, byte[] inData) throws Exception {
        // 参数检测
        if (key == null || key.length == 0) throw new Exception("Invalid null value of parameter 'key'");
        // 检测IV
        if (algorithmName.contains("CBC") && (iv == null || iv.length != 16)) {
                throw new Exception("'IV' Invalid of parameter !");
        }
        // 参数检测
        if (inData == null || inData.length == 0) throw new Exception("Invalid null value of parameter 'inData'");
        long cipher = 0;
        // Uses the same name-to-cipher and key-length mapping as symmetricEncryption; the two
        // switches must stay in step for round trips to work.
        switch (algorithmName) {
            case "AES_128/CBC/PKCS5Padding":
            case "AES_128/CBC/NoPadding":
                if (key.length != 16) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_aes_128_cbc();
                break;
            case "AES_128/ECB/PKCS5Padding":
            case "AES_128/ECB/NoPadding":
                if (key.length != 16) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_aes_128_ecb();
                break;
            case "AES_256/CBC/PKCS5Padding":
            case "AES_256/CBC/NoPadding":
                if (key.length != 32) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_aes_256_cbc();
                break;
            case "AES_256/ECB/PKCS5Padding":
            case "AES_256/ECB/NoPadding":
                if (key.length != 32) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_aes_256_ecb();
                break;
            case "Ctyun_SM4/CBC/PKCS5Padding":
            case "Ctyun_SM4/CBC/NoPadding":
                if (key.length != 16) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_sm4_cbc();
                break;
            case "Ctyun_SM4/ECB/PKCS5Padding":
            case "Ctyun_SM4/ECB/NoPadding":
                if (key.length != 16) throw new Exception("'key' Invalid of parameter !");
                cipher = EVP.EVP_sm4_ecb();
                break;
            default:
                throw new Exception("'algorithmName' Invalid of parameter");
        }

        // The IV and key rules match encryption; for ECB the IV argument may be null.
        long ctx = EVP.EVP_CIPHER_CTX_new();
        EVP.EVP_CipherInit_ex(ctx, cipher, 0, key, iv, 0); // 设置为解密模式（0）
        // Plaintext never exceeds ciphertext length, so an output buffer of inData.length is
        // enough for the update step.
        byte[] out = new byte[inData.length];
        int[] outLen = new int[1];
        EVP.EVP_CipherUpdate(ctx, out, outLen, inData, inData.length);
        // The context is freed right after the update, so the returned bytes come from the update
        // output alone.
        EVP.EVP_CIPHER_CTX_free(ctx);
        // Trims the buffer to the length the native update reported.
        byte[] bytes = Arrays.copyOfRange(out, 0, outLen[0]);
        try{
            // Padding is stripped only for PKCS5 names; NoPadding results are returned exactly as
            // decrypted.
            if (algorithmName.contains("PKCS5")){
                //根据填充模式解PADDING
                bytes = Padding.PKCS5UnPadding(bytes, 16);
            }
            return bytes;
        }catch (Exception e){
            // Any failure while removing padding, Exception or other Throwable, becomes the same
            // RuntimeException; the original cause is not attached.
            throw new RuntimeException("Invalid ciphertext data, failure to remove PADDING after decryption!");
        } catch (Throwable throwable) {
            throw new RuntimeException("Invalid ciphertext data, failure to remove PADDING after decryption!");
        }
    }

    public static  long generateSM2KeyPair(){
        // These locals shadow the static fields of the same names, which is why the statics are
        // assigned through the class name below.
        byte[] pk_der = new byte[91];
        int[] pk_der_len = new int[1];
        // 生成密钥与公钥-----start------
        long key_ctx = EVP.EC_KEY_new();
        EVP.EC_KEY_set_group(key_ctx, EVP.EC_GROUP_new_by_curve_name(EVP.EVP_PKEY_SM2));
        EVP.EC_KEY_generate_key(key_ctx);
        // Writes the DER public key into the 91-byte buffer and its length into pk_der_len, which
        // is not used further.
        EVP.i2d_EC_PUBKEY(key_ctx,pk_der,pk_der_len);
        // 生成密钥与公钥-----end------
        BrimeRenUtils.pk_der = pk_der;
        BrimeRenUtils.key_ctx = key_ctx;
        // Returns the same handle that was stored in the static field. Each call creates a new key
        // and overwrites both statics.
        return key_ctx;
    }
    /*
    * SM2加密，使用 generateSM2KeyPair 生成的密钥（publicKey 参数未使用）
    * 输出格式为 C1x || C1y || C2 || C3
    * */
    public static byte[] encryptSM2(byte[] publicKey, byte[] inData){
        // The native output buffer gets 512 bytes of headroom over the input; only the part split
        // out by SM2_Ciphertext_get0_C1C2C3 reaches the caller.
        byte[] outData = new byte[512 + inData.length];
        long[] outDataLen = new long[1];
        long evp_ctx = EVP.EVP_PKEY_new();
        // The key comes from the static key_ctx, not from publicKey, so generateSM2KeyPair must
        // have run in this process.
        EVP.EVP_PKEY_set1_EC_KEY(evp_ctx,key_ctx);
        long pk_ctx = EVP.EVP_PKEY_CTX_new(evp_ctx, key_ctx);
        // 初始化加密算法
        EVP.EVP_PKEY_encrypt_init(pk_ctx);
        // 设置SM3作为加密摘要算法
        EVP.EVP_PKEY_CTX_ctrl(pk_ctx, -1, 768,
                1, 0, EVP.EVP_sm3());
        // SM2加密
        int ret = EVP.EVP_PKEY_encrypt(pk_ctx,
                outData, outDataLen,
                inData,  inData.length);
        EVP.EVP_PKEY_CTX_free(pk_ctx);
        EVP.EVP_PKEY_free(evp_ctx);
        // Both contexts are freed before the return code is checked, so a failed encryption throws
        // without leaving them allocated.
        if (1 != ret) throw new RuntimeException("EVP_PKEY_encrypt Error");

        // Each part gets a fixed capacity, 32 bytes for C1x, C1y and C3 and the input length for
        // C2; the length arrays start at those capacities and receive the sizes the native split
        // reports.
        byte[] c1x = new byte[32]; int[] c1x_len  = new int[]{ c1x.length }; // offset 0
        byte[] c1y = new byte[32]; int[] c1y_len  = new int[]{ c1y.length }; // offset 32
        byte[] c2  = new byte[inData.length]; int[] c2_len  = new int[]{ c2.length  }; // offset 64
        byte[] c3  = new byte[32]; int[] c3_len  = new int[]{ c3.length  }; // end
        EVP.SM2_Ciphertext_get0_C1C2C3(outData, outData.length,
                c1x, c1x_len,
                c1y, c1y_len,
                c2, c2_len,
                c3, c3_len);
        // The total is the input length plus 96 bytes for C1x, C1y and C3. For a 10-byte input the
        // result is 106 bytes: C1x at 0–31, C1y at 32–63, C2 at 64–73 and C3 at 74–105.
        byte[] result = new byte[inData.length + 96];
        System.arraycopy(c1x, 0, result, 0, c1x_len[0]);
        System.arraycopy(c1y, 0, result, c1x_len[0], c1y_len[0]);
        System.arraycopy(c2, 0, result, c1x_len[0] + c1y_len[0], c2_len[0]);
        System.arraycopy(c3, 0, result, c1x_len[0] + c1y_len[0] + c2_len[0], c3_len[0]);
        return result;
    }
    /*
     * SM2解密，使用 generateSM2KeyPair 生成的密钥（privateKey 参数未使用）
     * 输入格式为 C1x || C1y || C2 || C3
     * */
    public static byte[] decryptSM2(byte[] privateKey, byte[] inData) {
        byte[] c1x = new byte[32]; int[] c1x_len  = new int[]{ c1x.length }; // offset 0
        byte[] c1y = new byte[32]; int[] c1y_len  = new int[]{ c1y.length }; // offset 32
        // Input must be at least 96 bytes, or this array size is negative and the call throws. For
        // 106 bytes, C2 gets 10.
        byte[] c2  = new byte[inData.length - 96]; int[] c2_len  = new int[]{ c2.length  }; // offset 64
        byte[] c3  = new byte[32]; int[] c3_len  = new int[]{ c3.length  }; // end

        // Splits the input at the same offsets encryptSM2 writes, 0, 32, 64 and 64 plus the C2
        // length, so only output in that exact layout decrypts.
        System.arraycopy(inData, 0,                                         c1x, 0, c1x_len[0]);
        System.arraycopy(inData, c1x_len[0],                                c1y, 0, c1y_len[0]);
        System.arraycopy(inData, c1x_len[0] + c1y_len[0],                   c2,  0, c2_len[0]);
        System.arraycopy(inData, c1x_len[0] + c1y_len[0] + c2_len[0],   c3,  0, c3_len[0]);

        long evp_ctx = EVP.EVP_PKEY_new();
        // Like encryptSM2, it uses the static key_ctx rather than privateKey, so both sides must
        // run against the same generated key.
        EVP.EVP_PKEY_set1_EC_KEY(evp_ctx,key_ctx);
        long pk_ctx = EVP.EVP_PKEY_CTX_new(evp_ctx, key_ctx);
        byte[] outData = new byte[512 + inData.length];
        long[] outDataLen = new long[1];
        // 初始化解密算法
        EVP.EVP_PKEY_decrypt_init(pk_ctx);
        // 设置SM3作为加密摘要算法
        EVP.EVP_PKEY_CTX_ctrl(pk_ctx, -1, 768,
                1, 0, EVP.EVP_sm3());
        // SM2解密
        EVP.EVP_PKEY_decrypt_with_C1C2C3(pk_ctx,
                c1x, c1x_len[0],
                c1y, c1y_len[0],
                c2,  c2_len[0],
                c3,  c3_len[0],
                outData,  outDataLen);
        EVP.EVP_PKEY_CTX_free(pk_ctx);
        EVP.EVP_PKEY_free(evp_ctx);

        // Trims the 512-plus buffer to the plaintext length the native decrypt reported through
        // outDataLen.
        byte[] tmpData = new byte[(int)outDataLen[0]];
        System.arraycopy(outData, 0, tmpData, 0, (int)outDataLen[0]);

        return tmpData;
    }
    // 提取 国密证书 中的 公钥 X Y 值
    private static ArrayList<byte[]> getSM2XY(byte[] SM2Cert){
        // The native parser fills two 32-byte coordinate buffers and signals success with 0; the
        // list holds X at index 0 and Y at index 1.
        byte[] pubKeyX = new byte[32];
        byte[] pubKeyY = new byte[32];
        if (0 != EVP.get_pubkey_by_cert(SM2Cert, SM2Cert.length, pubKeyX, pubKeyY)){
            throw new RuntimeException("SM2 certificate parsing failed ! ");
        }
        return new ArrayList<>(Arrays.asList(pubKeyX, pubKeyY));
    }

    /*
    *   SM4-GCM 加密
    * */
    public static ArrayList<byte[]> SM4GCMEncrypt(byte[] inData, byte[] key, byte[] iv) throws Exception {
        if (inData == null || inData.length == 0) throw new Exception("Invalid null value of parameter 'inData'");
        // SM4 takes a 16-byte key, and this method accepts only a 16-byte IV, matching the IV
        // length set below.
        if (key == null || key.length != 16) throw new Exception("Invalid null value of parameter 'key'");
        if (iv == null || iv.length != 16){
            throw new Exception("'IV' Invalid of parameter !");
        }
        // GCM ciphertext is as long as the plaintext, so the output buffer is sized to the input
        // and returned without trimming.
        byte[] outCipher = new byte[inData.length]; int[] outCipherLen = new int[1];
        int ret;
        long gcm_ctx = EVP.EVP_CIPHER_CTX_new();
        // The first init passes only the cipher, with null key and IV, so the IV length can be
        // changed before the key and IV are set in the second init.
        ret = EVP.EVP_EncryptInit_ex(gcm_ctx, EVP.EVP_sm4_gcm(), 0, null, null);
        if(1 != ret) throw new RuntimeException("EVP_EncryptInit_ex Error");
        // 设置IV长度
        ret = EVP.EVP_CIPHER_CTX_ctrl(gcm_ctx, EVP.EVP_CTRL_GCM_SET_IVLEN, 16, null);
        if(1 != ret) throw new RuntimeException("EVP_CIPHER_CTX_ctrl Error");
        ret = EVP.EVP_EncryptInit_ex(gcm_ctx, 0, 0, key, iv);
        if(1 != ret) throw new RuntimeException("EVP_EncryptInit_ex Error");
        ret = EVP.EVP_EncryptUpdate(gcm_ctx, outCipher, outCipherLen, inData, inData.length);
        if(1 != ret) throw new RuntimeException("EVP_EncryptUpdate Error");
        // Final output goes into a separate 128-byte buffer that is not returned; the ciphertext
        // comes only from the update step.
        byte[] output2 = new byte[128]; int[] outputlen2 = new int[1];
        ret = EVP.EVP_EncryptFinal_ex(gcm_ctx, output2, outputlen2);
        if(1 != ret) throw new RuntimeException("EVP_EncryptFinal_ex Error");
        // The tag is read only after the final step, and 16 bytes are requested, the length
        // SM4GCMDecrypt requires.
        byte[] tag = new byte[16];
        // 获取TAG
        ret = EVP.EVP_CIPHER_CTX_ctrl(gcm_ctx, EVP.EVP_CTRL_GCM_GET_TAG, 16, tag);
        if(1 != ret) {
            System.out.println("EVP_CIPHER_CTX_ctrl Error");
        }
        EVP.EVP_CIPHER_CTX_free(gcm_ctx);
        // Returns the ciphertext at index 0 and the tag at index 1; SM4GCMDecrypt takes the two as
        // separate parameters.
        return new ArrayList<>(Arrays.asList(outCipher, tag));
    }
    /*
     * SM4-GCM 解密
     * */
    public static byte[] SM4GCMDecrypt(byte[] inData, byte[] tag, byte[] key, byte[] iv) throws Exception {
        if (inData == null || inData.length == 0) throw new Exception("Invalid null value of parameter 'inData'");
        if (key == null || key.length != 16) throw new Exception("Invalid null value of parameter 'key'");
        if (iv == null || iv.length != 16){
            throw new Exception("'IV' Invalid of parameter !");
        }
        // The tag must be the 16 bytes produced by SM4GCMEncrypt; any other length is rejected
        // before native work starts.
        if (tag == null || tag.length != 16){
            throw new Exception("'tag' Invalid of parameter !");
        }

        int inLen = inData.length;
        byte[] plain = new byte[inLen];
        int ret;
        long gcm_ctx = EVP.EVP_CIPHER_CTX_new();
        // Follows the same two-stage init as encryption, so that the 16-byte IV length is set
        // before the key and IV.
        ret = EVP.EVP_DecryptInit_ex(gcm_ctx, EVP.EVP_sm4_gcm(), 0, null, null);
        if(1 != ret) throw new RuntimeException("EVP_DecryptInit_ex Error");
        // 设置IV长度
        ret = EVP.EVP_CIPHER_CTX_ctrl(gcm_ctx, EVP.EVP_CTRL_GCM_SET_IVLEN, 16, null);
        if(1 != ret) throw new RuntimeException("EVP_CIPHER_CTX_ctrl Error");
        ret = EVP.EVP_DecryptInit_ex(gcm_ctx, 0, 0, key, iv);
        if(1 != ret) throw new RuntimeException("EVP_DecryptInit_ex Error");
        // The output-length array is a throwaway; plain keeps the input length, as with GCM
        // encryption.
        ret = EVP.EVP_DecryptUpdate(gcm_ctx, plain, new int[]{inLen}, inData, inLen);
        if(1 != ret) throw new RuntimeException("EVP_DecryptUpdate Error");

        byte[] output2 = new byte[128]; int[] outputlen2 = new int[1];
        // 设置TAG
        ret = EVP.EVP_CIPHER_CTX_ctrl(gcm_ctx, EVP.EVP_CTRL_GCM_SET_TAG, 16, tag);
        if(1 != ret) throw new RuntimeException("EVP_CIPHER_CTX_ctrl Error");
        ret = EVP.EVP_DecryptFinal_ex(gcm_ctx, output2, outputlen2);
        // The context is freed before the result is checked, so a tag mismatch throws and the
        // decrypted bytes are never returned.
        EVP.EVP_CIPHER_CTX_free(gcm_ctx);
        if(1 != ret) throw new RuntimeException("EVP_DecryptFinal_ex Error");
        return plain;
    }
    /*
     * 生成HMAC值
     * 算法为HMAC-SM3
     *
     * 参数1：待计算HMAC的数据
     * 参数2：HMAC密钥
     * */
    public static byte[] generateHMACSM3(byte[] inData, byte[] SM4Key) throws Exception {
        // The output is 32 bytes, the SM3 digest size, and is returned whole regardless of the
        // length reported in hmacOutLen.
        byte[] hmacOut = new byte[32];
        int[] hmacOutLen = new int[1];

        if (SM4Key == null||SM4Key.length == 0){
            throw new Exception("Invalid null value of parameter 'SM4Key'");
        }
        // A null return from the native HMAC signals failure. inData must be non-null, because its
        // length is read here.
        if (null == HMAC.HMAC(SM4Key, SM4Key.length, inData, inData.length, hmacOut, hmacOutLen)) {
            throw new RuntimeException("SM3-HMAC Error");
        }
        return hmacOut;
    }
    /**
     * Parses two hex digits per byte, so "0aff" gives {0x0a, (byte)0xff}. An odd-length string
     * throws on its last substring, and a non-hex digit throws NumberFormatException.
     */
    static byte[] hexStringToByte(String hexString){
        if(hexString == null){
            return  null;
        }
        byte[] result = new byte[hexString.length()/2];
        for(int i=0;i<hexString.length();i+=2){
            String hexPair = hexString.substring(i,i+2);
            result[i/2]=(byte)Integer.parseInt(hexPair,16);
        }
        return result;
    }
    /*
    * 校验数字签名
    * */
    public static boolean verifySM2Signature(byte[] SM2Cert, String signature, byte[] inData) throws Exception {
        if (signature == null || signature.isEmpty()){
            throw new RuntimeException("Signature data null");
        }
        if (SM2Cert == null){
            throw new RuntimeException("SM2Cert data null");
        }
        if (inData == null || inData.length == 0) throw new Exception("Invalid null value of parameter 'inData'");

        // Invalid Base64 throws IllegalArgumentException here, before any other check on the
        // signature.
        byte[] decode = Base64.getDecoder().decode(signature);

        byte[] sign_value_r = new byte[32];
        byte[] sign_value_s = new byte[32];

        try {
            // r is read from decoded bytes 32–63 and s from bytes 96–127, so the decoded signature
            // needs at least 128 bytes; a shorter one becomes "Signature data error".
            System.arraycopy(decode, 32, sign_value_r, 0, sign_value_r.length);
            System.arraycopy(decode, 96, sign_value_s, 0, sign_value_s.length);
        }catch (Exception e){
            throw new RuntimeException("Signature data error");
        }
        // 密钥参数初始化
        ArrayList<byte[]> sm2XY = getSM2XY(SM2Cert);
        byte[] sign_value =  new byte[128];
        byte[] pub_x = sm2XY.get(0);
        byte[] pub_y = sm2XY.get(1);
        long pk = EVP.EVP_PKEY_new();
        // Converts the certificate's X and Y into big numbers, sets them as the public point, then
        // frees them; check_key rejects a point that fails validation.
        long bx = BN.BN_bin2bn(pub_x, 32, 0);
        long by = BN.BN_bin2bn(pub_y, 32, 0);
        long ec = EVP.EC_KEY_new_by_curve_name(EVP.EVP_PKEY_SM2);
        EVP.EC_KEY_set_public_key_affine_coordinates(ec, bx, by);
        BN.BN_free(bx);
        BN.BN_free(by);
        if (1 != EVP.EC_KEY_check_key(ec)) {
            throw new RuntimeException("Public key check Error");
        }
        // After this assign, the EC key is owned by pk and released when pk is freed below.
        EVP.EVP_PKEY_assign_EC_KEY(pk, ec);
        // 消息摘要的准备（SM3）
        long sign_md_ctx = EVP.EVP_MD_CTX_new();
        EVP.EVP_DigestInit(sign_md_ctx, EVP.EVP_get_digestbynid(1143));
        // The Z value derived from the public key is fed to the digest before the message, so the
        // digest covers Z followed by inData, in that order.
        byte[] dst = EVP.GetSM2Z(pk);
        EVP.EVP_DigestUpdate(sign_md_ctx, dst, dst.length);
        EVP.EVP_DigestUpdate(sign_md_ctx, inData, inData.length);
        // 签名值的准备
        long sign_ctx = EVP.ECDSA_SIG_new();
        EVP.ECDSA_SIG_set0(sign_ctx, BN.BN_bin2bn(sign_value_r, sign_value_r.length, 0), BN.BN_bin2bn(sign_value_s, sign_value_s.length, 0));
        // The first encode call with a null buffer only measures the DER length; the second writes
        // the DER signature into the 128-byte buffer.
        int len = EVP.i2d_ECDSA_SIG(sign_ctx, null);
        EVP.i2d_ECDSA_SIG(sign_ctx, sign_value);
        // 验签实现
        boolean verified = 1 == EVP.EVP_VerifyFinal(sign_md_ctx, sign_value, len, pk);
        EVP.EVP_MD_CTX_free(sign_md_ctx);
        EVP.EVP_PKEY_free(pk);
        return verified;
    }
}
