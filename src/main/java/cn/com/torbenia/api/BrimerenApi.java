/*
 * Wraps a KMS client as a process-wide singleton that issues data keys under a customer master key
 * and uses them for symmetric encryption, SM4-GCM and HMAC-SM3. Each key travels as its KMS
 * ciphertext blob string. The plaintext key comes back wrapped with a locally generated SM2 public
 * key, is unwrapped with BrimeRenUtils.decryptSM2 and is cached per blob. getInstance must run
 * first. Every public operation except the private helpers first checks
 * KmsSecurityManager.getGlobalFlag() and throws when it is false.
 */
package cn.com.torbenia.api;

import com.tele.ctyun.kms.DefaultKmsClient;
import com.tele.ctyun.kms.DefaultProfile;
import com.tele.ctyun.kms.model.ExportDataKeyRequest;
import com.tele.ctyun.kms.model.GenerateAndExportDataKeyRequest;
import com.tele.ctyun.kms.response.ExportDataKeyResponse;
import com.tele.ctyun.kms.response.GenerateAndExportDataKeyResponse;
import com.tele.ctyun.kms.responseData.ExportDataKeyResponseData;
import com.tele.ctyun.kms.responseData.GenerateAndExportDataKeyResponseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import brimeren.BrimeRenUtils;

public class BrimerenApi {

    /**
     * Prepended verbatim to key file names in getSymmetricKey, so it needs a trailing separator.
     * The public constructor always overwrites this default.
     */
    private String keyFilePath = "./";
    private String CmkUuid = "";
    /**
     * Cache from ciphertext blob to plaintext data key, filled by getSymmetricKey and getKMSKey.
     * Entries are never removed, so once a blob is cached its later lookups make no KMS call.
     */
    private Map<String, byte[]> map = new HashMap<>();
    static BrimerenApi  brimerenApi = null;
    DefaultKmsClient defaultKmsClient = null;

    private BrimerenApi() {

    }

    private BrimerenApi(String ak,String sk,String ipport,String keyFilePath) {
        DefaultProfile defaultProfile = new DefaultProfile(ak, sk, ipport);
        defaultKmsClient = new DefaultKmsClient(defaultProfile);
        this.keyFilePath = keyFilePath;
        // The generated SM2 key pair backs BrimeRenUtils.pk_der, which every KMS request sends as the
        // wrapping public key, so it must exist before any key request.
        BrimeRenUtils.generateSM2KeyPair();
    }

    /**
     * The first successful call fixes the credentials, endpoint and key path. Later calls return
     * that same instance and ignore their arguments. The authorization check runs on every call,
     * even when the instance already exists.
     */
    public static synchronized BrimerenApi getInstance(String ak,String sk,String ipport,String keyFilePath){
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        if (brimerenApi == null){
            brimerenApi = new BrimerenApi(ak,sk,ipport,keyFilePath);
        }
        return brimerenApi;
    }

    // 生成DEK，缓存明文并返回密文
    public String getSymmetricKey(String CmkUuid, String keyAlg) throws Exception {
        // Returns the ciphertext blob, which callers later pass as keyCipher to the other
        // operations. A side effect is a .key file holding that blob.
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        if(CmkUuid == null || CmkUuid.isEmpty()) {
            throw new RuntimeException("Invalid null value of parameter 'CmkUuid' ");
        }
        if(keyAlg == null || keyAlg.isEmpty()){
            throw new RuntimeException("Invalid null value of parameter 'keyAlg' ");
        }
        this.CmkUuid = CmkUuid;
        // Requests a new data key of type keyAlg under the CMK, wrapped for the local SM2 public
        // key, together with its ciphertext blob.
        GenerateAndExportDataKeyRequest generateAndExportDataKeyRequest = new GenerateAndExportDataKeyRequest();
        generateAndExportDataKeyRequest.setCmkUuid(CmkUuid);
        generateAndExportDataKeyRequest.setKeySpec(keyAlg);
        generateAndExportDataKeyRequest.setPublicKeyBlob(Base64.getEncoder().encodeToString(BrimeRenUtils.pk_der));
        generateAndExportDataKeyRequest.setWrappingKeySpec("Ctyun_SM2");
        generateAndExportDataKeyRequest.setWrappingAlgorithm("SM2");
        GenerateAndExportDataKeyResponse generateAndExportDataKeyResponse = defaultKmsClient.httpPost(generateAndExportDataKeyRequest);
        GenerateAndExportDataKeyResponseData generateAndExportDataKeyResponseData = generateAndExportDataKeyResponse.getData();
        // A response with no data is a KMS-side failure; its error code and message become the
        // exception text.
        if (generateAndExportDataKeyResponseData == null){
            String errorCode = generateAndExportDataKeyResponse.getErrorCode();
            String msg = generateAndExportDataKeyResponse.getMsg();
            throw new RuntimeException(errorCode + " : " + msg);
        }
        String ciphertextBlob = generateAndExportDataKeyResponseData.getCiphertextBlob();
        String exportedDataKey = generateAndExportDataKeyResponseData.getExportedDataKey();
        byte[] sm2Ciphertext = Base64.getDecoder().decode(exportedDataKey);
        // decryptSM2 receives the decoded blob without its first byte. An empty decoded blob makes
        // copyOfRange throw IllegalArgumentException, since from 1 exceeds to 0.
        byte[] dataKey = BrimeRenUtils.decryptSM2(null, Arrays.copyOfRange(sm2Ciphertext,1, sm2Ciphertext.length));
        // This must come before the HMAC step below. generateHMACSM3 resolves ciphertextBlob
        // through getKey, so without this entry it would trigger a separate ExportDataKey round
        // trip.
        map.put(ciphertextBlob,dataKey);
        // 以密钥密文的HMAC值命名，保存密钥密文文件
        byte[] hmac = generateHMACSM3(ciphertextBlob, ciphertextBlob.getBytes());
        // For example, with keyFilePath "/keys/" and keyAlg "SM4", an HMAC whose hex form is
        // "ab12…" gives the path "/keys/ab12…-SM4.key". The file content is the blob's own string
        // bytes.
        FileUtils.FileFromBytes(ciphertextBlob.getBytes(),
                keyFilePath + Forms.byteToHexString(hmac) + "-" + keyAlg + ".key");
        return ciphertextBlob;
    }

    // 对称加密（密文密钥方式）
    public byte[] symmetricEncryption(String keyCipher,String keyAlg,byte[] iv,byte[] inData) throws Exception {
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        // A cache miss here costs one KMS export; later calls with the same blob use the map.
        byte[] key = getKey(keyCipher);
        byte[] bytes = BrimeRenUtils.symmetricEncryption(key, keyAlg, iv, inData);
        return bytes;
    }

    // 对称解密（密文密钥方式）
    public byte[] symmetricDecryption(String keyCipher,String keyAlg,byte[] iv,byte[] inData) throws Exception {
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        byte[] key = getKey(keyCipher);
        byte[] bytes = BrimeRenUtils.symmetricDecryption(key, keyAlg, iv,inData);
        // BrimeRenUtils signals a failed decryption with null, which is turned into an exception
        // here.
        if(bytes == null){
            throw new RuntimeException("Decryption failed ! ");
        }
        return bytes;
    }

    // 对称加密文件（密文密钥方式）
    public void symmetricEncryptionFile(String keyCipher,String keyAlg,byte[] iv,String inFilePath,String outFilePath) throws Exception {
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        byte[] key = getKey(keyCipher);
        byte[] inData = FileUtils.FileToBytes(inFilePath);
        byte[] outData = BrimeRenUtils.symmetricEncryption(key, keyAlg, iv, inData);
        FileUtils.FileFromBytes(outData,outFilePath);
    }

    // 对称解密文件（密文密钥方式）
    public void symmetricDecryptionFile(String keyCipher,String keyAlg,byte[] iv,String inFilePath,String outFilePath) throws Exception {
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        // The input file is read before the key lookup, so a missing file fails without contacting
        // KMS.
        byte[] inData = FileUtils.FileToBytes(inFilePath);
        byte[] key = getKey(keyCipher);
        byte[] outData = BrimeRenUtils.symmetricDecryption(key, keyAlg, iv, inData);
        if (outData == null){
            throw new RuntimeException("Invalid ciphertext data, failure after decryption!");
        }
        FileUtils.FileFromBytes(outData,outFilePath);
    }

    // 从密钥明文map中获取密钥明文，没有时调用接口解密得到密钥明文
    private byte[] getKey(String keyCipher) throws IOException {
        // Rejects an absent blob before touching the map, because HashMap would accept a null key.
        if (keyCipher == null || keyCipher.isEmpty()){
            throw new RuntimeException("Invalid null value of parameter 'keyCipher' ");
        }
        byte[] symmetricKey = map.get(keyCipher);
        // getKMSKey stores the key in the map itself. The re-read then returns it, and a KMS error
        // propagates as a RuntimeException instead.
        if (symmetricKey == null){
            getKMSKey(keyCipher);
            symmetricKey = map.get(keyCipher);
        }
        return symmetricKey;
    }

    // kms密钥解密
    private byte[] getKMSKey(String ciphertext){
        // Uses the same SM2 wrapping settings and public key as generation, so the exported key
        // can be unwrapped with the local key pair.
        ExportDataKeyRequest exportDataKeyRequest = new ExportDataKeyRequest();
        exportDataKeyRequest.setCiphertextBlob(ciphertext);
        exportDataKeyRequest.setPublicKeyBlob(Base64.getEncoder().encodeToString(BrimeRenUtils.pk_der));
        exportDataKeyRequest.setWrappingAlgorithm("SM2");
        exportDataKeyRequest.setWrappingKeySpec("Ctyun_SM2");
        ExportDataKeyResponse exportDataKeyResponse = defaultKmsClient.httpPost(exportDataKeyRequest);
        ExportDataKeyResponseData exportDataKeyResponseData = exportDataKeyResponse.getData();
        if (exportDataKeyResponseData == null){
            String errorCode = exportDataKeyResponse.getErrorCode();
            String msg = exportDataKeyResponse.getMsg();
            throw new RuntimeException(errorCode + " : " + msg);
        }
        String exportedDataKey = exportDataKeyResponseData.getExportedDataKey();
        byte[] sm2Ciphertext = Base64.getDecoder().decode(exportedDataKey);
        // The first byte is stripped exactly as in getSymmetricKey, and the key is then cached
        // under the blob it was exported for.
        byte[] dataKey = BrimeRenUtils.decryptSM2(null, Arrays.copyOfRange(sm2Ciphertext,1, sm2Ciphertext.length));
        map.put(ciphertext,dataKey);
        return dataKey;
    }

    //SM4GCM加密
    public ArrayList<byte[]> SM4GCMEncrypt(String keyCipher,byte[] inData,byte[] iv) throws Exception {
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        byte[] key = null;
        // getKey's checked IOException is rethrown unchecked; its own argument checks already
        // throw RuntimeException.
        try {
            key = getKey(keyCipher);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The list pairs the ciphertext at index 0 with the tag at index 1, as SM4GCMEncryptFile
        // relies on.
        return BrimeRenUtils.SM4GCMEncrypt(inData, key, iv);
    }

    // SM4GCM解密
    public byte[] SM4GCMDecrypt(String keyCipher,byte[] inData, byte[] tag,byte[] iv) throws Exception {
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        byte[] key = null;
        try {
            key = getKey(keyCipher);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return BrimeRenUtils.SM4GCMDecrypt(inData,tag,key,iv);
    }

    // SM4GCM加密文件（密文密钥方式）
    public void SM4GCMEncryptFile(String keyCipher,byte[] iv,String inFilePath,String outFilePath) throws Exception {
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        byte[] bytes = FileUtils.FileToBytes(inFilePath);
        byte[] key = getKey(keyCipher);
        ArrayList<byte[]> encrypt = BrimeRenUtils.SM4GCMEncrypt(bytes, key, iv);
        // The file is written as ciphertext followed directly by the tag. SM4GCMDecryptFile takes
        // the last 16 bytes as the tag, so the two layouts must match.
        byte[] result = new byte[encrypt.get(0).length + encrypt.get(1).length];
        System.arraycopy(encrypt.get(0), 0, result, 0, encrypt.get(0).length);
        System.arraycopy(encrypt.get(1), 0, result, encrypt.get(0).length, encrypt.get(1).length);
        FileUtils.FileFromBytes(result,outFilePath);
    }

    // SM4GCM解密文件（密文密钥方式）
    public void SM4GCMDecryptFile(String keyCipher,byte[] iv,String inFilePath,String outFilePath) throws Exception {
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        byte[] bytes = FileUtils.FileToBytes(inFilePath);
        // For a 48-byte file, bytes 32–47 become the tag and bytes 0–31 the ciphertext. A file
        // shorter than 16 bytes makes copyOfRange fail with a negative start index.
        byte[] tag = Arrays.copyOfRange(bytes, bytes.length - 16, bytes.length);
        bytes = Arrays.copyOfRange(bytes, 0, bytes.length - 16);
        byte[] key = getKey(keyCipher);
        byte[] decrypt = BrimeRenUtils.SM4GCMDecrypt(bytes,tag, key, iv);
        FileUtils.FileFromBytes(decrypt,outFilePath);
    }

    // HMACSM3签名
    public byte[] generateHMACSM3(String keyCipher, byte[] inData) throws Exception {
        if (!KmsSecurityManager.getGlobalFlag()){
            throw new RuntimeException("KMS authorization expires ! ");
        }
        byte[] key = null;
        try {
            // The plaintext data key resolved from keyCipher serves directly as the HMAC key.
            key = getKey(keyCipher);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return BrimeRenUtils.generateHMACSM3(inData,key);
    }

    // 验证 SM2 签名
     public boolean verifySM2Signature(byte[] SM2Cert,String signature,byte[] inData) throws Exception {
         if (!KmsSecurityManager.getGlobalFlag()){
             throw new RuntimeException("KMS authorization expires ! ");
         }
        // Only the authorization check applies here; verification uses the supplied certificate
        // and no KMS key.
        return BrimeRenUtils.verifySM2Signature(SM2Cert,signature,inData);
    }
}
