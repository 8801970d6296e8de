/*
 * Callback that receives one int, an audio session id.
 */
package com.obdario.radioengine.handlers;

public interface AudioSessionListener {
    void onAudioSessionId(int audioSessionId);
}
