/*
 * Robolectric tests for the engine's TrackPlayerHandler and MediaListHandler on a playlist of
 * three fake recordings, a, b and c, plus one check of PageManager. setUp makes every media source
 * last 1000 ms and prepare without delay, writes the files with falling modification times, saves
 * name sorting and loads the folder, so indices 0, 1 and 2 are a, b and c. finishTrack moves the
 * looper clock just past one track's length to trigger completion. Within a test, each step
 * inherits the handler state left by the step before it, such as the playback method or shuffle.
 */
package com.zenbenex.multiradio;

import static com.obdario.radioengine.handlers.TrackPlayerHandler.MediaPlaybackMethod.MEDIA_PLAYBACK_METHOD_NO_REPEAT;
import static com.obdario.radioengine.handlers.TrackPlayerHandler.MediaPlaybackMethod.MEDIA_PLAYBACK_METHOD_REPEAT_LIST;
import static com.obdario.radioengine.handlers.TrackPlayerHandler.MediaPlaybackMethod.MEDIA_PLAYBACK_METHOD_REPEAT_ONE_TRACK;
import static com.obdario.radioengine.handlers.TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PAUSE;
import static com.obdario.radioengine.handlers.TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PLAY;
import static com.obdario.radioengine.handlers.TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_STOP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obdario.radioengine.handlers.TrackPlayerHandler;
import com.obdario.radioengine.models.MediaData;
import com.obdario.radioengine.utils.PlayListSorter;
import com.zenbenex.multiradio.pageloading.PageDataProvider;
import com.zenbenex.multiradio.pageloading.baseimpl.PageInitData;
import com.zenbenex.multiradio.pageloading.baseimpl.PageManager;
import com.zenbenex.multiradio.service.handlers.MediaListHandler;
import com.zenbenex.multiradio.service.handlers.MediaPlaylistSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TrackPlayerTest {
    private Context context;
    private TrackPlayerHandler tracks;
    private MediaListHandler mediaList;
    private String folder;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(duration, preparation delay). A zero delay means a started track is prepared
        // and playing as soon as startMediaPlayback returns.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        context = MultiRadioApp.getInstance();
        tracks = MultiRadioApp.getInstance().getObdarioEngine().getTrackPlayerHandler();
        mediaList = MultiRadioApp.getInstance().getObdarioEngine().getMediaListHandler();
        File dir = new File(context.getFilesDir(), "tracks");
        // The times fall from a to c, so date sorting yields c, b, a, as the sort test further
        // down checks.
        RecordingsTest.writeRecording(dir, "A", "a", 3_000_000L);
        RecordingsTest.writeRecording(dir, "B", "b", 2_000_000L);
        RecordingsTest.writeRecording(dir, "C", "c", 1_000_000L);
        folder = dir.getAbsolutePath();
        MediaPlaylistSettings.savePlaylistSortingType(context, PlayListSorter.SORT_BY_NAME);
        // setPlaylist both saves the folder list and rescans it; the folders test shows both
        // effects.
        mediaList.setPlaylist(new String[]{folder});
    }

    private String current() {
        return tracks.getMediaPlaybackData().currentMedia.title;
    }

    private void finishTrack() {
        // 1001 ms is one millisecond past the 1000 ms duration set in setUp, so exactly one
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    @Test
    public void playbackMethodsAtTheEndOfATrack() {
        // Before a method is set, finishing "a" moves on to "b", while finishing the last track,
        // "c", stops playback.
        tracks.startMediaPlayback(0);
        finishTrack();
        assertEquals("b", current());
        tracks.startMediaPlayback(2);
        finishTrack();
        assertEquals(PLAYBACK_STATUS_STOP, tracks.getMediaPlaybackStatus());

        tracks.setMediaPlaybackMethod(MEDIA_PLAYBACK_METHOD_REPEAT_ONE_TRACK);
        tracks.startMediaPlayback(1);
        finishTrack();
        assertEquals("b", current());
        assertTrue(tracks.isPlaying());

        tracks.setMediaPlaybackMethod(MEDIA_PLAYBACK_METHOD_REPEAT_LIST);
        tracks.startMediaPlayback(2);
        finishTrack();
        assertEquals("a", current());
        assertTrue(tracks.isPlaying());

        // NO_REPEAT is set while "a" plays. When "a" ends, playback stops and "a" stays current
        // instead of moving on to "b".
        tracks.setMediaPlaybackMethod(MEDIA_PLAYBACK_METHOD_NO_REPEAT);
        finishTrack();
        assertEquals(PLAYBACK_STATUS_STOP, tracks.getMediaPlaybackStatus());
        assertEquals("a", current());
    }

    @Test
    public void aTrackThatFailsToPrepareIsReleasedAndSkippedUntilAllFailed() {
        // As on a device, calls in a wrong state throw.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "ASSERT");
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer in creation order, so players.get(0) is the one created for
        // "b".
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // setDataSource for "b" throws IOException, so preparing that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(folder + "/b.mp3")), new IOException("corrupt"));
        try {
            // Starting "b" fails, its player is released (END), and playback moves on to "c".
            tracks.startMediaPlayback(1);
            assertEquals("c", current());
            assertTrue(tracks.isPlaying());
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

            tracks.setMediaPlaybackMethod(MEDIA_PLAYBACK_METHOD_REPEAT_ONE_TRACK);
            // With REPEAT_ONE_TRACK there is no other track to move on to, so nothing plays. Every
            // player created so far must have ended.
            tracks.startMediaPlayback(1);
            assertFalse(tracks.isPlaying());
            for (MediaPlayer player : players) {
                assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
            }
        } finally {
            // Cleared in finally so that the ASSERT behaviour does not leak into other tests if an
            // assertion fails.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndNextAndPreviousWrap() {
        tracks.startMediaPlayback(2);
        // From the last track, next wraps to the first ("a"), and previous from "a" wraps back to
        // "c".
        tracks.startNextTrack();
        assertEquals("a", current());
        tracks.startPrevTrack();
        assertEquals("c", current());

        tracks.startMediaPlayback(1);
        // Shuffle is switched on while "b" is current. Three next calls reach three different
        // titles and end on "b", so the shuffled order is a cycle through all three tracks that
        // keeps "b" in place.
        tracks.setMediaPlaylistShuffle(true);
        Set<String> visited = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            tracks.startNextTrack();
            visited.add(current());
        }
        assertEquals(3, visited.size());
        assertEquals("b", current());
        assertTrue(tracks.isPlaying());

        List<Exception> errors = new ArrayList<>();
        tracks.addTrackPlayerListener(new Listener() {
            @Override
            public void onMediaError(Exception ex) {
                errors.add(ex);
            }
        });
        tracks.stopMediaPlayer();
        // An empty playlist named "empty" with index 0. Playing it reports EmptyPlaylistException
        // through the listener, and the report needs the looper to run first.
        tracks.setMediaPlaylist(new ArrayList<>(), "empty", 0);
        tracks.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.get(0) instanceof TrackPlayerHandler.EmptyPlaylistException);
    }

    @Test
    public void aCallPausesPlaybackAndIdleResumesOnlyWhatTheCallPaused() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        tracks.startMediaPlayback(0);
        // A ringing call pauses playback, and the call returning to idle (here after off-hook)
        // resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        assertEquals(PLAYBACK_STATUS_PAUSE, tracks.getMediaPlaybackStatus());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "123");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
        assertEquals(PLAYBACK_STATUS_PLAY, tracks.getMediaPlaybackStatus());
        assertTrue(tracks.isPlaying());

        // When the user pauses before the call, the call's end must not resume playback: only a
        // pause caused by the call is undone.
        tracks.pauseMediaPlayback();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "123");
        assertEquals(PLAYBACK_STATUS_PAUSE, tracks.getMediaPlaybackStatus());
    }

    @Test
    public void playlistFoldersAndSortTypeAreSavedAndHandedOn() {
        List<String> names = new ArrayList<>();
        mediaList.addMediaListHandlerListener((list, name) -> {
            for (MediaData media : list) {
                names.add(media.title);
            }
        });
        String missing = new File(folder, "missing").getAbsolutePath();
        // The missing folder is saved with the real one, in the same order, but adds no tracks;
        // the listener receives a, b, c.
        mediaList.setPlaylist(new String[]{folder, missing});
        assertArrayEquals(new String[]{folder, missing}, MediaPlaylistSettings.loadPlaylistFiles(context));
        assertEquals(List.of("a", "b", "c"), names);

        names.clear();
        MediaPlaylistSettings.savePlaylistSortingType(context, PlayListSorter.SORT_BY_DATE);
        mediaList.rescanPlaylist();
        assertEquals(List.of("c", "b", "a"), names);
        // play starts at index 0, which after date sorting is "c".
        tracks.play();
        assertEquals("c", current());

        names.clear();
        // Clearing the preferences removes the saved folders, so a rescan produces no titles.
        MediaPlaylistSettings.getPreferences(context, Context.MODE_PRIVATE).edit().clear().commit();
        mediaList.rescanPlaylist();
        assertEquals(Collections.emptyList(), names);
    }

    /**
     * PageManager maps an id to a builder that takes a Bundle. getPageProvider looks the builder
     * up by PageInitData's id and hands it that data's bundle. Here the provider returns "count"
     * copies of "text", two "x" values, and ignores the arguments passed to load.
     */
    @Test
    public void pageProviderIsCreatedByTheBuilderRegisteredUnderItsId() {
        PageManager pages = new PageManager();
        pages.put("copies", bundle -> (PageDataProvider<String>) (page, loaded) ->
                Collections.nCopies(bundle.getInt("count"), bundle.getString("text")));
        Bundle bundle = new Bundle();
        bundle.putInt("count", 2);
        bundle.putString("text", "x");
        PageDataProvider<String> provider = pages.getPageProvider(new PageInitData("copies", bundle));
        assertEquals(List.of("x", "x"), provider.load(0, 0));
    }

    /**
     * Empty bodies for three listener callbacks, so an anonymous subclass only needs to override
     * onMediaError; the class stays abstract because that method is left to subclasses.
     */
    private abstract static class Listener implements TrackPlayerHandler.TrackPlayerListener {
        @Override
        public void onMediaPlaybackStatus(TrackPlayerHandler.MediaPlaybackStatus status) {
        }

        @Override
        public void onMediaPlaybackData(TrackPlayerHandler.MediaPlaybackData data) {
        }

        @Override
        public void onMediaPositionInfo(int duration, int position) {
        }
    }
}
