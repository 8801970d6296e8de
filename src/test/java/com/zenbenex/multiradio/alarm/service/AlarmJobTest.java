/*
 * Runs AlarmJobIntentService.onHandleWork directly on intents built by AlarmModel, then checks the
 * radio player's status and the services the application starts. An alarm with a reachable station
 * should play it, and a timer alarm should stop it. A station that refuses the connection, or that
 * connects and then sends nothing, should start AlarmService with its start action. The main
 * looper is advanced by hand so the roughly thirty-second silence limit can be reached without
 * real waiting.
 */
package com.zenbenex.multiradio.alarm.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.handlers.RadioPlayerHandler.RadioPlaybackStatus;
import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.TestSupport;
import com.zenbenex.multiradio.alarm.AlarmModel;
import com.zenbenex.multiradio.service.model.StationInfoData;
import com.zenbenex.multiradio.service.model.StreamData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmJobTest {
    private final MultiRadioApp app = MultiRadioApp.getInstance();
    private final RadioPlayerHandler player = app.getObdarioEngine().getRadioPlayerHandler();
    /**
     * Built and created once per test, because JUnit makes a new instance of the class for each
     * test method.
     */
    private final AlarmJobIntentService job = Robolectric.buildService(AlarmJobIntentService.class).create().get();

    /**
     * Passes onHandleWork the intent that AlarmModel.getIntent builds for alarm id 1 at 7:00, with
     * timer as AlarmModel's second argument. The station may be null, as the timer case shows.
     */
    private void work(StationInfoData station, boolean timer) {
        job.onHandleWork(new AlarmModel(1, timer, 7, 0, station).getIntent(app));
    }

    /**
     * A single 128 kbps stream pointing at localhost on the given port, so the test decides what,
     * if anything, answers there.
     */
    private StationInfoData station(int port) {
        StreamData stream = new StreamData();
        stream.link = "http://localhost:" + port + "/stream128";
        stream.bitrate = 128;
        StationInfoData station = new StationInfoData();
        station.name = "Down";
        station.streams = new StreamData[] {stream};
        return station;
    }

    @Test
    public void alarmWorkPlaysItsStationAndTimerWorkStopsIt() throws Exception {
        TestSupport.startServer();
        work(app.getRadio(), false);
        TestSupport.idleUntil(() -> player.getRadioPlaybackStatus() == RadioPlaybackStatus.PLAYBACK_STATUS_PLAY, 10000);
        // A timer alarm with no station must stop the playing radio at once, because the assert
        // below runs without idling the looper.
        work(null, true);
        assertEquals(RadioPlaybackStatus.PLAYBACK_STATUS_STOP, player.getRadioPlaybackStatus());
        // 31 seconds is past the point, between 29 and 31 seconds, where the second test shows
        // silence turning into ringing. So a stopped radio must not ring later either.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stationThatFailsOrStaysSilentStartsRinging() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        work(station(port), false);
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        assertEquals(app.getPackageName() + AlarmService.ACTION_ALARM_START, shadowOf(app).getNextStartedService().getAction());

        // This socket stays open but is never read or written, so the connection can open while no
        // stream data ever arrives.
        try (ServerSocket silent = new ServerSocket(0)) {
            work(station(silent.getLocalPort()), false);
            // 29 seconds of looper time must not start ringing, while 2 more (31 in all) must.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertNull(shadowOf(app).getNextStartedService());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(app.getPackageName() + AlarmService.ACTION_ALARM_START, shadowOf(app).getNextStartedService().getAction());
            // Stopped while the silent socket is still open, so no playback attempt is left
            // running after the test.
            player.stopRadioPlayer();
        }
    }
}
