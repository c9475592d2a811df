/* JNI side of SrtNative: an SRT caller in live mode over libsrt; the handle is the SRT socket. */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <srt/srt.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    srt_startup();
    return JNI_VERSION_1_6;
}

/* Splits srt://host:port?streamid=...&latency=... into its parts; the latency stays -1 when absent. */
static int parse(const char *url, char *host, char *port, char *streamid, int *latency) {
    if (strncmp(url, "srt://", 6) != 0) return 0;
    const char *start = url + 6, *colon = strchr(start, ':'), *query = strchr(start, '?');
    if (colon == NULL || (query != NULL && colon > query) || colon - start >= 256) return 0;
    memcpy(host, start, colon - start);
    host[colon - start] = 0;
    size_t portLength = query ? (size_t) (query - colon - 1) : strlen(colon + 1);
    if (portLength == 0 || portLength >= 16) return 0;
    memcpy(port, colon + 1, portLength);
    port[portLength] = 0;
    streamid[0] = 0;
    *latency = -1;
    for (const char *p = query; p != NULL && *p; ) {
        p++;
        const char *end = strchr(p, '&');
        size_t length = end ? (size_t) (end - p) : strlen(p);
        if (strncmp(p, "streamid=", 9) == 0 && length - 9 < 512) {
            memcpy(streamid, p + 9, length - 9);
            streamid[length - 9] = 0;
        } else if (strncmp(p, "latency=", 8) == 0) {
            *latency = atoi(p + 8);
        }
        p = end;
    }
    return 1;
}

/* Connects as a caller; the flag tells whether this side sends. Returns 0 when the link can't be made. */
JNIEXPORT jlong JNICALL Java_br_com_pelbevan_srtaudio_SrtNative_open(JNIEnv *env, jclass type, jstring uri, jboolean sender) {
    char host[256], port[16], streamid[512];
    int latency;
    const char *url = (*env)->GetStringUTFChars(env, uri, NULL);
    int valid = parse(url, host, port, streamid, &latency);
    (*env)->ReleaseStringUTFChars(env, uri, url);
    if (!valid) return 0;
    struct addrinfo hints = {0}, *address;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, port, &hints, &address) != 0) return 0;
    SRTSOCKET socket = srt_create_socket();
    int live = SRTT_LIVE, sending = sender ? 1 : 0;
    srt_setsockflag(socket, SRTO_TRANSTYPE, &live, sizeof live);
    srt_setsockflag(socket, SRTO_SENDER, &sending, sizeof sending);
    if (streamid[0]) srt_setsockflag(socket, SRTO_STREAMID, streamid, (int) strlen(streamid));
    if (latency >= 0) srt_setsockflag(socket, SRTO_LATENCY, &latency, sizeof latency);
    int result = srt_connect(socket, address->ai_addr, (int) address->ai_addrlen);
    freeaddrinfo(address);
    if (result == SRT_ERROR) {
        srt_close(socket);
        return 0;
    }
    return socket;
}

JNIEXPORT jint JNICALL Java_br_com_pelbevan_srtaudio_SrtNative_write(JNIEnv *env, jclass type, jlong handle, jbyteArray data, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int sent = srt_sendmsg2((SRTSOCKET) handle, (const char *) bytes, length, NULL);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return sent;
}

/* Blocks until one message arrives; 0 or less once the link is broken or shut down. */
JNIEXPORT jint JNICALL Java_br_com_pelbevan_srtaudio_SrtNative_read(JNIEnv *env, jclass type, jlong handle, jbyteArray buffer) {
    jsize size = (*env)->GetArrayLength(env, buffer);
    char *bytes = malloc(size > 0 ? size : 1);
    int received = srt_recvmsg((SRTSOCKET) handle, bytes, size);
    if (received > 0) (*env)->SetByteArrayRegion(env, buffer, 0, received, (const jbyte *) bytes);
    free(bytes);
    return received;
}

/* Closing the socket wakes whatever thread is blocked in read or write on it. */
JNIEXPORT void JNICALL Java_br_com_pelbevan_srtaudio_SrtNative_shutdown(JNIEnv *env, jclass type, jlong handle) {
    srt_close((SRTSOCKET) handle);
}

JNIEXPORT void JNICALL Java_br_com_pelbevan_srtaudio_SrtNative_destroy(JNIEnv *env, jclass type, jlong handle) {
    srt_close((SRTSOCKET) handle);
}
