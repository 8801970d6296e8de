/*
 * Runs the work an alarm queues when it fires: starting a radio station or stopping playback,
 * chosen by the intent's action. AlarmService enqueues the alarm's intent, and onHandleWork
 * handles it on JobIntentService's background thread. It passes the play or stop request to the
 * app's radio engine and, for playback, can watch whether the station starts.
 */
package com.zenbenex.multiradio.alarm.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.service.RadioActivationMonitoring;
import com.zenbenex.multiradio.service.model.StationInfoData;
import com.obdario.radioengine.service.MultiService;

public class AlarmJobIntentService extends JobIntentService {

	public static final String FIELD_RADIO_CHANNEL_DATA = "com.example.radiostreaming.FIELD_RADIO_CHANNEL_DATA";
	public static final String FIELD_RADIO_CHANNEL_ID = "com.example.radiostreaming.FIELD_RADIO_CHANNEL_ID";
	public static final String FIELD_FAIL_INTENT = "com.example.radiostreaming.FIELD_FAIL_INTENT";
	public static final String ACTION_RADIO_PLAY_CHANNEL = ".ACTION_RADIO_PLAY_CHANNEL";
	public static final String ACTION_RADIO_STOP_PLAYBACK = ".ACTION_RADIO_STOP_PLAYBACK";


	static void enqueue(Context context, Intent work) {
		// 1000 is the job id. Every enqueue here uses the same one, as JobIntentService expects
		// one id per service class.
		enqueueWork(context, AlarmJobIntentService.class, 1000, work);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		// Actions other than play and stop are ignored.
		switch(MultiService.filterActionByPackage(intent.getAction(), this)) {
			case ACTION_RADIO_PLAY_CHANNEL:
				playRadioChannel(intent);
				break;
			case ACTION_RADIO_STOP_PLAYBACK:
				stopPlayback();
				break;
		}
	}

	private void stopPlayback() {
		MultiRadioApp.getInstance().getObdarioEngine().getRadioPlayerHandler().stopRadioPlayer();
	}

	private void playRadioChannel(Intent intent) {
		StationInfoData channel = (StationInfoData)intent.getSerializableExtra(FIELD_RADIO_CHANNEL_DATA);
		// Monitoring starts before playback is requested, so it is already watching when the
		// channel starts. If it reports failure, the fail intent is started as a foreground
		// service. Without a fail intent no monitoring runs, and a null channel skips playback
		// while any monitoring keeps running.
		final Intent failIntent = intent.getParcelableExtra(FIELD_FAIL_INTENT);
		if(failIntent != null) {
 			RadioActivationMonitoring monitoring = new RadioActivationMonitoring(new RadioActivationMonitoring.ActivationListener() {
				@Override
				public void onActivationFail() {
					Log.e("onActivationFail", "" + failIntent);
					ContextCompat.startForegroundService(AlarmJobIntentService.this, failIntent);
				}

				@Override
				public void onActivationSuccess() {
					Log.e("onActivationSuccess", "" + failIntent);
				}
			});
			monitoring.startMonitoring();
		}
		if(channel != null) {
			MultiRadioApp.getInstance().getObdarioEngine().getChannelHandler().playChannel(channel);
		}
	}
}
