/*
 * Robolectric tests of the notification MultiRadioService posts under
 * NotificationHelper.NOTIFICATION_ID, while radio, recordings, recording and alarms change it.
 * Each test creates the service through a ServiceController and has the engine play either the
 * stream server's station or three tagged recordings written to a temporary folder. It then reads
 * the posted notification and presses its buttons by replaying their saved intents into
 * onStartCommand. setUp starts the stream server before each test. tearDown stops both players and
 * drains the main looper, so playback does not carry into the next test.
 */
package com.zenbenex.multiradio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.obdario.R;
import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.handlers.TrackPlayerHandler;
import com.obdario.radioengine.utils.RecordsUtils;
import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.ObdarioEngine;
import com.zenbenex.multiradio.TestSupport;
import com.zenbenex.multiradio.alarm.AlarmModel;
import com.zenbenex.multiradio.alarm.service.AlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceNotificationTest {
    /**
     * LOGO is the opaque form of StreamServer's logo fill colour, and COVER is the solid colour
     * painted into the first recording's embedded cover.
     */
    private static final int LOGO = 0xFFC8B6E2;
    private static final int COVER = 0xFF2040C0;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private ObdarioEngine engine;
    private ServiceController<MultiRadioService> controller;
    private MultiRadioService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        engine = MultiRadioApp.getInstance().getObdarioEngine();
    }

    @After
    public void tearDown() {
        engine.getRadioPlayerHandler().stopRadioPlayer();
        engine.getTrackPlayerHandler().stopMediaPlayer();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service with the START_SERVICE action. With startCommand false only onCreate
     * runs, and the start command, which the first test shows starting the station, is skipped.
     */
    private void startService(boolean startCommand) {
        controller = Robolectric.buildService(MultiRadioService.class,
                new Intent(app, MultiRadioService.class).setAction(app.getPackageName() + MultiRadioService.START_SERVICE)).create();
        if (startCommand) {
            controller.startCommand(0, 1);
        }
        service = controller.get();
    }

    private void playRadio() throws InterruptedException {
        startService(true);
        TestSupport.idleUntil(() -> engine.getRadioPlayerHandler().getRadioPlaybackStatus() == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY, 10000);
    }

    /**
     * The notification currently posted under the service's id, or null once it has been removed.
     */
    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationHelper.NOTIFICATION_ID);
    }

    /** Waits for the radio's notification to show a title, then for the next one. */
    private void awaitNextRadioTitle() throws InterruptedException {
        TestSupport.idleUntil(() -> text(shown(), Notification.EXTRA_TEXT) != null, 10000);
        String title = text(shown(), Notification.EXTRA_TEXT);
        // title is fixed for the lambda. A different text shows that a later metadata update
        // reached the notification.
        TestSupport.idleUntil(() -> !title.equals(text(shown(), Notification.EXTRA_TEXT)), 10000);
    }

    private static String text(Notification n, String key) {
        CharSequence text = n.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    /**
     * Resource id of the icon on the action at the given index, which tells play apart from pause.
     */
    private static int icon(Notification n, int action) {
        return n.actions[action].getIcon().getResId();
    }

    /**
     * getSavedIntent gives the intent that the button's PendingIntent wraps, and it is handed to
     * onStartCommand with startId 2. Draining the looper afterwards lets the notification update
     * land before the asserts run.
     */
    private void press(int action) {
        service.onStartCommand(shadowOf(shown().actions[action].actionIntent).getSavedIntent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reading the top-left pixel is enough, because both the logo and the cover are solid colours.
     */
    private static int pixel(Notification n) {
        return ((BitmapDrawable) n.getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap().getPixel(0, 0);
    }

    /**
     * Writes recordings 0, 1 and 2 tagged Alpha/One, Beta/Two and Gamma/Three with the radio title
     * Obdario FM. Only the first gets the 8x8 PNG cover.
     */
    private void playRecordings() throws Exception {
        File folder = temp.newFolder("records");
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        cover.eraseColor(COVER);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        String[][] tags = {{"Alpha", "One"}, {"Beta", "Two"}, {"Gamma", "Three"}};
        for (int i = 0; i < tags.length; i++) {
            File file = new File(folder, i + RecordsUtils.RECORD_EXTENSION);
            try (OutputStream out = new FileOutputStream(file)) {
                RecordsUtils.writeTag(out, tags[i][0], tags[i][1], "Obdario FM", i == 0 ? png.toByteArray() : null);
            }
            // Times are 100000 × (3 − i) ms, which gives 300000, 200000 and 100000. File 0 is
            // therefore both first by name and newest.
            file.setLastModified(100000L * (tags.length - i));
        }
        // The playlist is the single folder, and playback starts at index 0, which the tests
        // expect to be Alpha - One.
        engine.getMediaListHandler().setPlaylist(new String[]{folder.getAbsolutePath()});
        engine.getTrackPlayerHandler().startMediaPlayback(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startServiceGoesForegroundAndPlaysTheStation() throws Exception {
        startService(true);
        // The service must be in the foreground with this notification straight after the start
        // command, before any audio has played.
        assertEquals(NotificationHelper.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(shown(), shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        TestSupport.idleUntil(() -> engine.getRadioPlayerHandler().getRadioPlaybackStatus() == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY, 10000);
        assertEquals("Obdario FM", engine.getRadioPlayerHandler().getCurrentStreamData().radioTitle);
        assertTrue(engine.getRadioPlayerHandler().getCurrentStreamData().url.startsWith("http://localhost:8765/stream"));
    }

    @Test
    public void radioNotificationAndItsButtons() throws Exception {
        playRadio();
        // The title and the logo arrive separately, so the wait is for both before the snapshot.
        TestSupport.idleUntil(() -> text(shown(), Notification.EXTRA_TEXT) != null && shown().getLargeIcon() != null, 10000);
        Notification n = shown();
        assertEquals(app.getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
        assertEquals(engine.getRadioPlayerHandler().getTrackTitle(), text(n, Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Radio playback offers a single play/pause button.
        assertEquals(1, n.actions.length);
        assertEquals(R.drawable.ic_stat_pause, icon(n, 0));
        assertEquals(LOGO, pixel(n));

        engine.getRadioRecorderHandler().startRecording(temp.newFolder("rec").getAbsolutePath(), null, false);
        shadowOf(Looper.getMainLooper()).idle();
        // While recording, the info text reads REC and the notification stays ongoing.
        assertEquals("REC", text(shown(), Notification.EXTRA_INFO_TEXT));
        assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Pausing the radio stops it and leaves the foreground, so the notification is no longer
        // ongoing. It also clears REC and switches the icon to play.
        press(0);
        assertEquals(RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_STOP, engine.getRadioPlayerHandler().getRadioPlaybackStatus());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("", text(shown(), Notification.EXTRA_INFO_TEXT));
        assertEquals(R.drawable.ic_stat_play, icon(shown(), 0));

        // Pressing again restarts the stream, returns to the foreground and switches the icon back
        // to pause.
        press(0);
        TestSupport.idleUntil(() -> engine.getRadioPlayerHandler().getRadioPlaybackStatus() == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY, 10000);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(R.drawable.ic_stat_pause, icon(shown(), 0));
    }

    @Test
    public void recordingsNotificationAndItsButtons() throws Exception {
        startService(false);
        playRecordings();
        TrackPlayerHandler player = engine.getTrackPlayerHandler();
        // Read from the foreground record, which shows that recordings playback alone puts the
        // service in the foreground when no start command was run.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Alpha - One", text(n, Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Recordings playback shows prev, play/pause and next at indexes 0, 1 and 2.
        assertEquals(3, n.actions.length);
        assertEquals(R.drawable.ic_stat_prev, icon(n, 0));
        assertEquals(R.drawable.ic_stat_pause, icon(n, 1));
        assertEquals(R.drawable.ic_stat_next, icon(n, 2));
        assertEquals(COVER, pixel(n));

        press(1);
        assertEquals(TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PAUSE, player.getMediaPlaybackStatus());
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_stat_play, icon(shown(), 1));

        press(1);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_stat_pause, icon(shown(), 1));

        // Beta has no embedded cover, so the large icon must be cleared, not left on Alpha's
        // cover.
        press(2);
        assertTrue(player.isPlaying());
        assertEquals("Beta - Two", text(shown(), Notification.EXTRA_TEXT));
        assertNull(shown().getLargeIcon());

        press(0);
        assertEquals("Alpha - One", text(shown(), Notification.EXTRA_TEXT));
    }

    @Test
    public void radioStopLeavesTheRecordingsNotification() throws Exception {
        playRadio();
        // Waits for a radio title change, so the radio notification is established before
        // recordings take over.
        awaitNextRadioTitle();
        playRecordings();

        engine.getRadioPlayerHandler().stopRadioPlayer();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping the radio while recordings play must keep the service in the foreground and
        // leave the recordings notification in place.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Alpha - One", text(shown(), Notification.EXTRA_TEXT));
        assertEquals(3, shown().actions.length);
    }

    @Test
    public void alarmListAndRadioNotificationKeepTheirOwnIds() throws Exception {
        playRadio();
        // A timer alarm with id 1 at 23:05 and no station makes the app start AlarmService. That
        // started intent is taken from the shadow and run through create and startCommand.
        MultiRadioApp.getInstance().getAlarmHandler().setupAlarm(new AlarmModel(1, true, 23, 5, null));
        ServiceController<AlarmService> alarms = Robolectric.buildService(AlarmService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // A radio title update posted after the alarm notification would have replaced it if both
        // shared one id. The check below shows that it did not.
        awaitNextRadioTitle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Sleep timer 23:05", text(shadowOf(nm).getNotification(AlarmService.NOTIFICATION_ID), Notification.EXTRA_TEXT));

        // Cancelling the alarm removes only AlarmService's notification, and the radio's
        // notification keeps the current title.
        alarms.withIntent(new Intent(app, AlarmService.class).setAction(app.getPackageName() + AlarmService.ACTION_CANCEL_ALARM)).startCommand(0, 2);
        assertNull(shadowOf(nm).getNotification(AlarmService.NOTIFICATION_ID));
        assertEquals(engine.getRadioPlayerHandler().getTrackTitle(), text(shown(), Notification.EXTRA_TEXT));
    }

    @Test
    public void stopServiceStopsItAndDestroyRemovesTheNotification() throws Exception {
        startService(false);
        controller.withIntent(new Intent(app, MultiRadioService.class)
                .setAction(app.getPackageName() + MultiRadioService.STOP_SERVICE)).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Destroying the service removes its notification, and recordings played afterwards post
        // none, because the service is gone.
        controller.destroy();
        assertNull(shown());

        playRecordings();
        assertNull(shown());
    }
}
