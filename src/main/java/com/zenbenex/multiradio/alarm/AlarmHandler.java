/*
 * Keeps the alarms in a map keyed by alarm id, loaded from the "alarms" shared preferences as JSON
 * and saved back there. When it is built, and on each setupAlarm call, it cancels every alarm's
 * AlarmManager registration and registers each enabled one again as an alarm clock. Each
 * registration starts AlarmService with the activate action and the alarm attached. The labels of
 * the enabled alarms, joined by newlines, become AlarmService's notification text; with none
 * enabled, a running AlarmService is told to cancel. setupAlarm reschedules before it saves, so
 * the stored map matches what was just scheduled.
 */
package com.zenbenex.multiradio.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.activities.MainActivity;
import com.zenbenex.multiradio.alarm.service.AlarmService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdario.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmHandler {
    private Context context;
    /**
     * Live map: getAlarms returns this same object, and setupAlarm replaces entries by id, so an
     * alarm with an existing id overwrites the old one.
     */
    private final Map<Integer, AlarmModel> alarms;
    public static final String ALARMS_DATA = "alarms_data";

    private static Gson gson = new Gson();

    public AlarmHandler(Context context) {
        this.context = context;
        alarms = loadAlarms(context);
        refreshSchedule(alarms);
    }

    /**
     * Cancelling first clears any earlier registration, so a disabled alarm stops firing and an
     * enabled one never keeps an old time. Example: two stored alarms with one enabled give a
     * one-line description and start the service; with zero enabled the service is cancelled.
     */
    private void refreshSchedule(Map<Integer, AlarmModel> alarms) {
        List<String> serviceDescription = new ArrayList<>();
        for(AlarmModel alarm : alarms.values()) {
            // The request code is the alarm id, so the rebuilt PendingIntent matches the one
            // registered earlier and cancel can find it.
            PendingIntent pi = createPendingIntent(alarm);
            cancelScheduledAlarm(context, pi);
            if(alarm.isEnabled()) {
                scheduleAlarm(alarm.toCalendar(), pi);
                serviceDescription.add(buildLabel(alarm));
            }
        }
        if(!serviceDescription.isEmpty()) {
            activateService(TextUtils.join("\n", serviceDescription));
        } else {
            // The cancel goes through startForegroundService, so it is sent only to a service that
            // is already running rather than starting one just to stop it.
            if(AlarmService.isServiceRunning(context)) {
                cancelService();
            }
        }
    }

    private String buildLabel(AlarmModel alarm) {
        String alarmTime = alarm.formatTime();
        // The label is the timer or alarm-clock section name, a space, then the text from
        // formatTime.
        String alarmName = alarm.isTimer() ? context.getString(R.string.section_off_timer) : context.getString(R.string.section_alarm_clock);
        return alarmName + " " + alarmTime;
    }

    /**
     * A missing or empty stored string gives a new empty map; otherwise Gson rebuilds the
     * Integer-keyed map from the JSON.
     */
    public static Map<Integer, AlarmModel> loadAlarms(Context context) {
        String alarms = getPreferences(context).getString(ALARMS_DATA, null);

        if(!TextUtils.isEmpty(alarms)) {
            Type type = new TypeToken<Map<Integer, AlarmModel>>(){}.getType();
            return gson.fromJson(alarms, type);
        }
        return new HashMap<>();
    }

    public Map<Integer, AlarmModel> getAlarms() {
        return alarms;
    }

    /**
     * A null alarm still reschedules and saves, which re-applies the current map. Only enabled
     * alarms send the analytics event.
     */
    public void setupAlarm(AlarmModel alarm) {
        if(alarm != null) {
            alarms.put(alarm.getId(), alarm);
            if (alarm.isEnabled()) {
                MultiRadioApp.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction(alarm.isTimer() ? "Set Timer" : "Set Alarm")
                        .build());
            }
        }
        refreshSchedule(alarms);
        saveAlarms(context, alarms);
    }

    public Intent wrapAlarmIntent(AlarmModel alarm) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(context.getPackageName() + AlarmService.ACTION_ACTIVATE);
        Bundle bundle = new Bundle();
        // The alarm travels inside a bundle under ALARM_BUNDLE, which is where
        // handleAlarmActivated in AlarmService reads it back.
        bundle.putSerializable(AlarmService.FIELD_ALARM_DATA, alarm);
        intent.putExtra(AlarmService.ALARM_BUNDLE, bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private void activateService(String description) {
        AlarmService.activateAlarm(context, description);
    }

    private void cancelService() {
        AlarmService.cancelAlarm(context);
    }

    private void scheduleAlarm(Calendar calendar, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("expand_screen", "alarm");
        // The show intent opens MainActivity on its alarm screen when the user taps the system's
        // alarm-clock info; the pendingIntent parameter is the operation run at the trigger time.
        PendingIntent pi = PendingIntent.getActivity(context, 333, i, PendingIntent.FLAG_UPDATE_CURRENT);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(MainActivity.class);
        taskStackBuilder.addNextIntent(i);
        PendingIntent operation = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManagerCompat.setAlarmClock(alarmManager, calendar.getTimeInMillis(), pi, pendingIntent);
        Log.i("Alarm setted", "" + calendar);
    }

    private static void cancelScheduledAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private PendingIntent createPendingIntent(AlarmModel alarm) {
        Intent intent = wrapAlarmIntent(alarm);
        return PendingIntent.getService(context, alarm.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void saveAlarms(Context context, Map<Integer, AlarmModel> alarms) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(ALARMS_DATA, gson.toJson(alarms));
        // apply writes in the background; the in-memory map is already up to date.
        editor.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
    }
}
