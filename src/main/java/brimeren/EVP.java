/*
 * Declares Java constants and native bindings that mirror a C cryptography API for digests,
 * symmetric ciphers, public-key operations, and EC and SM2 keys. Native objects such as contexts,
 * keys, digests and ciphers travel as long handles, and nothing in this class frees one on its
 * own, so each handle from a *_new call must reach its matching *_free. Output goes into
 * caller-supplied byte arrays, with lengths and new handles returned through one-element int[] or
 * long[] arrays. A typical flow gets a cipher or digest handle from a factory method, creates a
 * context, runs Init, then any number of Update calls, then Final, and frees the context.
 */
package brimeren;

/**
 * Every method is static and native, and no code here loads a library, so calling any of them
 * before the backing native library is loaded throws UnsatisfiedLinkError.
 */
public class EVP {
    /**
     * Size caps in bytes. An md array of EVP_MAX_MD_SIZE (64) bytes is large enough for
     * EVP_DigestFinal_ex with any fixed-size digest listed below.
     */
    public static final int EVP_MAX_MD_SIZE = 64;
    public static final int EVP_MAX_KEY_LENGTH = 64;
    public static final int EVP_MAX_IV_LENGTH = 16;
    public static final int EVP_MAX_BLOCK_LENGTH = 32;
    /**
     * Defaults for password-based key derivation: an 8-byte salt and 2048 iterations. No method in
     * this class reads them.
     */
    public static final int PKCS5_SALT_LEN = 8;
    public static final int PKCS5_DEFAULT_ITER = 2048;

    /**
     * Each value is a distinct power of two, so these combine with | and are tested with &. For
     * example, EVP_PK_RSA | EVP_PKT_SIGN = 0x0011. The three groups use separate bit ranges: 0x1
     * to 0x8, 0x10 to 0x40, and 0x100 to 0x400.
     */
    public static final int EVP_PK_RSA = 0x0001;
    public static final int EVP_PK_DSA = 0x0002;
    public static final int EVP_PK_DH = 0x0004;
    public static final int EVP_PK_EC = 0x0008;
    public static final int EVP_PKT_SIGN = 0x0010;
    public static final int EVP_PKT_ENC = 0x0020;
    public static final int EVP_PKT_EXCH = 0x0040;
    public static final int EVP_PKS_RSA = 0x0100;
    public static final int EVP_PKS_DSA = 0x0200;
    public static final int EVP_PKS_EC = 0x0400;

    /**
     * Key type ids for the int type or id argument of EVP_PKEY_assign, EVP_PKEY_set_type,
     * EVP_PKEY_CTX_new_id and the raw-key constructors. They are also what EVP_PKEY_id returns.
     * They are plain numbers, not flags, so compare them with == and never mask them.
     */
    public static final int EVP_PKEY_NONE = 0;
    public static final int EVP_PKEY_RSA = 6;
    /**
     * Several distinct ids carry the RSA or DSA name. Passing an id through EVP_PKEY_type gives
     * its generic form, which avoids listing every alias in comparisons.
     */
    public static final int EVP_PKEY_RSA2 = 19;
    public static final int EVP_PKEY_RSA_PSS = 912;
    public static final int EVP_PKEY_DSA = 116;
    public static final int EVP_PKEY_DSA1 = 67;
    public static final int EVP_PKEY_DSA2 = 66;
    public static final int EVP_PKEY_DSA3 = 113;
    public static final int EVP_PKEY_DSA4 = 70;
    public static final int EVP_PKEY_DH = 28;
    public static final int EVP_PKEY_DHX = 920;
    public static final int EVP_PKEY_EC = 408;
    public static final int EVP_PKEY_SM2 = 1172;
    public static final int EVP_PKEY_HMAC = 855;
    public static final int EVP_PKEY_CMAC = 894;
    public static final int EVP_PKEY_SCRYPT = 973;
    public static final int EVP_PKEY_TLS1_PRF = 1021;
    public static final int EVP_PKEY_HKDF = 1036;
    public static final int EVP_PKEY_POLY1305 = 1061;
    public static final int EVP_PKEY_SIPHASH = 1062;
    public static final int EVP_PKEY_X25519 = 1034;
    public static final int EVP_PKEY_ED25519 = 1087;
    public static final int EVP_PKEY_X448 = 1035;
    public static final int EVP_PKEY_ED448 = 1088;

    /**
     * Operation bits 1, 2, 4 and 8, so a sign-and-verify mask is EVP_PKEY_MO_SIGN |
     * EVP_PKEY_MO_VERIFY = 3.
     */
    public static final int EVP_PKEY_MO_SIGN = 1;
    public static final int EVP_PKEY_MO_VERIFY = 2;
    public static final int EVP_PKEY_MO_ENCRYPT = 4;
    public static final int EVP_PKEY_MO_DECRYPT = 8;

    /**
     * Command codes for the type argument of EVP_CIPHER_CTX_ctrl. The AEAD, GCM and CCM forms
     * share values: SET_IVLEN is 9, GET_TAG 16, SET_TAG 17 and SET_IV_FIXED 18. Because of this, a
     * Java switch over these constants may name only one of each group, or it fails to compile
     * with a duplicate case label.
     */
    public static final int EVP_CTRL_INIT = 0;
    public static final int EVP_CTRL_SET_KEY_LENGTH = 1;
    public static final int EVP_CTRL_GET_RC2_KEY_BITS = 2;
    public static final int EVP_CTRL_SET_RC2_KEY_BITS = 3;
    public static final int EVP_CTRL_GET_RC5_ROUNDS = 4;
    public static final int EVP_CTRL_SET_RC5_ROUNDS = 5;
    public static final int EVP_CTRL_RAND_KEY = 6;
    public static final int EVP_CTRL_PBE_PRF_NID = 7;
    public static final int EVP_CTRL_COPY = 8;
    public static final int EVP_CTRL_AEAD_SET_IVLEN = 9;
    /**
     * For AEAD modes the tag is read after the encrypt Final call with GET_TAG and supplied before
     * the decrypt Final call with SET_TAG. The int argument of EVP_CIPHER_CTX_ctrl carries the tag
     * length, for example 16.
     */
    public static final int EVP_CTRL_AEAD_GET_TAG = 16;
    public static final int EVP_CTRL_AEAD_SET_TAG = 17;
    public static final int EVP_CTRL_AEAD_SET_IV_FIXED = 18;
    public static final int EVP_CTRL_GCM_SET_IVLEN = 9;
    public static final int EVP_CTRL_GCM_GET_TAG = 16;
    public static final int EVP_CTRL_GCM_SET_TAG = 17;
    public static final int EVP_CTRL_GCM_SET_IV_FIXED = 18;
    public static final int EVP_CTRL_GCM_IV_GEN = 19;
    public static final int EVP_CTRL_CCM_SET_IVLEN = 9;
    public static final int EVP_CTRL_CCM_GET_TAG = 16;
    public static final int EVP_CTRL_CCM_SET_TAG = 17;
    public static final int EVP_CTRL_CCM_SET_IV_FIXED = 18;
    public static final int EVP_CTRL_CCM_SET_L = 20;
    public static final int EVP_CTRL_CCM_SET_MSGLEN = 21;
    /**
     * The additional data sent with this command is EVP_AEAD_TLS1_AAD_LEN (13) bytes long.
     */
    public static final int EVP_CTRL_AEAD_TLS1_AAD = 22;
    public static final int EVP_CTRL_AEAD_SET_MAC_KEY = 23;
    public static final int EVP_CTRL_GCM_SET_IV_INV = 24;
    public static final int EVP_CTRL_TLS1_1_MULTIBLOCK_AAD = 25;
    public static final int EVP_CTRL_TLS1_1_MULTIBLOCK_ENCRYPT = 26;
    public static final int EVP_CTRL_TLS1_1_MULTIBLOCK_DECRYPT = 27;
    public static final int EVP_CTRL_TLS1_1_MULTIBLOCK_MAX_BUFSIZE = 28;
    public static final int EVP_CTRL_SSL3_MASTER_SECRET = 29;
    public static final int EVP_CTRL_SET_SBOX = 30;
    public static final int EVP_CTRL_SBOX_USED = 31;
    public static final int EVP_CTRL_KEY_MESH = 32;
    public static final int EVP_CTRL_BLOCK_PADDING_MODE = 33;
    public static final int EVP_CTRL_SET_PIPELINE_OUTPUT_BUFS = 34;
    public static final int EVP_CTRL_SET_PIPELINE_INPUT_BUFS = 35;
    public static final int EVP_CTRL_SET_PIPELINE_INPUT_LENS = 36;

    /**
     * Consecutive codes 1 to 5 rather than bit flags, so they are compared with == and cannot be
     * combined with |.
     */
    public static final int EVP_PADDING_PKCS7 = 1;
    public static final int EVP_PADDING_ISO7816_4 = 2;
    public static final int EVP_PADDING_ANSI923 = 3;
    public static final int EVP_PADDING_ISO10126 = 4;
    public static final int EVP_PADDING_ZERO = 5;

    /**
     * A TLS GCM or CCM nonce is a 4-byte fixed part plus an 8-byte explicit part sent with each
     * record. That gives 4 + 8 = 12 bytes, the same as EVP_CCM_TLS_IV_LEN.
     */
    public static final int EVP_AEAD_TLS1_AAD_LEN = 13;
    public static final int EVP_GCM_TLS_FIXED_IV_LEN = 4;
    public static final int EVP_GCM_TLS_EXPLICIT_IV_LEN = 8;
    public static final int EVP_GCM_TLS_TAG_LEN = 16;
    public static final int EVP_CCM_TLS_FIXED_IV_LEN = 4;
    public static final int EVP_CCM_TLS_EXPLICIT_IV_LEN = 8;
    public static final int EVP_CCM_TLS_IV_LEN = 12;
    public static final int EVP_CCM_TLS_TAG_LEN = 16;
    /**
     * CCM8 uses an 8-byte tag where the other modes use 16. Code that reads or sets a tag must
     * pick the length by mode.
     */
    public static final int EVP_CCM8_TLS_TAG_LEN = 8;
    public static final int EVP_CHACHAPOLY_TLS_TAG_LEN = 16;

    /* EVP_PKEY assignment macro */
    public static native int EVP_PKEY_assign_RSA(long pkey, long key);

    /**
     * As with EVP_PKEY_assign_RSA, the key handle is handed to pkey, which then owns it. Freeing
     * pkey with EVP_PKEY_free releases the key too, so the key must not be freed separately.
     */
    public static native int EVP_PKEY_assign_DSA(long pkey, long key);

    public static native int EVP_PKEY_assign_DH(long pkey, long key);

    public static native int EVP_PKEY_assign_EC_KEY(long pkey, long key);

    public static native int EVP_PKEY_assign_SM2_KEY(long pkey, long key);

    public static native int EVP_PKEY_assign_SIPHASH(long pkey, long shkey);

    public static native int EVP_PKEY_assign_POLY1305(long pkey, long polykey);

    /**
     * Look up a digest or cipher by numeric id or by object handle. No free method for these
     * handles exists here; they are passed as the type or cipher argument of Init calls.
     */
    public static native long EVP_get_digestbynid(int nid);

    public static native long EVP_get_digestbyobj(long o);

    public static native long EVP_get_cipherbynid(int nid);

    public static native long EVP_get_cipherbyobj(long o);

    public static native int EVP_MD_type(long md);

    public static native int EVP_MD_nid(long md);

    /**
     * The name comes back as raw bytes, not a String, so the caller decodes the characters.
     */
    public static native byte[] EVP_MD_name(long md);

    public static native int EVP_MD_pkey_type(long md);

    public static native int EVP_MD_size(long md);

    public static native int EVP_MD_block_size(long md);

    public static native long EVP_MD_flags(long md);

    public static native long EVP_MD_CTX_md(long ctx);

    public static native long EVP_MD_CTX_size(long ctx);

    public static native long EVP_MD_CTX_block_size(long ctx);

    public static native long EVP_MD_CTX_type(long ctx);

    /**
     * Gives the key context bound to a digest context. It stays owned by ctx and is valid only
     * while ctx lives.
     */
    public static native long EVP_MD_CTX_pkey_ctx(long ctx);

    public static native void EVP_MD_CTX_set_pkey_ctx(long ctx, long pkey);

    public static native long EVP_MD_CTX_md_data(long ctx);

    public static native int EVP_CIPHER_nid(long cipher);

    public static native byte[] EVP_CIPHER_name(long cipher);

    public static native int EVP_CIPHER_block_size(long cipher);

    public static native int EVP_CIPHER_impl_ctx_size(long cipher);

    public static native int EVP_CIPHER_key_length(long cipher);

    public static native int EVP_CIPHER_iv_length(long cipher);

    public static native long EVP_CIPHER_flags(long cipher);

    public static native long EVP_CIPHER_mode(long cipher);

    public static native long EVP_CIPHER_CTX_cipher(long ctx);

    public static native int EVP_CIPHER_CTX_encrypting(long ctx);

    public static native int EVP_CIPHER_CTX_nid(long ctx);

    public static native int EVP_CIPHER_CTX_block_size(long ctx);

    public static native int EVP_CIPHER_CTX_key_length(long ctx);

    public static native int EVP_CIPHER_CTX_iv_length(long ctx);

    /**
     * The current IV moves forward as chaining modes process blocks, while the original IV keeps
     * the value given at Init.
     */
    public static native byte[] EVP_CIPHER_CTX_iv(long ctx);

    public static native byte[] EVP_CIPHER_CTX_original_iv(long ctx);

    public static native int EVP_CIPHER_CTX_type(long ctx);

    public static native long EVP_CIPHER_CTX_flags(long ctx);

    public static native long EVP_CIPHER_CTX_mode(long ctx);

    /**
     * Signing order: EVP_SignInit, one or more EVP_SignUpdate calls, then EVP_SignFinal with the
     * private key. The key is used only in that last step.
     */
    public static native int EVP_SignInit_ex(long ctx, long type, long impl);

    public static native int EVP_SignInit(long ctx, long type);

    /**
     * Hashes the first cnt bytes of d. There is no offset parameter, so signing a slice of a
     * larger array needs a copied sub-array.
     */
    public static native int EVP_SignUpdate(long ctx, byte[] d, long cnt);

    public static native int EVP_VerifyInit_ex(long ctx, long type, long impl);

    public static native int EVP_VerifyInit(long ctx, long type);

    public static native int EVP_VerifyUpdate(long ctx, byte[] d, long cnt);

    /**
     * Requires EVP_DigestSignInit on ctx first. The key was bound there, not in this call. The
     * verify form likewise requires EVP_DigestVerifyInit.
     */
    public static native int EVP_DigestSignUpdate(long ctx, byte[] in, long inl);

    public static native int EVP_DigestVerifyUpdate(long ctx, byte[] in, long inl);

    public static native int EVP_Cipher(long ctx, byte[] out, byte[] in, int inl);

    public static native int EVP_MD_CTX_ctrl(long ctx, int cmd, int p1, byte[] p2);

    /**
     * Each handle from EVP_MD_CTX_new needs exactly one EVP_MD_CTX_free. EVP_MD_CTX_reset clears
     * the state so the same context can start a new Init without being freed.
     */
    public static native long EVP_MD_CTX_new();

    public static native int EVP_MD_CTX_reset(long ctx);

    public static native void EVP_MD_CTX_free(long ctx);

    /**
     * Clones the state of in into out, so a running hash can be forked. Copy it, finish the copy
     * to get an intermediate digest, and keep updating the original.
     */
    public static native int EVP_MD_CTX_copy_ex(long out, long in);

    public static native void EVP_MD_CTX_set_flags(long ctx, int flags);

    public static native void EVP_MD_CTX_clear_flags(long ctx, int flags);

    public static native int EVP_MD_CTX_test_flags(long ctx, int flags);

    /**
     * Message digest context.
     */
    public static native int EVP_DigestInit_ex(long ctx, long type, long impl);

    /**
     * May be called any number of times between Init and Final. Hashing two bytes in two 1-byte
     * calls gives the same digest as one 2-byte call.
     */
    public static native int EVP_DigestUpdate(long ctx, byte[] d, long cnt);

    /**
     * md needs room for EVP_MD_size bytes, at most EVP_MAX_MD_SIZE (64). s[0] receives the length
     * written, for example 32 for SHA-256. ctx needs a fresh Init before it is reused.
     */
    public static native int EVP_DigestFinal_ex(long ctx, byte[] md, int[] s);

    /**
     * One-shot form of Init, Update and Final, using an internal context, so there is no context
     * handle to create or free.
     */
    public static native int EVP_Digest(byte[] data, long count, byte[] md, int[] size, long type, long impl);

    public static native int EVP_MD_CTX_copy(long out, long in);

    public static native int EVP_DigestInit(long ctx, long type);

    public static native int EVP_DigestFinal(long ctx, byte[] md, int[] s);

    /**
     * For extendable-output digests such as EVP_shake128 and EVP_shake256, outlen chooses how many
     * bytes to produce instead of a fixed size.
     */
    public static native int EVP_DigestFinalXOF(long ctx, byte[] out, long outlen);

    /**
     * Block cipher context.
     */
    public static native void EVP_CIPHER_CTX_set_flags(long ctx, int flags);

    public static native void EVP_CIPHER_CTX_clear_flags(long ctx, int flags);

    public static native int EVP_CIPHER_CTX_test_flags(long ctx, int flags);

    /**
     * The forms without _ex take no engine handle. In the _ex forms, impl selects an engine, and 0
     * means the default.
     */
    public static native int EVP_EncryptInit(long ctx, long cipher, byte[] key, byte[] iv);

    public static native int EVP_EncryptInit_ex(long ctx, long cipher, long impl, byte[] key, byte[] iv);

    /**
     * outl[0] receives the number of bytes written. Bytes buffered by earlier calls may come out
     * here as well, so out needs room for inl plus the block size minus 1, e.g. 35 bytes for 20
     * input bytes with a 16-byte block.
     */
    public static native int EVP_EncryptUpdate(long ctx, byte[] out, int[] outl, byte[] in, int inl);

    /**
     * Emits the last, padded block. With padding on and a 16-byte block, 20 input bytes give 16
     * bytes from Update and 16 from Final, 32 in total.
     */
    public static native int EVP_EncryptFinal_ex(long ctx, byte[] out, int[] outl);

    public static native int EVP_EncryptFinal(long ctx, byte[] out, int[] outl);

    public static native int EVP_DecryptInit(long ctx, long cipher, byte[] key, byte[] iv);

    public static native int EVP_DecryptInit_ex(long ctx, long cipher, long impl, byte[] key, byte[] iv);

    /**
     * With padding on, the last block is held back until the Final call, so out needs room for
     * inl plus a full block, e.g. 36 bytes for 20 input bytes with a 16-byte block.
     */
    public static native int EVP_DecryptUpdate(long ctx, byte[] out, int[] outl, byte[] in, int inl);

    public static native int EVP_DecryptFinal(long ctx, byte[] out, int[] outl);

    /**
     * Checks and strips padding, and for AEAD modes checks the tag set earlier. A wrong key or
     * altered ciphertext commonly surfaces here as a failure result.
     */
    public static native int EVP_DecryptFinal_ex(long ctx, byte[] out, int[] outl);

    /**
     * enc picks the direction: 1 encrypts, 0 decrypts. -1 keeps the direction already set, which
     * lets key and IV be supplied in a later call.
     */
    public static native int EVP_CipherInit(long ctx, long cipher, byte[] key, byte[] iv, int enc);

    public static native int EVP_CipherInit_ex(long ctx, long cipher, long impl, byte[] key, byte[] iv, int enc);

    public static native int EVP_CipherUpdate(long ctx, byte[] out, int[] outl, byte[] in, int inl);

    public static native int EVP_CipherFinal(long ctx, byte[] outm, int[] outl);

    public static native int EVP_CipherFinal_ex(long ctx, byte[] out, int[] outl);

    public static native int EVP_SignFinal(long ctx, byte[] md, int[] s, long pkey);

    /**
     * siglen[0] carries the buffer size in and the signature length out. With a null sigret only
     * the needed length is reported, so callers often call twice.
     */
    public static native int EVP_DigestSign(long ctx, byte[] sigret, long[] siglen, byte[] tbs, long tbslen);

    /**
     * Returns 1 for a valid signature, 0 for an invalid one and a negative value on error. Callers
     * must therefore test == 1, not != 0.
     */
    public static native int EVP_VerifyFinal(long ctx, byte[] sigbuf, int siglen, long pkey);

    public static native int EVP_DigestVerify(long ctx, byte[] sigret, long siglen, byte[] tbs, long tbslen);

    /**
     * pctx[0] receives the key context used inside ctx. It belongs to ctx and goes away with it,
     * so it must not be passed to EVP_PKEY_CTX_free. e is an engine handle, 0 for the default.
     */
    public static native int EVP_DigestSignInit(long ctx, long[] pctx, long type, long e, long pkey);

    public static native int EVP_DigestSignFinal(long ctx, byte[] sigret, long[] siglen);

    public static native int EVP_DigestVerifyInit(long ctx, long[] pctx, long type, long e, long pkey);

    public static native int EVP_DigestVerifyFinal(long ctx, byte[] sigbuf, long siglen);

    /**
     * Same ownership rule as digest contexts: one EVP_CIPHER_CTX_free per new, and reset to reuse.
     */
    public static native long EVP_CIPHER_CTX_new();

    public static native int EVP_CIPHER_CTX_reset(long ctx);

    public static native void EVP_CIPHER_CTX_free(long ctx);

    public static native int EVP_CIPHER_CTX_set_key_length(long ctx, int keylen);

    /**
     * pad 0 turns padding off, after which the total input must be a multiple of the block size or
     * Final fails. Call it after the Init call.
     */
    public static native int EVP_CIPHER_CTX_set_padding(long ctx, int pad);

    /**
     * ptr carries data either way depending on the command. For EVP_CTRL_AEAD_GET_TAG it receives
     * the tag; for EVP_CTRL_AEAD_SET_TAG it supplies it.
     */
    public static native int EVP_CIPHER_CTX_ctrl(long ctx, int type, int arg, byte[] ptr);

    public static native int EVP_CIPHER_CTX_rand_key(long ctx, byte[] key);


    /**
     * Fixed digest handles, passed as type to the Init and one-shot digest and sign methods.
     */
    public static native long EVP_md_null();

    public static native long EVP_md4();

    public static native long EVP_md5();

    public static native long EVP_md5_sha1();

    public static native long EVP_blake2b512();

    public static native long EVP_sha1();

    public static native long EVP_sha224();

    public static native long EVP_sha256();

    public static native long EVP_sha384();

    public static native long EVP_sha512();

    public static native long EVP_sha512_224();

    public static native long EVP_sha512_256();

    public static native long EVP_sha3_224();

    public static native long EVP_sha3_256();

    public static native long EVP_sha3_384();

    public static native long EVP_sha3_512();

    public static native long EVP_shake128();

    public static native long EVP_shake256();

    public static native long EVP_sm3();

    public static native long d2i_SM2_Ciphertext(long ciphertext, byte[] der, int len);

    public static native long SM2_Ciphertext_get0_C1x(long ctext);

    /* Splits an SM2 ciphertext into its C1 (x, y), C2 and C3 parts */
    public static native long SM2_Ciphertext_get0_C1C2C3(byte[] ciphertext, int len,
                                                         byte[] c1x, int[] c1xlen, byte[] c1y, int[] c1ylen,
                                                         byte[] c2, int[] c2len, byte[] c3, int[] c3len);

    /**
     * Takes C1 x, C1 y, C2 and C3 with their lengths, in the order SM2_Ciphertext_get0_C1C2C3
     * writes them. outlen[0] receives the plaintext length.
     */
    public static native int EVP_PKEY_decrypt_with_C1C2C3(long ctx,
                                                          byte[] c1x, int c1xlen, byte[] c1y, int c1ylen,
                                                          byte[] c2, int c2len, byte[] c3, int c3len,
                                                          byte[] out, long[] outlen);

    public static native long i2d_EC_PUBKEY(long ecKey, byte[] out, int[] len);

    public static native long EVP_enc_null();/* does nothing :-) */

    public static native long EVP_des_ecb();

    public static native long EVP_des_ede();

    public static native long EVP_des_ede3();

    public static native long EVP_des_ede_ecb();

    public static native long EVP_des_ede3_ecb();

    public static native long EVP_des_cfb64();

    public static native long EVP_des_cfb1();

    public static native long EVP_des_cfb8();

    public static native long EVP_des_ede_cfb64();

    public static native long EVP_des_ede3_cfb64();

    public static native long EVP_des_ede3_cfb1();

    public static native long EVP_des_ede3_cfb8();

    public static native long EVP_des_ofb();

    public static native long EVP_des_ede_ofb();

    public static native long EVP_des_ede3_ofb();

    public static native long EVP_des_cbc();

    public static native long EVP_des_ede_cbc();

    public static native long EVP_des_ede3_cbc();

    public static native long EVP_desx_cbc();

    public static native long EVP_des_ede3_wrap();

    /**
     * The number in each AES name is the key size in bits, so 128, 192 and 256 need 16-, 24- and
     * 32-byte keys. The XTS forms take double-length keys, 32 or 64 bytes, the latter equal to
     * EVP_MAX_KEY_LENGTH.
     */
    public static native long EVP_aes_128_ecb();

    public static native long EVP_aes_128_cbc();

    public static native long EVP_aes_128_cfb1();

    public static native long EVP_aes_128_cfb8();

    public static native long EVP_aes_128_cfb128();

    public static native long EVP_aes_128_ofb();

    public static native long EVP_aes_128_ctr();

    public static native long EVP_aes_128_ccm();

    /**
     * GCM defaults to a 12-byte IV. Any other length must be set with EVP_CTRL_GCM_SET_IVLEN after
     * the cipher is chosen and before key and IV are given.
     */
    public static native long EVP_aes_128_gcm();

    public static native long EVP_aes_128_xts();

    public static native long EVP_aes_128_wrap();

    public static native long EVP_aes_128_wrap_pad();

    public static native long EVP_aes_192_ecb();

    public static native long EVP_aes_192_cbc();

    public static native long EVP_aes_192_cfb1();

    public static native long EVP_aes_192_cfb8();

    public static native long EVP_aes_192_cfb128();

    public static native long EVP_aes_192_ofb();

    public static native long EVP_aes_192_ctr();

    public static native long EVP_aes_192_ccm();

    public static native long EVP_aes_192_gcm();

    public static native long EVP_aes_192_wrap();

    public static native long EVP_aes_192_wrap_pad();

    public static native long EVP_aes_256_ecb();

    public static native long EVP_aes_256_cbc();

    public static native long EVP_aes_256_cfb1();

    public static native long EVP_aes_256_cfb8();

    public static native long EVP_aes_256_cfb128();

    public static native long EVP_aes_256_ofb();

    public static native long EVP_aes_256_ctr();

    public static native long EVP_aes_256_ccm();

    public static native long EVP_aes_256_gcm();

    public static native long EVP_aes_256_xts();

    public static native long EVP_aes_256_wrap();

    public static native long EVP_aes_256_wrap_pad();

    /**
     * SM4 modes use a 16-byte key and a 16-byte block.
     */
    public static native long EVP_sm4_ecb();

    public static native long EVP_sm4_cbc();

    public static native long EVP_sm4_cfb128();

    public static native long EVP_sm4_ofb();

    public static native long EVP_sm4_ctr();

    public static native long EVP_sm4_ccm();

    public static native long EVP_sm4_gcm();

    /* Type generalization method */
    public static native int EVP_PKEY_type(int type);

    public static native long EVP_PKEY_pmeth_engine(long pkey);

    /* pkey  id is alg specific*/
    public static native int EVP_PKEY_id(long pkey);

    /** base id is generic */
    public static native int EVP_PKEY_base_id(long pkey);

    /**
     * Gives the key strength in bits. EVP_PKEY_size instead gives the largest signature or
     * ciphertext in bytes, which is the right way to size output buffers, for example 256 for a
     * 2048-bit RSA key.
     */
    public static native int EVP_PKEY_bits(long pkey);

    public static native int EVP_PKEY_security_bits(long pkey);

    public static native int EVP_PKEY_size(long pkey);

    public static native int EVP_PKEY_set_type(long pkey, int type);

    public static native int EVP_PKEY_set_type_str(long pkey, byte[] str, int len);

    public static native int EVP_PKEY_set_alias_type(long pkey, int type);

    public static native int EVP_PKEY_set1_engine(long pkey, long e);

    public static native int EVP_PKEY_assign(long pkey, int type, long key);

    public static native long EVP_PKEY_get0(long pkey);

    public static native byte[] EVP_PKEY_get0_hmac(long pkey, long[] len);

    public static native byte[] EVP_PKEY_get0_poly1305(long pkey, long[] len);

    public static native byte[] EVP_PKEY_get0_siphash(long pkey, long[] len);

    /**
     * Unlike the assign methods, set1 makes pkey take its own reference, so the caller must still
     * free its key handle. get0 returns a handle owned by pkey and valid only while pkey lives;
     * get1 returns a new reference the caller must release.
     */
    public static native int EVP_PKEY_set1_RSA(long pkey, long key);

    public static native long EVP_PKEY_get0_RSA(long pkey);

    public static native long EVP_PKEY_get1_RSA(long pkey);

    public static native int EVP_PKEY_set1_DSA(long pkey, long key);

    public static native long EVP_PKEY_get0_DSA(long pkey);

    public static native long EVP_PKEY_get1_DSA(long pkey);

    public static native int EVP_PKEY_set1_DH(long pkey, long key);

    public static native long EVP_PKEY_get0_DH(long pkey);

    public static native long EVP_PKEY_get1_DH(long pkey);

    public static native int EVP_PKEY_set1_EC_KEY(long pkey, long key);

    public static native long EVP_PKEY_get0_EC_KEY(long pkey);

    public static native long EVP_PKEY_get1_EC_KEY(long pkey);

    /**
     * Keys are reference counted: after each EVP_PKEY_up_ref, one more EVP_PKEY_free is needed
     * before the key is released.
     */
    public static native long EVP_PKEY_new();

    public static native int EVP_PKEY_up_ref(long pkey);

    public static native void EVP_PKEY_free(long pkey);

    /**
     * Parses length bytes of DER from pp. a[0] may hold an existing key handle to fill, or 0 to
     * have a new one returned.
     */
    public static native long d2i_PublicKey(int type, long[] a, byte[] pp, long length);

    public static native int i2d_PublicKey(long a, byte[] pp);

    public static native long d2i_PrivateKey(int type, long[] a, byte[] pp, long length);

    public static native long d2i_AutoPrivateKey(long[] a, byte[] pp, long length);

    public static native int i2d_PrivateKey(long a, byte[] pp);

    /**
     * Returns 1 when the keys match, 0 when they differ, and negative values for mismatched types
     * or errors. Only 1 means equal.
     */
    public static native int EVP_PKEY_cmp(long a, long b);

    /**
     * pnid[0] receives the id of the digest this key uses by default.
     */
    public static native int EVP_PKEY_get_default_digest_nid(long pkey, int[] pnid);

    public static native int EVP_PKEY_set1_tls_encodedpoint(long pkey, byte[] pt, long pt_len);

    public static native long EVP_PKEY_get1_tls_encodedpoint(long pkey, byte[] ppt);

    public static native int EVP_CIPHER_type(long ctx);

    public static native long EC_KEY_new_by_curve_name(int nid);

    public static native int EC_KEY_set_public_key_affine_coordinates(long key, long x, long y);

    public static native int EC_KEY_check_key(long key);

    /* Create new pkey context */
    public static native long EVP_PKEY_CTX_new(long pkey, long e);

    /**
     * Builds a key context from a type id alone, as needed for key generation or MAC and KDF types
     * with no existing key. EVP_PKEY_CTX_new instead binds an existing key.
     */
    public static native long EVP_PKEY_CTX_new_id(int id, long e);

    public static native long EVP_PKEY_CTX_new_pkey_id(long e, int id,
                                                       long private_pkey_ctx);

    public static native long EVP_PKEY_CTX_dup(long ctx);

    public static native void EVP_PKEY_CTX_free(long ctx);

    /*
     * Utility functions
     */

    public static native int EVP_PKEY_CTX_ctrl(long ctx, int key_type, int optype,
                                               int cmd, int p1, long p2);

    public static native int EVP_PKEY_CTX_ctrl_str(long ctx,
                                                   byte[] type,
                                                   byte[] value);

    public static native int EVP_PKEY_CTX_ctrl_uint64(long ctx, int keytype,
                                                      int optype,
                                                      int cmd, long value);

    public static native int EVP_PKEY_CTX_str2ctrl(long ctx, int cmd, byte[] str);

    public static native int EVP_PKEY_CTX_hex2ctrl(long ctx, int cmd, byte[] hex);

    public static native int EVP_PKEY_CTX_md(long ctx, int optype, int cmd,
                                              byte[] md);

    public static native int EVP_PKEY_CTX_get_operation(long ctx);

    public static native void EVP_PKEY_CTX_set0_keygen_info(long ctx, int[] dat, int datlen);

    /* "raw" keys */
    public static native long EVP_PKEY_new_mac_key(int type, long e,
                                                   byte[] key, int keylen);

    /**
     * len is the key length in bytes: 32 for X25519 and ED25519, 56 for X448 and 57 for ED448.
     */
    public static native long EVP_PKEY_new_raw_private_key(int type, long e,
                                                           byte[] priv,
                                                           long len);

    public static native long EVP_PKEY_new_raw_public_key(int type, long e,
                                                          byte[] pub,
                                                          long len);

    /**
     * len[0] carries the buffer size in and the key length out. A null buffer only reports the
     * length.
     */
    public static native int EVP_PKEY_get_raw_private_key(long pkey, byte[] priv,
                                                          long[] len);

    public static native int EVP_PKEY_get_raw_public_key(long pkey, byte[] pub,
                                                         long[] len);

    /**
     * cipher is a handle from a factory such as EVP_aes_128_cbc, and len must match its key
     * length, for example 16 for AES-128.
     */
    public static native long EVP_PKEY_new_CMAC_key(long e, byte[] priv,
                                                    long len, long cipher);

    public static native long EVP_PKEY_CTX_get0_pkey(long ctx);
    public static native long EVP_PKEY_CTX_get0_peerkey(long ctx);

    /*
     * Signature functions
     */

    public static native int EVP_PKEY_sign_init(long ctx);

    /**
     * Requires EVP_PKEY_sign_init on ctx first. tbs is normally an already computed digest, not
     * the whole message as with EVP_DigestSign. siglen[0] works in and out as in EVP_DigestSign.
     */
    public static native int EVP_PKEY_sign(long ctx, byte[] sig, long[] siglen,
                                           byte[] tbs, long tbslen);

    public static native int EVP_PKEY_verify_init(long ctx);

    /**
     * Same result convention as EVP_VerifyFinal: only 1 means the signature is valid.
     */
    public static native int EVP_PKEY_verify(long ctx, byte[] sig, long siglen,
                                             byte[] tbs, long tbslen);

    public static native int EVP_PKEY_verify_recover_init(long ctx);

    public static native int EVP_PKEY_verify_recover(long ctx,
                                                     byte[] rout, long[] routlen,
                                                     byte[] sig, long siglen);

    public static native int EVP_PKEY_encrypt_init(long ctx);

    /**
     * outlen[0] carries the buffer size in and the output length out, as in EVP_PKEY_sign. The
     * same holds for EVP_PKEY_decrypt.
     */
    public static native int EVP_PKEY_encrypt(long ctx,
                                              byte[] out, long[] outlen,
                                              byte[] in, long inlen);

    public static native int EVP_PKEY_decrypt_init(long ctx);

    public static native int EVP_PKEY_decrypt(long ctx,
                                              byte[] out, long[] outlen,
                                              byte[] in, long inlen);

    public static native int EVP_PKEY_derive_init(long ctx);

    /**
     * Call after EVP_PKEY_derive_init and before EVP_PKEY_derive. peer is the other party's public
     * key, and keylen[0] then receives the shared secret's length.
     */
    public static native int EVP_PKEY_derive_set_peer(long ctx, long peer);

    public static native int EVP_PKEY_derive(long ctx, byte[] key, long[] keylen);

    /*
     * Key generation functions
     */

    public static native int EVP_PKEY_paramgen_init(long ctx);

    /**
     * ppkey[0] receives a new key handle, which the caller frees with EVP_PKEY_free. The init call
     * for the same operation must come first.
     */
    public static native int EVP_PKEY_paramgen(long ctx, long[] ppkey, byte[] a,
                                               int[] a_len, byte[] b, int[] b_len);

    public static native int EVP_PKEY_keygen_init(long ctx);

    public static native int EVP_PKEY_keygen(long ctx, long[] ppkey, byte[] a,
                                             int[] a_len, byte[] b, int[] b_len);

    /**
     * EVP_PKEY_check needs the private part of the key, while EVP_PKEY_public_check tests only the
     * public part.
     */
    public static native int EVP_PKEY_check(long ctx);

    public static native int EVP_PKEY_public_check(long ctx);

    public static native int EVP_PKEY_param_check(long ctx);

    public static native int EVP_PKEY_CTX_get_keygen_info(long ctx, int idx);

    public static native long EC_KEY_get0_group(long key);

    public static native long EC_KEY_get0_public_key(long key);

    public static native int EC_POINT_get_affine_coordinates(long group, long p,
                                                             long x, long y,
                                                             long ctx);

    /**
     * Order for a fresh EC key: EC_KEY_new, then EC_KEY_set_group with a group from
     * EC_GROUP_new_by_curve_name, then EC_KEY_generate_key. EC_KEY_new_by_curve_name combines the
     * first two steps.
     */
    public static native long EC_KEY_new();

    public static native long EC_GROUP_new_by_curve_name(int nid);

    public static native int EC_KEY_set_group(long key, long group);

    public static native int EC_KEY_generate_key(long key);

    public static native long EC_KEY_get0_private_key(long key);

    /**
     * Overloads the i2d_PrivateKey that takes byte[]. Java picks the overload by argument type, so
     * a bare null argument needs a cast to compile.
     */
    public static native int i2d_PrivateKey(long a, byte[][] pp);

    public static native byte[] GetSM2Z(long pkey);

    public static native long ECDSA_SIG_new();

    /**
     * Hands r and s to the signature object, which then owns them, so they must not be freed
     * separately afterwards.
     */
    public static native int ECDSA_SIG_set0(long a, long r, long s);

    public static native int i2d_ECDSA_SIG(long a, byte[] pp);
    public static native int get_pubkey_by_cert(byte[] der, int derlen, byte[] x, byte[] y);

}
