package brimeren;

/**
 * Native bindings for big-number handles, passed around as raw long pointers.
 */
public class BN {
    //method for generating bn64 and setting it
    public static native long BN_bin2bn (byte[] from, int len, long ret);

    //method for transforming bn64 to byte64
    public static native int BN_bn2binpad(long bn,byte []to,int tolen);

    //method for generating bn64
    public static native long BN_new();

    //method for release bn64
    public static native void BN_free(long bn);

}
