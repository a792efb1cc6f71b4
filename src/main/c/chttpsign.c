/*
 * libCHttpSign: the native request signer behind com.prideren.android.httpcsign.NativeSignUtil.
 *
 * sign = Base64(HMAC-SHA256(key = appKey, text)), where text is, lines joined by "\n":
 *
 *   METHOD                      the method in upper case, e.g. POST
 *   contentType                 as HttpSignUtil passes it ("" when not set)
 *   timestamp                   milliseconds since the epoch, also returned as signTimestamp
 *   nonce                       SignParam.nonce, returned unchanged
 *   name:value                  one line for each name of needSignHeaders, in that order, that the
 *                               request's headers hold (a null value counts as missing)
 *   path[?k1=v1&k2=v2...]       subUrl, then querys and formDatas together, sorted by name; a
 *                               parameter with an empty value is written as its name alone
 *
 * signHeaders is the header names used, joined with ",". The servers check the same text.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <time.h>

/* ---- SHA-256 ---- */
typedef struct { uint32_t h[8]; uint64_t len; unsigned char buf[64]; size_t used; } sha256;

static const uint32_t K[64] = {
    0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
    0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
    0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
    0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
    0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
    0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
    0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
    0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha_block(sha256 *s, const unsigned char *p) {
    uint32_t w[64], a, b, c, d, e, f, g, h, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++)
        w[i] = (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10)) + w[i - 7]
             + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3)) + w[i - 16];
    a = s->h[0]; b = s->h[1]; c = s->h[2]; d = s->h[3]; e = s->h[4]; f = s->h[5]; g = s->h[6]; h = s->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d; s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

static void sha_init(sha256 *s) {
    static const uint32_t init[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    memcpy(s->h, init, sizeof init);
    s->len = 0;
    s->used = 0;
}

static void sha_update(sha256 *s, const unsigned char *p, size_t n) {
    s->len += n;
    while (n > 0) {
        size_t take = 64 - s->used < n ? 64 - s->used : n;
        memcpy(s->buf + s->used, p, take);
        s->used += take; p += take; n -= take;
        if (s->used == 64) { sha_block(s, s->buf); s->used = 0; }
    }
}

static void sha_final(sha256 *s, unsigned char out[32]) {
    uint64_t bits = s->len * 8;
    unsigned char pad = 0x80, zero = 0, lenbuf[8];
    int i;
    sha_update(s, &pad, 1);
    while (s->used != 56) sha_update(s, &zero, 1);
    for (i = 0; i < 8; i++) lenbuf[i] = (unsigned char) (bits >> (56 - 8 * i));
    sha_update(s, lenbuf, 8);
    for (i = 0; i < 32; i++) out[i] = (unsigned char) (s->h[i / 4] >> (24 - 8 * (i % 4)));
}

static void hmac_sha256(const char *key, size_t keylen, const char *msg, size_t msglen, unsigned char out[32]) {
    unsigned char k[64] = {0}, pad[64], inner[32];
    sha256 s;
    int i;
    if (keylen > 64) { sha_init(&s); sha_update(&s, (const unsigned char *) key, keylen); sha_final(&s, k); }
    else memcpy(k, key, keylen);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sha_init(&s); sha_update(&s, pad, 64); sha_update(&s, (const unsigned char *) msg, msglen); sha_final(&s, inner);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sha_init(&s); sha_update(&s, pad, 64); sha_update(&s, inner, 32); sha_final(&s, out);
}

static void base64(const unsigned char *in, size_t n, char *out) {
    static const char *abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t i, o = 0;
    for (i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t) in[i] << 16 | (i + 1 < n ? (uint32_t) in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
        out[o++] = abc[v >> 18 & 63];
        out[o++] = abc[v >> 12 & 63];
        out[o++] = i + 1 < n ? abc[v >> 6 & 63] : '=';
        out[o++] = i + 2 < n ? abc[v & 63] : '=';
    }
    out[o] = 0;
}

/* ---- a growing text ---- */
typedef struct { char *p; size_t len, cap; } text;

static void put(text *t, const char *s) {
    size_t n = strlen(s);
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->p = realloc(t->p, t->cap);
    }
    memcpy(t->p + t->len, s, n + 1);
    t->len += n;
}

static void put_java(JNIEnv *env, text *t, jstring s) {
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put(t, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (jstring) (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
}

static jobject object_field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
}

static void set_field(JNIEnv *env, jobject obj, const char *name, const char *value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, value));
}

static jstring sign_text(JNIEnv *env, jstring key, const char *msg) {
    unsigned char mac[32];
    char out[45];
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    hmac_sha256(k, strlen(k), msg, strlen(msg), mac);
    (*env)->ReleaseStringUTFChars(env, key, k);
    base64(mac, 32, out);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jobject JNICALL
Java_com_prideren_android_httpcsign_NativeSignUtil_getSignInfo(JNIEnv *env, jobject self, jobject param) {
    jclass mapCls = (*env)->FindClass(env, "java/util/Map");
    jclass listCls = (*env)->FindClass(env, "java/util/List");
    jclass treeCls = (*env)->FindClass(env, "java/util/TreeMap");
    jclass setCls = (*env)->FindClass(env, "java/util/Set");
    jmethodID mapGet = (*env)->GetMethodID(env, mapCls, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID putAll = (*env)->GetMethodID(env, mapCls, "putAll", "(Ljava/util/Map;)V");
    jmethodID keySet = (*env)->GetMethodID(env, mapCls, "keySet", "()Ljava/util/Set;");
    jmethodID toArray = (*env)->GetMethodID(env, setCls, "toArray", "()[Ljava/lang/Object;");
    jmethodID listSize = (*env)->GetMethodID(env, listCls, "size", "()I");
    jmethodID listGet = (*env)->GetMethodID(env, listCls, "get", "(I)Ljava/lang/Object;");
    text t = {0}, names = {0};
    char number[32];
    struct timespec now;
    jint i, n;

    jstring method = field(env, param, "method");
    const char *m = (*env)->GetStringUTFChars(env, method, NULL);
    for (i = 0; m[i]; i++) {
        char up[2] = {(char) (m[i] >= 'a' && m[i] <= 'z' ? m[i] - 32 : m[i]), 0};
        put(&t, up);
    }
    (*env)->ReleaseStringUTFChars(env, method, m);
    put(&t, "\n");
    put_java(env, &t, field(env, param, "contentType"));
    put(&t, "\n");
    clock_gettime(CLOCK_REALTIME, &now);
    snprintf(number, sizeof number, "%lld", (long long) now.tv_sec * 1000 + now.tv_nsec / 1000000);
    put(&t, number);
    put(&t, "\n");
    jstring nonce = field(env, param, "nonce");
    put_java(env, &t, nonce);
    put(&t, "\n");

    jobject headers = object_field(env, param, "headers", "Ljava/util/HashMap;");
    jobject wanted = object_field(env, param, "needSignHeaders", "Ljava/util/ArrayList;");
    put(&names, "");
    n = wanted == NULL ? 0 : (*env)->CallIntMethod(env, wanted, listSize);
    for (i = 0; i < n; i++) {
        jstring name = (jstring) (*env)->CallObjectMethod(env, wanted, listGet, i);
        jstring value = headers == NULL ? NULL : (jstring) (*env)->CallObjectMethod(env, headers, mapGet, name);
        if (name == NULL || value == NULL) continue;
        put_java(env, &t, name);
        put(&t, ":");
        put_java(env, &t, value);
        put(&t, "\n");
        if (names.len > 0) put(&names, ",");
        put_java(env, &names, name);
    }

    put_java(env, &t, field(env, param, "subUrl"));
    jobject sorted = (*env)->NewObject(env, treeCls, (*env)->GetMethodID(env, treeCls, "<init>", "()V"));
    jobject querys = object_field(env, param, "querys", "Ljava/util/HashMap;");
    jobject forms = object_field(env, param, "formDatas", "Ljava/util/HashMap;");
    if (querys != NULL) (*env)->CallVoidMethod(env, sorted, putAll, querys);
    if (forms != NULL) (*env)->CallVoidMethod(env, sorted, putAll, forms);
    jobjectArray keys = (jobjectArray) (*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, sorted, keySet), toArray);
    n = (*env)->GetArrayLength(env, keys);
    for (i = 0; i < n; i++) {
        jstring k = (jstring) (*env)->GetObjectArrayElement(env, keys, i);
        jstring v = (jstring) (*env)->CallObjectMethod(env, sorted, mapGet, k);
        put(&t, i == 0 ? "?" : "&");
        put_java(env, &t, k);
        if (v != NULL && (*env)->GetStringUTFLength(env, v) > 0) {
            put(&t, "=");
            put_java(env, &t, v);
        }
    }

    jclass resultCls = (*env)->FindClass(env, "com/prideren/android/httpcsign/SignResult");
    jobject result = (*env)->NewObject(env, resultCls, (*env)->GetMethodID(env, resultCls, "<init>", "()V"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, resultCls, "resultCode", "I"), 0);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, resultCls, "nonce", "Ljava/lang/String;"), nonce);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, resultCls, "sign", "Ljava/lang/String;"),
                           sign_text(env, field(env, param, "appKey"), t.p));
    set_field(env, result, "signHeaders", names.p);
    set_field(env, result, "signTimestamp", number);
    free(t.p);
    free(names.p);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_prideren_android_httpcsign_NativeSignUtil_signWithKeyAndMsg(JNIEnv *env, jobject self, jstring key, jstring msg) {
    const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
    jstring result = sign_text(env, key, m);
    (*env)->ReleaseStringUTFChars(env, msg, m);
    return result;
}
