/*
 * Opens real SRT connections through MonitorUi, with URLs built by CodecService.streamUrl, and
 * checks routing by stream name. A publisher's messages reach a reader of the same name, in order,
 * and never reach a reader of another name. A second test expects open to return 0 when nothing
 * accepts the connection. Each handle the first test opens is released with MonitorUi.destroy at
 * its end.
 */
package br.com.pelbevan.srtaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the SRT stand-in of stubs/start on srt.sonaris.example:8890. */
@RunWith(RobolectricTestRunner.class)
public class SrtLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void publisherReachesReadersOfItsNameOnly() throws Exception {
        // The boolean chooses reading or publishing and must match between streamUrl and open; a
        // returned handle of 0 means the connection failed.
        long reader = MonitorUi.open(CodecService.streamUrl("sala-1", false, app), false);
        long other = MonitorUi.open(CodecService.streamUrl("sala-2", false, app), false);
        long publisher = MonitorUi.open(CodecService.streamUrl("sala-1", true, app), true);
        assertNotEquals(0, reader);
        assertNotEquals(0, other);
        assertNotEquals(0, publisher);
        Thread.sleep(200);
        for (int index = 0; index < 5; index++) {
            // 1316 bytes is seven 188-byte TS packets; each message is filled with its own index,
            // so the reads below also prove the order of delivery.
            byte[] message = new byte[1316];
            Arrays.fill(message, (byte) index);
            assertEquals(1316, MonitorUi.write(publisher, message, message.length));
        }
        byte[] buffer = new byte[1316];
        for (int index = 0; index < 5; index++) {
            assertEquals(1316, MonitorUi.read(reader, buffer));
            byte[] expected = new byte[1316];
            Arrays.fill(expected, (byte) index);
            assertArrayEquals(expected, buffer);
        }
        // The other name gets nothing: its read blocks until another thread shuts the link down.
        AtomicInteger got = new AtomicInteger(1);
        Thread blocked = new Thread(() -> got.set(MonitorUi.read(other, new byte[1316])));
        blocked.start();
        Thread.sleep(1000);
        assertTrue(blocked.isAlive());
        // Shutting the link down from this thread is what releases the blocked read; destroy comes
        // only after the join.
        SrtNative.shutdown(other);
        blocked.join(3000);
        assertTrue(got.get() <= 0);
        MonitorUi.destroy(other);
        MonitorUi.destroy(reader);
        MonitorUi.destroy(publisher);
    }

    @Test
    public void openFailsWhereNobodyListens() {
        assertEquals(0, MonitorUi.open("srt://srt.sonaris.example:8891?streamid=read:sala-1&latency=300", false));
    }
}
