package com.obdario.radioengine.utils;

import java.util.Locale;

public class TimeFormater {

    /**
     * 75000 gives "1:15", -15000 gives "-0:15", an hour and more gives "h:mm:ss".
     */
    public static String millisecondsToTimeString(long milliseconds) {
        long seconds = Math.abs(milliseconds) / 1000;
        String sign = milliseconds < 0 && seconds > 0 ? "-" : "";
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%s%d:%02d", sign, seconds / 60, seconds % 60);
    }
}
