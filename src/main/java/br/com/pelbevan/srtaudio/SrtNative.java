/*
 * Loads the srt_audio native library when the class initializes and exposes static native calls
 * that share an opaque long handle from open.
 */
package br.com.pelbevan.srtaudio;

/** Thin JNI boundary around the native SRT library. */
public final class SrtNative {
    static {
        System.loadLibrary("srt_audio");
    }
    private SrtNative() {}

    public static native long open(String url, boolean sender);
    public static native int write(long handle, byte[] data, int length);
    public static native int read(long handle, byte[] buffer);
    public static native void shutdown(long handle);
    public static native void destroy(long handle);
}
