/*
 * Round-trips audio frames through MPEG-TS muxers and the LinkTs demuxer, and checks that the
 * listener gets back the same frames with the right format. Each test builds a byte stream with
 * LinkTs.Muxer or TsAudio.Muxer. It feeds that stream to a fresh LinkTs.Demuxer in one piece, in
 * odd-sized pieces, or with one packet cut out, then compares the collected frames with the
 * original payloads. The listener fills two lists per test instance: one with each frame's bytes,
 * and one with a summary of codec, rate, channels and pre-skip, which the assertions read
 * afterwards.
 */
package br.com.pelbevan.srtaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class MpegTsTest {
    /**
     * frames and formats grow in step, one entry each per listener call, and start empty for every
     * test because JUnit makes a new instance per test.
     */
    private final List<byte[]> frames = new ArrayList<>();
    private final List<String> formats = new ArrayList<>();
    /**
     * endTrim is not recorded; a format entry reads, for example, "Opus 48000 1 312".
     */
    private final LinkTs.Listener listener = (data, opus, rate, channels, preSkip, endTrim) -> {
        frames.add(data);
        formats.add((opus ? "Opus" : "AAC") + " " + rate + " " + channels + " " + preSkip);
    };

    private static List<byte[]> payloads(int count, int largest) {
        // The fixed seed gives the same payloads on every run, so any failure repeats exactly.
        Random random = new Random(7);
        List<byte[]> payloads = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Sizes run from 1 to largest and are never empty; with largest 700 one payload can
            // span several 188-byte packets.
            byte[] payload = new byte[1 + random.nextInt(largest)];
            random.nextBytes(payload);
            payloads.add(payload);
        }
        return payloads;
    }

    private static byte[] opusStream(List<byte[]> payloads) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        LinkTs.Muxer muxer = new LinkTs.Muxer(ts -> out.write(ts, 0, ts.length));
        payloads.forEach(muxer::opus);
        return out.toByteArray();
    }

    private void assertFrames(List<byte[]> expected) {
        assertEquals(expected.size(), frames.size());
        for (int index = 0; index < expected.size(); index++) assertArrayEquals(expected.get(index), frames.get(index));
    }

    @Test
    public void opusFramesComeBackWithPreSkipOnTheFirstOnly() {
        List<byte[]> payloads = payloads(12, 700);
        byte[] stream = opusStream(payloads);
        new LinkTs.Demuxer().accept(stream, stream.length, listener);
        // The last PES is emitted once its declared length is complete, so nothing waits.
        assertFrames(payloads);
        assertEquals("Opus 48000 1 312", formats.get(0));
        for (String format : formats.subList(1, formats.size())) assertEquals("Opus 48000 1 0", format);
    }

    @Test
    public void aacFramesFromTsAudioComeBackAsAac() {
        List<byte[]> payloads = payloads(45, 760);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TsAudio.Muxer muxer = new TsAudio.Muxer();
        for (byte[] payload : payloads) muxer.frame(payload, ts -> out.write(ts, 0, ts.length));
        byte[] stream = out.toByteArray();
        new LinkTs.Demuxer().accept(stream, stream.length, listener);
        assertFrames(payloads);
        assertTrue(formats.stream().allMatch("AAC 48000 1 0"::equals));
    }

    @Test
    public void oddSizedPiecesGiveTheSameFrames() {
        List<byte[]> payloads = payloads(12, 700);
        byte[] stream = opusStream(payloads);
        LinkTs.Demuxer demuxer = new LinkTs.Demuxer();
        // Piece sizes go 1, 4, 13, 40, 121, 364, 291 and so on (times three, modulo 401, plus
        // one), so they stay between 1 and 401 and cut packets and headers at ever-changing
        // offsets.
        for (int start = 0, piece = 1; start < stream.length; start += piece, piece = piece * 3 % 401 + 1) {
            byte[] part = Arrays.copyOfRange(stream, start, Math.min(stream.length, start + piece));
            demuxer.accept(part, part.length, listener);
        }
        assertFrames(payloads);
    }

    @Test
    public void lostPacketDropsOnlyTheBrokenFrame() {
        List<byte[]> payloads = payloads(12, 700);
        // A 600-byte frame cannot fit in one 188-byte packet, so it is sure to have the second
        // packet that is removed below.
        payloads.set(6, new byte[600]);
        byte[] stream = opusStream(payloads);
        // Frame 6 starts in the packet after frame 5's last one; its second packet is lost.
        List<byte[]> before = new ArrayList<>(payloads.subList(0, 6));
        // Counts the packets a fresh muxer emits for frames 0 to 5, assuming the full stream
        // begins with those same packets, and adds one for frame 6's first packet.
        int packets = opusStream(before).length / 188 + 1;
        ByteArrayOutputStream damaged = new ByteArrayOutputStream();
        damaged.write(stream, 0, packets * 188);
        // Copies everything after the dropped packet, so the demuxer sees a gap of exactly one
        // 188-byte packet.
        damaged.write(stream, (packets + 1) * 188, stream.length - (packets + 1) * 188);
        new LinkTs.Demuxer().accept(damaged.toByteArray(), damaged.size(), listener);
        List<byte[]> expected = new ArrayList<>(payloads);
        expected.remove(6);
        assertFrames(expected);
    }
}
