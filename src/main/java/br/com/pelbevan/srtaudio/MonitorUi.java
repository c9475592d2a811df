/*
 * Wraps the SRT native calls so that bytes sent and received, the send handle and the encoder's
 * codec and bitrate are kept in static atomic fields, and smooths the send and receive peak levels
 * reported by callers. A custom View placed into an activity's layout reads this shared state on
 * the main thread. While running, it polls every 40 ms, turns byte counts into kb/s once per
 * second, and draws text lines plus two 24-segment meters. Polling starts when the view is
 * attached or its activity resumes, and stops when the view is detached or the activity pauses or
 * is destroyed.
 */
package br.com.pelbevan.srtaudio;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class MonitorUi {
    /**
     * Running byte totals that are never reset; the view derives rates from the difference between
     * two snapshots.
     */
    private static final AtomicLong sent = new AtomicLong();
    private static final AtomicLong received = new AtomicLong();
    /**
     * Zero means no send session is open, and the view then falls back to the saved settings for
     * codec and bitrate.
     */
    private static final AtomicLong sendHandle = new AtomicLong();
    private static final AtomicInteger encoderRate = new AtomicInteger();
    /**
     * Smoothed peak magnitudes on the 16-bit scale, later divided by 32768 to get dBFS.
     */
    private static final AtomicInteger sendLevel = new AtomicInteger();
    private static final AtomicInteger receiveLevel = new AtomicInteger();
    /**
     * Times in elapsedRealtime milliseconds of the last peak report, used to zero a meter after
     * 300 ms without updates.
     */
    private static final AtomicLong sendUpdated = new AtomicLong();
    private static final AtomicLong receiveUpdated = new AtomicLong();
    private static volatile String encoderCodec = "AAC";

    public static long open(String uri, boolean sender) {
        long handle = SrtNative.open(uri, sender);
        // Only a handle opened by the sender becomes the send handle, and a failed open (0) never
        // replaces it. The encoder rate and codec are reset so a new session does not show
        // the previous one's values.
        if (sender && handle != 0L) {
            sendHandle.set(handle);
            encoderRate.set(0);
            encoderCodec = "AAC";
        }
        return handle;
    }

    public static void destroy(long handle) {
        try {
            SrtNative.destroy(handle);
        } finally {
            // The compare-and-set clears the send handle only when this handle is the current one,
            // so destroying a receiver or an older handle leaves the active sender untouched;
            // being in finally, it runs even if the native destroy throws.
            if (sendHandle.compareAndSet(handle, 0L))
                encoderRate.set(0);
        }
    }

    public static void codec(String codec) {
        encoderCodec = codec;
    }

    /**
     * Bitrate in bits per second; readers divide by 1000 for kb/s.
     */
    public static void encoding(int bitrate) {
        encoderRate.set(bitrate);
    }

    public static String connectedSend() {
        int rate = encoderRate.get();
        // For example, rate 64000 and codec "opus" give "IP CODEC CONECTADO · OPUS 64 kbps";
        // integer division truncates, so 63999 shows 63.
        return rate > 0 ? "IP CODEC CONECTADO · " + encoderCodec.toUpperCase(Locale.ROOT)
                + " " + (rate / 1000) + " kbps" : "IP CODEC CONECTADO";
    }

    public static int write(long handle, byte[] buffer, int length) {
        int result = SrtNative.write(handle, buffer, length);
        // The counter grows by the length passed in whenever the native call returns zero or more,
        // not by its return value.
        if (result >= 0) sent.addAndGet(length);
        return result;
    }

    public static int read(long handle, byte[] buffer) {
        int result = SrtNative.read(handle, buffer);
        // Only positive reads add to the total, so zero and negative results are never counted.
        if (result > 0) received.addAndGet(result);
        return result;
    }

    public static void sendPeak(int peak) {
        level(sendLevel, sendUpdated, peak);
    }

    public static void receivePeak(int peak) {
        level(receiveLevel, receiveUpdated, peak);
    }

    // Fast attack, slow release smoothing of the meter level.
    private static void level(AtomicInteger value, AtomicLong updated, int peak) {
        int old = value.get();
        double attack = peak > old ? .8 : .2;
        value.set((int) Math.round(old + (peak - old) * attack));
        updated.set(SystemClock.elapsedRealtime());
    }

    public static void install(Activity activity, LinearLayout root) {
        Display ui = new Display(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ui.dp(14);
        // Inserted as child index 2, so the root must already hold at least two children,
        // otherwise addView throws IndexOutOfBoundsException.
        root.addView(ui, 2, params);
    }

    /**
     * Also listens to application-wide activity callbacks so polling pauses while its own activity
     * is paused.
     */
    private static final class Display extends View implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final Handler ui = new Handler(Looper.getMainLooper());
        private final TextPaint ink = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private long previousSent;
        private long previousReceived;
        private long previousTime;
        private double upload;
        private double download;
        /**
         * Gates the refresh loop; registered prevents registering the lifecycle callbacks twice.
         */
        private boolean running;
        private boolean registered;

        Display(Activity activity) {
            super(activity);
            this.activity = activity;
            ink.setTypeface(Typeface.MONOSPACE);
            setFocusable(true);
        }

        int dp(int value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }

        /**
         * Bytes × 8 / milliseconds equals kb/s: 12500 bytes over 1000 ms gives 100.0; elapsed is
         * at least 1000, so there is no division by zero, and the accessibility description
         * changes only once per second while the view redraws every tick.
         */
        private final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                long now = SystemClock.elapsedRealtime();
                long elapsed = now - previousTime;
                if (elapsed >= 1000L) {
                    long currentSent = sent.get();
                    long currentReceived = received.get();
                    upload = (currentSent - previousSent) * 8.0 / elapsed;
                    download = (currentReceived - previousReceived) * 8.0 / elapsed;
                    previousSent = currentSent;
                    previousReceived = currentReceived;
                    previousTime = now;
                    setContentDescription(String.format(Locale.getDefault(),
                            "Qualidade TX %s %d kb/s. TX %.1f kb/s. RX %.1f kb/s. Modulação TX %s. Modulação RX %s.",
                            codec(), quality(), upload, download, modulation(true), modulation(false)));
                }
                invalidate();
                // Reposts itself about 25 times a second until stop removes it or running turns
                // false.
                ui.postDelayed(this, 40L);
            }
        };

        private String codec() {
            // The live codec is shown only when a send session is open and the encoder has
            // reported a bitrate; otherwise the setting is shown.
            return sendHandle.get() != 0L && encoderRate.get() > 0 ? encoderCodec : SettingsUi.codec(activity);
        }

        private int quality() {
            int rate = encoderRate.get();
            // Bits per second become kb/s, for example 128000 gives 128.
            return (sendHandle.get() != 0L && rate > 0 ? rate : SettingsUi.bitrate(activity)) / 1000;
        }

        private int peak(boolean send) {
            long updated = (send ? sendUpdated : receiveUpdated).get();
            // A level older than 300 ms reads as 0, so a meter drops to empty once its reports
            // stop.
            return SystemClock.elapsedRealtime() - updated > 300L
                    ? 0 : (send ? sendLevel : receiveLevel).get();
        }

        private String modulation(boolean send) {
            int level = peak(send);
            // Level relative to full scale 32768: 16384 gives 20·log10(0.5) ≈ −6 dBFS; a level
            // below 1 shows "-- dBFS".
            return level < 1 ? "-- dBFS"
                    : String.format(Locale.ROOT, "%.0f dBFS", 20 * Math.log10(level / 32768.0));
        }

        private void start() {
            // Returns early if already running; otherwise it takes fresh baselines so the first
            // rate excludes bytes counted while stopped.
            if (running) return;
            running = true;
            previousSent = sent.get();
            previousReceived = received.get();
            previousTime = SystemClock.elapsedRealtime();
            ui.post(refresh);
        }

        private void stop() {
            running = false;
            ui.removeCallbacks(refresh);
        }

        @Override
        protected void onAttachedToWindow() {
            // Registers the lifecycle callbacks once and starts polling.
            super.onAttachedToWindow();
            if (!registered) {
                activity.getApplication().registerActivityLifecycleCallbacks(this);
                registered = true;
            }
            start();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Unregistering removes the application's reference to this view.
            stop();
            if (registered) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                registered = false;
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Text is 13 sp below a 340 dp width and 15 sp otherwise; height is 34 dp of padding
            // plus six font spacings, enough for five text rows and two meters.
            ink.setTextSize((width < dp(340) ? 13 : 15)
                    * getResources().getDisplayMetrics().scaledDensity);
            int height = Math.round(dp(34) + ink.getFontSpacing() * 6f);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                    resolveSize(height, heightMeasureSpec));
        }

        private void line(Canvas canvas, String text, float y) {
            // Ellipsized to the width minus 14 dp margins on each side; the minimum of 1 avoids a
            // non-positive width before layout.
            CharSequence fitted = TextUtils.ellipsize(text, ink,
                    Math.max(1, getWidth() - dp(28)), TextUtils.TruncateAt.END);
            canvas.drawText(fitted.toString(), dp(14), y, ink);
        }

        // 24-segment meter covering -48..0 dBFS.
        private void bar(Canvas canvas, boolean send, float y) {
            int level = peak(send);
            double decibels = level > 0 ? 20 * Math.log10(level / 32768.0) : -48;
            double ratio = Math.max(0, Math.min(1, (decibels + 48) / 48.0));
            int active = (int) Math.round(ratio * 24);
            float gap = dp(2), width = (getWidth() - dp(28) - gap * 23) / 24f;
            for (int index = 0; index < 24; index++) {
                fill.setColor(index < active
                        ? 0xFF283F79 : 0xFF879FBF);
                float left = dp(14) + index * (width + gap);
                canvas.drawRect(left, y, left + width, y + dp(7), fill);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            fill.setColor(0xFF243951);
            // Two rounded rectangles draw a 4 dp frame around the inner panel.
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(10), dp(10), fill);
            fill.setColor(0xFFA9BFD8);
            canvas.drawRoundRect(dp(4), dp(4), getWidth() - dp(4),
                    getHeight() - dp(4), dp(7), dp(7), fill);
            ink.setColor(0xFF283F79);
            float line = ink.getFontSpacing();
            // ascent is negative, so the first baseline sits 14 dp plus the text height below the
            // top.
            float y = dp(14) - ink.ascent();
            line(canvas, "QUALIDADE TX: " + codec() + " " + quality() + " kb/s", y);
            line(canvas, String.format(Locale.getDefault(), "TX  %.1f kb/s", upload), y + line);
            line(canvas, "MOD TX  " + modulation(true), y + 2 * line);
            bar(canvas, true, y + 2 * line + dp(5));
            // The RX line starts at 3.5 line spacings, leaving room for the TX meter drawn just
            // below the MOD TX line.
            line(canvas, String.format(Locale.getDefault(), "RX  %.1f kb/s", download), y + 3.5f * line);
            line(canvas, "MOD RX  " + modulation(false), y + 4.5f * line);
            bar(canvas, false, y + 4.5f * line + dp(5));
        }

        @Override
        public void onActivityResumed(Activity resumed) {
            // The callbacks fire for every activity in the application, so only this view's own
            // activity is acted on.
            if (resumed == activity) start();
        }

        @Override
        public void onActivityPaused(Activity paused) {
            if (paused == activity) stop();
        }

        @Override
        public void onActivityDestroyed(Activity destroyed) {
            if (destroyed == activity) stop();
        }

        /**
         * Required by the interface; these events need no action here.
         */
        @Override
        public void onActivityCreated(Activity created, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity started) {
        }

        @Override
        public void onActivityStopped(Activity stopped) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
        }
    }
}
