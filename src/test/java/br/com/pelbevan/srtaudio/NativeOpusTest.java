/*
 * Encodes fifty frames of a generated tone with NativeOpus and decodes each packet with both a
 * mono and a stereo decoder. It then checks that the mono output keeps the tone's frequency and
 * level. The native handles are plain longs, and each one is closed once the loop ends.
 */
package br.com.pelbevan.srtaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeOpusTest {
    @Test
    public void toneSurvivesEncodeAndDecodeForEachChannelCount() {
        long encoder = NativeOpus.encoder(96000);
        long mono = NativeOpus.decoder(1);
        long stereo = NativeOpus.decoder(2);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        byte[] frame = new byte[1920];
        for (int index = 0; index < 50; index++) {
            // The tone's start advances by 960 per frame, so consecutive frames continue one
            // another rather than restarting the wave.
            Host.tone(frame, 0, frame.length, index * 960L);
            byte[] packet = NativeOpus.encode(encoder, frame);
            assertTrue(packet.length > 0 && packet.length < frame.length);
            byte[] pcm = NativeOpus.decode(mono, packet, 1);
            assertEquals(1920, pcm.length);
            // The stereo decode of the same packet gives twice the mono byte count; only its
            // length is checked, while the mono output is kept for the analysis below.
            assertEquals(3840, NativeOpus.decode(stereo, packet, 2).length);
            decoded.write(pcm, 0, pcm.length);
        }
        NativeOpus.closeEncoder(encoder);
        NativeOpus.closeDecoder(mono);
        NativeOpus.closeDecoder(stereo);
        // The codec's start-up delay lies in the first frames; the last half second is steady.
        byte[] all = decoded.toByteArray();
        byte[] steady = Arrays.copyOfRange(all, all.length / 2, all.length);
        assertEquals(1000, Host.frequency(steady), 10);
        assertEquals(8192, Host.peak(steady), 1200);
    }
}
