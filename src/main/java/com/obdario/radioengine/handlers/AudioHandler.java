package com.obdario.radioengine.handlers;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The master volume, 0 to 1, that the radio player applies to its output.
 */
public class AudioHandler {

    public interface AudioHandlerListener {
        void onStreamVolumeData(float volume, boolean muted, boolean startingUp);
    }

    private final Set<AudioHandlerListener> listeners = new CopyOnWriteArraySet<>();
    private float masterVolume = 1f;

    public void addAudioHandlerListener(AudioHandlerListener listener) {
        listeners.add(listener);
    }

    public void removeAudioHandlerListener(AudioHandlerListener listener) {
        listeners.remove(listener);
    }

    public float getMasterVolume() {
        return masterVolume;
    }

    /**
     * Clamps into 0..1 and tells every listener; 0 counts as muted.
     */
    public void setMasterVolume(float volume) {
        masterVolume = Math.max(0f, Math.min(1f, volume));
        for (AudioHandlerListener listener : listeners) {
            listener.onStreamVolumeData(masterVolume, masterVolume == 0f, false);
        }
    }
}
