/*
 * What a caller of the SDK does: activates the licence, takes a data key from the KMS, encrypts
 * and decrypts with it. Started from the project's root after `mvn -B compile`:
 *
 *   java -cp "target/classes:$(cat target/classpath.txt)" -Djava.library.path=target \
 *        examples/KmsExample.java <licence> <KMS host:port> <CMK id> <key folder>
 */
import cn.com.torbenia.api.BrimerenApi;
import cn.com.torbenia.api.Forms;
import cn.com.torbenia.api.KmsSecurityManager;

import java.nio.charset.StandardCharsets;

/**
 * Activation has to succeed first. Without it, BrimerenApi refuses every call, getInstance
 * included.
 */
public class KmsExample {
    public static void main(String[] args) throws Exception {
        String license = args[0], kms = args[1], cmkUuid = args[2], keyFolder = args[3];
        try {
            KmsSecurityManager.getInstance(license, keyFolder);
        } catch (Exception e) {
            // the refusal's message is not printed: it may quote the licence check's hidden values
            System.out.println("The licence was not activated (" + e.getClass().getSimpleName()
                    + "), so the example stops here.");
            return;
        }
        BrimerenApi api = BrimerenApi.getInstance("ak", "sk", kms, keyFolder + "/");
        // Only the KMS ciphertext blob is returned. Later calls name the data key by this string,
        // and the plain key stays inside api.
        String keyCipher = api.getSymmetricKey(cmkUuid, "Ctyun_SM4");
        System.out.println("data key (KMS ciphertext blob): " + keyCipher);

        // Decryption must get the same 16-byte IV that encryption used.
        byte[] iv = new byte[16];
        // PKCS5Padding lets the 10-byte text through. NoPadding would refuse it, since that needs
        // a multiple of 16.
        byte[] cipher = api.symmetricEncryption(keyCipher, "Ctyun_SM4/CBC/PKCS5Padding", iv,
                "Hello, KMS".getBytes(StandardCharsets.UTF_8));
        System.out.println("ciphertext: " + Forms.byteToHexString(cipher));
        byte[] plain = api.symmetricDecryption(keyCipher, "Ctyun_SM4/CBC/PKCS5Padding", iv, cipher);
        System.out.println("plaintext: " + new String(plain, StandardCharsets.UTF_8));
    }
}
