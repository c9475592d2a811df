/*
 * Wraps AudioTrack.write to report peaks as audio is heard rather than when it is written. Each
 * write scans 16-bit little-endian samples for the peak and queues a block tagged with the
 * cumulative frame count at its end. peak() advances played frames from the playback head and
 * returns the maximum over blocks already played. One static meter follows the last track written,
 * a new track replaces it, and detach clears it.
 */
package br.com.pelbevan.srtaudio;

import android.graphics.Typeface;
import android.media.AudioTrack;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.util.ArrayDeque;

public final class PlaybackMeter {
    private static PlaybackMeter current;

    private final AudioTrack track;
    private final int frameBytes;
    private final ArrayDeque<Block> pending = new ArrayDeque<>();
    private long writtenFrames;
    private long playedFrames;
    private long previousHead;

    private PlaybackMeter(AudioTrack output) {
        this.track = output;
        frameBytes = output.getChannelCount() * Short.BYTES;
    }

    public static int write(AudioTrack output, byte[] pcm, int offset, int size, int mode) {
        synchronized (PlaybackMeter.class) {
            // Switching tracks starts a fresh meter, discarding the old counters and queue.
            if (current == null || current.track != output)
                current = new PlaybackMeter(output);
        }
        // The write runs outside the lock, so a blocking write does not hold up peak().
        int written = output.write(pcm, offset, size, mode);
        if (written > 0) {
            int peak = 0;
            // Only whole sample pairs are read, so an odd trailing byte is skipped;
            // Math.abs(-32768) gives 32768.
            for (int index = offset; index + 1 < offset + written; index += 2) {
                int value = (short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8));
                peak = Math.max(peak, Math.abs(value));
            }
            synchronized (PlaybackMeter.class) {
                // Checks the track again because another thread may have replaced or detached the
                // meter during the write.
                if (current != null && current.track == output) current.record(written, peak);
            }
        }
        return written;
    }

    private void record(int bytes, int peak) {
        writtenFrames += bytes / frameBytes;
        pending.addLast(new Block(writtenFrames, peak));
        updateHead();
        // Drops blocks that ended more than a tenth of a second before the play position, for
        // example 4800 frames at 48000 Hz, keeping the queue bounded when peak() is not called.
        long blockStart = playedFrames - track.getSampleRate() / 10;
        while (!pending.isEmpty() && pending.peekFirst().endFrame <= blockStart)
            pending.removeFirst();
    }

    // The playback head is an unsigned 32-bit counter that may wrap around.
    private void updateHead() {
        long head = Integer.toUnsignedLong(track.getPlaybackHeadPosition());
        // The masked difference survives wrap-around: previous 0xFFFFFFF0 and head 0x10 give 0x20,
        // that is 32 frames.
        playedFrames += (head - previousHead) & 0xffffffffL;
        previousHead = head;
    }

    public static synchronized int peak() {
        if (current == null) return 0;
        current.updateHead();
        int peak = 0;
        while (!current.pending.isEmpty() && current.pending.peekFirst().endFrame <= current.playedFrames)
            peak = Math.max(peak, current.pending.removeFirst().peak);
        return peak;
    }

    public static synchronized void detach(AudioTrack output) {
        if (current != null && current.track == output) current = null;
    }

    /**
     * The span makes only the developer name bold.
     */
    public static void footer(TextView credit) {
        SpannableString text = new SpannableString(
                "Desenvolvido por " + "Exemplo Software" + " - contato: +55 00 5555-0100");
        text.setSpan(new StyleSpan(Typeface.BOLD), "Desenvolvido por ".length(),
                "Desenvolvido por ".length() + "Exemplo Software".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        credit.setText(text);
    }

    private static final class Block {
        final long endFrame;
        final int peak;

        Block(long endFrame, int peak) {
            this.endFrame = endFrame;
            this.peak = peak;
        }
    }
}
