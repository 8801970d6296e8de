package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker, whose servers no machine here may reach: send() only
 * logs the hit.
 */
public class Tracker {

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "hit " + hit);
    }
}
