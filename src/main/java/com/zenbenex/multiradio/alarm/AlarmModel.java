package com.zenbenex.multiradio.alarm;

import android.content.Context;
import android.content.Intent;

import com.zenbenex.multiradio.alarm.service.AlarmJobIntentService;
import com.zenbenex.multiradio.alarm.service.AlarmService;
import com.zenbenex.multiradio.service.model.StationInfoData;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * An alarm clock, which plays its station, or a sleep timer, which stops playback, at a time of
 * day. Both go off once.
 */
public class AlarmModel implements Serializable {
    private int id;
    private boolean enabled = true;
    private boolean timer;
    private int hour;
    private int minute;
    private StationInfoData station;

    public AlarmModel(int id, boolean timer, int hour, int minute, StationInfoData station) {
        this.id = id;
        this.timer = timer;
        this.hour = hour;
        this.minute = minute;
        this.station = station;
    }

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTimer() {
        return timer;
    }

    /**
     * The next time of day hour:minute that is still to come: today, or else tomorrow.
     */
    public Calendar toCalendar() {
        Calendar now = Calendar.getInstance();
        Calendar calendar = (Calendar) now.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (!calendar.after(now)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar;
    }

    public String formatTime() {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * Run when it went off: it does not go off again.
     */
    public void checkActivity() {
        enabled = false;
    }

    /**
     * The work for AlarmJobIntentService: a timer stops playback; an alarm plays its station,
     * and rings through AlarmService when the station does not start.
     */
    public Intent getIntent(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(context, AlarmJobIntentService.class);
        if (timer) {
            return intent.setAction(packageName + AlarmJobIntentService.ACTION_RADIO_STOP_PLAYBACK);
        }
        Intent failIntent = new Intent(context, AlarmService.class)
                .setAction(packageName + AlarmService.ACTION_ALARM_START);
        return intent.setAction(packageName + AlarmJobIntentService.ACTION_RADIO_PLAY_CHANNEL)
                .putExtra(AlarmJobIntentService.FIELD_RADIO_CHANNEL_DATA, station)
                .putExtra(AlarmJobIntentService.FIELD_RADIO_CHANNEL_ID, station != null ? station.id : -1)
                .putExtra(AlarmJobIntentService.FIELD_FAIL_INTENT, failIntent);
    }
}
