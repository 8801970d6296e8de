package com.zenbenex.multiradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdario.streamserver.StreamServer;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The stand-in stream server on the port the station's data file names, and the host's part of
 * media playback.
 */
public class TestSupport {
    public static final String FIRST_TITLE = "Alpha Band - First Song";
    public static final String SECOND_TITLE = "Beta Band - Second Song";
    public static final long TITLE_MILLIS = 2500;
    private static StreamServer server;

    public static synchronized StreamServer startServer() throws IOException {
        try {
            if (server == null) {
                server = new StreamServer(8765, TITLE_MILLIS, FIRST_TITLE, SECOND_TITLE).start();
            }
        } catch (BindException e) {
            // already started by a test class that ran in another Robolectric sandbox
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        return server;
    }

    /**
     * Runs the main looper, with its clock following real time, until the condition holds.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
