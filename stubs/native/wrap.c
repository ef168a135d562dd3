/*
 * libwrap: a plain stand-in for the native library of the wrap layer (com.brivefen.wrap.Auth
 * loads it with System.loadLibrary("wrap")). It is not the original library. It keeps the
 * `native` declarations of NativeUtility, Auth, Policy and ExternalStorageManager and does the
 * plain work their callers expect, in plain C with no outside library:
 *  - keys handed over by the Java side are kept in memory; K0 (the app's data key) is created
 *    at random and kept in <home>/files/Brivefen.dat sealed with the online KEK, and sealed with
 *    the offline KEK in BrivefenOffline.dat next to the PBKDF2 salt, so a PIN can open it offline;
 *  - buffers are sealed as IV | AES-256-CBC | HMAC-SHA256; a wrong or missing key refuses (null);
 *  - the policy's net access control entries answer the credential injection and untrusted
 *    certificate questions (no entry: no);
 *  - the log goes to <home>/logs/wrap.log and is sent with CCAPI.doSendFile on request.
 * PKCS#7 / PKCS#12 work (signing, verifying, certificate making) is not done here: those calls
 * refuse (return null), so no signature or certificate check can pass through this stand-in.
 */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* ------------------------------------------------------------------ SHA-256, HMAC, PBKDF2 */

typedef struct {
    uint32_t h[8];
    uint64_t len;
    uint8_t buf[64];
    size_t fill;
} sha256_ctx;

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const uint8_t *p) {
    uint32_t w[64], a, b, d, e, f, g, h, cc, t1, t2;
    int i;
    for (i = 0; i < 16; i++)
        w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3];
    e = c->h[4]; f = c->h[5]; g = c->h[6]; h = c->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
        h = g; g = f; f = e; e = d + t1; d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d;
    c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c) {
    static const uint32_t iv[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                                   0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(c->h, iv, sizeof iv);
    c->len = 0;
    c->fill = 0;
}

static void sha256_update(sha256_ctx *c, const uint8_t *p, size_t n) {
    c->len += n;
    while (n > 0) {
        size_t k = 64 - c->fill;
        if (k > n) k = n;
        memcpy(c->buf + c->fill, p, k);
        c->fill += k; p += k; n -= k;
        if (c->fill == 64) {
            sha256_block(c, c->buf);
            c->fill = 0;
        }
    }
}

static void sha256_final(sha256_ctx *c, uint8_t out[32]) {
    uint64_t bits = c->len * 8;
    uint8_t pad = 0x80, zero = 0, lenb[8];
    int i;
    sha256_update(c, &pad, 1);
    while (c->fill != 56) sha256_update(c, &zero, 1);
    for (i = 0; i < 8; i++) lenb[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha256_update(c, lenb, 8);
    for (i = 0; i < 8; i++) {
        out[4 * i] = (uint8_t)(c->h[i] >> 24); out[4 * i + 1] = (uint8_t)(c->h[i] >> 16);
        out[4 * i + 2] = (uint8_t)(c->h[i] >> 8); out[4 * i + 3] = (uint8_t)c->h[i];
    }
}

static void hmac_sha256(const uint8_t *key, size_t klen, const uint8_t *m1, size_t n1,
                        const uint8_t *m2, size_t n2, uint8_t out[32]) {
    uint8_t k[64], ipad[64], opad[64], inner[32];
    sha256_ctx c;
    int i;
    memset(k, 0, sizeof k);
    if (klen > 64) {
        sha256_init(&c); sha256_update(&c, key, klen); sha256_final(&c, k);
    } else if (klen > 0) {
        memcpy(k, key, klen);
    }
    for (i = 0; i < 64; i++) { ipad[i] = k[i] ^ 0x36; opad[i] = k[i] ^ 0x5c; }
    sha256_init(&c); sha256_update(&c, ipad, 64);
    if (n1) sha256_update(&c, m1, n1);
    if (n2) sha256_update(&c, m2, n2);
    sha256_final(&c, inner);
    sha256_init(&c); sha256_update(&c, opad, 64); sha256_update(&c, inner, 32); sha256_final(&c, out);
}

/* PBKDF2-HMAC-SHA256 giving 32 bytes (one block). */
static void pbkdf2_sha256(const uint8_t *pw, size_t pwlen, const uint8_t *salt, size_t slen,
                          int iterations, uint8_t out[32]) {
    uint8_t u[32], one[4] = {0, 0, 0, 1};
    int i, j;
    hmac_sha256(pw, pwlen, salt, slen, one, 4, u);
    memcpy(out, u, 32);
    for (i = 1; i < iterations; i++) {
        hmac_sha256(pw, pwlen, u, 32, NULL, 0, u);
        for (j = 0; j < 32; j++) out[j] ^= u[j];
    }
}

/* ------------------------------------------------------------------ AES-256 */

static const uint8_t SBOX[256] = {
    0x63,0x7c,0x77,0x7b,0xf2,0x6b,0x6f,0xc5,0x30,0x01,0x67,0x2b,0xfe,0xd7,0xab,0x76,
    0xca,0x82,0xc9,0x7d,0xfa,0x59,0x47,0xf0,0xad,0xd4,0xa2,0xaf,0x9c,0xa4,0x72,0xc0,
    0xb7,0xfd,0x93,0x26,0x36,0x3f,0xf7,0xcc,0x34,0xa5,0xe5,0xf1,0x71,0xd8,0x31,0x15,
    0x04,0xc7,0x23,0xc3,0x18,0x96,0x05,0x9a,0x07,0x12,0x80,0xe2,0xeb,0x27,0xb2,0x75,
    0x09,0x83,0x2c,0x1a,0x1b,0x6e,0x5a,0xa0,0x52,0x3b,0xd6,0xb3,0x29,0xe3,0x2f,0x84,
    0x53,0xd1,0x00,0xed,0x20,0xfc,0xb1,0x5b,0x6a,0xcb,0xbe,0x39,0x4a,0x4c,0x58,0xcf,
    0xd0,0xef,0xaa,0xfb,0x43,0x4d,0x33,0x85,0x45,0xf9,0x02,0x7f,0x50,0x3c,0x9f,0xa8,
    0x51,0xa3,0x40,0x8f,0x92,0x9d,0x38,0xf5,0xbc,0xb6,0xda,0x21,0x10,0xff,0xf3,0xd2,
    0xcd,0x0c,0x13,0xec,0x5f,0x97,0x44,0x17,0xc4,0xa7,0x7e,0x3d,0x64,0x5d,0x19,0x73,
    0x60,0x81,0x4f,0xdc,0x22,0x2a,0x90,0x88,0x46,0xee,0xb8,0x14,0xde,0x5e,0x0b,0xdb,
    0xe0,0x32,0x3a,0x0a,0x49,0x06,0x24,0x5c,0xc2,0xd3,0xac,0x62,0x91,0x95,0xe4,0x79,
    0xe7,0xc8,0x37,0x6d,0x8d,0xd5,0x4e,0xa9,0x6c,0x56,0xf4,0xea,0x65,0x7a,0xae,0x08,
    0xba,0x78,0x25,0x2e,0x1c,0xa6,0xb4,0xc6,0xe8,0xdd,0x74,0x1f,0x4b,0xbd,0x8b,0x8a,
    0x70,0x3e,0xb5,0x66,0x48,0x03,0xf6,0x0e,0x61,0x35,0x57,0xb9,0x86,0xc1,0x1d,0x9e,
    0xe1,0xf8,0x98,0x11,0x69,0xd9,0x8e,0x94,0x9b,0x1e,0x87,0xe9,0xce,0x55,0x28,0xdf,
    0x8c,0xa1,0x89,0x0d,0xbf,0xe6,0x42,0x68,0x41,0x99,0x2d,0x0f,0xb0,0x54,0xbb,0x16
};

static uint8_t INV_SBOX[256];

static uint8_t xtime(uint8_t x) { return (uint8_t)((x << 1) ^ ((x & 0x80) ? 0x1b : 0)); }

static uint8_t gmul(uint8_t a, uint8_t b) {
    uint8_t p = 0;
    while (b) {
        if (b & 1) p ^= a;
        a = xtime(a);
        b >>= 1;
    }
    return p;
}

/* 15 round keys of 16 bytes */
static void aes256_expand(const uint8_t key[32], uint8_t rk[240]) {
    uint8_t t[4], rcon = 1;
    int i, j;
    memcpy(rk, key, 32);
    for (i = 8; i < 60; i++) {
        memcpy(t, rk + 4 * (i - 1), 4);
        if (i % 8 == 0) {
            uint8_t x = t[0];
            t[0] = SBOX[t[1]] ^ rcon; t[1] = SBOX[t[2]]; t[2] = SBOX[t[3]]; t[3] = SBOX[x];
            rcon = xtime(rcon);
        } else if (i % 8 == 4) {
            for (j = 0; j < 4; j++) t[j] = SBOX[t[j]];
        }
        for (j = 0; j < 4; j++) rk[4 * i + j] = rk[4 * (i - 8) + j] ^ t[j];
    }
}

static void aes_encrypt_block(const uint8_t rk[240], uint8_t s[16]) {
    int r, i, c;
    uint8_t t[16];
    for (i = 0; i < 16; i++) s[i] ^= rk[i];
    for (r = 1; r <= 14; r++) {
        for (i = 0; i < 16; i++) s[i] = SBOX[s[i]];
        /* shift rows (column-major state) */
        for (c = 0; c < 4; c++)
            for (i = 0; i < 4; i++) t[4 * c + i] = s[4 * ((c + i) % 4) + i];
        if (r != 14) {
            for (c = 0; c < 4; c++) {
                uint8_t *a = t + 4 * c, a0 = a[0], a1 = a[1], a2 = a[2], a3 = a[3];
                s[4 * c] = xtime(a0) ^ xtime(a1) ^ a1 ^ a2 ^ a3;
                s[4 * c + 1] = a0 ^ xtime(a1) ^ xtime(a2) ^ a2 ^ a3;
                s[4 * c + 2] = a0 ^ a1 ^ xtime(a2) ^ xtime(a3) ^ a3;
                s[4 * c + 3] = xtime(a0) ^ a0 ^ a1 ^ a2 ^ xtime(a3);
            }
        } else {
            memcpy(s, t, 16);
        }
        for (i = 0; i < 16; i++) s[i] ^= rk[16 * r + i];
    }
}

static void aes_decrypt_block(const uint8_t rk[240], uint8_t s[16]) {
    int r, i, c;
    uint8_t t[16];
    for (i = 0; i < 16; i++) s[i] ^= rk[16 * 14 + i];
    for (r = 13; r >= 0; r--) {
        for (c = 0; c < 4; c++)
            for (i = 0; i < 4; i++) t[4 * ((c + i) % 4) + i] = s[4 * c + i];
        for (i = 0; i < 16; i++) s[i] = INV_SBOX[t[i]];
        for (i = 0; i < 16; i++) s[i] ^= rk[16 * r + i];
        if (r != 0) {
            for (c = 0; c < 4; c++) {
                uint8_t *a = s + 4 * c, a0 = a[0], a1 = a[1], a2 = a[2], a3 = a[3];
                a[0] = gmul(a0, 14) ^ gmul(a1, 11) ^ gmul(a2, 13) ^ gmul(a3, 9);
                a[1] = gmul(a0, 9) ^ gmul(a1, 14) ^ gmul(a2, 11) ^ gmul(a3, 13);
                a[2] = gmul(a0, 13) ^ gmul(a1, 9) ^ gmul(a2, 14) ^ gmul(a3, 11);
                a[3] = gmul(a0, 11) ^ gmul(a1, 13) ^ gmul(a2, 9) ^ gmul(a3, 14);
            }
        }
    }
}

static int random_bytes(uint8_t *p, size_t n) {
    int fd = open("/dev/urandom", O_RDONLY);
    size_t got = 0;
    if (fd < 0) return -1;
    while (got < n) {
        ssize_t r = read(fd, p + got, n - got);
        if (r <= 0) { close(fd); return -1; }
        got += (size_t)r;
    }
    close(fd);
    return 0;
}

/* ------------------------------------------------------------------ sealed buffers */

typedef struct {
    uint8_t b[64];
    int len; /* 0: not set */
} key_t_;

static void derive(const key_t_ *k, const char *label, uint8_t out[32]) {
    hmac_sha256(k->b, (size_t)k->len, (const uint8_t *)label, strlen(label), NULL, 0, out);
}

/* IV(16) | AES-256-CBC(PKCS#7 padded data) | HMAC-SHA256(IV | CT). Returns malloc'd buffer. */
static uint8_t *seal(const key_t_ *k, const uint8_t *in, size_t n, size_t *outlen) {
    uint8_t ek[32], mk[32], rk[240], *out, *p;
    size_t padded = (n / 16 + 1) * 16, i, j;
    if (k->len == 0) return NULL;
    out = malloc(16 + padded + 32);
    if (!out) return NULL;
    derive(k, "enc", ek);
    derive(k, "mac", mk);
    aes256_expand(ek, rk);
    if (random_bytes(out, 16) != 0) { free(out); return NULL; }
    p = out + 16;
    memcpy(p, in, n);
    for (i = n; i < padded; i++) p[i] = (uint8_t)(padded - n);
    for (i = 0; i < padded; i += 16) {
        const uint8_t *prev = (i == 0) ? out : p + i - 16;
        for (j = 0; j < 16; j++) p[i + j] ^= prev[j];
        aes_encrypt_block(rk, p + i);
    }
    hmac_sha256(mk, 32, out, 16 + padded, NULL, 0, out + 16 + padded);
    *outlen = 16 + padded + 32;
    return out;
}

/* Refuses (NULL) when the key is unset, the tag does not match or the padding is wrong. */
static uint8_t *unseal(const key_t_ *k, const uint8_t *in, size_t n, size_t *outlen) {
    uint8_t ek[32], mk[32], rk[240], tag[32], diff = 0, *out;
    size_t ctlen, i, j, pad;
    if (k->len == 0 || n < 16 + 16 + 32 || (n - 48) % 16 != 0) return NULL;
    ctlen = n - 48;
    derive(k, "enc", ek);
    derive(k, "mac", mk);
    hmac_sha256(mk, 32, in, 16 + ctlen, NULL, 0, tag);
    for (i = 0; i < 32; i++) diff |= tag[i] ^ in[16 + ctlen + i];
    if (diff) return NULL;
    aes256_expand(ek, rk);
    out = malloc(ctlen);
    if (!out) return NULL;
    memcpy(out, in + 16, ctlen);
    for (i = 0; i < ctlen; i += 16) {
        const uint8_t *prev = (i == 0) ? in : in + 16 + i - 16;
        aes_decrypt_block(rk, out + i);
        for (j = 0; j < 16; j++) out[i + j] ^= prev[j];
    }
    pad = out[ctlen - 1];
    if (pad < 1 || pad > 16) { free(out); return NULL; }
    for (i = ctlen - pad; i < ctlen; i++)
        if (out[i] != pad) { free(out); return NULL; }
    *outlen = ctlen - pad;
    return out;
}

/* ------------------------------------------------------------------ state */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static key_t_ kek_online, kek_offline, kek_group, ek_group, ek_bundle, ek_cred, k0;
static int pkcs5_iterations = 0;
static uint8_t pkcs5_salt[256];
static int pkcs5_salt_len = 0;

/* a small list of strings */
typedef struct {
    char **v;
    int n;
} strlist;

static void sl_clear(strlist *l) {
    int i;
    for (i = 0; i < l->n; i++) free(l->v[i]);
    free(l->v);
    l->v = NULL;
    l->n = 0;
}

static void sl_add(strlist *l, const char *s) {
    char **nv = realloc(l->v, sizeof(char *) * (size_t)(l->n + 1));
    if (!nv) return;
    l->v = nv;
    l->v[l->n++] = strdup(s ? s : "");
}

static void sl_remove(strlist *l, const char *s) {
    int i;
    for (i = 0; i < l->n; i++) {
        if (strcmp(l->v[i], s) == 0) {
            free(l->v[i]);
            l->v[i] = l->v[--l->n];
            return;
        }
    }
}

/* one entry of the policy's net access control list or of the gateway list: key/value pairs */
typedef struct {
    strlist keys, vals;
} entry;

typedef struct {
    entry *e;
    int n;
} entrylist;

static const char *entry_get(const entry *e, const char *key) {
    int i;
    for (i = 0; i < e->keys.n; i++)
        if (strcmp(e->keys.v[i], key) == 0) return e->vals.v[i];
    return NULL;
}

static void el_clear(entrylist *l) {
    int i;
    for (i = 0; i < l->n; i++) { sl_clear(&l->e[i].keys); sl_clear(&l->e[i].vals); }
    free(l->e);
    l->e = NULL;
    l->n = 0;
}

static char *apk_path = NULL;
static strlist apk_files;        /* "name offset size" */
static int apk_initialized = 0;
static strlist ek_msgs;
static char *ek_domain = NULL;
static int trusted_cert_count = 0;
static entrylist whitelist, gateways;
static strlist gateway_assertions; /* "host:port assertion" */
static strlist attr_names, attr_vals;
static char *external_path = NULL;
static strlist removable_dirs;
static int external_available = 0;
static jclass policy_class = NULL;
static int send_current_log = 0;

static void set_str(char **dst, const char *s) {
    free(*dst);
    *dst = s ? strdup(s) : NULL;
}

/* ------------------------------------------------------------------ JNI helpers */

static char *jstr(JNIEnv *env, jstring s) {
    const char *c;
    char *r;
    if (s == NULL) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return NULL;
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static uint8_t *jbytes(JNIEnv *env, jbyteArray a, size_t *n) {
    uint8_t *r;
    jsize len;
    if (a == NULL) return NULL;
    len = (*env)->GetArrayLength(env, a);
    r = malloc((size_t)len + 1);
    if (!r) return NULL;
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)r);
    *n = (size_t)len;
    return r;
}

static jbyteArray to_jbytes(JNIEnv *env, const uint8_t *p, size_t n) {
    jbyteArray a;
    if (p == NULL) return NULL;
    a = (*env)->NewByteArray(env, (jsize)n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

static void set_key(JNIEnv *env, key_t_ *k, jbyteArray a) {
    size_t n = 0;
    uint8_t *b = jbytes(env, a, &n);
    pthread_mutex_lock(&lock);
    memset(k, 0, sizeof *k);
    if (b && n > 0) {
        if (n > sizeof k->b) n = sizeof k->b;
        memcpy(k->b, b, n);
        k->len = (int)n;
    }
    pthread_mutex_unlock(&lock);
    if (b) { memset(b, 0, n); free(b); }
}

static int clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* The app's data directory: Auth.getApplicationContext().getFilesDir().getParent(). */
static char *home_dir(JNIEnv *env) {
    jclass auth, ctxc, filec;
    jmethodID m;
    jobject ctx, files;
    jstring parent;
    char *r = NULL;
    auth = (*env)->FindClass(env, "com/brivefen/wrap/Auth");
    if (auth == NULL) { clear_exception(env); return NULL; }
    m = (*env)->GetStaticMethodID(env, auth, "getApplicationContext", "()Landroid/content/Context;");
    if (m == NULL) { clear_exception(env); return NULL; }
    ctx = (*env)->CallStaticObjectMethod(env, auth, m);
    if (clear_exception(env) || ctx == NULL) return NULL;
    ctxc = (*env)->GetObjectClass(env, ctx);
    m = (*env)->GetMethodID(env, ctxc, "getFilesDir", "()Ljava/io/File;");
    if (m == NULL) { clear_exception(env); return NULL; }
    files = (*env)->CallObjectMethod(env, ctx, m);
    if (clear_exception(env) || files == NULL) return NULL;
    filec = (*env)->GetObjectClass(env, files);
    m = (*env)->GetMethodID(env, filec, "getParent", "()Ljava/lang/String;");
    if (m == NULL) { clear_exception(env); return NULL; }
    parent = (jstring)(*env)->CallObjectMethod(env, files, m);
    if (clear_exception(env) || parent == NULL) return NULL;
    r = jstr(env, parent);
    return r;
}

static char *path_join(const char *a, const char *b) {
    size_t n = strlen(a) + strlen(b) + 2;
    char *r = malloc(n);
    if (r) snprintf(r, n, "%s/%s", a, b);
    return r;
}

static char *files_path(JNIEnv *env, const char *name) {
    char *home = home_dir(env), *dir, *r;
    if (!home) return NULL;
    dir = path_join(home, "files");
    free(home);
    if (!dir) return NULL;
    mkdir(dir, 0700);
    r = path_join(dir, name);
    free(dir);
    return r;
}

static uint8_t *read_file(const char *path, size_t *n) {
    FILE *f = fopen(path, "rb");
    uint8_t *b;
    long len;
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    len = ftell(f);
    fseek(f, 0, SEEK_SET);
    if (len < 0) { fclose(f); return NULL; }
    b = malloc((size_t)len + 1);
    if (b && fread(b, 1, (size_t)len, f) != (size_t)len) { free(b); b = NULL; }
    fclose(f);
    if (b) *n = (size_t)len;
    return b;
}

static int write_file(const char *path, const uint8_t *b, size_t n) {
    FILE *f = fopen(path, "wb");
    int ok;
    if (!f) return -1;
    ok = fwrite(b, 1, n, f) == n;
    return (fclose(f) == 0 && ok) ? 0 : -1;
}

/* Reads a java.util.Map<String,String>[] into an entry list. */
static void read_maps(JNIEnv *env, jobjectArray maps, entrylist *out) {
    jsize i, count;
    jclass mapc = (*env)->FindClass(env, "java/util/Map");
    jclass setc = (*env)->FindClass(env, "java/util/Set");
    jmethodID keySet, get, toArray;
    if (!mapc || !setc || maps == NULL) { clear_exception(env); return; }
    keySet = (*env)->GetMethodID(env, mapc, "keySet", "()Ljava/util/Set;");
    get = (*env)->GetMethodID(env, mapc, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    toArray = (*env)->GetMethodID(env, setc, "toArray", "()[Ljava/lang/Object;");
    count = (*env)->GetArrayLength(env, maps);
    out->e = calloc((size_t)(count > 0 ? count : 1), sizeof(entry));
    if (!out->e) return;
    for (i = 0; i < count; i++) {
        jobject map = (*env)->GetObjectArrayElement(env, maps, i);
        jobjectArray keys;
        jsize k, nk;
        entry *e = &out->e[out->n++];
        if (map == NULL) continue;
        keys = (jobjectArray)(*env)->CallObjectMethod(env, (*env)->CallObjectMethod(env, map, keySet), toArray);
        if (clear_exception(env) || keys == NULL) continue;
        nk = (*env)->GetArrayLength(env, keys);
        for (k = 0; k < nk; k++) {
            jobject key = (*env)->GetObjectArrayElement(env, keys, k);
            jobject val = (*env)->CallObjectMethod(env, map, get, key);
            char *ks, *vs;
            if (clear_exception(env)) continue;
            ks = jstr(env, (jstring)key);
            vs = jstr(env, (jstring)val);
            sl_add(&e->keys, ks);
            sl_add(&e->vals, vs);
            free(ks);
            free(vs);
            (*env)->DeleteLocalRef(env, key);
            if (val) (*env)->DeleteLocalRef(env, val);
        }
        (*env)->DeleteLocalRef(env, keys);
        (*env)->DeleteLocalRef(env, map);
    }
}

/* host matches "name", "*.domain" or "*"; port matches the entry's port, or any when absent/"*"/0 */
static int entry_matches(const entry *e, const char *host, int port) {
    const char *h = entry_get(e, "host"), *p = entry_get(e, "port");
    int host_ok = 0;
    if (h == NULL || host == NULL) return 0;
    if (strcmp(h, "*") == 0 || strcasecmp(h, host) == 0) {
        host_ok = 1;
    } else if (strncmp(h, "*.", 2) == 0) {
        size_t hl = strlen(host), dl = strlen(h + 1);
        host_ok = hl > dl && strcasecmp(host + hl - dl, h + 1) == 0;
    }
    if (!host_ok) return 0;
    return p == NULL || strcmp(p, "*") == 0 || atoi(p) == 0 || atoi(p) == port;
}

static int truthy(const char *v) {
    if (v == NULL) return 0;
    if (strcasecmp(v, "true") == 0) return 1;
    return atoi(v);
}

static int whitelist_value(JNIEnv *env, jstring jhost, jint port, const char *key) {
    char *host = jstr(env, jhost);
    int i, r = 0;
    pthread_mutex_lock(&lock);
    for (i = 0; i < whitelist.n; i++) {
        if (entry_matches(&whitelist.e[i], host, port)) {
            r = truthy(entry_get(&whitelist.e[i], key));
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    free(host);
    return r;
}

static jbyteArray seal_with(JNIEnv *env, key_t_ *k, jbyteArray in, int open) {
    size_t n = 0, outn = 0;
    uint8_t *b = jbytes(env, in, &n), *out;
    jbyteArray r;
    key_t_ copy;
    if (b == NULL) return NULL;
    pthread_mutex_lock(&lock);
    copy = *k;
    pthread_mutex_unlock(&lock);
    out = open ? unseal(&copy, b, n, &outn) : seal(&copy, b, n, &outn);
    memset(&copy, 0, sizeof copy);
    free(b);
    r = to_jbytes(env, out, outn);
    free(out);
    return r;
}

static key_t_ *ek_by_id(int id) {
    switch (id) {
    case 1: return &k0;      /* EK_TYPE_ONLINE */
    case 2: return &ek_cred; /* EK_TYPE_CRED */
    case 3: return &ek_group;/* EK_TYPE_GROUP */
    default: return NULL;
    }
}

/* ------------------------------------------------------------------ logging */

static char *log_dir(JNIEnv *env) {
    char *home = home_dir(env), *dir;
    if (!home) return NULL;
    dir = path_join(home, "logs");
    free(home);
    if (dir) mkdir(dir, 0700);
    return dir;
}

static void write_log(JNIEnv *env, const char *tag, const char *msg) {
    char *dir = log_dir(env), *path = NULL;
    FILE *f = stderr;
    struct stat st;
    char when[32];
    time_t now = time(NULL);
    strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", localtime(&now));
    if (dir) {
        path = path_join(dir, "wrap.log");
        if (path && stat(path, &st) == 0 && st.st_size > 256 * 1024) {
            char *old = path_join(dir, "wrap.log.1");
            if (old) { rename(path, old); free(old); }
        }
        f = path ? fopen(path, "a") : NULL;
    }
    if (f) {
        fprintf(f, "%s %s: %s\n", when, tag ? tag : "", msg ? msg : "");
        if (f != stderr) fclose(f);
    }
    free(path);
    free(dir);
}

/* ================================================================== Auth */

JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setOnlineKek(JNIEnv *env, jclass c, jbyteArray k) {
    set_key(env, &kek_online, k);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setOfflineKek(JNIEnv *env, jclass c, jbyteArray k) {
    set_key(env, &kek_offline, k);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setGroupKek(JNIEnv *env, jclass c, jbyteArray k) {
    set_key(env, &kek_group, k);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setGroupEk(JNIEnv *env, jclass c, jbyteArray k) {
    set_key(env, &ek_group, k);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setBundleEk(JNIEnv *env, jclass c, jbyteArray k) {
    set_key(env, &ek_bundle, k);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setPkcs5Params(JNIEnv *env, jclass c, jint iterations, jbyteArray salt) {
    size_t n = 0;
    uint8_t *b = jbytes(env, salt, &n);
    pthread_mutex_lock(&lock);
    pkcs5_iterations = iterations;
    pkcs5_salt_len = 0;
    if (b) {
        if (n > sizeof pkcs5_salt) n = sizeof pkcs5_salt;
        memcpy(pkcs5_salt, b, n);
        pkcs5_salt_len = (int)n;
    }
    pthread_mutex_unlock(&lock);
    free(b);
}

/*
 * K0 online: opened from Brivefen.dat with the online KEK, or made at random and stored sealed
 * with it. With an offline KEK and PBKDF2 parameters, K0 is also stored for offline opening.
 * Without an online KEK nothing is made.
 */
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_createOnlineKeyCallback(JNIEnv *env, jclass c) {
    char *online = files_path(env, "Brivefen.dat");
    char *offline = files_path(env, "BrivefenOffline.dat");
    char *saltf = files_path(env, "BrivefenOfflineSalt.dat");
    size_t n = 0, m = 0, s = 0;
    uint8_t *stored = NULL, *opened = NULL, *sealed;
    pthread_mutex_lock(&lock);
    if (kek_online.len == 0 || online == NULL) goto done;
    stored = read_file(online, &n);
    if (stored) opened = unseal(&kek_online, stored, n, &m);
    memset(&k0, 0, sizeof k0);
    if (opened && m > 0 && m <= sizeof k0.b) {
        memcpy(k0.b, opened, m);
        k0.len = (int)m;
    } else {
        if (random_bytes(k0.b, 32) != 0) goto done;
        k0.len = 32;
        sealed = seal(&kek_online, k0.b, 32, &s);
        if (sealed) { write_file(online, sealed, s); free(sealed); }
    }
    if (kek_offline.len > 0 && pkcs5_iterations > 0 && pkcs5_salt_len > 0 && offline && saltf) {
        uint8_t head[4 + sizeof pkcs5_salt];
        head[0] = (uint8_t)(pkcs5_iterations >> 24); head[1] = (uint8_t)(pkcs5_iterations >> 16);
        head[2] = (uint8_t)(pkcs5_iterations >> 8); head[3] = (uint8_t)pkcs5_iterations;
        memcpy(head + 4, pkcs5_salt, (size_t)pkcs5_salt_len);
        sealed = seal(&kek_offline, k0.b, (size_t)k0.len, &s);
        if (sealed) {
            write_file(offline, sealed, s);
            write_file(saltf, head, 4 + (size_t)pkcs5_salt_len);
            free(sealed);
        }
    }
done:
    pthread_mutex_unlock(&lock);
    if (opened) { memset(opened, 0, m); free(opened); }
    free(stored);
    free(online);
    free(offline);
    free(saltf);
}

/* Opens the offline K0 with the key PBKDF2 derives from the PIN. 0 when it does not open. */
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_Auth_createOfflineKeyCallback(JNIEnv *env, jclass c, jbyteArray password) {
    char *offline = files_path(env, "BrivefenOffline.dat");
    char *saltf = files_path(env, "BrivefenOfflineSalt.dat");
    size_t pn = 0, sn = 0, on = 0, kn = 0;
    uint8_t *pw = jbytes(env, password, &pn), *salt = NULL, *stored = NULL, *opened = NULL;
    jint ok = 0;
    if (pw == NULL || offline == NULL || saltf == NULL) goto done;
    salt = read_file(saltf, &sn);
    stored = read_file(offline, &on);
    if (salt == NULL || sn < 5 || stored == NULL) goto done;
    {
        int iterations = (int)((uint32_t)salt[0] << 24 | (uint32_t)salt[1] << 16 | (uint32_t)salt[2] << 8 | salt[3]);
        key_t_ derived;
        memset(&derived, 0, sizeof derived);
        if (iterations <= 0) goto done;
        pbkdf2_sha256(pw, pn, salt + 4, sn - 4, iterations, derived.b);
        derived.len = 32;
        opened = unseal(&derived, stored, on, &kn);
        memset(&derived, 0, sizeof derived);
    }
    if (opened && kn > 0 && kn <= sizeof k0.b) {
        pthread_mutex_lock(&lock);
        memset(&k0, 0, sizeof k0);
        memcpy(k0.b, opened, kn);
        k0.len = (int)kn;
        pthread_mutex_unlock(&lock);
        ok = 1;
    }
done:
    if (pw) { memset(pw, 0, pn); free(pw); }
    if (opened) { memset(opened, 0, kn); free(opened); }
    free(salt);
    free(stored);
    free(offline);
    free(saltf);
    return ok;
}

/* A K0 for this run only, kept in memory. */
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_createEphemeralKeyCallback(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    memset(&k0, 0, sizeof k0);
    if (random_bytes(k0.b, 32) == 0) k0.len = 32;
    pthread_mutex_unlock(&lock);
}

/* ================================================================== Policy */

JNIEXPORT void JNICALL Java_com_brivefen_wrap_Policy_setPolicy(JNIEnv *env, jclass c, jclass policy) {
    jclass ref = policy ? (*env)->NewGlobalRef(env, policy) : NULL;
    pthread_mutex_lock(&lock);
    if (policy_class) (*env)->DeleteGlobalRef(env, policy_class);
    policy_class = ref;
    pthread_mutex_unlock(&lock);
}

/* ================================================================== ExternalStorageManager */

JNIEXPORT void JNICALL Java_com_brivefen_wrap_ExternalStorageManager_setExternalStorage(JNIEnv *env, jclass c, jstring path, jobjectArray dirs) {
    char *p = jstr(env, path);
    jsize i, n = dirs ? (*env)->GetArrayLength(env, dirs) : 0;
    pthread_mutex_lock(&lock);
    set_str(&external_path, p);
    sl_clear(&removable_dirs);
    for (i = 0; i < n; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, dirs, i);
        char *d = jstr(env, js);
        if (d) sl_add(&removable_dirs, d);
        free(d);
        if (js) (*env)->DeleteLocalRef(env, js);
    }
    pthread_mutex_unlock(&lock);
    free(p);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_ExternalStorageManager_setExternalStorageAvailable(JNIEnv *env, jclass c, jboolean ready) {
    pthread_mutex_lock(&lock);
    external_available = ready ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_ExternalStorageManager_removableStorageMounted(JNIEnv *env, jclass c, jstring path) {
    char *p = jstr(env, path);
    if (!p) return;
    pthread_mutex_lock(&lock);
    sl_remove(&removable_dirs, p);
    sl_add(&removable_dirs, p);
    pthread_mutex_unlock(&lock);
    free(p);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_ExternalStorageManager_removableStorageUnmounted(JNIEnv *env, jclass c, jstring path) {
    char *p = jstr(env, path);
    if (!p) return;
    pthread_mutex_lock(&lock);
    sl_remove(&removable_dirs, p);
    pthread_mutex_unlock(&lock);
    free(p);
}

/* ================================================================== NativeUtility */

JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setApkPath(JNIEnv *env, jclass c, jstring path) {
    char *p = jstr(env, path);
    pthread_mutex_lock(&lock);
    set_str(&apk_path, p);
    sl_clear(&apk_files);
    apk_initialized = 0;
    pthread_mutex_unlock(&lock);
    free(p);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setApkEncryptedFileOffset(JNIEnv *env, jclass c, jstring name, jlong offset, jlong size) {
    char *p = jstr(env, name), line[4096];
    snprintf(line, sizeof line, "%s %lld %lld", p ? p : "", (long long)offset, (long long)size);
    pthread_mutex_lock(&lock);
    sl_add(&apk_files, line);
    pthread_mutex_unlock(&lock);
    free(p);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setApkInitialized(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    apk_initialized = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setEKMsgs(JNIEnv *env, jclass c, jobjectArray msgs, jstring domain) {
    char *d = jstr(env, domain);
    jsize i, n = msgs ? (*env)->GetArrayLength(env, msgs) : 0;
    pthread_mutex_lock(&lock);
    sl_clear(&ek_msgs);
    for (i = 0; i < n; i++) {
        jstring js = (jstring)(*env)->GetObjectArrayElement(env, msgs, i);
        char *m = jstr(env, js);
        if (m && *m) sl_add(&ek_msgs, m);
        free(m);
        if (js) (*env)->DeleteLocalRef(env, js);
    }
    set_str(&ek_domain, d);
    pthread_mutex_unlock(&lock);
    free(d);
}

JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_loadTrustedCertList(JNIEnv *env, jclass c, jobjectArray certs) {
    jsize i, n = certs ? (*env)->GetArrayLength(env, certs) : 0, count = 0;
    for (i = 0; i < n; i++) {
        jobject cert = (*env)->GetObjectArrayElement(env, certs, i);
        if (cert != NULL) {
            count++;
            (*env)->DeleteLocalRef(env, cert);
        }
    }
    pthread_mutex_lock(&lock);
    trusted_cert_count = count;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_loadGateways(JNIEnv *env, jclass c, jobjectArray maps, jstring pac) {
    entrylist l = {NULL, 0};
    int n;
    read_maps(env, maps, &l);
    pthread_mutex_lock(&lock);
    el_clear(&gateways);
    gateways = l;
    n = gateways.n;
    pthread_mutex_unlock(&lock);
    return n;
}

static void append(char **buf, size_t *len, size_t *cap, const char *s) {
    size_t k = strlen(s);
    if (*buf == NULL) return;
    if (*len + k + 1 > *cap) {
        char *nb = realloc(*buf, (*len + k + 1) * 2);
        if (!nb) { free(*buf); *buf = NULL; return; }
        *buf = nb;
        *cap = (*len + k + 1) * 2;
    }
    memcpy(*buf + *len, s, k + 1);
    *len += k;
}

static void json_str(char **buf, size_t *len, size_t *cap, const char *s) {
    const char *p;
    char esc[8];
    append(buf, len, cap, "\"");
    for (p = s ? s : ""; *p; p++) {
        if (*p == '"' || *p == '\\') { esc[0] = '\\'; esc[1] = *p; esc[2] = 0; }
        else if ((unsigned char)*p < 0x20) snprintf(esc, sizeof esc, "\\u%04x", *p);
        else { esc[0] = *p; esc[1] = 0; }
        append(buf, len, cap, esc);
    }
    append(buf, len, cap, "\"");
}

/* Keeps the net access control entries and returns them as a JSON array for export. */
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_loadWhiteList(JNIEnv *env, jclass c, jobjectArray maps, jstring pac) {
    entrylist l = {NULL, 0};
    size_t len = 0, cap = 64;
    char *buf = malloc(cap);
    int i, k;
    jstring r;
    if (!buf) return NULL;
    buf[0] = 0;
    read_maps(env, maps, &l);
    append(&buf, &len, &cap, "[");
    for (i = 0; i < l.n; i++) {
        if (i) append(&buf, &len, &cap, ",");
        append(&buf, &len, &cap, "{");
        for (k = 0; k < l.e[i].keys.n; k++) {
            if (k) append(&buf, &len, &cap, ",");
            json_str(&buf, &len, &cap, l.e[i].keys.v[k]);
            append(&buf, &len, &cap, ":");
            json_str(&buf, &len, &cap, l.e[i].vals.v[k]);
        }
        append(&buf, &len, &cap, "}");
    }
    append(&buf, &len, &cap, "]");
    pthread_mutex_lock(&lock);
    el_clear(&whitelist);
    whitelist = l;
    pthread_mutex_unlock(&lock);
    r = buf ? (*env)->NewStringUTF(env, buf) : NULL;
    free(buf);
    return r;
}

static char *base_name(const char *path) {
    const char *s = strrchr(path, '/');
    return strdup(s ? s + 1 : path);
}

/* Seals a file with the group EK into <home>/files/share and returns the new path. */
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_dataShareSend(JNIEnv *env, jclass c, jstring jpath) {
    char *path = jstr(env, jpath), *dir = NULL, *name = NULL, *out = NULL;
    size_t n = 0, m = 0;
    uint8_t *data = NULL, *sealed = NULL;
    jstring r = NULL;
    key_t_ key;
    if (!path) return NULL;
    data = read_file(path, &n);
    dir = files_path(env, "share");
    if (data && dir) {
        pthread_mutex_lock(&lock);
        key = ek_group;
        pthread_mutex_unlock(&lock);
        sealed = seal(&key, data, n, &m);
        memset(&key, 0, sizeof key);
        mkdir(dir, 0711);
        name = base_name(path);
        out = name ? path_join(dir, name) : NULL;
        if (sealed && out && write_file(out, sealed, m) == 0) r = (*env)->NewStringUTF(env, out);
    }
    free(path); free(dir); free(name); free(out); free(data); free(sealed);
    return r;
}

/* Opens a file sealed with the group EK into <home>/files/received; null when it does not open. */
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_dataShareReceive(JNIEnv *env, jclass c, jstring jpath) {
    char *path = jstr(env, jpath), *dir = NULL, *name = NULL, *out = NULL;
    size_t n = 0, m = 0;
    uint8_t *data = NULL, *opened = NULL;
    jstring r = NULL;
    key_t_ key;
    if (!path) return NULL;
    data = read_file(path, &n);
    dir = files_path(env, "received");
    if (data && dir) {
        pthread_mutex_lock(&lock);
        key = ek_group;
        pthread_mutex_unlock(&lock);
        opened = unseal(&key, data, n, &m);
        memset(&key, 0, sizeof key);
        mkdir(dir, 0700);
        name = base_name(path);
        out = name ? path_join(dir, name) : NULL;
        if (opened && out && write_file(out, opened, m) == 0) r = (*env)->NewStringUTF(env, out);
    }
    free(path); free(dir); free(name); free(out); free(data); free(opened);
    return r;
}

static int under(const char *path, const char *dir) {
    size_t n;
    if (!dir || !*dir) return 0;
    n = strlen(dir);
    while (n > 1 && dir[n - 1] == '/') n--;
    return strncmp(path, dir, n) == 0 && (path[n] == '/' || path[n] == 0);
}

/*
 * The normalized path ("." and ".." resolved, repeated slashes dropped). A path on external or
 * removable storage is refused (null) while that storage is not mounted or the policy does not
 * allow SD card storage.
 */
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_filteredPath(JNIEnv *env, jclass c, jstring jpath) {
    char *path = jstr(env, jpath), *out, *tok, *save = NULL, *copy;
    size_t len = 0;
    int external = 0, i, allowed = 0;
    jclass pc;
    jstring r;
    if (!path) return NULL;
    out = malloc(strlen(path) + 2);
    copy = strdup(path);
    if (!out || !copy) { free(path); free(out); free(copy); return NULL; }
    out[0] = 0;
    for (tok = strtok_r(copy, "/", &save); tok; tok = strtok_r(NULL, "/", &save)) {
        if (strcmp(tok, ".") == 0) continue;
        if (strcmp(tok, "..") == 0) {
            char *s = strrchr(out, '/');
            if (s) { *s = 0; len = (size_t)(s - out); }
            continue;
        }
        out[len++] = '/';
        strcpy(out + len, tok);
        len += strlen(tok);
    }
    if (len == 0) strcpy(out, "/");
    if (path[0] != '/') memmove(out, out + 1, strlen(out)); /* keep relative paths relative */
    pthread_mutex_lock(&lock);
    if (under(out, external_path)) external = 1;
    for (i = 0; i < removable_dirs.n; i++)
        if (under(out, removable_dirs.v[i])) external = 1;
    if (external && external_available) allowed = 1;
    pc = policy_class;
    pthread_mutex_unlock(&lock);
    if (external && allowed) {
        jmethodID m = pc ? (*env)->GetStaticMethodID(env, pc, "AllowSDCardStorage", "()Z") : NULL;
        allowed = m ? (*env)->CallStaticBooleanMethod(env, pc, m) : 0;
        if (clear_exception(env)) allowed = 0;
    }
    r = (!external || allowed) ? (*env)->NewStringUTF(env, out) : NULL;
    free(path); free(out); free(copy);
    return r;
}

/* App data buffers, with K0. */
JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_BuffEncrypt(JNIEnv *env, jclass c, jbyteArray b) {
    return seal_with(env, &k0, b, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_BuffDecrypt(JNIEnv *env, jclass c, jbyteArray b) {
    return seal_with(env, &k0, b, 1);
}

/* Buffers shared with the other apps of the workspace (clipboard, sharing), with the group EK. */
JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_ekBuffEncrypt(JNIEnv *env, jclass c, jbyteArray b) {
    return seal_with(env, &ek_group, b, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_ekBuffDecrypt(JNIEnv *env, jclass c, jbyteArray b) {
    return seal_with(env, &ek_group, b, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_ekEncrypt(JNIEnv *env, jclass c, jint id, jbyteArray b) {
    key_t_ *k = ek_by_id(id);
    return k ? seal_with(env, k, b, 0) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_ekDecrypt(JNIEnv *env, jclass c, jint id, jbyteArray b) {
    key_t_ *k = ek_by_id(id);
    return k ? seal_with(env, k, b, 1) : NULL;
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setCredEK(JNIEnv *env, jclass c, jbyteArray k) {
    set_key(env, &ek_cred, k);
}

static void remove_tree(const char *path) {
    DIR *d = opendir(path);
    struct dirent *e;
    if (d) {
        while ((e = readdir(d)) != NULL) {
            char *p;
            if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
            p = path_join(path, e->d_name);
            if (p) { remove_tree(p); free(p); }
        }
        closedir(d);
        rmdir(path);
    } else {
        unlink(path);
    }
}

static void clear_keys(void) {
    memset(&kek_online, 0, sizeof kek_online);
    memset(&kek_offline, 0, sizeof kek_offline);
    memset(&kek_group, 0, sizeof kek_group);
    memset(&ek_group, 0, sizeof ek_group);
    memset(&ek_bundle, 0, sizeof ek_bundle);
    memset(&ek_cred, 0, sizeof ek_cred);
    memset(&k0, 0, sizeof k0);
    pkcs5_iterations = 0;
    pkcs5_salt_len = 0;
}

/* Deletes the app's files (<home>/files) and drops every key held here. */
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_wipeFiles(JNIEnv *env, jclass c) {
    char *home = home_dir(env), *files = home ? path_join(home, "files") : NULL;
    if (files) {
        remove_tree(files);
        mkdir(files, 0700);
    }
    pthread_mutex_lock(&lock);
    clear_keys();
    pthread_mutex_unlock(&lock);
    free(files);
    free(home);
}

/* Keeps the assertion a gateway expects for host:port (the middle argument is the port). */
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_addGatewayAssertion(JNIEnv *env, jclass c, jstring jhost, jint port, jstring jassertion) {
    char *host = jstr(env, jhost), *assertion = jstr(env, jassertion), key[1024], *line;
    int i;
    if (!host || !assertion) { free(host); free(assertion); return -1; }
    snprintf(key, sizeof key, "%s:%d ", host, (int)port);
    line = malloc(strlen(key) + strlen(assertion) + 1);
    if (line) {
        strcpy(line, key);
        strcat(line, assertion);
        pthread_mutex_lock(&lock);
        for (i = 0; i < gateway_assertions.n; i++) {
            if (strncmp(gateway_assertions.v[i], key, strlen(key)) == 0) {
                sl_remove(&gateway_assertions, gateway_assertions.v[i]);
                break;
            }
        }
        sl_add(&gateway_assertions, line);
        pthread_mutex_unlock(&lock);
        free(line);
    }
    free(host);
    free(assertion);
    return line ? 0 : -1;
}

/* Nonzero only when a net access control entry for host:port allows untrusted certificates. */
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_allowUntrustedCert(JNIEnv *env, jclass c, jstring host, jint port) {
    return whitelist_value(env, host, port, "allow_untrusted_cert");
}

/* The "cred_inject" value of the net access control entry for host:port; 0 (none) otherwise. */
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_getCredInjectType(JNIEnv *env, jclass c, jstring host, jint port) {
    return whitelist_value(env, host, port, "cred_inject");
}

/* Drops what came from the agent's directory (EK messages) and the shared keys. */
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_delDirectoryAndKeys(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    sl_clear(&ek_msgs);
    set_str(&ek_domain, NULL);
    memset(&ek_group, 0, sizeof ek_group);
    memset(&kek_group, 0, sizeof kek_group);
    memset(&ek_cred, 0, sizeof ek_cred);
    pthread_mutex_unlock(&lock);
}

/* PKCS#7 / PKCS#12: not done by this stand-in; every call refuses. */
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7Sign(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7Verify(JNIEnv *env, jclass c, jstring a, jstring b) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7VerifyNoCert(JNIEnv *env, jclass c, jstring a) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7Encrypt(JNIEnv *env, jclass c, jstring a, jstring b) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7MsgEncrypt(JNIEnv *env, jclass c, jstring a, jobjectArray b) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7MsgDecrypt(JNIEnv *env, jclass c, jstring a, jstring b) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7clearMemKey(JNIEnv *env, jclass c) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7Init(JNIEnv *env, jclass c) {
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7GetInitKey(JNIEnv *env, jclass c, jint type) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs12Create(JNIEnv *env, jclass c, jstring a, jint b, jstring d, jint e) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs12Parse(JNIEnv *env, jclass c, jstring a, jstring b, jstring d) {
    return NULL;
}

/* Platform attributes: the log settings the policy hands over, then the environment. */
static int int_attr(JNIEnv *env, jstring jname, int def) {
    char *name = jstr(env, jname);
    const char *v = NULL;
    int i, r = def;
    if (!name) return def;
    pthread_mutex_lock(&lock);
    for (i = 0; i < attr_names.n; i++)
        if (strcmp(attr_names.v[i], name) == 0) { v = attr_vals.v[i]; break; }
    if (v) r = truthy(v);
    pthread_mutex_unlock(&lock);
    if (!v && (v = getenv(name)) != NULL) r = truthy(v);
    free(name);
    return r;
}

JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_getIntAttr__Ljava_lang_String_2(JNIEnv *env, jclass c, jstring name) {
    return int_attr(env, name, 0);
}

JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_getIntAttr__Ljava_lang_String_2I(JNIEnv *env, jclass c, jstring name, jint def) {
    return int_attr(env, name, def);
}

JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_getHomeDir(JNIEnv *env, jclass c) {
    char *home = home_dir(env);
    jstring r = home ? (*env)->NewStringUTF(env, home) : NULL;
    free(home);
    return r;
}

JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_jniLog(JNIEnv *env, jclass c, jstring jtag, jstring jmsg) {
    char *tag = jstr(env, jtag), *msg = jstr(env, jmsg);
    write_log(env, tag, msg);
    free(tag);
    free(msg);
}

JNIEXPORT jboolean JNICALL Java_com_brivefen_wrap_NativeUtility_jniSendCurrentLogToo(JNIEnv *env, jclass c, jboolean send) {
    int previous;
    pthread_mutex_lock(&lock);
    previous = send_current_log;
    send_current_log = send ? 1 : 0;
    pthread_mutex_unlock(&lock);
    return previous ? JNI_TRUE : JNI_FALSE;
}

/*
 * Sends the kept logs (crash log, previous log, and the current one when asked) with a short
 * report to the URL, through CCAPI.saveLogsSpace / doSendFile. Returns the number of files sent.
 */
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_jniMaybeSendLogs(JNIEnv *env, jclass c, jstring jurl, jstring jsummary, jstring jdescription) {
    static const char *names[] = {"report.txt", "crash.log", "wrap.log.1", "wrap.log"};
    char *url = jstr(env, jurl), *summary = jstr(env, jsummary), *desc = jstr(env, jdescription);
    char *dir = log_dir(env), *paths[4] = {NULL, NULL, NULL, NULL};
    jclass ccapi;
    jmethodID space, send;
    long total = 0;
    int i, count = 0, current;
    struct stat st;
    if (!url || !*url || !dir) goto done;
    pthread_mutex_lock(&lock);
    current = send_current_log;
    pthread_mutex_unlock(&lock);
    for (i = 0; i < 4; i++) {
        if (i == 3 && !current) break;
        paths[i] = path_join(dir, names[i]);
    }
    if (paths[0]) {
        FILE *f = fopen(paths[0], "w");
        if (f) {
            fprintf(f, "summary: %s\ndescription: %s\n", summary ? summary : "", desc ? desc : "");
            fclose(f);
        }
    }
    for (i = 0; i < 4; i++) {
        if (paths[i] && stat(paths[i], &st) == 0) total += (long)st.st_size + 512;
        else { free(paths[i]); paths[i] = NULL; }
    }
    ccapi = (*env)->FindClass(env, "com/brivefen/wrap/CCAPI");
    if (!ccapi) { clear_exception(env); goto done; }
    space = (*env)->GetStaticMethodID(env, ccapi, "saveLogsSpace", "(I)V");
    send = (*env)->GetStaticMethodID(env, ccapi, "doSendFile", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (!space || !send) { clear_exception(env); goto done; }
    (*env)->CallStaticVoidMethod(env, ccapi, space, (jint)total);
    if (clear_exception(env)) goto done;
    for (i = 0; i < 4; i++) {
        if (!paths[i]) continue;
        jstring jp = (*env)->NewStringUTF(env, paths[i]);
        (*env)->CallStaticIntMethod(env, ccapi, send, jp, jurl);
        if (!clear_exception(env)) count++;
        if (jp) (*env)->DeleteLocalRef(env, jp);
    }
    (*env)->CallStaticIntMethod(env, ccapi, send, NULL, jurl);
    if (clear_exception(env)) count = 0;
done:
    for (i = 0; i < 4; i++) free(paths[i]);
    free(url); free(summary); free(desc); free(dir);
    return count;
}

/* Takes the log settings of the policy as platform attributes. Returns how many there are. */
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_jniUpdateLogSettings(JNIEnv *env, jclass c, jobject settings) {
    jobjectArray maps;
    entrylist l = {NULL, 0};
    int n = 0;
    jclass mapc = (*env)->FindClass(env, "java/util/Map");
    if (!mapc || !settings) { clear_exception(env); return 0; }
    maps = (*env)->NewObjectArray(env, 1, mapc, settings);
    if (!maps) { clear_exception(env); return 0; }
    read_maps(env, maps, &l);
    pthread_mutex_lock(&lock);
    sl_clear(&attr_names);
    sl_clear(&attr_vals);
    if (l.n == 1) {
        int i;
        for (i = 0; i < l.e[0].keys.n; i++) {
            sl_add(&attr_names, l.e[0].keys.v[i]);
            sl_add(&attr_vals, l.e[0].vals.v[i]);
        }
        n = l.e[0].keys.n;
    }
    pthread_mutex_unlock(&lock);
    el_clear(&l);
    return n;
}

/* Keeps the current log as the crash log, so the next send carries it. */
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_jniMarkLogsForCrash(JNIEnv *env, jclass c) {
    char *dir = log_dir(env), *cur, *crash;
    if (!dir) return;
    cur = path_join(dir, "wrap.log");
    crash = path_join(dir, "crash.log");
    if (cur && crash) rename(cur, crash);
    free(cur);
    free(crash);
    free(dir);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    int i;
    for (i = 0; i < 256; i++) INV_SBOX[SBOX[i]] = (uint8_t)i;
    return JNI_VERSION_1_6;
}
