/*
 * Tracks which radio station and which of its streams is selected, and starts or restarts playback
 * of that stream through the shared RadioPlayerHandler. A station becomes a ChannelInfo in
 * createChannelInfo, which picks a stream index from an explicit id or from the preferred bitrate,
 * then lets the optional filter override it. Every change to the selection is posted to
 * ChannelHandlerListener objects on the main thread. The preferred bitrate is kept in the
 * "channel_handler" preferences, so a stream the user picks sets the default choice for later
 * stations.
 */
package com.zenbenex.multiradio.service.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.zenbenex.multiradio.service.model.StationInfoData;
import com.zenbenex.multiradio.service.model.StreamData;
import com.obdario.radioengine.handlers.RadioPlayerHandler;
import com.obdario.radioengine.models.RadioStreamData;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ChannelHandler implements RadioPlayerHandler.RadioPlayerListener {

    /**
     * Selection state handed to listeners; changeChannelStream and changeQuality mutate the same
     * instance in place, so listeners see later changes through any reference they keep.
     */
    public static class ChannelInfo implements Serializable {
        public StationInfoData channelData;
        public int channelId;
        public int streamId;
        /**
         * Copy of the handler's preferred bitrate taken when this object was built; later quality
         * changes don't update it.
         */
        public int preferedQualityKBPS;
        public boolean useMeta = true;
    }

    /**
     * Bitrate the automatic stream pick aims for; the 256 here is replaced in the constructor by
     * the stored value, which itself defaults to 256.
     */
    private int preferredQuality = 256;

    private Context context;
    /**
     * Bound to the main looper so listener callbacks run on the UI thread, whichever thread
     * changed the selection.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Set<ChannelHandlerListener> listeners = new HashSet<>();
    private RadioPlayerHandler playerHandler;
    private ChannelHandlerStreamFilter streamFilter;
    private ChannelInfo channelInfo;
    /**
     * Last status reported through onRadioPlaybackStatus; changeChannelStream reads it to decide
     * whether to restart playback.
     */
    private RadioPlayerHandler.RadioPlaybackStatus playbackStatus = RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_STOP;

    public ChannelHandler(Context context,
                          RadioPlayerHandler playerHandler,
                          ChannelHandlerStreamFilter streamFilter) {
        this.context = context;
        this.playerHandler = playerHandler;
        this.streamFilter = streamFilter;
        this.preferredQuality = loadQuality();
    }

    public interface ChannelHandlerListener extends RadioPlayerHandler.RadioPlayerListener {
        void onChannelInfo(ChannelInfo channelInfo);
    }

    /**
     * Receives the stream list and the index chosen so far, and returns the index to use; the
     * returned value is stored without a range check.
     */
    public interface ChannelHandlerStreamFilter {
        int onStream(StreamData[] streams, int streamId);
    }

    /**
     * Listeners receive the shared ChannelInfo object, not a copy, as it is when the posted task
     * runs.
     */
    private void notifyChannelInfo(final ChannelInfo channelInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelHandlerListener h : listeners) {
                    h.onChannelInfo(channelInfo);
                }
            }
        });
    }

    /**
     * The listener is also registered with the player, so it gets playback events directly as well
     * as channel info from here.
     */
    public void addChannelHandlerListener(ChannelHandlerListener listener) {
        listeners.add(listener);
        playerHandler.addRadioPlayerListener(listener);
    }

    /**
     * streamId must be a valid index into the current station's streams, since it isn't clamped as
     * in createChannelInfo. A positive bitrate of the chosen stream becomes the saved preference,
     * so the next automatic pick aims for it.
     */
    public void changeChannelStream(int streamId) {
        if (channelInfo != null) {
            channelInfo.streamId = streamId;
            int bitrate = channelInfo.channelData.streams[streamId].bitrate;
            if (bitrate > 0) {
                preferredQuality = bitrate;
                saveQuality(bitrate);
            }
            notifyChannelInfo(channelInfo);
            // Only a playing or starting stream is restarted; when stopped, the new index takes
            // effect on the next playChannel.
            if (playbackStatus == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY ||
                    playbackStatus == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_STARTING) {
                // change stream for station
                stopPlaying();
                playStream(channelInfo);
            }
        }
    }

    /**
     * Zero or negative quality is ignored. Unlike changeChannelStream, the value isn't saved and
     * playback isn't restarted; only the selected index changes.
     */
    public void changeQuality(int quality) {
        if (quality > 0) {
            preferredQuality = quality;
            if (channelInfo != null) {
                // For example, streams at 64, 128 and 320 with quality 256 give differences 192,
                // 128 and 64, so index 2 is chosen.
                int streamIndex = findClosestStreamIndex(channelInfo.channelData.streams, quality);
                if (streamIndex != channelInfo.streamId) {
                    channelInfo.streamId = streamIndex;
                    notifyChannelInfo(channelInfo);
                }
            }
        }
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public RadioStreamData getCurrentStreamData() {
        return playerHandler.getCurrentStreamData();
    }

    public RadioPlayerHandler.RadioPlaybackData getRadioPlaybackData() {
        return playerHandler.getRadioPlaybackData();
    }

    public RadioPlayerHandler.RadioPlaybackStatus getRadioPlaybackStatus() {
        return playerHandler.getRadioPlaybackStatus();
    }

    public RadioStreamData getStreamData() {
        return playerHandler.getCurrentStreamData();
    }

    public String getTrackTitle() {
        return playerHandler.getTrackTitle();
    }

    @Override
    public void onPlaybackError(Throwable e) {
    }

    @Override
    public void onRadioInfo(RadioStreamData data, String info) {
    }

    @Override
    public void onRadioPlaybackData(RadioPlayerHandler.RadioPlaybackData playbackData) {
    }

    @Override
    public void onRadioPlaybackStatus(RadioPlayerHandler.RadioPlaybackStatus status) {
        playbackStatus = status;
    }

    /**
     * Replays the current selection; does nothing if no station has been set.
     */
    public void playChannel() {
        playChannel(null, -1);
    }

    public void removeChannelHandlerListener(ChannelHandlerListener listener) {
        listeners.remove(listener);
        playerHandler.removeRadioPlayerListener(listener);
    }

    /**
     * A null station or one without streams clears the current selection and sends no
     * notification.
     */
    public void setChannel(StationInfoData data, int streamId) {
        channelInfo = createChannelInfo(data, streamId);
        if (channelInfo != null) {
            notifyChannelInfo(channelInfo);
        }
    }

    public void setRadioBackPosition(int position) {
        playerHandler.setRadioBackPosition(position);
    }

    public void stopPlaying() {
        playerHandler.stopRadioPlayer();
    }

    /**
     * Returns the index whose bitrate is nearest the target. The comparator looks only at the
     * difference, so the TreeSet drops later entries with an equal difference and ties go to the
     * lowest index: with 128 and 384 against 256 both differ by 128 and index 0 wins. An empty
     * array yields 0.
     */
    private int findClosestStreamIndex(StreamData[] data, int bitrate) {
        if (data.length == 0)
            return 0;
        SortedSet<Pair<Integer, Integer>> set = new TreeSet<Pair<Integer, Integer>>(new Comparator<Pair<Integer, Integer>>() {
            @Override
            public int compare(Pair<Integer, Integer> o1, Pair<Integer, Integer> o2) {
                if (o1.first.equals(o2.first)) return 0;
                if (o1.first > o2.first) return 1;
                return -1;
            }
        });
        for (int i = 0; i < data.length; i++) {
            int difference = Math.abs(data[i].bitrate - bitrate);
            set.add(new Pair<Integer, Integer>(difference, i));
        }
        return set.first().second;
    }

    private int loadQuality() {
        return getPreferences().getInt("pref_quality", 256);
    }

    public void playChannel(StationInfoData data) {
        playChannel(data, -1);
    }

    /**
     * If data is null or has no streams, the previous selection is kept and played again; with no
     * previous selection nothing happens.
     */
    public void playChannel(StationInfoData data, int streamId) {
        ChannelInfo localChannelInfo = createChannelInfo(data, streamId);
        if (localChannelInfo != null) {
            channelInfo = localChannelInfo;
        }
        if (channelInfo != null) {
            notifyChannelInfo(channelInfo);
            playStream(channelInfo);
        }
    }

    /**
     * Returns null for a null station or one without streams; callers treat that as "keep the
     * current selection".
     */
    private ChannelInfo createChannelInfo(StationInfoData channelData, int streamId) {
        if (channelData == null) {
            return null;
        }
        if (channelData.streams == null || channelData.streams.length == 0) {
            Log.e(ChannelHandler.class.getName(), "streams not found");
            return null;
        }
        // A negative id means "choose by preferred quality". Any other id is clamped into range,
        // so 5 with three streams becomes 2.
        if (streamId < 0) {
            streamId = findClosestStreamIndex(channelData.streams, preferredQuality);
        } else {
            if (streamId >= channelData.streams.length) {
                streamId = channelData.streams.length - 1;
            }
        }
        if (streamFilter != null) {
            streamId = streamFilter.onStream(channelData.streams, streamId);
        }

        ChannelInfo channelInfo = new ChannelInfo();
        channelInfo.channelData = channelData;
        channelInfo.channelId = channelData.id;
        channelInfo.streamId = streamId;
        channelInfo.preferedQualityKBPS = preferredQuality;
        // The default of true for useMeta is replaced here by the station's own has_meta flag.
        channelInfo.useMeta = channelData.has_meta;
        return channelInfo;
    }

    /**
     * Builds the player request from the station name and id, the selected stream's link and the
     * metadata flag.
     */
    private void playStream(ChannelInfo channelInfo) {
        StationInfoData channelData = channelInfo.channelData;
        String url = channelData.streams[channelInfo.streamId].link;
        RadioStreamData data = new RadioStreamData(channelData.name,
                channelInfo.channelId, url, channelInfo.useMeta);
        playRadioStream(data);
    }

    private void playRadioStream(RadioStreamData data) {
        playerHandler.playRadioStream(data);
    }

    private void saveQuality(int quality) {
        getPreferences().edit().putInt("pref_quality", quality).apply();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("channel_handler", Context.MODE_PRIVATE);
    }
}
