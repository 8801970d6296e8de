package com.zenbenex.multiradio;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.obdario.R;
import com.zenbenex.multiradio.alarm.AlarmHandler;
import com.zenbenex.multiradio.domain.ImageProvider;
import com.zenbenex.multiradio.service.model.StationInfoData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Creates the app's parts once, at start: settings, the station, the engine, the image provider
 * with the component that injects it, the analytics tracker and the alarms.
 */
public class MultiRadioApp extends Application {
    private static MultiRadioApp instance;

    private AppSettings settings;
    private StationInfoData radio;
    private ObdarioEngine obdarioEngine;
    private AppComponent component;
    private Tracker tracker;
    private AlarmHandler alarmHandler;

    public static MultiRadioApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new AppSettings(this);
        radio = loadRadio();
        obdarioEngine = new ObdarioEngine(this);
        component = new AppComponent(new ImageProvider());
        tracker = new Tracker();
        alarmHandler = new AlarmHandler(this);
        // The station is the current channel from the start, so play has something to play.
        obdarioEngine.getChannelHandler().setChannel(radio, -1);
    }

    public AppSettings getSettings() {
        return settings;
    }

    public ObdarioEngine getObdarioEngine() {
        return obdarioEngine;
    }

    public AppComponent getComponent() {
        return component;
    }

    public Tracker getDefaultTracker() {
        return tracker;
    }

    public AlarmHandler getAlarmHandler() {
        return alarmHandler;
    }

    public StationInfoData getRadio() {
        return radio;
    }

    private StationInfoData loadRadio() {
        try (Reader reader = new InputStreamReader(getResources().openRawResource(R.raw.station), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, StationInfoData.class);
        } catch (IOException e) {
            throw new IllegalStateException("station data can't be read", e);
        }
    }
}
