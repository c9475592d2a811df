/*
 * Declares JNI entry points into the pelbevan_opus library, loaded at class initialization, for
 * creating, using and closing encoder and decoder handles.
 */
package br.com.pelbevan.srtaudio;

public final class NativeOpus {
    static {
        System.loadLibrary("pelbevan_opus");
    }

    public static native long encoder(int bitrate);
    public static native byte[] encode(long handle, byte[] pcm);
    public static native void closeEncoder(long handle);
    public static native long decoder(int channels);
    public static native byte[] decode(long handle, byte[] encoded, int channels);
    public static native void closeDecoder(long handle);
}
