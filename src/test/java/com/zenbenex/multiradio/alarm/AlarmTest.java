/*
 * Robolectric tests for AlarmHandler and AlarmService: which alarms get scheduled and what the
 * service is told, what happens when an alarm fires, how long ringing lasts and how it stops, and
 * the battery optimization prompt. The fields hold the application, its package name, AlarmManager
 * and the app's AlarmHandler. setup clears the record of started services, passes one alarm to
 * setupAlarm and returns the service intent that call sent, or null if it sent none. at gives an
 * alarm's trigger time in milliseconds from toCalendar.
 */
package com.zenbenex.multiradio.alarm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.provider.Settings;

import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.activities.MainActivity;
import com.zenbenex.multiradio.alarm.service.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final AlarmHandler handler = MultiRadioApp.getInstance().getAlarmHandler();

    private Intent setup(AlarmModel alarm) {
        // Clearing first ensures the intent returned below was started by this setupAlarm call
        // alone.
        shadowOf(app).clearStartedServices();
        handler.setupAlarm(alarm);
        return shadowOf(app).getNextStartedService();
    }

    private long at(AlarmModel alarm) {
        return alarm.toCalendar().getTimeInMillis();
    }

    @Test
    public void setupAlarmSchedulesEnabledAlarmsAndCancelsTheRest() {
        AlarmModel clock = new AlarmModel(1, false, 7, 30, MultiRadioApp.getInstance().getRadio());
        AlarmModel timer = new AlarmModel(2, true, 23, 5, null);
        assertEquals("Alarm clock 07:30", setup(clock).getStringExtra(AlarmService.FIELD_ALARM_TITLE));
        Intent set = setup(timer);
        assertEquals(AlarmService.ACTION_SET_ALARM, set.getAction());
        // Alarm 1 is a 07:30 clock with a radio, and alarm 2 is a 23:05 timer with none. The title
        // lists every enabled alarm, one per line, clock first. Both are scheduled, the next alarm
        // clock is the earlier one, and both are saved under ids 1 and 2.
        assertEquals("Alarm clock 07:30\nSleep timer 23:05", set.getStringExtra(AlarmService.FIELD_ALARM_TITLE));
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        AlarmManager.AlarmClockInfo next = am.getNextAlarmClock();
        assertEquals(Math.min(at(clock), at(timer)), next.getTriggerTime());
        assertTrue(shadowOf(next.getShowIntent()).isActivityIntent());
        assertEquals(Set.of(1, 2), AlarmHandler.loadAlarms(app).keySet());
        assertTrue(AlarmHandler.loadAlarms(app).get(2).isTimer());

        clock.setEnabled(false);
        // A disabled alarm stays saved, but it leaves the title and the schedule; only the timer's
        // trigger time remains.
        assertEquals("Sleep timer 23:05", setup(clock).getStringExtra(AlarmService.FIELD_ALARM_TITLE));
        assertEquals(at(timer), shadowOf(am).getScheduledAlarms().get(0).triggerAtTime);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        assertFalse(AlarmHandler.loadAlarms(app).get(1).isEnabled());

        timer.setEnabled(false);
        // With no alarm enabled, nothing is scheduled and no service is started.
        assertNull(setup(timer));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertNull(am.getNextAlarmClock());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AlarmService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        // Once AlarmService is listed as running, setupAlarm sends a cancel intent. When the
        // service handles it, it shows its foreground notification and then leaves the foreground.
        Intent cancel = setup(null);
        assertEquals(AlarmService.ACTION_CANCEL_ALARM, cancel.getAction());
        AlarmService service = Robolectric.buildService(AlarmService.class, cancel).create().startCommand(0, 1).get();
        assertEquals(AlarmService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void activationWakesBroadcastsDisablesAndEnqueuesTheWork() {
        // The 06:00 alarm fires through wrapAlarmIntent. The service holds a wake lock, shows the
        // title as a toast and disables and unschedules the alarm. It also enqueues exactly one
        // job, with id 1000, and releases the lock within the next 5 s of looper time.
        AlarmModel clock = new AlarmModel(3, false, 6, 0, MultiRadioApp.getInstance().getRadio());
        handler.setupAlarm(clock);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmService service = Robolectric.buildService(AlarmService.class, handler.wrapAlarmIntent(clock))
                .create().startCommand(0, 1).get();
        PowerManager.WakeLock wake = ReflectionHelpers.getField(service, "activationWakeLock");
        assertTrue(wake.isHeld());
        shadowOf(getMainLooper()).idle();
        assertEquals("Alarm clock 06:00", ShadowToast.getTextOfLatestToast());
        assertFalse(AlarmHandler.loadAlarms(app).get(3).isEnabled());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(1000, jobs.get(0).getId());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(wake.isHeld());
    }

    @Test
    public void ringingLoopsUntilItsStopActionOrForAMinuteFromTheLastStart() {
        // A 600000 ms source cannot end by itself in this test, so only the stop action or the
        // timeout can end the ringing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The start action is the package name followed by ACTION_ALARM_START.
        Intent start = new Intent(app, AlarmService.class).setAction(pkg + AlarmService.ACTION_ALARM_START);
        ServiceController<AlarmService> c = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        MediaPlayer mp = ReflectionHelpers.getField(c.get(), "mediaPlayer");
        assertTrue(mp.isPlaying() && mp.isLooping());
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals(1, n.actions.length);
        // Sending the saved intent of the notification's only action ends the player and takes the
        // service out of the foreground.
        c.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertTrue(shadowOf(c.get()).isForegroundStopped());

        c.withIntent(start).startCommand(0, 3);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The second start comes 30 s after the first. The player must still play 59 s after this
        // second start (89 s after the first) and must end 2 s later, so the minute is counted
        // from the last start.
        c.withIntent(start).startCommand(0, 4);
        mp = ReflectionHelpers.getField(c.get(), "mediaPlayer");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(mp.isPlaying());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertTrue(shadowOf(c.get()).isForegroundStopped());

        // No alarm sound can be loaded: the ringing notification still comes with its stop action.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        // The provider returns no media info, so no player is kept. The notification is still
        // posted with its stop action.
        c.withIntent(start).startCommand(0, 5);
        assertNull(ReflectionHelpers.getField(c.get(), "mediaPlayer"));
        assertEquals(1, shadowOf(c.get()).getLastForegroundNotification().actions.length);
    }

    @Test
    public void batteryOptimizationOpensRequestOrSettingsAndSurvivesNoScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app is not yet exempt, so the request screen opens with a "package:" URI for this
        // app. Once it is exempt, the general settings screen opens instead.
        AlarmService.checkBatteryOptimization(activity);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + pkg, request.getDataString());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        AlarmService.checkBatteryOptimization(activity);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // With activity checking on, starting an activity that nothing resolves fails.
        // checkBatteryOptimization must return without starting anything and without throwing.
        shadowOf(app).checkActivities(true);
        AlarmService.checkBatteryOptimization(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
