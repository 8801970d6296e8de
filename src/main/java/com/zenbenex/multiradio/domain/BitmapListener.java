package com.zenbenex.multiradio.domain;

import android.graphics.Bitmap;

public interface BitmapListener {
    /**
     * The bitmap is null when the image could not be had.
     */
    void onResponse(Bitmap bitmap, boolean fromCache);
}
