/*
 * Robolectric tests that drive MainActivity and SubActivity against the app's engine to check
 * recording of a live stream, the list of saved recordings, playback from that list and deletion.
 * setUp starts the shared stream server and picks up the application, its engine and the recording
 * folder from settings, and tearDown stops the radio player. Recordings are faked with
 * writeRecording, and rescanPlaylist has to run before an activity is built for the list to show
 * them. The private helpers find the tracks ListView, query the options menu and run the
 * contextual delete action.
 */
package com.zenbenex.multiradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obdario.R;
import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.handlers.TrackPlayerHandler;
import com.obdario.radioengine.models.MediaData;
import com.obdario.radioengine.utils.RecordsUtils;
import com.zenbenex.filteredview.CheckableImageView;
import com.zenbenex.multiradio.activities.MainActivity;
import com.zenbenex.multiradio.activities.SubActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private MultiRadioApp app;
    private ObdarioEngine engine;
    /**
     * Folder the recordings list reads. writeRecording puts its fake files here, and the first
     * test counts the recorder's output files here.
     */
    private File recordingDir;

    @Before
    public void setUp() throws Exception {
        // Safe to call before every test: the server is kept in a static field, and a
        // BindException from an earlier sandbox is ignored. It also makes every ShadowMediaPlayer
        // source report a 60000 ms duration.
        TestSupport.startServer();
        app = MultiRadioApp.getInstance();
        engine = app.getObdarioEngine();
        recordingDir = new File(app.getSettings().getRecordingDir());
    }

    @After
    public void tearDown() {
        engine.getRadioPlayerHandler().stopRadioPlayer();
    }

    /**
     * The file name is built from the title alone, so the author appears only in the tag, and two
     * calls with the same title in one folder overwrite each other. Each file is a tag with source
     * "Obdario FM" followed by 2000 zero bytes. TrackPlayerTest reuses this, and the returned File
     * lets tests check deletion.
     */
    static File writeRecording(File dir, String author, String title, long time) throws IOException {
        // The result of mkdirs is not checked; it is false when the folder already exists, which
        // is the normal case after the first call.
        dir.mkdirs();
        File file = new File(dir, title + RecordsUtils.RECORD_EXTENSION);
        try (OutputStream out = new FileOutputStream(file)) {
            RecordsUtils.writeTag(out, author, title, "Obdario FM", null);
            out.write(new byte[2000]);
        }
        // The modification time is what date sorting uses. For example, 1_000_000_060_000 is 60 s
        // after 1_000_000_000_000, so "Two" counts as the newer recording.
        file.setLastModified(time);
        return file;
    }

    @Test
    public void recordButtonRecordsTheStreamSplitByTitleWithTheCover() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckableImageView record = activity.findViewById(R.id.record);
        File cover = new File(app.getSettings().getCacheDir(), "cover");
        RadioPlayerHandler player = engine.getRadioPlayerHandler();
        activity.findViewById(R.id.play).performClick();
        // Waits up to 10 s for three things: the station is playing, a title has arrived, and the
        // cover has been cached. This means the recording can embed both the title and the cover.
        TestSupport.idleUntil(() -> player.getRadioPlaybackStatus() == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY
                && player.getTrackTitle() != null && cover.exists(), 10000);

        record.performClick();
        TestSupport.idleUntil(record::isChecked, 2000);
        assertTrue(((TextView) activity.findViewById(R.id.recordTime)).length() > 0);
        // The server changes the title every TITLE_MILLIS (2500 ms). A second file in the folder
        // shows that the recorder split at the title change.
        TestSupport.idleUntil(() -> recordingDir.list().length == 2, 8000);
        // Waits in real time so the second file receives stream data before recording stops; the
        // size check below depends on that data.
        Thread.sleep(500);
        record.performClick();
        TestSupport.idleUntil(() -> !record.isChecked(), 2000);

        List<MediaData> playlist = engine.getMediaListHandler().getCurrentPlaylist();
        assertEquals(2, playlist.size());
        assertNotEquals(playlist.get(0).getAuthorTrackString(), playlist.get(1).getAuthorTrackString());
        for (MediaData media : playlist) {
            assertTrue(media.getAuthorTrackString().equals(TestSupport.FIRST_TITLE)
                    || media.getAuthorTrackString().equals(TestSupport.SECOND_TITLE));
            assertEquals("Obdario FM", media.source);
            assertTrue(media.hasCover);
            // Each file must be larger than the cover plus 1000 bytes, so it holds more than the
            // embedded picture.
            assertTrue(new File(media.path).length() > cover.length() + 1000);
        }
    }

    /**
     * Checks two cases. Without the permission, a click only requests WRITE_EXTERNAL_STORAGE. With
     * the permission but no station playing, the button is selected at once, then reset once the
     * main looper runs, and no recording starts.
     */
    @Test
    public void recordingNeedsThePermissionAndAPlayingStation() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckableImageView record = activity.findViewById(R.id.record);
        record.performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(record.isSelected());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        record.performClick();
        assertTrue(record.isSelected());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(record.isSelected());
        assertFalse(record.isChecked());
        assertFalse(engine.getRadioRecorderHandler().isRecording());
    }

    @Test
    public void listShowsRecordingsNewestFirstAndARowPlaysAndOpensTheTrackPlayer() throws Exception {
        writeRecording(recordingDir, "Old", "One", 1_000_000_000_000L);
        writeRecording(recordingDir, "New", "Two", 1_000_000_060_000L);
        engine.getMediaListHandler().rescanPlaylist();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = tracksList(activity);
        assertEquals(2, list.getCount());
        // Rows read "author - title", newest first: "Two" was written 60 s after "One".
        assertEquals("New - Two", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Old - One", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertTrue(expandShown(activity, list));
        shadowOf(activity).clickMenuItem(R.id.expand);
        // getNextStartedActivity consumes this intent, so the call further down returns the
        // activity started by the row click and not this one.
        assertEquals(SubActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TrackPlayerHandler tracks = engine.getTrackPlayerHandler();
        // Position 1 is the older recording "One"; clicking it starts playback at once and also
        // opens the track player.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PLAY, tracks.getMediaPlaybackStatus());
        assertEquals("One", tracks.getMediaPlaybackData().currentMedia.title);
        // The row's checked button is updated through the main looper, so the looper must run
        // before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckableImageView) list.getChildAt(1).findViewById(R.id.button)).isChecked());

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubActivity.class.getName(), opened.getComponent().getClassName());
        SubActivity player = Robolectric.buildActivity(SubActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView playerList = player.findViewById(android.R.id.list);
        assertEquals(2, playerList.getCount());
        // The player screen marks the currently playing track, "One" at position 1.
        assertEquals(1, playerList.getCheckedItemPosition());

        // Clicking the row that is already playing stops it from playing. Clicking another row
        // switches to that track and plays it.
        playerList.performItemClick(playerList.getChildAt(1), 1, 1);
        assertFalse(tracks.isPlaying());
        playerList.performItemClick(playerList.getChildAt(0), 0, 0);
        assertEquals("Two", tracks.getMediaPlaybackData().currentMedia.title);
        assertTrue(tracks.isPlaying());

        MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("expand_screen", "track_list")).setup().get();
        // Bundle has no value equality, so the extras are compared through their string form. An
        // "expand_screen" extra of "track_list" must open the same screen as the row click did.
        assertEquals(opened.getExtras().toString(), shadowOf(fromNotification).getNextStartedActivity().getExtras().toString());
    }

    /**
     * The track player is opened while only "One" exists. After "Two" is added and the playlist
     * rescanned, its rows must show both, with "Two" first, and clicking row 0 must play it.
     */
    @Test
    public void trackPlayerRowsFollowANewPlaylist() throws Exception {
        writeRecording(recordingDir, "Old", "One", 1_000_000_000_000L);
        engine.getMediaListHandler().rescanPlaylist();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("expand_screen", "track_list")).setup().get();
        SubActivity player = Robolectric.buildActivity(SubActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        writeRecording(recordingDir, "New", "Two", 1_000_000_060_000L);
        engine.getMediaListHandler().rescanPlaylist();
        shadowOf(Looper.getMainLooper()).idle();

        ListView playerList = player.findViewById(android.R.id.list);
        assertEquals(2, playerList.getCount());
        playerList.performItemClick(playerList.getChildAt(0), 0, 0);
        assertEquals("Two", engine.getTrackPlayerHandler().getMediaPlaybackData().currentMedia.title);
    }

    @Test
    public void deletingRecordingsRemovesTheFilesAndShowsTheEmptyText() throws Exception {
        File old = writeRecording(recordingDir, "Old", "One", 1_000_000_000_000L);
        File recent = writeRecording(recordingDir, "New", "Two", 1_000_000_060_000L);
        engine.getMediaListHandler().rescanPlaylist();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = tracksList(activity);

        // Row 1 is the older recording "One". Deleting it removes the file, the row and the
        // playlist entry.
        delete(list, 1);
        assertFalse(old.exists());
        assertEquals(1, list.getCount());
        assertEquals(1, engine.getMediaListHandler().getCurrentPlaylist().size());
        delete(list, 0);
        assertFalse(recent.exists());
        assertEquals(0, list.getCount());
        TextView empty = (TextView) list.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.label_record_list_is_empty), empty.getText().toString());
        // With no recordings left, the expand item is hidden from the options menu.
        assertFalse(expandShown(activity, list));
    }

    /**
     * PopupMenu is used only to get an empty Menu, and the anchor is needed only by its
     * constructor. The activity's own create and prepare callbacks fill the menu and set item
     * visibility, as they would for the options panel.
     */
    private static boolean expandShown(MainActivity activity, View anchor) {
        Menu menu = new PopupMenu(activity, anchor).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(R.id.expand).isVisible();
    }

    /**
     * Relies on checking an item to start the list's action mode, which is read from AbsListView's
     * private mChoiceActionMode field. If no mode started, the field is null and the next line
     * throws. The looper then runs so that list and playlist updates land before the caller
     * asserts.
     */
    private static void delete(ListView list, int position) {
        list.setItemChecked(position, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper by 300 ms so the tracks list is filled before the search.
     */
    private static ListView tracksList(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return findList(activity.findViewById(R.id.tracks_container));
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if there is none.
     * The loop condition also returns null for a view that is neither a ListView nor a ViewGroup.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
