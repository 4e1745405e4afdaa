/* Stand-in for the reader maker's native library libgfp_v30_for_android (GfpVerifyWell's natives but FPGetFeature).
   Packet: 55 AA cmd p1 p2 p3 lenHi lenLo data... sum (low 8 bits of the sum of all bytes before it).
   Features and templates are 256 bytes, passed as hex strings. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#define F(r, n) JNIEXPORT r JNICALL Java_com_zenvozo_verify_GfpVerifyWell_##n

static jbyte sum(const jbyte *p, int n) { int s = 0; while (n-- > 0) s += *p++; return (jbyte) s; }

static int unhex(JNIEnv *e, jstring s, unsigned char **out) {
    const char *c = (*e)->GetStringUTFChars(e, s, 0);
    int n = strlen(c) / 2, x, i;
    *out = calloc(n + 256, 1); /* zero tail: a short feature never reads past the end */
    for (i = 0; i < n; i++) { sscanf(c + 2 * i, "%2x", &x); (*out)[i] = x; }
    (*e)->ReleaseStringUTFChars(e, s, c);
    return n;
}

static jstring tohex(JNIEnv *e, const unsigned char *b, int n) {
    char *c = malloc(2 * n + 1);
    int i;
    for (i = 0; i < n; i++) sprintf(c + 2 * i, "%02X", b[i]);
    c[2 * n] = 0;
    jstring r = (*e)->NewStringUTF(e, c);
    free(c);
    return r;
}

/* share of equal bytes, 0-100 */
static int score(const unsigned char *a, const unsigned char *b, int n) {
    int s = 0, i;
    for (i = 0; i < n; i++) s += a[i] == b[i];
    return n ? 100 * s / n : 0;
}

F(jbyte, FPCheckSum)(JNIEnv *e, jobject o, jbyteArray v, jint i, jint n) {
    jbyte *p = (*e)->GetByteArrayElements(e, v, 0), s = sum(p + i, n);
    (*e)->ReleaseByteArrayElements(e, v, p, JNI_ABORT);
    return s;
}

F(jbyteArray, FPPackData)(JNIEnv *e, jobject o, jbyte c, jbyte p1, jbyte p2, jbyte p3, jbyteArray v, jint n) {
    jbyte *b = malloc(n + 9);
    jbyteArray r = (*e)->NewByteArray(e, n + 9);
    b[0] = 0x55; b[1] = (jbyte) 0xAA; b[2] = c; b[3] = p1; b[4] = p2; b[5] = p3; b[6] = n >> 8; b[7] = n;
    if (n) (*e)->GetByteArrayRegion(e, v, 0, n, b + 8);
    b[n + 8] = sum(b, n + 8);
    (*e)->SetByteArrayRegion(e, r, 0, n + 9, b);
    free(b);
    return r;
}

/* whole packet length from its first 8 bytes, -1 when they are no header */
F(jint, FPGetDataLen)(JNIEnv *e, jobject o, jbyteArray v) {
    jbyte h[8];
    if ((*e)->GetArrayLength(e, v) < 8) return -1;
    (*e)->GetByteArrayRegion(e, v, 0, 8, h);
    if (h[0] != 0x55 || h[1] != (jbyte) 0xAA) return -1;
    return 9 + ((h[6] & 0xFF) << 8 | (h[7] & 0xFF));
}

F(jint, FPOneMatch)(JNIEnv *e, jobject o, jstring a, jstring b, jint level) {
    unsigned char *x, *y;
    int n = unhex(e, a, &x), m = unhex(e, b, &y), s = score(x, y, n < m ? n : m);
    free(x); free(y);
    return s < level ? 0 : s;
}

/* best of cnt templates against the feature: its index in mi[0] (-1: none), its score returned */
F(jint, FPSearchMatch)(JNIEnv *e, jobject o, jint cnt, jstring tpt, jstring ftr, jintArray mi) {
    unsigned char *t, *f;
    int n = unhex(e, tpt, &t) / 256, best = 0, at = -1, i, s;
    unhex(e, ftr, &f);
    for (i = 0; i < cnt && i < n; i++)
        if ((s = score(t + 256 * i, f, 256)) > best) best = s, at = i;
    (*e)->SetIntArrayRegion(e, mi, 0, 1, &at);
    free(t); free(f);
    return best;
}

/* byte-wise majority (bit by bit: where two bytes agree, that byte) */
F(jstring, FPGetTemplate)(JNIEnv *e, jobject o, jstring a, jstring b, jstring c) {
    unsigned char *x, *y, *z;
    int n = unhex(e, a, &x), i;
    unhex(e, b, &y); unhex(e, c, &z);
    for (i = 0; i < n; i++) x[i] = (x[i] & y[i]) | (x[i] & z[i]) | (y[i] & z[i]);
    jstring r = tohex(e, x, n);
    free(x); free(y); free(z);
    return r;
}

static void le(unsigned char *p, int v) { int i; for (i = 0; i < 4; i++) p[i] = v >> 8 * i; }

/* BMP file and info header + 256-grey palette of an 8-bit image 256 wide; negative height: rows top first */
F(jstring, FPGetBmpHeader)(JNIEnv *e, jobject o, jint h) {
    unsigned char b[1078] = {'B', 'M'};
    int i;
    le(b + 2, 1078 + 256 * h); le(b + 10, 1078); le(b + 14, 40); le(b + 18, 256); le(b + 22, -h);
    b[26] = 1; b[28] = 8; le(b + 34, 256 * h); le(b + 46, 256);
    for (i = 0; i < 256; i++) memset(b + 54 + 4 * i, i, 3);
    return tohex(e, b, 1078);
}
