/*
 * Registers with the player both as a status listener and as its audio-data listener. Audio
 * arrives on the reader thread in onRadioData and is appended to the open file. Opening files,
 * closing them and reacting to title changes happen on the main thread, and this object's lock
 * keeps writes and the swap of the output stream apart. startRecording opens the first file only
 * while the player reports PLAY. When splitting is on, a new title opens a new file, and STOP from
 * the player ends the recording.
 */
package com.obdario.radioengine.handlers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obdario.radioengine.models.MediaData;
import com.obdario.radioengine.models.RadioStreamData;
import com.obdario.radioengine.utils.RecordsUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Writes the audio that the radio player reads into files: one per recording, or one per track
 * title when tracks are split. Each file starts with a tag of its title, station and cover.
 * Listeners are called on the main thread.
 */
public class RadioRecorderHandler implements RadioPlayerHandler.RadioPlayerListener,
        RadioPlayerHandler.RadioDataListener {

    public interface RadioRecorderListener {
        void onRecorderError(Exception error);
        void onRecorderNewFileInfo(MediaData mediaData);
        void onRecorderStatus(boolean isRecording, long startTime);
    }

    private final RadioPlayerHandler playerHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<RadioRecorderListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * A zero-padded pattern down to milliseconds, so the file names sort in time order.
     */
    private final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);

    private boolean recording;
    private long recordingStartupTime;
    private String recordDir;
    /**
     * Read once per recording and written into every file that the recording opens.
     */
    private byte[] cover;
    private boolean splitTracks;
    /**
     * The title the open file was made for; the decision to split compares each new title against
     * it.
     */
    private String fileTitle;
    /**
     * Written on the reader thread and swapped on the main thread, always under this object's
     * lock.
     */
    private OutputStream out;

    public RadioRecorderHandler(RadioPlayerHandler playerHandler) {
        this.playerHandler = playerHandler;
        playerHandler.addRadioPlayerListener(this);
        // Takes the player's single data-listener slot and replaces any listener that was set
        // before.
        playerHandler.setRadioDataListener(this);
    }

    public void addRadioRecorderListener(RadioRecorderListener listener) {
        listeners.add(listener);
    }

    public void removeRadioRecorderListener(RadioRecorderListener listener) {
        listeners.remove(listener);
    }

    public boolean isRecording() {
        return recording;
    }

    public long getRecordingStartupTime() {
        return recordingStartupTime;
    }

    /**
     * Needs the radio to play. coverPath may be null, and a missing cover file leaves the
     * recording without a cover.
     */
    public void startRecording(String dir, String coverPath, boolean splitTracks) {
        if (recording) {
            return;
        }
        if (playerHandler.getRadioPlaybackStatus() != RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_PLAY) {
            notifyError(new IllegalStateException("nothing is playing"));
            return;
        }
        this.recordDir = dir;
        this.splitTracks = splitTracks;
        try {
            cover = coverPath != null && new File(coverPath).isFile() ? Files.readAllBytes(new File(coverPath).toPath()) : null;
            // The first file takes the title playing now, which is null before the first title
            // arrives.
            openFile(playerHandler.getTrackTitle());
        } catch (IOException e) {
            notifyError(e);
            return;
        }
        // recording is set only after the file opened, so a failure leaves the recorder idle.
        recording = true;
        recordingStartupTime = System.currentTimeMillis();
        notifyStatus();
    }

    public void stopRecording() {
        if (recording) {
            recording = false;
            closeFile();
            notifyStatus();
        }
    }

    @Override
    public synchronized void onRadioData(byte[] data, int offset, int length) {
        // Chunks that arrive while no file is open are dropped.
        if (out != null) {
            try {
                out.write(data, offset, length);
            } catch (final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyError(e);
                        stopRecording();
                    }
                });
                // Cleared at once so that later chunks are dropped until the posted stop runs on
                // the main thread.
                out = null;
            }
        }
    }

    @Override
    public void onRadioInfo(RadioStreamData streamData, String trackTitle) {
        // TextUtils.equals treats two nulls as equal, so a stream without titles never splits.
        if (recording && splitTracks && !TextUtils.equals(trackTitle, fileTitle)) {
            closeFile();
            try {
                // If the new file fails to open, the recording stops with no file open.
                openFile(trackTitle);
            } catch (IOException e) {
                notifyError(e);
                stopRecording();
            }
        }
    }

    @Override
    public void onRadioPlaybackStatus(RadioPlayerHandler.RadioPlaybackStatus status) {
        // STOP also follows every stream error, so a failed stream ends the recording.
        if (status == RadioPlayerHandler.RadioPlaybackStatus.PLAYBACK_STATUS_STOP) {
            stopRecording();
        }
    }

    @Override
    public void onPlaybackError(Throwable error) {
    }

    @Override
    public void onRadioPlaybackData(RadioPlayerHandler.RadioPlaybackData playbackData) {
    }

    /**
     * "Artist - Title" is tagged as author and title; a title without " - " as the title alone.
     */
    private void openFile(String trackTitle) throws IOException {
        File dir = new File(recordDir);
        // Creates any missing folders; if that fails, the FileOutputStream below throws.
        dir.mkdirs();
        File file = new File(dir, fileNameFormat.format(new Date()) + RecordsUtils.RECORD_EXTENSION);
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
        String author = null;
        String title = trackTitle;
        // Splits at the first " - ", so "A - B - Live" gives author "A" and title "B - Live".
        if (trackTitle != null && trackTitle.contains(" - ")) {
            author = trackTitle.substring(0, trackTitle.indexOf(" - "));
            title = trackTitle.substring(trackTitle.indexOf(" - ") + 3);
        }
        RadioStreamData streamData = playerHandler.getCurrentStreamData();
        RecordsUtils.writeTag(stream, author, title, streamData != null ? streamData.radioTitle : null, cover);
        // Flushed so that the tag is on disk before MediaData reads it back below.
        stream.flush();
        synchronized (this) {
            out = stream;
        }
        fileTitle = trackTitle;
        // MediaData reads the file's tag back, so listeners get what was actually written.
        final MediaData mediaData = new MediaData(file);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RadioRecorderListener listener : listeners) {
                    listener.onRecorderNewFileInfo(mediaData);
                }
            }
        });
    }

    private synchronized void closeFile() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                notifyError(e);
            }
            out = null;
        }
    }

    private void notifyStatus() {
        // Copied before posting, so listeners see the state as it was when this was called.
        final boolean isRecording = recording;
        final long startTime = recordingStartupTime;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RadioRecorderListener listener : listeners) {
                    listener.onRecorderStatus(isRecording, startTime);
                }
            }
        });
    }

    private void notifyError(final Exception error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RadioRecorderListener listener : listeners) {
                    listener.onRecorderError(error);
                }
            }
        });
    }
}
