/*
 * Inflates the track player layout and places a PlayerTrackListFragment in its
 * track_list_container through the child fragment manager.
 */
package com.zenbenex.multiradio.fragments.player.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdario.R;
import com.zenbenex.multiradio.fragments.BaseFragment;
import com.zenbenex.multiradio.fragments.player.PlayerTrackListFragment;

/**
 * The track player screen: it holds the playlist of PlayerTrackListFragment.
 */
public class PlayerTracksContainerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_player_tracks_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation: after a restore the child fragment manager brings back the
        // earlier fragment, and adding another would stack a second list.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.track_list_container, new PlayerTrackListFragment())
                    .commit();
        }
    }
}
