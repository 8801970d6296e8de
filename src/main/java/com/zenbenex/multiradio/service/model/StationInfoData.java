package com.zenbenex.multiradio.service.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A station as the app's data file describes it. share maps a platform ("android") to its share
 * text.
 */
public class StationInfoData implements Serializable {
    public int id;
    public String name;
    public String logo;
    public boolean has_meta;
    public StreamData[] streams;
    public Map<String, String> share;
}
