package com.zenbenex.multiradio.adapters.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdario.R;
import com.obdario.radioengine.models.MediaData;
import com.zenbenex.filteredview.CheckableImageView;

/**
 * Rows of the recordings list: the row's button is checked while its media plays, and carries the
 * media as its tag to the click listener.
 */
public class MediaViewHelper extends BaseViewHelper {

    public static View getMediaView(LayoutInflater inflater, int layoutRes, View convertView,
                                    ViewGroup parent, MediaData media, boolean isPlaying,
                                    boolean isScrolling, View.OnClickListener clickListener) {
        View view = getTitledView(inflater, layoutRes, convertView, parent, media);
        CheckableImageView button = view.findViewById(R.id.button);
        button.setChecked(isPlaying);
        button.setTag(media);
        button.setOnClickListener(clickListener);
        return view;
    }
}
