/*
 * STAND-IN for the KMS server, which can't be had: a small working server for the two operations
 * that the KMS SDK client stand-in sends, over HTTP on the address given at its start.
 *
 *   GenerateAndExportDataKey: a random data key of KeySpec (Ctyun_SM4, AES_128: 16 bytes; AES_256:
 *   32 bytes) under the CMK CmkUuid, made at random on first use and kept while the server runs.
 *   ExportDataKey: the data key in CiphertextBlob.
 *
 * CiphertextBlob is Base64 of the CMK's name and the data key AES-GCM-encrypted under the CMK;
 * ExportedDataKey is Base64 of 0x04 || C1x || C1y || C2 || C3, the data key SM2-encrypted with SM3
 * under PublicKeyBlob (Base64 SubjectPublicKeyInfo DER). A refusal answers errorCode and msg and
 * no data.
 *
 *   java -cp target/classes:$(cat target/classpath.txt) kmsserver.KmsServer 127.0.0.1:8099
 */
package kmsserver;

import cn.hutool.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KmsServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, byte[]> cmks = new ConcurrentHashMap<>();

    /** A refusal: its error code and message go back to the client. */
    static class Refusal extends Exception {
        final String code;

        Refusal(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    interface Operation {
        JSONObject answer(JSONObject request) throws Exception;
    }

    public static HttpServer start(String address) throws IOException {
        KmsServer kms = new KmsServer();
        int colon = address.lastIndexOf(':');
        HttpServer server = HttpServer.create(
                new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 0);
        server.createContext("/GenerateAndExportDataKey", exchange -> kms.handle(exchange, kms::generateAndExportDataKey));
        server.createContext("/ExportDataKey", exchange -> kms.handle(exchange, kms::exportDataKey));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.1:8099";
        HttpServer server = start(address);
        System.out.println("KMS stand-in listening on " + server.getAddress());
    }

    private void handle(HttpExchange exchange, Operation operation) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            answer.set("data", operation.answer(new JSONObject(new String(readAll(exchange), StandardCharsets.UTF_8))));
        } catch (Refusal refusal) {
            answer.set("errorCode", refusal.code).set("msg", refusal.getMessage());
        } catch (Exception e) {
            answer.set("errorCode", "InvalidParameter").set("msg", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    JSONObject generateAndExportDataKey(JSONObject request) throws Exception {
        String cmkUuid = request.getStr("CmkUuid");
        String keySpec = request.getStr("KeySpec");
        int length;
        if ("Ctyun_SM4".equals(keySpec) || "AES_128".equals(keySpec)) {
            length = 16;
        } else if ("AES_256".equals(keySpec)) {
            length = 32;
        } else {
            throw new Refusal("InvalidKeySpec", "unknown KeySpec " + keySpec);
        }
        if (cmkUuid == null || cmkUuid.isEmpty()) {
            throw new Refusal("InvalidCmkUuid", "CmkUuid is empty");
        }
        ECPublicKeyParameters wrappingKey = wrappingKey(request);
        // Any nonempty CmkUuid gets a random 32-byte CMK on first use, kept only in this process's
        // memory. A real KMS answers only for CMKs that already exist in it and keeps them beyond
        // any one run. So here an unknown UUID never fails, and after a restart every earlier
        // CiphertextBlob is refused by open as InvalidCiphertextBlob.
        byte[] cmk = cmks.computeIfAbsent(cmkUuid, uuid -> random(32));
        byte[] dataKey = random(length);
        return new JSONObject()
                .set("CiphertextBlob", Base64.getEncoder().encodeToString(seal(cmkUuid, cmk, dataKey)))
                .set("ExportedDataKey", wrap(wrappingKey, dataKey));
    }

    JSONObject exportDataKey(JSONObject request) throws Exception {
        ECPublicKeyParameters wrappingKey = wrappingKey(request);
        return new JSONObject().set("ExportedDataKey", wrap(wrappingKey, open(request.getStr("CiphertextBlob"))));
    }

    private static ECPublicKeyParameters wrappingKey(JSONObject request) throws Refusal {
        if (!"Ctyun_SM2".equals(request.getStr("WrappingKeySpec")) || !"SM2".equals(request.getStr("WrappingAlgorithm"))) {
            throw new Refusal("InvalidWrappingKeySpec", "only Ctyun_SM2 keys with SM2 wrap data keys");
        }
        try {
            return (ECPublicKeyParameters) PublicKeyFactory.createKey(Base64.getDecoder().decode(request.getStr("PublicKeyBlob")));
        } catch (Exception e) {
            throw new Refusal("InvalidPublicKey", "PublicKeyBlob is not an SM2 public key");
        }
    }

    private static String wrap(ECPublicKeyParameters publicKey, byte[] dataKey) throws CryptoException {
        SM2Engine engine = new SM2Engine(new SM3Digest(), SM2Engine.Mode.C1C2C3);
        engine.init(true, new ParametersWithRandom(publicKey, RANDOM));
        return Base64.getEncoder().encodeToString(engine.processBlock(dataKey, 0, dataKey.length));
    }

    // blob: name length (2 bytes) || name || 12-byte IV || AES-GCM(CMK, data key), the name as AAD
    private static byte[] seal(String cmkUuid, byte[] cmk, byte[] dataKey) throws GeneralSecurityException {
        byte[] name = cmkUuid.getBytes(StandardCharsets.UTF_8);
        byte[] iv = random(12);
        byte[] sealed = gcm(Cipher.ENCRYPT_MODE, cmk, iv, name, dataKey);
        return ByteBuffer.allocate(2 + name.length + iv.length + sealed.length)
                .putShort((short) name.length).put(name).put(iv).put(sealed).array();
    }

    private byte[] open(String ciphertextBlob) throws Refusal {
        try {
            ByteBuffer blob = ByteBuffer.wrap(Base64.getDecoder().decode(ciphertextBlob));
            byte[] name = new byte[blob.getShort()];
            byte[] iv = new byte[12];
            blob.get(name).get(iv);
            byte[] cmk = cmks.get(new String(name, StandardCharsets.UTF_8));
            if (cmk != null) {
                return gcm(Cipher.DECRYPT_MODE, cmk, iv, name, Arrays.copyOfRange(blob.array(), blob.position(), blob.limit()));
            }
        } catch (Exception e) {
            // falls through to the refusal
        }
        throw new Refusal("InvalidCiphertextBlob", "CiphertextBlob was not made by this KMS or was changed");
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] aad, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
