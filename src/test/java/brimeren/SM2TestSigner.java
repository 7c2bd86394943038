package brimeren;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

import java.math.BigInteger;
import java.util.Base64;

/** Signs with the private key of sm2.cert (standard SM2, default ID), in the layout verifySM2Signature reads. */
public class SM2TestSigner {
    /**
     * The SM2 curve, which the signer here and the SM2 engine test share.
     */
    public static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final BigInteger CERT_KEY = new BigInteger("94014BE04B83C3DD2A4C57062524BA8E124C8632AC04C25430138213DA513299", 16);

    // r and s, 32 bytes each, right-aligned in two 64-byte halves
    public static String sign(byte[] data) throws Exception {
        // Plain encoding gives r || s, 32 bytes each, not DER.
        SM2Signer signer = new SM2Signer(new PlainDSAEncoding());
        // No ID is given, so the signer uses its default ID.
        signer.init(true, new ECPrivateKeyParameters(CERT_KEY, SM2));
        signer.update(data, 0, data.length);
        byte[] rs = signer.generateSignature();
        // 128 bytes: r sits at 32..63 and s at 96..127, with the upper 32 bytes of each half left
        // zero.
        byte[] layout = new byte[128];
        System.arraycopy(rs, 0, layout, 32, 32);
        System.arraycopy(rs, 32, layout, 96, 32);
        return Base64.getEncoder().encodeToString(layout);
    }
}
