/*
 * Tests the BrimerenApi facade against a KMS server that runs as a separate Java process on a free
 * loopback port, with key files in a per-test temporary folder. Before each test the licence flag
 * is switched on and a fresh singleton is made. After each test the flag is switched off and the
 * singleton is cleared, so no test sees another test's instance. The tests cover refusal without
 * activation, the key file that getSymmetricKey writes, reuse of a blob by a later instance, file
 * and SM4-GCM round trips, HMAC-SM3 and SM2 signatures.
 */
package cn.com.torbenia.api;

import brimeren.BrimeRenUtils;
import brimeren.SM2TestSigner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The KMS stand-in runs in its own process, started as the README starts it. The licence check is
 * passed only here, by setting KmsSecurityManager's flag through reflection, and set back after.
 */
class BrimerenApiTest {
    /**
     * One 16-byte block, the length the CBC and GCM calls take.
     */
    private static final byte[] IV = new byte[16];
    private static Process kms;
    private static String kmsAddress;

    @TempDir
    Path keyFolder;
    private BrimerenApi api;

    @BeforeAll
    static void startKms() throws IOException {
        // Port 0 lets the system choose a free port; the socket closes at the end of the try so
        // the server process can bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            kmsAddress = "127.0.0.1:" + free.getLocalPort();
        }
        // target/classpath.txt holds the dependency classpath, so the tests must run from the
        // project root after a build has written it.
        String classpath = "target/classes" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
        kms = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "kmsserver.KmsServer", kmsAddress)
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test starts before that; the rest
        // of its output is never read.
        new BufferedReader(new InputStreamReader(kms.getInputStream())).readLine();
    }

    @AfterAll
    static void stopKms() {
        // Asks the process to end; no wait follows.
        kms.destroy();
    }

    /**
     * Sets the static AtomicBoolean GLOBAL_FLAG directly, skipping the licence check; while it is
     * false the facade refuses every call, as the first test shows.
     */
    private static void activated(boolean flag) throws Exception {
        Field field = KmsSecurityManager.class.getDeclaredField("GLOBAL_FLAG");
        field.setAccessible(true);
        ((AtomicBoolean) field.get(null)).set(flag);
    }

    /**
     * Clearing the static brimerenApi field makes getInstance build a new instance instead of
     * returning the cached one; a later test shows this also makes a new SM2 key pair.
     */
    private BrimerenApi newInstance() {
        BrimerenApi.brimerenApi = null;
        return BrimerenApi.getInstance("ak", "sk", kmsAddress, keyFolder.toString() + File.separator);
    }

    @SuppressWarnings("unchecked")
    private byte[] dataKey(String keyCipher) throws Exception {
        Field field = BrimerenApi.class.getDeclaredField("map");
        field.setAccessible(true);
        return ((Map<String, byte[]>) field.get(api)).get(keyCipher);
    }

    private static void assertFails(String message, Executable call) {
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @BeforeEach
    void activate() throws Exception {
        activated(true);
        api = newInstance();
    }

    @AfterEach
    void deactivate() throws Exception {
        activated(false);
        BrimerenApi.brimerenApi = null;
    }

    @Test
    void withoutActivationEveryCallIsRefused() throws Exception {
        // The blob is fetched while the flag is still on, so the calls below get real input and
        // can fail only because of the flag.
        String keyCipher = api.getSymmetricKey("cmk-licence", "Ctyun_SM4");
        activated(false);
        String expired = "KMS authorization expires ! ";
        // Even building a new instance is refused with the same message, trailing space included.
        assertFails(expired, this::newInstance);
        byte[] data = new byte[16];
        String file = keyFolder.resolve("any").toString();
        // All eleven facade operations are tried, and each must fail with exactly the expiry
        // message.
        for (Executable call : new Executable[]{
                () -> api.getSymmetricKey("cmk-licence", "Ctyun_SM4"),
                () -> api.symmetricEncryption(keyCipher, "Ctyun_SM4/ECB/NoPadding", IV, data),
                () -> api.symmetricDecryption(keyCipher, "Ctyun_SM4/ECB/NoPadding", IV, data),
                () -> api.symmetricEncryptionFile(keyCipher, "Ctyun_SM4/ECB/NoPadding", IV, file, file),
                () -> api.symmetricDecryptionFile(keyCipher, "Ctyun_SM4/ECB/NoPadding", IV, file, file),
                () -> api.SM4GCMEncrypt(keyCipher, data, IV),
                () -> api.SM4GCMDecrypt(keyCipher, data, data, IV),
                () -> api.SM4GCMEncryptFile(keyCipher, IV, file, file),
                () -> api.SM4GCMDecryptFile(keyCipher, IV, file, file),
                () -> api.generateHMACSM3(keyCipher, data),
                () -> api.verifySM2Signature(data, "c2ln", data)}) {
            assertFails(expired, call);
        }

        // the activation request is routed to a closed port on this machine, never to an outside host
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), 9)));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The system selector is restored in finally, so later tests keep normal routing even if
        // the assertion fails.
        try {
            // A failed activation must throw and, as checked below, leave the flag false.
            assertThrows(Exception.class, () -> KmsSecurityManager.getInstance("no licence", keyFolder.toString()));
        } finally {
            ProxySelector.setDefault(system);
        }
        assertFalse(KmsSecurityManager.getGlobalFlag());
    }

    @Test
    void getSymmetricKeyKeepsTheBlobInItsKeyFile() throws Exception {
        // Data keys must be 16 bytes for Ctyun_SM4 and 32 for AES_256.
        for (String keySpec : new String[]{"Ctyun_SM4", "AES_256"}) {
            String keyCipher = api.getSymmetricKey("cmk-files", keySpec);
            byte[] key = dataKey(keyCipher);
            assertEquals(keySpec.equals("AES_256") ? 32 : 16, key.length);
            // The file name is the upper-case hex HMAC-SM3 of the blob, keyed by the data key
            // itself, followed by a dash, the key spec and ".key"; the file holds the blob string.
            String name = Forms.byteToHexString(BrimeRenUtils.generateHMACSM3(keyCipher.getBytes(), key)) + "-" + keySpec + ".key";
            assertEquals(keyCipher, new String(Files.readAllBytes(keyFolder.resolve(name))));
        }
        // Empty strings count as missing parameters, and these messages end with a space.
        assertFails("Invalid null value of parameter 'CmkUuid' ", () -> api.getSymmetricKey("", "Ctyun_SM4"));
        assertFails("Invalid null value of parameter 'keyAlg' ", () -> api.getSymmetricKey("cmk-files", ""));
        // An unknown key spec is refused, with a message in the form code : text.
        assertFails("InvalidKeySpec : unknown KeySpec DES", () -> api.getSymmetricKey("cmk-files", "DES"));
    }

    @Test
    void aBlobFromAnEarlierInstanceStillDecrypts() throws Exception {
        byte[] plain = "数据 to protect".getBytes("UTF-8");
        String sm4 = api.getSymmetricKey("cmk-1", "Ctyun_SM4");
        String aes = api.getSymmetricKey("cmk-1", "AES_256");
        byte[] sm4Cipher = api.symmetricEncryption(sm4, "Ctyun_SM4/CBC/PKCS5Padding", IV, plain);
        byte[] aesCipher = api.symmetricEncryption(aes, "AES_256/ECB/PKCS5Padding", IV, plain);
        assertArrayEquals(plain, api.symmetricDecryption(sm4, "Ctyun_SM4/CBC/PKCS5Padding", IV, sm4Cipher));

        // a new instance, as in the next process, has a new SM2 key and fetches the key by ExportDataKey
        byte[] oldPublicKey = BrimeRenUtils.pk_der;
        api = newInstance();
        // The static pk_der differs after the new instance, which shows that a new key pair was
        // made.
        assertFalse(Arrays.equals(oldPublicKey, BrimeRenUtils.pk_der));
        // Data encrypted by the earlier instance must decrypt here for both the SM4 and the AES
        // blob.
        assertArrayEquals(plain, api.symmetricDecryption(sm4, "Ctyun_SM4/CBC/PKCS5Padding", IV, sm4Cipher));
        assertArrayEquals(plain, api.symmetricDecryption(aes, "AES_256/ECB/PKCS5Padding", IV, aesCipher));

        char[] forged = sm4.toCharArray();
        // Swapping one character between 'A' and 'B' always changes the blob, and the KMS must
        // reject the changed blob.
        forged[forged.length - 6] = forged[forged.length - 6] == 'A' ? 'B' : 'A';
        assertFails("InvalidCiphertextBlob : CiphertextBlob was not made by this KMS or was changed",
                () -> api.symmetricEncryption(new String(forged), "Ctyun_SM4/ECB/PKCS5Padding", IV, plain));
    }

    @Test
    void filesRoundTrip() throws Exception {
        String keyCipher = api.getSymmetricKey("cmk-1", "AES_256");
        Path plain = keyFolder.resolve("plain.txt");
        Files.write(plain, "a file's contents, 文件".getBytes("UTF-8"));
        // Encrypts plain.txt to enc and then enc to dec, all inside the temporary folder.
        api.symmetricEncryptionFile(keyCipher, "AES_256/CBC/PKCS5Padding", IV, plain.toString(), keyFolder.resolve("enc").toString());
        api.symmetricDecryptionFile(keyCipher, "AES_256/CBC/PKCS5Padding", IV, keyFolder.resolve("enc").toString(), keyFolder.resolve("dec").toString());
        assertArrayEquals(Files.readAllBytes(plain), Files.readAllBytes(keyFolder.resolve("dec")));
    }

    @Test
    void sm4GcmRoundTripsAndRejectsAChangedFile() throws Exception {
        String keyCipher = api.getSymmetricKey("cmk-gcm", "Ctyun_SM4");
        byte[] plain = "sealed with SM4-GCM".getBytes("UTF-8");
        ArrayList<byte[]> sealed = api.SM4GCMEncrypt(keyCipher, plain, IV);
        assertArrayEquals(plain, api.SM4GCMDecrypt(keyCipher, sealed.get(0), sealed.get(1), IV));

        Path in = keyFolder.resolve("in");
        Path enc = keyFolder.resolve("enc");
        Files.write(in, plain);
        api.SM4GCMEncryptFile(keyCipher, IV, in.toString(), enc.toString());
        byte[] file = Files.readAllBytes(enc);
        // The sealed file is one 16-byte tag longer than the plaintext: 19 bytes give 35.
        assertEquals(plain.length + 16, file.length);
        api.SM4GCMDecryptFile(keyCipher, IV, enc.toString(), keyFolder.resolve("dec").toString());
        assertArrayEquals(plain, Files.readAllBytes(keyFolder.resolve("dec")));

        // Flipping one bit in the file must make decryption throw instead of writing dec2.
        file[3] ^= 1;
        Files.write(enc, file);
        assertThrows(RuntimeException.class, () -> api.SM4GCMDecryptFile(keyCipher, IV, enc.toString(), keyFolder.resolve("dec2").toString()));
    }

    @Test
    void hmacSm3UsesTheDataKey() throws Exception {
        String keyCipher = api.getSymmetricKey("cmk-hmac", "Ctyun_SM4");
        byte[] data = "message".getBytes("UTF-8");
        // The facade result must equal HMAC-SM3 computed directly with the cached data key.
        assertArrayEquals(BrimeRenUtils.generateHMACSM3(data, dataKey(keyCipher)), api.generateHMACSM3(keyCipher, data));
    }

    @Test
    void sm2SignaturesVerifyThroughTheFacade() throws Exception {
        byte[] cert = Files.readAllBytes(Paths.get("sm2.cert"));
        byte[] data = "signed".getBytes("UTF-8");
        assertTrue(api.verifySM2Signature(cert, SM2TestSigner.sign(data), data));
        // The same signature must fail when checked against other data.
        assertFalse(api.verifySM2Signature(cert, SM2TestSigner.sign(data), "other".getBytes("UTF-8")));
    }
}
