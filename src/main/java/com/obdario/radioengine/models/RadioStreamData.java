package com.obdario.radioengine.models;

import java.io.Serializable;

/**
 * One stream of a station as the radio player plays it: the station's title, its id, the stream's
 * URL and whether ICY metadata (track titles) is asked for.
 */
public class RadioStreamData implements Serializable {
    public String radioTitle;
    public int id;
    public String url;
    public boolean useMeta;

    public RadioStreamData(String radioTitle, int id, String url, boolean useMeta) {
        this.radioTitle = radioTitle;
        this.id = id;
        this.url = url;
        this.useMeta = useMeta;
    }
}
