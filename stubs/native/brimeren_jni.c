/*
 * STAND-IN for the native library BRIMEREN_JNI (libBRIMEREN_JNI.so), which the project's
 * brimeren.EVP, brimeren.BN and brimeren.HMAC bind to and which can't be had. Written over
 * OpenSSL's libcrypto with only the native methods that the project calls. Handles are OpenSSL
 * pointers passed as jlong; out arrays and length arrays are written back, never past their end.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/asn1.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/x509.h>

#define H(p) ((jlong)(intptr_t)(p))
#define P(type, h) ((type *)(intptr_t)(h))

/* A copy of a Java array (NULL for null), at least min bytes long, zero-filled past its end. */
static unsigned char *in_bytes(JNIEnv *env, jbyteArray a, jsize min, jsize *len)
{
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    unsigned char *buf;
    if (len != NULL)
        *len = n;
    if (a == NULL)
        return NULL;
    buf = calloc(1, n > min ? n : (min > 0 ? min : 1));
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)buf);
    return buf;
}

/* The given count, bounded by what the array holds. */
static jsize bounded(JNIEnv *env, jbyteArray a, jlong count)
{
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    return count < 0 ? 0 : (count < n ? (jsize)count : n);
}

static void out_bytes(JNIEnv *env, jbyteArray a, const unsigned char *buf, jlong n)
{
    n = bounded(env, a, n);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)buf);
}

static void out_int(JNIEnv *env, jintArray a, jint v)
{
    if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
        (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static void out_long(JNIEnv *env, jlongArray a, jlong v)
{
    if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
        (*env)->SetLongArrayRegion(env, a, 0, 1, &v);
}

/* ---------------------------------------------------------------- ciphers */

JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1aes_1128_1cbc(JNIEnv *env, jclass c) { return H(EVP_aes_128_cbc()); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1aes_1128_1ecb(JNIEnv *env, jclass c) { return H(EVP_aes_128_ecb()); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1aes_1256_1cbc(JNIEnv *env, jclass c) { return H(EVP_aes_256_cbc()); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1aes_1256_1ecb(JNIEnv *env, jclass c) { return H(EVP_aes_256_ecb()); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1sm4_1cbc(JNIEnv *env, jclass c) { return H(EVP_sm4_cbc()); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1sm4_1ecb(JNIEnv *env, jclass c) { return H(EVP_sm4_ecb()); }

JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1CIPHER_1CTX_1new(JNIEnv *env, jclass c)
{
    return H(EVP_CIPHER_CTX_new());
}

JNIEXPORT void JNICALL Java_brimeren_EVP_EVP_1CIPHER_1CTX_1free(JNIEnv *env, jclass c, jlong ctx)
{
    EVP_CIPHER_CTX_free(P(EVP_CIPHER_CTX, ctx));
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1CIPHER_1CTX_1set_1padding(JNIEnv *env, jclass c, jlong ctx, jint pad)
{
    return EVP_CIPHER_CTX_set_padding(P(EVP_CIPHER_CTX, ctx), pad);
}

/* ptr goes in (a tag to set) and comes back (a tag to get); arg is the byte count */
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1CIPHER_1CTX_1ctrl(JNIEnv *env, jclass c, jlong ctx, jint type, jint arg, jbyteArray ptr)
{
    unsigned char *buf = in_bytes(env, ptr, arg, NULL);
    int ret = EVP_CIPHER_CTX_ctrl(P(EVP_CIPHER_CTX, ctx), type, arg, buf);
    if (ret > 0)
        out_bytes(env, ptr, buf, arg);
    free(buf);
    return ret;
}

static jint cipher_init(JNIEnv *env, jlong ctx, jlong cipher, jbyteArray key, jbyteArray iv, int enc)
{
    unsigned char *k = in_bytes(env, key, EVP_MAX_KEY_LENGTH, NULL);
    unsigned char *v = in_bytes(env, iv, EVP_MAX_IV_LENGTH, NULL);
    int ret = EVP_CipherInit_ex(P(EVP_CIPHER_CTX, ctx), P(const EVP_CIPHER, cipher), NULL, k, v, enc);
    free(k);
    free(v);
    return ret;
}

typedef int (*update_fn)(EVP_CIPHER_CTX *, unsigned char *, int *, const unsigned char *, int);
typedef int (*final_fn)(EVP_CIPHER_CTX *, unsigned char *, int *);

/* in and out may be one array: the input is copied before anything is written back */
static jint cipher_update(JNIEnv *env, update_fn fn, jlong ctx, jbyteArray out, jintArray outl, jbyteArray in, jint inl)
{
    jsize n = bounded(env, in, inl);
    unsigned char *src = in_bytes(env, in, 0, NULL);
    unsigned char *dst = malloc(n + EVP_MAX_BLOCK_LENGTH);
    int len = 0, ret = fn(P(EVP_CIPHER_CTX, ctx), dst, &len, src, n);
    if (ret == 1) {
        out_bytes(env, out, dst, len);
        out_int(env, outl, len);
    }
    free(src);
    free(dst);
    return ret;
}

static jint cipher_final(JNIEnv *env, final_fn fn, jlong ctx, jbyteArray out, jintArray outl)
{
    unsigned char dst[EVP_MAX_BLOCK_LENGTH];
    int len = 0, ret = fn(P(EVP_CIPHER_CTX, ctx), dst, &len);
    if (ret == 1) {
        out_bytes(env, out, dst, len);
        out_int(env, outl, len);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1CipherInit_1ex(JNIEnv *env, jclass c, jlong ctx, jlong cipher, jlong impl, jbyteArray key, jbyteArray iv, jint enc)
{
    return cipher_init(env, ctx, cipher, key, iv, enc);
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1EncryptInit_1ex(JNIEnv *env, jclass c, jlong ctx, jlong cipher, jlong impl, jbyteArray key, jbyteArray iv)
{
    return cipher_init(env, ctx, cipher, key, iv, 1);
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1DecryptInit_1ex(JNIEnv *env, jclass c, jlong ctx, jlong cipher, jlong impl, jbyteArray key, jbyteArray iv)
{
    return cipher_init(env, ctx, cipher, key, iv, 0);
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1CipherUpdate(JNIEnv *env, jclass c, jlong ctx, jbyteArray out, jintArray outl, jbyteArray in, jint inl)
{
    return cipher_update(env, EVP_CipherUpdate, ctx, out, outl, in, inl);
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1EncryptUpdate(JNIEnv *env, jclass c, jlong ctx, jbyteArray out, jintArray outl, jbyteArray in, jint inl)
{
    return cipher_update(env, EVP_EncryptUpdate, ctx, out, outl, in, inl);
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1DecryptUpdate(JNIEnv *env, jclass c, jlong ctx, jbyteArray out, jintArray outl, jbyteArray in, jint inl)
{
    return cipher_update(env, EVP_DecryptUpdate, ctx, out, outl, in, inl);
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1CipherFinal(JNIEnv *env, jclass c, jlong ctx, jbyteArray out, jintArray outl)
{
    return cipher_final(env, EVP_CipherFinal, ctx, out, outl);
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1EncryptFinal_1ex(JNIEnv *env, jclass c, jlong ctx, jbyteArray out, jintArray outl)
{
    return cipher_final(env, EVP_EncryptFinal_ex, ctx, out, outl);
}

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1DecryptFinal_1ex(JNIEnv *env, jclass c, jlong ctx, jbyteArray out, jintArray outl)
{
    return cipher_final(env, EVP_DecryptFinal_ex, ctx, out, outl);
}

/* ---------------------------------------------------------------- HMAC */

/* The HMAC digest is SM3 (SM3-HMAC); returns md, or null on failure. */
JNIEXPORT jbyteArray JNICALL Java_brimeren_HMAC_HMAC(JNIEnv *env, jclass c, jbyteArray key, jint keyLen, jbyteArray data, jint datalen, jbyteArray md, jintArray mdlen)
{
    unsigned char *k = in_bytes(env, key, 0, NULL), *d = in_bytes(env, data, 0, NULL);
    unsigned char out[EVP_MAX_MD_SIZE];
    unsigned int len = 0;
    unsigned char *ret = HMAC(EVP_sm3(), k, bounded(env, key, keyLen), d, bounded(env, data, datalen), out, &len);
    free(k);
    free(d);
    if (ret == NULL)
        return NULL;
    out_bytes(env, md, out, len);
    out_int(env, mdlen, (jint)len);
    return md;
}

/* ---------------------------------------------------------------- BN */

JNIEXPORT jlong JNICALL Java_brimeren_BN_BN_1bin2bn(JNIEnv *env, jclass c, jbyteArray from, jint len, jlong ret)
{
    unsigned char *buf = in_bytes(env, from, 0, NULL);
    BIGNUM *bn = BN_bin2bn(buf, bounded(env, from, len), P(BIGNUM, ret));
    free(buf);
    return H(bn);
}

JNIEXPORT jint JNICALL Java_brimeren_BN_BN_1bn2binpad(JNIEnv *env, jclass c, jlong bn, jbyteArray to, jint tolen)
{
    unsigned char *buf = malloc(tolen > 0 ? tolen : 1);
    int ret = BN_bn2binpad(P(BIGNUM, bn), buf, tolen);
    if (ret > 0)
        out_bytes(env, to, buf, ret);
    free(buf);
    return ret;
}

JNIEXPORT jlong JNICALL Java_brimeren_BN_BN_1new(JNIEnv *env, jclass c) { return H(BN_new()); }
JNIEXPORT void JNICALL Java_brimeren_BN_BN_1free(JNIEnv *env, jclass c, jlong bn) { BN_free(P(BIGNUM, bn)); }

/* ---------------------------------------------------------------- EC keys */

JNIEXPORT jlong JNICALL Java_brimeren_EVP_EC_1KEY_1new_1by_1curve_1name(JNIEnv *env, jclass c, jint nid) { return H(EC_KEY_new_by_curve_name(nid)); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EC_1GROUP_1new_1by_1curve_1name(JNIEnv *env, jclass c, jint nid) { return H(EC_GROUP_new_by_curve_name(nid)); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EC_1KEY_1new(JNIEnv *env, jclass c) { return H(EC_KEY_new()); }
JNIEXPORT jint JNICALL Java_brimeren_EVP_EC_1KEY_1set_1group(JNIEnv *env, jclass c, jlong key, jlong group) { return EC_KEY_set_group(P(EC_KEY, key), P(EC_GROUP, group)); }
JNIEXPORT jint JNICALL Java_brimeren_EVP_EC_1KEY_1generate_1key(JNIEnv *env, jclass c, jlong key) { return EC_KEY_generate_key(P(EC_KEY, key)); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EC_1KEY_1get0_1group(JNIEnv *env, jclass c, jlong key) { return H(EC_KEY_get0_group(P(EC_KEY, key))); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EC_1KEY_1get0_1public_1key(JNIEnv *env, jclass c, jlong key) { return H(EC_KEY_get0_public_key(P(EC_KEY, key))); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EC_1KEY_1get0_1private_1key(JNIEnv *env, jclass c, jlong key) { return H(EC_KEY_get0_private_key(P(EC_KEY, key))); }
JNIEXPORT jint JNICALL Java_brimeren_EVP_EC_1KEY_1check_1key(JNIEnv *env, jclass c, jlong key) { return EC_KEY_check_key(P(EC_KEY, key)); }

JNIEXPORT jint JNICALL Java_brimeren_EVP_EC_1KEY_1set_1public_1key_1affine_1coordinates(JNIEnv *env, jclass c, jlong key, jlong x, jlong y)
{
    return EC_KEY_set_public_key_affine_coordinates(P(EC_KEY, key), P(BIGNUM, x), P(BIGNUM, y));
}

/* The callers hand an unrelated handle as the BN_CTX; it is not used. */
JNIEXPORT jint JNICALL Java_brimeren_EVP_EC_1POINT_1get_1affine_1coordinates(JNIEnv *env, jclass c, jlong group, jlong p, jlong x, jlong y, jlong ctx)
{
    return EC_POINT_get_affine_coordinates(P(EC_GROUP, group), P(EC_POINT, p), P(BIGNUM, x), P(BIGNUM, y), NULL);
}

JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1PKEY_1new(JNIEnv *env, jclass c) { return H(EVP_PKEY_new()); }
JNIEXPORT void JNICALL Java_brimeren_EVP_EVP_1PKEY_1free(JNIEnv *env, jclass c, jlong pkey) { EVP_PKEY_free(P(EVP_PKEY, pkey)); }
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1PKEY_1assign_1EC_1KEY(JNIEnv *env, jclass c, jlong pkey, jlong key) { return EVP_PKEY_assign_EC_KEY(P(EVP_PKEY, pkey), P(EC_KEY, key)); }
/* OpenSSL makes a key on the SM2 curve an SM2 key */
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1PKEY_1set1_1EC_1KEY(JNIEnv *env, jclass c, jlong pkey, jlong key) { return EVP_PKEY_set1_EC_KEY(P(EVP_PKEY, pkey), P(EC_KEY, key)); }

/* The SubjectPublicKeyInfo DER into out, its length into len[0] and returned. */
JNIEXPORT jlong JNICALL Java_brimeren_EVP_i2d_1EC_1PUBKEY(JNIEnv *env, jclass c, jlong key, jbyteArray out, jintArray len)
{
    unsigned char *der = NULL;
    int n = i2d_EC_PUBKEY(P(EC_KEY, key), &der);
    if (n > 0) {
        out_bytes(env, out, der, n);
        out_int(env, len, n);
    }
    OPENSSL_free(der);
    return n;
}

/* ---------------------------------------------------------------- signatures */

JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1MD_1CTX_1new(JNIEnv *env, jclass c) { return H(EVP_MD_CTX_new()); }
JNIEXPORT void JNICALL Java_brimeren_EVP_EVP_1MD_1CTX_1free(JNIEnv *env, jclass c, jlong ctx) { EVP_MD_CTX_free(P(EVP_MD_CTX, ctx)); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1get_1digestbynid(JNIEnv *env, jclass c, jint nid) { return H(EVP_get_digestbynid(nid)); }
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1DigestInit(JNIEnv *env, jclass c, jlong ctx, jlong type) { return EVP_DigestInit(P(EVP_MD_CTX, ctx), P(const EVP_MD, type)); }

JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1DigestUpdate(JNIEnv *env, jclass c, jlong ctx, jbyteArray d, jlong cnt)
{
    unsigned char *buf = in_bytes(env, d, 0, NULL);
    int ret = EVP_DigestUpdate(P(EVP_MD_CTX, ctx), buf, bounded(env, d, cnt));
    free(buf);
    return ret;
}

/* 1 only for a good signature over the digest of ctx */
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1VerifyFinal(JNIEnv *env, jclass c, jlong ctx, jbyteArray sigbuf, jint siglen, jlong pkey)
{
    unsigned char *sig = in_bytes(env, sigbuf, 0, NULL);
    int ret = EVP_VerifyFinal(P(EVP_MD_CTX, ctx), sig, bounded(env, sigbuf, siglen), P(EVP_PKEY, pkey));
    free(sig);
    return ret;
}

JNIEXPORT jlong JNICALL Java_brimeren_EVP_ECDSA_1SIG_1new(JNIEnv *env, jclass c) { return H(ECDSA_SIG_new()); }

JNIEXPORT jint JNICALL Java_brimeren_EVP_ECDSA_1SIG_1set0(JNIEnv *env, jclass c, jlong sig, jlong r, jlong s)
{
    return ECDSA_SIG_set0(P(ECDSA_SIG, sig), P(BIGNUM, r), P(BIGNUM, s));
}

/* A null pp asks only for the DER length. */
JNIEXPORT jint JNICALL Java_brimeren_EVP_i2d_1ECDSA_1SIG(JNIEnv *env, jclass c, jlong sig, jbyteArray pp)
{
    unsigned char *der = NULL;
    int n = i2d_ECDSA_SIG(P(ECDSA_SIG, sig), pp == NULL ? NULL : &der);
    if (n > 0)
        out_bytes(env, pp, der, n);
    OPENSSL_free(der);
    return n;
}

/*
 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) with the default ID "1234567812345678",
 * the value that standard SM2 signers hash in front of the message.
 */
JNIEXPORT jbyteArray JNICALL Java_brimeren_EVP_GetSM2Z(JNIEnv *env, jclass c, jlong pkey)
{
    static const char id[] = "1234567812345678";
    const EC_KEY *ec = EVP_PKEY_get0_EC_KEY(P(EVP_PKEY, pkey));
    const EC_GROUP *group = ec == NULL ? NULL : EC_KEY_get0_group(ec);
    unsigned char buf[2 + 16 + 6 * 32], z[32];
    BIGNUM *v[7];
    jbyteArray ret = NULL;
    int i, ok;

    for (i = 0; i < 7; i++)
        v[i] = BN_new();
    buf[0] = 0;
    buf[1] = 16 * 8;
    memcpy(buf + 2, id, 16);
    ok = group != NULL && EC_GROUP_get_curve(group, v[6], v[0], v[1], NULL)
         && EC_POINT_get_affine_coordinates(group, EC_GROUP_get0_generator(group), v[2], v[3], NULL)
         && EC_POINT_get_affine_coordinates(group, EC_KEY_get0_public_key(ec), v[4], v[5], NULL);
    for (i = 0; ok && i < 6; i++)
        ok = BN_bn2binpad(v[i], buf + 18 + 32 * i, 32) == 32;
    if (ok && EVP_Digest(buf, sizeof(buf), z, NULL, EVP_sm3(), NULL)) {
        ret = (*env)->NewByteArray(env, 32);
        out_bytes(env, ret, z, 32);
    }
    for (i = 0; i < 7; i++)
        BN_free(v[i]);
    return ret;
}

/* The certificate's public key as x and y, 32 big-endian bytes each; 0 on success. */
static X509 *read_cert(BIO *bio)
{
    X509 *cert = bio == NULL ? NULL : PEM_read_bio_X509(bio, NULL, NULL, NULL);
    if (cert == NULL && bio != NULL && BIO_reset(bio) >= 0)
        cert = d2i_X509_bio(bio, NULL);
    BIO_free(bio);
    return cert;
}

/* der holds a certificate (PEM or DER), or else the name of a certificate file. */
JNIEXPORT jint JNICALL Java_brimeren_EVP_get_1pubkey_1by_1cert(JNIEnv *env, jclass c, jbyteArray der, jint derlen, jbyteArray x, jbyteArray y)
{
    jsize n = bounded(env, der, derlen);
    char *buf = (char *)in_bytes(env, der, n + 1, NULL);
    X509 *cert = buf == NULL ? NULL : read_cert(BIO_new_mem_buf(buf, n));
    BIGNUM *bx = NULL, *by = NULL;
    unsigned char px[32], py[32];
    int ret = 1;

    if (cert == NULL && buf != NULL) {
        buf[n] = 0;
        cert = read_cert(BIO_new_file(buf, "rb"));
    }
    if (cert != NULL
            && EVP_PKEY_get_bn_param(X509_get0_pubkey(cert), OSSL_PKEY_PARAM_EC_PUB_X, &bx)
            && EVP_PKEY_get_bn_param(X509_get0_pubkey(cert), OSSL_PKEY_PARAM_EC_PUB_Y, &by)
            && BN_bn2binpad(bx, px, 32) == 32 && BN_bn2binpad(by, py, 32) == 32) {
        out_bytes(env, x, px, 32);
        out_bytes(env, y, py, 32);
        ret = 0;
    }
    BN_free(bx);
    BN_free(by);
    X509_free(cert);
    free(buf);
    return ret;
}

/* ---------------------------------------------------------------- SM2 encryption */

/* The callers hand an unrelated handle as the engine; it is not used. */
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1PKEY_1CTX_1new(JNIEnv *env, jclass c, jlong pkey, jlong e) { return H(EVP_PKEY_CTX_new(P(EVP_PKEY, pkey), NULL)); }
JNIEXPORT void JNICALL Java_brimeren_EVP_EVP_1PKEY_1CTX_1free(JNIEnv *env, jclass c, jlong ctx) { EVP_PKEY_CTX_free(P(EVP_PKEY_CTX, ctx)); }
JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1sm3(JNIEnv *env, jclass c) { return H(EVP_sm3()); }
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1PKEY_1encrypt_1init(JNIEnv *env, jclass c, jlong ctx) { return EVP_PKEY_encrypt_init(P(EVP_PKEY_CTX, ctx)); }
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1PKEY_1decrypt_1init(JNIEnv *env, jclass c, jlong ctx) { return EVP_PKEY_decrypt_init(P(EVP_PKEY_CTX, ctx)); }

/*
 * The callers use OpenSSL 1.1's operation bits (1 << 8 encrypt, 1 << 9 decrypt) with
 * EVP_PKEY_CTRL_MD to pick the SM2 encryption digest, which OpenSSL 3 takes as a parameter.
 */
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1PKEY_1CTX_1ctrl(JNIEnv *env, jclass c, jlong ctx, jint keytype, jint optype, jint cmd, jint p1, jlong p2)
{
    if (cmd == EVP_PKEY_CTRL_MD && optype != -1 && (optype & (3 << 8)) != 0) {
        OSSL_PARAM params[] = {
            OSSL_PARAM_utf8_string(OSSL_ASYM_CIPHER_PARAM_DIGEST, (char *)EVP_MD_get0_name(P(const EVP_MD, p2)), 0),
            OSSL_PARAM_END
        };
        return EVP_PKEY_CTX_set_params(P(EVP_PKEY_CTX, ctx), params);
    }
    return EVP_PKEY_CTX_ctrl(P(EVP_PKEY_CTX, ctx), keytype, optype, cmd, p1, P(void, p2));
}

/* OpenSSL's DER SM2 ciphertext; the out array's length is the room. */
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1PKEY_1encrypt(JNIEnv *env, jclass c, jlong ctx, jbyteArray out, jlongArray outlen, jbyteArray in, jlong inlen)
{
    size_t len = bounded(env, out, INT32_MAX);
    unsigned char *src = in_bytes(env, in, 0, NULL), *dst = malloc(len + 1);
    int ret = EVP_PKEY_encrypt(P(EVP_PKEY_CTX, ctx), dst, &len, src, bounded(env, in, inlen));
    if (ret == 1) {
        out_bytes(env, out, dst, len);
        out_long(env, outlen, len);
    }
    free(src);
    free(dst);
    return ret;
}

/*
 * Reads the DER SEQUENCE { C1x INTEGER, C1y INTEGER, C3 OCTET STRING, C2 OCTET STRING } from the
 * start of the array and writes C1x and C1y (32 bytes each), C2 and C3 with their lengths.
 */
JNIEXPORT jlong JNICALL Java_brimeren_EVP_SM2_1Ciphertext_1get0_1C1C2C3(JNIEnv *env, jclass c, jbyteArray ciphertext, jint len,
        jbyteArray c1x, jintArray c1xlen, jbyteArray c1y, jintArray c1ylen, jbyteArray c2, jintArray c2len, jbyteArray c3, jintArray c3len)
{
    unsigned char *der = in_bytes(env, ciphertext, 0, NULL), xy[64];
    const unsigned char *p = der;
    STACK_OF(ASN1_TYPE) *seq = der == NULL ? NULL : d2i_ASN1_SEQUENCE_ANY(NULL, &p, bounded(env, ciphertext, len));
    ASN1_TYPE *t[4];
    BIGNUM *bn = NULL;
    int i, ok = seq != NULL && sk_ASN1_TYPE_num(seq) == 4;

    for (i = 0; ok && i < 4; i++) {
        t[i] = sk_ASN1_TYPE_value(seq, i);
        ok = ASN1_TYPE_get(t[i]) == (i < 2 ? V_ASN1_INTEGER : V_ASN1_OCTET_STRING);
    }
    for (i = 0; ok && i < 2; i++) {
        ok = (bn = ASN1_INTEGER_to_BN(t[i]->value.integer, bn)) != NULL && BN_bn2binpad(bn, xy + 32 * i, 32) == 32;
    }
    if (ok) {
        out_bytes(env, c1x, xy, 32);
        out_int(env, c1xlen, 32);
        out_bytes(env, c1y, xy + 32, 32);
        out_int(env, c1ylen, 32);
        out_bytes(env, c2, t[3]->value.octet_string->data, t[3]->value.octet_string->length);
        out_int(env, c2len, t[3]->value.octet_string->length);
        out_bytes(env, c3, t[2]->value.octet_string->data, t[2]->value.octet_string->length);
        out_int(env, c3len, t[2]->value.octet_string->length);
    }
    BN_free(bn);
    sk_ASN1_TYPE_pop_free(seq, ASN1_TYPE_free);
    free(der);
    return ok;
}

/* One element of the ciphertext SEQUENCE: an INTEGER from big-endian bytes, or an OCTET STRING. */
static ASN1_TYPE *ciphertext_part(JNIEnv *env, jbyteArray a, jint len, int type)
{
    unsigned char *buf = in_bytes(env, a, 0, NULL);
    jsize n = bounded(env, a, len);
    ASN1_TYPE *t = ASN1_TYPE_new();
    BIGNUM *bn = NULL;
    int ok;

    if (type == V_ASN1_INTEGER) {
        ASN1_INTEGER *i = (bn = BN_bin2bn(buf, n, NULL)) == NULL ? NULL : BN_to_ASN1_INTEGER(bn, NULL);
        ok = i != NULL && ASN1_TYPE_set1(t, V_ASN1_INTEGER, i);
        ASN1_INTEGER_free(i);
    } else {
        ASN1_OCTET_STRING *s = ASN1_OCTET_STRING_new();
        ok = s != NULL && ASN1_OCTET_STRING_set(s, buf, n) && ASN1_TYPE_set1(t, V_ASN1_OCTET_STRING, s);
        ASN1_OCTET_STRING_free(s);
    }
    BN_free(bn);
    free(buf);
    if (!ok) {
        ASN1_TYPE_free(t);
        return NULL;
    }
    return t;
}

/* Puts the four parts back into OpenSSL's DER ciphertext and decrypts it; not 1 on failure. */
JNIEXPORT jint JNICALL Java_brimeren_EVP_EVP_1PKEY_1decrypt_1with_1C1C2C3(JNIEnv *env, jclass c, jlong ctx,
        jbyteArray c1x, jint c1xlen, jbyteArray c1y, jint c1ylen, jbyteArray c2, jint c2len, jbyteArray c3, jint c3len,
        jbyteArray out, jlongArray outlen)
{
    STACK_OF(ASN1_TYPE) *seq = sk_ASN1_TYPE_new_null();
    ASN1_TYPE *t[4] = {
        ciphertext_part(env, c1x, c1xlen, V_ASN1_INTEGER), ciphertext_part(env, c1y, c1ylen, V_ASN1_INTEGER),
        ciphertext_part(env, c3, c3len, V_ASN1_OCTET_STRING), ciphertext_part(env, c2, c2len, V_ASN1_OCTET_STRING)
    };
    unsigned char *der = NULL, *dst;
    size_t len = bounded(env, out, INT32_MAX);
    int i, n, ret = 0;

    for (i = 0; i < 4; i++) {
        if (t[i] == NULL || !sk_ASN1_TYPE_push(seq, t[i])) {
            ASN1_TYPE_free(t[i]);
            ret = -1;
        }
    }
    dst = malloc(len + 1);
    if (ret == 0 && (n = i2d_ASN1_SEQUENCE_ANY(seq, &der)) > 0
            && (ret = EVP_PKEY_decrypt(P(EVP_PKEY_CTX, ctx), dst, &len, der, n)) == 1) {
        out_bytes(env, out, dst, len);
        out_long(env, outlen, len);
    }
    sk_ASN1_TYPE_pop_free(seq, ASN1_TYPE_free);
    OPENSSL_free(der);
    free(dst);
    return ret;
}
