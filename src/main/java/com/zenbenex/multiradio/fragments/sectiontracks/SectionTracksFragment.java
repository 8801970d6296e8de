/*
 * Shows the list of recorded tracks and keeps it in step with the engine's track player and media
 * list handler. onStart registers this fragment as a listener on both and pulls the current
 * playback status and data. After a 200 ms delay it copies the current playlist into the tracks
 * list, which it shares with the adapter. onStop unregisters both listeners. Playback callbacks
 * store the playing track's creationTime and the playback status, and each row redraw compares
 * against them to mark the active track. Deleting, from the context menu or a multi-selection,
 * removes the file from disk and then the row, then asks the handler to rescan. Tapping a row
 * starts playback and opens the player screen.
 */
package com.zenbenex.multiradio.fragments.sectiontracks;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenbenex.multiradio.MultiRadioApp;
import com.zenbenex.multiradio.activities.SubActivity;
import com.zenbenex.multiradio.adapters.helpers.MediaViewHelper;
import com.zenbenex.multiradio.fragments.ExpandableFragment;
import com.zenbenex.multiradio.fragments.Utils;
import com.zenbenex.multiradio.fragments.player.container.PlayerTracksContainerFragment;
import com.zenbenex.multiradio.pageloading.PageLoadListener;
import com.zenbenex.multiradio.pageloading.adapters.PageLoadingStateListener;
import com.zenbenex.multiradio.pageloading.adapters.PagedAdapter;
import com.zenbenex.multiradio.service.handlers.MediaListHandler;
import com.obdario.R;
import com.obdario.radioengine.handlers.TrackPlayerHandler;
import com.obdario.radioengine.models.MediaData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SectionTracksFragment extends ExpandableFragment implements PageLoadingStateListener, TrackPlayerHandler.TrackPlayerListener, MediaListHandler.MediaListHandlerListener {

    TrackPlayerHandler trackPlayer;
    MediaListHandler mediaListHandler;

    private ListView listView;
    private MediaListAdapter adapter;
    /**
     * This same list object is handed to the adapter in initAdapter and returned by the page
     * loader. onCurrentPlaylist therefore refills it in place rather than replacing it.
     */
    private List<MediaData> tracks = new ArrayList<>();
    private TrackPlayerHandler.MediaPlaybackStatus playbackStatus;
    /**
     * Stays -1 until playback data reports a current media, so no row matches in isMediaActive
     * before that.
     */
    private long playingCreationTime = -1;

    /**
     * Each row view carries its MediaData as the view tag. A click on that view goes to
     * onMediaClick, which toggles playback, unlike a list item click, which plays the track and
     * opens the player.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onMediaClick((MediaData) v.getTag());
        }
    };
    {
        // These run at construction, so both handlers are set before any lifecycle method uses
        // them.
        trackPlayer = MultiRadioApp.getInstance().getObdarioEngine().getTrackPlayerHandler();
        mediaListHandler = MultiRadioApp.getInstance().getObdarioEngine().getMediaListHandler();
    }

    /**
     * Always false; the value is passed to MediaViewHelper for every row.
     */
    public boolean isScrolling(){
        return false;
    }

    /**
     * Skipped when the view is gone, so calls that arrive after the view is destroyed do nothing.
     */
    void showEmptyState() {
        if (getView() != null) {
            setListShown(true);
            setEmptyText(getResources().getString(R.string.label_record_list_is_empty));
        }
    }

    /**
     * Both conditions are required. A paused track with the matching creationTime is not active,
     * so clicking it starts playback again instead of stopping it.
     */
    public boolean isMediaActive(MediaData media) {
        return media.creationTime == playingCreationTime
                && playbackStatus == TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PLAY;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the options menu, so the expand item from section_tracks reaches
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.item_delete) {
            // info.id is used as the adapter position; removeMediaAt casts it to an int index.
            removeMediaAt(info.id);
            // The rescan lets the handler's playlist reflect the deleted file.
            mediaListHandler.rescanPlaylist();
            if(adapter.getCount() == 0){
                showEmptyState();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.section_tracks, menu);
    }

    @Override
    public void onCurrentPlaylist(List<MediaData> list,String playlist) {
        // Clearing and refilling in place keeps the adapter's reference to tracks valid. The
        // playlist name argument is not used.
        tracks.clear();
        tracks.addAll(list);
        adapter.notifyDataSetChanged();

        // onStopLoading sets the expandable state and shows the empty text when the list has no
        // items.
        onStopLoading(list.size());
    }

    @Override
    protected void onExpandMenuClick() {
        SubActivity.startSubActivity(getActivity(), PlayerTracksContainerFragment.class.getName(), "track_player",
                null, R.string.section_player, R.drawable.ic_menu_tracks);
    }

    @Override
    protected AbsListView createMainListView(Context context) {
        ListView listView = new ListView(context);
        setupList(listView);
        return listView;
    }

    @Override
    public void onItemCountChange(int listItemCount) {
        setExpandable(listItemCount > 0);
    }

    protected void onMediaClick(MediaData media){
        if(adapter != null) {
            // The track's index in this list is the index passed to startMediaPlayback.
            int position = adapter.getPosition(media);
            // Toggles playback: an active track is stopped, and any other track, including a
            // paused one, starts at its index.
            if (isMediaActive(media)) {
                trackPlayer.stopMediaPlayer();
            } else {
                trackPlayer.startMediaPlayback(position);
            }
        }
    }

    @Override
    public void onMediaPlaybackData(TrackPlayerHandler.MediaPlaybackData data) {
        MediaData playingMedia = data.currentMedia;

        // A null current media keeps the previous creationTime, so the highlight then depends only
        // on the status.
        if (playingMedia != null) {
            playingCreationTime = playingMedia.creationTime;
        }
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onMediaPlaybackStatus(TrackPlayerHandler.MediaPlaybackStatus status) {
        this.playbackStatus = status;
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onMediaPositionInfo(int duration, int currentPosition) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.expand) {
            onExpandMenuClick();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getString(R.string.section_tracks));
        trackPlayer.addTrackPlayerListener(this);
        mediaListHandler.addMediaListHandlerListener(this);

        // Pulls the present status and data right away, so rows reflect playback without waiting
        // for the next callback.
        onMediaPlaybackStatus(trackPlayer.getMediaPlaybackStatus());
        TrackPlayerHandler.MediaPlaybackData playbackData = trackPlayer.getMediaPlaybackData();
        if(playbackData != null){
            onMediaPlaybackData(playbackData);
        }

        // listView is assigned in setupList, which runs from createMainListView. The playlist is
        // fetched 200 ms later and passed through the same path as a listener callback.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                onCurrentPlaylist(mediaListHandler.getCurrentPlaylist(),null);
            }
        },200);
    }

    @Override
    public void onStartLoading() {
    }
    @Override
    public void onStop() {
        super.onStop();
        // Mirrors the registrations in onStart, so no callbacks arrive while the fragment is
        // stopped.
        trackPlayer.removeTrackPlayerListener(this);
        mediaListHandler.removeMediaListHandlerListener(this);
    }

    @Override
    public void onStopLoading(int listItemsCount) {
        // For example, a count of 0 disables the expand action and shows the empty-list text.
        setExpandable(listItemsCount > 0);

        if (listItemsCount == 0) {
            showEmptyState();
        }
    }
    protected void removeMedia(final MediaData media) {
        // Stops the player first when the track being deleted is the one playing.
        if (playingCreationTime == media.creationTime
                && playbackStatus == TrackPlayerHandler.MediaPlaybackStatus.PLAYBACK_STATUS_PLAY) {
            MultiRadioApp.getInstance().getObdarioEngine().getTrackPlayerHandler().stopMediaPlayer();
        }

        File f = new File(media.path);
        // The row is removed only if the file existed and was deleted; a failed delete leaves the
        // row in place.
        if(f.exists() && f.delete() && adapter != null){
            adapter.remove(media);
            updateExpandable();
        }

    }
    protected void setupList(ListView list) {
        this.listView = list;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                handleItemClick(listView, v, position, id);
            }
        });
        // checkedIds are used as positions. All items are looked up first and removed afterwards,
        // so earlier removals cannot shift the lookups of later ids.
        Utils.setupRemoveContextAction(this, list, new Utils.OnRemoveListener() {

            @Override
            public void remove(long[] checkedIds) {
                if(adapter != null) {
                    List<MediaData> toRemove = new ArrayList<>();
                    for (int i = 0; i < checkedIds.length; i++) {
                        final MediaData item = adapter.getItem((int) checkedIds[i]);
                        toRemove.add(item);
                    }
                    for(MediaData m : toRemove){
                        SectionTracksFragment.this.removeMedia(m);
                    }

                    adapter.notifyDataSetChanged();
                    mediaListHandler.rescanPlaylist();

                    if(adapter.getCount() == 0){
                        showEmptyState();
                    }
                }
            }
        });
        list.setDivider(null);
        if (adapter != null) {
            applyAdapter(adapter);
        }
        // Builds a fresh adapter over the shared tracks list with a page size of 10 and attaches
        // it to the list view.
        initAdapter(tracks);
    }

    private void updateExpandable() {
        setExpandable(tracks.size() > 0);
    }

    private PageLoadListener<MediaData> createPageLoadListener() {
        return new PageLoadListener<MediaData>() {

            @Override
            public List<MediaData> load(int pageNumber, int pageSize) {
                // The loader returns tracks only for a page size of 0. Any other size yields an
                // empty page, so rows come from the items given to the adapter.
                if (pageSize == 0) {
                    return tracks;
                }
                return new ArrayList<MediaData>();
            }
        };
    }
    private void initAdapter(List<MediaData> values) {
        adapter = new MediaListAdapter(getActivity(), createPageLoadListener(), values, 10, this);
        applyAdapter(adapter);
    }
    private void applyAdapter(MediaListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    private void removeMediaAt(long id){
        if(adapter != null) {
            MediaData media = adapter.getItem((int) id);
            removeMedia(media);

        }
    }
    private void handleItemClick(AdapterView<?> listView, View v, int position, long id) {
        // The row id is treated as the adapter position.
        MediaData media = adapter.getItem((int) id);
        playMedia(media);
    }
    private void playMedia(MediaData media) {
        if(adapter != null) {
            int position = adapter.getPosition(media);
            // Unlike onMediaClick, this never stops an active track, and it opens the player
            // screen in every case.
            if (!isMediaActive(media)) {
                trackPlayer.startMediaPlayback(position);
            }
        }
        onExpandMenuClick();
    }

    @Override
    public void onMediaError(Exception e) {
    }

    /**
     * Builds each row through MediaViewHelper, passing whether that row's track is the active one
     * and the shared click listener.
     */
    public class MediaListAdapter extends PagedAdapter<MediaData> {

        public MediaListAdapter(Context context, PageLoadListener<MediaData> pageListener, int pageSize,
                                PageLoadingStateListener stateListener) {
            super(context, pageListener, pageSize, stateListener);
        }

        public MediaListAdapter(Context context, PageLoadListener<MediaData> pageListener, List<MediaData> items,
                                int pageSize, PageLoadingStateListener stateListener) {
            super(context, pageListener, items, pageSize, stateListener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            MediaData media = getItem(position);
            boolean isPlaying = SectionTracksFragment.this.isMediaActive(media);
            boolean isScrolling = SectionTracksFragment.this.isScrolling();
            // convertView is passed through so the helper can reuse a recycled row view.
            return MediaViewHelper.getMediaView(layoutInflater, R.layout.list_item_track, convertView, parent, media, isPlaying, isScrolling, itemClickListener);
        }
    }


}
