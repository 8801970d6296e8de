package com.zenbenex.multiradio;

import android.content.Context;

import com.obdario.radioengine.handlers.AudioHandler;
import com.obdario.radioengine.handlers.CallListener;
import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.handlers.RadioRecorderHandler;
import com.obdario.radioengine.handlers.TrackPlayerHandler;
import com.zenbenex.multiradio.service.handlers.ChannelHandler;
import com.zenbenex.multiradio.service.handlers.ConnectivityHandler;
import com.zenbenex.multiradio.service.handlers.MediaListHandler;
import com.zenbenex.multiradio.service.handlers.NavigationHandler;

/**
 * Creates each handler once and joins them: the channel and connectivity handlers listen to the
 * radio player, the playlist to the recorder, and the track player to the call states.
 */
public class ObdarioEngine {
    private final AudioHandler audioHandler;
    private final RadioPlayerHandler radioPlayerHandler;
    private final RadioRecorderHandler radioRecorderHandler;
    private final TrackPlayerHandler trackPlayerHandler;
    private final MediaListHandler mediaListHandler;
    private final ChannelHandler channelHandler;
    private final NavigationHandler navigationHandler;

    public ObdarioEngine(Context context) {
        audioHandler = new AudioHandler();
        radioPlayerHandler = new RadioPlayerHandler(audioHandler);
        radioRecorderHandler = new RadioRecorderHandler(radioPlayerHandler);
        trackPlayerHandler = new TrackPlayerHandler(context);
        new CallListener(context, trackPlayerHandler);
        mediaListHandler = new MediaListHandler(context, trackPlayerHandler);
        radioRecorderHandler.addRadioRecorderListener(mediaListHandler);
        channelHandler = new ChannelHandler(context, radioPlayerHandler, null);
        radioPlayerHandler.addRadioPlayerListener(channelHandler);
        radioPlayerHandler.addRadioPlayerListener(new ConnectivityHandler(context, radioPlayerHandler));
        navigationHandler = new NavigationHandler(context, channelHandler, trackPlayerHandler);
    }

    public AudioHandler getAudioHandler() {
        return audioHandler;
    }

    public RadioPlayerHandler getRadioPlayerHandler() {
        return radioPlayerHandler;
    }

    public RadioRecorderHandler getRadioRecorderHandler() {
        return radioRecorderHandler;
    }

    public TrackPlayerHandler getTrackPlayerHandler() {
        return trackPlayerHandler;
    }

    public MediaListHandler getMediaListHandler() {
        return mediaListHandler;
    }

    public ChannelHandler getChannelHandler() {
        return channelHandler;
    }

    public NavigationHandler getNavigationHandler() {
        return navigationHandler;
    }
}
