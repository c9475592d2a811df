package br.com.pelbevan.srtaudio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The phone's part that Robolectric leaves to the test: a microphone that hears a 1 kHz tone in
 * real time, AAC codecs with room for the 2048-byte chunks the app queues, and the system's job of
 * handing started-service intents to CodecService. Shared by the tests and AppRun.
 */
final class Host {
    static final int RATE = 48000;
    private static ServiceController<CodecService> service;
    /** Real time up to which the main looper's clock has been run. */
    private static long clock;

    private Host() {}

    static void install(Application app) {
        clock = System.currentTimeMillis();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The AAC encoder stand-in keeps the first 512 bytes of each chunk as its frame, so each
        // MPEG-TS write stays within one SRT live message, as a real encoder's frames do.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> { in.limit(Math.min(in.limit(), in.position() + 512)); out.put(in); }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
        // One microphone for every AudioRecord: the tone goes on where the last read left it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long samples;
            long due = System.nanoTime();

            @Override
            public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                long wait = due - System.nanoTime();
                if (wait > 0) try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException ignored) {}
                // After a pause (no one reading) the microphone picks up from now, not in a burst.
                due = Math.max(due, System.nanoTime() - 100_000_000L) + size / 2 * 1_000_000_000L / RATE;
                tone(buffer, offset, size, samples);
                samples += size / 2;
                return size;
            }
        });
    }

    /** 1 kHz at a quarter of full scale, 16-bit little-endian mono, from sample number first. */
    static void tone(byte[] pcm, int offset, int size, long first) {
        for (int index = 0; index + 1 < size; index += 2) {
            short value = (short) (8192 * Math.sin(2 * Math.PI * 1000 * (first + index / 2) / RATE));
            pcm[offset + index] = (byte) value;
            pcm[offset + index + 1] = (byte) (value >> 8);
        }
    }

    static int peak(byte[] pcm) {
        int peak = 0;
        for (int index = 0; index + 1 < pcm.length; index += 2)
            peak = Math.max(peak, Math.abs((short) ((pcm[index] & 255) | pcm[index + 1] << 8)));
        return peak;
    }

    /** Frequency of mono PCM from its upward zero crossings. */
    static double frequency(byte[] pcm) {
        int crossings = 0;
        short previous = 0;
        for (int index = 0; index + 1 < pcm.length; index += 2) {
            short value = (short) ((pcm[index] & 255) | pcm[index + 1] << 8);
            if (previous < 0 && value >= 0) crossings++;
            previous = value;
        }
        return crossings * (double) RATE / (pcm.length / 2);
    }

    /** The main screen's column: header, subtitle, monitor, fields, the two cards, credit. */
    static LinearLayout root(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
    }

    /** A card's status line: its title, status and row of buttons are children 0 to 2. */
    static String status(LinearLayout root, boolean send) {
        return ((TextView) card(root, send).getChildAt(1)).getText().toString();
    }

    static void press(LinearLayout root, boolean send, String label) {
        LinearLayout buttons = (LinearLayout) card(root, send).getChildAt(2);
        for (int index = 0; index < buttons.getChildCount(); index++) {
            TextView button = (TextView) buttons.getChildAt(index);
            if (button.getText().toString().equals(label)) button.performClick();
        }
    }

    private static LinearLayout card(LinearLayout root, boolean send) {
        return (LinearLayout) ((LinearLayout) root.getChildAt(4)).getChildAt(send ? 0 : 1);
    }

    /** Hands every intent the app started to the one CodecService, as the system does. */
    static CodecService deliver(Application app) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf())
                service = Robolectric.buildService(CodecService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        return service == null ? null : service.get();
    }

    /** Runs the main looper in step with real time until the condition holds or time runs out. */
    static boolean until(Application app, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            deliver(app);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        }
        return false;
    }

    /** Whether a thread whose name starts so is alive: the service's workers are rl-sender and rl-receiver. */
    static boolean running(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith(name) && t.isAlive());
    }

    /** Ends the service's workers and waits for them, so none outlives its test. */
    static void shutDown() {
        if (service != null) service.destroy();
        service = null;
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && running("rl-")) {
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        }
    }
}
