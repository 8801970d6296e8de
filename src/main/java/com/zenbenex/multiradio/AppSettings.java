package com.zenbenex.multiradio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where recordings go and whether they are split by track, kept in SharedPreferences.
 */
public class AppSettings {
    private static final String PREF_RECORDS_STORAGE = "records_storage";
    private static final String PREF_SPLIT_TRACKS = "split_tracks";

    private final Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    /**
     * The app's folders on each external storage that is mounted.
     */
    public List<String> getExternalStorages() {
        List<String> storages = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null) {
                storages.add(dir.getAbsolutePath());
            }
        }
        return storages;
    }

    /**
     * Defaults to the first external storage, or the app's own files folder when there is none.
     */
    public String getRecordsStorage() {
        List<String> storages = getExternalStorages();
        String defaultStorage = storages.isEmpty() ? context.getFilesDir().getAbsolutePath() : storages.get(0);
        return getPreferences().getString(PREF_RECORDS_STORAGE, defaultStorage);
    }

    public void saveRecordsStorage(String storage) {
        getPreferences().edit().putString(PREF_RECORDS_STORAGE, storage).apply();
    }

    public String getRecordingDir() {
        return new File(getRecordsStorage(), "records").getAbsolutePath();
    }

    public boolean getSplitTracks() {
        return getPreferences().getBoolean(PREF_SPLIT_TRACKS, true);
    }

    public void saveSplitTracks(boolean splitTracks) {
        getPreferences().edit().putBoolean(PREF_SPLIT_TRACKS, splitTracks).apply();
    }

    public String getCacheDir() {
        return context.getCacheDir().getAbsolutePath();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }
}
