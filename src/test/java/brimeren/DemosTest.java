/*
 * Runs the Main and Main1 demos with System.out captured and checks the lines they print. The run
 * helper swaps in a buffer and restores the old stream in finally, so a demo that throws still
 * leaves the console as it was. Main1's ciphertext is recomputed with the JDK's AES after padding
 * here; Main is checked for fixed outputs and a single error line.
 */
package brimeren;

import cn.com.torbenia.api.Forms;
import cn.com.torbenia.api.Padding;
import org.junit.jupiter.api.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DemosTest {

    private static String run(Runnable demo) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            demo.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void main1PrintsTheAes256CbcCiphertextAndDecryptsItBack() throws Exception {
        String printed = run(() -> Main1.main(new String[0]));

        // Padding here and then encrypting with NoPadding gives the same bytes a PKCS5 cipher
        // would.
        byte[] padded = Padding.PKCS5Padding("AES25测试数据".getBytes(), 16);
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(Forms.hexStringToByte("909BA9803645BA5EA601D94484E6CE78DAC7E3705A516BB875B960E275E5EFE4"), "AES"),
                new IvParameterSpec(Forms.hexStringToByte("2811CC983D348BA0DAA924913DFA7E85")));
        // Matching with System.lineSeparator keeps the check valid on any platform's line ending.
        assertTrue(printed.contains("解密的入参:" + Forms.byteToHexString(aes.doFinal(padded)) + System.lineSeparator()));
        // The demo prints the padded plaintext as a String, so the expected text keeps the padding
        // bytes.
        assertTrue(printed.contains("out-----------------------------------:" + new String(padded) + System.lineSeparator()));
    }

    @Test
    void mainRunsEverySectionToItsEnd() {
        String printed = run(() -> Main.main(new String[0]));

        assertTrue(printed.contains("get_pubkey_by_cert OK"));
        assertTrue(printed.contains("out:522FCE5FB299CC0FD414A193C96C10CDC39584B4301C24072F02D306C891DCEE00"));
        assertTrue(printed.contains("out:637F7B00E0222BE4A46AF3B4F63A6FE137FF1CFAE1A61034EB925F04A2AC4B3D00"));
        // the demo's fixed signature is not made under the standard Z: its own error line, and no other
        assertEquals(printed.indexOf("Error"), printed.lastIndexOf("Error"));
        assertTrue(printed.contains("EVP_VerifyFinal Error"));
        assertFalse(printed.contains("failed"));
        assertTrue(printed.contains("SM3-HMAC OK"));
        assertTrue(printed.contains("pk_der_len = 91"));
        // The replace turns each \n in the expected block into the platform separator.
        assertTrue(printed.contains("c1x_len = 32\nc1ylen = 32\nc2_len = 16\nc3_len = 32".replace("\n", System.lineSeparator())));
        // Sixteen zero bytes print as 32 '0' characters.
        assertTrue(printed.contains("outDataLen = 16" + System.lineSeparator() + "outData = " + Forms.byteToHexString(new byte[16])));
    }
}
