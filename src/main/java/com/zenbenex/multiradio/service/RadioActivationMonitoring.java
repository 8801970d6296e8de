/*
 * Registers itself as a radio player listener and posts a 30-second timeout on the main looper;
 * whichever of PLAY, a playback error or the timeout comes first calls finish. finish is
 * synchronized and sets a flag, so only the first outcome reaches the ActivationListener; it also
 * drops the pending timeout and unregisters from the player. Nothing is watched until
 * startMonitoring is called, since the constructor only stores the listener.
 */
package com.zenbenex.multiradio.service;

import android.os.Handler;
import android.os.Looper;

import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.models.RadioStreamData;
import com.zenbenex.multiradio.MultiRadioApp;

/**
 * Watches the radio player once: PLAY is a success; a playback error, or no PLAY within
 * ACTIVATION_TIMEOUT_MS, a failure. Either ends the watch.
 */
public class RadioActivationMonitoring implements RadioPlayerHandler.RadioPlayerListener {
    public static final long ACTIVATION_TIMEOUT_MS = 30000;

    public interface ActivationListener {
        void onActivationFail();
        void onActivationSuccess();
    }

    private final ActivationListener listener;
    /**
     * Taken from the app's engine when this object is built, so the engine must exist by then.
     */
    private final RadioPlayerHandler playerHandler = MultiRadioApp.getInstance().getObdarioEngine().getRadioPlayerHandler();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean finished;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(false);
        }
    };

    public RadioActivationMonitoring(ActivationListener listener) {
        this.listener = listener;
    }

    public void startMonitoring() {
        playerHandler.addRadioPlayerListener(this);
        handler.postDelayed(timeout, ACTIVATION_TIMEOUT_MS);
    }

    private synchronized void finish(boolean success) {
        if (finished) {
            return;
        }
        finished = true;
        // Removing the timeout matters after a success or an error; when the timeout itself is
        // running, removing it does nothing.
        handler.removeCallbacks(timeout);
        playerHandler.removeRadioPlayerListener(this);
        if (success) {
            listener.onActivationSuccess();
        } else {
            listener.onActivationFail();
        }
    }

    @Override
    public void onPlaybackError(Throwable error) {
        finish(false);
    }

    @Override
    public void onRadioPlaybackStatus(RadioPlayerHandler.RadioPlaybackStatus status) {
        if (status == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY) {
            finish(true);
        }
    }

    @Override
    public void onRadioInfo(RadioStreamData streamData, String trackTitle) {
    }

    @Override
    public void onRadioPlaybackData(RadioPlayerHandler.RadioPlaybackData playbackData) {
    }
}
