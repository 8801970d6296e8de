/*
 * Robolectric tests that drive the app's radio engine against the stream server TestSupport
 * starts: play and stop from the play button, seeking back into the history buffer and volume,
 * stream choice by bitrate, reconnection on a connectivity broadcast, and parsing of stream titles
 * and times. All tests share the app's single engine, so setUp records each MediaPlayer
 * Robolectric creates and tearDown stops the radio, keeping one test's playback out of the next.
 */
package com.zenbenex.multiradio;

import static com.obdario.radioengine.handlers.RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY;
import static com.obdario.radioengine.handlers.RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_STARTING;
import static com.obdario.radioengine.handlers.RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdario.R;
import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.models.RadioStreamData;
import com.obdario.radioengine.utils.TimeFormater;
import com.obdario.streamserver.StreamServer;
import com.zenbenex.filteredview.CheckableImageView;
import com.zenbenex.multiradio.activities.MainActivity;
import com.zenbenex.multiradio.service.handlers.ChannelHandler;
import com.zenbenex.multiradio.service.handlers.ConnectivityHandler;
import com.zenbenex.multiradio.service.model.StationInfoData;
import com.zenbenex.multiradio.service.model.StreamData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private ObdarioEngine engine;
    private RadioPlayerHandler player;
    /**
     * The MediaPlayer created most recently; a new one appears when the engine restarts playback,
     * as seeking behind live does.
     */
    private MediaPlayer lastPlayer;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> lastPlayer = mediaPlayer);
        engine = MultiRadioApp.getInstance().getObdarioEngine();
        player = engine.getRadioPlayerHandler();
    }

    @After
    public void tearDown() {
        // Clearing the hook keeps it from writing into this test instance during later tests.
        ShadowMediaPlayer.setCreateListener(null);
        player.stopRadioPlayer();
    }

    @Test
    public void playButtonPlaysAndStopsTheStationWithItsTitle() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckableImageView play = activity.findViewById(R.id.play);
        TextView title = activity.findViewById(R.id.title);

        play.performClick();
        // The status changes on the click itself, before any data arrives, and selected marks the
        // button as waiting.
        assertEquals(PLAYBACK_STATUS_STARTING, player.getRadioPlaybackStatus());
        assertTrue(play.isSelected());
        // PLAY alone is not enough; the title must also have been filled from the stream.
        TestSupport.idleUntil(() -> player.getRadioPlaybackStatus() == PLAYBACK_STATUS_PLAY && title.length() > 0, 10000);
        assertTrue(play.isChecked());
        assertFalse(play.isSelected());
        assertTrue(lastPlayer.isPlaying());
        String trackTitle = player.getTrackTitle();
        assertTrue(trackTitle.equals(TestSupport.FIRST_TITLE) || trackTitle.equals(TestSupport.SECOND_TITLE));
        String[] parts = trackTitle.split(" - ");
        // The view shows the parts around " - " on separate lines with an em dash between; e.g. "A
        // - B" shows as A, newline, em dash, newline, B.
        assertEquals(parts[0] + "\n\u2014\n" + parts[1], title.getText().toString());

        play.performClick();
        assertEquals(PLAYBACK_STATUS_STOP, player.getRadioPlaybackStatus());
        assertFalse(play.isChecked());
    }

    @Test
    public void bufferBarPlaysBehindLiveAndVolumeBarSetsTheOutputVolume() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.play).performClick();
        // Waits up to 15000 ms for at least 3000 ms of history, enough room to seek halfway back.
        TestSupport.idleUntil(() -> player.getRadioPlaybackData().historyBufferSizeMs >= 3000, 15000);
        MediaPlayer livePlayer = lastPlayer;

        SeekBar buffer = activity.findViewById(R.id.buffer);
        int history = player.getRadioPlaybackData().historyBufferSizeMs;
        // Half the bar's max asks for half the history behind live: with 4000 ms of history,
        // backMills is about 2000, within 10 ms, and a new MediaPlayer takes over.
        shadowOf(buffer).getOnSeekBarChangeListener().onProgressChanged(buffer, buffer.getMax() / 2, true);
        assertEquals(history / 2, player.getRadioPlaybackData().backMills, 10);
        assertTrue(lastPlayer != livePlayer);
        TestSupport.idleUntil(() -> lastPlayer.isPlaying(), 2000);
        // The time label shows the offset as negative; 2000 ms back formats as -0:02.
        assertEquals(TimeFormater.millisecondsToTimeString(-history / 2),
                ((TextView) activity.findViewById(R.id.bufferTime)).getText().toString());
        // The bar keeps moving afterwards: its progress must pass half its max within 3000 ms.
        TestSupport.idleUntil(() -> buffer.getProgress() > buffer.getMax() / 2, 3000);

        SeekBar volume = activity.findViewById(R.id.volume);
        // Volume progress maps to progress / 100: 40 gives a master volume of 0.4 and the same
        // left volume on the current player.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        assertEquals(0.4f, engine.getAudioHandler().getMasterVolume(), 0.001f);
        assertEquals(0.4f, shadowOf(lastPlayer).getLeftVolume(), 0.001f);
        // The other direction: setting 0.8 on the audio handler moves the bar to 80.
        engine.getAudioHandler().setMasterVolume(0.8f);
        assertEquals(80, volume.getProgress());
    }

    @Test
    public void streamNearestThePreferredBitrateAndTheChosenOneAfterARestart() throws Exception {
        ChannelHandler channels = engine.getChannelHandler();
        StationInfoData radio = MultiRadioApp.getInstance().getRadio();
        // Before any choice the channel is on stream index 2, the one nearest the preferred
        // bitrate.
        assertEquals(2, channels.getChannelInfo().streamId);

        channels.playChannel();
        TestSupport.idleUntil(() -> player.getRadioPlaybackStatus() == PLAYBACK_STATUS_PLAY, 10000);
        // Changing the stream while playing restarts at once: STARTING, with the link of
        // streams[0].
        channels.changeChannelStream(0);
        assertEquals(PLAYBACK_STATUS_STARTING, player.getRadioPlaybackStatus());
        assertEquals(radio.streams[0].link, player.getCurrentStreamData().url);
        TestSupport.idleUntil(() -> player.getRadioPlaybackStatus() == PLAYBACK_STATUS_PLAY, 10000);

        // A second ChannelHandler on the same player acts as the app after a restart; setChannel
        // with -1 restores the stream chosen above, index 0.
        ChannelHandler restarted = new ChannelHandler(MultiRadioApp.getInstance(), player, null);
        restarted.setChannel(radio, -1);
        assertEquals(0, restarted.getChannelInfo().streamId);
        // A quality of 130 selects stream 1, and setChannel with 7 then selects stream 2.
        restarted.changeQuality(130);
        assertEquals(1, restarted.getChannelInfo().streamId);
        restarted.setChannel(radio, 7);
        assertEquals(2, restarted.getChannelInfo().streamId);

        StationInfoData noStreams = new StationInfoData();
        noStreams.streams = new StreamData[0];
        // After playChannel with a station that has no streams, the player's URL is that of
        // streams[2] of the station set before.
        restarted.playChannel(noStreams, 0);
        assertEquals(radio.streams[2].link, player.getCurrentStreamData().url);
    }

    @Test
    public void reconnectsAfterAConnectExceptionOnlyWhenEnabled() throws Exception {
        Context context = MultiRadioApp.getInstance();
        // Nothing listens on port 8766 yet, so the first connect fails and the player stops.
        RadioStreamData stream = new RadioStreamData("Other", 2, "http://localhost:8766/stream64", false);
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // With reconnection off, the connectivity broadcast sent after the server starts must
        // leave the player stopped.
        ConnectivityHandler.saveReconnectionEnabled(context, false);
        player.playRadioStream(stream);
        TestSupport.idleUntil(() -> player.getRadioPlaybackStatus() == PLAYBACK_STATUS_STOP, 10000);
        StreamServer server = new StreamServer(8766, 60000, "Other - Song").start();
        try {
            context.sendBroadcast(connected);
            // Idling the main looper delivers the broadcast before the status is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PLAYBACK_STATUS_STOP, player.getRadioPlaybackStatus());

            // The server is stopped again so a new failure happens with reconnection on; once it
            // is restarted, the broadcast must bring playback back on the same stream.
            ConnectivityHandler.saveReconnectionEnabled(context, true);
            server.stop();
            player.playRadioStream(stream);
            TestSupport.idleUntil(() -> player.getRadioPlaybackStatus() == PLAYBACK_STATUS_STOP, 10000);
            server = new StreamServer(8766, 60000, "Other - Song").start();
            context.sendBroadcast(connected);
            TestSupport.idleUntil(() -> player.getRadioPlaybackStatus() == PLAYBACK_STATUS_PLAY, 10000);
            assertEquals(stream, player.getCurrentStreamData());
        } finally {
            player.stopRadioPlayer();
            // server holds the instance started last, so that is the one stopped here.
            server.stop();
        }
    }

    @Test
    public void metadataTitlesAndTimes() {
        assertEquals("A - B", RadioPlayerHandler.parseStreamTitle("StreamTitle='A - B';StreamUrl='';"));
        // The title may contain a quote, so parsing does not end at the first one; a missing
        // closing semicolon is accepted, and without StreamTitle the result is null.
        assertEquals("It's", RadioPlayerHandler.parseStreamTitle("StreamTitle='It's';"));
        assertEquals("Open", RadioPlayerHandler.parseStreamTitle("StreamTitle='Open'"));
        assertNull(RadioPlayerHandler.parseStreamTitle("StreamUrl='x';"));
        // Times are m:ss, with a minus sign for negative values and h:mm:ss from an hour up:
        // 3723000 ms is 1 h 2 min 3 s.
        assertEquals("1:15", TimeFormater.millisecondsToTimeString(75000));
        assertEquals("-0:15", TimeFormater.millisecondsToTimeString(-15000));
        assertEquals("1:02:03", TimeFormater.millisecondsToTimeString(3723000));
    }
}
