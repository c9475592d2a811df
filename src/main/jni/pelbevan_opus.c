/* JNI side of NativeOpus: 48 kHz Opus over libopus, PCM as 16-bit little-endian bytes. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <opus/opus.h>

#define RATE 48000
/* 120 ms at 48 kHz, the longest frame one Opus packet may hold. */
#define MAX_FRAME 5760
#define MAX_PACKET 4000

static void fail(JNIEnv *env, const char *what, int error) {
    char text[160];
    snprintf(text, sizeof text, "Opus %s: %s", what, opus_strerror(error));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), text);
}

JNIEXPORT jlong JNICALL Java_br_com_pelbevan_srtaudio_NativeOpus_encoder(JNIEnv *env, jclass type, jint bitrate) {
    int error;
    OpusEncoder *encoder = opus_encoder_create(RATE, 1, OPUS_APPLICATION_AUDIO, &error);
    if (error != OPUS_OK) {
        fail(env, "encoder", error);
        return 0;
    }
    opus_encoder_ctl(encoder, OPUS_SET_BITRATE(bitrate));
    return (jlong) (intptr_t) encoder;
}

/* One frame of mono PCM in (20 ms is 960 samples), one Opus packet out. */
JNIEXPORT jbyteArray JNICALL Java_br_com_pelbevan_srtaudio_NativeOpus_encode(JNIEnv *env, jclass type, jlong handle, jbyteArray pcm) {
    jsize size = (*env)->GetArrayLength(env, pcm);
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    int samples = size / 2;
    opus_int16 *input = malloc(sizeof(opus_int16) * (samples > 0 ? samples : 1));
    for (int i = 0; i < samples; i++)
        input[i] = (opus_int16) ((uint8_t) bytes[2 * i] | (uint8_t) bytes[2 * i + 1] << 8);
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
    unsigned char packet[MAX_PACKET];
    int length = opus_encode((OpusEncoder *) (intptr_t) handle, input, samples, packet, MAX_PACKET);
    free(input);
    if (length < 0) {
        fail(env, "encode", length);
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, out, 0, length, (const jbyte *) packet);
    return out;
}

JNIEXPORT void JNICALL Java_br_com_pelbevan_srtaudio_NativeOpus_closeEncoder(JNIEnv *env, jclass type, jlong handle) {
    if (handle != 0) opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

/* The caller hands the channel count of the stream it is about to decode. */
JNIEXPORT jlong JNICALL Java_br_com_pelbevan_srtaudio_NativeOpus_decoder(JNIEnv *env, jclass type, jint channels) {
    int error;
    OpusDecoder *decoder = opus_decoder_create(RATE, channels, &error);
    if (error != OPUS_OK) {
        fail(env, "decoder", error);
        return 0;
    }
    return (jlong) (intptr_t) decoder;
}

/* Decodes the whole packet; returns interleaved 16-bit little-endian PCM for the channel count. */
JNIEXPORT jbyteArray JNICALL Java_br_com_pelbevan_srtaudio_NativeOpus_decode(JNIEnv *env, jclass type, jlong handle, jbyteArray encoded, jint channels) {
    jsize size = (*env)->GetArrayLength(env, encoded);
    jbyte *packet = (*env)->GetByteArrayElements(env, encoded, NULL);
    opus_int16 *pcm = malloc(sizeof(opus_int16) * MAX_FRAME * channels);
    int samples = opus_decode((OpusDecoder *) (intptr_t) handle, (const unsigned char *) packet, size, pcm, MAX_FRAME, 0);
    (*env)->ReleaseByteArrayElements(env, encoded, packet, JNI_ABORT);
    if (samples < 0) {
        free(pcm);
        fail(env, "decode", samples);
        return NULL;
    }
    int count = samples * channels;
    jbyteArray out = (*env)->NewByteArray(env, count * 2);
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    for (int i = 0; i < count; i++) {
        bytes[2 * i] = (jbyte) (pcm[i] & 0xff);
        bytes[2 * i + 1] = (jbyte) ((pcm[i] >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, out, bytes, 0);
    free(pcm);
    return out;
}

JNIEXPORT void JNICALL Java_br_com_pelbevan_srtaudio_NativeOpus_closeDecoder(JNIEnv *env, jclass type, jlong handle) {
    if (handle != 0) opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
}
