/*
 * Restarts the current radio stream after the network comes back, if the last playback error was a
 * ConnectException and reconnection is enabled in the "channels_preferences" store.
 * onPlaybackError sets the reconnectPending flag, the broadcast receiver registered in the
 * constructor watches connectivity changes, and a connected active network clears the flag and
 * replays the player's current stream data. release must be called to unregister the receiver that
 * the constructor registers.
 */
package com.zenbenex.multiradio.service.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.models.RadioStreamData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.TimerTask;

public class ConnectivityHandler implements RadioPlayerHandler.RadioPlayerListener {
    private final EventReceiver eventReceiver;
    private Context context;
    private RadioPlayerHandler playerHandler;
    /**
     * Set only by a ConnectException in onPlaybackError; cleared by reconnect and
     * cancelReconnection, so one outage leads to at most one replay.
     */
    private boolean reconnectPending;

    public class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                handleConnectivityChange(intent);
            }
        }
    }

    private TimerTask reconnectTask;

    public ConnectivityHandler(Context context, RadioPlayerHandler playerHandler) {
        this.context = context;
        this.playerHandler = playerHandler;

        eventReceiver = new EventReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered at construction, so connectivity broadcasts arrive from then until release.
        context.registerReceiver(eventReceiver, intentFilter);
    }

    private void cancelReconnectTask() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
        }
    }

    /**
     * Replays whatever stream the player last held; with no current stream data only the flag is
     * cleared.
     */
    private void reconnect() {
        reconnectPending = false;
        Log.e(ConnectivityHandler.class.getName(), "reconnection");
        RadioStreamData data = playerHandler.getCurrentStreamData();
        if (data != null) {
            playerHandler.playRadioStream(data);
        }
    }

    /**
     * Reconnection counts as enabled when the preference was never saved.
     */
    public static boolean isReconnectionEnabled(Context context) {
        return getPreferences(context).getBoolean("reconnection_enabled", true);
    }

    public static void saveReconnectionEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean("reconnection_enabled", enabled).apply();
    }

    public void cancelReconnection() {
        reconnectPending = false;
        cancelReconnectTask();
    }

    /**
     * The error is rethrown only to dispatch on its type; FileNotFoundException, ConnectException
     * and MalformedURLException are IOException subclasses, so their clauses must come before the
     * IOException one. Every branch swallows the error, and only a lost connection marks a
     * reconnect as pending.
     */
    @Override
    public void onPlaybackError(Throwable error) {
        Log.e("onPlaybackErrorIntent", error + " " + error.getMessage());
        try {
            throw error;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ConnectException e) {
            // no connection
            e.printStackTrace();
            reconnectPending = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRadioInfo(RadioStreamData streamData, String trackTitle) {
    }

    @Override
    public void onRadioPlaybackData(RadioPlayerHandler.RadioPlaybackData playbackData) {
    }

    @Override
    public void onRadioPlaybackStatus(RadioPlayerHandler.RadioPlaybackStatus status) {
        if (status == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY) {
            cancelReconnectTask();
        }
    }

    public void release() {
        context.unregisterReceiver(eventReceiver);
    }

    /**
     * Acts only when the active network is CONNECTED; an event reporting no connectivity is just
     * logged and leaves a pending reconnect in place for the next connection.
     */
    private void handleConnectivityChange(Intent intent) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
            Log.i("app", "Network " + activeNetwork.getTypeName() + " connected");
            if (reconnectPending && shouldReconnect()) {
                reconnect();
            }
        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            Log.i("app", "There's no network connectivity");
        }
    }

    private boolean shouldReconnect() {
        return isReconnectionEnabled(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("channels_preferences", Context.MODE_PRIVATE);
    }
}
