/*
 * Radio player screen built on the base fragment, adding play/stop, recording with an elapsed-time
 * readout, a time-shift seek bar over the history buffer, and sharing. Between onStart and onStop
 * it listens to the channel and recorder handlers. onStart replays their current state through the
 * same callbacks, so the views match the engine after the screen returns. Channel info starts a
 * logo download; the logo is shown and written to a cover file whose path is later handed to the
 * recorder. Clicks only send requests to the handlers: the buttons' selected state marks a pending
 * request, and checked state changes only when a status callback arrives.
 */
package com.zenbenex.multiradio.fragments.player;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenbenex.filteredview.CheckableImageView;
import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.UIUtils;
import com.zenbenex.multiradio.domain.BitmapListener;
import com.zenbenex.multiradio.domain.ProviderRequest;
import com.zenbenex.multiradio.service.handlers.ChannelHandler;
import com.zenbenex.multiradio.service.model.StationInfoData;
import com.zenbenex.multiradio.utils.BitmapHelper;
import com.zenbenex.sharer.Sharer;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obdario.R;
import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.handlers.RadioRecorderHandler;
import com.obdario.radioengine.models.MediaData;
import com.obdario.radioengine.models.RadioStreamData;
import com.obdario.radioengine.utils.TimeFormater;

import java.util.Map;

public class PlayerRadioContent extends PlayerContentBaseFragment implements RadioPlayerHandler.RadioPlayerListener,
                                                                            RadioRecorderHandler.RadioRecorderListener,
                                                                            ChannelHandler.ChannelHandlerListener{
    /**
     * Both handlers come from the app singleton at construction time, like the audio handler in
     * the base class.
     */
    private ChannelHandler channelHandler = MultiRadioApp.getInstance().getObdarioEngine().getChannelHandler();
    private RadioRecorderHandler recorderHandler = MultiRadioApp.getInstance().getObdarioEngine().getRadioRecorderHandler();

    private CheckableImageView playButton;
    private CheckableImageView recordButton;
    private CheckableImageView shareButton;
    private TextView radioNameView;
    private TextView recordTimeView;
    private TextView bufferTimeView;
    private SeekBar bufferBar;

    /**
     * Assumed stopped until onStart reads the real status from the channel handler.
     */
    private RadioPlayerHandler.RadioPlaybackStatus playbackStatus = RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_STOP;

    /**
     * Mirrors the last recorder status and decides whether a record click starts or stops
     * recording.
     */
    private boolean recording;

    /**
     * Null until a logo has been downloaded and written. It is passed to the recorder as is, so a
     * recording can start without a cover.
     */
    private String coverPath;
    private ProviderRequest imageRequest;

    /**
     * Created on the constructing thread; it runs the once-per-second record time ticks.
     */
    private Handler handler = new Handler();

    private Runnable recordTimeUpdater = new Runnable() {
        @Override
        public void run() {
            updateRecordTime();
        }
    };

    /**
     * Copied from the station data. When false, track titles from the stream are stored but not
     * displayed.
     */
    private boolean hasMeta;
    private String trackTitle;

    private String radioTitle;
    private ChannelHandler.ChannelInfo channelInfo;
    private RadioPlayerHandler.RadioPlaybackData playbackData;
    private long recordingStartTime;

    private SeekBar.OnSeekBarChangeListener bufferSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if(playbackData != null) {
                    // The bar's right end is live playback, so the distance from the right becomes
                    // the seek-back fraction. E.g. max 100 and progress 75 give 0.25; with a 60000
                    // ms history this seeks back 15000 ms and shows -15000. The seek is issued on
                    // every user move, not only when the drag ends.
                    int back = seekBackPosition((double) (bufferBar.getMax() - progress) / bufferBar.getMax(), playbackData);
                    bufferTimeView.setText(TimeFormater.millisecondsToTimeString(-back));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private void stopPlayback() {
        channelHandler.stopPlaying();
    }

    private void clearRecordTime() {
        // Dropping the pending tick stops the self-reposting updater.
        handler.removeCallbacks(recordTimeUpdater);
        recordTimeView.setText(null);
    }

    @Override
    public void onChannelInfo(ChannelHandler.ChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
        StationInfoData radio = channelInfo.channelData;
        hasMeta = radio.has_meta;
        String logoUrl = radio.logo;
        // The earlier logo request is cancelled before a new one starts. coverPath is reset so a
        // recording started before the new image arrives does not get the previous channel's
        // cover.
        cancelImageRequest();
        coverPath = null;
        getActivity().setTitle(channelInfo.channelData.name);
        // Read from resources before the request, outside the asynchronous callback.
        final String coverFormat = getString(R.string.track_cover_image_format);
        imageRequest = getImageProvider().getImage(logoUrl, new BitmapListener() {
            @Override
            public void onResponse(Bitmap image, boolean fromCache) {
                if(image != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), image);
                    setLogo(drawable);
                    // The cover is always written to the same cache path, overwriting the previous
                    // one.
                    coverPath = MultiRadioApp.getInstance().getSettings().getCacheDir() + "/cover";
                    // "png" writes PNG; "jpg" and any other value write JPG.
                    switch (coverFormat){
                        case "jpg":
                            BitmapHelper.writeBitmapJPG(image, coverPath);
                            break;
                        case "png":
                            BitmapHelper.writeBitmapPNG(image, coverPath);
                            break;
                        default:
                            BitmapHelper.writeBitmapJPG(image, coverPath);
                            break;
                    }
                }
            }
        });

        // The background falls back from a theme drawable, to a theme color, to the station logo
        // URL. A zero result counts as unset, so a theme color whose value is 0 also falls through
        // to the URL.
        int resId = UIUtils.getThemeDrawableRes(getContext(), R.attr.player_background_radio);
        if(resId != 0){
            setBackgroundLogoByDrawableId(resId);
        } else {
            int color = UIUtils.getThemeColor(getContext(), R.attr.player_background_radio);
            if (color != 0) {
                setBackgroundLogoByColor(color);
            } else {
                setBackgroundLogoByURL(channelInfo.channelData.logo);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_player_radio_content, container, false);
    }

    protected void onPlayClick(){
        // Selected marks a pending request until onPlaybackStatusReceive clears it. It is set only
        // when a channel is known, since startPlayback does nothing without one.
        if (channelInfo != null) {
            playButton.setSelected(true);
        }

        switch (playbackStatus) {
            case PLAYBACK_STATUS_PLAY:
            // A stream that is still starting counts as playing, so a click stops it. Any status
            // not listed here also leads to stop.
            case PLAYBACK_STATUS_STARTING:
                stopPlayback();
                break;
            case PLAYBACK_STATUS_PAUSE:
            case PLAYBACK_STATUS_STOP:
                startPlayback();
                break;
            default:
                stopPlayback();
                break;
        }
    }

    /**
     * PLAY enables seeking and shows the offset. STOP disables the bar, parks it at max (live) and
     * shows zero. PAUSE only clears the pending marker and keeps the checked state. Statuses not
     * listed are only stored.
     */
    protected void onPlaybackStatusReceive(RadioPlayerHandler.RadioPlaybackStatus status){
        playbackStatus = status;
        switch (playbackStatus){
            case PLAYBACK_STATUS_PLAY:
                playButton.setSelected(false);
                playButton.setChecked(true);
                bufferBar.setEnabled(true);
                bufferTimeView.setVisibility(View.VISIBLE);
                break;
            case PLAYBACK_STATUS_PAUSE:
                playButton.setSelected(false);
                break;
            case PLAYBACK_STATUS_STOP:
                playButton.setSelected(false);
                playButton.setChecked(false);
                bufferBar.setEnabled(false);
                bufferBar.setProgress(bufferBar.getMax());
                bufferTimeView.setVisibility(View.INVISIBLE);
                bufferTimeView.setText(TimeFormater.millisecondsToTimeString(0));
                break;
        }
    }

    @Override
    public void onRadioInfo(RadioStreamData streamData, String trackTitle) {
        // The title is stored even when hidden, because createShareData falls back to it.
        // radioTitle keeps its old value when no stream data comes in.
        if(hasMeta) {
            setStreamTitle(trackTitle);
        }

        this.trackTitle = trackTitle;
        if(streamData != null) {
            radioTitle = streamData.radioTitle;
        }
    }

    @Override
    public void onRadioPlaybackData(RadioPlayerHandler.RadioPlaybackData playbackData) {
        this.playbackData = playbackData;
        bufferTimeView.setText(TimeFormater.millisecondsToTimeString(-playbackData.backMills));
        // Progress is (history minus back) × max / history. E.g. a 60000 ms history, 15000 ms back
        // and max 100 give 75, the inverse of the mapping in bufferSeekListener.
        bufferBar.setProgress((int) ((playbackData.historyBufferSizeMs - playbackData.backMills) * bufferBar.getMax() / (double) playbackData.historyBufferSizeMs));
    }

    @Override
    public void onPlaybackError(Throwable t) {

    }

    @Override
    public void onRadioPlaybackStatus(RadioPlayerHandler.RadioPlaybackStatus status) {
        onPlaybackStatusReceive(status);
    }

    protected void onRecordClick(){
        // Without permission, the request is issued and this click ends.
        // onRequestPermissionsResult calls back here once the permission is granted.
        if(!checkStoragePermission()){
            return;
        }
        // Marks the request as pending; onRecorderStatus or onRecorderError clears it.
        recordButton.setSelected(true);

        if (!recording) {
            String recordDir = MultiRadioApp.getInstance().getSettings().getRecordingDir();
            // The split-tracks setting is passed through to the recorder along with the cover
            // path.
            recorderHandler.startRecording(recordDir, coverPath, MultiRadioApp.getInstance().getSettings().getSplitTracks());
        } else {
            recorderHandler.stopRecording();
        }
    }

    @Override
    public void onRecorderError(Exception ex) {
        // Only the pending marker is cleared; the checked state stays as the last status set it.
        recordButton.setSelected(false);
    }

    @Override
    public void onRecorderNewFileInfo(MediaData mediaData) {

    }

    @Override
    public void onRecorderStatus(boolean isRecording, long startedAt) {
        // Each status update cancels the ticker and restarts it only while recording, so at most
        // one tick is ever queued.
        recording = isRecording;
        recordingStartTime = startedAt;
        recordButton.setChecked(isRecording);
        recordButton.setSelected(false);
        clearRecordTime();
        if (isRecording) {
            updateRecordTime();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made in checkStoragePermission.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onRecordClick();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        recorderHandler.addRadioRecorderListener(this);
        channelHandler.addChannelHandlerListener(this);

        // Current engine state is replayed in this order so that onChannelInfo sets hasMeta before
        // onRadioInfo decides whether to show the track title.
        onPlaybackStatusReceive(channelHandler.getRadioPlaybackStatus());

        ChannelHandler.ChannelInfo channelInfo = channelHandler.getChannelInfo();
        if (channelInfo != null) {
            onChannelInfo(channelInfo);
        }

        onRecorderStatus(recorderHandler.isRecording(), recorderHandler.getRecordingStartupTime());

        RadioStreamData streamData = channelHandler.getStreamData();
        String streamTitle = channelHandler.getTrackTitle();
        if (streamData != null) {
            onRadioInfo(streamData, streamTitle );
        }
        onRadioPlaybackData(channelHandler.getRadioPlaybackData());
    }

    @Override
    public void onStop() {
        super.onStop();
        recorderHandler.removeRadioRecorderListener(this);
        channelHandler.removeChannelHandlerListener(this);
        // Logo loading and record ticking stop while the fragment is stopped; onStart restarts the
        // ticker through onRecorderStatus.
        cancelImageRequest();
        clearRecordTime();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bufferBar = view.findViewById(R.id.buffer);
        radioNameView = view.findViewById(R.id.radioName);
        radioNameView.setText(null);
        playButton = view.findViewById(R.id.play);
        recordTimeView = view.findViewById(R.id.recordTime);
        recordButton = view.findViewById(R.id.record);
        CheckableImageView favoriteButton = view.findViewById(R.id.favorite);
        shareButton = view.findViewById(R.id.share);
        recordTimeView.setText(null);
        bufferTimeView = view.findViewById(R.id.bufferTime);
        bufferTimeView.setText(null);
        // The offset stays hidden and the bar disabled until a PLAY status arrives.
        bufferTimeView.setVisibility(View.INVISIBLE);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClick();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRadio();
            }
        });

        bufferBar.setOnSeekBarChangeListener(bufferSeekListener);
        bufferBar.setEnabled(false);
        // A transparent placeholder gives the first downloaded logo something to cross-fade from.
        setLogo(null);
    }

    private Sharer.ShareData createShareData(){
        StationInfoData stationInfoData = MultiRadioApp.getInstance().getRadio();
        String shareUrl = null;

        Map<String, String> shareMap = null;
        // The link is chosen in order: the station's "android" share entry, then the current track
        // title, then the radio title.
        if(stationInfoData != null && stationInfoData.share != null){
            shareMap = stationInfoData.share;
            shareUrl = shareMap.get("android");
        }

        if (TextUtils.isEmpty(shareUrl)) {
            shareUrl = trackTitle;
        }

        if(TextUtils.isEmpty(shareUrl)){
            shareUrl = radioTitle;
        }

        String appName = getResources().getString(R.string.app_name);
        return new Sharer.ShareData(appName, radioTitle, shareUrl);
    }

    private boolean checkStoragePermission() {
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 routes the answer back through onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
        return true;
    }

    private void shareRadio() {
        String shareTitle = getResources().getString(R.string.action_share);
        // After the share chooser is sent, an analytics event is recorded on the app's default
        // tracker.
        Sharer.shareBroadcast(getActivity(), createShareData(), shareTitle);
        // Get tracker.
        Tracker t = MultiRadioApp.getInstance().getDefaultTracker();
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setLabel("Radio")
                .setAction("Share radio")
                .build());
    }

    private void startPlayback(){
        if(channelInfo != null) {
            channelHandler.playChannel(channelInfo.channelData);
        }
    }

    private void updateRecordTime() {
        // Elapsed time is measured from the recorder's start timestamp, e.g. a start 65000 ms ago
        // shows 65000 formatted. The method reposts itself every second until clearRecordTime
        // removes it.
        long time = System.currentTimeMillis() - recordingStartTime;
        recordTimeView.setText(TimeFormater.millisecondsToTimeString(time));
        handler.postDelayed(recordTimeUpdater, 1000);
    }

    private int seekBackPosition(double position, RadioPlayerHandler.RadioPlaybackData playbackData){
        // The fraction is converted to milliseconds of history and truncated. The value is applied
        // to the channel handler and also returned for the offset label.
        int pos = (int) (position * playbackData.historyBufferSizeMs);
        channelHandler.setRadioBackPosition(pos);
        return pos;
    }

    private void cancelImageRequest(){
        if(imageRequest != null){
            imageRequest.cancel();
        }
    }
}
