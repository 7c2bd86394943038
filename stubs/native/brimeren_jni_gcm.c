/*
 * STAND-IN for the native library BRIMEREN_JNI_GCM (libBRIMEREN_JNI_GCM.so), which gives
 * brimeren.EVP its EVP_sm4_gcm and which can't be had. OpenSSL 3.0 has SM4 but no SM4-GCM, so the
 * cipher is built from OpenSSL's own parts: an EVP_CIPHER method over the exported
 * CRYPTO_gcm128_* mode functions, with an SM4-ECB context as the block function. Controls 9 (IV
 * length), 16 (get tag) and 17 (set tag) work as in OpenSSL; the decrypting Final fails on a
 * wrong tag.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/modes.h>

typedef struct {
    EVP_CIPHER_CTX *sm4;          /* SM4-ECB under the data key: the GCM block function */
    GCM128_CONTEXT *gcm;
    unsigned char iv[64], tag[16];
    int ivlen, iv_set, taglen;
} SM4_GCM_CTX;

static EVP_CIPHER *sm4_gcm;

static void sm4_block(const unsigned char in[16], unsigned char out[16], const void *key)
{
    int len;
    EVP_EncryptUpdate((EVP_CIPHER_CTX *)key, out, &len, in, 16);
}

static int gcm_init(EVP_CIPHER_CTX *ctx, const unsigned char *key, const unsigned char *iv, int enc)
{
    SM4_GCM_CTX *g = EVP_CIPHER_CTX_get_cipher_data(ctx);
    if (key != NULL) {
        if (g->sm4 == NULL && (g->sm4 = EVP_CIPHER_CTX_new()) == NULL)
            return 0;
        if (!EVP_EncryptInit_ex(g->sm4, EVP_sm4_ecb(), NULL, key, NULL))
            return 0;
        CRYPTO_gcm128_release(g->gcm);
        if ((g->gcm = CRYPTO_gcm128_new(g->sm4, sm4_block)) == NULL)
            return 0;
    }
    if (iv != NULL) {
        memcpy(g->iv, iv, g->ivlen);
        g->iv_set = 1;
    }
    if (g->gcm != NULL && g->iv_set)
        CRYPTO_gcm128_setiv(g->gcm, g->iv, g->ivlen);
    g->taglen = -1;
    return 1;
}

/* With in NULL this is the Final: the tag is made, or checked against the one set. */
static int gcm_cipher(EVP_CIPHER_CTX *ctx, unsigned char *out, const unsigned char *in, size_t len)
{
    SM4_GCM_CTX *g = EVP_CIPHER_CTX_get_cipher_data(ctx);
    int enc = EVP_CIPHER_CTX_encrypting(ctx);
    if (g->gcm == NULL || !g->iv_set)
        return -1;
    if (in != NULL) {
        if (enc ? CRYPTO_gcm128_encrypt(g->gcm, in, out, len) : CRYPTO_gcm128_decrypt(g->gcm, in, out, len))
            return -1;
        return (int)len;
    }
    if (enc) {
        CRYPTO_gcm128_tag(g->gcm, g->tag, sizeof(g->tag));
        g->taglen = sizeof(g->tag);
        return 0;
    }
    return g->taglen < 0 || CRYPTO_gcm128_finish(g->gcm, g->tag, g->taglen) ? -1 : 0;
}

static int gcm_ctrl(EVP_CIPHER_CTX *ctx, int type, int arg, void *ptr)
{
    SM4_GCM_CTX *g = EVP_CIPHER_CTX_get_cipher_data(ctx);
    int enc = EVP_CIPHER_CTX_encrypting(ctx);
    switch (type) {
    case EVP_CTRL_INIT:
        g->ivlen = 12;
        g->iv_set = 0;
        g->taglen = -1;
        return 1;
    case EVP_CTRL_AEAD_SET_IVLEN:
        if (arg <= 0 || arg > (int)sizeof(g->iv))
            return 0;
        g->ivlen = arg;
        return 1;
    case EVP_CTRL_AEAD_GET_TAG:
        if (arg <= 0 || arg > (int)sizeof(g->tag) || !enc || g->taglen < 0)
            return 0;
        memcpy(ptr, g->tag, arg);
        return 1;
    case EVP_CTRL_AEAD_SET_TAG:
        if (arg <= 0 || arg > (int)sizeof(g->tag) || enc)
            return 0;
        memcpy(g->tag, ptr, arg);
        g->taglen = arg;
        return 1;
    default:
        return -1;
    }
}

static int gcm_cleanup(EVP_CIPHER_CTX *ctx)
{
    SM4_GCM_CTX *g = EVP_CIPHER_CTX_get_cipher_data(ctx);
    EVP_CIPHER_CTX_free(g->sm4);
    CRYPTO_gcm128_release(g->gcm);
    return 1;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    sm4_gcm = EVP_CIPHER_meth_new(NID_undef, 1, 16);
    if (sm4_gcm == NULL
            || !EVP_CIPHER_meth_set_iv_length(sm4_gcm, 12)
            || !EVP_CIPHER_meth_set_flags(sm4_gcm, EVP_CIPH_GCM_MODE | EVP_CIPH_FLAG_CUSTOM_CIPHER | EVP_CIPH_CUSTOM_IV
                                                   | EVP_CIPH_ALWAYS_CALL_INIT | EVP_CIPH_CTRL_INIT)
            || !EVP_CIPHER_meth_set_init(sm4_gcm, gcm_init)
            || !EVP_CIPHER_meth_set_do_cipher(sm4_gcm, gcm_cipher)
            || !EVP_CIPHER_meth_set_ctrl(sm4_gcm, gcm_ctrl)
            || !EVP_CIPHER_meth_set_cleanup(sm4_gcm, gcm_cleanup)
            || !EVP_CIPHER_meth_set_impl_ctx_size(sm4_gcm, sizeof(SM4_GCM_CTX)))
        return JNI_ERR;
    return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL Java_brimeren_EVP_EVP_1sm4_1gcm(JNIEnv *env, jclass c)
{
    return (jlong)(intptr_t)sm4_gcm;
}
