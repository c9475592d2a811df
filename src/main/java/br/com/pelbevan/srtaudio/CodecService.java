/*
 * Runs as a foreground service with one worker thread per direction: the sender captures audio and
 * streams it over SRT, and the receiver plays an incoming stream. onStartCommand maps start and
 * stop actions, under the guard lock, to replacing or clearing the sender and receiver fields.
 * Each Worker opens a link, runs its direction's audio loop, destroys the handle, and retries
 * after 1.2 s until requestStop. Status text is stored in the "state" preferences and broadcast
 * inside the app. A notification and a partial wake lock keep the service alive from the first
 * start until onDestroy.
 */
package br.com.pelbevan.srtaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

public final class CodecService extends Service {
    /**
     * setStatus broadcasts this action restricted to the app's own package, with "send" telling
     * which direction the "state" text belongs to.
     */
    static final String ACT = "br.com.pelbevan.srtaudio.STATE";
    static final String START_SEND = "start_send";
    static final String START_RECV = "start_recv";
    static final String STOP_SEND = "stop_send";
    static final String STOP_RECV = "stop_recv";
    /**
     * Peak sample levels (0 to 32768) shared with other threads; each worker resets its own to 0
     * when it ends, unless a new worker has taken its direction.
     */
    static final AtomicInteger METER_SEND = new AtomicInteger();
    static final AtomicInteger METER_RECV = new AtomicInteger();
    private static final String HOST = "srt.sonaris.example";
    private static final String PORT = "8890";
    private static final String CHANNEL = "rede_links_audio";
    /**
     * Lock shared by onStartCommand, onDestroy and each worker's final cleanup, so the sender and
     * receiver fields are read and swapped consistently across threads.
     */
    private final Object guard = new Object();
    private static final int NOTIFICATION_ID = 42;
    /**
     * Only the current worker per direction is referenced here; a replaced worker sees a different
     * value and skips resetting the shared meter and status.
     */
    private Worker sender;
    private Worker receiver;
    /**
     * Created lazily on the first notification and made non-reference-counted, so repeated acquire
     * calls from startNotification are undone by the single release in onDestroy.
     */
    private PowerManager.WakeLock wake;

    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel(CHANNEL, "Codec Sonaris", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action to act on, so the service stops itself instead of
        // running idle.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // An intent without an action only brings the service to the foreground and starts or
        // changes no worker.
        if (action == null) {
            startNotification();
            return START_NOT_STICKY;
        }
        synchronized (guard) {
            boolean start = START_SEND.equals(action) || START_RECV.equals(action);
            boolean stop = STOP_SEND.equals(action) || STOP_RECV.equals(action);
            if (start) {
                boolean send = START_SEND.equals(action);
                Worker old = send ? sender : receiver;
                // The old worker is asked to stop but not joined, so for a moment both may run;
                // the field already points at the new one, which therefore owns the meter and
                // status.
                if (old != null) old.requestStop();
                Worker worker = new Worker(send, intent.getStringExtra("id"), intent.getIntExtra("device", 0));
                if (send) sender = worker; else receiver = worker;
                startNotification();
                worker.start();
            } else if (stop) {
                boolean send = STOP_SEND.equals(action);
                Worker worker = send ? sender : receiver;
                // The field is cleared before requestStop, so the exiting worker's cleanup finds
                // null and resets this direction's meter and status.
                if (send) sender = null; else receiver = null;
                if (worker != null) worker.requestStop();
                setStatus(send, "Parado");
                // With neither direction running, the notification is removed and the service
                // stops; onDestroy then releases the wake lock.
                if (sender == null && receiver == null) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                } else {
                    startNotification();
                }
            }
        }
        return START_NOT_STICKY;
    }

    private void startNotification() {
        if (wake == null) {
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sonaris:IPCodecAudio");
            wake.setReferenceCounted(false);
        }
        // Acquired without a timeout and held until onDestroy, even while only one direction is
        // running.
        if (!wake.isHeld()) wake.acquire();
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), pendingFlags);
        // Each PendingIntent gets its own request code, and the two stop actions send STOP_SEND or
        // STOP_RECV back into onStartCommand.
        PendingIntent stopSend = PendingIntent.getService(this, 1, new Intent(this, CodecService.class).setAction(STOP_SEND), pendingFlags);
        PendingIntent stopRecv = PendingIntent.getService(this, 2, new Intent(this, CodecService.class).setAction(STOP_RECV), pendingFlags);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setContentTitle("Sonaris Serviços · IP Codec")
                .setContentText("Áudio ativo em segundo plano")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, "Parar envio", stopSend)
                .addAction(android.R.drawable.ic_media_pause, "Parar retorno", stopRecv)
                .build();
        // From Android Q on, startForeground takes a type mask; declaring both microphone and
        // media playback covers capture and playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            startForeground(NOTIFICATION_ID, notification, type);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    static String streamUrl(String id, boolean send, Context context) {
        if (id == null || !id.matches("[a-zA-Z0-9_.-]{1,100}"))
            throw new IllegalArgumentException("Stream ID inválido");
        return "srt://" + HOST + ":" + PORT + "?streamid=" + (send ? "publish:" : "read:") + id + SettingsUi.latencyQuery(context);
    }

    private void setStatus(boolean send, String text) {
        // The text passes through SettingsUi.status first, so the stored preference and the
        // broadcast carry the same final string under the key "send" or "recv".
        String status = SettingsUi.status(text);
        getSharedPreferences("state", MODE_PRIVATE).edit().putString(send ? "send" : "recv", status).apply();
        sendBroadcast(new Intent(ACT).setPackage(getPackageName()).putExtra("send", send).putExtra("state", status));
    }

    @Override
    public void onDestroy() {
        // Workers are signalled but not waited for; their cleanup may run after the service has
        // been destroyed.
        synchronized (guard) {
            if (sender != null) sender.requestStop();
            if (receiver != null) receiver.requestStop();
        }
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One thread per direction. It reconnects every 1.2 s until requestStop, then resets its meter
     * and status unless a new start has replaced it.
     */
    private final class Worker extends Thread implements LinkAudio.Owner {
        final boolean send;
        final String id;
        final int device;
        /**
         * Both fields are volatile because requestStop runs on the service's thread while run
         * reads them on the worker thread.
         */
        volatile boolean active = true;
        volatile long srt = 0;

        Worker(boolean send, String id, int device) {
            super(send ? "rl-sender" : "rl-receiver");
            this.send = send;
            this.id = id;
            this.device = device;
        }

        /**
         * active is cleared first so that, once the worker is unblocked, its loop exits. Shutting
         * down a live SRT handle breaks a blocking read or write, and interrupt cuts the 1.2 s
         * retry sleep short. srt is copied to a local because the worker may zero it at the same
         * time.
         */
        void requestStop() {
            active = false;
            long handle = srt;
            if (handle != 0) try { SrtNative.shutdown(handle); } catch (Throwable ignored) {}
            interrupt();
        }

        @Override
        public void run() {
            try {
                while (active) {
                    try {
                        setStatus(send, "Conectando link");
                        long handle = MonitorUi.open(streamUrl(id, send, CodecService.this), send);
                        // A 0 handle means the link did not open; the loop shows the failure text,
                        // sleeps, and tries again.
                        if (handle == 0) setStatus(send, "Falha ao conectar, entre em contato com o suporte.");
                        else {
                            srt = handle;
                            setStatus(send, send ? "Link conectado · iniciando microfone" : "Link conectado · aguardando áudio");
                            try {
                                if (send) sendAudio(handle); else receiveAudio(handle);
                            } finally {
                                MonitorUi.destroy(handle);
                                srt = 0;
                            }
                        }
                    } catch (Throwable error) {
                        // Errors raised after requestStop are expected, since shutdown breaks the
                        // link, so they are neither logged nor shown.
                        if (active) {
                            String reason = error.getMessage();
                            // Falls back to the exception's class name when the message is null or
                            // blank, so the status never shows an empty reason.
                            if (reason == null || reason.trim().isEmpty()) reason = error.getClass().getSimpleName();
                            Log.e("SonarisIP", send ? "Falha no envio" : "Falha na recepção", error);
                            setStatus(send, "ERRO: " + reason + " · reconectando");
                        }
                    }
                    if (!active) break;
                    try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
                }
            } finally {
                // A worker that a new start replaced leaves the meter and status to its replacement.
                synchronized (guard) {
                    Worker current = send ? sender : receiver;
                    if (current == null || current == this) {
                        (send ? METER_SEND : METER_RECV).set(0);
                        setStatus(send, "Parado");
                    }
                }
            }
        }

        private void sendAudio(long handle) throws Exception {
            // When LinkAudio.opus is true, LinkAudio does the whole capture and send; otherwise
            // the AAC path below runs.
            if (LinkAudio.opus(CodecService.this)) {
                LinkAudio.send(handle, this);
                return;
            }
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Sem permissão de microfone");
            int rate = 48000;
            int minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IllegalStateException("Não foi possível abrir microfone");
            // The buffer is at least rate / 5 * 2 = 19200 bytes, which is 9600 mono 16-bit
            // samples, or 200 ms at 48 kHz.
            AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, rate / 5 * 2));
            MediaCodec codec = null;
            try {
                // Device 0, or an id no longer present, yields null, and the microphone stays on
                // the default input.
                AudioDeviceInfo preferred = AudioDevices.byId(CodecService.this, true, device);
                if (preferred != null) mic.setPreferredDevice(preferred);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                int bitrate = SettingsUi.bitrate(CodecService.this);
                MonitorUi.encoding(bitrate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                // 4096 bytes of input room is twice the 2048-byte PCM chunk queued per call.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                mic.startRecording();
                // A recorder that did not enter the recording state throws, which sends the run
                // loop to its report-and-retry path.
                if (mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException("Falha ao iniciar captura");
                setStatus(true, MonitorUi.connectedSend());
                // 2048 bytes is 1024 mono 16-bit samples, about 21.3 ms at 48 kHz.
                byte[] pcm = new byte[2048];
                MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
                long sampleCount = 0;
                TsAudio.Muxer ts = new TsAudio.Muxer();
                while (active) {
                    int read = mic.read(pcm, 0, pcm.length, AudioRecord.READ_BLOCKING);
                    if (read <= 0) throw new IllegalStateException("Captura interrompida: " + read);
                    // Taking the maximum keeps the highest peak seen since the meter was last set
                    // to 0.
                    METER_SEND.accumulateAndGet(max16(pcm, read), Math::max);
                    // Waits up to 10 ms for an input buffer; if none is free, this PCM chunk is
                    // dropped and sampleCount does not advance.
                    int input = codec.dequeueInputBuffer(10000);
                    if (input >= 0) {
                        ByteBuffer in = codec.getInputBuffer(input);
                        if (in == null) continue;
                        in.clear();
                        in.put(pcm, 0, read);
                        // The presentation time is in microseconds, from the samples queued so
                        // far: after 48000 samples it is 1,000,000. read / 2 counts samples
                        // because each mono sample is two bytes.
                        codec.queueInputBuffer(input, 0, read, sampleCount * 1000000L / rate, 0);
                        sampleCount += read / 2;
                    }
                    while (true) {
                        // A 0 timeout drains only what is already encoded; any negative result,
                        // such as try-again or a format change, ends the drain.
                        int got = codec.dequeueOutputBuffer(out, 0);
                        if (got < 0) break;
                        ByteBuffer encoded = codec.getOutputBuffer(got);
                        // Codec-config buffers are skipped, so only encoded AAC frames reach the
                        // TS muxer. A negative write result throws from inside the callback and
                        // ends sendAudio.
                        if (encoded != null && out.size > 0 && (out.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            encoded.position(out.offset);
                            encoded.limit(out.offset + out.size);
                            byte[] aac = new byte[out.size];
                            encoded.get(aac);
                            ts.frame(aac, packet -> {
                                int result = MonitorUi.write(handle, packet, packet.length);
                                if (result < 0) throw new IllegalStateException("Falha no envio de áudio IP");
                            });
                        }
                        codec.releaseOutputBuffer(got, false);
                    }
                }
            } finally {
                // stop may throw if recording never started; it is ignored so that release always
                // runs.
                try { mic.stop(); } catch (Exception ignored) {}
                mic.release();
                if (codec != null) {
                    try { codec.stop(); } catch (Exception ignored) {}
                    codec.release();
                }
            }
        }

        /**
         * Reads little-endian signed 16-bit samples and ignores a trailing odd byte. For example,
         * the bytes 0x00 and 0x80 give -32768, whose absolute value 32768 is the meter's top.
         */
        private int max16(byte[] pcm, int size) {
            int peak = 0;
            for (int i = 0; i + 1 < size; i += 2) {
                int sample = (short) ((pcm[i] & 255) | (pcm[i + 1] << 8));
                peak = Math.max(peak, Math.abs(sample));
            }
            return peak;
        }

        private static void playAac(ReceiverDecoder decoder, byte[] frame, int rate, int channels) {
            decoder.accept(frame, rate, channels);
        }

        private void receiveAudio(long handle) {
            // Receiving is left entirely to LinkAudio, which uses this worker as its Owner for
            // stop checks, device, context and status.
            LinkAudio.receive(handle, this);
        }

        @Override
        public boolean active() {
            return active;
        }

        @Override
        public int device() {
            return device;
        }

        @Override
        public Context context() {
            return CodecService.this;
        }

        @Override
        public void peak(int value) {
            METER_SEND.set(Math.max(METER_SEND.get(), value));
        }

        @Override
        public void status(String text) {
            setStatus(send, text);
        }

        /**
         * Decodes raw AAC frames with MediaCodec and plays the PCM on an AudioTrack once 300 ms is
         * buffered. The decoder and track are rebuilt whenever the sample rate or channel count
         * changes.
         */
        private final class ReceiverDecoder {
            private MediaCodec decoder;
            private AudioTrack track;
            private int rate = 0;
            private int channels = 0;
            private final ArrayDeque<byte[]> prefill = new ArrayDeque<>();
            private int queued = 0;
            private boolean playing = false;
            private long pts = 0;
            private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            void accept(byte[] frame, int nextRate, int nextChannels) {
                // Once the worker is stopping, frames are ignored.
                if (!active) return;
                try {
                    // Only 44.1 and 48 kHz are accepted, because open maps only these two rates to
                    // a sampling frequency index.
                    if (nextRate != 44100 && nextRate != 48000)
                        throw new IllegalStateException("AAC " + nextRate + " Hz não suportado nesta versão");
                    if (nextChannels != 1 && nextChannels != 2)
                        throw new IllegalStateException("AAC " + nextChannels + " canais não suportado");
                    // A format change closes the current pipeline, and open restarts pts, the
                    // prefill and the playing flag.
                    if (decoder == null || nextRate != rate || nextChannels != channels) {
                        close();
                        open(nextRate, nextChannels);
                    }
                    // Waits up to 100 ms for an input slot and throws if none frees up.
                    int input = decoder.dequeueInputBuffer(100000);
                    if (input < 0) throw new IllegalStateException("Decodificador AAC sem espaço para dados");
                    ByteBuffer buffer = decoder.getInputBuffer(input);
                    if (buffer == null || buffer.capacity() < frame.length) throw new IllegalStateException("Pacote AAC maior que o buffer do Android");
                    buffer.clear();
                    buffer.put(frame);
                    decoder.queueInputBuffer(input, 0, frame.length, pts, 0);
                    // Each AAC-LC frame holds 1024 samples, so pts advances 1024 * 10^6 / rate
                    // microseconds: 21333 at 48 kHz and 23219 at 44.1 kHz, after integer division.
                    pts += 1024000000L / rate;
                    while (true) {
                        // Drains decoded output with a 1 ms timeout until the decoder reports
                        // try-again.
                        int output = decoder.dequeueOutputBuffer(info, 1000);
                        if (output == MediaCodec.INFO_TRY_AGAIN_LATER) return;
                        if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat actual = decoder.getOutputFormat();
                            int actualRate = actual.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            int actualChannels = actual.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            // The track was opened for the declared format, so a different decoded
                            // format throws instead of playing at the wrong speed or layout.
                            if (actualRate != rate || actualChannels != channels)
                                throw new IllegalStateException("Decodificador mudou formato para " + actualRate + " Hz / " + actualChannels + " canais");
                            continue;
                        }
                        // Other negative codes are informational and are skipped without releasing
                        // a buffer.
                        if (output < 0) continue;
                        ByteBuffer decoded = decoder.getOutputBuffer(output);
                        if (decoded != null && info.size > 0) {
                            decoded.position(info.offset);
                            decoded.limit(info.offset + info.size);
                            byte[] pcm = new byte[info.size];
                            decoded.get(pcm);
                            write(pcm);
                        }
                        decoder.releaseOutputBuffer(output, false);
                    }
                } catch (RuntimeException error) {
                    throw error;
                } catch (Exception error) {
                    throw new IllegalStateException("Erro de decodificação/reprodução AAC: " + error.getMessage(), error);
                }
            }

            private void open(int nextRate, int nextChannels) throws Exception {
                rate = nextRate;
                channels = nextChannels;
                pts = 0;
                playing = false;
                prefill.clear();
                queued = 0;
                // In the MPEG-4 audio sampling frequency table, index 3 is 48000 Hz and index 4 is
                // 44100 Hz.
                int rateIndex = rate == 48000 ? 3 : 4;
                // AudioSpecificConfig: AAC-LC object type, sampling frequency index, channel configuration
                int config = (2 << 11) | (rateIndex << 7) | (channels << 3);
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
                // For 48 kHz stereo, config = 4096 + 384 + 16 = 4496 = 0x1190, which gives the two
                // csd-0 bytes 0x11 and 0x90.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
                decoder.configure(format, null, null, 0);
                decoder.start();
                int outputChannel = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                int minimum = AudioTrack.getMinBufferSize(rate, outputChannel, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) throw new IllegalStateException("Saída de áudio não suporta " + rate + " Hz");
                int bytesPerSecond = rate * channels * 2;
                // The track buffer holds at least one second of audio: 48000 * 2 * 2 = 192000
                // bytes for 48 kHz stereo.
                int buffer = Math.max(minimum, bytesPerSecond);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, outputChannel, AudioFormat.ENCODING_PCM_16BIT, buffer, AudioTrack.MODE_STREAM);
                if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("Não abriu saída de áudio Android");
                AudioDeviceInfo output = AudioDevices.byId(CodecService.this, false, device);
                // If the chosen output cannot be set, playback continues on the default route with
                // a status note.
                if (output != null && !track.setPreferredDevice(output))
                    setStatus(false, "Dispositivo escolhido indisponível; tentando saída padrão");
                setStatus(false, "AAC " + rate + " Hz / " + channels + " canal(is) · carregando 300 ms...");
            }

            private void write(byte[] pcm) {
                if (!playing) {
                    prefill.addLast(pcm);
                    queued += pcm.length;
                    // The prefill target is 300 ms of PCM: 48000 * 2 * 2 * 300 / 1000 = 57600
                    // bytes for 48 kHz stereo.
                    int target = rate * channels * 2 * 300 / 1000;
                    if (queued >= target) {
                        track.play();
                        playing = true;
                        while (!prefill.isEmpty()) writeFully(prefill.removeFirst());
                        queued = 0;
                        setStatus(false, "IP CODEC CONECTADO");
                    }
                } else {
                    writeFully(pcm);
                }
            }

            /**
             * Loops because a write can accept only part of the array; a zero or negative count
             * throws instead of spinning.
             */
            private void writeFully(byte[] pcm) {
                int offset = 0;
                while (offset < pcm.length) {
                    int written = PlaybackMeter.write(track, pcm, offset, pcm.length - offset, AudioTrack.WRITE_BLOCKING);
                    if (written <= 0) throw new IllegalStateException("AudioTrack não reproduziu PCM: " + written);
                    offset += written;
                }
            }

            /**
             * Can be called with nothing open. Pause and flush errors are ignored so that release
             * still runs, and the prefill state is reset for the next open.
             */
            void close() {
                if (track != null) {
                    try {
                        PlaybackMeter.detach(track);
                        track.pause();
                        track.flush();
                    } catch (Exception ignored) {
                    }
                    track.release();
                    track = null;
                }
                if (decoder != null) {
                    try {
                        decoder.stop();
                    } catch (Exception ignored) {
                    }
                    decoder.release();
                    decoder = null;
                }
                prefill.clear();
                queued = 0;
                playing = false;
            }
        }
    }
}
