/*
 * Keeps the list of recorded media files used as the playlist and pushes it to the
 * TrackPlayerHandler. The list is built from the folder paths saved in MediaPlaylistSettings and
 * sorted by the saved sort type. It is rebuilt on construction, on setPlaylist, and whenever the
 * recorder reports a status change, so new recordings appear. Each rebuild replaces the stored
 * list, hands it to the track player starting at position 0 and notifies listeners on the calling
 * thread.
 */
package com.zenbenex.multiradio.service.handlers;

import android.content.Context;

import com.obdario.radioengine.handlers.RadioRecorderHandler;
import com.obdario.radioengine.handlers.TrackPlayerHandler;
import com.obdario.radioengine.models.MediaData;
import com.obdario.radioengine.utils.PlayListSorter;
import com.obdario.radioengine.utils.RecordsUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaListHandler implements RadioRecorderHandler.RadioRecorderListener {

    /**
     * Becomes null when buildPlaylist finds no records list, so callers of getCurrentPlaylist must
     * handle that.
     */
    private List<MediaData> currentPlaylist = new ArrayList<>();
    private Context context;
    private String playListName = "default";
    private Set<MediaListHandlerListener> listeners = new HashSet<>();
    private TrackPlayerHandler trackPlayer;

    public interface MediaListHandlerListener {
        void onCurrentPlaylist(List<MediaData> mediaDataList, String name);
    }

    public MediaListHandler(Context context, TrackPlayerHandler trackPlayerHandler) {
        this.context = context;
        this.trackPlayer = trackPlayerHandler;
        // Scans at once so the track player and getCurrentPlaylist have a list before any recorder
        // event.
        rescanPlaylist();
    }

    private void notifyPlaylistListeners(List<MediaData> mediaData, String name) {
        for (MediaListHandlerListener l : listeners) {
            l.onCurrentPlaylist(mediaData, name);
        }
    }

    /**
     * Stores, applies and notifies with the same list object, so the stored list, the player's
     * list and what listeners receive match.
     */
    private void updatePlaylist(List<MediaData> mediaData, String name) {
        currentPlaylist = mediaData;
        applyPlaylist(mediaData, name);
        notifyPlaylistListeners(mediaData, name);
    }

    private void applyPlaylist(List<MediaData> mediaDataList, String name) {
        trackPlayer.setMediaPlaylist(mediaDataList, name, 0);
    }

    public void addMediaListHandlerListener(MediaListHandlerListener listener) {
        listeners.add(listener);
    }

    public List<MediaData> getCurrentPlaylist() {
        return currentPlaylist;
    }

    public String getPlayListName() {
        return playListName;
    }

    public List<MediaData> loadPlaylist() {
        String[] paths = MediaPlaylistSettings.loadPlaylistFiles(context);
        return buildPlaylist(context, paths);
    }

    @Override
    public void onRecorderError(Exception e) {

    }

    @Override
    public void onRecorderNewFileInfo(MediaData newFile) {

    }

    /**
     * Both starting and stopping a recording trigger a full rescan, so a finished file shows up
     * without a manual refresh.
     */
    @Override
    public void onRecorderStatus(boolean isRecording, long startTime) {
        rescanPlaylist();
    }

    public void removeMediaListHandlerListener(MediaListHandlerListener listener) {
        listeners.remove(listener);
    }

    public void rescanPlaylist() {
        List<MediaData> mediaData = loadPlaylist();
        updatePlaylist(mediaData, playListName);
    }

    /**
     * Null paths are ignored entirely; otherwise the paths are saved first so later rescans read
     * the same folders.
     */
    public void setPlaylist(String[] paths) {
        if (paths != null) {
            MediaPlaylistSettings.savePlaylistFiles(context, paths);
            List<MediaData> mediaDataList = buildPlaylist(context, paths);
            updatePlaylist(mediaDataList, playListName);
        }
    }

    /**
     * Returns null when paths are null or no records list is available; otherwise the records are
     * sorted by the saved sort type, defaulting to SORT_BY_DATE_DESC.
     */
    private static List<MediaData> buildPlaylist(Context context, String[] paths) {
        if (paths != null) {
            List<MediaData> mediaData = RecordsUtils.getRecordsList(paths);
            if (mediaData != null) {
                int sortType = MediaPlaylistSettings.loadPlaylistSortingType(context, PlayListSorter.SORT_BY_DATE_DESC);
                // Sorts the list in place and returns that same list.
                PlayListSorter.sortPlayList(mediaData, sortType, null);
                return mediaData;
            }
        }
        return null;
    }
}
