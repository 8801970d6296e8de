/*
 * Shows the track player's current playlist as a single-choice list that highlights the playing
 * item. The paged adapter pulls rows through pageListener, which returns the whole playlist only
 * for a request with zero items per page and null otherwise. Between onStart and onStop the
 * fragment listens to the track player and media list handlers, and it replays their current state
 * on start. Playback data records the current item by creation time. The adapter checks a row only
 * when its item matches that time and the status is PLAY. Tapping a row stops the active item or
 * starts playback at the tapped position.
 */
package com.zenbenex.multiradio.fragments.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.adapters.helpers.PlayerListViewHelper;
import com.zenbenex.multiradio.pageloading.PageLoadListener;
import com.zenbenex.multiradio.pageloading.adapters.PageLoadingStateListener;
import com.zenbenex.multiradio.pageloading.adapters.PagedAdapter;
import com.zenbenex.multiradio.service.handlers.MediaListHandler;
import com.obdario.R;
import com.obdario.radioengine.handlers.TrackPlayerHandler;
import com.obdario.radioengine.models.MediaData;

import java.util.List;

public class PlayerTrackListFragment extends ListFragment implements PageLoadingStateListener,
                                                                    TrackPlayerHandler.TrackPlayerListener,
                                                                    MediaListHandler.MediaListHandlerListener{
    private PageLoadListener<MediaData> pageListener;

    private PlayerPagedAdapter pagedAdapter;
    private TrackPlayerHandler.MediaPlaybackStatus playbackStatus;
    private ListView listView;


    /**
     * -1 means no current item. Items are matched by creation time, so two items sharing one time
     * would both appear active.
     */
    private long currentMediaCreationTime = -1;

    public class PlayerPagedAdapter extends PagedAdapter<MediaData>{
        public PlayerPagedAdapter(Context context, PageLoadListener<MediaData> pageListener, int visibleThreshold, PageLoadingStateListener stateListener) {
            super(context, pageListener, visibleThreshold, stateListener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaData media = getItem(position);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            ListView listView = (ListView)parent;
            // The checked state is set while each row is built, so notifyDataSetChanged refreshes
            // the highlight.
            listView.setItemChecked(position, isMediaActive(media));
            return PlayerListViewHelper.getMediaView(inflater, R.layout.list_item_track_player, convertView, parent, media);
        }
    }

    private TrackPlayerHandler trackPlayerHandler = MultiRadioApp.getInstance().getObdarioEngine().getTrackPlayerHandler();
    private MediaListHandler mediaListHandler = MultiRadioApp.getInstance().getObdarioEngine().getMediaListHandler();
    private List<MediaData> playlist = null;
    /**
     * Stays -1 until playback data supplies a position; it is used to scroll once rows have
     * loaded.
     */
    private int currentPosition = -1;

    public PageLoadListener<MediaData> getPageListener() {
        return pageListener;
    }

    public boolean isMediaActive(MediaData media){
        return media.creationTime == currentMediaCreationTime && playbackStatus == TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PLAY;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener and adapter are created on attach, so they exist before onViewCreated and
        // onStart use them.
        pageListener = new PageLoadListener<MediaData>(){

            @Override
            public List<MediaData> load(int page, int itemsOnPage) {
                // A page size of zero requests the whole list at once; every other request gets
                // null.
                if(itemsOnPage == 0){
                    return playlist;
                }
                return null;
            }
        };

        // 10 is passed as the adapter's visible threshold.
        pagedAdapter = new PlayerPagedAdapter(getActivity(), pageListener, 10, this);
    }

    @Override
    public void onCurrentPlaylist(List<MediaData> playlist, String playlistName) {
        // Each new playlist replaces the rows, so adapter positions stay playlist indexes.
        this.playlist = playlist;
        pagedAdapter.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemCountChange(int total) {
        // Once rows are loaded, the list scrolls to the known current item; scrollToItem ignores
        // positions outside the rows.
        if(total > 0 && currentPosition != -1){
            scrollToItem(currentPosition);
        }
    }

    protected void onMediaItemClick(int position){
        MediaData media = pagedAdapter.getItem(position);
        // Tapping the playing item stops it; any other tap starts playback at that adapter
        // position.
        if(isMediaActive(media)){
            trackPlayerHandler.stopMediaPlayer();
        } else {
            trackPlayerHandler.startMediaPlayback(position);
        }
    }

    @Override
    public void onMediaPlaybackData(TrackPlayerHandler.MediaPlaybackData playbackData) {
        // Data without a current item keeps the previous position, but rows are still refreshed.
        if(playbackData.currentMedia != null) {
            currentMediaCreationTime = playbackData.currentMedia.creationTime;
            currentPosition = playbackData.currentPosition;
            scrollToItem(currentPosition);
        }

        pagedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMediaPlaybackStatus(TrackPlayerHandler.MediaPlaybackStatus status) {
        playbackStatus = status;
        pagedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStartLoading() {
    }

    @Override
    public void onStart() {
        super.onStart();
        trackPlayerHandler.addTrackPlayerListener(this);
        mediaListHandler.addMediaListHandlerListener(this);
        // Status is replayed before playback data so isMediaActive has both values. The playlist
        // comes last because it clears the adapter.
        onMediaPlaybackStatus(trackPlayerHandler.getMediaPlaybackStatus());
        TrackPlayerHandler.MediaPlaybackData playbackData = trackPlayerHandler.getMediaPlaybackData();
        if(playbackData != null){
            onMediaPlaybackData(playbackData);
        }

        onCurrentPlaylist(mediaListHandler.getCurrentPlaylist(), mediaListHandler.getPlayListName());
    }

    @Override
    public void onStop() {
        super.onStop();
        trackPlayerHandler.removeTrackPlayerListener(this);
        mediaListHandler.removeMediaListHandlerListener(this);
    }

    @Override
    public void onStopLoading(int itemsCount) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(pagedAdapter);
        listView = getListView();
        listView.setAdapter(pagedAdapter);
        listView.setOnScrollListener(pagedAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMediaItemClick(position);
            }
        });
        listView.setDivider(null);
        // Single choice keeps at most one row checked as getView updates each row.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private void scrollToItem(int position){
        // Out-of-range positions are ignored, e.g. position 5 with 5 rows, or -1.
        if(pagedAdapter == null || position >= pagedAdapter.getCount() || position < 0){
            return;
        }
        // The list takes focus even in touch mode before its selection moves to the item.
        listView.requestFocusFromTouch();
        listView.setSelection(position);
    }


    @Override
    public void onMediaError(Exception ex) {

    }

    @Override
    public void onMediaPositionInfo(int duration, int currentPosition) {

    }
}
