/*
 * libeasypki: the natives of it.valrevan.easypki.cert (AsymmetricKey, X509Certificate and
 * PkiException) over OpenSSL. A handle is an EVP_PKEY or X509 pointer held in a long; 0 is none.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define PKEY(h) ((EVP_PKEY *) (intptr_t) (h))
#define CERT(h) ((X509 *) (intptr_t) (h))
#define HANDLE(p) ((jlong) (intptr_t) (p))

/* The bytes written to a memory BIO, as a Java byte array */
static jbyteArray bio_to_bytes(JNIEnv *env, BIO *bio)
{
    char *data = NULL;
    long len = BIO_get_mem_data(bio, &data);
    jbyteArray out = (*env)->NewByteArray(env, (jsize) len);
    if (out != NULL)
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) data);
    BIO_free(bio);
    return out;
}

static BIO *bytes_to_bio(JNIEnv *env, jbyteArray bytes)
{
    jsize len = (*env)->GetArrayLength(env, bytes);
    BIO *bio = BIO_new(BIO_s_mem());
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    BIO_write(bio, data, len);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return bio;
}

/* Hands the password in u to OpenSSL, never asking on a terminal */
static int password_cb(char *buf, int size, int rwflag, void *u)
{
    int len;
    if (u == NULL)
        return 0;
    len = (int) strlen((const char *) u);
    if (len > size)
        len = size;
    memcpy(buf, u, len);
    return len;
}

static const char *get_chars(JNIEnv *env, jstring s)
{
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release_chars(JNIEnv *env, jstring s, const char *chars)
{
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* PkiException */

JNIEXPORT jstring JNICALL Java_it_valrevan_easypki_cert_PkiException__1getErrorString(JNIEnv *env, jclass cls)
{
    char text[256];
    unsigned long code = ERR_peek_last_error();
    ERR_clear_error();
    if (code == 0)
        return NULL;
    ERR_error_string_n(code, text, sizeof(text));
    return (*env)->NewStringUTF(env, text);
}

/* AsymmetricKey */

struct keygen_progress {
    JNIEnv *env;
    jobject listener;
    jmethodID method;
    jint bits;
};

static int keygen_cb(EVP_PKEY_CTX *ctx)
{
    struct keygen_progress *progress = EVP_PKEY_CTX_get_app_data(ctx);
    JNIEnv *env = progress->env;
    jboolean go_on;
    if (progress->listener == NULL)
        return 1;
    go_on = (*env)->CallBooleanMethod(env, progress->listener, progress->method, progress->bits,
                                      EVP_PKEY_CTX_get_keygen_info(ctx, 1));
    return go_on && !(*env)->ExceptionCheck(env);
}

JNIEXPORT jlong JNICALL Java_it_valrevan_easypki_cert_AsymmetricKey__1generateRSA(JNIEnv *env, jclass cls, jint bits, jobject listener)
{
    EVP_PKEY *pkey = NULL;
    struct keygen_progress progress = { env, listener, NULL, bits };
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_RSA, NULL);
    if (listener != NULL)
        progress.method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener),
                                              "onKeyGenerationProgress", "(II)Z");
    if (ctx != NULL && EVP_PKEY_keygen_init(ctx) > 0 && EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, bits) > 0) {
        EVP_PKEY_CTX_set_app_data(ctx, &progress);
        EVP_PKEY_CTX_set_cb(ctx, keygen_cb);
        if (EVP_PKEY_keygen(ctx, &pkey) <= 0)
            pkey = NULL;
    }
    EVP_PKEY_CTX_free(ctx);
    return HANDLE(pkey);
}

JNIEXPORT jlong JNICALL Java_it_valrevan_easypki_cert_AsymmetricKey__1fromPem(JNIEnv *env, jclass cls, jbyteArray bytes, jstring password)
{
    BIO *bio = bytes_to_bio(env, bytes);
    const char *pass = get_chars(env, password);
    EVP_PKEY *pkey = PEM_read_bio_PrivateKey(bio, NULL, password_cb, (void *) pass);
    release_chars(env, password, pass);
    BIO_free(bio);
    return HANDLE(pkey);
}

JNIEXPORT jbyteArray JNICALL Java_it_valrevan_easypki_cert_AsymmetricKey__1toPem(JNIEnv *env, jclass cls, jlong handle, jstring password)
{
    BIO *bio = BIO_new(BIO_s_mem());
    const char *pass = get_chars(env, password);
    PEM_write_bio_PKCS8PrivateKey(bio, PKEY(handle), pass != NULL ? EVP_aes_256_cbc() : NULL,
                                  NULL, 0, password_cb, (void *) pass);
    release_chars(env, password, pass);
    return bio_to_bytes(env, bio);
}

JNIEXPORT jbyteArray JNICALL Java_it_valrevan_easypki_cert_AsymmetricKey__1toDer(JNIEnv *env, jclass cls, jlong handle)
{
    BIO *bio = BIO_new(BIO_s_mem());
    i2d_PKCS8PrivateKey_bio(bio, PKEY(handle), NULL, NULL, 0, NULL, NULL);
    return bio_to_bytes(env, bio);
}

JNIEXPORT jint JNICALL Java_it_valrevan_easypki_cert_AsymmetricKey__1getBits(JNIEnv *env, jclass cls, jlong handle)
{
    return EVP_PKEY_get_bits(PKEY(handle));
}

JNIEXPORT void JNICALL Java_it_valrevan_easypki_cert_AsymmetricKey__1free(JNIEnv *env, jclass cls, jlong handle)
{
    EVP_PKEY_free(PKEY(handle));
}

/* X509Certificate */

JNIEXPORT jlong JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1alloc(JNIEnv *env, jclass cls)
{
    X509 *x = X509_new();
    if (x != NULL)
        X509_set_version(x, 2);
    return HANDLE(x);
}

JNIEXPORT void JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1free(JNIEnv *env, jclass cls, jlong handle)
{
    X509_free(CERT(handle));
}

JNIEXPORT jlong JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1fromPem(JNIEnv *env, jclass cls, jbyteArray bytes)
{
    BIO *bio = bytes_to_bio(env, bytes);
    X509 *x = PEM_read_bio_X509(bio, NULL, password_cb, NULL);
    BIO_free(bio);
    return HANDLE(x);
}

JNIEXPORT void JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1setSerialNumber(JNIEnv *env, jclass cls, jlong handle, jlong serial)
{
    ASN1_INTEGER_set_int64(X509_get_serialNumber(CERT(handle)), serial);
}

JNIEXPORT jlong JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1getSerialNumber(JNIEnv *env, jclass cls, jlong handle)
{
    int64_t serial = 0;
    ASN1_INTEGER_get_int64(&serial, X509_get0_serialNumber(CERT(handle)));
    return serial;
}

JNIEXPORT void JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1setPublicKey(JNIEnv *env, jclass cls, jlong handle, jlong keyHandle)
{
    X509_set_pubkey(CERT(handle), PKEY(keyHandle));
}

/* Adds type=value to the name; an empty or null value puts no entry */
static void add_name_entry(JNIEnv *env, X509_NAME *name, jstring type, jstring value)
{
    const char *field = get_chars(env, type);
    const char *text = get_chars(env, value);
    if (text != NULL && text[0] != '\0')
        X509_NAME_add_entry_by_txt(name, field, MBSTRING_UTF8, (const unsigned char *) text, -1, -1, 0);
    release_chars(env, value, text);
    release_chars(env, type, field);
}

JNIEXPORT void JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1setSubjectNameEntry(JNIEnv *env, jclass cls, jlong handle, jstring type, jstring value)
{
    add_name_entry(env, X509_get_subject_name(CERT(handle)), type, value);
}

JNIEXPORT void JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1setIssuerNameEntry(JNIEnv *env, jclass cls, jlong handle, jstring type, jstring value)
{
    add_name_entry(env, X509_get_issuer_name(CERT(handle)), type, value);
}

JNIEXPORT jstring JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1getSubjectNameEntry(JNIEnv *env, jclass cls, jlong handle, jstring type)
{
    jstring result = NULL;
    unsigned char *utf8 = NULL;
    X509_NAME *name = X509_get_subject_name(CERT(handle));
    const char *field = get_chars(env, type);
    int idx = X509_NAME_get_index_by_NID(name, OBJ_txt2nid(field), -1);
    release_chars(env, type, field);
    if (idx >= 0 && ASN1_STRING_to_UTF8(&utf8, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(name, idx))) >= 0) {
        result = (*env)->NewStringUTF(env, (const char *) utf8);
        OPENSSL_free(utf8);
    }
    return result;
}

/* Dates cross as yyyyMMddHHmmss followed by Z, in UTC */
static void set_date(JNIEnv *env, ASN1_TIME *time, jstring date)
{
    const char *text = get_chars(env, date);
    ASN1_TIME_set_string_X509(time, text);
    release_chars(env, date, text);
}

static jstring get_date(JNIEnv *env, const ASN1_TIME *time)
{
    struct tm tm;
    char text[32];
    if (!ASN1_TIME_to_tm(time, &tm))
        return NULL;
    snprintf(text, sizeof(text), "%04d%02d%02d%02d%02d%02dZ", tm.tm_year + 1900, tm.tm_mon + 1,
             tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1setStartDate(JNIEnv *env, jclass cls, jlong handle, jstring date)
{
    set_date(env, X509_getm_notBefore(CERT(handle)), date);
}

JNIEXPORT void JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1setEndDate(JNIEnv *env, jclass cls, jlong handle, jstring date)
{
    set_date(env, X509_getm_notAfter(CERT(handle)), date);
}

JNIEXPORT jstring JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1getStartDate(JNIEnv *env, jclass cls, jlong handle)
{
    return get_date(env, X509_get0_notBefore(CERT(handle)));
}

JNIEXPORT jstring JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1getEndDate(JNIEnv *env, jclass cls, jlong handle)
{
    return get_date(env, X509_get0_notAfter(CERT(handle)));
}

JNIEXPORT jboolean JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1addExtension(JNIEnv *env, jclass cls, jlong handle, jstring key, jstring value, jlong caHandle)
{
    X509V3_CTX ctx;
    X509_EXTENSION *ext;
    const char *name, *text;
    int added = 0;
    if (value == NULL)
        return JNI_FALSE;
    name = get_chars(env, key);
    text = get_chars(env, value);
    X509V3_set_ctx(&ctx, CERT(caHandle), CERT(handle), NULL, NULL, 0);
    ext = X509V3_EXT_nconf(NULL, &ctx, name, text);
    if (ext != NULL) {
        added = X509_add_ext(CERT(handle), ext, -1);
        X509_EXTENSION_free(ext);
    }
    release_chars(env, value, text);
    release_chars(env, key, name);
    return added ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1hasExtension(JNIEnv *env, jclass cls, jlong handle, jstring key)
{
    const char *name = get_chars(env, key);
    int nid = OBJ_txt2nid(name);
    release_chars(env, key, name);
    return nid != NID_undef && X509_get_ext_by_NID(CERT(handle), nid, -1) >= 0;
}

JNIEXPORT jboolean JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1sign(JNIEnv *env, jclass cls, jlong handle, jlong keyHandle, jlong caHandle, jint digest)
{
    const EVP_MD *mds[] = { EVP_sha1(), EVP_sha1(), EVP_sha224(), EVP_sha256(), EVP_sha384(), EVP_sha512() };
    X509 *x = CERT(handle);
    if (digest < 0 || digest > 5)
        return JNI_FALSE;
    if (!X509_set_issuer_name(x, X509_get_subject_name(CERT(caHandle))))
        return JNI_FALSE;
    return X509_sign(x, PKEY(keyHandle), mds[digest]) > 0;
}

JNIEXPORT jbyteArray JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1toPem(JNIEnv *env, jclass cls, jlong handle)
{
    BIO *bio = BIO_new(BIO_s_mem());
    PEM_write_bio_X509(bio, CERT(handle));
    return bio_to_bytes(env, bio);
}

JNIEXPORT jbyteArray JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1toDer(JNIEnv *env, jclass cls, jlong handle)
{
    BIO *bio = BIO_new(BIO_s_mem());
    i2d_X509_bio(bio, CERT(handle));
    return bio_to_bytes(env, bio);
}

JNIEXPORT jbyteArray JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1toPkcs12(JNIEnv *env, jclass cls, jlong handle, jlong keyHandle, jlong caHandle, jstring password)
{
    BIO *bio;
    PKCS12 *p12;
    STACK_OF(X509) *cas = sk_X509_new_null();
    const char *pass = get_chars(env, password);
    if (caHandle != 0)
        sk_X509_push(cas, CERT(caHandle));
    p12 = PKCS12_create(pass, NULL, PKEY(keyHandle), CERT(handle), cas, 0, 0, 0, 0, 0);
    sk_X509_free(cas);
    release_chars(env, password, pass);
    if (p12 == NULL)
        return NULL;
    bio = BIO_new(BIO_s_mem());
    i2d_PKCS12_bio(bio, p12);
    PKCS12_free(p12);
    return bio_to_bytes(env, bio);
}

JNIEXPORT jstring JNICALL Java_it_valrevan_easypki_cert_X509Certificate__1toString(JNIEnv *env, jclass cls, jlong handle)
{
    char *data = NULL;
    jstring text;
    long len;
    BIO *bio = BIO_new(BIO_s_mem());
    X509_print(bio, CERT(handle));
    BIO_write(bio, "", 1);
    len = BIO_get_mem_data(bio, &data);
    text = len > 0 ? (*env)->NewStringUTF(env, data) : NULL;
    BIO_free(bio);
    return text;
}
