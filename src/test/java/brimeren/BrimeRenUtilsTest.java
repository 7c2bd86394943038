/*
 * Checks BrimeRenUtils' block ciphers, SM4-GCM, HMAC-SM3, SM2 encryption and SM2 signatures
 * against Bouncy Castle computing the same results, and checks the exact messages thrown for bad
 * input. Inputs come from the deterministic bytes helper and a fixed IV, so every run feeds the
 * same data. encryptSM2 and decryptSM2 are called with null after generateSM2KeyPair, and they
 * work with the key pair it made, whose public key the test reads from the static pk_der. The
 * signature test reads sm2.cert and pom.xml by relative path, so it must run from the project
 * root.
 */
package brimeren;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BrimeRenUtilsTest {
    /**
     * One 16-byte block, the size the CBC and GCM calls take; the ECB reference below ignores it.
     */
    private static final byte[] IV = bytes(16, 7);

    /**
     * Deterministic filler where byte i is seed + 31*i cut to 8 bits, so bytes(3, 5) is {5, 36,
     * 67}.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (seed + 31 * i);
        }
        return b;
    }

    /**
     * Passes only if the call throws and the message matches exactly, including any trailing
     * spaces.
     */
    private static void assertFails(String message, Executable call) {
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    void symmetricCiphersRoundTripAndMatchAReferenceBlock() throws Exception {
        // Covers all 12 combinations of three ciphers, two modes and two paddings, with names such
        // as "AES_128/CBC/PKCS5Padding".
        for (String cipher : new String[]{"AES_128", "AES_256", "Ctyun_SM4"}) {
            for (String mode : new String[]{"CBC", "ECB"}) {
                for (String padding : new String[]{"NoPadding", "PKCS5Padding"}) {
                    String name = cipher + "/" + mode + "/" + padding;
                    // AES_256 takes a 32-byte key and the other two ciphers take 16 bytes.
                    byte[] key = bytes(cipher.equals("AES_256") ? 32 : 16, 3);
                    // NoPadding needs whole blocks, so 32 bytes; padded runs use 21 bytes, so the
                    // padding fills the last 11 bytes of the second block.
                    byte[] plain = bytes(padding.equals("NoPadding") ? 32 : 21, 5);

                    byte[] encrypted = BrimeRenUtils.symmetricEncryption(key, name, IV, plain);
                    assertArrayEquals(plain, BrimeRenUtils.symmetricDecryption(key, name, IV, encrypted), name);

                    // Encrypts only the first block by hand: the plaintext block XOR the IV for
                    // CBC, or the bare block for ECB, which is what each mode gives as its first
                    // output block.
                    BlockCipher reference = cipher.startsWith("AES") ? AESEngine.newInstance() : new SM4Engine();
                    reference.init(true, new KeyParameter(key));
                    byte[] block = Arrays.copyOf(plain, 16);
                    // The mode check sits in the loop condition, so for ECB the loop runs zero
                    // times.
                    for (int i = 0; mode.equals("CBC") && i < 16; i++) {
                        block[i] ^= IV[i];
                    }
                    reference.processBlock(block, 0, block, 0);
                    // Only the first 16 ciphertext bytes are compared; the later blocks are
                    // covered by the round trip above.
                    assertArrayEquals(block, Arrays.copyOf(encrypted, 16), name);
                }
            }
        }
    }

    @Test
    void symmetricCiphersRefuseBadParameters() throws Exception {
        byte[] key = bytes(16, 1);
        byte[] plain = bytes(32, 2);
        // An empty key counts as missing.
        assertFails("Invalid null value of parameter 'key'", () -> BrimeRenUtils.symmetricEncryption(new byte[0], "Ctyun_SM4/ECB/NoPadding", null, plain));
        // A 16-byte key under AES_256 is refused for its length.
        assertFails("'key' Invalid of parameter !", () -> BrimeRenUtils.symmetricEncryption(key, "AES_256/ECB/NoPadding", null, plain));
        // CBC without an IV is refused, here when decrypting.
        assertFails("'IV' Invalid of parameter !", () -> BrimeRenUtils.symmetricDecryption(key, "AES_128/CBC/NoPadding", null, plain));
        // An unknown cipher name such as DES gets the algorithmName message.
        assertFails("'algorithmName' Invalid of parameter ", () -> BrimeRenUtils.symmetricEncryption(key, "DES/ECB/NoPadding", null, plain));
        // With NoPadding the input must be whole 16-byte blocks, so 20 bytes are refused.
        assertFails("inData length must be a multiple of 16", () -> BrimeRenUtils.symmetricEncryption(key, "Ctyun_SM4/ECB/NoPadding", null, bytes(20, 2)));

        byte[] encrypted = BrimeRenUtils.symmetricEncryption(key, "Ctyun_SM4/CBC/PKCS5Padding", IV, plain);
        // Decrypting with another key leaves garbled padding, which with these fixed inputs
        // surfaces as the padding error instead of wrong plaintext.
        assertFails("Invalid ciphertext data, failure to remove PADDING after decryption!",
                () -> BrimeRenUtils.symmetricDecryption(bytes(16, 9), "Ctyun_SM4/CBC/PKCS5Padding", IV, encrypted));
    }

    @Test
    void sm4GcmMatchesAReferenceAndRejectsChanges() throws Exception {
        byte[] key = bytes(16, 4);
        byte[] plain = bytes(37, 6);
        // The returned list holds the ciphertext first and the tag second.
        ArrayList<byte[]> sealed = BrimeRenUtils.SM4GCMEncrypt(plain, key, IV);

        // Bouncy Castle appends the 128-bit tag after the ciphertext, so its output is split at
        // plain.length: 37 ciphertext bytes, then 16 tag bytes.
        GCMBlockCipher reference = (GCMBlockCipher) GCMBlockCipher.newInstance(new SM4Engine());
        reference.init(true, new AEADParameters(new KeyParameter(key), 128, IV));
        byte[] expected = new byte[reference.getOutputSize(plain.length)];
        reference.doFinal(expected, reference.processBytes(plain, 0, plain.length, expected, 0));
        assertArrayEquals(Arrays.copyOf(expected, plain.length), sealed.get(0));
        assertArrayEquals(Arrays.copyOfRange(expected, plain.length, expected.length), sealed.get(1));

        assertArrayEquals(plain, BrimeRenUtils.SM4GCMDecrypt(sealed.get(0), sealed.get(1), key, IV));
        byte[] tag = sealed.get(1).clone();
        tag[0] ^= 1;
        // Flipping one bit of the tag, and below one bit of the ciphertext, must each make
        // decryption throw instead of returning data.
        assertThrows(RuntimeException.class, () -> BrimeRenUtils.SM4GCMDecrypt(sealed.get(0), tag, key, IV));
        byte[] cipher = sealed.get(0).clone();
        cipher[5] ^= 1;
        assertThrows(RuntimeException.class, () -> BrimeRenUtils.SM4GCMDecrypt(cipher, sealed.get(1), key, IV));
    }

    @Test
    void hmacSm3MatchesAReference() throws Exception {
        byte[] key = bytes(16, 8);
        byte[] data = bytes(45, 9);
        HMac reference = new HMac(new SM3Digest());
        reference.init(new KeyParameter(key));
        reference.update(data, 0, data.length);
        // SM3 digests are 32 bytes, so the HMAC is too.
        byte[] expected = new byte[32];
        reference.doFinal(expected, 0);

        assertArrayEquals(expected, BrimeRenUtils.generateHMACSM3(data, key));
        // An empty key is refused, with a message that names SM4Key.
        assertFails("Invalid null value of parameter 'SM4Key'", () -> BrimeRenUtils.generateHMACSM3(data, new byte[0]));
    }

    @Test
    void sm2EncryptionRoundTripsAndInteroperates() throws Exception {
        // Returns a native EC_KEY handle as a long and leaves the DER public key in the static
        // pk_der.
        long key = BrimeRenUtils.generateSM2KeyPair();
        // pk_der must be 91 bytes, a DER public key that Bouncy Castle's PublicKeyFactory parses
        // further down.
        assertEquals(91, BrimeRenUtils.pk_der.length);
        byte[] d = new byte[32];
        // Reads the private scalar out through the native BN and EVP calls, left-padded to 32
        // bytes, so the reference engine decrypts with the same key.
        BN.BN_bn2binpad(EVP.EC_KEY_get0_private_key(key), d, 32);
        // Message lengths range from a single byte to several hundred.
        for (int length : new int[]{1, 32, 600}) {
            byte[] plain = bytes(length, length);
            byte[] encrypted = BrimeRenUtils.encryptSM2(null, plain);
            assertArrayEquals(plain, BrimeRenUtils.decryptSM2(null, encrypted));

            SM2Engine reference = new SM2Engine(new SM3Digest(), SM2Engine.Mode.C1C2C3);
            reference.init(false, new ECPrivateKeyParameters(new BigInteger(1, d), SM2TestSigner.SM2));
            // decryptSM2 works with ciphertext that has no leading point-format byte, but Bouncy
            // Castle expects the 0x04 uncompressed-point byte, so it is added before C1C2C3
            // decryption.
            byte[] prefixed = new byte[encrypted.length + 1];
            prefixed[0] = 4;
            System.arraycopy(encrypted, 0, prefixed, 1, encrypted.length);
            assertArrayEquals(plain, reference.processBlock(prefixed, 0, prefixed.length));

            // The reverse direction: Bouncy Castle encrypts to pk_der, and its leading 0x04 is
            // dropped before decryptSM2.
            reference.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(BrimeRenUtils.pk_der), new SecureRandom()));
            byte[] served = reference.processBlock(plain, 0, plain.length);
            assertArrayEquals(plain, BrimeRenUtils.decryptSM2(null, Arrays.copyOfRange(served, 1, served.length)));
        }
        // Changing the last byte, which falls in C3 in C1C2C3 order, must make decryptSM2 return
        // an empty array, not throw.
        byte[] changed = BrimeRenUtils.encryptSM2(null, bytes(16, 1));
        changed[changed.length - 1] ^= 1;
        assertEquals(0, BrimeRenUtils.decryptSM2(null, changed).length);
    }

    @Test
    void sm2SignaturesVerifyOnlyOverTheSignedData() throws Exception {
        byte[] cert = Files.readAllBytes(Paths.get("sm2.cert"));
        byte[] data = "张三 signed this".getBytes("UTF-8");
        // Base64 of 128 bytes, with r and s right-aligned in two 64-byte halves, as
        // verifySM2Signature reads them.
        String signature = SM2TestSigner.sign(data);

        assertTrue(BrimeRenUtils.verifySM2Signature(cert, signature, data));
        assertFalse(BrimeRenUtils.verifySM2Signature(cert, signature, "张三 did not sign this".getBytes("UTF-8")));

        // Each bad input has its own message: an empty signature, a null certificate, empty data,
        // a signature cut to 88 Base64 characters, and a file that is not a certificate.
        assertFails("Signature data null", () -> BrimeRenUtils.verifySM2Signature(cert, "", data));
        assertFails("SM2Cert data null", () -> BrimeRenUtils.verifySM2Signature(null, signature, data));
        assertFails("Invalid null value of parameter 'inData'", () -> BrimeRenUtils.verifySM2Signature(cert, signature, new byte[0]));
        assertFails("Signature data error", () -> BrimeRenUtils.verifySM2Signature(cert, signature.substring(0, 88), data));
        assertFails("SM2 certificate parsing failed ! ",
                () -> BrimeRenUtils.verifySM2Signature(Files.readAllBytes(Paths.get("pom.xml")), signature, data));
    }
}
