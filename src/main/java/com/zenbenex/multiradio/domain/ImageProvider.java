/*
 * Downloads images by URL on a pool of two worker threads, keeps decoded bitmaps in a memory cache
 * of 32 entries, and posts every answer to the main looper. getImage answers a cache hit or an
 * empty URL at once by posting; any other URL goes to a worker that downloads, caches a success
 * and then posts. Each posted answer checks its ProviderRequest when it runs, so cancel() on the
 * main thread before then keeps the listener from being called.
 */
package com.zenbenex.multiradio.domain;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads and decodes images off the main thread, keeps them by URL, and answers on the main
 * thread.
 */
public class ImageProvider {
    /**
     * LruCache counts each entry as one by default, so at most 32 bitmaps stay; its methods are
     * synchronized, so workers can put while the main thread reads.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(32);
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A kept image answers with fromCache true; an empty URL answers with no bitmap.
     */
    public ProviderRequest getImage(final String url, final BitmapListener listener) {
        final ProviderRequest request = new ProviderRequest();
        // Failed downloads are never cached, so the next call for that URL downloads again; two
        // calls for one URL not yet cached both download.
        Bitmap cached = TextUtils.isEmpty(url) ? null : cache.get(url);
        if (cached != null || TextUtils.isEmpty(url)) {
            // Even a hit goes through the handler, so the listener never runs inside getImage and
            // the caller can still cancel.
            answer(request, listener, cached, cached != null);
            return request;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = download(url);
                if (bitmap != null) {
                    cache.put(url, bitmap);
                }
                answer(request, listener, bitmap, false);
            }
        });
        return request;
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for data it cannot decode; that null is handed on as a
                // failure and not cached.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.e(ImageProvider.class.getName(), "image " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void answer(final ProviderRequest request, final BitmapListener listener,
                        final Bitmap bitmap, final boolean fromCache) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.isCancelled()) {
                    listener.onResponse(bitmap, fromCache);
                }
            }
        });
    }
}
