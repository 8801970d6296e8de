/*
 * Public calls are moved onto the main thread, where reader, player and status change. The reader
 * thread only writes the shared StreamBuffer and posts its results back. playRadioStream closes
 * the old stream, reports STARTING and starts a StreamReader. That reader's first chunk posts
 * startPlayer, and onPrepared then starts playback, reports PLAY and begins the once-a-second
 * playback-data reports. Each callback that comes from a reader first checks that the reader is
 * still the current one, so posts from a closed stream are dropped. A failure on either side
 * closes everything, reports the error, and then reports STOP.
 */
package com.obdario.radioengine.handlers;

import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.obdario.radioengine.models.RadioStreamData;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays a station's stream. A reader thread takes the stream over HTTP, strips its ICY metadata
 * blocks (the track titles) and keeps the audio in a history buffer; a MediaPlayer plays from that
 * buffer, at the live edge or as far behind it as setRadioBackPosition asks. Listeners are called
 * on the main thread.
 */
public class RadioPlayerHandler implements AudioHandler.AudioHandlerListener {

    public enum RadioPlaybackStatus {
        PLAYBACK_STATUS_STOP,
        PLAYBACK_STATUS_STARTING,
        PLAYBACK_STATUS_PLAY,
        PLAYBACK_STATUS_PAUSE
    }

    /**
     * How far behind live playback is, and how much audio the history buffer holds.
     */
    public static class RadioPlaybackData {
        /**
         * Set by setRadioBackPosition and reset to 0 by playRadioStream.
         */
        public int backMills;
        /**
         * Refreshed from the buffer before each report; it never exceeds HISTORY_SECONDS * 1000.
         */
        public int historyBufferSizeMs;
    }

    public interface RadioPlayerListener {
        void onPlaybackError(Throwable error);
        void onRadioInfo(RadioStreamData streamData, String trackTitle);
        void onRadioPlaybackData(RadioPlaybackData playbackData);
        void onRadioPlaybackStatus(RadioPlaybackStatus status);
    }

    /**
     * Gets the stream's audio bytes as they are read, on the reader thread.
     */
    public interface RadioDataListener {
        /**
         * The array is the reader's reused chunk, which the next read overwrites, so a listener
         * must use the bytes before it returns.
         */
        void onRadioData(byte[] data, int offset, int length);
    }

    /**
     * Together with the bitrate this fixes the ring size: at 128 kbps it is 16 bytes/ms * 1000 *
     * 300 = 4,800,000 bytes.
     */
    public static final int HISTORY_SECONDS = 300;
    /**
     * Used when the server sends no icy-br header, or sends one of 0 or less.
     */
    public static final int DEFAULT_BITRATE_KBPS = 128;
    private static final int PLAYBACK_DATA_INTERVAL_MS = 1000;

    /**
     * Posts work from the reader thread and from other callers onto the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so listeners may be added or removed while a notification loop runs.
     */
    private final Set<RadioPlayerListener> listeners = new CopyOnWriteArraySet<>();
    private final AudioHandler audioHandler;
    /**
     * Volatile because readAudio reads it on the reader thread.
     */
    private volatile RadioDataListener radioDataListener;
    private volatile RadioStreamData currentStreamData;
    /**
     * Volatile because readMetadata reads it on the reader thread to skip repeated titles.
     */
    private volatile String trackTitle;
    private RadioPlaybackStatus status = RadioPlaybackStatus.PLAYBACK_STATUS_STOP;
    /**
     * A single object that getRadioPlaybackData returns and every listener receives; it is updated
     * in place.
     */
    private final RadioPlaybackData playbackData = new RadioPlaybackData();
    /**
     * The current reader; posts from any other reader are ignored by comparing against this field.
     * It is null when stopped.
     */
    private StreamReader reader;
    /**
     * Replaced on every start or seek; null when stopped.
     */
    private MediaPlayer player;

    /**
     * Reports playback data, then schedules itself again one second later, until closeStream
     * removes it.
     */
    private final Runnable playbackDataPublisher = new Runnable() {
        @Override
        public void run() {
            publishPlaybackData();
            handler.postDelayed(this, PLAYBACK_DATA_INTERVAL_MS);
        }
    };

    /**
     * Registers for volume changes so that the running player follows the master volume.
     */
    public RadioPlayerHandler(AudioHandler audioHandler) {
        this.audioHandler = audioHandler;
        audioHandler.addAudioHandlerListener(this);
    }

    public void addRadioPlayerListener(RadioPlayerListener listener) {
        listeners.add(listener);
    }

    public void removeRadioPlayerListener(RadioPlayerListener listener) {
        listeners.remove(listener);
    }

    public void setRadioDataListener(RadioDataListener radioDataListener) {
        this.radioDataListener = radioDataListener;
    }

    /**
     * Kept after a stop or a failure, so that the stream can be played again.
     */
    public RadioStreamData getCurrentStreamData() {
        return currentStreamData;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public RadioPlaybackStatus getRadioPlaybackStatus() {
        return status;
    }

    public RadioPlaybackData getRadioPlaybackData() {
        return playbackData;
    }

    /**
     * Stops what plays, reports STARTING and connects; PLAY follows once the player plays.
     */
    public void playRadioStream(final RadioStreamData streamData) {
        // Off the main thread the call is posted to run again there, and the false result makes
        // this call return.
        if (!onMainThread(new Runnable() {
            @Override
            public void run() {
                playRadioStream(streamData);
            }
        })) {
            return;
        }
        // Closing first releases the old reader and player, so any late posts from that reader
        // fail the reader check.
        closeStream();
        currentStreamData = streamData;
        trackTitle = null;
        playbackData.backMills = 0;
        playbackData.historyBufferSizeMs = 0;
        setStatus(RadioPlaybackStatus.PLAYBACK_STATUS_STARTING);
        // A new reader is made for each call; its identity is what the stale-post checks compare.
        reader = new StreamReader(streamData);
        reader.start();
    }

    public void stopRadioPlayer() {
        if (!onMainThread(new Runnable() {
            @Override
            public void run() {
                stopRadioPlayer();
            }
        })) {
            return;
        }
        closeStream();
        setStatus(RadioPlaybackStatus.PLAYBACK_STATUS_STOP);
    }

    /**
     * Plays from that many milliseconds behind live, clamped into the history buffer; 0 is live.
     */
    public void setRadioBackPosition(int backMills) {
        // Until the first chunk arrives there is no buffer, so the call does nothing.
        if (reader == null || reader.buffer == null) {
            return;
        }
        StreamBuffer buffer = reader.buffer;
        // Clamped into 0..history; for example, 90,000 with 60,000 ms kept becomes 60,000.
        playbackData.backMills = Math.max(0, Math.min(backMills, buffer.historyMs()));
        // Converts to a byte offset: at 16 bytes/ms, with 2,000,000 written and 30,000 ms back, it
        // gives 2,000,000 - 480,000 = 1,520,000. A new player is built from that byte.
        startPlayer(reader, buffer.written() - (long) playbackData.backMills * buffer.bytesPerMs);
        // Reported at once instead of waiting for the next tick.
        publishPlaybackData();
    }

    @Override
    public void onStreamVolumeData(float volume, boolean muted, boolean startingUp) {
        if (player != null) {
            // Affects only the current player; a later player takes the master volume in
            // startPlayer.
            player.setVolume(volume, volume);
        }
    }

    /**
     * The StreamTitle of an ICY metadata block, e.g. "Artist - Title" from
     * "StreamTitle='Artist - Title';StreamUrl='';"; null when it has none.
     */
    public static String parseStreamTitle(String metadata) {
        String key = "StreamTitle='";
        int start = metadata.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        // The title ends at the first "';" after the key, so the example in the doc comment yields
        // "Artist - Title".
        int end = metadata.indexOf("';", start);
        if (end < 0) {
            // Without "';" the last quote ends the title. If that quote is the key's own, then end
            // < start and the rest of the string is returned, e.g. "StreamTitle='abc" gives "abc".
            end = metadata.lastIndexOf('\'');
        }
        return end >= start ? metadata.substring(start, end) : metadata.substring(start);
    }

    private boolean onMainThread(Runnable runnable) {
        // True only on the main thread; any other thread gets the runnable posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return true;
        }
        handler.post(runnable);
        return false;
    }

    private void closeStream() {
        // The publisher is removed first so that no tick reports after the stream is gone.
        handler.removeCallbacks(playbackDataPublisher);
        if (reader != null) {
            // Closing the reader closes its buffer, so the player's pending reads return -1 before
            // the player is released.
            reader.close();
            reader = null;
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void startPlayer(final StreamReader streamReader, long fromByte) {
        // Posts from a closed reader can arrive late, and they must not build a player.
        if (streamReader != reader) {
            return;
        }
        // A seek replaces the player, and the old one is released before the new one takes the
        // field.
        releasePlayer();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The data source reads the buffer starting at fromByte, so the player's position 0
            // maps to that byte.
            mediaPlayer.setDataSource(streamReader.buffer.source(fromByte));
            float volume = audioHandler.getMasterVolume();
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer preparedPlayer) {
                    // A player that a seek or close replaced before it finished preparing is never
                    // started.
                    if (preparedPlayer == player) {
                        preparedPlayer.start();
                        setStatus(RadioPlaybackStatus.PLAYBACK_STATUS_PLAY);
                        // Removing the publisher before running it keeps a single chain of ticks
                        // when a seek prepares a second player.
                        handler.removeCallbacks(playbackDataPublisher);
                        playbackDataPublisher.run();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer failedPlayer, int what, int extra) {
                    // Returning true marks the error as handled, so the player does not also
                    // report completion.
                    onStreamError(streamReader, new IOException("media player error " + what + "/" + extra));
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (RuntimeException e) {
            // An unchecked exception during setup ends the stream in the same way a player error
            // does.
            onStreamError(streamReader, e);
        }
    }

    private void onStreamError(StreamReader streamReader, Throwable error) {
        if (streamReader != reader) {
            return;
        }
        // Everything is closed before listeners hear of the error. STOP comes last, and the
        // recorder treats it as the signal to stop.
        closeStream();
        for (RadioPlayerListener listener : listeners) {
            listener.onPlaybackError(error);
        }
        setStatus(RadioPlaybackStatus.PLAYBACK_STATUS_STOP);
    }

    private void onTitle(StreamReader streamReader, String title) {
        if (streamReader != reader) {
            return;
        }
        // Stored so that readMetadata can skip posting the same title again.
        trackTitle = title;
        for (RadioPlayerListener listener : listeners) {
            listener.onRadioInfo(currentStreamData, title);
        }
    }

    private void publishPlaybackData() {
        if (reader != null && reader.buffer != null) {
            playbackData.historyBufferSizeMs = reader.buffer.historyMs();
        }
        for (RadioPlayerListener listener : listeners) {
            listener.onRadioPlaybackData(playbackData);
        }
    }

    private void setStatus(RadioPlaybackStatus newStatus) {
        // Listeners are told even when the status has not changed.
        status = newStatus;
        for (RadioPlayerListener listener : listeners) {
            listener.onRadioPlaybackStatus(newStatus);
        }
    }

    /**
     * Reads the stream on its own thread until it is closed or fails.
     */
    private class StreamReader extends Thread {
        private final RadioStreamData streamData;
        /**
         * Set by close on the calling thread and read by the loop, which ends at its next check.
         */
        private volatile boolean closed;
        /**
         * Kept so that close can disconnect, which ends a read that is blocked on the network.
         */
        private volatile HttpURLConnection connection;
        /**
         * Null until the headers arrive; it is created on this thread and read from the main
         * thread.
         */
        volatile StreamBuffer buffer;

        StreamReader(RadioStreamData streamData) {
            super("radio-stream-reader");
            this.streamData = streamData;
        }

        void close() {
            // closed is set first, so the IOException that the disconnect causes in run is treated
            // as a close and not reported.
            closed = true;
            if (buffer != null) {
                buffer.close();
            }
            interrupt();
            if (connection != null) {
                connection.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(streamData.url).openConnection();
                if (streamData.useMeta) {
                    // Asks the server to interleave ICY metadata blocks; without this header the
                    // code reads no icy-metaint value.
                    connection.setRequestProperty("Icy-MetaData", "1");
                }
                // Both timeouts are in milliseconds: 10 s to connect and 15 s for each read.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                InputStream in = connection.getInputStream();
                // This is 0 when metadata was not requested or the server sends no interval; in
                // that case the whole stream is treated as audio.
                int metaInterval = streamData.useMeta ? connection.getHeaderFieldInt("icy-metaint", 0) : 0;
                int bitrate = connection.getHeaderFieldInt("icy-br", DEFAULT_BITRATE_KBPS);
                buffer = new StreamBuffer(bitrate > 0 ? bitrate : DEFAULT_BITRATE_KBPS);
                // close may have run before buffer existed, and in that case it skipped the
                // buffer; closing it here keeps the player's reads from blocking.
                if (closed) {
                    buffer.close();
                }
                readAudio(in, metaInterval);
            } catch (final IOException e) {
                // Errors that arrive after close come from the disconnect and are dropped; all
                // other errors go to the main thread.
                if (!closed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onStreamError(StreamReader.this, e);
                        }
                    });
                }
            }
        }

        private void readAudio(InputStream in, int metaInterval) throws IOException {
            byte[] chunk = new byte[8192];
            int untilMeta = metaInterval;
            boolean playerStarted = false;
            while (!closed) {
                // A read never crosses into a metadata block: with an interval of 16000 the reads
                // are 8192 bytes, then 7808, then the metadata.
                int wanted = metaInterval > 0 ? Math.min(chunk.length, untilMeta) : chunk.length;
                int read = in.read(chunk, 0, wanted);
                if (read < 0) {
                    throw new EOFException("stream ended");
                }
                // Only audio reaches the buffer and the data listener; metadata is read
                // separately.
                buffer.write(chunk, 0, read);
                RadioDataListener dataListener = radioDataListener;
                if (dataListener != null) {
                    dataListener.onRadioData(chunk, 0, read);
                }
                // The first chunk posts one start from byte 0, the start of the stream.
                if (!playerStarted) {
                    playerStarted = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startPlayer(StreamReader.this, 0);
                        }
                    });
                }
                // untilMeta is decreased inside the condition; when it reaches 0, the next byte is
                // the metadata length.
                if (metaInterval > 0 && (untilMeta -= read) == 0) {
                    readMetadata(in);
                    untilMeta = metaInterval;
                }
            }
        }

        private void readMetadata(InputStream in) throws IOException {
            // The length byte counts 16-byte units, so 2 means 32 bytes. At end of stream read
            // returns -1, which gives -16.
            int length = in.read() * 16;
            if (length < 0) {
                throw new EOFException("stream ended");
            }
            byte[] metadata = new byte[length];
            int position = 0;
            // A single read may return less than asked for, so the loop continues until the block
            // is complete.
            while (position < length) {
                int read = in.read(metadata, position, length - position);
                if (read < 0) {
                    throw new EOFException("stream ended");
                }
                position += read;
            }
            // A length of 0 carries no title; otherwise the block is decoded as UTF-8.
            final String title = length > 0 ? parseStreamTitle(new String(metadata, StandardCharsets.UTF_8)) : null;
            // Only a changed title is posted; onTitle drops it again if this reader is no longer
            // current.
            if (title != null && !title.equals(trackTitle)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTitle(StreamReader.this, title);
                    }
                });
            }
        }
    }

    /**
     * The last HISTORY_SECONDS of audio, addressed by absolute byte offsets into the stream.
     */
    private static class StreamBuffer {
        /**
         * Bitrate in kbps / 8 gives bytes per millisecond, so 128 gives 16. The floor of 1 keeps
         * the divisions in historyMs from dividing by zero.
         */
        final int bytesPerMs;
        private final byte[] ring;
        /**
         * Total bytes ever written; a byte's slot in the ring is its stream offset modulo the ring
         * length.
         */
        private long written;
        private boolean closed;

        StreamBuffer(int bitrateKbps) {
            bytesPerMs = Math.max(1, bitrateKbps / 8);
            ring = new byte[bytesPerMs * 1000 * HISTORY_SECONDS];
        }

        synchronized void write(byte[] data, int offset, int length) {
            for (int i = 0; i < length; i++) {
                // The long offset is reduced modulo the ring length before the cast, so the index
                // always fits in an int.
                ring[(int) ((written + i) % ring.length)] = data[offset + i];
            }
            written += length;
            // Wakes any read that is waiting for this data.
            notifyAll();
        }

        synchronized long written() {
            return written;
        }

        synchronized int historyMs() {
            // Capped at the ring size: 160,000 bytes at 16 bytes/ms is 10,000 ms, and the value
            // stops at 300,000 ms once the ring is full.
            return (int) (Math.min(written, ring.length) / bytesPerMs);
        }

        synchronized void close() {
            // Wakes waiting reads so that they return -1.
            closed = true;
            notifyAll();
        }

        /**
         * Blocks until the audio at that offset has arrived; -1 once the stream is closed.
         * Audio that has already left the buffer is read from the oldest that is kept.
         */
        synchronized int read(long position, byte[] data, int offset, int length) {
            while (!closed && position >= written) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupted wait is reported as the end of the stream.
                    return -1;
                }
            }
            if (closed) {
                return -1;
            }
            // Offsets older than the ring move to the oldest kept byte: with 5,000,000 written and
            // a 4,800,000-byte ring, a read at 100,000 starts at 200,000.
            position = Math.max(position, written - ring.length);
            // Returns what is already there, up to length, without waiting for more.
            int count = (int) Math.min(length, written - position);
            for (int i = 0; i < count; i++) {
                data[offset + i] = ring[(int) ((position + i) % ring.length)];
            }
            return count;
        }

        MediaDataSource source(final long fromByte) {
            // A negative start offset is treated as byte 0.
            final long start = Math.max(0, fromByte);
            return new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] data, int offset, int size) {
                    // The player asks for relative positions, and each one is shifted by the start
                    // offset.
                    return read(start + position, data, offset, size);
                }

                @Override
                public long getSize() {
                    // -1 tells the player that the size is unknown, as it is for a live stream.
                    return -1;
                }

                @Override
                public void close() {
                }
            };
        }
    }
}
