/*
 * Converts between MPEG transport-stream bytes and AAC audio frames. Demuxer buffers byte chunks
 * of any size and finds 188-byte packets. It learns the audio PID from PAT and PMT sections, or
 * from an audio PES start code, then reassembles PES packets on that PID and passes each ADTS
 * frame's payload to a Listener. Muxer works the other way for a single program: it wraps each AAC
 * frame in ADTS and a PES with a PTS, splits it into packets on PID_AUDIO, repeats PAT and PMT
 * every 40 frames and hands the bytes to a Sink. The adts and crc helpers are shared.
 */
package br.com.pelbevan.srtaudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** MPEG-TS demux/mux limited to one AAC ADTS elementary stream. */
final class TsAudio {
    /**
     * Fixed PIDs the muxer writes into its PAT and PMT; the demuxer does not use them and learns
     * its PIDs from the stream instead.
     */
    static final int PID_PMT = 0x100;
    static final int PID_AUDIO = 0x101;
    private TsAudio() {}

    static final class Demuxer {
        interface Listener { void frame(byte[] aac, int sampleRate, int channels); }
        /**
         * Carries bytes left after the last whole packet, so a packet split across two accept
         * calls is completed by the next chunk.
         */
        private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        /**
         * Collects the current PES on the audio PID across packets until it is complete or a new
         * unit starts.
         */
        private final ByteArrayOutputStream payload = new ByteArrayOutputStream();
        /**
         * Stays -1 until a PAT names a PMT PID; no real PID is negative, so -1 matches nothing.
         */
        private int pmtPid = -1;
        /**
         * Set by the PMT or by the PES fallback below, whichever comes first; once set, neither
         * path changes it.
         */
        private int audioPid = -1;
        /**
         * Indexed by the 4-bit ADTS sampling frequency index; indices 13 to 15 fall outside the
         * table, and those frames are skipped.
         */
        private final int[] frequencies = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        /**
         * Running count of frames passed to a listener, never reset.
         */
        int frames;

        void accept(byte[] data, int length, Listener listener) {
            // Bad lengths are dropped without touching the buffered state.
            if (length <= 0 || length > data.length) return;
            stream.write(data, 0, length);
            byte[] all = stream.toByteArray();
            int offset = 0;
            // Steps one byte at a time until it finds a 0x47 sync byte, then one whole packet at a
            // time; a packet is parsed only when all 188 bytes are present.
            while (offset + 188 <= all.length) {
                if ((all[offset] & 0xff) != 0x47) { offset++; continue; }
                int next = offset + 188;
                // The 13-bit PID is the low 5 bits of byte 1 plus all of byte 2; bit 0x40 of byte
                // 1 is payload_unit_start_indicator.
                int pid = ((all[offset + 1] & 0x1f) << 8) | (all[offset + 2] & 0xff);
                boolean start = (all[offset + 1] & 0x40) != 0;
                // adaptation_field_control: 1 means payload only, 2 adaptation field only, 3 both;
                // 0 is reserved and skipped.
                int adaptation = (all[offset + 3] >> 4) & 3;
                if (adaptation == 0) { offset = next; continue; }
                int p = offset + 4;
                // Skips the adaptation field, which is its length byte plus that many bytes; for
                // example, a length of 3 moves p from offset+4 to offset+8.
                if ((adaptation & 2) != 0) p += (all[p] & 0xff) + 1;
                if ((adaptation & 1) == 0 || p >= next) { offset = next; continue; }
                if (start && (pid == 0 || pid == pmtPid)) {
                    // Skip the pointer field to reach the section start.
                    int sectionStart = p + 1 + (all[p] & 0xff);
                    // Eight bytes from the section start reach past section_number, enough to read
                    // table_id and section_length safely.
                    if (sectionStart + 8 <= next) {
                        int table = all[sectionStart] & 0xff;
                        int section = ((all[sectionStart + 1] & 0x0f) << 8) | (all[sectionStart + 2] & 0xff);
                        // section_length counts the bytes after its own field, CRC included, so
                        // end lies one past the CRC; 9 is the minimum, five header bytes plus the
                        // 4-byte CRC.
                        int end = sectionStart + 3 + section;
                        if (end <= next && section >= 9) {
                            if (pid == 0 && table == 0) {
                                // PAT entries are 4 bytes each, from sectionStart+8 up to the CRC;
                                // program number 0 maps the network PID, so the first non-zero
                                // program's PMT PID is taken and any later programs are ignored.
                                for (int q = sectionStart + 8; q + 4 <= end - 4; q += 4) {
                                    int programNumber = ((all[q] & 0xff) << 8) | (all[q + 1] & 0xff);
                                    if (programNumber != 0) { pmtPid = ((all[q + 2] & 0x1f) << 8) | (all[q + 3] & 0xff); break; }
                                }
                            } else if (pid == pmtPid && table == 2 && sectionStart + 12 <= end - 4) {
                                // Elementary stream entries start after the 12 fixed PMT bytes and
                                // the descriptors sized by the 12-bit program_info_length.
                                int first = sectionStart + 12
                                        + (((all[sectionStart + 10] & 0x0f) << 8) | (all[sectionStart + 11] & 0xff));
                                // Each entry is 5 bytes plus its ES_info_length of descriptors;
                                // the first AAC stream type wins.
                                for (int q = first; q + 5 <= end - 4; q += 5 + (((all[q + 3] & 0x0f) << 8) | (all[q + 4] & 0xff))) {
                                    int type = all[q] & 0xff;
                                    int elementary = ((all[q + 1] & 0x1f) << 8) | (all[q + 2] & 0xff);
                                    // 0x0F = ISO MPEG-2 AAC ADTS; 0x11 = MPEG-4 AAC LATM.
                                    if (type == 0x0f || type == 0x11) { audioPid = elementary; break; }
                                }
                            }
                        }
                    }
                }
                // Checks for the 00 00 01 prefix and a stream ID from 0xC0 to 0xDF.
                if (start && audioPid < 0 && p + 4 < next && all[p] == 0 && all[p + 1] == 0
                        && all[p + 2] == 1 && (all[p + 3] & 0xe0) == 0xc0) {
                    // Without PAT/PMT, fall back to a PES carrying an MPEG audio stream ID.
                    audioPid = pid;
                }
                if (pid == audioPid) {
                    // A new unit start flushes a PES whose declared length was 0 (unbounded) or
                    // was never reached.
                    if (start && payload.size() > 0) { decodePes(payload.toByteArray(), listener); payload.reset(); }
                    payload.write(all, p, next - p);
                    byte[] current = payload.toByteArray();
                    if (current.length >= 9 && current[0] == 0 && current[1] == 0
                            && current[2] == 1) {
                        // PES_packet_length counts the bytes after the 6-byte prefix, so a
                        // declared 215 needs 221 bytes before the PES decodes and the buffer
                        // clears.
                        int declared = ((current[4] & 0xff) << 8) | (current[5] & 0xff);
                        if (declared > 0 && current.length >= declared + 6) {
                            decodePes(current, listener);
                            payload.reset();
                        }
                    }
                    // Drops a PES that grows past 128 KiB so the buffer cannot grow without limit.
                    if (payload.size() > 128 * 1024) payload.reset();
                }
                offset = next;
            }
            // Keeps only the tail after the last whole packet, at most 187 bytes, for the next
            // call.
            stream.reset();
            if (offset < all.length) stream.write(all, offset, all.length - offset);
            if (stream.size() > 300000) stream.reset();
        }

        private void decodePes(byte[] pes, Listener listener) {
            if (pes.length < 9 || pes[0] != 0 || pes[1] != 0 || pes[2] != 1) return;
            // The payload starts after the 9 fixed PES header bytes plus PES_header_data_length; 5
            // PTS bytes give offset 14.
            int offset = 9 + (pes[8] & 0xff);
            while (offset + 7 <= pes.length) {
                // Resyncs one byte at a time on the 12-bit ADTS sync word 0xFFF.
                if ((pes[offset] & 0xff) != 0xff || (pes[offset + 1] & 0xf0) != 0xf0) { offset++; continue; }
                int protectionAbsent = pes[offset + 1] & 1;
                int profile = (pes[offset + 2] >> 6) & 3;
                int frequencyIndex = (pes[offset + 2] >> 2) & 0x0f;
                int channels = ((pes[offset + 2] & 1) << 2) | ((pes[offset + 3] >> 6) & 3);
                int length = ((pes[offset + 3] & 3) << 11) | ((pes[offset + 4] & 0xff) << 3)
                        | ((pes[offset + 5] >> 5) & 7);
                // When protection_absent is 0, a 2-byte CRC follows the 7-byte header and is
                // skipped.
                int headerLength = protectionAbsent == 0 ? 9 : 7;
                // frame_length includes the header; a frame that is too short or runs past the PES
                // ends the scan.
                if (length < headerLength || offset + length > pes.length) break;
                // Only profile 1 (AAC LC) in mono or stereo is delivered; other well-formed frames
                // are stepped over by their length.
                if (profile == 1 && frequencyIndex < frequencies.length && channels >= 1 && channels <= 2) {
                    frames++;
                    // The listener receives a copy of the raw AAC bytes without the ADTS header or
                    // CRC.
                    listener.frame(Arrays.copyOfRange(pes, offset + headerLength, offset + length),
                            frequencies[frequencyIndex], channels);
                }
                offset += length;
            }
        }
    }

    static final class Muxer {
        interface Sink { void write(byte[] data); }
        /**
         * Gathers the packets of one frame call and is emptied after each hand-off to the sink.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Continuity counters for PAT, PMT and audio, one per PID; pack keeps only their low 4
         * bits.
         */
        private int patCc;
        private int pmtCc;
        private int audioCc;
        /**
         * Sample count behind the PTS; it grows by 1024 per frame against a fixed 48 kHz clock.
         */
        private long samples;
        private int frameCount;

        void frame(byte[] aac, Sink sink) {
            // Frames 0, 40, 80 and so on are preceded by a PAT and a PMT.
            if (frameCount++ % 40 == 0) {
                psi(0, pat(), true);
                psi(PID_PMT, pmt(), false);
            }
            byte[] adts = adts(aac, 48000, 1);
            // The PTS is on a 90 kHz clock, so each frame adds 1920 ticks; the fourth frame
            // (samples 3072) gets PTS 5760.
            long pts = samples * 90000L / 48000L;
            samples += 1024L;
            ByteArrayOutputStream pesStream = new ByteArrayOutputStream();
            // Start code, stream ID 0xC0, a length placeholder patched below, flags marking PTS
            // only, and a header data length of 5.
            pesStream.write(new byte[] { 0, 0, 1, (byte) 0xc0, 0, 0, (byte) 0x80, (byte) 0x80, 5 }, 0, 9);
            // Packs the 33-bit PTS as prefix 0010 and then 3, 15 and 15 bits, each group followed
            // by a marker bit of 1.
            pesStream.write((int) ((0x21L | ((pts >> 29) & 0x0eL)) & 0xff));
            pesStream.write((int) (pts >> 22));
            pesStream.write((int) (((pts >> 14) & 0xfe) | 1));
            pesStream.write((int) (pts >> 7));
            pesStream.write((int) (((pts << 1) & 0xfe) | 1));
            try {
                pesStream.write(adts);
            } catch (IOException impossible) {
                throw new AssertionError(impossible);
            }
            byte[] pes = pesStream.toByteArray();
            // PES_packet_length: header extension (8 bytes) plus the ADTS frame.
            int packetLength = adts.length + 8;
            // For example, 200 AAC bytes give a 207-byte ADTS frame and a packet length of 215.
            pes[4] = (byte) (packetLength >> 8); pes[5] = (byte) packetLength;
            pack(PID_AUDIO, pes, 2);
            sink.write(out.toByteArray());
            out.reset();
        }

        // Program 1 on PMT PID 0x100.
        private byte[] pat() {
            // section_length 0x0d is the 9 bytes after it plus the 4-byte CRC that section
            // appends.
            return section(new byte[] { 0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                    0x00, 0x01, (byte) (0xe0 | PID_PMT >> 8), (byte) PID_PMT });
        }

        // PCR PID and one stream of type 0x0F (AAC in ADTS) on PID 0x101.
        private byte[] pmt() {
            // section_length 0x12 is the 14 body bytes after it plus the CRC.
            return section(new byte[] { 0x02, (byte) 0xb0, 0x12, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                    (byte) (0xe0 | PID_AUDIO >> 8), (byte) PID_AUDIO, (byte) 0xf0, 0x00,
                    0x0f, (byte) (0xe0 | PID_AUDIO >> 8), (byte) PID_AUDIO, (byte) 0xf0, 0x00 });
        }

        private byte[] section(byte[] body) {
            // Appends the CRC big-endian, computed over the whole body from table_id on.
            byte[] s = Arrays.copyOf(body, body.length + 4);
            int crc = crc(body, 0, body.length);
            for (int i = 0; i < 4; i++) s[body.length + i] = (byte) (crc >> (24 - 8 * i));
            return s;
        }

        private void psi(int pid, byte[] section, boolean pat) {
            // Index 0 stays zero as the pointer_field, so the section begins right after it.
            byte[] payload = new byte[section.length + 1];
            System.arraycopy(section, 0, payload, 1, section.length);
            // kind picks the continuity counter: 0 for PAT, 1 for PMT, 2 for audio.
            pack(pid, payload, pat ? 0 : 1);
        }

        private void pack(int pid, byte[] payload, int kind) {
            int off = 0; boolean start = true;
            // Splits the payload into 184-byte chunks; only the first packet sets
            // payload_unit_start.
            while (off < payload.length) {
                byte[] p = new byte[188];
                Arrays.fill(p, (byte) 0xff);
                int cc;
                if (kind == 0) cc = patCc++; else if (kind == 1) cc = pmtCc++; else cc = audioCc++;
                p[0] = 0x47;
                p[1] = (byte) ((start ? 0x40 : 0) | ((pid >> 8) & 0x1f));
                p[2] = (byte) pid;
                int remaining = payload.length - off;
                int copy = Math.min(184, remaining);
                int header = 4;
                // A short last chunk is padded with an adaptation field: a length byte of stuff-1,
                // a zero flags byte when there is room, and the rest left at 0xff. For example,
                // copy 180 gives stuff 4, p[4]=3 and a payload from byte 8.
                if (copy < 184) {
                    int stuff = 184 - copy;
                    p[3] = (byte) (0x30 | (cc & 0x0f));
                    p[4] = (byte) (stuff - 1);
                    if (stuff > 1) p[5] = 0;
                    header += stuff;
                } else p[3] = (byte) (0x10 | (cc & 0x0f));
                System.arraycopy(payload, off, p, header, copy);
                off += copy;
                out.write(p, 0, p.length);
                start = false;
            }
        }
    }

    /**
     * The header has no CRC (0xF1: MPEG-4, protection absent) and profile LC (0x40); any rate
     * other than 44100 is labelled with index 3 (48000).
     */
    static byte[] adts(byte[] payload, int sampleRate, int channels) {
        int frequencyIndex = sampleRate == 48000 ? 3 : sampleRate == 44100 ? 4 : 3;
        byte[] frame = new byte[payload.length + 7];
        // frame_length is 13 bits and includes the 7-byte header; 100 payload bytes give 107, so
        // frame[4]=13 and frame[5]=0x7F.
        int length = frame.length;
        frame[0] = (byte) 0xff; frame[1] = (byte) 0xf1;
        frame[2] = (byte) (0x40 | (frequencyIndex << 2) | (1 & (channels >> 2)));
        frame[3] = (byte) (((channels & 3) << 6) | ((length >> 11) & 3));
        frame[4] = (byte) (length >> 3);
        frame[5] = (byte) (((length & 7) << 5) | 0x1f);
        // Buffer fullness is 0x7FF across frame[5] and frame[6], and the last two bits encode one
        // raw data block.
        frame[6] = (byte) 0xfc;
        System.arraycopy(payload, 0, frame, 7, payload.length);
        return frame;
    }

    /**
     * MPEG-2 CRC-32: polynomial 0x04C11DB7, all-ones start, MSB first and no final inversion;
     * crc<0 tests the top bit before the shift.
     */
    static int crc(byte[] data, int offset, int count) {
        int crc = -1;
        for (int i = offset; i < offset + count; i++) {
            crc ^= (data[i] & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) crc = (crc << 1) ^ ((crc < 0) ? 0x04c11db7 : 0);
        }
        return crc;
    }
}
