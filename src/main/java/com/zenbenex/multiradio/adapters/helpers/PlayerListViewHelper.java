package com.zenbenex.multiradio.adapters.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdario.radioengine.models.MediaData;

/**
 * Rows of the track player's list; the list's checked row shows as activated.
 */
public class PlayerListViewHelper extends BaseViewHelper {

    public static View getMediaView(LayoutInflater inflater, int layoutRes, View convertView,
                                    ViewGroup parent, MediaData media) {
        return getTitledView(inflater, layoutRes, convertView, parent, media);
    }
}
