/*
 * Holds the version name and build number that UpdateUi displays and compares against the
 * manifest.
 */
package br.com.pelbevan.srtaudio;

public final class UpdateVersion {
    public static final String NAME = "1.1.0";
    public static final int BUILD = 2;
}
