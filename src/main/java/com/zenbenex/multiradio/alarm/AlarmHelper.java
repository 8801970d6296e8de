/*
 * Registers a receiver for this app's alarm-activated broadcast as soon as it is built and passes
 * each event's alarm id and model to the listener. Call unregister on the same helper to stop
 * receiving.
 */
package com.zenbenex.multiradio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenbenex.multiradio.alarm.service.AlarmService;
import com.obdario.radioengine.service.MultiService;

public class AlarmHelper {

    private Context context;
    private AlarmEventsListener listener;
    private EventReceiver receiver;

    public AlarmHelper(Context context, AlarmEventsListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new EventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(context.getPackageName() + AlarmService.EVENT_ALARM_ACTIVATED);
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Undoes the constructor's registration; Android throws IllegalArgumentException if the
     * receiver is no longer registered.
     */
    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public interface AlarmEventsListener {
        void onAlarmActivated(int id, AlarmModel alarm);
    }

    public class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the package-prefixed action sent by AlarmService.broadcastActivation. A
            // missing id extra arrives as -1, and a null listener drops the event.
            switch(MultiService.filterActionByPackage(intent.getAction(), context)) {
                case AlarmService.EVENT_ALARM_ACTIVATED:
                    if(listener != null) {
                        int id = intent.getIntExtra(AlarmService.FIELD_ALARM_ID, -1);
                        AlarmModel alarm = (AlarmModel)intent.getSerializableExtra(AlarmService.FIELD_ALARM_DATA);
                        listener.onAlarmActivated(id, alarm);
                    }
                    break;
            }
        }
    }
}
