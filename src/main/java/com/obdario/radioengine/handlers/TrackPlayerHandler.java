/*
 * Plays a playlist of local audio files through one MediaPlayer and reports progress to listeners
 * on the main thread. A nested list processor maps a play order onto playlist indices and fills a
 * shared MediaPlaybackData snapshot; the order is either natural or shuffled with the chosen track
 * first. The handler moves through that order on user commands, and, when a track completes or
 * fails to prepare, according to the selected playback method. Each status change updates a
 * partial wake lock, held only while playing, and call callbacks pause playback and resume it on
 * idle only if the call paused it. A playlist must be set before tracks are started, since
 * starting a track refreshes the snapshot from it.
 */
package com.obdario.radioengine.handlers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.obdario.radioengine.models.MediaData;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrackPlayerHandler implements CallListener.CallStateListener {

    private Context context;
    /**
     * Single snapshot object shared with listeners: it is passed by reference and refilled in
     * place, so a listener sees its state at delivery time rather than at posting time.
     */
    private MediaPlaybackData mediaPlaybackData;
    /**
     * Defaults to playing through the list once; read only by the completion listener, each time a
     * track ends.
     */
    private MediaPlaybackMethod mediaPlaybackMethod = MediaPlaybackMethod.MEDIA_PLAYBACK_METHOD_PLAY_LIST;
    private MediaListProcessor mediaListProcessor;
    /**
     * Shuffle preference kept here so that a playlist set later starts in the same mode.
     */
    private boolean mediaListShuffle;
    private MediaPlaybackStatus mediaPlaybackStatus = MediaPlaybackStatus.PLAYBACK_STATUS_STOP;
    /**
     * The current player, or null when no track is loaded or after a stop, a track switch or a
     * failed preparation.
     */
    private MediaPlayer mp;
    // Tracks that failed to prepare in a row while each handed on to the next one.
    private int failedTracksInARow;
    /**
     * A set, so adding the same listener twice still gives one callback per event.
     */
    private Set<TrackPlayerListener> trackPlayerListeners = new HashSet<>();
    /**
     * Bound to the main looper, so every listener callback runs on the UI thread in the order the
     * events were posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private AudioSessionListener audioSessionListener;
    /**
     * True only while playback is paused because of a call; lets onIdle resume without restarting
     * a track that was already paused before the call.
     */
    private boolean pausedForDial;
    /**
     * Partial wake lock that keeps the CPU running while the status is PLAY.
     */
    private PowerManager.WakeLock wakeLock;

    public interface TrackPlayerListener {
        void onMediaError(Exception ex);
        void onMediaPlaybackStatus(final MediaPlaybackStatus mediaPlaybackStatus);
        void onMediaPlaybackData(final MediaPlaybackData mediaPlaybackData);
        void onMediaPositionInfo(final int duration, final int currentPosition);
    }

    /**
     * Keeps the play order of a playlist: positions holds playlist indices in play order and
     * shufflePosition points into it, so shufflePosition is a step in the order while
     * positions.get(shufflePosition) is the track index.
     */
    public static class MediaListProcessor {
        private List<MediaData> playlist;
        private List<Integer> positions;
        private boolean shuffled;
        private int shufflePosition;
        private String playListName;

        public boolean isShuffled() {
            return shuffled;
        }

        /**
         * Starts unshuffled, with positions 0..n-1 in order and shufflePosition 0; an empty list
         * gives an empty order, for which getCurrent returns null.
         */
        public MediaListProcessor(List<MediaData> mediaData, String playListName) {
            playlist = mediaData;
            this.playListName = playListName;
            positions = new ArrayList<>();
            for (int i = 0; i < mediaData.size(); i++) {
                positions.add(i);
            }
        }

        /**
         * Rebuilds the order around a start track. Positions are sorted first, so index
         * shufflePosition also holds track shufflePosition, and the start is clamped into range
         * (an empty order gives 0). When shuffling, that track is pulled out, the rest are
         * shuffled and it is put first: five tracks starting at 3 turn [0,1,2,3,4] into, say,
         * [3,4,0,2,1] with shufflePosition 0. Unshuffled, shufflePosition is simply the start
         * index.
         */
        private void setShuffled(int shufflePosition, boolean shuffled) {
            this.shuffled = shuffled;
            Collections.sort(positions);
            if (shufflePosition >= positions.size()) {
                shufflePosition = positions.size() - 1;
            }
            if (shufflePosition < 0) {
                shufflePosition = 0;
            }
            if (shuffled) {
                if (positions.size() > 0) {
                    // The argument is an int, so this removes by index and returns the track index
                    // stored there.
                    Integer startPosition = positions.remove(shufflePosition);
                    Collections.shuffle(positions);
                    positions.add(0, startPosition);
                }
                this.shufflePosition = 0;
            } else {
                this.shufflePosition = shufflePosition;
            }
        }

        /**
         * Uses the current track index as the start, so switching shuffle on or off keeps the same
         * track current; ignored for an empty playlist.
         */
        public void setShuffled(boolean shuffled) {
            if (playlist.size() > 0) {
                setShuffled(getCurrentPosition(), shuffled);
            }
        }

        /**
         * Keeps the present shuffle mode and reorders around position, so a shuffled list begins
         * at the chosen track.
         */
        public MediaData startPlaying(int position) {
            setShuffled(position, isShuffled());

            return getCurrent();
        }

        /**
         * Unlike next() and previous(), these don't wrap: they tell whether one more step stays
         * inside the order.
         */
        public boolean hasNext() {
            return shufflePosition + 1 < positions.size();
        }

        public boolean hasPrev() {
            return shufflePosition > 0;
        }

        /**
         * Wraps from the last step to the first, e.g. with 3 tracks step 2 goes to 0; callers that
         * must stop at the end check hasNext first.
         */
        public MediaData next() {
            if (positions.size() > 0) {
                shufflePosition = (shufflePosition + 1) % positions.size();
            }
            return getCurrent();
        }

        /**
         * Wraps from the first step to the last.
         */
        public MediaData previous() {
            if (positions.size() > 0) {
                shufflePosition--;
                if (shufflePosition < 0) {
                    shufflePosition = positions.size() - 1;
                }
            }
            return getCurrent();
        }

        /**
         * Translates the step into a playlist index, falling back to 0 when the step is outside
         * the order, as with an empty list.
         */
        public int getCurrentPosition() {
            if (shufflePosition < positions.size()) {
                return positions.get(shufflePosition);
            } else {
                return 0;
            }
        }

        /**
         * Returns null when the index is outside the playlist, so an empty list, whose fallback
         * index 0 is not below size 0, yields null.
         */
        public MediaData getCurrent() {
            int currentPosition = getCurrentPosition();
            if (currentPosition < playlist.size()) {
                return playlist.get(currentPosition);
            } else {
                return null;
            }
        }

        public int getTrackCount() {
            return playlist.size();
        }

        /**
         * Fills the shared snapshot in place; with no current track it is marked unplayable with
         * position -1. Name and shuffle flag are written in both cases.
         */
        public void setupMediaPlaybackData(MediaPlaybackData mediaPlaybackData) {
            MediaData currentData = getCurrent();
            if (currentData != null) {
                mediaPlaybackData.currentMedia = currentData;
                mediaPlaybackData.currentPosition = getCurrentPosition();
                mediaPlaybackData.hasNextTrack = hasNext();
                mediaPlaybackData.hasPreviousTrack = hasPrev();
                mediaPlaybackData.canPlay = true;
            } else {
                mediaPlaybackData.currentMedia = null;
                mediaPlaybackData.currentPosition = -1;
                mediaPlaybackData.canPlay = false;
                mediaPlaybackData.hasNextTrack = false;
                mediaPlaybackData.hasPreviousTrack = false;
            }
            mediaPlaybackData.playListName = playListName;
            mediaPlaybackData.mediaListShuffle = shuffled;
        }
    }

    /**
     * Snapshot of what listeners need to show the player; the defaults describe a stopped player
     * with nothing to play.
     */
    public static class MediaPlaybackData implements Serializable {
        public MediaData currentMedia;
        public MediaPlaybackMethod playbackMethod;
        public int currentPosition = -1;
        public boolean canPlay = false;
        public boolean hasPreviousTrack = false;
        public boolean hasNextTrack = false;
        public String playListName = "";
        public boolean mediaListShuffle;
        public MediaPlaybackStatus playbackStatus = MediaPlaybackStatus.PLAYBACK_STATUS_STOP;
    }

    public static class EmptyPlaylistException extends Exception {
        public EmptyPlaylistException() {
            super("playlist is empty");
        }
    }

    public static class EmptyTrackException extends Exception {
        public EmptyTrackException() {
            super("track data is empty");
        }
    }

    public static class PlaybackException extends Exception {
        public PlaybackException(String message) {
            super(message);
        }
    }

    /**
     * Creates the wake lock once but acquires it only when the status becomes PLAY; the snapshot
     * starts with the default playback method.
     */
    public TrackPlayerHandler(Context context) {
        mediaPlaybackData = new MediaPlaybackData();
        this.context = context;
        mediaPlaybackData.playbackMethod = mediaPlaybackMethod;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obdario:media_wake_lock");
    }

    public void addTrackPlayerListener(TrackPlayerListener trackPlayerListener) {
        trackPlayerListeners.add(trackPlayerListener);
    }

    public void removeTrackPlayerListener(TrackPlayerListener trackPlayerListener) {
        trackPlayerListeners.remove(trackPlayerListener);
    }

    public void setAudioSessionListener(AudioSessionListener audioSessionListener) {
        this.audioSessionListener = audioSessionListener;
    }

    public MediaPlaybackStatus getMediaPlaybackStatus() {
        return mediaPlaybackStatus;
    }

    /**
     * Begins playback at a playlist index; with no playlist or an empty one, only an error is
     * reported.
     */
    public void startMediaPlayback(int startPosition) {
        if (mediaListProcessor != null && mediaListProcessor.getTrackCount() > 0) {
            MediaData mediaData = mediaListProcessor.startPlaying(startPosition);
            startMedia(mediaData);
        } else {
            sendMediaError(new EmptyPlaylistException());
        }
    }

    /**
     * Replaces the playlist without stopping the current player and orders it around
     * shuffleStartPosition using the stored shuffle flag. The snapshot is refilled but not sent;
     * listeners get it on the next start or track change.
     */
    public void setMediaPlaylist(List<MediaData> mediaPlaylist, String playListName, int shuffleStartPosition) {
        mediaListProcessor = new MediaListProcessor(mediaPlaylist, playListName);
        mediaListProcessor.setShuffled(shuffleStartPosition, mediaListShuffle);
        mediaListProcessor.setupMediaPlaybackData(mediaPlaybackData);
    }

    /**
     * Stores the flag for later playlists and reorders the current one around its current track.
     */
    public void setMediaPlaylistShuffle(boolean shuffled) {
        this.mediaListShuffle = shuffled;
        if (mediaListProcessor != null) {
            mediaListProcessor.setShuffled(shuffled);
        }
    }

    /**
     * Takes effect at the next track completion, since only the completion listener reads the
     * method.
     */
    public void setMediaPlaybackMethod(MediaPlaybackMethod mediaPlaybackMethod) {
        this.mediaPlaybackMethod = mediaPlaybackMethod;
        mediaPlaybackData.playbackMethod = mediaPlaybackMethod;
    }

    public MediaPlaybackData getMediaPlaybackData() {
        return mediaPlaybackData;
    }

    /**
     * Resumes the existing player if there is one; otherwise starts the current track of the order
     * from the beginning, which is how a track chosen while paused or stopped begins.
     */
    public void play() {
        if (!resumeMediaPlayback()) {
            if (mediaListProcessor != null && mediaListProcessor.getTrackCount() > 0) {
                MediaData mediaData = mediaListProcessor.getCurrent();
                startMedia(mediaData);
            } else {
                sendMediaError(new EmptyPlaylistException());
            }
        }
    }

    /**
     * Pauses if playing; otherwise releases the player, so a later play() starts the current track
     * afresh.
     */
    private void pause() {
        if (!pauseMediaPlayback()) {
            stopMediaPlayer();
        }
    }

    /**
     * Moves the order one step, wrapping at the ends, and switches track; the new track starts
     * only if one was playing.
     */
    public void startNextTrack() {
        if (mediaListProcessor != null) {
            MediaData mediaData = mediaListProcessor.next();
            setOtherMedia(mediaData);
        }
    }

    public void startPrevTrack() {
        if (mediaListProcessor != null) {
            MediaData mediaData = mediaListProcessor.previous();
            setOtherMedia(mediaData);
        }
    }

    /**
     * Returns false when nothing is playing; callDetect stores the result as the reason to resume
     * after a call.
     */
    public boolean pauseMediaPlayback() {
        if (isMediaPlaying()) {
            mp.pause();
            setMediaPlaybackStatus(MediaPlaybackStatus.PLAYBACK_STATUS_PAUSE);
            return true;
        } else {
            return false;
        }
    }

    public enum MediaPlaybackMethod {
        MEDIA_PLAYBACK_METHOD_NO_REPEAT,
        MEDIA_PLAYBACK_METHOD_REPEAT_ONE_TRACK,
        MEDIA_PLAYBACK_METHOD_REPEAT_LIST,
        MEDIA_PLAYBACK_METHOD_PLAY_LIST
    }

    public enum MediaPlaybackStatus {
        PLAYBACK_STATUS_STOP,
        PLAYBACK_STATUS_PAUSE,
        PLAYBACK_STATUS_PLAY,
        PLAYBACK_STATUS_STARTING,
        PLAYBACK_STATUS_STOPPING
    }

    /**
     * Loads and starts a track, reporting PLAY and its duration on success or an error otherwise.
     * Whatever the outcome, the snapshot is refilled from the playlist and sent, so a playlist
     * must be set before this is called.
     */
    public void startMedia(MediaData mediaData) {
        if (mediaData != null) {
            if (startMediaPlayer(mediaData.path)) {
                setMediaPlaybackStatus(MediaPlaybackStatus.PLAYBACK_STATUS_PLAY);
                sendMediaDuration();
            } else {
                sendMediaError(new PlaybackException("impossible to play: " + mediaData.path));
            }
        } else {
            sendMediaError(new EmptyTrackException());
        }
        mediaListProcessor.setupMediaPlaybackData(mediaPlaybackData);
        sendMediaPlaybackData(mediaPlaybackData);
    }

    /**
     * Reports STOP only when a player existed, so calling this twice sends one status change.
     */
    public void stopMediaPlayer() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
            setMediaPlaybackStatus(MediaPlaybackStatus.PLAYBACK_STATUS_STOP);
        }
    }

    public int getMediaDuration() {
        return (mp != null) ? mp.getDuration() : 0;
    }

    public int getMediaCurrentPosition() {
        return (mp != null) ? mp.getCurrentPosition() : 0;
    }

    /**
     * Seeks only to positions up to the duration; larger ones are ignored.
     */
    public void setMediaPlaybackPosition(int position) {
        if (mp != null && mp.getDuration() >= position) {
            mp.seekTo(position);
        }
    }

    /**
     * Releases any previous player, then prepares a new one for the file at path and starts it,
     * returning true if a player was started. Clears pausedForDial so that onIdle does not resume
     * anything after a new track has been started.
     */
    private boolean startMediaPlayer(String path) {
        pausedForDial = false;
        boolean startedMediaPlayer = false;
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
            }
            File mp3File = new File(path);
            if (mp3File.exists()) {
                FileInputStream fis = null;
                try {
                    mp = new MediaPlayer();
                    // The stream is only opened and closed; the player reads through the parsed
                    // path. Opening it throws for a file that can't be read, which lands in the
                    // failure branch below.
                    fis = new FileInputStream(mp3File);
                    mp.setDataSource(context, Uri.parse(path));
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.prepare();
                } catch (Throwable e) {
                    // preparing failed: handle it like a finished track
                    if (mp != null) {
                        // May start later tracks recursively through the completion listener; if
                        // one of them plays, mp holds that new player when this call continues.
                        handOnFailedPlayer();
                    }
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // Reached with the player just prepared or with one started by a recursive hand-on;
            // start() on a player that is already playing leaves it playing.
            if (mp != null) {
                mp.setOnCompletionListener(mediaOnCompletionListener);
                // The session id is reported before start(), for each newly started player.
                sendAudioSessionId(mp.getAudioSessionId());
                mp.start();
                startedMediaPlayer = true;
            }
        } catch (Exception e) {
            mp = null;
            e.printStackTrace();
        }
        return startedMediaPlayer;
    }

    /**
     * Same load-and-start sequence for an open file descriptor, without the existence check;
     * unlike the path variant it neither clears pausedForDial nor sets a status, so callers report
     * state themselves.
     */
    public boolean startMediaPlayer(FileDescriptor fileDescriptor) {
        boolean startedMediaPlayer = false;
        try {
            if (mp != null) {
                mp.stop();
                mp.release();
            }
            try {
                mp = new MediaPlayer();
                mp.setDataSource(fileDescriptor);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.prepare();
            } catch (Throwable e) {
                // preparing failed: handle it like a finished track
                if (mp != null) {
                    handOnFailedPlayer();
                }
            }
            if (mp != null) {
                mp.setOnCompletionListener(mediaOnCompletionListener);
                sendAudioSessionId(mp.getAudioSessionId());
                mp.start();
                startedMediaPlayer = true;
            }
        } catch (Exception e) {
            mp = null;
            e.printStackTrace();
        }
        return startedMediaPlayer;
    }

    /**
     * Releases a player that failed to prepare and hands on to the next track, until every track
     * of the list has failed in a row.
     */
    private void handOnFailedPlayer() {
        MediaPlayer failedPlayer = mp;
        mp = null;
        failedPlayer.release();
        // The counter grows across nested hand-ons because the recursive call returns before the
        // reset below, e.g. with 3 tracks all failing the counts run 1, 2, 3 and the third ends
        // the chain.
        if (mediaListProcessor != null && ++failedTracksInARow < mediaListProcessor.getTrackCount()) {
            mediaOnCompletionListener.onCompletion(failedPlayer);
        }
        // Reset once the whole chain has unwound, so the next failure starts a fresh count.
        failedTracksInARow = 0;
    }

    /**
     * Returns true whenever a player exists, including one that has completed, which start()
     * replays from its beginning.
     */
    private boolean resumeMediaPlayback() {
        pausedForDial = false;
        boolean resumeMediaPlayback = false;
        if (mp != null) {
            mp.start();
            setMediaPlaybackStatus(MediaPlaybackStatus.PLAYBACK_STATUS_PLAY);
            resumeMediaPlayback = true;
        }
        return resumeMediaPlayback;
    }

    /**
     * Switches to another track: the playing state is read before the player is released, so a
     * paused or stopped player stays silent and only the snapshot is updated; play() then starts
     * the new track. A null track, as from an empty list, changes nothing.
     */
    private void setOtherMedia(MediaData mediaData) {
        if (mediaData != null) {
            boolean wasPlaying = isMediaPlaying();
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }
            if (wasPlaying) {
                startMedia(mediaData);
            } else {
                mediaListProcessor.setupMediaPlaybackData(mediaPlaybackData);
                sendMediaPlaybackData(mediaPlaybackData);
            }
        }
    }

    /**
     * Decides what follows a finished track by the playback method; also called by
     * handOnFailedPlayer for a track that could not be prepared.
     */
    private MediaPlayer.OnCompletionListener mediaOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaListProcessor != null) {
                switch (mediaPlaybackMethod) {
                    case MEDIA_PLAYBACK_METHOD_PLAY_LIST: {
                        // hasNext is read before next() because next() wraps: at step 2 of 3 it is
                        // false and next() moves to step 0, so the snapshot sent after stopping
                        // shows the first track.
                        boolean hasNext = mediaListProcessor.hasNext();
                        MediaData nextTrack = mediaListProcessor.next();
                        if (hasNext) {
                            startMedia(nextTrack);
                        } else {
                            stopMediaPlayer();
                            mediaListProcessor.setupMediaPlaybackData(mediaPlaybackData);
                            sendMediaPlaybackData(mediaPlaybackData);
                        }
                        break;
                    }
                    case MEDIA_PLAYBACK_METHOD_NO_REPEAT: {
                        // Keeps the finished player, so play() replays it through
                        // resumeMediaPlayback.
                        setMediaPlaybackStatus(MediaPlaybackStatus.PLAYBACK_STATUS_STOP);
                        break;
                    }
                    case MEDIA_PLAYBACK_METHOD_REPEAT_LIST: {
                        // next() wraps, so the list starts over after its last track.
                        MediaData nextTrack = mediaListProcessor.next();
                        startMedia(nextTrack);
                        break;
                    }
                    case MEDIA_PLAYBACK_METHOD_REPEAT_ONE_TRACK: {
                        // Reloads the same track, so its player is recreated and restarted from
                        // the start.
                        MediaData current = mediaListProcessor.getCurrent();
                        startMedia(current);
                        break;
                    }
                    default:
                        setMediaPlaybackStatus(MediaPlaybackStatus.PLAYBACK_STATUS_STOP);
                        break;
                }
            }
        }
    };

    private void removeWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
    private void setWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void sendAudioSessionId(int audioSessionId) {
        if (audioSessionListener != null) {
            audioSessionListener.onAudioSessionId(audioSessionId);
        }
    }

    private boolean isMediaPlaying() {
        return (mp != null) ? mp.isPlaying() : false;
    }

    private void sendMediaDuration() {
        sendMediaPositionInfo(getMediaDuration(), getMediaCurrentPosition());
    }

    /**
     * Every status change updates the wake lock, held for PLAY and released for any other status,
     * before listeners are told.
     */
    private void setMediaPlaybackStatus(final MediaPlaybackStatus mediaPlaybackStatus) {
        this.mediaPlaybackStatus = mediaPlaybackStatus;
        if (mediaPlaybackStatus == MediaPlaybackStatus.PLAYBACK_STATUS_PLAY) {
            setWakeLock();
        } else {
            removeWakeLock();
        }
        sendMediaPlaybackStatus(mediaPlaybackStatus);
    }

    /**
     * Each send posts a task to the main thread; the listener set is read when the task runs, so
     * listeners added or removed in between are affected.
     */
    private void sendMediaError(final Exception ex) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrackPlayerListener trackPlayerListener : trackPlayerListeners) {
                    trackPlayerListener.onMediaError(ex);
                }
            }
        });
    }

    private void sendMediaPlaybackStatus(final MediaPlaybackStatus mediaPlaybackStatus) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrackPlayerListener trackPlayerListener : trackPlayerListeners) {
                    trackPlayerListener.onMediaPlaybackStatus(mediaPlaybackStatus);
                }
            }
        });
    }

    private void sendMediaPositionInfo(final int duration, final int currentPosition) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrackPlayerListener trackPlayerListener : trackPlayerListeners) {
                    trackPlayerListener.onMediaPositionInfo(duration, currentPosition);
                }
            }
        });

    }

    /**
     * Posts the shared snapshot itself, so listeners see any changes made to it after posting.
     */
    private void sendMediaPlaybackData(final MediaPlaybackData mediaPlaybackData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrackPlayerListener trackPlayerListener : trackPlayerListeners) {
                    trackPlayerListener.onMediaPlaybackData(mediaPlaybackData);
                }
            }
        });
    }

    public boolean isPlaying() {
        return isMediaPlaying();
    }

    /**
     * Writes the flag only while playing, so a ringing then off-hook sequence keeps the flag set
     * by the first callback instead of clearing it.
     */
    private void callDetect() {
        if (isPlaying()) {
            pausedForDial = pauseMediaPlayback();
        }
    }

    @Override
    public void onCall() {
        callDetect();
    }

    @Override
    public void onOffHook() {
        callDetect();
    }

    /**
     * Resumes only if a call paused playback; resumeMediaPlayback clears the flag.
     */
    @Override
    public void onIdle() {
        if (pausedForDial) {
            resumeMediaPlayback();
        }
    }
}
