package com.zenbenex.multiradio.service.model;

import java.io.Serializable;

/**
 * One stream of a station: its URL and bitrate in kbps.
 */
public class StreamData implements Serializable {
    public String link;
    public int bitrate;
}
