/*
 * Packs Opus frames into an MPEG transport stream and parses such a stream back into Opus or ADTS
 * AAC frames. Muxer wraps each frame in an Opus control header, a PES packet with a PTS, and
 * 188-byte packets on PID 0x101, repeating PAT and PMT on the first of every five calls, and
 * passes each call's bytes to a Sink. Demuxer buffers arbitrary chunks, learns the PMT PID from
 * the PAT and the audio PID and codec from the PMT, rebuilds PES packets from continuity counters
 * and reports each frame to a Listener.
 */
package br.com.pelbevan.srtaudio;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class LinkTs {
    public interface Sink { void write(byte[] ts); }
    /**
     * For AAC, channels carries the ADTS channel configuration, and preSkip and endTrim are 0.
     */
    public interface Listener { void frame(byte[] data, boolean opus, int sampleRate, int channels, int preSkip, int endTrim); }

    // CRC-32 (polynomial 0x04C11DB7, MSB first, initial value all ones) as used by PSI sections.
    private static int crc(byte[] data) {
        int crc = -1;
        for (byte b : data) {
            crc ^= (b & 0xff) << 24;
            // Shifts left and XORs the polynomial whenever the top bit was set; there is no
            // reflection and no final XOR.
            for (int bit = 0; bit < 8; bit++) crc = (crc < 0 ? 0x04C11DB7 : 0) ^ crc << 1;
        }
        return crc;
    }

    // Appends the big-endian CRC to a section body.
    private static byte[] section(byte[] data) {
        byte[] out = Arrays.copyOf(data, data.length + 4);
        int crc = crc(data);
        // Shifts of 24, 16, 8 and 0 put the most significant byte first.
        for (int i = 0; i < 4; i++) out[data.length + i] = (byte) (crc >> 24 - i * 8);
        return out;
    }

    public static final class Muxer {
        private final Sink sink;
        /**
         * cc holds continuity counters indexed by ci: 0 for PAT, 1 for PMT, 2 for audio. samples
         * counts 48 kHz samples, advanced by 960 per frame.
         */
        private final int[] cc = new int[3]; private int frames; private long samples;
        public Muxer(Sink sink) { this.sink = sink; }

        /**
         * Writes one frame's worth of TS packets to the sink; each call is assumed to carry 960
         * samples.
         */
        public void opus(byte[] opus) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every fifth frame: PAT (program 1 on PMT PID 0x100) and PMT (PCR and Opus on 0x101, one channel).
            if (frames++ % 5 == 0) { psi(out, 0x000, section(new byte[]{0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, 0x00, 0x01, (byte) 0xe1, 0x00}), 0);
                psi(out, 0x100, section(new byte[]{0x02, (byte) 0xb0, 0x1c, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00, (byte) 0xe1, 0x01, (byte) 0xf0, 0x00,
                        0x06, (byte) 0xe1, 0x01, (byte) 0xf0, 0x0a, 0x05, 0x04, 'O', 'p', 'u', 's', 0x7f, 0x02, (byte) 0x80, 0x01}), 1); }
            // Only the first call sees samples at zero.
            boolean first = samples == 0;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The 0x10 bit marks the two pre-skip bytes added below, which Demuxer reads under
            // flag 16.
            body.write(0x7f); body.write(first ? 0xf0 : 0xe0);
            int n = opus.length;
            // The size is a run of 255s plus a remainder, so 300 bytes becomes 255, 45 and exactly
            // 255 becomes 255, 0.
            while (n >= 255) { body.write(255); n -= 255; }
            body.write(n);
            if (first) { body.write(0x01); body.write(0x38); }
            body.write(opus, 0, opus.length);
            byte[] raw = body.toByteArray();
            // Converts to the 90 kHz clock: on the third call samples is 1920, giving PTS 3600.
            long pts = samples * 90000 / 48000;
            byte[] pes = new byte[14 + raw.length];
            pes[2] = 1; pes[3] = (byte) 0xbd;
            // The length counts the 3 header bytes, 5 PTS bytes and the payload after byte 5.
            int pesLen = 8 + raw.length; pes[4] = (byte) (pesLen >> 8); pes[5] = (byte) pesLen;
            pes[6] = (byte) 0x80; pes[7] = (byte) 0x80; pes[8] = 5;
            // Splits the 33-bit PTS into 3, 15 and 15 bits, each group followed by a marker bit.
            pes[9] = (byte) (0x21 | ((pts >> 29) & 0x0e)); pes[10] = (byte) (pts >> 22);
            pes[11] = (byte) (0x01 | ((pts >> 14) & 0xfe)); pes[12] = (byte) (pts >> 7);
            pes[13] = (byte) (0x01 | ((pts << 1) & 0xfe));
            System.arraycopy(raw, 0, pes, 14, raw.length);
            // Passing pts makes the first packet carry a PCR equal to the PTS.
            pack(out, 0x101, pes, 2, pts);
            samples += 960; sink.write(out.toByteArray());
        }

        private void psi(ByteArrayOutputStream out, int pid, byte[] sec, int ci) {
            // The leading zero byte is the pointer field.
            byte[] payload = new byte[sec.length + 1]; System.arraycopy(sec, 0, payload, 1, sec.length); pack(out, pid, payload, ci, -1);
        }

        /**
         * Splits payload into 188-byte packets; a negative pts means no PCR.
         */
        private void pack(ByteArrayOutputStream out, int pid, byte[] payload, int ci, long pts) {
            int offset = 0; boolean start = true;
            while (offset < payload.length) {
                byte[] pkt = new byte[188]; Arrays.fill(pkt, (byte) 0xff);
                pkt[0] = 0x47; pkt[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8)); pkt[2] = (byte) pid;
                boolean pcr = start && pts >= 0;
                // A PCR takes 8 bytes of adaptation field, leaving 176. For a 100-byte payload
                // without PCR, pad is 84, so the adaptation length byte is 83 and the rest is 0xff
                // stuffing. A pad of 1 is just a zero length byte.
                int max = pcr ? 176 : 184, take = Math.min(max, payload.length - offset), pad = 184 - take;
                boolean adaptation = pad > 0;
                pkt[3] = (byte) ((adaptation ? 0x30 : 0x10) | (cc[ci]++ & 0x0f));
                int p = 4;
                if (adaptation) { pkt[4] = (byte) (pad - 1); if (pad > 1) pkt[5] = (byte) (pcr ? 0x10 : 0); p = 4 + pad; }
                if (pcr) {
                    // PCR base is the PTS in 33 bits, then six reserved bits and a zero extension.
                    pkt[6] = (byte) (pts >> 25); pkt[7] = (byte) (pts >> 17); pkt[8] = (byte) (pts >> 9);
                    pkt[9] = (byte) (pts >> 1); pkt[10] = (byte) (((pts & 1) << 7) | 0x7e); pkt[11] = 0;
                }
                System.arraycopy(payload, offset, pkt, p, take); offset += take; out.write(pkt, 0, pkt.length); start = false;
            }
        }
    }

    public static final class Demuxer {
        private final ByteArrayOutputStream stream = new ByteArrayOutputStream(); private final ByteArrayOutputStream pes = new ByteArrayOutputStream();
        /**
         * pmtPid starts at 0x100 so Muxer output decodes before a PAT is seen. pid stays -1 until
         * a PMT names a stream, and last is the previous continuity counter on it.
         */
        private int pmtPid = 0x100, pid = -1, channels = 1, last = -1; private boolean opus;

        public void accept(byte[] input, int length, Listener listener) {
            if (length < 0 || length > input.length) throw new IllegalArgumentException();
            // Bytes left over from the previous call come first, so packets may span calls.
            stream.write(input, 0, length); byte[] data = stream.toByteArray(); int p = 0;
            while (p + 188 <= data.length) {
                int end = p + 188, header = p;
                // Resynchronises one byte at a time when the sync byte is missing.
                if ((data[p] & 255) != 0x47) { p++; continue; }
                int packetPid = ((data[p+1] & 31) << 8) | (data[p+2] & 255), adaptation = (data[p+3] >> 4) & 3;
                boolean start = (data[p+1] & 0x40) != 0; p += 4;
                // On the transport error bit the packet is dropped along with any partial PES.
                if ((data[header+1] & 0x80) != 0) { if (packetPid == pid) pes.reset(); p = end; continue; }
                if ((adaptation & 2) != 0) {
                    int adapt = data[p] & 255;
                    // The discontinuity indicator resets counter tracking and the partial PES.
                    if (adapt > 0 && p + 1 < end && (data[p+1] & 0x80) != 0 && packetPid == pid) { last = -1; pes.reset(); }
                    p += 1 + adapt;
                }
                if ((adaptation & 1) != 0 && p < end) {
                    // The section must begin and end inside this packet.
                    if (start && (packetPid == 0 || packetPid == pmtPid)) psi(data, p, end, packetPid);
                    if (packetPid == pid) {
                        int continuity = data[header+3] & 15;
                        // A repeated counter is treated as a duplicate and skipped; a gap drops
                        // the partial PES.
                        if (continuity != last) {
                            if (last >= 0 && continuity != ((last + 1) & 15)) pes.reset();
                            last = continuity;
                            // A new start flushes a PES whose length field was zero.
                            if (start) { if (pes.size() > 0) emit(pes.toByteArray(), listener); pes.reset(); }
                            if (start || pes.size() > 0) {
                                pes.write(data, p, end - p);
                                byte[] b = pes.toByteArray();
                                // A PES with a nonzero length is emitted as soon as 6 plus that
                                // many bytes have arrived.
                                if (b.length >= 6) { int len = ((b[4] & 255) << 8) | (b[5] & 255); if (len > 0 && b.length >= 6 + len) { emit(Arrays.copyOf(b, 6 + len), listener); pes.reset(); } }
                                // Drops the partial PES beyond 128 KiB.
                                if (pes.size() > 1 << 17) pes.reset();
                            }
                        }
                    }
                }
                p = end;
            }
            // Keeps the trailing bytes that do not yet form a packet.
            stream.reset(); if (p < data.length) stream.write(data, p, data.length - p);
        }

        private void psi(byte[] b, int p, int end, int packetPid) {
            // Skips the pointer field; entries begin after the 8-byte section header.
            int s = p + (b[p] & 255) + 1, entry = s + 8; if (entry > end) return;
            // sectionEnd is where the 4 CRC bytes start, since the section length includes them.
            int sectionEnd = s + 3 + (((b[s+1] & 0x0f) << 8) | (b[s+2] & 255)) - 4; if (sectionEnd + 4 > end || sectionEnd < entry) return;
            // The first entry with a nonzero program number sets the PMT PID.
            if (packetPid == 0 && (b[s] & 255) == 0) { for (; entry + 4 <= sectionEnd; entry += 4) if (b[entry] != 0 || b[entry+1] != 0) { pmtPid = ((b[entry+2] & 0x1f) << 8) | (b[entry+3] & 255); return; } return; }
            if (packetPid != pmtPid || (b[s] & 255) != 2) return;
            // Skips program info to reach the stream loop.
            p = s + 12; if (p > sectionEnd) return; p += ((b[s+10] & 0x0f) << 8) | (b[s+11] & 255);
            while (true) {
                if (p + 5 > sectionEnd) return;
                int type = b[p] & 255, elementary = ((b[p+1] & 0x1f) << 8) | (b[p+2] & 255), q = p + 5; p = q + (((b[p+3] & 0x0f) << 8) | (b[p+4] & 255)); if (p > sectionEnd) return;
                boolean opusProfile = false; int foundChannels = 1;
                // Looks for registration descriptor 5 saying 'Opus' and descriptor 127 with 0x80
                // giving the channel count.
                for (; q + 2 <= p; q += 2 + (b[q+1] & 255)) {
                    int tag = b[q] & 255, size = b[q+1] & 255;
                    if (q + 2 + size > p) break;
                    if (tag == 5 && size >= 4 && b[q+2]=='O' && b[q+3]=='p' && b[q+4]=='u' && b[q+5]=='s') opusProfile = true;
                    if (tag == 127 && size >= 2 && (b[q+2] & 255) == 128) foundChannels = b[q+3] & 255;
                }
                // The first stream that is ADTS AAC (0x0f) or private data registered as Opus
                // wins.
                if (type == 0x0f || (type == 0x06 && opusProfile)) {
                    // Switching stream or codec clears the partial PES and counter.
                    if (pid != elementary || opus != opusProfile) { pes.reset(); last = -1; }
                    pid = elementary; opus = opusProfile; channels = foundChannels; return;
                }
            }
        }

        private void emit(byte[] pkt, Listener listener) {
            // Requires the PES start code, then skips the header data whose length is at byte 8.
            if (pkt.length < 9 || pkt[0] != 0 || pkt[1] != 0 || pkt[2] != 1) return;
            int p = 9 + (pkt[8] & 255);
            if (opus) {
                while (p + 3 <= pkt.length) {
                    // Scans for a control header, 0x7f followed by a byte with its top three bits
                    // set.
                    if ((pkt[p] & 255) != 0x7f || (pkt[p+1] & 0xe0) != 0xe0) { p++; continue; }
                    int flags = pkt[p+1] & 255, segment = 0, preSkip = 0, tail = 0, part = 255; p += 2;
                    while (p < pkt.length && part == 255) { part = pkt[p++] & 255; segment += part; }
                    // A size still ending in 255 at the buffer end means truncation.
                    if (part == 255) return;
                    // Flags 16 and 8 add pre-skip and end-trim fields; flag 4 adds an extension
                    // skipped by its length byte.
                    if ((flags & 16) != 0) { if (p + 2 > pkt.length) return; preSkip = ((pkt[p] & 255) << 8) | (pkt[p+1] & 255); p += 2; }
                    if ((flags & 8) != 0) { if (p + 2 > pkt.length) return; tail = ((pkt[p] & 255) << 8) | (pkt[p+1] & 255); p += 2; }
                    if ((flags & 4) != 0) { if (p >= pkt.length) return; p += 1 + (pkt[p] & 255); if (p > pkt.length) return; }
                    if (segment <= 0 || p + segment > pkt.length) return;
                    listener.frame(Arrays.copyOfRange(pkt, p, p + segment), true, 48000, channels, preSkip, tail);
                    p += segment;
                }
            } else {
                while (p + 7 <= pkt.length) {
                    // Matches the 12-bit sync word and layer 0, ignoring the ID bit.
                    if ((pkt[p] & 255) != 0xff || (pkt[p+1] & 0xf6) != 0xf0) { p++; continue; }
                    // A clear protection-absent bit means a 2-byte CRC and a 9-byte header.
                    int rateIndex = (pkt[p+2] >> 2) & 15, config = (((pkt[p+2] & 1) << 2) | ((pkt[p+3] >> 6) & 3)), len = ((pkt[p+3] & 3) << 11) | ((pkt[p+4] & 255) << 3) | ((pkt[p+5] >> 5) & 7), head = (pkt[p+1] & 1) == 0 ? 9 : 7;
                    if (len < head || p + len > pkt.length) return;
                    int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
                    // Only profile 1 (AAC LC) with a known rate index is reported, but p still
                    // advances past other frames.
                    if (rateIndex < rates.length && ((pkt[p+2] >> 6) & 3) == 1) listener.frame(Arrays.copyOfRange(pkt, p + head, p + len), false, rates[rateIndex], config, 0, 0);
                    p += len;
                }
            }
        }
    }
}
