/*
 * Handles intents given to it as a MultiService.ServiceHandler: the action is passed through
 * MultiService.filterActionByPackage with the context and then compared with four action strings.
 * Play and stop choose between the track player and the channel handler by the track player's
 * state, while next and previous go straight to the track player. An action matching none of the
 * four is ignored.
 */
package com.zenbenex.multiradio.service.handlers;

import android.content.Context;
import android.content.Intent;

import com.obdario.radioengine.handlers.TrackPlayerHandler;
import com.obdario.radioengine.service.MultiService;

/**
 * Answers the notification's buttons, with the actions exactly as NotificationHelper sends them.
 */
public class NavigationHandler implements MultiService.ServiceHandler {
    public static final String ACTION_PLAY = ".navigation.ACTION_PLAY";
    public static final String ACTION_STOP = "navigation.ACTION_STOP";
    public static final String ACTION_PLAY_NEXT = ".navigation.ACTION_PLAY_NEXT";
    public static final String ACTION_PLAY_PREV = "navigation.ACTION_PLAY_PREV";

    private final Context context;
    private final ChannelHandler channelHandler;
    private final TrackPlayerHandler trackPlayerHandler;

    public NavigationHandler(Context context, ChannelHandler channelHandler, TrackPlayerHandler trackPlayerHandler) {
        this.context = context;
        this.channelHandler = channelHandler;
        this.trackPlayerHandler = trackPlayerHandler;
    }

    /**
     * Play resumes paused recordings playback, else plays the current channel; stop pauses
     * recordings playback, else stops the radio.
     */
    @Override
    public void handleMessage(Intent intent) {
        String action = MultiService.filterActionByPackage(intent.getAction(), context);
        if (ACTION_PLAY.equals(action)) {
            // Only a PAUSE status resumes the track player; any other status, playing included,
            // starts the current channel.
            if (trackPlayerHandler.getMediaPlaybackStatus() == TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PAUSE) {
                trackPlayerHandler.play();
            } else {
                channelHandler.playChannel();
            }
        } else if (ACTION_STOP.equals(action)) {
            // The boolean from pauseMediaPlayback decides: false passes the stop on to the radio
            // channel.
            if (!trackPlayerHandler.pauseMediaPlayback()) {
                channelHandler.stopPlaying();
            }
        } else if (ACTION_PLAY_NEXT.equals(action)) {
            trackPlayerHandler.startNextTrack();
        } else if (ACTION_PLAY_PREV.equals(action)) {
            trackPlayerHandler.startPrevTrack();
        }
    }
}
