/*
 * Exposes a native HMAC call taking key, data and output buffers.
 */
package brimeren;

public class HMAC {
    public static native byte[] HMAC(byte[] key,int keyLen,byte[] data,int datalen,byte[] md,int[] mdlen);
}
