package br.com.pelbevan.srtaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/** Needs the SRT stand-in of stubs/start; the microphone hears Host's 1 kHz tone. */
@RunWith(RobolectricTestRunner.class)
public class CodecServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LinearLayout root;

    @Before
    public void setUp() {
        Host.install(app);
    }

    @After
    public void tearDown() {
        Host.shutDown();
    }

    private void open(String send, String receive, String codec) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("send_id", send).putString("recv_id", receive).putString("audio_codec", codec).commit();
        root = Host.root(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private String status(boolean send) {
        return Host.status(root, send);
    }

    private void press(boolean send, String label) {
        Host.press(root, send, label);
    }

    /** Reads what a link gets until the demuxer has found count frames; a watchdog ends a stuck read. */
    private static List<Object[]> frames(long link, int count) {
        List<Object[]> frames = new ArrayList<>();
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(15000); SrtNative.shutdown(link); } catch (InterruptedException ignored) {}
        });
        watchdog.start();
        LinkTs.Demuxer demuxer = new LinkTs.Demuxer();
        byte[] buffer = new byte[1316];
        while (frames.size() < count) {
            int size = SrtNative.read(link, buffer);
            if (size <= 0) break;
            demuxer.accept(buffer, size, (data, opus, rate, channels, preSkip, endTrim) ->
                    frames.add(new Object[] {data, opus ? "Opus" : "AAC", rate, channels}));
        }
        watchdog.interrupt();
        SrtNative.destroy(link);
        return frames;
    }

    @Test
    public void sendsAacFromTheSendButton() {
        long reader = SrtNative.open(CodecService.streamUrl("envio-aac", false, app), false);
        open("envio-aac", "retorno-aac", "aac");
        press(true, "Conectar");
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(CodecService.START_SEND, started.getAction());
        assertEquals("envio-aac", started.getStringExtra("id"));
        assertEquals(0, started.getIntExtra("device", -1));
        Host.deliver(app);

        List<Object[]> frames = frames(reader, 5);
        assertEquals(5, frames.size());
        assertEquals("AAC", frames.get(0)[1]);
        assertEquals(48000, frames.get(0)[2]);
        assertEquals(1, frames.get(0)[3]);
        // The monitor shows the tone's level (a quarter of full scale) from the service's meter.
        View monitor = root.getChildAt(2);
        assertTrue(Host.until(app, 5000, () -> status(true).equals("IP CODEC CONECTADO · AAC 96 kbps")
                && String.valueOf(monitor.getContentDescription()).contains("Qualidade TX AAC 96 kb/s")
                && String.valueOf(monitor.getContentDescription()).contains("Modulação TX -12 dBFS")));
    }

    @Test
    public void sendsOpusWhenTheCodecIsOpus() {
        long reader = SrtNative.open(CodecService.streamUrl("envio-opus", false, app), false);
        open("envio-opus", "retorno-opus", "opus");
        press(true, "Conectar");
        Host.deliver(app);

        List<Object[]> frames = frames(reader, 40);
        assertEquals(40, frames.size());
        long decoder = NativeOpus.decoder(1);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (Object[] frame : frames.subList(10, 40)) {
            assertEquals("Opus", frame[1]);
            byte[] decoded = NativeOpus.decode(decoder, (byte[]) frame[0], 1);
            pcm.write(decoded, 0, decoded.length);
        }
        NativeOpus.closeDecoder(decoder);
        assertEquals(1000, Host.frequency(pcm.toByteArray()), 10);
        assertEquals(8192, Host.peak(pcm.toByteArray()), 1200);
        assertTrue(Host.until(app, 5000, () -> status(true).equals("IP CODEC CONECTADO · OPUS 96 kbps")));
    }

    @Test
    public void receivesOpusThenAacAndPlaysThem() throws Exception {
        Map<AudioTrack, ByteArrayOutputStream> played = new IdentityHashMap<>();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
            synchronized (played) { played.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(pcm, 0, pcm.length); }
        });
        open("envio-rx", "retorno-rx", "aac");
        press(false, "Conectar");
        assertTrue(Host.until(app, 5000, () -> status(false).equals("Link conectado · aguardando áudio")));
        long publisher = SrtNative.open(CodecService.streamUrl("retorno-rx", true, app), true);
        assertNotEquals(0, publisher);
        Thread opus = new Thread(() -> {
            long encoder = NativeOpus.encoder(64000);
            LinkTs.Muxer muxer = new LinkTs.Muxer(ts -> SrtNative.write(publisher, ts, ts.length));
            byte[] frame = new byte[1920];
            for (int index = 0; index < 100; index++) {
                Host.tone(frame, 0, frame.length, index * 960L);
                muxer.opus(NativeOpus.encode(encoder, frame));
                try { Thread.sleep(20); } catch (InterruptedException ignored) {}
            }
            NativeOpus.closeEncoder(encoder);
        });
        opus.start();
        View monitor = root.getChildAt(2);
        assertTrue(Host.until(app, 8000, () -> status(false).equals("IP CODEC CONECTADO") && played.size() == 1
                && monitor.getContentDescription() != null
                && !monitor.getContentDescription().toString().contains("Modulação RX -- dBFS")));
        opus.join();

        // The stand-in decoder passes AAC frames through, so a tone sent as frames comes out as PCM.
        TsAudio.Muxer muxer = new TsAudio.Muxer();
        byte[] frame = new byte[512];
        for (int index = 0; index < 120; index++) {
            Host.tone(frame, 0, frame.length, index * 256L);
            muxer.frame(frame, ts -> SrtNative.write(publisher, ts, ts.length));
            Thread.sleep(5);
        }
        assertTrue(Host.until(app, 8000, () -> played.size() == 2));
        SrtNative.destroy(publisher);
        for (ByteArrayOutputStream pcm : played.values()) {
            byte[] bytes = pcm.toByteArray();
            assertEquals(1000, Host.frequency(bytes), 30);
            assertEquals(8192, Host.peak(bytes), 1200);
        }
    }

    @Test
    public void stopEndsOneDirectionAndTheForegroundWhenBothAreIdle() throws Exception {
        open("envio-stop", "retorno-stop", "aac");
        press(true, "Conectar");
        press(false, "Conectar");
        assertTrue(Host.until(app, 8000, () -> status(true).startsWith("IP CODEC CONECTADO")
                && status(false).equals("Link conectado · aguardando áudio")));
        CodecService service = Host.deliver(app);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(CodecService.STOP_SEND, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        notification.actions[0].actionIntent.send();
        assertTrue(Host.until(app, 5000, () -> status(true).equals("Parado") && !Host.running("rl-sender")));
        assertEquals("Link conectado · aguardando áudio", status(false));
        assertTrue(Host.running("rl-receiver"));
        assertFalse(shadowOf(service).isForegroundStopped());

        press(false, "Parar");
        assertTrue(Host.until(app, 5000, () -> status(false).equals("Parado") && !Host.running("rl-receiver")));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void emptySendIdShowsTheFailure() {
        open("", "retorno-vazio", "aac");
        press(true, "Conectar");
        assertTrue(Host.until(app, 5000,
                () -> status(true).equals("Falha ao conectar, entre em contato com o suporte.")));
    }
}
