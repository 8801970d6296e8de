/*
 * Stores the playlist's folder paths and sort type in the "playlist" preferences file. Paths are
 * kept as one JSON string array written and read with Gson; when none are saved, the app's
 * recording directory is the single default entry.
 */
package com.zenbenex.multiradio.service.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenbenex.multiradio.MultiRadioApp;
import com.google.gson.Gson;

public class MediaPlaylistSettings {

    private static Gson gson = new Gson();

    public static SharedPreferences getPreferences(Context context, int mode) {
        return context.getSharedPreferences("playlist", mode);
    }

    public static String[] loadPlaylistFiles(Context context) {
        SharedPreferences preferences = getPreferences(context, Context.MODE_PRIVATE);
        // The default is rebuilt on every call from the app settings, so a changed recording
        // directory is picked up until paths are saved explicitly.
        String[] defaultValue = new String[] {
                MultiRadioApp.getInstance().getSettings().getRecordingDir()
        };
        String json = preferences.getString("pref_playlist_files", gson.toJson(defaultValue));
        return gson.fromJson(json, String[].class);
    }

    public static int loadPlaylistSortingType(Context context, int defaultSort) {
        return getPreferences(context, Context.MODE_PRIVATE).
                getInt("playlist_sorting_type", defaultSort);
    }

    public static void savePlaylistFiles(Context context, String[] paths) {
        if (paths != null) {
            SharedPreferences preferences = getPreferences(context, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_playlist_files", gson.toJson(paths));
            // commit writes to disk before returning, unlike the apply used by the preference
            // stores in the other handlers.
            editor.commit();
        }
    }

    public static void savePlaylistSortingType(Context context, int sortingType) {
        SharedPreferences preferences = getPreferences(context, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("playlist_sorting_type", sortingType);
        editor.commit();
    }
}
