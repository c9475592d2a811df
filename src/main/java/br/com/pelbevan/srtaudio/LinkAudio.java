/*
 * Streams audio over an IP link handle in either direction. send captures 48 kHz mono 16-bit PCM
 * from the microphone in 20 ms blocks and reports each block's peak level. It encodes each block
 * with NativeOpus and passes the frames to a LinkTs.Muxer, whose output is written to the handle
 * in slices. receive reads packets from the handle into a LinkTs.Demuxer, and the nested Player
 * decodes each Opus or AAC payload to PCM. Player holds that PCM until the configured latency is
 * buffered, then plays it through an AudioTrack. Both loops run while Owner.active() is true, end
 * by throwing IllegalStateException on a failed read or write, and release their recorder, codecs
 * and tracks in finally.
 */
package br.com.pelbevan.srtaudio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class LinkAudio {
    /**
     * Callbacks the streaming loops depend on: a context for settings and services, a continue
     * flag polled between steps, the id of the preferred audio device, and sinks for status text
     * and peak levels.
     */
    public interface Owner {
        Context context();
        boolean active();
        int device();
        void status(String value);
        void peak(int value);
    }

    public static boolean opus(Context context) {
        return SettingsUi.codec(context).equals("Opus");
    }

    public static void send(long handle, Owner owner) {
        int rate = 48000;
        // The encoder is created before the try, so it is closed in finally even if microphone
        // setup throws.
        long encoder = NativeOpus.encoder(SettingsUi.bitrate(owner.context()));
        AudioRecord recorder = null;
        try {
            int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IllegalStateException("Microfone indisponível");
            // The buffer is at least 19200 bytes, which is 200 ms of mono 16-bit audio at 48000 Hz
            // (96000 bytes per second).
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 19200));
            // If no device id matches owner.device(), null is returned and the system default
            // input is kept.
            AudioDeviceInfo preferred = device(owner, true);
            if (preferred != null) {
                recorder.setPreferredDevice(preferred);
            }
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("Microfone indisponível");
            MonitorUi.encoding(SettingsUi.bitrate(owner.context()));
            MonitorUi.codec("Opus");
            LinkTs.Muxer mux = new LinkTs.Muxer(data -> {
                // Mux output is cut into writes of at most 1316 bytes, so 2000 bytes go out as
                // 1316 and then 684. A short write throws out of mux.opus, which ends send.
                for (int start = 0; start < data.length; start += 1316) {
                    int part = Math.min(1316, data.length - start);
                    if (MonitorUi.write(handle, Arrays.copyOfRange(data, start, start + part), part) != part) {
                        throw new IllegalStateException("Falha no envio de áudio IP");
                    }
                }
            });
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException("Falha ao capturar áudio");
            owner.status(MonitorUi.connectedSend());
            // 48000 / 1000 * 20 * 2 = 1920 bytes, which is 960 mono samples or 20 ms, one encoder
            // frame.
            byte[] chunk = new byte[rate / 1000 * 20 * 2];
            while (owner.active()) {
                int filled = 0;
                // read may return fewer bytes than asked for, so the loop keeps reading until the
                // frame is full. A zero or negative result aborts capture.
                while (filled < chunk.length && owner.active()) {
                    int read = recorder.read(chunk, filled, chunk.length - filled, AudioRecord.READ_BLOCKING);
                    if (read <= 0) throw new IllegalStateException("Captura de áudio interrompida");
                    filled += read;
                }
                // A partly filled frame is dropped when the owner stops, so it is never encoded.
                if (!owner.active()) break;
                int peak = 0;
                for (int offset = 0; offset < chunk.length; offset += 2) {
                    // Little-endian sample: the low byte is masked and the high byte keeps its
                    // sign through the shift. Bytes 0x00, 0x80 give (short) -32768, whose abs is
                    // 32768.
                    int value = chunk[offset] & 255 | chunk[offset + 1] << 8;
                    peak = Math.max(peak, Math.abs((short) value));
                }
                owner.peak(peak);
                mux.opus(NativeOpus.encode(encoder, chunk));
            }
        } finally {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception ignored) {}
                recorder.release();
            }
            NativeOpus.closeEncoder(encoder);
        }
    }

    public static void receive(long handle, Owner owner) {
        Player player = new Player(owner);
        try {
            LinkTs.Demuxer demux = new LinkTs.Demuxer();
            // The packet array is reused for every read, and size tells the demuxer how many of
            // its bytes are valid.
            byte[] packet = new byte[1316];
            while (owner.active()) {
                int size = MonitorUi.read(handle, packet);
                // A zero or negative read ends reception. The player is still closed in finally.
                if (size <= 0) throw new IllegalStateException("Falha na recepção de áudio IP");
                demux.accept(packet, size, player::accept);
            }
        } finally {
            player.close();
        }
    }

    /**
     * Searches the input or output devices for the id from owner.device() and returns null when
     * none matches.
     */
    private static AudioDeviceInfo device(Owner owner, boolean input) {
        AudioManager manager = (AudioManager) owner.context().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devices = manager.getDevices(input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo info : devices) {
            if (info.getId() == owner.device()) return info;
        }
        return null;
    }

    private static final class Player {
        final Owner owner;
        /**
         * PCM blocks decoded before playback starts wait here, and queued holds their total byte
         * count.
         */
        final ArrayDeque<byte[]> prefill = new ArrayDeque<>();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final int latencyMs;
        AudioTrack track;
        MediaCodec aac;
        long opus;
        boolean isOpus;
        boolean playing;
        int rate, channels, queued;
        /**
         * Count of AAC samples queued so far, used to derive presentation timestamps. It is reset
         * in close.
         */
        long samples;

        Player(Owner owner) {
            this.owner = owner;
            this.latencyMs = SettingsUi.latency(owner.context());
        }

        /**
         * Called for each demuxed payload. format first rebuilds the decoder and track if the
         * codec, rate or channel count changed.
         */
        void accept(byte[] payload, boolean opus, int rate, int channels, int preSkip, int padding) {
            if (!owner.active()) return;
            format(opus, rate, channels);
            if (opus) {
                byte[] value = NativeOpus.decode(this.opus, payload, channels);
                // preSkip and padding count samples per channel, so they are scaled by channels *
                // 2 bytes. A preSkip of 312 in stereo trims 1248 bytes. Both bounds are clamped,
                // so a short frame yields nothing.
                int start = Math.min(value.length, preSkip * channels * 2);
                int end = Math.max(start, value.length - padding * channels * 2);
                if (end > start) pcm(Arrays.copyOfRange(value, start, end));
                return;
            }
            // Waits up to 20000 µs for an input slot. If none is free, it drains decoded output to
            // free one and retries once.
            int input = aac.dequeueInputBuffer(20000);
            if (input < 0) {
                drain();
                input = aac.dequeueInputBuffer(20000);
            }
            if (input < 0) throw new IllegalStateException("Decoder AAC ocupado");
            ByteBuffer buffer = aac.getInputBuffer(input);
            buffer.clear();
            buffer.put(payload);
            // The timestamp is in microseconds and each AAC frame counts as 1024 samples. At 48000
            // Hz, three frames give 3072 * 1000000 / 48000 = 64000 µs.
            long stamp = samples * 1_000_000L / rate;
            aac.queueInputBuffer(input, 0, payload.length, stamp, 0);
            samples += 1024;
            drain();
        }

        void format(boolean opus, int rate, int channels) {
            if (channels < 1 || channels > 2) throw new IllegalStateException("Formato recebido não suportado");
            // When the format is unchanged the existing state is kept. Otherwise close discards
            // the old codec, track, prefill and sample count.
            if (track != null && opus == isOpus && this.rate == rate && this.channels == channels) {
                return;
            }
            close();
            this.rate = rate;
            this.channels = channels;
            this.isOpus = opus;
            try {
                if (opus) {
                    this.opus = NativeOpus.decoder(channels);
                } else {
                    aac = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
                    int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
                    int index = -1;
                    // The index is the position of rate in the table, so 48000 gives 3. A rate not
                    // in the table is rejected.
                    for (int i = 0; i < rates.length; i++) {
                        if (rates[i] == rate) index = i;
                    }
                    if (index < 0) throw new IllegalStateException("Frequência AAC não suportada");
                    // AudioSpecificConfig: object type, sample-rate index, channel configuration
                    int profile = 2;
                    // For 48000 Hz stereo: 2<<11 = 0x1000, 3<<7 = 0x180, 2<<3 = 0x10, which sum to
                    // 0x1190 and become the bytes 0x11, 0x90.
                    int config = profile << 11 | index << 7 | channels << 3;
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
                    aac.configure(format, null, null, 0);
                    aac.start();
                }
                int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                int min = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
                if (min <= 0) throw new IllegalStateException("Saída indisponível");
                // The buffer covers latency plus 20 ms. At 48000 Hz stereo with 200 ms: 2 * 48000
                // * 2 * 220 / 1000 = 42240 bytes.
                int buffer = Math.max(min, channels * rate * 2 * (latencyMs + 20) / 1000);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, mask, AudioFormat.ENCODING_PCM_16BIT,
                        buffer, AudioTrack.MODE_STREAM);
                if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Falha na saída de áudio");
                AudioDeviceInfo selected = device(owner, false);
                if (selected != null) {
                    track.setPreferredDevice(selected);
                }
                owner.status("Carregando áudio · " + latencyMs + " ms");
            } catch (Exception ex) {
                // Any setup failure releases whatever was half built before it is rethrown, so a
                // later format call starts clean.
                close();
                throw new IllegalStateException(ex);
            }
        }

        void drain() {
            while (true) {
                // A timeout of 0 makes this non-blocking. A format-change notice is skipped
                // because the track was already built from the stream parameters, and any other
                // negative code ends the drain.
                int output = aac.dequeueOutputBuffer(info, 0);
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
                if (output < 0) return;
                try {
                    ByteBuffer buffer = aac.getOutputBuffer(output);
                    if (buffer != null && info.size > 0) {
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        byte[] value = new byte[info.size];
                        buffer.get(value);
                        pcm(value);
                    }
                } finally {
                    // The output buffer is returned to the codec even if pcm throws.
                    aac.releaseOutputBuffer(output, false);
                }
            }
        }

        void pcm(byte[] value) {
            if (!playing) {
                prefill.addLast(value);
                queued += value.length;
                int bytesPerSecond = rate * channels * 2;
                // Playback waits for latency worth of bytes. Mono at 48000 Hz with 100 ms needs
                // 96000 * 100 / 1000 = 9600 bytes.
                if (queued < bytesPerSecond * latencyMs / 1000) return;
                track.play();
                playing = true;
                owner.status("IP CODEC CONECTADO");
                while (!prefill.isEmpty() && owner.active()) {
                    write(prefill.removeFirst());
                }
                // Blocks left over when the owner stopped mid-flush are discarded.
                prefill.clear();
                queued = 0;
            } else {
                write(value);
            }
        }

        void write(byte[] value) {
            int offset = 0;
            // Writes repeat until the whole block is accepted or the owner stops. A non-positive
            // count throws.
            while (offset < value.length && owner.active()) {
                int written = PlaybackMeter.write(track, value, offset, value.length - offset, AudioTrack.WRITE_BLOCKING);
                if (written <= 0) throw new IllegalStateException("Falha na saída de áudio");
                offset += written;
            }
        }

        /**
         * Safe to call more than once, since each resource is nulled or zeroed after release. It
         * returns Player to its pre-playback state.
         */
        void close() {
            if (track != null) {
                PlaybackMeter.detach(track);
                try {
                    track.pause();
                    track.flush();
                } catch (Exception ignored) {}
                track.release();
                track = null;
            }
            if (aac != null) {
                try {
                    aac.stop();
                } catch (Exception ignored) {}
                aac.release();
                aac = null;
            }
            if (opus != 0L) {
                NativeOpus.closeDecoder(opus);
                opus = 0L;
            }
            prefill.clear();
            queued = 0;
            playing = false;
            samples = 0L;
        }
    }
}
