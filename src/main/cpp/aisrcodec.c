/* libaisrcodec: the JNI bridge of Codecs.kt to Debian's libopus and libcodec2. 8 kHz mono,
 * 20 ms frames of 160 samples; Opus at a constant 24 kbit/s gives 60 bytes a frame, Codec2 3200
 * gives 8 (Reflektor.rahmenLaenge). The handles that Kotlin keeps are the codec pointers. */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>
#include <codec2/codec2.h>

#define SR 8000
#define RAHMEN 160
#define MAX_WERTE 960 /* 120 ms, the longest Opus frame */
#define F(name) Java_org_syrenor_aisr_Codecs_##name
#define ZEIGER(typ, h) ((typ *)(intptr_t)(h))

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int n) {
    if (n < 0) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)b);
    return a;
}

static jshortArray werte(JNIEnv *env, const short *s, int n) {
    if (n < 0) return NULL;
    jshortArray a = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, a, 0, n, s);
    return a;
}

/* One frame of input, cut or padded with silence to 160 samples. */
static void rahmen(JNIEnv *env, jshortArray pcm, short *in) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    for (int i = n; i < RAHMEN; i++) in[i] = 0;
    (*env)->GetShortArrayRegion(env, pcm, 0, n < RAHMEN ? n : RAHMEN, in);
}

JNIEXPORT jlong JNICALL F(opusEncInit)(JNIEnv *env, jobject self) {
    int err;
    OpusEncoder *e = opus_encoder_create(SR, 1, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK) return 0;
    opus_encoder_ctl(e, OPUS_SET_BITRATE(24000));
    opus_encoder_ctl(e, OPUS_SET_VBR(0));
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL F(opusFreeEnc)(JNIEnv *env, jobject self, jlong h) {
    opus_encoder_destroy(ZEIGER(OpusEncoder, h));
}

JNIEXPORT jbyteArray JNICALL F(opusEncode)(JNIEnv *env, jobject self, jlong h, jshortArray pcm) {
    short in[RAHMEN];
    unsigned char out[400];
    rahmen(env, pcm, in);
    return bytes(env, out, opus_encode(ZEIGER(OpusEncoder, h), in, RAHMEN, out, sizeof out));
}

JNIEXPORT jlong JNICALL F(opusDecInit)(JNIEnv *env, jobject self) {
    int err;
    OpusDecoder *d = opus_decoder_create(SR, 1, &err);
    return err == OPUS_OK ? (jlong)(intptr_t)d : 0;
}

JNIEXPORT void JNICALL F(opusFreeDec)(JNIEnv *env, jobject self, jlong h) {
    opus_decoder_destroy(ZEIGER(OpusDecoder, h));
}

JNIEXPORT jshortArray JNICALL F(opusDecode)(JNIEnv *env, jobject self, jlong h, jbyteArray data) {
    short out[MAX_WERTE];
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    int m = opus_decode(ZEIGER(OpusDecoder, h), (const unsigned char *)b, n, out, MAX_WERTE, 0);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return werte(env, out, m);
}

JNIEXPORT jlong JNICALL F(c2Init)(JNIEnv *env, jobject self) {
    return (jlong)(intptr_t)codec2_create(CODEC2_MODE_3200);
}

JNIEXPORT void JNICALL F(c2Free)(JNIEnv *env, jobject self, jlong h) {
    codec2_destroy(ZEIGER(struct CODEC2, h));
}

JNIEXPORT jbyteArray JNICALL F(c2Encode)(JNIEnv *env, jobject self, jlong h, jshortArray pcm) {
    short in[RAHMEN];
    unsigned char out[8];
    rahmen(env, pcm, in);
    codec2_encode(ZEIGER(struct CODEC2, h), out, in);
    return bytes(env, out, sizeof out);
}

JNIEXPORT jshortArray JNICALL F(c2Decode)(JNIEnv *env, jobject self, jlong h, jbyteArray data) {
    unsigned char in[8] = {0};
    short out[RAHMEN];
    jsize n = (*env)->GetArrayLength(env, data);
    (*env)->GetByteArrayRegion(env, data, 0, n < 8 ? n : 8, (jbyte *)in);
    codec2_decode(ZEIGER(struct CODEC2, h), out, in);
    return werte(env, out, RAHMEN);
}
