package com.zenbenex.multiradio.adapters.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdario.R;
import com.obdario.radioengine.models.MediaData;
import com.obdario.radioengine.utils.RecordsUtils;

import java.io.File;

public class BaseViewHelper {

    /**
     * The cover stored in the recording, or null when it has none.
     */
    public static Bitmap getMediaBitmap(MediaData media) {
        byte[] cover = RecordsUtils.readCover(new File(media.path));
        return cover == null ? null : BitmapFactory.decodeByteArray(cover, 0, cover.length);
    }

    /**
     * Reuses convertView, or inflates the row, and shows the media's title and source.
     */
    protected static View getTitledView(LayoutInflater inflater, int layoutRes, View convertView,
                                        ViewGroup parent, MediaData media) {
        View view = convertView != null ? convertView : inflater.inflate(layoutRes, parent, false);
        ((TextView) view.findViewById(R.id.title)).setText(media.getAuthorTrackString());
        ((TextView) view.findViewById(R.id.source)).setText(media.source);
        return view;
    }
}
